/*
 * Carries requests to a server as HTTP GET queries and collects the numbered binary frames that
 * come back, handing them out in frame order. Each request runs on its own thread through run(),
 * which sends the Base64 payload, reads the whole response, parses its frame number and inserts it
 * into the sorted queue of the shared TunnelState. receive() blocks on that queue until the frame
 * after lastFrameNo is at its head. A watcher thread and the retry paths re-request missing or
 * failed frames, and the static stopped flag and clientId are shared by every instance.
 */
package unnamed;

import com.brivorio.meson.gl.remote.MesonGLSocketClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

public class HttpTunnelThread implements Runnable {	
	
	private static boolean debug 		 = false;
	/**
	 * When true, the four-argument constructor starts no LostFramesWatcher, so gaps in the queue
	 * are not retried after a timeout.
	 */
	public static boolean watcherDisabled = false;
	
	/**
	 * Pause in milliseconds before a failed request is repeated from the catch block of run().
	 */
	private final long retryDelay = 1000L; 
	
	private URLConnection connection;
	private DataInputStream input;			
	private String command;
	private byte[] payload;
	/**
	 * Zero means no retry is pending, so run() sends the payload instead; frame 0 cannot be
	 * re-requested this way.
	 */
	private int pendingRetryFrame;	
	private TunnelState state;
	
	/**
	 * Static, so stop() on any TunnelState halts new requests and retries for all of them until
	 * clearStopped() is called.
	 */
	private static boolean stopped;
	
	/**
	 * Shared by all instances and sent as clientid on every request; once set from the clock it is
	 * kept.
	 */
	private static long clientId = 0;

	public static class TunnelState {
		public String host;  		 // host that runs the tunnel servlet
		public int port;				 		
		public String pseudoPort = "";    // the part of the URL in the form "/pseudoPort" used to specify a pseudo server		
		public Vector queue = new Vector(); // queue for receiving ordered responses from one server request
		public int requestCount = 0;	 // number of request issued
		public int lastFrameNo = 0;		 // last frameNo returned to the receiver				
		public long lastFrameTime = 0; 	 // time the last frame has been returned		
		/**
		 * Counts run() calls in progress; changed only under the state lock by addActiveThreads.
		 */
		public int activeThreads = 0;		
		public LostFramesWatcher watcher;
		
		/**
		 * The head is the lowest waiting frame number because processFrame keeps the queue sorted;
		 * -1 means the queue is empty.
		 */
		public final int nextFrameNo2(){
			
			if (queue.size() == 0)
				return -1;						
			else
				return ((TunnelFrame) queue.firstElement()).frameNo; 										
		}		
	}
	
	public HttpTunnelThread(TunnelState state) {
		super();
		this.state = state;
	
		// Loops because the clock remainder can be 0, and 0 is the value meaning no id has been
		// chosen yet.
		while (clientId == 0)
			clientId = System.currentTimeMillis() % 1000000;
	}
	
	public HttpTunnelThread(TunnelState state, String host, int port, String pseudoPort) {
		super();
		this.state = state;
		
		this.state.host = host;
		this.state.port = port;
		this.state.pseudoPort = pseudoPort;
							
		if (clientId == 0)
			clientId = System.currentTimeMillis() % 1000000;
			
		if (debug)
			System.out.println("New HTTP_TunnelThread port="+port+" pseudoPort="+pseudoPort+" unique_client_id="+clientId);	
		
		// Only the first such constructor for a state starts a watcher, since later calls find
		// state.watcher already set.
		if (state.watcher == null && !watcherDisabled) {
		 
			state.watcher = new LostFramesWatcher(state);
			Thread watcherThread = new Thread(state.watcher, "Lost Frames Watcher Thread");
			watcherThread.start();
		}					
	}

	public static void clearStopped(){
		stopped = false;
	}
	
	public static void stop(TunnelState state){
		
		if (debug)
			System.out.println("HTTP_TunnelThread stopped");
		
		if (state.watcher != null)
			state.watcher.stop();
		stopped = true;
	}
	
	public static void setLastFrameNo(TunnelState state, int n){
		state.lastFrameNo = n;		
	}

	public static int getActiveThreads(TunnelState state){
		
		return state.activeThreads;
	}

	public static void initQueue(TunnelState state){
		// Replaces rather than clears the vector, so a thread already waiting in receive() on the
		// old vector's monitor is not woken by notifyAll on the new one.
		state.queue = new Vector();
	}
		
	public static void sendCommand(TunnelState state, String command) {
		//-- fire and forget
		try{
		
			// Unlike sendData, the command forms the whole path and query, so any '?' must already
			// be in it; clientid is appended with '&'.
			String query = command + "&clientid=" + clientId;
			
			if (debug)
				System.out.println("sendCommand http://"+state.host+":"+state.port+state.pseudoPort+"/"+query);					
			
			URL url = new URL("http://"+state.host+":"+state.port+state.pseudoPort+"/"+query);
			
			URLConnection cn = url.openConnection();
			cn.setDoInput(true);
			cn.setDoOutput(false);
			cn.setUseCaches(false);
			cn.setRequestProperty("Connection","Keep-Alive");		
			cn.setRequestProperty("Accept","octet-stream");
			
			cn.connect();		
			// Reading the length makes the request complete and the headers arrive; closing the
			// input stream then discards the reply, and any error is swallowed.
			cn.getContentLength();
			cn.getInputStream().close();
		
		}catch(Exception e){
			if (debug)
				System.out.println(e.getMessage());
		}
	}
	
	public void sendData(byte[] data, String command) throws Exception{		
	
		// The command is stored even when data is null, in which case no connection is opened and
		// the previous connection field is left as it was.
		this.command = command;
		
		//-- open a connection to a servlet without waiting for the received data		
		if (data == null)
			return;
							
		//-- encode the data so it can be sent as a URL parameter
		String b64Data = java.util.Base64.getEncoder().encodeToString(data);	
		
		try{
			
			// Base64 output can contain '+', '/' and '=', which are percent-encoded here: "a+/="
			// becomes "a%2B%2F%3D".
			b64Data = URLEncoder.encode(b64Data);

		}catch(Exception e){
			e.printStackTrace(System.err);;
		}
		
		int time;
		synchronized (state) {
			// Each request takes a distinct sequence number under the state lock, sent as time; a
			// resent payload gets a new number.
			time = state.requestCount++;
		}
		String query = command + "?data=" + b64Data +
					   "&time="+time +
					   "&clientid="+clientId;	   							
		
		if (debug)
			System.out.println("send http://"+state.host+":"+state.port+state.pseudoPort+"/"+query);
				
		URL url = new URL("http://"+state.host+":"+state.port+state.pseudoPort+"/"+query);
				
		connection = url.openConnection();			
		connection.setDoInput(true);
		connection.setDoOutput(false);
		connection.setUseCaches(false);
		connection.setRequestProperty("Connection","Keep-Alive");		
		connection.setRequestProperty("Accept","octet-stream");
		
		// connect() opens the link only; run() and requestDirect() read the length and body
		// afterwards.
		connection.connect();
	}
	
	public DataInputStream receive(byte[] data, boolean wait) {
		
		//-- fire off in a separate thread				
		payload = data;
		// The request runs on its own thread; with wait false the caller returns null at once and
		// the frame only lands in the queue.
		Thread thread = new Thread(this);
		thread.start();

		if (wait) {
			// wait() releases the queue lock so run() can insert frames and call notifyAll. With
			// lastFrameNo 4 and queue [6, 7] this waits; once 5 is inserted at the head it is
			// returned and lastFrameNo becomes 5. With lastFrameNo -1 any head frame is taken.
			synchronized (state.queue) {
			
				//-- wait until the next expected frame is at the head of the queue
				while (state.queue.size() == 0 || (state.lastFrameNo !=-1 && state.nextFrameNo2() != state.lastFrameNo+1) ){				
										
					try {
						state.queue.wait();		
				
					} catch (InterruptedException e) {						
					}
				}				
				
				TunnelFrame frame = (TunnelFrame) state.queue.firstElement();
				state.queue.removeElement(frame);
				
				state.lastFrameNo = frame.frameNo;
															
				if (debug)
					System.out.println("HTTP_TunnelingThread returns lastFrameNo="+state.lastFrameNo);
				
				//-- start counting for the watchdog
				state.lastFrameTime = System.currentTimeMillis();				
				// readFrameNo reset this stream to byte 0, so the caller reads the frame from its
				// start.
				return frame.stream;		
			}
		} else 
			return null;
	}
		
	public void startRequest(byte[] data, String comm){
		
		payload = data;
		command = comm;
		
		//-- fire off in a separate thread				
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Synchronous path: the response bypasses the frame queue and its ordering, and any failure
	 * yields null.
	 */
	public DataInputStream requestDirect(byte[] data, String comm){
		
		try {

			payload = data;
			
			sendData(data, comm);
			
			// Reading the length waits for the response headers before the body stream is handed
			// back.
			int length = connection.getContentLength();
			
			if (debug)
				System.out.println("HTTP_Tunnel sendRequestGetResponseDirect contentLength=" + length);
		
			return new DataInputStream(connection.getInputStream());		
			
		} catch (Exception e) {
		
			if (debug)
				e.printStackTrace(System.out);			
			
			return null;		
		}
		
		
	}
	

	public void run() {
		
		boolean retry = false;				
		
		// Every exit from run() below subtracts this 1 again, so activeThreads tracks the requests
		// in flight.
		addActiveThreads(1);
		
		try{						
			do {							
				
				//-- schedule a retry
				if (pendingRetryFrame != 0){										
					
					//-- don't retry something that's already arrived
					if (state.nextFrameNo2() == pendingRetryFrame) {
						addActiveThreads(-1);
						return;
					}
					
					// Only the queue head was compared above, so a frame that has arrived but sits
					// behind a gap is requested again.
					sendRetry(pendingRetryFrame);
					pendingRetryFrame = 0;
					
				} else {
				
					if (command != null) 			
						sendData(payload, command);
					else
						sendData(payload, "tunnel");
				}
				
				// Reading the length blocks until the response headers arrive, so the stopped
				// check below runs after the round trip.
				int length = connection.getContentLength();
					
				if (stopped) {
					addActiveThreads(-1);
					return;
				}
				
				if (debug)
					System.out.println("HTTP_Tunnel "+command+" contentLength=" + length + " retry="+retry);
																
				//-- http header check for sendCommand
				if (connection.getHeaderField(0) != null && connection.getHeaderField(0).indexOf("200 OK") == -1) {
					
					// Header field 0 is the status line. Any status other than 200 fails a request
					// with a payload, so it is resent below as after a lost connection; a retry
					// ends without queuing anything.
					if (debug)
						System.out.println("HTTP_Tunnel GOT RESPONSE CODE "+connection.getHeaderField(0));					
					if (payload != null)
						throw new Exception(connection.getHeaderField(0));
					addActiveThreads(-1);
					return;
				}
				
				// Only a positive Content-Length is read; zero or -1 (length unknown) ends the
				// loop without queuing a frame.
				if (length > 0) {
				
					byte[] data = new byte[length];
										
					input = new DataInputStream(connection.getInputStream());
					try {
						input.readFully(data);
					} finally {
						input.close();
					}
					
					// A ByteArrayInputStream is used so readFrameNo can reset it to the start
					// after peeking at the marker.
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					
					//-- operations on the queue need to be serialized
					synchronized (state.queue) {
																
						// processFrame returns true only for a frame number outside the accepted
						// window; the loop then sends the same payload again with a new time
						// value.
						retry = processFrame(in, data);					
						
						if (debug)
							System.out.println("***************** nextFrameNo()= "+state.nextFrameNo2());
						
						if (retry){

							input.close();
						}
												
  						//-- notify receive(boolean) so it can initiate a new pull
						state.queue.notifyAll();	
					}
								

				} else {
				
					retry = false;
					connection.getInputStream().close();				
				}
								
			} while (retry);		
			
		} catch (Exception e) {
			
			// Refused connections are still retried below, just without a printed trace.
			if (e.toString().indexOf("Connection refused") == -1)
				e.printStackTrace(System.out);
				
			// Retries run on a new instance after retryDelay. A resent payload keeps its command.
			try {
				Thread.sleep(retryDelay);
			} catch (InterruptedException ie) {
			}
			// A failed request with neither a pending retry frame nor a payload is not repeated;
			// the resend uses receive(payload, false), so this thread does not wait for its frame.
			if (!stopped)
				if (pendingRetryFrame!=0)
					(new HttpTunnelThread(state)).scheduleRetry(pendingRetryFrame);
				else if (payload != null) {
					HttpTunnelThread resend = new HttpTunnelThread(state);
					resend.command = command;
					resend.receive(payload, false);
				}
		}
		addActiveThreads(-1);
	}

	private final void addActiveThreads(int delta) {
		synchronized (state) {
			state.activeThreads = state.activeThreads+delta;
		}
	}
	
	/**
	 * Called with the queue lock held. Returns true only to ask run() to repeat the request; stale
	 * and duplicate frames return false and are dropped.
	 */
	private final boolean processFrame(DataInputStream in, byte[] data) {
					
		// With lastFrameNo 10, frames 11 to 110 are queued, 111 and above or any negative number
		// trigger a repeat, and 10 or lower are dropped.
		int frameNo = readFrameNo(in, data);
	
		if (debug) 
			System.out.println("HTTP_TunnelingThread GOT frameNo="+frameNo+" awaiting frame="+(state.lastFrameNo+1));		
	
		//-- reject frame numbers that are negative or too far ahead	
		if (frameNo<0 || (state.lastFrameNo != -1 && frameNo > state.lastFrameNo+100)) {
			
			if (debug)
				System.out.println("HTTP_TUnnelingThread OUT OF ORDER frameNo="+frameNo+" IGNORED");			
			
			if (debug)
				System.out.println("***************** Wrong frame number ***********************");
			
			return true;
		}
	
		// Frames at or below lastFrameNo were already handed out by receive(), so they are dropped
		// without a retry.
		if (frameNo<(state.lastFrameNo+1)) {
			
			if (debug)
				System.out.println("HTTP_TunnelingThread awaiting frame "+(state.lastFrameNo+1)+" OUT OF ORDER frameNo="+frameNo+" IGNORED");		
			return false;
		}
	
		//-- build a tunnelFrame			
		TunnelFrame thisFrame = new TunnelFrame(frameNo,in);

		//-- place it into the right position in the queue
		if (state.queue.size() == 0) {		
			
			state.queue.addElement(thisFrame);					
	
		} else {					
			
			// Keeps the queue ascending with no repeated numbers: inserts before the first larger
			// number, drops an equal one, else appends, so [3, 5] plus 4 becomes [3, 4, 5].
			for (int i=0; i<state.queue.size(); i++) {
			
				TunnelFrame f = (TunnelFrame) state.queue.elementAt(i);
						
				if (f.frameNo == frameNo) {
				
					if (debug)
						printResponses();
										
					return false;					
				}
							
				if (f.frameNo > frameNo) {
				
					state.queue.insertElementAt(thisFrame,i);
					
					if (debug)
						printResponses();
										
					return false;
				}

			}
			
			state.queue.addElement(thisFrame);					
		}

		if (debug)
			printResponses();
		
		return false;		
	}

	private final void scheduleRetry(int frameNo) {
				
		if (stopped)
			return;
		
		// Reuses this instance's state, payload and command; run() sees the pending frame and
		// sends tunnelRetry instead of the payload.
		pendingRetryFrame = frameNo;
		Thread thread = new Thread(this);
		thread.start();				
	}

	private final void sendRetry(int frameNo) throws Exception{
				
		// Closes the previous response stream before opening the retry request.
		if (connection != null)
			connection.getInputStream().close();
		
		String query = "tunnelRetry?frameNo="+frameNo+"&clientid="+clientId;	   								
		URL url = new URL("http://"+state.host+":"+state.port+state.pseudoPort+"/"+query);			
		connection = url.openConnection();			
		connection.setDoInput(true);
		connection.setDoOutput(false);
		connection.setUseCaches(false);
		connection.setRequestProperty("Connection","Keep-Alive");		
		connection.setRequestProperty("Accept","octet-stream");
		
		connection.connect();
		
		if (debug)
			System.out.println("***************** RETRY "+frameNo);
	}
	
	private final void printResponses() {			
	
		System.out.print("Responses: ");
		
		for (int i=0; i<state.queue.size(); i++) {

			TunnelFrame f = (TunnelFrame) state.queue.elementAt(i);
			System.out.print(f.frameNo+" ");								
		}					
		System.out.println();
	}
	
	public static int readFrameNo(DataInputStream in, byte[] data) {
	
		// Responses shorter than 36 bytes cannot hold the number at offsets 32..35 and are treated
		// as frame 1.
		int base = 0;
		
		//-- don't try for small packets
		if (data.length < 36)
			return 1;
	
		try {
	
			// If the first 8 bytes equal LOG_ACTION_MARKER, a 2-byte length l follows and the
			// frame header shifts by l + 10 bytes; for l 20 the number sits at bytes 62 to 65.
			long marker = in.readLong();
	
			if (marker == MesonGLSocketClient.LOG_ACTION_MARKER) {
	
				short l = in.readShort();
				base = base + l + 8+2;
			}
			// Returns the stream to byte 0 so the queued frame is read from its start; a read
			// error leaves base as computed so far.
			in.reset();
			
		} catch (Exception e) {
		}					
	
		//-- frame number is a big-endian int at offset 32
		return ((data[base+32]&0xff)<<24) | 
		((data[base+33]&0xff)<<16) | 
		((data[base+34]&0xff)<<8) | 
		(data[base+35]&0xff);
	}
	
	/**
	 * Wraps the array in a new stream, so no stream the caller holds is moved.
	 */
	public static int readFrameNo(byte[] data) {		
	
		return readFrameNo((new DataInputStream(new ByteArrayInputStream(data))), data);		
	}

	/**
	 * Pairs a frame number with a stream over that response's full bytes.
	 */
	private class TunnelFrame {
		
		public int frameNo;
		public DataInputStream stream;
		
		public TunnelFrame(int no, DataInputStream in) {
			frameNo = no;
			stream = in;
		}		
	}

	public static class LostFramesWatcher implements Runnable {
	
		/**
		 * Its own flag, separate from the static stopped, and set only by stop().
		 */
		private boolean stopped;
		private TunnelState state;
	
		public LostFramesWatcher(TunnelState state) {
			
			this.state = state;
		}
	
		public void stop() {
		
			stopped = true;
		}
			
		public void run(){
		
			if(HttpTunnelThread.isDebug())
				System.out.println("Watcher started");
			
			while (!stopped) {
			
				try {
	
					//-- sleep for some millis
					Thread.sleep(100);
		
					if (!stopped){
						
						// Fires when a frame has been delivered, more than watcherTimeout ms have
						// passed since, and the queue head is not the next expected frame, meaning
						// there is a gap. lastFrameTime is reset first so the same gap is retried
						// at most once per timeout.
						if (state.lastFrameTime > 0 && ((System.currentTimeMillis() - state.lastFrameTime) > getWatcherTimeout()) && (state.nextFrameNo2() != -1) && (state.nextFrameNo2() != state.lastFrameNo+1)) {
							
							//-- retry next possible frame now
							state.lastFrameTime = System.currentTimeMillis();
							// The missing frame is lastFrameNo+1, requested through a new instance
							// sharing this state.
							retryFrame(new HttpTunnelThread(state), state.lastFrameNo+1);					
						}
					}
						
				} catch (Exception e) {}
			}
			if(HttpTunnelThread.isDebug())
				System.out.println("Watcher ended");
		}
	}

	public static boolean isDebug() {
		return debug;
	}

	/**
	 * Milliseconds a gap may persist before the watcher re-requests it; the watcher checks every
	 * 100 ms.
	 */
	private static long watcherTimeout = 1000L;
	
	public static long getWatcherTimeout() {
		return watcherTimeout;
	}

	public static void retryFrame(HttpTunnelThread httpTunnel, int frameNo) {
		httpTunnel.scheduleRetry(frameNo);				
	}	
	
}
