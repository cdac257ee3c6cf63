/*
 * Checks the SMS PDU classes: the factory choosing a TPDU type from TP-MTI, and SmsDeliverPdu
 * taking encoding, sender, text and parameters from a DeliverTpdu. It also covers the segment
 * list, the trailer flag for 7-bit data ending in ESC, and SubmitTpdu.encode output read back
 * through DeliverTpdu.parse, including a split message.
 */
package sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import org.junit.jupiter.api.Test;

class SmsPduTest {
    @Test
    void factoryPicksTypeByMtiAndKeepsFlags() {
        // 0x11 is MTI 01 (submit) plus 0x10, the validity period format for a relative period.
        assertEquals(0x11, SmsPduFactory.newSubmitPduRelativeValidity().firstOctet);
        assertInstanceOf(SubmitTpdu.class, SmsPduFactory.newSubmitPdu());
        assertEquals(0x04, SmsPduFactory.newDeliverPdu(0x04).firstOctet);
        // MTI 2 gives a status report; 3 is reserved and is rejected with its value in the
        // message.
        assertInstanceOf(StatusReportTpdu.class, SmsPduFactory.createPdu(2));
        RuntimeException e = assertThrows(RuntimeException.class, () -> SmsPduFactory.createPdu(3));
        assertEquals("Invalid TP-MTI value: 3", e.getMessage());
    }

    /**
     * Fills every field with a distinct value, so each test can tell which one the PDU actually
     * took.
     */
    private static DeliverTpdu tpdu(int dcs, byte[] raw) {
        DeliverTpdu t = new DeliverTpdu();
        t.originatingAddress = "+4912345";
        t.timestamp = new Date(0);
        t.text = "hi";
        t.protocolId = 0x7f;
        t.dataCoding = dcs;
        t.userDataLength = 3;
        t.userData = new byte[] {0x0a, (byte) 0xbc};
        t.rawUserData = raw;
        return t;
    }

    @Test
    void deliverPduTakesEncodingSenderAndParametersFromTpdu() {
        // Per GSM 03.38 these cover the general group (7-bit, 8-bit, UCS2), class group 0xf4
        // (8-bit) and the message-waiting groups 0xe0 (UCS2) and 0xc0 (7-bit).
        int[] dcs = {0x00, 0x04, 0x08, 0xf4, 0xe0, 0xc0};
        SmsPdu.Encoding[] expected = {SmsPdu.Encoding.Enc7, SmsPdu.Encoding.Enc8, SmsPdu.Encoding.EncUcs2,
                SmsPdu.Encoding.Enc8, SmsPdu.Encoding.EncUcs2, SmsPdu.Encoding.Enc7};
        for (int i = 0; i < dcs.length; i++) {
            assertEquals(expected[i], new SmsDeliverPdu(tpdu(dcs[i], new byte[0]), "x", 1).getEncoding(), "dcs " + dcs[i]);
        }

        DeliverTpdu t = tpdu(0x04, new byte[0]);
        SmsDeliverPdu pdu = new SmsDeliverPdu(t, "given", 1);
        assertEquals("+4912345", pdu.getSenderAddress().getValue());
        // The text comes from the constructor argument, not from the TPDU's "hi".
        assertEquals("given", pdu.getText());
        // Without hasParameters the protocol id reads 0 even though the TPDU holds 0x7f.
        assertEquals(0, pdu.getProtocolId());
        // The user data bytes 0x0a and 0xbc come out as uppercase hex.
        assertEquals("0ABC", pdu.getUserData());
        assertNull(pdu.getUserDataHeader());

        t.hasParameters = true;
        pdu = new SmsDeliverPdu(t, "given", 1);
        assertEquals(0x7f, pdu.getProtocolId());
        assertEquals(0x04, pdu.getDataCoding());
        // With hasParameters set, PID, DCS and UDL are all copied from the TPDU.
        assertEquals(3, pdu.getUserDataLength());
    }

    @Test
    void segmentsAddToAPduBuiltFromPlainValues() {
        SmsDeliverPdu pdu = new SmsDeliverPdu("+4912345", "hi", new Date(0), "batch", 1);
        pdu.addSegment(3);
        pdu.addSegment(5);
        // Segments are listed comma-separated in the order they were added.
        assertEquals("3,5", pdu.getSegmentList());
    }

    @Test
    void sevenBitPayloadEndingInEscHasTrailer() {
        // "abcdef" + ESC: seven septets packed in seven octets, the last one only fill
        byte[] withEsc = {0x61, (byte) 0xf1, (byte) 0x98, 0x5c, 0x36, 0x6f, 0x00};
        assertTrue(new SmsDeliverPdu(tpdu(0x00, withEsc), "x", 1).getHasTrailer());
        // "Hi!"
        byte[] plain = {(byte) 0xc8, 0x74, 0x08};
        assertFalse(new SmsDeliverPdu(tpdu(0x00, plain), "x", 1).getHasTrailer());
    }

    @Test
    void submittedTextReadsBackWholeWithATrailingAtAndAnEmojiAtThePartsCut() {
        // "@" is septet 0 in the GSM default alphabet, so a trailing "@" must not be mistaken for
        // fill and dropped.
        assertEquals("mail me@", DeliverTpdu.parse(SubmitTpdu.encode("123", "mail me@", 1, 1, false).get(0)).text);
        String text = "\u0416".repeat(66) + "\ud83d\ude00" + "\u0434".repeat(32); // the emoji at the 67th unit, where a part ends
        StringBuilder got = new StringBuilder();
        for (byte[] part : SubmitTpdu.encode("123", text, 1, 1, true))
            got.append(DeliverTpdu.parse(part).text);
        // The parts joined back together equal the input, so the surrogate pair was not split
        // between parts.
        assertEquals(text, got.toString());
    }
}
