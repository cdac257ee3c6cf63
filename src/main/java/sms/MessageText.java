package sms;

/**
 * The decoded text of a message.
 */
public class MessageText {
    public MessageText(String text) { this.text = text; }

    private final String text;
}
