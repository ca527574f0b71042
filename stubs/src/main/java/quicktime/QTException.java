// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here.
package quicktime;

public class QTException extends Exception
{
}
