/*
 * Accumulates session statistics and writes them as KEY="value" lines to a file named stat in the
 * user's home directory when the JVM exits. The constructor notes the start time and registers the
 * instance as a shutdown hook, so run executes at exit. recordFrame adds bytes and samples
 * graphics and heap usage for the peaks on every call, while setActive opens and closes timed
 * intervals that sum into activeMillis.
 */
package unnamed;

import com.brivorio.meson.MesonApplet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class StatsWriter implements Runnable
{
	private long startTime;
	private long bytesSent;
	private int peakMem;
	private long peakHeap;
	private int frameCount;
	private long activeMillis;
	private long lastStop;
	private long lastStart;
	private boolean active;

	public StatsWriter()
	{
		startTime = System.currentTimeMillis();
		Runtime.getRuntime().addShutdownHook(new Thread(this));
	}

	public void setActive(boolean state)
	{
		// Repeating setActive(true) only moves lastStop to now; repeating false changes nothing.
		if (active == state)
		{
			if (active)
			{
				lastStop = System.currentTimeMillis();
			}
			return;
		}
		if (active && !state)
		{
			// Deactivating...
			lastStop = System.currentTimeMillis();
			// Activating at 1000 ms and deactivating at 4500 ms adds 3500 ms.
			activeMillis += lastStop - lastStart;
		}
		if (!active && state)
		{
			// Activating...
			lastStart = System.currentTimeMillis();
		}
		active = state;
	}

	public boolean isActive()
	{
		return active;
	}

	public long getLastStop()
	{
		return lastStop;
	}

	public void addBytes(int count)
	{
		recordFrame(count, false);
	}

	public void recordFrame(int bytes, boolean isFrame)
	{
		bytesSent += bytes;
		// Integer division truncates to whole megabytes, so 3.9 MB counts as 3.
		int used = (GraphicMemoryTracker.instance.getTextureBytes() + GraphicMemoryTracker.instance.getBufferBytes()) / 1024 / 1024;
		if (used > peakMem)
		{
			peakMem = used;
		}
		long heap = (Runtime.getRuntime().freeMemory());
		long heapUsed = (Runtime.getRuntime().totalMemory() - heap) / 1024 / 1024;
		if (heapUsed > peakHeap)
		{
			peakHeap = heapUsed;
		}
		if (isFrame)
		{
			frameCount++;
		}
	}

	/* java.lang.Runnable impl. */
	public void run()
	{
		try
		{
			PrintWriter out = new PrintWriter(
					new FileOutputStream(
							new File(System.getProperty("user.home"), "stat")));
			long totalTime = (System.currentTimeMillis() - startTime) / 1000;
			out.println("PEAKGMEM=\"" + peakMem + "\"");
			out.println("PEAKHEAP=\"" + peakHeap + "\"");
			out.println("BITSSENT=\"" + bytesSent + "\"");
			out.println("FRAMESSENT=\"" + frameCount + "\"");
			out.println("DURATION=\"" + totalTime + "\"");
			// Closes any interval still open at exit so ACTIVE includes it; if already inactive
			// this changes nothing.
			setActive(false);	// Capture the last tick for posterity.
			out.println("ACTIVE=\"" + (activeMillis / 1000) + "\"");
			if (MesonApplet.httpTunnel)
			{
				out.println("PROTOCOL=HTTP");
			}
			else
			{
				out.println("PROTOCOL=TCP");
			}
			out.close();
		}
		catch (Exception ex)
		{
			System.err.println("Can't write stat file");
		}
	}
}
