// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: a camera whose
// preview, at each idle(), fills its QDGraphics with a test frame of colour bars of that size.
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.std.StdQTException;
import quicktime.util.RawEncodedImage;

public class SequenceGrabber
{
	/** white, yellow, cyan, green, magenta, red, blue, black **/
	private static final int[] BARS = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000};

	private QDGraphics gWorld;
	private boolean previewing;

	public SequenceGrabber() throws QTException
	{
	}

	public void setGWorld(QDGraphics gWorld, Object device) throws StdQTException
	{
		this.gWorld = gWorld;
	}

	public void prepare(boolean preview, boolean record) throws StdQTException
	{
	}

	public void startPreview() throws StdQTException
	{
		previewing = true;
	}

	public void idle() throws StdQTException
	{
		if (!previewing || gWorld == null) return;
		int width = gWorld.getBounds().getWidth();
		RawEncodedImage pixels = gWorld.getPixMap().getPixelData();
		int[] row = new int[pixels.getRowBytes() / 4];
		for (int x = 0; x < width; x++) row[x] = 0xff000000 | BARS[x * BARS.length / width];
		for (int y = 0; y < gWorld.getBounds().getHeight(); y++) pixels.copyFromArray(y * pixels.getRowBytes(), row, 0, row.length);
	}

	public void stop() throws StdQTException
	{
		previewing = false;
	}

	public void release() throws QTException
	{
	}

	public void disposeChannel(SGVideoChannel channel) throws StdQTException
	{
	}
}
