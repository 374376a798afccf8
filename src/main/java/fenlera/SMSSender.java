package fenlera;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * SMS sender.
 */
public final class SMSSender {
    /**
     * All OK
     */
    public static final int OK = 0;
    
    /**
     * Sending error
     */
    public static final int ERROR = 1;
    
    /**
     * Invalid recieve number
     */
    public static final int INVALID_NUMBER = 2;
    
    /**
     * To long message
     */
    public static final int TOO_LONG_MESSAGE = 3;

    /**
     * Parts count marker for messages that do not fit into 3 parts
     */
    public static final int TOO_MANY_PARTS = 10;

    
    /**
     * One byte character
     */
    public static final int ONE_BYTE_CHAR = 1;
    
    /**
     * Two byte character
     */
    public static final int TWO_BYTE_CHAR = 2;
    
    /**
     * UCS2 character
     */
    public static final int UCS2_CHAR = 3;
    
    
    // Class cannot be instantiated
    private SMSSender() { }

    /**
     * Basic check or SMS recieve number
     * @param number    Number to check
     * @return          <code>true</code> if number is valid
     */
    public static boolean checkNumber(String number) {
        // A null number throws NullPointerException here. Anything shorter than 6 characters is
        // rejected before its characters are checked.
        int len = number.length();
        if (len < 6) return false;
        
        // First character can be '+' sign or digit
        char firstChar = number.charAt(0);
        if (!Character.isDigit(firstChar) && firstChar != '+') {
            return false;
        }
        
        // All other must be digits
        for (int i = 1; i < len; i++) {
            // '+' is accepted only at index 0, so "+123456" passes and "12+3456" fails.
            if (!Character.isDigit(number.charAt(i))) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Send SMS
     * @param message   SMS message
     * @param number    Recieve number
     * @return          Send result code
     */
    public static int send(String message, String number) {
        // Check number
        if (!checkNumber(number)) return INVALID_NUMBER;
        
        // Any exception from opening, building, sizing, sending or closing is reported as ERROR,
        // and its cause is dropped.
        try {
            // Get message connection
            MessageConnection mc = (MessageConnection)Connector.open("sms://" + number);
            try {
                // Create new text message
                TextMessage msg = (TextMessage)mc.newMessage(MessageConnection.TEXT_MESSAGE);
                
                // Set payload
                msg.setPayloadText(message);
                
                // Check parts count
                if (mc.numberOfSegments(msg) > 3) {
                    // The finally block still closes the connection and nothing is sent. If close
                    // throws, the caller gets ERROR instead.
                    return TOO_LONG_MESSAGE;
                }
                
                // Send
                mc.send(msg);
            } finally {
                // Always close connection
                mc.close();
            }
            // Reached only when send and close both returned normally.
            return OK;
        } catch (Exception e) {
            return ERROR;
        }
    }
    
    /**
     * Get SMS parts information
     * @param message Message for get information
     * @return Parts information
     */
    public static PartsCount getPartsCount(String message) {
        // Check chars
        boolean canSendAsOneByteChars = true;
        int length = message.length();
        // Starts at one per character, and each extension-table character adds one more, so "a{b"
        // counts as 4.
        int charsCount = length;
        for (int i = 0; i < length; i++) {
            switch (getCharType(message.charAt(i))) {
            case ONE_BYTE_CHAR:
                // Nothing to do
                break;
                
            case TWO_BYTE_CHAR:
                charsCount++;
                break;
            case UCS2_CHAR:
                canSendAsOneByteChars = false;
                // Ends the loop at the first UCS2 character. charsCount is then ignored because
                // the UCS2 branch recounts from the length.
                i = length;
                break;
            }
        }

        if (canSendAsOneByteChars) {
            // One 7-bit part holds 160 characters. Longer texts are counted at 152 per part: 304 =
            // 2 x 152 and 456 = 3 x 152. A 200-character text gives 2 parts with 104 left.
            if (charsCount <= 160) {
                return new PartsCount(1, 160 - charsCount);
            }
            if (charsCount <= 304) {
                return new PartsCount(2, 304 - charsCount);
            }
            if (charsCount <= 456) {
                return new PartsCount(3, 456 - charsCount);
            }
            // Beyond 3 parts the count is TOO_MANY_PARTS (10) and the remainder is negative: 500
            // characters give -44.
            return new PartsCount(10, 456 - charsCount);
        }

        // UCS2 string
        charsCount = message.length();
        // One UCS2 part holds 70 characters, and multi-part texts 66 each: 132 = 2 x 66 and 198 =
        // 3 x 66. A 100-character text gives 2 parts with 32 left.
        if (charsCount <= 70) {
            return new PartsCount(1, 70 - charsCount);
        }
        if (charsCount <= 132) {
            return new PartsCount(2, 132 - charsCount);
        }
        if (charsCount <= 198) {
            return new PartsCount(3, 198 - charsCount);
        }
        return new PartsCount(10, 198 - charsCount);
    }

    /**
     * Get character type
     * @param ch Character to check
     * @return Character type
     */
    public static int getCharType(char ch) {
        // Check normal character
        if (
            (ch >= 'a' && ch <= 'z') 
            || (ch >= 'A' && ch <= 'Z') 
            || (ch >= '0' && ch <= '9')
        ) {
            return ONE_BYTE_CHAR;
        }
        
        // Check symbols
        switch (ch) {
        /** One byte characters */
        case ' ': case '\r': case '\n':
        // Any character not listed here or below, such as tab or '`', is classed as UCS2 and moves
        // the whole text to the UCS2 limits.
        case '@': case 0x00A3: case '$': case 0x00A5: case 0x00E8: case 0x00E9:
        case 0x00F9: case 0x00EC: case 0x00F2: case 0x00C7: case 0x0394:
        case 0x00D8: case 0x00F8: case 0x00C5: case 0x00E5:
        case '_': case 0x03A6: case 0x0393: case 0x039B: case 0x03A9: case 0x03A8:
        case 0x03A0: case 0x03A3: case 0x0398: case 0x039E:
        case 0x00C6: case 0x00E6: case 0x00DF: case 0x00C9: case '!': case '"':
        case '#': case 0x00A4: case '%': case '&': case '\'': case '(': case ')':
        case '*': case '+': case ',': case '-': case '.': case '/': case ':': case ';':
        case '<': case '=': case '>': case '?': case 0x00A1: case 0x00C4: case 0x00D6:
        case 0x00D1: case 0x00DC: case 0x00A7: case 0x00BF: case 0x00E4: case 0x00F6:
        case 0x00F1: case 0x00FC: case 0x00E0: 
            return ONE_BYTE_CHAR;
        
        /** Two byte characters */
        case '^': case '{': case '}': case '\\': case '[': case '~': case ']':
        case '|': 
        // A TWO_BYTE_CHAR takes two of the 7-bit positions counted in getPartsCount.
        case 0x20AC:
            return TWO_BYTE_CHAR;
        }
        
        // UCS2 other
        return UCS2_CHAR;
    }

    
    /**
     * Parts count for message
     */
    public static final class PartsCount {
        /** Parts count */
        private int count;
        /** Characters remaining in the last part */
        private int remains;


        /**
         * Create parts count for SMS
         * @param cnt   Parts count
         * @param rem   Characters remaining in the last part
         */
        PartsCount(int cnt, int rem) {
            // Values are stored unchecked. remains is negative whenever count is TOO_MANY_PARTS.
            count = cnt;
            remains = rem;
        }

        /**
         * Get parts count for SMS
         * @return Parts count
         */
        public int getCount() {
            return count;
        }

        /**
         * Get characters remaining in the last part
         * @return Characters remaining in the last part
         */
        public int getRemainded() {
            return remains;
        }

        /**
         * Get string representation
         * @return String representation
         */
        public String toString() {
            // TOO_MANY_PARTS prints as "!": (2, 104) gives "2:104" and (10, -44) gives "!:-44".
            return (count == SMSSender.TOO_MANY_PARTS ? "!" : String.valueOf(count)) 
                + ":" + String.valueOf(remains);
        }

        /**
         * Get string representation like this
         *  11:?
         *  11:0
         * @param c Parts count to compare with
         * @return String representation
         */
        public String formatAgainst(PartsCount c) {
            // When both fields equal those of c, "?" replaces the remainder, e.g. "1:?". A null c
            // throws NullPointerException.
            if (c.count == count && c.remains == remains) {
                return (count == SMSSender.TOO_MANY_PARTS ? "!" : String.valueOf(count)) 
                    + ":" + "?";
            }
            return (count == SMSSender.TOO_MANY_PARTS ? "!" : String.valueOf(count)) 
                + ":" + String.valueOf(remains);
        }
    }
}
