/*
 * Checks three fixed mu-law codes: 0xFF for silence, 0x80 for the loudest positive sample, 0x00
 * for the loudest negative.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MuLawEncoderTest {
  @Test
  void encodesMuLaw() {
    MuLawEncoder mu = new MuLawEncoder();
    assertEquals((byte) 0xFF, mu.encode((short) 0));
    assertEquals((byte) 0x80, mu.encode((short) 32767));
    assertEquals((byte) 0x00, mu.encode((short) -32768));
  }
}
