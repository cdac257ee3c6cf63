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
    public static String toText(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    /**
     * Unpacks GSM 7-bit septets, packed LSB first, one septet per returned byte.
     */
    public static byte[] toBytes(byte[] packed) {
        int count = packed.length * 8 / 7;
        // Seven septets in seven octets leave 7 spare bits at the end: zero there is fill, not '@'.
        if (count % 8 == 0 && count > 0 && (packed[packed.length - 1] & 0xfe) == 0) count--;
        byte[] septets = new byte[count];
        for (int i = 0; i < count; i++) {
            int bit = i * 7;
            int value = (packed[bit / 8] & 0xff) >> (bit % 8);
            if (bit % 8 > 1) value |= (packed[bit / 8 + 1] & 0xff) << (8 - bit % 8);
            septets[i] = (byte) (value & 0x7f);
        }
        return septets;
    }
}
