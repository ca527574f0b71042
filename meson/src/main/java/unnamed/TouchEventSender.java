package unnamed;

import java.util.Vector;

/**
 * Queues and coalesces touch events before sending them through the tunnel sink.
 */

public class TouchEventSender implements Runnable {
   /** Pending events consumed by the sender thread. */
   private Vector queuedEvents = new Vector();
   /** Reusable event objects to avoid per-event allocations. */
   private Vector freeEvents = new Vector();
   /** Set when stop() has been requested. */
   private boolean stopped = false;
   /** CSV buffers used while bundling press-down events into touchBundle batches. */
   private StringBuffer fxBuffer = new StringBuffer();
   private StringBuffer fyBuffer = new StringBuffer();
   /** Number of press events currently buffered in fxBuffer/fyBuffer. */
   private int bundleCount;
   /** Downstream command sink used to send serialized touch commands. */
   private HttpTunnelThread.TunnelState sink;

   /** Creates a sender that forwards touch commands into the given tunnel state. */
   public TouchEventSender(HttpTunnelThread.TunnelState tunnelState) {
      this.sink = tunnelState;
   }

   /** Enqueues one touch event, reusing pooled objects when possible. */
   public void enqueue(float x, float y, boolean pressed) {
      // Vector methods are synchronized, so enqueue may run on a different thread from run().
      Object event;
      if(this.freeEvents.isEmpty()) {
         event = new TouchEvent(x, y, pressed, false);
      } else {
         event = (TouchEvent)this.freeEvents.firstElement();
         this.freeEvents.removeElement(event);
         ((TouchEvent)event).assign(x, y, pressed, false);
      }

      this.queuedEvents.addElement(event);
      this.wakeUp();
   }

   /** Sender loop: waits for work and flushes queued events in batches. */
   public void run() {
      // Loops until stop(), draining the queue whenever it is non-empty.
      while(!this.stopped) {
         if(this.queuedEvents.size() == 0) {
            this.awaitEvents();
         } else {
            this.flushQueue();
         }
      }

   }

   /** Drains the queue, bundling consecutive pressed points and forwarding others directly. */
   private final void flushQueue() {
      this.fxBuffer.setLength(0);
      this.fyBuffer.setLength(0);
      this.bundleCount = 0;

      //--- Process the queue in order so bundle flushes preserve touch sequencing.
      while(this.queuedEvents.size() > 0) {
         TouchEvent touchEvent = (TouchEvent)this.queuedEvents.firstElement();
         this.queuedEvents.removeElement(touchEvent);

         // Only presses without smartZoom are bundled. enqueue() always sets smartZoom false, so
         // here that means every press.
         if(touchEvent.pressed && !touchEvent.smartZoom) {
            //--- Coalesce press events into touchBundle coordinate lists.
            this.fxBuffer.append(this.formatCoord(touchEvent.x));
            this.fyBuffer.append(this.formatCoord(touchEvent.y));
            this.bundleCount++;
         } else {
            //--- Releases and special touches must preserve stream ordering, so flush any
            //--- pending bundle first before emitting the non-bundled command.
            if(this.bundleCount > 0) {
               this.flushBundle();
            }

            // Unlike bundles, single commands carry raw float text, not the four-digit form.
            String url = "touch?fx=" + touchEvent.x + "&fy=" + touchEvent.y + "&pressed=" + (touchEvent.pressed ? 1 : 0) + "&smartZoom=" + (touchEvent.smartZoom ? 1 : 0);
            HttpTunnelThread.sendCommand(this.sink, url);
         }

         // The event goes back to the pool only after its command has been sent or buffered.
         this.freeEvents.addElement(touchEvent);
      }

      if(this.bundleCount > 0) {
         this.flushBundle();
      }

   }

   /** Converts one normalized coordinate to the four-digit protocol fragment. */
   private final String formatCoord(float value) {
      // Examples: 0.5 becomes "5000,", 0.00012 becomes "0001,", 1.2 clamps to "9999,", and -3
      // becomes "0000,". Each fragment keeps its trailing comma, including the last one in a list.
      if(value < 0.0F) {
         value = 0.0F;
      }

      if(value >= 1.0F) {
         value = 0.9999F;
      }

      //--- Clamped to [0, 1) and written as four zero-padded digits (0..9999).
      String coord = "00000" + (int)(value * 10000.0F);
      return coord.substring(coord.length() - 4) + ",";
   }

   /** Sends the currently buffered touchBundle command and clears local buffers. */
   private final void flushBundle() {
      String url = "touchBundle?fxs=" + this.fxBuffer.toString() + "&fys=" + this.fyBuffer.toString() + "&pressed=1&count=" + this.bundleCount;
      HttpTunnelThread.sendCommand(this.sink, url);
      this.fxBuffer.setLength(0);
      this.fyBuffer.setLength(0);
      this.bundleCount = 0;
   }

   /** Locks the sender monitor and notifies any waiting thread. */
   private final synchronized void wakeUp() {
      this.notifyAll();
   }

   /** Waits for new queued work while periodically rechecking the queue state. */
   private final synchronized void awaitEvents() {
      // Each wait lasts at most 100 ms, so stop() is noticed even without a notify.
      while(this.queuedEvents.size() == 0 && !this.stopped) {
         try {
            this.wait(100L);
         } catch (InterruptedException interrupted) {
         }
      }

   }

   /** Stops the sender thread at the next wait/iteration boundary. */
   public void stop() {
      this.stopped = true;
   }

   /** Single touch event payload queued for transmission. */
   class TouchEvent {
      public float x;
      public float y;
      public boolean pressed;
      public boolean smartZoom;

      public TouchEvent(float x, float y, boolean pressed, boolean smartZoom) {
         this.assign(x, y, pressed, smartZoom);
      }

      /** Reinitializes a pooled TouchEvent instance with new touch values. */
      public void assign(float x, float y, boolean pressed, boolean smartZoom) {
         this.x = x;
         this.y = y;
         this.pressed = pressed;
         this.smartZoom = smartZoom;
      }
   }
}
