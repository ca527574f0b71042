package com.brivorio.meson;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import org.tuio4j.TuioClient;
import org.tuio4j.TuioClientListener;
import org.tuio4j.TuioEvent;
import org.tuio4j.profile.cursor2d.Tuio2DCursorEvent;

/**
Connects the Meson Blackboard to the TUIO multi-touch event flood by creating
an instance of <code>TuioClient</code> and implementing
<code>TuioClientListener</code> and translating events into States and Events
for the Blackboard.
*/

public class TUIO implements TuioClientListener
{
	/** true once we've received something on the TUIO **/
	public boolean receivedEvent = false;

	/** true to output debugging information **/
	public boolean debug;

	/** blackboard to set/queue new states and events **/
	public Blackboard blackboard;

	/** list of current cursors (for multi-touch) **/
	public FastVector/*<Cursor2>*/ cursors = new FastVector(8,8);

	/** current mode of operation (single or multi-touch) **/
	public boolean multiTouch;

	/** true if calibration data is available **/
	public boolean calibrated;

	/** true if x and y cursor axes should be swapped **/
	public boolean swapAxes;
	/**
	 * Calibration bounds in 4096-unit space, used only when calibrated is true. They map the
	 * relative TUIO coordinate back to a 0..1 fraction.
	 */
	public double calMinX, calMaxX, calMinY, calMaxY;

	/** StringPairs for common state variables **/
	public StringPair widthPair, heightPair, mouseXPair, mouseYPair, pressPair,
		multiTouchPair, mtRadiusPair, mtTouchesPair, twistPair;

	/**
	 * Shared reset values queued whenever press or multi-touch ends, so no new objects are made
	 * per event.
	 */
	private static final Double zeroValue = new Double(0.0);
	private static final FastVector emptyVector = new FastVector(1,1);

	/**
	Register <code>this</code> with a TUIO client for cursor events,
	remember the <code>blackboard</code> so we can dispatch new events as
	needed, and read the calibration data from <code>Meson.TUIOCal</code>.
	*/
	
	public void setup (Blackboard blackboard, String displayName,
		boolean debug)
	{
		TuioClient tc = new TuioClient();

		this.blackboard = blackboard;
		this.debug = debug;

		widthPair = blackboard.newStringPair
			("Display." + displayName, ".width");
		heightPair = blackboard.newStringPair
			("Display." + displayName, ".height");
		mouseXPair = blackboard.newStringPair
			("Display." + displayName, ".mouseX");
		mouseYPair = blackboard.newStringPair
			("Display." + displayName, ".mouseY");
		pressPair = blackboard.newStringPair
			("Display." + displayName, ".press");
		multiTouchPair = blackboard.newStringPair
			("Display." + displayName, ".multiTouch");
		mtRadiusPair = blackboard.newStringPair
			("Display." + displayName, ".mtRadius");
		mtTouchesPair = blackboard.newStringPair
			("Display." + displayName, ".mtTouches");
		twistPair = blackboard.newStringPair
			("Display." + displayName, ".twist");

		FastVector calibrationData = (FastVector)
		  blackboard.getGlobal("Meson.TUIOCal", FastVector.class);
		try {

		// Only a five-element list is used: a swap flag followed by four bounds. Any other size
		// leaves calibrated false, and raw TUIO coordinates pass through unchanged.
		if (calibrationData.size() == 5) {
			calibrationData = blackboard.evaluate
			(calibrationData,
			new Class[]
				{ String.class, Double.class, Double.class,
				  Double.class, Double.class });

			calibrated = true;
			swapAxes = (calibrationData.get(0) == "true");
			calMinX = ((Double) calibrationData.get(1)).doubleValue();
			calMaxX = ((Double) calibrationData.get(2)).doubleValue();
			calMinY = ((Double) calibrationData.get(3)).doubleValue();
			calMaxY = ((Double) calibrationData.get(4)).doubleValue();
		}
		
		} catch (MesonException me) {
			me.printStackTrace();
		}

		tc.connect();
		
		tc.addListener(this);
	}

	/**
	 * Equality is by session id alone, so indexOf finds the tracked cursor whatever its current
	 * position.
	 */
	private class Cursor2 {
		public int sessionId;
		public Double x, y;

		public Cursor2 (int sessionId, Double x, Double y) {
			this.sessionId = sessionId; this.x = x; this.y = y;
		}
		
		public boolean equals (Object o) { 
			if (o == this) { return true; }
			if (o == null) { return false; }
			if (((Cursor2) o).sessionId == this.sessionId) { return true; }
			else { return false; } 
		}

		public void update (Double x, Double y)
			{ this.x = x; this.y = y; }
	}


	/**
	When a cursor event is received from TUIO we compute the new cursor
	position and depending on what's known about the current number of
	cursors being tracked and the specific nature of the cursor event,
	set or queue appropriate state and event changes to the Blackboard.
	*/
	
	public void eventReceived(TuioEvent event) {
		// Logs once, on the first event of any kind.
		if (!this.receivedEvent) {
			this.receivedEvent = true;
			System.err.println("Receiving TUIO events");
		}
		if (this.debug) {
			System.err.println("TUIO: " + event);
		}
		// Only 2D cursor events are handled; anything else is logged (in debug) and dropped.
		if (!((Object) event instanceof Tuio2DCursorEvent)) {
			return;
		}
		
		Tuio2DCursorEvent cursorEvent = (Tuio2DCursorEvent) (Object) event;
		
		int eventType = cursorEvent.getEventTypeId();

		double width = ((Double) blackboard.getGlobal
			(widthPair, Double.class)).doubleValue();
		double height = ((Double) blackboard.getGlobal
			(heightPair, Double.class)).doubleValue();

		double twist = ((Double) blackboard.getGlobal
			(twistPair, Double.class)).doubleValue();

		// Correct for 4096x4096 calibration coordinates
		
		double x = cursorEvent.getXRel();
		double y = cursorEvent.getYRel();
		
		
		if (calibrated) {
			double tmp;
			// The swap happens before calibration, so the X bounds apply to whichever axis ends up
			// as x.
			if (swapAxes) { tmp = y; y = x; x = tmp; }
			// Example: calMinX 512, calMaxX 3584, raw x 0.5 gives (512 + 0.5*3072)/4096 = 0.5.
			x = (calMinX + (x * (calMaxX - calMinX)))/4096.0;
			y = (calMinY + (y * (calMaxY - calMinY)))/4096.0;
		}

		// Twist transform

		if (twist > 0.0) {
			// Quarter turn on 0..1 coordinates. Positive twist maps (x,y) to (1-y,x), so (0.2,0.7)
			// becomes (0.3,0.2). Negative twist maps (x,y) to (y,1-x), so (0.2,0.7) becomes
			// (0.7,0.8).
			double swap = y;
			y = x; x = 1 - swap;
		} else if (twist < 0.0) {
			double swap = x;
			x = y; y = 1 - swap;
		}

		// Screen resolution transform

		x *= width;
		y *= height;
		
		
		// Boxed once so the tracked cursor and the queued assignment share the same pixel values.
		Double xD = new Double(x);
		Double yD = new Double(y);
		
		// Determine the current cursor count and cursor index
		int cursorIndex = cursors.size();

		Cursor2 movedCursor = new Cursor2
			(cursorEvent.getSessionId(), xD, yD);
		int cursorIndex2 = cursors.indexOf(movedCursor);

		// An unknown session is tracked only on an add (type 0); its other events are ignored. For
		// a known session, type 2 removes it and every other type moves it.
		if (cursorIndex2 == -1) {
			// event type 0: cursor added
			if (eventType == 0) {
				cursors.add (movedCursor);
			}
		} else {
			// event type 2: cursor removed
			if (eventType == 2) {
				cursors.remove(cursorIndex2);
			} else {
				((Cursor2) cursors.get(cursorIndex2)).update(xD, yD);
			}
		}

		// multiTouch is sticky. It turns on with two cursors and stays on until every cursor is
		// lifted, so lifting one finger of a pair never turns into a press.
		if (cursors.size() == 0) {
			multiTouch = false;
		} else if (cursors.size() > 1) {
			multiTouch = true;
		}

		// A press needs exactly one cursor that did not start as part of a multi-touch.
		boolean press = ((!(multiTouch)) && (cursors.size() == 1));
		
		
		// Create an array of the cursors.

		double mtRadius, mtCenterX, mtCenterY;
		// While an exclusive mouse listener holds the input, nothing is written to the blackboard.
		// Positions reach it truncated to whole pixels.
		if (!handledByExclusiveListener
			(press, multiTouch, xD.intValue(), yD.intValue(), cursors.size())) {
			if (press) {
					blackboard.queueAssignments(new Object[]
						{ mouseXPair, xD,
						  mouseYPair, yD,
						  pressPair, "true",
						  multiTouchPair, zeroValue,
						  mtRadiusPair, zeroValue,
						  mtTouchesPair, emptyVector });
				} else if (multiTouch) {
					int cnum = cursors.size();
					// Two slots per cursor, filled as interleaved x,y pairs.
					FastVector outArray = new FastVector(cnum << 1, 1);

					mtCenterX = 0.0; mtCenterY = 0.0; mtRadius = 0.0;

					for (int ci = 0; ci < cnum; ci++) {
						Cursor2 c = (Cursor2) cursors.get(ci);
						mtCenterX += c.x;
						mtCenterY += c.y;

						outArray.add(c.x);
						outArray.add(c.y);
					}

					// cnum is at least 1 here, because an empty cursor list always clears
					// multiTouch.
					mtCenterX /= cnum;
					mtCenterY /= cnum;

					double rad2;

					// The radius is the largest distance from the centroid. It compares squared
					// distances and takes one sqrt; for example, (0,0) and (4,0) give centre (2,0)
					// and radius 2.
					for (int ci = 0; ci < cnum; ci++) {
						Cursor2 c = (Cursor2) cursors.get(ci);
						rad2 =
							((c.x - mtCenterX) * (c.x - mtCenterX)) +
							((c.y - mtCenterY) * (c.y - mtCenterY));
						if (rad2 > mtRadius) {
							mtRadius = rad2;
						}
					}

					mtRadius = Math.sqrt(mtRadius);
					
					blackboard.queueAssignments(new Object[]
						{ mouseXPair, new Double(mtCenterX),
						  mouseYPair, new Double(mtCenterY),
						  pressPair, "false",
						  multiTouchPair, new Double(cnum),
						  mtRadiusPair, new Double(mtRadius),
						  mtTouchesPair, outArray });
					
				} else {
					// End mt or press, or neither
					blackboard.queueAssignments(new Object[]
						{ pressPair, "false",
						  multiTouchPair, zeroValue,
						  mtRadiusPair, zeroValue,
						  mtTouchesPair, emptyVector });
				}
		}
	}

	/**
	 * Static, so the exclusive-listener state is shared by every TUIO instance.
	 */
	private static MouseListener mouseListener = null;
    private static MouseMotionListener mouseMotionListener = null;
    private static boolean dragging = false;
    private static boolean exclusive = false;
    private static boolean removeRequested = false;
    private static int lastCursorCount = 0;
    
    private static Component component;

    public synchronized static void addMouseListener(Component c, MouseListener ml, MouseMotionListener mml) {
    	component = c;
        mouseListener = ml;
        mouseMotionListener = mml;
        removeRequested = false;
    }

    public static void removeMouseListener(MouseListener ml) {
        // Removal is only flagged here. The listener is dropped on a later event once the cursor
        // count has returned to zero, so a press is not cut off before its release.
        removeRequested = true;
    }

    public synchronized static boolean handledByExclusiveListener(boolean press, boolean multiTouch, int x, int y, int count) {
    	// the mouse listener only takes over once the cursor count has been zero
    	if (!exclusive && (mouseListener != null && lastCursorCount == 0)) {
    		// Takes over only between touches, so a listener never sees a drag without its press.
    		exclusive = true;
    	}
    	// nip at the next possible idle time
    	if (exclusive && removeRequested && lastCursorCount == 0) {
    		removeRequested = false;
    		exclusive = false;
    		mouseListener = null;
    		mouseMotionListener = null;
    	}
    	// Stored after the checks above, so takeover and removal always test the previous event's
    	// count.
    	lastCursorCount = count;
        if (exclusive) {
            // Multi-touch events are swallowed without producing any mouse event.
            if (!multiTouch) {
                if (press) {
                    // The first press after a release becomes mousePressed; later presses become
                    // mouseDragged.
                    if (dragging) {
                    	MouseEvent me = new MouseEvent(component, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_MASK, x, y, 1, false);
                        mouseMotionListener.mouseDragged(me);
                    }
                    else {
                    	MouseEvent me = new MouseEvent(component, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_MASK, x, y, 1, false);
                        mouseListener.mousePressed(me);
                    }
                    dragging = true;
                }
                else {
                	// Sent whenever no single press is active, even if no press preceded it.
                	MouseEvent me = new MouseEvent(component, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1_MASK, x, y, 1, false);
                    mouseListener.mouseReleased(me);
                    dragging = false;
                }
            }
            // True for every event while exclusive, including multi-touch ones.
            return true;
        }
        return false;
    }
}
