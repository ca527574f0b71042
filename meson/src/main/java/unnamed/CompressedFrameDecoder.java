/*
 * Reads the header that FrameEncoder.encodeFrame writes and builds a VideoFrameDecoder for that
 * macroblock size and those flags. It then feeds the decoder one of two sources: the single VarBit
 * stream through FrameDecoder2, or the run and value RangeCoder streams through BlockDecoder.
 */
package unnamed;

import com.brivorio.compress.video.KVCJarReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Decodes one frame of the wavelet profile, as FrameEncoder writes it, into ARGB pixels (packed
 * YUV when the reader streams) with VideoFrameDecoder.
 */
public class CompressedFrameDecoder
{
	/**
	 * Number of threads that decode the macroblocks of a frame.
	 */
	public static int threadCount = Runtime.getRuntime().availableProcessors();

	private KVCJarReader reader;
	private int width, height, quality;

	public CompressedFrameDecoder(KVCJarReader reader, int width, int height, int quality)
	{
		this.reader = reader;
		this.width = width;
		this.height = height;
		this.quality = quality;
	}

	public void decodeFrame(byte[] data, int[] frame, boolean progressive) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// The header fields are read in the order FrameEncoder writes them. readShort is signed,
		// so a stored size above 32767 comes back negative and is refused below.
		int flags = in.readUnsignedByte();
		int mbWidth = in.readShort();
		int mbHeight = in.readShort();
		float quant1 = in.readFloat();
		float quant2 = in.readFloat();
		int chromaScale = in.readShort();
		if (mbWidth <= 0 || mbHeight <= 0)
			throw new IOException("Invalid macroblock size " + mbWidth + "x" + mbHeight);
		boolean singleStream = (flags & FrameEncoder.FLAG_SINGLE_STREAM) != 0;
		VideoFrameDecoder decoder = new VideoFrameDecoder(reader, mbWidth, mbHeight, FrameEncoder.LEVELS, 0,
				singleStream, (flags & FrameEncoder.FLAG_ALPHA) != 0, 1);
		decoder.setScale(quant1, quant2);
		decoder.setUseTransform((flags & FrameEncoder.FLAG_GRADIENTS) != 0);
		if (singleStream)
		{
			// The single stream is everything after the 15-byte header (1 + 2 + 2 + 4 + 4 + 2).
			byte[] stream = new byte[in.available()];
			in.readFully(stream);
			decoder.startCoderDecoding(frame, width, height, new FrameDecoder2(stream, mbWidth, mbHeight, FrameEncoder.LEVELS,
					true, chromaScale, (flags & FrameEncoder.FLAG_ARITH) != 0));
		}
		else
		{
			// An int length separates the run stream from the value stream, which runs to the end
			// of the data. A length past the end makes readFully throw an EOFException.
			byte[] runBytes = new byte[in.readInt()];
			in.readFully(runBytes);
			byte[] valueBytes = new byte[in.available()];
			in.readFully(valueBytes);
			RangeCoder runs = new RangeCoder(), values = new RangeCoder();
			try
			{
				runs.decode(runBytes, 0);
				values.decode(valueBytes, 0);
			}
			catch (RuntimeException e)
			{
				// A runtime exception from either decode is rethrown as an IOException, so callers
				// handle one failure type.
				throw new IOException("Corrupt range coded frame: " + e);
			}
			decoder.startBlockDecoding(frame, width, height, new BlockDecoder(mbWidth, mbHeight, runs, values, true, chromaScale));
		}
		// This must come after a start method has given the decoder its target frame and its
		// source.
		decoder.decodeAll();
	}
}
