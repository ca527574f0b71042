/*
 * Accepts TCP connections on one port and files each into one of eight slots named by the first
 * byte the client sends. takeSocket blocks until the requested slot is filled, then empties it.
 * The constructor starts the listening thread at once, and each accepted socket gets its own
 * thread to read that byte, so accepting continues meanwhile. If binding or accepting throws, the
 * server socket is closed and the outer loop binds again.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class SocketListener implements Runnable
{

	private final int SLOT_COUNT = 8;
	private int port;
	private Socket[] slots = new Socket[SLOT_COUNT];
	private int current;
	private ServerSocket server;
	private Vector pending = new Vector();

	public SocketListener(int port)
	{
		this.port = port;
		new Thread(this, "Single Port Listening Thread").start();
	}

	public void run()
	{
		System.err.println("v-OSK Server Single Socket Listening Thread started on port "
				+ this.port);
		while (true)
		{
			try
			{
				server = new ServerSocket();
				// Address reuse is set before bind so the port can be bound again soon after the
				// loop closes the previous server socket.
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress(port));
				// Start blocking for connections.
				while (true)
				{
					final Socket s = server.accept();
					// The first byte is read on its own thread so accepting goes on meanwhile.
					new Thread(new Runnable()
					{
						public void run()
						{
							assign(s);
						}
					}, "Slot Assignment Thread").start();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.err);
				try
				{
					if (server != null)
					{
						server.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public synchronized Socket takeSocket(int id)
	{
		// Ids above 8 are taken as port-relative: with port 5000, id 5003 becomes slot 3.
		if (id > SLOT_COUNT)
		{
			id -= port;
		}
		// a caller waits until a socket stands in its own slot (several can arrive at once)
		while (slots[id] == null)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ex)
			{
			}
		}
		Socket out = slots[id];
		slots[id] = null;
		pending.remove(out);
		return out;
	}

	private void assign(Socket s)
	{
		try
		{
			int slot = s.getInputStream().read();	// identifies output socket.
			// End of stream (-1) or an out-of-range byte falls back to slot 0.
			if (slot < 0 || slot >= SLOT_COUNT)
			{
				slot = 0;
			}
			synchronized (this)
			{
				if (slots[slot] != null)
				{
					pending.remove(slots[slot]);
					slots[slot].close();
				}
				slots[slot] = s;
				pending.add(s);
				notifyAll();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
			try
			{
				s.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
