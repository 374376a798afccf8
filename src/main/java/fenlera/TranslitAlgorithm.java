/*
 * Converts text into Latin letters and symbols, steered by five static switches that every call
 * reads. transliterate first maps each character while looking at its previous and next
 * neighbours. If ultra mode is on, it then runs a second pass that removes whitespace and
 * capitalizes the letter after each gap or non-letter. Characters that SMSSender.getCharType
 * classes as ONE_BYTE_CHAR or TWO_BYTE_CHAR pass through unchanged; any other character becomes a
 * Latin spelling, '#' for '№', or '~'. The setters change shared state that stays in effect for
 * all later calls until it is set again.
 */
package fenlera;

public final class TranslitAlgorithm {
    /**
     * When true, Ъ, Ь, ъ and ь produce nothing; when false, each of them becomes an apostrophe.
     */
    private static boolean omitSoftSign = false;
    /**
     * When true, К or к followed by С or с becomes a single X or x, and the following С or с is
     * then dropped.
     */
    private static boolean useX = false;
    /**
     * When true, Ч and ч become '4' in either case, overriding the two-letter spelling.
     */
    private static boolean use4 = false;
    /**
     * When true, Ш and ш become W or w, and Щ and щ become "W," or "w,". The ultra pass then keeps
     * a comma that follows w without capitalizing the next letter.
     */
    private static boolean useW = false;
    /**
     * When true, transliterate runs ultraModeProcess over the result of the character pass.
     */
    private static boolean ultraMode = false;

    /**
     * Adding this to a char wraps modulo 65536, so it acts as subtracting 32. For example, 'a'
     * (97) + 65504 = 65601, and 65601 - 65536 = 65, which is 'A'.
     */
    private static final char AaDIFF = '\uffe0';
    /**
     * Used as the missing neighbour before the first character and after the last one. Because a
     * space is not Russian, a final capital such as Ж after Д gives "ZH".
     */
    private static final char NO_CHAR = ' ';

    public static boolean isSoftSignOmited() {
        return omitSoftSign;
    }

    public static void setSoftSignOmited(boolean value) {
        omitSoftSign = value;
    }

    public static boolean isXUsed() {
        return useX;
    }

    public static void setXUsed(boolean value) {
        useX = value;
    }

    public static boolean is4Used() {
        return use4;
    }

    public static void set4Used(boolean value) {
        use4 = value;
    }

    public static boolean isUltraMode() {
        return ultraMode;
    }

    public static void setUltraMode(boolean value) {
        ultraMode = value;
    }

    public static boolean isUseW() {
        return useW;
    }

    public static void setUseW(boolean value) {
        useW = value;
    }

    /**
     * Never instantiated; all state and behaviour are static.
     */
    private TranslitAlgorithm() {
    }

    /**
     * The switches are read during this call, so changing them from elsewhere while a call runs
     * affects its result. Passing null throws NullPointerException at text.length().
     */
    public static String transliterate(String text) {
        String result = transliterateChars(text);
        if (ultraMode) {
            result = ultraModeProcess(result);
        }
        return result;
    }

    private static String transliterateChars(String text) {
        int textLength = text.length();
        // This is only a starting size for mappings that emit two or three letters; the buffer
        // grows past it as needed. For example, 8 input characters give 8 + 2 = 10.
        int capacity = textLength + textLength / 4;
        StringBuffer buffer = new StringBuffer(capacity);
        if (textLength != 0) {
            if (textLength == 1) {
                // A lone character has no neighbours, so both sides are NO_CHAR and any capital is
                // treated as standing alone.
                processCharacter(text.charAt(0), NO_CHAR,
                        NO_CHAR, buffer);
            } else {
                char prev = NO_CHAR;
                char curr = text.charAt(0);
                char next = text.charAt(1);
                // Each character is processed exactly once as curr. For "ab": pos 1 processes 'a'
                // with next 'b'; then curr becomes 'b' and next becomes NO_CHAR because 2 >= 2;
                // pos 2 processes 'b' and breaks.
                for (int pos = 1; ; ++pos) {
                    processCharacter(curr, prev, next, buffer);
                    if (pos >= textLength) {
                        break;
                    }
                    prev = curr;
                    curr = next;
                    next = (pos + 1 >= textLength) ? NO_CHAR :
                            text.charAt(pos + 1);
                }
            }
            // trim drops leading and trailing characters up to ' ', so whitespace at either end of
            // the input never reaches the ultra pass.
            return buffer.toString().trim();
        } else {
            return "";
        }
    }

    // Removes whitespace and capitalizes the first letter following a
    // removed whitespace or a non-letter character.
    private static String ultraModeProcess(String text) {
        boolean nextUpperCase = false;
        StringBuffer buffer = new StringBuffer(text.length());
        int len = text.length();
        for (int i = 0; i < len; ++i) {
            char c = text.charAt(i);
            // Protects the comma that the useW mapping emits after w for Щ and щ. For example,
            // "w,i" stays "w,i"; without this check the comma would count as a non-letter and give
            // "w,I". The test looks at the previous input character, not the buffer.
            if (c == ',' && useW && i > 0) {
                char prev = text.charAt(i - 1);
                if (prev == 'w' || prev == 'W') {
                    nextUpperCase = false;
                    buffer.append(',');
                    continue;
                }
            }
            // Whitespace is dropped but still marks the next letter for capitalization. For
            // example, "pri vet" becomes "priVet".
            if (isUMSkippedChar(c)) {
                nextUpperCase = true;
            } else if (isUMFlagChar(c)) {
                buffer.append(c);
                nextUpperCase = true;
            } else {
                // Only the first ASCII letter after a gap is raised, and the flag is cleared so
                // the rest of the word keeps its case.
                if (nextUpperCase) {
                    nextUpperCase = false;
                    c = umUpperCase(c);
                }
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Only these four characters are removed. Other control characters, such as a form feed, fall
     * through to isUMFlagChar and are kept.
     */
    private static boolean isUMSkippedChar(char c) {
        switch (c) {
            case ' ':
            case '\n':
            case '\r':
            case '\t':
                return true;
            default:
                return false;
        }
    }

    /**
     * True for every character outside A–Z and a–z, including digits, punctuation, '~', '#' and
     * the apostrophe.
     */
    private static boolean isUMFlagChar(char c) {
        return ((c == '\'' && !omitSoftSign)
                || ((c < 'a' || c > 'z')
                && (c < 'A' || c > 'Z')));
    }

    /**
     * Characters other than ASCII lowercase letters are returned unchanged.
     */
    private static char umUpperCase(char c) {
        if (c >= 'a' && c <= 'z') {
            c += AaDIFF;
        }
        return c;
    }

    /**
     * ch is the character to map, ch1 the one before it, and ch2 the one after it. Either
     * neighbour may be NO_CHAR at the ends of the text.
     */
    private static void processCharacter(char ch, char ch1, char ch2,
                                         StringBuffer buffer) {
        // Characters of these two types are copied as they are; only other characters reach the
        // mapping below.
        switch (SMSSender.getCharType(ch)) {
            case SMSSender.ONE_BYTE_CHAR:
            case SMSSender.TWO_BYTE_CHAR:
                buffer.append(ch);
                return;
            default:
                switch (ch) {
                    case 'А':
                        buffer.append('A');
                        break;
                    case 'Б':
                        buffer.append('B');
                        break;
                    case 'В':
                        buffer.append('V');
                        break;
                    case 'Г':
                        buffer.append('G');
                        break;
                    case 'Д':
                        buffer.append('D');
                        break;
                    case 'Е':
                        buffer.append('E');
                        break;
                    case 'Ё':
                        // A capital that maps to two letters is written all in upper case when it
                        // sits in an upper-case run: the next letter is a Russian capital, or the
                        // previous one is and the next is not Russian. For example, "ЁЖ" gives
                        // "YO", while "Ёж" gives "Yo".
                        if (isRussianCapital(ch2)
                                || (isRussianCapital(ch1)
                                && !isRussian(ch2))) {
                            buffer.append('Y');
                            buffer.append('O');
                        } else {
                            buffer.append('Y');
                            buffer.append('o');
                        }
                        break;
                    case 'Ж':
                        if (isRussianCapital(ch2)
                                || (isRussianCapital(ch1)
                                && !isRussian(ch2))) {
                            buffer.append('Z');
                            buffer.append('H');
                        } else {
                            buffer.append('Z');
                            buffer.append('h');
                        }
                        break;
                    case 'З':
                        buffer.append('Z');
                        break;
                    case 'И':
                        buffer.append('I');
                        break;
                    case 'Й':
                        buffer.append('J');
                        break;
                    case 'К':
                        // For example, with useX, "Кс" gives "X": К sees с as next, and с then
                        // sees К as previous and appends nothing.
                        if (useX && (ch2 == 'С' || ch2 == 'с')) {
                            buffer.append('X');
                        } else {
                            buffer.append('K');
                        }
                        break;
                    case 'Л':
                        buffer.append('L');
                        break;
                    case 'М':
                        buffer.append('M');
                        break;
                    case 'Н':
                        buffer.append('N');
                        break;
                    case 'О':
                        buffer.append('O');
                        break;
                    case 'П':
                        buffer.append('P');
                        break;
                    case 'Р':
                        buffer.append('R');
                        break;
                    case 'С':
                        // A capital С is dropped only after a capital К. For example, "кС" gives
                        // "kS", because lowercase к does not pair with a capital С.
                        if (!useX || ch1 != 'К') {
                            buffer.append('S');
                        }
                        break;
                    case 'Т':
                        buffer.append('T');
                        break;
                    case 'У':
                        buffer.append('U');
                        break;
                    case 'Ф':
                        buffer.append('F');
                        break;
                    case 'Х':
                        buffer.append('H');
                        break;
                    case 'Ц':
                        buffer.append('C');
                        break;
                    case 'Ч':
                        // use4 is checked first, so the case rule below applies only when use4 is
                        // false.
                        if (use4) {
                            buffer.append('4');
                        } else if (isRussianCapital(ch2)
                                || (isRussianCapital(ch1)
                                && !isRussian(ch2))) {
                            buffer.append('C');
                            buffer.append('H');
                        } else {
                            buffer.append('C');
                            buffer.append('h');
                        }
                        break;
                    case 'Ш':
                        // useW is checked first and gives one W whatever the neighbours are.
                        if (useW) {
                            buffer.append('W');
                        } else if (isRussianCapital(ch2)
                                || (isRussianCapital(ch1)
                                && !isRussian(ch2))) {
                            buffer.append('S');
                            buffer.append('H');
                        } else {
                            buffer.append('S');
                            buffer.append('h');
                        }
                        break;
                    case 'Щ':
                        if (useW) {
                            // The comma is emitted together with W; ultraModeProcess recognizes it
                            // by the w or W before it.
                            buffer.append('W');
                            buffer.append(',');
                        } else if (isRussianCapital(ch2)
                                || (isRussianCapital(ch1)
                                && !isRussian(ch2))) {
                            buffer.append('S');
                            buffer.append('C');
                            buffer.append('H');
                        } else {
                            buffer.append('S');
                            buffer.append('c');
                            buffer.append('h');
                        }
                        break;
                    case 'Ъ':
                    // Hard and soft signs in both cases share one mapping.
                    case 'Ь':
                    case 'ъ':
                    case 'ь':
                        if (!omitSoftSign) {
                            buffer.append('\'');
                        }
                        break;
                    case 'Ы':
                        buffer.append('Y');
                        break;
                    case 'Э':
                        buffer.append('E');
                        break;
                    case 'Ю':
                        if (isRussianCapital(ch2)
                                || (isRussianCapital(ch1)
                                && !isRussian(ch2))) {
                            buffer.append('Y');
                            buffer.append('U');
                        } else {
                            buffer.append('Y');
                            buffer.append('u');
                        }
                        break;
                    case 'Я':
                        if (isRussianCapital(ch2)
                                || (isRussianCapital(ch1)
                                && !isRussian(ch2))) {
                            buffer.append('Y');
                            buffer.append('A');
                        } else {
                            buffer.append('Y');
                            buffer.append('a');
                        }
                        break;
                    case 'а':
                        buffer.append('a');
                        break;
                    case 'б':
                        buffer.append('b');
                        break;
                    case 'в':
                        buffer.append('v');
                        break;
                    case 'г':
                        buffer.append('g');
                        break;
                    case 'д':
                        buffer.append('d');
                        break;
                    case 'е':
                        buffer.append('e');
                        break;
                    case 'ё':
                        // Lowercase letters never look at their neighbours, so a two-letter
                        // mapping stays all lowercase.
                        buffer.append('y');
                        buffer.append('o');
                        break;
                    case 'ж':
                        buffer.append('z');
                        buffer.append('h');
                        break;
                    case 'з':
                        buffer.append('z');
                        break;
                    case 'и':
                        buffer.append('i');
                        break;
                    case 'й':
                        buffer.append('j');
                        break;
                    case 'к':
                        // Lowercase к pairs only with lowercase с, while capital К pairs with
                        // either case of С.
                        if (useX && ch2 == 'с') {
                            buffer.append('x');
                        } else {
                            buffer.append('k');
                        }
                        break;
                    case 'л':
                        buffer.append('l');
                        break;
                    case 'м':
                        buffer.append('m');
                        break;
                    case 'н':
                        buffer.append('n');
                        break;
                    case 'о':
                        buffer.append('o');
                        break;
                    case 'п':
                        buffer.append('p');
                        break;
                    case 'р':
                        buffer.append('r');
                        break;
                    case 'с':
                        // Lowercase с is dropped after К or к, matching both К cases that can emit
                        // X.
                        if (!useX || (ch1 != 'К' && ch1 != 'к')) {
                            buffer.append('s');
                        }
                        break;
                    case 'т':
                        buffer.append('t');
                        break;
                    case 'у':
                        buffer.append('u');
                        break;
                    case 'ф':
                        buffer.append('f');
                        break;
                    case 'х':
                        buffer.append('h');
                        break;
                    case 'ц':
                        buffer.append('c');
                        break;
                    case 'ч':
                        if (use4) {
                            buffer.append('4');
                        } else {
                            buffer.append('c');
                            buffer.append('h');
                        }
                        break;
                    case 'ш':
                        if (useW) {
                            buffer.append('w');
                        } else {
                            buffer.append('s');
                            buffer.append('h');
                        }
                        break;
                    case 'щ':
                        if (useW) {
                            buffer.append('w');
                            buffer.append(',');
                        } else {
                            buffer.append('s');
                            buffer.append('c');
                            buffer.append('h');
                        }
                        break;
                    case 'ы':
                        buffer.append('y');
                        break;
                    case 'э':
                        buffer.append('e');
                        break;
                    case 'ю':
                        buffer.append('y');
                        buffer.append('u');
                        break;
                    case 'я':
                        buffer.append('y');
                        buffer.append('a');
                        break;
                    case '№':
                        buffer.append('#');
                        break;
                    default:
                        // '~' marks any character that the type check passes on and that has no
                        // mapping here.
                        buffer.append('~');
                        break;
                }
                return;
        }
    }

    private static boolean isRussianSmall(char c) {
        // ё lies outside the а–я code range, so it is tested separately.
        return ((c >= 'а' && c <= 'я') || (c == 'ё'));
    }

    private static boolean isRussianCapital(char c) {
        // Ё lies outside the А–Я code range, so it is tested separately.
        return ((c >= 'А' && c <= 'Я') || (c == 'Ё'));
    }

    private static boolean isRussian(char c) {
        // Used by the case rule to tell a Russian neighbour from NO_CHAR, Latin letters, digits or
        // punctuation.
        return (isRussianSmall(c) || isRussianCapital(c));
    }
}
