// Stand-in for the phone's SMS radio: MicroEmulator has no SMS, and
// Connector.open("sms://NUMBER") instantiates this class. It counts the parts
// of a text as a phone does and "sends" it by printing the number and the text
// to standard output.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    // GSM 03.38 default alphabet, and the extension table (a character costs two)
    private static final String GSM_BASIC = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
        + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9"
        + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
        + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
    private static final String GSM_EXTENSION = "\f^{}\\[~]|\u20ac";

    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.number = name.startsWith("sms://") ? name.substring(6) : name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException(type);
        return new Text();
    }

    public int numberOfSegments(Message msg) {
        String text = ((Text)msg).payload;
        int septets = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (GSM_BASIC.indexOf(c) >= 0) septets += 1;
            else if (GSM_EXTENSION.indexOf(c) >= 0) septets += 2;
            else return parts(text.length(), 70, 67);  // UCS-2
        }
        return parts(septets, 160, 153);
    }

    private static int parts(int length, int single, int each) {
        return length <= single ? 1 : (length + each - 1) / each;
    }

    public void send(Message msg) throws IOException {
        if (number == null) throw new IOException("not open");
        System.out.println("SMS to " + number + ": " + ((Text)msg).payload);
    }

    public void close() {
        number = null;
    }

    private static final class Text implements TextMessage {
        private String payload = "";

        public void setPayloadText(String data) {
            payload = data == null ? "" : data;
        }
    }
}
