/*
 * Holds the message-level state of an SMS that subclasses share: direction, sender, text, sent
 * time, encoding and concatenation numbers, plus a random id fixed per object. Subclasses provide
 * getKey and toDebugString, and hashKey gives them an MD5-based hex string for building keys.
 */
package sms;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HexFormat;
import java.util.UUID;

/**
 * Message-level SMS: direction, sender, text and the GSM alphabet it was sent in.
 */
public abstract class SmsPdu {
    public enum Direction { Inbound, Outbound }

    public enum Encoding { Enc7, Enc8, EncUcs2 }

    /**
     * Stores the arguments as given, and encoding stays Enc7 until setEncoding changes it.
     */
    public SmsPdu(Direction direction, Address senderAddress, MessageText messageText, Date sentTime) {
        this.direction = direction;
        this.senderAddress = senderAddress;
        this.messageText = messageText;
        this.sentTime = sentTime;
    }

    public String getId() { return id; }

    public Direction getDirection() { return direction; }

    public Encoding getEncoding() { return encoding; }
    public void setEncoding(Encoding encoding) { this.encoding = encoding; }

    public Address getSenderAddress() { return senderAddress; }
    public void setSenderAddress(Address senderAddress) { this.senderAddress = senderAddress; }

    public Date getSentTime() { return sentTime; }
    public void setSentTime(Date sentTime) { this.sentTime = sentTime; }

    public void setMessageText(MessageText messageText) { this.messageText = messageText; }

    public void setConcatReference(int concatReference) { this.concatReference = concatReference; }
    public void setConcatSequence(int concatSequence) { this.concatSequence = concatSequence; }

    public abstract String getKey();

    public abstract String toDebugString();

    /** Hex MD5 digest of the string's UTF-8 bytes. */
    protected static String hashKey(String s) {
        try {
            // MD5 is a digest that every Java platform must provide, so the catch only turns the
            // checked exception into an unchecked one.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // HexFormat.of() writes lower-case digits, giving 32 characters for the 16-byte
            // digest.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new random UUID for each object, so two objects with the same content still have different
     * ids.
     */
    private final String id = UUID.randomUUID().toString();
    private final Direction direction;
    // GSM 03.38: a reserved alphabet is taken as the 7-bit default alphabet.
    private Encoding encoding = Encoding.Enc7;
    private Address senderAddress;
    private MessageText messageText;
    private Date sentTime;
    private int concatReference;
    private int concatSequence;
}
