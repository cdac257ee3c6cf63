package quarivia;

/**
 * Reads and writes one 16-bit PCM sample at an offset, in either byte order.
 */
public class PcmUtil {
  public static short getSample(byte[] buf, int off, boolean bigEndian) {
    if (bigEndian) {
      return MuLawCodec.makeShort(buf[off], buf[off + 1]);
    }
    return MuLawCodec.makeShort(buf[off + 1], buf[off]);
  }

  public static void putSample(int sample, byte[] buf, int off, boolean bigEndian) {
    buf[off + (bigEndian ? 0 : 1)] = (byte) (sample >> 8);
    buf[off + (bigEndian ? 1 : 0)] = (byte) sample;
  }
}
