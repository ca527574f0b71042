package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encodes one frame of the wavelet profile (an I-frame, or a strip of macroblocks) with
 * MacroblockCoder; CompressedFrameDecoder reads it back. Layout, big-endian: a flags byte
 * (FLAG_SINGLE_STREAM, FLAG_ARITH, FLAG_ALPHA, FLAG_GRADIENTS), macroblock width and height
 * (shorts), the two quantizer scales (floats), the chroma scale (short), then either the one
 * VarBit stream, or the length of the RangeCoder run stream (int), the run stream and the value
 * stream.
 */
public class FrameEncoder
{
	public static final int FLAG_SINGLE_STREAM = 1, FLAG_ARITH = 2, FLAG_ALPHA = 4, FLAG_GRADIENTS = 8;
	public static final int LEVELS = 3;

	/**
	 * Chroma quantizer step, 1024 for the step of luma; the decoder scales chroma back by it.
	 */
	public static int blockSizeLimit = 2048;
	/**
	 * One VarBit stream (FrameDecoder2) instead of a pair of RangeCoder streams (BlockDecoder).
	 */
	public static boolean useSingleStream = true;

	private int width, height;
	private float quant1, quant2;
	private boolean skipMacroblocks, alpha;

	public FrameEncoder(int width, int height, float quant1, float quant2, boolean skipMacroblocks, boolean alpha)
	{
		this.width = width;
		this.height = height;
		this.quant1 = quant1;
		this.quant2 = quant2;
		this.skipMacroblocks = skipMacroblocks;
		this.alpha = alpha && useSingleStream;
	}

	public byte[] encodeFrame(int[] argb, int frameNumber, int mbWidth, int mbHeight)
	{
		RangeCoder runs = null, values = null;
		RunLengthEncoder runLengths = null;
		if (!useSingleStream)
		{
			runs = new RangeCoder();
			values = new RangeCoder();
			runLengths = new RunLengthEncoder(mbWidth, mbHeight, runs, values);
		}
		MacroblockCoder coder = new MacroblockCoder(mbWidth, mbHeight, runLengths, skipMacroblocks, LEVELS, blockSizeLimit, 0, alpha);
		coder.setQuality(quant1, quant2);
		coder.setSource(argb, width, height);
		for (int y = 0; y < height; y += mbHeight)
			for (int x = 0; x < width; x += mbWidth)
				coder.encodeMacroblock(x, y);
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte((useSingleStream ? FLAG_SINGLE_STREAM : 0) | (VarBitEncoder.multiCoreEnabled ? FLAG_ARITH : 0)
					| (alpha ? FLAG_ALPHA : 0) | (MacroblockCoder.useSideBuffers ? FLAG_GRADIENTS : 0));
			out.writeShort(mbWidth);
			out.writeShort(mbHeight);
			out.writeFloat(quant1);
			out.writeFloat(quant2);
			out.writeShort(blockSizeLimit);
			if (useSingleStream)
				out.write(coder.getOutput());
			else
			{
				byte[] runBytes = runs.finish();
				out.writeInt(runBytes.length);
				out.write(runBytes);
				out.write(values.finish());
			}
			out.close();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			// a ByteArrayOutputStream does not fail
			throw new RuntimeException(e);
		}
	}
}
