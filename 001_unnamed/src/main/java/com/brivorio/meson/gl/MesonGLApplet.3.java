package com.brivorio.meson.gl;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.scene.MesonScene;
import java.awt.event.KeyEvent;
import java.util.Vector;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;

import unnamed.DepthPeeler;
import unnamed.GlowEffect;
import unnamed.GraphicMemoryTracker;
import unnamed.GpuTimer;
import unnamed.SceneRenderable;
import unnamed.TransitionTarget;
import unnamed.ShaderProgram;
import unnamed.FrameBufferObject;
import unnamed.KeyboardOverlay;
import unnamed.PixelCache;
import unnamed.Displayable;
import unnamed.PresentationSettings;

public class MesonGLApplet
        extends MesonApplet
        implements PresentationSettings, GLEventListener, RasterGLHook, Displayable, TransitionTarget {

    private static String debugLabel = null;
    private static boolean debugEnabled = false;

    private boolean flagAx;
    private boolean cursorVisible = false;
    private boolean gridMode = false;
    private float alphaLevel;
    private float lastSceneY;
    private float cameraX;
    private float cameraY;
    private float cameraZ;


    private boolean blurPass = false; // debug keys active

    private boolean dirty;
    private boolean displayTwisted;
    private float floorSize = 2.5f;
    private boolean floorEnabled;
    private boolean dragging;
    private char alphaMask = 0xff;
    /**
     * F1 to F5 select entries 0, 4, 5, 6 and 7 and F7 selects -1, when grid mode is off.
     */
    private int selectedParam = 0; // index into colorTable, -1 selects floorSize
    private float[] colorTable = new float[]{0.3f, 1.0f, 1.0f, 1.0f, 0.5f, 0.5f, 0.3f, 0.3f};
    private boolean profilerOn = false;


    public static boolean USE_LEPTON_SHADER = false;

    public boolean USE_MULTISAMPLED_FBO = false;
    public static boolean TEST_NO_3D = false; // true=3D OFF  false=3D ON
    public static boolean TEST_NO_2D = false; // true=2D OFF false=2D ON

    public static boolean DETECT_FAKE_ISDIRTY = false;


    private static boolean debugMode = false;
    public static boolean QQQ = false;
    private static boolean verboseLog = false;
    public static boolean OM_CULLING = false;

    private static boolean debugKeyPressed;


    public int displayItemCount;


    private boolean flagD2 = false;


    private static float ambientLevel = 0.2f; // scale of the lo-res buffers

    public static boolean XXX = false;
    public boolean reflectionsEnabled = false;
    public boolean hiddenLayers = false;
    public boolean fastShadowRequested = false;
    public boolean editMode = false;


    public static int showGammaLayer = 0;
    public boolean isAti;


    public static final boolean BIG_ENDIAN;


    private GpuTimer cameraHelper;


    private int frameCounter2;


    private double elapsedTime;


    public boolean debugTiming = false;


    private static boolean autoRefresh = true;

    public boolean needsRebuild = false;


    private MesonScene scene;


    private boolean hasSceneAnimation = false;


    private GLCapabilities capabilities;

    public int fsaaLevel = 0;

    public boolean floorTextured = false;
    public String envmapFilename = "";


    public boolean generateMipmaps = false;
    public String fragmentShaderPath = "";

    public GLAutoDrawable saveDrawable;

    public ShaderProgram glslShader;

    private FrameBufferObject bgShader;
    private DepthPeeler depthPeelLayers;

    private FrameBufferObject backgroundProgram;
    private FrameBufferObject drawPending;
    private FrameBufferObject activeProgram;

    private KeyboardOverlay depthPeelShader;

    private Vector pendingRasters = new Vector<>();

    private Vector deferredEvents = new Vector<>();


    private static float gammaTable[][] = new float[10][256];


    public static boolean RENDER_OPAQUE_ONLY = false;
    public static boolean RENDER_ALPHA_ONLY = false;
    public static boolean DEPTH_PEELING = true;

    private static boolean forceRedraw = false;


    public boolean benchmarkingMode = false;
    private boolean benchmarkFlag = false; // true when started with 'B'
    private int benchmarkCountdown;
    private long benchmarkStart;
    private long benchmarkEnd;
    private boolean keysLocked;


    private static boolean depthEnabled = true;


    /**
     * Indexed by lodIndex, 0 to 3, in step with floorTileSteps.
     */
    private int[] coarseSteps = new int[]{800, 60, 15, 2};
    private int[] floorTileSteps = new int[]{100, 10, 5, 1}; // step by which coarseSteps change

    private int lodIndex = 0; // index into coarseSteps
    private static boolean lowResBlitSupported = true;

    public static boolean SEPARATE_GAMMA_SHADER = true;

    public static boolean REFLECTION_BLUR = true;

    public static boolean USE_TOUCHEFFECT = false;
    private static boolean clipEnabled = false;

    public boolean reflectionsKept = false;

    public float[] floorColor = new float[]{0f, 0f, 0f, 0.2f};
    public float[] bgOverlay = new float[]{0f, 0f, 0f, 0.20f};
    private float lastFloorAlpha = -1f;


    private static boolean debugOverlayEnabled = true;


    private static boolean lowResBlitEnabled = false;


    private static boolean freezeMode = false;


    /**
     * 1-based
     */
    private static int frameCounter;


    private int paletteIndex = 3;
    private float[][] paletteColors = {
            {0.9f, 0.9f, 0.9f},
            {1.0f, 0f, 0f},
            {0f, 1.0f, 0f},
            {0f, 0f, 1.0f},
            {0.1f, 0.1f, 0.1f}};


    @Override
    public void keyPressed(KeyEvent event) {
        // F12 switches the debug keys on
        if (!keysLocked && event.getKeyCode() == KeyEvent.VK_F12) {
            // F12 leaves freeze mode first if it is on in edit mode; only a later press toggles
            // edit mode. Every F12 press turns the debug keys on.
            if (editMode && freezeMode) {
                freezeMode = false;
            } else {
                editMode = !editMode;
            }
            blurPass = true;
            needsRepaint = true;
        } else if (blurPass) {
            if (event.getKeyCode() == KeyEvent.VK_F1) {
                scriptEngine.invoke("Meson.screenTransition", "testTransition3");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F2) {
                scriptEngine.invoke("Meson.screenTransition", "testTransition4");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F3) {
                scriptEngine.invoke("Meson.screenTransition", "testTransition5");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F4) {
                scriptEngine.invoke("Meson.screenTransition", "testTransition6");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F5) {
                scriptEngine.invoke("Meson.screenTransition", "testAlphaWave");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F7) {
                scriptEngine.invoke("Meson.screenTransition", "testTransition11");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F8) {
                scriptEngine.invoke("Meson.screenTransition", "testTransition12");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F9) {
                scriptEngine.invoke("Meson.screenTransition", "multiTransition0");
                scriptEngine.invoke("Meson.screenTransition", "multiTransition1");
                scriptEngine.invoke("Meson.screenTransition", "multiTransition2");
                scriptEngine.invoke("Meson.screenTransition", "multiTransition3");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F6) {
                lowResBlitSupported = !lowResBlitSupported;
                lowResBlitEnabled = lowResBlitSupported;
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F1) {
                if (gridMode) {
                    lodIndex = 0;
                } else {
                    selectedParam = 0;
                    needsRepaint = true;
                    floorEnabled = true;
                }
            } else if (event.getKeyCode() == KeyEvent.VK_F2) {
                if (gridMode) {
                    lodIndex = 1;
                } else {
                    selectedParam = 4;
                    needsRepaint = true;
                    floorEnabled = true;
                }
            } else if (event.getKeyCode() == KeyEvent.VK_F3) {
                if (gridMode) {
                    lodIndex = 2;
                } else {
                    selectedParam = 5;
                    floorEnabled = true;
                    needsRepaint = true;
                }
            } else if (event.getKeyCode() == KeyEvent.VK_F4) {
                if (gridMode) {
                    lodIndex = 3;
                } else {
                    selectedParam = 6;
                    floorEnabled = true;
                    needsRepaint = true;
                }
            } else if (event.getKeyCode() == KeyEvent.VK_F5) {
                selectedParam = 7;
                floorEnabled = true;
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_INSERT) {
                if (gridMode) {
                    // Steps the selected level by its own increment, e.g. level 1 goes 60 to 70 on
                    // Insert. Neither key clamps these values.
                    coarseSteps[lodIndex] += floorTileSteps[lodIndex];
                } else {
                    if (selectedParam == -1) {
                        floorSize += 0.5;
                    } else {
                        // No upper limit here; Delete below clamps at 0. floorSize has no lower
                        // limit.
                        colorTable[selectedParam] += 0.05;
                    }
                    needsRepaint = true;
                }
            } else if (event.getKeyCode() == KeyEvent.VK_DELETE) {
                if (gridMode) {
                    coarseSteps[lodIndex] -= floorTileSteps[lodIndex];
                } else {
                    if (selectedParam == -1) {
                        floorSize -= 0.5;
                    } else {
                        colorTable[selectedParam] -= 0.05;
                        if (colorTable[selectedParam] < 0) {
                            colorTable[selectedParam] = 0;
                        }
                    }
                    needsRepaint = true;
                }
            } else if (event.getKeyCode() == KeyEvent.VK_F7) {
                selectedParam = -1;
                floorEnabled = true;
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F8) {
                GlowEffect.useDithering = !GlowEffect.useDithering;
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F10) {
                System.gc();
            } else if (event.getKeyCode() == KeyEvent.VK_F11) {
                // Entering freeze mode restarts at the first item and drops both queued lists;
                // leaving it keeps frameCounter as it is.
                freezeMode = !freezeMode;
                if (freezeMode) {
                    frameCounter = 1;
                    pendingRasters.clear();
                    deferredEvents.clear();
                }
            } else if (event.getKeyCode() == KeyEvent.VK_SPACE) {
                if (freezeMode) {
                    // Keeps frameCounter within 1..displayItemCount; Backspace below keeps it at 1
                    // or more.
                    if (frameCounter < displayItemCount) {
                        frameCounter++;
                    }
                    needsRepaint = true;
                }
            } else if (event.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                if (freezeMode) {
                    if (frameCounter > 1) {
                        frameCounter--;
                    }
                    needsRepaint = true;
                }
            } else if (event.getKeyChar() == 'u' || event.getKeyChar() == 'U') {
                // On ATI this key only requests a repaint; the blur setting stays as it is.
                if (!isAti) {
                    REFLECTION_BLUR = !REFLECTION_BLUR;
                }
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                editMode = false;
                blurPass = false;
                needsRepaint = true;
            } else if (event.getKeyChar() == 'l' || event.getKeyChar() == 'L') {
                debugTiming = !debugTiming;
                needsRepaint = true;
            } else if (event.getKeyChar() == 'z' || event.getKeyChar() == 'Z') {
                TEST_NO_2D = !TEST_NO_2D;
            } else if (event.getKeyChar() == 'w' || event.getKeyChar() == 'W') {
                dirty = !dirty;
                needsRepaint = true;
            } else if (event.getKeyChar() == 'r' || event.getKeyChar() == 'R') {
                // Reflections toggle only while the shader compiled and is enabled.
                if (generateMipmaps) {
                    reflectionsEnabled = !reflectionsEnabled;
                    reflectionsKept = reflectionsEnabled;
                    // Assigns the same array, so later writes to floorColor also show through
                    // bgOverlay.
                    bgOverlay = floorColor;
                    needsRepaint = true;
                }
            } else if (event.getKeyChar() == 'h' || event.getKeyChar() == 'H') {
                hiddenLayers = !hiddenLayers;
                // These keys reset lastFloorAlpha to its initial -1 as well as requesting a
                // rebuild.
                needsRebuild = true;
                lastFloorAlpha = -1f;
                needsRepaint = true;
            } else if (event.getKeyChar() == 'f' || event.getKeyChar() == 'F') {
                fastShadowRequested = !fastShadowRequested;
                needsRebuild = true;
                lastFloorAlpha = -1f;
                needsRepaint = true;
            } else if (event.getKeyChar() == 't' || event.getKeyChar() == 'T') {
                floorTextured = !floorTextured;
                lastFloorAlpha = -1f;
                needsRebuild = true;
                needsRepaint = true;
            } else if (blurPass && (event.getKeyChar() == 'k' || event.getKeyChar() == 'K')) {
                flagAx = !flagAx;
                depthPeelShader.setActive(flagAx);
            } else if (blurPass && (event.getKeyChar() == 'i' || event.getKeyChar() == 'I')) {
                displayTwisted = !displayTwisted;
                if (displayTwisted) {
                    scriptEngine.setGlobal("Meson.twistDisplay", new Double(90.0));
                    scriptEngine.setGlobal(viewerName + ".twist", new Double(90.0));
                } else {
                    scriptEngine.setGlobal("Meson.twistDisplay", new Double(0.0));
                    scriptEngine.setGlobal(viewerName + ".twist", new Double(0.0));
                }
                needsRepaint = true;
            } else if (blurPass && (event.getKeyChar() == 'j' || event.getKeyChar() == 'J')) {
                displayTwisted = !displayTwisted;
                if (displayTwisted) {
                    scriptEngine.setGlobal("Meson.twistDisplay", new Double(-90.0));
                    scriptEngine.setGlobal(viewerName + ".twist", new Double(-90.0));
                } else {
                    scriptEngine.setGlobal("Meson.twistDisplay", new Double(0.0));
                    scriptEngine.setGlobal(viewerName + ".twist", new Double(0.0));
                }
                needsRepaint = true;
            } else if (event.getKeyChar() == 'y' || event.getKeyChar() == 'Y') {
                forceRedraw = true;
                needsRepaint = true;
            } else if (event.getKeyChar() == 'n' || event.getKeyChar() == 'N') {
                clipEnabled = true;
            } else if (event.getKeyChar() == 'm' || event.getKeyChar() == 'M') {
                debugKeyPressed = true;
            } else if (event.getKeyChar() == 'q' || event.getKeyChar() == 'Q') {
                QQQ = !QQQ;
                System.out.println("QQQ=" + QQQ);
                needsRepaint = true;
            } else if (event.getKeyChar() == '*') {
                DETECT_FAKE_ISDIRTY = !DETECT_FAKE_ISDIRTY;
                needsRepaint = true;
            } else if (event.getKeyChar() == 'x' || event.getKeyChar() == 'X') {
                XXX = !XXX;
                needsRepaint = true;
                System.out.println("XXX=" + XXX);
            } else if (event.getKeyChar() == '@') {
                RENDER_ALPHA_ONLY = !RENDER_ALPHA_ONLY;
                needsRepaint = true;
            } else if (event.getKeyChar() == '#') {
                RENDER_OPAQUE_ONLY = !RENDER_OPAQUE_ONLY;
                needsRepaint = true;
            } else if (event.getKeyChar() == '#') {
                RENDER_OPAQUE_ONLY = !RENDER_OPAQUE_ONLY;
                needsRepaint = true;
            } else if (event.getKeyChar() == '~') {
                debugOverlayEnabled = !debugOverlayEnabled;
                needsRepaint = true;
            }

            // second set of debug keys, checked after the first
            if (event.getKeyChar() == '^') {
                OM_CULLING = !OM_CULLING;
                needsRepaint = true;
            } else if (event.getKeyChar() == '%') {
                autoRefresh = !autoRefresh;
                needsRepaint = true;
            } else if (event.getKeyChar() == 'v' || event.getKeyChar() == 'V') {
                verboseLog = !verboseLog;
            } else if (event.getKeyChar() == 'o' || event.getKeyChar() == 'O') {
                TEST_NO_3D = !TEST_NO_3D;
                needsRepaint = true;
            } else if (event.getKeyChar() == 'd' || event.getKeyChar() == 'D') {
                setWhiteboardMode(!cursorVisible);
                needsRepaint = true;
            } else if (blurPass && (event.getKeyChar() == 'a' || event.getKeyChar() == 'A')) {
                SceneRenderable.shaderPassEnabled = !SceneRenderable.shaderPassEnabled;
            } else if (blurPass && DEPTH_PEELING && depthPeelLayers != null && (event.getKeyCode() == KeyEvent.VK_LESS || event.getKeyCode() == KeyEvent.VK_GREATER || event.getKeyCode() == KeyEvent.VK_COMMA
                    || event.getKeyCode() == KeyEvent.VK_PERIOD)) {
                if (event.getKeyCode() == KeyEvent.VK_LESS || event.getKeyCode() == KeyEvent.VK_COMMA) {
                    // The layer index stays at 0 or more but has no upper limit.
                    if (showGammaLayer > 0) {
                        showGammaLayer--;
                    }
                } else {
                    showGammaLayer++;
                }
                needsRepaint = true;
            } else if (event.getKeyChar() >= '0' && event.getKeyChar() <= '9') {
                // Stores the character code, not the digit, so '0' gives 0x30 and '9' gives 0x39.
                alphaMask = event.getKeyChar();
                needsRepaint = true;
            } else if (event.getKeyChar() == 's' || event.getKeyChar() == 'S') {
                if (glslShader != null) {
                    if (generateMipmaps) {
                        // Turning the shader off also turns off reflections and depth peeling;
                        // turning it back on does not restore them.
                        glslShader.disable();
                        generateMipmaps = false;
                        reflectionsEnabled = false;
                        DEPTH_PEELING = false;
                    } else {
                        glslShader.enable();
                        generateMipmaps = true;
                    }
                }
            } else if (event.getKeyChar() == 'b' || event.getKeyChar() == 'B') {
                benchmarkingMode = !benchmarkingMode;
                // Only uppercase B sets benchmarkFlag. The run restarts with a countdown of 10 and
                // fresh cache statistics.
                benchmarkFlag = event.getKeyChar() == 'B';
                if (benchmarkingMode) {
                    benchmarkStart = -1;
                    benchmarkEnd = 0;
                    benchmarkCountdown = 10;
                    PixelCache.resetStats();
                }
                needsRepaint = true;
            } else if (event.getKeyChar() == 'g' || event.getKeyChar() == 'G') {
                if (hasSceneAnimation) {
                    flagD2 = !flagD2;
                }
            } else if (event.getKeyChar() == 'e' || event.getKeyChar() == 'E') {
                USE_TOUCHEFFECT = !USE_TOUCHEFFECT;
            } else if (event.getKeyChar() == 'c' || event.getKeyChar() == 'C') {
                // Cycles through the five palette entries; from the initial index 3 the presses go
                // 4, 0, 1 and so on. Only uppercase C copies the colour into colorTable[1..3].
                paletteIndex = (paletteIndex + 1) % paletteColors.length;
                if (event.getKeyChar() == 'C') {
                    colorTable[1] = paletteColors[paletteIndex][0];
                    colorTable[2] = paletteColors[paletteIndex][1];
                    colorTable[3] = paletteColors[paletteIndex][2];
                }
                needsRepaint = true;
            } else if (event.getKeyChar() == 'p' || event.getKeyChar() == 'P') {
                profilerOn = true;
                needsRepaint = true;
                GraphicMemoryTracker.instance.printReport();
            } else {
                super.keyPressed(event);
            }
        } else {
            super.keyPressed(event);
        }
    }


    @Override
    public void keyReleased(KeyEvent event) {
        super.keyReleased(event);
    }

    @Override
    public void keyTyped(KeyEvent event) {
        super.keyTyped(event);
    }


    /**
     * Reverses the byte order of each pixel when BIG_ENDIAN is set,
     * in the given array if inPlace is true, else in a new one.
     */
    public static final int[] fixEndian(int[] data, boolean inPlace) {
        // On little-endian hosts the input array itself is returned, even when inPlace is false,
        // so callers must not rely on getting a copy.
        if (!BIG_ENDIAN) {
            return data;
        }
        int ary[] = inPlace ? data : new int[data.length];
        for (int i = 0; i < data.length; i++) {
            int pix = data[i];
            // Each element is read before its slot is written, so inPlace may overwrite the source
            // array. The four bytes swap end for end, so 0x11223344 becomes 0x44332211; the
            // unsigned shift keeps the alpha byte from sign-extending.
            int alpha = (pix >>> 24);
            int r = (pix & 0xff0000) >> 8;
            int g = (pix & 0xff00) << 8;
            int b = ((pix & 0xff) << 24);
            ary[i] = alpha | r | g | b;
        }
        return ary;
    }


    public void pleaseRepaint() {
        needsRepaint = true;
    }


    public void dispose(GLAutoDrawable gLDrawable) {
    }

    private final void createFramebuffers(GL2 gl) {

        // The sample count is always 4; fsaaLevel only appears in the log line.
        int samples = 4;

        int w = getWidth();
        int h = getHeight();

        if (debugMode) {
            // Lo-res size truncates the scaled size, e.g. 1280x720 at 0.2 gives 256x144.
            int lw = (int) (w * ambientLevel);
            int lh = (int) (h * ambientLevel);

            // lo-res buffers
            backgroundProgram = new FrameBufferObject(gl, lw, lh, samples);
            backgroundProgram.init(false, false);

            activeProgram = new FrameBufferObject(gl, 1, lw, lh, false);
            activeProgram.init(false, false);

            System.err.println("Lo-res Multisampled FrameBufferObject Size: " + lw + "x" + lh + " fsaa=" + fsaaLevel);
        }

        bgShader = new FrameBufferObject(gl, w, h, samples);
        bgShader.init(false, false);

        System.err.println("Multisampled FrameBufferObject Size: " + w + "x" + h + " msaa=" + samples);

        drawPending = new FrameBufferObject(gl, 1, w, h, false);
        drawPending.init(false, false);

        // Set only after every buffer has been created and initialised.
        USE_MULTISAMPLED_FBO = true;
    }


    private final void reloadShader() {
        // Flips on every call, so successive reloads alternate between the two fragment shaders.
        USE_LEPTON_SHADER = !USE_LEPTON_SHADER;

        // Needs saveDrawable set beforehand; a new program replaces glslShader on every call.
        glslShader = new ShaderProgram(saveDrawable);

        // The depth peeling define goes into this shader only when gamma is not handled by a
        // separate shader.
        if (!SEPARATE_GAMMA_SHADER && DEPTH_PEELING) {
            glslShader.addDefine("#define DEPTH_PEELING true");
        }

        // The float concatenation yields values such as 800.0 for a width of 800.
        glslShader.addDefine("#define VIEWPORT_WIDTH " + (float) getWidth());
        glslShader.addDefine("#define VIEWPORT_HEIGHT " + (float) getHeight());

        if (USE_LEPTON_SHADER) {
            fragmentShaderPath = "shaders/LeptonShader.glsl";
        } else {
            fragmentShaderPath = "shaders/MesonFragment.glsl";
        }

        glslShader.loadFragmentShader(fragmentShaderPath);

        glslShader.loadEnvironmentMap(envmapFilename);
        // generateMipmaps records whether compilation succeeded; the program is activated only on
        // success.
        generateMipmaps = glslShader.compile();
        if (generateMipmaps) {
            glslShader.activate();
        }
    }


    private final void syncSceneBounds() {
        // Copies the scene camera values into the local fields as named and marks dragging.
        alphaLevel = scene.cameraTheta;
        lastSceneY = scene.cameraPhi;

        cameraX = scene.centerPixelX;
        cameraY = scene.centerPixelY;
        cameraZ = scene.cameraFov;

        dragging = true;
    }
}
