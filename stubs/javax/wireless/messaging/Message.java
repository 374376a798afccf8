// Stand-in for the phone's SMS radio (WMA, JSR-120, javax.wireless.messaging):
// no served package has it. Only what RST+ calls.
package javax.wireless.messaging;

public interface Message {
}
