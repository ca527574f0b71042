// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: where a movie's data is, by URL.
package quicktime.std.movies.media;

import quicktime.QTException;

public class DataRef
{
	public DataRef(String url) throws QTException
	{
	}
}
