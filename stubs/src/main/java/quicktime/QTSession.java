// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: it lets the
// player's own code run; a movie shows as a blank component, the camera gives a test frame.
package quicktime;

public class QTSession
{
	private static final Object LOCK = new Object();

	public static void open() throws QTException
	{
	}

	/** the lock that the callbacks and their callers share **/
	public static Object terminationLock()
	{
		return LOCK;
	}
}
