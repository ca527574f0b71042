// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: a movie, with or
// without its controller, shows as a blank black component of a fixed preferred size, 320 x 240.
package quicktime.app.view;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import quicktime.QTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;

public class QTFactory
{
	public static QTComponent makeQTComponent(Movie movie) throws QTException
	{
		return new Screen();
	}

	public static QTComponent makeQTComponent(MovieController controller) throws QTException
	{
		return new Screen();
	}

	private static class Screen extends Canvas implements QTComponent
	{
		Screen()
		{
			setPreferredSize(new Dimension(320, 240));
			setBackground(Color.black);
		}

		public Component asComponent()
		{
			return this;
		}
	}
}
