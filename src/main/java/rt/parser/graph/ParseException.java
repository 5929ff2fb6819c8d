package rt.parser.graph;

/**
 * This exception is thrown when parse errors are encountered.
 */
public class ParseException extends Exception {

  /**
   * Calling this constructor generates a new object of this type with the fields "currentToken",
   * "expectedTokenSequences", and "tokenImage" set. The boolean flag "specialConstructor" is also
   * set to true to indicate that this constructor was used to create this object. This constructor
   * calls its super class with the empty string to force the "toString" method of parent class
   * "Throwable" to print the error message in the form: ParseException: <result of getMessage>
   */
  public ParseException(
      final Token currentTokenVal,
      final int[][] expectedTokenSequencesVal,
      final String[] tokenImageVal) {
    super("");
    specialConstructor = true;
    currentToken = currentTokenVal;
    expectedTokenSequences = expectedTokenSequencesVal;
    tokenImage = tokenImageVal;
  }

  /**
   * Constructing the exception in this manner makes the exception behave in the normal way - i.e.,
   * as documented in the class "Throwable". The fields "currentToken", "expectedTokenSequences",
   * and "tokenImage" do not contain relevant information.
   */
  public ParseException() {
    super();
    specialConstructor = false;
  }

  public ParseException(final String message) {
    super(message);
    specialConstructor = false;
  }

  /**
   * This method has the standard behavior when this object has been created using the standard
   * constructors. Otherwise, it uses "currentToken" and "expectedTokenSequences" to generate a
   * parse error message and returns it.
   */
  @Override
  public String getMessage() {
    if (!specialConstructor) {
      return super.getMessage();
    }
    final StringBuffer expected = new StringBuffer();
    int maxSize = 0;
    // maxSize becomes the length of the longest expected sequence, and that many encountered
    // tokens are echoed below.
    for (int i = 0; i < expectedTokenSequences.length; i++) {
      if (maxSize < expectedTokenSequences[i].length) {
        maxSize = expectedTokenSequences[i].length;
      }
      for (int j = 0; j < expectedTokenSequences[i].length; j++) {
        expected.append(tokenImage[expectedTokenSequences[i][j]]).append(" ");
      }
      // Each sequence must be non-empty, because its last element is read. A sequence that doesn't
      // end in kind 0 (end of input) may continue, hence the trailing "...".
      if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
        expected.append("...");
      }
      expected.append(eol).append("    ");
    }
    String retval = "Encountered \"";
    // currentToken.next is the first token that failed to parse, and it must not be null here.
    Token tok = currentToken.next;
    for (int i = 0; i < maxSize; i++) {
      if (i != 0) {
        retval += " ";
      }
      // Kind 0 is end of input, so its image is printed and the loop stops, since no tokens follow
      // it.
      if (tok.kind == 0) {
        retval += tokenImage[0];
        break;
      }
      retval += add_escapes(tok.image);
      tok = tok.next;
    }
    retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
    retval += "." + eol;
    // The wording depends on whether one sequence or several were expected.
    if (expectedTokenSequences.length == 1) {
      retval += "Was expecting:" + eol + "    ";
    } else {
      retval += "Was expecting one of:" + eol + "    ";
    }
    retval += expected.toString();
    return retval;
  }

  /**
   * The end of line string for this machine.
   */
  protected String eol = System.getProperty("line.separator", "\n");

  /**
   * Used to convert raw characters to their escaped version when these raw version cannot be used
   * as part of an ASCII string literal.
   */
  protected String add_escapes(final String str) {
    final StringBuffer retval = new StringBuffer();
    char ch;
    for (int i = 0; i < str.length(); i++) {
      switch (str.charAt(i)) {
        // NUL characters are dropped rather than escaped.
        case 0:
          continue;
        case '\b':
          retval.append("\\b");
          continue;
        case '\t':
          retval.append("\\t");
          continue;
        case '\n':
          retval.append("\\n");
          continue;
        case '\f':
          retval.append("\\f");
          continue;
        case '\r':
          retval.append("\\r");
          continue;
        case '\"':
          retval.append("\\\"");
          continue;
        case '\'':
          retval.append("\\\'");
          continue;
        case '\\':
          retval.append("\\\\");
          continue;
        default:
          if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
            final String s = "0000" + Integer.toString(ch, 16);
            retval.append("\\u" + s.substring(s.length() - 4, s.length()));
          } else {
            retval.append(ch);
          }
          continue;
      }
    }
    return retval.toString();
  }

  /**
   * This variable determines which constructor was used to create this object and thereby affects
   * the semantics of the "getMessage" method.
   */
  protected boolean specialConstructor;

  /**
   * This is the last token that has been consumed successfully. If this object has been created due
   * to a parse error, the token following this token will (therefore) be the first error token.
   */
  public Token currentToken;

  /**
   * Each entry in this array is an array of integers. Each array of integers represents a sequence
   * of tokens (by their ordinal values) that is expected at this point of the parse.
   */
  public int[][] expectedTokenSequences;

  /**
   * The token images used to describe the expected tokens and the encountered end of input.
   */
  public String[] tokenImage;
}
