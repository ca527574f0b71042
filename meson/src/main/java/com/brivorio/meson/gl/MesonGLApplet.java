package com.brivorio.meson.gl;

import com.jogamp.opengl.util.awt.TextRenderer;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastHashtable;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.StringPair;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.scene.MesonScene;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Vector;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.awt.GLCanvas;
import com.brivorio.compress.video.BufferObjects;
import com.brivorio.compress.video.KVCJarReader;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.meson.Console;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.gl.remote.MesonGLHTTPServer;
import com.brivorio.meson.raster.MesonInputStream;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGluon;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Enumeration;
import javax.media.opengl.DebugGL2;
import javax.media.opengl.GL;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLProfile;
import javax.media.opengl.TraceGL2;

import unnamed.ControlLayout;
import unnamed.DepthPeeler;
import unnamed.DefaultPostShader;
import unnamed.DitheredLightMap;
import unnamed.FrameBufferObject;
import unnamed.Displayable;
import unnamed.GLRenderContext;
import unnamed.GlowEffect;
import unnamed.GpuTimer;
import unnamed.KeyboardOverlay;
import unnamed.PdfViewer;
import unnamed.PresentationSettings;
import unnamed.ProjectorView;
import unnamed.RenderServer;
import unnamed.SampleTexture;
import unnamed.ShaderProgram;
import unnamed.TouchRippleEffect;
import unnamed.TransitionRenderer;
import unnamed.TransitionTarget;
import unnamed.WhiteboardToolbar;
import unnamed.GraphicMemoryTracker;
import unnamed.ImageLoadWaiter;
import unnamed.IntMapper;
import unnamed.JpegEncoder;
import unnamed.LitNormalCubeMap;
import unnamed.OcclusionProbe;
import unnamed.PixelCache;
import unnamed.PngEncoder;
import unnamed.RenderBatch;
import unnamed.SceneRenderable;
import unnamed.ScreenCastEncoder;
import unnamed.ServerLock;
import unnamed.TextureCache;

public class MesonGLApplet extends MesonApplet implements PresentationSettings,
		GLEventListener, RasterGLHook, Displayable,
		TransitionTarget

{

    private static String cachedRendererName = null;

    public boolean SIMULATE_SECOND_GEN_VOSK = false;

     static public boolean SIMULATE_NON_G80 = false;

     public static boolean USE_SHADER_2D = false;
     private static boolean initialized = false;

     public static DefaultPostShader shader2D;

     public static boolean SHADOW_ON_MT = false;

     private static FrameBufferObject sharedFrameBuffer;

     public static boolean FAST_BLIT = false;

     private static boolean freezeMode = false;
     private static int frameCounter = 0;

     private static float memoryScale = 0f;

     private static float currentPassTime, lightBlend;

    private Vector pendingRasters = new Vector();

    private Vector deferredEvents = new Vector();

     public static boolean DETECT_FAKE_ISDIRTY = false;
     public static boolean USE_COMMON_ELEMENT_ARRAY = true;

     private static boolean clipEnabled = false;
     private static boolean deferredMode = false;
     private static boolean autoRefresh = true;
     private static int frameIndex;
     private static boolean batchOpen = false;

     private int[] pixelBuffer = new int[1];

     public static boolean FRONT_TO_BACK = false;

     public static boolean OM_CULLING = false;

     public static boolean RENDER_OPAQUE_ONLY = false;

     private static boolean debugMode = false;

     private static float ambientLevel = 0.2f;
     private float alphaLevel;
    
     private float lastSceneY;
     private float cameraX, cameraY, cameraZ;

     private boolean dragging = false;
     private static boolean frameReady = true;

     private static boolean debugTimingEnabled = true;

    public static boolean USE_LEPTON_SHADER = false;

    private static boolean debugKeyPressed = false;

    public static boolean TEST_NO_3D = false;
    public static boolean TEST_NO_2D = false;

     public static boolean ALLOW_FAST_RENDERING = false;

     public static boolean SWITCH_TO_FAST_RENDERING = false;  
     public static int SWITCH_TO_FAST_RENDERING_COUNTER = 0;  

     private static GLRenderContext presentationHelper;

     public static boolean QQQ = false;

     private boolean resized = false;

    public boolean  USE_MULTISAMPLED_FBO = false;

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

     public static Blackboard thisBB;

     public static int videoTextureToDelete;
     public static int videoAlphaTextureToDelete;

     private boolean gammaPending = false;

    private static boolean toolbarHidden = false;

    private boolean hasSceneAnimation = false;

    private static ControlLayout clientSideToolbar;
    private boolean flagAx;
    private KeyboardOverlay keyboardOverlay;

    private boolean keyboardMissing;


    /**
     * Tested by prefix of the os.name property. IS_OTHER_OS is true only when neither prefix
     * matches.
     */
    public static boolean isMac = System.getProperty("os.name").startsWith("Mac");
    public static boolean isWindows = System.getProperty("os.name").startsWith("Windows");
    public static boolean IS_OTHER_OS = !isMac && !isWindows;

    private boolean shaderDirty;

    private double lastGpuTime = 0;

    public static boolean FORCE_PRESENTATION_TOOLS = false;
    private MesonGLWhiteboard whiteboard;

    public static boolean SINGLE_BUFFER = true;

    public static boolean SHOW_TOTAL_GPU_TIME = false;

    private GLContext glContext;
    
    private boolean contextReady;

    public static int BACK_BUFFER = GL2.GL_BACK;

    private PdfViewer pdfViewer;

    public static int SCREEN_CAST = 0;

    private static RenderServer fboManager;
    private static Vector screenCastHandlers = new Vector(); 

    private static int firstShadowIndex;
    private static int lastFrameIndex;

    private static long lastScreenCastSecond;

    private boolean alternateHandlerFlip = false;

    private boolean lightsChanged;

    private int gpuQueryCount;
    
    private MesonGLRemoteCursor remoteCursor;

    public boolean remoteMouseButtonPressed;
    public int remoteMouseX;
    public int remoteMouseY;

    public boolean localMouseButtonPressed;
    public int localMouseX;
    public int localMouseY;

    public static boolean ENABLE_WHITEBOARD_MODE = false;
    private boolean whiteboardMode = false;

    private static String lastPendingScene;

    private static FastVector whiteboardStencil = null;

    private static FastVector onTopImages = null;

    public static boolean USE_TOUCHEFFECT = false;

    /**
     * Sizes touchEffects, touchWasDown and touchActive, which share the same indices.
     */
    private static final int TOTAL_TOUCH_POINTS = 10;
    private TouchRippleEffect[] touchEffects = 
	new TouchRippleEffect[TOTAL_TOUCH_POINTS];

    private boolean gridMode = false;

    /**
     * Both step tables have four entries in descending order.
     */
    private int[] coarseSteps = {800, 60, 15, 2};
    private int[] floorTileSteps = {100, 10, 5, 1};

    private int lodIndex = 0;

    public static boolean USE_TRANSITIONS = true;

    private TransitionRenderer transitionRenderer;

     public static boolean USE_BG_TEXTURE = true;
     private int backBufferTexture;
     private int bgWidth;
     private int bgHeight;
    
    public static boolean REFLECTION_BLUR = true;
    public static boolean REFLECTION_BLUR_ONLY = false;

    private static boolean glowEnabled = false;
    private static boolean glowSupported = true;

    private float floorSize = 2.5f;

    private GlowEffect blurEffect;

    private DitheredLightMap postProcessor;

    private boolean floorEnabled;
    private float[] colorTable = {0.3f, 1f, 1f, 1f, 0.5f, 0.5f, 0.3f, 0.3f};
    private int selectedParam = 0;

    public static boolean USE_SECONDARY_MONITOR = true;
    public static boolean USE_PRIMARY_AS_SECONDARY_MONITOR = false;
    public  static boolean SECONDARY_MONITOR_ENABLED = false;
    public static boolean PRESENTATION_TOOLBAR_ENABLED = true;

    public static boolean HAS_SECONDARY_MONITOR = false;
    public static boolean PREVENT_REMOTE_CONTROL_MODE = false;

    public static boolean SHARPEN = true;

    public static boolean LIGHT_BEAM = false;

    private MesonGLWhiteboard whiteboard2;

    private ProjectorView projector;

    private int secondaryWidth;

    private  int secondaryHeight;
    private  int presentationAutoHideDelay = 10;

    public static boolean REUSE_TEXTURES = true;
    public static boolean RENDER_ALPHA_ONLY = false;
    public static boolean SEPARATE_FLOOR_SHADER = true;

    public static boolean SAVE_BUFFER = false;

    public static boolean DEPTH_PEELING = true;

    public static boolean DEPTH_PEELING_NOT_SUPPORTED = false;

    public static boolean G80_GPU = false;

    public static boolean SEPARATE_GAMMA_SHADER = true;

    private DepthPeeler depthPeelLayers;

    private boolean multisampleEnabled;

    public static int showGammaLayer = 0;

    private int indexCount;

    private static boolean forceRedraw = false;
     public static boolean USE_VBO = true;
     public static boolean DISABLE_VBO = false;

    public boolean vboInitialized = false;
     public static boolean USE_ACTIVE_TEXTURE = true;
    public boolean activeTextureChecked = false;
    
    public static boolean XXX = false;
     private static boolean verboseLog = false;

    private int[] cachedTextureIds;

    public int[] bufferIds;

    public boolean vboValid = false;
    public boolean debugGL = false;
    public boolean traceGL = false;
    
    public boolean reflectionsEnabled = false;
    public boolean floorReflectionKept = false;
    public boolean inReflectionPass = false;

    public boolean clearedStencil;
    public int cameraMode;
    public int drawCount;
    public float floorReflectionFadeStart = .5f;
    public float floorReflectionFadeEnd = 1f;

    public float cullDepth;

    public boolean frameDirty = false;

    public float[] floorColor = {0, 0, 0, .2f};
    public float[] bgOverlay = {0, 0, 0, .2f};
    
    public String glVendor;
    public boolean isNvidia;
    public boolean isAti;
    public boolean hardwareMipmaps;
    public String glRenderer;
    public String glVersion;
    
    public boolean needsRebuild = false;
    public boolean hiddenLayers = false;
    public boolean fastShadowRequested = false;

     public boolean floorTextured = false;
     public String floorTexturePath;
     public int  floorRepeat = 2;
     public float shaderShadowAlpha = .05f;
     public float floorAttenuationValue = .2f;
     public float floorTextureBrightness ;
     public float floorFadeDistance = 30;
     
     private int[] floorTextureIds;

     private int lastIndexA = -1;

    private int lastIndexB = -1;

    private float lastFloorAlpha = -1f;

    private float cameraOffsetX;
    private float cameraOffsetY;
    private float cameraOffsetZ;

    private float cameraOffsetTilt;

     private float cameraDistance = 30;
     private float cameraPitch = -25;

     private float[] cameraParams = new float[15];

     private int[] cachedIndices;

     private int cachedIndexCount;
     private int[] vertexIds;
     private int lastViewWidth=-1;
     private int lastViewHeight=-1;

     private SampleTexture shadowHelper;

     public float floorNormalY = 1;

     public float maxZoomDistance = 10;
     public boolean enableShader=true;
     public boolean generateMipmaps = false;
     public boolean editMode = false;
     public boolean frameSkipped = false;
     public boolean debugTiming = false;
     public boolean gammaFlag = false;
     public boolean wireframe = false;

     public int sceneIndex = -1;

    private GpuTimer cameraHelper;

    private boolean measureGpuTime = false;
    private boolean timingPaused = false;

    private double frameTime, shadowMapTime;
    private double reflectionTime, lastTime;
    private double gammaBlendTime;
    private double avgFrameGpu;
    private double sceneRenderTime;

    private double composeTime, pre3DGpuTime, elapsedTime;

    private double  lightAngleY, totalGpuTime, gpuIntervalAverage;
    private double lastGpuSampleTime;
    private long gpuSampleCount;

     private int frameCounter2;
     
     private static int idleFrameCount = 0;
     
    private static int betaMode = 1;
    private static int defaultMode = 2;

    private double elapsedTime2, frameTimeAverage, gpuFrameAverage, renderTimeAverage;
    private double lastIntervalMicros, cpuAverage, gammaBlendAverage, cumulativeAverage;
    private long frameStartMicros, accumulatedMicros;
    private double screencastAverage;
    private long screenCastMicros;

     public static int actualBatchCount;
     public static int activeLightIndex;
     private static int lastBatchCount;

    public int polyCount;
    public int alphaPolyCount;
    private boolean dirty;
    private boolean blurPass = false;
    private char alphaMask = '\u00ff';
    private long lastFrameMicros;
    private long currentFrameMicros;
    private double fps;
    private boolean profilerOn = false;

    private int[] pixelIndices = null;
    private int[] intPair = new int[2];
    private boolean[] boolPair = new boolean[2];
    private int counter;
    private boolean hasPixelAlphaFlag;
    private boolean ready2;

    /**
     * Ten rows of 256 entries, filled by the static block below.
     */
    private static float[][] gammaTable = new float[10][256];

    public boolean benchmarkingMode;
    private boolean benchmarkFlag;

    private int benchmarkCountdown;
    private long benchmarkStart;
    private long benchmarkEnd;
    private float fadeTime;
    private String benchmarkScene;
    private int lastBoardIndex = -1;

    public String fragmentShaderPath = "";
    public String envmapFilename = "";

    public GLAutoDrawable saveDrawable;

    public GLCanvas canvas;
    
    public FastVector renderQueue = new FastVector(128, 128);
    public int displayItemCount;
    public FastVector betaPasses = new FastVector(8, 8);
    
    public boolean accelerated = false;

    public int maxTextureSize = 65536;
    public  int maxSize = 65536;
    public int limitTextureSize = 0;

    public int fsaaLevel = 0;
    public boolean asyncEnabled=false;
    
    public boolean allowSmallTextures = true;
    public boolean allowResizing = true;

    /**
     * True only when the sun.cpu.endian property is exactly "big".
     */
    public static final boolean BIG_ENDIAN = 
	System.getProperty("sun.cpu.endian").equals("big");

    private boolean initiallyUnaccelerated = false;

    /**
     * Six axis unit vectors, then the eight diagonals. 0.57735... is 1/sqrt(3), so every entry has
     * length 1. Among the diagonals the x sign changes fastest, then y, then z.
     */
    public static final float[][] NORMALS = {
	{1, 0, 0}, {-1, 0, 0},
	{0, 1, 0}, {0, -1, 0},
	{0, 0, 1}, {0,  0,-1},
	{0.57735026918962584f, 0.57735026918962584f, 0.57735026918962584f},
	{-0.57735026918962584f, 0.57735026918962584f, 0.57735026918962584f},
	{0.57735026918962584f, -0.57735026918962584f, 0.57735026918962584f},
	{-0.57735026918962584f, -0.57735026918962584f, 0.57735026918962584f},
	
	{0.57735026918962584f, 0.57735026918962584f, -0.57735026918962584f},
	{-0.57735026918962584f, 0.57735026918962584f, -0.57735026918962584f},
	{0.57735026918962584f, -0.57735026918962584f, -0.57735026918962584f},
	{-0.57735026918962584f, -0.57735026918962584f, -0.57735026918962584f}
	};

    public ShaderProgram glslShader;
    private ShaderProgram colorScheme;
    private boolean colorSchemeReady;
    private ShaderProgram blurShader;
    private float[] floatBuffer;
    private long frameStartTime;
    private boolean keysLocked;

    // GPU memory query enums (NVX_gpu_memory_info and ATI_meminfo)
    private final int gpuMemoryDedicatedNvx = 36935;
    private final int gpuMemoryTotalAvailableNvx = 36936;
    private final int gpuMemoryCurrentAvailableNvx = 36937;
    private final int gpuMemoryEvictionCountNvx = 36938;
    private final int gpuMemoryEvictedNvx = 36939;
    private final int vboFreeMemoryAti = 34811;
    private final int textureFreeMemoryAti = 34812;
    private final int renderbufferFreeMemoryAti = 34813;

    public static int streamCount;
    public static int totalPixels;
    public static int renderedTextureCount;
    public static int totalRenderedTexturePixels;

    private int touchScreenClients = 0;
    private int nonTouchScreenClients = 0;
    public String pendingPdfName;
    public String pdfDocumentName;
    private boolean whiteboardModeChanged = false;

    private boolean requestedWhiteboardMode = false;

    public Window frame;
    public Rectangle bounds = new Rectangle();
    private boolean wasTouchActive = false;

    private boolean[] touchWasDown = new boolean[TOTAL_TOUCH_POINTS];
    private boolean[] touchActive = new boolean[TOTAL_TOUCH_POINTS];
    public FastHashtable resourceTable = new FastHashtable(7919);
    public FastVector deferredCommands = new FastVector(1024,1024);

    /**
     * Index i maps to GL_LIGHTi for the eight fixed-function lights.
     */
    public static final int[] BUFFER_ENUMS = {
      GL2.GL_LIGHT0,
      GL2.GL_LIGHT1, 
      GL2.GL_LIGHT2,
      GL2.GL_LIGHT3,
      GL2.GL_LIGHT4,
      GL2.GL_LIGHT5,
      GL2.GL_LIGHT6,
      GL2.GL_LIGHT7
    };

    private double renderStartMicros;
    private double frameMicrosAverage;

    private int textX;
    private int textY;

    private int[] scissorBox = new int[4];
    private PrintStream htmlStatsStream;
    private ByteArrayOutputStream htmlStatsBuffer;
    private byte[] statBytes;

    private boolean hideDetails;
    private boolean htmlMode;
    private boolean statModeOn;
    private boolean keyLabels=false;
    private char[] keyCodes = {'Y', 'R', 'U' ,'H', 'F', 'T', '@', 'E', 'D', 'X', 'W', 'G', 'V','B'};

    private int lastScreenCastCount = 0;
    private int cpuFreq;
    private int gpuFreqCurr;
    private int gpuFreqMax;
    private int hardwarePollCounter;

    public byte[] frameBytes = new byte[10];

    private int paletteSize = 256;
    private int lineHeight = 12;
    private int paletteIndex = 3;
    private float[][] paletteColors = {{0.9f,0.9f,0.9f},{1,0,0},{0,1,0},{0,0,1},{0.1f,0.1f,0.1f}};
    private TextRenderer textRenderer = new TextRenderer(new Font("Helvetica", Font.PLAIN, 12));

    private boolean remoteButton = false;

    private int pixelBufferIndex;

    private boolean displayTwisted;

    static {
	// Only rows 1 to 9 are filled; row 0 keeps its zeros. Column n is the opacity n/255 scaled
	// back to 0..255, so n = 51 feeds 0.2 to perLayerAlpha with the row number as the layer count.
	for (int c=1; c<10;c++) {
	    float m=c;
	    float opacity;
	    for (int n=0; n<=255; n++) {
		opacity = n/255f;
		gammaTable[c][n] = 255f*perLayerAlpha(opacity,(int)m);
	    }
	}
    }
    
    
    /**
     * Synchronized like the other handler-list methods, so the add and the count below agree.
     */
    public synchronized RenderServer newRenderServer() {
	RenderServer fboRenderer = new RenderServer(this, 
	     "shaders"+File.separator+"MesonAreaAveraging.glsl", super.blackboard,
		saveDrawable, getWidth(), getHeight());
	fboRenderer.setTargetSize(getWidth(),getHeight());
	screenCastHandlers.add(fboRenderer);
	// The shared count is taken after the add.
	MesonApplet.screenCastHandlerCount = screenCastHandlers.size();
	// Once more than one handler has existed, modifiers are ignored. Nothing here sets the flag
	// back.
	if ((screenCastHandlers.size() > 1) && (!WhiteboardToolbar.ignoreModifiers)){
	    WhiteboardToolbar.ignoreModifiers = true;
	}
	return fboRenderer;
    }
    
    /**
     * Deletes video textures queued for deletion and resets each id to 0, which means nothing is
     * pending. The GL object must belong to a context current on the calling thread.
     */
    public static void initVideoStat(GL2 gl) {
	if (videoTextureToDelete != 0) {
	            gl.glDeleteTextures(1, new int[]{videoTextureToDelete}, 0);
		    videoTextureToDelete=0;
		}
	if (videoAlphaTextureToDelete != 0) {
			gl.glDeleteTextures(1, new int[]{videoAlphaTextureToDelete}, 0);
				videoAlphaTextureToDelete=0;
	}
    }
    
    public RenderServer getScreenCastHandler() {
        return fboManager;
    }

    
    public Vector getScreenCastHandlers() {
        return screenCastHandlers;
    }
    
    /**
     * False while no handler is set. Otherwise the answer comes from the shared RenderServer
     * state, not from fboManager itself.
     */
    public static boolean isJointSession() {
	if (fboManager == null) return false;
	return (RenderServer.isFrameDirty());
    }

    public synchronized void removeRenderer(RenderServer fboRenderer) {
	screenCastHandlers.remove(fboRenderer);
    }
    
    /**
     * True as soon as any one handler is busy; the loop stops at the first.
     */
    public synchronized boolean isOnAir() {
	boolean result = false;
	for (int f=0; f<screenCastHandlers.size(); f++) {
	    RenderServer fboRenderer = 
		    (RenderServer) screenCastHandlers.elementAt(f);
	    if (fboRenderer.isBusy()) {
		result = true;
		break;
	    }
	}
	return result;
    }


    /**
     * Counts busy handlers and splits them by client type. Only the change since the last call is
     * applied to the blackboard totals, so counts added by others are kept. Example: global 3,
     * previous touchScreenClients 1, now 2 busy touch clients, writes 3 + (2 - 1) = 4.
     */
    public synchronized int screenCastHandlersActiveCount() {
	int result = 0;
	int touchScreenDelta = 0;
	int nonTouchScreenDelta = 0;
	for (int f=0; f<screenCastHandlers.size(); f++) {
	    RenderServer fboRenderer = (RenderServer) screenCastHandlers.elementAt(f);
	    if (fboRenderer.isBusy()) {
		result++;
		if (fboRenderer.getRemoteClient().isNotJavaClient()) touchScreenDelta++;
		else nonTouchScreenDelta++;
	    }
	}
	if (touchScreenDelta != touchScreenClients) {
	    int touchScreenCount = 
		((Double) super.blackboard.getGlobal("Meson.touchScreenCount", 
		  Double.class)).intValue();
	    try {
		super.blackboard.setGlobalDirect("Meson.touchScreenCount", 
		     new Double(touchScreenCount + (touchScreenDelta - touchScreenClients)));
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }
	    // Updated even when the write above threw, so a failed write is not retried on the next
	    // call.
	    touchScreenClients = touchScreenDelta;
	}
	if (nonTouchScreenDelta != nonTouchScreenClients) {
	    int nonTouchScreenCount = 
		((Double) super.blackboard.getGlobal("Meson.nonTouchScreenCount", 
		  Double.class)).intValue();
	    try {
		super.blackboard.setGlobalDirect("Meson.nonTouchScreenCount", 
		    new Double(nonTouchScreenCount + (nonTouchScreenDelta - nonTouchScreenClients)));
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }
	    nonTouchScreenClients = nonTouchScreenDelta;
	}
	return result;
    }

    public int getTouchScreenClientsCount() {
	return touchScreenClients;
    }

    public int getNonTouchScreenClientsCount() {
	return nonTouchScreenClients;
    }

    /**
     * Counts handlers with at least one request, not the total number of requests.
     */
    public synchronized int screenCastHandlersRequestsCount() {
	int result = 0;
	for (int f=0; f<screenCastHandlers.size(); f++) {
	    RenderServer fboRenderer = (RenderServer) screenCastHandlers.elementAt(f);
	    if (fboRenderer.getRequestCount() > 0) {
		result++;
	    }
	}
	return result;
    }

    public void setPhysicalSize(double physicalSize) {
	// The key is scoped by the instance name. The audio latency setter below uses a single global
	// key instead.
	super.blackboard.queueAssignment(super.instanceName + ".physicalSize", new Double(physicalSize));
    }

    public void setClientType(String clientType) {
	super.blackboard.queueAssignment(super.instanceName + ".clientType", clientType);
    }

     /**
      * The client-side layout is created lazily the first time the toolbar is hidden and then
      * kept. toolbarHidden holds the hidden state that isToolbarHidden reports.
      */
     public void setToolbarVisible(boolean visible) {
	 if (!visible && clientSideToolbar == null) clientSideToolbar = new ControlLayout();
	 toolbarHidden = !visible;
     }

    public static ControlLayout getClientSideToolbar() {
	return clientSideToolbar;
    }

    public static boolean isToolbarHidden() {
	return toolbarHidden;
    }


    public boolean isScene3DRendered() {
	return hasSceneAnimation;
    }

    @Override
    public boolean openPDF(String pdfName) {
	boolean result;
	// The extension check ignores case. Any other name returns false and changes no state.
	if (pdfName.toUpperCase().endsWith(".PDF")) {
	    // The transition is invoked before the pending flags are set.
	    super.blackboard.invoke("Meson.screenTransition", "pdfTransitionTo");
	    this.pendingPdfName = pdfName;
	    this.pdfDocumentName = pdfName;
	    super.pdfPending = true;
	    result = true;
	}
	else result = false;
	return result;
    }
    
    public void setAudioLatency(float latency) {
        super.blackboard.queueAssignment("Meson.audioLatency",new Float(latency));
    }
   
    /**
     * Hands the pending name to the viewer once, then clears it. With no viewer the name is
     * dropped.
     */
    private final void closePdfViewer() {
	if (this.pdfViewer != null) this.pdfViewer.open(this.pendingPdfName);
	this.pendingPdfName = null;
    }
    
    public String getPdfDocument() {
	// Reports the document name only while the viewer exists and is open.
	if ((this.pdfViewer != null) && this.pdfViewer.isOpen()) return this.pdfDocumentName;
	else return null;
    }
    

    public PdfViewer getPdfViewer() {
	return this.pdfViewer;
    }

    public Blackboard getBlackboard() {
	return super.blackboard;
    }

    public MesonGLWhiteboard getWhiteboard() {
	return this.whiteboard2;
    }

    public ProjectorView getProjector() {
	return this.projector;
    }

    public void setEmulateHD(boolean yes) {
	super.emulateHD = yes;
    }

    /**
     * Mode 4 falls back to 1 when a secondary monitor exists, and mode 3 falls back to 1 when
     * remote control is prevented. A changed mode is only stored in gpuQueryCount and flagged
     * through lightsChanged; SCREEN_CAST itself is not assigned here.
     */
    public void setScreenCastMode(int mode) {
	if (mode == 4 && HAS_SECONDARY_MONITOR) mode = 1;
	if (mode == 3 && PREVENT_REMOTE_CONTROL_MODE) mode = 1;
	if (mode != SCREEN_CAST) {
	    lightsChanged = true;
	    gpuQueryCount = mode;
	}
    }

    public boolean hasSecondaryMonitor() {
	return HAS_SECONDARY_MONITOR;
    }

    public void enableTextureReuse(boolean enable) {
	REUSE_TEXTURES = enable;
    }
    
    public void enableWhiteboard(boolean enable) {
	ENABLE_WHITEBOARD_MODE = enable;
    }


    /**
     * Enabling also locks out remote control mode. Disabling leaves PREVENT_REMOTE_CONTROL_MODE as
     * it was.
     */
    public void forcePresentationTools(boolean enable) {
	FORCE_PRESENTATION_TOOLS = enable;
	if (enable) PREVENT_REMOTE_CONTROL_MODE = true;
    }

    public static void saveWhiteboard(String name) {
	lastPendingScene = name;
    }

    public static void setWhiteboardStencil(FastVector stencil) {
	whiteboardStencil = stencil;
    }

    public static void setOnTopImages(FastVector onTopImages) {
	MesonGLApplet.onTopImages = onTopImages;
    }

    /**
     * Only records the request in requestedWhiteboardMode and whiteboardModeChanged. The listener
     * swap happens in setActualWhiteboardMode. This does nothing when whiteboard mode is disabled or
     * already in the requested state.
     */
    public void setWhiteboardMode(boolean onOff) {
	if (!ENABLE_WHITEBOARD_MODE) return;
	if (onOff == whiteboardMode) return;
	this.requestedWhiteboardMode = onOff;
	this.whiteboardModeChanged = true;
    }

    /**
     * Moves the canvas mouse listeners between the whiteboard and the normal handler. Outside
     * whiteboard mode exactly one of projector, whiteboard or this gets the events, in that order
     * of preference; inside it, whiteboard2 gets them.
     */
    public void setActualWhiteboardMode(boolean onOff) {
	if (!ENABLE_WHITEBOARD_MODE) return;
	if (onOff == this.whiteboardMode) return;
	// On entry, presenter mode is set and the active board is fetched before any listener is
	// moved, so whiteboard2 is the board being attached.
	if (onOff) {
	    if (this.projector != null) {
		this.projector.setPresenterMode(onOff);
		this.whiteboard2 = this.projector.getActiveBoard();
	    }
	    if (this.projector != null) {
		this.canvas.removeMouseListener(this.projector);
		this.canvas.removeMouseMotionListener(this.projector);  
	    } else if (this.whiteboard != null) { 
		this.canvas.removeMouseListener(this.whiteboard);
		this.canvas.removeMouseMotionListener(this.whiteboard);  
	    } else {
		this.canvas.removeMouseListener(this);
		this.canvas.removeMouseMotionListener(this);  
	    }
	    if (this.whiteboard2 != null) {
		this.canvas.addMouseListener(this.whiteboard2);
		this.canvas.addMouseMotionListener(this.whiteboard2);  
	    }
	} else {
	    // These listeners must be removed before whiteboard2 is replaced from the projector below,
	    // or the old board would stay attached to the canvas. If whiteboard2 is null, AWT ignores
	    // the call.
	    this.canvas.removeMouseListener(this.whiteboard2);
	    this.canvas.removeMouseMotionListener(this.whiteboard2);  
	    if (this.projector != null) {
		this.projector.setPresenterMode(onOff);
		this.whiteboard2 = this.projector.getActiveBoard();
	    }
	    if (this.projector != null) {
		this.canvas.addMouseListener(this.projector);
		this.canvas.addMouseMotionListener(this.projector);  
 	    } else if (this.whiteboard != null) {
		this.canvas.addMouseListener(this.whiteboard);
		this.canvas.addMouseMotionListener(this.whiteboard);  
	    } else {
		this.canvas.addMouseListener(this);
		this.canvas.addMouseMotionListener(this);  
	    }
	}
	// whiteboardMode records the mode actually applied; both whiteboard setters compare against it.
	this.whiteboardMode = onOff;
    }

    /**
     * Returns false when there is no transition renderer; otherwise the result of startTransition,
     * with floorColor passed along.
     */
    public boolean setTransition(FastVector transitions) {
	System.out.println("setTransition transitionHandler=" + transitionRenderer);
	if (transitionRenderer == null) return false;
	return transitionRenderer.startTransition(transitions, floorColor);
    }

    /**
     * Sets every beta pass to the hint. hasPixelAlphaFlag only ever turns on here: any pass whose
     * key differed sets it, and nothing in this method clears it.
     */
    public void setBetaPassCount(int betaPassCountHint) {
	for (int f=0; f<betaPasses.size(); f++) {
	    BatchState betaPass = (BatchState) betaPasses.get(f);

	    this.hasPixelAlphaFlag = (this.hasPixelAlphaFlag || (betaPass.cacheKey != betaPassCountHint));
	    betaPass.cacheKey = betaPassCountHint;
	    // This runs once per pass. With the toggle on and a hint of 1, forceBetaPass flips on each
	    // pass, so two passes leave it where it started. With any other hint it can only be
	    // cleared.
	    if (MesonApplet.betaPassToggle) {
		if (MesonScene.forceBetaPass) MesonScene.forceBetaPass = false;
		else if (betaPassCountHint == 1) MesonScene.forceBetaPass = true;
	    }
	}

    }

    public void setEnableFloorReflection(boolean enable) {
	this.reflectionsEnabled = enable;
    }

    public void setEnableReflectionBlur(boolean enable) {
	REFLECTION_BLUR = enable;
    }

    /**
     * Enabling takes effect only while low-resolution blitting is supported; otherwise the flag
     * stays off.
     */
    public void setEnableGlow(boolean enable)     {
	if (enable && glowSupported) {
	    glowEnabled = true;
	}
	else glowEnabled = false;
    }

    /**
     * Requires generateMipmaps. After that, reflection applies either when enabled with a non-null
     * bgOverlay, or when floorReflectionKept is set.
     */
    private final boolean hasFloorReflection() {
	return (generateMipmaps &&
	    ((reflectionsEnabled && bgOverlay != null) || floorReflectionKept));
    }

  // argb[0] is the alpha; an all-zero rgb keeps the previous color and moves the alpha to the floor color.
  public void setFloorReflectionColor(float[] argb) {
    // A null color clears the overlay only when floorReflectionKept is false.
    if(null == argb) {
      if(!this.floorReflectionKept) {
        this.bgOverlay = null;
      }

    } else {
      // The overlay is recreated after a null reset, and a new array starts with zero rgb.
      if(null == this.bgOverlay) {
        this.bgOverlay = new float[4];
      }

      // argb must hold at least four entries.
      float alpha = argb[0];
      if(0.0F == argb[1] && 0.0F == argb[2] && 0.0F == argb[3]) {
        this.floorColor[3] = alpha;
        this.bgOverlay[3] = 0.0F;
      } else {
        this.bgOverlay[0] = argb[1];
        this.bgOverlay[1] = argb[2];
        this.bgOverlay[2] = argb[3];
        this.bgOverlay[3] = argb[0];
      }
    }
  }

  // Accepts ARGB hex as 3, 4, 6 or 8 digits; a missing alpha becomes "f", short forms double each digit.
  public void setFloorReflectionColor(String hexColor) {
    if(null != hexColor && !"".equals(hexColor)) {
      float[] color = new float[4];
      if(hexColor.length() == 3) {
        hexColor = "f" + hexColor;
      }

      if(hexColor.length() == 6) {
        hexColor = "ff" + hexColor;
      }

      if(hexColor.length() == 4) {
        // Each digit is doubled after padding, so "abc" becomes "fabc" and then "ffaabbcc", and
        // "123456" becomes "ff123456".
        hexColor = hexColor.substring(0, 1) + hexColor.substring(0, 1) + hexColor.substring(1, 2) + hexColor.substring(1, 2) + hexColor.substring(2, 3) + hexColor.substring(2, 3) + hexColor.substring(3, 4) + hexColor.substring(3, 4);
      }

      // Lengths 5 and 7, and non-hex digits, throw here; the error is printed and the current
      // color is left unchanged. Digits past the eighth are ignored.
      try {
        // Each byte is scaled to 0..1, so "80ff0000" gives alpha 128/255 ≈ 0.502 and red 1.0.
        color[0] = (float)Integer.parseInt(hexColor.substring(0, 2), 16) / 255.0F;
        color[1] = (float)Integer.parseInt(hexColor.substring(2, 4), 16) / 255.0F;
        color[2] = (float)Integer.parseInt(hexColor.substring(4, 6), 16) / 255.0F;
        color[3] = (float)Integer.parseInt(hexColor.substring(6, 8), 16) / 255.0F;
      } catch (Exception e) {
        e.printStackTrace(System.err);
        return;
      }

      // The parsed color goes to the array overload in alpha-first order.
      this.setFloorReflectionColor(color);
    } else if(!this.floorReflectionKept) {
      this.bgOverlay = null;
    }

  }

  /**
   * The result is not clamped: t=0 gives from, t=1 gives to, and from 0 to 4 with t=0.25 gives 1.
   */
  private final float lerp(float from, float to, float t) {
    return (1.0F - t) * from + t * to;
  }

  /**
   * The start is clamped to at least 0 and the end to at most 1. The start is not checked against
   * the end.
   */
  public void setFloorReflectionFadeRange(float fadeStart, float fadeEnd) {
    if(fadeStart < 0.0F) {
      this.floorReflectionFadeStart = 0.0F;
    } else {
      this.floorReflectionFadeStart = fadeStart;
    }

    if(fadeEnd > 1.0F) {
      this.floorReflectionFadeEnd = 1.0F;
    } else {
      this.floorReflectionFadeEnd = fadeEnd;
    }

  }

  public void setShadows(boolean hiddenLayers, boolean fastShadowRequested, boolean floorTextured) {
    this.hiddenLayers = hiddenLayers;
    this.fastShadowRequested = fastShadowRequested;
    this.floorTextured = floorTextured;
    // When shadows are disabled globally, hiddenLayers and floorTextured are forced off, but
    // fastShadowRequested is kept.
    if(MesonApplet.shadowsDisabled) {
      this.hiddenLayers = false;
      this.floorTextured = false;
    }

  }

  private final boolean hasShadows() {
    // Shadows also need generateMipmaps, not just one of the shadow flags.
    return this.generateMipmaps && (this.hiddenLayers || this.fastShadowRequested);
  }

  public void setFloorTextureFilename(String filename) {
    this.floorTexturePath = filename;
    // The old floor texture is deleted so the new file is loaded later. This needs saveDrawable,
    // because the ids came from its GL.
    if(null != this.floorTextureIds) {
      this.saveDrawable.getGL().glDeleteTextures(1, this.floorTextureIds, 0);
      // The memory tracker is updated together with the delete.
      GraphicMemoryTracker.instance.untrackTexture(this.floorTextureIds[0]);
      this.floorTextureIds = null;
    }

  }

  public void setFloorTextureRepeatCount(int repeatCount) {
    this.floorRepeat = repeatCount;
  }

  public void setShaderShadowAlpha(float alpha) {
    this.shaderShadowAlpha = alpha;
  }

  public void setShaderFloorAlpha(float alpha) {
    this.floorAttenuationValue = alpha;
  }

  public void setUseSecondaryMonitor(boolean enabled) {
    USE_SECONDARY_MONITOR = enabled;
  }

  public void setHeadlessPresenterMode(boolean enabled) {
    USE_PRIMARY_AS_SECONDARY_MONITOR = enabled;
  }

  public boolean isHeadlessPresenterMode() {
    return USE_PRIMARY_AS_SECONDARY_MONITOR;
  }

  public void enablePresentationTools(boolean enabled) {
    PRESENTATION_TOOLBAR_ENABLED = enabled;
  }

  /**
   * A null list, or an active floor, leaves the table unchanged. Entries must be Doubles, and only
   * the first eight are used.
   */
  public void setGlow(FastVector values) {
    if(values == null) {
      ;
    } else if(this.floorEnabled) {
      ;
    } else {
      if(values.size() == 0) {
        // An empty list zeroes only the first entry. The other entries keep their values.
        this.colorTable[0] = 0.0F;
      } else {
        for(int i = 0; i < values.size() && i < this.colorTable.length; ++i) {
          this.colorTable[i] = ((Double)values.get(i)).floatValue();
        }
      }

    }
  }

  public void setTouchFeedback(String effectName) {
    // effectName must not be null. Only "_WATER" turns the effect on, and any other non-empty name
    // turns it off.
    if(effectName.equals("")) {
      System.err.println("Touch Feedback has been disabled by the application");
      USE_TOUCHEFFECT = false;
    } else if(effectName.equals("_WATER")) {
      System.err.println("Touch Feedback " + effectName + " has been enabled by the application");
      USE_TOUCHEFFECT = true;
    } else {
      USE_TOUCHEFFECT = false;
      System.err.println("Invalid name of the touch feedback effect " + effectName);
    }

  }

  public void setPresentationAutoHideDelay(int delay) {
    this.presentationAutoHideDelay = delay;
  }

  public KeyboardOverlay getOnScreenKeyboard() {
    return this.keyboardOverlay;
  }

  @Override
  public void init() {
    super.init();
    super.startTime = -1L;
    super.redrawNeeded = true;
    super.repaintPending = true;
    if(MesonApplet.headless) {
      REUSE_TEXTURES = false;
    }

    if(MesonApplet.headless) {
      System.err.println("********************** Working in the Headless Mode ");
    }

    System.err.println("********************** MesonGLApplet init()");
    this.capabilities = new GLCapabilities(GLProfile.get(GLProfile.GL2));
    // A headless single-buffered pbuffer changes BACK_BUFFER as well, so code that reads it
    // matches the buffering chosen here.
    if(MesonApplet.headless && SINGLE_BUFFER) {
      this.capabilities.setDoubleBuffered(false);
      BACK_BUFFER = 1028;
    } else {
      this.capabilities.setDoubleBuffered(true);
    }

    if(isMac) {
      this.capabilities.setStencilBits(0);
    } else {
      this.capabilities.setStencilBits(1);
    }

    if(MesonApplet.headless) {
      if(this.fsaaLevel > 0) {
        this.capabilities.setSampleBuffers(true);
        this.capabilities.setNumSamples(this.fsaaLevel);
      }

      this.saveDrawable = GLDrawableFactory.getFactory(GLProfile.get(GLProfile.GL2)).createGLPbuffer(GLProfile.getDefaultDevice(), this.capabilities, null, MesonApplet.offscreenWidth, MesonApplet.offscreenHeight, null);
      this.glContext = this.saveDrawable.createContext(null);
      System.err.println("Off-Screen PBuffer Size: " + MesonApplet.offscreenWidth + "x" + MesonApplet.offscreenHeight);
    }

    if(this.fsaaLevel > 0 && !MesonApplet.headless && !MesonApplet.shadowsDisabled) {
      this.capabilities.setSampleBuffers(true);
      this.capabilities.setNumSamples(this.fsaaLevel);
    } else {
      this.capabilities.setSampleBuffers(false);
    }

    System.err.println("capabilities=" + this.capabilities.toString());
    // A paint (the first frame, with init, comes from one) takes the blackboard before GL's AWT
    // lock, as update does.
    this.canvas = new GLCanvas(this.capabilities) {
      public void paint(Graphics graphics) {
        synchronized(blackboard) {
          super.paint(graphics);
        }
      }
    };
    // Headless rendering goes through the pbuffer from update, so the on-screen canvas must not
    // also call back into display.
    if(!MesonApplet.headless) {
      this.canvas.addGLEventListener(this);
    }

    this.setLayout(new BorderLayout());
    this.add(this.canvas, "Center");
    this.canvas.addKeyListener(this);
    this.canvas.addMouseListener(this);
    this.canvas.addMouseMotionListener(this);
    this.canvas.addFocusListener(this);
    this.canvas.setFocusTraversalKeysEnabled(false);
    if(this.initiallyUnaccelerated) {
      this.canvas.setVisible(false);
      super.blackboard.setGlobal(super.instanceName + ".accelerate", "false");
    } else {
      super.blackboard.setGlobal(super.instanceName + ".accelerate", "true");
    }

    // Accelerated memory is queried only while the blackboard still holds 0, and is stored in
    // megabytes (bytes / 1024 / 1024).
    if(((Double)super.blackboard.getGlobal("Meson.availableAcceleratedMemory", Double.class)).intValue() == 0) {
      try {
        super.blackboard.setGlobal("Meson.availableAcceleratedMemory", new Double((double)GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getAvailableAcceleratedMemory() / 1024.0D / 1024.0D));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Texture reuse is turned off for displays narrower than 800 pixels or with under 200 MB of
    // accelerated memory.
    if(super.width < 800 || ((Double)super.blackboard.getGlobal("Meson.availableAcceleratedMemory", Double.class)).intValue() < 200) {
      REUSE_TEXTURES = false;
    }

    this.debugGL = super.blackboard.getGlobal("Meson.debugGL", String.class) == "true";
    this.traceGL = super.blackboard.getGlobal("Meson.traceGL", String.class) == "true";
    this.fragmentShaderPath = this.getGlobalFilename("Meson.shaderFilename");
    this.envmapFilename = this.getGlobalFilename("Meson.envmapFilename");
    this.floorTexturePath = this.getGlobalFilename("Meson.floorTextureFilename");
    this.floorRepeat = ((Double)super.blackboard.getGlobal("Meson.floorTextureRepeatCount", Double.class)).intValue();
    // These values replace the field defaults. The end value of 0.5 is stored in
    // floorReflectionFadeEnd.
    this.setFloorReflectionFadeRange(0.2F, 0.5F);
    if(MesonApplet.headless) {
      super.blackboard.setGlobal(super.instanceName + ".clientType", "_VSTREAM");
    }

  }

  private final String getGlobalFilename(String key) {
    String filename = (String)super.blackboard.getGlobal(key, String.class);
    if(filename.startsWith("file:")) {
      filename = filename.substring("file:".length());
    }

    while(filename.startsWith("//")) {
      filename = filename.substring(1);
    }

    return filename;
  }

  @Override
  public void destroy() {
    super.destroy();
    BufferObjects.setContext(null);
    this.transitionRenderer = null;
    MesonScene.display = null;
    this.clearTextureCache();
    // Reset to the value the field starts with.
    this.lastFloorAlpha = -1.0F;
    this.saveDrawable = null;
    this.canvas = null;
    this.renderQueue.clear();
    this.displayItemCount = 0;
    // This must run before betaPasses is cleared, because it walks the passes to release their
    // drawables.
    this.releaseFrameResources();
    this.betaPasses.clear();
    this.frame = null;
    this.resourceTable.clear();
    this.deferredCommands.clear();
    this.cachedIndices = null;
    this.floorTextureIds = null;
    this.bufferIds = null;
  }

  /**
   * The texture ids of the last pass that still has a drawable are kept in cachedTextureIds before
   * the drawable is released.
   */
  private final void releaseFrameResources() {
    for(int i = 0; i < this.betaPasses.size(); ++i) {
      BatchState pass = (BatchState)this.betaPasses.get(i);
      if(pass.drawable != null) {
        this.cachedTextureIds = pass.drawable.getBufferIds();
      }

      pass.scene.getRuntime().removeListener(pass.drawable);
      pass.drawable = null;
    }

  }

  public void setInitiallyUnaccelerated() {
    this.initiallyUnaccelerated = true;
  }

  public void setFSAA(int samples) {
    System.err.println("set FSAA=" + samples);
    this.fsaaLevel = samples;
  }

  public void setAsync(boolean async) {
    this.asyncEnabled = async;
  }

  public void setEnableShader(boolean enabled) {
    // Turning shaders off also turns depth peeling off for all instances. Turning them back on
    // does not restore it.
    if(!enabled) {
      DEPTH_PEELING = false;
    }

    this.enableShader = enabled;
  }

  @Override
  public void updateNotReached() {
    this.canvas.setVisible(false);
    // GL never drew: the next update switches the display to the software raster
    super.blackboard.setGlobal(super.instanceName + ".accelerate", "false");
  }

  @Override
  public void update(Graphics graphics) {
    // Published as a static so code without a reference to this applet can reach the current
    // blackboard; every update overwrites it.
    thisBB =     this.blackboard;

    if(MesonApplet.headless) {
      REUSE_TEXTURES = false;
    }

    // The mode switches only once the display's Java raster exists. Until then, accelerated stays
    // as it was and the switch is retried on the next update.
    boolean accelerate = this.blackboard.getGlobal(super.instanceName + ".accelerate", String.class) == "true";
    if(accelerate != this.accelerated) {
      // The display name is "Display" plus the instance name without its first six characters, so
      // instance "abcdefX" maps to "DisplayX".
      String displayName = "Display" + super.instanceName.substring(6);
      MesonRaster raster = (MesonRaster)this.blackboard.getGlobal(displayName + ".javaRaster", MesonRaster.class);
      if(raster != null) {
        this.accelerated = accelerate;
        this.canvas.setVisible(this.accelerated);
        this.invalidate();
        this.validate();
        this.blackboard.setGlobal(displayName + ".makeJavaImage", this.accelerated?"false":"true");
        raster.glHook = this.accelerated?this:null;
        MesonScene.display = this.accelerated?this:null;
        if(!this.accelerated) {
          // Passes queued for the GL path are dropped when falling back to the software raster.
          this.betaPasses.clear();
        }

        super.acceleratedMode = this.accelerated;
        Console.quantizeTime(this.accelerated);
        Double displayWidth = (Double)this.blackboard.getGlobal(displayName + ".width", Double.class);
        Double displayHeight = (Double)this.blackboard.getGlobal(displayName + ".height", Double.class);
        // Growing the display size forces the raster to be rebuilt for the new mode.
        this.blackboard.setGlobals(new Object[]{displayName + ".width", new Double(displayWidth.doubleValue() + 2.0D), displayName + ".height", new Double(displayHeight.doubleValue() + 2.0D)});
      }
    } else if(accelerate && this.blackboard.getGlobal(super.instanceName + ".javaImage", null) != "") {
      this.blackboard.setGlobal("Display" + super.instanceName.substring(6) + ".makeJavaImage", "false");
    }

    if(!MesonApplet.skipUpdate || initialized) {
      this.displayItemCount = 0;
    }

    if(!MesonApplet.skipUpdate) {
      // In accelerated mode the superclass gets no Graphics, so the software path does not paint
      // over the GL canvas.
      long waitingSince = super.startTime;
      super.update(this.accelerated?null:graphics);
      // Until GL has drawn once, the frame loop keeps waiting for it (updateNotReached after 5 s).
      if(this.accelerated && this.glVendor == null) super.startTime = waitingSince;
    }

    if(this.accelerated) {
      if(this.saveDrawable != null) {
        // The frame reads the blackboard while GL holds the AWT lock, so the blackboard is taken
        // first, as a thread does that holds it and makes AWT components.
        synchronized(this.blackboard) {
          // In headless mode no GLEventListener is registered, so display is called directly and
          // redrawNeeded is forced so the next update renders again.
          if(MesonApplet.headless) {
            this.display(this.saveDrawable);
            super.redrawNeeded = true;
          } else {
            this.saveDrawable.display();
          }
        }
      } else {
        // Without a drawable, the frame is rendered through renderNow instead of a GL callback.
        this.renderNow(true);
      }
    }

  }

  @Override
  public void mousePressed(MouseEvent event) {
    // While the input blocker is open, mouse events are swallowed and the superclass never sees
    // them.
    if(this.pdfViewer != null && this.pdfViewer.isOpen()) {
      ;
    } else {
      if(SCREEN_CAST != 0) {
        // Events with modifier bit 2 set skip local tracking but still reach the superclass.
        if((event.getModifiers() & 2) != 0) {
          ;
        } else {
          // While the remote button is held, local events are dropped completely.
          if(this.remoteMouseButtonPressed) {
            return;
          }

          this.localMouseButtonPressed = true;
          this.localMouseX = event.getX();
          this.localMouseY = event.getY();
        }
      }

      // A meta-press on Mac leaves exclusive full screen and stretches the window to the screen.
      // The frame==null check makes sure the saved bounds are taken only once.
      if(!MesonApplet.fullscreenDisabled && isMac && event.isMetaDown() && this.frame == null) {
        this.frame = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow();
        if(this.frame != null) {
          GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow((Window)null);
          this.frame.getBounds(this.bounds);
          Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
          this.frame.setBounds(0, 0, screenSize.width, screenSize.height);
        }
      }

      super.mousePressed(event);
    }
  }

  @Override
  public void mouseDragged(MouseEvent event) {
    if(this.pdfViewer != null && this.pdfViewer.isOpen()) {
      ;
    } else {
      if(SCREEN_CAST != 0) {
        if((event.getModifiers() & 2) != 0) {
          ;
        } else {
          if(this.remoteMouseButtonPressed) {
            return;
          }

          this.localMouseX = event.getX();
          this.localMouseY = event.getY();
        }
      }

      super.mouseDragged(event);
    }
  }

  @Override
  public void mouseReleased(MouseEvent event) {
    if(this.pdfViewer != null && this.pdfViewer.isOpen()) {
      ;
    } else {
      if(SCREEN_CAST != 0) {
        if((event.getModifiers() & 2) != 0) {
          ;
        } else {
          if(this.remoteMouseButtonPressed) {
            return;
          }

          this.localMouseButtonPressed = false;
          this.localMouseX = event.getX();
          this.localMouseY = event.getY();
        }
      }

      super.mouseReleased(event);
    }
  }

  @Override
  public void mouseMoved(MouseEvent event) {
    if(this.pdfViewer != null && this.pdfViewer.isOpen()) {
      ;
    } else {
      // The first move after that press restores the saved bounds and full screen, then clears
      // frame so this happens once.
      if(this.frame != null) {
        this.frame.setBounds(this.bounds);
        GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(this.frame);
        this.frame = null;
      }

      super.mouseMoved(event);
    }
  }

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
                blackboard.invoke("Meson.screenTransition", "testTransition3");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F2) {
                blackboard.invoke("Meson.screenTransition", "testTransition4");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F3) {
                blackboard.invoke("Meson.screenTransition", "testTransition5");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F4) {
                blackboard.invoke("Meson.screenTransition", "testTransition6");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F5) {
                blackboard.invoke("Meson.screenTransition", "testAlphaWave");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F7) {
                blackboard.invoke("Meson.screenTransition", "testTransition11");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F8) {
                blackboard.invoke("Meson.screenTransition", "testTransition12");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F9) {
                blackboard.invoke("Meson.screenTransition", "multiTransition0");
                blackboard.invoke("Meson.screenTransition", "multiTransition1");
                blackboard.invoke("Meson.screenTransition", "multiTransition2");
                blackboard.invoke("Meson.screenTransition", "multiTransition3");
                needsRepaint = true;
            } else if (event.getKeyCode() == KeyEvent.VK_F6) {
                glowSupported = !glowSupported;
                glowEnabled = glowSupported;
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
                    floorReflectionKept = reflectionsEnabled;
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
                // no overlay without a keyboard/ folder
                if (keyboardOverlay != null) keyboardOverlay.setActive(flagAx);
            } else if (blurPass && (event.getKeyChar() == 'i' || event.getKeyChar() == 'I')) {
                displayTwisted = !displayTwisted;
                if (displayTwisted) {
                    blackboard.setGlobal("Meson.twistDisplay", new Double(90.0));
                    blackboard.setGlobal(instanceName + ".twist", new Double(90.0));
                } else {
                    blackboard.setGlobal("Meson.twistDisplay", new Double(0.0));
                    blackboard.setGlobal(instanceName + ".twist", new Double(0.0));
                }
                needsRepaint = true;
            } else if (blurPass && (event.getKeyChar() == 'j' || event.getKeyChar() == 'J')) {
                displayTwisted = !displayTwisted;
                if (displayTwisted) {
                    blackboard.setGlobal("Meson.twistDisplay", new Double(-90.0));
                    blackboard.setGlobal(instanceName + ".twist", new Double(-90.0));
                } else {
                    blackboard.setGlobal("Meson.twistDisplay", new Double(0.0));
                    blackboard.setGlobal(instanceName + ".twist", new Double(0.0));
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
                setWhiteboardMode(!whiteboardMode);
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
                        glslShader.unbind();
                        generateMipmaps = false;
                        reflectionsEnabled = false;
                        DEPTH_PEELING = false;
                    } else {
                        glslShader.bind();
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
                    timingPaused = !timingPaused;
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

        glslShader.load(fragmentShaderPath);

        glslShader.setEnvmapFile(envmapFilename);
        // generateMipmaps records whether compilation succeeded; the program is activated only on
        // success.
        generateMipmaps = glslShader.compile();
        if (generateMipmaps) {
            glslShader.bind();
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

	private final void updateTouchEffects() {
		if ((!MesonGLApplet.USE_TOUCHEFFECT) && (this.scene == null || ScriptRuntime.activeScript != null)) {
			MesonApplet.fastRendering=false;
			return;
		}
		// All five pairs are created together, so one null check covers them.
		if (this.floorShaderPair == null) {
			this.floorShaderPair      = super.blackboard.newStringPair("Display.Primary", ".press");
			this.floorInvShaderPair   = super.blackboard.newStringPair("Display.Primary", ".multiTouch");
			this.alphaShaderPair      = super.blackboard.newStringPair("Display.Primary", ".mouseX");
			this.blurShaderPair       = super.blackboard.newStringPair("Display.Primary", ".mouseY");
			this.fragmentShaderPair   = super.blackboard.newStringPair("Display.Primary", ".mtTouches");
		}
		int touchPointCount = ((Double)super.blackboard.getGlobal(this.floorInvShaderPair, Double.class)).intValue(); // 多点触摸点数
		boolean touchDown;
		// Any multi-touch count counts as pressed, whatever ".press" says.
		if (touchPointCount > 0) { // 多点触屏则强制认为是触摸中
			touchDown = true;
		}
		else { // 否则从触屏状态判断
			touchDown = ((String)super.blackboard.getGlobal(this.floorShaderPair, String.class)).equals("true");
		}
		if (MesonGLApplet.USE_TOUCHEFFECT) {
			// 清空所有状态，按照有效点数重新设置
			for (int i = 0; i < touchActive.length; i++)
				touchActive[i] = (i<touchPointCount);
			if (touchPointCount > 1) { // 剩余触摸点存在时，创建effect
				for (int i = 1; i < touchPointCount; ++i) {
					if (this.touchEffects[i] == null)
						this.touchEffects[i] = new TouchRippleEffect(i, super.blackboard, this.saveDrawable, this.getWidth(), this.getHeight());
				}
			}
			// Fetched only in multi-touch mode, the only branch that reads it.
			FastVector arrStulasiCoord = null;
			if (touchPointCount > 0)
				arrStulasiCoord = (FastVector)super.blackboard.getGlobal(this.fragmentShaderPair, null);
			// Walks effect slots from 0 and stops at the first empty one, so a null slot ends the
			// pass even if later slots are filled.
			for (int i = 0; i < this.touchEffects.length && this.touchEffects[i] != null; ++i) {
				if (touchDown) { // 如果触摸的话，记录主点和剩余点的轨迹
					if (touchPointCount > 0) { // 多点触屏模式
						// Coordinates are interleaved as x,y pairs. For example, point 2 reads
						// entries 4 and 5. A point whose pair is incomplete is ended like an
						// inactive one.
						if (i < touchPointCount && 2*i+1 < arrStulasiCoord.size()) { // 剩余点
							int x = ((Double)arrStulasiCoord.get(2*i)).intValue(); // x和y各占一个坐标
							int y = ((Double)arrStulasiCoord.get(2*i+1)).intValue();
							if (this.touchWasDown[i])
								this.touchEffects[i].extendTrail(null, x, y, super.screenRotation);
							else
								this.touchEffects[i].beginTrail(null, x, y, super.screenRotation);
							this.touchWasDown[i] = true; // 记录之前的触摸状态（用于判断是否需要extend）
						}
						else { // 结束对应点的动画
							if (this.touchWasDown[i])
								this.touchEffects[i].mouseReleased(null);
							this.touchWasDown[i] = false;
						}
					}
					else { // touchPointCount=0说明是单点触屏
						// In single-touch mode every slot follows the same position and uses the
						// shared previous state, not the per-point flags.
						int x = ((Double)super.blackboard.getGlobal(this.alphaShaderPair, Double.class)).intValue();
						int y = ((Double)super.blackboard.getGlobal(this.blurShaderPair, Double.class)).intValue();
						if (this.wasTouchActive)
							this.touchEffects[i].extendTrail(null, x, y, super.screenRotation);
						else
							this.touchEffects[i].beginTrail(null, x, y, super.screenRotation);
					}
				}
				else {
					if (this.wasTouchActive)
						this.touchEffects[i].mouseReleased(null);
					this.touchWasDown[i] = false;
				}
			}
		}
		// Updated only after the loop, so the loop above still sees the previous frame's touch
		// state when choosing between beginning and extending a trail.
		this.wasTouchActive = touchDown;

		// 针对触摸屏防抖的代码段
		if ((MesonGLApplet.USE_TOUCHEFFECT) && (this.scene == null || ScriptRuntime.activeScript != null)) {
			MesonApplet.fastRendering=false;
			return;
		}
		if (this.wasTouchActive) {
			try {
				this.scene.update();
			} catch (MesonException e) {
				e.printStackTrace();
			}
			if (!this.dragging) {
				this.syncSceneBounds();
			} else {
				// 几者只要有一个变了，就说明拖动中，则降分辨率防止卡顿
				boolean bMove = (this.alphaLevel == this.scene.cameraTheta && this.lastSceneY == this.scene.cameraPhi && this.cameraX == this.scene.centerPixelX && this.cameraY == this.scene.centerPixelY && this.cameraZ == this.scene.cameraFov) ? false : true;
				if (bMove) {
					if (MesonApplet.fastRendering) { // 已处于降分辨率状态
						SWITCH_TO_FAST_RENDERING_COUNTER = 0;
						this.syncSceneBounds();
					}
					else {
						// The counter is static and shared by all instances. It is reset only on
						// release, on reaching 3, or while fast rendering is already on.
						SWITCH_TO_FAST_RENDERING_COUNTER ++;
						if (SWITCH_TO_FAST_RENDERING_COUNTER >= 3) { // 连续3次拖动，则降分辨率
							MesonApplet.fastRendering=true; // 拖动中降分辨率，防止卡顿
							SWITCH_TO_FAST_RENDERING_COUNTER=0;
							this.syncSceneBounds();
						}
					}
				} else { // 不拖动
					this.dragging = false;
					MesonApplet.fastRendering=false; // 非拖动中使用大分辨率
				}
			}
		} else {
			this.dragging = false;
			MesonApplet.fastRendering=false; // 非拖动中使用大分辨率
			SWITCH_TO_FAST_RENDERING_COUNTER=0;
		}
	}

	private final void findOpaqueTileIndex() {
		int width = this.getWidth();
		int height = this.getHeight();
		if (MesonGLApplet.isWindows) {
			// Relaxes the full-width test by one pixel. For example, in an 800-wide window a
			// 799-wide sprite at x 0 still qualifies.
			--width;
		}
		// Scans from the last queued sprite and keeps the first match. If none matches, frameIndex
		// keeps its previous value.
		for (int i = this.displayItemCount - 1; i >= 0; --i) {
			SpriteDraw sprite = (SpriteDraw) this.renderQueue.get(i);
			//粗略判断是否有透明
			//1.不透明 2.覆盖全屏 3.缩放为1
			if (sprite.alpha == 255 && !sprite.raster.hasPixelAlpha() && (!sprite.raster.isSolidColor() || sprite.raster.getSolidColor() >> 24 == 255) && sprite.x <= 0.0f && sprite.y <= 0.0f && sprite.x + sprite.raster.getWidth() >= width && sprite.y + sprite.raster.getHeight() >= height && sprite.scale == 1.0f) {
				frameIndex = i;
				return;
			}
		}
	}

	/**
	 * Per-frame callback. Several features are created lazily on the first frame whose flags allow
	 * them, and are kept afterwards.
	 */
	public void display(GLAutoDrawable fbo) {
		if (MesonApplet.multiTouch) {
			if (depthEnabled) {
				if (debugOverlayEnabled) {
					if (hasSceneAnimation) {
						asyncRender = true;
					} else {
						asyncRender = false;
					}
				} else {
					asyncRender = false;
				}
				// The range check guards the division below against a zero or inverted FOV range.
				// For example, minFov 30, maxFov 90 and cameraFov 40 give (40-30)/60 = 0.17, which
				// is below 0.25, so async rendering stays off.
				if (debugTimingEnabled && MesonApplet.browserMode && scene != null && scene.maxFov - scene.minFov > 0) {
					float normalized = (scene.cameraFov - scene.minFov) / (scene.maxFov - scene.minFov);
					if (normalized < 0.25f) asyncRender = false;
				}
			}
		}

		// Both draw loops below start at frameIndex, so it is reset before findOpaqueTileIndex
		// runs.
		MesonGLApplet.frameIndex = 0;
		if (autoRefresh && !MesonApplet.browserMode && !hasSceneAnimation) {
			findOpaqueTileIndex();
		}
		// One-shot request: each set of clipEnabled flips USE_COMMON_ELEMENT_ARRAY exactly once.
		if (clipEnabled) {
			USE_COMMON_ELEMENT_ARRAY = !USE_COMMON_ELEMENT_ARRAY;
			clipEnabled = false;
		}
        
        initVideoStat((GL2)fbo.getGL());
		if (debugKeyPressed) {
			reloadShader();
			debugKeyPressed = false;
		}

		// Resize while called for a different drawable: first render once into the main drawable.
		// That inner call sees fbo == drawable, so it takes the next branch and does not recurse
		// again. saveDrawable points at the main drawable during that call and is restored
		// afterwards. The front buffer is then saved as the background texture and drawn into fbo.
		// This frame ends here.
		if (resized && fbo != drawable) {
			saveDrawable = drawable;
			display(drawable);
			saveDrawable = fbo;
			GL2 gl = (GL2) drawable.getGL();
			gl.glReadBuffer(GL2.GL_FRONT);
			saveBGtexture(gl);
			fbo.getContext().makeCurrent();
			GL2 gl2 = (GL2) fbo.getGL();
			gl2.glColor4f(1, 1, 1, 1);
			renderBackBuffer(gl2);
			if (MesonApplet.browserMode) {
				repaint();
			} else {
				renderNow(true);
			}
			return;
		}
		if (resized && fbo == drawable) {
			glContext = drawable.getContext();
			glContext.makeCurrent();
			// init runs once per context; contextReady keeps later resizes from re-initialising.
			if (!contextReady) {
				init(drawable);
				contextReady = true;
				if (debugGL && traceGL && !((GL2) fbo.getGL() instanceof TraceGL2)) {
					fbo.setGL(new DebugGL2(new TraceGL2((GL2) fbo.getGL(), System.out)));
				} else if (debugGL && !(fbo.getGL() instanceof DebugGL2)) {
					fbo.setGL(new DebugGL2((GL2) fbo.getGL()));
				} else if (traceGL && !(fbo.getGL() instanceof TraceGL2)) {
					fbo.setGL(new TraceGL2((GL2) fbo.getGL(), System.out));
				}
			}
			((GL2) fbo.getGL()).glDrawBuffer(GL2.GL_FRONT);
		}
		// The multisampled path renders into bgShader's colour attachment. BACK_BUFFER must be set
		// back to GL_BACK after the blit further down, or later frames would target the
		// attachment.
		if (USE_MULTISAMPLED_FBO && asyncRender) {
			hiddenLayers = false;
			if (!SHADOW_ON_MT) fastShadowRequested = false;
			REFLECTION_BLUR = false;
			bgShader.bind((GL2) fbo.getGL());
			BACK_BUFFER = GL2.GL_COLOR_ATTACHMENT0;
		}
		if (whiteboardModeChanged) {
			setActualWhiteboardMode(requestedWhiteboardMode);
			whiteboardModeChanged = false;
		}

		if (hasSceneAnimation && (hasFloorReflection() || fastShadowRequested || floorTextured)) {
            clearStencilBuffer((GL2) fbo.getGL(), true);
			clearedStencil = true;
		} else {
			clearedStencil = false;
		}

		// scene is cleared on every frame, so the FOV check at the top only sees a scene assigned
		// since the previous frame.
		scene = null;
		if (fboManager != null && fboManager.isDepthMapEnabled()) {
			OcclusionProbe.clearRects();
		}

		// keyboardMissing records a missing "keyboard" file, so the file system is not checked
		// again on every frame.
		if (keyboardOverlay == null && generateMipmaps && !keyboardMissing) {
			if (!new File("keyboard").exists()) {
				keyboardMissing = true;
			} else {
				keyboardOverlay = new KeyboardOverlay(this, canvas, super.blackboard, fbo, getWidth(), getHeight(), !G80_GPU);
			}
		}

		if (MesonApplet.headless) {
			glContext = saveDrawable.getContext();
			glContext.makeCurrent();
			if (!contextReady) {
				init(saveDrawable);
				contextReady = true;
			}
		}

		GL2 gl = (GL2) fbo.getGL();
		if (MesonApplet.multiTouch) {
			gl.glDisable(GL2.GL_COLOR_MATERIAL);
		}

		if (cameraHelper == null) {
			cameraHelper = new GpuTimer(gl);
		}

		// Checked on every frame, so a GL object replaced by the drawable is wrapped again. The
		// debug-only and trace-only branches skip a GL that is already of the wrapper type.
		if (debugGL && traceGL && !((GL2) fbo.getGL() instanceof TraceGL2)) {
			fbo.setGL(new DebugGL2(new TraceGL2((GL2) fbo.getGL(), System.out)));
		} else if (debugGL && !(fbo.getGL() instanceof DebugGL2)) {
			fbo.setGL(new DebugGL2((GL2) fbo.getGL()));
		} else if (traceGL && !(fbo.getGL() instanceof TraceGL2)) {
			fbo.setGL(new TraceGL2((GL2) fbo.getGL(), System.out));
		}

		// Re-read after wrapping so the calls below go through any debug or trace wrapper.
		gl = (GL2) fbo.getGL();

		if (MesonApplet.multiTouch && !USE_MULTISAMPLED_FBO) {
			createFramebuffers(gl);
		}

		// A screen cast mode change is applied here, on the GL thread, because tearing down the
		// projector releases its textures with a GL. Mouse input is handed back to the applet
		// before the projector is dropped. Passing the now-null projector to Console clears the
		// presenter handler.
		if (lightsChanged) {
			setWhiteboardMode(false);
			if (projector != null) {
				projector.layoutFrame(true);
			}
			if ((SCREEN_CAST == 2) && !HAS_SECONDARY_MONITOR && (projector != null)) {
				canvas.removeMouseListener(projector);
				canvas.removeMouseMotionListener(projector);
				canvas.addMouseListener(this);
				canvas.addMouseMotionListener(this);
				projector.releaseTextures((GL2) fbo.getGL());
				projector = null;
				whiteboard2 = null;
				Console.setPresenterHandler(projector);
			}
			if ((gpuQueryCount <= 1) && !HAS_SECONDARY_MONITOR) {
				if (projector != null) {
					canvas.removeMouseListener(projector);
					canvas.removeMouseMotionListener(projector);
					canvas.addMouseListener(this);
					canvas.addMouseMotionListener(this);
					USE_SECONDARY_MONITOR = false;
					projector.releaseTextures((GL2) fbo.getGL());
					projector = null;
					whiteboard2 = null;
					Console.setPresenterHandler(projector);
				}

				SECONDARY_MONITOR_ENABLED = false;
			}

			SCREEN_CAST = gpuQueryCount;
			lightsChanged = false;
			if (projector != null) {
				projector.layoutFrame(true);
			}
		}

		Console.quantizeTimeAdvance();
		frameSkipped = false;
		currentFrameMicros = super.blackboard.getTimeMicros();
		// renderTimeAverage smooths the gap between frame starts; lastIntervalMicros keeps the raw
		// gap.
		renderTimeAverage = Blackboard.mix(renderTimeAverage, currentFrameMicros - lastFrameMicros);
		lastIntervalMicros = currentFrameMicros - lastFrameMicros;
		lastFrameMicros = currentFrameMicros;
		long nowMicros = frameStartMicros = super.blackboard.getTimeMicros();
		accumulatedMicros = 0;

		// While suspended, only a repaint is flagged; nothing is drawn. The timing values above
		// have already been updated.
		if (!MesonApplet.browserMode && super.suspended && !MesonApplet.headless) {
			super.needsRepaint = true;
			return;
		}
		if (USE_TRANSITIONS && generateMipmaps && transitionRenderer == null) {
			transitionRenderer = new TransitionRenderer(this, super.blackboard, fbo, getWidth(), getHeight());
			Console.setTransitionHandler(this);
		}

		// The previous frame's query result is read before start() reuses the same key for this
		// frame.
		if (measureGpuTime && timingPaused && G80_GPU && cameraHelper != null) {
			pre3DGpuTime = Blackboard.mix(pre3DGpuTime, cameraHelper.getElapsedMillis("show2Dpre3DGPUTime"));
		}
		if (measureGpuTime && cameraHelper != null) {
			cameraHelper.start("show2Dpre3DGPUTime");
		}

		if ((cameraHelper != null) && SHOW_TOTAL_GPU_TIME) {
			long now = super.blackboard.getTimeMicros();
			gpuIntervalAverage = Blackboard.mix(gpuIntervalAverage, now - lastGpuSampleTime);
			lastGpuSampleTime = now;
			long elapsed = cameraHelper.getElapsedMillis("totalGPUTime" + RenderServer.port);
			// The first sample is skipped, because no earlier query was started under this key.
			// The key includes the server port.
			if (gpuSampleCount > 0) {
				totalGpuTime = Blackboard.mix(totalGpuTime, elapsed);
			}
			gpuSampleCount++;
			cameraHelper.start("totalGPUTime" + RenderServer.port);
		}

		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glDisable(GL2.GL_LIGHTING);
		// Deferred textures are released here, while a context is current, and the list is emptied
		// so each is released once. Every entry must be a RasterTexture.
		for (int i = 0; i < deferredCommands.size(); i++) {
			((RasterTexture) deferredCommands.get(i)).release2(gl);
		}
		deferredCommands.clear();

		if (pdfViewer == null && IS_OTHER_OS) {
			pdfViewer = new PdfViewer(this, super.blackboard, fbo, canvas);
		}
		// The viewport setup and the queue draw both hold the blackboard monitor.
		synchronized (super.blackboard) {
			setupViewport(gl);

			if (USE_SHADER_2D) {
				shader2D.bind();
			}

			// Statistics mode. Consecutive sprites with the same raster instance name are drawn as
			// one group with one label. For example, three in a row become "name(3)". nodesDone
			// counts groups, not sprites. Drawing stops after frameCounter groups, but at least
			// one group is always drawn.
			if (freezeMode) {
				// draws the queue while collecting per-raster statistics
				int nodesDone = 0;
				pendingRasters.clear();
				deferredEvents.clear();
				int passCount = 1;
				float sampleBudget = 0;
				memoryScale = 0;
				for (int i = MesonGLApplet.frameIndex; i < displayItemCount; i++) {
					SpriteDraw sprite = (SpriteDraw) renderQueue.get(i);
					String prevName = sprite.raster.getInst();
					sprite.draw(gl);
					currentPassTime = lightBlend;
					// This loop advances i past the group, so the outer i++ moves on to the next
					// name.
					while (i < displayItemCount - 1
							&& ((SpriteDraw) renderQueue.get(i + 1)).raster.getInst().equals(prevName)) {
						((SpriteDraw) renderQueue.get(i + 1)).draw(gl);
						currentPassTime += lightBlend;
						i++;
						passCount++;
					}
					// Drops the 6-character "Image." prefix. Names longer than 25 characters are
					// cut to 25 plus "...".
					if (prevName.startsWith("Image.")) {
						prevName = prevName.substring(6);
					}
					if (prevName.length() > 25) {
						prevName = prevName.substring(0, 25) + "...";
					}
					if (passCount > 1) {
						pendingRasters.add(prevName + "(" + passCount + ")");
					} else {
						pendingRasters.add(prevName);
					}
					passCount = 1;
					memoryScale += currentPassTime;
					float mp = roundMegabytes(currentPassTime);
					// An entry reads like "1.5MP a=128 Im.Alpha". Alpha is listed only when it is
					// not 255.
					String entry = mp + "MP";
					if (sprite.alpha != 255) {
						entry += " a=" + sprite.alpha;
					}
					if (sprite.raster.hasPixelAlpha()) {
						entry += " Im.Alpha";
					}
					deferredEvents.add(entry);
					nodesDone++;
					if (nodesDone >= frameCounter) {
						break;
					}
				}
			} else {

				for (int i = MesonGLApplet.frameIndex; i < displayItemCount; i++) {
					((SpriteDraw) renderQueue.get(i)).draw(gl);
				}
			}
		}

		if (pdfViewer != null && pdfViewer.isOpen()) {
			if (!MesonApplet.presenting && pdfViewer.isCloseRequested()) {
				super.blackboard.invoke("Meson.screenTransition", "pdfTransitionFrom");
			}
			// While presenting, the PDF view uses the presented size rather than the canvas size.
			if (MesonApplet.presenting) {
				pdfViewer.display(gl, presentedWidth(true),
						presentedHeight(true), whiteboardStencil, super.screenRotation, toolbarHidden);
			} else {
				pdfViewer.display(gl, getWidth(), getHeight(), whiteboardStencil, super.screenRotation, toolbarHidden);
			}
			super.needsRepaint = true;
			repaint();
			if (toolbarHidden) {
				clientSideToolbar.setReversed(true);
			}
		}

		if (USE_MULTISAMPLED_FBO && asyncRender) {
			if (FAST_BLIT) {
				bgShader.blitToScreen(gl, drawPending.framebufferId);
			} else {
				bgShader.blitToScreen(gl, drawPending.framebufferId);
				int w = drawPending.getTextureId(0);
				glslShader.unbind();
				gl.glDrawBuffer(GL2.GL_BACK);
				gl.glDisable(GL2.GL_BLEND);
				gl.glColor4f(1, 1, 1, 1);
				renderTextureRotated(gl, w, 0.0);
				gl.glEnable(GL2.GL_BLEND);
			}
			// Restores the draw target changed when the multisampled FBO was bound above.
			BACK_BUFFER = GL2.GL_BACK;
		}

		if (USE_TRANSITIONS && (transitionRenderer != null) && transitionRenderer.isRunning() && !MesonApplet.presenting) {
			if (glslShader != null) {
				glslShader.unbind();
			}
			transitionRenderer.renderAll(getWidth(), getHeight());
			super.needsRepaint = true;
		}
				
		// Created once per frame only while projector is null. If no output window opens and
		// screen casting is not at level 2 or higher, USE_SECONDARY_MONITOR is cleared so later
		// frames do not retry.
		if ((USE_SECONDARY_MONITOR || MesonGLApplet.USE_PRIMARY_AS_SECONDARY_MONITOR || SCREEN_CAST >= 2) && (projector == null)) {
			projector = new ProjectorView(this, saveDrawable, canvas);
			Console.setPresenterHandler(projector);
			if (!SECONDARY_MONITOR_ENABLED) {
				SECONDARY_MONITOR_ENABLED = true;
				HAS_SECONDARY_MONITOR = false;
				if (USE_PRIMARY_AS_SECONDARY_MONITOR) {
					if (projector.createOutputWindow(0, glContext)) {
						System.err.println("Primary monitor is "
								+ "used as a Secondary one in a Headless Presenter mode");
					}
				} else {
					if (USE_SECONDARY_MONITOR) {
						HAS_SECONDARY_MONITOR = projector.createOutputWindow(1,
								canvas.getContext());
					}
				}
				if (!HAS_SECONDARY_MONITOR && !USE_PRIMARY_AS_SECONDARY_MONITOR) {
					if (SCREEN_CAST >= 2) {
						// With casting at level 2 or higher, the projector is kept without a
						// monitor and sized 960x600.
						projector.reshape(null, 0, 0, 960, 600);
					} else {
						System.err.println("Secondary monitor isn't connected");
						USE_SECONDARY_MONITOR = false;
						SECONDARY_MONITOR_ENABLED = false;
						projector = null;
						Console.setPresenterHandler(projector);
					}
				}
			}
			// Mouse input goes to the projector while the secondary monitor is enabled.
			if (SECONDARY_MONITOR_ENABLED) {
				canvas.removeMouseListener(this);
				canvas.removeMouseMotionListener(this);
				canvas.addMouseListener(projector);
				canvas.addMouseMotionListener(projector);

				whiteboard2 = projector.getActiveBoard();
				secondaryWidth = getWidth();
				secondaryHeight = getHeight();
			}
		}
		if (!whiteboardMode) {
			lastPendingScene = null;
		}
		// The boards draw with the fixed-function pipeline; the material shader, if bound, is
		// bound again after them.
		boolean wasShader = glslShader != null && glslShader.isActive();
		if (wasShader) {
			glslShader.unbind();
		}
		if (FORCE_PRESENTATION_TOOLS && !SECONDARY_MONITOR_ENABLED && !MesonApplet.headless && SCREEN_CAST <= 1) {
			if (whiteboard == null) {
				whiteboard = new MesonGLWhiteboard(this, saveDrawable, canvas,
						this, this, true);
				canvas.removeMouseListener(this);
				canvas.removeMouseMotionListener(this);
				canvas.addMouseListener(whiteboard);
				canvas.addMouseMotionListener(whiteboard);
				whiteboard2 = new MesonGLWhiteboard(this, saveDrawable, canvas,
						null, null, false);
			}
			MesonGLWhiteboard wb = whiteboard;
			if (whiteboardMode) {
				wb = whiteboard2;
			}
			int wbWidth = getWidth();
			int wbHeight = getHeight();
			if (whiteboardMode && whiteboardStencil != null && whiteboardStencil.size() > 0) {
				wb.setSelectionRects(whiteboardStencil);
			}
			wb.renderFrame(wbWidth, wbHeight, true, false);
			wb.renderFrame(wbWidth, wbHeight, false, false);
		}
		
		if (SECONDARY_MONITOR_ENABLED) {
			if (HAS_SECONDARY_MONITOR) {
				MesonGLApplet.PREVENT_REMOTE_CONTROL_MODE = true;
			}
			MesonGLApplet.REUSE_TEXTURES = false;
			whiteboard2 = projector.getActiveBoard();
			if (whiteboard2 != null) {
				// A pending scene is rendered once in each mode of the last argument, then cleared
				// so it is not drawn again.
				if (lastPendingScene != null) {
					whiteboard2.render(secondaryWidth, secondaryHeight, true,
							false, lastPendingScene, true);
					whiteboard2.render(secondaryWidth, secondaryHeight, true,
							false, lastPendingScene, false);
					lastPendingScene = null;
				}
				if (whiteboardMode && whiteboardStencil != null && whiteboardStencil.size() > 0) {
					whiteboard2.setSelectionRects(whiteboardStencil);
				}
				whiteboard2.renderFrame(secondaryWidth, secondaryHeight, true, false);
			}
			if (whiteboard2 != null && (SCREEN_CAST == 4)) {
				whiteboard2.renderFrame(secondaryWidth, secondaryHeight, false, false);
				whiteboard2.renderFrame(secondaryWidth, secondaryHeight, false, true);
			}
			if (HAS_SECONDARY_MONITOR || (SCREEN_CAST != 1)) {
				projector.setSharpenEnabled(SHARPEN);
				projector.setAutoHideDelay(presentationAutoHideDelay);
				if (MesonApplet.presenting && pdfViewer != null
						&& pdfViewer.isOpen()) {
					projector.setRequestedSize(presentedWidth(true),
							presentedHeight(true));
					projector.renderFrame(presentedWidth(true),
							presentedHeight(true));
				} else {
					projector.setRequestedSize(secondaryWidth, secondaryHeight);
					projector.renderFrame(secondaryWidth, secondaryHeight);
				}
			}
			if ((whiteboard2 != null) && (SCREEN_CAST != 4)) {
				MesonGLWhiteboard.setVisible(!MesonApplet.penHidden);
				whiteboard2.renderFrame(secondaryWidth, secondaryHeight, false, false);
				whiteboard2.renderFrame(secondaryWidth, secondaryHeight, false, true);
			}
		}
		// Without a projector, whiteboard2 is drawn on the main canvas at canvas size.
		if ((projector == null) && (whiteboardMode || (SCREEN_CAST >= 2))) {
			if (whiteboard2 == null) {
				whiteboard2 = new MesonGLWhiteboard(this, saveDrawable, canvas,
						null, null, (SCREEN_CAST != 0));
				canvas.addMouseListener(whiteboard2);
				canvas.addMouseMotionListener(whiteboard2);
			}
			int wbWidth = getWidth();
			int wbHeight = getHeight();
			if (lastPendingScene != null) {
				whiteboard2.render(wbWidth, wbHeight, true, false, lastPendingScene, true);
				whiteboard2.render(wbWidth, wbHeight, true, false, lastPendingScene, false);
				lastPendingScene = null;
			}
			if (whiteboardMode && whiteboardStencil != null && whiteboardStencil.size() > 0) {
				whiteboard2.setSelectionRects(whiteboardStencil);
			}
			whiteboard2.renderFrame(wbWidth, wbHeight, true, false);
			whiteboard2.renderFrame(wbWidth, wbHeight, false, false);
			whiteboard2.renderFrame(wbWidth, wbHeight, false, true);
		}
		if (whiteboardMode && whiteboardStencil != null && whiteboardStencil.size() > 0) {
			gl.glDisable(GL2.GL_STENCIL_TEST);
		}
		if (wasShader) {
			glslShader.bind();
		}

		// -- screen casting
		try {
			// The server is created once, when a port is configured. Any failure zeroes the port
			// so later frames do not retry.
			if ((Console.screencastPort > 0) && (fboManager == null)) {
				RenderServer.port = Console.screencastPort;
				fboManager = newRenderServer();
				setScreenCastMode(1);
				try {
					Enumeration ee = NetworkInterface.getNetworkInterfaces();
					while (ee.hasMoreElements()) {
						NetworkInterface n = (NetworkInterface) ee.nextElement();
						Enumeration ee2 = n.getInetAddresses();
						while (ee2.hasMoreElements()) {
							InetAddress i = (InetAddress) ee2.nextElement();
							String addr = i.toString();
							if (!addr.equals("/127.0.0.1")) {
								// InetAddress.toString() puts "/" before the address when there is
								// no host name; substring(1) drops it.
								System.out.println("IP Address "
										+ addr.substring(1) + ":"
										+ RenderServer.port);
							}
						}
					}
				} catch (SocketException e) {
					System.out.println("IP Address" + "Unknown");
				}
			}
		} catch (Throwable t) {
			System.err
					.println("Unable to do screen casting...");
			t.printStackTrace();
			fboManager = null;
			Console.screencastPort = 0;
		}
		if (isHeadlessPresenterMode() && (fboManager != null) && !isOnAir()) {
			fboManager.setTargetSize(getWidth(), getHeight());
			SCREEN_CAST = 3;
			if (projector != null) {
				projector.resetPresenterTools();
			}
		}

		if ((SCREEN_CAST != 0) && generateMipmaps) {
			if (RenderServer.isFrameDirty()) {
				if (remoteCursor == null) {
					remoteCursor = new MesonGLRemoteCursor(this, saveDrawable, canvas);
				}
				remoteCursor.drawTouchingHand(getWidth(), getHeight());
			}
			int streamWidth = getWidth();
			int streamHeight = getHeight();
			boolean anyRendered = false;
			if (MesonApplet.presenting && (pdfViewer != null)
					&& pdfViewer.isOpen()) {
				streamWidth = presentedWidth(true);
				streamHeight = presentedHeight(true);
			}
			// With several handlers but only one requesting, every other frame is skipped,
			// alternating via alternateHandlerFlip. nextFrame() still runs on skipped frames.
			RenderServer.beginFrame(screenCastHandlersActiveCount() > 1);
			if (screenCastHandlers.size() > 0) {
				boolean skipFrame = false;
				if (screenCastHandlers.size() > 1
						&& screenCastHandlersRequestsCount() == 1) {
					if (!alternateHandlerFlip) {
						alternateHandlerFlip = true;
						skipFrame = true;
					} else {
						alternateHandlerFlip = false;
					}
				}
				screenCastMicros = super.blackboard.getTimeMicros();
				RenderServer.nextFrame();
				if (!skipFrame) {
					if (editMode) {
						// In edit mode, waits for the GPU before the casting GPU timer starts.
						gl.glFinish();
					}
					cameraHelper.start("screenCastingGPUTime");
					for (int i = 0; i < screenCastHandlers.size(); i++) {
						anyRendered |= ((RenderServer) screenCastHandlers.elementAt(i)).render3(streamWidth, streamHeight, projector, SCREEN_CAST == 2,
								whiteboardMode, i, screenCastHandlers.size());
					}
				}
				screenCastMicros = super.blackboard.getTimeMicros() - screenCastMicros;
			}
			if (!MesonApplet.headless) {
				if (anyRendered && SECONDARY_MONITOR_ENABLED
						&& (whiteboard2 != null) && (projector != null)
						&& (SCREEN_CAST == 2)) {
					projector.renderWithOverlay(secondaryWidth, secondaryHeight);
				}
				int ww = presentedWidth(true);
				int hh = presentedHeight(true);
				if ((whiteboard2 != null) && !FORCE_PRESENTATION_TOOLS && (SCREEN_CAST != 4)) {
					MesonGLWhiteboard.setVisible(true);
					whiteboard2.renderFrame(ww, hh, false, false);
					whiteboard2.renderFrame(ww, hh, false, true);
				}
				if ((SCREEN_CAST != 0) && (SCREEN_CAST != 3)) {
					if (remoteCursor == null) {
						remoteCursor = new MesonGLRemoteCursor(this, saveDrawable, canvas);
					}
					remoteCursor.drawTouchingHand(getWidth(), getHeight());
				}
				if (SCREEN_CAST == 3) {
					projector.renderScreenCast();
				}
				if (SCREEN_CAST == 3) {
					if (remoteCursor == null) {
						remoteCursor = new MesonGLRemoteCursor(this, saveDrawable, canvas);
					}
					if (!projector.isBoardReady()) {
						remoteCursor.drawTouchingHand(getWidth(), getHeight(),
								projector);
					}
				}
			}
			super.needsRepaint = true;
			// firstShadowIndex counts cast frames in the current second. When nowMicros/1000000
			// changes (5_300_000 gives second 5), the count moves to lastFrameIndex and restarts
			// at 0.
			if (anyRendered) {
				firstShadowIndex++;
			}
            long time = nowMicros;
            if (time/1000000 != lastScreenCastSecond) {
                lastScreenCastSecond = time/1000000;
                lastFrameIndex = firstShadowIndex;
                firstShadowIndex = 0;
            }
		}

		// Only slot 0 is created here. Mouse listeners are attached only without multi-touch.
		if ((USE_TOUCHEFFECT && generateMipmaps && (touchEffects[0] == null)) && !MesonApplet.headless) {
			touchEffects[0] = new TouchRippleEffect(0, super.blackboard, fbo,
					getWidth(), getHeight());
			if (!MesonApplet.multiTouch) {
				canvas.addMouseListener(touchEffects[0]);
				canvas.addMouseMotionListener(touchEffects[0]);
			}
		}
		if (USE_TOUCHEFFECT && !whiteboardMode && !MesonApplet.presenting
				&& (touchEffects[0] != null)
				&& ((projector == null) || !projector.isPresenting())
				&& !MesonApplet.headless
				&& ((keyboardOverlay == null) || !keyboardOverlay
						.isActive())) {
			for (int i = 0; i < touchEffects.length && touchEffects[i] != null; i++) {
				touchEffects[i].setFadeMillis(coarseSteps[0]);
				touchEffects[i].setRadius((float) coarseSteps[1]);
				touchEffects[i].setMinDistance(coarseSteps[2]);
				touchEffects[i].setMaxShift(coarseSteps[3]);
				touchEffects[i].render(getWidth(), getHeight());
			}
			super.needsRepaint = true;
		}
		gl.glFlush();
		// When rendering into a drawable other than the main one, the result is presented here,
		// directly or through repaint().
		if (fbo != drawable) {
			if (!MesonApplet.browserMode && !deferredMode) {
				renderNow(true);
			} else {
				repaint();
			}
		}
		hasPixelAlphaFlag = false;
		frameTimeAverage = Blackboard.mix(frameTimeAverage,
				super.blackboard.getTimeMicros() - nowMicros);
		// accumulatedMicros was zeroed at frame start, so this is the duration of this frame only.
		accumulatedMicros += super.blackboard.getTimeMicros()
				- frameStartMicros;
		cumulativeAverage = Blackboard.mix(cumulativeAverage, accumulatedMicros);

		if (measureGpuTime || (MesonApplet.headless && SHOW_TOTAL_GPU_TIME && (cameraHelper != null))) {
			cameraHelper.stop();
		}
		if (keyboardOverlay != null) {

			keyboardOverlay.render(getWidth(), getHeight(), super.screenRotation);
			if (keyboardOverlay.isActive()) {
				super.needsRepaint = true;
			}
		}
		if (editMode && (((pdfViewer != null) && pdfViewer.isOpen()) || whiteboardMode || !frameSkipped)) {
			drawStats(gl, 0, null);
		}

		if (pendingPdfName != null) {
			closePdfViewer();
		}
		if (toolbarHidden && !hasSceneAnimation && (pdfViewer != null)
				&& !pdfViewer.isOpen() && (clientSideToolbar != null)) {
			clientSideToolbar.setForward(false);
		}
		if (ALLOW_FAST_RENDERING) {
			updateTouchEffects();
		}
		
		if (deferredMode && !MesonApplet.browserMode) {
			super.blackboard.doTick();
		}
               
                // frameDirty is kept set while a scene animation runs.
                if (!hasSceneAnimation) frameDirty = false;
                if (cachedRendererName != null) screenCapture(gl);

	} // end of display

	public int captureFrame(final GL2 gl,final int num,final int desiredWidth,final int desiredHeight) {
		int result=-1;
		// num picks one of the two capture slots, so it must be 0 or 1. The target is created on
		// first use and recreated when its size differs from the desired size.
		if (captureTargets[num]==null) {
			captureTargets[num]=new FrameBufferObject(gl,1,desiredWidth,desiredHeight, false);
			captureTargets[num].init(false,false,34037);
		} else if ((captureTargets[num].getWidth()!=desiredWidth)||(captureTargets[num].getHeight()!=desiredHeight)) {
			captureTargets[num].dispose(gl);
			captureTargets[num]=new FrameBufferObject(gl,1,desiredWidth,desiredHeight,false);
			captureTargets[num].init(false,false,34037);
		}
		bgShader.blitToScreen(gl,captureTargets[num].framebufferId);
		result=captureTargets[num].getTextureId(0);
		return result;
	}

	private final void renderBackBuffer(final GL2 gl) {  
    renderTexture(gl,backBufferTexture);
  }

	private final void renderTexture(GL2 gl,int texture) {
		renderTextureRotated(gl,texture,this.screenRotation);
	}

	private final void renderTextureRotated(GL2 gl,int texture,double rotation) {
		// The helper is static and created on first use, so every instance shares it.
		if (presentationHelper==null) presentationHelper=new GLRenderContext(this,saveDrawable,canvas);
		presentationHelper.begin2DRotated(getWidth(),getHeight(), rotation); 
		gl.glActiveTexture(GL.GL_TEXTURE0);
    gl.glEnable(GL.GL_TEXTURE_2D);   
    gl.glBindTexture(GL.GL_TEXTURE_2D, texture);  
    gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);  
    gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
    gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);  
    gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
    // The GLSL program is switched off so that the textured quad is drawn with the fixed pipeline.
    if (glslShader!=null) {
    	glslShader.unbind();
    }
	  presentationHelper.drawTexturedRect(gl,0,0,getWidth(),getHeight()); 
    presentationHelper.end2D();
	}

  public void clearStencilBuffer(final GL2 gl,boolean force) {  
  	gl.glEnable(GL2.GL_STENCIL_TEST); 
  	// cameraMode and drawCount hold the size at the last clear. The stencil is cleared to 1 only
  	// when forced or when the size changed, but the stencil test is always enabled.
  	if (force||(cameraMode!=getWidth())||(drawCount!=getHeight())) {
  		gl.glClearStencil(1);
    	gl.glClear(GL2.GL_STENCIL_BUFFER_BIT); //clear stencil buffer  
    	cameraMode=getWidth();
    	drawCount=getHeight();
  	}
  
	}

	public void display(final MesonRaster raster,final float offsetX1,final float offsetY1,final float rotation,final float scale, final float alpha,final int attribs,final MesonRaster colorBuffer,final boolean forceCopy, final int[] lightEditMask) {
		// In static mode, sprites are dropped until initialization has happened.
		if (staticMode&&!initialized) return;
		SpriteDraw newItem;
		// Queue entries are reused between frames. displayItemCount counts the live entries, and
		// those beyond it stay allocated for later frames.
		if (displayItemCount<renderQueue.size()) {
			 newItem=(SpriteDraw)renderQueue.get(displayItemCount);
		} else { 
			newItem=new SpriteDraw();
			renderQueue.add(newItem);
		}
		newItem.configure(raster,offsetX1,offsetY1,rotation,scale,alpha,attribs,colorBuffer,forceCopy,lightEditMask);
		++displayItemCount;
	}

	public void release(final MesonRaster raster) {
		final String instance=raster.getInst();
		final RasterTexture candidate=(RasterTexture)resourceTable.get(instance);
		if (candidate!=null) {
			// Dropping the entry makes the next bind upload the raster again; the old texture is
			// queued in deferredCommands rather than released here.
			resourceTable.remove(instance);
			deferredCommands.add(candidate);
		}
	}

	public int display(final MesonScene caller,final MesonRaster raster,final int canvasIndex,final int[] bounds,final int boundsCount,final RenderBatch renderList,boolean flush,final float rotY,MesonRaster followingRaster,float overlay,float[] textureLUT, int glossAlpha, final String frustumColor,double frustumIntensity,double distanceNearFloat,int shadowFlags,double floorReflectionBrightness,double floorUltraBrightness, FastVector glow) {
  	// A flush releases the frame's resources before this batch is set up or updated.
  	if (flush) releaseFrameResources();
  	setFloorReflectionColor(frustumColor);
  	setFloorReflectionFadeRange((float)frustumIntensity,(float)distanceNearFloat);
  	this.setShaderShadowAlpha((float)floorReflectionBrightness);
  	this.setShaderFloorAlpha((float)floorUltraBrightness);
  	this.setGlow(glow);
  	// Shadow flags use bits 1, 2 and 4; they are not applied while a rebuild is pending.
  	if (!this.needsRebuild) setShadows((shadowFlags&1)!=0,(shadowFlags&2)!=0,(shadowFlags&4)!=0);
  	// Keeps one BatchState per raster, matched by identity. An existing one is updated, and only
  	// an unknown raster gets a new state.
  	for (int s=0;s<betaPasses.size();s++) {
  		final BatchState m=(BatchState)betaPasses.get(s);
  		if (m.raster==raster) return m.prepareBatch(renderList,canvasIndex,bounds,boundsCount,rotY,followingRaster,overlay,textureLUT,glossAlpha);
  	}
  	final BatchState m=new BatchState();
  	betaPasses.add(m);
		return m.prepareBatch(caller,raster,canvasIndex,bounds,boundsCount,renderList,rotY,followingRaster,overlay,textureLUT,glossAlpha);
	}

	public void undisplay(final MesonRaster raster) {
  	for (int s=0;s<betaPasses.size();s++) {
  		final BatchState m=(BatchState)betaPasses.get(s);
  		if (m.raster==raster) {
  			// Only the first match is removed; the break also keeps the loop from skipping the
  			// element shifted into slot s.
  			betaPasses.remove(s);
  			break;
  		}
  	}
	}

	public void displayChanged(final GLAutoDrawable arg0,final boolean arg1,final boolean arg2) {
	// we ignore that for now
	}

  /**
   * Control the size of textures allocated, regardless of the maximum
   * the hardware reports. It is applied when the GL context is initialized.
   * 
   * @param size the largest texture size, or 0 for no limit
   */
  public void setLimitTextureSize(int size) {
    limitTextureSize=size;
  }

	public void init(final GLAutoDrawable drawable) {
		final GL2 gl=(GL2)drawable.getGL();
		// vendor, renderer and version are queried only once
		if (glVendor==null) {
			this.glVendor=gl.glGetString(GL.GL_VENDOR);
			// Vendor flags and the hardware profile are decided once, on the first init; later
			// inits reuse them.
			isAti=glVendor.toUpperCase().startsWith("ATI")||glVendor.toUpperCase().startsWith("AMD");
			isNvidia=glVendor.toUpperCase().startsWith("NVIDIA");
			hardwareMipmaps=(glVendor.toUpperCase().indexOf("INTEL")!=-1)||(glVendor.toUpperCase().indexOf("TUNGSTEN")!=-1);
			if (isAti||hardwareMipmaps) MesonGLApplet.REFLECTION_BLUR=false;
			this.glRenderer=gl.glGetString(GL.GL_RENDERER);
			if (glRenderer.indexOf("Intel(R) Ivybridge Mobile")!=-1) {
				MesonApplet.secondGenHardware=true;
				SIMULATE_SECOND_GEN_VOSK=false;
			} else if (SIMULATE_SECOND_GEN_VOSK) {
				MesonApplet.secondGenHardware=true;
				System.err.println("*** Simulate vOSK-MT");
			}
			if (MesonApplet.secondGenHardware) {
				USE_LEPTON_SHADER=true;
				ALLOW_FAST_RENDERING=true;
				USE_SHADER_2D=true;
				shader2D=new DefaultPostShader(drawable);
				shader2D.compile();
				fragmentShaderPath="shaders/LeptonShader.glsl"; 
			}
			if (MesonApplet.secondGenHardware) {
				MesonScene.forceBetaPass=true;
				MesonScene.useAcceleration=true;
				MesonScene.geometryAcceleration=true;
				MesonGLApplet.DEPTH_PEELING=false;
				System.err.println("Geometry Accelerated Alpha Sort enabled");
			}
			this.glVersion=gl.glGetString(GL.GL_VERSION);
		}
		gl.glClearColor(0.0f,0.0f,0.0f,1.0f);
		// With a shared context the front buffer is not cleared and the swap interval is left
		// alone.
		if (!sharedContext) {
			gl.glDrawBuffer(GL.GL_FRONT);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		}
		gl.glDrawBuffer(BACK_BUFFER);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		gl.glBlendFunc(GL.GL_ONE,GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL.GL_BLEND);
		gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT,GL.GL_NICEST);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL,GL2.GL_SEPARATE_SPECULAR_COLOR);
		if (!sharedContext) {
			// Async mode sets a swap interval of 0 so swaps do not wait for vertical sync;
			// otherwise it is 1.
			gl.setSwapInterval(asyncEnabled?0:1);
			if (drawable!=this.drawable) {
				this.saveDrawable=drawable;
			}
		}
		final String version=gl.glGetString(GL.GL_VERSION);
		System.err.print("OpenGL Version "+version);
		final String vendor=gl.glGetString(GL.GL_RENDERER);
		System.err.println(" - "+vendor);
		BufferObjects.setContext(gl);
		if (!enableShader) USE_SECONDARY_MONITOR=false;
		G80_GPU=false;
		if (enableShader&&(saveDrawable!=null)&&(saveDrawable.getGL()!=null)) {
			glslShader=new ShaderProgram(saveDrawable);
			boolean result=glslShader.isSupported();
			// A pending gamma setting makes the shader count as unsupported and drops it.
			if (gammaPending) {
				result=false;
      	this.glslShader=null;
			}
			String err="GLSL shaders are not supported by hardware/OpenGL";
			if (result) {
				G80_GPU=glslShader.isG80();
       	if (SIMULATE_SECOND_GEN_VOSK) MesonGLApplet.G80_GPU=false;
				if (!G80_GPU) {
					System.err.println("Gamma Blending feature is disabled due to GPU is not G80");
					DEPTH_PEELING=false;
					DEPTH_PEELING_NOT_SUPPORTED=true;
				}
				if (!SEPARATE_GAMMA_SHADER&&DEPTH_PEELING) {
					glslShader.addDefine("#define DEPTH_PEELING true");
				}
				// The viewport size is fixed into the shader source at load; a later resize does
				// not update these defines.
				glslShader.addDefine("#define VIEWPORT_WIDTH "+(float)getWidth()+"");
				glslShader.addDefine("#define VIEWPORT_HEIGHT "+(float)getHeight()+"");
				glslShader.load(fragmentShaderPath);
				glslShader.setEnvmapFile(envmapFilename);
				// generateMipmaps records whether the shader loaded, and that choice sets the
				// message posted below.
				generateMipmaps=glslShader.compile();
				if (generateMipmaps) {
					err="Loaded "+glslShader.getDescription();
					glslShader.bind();
					glslShader.update();
				} else {
					err="Error loading GLSL shader";
				}
				// The peeling pass gets its own program with DEPTH_PEELING defined; otherwise
				// blurShader shares the main program.
				if (SEPARATE_GAMMA_SHADER&&DEPTH_PEELING) {
					createPeelingShader();
				} else {
					blurShader=this.glslShader;
				}
			} else {
				G80_GPU=false;
			}
			super.blackboard.queueAssignment("Meson.shaderInfo",err);
			// Cleared so that a later init does not build the shaders again.
			enableShader=false;
		}
		int[] maxSizes=new int[1];
		gl.glGetIntegerv(GL.GL_MAX_TEXTURE_SIZE,maxSizes,0);
		this.maxSize=this.maxTextureSize=maxSizes[0];
		// are we to set a maximum size?
		if ((limitTextureSize!=0)&&(maxTextureSize>limitTextureSize)) {
			this.maxTextureSize=limitTextureSize;
		}
		this.allowSmallTextures=(this.maxTextureSize<4096);
		super.blackboard.queueAssignment("Meson.GLMaxTextureSize",new Double(this.maxTextureSize));
		if (gl.isExtensionAvailable("GL_ARB_texture_non_power_of_two")) {
			// Hardware with non-power-of-two textures takes rasters at their own size, so no
			// resizing is needed.
			this.allowResizing=false;
			System.err.println("Allowing non-power-of-two rasters");
		}
	}

  private final void createPeelingShader() {  	
		blurShader=new ShaderProgram(saveDrawable); 
		blurShader.load(glslShader.getShaderFile());
		blurShader.setEnvmapFile(glslShader.getEnvmapFile());
		blurShader.addDefine("#define DEPTH_PEELING true");
		blurShader.addDefine("#define VIEWPORT_WIDTH "+(float)getWidth()+"");
		blurShader.addDefine("#define VIEWPORT_HEIGHT "+(float)getHeight()+"");
		blurShader.compile();
		blurShader.bind();
		blurShader.update();
		// the main program stays the one bound, as init left it; the peeling passes bind their own
		glslShader.bind();
	}

	public void setupViewport(final GL2 gl) {
		setupViewport(gl,1.0f);
	}

	public void setupViewport(final GL2 gl, final float downsample) {
		final Dimension d=getRenderSize((fullHdOutput||((pdfViewer!=null)&&pdfViewer.isOpen())));
		if (debugMode) {
			// The downsample factor is applied only in debug mode; otherwise the full render size
			// is used.
			d.width*=downsample;
			d.height*=downsample;
		}
		gl.glViewport(0,0,d.width,d.height); // actual screen size
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		if (letterbox) {
			double x1=0.0;
			double y2=0.0;
			if ((d.width>=contentSize.width)&&(d.height>=contentSize.height)) {
				// Once the render size holds the whole content, letterboxing is switched off for
				// good; it is not re-enabled here when the size shrinks again.
				letterbox=false;
			} else {
				double x2;
				double y1;
				if (screenRotation==0) {
					x2=contentSize.width;
					y1=contentSize.height;
				} else {
					x2=contentSize.height;
					y1=contentSize.width;
				}
				// Fits the content into the render size by the smaller ratio and centres it. With
				// 800x600 and 1024x576 content, scale is 0.78125, the box is 800x450, letterboxX
				// is 0 and letterboxY is 75. Rotated output swaps the content's width and height
				// first.
				final float scale=(float)Math.min(d.width/x2,d.height/y1);
				letterboxX=(int)((d.width-(x2*scale))/2);
				letterboxY=(int)((d.height-(y1*scale))/2);
				letterboxWidth=(int)(x2*scale);
				letterboxHeight=(int)(y1*scale);
				letterboxScale=scale;
				gl.glScalef(letterboxScale,letterboxScale,1.0f);
				float tx=(float)((d.width/2.0f-x2/2)/d.width*2.0f);
				float ty=(float)((d.height/2.0f-y1/2)/d.height*2.0f);
				if (screenRotation==0) {
					gl.glTranslatef(tx,-ty,0.0f);
				} else if (screenRotation==90.0) {
					gl.glTranslatef(tx,ty,0.0f); 
				} else {
					gl.glTranslatef(-tx,-ty,0.0f);
				}
				gl.glEnable(GL.GL_SCISSOR_TEST);
				gl.glScissor(letterboxX,letterboxY,letterboxWidth,letterboxHeight);
			}
		}
		if (screenRotation==0) {
			gl.glOrtho(0,d.width,0,d.height,-1,1);
			// Flips y so that the origin is at the top-left and y grows downward.
			gl.glScalef(1.0f,-1.0f,1.0f);
			gl.glTranslatef(0,-d.height,0);
			// Maps the 1024x576 layout to 1920x1080, a factor of 1.875 on both axes.
			if (fullHdOutput) gl.glScalef(1920.0f/1024f,1080f/576f,1.0f);
		} else {
			gl.glOrtho(0,d.width,0,d.height,-1,1);
			gl.glScalef(1.0f,-1.0f,1.0f);
			gl.glRotated(screenRotation,0,0,-1);			
			if (!(screenRotation<0.0)) {
				gl.glTranslatef(0.0f,0.0f,0.0f);
			} else {
				gl.glTranslatef(-d.height,-d.width,0.0f);
			}
		}
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public final void setViewportFrustum(GL2 gl, int x, int y, int width, int height, float[] matrix,final float farPlane){
		setViewportFrustumRotated(gl,x,y,width,height,matrix,farPlane,this.screenRotation);
	}

	public final void setViewportRotated(final GL2 gl,int x, int y, int width, int height, float[] pm,final float farPlane, final double rotation) {
		applyViewport(gl,x,y,width,height,pm,farPlane,rotation,false);
	}

	public final void setViewportFrustumRotated(final GL2 gl,int x, int y, int width, int height, float[] pm,final float farPlane, final double rotation) {
		applyViewport(gl,x,y,width,height,pm,farPlane,rotation,letterbox);
	}

	public final void applyViewport(GL2 gl, int x, int y, int width, int height, float[] pm,final float farPlane,final double rotation,final boolean fullSize) {
		Dimension d=getSize();
		// The coordinates are ints, so scaling by letterboxScale truncates the fractions.
		if (fullSize) {
			x*=letterboxScale;
			y*=letterboxScale;
			width*=letterboxScale;
			height*=letterboxScale;
		}
		if (rotation==0) {
			if (fullSize) {
				// GL viewports count y from the bottom, so the top-left rectangle is flipped. With
				// d.height=600, y=100 and height=200, the viewport starts at 300.
				int t=d.height-(y+height);
				gl.glViewport(x+letterboxX,t-letterboxY,width,height);
				gl.glScissor(x+letterboxX,t-letterboxY,width,height);
			} else {
				int t=d.height-(y+height);
				if (fullHdOutput) {
					gl.glViewport(0,0,1920,1080);
					gl.glScissor(0,0,1920,1080);
				} else {
					gl.glViewport(x,t,width,height);
					gl.glScissor(x,t,width,height);
				}
			}
		} else {
			// For rotated output the viewport takes width and height swapped; a negative rotation
			// also mirrors the origin against the other edge.
			int vt;
			int vb;
			if (rotation<0.0) {
				vt=d.width-(y+height);
				vb=d.height-(x+width);
			} else {
				vt=y;
				vb=x;
			}
			if (fullSize) {
				if (!(rotation>0.0)) {
					gl.glViewport(vt-letterboxX,vb+letterboxY,height,width);
					gl.glScissor(vt-letterboxX,vb+letterboxY,height,width);
				} else {
					gl.glViewport(vt+letterboxX,vb+letterboxY,height,width);
					gl.glScissor(vt+letterboxX,vb+letterboxY,height,width);
				} 
			} else {
				// For full HD output the requested rectangle is ignored and the whole output is
				// used, with 1080x1920 when rotated.
				if (fullHdOutput) {
					gl.glViewport(0,0,1080,1920);
					gl.glScissor(0,0,1080,1920);
				} else {
					gl.glViewport(vt,vb,height,width);
					gl.glScissor(vt,vb,height,width);
				}
			}
		}
		gl.glEnable(GL.GL_SCISSOR_TEST);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		if (rotation!=0) {
			gl.glRotated(rotation,0.0,0.0,1.0);
		}
		final double nearPlane=1;
		// pm[12] scales the frustum and pm[13], pm[14] give the projection centre as fractions of
		// width and height; the near plane is fixed at 1, and the far plane doubles for small
		// surfaces, fast shadows or a textured floor.
		final float f=1.0f/(width*pm[12]);
		final float scx=width*pm[13];
		final float scy=height*pm[14];
		gl.glFrustum(f*(0-scx),f*(width-scx),f*(scy-height),f*(scy-0),nearPlane,(1.0f+farPlane)*floorNormalY*(isSmallSurface()||fastShadowRequested||floorTextured?2.0f:1.0f));
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		// set the pose transform
		gl.glScalef(floorNormalY,floorNormalY,floorNormalY);
		// pm is read as a row-major 3x4 pose and written out in GL column order, flipped along z:
		// entries that mix z with x or y, and the z translation, change sign, while pm[10] keeps
		// its sign because it is flipped twice.
		final float[] mat={
			pm[0],pm[4],-pm[8],0.0f,
			pm[1],pm[5],-pm[9],0.0f,
			-pm[2],-pm[6],pm[10],0.0f,
			pm[3],pm[7],-pm[11],1.0f
		};
		gl.glMultMatrixf(mat,0);
		floatBuffer=mat;
	}

	public void reshape(final GLAutoDrawable arg0,final int arg1,final int arg2,final int arg3,final int arg4) {
		if (letterbox) {
	    final GL2 gl=(GL2)arg0.getGL();
			// The scissor is dropped so that the clear also reaches the bars outside the
			// letterbox.
			gl.glDisable(GL.GL_SCISSOR_TEST);
			gl.glClearColor(0.0f,0.0f,0.0f,0.0f);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT);
			gl.glEnable(GL.GL_SCISSOR_TEST);
		}
		setupViewport((GL2)arg0.getGL());
	}

	private final void enableActiveTexture(final GL2 gl) {
		// Checked once per instance, but the flag is static, so once multitexture is disabled it
		// stays off for every instance.
		if (MesonGLApplet.USE_ACTIVE_TEXTURE&&!activeTextureChecked) {
			if (!gl.isExtensionAvailable("GL_ARB_multitexture")) {
				MesonGLApplet.USE_ACTIVE_TEXTURE=false;
			} else {
				try {
					gl.glActiveTexture(GL.GL_TEXTURE0);
				} catch (final Exception e) {
					System.err.println("GL_multitexture reports available, but glActiveTexture does not work.  Disabling mulitexture.");
					MesonGLApplet.USE_ACTIVE_TEXTURE=false;
				}
			}
		}
		activeTextureChecked=true;
		if (MesonGLApplet.USE_ACTIVE_TEXTURE) gl.glActiveTexture(GL.GL_TEXTURE0);
	}

	public final RasterTexture bindRasterTexture(final GL2 gl,final MesonRaster raster,final boolean generateIndexed,final boolean useCompression,final IntMapper mapper,final int mapEntries,final boolean generateMipmaps) {
		// are we still being initted?
		if (raster.getPixels()==null) return null;
		enableActiveTexture(gl);
		// see if we already know about this one
		final String instance=raster.getInst();
		RasterTexture entity=(RasterTexture)resourceTable.get(instance);
		// Uploads again when the raster is unknown, when indexed data is requested outside static
		// mode, or when compressing a raster with per-pixel alpha while hasPixelAlphaFlag is set.
		if ((entity==null)||(generateIndexed&&!staticMode)||(raster.hasPixelAlpha()&&hasPixelAlphaFlag&&useCompression)) {
			if (entity==null) {
				if (REUSE_TEXTURES) entity=TextureCache.acquire(raster.getWidth(),raster.getHeight());
				if (entity==null) {
					entity=new RasterTexture();
				} else {
					entity.pixelChecksum=1L;
				}
				resourceTable.put(instance,entity);
			}
			entity.upload(gl,raster,useCompression,mapper,mapEntries,generateMipmaps);
		} else if (entity.lookupTexId!=-1) {
			// make sure this texture is bound to proper unit
    	gl.glActiveTexture(GL.GL_TEXTURE1);
    	gl.glEnable(GL2.GL_TEXTURE_1D);   
    	gl.glBindTexture(GL2.GL_TEXTURE_1D, entity.lookupTexId); // and finally, bind the colormap back in his texture unit!
    	gl.glTexParameterf(GL2.GL_TEXTURE_1D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
    	gl.glTexParameterf(GL2.GL_TEXTURE_1D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
    	gl.glTexParameterf(GL2.GL_TEXTURE_1D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
    	gl.glActiveTexture(GL.GL_TEXTURE0);
		}
		if (USE_LEPTON_SHADER) gl.glActiveTexture(GL.GL_TEXTURE0);
		gl.glBindTexture(GL.GL_TEXTURE_2D,entity.texId);
		if (USE_LEPTON_SHADER) this.updateActualBatchCount();
		return entity;
	}

	public static void updateActualBatchCount() {
		// Counts only changes of activeLightIndex, so repeated binds under the same light add
		// nothing.
		if (lastBatchCount!=activeLightIndex) {
			actualBatchCount++;
			lastBatchCount=activeLightIndex;
		}
	}

	public void clearTextureCache() {
		// we can get called before this graphics environment is completely setup..
		if (saveDrawable==null) return;
		renderQueue.clear();
		displayItemCount=0;
		releaseFrameResources();
		betaPasses.clear();
		// The table is walked with a long cursor that ends at -1. Every texture is queued in
		// deferredCommands before the table is cleared, so none of them is lost.
		long item=resourceTable.iterator();
		while (item!=-1) {
			final Object m=resourceTable.getValue(item);
			deferredCommands.add(m);
			item=resourceTable.advance(item);
		}
		resourceTable.clear();
		ready2=false;
		cachedIndices=null;
		lastFloorAlpha=-1f;
		if (projector!=null) projector.stopPresentation();
	}

	// utils
	private static final int nextPowerOfTwo(final int x) {
		// Smears the highest set bit of x-1 into every lower bit, then adds one. For x=100, v=99
		// becomes 127 and the result is 128; x=64 returns 64 itself. x=0 returns 0, and anything
		// above 2^30 overflows to a negative value.
		int v=(x-1);
		v=v|(v>>>1);
		v=v|(v>>>2);
		v=v|(v>>>4);
		v=v|(v>>>8);
		v=v|(v>>>16);
		return v+1;
	}

  public static final float perLayerAlpha(final float a,final int n) {
  	// Per-layer opacity such that n stacked layers reach opacity a: 1-(1-p)^n = a. For a=0.75, n=2
  	// this gives p=0.5, and two layers of 0.5 give 1-0.25 = 0.75. n must be positive.
  	return 1-(float)Math.pow(1-a,1/(double)n);
  }

	private static float roundUnlessExact(boolean exact, float value) {
		if (exact) {
			return value;
		}
		// The cast truncates toward zero, so negatives round toward zero: -1.7 becomes -1.
		return (int) (value + 0.5f);
	}

	private void uploadViaPixelBuffer(GL2 gl, int width, int height, int[] ab) {
		// glFinish drains earlier queued work so the timing covers only this upload.
		gl.glFinish();
		long time0 = blackboard.getTimeMicros();
		// The pixel buffer object is created once, on the first call.
		if (pixelBuffer[0] == 0) {
			gl.glGenBuffers(1, pixelBuffer, 0);
			System.out.println("Pixel Buffer Object ID=" + pixelBuffer[0]);
		}
		gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, pixelBuffer[0]);
		gl.glBufferData(GL2.GL_PIXEL_UNPACK_BUFFER, width * height * 4, IntBuffer.wrap(ab), GL2.GL_STREAM_DRAW);
		// With an unpack buffer bound, the last argument is a byte offset into that buffer, not client
		// memory.
		gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, width, height, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, 0L);
		// Unbinding is needed so later uploads from client arrays are not read as buffer offsets.
		gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, 0);
		long time1 = blackboard.getTimeMicros();
		System.out.println("copyTextureViaPBO " + width + "x" + height + " texSubImage time=" + (time1 - time0));
	}

	public static float logScaleTo128(float alpha) {
		// At or past 0.95 the log argument would not be positive.
		if (alpha > 0.95) {
			return 128;
		}
		// v reaches 1 when 0.95 - alpha falls to 50^-3. At alpha 0 it is about 0.0044, giving
		// roughly 0.56.
		double v = Math.log(0.95 - alpha) / (-3 * Math.log(50));
		if (v < 0.0)
			v = 0.0;
		if (v > 1.0)
			v = 1.0;
		return (float) (v * 128.0);
	}

	public static float logScaleTo800(float alpha) {
		if (alpha > 0.999) {
			return 800.0f;
		}
		double scale = 1.414;
		if (alpha > 0.93) {
			scale = 2;
		}
		if (alpha > 0.95) {
			scale = 3;
		}
		if (alpha > 0.97) {
			scale = 4;
		}

		// Later thresholds override earlier ones. At alpha 0.5: 1.414 * 0.0592 * 128 gives about
		// 10.7.
		double baseV = scale * Math.log(0.999 - alpha) / (-3 * Math.log(50));
		if (baseV < 0.0)
			baseV = 0.0;
		double v = baseV * 128;
		if (v < 1.0)
			v = 1.0;
		return (float) v;
	}

	public static float getMaterialScale(MaterialRuntime material) {
		float amount = 0.1f * (material.maxLevel - material.minLevel);
		if (material.smoothness > 0.95f) {
			// The factor equals 1 at smoothness 0.95, so the scale is continuous there, and falls
			// to 1/e at 1.0.
			amount *= (float) (Math.exp(20 * (1.0f - material.smoothness)) / 2.718281828459045);
		}
		return amount;
	}

	public static final int[] copyIntArray(int[] src, int[] dst) {
		// Callers must use the return value, since a new array replaces dst when lengths differ.
		if (dst == null || dst.length != src.length) {
			return src.clone();
		}
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	public static final float[] copyFloatArray(float[] src, float[] dst) {
		if (dst == null || dst.length != src.length) {
			return src.clone();
		}
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	public final void bindDefaultTexture(GL2 gl) {
		gl.glEnable(GL2.GL_TEXTURE_2D);
		if (textureIds[0]==0) {
			gl.glGenTextures(1, textureIds, 0);
			int[] abColor = new int[1];
			// The single texel is opaque white.
			abColor[0] = 0xFFFFFFFF;
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, textureIds[0]);
			gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA8, 1, 1, 0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(abColor));
			gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_REPEAT);
			gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_REPEAT);
			// Non-mipmap filters keep this single-level texture complete; the default minification
			// filter would require mip levels.
			gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
			gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		}
		else {
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, textureIds[0]);
		}

	}

	public void saveBGtexture(GL2 gl) {
		// A size change forces a new texture.
		if (backBufferTexture == 0 || bgWidth != getWidth() || bgHeight != getHeight()) {
			if (backBufferTexture != 0) {
				gl.glDeleteTextures(1, new int[] { backBufferTexture }, 0);
				GraphicMemoryTracker.instance.untrackTexture(backBufferTexture);
			}
			int[] is = new int[1];
			gl.glGenTextures(1, is, 0);
			backBufferTexture = is[0];
			bgWidth = getWidth();
			bgHeight = getHeight();
		}
		gl.glActiveTexture(GL2.GL_TEXTURE6);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, backBufferTexture);
		gl.glReadBuffer(BACK_BUFFER);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		gl.glCopyTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, 0, 0, getWidth(), getHeight(), 0);
		GraphicMemoryTracker.instance.trackTexture2D(gl, 0, getWidth(), getHeight(), 4, getClass());
		// Unit 0 is made active again so later binds do not land on unit 6.
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glEnable(GL2.GL_TEXTURE_2D);
	}

	public static int[] BGRAtoRGBA(int[] ints, int length) {
		int[] newImage = new int[length];
		for (int i = 0; i < length; i++) {
			int bgra = ints[i];
			// Alpha and green stay in place while the low and high bytes swap, e.g. 0xAA112233
			// becomes 0xAA332211. The mask makes the sign of the shift irrelevant.
			int b0 = (bgra & 0xff00ff00) | ((bgra & 0xff) << 16) | ((bgra >> 16) & 0xff);
			newImage[i] = b0;
		}
		return newImage;
	}

	public void build2DMipmaps(GL2 gl, int fmt0, int width, int height, int[] ab, String source, boolean forceReplace, boolean subImage) {
		boolean swapEnabled = MesonApplet.rgbaTextures;
		if (SIMULATE_SECOND_GEN_VOSK) {
			swapEnabled = false;
		}

		int fmt2 = GL2.GL_BGRA;
		if (swapEnabled) {
			fmt0 = GL2.GL_RGBA;
			fmt2 = GL2.GL_RGBA;
			ab = BGRAtoRGBA(ab, width * height);
		}

		int[] last = ab;
		int[] newImage = null;
		int lastW = width;
		int lastH = height;
		int w = 0;
		int h = 0;
		int[] out = new int[1];
		int nextW = width;
		int nextH = height;
		boolean lastShifted = false;

		// newImage is allocated once, sized for the first halving, and every later smaller step
		// reuses it.
		while (nextW > maxTextureSize) {
			nextW = nextW >> 1;
			w = lastW >> 1;
			lastShifted = true;
			if (nextH > maxTextureSize) {
				nextH = nextH >> 1;
				h = lastH >> 1;
				if (newImage == null) {
					newImage = new int[width * height / 4];
				}
				downsampleImage(last, lastW, newImage, w, h, 2, 2);
			} else {
				h = lastH;
				if (newImage == null) {
					newImage = new int[width * height / 2];
				}
				downsampleImage(last, lastW, newImage, w, h, 2, 1);
			}
			last = newImage;
			lastW = w;
			lastH = h;
		}

		while (nextH > maxTextureSize) {
			nextH = nextH >> 1;
			h = lastH >> 1;
			lastShifted = true;
			if (newImage == null) {
				newImage = new int[width * height / 2];
			}
			downsampleImage(last, lastW, newImage, w, h, 1, 2);
			last = newImage;
			lastH = h;
		}

		int level = 0;

		// Probe with a proxy texture and shrink the size until the driver accepts it
		for (;;) {
			// A proxy upload with null data allocates nothing. A reported width of 0 means the
			// driver rejected this size.
			gl.glTexImage2D(GL2.GL_PROXY_TEXTURE_2D, level, GL2.GL_RGBA8, nextW, nextH, 0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, null);
			gl.glGetTexLevelParameteriv(GL2.GL_PROXY_TEXTURE_2D, 0, GL2.GL_TEXTURE_WIDTH, out, 0);
			if (out[0] != 0) {
				break;
			}
			// Sizes above 512 snap to 512 first and then halve, and probing stops at 16.
			if (nextW > 512) {
				nextW = 512;
			} else {
				nextW = nextW >> 1;
			}
			if (nextH > 512) {
				nextH = 512;
			} else {
				nextH = nextH >> 1;
			}
			System.err.println(width + " x " + height + " texture " + source + " will not fit" + ".  Scaling down.");
			if (nextW <= 16 || nextH <= 16 || out[0] != 0) {
				break;
			}
		}

		final int baseLevel = 0;

		if (width != nextW || height != nextH) {
			if (lastShifted && w <= nextW && h <= nextH) {
				// glTexSubImage2D here needs texture storage already allocated at least this
				// large.
				if (REUSE_TEXTURES && !forceReplace) {
					gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, baseLevel, 0, 0, w, h, fmt2, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(newImage));
				} else {
					GraphicMemoryTracker.instance.trackTexture2D(gl, baseLevel, w, h, 4, getClass());
					gl.glTexImage2D(GL2.GL_TEXTURE_2D, baseLevel, fmt0, w, h, 0, fmt2, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(newImage));
				}
				level++;
			}
		} else {
			if (REUSE_TEXTURES && !forceReplace) {
				gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, baseLevel, 0, 0, width, height, fmt2, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(ab));
			} else {
				GraphicMemoryTracker.instance.trackTexture2D(gl, baseLevel, width, height, 4, getClass());
				gl.glTexImage2D(GL2.GL_TEXTURE_2D, baseLevel, fmt0, width, height, 0, fmt2, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(ab));
			}
			level++;
		}

		// Hardware generation replaces the software chain below.
		if (generateMipmaps && hardwareMipmaps) {
			gl.glGenerateMipmap(GL2.GL_TEXTURE_2D);
			GraphicMemoryTracker.instance.trackTexture2D(gl, level, (int) (w * 0.34), h, 4, getClass());
			return;
		}

		if (newImage == null) {
			newImage = new int[width * height / 4];
		}

		int stepW = 2;
		int stepH = 2;
		while (lastW > 1 || lastH > 1) {
			if (lastW > 1) {
				w = lastW >> 1;
			} else {
				stepW = 1;
			}
			if (lastH > 1) {
				h = lastH >> 1;
			} else {
				stepH = 1;
			}

			// When last and newImage are the same array this downsamples in place. That works
			// because each destination index is never past any source index a later pixel still
			// reads.
			downsampleImage(last, lastW, newImage, w, h, stepW, stepH);

			// Only levels no larger than the probed size are uploaded, and level advances only
			// then, so larger steps are computed but never reach the driver.
			if (w <= nextW && h <= nextH) {
				if (!subImage) {
					GraphicMemoryTracker.instance.trackTexture2D(gl, level, w, h, 4, getClass());
					gl.glTexImage2D(GL2.GL_TEXTURE_2D, level, fmt0, w, h, 0, fmt2, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(newImage, 0, w * h));
				} else {
					/*
					 * What we're asking for is a replacement texture so we should avoid reallocation
					 */
					gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, level, 0, 0, w, h, fmt2, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(newImage, 0, w * h));
				}

				level++;
			}

			last = newImage;
			lastW = w;
			lastH = h;
		}
	}

	private final void downsampleImage(int[] src, int lastW, int[] dst, int destW, int destH, int stepW, int stepH) {
		boolean h4f = stepW == 2 && stepH == 2;
		for (int y = 0; y < destH; y++) {
			// Source rows keep stride lastW; an odd last column or row is dropped.
			int offset0 = lastW * stepH * y;
			for (int x = 0; x < destW; x++) {
				int offset = offset0 + x * stepW;
				if (h4f) {
					int c0 = averagePixels(src[offset], src[offset + 1]);
					int c1 = averagePixels(src[offset + lastW], src[offset + lastW + 1]);
					dst[destW * y + x] = averagePixels(c0, c1);
				} else {
					if (stepW == 1) {
						dst[destW * y + x] = averagePixels(src[offset], src[offset + lastW]);
					} else {
						dst[destW * y + x] = averagePixels(src[offset], src[offset + 1]);
					}
				}
			}
		}
	}

	// Per-channel average of two packed 8-bit-per-channel pixels
	private final int averagePixels(int a, int b) {
		// Masking the low bit of every byte before the shift stops a bit from crossing into the
		// next channel, so all four channels average at once without carries; the result rounds
		// down. For example, 0x03 and 0x01 give (0x02 >>> 1) + 0x01 = 0x02.
		return ((((a ^ b) & 0xfefefefe) >>> 1)) + (a & b);
	}

	public byte[] getStat(char key, boolean keyLabels) {
		this.keyLabels = keyLabels;
		if (!editMode) {
			editMode = true;
			statModeOn = true;
			blurPass = true;
		}
		hideDetails = true;
		keyPressed(new KeyEvent(this, 0, 0, 0, 0, key));
		htmlMode = true;
		statBytes = null;
		// Returns only after another thread assigns statBytes; an interrupt does not end the wait.
		while (statBytes == null) {
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
			}
		}
		htmlStatsStream = null;
		return statBytes;
	}

	private final void drawInspectionOverlay(GL2 gl) {
		drawTableRow(gl, "2D INSPECTION MODE", "");
		int i = 0;
		int len = pendingRasters.size();
		// Only the last 60 entries are listed. pendingRasters and deferredEvents are read with the
		// same index.
		if (len > 60) {
			i = len - 60;
			drawTableRow(gl, "     . . .     ", "");
		}
		for (; i < len; i++) {
			if (i == frameIndex) {
				drawTableRow(gl, "-----Rendering starts here----", "------------");
			}
			String title = (String) pendingRasters.elementAt(i);
			String report = (String) deferredEvents.elementAt(i);
			drawTableRow(gl, i + ":" + title, report);
		}
		drawTableRow(gl, "         ", "");
		drawTableRow(gl, "TOTAL MegaPixels:", roundMegabytes(memoryScale) + "MP");
		drawTableRow(gl, "         ", "");
		drawTableRow(gl, "Actual FPS", roundToInt(fps) + "");
		// Ends a rendering pass the caller must already have begun.
		textRenderer.endRendering();
	}

	/**
	 * Draws the F12 statistics panel as label/value rows through the text renderer, and also
	 * writes them as an HTML table while htmlMode is set. The version check and freeze mode return
	 * early, before any rows are drawn.
	 */
	private final void drawStats(javax.media.opengl.GL2 gl, int batchCount, MesonScene softScene)
	{
		// Start the HTML stats page
		if (this.htmlMode && this.htmlStatsStream == null)
		{
			// The page is begun only when htmlMode is set and no stream exists yet. The closing
			// part at the end of this method requires the same stream to still be open.
			htmlStatsBuffer = new ByteArrayOutputStream();
			this.htmlStatsStream = new PrintStream(this.htmlStatsBuffer);
			htmlStatsStream.println("<html>");
			// The generated page reloads itself every second through its onload handler.
			htmlStatsStream.println("<body onload=setTimeout(\"window.location.reload()\",1000)>");
			htmlStatsStream.println("<script language=JavaScript>");
			htmlStatsStream.println("var submitImg = new Image();");
			htmlStatsStream.println("function submit( key )");
			htmlStatsStream.println("{");
			htmlStatsStream.println("    var req = 'stat?mode=advanced&key='+key;");
			htmlStatsStream.println("    submitImg.src = req;");
			htmlStatsStream.println("}");
			htmlStatsStream.println("function reload()");
			htmlStatsStream.println("{");
			htmlStatsStream.println("    alert('reload');");
			htmlStatsStream.println("    setTimeout(\"reload()\",1000);");
			htmlStatsStream.println("    window.location.reload();");
			htmlStatsStream.println("}");
			htmlStatsStream.println("</script>");
			htmlStatsStream.println("<table border=1>");
		}

		gl.glActiveTexture(javax.media.opengl.GL.GL_TEXTURE0);
		gl.glDisable(javax.media.opengl.GL.GL_TEXTURE_2D);
		gl.glColor4f(1, 1, 1, 1);

		if(!this.statModeOn)
		{
			// The text renderer is begun only when statModeOn is false. endRendering near the end
			// uses the same test, so the two calls stay paired.
			textRenderer.beginRendering(getWidth(), getHeight());
			// paletteIndex must stay within the five rows of paletteColors (0..4).
			textRenderer.setColor( this.paletteColors[this.paletteIndex][0], this.paletteColors[this.paletteIndex][1], this.paletteColors[this.paletteIndex][2], 1.0f );
		}

		String version = gl.glGetString(javax.media.opengl.GL.GL_VERSION);

		// This is a plain lexicographic string comparison of the version string. For example,
		// "1.3.1" sorts before "1.4" and turns the panel off.
		if (version.compareTo("1.4") < 0)
		{
			this.editMode = false;
			this.blurPass = false;
			System.err.println("F12 feature isn't supported in OpenGL " + version);
			return;
		}

		if (this.profilerOn)
		{
			System.out.println("\n");
		}

		int vpos = 300;

		double actual;
		double nonMTime;

		this.blackboard.getTimeMicros();

		this.renderStartMicros = this.blackboard.getTimeMicros();
		// The scissor box holds x, y, width and height. Text is placed from its right and top
		// edges.
		gl.glGetIntegerv(javax.media.opengl.GL.GL_SCISSOR_BOX, this.scissorBox, 0);
		// The panel starts 300 pixels left of the scissor box's right edge. For example, a box at
		// x 0 with width 1920 gives textX 1620.
		this.textX = this.scissorBox[0] + this.scissorBox[2] - vpos;

		// Panel on the left side
		if (this.debugTiming)
			this.textX = this.scissorBox[0] + 50;

		// 50 pixels below the top edge, because GL window coordinates grow upward from the bottom.
		this.textY = this.scissorBox[1] + this.scissorBox[3] - 50;

		if (MesonGLApplet.freezeMode)
		{
			// fps is still fed through mix while frozen, so the value keeps tracking once the
			// panel is shown again.
			this.fps = Blackboard.mix(this.fps, blackboard.frameRate);
			drawInspectionOverlay(gl);
			gl.glColor4f(1, 1, 1, 1);
			this.frameSkipped = true;
			return;
		}

		// Tick time minus the averaged frame time. It can go negative, so it is clamped to zero
		// below.
		nonMTime = roundHundreds(blackboard.tickTime - MesonScene.averageFrameMicros);

		if (softScene == null)
		{
			actual = 0d;
		}
		else
		{
			actual = roundHundreds(MesonScene.averageFrameMicros - MesonScene.averageSortMicros);
		}

		double a = roundHundreds(MesonScene.averageSortMicros);
		double b = roundHundreds(MesonRaster.rasterTime);
		double c = roundHundreds(this.elapsedTime2);

		if (MesonApplet.fastRendering)
			c = roundHundreds(this.elapsedTime2 - (MesonScene.averageFrameMicros - MesonScene.averageSortMicros));

		double d = roundHundreds(this.frameMicrosAverage);
		double e = roundHundreds(this.renderTimeAverage);

		double f = roundHundreds(this.gpuFrameAverage);
		// This value and the next are remainders of averaged times. The averages do not always add
		// up, so negative results are clamped to zero.
		double g = roundHundreds(this.frameTimeAverage - this.elapsedTime2 - this.frameMicrosAverage);

		if (g < 0)
		{
			g = 0;

		}
		double h = roundHundreds(this.renderTimeAverage - this.blackboard.tickTime - MesonRaster.rasterTime - this.frameTimeAverage);

		if (h < 0)
		{
			h = 0;
		}
		if (nonMTime < 0)
		{
			nonMTime = 0;
		}

		drawTableRow(gl, "GEOMETRY", "");

		// Counts above 1000 are shown rounded to the nearest hundred. For example, 12,345 is shown
		// as 12300.
		if (polyCount > 1000)
			drawTableRow(gl, "Rendered Poly Count", (int) Math.round(polyCount / 100.0) * 100 + "");
		else
			drawTableRow(gl, "Rendered Poly Count", polyCount + "");

		drawTableRow(gl, "Rendered Alpha Poly Count", " " + alphaPolyCount);

		if (MesonApplet.oskMode)
			drawTableRow(gl, "Triangle Batch Count", actualBatchCount + "/" + activeLightIndex);
		else
			drawTableRow(gl, "Triangle Batch Count", " " + activeLightIndex);

		if (this.measureGpuTime)
			drawTableRow(gl, "Rendered Pixels Count (3D)", roundHundreds(this.counter / 1000.0) + " MP");

		drawTableRow(gl, "TEXTURES", "");

		int hotspotCount = 0;

		// Get FastVector item
		FastVector contents = this.blackboard.getInstances("HotSpotRT");

		if (contents != null)
		{
			// Get size of HotSpotRT vector
			hotspotCount = contents.size();
		}

		if (MesonApplet.oskMode)
			drawTableRow(gl, "Hotspots/Rasters/LightMaps", " " + hotspotCount + "/" + this.displayItemCount + "/" + LitNormalCubeMap.cacheSize());
		else
			drawTableRow(gl, "Hotspots/Rasters/Lights", " " + hotspotCount + "/" + this.displayItemCount + "/" + indexCount);

		drawTableRow(gl, "Rasters/Textures Size", (totalMegabytes(false) + "/" + totalMegabytes(true)) + " MP");

		// Pixels are converted to 2^20-pixel units and truncated to one decimal. For example,
		// 3,500,000 pixels gives 3.33, then 33, then 3.3 MP.
		float cacheSize = (int) (((float) totalPixels / (1024 * 1024)) * 10) / 10f;
		drawTableRow(gl, "Loading textures Count/MPs", ((streamCount + "/"
				+ cacheSize + " MP")));

		float cSize4 = (int) (((float) totalRenderedTexturePixels / (1024 * 1024)) * 10) / 10f;
		drawTableRow(gl, "Rendered textures Count/MPs", ((renderedTextureCount + "/"
				+ cSize4 + " MP")));

		// These counters are cleared after each display, so every panel draw shows only what was
		// accumulated since the previous one.
		renderedTextureCount = totalRenderedTexturePixels = streamCount = totalPixels = 0;

        this.fps = Blackboard.mix(this.fps, blackboard.frameRate);

        drawTableRow(gl, "PERFORMANCE", "");

        drawTableRow(gl, "Actual FPS", roundToInt(this.fps) + "");

        if (this.benchmarkingMode)
        {
            // After a reset the benchmark waits a countdown of frames, 10 as set below, before
            // counting starts. The row reads "Starting" until the countdown reaches zero.
            if (this.benchmarkCountdown > 0)
            {
                --this.benchmarkCountdown;

                if (this.benchmarkCountdown == 0)
                {
                    this.benchmarkEnd = 0L;
                    drawTableRow(gl, "Benchmark ", "Started");
                }
                else
                {
                    drawTableRow(gl, "Benchmark ", "Starting");
                }
            }
            else
            {
                // benchmarkEnd counts panel draws since the start. The average is that count
                // divided by the seconds elapsed since benchmarkStart.
                ++this.benchmarkEnd;
                float benchtmarkTime = (blackboard.getTimeMicros() - this.benchmarkStart) / 1000000f;
                float m_benchMarkAverageFPS = this.benchmarkEnd / benchtmarkTime;
                drawTableRow(gl, "Benchmark Average FPS", roundToInt(m_benchMarkAverageFPS) + "");
            }
        }

        int activeClientCount = screenCastHandlersActiveCount();

        if (activeClientCount > 0)
        {
            drawTableRow(gl, "SCREENCASTING", "");

            drawTableRow(gl, "Screencasting FPS", MesonGLApplet.lastFrameIndex + "");
            drawTableRow(gl, "Active Clients Count", activeClientCount + "");
            String proto = (MesonApplet.screenCastOverHttp) ? "/HTTP" : "/TCP-IP";

            // SCREEN_CAST values 0 to 4 map to the mode names below. Any other value draws no mode
            // row.
            if (SCREEN_CAST == 0)
            {
                drawTableRow(gl, "Screencast Mode/Protocol", ("No Screencast"));
            }

            if (SCREEN_CAST == 1)
            {
                drawTableRow(gl, "Screencast Mode/Protocol", ("Primary" + proto));
            }

            if (SCREEN_CAST == 2)
            {
                drawTableRow(gl, "Screencast Mode/Protocol", ("Secondary" + proto));
            }

            if (SCREEN_CAST == 3)
            {
                drawTableRow(gl, "Screencast Mode/Protocol", ("Control" + proto));
            }

            if (SCREEN_CAST == 4)
            {
                drawTableRow(gl, "Screencast Mode/Protocol", ("Dialog" + proto));
            }

            drawTableRow(gl, "Screencast Encoding Quality", ScreenCastEncoder.loQuality + "/" + ScreenCastEncoder.hiQuality);
        }

        // Restart the benchmark when the number of clients changes
        if (this.benchmarkingMode && activeClientCount != this.lastScreenCastCount)
        {
            // A change in the number of active clients makes earlier frame rates incomparable. The
            // countdown, the frame count and the cache statistics all start over.
            this.benchmarkStart = -1L;
            this.benchmarkEnd = 0L;
            this.benchmarkCountdown = 10;

            PixelCache.resetStats();
        }

        // Updated after the comparison, so each change in the client count triggers exactly one
        // restart.
        this.lastScreenCastCount = activeClientCount;

        if (activeClientCount > 1)
        {
            // The cache hit rate is only shown with more than one client.
            drawTableRow(gl, "Inter Stream Cache Hits ", PixelCache.hitsPercent() + "%");
        }

        drawTableRow(gl, "CPU TIMING", "");

        drawTableRow(gl, "Model Loading Time", this.frameStartTime / 1000L + " ms");
        drawTableRow(gl, "Meson Tick (" + Blackboard.tickerCount + ")", nonMTime +  " ms");

        drawTableRow(gl, "Prepare Scene Time", (actual > 0f) ? actual + " ms" : (0.0 + " ms"));

        if (softScene != null)
        {
                if (MesonGLApplet.DEPTH_PEELING)
                {
                    // Reads depthPeelLayers whenever DEPTH_PEELING is set, so the peeler must
                    // exist by then.
                    int lastPass = this.depthPeelLayers.getLastPass();

                    if (MesonGLApplet.showGammaLayer == 0)
                    {
                        drawRow(gl, "Gamma Blending (" + lastPass + " pass" + ((lastPass == 1) ? "" : "es") + ")",
                                roundHundreds(this.gammaBlendAverage) + " ms", false);
                    }
                    else
                    {
                        drawRow(gl, "Gamma Blending (Pass " + MesonGLApplet.showGammaLayer + ")",
                                roundHundreds(this.gammaBlendAverage) + " ms", false);
                    }
                }
                else if (batchCount > 0 )
                {
                    if (MesonScene.forceBetaPass)
                    {
                        drawRow(gl, "Alpha Sort (geom.accel.)", roundHundreds(this.cpuAverage) + " ms", false);
                    }
                    else
                    {
                        // Reached only when batchCount > 0. It assumes betaPasses then holds at
                        // least one BatchState.
                        BatchState sinfo = ((BatchState) this.betaPasses.get(0));

                        drawRow(gl, "Beta Blending (" + sinfo.cacheKey + " pass" + ((batchCount == 1) ? "" : "es") + ((MesonScene.multiPass) ? ",opt.":"")
                                + ")", roundHundreds(this.cpuAverage) + " ms", false);
                    }
                }
                else
                {
                    drawTableRow(gl, "Alpha Sort (" + MesonScene.lastTaskCount + " core"+(MesonScene.lastTaskCount == 1 ? "" : "s")+") Time", a + " ms");
                }
        }

        drawTableRow(gl, "Set Rasters Time", b + " ms");
        drawTableRow(gl, "OpenGL 2D Download Time", roundHundreds(this.cumulativeAverage) + " ms");
        drawTableRow(gl, "OpenGL 3D Download Time", c + " ms");

        // Counts all registered handlers, not only the active clients counted above.
        if (MesonGLApplet.screenCastHandlers.size() > 0)
        {
            this.screencastAverage = Blackboard.mix(this.screencastAverage, this.screenCastMicros);
            drawTableRow(gl, "Screencasting Time", roundHundreds(this.screencastAverage) + " ms");
        }

        drawTableRow(gl, "Overhead Time", h + " ms");
        drawTableRow(gl, "TOTAL FRAME TIME", e + " ms");

        if (this.measureGpuTime)
        {
        	double value;
            drawTableRow(gl, "GPU TIMING", "");

            value = pre3DGpuTime + elapsedTime + frameTime;

            drawTableRow(gl, "Rendering 2D + Init", roundHundreds(value) + " ms");

            drawTableRow(gl, "Rendering Shadow Map", roundHundreds(this.shadowMapTime) + " ms");
            drawTableRow(gl, "Rendering Reflection", roundHundreds(this.reflectionTime) + " ms");

            drawTableRow(gl, "Rendering Floor", roundHundreds(this.lastTime) + " ms");

            // The blending row, and its share of the total, depends on frameCounter2: betaMode (1)
            // selects beta blending and defaultMode (2) selects gamma blending.
            if (this.frameCounter2 == betaMode)
                drawTableRow(gl, "Beta Blending", roundHundreds(this.avgFrameGpu) + " ms");

            if (this.frameCounter2 == defaultMode)
                drawTableRow(gl, "Gamma Blending", roundHundreds(this.gammaBlendTime) + " ms");

            drawTableRow(gl, "Rendering Scene", roundHundreds(this.sceneRenderTime) + " ms");

            // The GPU total adds the per-stage times shown above. The screencast and blending
            // parts are added below only when their rows are shown.
            double avg2 = shadowMapTime + reflectionTime + lastTime + sceneRenderTime + pre3DGpuTime + elapsedTime;

            if (MesonGLApplet.screenCastHandlers.size() > 0)
            {
                drawTableRow(gl, "Screencasting", roundHundreds(this.lightAngleY) + " ms");
                avg2 += this.lightAngleY;
            }

            if (this.frameCounter2 == betaMode)
                avg2 += this.avgFrameGpu;

            if (this.frameCounter2 == defaultMode)
                avg2 += this.gammaBlendTime;

            avg2 = roundHundreds(avg2);
            drawTableRow(gl, "TOTAL GPU TIME", avg2 + " ms");
        }

        drawTableRow(gl, "FEATURES", "");

        if (MesonApplet.oskMode)
        {
        	drawTableRow(gl, "vOSK-MT", "ON");
        	drawTableRow(gl, "Fast Rendering", (MesonApplet.fastRendering ? "Active" : (ALLOW_FAST_RENDERING ? "ON" : "OFF")));        	
            drawTableRow(gl, "Multi-sampling ", (asyncRender) ? "ON" : "OFF");
            drawTableRow(gl, "Glow (F6)", glowEnabled ? "ON" : "OFF");
            drawTableRow(gl, "Skip Occluded Rasters (%)", autoRefresh ? "ON" : "OFF");
            drawTableRow(gl, "Object-Material Culling(^)", OM_CULLING ? "ON" : "OFF");
            drawTableRow(gl, "Fake Dirty 2D Detection(*)", DETECT_FAKE_ISDIRTY ? "ON" : "OFF");
        }

        // "Not Avail." without a GLSL shader. Otherwise generateMipmaps decides ON or OFF.
        drawTableRow(gl, "GLSL shader (S)", this.glslShader != null ? this.generateMipmaps ? "ON" : "OFF" : "Not Avail.");

        boolean fS = this.asyncEnabled;

        drawTableRow(gl, "Floor Reflection (R)", glslShader != null ? (this.hasShadows() ? "ON" : "OFF")
                : ("Not Avail."));

        if (MesonApplet.oskMode && this.hasShadows())
        {
            drawTableRow(gl, "Floor Reflection Alpha", ((this.bgOverlay == null) ? 0f
                                                              : this.bgOverlay[3]) + "");
            drawTableRow(gl, "Floor Reflection Max Y", this.floorReflectionFadeEnd + "");
        }

        drawTableRow(gl, "Reflection Blur (U)", (glslShader != null) ? ((isAti) ? ("Not Avail.")
                : (REFLECTION_BLUR ? "ON" : "OFF")) : ("Not Avail."));

        if (isAti)
        {
            drawTableRow(gl, "Self Shadows (H)", "Not Avail.");
            drawTableRow(gl, "Floor Shadows (F)", "Not Avail.");
        }
        else
        {
            drawTableRow(gl, "Self Shadows (H)", (glslShader != null) ? (this.hiddenLayers ? "ON"
                                                                                 : "OFF") : ("Not Avail."));
            drawTableRow(gl, "Floor Shadows (F)", (glslShader != null) ? (this.fastShadowRequested
                    ? "ON" : "OFF") : ("Not Avail."));
        }

        if (!MesonApplet.oskMode)
            drawTableRow(gl, "Floor Texture (T)", glslShader != null ? floorTextured ? "ON"
                    : "OFF" : "Not Avail.");

        if(softScene != null)
        	drawTableRow(gl, "Geometry Acceleration (Y)", MesonScene.useAcceleration ? "ON" : "OFF");

        drawTableRow(gl, "Render Alpha Only (@)", RENDER_ALPHA_ONLY ? "ON" : "OFF");
        drawTableRow(gl, "Render Opaque Only (#)", RENDER_OPAQUE_ONLY ? "ON" : "OFF");

        drawTableRow(gl, "Touch Feedback (E)", USE_TOUCHEFFECT ? "ON" : "OFF");

        drawTableRow(gl, "TOOLS", "");

        drawTableRow(gl, "2D Inspection (F11)", MesonGLApplet.freezeMode ? "ON" : "OFF");

        drawTableRow(gl, "Fragment Shader(M)", this.USE_LEPTON_SHADER ? "Lepton" : "Meson");
        drawTableRow(gl, "Deferred shading(A)", SceneRenderable.shaderPassEnabled ? "ON" : "OFF");
        drawTableRow(gl, "Common Elements Array(N)", USE_COMMON_ELEMENT_ARRAY
                ? "ON"
                : "OFF");

        drawTableRow(gl, "Show 2D (Z)", TEST_NO_2D ? "OFF" : "ON");

        drawTableRow(gl, "Show 3D (o)", TEST_NO_3D ? "OFF" : "ON");
        drawTableRow(gl, "Benchmarking (B)", this.benchmarkingMode ? "ON" : "OFF");

        if (!MesonApplet.oskMode)
        {
            drawTableRow(gl, "Wireframe Mode (W)", this.dirty ? "ON" : "OFF");

            if (MesonGLApplet.ENABLE_WHITEBOARD_MODE)
                drawTableRow(gl, "Whiteboard Mode (D)", this.whiteboardMode ? "ON" : "OFF");
        }

        if (!this.isAti && !MesonApplet.oskMode)
        {
            if (this.gammaPending)
            {
            	drawTableRow(gl, "Show GPU Time (G)", this.measureGpuTime ? "ON" : "OFF");
            }
            drawTableRow(gl, "Show Video Memory Stat (V)", verboseLog ? "ON" : "OFF");
        }

        drawTableRow(gl, "XXX (X)", XXX ? "ON" : "OFF");
        drawTableRow(gl, "QQQ (Q)", QQQ ? "ON" : "OFF");

        drawTableRow(gl, "CONTROL KEYS", "");

        if (MesonGLApplet.DEPTH_PEELING)
        {
            drawTableRow(gl, "Show Depth Peeling Layers", ">,<");
        }
        drawTableRow(gl, "Change Text Color", "C");
        drawTableRow(gl, "Put F12 Panel on the Left", "L");
        drawTableRow(gl, "Print Report", "P");

        int[] memInfo = new int[1];

        drawTableRow(gl, "HARDWARE", "");

        if (MesonGLApplet.IS_OTHER_OS && MesonApplet.oskMode)
        {
            // Re-read the frequencies every 60 frames
            this.hardwarePollCounter %= 60;

            // A zero cpuFreq also forces a read, covering the first draw.
            if (this.hardwarePollCounter == 0 || this.cpuFreq == 0)
            {
                this.cpuFreq = readFrequencyFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_cur_freq");
                this.gpuFreqCurr = readFrequencyFile("/sys/class/drm/card0/gt_cur_freq_mhz");
                this.gpuFreqMax = readFrequencyFile("/sys/class/drm/card0/gt_max_freq_mhz");
            }

            drawTableRow(gl, "CPU Frequency ", (this.cpuFreq / 10000)
                + " Mhz");

            drawTableRow(gl, "GPU Freq. (curr/max) Mhz", this.gpuFreqCurr
                + "/" + this.gpuFreqMax);

            this.hardwarePollCounter++;
        }

        drawTableRow(gl, this.glVendor, " ");
        drawTableRow(gl, this.glRenderer, " ");

        String sysId = System.getProperty("meson.sysid");
        if (sysId != null)
        	drawTableRow(gl, "SysID", sysId);

        if (SCREEN_CAST != 0){
			// An interface enumeration failure shows "Unknown" instead of stopping the panel.
			try
			{				
				Enumeration<NetworkInterface> faces = NetworkInterface.getNetworkInterfaces();
				while (faces.hasMoreElements())
				{
					NetworkInterface network = faces.nextElement();

					Enumeration<InetAddress> addrs = network.getInetAddresses();
					while (addrs.hasMoreElements())
					{
						InetAddress addr = addrs.nextElement();

						// InetAddress.toString gives "hostname/address", so it begins with "/"
						// when no host name is held. substring(1) removes that first character.
						String ipaddress = addr.toString();
						if (!ipaddress.equals("/127.0.0.1"))
						{
							drawTableRow(gl, "IP Address", ipaddress.substring(1) + ":"
									+ RenderServer.port);
						}
					}
				}
			}
			catch (SocketException exception)
			{
				drawTableRow(gl, "IP Address", "Unknown");
			}
		}

        if (verboseLog)
        {

            if (!this.isAti)
            {
		            // Each query overwrites memInfo[0]. The values are divided by 1024 for display
		            // with an "M" suffix, except the eviction count, which is shown as is.
		            gl.glGetIntegerv(0x9047, memInfo, 0);
		            drawTableRow(gl, "Dedicated Video Memory", memInfo[0] / 1024 + "M");
		            gl.glGetIntegerv(0x9048, memInfo, 0);
		            drawTableRow(gl, "Available Video Memory", memInfo[0] / 1024 + "M");
		            gl.glGetIntegerv(0x9049, memInfo, 0);
		            drawTableRow(gl, "Currently Avail. Video Memory", memInfo[0] / 1024 + "M" );
		            gl.glGetIntegerv(0x904A, memInfo, 0);
		            drawTableRow(gl, "Eviction Count", memInfo[0] + "");
		            gl.glGetIntegerv(0x904B, memInfo, 0);
		            drawTableRow(gl, "Evicted Video Memory", memInfo[0] / 1024 + "M");
            }

            if (this.isAti)
            {
                // GL_TEXTURE_FREE_MEMORY_ATI
                gl.glGetIntegerv(0x87FC, memInfo, 0);

                drawTableRow(gl, "Free Video Memory", memInfo[0] / 1024 + "M");
            }
        }

        drawTableRow(gl, "SOFTWARE", "");
        drawTableRow(gl, "OpenGL " + this.glVersion, " ");

        double free = Runtime.getRuntime().freeMemory();
        double total = Runtime.getRuntime().totalMemory();
        // Used heap is the allocated total minus its free part, truncated to whole megabytes.
        double used = total - free;
        drawTableRow(gl, "Java Heap Size (F10)", (int) (used / 1024d / 1024d) + "M");

        if (GraphicMemoryTracker.instance.isEnabled())
        {
            // Buffer and texture bytes are added first and then divided down to megabytes with
            // integer division.
            drawTableRow(gl,
                         "Used Graphic Memory",
                         (GraphicMemoryTracker.instance.getBufferBytes()
                                                   + GraphicMemoryTracker.instance
                                                                               .getTextureBytes())
                             / 1024 / 1024 + "M");
        }

        if (!hideDetails)
        {
            // gridMode selects which tuning set is shown. coarseSteps[0..3] are the TF rows, and
            // colorTable[0] and [4..7] plus floorSize are the glow rows.
            if (this.gridMode)
            {
                drawTableRow(gl, "TF Time (F1-Ins/Del)", this.coarseSteps[0] + "");
                drawTableRow(gl, "TF Radius (F2-Ins/Del)", this.coarseSteps[1] + "");
                drawTableRow(gl, "TF Dist Y (F3-Ins/Del)", this.coarseSteps[2] + "");
                drawTableRow(gl, "TF Intensity (F4-Ins/Del)", this.coarseSteps[3] + "");
            }
            else
            {
                drawTableRow(gl, "Glow Intensity (F1-Ins/Del)", this.colorTable[0] + "");

                drawTableRow(gl, "Glow Center X (F2-Ins/Del)", this.colorTable[4] + "");
                drawTableRow(gl, "Glow Center Y (F3-Ins/Del)", this.colorTable[5] + "");
                drawTableRow(gl, "Glow Radius X (F4-Ins/Del)", this.colorTable[6] + "");
                drawTableRow(gl, "Glow Radius Y (F5-Ins/Del)", this.colorTable[7] + "");
                drawTableRow(gl, "Glow DEGRADE (F7-Ins/Del)", this.floorSize + "");
            }


        }

        // Times this method's own drawing from renderStartMicros. The averaged result is
        // subtracted when the remainder above is derived on the next draw.
        this.frameMicrosAverage = Blackboard.mix(this.frameMicrosAverage, this.blackboard.getTimeMicros()
                - this.renderStartMicros);

        // profilerOn only lasts for one panel draw.
        this.profilerOn = false;

        if (!statModeOn)
        {
            this.textRenderer.endRendering();
        }

        if (this.gammaFlag && softScene != null)
        {
            System.out.println("Model loading time: " + this.frameStartTime / 1000L + " ms");
            this.gammaFlag = false;
        }

        this.frameSkipped = true;

        // Finish the HTML stats page
        if (this.htmlMode && this.htmlStatsStream != null)
        {
            htmlStatsStream.println("</table>");

            if (!keyLabels)
            {
                htmlStatsStream.println("<center><a href=stat onclick=reload()>Reload Periodically</a>&nbsp;");
                htmlStatsStream.println("<a href=stat?mode=advanced>Switch to Advanced Mode</a>");
            }
            else
            {
                htmlStatsStream
                    .println("<center><a href=stat?mode=advanced onclick=reload()>Reload Periodically</a>&nbsp;");
                htmlStatsStream.println("<a href=stat>Switch to View Only Mode</a>");
            }

            htmlStatsStream.println("</body>");
            htmlStatsStream.println("</html>");

            this.htmlStatsStream.close();
            this.statBytes = htmlStatsBuffer.toByteArray();
            // Clearing htmlMode means later draws stop writing HTML until it is set again.
            this.htmlMode = false;

            if (this.hideDetails)
            {
                if (!this.benchmarkingMode && this.statModeOn)
                {
                    this.editMode = false;
                    this.statModeOn = false;
                    this.blurPass = false;
                }

                this.hideDetails = false;
            }

        }

        // Resets the current colour so later drawing starts from opaque white.
        gl.glColor4f(1, 1, 1, 1);
    }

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
            RasterTexture entry = (RasterTexture) this.resourceTable.getValue(resourcePtr);
            // Image entries are scaled by 1.32 before the flag test, so the factor only ever
            // affects the image total.
            float bytes = entry.texWidth * entry.texHeight;
            if (entry.mipmapped)
                bytes *= 1.32F;
            if (entry.mipmapped == isImage)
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
            try {
                os.write(jpegData);
            } finally {
                os.close();
            }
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
        } else if (MesonApplet.fullFrameMode && this.pdfViewer != null && this.pdfViewer.isOpen()) {
            screenX = (int) (x * presentedWidth(true));
            screenY = (int) (y * presentedHeight(true));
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
        // When isLockedByOther returns true, the request is dropped and no mouse state changes.
        if (ServerLock.isLockedByOther(request, down)) {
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
            } else if (MesonApplet.fullFrameMode && this.pdfViewer != null && this.pdfViewer.isOpen()) {
                screenX = (int) (x * presentedWidth(true));
                screenY = (int) (y * presentedHeight(true));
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
                invokeMethod(awtMethod, this, new Object[]{new Double(x), new Double(y), new Boolean(down)});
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
            try {
                fos.write(jpegData);
            } finally {
                fos.close();
            }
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
            try {
                fos.write(pngData);
            } finally {
                fos.close();
            }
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
        return param0.hasPixelAlphaFlag;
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
        return toolbarHidden;
    }

    public static ControlLayout getDisplayOptions() {
        return clientSideToolbar;
    }

    public static boolean isCaptureActive(MesonGLApplet param0) {
        return param0.whiteboardMode;
    }

    public static boolean isGlowEnabled() {
        return glowEnabled;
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
        return param0.elapsedTime2 = param1;
    }

    public static double getElapsedTime(MesonGLApplet param0) {
        return param0.elapsedTime2;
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
        return param0.hasPixelAlphaFlag = param1;
    }

    public static char setKeyChar(MesonGLApplet param0, char param1) {
        return param0.alphaMask = param1;
    }

    public static boolean isTimingActive(MesonGLApplet param0) {
        return param0.measureGpuTime;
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
        return param0.measureGpuTime = param1;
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

  /**
   * Stores the caller's array itself, not a copy. The other array setters below do the same.
   */
  public static int[] setPixelIndices(MesonGLApplet applet, int[] pixelIndices) {
    applet.pixelIndices = pixelIndices;
    return pixelIndices;
  }

  public static boolean isFramebufferReady() {
    return forceRedraw;
  }

  public static boolean setFramebufferReady(boolean framebufferReady) {
    MesonGLApplet.forceRedraw = framebufferReady;
    return framebufferReady;
  }

  public static int[] getCachedTextureIds(MesonGLApplet applet) {
    return applet.cachedTextureIds;
  }

  public static int[] setCachedTextureIds(MesonGLApplet applet, int[] cachedTextureIds) {
    applet.cachedTextureIds = cachedTextureIds;
    return cachedTextureIds;
  }

  public static DepthPeeler setDepthPeelLayers(MesonGLApplet applet, DepthPeeler depthPeelLayers) {
    applet.depthPeelLayers = depthPeelLayers;
    return depthPeelLayers;
  }

  public static ShaderProgram getBlurShader(MesonGLApplet applet) {
    return applet.blurShader;
  }

  public static int setFrameCounter2(MesonGLApplet applet, int frameCounter2) {
    applet.indexCount = frameCounter2;
    return frameCounter2;
  }

  public static float[] getFloatBuffer(MesonGLApplet applet) {
    return applet.floatBuffer;
  }

  public static boolean isDirty(MesonGLApplet applet) {
    return applet.dirty;
  }

  public static boolean accessIsResized(MesonGLApplet applet) {
    return applet.hasFloorReflection();
  }

  public static int setFrameCounter(MesonGLApplet applet, int frameCounter) {
    applet.frameCounter2 = frameCounter;
    return frameCounter;
  }

  public static int getDefaultMode() {
    return defaultMode;
  }

  public static boolean setMultisampleEnabled(MesonGLApplet applet, boolean multisampleEnabled) {
    applet.multisampleEnabled = multisampleEnabled;
    return multisampleEnabled;
  }

  public static double setTimingPrevRaw(MesonGLApplet applet, double timingPrevRaw) {
    applet.gammaBlendAverage = timingPrevRaw;
    return timingPrevRaw;
  }

  public static double getTimingPrevRaw(MesonGLApplet applet) {
    return applet.gammaBlendAverage;
  }

  public static Blackboard getBlackboard27(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static int getModeOne() {
    return betaMode;
  }

  public static int setLastBoardIndex(MesonGLApplet applet, int lastBoardIndex) {
    applet.lastBoardIndex = lastBoardIndex;
    return lastBoardIndex;
  }

  public static int getLastBoardIndex(MesonGLApplet applet) {
    return applet.lastBoardIndex;
  }

  public static Blackboard getBlackboard28(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static double setTimingTotal(MesonGLApplet applet, double timingTotal) {
    applet.cpuAverage = timingTotal;
    return timingTotal;
  }

  public static double getTimingTotal(MesonGLApplet applet) {
    return applet.cpuAverage;
  }

  public static Blackboard getBlackboard29(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard30(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static int getIdleFrameCount() {
    return idleFrameCount;
  }

  public static long setFrameStartMicros(MesonGLApplet applet, long frameStartMicros) {
    applet.frameStartMicros = frameStartMicros;
    return frameStartMicros;
  }

  public static Blackboard getBlackboard31(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static long setFrameStartTime(MesonGLApplet applet, long frameStartTime) {
    applet.frameStartTime = frameStartTime;
    return frameStartTime;
  }

  public static Blackboard getBlackboard32(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static ProjectorView getProjector(MesonGLApplet applet) {
    return applet.projector;
  }

  public static Blackboard getBlackboard33(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard34(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static boolean isRenderFlag() {
    return freezeMode;
  }

  public static boolean isAnimating(MesonGLApplet applet) {
    return applet.benchmarkFlag;
  }

  public static float setFadeTime(MesonGLApplet applet, float fadeTime) {
    applet.fadeTime = fadeTime;
    return fadeTime;
  }

  public static boolean setStatusFlag(MesonGLApplet applet, boolean statusFlag) {
    ((MesonApplet) applet).needsRepaint = statusFlag;
    return statusFlag;
  }

  public static int getBenchmarkCountdown(MesonGLApplet applet) {
    return applet.benchmarkCountdown;
  }

  public static long getBenchmarkStart(MesonGLApplet applet) {
    return applet.benchmarkStart;
  }

  public static long setBenchmarkStart(MesonGLApplet applet, long benchmarkStart) {
    applet.benchmarkStart = benchmarkStart;
    return benchmarkStart;
  }

  public static Blackboard getBlackboard35(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static float getLastFloorAlpha(MesonGLApplet applet) {
    return applet.lastFloorAlpha;
  }

  public static float setLastFloorAlpha(MesonGLApplet applet, float lastFloorAlpha) {
    applet.lastFloorAlpha = lastFloorAlpha;
    return lastFloorAlpha;
  }

  /**
   * The division is done in double and narrowed back to float, and the result is both stored and
   * returned. For example, 0.8 / 2.0 stores 0.4, and a field still at its starting -1 gives -0.5.
   * A divisor of 0 stores an infinity, or NaN when the field is 0.
   */
  public static float divideLastFloorAlpha(MesonGLApplet applet, double divisor) {
    return applet.lastFloorAlpha = (float) (applet.lastFloorAlpha / divisor);
  }

  public static float setCameraOffsetX(MesonGLApplet applet, float cameraOffsetX) {
    applet.cameraOffsetX = cameraOffsetX;
    return cameraOffsetX;
  }

  public static float setCameraOffsetZ(MesonGLApplet applet, float cameraOffsetZ) {
    applet.cameraOffsetZ = cameraOffsetZ;
    return cameraOffsetZ;
  }

  public static float setCameraOffsetTilt(MesonGLApplet applet, float cameraOffsetTilt) {
    applet.cameraOffsetTilt = cameraOffsetTilt;
    return cameraOffsetTilt;
  }

  public static float setCameraOffsetY(MesonGLApplet applet, float cameraOffsetY) {
    applet.cameraOffsetY = cameraOffsetY;
    return cameraOffsetY;
  }

  public static float getCameraOffsetTilt(MesonGLApplet applet) {
    return applet.cameraOffsetTilt;
  }

  public static float getCameraOffsetY(MesonGLApplet applet) {
    return applet.cameraOffsetY;
  }

  public static boolean isDrawShadows() {
    return frameReady;
  }

  public static boolean accessHasShadows(MesonGLApplet applet) {
    return applet.hasShadows();
  }

  public static boolean isRegistryEnabled() {
    return debugMode;
  }

  public static int getBackBufferTexture(MesonGLApplet applet) {
    return applet.backBufferTexture;
  }

  public static float accessLerp(MesonGLApplet applet, float f, float f1, float f2) {
    return applet.lerp(f, f1, f2);
  }

  public static float getAmbientLevel() {
    return ambientLevel;
  }

  public static FrameBufferObject getBackgroundProgram(MesonGLApplet applet) {
    return applet.backgroundProgram;
  }

  public static FrameBufferObject getActiveProgram(MesonGLApplet applet) {
    return applet.activeProgram;
  }

  public static FrameBufferObject getBgShader(MesonGLApplet applet) {
    return applet.bgShader;
  }

  public static void accessRenderTexture(MesonGLApplet applet, GL2 gl, int i) {
    applet.renderTexture(gl, i);
  }

  public static int[] getIndexArray(MesonGLApplet applet) {
    return applet.floorTextureIds;
  }

  public static int[] setIndexArray(MesonGLApplet applet, int[] indexArray) {
    applet.floorTextureIds = indexArray;
    return indexArray;
  }

  public static int setLastIndexA(MesonGLApplet applet, int lastIndexA) {
    applet.lastIndexA = lastIndexA;
    return lastIndexA;
  }

  public static int setLastIndexB(MesonGLApplet applet, int lastIndexB) {
    applet.lastIndexB = lastIndexB;
    return lastIndexB;
  }

  public static int getLastIndexA(MesonGLApplet applet) {
    return applet.lastIndexA;
  }

  public static int getLastIndexB(MesonGLApplet applet) {
    return applet.lastIndexB;
  }

  public static float getCameraOffsetX(MesonGLApplet applet) {
    return applet.cameraOffsetX;
  }

  public static float getCameraOffsetZ(MesonGLApplet applet) {
    return applet.cameraOffsetZ;
  }

  public static int[] getVertexIds(MesonGLApplet applet) {
    return applet.vertexIds;
  }

  public static int getLastViewWidth(MesonGLApplet applet) {
    return applet.lastViewWidth;
  }

  public static int getLastViewHeight(MesonGLApplet applet) {
    return applet.lastViewHeight;
  }

  public static int[] setVertexIds(MesonGLApplet applet, int[] vertexIds) {
    applet.vertexIds = vertexIds;
    return vertexIds;
  }

  public static SampleTexture getShadowHelper(MesonGLApplet applet) {
    return applet.shadowHelper;
  }

  public static SampleTexture setShadowHelper(MesonGLApplet applet, SampleTexture shadowHelper) {
    applet.shadowHelper = shadowHelper;
    return shadowHelper;
  }

  public static int setLastViewWidth(MesonGLApplet applet, int lastViewWidth) {
    applet.lastViewWidth = lastViewWidth;
    return lastViewWidth;
  }

  public static int setLastViewHeight(MesonGLApplet applet, int lastViewHeight) {
    applet.lastViewHeight = lastViewHeight;
    return lastViewHeight;
  }

  public static float getCameraPitch(MesonGLApplet applet) {
    return applet.cameraDistance;
  }

  public static float getCameraYaw(MesonGLApplet applet) {
    return applet.cameraPitch;
  }

  public static float[] getCameraParams(MesonGLApplet applet) {
    return applet.cameraParams;
  }

  public static FrameBufferObject getSharedFrameBuffer() {
    return sharedFrameBuffer;
  }

  /**
   * Static, so one frame buffer is shared by all applets, and replacing it affects every instance.
   */
  public static FrameBufferObject setSharedFrameBuffer(FrameBufferObject frameBuffer) {
    sharedFrameBuffer = frameBuffer;
    return frameBuffer;
  }

  public static boolean isClipEnabled() {
    return asyncRender;
  }

  public static int[] getCachedIndices(MesonGLApplet applet) {
    return applet.cachedIndices;
  }

  public static int getCachedIndexCount(MesonGLApplet applet) {
    return applet.cachedIndexCount;
  }

  public static int[] setCachedIndices(MesonGLApplet applet, int[] cachedIndices) {
    applet.cachedIndices = cachedIndices;
    return cachedIndices;
  }

  public static int setCachedIndexCount(MesonGLApplet applet, int cachedIndexCount) {
    applet.cachedIndexCount = cachedIndexCount;
    return cachedIndexCount;
  }

  public static Blackboard getBlackboard36(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard37(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard38(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard39(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard40(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static PdfViewer getInputBlocker(MesonGLApplet applet) {
    return applet.pdfViewer;
  }

  public static FastVector getOnTopImages() {
    return onTopImages;
  }

  public static Blackboard getBlackboard41(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static boolean isCursorVisible(MesonGLApplet applet) {
    return applet.hasSceneAnimation;
  }

  public static DitheredLightMap getPostProcessor(MesonGLApplet applet) {
    return applet.postProcessor;
  }

  public static DitheredLightMap setPostProcessor(MesonGLApplet applet, DitheredLightMap postProcessor) {
    applet.postProcessor = postProcessor;
    return postProcessor;
  }

  public static int setBackBufferTexture(MesonGLApplet applet, int backBufferTexture) {
    applet.backBufferTexture = backBufferTexture;
    return backBufferTexture;
  }

  public static double getCurrentTime1(MesonGLApplet applet) {
    return ((MesonApplet) applet).screenRotation;
  }

  public static double getCurrentTime2(MesonGLApplet applet) {
    return ((MesonApplet) applet).screenRotation;
  }

  public static double getCurrentTime3(MesonGLApplet applet) {
    return ((MesonApplet) applet).screenRotation;
  }

  public static double getCurrentTime4(MesonGLApplet applet) {
    return ((MesonApplet) applet).screenRotation;
  }

  public static double getCurrentTime5(MesonGLApplet applet) {
    return ((MesonApplet) applet).screenRotation;
  }

  public static boolean isEnabledFlag1(MesonGLApplet applet) {
    return ((MesonApplet) applet).letterbox;
  }

  public static int getViewHeight1(MesonGLApplet applet) {
    return ((MesonApplet) applet).letterboxY;
  }

  public static float getViewScale1(MesonGLApplet applet) {
    return ((MesonApplet) applet).letterboxScale;
  }

  public static int getViewHeight2(MesonGLApplet applet) {
    return ((MesonApplet) applet).letterboxY;
  }

  public static float getViewScale2(MesonGLApplet applet) {
    return ((MesonApplet) applet).letterboxScale;
  }

  public static int getViewWidth1(MesonGLApplet applet) {
    return ((MesonApplet) applet).letterboxX;
  }

  public static float getViewScale3(MesonGLApplet applet) {
    return ((MesonApplet) applet).letterboxScale;
  }

  public static int getViewWidth2(MesonGLApplet applet) {
    return ((MesonApplet) applet).letterboxX;
  }

  public static float getViewScale4(MesonGLApplet applet) {
    return ((MesonApplet) applet).letterboxScale;
  }

  public static boolean isEnabledFlag2(MesonGLApplet applet) {
    return ((MesonApplet) applet).letterbox;
  }

  public static Blackboard getBlackboard42(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard43(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard44(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard45(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard46(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard47(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static float accessRoundUnlessExact(boolean z, float f) {
    return roundUnlessExact(z, f);
  }

  public static RenderServer getFboManager() {
    return fboManager;
  }

  /**
   * lightLevel is static, so the value applies to all applets.
   */
  public static float setLightLevel(float lightLevel) {
    MesonGLApplet.lightBlend = lightLevel;
    return lightLevel;
  }

  public static Blackboard getBlackboard48(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard49(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard50(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard51(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard52(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard53(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard54(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard55(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard56(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard57(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard58(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard59(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard60(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard61(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard62(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard63(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard64(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard65(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard66(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard67(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard68(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard69(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

    /**
     * Holds the parameters of one raster sprite draw
     */
    private class SpriteDraw {
      /**
       * Non-static inner class, so every instance reads fsaaLevel and the blackboard of its
       * enclosing applet. configure overwrites every field on each call except updateVideo,
       * playVideo and video, which keep their values while the raster stays the same.
       */
      public MesonRaster raster;
      public float x;
      public float y;
      public float rotation;
      public float scale;
      public float texScale;
      public int alpha;
      public MesonRaster otherRaster;
      public boolean ninePatch;
      public int[] clipRect;
      public boolean smoothing;
      public boolean cacheFlag;
      public boolean updateVideo;
      public boolean playVideo;
      public KVCJarReader video;

      public SpriteDraw() {}

      /**
       * Stores the given draw parameters and refreshes the raster's blackboard flags
       */
      public final void configure(MesonRaster r, float x, float y, float rot, float scale,
        float texScale, int alpha, MesonRaster cmp, boolean nine, int[] clipRect)
      {
        // the video lookup below is only redone when the raster changes
        boolean skip = this.raster == r;

        // skip has to be taken before this assignment overwrites raster. r must be non-null, since
        // getInst() is called on it below on every path.
        this.raster = r;
        this.x = x;
        this.y = y;
        this.rotation = rot;
        this.scale = scale;
        this.texScale = texScale;
        this.alpha = alpha;
        this.otherRaster = cmp;
        this.ninePatch = nine;
        // The clip array is kept by reference, not copied, so later changes the caller makes to it
        // show up in this draw.
        this.clipRect = clipRect;

        // fsaaLevel is tested first, so with no FSAA the subpixelPosition entry is never read and
        // smoothing is always false.
        smoothing = MesonGLApplet.this.fsaaLevel > 0 && getBlackboard36(MesonGLApplet.this).getGlobal(r.getInst() +
          ".subpixelPosition", String.class) == "true";

        // Read on every call, unlike the video flags below, so a dirtyBits change takes effect
        // even when the same raster is drawn again.
        cacheFlag = getBlackboard37(MesonGLApplet.this).getGlobal(r.getInst() +
          ".dirtyBits", String.class) == "_SELF";

        if(!skip)
        {
          // Reached only when the raster differs from the previous call. Repeated draws of the
          // same raster reuse updateVideo, playVideo and video from the earlier lookup, so a later
          // change to this raster's isCUDA or javaDecompressor entries is not seen until a
          // different raster has been configured in between.
          updateVideo = getBlackboard38(MesonGLApplet.this).getGlobal(r.getInst() +
            ".isCUDA", String.class) == "true";

          playVideo = false;
          if(updateVideo) {
            // The decoder is fetched only when isCUDA is set, and its streaming state then decides
            // which of the two flags stays on.
            video = (KVCJarReader)getBlackboard39(MesonGLApplet.this).getGlobal(r.getInst() +
              ".javaDecompressor", KVCJarReader.class);

            playVideo = video.getStreaming();

            if(playVideo) {
              // A streaming decoder clears updateVideo, so after configure at most one of
              // updateVideo and playVideo is true.
              updateVideo = false;
            }
          } else {
            // Clearing the decoder when isCUDA is off keeps a previous raster's decoder from
            // staying attached to this draw.
            video = null;
          }
        }

        // "_SELF" is consumed here. cacheFlag was read before the reset, so this draw still sees
        // it, but the next configure reads "_CLEAN" unless something sets "_SELF" again in
        // between.
        if(cacheFlag)
          getBlackboard40(MesonGLApplet.this).setGlobal(r.getInst() +
            ".dirtyBits", "_CLEAN");
      }

        /**
         * Draws this sprite into the current GL context. Returns true only when a registered batch
         * drew the raster; every other path, including skipped sprites, returns false.
         */
        public final boolean draw(GL2 gl) {
            MesonGLApplet.USE_VBO = true;
            // While an instance filter is active, only rasters whose inst is in the visible list
            // are drawn, and a null list hides them all. inst must be non-null for the equals
            // call.
            if (MesonGLApplet.this.whiteboardMode
                    || MesonGLApplet.this.pdfViewer != null && MesonGLApplet.this.pdfViewer.isOpen()) {
                if (MesonGLApplet.onTopImages == null) {
                    return false;
                }

                String inst = raster.getInst();
                boolean visible = false;
                for (int i = 0; i < MesonGLApplet.onTopImages.size(); i++) {
                    if (inst.equals(MesonGLApplet.onTopImages.get(i))) {
                        visible = true;
                        break;
                    }
                }
                if (!visible) {
                    return false;
                }
            }
            MesonGLApplet.this.blackboard.getTimeMicros();
            // This is the solid background fill. It clears the frame to the raster color and
            // returns before the try, so the finally block does not apply and this path restores
            // its own scissor state.
            if (raster == otherRaster && raster.isSolidColor()) {
                int color = raster.getSolidColor();
                // Only the red, green and blue of floorColor follow the background; its alpha
                // entry is left as it is.
                if (MesonGLApplet.this.hasSceneAnimation || MesonGLApplet.this.fastShadowRequested) {
                    floorColor[0] = ((color >> 16) & 0xFF) / 255.0F;
                    floorColor[1] = ((color >> 8) & 0xFF) / 255.0F;
                    floorColor[2] = (color & 0xFF) / 255.0F;
                }
                boolean lightingApplied = false;
                if (MesonApplet.hardwareAccel && MesonGLApplet.isGlowEnabled() && MesonGLApplet.this.hasSceneAnimation) {
                    boolean shaderWasActive = glslShader != null && glslShader.isActive();
                    if (glslShader != null && glslShader.isActive()) {
                        glslShader.bind();
                    }
                    // The light map is created once, with the size at that moment; later sizes are
                    // passed to render.
                    if (MesonGLApplet.this.postProcessor == null) {
                        MesonGLApplet.this.postProcessor = new DitheredLightMap(saveDrawable, getWidth(), getHeight());
                    }
                    // Color table entries as used here: 0 is the amplitude, and 6 and 7 are radii
                    // as multiples of the raster height. 4 and 5 are origin offsets as multiples
                    // of the raster size, and 1 to 3 are the light color.
                    MesonGLApplet.this.postProcessor.setAmplitudeAndRadius(MesonGLApplet.getColorTable(MesonGLApplet.this)[0], raster.getHeight() * MesonGLApplet.getColorTable(MesonGLApplet.this)[6], raster.getHeight() * MesonGLApplet.getColorTable(MesonGLApplet.this)[7]);
                    MesonGLApplet.this.postProcessor.setOrigin(x + raster.getWidth() * MesonGLApplet.getColorTable(MesonGLApplet.this)[4], y + raster.getHeight() * MesonGLApplet.getColorTable(MesonGLApplet.this)[5]);
                    MesonGLApplet.this.postProcessor.setColor(MesonGLApplet.getColorTable(MesonGLApplet.this)[1], MesonGLApplet.getColorTable(MesonGLApplet.this)[2], MesonGLApplet.getColorTable(MesonGLApplet.this)[3]);
                    MesonGLApplet.this.postProcessor.setQuantStep(MesonGLApplet.getLineWidth(MesonGLApplet.this));
                    lightingApplied = MesonGLApplet.this.postProcessor.render(gl, getWidth(), getHeight(), ((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, false);
                    if (lightingApplied) {
                        USE_BG_TEXTURE = true;
                        MesonGLApplet.this.backBufferTexture = MesonGLApplet.this.postProcessor.getTextureId();
                    } else {
                        USE_BG_TEXTURE = false;
                    }
                    if (shaderWasActive) {
                        glslShader.unbind();
                    }
                }
                // The background flag is cleared whether or not lighting was applied.
                MesonGLApplet.this.hasSceneAnimation = false;
                if (!lightingApplied) {
                    // USE_BG_TEXTURE is static, so this value carries over to every instance and
                    // to later frames.
                    if (MesonApplet.hardwareAccel && !MesonGLApplet.isGlowEnabled()) {
                        USE_BG_TEXTURE = false;
                    }
                    gl.glClearColor(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, 1.0F);
                    // 16384 is the color buffer bit.
                    gl.glClear(16384);
                    // This is skipped for pure white, whatever the alpha byte, and also when
                    // glslShader is null.
                    if (glslShader != null && (color & 0xFFFFFF) != 0xFFFFFF) {
                        // A 1 by 1 scissor at the origin limits the white clear to a single pixel.
                        // The previous box and enable state are put back right after.
                        int[] scissorBox = new int[4];
                        boolean scissorEnabled = gl.glIsEnabled(3089);
                        if (!scissorEnabled) {
                            gl.glEnable(3089);
                        }
                        gl.glGetIntegerv(3088, scissorBox, 0);
                        gl.glScissor(0, 0, 1, 1);
                        gl.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
                        gl.glClear(16384);
                        gl.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
                        if (!scissorEnabled) {
                            gl.glDisable(3089);
                        }
                        if (!isMac || MesonGLApplet.this.hardwareMipmaps) {
                            gl.glDisable(3553);
                            glslShader.setFeatures(false, false, false, false, false);
                            glslShader.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                            gl.glShadeModel(7424);
                            gl.glColor4f(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, 1.0F);
                            // This draws a single point in the background color, only when one of
                            // the exact rotation comparisons holds. Otherwise the begin and end
                            // pair is empty.
                            gl.glBegin(0);
                            if (MesonGLApplet.this.screenRotation == 90.0D) {
                                gl.glVertex3f(0.0F, 0.0F, 0.0F);
                            } else if (MesonGLApplet.this.screenRotation == 0.0D) {
                                gl.glVertex3f(1.0F, getSize().height, 0.0F);
                            } else if (MesonGLApplet.this.screenRotation == -90.0D) {
                                gl.glVertex3f(getSize().height, getSize().width, 0.0F);
                            }
                            gl.glEnd();
                        }
                    }
                }
                return false;
            }

            int[] scissorBox = null;
            boolean scissorEnabled = false;

            try {
                // A batch registered for this raster draws it in place of the code below. The
                // scissor state is captured first so the finally block can undo whatever the batch
                // changes. This is the only path that returns true.
                for (int i = 0; i < MesonGLApplet.this.betaPasses.size(); i++) {
                    BatchState batch = (BatchState) MesonGLApplet.this.betaPasses.get(i);
                    if (batch.raster == raster) {
                        scissorEnabled = gl.glIsEnabled(3089);
                        scissorBox = new int[4];
                        gl.glGetIntegerv(3088, scissorBox, 0);
                        batch.renderFrame(gl, x, y, alpha);
                        return true;
                    }
                }

                // This is checked after the batch search, so batched rasters still draw when the
                // test flag is set.
                if (MesonGLApplet.TEST_NO_2D) {
                    return false;
                }

                if (clipRect != null) {
                    scissorEnabled = gl.glIsEnabled(3089);
                    scissorBox = new int[4];
                    gl.glGetIntegerv(3088, scissorBox, 0);
                    Dimension appletSize = MesonGLApplet.this.getSize();
                    int left;
                    int right;
                    int top;
                    int bottom;
                    // There are three orientations. With skewX 0 the clip is used as given. With a
                    // negative skewY the column range is mirrored against the width and the rows
                    // come from clipRect[0] and [1]. Otherwise the rows are mirrored against the
                    // height.
                    if (MesonGLApplet.this.screenRotation == 0.0D) {
                        left = clipRect[0];
                        right = clipRect[1];
                        top = clipRect[3];
                        bottom = clipRect[2];
                    } else if (MesonGLApplet.this.screenRotation < 0.0D) {
                        left = appletSize.width - clipRect[3];
                        right = appletSize.width - clipRect[2];
                        top = clipRect[1];
                        bottom = clipRect[0];
                    } else {
                        left = clipRect[2];
                        right = clipRect[3];
                        top = appletSize.height - clipRect[0];
                        bottom = appletSize.height - clipRect[1];
                    }

                    // In flipped mode the edges are remapped with the flip offsets and scales
                    // before the row conversion below.
                    if (MesonGLApplet.this.letterbox) {
                        top = (int) (MesonGLApplet.this.letterboxY + top * MesonGLApplet.this.letterboxScale);
                        bottom = (int) (MesonGLApplet.this.letterboxY + bottom * MesonGLApplet.this.letterboxScale);
                        left = (int) (MesonGLApplet.this.letterboxX + left * MesonGLApplet.this.letterboxScale);
                        right = (int) (MesonGLApplet.this.letterboxX + right * MesonGLApplet.this.letterboxScale);
                    }

                    // Clip rows are converted to OpenGL's bottom-left origin: with a height of
                    // 600, a row of 100 becomes 500.
                    top = appletSize.height - top;
                    bottom = appletSize.height - bottom;
                    if (scissorEnabled) {
                        // The clip is intersected with the scissor box already set, so a sprite
                        // clip cannot widen an outer clip. Clip left 10 and right 150 against a
                        // box at 0 with width 100 gives x 10 and w 90. These x and y shadow the
                        // sprite fields only inside this block.
                        int x = RasterGluon.fastMax(left, scissorBox[0]);
                        int y = RasterGluon.fastMax(top, scissorBox[1]);
                        int w = RasterGluon.fastMin(right, scissorBox[0] + scissorBox[2]) - x;
                        int h = RasterGluon.fastMin(bottom, scissorBox[1] + scissorBox[3]) - y;
                        // glScissor rejects a negative width or height. An empty intersection is
                        // therefore clamped to 0, which clips everything.
                        if (w < 0) {
                            w = 0;
                        }

                        if (h < 0) {
                            h = 0;
                        }

                        gl.glEnable(3089);
                        gl.glScissor(x, y, w, h);
                    } else {
                        int x = left;
                        int y = top;
                        int w = right - left;
                        int h = bottom - top;
                        if (w < 0) {
                            w = 0;
                        }

                        if (h < 0) {
                            h = 0;
                        }

                        gl.glEnable(3089);
                        gl.glScissor(x, y, w, h);
                    }
                }

                boolean smoothMode = smoothing;
                float scaleX = 0.0F;
                float scaleY = 0.0F;
                float w;
                float h;
                if (video != null) {
                    try {
                        // A decode failure is only printed, and the sprite is still drawn with the
                        // frame the reader already holds.
                        video.decodeRequested();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (updateVideo) {
                        video.setupTexture(false);
                    }
                    if (playVideo) {
                        video.uploadFrame(MesonGLApplet.this, gl, raster.getInst());
                        // Counted once per uploaded video frame, as width times height.
                        MesonGLApplet.renderedTextureCount++;
                        MesonGLApplet.totalRenderedTexturePixels += video.getWidth() * video.getHeight();
                    }
                }

                boolean solidColor = raster.isSolidColor();
                if (solidColor) {
                    if (MesonGLApplet.USE_SHADER_2D) {
                        MesonGLApplet.this.bindDefaultTexture(gl);
                    } else {
                        gl.glDisable(3553);
                    }

                    int color = raster.getSolidColor();
                    // The unsigned shift keeps the top byte in 0..255; a signed shift would make
                    // any alpha of 0x80 or more negative. The colors below are premultiplied by
                    // this alpha: sprite alpha 128 and color 0xFF00FF00 give alpha 0.502 and green
                    // 0.502.
                    float alpha = this.alpha / 255.0F * (color >>> 24) / 255.0F;
                    gl.glColor4f(((color >> 16) & 0xFF) * alpha / 255.0F, ((color >> 8) & 0xFF) * alpha / 255.0F, (color & 0xFF) * alpha / 255.0F, alpha);
                    Dimension size = new Dimension();
                    raster.getSize(size);
                    // From here on h holds the width and w the height. All quad, nine-slice and
                    // pixel-count math uses them that way, so swapping them changes the drawn
                    // orientation.
                    h = size.width;
                    w = size.height;
                    if (MesonGLApplet.this.generateMipmaps && MesonGLApplet.this.glslShader.isActive()) {
                        MesonGLApplet.this.glslShader.setFeatures(false, false, false, false, false);
                        MesonGLApplet.this.glslShader.setColor(alpha, alpha, alpha, alpha);
                    }
                } else if (video != null) {
                    h = video.getWidth();
                    w = video.getHeight();
                    scaleX = video.getAspectWidth();
                    scaleY = video.getAspectHeight();
                } else {
                    RasterTexture texture;
                    try {
                        // Pixels stay protected only while the load state is checked and the
                        // texture is bound. The finally block releases them even on the early
                        // return.
                        raster.protectPixels(true);
                        if (!raster.isLoaded() || raster.isZeroSize()) {
                            return false;
                        }

                        texture = MesonGLApplet.this.bindRasterTexture(gl, raster, cacheFlag, false, null, 0, false);
                    } finally {
                        raster.protectPixels(false);
                    }

                    if (texture == null) {
                        return false;
                    }

                    if (texture.downscaled) {
                        scaleY = 1.0F;
                        scaleX = 1.0F;
                    } else {
                        // The texture may be larger than the raster, so only the raster's share is
                        // sampled. A raster 100 pixels wide in a 128 texel texture gives scaleX
                        // 0.78125. A downscaled texture is sampled whole.
                        scaleX = texture.rasterSize.width / (float) texture.texWidth;
                        scaleY = texture.rasterSize.height / (float) texture.texHeight;
                    }
                    h = texture.rasterSize.width;
                    w = texture.rasterSize.height;
                }

                if (!solidColor) {
                    // Clamp to edge (33071) is set on both axes, so filtering at the border does
                    // not wrap to the opposite edge or pick up padding. 10241 is the minifying
                    // filter, 9729 is linear and 9728 is nearest.
                    gl.glTexParameterf(3553, 10242, 33071.0F);
                    gl.glTexParameterf(3553, 10243, 33071.0F);
                    if (MesonGLApplet.this.letterbox) {
                        gl.glTexParameterf(3553, 10241, 9729.0F);
                    } else {
                        gl.glTexParameterf(3553, 10241, 9728.0F);
                    }

                    // Modulate mode multiplies each texel by the current color. The grey color set
                    // below therefore scales the texture by the sprite alpha.
                    gl.glTexEnvf(8960, 8704, 8448.0F);
                    gl.glEnable(3553);
                    float alpha = this.alpha / 255.0F;
                    gl.glColor4f(alpha, alpha, alpha, alpha);
                    if (MesonGLApplet.this.generateMipmaps && MesonGLApplet.this.glslShader.isActive()) {
                        MesonGLApplet.this.glslShader.setFeatures(true, false, false, false, false);
                        MesonGLApplet.this.glslShader.setColor(alpha, alpha, alpha, alpha);
                    }
                }

                gl.glShadeModel(7424);
                String inst = raster.getInst();
                FastVector nineSlice = (FastVector) MesonGLApplet.this.blackboard.getGlobal(MesonGLApplet.this.blackboard.newStringPair(inst, ".9patch"), FastVector.class);
                // Nine-slice drawing needs exactly four entries: the left, right, top and bottom
                // edge expressions evaluated below.
                boolean ninePatchEnabled = nineSlice.size() == 4;
                float origH = h;
                float origW = w;
                if (ninePatchEnabled) {
                    // Clearing the field sends this and every later call through the sliced path
                    // in the else branch, not the single quad below. The field is never set back
                    // to true here.
                    this.ninePatch = false;
                    // The target size comes from the width and height globals, while origH and
                    // origW keep the texture size for the slice coordinates.
                    h = (float) ((Double) MesonGLApplet.this.blackboard.getGlobal(MesonGLApplet.this.blackboard.newStringPair(inst, ".width"), Double.class)).doubleValue();
                    w = (float) ((Double) MesonGLApplet.this.blackboard.getGlobal(MesonGLApplet.this.blackboard.newStringPair(inst, ".height"), Double.class)).doubleValue();
                }

                if (ninePatch) {
                    if (!solidColor) {
                        // Smooth mode sets both filters to linear. Otherwise only magnification
                        // becomes nearest, and minification keeps the filter chosen above.
                        if (smoothMode) {
                            gl.glTexParameterf(3553, 10240, 9729.0F);
                            gl.glTexParameterf(3553, 10241, 9729.0F);
                        } else {
                            gl.glTexParameterf(3553, 10240, 9728.0F);
                        }
                    }

                    // The stencil is used only when the sprite is smaller than the viewport.
                    // Function always (519) with op zero on all three outcomes writes 0 into the
                    // stencil under every drawn fragment.
                    if (clearedStencil && roundUnlessExact(false, h) < MesonGLApplet.this.getWidth() && roundUnlessExact(false, w) < MesonGLApplet.this.getHeight()) {
                        gl.glEnable(2960);
                        gl.glStencilFunc(519, 0, 1);
                        gl.glStencilOp(0, 0, 0);
                    }

                    if (MesonGLApplet.fboManager != null && MesonGLApplet.this.hasSceneAnimation && MesonGLApplet.fboManager.isDepthMapEnabled()) {
                        int screenW = MesonGLApplet.this.getWidth();
                        int screenH = MesonGLApplet.this.getHeight();
                        OcclusionProbe.addRect(x / screenW, y / screenH, (x + h) / screenW, (y + w) / screenH);
                    }

                    gl.glBegin(7);
                    gl.glTexCoord2f(0.0F, 0.0F);
                    gl.glVertex3f(roundUnlessExact(smoothMode, x), roundUnlessExact(smoothMode, y), 0.0F);
                    gl.glTexCoord2f(0.0F, scaleY);
                    gl.glVertex3f(roundUnlessExact(smoothMode, x), roundUnlessExact(smoothMode, y + w), 0.0F);
                    gl.glTexCoord2f(scaleX, scaleY);
                    gl.glVertex3f(roundUnlessExact(smoothMode, x + h), roundUnlessExact(smoothMode, y + w), 0.0F);
                    gl.glTexCoord2f(scaleX, 0.0F);
                    gl.glVertex3f(roundUnlessExact(smoothMode, x + h), roundUnlessExact(smoothMode, y), 0.0F);
                    gl.glEnd();
                    // These counters are statistics only: one texture and the untransformed width
                    // times height.
                    MesonGLApplet.renderedTextureCount++;
                    MesonGLApplet.totalRenderedTexturePixels = (int) (MesonGLApplet.totalRenderedTexturePixels + h * w);
                    MesonGLApplet.lightBlend = h * w;
                } else {
                    if (!solidColor) {
                        // Nine-slice sprites always filter linearly; other sprites do so only when
                        // the bilinear global matches "true".
                        boolean bilinear = ninePatchEnabled || "true" == MesonGLApplet.this.blackboard.getGlobal(MesonGLApplet.this.blackboard.newStringPair(inst, ".bilinear"), String.class);
                        gl.glTexParameterf(3553, 10240, bilinear ? 9729.0F : 9728.0F);
                        gl.glTexParameterf(3553, 10241, bilinear ? 9729.0F : 9728.0F);
                    }

                    // This is the sprite's 2D matrix, divided by texScale. A texScale of 2 turns 1
                    // into 0.5 and draws the texture at half size. texScale must be nonzero.
                    float w00 = (float) ((Double) MesonGLApplet.this.blackboard.getGlobal(MesonGLApplet.this.blackboard.newStringPair(inst, ".w00"), Double.class)).doubleValue() / texScale;
                    float w01 = (float) ((Double) MesonGLApplet.this.blackboard.getGlobal(MesonGLApplet.this.blackboard.newStringPair(inst, ".w01"), Double.class)).doubleValue() / texScale;
                    float w10 = (float) ((Double) MesonGLApplet.this.blackboard.getGlobal(MesonGLApplet.this.blackboard.newStringPair(inst, ".w10"), Double.class)).doubleValue() / texScale;
                    float w11 = (float) ((Double) MesonGLApplet.this.blackboard.getGlobal(MesonGLApplet.this.blackboard.newStringPair(inst, ".w11"), Double.class)).doubleValue() / texScale;
                    float tx = x;
                    float ty = y;
                    if (rotation != 0.0F) {
                        // This converts degrees to radians, and the uniform scale is folded into
                        // the sine and cosine.
                        double radians = rotation * 0.017453292519943295;
                        float cosR = scale * (float) Math.cos(radians);
                        float sinR = scale * (float) Math.sin(radians);
                        float anchorX = (float) ((Double) MesonGLApplet.this.blackboard.getGlobal(MesonGLApplet.this.blackboard.newStringPair(inst, ".anchorX"), Double.class)).doubleValue();
                        float anchorY = (float) ((Double) MesonGLApplet.this.blackboard.getGlobal(MesonGLApplet.this.blackboard.newStringPair(inst, ".anchorY"), Double.class)).doubleValue();
                        // rotation about the anchor, composed with the sprite's own matrix
                        float m00 = cosR;
                        float m01 = -sinR;
                        float m02 = -anchorX * m00 - anchorY * m01;
                        float m10 = sinR;
                        float m11 = cosR;
                        float m12 = -anchorX * m10 - anchorY * m11;
                        float old00 = w00;
                        float old01 = w01;
                        float oldX = tx;
                        float old10 = w10;
                        float old11 = w11;
                        float oldY = ty;
                        w00 = old00 * m00 + old01 * m10;
                        w01 = old00 * m01 + old01 * m11;
                        tx = old00 * m02 + old01 * m12 + oldX + anchorX * old00 + anchorY * old01;
                        w10 = old10 * m00 + old11 * m10;
                        w11 = old10 * m01 + old11 * m11;
                        ty = old10 * m02 + old11 * m12 + oldY + anchorX * old01 + anchorY * old11;
                    } else if (scale != 1.0F) {
                        float anchorX = (float) ((Double) MesonGLApplet.this.blackboard.getGlobal(MesonGLApplet.this.blackboard.newStringPair(inst, ".anchorX"), Double.class)).doubleValue();
                        float anchorY = (float) ((Double) MesonGLApplet.this.blackboard.getGlobal(MesonGLApplet.this.blackboard.newStringPair(inst, ".anchorY"), Double.class)).doubleValue();
                        // scaling about the anchor, composed with the sprite's own matrix
                        float offsetX = -anchorX * scale;
                        float offsetY = -anchorY * scale;
                        float old00 = w00;
                        float old01 = w01;
                        float oldX = tx;
                        float old10 = w10;
                        float old11 = w11;
                        float oldY = ty;
                        w00 = old00 * scale;
                        w01 = old01 * scale;
                        tx = old00 * offsetX + old01 * offsetY + oldX + anchorX * old00 + anchorY * old01;
                        w10 = old10 * scale;
                        w11 = old11 * scale;
                        ty = old10 * offsetX + old11 * offsetY + oldY + anchorX * old01 + anchorY * old11;
                    }

                    // This is the same stencil rule as the plain quad, measured on the diagonal
                    // extent of the transformed quad.
                    if ((MesonGLApplet.this.hasSceneAnimation || fastShadowRequested) && clearedStencil && roundUnlessExact(false, tx + w00 * h + w01 * w) - roundUnlessExact(false, tx) < MesonGLApplet.this.getWidth() && roundUnlessExact(false, ty + w10 * h + w11 * w) - roundUnlessExact(false, ty) < MesonGLApplet.this.getHeight()) {
                        gl.glEnable(2960);
                        gl.glStencilFunc(519, 0, 1);
                        gl.glStencilOp(0, 0, 0);
                    }

                    if (ninePatchEnabled) {
                        float left = 0.0F;
                        float right = 0.0F;
                        float top = 0.0F;
                        float bottom = 0.0F;

                        try {
                            // Each edge moves half a texel inward, so linear filtering at a slice
                            // seam does not sample the neighbouring slice. If an evaluation
                            // throws, the edges not yet assigned stay 0 and drawing goes on.
                            left = (float) ((Double) MesonGLApplet.this.blackboard.evaluate(nineSlice.get(0), Double.class)).doubleValue() + 0.5F;
                            right = (float) ((Double) MesonGLApplet.this.blackboard.evaluate(nineSlice.get(1), Double.class)).doubleValue() - 0.5F;
                            top = (float) ((Double) MesonGLApplet.this.blackboard.evaluate(nineSlice.get(2), Double.class)).doubleValue() + 0.5F;
                            bottom = (float) ((Double) MesonGLApplet.this.blackboard.evaluate(nineSlice.get(3), Double.class)).doubleValue() - 0.5F;
                        } catch (MesonException e) {
                        }

                        // These are the border fractions of the target size. Take a texture 64
                        // texels wide, left 8.5, right 55.5 and a target width of 200. Then
                        // leftFrac is 0.0425 and rightFrac is (200 - 8.5) / 200 = 0.9575, so the
                        // corners keep their texel size and only the middle stretches.
                        float leftFrac = left / h;
                        float rightFrac = (h - (origH - right)) / h;
                        float topFrac = top / w;
                        float bottomFrac = (w - (origW - bottom)) / w;
                        // These clamps keep the fractions in order when the target is smaller than
                        // the two borders together, so the slices never overlap in reverse.
                        if (leftFrac > 1.0F) {
                            leftFrac = 1.0F;
                        }

                        if (rightFrac < leftFrac) {
                            rightFrac = leftFrac;
                        }

                        if (topFrac > 1.0F) {
                            topFrac = 1.0F;
                        }

                        if (bottomFrac < topFrac) {
                            bottomFrac = topFrac;
                        }

                        // Screen corners of the whole sprite
                        float x00 = roundUnlessExact(smoothMode, tx);
                        float y00 = roundUnlessExact(smoothMode, ty);
                        float x01 = roundUnlessExact(smoothMode, tx + w01 * w);
                        float y01 = roundUnlessExact(smoothMode, ty + w11 * w);
                        float x11 = roundUnlessExact(smoothMode, tx + w00 * h + w01 * w);
                        float y11 = roundUnlessExact(smoothMode, ty + w10 * h + w11 * w);
                        float x10 = roundUnlessExact(smoothMode, tx + w00 * h);
                        float y10 = roundUnlessExact(smoothMode, ty + w10 * h);
                        float topStepX = (x01 - x00) * topFrac;
                        float topStepY = (y01 - y00) * topFrac;
                        float leftStepX = (x10 - x00) * leftFrac;
                        float leftStepY = (y10 - y00) * leftFrac;
                        float bottomStepX = (x01 - x00) * bottomFrac;
                        float bottomStepY = (y01 - y00) * bottomFrac;
                        float rightStepX = (x10 - x00) * rightFrac;
                        float rightStepY = (y10 - y00) * rightFrac;
                        // Grid points: first letter is the column (0, l, r, 1), second the row (0, t, b, 1)
                        float x0t = x00 + topStepX;
                        float y0t = y00 + topStepY;
                        float xlt = x0t + leftStepX;
                        float ylt = y0t + leftStepY;
                        float xl0 = x00 + leftStepX;
                        float yl0 = y00 + leftStepY;
                        float x0b = x00 + bottomStepX;
                        float y0b = y00 + bottomStepY;
                        float xl1 = x01 + leftStepX;
                        float yl1 = y01 + leftStepY;
                        float xlb = x0b + leftStepX;
                        float ylb = y0b + leftStepY;
                        float xr0 = x00 + rightStepX;
                        float yr0 = y00 + rightStepY;
                        float xrt = xr0 + topStepX;
                        float yrt = yr0 + topStepY;
                        float x1t = x10 + topStepX;
                        float y1t = y10 + topStepY;
                        float xrb = x0b + rightStepX;
                        float yrb = y0b + rightStepY;
                        float xr1 = x01 + rightStepX;
                        float yr1 = y01 + rightStepY;
                        float x1b = x10 + bottomStepX;
                        float y1b = y10 + bottomStepY;
                        // Texture coordinates come from the original texture size and span 0..1.
                        // They do not use the scaleX and scaleY of the plain quad. For left 8.5 on
                        // a 64 texel texture, uLeft is 0.1328.
                        float uLeft = left / origH;
                        float uRight = right / origH;
                        float vTop = top / origW;
                        float vBottom = bottom / origW;
                        // Nine quads, by column from left to right and, within each column, from
                        // top to bottom. All use the same corner order as the plain quad.
                        gl.glBegin(7);
                        gl.glTexCoord2f(0.0F, 0.0F);
                        gl.glVertex3f(x00, y00, 0.0F);
                        gl.glTexCoord2f(0.0F, vTop);
                        gl.glVertex3f(x0t, y0t, 0.0F);
                        gl.glTexCoord2f(uLeft, vTop);
                        gl.glVertex3f(xlt, ylt, 0.0F);
                        gl.glTexCoord2f(uLeft, 0.0F);
                        gl.glVertex3f(xl0, yl0, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(0.0F, vTop);
                        gl.glVertex3f(x0t, y0t, 0.0F);
                        gl.glTexCoord2f(0.0F, vBottom);
                        gl.glVertex3f(x0b, y0b, 0.0F);
                        gl.glTexCoord2f(uLeft, vBottom);
                        gl.glVertex3f(xlb, ylb, 0.0F);
                        gl.glTexCoord2f(uLeft, vTop);
                        gl.glVertex3f(xlt, ylt, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(0.0F, vBottom);
                        gl.glVertex3f(x0b, y0b, 0.0F);
                        gl.glTexCoord2f(0.0F, 1.0F);
                        gl.glVertex3f(x01, y01, 0.0F);
                        gl.glTexCoord2f(uLeft, 1.0F);
                        gl.glVertex3f(xl1, yl1, 0.0F);
                        gl.glTexCoord2f(uLeft, vBottom);
                        gl.glVertex3f(xlb, ylb, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(uLeft, 0.0F);
                        gl.glVertex3f(xl0, yl0, 0.0F);
                        gl.glTexCoord2f(uLeft, vTop);
                        gl.glVertex3f(xlt, ylt, 0.0F);
                        gl.glTexCoord2f(uRight, vTop);
                        gl.glVertex3f(xrt, yrt, 0.0F);
                        gl.glTexCoord2f(uRight, 0.0F);
                        gl.glVertex3f(xr0, yr0, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(uLeft, vTop);
                        gl.glVertex3f(xlt, ylt, 0.0F);
                        gl.glTexCoord2f(uLeft, vBottom);
                        gl.glVertex3f(xlb, ylb, 0.0F);
                        gl.glTexCoord2f(uRight, vBottom);
                        gl.glVertex3f(xrb, yrb, 0.0F);
                        gl.glTexCoord2f(uRight, vTop);
                        gl.glVertex3f(xrt, yrt, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(uLeft, vBottom);
                        gl.glVertex3f(xlb, ylb, 0.0F);
                        gl.glTexCoord2f(uLeft, 1.0F);
                        gl.glVertex3f(xl1, yl1, 0.0F);
                        gl.glTexCoord2f(uRight, 1.0F);
                        gl.glVertex3f(xr1, yr1, 0.0F);
                        gl.glTexCoord2f(uRight, vBottom);
                        gl.glVertex3f(xrb, yrb, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(uRight, 0.0F);
                        gl.glVertex3f(xr0, yr0, 0.0F);
                        gl.glTexCoord2f(uRight, vTop);
                        gl.glVertex3f(xrt, yrt, 0.0F);
                        gl.glTexCoord2f(1.0F, vTop);
                        gl.glVertex3f(x1t, y1t, 0.0F);
                        gl.glTexCoord2f(1.0F, 0.0F);
                        gl.glVertex3f(x10, y10, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(uRight, vTop);
                        gl.glVertex3f(xrt, yrt, 0.0F);
                        gl.glTexCoord2f(uRight, vBottom);
                        gl.glVertex3f(xrb, yrb, 0.0F);
                        gl.glTexCoord2f(1.0F, vBottom);
                        gl.glVertex3f(x1b, y1b, 0.0F);
                        gl.glTexCoord2f(1.0F, vTop);
                        gl.glVertex3f(x1t, y1t, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(uRight, vBottom);
                        gl.glVertex3f(xrb, yrb, 0.0F);
                        gl.glTexCoord2f(uRight, 1.0F);
                        gl.glVertex3f(xr1, yr1, 0.0F);
                        gl.glTexCoord2f(1.0F, 1.0F);
                        gl.glVertex3f(x11, y11, 0.0F);
                        gl.glTexCoord2f(1.0F, vBottom);
                        gl.glVertex3f(x1b, y1b, 0.0F);
                        gl.glEnd();
                        MesonGLApplet.renderedTextureCount++;
                        MesonGLApplet.totalRenderedTexturePixels = (int) (MesonGLApplet.totalRenderedTexturePixels + h * w);
                        MesonGLApplet.lightBlend = h * w;
                    } else {
                        gl.glBegin(7);
                        gl.glTexCoord2f(0.0F, 0.0F);
                        gl.glVertex3f(roundUnlessExact(smoothMode, tx), roundUnlessExact(smoothMode, ty), 0.0F);
                        gl.glTexCoord2f(0.0F, scaleY);
                        gl.glVertex3f(roundUnlessExact(smoothMode, tx + w01 * w), roundUnlessExact(smoothMode, ty + w11 * w), 0.0F);
                        gl.glTexCoord2f(scaleX, scaleY);
                        gl.glVertex3f(roundUnlessExact(smoothMode, tx + w00 * h + w01 * w), roundUnlessExact(smoothMode, ty + w10 * h + w11 * w), 0.0F);
                        gl.glTexCoord2f(scaleX, 0.0F);
                        gl.glVertex3f(roundUnlessExact(smoothMode, tx + w00 * h), roundUnlessExact(smoothMode, ty + w10 * h), 0.0F);
                        gl.glEnd();
                        MesonGLApplet.renderedTextureCount++;
                        MesonGLApplet.totalRenderedTexturePixels = (int) (MesonGLApplet.totalRenderedTexturePixels + h * w00 * w * w11);
                        MesonGLApplet.lightBlend = h * w00 * w * w11;
                    }
                }

                // The stencil is turned off only when presenting or when a fast shadow was
                // requested. The plain quad branch enables it without that condition.
                if (MesonGLApplet.this.hasSceneAnimation || fastShadowRequested) {
                    gl.glDisable(2960);
                }

                // The video texture is unbound after the quad only when it was set up in this
                // call.
                if (updateVideo) {
                    video.unbindTexture();
                }

                if (playVideo && video == null) {
                    System.err.println("VIDEO_SHADER && kvcJarReader==null at " + raster.getInst());
                }

                if (playVideo) {
                    video.finishFrame(MesonGLApplet.this);
                }

                return false;
            } finally {
                // The finally block runs on every exit from the try, including the early returns.
                // It puts back the scissor box captured before a batch draw or clipping, then sets
                // the scissor test to the captured state. When nothing was captured,
                // scissorEnabled is still false, so the scissor test is left disabled.
                if (scissorBox != null) {
                    gl.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
                }

                if (scissorEnabled) {
                    gl.glEnable(3089);
                } else {
                    gl.glDisable(3089);
                }

            }
        }
    }

  /**
   * Caches GL state so repeated set calls are skipped. Every real change flushes the open batch
   * first, and passing true as the last flag forces the state to be reapplied.
   */
  public class BatchState {
    public MesonScene scene;
    public MesonRaster raster;
    public RenderBatch frameData;
    public SceneRenderable drawable;
    public float alpha;
    public MesonRaster shadowRaster;
    public float cachedScale;
    public float[] cachedMatrix;
    public int vertexCount;
    public float[] vertexData;
    public int lightCount;
    public int[] boneIndices;
    public int[] faceOrder;
    public int bufferCapacity;
    public int indexCapacity;
    public ObjectRuntime[] objects = new ObjectRuntime[1024];
    public MaterialRuntime[] materials = new MaterialRuntime[1024];
    public int stride;
    public FloatBuffer vertexBuffer;
    public FloatBuffer normalBuffer;
    public FloatBuffer texBuffer;
    public int[] indexBuffer;
    public int frameId;
    public float minScale;
    public boolean dirty2;
    public float maxScale;
    public float blendWeight;
    public float clipNear;
    public float aspect;
    public float[] clearColor = new float[4];
    public boolean depthPass = false;
    public boolean inBegin = false;
    public int cacheKey;
    public boolean lightingOn;
    public boolean cullingOn;
    public boolean frameDirty;
    public boolean clampS;
    public boolean clampT;
    public MesonRaster boundRaster;
    public RasterTexture boundTexture;
    public boolean colorMaterialOn;
    public float ambientScale = 0F;
    public float diffuseScale = 0F;
    private int boundTextureId = -1;
    private boolean hasNormals = false;
    private boolean dirty = false;
    private boolean hasTransparency = false;
    private MaterialRuntime currentMaterial = null;
    private RasterGluon rasterGluon;

    public BatchState() {
    }

    public final int prepareBatch(MesonScene newScene, MesonRaster newRaster, int count, int[] faceIndices, int vertices, RenderBatch batch, float alphaValue, MesonRaster shadow, float scaleValue, float[] matrixValues, int key) {
      scene = newScene;
      raster = newRaster;
      frameData = batch;
      this.alpha = alphaValue;
      shadowRaster = shadow;
      cachedScale = scaleValue;
      cachedMatrix = MesonGLApplet.copyFloatArray(matrixValues, cachedMatrix);
      // While the key is locked the previous cacheKey is kept, and that older key is what gets
      // returned.
      if(!MesonGLApplet.this.hasPixelAlphaFlag) {
        cacheKey   = key;
      }

      // With acceleration the caller's scale is replaced by the drawable's depth range.
      if(MesonScene.useAcceleration && drawable != null) {
        cachedScale = scaleValue = drawable.computeDepthRange();
      }

      // Example: maxZoomDistance 10 and scale 40 give 0.25. With minZ 2 the product 0.5 is below
      // 1.01, so floorNormalY becomes 1 / 2 and minZ * floorNormalY is about 1.
      if(scaleValue > 10.0F && newScene.minZ > 1.0F) {
        floorNormalY = maxZoomDistance / scaleValue;
        if(newScene.minZ * floorNormalY < 1.01D) {
          floorNormalY = 1.0F / newScene.minZ;
        }
      } else {
        floorNormalY = 1.0F;
      }

      if(!MesonScene.useAcceleration) {
        stride = batch.stride;
        vertexCount = vertices;
        // Eight floats per vertex, so 100 vertices need 800 floats. Each source vertex is read at
        // batch.stride, which must be at least 8.
        int floatCount = vertexCount << 3;
        if(vertexData == null || vertexData.length < floatCount) {
          vertexData = new float[floatCount];
        }

        lightCount = count;
        boneIndices = MesonGLApplet.copyIntArray(batch.indexData, boneIndices);
        faceOrder = MesonGLApplet.copyIntArray(faceIndices, faceOrder);
        // The faces' flags hold slots of the batch's material and object pools. Both arrays only
        // grow. Entries past the pool length keep objects from earlier batches.
        if(batch.materialPool.length > materials.length) {
          materials = new MaterialRuntime[batch.materialPool.length];
        }
      
        if(batch.objectPool.length > objects.length) {
          objects = new ObjectRuntime[batch.objectPool.length];
        }

        System.arraycopy(batch.materialPool, 0, materials, 0, batch.materialPool.length);
        System.arraycopy(batch.objectPool, 0, objects, 0, batch.objectPool.length);
        float[] srcVertices = batch.vertexData;
        int dst = 0;

        int src = 0;
        // Repack into 8 floats per vertex, flipping the Z of position and normal and the V texture coordinate
        for(; dst < floatCount; src += stride) {
          // Any change in position or texture coordinate since the last repack clears vboValid.
          // Normals are not compared.
          if(MesonGLApplet.USE_VBO && vboValid && (vertexData[dst] != srcVertices[src] || vertexData[dst + 1] != srcVertices[src + 1] || vertexData[dst + 2] != -srcVertices[src + 2] || vertexData[dst + 6] != srcVertices[src + 6] || vertexData[dst + 7] != 1.0F - srcVertices[src + 7])) {
            vboValid = false;
          }

          vertexData[dst] = srcVertices[src];
          vertexData[dst + 1] = srcVertices[src + 1];
          vertexData[dst + 2] = -srcVertices[src + 2];
          vertexData[dst + 3] = srcVertices[src + 3];
          vertexData[dst + 4] = srcVertices[src + 4];
          vertexData[dst + 5] = -srcVertices[src + 5];
          vertexData[dst + 6] = srcVertices[src + 6];
          vertexData[dst + 7] = 1.0F - srcVertices[src + 7];
          dst += 8;
        }

        if(floatCount > bufferCapacity) {
          bufferCapacity = floatCount;
          // Vertex, normal and texture buffers are views over one direct buffer of 8 interleaved
          // floats (32 bytes) per vertex. The normal slice starts at byte 12 (float 3) and the
          // texture slice at byte 24 (float 6). The buffer only grows; a smaller batch reuses it.
          ByteBuffer buffer = ByteBuffer.allocateDirect(floatCount << 2);
          buffer.order(MesonGLApplet.BIG_ENDIAN ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
          vertexBuffer = buffer.asFloatBuffer();
          buffer.position(12);
          normalBuffer = buffer.slice().asFloatBuffer();
          buffer.position(24);
          texBuffer = buffer.slice().asFloatBuffer();
        }

        vertexBuffer.rewind();
        vertexBuffer.put(vertexData, 0, floatCount);
        vertexBuffer.rewind();
        if(count > indexCapacity) {
          indexCapacity = count;
          // Room for count * 3 << 1 = count * 6 ints, so count 10 allocates 60. The array only
          // grows.
          indexBuffer = new int[count * 3 << 1];
        }
      }

      return cacheKey;
    }

    /**
     * Reuses the current scene and raster. The index is passed on as the count.
     */
    public final int prepareBatch(RenderBatch batch, int index, int[] faceIndices, int vertices, float alphaValue, MesonRaster shadow, float scaleValue, float[] matrixValues, int key) {
      return prepareBatch(scene, raster, index, faceIndices, vertices, batch, alphaValue, shadow, scaleValue, matrixValues, key);
    }

    public final void endBatch(GL2 gl) {
      if(MesonScene.useAcceleration) {
        return;
      }

      if(!depthPass) {
        return;
      }

      if(frameId > 0) {
        // The open batch is drawn as GL_TRIANGLES with frameId unsigned int indices. Without
        // indices, an open glBegin block is closed instead.
        gl.glDrawElements(4, frameId, 5125, IntBuffer.wrap(indexBuffer, 0, frameId));
      } else if(inBegin) {
        gl.glEnd();
      }

      depthPass = false;
      // The counter advances once per flushed batch.
      MesonGLApplet.activeLightIndex++;
    }

    public final void beginBatch(GL2 gl, boolean z) {
      if(MesonScene.useAcceleration) {
        return;
      }

      if(depthPass) {
        return;
      }

      // A glBegin block is opened only when requested, and not when mipmaps are generated while
      // the shader is active.
      if(z && (!generateMipmaps || !glslShader.isActive())) {
        gl.glBegin(4);
        inBegin = true;
      }

      frameId   = 0;
      depthPass = true;
    }

    public final void setLighting(GL2 gl, boolean lit, boolean z) {
      if(lit == lightingOn && !z) {
        return;
      }

      // The open batch is flushed first, because state changes cannot go between glBegin and glEnd
      // and would also apply to indices already queued.
      endBatch(gl);
      if(lit) {
        gl.glEnable(2896);
        gl.glShadeModel(7425);
      } else {
        gl.glDisable(2896);
        gl.glShadeModel(7424);
      }

      lightingOn = lit;
    }

    public final void setCulling(GL2 gl, boolean culled, boolean z) {
      if(culled == cullingOn && !z) {
        return;
      }

      endBatch(gl);
      if(culled) {
        gl.glEnable(2884);
      } else {
        gl.glDisable(2884);
      }

      cullingOn = culled;
    }

    public final void setTextureEnabled(GL2 gl, boolean z) {
      // Here frameDirty means a texture is bound. Clearing the bound raster forces the next
      // bindTexture to rebind.
      if(!frameDirty & !z) {
        return;
      }

      endBatch(gl);
      if(USE_SHADER_2D || USE_LEPTON_SHADER && glslShader != null && glslShader.handlesTextures()) {
        bindDefaultTexture(gl);
      } else {
        gl.glDisable(3553);
      }

      frameDirty = false;
      boundRaster = null;
      boundTexture = null;
    }

    public final RasterTexture bindTexture(GL2 gl, MesonRaster raster1, boolean clampSFlag, boolean clampTFlag, IntMapper mapper) {
      if(frameDirty && raster1 == boundRaster && clampSFlag == clampS && clampTFlag == clampT) {
        return boundTexture;
      }

      endBatch(gl);
      String s = raster1.getInst() + ".dirtyBits";
      // A "_SELF" dirty flag is reset to "_CLEAN" before binding, so the next bind does not see it
      // again.
      boolean z = MesonGLApplet.this.blackboard.getGlobal(s, String.class) == "_SELF";
      if(z) {
        MesonGLApplet.this.blackboard.setGlobal(s, "_CLEAN");
      }

      boundTexture = bindRasterTexture(gl, raster1, z, true, mapper, cacheKey, MesonGLApplet.this.blackboard.getGlobal(raster1.getInst() + ".mipmap", String.class) == "true");
      int i = boundTexture != null && boundTexture.mipmapped? 1 : 0;
      // A true flag selects GL_REPEAT and a false one GL_CLAMP_TO_EDGE. Minification is trilinear
      // only when the bound texture has mipmaps; otherwise it is linear.
      gl.glTexParameterf(3553, 10242, clampSFlag? 10497F : 33071F);
      gl.glTexParameterf(3553, 10243, clampTFlag? 10497F : 33071F);
      gl.glTexParameterf(3553, 10241, i != 0? 9987F : 9729F);
      gl.glTexParameterf(3553, 10240, 9729F);
      gl.glTexEnvf(8960, 8704, 8448.0F);
      gl.glEnable(3553);
      frameDirty = true;
      clampS = clampSFlag;
      clampT = clampTFlag;
      boundRaster = raster1;

      return boundTexture;
    }

    public final void setColorMaterial(GL2 gl, boolean colorOn, boolean z) {
      if(colorOn == colorMaterialOn && !z) {
        return;
      }

      endBatch(gl);
      if(colorOn){
        gl.glColorMaterial(1032, 5632);
        gl.glEnable(2903);
      } else {
        // Switching color material off also resets the current color to opaque black.
        gl.glColor4f(0.0F, 0.0F, 0.0F, 1.0F);
        gl.glDisable(2903);
      }

      colorMaterialOn = colorOn;
    }

      /**
       * Each light uses 6 entries in lightData and entries 3 to 5 are read here, with z negated.
       * Only values below -0.75 add anything, and the added term 4*(a+0.75) is 0 at the threshold.
       * For example a = -1 adds intensity times -1. The sum is scaled by minScale.
       */
      public double sampleShadow(double x0, double y0, double z0)
      {
         double output = 0;
         for (int light=0; light<frameData.lights.length; light++)
            if (frameData.lights[light].enabled)
            {
               int offs = light*6 + 3;
               double attenuation = x0 * frameData.lightData[offs] + y0 * frameData.lightData[offs + 1] - z0 * frameData.lightData[offs + 2];
               if (attenuation < -0.75)
                  output += frameData.lights[light].intensity * (4*(attenuation + 0.75));
            }
         return output*minScale;
      }

        private final void drawReflectionPass(GL2 gl) {
            // Returns before any GL state is changed when there is no view controller.
            if (MesonGLApplet.this.blurEffect == null) {
                return;
            }

            // The shader is off while the blur draws. It is re-enabled afterwards only if it was
            // enabled before.
            boolean wasShader = false;
            if (glslShader != null) {
                wasShader = glslShader.isActive();
                glslShader.unbind();
            }
            gl.glEnable(GL2.GL_STENCIL_TEST);
            if (REFLECTION_BLUR_ONLY) {
                // Ref 3 with mask 0x03 passes only where both low stencil bits are set. The other
                // branch needs only the low bit.
                gl.glStencilFunc(GL2.GL_EQUAL, 3, 0x03);
            } else {
                gl.glStencilFunc(GL2.GL_EQUAL, 1, 0x01);
            }
            gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
            MesonGLApplet.this.blurEffect.renderBlur(gl, MesonGLApplet.this.getWidth(),
                    MesonGLApplet.this.getHeight());
            gl.glDisable(GL2.GL_STENCIL_TEST);

            if (wasShader) {
                glslShader.bind();
            }
        }

        private final void updateCameraState() {
            if (MesonGLApplet.this.lastFloorAlpha == 0.0f) {
                // Camera distance = 10 * viewDistance * tan(fov / 2), with degrees converted to
                // radians. Example: viewDistance 5 and fov 60 give 10 * 5 * tan(30°) ≈ 28.87.
                MesonGLApplet.this.lastFloorAlpha = 10.0f * scene.cameraDist * (float) Math.tan(0.017453292519943295 * (scene.cameraFov / 2.0));
                if (MesonApplet.compactMode) {
                    MesonGLApplet.this.lastFloorAlpha /= 1.4;
                }
                MesonGLApplet.this.cameraOffsetX = (scene.maxEdgeX + scene.minEdgeX) / 2.0f;
                // The target's Y is taken from the negated middle of the scene's Z extent.
                MesonGLApplet.this.cameraOffsetZ = -(scene.maxZ + scene.minZ) / 2.0f;
                MesonGLApplet.this.cameraOffsetTilt = MesonScene.globalMinY;
            } else if (MesonGLApplet.this.lastFloorAlpha == -1.0f) {
                MesonGLApplet.this.lastFloorAlpha = 0.0f;
            }
            MesonGLApplet.this.cameraOffsetY = MesonGLApplet.this.cameraOffsetTilt;

            // The floor never sits above the lowest point of the scene.
            if (MesonScene.globalMinY < MesonGLApplet.this.cameraOffsetY) {
                MesonGLApplet.this.cameraOffsetY = MesonScene.globalMinY;
            }
        }

        private final boolean drawFloorReflection(GL2 gl) {
            float nuReflectionAlpha = 1.0f;
            // In compact mode the reflection fades with field of view. Example: min 20, max 80,
            // fov 50 gives norm 0.5 and alpha (0.5 - 0.33) / 0.33 ≈ 0.52. Below 0.33 nothing is
            // drawn, and from 0.66 upward alpha stays 1. A zero or negative range disables the
            // fade.
            if (MesonApplet.compactMode && MesonGLApplet.frameReady) {
                float opyRange = scene.maxFov - scene.minFov;
                if (opyRange > 0.0f) {
                    float opyNorm = (scene.cameraFov - scene.minFov) / opyRange;
                    if (opyNorm < 0.33f) {
                        // This early return skips the isFloorReflection reset at the end of the
                        // method and reports that no reflection was drawn.
                        return false;
                    }
                    if (opyNorm < 0.66f) {
                        nuReflectionAlpha = (opyNorm - 0.33f) / 0.33f;
                    }
                }
            }

            // Shadows are switched off in the shader for the reflection pass. Nothing in this
            // method switches them back on.
            if (hasShadows()) {
                glslShader.setUniform("shadowEnabled", 0);
            }

            if (scene.horizonTerm > 0.0f) {
                gl.glEnable(GL2.GL_STENCIL_TEST);
                // && binds tighter than ||, so this reads (REFLECTION_BLUR &&
                // REFLECTION_BLUR_ONLY) || fastShadowRequested. Ref 3 with mask 0x01 only tests
                // the low bit. GL_REPLACE writes 3, limited by the stencil write mask, where the
                // depth test passes.
                if (REFLECTION_BLUR && REFLECTION_BLUR_ONLY || fastShadowRequested) {
                    gl.glStencilFunc(GL2.GL_EQUAL, 3, 0x01);
                    gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
                } else {
                    gl.glStencilFunc(GL2.GL_EQUAL, 1, 0x01);
                    gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
                }

                float flipY = MesonGLApplet.this.cameraOffsetY;
                float flipTopZ = MesonScene.globalMaxY;
                inReflectionPass = true;

                // This projection push is matched by the pop after the modelview pop. Both checks
                // call MesonGLApplet.debugMode, which must give the same answer at both points or the
                // matrix stack goes out of balance.
                if (MesonGLApplet.debugMode) {
                    gl.glMatrixMode(GL2.GL_PROJECTION);
                    gl.glPushMatrix();
                }
                // Mirror the scene about the floor plane.
                gl.glMatrixMode(GL2.GL_MODELVIEW);
                gl.glPushMatrix();
                // Reflects about the plane y = flipY - 0.001 / floorNormalY: translate, scale Y by
                // -1, translate back gives y' = 2 * (flipY - 0.001 / floorNormalY) - y. With flipY
                // 0 and floorNormalY 1, a point at y 2 lands at -2.002. floorNormalY must be
                // nonzero.
                gl.glTranslatef(0.0f, flipY - 0.001f / floorNormalY, 0.0f);
                gl.glScalef(1.0f, -1.0f, 1.0f);
                gl.glTranslatef(0.0f, -flipY + 0.001f / floorNormalY, 0.0f);
                // The mirror flips triangle winding, so front faces are culled during this pass.
                // Back-face culling is restored after the pop below.
                gl.glCullFace(GL2.GL_FRONT);

                glslShader.bind();
                glslShader.setUniform("isFloorReflection", 1);

                if (USE_BG_TEXTURE) {
                    glslShader.setUniform("bgTex", 4);
                    glslShader.setUniform("useBGTex", 1);
                    gl.glActiveTexture(GL2.GL_TEXTURE0 + 4);
                    gl.glEnable(GL2.GL_TEXTURE_2D);
                    gl.glBindTexture(GL2.GL_TEXTURE_2D, MesonGLApplet.this.backBufferTexture);
                    gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
                    gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
                    gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
                    gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
                    gl.glActiveTexture(GL2.GL_TEXTURE0);
                    gl.glEnable(GL2.GL_TEXTURE_2D);
                } else {
                    glslShader.setUniform("useBGTex", 0);
                }

                float opyDistance = floorFadeDistance;
                // Reflection strength over fade distance, capped at 1. Example: floorReflection 15
                // with floorFadeDistance 30 gives 0.5.
                float localAlpha = (float) Math.min(scene.horizonTerm / opyDistance, 1.0);

                // A positive overlay alpha replaces the floor alpha and mixes the overlay colour
                // into the reflection colour.
                if (bgOverlay[3] > 0.0f) {
                    float ba = bgOverlay[3];
                    glslShader.setUniform("floorReflectionColorR",
                            lerp(floorColor[0], bgOverlay[0], ba * localAlpha));
                    glslShader.setUniform("floorReflectionColorG",
                            lerp(floorColor[1], bgOverlay[1], ba * localAlpha));
                    glslShader.setUniform("floorReflectionColorB",
                            lerp(floorColor[2], bgOverlay[2], ba * localAlpha));
                    glslShader.setUniform("floorReflectionColorA", ba * localAlpha * nuReflectionAlpha);
                } else {
                    glslShader.setUniform("floorReflectionColorR", floorColor[0]);
                    glslShader.setUniform("floorReflectionColorG", floorColor[1]);
                    glslShader.setUniform("floorReflectionColorB", floorColor[2]);
                    glslShader.setUniform("floorReflectionColorA", floorColor[3] * localAlpha * nuReflectionAlpha);
                }

                glslShader.setUniform("bgrReflectionColorR", floorColor[0]);
                glslShader.setUniform("bgrReflectionColorG", floorColor[1]);
                glslShader.setUniform("bgrReflectionColorB", floorColor[2]);

                glslShader.setUniform("floorReflectionFade", localAlpha);

                // The fade band is given as fractions of the floor-to-top span. Example: floor 0,
                // globalMaxY 10, floorReflectionFadeStart 0.5 gives a low Y of 5. A
                // floorReflectionFadeEnd of 1 below gives a high Y of 10.
                float grid = flipY + floorReflectionFadeStart * (flipTopZ - flipY);
                glslShader.setUniform("floorReflectionLowY", grid);

                float sculpt = flipY + floorReflectionFadeEnd * (flipTopZ - flipY);
                glslShader.setUniform("floorReflectionHighY", sculpt);

                if (USE_LEPTON_SHADER) {
                    glslShader.setUniform("floorReflectionRangeY", sculpt - grid);
                    gl.glDisable(GL2.GL_BLEND);
                }

                // Both matrices are saved around setupViewport and then restored. Any matrix
                // changes it makes are discarded, while non-matrix state such as the viewport
                // stays.
                if (MesonGLApplet.debugMode) {
                    gl.glMatrixMode(GL2.GL_PROJECTION);
                    gl.glPushMatrix();
                    gl.glMatrixMode(GL2.GL_MODELVIEW);
                    gl.glPushMatrix();
                    setupViewport(gl, MesonGLApplet.ambientLevel);
                    gl.glMatrixMode(GL2.GL_PROJECTION);
                    gl.glPopMatrix();
                    gl.glMatrixMode(GL2.GL_MODELVIEW);
                    gl.glPopMatrix();

                    MesonGLApplet.this.backgroundProgram.bind(gl);
                    gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);
                    // The reflection is rendered into the back-buffer FBO with the stencil test
                    // off. The test is switched back on before the low-res result is drawn, so the
                    // composite is still clipped by the stencil.
                    gl.glDisable(GL2.GL_STENCIL_TEST);
                    renderObjects(gl, 0, 0, lightCount, true, true, true, false);
                    MesonGLApplet.this.backgroundProgram.blitToScreen(gl, MesonGLApplet.this.activeProgram.framebufferId);
                    int textureId = MesonGLApplet.this.activeProgram.getTextureId(0);
                    System.out.println("msfbo_lores.blit fboTexID=" + textureId);

                    MesonGLApplet.this.bgShader.bind(gl);
                    setupViewport(gl);
                    // Fixed-function state for the low-res draw: shader off, blend off, white
                    // colour. Blend and the shader are switched back on afterwards for the
                    // remaining floor passes.
                    glslShader.unbind();
                    gl.glDisable(GL2.GL_BLEND);
                    gl.glEnable(GL2.GL_STENCIL_TEST);
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    renderTexture(gl, textureId);
                    gl.glEnable(GL2.GL_BLEND);
                    glslShader.bind();
                } else {
                    renderObjects(gl, 0, 0, lightCount, true, true, true, false);
                }

                inReflectionPass = false;

                gl.glCullFace(GL2.GL_BACK);
                gl.glMatrixMode(GL2.GL_MODELVIEW);
                gl.glPopMatrix();
                if (MesonGLApplet.debugMode) {
                    gl.glMatrixMode(GL2.GL_PROJECTION);
                    gl.glPopMatrix();
                }

                gl.glDisable(GL2.GL_STENCIL_TEST);
                // Texture units were rebound during the pass, so the cached binding is invalidated
                // to force the next draw to rebind.
                boundTextureId = -1;
            }

            glslShader.setUniform("isFloorReflection", 0);
            // Returns true exactly when a reflection pass ran.
            return scene.horizonTerm > 0.0f;
        }

        public final void drawFloor(GL2 gl) {
            glslShader.setUniform("isFloor", 1);

            if (floorTextured) {

                // The texture is created once, on the first textured draw. Later calls take the
                // rebind branch.
                if (MesonGLApplet.this.floorTextureIds == null) {
                    MesonGLApplet.this.floorTextureIds = new int[1];
                    gl.glGenTextures(1, MesonGLApplet.this.floorTextureIds, 0);

                    Image image = Toolkit.getDefaultToolkit().createImage(floorTexturePath);
                    // Waits up to 3000 ms. getWidth/getHeight return -1 while the size is still
                    // unknown, and that is treated as not found.
                    ImageLoadWaiter.prepareAndWait(image, 3000L);
                    if (image != null) {
                        MesonGLApplet.this.lastIndexA = image.getWidth(null);
                        MesonGLApplet.this.lastIndexB = image.getHeight(null);
                    }

                    if (image == null || MesonGLApplet.this.lastIndexA == -1
                            || MesonGLApplet.this.lastIndexB == -1) {
                        System.err.println("Floor Texture " + floorTexturePath + " not found");
                        // Clearing floorTextured makes later frames skip texturing instead of
                        // retrying the load.
                        floorTextured = false;
                        return;
                    }

                    int[] iarray = new int[MesonGLApplet.this.lastIndexA * MesonGLApplet.this.lastIndexB];
                    PixelGrabber grabber = new PixelGrabber(image, 0, 0, MesonGLApplet.this.lastIndexA,
                            MesonGLApplet.this.lastIndexB, iarray, 0, MesonGLApplet.this.lastIndexA);
                    try {
                        grabber.grabPixels();
                    } catch (InterruptedException e) {
                    }
                    // Average luminance of the texture, compared with the floor colour's.
                    double brgnVal = 0.0;
                    for (int i = 0; i < iarray.length; i++) {
                        int col = iarray[i];
                        // Weighted luminance (R + 2G + B) / 4, using integer division before
                        // scaling to 0..1. Example: white gives (255 + 510 + 255) / 4 = 255, which
                        // is 1.0.
                        brgnVal += (((col >> 16 & 0xff) + 2 * (col >> 8 & 0xff) + (col & 0xff)) / 4) / 255.0;
                    }
                    brgnVal = brgnVal / iarray.length;
                    double configuredbrgnVal = (floorColor[0] + 2.0f * floorColor[1] + floorColor[2]) / 4.0f;
                    // Ratio of configured floor luminance to texture luminance. Example: floor
                    // colour 0.5 grey over a texture averaging 0.25 gives 2.0.
                    floorTextureBrightness = (float) (configuredbrgnVal / brgnVal);

                    gl.glActiveTexture(GL2.GL_TEXTURE0);
                    gl.glEnable(GL2.GL_TEXTURE_2D);
                    gl.glBindTexture(GL2.GL_TEXTURE_2D, MesonGLApplet.this.floorTextureIds[0]);
                    // PixelGrabber yields packed ARGB ints. They pass through fixEndian before
                    // being uploaded as GL_BGRA bytes.
                    gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA8, MesonGLApplet.this.lastIndexA,
                            MesonGLApplet.this.lastIndexB, 0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE,
                            IntBuffer.wrap(fixEndian(iarray, true)));
                    // Records 4 bytes per texel.
                    GraphicMemoryTracker.instance.trackTexture2D(gl, 0, MesonGLApplet.this.lastIndexA,
                            MesonGLApplet.this.lastIndexB, 4, getClass());
                } else {
                    gl.glActiveTexture(GL2.GL_TEXTURE0);
                    gl.glEnable(GL2.GL_TEXTURE_2D);
                    gl.glBindTexture(GL2.GL_TEXTURE_2D, MesonGLApplet.this.floorTextureIds[0]);
                }
                // Wrap and filter are reapplied on every draw. GL_REPEAT lets repeatFactor tile
                // the texture across the floor.
                gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_REPEAT);
                gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_REPEAT);
                gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
                gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);

                glslShader.setFeatures(true,
                        false,
                        false,
                        false,
                        false);
                glslShader.setColor(1.0f,
                        1.0f,
                        1.0f,
                        1.0f);
            } else {
                glslShader.setFeatures(false,
                        false,
                        false,
                        false,
                        false);
                glslShader.setColor(0.0f,
                        0.0f,
                        0.0f,
                        0.0f);
            }

            // The whiteboard overrides whichever blend colour was chosen above.
            if (MesonGLApplet.this.whiteboardMode) {
                glslShader.setColor(0.5f,
                        0.5f,
                        0.5f,
                        0.5f);
            }

            gl.glEnable(GL2.GL_STENCIL_TEST);
            if (REFLECTION_BLUR && REFLECTION_BLUR_ONLY) {
                // GL_LEQUAL passes where 1 <= (stencil & 3), that is, where either of the two low
                // bits is set.
                gl.glStencilFunc(GL2.GL_LEQUAL, 0x01, 0x03);
            } else {
                gl.glStencilFunc(GL2.GL_EQUAL, 1, 0x01);
            }
            gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);

            // The floor is drawn without depth test or depth writes.
            gl.glDepthMask(false);
            gl.glDisable(GL2.GL_DEPTH_TEST);

            float opyDistance = floorFadeDistance;
            float floorFade = (float) Math.min(scene.horizonTerm / opyDistance, 1.0);
            glslShader.setUniform("floorFade", floorFade);

            glslShader.setUniform("isFloorShadow", fastShadowRequested ? 1 : 0);

            gl.glNormal3f(0.0f, floorNormalY, 0.0f);

            // The floor is a 10 x 10 tile grid. Example: a floor step of 100 gives tiles 10 units
            // wide and a texture step of 0.1.
            int tileAlterations = 10;
            float sizeAlterations = MesonGLApplet.this.lastFloorAlpha / tileAlterations;
            float cubatureUnit = 1.0f / tileAlterations;
            float repeatY = floorRepeat;

            glslShader.setUniform("repeatFactor",
                    repeatY);
            glslShader.setUniform("textureBrightnessCoef",
                    floorTextured ? floorTextureBrightness : 1.0f);
            glslShader.setUniform("floorAttenuation",
                    1.0f - floorAttenuationValue);

            float y = MesonGLApplet.this.cameraOffsetY;

            // A floor step of zero or less draws no geometry, but the uniform and GL state changes
            // around it still happen.
            if (MesonGLApplet.this.lastFloorAlpha > 0.0f) {
                // A grid of tiles, each drawn as two triangles.
                gl.glBegin(GL2.GL_TRIANGLES);

                float cX = MesonGLApplet.this.cameraOffsetX;
                float cZ = MesonGLApplet.this.cameraOffsetZ;

                // Indices run from 1 to 10. Tile (count, count2) spans x from cX - step/2 + count2
                // * size to one size further, and z likewise with count. Example: step 100, cX 0,
                // count2 1 gives x from -40 to -30. Texture u runs from repeat * count2 * unit to
                // repeat * (count2 + 1) * unit, so repeat 2 gives 0.2 to 0.4.
                for (int count = 1; count <= tileAlterations; count++) {
                    for (int count2 = 1; count2 <= tileAlterations; count2++) {

                        // Each tile is drawn as two triangles, (x0, z1)(x1, z1)(x0, z0) and (x0,
                        // z0)(x1, z1)(x1, z0). Both triangles keep the same winding.
                        gl.glTexCoord2f(repeatY * (0.5f * cubatureUnit
                                        + count2 * cubatureUnit
                                        - 0.5f * cubatureUnit),
                                repeatY * (0.5f * cubatureUnit
                                        + count * cubatureUnit
                                        + 0.5f * cubatureUnit));
                        gl.glVertex4f(cX - (MesonGLApplet.this.lastFloorAlpha / 2) + (sizeAlterations) / 2 + count2 * sizeAlterations - (sizeAlterations) / 2,
                                y,
                                cZ - (MesonGLApplet.this.lastFloorAlpha / 2) + (sizeAlterations) / 2 + count * sizeAlterations + (sizeAlterations) / 2,
                                1);

                        gl.glTexCoord2f(repeatY * (0.5f * cubatureUnit
                                        + count2 * cubatureUnit
                                        + 0.5f * cubatureUnit),
                                repeatY * (0.5f * cubatureUnit
                                        + count * cubatureUnit
                                        + 0.5f * cubatureUnit));
                        gl.glVertex4f(cX - (MesonGLApplet.this.lastFloorAlpha / 2) + (sizeAlterations) / 2 + count2 * sizeAlterations + (sizeAlterations) / 2,
                                y,
                                cZ - (MesonGLApplet.this.lastFloorAlpha / 2) + (sizeAlterations) / 2 + count * sizeAlterations + (sizeAlterations) / 2,
                                1);

                        gl.glTexCoord2f(repeatY * (0.5f * cubatureUnit
                                        + count2 * cubatureUnit
                                        - 0.5f * cubatureUnit),
                                repeatY * (0.5f * cubatureUnit
                                        + count * cubatureUnit
                                        - 0.5f * cubatureUnit));
                        gl.glVertex4f(cX - (MesonGLApplet.this.lastFloorAlpha / 2) + (sizeAlterations) / 2 + count2 * sizeAlterations - (sizeAlterations) / 2,
                                y,
                                cZ - (MesonGLApplet.this.lastFloorAlpha / 2) + (sizeAlterations) / 2 + count * sizeAlterations - (sizeAlterations) / 2,
                                1);

                        gl.glTexCoord2f(repeatY * (0.5f * cubatureUnit
                                        + count2 * cubatureUnit
                                        - 0.5f * cubatureUnit),
                                repeatY * (0.5f * cubatureUnit
                                        + count * cubatureUnit
                                        - 0.5f * cubatureUnit));
                        gl.glVertex4f(cX - (MesonGLApplet.this.lastFloorAlpha / 2) + (sizeAlterations) / 2 + count2 * sizeAlterations - (sizeAlterations) / 2,
                                y,
                                cZ - (MesonGLApplet.this.lastFloorAlpha / 2) + (sizeAlterations) / 2 + count * sizeAlterations - (sizeAlterations) / 2,
                                1);

                        gl.glTexCoord2f(repeatY * (0.5f * cubatureUnit
                                        + count2 * cubatureUnit
                                        + 0.5f * cubatureUnit),
                                repeatY * (0.5f * cubatureUnit
                                        + count * cubatureUnit
                                        + 0.5f * cubatureUnit));
                        gl.glVertex4f(cX - (MesonGLApplet.this.lastFloorAlpha / 2) + (sizeAlterations) / 2 + count2 * sizeAlterations + (sizeAlterations) / 2,
                                y,
                                cZ - (MesonGLApplet.this.lastFloorAlpha / 2) + (sizeAlterations) / 2 + count * sizeAlterations + (sizeAlterations) / 2,
                                1);

                        gl.glTexCoord2f(repeatY * (0.5f * cubatureUnit
                                        + count2 * cubatureUnit
                                        + 0.5f * cubatureUnit),
                                repeatY * (0.5f * cubatureUnit
                                        + count * cubatureUnit
                                        - 0.5f * cubatureUnit));
                        gl.glVertex4f(cX - (MesonGLApplet.this.lastFloorAlpha / 2) + (sizeAlterations) / 2 + count2 * sizeAlterations + (sizeAlterations) / 2,
                                y,
                                cZ - (MesonGLApplet.this.lastFloorAlpha / 2) + (sizeAlterations) / 2 + count * sizeAlterations - (sizeAlterations) / 2,
                                1);

                    }
                }
                gl.glEnd();
            }
            gl.glDisable(GL2.GL_STENCIL_TEST);

            // Restore depth testing for subsequent scene objects
            gl.glEnable(GL2.GL_DEPTH_TEST);
            gl.glDepthMask(true);
            // The floor flags are cleared so that later draws with this shader are not treated as
            // floor.
            glslShader.setUniform("isFloorShadow", 0);
            glslShader.setUniform("isFloor", 0);
            if (floorTextured) {
                gl.glActiveTexture(GL2.GL_TEXTURE0);
                gl.glDisable(GL2.GL_TEXTURE_2D);
            }
            boundTextureId = -1;
            // Texturing is left enabled for the objects drawn next.
            setTextureEnabled(gl, true);

        }

    // ----------------------------------------------------------------
    // ------------------------ Draw Floor ----------------------------
    // ----------------------------------------------------------------

   public final void drawFloor2(GL2 gl)
    {
      // Draws the floor as a 10 by 10 grid of textured or flat triangles, using the color scheme
      // shader in place of glslShader. The shader swap here is undone in reverse at the end, so
      // both branches must stay paired.
      if (MesonApplet.directShaderSwitch) getColorScheme(MesonGLApplet.this).bind();
      else
      {
        glslShader.unbind();
        getColorScheme(MesonGLApplet.this).bind();
      }

      // --------------------------------------------------------------
      // ---------------------- Set up textures -----------------------
      // --------------------------------------------------------------

      if (floorTextured)
      {
        if (MesonGLApplet.this.floorTextureIds == null)
        {
          // Texture ids stay null only until the first textured draw. After that the existing
          // texture is rebound, and a failed load below still leaves the ids set.
          MesonGLApplet.this.floorTextureIds = new int[1];
          gl.glGenTextures(1, MesonGLApplet.this.floorTextureIds, 0);

          Image image2 = Toolkit.getDefaultToolkit().createImage(floorTexturePath);

          // Waits up to 3000 ms for the image to load before its size is read.
          ImageLoadWaiter.prepareAndWait(image2, 3000L);

          if (image2 != null)
	  {
            MesonGLApplet.this.lastIndexA = image2.getWidth(null);
            MesonGLApplet.this.lastIndexB = image2.getHeight(null);
          }

          // A size of -1 means the image never loaded. Floor texturing is then switched off, so
          // later frames draw a flat floor and do not retry the load.
          if (image2 == null || MesonGLApplet.this.lastIndexA == -1 || MesonGLApplet.this.lastIndexB == -1)
	  {
            System.err.println("Floor Texture " + floorTexturePath + " not found");
            floorTextured = false;
            return;
          }

          int pixels[] = new int[MesonGLApplet.this.lastIndexA * MesonGLApplet.this.lastIndexB];
          PixelGrabber grabber = new PixelGrabber(image2, 0, 0, MesonGLApplet.this.lastIndexA, MesonGLApplet.this.lastIndexB, 
          	 		     pixels, 0, MesonGLApplet.this.lastIndexA);
          // An interrupt is ignored, so the pixel array may be only partly filled.
          try { grabber.grabPixels(); } catch (InterruptedException e) {}

          // Average brightness of the texture, used to match it to the floor color
          double brightnessSum = 0.0D;

          for (int x = 0; x < pixels.length; x++)
          {
            int pixel = pixels[x];
            // The luminance weights green twice: (R + 2G + B) / 4, scaled to 0..1. The division by
            // 4 is integer division, so for R=255, G=128, B=64 the sum is 575, which becomes 143
            // and then 0.5608.
            brightnessSum += ((pixel >> 16 & 0xff) + 2 * (pixel >> 8 & 0xff) + (pixel & 0xff)) / 4 / 255.0D;
          }

          double averageBrightness = brightnessSum / pixels.length;
          // Uses the same weighting on the floor color, so the ratio below scales the texture's
          // average brightness to the floor color's. With the default floor color, the target is
          // 0.
          double targetBrightness = (floorColor[0] + 2.0F * floorColor[1] + floorColor[2]) / 4.0F;
          floorTextureBrightness = (float)(targetBrightness / averageBrightness);
          gl.glActiveTexture(GL.GL_TEXTURE0);
          gl.glEnable(GL.GL_TEXTURE_2D);
          gl.glBindTexture(GL.GL_TEXTURE_2D, MesonGLApplet.this.floorTextureIds[0]);
          // The pixels are uploaded as BGRA unsigned bytes after fixEndian, so their int layout
          // must match that byte order.
          gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, MesonGLApplet.this.lastIndexA, MesonGLApplet.this.lastIndexB, 0, GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(fixEndian(pixels, true)));
          GraphicMemoryTracker.instance.trackTexture2D(gl, 0, MesonGLApplet.this.lastIndexA, MesonGLApplet.this.lastIndexB, 4, getClass());
        }
        else
	{
          gl.glActiveTexture(GL.GL_TEXTURE0);
          gl.glEnable(GL.GL_TEXTURE_2D);
          gl.glBindTexture(GL.GL_TEXTURE_2D, MesonGLApplet.this.floorTextureIds[0]);
        }
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, 10497.0F);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, 10497.0F);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        getColorScheme(MesonGLApplet.this).setColor(1.0F, 1.0F, 1.0F, 1.0F);
      }
      else
      {
        getColorScheme(MesonGLApplet.this).setColor(0, 0, 0, 0);
      }

      getColorScheme(MesonGLApplet.this).setUniform("tex", 0);
	
      if (MesonGLApplet.this.whiteboardMode)
      {
	getColorScheme(MesonGLApplet.this).setColor(.5f, .5f, .5f, .5f);
      }

      // --------------------------------------------------------------
      // ----------------- Set up occlusion testing -------------------
      // --------------------------------------------------------------

      gl.glEnable(GL.GL_STENCIL_TEST);

      // LEQUAL with ref 1 and mask 3 passes wherever the low two stencil bits are at least 1.
      // EQUAL with ref 1 and mask 1 passes only where bit 0 is set.
      if (REFLECTION_BLUR && REFLECTION_BLUR_ONLY)
      {
        gl.glStencilFunc(GL.GL_LEQUAL, 1, 3);
      }
      else
      {
        gl.glStencilFunc(GL.GL_EQUAL, 1, 1);
      }

      // Depth testing is off below, so every fragment that passes the stencil test takes the third
      // op. REPLACE therefore writes 1 under the whole untextured floor.
      if (floorTextured || MesonApplet.directShaderSwitch)
      {
        gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
      }
      else
      {
        gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_REPLACE);
      }

      // The floor is drawn without reading or writing depth, so it never hides or clips scene
      // geometry.
      gl.glDepthMask(false);
      gl.glDisable(GL.GL_DEPTH_TEST);

      // --------------------------------------------------------------
      // ----------------------- Draw floor ---------------------------
      // --------------------------------------------------------------

      float floorRelativeHeight = scene.horizonTerm / floorFadeDistance;

      // Only the upper end is clamped. For example, horizonTerm 15 with fade distance 30 gives
      // 0.5.
      if (floorRelativeHeight > 1.0)
      {
        floorRelativeHeight = 1.0f;
      }

      getColorScheme(MesonGLApplet.this).setUniform("floorFade", floorRelativeHeight);
      getColorScheme(MesonGLApplet.this).setUniform("isFloorShadow", fastShadowRequested ? 1 : 0);
      gl.glNormal3f(0.0F, floorNormalY, 0);

      // Each of the 100 cells is two triangles, 600 vertices in all. For example, an extent of 5
      // gives cells 0.5 wide.
      int tileCount	= 10;
      float tileSize	= MesonGLApplet.this.lastFloorAlpha / tileCount;
      float tileScale	= 1.0f / tileCount;
      float repeat	= floorRepeat;

      // The uniform always gets floorRepeat. Clearing it to 1 below affects only the texture
      // coordinates of untextured floors.
      getColorScheme(MesonGLApplet.this).setUniform("repeatFactor", repeat);
      getColorScheme(MesonGLApplet.this).setUniform("textureBrightnessCoef", floorTextured ? floorTextureBrightness : 1.0f);
      // The shader receives the complement, so the default 0.2 arrives as 0.8.
      getColorScheme(MesonGLApplet.this).setUniform("floorAttenuation", 1.0f - floorAttenuationValue);

      float floorHeight = MesonGLApplet.this.cameraOffsetY;

      if (MesonGLApplet.this.lastFloorAlpha > 0.0F)
      {
        gl.glBegin(GL.GL_TRIANGLES);

        float centerX = MesonGLApplet.this.cameraOffsetX;
        float centerZ = MesonGLApplet.this.cameraOffsetZ;

        if (!floorTextured) repeat = 1.0f;

        for (int stepX = 0; stepX < tileCount; stepX++)
        for (int stepZ = 0; stepZ < tileCount; stepZ++)
	{
          // The tileSize / 2 terms cancel, so cell (stepX, stepZ) spans x from centerX - extent/2
          // + stepZ*tileSize to one tileSize beyond that. The step on the other axis drives z in
          // the same way. Across the whole floor, texture coordinates run from 0 to repeat.
          gl.glTexCoord2f( repeat * (tileScale / 2 + stepZ * tileScale - tileScale / 2), repeat * (tileScale / 2 + stepX * tileScale + tileScale / 2));
          gl.glVertex4f  ( centerX - MesonGLApplet.this.lastFloorAlpha / 2 + tileSize / 2 + stepZ * tileSize - tileSize / 2,
                  	   floorHeight, centerZ - MesonGLApplet.this.lastFloorAlpha / 2 + tileSize / 2 + stepX * tileSize + tileSize / 2, 1);

          gl.glTexCoord2f( repeat * (tileScale / 2 + stepZ * tileScale + tileScale / 2), repeat * (tileScale / 2 + stepX * tileScale + tileScale / 2));
          gl.glVertex4f  ( centerX - MesonGLApplet.this.lastFloorAlpha / 2 + tileSize / 2 + stepZ * tileSize + tileSize / 2,
                  	   floorHeight, centerZ - MesonGLApplet.this.lastFloorAlpha / 2 + tileSize / 2 + stepX * tileSize + tileSize / 2, 1);

          // The two triangles share the cell's low and high corners along the diagonal.
          gl.glTexCoord2f( repeat * (tileScale / 2 + stepZ * tileScale - tileScale / 2), repeat * (tileScale / 2 + stepX * tileScale - tileScale / 2));
          gl.glVertex4f  ( centerX - MesonGLApplet.this.lastFloorAlpha / 2 + tileSize / 2 + stepZ * tileSize - tileSize / 2, 
                  	   floorHeight, centerZ - MesonGLApplet.this.lastFloorAlpha / 2 + tileSize / 2 + stepX * tileSize - tileSize / 2, 1);

          gl.glTexCoord2f( repeat * (tileScale / 2 + stepZ * tileScale - tileScale / 2), repeat * (tileScale / 2 + stepX * tileScale - tileScale / 2));
          gl.glVertex4f  ( centerX - MesonGLApplet.this.lastFloorAlpha / 2 + tileSize / 2 + stepZ * tileSize - tileSize / 2,
                  	   floorHeight, centerZ - MesonGLApplet.this.lastFloorAlpha / 2 + tileSize / 2 + stepX * tileSize - tileSize / 2, 1);

          gl.glTexCoord2f( repeat * (tileScale / 2 + stepZ * tileScale + tileScale / 2), repeat * (tileScale / 2 + stepX * tileScale + tileScale / 2));
          gl.glVertex4f  ( centerX - MesonGLApplet.this.lastFloorAlpha / 2 + tileSize / 2 + stepZ * tileSize + tileSize / 2, 
                  	   floorHeight, centerZ - MesonGLApplet.this.lastFloorAlpha / 2 + tileSize / 2 + stepX * tileSize + tileSize / 2, 1);

          gl.glTexCoord2f( repeat * (tileScale / 2 + stepZ * tileScale + tileScale / 2), repeat * (tileScale / 2 + stepX * tileScale - tileScale / 2));
          gl.glVertex4f  ( centerX - MesonGLApplet.this.lastFloorAlpha / 2 + tileSize / 2 + stepZ * tileSize + tileSize / 2, 
                  	   floorHeight, centerZ - MesonGLApplet.this.lastFloorAlpha / 2 + tileSize / 2 + stepX * tileSize - tileSize / 2, 1);
        }

        gl.glEnd();
      }

      // --------------------------------------------------------------
      // ------------------- Restore GL state -------------------------
      // --------------------------------------------------------------

      gl.glDisable(GL.GL_STENCIL_TEST);
      gl.glEnable(GL.GL_DEPTH_TEST);
      gl.glDepthMask(true);

      getColorScheme(MesonGLApplet.this).setUniform("isFloorShadow", 0);

      if (floorTextured)
      {
        gl.glActiveTexture(GL.GL_TEXTURE0);
        gl.glDisable(GL.GL_TEXTURE_2D);
      }

      // The floor changed texture and shader state, so the next drawRange must rebind its first
      // material.
      boundTextureId = -1;
      setTextureEnabled(gl, true);

      if (MesonApplet.directShaderSwitch)
      {
        glslShader.bind();
      }
      else
      {
        getColorScheme(MesonGLApplet.this).unbind();
        glslShader.bind();
      }
    }

    // ----------------------------------------------------------------
    // ----------------------- Draw Range ----------------------------
    // ----------------------------------------------------------------

   public final void renderObjects(GL2 gl, int pass, int from, int to, boolean transparent, boolean includeFlagged, boolean blend,
                              		 boolean skipDepthSort)
    {
      // Faces come from faceOrder. Each face starts at an offset in boneIndices that holds three
      // vertex offsets followed by a flags word. Bit 0 marks faces excluded unless includeFlagged
      // is set, bit 1 marks light-mapped faces, and bits 14 and up hold the material index.
      MesonGLApplet.this.lastBoardIndex = -1;

      if (transparent || blend)
      {
        gl.glEnable(GL.GL_BLEND);
      }
      else
      {
        gl.glDisable(GL.GL_BLEND);
      }

      // The accelerated path ignores pass, from and to, and returns without calling endBatch.
      if (MesonScene.useAcceleration && drawable != null)
      {
        drawable.renderPass(gl, !skipDepthSort, transparent, true, 1.0f, false, glslShader, generateMipmaps && glslShader.isActive());

        if (!skipDepthSort)
        {
	  drawable.renderDepthSorted(gl, transparent);
        }
        return;
      }
      else
      {
        for (int faceIndex = from; faceIndex < to; faceIndex++)
	{
          int face = faceOrder[faceIndex];
          int flags = boneIndices[face + 3];

          // Uses break, not continue, so the first excluded face also ends the rest of the range.
          if (!includeFlagged && (flags & 1) == 1)
	  {
            boundTextureId = -1;
            break;
          }

          boolean lightMapEnabled = (flags & 2) == 2;

          // Records the first light-mapped face of this call. Opaque draws stop there and leave
          // those faces for a later pass.
          if (lightMapEnabled)
          {
            if (MesonGLApplet.this.lastBoardIndex == -1) MesonGLApplet.this.lastBoardIndex = faceIndex;

            if (!transparent) break;
          }

          // The 0xefc mask clears bits 2-7 and 9-11. Faces whose flags differ only in those bits
          // share one batch without rebinding.
          if (boundTextureId != (flags & ~0xefc))
	  {
            boundTextureId = -1;
            endBatch(gl);

            // The unsigned shift keeps the top 18 bits. Apart from 65535, the index must stay
            // below the 1024 entries of objects and materials.
            int materialIndex = flags >>> 14;

            // 65535 selects the shadow raster instead of a material
            if (materialIndex == 65535)
	    {
              // A shadow face is skipped when the scene is hidden, a fast shadow was requested,
              // alpha is below 0.004, or the shadow texture fails to bind. The continue leaves
              // cacheKey at -1, so the next face goes through this setup again.
              if (MesonGLApplet.this.colorSchemeReady || (fastShadowRequested || alpha < .004f) || bindTexture(gl, shadowRaster, false, false, null) == null)

              continue;
              setLighting(gl, false, false);
              setCulling(gl, true, false);
              // Every channel gets alpha, so the shadow texture is tinted grey and faded by the
              // same amount.
              gl.glColor4f(alpha, alpha, alpha, alpha);

              dirty2 = true;
              hasNormals = hasTransparency = dirty = false;

              if (generateMipmaps && glslShader.isActive())
	      {
                glslShader.setFeatures(dirty2, hasNormals, dirty, hasTransparency, false);
                glslShader.setColor(alpha, alpha, alpha, alpha);
              }
              else
	      {
                setColorMaterial(gl, false, false);
              }
            }
            else
	    {
              MaterialRuntime material = materials[materialIndex].resolve();
              // When drawObject fails, the face is skipped and cacheKey stays -1.
              if (!drawObject(gl, objects[materialIndex], material, (flags & 2) == 2, glslShader))
	      continue;
            }

            boundTextureId = (flags & ~0xefc);
          }

          beginBatch(gl, hasTransparency);

          // Transparent faces go out one vertex at a time unless the shader path is active.
          // vertexData holds 8 floats per vertex: position, then three values used as both normal
          // and shade color, then texture coordinates.
          if (hasTransparency && (!generateMipmaps || !glslShader.isActive()))
	  {
	    int vertIndex = boneIndices[face] / stride;
	    int index = vertIndex << 3;

            shadeColor(gl, vertexData[3 + index], vertexData[4 + index], vertexData[5 + index]);

            // The isAti branch sends each attribute explicitly instead of reading it from the
            // bound arrays.
            if (!isAti) gl.glArrayElement(vertIndex);
	    else
	    {
              if (dirty2) gl.glTexCoord2f(vertexData[6 + index], vertexData[7 + index]);
              if (hasNormals) gl.glNormal3f(vertexData[3 + index], vertexData[4 + index], vertexData[5 + index]);

              gl.glVertex3f(vertexData[index], vertexData[index + 1], vertexData[index + 2]);
            }

            // Vertices are sent in the order 0, 2, 1, which reverses the stored winding.
            vertIndex = boneIndices[face + 2] / stride;
            index = vertIndex << 3;

            shadeColor(gl, vertexData[3 + index], vertexData[4 + index], vertexData[5 + index]);

            if (!isAti) gl.glArrayElement(vertIndex);
	    else
	    {
              if (dirty2) gl.glTexCoord2f(vertexData[6 + index], vertexData[7 + index]);
              if (hasNormals) gl.glNormal3f(vertexData[3 + index], vertexData[4 + index], vertexData[5 + index]);

              gl.glVertex3f(vertexData[index], vertexData[index + 1], vertexData[index + 2]);
            }

            vertIndex = boneIndices[face + 1] / stride;
            index = vertIndex << 3;

            shadeColor(gl, vertexData[3 + index], vertexData[4 + index], vertexData[5 + index]);

            if (!isAti) gl.glArrayElement(vertIndex);
	    else
	    {
              if (dirty2) gl.glTexCoord2f(vertexData[6 + index], vertexData[7 + index]);
              if (hasNormals) gl.glNormal3f(vertexData[3 + index], vertexData[4 + index], vertexData[5 + index]);

              gl.glVertex3f(vertexData[index], vertexData[index + 1], vertexData[index + 2]);
            }

            // Counts the faces drawn through this per-vertex path, split by light mapping.
            if (lightMapEnabled) alphaPolyCount++; else polyCount++;
          }
          else
          {
            addQuad(face, lightMapEnabled);
          }
        }
      }

      // Closes the last open batch. The loop's break exits also come through here.
      endBatch(gl);
    }

        /**
         * Sets up GL or shader state for one object and material. It returns false when the object
         * should not be drawn: it is nearly transparent, or its texture could not be bound. A null
         * shader falls back to glslShader.
         */
        public boolean drawObject(GL2 gl, ObjectRuntime object, MaterialRuntime material,
                                       boolean translucent, ShaderProgram shader) {
            float scale = 1.0F;
            float alpha = 1.0F;
            if (shader == null) {
                shader = MesonGLApplet.this.glslShader;
            }

            if (translucent) {
                float objectAlpha = object.alpha;
                alpha = objectAlpha * material.opacity;
                // Alpha below about 1/255 cannot change an 8-bit pixel, so the object is skipped
                // and false is returned. An object alpha of 0.5 with opacity 0.005 gives 0.0025
                // and is skipped.
                if (alpha < 0.004F) {
                    return false;
                }

                float layerAlpha = objectAlpha;
                // With more than one layer, outside the reflection pass, alpha is passed through
                // perLayerAlpha for the layer count.
                if (cacheKey > 1 && !MesonGLApplet.this.inReflectionPass) {
                    alpha = MesonGLApplet.perLayerAlpha(alpha, cacheKey);
                    MesonGLApplet.perLayerAlpha(layerAlpha, cacheKey);
                }
            }

            MesonRaster texture = (MesonRaster) material.texture;
            if (texture == null) {
                setTextureEnabled(gl, false);
                dirty2 = false;
            } else {
                if (bindTexture(gl, texture, material.textureRepeatX, material.textureRepeatY,
                        material.colorFilter) == null) {
                    return false;
                }

                dirty2 = true;
            }

            // Shading mode 0 is unlit: the flat color is premultiplied by alpha, and with a
            // texture the color is a gray of alpha modulating it. The material shader draws unlit
            // faces, as sprites, in the vertex colour, so that is set with the shader too.
            if (material.shadingMode == 0) {
                setLighting(gl, false, false);
                hasNormals = false;
                hasTransparency = false;
                dirty = false;
                setColorMaterial(gl, false, false);
                boolean shadersOn = MesonGLApplet.this.generateMipmaps;
                if (shadersOn) {
                    shader.bind();
                }

                if (texture == null) {
                    int color = material.colorFilter == null ? material.color
                            : material.filterColor(0xff000000 | material.color);
                    // Shift binds tighter than &, so each channel is taken from its byte. 0x336699
                    // gives red 51 / 255 = 0.2.
                    float red = (0xff & color >> 16) / 255.0F;
                    float green = (0xff & color >> 8) / 255.0F;
                    float blue = (0xff & color) / 255.0F;
                    if (shadersOn) {
                        shader.setColor(red * alpha, green * alpha,
                                blue * alpha, alpha);
                    }
                    gl.glColor4f(red * alpha, green * alpha,
                            blue * alpha, alpha);
                } else {
                    if (shadersOn) {
                        shader.setColor(alpha, alpha, alpha, alpha);
                    }
                    gl.glColor4f(alpha, alpha, alpha, alpha);
                }

                if (shadersOn) {
                    shader.setFeatures(dirty2, hasNormals, dirty, hasTransparency, material.colorFilter != null);
                    if (MesonGLApplet.USE_LEPTON_SHADER) {
                        shader.setMaterial(gl, material, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
                    }
                } else if (MesonGLApplet.this.generateMipmaps) {
                    shader.unbind();
                }
            } else {
                if (MesonGLApplet.this.generateMipmaps) {
                    shader.bind();
                }

                setLighting(gl, true, false);
                hasNormals = true;
                dirty = material.specular != 0.0F && material.glossiness != 0.0F;
                // Emission is scaled by a tenth, so 5 becomes 0.5. Any nonzero result turns on the
                // emissive feature.
                minScale = material.emission * 0.1F;
                hasTransparency = minScale != 0.0F;
                if (MesonGLApplet.this.generateMipmaps && shader.isActive()) {
                    shader.setFeatures(dirty2, hasNormals,
                            material.specular != 0.0F, hasTransparency,
                            material.colorFilter != null);
                } else {
                    setColorMaterial(gl, hasTransparency, false);
                }

                endBatch(gl);
                float ambientLevel = material.ambient;
                if (ambientLevel > 1.0F) {
                    ambientLevel = 1.0F;
                }

                float ambient = ambientLevel * 0.1F;
                float diffuse = material.diffuse * 0.1F;
                // keep ambient plus diffuse light from saturating
                if (diffuse * diffuseScale + ambient * ambientScale > 1.0F) {
                    float ambientTotal = ambient * ambientScale;
                    if (ambientTotal > 1.0F) {
                        ambient = 1.0F / ambientScale;
                        ambientTotal = 1.0F;
                    }

                    diffuse = (1.0F - ambientTotal) / diffuseScale;
                }

                boolean shaderLighting = MesonGLApplet.this.generateMipmaps && shader.isActive();

                if (texture == null) {
                    int color = material.colorFilter == null ? material.color
                            : material.filterColor(0xff000000 | material.color);
                    float red = (0xff & color >> 16) / 255.0F;
                    float green = (0xff & color >> 8) / 255.0F;
                    float blue = (0xff & color) / 255.0F;
                    if (!shaderLighting) {
                        this.clearColor[0] = ambient * red * alpha;
                        this.clearColor[1] = ambient * green * alpha;
                        this.clearColor[2] = ambient * blue * alpha;
                        this.clearColor[3] = alpha;
                        // Fixed-function path: the ambient color for both faces
                        // (GL_FRONT_AND_BACK, GL_AMBIENT), premultiplied by alpha.
                        gl.glMaterialfv(1032, 4608, this.clearColor, 0);
                    }

                    // diffuseRed, diffuseGreen, diffuseBlue and diffuseAlpha keep the
                    // unpremultiplied diffuse color and alpha. colorBuffer carries the
                    // premultiplied color.
                    this.maxScale = diffuse * red;
                    this.blendWeight = diffuse * green;
                    this.clipNear = diffuse * blue;
                    this.aspect = alpha;
                    this.clearColor[0] = this.maxScale * alpha;
                    this.clearColor[1] = this.blendWeight * alpha;
                    this.clearColor[2] = this.clipNear * alpha;
                    this.clearColor[3] = alpha;
                    if (shaderLighting) {
                        shader.setMaterial(gl, material, material.ambient, material.diffuse,
                                material.specular, material.glossiness, material.emission,
                                MesonGLApplet.logScaleTo800(material.glossiness));
                        shader.setColor(alpha * red,
                                alpha * green, alpha * blue, alpha);
                    } else {
                        gl.glMaterialfv(1032, 4609, this.clearColor, 0);
                    }
                } else {
                    if (!shaderLighting) {
                        this.clearColor[0] = this.clearColor[1] = this.clearColor[2] = ambient * alpha;
                        this.clearColor[3] = alpha;
                        gl.glMaterialfv(1032, 4608, this.clearColor, 0);
                    }

                    this.clearColor[0] = this.clearColor[1] = this.clearColor[2] = diffuse * alpha;
                    this.clipNear = diffuse;
                    this.blendWeight = diffuse;
                    this.maxScale = diffuse;
                    this.clearColor[3] = alpha;
                    this.aspect = alpha;
                    if (shaderLighting) {
                        shader.setMaterial(gl, material, material.ambient, material.diffuse,
                                material.specular, material.glossiness, material.emission,
                                MesonGLApplet.logScaleTo800(material.glossiness));
                        shader.setColor(alpha, alpha, alpha, alpha);
                    } else {
                        gl.glMaterialfv(1032, 4609, this.clearColor, 0);
                    }
                }

                if (!shaderLighting) {
                    this.clearColor[0] = this.clearColor[1] = this.clearColor[2] =
                            MesonGLApplet.getMaterialScale(material) * alpha;
                    this.clearColor[3] = 1.0F;
                    gl.glMaterialfv(1032, 4610, this.clearColor, 0);
                    // Shininess is set only when the specular level shows above about 1/255.
                    if (this.clearColor[0] > 0.004F) {
                        gl.glMaterialf(1032, 5633,
                                MesonGLApplet.logScaleTo128(material.glossiness));
                    }
                }
            }

            // Two-sided materials turn back-face culling off.
            setCulling(gl, !material.twoSided, false);
            return true;
        }

        private final void addQuad(int face, boolean secondary) {
            // in the reflection pass, skip triangles whose vertices all lie above the reflection plane
            if (MesonGLApplet.this.inReflectionPass
                    && vertexData[(boneIndices[face] / stride << 3) + 1] > MesonGLApplet.this.cullDepth
                    && vertexData[(boneIndices[face + 2] / stride << 3) + 1] > MesonGLApplet.this.cullDepth
                    && vertexData[(boneIndices[face + 1] / stride << 3) + 1] > MesonGLApplet.this.cullDepth) {
                return;
            }

            // Indices are emitted in order 0, 2, 1, which reverses the stored winding. The
            // two-sided branch in drawTriangles adds the 0, 1, 2 order on top of it.
            indexBuffer[frameId++] = boneIndices[face] / stride;
            indexBuffer[frameId++] = boneIndices[face + 2] / stride;
            indexBuffer[frameId++] = boneIndices[face + 1] / stride;
            if (secondary) {
                MesonGLApplet.this.alphaPolyCount++;
            } else {
                MesonGLApplet.this.polyCount++;
            }
        }

        /**
         * Renders shadow casters from the light into a depth texture on unit 5. It then loads the
         * texture matrix that projects scene points into that map, and restores the camera view
         * for x, y and dimension.
         */
        public final void renderShadowMap(GL2 gl, float x, float y,
                                          Dimension dimension) {
            int width = MesonGLApplet.this.getWidth();
            int height = MesonGLApplet.this.getHeight();
            // The shadow map lives on texture unit 5, matching the shadowMap uniform set to 5
            // below.
            gl.glActiveTexture(33989);
            gl.glEnable(3553);
            // The depth texture is as large as the window, so it is reused only while the size is
            // unchanged. The two ids are generated once, and a resize just rebinds id 0 at the new
            // size.
            if (MesonGLApplet.this.vertexIds != null
                    && MesonGLApplet.this.lastViewWidth == width
                    && MesonGLApplet.this.lastViewHeight == height) {
                gl.glBindTexture(3553, MesonGLApplet.this.vertexIds[0]);
            } else {
                if (MesonGLApplet.this.vertexIds == null) {
                    MesonGLApplet.this.vertexIds = new int[2];
                    gl.glGenTextures(2, MesonGLApplet.this.vertexIds, 0);
                    if (MesonGLApplet.this.shadowHelper == null) {
                        MesonGLApplet.this.shadowHelper = new SampleTexture(gl, MesonGLApplet.this.vertexIds);
                        MesonGLApplet.this.shadowHelper.generate();
                        // Reselects unit 5 and 2D texturing after SampleTexture generation, so the
                        // bind below targets the shadow unit.
                        gl.glActiveTexture(33989);
                        gl.glEnable(3553);
                    }
                }

                MesonGLApplet.this.lastViewWidth = width;
                MesonGLApplet.this.lastViewHeight = height;
                gl.glBindTexture(3553, MesonGLApplet.this.vertexIds[0]);
            }

            gl.glTexParameteri(3553, 10241, 9728);
            gl.glTexParameteri(3553, 10240, 9728);
            gl.glTexParameteri(3553, 10242, 10496);
            gl.glTexParameteri(3553, 10243, 10496);
            gl.glTexEnvi(8960, 8704, 8448);
            // Depth-compare mode: sampling returns the result of a GL_LEQUAL test against the
            // stored depth, delivered as luminance.
            gl.glTexParameteri(3553, 34892, 34894);
            gl.glTexParameteri(3553, 34893, 515);
            gl.glTexParameteri(3553, 34891, 6409);
            gl.glTexParameterfv(3553, 4100, new float[]{1.0F,
                    1.0F, 1.0F, 1.0F}, 0);
            gl.glTexParameteri(3553, 10242, 33071);
            gl.glTexParameteri(3553, 10243, 33071);
            gl.glTexParameteri(3553, 32882, 33071);
            gl.glEnable(3168);
            gl.glEnable(3169);
            gl.glEnable(3170);
            gl.glEnable(3171);
            double azimuth = MesonGLApplet.this.cameraDistance;
            double elevation = MesonGLApplet.this.cameraPitch;
            // Converts the light angles in degrees to a direction. Azimuth 90 and elevation 30
            // give (1, -0.5, 0), with length about 1.118, which normalizes to about (0.894,
            // -0.447, 0).
            float dirX = (float) Math.sin(3.141592653589793 * azimuth / 180.0);
            float dirY = -(float) Math.sin(3.141592653589793 * elevation / 180.0);
            float dirZ = (float) Math.cos(3.141592653589793 * azimuth / 180.0);
            float length = (float) Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
            MesonGLApplet.this.glslShader.setLight(MesonGLApplet.this.floatBuffer, 7,
                    dirX / length, dirY / length, dirZ / length,
                    1.0F);
            // The shader is switched off for the depth-only pass and turned back on afterwards
            // only if it was enabled here.
            boolean shaderWasEnabled = false;
            if (MesonGLApplet.this.glslShader != null
                    && MesonGLApplet.this.generateMipmaps) {
                shaderWasEnabled = MesonGLApplet.this.glslShader.isActive();
                MesonGLApplet.this.glslShader.unbind();
            }

            gl.glMatrixMode(5888);
            gl.glPushMatrix();
            scene.computeMatrix((float) azimuth, (float) elevation, -1.5F,
                    MesonGLApplet.this.cameraParams,
                    MesonGLApplet.this.lastFloorAlpha <= 0.0F);
            MesonGLApplet.this.setViewportRotated(gl, 0, 0, width, height,
                    MesonGLApplet.this.cameraParams,
                    cachedScale, 0.0);
            // Only depth is written while the shadow casters are drawn.
            gl.glColorMask(false, false, false, false);
            // The FBO path culls back faces and the copy path culls front faces, so each path
            // writes depth from different sides of the casters.
            if (MesonApplet.fboSupported && MesonGLApplet.SHADOW_ON_MT) {
                gl.glEnable(2884);
                gl.glCullFace(1029);
            } else {
                gl.glEnable(2884);
                gl.glCullFace(1028);
            }

            gl.glDisable(2960);
            if (MesonApplet.fboSupported && MesonGLApplet.SHADOW_ON_MT) {
                if (MesonGLApplet.sharedFrameBuffer == null) {
                    MesonGLApplet.sharedFrameBuffer = new FrameBufferObject(gl, 0,
                            MesonGLApplet.this.lastViewWidth,
                            MesonGLApplet.this.lastViewHeight, false);
                    MesonGLApplet.sharedFrameBuffer.init(true, true);
                }

                MesonGLApplet.sharedFrameBuffer.renderToTexture(0, true);
            }

            drawTriangles(gl, 0, 0, lightCount, false);
            if (MesonApplet.fboSupported && MesonGLApplet.SHADOW_ON_MT) {
                MesonGLApplet.sharedFrameBuffer.reset();
                if (MesonGLApplet.this.USE_MULTISAMPLED_FBO && MesonGLApplet.asyncRender) {
                    MesonGLApplet.this.bgShader.bind(gl);
                }
            }

            gl.glDisable(2884);
            gl.glCullFace(1029);
            gl.glMatrixMode(5889);
            float[] projectionMatrix = new float[16];
            gl.glGetFloatv(2983, projectionMatrix, 0);
            gl.glActiveTexture(33989);
            gl.glEnable(3553);
            gl.glMatrixMode(5890);
            gl.glLoadIdentity();
            // Bias matrix: the 0.5 translate and scale map clip coordinates in [-1, 1] to texture
            // coordinates in [0, 1]. After projection, a small z offset is applied ahead of the
            // light matrix, scaled by floorNormalY.
            gl.glTranslatef(0.5F, 0.5F, 0.5F);
            gl.glScalef(0.5F, 0.5F, 0.5F);
            gl.glMultMatrixf(projectionMatrix, 0);
            gl.glTranslatef(0.0F, 0.0F, 0.001F);
            gl.glScalef(MesonGLApplet.this.floorNormalY,
                    MesonGLApplet.this.floorNormalY,
                    MesonGLApplet.this.floorNormalY);
            gl.glMultMatrixf(MesonGLApplet.this.floatBuffer, 0);
            // Without an FBO, the depth just drawn into the back buffer is copied into the bound
            // texture at window size and tracked at 4 bytes per texel.
            gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);
            gl.glActiveTexture(33989);
            gl.glEnable(3553);
            if (MesonApplet.fboSupported && MesonGLApplet.SHADOW_ON_MT) {
                gl.glBindTexture(3553, MesonGLApplet.sharedFrameBuffer.getDepthTextureId());
            } else {
                gl.glCopyTexImage2D(3553, 0, 6402, 0, 0,
                        MesonGLApplet.this.lastViewWidth,
                        MesonGLApplet.this.lastViewHeight, 0);
                GraphicMemoryTracker.instance.trackTexture2D(gl, 0,
                        MesonGLApplet.this.lastViewWidth,
                        MesonGLApplet.this.lastViewHeight, 4, getClass());
            }

            gl.glColorMask(true, true, true, true);
            // The copy path shared the main depth buffer, so it is cleared before the visible
            // pass. The FBO path drew elsewhere and skips this.
            if (!MesonApplet.fboSupported || !MesonGLApplet.SHADOW_ON_MT) {
                gl.glClear(256);
            }

            // Uniforms are reset only when the shader was active before. Units 5 and 6 must match
            // the shadow and jitter textures.
            if (shaderWasEnabled) {
                MesonGLApplet.this.glslShader.bind();
                MesonGLApplet.this.glslShader.setUniform("shadowMap", 5);
                MesonGLApplet.this.glslShader.setUniform("jitterMap", 6);
                MesonGLApplet.this.glslShader.setUniform("shadowAttenuation",
                        1.0F - MesonGLApplet.this.shaderShadowAlpha);
                MesonGLApplet.this.glslShader.setUniform("shadowEnabled",
                        MesonGLApplet.this.hiddenLayers ? 1 : 0);
                if (MesonGLApplet.SEPARATE_FLOOR_SHADER) {
                    MesonGLApplet.this.colorScheme.setUniform("shadowMap", 5);
                    MesonGLApplet.this.colorScheme.setUniform("jitterMap", 6);
                    MesonGLApplet.this.colorScheme.setUniform("shadowAttenuation",
                            1.0F - MesonGLApplet.this.shaderShadowAlpha);
                }
            }

            // Returns to texture unit 0 and restores the camera modelview and viewport, undoing
            // the push above.
            gl.glActiveTexture(33984);
            gl.glMatrixMode(5888);
            gl.glPopMatrix();
            MesonGLApplet.this.setViewportFrustum(gl, (int) x, (int) y,
                    dimension.width, dimension.height, this.cachedMatrix, cachedScale);
        }

        /**
         * pixels must hold width times height ARGB ints in row order. The file goes to the working
         * directory as TEXTURE_<index>.JPG. Failures are printed and not rethrown.
         */
        public void saveTextureJpg(GL2 gl, int width, int height,
                                   int[] pixels, int index) {
            BufferedImage image = new BufferedImage(width, height, 2);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            byte[] bytes = JpegEncoder.encodeScaled(image, 95, 1092, 1.0F);
            try {
                FileOutputStream stream = new FileOutputStream("TEXTURE_" + index + ".JPG");
                try {
                    stream.write(bytes);
                } finally {
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

        /**
         * Draws geometry for the shadow depth pass with blending, texturing and lighting off and
         * flat white color. It uses the renderable when present, otherwise cached or newly built
         * indices for faces start to end.
         */
        public final void drawTriangles(GL2 gl, int unusedStart, int start,
                                        int end, boolean includeFlagged) {
            gl.glDisable(3008);
            gl.glDisable(3042);
            gl.glDisable(3553);
            gl.glShadeModel(7424);
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            gl.glDisable(2896);
            // -1 means no held-back face has been seen. Only the index-building path below sets
            // it.
            MesonGLApplet.this.lastBoardIndex = -1;
            int count = 0;
            MesonScene currentScene = scene;
            if (MesonScene.useAcceleration && drawable != null) {
                if (MesonGLApplet.USE_VBO) {
                    // Unbinds any array buffer so that client-side vertex pointers set by the
                    // renderable are read as memory, not as offsets into a VBO.
                    gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
                }

                drawable.renderPass(gl, true, false, false, 1.0F, true, MesonGLApplet.this.glslShader,
                        MesonGLApplet.this.generateMipmaps && MesonGLApplet.this.glslShader.isActive());
            } else if (MesonGLApplet.this.cachedIndices != null
                    && MesonGLApplet.this.cachedIndexCount == end - start) {
                if (MesonGLApplet.USE_VBO) {
                    gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, MesonGLApplet.this.bufferIds[1]);
                    gl.glDrawElements(GL2.GL_TRIANGLES,
                            MesonGLApplet.this.cachedIndices.length,
                            GL2.GL_UNSIGNED_INT, 0L);
                    gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);
                } else {
                    gl.glDrawElements(GL2.GL_TRIANGLES,
                            MesonGLApplet.this.cachedIndices.length,
                            GL2.GL_UNSIGNED_INT,
                            IntBuffer.wrap(MesonGLApplet.this.cachedIndices, 0,
                                    MesonGLApplet.this.cachedIndices.length));
                }
            } else if (indexBuffer != null) {
                beginBatch(gl, false);

                for (int face = start; face < end; face++) {
                    int faceIndex = faceOrder[face];
                    // faces[faceIndex + 3] packs flags: bits from 14 up hold the material index,
                    // 65535 marks a face with no material, and bit value 2 flags faces held back
                    // from the shadow pass unless includeFlagged is set. For a held-back face only
                    // the first position is recorded, in firstShadowIndex.
                    int flags = boneIndices[faceIndex + 3];
                    int materialIndex = flags >>> 14;
                    if (materialIndex != 65535) {
                        MaterialRuntime material = materials[materialIndex].resolve();
                        if (!includeFlagged && (flags & 2) == 2) {
                            if (MesonGLApplet.this.lastBoardIndex == -1) {
                                MesonGLApplet.this.lastBoardIndex = face;
                            }
                        } else {
                            addQuad(faceIndex, false);
                            // two-sided materials also cast from the reversed triangle
                            if (material.twoSided) {
                                // The indices array needs room for up to six entries per face,
                                // because two-sided faces add this second, forward-wound triangle.
                                indexBuffer[frameId++] = boneIndices[faceIndex] / stride;
                                indexBuffer[frameId++] = boneIndices[faceIndex + 1] / stride;
                                indexBuffer[frameId++] = boneIndices[faceIndex + 2] / stride;
                            }
                        }
                    }
                }

                endBatch(gl);
                // The cache gets an exact-size copy, since indices is a larger scratch array.
                MesonGLApplet.this.cachedIndices = new int[frameId];
                System.arraycopy(indexBuffer, 0, MesonGLApplet.this.cachedIndices, 0,
                        frameId);
                MesonGLApplet.this.cachedIndexCount = end - start;
                if (MesonGLApplet.USE_VBO) {
                    gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, MesonGLApplet.this.bufferIds[1]);
                    // Size in bytes is four per int index, so 300 indices upload 1200 bytes. The
                    // data is uploaded once as GL_STATIC_DRAW into bufferIds[1], which the cached
                    // draw above reads at offset 0.
                    gl.glBufferData(GL2.GL_ELEMENT_ARRAY_BUFFER, frameId << 2,
                            IntBuffer.wrap(MesonGLApplet.this.cachedIndices), 35044);
                    GraphicMemoryTracker.instance.trackBuffer(gl, MesonGLApplet.this.bufferIds[1],
                            frameId << 2, getClass());
                    gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);
                }
            }

            gl.glEnable(3042);
            gl.glEnable(3553);
            gl.glShadeModel(7425);
            gl.glEnable(2896);
        }

        /**
         * Draws in an opaque gray whose level comes from sampleShadow.
         */
        public final void shadeColor(GL2 gl, double r, double g, double b) {
            double shade = sampleShadow(r, g, b);
            gl.glColor4d(shade, shade, shade, 1.0);
        }

                /**
                 * Draws one frame of this scene: animation, lights, shadows, reflection, floor,
                 * opaque objects and then the alpha layers. The steps must run in this order,
                 * since later ones rely on GL state set by earlier ones.
                 */
                public final void renderFrame(GL2 gl, float ox, float oy, int frameID)
                {
            if (USE_SHADER_2D)
               shader2D.bind();

            if (MesonApplet.animateRasters)
            {
               // evaluate the animated view rasters before drawing
               if (rasterGluon == null)
                  rasterGluon = new RasterGluon();
               long tick0 = 0, tick1 = 0, tick2 = 0;
               // Tick and raster timing are measured only in edit mode.
               if (editMode)
            	   tick0 = MesonGLApplet.this.blackboard.getTimeMicros();
               MesonGLApplet.this.blackboard.doTick();
               if (editMode)
               {
            	   tick1 = MesonGLApplet.this.getTimeMicros();
            	   Blackboard blackboard = MesonGLApplet.this.blackboard;
            	   blackboard.tickTime = Blackboard.mix(MesonGLApplet.this.blackboard.tickTime, tick1-tick0);
               }
               try
               {
               	  double m_frameStep = (Double)MesonGLApplet.this.blackboard.getGlobal( "Meson.frameStep", Double.class );
                  rasterGluon.rasterTick(MesonGLApplet.this.blackboard, "Anim.3d_view", m_frameStep);
                  rasterGluon.rasterTick(MesonGLApplet.this.blackboard, "Anim.3d_viewT", m_frameStep);
               }
               catch (Exception exc)
               {
                  // A failed raster tick is printed and the frame is still drawn.
                  exc.printStackTrace();
               }
               if (editMode)
               {
                  tick2 = MesonGLApplet.this.getTimeMicros();
                  MesonRaster.rasterTime = Blackboard.mix(MesonRaster.rasterTime, tick2-tick1);
               }
               try
               {
                  scene.update();
               }
               catch (MesonException exc)
               {
                  exc.printStackTrace();
               }
               // The view matrix is copied after scene.update, so the projection below uses this
               // frame's camera.
               cachedMatrix = MesonGLApplet.copyFloatArray(scene.viewMatrix, cachedMatrix);
            }

            // Recomputed every frame. On Mac, VBOs are used only with hardwareMipmaps; elsewhere
            // they are used only when the GPU is not ATI.
            USE_VBO = (isMac && hardwareMipmaps) || (!isMac && !isAti);
            MesonGLApplet.this.hasSceneAnimation = true;
            MesonGLApplet.this.scene = scene; // the scene that is rendering this frame
            if (MesonGLApplet.toolbarHidden && MesonGLApplet.clientSideToolbar != null)
               MesonGLApplet.clientSideToolbar.markDirty();
            // Abandons the frame after the scene has been updated and marked as rendering. Nothing
            // below runs.
            if (MesonGLApplet.this.whiteboardMode)
            {
               return;
            }
            int renderType = 0;
            // Forcing the shadow texture also clears floorTextured, so the two floor modes never
            // hold at once.
            boolean shadowTextureMode = (fastShadowRequested && !floorTextured);
            if (MesonApplet.forceShadowTexture)
            {
               shadowTextureMode = true;
               floorTextured     = false;
            }
            // The glow setup runs only with generateMipmaps and outside lepton mode, even when
            // only blur or the shadow texture is requested.
            if ((MesonGLApplet.glowEnabled || REFLECTION_BLUR || shadowTextureMode) && generateMipmaps && !MesonApplet.leptonMode)
            {
               if (glslShader != null && glslShader.isActive()) 
                  glslShader.unbind();
               if (MesonGLApplet.this.blurEffect == null)
                  MesonGLApplet.this.blurEffect = new GlowEffect(saveDrawable, getWidth(), getHeight());
               // Glow parameters: [0] is the radius, and [6] and [7] are scaled by the raster
               // height. [4] and [5] place the centre as fractions of the raster size, offset by
               // ox and oy. [1] to [3] are the colour. With a raster height of 600 and [6] = 0.5,
               // the second radius value is 300.
               MesonGLApplet.this.blurEffect.setIntensityRadius(MesonGLApplet.this.colorTable[ 0 ], raster.getHeight() * MesonGLApplet.this.colorTable[ 6 ], raster.getHeight()*MesonGLApplet.this.colorTable[ 7 ]);
               MesonGLApplet.this.blurEffect.setCenter(ox+raster.getWidth()*MesonGLApplet.this.colorTable[ 4 ], oy+raster.getHeight()*MesonGLApplet.this.colorTable[ 5 ]); 
               MesonGLApplet.this.blurEffect.setColor(MesonGLApplet.this.colorTable[ 1 ], MesonGLApplet.this.colorTable[ 2 ], MesonGLApplet.this.colorTable[ 3 ]);
               MesonGLApplet.this.blurEffect.setDitherScale(MesonGLApplet.this.floorSize);
               // The glow is drawn only when it is enabled and parameters 0, 6 and 7 are all
               // nonzero.
               if (MesonGLApplet.glowEnabled && MesonGLApplet.this.colorTable[ 0 ] != 0 && MesonGLApplet.this.colorTable[ 0 ] != 0 && MesonGLApplet.this.colorTable[ 6 ] != 0 && MesonGLApplet.this.colorTable[ 7 ] != 0)
               {
                  MesonGLApplet.this.blurEffect.render(gl, getWidth(), getHeight());
                  renderType = 1;
               }
            }
            // rebuild the floor shader when missing or when the shadow texture mode changed
            if (generateMipmaps && (MesonGLApplet.this.colorScheme == null || 
              shadowTextureMode != MesonGLApplet.this.colorSchemeReady))
            {
               MesonGLApplet.this.colorScheme = new ShaderProgram(saveDrawable);
               if (!glslShader.getProperty("FRAGMENT_SHADER_FLOOR", "None").endsWith("None"))
               {
                  String floorFrag;
                  if (shadowTextureMode)
                  {
                     if (SHADOW_ON_MT && MesonApplet.leptonMode)
                        floorFrag = "shaders"+File.separator+"LeptonFragmentFloorInv.glsl";
                     else
                        floorFrag = "shaders"+File.separator+"MesonFragmentFloorInv.glsl";
                     MesonGLApplet.this.colorSchemeReady = true;
                  } else
                  {
                     floorFrag = "shaders"+File.separator+"MesonFragmentFloor.glsl";
                     MesonGLApplet.this.colorSchemeReady = false;
                  }
                  MesonGLApplet.this.colorScheme.load(floorFrag);
                  MesonGLApplet.this.colorScheme.compile();
                  MesonGLApplet.this.colorScheme.update();
                  MesonGLApplet.this.colorScheme.unbind();
                  // A compiled floor shader always switches the separate floor path on.
                  SEPARATE_FLOOR_SHADER = true;
               }
            }

            if (USE_BG_TEXTURE && generateMipmaps && !MesonApplet.leptonMode)
            {
               saveBGtexture(gl);
            }
            // Idle time is the gap between the end of the last frame and the start of this draw.
            long drawTimeBegin = MesonGLApplet.this.blackboard.getTimeMicros();
            MesonGLApplet.this.accumulatedMicros += drawTimeBegin - MesonGLApplet.this.frameStartMicros;
            // Skips all 3D drawing but still records the draw time and, in edit mode, the
            // statistics.
            if (TEST_NO_3D)
            {
               MesonGLApplet.this.elapsedTime2 = Blackboard.mix(MesonGLApplet.this.elapsedTime2, MesonGLApplet.this.blackboard.getTimeMicros()-MesonGLApplet.this.currentFrameMicros);
               if (editMode)
                  drawStats(gl, cacheKey, scene);
               return;
            }

            // a pending key selects the number of beta passes
            if (MesonGLApplet.this.alphaMask != (char) 255)
            {
               setBetaPassCount(MesonGLApplet.this.alphaMask - '0');
               MesonGLApplet.this.hasPixelAlphaFlag = true;
               MesonScene.betaPassLocked = (MesonGLApplet.this.alphaMask != '0');
               MesonGLApplet.this.alphaMask = (char) 255;
            }

            // collect the GPU times of the previous frame
            if ( MesonGLApplet.this.measureGpuTime && MesonGLApplet.this.timingPaused && G80_GPU)
            {
               MesonGLApplet.this.frameTime = Blackboard.mix(MesonGLApplet.this.frameTime, MesonGLApplet.this.cameraHelper.getElapsedMillis("initGPUTime"));
               MesonGLApplet.this.shadowMapTime = Blackboard.mix(MesonGLApplet.this.shadowMapTime, MesonGLApplet.this.cameraHelper.getElapsedMillis("shadowGPUTime"));
               MesonGLApplet.this.reflectionTime = Blackboard.mix(MesonGLApplet.this.reflectionTime, MesonGLApplet.this.cameraHelper.getElapsedMillis("reflectionGPUTime"));
               MesonGLApplet.this.lastTime = Blackboard.mix(MesonGLApplet.this.lastTime, MesonGLApplet.this.cameraHelper.getElapsedMillis("floorGPUTime"));
               MesonGLApplet.this.gammaBlendTime = Blackboard.mix(MesonGLApplet.this.gammaBlendTime, MesonGLApplet.this.cameraHelper.getElapsedMillis("gammaGPUTime"));
               MesonGLApplet.this.avgFrameGpu = Blackboard.mix(MesonGLApplet.this.avgFrameGpu, MesonGLApplet.this.cameraHelper.getElapsedMillis("betaGPUTime"));
               MesonGLApplet.this.composeTime = Blackboard.mix(MesonGLApplet.this.composeTime, MesonGLApplet.this.cameraHelper.getElapsedMillis("alphaGPUTime"));
               MesonGLApplet.this.sceneRenderTime = Blackboard.mix(MesonGLApplet.this.sceneRenderTime, MesonGLApplet.this.cameraHelper.getElapsedMillis("sceneGPUTime"));
               MesonGLApplet.this.elapsedTime = Blackboard.mix(MesonGLApplet.this.elapsedTime, MesonGLApplet.this.cameraHelper.getElapsedMillis("show2Dpost3DGPUTime"));
               MesonGLApplet.this.lightAngleY = Blackboard.mix(MesonGLApplet.this.lightAngleY, MesonGLApplet.this.cameraHelper.getElapsedMillis("screenCastingGPUTime"));
            }
            MesonGLApplet.this.measureGpuTime = (MesonGLApplet.this.timingPaused && G80_GPU);
            if (MesonGLApplet.this.measureGpuTime)
            {
               MesonGLApplet.this.cameraHelper.start("initGPUTime");
            }
            
            if (MesonGLApplet.this.measureGpuTime)
            {
               // The pending flags are only set after glBeginQuery, so the query ids always exist
               // when a result is read here. Both results are fetched into slot 0 of the same
               // array.
               if (MesonGLApplet.this.boolPair[ 0 ])
               {
                  gl.glGetQueryObjectiv(MesonGLApplet.this.pixelIndices[ 0 ], GL2.GL_QUERY_RESULT, MesonGLApplet.this.intPair, 0);
                  MesonGLApplet.this.counter = MesonGLApplet.this.intPair[ 0 ];
               }
               if (MesonGLApplet.this.boolPair[ 1 ])
               {
                  gl.glGetQueryObjectiv(MesonGLApplet.this.pixelIndices[ 1 ], GL2.GL_QUERY_RESULT, MesonGLApplet.this.intPair, 0);
                  MesonGLApplet.this.counter += MesonGLApplet.this.intPair[ 0 ];
               }
            
               // The second count adds to the first; with depth peeling the peeler's count is added.
               if (DEPTH_PEELING)
               {
                  MesonGLApplet.this.counter += MesonGLApplet.this.depthPeelLayers.getTotalSamples();
               }

               if (MesonGLApplet.this.pixelIndices == null)
               {
                  MesonGLApplet.this.pixelIndices = new int[2];
                  gl.glGenQueries(2, MesonGLApplet.this.pixelIndices, 0);
               }
               // This samples-passed query is ended once per frame. In the peeling path it ends
               // before the alpha layers are drawn. Otherwise it ends after all 3D drawing. Only
               // one query of this target can be active at a time.
               gl.glBeginQuery(GL2.GL_SAMPLES_PASSED, MesonGLApplet.this.pixelIndices[ 0 ]);
               MesonGLApplet.this.boolPair[ 0 ] = true;
               MesonGLApplet.this.boolPair[ 1 ] = false;
            } else
            {
               MesonGLApplet.this.boolPair[ 0 ] = false;
               MesonGLApplet.this.boolPair[ 1 ] = false;
            }
            
            // The sort counter is only reset when there are no beta passes.
            if (cacheKey == 0 && MesonGLApplet.forceRedraw)
               scene.taskCount = 0;

            // Checked only once, while vboInitialized is false. The code falls back to client-side
            // arrays if the extension is missing, or if glGenBuffers throws even though the
            // extension is reported.
            if (USE_VBO && !vboInitialized)
            {
               if (!gl.isExtensionAvailable("GL_ARB_vertex_buffer_object"))
               {
                  MesonGLApplet.USE_VBO = false;
                  System.err.println("OpenGL extension GL_vertex_buffer_object not available");
                  System.err.println("Vertex Buffer Objects will not be used");
               }
               vboInitialized = true;
               if (USE_VBO && bufferIds == null)
               {
                  try
                  {
                     bufferIds = new int[2];
                     gl.glGenBuffers(2, bufferIds, 0);
                  } catch (Exception exc)
                  {
                     System.err.println("OpenGL extension GL_vertex_buffer_object reports as available, but does not work");
                     System.err.println("Vertex Buffer Objects will not be used");
                     bufferIds = null;
                     MesonGLApplet.USE_VBO = false;
                  }
               }
            }
            // switch geometry acceleration on or off on request
            if (MesonGLApplet.forceRedraw)
            {
               MesonScene.geometryAcceleration = !MesonScene.geometryAcceleration;
               MesonScene.useAcceleration = MesonScene.geometryAcceleration;
               MesonGLApplet.forceRedraw = false;
               scene.getRuntime().removeListener(drawable);
               drawable = null;
            }
            // Depth peeling needs geometry acceleration, generateMipmaps, peeling support and a
            // G80 GPU. It also needs either no beta passes or MesonScene.multiPass. The
            // flag is decided anew each frame.
            if (MesonScene.useAcceleration) 
            {
               boolean flag = false;
               if (generateMipmaps && !DEPTH_PEELING_NOT_SUPPORTED)
               {
                  if (cacheKey == 0 || MesonScene.multiPass)
                  {
                     if (G80_GPU)
                     {
                        flag = true;    
                     }
                  }
               }
               DEPTH_PEELING = flag;
            } else
               DEPTH_PEELING = false;
            
            // release buffers queued for deletion
            if (MesonGLApplet.this.cachedTextureIds != null && MesonGLApplet.this.cachedTextureIds.length > 0)
            {
               gl.glDeleteBuffers(MesonGLApplet.this.cachedTextureIds.length, MesonGLApplet.this.cachedTextureIds, 0);
               for (int k=0; k < MesonGLApplet.this.cachedTextureIds.length; k++)
                  GraphicMemoryTracker.instance.untrackBuffer(MesonGLApplet.this.cachedTextureIds[ k ]);
               MesonGLApplet.this.cachedTextureIds = null;
            }
            if (MesonScene.useAcceleration && drawable == null)
            {
               drawable = new SceneRenderable(MesonGLApplet.this.blackboard, MesonGLApplet.this, this, scene, USE_VBO, generateMipmaps);                  
               // Without a G80 GPU, alpha triangles would need sorting, so acceleration is
               // switched off for both the current and the requested state. The drawable just
               // built stays assigned.
               if (cacheKey == 0 && !G80_GPU && drawable.logCurrentElementCount() > 0 && !MesonApplet.leptonMode)
               {
                  MesonScene.useAcceleration = false;
                  MesonScene.geometryAcceleration = false;
                  DEPTH_PEELING = false;
                  System.err.println("Geometry Acceleration disabled due to the need to sort alpha triangles on non-G80 GPU");
               }
            }
            
            if (generateMipmaps && DEPTH_PEELING && (MesonGLApplet.this.depthPeelLayers == null) && drawable != null)
            {
               MesonGLApplet.this.depthPeelLayers = new DepthPeeler(MesonGLApplet.this, this, saveDrawable, MesonGLApplet.this.cameraHelper);
            }
            
            // On Mac, with hardwareMipmaps or on ATI, hidden layers are always off. Fast shadows
            // are also off unless SHADOW_ON_MT is set.
            if (isMac || hardwareMipmaps || isAti)
            {
               hiddenLayers = false;
               if (!SHADOW_ON_MT)
                  fastShadowRequested = false;
            } 
            
            // Scaling changes the length of normals, so they are renormalized whenever the
            // floorNormalY differs from 1.
            if (floorNormalY != 1)
               gl.glEnable(GL2.GL_NORMALIZE); // renormalize to account for scaling
            else
               gl.glDisable(GL2.GL_NORMALIZE);
            
            activeLightIndex = 0; actualBatchCount = 0; polyCount = 0; alphaPolyCount  = 0;
            
            // Places the cull depth between the near and far planes. With near 1, far 101 and a
            // blend of 0.5, it lands at 51.
            cullDepth = MesonScene.globalMinY + floorReflectionFadeEnd * 
                           (MesonScene.globalMaxY-MesonScene.globalMinY); // scale the far plane
            
            int numShadowCasterLights = 0;
            
            if (generateMipmaps)
            {
               for (int r=0; r < frameData.lights.length; r++)
               {
                  if (frameData.lights[r].directional)
                     numShadowCasterLights++;
               }
               if (SEPARATE_GAMMA_SHADER && DEPTH_PEELING)
               {
                  MesonGLApplet.this.blurShader.setLightCount(numShadowCasterLights);
                  MesonGLApplet.this.blurShader.update();
                  MesonGLApplet.this.blurShader.unbind();
               }
               glslShader.setLightCount(numShadowCasterLights);
               glslShader.update();
               MesonGLApplet.this.indexCount = numShadowCasterLights;
            }
            
            Dimension dim = new Dimension();
            raster.getSize(dim);
            // The depth mask must be on before this clear, because glClear leaves the depth buffer
            // untouched while depth writes are masked off. The beta passes turn writes off, so a
            // frame that ended there would otherwise keep stale depth.
            gl.glViewport(0,0,getWidth(),getHeight());
            gl.glDepthMask(true);
            gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);
            MesonGLApplet.this.setViewportFrustum(gl, (int) ox, (int) oy, dim.width, dim.height,
                                cachedMatrix, cachedScale);
            ambientScale = diffuseScale = 0;
            int mainLightCount = 0;
            float[] renormLevels = new float[MesonGLApplet.NORMALS.length];
            // shadow casting lights become directional lights, the others add to the ambient level
            if (MesonApplet.leptonMode && USE_LEPTON_SHADER)
            {
               LitNormalCubeMap.setLights(gl, frameData.lights, frameData.lightData);
            } else
               for (int l=0; l < frameData.lights.length; l++)
               {
               if (frameData.lights[l].directional)
               {
                  if (generateMipmaps && glslShader.isActive())
                  {
                     // Each light takes 6 floats in lightDirections, and only the first 3 are
                     // read. X and Y are negated and Z is not, the same as in the fixed-function
                     // branch below.
                     float dirX = -frameData.lightData[6*l   ];
                     float dirY = -frameData.lightData[6*l + 1];
                     float dirZ =  frameData.lightData[6*l + 2];
                     MesonGLApplet.this.glslShader.setLight(MesonGLApplet.this.floatBuffer, mainLightCount, dirX, dirY, dirZ, frameData.lights[l].intensity);
                     // The gamma shader can only take uniforms while it is enabled. The main
                     // shader is switched off around that and re-enabled, so it stays the active
                     // program for the rest of the frame.
                     if (SEPARATE_GAMMA_SHADER && DEPTH_PEELING)
                     {
                        glslShader.unbind();
                        MesonGLApplet.this.blurShader.bind();
                        MesonGLApplet.this.blurShader.setLight(MesonGLApplet.this.floatBuffer, mainLightCount, dirX, dirY, dirZ, frameData.lights[l].intensity);
                        MesonGLApplet.this.blurShader.unbind();
                        glslShader.bind();
                     }
                     mainLightCount++;
                  } else if (!generateMipmaps || !glslShader.isActive())
                  {
                     // The fixed-function path uses at most BUFFER_ENUMS.length-1 directional
                     // lights. The last slot is always kept for the ambient light set after the
                     // loop. Further casters are skipped, but non-casting lights still add to the
                     // ambient sum.
                     if (mainLightCount >= BUFFER_ENUMS.length-1)
                        continue;
                     int offset = 6*l;
                     int lightSource = BUFFER_ENUMS[mainLightCount++];
                     float ambient = 0.0f;
                     // Scales the intensity by 10. For example, an intensity of 0.08 gives a
                     // diffuse of 0.8, used for the diffuse and specular colours alike.
                     float diffuse = frameData.lights[l].intensity / 0.1f;
                     gl.glLightfv(lightSource, GL2.GL_AMBIENT, new float[] {ambient,ambient,ambient,1}, 0);
                     gl.glLightfv(lightSource, GL2.GL_DIFFUSE, new float[] {diffuse,diffuse,diffuse,1}, 0);
                     gl.glLightfv(lightSource, GL2.GL_SPECULAR, new float[] {diffuse,diffuse,diffuse,1}, 0);
                     float dirX = -frameData.lightData[offset   ];
                     float dirY = -frameData.lightData[offset + 1];
                     float dirZ =  frameData.lightData[offset + 2];
                     // A w of 0 makes this a directional light in OpenGL, with the vector as its
                     // direction rather than a position.
                     gl.glLightfv(lightSource, GL2.GL_POSITION, new float[] {dirX,dirY,dirZ,0}, 0);
                     gl.glEnable(lightSource);
                     if (diffuse > diffuseScale)
                        diffuseScale = diffuse;
                     // Each sample normal sums the clamped Lambert terms of all lights. Two lights
                     // of diffuse 0.6 hitting the same normal head-on give 1.2, which the loop
                     // after the light loop then raises diffuseScale to.
                     for (int k=0; k < renormLevels.length; k++)
                        renormLevels[k] += RasterGluon.fastMax(0, diffuse*(MesonGLApplet.NORMALS[k][0]*dirX+
                                           MesonGLApplet.NORMALS[k][1]*dirY+MesonGLApplet.NORMALS[k][2]*dirZ));
                  }
               } else
               {
                  ambientScale += frameData.lights[l].intensity;
                  if (generateMipmaps && glslShader.isActive())
                  {
                     glslShader.addAmbient(frameData.lights[l].intensity);
                     if (SEPARATE_GAMMA_SHADER && DEPTH_PEELING)
                        MesonGLApplet.this.blurShader.addAmbient(frameData.lights[l].intensity);
                  }
               }
               // Stops once only the ambient slot is left. The shader path counts mainLightCount
               // too, so the same cap applies there.
               if (mainLightCount == BUFFER_ENUMS.length-1)
                  break;
            }

            // The ambient sum is clamped to 1 and then scaled by 10. A sum of 0.15 gives 1.5, and
            // a sum of 1.4 gives 10.
            ambientScale = RasterGluon.fastMin(1, ambientScale)/.1f;
            if (generateMipmaps && MesonGLApplet.this.glslShader.isActive())
            {
               glslShader.setActiveLightCount(mainLightCount);
               if (SEPARATE_GAMMA_SHADER && DEPTH_PEELING)
               {
                  MesonGLApplet.this.blurShader.setActiveLightCount(mainLightCount);
               }
            } else if (!generateMipmaps || !glslShader.isActive())
            {
               // The summed ambient light takes the slot right after the last directional light.
               // This is why the disable loop below starts at mainLightCount+1.
               gl.glLightfv(BUFFER_ENUMS[mainLightCount], GL2.GL_AMBIENT, new float[] {ambientScale,ambientScale,ambientScale,1}, 0);
               gl.glEnable(BUFFER_ENUMS[mainLightCount]);
            }
            for (int k=0; k < renormLevels.length; k++)
            {
               if (renormLevels[k] > diffuseScale)
                  diffuseScale = renormLevels[k];
            }
            
            // Turns off every fixed-function light past the ambient slot, so lights left on by an
            // earlier frame with more casters cannot leak in.
            for (int i=mainLightCount+1; i < BUFFER_ENUMS.length; i++)
            {
               gl.glDisable(BUFFER_ENUMS[i]);
            }
            // These caches are reset so that the first object of the frame rebinds its texture and
            // state instead of trusting the previous frame's values.
            boundTextureId     = -1;
            dirty2     = false;
            hasNormals = dirty = hasTransparency = false;

            gl.glEnable(GL2.GL_DEPTH_TEST);
            
            setLighting(gl, false, true); setCulling(gl, false, true); setTextureEnabled(gl, true); setColorMaterial(gl, false, true);
            
            // without geometry acceleration the vertex arrays are bound here
            if (!MesonScene.useAcceleration)
            {
               gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
               if (USE_VBO)
               {
                  if (bufferIds == null)
                  {
                     bufferIds = new int[2];
                     gl.glGenBuffers(2, bufferIds, 0);
                  }
                  gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, bufferIds[0]);
                  if (!vboValid)
                  {
                     // The size is given in bytes, so the float count is shifted by 2. For
                     // example, 1000 vertices hold 8000 floats, which is 32000 bytes. The upload
                     // happens once, until vboValid is cleared again.
                     gl.glBufferData(GL2.GL_ARRAY_BUFFER, bufferCapacity << 2, vertexBuffer, GL2.GL_STATIC_DRAW);
                     vboValid = true;
                     GraphicMemoryTracker.instance.trackBuffer(gl, bufferIds[0], bufferCapacity << 2, getClass());
                  }
                  // stride of 32 bytes for 8 floats
                  gl.glVertexPointer(3, GL2.GL_FLOAT, 8*4, 0L);
               } else
               {
                  gl.glVertexPointer(3, GL2.GL_FLOAT, 8*4, vertexBuffer);  
               }
               gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
               if (USE_VBO)      
                  gl.glNormalPointer(GL2.GL_FLOAT, 8*4, 12L);
               else
                  gl.glNormalPointer(GL2.GL_FLOAT, 8*4, normalBuffer);
               gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
               if (USE_VBO)
                  gl.glTexCoordPointer(2, GL2.GL_FLOAT, 8*4, 24L);
               else
                  gl.glTexCoordPointer(2, GL2.GL_FLOAT, 8*4, texBuffer);
            }
            if (MesonGLApplet.this.measureGpuTime)
            {
               MesonGLApplet.this.cameraHelper.start("shadowGPUTime");
            }
            // The shadow pass needs a shader with shadow support and showGammaLayer 0. Otherwise
            // shadows are switched off, but the samplers still point at units 5 and 6.
            if (!USE_LEPTON_SHADER || SHADOW_ON_MT)
            {
            if ((hiddenLayers || fastShadowRequested) && generateMipmaps && glslShader.supportsShadows() && showGammaLayer == 0)
            {
               renderShadowMap(gl, ox, oy, dim);
            } else
            {
               if (glslShader != null)
               {
                  glslShader.setUniform("shadowEnabled", 0);
                  glslShader.setUniform("shadowMap", 5);
                  glslShader.setUniform("jitterMap", 6);
                  // the floor shader is made only once the material shader has loaded
                  if (SEPARATE_FLOOR_SHADER && generateMipmaps)
                  {
                     MesonGLApplet.this.colorScheme.setUniform("shadowMap", 5);
                     MesonGLApplet.this.colorScheme.setUniform("jitterMap", 6);
                  }
               } 
            }
            }
            if (MesonGLApplet.this.dirty)
               gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
            else
               gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
            
            if (MesonGLApplet.this.measureGpuTime)
               MesonGLApplet.this.cameraHelper.start("reflectionGPUTime");
            if (hasFloorReflection() || fastShadowRequested || floorTextured)
            {
               updateCameraState();
            }
            boolean invertFogMode = false;
            if (hasFloorReflection() && showGammaLayer == 0)
               invertFogMode = drawFloorReflection(gl);
            boolean shadowRendered = shadowTextureMode;
            if (!USE_LEPTON_SHADER)
               if (generateMipmaps && !shadowRendered)
               {
                  if (REFLECTION_BLUR && invertFogMode)
                     drawReflectionPass(gl);
               }

            if (MesonGLApplet.this.measureGpuTime)
               MesonGLApplet.this.cameraHelper.start("floorGPUTime");
            if (!USE_LEPTON_SHADER || SHADOW_ON_MT)
            if (!hardwareMipmaps || SHADOW_ON_MT)
            {
               // The floor is drawn only when some floor feature is on, a shader exists and the
               // floor level is above -0.5.
               if ((fastShadowRequested || floorTextured || (hasFloorReflection() && !shadowRendered && !MesonApplet.leptonMode)) && glslShader != null &&
                  generateMipmaps && (scene.floorLevel > -0.5f) &&
                  showGammaLayer == 0)
               {
                  if (!SEPARATE_FLOOR_SHADER && !SHADOW_ON_MT)
                  {
                     drawFloor(gl);
                  } else
                  {
                     drawFloor2(gl);
                  }
               }
               if (generateMipmaps && shadowRendered)
               {
                  if (!hardwareMipmaps)
                     drawReflectionPass(gl);
               }
            }
            if (generateMipmaps && glslShader.isActive())
               glslShader.setUniform("shadowEnabled", (hiddenLayers ? 1 : 0));
            if (DEPTH_PEELING)
            {
               if (MesonGLApplet.this.measureGpuTime)
               {
                  MesonGLApplet.this.cameraHelper.start("sceneGPUTime");
                  MesonGLApplet.this.frameCounter2 = MesonGLApplet.defaultMode;
               }
               MesonGLApplet.this.blurShader.setUniform("isFloorReflection", 0);
               if (showGammaLayer == 0)
               {
                  boolean floorInFront = MesonGLApplet.this.dirty;
                  if (!RENDER_ALPHA_ONLY)
                  {
                     renderObjects(gl, 0, 0, lightCount, floorInFront, false, true, false);
                  }
               }
               if (showGammaLayer > 0 && MesonGLApplet.this.dirty)
               {
                  drawable.renderPass(gl, false, true, true, 1, false, glslShader, (generateMipmaps && glslShader.isActive()));
               }
               double gammaTicks0 = MesonGLApplet.this.blackboard.getTimeMicros();
               if (MesonGLApplet.this.measureGpuTime)
               {
                  MesonGLApplet.this.cameraHelper.start("gammaGPUTime");
               }
               // Ends the samples query before the alpha layers, so with peeling the count covers
               // the floor and the opaque objects only.
               if (MesonGLApplet.this.measureGpuTime)
                  gl.glEndQuery(GL2.GL_SAMPLES_PASSED);
               if (drawable.logCurrentElementCount() > 0)
               {
                  if (!MesonGLApplet.this.dirty)
                  {
                     MesonGLApplet.this.multisampleEnabled = true;
                     // reallocate the peeler when the window size changed
                     if (MesonGLApplet.this.depthPeelLayers.getViewWidth() != getWidth() || MesonGLApplet.this.depthPeelLayers.getViewHeight() != getHeight())
                     {
                        MesonGLApplet.this.depthPeelLayers.release(gl);
                        MesonGLApplet.this.depthPeelLayers = new DepthPeeler(MesonGLApplet.this, this, saveDrawable, MesonGLApplet.this.cameraHelper);
                     }
                     MesonGLApplet.this.depthPeelLayers.render(drawable, (int) ox, (int) oy, dim, getWidth(), getHeight(), cachedMatrix, cachedScale, MesonGLApplet.this.blurShader); 
                     MesonGLApplet.this.multisampleEnabled = false;
                  } else
                  {
                     drawable.renderPass(gl, false, true, true, 1, false, glslShader, (generateMipmaps && glslShader.isActive()));
                  }
               } else
               {
                  // With no alpha triangles the peeler is reset and blending is enabled again.
                  MesonGLApplet.this.depthPeelLayers.reset();
                  gl.glEnable(GL2.GL_BLEND);
               }
               if (MesonGLApplet.this.measureGpuTime)
                  MesonGLApplet.this.cameraHelper.stop();
               MesonGLApplet.this.gammaBlendAverage = Blackboard.mix(MesonGLApplet.this.gammaBlendAverage, MesonGLApplet.this.blackboard.getTimeMicros()-gammaTicks0);
            } else
            {
               if (cacheKey > 0)
               {
                  if (MesonGLApplet.this.measureGpuTime)
                  {
                     MesonGLApplet.this.cameraHelper.start("sceneGPUTime");
                     MesonGLApplet.this.frameCounter2 = MesonGLApplet.betaMode;
                  }
                  // -1 means no alpha object has been found.
                  MesonGLApplet.this.lastBoardIndex = -1;
                  boolean floorInFront = MesonScene.useAcceleration;
                  if (RENDER_ALPHA_ONLY)
                  {
                     // find the first object with alpha
                     for (int alphaObjectIndex=0; alphaObjectIndex < lightCount; alphaObjectIndex++)
                     {
         			         final int index = faceOrder[ alphaObjectIndex ];
         			         // Bit 1 of the flags word at index+3 marks an object with alpha.
         			         // Objects are scanned in drawOrder, so the result is a position in
         			         // that order.
         			         final int alphaCheck = boneIndices[ index+3 ] & 3;
         			         if ((alphaCheck & 2) == 2)
         			         {
                           MesonGLApplet.this.lastBoardIndex = alphaObjectIndex;
                           break;
                        }
                     }
                  } else 
                  {
                     renderObjects(gl, 0, 0, lightCount, false, false, floorInFront, false);
                  }
                  if (MesonGLApplet.this.measureGpuTime)
                     MesonGLApplet.this.cameraHelper.start("betaGPUTime");
                  if (MesonGLApplet.this.lastBoardIndex != -1 || MesonScene.useAcceleration)
                  {
                     double ticks0 = MesonGLApplet.this.blackboard.getTimeMicros();
                     // With more than one beta pass, depth writes are off, so the transparent
                     // layers do not hide each other. They are switched back on after the loop.
                     if (cacheKey > 1)
                     {
                        gl.glDepthMask(false);
                     }
                     for (int i=1; i <= cacheKey; i++)
                     {
                     // Every beta pass starts with no texture assumed bound.
                     boundTextureId = -1;
                     renderObjects(gl, i, MesonGLApplet.this.lastBoardIndex, lightCount, true, false, true, true);
                     if (!MesonScene.useAcceleration)
                        endBatch(gl);
                     }
                     if (cacheKey > 1)
                     {
                        gl.glDepthMask(true);
                     }
                     MesonGLApplet.this.cpuAverage = Blackboard.mix(MesonGLApplet.this.cpuAverage, MesonGLApplet.this.blackboard.getTimeMicros()-ticks0);
                  } else
                  {
                     gl.glEnable(GL2.GL_BLEND);
                  }
               } else
               {
                  if (MesonGLApplet.this.measureGpuTime)
                  {
                     MesonGLApplet.this.cameraHelper.start("sceneGPUTime");
                     MesonGLApplet.this.frameCounter2 = MesonGLApplet.idleFrameCount;
                  }
                  if (RENDER_ALPHA_ONLY)
                  {
                     // find the first object with alpha and draw from there
                     for (int alphaObjectIndex=0; alphaObjectIndex < lightCount; alphaObjectIndex++)
                     {
         			         final int index = faceOrder[ alphaObjectIndex ];
         			         final int alphaCheck = boneIndices[ index+3 ] & 3;
         			         if ((alphaCheck & 2) == 2)
         			         {
                           MesonGLApplet.this.lastBoardIndex = alphaObjectIndex;
                           break;
                        }
                     }
                     renderObjects(gl, 0, MesonGLApplet.this.lastBoardIndex, lightCount, true, false, true, false);
                  } else
                  {
                     renderObjects(gl, 0, 0, lightCount, true, false, true, false);
                  }
            }
            }
            // Without acceleration, batched triangles must be flushed before the state below is
            // reset.
            if (!MesonScene.useAcceleration)
            {
               endBatch(gl);
            }
            // Restores the default GL state, so the 2D drawing after the 3D pass starts clean. The
            // active texture unit is left at 0.
            setLighting(gl, false, true);
            setCulling(gl, false, true);
            setTextureEnabled(gl, true);
            setColorMaterial(gl, false, true);
            gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
            gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL2.GL_DEPTH_TEST);
            gl.glDisable(GL2.GL_SCISSOR_TEST);
            setupViewport(gl);
            if (generateMipmaps)
            {
               glslShader.unbind();
               gl.glActiveTexture(GL2.GL_TEXTURE1);
               gl.glDisable(GL2.GL_TEXTURE_1D);
               gl.glActiveTexture(GL2.GL_TEXTURE0);
            }
            clearedStencil = false;

            if (MesonGLApplet.this.measureGpuTime)
            {
               MesonGLApplet.this.cameraHelper.start("show2Dpost3DGPUTime");
            }
            MesonGLApplet.this.frameStartMicros = MesonGLApplet.this.blackboard.getTimeMicros();
            // The peeling path has already ended the query, so it is only ended here when peeling
            // is off.
            if (MesonGLApplet.this.measureGpuTime && !DEPTH_PEELING)
               gl.glEndQuery(GL2.GL_SAMPLES_PASSED);

            // The stream latency is measured only once for each pending flag.
            if (MesonInputStream.timingStarted)
            {
               MesonInputStream.timingStarted = false;
               MesonGLApplet.this.frameStartTime = MesonGLApplet.this.blackboard.getTimeMicros()-MesonInputStream.startTimeMicros;
               if (MesonGLApplet.this.projector != null)
               {
                  MesonGLApplet.this.projector.refreshOutput();
               }
            }

            MesonGLApplet.this.elapsedTime2 = Blackboard.mix( MesonGLApplet.this.elapsedTime2, MesonGLApplet.this.blackboard.getTimeMicros()-MesonGLApplet.this.currentFrameMicros);
            if (editMode && !MesonGLApplet.freezeMode)
            {
               drawStats(gl, cacheKey, scene);
            }

            if (benchmarkingMode && scene != null)
            {
               if (!MesonGLApplet.this.benchmarkFlag)
                  MesonGLApplet.this.benchmarkScene = scene.sceneName;
               MesonGLApplet.this.needsRepaint = true;
               // The benchmark start time is set only on cycle 0 and only while it is still -1.
               if (MesonGLApplet.this.benchmarkCountdown == 0 && MesonGLApplet.this.benchmarkStart == -1L)
                  MesonGLApplet.this.benchmarkStart = MesonGLApplet.this.blackboard.getTimeMicros();
            }
            // This matches the shader2D.bind call at the start of the frame.
            if (USE_SHADER_2D)
            {
               shader2D.unbind();
            }
                }
    }

   public class RasterTexture
   {
      public String instKey;
      public int texWidth;
      public int texHeight;
      public int texFormat;
      public int[] texPixels;
      public int texId;
      public boolean fullyLoaded;
      public boolean mipmapped;
      public Dimension rasterSize;
      public int[] lookupPixels;
      public int lookupTexId;
      public boolean hasLookup;
      public boolean downscaled;
      public long lastTimeMicros;
      public long pixelChecksum;

      public RasterTexture()
      {
         instKey = ""; //$NON-NLS-1$
         // -1 means no GL texture has been created yet, for both texId and lookupTexId.
         texId = -1;
         rasterSize = new Dimension();
         lookupTexId = -1;
         pixelChecksum = 1;
      }

      /**
       * Cheap checksum over a sparse sample of the pixels, used to skip re-uploading unchanged images.
       */
      private final long checksum(int[] pixels, int width, int height)
      {
         // Sums every fifth pixel, with the start column moved by one on each row: row 0 reads
         // x=0,5,10 and row 1 reads x=1,6,11. The shift runs 0 to 3 on the int before it is added
         // to the long, so bits shifted past 32 are lost.
         long output = 0;
         int skip = 5;
         int shift = 0;
         for (int y=0; y<height; y++)
         {
            for (int x=y%skip; x<width; x+=skip)
            {
               output += (pixels[y*width+x]<<shift);
               shift = (shift+1) & 3;
            }
         }
         return output;
      }

      /**
       * Drops the CPU pixel copies and either hands the texture to TextureCache or deletes it. The
       * lookup texture is deleted only while generateMipmaps is set.
       */
      public final void release2(GL2 gl)
      {
         texPixels = null;
         lookupPixels = null;
         if (REUSE_TEXTURES) 
            TextureCache.store(gl, this);
         else
         {
            if (texId != -1)
            {
               gl.glDeleteTextures(1, new int[]{texId}, 0);
               GraphicMemoryTracker.instance.untrackTexture(texId);
            }
            texId = -1;
         }
         if (generateMipmaps)
         {
            if (lookupTexId != -1)
            {
               gl.glDeleteTextures(1, new int[]{lookupTexId}, 0);
               GraphicMemoryTracker.instance.untrackTexture(lookupTexId);
            }
            lookupTexId = -1;
         }
         if (bufferIds != null)
         {
            // bufferIds belong to the enclosing applet and are deleted through saveDrawable's GL,
            // not the gl passed in; the scene's vertices and indices are then uploaded again.
            saveDrawable.getGL().glDeleteBuffers(bufferIds.length, bufferIds, 0);
            for (int k=0; k<bufferIds.length; k++)
               GraphicMemoryTracker.instance.untrackBuffer(bufferIds[k]);
            bufferIds = null;
            vboValid = false;
            cachedIndices = null;
         }
      }

      /**
       * Uploads raster r into this entry's GL texture, reusing the existing texture when size and
       * format are unchanged and recreating it otherwise. With a mapper and generateMipmaps on,
       * the mapping goes into a 256-entry 1D lookup texture on unit 1 rather than into the pixels.
       */
      public final void upload(GL2 gl, MesonRaster r, boolean isSmall, IntMapper end, int currentTextureLevel, boolean doMipmap)
      {
         int[] texes;
         if (generateMipmaps)
            gl.glActiveTexture(GL2.GL_TEXTURE0);
         if (end != null && generateMipmaps)
         {
            // grey ramp mapped through the lookup, kept as a 1D texture on unit 1
            if (lookupPixels == null)
               lookupPixels = new int[256];
            for (int level=0; level<256; level++)
               lookupPixels[level] = end.mapIndex(0xFF000000 | level<<16 | level<<8 | level);
            lookupPixels = fixEndian(lookupPixels, true);
            // The mapping now lives in the lookup texture, so clearing end keeps the CPU copy
            // loops below from applying it a second time.
            end = null;
            boolean created = false;
            if (lookupTexId == -1)
            {
               gl.glGenTextures(1, texes = new int[1], 0);
               lookupTexId = texes[0];
               created = true;
            }
            gl.glActiveTexture(GL2.GL_TEXTURE0+1);
            gl.glEnable(GL2.GL_TEXTURE_1D);
            gl.glBindTexture(GL2.GL_TEXTURE_1D, lookupTexId);
            gl.glTexParameterf(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
            gl.glTexParameterf(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
            if (created)
            {
               gl.glTexImage1D(GL2.GL_TEXTURE_1D, 0, GL2.GL_RGBA8, 256, /*border*/0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(lookupPixels));
               GraphicMemoryTracker.instance.trackTexture1D(gl, 0, 256, 4, getClass());
            }
            else
               gl.glTexSubImage1D(GL2.GL_TEXTURE_1D, 0, 0, 256, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(lookupPixels));
            gl.glDisable(GL2.GL_TEXTURE_1D);
            gl.glActiveTexture(GL2.GL_TEXTURE0);
            gl.glEnable(GL2.GL_TEXTURE_2D);
            hasLookup = true;
            // Only the lookup changed for the same instance, so the already uploaded 2D texture is
            // left as is.
            if (texPixels != null && r.getInst().equals(instKey))
               return;
         }
         else
         {
            lookupPixels = null;
            hasLookup = false;
         }
         instKey = r.getInst();
         // Previous size and format, compared below to decide whether the old texture can take a
         // sub-image update.
         int caughtTexWidth = texWidth;
         int caughtTexHeight = texHeight;
         int caughtTexFormat = texFormat;
         // The mipmap build path is used only for a small, fully loaded, unmapped raster and only
         // when no texture size limit is set.
         fullyLoaded = doMipmap && isSmall && end == null && r.completelyLoaded() && limitTextureSize == 0;
         r.getSize(rasterSize);
         if (!isSmall && !allowResizing)
         {
            texWidth = rasterSize.width;
            texHeight = rasterSize.height;
         }
         else
         {
            texWidth = toBufferFlag(rasterSize.width);
            texHeight = toBufferFlag(rasterSize.height);
         }
         downscaled = isSmall;
         if (isSmall)
         {
            // For small textures the adjusted size is halved whenever it differs from the raster
            // size.
            if (rasterSize.width != texWidth) texWidth >>= 1;
            if (rasterSize.height != texHeight) texHeight >>= 1;
            if (!fullyLoaded)
            {
               if (texWidth > maxTextureSize) texWidth = maxTextureSize;
               if (texHeight > maxTextureSize) texHeight = maxTextureSize;
            }
         }
         else
         {
            if (texWidth > maxSize) 
            {
               texWidth = maxSize;
               downscaled = true;
            }
            if (texHeight > maxSize) 
            {
               texHeight = maxSize;
               downscaled = true;
            }
         }
         if (r.hasPixelAlpha() || (!isSmall && !allowSmallTextures))
            texFormat = GL2.GL_RGBA8;
         else
         {
            if (allowSmallTextures && r.getDepth() < 32)
               texFormat = GL2.GL_RGB5;
            else
               texFormat = GL2.GL_RGB8;
         }
         // glTexSubImage2D cannot change a texture's size or internal format, so any change here
         // forces a new texture.
         if (texId != -1 && (texWidth != caughtTexWidth || texHeight != caughtTexHeight || texFormat != caughtTexFormat || (fullyLoaded && !REUSE_TEXTURES)))
         {
            gl.glDeleteTextures(1, new int[]{texId}, 0);
            GraphicMemoryTracker.instance.untrackTexture(texId);
            texId = -1;
         }
         boolean created = false;
         if (texId == -1)
         {
            gl.glGenTextures(1, texes = new int[1], 0);
            texId = texes[0];
            created = true;
         }
         gl.glBindTexture(GL2.GL_TEXTURE_2D, texId);
         // A proxy texture reports width 0 when the driver refuses the size, in which case both
         // sides are capped at 512.
         if (created && isSmall && MesonGLApplet.this.limitTextureSize != 0 && !fullyLoaded)
         {
            // probe with a proxy texture whether the requested size is accepted
            if (texWidth*texHeight > 0)
            {
               gl.glTexImage2D(GL2.GL_PROXY_TEXTURE_2D, 0, texFormat, texWidth, texHeight, /*border*/0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, null);
               gl.glGetTexLevelParameteriv(GL2.GL_PROXY_TEXTURE_2D, 0, GL2.GL_TEXTURE_WIDTH, texes = new int[1], 0);
               if (texes[0] == 0)
               {
                  System.err.println(""+texWidth+" x "+texHeight+" texture "+instKey+" will not fit.  Scaling down.");
                  if (texWidth > 512) texWidth = 512;
                  if (texHeight > 512) texHeight = 512;
               }
            }
         }
         
         if (texWidth != rasterSize.width || texHeight != rasterSize.height || r.getDepth() != 32 || end != null)
         {
            if (r.getDepth() != 32 || end != null || downscaled)
            {
               // Never writes into the raster's own pixel array; a new buffer is made when
               // texPixels is shared with it or too small.
               if (texPixels == null || texPixels == r.getPixels() || texPixels.length < texWidth*texHeight)
                  texPixels = new int[texWidth*texHeight];
               if (downscaled)
               {
                  float[] temp = new float[4];
                  // Nearest sampling by source step, e.g. a 1000 wide raster into a 512 wide
                  // texture steps about 1.95 source pixels per texel.
                  float deltaX = (float)rasterSize.width/texWidth;
                  float deltaY = (float)rasterSize.height/texHeight;
                  // Without wrapping, samples near the right and bottom edges do not pick up
                  // texels from the opposite side.
                  r.setWrap(false, false);
                  for (int y=0; y<texHeight; y++)
                  {
                     int textureBase = y*texWidth;
                     for (int x=0; x<texWidth; x++)
                     {
                        if (r.getTexel(x*deltaX, y*deltaY, 0, temp))
                        {
                           // temp[0] goes to the top byte, so the sample order must match ARGB.
                           // Failed samples become 0, fully transparent black.
                           int argb = ((int)temp[0]<<24) | ((int)temp[1]<<16) | ((int)temp[2]<<8) | (int)temp[3];
                           if (end != null)
                              argb = end.mapIndex(argb);
                           texPixels[textureBase+x] = argb; 
                        }
                        else
                           texPixels[textureBase+x] = 0; 
                     }
                  }
               }
               else
               {
                  // Only the raster's own width and height are written; texels beyond them in each
                  // row are left as they were.
                  for (int y=0; y<rasterSize.height; y++)
                  {
                     int textureBase = y*texWidth;
                     for (int x=0; x<rasterSize.width; x++)
                     {
                        int pixel = r.getPixel(x, y);
                        if (end != null)
                           pixel = end.mapIndex(pixel);
                        texPixels[textureBase+x] = pixel; 
                     }
                  }
               }
               fixEndian(texPixels, true);
            }
            else
            {
               if (texPixels == null || texPixels == r.getPixels() || texPixels.length < texWidth*texHeight)
                  texPixels = new int[texWidth*texHeight];
               // Rows are read with the raster's width as stride and written with texWidth as
               // stride.
               int stride = r.getWidth();
               int[] inPixels = r.getPixels();
               for (int y=0; y<rasterSize.height; y++)
               {
                  int textureBase = y*texWidth;
                  int pixelBase = y*stride;
                  for (int x=0; x<rasterSize.width; x++)
                     texPixels[textureBase+x] = inPixels[pixelBase+x]; 
               }
               fixEndian(texPixels, true);
            }
         }
         else
            texPixels = fixEndian(r.getPixels(), false);
         
         // reweight partially transparent pixels for the current texture level
         if (currentTextureLevel > 1 && r.hasPixelAlpha() && isSmall)
         {
            // Rescales colour by weights[alpha]/alpha and replaces alpha with the weight. For
            // example alpha 128 with weight 64 gives scale 0.5, so red 200 becomes 100 and alpha
            // becomes 64.
            float[] weights = getFrameHistory()[currentTextureLevel];
            int[] output;
            // Copies first when the pixels are the raster's own array, so the raster is not
            // changed; otherwise the rewrite is in place.
            if (texPixels == r.getPixels())
            {
               output = new int[texPixels.length];
               System.arraycopy(texPixels, 0, output, 0, output.length);
            }
            else
               output = texPixels;
            for (int k=texPixels.length-1; k>=0; k--)
            {
               int old = texPixels[k];
               int alpha = (old>>>24);
               // Fully transparent and fully opaque pixels are left unchanged.
               if (alpha <= 0 || alpha >= 255)
                  continue;
               float scale = weights[alpha]/alpha;
               int r0 = (int)(((old>>16)&0xFF) * scale + .5f);
               if (r0 < 0) r0 = 0;
               else if (r0 > 0xFF) r0 = 0xFF;
               int g0 = (int)(((old>> 8)&0xFF) * scale + .5f);
               if (g0 < 0) g0 = 0;
               else if (g0 > 0xFF) g0 = 0xFF;
               int b0 = (int)(((old    )&0xFF) * scale + .5f);
               if (b0 < 0) b0 = 0;
               else if (b0 > 0xFF) b0 = 0xFF;
               int new0 = ((int)(weights[alpha]+.5f)<<24) | (r0<<16) | (g0<<8) | b0;
               output[k] = new0;
            }
            texPixels = output;
         }

         if (MesonGLApplet.isMac)
         {
            // Apple texture storage hint: shared
            gl.glTexParameteri(GL2.GL_TEXTURE_2D, 0x85BC, 0x85BF);
            if (lookupPixels != null && generateMipmaps)
               gl.glTexParameteri(GL2.GL_TEXTURE_1D, 0x85BC, 0x85BF);
         }
         // A new texture needs a full glTexImage2D; an existing one of the same size is updated
         // with glTexSubImage2D.
         if (created)
         {
            if (fullyLoaded)
               build2DMipmaps(gl, texFormat, texWidth, texHeight, texPixels, instKey, created, /*mipmap*/false);
            else
            {
               if (MesonApplet.rgbaTextures && !SIMULATE_SECOND_GEN_VOSK)
               {
                  // Channel order is swapped before uploading as RGBA.
                  texPixels = BGRAtoRGBA(texPixels, texWidth*texHeight);
                  gl.glTexImage2D(GL2.GL_TEXTURE_2D, /*level*/0, texFormat, texWidth, texHeight, /*border*/0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(texPixels));
               }
               else
                  gl.glTexImage2D(GL2.GL_TEXTURE_2D, /*level*/0, texFormat, texWidth, texHeight, /*border*/0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(texPixels));
               streamCount++;
               // Counts uploads and texels, e.g. a 512 x 256 upload adds 131072.
               totalPixels += texWidth*texHeight;
               GraphicMemoryTracker.instance.trackTexture2D(gl, /*level*/0, texWidth, texHeight, 4, getClass());
            }
         }
         else
         {
            MesonGLApplet.this.blackboard.getTimeMicros();
            if (fullyLoaded)
               build2DMipmaps(gl, texFormat, texWidth, texHeight, texPixels, instKey, created, mipmapped);
            else if (MesonApplet.rgbaTextures && !SIMULATE_SECOND_GEN_VOSK)
            {
               if (isCapturing())
                  drawPixels(MesonGLApplet.this, gl, texWidth, texHeight, texPixels);
               else
               {
                  long checksum = 1;
                  // With DETECT_FAKE_ISDIRTY off the upload always happens and pixelChecksum is
                  // set to 1. With it on, an unchanged sampled checksum skips the upload.
                  if (!DETECT_FAKE_ISDIRTY || ((checksum = checksum(texPixels, texWidth, texHeight)) != pixelChecksum))
                  {
                     texFormat = GL2.GL_RGBA;
                     texPixels = BGRAtoRGBA(texPixels, texWidth*texHeight);
                     gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, /*level*/0, /*offsetX*/0, /*offsetY*/0, texWidth, texHeight, texFormat, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(texPixels));
                     streamCount++;
                     totalPixels += texWidth*texHeight;
                     pixelChecksum = checksum;
                  }
               }
            }
            else
            {
               gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, /*level*/0, /*offsetX*/0, /*offsetY*/0, texWidth, texHeight, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(texPixels));
               streamCount++;
               totalPixels += texWidth*texHeight;
            }
         }
         // Once set, mipmapped stays true for this entry.
         mipmapped |= fullyLoaded;
      }
    }
}
