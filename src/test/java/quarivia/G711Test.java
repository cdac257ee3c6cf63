package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class G711Test {
  @Test
  void encodesALawInBothByteOrders() {
    // samples 0, 32767, -32768 as little-endian and as big-endian pairs
    byte[] little = {0, 0, (byte) 0xFF, 0x7F, 0x00, (byte) 0x80};
    byte[] big = {0, 0, 0x7F, (byte) 0xFF, (byte) 0x80, 0x00};
    byte[] expected = {(byte) 0xD5, (byte) 0xAA, 0x2A};
    byte[] out = new byte[4];
    MuLawCodec.encodeSamples(little, 0, out, 1, 3, false);
    assertArrayEquals(new byte[] {0, (byte) 0xD5, (byte) 0xAA, 0x2A}, out);
    byte[] out2 = new byte[3];
    MuLawCodec.encodeSamples(big, 0, out2, 0, 3, true);
    assertArrayEquals(expected, out2);
  }
}
