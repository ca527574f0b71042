// Stand-in for org.tuio4j, the TUIO client library that no registry serves: connect() listens on UDP
// port 3333 and turns the TUIO 1.1 /tuio/2Dcur bundles (alive, set, fseq) into Tuio2DCursorEvents;
// javaosc decodes the OSC packets.
package org.tuio4j;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tuio4j.profile.cursor2d.Tuio2DCursorEvent;

import com.illposed.osc.OSCBadDataEvent;
import com.illposed.osc.OSCBundle;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPacket;
import com.illposed.osc.OSCPacketEvent;
import com.illposed.osc.OSCPacketListener;
import com.illposed.osc.transport.OSCPortIn;

public class TuioClient implements OSCPacketListener
{
	private static final int PORT = 3333;

	private final List<TuioClientListener> listeners = new CopyOnWriteArrayList<TuioClientListener>();
	/** the cursors alive, by session id, with their last position **/
	private final Map<Integer, float[]> cursors = new HashMap<Integer, float[]>();

	public void connect()
	{
		try
		{
			OSCPortIn port = new OSCPortIn(PORT);
			port.addPacketListener(this);
			port.startListening();
		}
		catch (IOException e)
		{
			System.err.println("TUIO: unable to listen on UDP port " + PORT + ": " + e);
		}
	}

	public void addListener(TuioClientListener listener)
	{
		listeners.add(listener);
	}

	public void handlePacket(OSCPacketEvent event)
	{
		handle(event.getPacket());
	}

	public void handleBadData(OSCBadDataEvent event)
	{
	}

	/** a bundle's messages in order: alive ends the cursors it leaves out, set starts or moves one **/
	private synchronized void handle(OSCPacket packet)
	{
		if (packet instanceof OSCBundle)
		{
			for (OSCPacket p : ((OSCBundle) packet).getPackets()) handle(p);
			return;
		}
		OSCMessage message = (OSCMessage) packet;
		List<Object> args = message.getArguments();
		if (!message.getAddress().equals("/tuio/2Dcur") || args.isEmpty()) return;
		if ("alive".equals(args.get(0)))
		{
			List<Integer> alive = new ArrayList<Integer>();
			for (int i = 1; i < args.size(); i++) alive.add(((Number) args.get(i)).intValue());
			for (Iterator<Map.Entry<Integer, float[]>> it = cursors.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry<Integer, float[]> cursor = it.next();
				if (alive.contains(cursor.getKey())) continue;
				it.remove();
				fire(2, cursor.getKey(), cursor.getValue());
			}
		}
		else if ("set".equals(args.get(0)) && args.size() >= 4)
		{
			int id = ((Number) args.get(1)).intValue();
			float[] at = {((Number) args.get(2)).floatValue(), ((Number) args.get(3)).floatValue()};
			fire(cursors.put(id, at) == null ? 0 : 1, id, at);
		}
		// fseq closes the frame: its events have gone out
	}

	private void fire(int type, int id, float[] at)
	{
		Tuio2DCursorEvent event = new Tuio2DCursorEvent(type, id, at[0], at[1]);
		for (TuioClientListener listener : listeners) listener.eventReceived(event);
	}
}
