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

public class MesonGLApplet extends MesonApplet implements PresentationSettings,
		GLEventListener, RasterGLHook, Displayable,
		TransitionTarget

{

    private static String cachedName = null;

    public boolean SIMULATE_SECOND_GEN_VOSK = false;

     static public boolean SIMULATE_NON_G80 = false;

     public static boolean USE_SHADER_2D = false;
     private static boolean initialized = false;

     public static DefaultPostShader shader2D;

     public static boolean SHADOW_ON_MT = false;

     private static FrameBufferObject renderState;

     public static boolean FAST_BLIT = false;

     private static boolean freezeMode = false;
     private static int frameCounter = 0;

     private static float memoryScale = 0f;

     private static float currentPassTime, lightBlend;

    private Vector pendingRasters = new Vector();

    private Vector deferredEvents = new Vector();

     public static boolean DETECT_FAKE_ISDIRTY = false;
     public static boolean USE_COMMON_ELEMENT_ARRAY = true;

     private static boolean commonElementArrayReady = false;
     private static boolean fakeDirtyDetected = false;
     private static boolean firstDraw = true;
     private static int commonElementArrayId;
     private static boolean commonElementArrayBound = false;

     private int[] queryIds = new int[1];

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

    private static boolean exporting = false;

    private boolean hasSceneAnimation = false;

    private static ControlLayout clientSideToolbar;
    private boolean layoutChanged;
    private KeyboardOverlay depthPeelShader;

    private boolean overlayActive;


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

    private PdfViewer inputBlocker;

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
    private boolean cursorVisible = false;

    private static String lastPendingScene;

    private static FastVector timerCache = null;

    private static FastVector timerNames = null;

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

    private TransitionRenderer floorMesh;

     public static boolean USE_BG_TEXTURE = true;
     private int backBufferTexture;
     private int bgTextureId;
     private int bgHeight;
    
    public static boolean REFLECTION_BLUR = true;
    public static boolean REFLECTION_BLUR_ONLY = false;

    private static boolean lowResBlitEnabled = false;
    private static boolean lowResBlitSupported = true;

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

    private  int lightAzimuth;
    private  int lightElevation = 10;

    public static boolean REUSE_TEXTURES = true;
    public static boolean RENDER_ALPHA_ONLY = false;
    public static boolean SEPARATE_FLOOR_SHADER = true;

    public static boolean SAVE_BUFFER = false;

    public static boolean DEPTH_PEELING = true;

    public static boolean DEPTH_PEELING_NOT_SUPPORTED = false;

    public static boolean G80_GPU = false;

    public static boolean SEPARATE_GAMMA_SHADER = true;

    private DepthPeeler depthPeelLayers;

    private boolean indexBuffer;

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
    public float exposure = 1f;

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
     
     private int[] cachedFloorIndices;

     private int lastFloorIndex = -1;

    private int cachedLightIndex = -1;

    private float lastFloorAlpha = -1f;

    private float lightPosX;
    private float lightPosY;
    private float lightPosZ;

    private float shadowBlend;

     private float cameraDistance = 30;
     private float cameraPitch = -25;

     private float[] cameraParams = new float[15];

     private int[] cachedIndices;

     private int cullCount;
     private int[] quadIndices;
     private int cachedStyle=-1;
     private int cachedMode=-1;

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

    private boolean timingStarted = false;
    private boolean timingPaused = false;

    private double frameStartTime, shadowMapTime;
    private double reflectionTime, lastTime;
    private double gammaBlendTime;
    private double avgFrameGpu;
    private double sceneRenderTime;

    private double postRenderTime, pre3DGpuTime, elapsedTime;

    private double  lightAngleY, totalGpuTime, gpuIntervalAverage;
    private double lastGpuSampleTime;
    private long gpuSampleCount;

     private int frameCounter2;
     
     private static int idleFrameCount = 0;
     
    private static int altMode = 1;
    private static int defaultMode = 2;

    private double elapsedTime2, frameTimeAverage, cpuTotal, renderTimeAverage;
    private double lastIntervalMicros, cpuAverage, gpuTotal, cumulativeAverage;
    private long frameStartMicros, accumulatedMicros;
    private double lastFrameSeconds;
    private long lastStatTime;

     public static int actualBatchCount;
     public static int activeLightIndex;
     private static int lastBatchCount;

    public int fadeStep;
    public int blurPass;
    private boolean dirty;
    private boolean statsEnabled = false;
    private char lastKey = '\u00ff';
    private long statStartTime;
    private long statEndTime;
    private double statAverage;
    private boolean statsPaused = false;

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
    private float benchmarkScale;
    private int benchmarkIndex = -1;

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
    private ShaderProgram floorShader;
    private boolean shaderLoaded;
    private ShaderProgram gammaShader;
    private float[] shaderParams;
    private long shaderLoadTime;
    private boolean shadersCompiled;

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
    public String pendingCaptureName;
    public String pdfDocumentName;
    private boolean whiteboardModeChanged = false;

    private boolean glInitialized = false;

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

    private double touchAnchorX;
    private double touchAnchorY;

    private int textX;
    private int textY;

    private int[] statOffsets = new int[4];
    private PrintStream htmlStatsStream;
    private ByteArrayOutputStream htmlStatsBuffer;
    private byte[] statBuffer;

    private boolean hideDetails;
    private boolean htmlMode;
    private boolean statModeOn;
    private boolean keyLabels=false;
    private char[] keyCodes = {'Y', 'R', 'U' ,'H', 'F', 'T', '@', 'E', 'D', 'X', 'W', 'G', 'V','B'};

    private int statLineIndex = 0;
    private int lineCountA;
    private int lineCountB;
    private int lineCountC;
    private int lineCountD;

    public byte[] frameBytes = new byte[10];

    private int paletteSize = 256;
    private int lineHeight = 12;
    private int paletteIndex = 3;
    private float[][] paletteColors = {{0.9f,0.9f,0.9f},{1,0,0},{0,1,0},{0,0,1},{0.1f,0.1f,0.1f}};
    private TextRenderer textRenderer = new TextRenderer(new Font("Helvetica", Font.PLAIN, 12));

    private boolean remoteButton = false;

    private int pixelBufferIndex;

    static {
	// Only rows 1 to 9 are filled; row 0 keeps its zeros. Column n is the opacity n/255 scaled
	// back to 0..255, so n = 51 feeds 0.2 to perLayerAlpha with the row number as the layer count.
	for (int c=1; c<10;c++) {
	    float m=c;
	    float opacity;
	    for (int n=0; n<=255; n++) {
		opacity = n/255f;
		gammaTable[c][n] = 255f*perLayerAlpha(opacity,m);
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
		if (fboRenderer.getRemoteClient().isTouchScreen()) touchScreenDelta++;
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
      * kept. exporting holds the hidden state that isToolbarHidden reports.
      */
     public void setToolbarVisible(boolean visible) {
	 if (!visible && clientSideToolbar == null) clientSideToolbar = new ControlLayout();
	 exporting = !visible;
     }

    public static ControlLayout getClientSideToolbar() {
	return clientSideToolbar;
    }

    public static boolean isToolbarHidden() {
	return exporting;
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
	    this.pendingCaptureName = pdfName;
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
	if (this.inputBlocker != null) this.inputBlocker.open(this.pendingCaptureName);
	this.pendingCaptureName = null;
    }
    
    public String getPdfDocument() {
	// Reports the document name only while the viewer exists and is open.
	if ((this.inputBlocker != null) && this.inputBlocker.isOpen()) return this.pdfDocumentName;
	else return null;
    }
    

    public PdfViewer getPdfViewer() {
	return this.inputBlocker;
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
	timerCache = stencil;
    }

    public static void setOnTopImages(FastVector onTopImages) {
	timerNames = onTopImages;
    }

    /**
     * Only records the request in glInitialized and whiteboardModeChanged. The listener swap
     * happens in setActualWhiteboardMode. This does nothing when whiteboard mode is disabled or
     * already in the requested state.
     */
    public void setWhiteboardMode(boolean onOff) {
	if (!ENABLE_WHITEBOARD_MODE) return;
	if (onOff == cursorVisible) return;
	this.glInitialized = onOff;
	this.whiteboardModeChanged = true;
    }

    /**
     * Moves the canvas mouse listeners between the whiteboard and the normal handler. Outside
     * whiteboard mode exactly one of projector, whiteboard or this gets the events, in that order
     * of preference; inside it, whiteboard2 gets them.
     */
    public void setActualWhiteboardMode(boolean onOff) {
	if (!ENABLE_WHITEBOARD_MODE) return;
	if (onOff == this.cursorVisible) return;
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
	// cursorVisible records the mode actually applied; both whiteboard setters compare against it.
	this.cursorVisible = onOff;
    }

    /**
     * Returns false when there is no transition renderer; otherwise the result of startTransition,
     * with floorColor passed along.
     */
    public boolean setTransition(FastVector transitions) {
	System.out.println("setTransition transitionHandler=" + floorMesh);
	if (floorMesh == null) return false;
	return floorMesh.startTransition(transitions, floorColor);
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
	if (enable && lowResBlitSupported) {
	    lowResBlitEnabled = true;
	}
	else lowResBlitEnabled = false;
    }

    /**
     * Requires generateMipmaps. After that, reflection applies either when enabled with a non-null
     * bgOverlay, or when floorReflectionKept is set.
     */
    private final boolean hasFloorReflection() {
	return (generateMipmaps &&
	    ((reflectionsEnabled && bgOverlay != null) || floorReflectionKept));
    }


}
