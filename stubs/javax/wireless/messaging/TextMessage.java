// Stand-in for the JSR-120 TextMessage type: only the members the game uses.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
    String getPayloadText();
}
