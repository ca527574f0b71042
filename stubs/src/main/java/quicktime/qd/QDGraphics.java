// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: an offscreen
// picture (GWorld) of 32-bit pixels, read as ints in native order.
package quicktime.qd;

import quicktime.QTException;

public class QDGraphics
{
	/** 32-bit ARGB **/
	public static final int kDefaultPixelFormat = 32;

	private final QDRect bounds;
	private final PixMap pixMap;

	public QDGraphics(int pixelFormat, QDRect bounds) throws QTException
	{
		this.bounds = bounds;
		pixMap = new PixMap(bounds.getWidth() * 4, bounds.getHeight());
	}

	public QDRect getBounds()
	{
		return bounds;
	}

	public PixMap getPixMap()
	{
		return pixMap;
	}
}
