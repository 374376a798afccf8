/*
 * Converts a string to Latin script one character at a time, passing each character to a mapping
 * method together with the characters before and after it. This context lets multi-letter capitals
 * and the к+с cluster depend on their neighbours. Three static flags, set through the setters,
 * change the output of every later call: whether hard and soft signs are dropped, whether к
 * followed by с becomes a single x, and whether ч becomes the digit 4. The two helpers at the end
 * decide what counts as an uppercase Cyrillic letter and as any Cyrillic letter.
 */
package fenlera;

/**
 * Transliterates Cyrillic text into Latin letters.
 * An uppercase letter that maps to several Latin letters (YO, ZH, CH, SH, SCH, YU, YA)
 * is written fully uppercase when the next character is an uppercase Cyrillic letter,
 * or when the previous character is one and the next is not a Cyrillic letter;
 * otherwise only its first Latin letter is uppercase.
 * Characters without a mapping become '~'.
 */
public final class Transliterator {

  /**
   * When true, hard and soft signs are dropped entirely; when false, which is the default, each is
   * written as an apostrophe.
   */
  public static void setSoftSignApostrophe(boolean b) {
    softSignApostrophe = b;
  }

  /**
   * When true, К or к directly followed by С or с is written as one X or x and the С is skipped;
   * lowercase к combines only with lowercase с.
   */
  public static void setCombineClusters(boolean b) {
    combineClusters = b;
  }

  /**
   * When true, Ч and ч are both written as the single digit 4, overriding the CH, Ch and ch forms.
   */
  public static void setDigitFour(boolean b) {
    digitFour = b;
  }

  /**
   * These flags are static, so a setter call affects every caller in the program until it is
   * called again.
   */
  private static boolean softSignApostrophe = false;

  private static boolean combineClusters = false;

  private static boolean digitFour = false;

  private Transliterator() {
    // Prevent instantiation.
  }

  /**
   * Walks the text with a three-character window: c1 is the previous character, c2 the one being
   * written and c3 the next, with a space standing in beyond either end. For example, "АБ"
   * produces the calls (А, ' ', Б) then (Б, А, ' '). A null text throws NullPointerException from
   * length().
   */
  public static String transliterate(String text) {
    int length = text.length();
    // Leaves room for a quarter more characters, since several letters expand to two or three
    // Latin letters.
    StringBuffer result = new StringBuffer(length + (length / 4));
    if (length == 0) {
      return "";
    } else if (length == 1) {
      appendTransliterated(text.charAt(0), ' ', ' ', result);
      return result.toString().trim();
    } else {
      char c1 = ' ';
      char c2 = text.charAt(0);
      char c3 = text.charAt(1);
      int i = 1;
      // Each pass writes c2 and stops once i reaches length, which happens right after the last
      // character is written; otherwise the window shifts one place.
      while (true) {
        appendTransliterated(c2, c1, c3, result);
        if (i >= length) {
          break;
        }
        c1 = c2;
        c2 = c3;
        i++;
        // Past the end, the next neighbour is a space, which is neither uppercase nor a Cyrillic
        // letter.
        if (i >= length) {
          c3 = ' ';
        } else {
          c3 = text.charAt(i);
        }
      }
    }
    // trim removes leading and trailing whitespace, including spaces that were in the input.
    return result.toString().trim();
  }

  /**
   * Appends the Latin form of c to buf, using c1 (previous) and c2 (next) only for the
   * multi-letter capitals and the К/С cluster.
   */
  private static void appendTransliterated(char c, char c1, char c2, StringBuffer buf) {
    int len = ScreenNavigator.charSmsCost(c);

    // characters classified as 1 or 2 are copied unchanged
    switch (len) {
    // Only characters whose cost falls in neither of these two classes reach the letter table
    // below.
    case SMSSender.ONE_BYTE_CHAR:
    case SMSSender.TWO_BYTE_CHAR:
      buf.append(c);
      return;

    default:
    {
      switch (c) {
      case '\u0410':
      {
        buf.append('A');
        return;
      }
      case '\u0430':
      {
        buf.append('a');
        return;
      }
      case '\u0411':
      {
        buf.append('B');
        return;
      }
      case '\u0431':
      {
        buf.append('b');
        return;
      }
      case '\u0412':
      {
        buf.append('V');
        return;
      }
      case '\u0432':
      {
        buf.append('v');
        return;
      }
      case '\u0413':
      {
        buf.append('G');
        return;
      }
      case '\u0433':
      {
        buf.append('g');
        return;
      }
      case '\u0414':
      {
        buf.append('D');
        return;
      }
      case '\u0434':
      {
        buf.append('d');
        return;
      }
      case '\u0415':
      {
        buf.append('E');
        return;
      }
      case '\u0435':
      {
        buf.append('e');
        return;
      }
      case '\u0401':
      {
        // Uses the same capitalisation rule as the other multi-letter capitals; lowercase ё needs
        // no context.
        if (isUpperCyrillic(c2) || (isUpperCyrillic(c1) && !isCyrillicLetter(c2))) {
          buf.append('Y');
          buf.append('O');
        } else {
          buf.append('Y');
          buf.append('o');
        }
        return;
      }
      case '\u0451':
      {
        buf.append('y');
        buf.append('o');
        return;
      }
      case '\u0416':
      {
        // Worked cases: in ЖУК the next letter is uppercase, giving ZH; in Жук it is lowercase,
        // giving Zh; in АЖ the previous letter is uppercase and the next is the end space, giving
        // ZH.
        if (isUpperCyrillic(c2) || (isUpperCyrillic(c1) && !isCyrillicLetter(c2))) {
          buf.append('Z');
          buf.append('H');
        } else {
          buf.append('Z');
          buf.append('h');
        }
        return;
      }
      case '\u0436':
      {
        buf.append('z');
        buf.append('h');
        return;
      }
      case '\u0417':
      {
        buf.append('Z');
        return;
      }
      case '\u0437':
      {
        buf.append('z');
        return;
      }
      case '\u0418':
      {
        buf.append('I');
        return;
      }
      case '\u0438':
      {
        buf.append('i');
        return;
      }
      case '\u0419':
      {
        buf.append('J');
        return;
      }
      case '\u0439':
      {
        buf.append('j');
        return;
      }
      case '\u041a':
      {
        // Writes X only when the next character is с or С; that letter then writes nothing in its
        // own case because its previous character is К.
        if ((combineClusters && (c2 == '\u0441' || c2 == '\u0421'))) {
          buf.append('X');
        } else {
          buf.append('K');
        }
        return;
      }
      case '\u043a':
      {
        if ((combineClusters && (c2 == '\u0441'))) {
          buf.append('x');
        } else {
          buf.append('k');
        }

        return;
      }
      case '\u041b':
      {
        buf.append('L');
        return;
      }
      case '\u043b':
      {
        buf.append('l');
        return;
      }
      case '\u041c':
      {
        buf.append('M');
        return;
      }
      case '\u043c':
      {
        buf.append('m');
        return;
      }
      case '\u041d':
      {
        buf.append('N');
        return;
      }
      case '\u043d':
      {
        buf.append('n');
        return;
      }
      case '\u041e':
      {
        buf.append('O');
        return;
      }
      case '\u043e':
      {
        buf.append('o');
        return;
      }
      case '\u041f':
      {
        buf.append('P');
        return;
      }
      case '\u043f':
      {
        buf.append('p');
        return;
      }
      case '\u0420':
      {
        buf.append('R');
        return;
      }
      case '\u0440':
      {
        buf.append('r');
        return;
      }
      case '\u0421':
      {
        // Only uppercase К is checked here, because a lowercase к before С writes k, so С must
        // still write S.
        if (combineClusters && (c1 == '\u041a')) {
          // already written as X by the preceding letter
        } else {
          buf.append('S');
        }

        return;
      }
      case '\u0441':
      {
        if (combineClusters && (c1 == '\u043a' || c1 == '\u041a')) {
          // already written as x or X by the preceding letter
        } else {
          buf.append('s');
        }
        return;
      }
      case '\u0422':
      {
        buf.append('T');
        return;
      }
      case '\u0442':
      {
        buf.append('t');
        return;
      }
      case '\u0423':
      {
        buf.append('U');
        return;
      }
      case '\u0443':
      {
        buf.append('u');
        return;
      }
      case '\u0424':
      {
        buf.append('F');
        return;
      }
      case '\u0444':
      {
        buf.append('f');
        return;
      }
      case '\u0425':
      {
        buf.append('H');
        return;
      }
      case '\u0445':
      {
        buf.append('h');
        return;
      }
      case '\u0426':
      {
        buf.append('C');
        return;
      }
      case '\u0446':
      {
        buf.append('c');
        return;
      }
      case '\u0427':
      {
        // digitFour is checked first, so the capitalisation rule applies only when it is off.
        if (digitFour) {
          buf.append('4');
        } else if (isUpperCyrillic(c2) || (isUpperCyrillic(c1) && !isCyrillicLetter(c2))) {
          buf.append('C');
          buf.append('H');
        } else {
          buf.append('C');
          buf.append('h');
        }
        return;
      }
      case '\u0447':
      {
        if (digitFour) {
          buf.append('4');
        } else {
          buf.append('c');
          buf.append('h');
        }
        return;
      }
      case '\u0428':
      {
        if (isUpperCyrillic(c2) || (isUpperCyrillic(c1) && !isCyrillicLetter(c2))) {
          buf.append('S');
          buf.append('H');
        } else {
          buf.append('S');
          buf.append('h');
        }
        return;
      }
      case '\u0448':
      {
        buf.append('s');
        buf.append('h');
        return;
      }
      case '\u0429':
      {
        // Full capitals give SCH; otherwise the result is Sch.
        if (isUpperCyrillic(c2) || (isUpperCyrillic(c1) && !isCyrillicLetter(c2))) {
          buf.append('S');
          buf.append('C');
          buf.append('H');
        } else {
          buf.append('S');
          buf.append('c');
          buf.append('h');
        }
        return;
      }
      case '\u0449':
      {
        buf.append('s');
        buf.append('c');
        buf.append('h');
        return;
      }
      case '\u042a':
        // deliberate fall-through
      case '\u042c':
        // deliberate fall-through
      case '\u044a':
        // deliberate fall-through
      case '\u044c':
      {
        // Writes nothing when the flag is set, so the sign disappears from the output.
        if (!softSignApostrophe) {
          buf.append('\'');
        }
        return;
      }
      case '\u042b':
      {
        buf.append('Y');
        return;
      }
      case '\u044b':
      {
        buf.append('y');
        return;
      }
      case '\u042d':
      {
        buf.append('E');
        return;
      }
      case '\u044d':
      {
        buf.append('e');
        return;
      }
      case '\u042e':
      {
        if (isUpperCyrillic(c2) || (isUpperCyrillic(c1) && !isCyrillicLetter(c2))) {
          buf.append('Y');
          buf.append('U');
        } else {
          buf.append('Y');
          buf.append('u');
        }
        return;
      }
      case '\u044e':
      {
        buf.append('y');
        buf.append('u');
        return;
      }
      case '\u042f':
      {
        if (isUpperCyrillic(c2) || (isUpperCyrillic(c1) && !isCyrillicLetter(c2))) {
          buf.append('Y');
          buf.append('A');
        } else {
          buf.append('Y');
          buf.append('a');
        }
        return;
      }
      case '\u044f':
      {
        buf.append('y');
        buf.append('a');
        return;
      }
      case '\u2116':
      {
        // The numero sign becomes '#'.
        buf.append('#');
        return;
      }
      default: {
        // Any other character that reaches the table becomes a single tilde.
        buf.append('~');
        return;
      }
      }
    }
    }
  }

  // .................................................. HELPER
  // methods .......................................................//

  private static boolean isUpperCyrillic(char c) {
    // Covers the uppercase range А to Я plus Ё, which lies outside that range.
    return (((c >= '\u0410') && (c <= '\u042f')) || (c == '\u0401'));
  }

  private static boolean isCyrillicLetter(char c) {
    // Covers lowercase а to я, uppercase А to Я, and ё and Ё, which lie outside both ranges;
    // spaces, digits and punctuation return false.
    return (((c >= '\u0430') && (c <= '\u044f')) ||
            ((c >= '\u0410') && (c <= '\u042f')) ||
            (c == '\u0451') ||
            (c == '\u0401'));
  }
}
