/*
 * Writes a string buffer to a named file in UTF-16, returning false instead of throwing on
 * IOException.
 */
package rt.model;

import java.io.IOException;
import java.io.PrintWriter;

public class IO {

  static public boolean writeFile(final String file, final StringBuffer s) {
    try {
      PrintWriter out = new PrintWriter(file, "UTF-16");
      out.print(s);
      out.flush();
      out.close();

      return true;
    } catch (IOException ex) {
      return false;
    }
  }
}
