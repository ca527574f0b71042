package unnamed;

import java.io.IOException;

/**
 * NLC compression type 0: a 32-bit value count, then the values as signed 16-bit numbers, all
 * big-endian.
 */
public class PlainDecoder extends ValueDecoder
{
	private byte[] source;
	private int position;

	public PlainDecoder(byte[] source, int start)
	{
		this.source = source;
		count = ((source[start] & 255) << 24) | ((source[start + 1] & 255) << 16)
			| ((source[start + 2] & 255) << 8) | (source[start + 3] & 255);
		position = start + 4;
	}

	public int nextSymbol() throws IOException
	{
		if (position + 2 > source.length) throw new IOException("Truncated NLC channel");
		int value = (short) (((source[position] & 255) << 8) | (source[position + 1] & 255));
		position += 2;
		return value;
	}
}
