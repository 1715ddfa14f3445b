// Stand-in for the handset's SMS network, which the emulator lacks: the sms:// connection that
// Connector.open finds on the emulator's class path. It is a paid billing service, so it answers
// unpaid: send() refuses, as a handset does when the paid message is not allowed. Only a test's
// own call to accept(true) makes it take messages.
package org.microemu.cldc.sms;

import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{

    private static boolean accepting;

    /** The "address: text" of every message taken, oldest first. */
    public static final Vector sent = new Vector();

    public static void accept(boolean yes)
    {
        accepting = yes;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
    {
        return new Connection();
    }

    public Message newMessage(String type)
    {
        return new Text();
    }

    public void send(Message message)
    {
        if (!accepting)
        {
            throw new SecurityException("paid message not allowed");
        }
        Text text = (Text) message;
        sent.addElement(text.address + ": " + text.payload);
    }

    public void close()
    {
    }

    static final class Text implements TextMessage
    {

        String address;
        String payload;

        public void setAddress(String address)
        {
            this.address = address;
        }

        public void setPayloadText(String text)
        {
            payload = text;
        }
    }
}
