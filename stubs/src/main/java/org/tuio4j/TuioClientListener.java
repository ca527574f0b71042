// Stand-in for org.tuio4j, the TUIO client library that no registry serves: what the client hands its events to.
package org.tuio4j;

public interface TuioClientListener
{
	void eventReceived(TuioEvent event);
}
