/*
 * Renders a 3D scene in software from values on a shared Blackboard of named properties. Each
 * update() tick reads scene, view and runtime settings, builds a RenderBatch when the SceneRuntime
 * changes, and projects the vertices to screen space. It then classifies and depth-sorts the faces
 * and rasterizes them into the raster's pixel, 16-bit depth and object-id arrays, or passes them
 * to the static Displayable when one is active. The inner RenderWorker splits face classification,
 * alpha sorting and scan conversion across threads by face range or row band, coordinated through
 * pendingCores with wait and notifyAll on the scene. While the view stays still, later ticks blend
 * jittered passes into a 64-bit accumulator for antialiasing, update hot spot screen positions and
 * mouse hover from the depth and id arrays, and flag the scene stable after five idle frames. The
 * Dictionary methods stage per-scene state values that the next update() writes back to the
 * blackboard.
 */
package com.brivorio.meson.scene;

import com.brivorio.master.runtime.LightRuntime;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.master.runtime.ViewRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastHashtable;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.StringPair;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGluon;

import java.awt.Dimension;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AlphaSortTask;
import unnamed.Displayable;
import unnamed.IntMapper;
import unnamed.Matrix34;
import unnamed.MeshDecoder;
import unnamed.RenderBatch;
import unnamed.Renderable;

/**
 * Acts as the Dictionary handed to the runtime through setProperties and as the Renderable that
 * the runtime notifies through notifyListeners. Most state is public so that RenderWorker and
 * outside display code can read the per-frame buffers directly.
 */
public final class MesonScene extends Dictionary implements Renderable {
  /**
   * These switches are static, so they are shared by every scene. update() rewrites multiPass,
   * forceSingleFrame and singlePassOnly from each scene's betaPassCount, which means the scene
   * that updated last decides them for all.
   */
  public static boolean useAcceleration = true;
  public static boolean geometryAcceleration = true;
  public static boolean forceSingleFrame = false;
  public static boolean forceBetaPass = false;
  public static boolean parallelRendering = true;
  public static boolean multiPass = false;
  public static boolean betaPassLocked = false;
  public static boolean singlePassOnly = false;
  /**
   * Holds the alpha-sort tasks for the parallel path of prepareRender. Its length of 16 caps the
   * number of tasks whatever renderThreads reports.
   */
  public AlphaSortTask[] renderTasks = new AlphaSortTask[16];
  public AlphaSortTask singleTask;
  /**
   * Starts at -1 so the first parallel sort always differs from the requested task count and
   * creates its AlphaSortTask objects. After that, tasks are rebuilt only when the count changes.
   */
  public int taskCount = -1;
  public static int lastTaskCount = -1;
  /**
   * When this is non-null, illustration mode is off and the scene's display key is non-empty,
   * isDisplayed() is true. Frames then go through display.display in worker 0 instead of the
   * software rasterizer.
   */
  public static Displayable display;
  public Blackboard blackboard;
  public String sceneName;
  public String shortName;
  public String stateKey;
  /**
   * Holds values from put() keyed as "SceneState.<shortName>.<key>" until flushProperties copies
   * them to the blackboard at the start of the next update(). get() reads here before falling back
   * to the blackboard.
   */
  public FastHashtable pendingProperties = new FastHashtable(13);
  public MesonRaster raster;
  /**
   * Filled from raster.getSize on each update(). A change in either dimension, or a missing depth
   * map, triggers resizeBuffers, and a zero dimension skips rendering for that tick.
   */
  public Dimension frameSize = new Dimension(0, 0);
  public String runtimeName = "";
  public SceneRuntime runtime;
  /**
   * Stays null until buildSceneData runs for a runtime, and is set back to null when the runtime
   * key is cleared. renderPass treats null as an empty frame.
   */
  public RenderBatch sceneData;
  /**
   * Passed to display.display so the display knows that geometry was rebuilt or changed. Worker 0
   * clears it after each display call.
   */
  public boolean dirtyFlag;
  public float zoomScale = 1.0F;
  /**
   * Read from betaPassCount and stored as its absolute value, unless forceBetaPass pins it to 1.
   * On the displayed path, renderFaces overwrites it with the value returned by display.display.
   */
  public int betaPasses = 0;
  public String floorReflectionColor = "";
  public double floorFadeIn;
  public double floorFadeOut;
  public double shaderShadowAlpha;
  public double shaderFloorAlpha;
  // <scene>.floorLevel: the GL renderer draws the floor only above -0.5 (so -1 hides it)
  public float floorLevel;
  public int selfShadowFlags = 0;
  /**
   * Glow parameters evaluated from the scene's glow vector with eight Double arguments each, then
   * forwarded unchanged to display.display.
   */
  public FastVector glowLocations;
  /**
   * Starts true so the first frame transforms every vertex and builds a sort order even when
   * acceleration is on. renderFrame recomputes it by comparing runtime with previousRuntime.
   */
  private boolean runtimeChanged = true;
  private SceneRuntime previousRuntime;
  /**
   * Set by the idle path of renderFrame after an accelerated re-register. It makes that call fall
   * through to a full render and then draw one extra software pass for picking.
   */
  private boolean renderPending = false;
  public float cameraX;
  public float cameraY;
  public float cameraZ;
  public float cameraTheta;
  public float cameraPhi;
  public float cameraPsi;
  public float cameraDist;
  public float cameraFov;
  public float minFov;
  public float maxFov;
  public float centerPixelX;
  public float centerPixelY;
  /**
   * Filled by Matrix34.setViewportTransform. Across this class, entries 8 to 10 serve as the view
   * direction, and entries 12, 13 and 14 give focal = width*[12], originX = width*[13] and originY
   * = height*[14]. Every screen-space formula here rebuilds those three numbers the same way.
   */
  public float[] viewMatrix = new float[15];
  /**
   * Holds the previous tick's matrix. computeView swaps the two arrays and compares their entries,
   * and any difference sets needsUpdate.
   */
  public float[] previousViewMatrix = new float[15];
  /**
   * Face offsets (face number times 4 into indexData) in drawing order, rebuilt by prepareRender.
   * sortRange puts faces keyed FAR_DISTANCE first and culled faces last.
   */
  public int[] sortedIndices;
  public int[] tempIndices;
  /**
   * Sort keys that run parallel to tempIndices. quickSort orders both arrays together in
   * descending key order, so farther or higher-priority faces come first.
   */
  public double[] sortKeys;
  /**
   * The same array as batch.indexData, with four ints per face: three vertex offsets already
   * multiplied by the stride, then a flags word whose bits computeFaceFlags sets.
   */
  public int[] faceIndices;
  /**
   * The same array as batch.vertexData, with vertexStride floats per vertex. Slots 0-2 hold model
   * position, 3-5 the normal and 6-7 texture coordinates. The last five slots hold view x, y and z
   * at stride-5 and screen x and y at stride-2.
   */
  public float[] projectedVertices;
  public int vertexStride;
  /**
   * Set by sortRange. It marks the first sorted slot after the FAR_DISTANCE faces and, when
   * displayed, after any leading faces without the translucent bit.
   */
  public int firstVisibleIndex;
  public int lastVisibleIndex;
  /**
   * Counts faces appended after batch.faceCount in the same indexData, namely the two shadow quad
   * faces and the triangles that splitFace creates. Vertices appended for them are counted in
   * extraVertexCount.
   */
  public int extraFaceCount;
  public int extraVertexCount;
  /**
   * Set true once a software pass has filled the depth and id maps while an external display draws
   * the picture. After that, idle ticks only refresh hot spots.
   */
  public boolean framePending;
  /**
   * The number of jittered passes summed into accumulator since the last full render. It also
   * indexes texCoordU and texCoordV, so it stays below 256 only while aaPower is at most 8.
   */
  public int accumulatedPasses;
  /**
   * Holds one long per pixel with four 16-bit channel sums: alpha in bits 48-63, red in 32-47,
   * green in 16-31 and blue in 0-15. Sixteen bits per channel allow at least 257 passes of 255
   * before a channel overflows.
   */
  public long[] accumulator;
  /**
   * The jitter pass renders into this array. When the pass count reaches a power of two, the
   * averaged result is written here and swapped into the raster, and the raster's old array
   * becomes the next buffer.
   */
  public int[] pixelBuffer;
  /**
   * 16-bit depth codes written by encodeDepth, where 0 means no surface. Picking, hot spots and
   * the outline and illustration passes read it.
   */
  public short[] depthMap;
  public short[] blurDepth;
  public int[] scratchPixels;
  public short[] scratchDepth;
  /**
   * edgeLeft and edgeRight keep one entry per column for computeOutlines. Each holds a run's start
   * index shifted left by 2 with the run state in the low two bits, carried from row to row.
   */
  public int[] edgeLeft;
  public int[] edgeRight;
  public int[] shadowPixels;
  public int[] spareInts;
  public int[] secondaryIndex;
  /**
   * For each pixel, the object id (flags >>> OBJECT_SHIFT) of the last face that wrote depth
   * there. It is masked with 0xFFFF to index objectPool and materialPool, because an id of 65535
   * is stored as the short -1.
   */
  public short[] objectIdMap;
  /**
   * Used as the id map of accumulation passes. In a jitter pass it records which face number (the
   * worker's stamp) wrote an opaque pixel, so the second sub-pass can reuse that colour.
   */
  public short[] pixelStamp;
  /**
   * renderPass sets this when it clears a pass that has an id map. A later id-map pass skips its
   * clear while this is still set, and renderFaces resets it to false whenever it reaches face
   * drawing.
   */
  public boolean supplementalLocked;
  /**
   * Despite the name, this makes the workers' main pass draw every face twice at offsets of -0.25
   * and +0.25 and average the results. renderFrame enables it only when antialiasing at a high
   * frame rate outside illustration mode.
   */
  public boolean shadowPass;
  /**
   * The texture receiving the ground shadow, looked up once by hasShadowRaster. Setting it to null
   * makes the next frame look it up again and reset the shadow square.
   */
  public MesonRaster shadowRaster;
  public Dimension shadowSize = new Dimension(0, 0);
  /**
   * Shadow texture pixels per world unit, computed as shadowSize.width / shadowExtent. drawFace
   * uses it to map caster x and z into the texture.
   */
  public float shadowScaleX;
  /**
   * shadowOriginX and shadowOriginY are the world x and z of the shadow square's low corner, and
   * shadowExtent is its side. The square is 1.4 times the casters' larger footprint so small moves
   * stay inside it.
   */
  public float shadowOriginX;
  /**
   * The world height of the shadow quad, one shadowRadius below the lowest caster vertex when the
   * square was last reset.
   */
  public float shadowBaseY;
  public float shadowOriginY;
  public float shadowExtent;
  /**
   * The shadow's ".below" factor. Multiplied by the smaller side of the caster footprint, it gives
   * shadowRadius, the drop from the casters down to the quad.
   */
  public float shadowSpread;
  public float shadowRadius;
  public float shadowAlpha;
  /**
   * Scales the shadow quad's alpha together with shadowAlpha. It is 1 after a reset, and otherwise
   * (minY - shadowBaseY) / shadowRadius capped at 1, so the shadow fades when casters sink toward
   * the quad.
   */
  public float shadowIntensity;
  /**
   * When the shadow raster's ".fixed" is true, an active shadow does not force a reset of the
   * square each frame. It then resets only when the casters leave it.
   */
  public boolean shadowFixed;
  public boolean needsUpdate;
  public boolean objectsDirty;
  public boolean rebuildPending;
  /**
   * Subpixel offsets for the current accumulation pass, taken from texCoordU and texCoordV.
   * renderFrame sets them to zero for normal frames.
   */
  public float shiftX = 0.0F;
  public float shiftY = 0.0F;
  /**
   * Volatile because non-blocking accumulation loops poll it. update() sets it true whenever a new
   * frame is needed, which stops a pass in progress, and renderFrame sets it false when more
   * antialias passes are wanted.
   */
  public volatile boolean frameReady = true;
  /**
   * Mirrors pauseAntialias from the blackboard. While true, continueAntialias adds no passes.
   */
  public volatile boolean antialiasPaused = false;
  public boolean mipmapEnabled;
  public boolean repaintRequested;
  /**
   * lowFrameRate and highFrameRate use hysteresis in renderFrame. Low state is left only when
   * frameRate reaches 1.5 times minFPS, and high state needs twice frameRateScale times minFPS to
   * enter but only frameRateScale times minFPS to stay.
   */
  public boolean lowFrameRate;
  public boolean highFrameRate;
  public boolean loaded;
  public boolean hasTransparency;
  public boolean hasTransparentShader;
  public boolean wireFrame;
  /**
   * Set to 2 after a low-rate frame and to 1 after a high-rate frame. It tightens or loosens the
   * threshold for the high state.
   */
  public float frameRateScale = 2.0F;
  public int wireFrameColor;
  /**
   * Counts idle renderFrame calls since the last full render. The scene's stable key becomes true
   * at exactly 5, and continueAntialias needs at least 5.
   */
  public int stableFrames;
  public boolean frameChanged;
  /**
   * Limits polling of the textureDirty key to once per second while nothing else requests a
   * redraw.
   */
  public long lastTextureCheck;
  /**
   * The sum of the non-directional light intensities, capped at 1. drawSpan multiplies it by the
   * material's ambient term.
   */
  public float ambientLight;
  /**
   * The view-space depth range of the last full transform. minZ is adjusted to at least 1 before
   * the depth code scale is derived from both values.
   */
  public float minZ;
  public float maxZ;
  /**
   * Static, so these track the lowest and highest model y over the scene vertices of whichever
   * scene transformed last. renderFrame resets them before a full transform.
   */
  public static float globalMinY;
  public static float globalMaxY;
  /**
   * The screen-space vertical distance between the nearest and farthest scene vertices, both
   * projected at globalMinY. computeDepthOffset returns it, or the fixed values 1000 or 0 at the
   * pitch limits.
   */
  public float horizonTerm;
  private float[] scratchVector = new float[8];
  /**
   * The model x and z of the vertices with the smallest and largest view depth. They feed
   * horizonTerm.
   */
  public float minEdgeX;
  public float maxEdgeX;
  public float minEdgeZ;
  public float maxEdgeZ;
  /**
   * The depth code maps w = 1/z linearly: depthOffset = 1/maxZ, depthNear = 1/minZ, depthScale =
   * 65534/(depthNear - depthOffset), with depthStep as its inverse. For example, minZ 1 and maxZ
   * 100 give offset 0.01 and step about 1.51e-5, so z = 50 is stored as code 662.
   */
  public float depthOffset;
  public float depthNear;
  public float depthScale;
  public float depthStep;
  /**
   * The argument types used to evaluate a hot spot's ".location": the runtime, the object, local
   * x, y and z, and a radius. updateHotSpots reads the results in that order.
   */
  public static Class<?>[] locationArgTypes = {SceneRuntime.class, ObjectRuntime.class, Double.class, Double.class, Double.class,
      Double.class};
  /**
   * The argument types used to evaluate each glow location, with eight Doubles each.
   */
  public static Class<?>[] doubleArgTypes = {Double.class, Double.class, Double.class, Double.class, Double.class, Double.class,
      Double.class, Double.class};
  /**
   * Scratch space for hot spots. transformMatrix caches view times object matrix for consecutive
   * hot spots on the same object, and transformedPoint receives each hot spot's view-space
   * position.
   */
  public float[] transformMatrix = new float[12];
  public float[] transformedPoint = new float[3];
  /**
   * True only for the exact os.name "Mac OS". On such systems accumulation passes yield the thread
   * after each face.
   */
  private static boolean isMacOs = System.getProperty("os.name").equals("Mac OS");
  public boolean illustrationMode;
  public float illustrationThickness;
  public float illustrationThreshold;
  public int illustrationLineColor;
  public int illustrationFillColor;
  /**
   * Reset to false on each update(). renderFaces sets it after handing a frame to the display, so
   * the software pass that follows fills depth and ids with every face drawn flat white.
   */
  public boolean selectionHidden;
  /**
   * True when the scene's display key is the empty string. That makes isDisplayed() false and
   * sends the scene through the software rasterizer.
   */
  public boolean displayHidden;
  public static long lastRenderTime;
  /**
   * The sort key for faces that keep their order at the front of the sort without sorting: faces
   * without the translucent bit when the scene is not displayed.
   */
  public static final double FAR_DISTANCE = 9.99999944211969E27;
  private static final Integer ZERO_INTEGER = new Integer(0);
  private static final Short ZERO_SHORT = new Short((short)0);
  public static final int TYPE_FACE = 3;
  public static final int TYPE_VERTEX_STRIDE = 6;
  public static final int TYPE_SORT_STRIDE = 7;
  public static final int SUBDIVIDE_DEPTH = 5;
  public static final int GLOW_LEVELS = 5;
  public static final int MIN_BLUR_PASSES = 2;
  public static final int BLUR_BASE = 1;
  public static final int MAX_ITERATIONS = 2;
  public static final int SHADOW_LEVEL = 3;
  public static final int MAX_CLIP = 5;
  /**
   * The object id sits at and above bit 14 of a face's flags word, so flags >>> 14 yields it. Bits
   * below 14 hold per-face state that computeFaceFlags rewrites each frame.
   */
  public static final int OBJECT_SHIFT = 14;
  public static final int OBJECT_MASK = 65535;
  public static final int NO_OBJECT_FLAG = -3837;
  /**
   * Despite the name, this holds the number of directional lights as counted in
   * RenderWorker.allocate. That count sets how many specular channels drawFace and drawSpan
   * process.
   */
  public int sceneObjectCount;
  /**
   * Starts at 1 and becomes availableProcessors on non-legacy VMs. It fixes the number of workers
   * and how rows and faces are split among them.
   */
  public static int renderThreads;
  /**
   * java.util.Arrays.fill for int and short arrays, looked up by reflection. When either lookup
   * fails, both are null and copySpan clears buffers by copying from zeroed scratch arrays
   * instead.
   */
  private static Method fillIntMethod;
  private static Method fillShortMethod;
  /**
   * Running averages mixed by Blackboard.mix after each frame and each alpha sort.
   * averageSortMicros drops to 0 when no alpha sort runs.
   */
  public static double averageFrameMicros;
  public static double averageSortMicros;
  /**
   * Maps a pass count to its base-2 logarithm only for 4, 8, ..., 256. Every other index, 2
   * included, stays 0, which accumulatePass takes to mean "add without resolving".
   */
  public static int[] log2Table;
  public static float[] texCoordU;
  public static float[] texCoordV;
  /**
   * The blackboard keys "<sceneName>.<suffix>" below are built once in the constructor so each
   * lookup reuses the same StringPair.
   */
  private StringPair aaPowerKey;
  private StringPair absVisibleKey;
  private StringPair antialiasKey;
  private StringPair betaPassCountKey;
  private StringPair centerXKey;
  private StringPair centerYKey;
  private StringPair cmKey;
  private StringPair dataSourceKey;
  private StringPair dirtyKey;
  private StringPair displayKey;
  private StringPair drawWireFrameKey;
  private StringPair enabledKey;
  private StringPair fillWireFrameKey;
  private StringPair floorReflectionColorKey;
  private StringPair floorReflectionFadeInKey;
  private StringPair floorReflectionFadeOutKey;
  private StringPair geometryDirtyKey;
  private StringPair hideObjectsKey;
  private StringPair illustrationFillColorKey;
  private StringPair illustrationLineColorKey;
  private StringPair illustrationModeKey;
  private StringPair illustrationThicknessKey;
  private StringPair illustrationThresholdKey;
  private StringPair javaRasterKey;
  private StringPair javaSceneKey;
  private StringPair layerKey;
  private StringPair loadedKey;
  private StringPair minFpsKey;
  private StringPair mipmapKey;
  private StringPair pauseAntialiasKey;
  private StringPair repaintKey;
  private StringPair runtimeKey;
  private StringPair selfShadowFlagsKey;
  private StringPair shaderFloorAlphaKey;
  private StringPair floorLevelKey;
  private StringPair shaderShadowAlphaKey;
  private StringPair shadowKey;
  private StringPair skipNextInitKey;
  private StringPair sphericalNormalEffectKey;
  private StringPair stableKey;
  private StringPair textureDirtyKey;
  private StringPair unloadRuntimesKey;
  private StringPair viewKey;
  private StringPair glowKey;
  /**
   * savedFov, savedCx and savedCy hold the values from the last computeMatrix call with save true,
   * and later calls with save false reuse them.
   */
  private float savedFov;
  private float savedCx;
  private float savedCy;
  public static long renderTimeMicros;
  private int[] colorCache = new int[65536];
  /**
   * The results of classifyEdge. edgeNone marks a probe that falls outside the frame border,
   * edgeOccluded an empty pixel and edgeVisible a covered one.
   */
  private static int edgeNone;
  private static int edgeOccluded;
  private static int edgeVisible;
  /**
   * Set through setRenderAborted when an accumulation pass stops because the applet is busy.
   * finishRender then returns false so accumulatePass can undo the pass.
   */
  private boolean renderAborted;
  /**
   * One worker per render thread, created by ensureRenderCores and cleared by releaseCores. With a
   * single thread the worker has no thread and runs inline.
   */
  public RenderWorker[] renderCores;
  /**
   * The number of worker requests still running. Requests raise it under the scene monitor,
   * workers lower it in finally blocks, and waitForCores blocks until it reaches 0.
   */
  public volatile int pendingCores;

  static {
    // Safe defaults come first so that a failed lookup below leaves one render thread and no
    // reflective fill.
    renderThreads = 1;
    fillIntMethod = null;
    fillShortMethod = null;
    log2Table = new int[257];
    // For i from 2 to 8 this stores log2Table[4] = 2 up to log2Table[256] = 8.
    for (int i = 2; i <= 8; i++) {
      log2Table[1 << i] = i;
    }
    // Subpixel jitter offsets for successive antialiasing passes, coarse grid first.
    texCoordU = new float[256];
    texCoordV = new float[256];
    boolean[] used = new boolean[256];
    int count = 0;
    texCoordV[0] = 0.0F;
    texCoordU[0] = 0.0F;
    // Cell 136 is row 8, column 8, whose offset is (0, 0). Slot 0 already holds that offset, so
    // the cell is marked taken before the grid walk.
    used[136] = true;
    // Each level halves the grid spacing and adds only cells not yet taken: 4 at spacing 8, 16 at
    // spacing 4, 64 at spacing 2 and the remaining 171 at spacing 1. Together with slot 0 that
    // fills exactly 256 entries.
    for (int step = 2; step <= 16; step <<= 1) {
      // At step 2 the spacing is 8 and the start is 4, so the first new cells are (4,4), (4,12),
      // (12,4) and (12,12). That gives pass 1 the offset (-0.25, -0.25) and pass 2 the offset
      // (0.25, -0.25).
      int spacing = 16 / step;
      int start = spacing >> 1;
      for (int row = start; row < 16; row += spacing) {
        for (int col = start; col < 16; col += spacing) {
          // The cell index packs row and column into one byte, row in the high nibble. The offsets
          // are col/16 - 0.5 and row/16 - 0.5, so each lies in [-0.5, 0.4375].
          int cell = row << 4 | col;
          if (!used[cell]) {
            used[cell] = true;
            count++;
            texCoordU[count] = col * 0.0625F - 0.5F;
            texCoordV[count] = row * 0.0625F - 0.5F;
          }
        }
      }
    }
    // availableProcessors is called reflectively and only on non-legacy VMs. Any failure leaves
    // renderThreads at 1, which disables all worker threads.
    if (!MesonApplet.isLegacyVm()) {
      try {
        renderThreads = (Integer) Runtime.class.getMethod("availableProcessors").invoke(Runtime.getRuntime());
      } catch (Exception e) {}
    }
    // Both fill methods are found together. A failure nulls both, and ensureScratch then allocates
    // zero arrays for copySpan to copy from.
    try {
      fillIntMethod = Class.forName("java.util.Arrays")
          .getMethod("fill", new int[1].getClass(), int.class, int.class, int.class);
      fillShortMethod = Class.forName("java.util.Arrays")
          .getMethod("fill", new short[1].getClass(), int.class, int.class, short.class);
    } catch (Exception e) {
      fillIntMethod = null;
      fillShortMethod = null;
    }
    renderTimeMicros = 0L;
    edgeNone = 0;
    edgeOccluded = 1;
    edgeVisible = 2;
  }

  /**
   * Requires the blackboard to already hold a MesonRaster under "<sceneName>.javaRaster", because
   * it is dereferenced at once.
   */
  public MesonScene(Blackboard blackboard, String sceneName)
  {
    this.blackboard = blackboard;
    this.sceneName = sceneName;
    // Keeps everything after the first dot, so "Scene.main" becomes "main". A name without a dot
    // is kept whole, since indexOf returns -1.
    this.shortName = sceneName.substring(sceneName.indexOf('.') + 1);

    // Prefix for the Dictionary keys staged by put() and read by get().
    this.stateKey = "SceneState." + this.shortName;

    // This static switch is re-read by every new scene, so the most recently constructed scene
    // decides it for all. The == test matches only the blackboard's own "true" instance.
    geometryAcceleration = blackboard.getGlobal("Meson.enableGeometryAcceleration", String.class) == "true";

    // All keys are built before the raster lookup because javaRasterKey is needed there.
    this.aaPowerKey = blackboard.newStringPair(sceneName, ".aaPower");
    this.absVisibleKey = blackboard.newStringPair(sceneName, ".absVisible");
    this.antialiasKey = blackboard.newStringPair(sceneName, ".antialias");
    this.betaPassCountKey = blackboard.newStringPair(sceneName, ".betaPassCount");
    this.centerXKey = blackboard.newStringPair(sceneName, ".centerX");
    this.centerYKey = blackboard.newStringPair(sceneName, ".centerY");
    this.cmKey = blackboard.newStringPair(sceneName, ".cm");
    this.dataSourceKey = blackboard.newStringPair(sceneName, ".dataSource");
    this.dirtyKey = blackboard.newStringPair(sceneName, ".dirty");
    this.displayKey = blackboard.newStringPair(sceneName, ".display");
    this.drawWireFrameKey = blackboard.newStringPair(sceneName, ".drawWireFrame");
    this.enabledKey = blackboard.newStringPair(sceneName, ".enabled");
    this.fillWireFrameKey = blackboard.newStringPair(sceneName, ".fillWireFrame");
    this.floorReflectionColorKey = blackboard.newStringPair(sceneName, ".floorReflectionColor");
    this.floorReflectionFadeInKey = blackboard.newStringPair(sceneName, ".floorReflectionFadeIn");
    this.floorReflectionFadeOutKey = blackboard.newStringPair(sceneName, ".floorReflectionFadeOut");
    this.geometryDirtyKey = blackboard.newStringPair(sceneName, ".geometryDirty");
    this.hideObjectsKey = blackboard.newStringPair(sceneName, ".hideObjects");
    this.illustrationFillColorKey = blackboard.newStringPair(sceneName, ".illustrationFillColor");
    this.illustrationLineColorKey = blackboard.newStringPair(sceneName, ".illustrationLineColor");
    this.illustrationModeKey = blackboard.newStringPair(sceneName, ".illustrationMode");
    this.illustrationThicknessKey = blackboard.newStringPair(sceneName, ".illustrationThickness");
    this.illustrationThresholdKey = blackboard.newStringPair(sceneName, ".illustrationThreshold");
    this.javaRasterKey = blackboard.newStringPair(sceneName, ".javaRaster");
    this.javaSceneKey = blackboard.newStringPair(sceneName, ".javaScene");
    this.layerKey = blackboard.newStringPair(sceneName, ".layer");
    this.loadedKey = blackboard.newStringPair(sceneName, ".loaded");
    this.minFpsKey = blackboard.newStringPair(sceneName, ".minFPS");
    this.mipmapKey = blackboard.newStringPair(sceneName, ".mipmap");
    this.pauseAntialiasKey = blackboard.newStringPair(sceneName, ".pauseAntialias");
    this.repaintKey = blackboard.newStringPair(sceneName, ".repaint");
    this.runtimeKey = blackboard.newStringPair(sceneName, ".runtime");
    this.selfShadowFlagsKey = blackboard.newStringPair(sceneName, ".selfShadowFlags");
    this.shaderFloorAlphaKey = blackboard.newStringPair(sceneName, ".shaderFloorAlpha");
    this.floorLevelKey = blackboard.newStringPair(sceneName, ".floorLevel");
    this.shaderShadowAlphaKey = blackboard.newStringPair(sceneName, ".shaderShadowAlpha");
    this.shadowKey = blackboard.newStringPair(sceneName, ".shadow");
    this.skipNextInitKey = blackboard.newStringPair(sceneName, ".skipNextInit");
    this.sphericalNormalEffectKey = blackboard.newStringPair(sceneName, ".sphericalNormalEffect");
    this.stableKey = blackboard.newStringPair(sceneName, ".stable");
    this.textureDirtyKey = blackboard.newStringPair(sceneName, ".textureDirty");
    this.unloadRuntimesKey = blackboard.newStringPair(sceneName, ".unloadRuntimes");
    this.viewKey = blackboard.newStringPair(sceneName, ".view");
    this.glowKey = blackboard.newStringPair(sceneName, ".glow");

    // The raster is forced to 32-bit pixels, because every pass here packs ARGB into ints.
    this.raster = ((MesonRaster)blackboard.getGlobal(this.javaRasterKey, MesonRaster.class));
    this.raster.force32bit();

    // Registers this scene under "<sceneName>.javaScene" so other code can find it by name.
    blackboard.setGlobal(this.javaSceneKey, this);
  }

  public SceneRuntime getRuntime()
  {
    return this.runtime;
  }

  public void setNeedsUpdate(boolean needsUpdate) {
    this.needsUpdate = needsUpdate;
  }

  public boolean isNeedsUpdate() {
    return this.needsUpdate; }

  /**
   * The Dictionary enumeration and size methods return fixed values. Only get, put and remove
   * carry data.
   */
  public Enumeration keys() { return null; }

  public Enumeration elements() { return null; }

  public boolean isEmpty() { return false; }

  public int size() { return 0;  }

  /**
   * For key "fov" in scene short name "main", this looks up "SceneState.main.fov": first in the
   * staged values, then as a String on the blackboard.
   */
  public Object get(Object key)
  {
    StringPair pair = this.pendingProperties.newStringPair(this.stateKey, "." + key);
    Object value = this.pendingProperties.get(pair);

    if (value != null) {
      return value;
    }
    return this.blackboard.getGlobal(pair, String.class);
  }

  /**
   * The value is only staged. The blackboard sees it after flushProperties at the start of the
   * next update(), and put returns the new value rather than the previous one.
   */
  public Object put(Object key, Object value) {
    FastHashtable properties = this.pendingProperties;
    properties.put(properties.newStringPair(this.stateKey, "." + key), value);
    return value;
  }

  /**
   * Removal stages the empty string, the value this class treats as "unset" elsewhere.
   */
  public Object remove(Object key) {
    return put(key, "");
  }
  public RenderBatch getSceneData() {
    return this.sceneData;
  }

  /**
   * Finds the texture through "MaterialTextureMapping.<runtimeShortName>_<materialName>.texture".
   * For runtime "Runtime.car" and material "paint" the key is
   * "MaterialTextureMapping.car_paint.texture". Because && binds tighter than ||, it loads when
   * file is non-empty, or when the texture raster exists and has not yet been claimed by a scene.
   * Otherwise it returns null.
   */
  private final MesonRaster loadRaster(String materialName, String file) { String runtimeShortName = this.runtimeName.substring(1 + this.runtimeName.lastIndexOf('.'));
    String mappingName = runtimeShortName + "_" + materialName;
    String textureName = (String)this.blackboard.getGlobal("MaterialTextureMapping." + mappingName + ".texture", String.class);
    MesonRaster textureRaster = null;
    if (file != "" || (this.blackboard.globalExists(textureName + ".javaRaster")) && (this.blackboard.getGlobal(textureName + ".fromScene", String.class) == "false"))
    {
      textureRaster = (MesonRaster)this.blackboard.getGlobal(textureName + ".javaRaster", MesonRaster.class);

      String dataSource = (String)this.blackboard.getGlobal(this.dataSourceKey, String.class);

      // Only non-dynamic textures have their data source and file set from this scene's data
      // source.
      if (this.blackboard.getGlobal(textureName + ".dynamic", String.class) == "false")
      {
        this.blackboard.setGlobal(textureName + ".dataSource", dataSource);
        this.blackboard.setGlobal(textureName + ".file", file);
      }

      // Marking the texture as claimed means a later call with an empty file name no longer passes
      // the test above.
      this.blackboard.setGlobal(textureName + ".fromScene", "true");

      // The texture is told which scene uses it through its addScene method. intern() gives the
      // key its canonical instance, which matters because this code compares strings with ==.
      this.blackboard.invoke((textureName + ".addScene").intern(), this.sceneName);

      // The blur flag is set before reload() so the reload sees it.
      if (this.blackboard.getGlobal(textureName + ".blur", String.class) == "true") {
        textureRaster.setBlurFlag();
      }
      textureRaster.reload();
    }

    return textureRaster; }

  /**
   * Walks the staged values with a long cursor that ends at -1, writes each to the blackboard and
   * then empties the table. Values staged again afterwards wait for the next update().
   */
  private final void flushProperties()
  {
    for (long iterator = this.pendingProperties.iterator(); iterator != -1L; iterator = this.pendingProperties.advance(iterator)) {
      this.blackboard.setGlobal(this.pendingProperties.getKey(iterator), this.pendingProperties.getValue(iterator));
    }
    this.pendingProperties.clear();
  }

  public void update()
    throws MesonException
  {
    // Flushing first makes values put since the last tick visible to every read below, including
    // the runtime's own keys.
    flushProperties();

    // An empty display key hides the scene from the external display, so isDisplayed() turns false
    // and software rendering takes over.
    this.displayHidden = (this.blackboard.getGlobal(this.displayKey, String.class) == "");

    // The runtime object is found through "<runtimeName>.javaObject". An empty runtime name means
    // no runtime.
    String newRuntimeName = (String)this.blackboard.getGlobal(this.runtimeKey, String.class);
    SceneRuntime newRuntime = null;
    if (newRuntimeName != "") {
      newRuntime = (SceneRuntime)this.blackboard.getGlobal(this.blackboard.newStringPair(newRuntimeName, ".javaObject"), SceneRuntime.class);
    }

    // A runtime switch, including switching to none, detaches the old runtime and resets
    // everything derived from it.
    if (newRuntime != this.runtime) {
      if (this.runtime != null) {
        // Unloading textures is optional and walks the old runtime's sceneData before it is
        // replaced.
        if (this.blackboard.getGlobal(this.unloadRuntimesKey, String.class) == "true") {
          unloadRasters();
        }
        // Dropping the shadow raster makes hasShadowRaster look it up again and re-read its
        // settings for the new runtime.
        this.shadowRaster = null;
        this.runtime.removeListener(this);
      }

      this.runtimeName = newRuntimeName;

      // With no runtime, the scene is cleared and repainted once. sceneData is null here, so
      // renderPass only clears.
      if (newRuntime == null) {
        this.runtime = null;
        this.sceneData = null;
        this.raster.setReportNotSolid(false);
        renderPass(this.raster.getPixels(), null, null, this.depthMap, false, false);
        // The repaint key is invoked so the cleared frame is shown, and frameReady stops any
        // pending accumulation.
        this.blackboard.invoke(this.repaintKey, "");
        this.frameReady = true;
        return;
      }

      // The loaded flag starts false for the new runtime and latches true once allRastersLoaded
      // succeeds below.
      this.blackboard.setGlobal(this.loadedKey, "false");
      this.loaded = false;

      this.runtime = newRuntime;
      this.runtime.addListener(this);
      // The runtime receives this scene as its property Dictionary, so its reads and writes go
      // through get() and put().
      this.runtime.setProperties(this);
      // skipNextInit is a one-shot flag. When it is "true", the runtime keeps its current state
      // instead of resetting to its initial one, and the flag is cleared for next time.
      if (this.blackboard.getGlobal(this.skipNextInitKey, String.class) != "true")
        this.runtime.setCurrentToInit();
      else {
        this.blackboard.setGlobal(this.skipNextInitKey, "false");
      }
      String viewName = (String)this.blackboard.getGlobal(this.viewKey, String.class);
      // The view is snapped to its desired values so the new runtime starts without easing from
      // the old camera.
      this.blackboard.invoke(this.blackboard.newStringPair(viewName, ".snap"), "");

      // The batch itself is built later, inside the block synchronized on the runtime.
      this.rebuildPending = true;

      // The cm value is scaled by 10. It is only stored here.
      this.zoomScale = (((Double)this.blackboard.getGlobal(this.cmKey, Double.class)).floatValue() * 10.0F);

      // A betaPassCount of 1 gives one pass with multiPass off. A count of 3 turns multiPass on. A
      // count of -2 sets forceSingleFrame, turns multiPass on and stores 2. When betaPassLocked is
      // set, multiPass keeps whatever value it had.
      this.betaPasses = ((Double)this.blackboard.getGlobal(this.betaPassCountKey, Double.class)).intValue();

      if (forceBetaPass) {
        this.betaPasses = 1;
        singlePassOnly = true;
        multiPass = true;
      } else if (this.betaPasses < 0) {
        forceSingleFrame = this.betaPasses < -1;
        if (!betaPassLocked) multiPass = true;
        this.betaPasses = Math.abs(this.betaPasses);
      }
      else {
        forceSingleFrame = false;
        if (!betaPassLocked) multiPass = this.betaPasses >= 2;
      }

      // Floor reflection, shadow shader and glow settings are read when the runtime changes. They
      // are read again later in this method whenever a displayed frame or a geometry change needs
      // them.
      this.floorReflectionColor = ((String)this.blackboard.getGlobal(this.floorReflectionColorKey, String.class));
      this.floorFadeIn = (Double)this.blackboard.getGlobal(this.floorReflectionFadeInKey, Double.class);
      this.floorFadeOut = (Double)this.blackboard.getGlobal(this.floorReflectionFadeOutKey, Double.class);
      this.selfShadowFlags = ((Double)this.blackboard.getGlobal(this.selfShadowFlagsKey, Double.class)).intValue();
      this.shaderShadowAlpha = (Double)this.blackboard.getGlobal(this.shaderShadowAlphaKey, Double.class);
      this.shaderFloorAlpha = (Double)this.blackboard.getGlobal(this.shaderFloorAlphaKey, Double.class);
      this.floorLevel = ((Double)this.blackboard.getGlobal(this.floorLevelKey, Double.class)).floatValue();
      this.glowLocations = this.blackboard.evaluate((FastVector)this.blackboard.getGlobal(this.glowKey, FastVector.class), doubleArgTypes);
    }
    // This early return covers a null runtime that did not change, since the switch block already
    // handled a change to null.
    if (this.runtime == null)
    {
      return;
    }
    boolean geometryUpdated = false;
    // A pending rebuild marks the frame dirty so the display reloads its geometry.
    if (this.rebuildPending) {
      this.dirtyFlag = true;
    }
    boolean shadowActive;
    // The runtime's monitor is held while the batch is built, inspected and registered.
    synchronized (this.runtime) {
      // Acceleration is used only while an external display is active, and even then only when
      // geometryAcceleration allows it.
      if (isDisplayed())
        useAcceleration = geometryAcceleration;
      else {
        useAcceleration = false;
      }

      if (this.rebuildPending) {
        buildSceneData();
      }

      // Once every texture reports loaded, the flag latches and is published. The assignment
      // inside the condition means the check stops after the first success.
      if (!this.loaded && (this.loaded = allRastersLoaded())) {
        this.blackboard.setGlobal(this.loadedKey, "true");
      }
      // A scene that is not absolutely visible still loads and builds, but skips measuring,
      // transforming and drawing.
      if (this.blackboard.getGlobal(this.absVisibleKey, String.class) != "true") {
        return;
      }

      RenderBatch batch = this.sceneData;

      int oldWidth = this.frameSize.width; int oldHeight = this.frameSize.height;

      this.raster.getSize(this.frameSize);

      // A zero-sized raster cannot hold a frame, so the tick ends here.
      if ((this.frameSize.width == 0) || (this.frameSize.height == 0)) {
        return;
      }

      // A size change or the first frame discards and reallocates the per-pixel buffers and forces
      // a full render.
      if ((oldWidth != this.frameSize.width) || (oldHeight != this.frameSize.height) || (this.depthMap == null))
      {
        this.needsUpdate = true;
        resizeBuffers();
      }

      // computeView sets needsUpdate when the camera matrix changed.
      computeView();

      this.antialiasPaused = (this.blackboard.getGlobal(this.pauseAntialiasKey, String.class) == "true");

      // An external geometry change disables acceleration for this tick, so batch.register() runs
      // in software below.
      if (this.blackboard.getGlobal(this.geometryDirtyKey, String.class) == "true") {
        this.blackboard.setGlobal(this.geometryDirtyKey, "false");
        this.dirtyFlag = true;
        this.objectsDirty = true;

        useAcceleration = false;
      }
      // The hash is taken before the billboard updates so that any change they or other code cause
      // is caught by the comparison below.
      int hash = batch.computeHash();

      FastVector hiddenNames = (FastVector)this.blackboard.getGlobal(this.hideObjectsKey, FastVector.class);

      // With an empty hide list the visible array is dropped. Otherwise each entry is set true
      // exactly when the object's name is in the list, checked with equals.
      if (hiddenNames.size() == 0) {
        batch.visible = null;
      }
      else {
        int objectCount = batch.objects.length;
        if (batch.visible == null) {
          batch.visible = new boolean[objectCount];
        }
        for (int index = 0; index < objectCount; index++) {
          boolean hidden = false;
          String objectName = batch.objects[index].name;
          for (int nameIndex = 0; nameIndex < hiddenNames.size(); nameIndex++) {
            if (objectName.equals(hiddenNames.get(nameIndex))) {
              hidden = true;
              break;
            }
          }
          batch.visible[index] = hidden;
        }
      }
      int objectCount = batch.objects.length;
      // Billboard objects with non-zero alpha are turned to face the camera on every tick, and
      // this always marks the objects dirty.
      for (int index = 0; index < objectCount; index++) {
        ObjectRuntime object = batch.objects[index];
        if (object.billboard == ObjectRuntime.BILLBOARD_ON && object.getAlpha() > 0.0F) {
          object.setOrientation(this.cameraTheta, this.cameraPhi, this.cameraPsi);
          this.dirtyFlag = true;
          this.objectsDirty = true;
        }
      }
      if (batch.computeHash() != hash) {
        this.dirtyFlag = true;
        this.objectsDirty = true;
      }

      // Only a software-rendered scene reads its shadow name, so a displayed scene never draws the
      // ground shadow here.
      String shadowName = "";

      if (!isDisplayed()) {
        shadowName = (String)this.blackboard.getGlobal(this.shadowKey, String.class);
      }

      if (shadowName == "") {
        shadowActive = false;
        this.shadowAlpha = 0.0F;
      }
      else {
        // With a shadow configured, the shadow counts as active on the first tick, before
        // hasShadowRaster has found the raster. Later, re-registering moved objects re-activates
        // it.
        shadowActive = this.shadowRaster == null;

        this.shadowAlpha = ((Double)this.blackboard.getGlobal(this.blackboard.newStringPair(shadowName, ".alpha"), Double.class)).floatValue();
      }
      if (this.objectsDirty) {
        // The batch receives sphericalNormalEffect in viewLeft and the camera position in viewTop,
        // viewRight and viewBottom before it registers.
        batch.viewLeft = ((Double)this.blackboard.getGlobal(this.sphericalNormalEffectKey, Double.class)).floatValue();

        batch.viewTop = this.cameraX;
        batch.viewRight = this.cameraY;
        batch.viewBottom = this.cameraZ;

        batch.needsUpdate = isDisplayed();

        // register() runs in software mode, on the first frame of a runtime, or when the batch is
        // already flagged ready.
        if ((!useAcceleration) || (this.runtimeChanged) || (batch.ready)) {
          batch.register();
        }

        this.objectsDirty = false;
        // After moving objects, the shadow is redrawn whenever its alpha is positive.
        shadowActive = this.shadowAlpha > 0.0F;
        geometryUpdated = true;
      }

      // A batch that became ready during registration forces a full render.
      this.needsUpdate |= batch.ready;
    }

    // A frame that must be redrawn clears the stable key and marks the applet busy. framePending
    // is cleared so the displayed path later redraws its picking pass.
    if (this.needsUpdate) {
      this.blackboard.setGlobal(this.stableKey, "false");
      MesonApplet.appletSetBusy();
      this.framePending = false;
    } else {
      // Without an internal reason to redraw, the external dirty key can request one.
      this.needsUpdate = ("true" == (String)this.blackboard.getGlobal(this.dirtyKey, String.class));

      if (!this.needsUpdate) {
        long now = System.currentTimeMillis();
        // The texture dirty key is polled at most once per second. Any redraw resets it to "false"
        // in renderFrame.
        if (now > this.lastTextureCheck + 1000L)
        {
          this.needsUpdate = ("true" == (String)this.blackboard.getGlobal(this.textureDirtyKey, String.class));

          this.lastTextureCheck = now;
        }
      }
    }
    // Setting frameReady makes any non-blocking accumulation loop stop at its next pixel.
    if (this.needsUpdate) {
      this.frameReady = true;
    }
    // Render settings are re-read for a displayed frame that changes, or after registration.
    // Unlike the runtime-switch branch, forceSingleFrame is left as it was.
    if (((isDisplayed()) && (this.needsUpdate)) || geometryUpdated) {
      this.betaPasses = ((Double)this.blackboard.getGlobal(this.betaPassCountKey, Double.class)).intValue();

      if (forceBetaPass) {
        this.betaPasses = 1;
        singlePassOnly = true;
        multiPass = true;
      } else if (this.betaPasses < 0) {
        if (!betaPassLocked) multiPass = true;
        this.betaPasses = Math.abs(this.betaPasses);
      }
      else if (!betaPassLocked) multiPass = this.betaPasses >= 2;

      this.floorReflectionColor = ((String)this.blackboard.getGlobal(this.floorReflectionColorKey, String.class));
      this.floorFadeIn = (Double)this.blackboard.getGlobal(this.floorReflectionFadeInKey, Double.class);
      this.floorFadeOut = (Double)this.blackboard.getGlobal(this.floorReflectionFadeOutKey, Double.class);
      this.selfShadowFlags = ((Double)this.blackboard.getGlobal(this.selfShadowFlagsKey, Double.class)).intValue();
      this.shaderShadowAlpha = (Double)this.blackboard.getGlobal(this.shaderShadowAlphaKey, Double.class);
      this.shaderFloorAlpha = (Double)this.blackboard.getGlobal(this.shaderFloorAlphaKey, Double.class);
      this.floorLevel = ((Double)this.blackboard.getGlobal(this.floorLevelKey, Double.class)).floatValue();
      this.glowLocations = this.blackboard.evaluate((FastVector)this.blackboard.getGlobal(this.glowKey, FastVector.class), doubleArgTypes);
    }

    // A negative layer keeps the scene updated but skips rendering.
    if ((Double)this.blackboard.getGlobal(this.layerKey, Double.class) < 0.0D) {
      return;
    }
    // Mipmapping needs a non-legacy VM and the mipmap key.
    this.mipmapEnabled = ((!MesonApplet.isLegacyVm()) && ("true" == this.blackboard.getGlobal(this.mipmapKey, String.class)));

    // The wireframe fill colour defaults to 0 when missing. faceVisible applies a flat colour only
    // when it is non-zero.
    if (this.wireFrame = "true" == this.blackboard.getGlobal(this.drawWireFrameKey, String.class)) {
      Integer fillColor = (Integer)this.blackboard.getGlobal(this.fillWireFrameKey, Integer.class);
      this.wireFrameColor = (fillColor == null ? 0 : fillColor.intValue());
    }
    this.selectionHidden = false;

    boolean wasIllustration = this.illustrationMode;
    if (this.illustrationMode = "true" == this.blackboard.getGlobal(this.illustrationModeKey, String.class)) {
      Integer lineColor = (Integer)this.blackboard.getGlobal(this.illustrationLineColorKey, Integer.class);
      int line = lineColor == null ? 0 : lineColor.intValue();
      // The line colour's top byte is its alpha. preMultiply receives the alpha and the RGB
      // separately and returns the premultiplied colour used as is by blendEdges.
      this.illustrationLineColor = MesonRaster.preMultiply(line >>> 24, line & 0xFFFFFF);

      Integer fillColor = (Integer)this.blackboard.getGlobal(this.illustrationFillColorKey, Integer.class);
      this.illustrationFillColor = (fillColor == null ? 0 : fillColor.intValue());

      this.illustrationThickness = ((Double)this.blackboard.getGlobal(this.illustrationThicknessKey, Double.class)).floatValue();

      // The threshold becomes cos²(180° − T), with 0.01745… converting degrees to radians. For T =
      // 150 it is cos²(30°) = 0.75, and blendEdges then draws a line where the surface folds to an
      // angle sharper than 150°.
      this.illustrationThreshold = (float)Math.cos((180.0D - (Double)this.blackboard.getGlobal(this.illustrationThresholdKey, Double.class)) * 0.01745329238474369D);

      this.illustrationThreshold *= this.illustrationThreshold;
    }

    // Entering or leaving illustration mode changes how every face is drawn, so the frame is
    // redrawn.
    if (this.illustrationMode != wasIllustration) {
      this.needsUpdate = true;
    }
    // So does turning antialias on or off: the last frame left frameReady as !antialias.
    if (this.frameReady == ("true" == this.blackboard.getGlobal(this.antialiasKey, String.class)) && !MesonApplet.isLegacyVm()) {
      this.needsUpdate = true;
    }
    // shadowActive decides whether renderFrame recomputes the shadow square and redraws the shadow
    // texture.
    renderFrame(shadowActive);
  }

  /**
   * Meshes must be decoded before createRenderState builds the batch. The render cores are
   * allocated after it because allocate reads the batch's lights.
   */
  private final void buildSceneData()
    throws MesonException
  {
    ObjectRuntime[] objects = this.runtime.getObjects();

    for (int i = 0; i < objects.length; i++) {
      loadMeshes(objects[i]);
    }
    // Shadow support in the batch depends on whether a shadow name is set when the scene is built.
    this.sceneData = this.runtime.createRenderState(5,
      this.blackboard.getGlobal(this.shadowKey, String.class) != "", 2000, 1000);

    // New data must be registered, so objectsDirty is set and the rebuild flag is cleared.
    this.objectsDirty = true;
    this.rebuildPending = false;

    ensureRenderCores();

    RenderBatch batch = this.sceneData;
    // Each material and each of its layers gets its texture through loadRaster. Materials with no
    // texture get their textureName cleared.
    for (int i = 0; i < batch.materials.length; i++) {
      loadMaterialRaster(batch.materials[i]);
      if (batch.materials[i].layers != null)
        for (int j = 0; j < batch.materials[i].layers.length; j++)
          loadMaterialRaster(batch.materials[i].layers[j]);
    }
    // These fields cache the batch's arrays so the classifier and sorter can index them without
    // going through sceneData.
    this.faceIndices = batch.indexData;
    this.projectedVertices = batch.vertexData;
    this.vertexStride = batch.stride;
  }

  /**
   * Reads "<name><suffix>" as a Double and narrows it to float. A missing or non-numeric value
   * fails here.
   */
  private final float getFloat(String name, String suffix)
  {
    return ((Double)this.blackboard.getGlobal(this.blackboard.newStringPair(name, suffix), Double.class)).floatValue();
  }

  private final void setDouble(String name, String suffix, double value)
  {
    this.blackboard.setGlobal(this.blackboard.newStringPair(name, suffix), new Double(value));
  }

  /**
   * The two matrix arrays are swapped so the previous result survives in previousViewMatrix while
   * viewMatrix is overwritten. The centre pixel fields are assigned inside the call's arguments.
   */
  public void computeView()
  {
    float[] swap = this.viewMatrix;
    this.viewMatrix = this.previousViewMatrix;
    this.previousViewMatrix = swap;

    String view = (String)this.blackboard.getGlobal(this.viewKey, String.class);

    this.cameraX = getFloat(view, ".x");
    this.cameraY = getFloat(view, ".y");
    this.cameraZ = getFloat(view, ".z");

    this.cameraTheta = getFloat(view, ".theta");
    this.cameraPhi = getFloat(view, ".phi");
    this.cameraPsi = getFloat(view, ".psi");
    this.cameraDist = getFloat(view, ".dist");
    this.cameraFov = getFloat(view, ".fov");

    Matrix34.setViewportTransform(this.cameraX, this.cameraY, this.cameraZ, this.cameraTheta, this.cameraPhi, this.cameraPsi, this.cameraDist, this.cameraFov,
      getFloat(view, ".aspect"), this.frameSize.width, this.frameSize.height,
      ((Double)this.blackboard.getGlobal(this.centerXKey, Double.class)).floatValue(), ((Double)this.blackboard.getGlobal(this.centerYKey, Double.class)).floatValue(), this.centerPixelX =
      getFloat(view, ".cx"), this.centerPixelY =
      getFloat(view, ".cy"), this.viewMatrix);

    this.minFov = getFloat(view, ".minFOV");
    this.maxFov = getFloat(view, ".maxFOV");

    // Stops at the first differing entry, since one change is enough to request a redraw.
    for (int i = 0; i < this.viewMatrix.length; i++)
      if (this.viewMatrix[i] != this.previousViewMatrix[i]) {
        this.needsUpdate = true;
        return;
      }
  }

  /**
   * Refreshes only the angles, centre pixel and field of view, without rebuilding the matrix or
   * testing for change.
   */
  public void refreshCamera()
  {
    String view = (String)this.blackboard.getGlobal(this.viewKey, String.class);
    this.cameraTheta = getFloat(view, ".theta");
    this.cameraPhi = getFloat(view, ".phi");
    this.centerPixelX = getFloat(view, ".cx");
    this.centerPixelY = getFloat(view, ".cy");
    this.cameraFov = getFloat(view, ".fov");
  }

  /**
   * A negative fov multiplies the current one, so -2 doubles it. phi is remapped as -126·(1 −
   * e^(phi/90)): 0 stays 0 and -90 becomes about -79.6. With save false, the fov, cx and cy stored
   * by the last save call replace the fov argument and the view's current centre.
   */
  public void computeMatrix(float deltaTheta, float deltaPhi, float fov, float[] matrix, boolean save)
  {
    String view = (String)this.blackboard.getGlobal(this.viewKey, String.class);

    if (fov < 0.0D) {
      fov = getFloat(view, ".fov") * Math.abs(fov);
    }
    float cx = getFloat(view, ".cx");
    float cy = getFloat(view, ".cy");

    float theta = getFloat(view, ".theta") + deltaTheta;
    float phi = getFloat(view, ".phi") + deltaPhi;
    phi = -126.0F * (1.0F - (float)Math.exp(phi / 90.0F));

    if (save) {
      this.savedFov = fov; this.savedCx = cx; this.savedCy = cy;
    } else {
      fov = this.savedFov; cx = this.savedCx; cy = this.savedCy;
    }

    Matrix34.setViewportTransform(getFloat(view, ".x"), getFloat(view, ".y"), getFloat(view, ".z"), theta, phi, getFloat(view, ".psi"),
      getFloat(view, ".dist"), fov, getFloat(view, ".aspect"), this.frameSize.width, this.frameSize.height,
      ((Double)this.blackboard.getGlobal(this.centerXKey, Double.class)).floatValue(), ((Double)this.blackboard.getGlobal(this.centerYKey, Double.class)).floatValue(), cx, cy, matrix);
  }

  /**
   * Rotates the desired heading 7 degrees past the current theta and returns the view's fov.
   */
  public float spinCamera()
  {
    String view = (String)this.blackboard.getGlobal(this.viewKey, String.class);
    setDouble(view, ".desiredTheta", getFloat(view, ".theta") + 7.0F);

    return getFloat(view, ".fov");
  }

  /**
   * Decodes only objects that name a mesh file and have no vertices yet, so repeated builds reuse
   * decoded meshes. Then it recurses into the children.
   */
  private final void loadMeshes(ObjectRuntime object)
    throws MesonException
  {
    if ((object.meshFile != null) && (object.vertices == null)) {
      String dataSource = (String)this.blackboard.getGlobal(this.dataSourceKey, String.class);

      // Mesh bytes are found under "<dataSource>.<meshFile>". The empty string marks missing data,
      // and decoder failures are wrapped with the file name.
      Object data = this.blackboard.getGlobal(dataSource + '.' + object.meshFile, null);
      if (data == "")
        throw new MesonException("Unable to find binary data " + dataSource + "." + object.meshFile);
      try {
        MeshDecoder decoder = new MeshDecoder((byte[])data);
        decoder.decode();
        int[] groupLengths = decoder.getGroupLengths();
        boolean needsNormals = false;
        // Normals are built only if some non-empty group's material uses lighting. Group i is
        // paired with material index i.
        for (int i = 0; i < groupLengths.length; i++) {
          if ((groupLengths[i] > 0) && (usesLighting(i))) {
            needsNormals = true;
            break;
          }
        }
        object.initMesh(decoder.getPositions(), decoder.getUvs(), decoder.getFaceIndices(), groupLengths, decoder.getAttributeCount(), needsNormals);
      }
      catch (Exception e)
      {
        throw new MesonException("Decoding " + object.meshFile, e);
      }
    }

    if (object.children != null)
      for (int i = 0; i < object.children.length; i++)
        loadMeshes(object.children[i]);
  }

  /**
   * A material counts as lit when it or any of its layers has a non-zero shadingMode.
   */
  private final boolean usesLighting(int materialIndex)
  {
    MaterialRuntime material = this.runtime.getMaterials()[materialIndex];

    if (material.shadingMode != 0) return true;

    if (material.layers != null) {
      for (int i = 0; i < material.layers.length; i++) {
        if (material.layers[i].shadingMode != 0)
          return true;
      }
    }
    return false;
  }

  /**
   * Materials and layers without a texture count as loaded. The first texture still loading makes
   * the result false.
   */
  public boolean allRastersLoaded()
  {
    RenderBatch batch = this.sceneData;
    for (int i = 0; i < batch.materials.length; i++) {
      if (!isRasterLoaded(batch.materials[i])) return false;
      if (batch.materials[i].layers != null)
        for (int j = 0; j < batch.materials[i].layers.length; j++)
          if (!isRasterLoaded(batch.materials[i].layers[j])) return false;
    }
    return true;
  }

  private final boolean isRasterLoaded(MaterialRuntime material)
  {
    if (material.texture == null) return true;

    return ((MesonRaster)material.texture).isLoaded();
  }

  private final void loadMaterialRaster(MaterialRuntime material)
  {
    material.texture = loadRaster(material.name, material.textureName == null ? "" : material.textureName.intern());
    if (material.texture == null)
      material.textureName = null;
  }

  private final void unloadRasters()
  {
    RenderBatch batch = this.sceneData;
    for (int i = 0; i < batch.materials.length; i++) {
      unloadRaster(batch.materials[i]);
      if (batch.materials[i].layers != null)
        for (int j = 0; j < batch.materials[i].layers.length; j++)
          unloadRaster(batch.materials[i].layers[j]);
    }
  }

  private final void unloadRaster(MaterialRuntime material)
  {
    if (material.texture != null)
      ((MesonRaster)material.texture).unload();
  }

  /**
   * Matches top-level materials and layers by name. The break inside the layer loop ends only that
   * loop, so the outer scan goes on and a later match replaces one found in a layer. An unknown
   * name does nothing.
   */
  public void setRaster(String materialName, String rasterName)
  {
    RenderBatch batch = this.sceneData;
    MaterialRuntime found = null;
    for (int i = 0; i < batch.materials.length; i++) {
      if (batch.materials[i].name.equals(materialName)) {
        found = batch.materials[i];
        break;
      }
      if (batch.materials[i].layers != null) {
        for (int j = 0; j < batch.materials[i].layers.length; j++)
          if (batch.materials[i].layers[j].name.equals(materialName)) {
            found = batch.materials[i].layers[j];
            break;
          }
      }
    }
    if (found == null) return;

    found.texture = this.blackboard.getGlobal(rasterName + ".javaRaster", MesonRaster.class);
  }

  /**
   * Only the first object with the given name changes, and the flag takes effect when
   * computeFaceFlags next classifies its translucent faces.
   */
  public void setObjectDepthWriting(String objectName, boolean value)
  {
    RenderBatch batch = this.sceneData;
    for (int i = 0; i < batch.objects.length; i++)
      if (batch.objects[i].name.equals(objectName)) {
        batch.objects[i].depthWriting = value;
        return;
      }
  }

  /**
   * Code 0 means an empty pixel and decodes to 0, so callers test for 0 before taking 1/w. Any
   * other code decodes to depthOffset + (code − 1)·depthStep, an approximation of 1/z.
   */
  private final float decodeDepth(short[] depth, int index)
  {
    short value = depth[index];

    if (value == 0) {
      return 0.0F;
    }

    return this.depthOffset + (value - 1) * this.depthStep;
  }

  /**
   * Code 1 is the lowest stored value, which keeps 0 free as "empty". Callers pass w = 1/z, so
   * larger codes mean nearer surfaces.
   */
  private final void encodeDepth(short[] depth, int index, float value)
  {
    depth[index] = (short)(1 + (int)((value - this.depthOffset) * this.depthScale));
  }

  /**
   * Gives the view-space distance between the surfaces under two pixels, or -1 when a pixel lies
   * outside the frame or is empty. Screen offsets are scaled by z, and the x and y terms are
   * divided by focal² before dz² is added.
   */
  public double pickDistance(int x1, int y1, int x2, int y2)
  {
    if ((x1 < 0) || (y1 < 0) || (x2 < 0) || (y2 < 0) || (x1 >= this.frameSize.width) || (x2 >= this.frameSize.width) ||
      (y1 >= this.frameSize.height) || (y2 >= this.frameSize.height)) {
      return -1.0D;
    }
    double focal = this.frameSize.width * this.viewMatrix[12];

    double depth1 = decodeDepth(this.depthMap, x1 + y1 * this.frameSize.width);
    double depth2 = decodeDepth(this.depthMap, x2 + y2 * this.frameSize.width);

    if ((depth1 == 0.0D) || (depth2 == 0.0D)) {
      return -1.0D;
    }

    float originX = this.frameSize.width * this.viewMatrix[13];
    float originY = this.frameSize.height * this.viewMatrix[14];

    double z1 = 1.0D / depth1; double z2 = 1.0D / depth2;
    double dx = (x1 - originX) * z1 - (x2 - originX) * z2;
    double dy = (originY - y1) * z1 - (originY - y2) * z2;
    double dz = z1 - z2;

    double squared = (dx * dx + dy * dy) / (focal * focal) + dz * dz;

    return Math.sqrt(squared);
  }

  /**
   * Writes the world point under pixel (x, y) into point. It returns false for pixels outside the
   * frame and for empty pixels, in which case point is left unchanged.
   */
  public synchronized boolean pickRay(int x, int y, float[] point)
  {
    if ((x < 0) || (y < 0) || (x >= this.frameSize.width) || (y >= this.frameSize.height)) {
      return false;
    }
    float focal = this.frameSize.width * this.viewMatrix[12];

    float depth = decodeDepth(this.depthMap, x + y * this.frameSize.width);
    if (depth == 0.0F) return false;

    // View x and y are rebuilt as screen offset times z / focal, mirroring the projection in
    // renderFrame, and the inverse view transform then gives world coordinates.
    float z = 1.0F / depth;
    float scale = z / focal;

    Matrix34.inverseTransformPoint((x - this.frameSize.width * this.viewMatrix[13]) * scale, (this.frameSize.height * this.viewMatrix[14] - y) * scale, z, this.viewMatrix, point, 0);
    return true;
  }

  /**
   * A ViewRuntime's getters are copied to the view's limits and desired camera values unless the
   * view is locked, and the view snaps at once when its smooth value is 0. A replaced object array
   * schedules a rebuild, and other runtime types mark the objects dirty. Every notification
   * requests a redraw.
   */
  public void notifyListeners(Object source)
  {
    if ((source instanceof ViewRuntime)) {
      ViewRuntime viewRuntime = (ViewRuntime)source;
      String view = (String)this.blackboard.getGlobal(this.viewKey, String.class);

      if (this.blackboard.getGlobal(this.blackboard.newStringPair(view, ".locked"), String.class) == "true") return;

      setDouble(view, ".minPhi", viewRuntime.getOffsetY());
      setDouble(view, ".maxPhi", viewRuntime.getOffsetZ());
      setDouble(view, ".minFOV", viewRuntime.getFovX());
      setDouble(view, ".maxFOV", viewRuntime.getFovY());
      setDouble(view, ".aspect", viewRuntime.getZoom());

      this.blackboard.invoke(this.blackboard.newStringPair(view, ".setDesiredFov"), new Double(viewRuntime.getAngle()));

      setDouble(view, ".desiredX", viewRuntime.getRotY());
      setDouble(view, ".desiredY", viewRuntime.getRotZ());
      setDouble(view, ".desiredZ", viewRuntime.getOffsetX());

      setDouble(view, ".desiredTheta", viewRuntime.getX());
      setDouble(view, ".desiredPhi", viewRuntime.getY());
      setDouble(view, ".desiredCx", viewRuntime.getPivotX());
      setDouble(view, ".desiredCy", viewRuntime.getPivotY());
      setDouble(view, ".desiredDist", viewRuntime.getRotX());

      if (((Double)this.blackboard.getGlobal(this.blackboard.newStringPair(view, ".smooth"), Double.class)).doubleValue() == 0.0D)
        this.blackboard.invoke(this.blackboard.newStringPair(view, ".snap"), "");
    }
    else if ((source instanceof ObjectRuntime[])) {
      this.rebuildPending = true;
    }
    else if ((!this.objectsDirty) && (((source instanceof ObjectRuntime)) || ((source instanceof MaterialRuntime)) || ((source instanceof SceneRuntime)) || ((source instanceof LightRuntime))))
    {
      this.objectsDirty = true;
    }

    // When displayed, a material with a colour filter queues a dirtyBits assignment for its
    // texture so the display re-uploads it.
    if ((isDisplayed()) && ((source instanceof MaterialRuntime))) {
      MaterialRuntime material = (MaterialRuntime)source;

      if (material.colorFilter != null) {
        MesonRaster textureRaster = (MesonRaster)material.texture;
        if (textureRaster != null)
        {
          this.blackboard.queueAssignment(textureRaster.getInst() + ".dirtyBits", "_SELF");
        }
      }
    }
    this.needsUpdate = true;
  }

  /**
   * Synchronized on the scene, the same monitor that the worker counters and picking use.
   * Rendering therefore excludes picking, and waitForCores releases the monitor while it waits.
   */
  public synchronized void renderFrame(boolean shadowActive)
    throws MesonException
  {
    long startMicros = this.blackboard.getTimeMicros();

    RenderBatch batch = this.sceneData;

    // Idle path with an external display. The first idle call either retransforms (acceleration)
    // and falls through to a full render flagged renderPending, or draws one software pass for
    // picking. Later idle calls only refresh hot spots and count the stable frames.
    if (!this.needsUpdate)
    {
      // After the idle-path decisions below, a call with needsUpdate false either returns early or
      // falls through to a full render because renderPending is set.
      if (isDisplayed()) {
        if (!this.framePending) {
          if (useAcceleration) {
            batch.register();
            this.renderPending = true;
            this.runtimeChanged = true;
          } else {
            this.framePending = true;
            this.frameChanged = true;
            renderPass(this.raster.getPixels(), this.spareInts, this.objectIdMap, this.depthMap, false, false);
          }
        }

        if (!this.renderPending) {
          updateHotSpots(false);
          this.frameChanged = false;
          this.stableFrames += 1;
          if (this.stableFrames == 5) this.blackboard.setGlobal(this.stableKey, "true");
          return;
        }
      }

      if (!this.renderPending) {
        continueAntialias();
        if (this.repaintRequested) {
          this.repaintRequested = false;
          this.blackboard.invoke(this.repaintKey, "");
        }
        updateHotSpots(false);
        this.frameChanged = false;
        this.stableFrames += 1;
        if (this.stableFrames == 5) {
          this.blackboard.setGlobal(this.stableKey, "true");
        }
        return;
      }
    }

    // A full render resets the dirty keys, restarts antialiasing from zero passes and restarts the
    // stable-frame count.
    this.needsUpdate = false;
    this.blackboard.setGlobal(this.dirtyKey, "false");
    this.blackboard.setGlobal(this.textureDirtyKey, "false");
    this.repaintRequested = false;
    this.stableFrames = 0;
    this.accumulatedPasses = 0;
    this.frameChanged = true;

    boolean antialias = this.blackboard.getGlobal(this.antialiasKey, String.class) == "true";
    int stride = batch.stride;

    // The view-space slots sit at stride-5 and the screen slots at stride-2. The loop below
    // advances these indices together with the vertex offset.
    int viewIndex = stride - 5;
    int screenIndex = stride - 2;

    float focal = this.frameSize.width * this.viewMatrix[12];
    float originX = this.frameSize.width * this.viewMatrix[13];
    float originY = this.frameSize.height * this.viewMatrix[14];

    // Scene vertices end at sceneEnd. Shadow casters are the first batch.flags vertices, read here
    // as a count.
    int sceneEnd = stride * batch.vertexCount;
    int casterEnd = stride * batch.flags;
    int vertexEnd = sceneEnd;

    boolean resetShadow = this.shadowRaster == null;
    if ((shadowActive) && (!this.shadowFixed)) {
      resetShadow = true;
    }
    // Four shadow quad vertices follow the scene vertices whenever a shadow raster exists, so the
    // transform loop also projects them.
    if (hasShadowRaster()) {
      vertexEnd += (stride << 2);
    }

    float ambient = 0.0F;
    // A deferred render keeps the runtimeChanged value set by the idle path, so the accelerated
    // retransform still counts as a change.
    if (!this.renderPending) {
      this.runtimeChanged = (this.runtime != this.previousRuntime);
    }
    this.previousRuntime = this.runtime;
    // The depth and height ranges are rebuilt only when vertices are transformed here.
    if ((!useAcceleration) || (this.runtimeChanged))
    {
      this.maxZ = 0.0F;
      this.minZ = 1.0E+37F;
      globalMinY = Float.MAX_VALUE;
      globalMaxY = -3.4028235E+38F;
    }
    boolean trackEdges = true;
    // For each directional light, slots 3-5 of its six get the normalized sum of view direction
    // and light direction. View direction (0,0,1) plus light (0,0,1) gives (0,0,2), stored as
    // (0,0,1). Other lights only add to the ambient sum.
    for (int light = 0; light < batch.lights.length; light++)
      if (batch.lights[light].directional) {
        int offset = 6 * light;

        float halfX = this.viewMatrix[8] + batch.lightData[(offset++)];
        float halfY = this.viewMatrix[9] + batch.lightData[(offset++)];
        float halfZ = this.viewMatrix[10] + batch.lightData[(offset++)];

        float scale = (float)(1.0D / Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ));

        batch.lightData[(offset++)] = (scale * halfX);
        batch.lightData[(offset++)] = (scale * halfY);
        batch.lightData[(offset++)] = (scale * halfZ);
      }
      else {
        ambient += batch.lights[light].intensity;
      }

    this.ambientLight = RasterGluon.fastMin(1.0F, ambient);
    float[] vertices = batch.vertexData;
    // Vertices are projected in software unless acceleration is on for an unchanged runtime, in
    // which case the previous projection stays.
    if ((!useAcceleration) || (this.runtimeChanged)) {
      int index = 0;
      while (index < vertexEnd)
      {
        // The shadow square is updated exactly when the loop reaches the first quad vertex, after
        // every scene vertex has been transformed and before the quad is projected.
        if ((shadowActive) && (index == sceneEnd))
        {
          float minX = 1.0E+24F;
          float maxX = -minX;
          float minDepth = minX;
          float maxDepth = maxX;
          float minY = minX;

          for (int vertex = 0; vertex < casterEnd; vertex += stride) {
            float x = vertices[vertex];
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;

            float y = vertices[(vertex + 1)];
            if (y < minY) minY = y;

            float z = vertices[(vertex + 2)];
            if (z < minDepth) minDepth = z;
            if (z > maxDepth) maxDepth = z;
          }

          float width = maxX - minX;
          float depth = maxDepth - minDepth;
          float extent = RasterGluon.fastMax(width, depth);

          // With radius = spread·min(width, depth), the quad sits one radius below the lowest
          // caster. If the casters later sink halfway toward it, intensity falls to 0.5, and
          // leaving the square forces a reset.
          if (resetShadow) {
            this.shadowRadius = (this.shadowSpread * RasterGluon.fastMin(width, depth));
            this.shadowBaseY = (minY - this.shadowRadius);
            this.shadowIntensity = 1.0F;
          } else {
            this.shadowIntensity = ((minY - this.shadowBaseY) / this.shadowRadius);
            if (this.shadowIntensity > 1.0F) this.shadowIntensity = 1.0F;
            if ((minX < this.shadowOriginX) || (maxX > this.shadowOriginX + this.shadowExtent) || (minDepth < this.shadowOriginY) || (maxDepth > this.shadowOriginY + this.shadowExtent))
            {
              resetShadow = true;
            }
          }
          if (resetShadow) {
            // A 10 by 6 footprint gives extent 14, so the square starts 2 units before minX and 4
            // before minDepth, centring the casters in it.
            this.shadowExtent = (extent * 1.4F);
            this.shadowOriginX = (minX - 0.5F * (this.shadowExtent - width));
            this.shadowOriginY = (minDepth - 0.5F * (this.shadowExtent - depth));
          }
          this.shadowScaleX = (this.shadowSize.width / this.shadowExtent);

          // The shadow quad's two triangles, (v0, v2, v1) and (v0, v3, v2), go right after the
          // batch's faces. Their flags, 1073725440 or 65535 << 14, set every id bit, which
          // faceVisible and faceDepth treat as the shadow quad.
          int face = batch.faceCount << 2;
          int first = stride * batch.vertexCount;
          batch.indexData[(face + 4)] = first;
          batch.indexData[face] = first;
          int third = stride * (batch.vertexCount + 2);
          batch.indexData[(face + 6)] = third;
          batch.indexData[(face + 1)] = third;
          batch.indexData[(face + 2)] = (stride * (batch.vertexCount + 1));
          batch.indexData[(face + 5)] = (stride * (batch.vertexCount + 3));
          batch.indexData[(face + 7)] = 1073725440;
          batch.indexData[(face + 3)] = 1073725440;
        }

        // The quad corners are laid out as 0 (left, near), 1 (right, near), 2 (right, far) and 3
        // (left, far). They are shifted against the horizontal view direction by twice the radius,
        // and their texture coordinates are (0,1), (1,1), (1,0) and (0,0).
        if ((this.shadowIntensity * this.shadowAlpha > 0.0F) && (index == sceneEnd))
        {
          float offset = this.shadowRadius * 2.0F;

          float dirX = this.viewMatrix[8];
          float dirZ = this.viewMatrix[10];

          float length = (float)Math.sqrt(dirX * dirX + dirZ * dirZ);

          if (length > 0.0F) {
            float scale = offset / length;
            dirX *= scale; dirZ *= scale;
          }
          float left = this.shadowOriginX - dirX + dirZ;
          float near = this.shadowOriginY - dirZ - dirX;

          int vertex = batch.vertexCount * stride;
          vertices[(vertex + stride * 3)] = left;
          vertices[vertex] = left;
          float right = left + this.shadowExtent;
          vertices[(vertex + (stride << 1))] = right;
          vertices[(vertex + stride)] = right;
          vertex++;

          float baseY = this.shadowBaseY;
          vertices[(vertex + stride * 3)] = baseY;
          vertices[(vertex + (stride << 1))] = baseY;
          vertices[(vertex + stride)] = baseY;
          vertices[vertex] = baseY;
          vertex++;

          vertices[(vertex + stride)] = near;
          vertices[vertex] = near;
          float far = near + this.shadowExtent;
          vertices[(vertex + stride * 3)] = far;
          vertices[(vertex + 2 * stride)] = far;

          vertex += 4;
          vertices[(1 + vertex + stride * 3)] = 0.0F;
          vertices[(vertex + stride * 3)] = 0.0F;
          vertices[(1 + vertex + (stride << 1))] = 0.0F;
          vertices[vertex] = 0.0F;
          vertices[(1 + vertex + stride)] = 1.0F;
          vertices[(1 + vertex)] = 1.0F;
          vertices[(vertex + (stride << 1))] = 1.0F;
          vertices[(vertex + stride)] = 1.0F;
        }

        // The vertex's view coordinates are written into its own view slots.
        Matrix34.transformPoint(vertices[index], vertices[(index + 1)], vertices[(index + 2)], this.viewMatrix, vertices, viewIndex);

        float z = vertices[(viewIndex + 2)];

        // Nearest and farthest depth are tracked with the model x and z of those vertices, along
        // with the lowest and highest scene y. Quad vertices update only the depth range.
        if ((trackEdges) && (index < sceneEnd)) {
          if (z > this.maxZ) {
            this.maxZ = z;
            this.maxEdgeZ = vertices[(index + 2)];
            this.maxEdgeX = vertices[index];
          }
          if (z < this.minZ) {
            this.minZ = z;
            this.minEdgeZ = vertices[(index + 2)];
            this.minEdgeX = vertices[index];
          }
          if (vertices[(index + 1)] < globalMinY)
          {
            globalMinY = vertices[(index + 1)];
          }
          if (vertices[(index + 1)] > globalMaxY)
            globalMaxY = vertices[(index + 1)];
        }
        else {
          if (z > this.maxZ) this.maxZ = z;
          if (z < this.minZ) this.minZ = z;
        }
        // Perspective projection: screen = origin + focal·view/z, with y flipped because screen
        // rows grow downward.
        float scale = focal / z;

        vertices[screenIndex] = (originX + scale * vertices[viewIndex]);
        vertices[(screenIndex + 1)] = (originY - scale * vertices[(viewIndex + 1)]);

        index += stride;
        viewIndex += stride;
        screenIndex += stride;
      }
      if (trackEdges) this.horizonTerm = computeDepthOffset(this.minEdgeX, globalMinY, this.minEdgeZ, this.maxEdgeX, globalMinY, this.maxEdgeZ);

      // The near depth is clamped to at least 1, the same z = 1 plane that computeFaceFlags clips
      // against. Otherwise it is pulled halfway toward 1, so a nearest z of 9 gives 5 and leaves
      // headroom for nearer pixels.
      if (this.minZ < 1.0F) {
        this.minZ = 1.0F;
      }
      else this.minZ = ((1.0F + this.minZ) * 0.5F);

      this.depthOffset = (1.0F / this.maxZ);
      this.depthNear = (1.0F / this.minZ);
      this.depthScale = (65534.0F / (this.depthNear - this.depthOffset));
      this.depthStep = ((this.depthNear - this.depthOffset) / 65534.0F);
    }

    // Classification and sorting run only when vertices were re-projected here.
    if ((!useAcceleration) || (this.runtimeChanged)) {
      prepareRender(batch.ready);
    }
    batch.ready = false;

    // With minFPS 10, a scene already at low rate stays low until it reaches 15 fps. A high rate
    // needs 40 fps to enter while frameRateScale is 2, and once in it stays high above 10 fps.
    double frameRate = (Double)this.blackboard.getGlobal("Meson.frameRate", Double.class);
    double minFps = (Double)this.blackboard.getGlobal(this.minFpsKey, Double.class);

    if (this.lowFrameRate) minFps *= 1.5D;
    this.lowFrameRate = (frameRate < minFps);

    if (this.highFrameRate) {
      if (this.lowFrameRate) {
        this.highFrameRate = false;
        this.lowFrameRate = false;
      }
      else this.highFrameRate = (frameRate > this.frameRateScale * minFps);
    }
    else {
      this.highFrameRate = (frameRate > 2.0F * this.frameRateScale * minFps);
    }
    if (this.lowFrameRate) this.frameRateScale = 2.0F;
    if (this.highFrameRate) this.frameRateScale = 1.0F;
    this.shiftY = 0.0F;
    this.shiftX = 0.0F;

    // The shadow pass draws caster footprints into the shadow texture, with no depth or id map,
    // blurs them into alpha and marks the texture dirty.
    if ((shadowActive) && (this.shadowPixels != null)) {
      renderPass(this.shadowPixels, null, null, null, true, true);
      blurShadow();

      this.blackboard.setGlobal(this.shadowRaster.getInst() + ".dirtyBits", "_SELF");
    }

    // Jitter sub-passes are used only when antialiasing at a high frame rate, outside illustration
    // mode and before the picking pass.
    this.shadowPass = ((antialias) && (!this.lowFrameRate) && (!this.illustrationMode) && (!this.framePending) && (this.highFrameRate));

    // A low frame rate makes the main pass use nearest-texel sampling.
    renderPass(this.raster.getPixels(), this.spareInts, this.objectIdMap, this.depthMap, this.lowFrameRate, false);

    // Edge smoothing applies to antialiased software frames that did not use jitter sub-passes.
    if ((antialias) && (!this.shadowPass) && (!this.lowFrameRate) && (!this.illustrationMode) && (!this.selectionHidden) && (!isDisplayed())) {
      computeOutlines();
    }
    updateHotSpots(true);

    // frameReady false is what lets continueAntialias add passes on later idle ticks.
    this.frameReady = ((MesonApplet.isLegacyVm()) || (!antialias));

    this.repaintRequested = false;

    this.blackboard.invoke(this.repaintKey, "");
    long endMicros = this.blackboard.getTimeMicros();
    lastRenderTime = endMicros;
    averageFrameMicros = Blackboard.mix(averageFrameMicros, endMicros - startMicros);
    this.runtimeChanged = false;

    // After an accelerated redraw, one software pass still fills the depth and id maps so picking
    // and hot spots match the display.
    if (this.renderPending) {
      this.framePending = true;
      this.frameChanged = true;
      renderPass(this.raster.getPixels(), this.spareInts, this.objectIdMap, this.depthMap, false, false);
      this.renderPending = false;
    }
  }

  /**
   * Both points are projected and the result is the first point's screen y minus the second's.
   * Near straight-down or straight-up pitch the value is pinned to 1000 or 0.
   */
  public float computeDepthOffset(float x1, float y1, float z1, float x2, float y2, float z2)
  {
    float focal = this.frameSize.width * this.viewMatrix[12];
    float originX = this.frameSize.width * this.viewMatrix[13];
    float originY = this.frameSize.height * this.viewMatrix[14];

    Matrix34.transformPoint(x1, y1, z1, this.viewMatrix, this.scratchVector, 0);

    float first = originY - focal / this.scratchVector[2] * this.scratchVector[1];

    Matrix34.transformPoint(x2, y2, z2, this.viewMatrix, this.scratchVector, 0);

    float offset = first - (originY - focal / this.scratchVector[2] * this.scratchVector[1]);

    if (this.cameraPhi < -89.99F) {
      offset = 1000.0F;
    }
    if (this.cameraPhi > 89.99F) {
      offset = 0.0F;
    }
    return offset;
  }

  /**
   * Each call adds at most one blocking pass. Level 2 therefore needs four calls before this
   * returns true, and it stays true once accumulatedPasses equals 4.
   */
  public boolean advancePass(int level)
  {
    int passes = 1 << level;

    if (this.accumulatedPasses < passes) {
      accumulatePass(true, level);
    }

    return this.accumulatedPasses == passes;
  }

  /**
   * Averages a 2^level square of accumulated pixels at block (column, row). The divisor is
   * 255·passes·4^level, because "<< level + level" shifts by 2·level. Index 0 receives alpha, then
   * red, green and blue, each in 0 to 1.
   */
  public void sampleAccumulator(int column, int row, int level, double[] rgba)
  {
    long sum = 0L;

    int width = this.frameSize.width;
    for (int y = 0; y < 1 << level; y++) {
      for (int x = 0; x < 1 << level; x++) {
        sum += this.accumulator[((column << level) + x + ((row << level) + y) * width)];
      }
    }
    double scale = 1.0D / (255.0D * (this.accumulatedPasses << level + level));

    rgba[0] = ((sum >>> 48) * scale);
    rgba[1] = ((sum >> 32 & 0xFFFFL) * scale);
    rgba[2] = ((sum >> 16 & 0xFFFFL) * scale);
    rgba[3] = ((sum & 0xFFFFL) * scale);
  }

  // Smooths silhouette edges by blending along runs of covered pixels in all four directions.
  private final void computeOutlines() {
    int[] pixels = this.raster.getPixels();
    short[] depth = this.depthMap;
    int width = this.frameSize.width;
    int height = this.frameSize.height;

    // Directions 0 and 1 compare with the pixels above and below and carry their run state along
    // the row. Directions 2 and 3 compare with the right and left neighbours and carry state down
    // each column in edgeLeft and edgeRight.
    int index = 0;
    int[] left = this.edgeLeft; int[] right = this.edgeRight;

    for (int x = 0; x < width; x++) {
      right[x] = 0;
      left[x] = 0;
    }
    for (int y = 0; y < height; y++) {
      int upState = 0;
      int downState = 0;
      int upStart = 0;
      int downStart = 0;
      int x = 0;
      while (x < width) {
        boolean covered = depth[index] != 0;
        int state = upState;
        int start = upStart;
        // At the frame border the neighbour is the pixel itself, so nothing is blended there.
        int neighbor = y == 0 ? index : index - width;
        for (int direction = 0; direction < 4; direction++) {
          boolean neighborCovered = depth[neighbor] != 0;
          // State 0 is outside a run. State 1 is a covered run whose neighbour is empty. State 2
          // is covered with a covered neighbour. State 3 is a run that began when the neighbour
          // became empty. Each closed run is blended toward the neighbour with a ramp chosen by
          // which sides are open.
          if (state == 0) {
            if (covered) {
              state = neighborCovered ? 2 : 1;
              start = index;
            }
          }
          else if (state == 1) {
            if (!covered) {
              blendEdge(pixels, direction < 2, 0, 0, start, index + 1, neighbor - index);
              state = 0;
            } else if (neighborCovered) {
              blendEdge(pixels, direction < 2, 0, 1, start, index, neighbor - index);
              state = 2;
            }
          }
          else if (state == 2) {
            if (!neighborCovered) {
              state = 3;
              start = index;
            }
          }
          else if (!covered) {
            blendEdge(pixels, direction < 2, 1, 0, start, index + 1, neighbor - index);
            state = 0;
          } else if (neighborCovered) {
            blendEdge(pixels, direction < 2, 1, 1, start, index, neighbor - index);
            state = 2;
          }

          switch (direction) {
          case 0:
            upState = state;
            upStart = start;
            state = downState;
            start = downStart;
            neighbor = y == height - 1 ? index : index + width;
            break;
          case 1:
            {
              downState = state;
              downStart = start;
              int packed = left[x];
              state = packed & 0x3;
              start = packed >>> 2;
              neighbor = x == width - 1 ? index : index + 1;
              break;
            }
          case 2:
            {
              left[x] = (start << 2 | state);
              int packed = right[x];
              state = packed & 0x3;
              start = packed >>> 2;
              neighbor = x == 0 ? index : index - 1;
              break;
            }
          case 3:
            right[x] = (start << 2 | state);
            break;
          default:
            break;
          }
        }

        x++;
        index++;
      }
    }
  }
  /**
   * Blends a run of pixels toward the pixels offset away from it, with weights ramping across the
   * run. Vertical runs step by the row width, so their length is divided by the width.
   */
  private final void blendEdge(int[] pixels, boolean horizontal, int startSide, int endSide, int start, int end, int offset) { int length = end - start;
    int step;
    if (horizontal) {
      step = 1;
    } else {
      step = this.frameSize.width;
      length /= step;
    }

    // A single pixel gets a half blend.
    if (length == 1) {
      pixels[start] = blendColors(128, pixels[start], pixels[(start + offset)]);
    }
    else if (startSide != endSide) {
      int delta = 255 / length;
      int weight = delta >> 1;
      int remainder = 255 - delta * length;
      int bumpEvery;
      if (remainder == 0) {
        bumpEvery = -1;
      } else {
        bumpEvery = length / remainder + 1;
      }
      int bump = 1;
      if (startSide == 1) {
        weight = 255 - weight;
        delta = -delta;
        bump = -bump;
      }
      int position = start;
      int counter = 0;
      while (position < end) {
        if (counter == bumpEvery) {
          weight += bump;
          counter = 0;
        }

        pixels[position] = blendColors(weight, pixels[position], pixels[(position + offset)]);

        position += step; weight += delta; counter++;
      }
    }
    else
    {
      // Open or closed at both ends, the weight forms a tent that peaks near 128. Length 4 gives
      // weights 16, 48, 48, 16.
      int delta = 128 / length;
      int weight = delta >> 1;
      if (startSide == 1) {
        weight = 255 - weight;
        delta = -delta;
      }

      int beforeMiddle = start + end - 1 >> 1; int middle = start + end >> 1;
      int initialDelta = delta;

      int position = start;
      while (position < end) {
        pixels[position] = blendColors(weight, pixels[position], pixels[(position + offset)]);

        if (position == middle) delta = -initialDelta; else if (position == beforeMiddle) delta = 0;
        position += step; weight += delta;
      }
    }
  }

  /**
   * Mixes weight/255 of colour with the rest of the background, using >> 8 as a fast divide. A
   * zero colour or non-positive weight returns the background, a weight of 255 or more returns the
   * colour, and an empty background scales the colour down.
   */
  private static int blendColors(int weight, int color, int background) {
    if ((color != 0) && (weight > 0)) {
      if (weight >= 255) {
        return color;
      }
      int alpha;
      int red;
      int green;
      int blue;
      if (background == 0) {
        alpha = (color >>> 24) * weight >> 8;
        red = (color >> 16 & 0xFF) * weight >> 8;
        green = (color >> 8 & 0xFF) * weight >> 8;
        blue = (color & 0xFF) * weight >> 8;
      } else {
        int inverse = 255 - weight;
        alpha = (color >>> 24) * weight + (background >>> 24) * inverse >> 8;
        red = (color >> 16 & 0xFF) * weight + (background >> 16 & 0xFF) * inverse >> 8;
        green = (color >> 8 & 0xFF) * weight + (background >> 8 & 0xFF) * inverse >> 8;
        blue = (color & 0xFF) * weight + (background & 0xFF) * inverse >> 8;
      }
      if (alpha == 0) return 0;
      return alpha << 24 | red << 16 | green << 8 | blue;
    }
    return background;
  }

  /**
   * onStatus and onLocate are Renderable callbacks that this scene ignores.
   */
  public void onStatus(String message) {}

  public void onLocate(String name, float x, float y, int column, int row) {}

  /**
   * Linearly interpolates the stored 1/z between column and column + 1 of a row. If either pixel
   * is empty it returns 0. Codes decoding to 0.02 and 0.03 at x = 5.25 give 0.0225.
   */
  private final float depthAlongRow(float x, int row, short[] depth)
  {
    int column = (int)x;
    int rowStart = row * this.frameSize.width;
    float first = decodeDepth(depth, rowStart + column);
    if (first == 0.0F) {
      return 0.0F;
    }
    float second = decodeDepth(depth, rowStart + column + 1);
    if (second == 0.0F) {
      return 0.0F;
    }
    float fraction = x - column;
    return first * (1.0F - fraction) + second * fraction;
  }

  private final float depthAlongColumn(int column, float y, short[] depth)
  {
    int row = (int)y;
    int width = this.frameSize.width;
    int rowStart = row * width;
    float first = decodeDepth(depth, rowStart + column);
    if (first == 0.0F) {
      return 0.0F;
    }
    float second = decodeDepth(depth, rowStart + column + width);
    if (second == 0.0F) {
      return 0.0F;
    }
    float fraction = y - row;
    return first * (1.0F - fraction) + second * fraction;
  }

  /**
   * Only the depth at the index matters: an empty pixel is edgeOccluded and any covered pixel
   * edgeVisible.
   */
  private final int classifyEdge(int[] pixels, int index, int flags, short[] depth, float reference)
  {
    if (decodeDepth(depth, index) == 0.0F) {
      return edgeOccluded;
    }
    return edgeVisible;
  }

  /**
   * Draws illustration lines into covered interior pixels. A line is drawn where a probe reach
   * pixels away falls on an empty pixel, or where the left-right or up-down neighbour points fold
   * at an angle sharper than the threshold. Here reach = focal·thickness·w, which shrinks with
   * distance.
   */
  private final void blendEdges(int[] pixels, int[] aux, short[] depth)
  {
    if (pixels != null && depth != null) {
      int width = this.frameSize.width;
      int height = this.frameSize.height;
      float focal = width * this.viewMatrix[12];
      float inverseFocal = 1.0F / focal;
      float maxX = width - 1;
      float maxY = height - 1;
      float originX = width * this.viewMatrix[13];
      float originY = height * this.viewMatrix[14];
      for (int y = 1; y < height - 1; y++) {
        int rowStart = y * width;
        for (int x = 1; x < width - 1; x++) {
          int flags = 0;
          float radius = focal * this.illustrationThickness;
          if (radius != 0.0F) {
            float threshold = this.illustrationThreshold;
            int lineColor = this.illustrationLineColor;
            float center = decodeDepth(depth, rowStart + x);
            if (center != 0.0F) {
              float reach = radius * center;
              float leftX = x - reach;
              // Probes beyond the border count as edgeNone, neither silhouette nor fold. Any
              // occluded probe skips straight to drawing.
              int left = leftX < 1.0F ? edgeNone : classifyEdge(aux, rowStart + (int)leftX, flags, depth, center);
              edge: {
                if (left != edgeOccluded) {
                  float rightX = x + reach + 1.0F;
                  int right = rightX > maxX ? edgeNone : classifyEdge(aux, rowStart + (int)rightX, flags, depth, center);
                  if (right != edgeOccluded) {
                    float upY = y - reach;
                    int up = upY < 1.0F ? edgeNone : classifyEdge(aux, x + width * (int)upY, flags, depth, center);
                    if (up != edgeOccluded) {
                      float downY = y + reach + 1.0F;
                      int down = downY > maxY ? edgeNone : classifyEdge(aux, x + width * (int)downY, flags, depth, center);
                      if (down != edgeOccluded) {
                        float centerZ = 1.0F / center;
                        float centerX = (x - originX) * centerZ * inverseFocal;
                        float centerY = (originY - y) * centerZ * inverseFocal;
                        if (left == edgeVisible && right == edgeVisible) {
                          float z1 = 1.0F / depthAlongRow(x - reach, y, depth);
                          float scale1 = z1 * inverseFocal;
                          float x1 = (x - reach - originX) * scale1;
                          float y1 = (originY - y) * scale1;
                          float z2 = 1.0F / depthAlongRow(x + reach, y, depth);
                          float scale2 = z2 * inverseFocal;
                          float x2 = (x + reach - originX) * scale2;
                          float y2 = (originY - y) * scale2;
                          float dot = (x2 - centerX) * (x1 - centerX) + (y2 - centerY) * (y1 - centerY)
                              + (z2 - centerZ) * (z1 - centerZ);
                          // Here dot > 0 means the two neighbour directions meet at under 90°.
                          // Otherwise, dot² < |a|²|b|²·threshold means the fold angle is below the
                          // threshold angle. Either case breaks out to draw the line.
                          if (dot > 0.0F || dot * dot < ((x1 - centerX) * (x1 - centerX)
                              + (y1 - centerY) * (y1 - centerY) + (z1 - centerZ) * (z1 - centerZ))
                              * ((x2 - centerX) * (x2 - centerX) + (y2 - centerY) * (y2 - centerY)
                              + (z2 - centerZ) * (z2 - centerZ)) * threshold) {
                            break edge;
                          }
                        }
                        // Without a horizontal fold, a pixel whose vertical probes are not both
                        // covered gets no line.
                        if (up != edgeVisible || down != edgeVisible) {
                          continue;
                        }
                        float z1 = 1.0F / depthAlongColumn(x, y - reach, depth);
                        float scale1 = z1 * inverseFocal;
                        float x1 = (x - originX) * scale1;
                        float y1 = (originY - (y - reach)) * scale1;
                        float z2 = 1.0F / depthAlongColumn(x, y + reach, depth);
                        float scale2 = z2 * inverseFocal;
                        float x2 = (x - originX) * scale2;
                        float y2 = (originY - (y + reach)) * scale2;
                        float dot = (x2 - centerX) * (x1 - centerX) + (y2 - centerY) * (y1 - centerY)
                            + (z2 - centerZ) * (z1 - centerZ);
                        if (!(dot > 0.0F) && !(dot * dot < ((x1 - centerX) * (x1 - centerX)
                            + (y1 - centerY) * (y1 - centerY) + (z1 - centerZ) * (z1 - centerZ)) * ((x2
                            - centerX) * (x2 - centerX) + (y2 - centerY) * (y2 - centerY)
                            + (z2 - centerZ) * (z2 - centerZ)) * threshold)) {
                          continue;
                        }
                      }
                    }
                  }
                }
              }
              int color = lineColor;
              int existing = pixels[rowStart + x];
              // Over a partly or fully covered pixel, the premultiplied line colour is composited
              // on top: each channel is line + (255 − lineAlpha)·existing/256.
              if ((existing & ~0xffffff) != 0) {
                int existingAlpha = 255 - (existing >>> 24);
                int coverage = 255 - (color >>> 24);
                color = 255 - (coverage * existingAlpha >> 8) << 24
                    | (color >> 16 & 0xff) + (coverage * (existing >> 16 & 0xff) >> 8) << 16
                    | (color >> 8 & 0xff) + (coverage * (existing >> 8 & 0xff) >> 8) << 8
                    | (color & 0xff) + (coverage * (existing & 0xff) >> 8);
              }
              pixels[rowStart + x] = color;
            }
          }
        }
      }
      return;
    }
  }

  /**
   * After markSpan writes 1 into covered shadow pixels, this sums each interior pixel's five-point
   * cross (left, centre, right, up, down) and stores the sum in bits 28-30. A fully covered pixel
   * gets 5 << 28.
   */
  private final void blurShadow()
  {
    int width = this.shadowSize.width;
    int height = this.shadowSize.height;
    int[] pixels = this.shadowPixels;
    for (int y = 1; y < height - 1; y++) {
      int rowStart = y * width;
      int left = pixels[rowStart];
      int center = pixels[rowStart + 1];
      for (int x = 1; x < width - 1; x++) {
        int right = pixels[rowStart + x + 1];
        // Rows above are already rewritten, but their added bits lie at bit 28 and above, so "& 7"
        // still sees only the neighbours' low values. Left and centre come from cached unmodified
        // reads.
        pixels[rowStart + x] |= (left + center + right + pixels[rowStart + x - width] + pixels[rowStart + x + width] & 7) << 28;
        left = center;
        center = right;
      }
    }
  }

  /**
   * When frameRendered is true, hot spots without updateEveryFrame are hidden while the picture
   * changes. The next idle call, which still sees frameChanged, refreshes them all. Positions come
   * from each hot spot's location expression, and visibility from the depth and id maps.
   */
  private final void updateHotSpots(boolean frameRendered) throws MesonException
  {
    if (useAcceleration) {
      this.runtime.renderScene(this.sceneData, true);
    }
    float focal = this.frameSize.width * this.viewMatrix[12];
    float originX = this.frameSize.width * this.viewMatrix[13];
    float originY = this.frameSize.height * this.viewMatrix[14];
    // Hover tests need the scene enabled, a non-negative layer and a mouse pixel that holds a
    // surface. The mouse point is rebuilt in view space from its depth like pickRay.
    boolean mouseActive = this.blackboard.getGlobal(this.enabledKey, String.class) == "true" && getFloat(this.sceneName, ".layer") >= 0.0F;
    float mouseX = 0.0F;
    float mouseY = 0.0F;
    float mouseZ = 0.0F;
    if (mouseActive) {
      int screenX = (int)getFloat(this.sceneName, ".mouseX");
      int screenY = (int)getFloat(this.sceneName, ".mouseY");
      if (!(screenX < 0.0F) && screenX < this.frameSize.width && !(screenY < 0.0F) && screenY < this.frameSize.height) {
        mouseZ = decodeDepth(this.depthMap, screenX + this.frameSize.width * screenY);
        if (mouseZ == 0.0F) {
          mouseActive = false;
        } else {
          mouseZ = 1.0F / mouseZ;
          float scale = mouseZ / focal;
          mouseX = (screenX - originX) * scale;
          mouseY = (originY - screenY) * scale;
        }
      } else {
        mouseActive = false;
      }
    }
    FastVector instances = this.blackboard.getInstances("HotSpotRT");
    ObjectRuntime lastObject = null;
    // Each hot spot adds at most 14 entries (seven key and value pairs), so the array always fits.
    // The flush after 64 only batches the writes.
    Object[] assignments = new Object[instances.size() * 14];
    int count = 0;
    Vector distances = null;
    Vector hoverKeys = null;
    // On mobile and tablet the hover radius triples and only the nearest hovered hot spot keeps
    // its flag.
    boolean pickNearest = MesonApplet.isMobile() || MesonApplet.isTablet();
    if (pickNearest) {
      distances = new Vector<>();
      hoverKeys = new Vector<>();
    }
    for (int index = 0; index < instances.size(); index++) {
      String hotSpot = (String)instances.get(index);
      boolean update;
      // update works out to (frameRendered and updateEveryFrame) or (not frameRendered and
      // frameChanged).
      if ((!frameRendered || this.blackboard.getGlobal(this.blackboard.newStringPair(hotSpot, ".updateEveryFrame"), String.class) != "true")
          && (frameRendered || !this.frameChanged)) {
        update = false;
      } else {
        update = true;
      }
      // Instance "HotSpotRT.door" in scene "main" publishes under "HotSpot.main_door".
      String name = ("HotSpot." + this.shortName + "_" + hotSpot.substring(1 + hotSpot.indexOf('.'))).intern();
      if (frameRendered && !update) {
        if (this.blackboard.getGlobal(this.blackboard.newStringPair(name, ".visible"), String.class) == "true") {
          assignments[count++] = this.blackboard.newStringPair(name, ".visible");
          assignments[count++] = "false";
          assignments[count++] = this.blackboard.newStringPair(name, ".mouseHover");
          assignments[count++] = "false";
        }
      } else {
        FastVector location = (FastVector)this.blackboard.getGlobal(this.blackboard.newStringPair(hotSpot, ".location"), FastVector.class);
        boolean alwaysVisible = "true" == this.blackboard.getGlobal(this.blackboard.newStringPair(hotSpot, ".alwaysVisible"), String.class);
        FastVector values = this.blackboard.evaluate(location, locationArgTypes);
        // Only locations that evaluate to this scene's runtime are handled, and a null object
        // skips the hot spot.
        if (values.get(0) == this.runtime) {
          ObjectRuntime object = (ObjectRuntime)values.get(1);
          if (object != null) {
            // The view times object matrix is recomputed only when the object differs from the
            // previous hot spot's.
            if (object != lastObject) {
              Matrix34.multiplyInto(this.viewMatrix, this.sceneData.objectMatrices[object.index], this.transformMatrix);
              lastObject = object;
            }
            Matrix34.transformPoint(((Double)values.get(2)).floatValue(), ((Double)values.get(3)).floatValue(),
                ((Double)values.get(4)).floatValue(), this.transformMatrix, this.transformedPoint, 0);
            float radius = ((Double)values.get(5)).floatValue();
            boolean visible = alwaysVisible;
            boolean hover = false;
            if (update) {
              assignments[count++] = this.blackboard.newStringPair(name, ".parent");
              assignments[count++] = this.sceneName;
              float depth = this.transformedPoint[2];
              float scale = focal / depth;
              float screenX = originX + scale * this.transformedPoint[0];
              float screenY = originY - scale * this.transformedPoint[1];
              assignments[count++] = this.blackboard.newStringPair(name, ".x");
              assignments[count++] = new Double(screenX);
              assignments[count++] = this.blackboard.newStringPair(name, ".y");
              assignments[count++] = new Double(screenY);
              assignments[count++] = this.blackboard.newStringPair(name, ".z");
              assignments[count++] = new Double(depth);
              assignments[count++] = this.blackboard.newStringPair(name, ".radius");
              assignments[count++] = new Double(scale * radius);
              int pixelX = (int)screenX;
              int pixelY = (int)screenY;
              // Hot spots that are not always visible must lie inside the frame and match the
              // stored depth within ± radius. The pixel must also belong to the same object,
              // otherwise they stay hidden.
              if (!alwaysVisible && pixelX >= 0 && pixelY >= 0 && pixelX < this.frameSize.width && pixelY < this.frameSize.height) {
                int pixel = pixelX + pixelY * this.frameSize.width;
                float stored = decodeDepth(this.depthMap, pixel);
                if (stored == 0.0F) {
                  visible = false;
                } else {
                  float z = 1.0F / stored;
                  visible = depth - radius < z && z < depth + radius;
                  if (visible && this.sceneData.objectPool[0xffff & this.objectIdMap[pixel]] != object) {
                    visible = false;
                  }
                }
              }
              assignments[count++] = this.blackboard.newStringPair(name, ".visible");
              assignments[count++] = visible ? "true" : "false";
            } else {
              // Between updates, hover uses the visibility published earlier.
              visible = this.blackboard.getGlobal(this.blackboard.newStringPair(name, ".visible"), String.class) == "true";
            }
            if (visible && mouseActive) {
              float dx = this.transformedPoint[0] - mouseX;
              float dy = this.transformedPoint[1] - mouseY;
              float dz = this.transformedPoint[2] - mouseZ;
              float distance = dx * dx + dy * dy + dz * dz;
              if (pickNearest) {
                hover = distance < 9.0F * radius * radius;
                if (hover) {
                  distances.addElement(new Float(distance));
                  hoverKeys.addElement(this.blackboard.newStringPair(name, ".mouseHover"));
                }
              } else {
                hover = distance < radius * radius;
              }
            }
            assignments[count++] = this.blackboard.newStringPair(name, ".mouseHover");
            assignments[count++] = hover ? "true" : "false";
            if (count > 63) {
              this.blackboard.setGlobals(assignments, count);
              count = 0;
            }
          }
        }
      }
    }
    this.blackboard.setGlobals(assignments, count);
    // Only the nearest of several hovered hot spots keeps its hover flag.
    if (pickNearest && distances.size() > 1) {
      int cleared = 0;
      float nearest = (Float)distances.elementAt(0);
      Object nearestKey = hoverKeys.elementAt(0);
      for (int index = 1; index < distances.size(); index++) {
        float distance = (Float)distances.elementAt(index);
        if (distance < nearest) {
          assignments[cleared++] = nearestKey;
          assignments[cleared++] = "false";
          nearest = distance;
          nearestKey = hoverKeys.elementAt(index);
        } else {
          assignments[cleared++] = hoverKeys.elementAt(index);
          assignments[cleared++] = "false";
        }
      }
      this.blackboard.setGlobals(assignments, cleared);
    }
  }

  /**
   * An antialias pass is added only after five stable frames, while not paused and before a new
   * frame is requested, and only until 2^aaPower passes have been summed. aaPower 3 allows eight.
   */
  private final void continueAntialias()
  {
    if (!this.frameReady && !this.antialiasPaused && this.stableFrames >= 5) {
      if (this.accumulatedPasses >= 1 << ((Double)this.blackboard.getGlobal(this.aaPowerKey, Double.class)).intValue()) {
        return;
      }
      accumulatePass(false, -1);
      return;
    }
  }

  /**
   * The accumulation buffers are allocated on first use at the raster's length. resizeBuffers
   * nulls them so they come back at the new size.
   */
  private final void ensureBuffers()
  {
    if (this.accumulator == null) {
      int length = this.raster.getPixels().length;
      this.accumulator = new long[length];
      this.pixelBuffer = new int[length];
      this.blurDepth = new short[length];
      this.pixelStamp = new short[length];
    }
  }

  /**
   * Renders one jittered pass into pixelBuffer and adds it to accumulator. A non-blocking pass
   * stops as soon as frameReady turns true, so an update can cut it short.
   */
  private final void accumulatePass(boolean blocking, int level)
  {
    ensureBuffers();

    this.shiftX = texCoordU[this.accumulatedPasses];
    this.shiftY = texCoordV[this.accumulatedPasses];
    this.accumulatedPasses += 1;

    // When the pass aborts because the applet is busy, the count is restored and the stable frames
    // restart, so the same offset is tried again later.
    if (!renderPass(this.pixelBuffer, this.secondaryIndex, this.pixelStamp, this.blurDepth, false, false)) {
      this.accumulatedPasses -= 1;
      this.stableFrames = 0;
      return;
    }

    int length = this.pixelBuffer.length;

    // The first pass overwrites the accumulator and spreads each byte into its 16-bit channel.
    // Transparent pixels store 0.
    if (this.accumulatedPasses == 1) {
      for (int i = 0; i < length; i++) {
        if ((!blocking) && (this.frameReady)) return;
        long color = this.pixelBuffer[i];
        long alpha = color & 0xFF000000L;
        if (alpha == 0L) {
          this.accumulator[i] = 0L;
        }
        else
          this.accumulator[i] = (alpha << 24 | (color & 0xFF0000L) << 16 | (color & 0xFF00L) << 8 | color & 0xFFL);
      }
      return;
    }
    // At pass counts that are not powers of two (2, 3, 5, ...), shift is 0 and the pass is only
    // added, so the result is not shown yet.
    int shift = log2Table[this.accumulatedPasses];
    if (shift == 0) {
      for (int i = 0; i < length; i++) {
        if ((!blocking) && (this.frameReady)) return;
        int color = this.pixelBuffer[i];
        if ((color & ~0xffffff) != 0) {
          long value = color;
          this.accumulator[i] += ((value & 0xFF000000L) << 24 | (value & 0xFF0000L) << 16 | (value & 0xFF00L) << 8 | value & 0xFFL);
        }
      }
      return;
    }

    // At 4, 8, 16, ... passes each channel sum is shifted right by log2 of the count. For 4 passes
    // a red sum of 800 becomes 200. The averaged image is then swapped into the raster and a
    // repaint requested.
    for (int i = 0; i < length; i++) {
      if ((!blocking) && (this.frameReady)) return;
      int color = this.pixelBuffer[i];
      long sum = this.accumulator[i];
      if ((color & ~0xffffff) != 0) {
        long value = color;
        sum += ((value & 0xFF000000L) << 24 | (value & 0xFF0000L) << 16 | (value & 0xFF00L) << 8 | value & 0xFFL);
        this.accumulator[i] = sum;
      }

      int alpha = (int)(~0xffffffL & sum >>> shift + 24);
      if (alpha != 0)
        this.pixelBuffer[i] = (alpha | 0xFF0000 & (int)(sum >> shift + 16) | 0xFF00 & (int)(sum >> shift + 8) | 0xFF & (int)(sum >> shift));
    }
    this.pixelBuffer = this.raster.swapPixels(this.pixelBuffer);
    this.repaintRequested = true;
  }

  public synchronized Hashtable createTable()
  {
    return new Hashtable<>();
  }

  /**
   * Returns the object under the pixel, with the world point and the point in the object's own
   * coordinates. It returns null for empty, out-of-frame or unmapped pixels.
   */
  public synchronized ObjectRuntime pickObject(int x, int y, float[] worldPoint, float[] localPoint)
  {
    if (!pickRay(x, y, worldPoint)) return null;
    if (this.sceneData == null) return null;
    int index = x + y * this.frameSize.width;
    if (this.objectIdMap.length <= index) return null;
    ObjectRuntime object = this.sceneData.objectPool[(0xFFFF & this.objectIdMap[index])];
    if (object == null) return null;
    float[] matrix = this.sceneData.objectMatrices[object.index];
    Matrix34.inverseTransformPoint(worldPoint[0], worldPoint[1], worldPoint[2], matrix, localPoint, 0);
    // The transpose undoes only a rotation: the object's scale s is undone by dividing by s².
    float squaredScale = matrix[0] * matrix[0] + matrix[4] * matrix[4] + matrix[8] * matrix[8];
    for (int i = 0; i < 3; i++) localPoint[i] /= squaredScale;

    return object;
  }

  /**
   * Returns the material recorded for the pixel's face id. Out-of-frame pixels, missing data or a
   * map shorter than the frame give null.
   */
  public synchronized MaterialRuntime pickMaterial(int x, int y)
  {
    if ((x < 0) || (y < 0) || (x >= this.frameSize.width) || (y >= this.frameSize.height)) {
      return null;
    }
    if (this.sceneData == null) return null;
    int index = x + y * this.frameSize.width;
    if (this.objectIdMap.length <= index) return null;
    return this.sceneData.materialPool[(0xFFFF & this.objectIdMap[index])];
  }

  public synchronized void setObject(String name, ObjectRuntime object) {
    this.runtime.attachObject(name, object);
  }

  /**
   * The depth and id maps and the column edge arrays are reallocated at once, while the
   * accumulation buffers are dropped and rebuilt lazily by ensureBuffers.
   */
  private final synchronized void resizeBuffers() {
    int[] pixels = this.raster.getPixels();

    if (pixels == null) return;
    int length = pixels.length;

    this.accumulator = null;
    this.pixelBuffer = null;
    this.blurDepth = null;
    this.depthMap = null;
    this.spareInts = null;
    this.objectIdMap = null;

    this.depthMap = new short[length];
    this.objectIdMap = new short[length];
    this.edgeLeft = new int[this.frameSize.width];
    this.edgeRight = new int[this.frameSize.width];

    ensureScratch(length);
  }

  /**
   * Zeroed scratch arrays are kept only when Arrays.fill is unavailable. They grow to the largest
   * buffer seen and never shrink.
   */
  private final void ensureScratch(int length) {
    if (fillIntMethod != null) return;
    if ((this.scratchPixels == null) || (length > this.scratchPixels.length)) {
      this.scratchPixels = new int[length];
    }
    if ((this.scratchDepth == null) || (length > this.scratchDepth.length)) {
      this.scratchDepth = new short[length];
    }
  }

  /**
   * Caches the shadow raster once it has a non-zero size. An empty size is retried once after
   * update(). The raster's ".below" and ".fixed" settings are read here, and its own pixel array
   * is used for the shadow pass.
   */
  private final boolean hasShadowRaster()
    throws MesonException
  {
    if (this.shadowRaster != null) return true;

    String shadowName = (String)this.blackboard.getGlobal(this.shadowKey, String.class);
    if (shadowName == "") return false;

    MesonRaster shadowTexture = (MesonRaster)this.blackboard.getGlobal(this.blackboard.newStringPair(shadowName, ".javaRaster"), MesonRaster.class);

    shadowTexture.getSize(this.shadowSize);

    if ((this.shadowSize.width == 0) || (this.shadowSize.height == 0)) {
      shadowTexture.update();
      shadowTexture.getSize(this.shadowSize);

      if ((this.shadowSize.width == 0) || (this.shadowSize.height == 0)) {
        return false;
      }
    }
    this.shadowSpread = ((Double)this.blackboard.getGlobal(this.blackboard.newStringPair(shadowName, ".below"), Double.class)).floatValue();

    this.shadowFixed = (this.blackboard.getGlobal(this.blackboard.newStringPair(shadowName, ".fixed"), null) == "true");

    this.shadowPixels = shadowTexture.getPixels();
    shadowTexture.setShadowFlag();

    this.shadowRaster = shadowTexture;

    ensureScratch(this.shadowSize.width * this.shadowSize.height);

    return true;
  }

  /**
   * Classifies every face, then builds the draw order. With changed true, or when the extra face
   * count changed, the sort arrays are resized to the whole index array's face capacity.
   */
  private final void prepareRender(boolean changed)
  {
    RenderBatch batch = this.sceneData;

    if (batch.faceCount == 0) return;

    this.hasTransparency = false;
    this.hasTransparentShader = false;

    int previousExtra = this.extraFaceCount;
    this.extraVertexCount = 0;
    this.extraFaceCount = 0;
    // Two extra faces and four extra vertices are reserved for the shadow quad whenever a sized
    // shadow raster has positive alpha.
    if ((this.shadowSize.width != 0) && (this.shadowAlpha > 0.0F)) {
      this.extraVertexCount = 4;
      this.extraFaceCount = 2;
    }
    computeRenderCoreSetup();

    if ((changed) || (previousExtra != this.extraFaceCount))
    {
      int faces = batch.indexData.length >> 2;

      if ((this.sortedIndices == null) || (faces > this.sortedIndices.length)) {
        this.sortedIndices = new int[faces];
        this.tempIndices = new int[faces];
        this.sortKeys = new double[faces];
      }
    }

    // A scene rendered in software without translucency keeps face order and relies on the depth
    // buffer.
    if ((!isDisplayed()) && (!this.hasTransparency))
    {
      int total = batch.faceCount + this.extraFaceCount;
      for (int i = 0; i < total; i++) this.sortedIndices[i] = (i << 2);
      return;
    }

    sortRange(0, batch.faceCount + this.extraFaceCount - 1);

    int end = batch.faceCount + this.extraFaceCount;
    int first;
    // The search starts at firstVisibleIndex for the first translucent face without the 0x400 bit,
    // and ends where culled faces begin. Only that range gets the finer alpha sort.
    for (first = this.firstVisibleIndex; first < end; first++) {
      int flags = batch.indexData[3 + this.sortedIndices[first]];
      if ((flags & 2) == 2 && (flags & 0x400) != 1024) {
        break;
      }
    }

    if (first == end) return;

    for (int i = first; i < end; i++) {
      int slot = 3 + this.sortedIndices[i];
      if ((batch.indexData[slot] & 0x1) == 1) {
        end = i;
        break;
      }
    }

    double startMicros = this.blackboard.getTimeMicros();
    // The alpha sort runs on a displayed frame without beta passes and without singlePassOnly, or
    // on a software frame whose betaPasses is not 1.
    if (!singlePassOnly && isDisplayed() && this.betaPasses == 0 || !isDisplayed() && this.betaPasses != 1)
    {
      if (first < end) {
        int minFaces = 300;
        // Ranges over 300 faces are split into (faces / 300) + 1 tasks, capped by thread count and
        // by the 16 task slots. So 1000 faces on 8 threads use 4 tasks.
        if (parallelRendering && renderThreads > 1 && end - first > minFaces) {
          int tasks = (end - first) / minFaces + 1;
          if (tasks > renderThreads) tasks = renderThreads;
          if (tasks > this.renderTasks.length) tasks = this.renderTasks.length;
          if (tasks != this.taskCount) {
            for (int task = 0; task < tasks; task++) {
              this.renderTasks[task] = new AlphaSortTask(task, tasks);
            }
            lastTaskCount = tasks;
            this.taskCount = tasks;
          }
          try
          {
            for (int task = 0; task < tasks; task++) {
              this.renderTasks[task].configure(first, end, this.sortedIndices, this.faceIndices, this.projectedVertices, this.blackboard, this.vertexStride, this.sortKeys, 5, 2);

              this.renderCores[task].requestStep();
            }
            // Tasks beyond the first copy their results back after all workers finish.
            if (this.pendingCores > 0) waitForCores();
            for (int task = 1; task < tasks; task++)
            {
              this.renderTasks[task].copyOutput();
            }
          } catch (Exception e) {
            e.printStackTrace(System.err);
          }
        } else {
          if (this.singleTask == null) {
            this.singleTask = this.renderTasks[0] = new AlphaSortTask(0, 1);
          }
          this.singleTask.configure(first, end, this.sortedIndices, this.faceIndices, this.projectedVertices, this.blackboard, this.vertexStride, this.sortKeys, 5, 2);

          this.singleTask.run();
          lastTaskCount = 1;
          this.taskCount = 1;
        }
        // quickSort then reorders the copied range by the matching sortKeys entries, the array
        // handed to the tasks, and the range is copied back in place.
        System.arraycopy(this.sortedIndices, first, this.tempIndices, 0, end - first);
        quickSort(0, end - first - 1);
        System.arraycopy(this.tempIndices, 0, this.sortedIndices, first, end - first);
      }

      averageSortMicros = Blackboard.mix(averageSortMicros, this.blackboard.getTimeMicros() - startMicros);
    } else {
      averageSortMicros = 0.0D;
    }
  }

  // Classifies a face: bit 0 culled, bit 1 translucent, bit 2 back-facing; the object id sits above bit 14.
  private final int computeFaceFlags(int face) {
    float[] vertices = this.projectedVertices;
    int[] indices = this.faceIndices;

    int v0 = indices[face];
    int v1 = indices[(face + 1)];
    int v2 = indices[(face + 2)];

    // The low 14 bits are cleared, keeping only the id field. Bits 0x8 or 0x10 mark vertex 1 or 2
    // as the nearest, bits 0x20 or 0x40 mark the farthest, 0x100 means write depth, 0x200 overlay
    // and 0x400 reduced object alpha or shadow quad.
    int flags = indices[(face + 3)] & ~0x3fff;
    int stride = this.vertexStride;
    int viewOffset = stride - 5;
    int screenOffset = stride - 2;

    float z0 = vertices[(v0 + viewOffset + 2)];
    float z1 = vertices[(v1 + viewOffset + 2)];
    float z2 = vertices[(v2 + viewOffset + 2)];

    // View z below 1 is behind the near plane. A face with every corner behind it is culled.
    boolean behind0 = z0 < 1.0F;
    boolean behind1 = z1 < 1.0F;
    boolean behind2 = z2 < 1.0F;

    if ((behind0) && (behind1) && (behind2))
      return flags | 0x1;
    int id = flags >>> OBJECT_SHIFT;
    boolean translucent;
    boolean twoSided;
    // The id of all ones is the shadow quad: translucent, single-sided and flagged 0x400.
    if (id == 65535) {
      translucent = true;
      twoSided = false;
      flags |= 0x400;
    }
    else {
      MaterialRuntime material = this.sceneData.materialPool[id].resolve();
      ObjectRuntime object = this.sceneData.objectPool[id];
      float alpha = object.getAlpha();

      if ((material.opacity == 0.0F) || (alpha == 0.0F)) {
        return flags | 0x1;
      }
      twoSided = material.twoSided;

      // A face is translucent unless its material blends normally, is fully opaque and has no
      // per-pixel texture alpha. An opaque material on an object with alpha below 1 gets 0x500.
      translucent = !(material.blendMode == 0 && material.opacity == 1.0F
          && (material.texture == null || !((MesonRaster)material.texture).hasPixelAlpha()));

      if ((!translucent) && (alpha != 1.0F)) {
        flags |= 0x500;
        translucent = true;
      }
      if (translucent) {
        if (object.depthWriting)
          flags |= 0x100;
        else {
          flags &= ~0x100;
        }
        this.hasTransparency = true;
      }
      if (object.overlay) {
        flags |= 0x200;
        this.hasTransparency = true;
      }
      if (!object.castShadow) {
        this.hasTransparency = true;
        this.hasTransparentShader = true;
      }
    }
    if (translucent) {
      flags |= 2;
      // With z0 = 5, z1 = 3 and z2 = 8, vertex 1 is nearest, setting 0x8, and vertex 2 is
      // farthest, setting 0x40. faceVertexDepth then sorts the face by z = 3.
      if ((z1 <= z0) && (z1 <= z2)) flags |= 0x8; else if ((z2 <= z0) && (z2 <= z1)) {
        flags |= 0x10;
      }
      if ((z1 >= z0) && (z1 >= z2)) flags |= 0x20; else if ((z2 >= z0) && (z2 >= z1)) {
        flags |= 0x40;
      }
    }
    if ((!behind0) && (!behind1) && (!behind2)) {
      float x0 = vertices[(v0 + screenOffset)];
      float x1 = vertices[(v1 + screenOffset)];
      float x2 = vertices[(v2 + screenOffset)];

      screenOffset++;

      float y0 = vertices[(v0 + screenOffset)];
      float y1 = vertices[(v1 + screenOffset)];
      float y2 = vertices[(v2 + screenOffset)];

      float maxX = this.frameSize.width - 1;
      float maxY = this.frameSize.height - 1;

      // A face lying wholly beyond one frame edge is culled.
      if (x0 <= 0.0F && x1 <= 0.0F && x2 <= 0.0F || x0 >= maxX && x1 >= maxX && x2 >= maxX
          || y0 <= 0.0F && y1 <= 0.0F && y2 <= 0.0F || y0 >= maxY && y1 >= maxY && y2 >= maxY)
      {
        return flags | 0x1;
      }

      // A negative screen-space winding marks the back face. Single-sided materials cull it with
      // 0x5, and two-sided ones only set 0x4 so lighting flips the normal.
      if ((x2 - x1) * (y0 - y1) < (x0 - x1) * (y2 - y1)) {
        if (!twoSided) {
          return flags | 0x5;
        }
        flags |= 0x4;
      }
      return flags;
    }
    // Faces crossing the near plane are replaced by clipped triangles appended after the batch,
    // and the original is culled.
    splitFace(face, behind0, behind1, behind2);
    return flags | 0x1;
  }

  private final synchronized void splitFace(int face, boolean behind0, boolean behind1, boolean behind2)
  {
    RenderBatch batch = this.sceneData;
    int[] indices = this.faceIndices;
    // When the index array has no room for another face, nothing is appended, so the crossing face
    // is simply dropped.
    if (batch.faceCount + this.extraFaceCount + 1 << 2 >= batch.indexData.length) return;
    int target = batch.faceCount + this.extraFaceCount << 2;
    this.extraFaceCount += 1;

    indices[(target + 3)] = indices[(face + 3)];

    int v0 = indices[face];
    int v1 = indices[(face + 1)];
    int v2 = indices[(face + 2)];

    int stride = this.vertexStride;
    int first = stride * (batch.vertexCount + this.extraVertexCount);
    this.extraVertexCount += 1;

    int second = stride * (batch.vertexCount + this.extraVertexCount);
    this.extraVertexCount += 1;

    // With two corners behind the plane, one triangle is built from the front corner and its two
    // crossings. With one corner behind, the visible part is a quad and needs two triangles.
    if ((behind0) && (behind1) && (!behind2) || ((behind0) && (!behind1) && (behind2)) || (
      (!behind0) && (behind1) && (behind2)))
    {
      if (!behind0) {
        indices[(target + 0)] = v0; indices[(target + 1)] = first; indices[(target + 2)] = second;
        interpolateVertex(first, v1, v0);
        interpolateVertex(second, v2, v0);
      }
      else if (!behind1) {
        indices[(target + 0)] = first; indices[(target + 1)] = v1; indices[(target + 2)] = second;
        interpolateVertex(first, v0, v1);
        interpolateVertex(second, v2, v1);
      }
      else {
        indices[(target + 0)] = first; indices[(target + 1)] = second; indices[(target + 2)] = v2;
        interpolateVertex(first, v0, v2);
        interpolateVertex(second, v1, v2);
      }
    }
    else {
      int extra = batch.faceCount + this.extraFaceCount << 2;
      this.extraFaceCount += 1;

      indices[(extra + 3)] = indices[(face + 3)];

      if (behind0) {
        indices[target] = first; indices[(target + 1)] = v1; indices[(target + 2)] = v2;
        indices[extra] = first; indices[(extra + 1)] = v2; indices[(extra + 2)] = second;
        interpolateVertex(first, v0, v1); interpolateVertex(second, v0, v2);
      } else if (behind1) {
        indices[target] = v0; indices[(target + 1)] = first; indices[(target + 2)] = v2;
        indices[extra] = v0; indices[(extra + 1)] = second; indices[(extra + 2)] = first;
        interpolateVertex(first, v1, v2); interpolateVertex(second, v1, v0);
      }
      else {
        indices[target] = v0; indices[(target + 1)] = v1; indices[(target + 2)] = first;
        indices[extra] = v1; indices[(extra + 1)] = second; indices[(extra + 2)] = first;
        interpolateVertex(first, v2, v0); interpolateVertex(second, v2, v1);
      }
    }
  }

  /**
   * Creates the point where the edge from one vertex to another crosses z = 1. For z 0.5 to 3, t =
   * 0.2 and x = 0.2·xTo + 0.8·xFrom. Screen position is origin + focal·x because z is exactly 1.
   */
  public final void interpolateVertex(int target, int from, int to) {
    float[] vertices = this.projectedVertices;
    int stride = this.vertexStride;
    int depthSlot = stride - 5 + 2;

    float t = (1.0F - vertices[(from + depthSlot)]) / (vertices[(to + depthSlot)] - vertices[(from + depthSlot)]);
    float s = 1.0F - t;

    int slot = stride - 5;
    float x = vertices[(to + slot)] * t + vertices[(from + slot)] * s;
    vertices[(target + slot)] = x;
    slot++;
    float y = vertices[(to + slot)] * t + vertices[(from + slot)] * s;
    vertices[(target + slot)] = y;
    slot++;
    vertices[(target + slot)] = 1.0F;
    float focal = this.frameSize.width * this.viewMatrix[12];

    float originX = this.frameSize.width * this.viewMatrix[13];
    float originY = this.frameSize.height * this.viewMatrix[14];

    int screen = target + stride - 2;
    vertices[screen] = (originX + focal * x);
    screen++;
    vertices[screen] = (originY - focal * y);

    // When displayed, the copy starts at slot 0 so model position and normal are interpolated too.
    // Otherwise it starts at slot 6, the texture coordinates.
    int firstAttribute = 6;
    if (isDisplayed()) firstAttribute = 0;
    for (int i = firstAttribute; i <= stride - 5; i++)
      vertices[(target + i)] = (vertices[(to + i)] * t + vertices[(from + i)] * s);
  }

  /**
   * Bits 3-4 of the flags pick which corner's view z is used.
   */
  private final float faceVertexDepth(int face, int flags)
  {
    int stride = this.vertexStride;
    return this.projectedVertices[(stride - 5 + 2 + this.faceIndices[(face + (flags >> 3 & 0x3))])];
  }

  /**
   * Keys are sorted in descending order, so larger keys draw first. Culled faces get 0, overlays
   * 1e-20 so they draw last, and the shadow quad 1e20. Faces with reduced alpha are grouped by
   * alpha, and opaque faces either keep FAR_DISTANCE or, when displayed, are grouped by object id.
   * Translucent faces use their nearest corner's depth.
   */
  private final double faceDepth(int faceNumber)
  {
    RenderBatch batch = this.sceneData;
    int face = faceNumber << 2;
    int flags = this.faceIndices[(face + 3)];
    if ((flags & 0x1) == 1) return 0.0D;

    if ((flags & 0x200) == 512) return 1.0E-20D;
    if (multiPass) {
      if ((flags & 0x3FFFC000) == 1073725440) return 1.0E+20D;
      if ((flags & 0x400) == 1024)
        return 10000000000.0D * (1.0D + batch.objectPool[flags >>> OBJECT_SHIFT].getAlpha()) - faceVertexDepth(face, flags);
    }
    if (isDisplayed())
    {
      if (multiPass) {
        if ((flags & 0x2) != 2)
          return FAR_DISTANCE - 1.0E+25D * (1 + (flags >>> OBJECT_SHIFT));
        if ((singlePassOnly) || (this.betaPasses != 0))
          return FAR_DISTANCE - 1.0E+27D * (1 + (flags >>> OBJECT_SHIFT));
      } else if ((flags & 0x2) != 2) {
        return FAR_DISTANCE - 1.0E+25D * (1 + (flags >>> OBJECT_SHIFT));
      }
    }
    else if ((flags & 0x2) != 2) return FAR_DISTANCE;

    if (multiPass) return faceVertexDepth(face, flags);
    if ((flags & 0x3FFFC000) == 1073725440) return 1.0E+20D;
    if ((flags & 0x400) == 1024)
      return 10000000000.0D * (1.0D + batch.objectPool[flags >>> OBJECT_SHIFT].getAlpha()) - faceVertexDepth(face, flags);
    return faceVertexDepth(face, flags);
  }

  /**
   * FAR_DISTANCE faces fill the front in original order and culled faces fill the back in reverse
   * order. The rest are sorted between them, and firstVisibleIndex and lastVisibleIndex bound that
   * middle.
   */
  private final void sortRange(int from, int to)
  {
    int front = from;
    int back = to;
    int count = 0;

    for (int face = from; face <= to; face++) {
      double depth = faceDepth(face);
      if (depth == FAR_DISTANCE) this.sortedIndices[(front++)] = (face << 2);
      else if (depth == 0.0D) this.sortedIndices[(back--)] = (face << 2);
      else {
        this.sortKeys[count] = depth; this.tempIndices[(count++)] = (face << 2);
      }
    }
    this.firstVisibleIndex = front;
    this.lastVisibleIndex = (back + 1);
    if (count > 1) quickSort(0, count - 1);
    System.arraycopy(this.tempIndices, 0, this.sortedIndices, front, count);
    if (isDisplayed()) {
      RenderBatch batch = this.sceneData;
      while ((this.firstVisibleIndex <= back) && ((batch.indexData[(this.sortedIndices[this.firstVisibleIndex] + 3)] & 0x2) != 2)) {
        this.firstVisibleIndex += 1;
      }
    }
  }

  /**
   * Sorts sortKeys and tempIndices together in descending order. A range already in descending
   * order returns after one scan.
   */
  private final void quickSort(int low, int high)
  {
    double previous = this.sortKeys[low];
    int next;
    for (next = low + 1; next <= high; next++) {
      double key = this.sortKeys[next];
      if (previous < key) break;
      previous = key;
    }
    if (next == high + 1) return;

    int left = low; int right = high;
    double pivot = this.sortKeys[(left + right >> 1)];
    int upper = high + 1;
    int lower = low - 1;

    while (lower + 1 < upper) {
      double leftKey = this.sortKeys[left];
      for (; left < upper && leftKey > pivot; left++, leftKey = this.sortKeys[left]) {
        lower = left;
      }
      double rightKey = this.sortKeys[right];
      for (; lower <= right && rightKey < pivot; right--, rightKey = this.sortKeys[right]) {
        upper = right;
      }
      if (left == right) {
        lower = left;
        continue;
      }
      if ((left < right) && (leftKey <= rightKey)) {
        double key = this.sortKeys[left];
        this.sortKeys[left] = this.sortKeys[right]; this.sortKeys[right] = key;
        int index = this.tempIndices[left];
        this.tempIndices[left] = this.tempIndices[right]; this.tempIndices[right] = index;

        upper = right; lower = left; left++; right--;
      }
    }

    if (low < lower) quickSort(low, lower);
    if (upper < high) quickSort(upper, high);
  }

  /**
   * The external display is used only when set and neither illustration mode nor a hidden display
   * key applies.
   */
  private final boolean isDisplayed()
  {
    return (display != null) && (!this.illustrationMode) && (!this.displayHidden);
  }

  private final boolean renderPass(int[] pixels, int[] aux, short[] ids, short[] depth, boolean fast, boolean shadow)
  {
    // With nothing to draw the frame, its ids and depths are cleared, and a display drops it.
    if (this.sceneData == null || this.sceneData.faceCount + this.extraFaceCount == 0) {
      if (pixels != null) java.util.Arrays.fill(pixels, 0);
      if (ids != null) java.util.Arrays.fill(ids, (short)0);
      if (depth != null) java.util.Arrays.fill(depth, (short)0);
      if (display != null && !shadow) display.undisplay(this.raster);
      return this.sceneData != null;
    }

    // Passes without an id map always clear. Passes with one clear unless supplementalLocked is
    // still set.
    boolean clear = (ids == null) || (!this.supplementalLocked);
    if (clear) {
      this.supplementalLocked = (ids != null);
    }
    renderAll(pixels, aux, ids, depth, fast, shadow, clear);

    // Scratch zero arrays must exist before workers clear their bands when Arrays.fill is missing.
    ensureScratch(pixels.length);
    try
    {
      // The workers run while the blackboard's supplemental lock is held, and the lock is released
      // even if rendering throws.
      this.blackboard.acquireSupplementalLock();
      return finishRender();
    } finally {
      this.blackboard.releaseSupplementalLock();
    }
  }

  /**
   * Averages two ARGB values channel by channel without carries crossing channels. For 0xFF and
   * 0x01 this gives 0x7F + 0x01 = 0x80.
   */
  private static int averagePixel(int first, int second) {
    return (((first ^ second) & 0xFEFEFEFE) >>> 1) + (first & second);
  }

  /**
   * Workers and their threads are created once. allocate runs on every call because the light
   * count may change with a new batch.
   */
  private final void ensureRenderCores()
  {
    if (this.renderCores == null) {
      this.renderCores = new RenderWorker[renderThreads];
      for (int i = 0; i < renderThreads; i++) {
        this.renderCores[i] = new RenderWorker(this, i);
      }
    }
    for (int i = 0; i < this.renderCores.length; i++)
      this.renderCores[i].allocate();
  }

  /** Stops the render threads and stops listening to the runtime. */
  public void dispose()
  {
    releaseCores();
    if (this.runtime != null)
      this.runtime.removeListener(this);
  }

  /**
   * Shutting a worker down clears its thread, which ends its loop. The array is then dropped so
   * waitForCores stops waiting.
   */
  public final void releaseCores()
  {
    if (this.renderCores != null) {
      for (int i = 0; i < this.renderCores.length; i++)
        this.renderCores[i].shutdown();
    }
    this.renderCores = null;
  }

  /**
   * Every worker gets the same buffers and options and works out its own row band.
   */
  private final void renderAll(int[] pixels, int[] aux, short[] ids, short[] depth, boolean fast, boolean shadow, boolean clear)
  {
    if (this.renderCores == null) {
      ensureRenderCores();
    }
    for (int i = 0; i < this.renderCores.length; i++)
      this.renderCores[i].setup(pixels, aux, ids, depth, fast, shadow, clear);
  }

  /**
   * notifyAll wakes waitForCores on every change, so it re-checks the count.
   */
  public final synchronized void adjustPendingCoresBy(int delta)
  {
    this.pendingCores += delta;
    notifyAll();
  }

  /**
   * Waits in 500 ms slices and stops early if the blackboard dies, the cores are released or the
   * wait is interrupted. A dead blackboard ends in a RuntimeException.
   */
  public final synchronized void waitForCores() {
    while ((this.pendingCores > 0) && (!this.blackboard.isDead()) && (this.renderCores != null))
    {
      try
      {
        wait(500L);
      } catch (Exception e) {
        return;
      }
    }
    if (this.blackboard.isDead()) {
      System.err.println("Blackboard died. Bailing out of rendesvous");
      throw new RuntimeException("Blackboard Died");
    }
  }

  /**
   * All workers draw their bands in parallel, or worker 0 draws inline when there is one thread.
   * Illustration lines use worker 0's buffers, which are the arrays every worker shares.
   */
  private final boolean finishRender()
  {
    this.renderAborted = false;

    if (this.renderCores == null) {
      ensureRenderCores();
    }

    if (renderThreads > 1) {
      for (int i = 0; i < this.renderCores.length; i++)
        this.renderCores[i].requestRender();
      if (this.pendingCores > 0) waitForCores();
    }
    else {
      this.renderCores[0].renderFaces();
    }

    if (this.renderAborted) return false;

    if (this.illustrationMode)
      blendEdges(this.renderCores[0].pixels, this.renderCores[0].auxPixels, this.renderCores[0].depth);

    this.raster.setReportNotSolid(true);
    return true;
  }

  /**
   * Workers classify the batch's own faces in parallel, which may append split faces. The extra
   * faces (shadow quad and splits) are then classified here in sequence.
   */
  private final void computeRenderCoreSetup()
  {
    if (this.renderCores == null) {
      ensureRenderCores();
    }

    if (renderThreads > 1) {
      for (int i = 0; i < this.renderCores.length; i++)
        this.renderCores[i].requestClassify();
      if (this.pendingCores > 0) waitForCores();
    }
    else {
      this.renderCores[0].updateDepths();
    }

    RenderBatch batch = this.sceneData;

    int faceCount = batch.faceCount;
    for (int face = faceCount; face < faceCount + this.extraFaceCount; face++)
      batch.indexData[((face << 2) + 3)] = computeFaceFlags(face << 2);
  }

  /**
   * These static pass-throughs are what RenderWorker calls to reach the scene's private members.
   */
  public static int computeFaceFlagsFor(MesonScene scene, int face) {
    return scene.computeFaceFlags(face);
  }

  public static void ensureBuffersFor(MesonScene scene) {
    scene.ensureBuffers();
  }

  public static Method getFillIntMethod() {
    return fillIntMethod;
  }

  public static Integer getZeroInteger() {
    return ZERO_INTEGER;
  }

  public static Short getZeroShort() {
    return ZERO_SHORT;
  }

  public static Method getFillShortMethod() {
    return fillShortMethod;
  }

  public static boolean isMac() {
    return isMacOs;
  }

  public static boolean isDisplayedFor(MesonScene scene) {
    return scene.isDisplayed();
  }

  public static boolean setRenderAborted(MesonScene scene, boolean renderAborted) {
    scene.renderAborted = renderAborted;
    return renderAborted;
  }

  public static float decodeDepthFor(MesonScene scene, short[] depth, int index) {
    return scene.decodeDepth(depth, index);
  }

  public static void encodeDepthFor(MesonScene scene, short[] depth, int index, float value) {
    scene.encodeDepth(depth, index, value);
  }

  public static int averagePixelOf(int first, int second) {
    return averagePixel(first, second);
  }

  /**
   * A rasterizer that owns rows [startRow, endRow) of the target and faces
   * [faceCount·index/threads, faceCount·(index+1)/threads) for classification. Its thread runs one
   * request at a time: R renders, C classifies, S sorts.
   */
  public class RenderWorker
    implements Runnable
  {
    public MesonScene scene;
    public int index;
    public boolean fastMode;
    public boolean shadowMode;
    public boolean clearFirst;
    public int minChannel;
    public int maxChannel;
    /**
     * Per-corner values divided by z: slots 0-1 hold u and v, 2 holds w = 1/z, 3-5 the normal, 6
     * the diffuse light, and 7 onward one specular term per directional light.
     */
    public float[][] vertexAttrs;
    public float[] lightIntensities;
    public float[] gradientX;
    public float[] gradientY;
    /**
     * Edge 0 runs top to middle, edge 1 middle to bottom, edge 2 top to bottom. Each keeps its
     * current x, slope, row, remaining rows and interpolated channels.
     */
    public float[] edgeX;
    public float[] edgeSlope;
    public int[] edgeRow;
    public int[] edgeRows;
    public float[][] edgeValues;
    public float[][] edgeSteps;
    public float[] spanValues;
    public float[] texel;
    public MesonRaster texture;
    public int flatColor;
    public int shading;
    public float ambient;
    public float diffuse;
    public float specular;
    public float shininess;
    public float specularScale;
    public float sheen;
    public int blend;
    public int alpha;
    public int objectAlpha;
    public int faceFlags;
    /**
     * The flag bits the last material setup used. -1 forces faceVisible to set up again.
     */
    public int lastState;
    public int texWidth;
    public int texHeight;
    public int[] pixels;
    public int[] auxPixels;
    public short[] idMap;
    public short[] depth;
    public int[] basePixels;
    public short[] baseIdMap;
    public short[] baseDepth;
    public boolean nearest;
    public boolean writeDepth;
    public boolean untextured;
    public boolean blurred;
    public boolean twoSidedLighting;
    public boolean wrapU;
    public boolean wrapV;
    public float offsetX;
    public float offsetY;
    public IntMapper materialMapper;
    public IntMapper objectMapper;
    public int startRow;
    public int endRow;
    public boolean jitterPass;
    public Thread thread;
    public volatile boolean requestR;
    public volatile boolean requestC;
    public volatile boolean requestS;
    /**
     * A counter that rises with each jitter face and lets the second sub-pass reuse pixels the
     * first one drew opaque.
     */
    public short stamp;

    public RenderWorker(MesonScene scene, int index)
    {
      this.scene = scene;
      this.index = index;

      // With one render thread no thread is started, and the scene calls the worker's methods
      // directly.
      if (MesonScene.renderThreads > 1) {
        this.thread = new Thread(this, "Render Core " + index);
        this.thread.start();
      }
    }

    /**
     * The pending count is raised under the scene monitor before the flag is set, so a waiter
     * cannot see zero while the request is outstanding.
     */
    public final void requestRender()
    {
      synchronized (MesonScene.this) {
        MesonScene.this.adjustPendingCoresBy(1);
        setRequests(true, false, false);
      }
    }

    public final void requestClassify()
    {
      synchronized (MesonScene.this) {
        MesonScene.this.adjustPendingCoresBy(1);
        setRequests(false, true, false);
      }
    }

    public final void requestStep() {
      synchronized (MesonScene.this) {
        MesonScene.this.adjustPendingCoresBy(1);
        setRequests(false, false, true);
      }
    }

    /**
     * Loops until shutdown clears the thread or the blackboard dies, preferring classify, then
     * render, then sort. Each request lowers pendingCores in a finally block so waiters are
     * released even if the work throws.
     */
    public void run()
    {
      while ((this.thread == Thread.currentThread()) && (!MesonScene.this.blackboard.isDead()))
      {
        if (this.requestC) {
          this.requestC = false;
          try {
            updateDepths();
          } finally {
            MesonScene.this.adjustPendingCoresBy(-1);
          }
          continue;
        }
        if (this.requestR) {
          this.requestR = false;
          try {
            renderFaces();
          } finally {
            MesonScene.this.adjustPendingCoresBy(-1);
          }
          continue;
        }
        if (this.requestS) {
          this.requestS = false;
          try {
            MesonScene.this.renderTasks[this.index].run();
          } finally {
            MesonScene.this.adjustPendingCoresBy(-1);
          }
          continue;
        }
        try {
          waitFor(1000);
        } catch (Exception e) {
          return;
        }
      }
    }

    /**
     * The flags are checked under the worker's monitor, the same one setRequests notifies under,
     * so a request made just before the wait is not missed. The one-second timeout re-checks the
     * loop condition.
     */
    private final synchronized void waitFor(int millis) {
      if (!this.requestR && !this.requestC && !this.requestS) {
        try {
          wait(millis);
        }
        catch (InterruptedException e) {
        }
        return;
      }
    }

    /**
     * Every call replaces all three flags, so the latest request is the only pending one.
     */
    private final synchronized void setRequests(boolean render, boolean classify, boolean sort) {
      this.requestR = render;
      this.requestC = classify;
      this.requestS = sort;
      notify();
    }

    public final void shutdown()
    {
      this.thread = null;
      setRequests(false, false, false);
    }

    /**
     * Classifies this worker's share of the batch's own faces. For 1000 faces on 4 threads, worker
     * 1 handles faces 250 to 499.
     */
    public final void updateDepths()
    {
      RenderBatch batch = MesonScene.this.sceneData;
      int start = batch.faceCount * this.index / MesonScene.renderThreads;
      int end = batch.faceCount * (this.index + 1) / MesonScene.renderThreads;

      for (int face = start; face < end; face++)
        batch.indexData[((face << 2) + 3)] = MesonScene.computeFaceFlagsFor(MesonScene.this, face << 2);
    }

    /**
     * Seven channels plus one per directional light: with two lights, indices 0 to 8.
     */
    public final void allocate()
    {
      int lights = 0;

      for (int i = 0; i < MesonScene.this.sceneData.lights.length; i++) {
        if (MesonScene.this.sceneData.lights[i].directional) lights++;
      }
      MesonScene.this.sceneObjectCount = lights;
      int channels = 1 + MesonScene.this.sceneObjectCount + 6;

      this.vertexAttrs = new float[3][channels];
      this.gradientX = new float[channels];
      this.gradientY = new float[channels];
      this.edgeX = new float[3];
      this.edgeSlope = new float[3];
      this.edgeRow = new int[3];
      this.edgeRows = new int[3];

      this.edgeValues = new float[3][channels];
      this.edgeSteps = new float[3][channels];

      this.spanValues = new float[channels];
      this.lightIntensities = new float[lights];
      this.texel = new float[4];
    }

    /**
     * Bands split the target height evenly, using the shadow texture's height in shadow mode. The
     * jitter pass starts each face at offset -0.25, and normal passes use the scene's current
     * shift.
     */
    public final void setup(int[] pixels, int[] aux, short[] ids, short[] depth, boolean fast, boolean shadow, boolean clear) {
      this.lastState = -1;

      this.basePixels = pixels;
      this.pixels = pixels;
      this.baseIdMap = ids;
      this.idMap = ids;
      this.baseDepth = depth;
      this.depth = depth;
      this.fastMode = fast;
      this.shadowMode = shadow;
      this.clearFirst = clear;
      int height = shadow ? MesonScene.this.shadowSize.height : MesonScene.this.frameSize.height;
      this.startRow = (height * this.index / MesonScene.renderThreads);
      this.endRow = (height * (this.index + 1) / MesonScene.renderThreads);
      this.jitterPass = MesonScene.this.shadowPass && !shadow && pixels != MesonScene.this.pixelBuffer;
      if (this.jitterPass) {
        MesonScene.ensureBuffersFor(MesonScene.this);
        this.offsetY = -0.25F;
        this.offsetX = -0.25F;
      } else {
        this.offsetX = MesonScene.this.shiftX;
        this.offsetY = MesonScene.this.shiftY;
      }
    }

    /**
     * Zeroes this worker's band of pixels, ids and depth through Arrays.fill, or by copying zeroed
     * scratch arrays. The short scratch array clears both ids and depth.
     */
    private final void copySpan()
    {
      int start;
      int length;
      if (this.shadowMode) {
        int width = MesonScene.this.shadowSize.width;
        start = this.startRow * width;
        length = (this.endRow - this.startRow) * width;
      } else {
        int width = MesonScene.this.frameSize.width;
        start = this.startRow * width;
        length = (this.endRow - this.startRow) * width;
      }
      try {
        if (MesonScene.getFillIntMethod() != null) {
          Integer from = new Integer(start);
          Integer to = new Integer(start + length);
          MesonScene.getFillIntMethod().invoke(null, this.pixels, from, to, MesonScene.getZeroInteger());
          if (this.idMap != null) {
            MesonScene.getFillShortMethod().invoke(null, this.idMap, from, to, MesonScene.getZeroShort());
          }
          if (this.depth != null) {
            MesonScene.getFillShortMethod().invoke(null, this.depth, from, to, MesonScene.getZeroShort());
          }
        } else {
          System.arraycopy(MesonScene.this.scratchPixels, 0, this.pixels, start, length);
          if (this.idMap != null) {
            System.arraycopy(MesonScene.this.scratchDepth, 0, this.idMap, start, length);
          }
          if (this.depth != null) {
            System.arraycopy(MesonScene.this.scratchDepth, 0, this.depth, start, length);
          }
        }
        // In a jitter pass, the cleared band is copied into the second sub-pass buffers so both
        // start empty.
        if (this.jitterPass) {
          System.arraycopy(this.pixels, start, MesonScene.this.pixelBuffer, start, length);
          System.arraycopy(this.depth, start, MesonScene.this.blurDepth, start, length);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * In displayed mode, worker 0 hands the sorted faces to the display and takes back betaPasses.
     * The band is drawn in flat white only for the pass after framePending, to fill depth and ids.
     */
    public final void renderFaces()
    {
      if (this.clearFirst) copySpan();
      int faceTotal = MesonScene.this.sceneData.faceCount + MesonScene.this.extraFaceCount;
      boolean accumulating = this.pixels == MesonScene.this.pixelBuffer;
      boolean yieldOften = accumulating && MesonScene.isMac();
      if (!this.shadowMode) {
        if (MesonScene.isDisplayedFor(MesonScene.this))
        {
          if (this.index == 0) {
            MesonScene.this.betaPasses = MesonScene.display.display(this.scene, MesonScene.this.raster, faceTotal, MesonScene.this.sortedIndices,
                MesonScene.this.sceneData.vertexCount + MesonScene.this.extraVertexCount, MesonScene.this.sceneData, MesonScene.this.dirtyFlag,
                MesonScene.this.shadowIntensity * MesonScene.this.shadowAlpha, MesonScene.this.shadowRaster, MesonScene.this.maxZ,
                MesonScene.this.viewMatrix, MesonScene.this.betaPasses, MesonScene.this.floorReflectionColor, MesonScene.this.floorFadeIn,
                MesonScene.this.floorFadeOut, MesonScene.this.selfShadowFlags, MesonScene.this.shaderShadowAlpha, MesonScene.this.shaderFloorAlpha,
                MesonScene.this.glowLocations);

            MesonScene.this.dirtyFlag = false;
          }
          if (!MesonScene.this.framePending) return;

          MesonScene.this.selectionHidden = true;
        } else if ((MesonScene.display != null) && (this.index == 0)) {
          MesonScene.display.undisplay(MesonScene.this.raster);
        }
      }
      MesonScene.this.supplementalLocked = false;

      for (int i = 0; i < faceTotal; i++) {
        drawFace(MesonScene.this.sortedIndices[i]);

        // An accumulation pass aborts as soon as the applet stops being idle, and the scene is
        // told through setRenderAborted.
        if (accumulating && !MesonApplet.appletIsIdle()) {
          MesonScene.setRenderAborted(MesonScene.this, true);
          return;
        }

        if (yieldOften) Thread.yield();
      }
      if (this.jitterPass)
        blendPixels();
    }

    /**
     * Sets up material state for a face and returns false when it draws nothing. In shadow mode
     * culled faces still draw but only shadow-casting objects count.
     */
    private final boolean faceVisible(int face)
    {
      RenderBatch batch = MesonScene.this.sceneData;

      int flags = batch.indexData[(face + 3)];

      if ((!this.shadowMode) && ((flags & 0x1) == 1)) {
        return false;
      }
      this.faceFlags = flags;

      // The mask ~0xefc keeps bits 0, 1 and 8 and the id field, so consecutive faces of the same
      // object with the same translucency and depth writing reuse the setup.
      int state = flags & ~0xefc;

      if (this.lastState == state) return true;
      this.lastState = state;

      this.nearest = this.fastMode;

      int id = flags >>> OBJECT_SHIFT;
      if (this.shadowMode) {
        if (id == 65535) return false;
        ObjectRuntime object = batch.objectPool[id];

        if ((object == null) || (!object.castShadow)) return false;

        this.alpha = 255;
        this.objectAlpha = 255;
        this.shading = 0;
        this.blend = 0;
        this.diffuse = 255.0F;
        this.ambient = 255.0F;
        this.specular = 0.0F;
        this.texture = null;
        this.texHeight = 1;
        this.texWidth = 1;
        this.untextured = true;
        this.writeDepth = false;
        this.materialMapper = null;
        this.objectMapper = null;
        this.twoSidedLighting = false;
      } else if (id == 65535) {
        // The shadow quad is textured with the shadow raster at alpha 255·intensity·shadowAlpha
        // and is skipped when that rounds below 1.
        this.alpha = ((int)(255.0F * MesonScene.this.shadowIntensity * MesonScene.this.shadowAlpha));

        if (this.alpha < 1) return false;
        this.objectAlpha = 255;
        this.shading = 0;
        this.blend = 0;
        this.diffuse = 255.0F;
        this.ambient = 255.0F;
        this.specular = 0.0F;
        this.texture = MesonScene.this.shadowRaster;
        this.texWidth = this.texture.getWidth();
        this.texHeight = this.texture.getHeight();
        this.untextured = false;
        this.writeDepth = false;
        this.nearest = false;
        this.materialMapper = null;
        this.objectMapper = null;
        this.twoSidedLighting = false;
        MesonRaster shadowTexture = this.texture;
        this.wrapU = false;
        this.wrapV = false;
        shadowTexture.setWrap(false, false);
      }
      else
      {
        MaterialRuntime material = batch.materialPool[id].resolve();
        ObjectRuntime object = batch.objectPool[id];

        if ((flags & 0x2) == 2) {
          float objectOpacity = object.getAlpha();

          this.alpha = ((int)(255.0F * material.opacity * objectOpacity));

          if (this.alpha == 0) return false;

          if (objectOpacity < 1.0F) this.objectAlpha = ((int)(255.0F * objectOpacity)); else
            this.objectAlpha = 255;
        }
        else {
          this.objectAlpha = 255;
          this.alpha = 255;
        }
        this.shading = material.shadingMode;
        this.blend = material.blendMode;

        this.ambient = (255.0F * material.ambient);
        this.diffuse = (255.0F * material.diffuse);
        this.specular = (255.0F * material.specular);
        this.sheen = (255.0F * material.sheen);

        // specularScale becomes 1/(1 − glossiness)², so a glossiness of 0.5 gives 4.
        if (this.specular > 0.0F) {
          this.shininess = material.glossiness;
          this.specularScale = (1.0F - this.shininess);
          float base = this.specularScale;
          this.specularScale = 1.0F / (base * base);
        }

        this.untextured = (material.mapping == 0);

        this.twoSidedLighting = material.twoSided;

        // The illustration fill overrides every material with a flat opaque colour that writes
        // depth.
        if ((MesonScene.this.illustrationMode) && (MesonScene.this.illustrationFillColor != 0))
        {
          this.shading = 0;
          this.diffuse = 255.0F;
          this.ambient = 255.0F;
          this.specular = 0.0F;
          this.texture = null;
          this.flatColor = (MesonScene.this.illustrationFillColor | 0xFF000000);
          this.texHeight = 1;
          this.texWidth = 1;
          this.untextured = true;
          this.writeDepth = true;
          this.materialMapper = null;
          this.objectMapper = null;
        }
        else if ((MesonScene.this.wireFrame) && (MesonScene.this.wireFrameColor != 0) || (MesonScene.this.selectionHidden)) {
          this.shading = 0;
          this.diffuse = 255.0F;
          this.ambient = 255.0F;
          this.specular = 0.0F;
          this.texture = null;
          if (MesonScene.this.selectionHidden) {
            this.flatColor = -1;
          } else {
            this.flatColor = (MesonScene.this.wireFrameColor | 0xFF000000);
          }
          this.texHeight = 1;
          this.texWidth = 1;
          this.untextured = true;
          this.writeDepth = true;
          this.materialMapper = material.colorFilter;
          this.objectMapper = object.material;
        }
        else
        {
          this.texture = ((MesonRaster)material.texture);

          if (this.texture == null) {
            this.flatColor = (0xFF000000 | material.color);
            this.texHeight = 1;
            this.texWidth = 1;
          }
          else {
            this.texWidth = this.texture.getWidth();
            this.texHeight = this.texture.getHeight();
            // A texture with zero size, for example one still loading, hides the face.
            if ((this.texWidth == 0) || (this.texHeight == 0))
              return false;
            if (this.blurred = this.texture.getBlurFlag()) {
              this.nearest = false;
            }
            this.texture.setWrap(this.wrapU = material.textureRepeatX, this.wrapV = material.textureRepeatY);
          }

          this.writeDepth = ((flags & 0x100) == 256);

          this.materialMapper = material.colorFilter;
          this.objectMapper = object.material;
        }
      }
      return true;
    }

    /**
     * Scan-converts one triangle. Attributes divided by z interpolate linearly across the screen,
     * and drawSpan multiplies them back per pixel.
     */
    private final void drawFace(int face)
    {
      if (!faceVisible(face)) {
        this.lastState = -1;
        return;
      }
      RenderBatch batch = MesonScene.this.sceneData;

      float[] vertices = batch.vertexData;
      int[] indices = batch.indexData;

      int stride = batch.stride;
      int ySlot = this.shadowMode ? 2 : stride - 2 + 1;

      // With several threads, a face wholly above or below this band is skipped before any setup.
      if ((MesonScene.renderThreads > 1) && (!this.shadowMode))
      {
        int top = this.startRow - 1;

        if (this.startRow > 0 && vertices[(ySlot + indices[face])] < top && vertices[(ySlot + indices[(1 + face)])] < top && vertices[(ySlot + indices[(2 + face)])] < top
            || this.endRow < MesonScene.this.frameSize.height && vertices[(ySlot + indices[face])] > this.endRow
            && vertices[(ySlot + indices[(1 + face)])] > this.endRow && vertices[(ySlot + indices[(2 + face)])] > this.endRow)
        {
          return;
        }
      }

      // Untextured faces skip channels 0-1, and unshaded faces stop at channel 2.
      this.minChannel = (this.untextured ? 2 : 0);
      this.maxChannel = (this.shading == 0 ? 2 : 6 + (this.specular == 0.0F ? 0 : MesonScene.this.sceneObjectCount));

      int xSlot = this.shadowMode ? 0 : stride - 2;

      float x0 = vertices[(xSlot + indices[face])];
      float x1 = vertices[(xSlot + indices[(1 + face)])];
      float x2 = vertices[(xSlot + indices[(2 + face)])];
      int yIndex = xSlot + (this.shadowMode ? 2 : 1);
      float y0 = vertices[(yIndex + indices[face])];
      float y1 = vertices[(yIndex + indices[(1 + face)])];
      float y2 = vertices[(yIndex + indices[(2 + face)])];

      // In shadow mode the corners come from model x and z scaled into shadow texture pixels, and
      // the reciprocal of slot 1 fills the w channel.
      if (this.shadowMode) {
        float scale = MesonScene.this.shadowScaleX;
        float originX = MesonScene.this.shadowOriginX;
        x0 = (x0 - originX) * scale; x1 = (x1 - originX) * scale; x2 = (x2 - originX) * scale;

        float originY = MesonScene.this.shadowOriginY;
        y0 = (y0 - originY) * scale; y1 = (y1 - originY) * scale; y2 = (y2 - originY) * scale;
      }

      // Twice the signed screen area. Zero means a degenerate triangle with nothing to fill.
      float area = (x1 - x2) * (y0 - y2) - (x0 - x2) * (y1 - y2);
      if (area == 0.0F) return;

      int zSlot = this.shadowMode ? 1 : stride - 5 + 2;
      for (int corner = 0; corner < 3; corner++) {
        int vertex = indices[face + corner];

        float w = 1.0F / vertices[(zSlot + vertex)];

        float[] attrs = this.vertexAttrs[corner];
        attrs[2] = w;
        if (!this.untextured) {
          attrs[0] = (vertices[(6 + vertex)] * w);
          attrs[1] = (vertices[(7 + vertex)] * w);
        }
        if (this.shading != 0) {
          int normal = 3 + vertex;

          float nx = vertices[normal] * w;
          float ny = vertices[(normal + 1)] * w;
          float nz = vertices[(normal + 2)] * w;

          if ((this.twoSidedLighting) && ((this.faceFlags & 0x4) == 4)) {
            nx = -nx; ny = -ny; nz = -nz;
          }
          attrs[3] = nx;
          attrs[4] = ny;
          attrs[5] = nz;

          attrs[6] = 0.0F;
          int light = 0;
          int lightIndex = 0;
          int dataIndex = 0;
          while (lightIndex < batch.lights.length) {
            if (batch.lights[lightIndex].directional) {
              float dot = nx * batch.lightData[dataIndex] + ny * batch.lightData[(dataIndex + 1)] + nz * batch.lightData[(dataIndex + 2)];

              // Only the negative part of normal·light counts, so diffuse light reaches surfaces
              // whose normals point against the stored light vector.
              if (dot > 0.0F) dot = 0.0F;

              float intensity = batch.lights[lightIndex].intensity;

              attrs[6] -= this.diffuse * intensity * dot;

              if (this.specular != 0.0F) {
                attrs[(7 + light)] = (-(nx * batch.lightData[(dataIndex + 3)] + ny * batch.lightData[(dataIndex + 4)] + nz * batch.lightData[(dataIndex + 5)]));

                if (corner == 0) this.lightIntensities[light] = intensity;
              }
              light++;
            }
            lightIndex++;
            dataIndex += 6;
          }
        }
      }

      float dxFirst = (x2 - x0) / area;
      float dxSecond = (x2 - x1) / area;
      float dyFirst = (y0 - y2) / area;
      float dySecond = (y1 - y2) / area;

      float[] attrs0 = this.vertexAttrs[0];
      float[] attrs1 = this.vertexAttrs[1];
      float[] attrs2 = this.vertexAttrs[2];

      // Each channel's screen-x and screen-y gradients are solved from the three corners by
      // Cramer's rule with the area as divisor.
      for (int channel = this.minChannel; channel <= this.maxChannel; channel++) {
        float base = attrs2[channel];
        float delta1 = attrs1[channel] - base;
        float delta0 = attrs0[channel] - base;
        this.gradientX[channel] = delta1 * dyFirst - delta0 * dySecond;
        this.gradientY[channel] = delta1 * dxFirst - delta0 * dxSecond;
      }

      int top;
      int middle;
      int bottom;
      int middleRank;
      int bottomRank;

      if (y0 < y1) {
        if (y2 < y0) {
          top = 2; middle = 0; bottom = 1; middleRank = 0; bottomRank = 1;
        } else {
          top = 0;
          if (y1 < y2) {
            middle = 1; bottom = 2; middleRank = 1; bottomRank = 2;
          } else {
            middle = 2; bottom = 1; middleRank = 2; bottomRank = 1;
          }
        }
      }
      else if (y2 < y1) {
        top = 2; middle = 1; bottom = 0; middleRank = 1; bottomRank = 0;
      } else {
        top = 1;
        if (y0 < y2) {
          middle = 0; bottom = 2; middleRank = 3; bottomRank = 2;
        } else {
          middle = 2; bottom = 0; middleRank = 2; bottomRank = 3;
        }
      }

      // Combines the winding sign with the order of the middle and bottom corners to decide
      // whether the long top-to-bottom edge lies on the left.
      boolean longEdgeLeft = (bottomRank > middleRank) == (area < 0.0F);

      if (this.jitterPass) this.stamp++;
      // A second pass happens only for jitter, redrawing into pixelBuffer and blurDepth at +0.25
      // without an id map and reusing the pass-1 slopes.
      for (int pass = 1; pass < 3; pass++) {
        for (int edge = 0; edge < 3; edge++) {
          int from = edge == 1 ? middle : top;
          int to = edge == 0 ? middle : bottom;

          int xs = this.shadowMode ? 0 : stride - 2;
          float fromX = vertices[(xs + indices[(from + face)])] - this.offsetX;
          float toX = vertices[(xs + indices[(to + face)])] - this.offsetX;

          int ys = xs + (this.shadowMode ? 2 : 1);
          float fromY = vertices[(ys + indices[(from + face)])] - this.offsetY;
          float toY = vertices[(ys + indices[(to + face)])] - this.offsetY;

          if (this.shadowMode) {
            float scale = MesonScene.this.shadowScaleX;
            float originX = MesonScene.this.shadowOriginX;
            fromX = (fromX - originX) * scale; toX = (toX - originX) * scale;

            float originY = MesonScene.this.shadowOriginY;
            fromY = (fromY - originY) * scale; toY = (toY - originY) * scale;
          }

          // Rows run from ceil(fromY) up to but not including ceil(toY), clamped to the band, so
          // shared edges are not drawn twice.
          int firstRow = RasterGluon.fastCeil(fromY);
          int lastRow = RasterGluon.fastCeil(toY);
          if (firstRow < this.startRow) firstRow = this.startRow;
          if (lastRow > this.endRow) lastRow = this.endRow;

          this.edgeRow[edge] = firstRow;
          this.edgeRows[edge] = (lastRow - firstRow);

          // The gap from the edge start to the first row centre pre-steps x and every channel to
          // that row.
          float yStep = this.edgeRow[edge] - fromY;
          float height = toY - fromY;
          float width = toX - fromX;

          if (pass == 1) {
            this.edgeSlope[edge] = (width / height);
            float shift = this.edgeSlope[edge] * yStep;
            this.edgeX[edge] = (shift + fromX);
            float[] attrs = this.vertexAttrs[from];
            for (int channel = this.minChannel; channel <= this.maxChannel; channel++) {
              this.edgeValues[edge][channel] = (attrs[channel] + yStep * this.gradientY[channel] + shift * this.gradientX[channel]);

              this.edgeSteps[edge][channel] = (this.edgeSlope[edge] * this.gradientX[channel] + this.gradientY[channel]);
            }
          }
          else {
            float shift = this.edgeSlope[edge] * yStep;
            this.edgeX[edge] = (shift + fromX);
            float[] attrs = this.vertexAttrs[from];
            for (int channel = this.minChannel; channel <= this.maxChannel; channel++) {
              this.edgeValues[edge][channel] = (attrs[channel] + yStep * this.gradientY[channel] + shift * this.gradientX[channel]);
            }
          }
        }

        boolean upperSwapped;
        int leftEdge;
        int rightEdge;
        if (longEdgeLeft) {
          upperSwapped = false; leftEdge = 2; rightEdge = 0;
        } else {
          upperSwapped = true; leftEdge = 0; rightEdge = 2;
        }
        // The upper half spans edges 0 and 2 and the lower half edges 1 and 2. Edge 2 keeps
        // stepping across both.
        int upperRows = this.edgeRows[0];
        while (upperRows-- > 0) {
          if (this.shadowMode) {
            markSpan(leftEdge, rightEdge);
          } else {
            int startX = RasterGluon.fastCeil(this.edgeX[leftEdge]);
            int endX = RasterGluon.fastCeil(this.edgeX[rightEdge]);

            if (startX != endX) drawSpan(leftEdge, rightEdge, startX, endX);
          }

          stepEdges(0);
          stepEdges(2);
        }

        int lowerLeft;
        int lowerRight;
        if (upperSwapped) {
          lowerLeft = 1; lowerRight = 2;
        } else {
          lowerLeft = 2; lowerRight = 1;
        }
        int lowerRows = this.edgeRows[1];
        while (lowerRows-- > 0) {
          if (this.shadowMode) {
            markSpan(lowerLeft, lowerRight);
          } else {
            int startX = RasterGluon.fastCeil(this.edgeX[lowerLeft]);
            int endX = RasterGluon.fastCeil(this.edgeX[lowerRight]);

            if (startX != endX) drawSpan(lowerLeft, lowerRight, startX, endX);
          }

          stepEdges(1);
          stepEdges(2);
        }

        if (!this.jitterPass) return;
        if (pass == 1) {
          this.pixels = MesonScene.this.pixelBuffer;
          this.idMap = null;
          this.depth = MesonScene.this.blurDepth;
          this.offsetX = 0.25F;
          this.offsetY = 0.25F;
        }
      }

      // After both jitter sub-passes the worker returns to its own buffers and the first sub-pass
      // offset for the next face.
      this.pixels = this.basePixels;
      this.idMap = this.baseIdMap;
      this.depth = this.baseDepth;
      this.offsetY = -0.25F;
      this.offsetX = -0.25F;
    }

    /**
     * The unrolled switch falls through from maxChannel down. When minChannel is 2 it stops before
     * the texture channels, and more than three lights use the loop.
     */
    private final void stepEdges(int edge)
    {
      this.edgeX[edge] += this.edgeSlope[edge];
      this.edgeRow[edge] += 1;

      float[] values = this.edgeValues[edge];
      float[] steps = this.edgeSteps[edge];

      switch (this.maxChannel) {
      case 9:
        values[9] += steps[9];
      case 8:
        values[8] += steps[8];
      case 7:
        values[7] += steps[7];
      case 6:
        values[6] += steps[6];
      case 5:
        values[5] += steps[5];
      case 4:
        values[4] += steps[4];
      case 3:
        values[3] += steps[3];
      case 2:
        values[2] += steps[2];
        if (this.minChannel == 2) break;
      case 1:
        values[1] += steps[1];
      case 0:
        values[0] += steps[0];
        break;
      default:
        for (int channel = this.minChannel; channel <= this.maxChannel; channel++)
          values[channel] += steps[channel];
        break;
      }
    }

    /**
     * Marks covered shadow texture pixels with 1 for blurShadow. Spans that index outside the
     * texture end in the catch, which drops the rest of that span.
     */
    private final void markSpan(int leftEdge, int rightEdge)
    {
      try
      {
        int startX = RasterGluon.fastCeil(this.edgeX[leftEdge]);
        int endX = RasterGluon.fastCeil(this.edgeX[rightEdge]);

        int rowStart = this.edgeRow[leftEdge] * MesonScene.this.shadowSize.width;
        int end = rowStart + endX;

        for (int pixel = rowStart + startX; pixel < end; pixel++)
          this.pixels[pixel] = 1;
      }
      catch (Throwable e)
      {
      }
    }

    /**
     * Draws one span on a row inside the band, clipped to the frame width. The subpixel gap from
     * the edge to the first pixel centre pre-steps every channel.
     */
    private final void drawSpan(int leftEdge, int rightEdge, int startX, int endX) {
      if ((this.edgeRow[leftEdge] >= this.startRow) && (this.edgeRow[leftEdge] < this.endRow)) {
        int width = MesonScene.this.frameSize.width;

        int outlineStart = startX;
        int outlineEnd = endX;

        if (startX < 0) startX = 0;
        if (startX >= width) return;

        int count = endX - startX;

        if (startX + count >= width) count = width - startX;

        if (count < 1) return;

        float subpixel = startX - this.edgeX[leftEdge];
        int rowStart = this.edgeRow[leftEdge] * width;

        // In wireframe mode, outline limits a pixel or more inside each end are widened by the
        // edge slope so steep edges still show a visible line.
        if (MesonScene.this.wireFrame) {
          int leftSlope = (int)this.edgeSlope[leftEdge];
          outlineStart += rowStart;
          if (leftSlope > 1) {
            outlineStart += leftSlope - 1;
          } else if (leftSlope < -1) {
            outlineStart -= leftSlope + 1;
          }
          outlineEnd += rowStart;
          int rightSlope = (int)this.edgeSlope[rightEdge];
          if (rightSlope < -1) {
            outlineEnd += rightSlope;
          } else if (rightSlope > 0) {
            outlineEnd -= rightSlope;
          } else {
            outlineEnd--;
          }
        }
        int pixel = rowStart + startX;
        int solidColor = this.texture == null ? this.flatColor : 0;
        int shading = this.shading;
        int blend = this.blend;
        int texWidth = this.texWidth;
        int texHeight = this.texHeight;
        boolean specularOn = this.specular != 0.0F;
        float shininess = this.shininess;
        float specularGain = this.specular * this.specularScale;
        float ambientLevel = 0.0F;
        float sheenGain = this.sheen * 6.250001F;
        float sheenThreshold = shininess - 0.6F;
        float depthGradient = this.gradientX[2];

        for (int channel = this.minChannel; channel <= this.maxChannel; channel++)
          this.spanValues[channel] = (this.edgeValues[leftEdge][channel] + subpixel * this.gradientX[channel]);

        // normalScale starts as w/|n·w| = 1/|n| and is used as a light scale.
        float normalScale = 1.0F;
        if (shading != 0) {
          normalScale = (float)(this.spanValues[2] / Math.sqrt(this.spanValues[3] * this.spanValues[3] + this.spanValues[4] * this.spanValues[4] + this.spanValues[5] * this.spanValues[5]));
          ambientLevel = MesonScene.this.ambientLight * this.ambient;
        }
        float[] texel = this.texel;
        int[] pixels = this.pixels;
        int faceFlags = this.faceFlags;
        short[] depth = this.depth;
        boolean nearest = this.nearest;
        boolean writeDepth = this.writeDepth;
        int maxRow = texHeight - 1;
        float rowOrigin = maxRow + 0.5F;
        boolean shadowTexture = MesonScene.this.shadowRaster != null && this.texture == MesonScene.this.shadowRaster;
        boolean mipmap = !(pixels == MesonScene.this.pixelBuffer && !this.blurred || !MesonScene.this.mipmapEnabled);
        float texGradU = solidColor == 0 ? this.gradientX[0] * texWidth : 0.0F;
        float texGradV = solidColor == 0 ? this.gradientX[1] * texHeight : 0.0F;
        MesonRaster texture = this.texture;
        boolean reuseStamped = this.jitterPass && this.idMap == null;
        while (count-- > 0) {
          float w = this.spanValues[2];
          // A pixel passes when w < 1, in front of the near plane, and w is at least the stored
          // value. Larger w is nearer and empty pixels store 0.
          if (w < 1.0F && w >= MesonScene.decodeDepthFor(MesonScene.this, depth, pixel)) {
            int color;
            // In the second jitter sub-pass, pixels stamped by this face in the first sub-pass
            // reuse that colour instead of sampling again.
            if (reuseStamped && MesonScene.this.pixelStamp[pixel] == this.stamp) {
              color = this.basePixels[pixel];
            } else {
              float z = 1.0F / w;
              if (solidColor == 0 && !nearest) {
                float u = this.spanValues[0] * texWidth * z;
                float v = this.spanValues[1] * texHeight * z;
                float footprint;
                // The footprint estimates texel coverage from the x gradients of u, v and w, for
                // getTexel's filtering.
                if (mipmap) {
                  float du = texGradU - depthGradient * u;
                  float dv = texGradV - depthGradient * v;
                  float scale = z / (1.0F + depthGradient * z);
                  footprint = scale * scale * (du * du + dv * dv);
                } else {
                  footprint = 0.0F;
                }
                if (!this.texture.getTexel(-0.5F + u, rowOrigin - v, footprint, texel)) {
                  color = 0;
                } else if (shadowTexture) {
                  color = (int)texel[0] << 24;
                } else {
                  float alpha = texel[0];
                  float red = texel[1];
                  float green = texel[2];
                  float blue = texel[3];
                  // Blend mode 2 adds to the existing colour and clamps, and other non-zero modes
                  // multiply by it. Both apply only over a non-empty pixel.
                  if (blend != 0) {
                    int under = pixels[pixel];
                    if (under != 0) {
                      if (blend == 2) {
                        blue += (float)(under & 0xff);
                        if (blue > 255.0F) {
                          blue = 255.0F;
                        }
                        green += (float)(under >> 8 & 0xff);
                        if (green > 255.0F) {
                          green = 255.0F;
                        }
                        red += (float)(under >> 16 & 0xff);
                        if (red > 255.0F) {
                          red = 255.0F;
                        }
                      } else {
                        blue = blue * (under & 0xff) * 0.00392156F;
                        green = green * (under >> 8 & 0xff) * 0.00392156F;
                        red = red * (under >> 16 & 0xff) * 0.00392156F;
                      }
                    }
                  }
                  color = (0xff & (int)alpha) << 24 | 0xff & (int)blue | (0xff & (int)green) << 8
                      | (0xff & (int)red) << 16;
                }
              } else {
                if (solidColor != 0) {
                  color = solidColor;
                } else {
                  float u = this.spanValues[0] * texWidth * z;
                  float v = this.spanValues[1] * texHeight * z;
                  // Nearest sampling flips v so texture row 0 is at the top. It wraps with a
                  // non-negative modulo, or clamps to the edge.
                  int column = (int)u;
                  int row = maxRow - (int)v;
                  if (this.wrapU) {
                    if (column < 0 || column >= texWidth) {
                      column %= texWidth;
                      if (column < 0) {
                        column += texWidth;
                      }
                    }
                  } else if (column < 0) {
                    column = 0;
                  } else if (column >= texWidth) {
                    column = texWidth - 1;
                  }
                  if (this.wrapV) {
                    if (row < 0 || row >= texHeight) {
                      row %= texHeight;
                      if (row < 0) {
                        row += texHeight;
                      }
                    }
                  } else if (row < 0) {
                    row = 0;
                  } else if (row >= texHeight) {
                    row = texHeight - 1;
                  }
                  if (mipmap) {
                    float du = texGradU - depthGradient * u;
                    float dv = texGradV - depthGradient * v;
                    float limit = w + depthGradient;
                    // The plain texel is used while the footprint is under twice the depth scale,
                    // and the mip texel beyond that.
                    if (du * du + dv * dv < 4.0F * limit * limit) {
                      color = texture.getPixel(column, row);
                    } else {
                      color = texture.getMipPixel(column, row);
                    }
                  } else {
                    color = texture.getPixel(column, row);
                  }
                }
                if (blend != 0) {
                  int under = pixels[pixel];
                  if (under != 0) {
                    if (blend == 2) {
                      int blue = (color & 0xff) + (under & 0xff);
                      if (blue > 255) {
                        blue = 255;
                      }
                      int green = (color >> 8 & 0xff) + (under >> 8 & 0xff);
                      if (green > 255) {
                        green = 255;
                      }
                      int red = (color >> 16 & 0xff) + (under >> 16 & 0xff);
                      if (red > 255) {
                        red = 255;
                      }
                      color = color & ~0xffffff | red << 16 | green << 8 | blue;
                    } else {
                      color = color & ~0xffffff | (color >> 16 & 0xff) * (under >> 16 & 0xff) >> 8 << 16
                          | (color >> 8 & 0xff) * (under >> 8 & 0xff) >> 8 << 8
                          | (color & 0xff) * (under & 0xff) >> 8;
                    }
                  }
                }
              }
              if (color != 0) {
                // Material and object alpha scale both the texel alpha and the premultiplied
                // colour channels.
                if (this.alpha != 255) {
                  int texelAlpha = color >>> 24;
                  int alpha;
                  if (texelAlpha == 255) {
                    alpha = this.alpha;
                  } else {
                    alpha = this.alpha * texelAlpha >> 8;
                  }
                  if (shadowTexture) {
                    color = alpha << 24;
                  } else {
                    color = alpha << 24 | (color >> 16 & 0xff) * this.alpha << 8 & 0xff0000
                        | (color >> 8 & 0xff) * this.alpha & 0xff00 | (color & 0xff) * this.alpha >> 8;
                  }
                }
                if (this.materialMapper != null) {
                  color = this.materialMapper.mapIndex(color);
                }
                if (this.objectMapper != null) {
                  color = this.objectMapper.mapIndex(color);
                }
                if (shading != 0) {
                  if (shading == 1) {
                    float nx = this.spanValues[3];
                    float ny = this.spanValues[4];
                    float nz = this.spanValues[5];
                    // Shading mode 1 refines the scale each pixel with 2s/(1 + s²|n|²), whose
                    // fixed point is 1/|n|, so the normal length stays corrected as it drifts
                    // along the span.
                    normalScale = (normalScale + normalScale)
                        / (1.0F + normalScale * normalScale * (z * z * (nx * nx + ny * ny + nz * nz)));
                  }
                  float light = ambientLevel;
                  float diffuseTerm = this.spanValues[6] * z;
                  if (diffuseTerm > 0.0F) {
                    if (shading == 1) {
                      light += diffuseTerm * normalScale;
                    } else {
                      light += diffuseTerm;
                    }
                  }
                  // The light level is clamped to 0..255 and scales each colour channel by
                  // level/256.
                  int level = (int)light;
                  if (level > 255) {
                    level = 255;
                  }
                  if (level < 0) {
                    level = 0;
                  }
                  color = color & ~0xffffff | (color & 0xff) * level >> 8 | (color >> 8 & 0xff) * level & 0xff00
                      | (color >> 16 & 0xff) * level << 8 & 0xff0000;
                  if (specularOn) {
                    float highlight = 0.0F;
                    float shade = 0.0F;
                    float scale = z * normalScale;
                    for (int light2 = 0; light2 < MesonScene.this.sceneObjectCount; light2++) {
                      float term = this.spanValues[7 + light2] * scale - shininess;
                      if (term > 0.0F) {
                        highlight += this.lightIntensities[light2] * term * term;
                      }
                      if (sheenGain > 0.0F) {
                        float sheenTerm = term + sheenThreshold;
                        if (sheenTerm > 0.0F) {
                          shade += this.lightIntensities[light2] * sheenTerm * sheenTerm;
                        }
                      }
                    }
                    // Specular adds intensity·(term − shininess)² per light and sheen subtracts
                    // its own term. The boost adds to each channel and its magnitude to alpha,
                    // each clamped.
                    int boost = (int)(highlight * specularGain - shade * sheenGain);
                    if (this.objectAlpha != 255) {
                      boost = boost * this.objectAlpha >> 8;
                    }
                    int alpha = (color >>> 24) + (boost > 0 ? boost : -boost);
                    if (alpha > 255) {
                      alpha = 255;
                    }
                    int red = (0xff & color >> 16) + boost;
                    if (red > 255) {
                      red = 255;
                    } else if (red < 0) {
                      red = 0;
                    }
                    int green = (0xff & color >> 8) + boost;
                    if (green > 255) {
                      green = 255;
                    } else if (green < 0) {
                      green = 0;
                    }
                    int blue = (0xff & color) + boost;
                    if (blue > 255) {
                      blue = 255;
                    } else if (blue < 0) {
                      blue = 0;
                    }
                    color = alpha << 24 | red << 16 | green << 8 | blue;
                  }
                }
              }
            }
            if (color != 0) {
              // In wireframe mode the left outline pixels are brightened with a grey lift and the
              // right ones darkened to three quarters.
              if (MesonScene.this.wireFrame) {
                if (pixel <= outlineStart) {
                  int gray = color >>> 26;
                  color = color & ~0xffffff | (gray << 16 | gray << 8 | gray) + 3 * (color >> 2 & 0x3f3f3f);
                } else if (pixel >= outlineEnd) {
                  color = color & ~0xffffff | 3 * (color >> 2 & 0x3f3f3f);
                }
              }
              boolean storeDepth;
              // The shadow quad writes no depth unless some object is excluded from casting
              // shadows.
              if (shadowTexture && !MesonScene.this.hasTransparentShader) {
                storeDepth = false;
              } else if ((color & ~0xffffff) != -16777216) {
                int under = pixels[pixel];
                if ((under & ~0xffffff) != 0) {
                  int underAlpha = 255 - (under >>> 24);
                  int coverage = 255 - (color >>> 24);
                  color = 255 - (coverage * underAlpha >> 8) << 24
                      | (color >> 16 & 0xff) + (coverage * (under >> 16 & 0xff) >> 8) << 16
                      | (color >> 8 & 0xff) + (coverage * (under >> 8 & 0xff) >> 8) << 8
                      | (color & 0xff) + (coverage * (under & 0xff) >> 8);
                }
                storeDepth = writeDepth;
              } else {
                storeDepth = true;
                if (this.jitterPass && this.idMap != null) {
                  MesonScene.this.pixelStamp[pixel] = this.stamp;
                }
              }
              pixels[pixel] = color;
              if (storeDepth) {
                MesonScene.encodeDepthFor(MesonScene.this, depth, pixel, w);
                if (this.idMap != null) {
                  // The stored id is the face's object id, 65535 becoming the short -1, which
                  // readers mask with 0xFFFF.
                  this.idMap[pixel] = (short)(faceFlags >>> OBJECT_SHIFT);
                }
              }
            }
          }
          pixel++;
          advanceSpans();
        }
        return;
      }
    }

    /**
     * Advances every active channel by its x gradient for the next pixel, unrolled like stepEdges.
     */
    private final void advanceSpans()
    {
      switch (this.maxChannel) {
      case 9:
        this.spanValues[9] += this.gradientX[9];
      case 8:
        this.spanValues[8] += this.gradientX[8];
      case 7:
        this.spanValues[7] += this.gradientX[7];
      case 6:
        this.spanValues[6] += this.gradientX[6];
      case 5:
        this.spanValues[5] += this.gradientX[5];
      case 4:
        this.spanValues[4] += this.gradientX[4];
      case 3:
        this.spanValues[3] += this.gradientX[3];
      case 2:
        this.spanValues[2] += this.gradientX[2];
        if (this.minChannel == 2) break;
      case 1:
        this.spanValues[1] += this.gradientX[1];
      case 0:
        this.spanValues[0] += this.gradientX[0];
        break;
      default:
        for (int channel = this.minChannel; channel <= this.maxChannel; channel++)
          this.spanValues[channel] += this.gradientX[channel];
        break;
      }
    }

    /**
     * Averages the two jitter sub-passes for this band, keeping the first in pixels and the second
     * in pixelBuffer.
     */
    private final void blendPixels()
    {
      int[] pixels = this.pixels;
      int[] accumulated = MesonScene.this.pixelBuffer;

      int width = MesonScene.this.frameSize.width;
      int start = this.startRow * width;
      int end = this.endRow * width;

      for (int i = start; i < end; i++)
        pixels[i] = MesonScene.averagePixelOf(pixels[i], accumulated[i]);
    }
  }
}
