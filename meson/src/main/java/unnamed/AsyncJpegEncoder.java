package unnamed;

import java.awt.image.BufferedImage;

/**
 * Encodes the I-frames of a KVC stream: JPEG for the JPEG profile, FrameEncoder for the wavelet
 * profile. encodeAsync encodes on its own thread and hands the bytes to a DataBlock.
 */
public class AsyncJpegEncoder
{
	private int width, height, subsampling, mode;
	private float quality;
	private boolean hasAlpha, optimize;

	public AsyncJpegEncoder(int width, int height, float quality, int subsampling, int mode, boolean hasAlpha)
	{
		this.width = width;
		this.height = height;
		this.quality = quality;
		this.subsampling = subsampling;
		this.mode = mode;
		this.hasAlpha = hasAlpha;
	}

	/**
	 * Set once alpha is seen in the frames; the wavelet profile then codes the alpha plane.
	 */
	public void setOptimize(boolean optimize)
	{
		this.optimize = optimize;
	}

	public byte[] encode(int[] argb)
	{
		if (mode == ImageSequenceDecoder.NO_PROFILE)
		{
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, width, height, argb, 0, width);
			return JpegEncoder.encodeScaled(image, (int) quality, subsampling, 1.0f);
		}
		return new FrameEncoder(width, height, VideoEncoder.iFrameQuantFactor1, VideoEncoder.iFrameQuantFactor2, true,
				hasAlpha && optimize).encodeFrame(argb, 0, VideoEncoder.macroblockSize, VideoEncoder.macroblockSize);
	}

	public void encodeAsync(int[] argb, final DataBlock target)
	{
		final int[] pixels = argb.clone();
		new Thread()
		{
			public void run()
			{
				target.setData(encode(pixels));
			}
		}.start();
	}
}
