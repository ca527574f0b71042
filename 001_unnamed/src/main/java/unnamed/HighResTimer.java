package unnamed;

import sun.misc.Perf;

public class HighResTimer 
{
    public static long startMillis = System.currentTimeMillis();
    
    public static Perf perf = null;
    public static double tickPeriod;
    public static double baseTicks;
    
    /**
     * Milliseconds since this class was loaded.
     */
    public static double elapsedMillis()
    {
        int millis = (int)(double)(System.currentTimeMillis() - startMillis);
        
        return (double)millis;
    }
    
    public static double elapsedMicros()
    {
        // The first call fixes the baseline, so it returns about 0.
        if (perf == null)
        {
            perf = Perf.getPerf();
            tickPeriod = 1.0 / perf.highResFrequency();
            baseTicks = 1000000.0 * perf.highResCounter() * tickPeriod;
        }
        
        double t = 1000000.0 * perf.highResCounter() * tickPeriod;
        
        return (int)((double)t - (double)baseTicks);
    }
}
