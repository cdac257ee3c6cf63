/*
 * Feeds WebSocketHandler an RFC 6455 upgrade request and checks the 101 answer and its accept key.
 * It then reads a masked frame, both in one piece and split into two reads, and a close frame. A
 * separate test frames a 200-byte payload in place with the 16-bit extended length.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class WebSocketHandlerTest {
  // RFC 6455 5.7: a masked text frame holding "Hello"
  static final byte[] HELLO = {(byte) 0x81, (byte) 0x85, 0x37, (byte) 0xFA, 0x21, 0x3D, 0x7F, (byte) 0x9F, 0x4D, 0x51, 0x58};

  @Test
  void answersUpgradeThenUnmasksWholeAndSplitFrames() {
    WebSocketHandler ws = new WebSocketHandler(null);
    byte[] req = ("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
        + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
        .getBytes(StandardCharsets.ISO_8859_1);
    // The handshake gives no payload bytes (0) and queues the 101 response as output.
    assertEquals(0, ws.receive(req, req.length));
    assertTrue(ws.isOutputReady());
    assertTrue(ws.getOutput().startsWith("HTTP/1.1 101 "));
    assertTrue(ws.getOutput().contains("\r\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
    ws.clearOutput();
    // Frames are decoded as data only after the handshake is marked established.
    ws.markEstablished();

    // Spare room in the buffer is allowed; the unmasked payload is written back from offset 0.
    byte[] buf = Arrays.copyOf(HELLO, 64);
    assertEquals(5, ws.receive(buf, HELLO.length));
    assertEquals("Hello", new String(buf, 0, 5, StandardCharsets.ISO_8859_1));

    System.arraycopy(HELLO, 0, buf, 0, 4);
    // Four bytes hold the header and only part of the mask, so nothing is returned until the rest
    // arrives.
    assertEquals(0, ws.receive(buf, 4));
    System.arraycopy(HELLO, 4, buf, 0, HELLO.length - 4);
    // The remaining seven bytes complete the held frame, and the whole payload comes out at once.
    assertEquals(5, ws.receive(buf, HELLO.length - 4));
    assertEquals("Hello", new String(buf, 0, 5, StandardCharsets.ISO_8859_1));

    byte[] close = {(byte) 0x88, (byte) 0x80, 1, 2, 3, 4};
    // A masked close frame with an empty payload makes receive return a negative value.
    assertTrue(ws.receive(close, close.length) < 0);
  }

  @Test
  void framesLongPayloadWith16BitLength() {
    byte[] buf = new byte[300];
    Arrays.fill(buf, 0, 200, (byte) 'x');
    // 200 is over 125, so the header is 0x81, 126 and a big-endian length 0x00C8; the payload
    // moves up by 4 bytes, and the result is 204.
    assertEquals(204, new WebSocketHandler(null).frame(buf, 200, 0));
    assertArrayEquals(new byte[] {(byte) 0x81, 126, 0, (byte) 200}, Arrays.copyOf(buf, 4));
    byte[] payload = new byte[200];
    Arrays.fill(payload, (byte) 'x');
    assertArrayEquals(payload, Arrays.copyOfRange(buf, 4, 204));
  }
}
