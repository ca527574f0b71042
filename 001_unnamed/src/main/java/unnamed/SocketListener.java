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
		return out;
	}
}
