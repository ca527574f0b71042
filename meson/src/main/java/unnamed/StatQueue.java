/*
 * Tracks a queue's occupancy over time. arrive and depart first add elapsed time multiplied by the
 * current occupancy to weightedSum, so getTimeAverage yields the time-averaged item count since
 * start or reset, and getMeanWait yields that total per arrival.
 */
package unnamed;

public class StatQueue {
   private int count;
   private int occupancy;
   private double weightedSum;
   private double startTime;
   private double lastTime;

   public StatQueue() {
      this.lastTime = this.startTime = now();
   }

   public void arrive() {
      double time = now();
      // Example: occupancy 2 held for 5 ms adds 10 before the count rises.
      this.weightedSum += (time - this.lastTime) * (double)this.occupancy;
      ++this.count;
      ++this.occupancy;
      this.lastTime = time;
   }

   public void depart() {
      if(this.occupancy == 0) {
         System.err.println("Invalid depart operation on StatQueue");
      } else {
         double time = now();
         this.weightedSum += (time - this.lastTime) * (double)this.occupancy;
         --this.occupancy;
         this.lastTime = time;
      }
   }

   public double getTimeAverage() {
      double time = now();
      this.weightedSum += (time - this.lastTime) * (double)this.occupancy;
      this.lastTime = time;
      return this.weightedSum / (time - this.startTime);
   }

   public double getMeanWait() {
      if(this.count == 0) {
         return 0.0D;
      } else {
         double time = now();
         this.weightedSum += (time - this.lastTime) * (double)this.occupancy;
         this.lastTime = time;
         return this.weightedSum / (double)this.count;
      }
   }

   public float getOccupancy() {
      return (float)this.occupancy;
   }

   public void reset() {
      this.lastTime = this.startTime = now();
      this.weightedSum = 0.0D;
      // count restarts at the current occupancy, so items still queued at reset count as arrivals
      // of the new period.
      this.count = this.occupancy;
   }

   private static double now() {
      try {
         return ((double)((Long)System.class.getMethod("nanoTime").invoke((Object)null, (Object[])null)).longValue() / 1000000.0D);
      } catch (Exception e) {
         return (double)System.currentTimeMillis();
      }
   }
}
