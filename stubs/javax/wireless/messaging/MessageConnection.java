// Stand-in for the phone's SMS radio (WMA, JSR-120, javax.wireless.messaging):
// no served package has it. Only what RST+ calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    int numberOfSegments(Message msg);

    void send(Message msg) throws IOException;
}
