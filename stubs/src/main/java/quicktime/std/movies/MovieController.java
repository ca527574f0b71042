// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: a movie's controller, which keeps its looping.
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.std.StdQTException;

public class MovieController
{
	private boolean looping;

	public MovieController(Movie movie) throws QTException
	{
	}

	public void setLooping(boolean looping) throws StdQTException
	{
		this.looping = looping;
	}

	public boolean getLooping() throws StdQTException
	{
		return looping;
	}

	public void setVolume(float volume) throws StdQTException
	{
	}
}
