/*
 * Keeps a slice of the source and inflates it into count signed byte values, either all at once
 * into a caller's buffer or one at a time through nextSymbol.
 */
package unnamed;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * NLC compression type 2: the channel's area values as signed bytes, zlib-compressed.
 */
public class DeflateDecoder extends ValueDecoder
{
	private byte[] source;
	private int start, length;
	private byte[] values;
	private int position;

	public DeflateDecoder(byte[] source, int start, int length, int area)
	{
		this.source = source;
		this.start = start;
		this.length = length;
		count = area;
	}

	public int nextSymbol() throws DataFormatException
	{
		// The whole channel is inflated on the first call, and later calls step through the
		// result. Bytes are sign-extended, so 0xFF returns -1.
		if (values == null) values = inflate(new byte[count]);
		return values[position++];
	}

	public byte[] decodeBytesInto(byte[] reuse) throws DataFormatException
	{
		if (reuse == null || reuse.length < count) reuse = new byte[count];
		return inflate(reuse);
	}

	private byte[] inflate(byte[] target) throws DataFormatException
	{
		Inflater inflater = new Inflater();
		try
		{
			inflater.setInput(source, start, length);
			int filled = 0;
			while (filled < count)
			{
				int n = inflater.inflate(target, filled, count - filled);
				// Getting no output from a finished or starved inflater means the stream ended
				// before count values, for example 3 bytes for a count of 4.
				if (n == 0 && (inflater.finished() || inflater.needsInput())) throw new DataFormatException("Truncated NLC channel");
				filled += n;
			}
		}
		finally
		{
			inflater.end();
		}
		return target;
	}
}
