/*
 * Converts ARGB int frames into a full-size Y plane followed by quarter-size U and V planes,
 * appended frame after frame to one file. write copies the pixels and starts a worker thread
 * running convertFrame, first joining any earlier worker so frames land in call order. A
 * RewriteThread polls every 40 ms and, when no worker runs and 40 ms have passed since the last
 * write, re-encodes the last pixels, so the file keeps growing while write is not called. stop
 * ends that polling and close waits for the worker before closing the file.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *  This class writes RGB pixels into a file output YV12 stream.
 */
public class Yv12Stream implements Runnable
{
	private String fileName;
	private DataOutputStream output;
	private int frameCount;
	private int width;
	private int height;
	private int[] uDiff;
	private int[] vDiff;
	private byte[] yPlane;
	private byte[] vPlane;
	private byte[] uPlane;
	private Thread worker;
	private int[] pixels;
	private boolean rotated;
	private boolean stopped=false;

	// time of the last frame write
	private long lastWrite=-1;
	/**
	 * If the file cannot be opened, output stays null and stopped is set, so the rewrite thread
	 * quits at its first check and run never converts.
	 */
	public Yv12Stream(String file, boolean wasRotated)
	{
		System.out.println(" MesonGLYV12StreamInt "+file);
		fileName = file;
		rotated = wasRotated;
		try
		{
			output = new DataOutputStream(new FileOutputStream(file, false));
			System.out.println(" MesonGLYV12StreamInt DataOutputStream created "+file);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			stopped = true;
		}
		new RewriteThread().start();
	}

	public void stop()
	{
		stopped = true;
	}

	private class RewriteThread extends Thread
	{
		public void run()
		{
			while (!Yv12Stream.isStopped(Yv12Stream.this))
			{
				try
				{
					sleep(40);
				}
				catch (Exception e)
				{
				}
				Yv12Stream.this.rewriteIfDue();
			}
		}
	}

	public synchronized void write(int[] pixels, int width, int height)
	{
		if (worker != null)
		{
			// This one will finish after the previous one does.
			try
			{
				// convertFrame runs outside this lock, so the earlier worker can finish while the
				// caller waits here holding it.
				worker.join();
			}
			catch (InterruptedException ex)
			{
			}
		}
		// Rotated input swaps the output dimensions: a 640x480 frame is stored as 480 wide and 640
		// tall.
		if (rotated)
		{
			this.width = height;
			this.height = width;
		}
		else
		{
			this.width = width;
			this.height = height;
		}
		if (this.pixels == null || this.pixels.length != height * width)
		{
			this.pixels = new int[height * width];
		}
		System.arraycopy(pixels, 0, this.pixels, 0, pixels.length);
		lastWrite = (long) HighResTimer.elapsedMicros();
		worker = new Thread(this);
		worker.start();
	}

	public synchronized void rewriteIfDue()
	{
		// this will slow-drip the stream to disk
		if (worker == null &&
			HighResTimer.elapsedMicros() - lastWrite >= (long) 1000 * 40)
		{
			// Reaching here means no conversion is running and at least 40,000 microseconds (40
			// ms) have passed; the new worker re-encodes the pixels last given to write.
			lastWrite = (long) HighResTimer.elapsedMicros();
			System.out.println(" MesonGLYV12Stream rewrite at " + lastWrite);

			worker = new Thread(this);
			worker.start();
		}
	}

    public static boolean isStopped(Yv12Stream stream)
    {
        return stream.stopped;
    }
	public void run()
	{
		if (output != null)
			convertFrame();
	}

	private final void convertFrame()
	{
		HighResTimer.elapsedMicros();
		try
		{
			if (yPlane == null || yPlane.length != this.height * this.width)
			{
				yPlane = new byte[this.height * this.width];
			}
			if (uDiff == null || uDiff.length != this.height * this.width)
			{
				uDiff = new int[this.height * this.width];
				vDiff = new int[this.height * this.width];
				uPlane = new byte[this.height * this.width / 4];
				vPlane = new byte[this.height * this.width / 4];
			}
			for (int i = 0; i < this.height; i++)
			{
				for (int j = 0; j < this.width; j++)
				{
					// Rotated frames are read a quarter turn round: for a 3-wide, 2-tall output,
					// pixel (row 0, column 0) comes from source index (3-0-1)*2+0 = 4, the start
					// of the last source row.
					int rgb = this.rotated
							? this.pixels[(this.width - j - 1) * this.height + i]
							: this.pixels[i * this.width + j];
					// With three-operand multiplies convertion of RGB to YCrCb
					// we must divide the result by 256.
					int red = (rgb >> 16) & 0x00FF;
					int grn = (rgb >>  8) & 0x00FF;
					int blu = (rgb)       & 0x00FF;

					// get the Y value
					int y2 = 77 * red + 150 * grn + 29 * blu;
					// get the U and V values
					uDiff[i * width + j] = -43 * red - 85 * grn + 128 * blu;
					// The U weights above and these V weights each sum to 0, so grey gives 0 here
					// and 128 after the later offset; both stay scaled by 256 until the 2x2
					// average.
					vDiff[i * width + j] = 128 * red - 107 * grn - 21 * blu;
					// store Y value.
					y2 = y2 >> 8;
					// The Y weights 77+150+29 sum to 256, so the shift above yields a weighted
					// mean; white gives 65280 >> 8 = 255.
					if (y2 < 0)
						y2 = 0;
					if (y2 > 255)
						y2 = 255;
					yPlane[i * width + j] = (byte) y2;
				}
			}

// write the width*height luminance pixels
			output.write(yPlane);

			int hcapped = this.height / 2;
			int wcapped = this.width / 2;
			int u, v;
// scale Cr and Cb and store bytes -- assumes width and height are even
			for (int i = 0; i < hcapped; i++)
			{
				for (int j = 0; j < wcapped; j++)
				{
					// srow is the top-left of the 2x2 source block; with width 640, i=1 and j=2 it
					// is 1284, and the block also takes 1285, 1924 and 1925.
					int srow = 2 * i * this.width + 2 * j;
// 4 values of Cr and Cb to adjust
					u = (uDiff[srow] +
								 uDiff[srow + 1] +
								 uDiff[srow + this.width] +
								 uDiff[srow + this.width + 1]) / 4;
					// The shift removes the 256 scaling and 128 recentres the signed chroma into
					// byte range before clamping.
					u = (u >> 8) + 128;
					if (u < 0)
						u = 0;
					if (u > 255)
						u = 255;
					uPlane[i * wcapped + j] = (byte) u;

					v = (vDiff[srow] +
								 vDiff[srow + 1] +
								 vDiff[srow + this.width] +
								 vDiff[srow + this.width + 1]) / 4;
					v = (v >> 8) + 128;
					if (v < 0)
						v = 0;
					if (v > 255)
						v = 255;
					vPlane[i * wcapped + j] = (byte) v;
				}
			}
// write U and V planes
			output.write(uPlane);
			output.write(vPlane);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		frameCount++;
		worker = null;
	}

	public synchronized void close()
	{
		Thread running = worker;
		if (running != null)
		{
			try
			{
				running.join();
			}
			catch (InterruptedException ex)
			{
			}
		}
		try
		{
			output.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		System.out.println(frameCount + " of YV12 " + width + "x" + height + " frames written into "
				+ fileName);

	}

	public void finish()
	{
		close();
	}
}
