// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: a callback for a change of a movie's rate.
package quicktime.std.clocks;

import quicktime.QTException;

public abstract class RateCallBack extends QTCallBack
{
	public RateCallBack(TimeBase timeBase, int rate, int flags) throws QTException
	{
	}
}
