// Stand-in for the Epiphan VGA2USB/KVM2USB SDK (a capture device and its native library): a grabber
// whose signal is a test frame of colour bars, WIDTH x HEIGHT, at about 30 frames a second.
package com.epiphan.vga2usb;

import java.awt.Dimension;
import java.io.IOException;

public class Grabber
{
	public static final int WIDTH = 640, HEIGHT = 480;
	/** white, yellow, cyan, green, magenta, red, blue, black **/
	private static final int[] BARS = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000};

	public Grabber() throws IOException
	{
	}

	/** the size of the signal; null when there is none **/
	public Dimension detectVideoMode() throws IOException
	{
		return new Dimension(WIDTH, HEIGHT);
	}

	/** lets the device go **/
	public void close()
	{
	}

	/** waits for the next frame; bottomUp gives the rows last to first **/
	public RawFrame grabRawFrame(PixelFormat format, boolean bottomUp) throws IOException
	{
		try
		{
			Thread.sleep(33);
		}
		catch (InterruptedException e)
		{
			throw new IOException(e);
		}
		byte[] rgb = new byte[WIDTH * HEIGHT * 3];
		for (int y = 0; y < HEIGHT; y++)
		{
			for (int x = 0; x < WIDTH; x++)
			{
				int color = BARS[x * BARS.length / WIDTH];
				int i = ((bottomUp ? HEIGHT - 1 - y : y) * WIDTH + x) * 3;
				rgb[i] = (byte) (color >> 16);
				rgb[i + 1] = (byte) (color >> 8);
				rgb[i + 2] = (byte) color;
			}
		}
		return new RawFrame(rgb, WIDTH, HEIGHT);
	}
}
