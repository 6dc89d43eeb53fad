/*
 * Stand-in for the phone network's SMS service (the handset's JSR-120 "sms://" connection and the
 * operator's message centre). MicroEmulator loads it with "--impl SmsCenter"; it then serves
 * Connector.open("sms://<number>"). Sent messages are not delivered: each one is appended as the
 * line "to <number>: <text>" to the file named by the system property sms.outbox (default
 * sms-outbox.txt, UTF-8) and printed to System.out.
 */

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class SmsCenter extends ConnectorAdapter implements ImplementationInitialization {

    private static final String PREFIX = "sms://";

    /** Called by MicroEmulator for "--impl SmsCenter": serve the "sms" scheme from now on. */
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** Connector.open("sms://<number>", ...) ends here. */
    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new SmsConnection(number(name));
    }

    /**
     * The number in an address "sms://" + optional '+' + digits; anything else (no number, a
     * port, a server address "sms://:port") throws IllegalArgumentException.
     */
    static String number(String address) {
        if (address == null || !address.startsWith(PREFIX)) {
            throw new IllegalArgumentException("not an sms:// address: " + address);
        }
        String number = address.substring(PREFIX.length());
        int start = number.startsWith("+") ? 1 : 0;
        if (number.length() == start) {
            throw new IllegalArgumentException("no phone number in " + address);
        }
        for (int i = start; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c < '0' || c > '9') {
                throw new IllegalArgumentException("bad phone number in " + address);
            }
        }
        return number;
    }

    /** Hands a message to the "network": one line in the outbox file and on System.out. */
    static synchronized void deliver(String number, String text) throws IOException {
        String line = "to " + number + ": " + (text == null ? "" : text);
        Writer out = new OutputStreamWriter(
                new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true),
                "UTF-8");
        try {
            out.write(line + "\n");
        } finally {
            out.close();
        }
        System.out.println(line);
    }

    /** A client-mode connection to one number: it sends text messages, it cannot receive. */
    static final class SmsConnection implements MessageConnection {
        private final String address;
        private boolean closed;

        SmsConnection(String number) {
            address = PREFIX + number;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String to) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("only text messages are supported: " + type);
            }
            return new Text(to);
        }

        /** GSM splitting: 160 (or 153 per part) 7-bit characters, else 70 (67) UCS-2 ones. */
        public int numberOfSegments(Message message) {
            if (!(message instanceof Text)) {
                return 0;
            }
            String text = ((Text) message).text;
            int length = text == null ? 0 : text.length();
            boolean sevenBit = true;
            for (int i = 0; i < length; i++) {
                if (text.charAt(i) > 127) {
                    sevenBit = false;
                }
            }
            int single = sevenBit ? 160 : 70;
            int part = sevenBit ? 153 : 67;
            return length <= single ? 1 : (length + part - 1) / part;
        }

        public void send(Message message) throws IOException {
            if (message == null) {
                throw new NullPointerException("message");
            }
            if (closed) {
                throw new IOException("connection closed");
            }
            if (!(message instanceof Text)) {
                throw new IllegalArgumentException("not a message of this connection");
            }
            Text text = (Text) message;
            String number = number(text.getAddress());
            text.timestamp = new Date();
            deliver(number, text.text);
        }

        public Message receive() throws IOException {
            throw new IOException("a client connection cannot receive");
        }

        public void setMessageListener(MessageListener listener) throws IOException {
            throw new IOException("a client connection cannot receive");
        }

        public void close() {
            closed = true;
        }
    }

    /** A text message: address, payload text, and the time it was made or last sent. */
    static final class Text implements TextMessage {
        String address;
        String text;
        Date timestamp = new Date();

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public Date getTimestamp() {
            return timestamp;
        }
    }
}
