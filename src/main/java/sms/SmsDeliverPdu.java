/*
 * Holds the fields of one SMS deliver PDU, built from a test batch, from plain sender, text and
 * time values, or from a received DeliverTpdu. Each constructor passes nulls to the SmsPdu base
 * and then fills fields through setters. Each also calls addSegment(-1) so the segment list starts
 * empty before any number is appended. The TPDU constructor maps the alphabet code to an encoding,
 * copies addresses, time, text and optional parameters, and stores user data as hex. It also flags
 * a trailer when the unpacked 7-bit data ends in ESC.
 */
package sms;

import java.util.Date;

public class SmsDeliverPdu extends SmsPdu {
    private static final long REVISION = 1L;

    public SmsDeliverPdu(SmsPdu.Direction direction, String testBatchId, int messageReference) {
        // Only the direction reaches the base class; the sender, reference and other fields are
        // set through the setters below.
        super(direction, null, null, null);

        setSenderAddress(new Address());
        setMessageReference(messageReference);
        setText(testBatchId);

        /* Set defaults */
        setProtocolId(0);
        setDataCoding(0);
        setUserDataLength(0);
        // The value -1 sets segmentList to an empty string; without this call the field stays null
        // and a later addSegment would fail on length().
        addSegment(-1);

        setDestination(new Address());
    }

    /*
     * Builds an inbound PDU from plain values.
     */
    public SmsDeliverPdu(String sender_address, String text, Date send_time, String batch_id, int messageReference) {
        super(SmsPdu.Direction.Inbound, null, null, null);

        setText(batch_id);
        setMessageReference(messageReference);
        setSenderAddress(new Address(sender_address));
        setMessageText(new MessageText(text));
        setSentTime(send_time);
        addSegment(-1);
    }

    /*
    * Builds an inbound PDU from a received deliver TPDU.
    */
    public SmsDeliverPdu(DeliverTpdu pdu, String sender_address, int messageReference) {
        super(SmsPdu.Direction.Inbound, null, null, null);
        setText(sender_address);
        setMessageReference(messageReference);

        /* Set defaults */
        setProtocolId(0);
        setDataCoding(0);
        setUserDataLength(0);
        addSegment(-1);

        {
            // Alphabet codes 0, 4 and 8 select 7-bit, 8-bit and UCS-2; any other code leaves the
            // encoding untouched, so the 7-bit trailer check below is skipped for it.
            switch (SmsCodec.alphabetCode(pdu.getDataCoding())) {
                case 0:
                    setEncoding(SmsPdu.Encoding.Enc7);
                    break;
                case 4:
                    setEncoding(SmsPdu.Encoding.Enc8);
                    break;
                case 8:
                    setEncoding(SmsPdu.Encoding.EncUcs2);
                    break;
            }
        }

        {
            setSenderAddress(new Address(pdu.getOriginatingAddress()));
        }

        setSentTime(pdu.getTimestamp());

        setDestination(new Address(pdu.getDestinationAddress()));

        setMessageText(new MessageText(pdu.getText()));

        // The zero defaults set above are replaced only when the TPDU carries parameters.
        if (pdu.hasParameters()) {
            setProtocolId(pdu.getProtocolId());
            setDataCoding(pdu.getDataCoding());
            setUserDataLength(pdu.getUserDataLength());
        }
        if (pdu.hasConcatInfo()) {
            setConcatReference(pdu.getConcatReference());
            setConcatSequence(pdu.getConcatSequence());
        }

        if (pdu.hasUserDataHeader()) {
            // When the TPDU has no header, userDataHeader stays null rather than holding an empty
            // hex string.
            userDataHeader = SmsCodec.toHex(pdu.getUserDataHeader());
        }
        userData = SmsCodec.toHex(pdu.getUserData());

        /*
         * A 7-bit payload that ends with ESC (27) carries a trailer
         */
        if (getEncoding() == SmsPdu.Encoding.Enc7) {
            // Unpacking gives one septet per byte, so the last character can be compared with ESC
            // (27). A non-empty result that ends in any other value leaves hasTrailer as it was.
            byte[] byte_string_data = SmsCodec.unpackSeptets(pdu.getRawUserData());
            if (byte_string_data.length == 0) hasTrailer = false;
            else if (byte_string_data[byte_string_data.length - 1] == 27) hasTrailer = true;
        }
    }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public int getMessageReference() { return messageReference; }
    public void setMessageReference(int messageReference) { this.messageReference = messageReference; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public int getDataCoding() { return dataCoding; }
    public void setDataCoding(int dataCoding) { this.dataCoding = dataCoding; }

    public int getUserDataLength() { return userDataLength; }
    public void setUserDataLength(int userDataLength) { this.userDataLength = userDataLength; }

    public String getSegmentList() { return segmentList; }

    public int getProtocolId() { return protocolId; }
    public void setProtocolId(int protocolId) { this.protocolId = protocolId; }

    public String getUserDataHeader() { return userDataHeader; }

    public String getUserData() { return userData; }

    public void setDestination(Address destination) { this.destination = destination; }

    public boolean getHasTrailer() { return hasTrailer; }
    public void setHasTrailer(boolean hasTrailer) { this.hasTrailer = hasTrailer; }

    /**
     * Appends a segment number to the comma-separated list; -1 clears the list.
     */
    public void addSegment(int segmentNumber) {
        // Example: after -1 the list is "", addSegment(3) gives "3", and addSegment(5) then gives
        // "3,5".
        if (segmentNumber == -1) {
            segmentList = "";
        } else {
            String comma = "";
            if (segmentList.length() != 0) {
                comma = ",";
            }

            segmentList = segmentList + comma + segmentNumber;
        }
    }

    /**
     * The id, sent time and sender value are joined with hyphens and then hashed, so PDUs with the
     * same triple get the same key. It needs a sender address, which every constructor sets.
     */
    @Override
    public String getKey() { return hashKey(String.format("%s-%s-%s", getId(), getSentTime(), getSenderAddress().getValue())); }

    @Override
    public String toDebugString() {
        return String.format("[%s @ %s]", getDirection(), getId());
    }

    String address;
    int messageReference;
    String text;
    int protocolId;
    int dataCoding;
    int userDataLength;
    String segmentList;

    String userDataHeader;
    String userData;

    Address destination;

    /**
     * Set only by the TPDU constructor or setHasTrailer; otherwise it keeps Java's default of
     * false.
     */
    boolean hasTrailer;
}
