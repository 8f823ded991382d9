/*
 * Stand-in for the SMS carrier (billing): replaces microemu-jsr-120's "sms" connection, which does nothing.
 * `<sms>` buys gold by premium SMS, so the carrier answers unpaid and every send fails, unless a test's own
 * call sets `paid`. Messages the carrier took are kept in `sent` as "number:text". Runs and tests only.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class Connection implements MessageConnection, org.microemu.cldc.ClosedConnection {
    public static boolean paid;

    public static final Vector sent = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, final String to) {
        return new TextMessage() {
            private String text;
            private String address = to;

            public String getPayloadText() { return text; }
            public void setPayloadText(String text) { this.text = text; }
            public String getAddress() { return address; }
            public void setAddress(String address) { this.address = address; }
            public Date getTimestamp() { return null; }
        };
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("the carrier stand-in delivers no messages");
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("carrier: unpaid");
        }
        sent.addElement(message.getAddress().substring("sms://".length()) + ":" + ((TextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
