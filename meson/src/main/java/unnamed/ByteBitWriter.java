package unnamed;

/**
 * Adaptive binary range encoder, the writing side of RangeDecoder: a 16-bit interval, one
 * probability of a 0 bit per context, bits shifted out most significant first.
 */
public class ByteBitWriter
{
	/**
	 * Probability steps by the top byte of the probability: after a 0 bit a probability p grows by
	 * probabilityDeltas[255 - (p >> 8)], after a 1 bit it shrinks by probabilityDeltas[p >> 8], so
	 * it moves 1/32 of the way towards the bit seen and never reaches 0 or 65536.
	 */
	public static int[] probabilityDeltas = new int[256];

	static
	{
		for (int i = 0; i < 256; i++)
			probabilityDeltas[i] = i * 8;
	}

	private int[] probs = new int[8];
	private int low = 0;
	private int range = 65535;
	private int bitBuffer, bufferedBits, bitsWritten;
	private byte[] written;    // output bytes, kept open for carries until finish()
	private int writtenCount;

	public ByteBitWriter()
	{
		for (int i = 0; i < probs.length; i++)
			probs[i] = 32768;
		written = new byte[1024];
	}

	/**
	 * Returns the number of bits written so far.
	 */
	public int bitCount()
	{
		return bitsWritten;
	}

	public void encodeBit(int context, int bit)
	{
		int p = probs[context];
		int bound = (range * p) >> 16;
		probs[context] = bit == 0 ? p + probabilityDeltas[255 - (p >> 8)] : p - probabilityDeltas[p >> 8];
		if (bit != 0)
		{
			low += bound;
			range -= bound;
		}
		else
			range = bound;
		if (low >= 0x10000)
		{
			carry();
			low &= 0xFFFF;
		}
		while (range <= 16384)
		{
			putBit((low >> 15) & 1);
			low = (low << 1) & 0xFFFF;
			range <<= 1;
		}
	}

	/**
	 * Writes the nbits low bits of value, high bit first, all in one context.
	 */
	public void writeBits(int context, int value, int nbits)
	{
		for (int i = nbits - 1; i >= 0; i--)
			encodeBit(context, (value >>> i) & 1);
	}

	/**
	 * Writes a non-negative value as an Exp-Golomb code: each prefix bit in contextPrefix, each
	 * suffix bit in contextSuffix, as RangeDecoder.decodeExpGolomb reads it.
	 */
	public void writeSymbol(int contextPrefix, int contextSuffix, int value)
	{
		int prefix = 0;
		while (prefix < 30 && (1 << (prefix + 1)) - 1 <= value)
			prefix++;
		int suffix = value - ((1 << prefix) - 1);
		for (int i = prefix - 1; i >= 0; i--)
		{
			encodeBit(contextPrefix, 0);
			encodeBit(contextSuffix, (suffix >> i) & 1);
		}
		if (prefix < 30)
			encodeBit(contextPrefix, 1);
	}

	/**
	 * Ends the code with the 16 bits of the top of the interval and pads the last byte with ones,
	 * as RangeDecoder reads past the end.
	 */
	public void finish()
	{
		int top = low + range - 1;
		if (top >= 0x10000)
			carry();
		for (int i = 15; i >= 0; i--)
			putBit((top >> i) & 1);
		while (bufferedBits != 0)
			putBit(1);
		range = 65535;
		low = 0;
	}

	public void flush()
	{
		finish();
	}

	public byte[] toBytes()
	{
		byte[] result = new byte[writtenCount];
		System.arraycopy(written, 0, result, 0, writtenCount);
		return result;
	}

	public byte[] toByteArray()
	{
		return toBytes();
	}

	private final void putBit(int bit)
	{
		bitBuffer = (bitBuffer << 1) | bit;
		bitsWritten++;
		if (++bufferedBits == 8)
		{
			if (writtenCount == written.length)
			{
				byte[] larger = new byte[written.length << 1];
				System.arraycopy(written, 0, larger, 0, writtenCount);
				written = larger;
			}
			written[writtenCount++] = (byte) bitBuffer;
			bitBuffer = 0;
			bufferedBits = 0;
		}
	}

	/**
	 * Adds one at the last bit written: trailing ones turn to zeros, up to the first zero.
	 */
	private final void carry()
	{
		if (++bitBuffer >> bufferedBits == 0)
			return;
		bitBuffer = 0;
		for (int i = writtenCount - 1; i >= 0 && ++written[i] == 0; i--)
			;
	}
}
