package quarivia;

/**
 * Reads and writes one 16-bit PCM sample at an offset, in either byte order.
 */
public class PcmUtil {
  public static short getSample(byte[] buf, int off, boolean bigEndian) {
    if (bigEndian) {
      // Big-endian reads buf[off] as the high byte. Little-endian reads buf[off + 1] as the high
      // byte.
      return ALawCodec.makeShort(buf[off], buf[off + 1]);
    }
    return ALawCodec.makeShort(buf[off + 1], buf[off]);
  }

  public static void putSample(int sample, byte[] buf, int off, boolean bigEndian) {
    // Only the low 16 bits of sample are stored, so callers clip first.
    buf[off + (bigEndian ? 0 : 1)] = (byte) (sample >> 8);
    buf[off + (bigEndian ? 1 : 0)] = (byte) sample;
  }

  /** Scales little-endian samples in place for a volume of 0..100: 50 leaves them, 0 is silence, 100 doubles them (clipped). */
  public static void setVolume(byte[] buf, int len, int volume) {
    if (volume == 50)
      return;
    // An odd last byte is left as it is. Worked: volume 75 turns 20000 into 30000, and 100 turns
    // 20000 into 40000, which is clipped to 32767.
    for (int i = 0; i + 1 < len; i += 2)
      putSample(Math.max(-32768, Math.min(32767, getSample(buf, i, false) * volume / 50)), buf, i, false);
  }
}
