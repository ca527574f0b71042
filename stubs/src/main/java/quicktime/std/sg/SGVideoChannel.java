// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: a sequence grabber's video channel.
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;

public class SGVideoChannel
{
	public SGVideoChannel(SequenceGrabber grabber) throws QTException
	{
	}

	public void setBounds(QDRect bounds) throws StdQTException
	{
	}

	public void setUsage(int usage) throws StdQTException
	{
	}
}
