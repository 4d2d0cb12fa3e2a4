// Stand-in SMS billing connection for MicroEmulator's "sms" scheme: unpaid unless a test sets paid.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /** Only test code may set this; main code must never touch it. */
    public static boolean paid;
    /** Each sent message as "address text" (recorded only when paid). */
    public static final Vector<String> sent = new Vector<String>();

    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (!paid) {
            throw new IOException("unpaid");
        }
        sent.addElement(msg.getAddress() + " " + ((TextMessage) msg).getPayloadText());
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String address, text;

        public void setAddress(String a) { address = a; }
        public String getAddress() { return address; }
        public void setPayloadText(String t) { text = t; }
        public String getPayloadText() { return text; }
    }
}
