// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: the pixels of a QDGraphics.
package quicktime.qd;

import quicktime.util.RawEncodedImage;

public class PixMap
{
	private final RawEncodedImage pixelData;

	PixMap(int rowBytes, int rows)
	{
		pixelData = new RawEncodedImage(rowBytes, rows);
	}

	public RawEncodedImage getPixelData()
	{
		return pixelData;
	}
}
