package unnamed;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;

/**
 * Progressive wavelet image (.KIF, .KWL).  The first data block holds the header and the base
 * image, the low band left after levelCount levels of the CDF 9/7 transform (Cdf97Transform: on
 * each level the columns, then the rows; low half first).  Each later block is one refinement
 * pass, decoded by a WaveletImageSource stage on top of the stage before; pass p gives the image
 * at width and height divided by 2^(levelCount - p), rounded up.
 *
 * First block, bits most significant first: 0xAF; wavelet filter (0, CDF 9/7); flags (1 frame
 * rate, 2 alpha plane); width 16; height 16; levelCount 8; componentCount 8 (1 grey with fixed
 * chroma, 3 Y Cb Cr, 4 with alpha); total bytes of all blocks 32; frame rate (float 32) when
 * flagged; cb and cr (float 32 each) with one component; with an alpha plane its width 16, height
 * 16 and one byte a sample; the base quantizer step 24 in thousandths; an IntervalDecoder header;
 * then for each component the base samples row by row, each the signed difference to its left
 * neighbour (the sample above at the start of a row).
 *
 * Pass blocks: 0xAF; flags (4 chroma subsampled horizontally, 8 vertically, 16 deblock); strip
 * height in 16-row units (0 for one strip); then what WaveletImageSource reads.
 */
public class WaveletImageProducer implements ImageProducer, ProgressiveImageSource
{
	protected int passIndex, width, height, levelCount, componentCount;
	protected int alphaWidth, alphaHeight, planeWidth, planeHeight, levelWidth, levelHeight;
	protected boolean hasFrameRate;
	protected float frameRate;
	protected int wavelet;
	protected ScaleRamp blockDecoder;
	protected float cb, cr;
	protected float[] alphaPlane;
	protected ImageConsumer consumer;
	protected BitInputStream bitInput;
	protected ColorModel colorModel = ColorModel.getRGBdefault();

	private boolean incremental;
	private int totalLength;
	private float[][] basePlanes;
	/** the newest stage: this producer until the first pass arrives */
	private WaveletImageProducer current;

	public WaveletImageProducer()
	{
	}

	public WaveletImageProducer(ImageConsumer consumer, boolean incremental)
	{
		this.consumer = consumer;
		this.incremental = incremental;
	}

	/**
	 * Reads the first block, else decodes the next pass; the image is sent to the consumer after
	 * every block when incremental, else after the last.
	 */
	public void load(byte[] data) throws IOException
	{
		try
		{
			if (current == null)
			{
				readBase(data);
				current = this;
			}
			else if (!current.isLastPass())
			{
				int flags = data[1];
				int strip = (data[2] & 255) * 16;
				WaveletImageSource stage = new WaveletImageSource(current, current.passIndex + 1,
					strip == 0 ? height : strip, (flags & 16) != 0, (flags & 4) != 0, (flags & 8) != 0);
				stage.load(data);
				current = stage;
			}
		}
		catch (RuntimeException ex)
		{
			// reading past the end of a truncated block
			IOException error = new IOException("Invalid wavelet image data");
			error.initCause(ex);
			if (consumer != null) consumer.imageComplete(ImageConsumer.IMAGEERROR);
			throw error;
		}
		catch (IOException ex)
		{
			if (consumer != null) consumer.imageComplete(ImageConsumer.IMAGEERROR);
			throw ex;
		}
		ImageConsumer target = consumer;
		if (target != null && (incremental || current.isLastPass())) current.startProduction(target);
	}

	private void readBase(byte[] data) throws IOException
	{
		bitInput = new BitInputStream(data);
		if (bitInput.readBits(8) != 0xAF) throw new IOException("Invalid data stream");
		wavelet = bitInput.readBits(8);
		int flags = bitInput.readBits(8);
		width = bitInput.readBits(16);
		height = bitInput.readBits(16);
		levelCount = bitInput.readBits(8);
		componentCount = bitInput.readBits(8);
		totalLength = bitInput.readBits(32);
		hasFrameRate = (flags & 1) != 0;
		if (hasFrameRate) frameRate = bitInput.readFloat();
		if (componentCount == 1)
		{
			cb = bitInput.readFloat();
			cr = bitInput.readFloat();
		}
		if ((flags & 2) != 0)
		{
			alphaWidth = bitInput.readBits(16);
			alphaHeight = bitInput.readBits(16);
			alphaPlane = new float[alphaWidth * alphaHeight];
			for (int i = 0; i < alphaPlane.length; i++) alphaPlane[i] = bitInput.readBits(8);
		}
		float step = bitInput.readBits(24) / 1000.0f;
		blockDecoder = new ScaleRamp(levelCount, passIndex, null, 1.0f);

		computeLevelSize();
		planeWidth = levelWidth;
		planeHeight = levelHeight;
		IntervalDecoder decoder = new IntervalDecoder(bitInput);
		decoder.readHeader();
		basePlanes = new float[componentCount][planeWidth * planeHeight];
		for (int c = 0; c < componentCount; c++)
		{
			int[] values = new int[planeWidth * planeHeight];
			for (int i = 0; i < values.length; i++)
			{
				int previous = i % planeWidth != 0 ? values[i - 1] : i > 0 ? values[i - planeWidth] : 0;
				values[i] = previous + decoder.decodeData(true);
				basePlanes[c][i] = values[i] * step;
			}
		}
	}

	/**
	 * levelWidth and levelHeight of this pass: the full size halved, rounded up, once for every
	 * pass still to come.
	 */
	protected void computeLevelSize()
	{
		levelWidth = width;
		levelHeight = height;
		for (int i = passIndex; i < levelCount; i++)
		{
			levelWidth = (levelWidth + 1) / 2;
			levelHeight = (levelHeight + 1) / 2;
		}
	}

	/**
	 * Copies w x h base samples, from base row offset on, into the planes at x, y.
	 */
	protected void copyPlanesTo(int offset, float[][] planes, int x, int y, int w, int h, int scanWidth)
	{
		for (int c = 0; c < componentCount; c++)
		{
			for (int row = 0; row < h && offset + row < planeHeight; row++)
			{
				System.arraycopy(basePlanes[c], (offset + row) * planeWidth, planes[c], (y + row) * scanWidth + x,
					Math.min(w, planeWidth));
			}
		}
	}

	protected boolean isLastPass()
	{
		return passIndex >= levelCount;
	}

	/**
	 * Sends the newest stage; this producer itself sends the base image.
	 */
	public void startProduction(ImageConsumer ic)
	{
		if (current != null && current != this)
		{
			current.startProduction(ic);
			return;
		}
		if (ic == null || basePlanes == null) return;
		int[] pixels = new int[planeWidth * planeHeight];
		for (int i = 0; i < pixels.length; i++)
		{
			float y = basePlanes[0][i];
			float u = componentCount > 1 ? basePlanes[1][i] : cb;
			float v = componentCount > 1 ? basePlanes[2][i] : cr;
			int a = 255;
			if (componentCount > 3) a = clamp(basePlanes[3][i]);
			else if (alphaPlane != null) a = (int) alphaPlane[(i / planeWidth) * alphaHeight / planeHeight * alphaWidth
				+ (i % planeWidth) * alphaWidth / planeWidth];
			pixels[i] = (a << 24) | (clamp(y + 1.40200f * v) << 16) | (clamp(y - 0.34413f * u - 0.71414f * v) << 8)
				| clamp(y + 1.77200f * u);
		}
		ic.setDimensions(planeWidth, planeHeight);
		ic.setPixels(0, 0, planeWidth, planeHeight, colorModel, pixels, 0, planeWidth);
		ic.imageComplete(isLastPass() ? ImageConsumer.STATICIMAGEDONE : ImageConsumer.SINGLEFRAMEDONE);
	}

	private static int clamp(float value)
	{
		return value < 0 ? 0 : value > 255 ? 255 : (int) value;
	}

	public void addConsumer(ImageConsumer ic)
	{
		consumer = ic;
	}

	public boolean isConsumer(ImageConsumer ic)
	{
		return consumer == ic;
	}

	public void removeConsumer(ImageConsumer ic)
	{
		if (consumer == ic) consumer = null;
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
		startProduction(ic);
	}

	public ImageConsumer getConsumer()
	{
		return consumer;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/** @return the byte count of all blocks, the total for progress */
	public int getFrameCount()
	{
		return totalLength;
	}

	public float getProgress()
	{
		return current == null ? 0 : levelCount == 0 ? 1 : (float) current.passIndex / levelCount;
	}

	public int getLevel()
	{
		return current == null ? -1 : current.passIndex;
	}

	public int getMaxLevel()
	{
		return levelCount;
	}

	public boolean isComplete()
	{
		return current != null && current.isLastPass();
	}
}
