/*
 * Accepts client connections for a remote rendering session and routes each one by the first short
 * it sends. The listener uses one port per listening thread, or a shared SocketListener in
 * single-port mode. Values 0 to 4 open a binary session channel: tryAcceptSession checks the
 * session ID, the socket goes into the per-index arrays, and a RenderingThread loops over typed
 * requests. Those requests toggle render settings or queue screen requests with the RenderServer
 * owner and write back its response bytes. Any other first short is handled as an HTTP request on
 * its own thread, serving screenshots, MJPEG streams, the PDF document or files under the web
 * root. Both paths update lastActivity, which a headless watcher thread uses to end the process.
 */
package com.brivorio.meson.gl.remote;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

import unnamed.FrameSink;
import unnamed.HttpResponse;
import unnamed.HttpTunnelThread;
import unnamed.RenderServer;
import unnamed.ScreenCastDecoder;
import unnamed.ScreenCastEncoder;
import unnamed.SocketListener;

public class MesonGLSocketServer
	implements Runnable, FrameSink
{
	public static boolean debug = false;
	/**
	 * Toggled by request type 13; when true, screen responses are written inside a block
	 * synchronized on the rendering thread object.
	 */
	private boolean syncEnabled = false;
	/**
	 * Sizes the per-index arrays and sets the number of listening threads, so it must match the
	 * client's count.
	 */
	private static int threadCount = MesonGLSocketClient.threadCount;
	/**
	 * Set by request type 6 and consumed and cleared by the next writeData call, so it affects
	 * exactly one frame.
	 */
	private boolean splitWrite = false;
	/**
	 * Directory, relative to the working directory, under which HTTP file paths are resolved.
	 */
	private final String webRoot = "web";

	public static int maxClients = 32;

	/**
	 * Static, so each constructed server replaces the value seen by all instances.
	 */
	public static MesonGLApplet applet;
	/**
	 * Slot i is written by listening thread i when it accepts a raw connection, replacing any
	 * earlier socket in that slot.
	 */
	private Socket[] sockets;
	private DataInputStream[] inputs;
	private DataOutputStream[] outputs;
	private boolean stopped = false;
	private RenderingThread[] renderingThreads;
	public static SocketListener listener;
	private RenderServer owner;
	private Blackboard blackboard;

	/**
	 * Zero means no session is held; otherwise it is the client's ID or a millisecond timestamp
	 * chosen at logon.
	 */
	private long sessionID;
	/**
	 * Milliseconds of the last request or flush call, read by the headless timeout watcher.
	 */
	private long lastActivity;
	/**
	 * Reused echo buffer for request type 2, reallocated only when the requested size changes.
	 */
	private byte[] pendingBytes;

	/**
	 * Cached bytes of the dot.gif resource, filled on the first mouse request.
	 */
	private byte[] dotGif;

	/**
	 * The arrays are allocated before any listening thread starts, because those threads index
	 * into them at once. In single-port mode the SocketListener must also exist before the threads
	 * call takeSocket.
	 */
	public MesonGLSocketServer(RenderServer owner, MesonGLApplet applet, Blackboard blackboard)
	{
		sessionID = 0;
		sockets = new Socket[threadCount];
		inputs = new DataInputStream[threadCount];
		outputs = new DataOutputStream[threadCount];
		renderingThreads = new RenderingThread[threadCount];

		if (debug) System.out.println("MesonGLRemoteServer started");
		this.applet = applet;
		this.owner = owner;
		this.blackboard = blackboard;
		// the one session this server serves, as the HTTP server gives its renderer
		owner.setRemoteClient(new MesonGLHTTPServer.Session("0"));
		if (MesonApplet.singlePortMode)
		{
			listener = new SocketListener(RenderServer.port);
		}

		// In httpOnly mode raw connections are always rejected, so a single listener at index 0 is
		// enough.
		for (int i = 0; i < (MesonApplet.httpOnly ? 1 : threadCount); i++)
		{
			new Thread(this, "v-OSK Server Socket Listening Thread "+i).start();
		}

		// Set before the watcher starts; a value of 0 would look like decades of idleness and end
		// the process on the first check.
		lastActivity = System.currentTimeMillis();

		if (MesonApplet.headless)
		{
			startTimeoutWatcher();
		}
	}

	/**
	 * Only refreshes the activity time so the headless watcher sees the session as alive; no
	 * stream is flushed here.
	 */
	public void flush()
	{
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * Checks once a second and marks stats active when activity is under one second old. The
	 * process exits with status 5 once whole idle seconds exceed headlessTimeout. For example,
	 * with a timeout of 60, 61.5 s idle gives 61 > 60 and exits, while 60.9 s gives 60 and keeps
	 * running.
	 */
	private final void startTimeoutWatcher()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				while (true)
				{
					try { Thread.sleep(1000); } catch (InterruptedException e) { }

					RenderServer.stats.setActive(System.currentTimeMillis()-lastActivity < 1000);

					if (((System.currentTimeMillis()-lastActivity)/1000) > MesonApplet.headlessTimeout)
					{
						System.err.println("Headless Meson process has been canceled due to client's inactivity");
						System.exit(5);
					}
				}
			}
		}, "Headless Server Timeout Watcher Thread").start();
	}

	/**
	 * Parses the final character of the current thread's name, so "... Listening Thread 3" yields
	 * 3; any parse failure yields 0.
	 */
	private final int getThreadIndex()
	{
		try
		{
			// the thread index is the last digit of the thread name
			String name = Thread.currentThread().getName();
			return Integer.parseInt(name.substring(name.length()-1));
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public long getTimestamp()
	{
		return sessionID;
	}

	private static int threadCounter = 0;

	/**
	 * Gives each RenderingThread a sequential ID used to tell threads apart in debug output.
	 */
	private static int nextThreadId()
	{
		return threadCounter++;
	}

	public void stop()
	{
		// Takes effect the next time a listening loop or a starting RenderingThread checks the
		// flag.
		stopped = true;
	}

	private static int connectionCount = 0;

	/**
	 * Sequential ID that labels each HTTP connection in log output.
	 */
	private static int nextConnectionId()
	{
		return connectionCount++;
	}

	public void run()
	{
		int threadIndex = getThreadIndex();

		ServerSocket ss = null;

		// In multi-port mode thread i binds port+i. With port 8000 and four threads that is 8000
		// to 8003, and the audio message names 8004.
		if (!MesonApplet.singlePortMode)
		{
			System.err.println("v-OSK Server Socket Listening Thread "+threadIndex+" started on port "+(RenderServer.port+threadIndex));
			if (threadIndex == threadCount-1)
			{
				System.err.println("v-OSK Server Audio Streaming will start on port "+(RenderServer.port+threadCount));
			}

			try
			{
				ss = new ServerSocket();
				// Must be set before bind so a restarted server can rebind a port whose old
				// connections are still in TIME_WAIT.
				ss.setReuseAddress(true);
				ss.bind(new InetSocketAddress(RenderServer.port+threadIndex));
			}
			catch (IOException e)
			{
				e.printStackTrace(System.err);
				// A bind failure ends only this listening thread; the others keep running.
				return;
			}
		}

		while (!stopped)
		{
			Socket socket = null;
			try
			{
				if (MesonApplet.singlePortMode)
				{
					socket = listener.takeSocket(threadIndex);
				}
				else
				{
					socket = ss.accept();
				}

				// A 3-second read timeout stops a client that connects and sends nothing from
				// holding this listener; the timeout lands in the catch below, which closes the
				// socket.
				socket.setSoTimeout(3000);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());

				// An HTTP request begins with ASCII letters, whose big-endian short value is far
				// above 4, so it takes the HTTP branch.
				short requestType = in.readShort();

				lastActivity = System.currentTimeMillis();
				if (debug) System.out.println("MesonGLSocketServer "+threadIndex+" accepted requestType="+requestType);

				boolean rawConnection = requestType >= 0 && requestType <= 4;
				if (rawConnection)
				{
					long requestSessionID = in.readLong();
					if (debug) System.out.println("requestSessionID="+requestSessionID);

					// A rejected session gets a reply of 0 and a closed socket. The same happens
					// when the owner is streaming MJPEG or the server is HTTP-only.
					if (!tryAcceptSession(requestSessionID) || owner.mjpegMode || MesonApplet.httpOnly)
					{
						if (debug) System.out.println("*** Reject session send sessionID==0");
						out.writeLong(0);
						in.close();
						out.close();
						socket.close();
						continue;
					}
					if (debug) System.out.println("HTTP_Request LOGON_REQUEST/SCREEN_REQUEST requestType="+requestType);

					RenderServer.stats.setActive(true);

					sockets[threadIndex] = socket;
					inputs[threadIndex] = in;
					outputs[threadIndex] = out;

					sockets[threadIndex].setKeepAlive(true);
					sockets[threadIndex].setTcpNoDelay(true);
					sockets[threadIndex].setSoTimeout(3000);
					// A linger time of zero makes close reset the connection at once instead of
					// draining unsent data.
					sockets[threadIndex].setSoLinger(true, 0);		// quick closing
					sockets[threadIndex].setSendBufferSize(MesonGLSocketClient.receiveBufferSize);
					sockets[threadIndex].setReceiveBufferSize(8192);
					sockets[threadIndex].setTrafficClass(MesonGLSocketClient.trafficClass);

					// A logon resets the owner's encoder state and replies with the sessionID just
					// set by tryAcceptSession. The reply is flushed before the rendering thread
					// starts, so the ID reaches the client first.
					if (requestType == 3)	// logon request
					{
						owner.encodeCount = 3;
						owner.responseBytes = null;
						outputs[threadIndex].writeLong(sessionID);
						if (debug) System.out.println("HTTP_Request send for LOGON sessionID="+sessionID);
						flushStream(outputs[threadIndex]);
					}

					// A logon gets the constructor that reads its next header from the stream;
					// other types pass the header already read here, so the thread's first pass
					// skips reading.
					renderingThreads[threadIndex] = requestType == 3 ? new RenderingThread(threadIndex, socket) : new RenderingThread(socket, in, out, requestType, requestSessionID);
					// Needed because the header-carrying constructor sets the index to 0.
					renderingThreads[threadIndex].threadIndex = threadIndex;
					renderingThreads[threadIndex].start();
				}
				else
				{
					// non-raw connection, treat as standard HTTP

					String line = in.readLine();
					if (debug) System.out.println("HTTP: "+line);

					// consume the rest -- HTTP headers are skipped
					String header;
					// Skips headers up to the blank line or the end of the stream.
					do { header = in.readLine(); } while (header != null && header.length() != 0);

					// Disables the timeout, since a keep-alive HTTP connection may sit idle
					// between requests.
					socket.setSoTimeout(0);
					serveHttpConnection(socket, line);
				}
			}
			catch (Exception e)
			{
				System.err.println("v-OSK Server Socket Listening Thread "+threadIndex+": "+e);
				// A null socket means takeSocket or accept failed, so pausing one second keeps the
				// loop from spinning on repeated errors.
				if (socket == null)
				{
					pause(1000);
				}
				else
				{
					try { socket.close(); } catch (IOException e2) { }
				}
			}
		}
	}

	/**
	 * Runs each HTTP connection on its own thread and serves its requests in order until readLine
	 * returns null or an exception ends it.
	 */
	private final void serveHttpConnection(final Socket socket, final String initialRequest)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				int connectionId = -1;
				String line = initialRequest;
				try
				{
					connectionId = nextConnectionId();
					socket.setKeepAlive(true);
					socket.setTcpNoDelay(true);
					socket.setTrafficClass(MesonGLSocketClient.trafficClass);

					DataInputStream in = new DataInputStream(socket.getInputStream());

					handleHttpRequest(connectionId, socket, line);

					// keep serving further requests on the same connection
					while ((line = in.readLine()) != null)
					{
						// consume the rest -- HTTP headers are skipped
						String header;
						do { header = in.readLine(); } while (header != null && header.length() != 0);

						handleHttpRequest(connectionId, socket, line);
					}
				}
				catch (Exception e)
				{
					if (debug)
					{
						try
						{
							System.out.println("HTTP CON "+connectionId+" port="+socket.getPort()+" CLOSED due to Exception.");
							System.out.println("HTTP CON "+connectionId+" port="+socket.getPort()+" CLOSED due to Exception. Timeout="+socket.getSoTimeout());
						}
						catch (Exception ee) { }
						e.printStackTrace(System.out);e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Takes the text between the first and second space of the request line, splits it into
	 * parameters and dispatches on the first token; every branch returns null. For example, "GET
	 * /jpeg?width=908&x=0 HTTP/1.1" yields params ["jpeg","width","908","x","0",null].
	 */
	private final byte[] handleHttpRequest(int connectionId, Socket socket, String line) throws Exception
	{
		boolean verbose = true;
		if (verbose) System.out.println("HTTP CON "+connectionId+" socket="+socket.getPort()+" handleHTTPrequest line="+line);

		new DataInputStream(socket.getInputStream());
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());

		//GET /jpeg?width=908&height=1024&x=0&y=0&w=908&h=1024&quality=0.5&shrink=true HTTP/1.1
		int beginIndex = line.indexOf(" ");
		int endIndex = line.indexOf(" ", beginIndex+1);
		// Without a second space endIndex is -1 and substring throws, which ends the connection
		// through the caller's catch.
		String fullPath = line.substring(beginIndex, endIndex);
		fullPath = fullPath.trim();
		String requestShortWithParams = fullPath.substring(1);		// jpeg?width=908&height=1024&x=0&y=0&w=908&h=1024&quality=0.5&shrink=true

		String[] params = parseParameters(requestShortWithParams);
		String requestShort = params[0];

		byte[] buffer = null;
		if (verbose) System.out.println("HTTP CON "+connectionId+" handleHTTPrequest uri="+requestShort);
		// Audio requests return without writing any response.
		if (requestShort.equalsIgnoreCase("audio"))
		{
			if (verbose) System.out.println("HTTP CON "+connectionId+" AUDIO MesonApplet.soundServer="+MesonApplet.soundServer);
			if (MesonApplet.soundServer != null && verbose) System.out.println("AUDIO request is obsolete!!!!!!!");
			return null;
		}
		else if (requestShort.equalsIgnoreCase("jpeg") || requestShort.equalsIgnoreCase("screen"))
		{
			owner.startScreenshot(socket, out, params);
			return null;
		}
		else if (requestShort.equalsIgnoreCase("mouse"))
		{
			// loaded on the first request
			if (dotGif == null)
			{
				DataInputStream in2 = new DataInputStream(MesonGLSocketServer.class.getResourceAsStream("dot.gif"));
				ByteArrayOutputStream gif = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				for (int n; (n = in2.read(chunk)) != -1; ) gif.write(chunk, 0, n);
				in2.close();
				dotGif = gif.toByteArray();
			}

			// Sent with keep-alive so the connection stays open for the next request.
			writeFrame(out, dotGif, "gif", null, true);

			owner.handleZoomParams(params);
			// Zoom parameters are passed on first; MJPEG streaming is then paused until the owner
			// resumes it.
			owner.mjpegPaused = true;

			return null;
		}
		else if (requestShort.equalsIgnoreCase("mjpeg"))
		{
			// MJPEG writes its multipart headers once and flushes them, then the owner streams
			// frames on this socket using a send buffer of the owner's size.
			socket.setKeepAlive(true);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(3000);
			socket.setSendBufferSize(owner.mjpegBufferSize);
			socket.setTrafficClass(MesonGLSocketClient.trafficClass);

			out.write(HttpResponse.httpVersion);
			out.write(HttpResponse.okStatus);
			out.write(HttpResponse.serverHeader);
			out.write(HttpResponse.keepAliveHeader);
			out.write(HttpResponse.privateCacheHeader);
			out.write(HttpResponse.multipartContentType);
			out.flush();

			owner.startMjpeg(socket, params);

			return null;
		}
		else
		{
			// Reconstruct the name file
			String pathFile = null;
			// "pdf" maps to the applet's current document, with a "file:" prefix stripped:
			// "file:/tmp/a.pdf" becomes "/tmp/a.pdf". When there is no document, an empty response
			// is written.
			if (requestShort.equalsIgnoreCase("pdf"))
			{
				pathFile = applet.getPdfDocument();
				if (pathFile == null)
				{
					writeFrame(out, null, null, null);
					return null;
				}
				if (pathFile.startsWith("file:"))
				{
					pathFile = pathFile.substring(5);
				}
			}
			else
			{
				// Other names resolve under the web directory, so "index.html" becomes
				// "web/index.html" with a slash separator.
				pathFile = webRoot+File.separator+requestShort;
			}

			// Serve the requested file to the client; paths leaving the web root are not served
			File pdfFile = new File(pathFile);
			// Failing any of these checks sends an empty response instead of the file.
			if (pdfFile.exists() && pdfFile.canRead() && !pdfFile.isDirectory() && requestShort.indexOf("..") == -1)
			{
				// The whole file is read into one array sized from its length.
				buffer = new byte[(int)pdfFile.length()];
				DataInputStream in2 = new DataInputStream(new FileInputStream(pdfFile));
				try
				{
					in2.readFully(buffer);
				}
				finally
				{
					in2.close();
				}

				// The extension is the lowercased text after the last dot: "web/Page.HTML" gives
				// "html".
				String extension = pathFile.toLowerCase().substring(pathFile.lastIndexOf(".")+1);
				// inject the "tcp" vs. "http" protocol parameter into the applet tag
				if (extension.equalsIgnoreCase("html"))
				{
					// The tag is located in a lowercased copy so matching ignores case; the
					// parameter is then inserted before the first closing applet tag.
					String s = new String(buffer);
					String ss = s.toLowerCase();
					int i = ss.indexOf("</applet>");
					if (i != -1)
					{
						String protocol = MesonApplet.httpTunnel?"http":"tcp";
						s = s.substring(0, i)+"<param name=\"protocol\" value=\""+protocol+"\">\n"+s.substring(i);
						buffer = s.getBytes();
					}
				}

				// A second insertion adds multi_port, so in multi-port mode both parameters
				// precede the closing tag.
				if (extension.equalsIgnoreCase("html") && !MesonApplet.singlePortMode)
				{
					String s = new String(buffer);
					String ss = s.toLowerCase();
					int i = ss.indexOf("</applet>");
					if (i != -1)
					{
						s = s.substring(0, i)+"<param name=\"multi_port\" value=\"yes\">\n"+s.substring(i);
						buffer = s.getBytes();
					}
				}

				// A PDF is sent by a separate thread with its bare file name, and that thread
				// closes the socket. Other files are written inline and the connection stays open.
				if (requestShort.equalsIgnoreCase("pdf"))
				{
					String pathFile2 = pathFile.substring(pathFile.lastIndexOf(File.separator)+1);
					new FileStreamThread(socket, buffer, extension, pathFile2).start();
					return null;
				}
				else
				{
					if (verbose) System.out.println("writeResponse "+pathFile+" buffer.length="+buffer.length);
					writeFrame(out, buffer, extension, null);
				}
			}
			else
			{
				writeFrame(out, null, null, null);
			}

			return null;
		}
	}

	/**
	 * Writes one response with a file name, then closes the stream and the socket.
	 */
	class FileStreamThread extends Thread
	{
		private Socket socket;
		private byte[] bytes;
		private String extension;
		private String fileName;

		private DataOutputStream out;

		public FileStreamThread(Socket socket, byte[] bytes, String extension, String fileName)
		{
			this.socket = socket;
			this.bytes = bytes;
			this.extension = extension;
			this.fileName = fileName;
		}

		@Override
		public void run()
		{
			try
			{
				out = new DataOutputStream(socket.getOutputStream());
				writeFrame(out, bytes, extension, fileName);
				out.close();
				socket.close();
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Splits on '?', '&', '=' and space into a flat array: index 0 is the resource name, followed
	 * by alternating names and values and a null terminator. "jpeg?w=908&shrink=true" gives
	 * ["jpeg","w","908","shrink","true",null]; an empty request gives [""].
	 */
	private final String[] parseParameters(String request)
	{
		int paramCount = 0;
		String[] parameters = new String[128];

		StringTokenizer st = new StringTokenizer(request, "?&= ");
		parameters[paramCount++] = st.hasMoreTokens() ? st.nextToken() : "";
		System.out.println("getHTTPparameters:");
		while (st.hasMoreTokens())
		{
			parameters[paramCount++] = st.nextToken();
			if (st.hasMoreTokens())
			{
				parameters[paramCount++] = st.nextToken();
			}
			System.out.println(parameters[paramCount-2]+"="+parameters[paramCount-1]);
		}
		parameters[paramCount] = null;
		return parameters;
	}

	private final void sendResponseToCurrent(byte[] bytes, String extension, String fileName) throws IOException
	{
		int threadIndex = getThreadIndex();
		// Uses the output stored for the slot whose index comes from the current thread's name.
		writeFrame(outputs[threadIndex], bytes, extension, fileName);
	}

	/**
	 * Public entry point that always asks for a non-keep-alive response.
	 */
	public void writeFrame(DataOutputStream out, byte[] bytes, String extension, String fileName) throws IOException
	{
		writeFrame(out, bytes, extension, fileName, false);
	}

	private final void writeFrame(DataOutputStream out, byte[] bytes, String extension, String fileName, boolean keepAlive) throws IOException
	{
		// Each call builds a fresh HttpResponse bound to the shared stats.
		new HttpResponse(out, RenderServer.stats).writeResponse(bytes, extension, fileName, keepAlive);
	}

	/**
	 * The normal path writes everything and records the size in bits, so 1000 bytes is recorded as
	 * 8000. The split path writes half, waits five seconds, writes the rest and records nothing.
	 * Both paths flush.
	 */
	private final void writeData(DataOutputStream out, byte[] bytes) throws IOException
	{
		if (splitWrite)
		{
			splitWrite = false;

			int total = bytes.length;
			int firstPartLength = total/2;

			out.write(bytes, 0, firstPartLength);
			pause(5000);
			out.write(bytes, firstPartLength, total-firstPartLength);
		}
		else
		{
			out.write(bytes);
			RenderServer.stats.recordFrame(bytes.length<<3, true);
		}
		if (debug) System.out.println(blackboard.getTimeMicros()+": RenderingThread response "+bytes.length+" bytes of data sent to "+out);

		flushStream(out);
	}

	/**
	 * Resets the screen-cast mode and releases the remote mouse button before closing, so a
	 * dropped client leaves no button held; close errors are ignored and null is a no-op.
	 */
	private final void closeSocket(Socket s)
	{
		if (s == null) return;

		applet.setScreenCastMode(1);
		applet.remoteMouseButtonPressed = false;
		try
		{
			s.getInputStream().close();
			s.getOutputStream().close();
			s.close();
			if (debug) System.out.println("Socket "+s.getPort()+" disconnected");
		}
		catch (Exception e)
		{
		}
	}

	private final void flushStream(DataOutputStream out) throws IOException
	{
		out.flush();
	}

	// Cannot concurrently accept 2 channels of communication
	public synchronized boolean tryAcceptSession(long requestSessionID)
	{
		// Try to accept the channel -- first capture may be accepted without
		// specifying the session id -- only 1 channel is open at a time
		if (sessionID != 0 && sessionID != requestSessionID)
		{
			// A different session is refused only while the owner's last request is under 10 s
			// old. For example, session 5000 is active and 7000 asks: at 3 s it is refused, at 12
			// s it takes over.
			if (System.currentTimeMillis()-owner.lastRequestTime < 10000)
			{
				return false;
			}
		}

		// A request ID of 0 gets a fresh ID from the current time; the method is synchronized so
		// two threads cannot both claim the session.
		sessionID = requestSessionID == 0 ? System.currentTimeMillis() : requestSessionID;

		return true;
	}

	private final void pause(long millis)
	{
		try { Thread.sleep(millis); } catch (InterruptedException e2) {}
	}

	/**
	 * Serves one raw connection. Each pass reads a short type and a long session ID, checks the
	 * session again and handles the request.
	 */
	class RenderingThread extends Thread
	{
		private Socket socket;
		private DataInputStream in;
		private DataOutputStream out;
		private int threadIndex;
		public boolean cancelled = false;

		private int port;
		private int threadId;

		/**
		 * Stays at -1 until a header is read or passed in.
		 */
		private int requestType = -1;
		private long requestSessionID = -1;

		/**
		 * True when the listener already read the first header, so the first pass skips reading
		 * it.
		 */
		private boolean skipRead = false;

		/**
		 * Records the client port and the header the listener already read; threadIndex starts at
		 * 0 and is overwritten by the caller.
		 */
		public RenderingThread(Socket socket, DataInputStream in, DataOutputStream out, int requestType, long requestSessionID)
		{
			threadIndex = 0;

			this.socket = socket;
			this.port = socket.getPort();
			this.threadId = nextThreadId();
			this.requestType = requestType;
			this.requestSessionID = requestSessionID;
			this.skipRead = true;

			this.in = in;
			this.out = out;

			if (debug) System.out.println("******************************** new RenderingThread TYPE B "+threadId+" requestType="+requestType);
		}

		/**
		 * Used after a logon; this constructor opens new data streams on the same socket and
		 * leaves port at 0.
		 */
		public RenderingThread(int threadIndex, Socket socket)
		{
			this.threadIndex = threadIndex;

			this.socket = socket;
			this.threadId = nextThreadId();

			try
			{
				this.in = new DataInputStream(socket.getInputStream());
				this.out = new DataOutputStream(socket.getOutputStream());
			}
			catch (IOException e)
			{
				e.printStackTrace(System.err);
			}

			if (debug) System.out.println("******************************** new RenderingThread TYPE A "+threadId+" on socket "+port+" socketOutput="+out);
		}

		@Override
		public void run()
		{
			if (debug) System.out.println(blackboard.getTimeMicros()+": RenderingThread.run "+threadId);
			// stopped is checked only at the start; cancelled is checked again between the steps
			// below.
			if (!stopped && !cancelled)
			{
				try
				{
					while (true)
					{
						if (!skipRead)
						{
						// This read is bounded by the 3-second socket timeout, so a client that
						// sends nothing in that time ends up in the exception path, which closes
						// the connection.
						this.requestType = in.readShort();
						lastActivity = System.currentTimeMillis();

						if (cancelled) return;

						this.requestSessionID = in.readLong();
						}

						if (debug) System.out.println(blackboard.getTimeMicros()+": MesonGLSocketServer.RenderingThread "+threadId+" requestType="+requestType);
						if (debug) System.out.println(blackboard.getTimeMicros()+": MesonGLSocketServer.RenderingThread "+threadId+" requestSessionID="+requestSessionID);

						if (cancelled) return;

						// Every request checks the session again; a thread whose session was taken
						// over replies 0, closes and ends.
						if (!tryAcceptSession(requestSessionID))
						{
							if (debug) System.out.println(blackboard.getTimeMicros()+": MesonGLSocketServer.RenderingThread "+threadId+" canAccept()==false");
							out.writeLong(0);
							closeSocket(socket);
							return;
						}

						RenderServer.stats.setActive(true);

						if (requestType == 15)	// reload video
						{
							MesonApplet.reloadVideo = true;
						}
						else if (requestType == 11)	// audio latency
						{
							float audioLatency = in.readFloat();
							applet.setAudioLatency(audioLatency);
						}
						else if (requestType == 6)	// split the next frame write
						{
							splitWrite = true;
						}
						else if (requestType == 9)	// benchmarking
						{
							applet.benchmarkingMode = !applet.benchmarkingMode;
						}
						else if (requestType == 12)	// block tracking
						{
							owner.encoder.setBlockTracking(!ScreenCastEncoder.blockTracking);
						}
						else if (requestType == 13)	// sync
						{
							syncEnabled = !syncEnabled;
							if (debug) System.out.println("GOT SYNC_RESPONSE");
						}
						else if (requestType == 16)	// adaptive
						{
							owner.requestPending = !owner.requestPending;
						}
						else if (requestType == 10)	// compression quality
						{
							// Flips quality between 90 and 80: 90 becomes 80, and any other value
							// becomes 90.
							int quality = ScreenCastDecoder.defaultQuality;
							if (quality == 90)
							{
								quality = 80;
							}
							else
							{
								quality = 90;
							}
							ScreenCastDecoder.defaultQuality = quality;
						}
						else if (requestType == 7)	// block diff
						{
							ScreenCastEncoder.useBlockDiff = !ScreenCastEncoder.useBlockDiff;
						}
						else if (requestType == 8)	// frame rate
						{
							RenderServer.syncFrameRate = !RenderServer.syncFrameRate;
						}
						else if (requestType == 5)	// log action
						{
							// Sends the marker, a short length and the text once, then clears it;
							// with nothing pending it echoes the session ID as a keep-alive.
							if (MesonApplet.lastAction != null)
							{
								out.writeLong(MesonGLSocketClient.LOG_ACTION_MARKER);
								byte[] buffer = MesonApplet.lastAction.getBytes();
								out.writeShort(buffer.length);
								out.write(buffer);
								MesonApplet.lastAction = null;
							}
							else
							{
								out.writeLong(sessionID);	// keep-alive: echo the session id
							}
						}
						else if (requestType == 2)	// echo a buffer of the requested size
						{
							// Reads a size, then replies with -1, type 2, the size and that many
							// bytes from the echo buffer.
							int mjpegC2 = in.readInt();
							if (pendingBytes == null || pendingBytes.length != mjpegC2)	// resize
							{
								pendingBytes = new byte[mjpegC2];
							}

							out.writeLong(-1);
							out.writeShort(2);
							out.writeInt(mjpegC2);
							out.write(pendingBytes);
							flushStream(out);
						}
						else if (requestType == 0)	// screen request
						{
							if (debug) System.out.println(blackboard.getTimeMicros()+": RenderingThread "+threadId+" creates new Request port="+port);

							// The request reads its parameters from the stream; responseBytes is
							// read from it after enqueueRequest returns.
							RenderServer.ScreenRequest req = new RenderServer.ScreenRequest(owner);
							if (cancelled) return;

							req.readRequest(threadIndex, in, out);
							if (cancelled) return;

							if (debug) System.out.println(blackboard.getTimeMicros()+": RenderingThread "+threadId+" created new Request port="+port);
							if (debug)
							{
								long now = blackboard.getTimeMicros();
								long interval = now - owner.lastSyncTime;
								System.out.println(now+": RenderingThread "+threadId+" setRequest port="+port+" interval="+(interval/1000f)+"  "+(interval > 500000 ? "*******************" : ""));
							}

							if (debug) System.out.println(blackboard.getTimeMicros()+": RenderingThread "+threadId+" calls setRequest port="+port);

							owner.enqueueRequest(req);
							if (debug) System.out.println(blackboard.getTimeMicros()+": RenderingThread "+threadId+" setRequest DONE port="+port);
							if (cancelled) return;

							// the response is sent synchronized only when sync is enabled
							if (syncEnabled)
							{
								synchronized (RenderingThread.this)
								{
									if (debug) System.out.println(blackboard.getTimeMicros()+" Thread "+threadId+" starts sending frame "+HttpTunnelThread.readFrameNo(req.responseBytes)+" to socketOutput="+out);
									writeData(out, req.responseBytes);
									if (debug) System.out.println(blackboard.getTimeMicros()+" Thread "+threadId+" sends frame SYNCRONIZED");
									if (debug) System.out.println(blackboard.getTimeMicros()+" Thread "+threadId+" ends sending frame "+HttpTunnelThread.readFrameNo(req.responseBytes));
								}
							}
							else
							{
								if (debug) System.out.println(blackboard.getTimeMicros()+" Thread "+threadId+" starts sending frame "+HttpTunnelThread.readFrameNo(req.responseBytes)+" to socketOutput="+out);
								writeData(out, req.responseBytes);
								if (debug) System.out.println(blackboard.getTimeMicros()+" Thread "+threadId+" ends sending frame "+HttpTunnelThread.readFrameNo(req.responseBytes));
							}

							if (cancelled) return;

							// Sleeps for the owner's minimum frame interval after each frame to
							// limit the frame rate.
							Thread.sleep(owner.minFrameSleep);
						}
						else if (requestType == 1)	// touch input
						{
							owner.readTouchInput(in);

							if (cancelled) return;
						}
						else if (requestType == 3)	// logon
						{
							// A logon on an open channel issues a new time-based ID and flushes it
							// to the client.
							sessionID = System.currentTimeMillis();

							if (cancelled) return;

							out.writeLong(sessionID);

							flushStream(out);

							if (cancelled) return;
						}
						else if (requestType == 4)	// logoff
						{
							// Clearing the session lets tryAcceptSession accept any next ID at
							// once.
							sessionID = 0;

							closeSocket(socket);

							return;
						}
						// From the second pass on, every header is read from the stream.
						skipRead = false;
					}
				}
				catch (Exception e)
				{
					if (debug)
					{
						System.out.println(blackboard.getTimeMicros()+" ***** Exception in thread "+threadIndex);
						e.printStackTrace(System.out);
					}
					// Any exception, including a read timeout or end of stream, closes the socket
					// and marks stats inactive.
					closeSocket(socket);
					RenderServer.stats.setActive(false);
					return;
				}
			}
		}
	}
}
