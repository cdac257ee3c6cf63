/*
 * Frames one SIP packet with SockData for the tunnel transport, using a chosen magic, four key
 * bytes and a derived fast-encryption key. It then reads the frame back by hand: the header and
 * trailer layout, the media marker, and the payload, which decrypts with the same session.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The tunnel's framing (SockData) of a packet, read back with the engine's own key: header, encrypted payload, trailer. */
class TunnelFramingTest {
  @Test
  void framedPacketReadsBack() {
    Session n = new NetUtil();
    n.transport = 4;
    // The static level is changed only while framing and then restored, so other tests see the old
    // value.
    int level = Session.level;
    Session.level = 1;
    n.magic = 77;
    n.keyA = 11; n.keyB = 22; n.keyC = 33; n.keyD = 44;
    n.fastEncrypt = true;
    n.fastEncryptKeyData = Session.deriveKey("tunnel key");
    byte[] sip = "OPTIONS sip:net.test SIP/2.0\r\n\r\n".getBytes(StandardCharsets.UTF_8);
    SockData d = new SockData(n, "127.0.0.1", 5060, sip, sip.length, null, true);
    Session.level = level;
    byte[] f = Arrays.copyOf(d.buffer, d.length);
    // The 32-byte OPTIONS gives a 6-byte header, a 1-byte marker, 32 payload bytes and a 6-byte
    // trailer, 45 bytes in total.
    assertEquals(6 + 1 + sip.length + 6, f.length);
    // Header and trailer share one layout: byte 0 is the magic, and bytes 2 to 5 are keyA to keyD
    // each XORed with byte 1.
    for (int at : new int[] { 0, f.length - 6 }) {
      assertEquals(77, f[at]);
      assertArrayEquals(new byte[] { 11, 22, 33, 44 },
          new byte[] { (byte) (f[at + 2] ^ f[at + 1]), (byte) (f[at + 3] ^ f[at + 1]), (byte) (f[at + 4] ^ f[at + 1]), (byte) (f[at + 5] ^ f[at + 1]) });
    }
    assertEquals(103, f[6]); // the media marker
    byte[] payload = new byte[sip.length];
    // Running the session's encrypt over the framed payload gives the plain SIP text back.
    n.encrypt(payload, 0, Arrays.copyOfRange(f, 7, 7 + sip.length), sip.length, true);
    assertArrayEquals(sip, payload);
    // The bytes on the wire differ from the plaintext, so the payload really was encrypted.
    assertFalse(Arrays.equals(sip, Arrays.copyOfRange(f, 7, 7 + sip.length)));
  }
}
