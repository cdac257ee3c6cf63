package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class BitReverseStreamTest {
  @Test
  void bitOrderIsReversedOnTheWireAndRestoredOnRead() throws Exception {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    BitReverseOutputStream out = new BitReverseOutputStream(wire);
    out.write(0x01);
    out.write(new byte[] {0x03, (byte) 0xF0});
    out.write(new byte[] {0, 0x02, 0}, 1, 1);
    assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xC0, 0x0F, 0x40}, wire.toByteArray());

    BitReverseInputStream in = new BitReverseInputStream(new ByteArrayInputStream(wire.toByteArray()));
    assertEquals(0x01, in.read());
    byte[] buf = new byte[5];
    assertEquals(3, in.read(buf, 1, 4));
    assertArrayEquals(new byte[] {0, 0x03, (byte) 0xF0, 0x02, 0}, buf);
    assertEquals(-1, in.read());
  }
}
