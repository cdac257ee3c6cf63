package quarivia;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Maps every written byte through a table that reverses its bit order before passing it on.
 * Note that the array writes translate the caller's buffer in place.
 */
public class BitReverseOutputStream extends FilterOutputStream
{
	/**
	 * Built once when the class loads and shared by every stream; entries never change afterwards.
	 */
	private static byte[] reversedBits = null;
	
	static
	{
		reversedBits = new byte[256];
		
		// Running value: a counter whose carry runs from the top bit down, so entry b is b with its bits reversed.
		int g = 0;

		for(int b=0; b<256; b++)	// byte number
		{
			// Worked: entry 1 (0000 0001) is 128 (1000 0000), and entry 3 is 192.
			reversedBits[b] = (byte) g;
			
			// Bits are tried from the top down, so the sequence starts 0, 128, 64, 192.
			int bit = 256;	// highest bit number
			
			while (true)
			{
				bit >>= 1;	// next bit number
				
				g ^= bit;		// toggle bit in the reversed counter
				
				// A toggled bit that was clear has now been set and ends the step. A bit that was
				// set has been cleared and acts as a carry, so the next lower bit is tried.
				if ((g ^ bit) <= g)		// stop once the toggled bit is set
					break;
			}
		}

	}


	public BitReverseOutputStream(OutputStream stream) throws IOException
	{
		super(stream);
	}


	public void write(int value) throws IOException
	{
		// Only the low 8 bits of value pick the entry, so value 256 writes the same byte as 0.
		out.write(reversedBits[value & 255]);
	}


	/**
	 * Overwrites the caller's array, so the same buffer must not be written twice or read again as
	 * plain data.
	 */
	public void write(byte[] buf) throws IOException
	{
		int n = buf.length;

		for(int i=0; i<n; i++)
		{
			// & 255 keeps a negative byte a valid index. Worked: byte -1 reads entry 255.
			buf[i] = reversedBits[buf[i] & 255];
		}

		out.write(buf);
	}


	/**
	 * Only buf[off..off+len) is rewritten in place; the rest of the array is left as it was.
	 */
	public void write(byte[] buf, int off, int len) throws IOException
	{
		int i;

		for(i=0; i<len; i++)
		{
			buf[off+i] = reversedBits[buf[off+i] & 255];
		}

		out.write(buf, off, len);
	}

}
