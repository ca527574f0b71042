package unnamed;

import com.brivorio.compress.shared.BitInputStream;

import java.io.IOException;

/**
 * NLC compression types 3 and 4, bit-packed most significant bit first.  The first byte gives the
 * magnitude width n.  Each value is then one bit, 0 for a zero; after a 1 come a sign bit
 * (1 = negative) and n bits holding the magnitude less one.
 */
public class BiTreeZeroDecoder extends ValueDecoder
{
	private BitInputStream bits;
	private int end;
	private int magnitudeBits;

	public BiTreeZeroDecoder(byte[] source, int start, int length, int area)
	{
		bits = new BitInputStream(source, start);
		end = start + length;
		count = area;
		magnitudeBits = length > 0 ? bits.readBits(8) : 0;
	}

	public int nextSymbol() throws IOException
	{
		int value = 0;
		if (bits.readBit() == 1)
		{
			boolean negative = bits.readBit() == 1;
			value = bits.readBits(magnitudeBits) + 1;
			if (negative) value = -value;
		}
		if (bits.nextByteIndex > end) throw new IOException("Truncated NLC channel");
		return value;
	}
}
