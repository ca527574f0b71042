/*
 * Encodes a width by height ARGB pixel array in one of two ways. When codec is NO_PROFILE it goes
 * through a reused BufferedImage into JpegEncoder. Otherwise it uses a new FrameEncoder with
 * VideoEncoder's P-frame quantisation factors and macroblock size. Each result's length is added
 * to VideoEncoder.totalBytes.
 */
package unnamed;

import java.awt.image.BufferedImage;

public class FrameEncoder2
{
private int                 width, height;
private float               quality;
private BufferedImage       image;
private int                 mode, codec;
private boolean             alpha;


public FrameEncoder2(int width, int height, float quality, int mode, int codec, boolean alpha)
{
this.width = width;
this.height = height;
this.quality = quality;
this.mode = mode;
this.codec = codec;
this.alpha = alpha;
}


public byte[] encode(int[] pixels, int frameNumber)
{
byte[] data;

// encode the frame buffer data
if (codec == ImageSequenceDecoder.NO_PROFILE)
	{
	// Created once and overwritten on each call, since the size is fixed per instance.
	if (this.image == null) image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	image.setRGB(0, 0, width, height, pixels, 0, width);
	data = JpegEncoder.encodeScaled(image, (int) quality, mode, 1.0f);
	}

else
	{
	FrameEncoder frameCoder = new FrameEncoder(width, height,
		VideoEncoder.pFrameQuantFactor1, VideoEncoder.pFrameQuantFactor2, true, alpha);
	data = frameCoder.encodeFrame(pixels, frameNumber, VideoEncoder.macroblockSize, VideoEncoder.macroblockSize);
	}

VideoEncoder.totalBytes += data.length;
return data;
}
}
