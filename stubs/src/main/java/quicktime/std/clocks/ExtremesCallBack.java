// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: a callback for a movie reaching its start or end.
package quicktime.std.clocks;

import quicktime.QTException;

public abstract class ExtremesCallBack extends QTCallBack
{
	public ExtremesCallBack(TimeBase timeBase, int flags) throws QTException
	{
	}
}
