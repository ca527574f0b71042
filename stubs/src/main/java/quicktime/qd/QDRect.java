// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: a rectangle at 0, 0.
package quicktime.qd;

public class QDRect
{
	private final int width, height;

	public QDRect(int width, int height)
	{
		this.width = width;
		this.height = height;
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
