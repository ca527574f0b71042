/*
 * Serves remote viewers over HTTP on RenderServer.port. A listening thread accepts sockets and
 * gives each its own ConnectionThread, which reads request lines, binds the connection to a
 * Session on its first request and dispatches on the path token. Tunnel requests carry base64
 * command batches; handleCommands runs them after canAccept checks each command's session id.
 * Input routes pass their parameters to the session's RenderServer and answer with a cached GIF,
 * and unmatched paths read files from the web directory. The static lastActivity time, refreshed
 * by input routes and flush, is polled by a watcher thread that ends an idle headless process.
 */
package com.brivorio.meson.gl.remote;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.gl.MesonGLWhiteboard;
import com.brivorio.meson.gl.pdf.MesonGLPDFToolbar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

import unnamed.FrameSink;
import unnamed.HttpResponse;
import unnamed.HttpTunnelThread;
import unnamed.PdfViewer;
import unnamed.ProjectorView;
import unnamed.RenderServer;
import unnamed.ScreenCastDecoder;
import unnamed.ScreenCastEncoder;

/**
 * Implements Runnable for the accept loop and FrameSink through writeFrame. The sessions map, the
 * server-wide session id and the frame timing fields are shared by every connection thread, which
 * is why findSession and canAccept are synchronized on this instance.
 */
public class MesonGLHTTPServer implements Runnable, FrameSink {
    /**
     * When true, connections, session lookups, commands and responses are traced to System.out.
     */
    public static boolean verbose = false;
    /**
     * Sent as the whole body of a "version" request, as the bytes of this string.
     */
    private static String version = "1";
    private RenderServer renderer;
    private Blackboard blackboard;
    private MesonGLApplet applet;
    /**
     * Token each tunnel command must carry. 0 means none is established yet, and canAccept
     * replaces the value unless sessionIdSet fixed it from the meson.sessionid property. The logon
     * reply returns it to the client.
     */
    private long sessionId = 0L;
    /**
     * True only when readSessionId parsed a nonzero property value. canAccept then accepts only
     * commands carrying exactly that id and never reassigns it.
     */
    private boolean sessionIdSet = false;
    /**
     * Static time of the last client activity in milliseconds. Input routes, tunnel requests and
     * flush refresh it, and the watcher thread compares it against headlessTimeout.
     */
    private static long lastActivity;
    private boolean stopped = false;
    /**
     * Static counter that numbers connection threads for log lines; it is only ever incremented.
     */
    private static int   connectionCount = 0;
    /**
     * Directory that static file requests are checked against, by canonical path, before anything
     * is read.
     */
    private final String   webRoot =    "web";
    /**
     * Bytes of the dot.gif resource, loaded by the first sendGif call and reused for every later
     * acknowledgement.
     */
    private byte[]             gifCache =   null;
    /**
     * One-shot flag raised by tunnel command 6. The next writeBody call clears it and sends its
     * body in two halves separated by a five second pause.
     */
    private boolean            splitNextWrite = false;
    /**
     * Maps client id to Session for all connection threads. The main session is first stored under
     * "0" and is rekeyed when a client claims it.
     */
    private Hashtable          sessions = new Hashtable();
    /**
     * Session that owns the constructor's renderer. Requests without a clientid use it, and logoff
     * never removes it.
     */
    private Session            mainSession;
    /**
     * When false, the mode=secondary parameter is ignored and no session is marked secondary.
     */
    public static boolean enabledSecondaryDisplay = true;
    private final long responseTimeout = 10000L;
    /**
     * Time of the last frame request handled by command 0. canAccept uses it as the grace window
     * before a different session id may take over.
     */
    private long lastResponseTime;
    /**
     * Number of live connection threads, raised in the ConnectionThread constructor and lowered
     * when run ends; it is only printed.
     */
    private int openSocketCount;
    /**
     * Static source of Session.id values, shared by all servers in the process and numbered in
     * construction order.
     */
    private static int sessionCount = 0;
    
    
    public MesonGLHTTPServer(RenderServer renderer, MesonGLApplet applet, Blackboard blackboard) {
        this.applet = applet;
        this.renderer = renderer;
        this.blackboard = blackboard;
        // the viewer tunnels over HTTP while this server runs: its pages and the stat file say so
        MesonApplet.httpTunnel = true;
        (new Thread(this, "v-OSK HTTP Server Listening Thread ")).start();
        // In headless presenter mode activity starts at 0, so the server reports inactive until
        // the first client activity. Otherwise the start time counts as activity.
        if (applet.isHeadlessPresenterMode()) {
            lastActivity = 0L;
        } else {
            lastActivity = System.currentTimeMillis();
        }

        // The inactivity watcher runs only for headless processes.
        if (MesonApplet.headless) {
            this.startTimeoutWatcher();
        }

        this.readSessionId();
        // "0" is a placeholder id: findSession hands this session to the first client that sends
        // an unknown clientid. Registering the session with the renderer ties the renderer's
        // output to it.
        this.mainSession = new Session("0");
        this.mainSession.renderer = renderer;
        renderer.setRemoteClient(this.mainSession);
        this.sessions.put(this.mainSession.clientId, this.mainSession);
    }

    /**
     * Synchronized so two connections sending the same new clientid cannot build two sessions. A
     * null id always yields the main session. Trace: a first request with clientid "a" rekeys the
     * main session to "a". A later "b" gets a new Session with its own renderer. A further
     * connection sending "a" finds the main session again.
     */
    private final synchronized Session findSession(String clientId) {
        Session session;
        if (clientId == null) {
            session = this.mainSession;
        } else {
            session = (Session)this.sessions.get(clientId);
            if (session == null) {
                // the first client takes over the main session, later ones get their own renderer
                if (this.mainSession.clientId.equals("0")) {
                    // The "0" key is removed before the rename, so the map holds the main session
                    // under its new id only.
                    this.sessions.remove(this.mainSession.clientId);
                    this.mainSession.clientId = clientId;
                    // createdTime restarts because the session now belongs to a new client.
                    this.mainSession.createdTime = System.currentTimeMillis();
                    this.sessions.put(this.mainSession.clientId, this.mainSession);
                    session = this.mainSession;
                    if (verbose) {
                        System.out.println("Session MAIN " + session.clientId + " reserved ");
                    }
                } else {
                    session = new Session(clientId);
                    // Each additional client gets a separate RenderServer wired back to its own
                    // session, so its frames and input stay apart from the main session's.
                    session.renderer = this.applet.newRenderServer();
                    session.renderer.setRemoteClient(session);
                    this.sessions.put(clientId, session);
                    if (verbose) {
                        System.out.println("Session " + session.clientId + " created");
                    }
                }
            } else if (verbose) {
                System.out.println("Session " + session.clientId + " found");
            }
        }
        return session;
    }

    /**
     * Counts map entries, so the main session is included and the result is at least one.
     */
    public int getSessionCount() {
        return this.sessions.size();
    }

    /**
     * The default "0" leaves sessionId at 0 and sessionIdSet false, so canAccept chooses an id
     * later. Any nonzero number, negatives included, fixes the id: with -Dmeson.sessionid=42 only
     * commands carrying 42 are accepted. A non-numeric value throws NumberFormatException, which
     * is ignored, so the id stays 0.
     */
    private final void readSessionId() {
        String property = System.getProperty("meson.sessionid", "0");

        try {
            this.sessionId = Long.parseLong(property);
            if (this.sessionId != 0L) {
                this.sessionIdSet = true;
            }
        } catch (Exception e) {
            ;
        }

        // Printed to System.err whether or not verbose is on.
        System.err.println("v-OSK HTTP Server started with sessionid=" + this.sessionId);
    }

    /**
     * Records the current time as client activity, the value the watcher thread and
     * getLastActivity read.
     */
    public void flush() {
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Static, so code without a server instance can read the shared activity time.
     */
    public static long getLastActivity() {
        return lastActivity;
    }

    private final void startTimeoutWatcher() {
        (new Thread(new Runnable() {
            // Loops for the life of the process. Once a second it publishes whether there was
            // activity in the last second, and it ends the process when the idle time passes
            // headlessTimeout.
            public void run() {
                try {
                    while (true) {
                        try {
                            // An interrupt only ends the sleep early; the loop checks again
                            // straight away.
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            ;
                        }

                        // Active means activity within the last 1000 ms, roughly the span since
                        // the previous tick.
                        RenderServer.stats.setActive(System.currentTimeMillis() - lastActivity < 1000L);
                        // Idle seconds use integer division and must exceed the timeout. With
                        // headlessTimeout 60, 60,900 ms idle gives 60 and the process keeps
                        // running, while 61,000 ms gives 61 and it exits with status 5. Presenter
                        // mode is exempt.
                        if (MesonApplet.headless
                                && (System.currentTimeMillis() - lastActivity) / 1000L > MesonApplet.headlessTimeout
                                && !applet.isHeadlessPresenterMode()) {
                            System.err.println("Headless Meson process has been canceled due to client's inactivity. Timeout=" + MesonApplet.headlessTimeout);
                            System.exit(5);
                        }
                    }
                } finally {
                    // Any error escaping the loop also ends the process with status 5, so the
                    // process does not outlive its watcher.
                    System.exit(5);
                }
            }
        }, "Headless Server Timeout Watcher Thread")).start();
    }

    /**
     * SO_REUSEADDR only takes effect if set before bind, which is why the socket is created
     * unbound first; it lets the port be bound again while earlier connections are still in
     * TIME_WAIT. Each accepted socket gets its own thread at priority 10, the highest Java allows.
     * stopped is checked before each accept, and an IOException from bind or accept ends listening
     * after printing the trace.
     */
    public void run() {
        System.err.println("v-OSK HTTP Server Listening Thread started on port " + RenderServer.port);
        try {
            ServerSocket serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(RenderServer.port));
            while (!this.stopped) {
                Socket socket = serverSocket.accept();
                if (verbose) {
                    System.out.println("MesonGLHTTPServer socket accepted " + socket.getPort() + " from client host " + socket.getInetAddress().getHostAddress());
                }
                ConnectionThread connection = new ConnectionThread(socket);
                connection.setPriority(10);
                connection.start();
            }
            return;
        } catch (IOException e) {
            e.printStackTrace(System.err);
            return;
        }
    }

    /**
     * Each command is a 2-byte code followed by an 8-byte session id, read from the decoded tunnel
     * data; replies go to out, the body of one buffered response. Toggle commands set handled, so
     * the loop reads another command. Command 0 clears it, so a frame request ends the batch. The
     * method returns true only for logoff, command 4. If the data runs out, readShort throws
     * EOFException, which ends the connection in ConnectionThread.run. Example: [7, id][0, id]
     * flips block diff, then serves one frame and returns false.
     */
    private final boolean handleCommands(Session session, int connectionId, DataInputStream in, DataOutputStream out) throws IOException {
        // set by commands that expect another command in the same request
        boolean handled = false;
        while (true) {
            short command = in.readShort();
            // A refused session id, or a renderer in MJPEG mode, stops the batch at once and leads
            // to the zero reply below, even partway through.
            if (!this.canAccept(session, in.readLong()) || session.renderer.mjpegMode) {
                break;
            }
            // Marks the stats active for every accepted command, before the command runs.
            RenderServer.stats.setActive(true);
            if (command == 15) {
                MesonApplet.remoteCommandReceived = true;
                handled = true;
            } else if (command == 11) {
                float latency = in.readFloat();
                this.applet.setAudioLatency(latency);
                handled = true;
            } else if (command == 6) {
                // Takes effect on the next writeBody call, which may be this batch's frame request
                // or a later tunnelRetry.
                this.splitNextWrite = true;
                handled = true;
            } else if (command == 9) {
                MesonGLApplet applet = this.applet;
                // Each command 9 flips benchmarking mode on or off.
                applet.benchmarkingMode = !applet.benchmarkingMode;
                handled = true;
            } else if (command == 12) {
                // Sets this encoder's tracking to the opposite of the static
                // ScreenCastEncoder.blockTracking value, so the new state follows that shared flag
                // rather than this encoder alone.
                session.renderer.encoder.setBlockTracking(!ScreenCastEncoder.blockTracking);
                handled = true;
            } else if (command == 16) {
                // Flips this session's renderer flag only.
                session.renderer.requestPending = !session.renderer.requestPending;
                handled = true;
            } else if (command == 10) {
                // Switches the process-wide default quality between 90 and 80; any value other
                // than 90 becomes 90.
                if (ScreenCastDecoder.defaultQuality == 90) {
                    ScreenCastDecoder.defaultQuality = 80;
                } else {
                    ScreenCastDecoder.defaultQuality = 90;
                }
                handled = true;
            } else if (command == 7) {
                // Process-wide toggle that affects every session, not only this one.
                ScreenCastEncoder.useBlockDiff = !ScreenCastEncoder.useBlockDiff;
                handled = true;
            } else if (command == 8) {
                // Process-wide toggle, like the one above.
                RenderServer.syncFrameRate = !RenderServer.syncFrameRate;
                handled = true;
            } else if (command == 0) {
                // Clearing handled makes a frame request always the last command of a batch.
                handled = false;
                // A pending log message goes out ahead of the frame: the marker long, a 16-bit
                // length, then the bytes. It is cleared so it is sent once.
                if (MesonApplet.pendingLogMessage != null) {
                    out.writeLong(MesonGLSocketClient.LOG_ACTION_MARKER);
                    byte[] message = MesonApplet.pendingLogMessage.getBytes();
                    out.writeShort(message.length);
                    out.write(message);
                    MesonApplet.pendingLogMessage = null;
                }
                RenderServer.ScreenRequest request = new RenderServer.ScreenRequest(session.renderer);
                // The request reads its own fields from the remaining command data. The width and
                // height it reads drive the client-resolution steps below.
                request.readRequest(connectionId, in, out);
                // Read on every frame request, so a change on the blackboard takes effect at the
                // next request.
                MesonApplet.streamDeviceNative = blackboard.getGlobal("Meson.streamDeviceNative", null) == "true";
                // Applies the client's size once per enable. With clientresolution enabled and a
                // 1280x800 request, the primary width and height become 1280 and 800.
                // clientResolutionApplied then stops later requests from overwriting them.
                if (MesonApplet.streamDeviceNative && !MesonApplet.clientResolutionApplied && MesonApplet.clientResolution) {
                    MesonApplet.clientWidth = request.width;
                    MesonApplet.clientHeight = request.height;
                    MesonApplet.clientResolutionApplied = true;
                    this.blackboard.setGlobal("Applet.Primary.width", new Double(request.width));
                    this.blackboard.setGlobal("Applet.Primary.height", new Double(request.height));
                }
                // If client resolution is turned off after being applied, the size returns to
                // 1920x1080 and the applied flag clears, so a later enable can apply again.
                if (MesonApplet.streamDeviceNative && MesonApplet.clientResolutionApplied && !MesonApplet.clientResolution) {
                    MesonApplet.clientResolutionApplied = false;
                    this.blackboard.setGlobal("Applet.Primary.width", new Double(1920.0));
                    this.blackboard.setGlobal("Applet.Primary.height", new Double(1080.0));
                }
                // Keeps the mode of this session's most recent request.
                session.lastFrame = request.mode;
                // enqueueRequest decides whether this request gets a frame. When it returns false,
                // nothing more is written, and the client receives only what was already written
                // to out in this batch.
                if (session.renderer.enqueueRequest(request)) {
                    this.writeBody(out, request.responseBytes);
                    if (verbose) {
                        System.out.println(this.blackboard.getTimeMicros() + " HTTPThread " + connectionId + " ends sending from renderer " + session.renderer.serverNo + " frameNo=" + HttpTunnelThread.readFrameNo(request.responseBytes) + " " + request.responseBytes.length + " bytes");
                    }
                } else if (verbose) {
                    System.out.println(this.blackboard.getTimeMicros() + " HTTPThread " + connectionId + " SKIPs sending from renderer " + session.renderer.serverNo + " frameNo=" + HttpTunnelThread.readFrameNo(request.responseBytes));
                }
                // Updated whether or not a frame was sent, so any frame request counts as recent
                // for canAccept's takeover window.
                this.lastResponseTime = System.currentTimeMillis();
            } else if (command == 3) {
                System.err.println("Logon command received with sessionid=" + this.sessionId + " clientid=" + session.clientId);
                if (verbose) {
                    System.out.println("Logon command received with sessionid=" + this.sessionId + " clientid=" + session.clientId);
                }
                // Both are reset before the wait below, so they are already cleared when rendering
                // begins.
                session.renderer.encodeCount = 3;
                session.renderer.responseBytes = null;
                // Polls every 100 ms with no limit. The connection thread stays here until
                // rendering starts, and the 15 second read timeout does not apply because nothing
                // is read meanwhile.
                while (!RenderServer.rendering) {
                    this.sleepMillis(100L);
                    if (verbose) {
                        System.out.println("***************************************** Waiting for rendering to start");
                    }
                }
                // Logon reply: the 8-byte session id, which canAccept may have just assigned, then
                // the renderer's 4-byte frame number.
                out.writeLong(this.sessionId);
                out.writeInt(session.renderer.getFrameNo());
                // Clears the forward setting of a persistent client-side toolbar while the toolbar
                // is hidden.
                if (MesonGLApplet.isToolbarHidden() && MesonGLApplet.getClientSideToolbar().isPersistent()) {
                    MesonGLApplet.getClientSideToolbar().setForward(false);
                }
                if (verbose) {
                    System.out.println("***************************************** LOGON ************ clientid=" + session.clientId + " sessions.size()=" + Integer.toString(this.sessions.size()));
                }
            } else if (command == 4) {
                if (verbose) {
                    System.out.println("***************************************** LOGOFF ************ clientid=" + session.clientId);
                }
                // Only additional sessions are torn down; the main session and its renderer
                // survive logoff and keep the client id they claimed.
                if (session != this.mainSession) {
                    this.applet.removeRenderer(session.renderer);
                    session.renderer.setRemoteClient(null);
                    session.renderer.encoder.setSource(null);
                    session.renderer.encoder = null;
                    session.renderer = null;
                    this.sessions.remove(session.clientId);
                }
                // true makes the connection thread leave its request loop and close the socket
                // once the buffered response is sent.
                return true;
            }
            // Reached after command 0, after a logon or unknown code that no toggle preceded; the
            // batch ends without the rejection reply.
            if (!handled) {
                return false;
            }
        }
        if (verbose) {
            System.out.println("Command REJECTED");
        }
        // A rejected batch answers with one zero long. Commands accepted earlier in the batch may
        // already have written output.
        out.writeLong(0L);
        return false;
    }

    /**
     * Returns the first line and discards headers up to the blank line. Request bodies are never
     * read, so all client data must arrive in the query string. Returns null at end of stream or
     * on any IOException, including the SocketTimeoutException raised after the socket's 15 second
     * read timeout. A null return ends the connection's loop.
     */
    private final String readRequestLine(DataInputStream in) {
        try {
            String requestLine = in.readLine();
            if (requestLine == null) {
                return null;
            }
            String headerLine;
            // skip the header lines up to the blank line
            do {
                // A null header line, meaning the stream ended, also stops the skip, and the
                // request line is still returned.
                headerLine = in.readLine();
            } while (headerLine != null && headerLine.length() != 0);
            return requestLine;
        } catch (IOException e) {
            if (verbose) {
                e.printStackTrace(System.out);
            }
        }
        return null;
    }

    /**
     * Splits on ?, &, = and space into the path followed by alternating names and values, with
     * null after the last token. Example: "tunnel?clientid=7&data=AbC" gives tunnel, clientid, 7,
     * data, AbC, null. Routes reading params[1] and params[2] therefore see the first pair,
     * whatever its name. Because = is a delimiter, a raw base64 '=' in a value is dropped, which
     * readData's padding makes up for.
     */
    private final String[] tokenize(String query) {
        int count = 0;
        String[] tokens = new String[128];
        StringTokenizer tokenizer = new StringTokenizer(query, "?&= ");
        // The path slot is filled even for an empty query, so params[0] always exists and is ""
        // for a bare slash.
        tokens[count++] = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
        while (tokenizer.hasMoreTokens()) {
            tokens[count++] = tokenizer.nextToken();
            // A trailing name without a value is stored alone, and the loop then ends.
            if (!tokenizer.hasMoreTokens()) continue;
            tokens[count++] = tokenizer.nextToken();
        }
        tokens[count] = null;
        return tokens;
    }

    /**
     * Takes the data parameter, URL-decodes it, pads it and base64-decodes it into a stream for
     * handleCommands or readTouchInput. If URL decoding throws, the trace is printed and the raw
     * value is used.
     */
    private final DataInputStream readData(String[] params) {
        String encoded = this.renderer.getParam(params, "data");
        try {
            encoded = URLDecoder.decode(encoded);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        // pad to a whole number of base64 groups
        while (encoded.length() % 4 != 0) {
            // 'A' decodes as zero bits. A 6-character value carrying 4 bytes becomes 8 characters
            // and decodes to 6 bytes, the last 2 normally zero. A length already a multiple of 4
            // is left unchanged.
            encoded = encoded + "A";
        }
        byte[] data = java.util.Base64.getDecoder().decode(encoded);
        // The hex dump prints sign-extended ints, so a negative byte shows as eight digits.
        if (verbose && data.length == 6) {
            for (int i = 0; i < 6; ++i) {
                System.out.print(Integer.toHexString(data[i]) + " ");
            }
            System.out.println();
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Writes a complete 200 header with Content-Length 0 and no body: an acknowledgement without
     * content. keepAlive picks the keep-alive or close header. The header is assembled in memory,
     * written in one call and flushed so it leaves at once.
     */
    private final void writeHeader(DataOutputStream out, boolean keepAlive) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(buffer);
        header.write(HttpResponse.httpVersion);
        header.write(HttpResponse.okStatus);
        header.write(HttpResponse.serverHeader);
        header.write(HttpResponse.octetStreamContentType);
        if (keepAlive) {
            header.write(HttpResponse.keepAliveHeader);
        } else {
            header.write(HttpResponse.closeHeader);
        }
        header.write(HttpResponse.noCacheHeader);
        header.write(HttpResponse.contentLengthHeader);
        header.write("0".getBytes());
        header.write(HttpResponse.headerEnd);
        header.close();
        out.write(buffer.toByteArray());
        out.flush();
    }

    /**
     * Always sends with keepAlive false, unlike the GIF and version replies. Static files, stat
     * pages and the empty replies to failed requests go through here.
     */
    public void writeFrame(DataOutputStream out, byte[] body, String type, String extraHeader) throws IOException {
        this.sendResponse(out, body, type, extraHeader, false);
    }

    /**
     * Builds a fresh HttpResponse for each reply; all of them report to RenderServer.stats.
     */
    private final void sendResponse(DataOutputStream out, byte[] body, String type, String extraHeader, boolean keepAlive) throws IOException {
        new HttpResponse(out, RenderServer.stats).writeResponse(body, type, extraHeader, keepAlive);
    }

    /**
     * Normally writes the body in one call and records its size in bits, so a 2000-byte frame adds
     * 16000. When splitNextWrite is set, the flag is cleared first so only this body is split. For
     * example, 1001 bytes go out as 500, a five second pause, then 501, and the split path records
     * no stats.
     */
    private final void writeBody(DataOutputStream out, byte[] body) throws IOException {
        if (this.splitNextWrite) {
            this.splitNextWrite = false;
            int length = body.length;
            int half = length / 2;
            out.write(body, 0, half);
            this.sleepMillis(5000L);
            out.write(body, half, length - half);
        } else {
            out.write(body);
            RenderServer.stats.recordFrame(body.length << 3, true);
        }
    }

    /**
     * A fixed id (sessionIdSet) accepts exact matches only. Otherwise a differing id is refused
     * while the established id is recent: within 1000 ms of the last frame when iPadClient is set
     * and the process is not plain headless, within 10000 ms for other non-headless runs, and with
     * no wait in other headless runs. Example: established 500, frame 3 s ago, non-headless,
     * iPadClient false: id 77 is refused, and after 10 s it is accepted and becomes the session
     * id.
     */
    public synchronized boolean canAccept(Session session, long clientSessionId) {
        // Only mismatched ids are logged, so the steady flow of matching commands prints nothing.
        boolean logging = verbose && this.sessionId != clientSessionId;
        if (logging) {
            System.out.print("canAccept " + this.sessionIdSet + "  " + this.sessionId + "  " + clientSessionId);
        }
        if (this.sessionIdSet && this.sessionId != clientSessionId) {
            if (logging) {
                System.out.println(" returns false");
            }
            return false;
        }
        // another client may take over only after the current one has been quiet for a while
        if (this.sessionId != 0L && this.sessionId != clientSessionId) {
            if (MesonApplet.iPadClient && (!MesonApplet.headless || this.applet.isHeadlessPresenterMode())) {
                if (System.currentTimeMillis() - this.lastResponseTime < 1000L) {
                    if (logging) {
                        System.out.println(" returns false");
                    }
                    return false;
                }
            } else if (!MesonApplet.headless && System.currentTimeMillis() - this.lastResponseTime < 10000L) {
                if (logging) {
                    System.out.println(" returns false");
                }
                return false;
            }
        }
        // An unfixed id is replaced on every accepted command. A client sending 0 or a negative id
        // gets one from the clock: a millisecond reading ending in 123456 gives 123456, so the
        // result is always in 0 to 999999. A positive id is adopted as sent.
        if (!this.sessionIdSet) {
            if (clientSessionId <= 0L) {
                this.sessionId = System.currentTimeMillis() % 1000000L;
            } else {
                this.sessionId = clientSessionId;
            }
        }
        if (logging) {
            System.out.println(" returns true this.sessionID=" + this.sessionId);
        }
        return true;
    }

    /**
     * Returns the current session id, the same value the logon reply sends, whatever the method is
     * called.
     */
    public long getTimestamp() {
        return this.sessionId;
    }

    /**
     * Interrupts are ignored; they only end the sleep early.
     */
    private final void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            ;
        }
    }

    /**
     * Per-client state, shared by every connection thread that carries the same clientid.
     */
    public static class Session {
        /**
         * Taken from the static sessionCount at construction.
         */
        public int id;
        /**
         * Key in the sessions map; findSession may rename the main session's id.
         */
        public String clientId;
        public RenderServer renderer;
        /**
         * Number of connection threads bound to this session. Each thread adds one on its first
         * request and removes it when it ends.
         */
        public int refCount = 0;
        /**
         * Stays "Java" unless a client parameter names another kind; isNotJavaClient tests exactly
         * this value.
         */
        public String clientType = "Java";
        public long createdTime;
        /**
         * Set by mode=secondary when enabledSecondaryDisplay is on, and never cleared in this
         * class.
         */
        public boolean secondary;
        /**
         * Mode of the session's last frame request, set by command 0.
         */
        public String lastFrame;

        public Session(String clientId) {
            this.clientId = clientId;
            this.id = sessionCount++;
            this.createdTime = System.currentTimeMillis();
        }

        public RenderServer getRenderer() {
            return this.renderer;
        }

        public boolean isNotJavaClient() {
            return !this.clientType.equals("Java");
        }
    }

    /**
     * Serves one socket. Requests are handled one after another on the same connection until the
     * stream ends, a read times out, an exception escapes or the client logs off.
     */
    class ConnectionThread extends Thread {
        private Socket socket = null;
        private DataInputStream input = null;
        private DataOutputStream output = null;
        private Session session = null;

        /**
         * Reads block at most 15 s, after which readRequestLine ends the connection. TCP_NODELAY
         * sends small replies without batching, and disabling linger lets close return at once. A
         * SocketException while setting options is printed and the thread still runs.
         */
        public ConnectionThread(Socket socket) {
            try {
                this.socket = socket;
                this.socket.setKeepAlive(true);
                this.socket.setTcpNoDelay(true);
                this.socket.setSoTimeout(15000);
                this.socket.setSoLinger(false, 0);
                this.socket.setSendBufferSize(MesonGLSocketClient.receiveBufferSize);
                this.socket.setReceiveBufferSize(8192);
                this.socket.setTrafficClass(MesonGLSocketClient.trafficClass);
                MesonGLHTTPServer.this.openSocketCount++;
            } catch (SocketException e) {
                e.printStackTrace(System.err);
            }
        }

        /**
         * Reads dot.gif from the class path on first use, in 4 KB chunks until the end, and caches
         * the bytes. Every call then replies with them as a keep-alive gif response, the
         * acknowledgement most input routes send.
         */
        private final void sendGif() throws Exception {
            if (MesonGLHTTPServer.this.gifCache == null) {
                DataInputStream in = new DataInputStream(MesonGLHTTPServer.class.getResourceAsStream("dot.gif"));
                ByteArrayOutputStream gif = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                try {
                    for (int n; (n = in.read(chunk)) != -1; ) gif.write(chunk, 0, n);
                } finally {
                    in.close();
                }
                MesonGLHTTPServer.this.gifCache = gif.toByteArray();
            }
            MesonGLHTTPServer.this.sendResponse(this.output, MesonGLHTTPServer.this.gifCache, "gif", null, true);
        }

        /**
         * The connection number comes from the shared counter. Requests are handled until
         * readRequestLine returns null, a tunnel logoff breaks out or an exception escapes. The
         * cleanup after the loop runs in every case.
         */
        public void run() {
            int connectionId = MesonGLHTTPServer.connectionCount++;
            try {
                String requestLine;
                if (MesonGLHTTPServer.verbose) {
                    System.out.println("HTTPConnectionThread " + connectionId + " started " + this.socket.getPort() + " openSocketCount=" + MesonGLHTTPServer.this.openSocketCount);
                }
                this.input = new DataInputStream(this.socket.getInputStream());
                this.output = new DataOutputStream(this.socket.getOutputStream());
                while ((requestLine = MesonGLHTTPServer.this.readRequestLine(this.input)) != null) {
                    if (MesonGLHTTPServer.verbose) {
                        System.out.println("HTTPConnectionThread " + connectionId + " httpRequest=" + requestLine);
                    }
                    // For "GET /touch?x=5&y=9 HTTP/1.1" the text between the first two spaces is
                    // trimmed and its leading slash dropped, giving "touch?x=5&y=9"; tokenize then
                    // makes "touch" the path.
                    int firstSpace = requestLine.indexOf(" ");
                    String query = requestLine.substring(firstSpace, requestLine.indexOf(" ", firstSpace + 1)).trim().substring(1);
                    String[] params = MesonGLHTTPServer.this.tokenize(query);
                    // The session is chosen once, on the connection's first request, so clientid
                    // values in later requests on the same connection are ignored.
                    if (this.session == null) {
                        String clientId = MesonGLHTTPServer.this.renderer.getParam(params, "clientid");
                        if (clientId != null) {
                            this.session = MesonGLHTTPServer.this.findSession(clientId);
                        } else {
                            this.session = MesonGLHTTPServer.this.findSession(null);
                        }
                        this.session.refCount++;
                    }
                    // The client-type flags set here are globals on MesonApplet and outlast this
                    // connection.
                    String client = MesonGLHTTPServer.this.renderer.getParam(params, "client");
                    if (client != null && client.equalsIgnoreCase("iPad")) {
                        // On the first sighting only, sets the applet's client type and, unless
                        // the process is headless outside presenter mode, switches this session's
                        // encoder to high mode.
                        if (!MesonApplet.iPadClient) {
                            MesonGLHTTPServer.this.applet.setClientType("_IPAD");
                            if (!MesonApplet.headless || MesonGLHTTPServer.this.applet.isHeadlessPresenterMode()) {
                                this.session.renderer.setEncoderMode("high");
                            }
                        }
                        this.session.clientType = "iPad";
                        MesonApplet.iPadClient = true;
                        MesonApplet.clientVersion = MesonGLHTTPServer.this.renderer.getParam(params, "version");
                        if (MesonGLHTTPServer.enabledSecondaryDisplay) {
                            String mode = MesonGLHTTPServer.this.renderer.getParam(params, "mode");
                            // A secondary session also asks the projector for a capture.
                            if (mode != null && mode.equalsIgnoreCase("secondary")) {
                                this.session.secondary = true;
                                MesonGLHTTPServer.this.applet.getProjector().requestCapture();
                                if (MesonGLHTTPServer.verbose) {
                                    System.out.println("session.secondary=" + this.session.secondary);
                                }
                            }
                        }
                    } else if (client != null && client.equalsIgnoreCase("android")) {
                        if (!MesonApplet.androidClient) {
                            MesonGLHTTPServer.this.applet.setClientType("_ANDROID");
                        }
                        this.session.clientType = "android";
                        MesonApplet.androidClient = true;
                        MesonApplet.clientVersion = MesonGLHTTPServer.this.renderer.getParam(params, "version");
                        ScreenCastEncoder.altProgressive = false;
                        if (MesonGLHTTPServer.enabledSecondaryDisplay) {
                            String mode = MesonGLHTTPServer.this.renderer.getParam(params, "mode");
                            if (mode != null && mode.equalsIgnoreCase("secondary")) {
                                this.session.secondary = true;
                            }
                        }
                    } else {
                        // Any request with another client value, or none, turns altProgressive
                        // off; only the iPad branch leaves it unchanged.
                        ScreenCastEncoder.altProgressive = false;
                    }
                    // The path token picks the route. The tunnel routes are tested first, and
                    // serving a file is the last fallback.
                    String uri = params[0];
                    String path = null;
                    if (MesonGLHTTPServer.verbose) {
                        System.out.println("HTTP CON " + connectionId + " of " + this.session.refCount + " uri=" + uri + " clientid=" + this.session.clientId);
                    }
                    // Resends a cached frame by number. If the renderer no longer holds it, the
                    // reply is empty and keep-alive, and the loop continues.
                    if (uri.equalsIgnoreCase("tunnelRetry")) {
                        int frameNo = MesonGLHTTPServer.this.renderer.getIntParam(params, "frameNo");
                        if (MesonGLHTTPServer.verbose) {
                            System.out.println("HTTP CON " + connectionId + " of " + this.session.refCount + " tunnelRetry for frameNo=" + frameNo + " clientid=" + this.session.clientId);
                        }
                        byte[] frame = this.session.renderer.getCachedFrame(frameNo);
                        if (frame == null) {
                            if (MesonGLHTTPServer.verbose) {
                                System.out.println("***** Renderer " + this.session.renderer.serverNo + " Invalid retry frame number " + frameNo);
                            }
                            new HttpResponse(this.output, RenderServer.stats).writeResponse(null, null, null, true);
                            continue;
                        }
                        HttpResponse response = new HttpResponse(this.output, RenderServer.stats);
                        // Goes through writeBody, so a split pending from command 6 applies to the
                        // resent frame too.
                        MesonGLHTTPServer.this.writeBody(response.getDataStream(), frame);
                        response.sendBuffered();
                        if (MesonGLHTTPServer.verbose) {
                            System.out.println("HTTP CON " + connectionId + " of " + this.session.refCount + " tunnelRetry DONE for frameNo=" + frameNo);
                        }
                        continue;
                    }
                    // Touch data arrives base64-encoded in the data parameter, and the reply is a
                    // bare header with no body.
                    if (uri.equalsIgnoreCase("tunnelMouse")) {
                        MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                        DataInputStream data = MesonGLHTTPServer.this.readData(params);
                        this.session.renderer.readTouchInput(data);
                        MesonGLHTTPServer.this.writeHeader(this.output, true);
                        continue;
                    }
                    // Runs one command batch. Its reply is buffered and sent after the commands
                    // finish, even on logoff, and logoff then leaves the loop.
                    if (uri.equalsIgnoreCase("tunnel")) {
                        MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                        MesonApplet.httpTunnel = true;
                        DataInputStream data = MesonGLHTTPServer.this.readData(params);
                        HttpResponse response = new HttpResponse(this.output, RenderServer.stats);
                        boolean loggedOff = MesonGLHTTPServer.this.handleCommands(this.session, connectionId, data, response.getDataStream());
                        response.sendBuffered();
                        if (loggedOff) break;
                        continue;
                    }
                    // jpeg and screen skip this block and reach startScreenshot at the end of the
                    // loop.
                    if (!uri.equalsIgnoreCase("jpeg") && !uri.equalsIgnoreCase("screen")) {
                        // For this and the other input routes, the GIF goes out before the
                        // parameters are applied, and mjpegPaused is set afterwards.
                        if (uri.equalsIgnoreCase("mouse")) {
                            this.sendGif();
                            this.session.renderer.handleZoomParams(params);
                            this.session.renderer.mjpegPaused = true;
                            MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                            continue;
                        }
                        if (uri.equalsIgnoreCase("option")) {
                            this.sendGif();
                            // Positional: "option?quality=high" works only when quality is the
                            // first parameter.
                            if (params[1].equals("quality")) {
                                this.session.renderer.setEncoderMode(params[2]);
                            }
                            MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                            continue;
                        }
                        if (uri.equalsIgnoreCase("physicalsize")) {
                            MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                            this.sendGif();
                            // A diagonal that fails to parse is ignored; the GIF has already been
                            // sent.
                            if (params[1].equals("diagonal")) {
                                try {
                                    double diagonal = Double.parseDouble(params[2]);
                                    MesonGLHTTPServer.this.applet.setPhysicalSize(diagonal);
                                } catch (Exception e) {
                                    ;
                                }
                            }
                            continue;
                        }
                        if (uri.equalsIgnoreCase("touch")) {
                            this.sendGif();
                            this.session.renderer.handleTouchRequest(params);
                            this.session.renderer.mjpegPaused = true;
                            MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                            continue;
                        }
                        if (uri.equalsIgnoreCase("touchBundle")) {
                            this.sendGif();
                            this.session.renderer.handleTouchPath(params);
                            this.session.renderer.mjpegPaused = true;
                            MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                            continue;
                        }
                        if (uri.equalsIgnoreCase("zoom3d")) {
                            this.sendGif();
                            this.session.renderer.handleEnable(params);
                            MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                            continue;
                        }
                        if (uri.equalsIgnoreCase("enable")) {
                            // Features are read only when the first parameter is named feature.
                            if (params[1].equals("feature")) {
                                if (params[2].equals("pdftoolbar")) {
                                    // Headless processes hide the applet's toolbar and reply with
                                    // the GIF; otherwise the reply is empty and sent through
                                    // writeFrame.
                                    if (MesonApplet.headless) {
                                        this.sendGif();
                                        MesonGLHTTPServer.this.applet.setToolbarVisible(false);
                                    } else {
                                        MesonGLHTTPServer.this.writeFrame(this.output, null, null, null);
                                    }
                                } else if (params[2].equals("smartzoom")) {
                                    this.session.renderer.regionZoom = true;
                                    this.sendGif();
                                } else if (params[2].equals("clientresolution")) {
                                    // Picked up by the next frame request, command 0, which then
                                    // applies the client's width and height.
                                    MesonApplet.clientResolution = true;
                                    this.sendGif();
                                } else {
                                    MesonGLHTTPServer.this.writeFrame(this.output, null, null, null);
                                }
                            }
                            MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                            continue;
                        }
                        if (uri.equalsIgnoreCase("pdfToolbar")) {
                            this.sendGif();
                            // size=large doubles the PDF toolbar scale; other sizes are only
                            // logged.
                            if (params[1].equals("size")) {
                                if (params[2].equals("large")) {
                                    MesonGLPDFToolbar.setScale(2.0f);
                                } else {
                                    System.err.println("Invalid request: pdfToolbar?size=" + params[2]);
                                }
                            } else if (params[1].equals("action")) {
                                PdfViewer pdfViewer = MesonGLHTTPServer.this.applet.getPdfViewer();
                                String action = params[2];
                                if (action.equals("zoomin")) {
                                    pdfViewer.toggleAltLayout();
                                } else if (action.equals("firstpage")) {
                                    pdfViewer.goFirstPage();
                                } else if (action.equals("prevpage")) {
                                    pdfViewer.goPrevPage();
                                } else if (action.equals("nextpage")) {
                                    pdfViewer.goNextPage();
                                } else if (action.equals("lastpage")) {
                                    pdfViewer.goLastPage();
                                } else if (action.equals("close")) {
                                    pdfViewer.requestClose();
                                } else if (action.equals("setpage")) {
                                    // Reads the value of the second pair, whatever its name:
                                    // "pdfToolbar?action=setpage&page=12" gives 12.
                                    pdfViewer.setPage(Integer.parseInt(params[4]));
                                }
                            }
                            MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                            continue;
                        }
                        if (uri.equalsIgnoreCase("keyevent")) {
                            this.sendGif();
                            this.session.renderer.handleKeyCode(params);
                            this.session.renderer.mjpegPaused = true;
                            MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                            continue;
                        }
                        if (uri.equalsIgnoreCase("keychar")) {
                            this.sendGif();
                            this.session.renderer.handleChar(params);
                            this.session.renderer.mjpegPaused = true;
                            MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                            continue;
                        }
                        if (uri.equalsIgnoreCase("keypressed")) {
                            this.sendGif();
                            // pressed, typed and released map to modes 0, 1 and 2 of handleKey.
                            this.session.renderer.handleKey(params, 0);
                            this.session.renderer.mjpegPaused = true;
                            MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                            continue;
                        }
                        if (uri.equalsIgnoreCase("keytyped")) {
                            this.sendGif();
                            this.session.renderer.handleKey(params, 1);
                            this.session.renderer.mjpegPaused = true;
                            MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                            continue;
                        }
                        if (uri.equalsIgnoreCase("keyreleased")) {
                            this.sendGif();
                            this.session.renderer.handleKey(params, 2);
                            this.session.renderer.mjpegPaused = true;
                            MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                            continue;
                        }
                        // Paths other than dot are handled inside this block; dot falls through to
                        // the zoom-focus handling that follows it.
                        if (!uri.equalsIgnoreCase("dot")) {
                            if (uri.equalsIgnoreCase("version")) {
                                MesonGLHTTPServer.this.sendResponse(this.output, MesonGLHTTPServer.version.getBytes(), "bin", null, true);
                                continue;
                            }
                            if (uri.equalsIgnoreCase("toolbar")) {
                                // status returns the projector's state as XML, or an empty reply
                                // when there is no projector.
                                if (params[1].equals("status")) {
                                    ProjectorView projector = MesonGLHTTPServer.this.applet.getProjector();
                                    if (projector == null) {
                                        MesonGLHTTPServer.this.writeFrame(this.output, null, null, null);
                                        continue;
                                    }
                                    String stateXml = projector.buildStateXml(false);
                                    MesonGLHTTPServer.this.sendResponse(this.output, stateXml.getBytes(), "xml", null, true);
                                    continue;
                                }
                                this.sendGif();
                                this.session.renderer.mjpegPaused = true;
                                MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                                MesonGLWhiteboard whiteboard = MesonGLHTTPServer.this.applet.getWhiteboard();
                                // A button click names the button and passes the session; without
                                // a whiteboard only the GIF is sent.
                                if (params[1].equals("button")) {
                                    if (whiteboard == null) continue;
                                    whiteboard.getToolbar().clickButtonByName(params[2], this.session);
                                    continue;
                                }
                                // After the GIF, values other than button and reset do nothing.
                                if (!params[1].equals("reset")) continue;
                                MesonGLHTTPServer.this.applet.getProjector().resetPresenterTools();
                                continue;
                            }
                            if (!uri.equalsIgnoreCase("video")) {
                                if (uri.equalsIgnoreCase("mjpeg")) {
                                    // The socket is reconfigured for streaming, with a 3 second
                                    // read timeout and the renderer's MJPEG buffer size. The
                                    // multipart header is written directly, with no content
                                    // length, before the socket goes to startMjpeg. The loop then
                                    // keeps reading requests from the same input.
                                    this.socket.setKeepAlive(true);
                                    this.socket.setTcpNoDelay(true);
                                    this.socket.setSoTimeout(3000);
                                    this.socket.setSendBufferSize(MesonGLHTTPServer.this.renderer.mjpegBufferSize);
                                    this.socket.setTrafficClass(MesonGLSocketClient.trafficClass);
                                    this.output.write(HttpResponse.httpVersion);
                                    this.output.write(HttpResponse.okStatus);
                                    this.output.write(HttpResponse.serverHeader);
                                    this.output.write(HttpResponse.keepAliveHeader);
                                    this.output.write(HttpResponse.privateCacheHeader);
                                    this.output.write(HttpResponse.multipartContentType);
                                    this.output.flush();
                                    this.session.renderer.startMjpeg(this.socket, params);
                                    continue;
                                }
                                if (uri.equalsIgnoreCase("stat")) {
                                    String mode = MesonGLHTTPServer.this.renderer.getParam(params, "mode");
                                    String key = MesonGLHTTPServer.this.renderer.getParam(params, "key");
                                    // The first character of key selects the statistic, or a space
                                    // when key is absent. "stat?key=b&mode=advanced" calls
                                    // getStat('b', true).
                                    byte[] stat = key == null ? MesonGLHTTPServer.this.applet.getStat(' ', mode == null ? false : mode.equals("advanced")) : MesonGLHTTPServer.this.applet.getStat(key.charAt(0), mode == null ? false : mode.equals("advanced"));
                                    MesonGLHTTPServer.this.writeFrame(this.output, stat, "html", null);
                                    continue;
                                }
                                if (uri.equalsIgnoreCase("pdf")) {
                                    path = MesonGLHTTPServer.this.applet.getPdfDocument();
                                    // Strips the five-character prefix, so "file:docs/a.pdf"
                                    // becomes "docs/a.pdf".
                                    if (path != null && path.startsWith("file:")) {
                                        path = path.substring(5);
                                    }
                                    if (path == null) {
                                        MesonGLHTTPServer.this.writeFrame(this.output, null, null, null);
                                        continue;
                                    }
                                } else {
                                    // Any other path is looked up under the web directory.
                                    path = "web" + File.separator + uri;
                                }
                            } else {
                                this.sendGif();
                                this.session.renderer.startVideoCast(params);
                                continue;
                            }
                            // Decoded before the containment check, so encoded dots and separators
                            // are resolved by getCanonicalPath.
                            String decodedPath = URLDecoder.decode(path);
                            File file = new File(decodedPath);
                            // only the pdf request may serve a file outside the web root
                            boolean allowed = uri.equalsIgnoreCase("pdf")
                                    || file.getCanonicalPath().startsWith(new File(MesonGLHTTPServer.this.webRoot).getCanonicalPath() + File.separator);
                            // "web/../notes.txt" canonicalizes outside web and is refused. The
                            // trailing separator keeps a sibling such as "webextra" from matching,
                            // and directories are never served.
                            if (allowed && file.exists() && file.canRead() && !file.isDirectory()) {
                                // The whole file is read into one array sized by its length.
                                byte[] buffer = new byte[(int)file.length()];
                                DataInputStream fileIn = new DataInputStream(new FileInputStream(file));
                                try {
                                    fileIn.readFully(buffer);
                                } finally {
                                    fileIn.close();
                                }
                                // "web/index.html" gives "html". Without a dot, lastIndexOf gives
                                // -1, so the whole lowercased path becomes the type.
                                String extension = decodedPath.toLowerCase().substring(decodedPath.lastIndexOf(".") + 1);
                                if (extension.equalsIgnoreCase("html")) {
                                    // tell the applet page which protocol the client is using
                                    String html = new String(buffer);
                                    // Only the first closing applet tag is used, found
                                    // case-insensitively, and the parameter is inserted just
                                    // before it.
                                    int appletEnd = html.toLowerCase().indexOf("</applet>");
                                    if (appletEnd != -1) {
                                        String protocol = MesonApplet.httpTunnel ? "http" : "tcp";
                                        buffer = (html.substring(0, appletEnd) + "<param name=\"protocol\" value=\"" + protocol + "\">\n" + html.substring(appletEnd)).getBytes();
                                    }
                                }
                                if (MesonGLHTTPServer.verbose) {
                                    System.out.println("writeResponse " + decodedPath + " buffer.length=" + buffer.length + " to host " + this.socket.getInetAddress().getHostAddress());
                                }
                                MesonGLHTTPServer.this.writeFrame(this.output, buffer, extension, null);
                                continue;
                            }
                            // Missing, unreadable, directory or disallowed paths get an empty
                            // non-keep-alive reply.
                            MesonGLHTTPServer.this.writeFrame(this.output, null, null, null);
                            continue;
                        }
                        // Reached only for the dot path: GIF, zoom focus, then paused MJPEG and
                        // fresh activity, like the other input routes.
                        this.sendGif();
                        this.session.renderer.handleZoomFocus(params);
                        this.session.renderer.mjpegPaused = true;
                        MesonGLHTTPServer.lastActivity = System.currentTimeMillis();
                        continue;
                    }
                    // jpeg and screen requests hand the socket and output to the renderer, then
                    // pause 200 ms before the next request is read.
                    this.session.renderer.startScreenshot(this.socket, this.output, params);
                    Thread.sleep(200L);
                }
            } catch (Exception e) {
                // Any exception ends the connection after its trace.
                e.printStackTrace(System.err);
            }
            // Releases this thread's hold on the session; the session itself stays in the map.
            if (this.session != null) {
                this.session.refCount--;
            }
            this.session = null;
            try {
                // Waits one second before closing the streams and socket; errors while closing are
                // ignored.
                Thread.sleep(1000L);
                this.input.close();
                this.output.close();
                this.socket.close();
            } catch (Exception e) {
                ;
            }
            // Lowered even if the socket options failed in the constructor.
            MesonGLHTTPServer.this.openSocketCount--;
            if (MesonGLHTTPServer.verbose) {
                System.out.println("HTTPConnectionThread " + connectionId + " ended " + this.socket.getPort() + " openSocketCount=" + MesonGLHTTPServer.this.openSocketCount);
            }
        }
    }

}
