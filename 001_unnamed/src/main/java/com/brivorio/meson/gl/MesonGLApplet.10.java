package com.brivorio.meson.gl;

import com.brivorio.compress.video.KVCJarReader;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGLHook;
import java.util.Vector;
import javax.media.opengl.GL2;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLEventListener;
import unnamed.PresentationSettings;
import unnamed.DepthPeeler;
import unnamed.GlowEffect;
import unnamed.DitheredLightMap;
import unnamed.ProjectorView;
import unnamed.TransitionTarget;
import unnamed.ShaderProgram;
import unnamed.SampleTexture;
import unnamed.TouchRippleEffect;
import unnamed.TransitionRenderer;
import unnamed.FrameBufferObject;
import unnamed.GpuTimer;
import unnamed.PdfViewer;
import unnamed.RenderServer;
import unnamed.Displayable;

/**
 * The static helpers below take the applet as their first argument and reach its private fields
 * directly. Each setter returns the value it was given, so it can be used inside an expression.
 */
public class MesonGLApplet extends MesonApplet implements PresentationSettings, GLEventListener, RasterGLHook, Displayable, TransitionTarget {
  /**
   * Fields marked static are shared by every MesonGLApplet loaded by the same class loader, so
   * setting one through any applet changes it for all of them.
   */
  private static String statusText = null;
  private static boolean sessionStarted = false;
  private static FrameBufferObject sharedFrameBuffer;
  private static boolean renderFlag = false;
  private static int frameTick;
  private static float lightBlend = 0.0F;
  private static float lightFade;
  private static float lightLevel;
  private Vector pendingTasks = new Vector<>();
  private Vector finishedTasks = new Vector<>();
  private static boolean freezeMode       = false;
  private static boolean batchOpen        = false;
  private static boolean autoRefresh      = true;
  private static int frameIndex;
  private static boolean deferredMode     = false;
  private int viewport[] = new int[1];
  private static boolean registryEnabled = false;
  private static float ambientLevel = 0.2F;
  private float panX;
  private float panY;
  private float panZ;
  private float panAngle;
  private float panSpeed;
  private boolean cameraMoved;
  private static boolean drawShadows = true;
  private static boolean drawFloor = true;
  private static boolean debugKeyPressed;
  private boolean resized = false;
  private static boolean clipEnabled = false;
  private GLCapabilities capabilities;
  private FrameBufferObject bgShader;
  private FrameBufferObject backgroundProgram;
  private FrameBufferObject activeProgram;
  private boolean cursorVisible = false;
  /**
   * Matched by prefix on the os.name system property, so any name starting with "Windows" counts.
   */
  public static boolean isWindows = System.getProperty("os.name").startsWith("Windows");
  /**
   * Static initializers run in textual order, so isWindows must stay declared above this line. If
   * it were moved below, isWindows would still read false here and IS_OTHER_OS would come out true
   * on Windows.
   */
  public static boolean IS_OTHER_OS = !MesonGLApplet.isMac && !MesonGLApplet.isWindows;
  private boolean contextReady;
  private double lastFrameTime = 0.0;
  private MesonGLWhiteboard whiteboard;
  private GLContext glContext;
  private boolean contextLost;
  private PdfViewer inputBlocker;
  private static RenderServer fboManager;
  private static Vector screenCastHandlers = new Vector<>();
  private static int numBatch;
  private static int renderCount;
  private static long lastRenderTime;
  private boolean dragging;
  private boolean lightsChanged;
  private int secondaryWidth;
  private MesonGLRemoteCursor remoteCursor;
  private boolean benchmarkFlag = false;
  private static String lastPendingScene;
  private static FastVector timerCache = null;
  private static FastVector timerNames = null;
  /**
   * Ten slots, each null until assigned.
   */
  private TouchRippleEffect touchEffects[] = new TouchRippleEffect[10];
  private boolean gridMode = false;
  private int[] coarseSteps = { 800, 60, 15, 2 };
  private int[] floorTileSteps  = { 100, 10, 5, 1 };
  private int byteOffset = 0;
  private TransitionRenderer floorMesh;
  private int backBufferTexture;
  private int bgTextureId;
  private int bgHeight;
  private static boolean highQuality   = false;
  private static boolean frameReady           = true;
  private float floorSize = 2.5F;
  private GlowEffect blurEffect;
  private DitheredLightMap postProcessor;
  private boolean floorEnabled;
  private float[] colorTable = { 0.3F, 1.0F, 1.0F, 1.0F, 0.5F, 0.5F, 0.3F, 0.3F };
  private int selectedParam               = 0;
  private MesonGLWhiteboard whiteboard2;
  private ProjectorView projector;
  private int lightAzimuth;
  private int lightTilt;
  private int lightElevation = 10;
  private DepthPeeler depthPeelLayers;
  private boolean multisampleEnabled;
  private int frameCounter2;
  private static boolean framebufferReady = false;
  public boolean vboInitialized = false;
  public boolean activeTextureChecked = false;
  private static boolean verboseLog = false;
  private int[] cachedTextureIds;
  public int[] bufferIds;
  public boolean vboValid = false;
  public boolean debugGL = false;
  public boolean traceGL = false;
  public boolean reflectionsEnabled       = false;
  public boolean floorReflectionKept      = false;
  public boolean inReflectionPass         = false;
  public boolean clearedStencil;
  public int cameraMode;
  public int drawCount;
  public float floorReflectionFadeStart = 0.5F;
  public float exposure = 1.0F;
  public float cullDepth;
  public boolean frameDirty               = false;
  public float[] floorColor               = { 0.0F, 0.0F, 0.0F, 0.2F };
  public float[] bgOverlay                = { 0.0F, 0.0F, 0.0F, 0.2F };
  public String glVendor;
  public boolean isNvidia;
  public boolean isAti;
  public boolean hardwareMipmaps;
  public String glRenderer;
  public String glVersion;
  public boolean needsRebuild             = false;
  public boolean hiddenLayers             = false;
  public boolean fastShadowRequested      = false;
  public boolean floorTextured            = false;
  public String floorTexturePath;
  public int floorRepeat                  = 2;
  public float shaderShadowAlpha          = 0.05F;
  public float floorAttenuationValue      = 0.2F;
  public float floorTextureBrightness;
  public float floorFadeDistance          = 30.0F;
  private int[] indexArray;
  private int lastIndexA = -1;
  private int lastIndexB = -1;
  private float lastFloorAlpha = -1.0F;
  private float cameraOffsetX;
  private float cameraOffsetY;
  private float cameraOffsetZ;
  private float cameraOffsetTilt;
  private float cameraPitch = 30.0F;
  private float cameraYaw = -25.0F;
  private float cameraParams[] = new float[15];
  private int[] cachedIndices;
  private int cachedIndexCount;
  private int[] vertexIds;
  private int lastViewWidth = -1;
  private int lastViewHeight = -1;
  private SampleTexture shadowHelper;
  public boolean debugTiming = false;
  private GpuTimer cameraHelper;
  private boolean timingStarted = false;
  private double gpuTimeStart;
  private double gpuTimeEnd;
  private double timingAverage;
  private double timingPrev;
  private int frameCounter;
  private static int idleFrameCount = 0;
  private static int modeOne = 1;
  private static int defaultMode = 2;
  private double timingTotal;
  private double timingPrevRaw;
  private long frameStartMicros;
  private boolean dirty;
  private int[] pixelIndices = null;
  /**
   * Allocated once at class load and shared by every applet: 10 rows of 256 floats, 2560 values in
   * all.
   */
  private static float[][] gammaTable = new float[10][256];
  private boolean animating;
  private int benchmarkCountdown;
  private long benchmarkStart;
  private float fadeTime;
  private int lastBoardIndex = -1;
  public int fsaaLevel = 0;
  private ShaderProgram blurShader;
  private float floatBuffer[];
  private long frameStartTime;

  /**
   * Stores the caller's array itself, not a copy. The other array setters below do the same.
   */
  public static int[] setPixelIndices(MesonGLApplet applet, int[] pixelIndices) {
    applet.pixelIndices = pixelIndices;
    return pixelIndices;
  }

  public static boolean isFramebufferReady() {
    return framebufferReady;
  }

  public static boolean setFramebufferReady(boolean framebufferReady) {
    MesonGLApplet.framebufferReady = framebufferReady;
    return framebufferReady;
  }

  public static int[] getCachedTextureIds(MesonGLApplet applet) {
    return applet.cachedTextureIds;
  }

  public static int[] setCachedTextureIds(MesonGLApplet applet, int[] cachedTextureIds) {
    applet.cachedTextureIds = cachedTextureIds;
    return cachedTextureIds;
  }

  /**
   * Every getBlackboardN returns the same inherited blackboard field, and the numbered variants
   * differ only in name. The same holds for the getCurrentTimeN, getViewScaleN, getViewHeightN,
   * getViewWidthN and isEnabledFlagN groups.
   */
  public static Blackboard getBlackboard24(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static DepthPeeler setDepthPeelLayers(MesonGLApplet applet, DepthPeeler depthPeelLayers) {
    applet.depthPeelLayers = depthPeelLayers;
    return depthPeelLayers;
  }

  public static ShaderProgram getBlurShader(MesonGLApplet applet) {
    return applet.blurShader;
  }

  public static int setFrameCounter2(MesonGLApplet applet, int frameCounter2) {
    applet.frameCounter2 = frameCounter2;
    return frameCounter2;
  }

  public static float[] getFloatBuffer(MesonGLApplet applet) {
    return applet.floatBuffer;
  }

  public static boolean isDirty(MesonGLApplet applet) {
    return applet.dirty;
  }

  public static boolean accessIsResized(MesonGLApplet applet) {
    return applet.isResized();
  }

  public static int setFrameCounter(MesonGLApplet applet, int frameCounter) {
    applet.frameCounter = frameCounter;
    return frameCounter;
  }

  public static int getDefaultMode() {
    return defaultMode;
  }

  public static Blackboard getBlackboard25(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static boolean setMultisampleEnabled(MesonGLApplet applet, boolean multisampleEnabled) {
    applet.multisampleEnabled = multisampleEnabled;
    return multisampleEnabled;
  }

  public static double setTimingPrevRaw(MesonGLApplet applet, double timingPrevRaw) {
    applet.timingPrevRaw = timingPrevRaw;
    return timingPrevRaw;
  }

  public static double getTimingPrevRaw(MesonGLApplet applet) {
    return applet.timingPrevRaw;
  }

  public static Blackboard getBlackboard26(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static Blackboard getBlackboard27(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static int getModeOne() {
    return modeOne;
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
    applet.timingTotal = timingTotal;
    return timingTotal;
  }

  public static double getTimingTotal(MesonGLApplet applet) {
    return applet.timingTotal;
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
    return renderFlag;
  }

  public static boolean isAnimating(MesonGLApplet applet) {
    return applet.animating;
  }

  public static float setFadeTime(MesonGLApplet applet, float fadeTime) {
    applet.fadeTime = fadeTime;
    return fadeTime;
  }

  public static boolean setStatusFlag(MesonGLApplet applet, boolean statusFlag) {
    ((MesonApplet) applet).statusFlag = statusFlag;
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
    return drawShadows;
  }

  public static boolean accessHasShadows(MesonGLApplet applet) {
    return applet.hasShadows();
  }

  public static boolean isRegistryEnabled() {
    return registryEnabled;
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
    return applet.indexArray;
  }

  public static int[] setIndexArray(MesonGLApplet applet, int[] indexArray) {
    applet.indexArray = indexArray;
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
    return applet.cameraPitch;
  }

  public static float getCameraYaw(MesonGLApplet applet) {
    return applet.cameraYaw;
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
    return clipEnabled;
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
    return applet.inputBlocker;
  }

  public static FastVector getTimerNames() {
    return timerNames;
  }

  public static Blackboard getBlackboard41(MesonGLApplet applet) {
    return ((MesonApplet) applet).blackboard;
  }

  public static boolean isCursorVisible(MesonGLApplet applet) {
    return applet.cursorVisible;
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
    return ((MesonApplet) applet).currentTime;
  }

  public static double getCurrentTime2(MesonGLApplet applet) {
    return ((MesonApplet) applet).currentTime;
  }

  public static double getCurrentTime3(MesonGLApplet applet) {
    return ((MesonApplet) applet).currentTime;
  }

  public static double getCurrentTime4(MesonGLApplet applet) {
    return ((MesonApplet) applet).currentTime;
  }

  public static double getCurrentTime5(MesonGLApplet applet) {
    return ((MesonApplet) applet).currentTime;
  }

  public static boolean isEnabledFlag1(MesonGLApplet applet) {
    return ((MesonApplet) applet).enabledFlag;
  }

  public static int getViewHeight1(MesonGLApplet applet) {
    return ((MesonApplet) applet).viewHeight;
  }

  public static float getViewScale1(MesonGLApplet applet) {
    return ((MesonApplet) applet).viewScale;
  }

  public static int getViewHeight2(MesonGLApplet applet) {
    return ((MesonApplet) applet).viewHeight;
  }

  public static float getViewScale2(MesonGLApplet applet) {
    return ((MesonApplet) applet).viewScale;
  }

  public static int getViewWidth1(MesonGLApplet applet) {
    return ((MesonApplet) applet).viewWidth;
  }

  public static float getViewScale3(MesonGLApplet applet) {
    return ((MesonApplet) applet).viewScale;
  }

  public static int getViewWidth2(MesonGLApplet applet) {
    return ((MesonApplet) applet).viewWidth;
  }

  public static float getViewScale4(MesonGLApplet applet) {
    return ((MesonApplet) applet).viewScale;
  }

  public static boolean isEnabledFlag2(MesonGLApplet applet) {
    return ((MesonApplet) applet).enabledFlag;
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
    MesonGLApplet.lightLevel = lightLevel;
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
    }

}
