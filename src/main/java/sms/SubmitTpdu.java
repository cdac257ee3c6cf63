package sms;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * SMS-SUBMIT (TP-MTI 01).
 */
public class SubmitTpdu extends Tpdu {
    /**
     * The SUBMIT TPDUs that carry text to the number da: GSM 7-bit when every character is in the
     * default alphabet, else UCS2. A text longer than one message is cut in parts; with multipart
     * each part carries a concatenation header (reference ref), else each part goes as a message of its own.
     */
    public static List<byte[]> encode(String da, String text, int mr, int ref, boolean multipart) {
        boolean gsm = true;
        for (int i = 0; i < text.length(); i++)
            gsm &= SmsCodec.GSM7.indexOf(text.charAt(i)) >= 0;
        int single = gsm ? 160 : 70, part = multipart ? (gsm ? 153 : 67) : single;
        List<String> parts = new ArrayList<>();
        if (text.length() <= single)
            parts.add(text);
        else
            for (int i = 0, end; i < text.length(); i = end) {
                end = Math.min(text.length(), i + part);
                if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1)))
                    end--; // a surrogate pair stays in one part
                parts.add(text.substring(i, end));
            }
        List<byte[]> pdus = new ArrayList<>();
        for (int p = 0; p < parts.size(); p++) {
            byte[] udh = parts.size() > 1 && multipart ? new byte[] { 5, 0, 3, (byte) ref, (byte) parts.size(), (byte) (p + 1) } : new byte[0];
            SubmitTpdu t = SmsPduFactory.newSubmitPduRelativeValidity(); // relative validity period
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(t.firstOctet | (udh.length > 0 ? 0x40 : 0));
            o.write(mr + p);
            o.writeBytes(SmsCodec.encodeAddress(da, false));
            o.write(0); // TP-PID
            o.write(gsm ? 0 : 8); // TP-DCS
            o.write(0xA7); // TP-VP: 24 hours
            String s = parts.get(p);
            if (gsm) {
                byte[] septets = new byte[s.length()];
                for (int i = 0; i < septets.length; i++)
                    septets[i] = (byte) SmsCodec.GSM7.indexOf(s.charAt(i));
                int head = (udh.length * 8 + 6) / 7;
                o.write(head + septets.length);
                o.writeBytes(SmsCodec.packSeptets(udh, septets));
            } else {
                byte[] ucs2 = s.getBytes(StandardCharsets.UTF_16BE);
                o.write(udh.length + ucs2.length);
                o.writeBytes(udh);
                o.writeBytes(ucs2);
            }
            pdus.add(o.toByteArray());
        }
        return pdus;
    }
}
