package quarivia;

/**
 * G.711 mu-law encoder for one 16-bit sample, as ITU-T G.191's reference: negative samples are
 * one's-complemented, then bias 0x84, clip, segment and mantissa, inverted.
 */
class MuLawEncoder {
  byte encode(short sample) {
    int s = sample;
    int mask = 0xFF;
    if (s < 0) {
      s = ~s;
      mask = 0x7F;
    }
    // Clipping keeps the biased value within 15 bits: 32635 + 0x84 (132) = 32767.
    if (s > 32635) {
      s = 32635;
    }
    s += 0x84;
    int segno = 7;
    for (int bit = 0x4000; (s & bit) == 0 && segno > 0; bit >>= 1) {
      segno--;
    }
    return (byte) (mask ^ (segno << 4 | (s >> (segno + 3)) & 0x0F));
  }
}
