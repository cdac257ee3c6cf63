package quarivia;

/**
 * G.711 A-law encoder for one 16-bit sample; the encoder itself is the one in ALawCodec.
 */
class ALawEncoder {
  byte encode(short sample) {
    byte[] out = new byte[1];
    // The sample is split high byte first, to match higherFirst set to true.
    ALawCodec.encodeSamples(new byte[] {(byte) (sample >> 8), (byte) sample}, 0, out, 0, 1, true);
    return out[0];
  }
}
