// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here.
package quicktime.std;

import quicktime.QTException;

public class StdQTException extends QTException
{
}
