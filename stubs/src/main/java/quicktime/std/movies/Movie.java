// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: a movie; the stand-in plays no media.
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeBase;
import quicktime.std.movies.media.DataRef;

public class Movie
{
	private final TimeBase timeBase = new TimeBase();

	public static Movie fromDataRef(DataRef dataRef, int flags) throws QTException
	{
		return new Movie();
	}

	public void setPlayHints(int hints, int mask) throws StdQTException
	{
	}

	public TimeBase getTimeBase() throws StdQTException
	{
		return timeBase;
	}
}
