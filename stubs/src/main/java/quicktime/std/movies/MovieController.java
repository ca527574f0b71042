// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: a movie's controller, which keeps its settings.
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.std.StdQTException;

public class MovieController
{
	private boolean looping;
	private float volume;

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
		this.volume = volume;
	}
}
