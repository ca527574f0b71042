// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: a callback on a
// movie's clock. It is accepted and can be cancelled; the stand-in's movies never play, so it never runs.
package quicktime.std.clocks;

import quicktime.std.StdQTException;

public abstract class QTCallBack
{
	public abstract void execute();

	public void callMeWhen() throws StdQTException
	{
	}

	public void cancel() throws StdQTException
	{
	}

	public void cancelAndCleanup()
	{
	}
}
