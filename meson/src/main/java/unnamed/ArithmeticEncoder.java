package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bit fields most significant bit first into an output stream; ByteBitReader and
 * BitInputStream read them back.
 */
public class ArithmeticEncoder
{
	private OutputStream output;
	private int buffer;    // bits not yet written, in the low bitCount bits
	private int bitCount;

	public ArithmeticEncoder(OutputStream output)
	{
		this.output = output;
	}

	/**
	 * Writes the nbits low bits of value, high bit first.
	 */
	public void writeBits(int value, int nbits, boolean flag) throws IOException
	{
		for (int i = nbits - 1; i >= 0; i--)
		{
			buffer = (buffer << 1) | ((value >>> i) & 1);
			if (++bitCount == 8)
			{
				output.write(buffer);
				buffer = 0;
				bitCount = 0;
			}
		}
	}

	/**
	 * Pads the last byte with zero bits and adds four zero bytes, since readers load a 32-bit
	 * window ahead of the bits they return.
	 */
	public void flush(boolean flag) throws IOException
	{
		if (bitCount > 0)
			writeBits(0, 8 - bitCount, flag);
		output.write(new byte[4]);
		output.flush();
	}
}
