package fenlera;

import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// This class implements screen navigation and some SMS helper functions.

public class ScreenNavigator {
    // Stack of the screens shown over the root screen; the top one is current.

    private Stack screens;
    private Display display;
    private Displayable rootScreen;  // set in the constructor, used when the stack is empty

    /**
     * The root is shown at once and is never pushed, so no pop can remove it.
     */
    public ScreenNavigator(Display display, Displayable root) {
        this.display = display;
        rootScreen = root;
        screens = new Stack();
        display.setCurrent(rootScreen);
    }

    // Makes a next sub-screen current and adds it to the stack.

    public final void pushScreen(Displayable screen) {
        // The screen is shown before it is pushed, so if setCurrent throws, the stack is left
        // unchanged.
        display.setCurrent(screen);
        screens.push(screen);
    }

    // Rolls to the previous screen, remove current screen from the stack.
    // If there are no more screens available then the root screen is used.

    public final void popScreen() {
        // The stack may already be empty, e.g. after clearScreens()
        if (screens.empty()) {
            display.setCurrent(rootScreen);
            return;
        }

        screens.pop();

        // After the pop, the new top becomes current, or the root if the stack is empty.
        if (screens.empty()) display.setCurrent(rootScreen);
        else display.setCurrent((Displayable)screens.peek());
    }

    // Removes the given number of screens from the stack

    public final void popScreens(int number) {
        // Popping stops quietly at an empty stack. A zero or negative number pops nothing but
        // still re-shows the top screen.
        for (int i = 0; i < number; ++i)
            if (!screens.isEmpty()) screens.pop();

        if (screens.empty()) display.setCurrent(rootScreen);
        else display.setCurrent((Displayable)screens.peek());
    }

    // Removes all screens and displays the root.

    public final void clearScreens() {
        screens.removeAllElements();
        display.setCurrent(rootScreen);
    }
    
    /**
     * Matches what popScreen shows on an empty stack: the root.
     */
    public final Displayable currentScreen() {
        if (screens.empty()) return rootScreen;
        return (Displayable)screens.peek();
    }
    
    /**
     * Leaves every field null, so instance methods would throw NullPointerException on such an
     * instance.
     */
    private ScreenNavigator() {}
    
    // Returns true if the specified string can be used as a phone number.
    // Requirements: not less than 6 chars, string[0]:=digit or '+', other chars = digits,
    // no spaces or other characters.

    public static boolean isPhoneNumber(String s) {
        // Same rules as SMSSender.checkNumber: null throws NullPointerException, at least 6
        // characters are needed, and '+' is allowed only at index 0.
        int len = s.length();
        if (len < 6) return false;  // at least 6 characters
        
        char c = s.charAt(0);
        if (!Character.isDigit(c) && c != '+') return false;
        
        for (int i = 1; i < len; ++i)
            if (!Character.isDigit(s.charAt(i))) return false;
        
        return true;
    }

    // Sends a message to the specified number using "sms://" protocol.
    // Return codes:
    // 0 - ok
    // 1 - MessageConnection/MessageObject exception, message not sent
    // 2 - invalid phone number
    // 3 - message is too long

    public static int sendSms(String text, String number) {

        // Result codes are the SMSSender constants, so both send methods report alike.
        if (!isPhoneNumber(number)) return SMSSender.INVALID_NUMBER;

        try {
            MessageConnection msgc = (MessageConnection)
                  Connector.open("sms://" + number);
            try {
                TextMessage tmsg = (TextMessage)msgc.newMessage(MessageConnection.TEXT_MESSAGE);
                tmsg.setPayloadText(text);

                int parts = msgc.numberOfSegments(tmsg);
                // Returns through the finally, so the connection is closed and nothing is sent. A
                // failing close turns this into ERROR.
                if (parts > 3) return SMSSender.TOO_LONG_MESSAGE;  // don't send too long multipart messages

                msgc.send(tmsg); // sending
            }
            finally {
                msgc.close();
            }

            return SMSSender.OK;  // successfully sent

        } catch (Exception e) {
            // Every failure, including one from close, collapses to ERROR with the exception
            // dropped.
            return SMSSender.ERROR;
        }
    }
    
    // Returns the segment count and the remaining free characters for the text.
    // If all characters are in the GSM alphabet, the 7-bit limits are used
    // (extension characters count twice), otherwise the UCS-2 limits.

    public static Position getSegmentInfo(String text) {
        int tlen, tlen7; // text length in chars, and the text length in GSM 7-bit
                         // characters
        boolean isGsm; // true if only GSM alphabet chars are used in text

        tlen = text.length();
        // Starts at one per character, and each extension-table character adds one.
        tlen7 = tlen;
        isGsm = true;
        
        for (int i = 0; i < tlen; ++i) {
            switch (charSmsCost(text.charAt(i))) {
                // continue here continues the for loop, so only UCS2 characters fall through to
                // the break below.
                case SMSSender.ONE_BYTE_CHAR: continue;
                case SMSSender.TWO_BYTE_CHAR: ++tlen7; continue;
                default:
            }
            
            isGsm = false;
            // The scan stops at the first non-GSM character, and tlen7 is not used afterwards.
            break;
        }

        // Find "segment" count

        if (isGsm) {
            // 160 characters fit one part, and multi-part texts are counted at 152 each (304,
            // 456). 200 GSM characters give (2, 104).
            if (tlen7 <= 160) return new Position(1, 160 - tlen7);
            if (tlen7 <= 304) return new Position(2, 304 - tlen7);
            // Above 456 the count becomes TOO_MANY_PARTS with a negative remainder: 500 characters
            // give -44.
            if (tlen7 <= 456) return new Position(3, 456 - tlen7);
            // Rare extra-long SMS
            return new Position(SMSSender.TOO_MANY_PARTS, 456 - tlen7);
        }
        else { // not in the GSM alphabet
            // 70 characters fit one part, and multi-part texts 66 each (132, 198). 100 characters
            // give (2, 32), and 250 give TOO_MANY_PARTS with -52.
            if (tlen <= 70) return new Position(1, 70 - tlen);
            if (tlen <= 132) return new Position(2, 132 - tlen);
            if (tlen <= 198) return new Position(3, 198 - tlen);
            return new Position(SMSSender.TOO_MANY_PARTS, 198 - tlen);
        }
    }

    // Process one character: 1 = a char of the GSM default alphabet
    // 2 = a char of the GSM extension table (counts twice)
    // 3 = a char outside the GSM alphabet

    public static int charSmsCost(char c) {
        // These character sets must stay identical to SMSSender.getCharType, or getSegmentInfo and
        // SMSSender.getPartsCount will count the same text differently.
        if (c >= 'a' && c <= 'z') return SMSSender.ONE_BYTE_CHAR;
        if (c >= 'A' && c <= 'Z') return SMSSender.ONE_BYTE_CHAR;
        if (c >= '0' && c <= '9') return SMSSender.ONE_BYTE_CHAR;

        switch (c) {
            case '\n':
            case '\r':
            case ' ':
            case '!':
            case '\"':
            case '#':
            case '$':
            case '%':
            case '&':
            case '\'':
            case '(':
            case ')':
            case '*':
            case '+':
            case ',':
            case '-':
            case '.':
            case '/':
            case ':':
            case ';':
            case '<':
            case '=':
            case '>':
            case '?':
            case '@':
            case '_':
            case '\u00a1':
            case '\u00a3':
            case '\u00a4':
            case '\u00a5':
            case '\u00a7':
            case '\u00bf':
            case '\u00c4':
            case '\u00c5':
            case '\u00c6':
            case '\u00c7':
            case '\u00c9':
            case '\u00d1':
            case '\u00d6':
            case '\u00d8':
            case '\u00dc':
            case '\u00df':
            case '\u00e0':
            case '\u00e4':
            case '\u00e5':
            case '\u00e6':
            case '\u00e8':
            case '\u00e9':
            case '\u00ec':
            case '\u00f1':
            case '\u00f2':
            case '\u00f6':
            case '\u00f8':
            case '\u00f9':
            case '\u00fc':
            case '\u0393':
            case '\u0394':
            case '\u0398':
            case '\u039b':
            case '\u039e':
            case '\u03a0':
            case '\u03a3':
            case '\u03a6':
            case '\u03a8':
            case '\u03a9':
                return SMSSender.ONE_BYTE_CHAR;
            case '[':
            case '\\':
            case ']':
            case '^':
            case '{':
            case '|':
            case '}':
            case '~':
            case '\u20ac':
                return SMSSender.TWO_BYTE_CHAR;
            default:
                return SMSSender.UCS2_CHAR;
        }
    }
}
