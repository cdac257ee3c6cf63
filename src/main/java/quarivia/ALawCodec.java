package quarivia;

public class ALawCodec {
  private int frameSize = 16;
  private boolean enabled = false;

  /**
   * Halves the value when frameSize is 16, so 320 becomes 160; any other frame size passes it
   * through unchanged.
   */
  private int adjustForFrameSize(int var) {
    if (frameSize == 16)
      var = var / 2;
    return var;
  }

  private static final byte LOW_NIBBLE_MASK = 0x0f;
  private static final byte SHIFT_BITS = 4;
  /**
   * The upper bound of each of the eight segments, each one bit wider than the last; a magnitude
   * of 0x300 is above 0x1FF and at most 0x3FF, so it falls in segment 2.
   */
  private static final short SEGMENT_END[] = {
      0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF
  };

  // Compresses one 16-bit linear sample into a single G.711 byte.
  private static byte encodeALaw(short sample) {
    int mask, segno;
    if (sample >= 0) {
      mask = 0xD5;
    }
    else {
      mask = 0x55;
      // Negative samples are mirrored to a magnitude minus 8 (at least 0, so -1..-7 fall in the
      // lowest step with -8) before the segment search, and the 0x55 mask marks them as negative.
      sample = (short) Math.max(0, -sample - 8);
    }

    for (segno = 0; segno < 8; segno++) {
      if (sample <= SEGMENT_END[segno])
        break;
    }

    // Only reached when the magnitude is above 0x7FFF, so the top code is emitted.
    if (segno >= 8)
      return (byte) ( (0x7F ^ mask) & 0xFF);

    byte b = (byte) (segno << SHIFT_BITS);
    // Segments 0 and 1 share the same step, so both take bits 4..7 of the sample; higher segments
    // shift by segno+3.
    if (segno < 2)
      b |= LOW_NIBBLE_MASK & (sample >> SHIFT_BITS);
    else
      b |= LOW_NIBBLE_MASK & (sample >> (segno + 3));

    // Both masks flip the alternating bits 0x55, and 0xD5 also sets the sign bit 0x80 for
    // non-negative samples; positive 0x300 gives b = 0x28 (segment 2, 0x300 >> 5 = 0x18), then
    // 0x28 ^ 0xD5 = 0xFD.
    return (byte) ( (b ^ mask) & 0xFF);
  }

  /**
   * Reads two source bytes per sample and writes one byte per sample, so src needs 2*numSamples
   * bytes from inOffset and dest needs numSamples from outOffset.
   */
  public static void encodeSamples(byte[] src, int inOffset, byte[] dest, int outOffset, int numSamples,
                                   boolean higherFirst) {
    int i = inOffset;
    int j = outOffset;
    // higherFirst reads each sample big-endian; otherwise the pair is read little-endian, so the
    // two bytes are swapped before makeShort.
    if (higherFirst) {
      while (numSamples > 0) {
        dest[j++] = encodeALaw(makeShort(src[i], src[i+1]));
        i++;
        i++;
        numSamples--;
      }
    }
    else {
      while (numSamples > 0) {
        dest[j++] = encodeALaw(makeShort(src[i+1], src[i]));
        i++;
        i++;
        numSamples--;
      }
    }

  }

  public static short makeShort(byte b1, byte b2) {
    // The low byte is masked to 0..255 so its sign does not spread over the high byte.
    return (short) ( (b1 << 8) | (b2 & 0xFF));
  }
}
