package sms;

import java.util.HexFormat;

/**
 * GSM 03.38 / 03.40 helpers.
 */
public class SmsCodec {
    /**
     * Returns the alphabet bits of a data coding scheme: 0 GSM 7-bit, 4 8-bit, 8 UCS2
     * (12, reserved, in the general group).
     */
    public static int alphabetCode(int dcs) {
        switch ((dcs >> 4) & 0x0f) {
        case 0x0: case 0x1: case 0x2: case 0x3:  // general data coding
            return dcs & 0x0c;
        case 0xe:                                // message waiting, UCS2
            return 8;
        case 0xf:                                // data coding/message class: bit 2 is 8-bit
            return dcs & 0x04;
        default:                                 // message waiting (0xC, 0xD) and reserved groups
            return 0;
        }
    }

    /** Hex text of the bytes, two upper-case digits per byte. */
    public static String toHex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    /**
     * Unpacks GSM 7-bit septets, packed LSB first, one septet per returned byte.
     */
    public static byte[] unpackSeptets(byte[] packed) {
        int count = packed.length * 8 / 7;
        // Seven septets in seven octets leave 7 spare bits at the end: zero there is fill, not '@'.
        if (count % 8 == 0 && count > 0 && (packed[packed.length - 1] & 0xfe) == 0) count--;
        return unpackSeptets(packed, count);
    }

    /** Unpacks the count septets that the PDU states (its TP-UDL), as far as the octets hold them. */
    public static byte[] unpackSeptets(byte[] packed, int count) {
        byte[] septets = new byte[Math.min(count, packed.length * 8 / 7)];
        count = septets.length;
        for (int i = 0; i < count; i++) {
            int bit = i * 7;
            int value = (packed[bit / 8] & 0xff) >> (bit % 8);
            if (bit % 8 > 1) value |= (packed[bit / 8 + 1] & 0xff) << (8 - bit % 8);
            septets[i] = (byte) (value & 0x7f);
        }
        return septets;
    }

    /** The GSM 03.38 default alphabet: a character's index is its septet. */
    public static final String GSM7 = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
        + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

    /** Packs septets LSB first after a user data header, which is followed by fill bits up to a septet boundary. */
    public static byte[] packSeptets(byte[] udh, byte[] septets) {
        int head = (udh.length * 8 + 6) / 7;
        byte[] out = new byte[((head + septets.length) * 7 + 7) / 8];
        System.arraycopy(udh, 0, out, 0, udh.length);
        for (int i = 0; i < septets.length; i++) {
            int bit = (head + i) * 7;
            int v = (septets[i] & 0x7f) << (bit % 8);
            out[bit / 8] |= v;
            if (bit % 8 > 1) out[bit / 8 + 1] |= v >> 8;
        }
        return out;
    }

    /**
     * A TP-DA/TP-OA (first octet: the digit count) or, with rp, an RP-OA/RP-DA (first octet: the
     * octets that follow); then the type (international with a leading +) and the semi-octets.
     */
    public static byte[] encodeAddress(String number, boolean rp) {
        String digits = number.replaceAll("[^0-9*#]", "");
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        o.write(rp ? 1 + (digits.length() + 1) / 2 : digits.length());
        o.write(number.trim().startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2)
            o.write(digit(digits.charAt(i)) | (i + 1 < digits.length() ? digit(digits.charAt(i + 1)) : 0xf) << 4);
        return o.toByteArray();
    }

    private static int digit(char c) { return c == '*' ? 10 : c == '#' ? 11 : c - '0'; }

    /** Reads the address at pos (digit count first); the number of octets it takes is 2 + (count + 1) / 2. */
    static String readAddress(byte[] b, int pos) {
        int count = b[pos] & 0xff;
        StringBuilder s = new StringBuilder((b[pos + 1] & 0x70) == 0x10 ? "+" : "");
        for (int i = 0; i < count; i++) {
            int d = (b[pos + 2 + i / 2] >> (i % 2 * 4)) & 0xf;
            s.append(d < 10 ? (char) ('0' + d) : d == 10 ? '*' : '#');
        }
        return s.toString();
    }
}
