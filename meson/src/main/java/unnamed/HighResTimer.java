/*
 * Reports elapsed time in two ways: milliseconds since the class loaded, using the wall clock, and
 * microseconds from the nanosecond clock. The microsecond reading is measured from a base that the
 * first elapsedMicros call stores in shared static state.
 */
package unnamed;

public class HighResTimer 
{
    public static long startMillis = System.currentTimeMillis();
    
    public static Object perf = null;
    public static double tickPeriod;
    public static double baseTicks;
    
    public static double elapsedMillis()
    {
        long millis = System.currentTimeMillis() - startMillis;
        
        return (double)millis;
    }
    
    public static double elapsedMicros()
    {
        if (perf == null)
        {
            perf = Boolean.TRUE;
            tickPeriod = 1.0e-9;
            // Multiplying by 1e6 and by tickPeriod 1e-9 turns nanoseconds into microseconds; for
            // example, 2,000,000 ns becomes 2000.0.
            baseTicks = 1000000.0 * System.nanoTime() * tickPeriod;
        }
        
        double t = 1000000.0 * System.nanoTime() * tickPeriod;
        
        return t - baseTicks;
    }
}
