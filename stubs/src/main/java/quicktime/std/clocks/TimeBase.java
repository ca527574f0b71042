// Stand-in for QuickTime for Java (quicktime.*), a host library that cannot be had here: a movie's clock.
package quicktime.std.clocks;

public class TimeBase
{
}
