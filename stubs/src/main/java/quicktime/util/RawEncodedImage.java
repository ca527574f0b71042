// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: a block of 32-bit
// pixels in rows of getRowBytes() bytes; offsets are in bytes, counts in ints.
package quicktime.util;

public class RawEncodedImage
{
	private final int rowBytes;
	private final int[] data;

	public RawEncodedImage(int rowBytes, int rows)
	{
		this.rowBytes = rowBytes;
		data = new int[rowBytes / 4 * rows];
	}

	public int getRowBytes()
	{
		return rowBytes;
	}

	public void copyToArray(int offset, int[] dest, int destOffset, int count)
	{
		System.arraycopy(data, offset / 4, dest, destOffset, count);
	}

	public void copyFromArray(int offset, int[] source, int sourceOffset, int count)
	{
		System.arraycopy(source, sourceOffset, data, offset / 4, count);
	}
}
