package com.brivorio.meson.gl;

import com.jogamp.opengl.util.awt.TextRenderer;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastHashtable;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.StringPair;
import com.brivorio.meson.gl.remote.MesonGLHTTPServer;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.scene.MesonScene;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.Vector;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.awt.GLCanvas;

import unnamed.PresentationSettings;
import unnamed.DepthPeeler;
import unnamed.GlowEffect;
import unnamed.ProjectorView;
import unnamed.JpegEncoder;
import unnamed.TransitionTarget;
import unnamed.GLRenderContext;
import unnamed.ServerLock;
import unnamed.ShaderProgram;
import unnamed.FrameBufferObject;
import unnamed.GpuTimer;
import unnamed.KeyboardOverlay;
import unnamed.PdfViewer;
import unnamed.ControlLayout;
import unnamed.Displayable;
import unnamed.PngEncoder;

public class MesonGLApplet extends MesonApplet implements PresentationSettings, GLEventListener,
        RasterGLHook, Displayable, TransitionTarget {
    private static String cachedRendererName = null; // PNG file name for screen capture.
    private static boolean initialized = false;
    private static FrameBufferObject renderState;
    private static boolean freezeMode = false;
    private static int frameCounter;
    private static float memoryScale = 0.0f;
    private static float currentPassTime;
    private static float lightBlend;
    private Vector pendingRasters = new Vector();
    private Vector deferredEvents = new Vector();
    private static boolean clipEnabled = false;
    private static boolean deferredMode = false;
    private static boolean autoRefresh = true;
    private static int frameIndex;
    private static boolean batchOpen = false;
    private int[] viewport = new int[1];
    private static boolean debugMode = false;
    private static float ambientLevel = 0.2f;
    private float alphaLevel;
    private float lastSceneY;
    private float cameraX;
    private float cameraY;
    private float cameraZ;
    private boolean dragging;
    private static boolean quadView = true;
    private static boolean frameReady = true;
    private static GLRenderContext presentationHelper;
    private boolean resized = false;
    private static boolean asyncRender = false;
    private static boolean debugOverlayEnabled = true;
    private static boolean depthEnabled = true;
    private GLCapabilities capabilities;
    private GLAutoDrawable drawable;
    private FrameBufferObject bgShader;
    private FrameBufferObject backgroundProgram;
    private FrameBufferObject drawPending;
    private FrameBufferObject[] captureTargets = new FrameBufferObject[2];
    private FrameBufferObject activeProgram;
    private MesonScene scene;
    private int[] textureIds = new int[1];
    private StringPair floorShaderPair;
    private StringPair floorInvShaderPair;
    private StringPair fragmentShaderPair;
    private StringPair alphaShaderPair;
    private StringPair blurShaderPair;
    private boolean gammaPending = false;
    private static boolean exporting = false;
    private boolean hasSceneAnimation = false;
    private static ControlLayout clientSideToolbar;
    private boolean overlayEnabled;
    private KeyboardOverlay depthPeelShader;
    private boolean refreshPending;
    public static boolean isMac = System.getProperty("os.name").startsWith("Mac");
    public static boolean IS_OTHER_OS = !MesonGLApplet.isMac && !MesonGLApplet.isWindows;
    public static int BACK_BUFFER = 1029;
    private PdfViewer inputBlocker;
    public static int SCREEN_CAST = 0;
    public boolean remoteMouseButtonPressed;
    public int remoteMouseX;
    public int remoteMouseY;
    public boolean localMouseButtonPressed;
    private boolean captureActive = false;
    private int bgTextureId;
    private static boolean lowResBlitEnabled = false;
    private float floorSize = 2.5f;
    private GlowEffect blurEffect;
    private float[] colorTable = {0.3f, 1.0f, 1.0f, 1.0f, 0.5f, 0.5f, 0.3f, 0.3f};
    private ProjectorView projector;
    private DepthPeeler depthPeelLayers;
    public boolean fastShadowRequested = false;
    public boolean debugTiming = false;
    private GpuTimer cameraHelper;
    private boolean timingActive = false;
    private boolean timingPaused = false;
    private double frameTime;
    private double shadowMapTime;
    private double reflectionTime;
    private double lastTime;
    private double gammaBlendTime;
    private double avgFrameGpu;
    private double sceneRenderTime;
    private double composeTime;
    private double elapsedTime;
    private double lightAngleY;
    private static int idleFrameCount = 0;
    private double totalElapsedTime;
    private long frameStartMicros;
    private long accumulatedMicros;
    private long lastFrameMicros;
    private char alphaMask = 255;
    private long currentFrameMicros;
    private boolean profilerOn = false;
    private int[] pixelIndices = null;
    private int[] intPair = new int[2];
    private boolean[] boolPair = new boolean[2];
    private int counter;
    private boolean redrawRequested;
    private static float[][] gammaTable = new float[10][256];
    public GLCanvas canvas;
    public int maxSize = 65536;
    public static final float[][] NORMALS;
    private ShaderProgram colorScheme;
    private boolean colorSchemeReady;
    private boolean keysLocked;
    public FastHashtable resourceTable = new FastHashtable(7919);
    private int textX;
    private int textY;
    private PrintStream htmlStatsStream;
    private boolean hideDetails;
    private boolean htmlMode;
    private boolean statModeOn;
    private boolean keyLabels;
    private char[] keyCodes = {'Y', 'R', 'U', 'H', 'F', 'T', '@', 'E', 'D', 'X', 'W', 'G', 'V', 'B'};
    private int lineHeight = 12;
    private TextRenderer textRenderer = new TextRenderer(new Font("Helvetica", 0, 12));
    private boolean remoteButton = false;
    private int pixelBufferIndex;

    /**
     * Parse a decimal integer from the digits of a file.
     */
    private final int readFrequencyFile(String path) {
        int value = 0, b;
        try {
            FileInputStream is = new FileInputStream(path);
            // Each byte is taken as one decimal digit by subtracting '0' (48), so the file should
            // hold only ASCII digits with no sign, spaces or line break. For example, the bytes
            // "250" give ((2 * 10) + 5) * 10 + 0 = 250. An empty file gives 0.
            for (b = is.read(); b != -1; b = is.read())
                value = value * 10 + (b - 48);
            System.out.println("freqval=" + value);
            is.close();
            return value;
        } catch (IOException e) {
            System.out.println("IOException " + e + " in getIntFromFile " + path);
            return 0; // Default value.
        }
    }

    /**
     * Compute the sum of the storage consumed by the resources whose image flag matches.
     * Outputs: Bytes consumed, in MB, truncated to 0.1 resolution.
     */
    private final float totalMegabytes(boolean isImage) {
        float sum = 0.0f;
        for (long resourcePtr = this.resourceTable.iterator(); resourcePtr != -1L;
             resourcePtr = this.resourceTable.advance(resourcePtr)) {
            GLResource entry = (GLResource) this.resourceTable.getValue(resourcePtr);
            // Image entries are scaled by 1.32 before the flag test, so the factor only ever
            // affects the image total.
            float bytes = entry.elementCount * entry.elementSize;
            if (entry.isImage)
                bytes *= 1.32F;
            if (entry.isImage == isImage)
                sum += bytes;
        }
        // Truncate to one decimal place.
        return (float) ((int) (sum / 1048576.0F * 10.0F)) / 10.0F;
    }

    /**
     * Divide a number by 1000, rounded to one decimal place.
     */
    private final double roundHundreds(double number) {
        // This rounds half up for non-negative input. For example, 12345 becomes 123.45 + 0.5 =
        // 123.95, which truncates to 123 and gives 12.3.
        return (int) (number / 100.0D + 0.5D) / 10.0D;
    }

    /**
     * Convert a number of bytes to megabytes, rounded to two decimal places.
     */
    private final float roundMegabytes(float megabytes) {
        // The argument is a byte count even though it is named megabytes. For example, 5,500,000
        // bytes is 5.245 MB, which becomes 524.5 + 0.5 = 525 and then 5.25.
        return (int) (megabytes / 1048576.0F * 100.0F + 0.5F) / 100.0F;
    }

    /**
     * Round a double to an integer for display purposes.
     */
    private final int roundToInt(double number) {
        // The cast truncates toward zero, so 2.5 gives 3 and 2.4 gives 2. Input is expected to be
        // non-negative.
        return (int) (number + 0.5D);
    }

    /**
     * Draw one row of stats.
     */
    private final void drawTableRow(GL2 gl2, String statName, String statValue) {
        drawRow(gl2, statName, statValue, true);
    }

    /**
     * Draw one row of stats with name and value, handling console and HTML output.
     * Inputs: gl2 (OpenGL context), statName (row label), statValue (row value string).
     */
    private final void drawRow(GL2 gl2, String statName, String statValue, boolean tableRow) {
        if (this.htmlMode) {
            if (this.htmlStatsStream != null) {
                // An empty value marks a header row, which spans the whole HTML row.
                if (statValue == "") {
                    // Header row.
                    this.htmlStatsStream.println("<tr><th>" + statName + "</th></tr>");
                } else {
                    int row = -1;
                    // Key buttons are only produced when keyLabels is set. The first key in
                    // keyCodes order that matches wins, either because the value starts with that
                    // key or because the name contains "(key)".
                    if (this.keyLabels) {
                        for (int i = 0; i < this.keyCodes.length; i++) {
                            if (statValue.charAt(0) == this.keyCodes[i] ||
                                    statName.indexOf("(" + this.keyCodes[i] + ")") != -1) {
                                // Row is bound to a key command.
                                row = i;
                                break;
                            }
                        }
                    }
                    if (row >= 0) {
                        char key = this.keyCodes[row];
                        // 'B' is the only key that is sent to submit() in lower case. All other
                        // keys are sent as listed in keyCodes.
                        if (key == 'B') {
                            key = 'b';
                        }
                        this.htmlStatsStream.println("<tr><td><button type='button' onclick=submit('" + key +
                                "')>" + statName + "</button></td><td>" + statValue + "</td></tr>");
                    } else {
                        this.htmlStatsStream.println("<tr><td>" + statName + "</td><td>" + statValue + "</td></tr>");
                    }
                }
            }
            // hideDetails only takes effect in HTML mode. Outside HTML mode the row is always
            // drawn unless statModeOn is set.
            if (this.hideDetails) {
                return; // HTML output only.
            }
        }
        // The HTML row has already been written at this point, so statModeOn suppresses only the
        // console and on-screen output.
        if (this.statModeOn) {
            return;
        }
        if (this.profilerOn) {
            if (statValue == "") {
                System.out.println("            " + statName);
            } else {
                System.out.println(statName + " - " + statValue);
            }
        }
        // Header rows are indented 80 px and values sit in a column at +190. Each row moves textY
        // down by lineHeight, so callers must set textX and textY before drawing the first row.
        if (statValue.equals("")) {
            this.textRenderer.draw(statName, this.textX + 80, this.textY);
        } else {
            this.textRenderer.draw(statName, this.textX, this.textY);
        }
        this.textRenderer.draw(statValue, this.textX + 190, this.textY);
        this.textY -= this.lineHeight;
    }

    /**
     * Encode a pixel array as JPEG and save it to TEXTURE_rgbBits-frameNum.JPG.
     * Inputs: width, height, rgbaData (pixel data array, size = width * height).
     */
    public static void saveAsJPG(int width, int height, int[] rgbaData, int rgbBits, int frameNum) {
        // rgbaData must hold at least width * height pixels in row-major order. An existing file
        // with the same rgbBits and frameNum is overwritten.
        BufferedImage image = new BufferedImage(width, height, 2); // TYPE_INT_ARGB
        image.setRGB(0, 0, width, height, rgbaData, 0, width);
        byte[] jpegData = JpegEncoder.encodeScaled(image, 95, 1092, 1.0f);
        try {
            FileOutputStream os = new FileOutputStream("TEXTURE_" + rgbBits + "-" + frameNum + ".JPG");
            os.write(jpegData);
            os.close();
        } catch (Exception e) {
            // Failures are printed and never rethrown, so the caller is not told when a save
            // fails.
            e.printStackTrace(System.out);
        }
    }

    /**
     * Synthesize a mouse event from normalized coordinates and dispatch it to the canvas.
     */
    public void simulateMouseEventAWT(double x, double y, boolean down) {
        // While the local mouse button is held, remote input is ignored entirely and the remote
        // button state is left unchanged.
        if (this.localMouseButtonPressed)
            return;
        int screenX = 0;
        int screenY = 0;
        // x and y are fractions of the target area. For example, x = 0.5 on an 800 px wide window
        // gives screenX = 400.
        if ((this.projector != null) && (SCREEN_CAST == 2 || SCREEN_CAST == 4)) {
            // Projector output scaling needs to be applied to mouse events.
            screenX = this.projector.toScreenX(x);
            screenY = this.projector.toScreenY(y);
        } else if (MesonApplet.fullFrameMode && this.inputBlocker != null && this.inputBlocker.isOpen()) {
            screenX = (int) (x * scaledWidth(true));
            screenY = (int) (y * scaledHeight(true));
        } else {
            // Just scale to an int screen location by this window size.
            screenX = (int) (x * getWidth());
            screenY = (int) (y * getHeight());
        }
        MouseEvent e = null;
        // remoteButton holds the previous down state, so the event type comes from the transition.
        // Up to down gives MOUSE_PRESSED (501), up to up gives MOUSE_MOVED (503), down to down
        // gives MOUSE_DRAGGED (506), and down to up gives MOUSE_RELEASED (502).
        if (!this.remoteButton && down) {
            e = new MouseEvent(this, 501, System.currentTimeMillis(), 2, screenX, screenY, 1,
                    false);
        } else if (!this.remoteButton && !down) {
            e = new MouseEvent(this, 503, System.currentTimeMillis(), 2, screenX, screenY, 1,
                    false);
        } else if (this.remoteButton && down) {
            e = new MouseEvent(this, 506, System.currentTimeMillis(), 2, screenX, screenY, 1,
                    false);
        } else if (this.remoteButton && !down) {
            e = new MouseEvent(this, 502, System.currentTimeMillis(), 2, screenX, screenY, 1,
                    false);
        }
        if (e != null)
            this.canvas.dispatchEvent(e);
        // To detect when button is up/down.
        this.remoteButton = down;
        this.remoteMouseButtonPressed = down;
        this.remoteMouseX = screenX;
        this.remoteMouseY = screenY;
    }

    /**
     * Synthesize a mouse event for a remote request, either by calling the canvas listeners
     * directly or by invoking simulateMouseEventAWT.
     */
    public void simulateMouseEvent(MesonGLHTTPServer.Session request, double x, double y,
                                   boolean down) {
        // When tryAcquire returns true, the request is dropped and no mouse state changes.
        if (ServerLock.tryAcquire(request, down)) {
            return;
        }

        // In direct mode the canvas listeners are called on the calling thread and the AWT event
        // queue is bypassed. The same four-way transition logic as simulateMouseEventAWT applies.
        if (MesonApplet.directEventDispatch) {
            int screenX = 0;
            int screenY = 0;
            if ((this.projector != null) && (SCREEN_CAST == 2 || SCREEN_CAST == 4)) {
                screenX = this.projector.toScreenX(x);
                screenY = this.projector.toScreenY(y);
            } else if (MesonApplet.fullFrameMode && this.inputBlocker != null && this.inputBlocker.isOpen()) {
                screenX = (int) (x * scaledWidth(true));
                screenY = (int) (y * scaledHeight(true));
            } else {
                screenX = (int) (x * getWidth());
                screenY = (int) (y * getHeight());
            }
            if (!this.remoteButton && down) {
                MouseEvent e = new MouseEvent(this, 501, System.currentTimeMillis(), 2, screenX,
                        screenY, 1, false);
                MouseListener[] listeners = this.canvas.getMouseListeners();
                for (int i = 0; i < listeners.length; i++)
                    listeners[i].mousePressed(e);
            } else if (!this.remoteButton && !down) {
                MouseEvent e = new MouseEvent(this, 503, System.currentTimeMillis(), 2, screenX,
                        screenY, 1, false);
                MouseMotionListener[] listeners = this.canvas.getMouseMotionListeners();
                for (int i = 0; i < listeners.length; i++)
                    listeners[i].mouseMoved(e);
            } else if (this.remoteButton && down) {
                MouseEvent e = new MouseEvent(this, 506, System.currentTimeMillis(), 2, screenX,
                        screenY, 1, false);
                MouseMotionListener[] listeners = this.canvas.getMouseMotionListeners();
                for (int i = 0; i < listeners.length; i++)
                    listeners[i].mouseDragged(e);
            } else if (this.remoteButton && !down) {
                MouseEvent e = new MouseEvent(this, 502, System.currentTimeMillis(), 2, screenX,
                        screenY, 1, false);
                MouseListener[] listeners = this.canvas.getMouseListeners();
                for (int i = 0; i < listeners.length; i++)
                    listeners[i].mouseReleased(e);
            }
            // To detect when button is up/down.
            this.remoteButton = down;
            this.remoteMouseButtonPressed = down;
            this.remoteMouseX = screenX;
            this.remoteMouseY = screenY;
        } else {
            try {
                // getMethod finds only public methods. Renaming simulateMouseEventAWT or changing
                // its parameters fails here at run time, and that failure is only printed.
                Method awtMethod = getClass().getMethod("simulateMouseEventAWT",
                        double.class, double.class, boolean.class);
                invokeOnEventThread(awtMethod, this, new Object[]{new Double(x), new Double(y), new Boolean(down)});
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Call keyPressed with a synthesized key event.
     */
    public void simulateKeyPressed(int keyCode, char key) {
        // keysLocked is true only for the duration of the keyPressed call, so handlers can tell
        // synthesized events from real ones.
        this.keysLocked = true; // Marks the event as synthesized.
        keyPressed(new KeyEvent(this.canvas, 0, 0L, 0, keyCode, key));
        this.keysLocked = false;
    }

    /**
     * Call keyReleased with a synthesized key event.
     */
    public void simulateKeyReleased(int keyCode, char key) {
        // As in simulateKeyPressed, keysLocked is true only for the duration of the handler call.
        this.keysLocked = true; // Marks the event as synthesized.
        keyReleased(new KeyEvent(this.canvas, 0, 0L, 0, keyCode, key));
        this.keysLocked = false;
    }

    /**
     * Call keyTyped with a synthesized key event.
     */
    public void simulateKeyTyped(char key) {
        // As in simulateKeyPressed, keysLocked is true only for the duration of the handler call.
        this.keysLocked = true; // Marks the event as synthesized.
        keyTyped(new KeyEvent(this.canvas, 0, 0L, 0, 0, key));
        this.keysLocked = false;
    }

    /**
     * Returns the blackboard's time in microseconds.
     */
    public long getTimeMicros() {
        return super.blackboard.getTimeMicros();
    }

    /**
     * Save the given read buffer to disk in JPEG format.
     */
    public void savePixelBuffer(int frameBufferObject, GL2 gl2) {
        // The buffer is sized from the component, so the GL surface must match the component size.
        int width = getWidth();
        int height = getHeight();
        int[] buffer = new int[width * height];

        // Copy the pixels. GL_BGRA order, GL_UNSIGNED_BYTE format
        gl2.glReadBuffer(frameBufferObject);
        gl2.glReadPixels(0, 0, width, height, 32993, 5121, IntBuffer.wrap(buffer));

        BufferedImage image = new BufferedImage(width, height, 2); // TYPE_INT_ARGB
        // Rows are stored in GL order with the bottom row first, and are not flipped as they are
        // in screenCapture.
        image.setRGB(0, 0, width, height, buffer, 0, width);
        byte[] jpegData = JpegEncoder.encodeScaled(image, 95, 1092, 1.0f);
        try {
            FileOutputStream fos = new FileOutputStream("PIXEL_BUFFER" + this.pixelBufferIndex + ".JPG");
            // The index only advances once the file has been created, so a failed open reuses the
            // same name on the next call.
            this.pixelBufferIndex++;
            fos.write(jpegData);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Set the file name that the next screen capture is written to.
     * @param fileName - path of the PNG file
     */
    public static void initiateScreenCapture(String fileName) {
        // The next screenCapture call writes to this name and then clears it, so each request
        // produces at most one file.
        cachedRendererName = fileName;
    }

    /** Save the back buffer as a PNG file at the requested path.
     * @param gl2
     */
    public void screenCapture(GL2 gl2) {
        int width = getWidth();
        int height = getHeight();
        int[] buffer = new int[width * height];
        // Copy the pixels. GL_BGRA order, GL_UNSIGNED_BYTE format
        gl2.glReadBuffer(BACK_BUFFER);
        gl2.glReadPixels(0, 0, width, height, 32993, 5121, IntBuffer.wrap(buffer));
        // GL rows run bottom to top, so flip them.
        BufferedImage image = new BufferedImage(width, height, 2);
        // Output row y takes GL row (height - y - 1). For example, with height 600, image row 0
        // comes from buffer offset 599 * width.
        for (int y = 0; y < height; y++)
            image.setRGB(0, y, width, 1, buffer, (height - y - 1) * width, width);
        byte[] pngData = new PngEncoder(image, false, 0, 9).encode();
        try {
            // With no pending name this throws NullPointerException, which is caught and printed
            // below.
            FileOutputStream fos = new FileOutputStream(cachedRendererName);
            fos.write(pngData);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        // The name is cleared even when writing fails, so a failed capture is not retried.
        cachedRendererName = null;
    }

    public static int toBufferFlag(int number) {
        return nextPowerOfTwo(number);
    }

    public static float[][] getFrameHistory() {
        return gammaTable;
    }

    /**
     * These static accessors take the instance as their first argument. Each setter returns the
     * value it stored.
     */
    public static Blackboard getBlackboard15(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static boolean isCapturing() {
        return batchOpen;
    }

    public static void drawPixels(MesonGLApplet param0, GL2 param1, int param2, int param3, int[] param4) {
        param0.uploadViaPixelBuffer(param1, param2, param3, param4);
    }

    public static boolean isRedrawRequested(MesonGLApplet param0) {
        return param0.redrawRequested;
    }

    public static Blackboard getBlackboard23(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static Blackboard getBlackboard22(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static Blackboard getBlackboard21(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static Blackboard getBlackboard16(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static Blackboard getBlackboard17(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static Blackboard getBlackboard18(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static Blackboard getBlackboard19(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static Blackboard getBlackboard20(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static Blackboard getBlackboard1(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static Blackboard getBlackboard24(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static Blackboard getBlackboard25(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static Blackboard getBlackboard26(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static boolean setHasSceneAnimation(MesonGLApplet param0, boolean param1) {
        return param0.hasSceneAnimation = param1;
    }

    public static MesonScene setScene(MesonGLApplet param0, MesonScene param1) {
        return param0.scene = param1;
    }

    public static boolean isExporting() {
        return exporting;
    }

    public static ControlLayout getDisplayOptions() {
        return clientSideToolbar;
    }

    public static boolean isCaptureActive(MesonGLApplet param0) {
        return param0.captureActive;
    }

    public static boolean isRecording() {
        return lowResBlitEnabled;
    }

    public static GlowEffect getBlurEffect(MesonGLApplet param0) {
        return param0.blurEffect;
    }

    public static GlowEffect setBlurEffect(MesonGLApplet param0, GlowEffect param1) {
        return param0.blurEffect = param1;
    }

    public static float[] getColorTable(MesonGLApplet param0) {
        return param0.colorTable;
    }

    public static float getLineWidth(MesonGLApplet param0) {
        return param0.floorSize;
    }

    public static ShaderProgram getColorScheme(MesonGLApplet param0) {
        return param0.colorScheme;
    }

    public static boolean isColorSchemeReady(MesonGLApplet param0) {
        return param0.colorSchemeReady;
    }

    public static ShaderProgram setColorScheme(MesonGLApplet param0, ShaderProgram param1) {
        return param0.colorScheme = param1;
    }

    public static boolean setColorSchemeReady(MesonGLApplet param0, boolean param1) {
        return param0.colorSchemeReady = param1;
    }

    public static Blackboard getBlackboard2(MesonGLApplet param0) {
        return param0.blackboard;
    }

    /**
     * The argument is added to the running total of microseconds rather than replacing it.
     */
    public static long addToFrameTime(MesonGLApplet param0, long param1) {
        return param0.accumulatedMicros += param1;
    }

    public static long getElapsedStart(MesonGLApplet param0) {
        return param0.frameStartMicros;
    }

    public static double setElapsedTime(MesonGLApplet param0, double param1) {
        return param0.totalElapsedTime = param1;
    }

    public static double getElapsedTime(MesonGLApplet param0) {
        return param0.totalElapsedTime;
    }

    public static Blackboard getBlackboard3(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static long getTimeMicrosField(MesonGLApplet param0) {
        return param0.currentFrameMicros;
    }

    public static Blackboard getBlackboard4(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static void drawScene(MesonGLApplet param0, GL2 param1, int param2, MesonScene param3) {
        param0.drawStats(param1, param2, param3);
    }

    public static char getKeyChar(MesonGLApplet param0) {
        return param0.alphaMask;
    }

    public static boolean setRedrawRequested(MesonGLApplet param0, boolean param1) {
        return param0.redrawRequested = param1;
    }

    public static char setKeyChar(MesonGLApplet param0, char param1) {
        return param0.alphaMask = param1;
    }

    public static boolean isTimingActive(MesonGLApplet param0) {
        return param0.timingActive;
    }

    public static boolean isTimingPaused(MesonGLApplet param0) {
        return param0.timingPaused;
    }

    public static double setFrameTime(MesonGLApplet param0, double param1) {
        return param0.frameTime = param1;
    }

    public static double getFrameTime(MesonGLApplet param0) {
        return param0.frameTime;
    }

    public static GpuTimer getSceneSettings(MesonGLApplet param0) {
        return param0.cameraHelper;
    }

    public static Blackboard getBlackboard5(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static double setShadowMapTime(MesonGLApplet param0, double param1) {
        return param0.shadowMapTime = param1;
    }

    public static double getShadowMapTime(MesonGLApplet param0) {
        return param0.shadowMapTime;
    }

    public static Blackboard getBlackboard6(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static double setReflectionTime(MesonGLApplet param0, double param1) {
        return param0.reflectionTime = param1;
    }

    public static double getReflectionTime(MesonGLApplet param0) {
        return param0.reflectionTime;
    }

    public static Blackboard getBlackboard7(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static double setLastTime(MesonGLApplet param0, double param1) {
        return param0.lastTime = param1;
    }

    public static double getLastTime(MesonGLApplet param0) {
        return param0.lastTime;
    }

    public static Blackboard getBlackboard8(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static double setGammaBlendTime(MesonGLApplet param0, double param1) {
        return param0.gammaBlendTime = param1;
    }

    public static double getGammaBlendTime(MesonGLApplet param0) {
        return param0.gammaBlendTime;
    }

    public static Blackboard getBlackboard9(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static double setAvgFrameGpu(MesonGLApplet param0, double param1) {
        return param0.avgFrameGpu = param1;
    }

    public static double getAvgFrameGpu(MesonGLApplet param0) {
        return param0.avgFrameGpu;
    }

    public static Blackboard getBlackboard10(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static double setComposeTime(MesonGLApplet param0, double param1) {
        return param0.composeTime = param1;
    }

    public static double getComposeTime(MesonGLApplet param0) {
        return param0.composeTime;
    }

    public static Blackboard getBlackboard11(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static double setSceneRenderTime(MesonGLApplet param0, double param1) {
        return param0.sceneRenderTime = param1;
    }

    public static double getSceneRenderTime(MesonGLApplet param0) {
        return param0.sceneRenderTime;
    }

    public static Blackboard getBlackboard12(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static double setElapsedTimeValue(MesonGLApplet param0, double param1) {
        return param0.elapsedTime = param1;
    }

    public static double getElapsedTimeValue(MesonGLApplet param0) {
        return param0.elapsedTime;
    }

    public static Blackboard getBlackboard13(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static double setLightAngleY(MesonGLApplet param0, double param1) {
        return param0.lightAngleY = param1;
    }

    public static double getLightAngleY(MesonGLApplet param0) {
        return param0.lightAngleY;
    }

    public static Blackboard getBlackboard14(MesonGLApplet param0) {
        return param0.blackboard;
    }

    public static boolean setTimingActive(MesonGLApplet param0, boolean param1) {
        return param0.timingActive = param1;
    }

    public static boolean[] getBoolPair(MesonGLApplet param0) {
        return param0.boolPair;
    }

    public static int[] getPixelIndices(MesonGLApplet param0) {
        return param0.pixelIndices;
    }

    public static int[] getIntPair(MesonGLApplet param0) {
        return param0.intPair;
    }

    public static int setCounter(MesonGLApplet param0, int param1) {
        return param0.counter = param1;
    }

    /**
     * The counter is incremented in place, and the new total is returned.
     */
    public static int addToCounter(MesonGLApplet param0, int param1) {
        return param0.counter += param1;
    }

    public static DepthPeeler getDepthPeelLayers(MesonGLApplet param0) {
        return param0.depthPeelLayers;
    }
}
