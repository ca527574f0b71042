/*
 * Turns each rendered OpenGL frame into output for remote viewers. The back buffer is copied into
 * a shared rectangle texture, downscaled by a shader to the target size and read back with
 * glReadPixels; the pixels then go to one output: the screen-cast encoder answering queued client
 * requests, an MJPEG stream, a one-shot JPEG screenshot, or an MPEG-TS video writer. Network
 * threads call enqueueRequest, which queues a ScreenRequest and waits on the instance monitor;
 * render3, on the GL thread, dequeues it, renders, and encodes either inline or on an
 * EncodingThread, which stores the bytes on the request and calls notifyAll. Touch, key and zoom
 * commands arrive as key/value arrays and are replayed into the applet as simulated input. The
 * copy texture, shader, frame flags and streamer are static, so every instance shares them.
 */
package unnamed;

import com.jogamp.opengl.util.awt.TextRenderer;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.Console;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.gl.remote.MesonGLHTTPServer;
import com.brivorio.meson.gl.remote.MesonGLSocketClient;
import com.brivorio.meson.gl.remote.MesonGLSocketServer;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;

/**
 * The ObjectChecker callbacks near the end take a String argument and set encoder flags; render3
 * registers this object as the console keyboard handler whenever remote control is on.
 */
public class RenderServer extends PostProcessPass implements ObjectChecker {

    private static boolean DEBUG = false;
    private static boolean TIMING = false;
    public static boolean rendering = false;

    private static int instanceCount = 0;

    public int serverNo = 0;


    private MesonGLHTTPServer.Session remoteClient;

    /**
     * Static, so every instance reads the same back-buffer copy; an id of 0 means the texture has
     * not been generated yet, and render3 regenerates it whenever the copied size changes.
     */
    public static int textureIds2[] = new int[1];


    private static int frameCount = 0;

    private static ShaderProgram shader2;
    /**
     * Static, set once the back buffer has been copied for the current frame and cleared by
     * beginFrame, so when several servers render the same frame only the first one copies it.
     */
    private static boolean frameRendered = false;
    /**
     * Set by beginFrame and read through isFrameDirty; applyZoom uses it to choose between
     * checkMonitorState and updateContentState, and it blocks the synchronous headless encoding
     * branch in render3.
     */
    private static boolean frameFlag = false;

    private static boolean videoCasting = false;
    private String castAddress;
    private int castWidth = 1360;
    private int castHeight = 768;
    private float castMbps = 4;
    private int castGop=1;
    private boolean depthMapEnabled = false;

    private int smartZoomScale = 8;
    /**
     * TouchRequest objects waiting to be replayed; render3 drains them through flushTouchQueue at
     * the start of each frame, so input is applied between frames.
     */
    private Vector touchQueue = new Vector();
    public boolean regionZoom = false;
    private boolean smartZoomRequested = false;
    private ZoomController smartZoomCompare;
    /**
     * Touches that arrive while smart zoom is requested; they are replayed at the end of render3,
     * after the zoomed frame has been produced.
     */
    private Vector smartZoomQueue = new Vector();

    public boolean requestPending = false;
    public static int port = 27488;
    public long minFrameSleep = 4;
    public static StatsWriter stats = new StatsWriter();
    public final static int MODE_NO_SCREENCAST = 0;
    public final static int MODE_PRIMARY = 1;
    public final static int MODE_SECONDARY = 2;
    public final static int MODE_CONTROL = 3;
    public final static int MODE_DIALOG = 4;
    public static MesonGLApplet applet;
    private static Blackboard blackboard2;
    private ProjectorView currentFrame;
    private boolean asyncRender;
    private int targetWidth = 1920, targetHeight = 1080;
    /**
     * Three buffers of targetWidth*targetHeight pixels. Slots 0 and 1 alternate on the parity of
     * bufferIndex, so the previous frame survives for isRegionStable, and slot 2 receives the
     * re-rendered zoom image.
     */
    private int pixelBuffers[][];
    /**
     * Two buffers with both dimensions divided by smartZoomScale, filled by the reduced render
     * that ZoomController compares.
     */
    private int smallPixelBuffers[][];
    private int bufferIndex = 0;
    private int lastPixels[];
    private float aspectSource, aspectTarget;
    private float destWidth;
    private float destHeight;
    private BufferedImage scaledImage;
    public int encodeCount = 0;
    public int staticFrames;
    public long lastFrameTime;

    private EncodingThread encoderThread;
    public static RenderServer instance;
    private boolean overlayEnabled;
    private boolean touchActive;
    private boolean touchPressed;
    private long touchStartTime;
    /**
     * How long, in milliseconds, the touch magnifier stays after a release without a new press;
     * readTouchInput and the "md" parameter overwrite it.
     */
    private long touchHoldMs = 2000;
    /**
     * Size of the magnifier window as fractions of the target width and height; values below 1
     * also make drawQuad outline the window.
     */
    private float zoomWidthRatio = 0.5f, zoomHeightRatio = 0.5f;
    private float touchX, touchY;
    public boolean mjpegMode = false;
    private Socket mjpegSocket;
    /**
     * Minimum gap between resends of an unchanged MJPEG frame; encodeMjpegFrame switches it
     * between the short and long values below.
     */
    private int staticWindowMs;
    private int staticWindowShortMs = 1000;
    private int staticWindowLongMs = 10000;
    private int mjpegWidth = 480, mjpegHeight = 270;
    /**
     * 8 << 10 is 8192 bytes; startMjpeg takes the "sb" parameter in kilobytes and shifts it the
     * same way.
     */
    public int mjpegBufferSize = 8 << 10;
    private BufferedImage mjpegImage;
    private int mjpegQuality = 60;
    private int screenshotQuality = 95;
    private int currentQuality;
    private static int timeoutMs = 15000;
    private Thread renderThread;
    private long lastMjpegSendTime;
    private double smoothedLag;
    public boolean mjpegPaused;
    private Socket screenshotSocket;
    private DataOutputStream screenshotStream;
    private BufferedImage screenshotImage;
    private boolean screenshotMode = false;
    private int screenshotWidth = 480, screenshotHeight = 270;
    /**
     * Screenshot crop corners; startScreenshot takes them as fractions and multiplies them into
     * source pixels, and render3 uses them as the screenshot offset and scale.
     */
    private float cropX0 = 0, cropY0 = 0, cropX1 = 1.0f, cropY1 = 1.0f;
    private float cropWidth, cropHeight;
    public static boolean syncFrameRate = true;
    private static int frameRate = 30;

    /**
     * 1000000 / 30 gives 33333 microseconds per frame; setFrameRate recomputes it, and the
     * synchronous pacing in render3 sleeps toward this interval.
     */
    public static long frameIntervalMicros = 1000000 / frameRate;
    private int previousPixels[];
    public byte[] responseBytes;
    public ScreenCastEncoder encoder;
    private ScreenRequest currentRequest;
    private Vector requestQueue = new Vector();
    private int frameNo;
    private long staticStartTime;
    public int pFrameCount;
    public long lastSyncTime;
    public static long lastRenderTime;
    private long lastFrameMicros;
    public long lastRequestTime;

    /**
     * Static, so all instances write through one sink; with the HTTP server it is created once,
     * with the socket server each new instance replaces it.
     */
    private static FrameSink streamer = null;

    /**
     * cacheFrame keeps at most 16 encoded frames in frameCache, with their numbers at the same
     * indexes in frameCacheNos, and evicts the oldest first.
     */
    private final int MAX_CACHED_FRAMES = 16;
    private Vector frameCache = new Vector();
    private Vector frameCacheNos = new Vector();
    /**
     * Mapping from source pixels to the target image, recomputed in render3 each frame: the shader
     * reads source position = sourceOffset + (target position - targetX0/Y0) * scale.
     */
    private float scaleX, scaleY, sourceOffsetX, sourceOffsetY, targetX0, targetY0;
    private int lastSerialNo;
    private Rectangle cropRect = new Rectangle();
    private float lastZoom;
    private float zoomFocusX = 0.5f;
    private float zoomFocusY = 0.5f;

    public TextRenderer textRenderer = new TextRenderer(new Font("Helvetica", Font.PLAIN, 38));
    private MpegTsVideoStream videoWriter;
    private byte projectorBytes[] = null;
    public static boolean USE_SCREENCAST_ENABLED = true;
    private ScreenRequest pendingRequest;
    private int pendingRequestCount;
    private boolean renderRequested;
    private float frameWidth = 1.0f;
    private int zoomX;
    private int zoomY;
    private int zoomW;
    private int zoomH;
    public OcclusionProbe depthMapEncoder = new OcclusionProbe();
    /**
     * Border colour handed to the rectangle texture when the magnifier is drawn; with
     * CLAMP_TO_EDGE wrapping set beside it, edge texels are what show outside the texture.
     */
    private float borderColor[] = new float[]{1, 1, 1,1};
    private int shaderPass=0;
    private int cacheFrameIndex;
    private static int activeThreadCount;
    /**
     * Static buffer sized for the fixed 1920x1080 read that saveScreenshot performs.
     */
    private static int screenshotPixels[] = new int[1920 *1080];

    /**
     * Registers the blackboard and applet in static fields and numbers the instance in creation
     * order. It then builds the JPEG screen-cast encoder and the frame sink, and starts video
     * casting when the applet was given a stream URL.
     */
    public RenderServer(MesonGLApplet applet, String shaderSource, Blackboard blackboard, GLAutoDrawable drawable, int width, int height) {
        super(shaderSource, blackboard, drawable, width, height);
        blackboard2 = blackboard;
        this.serverNo = instanceCount++;
        this.applet = applet;

        encoder = new ScreenCastEncoder(this, ScreenCastDecoder.encodingJpeg, MesonApplet.headless);

        // With the HTTP server all instances share the first sink created; with the socket server
        // each construction makes a new one, and it replaces the static sink for every instance.
        if (MesonApplet.useHttpServer) {
            if (streamer == null)
                streamer = new MesonGLHTTPServer(this, applet, blackboard);
        } else {
            streamer = new MesonGLSocketServer(this, applet, blackboard);
        }
        instance = this;
        HttpTunnelThread.watcherDisabled = true;

        // A headless applet outside presenter mode samples depth with half the field of view.
        if (MesonApplet.headless && !applet.isHeadlessPresenterMode() )
            depthMapEncoder.useHalfFov=true;

        // parseCastUrl can clear videoCasting on a bad size, yet the writer is still created here
        // with a fixed 30 frames per second, 8000000 bit rate and GOP 10.
        if (MesonApplet.videoStreamUrl != null) {
            videoCasting = true;
            parseCastUrl(MesonApplet.videoStreamUrl);
            videoWriter = new MpegTsVideoStream(castAddress, 30, 8000000, 10);
        }

        if (DEBUG)
            System.out.println("New RenderServer " + serverNo + " created");
    }


    public static void nextFrame() {
        frameCount++;
    }

    /**
     * Reads and clears the flag in one call, so each render request that requestRenderOnOthers
     * sets is reported once.
     */
    public boolean consumeRenderRequest() {
        boolean ret = renderRequested;
        renderRequested = false;
        return ret;
    }

    /**
     * Flags every other registered screen-cast handler, but not this one, so each of them renders
     * on its next chance.
     */
    public void requestRenderOnOthers() {
        Vector screenCastHandlers = applet.getScreenCastHandlers();
        for (int i = 0; i < screenCastHandlers.size(); i++) {
            RenderServer other = (RenderServer) screenCastHandlers.elementAt(i);
            if (other != this) {
                other.renderRequested = true;
            }
        }
    }

    /**
     * Builds a crop request that EncodingThread attaches to outgoing frames. decrementPendingCount
     * returns the old count, and the request is dropped once the count reaches 0, so it rides on
     * five frames: 5 becomes 4, 3, 2, 1 and then 0.
     */
    public void setCrop(float scale, int x, int y, int width, int height) {
        pendingRequest = new ScreenRequest(this);
        pendingRequest.scale = scale;
        pendingRequest.rect.x = x;
        pendingRequest.rect.y = y;
        pendingRequest.rect.width = width;
        pendingRequest.rect.height = height;
        this.pendingRequestCount = 5;
    }

    public void setProjectorBytes(byte[] projectorBytes) {
        this.projectorBytes = projectorBytes;
    }

    public int getTouchQueueSize() {
        return touchQueue.size();
    }

    public MesonGLHTTPServer.Session getRemoteClient() {
        return remoteClient;
    }

    public boolean isZoomActive() {
        return regionZoom;
    }

    public FrameSink getStreamer() {
        return streamer;
    }

    public synchronized void setRemoteClient(MesonGLHTTPServer.Session remoteClient) {
        this.remoteClient = remoteClient;
    }

    public static void beginFrame(boolean flag) {
        if (TIMING) System.out.println("****** New Frame *********");
        frameRendered = false;
        frameFlag = flag;
    }

    public static boolean isFrameDirty() {
        return frameFlag;
    }

    private final void parseCastUrl(String mediaUrl) {
        StringTokenizer tok = new StringTokenizer(mediaUrl, ":@x", false);
        tok.nextToken(":");
        castAddress = tok.nextToken("@").substring(1);
        String wstr = tok.nextToken("x").substring(1);
        try {
            castWidth = Integer.parseInt(wstr);
        } catch (Exception e) {
            System.err.println("Invalid video stream parameter " + wstr);
            videoCasting = false;
        }
        String hstr = tok.nextToken();
        try {
            castHeight = Integer.parseInt(hstr);
        } catch (Exception e) {
            System.err.println("Invalid video stream parameter " + hstr);
            videoCasting = false;
        }
        if (videoCasting) {
            System.err.println("Starting video casting to " + castAddress + " at resolution " + castWidth + "x" + castHeight);
            MesonGLApplet.SCREEN_CAST = 1;
        }
    }

    /**
     * A missing or unparsable parameter comes back as MAX_VALUE and keeps the current setting;
     * sizes must also pass isValidFrameSize. The default 4 mbps becomes 4 * 1024 * 1024 = 4194304
     * bits per second.
     */
    public void startVideoCast(String[] params) {
        castAddress = getParam(params, "udp");
        int i = getIntParam(params, "w");
        if (isValidFrameSize(i)) {
            castWidth = i;
        }
        i = getIntParam(params, "h");
        if (isValidFrameSize(i)) {
            castHeight = i;
        }
        float f = getFloatParam(params, "mbps");
        if (f != Float.MAX_VALUE) {
            castMbps = f;
        }
        i = getIntParam(params, "gop");
        if (i != Integer.MAX_VALUE) {
            castGop = i;
        }
        // Stops the running writer and waits a second before its replacement is created with the
        // new settings.
        if (videoWriter != null) {
            videoWriter.stop();
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
        System.err.println("Started video casting to " + castAddress + " at resolution " + castWidth + "x" + castHeight + " with " + castMbps+" mbps GOP="+castGop);
        MesonGLApplet.SCREEN_CAST = 1;
        videoCasting = true;
        videoWriter = new MpegTsVideoStream(castAddress, 30, (int) (castMbps * 1024 * 1024), castGop);
    }

    public synchronized void setSmartZoomRequested(boolean zoom) {
        this.smartZoomRequested = zoom;
    }

    public boolean isZoomEnabled() {
        return regionZoom;
    }

    public PdfViewer getPdfViewer() {
        return applet.getPdfViewer();
    }

    public boolean isDepthMapEnabled() {
        return depthMapEnabled;
    }

    public boolean isPdfActive() {
        // Reports PDF activity in PDF mode when there is no viewer at all or when the viewer is
        // open.
        return MesonApplet.pdfMode && (applet.getPdfViewer() == null || applet.getPdfViewer().isOpen());
    }

    public int getFrameNo() {
        return frameNo;
    }

    public boolean hasPendingRequests() {
        return !requestQueue.isEmpty();
    }

    /**
     * A rate of 0 would divide by zero here; the method also switches frame pacing on.
     */
    public void setFrameRate(int rate) {
        frameRate = rate;
        frameIntervalMicros = 1000000 / frameRate;
        syncFrameRate = true;
    }

    public void setEncoderMode(String mode) {
        ScreenCastEncoder.setQuality(mode);
    }

    public int getRequestCount() {
        return requestQueue.size();
    }

    /**
     * Callers must ensure the queue is not empty; render3 checks this first. Without remote
     * control the oldest request is taken in queue order. With remote control the lowest serial
     * number wins, whatever the arrival order.
     */
    private final ScreenRequest dequeueRequest() {
        ScreenRequest request = null;
        if (MesonApplet.remoteControl) {
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < requestQueue.size(); i++) {
                ScreenRequest req = (ScreenRequest) requestQueue.elementAt(i);
                if (req.serialNo < min) {
                    min = req.serialNo;
                    request = req;
                }
            }
            // In region zoom, a request whose serial number is not above the last one handled is
            // rewritten to the stored crop and zoom, so late requests cannot move the view back. A
            // newer request stores its crop; a changed crop pushes "low" quality and an unchanged
            // one pops it.
            if (regionZoom) {
                if (request.serialNo < lastSerialNo + 1) {
                    request.scale = lastZoom;
                    request.rect.x = cropRect.x;
                    request.rect.y = cropRect.y;
                    request.rect.width = cropRect.width;
                    request.rect.height = cropRect.height;
                } else {

                    if (!cropRect.equals(request.rect)) {
                        ScreenCastEncoder.pushQuality("low");
                    } else {
                        ScreenCastEncoder.popQuality();
                    }
                    lastZoom = request.scale;
                    cropRect.x = request.rect.x;
                    cropRect.y = request.rect.y;
                    cropRect.width = request.rect.width;
                    cropRect.height = request.rect.height;
                }
            }

            requestQueue.removeElement(request);
            lastSerialNo = request.serialNo;
        } else {
            request = (ScreenRequest) requestQueue.firstElement();
            requestQueue.removeElement(request);
            lastSerialNo = request.serialNo;
        }

        return request;
    }

    @Override
    public boolean render2(int outWidth, int outHeight){
        return render3(outWidth, outHeight, null, true, false, 0, 1);
    }

    /**
     * Synchronized, so it cannot run while another thread holds the monitor; enqueueRequest
     * releases it in wait. It returns true only when a frame was read back and handed to an
     * output, and false when there is no client, an encode is still running, or there is nothing
     * to serve.
     */
    public synchronized boolean render3(int width, int height, ProjectorView frame, boolean forceFrame, boolean asyncRender, int shaderPass, int passes) {
        if (remoteClient == null)
            return false;

        // finalPass is true only for the last of the shader passes, and only earlier passes store
        // their read-back in the shared PixelCache.
        boolean finalPass = shaderPass == passes - 1;
        long t0 = 0, t1 = 0;
        rendering = true;
        if (DEBUG) {
            System.out.println("##### RenderServer " + serverNo + " render() called " + width + "x" + height);
        }
        if (MesonApplet.remoteControl)
            Console.setKeyboardHandler(this);

        // One queued touch is replayed per frame, so touch input and rendering take turns.
        if (touchQueue.size() > 0)
            flushTouchQueue();
        if (MesonApplet.remoteControl)
            requestPending = false;
        // An asynchronous encode still owns lastPixels; EncodingThread clears encoderThread when
        // it finishes, and only then can a new frame start.
        if (encoderThread != null) {
            if (DEBUG)
                System.out.println("MesonGLrenderServer.render serverNo= " + serverNo + " returns encoderThread!=null");
            return false;
        }

        if (MesonApplet.mjpegOnly && !mjpegMode && !screenshotMode) {
            if (DEBUG)
                System.out.println("MesonGLrenderServer.render serverNo= " + serverNo + " returns 2");
            return false;
        }

        // In MJPEG mode the previous JPEG thread is still sending; renderThread goes back to null
        // when it ends.
        if (mjpegMode && renderThread != null) {
            if (DEBUG)
                System.out.println("MesonGLrenderServer.render serverNo= " + serverNo + " returns 3");
            return false;
        }
        if (USE_SCREENCAST_ENABLED) {
            // The main projector view pushes its content crop to the other handlers as a pending
            // request, except to the handler whose session is the board toolbar's current user.
            if (frame!=null && frame.isMainFrame()) {
                float scale = frame.getContentScale();
                Rectangle rc = frame.getContentBounds();
                Vector screenCastHandlers = applet.getScreenCastHandlers();
                MesonGLHTTPServer.Session mainUser=frame.getActiveBoard().getToolbar().getRequest();
                for (int i = 0; i < screenCastHandlers.size(); i++) {
                    RenderServer other = (RenderServer) screenCastHandlers.elementAt(i);
                    if (other.remoteClient != mainUser) {
                        other.setCrop(scale, rc.x, rc.y, rc.width, rc.height);
                    }
                }
            }
        }

        this.asyncRender = asyncRender;
        lastRenderTime = System.currentTimeMillis();

        GL2 gl = (GL2) super.drawable.getGL();

        if (TIMING)
            gl.glFinish();
        long t2 = blackboard2.getTimeMicros();

        // Target size priority: MJPEG, which also forces primary mode when SCREEN_CAST is 1; then
        // video casting; then screenshot; and only after those the size of the next queued client
        // request.
        if (mjpegMode) {
            if (MesonGLApplet.SCREEN_CAST == 1) {
                setScreenCastMode("Primary");
            }
            if (screenshotMode)
                setTargetSize(screenshotWidth, screenshotHeight);
            else
                setTargetSize(mjpegWidth, mjpegHeight);
        } else if (videoCasting) {
            setTargetSize(castWidth, castHeight);
        } else if (screenshotMode) {
            setTargetSize(screenshotWidth, screenshotHeight);
        } else {
            // A response prepared ahead of time is still unclaimed, so rendering another would
            // overwrite it; with nothing pending and an empty queue there is nobody to answer.
            if (requestPending) {
                if (responseBytes != null) {
                    if (DEBUG)
                        System.out.println("MesonGLrenderServer.render serverNo= " + serverNo + " returns 4 responseBytes!=null");
                    return false;
                }
            } else {
                if (requestQueue.isEmpty()) {
                    return false;
                }
            }
            if (!requestQueue.isEmpty()) {
                currentRequest = dequeueRequest();
                setTargetSize(currentRequest.width, currentRequest.height);
                setScreenCastMode(currentRequest.mode);
            } else {
                currentRequest = null;
            }
        }
        // In cast mode 4 a request zoomed past 1.01 forces the frame path and narrows the
        // projector view's source to the request rectangle; otherwise the full source is restored.
        if (MesonGLApplet.SCREEN_CAST == 4) {
            if (currentRequest.scale > 1.01f) {
                forceFrame = true;
                if (frame != null)
                    frame.setSourceBounds(currentRequest.rect.x, currentRequest.rect.y, currentRequest.rect.width, currentRequest.rect.height);
            } else {
                if (frame != null)
                    frame.resetSourceBounds();
            }
        }
        currentFrame = frame;
        long t3 = blackboard2.getTimeMicros();
        boolean newTexture = false;
        // Secondary clients with a capture texture read that texture at its own size instead of
        // the copied back buffer, and the width and height used below change with it.
        if (remoteClient.secondary && frame != null && frame.getCaptureTexture() != 0) {
            int captureTexture = frame.getCaptureTexture();
            gl.glActiveTexture(gl.GL_TEXTURE0);
            gl.glEnable(gl.GL_TEXTURE_2D);

            gl.glBindTexture(gl.GL_TEXTURE_RECTANGLE_ARB, captureTexture);
            gl.glTexParameteri(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_MAG_FILTER, gl.GL_NEAREST);
            gl.glTexParameteri(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_MIN_FILTER, gl.GL_NEAREST);
            gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_S, gl.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_T, gl.GL_CLAMP_TO_EDGE);
            width = frame.getCaptureWidth();
            height = frame.getCaptureHeight();
        } else {
            // The shared copy texture is regenerated when none exists or when the drawable size
            // differs from the last render; the old id is untracked before deletion so the memory
            // tracker stays balanced.
            if (textureIds2[0] == 0 || super.width != width || super.height != height) {
                if (textureIds2[0] != 0) {
                    GraphicMemoryTracker.instance.untrackTexture(textureIds2[0]);
                    gl.glDeleteTextures(1, textureIds2, 0);
                }
                gl.glGenTextures(1, textureIds2, 0);
                newTexture = true;
            }
            if (!frameRendered) {
                gl.glActiveTexture(gl.GL_TEXTURE0);
                gl.glEnable(gl.GL_TEXTURE_2D);
                gl.glBindTexture(gl.GL_TEXTURE_RECTANGLE_ARB, textureIds2[0]);

                gl.glTexParameteri(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_MAG_FILTER,
                        gl.GL_NEAREST);
                gl.glTexParameteri(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_MIN_FILTER,
                        gl.GL_NEAREST);
                gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_S, gl.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_T, gl.GL_CLAMP_TO_EDGE);

                // With forceFrame and a frame, the copy is skipped and frameRendered stays false;
                // otherwise the back buffer is copied once and marked done for the other servers.
                // A new texture is also registered with the tracker at 4 bytes per pixel.
                if (frame == null || !forceFrame) {

                    if (TIMING) {
                        gl.glFinish();
                        t1 = blackboard2.getTimeMicros();
                    }

                    gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);

                    if (newTexture) {
                        gl.glCopyTexImage2D(gl.GL_TEXTURE_RECTANGLE_ARB, 0, gl.GL_RGBA, 0, 0, width, height, 0);
                        GraphicMemoryTracker.instance.trackTexture2D(gl, 0, width, height, 4, this.getClass());
                    } else {
                        gl.glCopyTexImage2D(gl.GL_TEXTURE_RECTANGLE_ARB, 0, gl.GL_RGBA, 0, 0, width, height, 0);
                        if (TIMING) {
                            gl.glFinish();
                            t0 = blackboard2.getTimeMicros();
                            System.out.println("RenderServer " + serverNo + " CopyTexImage Time=" + (t0 - t1) + " mcs");
                        }

                    }

                    frameRendered = true;
                }
            }
        }
        lastFrameMicros = t3;

        // The shader is static and compiled on first use, so all instances share one program built
        // from the first instance's source.
        if (shader2 == null) {
            shader2 = new ShaderProgram(super.drawable);
            shader2.load(super.shaderSource);
            shader2.compile();
        }
        super.width = width;
        super.height = height;
        // Letterboxes the projector view's source rectangle into the target. A 2000x1000 source
        // (aspect 2.0) in a 1000x800 target (1.25) is wider, so destHeight = 1000 / 2.0 = 500,
        // targetY0 = (800 - 500) / 2 = 150 and scaleX = scaleY = 2. The Y offset is flipped
        // because GL rows start at the bottom.
        if (forceFrame && frame != null && !frame.isWhiteboardMode()) {
            Rectangle r = frame.getSourceRect();
            aspectSource = (float) r.width / r.height;
            aspectTarget = (float) targetWidth / targetHeight;
            if (aspectSource >= aspectTarget) {
                destHeight = (int) (((float) targetWidth) / aspectSource);
                destWidth = targetWidth;
                targetX0 = 0;
                targetY0 = (targetHeight - destHeight) / 2;
            } else {
                destWidth = (int) (((float) targetHeight) * aspectSource);
                destHeight = targetHeight;
                targetX0 = (targetWidth - destWidth) / 2;
                targetY0 = 0;
            }
            scaleX = r.width / destWidth;
            scaleY = r.height / destHeight;
            sourceOffsetX = r.x;
            sourceOffsetY = ((float) height - r.y) - r.height;
        } else {
            // Without a forced frame the whole source is stretched to the target, even if the
            // aspects differ; screenshot mode then swaps in the crop rectangle for offset and
            // scale.
            aspectSource = (float) width / height;
            aspectTarget = (float) targetWidth / targetHeight;
            destWidth = targetWidth;
            destHeight = targetHeight;
            scaleX = width / destWidth;
            scaleY = height / destHeight;
            sourceOffsetX = 0;
            sourceOffsetY = 0;
            targetX0 = 0;
            targetY0 = 0;
            if (screenshotMode) {
                scaleX = cropWidth / screenshotWidth;
                scaleY = cropHeight / screenshotHeight;
                sourceOffsetX = cropX0;
                sourceOffsetY = height - cropY1 - 1;
                destWidth = screenshotWidth;
                destHeight = screenshotHeight;
            }
        }

        Rectangle zoomRect = null;
        boolean sliceDirty = false;
        // A shifted zoom window gives the union of the old and new rectangles; in that case, or
        // while smart zoom is requested, applyZoom waits for the second render further down.
        if (regionZoom) {
            zoomRect = computeZoomRegion(currentRequest);
            this.previousRequest = currentRequest;
        }
        sliceDirty = zoomRect != null;
        if (!smartZoomRequested && !sliceDirty) {
            applyZoom(currentRequest);
        }

        if (DEBUG)
            System.out.println("RenderServer " + serverNo + " " + sourceOffsetX + " " + sourceOffsetY + " scaleX=" + scaleX + " scaleY=" + scaleY + " destWidth=" + destWidth + " destHeight=" + destHeight);

        // The pixel cache lets servers with identical mapping parameters reuse one read-back for
        // the same frameCount; it is skipped while the touch magnifier is drawn, because that
        // image is not shared.
        boolean canUseCache = PixelCache.checkSupport(this);

        boolean pixelsFromCache = false;
        if (canUseCache && !touchActive) {
            pixelsFromCache = PixelCache.getPixels(frameCount, scaleX, scaleY, targetX0, targetY0, sourceOffsetX, sourceOffsetY, destWidth, destHeight, targetWidth, targetHeight, pixelBuffers[bufferIndex & 1]);
            if (DEBUG)
                System.out.println("renderSErver " + serverNo + "  pixelsFromInterCache=" + pixelsFromCache + " USE_INTER_STREAM_CACHE=" + canUseCache);
        }
        shader2.bind();

        if (!pixelsFromCache) {

            shader2.setUniform("tex", 0);
            shader2.setUniform("TARGET_X0", targetX0);
            shader2.setUniform("TARGET_Y0", targetY0);
            shader2.setUniform("TARGET_WIDTH", destWidth);
            shader2.setUniform("TARGET_HEIGHT", destHeight);
            shader2.setUniform("PAGE_HEIGHT", (float) targetHeight);
            shader2.setUniform("SOURCE_OFFSET_X", sourceOffsetX);
            shader2.setUniform("SOURCE_OFFSET_Y", sourceOffsetY);
            shader2.setUniform("SCALE_X", scaleX);
            shader2.setUniform("SCALE_Y", scaleY);
            shader2.setUniform("flip",1);

            if (TIMING)
                t1 = blackboard2.getTimeMicros();

            super.renderOrtho(gl,targetWidth,  targetHeight);

            if (TIMING) {
                gl.glFinish();
                System.out.println("RenderServer " + serverNo + " downscaling Time=" + (blackboard2.getTimeMicros() - t1) + " mcs");
            }
            if (TIMING) {
                t1 = blackboard2.getTimeMicros();
            }
            // The magnifier ends once touchHoldMs passes after a release; until then the source
            // texture is drawn unshaded over the downscaled image before it is read back.
            if (touchActive) {
                if (!touchPressed && System.currentTimeMillis() - touchStartTime >= touchHoldMs) {
                    touchActive = false;
                } else {
                    shader2.unbind();
                    drawSourceTexture(gl);
                }
            }

            // Reads the target area into the buffer picked by bufferIndex parity, leaving the
            // other slot with the previous frame.
            gl.glReadPixels(0, 0, targetWidth, targetHeight, gl.GL_BGRA, gl.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixelBuffers[bufferIndex & 1]));
            if (canUseCache && !touchActive && !finalPass)
                PixelCache.putPixels(frameCount, scaleX, scaleY, targetX0, targetY0, sourceOffsetX, sourceOffsetY, destWidth, destHeight, targetWidth, targetHeight, pixelBuffers[bufferIndex & 1]);
            if (TIMING) {
                System.out.println("RenderServer " + serverNo + " ReadPixels Time=" + (blackboard2.getTimeMicros() - t1) + " mcs");
            }

        }
        lastPixels = pixelBuffers[bufferIndex & 1];

        // For a shifted zoom the response counts as ready only once the union area matches between
        // the two alternating buffers.
        if (sliceDirty)
            currentRequest.responseReady = isRegionStable(zoomRect);

        boolean useSmartZoom = smartZoomRequested;
        // Renders the projector view's primary texture at 1/smartZoomScale of the target into the
        // small buffers, then binds the copy texture again. ZoomController.update decides whether
        // smart zoom stays on for the next frame.
        if (regionZoom && MesonApplet.remoteControl && currentRequest != null) {
            if (smartZoomCompare == null)
                smartZoomCompare = new ZoomController(applet, blackboard2);
            if (frame!=null && (smartZoomCompare.isActive() || smartZoomRequested)) {
                if (TIMING)
                    t1 = blackboard2.getTimeMicros();
                gl.glBindTexture(gl.GL_TEXTURE_RECTANGLE_ARB, frame.getPrimaryTexture());
                shader2.bind();
                shader2.setUniform("tex", 0);
                shader2.setUniform("TARGET_X0", 0f);
                shader2.setUniform("TARGET_Y0", 0f);
                shader2.setUniform("TARGET_WIDTH", destWidth / smartZoomScale);
                shader2.setUniform("TARGET_HEIGHT", destHeight / smartZoomScale);
                shader2.setUniform("PAGE_HEIGHT", (float) targetHeight / smartZoomScale);
                shader2.setUniform("SOURCE_OFFSET_X", 0f);
                shader2.setUniform("SOURCE_OFFSET_Y", 0f);
                shader2.setUniform("SCALE_X", scaleX * smartZoomScale);
                shader2.setUniform("SCALE_Y", scaleY * smartZoomScale);
                shader2.setUniform("flip",1);

                super.renderOrtho(gl,targetWidth / smartZoomScale,  targetHeight / smartZoomScale);

                gl.glReadPixels(0, 0, targetWidth / smartZoomScale, targetHeight / smartZoomScale, gl.GL_BGRA, gl.GL_UNSIGNED_BYTE,
                        IntBuffer.wrap(smallPixelBuffers[bufferIndex & 1]));
                gl.glBindTexture(gl.GL_TEXTURE_RECTANGLE_ARB, textureIds2[0]);
                useSmartZoom = smartZoomCompare.update(this, width, height, smallPixelBuffers, targetWidth / smartZoomScale, targetHeight / smartZoomScale, smartZoomRequested, currentRequest);
                if (TIMING) {
                    System.out.println("RenderServer " + serverNo + " SmartZoom compare Time=" + (blackboard2.getTimeMicros() - t1) + " mcs");
                }
            }
        }

        // && binds tighter than ||, so this runs for smart zoom with a scale above 1 or for any
        // shifted zoom. applyZoom narrows the mapping and the zoomed image is read into slot 2,
        // which then replaces lastPixels.
        if (smartZoomRequested && currentRequest.scale > 1 || sliceDirty) {
            if (TIMING) {
                t1 = blackboard2.getTimeMicros();
            }
            applyZoom(currentRequest);
            shader2.bind();
            shader2.setUniform("tex", 0);
            shader2.setUniform("TARGET_X0", targetX0);
            shader2.setUniform("TARGET_Y0", targetY0);
            shader2.setUniform("TARGET_WIDTH", destWidth);
            shader2.setUniform("TARGET_HEIGHT", destHeight);
            shader2.setUniform("PAGE_HEIGHT", (float) targetHeight);
            shader2.setUniform("SOURCE_OFFSET_X", sourceOffsetX);
            shader2.setUniform("SOURCE_OFFSET_Y", sourceOffsetY);
            shader2.setUniform("SCALE_X", scaleX);
            shader2.setUniform("SCALE_Y", scaleY);
            shader2.setUniform("flip",1);
            super.renderOrtho(gl,targetWidth,  targetHeight);
            gl.glReadPixels(0, 0, targetWidth, targetHeight, gl.GL_BGRA, gl.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixelBuffers[2]));
            lastPixels = pixelBuffers[2];
            if (TIMING) {
                System.out.println("RenderServer " + serverNo + " SmartZoom re-render+ReadPixels Time=" + (blackboard2.getTimeMicros() - t1) + " mcs");
            }
        }

        smartZoomRequested = useSmartZoom;

        // Depth sampling needs a request and a rendered 3D scene; without the scene the encoder is
        // deactivated.
        if (depthMapEnabled && currentRequest != null) {
            if (applet.isScene3DRendered()) {
                if (TIMING) {
                    gl.glFinish();
                    t1 = blackboard2.getTimeMicros();
                }
                depthMapEncoder.sample(blackboard2, gl, width, height, currentRequest);
                if (TIMING) {
                    System.out.println("RenderServer " + serverNo + " encodeDepthMap re-render+ReadPixels Time=" + (blackboard2.getTimeMicros() - t1) + " mcs");
                }
            } else {
                depthMapEncoder.deactivate();
            }
        }



        // Exactly one output per frame. After five unchanged MJPEG frames, while the stream is not
        // paused, each render sleeps 100 ms to slow polling.
        if (screenshotMode) {
            encodeScreenshot();
        } else if (mjpegMode) {
            startEncodeThread();
            if (staticFrames > 5 && !mjpegPaused) {
                sleepMillis(100);
            }
        } else if (videoCasting) {
            videoWriter.pushFrame(lastPixels, targetWidth, targetHeight);
        } else if ((TIMING || MesonApplet.headless && !frameFlag) && !MesonGLApplet.USE_PRIMARY_AS_SECONDARY_MONITOR) {
            if (TIMING)
                t1 = blackboard2.getTimeMicros();
            if (DEBUG)
                System.out.println("Synchronous encoding ******************************");
            EncodingThread encoder = new EncodingThread(currentRequest, this);
            encoder.run();
            if (TIMING) {
                System.out.println("RenderServer " + serverNo + " encoder Time=" + (blackboard2.getTimeMicros() - t1) + " mcs");
            }
            if (!TIMING) {
                if (syncFrameRate) {
                    long sleep = 0;
                    long currentFrameTimeMics = blackboard2.getTimeMicros();
                    long lapse = currentFrameTimeMics - lastSyncTime;
                    // After a gap over 100 ms only the minimum sleep is taken. Otherwise the lag
                    // is smoothed as 0.9*old + 0.1*lapse and the remainder of the frame interval
                    // is slept, at least minFrameSleep ms, less 1500 µs. With lag 20000 and
                    // interval 33333 that gives 13333 - 1500 = 11833 µs, or 11 ms plus 833000 ns.
                    if (lapse > 100000) {
                        sleepMillis(minFrameSleep);
                        lastSyncTime = blackboard2.getTimeMicros();
                    } else {
                        int safetyGain = 1500;
                        smoothedLag = smoothedLag * 0.9 + lapse * 0.1;
                        sleep = (long) (frameIntervalMicros - smoothedLag);
                        if (sleep / 1000 < minFrameSleep)
                            sleep = minFrameSleep * 1000;
                        sleep -= safetyGain;
                        sleepPrecise(sleep / 1000, (int) (sleep % 1000) * 1000);
                        lastSyncTime = blackboard2.getTimeMicros();
                    }
                } else {
                    sleepMillis(minFrameSleep);
                }
            }
        } else {
            if (DEBUG)
                System.out.println("RenderServer " + serverNo + " starts EncodingThread");
            if (DEBUG)
                System.out.println("Asynchronous encoding ******************************");
            // Asynchronous path: render3 keeps returning false until this thread clears
            // encoderThread.
            encoderThread = new EncodingThread(currentRequest, this);
            encoderThread.start();
        }
        if (overlayEnabled) {
            gl.glDisable(gl.GL_TEXTURE_RECTANGLE_ARB);
            gl.glEnable(gl.GL_TEXTURE_2D);
            shader2.bind();
        }
        // With a display, the copied texture is drawn back at identity scale and with flip off, so
        // the local window shows the frame.
        if (!MesonApplet.headless) {
            shader2.setUniform("TARGET_X0", 0f);
            shader2.setUniform("TARGET_Y0", 0f);
            shader2.setUniform("TARGET_WIDTH", (float) width);
            shader2.setUniform("TARGET_HEIGHT", (float) height);
            shader2.setUniform("SCALE_X", 1.0f);
            shader2.setUniform("SCALE_Y", 1.0f);
            shader2.setUniform("SOURCE_OFFSET_X", 0f);
            shader2.setUniform("SOURCE_OFFSET_Y", 0f);
            shader2.setUniform("flip",0);

            super.renderOrtho(gl,targetWidth,  targetHeight);
        }
        shader2.unbind();
        if (DEBUG) {
            long currentFrameTimeMicros = blackboard2.getTimeMicros();
            System.out.println("##### Render server" + serverNo + " DONE " + width + "x" + height + " requests.size()=" + requestQueue.size() + " Total Time=" + (currentFrameTimeMicros - t2) + " mcs\n");
        }


        // Moving bufferIndex on makes the next read-back fill the other alternating slot.
        bufferIndex++;
        // Touches held back during smart zoom are replayed now that the zoomed frame exists.
        if (smartZoomRequested) {
            while (smartZoomQueue.size() > 0) {
                RenderServer.TouchRequest touchRequest = (RenderServer.TouchRequest) smartZoomQueue.firstElement();
                smartZoomQueue.removeElement(touchRequest);

                try {
                    simulateTouch(touchRequest.touchX, touchRequest.touchY, touchRequest.pressed, false);
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }
        }
        if (TIMING) {
            long currentFrameTimeMicros = blackboard2.getTimeMicros();
            System.out.println("RenderServer " + serverNo + " Total Time=" + (currentFrameTimeMicros - t2) + " mcs\n");
        }
        return true;
    }

    /**
     * Only for remote control with a scale above 1. The mapping is narrowed to the request
     * rectangle; with height 1080, scale 2 and rect (100,50,400,300), the offset is (100,
     * 1080-50-300 = 730) and the scale is halved. A dirty frame records the zoom and checks
     * monitor state, while a clean one updates content state.
     */
    private final void applyZoom(ScreenRequest currentRequest) {
        if (MesonApplet.remoteControl && currentRequest != null && currentRequest.scale > 1) {
            sourceOffsetX = currentRequest.rect.x;
            sourceOffsetY = ((float) height) - currentRequest.rect.y - currentRequest.rect.height;
            scaleX = scaleX / currentRequest.scale;
            scaleY = scaleY / currentRequest.scale;
            if (currentFrame != null) {
                if (isFrameDirty()) {
                    frameWidth = currentRequest.scale;
                    zoomX = currentRequest.rect.x;
                    zoomY = currentRequest.rect.y;
                    zoomW = currentRequest.rect.width;
                    zoomH = currentRequest.rect.height;

                    currentFrame.checkMonitorState(currentRequest.scale, currentRequest.rect.x, currentRequest.rect.y, currentRequest.rect.width, currentRequest.rect.height);
                } else {

                    currentFrame.updateContentState(currentRequest.scale, currentRequest.rect.x, currentRequest.rect.y, currentRequest.rect.width, currentRequest.rect.height);
                }
            }
        } else {
            // No zoom: a dirty frame records and checks a scale of 1 with an empty rectangle,
            // while a clean frame only updates content state.
            if (currentFrame != null) {

                if (isFrameDirty()) {
                    frameWidth = 1.0f;
                    zoomX = 0;
                    zoomY = 0;
                    zoomW = 0;
                    zoomH = 0;
                    currentFrame.checkMonitorState(frameWidth, zoomX, zoomY, zoomW, zoomH);

                } else {
                    currentFrame.updateContentState(1.0f, 0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Replays the zoom last recorded by applyZoom into the current frame's content state, and only
     * while the frame is dirty.
     */
    public void resetZoomFrame() {
        if (currentFrame != null && isFrameDirty()) {
            currentFrame.updateContentState(frameWidth, zoomX, zoomY, zoomW, zoomH);
        }
    }

    /**
     * The last request seen by computeZoomRegion; render3 updates it only in region-zoom mode.
     */
    private ScreenRequest previousRequest;

    /**
     * Returns the union of the old and new crop only when both have the same non-zero size, the
     * crop moved, and it did not move more than half in both axes. Old (100,100,200,100) moved to
     * (150,120,200,100) gives (100,100,250,120); any other case gives null.
     */
    private final Rectangle computeZoomRegion(RenderServer.ScreenRequest request) {
        if (previousRequest == null)
            return null;
        if (request == null)
            return null;
        if (request.rect.width == 0 || previousRequest.rect.width == 0)
            return null;
        if (request.rect.width != previousRequest.rect.width)
            return null;
        if (request.rect.height != previousRequest.rect.height)
            return null;
        int xoffset = request.rect.x - previousRequest.rect.x;
        int yoffset = request.rect.y - previousRequest.rect.y;
        if (xoffset == 0 && yoffset == 0)
            return null;
        if (Math.abs(xoffset) > request.rect.width / 2 && Math.abs(yoffset) > request.rect.height / 2) {
            return null;
        }


        int minx = Math.min(request.rect.x, previousRequest.rect.x);
        int miny = Math.min(request.rect.y, previousRequest.rect.y);
        int maxx = Math.max(request.rect.x + request.rect.width, previousRequest.rect.x + previousRequest.rect.width);
        int maxy = Math.max(request.rect.y + request.rect.height, previousRequest.rect.y + previousRequest.rect.height);
        Rectangle rc = new Rectangle(minx, miny, maxx - minx, maxy - miny);
        return rc;
    }

    /**
     * Maps the source rectangle into target pixels with a factor of width/targetWidth, used for
     * both axes, clamps it to the target, and compares the two alternating buffers at every 8th
     * pixel on both axes. With factor 2, rect (100,100,250,120) checks x 50..175 and y 50..110.
     */
    public synchronized boolean isRegionStable(Rectangle r) {
        float factor = (float) width / targetWidth;

        int minx = (int) (r.x / factor);
        int maxx = (int) ((r.x + r.width) / factor);
        int miny = (int) (r.y  / factor);
        int maxy = (int) ((r.y + r.height)  / factor);

        // A rectangle that maps to an empty range at x = 0 is widened to the whole target.
        if (minx == 0 && maxx == 0) {
            minx = 0;
            maxx = targetWidth;
            miny = 0;
            maxy = targetHeight;
        }
        if (minx < 0)
            minx = 0;
        if (maxx >= targetWidth)
            maxx = targetWidth - 1;
        if (miny < 0)
            miny = 0;
        if (maxy >= targetHeight)
            maxy = targetHeight - 1;

        int step = 8;

        int[] p1 = pixelBuffers[0];
        int[] p2 = pixelBuffers[1];
        for (int y = miny; y < maxy; y += step) {
            for (int x = minx; x < maxx; x += step) {
                if (p1[y * targetWidth + x] != p2[y * targetWidth + x])
                    return false;
            }
        }
        return true;
    }

    /**
     * Draws the magnifier: a window of zoomWidthRatio x zoomHeightRatio of the target, centred on
     * the touch point, filled with the source texture at one texel per target pixel. Rectangle
     * textures take pixel coordinates, so the texture span equals the quad span, and the window is
     * magnified by width/targetWidth relative to the downscaled image.
     */
    private final void drawSourceTexture(GL2  gl) {

        gl.glDisable(GL2.GL_TEXTURE_2D);
        gl.glActiveTexture(GL2.GL_TEXTURE0);
        gl.glEnable(GL2.GL_TEXTURE_RECTANGLE_ARB);
        gl.glBindTexture(GL2.GL_TEXTURE_RECTANGLE_ARB, textureIds2[0]);
        gl.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
        gl.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MIN_FILTER,
                GL2.GL_NEAREST);
        gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
        gl.glTexParameterfv(GL2.GL_TEXTURE_RECTANGLE_ARB,GL2.GL_TEXTURE_BORDER_COLOR,borderColor,0);
        gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_REPLACE);

        int px0 = (int) (targetWidth * touchX), py0 = (int) (targetHeight * touchY);
        int px1 = (int) (width * touchX), py1 = (int) (height * touchY);

        int w = (int) (targetWidth * zoomWidthRatio);
        int h = (int) (targetHeight * zoomHeightRatio);

        // A window that crosses an edge grows by twice the overflow and is centred again on the
        // touch point. With target 960, ratio 0.5 and touch 0.1: w = 480, px0 = 96, qx0 = -144, so
        // w becomes 768, the quad spans -288..480, and with source width 1920 the texture spans
        // 192±384.
        int qx0 = px0 - w / 2;
        if (qx0 < 0) {
            w += 2 * -qx0;
            qx0 = px0 - w / 2;
        }
        int qx1 = px0 + w / 2;
        if (qx1 >= targetWidth) {
            w += 2 * (qx1 - targetWidth);
            qx0 = px0 - w / 2;
            qx1 = px0 + w / 2;
        }
        int qy0 = py0 - h / 2;
        if (qy0 < 0) {
            h += 2 * -qy0;
            qy0 = py0 - h / 2;
        }
        int qy1 = py0 + h / 2;
        if (qy1 >= targetHeight) {
            h += 2 * (qy1 - targetHeight);
            qy0 = py0 - h / 2;
            qy1 = py0 + h / 2;
        }

        float u0 = px1 - w / 2, u1 = px1 + w / 2;
        float v0 = py1 - h / 2, v1 = py1 + h / 2;
        drawQuad(gl,qx0, qy0, qx1, qy1, u0, v0, u1, v1);


    }

    /**
     * The projection covers the full drawable, and v is flipped against super.height so texture
     * rows match GL's bottom-up order. Matrices, depth state and scissor are saved or reset at the
     * end, so later shader passes run unchanged.
     */
    public void drawQuad(GL2 gl, int qx0, int qy0, int qx1, int qy1, float u0, float v0, float u1, float v1) {
        gl.glColorMask(true, true, true, true);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrtho(0, super.width, 0, super.height, 1, 10);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glDisable(GL2.GL_DEPTH_TEST);
        gl.glDepthMask(false);
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glScissor(0, 0, targetWidth, targetHeight);
        gl.glBegin(GL2.GL_QUADS);
        gl.glTexCoord2f(u0, super.height - v0);
        gl.glVertex4f(qx0, qy0, -5.0f, 1.0f);
        gl.glTexCoord2f(u1, super.height - v0);
        gl.glVertex4f(qx1, qy0, -5.0f, 1.0f);
        gl.glTexCoord2f(u1, super.height - v1);
        gl.glVertex4f(qx1, qy1, -5.0f, 1.0f);
        gl.glTexCoord2f(u0, super.height - v1);
        gl.glVertex4f(qx0, qy1, -5.0f, 1.0f);
        gl.glEnd();
        gl.glDisable(GL2.GL_TEXTURE_RECTANGLE_ARB);
        // Two one-pixel-offset outlines, light then dark, frame a partial-size magnifier.
        if (zoomWidthRatio < 1 || zoomHeightRatio < 1) {
            gl.glColor4f(0.8f, 0.8f, 0.8f, 1.0f);
            gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
            gl.glBegin(GL2.GL_QUADS);
            gl.glVertex4f(qx0, qy0 + 1, -5.0f, 1.0f);
            gl.glVertex4f(qx1 - 1, qy0 + 1, -5.0f, 1.0f);
            gl.glVertex4f(qx1 - 1, qy1, -5.0f, 1.0f);
            gl.glVertex4f(qx0, qy1, -5.0f, 1.0f);
            gl.glEnd();

            gl.glColor4f(0.3f, 0.3f, 0.3f, 1.0f);
            gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
            gl.glBegin(GL2.GL_QUADS);
            gl.glVertex4f(qx0 + 1, qy0, -5.0f, 1.0f);
            gl.glVertex4f(qx1, qy0, -5.0f, 1.0f);
            gl.glVertex4f(qx1, qy1 - 1, -5.0f, 1.0f);
            gl.glVertex4f(qx0 + 1, qy1 - 1, -5.0f, 1.0f);
            gl.glEnd();
            gl.glPolygonMode(GL2.GL_FRONT_AND_BACK,GL2.GL_FILL);
        }


        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPopMatrix();

        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPopMatrix();
        gl.glEnable(GL2.GL_DEPTH_TEST);
        gl.glDepthMask(true);
        gl.glScissor(0, 0, super.width, super.height);
    }


    /**
     * Drops the oldest entry from both vectors together, keeping numbers and frames at matching
     * indexes.
     */
    private final synchronized void cacheFrame(int frameNo, byte[] bytes) {
        if (frameCache.size() >= MAX_CACHED_FRAMES) {
            frameCache.remove(0);
            frameCacheNos.remove(0);
        }
        frameCache.add(bytes);
        frameCacheNos.add(new Integer(frameNo));
        if (DEBUG) {
            System.out.println("Render Server " + serverNo + " **** Frames Cache *****");
            int k = 0;
            for (int i = 0; i < frameCache.size(); i++) {
                k = ((Integer) frameCacheNos.elementAt(i)).intValue();
                System.out.print(k + " ");
            }
            System.out.println();
        }
    }

    /**
     * Returns the stored frame with this number. If none matches but the number is one past the
     * last stored entry, the last frame is copied, relabelled with setFrameNo, cached and
     * returned, so a viewer that is one frame ahead gets a repeat of the latest image.
     */
    public synchronized byte[] getCachedFrame(int frameNo) {
        int k = -1;
        for (int i = 0; i < frameCache.size(); i++) {
            k = ((Integer) frameCacheNos.elementAt(i)).intValue();
            if (k == frameNo) {
                byte[] bytes = (byte[]) frameCache.elementAt(i);
                return bytes;
            }
        }
        if (k + 1 == frameNo) {
            byte[] bytes = (byte[]) frameCache.lastElement();
            byte[] bytes2 = new byte[bytes.length];
            System.arraycopy(bytes, 0, bytes2, 0, bytes.length);
            setFrameNo(bytes2, frameNo);
            this.frameNo = frameNo;
            cacheFrame(frameNo, bytes2);
            if (DEBUG)
                System.out.println("RenderServer " + serverNo + " getCachedFrame returns modified last frame");
            return bytes2;
        }

        return null;
    }

    /**
     * Writes the number big-endian into bytes 32..35 of the encoded frame: 258 becomes 0, 0, 1, 2.
     */
    public void setFrameNo(byte[] frame, int frameNo) {
        frame[32] = (byte) ((frameNo >> 24) & 0xff);
        frame[33] = (byte) ((frameNo >> 16) & 0xff);
        frame[34] = (byte) ((frameNo >> 8) & 0xff);
        frame[35] = (byte) (frameNo & 0xff);
    }

    private final void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Thread.sleep accepts nanoseconds from 0 to 999999; render3 passes (sleep % 1000) * 1000, at
     * most 999000, and its sleep is floored so it stays positive.
     */
    private final void sleepPrecise(long ms, int nanos) {
        try {
            Thread.sleep(ms, nanos);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Binary layout: x and y fractions as floats, a pressed byte (1 means pressed), an overlay
     * byte, the two magnifier ratios as floats and the hold time as an int in milliseconds. After
     * more than ten static frames the static start time is stamped once.
     */
    public void readTouchInput(DataInputStream din) throws Exception {
        if (staticFrames > 10 && staticStartTime == 0) {
            staticStartTime = blackboard2.getTimeMicros();
        }
        float touchX = din.readFloat();
        float touchY = din.readFloat();
        boolean pressed = din.read() == 1;

        this.overlayEnabled = din.read() == 1;
        zoomWidthRatio = din.readFloat();
        zoomHeightRatio = din.readFloat();
        touchHoldMs = (long) din.readInt();

        simulateTouch(touchX, touchY, pressed, overlayEnabled);
    }

    /**
     * mw, mh and md tune the magnifier. A single touch comes as x, y, s in target pixels; several
     * come as x0, y0, s0, x1... until an index has no x. Pixels become fractions of the target
     * size, state 2 or more means pressed and 4 or more also turns on the overlay, so s = 3 is a
     * press without the overlay.
     */
    public void handleZoomParams(String[] params) {
        try {
            float f = getFloatParam(params, "mw");
            if (f != Float.MAX_VALUE) {
                zoomWidthRatio = f;
            }
            f = getFloatParam(params, "mh");
            if (f != Float.MAX_VALUE) {
                zoomHeightRatio = f;
            }
            long l = getIntParam(params, "md");
            if (l != Integer.MAX_VALUE) {
                touchHoldMs = l;
            }

            int x = getIntParam(params, "x");
            if (x == Integer.MAX_VALUE) {
                float fx;
                float fy;
                boolean pressed;
                int i = 0;
                while (true) {
                    x = getIntParam(params, "x" + i);
                    if (x == Integer.MAX_VALUE)
                        break;
                    fx = x / ((float) targetWidth);
                    int y = getIntParam(params, "y" + i);
                    fy = y / ((float) targetHeight);
                    int state = getIntParam(params, "s" + i);
                    pressed = state >= 2;
                    overlayEnabled = state >= 4;
                    simulateTouch(fx, fy, pressed, overlayEnabled);
                    i++;
                }
            } else {
                float fx = ((float) x) / targetWidth;
                int y = getIntParam(params, "y");
                float fy = ((float) y) / targetHeight;
                int state = getIntParam(params, "s");
                boolean pressed = state >= 2;
                overlayEnabled = state >= 4;
                simulateTouch(fx, fy, pressed, overlayEnabled);
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    // handleTouchRequest and handleTouchPath are not synchronized: simulateTouch waits for the event
    // thread, which takes this lock in render3 while it draws a frame
    public void handleTouchRequest(String[] params) {
        // fx and fy are fractions, and -1 in either resets smart zoom. Under smart zoom the touch
        // waits for the end of render3. Otherwise a press is applied at once only when nothing is
        // queued, so touches keep their order.
        try {
            float touchX = getFloatParam(params, "fx");
            float touchY = getFloatParam(params, "fy");
            boolean pressed = getIntParam(params, "pressed") == 1;
            smartZoomRequested = getIntParam(params, "smartZoom") == 1;
            if (DEBUG)
                System.out.println("handleTouchRequest fx=" + touchX + " fy=" + touchY + " pressed=" + pressed + " SMART_ZOOM_ENABLED=" + smartZoomRequested);
            int count = getIntParam(params, "count");

            if (touchX == -1f || touchY == -1f) {
                resetTouch();
            } else {
                if (smartZoomRequested) {
                    smartZoomQueue.add(new TouchRequest(touchX, touchY, pressed));
                } else {
                    if (touchQueue.size() == 0 && pressed)
                        simulateTouch(touchX, touchY, pressed, false);
                    else
                        touchQueue.add(new TouchRequest(touchX, touchY, pressed));
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }

    }

    /**
     * smartZoomCompare is created lazily in render3, so this relies on a remote-controlled
     * region-zoom render having run first.
     */
    public void resetTouch() {
        smartZoomCompare.pending = true;
        smartZoomCompare.settled = true;
        smartZoomRequested = true;
    }

    /**
     * fxs and fys hold comma-separated integers in 1/10000 units, so "2500" is 0.25. Every point
     * is pressed except the last one when pressed is 0. Only the first point of such a released
     * path, with an empty queue, is applied at once; the rest are queued in order.
     */
    public void handleTouchPath(String[] params) {
        try {
            String fxs = getParam(params, "fxs");
            String fys = getParam(params, "fys");
            int count = getIntParam(params, "count");
            int pressed = getIntParam(params, "pressed") == 1 ? 1 : 0;
            StringTokenizer tx = new StringTokenizer(fxs, ",");
            StringTokenizer ty = new StringTokenizer(fys, ",");
            for (int i = 0; i < count; i++) {
                float fx = Integer.parseInt(tx.nextToken()) / 10000f;
                float fy = Integer.parseInt(ty.nextToken()) / 10000f;

                boolean pressedTouch = true;
                if (pressed == 0 && i == count - 1)
                    pressedTouch = false;
                if (i == 0 && touchQueue.size() == 0 && pressed == 0)
                    simulateTouch(fx, fy, pressedTouch, false);
                else
                    touchQueue.add(new TouchRequest(fx, fy, pressedTouch));
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * "enable" set to "true" turns depth maps on and any other value only resets the depth zoom.
     * Without it, fx0..fy1 give a new zoom rectangle, with start=1 marking its beginning.
     */
    public synchronized void handleEnable(String[] params) {
        try {
            String enable = getParam(params, "enable");
            if (enable != null) {
                if (enable.equals("true"))
                    depthMapEnabled = true;
                else
                    depthMapEncoder.resetZoom(blackboard2);
            } else {
                int start = getIntParam(params, "start");
                float fx0 = getFloatParam(params, "fx0");
                float fy0 = getFloatParam(params, "fy0");
                float fx1 = getFloatParam(params, "fx1");
                float fy1 = getFloatParam(params, "fy1");
                depthMapEncoder.updateZoom(blackboard2, start == 1, fx0, fy0, fx1, fy1);
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public void handleKeyCode(String[] params) {
        try {
            int code = getIntParam(params, "code");
            applet.simulateKeyPressed(code, ' ');
            applet.simulateKeyReleased(code, ' ');
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Characters 8 and 18 are sent as key codes 8 and 10; any other value is typed as a character
     * followed by a release with code 0.
     */
    public void handleChar(String[] params) {
        try {
            int schar = getIntParam(params, "char");
            if (schar == 8) {
                applet.simulateKeyPressed(8, ' ');
                applet.simulateKeyReleased(8, ' ');
            } else if (schar == 18) {
                applet.simulateKeyPressed(10, ' ');
                applet.simulateKeyReleased(10, ' ');
            } else {
                applet.simulateKeyTyped((char) schar);
                applet.simulateKeyReleased(0, ' ');
            }

        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * evt 0 presses, 1 types and 2 releases; other values do nothing.
     */
    public void handleKey(String[] params, int evt) {
        try {
            int code = getIntParam(params, "code");
            char schar = (char) getIntParam(params, "char");
            if (evt == 0)
                applet.simulateKeyPressed(code, schar);
            else if (evt == 1)
                applet.simulateKeyTyped(schar);
            else if (evt == 2)
                applet.simulateKeyReleased(code, schar);

        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public void handleZoomFocus(String[] params) {
        try {
            zoomFocusX = getFloatParam(params, "fx");
            zoomFocusY = getFloatParam(params, "fy");
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    private final void simulateTouch(float floatX, float floatY, boolean pressed, boolean overlay) throws Exception{

        // An overlay touch opens the magnifier at this point and is forwarded as not pressed, so
        // it does not click.
        if (overlay) {
            touchX = floatX;
            touchY = floatY;
            touchActive = true;
            touchStartTime = System.currentTimeMillis();
            touchPressed = pressed;
            pressed = false;
        }
        // Non-overlay touches inside the magnifier are mapped back to content through the
        // magnification. With width 1920 and target 960, a tap 0.1 right of a centre at 0.5 lands
        // at 0.5 + 0.1 * 960/1920 = 0.55.
        if (!overlay && touchActive && Math.abs(floatX - touchX) < zoomWidthRatio / 2 && Math.abs(floatY - touchY) < zoomHeightRatio / 2) {
            floatX = touchX + (floatX - touchX) * targetWidth / ((float) width);
            floatY = touchY + (floatY - touchY) * targetHeight / ((float) height);
        }
        // A real press closes the magnifier after being mapped.
        if (!overlay && touchActive && pressed) {
            touchActive = false;
        }

        applet.simulateMouseEvent(remoteClient, floatX, floatY, pressed);
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    /**
     * Streaming and screenshot modes always count as busy; otherwise, once the sink has a
     * timestamp, the server is busy for 10 seconds after the last request.
     */
    public boolean isBusy() {
        if (mjpegMode)
            return true;
        if (screenshotMode)
            return true;
        if (streamer.getTimestamp() != 0) {
            long now = System.currentTimeMillis() - lastRequestTime;

            return now < 10000L;
        }
        return false;
    }

    /**
     * Shrinks the requested size to the source aspect; with a 1920x1080 source, 1000x1000 becomes
     * 1000x562. Screen-cast sizes are then rounded down to a multiple of the decoder block size.
     * Buffers and the scaled image are reallocated only when the size changes or none exist yet.
     */
    public void setTargetSize(int width, int height) {
        float aspect = (float) this.width / this.height;
        float target = (float) width / height;
        if (target != aspect) {
            if (aspect > target) {
                height = (int) (width / aspect);
            } else {
                width = (int) (height * aspect);
            }
        }
        if (!mjpegMode && !screenshotMode) {
            if (width % ScreenCastDecoder.blockSize != 0)
                width = (width / ScreenCastDecoder.blockSize) * ScreenCastDecoder.blockSize;
            if (height % ScreenCastDecoder.blockSize != 0)
                height = (height / ScreenCastDecoder.blockSize) * ScreenCastDecoder.blockSize;
        }
        if (width != targetWidth || height != targetHeight || pixelBuffers == null) {
            targetWidth = width;
            targetHeight = height;
            pixelBuffers = new int[3][targetWidth * targetHeight];
            smallPixelBuffers = new int[2][targetWidth / smartZoomScale * targetHeight / smartZoomScale];
            previousPixels = new int[targetWidth * targetHeight];
            if (scaledImage != null)
                scaledImage.flush();
            scaledImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
            if (DEBUG)
                System.out.println("MesonGLrenderServer.setTargetSize " + targetWidth + "x" + targetHeight);
        }
    }

    /**
     * Names compare case-insensitively; an unknown name is logged and treated as primary.
     */
    public void setScreenCastMode(String mode) {
        if (mode.equalsIgnoreCase("Primary")) {
            applet.setScreenCastMode(MODE_PRIMARY);
        } else if (mode.equalsIgnoreCase("Secondary")) {
            applet.setScreenCastMode(MODE_SECONDARY);
        } else if (mode.equalsIgnoreCase("Control")) {
            applet.setScreenCastMode(MODE_CONTROL);
        } else if (mode.equalsIgnoreCase("Dialog")) {
            applet.setScreenCastMode(MODE_DIALOG);
        } else {
            System.err.println("Invalid screencast mode: " + mode);
            applet.setScreenCastMode(MODE_PRIMARY);
        }
    }

    /**
     * A response rendered ahead is handed over at once. Otherwise the request is queued and the
     * caller waits in 250 ms steps; wait releases the monitor, which is what lets render3 run.
     * Socket clients get a ping marker on each empty wake-up, and the method returns false once
     * the encoder is gone.
     */
    public synchronized boolean enqueueRequest(ScreenRequest request) throws IOException {
        lastRequestTime = System.currentTimeMillis();

        if (requestPending && responseBytes != null) {
            request.responseBytes = responseBytes;
            responseBytes = null;
            setTargetSize(request.width, request.height);
            setScreenCastMode(request.mode);
            return true;
        } else {
            requestQueue.add(request);
            if (DEBUG)
                System.out.println("RenderServer " + serverNo + " setRequest requests.size()=" + requestQueue.size());
        }

        try {
            do {
                wait(250);
                if (encoder == null)
                    return false;

                if (request.responseBytes == null && !MesonApplet.useHttpServer)
                    request.responseStream.writeLong(MesonGLSocketClient.PING_MARKER);

            } while (request.responseBytes == null);

        } catch (InterruptedException e) {
        }
        return true;
    }

    /**
     * x0, y0, x1 and y1 are fractions of the drawable, 0 and 1 when absent; y0 0.25 and y1 0.75 on
     * height 1080 give cropY0 270, cropY1 810 and cropHeight 540. The next render3 encodes one
     * JPEG and clears the mode.
     */
    public synchronized void startScreenshot(Socket socket, DataOutputStream stream, String[] params) {
        screenshotMode = true;
        int i = getIntParam(params, "w");
        if (isValidFrameSize(i)) {
            screenshotWidth = i;
        }
        i = getIntParam(params, "h");
        if (isValidFrameSize(i)) {
            screenshotHeight = i;
        }
        float f = getFloatParam(params, "x0");
        if (f == Float.MAX_VALUE)
            f = 0;
        cropX0 = f * super.width;
        f = getFloatParam(params, "y0");
        if (f == Float.MAX_VALUE)
            f = 0;
        cropY0 = f * super.height;
        f = getFloatParam(params, "x1");
        if (f == Float.MAX_VALUE)
            f = 1;
        cropX1 = f * super.width;
        f = getFloatParam(params, "y1");
        if (f == Float.MAX_VALUE)
            f = 1;
        cropY1 = f * super.height;
        cropWidth = cropX1 - cropX0;
        cropHeight = cropY1 - cropY0;
        screenshotSocket = socket;
        screenshotStream = stream;
    }

    /**
     * Zeroing previousPixels makes the next frame be compared against a blank image.
     */
    public synchronized void startMjpeg(Socket socket, String[] params) {
        int i = getIntParam(params, "w");
        if (isValidFrameSize(i)) {
            mjpegWidth = i;
        }
        i = getIntParam(params, "h");
        if (isValidFrameSize(i)) {
            mjpegHeight = i;
        }
        i = getIntParam(params, "sb");
        if (i != Integer.MAX_VALUE) {
            mjpegBufferSize = i << 10;
        }
        mjpegMode = true;
        mjpegSocket = socket;
        MesonApplet.mjpegStreaming = true;
        staticFrames = 0;
        currentQuality = mjpegQuality;
        if (previousPixels != null)
            Arrays.fill(previousPixels, 0);
        if (DEBUG)
            System.out.println("MJPEG streaming accepted mjpegSocket=" + mjpegSocket + " MJPEG=" + mjpegMode);

    }

    /**
     * Wakes every waiting enqueueRequest; each one checks whether its own request now has
     * responseBytes.
     */
    private final synchronized void wakeWaiters(ScreenRequest request) {
        notifyAll();
    }

    /**
     * Both ends are accepted, and the MAX_VALUE sentinel for a missing parameter fails the test.
     */
    private static boolean isValidFrameSize(int size) {
        return size >= 10 && size <= 4096;
    }

    /**
     * At most one JPEG thread runs at a time; it clears renderThread when done, which lets render3
     * produce the next frame.
     */
    private final void startEncodeThread() {
        if (renderThread != null)
            return;
        renderThread = new Thread(new Runnable() {
            public void run() {
                encodeMjpegFrame();
                renderThread = null;
            }
        });
        renderThread.start();
    }

    private final void encodeMjpegFrame() {
        if (DEBUG)
            System.out.println("encodeMJPEG " + targetWidth + "x" + targetHeight);
        if (mjpegImage == null || mjpegImage.getWidth() != targetWidth || mjpegImage.getHeight() != targetHeight) {
            mjpegImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        }

        // Change detection starts at the index where the last difference was found and wraps to
        // the beginning, so an image changing in the same spot is found after few comparisons.
        int j = 0;
        boolean same = true;
        int length = lastPixels.length;
        for (j = cacheFrameIndex; j < length; j++) {
            if (lastPixels[j] != previousPixels[j]) {
                cacheFrameIndex = j;
                same = false;
                break;
            }
        }
        if (same) {
            for (j = 0; j < cacheFrameIndex; j++) {
                if (lastPixels[j] != previousPixels[j]) {
                    cacheFrameIndex = j;
                    same = false;
                    break;
                }
            }
        }

        // An unchanged image is resent at screenshot quality once the window has passed, and the
        // window then grows to the long value; before that nothing is sent. Any change restores
        // stream quality and the short window. After the screen settles, one sharper frame goes
        // out 1 s later and then one every 10 s.
        if (same) {
            staticFrames++;
            long now = System.currentTimeMillis();
            long delta = now - lastMjpegSendTime;

            if (delta > staticWindowMs) {
                currentQuality = screenshotQuality;
                staticWindowMs = staticWindowLongMs;
            } else {
                mjpegPaused = false;
                stats.setActive(false);
                return;
            }
        } else {
            staticFrames = 0;
            currentQuality = mjpegQuality;
            staticWindowMs = staticWindowShortMs;
        }
        stats.setActive(true);
        lastMjpegSendTime = System.currentTimeMillis();
        mjpegImage.setRGB(0, 0, targetWidth, targetHeight, lastPixels, 0, targetWidth);
        byte[] jpeg = encoder.compressImage(mjpegImage, currentQuality, 1041);


        // Each frame is written as a multipart part: boundary, content type, length and then the
        // JPEG bytes. A write failure closes the socket and leaves MJPEG mode.
        try {
            DataOutputStream dout = new DataOutputStream(mjpegSocket.getOutputStream());
            dout.write(HttpResponse.headerEnd);
            dout.write(HttpResponse.boundaryLine);
            dout.write(HttpResponse.jpegContentType);
            dout.write(HttpResponse.contentLengthHeader);
            dout.write(Integer.toString(jpeg.length).getBytes());
            dout.write(HttpResponse.headerEnd);
            dout.write(jpeg);
            stats.recordFrame(jpeg.length << 3, true);
            streamer.flush();
            if (DEBUG)
                System.out.println(currentQuality + " quality " + jpeg.length + " bytes sent");
        } catch (Exception e) {
            try {
                mjpegSocket.close();
            } catch (IOException e2) {
            }
            mjpegMode = false;
            e.printStackTrace(System.out);
        }
        System.arraycopy(lastPixels, 0, previousPixels, 0, lastPixels.length);
    }

    /**
     * The socket transport closes the connection after one image; screenshotMode is cleared either
     * way, so each startScreenshot yields one image.
     */
    private final void encodeScreenshot() {

        if (screenshotImage == null || screenshotImage.getWidth() != targetWidth || screenshotImage.getHeight() != targetHeight) {
            screenshotImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        }

        screenshotImage.setRGB(0, 0, targetWidth, targetHeight, lastPixels, 0, targetWidth);
        byte[] jpeg = encoder.compressImage(screenshotImage, screenshotQuality, 1041);

        try {
            streamer.writeFrame(screenshotStream, jpeg, "jpg", "screenshot");
            if (!MesonApplet.useHttpServer) {
                screenshotStream.close();
                screenshotSocket.close();
            }
            stats.addBytes(jpeg.length << 3);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            if (!MesonApplet.useHttpServer) {
                try {
                    screenshotStream.close();
                } catch (IOException e2) {
                }
                try {
                    screenshotSocket.close();
                } catch (IOException e2) {
                }
            }
        }
        screenshotMode = false;
    }

    public final synchronized void incrementThreadCount() {
        activeThreadCount++;
    }

    public final synchronized void decrementThreadCount() {
        activeThreadCount--;
    }

    /**
     * Encodes lastPixels into a screen-cast frame for one request, or for none, and delivers the
     * bytes to the request or to the server's ready slot. render3 runs it inline or as a thread.
     */
    class EncodingThread extends Thread {
        private ScreenRequest request;
        private RenderServer server;

        public EncodingThread(ScreenRequest request, RenderServer server) {
            this.request = request;
            this.server = server;
        }

        @Override
        public void run() {
            if (request == null && !requestPending)
                return;
            incrementThreadCount();
            if (RenderServer.isDebug()) {
                System.out.println("RenderServer " + serverNo + " Encoding thread started frameNo=" + (getFrameNoOf(RenderServer.this) + 1) + " threadCount=" + getActiveThreadCount());
            }
            long t0 = getBlackboard().getTimeMicros();

            // The local mouse, only while its button is down, is sent as fractions of the
            // drawable, converted into content coordinates when a projector view exists; -1 means
            // no mouse.
            float mouseX = -1, mouseY = -1;
            if (applet.localMouseButtonPressed) {
                mouseX = (float) applet.localMouseX / RenderServer.this.width;
                mouseY = (float) applet.localMouseY / RenderServer.this.height;
            }
            if (getCurrentFrame(RenderServer.this) != null && mouseX != -1) {
                mouseX = getCurrentFrame(RenderServer.this).toContentX(mouseX);
                mouseY = getCurrentFrame(RenderServer.this).toContentY(mouseY);
            }


            int includes = 0;

            if (RenderServer.isAsyncRender(RenderServer.this))
                includes |= ScreenCastDecoder.flagBit1;

            if (request != null && request.mode.equals("Dialog") && MesonGLApplet.SCREEN_CAST == 1)
                includes |= ScreenCastDecoder.flagBit2;
            if (MesonApplet.resetRequested) {
                includes |= ScreenCastDecoder.flagBit4;
                MesonApplet.resetRequested = false;
            }
            if (MesonApplet.headless && applet.getPdfDocument() != null) {
                includes |= ScreenCastDecoder.flagBit16;
            }
            if (MesonApplet.remoteControl && MesonGLApplet.SCREEN_CAST != 0 && request!=null && request.scale > 1.0f) {
                includes |= ScreenCastDecoder.flagBit512;
            }


            // Projector state XML is built when no bytes are held and shared with the other
            // handlers; the bytes are cleared at the end of run, so each encode rebuilds them.
            if (getProjectorBytes(RenderServer.this) == null && applet.getProjector() != null) {
                String projectorString = applet.getProjector().buildStateXml(true);
                if (projectorString != null) {
                    setProjectorBytesOf(RenderServer.this, projectorString.getBytes());
                    Vector others = applet.getScreenCastHandlers();
                    for (int i = 0; i < others.size(); i++) {
                        RenderServer other = (RenderServer) others.elementAt(i);
                        if (other != server) {
                            other.setProjectorBytes(getProjectorBytes(RenderServer.this));
                        }
                    }
                }
            }
            if (getProjectorBytes(RenderServer.this) != null) {
                includes |= ScreenCastDecoder.flagBit256;
            }

            // A region is attached to the frame: the current request while smart zoom is on,
            // otherwise the pending crop from setCrop until its count runs out.
            ScreenRequest req = null;
            if (isSmartZoomRequested(RenderServer.this)) {
                includes |= ScreenCastDecoder.flagBit1024;
                req = request;
            }
            if (req == null && getPendingRequest(RenderServer.this) != null) {
                includes |= ScreenCastDecoder.flagBit1024;
                req = getPendingRequest(RenderServer.this);
                decrementPendingCount(RenderServer.this);
                if (getPendingCount(RenderServer.this) == 0)
                    setPendingRequest(RenderServer.this, null);
            }

            byte[] soundBytes = null;
            long localTime = 0;
            StreamingSoundServer soundServer = StreamingSoundServer.findActive();
            if (soundServer != null) {
                localTime = soundServer.elapsedMicros();
                soundBytes = soundServer.drainBuffer(getRemoteClientOf(RenderServer.this).id);
                if (soundBytes != null) {
                    includes |= ScreenCastDecoder.flagBit128;
                }
            } else {
                localTime = getBlackboard().getTimeMicros();
            }

            // A request with frame number -1, or a positive encodeCount, makes the encoder build
            // on the previous frame.
            boolean followPrevFrame = false;

            if (request != null && request.frameNo == -1)
                followPrevFrame = true;

            if (encodeCount > 0)
                followPrevFrame = true;
            if (encoder == null) {
                notifyWaitersOf(RenderServer.this, request);
                decrementThreadCount();
                return;
            }
            if (encodeCount == 1)
                encoder.clearBlocks();


            // The frame number is incremented before encoding, so the cached frame and the number
            // sent agree.
            byte[] responseBytes = encoder.encode(getPixels(RenderServer.this), width, height, getTargetWidthOf(RenderServer.this), getTargetHeightOf(RenderServer.this), incrementFrameNo(RenderServer.this), followPrevFrame, request != null ? request.sent : false, mouseX, mouseY, includes,
                    getStreamerStatic().getTimestamp(), localTime, soundBytes, getProjectorBytes(RenderServer.this), req, request);

            if (MesonApplet.useHttpServer) {
                cacheFrameOf(RenderServer.this, getFrameNoOf(RenderServer.this), responseBytes);
            }

            encodeCount--;

            // With no request of its own, the thread answers the oldest queued one.
            if (request == null && !getRequestQueue(RenderServer.this).isEmpty()) {
                request = (ScreenRequest) getRequestQueue(RenderServer.this).firstElement();
                getRequestQueue(RenderServer.this).removeElement(request);
            }

            // The bytes go to the request when there is one; otherwise they wait in responseBytes
            // for the next enqueueRequest.
            if (request != null) {
                request.responseBytes = responseBytes;
                if (isDebug() && responseBytes != null)
                    System.out.println(getBlackboard().getTimeMicros() + " Encoding thread writes request.responseBytes frameNo=" + getFrameNoOf(RenderServer.this) + " length=" + (request == null ? RenderServer.this.responseBytes.length : request.responseBytes.length));
            } else {
                RenderServer.this.responseBytes = responseBytes;
                if (isDebug())
                    System.out.println(getBlackboard().getTimeMicros() + " Encoding thread writes responseBytes frameNo=" + getFrameNoOf(RenderServer.this) + " length=" + (request == null ? RenderServer.this.responseBytes.length : request.responseBytes.length));
            }
            if (encoder == null) {
                notifyWaitersOf(RenderServer.this, request);
                decrementThreadCount();
                return;
            }

            // pFrameCount counts frames since the last "I" frame, and "Z" frames count as static;
            // any other type resets the static count and clears the static start time.
            if (encoder.getFrameTypeName().equals("I")) {
                pFrameCount = 0;
            } else
                pFrameCount++;

            if (encoder.getFrameTypeName().equals("Z")) {
                staticFrames++;
            } else {
                staticFrames = 0;
                if (getStaticStartTime(RenderServer.this) > 0) {
                    setStaticStartTime(RenderServer.this, 0);
                }
            }

            if (request != null) {
                if (isDebug())
                    System.out.println(getBlackboard().getTimeMicros() + " Encoding thread notifies Cunsumers frameNo=" + (getFrameNoOf(RenderServer.this) + 1));
                notifyWaitersOf(RenderServer.this, request);
            }

            decrementThreadCount();
            // Clearing encoderThread is what lets render3 start the next frame.
            setEncoderThread(RenderServer.this, null);
            lastFrameTime = t0;
            if (isDebug())
                System.out.println("RenderServer " + serverNo + " Encoding thread ended frameNo=" + getFrameNoOf(RenderServer.this) + " length=" + (request == null ? RenderServer.this.responseBytes.length : request.responseBytes.length) + " threadCount=" + getActiveThreadCount());

            setProjectorBytesOf(RenderServer.this, null);
        }


    }


    /**
     * Parameters are laid out as command, key, value, key, value..., followed by null; only odd
     * indexes are keys. For {"cmd","w","640","h","480",null}, "H" returns "480". Without the null
     * terminator the scan runs past the end of the array.
     */
    public String getParam(String[] params, String key) {
        for (int i = 1; params[i] != null; i += 2) {
            if (params[i].equalsIgnoreCase(key)) {
                return params[i + 1];
            }
        }
        return null;
    }

    /**
     * Integer.MAX_VALUE is the "missing or unparsable" sentinel that callers compare against;
     * Float.MAX_VALUE plays the same role for floats.
     */
    public int getIntParam(String[] command, String param) {
        String paramStr = getParam(command, param);
        if (paramStr == null)
            return Integer.MAX_VALUE;
        try {
            int num = Integer.parseInt(paramStr);
            return num;
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    public float getFloatParam(String[] command, String param) {
        String paramStr = getParam(command, param);
        if (paramStr == null)
            return Float.MAX_VALUE;
        try {
            float num = Float.parseFloat(paramStr);
            return num;
        } catch (Exception e) {
            return Float.MAX_VALUE;
        }
    }


    /**
     * The argument must be a String; only "true" sets the flag.
     */
    public boolean showKeyboard(Object o) {
        ScreenCastEncoder.flagE = ((String) o).equals("true");
        return true;
    }

    public boolean setKeyboardLayer(Object o) {
        return true;
    }

    public boolean isValid(Object o) {
        ScreenCastEncoder.flagF = ((String) o).equals("true");
        return true;
    }

    /**
     * Reads a fixed 1920x1080 area of the back buffer into the shared static buffer and writes it
     * as PNG with filter 0 and compression level 9.
     */
    public static void saveScreenshot(GL2 gl, String fileName) {
        gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);
        gl.glReadPixels(0, 0, 1920, 1080, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(screenshotPixels));
        BufferedImage image = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 1920, 1080, screenshotPixels, 0, 1920);
        try {
            FileOutputStream out = new FileOutputStream(fileName);
            try {
                PngEncoder png = new PngEncoder(image);
                png.setFilterType(0);
                png.setCompressionLevel(9);
                out.write(png.pngEncode(true));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One client request for a frame. Its size, mode and crop are filled by readRequest, and the
     * response slot is filled by EncodingThread.
     */
    public static class ScreenRequest {
        public int width;
        public int height;
        public int frameNo;
        public int serialNo;
        public String mode;
        public Rectangle rect = new Rectangle();
        public float scale;
        public int requestId;
        public DataOutputStream responseStream;
        public byte[] responseBytes = null;
        public boolean responseReady = false;
        public long timeMicros;
        public boolean sent = false;
        public String clientName;
        public boolean zoomActive;


        /**
         * The client type and zoom state captured here decide which fields readRequest reads, so
         * the server must already have a remote client.
         */
        public ScreenRequest(RenderServer server) {
            clientName = getRemoteClientOf(server).clientType;
            zoomActive = server.isZoomActive();
        }

        /**
         * Binary layout: short mode 0..4, short width and height (each 10..4096), int frame
         * number, float scale and four shorts for the crop. Clients other than "Java" in zoom mode
         * also send an int serial number and a short page, followed by x and y unless the page is
         * -1, which the PDF viewer uses to translate the crop.
         */
        public void readRequest(int requestId, DataInputStream requestStream, DataOutputStream responseStream) throws IOException {
            this.requestId = requestId;
            this.responseStream = responseStream;

            short type = requestStream.readShort();
            switch (type) {
                case MODE_NO_SCREENCAST:
                    mode = "No_Screencast";
                    break;
                case MODE_PRIMARY:
                    mode = "Primary";
                    break;
                case MODE_SECONDARY:
                    mode = "Secondary";
                    break;
                case MODE_CONTROL:
                    mode = "Control";
                    break;
                case MODE_DIALOG:
                    mode = "Dialog";
                    break;
                default:
                    throw new IOException("Invalid request");
            }
            width = requestStream.readShort();
            height = requestStream.readShort();
            if (width < 10 || width > 4096 || height < 10 || height > 4096) {
                throw new IOException("Invalid screen size");
            }
            frameNo = requestStream.readInt();
            scale = requestStream.readFloat();
            rect.x = requestStream.readShort();
            rect.y = requestStream.readShort();
            rect.width = requestStream.readShort();
            rect.height = requestStream.readShort();

            if (!clientName.equals("Java") && zoomActive) {
                serialNo = requestStream.readInt();
                if (zoomActive) {
                    short pageNo = requestStream.readShort();
                    short x = 0;
                    short y = 0;
                    if (pageNo != -1) {
                        x = requestStream.readShort();
                        y = requestStream.readShort();
                    }
                    if (applet.getPdfViewer() != null) {
                        applet.getPdfViewer().translateRect(pageNo, x, y, rect);
                    }
                }
            }


            timeMicros = getBlackboard().getTimeMicros();
        }


        public void dumpRequest() {
            System.out.println("new request=" + this);
            System.out.println("new request time=" + timeMicros);
            System.out.println("serialNo=" + serialNo);
            System.out.println("mode=" + mode);
            System.out.println("w=" + width);
            System.out.println("h=" + height);
            System.out.println("frameNo=" + frameNo);
            System.out.println("scale=" + scale);
            System.out.println("rect.x=" + rect.x);
            System.out.println("rect.y=" + rect.y);
            System.out.println("rect.width=" + rect.width);
            System.out.println("rect.height=" + rect.height);
        }


    }

    private class TouchRequest {
        public float touchX, touchY;
        public boolean pressed;

        public TouchRequest(float touchX, float touchY, boolean pressed) {
            this.touchX = touchX;
            this.touchY = touchY;
            this.pressed = pressed;
        }
    }


    /**
     * Replays the oldest touch and drops up to min(remaining / 2, 8) following pressed entries,
     * stopping at the first release so releases are never skipped. With 21 queued presses, one is
     * replayed, 8 are dropped and 12 remain.
     */
    private final void flushTouchQueue() {
        TouchRequest first = (TouchRequest) touchQueue.firstElement();
        touchQueue.removeElement(first);
        int n = touchQueue.size();
        n = Math.min(n / 2, 8);
        for (int i = 0; i < n; i++) {
            TouchRequest tr = (TouchRequest) touchQueue.firstElement();
            if (!tr.pressed)
                break;
            touchQueue.removeElement(tr);
        }
        try {
            simulateTouch(first.touchX, first.touchY, first.pressed, false);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }

    }

    public static void encodeMjpegFrameOf(RenderServer server) {
        server.encodeMjpegFrame();
    }

    public static boolean isDebug() { return DEBUG; }

    public static int getFrameNoOf(RenderServer server) { return server.frameNo; }

    public static int getActiveThreadCount() { return activeThreadCount; }

    public static Blackboard getBlackboard() { return blackboard2; }

    public static ProjectorView getCurrentFrame(RenderServer server) { return server.currentFrame; }

    public static boolean isAsyncRender(RenderServer server) { return server.asyncRender; }

    public static byte[] getProjectorBytes(RenderServer server) { return server.projectorBytes; }

    public static byte[] setProjectorBytesOf(RenderServer server, byte[] value) {
        server.projectorBytes = value;
        return value;
    }

    public static boolean isSmartZoomRequested(RenderServer server) { return server.smartZoomRequested; }

    public static ScreenRequest getPendingRequest(RenderServer server) { return server.pendingRequest; }

    /**
     * Returns the count before decrementing, and EncodingThread checks for 0 afterwards.
     */
    public static int decrementPendingCount(RenderServer server) { return server.pendingRequestCount--; }

    public static int getPendingCount(RenderServer server) { return server.pendingRequestCount; }

    public static ScreenRequest setPendingRequest(RenderServer server, ScreenRequest value) {
        server.pendingRequest = value;
        return value;
    }

    public static MesonGLHTTPServer.Session getRemoteClientOf(RenderServer server) { return server.remoteClient; }

    public static void notifyWaitersOf(RenderServer server, ScreenRequest request) {
        server.wakeWaiters(request);
    }

    public static int[] getPixels(RenderServer server) { return server.lastPixels; }

    public static int getTargetWidthOf(RenderServer server) { return server.targetWidth; }

    public static int getTargetHeightOf(RenderServer server) { return server.targetHeight; }

    /**
     * Pre-increments, so the value returned is the new frame number.
     */
    public static int incrementFrameNo(RenderServer server) { return ++server.frameNo; }

    public static FrameSink getStreamerStatic() { return streamer; }

    public static void cacheFrameOf(RenderServer server, int frameNo, byte[] responseBytes) {
        server.cacheFrame(frameNo, responseBytes);
    }

    public static Vector getRequestQueue(RenderServer server) { return server.requestQueue; }

    public static long getStaticStartTime(RenderServer server) { return server.staticStartTime; }

    public static long setStaticStartTime(RenderServer server, long value) {
        server.staticStartTime = value;
        return value;
    }

    public static EncodingThread setEncoderThread(RenderServer server, EncodingThread value) {
        server.encoderThread = value;
        return value;
    }

    public static Thread setRenderThread(RenderServer server, Thread value) {
        server.renderThread = value;
        return value;
    }
}
