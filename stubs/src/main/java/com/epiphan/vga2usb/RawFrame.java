// Stand-in for the Epiphan VGA2USB/KVM2USB SDK (a capture device and its native library): one grabbed frame.
package com.epiphan.vga2usb;

public class RawFrame
{
	private final byte[] pixels;
	private final int width, height;

	RawFrame(byte[] pixels, int width, int height)
	{
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}

	public byte[] getPixelBuffer()
	{
		return pixels;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
