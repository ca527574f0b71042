/*
 * Streams a remote screen into an applet and sends mouse and key input back, either over up to
 * threadCount parallel TCP sockets or through an HTTP tunnel. start() launches receive threads:
 * each runs connectLoop, which logs on, reads a session id, sends a batch of screen requests, then
 * reads responses and decodes each one into a pooled ScreenCastDecoder. Decoded frames wait in
 * decodeQueue until update(), on the paint thread, takes the next one, draws it into an off-screen
 * image and adds overlays, the status line and the pacing of later repaints. A watchdog thread
 * blinks the connecting message, falls back to the mux port, and reloads or redirects when no
 * frames arrive. Decoders cycle between requestPool and decodeQueue, and shared queues, counters
 * and streams are guarded by synchronizing on the applet itself.
 */
package com.brivorio.meson.gl.remote;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import unnamed.FadeImages;
import unnamed.HttpTunnelThread;
import unnamed.ScreenCastDecoder;
import unnamed.SoundStreamProxy;
import unnamed.StatQueue;
import unnamed.TouchEventSender;

public class MesonGLSocketClient extends Applet implements Runnable,MouseListener,MouseMotionListener,WindowListener, KeyListener, ActionListener
{
  /**
   * Gates the verbose console tracing throughout the class; in test mode the 'L' key flips it at
   * runtime.
   */
  public boolean logEnabled = false;
  private String version = "5.13";
  /**
   * Set in init when java.version starts with "1.1"; it skips audio setup and the hand cursor and
   * makes the first screen request carry REQ_CLIENT_INFO.
   */
  private boolean oldJava = false;
  /**
   * Makes sure the REQ_CLIENT_INFO record is prepended to only one screen request.
   */
  private boolean sentClientInfo = false;
  /**
   * Shared tunnel state handed to every HttpTunnelThread and to the TouchEventSender, so they all
   * work on the same queue.
   */
  private HttpTunnelThread.TunnelState connState = new HttpTunnelThread.TunnelState();

  /**
   * Incremented only in HTTP mode, when update takes a frame; the watchdog compares snapshots
   * taken 5 s apart to detect a stall, and waitForFrame blocks until it changes.
   */
  private int frameCount = 0;
  /**
   * True routes every request through HttpTunnelThread; false uses the direct sockets. Set by the
   * "protocol" parameter, and turned on at runtime by the 'U' test key.
   */
  public boolean httpMode = true;
  private int muxPort = 80;
  private boolean audioEnabled = true;
  /**
   * Set by the 'U' key; the receive loop answers it by sending a fresh batch of initial requests
   * over the tunnel and then clears it.
   */
  private boolean tunnelSwitchPending = false;
  /**
   * HTTP mode only: the number of the last frame handed to the display. canDecodeNext accepts only
   * lastDecodedSeq+1, and establishSession2 seeds it from the server after log-on.
   */
  private int lastDecodedSeq = 0;
  /**
   * True while the head of decodeQueue is out of sequence, so update keeps scheduling repaints
   * until the missing frame arrives.
   */
  private boolean waitingForFrame = false;
  /**
   * Priority of the paint thread, captured on the first update; decode threads run one step below
   * it.
   */
  private int mainPriority = 0;
  /**
   * Static, so it outlives one applet instance in the same VM; set by the 'B' test key, and when
   * set init skips creating the audio player.
   */
  private static boolean restartRequested = false;
  private boolean magnifierEnabled = false;
  /**
   * Magnifier size as fractions of the frame; it is sent only with right-button (meta) mouse
   * events and only when magnifierEnabled.
   */
  private float magnifierWidth = 0.25f;
  private float magnifierHeight = 0.3f;
  /**
   * Magnifier delay in milliseconds, written as an int in each mouse record.
   */
  private long magnifierDelay = 3000L;
  /**
   * Toggled by the 'M' test key; when set, the mouse record carries 1.0 for both magnifier
   * fractions.
   */
  private boolean fullMagnifier = false;

  /**
   * Number of TCP receive threads and length of the per-thread socket, stream and liveness arrays.
   * Threads are named "0".."threadCount-1", and getThreadIndex parses the name back; HTTP mode
   * uses index 0 only.
   */
  public static int threadCount = 3;
  /**
   * Receive buffer requested for each TCP socket through reflection (16 MiB).
   */
  public static int receiveBufferSize = 16*1024*1024;

  private int port;

  // Pseudo-port modes: 0 - direct port only, 1 - mux port required, 2 - direct port with fallback to mux port
  private int pseudoPortMode = PSEUDO_PORTS_OFF;  
  /**
   * Milliseconds the watchdog waits while still connecting in PSEUDO_PORTS_ALLOWED mode before it
   * switches to the mux port.
   */
  private int pseudoPortTimeout = 10000;

  public static int pseudoPortStep = 2;

  public static int maxRetryCount = 4;
  public static int maxBufferedFrames = 8;

  /**
   * Value passed to setTrafficClass on every TCP socket.
   */
  public static int trafficClass = 0x10;

  /**
   * Length of the fpsSamples ring; the mean of the last five per-second Mbps samples feeds
   * peakMbps.
   */
  private int fpsWindowSize = 5;  

  /**
   * Typing consecutive digits whose decimal value equals this number turns on the test-mode key
   * commands in keyPressed.
   */
  private int testUnlockCode = 777;
  private boolean testMode = false;

  /**
   * SO_TIMEOUT on each TCP socket; a read that blocks longer throws, which sends the thread into
   * the reconnect path of connectLoop.
   */
  private int socketTimeoutMs = 2000;

  /**
   * Number of screen requests sent back to back when a session starts, so several responses are in
   * flight at once; set to 5 in HTTP mode and changed by the '+' and '-' test keys.
   */
  public int advanceRequests = 4;
  private static boolean startupFlag = false;
  /**
   * From the "mode" parameter; sendScreenRequest encodes it as a short (Primary 1, Secondary 2,
   * Control 3, Dialog 4, else 0), and "Dialog" makes init reject the magnifier parameters.
   */
  private String displayMode = "Primary";
  private boolean mouseEnabled = true;
  /**
   * Set by localzoom=yes; it enables the toolbar, the zoom buttons and meta-drag panning.
   */
  private boolean localZoom = false;
  /**
   * Set once any displayed decoder reports flag bit 2, and not cleared anywhere in this class; it
   * hides the zoom buttons and blocks panning.
   */
  private boolean zoomLocked = false;


  /**
   * Request codes, each written as a short followed by the session id; one request buffer can hold
   * several such records back to back.
   */
  public static final int REQ_SCREEN = 0;
  public static final int REQ_MOUSE = 1;
  public static final int REQ_SESSION_INFO = 2;
  public static final int REQ_LOG_ON = 3;
  public static final int REQ_LOG_OFF = 4;
  public static final int REQ_CANCEL = 5;
  public static final int REQ_SIMULATE_TIMEOUT = 6;
  public static final int REQ_RESERVED_7 = 7;
  public static final int REQ_FPS_LIMIT = 8;
  public static final int REQ_BENCHMARK = 9;
  public static final int REQ_JPEG_QUALITY = 10;
  public static final int REQ_FLOAT_RATE = 11;
  public static final int REQ_PROGRESSIVE = 12;
  public static final int REQ_SYNC_HTTP = 13;
  public static final int REQ_CLIENT_INFO = 15;
  public static final int REQ_ADVANCED_ENCODING = 16;

  /**
   * Pseudo-port modes that getPort2 and getPathSuffix turn into a target port and path.
   */
  private static final int PSEUDO_PORTS_OFF = 0;
  private static final int PSEUDO_PORTS_REQUIRED = 1;
  private static final int PSEUDO_PORTS_ALLOWED = 2;

  /**
   * Static. True means every thread connects to the same port and first writes its index as one
   * byte; multi_port=yes makes it false, so each thread adds its index to the port and pseudo
   * ports are turned off.
   */
  private static boolean singlePort = true;

  /**
   * One-shot flags set by test keys. The next sendScreenRequest prepends the matching record and
   * clears the flag.
   */
  private boolean simulateTimeoutRequested = false;
  private boolean fpsLimitRequested = false;
  private boolean benchmarkRequested = false;
  private boolean progressiveRequested = false;
  private boolean syncHttpRequested = false;
  private boolean jpegQualityRequested = false;
  private boolean jpegQuality90 = true;
  private boolean advancedEncodingRequested;
  


  /**
   * Sentinel values compared with the leading long of each response: PING_MARKER responses are
   * skipped, and LOG_ACTION_MARKER is followed by a length-prefixed text passed to the page's
   * logAction.
   */
  public static long PING_MARKER = -5913879499330703891L;
  public static long LOG_ACTION_MARKER = -5931894172722287190L;
  
  /**
   * Upper bound on mouse events sent per second while the button state does not change; at 100 Hz,
   * events less than 10 ms apart are dropped. init lowers it to 30 in HTTP mode.
   */
  private int mouseRateHz = 100;


  /**
   * Set by stop and destroy; the receive loops, the watchdog and the timeout thread check it to
   * end.
   */
  private boolean stopped = false;
  /**
   * Id of the frame now displayed, sent in every screen request; -1 means no frame is held (at
   * start and after the connection is lost).
   */
  private volatile int currentFrameId = -1;
  /**
   * Size of the current decoded frame; it sizes the off-screen image and is the denominator when
   * mouse positions are turned into fractions.
   */
  private int frameWidth, frameHeight;
  /**
   * Where the frame was last drawn inside the applet; subtracted from mouse coordinates before
   * they are scaled.
   */
  private int imageOffsetX, imageOffsetY;
  private Integer sessionLock = new Integer(0);

  /**
   * Per-second counters that updateStats turns into FPS and Mbps and then resets.
   */
  private int responsesReceived, bytesReceived;
  private float totalMb = 0;
  private int mouseEventCount;
  private long lastStatsSecond;

  /**
   * Decoder whose frame is on screen; update swaps it for the next queued decoder and returns the
   * old one to requestPool.
   */
  public ScreenCastDecoder currentDecoder = new ScreenCastDecoder();
  /**
   * Decoded frames waiting for update; in HTTP mode insertByFrameId keeps them ordered by frame
   * number.
   */
  private Vector decodeQueue = new Vector();
  /**
   * Idle decoders. Its size limits how many frames can be decoding or queued at once:
   * advanceRequests in TCP mode, 3 in HTTP mode at init.
   */
  private Vector requestPool = new Vector();
  private StatQueue frameStats = new StatQueue();

  /**
   * frameImage holds the decoded frame; magnifiedImage is a scratch copy with the fading hand
   * cursor drawn over it.
   */
  private Image frameImage, magnifiedImage;
  /**
   * Tracks hasScale from the previous update; when it falls from true to false, decodeStartTime is
   * stamped to start a zoomDurationMs fade of the hand cursor.
   */
  private boolean wasDecoding;
  private long decodeStartTime;

  /**
   * Length in milliseconds of the hand-cursor fade used by isTransitioning and drawTransition.
   */
  private long zoomDurationMs = 600L;
  /**
   * Hand-cursor position as fractions of the frame, kept from the last scaling decoder so the fade
   * stays in place.
   */
  private float zoomCenterX, zoomCenterY;
  private int pressX, pressY;
  private boolean mousePressedRecently;

  /**
   * Region of the full source, in frameMax coordinates, requested from the server in every screen
   * request; dragOrigin is its snapshot when a pan drag starts.
   */
  private Rectangle viewRect = new Rectangle();
  private Rectangle dragOrigin = new Rectangle();
  /**
   * Local zoom factor, 1 or more; 1 means the whole source is shown.
   */
  private float zoomFactor = 1.0f;

  private int dragStartX, dragStartY;
  /**
   * Full source size reported by the decoder (format code and variant); 0 until the first frame,
   * which update uses to detect that first frame.
   */
  private int frameMaxWidth, frameMaxHeight;

  /**
   * Fading hand-cursor image, created in run unless oldJava.
   */
  private FadeImages handCursor;

  private boolean connectionLost;
  private boolean connecting = true;

  /**
   * Milliseconds spent connecting or lost before redirecting to restartUrl; the restart_timeout
   * parameter gives it in seconds.
   */
  private int restartTimeoutMs = 10*1000;
  private String restartUrl;
  /**
   * Time the last live connection died; 0 while connected, so it keeps the start of the outage and
   * is not reset by later failures.
   */
  private long lostSince;
  /**
   * Start of the current connect wait, measured by the watchdog for both the pseudo-port switch
   * and the restart redirect.
   */
  private long lastRetryTime = System.currentTimeMillis();

  private Image zoomInIcon, zoomOutIcon;
  private Image zoomOutDisabledIcon;
  private Image homeIcon, homeDisabledIcon;
  private Image maximizeIcon, minimizeIcon;

  /**
   * Toolbar hit boxes, set by drawToolbar and tested by the mouse handlers; they stay empty, so
   * contains returns false, until the toolbar is drawn.
   */
  private Rectangle zoomInBounds = new Rectangle(), zoomOutBounds = new Rectangle(), homeBounds = new Rectangle(), maximizeBounds = new Rectangle();

  /**
   * blinkMessage flips on each status repaint so messages blink; serverBusy is set when the server
   * answers with session id 0.
   */
  private boolean blinkMessage, serverBusy;

  /**
   * Per-thread connection objects indexed by getThreadIndex. In HTTP mode inputs[0] holds the
   * latest tunnel response and is handed over through setInputStream and closeInputStream.
   */
  private Socket sockets[] = new Socket[threadCount];
  private DataInputStream inputs[] = new DataInputStream[threadCount];
  private DataOutputStream outputs[] = new DataOutputStream[threadCount];
  /**
   * Session id returned at log-on and written into every request record; 0 means the server is
   * busy.
   */
  private long sessionId;
  /**
   * True when a valid sessionid parameter was given; a 0 id from the server then triggers a page
   * reload or redirect.
   */
  private boolean hasSessionParam = false;

  /**
   * Original container of the applet, remembered so returnFromFrame can put it back.
   */
  private Container parentContainer;
  /**
   * Reflective calls queued by queueCall from any thread and run at the start of update, so frame
   * reparenting happens on the paint thread.
   */
  private Vector pendingCalls;
  /**
   * Size and title of the Frame opened by the maximize button, from the maxw, maxh and maxtitle
   * parameters.
   */
  private int maxWidth = 970;
  private int maxHeight = 650;
  private String maxTitle = "v-Connect";
  /**
   * Forces a full clear on the next update after the applet returns from its Frame.
   */
  private boolean needsClear;
  /**
   * Suppresses showStatus; the info bar can still show statusText.
   */
  private boolean statusHidden;
  private int startWidth, startHeight;
  /**
   * Rebuilt once per second by updateStats and drawn at the bottom when showInfoBar is set.
   */
  private String statusText;

  /**
   * When set, each screen request carries REQ_SESSION_INFO with clientCapabilities; any connection
   * exception clears it.
   */
  private boolean extraInfoEnabled;
  public static int clientCapabilities = 65536;

  /**
   * Battery display: readBattery runs at most every 10 s, and a negative minute count is shown as
   * charging.
   */
  private boolean batteryMonitor = false;
  private int batteryMinutes;
  private long lastBatteryCheck;
  private InetAddress serverAddress;
  private boolean debugOverlay = false;
  private long fpsStartTime;
  private float totalFrameMb;
  private long lastRequestTime;
  /**
   * Exponential moving averages with weight 0.2 for the new sample, for example 10 ms old and 20
   * ms new gives 12 ms; fpsAverage uses weight 0.5.
   */
  private float encodeMs, decodeMs, fpsAverage;
  private boolean showInfoBar = false;

  /**
   * Frame-interval histogram in milliseconds: 50 bins of 5 ms starting at 0, so intervals of 250
   * ms or more are not counted.
   */
  private Histogram histogram = new Histogram(0, 5, 50);
  private long lastFrameTime;
  /**
   * When set, update sleeps so that frames are at least about 33.3 ms apart; on in HTTP mode and
   * toggled by 'S'.
   */
  private boolean frameRateLimited = false;
  /**
   * Ring of the last fpsWindowSize per-second Mbps values, indexed by fpsSampleIndex.
   */
  private float[] fpsSamples = new float[fpsWindowSize];
  private int fpsSampleIndex;
  private float peakMbps;

  /**
   * Latency probe: started by a mouse press after more than 20 consecutive "Z" frames, and ended
   * by the next non-"Z" frame, which stores the elapsed time in latencyNs.
   */
  private long latencyStartTime;
  private long latencyNs;
  private int consecutiveZ;
  /**
   * Inactivity limits in seconds: the first applies until Continue is pressed and the second after
   * it. Long.MAX_VALUE keeps the warning from ever appearing.
   */
  private long timeoutSeconds = Long.MAX_VALUE;
  private long timeoutSeconds2 = Long.MAX_VALUE;
  /**
   * Seconds before the limit when the warning appears, and also how long the warning waits for an
   * answer.
   */
  private long warningSeconds = 10;
  private Dialog timeoutDialog;
  private Button continueButton, endButton;
  /**
   * Cleared when the warning appears and set by user input or Continue; if still false when the
   * warning expires, the session is closed.
   */
  private boolean userActive;

  private SoundStreamProxy audioPlayer;
  /**
   * REQ_FLOAT_RATE is sent whenever these differ; sentFps starts at -1, so the first screen
   * request carries requestedFps.
   */
  private float requestedFps = 00f, sentFps = -1.0f;

  /**
   * Toggled by 'B'; while set, every update refreshes lastActivityTime, so the inactivity timeout
   * cannot fire.
   */
  private boolean keepAlive;

  /**
   * Mirrors the page's download indicator, which decodeFrame shows or hides from decoder flag bit
   * 16 and only when the state changes.
   */
  private boolean downloadShown;
  /**
   * When audio data arrived without a player; update overlays messages[9] for 4 s after this time.
   */
  private long audioStartTime;
  private boolean audioStarted;

  private Dialog restartDialog;
  private Button restartButton, exitButton;
  /**
   * Started by both constructors; in HTTP mode left-button mouse events are queued to it instead
   * of being built here.
   */
  private TouchEventSender connectionThread;
  /**
   * Debounce state for reportPhysicalSize: the last diagonal computed and when it changed.
   */
  private boolean diagonalPending;
  private double diagonalInches, diagonalTime;
  /**
   * User-visible strings looked up by index; init replaces entry i with the "msg"+i parameter when
   * that parameter is present.
   */
  private String[] messages = {
    "Session has been ended due to user's inactivity",
    "  Connection lost.   Trying to reconnect...",
    "v-Stream server is busy. Trying to reconnect...",
    "Use your right mouse button or use " + (char)0x2318 + " while dragging to pan",
    "v-Stream Client session is about to be ended",
    "Your session is about to be ended due to your inactivity.",
    "Do you want to continue the session?",
    "Yes",
    "No",
    "Upgrade Java Plug-in to have sound, please",
    "Connecting to the server...",
    "v-Stream Client session ended",
    "Restart",
    "End",
    "Interactive session has timed out due to user inactivity",
    "Would you like to Restart or End? ",
  };

  /**
   * Makes redirect act once; later calls return at once.
   */
  private boolean redirected = false;
  private int lastWidth, lastHeight;
  /**
   * Twenty-character strip of per-frame codec symbols; updateStats drops the oldest on the left
   * and appends the newest.
   */
  private String frameStatusChars = "                    ";

  private int previousResponses;
  /**
   * Shared buffer used to build each outgoing request; it is reset and filled only inside
   * synchronized methods.
   */
  private ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
  private DataOutputStream requestStream;
  private boolean tunnelMouse;
  private int lastMouseX = -1;
  private int lastMouseY = -1;
  private boolean mouseDown;
  private long lastMouseEventNs;


  private long lastActivityTime;
  private long lastRecordTime;

  /**
   * True while the applet lives in its own Frame instead of the page.
   */
  private boolean detached;
  private boolean recording, playing;
  /**
   * Mouse presses captured while recording, each stored with the delay since the previous one;
   * EventPlayer replays them.
   */
  private Vector recordedEvents = new Vector();
  private EventPlayer playbackThread;
  /**
   * Consecutive digit key presses read as one decimal number; any other key resets it to 0.
   */
  private int keyDigitBuffer = 0;
  
  /**
   * Counts DecodeThreads that have been constructed and have not yet finished running.
   */
  public int activeThreadCount = 0;


  /**
   * Starts the touch-event sender thread as soon as the applet object is built, before init runs.
   */
  public MesonGLSocketClient()
  {
      connectionThread = new TouchEventSender(connState);
      new Thread(connectionThread).start();
  }

  /**
   * Variant for embedding code that wants the info bar, a hidden browser status and a starting
   * size; it also starts the touch-event sender.
   */
  public MesonGLSocketClient(boolean showInfoBar, boolean statusHidden, int startWidth, int startHeight)
  {
      this.showInfoBar=showInfoBar;
      this.statusHidden=statusHidden; 
      this.startWidth=startWidth;
      this.startHeight=startHeight;     
      connectionThread = new TouchEventSender(connState);
      new Thread(connectionThread).start();
  }

  /**
   * getWidth and getHeight go through getSize, which also exists on 1.1 runtimes.
   */
  public int getWidth()
  {
    return getSize().width;
  }

  public int getHeight()
  {
    return getSize().height;
  }

  public void setShowInfoBar(boolean showInfoBar)
  {
      this.showInfoBar=showInfoBar;
  }

  /**
   * Mode 1 (PSEUDO_PORTS_REQUIRED) connects to muxPort. Modes 0 and 2 connect to the direct port.
   */
  private final int getPort2()
  {
    // Modes not listed here fall through to the direct port.
    switch(pseudoPortMode)
    {
      case PSEUDO_PORTS_OFF:
        return port;
      case PSEUDO_PORTS_REQUIRED:
        return muxPort;
      case PSEUDO_PORTS_ALLOWED:
        return port;
    }
    return port;
  }

  /**
   * In PSEUDO_PORTS_REQUIRED mode the direct port becomes a path segment sent along with muxPort,
   * for example port 8080 gives "/8080"; the other modes add no path.
   */
  private final String getPathSuffix()
  {
    switch(pseudoPortMode)
    {
      case PSEUDO_PORTS_OFF:
        return "";
      case PSEUDO_PORTS_REQUIRED:
        return "/"+port;
      case PSEUDO_PORTS_ALLOWED:
        return "";
    }
    return "";
  }

  /**
   * Background thread in two phases. While connecting it repaints every 500 ms, moves from ALLOWED
   * to REQUIRED pseudo ports after pseudoPortTimeout, and redirects after restartTimeoutMs. Once
   * connected, and only in HTTP mode, it checks every 5 s that frameCount moved and otherwise
   * reloads or redirects. Any exception ends the thread without a message.
   */
  private final void startWatchdog()
  {
    new Thread(
      new Runnable()
      {
        public void run()
        {
          try
          {
            // Starts in the visible blink state, so the connecting message shows on the first
            // repaint.
            blinkMessage = true;
            while(connecting)
            {
              repaint();
              Thread.sleep(500L);
              if(connecting && pseudoPortMode == PSEUDO_PORTS_ALLOWED && System.currentTimeMillis() - lastRetryTime > pseudoPortTimeout)
              {
                System.out.println("Unable to connect on port " + getPort2() + " so switching to pseudoPorts on port " + muxPort);
                pseudoPortMode = PSEUDO_PORTS_REQUIRED;
                // Resetting the retry clock gives the mux port its own full wait before a restart
                // redirect.
                lastRetryTime = System.currentTimeMillis();
              }
              if(restartUrl != null && connecting && System.currentTimeMillis() - lastRetryTime > restartTimeoutMs)
              {
                redirect(restartUrl+"&retry=true");
                break;
              }
            }
            // The loop above also ends on redirect; this phase then still runs, but redirect has
            // set stopped, so the first check returns.
            if(httpMode)
            {
              // The direct port worked, so the fallback is turned off for the rest of the session.
              if(pseudoPortMode == PSEUDO_PORTS_ALLOWED)
              {
                System.out.println("Connected on port " + getPort2() + " so disabling pseudoPorts");
                pseudoPortMode = PSEUDO_PORTS_OFF;
              }
              while(true)
              {
                int lastFrames = frameCount;
                Thread.sleep(5000L);
                if(stopped)
                  return;
                // A benchmark, a frame counter that moved, or an open dialog each count as healthy
                // and skip the restart.
                if (benchmarkRequested)  //Benchmarking is in progress
                    continue;
                if (frameCount!=lastFrames)
                    continue;
                if (restartDialog!=null || timeoutDialog!=null) //Pop-up is shown
                    continue;
                
                // Need to restart session
                if(restartUrl == null)
                  evalJavascript("window.location.reload()");
                else
                  redirect(restartUrl+"&retry=true");
                break;
              }
            }
          }
          catch(Exception ignored)
          {
          }
        }
      }
      ).start();
  }

  /**
   * Navigates the browser once to request, resolved against the document base, for example
   * "page?x=1&retry=true", then calls stop so the receive loops wind down; a malformed URL is
   * printed and the applet still stops.
   */
  private final void redirect(String request)
  {
    if(redirected)
      return;
    redirected = true;
    try
    {
      getAppletContext().showDocument(new URL(getDocumentBase(), request));
    }
    catch(MalformedURLException e)
    {
      e.printStackTrace();
    }
    stop();
  }

  /**
   * Reads the applet parameters, then registers listeners, loads the toolbar icons, fills the
   * decoder pool and sets up audio. Order matters: displayMode must be read before the magnifier
   * parameters (Dialog rejects them), and httpMode must be known before the pool is sized.
   */
  public void init()
  {
      
    oldJava = System.getProperty("java.version").startsWith("1.1");

    if(oldJava)
    {
      System.gc();
      validate();
      show();
    }

    System.err.println("v-Stream Client Applet Version " + version);
    // The value of the reset parameter is read and discarded.
    getParameter("reset");
    String sessionIdString = getParameter("sessionid");
    if(sessionIdString != null)
    {
      try
      {
        sessionId = Long.parseLong(sessionIdString);
        hasSessionParam = true;
      }
      catch(Exception e)
      {
        System.out.println("Invalid value of sessionid parameter: " + sessionIdString);
      }
    }
    String portString = getParameter("port");
    // Without a port parameter the codebase port is used; URL.getPort gives -1 when the URL names
    // no port.
    if(portString == null)
      port = getCodeBase().getPort();
    else
    {
      try
      {
        port = Integer.parseInt(portString);
      }
      catch(Exception e)
      {
        System.out.println("Invalid value of port parameter");
      }
    }
    String muxPortString = getParameter("servermux_port");
    if(muxPortString != null)
    {
      try
      {
        muxPort = Integer.parseInt(muxPortString);
      }
      catch(Exception e)
      {
        System.out.println("Invalid value of servermux_port parameter");
      }
    }
    String pseudoPortString = getParameter("pseudo_port");
    // Pseudo ports only apply when the direct and mux ports differ; any value other than "allow"
    // or "require" leaves them off.
    if(pseudoPortString != null && port != muxPort)
    {
      if("allow".equals(pseudoPortString))
        pseudoPortMode = PSEUDO_PORTS_ALLOWED;
      else if("require".equals(pseudoPortString))
        pseudoPortMode = PSEUDO_PORTS_REQUIRED;
    }
    String singlePortString = getParameter("multi_port");
    if(singlePortString != null)
    {
      // multi_port=yes turns on one port per thread; any other value keeps the shared port.
      singlePort = !singlePortString.equalsIgnoreCase("yes");
    }
    // Per-thread ports cannot be combined with pseudo ports.
    if(!singlePort)
      pseudoPortMode = PSEUDO_PORTS_OFF;
    if(getParameter("mode") != null)
      displayMode = getParameter("mode");
    String mouseEnabledString = getParameter("mouse");
    if(mouseEnabledString != null && mouseEnabledString.equalsIgnoreCase("no"))
      mouseEnabled = false;
    try
    {
      String maxwString = getParameter("maxw");
      if(maxwString != null)
        maxWidth = Integer.parseInt(maxwString);
    }
    catch(Exception e)
    {
      System.out.println("Invalid value of maxw parameter");
    }
    try
    {
      String maxhString = getParameter("maxh");
      if(maxhString != null)
        maxHeight = Integer.parseInt(maxhString);
    }
    catch(Exception e)
    {
      System.out.println("Invalid value of maxh parameter");
    }
    if(getParameter("maxtitle") != null)
      maxTitle = getParameter("maxtitle");
    try
    {
      // timeout sets both limits, and timeout2, read after it, overrides only the second; a bad
      // value leaves the earlier setting in place.
      String timeoutString = getParameter("timeout");
      if(timeoutString != null)
        timeoutSeconds = timeoutSeconds2 = Integer.parseInt(timeoutString);
    }
    catch(Exception e)
    {
      System.out.println("Invalid value of timeout parameter");
    }
    try
    {
      String timeoutString = getParameter("timeout2");
      if(timeoutString != null)
        timeoutSeconds2 = Integer.parseInt(timeoutString);
    }
    catch(Exception e)
    {
      System.out.println("Invalid value of timeout2 parameter");
    }

    String magnifierSize = getParameter("magnifier_width");
    if(magnifierSize != null)
    {
      if(displayMode.equals("Dialog"))
        System.err.println("Magnifier feature is not compatible with Dialog mode");
      else
      {
        try
        {
          // A trailing percent sign is dropped, so "25%" and "25" both give 0.25. Width alone sets
          // a square magnifier, and height given without width sets both.
          if(magnifierSize.endsWith("%"))
            magnifierSize = magnifierSize.substring(0, magnifierSize.length()-1);
          magnifierWidth = Integer.parseInt(magnifierSize) / 100.0f;
          magnifierHeight = magnifierWidth;
          magnifierEnabled = true;
        }
        catch(Exception e)
        {
          System.out.println("Invalid value of magnifier_width parameter");
        }        
      }
    }

    magnifierSize = getParameter("magnifier_height");
    if(magnifierSize != null)
    {
      if(displayMode.equals("Dialog"))
        System.err.println("Magnifier feature is not compatible with Dialog mode");
      else
      {
        try
        {
          if(magnifierSize.endsWith("%"))
            magnifierSize = magnifierSize.substring(0, magnifierSize.length()-1);
          magnifierHeight = Integer.parseInt(magnifierSize) / 100.0f;
          if(!magnifierEnabled)
            magnifierWidth = magnifierHeight;
          magnifierEnabled = true;          
        }
        catch(Exception e)
        {
          System.out.println("Invalid value of magnifier_height parameter");
        }        
      }
    }

    String magnifierDelay = getParameter("magnifier_delay");
    if(magnifierDelay != null)
    {
      if(displayMode.equals("Dialog"))
        System.err.println("Magnifier feature is not compatible with Dialog mode");
      else
      {
        try
        {
          // The delay is read in milliseconds and on its own also turns the magnifier on.
          this.magnifierDelay = Integer.parseInt(magnifierDelay);
          magnifierEnabled = true;
        }
        catch(Exception e)
        {
          System.out.println("Invalid value of magnifier_delay parameter");
        }        
      }
    }

    String protocolString = getParameter("protocol");
    if (protocolString!=null) {
       // Matching ignores case; an unknown protocol prints a warning and keeps HTTP.
       if (protocolString.toLowerCase().equalsIgnoreCase("tcp"))
            httpMode = false;
       else if (protocolString.toLowerCase().equalsIgnoreCase("http"))
            httpMode = true;
       else {
           System.err.println("Invalid command-line parameter -protocol:"+protocolString+" HTTP is used by default.");
           httpMode = true;
       }
    }
    // HTTP defaults: 5 requests ahead, 30 mouse events per second, frame pacing on, and the tunnel
    // queue prepared for connState.
    if (httpMode) {
      advanceRequests = 5;
      mouseRateHz = 30;
      frameRateLimited = true;
      HttpTunnelThread.initQueue(connState);
    }
    try
    {
      String restart = getParameter("restart");
      if(restart != null && !"".equals(restart))
        restartUrl = restart;
      String restartTimeout = getParameter("restart_timeout");
      // Seconds to milliseconds, e.g. 30 gives 30000; a parse failure keeps the URL already read
      // but leaves the default timeout.
      if(restartTimeout != null && !"".equals(restartTimeout))
        restartTimeoutMs = Integer.parseInt(restartTimeout) * 1000;
    }
    catch(Exception e)
    {
      System.out.println("Invalid value of reload_timeout parameter");
    }
    localZoom = "yes".equals(getParameter("localzoom"));
    // Each of msg0..msg15 can replace the matching default string.
    for(int i = 0; i < messages.length; i++)
    {
      String msgString = getParameter("msg" + i);
      if(msgString != null)
        messages[i] = msgString;
    }
    currentFrameId = -1;
    addKeyListener(this);
    addMouseListener(this);
    addMouseMotionListener(this);
    // With zoomFactor 1 this falls below 1.01 and resets the view, to 0x0 here because frameMax is
    // still 0; update repeats it when the first frame arrives.
    zoomBy(1.0f);

    zoomInIcon = Toolkit.getDefaultToolkit().getImage(MesonGLSocketClient.class.getResource("zoomin.png"));
    zoomOutIcon = Toolkit.getDefaultToolkit().getImage(MesonGLSocketClient.class.getResource("zoomout.png"));
    zoomOutDisabledIcon = Toolkit.getDefaultToolkit().getImage(MesonGLSocketClient.class.getResource("zoomoutDisabled.png"));

    homeIcon = Toolkit.getDefaultToolkit().getImage(MesonGLSocketClient.class.getResource("home.png"));
    homeDisabledIcon = Toolkit.getDefaultToolkit().getImage(MesonGLSocketClient.class.getResource("homeDisabled.png"));
    maximizeIcon = Toolkit.getDefaultToolkit().getImage(MesonGLSocketClient.class.getResource("maximize.png"));
    minimizeIcon = Toolkit.getDefaultToolkit().getImage(MesonGLSocketClient.class.getResource("minimize.png"));

    pendingCalls = new Vector();

    // TCP pools advanceRequests decoders (4 by default); HTTP pools a fixed 3, even though
    // advanceRequests becomes 5.
    int count = advanceRequests;
    if (httpMode)
        count = 3;
    for(int i = 0; i < count; i++)
    {
      requestPool.addElement(new ScreenCastDecoder());
    }
    // Audio is skipped on 1.1 runtimes and after a 'B' restart; any setup exception is swallowed.
    if(!oldJava && !restartRequested)
    {
      try
      {
        audioPlayer = new SoundStreamProxy();
        audioPlayer.initLine();
        audioPlayer.init();
      }
      catch(Exception e)
      {
        if(logEnabled)
          e.printStackTrace(System.err);
      }          
    }
  }


  /**
   * Clears the tunnel stop flag, makes thread 0 the active connection and starts it; in TCP mode
   * it also starts threads 1..threadCount-1, each one priority step below the caller. The names
   * "0", "1", ... are what getThreadIndex parses. The watchdog starts last.
   */
  public void start()
  {
    HttpTunnelThread.clearStopped();
    currentFrameId = -1;
    stopped = false;
    requestFocus();

    activeThread = 0;
    Thread thread = new  Thread(this, 0+"");
    thread.setPriority(Thread.currentThread().getPriority()-1);      
    thread.start();
    if (!httpMode) {
      for(int i = 1; i < threadCount; i++)
      {
        Thread t = new Thread(this, i+"");
        t.setPriority(Thread.currentThread().getPriority()-1);      
        t.start();
      }
    }
    System.err.println("v-Stream Client Applet started");
    lastActivityTime = System.currentTimeMillis();

    repaint();
    startWatchdog();
  }
  /**
   * Sets stopped and releases audio; sockets stay open, and each receive loop ends when it next
   * checks the flag.
   */
  public void stop(){
      System.err.println("v-Stream Client Applet stopped");
      stopped = true;
      if(audioPlayer != null){
          audioPlayer.stop();
          audioPlayer = null;
      }
  }
  /**
   * Tries to send log-off first, then stops audio, the warning dialog, the touch sender and the
   * tunnel; the 500 ms sleep gives those threads time to finish.
   */
  public void destroy()
  {
    System.err.println("v-Stream Client Applet destroyed");
    
    try {sendLogRequest(false);}catch(Exception ignored) {}
    stopped = true;
    if(audioPlayer != null)
      audioPlayer.stop();
    if(timeoutDialog != null)
      timeoutDialog.hide();
      if(connectionThread !=null) {
          connectionThread.stop();
      }
    if (httpMode) {
        HttpTunnelThread.stop(this.connState);
    }
    try { Thread.sleep(500L); } catch (Exception e) {}    
      
  }

  /**
   * Thread names "0".."n" map to their index; any other name, such as the paint, decode or
   * watchdog threads, maps to 0.
   */
  private final int getThreadIndex()
  {
    try
    {
      return Integer.parseInt(Thread.currentThread().getName());
    }
    catch(Exception e)
    {
      return 0;
    }
  }

  public void setBatteryMonitor(boolean batteryMonitor)
  {
    this.batteryMonitor = batteryMonitor;    
  }
  public void toggleExtraInfo()
  {
    extraInfoEnabled = !extraInfoEnabled;    
  }

  private final synchronized int getFrameCount()
  {
    return frameCount;    
  }

  private final synchronized void incrementFrameCount()
  {
    frameCount++;    
  }

  /**
   * Called by decodeFrame in HTTP mode after queuing a frame. wait(32) releases the monitor so
   * update can run, and the loop ends once update has taken a frame, limiting how far decoding can
   * run ahead of the display.
   */
  private final synchronized void waitForFrame()
  {
    int lastCount = getFrameCount();
    while (lastCount==getFrameCount()) {
        try
        {
          repaint();
          wait(32);            
        }
        catch(InterruptedException ignored)
        {
        }
    }
  }

  /**
   * Precondition: decodeQueue is not empty. TCP takes frames in arrival order. HTTP accepts only
   * the next number: with lastDecodedSeq 41, a head of 42 is taken and recorded, while 43 sets
   * waitingForFrame and waits.
   */
  private final boolean canDecodeNext()
  {
    waitingForFrame = false;
    if(!httpMode)
      return true;
    int seq = ((ScreenCastDecoder)decodeQueue.firstElement()).getFrameSize();
    if(seq == lastDecodedSeq+1)
    {
      lastDecodedSeq = seq;
      return true;
    }
    waitingForFrame = true;
    return false;
  }

  /**
   * paint delegates to update, which draws directly without AWT's default background clear.
   */
  public void paint(Graphics g){
      update(g);
  }
  /**
   * Runs on the paint thread: it runs queued calls, swaps in the next decoded frame, renders it
   * with the cursor fade, clears the margins, draws the toolbar and status, then paces and
   * schedules the next repaint.
   */
  public void update(Graphics g){

      if (mainPriority == 0)
          mainPriority = Thread.currentThread().getPriority();
      if (logEnabled) {
          System.out.print("*** UPDATE decoders in a queue: ");
          for(int i = 0; i < decodeQueue.size(); i++)
          {
              ScreenCastDecoder decoder = (ScreenCastDecoder)decodeQueue.elementAt(i);
              System.out.print(decoder.getFrameSize()+ " ");
          }
          System.out.println();
      }
      // A falling edge of hasScale starts the cursor fade timer.
      if(wasDecoding && !currentDecoder.hasScale()){
          decodeStartTime = System.currentTimeMillis();
      }
      wasDecoding = currentDecoder.hasScale();
      // Calls queued from other threads run here; their exceptions are printed only when logging.
      while(pendingCalls != null && !pendingCalls.isEmpty()){
          Object[] rec = (Object[])pendingCalls.firstElement();
          pendingCalls.removeElementAt(0);
          try{
              ((Method)rec[0]).invoke(rec[1], (Object[])rec[2]);
          } catch(Exception e){
              if(logEnabled)
                  e.printStackTrace();
          }        
      }
      synchronized(this){
          boolean incomingFrame = false;
          if(!decodeQueue.isEmpty() && canDecodeNext()){
              if(currentDecoder != null){
                  // Returning the old decoder notifies threads blocked in takeRequestDecoder.
                  returnDecoder(currentDecoder);
              }
              currentDecoder = (ScreenCastDecoder)decodeQueue.firstElement();
              decodeQueue.removeElementAt(0);
              frameStats.depart();
              if( httpMode) 
                  incrementFrameCount();
              frameWidth = currentDecoder.getImageWidth();
              frameHeight = currentDecoder.getImageHeight();
              currentFrameId = currentDecoder.getFrameSize();
              // True only for the first frame, whose source size is then known, so the view is
              // reset to cover it.
              incomingFrame = (frameMaxWidth == 0);
              frameMaxWidth = currentDecoder.getFormatCode();
              frameMaxHeight = currentDecoder.getFormatVariant();
              if(incomingFrame)
                  zoomBy(1.0f);
              // 0.8/0.2 blend, for example decodeMs 10 and a new sample of 20 give 12.
              decodeMs = decodeMs * 0.8f + currentDecoder.getElapsedMs() * 0.2f;
              encodeMs = encodeMs * 0.8f + currentDecoder.getTimestamp() * 0.2f;
              // Counts "Z" frames in a row; any other frame ends a pending latency probe and
              // resets the count.
              if(currentDecoder.getCodecLabel().equals("Z")){
                  consecutiveZ++;
              }
              else if(latencyStartTime > 0L){
                  latencyNs = nanoTime() - latencyStartTime;
                  consecutiveZ = 0;
                  latencyStartTime = 0L;
              }
              // With audio on, the audio bytes are passed at display time to keep them in step
              // with the picture; decodeFrame handles the audioEnabled=false case.
              if(audioEnabled && currentDecoder.hasFlagBit128()){
                  if(audioPlayer != null){
                      if (logEnabled && httpMode)
                          System.out.println("*** decoder has "+currentDecoder.getExtraBytes().length+" bytes of AUDIO");
                      audioPlayer.putAudioData(currentDecoder.getExtraBytes());
                  } else if(!audioStarted){
                      audioStartTime = System.currentTimeMillis();
                      audioStarted = true;
                  }
              }
          }
          // The off-screen image is created once the size is known and recreated whenever the
          // frame size changes.
          if(frameImage == null && frameWidth != 0 && frameHeight != 0)
              frameImage = createImage(frameWidth, frameHeight);
          if(frameImage != null)
          {
              int frameImageWidth = frameImage.getWidth(null);
              int frameImageHeight = frameImage.getHeight(null);
              if(frameImageWidth != frameWidth || frameImageHeight != frameHeight){
                  frameImage.flush();
                  frameImage = createImage(frameWidth, frameHeight);
              }
              currentDecoder.paint(frameImage.getGraphics(), 0, 0, 1.0f);
          }
          if(currentDecoder.hasFlagBit4() && oldJava && !audioStarted){
              audioStartTime = System.currentTimeMillis();
              audioStarted = true;
          }
          // audioStartTime starts at 0, so the audio hint shows only during the 4 s after it is
          // set.
          if(System.currentTimeMillis() - audioStartTime < 4000)
              drawMessage(frameImage.getGraphics(), messages[9]);
      }
      // Once a frame carries flag bit 2, zoomLocked stays on for the rest of the applet's life.
      if(currentDecoder.hasFlagBit2())
          zoomLocked = true;
      if(needsClear){
          g.clearRect(0, 0, getWidth(), getHeight());
          needsClear = false;
      }
      if(frameImage != null){
          int ow, oh, x0, y0, cx, cy;
          boolean dimsChanged;
          synchronized(this)
          {
              ow = getWidth();
              oh = getHeight();
              x0 = frameImage.getWidth(null);
              y0 = frameImage.getHeight(null);
              // Horizontally centered with rounding, for example a 1000 px applet and an 800 px
              // frame give 100; the frame is always top-aligned.
              cx = (int)((ow - x0) / 2.0f + 0.5f);
              cy = 0;
              dimsChanged = (ow != lastWidth || oh != lastHeight);
              lastWidth = ow;
              lastHeight = oh;
              // During a scale or fade, the frame is copied into magnifiedImage and the hand drawn
              // over it: at the decoder's point while scaling, otherwise at the stored point with
              // fading alpha.
              if(isTransitioning())
              {
                  int frameImageWidth = frameImage.getWidth(null);
                  int frameImageHeight = frameImage.getHeight(null);
                  if(magnifiedImage == null || frameImageWidth != frameWidth || frameImageHeight != frameHeight)
                  {
                      if(magnifiedImage != null)
                          magnifiedImage.flush();
                      magnifiedImage = createImage(frameWidth, frameHeight);
                  }
                  Graphics overlayGraphics = magnifiedImage.getGraphics();
                  overlayGraphics.drawImage(frameImage, 0, 0, null);
                  boolean showedNextImage = false;
                  if(currentDecoder.hasScale())
                      showedNextImage = drawTransition(overlayGraphics, true);
                  if(!showedNextImage)
                      drawTransition(overlayGraphics, false);
                  g.drawImage(magnifiedImage, cx, cy, null);
              } else
              {
                  g.drawImage(frameImage, cx, cy, null);
              }
          }
          // Margins are cleared when the applet resizes, or on every paint when local zoom is off,
          // since the local zoom toolbar lives in the bottom margin.
          if(dimsChanged || !localZoom){
              int bottomGap = oh - y0 - cy;
              if(bottomGap > 0) 
                  g.clearRect(0, oh - bottomGap, ow, bottomGap);
              g.clearRect(0, 0, cx, oh);
              int rightGap = ow - x0 - cx;
              if(rightGap > 0) 
                  g.clearRect(ow - rightGap, 0, rightGap, oh);
          }
          imageOffsetX = cx;
          imageOffsetY = cy;
          if(localZoom){
            // Decoder flag bit 1 hides the toolbar, so only the bottom margin is cleared.
            if(!currentDecoder.hasFlagBit1())
                drawToolbar(g);
            else {
              int bottomGap = oh - y0 - cy;
              if(bottomGap > 0) 
                  g.clearRect(0, oh - bottomGap, ow, bottomGap);
            }
          }
          // The info bar takes the bottom 30 px from x=10 and shows the last statusText.
          if(showInfoBar)
          {
              int statusX = 10;
              g.clearRect(statusX, oh - 30, ow, 30);
              g.setColor(Color.white);
              g.drawString(statusText, statusX, oh - 10);
          }
      }
      // While connecting, lost, busy or stopped, this redirects after restartTimeoutMs of loss,
      // then sleeps 1 s on the paint thread and repaints, which gives the roughly one-second
      // blink.
      if(connecting || connectionLost || serverBusy || stopped){
          if(restartUrl != null && connectionLost && System.currentTimeMillis() - lostSince > restartTimeoutMs){
              String url = restartUrl;
              if(connecting)
                  url = url+"&retry=true";
              redirect(url);
          }
          if(blinkMessage){
              String m = null;
              // Only one message is shown, by priority: ended without restart, lost, busy,
              // connecting.
              if(stopped && restartUrl == null)
                  m = messages[0];
              else if(connectionLost)
                  m = messages[1];
              else if(serverBusy)
                  m = messages[2];
              else if(connecting)
                  m = messages[10];
              drawMessage(g, m);
          }
          blinkMessage = !blinkMessage;
          try{
              Thread.sleep(1000);
          } catch(Exception ignored) {
          }
          repaint();
      }
      updateStats();
      long ns = nanoTime();
      // Targets 33,333,333 ns between frames (about 30 FPS); if 20 ms have passed it sleeps about
      // 13.3 ms, and it does not sleep when less than 1 ms remains.
      if(frameRateLimited){
          long ns0 = 33333333L - (ns - lastFrameTime);
          if(ns0 > 1000000L){
              try{
                  Thread.sleep(ns0 / 1000000L, (int)(ns0 % 1000000L));
              } catch(InterruptedException ignored) {
              }
          }
          ns = nanoTime();
      }
      // Intervals go into the histogram in milliseconds, starting from the second frame.
      if(lastFrameTime > 0L)
          histogram.add((float)(ns - lastFrameTime) / 1000000f);
      lastFrameTime = ns;
      // Keeps repainting while frames are queued or an out-of-order head is waiting for its
      // predecessor.
      if(!decodeQueue.isEmpty() || waitingForFrame) 
          repaint();
      // The frame timestamp drives audio sync, and playing non-looping audio with fresh frames
      // counts as user activity.
      if(audioPlayer != null && audioPlayer.isPlaying()){
          audioPlayer.setFrameMicrosecondPosition(currentDecoder.getFrameTimestamp());
          if(!audioPlayer.hasLoop() && !currentDecoder.isStale())
              lastActivityTime = System.currentTimeMillis();
      }
      // keepAlive counts every repaint as activity, which keeps the timeout dialog away.
      if(keepAlive)
          lastActivityTime = System.currentTimeMillis();

      reportPhysicalSize();
  }

  /**
   * Uses the pixel diagonal divided by 100, for example 800x600 gives 1000/100 = 10.0, and sends
   * it as a tunnel command once it has stayed the same for more than 1 s, so a resize sends one
   * report.
   */
  private final void reportPhysicalSize()
  {
    double d = Math.sqrt(getWidth() * getWidth() + getHeight() * getHeight()) / 100.0;
    if(d > 0.0f && d != diagonalInches)
    {
      diagonalInches = d;
      diagonalTime = System.currentTimeMillis();
      diagonalPending = true;
    }
    if(diagonalPending && System.currentTimeMillis() - diagonalTime > 1000.0)
    {
      new HttpTunnelThread(connState, getCodeBase().getHost(), getPort2(), getPathSuffix());
      HttpTunnelThread.sendCommand(connState, "physicalsize?diagonal="+d);
      diagonalPending = false;
    }
  }

  /**
   * Draws a yellow box whose left edge is at (width-230)/2, vertically centered, sized to the text
   * plus 20 px; a null message draws nothing.
   */
  private final void drawMessage(Graphics g, String message)
  {
    g.setColor(Color.yellow);
    int x = (getWidth() - 230) / 2;
    int y = getHeight() / 2;
    FontMetrics fm = g.getFontMetrics();
    if(message != null)
    {
      g.fillRect(x, y, fm.stringWidth(message) + 20, 20);
      g.setColor(Color.black);
      g.drawString(message, x + 5, y + 15);
    }
  }

  /**
   * Backslash-escapes single quotes and backslashes so the text can sit inside a single-quoted
   * JavaScript literal, for example it's becomes it\'s; strings without either character are
   * returned as they are.
   */
  private final String escapeQuotes(String s)
  {
    if(s.indexOf("'") == -1 && s.indexOf("\\") == -1)
      return s;
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < s.length(); i++)
    {
      if(s.charAt(i) == '\'' || s.charAt(i) == '\\')
        sb.append("\\");
      sb.append(s.charAt(i));
    }
    return sb.toString();
  }

  /**
   * Reaches the browser's netscape.javascript.JSObject bridge by reflection, so the class loads
   * even when that bridge is absent; getWindow is static, so the invoke target is ignored.
   * Failures are printed only when logging.
   */
  private final void evalJavascript(String s)
  {
    try
    {
      Class clazz = Class.forName("netscape.javascript.JSObject");
      Object o = clazz.getMethod("getWindow", new Class[]{java.applet.Applet.class}).invoke(clazz, new Object[]{this});
      clazz.getMethod("eval", new Class[]{java.lang.String.class}).invoke(o, new Object[]{s});
    }
    catch(Exception e)
    {
      if(logEnabled)
        e.printStackTrace(System.out);
    }
  }

  /**
   * Lays the icons out left to right from x=10 with 5 px gaps, 8 px above the bottom, and records
   * their hit boxes. Zoom-out and home show disabled icons at zoom 1, the zoom controls are left
   * out when zoomLocked, and maximize swaps to minimize while in a Frame.
   */
  private final void drawToolbar(Graphics g)
  {
    int x = 10;
    int y = getHeight()-zoomInIcon.getHeight(null)-8;
    if(!zoomLocked)
    {
      zoomInBounds.setBounds(x, y, zoomInIcon.getWidth(null), zoomInIcon.getHeight(null));
      g.drawImage(zoomInIcon, zoomInBounds.x, zoomInBounds.y, zoomInBounds.width, zoomInBounds.height, null);
      x += zoomInIcon.getWidth(null)+5;
      zoomOutBounds.setBounds(x, y, zoomOutIcon.getWidth(null), zoomOutIcon.getHeight(null));
      if(zoomFactor > 1.0f)
        g.drawImage(zoomOutIcon, zoomOutBounds.x, zoomOutBounds.y, zoomOutBounds.width, zoomOutBounds.height, null);
      else
        g.drawImage(zoomOutDisabledIcon, zoomOutBounds.x, zoomOutBounds.y, zoomOutBounds.width, zoomOutBounds.height, null);
      x += zoomOutIcon.getWidth(null)+5;
      homeBounds.setBounds(x, y, homeIcon.getWidth(null), homeIcon.getHeight(null));

      if(zoomFactor > 1.0f)
        g.drawImage(homeIcon, homeBounds.x, homeBounds.y, homeBounds.width, homeBounds.height, null);
      else
        g.drawImage(homeDisabledIcon, homeBounds.x, homeBounds.y, homeBounds.width, homeBounds.height, null);
      // The step after the home icon uses the zoom-out icon's width.
      x += zoomOutIcon.getWidth(null)+5;
    }
    maximizeBounds.setBounds(x, y, maximizeIcon.getWidth(null), maximizeIcon.getHeight(null));
    if(isInFrame())
      g.drawImage(minimizeIcon, maximizeBounds.x, maximizeBounds.y, maximizeBounds.width, maximizeBounds.height, null);
    else
      g.drawImage(maximizeIcon, maximizeBounds.x, maximizeBounds.y, maximizeBounds.width, maximizeBounds.height, null);
    x += maximizeIcon.getWidth(null)+10;

    // While zoomed, the pan hint is drawn over a 500 px cleared strip to the right of the icons.
    if(!zoomLocked && zoomFactor > 1.0f)
    {
      g.clearRect(x, y, 500, maximizeBounds.height);
      g.drawString(messages[3], x, zoomOutBounds.y+2*zoomOutBounds.height/3);
    }
  }

  /**
   * True while the decoder is scaling or within the fade window; with 600 ms, 300 ms after
   * decodeStartTime gives f=0.5, so true.
   */
  private final boolean isTransitioning()
  {
    if(currentDecoder.hasScale())
      return true;
    float f = (float)(System.currentTimeMillis() - decodeStartTime) / zoomDurationMs;
    if(f >= 0.0f && f < 1.0f){
      return true;
    }
    return false;
  }

  /**
   * alpha runs from 1 to 0 over zoomDurationMs. With drawImage the hand position is taken from the
   * decoder and the hand is drawn even after the fade (alpha 1); without it the stored position is
   * used and false is returned once the fade is over. Positions are fractions times frame size,
   * rounded.
   */
  private final boolean drawTransition(Graphics g, boolean drawImage)
  {
    float alpha = 1.0f;
    float f = (float)(System.currentTimeMillis() - decodeStartTime) / zoomDurationMs;
    if(f >= 0.0f && f < 1.0f)
    {
      alpha = 1.0f - f;
    }
    else if(!drawImage)
      return false;
    if(drawImage)
    {
      zoomCenterX = currentDecoder.getScaleX();
      zoomCenterY = currentDecoder.getScaleY();
    }
    int cx = (int)(frameWidth * zoomCenterX + 0.5f);
    int cy = (int)(frameHeight * zoomCenterY + 0.5f);
    handCursor.drawFaded(g, cx, cy, alpha);
    return true;
  }

  /**
   * Called on every paint: each call shifts one codec symbol into the strip. Once per new
   * wall-clock second it rebuilds statusText from the counters and resets them.
   */
  public void updateStats()
  {
    long now = System.currentTimeMillis() / 1000L;
    if(batteryMonitor && now - lastBatteryCheck > 10)
    {
      readBattery();
      lastBatteryCheck = now;
    }
    String codec = currentDecoder.getCodecLabel();
    if(codec.equals("I"))
      codec = "|";
    else if(codec.equals("LP"))
      codec = "-";
    else if(codec.equals("Z"))
      codec = ".";
    else if(codec.equals("P"))
      codec = ":";
    frameStatusChars = frameStatusChars.substring(1)+codec;
    if(now > lastStatsSecond)
    {
      // Bytes to megabits with 2 decimals, for example 1,310,720 bytes gives 10.0; totalMb then
      // adds that divided by 8 as megabytes.
      float mbps = (int)((float)bytesReceived * 8 / 1024 / 1024 * 100 + 0.5) / 100.f;
      totalMb += mbps / 8;
      float audioMbps = 0.0f;
      if(audioPlayer != null && !audioPlayer.isStopped())
        audioMbps = (int)((float)audioPlayer.getBps() / 10000f)/100f;
      float avgMbps;
      // The first second only sets the baseline; later seconds divide the accumulated megabits by
      // the elapsed seconds.
      if(fpsStartTime == 0L){
        fpsStartTime = now;
        avgMbps = 0.0f;
        totalFrameMb = 0.0f;
      }
      else {
        totalFrameMb += mbps;
        avgMbps = (int)(totalFrameMb / (now - fpsStartTime) * 100 + 0.5) / 100.f;
      }
      // Blends half old and half new; a second with no responses resets the average to 0.
      if(fpsAverage != 0.0f && responsesReceived != 0)
        fpsAverage = fpsAverage * 0.5f + 0.5f * responsesReceived;
      else
        fpsAverage = responsesReceived;
      fpsSamples[fpsSampleIndex] = mbps;
      fpsSampleIndex = (fpsSampleIndex + 1) % fpsWindowSize;
      float sum = 0.f;
      for(int i = 0; i < fpsWindowSize; i++)
        sum += fpsSamples[i];
      float avg = sum / (float)fpsWindowSize;
      // The peak is the highest five-second mean seen, truncated to 2 decimals; 'E' resets it.
      if(avg > peakMbps){
        peakMbps = avg;
        peakMbps = (int)(peakMbps * 100f) / 100f;
      }
      statusText = (httpMode?"http: ":"tcp/ip: ")+frameWidth+"x"+frameHeight+" @ "+(int)(fpsAverage+0.5f)+" FPS  Mbps:"+mbps;
      if(audioMbps > 0.0f)
        statusText += "+"+audioMbps;
      statusText += " Avg.Mbps:"+avgMbps+" Peak Mbps:"+peakMbps;
      statusText += " Frames: "+frameStatusChars+" Enc:"+(int)encodeMs/1000+"ms Dec:"+(int)decodeMs+"ms";
      statusText +=" Ltnc: "+latencyNs / 1000000L+"ms";
      statusText +="  GM:"+currentDecoder.getFrameIndex()+"MB";
      statusText += " Recv.Data:"+(int)totalMb+"MB";
      if(audioMbps > 0.0f && audioPlayer != null){
         statusText += " Buf:"+audioPlayer.getBufferedSeconds()+"s";
      }
      if (httpMode)
        statusText += " Req:"+HttpTunnelThread.getActiveThreads(connState)+"/"+currentDecoder.getExtraCount();

      if(batteryMonitor)
      {
        if(batteryMinutes < 0)
          statusText += "  Battery: Charging";
        else
          statusText += "  Battery: "+batteryMinutes+" Minutes Remaining";
      }
      statusText += "  Applet Version "+version;
      if(!statusHidden)
        showStatus(statusText);
      previousResponses = responsesReceived;
      responsesReceived = 0;
      lastStatsSecond = now;
      mouseEventCount = 0;
      bytesReceived = 0;
    }
  }

  /**
   * Non-modal dialog centered over the applet with the timed-out text and Restart/End buttons,
   * which actionPerformed handles.
   */
  private final void showRestartDialog()
  {
    int dw = 450;
    int dh = 150;
    restartDialog = new Dialog(new Frame(), messages[11], false);
    restartDialog.setLayout(new FlowLayout());
    restartDialog.setSize(dw, dh);
    restartDialog.setResizable(false);
    Point p = getLocationOnScreen();
    p.x += (getWidth() - dw) / 2;
    p.y += (getHeight() - dh) / 2;
    restartDialog.setLocation(p.x, p.y);
    restartDialog.add(new Label(messages[14]));
    restartDialog.add(new Label(messages[15]));
    restartButton = new Button(messages[12]);
    restartButton.addActionListener(this);
    restartDialog.add(restartButton);
    exitButton = new Button(messages[13]);
    exitButton.addActionListener(this);
    restartDialog.add(exitButton);
    restartDialog.show();
  }

  /**
   * Called from the active receive loop. When inactivity passes timeoutSeconds-warningSeconds (300
   * and 10 give 290 s) it shows the warning once and starts a thread that waits warningSeconds,
   * hides it, and, if userActive is still false, offers restart when configured and closes the
   * session.
   */
  private final void showTimeoutDialog()
  {
    int dw = 450;
    int dh = 150;
    if(( System.currentTimeMillis() - lastActivityTime) / 1000L > timeoutSeconds -warningSeconds && timeoutDialog == null)
    {
      timeoutDialog = new Dialog(new Frame(), messages[4], false);
      timeoutDialog.setLayout(new FlowLayout());
      timeoutDialog.setSize(dw, dh);
      timeoutDialog.setResizable(false);
      Point p = getLocationOnScreen();
      p.x +=(getWidth() - dw) / 2;
      p.y +=(getHeight() - dh) / 2;
      timeoutDialog.setLocation(p.x, p.y);
      timeoutDialog.add(new Label(messages[5]));
      timeoutDialog.add(new Label(messages[6]));
      continueButton = new Button(messages[7]);
      continueButton.addActionListener(this);
      timeoutDialog.add(continueButton);
      endButton = new Button(messages[8]);
      endButton.addActionListener(this);
      timeoutDialog.add(endButton);
      timeoutDialog.show();
      userActive = false;
      new Thread(
        new Runnable()
        {
          public void run()
          {
        try
        {
          Thread.sleep(warningSeconds*1000L);
          if(stopped)
            return;
        }
        catch(InterruptedException ignored)
        {
        }
        // The dialog is hidden even if Continue already cleared it; the field is then null, so
        // nothing happens.
        if(timeoutDialog != null)
          timeoutDialog.hide();
        if(!userActive)
        {
          if(restartUrl != null && !stopped)
            showRestartDialog();
          closeSession();
        }
          }
        }
      ).start();
    }
    // While the warning is up and no restart dialog exists, it is kept centered over the applet
    // and raised.
    if(timeoutDialog != null && restartDialog == null)
    {
      Point p = getLocationOnScreen();
      p.x +=(getWidth() - dw) / 2;
      p.y +=(getHeight() - dh) / 2;
      timeoutDialog.setLocation(p.x, p.y);
      timeoutDialog.toFront();
    }
  }

  /**
   * Continue switches to the second timeout and resets the activity clock; End and exit close the
   * window through JavaScript; Restart redirects to restartUrl without the retry flag.
   */
  public void actionPerformed(ActionEvent e)
  {
    if(e.getSource() == continueButton)
    {
      timeoutSeconds = timeoutSeconds2;
      lastActivityTime = System.currentTimeMillis();
      timeoutDialog.hide();
      timeoutDialog = null;
      userActive = true;      
    }
    else if(e.getSource() == endButton)
    {
      evalJavascript("window.close()");
    }
    else if(e.getSource() == exitButton)
    {
      evalJavascript("window.close()");
    }
    else if(e.getSource() == restartButton)
    {
      restartDialog.hide();
      restartDialog = null;
      redirect(restartUrl);
    }
  }

  /**
   * If still running, it calls stop, pauses 500 ms, then destroy (which sends log-off), and
   * repaints so the ended message shows.
   */
  private final void closeSession()
  {
    if(timeoutDialog != null)
    {
      timeoutDialog.hide();
      timeoutDialog = null;
    }
    if(!stopped)
    {
      stop();
      try { Thread.sleep(500L); } catch (Exception e) {}
        destroy();
        repaint();
    }
  }

  /**
   * Reads the first line of /tmp/battery as a minute count. A missing file turns monitoring off
   * for good; other errors leave it on and retry 10 s later.
   */
  private final void readBattery()
  {
    try
    {
      DataInputStream input = new DataInputStream(new FileInputStream("/tmp/battery"));
      try
      {
        batteryMinutes = Integer.parseInt(input.readLine());
      }
      finally
      {
        input.close();
      }
    }
    catch(FileNotFoundException ignored)
    {
      System.err.println("File /tmp/battery not found");
      batteryMonitor = false;
    }
    catch(Exception e)
    {
      if(logEnabled)
        e.printStackTrace(System.err);
    }
  }

  /**
   * Logs on, then reads the 8-byte session id (in HTTP mode from the response sendLogRequest
   * placed in inputs[0]), followed in HTTP mode by the int number of the last frame. A 0 id sets
   * serverBusy, and together with a sessionid parameter it triggers a reload or redirect.
   */
  private final void establishSession2()
  {
    if (logEnabled) System.out.println("establishSession  entered");
    serverBusy = false;
    try
    {
      if (logEnabled) System.out.println("establishSession  writeLogOnOff(true)");
      sendLogRequest(true);
      if (logEnabled) System.out.println("establishSession  writeLogOnOff(true) DONE socketInput[getThreadIndex()]="+inputs[getThreadIndex()]);
      if(inputs[getThreadIndex()] != null){
        sessionId = inputs[getThreadIndex()].readLong();
        if( sessionId == 0L && hasSessionParam )
        {
          // Need to restart session
          if(restartUrl == null)
            evalJavascript("window.location.reload()");
          else
            redirect(restartUrl+"&retry=true");
        }
        if (logEnabled) System.out.println("establishSession  GOT sessionID="+sessionId);      
        if( httpMode  && sessionId!=0L) {
          lastDecodedSeq = inputs[getThreadIndex()].readInt();
          HttpTunnelThread.setLastFrameNo(connState,  lastDecodedSeq);
        }
      }
      if(logEnabled)
        System.out.println("establishSession  sessionID="+sessionId);
      if (httpMode)
        closeInputStream();
      serverBusy = (sessionId == 0L);
      lastActivityTime = System.currentTimeMillis();
    }
    catch(Exception e)
    {
      if(logEnabled)
        e.printStackTrace(System.err);
    }        
  }

  /**
   * Blocks until slot 0 is empty and then installs the stream, so slot 0 holds at most one
   * response at a time; closeInputStream is the matching release.
   */
  public synchronized void setInputStream(DataInputStream in) {
    while (inputs[0]!=null) {
        try {
          wait();
        } catch (InterruptedException e) {
        }
    }
    inputs[0]=in;
    notifyAll();
  }

  /**
   * Closes and empties slot 0 and wakes any thread waiting in setInputStream; an IOException on
   * close is printed and the slot is still cleared.
   */
  private final synchronized void closeInputStream() {
    if (inputs[0]!=null) {
        try {
            inputs[0].close();
        } catch (IOException e) {
          e.printStackTrace(System.out);
        }
    }
    inputs[0]=null;
    notifyAll();
  }

  /**
   * TCP only: index of the connection that carries screen requests, or -1 after it fails, in which
   * case the next thread to get through claims it. Volatile because it is read outside locks.
   */
  private volatile int activeThread;
  /**
   * Per-thread liveness: set after a successful session or read and cleared on an exception; when
   * all entries are false the connection counts as lost.
   */
  private boolean[] threadAlive = new boolean[threadCount];

  /**
   * Each receive thread waits for a non-zero applet size, because screen requests carry that size,
   * resolves the host once and then enters connectLoop.
   */
  public void run()
  {
    while(getWidth() == 0 || getHeight() == 0)
    {
      try
      {
        Thread.sleep(50L);
      }
      catch(InterruptedException ignored)
      {
      }
    }    
    if(handCursor == null && !oldJava)
      handCursor = new FadeImages(Toolkit.getDefaultToolkit().getImage(MesonGLSocketClient.class.getResource("hand_small.png")));
    if (serverAddress==null) {
        try
        {
          serverAddress = InetAddress.getByName(getCodeBase().getHost());
        }
        catch(UnknownHostException e)
        {
          if(logEnabled)
            e.printStackTrace(System.out);
        }
    }
    connectLoop();
  }

  /**
   * Reconnect loop for one thread, running until stopped; in HTTP mode only thread 0 runs. Each
   * pass opens or resets the connection, logs on, sends the first requests, then reads responses
   * until an exception, which tears the connection down and starts the next pass at once.
   */
  public void connectLoop(){
      // Local, so HTTP sends its initial batch once per connectLoop call, even across reconnects.
      boolean firstRequest = false;
      int threadIndex = getThreadIndex();
      if (httpMode && threadIndex > 0){
          return;
      }
      while(!stopped){
          try{
              int port = getPort2();
              // Per-thread ports, for example base 9000 and thread 2 give 9002.
              if(!singlePort) 
                  port += threadIndex;
              if(logEnabled)
                  System.out.println("Thread "+threadIndex+" connects to the server using port "+port+ " "+getWidth()+"x"+getHeight());
              if (!httpMode) {
                  sockets[threadIndex] = new Socket(getCodeBase().getHost(), port);
                  enableKeepAlive(sockets[threadIndex]);
                  setReceiveBuffer(sockets[threadIndex], receiveBufferSize);
                  setSendBuffer(sockets[threadIndex], 8192);
                  setTrafficClassFor(sockets[threadIndex], trafficClass);
                  sockets[threadIndex].setTcpNoDelay(true);
                  sockets[threadIndex].setSoTimeout(socketTimeoutMs);
                  inputs[threadIndex] = new DataInputStream(sockets[threadIndex].getInputStream());
                  outputs[threadIndex] = new DataOutputStream(sockets[threadIndex].getOutputStream());
              }
              else {
                  if (outputs[threadIndex]!=null) 
                    outputs[threadIndex].close();
                  outputs[threadIndex]=null;
                  if (inputs[threadIndex]!=null) 
                    inputs[threadIndex].close();
                  inputs[threadIndex] = null;
                  if (sockets[threadIndex]!=null) 
                    sockets[threadIndex].close();
                  sockets[threadIndex] = null;
                  if (threadIndex>0) 
                    return;
              }
              // On a shared port, each TCP connection first sends its thread index as one byte.
              if(singlePort && !httpMode)
                outputs[threadIndex].write(threadIndex);
              if(logEnabled){
                  System.out.println("Thread "+threadIndex+" socketInput="+inputs[threadIndex]);
              }
              if(logEnabled)
                System.out.println("Thread "+threadIndex+" calls establishSession()");
              // An HTTP log-on without a session runs outside the lock; otherwise log-ons happen
              // one at a time under this monitor.
              if (httpMode &&  sessionId==0L){
                  establishSession2();
              } else {
                  synchronized(this){
                      establishSession2();
                  }
              }
              connectionLost = false;
              lostSince = 0L;
              // A busy server is shown, then retried after 2 s with a new connection pass.
              if(serverBusy){
                repaint();
                Thread.sleep(2000L);
                continue;
              }
              if(!httpMode){
                  synchronized(this){
                      if(activeThread == -1){
                          activeThread = threadIndex;
                          if(logEnabled)
                            System.out.println("***** Switched to thread "+activeThread);
                      }
                      threadAlive[threadIndex] = true;
                  }                
              }
              if (httpMode) {
                      if (!firstRequest){
                          sendInitialRequests();
                          firstRequest = true;
                      }
              } else {
                  // The active thread fills the pipeline with advanceRequests screen requests; the
                  // other threads only send an idle REQ_CANCEL.
                  if(threadIndex == activeThread)  
                    sendInitialRequests();
                  else
                    sendIdleRequest();
              }
              while(!stopped){
                  // Only the active thread checks the inactivity timeout, so one warning appears.
                  if(activeThread ==  threadIndex && timeoutDialog == null)
                      showTimeoutDialog();
                  if(tunnelSwitchPending && httpMode){
                      sendInitialRequests();
                      tunnelSwitchPending = false;
                  }
                  // Every response starts with a long: 0 means busy, the two markers are control
                  // messages, anything else is followed by frame data.
                  long gotSessionId = inputs[threadIndex].readLong();
                  threadAlive[threadIndex] = true;
                  if(logEnabled)
                    System.out.println("runTCP gets RESPONSE sessionID="+gotSessionId);
                  if(gotSessionId == 0L){
                    serverBusy = true;
                    // Throwing moves to the catch block, which closes this connection and tries
                    // again.
                    throw new Exception("Server is busy");			
                  }
                  // With stopped set, continue reaches the loop test and leaves.
                  if(stopped)
                    continue;
                  if(gotSessionId == PING_MARKER)
                      continue; // ping
                  if(gotSessionId == LOG_ACTION_MARKER){
                      // received action event to update a log by javascript command
                      int len = inputs[threadIndex].readShort();
                      byte[] data = new byte[len];
                      inputs[threadIndex].readFully(data);
                      String txt = escapeQuotes(new String(data));
                      evalJavascript("logAction('"+txt+"')");
                      continue;
                  }
                  if(!httpMode)
                  {
                        // After the active thread died, the first TCP thread to get a response
                        // takes over, re-primes with initial requests and goes back to reading.
                        synchronized(this){
                            if(activeThread == -1){
                              activeThread = threadIndex;
                              if(logEnabled)
                                System.out.println("***** Switched to thread "+activeThread);
                              sendInitialRequests();
                              continue;
                            }
                        }
                  }                
                  // Standby TCP threads keep their link busy every ~333 ms with an idle request,
                  // or with a screen request if they became active during the sleep.
                  if(!httpMode && threadIndex != activeThread){
                    Thread.sleep(333L);
                    if(threadIndex != activeThread)
                      sendIdleRequest();
                    else
                      sendScreenRequestNow();
                    continue;
                  }
                  if(lastRequestTime != 0L){
                      long ms = System.currentTimeMillis() - lastRequestTime;
                      if(logEnabled && ms > 1000L)
                        System.out.println("Waiting for response for "+ms+" ms");
                  }
                  // In TCP mode the next screen request leaves before this frame is read, so a
                  // request is always outstanding while decoding.
                  if (!httpMode)
                    sendScreenRequestNow();
                  if(stopped)
                    continue;
                  // The pool decoder is taken here, so the loop blocks when all are busy, and the
                  // decoding runs on a DecodeThread.
                  if (httpMode) {
                      final ScreenCastDecoder nextDecoder = takeRequestDecoder();
                      Thread decodeThread = new DecodeThread(nextDecoder, inputs[0]);
                      decodeThread.start();
                  } else {
                      readFrame(inputs[threadIndex]);
                      repaint();
                  }
                  // Releases the response slot and sends the next request, whose response becomes
                  // the new inputs[0].
                  if (httpMode){
                      closeInputStream();
                      sendScreenRequestNow();
                    }
                  // The first complete response ends the connecting state and with it the
                  // watchdog's first phase.
                  connecting = false;
                  responsesReceived++;
              }
          } catch(Exception e){
            // Teardown: close this thread's streams, mark it dead, give up the active role, and
            // when no thread is alive mark the connection lost.
            extraInfoEnabled = false;
            try {
                if (httpMode)
                    closeInputStream();
                else {
                    if (outputs[threadIndex]!=null) 
                      outputs[threadIndex].close();
                    outputs[threadIndex]=null;
                    if (inputs[threadIndex]!=null) 
                      inputs[threadIndex].close();
                    inputs[threadIndex] = null;
                    if (sockets[threadIndex]!=null) 
                      sockets[threadIndex].close();
                    sockets[threadIndex] = null;
                }
            } catch (Exception ee) {
                if(logEnabled)
                    ee.printStackTrace(System.out);
            }
            threadAlive[threadIndex] = false;
            if(logEnabled) {
                System.out.println("Exception caught in runTCP threadIndex="+threadIndex);
                e.printStackTrace(System.out);
            }
            if(threadIndex == activeThread && !httpMode)
              activeThread = -1;
            boolean bothDead = true;
            for(int i = 0; i < threadCount; i++)
            {
                if(threadAlive[i]){
                    bothDead = false;
                    break;
                }
            }
            if(bothDead){
              connectionLost = true;
              if(lostSince == 0L)
                lostSince = System.currentTimeMillis();
              // After a total loss, the zoom and frame id are reset, so the next screen request
              // carries -1 and a 1.0 zoom.
              zoomFactor = 1.0f;
              currentFrameId = -1;

                if (logEnabled)
                    if (e.getMessage()!=null)
                        if (!e.getMessage().startsWith("Connection"))
                            System.out.println(e.getMessage());

              repaint();
            }
          }
    }    
  }

  /**
   * Sends advanceRequests screen requests 100 ms apart: the first carries frame id -1 and the rest
   * 0, and only the last is sent with sendNow. HTTP waits another second afterwards.
   */
  private final void sendInitialRequests() throws Exception {
      currentFrameId = -1;
      for (int i=0; i<advanceRequests; i++) {
        boolean last = (i>=(advanceRequests-1));
        sendScreenRequest(last);
        currentFrameId = 0;
        Thread.sleep(100L);
      }
      if(httpMode)
        Thread.sleep(1000L);
  }

  private final synchronized void sendScreenRequestNow() throws IOException {
    sendScreenRequest(true);
  }
  /**
   * TCP only: writes a REQ_CANCEL record on the caller's own connection.
   */
  private final synchronized void sendIdleRequest() throws IOException
  {
    if (httpMode) return;
    int threadIndex = getThreadIndex();
      outputs[threadIndex].writeShort(REQ_CANCEL);
      outputs[threadIndex].writeLong(sessionId);
  }
  /**
   * Builds one request: the pending one-shot records in a fixed order, then REQ_SCREEN with
   * display mode, applet size, frame id, zoom and view rectangle. HTTP sends it through a new
   * tunnel thread and stores the response stream in inputs[0]; TCP writes and flushes it on the
   * caller's connection.
   */
  private final synchronized void sendScreenRequest(boolean sendNow) throws IOException {
    requestBuffer.reset();
    requestStream = new DataOutputStream(requestBuffer);

    if(extraInfoEnabled){
       requestStream.writeShort(REQ_SESSION_INFO);
       requestStream.writeLong(sessionId);
       requestStream.writeInt(clientCapabilities);
    }
    if(oldJava && !sentClientInfo){
       requestStream.writeShort(REQ_CLIENT_INFO);
       requestStream.writeLong(sessionId);
      sentClientInfo = true;
    }
    if (benchmarkRequested){
        requestStream.writeShort(REQ_BENCHMARK);
        requestStream.writeLong(sessionId);
        benchmarkRequested = false;
        System.out.println("Request to start/stop benchmarking is sent...");
    }
    if (progressiveRequested){
        requestStream.writeShort(REQ_PROGRESSIVE);
        requestStream.writeLong(sessionId);
        progressiveRequested = false;
        System.out.println("Request for progressive encoding is sent...");
    }
    if (syncHttpRequested){
        requestStream.writeShort(REQ_SYNC_HTTP);
        requestStream.writeLong(sessionId);
        syncHttpRequested = false;
        System.out.println("Request for sync HTTP response is sent...");
    }
    if (advancedEncodingRequested){
        requestStream.writeShort(REQ_ADVANCED_ENCODING);
        requestStream.writeLong(sessionId);
        advancedEncodingRequested = false;
        System.out.println("Request for advanced encoding is sent...");
    }
    if (jpegQualityRequested){
        requestStream.writeShort(REQ_JPEG_QUALITY);
        requestStream.writeLong(sessionId);
        jpegQualityRequested = false;
    }
    if (simulateTimeoutRequested){
        requestStream.writeShort(REQ_SIMULATE_TIMEOUT);
        requestStream.writeLong(sessionId);
        simulateTimeoutRequested = false;
        System.out.println("Request to simulate time-out is sent...");
    }
    if (fpsLimitRequested){
        requestStream.writeShort(REQ_FPS_LIMIT);
        requestStream.writeLong(sessionId);
        fpsLimitRequested = false;
        System.out.println("Request to switch FPS limiting is sent...");
    }
    // Exact float comparison; the first request sees 0 against -1 and always includes the rate.
    if (requestedFps!=sentFps){
      requestStream.writeShort(REQ_FLOAT_RATE);
      requestStream.writeLong(sessionId);
      requestStream.writeFloat(requestedFps);
      sentFps = requestedFps;
    }
    requestStream.writeShort(REQ_SCREEN);
    requestStream.writeLong(sessionId);
    if(displayMode.equals("Primary"))
      requestStream.writeShort(1);
    else if(displayMode.equals("Secondary"))
      requestStream.writeShort(2);
    else if(displayMode.equals("Control"))
      requestStream.writeShort(3);
    else if(displayMode.equals("Dialog"))
      requestStream.writeShort(4);
    else
      requestStream.writeShort(0);
    // writeShort keeps the low 16 bits of each value.
    requestStream.writeShort(getWidth());
    requestStream.writeShort(getHeight());
    requestStream.writeInt(currentFrameId);
    requestStream.writeFloat(zoomFactor);
    requestStream.writeShort(viewRect.x);
    requestStream.writeShort(viewRect.y);
    requestStream.writeShort(viewRect.width);
    requestStream.writeShort(viewRect.height);
    requestStream.close();
    if (httpMode) {
        if (logEnabled)
            System.out.println("----------------- Screen request sent ");
        inputs[0] = new HttpTunnelThread(connState, getCodeBase().getHost(), getPort2(), getPathSuffix()) 
                                        .receive(requestBuffer.toByteArray(), sendNow);
        if (logEnabled && sendNow)
            System.out.println("----------------- Screen response got ");
    } else {
            int threadIndex = getThreadIndex();
            outputs[threadIndex].write(requestBuffer.toByteArray());
            flushOutput(threadIndex);
    }
    lastRequestTime = System.currentTimeMillis();
  }

  /**
   * x and y are fractions of the frame. HTTP left-button events go to the touch sender queue.
   * Otherwise one record is built: REQ_MOUSE and session id (TCP only), x, y, a press byte, a
   * magnifier byte, width and height fractions, and the delay as an int.
   */
  private final synchronized void sendMouse(float x, float y, boolean pressed, boolean isRightButton) throws IOException
  {
    if (httpMode && connectionThread != null && !isRightButton){
        connectionThread.enqueue(x, y, pressed);
        return;
    }
    requestBuffer.reset();
    requestStream = new DataOutputStream(requestBuffer);
    if (!httpMode) {
        requestStream.writeShort(REQ_MOUSE);
        requestStream.writeLong(sessionId);
    }
    requestStream.writeFloat(x);
    requestStream.writeFloat(y);
    requestStream.write(pressed ? 1 : 0);
    if(isRightButton)
      tunnelMouse = true;
    else
      tunnelMouse = false;
    // Magnifier parameters are active only for right-button (meta) events.
    boolean sendMagnifierParams = magnifierEnabled && tunnelMouse;
    requestStream.write(sendMagnifierParams ? 1 : 0);
    requestStream.writeFloat(fullMagnifier ? 1.0f : magnifierWidth);
    requestStream.writeFloat(fullMagnifier ? 1.0f : magnifierHeight);
    requestStream.writeInt((int)magnifierDelay);
    requestStream.close();
    if (!httpMode) {
        // TCP prefers a live connection other than the active one, so mouse traffic does not queue
        // behind screen data, then falls back to any live connection; with none alive the event is
        // dropped.
        for(int i = 0; i < threadCount; i++)
        {
          if(outputs[i] != null && threadAlive[i] && i != activeThread){
            outputs[i].write(requestBuffer.toByteArray());
            outputs[i].flush();
            return;
          }
        }
        synchronized(this){
            for(int i = 0; i < threadCount; i++)
            {
              if(outputs[i] != null && threadAlive[i]){
                outputs[i].write(requestBuffer.toByteArray());
                outputs[i].flush();
                return;
              }
            }
        }
    }
    else {
        new HttpTunnelThread(connState).startRequest(requestBuffer.toByteArray(), "tunnelMouse");
    }
  }

  /**
   * TCP log-off is written and flushed on every open connection. Log-on, and log-off over HTTP,
   * build one record: HTTP sends it directly and keeps the response in inputs[0] for
   * establishSession2, and TCP writes it on the caller's connection.
   */
  private final synchronized void sendLogRequest(boolean logOn) throws IOException
  {
    requestBuffer.reset();
    requestStream = new DataOutputStream(requestBuffer);
    int threadIndex = getThreadIndex();
    if (!logOn && !httpMode) {
        for(int i = 0; i < threadCount; i++){
            if(outputs[i] != null){
              outputs[i].writeShort(REQ_LOG_OFF);
              outputs[i].writeLong(sessionId);
              outputs[i].flush();
            }
        }
        return;
    } else {
        requestStream.writeShort(logOn ? REQ_LOG_ON : REQ_LOG_OFF);
        requestStream.writeLong(sessionId);
    }
    requestStream.close();
    if (httpMode) {
        HttpTunnelThread tt = new HttpTunnelThread(connState, getCodeBase().getHost(), getPort2(), getPathSuffix());
        inputs[0] = tt.requestDirect(requestBuffer.toByteArray(), "tunnel");
    } else
        outputs[threadIndex].write(requestBuffer.toByteArray());
  }

  private final void flushOutput(int threadIndex) throws IOException {
      outputs[threadIndex].flush();
  }

  /**
   * Polls every 16 ms until a decoder is free; wait releases the monitor so returnDecoder can add
   * one. Decoders are handed out first in, first out.
   */
  private final synchronized ScreenCastDecoder takeRequestDecoder()
  {
    while(requestPool.isEmpty())
    {
      try
      {
        wait(16);
      }
      catch(InterruptedException ignored)
      {
      }
    }
    ScreenCastDecoder decoder = (ScreenCastDecoder)requestPool.firstElement();
    requestPool.removeElementAt(0);
    return decoder;
  }

  private final synchronized void returnDecoder(ScreenCastDecoder decoder)
  {
    requestPool.addElement(decoder);
    notifyAll();
  }

  private final void readFrame(DataInputStream in) throws Exception
  {
      decodeFrame(null, in);
  }

  /**
   * Decodes one response body into the given decoder or a pooled one. Failures, header-only
   * responses and zero-byte results return it to the pool; anything else is queued for update. It
   * also shows or hides the page download indicator, and in HTTP mode blocks until a frame has
   * been displayed.
   */
  private final void decodeFrame(ScreenCastDecoder decoder, DataInputStream in) throws Exception
  {
      ScreenCastDecoder nextDecoder = decoder;
      if(nextDecoder == null)
          nextDecoder = takeRequestDecoder();

      nextDecoder.setVerbose(logEnabled);
      if (logEnabled&&httpMode)
          System.out.println("*** start decoder");
      int totalBytes;
      try
      {
        totalBytes = nextDecoder.decodeFrame(in, false);
      }
      catch(Exception ex)
      {
        returnDecoder(nextDecoder);
        throw ex;
      }
      if (logEnabled&&httpMode)
          System.out.println("*** ended decoder");

      // Audio is handled here only when audioEnabled is false; otherwise update does it at display
      // time.
      boolean playAudio = !audioEnabled && nextDecoder.hasFlagBit128();
      if(playAudio)
      {
        if(audioPlayer != null)
        {
          if (logEnabled&&httpMode)
                System.out.println("*** decoder has "+nextDecoder.getExtraBytes().length+" bytes of AUDIO");
            audioPlayer.putAudioData(nextDecoder.getExtraBytes());
        } else if(!audioStarted){
          audioStartTime = System.currentTimeMillis();
          audioStarted = true;
        }
      }
      bytesReceived += totalBytes;
      if(nextDecoder.isHeaderOnly()){
        returnDecoder(nextDecoder);
        return;
      }
      // A zero-byte decode counts as a stream error, so the connection is restarted.
      if(totalBytes == 0){
    returnDecoder(nextDecoder);
    throw new IOException("Decoder error");
      }
      frameStats.arrive();
      if( httpMode ){
          insertByFrameId(decodeQueue, nextDecoder);
      } else {
        decodeQueue.addElement(nextDecoder);
      }
      if (logEnabled&&httpMode)
          System.out.println("*** ended decoder added to queue "+nextDecoder.getFrameSize());
      if(nextDecoder.hasFlagBit16())
      {
          if(!downloadShown)
          {
             evalJavascript("showDownload()");
             downloadShown = true;
          }
      }
      else if(downloadShown)
      {
          evalJavascript("hideDownload()");
          downloadShown = false;
      }
      if (httpMode) {
          if (logEnabled)
            System.out.println("*** repaintRepeat() called");
          waitForFrame();
      }

  }

  /**
   * Inserts before the first strictly larger id, so equal ids keep their arrival order; for
   * example 5,7,9 with 8 inserted gives 5,7,8,9.
   */
  private final synchronized void insertByFrameId(Vector queue, ScreenCastDecoder decoder)
  {
    int frameId = decoder.getFrameSize();
    if (queue.size() == 0){
        queue.addElement(decoder);
    } else {
        for( int i=0; i<queue.size(); i++){
            ScreenCastDecoder dec = (ScreenCastDecoder) queue.elementAt(i);
            if (dec.getFrameSize()>frameId) {
                queue.insertElementAt(decoder,i);
                return;
            }
        }
        queue.addElement(decoder);
    }
  }

    @Override
    public void mouseClicked(MouseEvent e) {}

    /**
     * Ignored while lost. Hit tests run in the order maximize, zoom in, zoom out, home, and the
     * zoom buttons are inert under decoder flag bit 1. A meta press with local zoom starts a pan;
     * anything else is forwarded as a press.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        mousePressedRecently = false;
        if (connectionLost)
            return;

        if(maximizeBounds.contains(e.getX(), e.getY()))
        {
            if(isInFrame())
                returnFromFrame();
            else
                moveToDialog(maxTitle, maxWidth, maxHeight);
            return;
        }
        if(zoomInBounds.contains(e.getX(), e.getY()) && !currentDecoder.hasFlagBit1())
        {
            // 1.414 is about the square root of 2, so two clicks about double the zoom.
            zoomBy(1.414f);
            return;
        }
        if(zoomFactor > 1.0f && zoomOutBounds.contains(e.getX(), e.getY()) && !currentDecoder.hasFlagBit1())
        {
            zoomBy(1/1.414f);
            return;
        }
        if(zoomFactor > 1.0f && homeBounds.contains(e.getX(), e.getY()) && !currentDecoder.hasFlagBit1())
        {
            resetZoom();
            return;
        }
        if(e.isMetaDown() && localZoom && !zoomLocked)
        {
            dragStartX = e.getX();
            dragStartY = e.getY();
            dragOrigin.setBounds(viewRect);
        }
        else
            handleMouse(e, true);
    }

    /**
     * Releases over the zoom buttons are swallowed, so a toolbar click does not reach the server.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        mousePressedRecently = false;
        if (connectionLost)
            return;
        if(zoomInBounds.contains(e.getX(), e.getY()) && !currentDecoder.hasFlagBit1())
            return;
        if(zoomOutBounds.contains(e.getX(), e.getY()) && !currentDecoder.hasFlagBit1())
            return;
        handleMouse(e, false);
    }

    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseExited(MouseEvent e) {}

    /**
     * Moves are forwarded as unpressed events; the press anchor follows the pointer once it strays
     * more than 40 px.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
        if(!mousePressedRecently || Math.abs(pressX - e.getX()) > 40 || Math.abs(pressY - e.getY()) > 40)
        {
            pressX = e.getX();
            pressY = e.getY();
        }
        handleMouse(e, false);
    }

    /**
     * Meta drags with local zoom pan the view; other drags are forwarded as pressed moves.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        mousePressedRecently = false;
        if (connectionLost)
            return;
        if(zoomInBounds.contains(e.getX(), e.getY()) && !currentDecoder.hasFlagBit1())
            return;
        if(zoomOutBounds.contains(e.getX(), e.getY()) && !currentDecoder.hasFlagBit1())
            return;
        if(e.isMetaDown() && localZoom && !zoomLocked)
            dragViewport(e);
        else
            handleMouse(e, true);
    }

    /**
     * Drops events closer than 1/mouseRateHz when the button state is unchanged, while state
     * changes always pass. It turns the position into frame fractions (offset 100, x 500, frame
     * 800 gives 0.5) and sends it; a send failure marks the connection lost. Before the first
     * frame frameWidth is 0, and float division then gives infinity or NaN instead of throwing.
     */
    private final void handleMouse(MouseEvent e, boolean pressed){
    if(!mouseEnabled)
      return;
    if(pressed && !mouseDown && consecutiveZ > 20)
      latencyStartTime = nanoTime();    
    long ns = nanoTime();
    if(ns - lastMouseEventNs < 1000000000L / mouseRateHz && pressed == mouseDown)
      return;
    lastMouseEventNs = ns; 
    if(pressed || e.isMetaDown())
    {
      lastActivityTime = System.currentTimeMillis();
      userActive = true;
    }
    int x2 = e.getX() - imageOffsetX;
    int y2 = e.getY() - imageOffsetY;
    float xRel = (float)x2 / frameWidth;
    float yRel = (float)y2 / frameHeight;
    boolean success = false;
    try
    {
      mouseEventCount++;
      sendMouse(xRel, yRel, pressed, e.isMetaDown());
      success = true;
      if(pressed && recording)
      {
        long t = nowMicros();
        recordedEvents.addElement(new RecordedEvent(xRel, yRel, pressed, t - lastRecordTime));
        lastRecordTime = t;
      }
    }
    catch(Exception ignored)
    {
    }
    if(!success)
    {
      connectionLost = true;
      if(lostSince == 0L)
        lostSince = System.currentTimeMillis();
      repaint();
    }
    lastMouseX = x2;
    lastMouseY = y2;
    mouseDown = pressed;
  }

  /**
   * The delta from the drag start is applied to the view saved at mouse-down, so panning does not
   * drift.
   */
  private final void dragViewport(MouseEvent e)
  {
    int dx = e.getX() - dragStartX;
    int dy = e.getY() - dragStartY;
    panViewport(dx, dy);
  }

  /**
   * Scales screen pixels to source units by view size over frame size (400 over 800 makes a 100 px
   * drag 50 units; the compound assignment truncates to int) and clamps the view inside
   * 0..frameMax minus the view size.
   */
  private final void panViewport(int dx, int dy)
  {
    dx *= (float)dragOrigin.width / frameWidth; // dx, dy in view coords
    dy *= (float)dragOrigin.height / frameHeight;
    viewRect.x = dragOrigin.x - dx;
    if(viewRect.x < 0)
      viewRect.x = 0;
    if(viewRect.x + viewRect.width >= frameMaxWidth)
      viewRect.x =  frameMaxWidth - viewRect.width;
    viewRect.y = dragOrigin.y - dy;
    if(viewRect.y < 0)
      viewRect.y = 0;
    if(viewRect.y + viewRect.height >= frameMaxHeight)
      viewRect.y =  frameMaxHeight - viewRect.height;
  }

  /**
   * Scales the zoom around the current view center; a product below 1.01 resets. With a 1600x1200
   * source and factor 1.414 the view becomes 1132x849 at 234,176. Only the low edges are clamped
   * here.
   */
  private final void zoomBy(float f)
  {
    if(zoomFactor * f < 1.01)
    {
      resetZoom();
      return;
    }
    int cx = viewRect.x + viewRect.width / 2;
    int cy = viewRect.y + viewRect.height / 2;
    zoomFactor *= f;
    viewRect.width = (int)(frameMaxWidth / zoomFactor + 0.5f);
    viewRect.height = (int)(frameMaxHeight / zoomFactor + 0.5f);
    viewRect.x = cx - viewRect.width / 2;
    if(viewRect.x < 0)
      viewRect.x = 0;
    viewRect.y = cy - viewRect.height / 2;
    if(viewRect.y < 0)
      viewRect.y = 0;
  }

  /**
   * Shows the whole source: zoom 1 and the view equal to the full source size.
   */
  private final void resetZoom()
  {
    zoomFactor = 1.0f;
    viewRect.x = 0;
    viewRect.y = 0;
    viewRect.width = frameMaxWidth;
    viewRect.height = frameMaxHeight;
  }  

  /**
   * Queues showInFrame by reflection so the reparenting runs in the next update on the paint
   * thread; lookup failures are ignored.
   */
  public void moveToDialog(String title, int width, int height)
  {
    try
    {
      queueCall(getClass().getMethod("showInFrame", new Class[]{java.lang.String.class, java.lang.Integer.TYPE, java.lang.Integer.TYPE}), this, new Object[]{title, new Integer(width), new Integer(height)});
    }
    catch(Exception ignored)
    {
    }
  }

  /**
   * Remembers the original parent once, opens a Frame centered on screen, and adds the applet to
   * it, which takes it out of the page; closing the window calls returnFromFrame.
   */
  public void showInFrame(String title, int width, int height)
  {
    if(detached)
      return;
    if(parentContainer == null)
      parentContainer = getParent();
    Frame frame = new Frame(title);
    frame.setSize(width, height);
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    frame.setLocation((d.width-width)/2, (d.height-height)/2);
    frame.add(this);
    frame.addWindowListener(this);
    frame.show();
    detached = true;
  }

  public boolean isInFrame()
  {
    return detached;
  }

  /**
   * Queues returnFromFrame to run on the paint thread.
   */
  public void closeDialog()
  {
    try
    {
      queueCall(getClass().getMethod("returnFromFrame", new Class[]{}), this, new Object[]{});
    }
    catch(Exception ignored)
    {
    }
  }

  /**
   * Puts the applet back in its original container, revalidates it, disposes the Frame and asks
   * for a full clear.
   */
  public void returnFromFrame()
  {
    if(!detached)
      return;
    Container parentWindow = getParent();
    if(parentContainer != null)
    {
      parentContainer.add(this);
      parentContainer.invalidate();
      parentContainer.validate();
    }
    if(parentWindow instanceof Frame)
      ((Frame)parentWindow).dispose();
    detached = false;
    needsClear = true;
  }

  public void windowActivated(WindowEvent e) {}
  public void windowClosed(WindowEvent e) {}

  public void windowClosing(WindowEvent e)
  {
    returnFromFrame();
  }

  public void windowDeactivated(WindowEvent e) {}
  public void windowDeiconified(WindowEvent e) {}
  public void windowIconified(WindowEvent e) {}
  public void windowOpened(WindowEvent e) {}

  /**
   * Entries are {method, target, args}, run in order at the start of update.
   */
  public void queueCall(Method m, Object obj, Object[] args)
  {
      pendingCalls.addElement(new Object[]{m, obj, args});
  }

    /**
     * Every key press is forwarded as a tunnel command with its key code and character code.
     * Digits build keyDigitBuffer (7, 77, 777), and reaching testUnlockCode turns on test mode,
     * which enables the letter commands below.
     */
    @Override
    public void keyPressed(KeyEvent e) {
        String msg = "keypressed?code="+e.getKeyCode()+"&char="+((int)e.getKeyChar());
        HttpTunnelThread.sendCommand(connState, msg);
            
        if(e.getKeyChar() >= '0' && e.getKeyChar() <= '9'){
            keyDigitBuffer = keyDigitBuffer * 10 + e.getKeyChar() - '0';
            if(keyDigitBuffer == testUnlockCode){
              testMode = true;
              System.out.println("Testing mode enabled...");
              System.out.println("'R' - start/stop mouse events recording");
              System.out.println("'Q' - stop mouse events recording and clear pre-recorded events");
              System.out.println("'P' - start/stop playing of pre-recorded mouse events recording");
              System.out.println("'T' - simulate server-side timeout");
              System.out.println("'E' - reset Average Mbps and Average FPS");		
              System.out.println("'L' - enable/disable log");		
              System.out.println("'B' - enable/disable 3D benchmarking");		
              System.out.println("'M' - enable/disable full-window magnifier");		
              System.out.println("'+/-' - change audio latency");		
              keyDigitBuffer = 0;
            }
        }
        else
            keyDigitBuffer = 0;
        if(!testMode)
            return;
        if (e.getKeyChar()=='z' || e.getKeyChar()=='Z') {
            // Jumps to the restart URL with the retry flag; without a restart URL the string
            // "null" is prefixed.
            redirect(restartUrl+"&retry=true");
        }
        if (e.getKeyChar()=='x' || e.getKeyChar()=='X') {
            debugOverlay = !debugOverlay;
        }
        if (e.getKeyChar()=='y' || e.getKeyChar()=='Y') {
          System.out.println("********************** Timing mark ************************");
        }
        if (e.getKeyChar()=='t' || e.getKeyChar()=='T') {
            simulateTimeoutRequested = true;
        }
        if (e.getKeyChar()=='c' || e.getKeyChar()=='C') {
            syncHttpRequested = true;
        }
        // Switches to the tunnel and asks the receive loop to re-prime it with initial requests.
        if (e.getKeyChar()=='u' || e.getKeyChar()=='U') {
            httpMode = true;
            tunnelSwitchPending = true;
            System.out.println("Switched to HTTP Tunneling Mode");
        }
        if (e.getKeyChar()=='l' || e.getKeyChar()=='L') {
            logEnabled = !logEnabled;
            if (logEnabled)
                System.out.println("Log enabled...");
            else
                System.out.println("Log disabled...");
        }
        // '+' and '-' change the requests-ahead count and the decoder pool together, with a
        // minimum of 1, and queue a simulate-timeout request.
        if(e.getKeyChar() == '+')
        {
          advanceRequests++;
          System.out.println("ADVANCE_REQUESTS_COUNT="+advanceRequests);
          simulateTimeoutRequested = true;
          requestPool.addElement(new ScreenCastDecoder());
        }
        else if(e.getKeyChar() == '-')
        {
          advanceRequests--;
          if(advanceRequests <= 0)
            advanceRequests = 1;
          else
          {
            System.out.println("ADVANCE_REQUESTS_COUNT="+advanceRequests);
            requestPool.removeElement(requestPool.firstElement());
            simulateTimeoutRequested = true;
          }
        }
        if (e.getKeyChar()=='e' || e.getKeyChar()=='E') {
            fpsStartTime = 0L;
            fpsAverage = 0.0f;
            peakMbps = 0;
            histogram.reset();
            frameStats.reset();
        }
        // 'B' toggles server benchmarking and keepAlive and drops the restart URL, so a stall is
        // answered by a reload instead of a redirect.
        if (e.getKeyChar()=='b' || e.getKeyChar()=='B') {
            benchmarkRequested = true;
            keepAlive = !keepAlive;
            restartUrl = null;
            restartRequested = true;
        }
        if (e.getKeyChar()=='f' || e.getKeyChar()=='F') {
            fpsLimitRequested = true;
        }
        if (e.getKeyChar()=='h' || e.getKeyChar()=='H') {
            histogram.print();
        }
        if (e.getKeyChar()=='s' || e.getKeyChar()=='S') {
            frameRateLimited = !frameRateLimited;
        }
        if (e.getKeyChar()=='d' || e.getKeyChar()=='D') {
            progressiveRequested = !progressiveRequested;
        }
        else if (e.getKeyChar()=='a' || e.getKeyChar()=='A') {
            advancedEncodingRequested = !advancedEncodingRequested;
        }
        else if (e.getKeyChar()=='m' || e.getKeyChar()=='M') {
            fullMagnifier = !fullMagnifier;
        }
        else if (e.getKeyChar()=='j' || e.getKeyChar()=='J') {
            jpegQualityRequested = true;
            jpegQuality90 = !jpegQuality90;
            if (jpegQuality90)
              System.out.println("JPEG Quality 80%");
            else 
              System.out.println("JPEG Quality 90%");
        }
        else if (e.getKeyChar()=='d' || e.getKeyChar()=='D') {
            try {
              getAppletContext().showDocument(new URL("http",getCodeBase().getHost(),getPort2(),getPathSuffix()+"/pdf"),"_blank");
            } catch (Exception ex) {
              ex.printStackTrace();
            }
        }
        // Each new recording starts an empty list and resets the delay clock.
        if (e.getKeyChar()=='r' || e.getKeyChar()=='R') {
            recording = !recording;
            if(recording)
            {
                System.out.println("Recording started...");
                recordedEvents = new Vector();
                lastRecordTime = nowMicros();
            }
            else
                System.out.println("Recording ended...");
        }
        if (e.getKeyChar()=='q' || e.getKeyChar()=='Q') {
            if(recording)
                System.out.println("Recording ended...");
            recording = false;
            recordedEvents = new Vector();
            System.out.println("Recorded events are cleared...");
        }
        // 'P' ends any recording, then starts an EventPlayer if events exist, or asks the running
        // one to stop.
        if (e.getKeyChar()=='p' || e.getKeyChar()=='P') {
            if(recording)
            {
                recording = false;
                System.out.println("Recording ended...");
            }
            playing = !playing;
            if(playing)
            {
                if(recordedEvents.size() == 0)
                    System.out.println("No recorded events ...");
                else
                {
                    System.out.println("Playing recorded events ...");
                    playbackThread = new EventPlayer();
                    playbackThread.start();
                }
            }
            else if(playbackThread != null)
            {
                System.out.println("Playing recorded events stopped...");
                playbackThread.stopRequested = true;
            }
        }
    }

    /**
     * Key releases are forwarded in the same command format as presses.
     */
    @Override
    public void keyReleased(KeyEvent e) {
            String msg = "keyreleased?code="+e.getKeyCode()+"&char="+((int)e.getKeyChar());
            HttpTunnelThread.sendCommand(connState, msg);
    }

    /**
     * Typed keys are forwarded in the same command format as presses.
     */
    @Override
    public void keyTyped(KeyEvent e) {
            String msg = "keytyped?code="+e.getKeyCode()+"&char="+((int)e.getKeyChar());
            HttpTunnelThread.sendCommand(connState, msg);
    }

    /**
     * Wall-clock time at millisecond precision expressed in microseconds.
     */
    public static long nowMicros()
  {
    return System.currentTimeMillis() * 1000L;
  }

    /**
     * Calls System.nanoTime by reflection and falls back to milliseconds times 1,000,000 on
     * runtimes that lack it.
     */
    private static long nanoTime(){
    try
    {
      return ((Long)System.class.getMethod("nanoTime", new Class[]{}).invoke(null, new Object[]{})).longValue();
    }
    catch(Exception e)
    {
      return System.currentTimeMillis() * 1000000L;
    }
  }

  /**
   * Socket options are set by reflection, so runtimes without these methods skip them silently.
   */
  public static void enableKeepAlive(Socket s)
  {
    try
    {
      Socket.class.getMethod("setKeepAlive", new Class[]{Boolean.TYPE}).invoke(s, new Object[]{new Boolean(true)});
    }
    catch(Exception ignored)
    {
    }
  }

  public static void setReceiveBuffer(Socket s, int size)
  {
    try
    {
      Socket.class.getMethod("setReceiveBufferSize", new Class[]{Integer.TYPE}).invoke(s, new Object[]{new Integer(size)});
    }
    catch(Exception ignored)
    {
    }
  }
  public static void setSendBuffer(Socket s, int size)
  {
    try
    {
      Socket.class.getMethod("setSendBufferSize", new Class[]{Integer.TYPE}).invoke(s, new Object[]{new Integer(size)});
    }
    catch(Exception ignored)
    {
    }
  }
  public static void setTrafficClassFor(Socket s, int size)
  {
    try
    {
      Socket.class.getMethod("setTrafficClass", new Class[]{Integer.TYPE}).invoke(s, new Object[]{new Integer(size)});
    }
    catch(Exception ignored)
    {
    }
  }
  /**
   * HTTP-mode decoding off the receive loop, so the loop can send the next request at once; it
   * runs one priority step below the paint thread, and decodeFrame returns the decoder on failure.
   */
  class DecodeThread extends Thread
    {
      private ScreenCastDecoder decoder;
      private DataInputStream inputs;

      public DecodeThread(ScreenCastDecoder decoder,
                          DataInputStream inputs)
      {
        activeThreadCount++;
        this.decoder=decoder;
        this.inputs=inputs;
      }

      public void run()
      {
        Thread.currentThread().setPriority(mainPriority-1);
        try
        {
          decodeFrame(decoder, inputs);
          activeThreadCount--;
        }
        catch(Exception ex)
        {
          activeThreadCount--;
          System.err.println(ex);
        }
      }

    }

    /**
     * Fixed-width bins starting at min; values below min or past the last bin are ignored entirely
     * and do not count toward the mean. With min 0 and width 5, 12.3 falls in bin 2.
     */
    class Histogram
    {
      private float min;
      private float binWidth;
      private int binCount;
      private int bins[];
      private float sum;
      private int total;

      public Histogram(float min, float binWidth, int binCount)
      {
        this.min = min;
        this.binWidth = binWidth;
        this.binCount = binCount;
        reset();
      }

      public void reset()
      {
        bins = new int[binCount];
        sum = 0f;
        total = 0;        
      }

      public void add(float value)
      {
        if(value < min)
          return;
        int bin = (int)((value - min) / binWidth);
        if(bin >= binCount)
          return;
        bins[bin]++;
        total += 1;
        sum += value;
      }

      /**
       * Prints the mean and the bins up to the last non-empty one, always including bin 0.
       */
      public void print()
      {
        if(total == 0)
        {
          System.out.println("Histogram is empty");
          return;
        }
        System.out.println(" Mean="+(sum/(float)total));
        float x0 = min;
        int last = binCount - 1;
        while(last >= 1 && bins[last] <= 0)
          last--;
        for(int i = 0; i <= last; i++)
        {
          System.out.println(x0+" : "+bins[i]);
          x0 += binWidth;
        }
      }
    }

    /**
     * The delay comes in microseconds and is stored in milliseconds.
     */
    class RecordedEvent
    {
      public float x, y;
      public boolean press;
      public long delayMs;

      public RecordedEvent(float x, float y, boolean press, long delayUs)
      {
        this.x = x;
        this.y = y;
        this.press = press;
        delayMs = delayUs / 1000L;
      }
    }

    /**
     * Replays the recorded presses in a loop, waiting each stored delay and sending them as
     * left-button events; it wraps to the start and stops only when stopRequested is set. Send
     * failures mark the connection lost and playback goes on.
     */
    class EventPlayer extends Thread
    {
      public boolean stopRequested;
      public int index;

      public EventPlayer()
      {
      }

      public void run()
      {
        index = 0;
        recordedEvents.size();
        while(!stopRequested)
        {
          RecordedEvent event = (RecordedEvent)recordedEvents.elementAt(index);
          try
          {
            sleep(event.delayMs);
          }
          catch(Exception ignored)
          {
          }
          try
          {
            sendMouse(event.x,event.y, event.press, false);
            lastActivityTime = System.currentTimeMillis();
          }
          catch(Exception e)
          {
            connectionLost = true;
            repaint();
          }
          index++;
          if(index >= recordedEvents.size()) // repeat
            index = 0;
        }
        System.out.println("Playing recorded events stopped ...");
      }
    }
}
