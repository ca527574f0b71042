package unnamed;

import java.io.IOException;
import java.util.zip.DataFormatException;

/**
 * Reads the signed residuals of one NLC channel, one at a time or as a whole plane of count
 * values.
 */
public abstract class ValueDecoder
{
	/** values in the channel */
	protected int count;

	public abstract int nextSymbol() throws IOException, DataFormatException;

	/**
	 * @param reuse array to fill when it is long enough, else null
	 */
	public byte[] decodeBytesInto(byte[] reuse) throws IOException, DataFormatException
	{
		if (reuse == null || reuse.length < count) reuse = new byte[count];
		for (int i = 0; i < count; i++) reuse[i] = (byte) nextSymbol();
		return reuse;
	}

	public short[] decodeShortsInto(short[] reuse) throws IOException, DataFormatException
	{
		if (reuse == null || reuse.length < count) reuse = new short[count];
		for (int i = 0; i < count; i++) reuse[i] = (short) nextSymbol();
		return reuse;
	}
}
