/*
 * Turns a parse failure into an error message. The three-argument constructor stores the last
 * consumed token, the expected token-kind sequences and the table of token images, and getMessage
 * formats them into a report of what was found and what was expected. The other two constructors
 * keep a plain message, which getMessage returns unchanged. add_escapes makes the echoed token
 * text printable inside that report.
 */
package gc.parser.rule;

@SuppressWarnings("serial")
public class ParseException extends Exception {

  /**
   * Set to true only by the three-argument constructor, and it is what makes getMessage build the
   * formatted report.
   */
  protected boolean specialConstructor;

  /**
   * The last token that parsed; the offending token is its next, which supplies the line and
   * column in the message.
   */
  public Token currentToken;

  /**
   * Each row is one acceptable sequence of token kinds, and each kind indexes tokenImage.
   */
  public int[][] expectedTokenSequences;

  public String[] tokenImage;

  /**
   * The platform line separator, or "\n" when the property is unset.
   */
  protected String eol;

  public ParseException(Token currentTokenVal,
      int[][] expectedTokenSequencesVal, String[] tokenImageVal) {
    super("");
    eol = System.getProperty("line.separator", "\n");
    specialConstructor = true;
    currentToken = currentTokenVal;
    expectedTokenSequences = expectedTokenSequencesVal;
    tokenImage = tokenImageVal;
  }

  public ParseException() {
    eol = System.getProperty("line.separator", "\n");
    specialConstructor = false;
  }

  public ParseException(String message) {
    super(message);
    eol = System.getProperty("line.separator", "\n");
    specialConstructor = false;
  }

  @Override
  public String getMessage() {
    if (!specialConstructor)
      return super.getMessage();
    
    StringBuffer expected = new StringBuffer();
    // The longest expected sequence limits how many input tokens are echoed: with rows of length 1
    // and 3, up to 3 tokens follow "Encountered".
    int maxSize = 0;
    for (int i = 0; i < expectedTokenSequences.length; i++) {
      if (maxSize < expectedTokenSequences[i].length) {
        maxSize = expectedTokenSequences[i].length;
      }
      for (int j = 0; j < expectedTokenSequences[i].length; j++) {
        expected.append(tokenImage[expectedTokenSequences[i][j]]).append(" ");
      }
      // A sequence whose last kind is not 0 gets "..." after it; the echo loop below treats kind 0
      // as the end of input.
      if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
        expected.append("...");
      }
      expected.append(eol).append("    ");
    }
    String retval = "Encountered \"";
    Token tok = currentToken.next;
    for (int i = 0; i < maxSize; i++) {
      if (i != 0)
        retval += " ";
      // At a kind-0 token the echo prints tokenImage[0] and stops, because no token comes after
      // it.
      if (tok.kind == 0) {
        retval += tokenImage[0];
        break;
      }
      retval += add_escapes(tok.image);
      tok = tok.next;
    }
    retval += "\" at line " + currentToken.next.beginLine + ", column "
        + currentToken.next.beginColumn;
    retval += "." + eol;
    if (expectedTokenSequences.length == 1) {
      retval += "Was expecting:" + eol + "    ";
    } else {
      retval += "Was expecting one of:" + eol + "    ";
    }
    retval += expected.toString();
    return retval;
  }

  protected String add_escapes(String str) {
    StringBuffer retval = new StringBuffer();
    for (int i = 0; i < str.length(); i++) {
      char ch;
      switch (str.charAt(i)) {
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
      case '"':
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
          String s = "0000" + Integer.toString(ch, 16);
          retval.append("\\u" + s.substring(s.length() - 4, s.length()));
        } else {
          retval.append(ch);
        }
        continue;
      }
    }
    return retval.toString();
  }

}
