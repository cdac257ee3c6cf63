package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class G711Test {
  @Test
  void encodesALawInBothByteOrders() {
    // samples 0, 32767, -32768, -1 as little-endian and as big-endian pairs (-1 takes the lowest negative step)
    byte[] little = {0, 0, (byte) 0xFF, 0x7F, 0x00, (byte) 0x80, (byte) 0xFF, (byte) 0xFF};
    byte[] big = {0, 0, 0x7F, (byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xFF, (byte) 0xFF};
    byte[] expected = {(byte) 0xD5, (byte) 0xAA, 0x2A, 0x55};
    // One spare byte in front: the encoder must start writing at the given offset 1 and leave byte
    // 0 at zero.
    byte[] out = new byte[5];
    ALawCodec.encodeSamples(little, 0, out, 1, 4, false);
    assertArrayEquals(new byte[] {0, (byte) 0xD5, (byte) 0xAA, 0x2A, 0x55}, out);
    byte[] out2 = new byte[4];
    // The same four samples as big-endian pairs must give exactly the same A-law bytes.
    ALawCodec.encodeSamples(big, 0, out2, 0, 4, true);
    assertArrayEquals(expected, out2);
  }

  @Test
  void decodesALawAndMuLaw() {
    // A-law: 0xD5 is the smallest positive step, 0xAA and 0x2A the extremes; mu-law: 0xFF is 0, 0x80 and 0x00 the extremes
    assertArrayEquals(new short[] {8, 32256, -32256}, new short[] {AudioPlayer.alawToLinear((byte) 0xD5),
        AudioPlayer.alawToLinear((byte) 0xAA), AudioPlayer.alawToLinear((byte) 0x2A)});
    assertArrayEquals(new short[] {0, 32124, -32124}, new short[] {AudioPlayer.ulawToLinear((byte) 0xFF),
        AudioPlayer.ulawToLinear((byte) 0x80), AudioPlayer.ulawToLinear((byte) 0x00)});
  }
}
