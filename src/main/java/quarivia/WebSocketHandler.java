package quarivia;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Server side of a WebSocket (RFC 6455) with no socket of its own: the caller reads and writes the
 * stream. The first receive answers the HTTP Upgrade request, later ones unmask client frames.
 */
public class WebSocketHandler {
  static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

  // 1 handshake pending, 2 established (markEstablished), 3 closing
  public int state = 1;
  private String output = "";
  // received bytes of frames that have not fully arrived yet
  private byte[] pending = new byte[0];
  private int pendingLen = 0;

  public WebSocketHandler(Session phone) {
  }

  /**
   * Returns the length of the payload left at buf[0..n), 0 while a frame is incomplete (or after
   * the handshake, whose reply waits in getOutput), and a value below 0 on close or error.
   */
  public int receive(byte[] buf, int len) {
    if (state == 3) {
      return -1;
    }
    if (state == 1) {
      return handshake(new String(buf, 0, len, StandardCharsets.ISO_8859_1));
    }
    if (pendingLen + len > pending.length) {
      pending = Arrays.copyOf(pending, pendingLen + len);
    }
    System.arraycopy(buf, 0, pending, pendingLen, len);
    pendingLen += len;
    int out = 0;
    int pos = 0;
    while (pendingLen - pos >= 2) {
      int opcode = pending[pos] & 0x0F;
      boolean masked = (pending[pos + 1] & 0x80) != 0;
      long size = pending[pos + 1] & 0x7F;
      int head = (size == 126 ? 4 : size == 127 ? 10 : 2) + (masked ? 4 : 0);
      if (pendingLen - pos < head) {
        break;
      }
      if (size == 126) {
        size = (pending[pos + 2] & 0xFF) << 8 | (pending[pos + 3] & 0xFF);
      } else if (size == 127) {
        size = 0;
        for (int i = 2; i < 10; i++) {
          size = size << 8 | (pending[pos + i] & 0xFF);
        }
      }
      if (size < 0 || size > buf.length) {
        close(true);
        return -2;
      }
      if (pendingLen - pos - head < size || out + size > buf.length) {
        break;
      }
      int start = pos + head;
      if (opcode == 8) {
        close(true);
        return -1;
      }
      // continuation, text and binary frames carry data; ping and pong are skipped
      if (opcode < 8) {
        for (int i = 0; i < size; i++) {
          buf[out++] = (byte) (pending[start + i] ^ (masked ? pending[start - 4 + (i & 3)] : 0));
        }
      }
      pos = start + (int) size;
    }
    pendingLen -= pos;
    System.arraycopy(pending, pos, pending, 0, pendingLen);
    return out;
  }

  private int handshake(String request) {
    for (String line : request.split("\r\n")) {
      int colon = line.indexOf(':');
      if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
        try {
          byte[] hash = MessageDigest.getInstance("SHA-1").digest(
              (line.substring(colon + 1).trim() + GUID).getBytes(StandardCharsets.ISO_8859_1));
          output = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
              + "Sec-WebSocket-Accept: " + Base64Codec.encode(hash) + "\r\n\r\n";
          return 0;
        } catch (NoSuchAlgorithmException e) {
          return -3;
        }
      }
    }
    return -1;
  }

  public boolean isOutputReady() {
    return output.length() > 0;
  }

  public String getOutput() {
    return output;
  }

  public void clearOutput() {
    output = "";
  }

  /**
   * Wraps buf[0..len) in place as one final, unmasked text frame and returns the frame's length,
   * or -1 when the frame would not fit in buf. mode is not used.
   */
  public int frame(byte[] buf, int len, int mode) {
    int head = len < 126 ? 2 : len < 65536 ? 4 : 10;
    if (len < 0 || head + len > buf.length) {
      return -1;
    }
    System.arraycopy(buf, 0, buf, head, len);
    buf[0] = (byte) 0x81;
    if (head == 2) {
      buf[1] = (byte) len;
    } else {
      buf[1] = (byte) (head == 4 ? 126 : 127);
      for (int i = 2; i < head; i++) {
        buf[i] = (byte) ((long) len >> (8 * (head - 1 - i)));
      }
    }
    return head + len;
  }

  /** Drops the codec's state; the caller owns and closes the stream. */
  public void close(boolean now) {
    state = 3;
    pendingLen = 0;
    output = "";
  }

  public void markEstablished() {
    state = 2;
  }
}
