/*
 * Wraps an input stream so that every byte read comes back with its bit order reversed, bit 0
 * swapped with bit 7 and so on. A 256-entry lookup table is built once when the class loads, and
 * all three read methods map bytes through it.
 */
package quarivia;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitReverseInputStream extends FilterInputStream {

  private static byte[] reversedBits = null;

  // each entry holds the bits of its index in reverse order
  static {
    reversedBits = new byte[256];
    // b counts upward in reversed bit order, carrying from the top bit downward. For example, j=1
    // gives 0x80, and j=2 flips 0x80 off and 0x40 on, giving 0x40.
    int b = 0;
    for (int j = 0; j < 256; j++) {
      reversedBits[j] = (byte) b;
      int mask = 256;
      do {
        mask = mask >> 1;
        int previous = b;
        b = b ^ mask;
        if (previous <= b) {
          break;
        }
      }
      while (true);
    }
  }

  public BitReverseInputStream(InputStream inputstream) throws IOException {
    super(inputstream);
  }

  public int read() throws IOException {
    int value = in.read();
    // Masking with 255 keeps results in 0..255, leaving -1 for end of stream only.
    return value != -1 ? reversedBits[value] & 255 : -1;
  }

  public int read(byte[] buffer) throws IOException {
    int count = in.read(buffer);
    // Only the count bytes actually read are mapped; a count of -1 skips the loop.
    for (int j = 0; j < count; j++) {
      buffer[j] = reversedBits[buffer[j] & 255];
    }

    return count;
  }

  public int read(byte[] buffer, int offset, int length) throws IOException {
    int count = in.read(buffer, offset, length);
    for (int l = 0; l < count; l++) {
      buffer[offset + l] = reversedBits[buffer[offset + l] & 255];
    }

    return count;
  }

}
