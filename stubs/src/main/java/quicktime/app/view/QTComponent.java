// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: what shows a movie.
package quicktime.app.view;

import java.awt.Component;

public interface QTComponent
{
	Component asComponent();
}
