// Stand-in for org.tuio4j, the TUIO client library that no registry serves: a 2D cursor (touch) event.
package org.tuio4j.profile.cursor2d;

import org.tuio4j.TuioEvent;

public class Tuio2DCursorEvent extends TuioEvent
{
	private final int sessionId;
	/** the position as a fraction of the surface, 0 to 1 **/
	private final float xRel, yRel;

	public Tuio2DCursorEvent(int eventTypeId, int sessionId, float xRel, float yRel)
	{
		super(eventTypeId);
		this.sessionId = sessionId;
		this.xRel = xRel;
		this.yRel = yRel;
	}

	public int getSessionId()
	{
		return sessionId;
	}

	public float getXRel()
	{
		return xRel;
	}

	public float getYRel()
	{
		return yRel;
	}
}
