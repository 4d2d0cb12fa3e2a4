// Stand-in for the JSR-120 Message type: only the members the game uses.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String addr);
    String getAddress();
}
