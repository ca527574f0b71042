// Stand-in for org.tuio4j, the TUIO client library that no registry serves: an event from the client.
package org.tuio4j;

public class TuioEvent
{
	/** 0: a new cursor, 1: a cursor moved, 2: a cursor gone **/
	private final int eventTypeId;

	public TuioEvent(int eventTypeId)
	{
		this.eventTypeId = eventTypeId;
	}

	public int getEventTypeId()
	{
		return eventTypeId;
	}
}
