/*
 * Turns 16-bit little-endian samples into one byte each by table lookup. The static initializer
 * builds two 65536-entry tables once, by encoding every 16-bit value and bit-reversing each code.
 * The constructor picks one of the tables for the instance, and only the array form of write
 * produces output.
 */
package quarivia;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ByteMapOutputStream
  extends FilterOutputStream
{
  private static byte[] aLawTable = new byte[65536];
  private static byte[] muLawTable = new byte[65536];
  private byte[] activeTable = null;
  
  static
  {
    int n = 0;
    int code = 0;
    byte[] byteTable = new byte[256];
    // byteTable[n] holds n with its bits in reverse order
    for (n = 0; n < byteTable.length; n++)
    {
      byteTable[n] = ((byte)code);
      int shift = byteTable.length;
      do
      {
        shift >>= 1;
        code ^= shift;
      } while ((code ^ shift) > code);
    }
    ALawEncoder aLawEncoder = new ALawEncoder();
    MuLawEncoder muLawEncoder = new MuLawEncoder();
    for (n = 0; n < aLawTable.length; n++)
    {
      // (short)n turns index n into the signed sample with the same 16 bits, e.g. 0xFFFF into -1;
      // & 0xFF keeps the code within 0..255.
      aLawTable[n] = byteTable[(aLawEncoder.encode((short)n) & 0xFF)];
      muLawTable[n] = byteTable[(muLawEncoder.encode((short)n) & 0xFF)];
    }
  }
  
  public ByteMapOutputStream(OutputStream out, boolean aLaw)
    throws IOException
  {
    super(out);
    this.activeTable = (aLaw ? aLawTable : muLawTable);
  }
  
  @Override
  public void write(int b)
    throws IOException
  {
    throw new IOException(getClass().getName() + ".write() :\n\tDo not support simple write(int b).");
  }
  
  @Override
  public void write(byte[] b, int off, int len)
    throws IOException
  {
    // each little-endian 16-bit value is written as one mapped byte
    int n = len >> 1;
    // An odd len drops the final byte, e.g. len 5 writes 2 bytes.
    for (int i = 0; i < n; i++)
    {
      // For example, the bytes 0x34, 0x12 give index 0x1234.
      int mapCode = 0xFF & b[(off++)] | (0xFF & b[(off++)]) << 8;
      this.out.write(this.activeTable[mapCode]);
    }
  }
}
