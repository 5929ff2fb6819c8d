package rt.util;

/**
 * The debug switch. println and prints write to standard output only while debug is on.
 */
public final class DB {

  private static boolean debug = false;

  public static void setDebug(boolean on) {
    debug = on;
  }

  public static boolean getDebug() {
    return debug;
  }

  public static void println(String s) {
    if (debug)
      System.out.println(s);
  }

  /**
   * Prints a block of text, such as a report, as println does.
   */
  public static void prints(String s) {
    println(s);
  }
}
