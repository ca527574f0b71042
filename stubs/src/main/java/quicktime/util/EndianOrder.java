// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here.
package quicktime.util;

import java.nio.ByteOrder;

public class EndianOrder
{
	public static boolean isNativeLittleEndian()
	{
		return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	}
}
