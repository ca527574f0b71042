package unnamed;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * One port serves up to eight slots; the first byte a client sends picks its slot.
 */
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
				// After any exception the outer loop binds the port again.
				server = new ServerSocket(port);
				server.setReuseAddress(true);
				// Start blocking for connections.
				while (true)
				{
					Socket s = server.accept();
					current = s.getInputStream().read();	// identifies output socket.
					// End of stream (-1) or an out-of-range byte maps to slot 0.
					if (current < 0 || current >= SLOT_COUNT)
					{
						current = 0;
					}
					slots[current] = s;
					pending.add(s);
					synchronized (this)
					{
						notifyAll();
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.err);
			}
		}
	}

	public synchronized Socket takeSocket(int id)
	{
		// Ids above SLOT_COUNT are port-relative: with port 5000, id 5003 becomes 3.
		if (id > SLOT_COUNT)
		{
			id -= port;
		}
		// Only the most recently accepted slot is checked; a caller waits until that one is its
		// own.
		while (slots[current] == null || id != current)
		{
			// Either there's no socket in the queue,
			// or it's in the wrong slot.
			try
			{
				wait();
			}
			catch (InterruptedException ex)
			{
			}
		}
		Socket out = slots[current];
		slots[current] = null;
		return out;
	}
}
