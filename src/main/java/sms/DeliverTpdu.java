/*
 * Parses a received TPDU into plain fields that the getters return unchanged. parse walks the
 * octets in their fixed order (first octet, address, TP-PID, TP-DCS, then a timestamp or a
 * validity period, TP-UDL and the user data), so each step starts where the previous one ended. It
 * then reads any user data header for concatenation details and decodes the text by the alphabet
 * from TP-DCS. hasUserDataHeader reads the TP-UDHI bit from the first octet stored by parse.
 */
package sms;

import java.util.Date;

/**
 * SMS-DELIVER (TP-MTI 00): the decoded fields of a received message.
 */
public class DeliverTpdu extends Tpdu {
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

    public int getConcatTotal() { return concatTotal; }

    // TP-UDHI
    public boolean hasUserDataHeader() { return (firstOctet & 0x40) != 0; }

    public byte[] getUserDataHeader() { return userDataHeader; }

    public byte[] getUserData() { return userData; }

    public byte[] getRawUserData() { return rawUserData; }

    /**
     * Reads a received TPDU: a DELIVER, or a SUBMIT that a peer sent without a service centre
     * between (its TP-DA is then the destination and the sender is not in the TPDU).
     */
    public static DeliverTpdu parse(byte[] b) {
        DeliverTpdu t = new DeliverTpdu();
        t.setFirstOctet(b[0] & 0xff);
        int pos = 1;
        // TP-MTI 01 is a SUBMIT, which has TP-MR before its address and carries TP-DA instead of
        // TP-OA.
        if ((b[0] & 3) == 1) {
            pos++; // TP-MR
            t.destinationAddress = SmsCodec.readAddress(b, pos);
        } else {
            t.originatingAddress = SmsCodec.readAddress(b, pos);
        }
        // Skips the address: a digit-count octet, a type octet and one octet per two digits, e.g.
        // 11 digits take 2 + 6 = 8 octets.
        pos += 2 + ((b[pos] & 0xff) + 1) / 2;
        t.hasParameters = true;
        t.protocolId = b[pos++] & 0xff;
        t.dataCoding = b[pos++] & 0xff;
        // Only a DELIVER has TP-SCTS: seven octets with swapped nibbles, the low nibble being the
        // tens, so 0x32 reads as 23.
        if ((b[0] & 3) == 0) {
            int[] f = new int[6];
            for (int i = 0; i < 6; i++)
                f[i] = (b[pos + i] & 0xf) * 10 + ((b[pos + i] >> 4) & 0xf);
            java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            c.clear();
            // The years are taken as 2000 plus the two digits, and the fields are set as the
            // sender's local time.
            c.set(2000 + f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
            // the time zone in quarters of an hour, bit 3 its sign
            c.add(java.util.Calendar.MINUTE, -15 * ((b[pos + 6] & 7) * 10 + ((b[pos + 6] >> 4) & 0xf)) * ((b[pos + 6] & 8) != 0 ? -1 : 1));
            // Subtracting the zone offset from the local time leaves the timestamp in UTC.
            t.timestamp = c.getTime();
            pos += 7;
        } else {
            // TP-VPF of a SUBMIT: 2 is a one-octet relative period, 0 is none, and any other value
            // takes seven octets; the timestamp becomes the time of parsing.
            int vpf = (b[0] >> 3) & 3;
            pos += vpf == 2 ? 1 : vpf == 0 ? 0 : 7;
            t.timestamp = new java.util.Date();
        }
        // TP-UDL counts septets for 7-bit text and octets otherwise.
        t.userDataLength = b[pos++] & 0xff;
        t.rawUserData = java.util.Arrays.copyOfRange(b, pos, b.length);
        // UDHL does not count itself, hence the +1.
        int udhl = t.hasUserDataHeader() ? (t.rawUserData[0] & 0xff) + 1 : 0;
        t.userDataHeader = java.util.Arrays.copyOfRange(t.rawUserData, 0, udhl);
        // Each element is an id, a length and a value, so the walk steps 2 + length. Id 0 has an
        // 8-bit reference and id 8 a 16-bit one, which pushes the total and sequence one octet
        // further. For example, 05 00 03 2A 03 01 gives reference 42, total 3, sequence 1.
        for (int i = 1; i + 1 < udhl; i += 2 + (t.userDataHeader[i + 1] & 0xff)) {
            int id = t.userDataHeader[i] & 0xff, at = i + 2 + (id == 8 ? 1 : 0);
            if (id == 0 || id == 8) {
                t.concatReference = id == 0 ? t.userDataHeader[i + 2] & 0xff : ((t.userDataHeader[i + 2] & 0xff) << 8) | (t.userDataHeader[i + 3] & 0xff);
                t.concatTotal = t.userDataHeader[at + 1] & 0xff;
                t.concatSequence = t.userDataHeader[at + 2] & 0xff;
            }
        }
        t.userData = java.util.Arrays.copyOfRange(t.rawUserData, udhl, t.rawUserData.length);
        switch (SmsCodec.alphabetCode(t.dataCoding)) {
        case 8:
            t.text = new String(t.userData, java.nio.charset.StandardCharsets.UTF_16BE);
            break;
        case 4:
            t.text = new String(t.userData, java.nio.charset.StandardCharsets.ISO_8859_1);
            break;
        default:
            // For 7-bit text, TP-UDL also counts the header and its fill bits, so those septets
            // are skipped. A 6-octet header skips (48 + 6) / 7 = 7 septets.
            byte[] septets = SmsCodec.unpackSeptets(t.rawUserData, t.userDataLength);
            StringBuilder s = new StringBuilder();
            for (int i = (udhl * 8 + 6) / 7; i < Math.min(t.userDataLength, septets.length); i++)
                s.append(SmsCodec.GSM7.charAt(septets[i]));
            t.text = s.toString();
        }
        return t;
    }

    String originatingAddress;
    String destinationAddress;
    Date timestamp;
    String text;
    boolean hasParameters;
    int protocolId;
    int dataCoding;
    int userDataLength;
    int concatReference;
    /**
     * Stays 0 when no concatenation element was read.
     */
    int concatSequence;
    int concatTotal;
    byte[] userDataHeader;
    byte[] userData;
    byte[] rawUserData;
}
