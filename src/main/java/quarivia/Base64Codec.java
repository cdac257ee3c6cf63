package quarivia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Standard Base64 (with padding, no line breaks), as SMTP AUTH and the WebSocket handshake use it.
 */
public class Base64Codec {
  public static String encode(String text) {
    // The text is encoded as its UTF-8 bytes, so each non-ASCII character becomes two to four
    // bytes before encoding.
    return encode(text.getBytes(StandardCharsets.UTF_8));
  }

  public static String encode(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }
}
