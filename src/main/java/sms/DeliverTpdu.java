package sms;

import java.util.Date;

/**
 * SMS-DELIVER (TP-MTI 00): the decoded fields of a received message.
 */
public class DeliverTpdu extends Tpdu {
    public int getCharacterSet() { return dataCoding; }

    public String getOriginatingAddress() { return originatingAddress; }

    // SMS-DELIVER carries no TP-DA: this is the recipient the message was delivered to.
    public String getDestinationAddress() { return destinationAddress; }

    public Date getTimestamp() { return timestamp; }

    public String getText() { return text; }

    public boolean hasParameters() { return hasParameters; }

    public int getProtocolId() { return protocolId; }

    public int getDataCoding() { return dataCoding; }

    public int getUserDataLength() { return userDataLength; }

    // Concatenation sequence numbers start at 1 (GSM 03.40 9.2.3.24.1).
    public boolean hasConcatInfo() { return concatSequence != 0; }

    public int getConcatReference() { return concatReference; }

    public int getConcatSequence() { return concatSequence; }

    // TP-UDHI
    public boolean hasUserDataHeader() { return (firstOctet & 0x40) != 0; }

    public byte[] getUserDataHeader() { return userDataHeader; }

    public byte[] getUserData() { return userData; }

    public byte[] getRawUserData() { return rawUserData; }

    String originatingAddress;
    String destinationAddress;
    Date timestamp;
    String text;
    boolean hasParameters;
    int protocolId;
    int dataCoding;
    int userDataLength;
    int concatReference;
    int concatSequence;
    byte[] userDataHeader;
    byte[] userData;
    byte[] rawUserData;
}
