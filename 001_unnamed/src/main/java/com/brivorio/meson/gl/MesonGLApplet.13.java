package com.brivorio.meson.gl;

import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.StringPair;
import com.brivorio.meson.raster.MesonInputStream;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.raster.RasterGluon;
import com.brivorio.meson.scene.MesonScene;
import java.awt.Dimension;
import java.io.File;
import java.nio.FloatBuffer;
import java.util.Vector;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLEventListener;

import unnamed.PresentationSettings;
import unnamed.DepthPeeler;
import unnamed.GlowEffect;
import unnamed.GraphicMemoryTracker;
import unnamed.LitNormalCubeMap;
import unnamed.SceneRenderable;
import unnamed.RenderBatch;
import unnamed.TransitionTarget;
import unnamed.GLRenderContext;
import unnamed.DefaultPostShader;
import unnamed.ShaderProgram;
import unnamed.TouchRippleEffect;
import unnamed.FrameBufferObject;
import unnamed.GpuTimer;
import unnamed.KeyboardOverlay;
import unnamed.PdfViewer;
import unnamed.ControlLayout;
import unnamed.RenderServer;
import unnamed.Displayable;

public class MesonGLApplet extends MesonApplet implements PresentationSettings, 
                                                           GLEventListener, RasterGLHook,
                                                           Displayable, TransitionTarget
{
   private static String cachedRendererName   = null;
   public static boolean USE_SHADER_2D        = false;
   private static boolean initialized         = false;
   public static DefaultPostShader shader2D;
   public static boolean SHADOW_ON_MT         = false;
   private static FrameBufferObject renderState;
   private static boolean               freezeMode   = false;
   private static int                   frameCounter;
   private static float                 memoryScale  = 0.0f;
   private static float                 currentPassTime;
   private static float                 lightBlend;
   private Vector pendingRasters = new Vector<>();
   private Vector deferredEvents = new Vector<>();
   private static boolean               clipEnabled   = false;
   private static boolean               deferredMode  = false;
   private static boolean               autoRefresh   = true; 
   private static int                   frameIndex;
   private static boolean               batchOpen     = false;
   private int[] viewport                        = new int[1];
   private static boolean               debugMode     = false;
   private static float                 ambientLevel  = .2f;
   private float                alphaLevel;
   private float                lastSceneY;
   private float                cameraX;
   private float                cameraY;
   private float                cameraZ;
   private boolean              dragging;
   private static boolean       frameReady    = true;
   private static boolean       debugTimingEnabled  = true;
   public static boolean USE_LEPTON_SHADER   = false;
   public static boolean TEST_NO_3D          = false;
   private static GLRenderContext elapsedTimeTimer;
   private boolean              hasSceneFlag = false;
   private static boolean hasSceneAnimation  = false;
   private static boolean depthEnabledStatic = true;
   private static boolean debugOverlayEnabledStatic = true;
   private GLCapabilities capabilities;
   private GLAutoDrawable glDrawable;
   private FrameBufferObject bgShader;
   private FrameBufferObject backgroundProgram;
   private FrameBufferObject drawPending;
   private FrameBufferObject[] captureTargets = new FrameBufferObject[2];
   private FrameBufferObject activeProgram;
   private MesonScene activeScene;
   private int[] textureIds = new int[1];
   private StringPair floorShaderPair;
   private StringPair floorInvShaderPair;
   private StringPair fragmentShaderPair;
   private StringPair alphaShaderPair;
   private StringPair blurShaderPair;
   private boolean gammaPending              = false;
   private static boolean exporting          = false;
   private boolean overlayOnly               = false;
   private static ControlLayout controlLayout;
   private boolean layoutVisible;
   private KeyboardOverlay keyboardOverlay;
   private boolean keyboardVisible;
   public static boolean isMac               = System.getProperty("os.name").startsWith("Mac");
   public static boolean isWindows           = System.getProperty("os.name").startsWith("Windows");
   /**
    * Any system that is neither Mac nor Windows counts as Unix.
    */
   public static boolean isUnix              = !MesonGLApplet.isMac && !MesonGLApplet.isWindows;
   private boolean shaderDirty;
   private double lastGpuTime       = 0.0;
   private MesonGLWhiteboard whiteboard;
   private GLContext glContext;
   private boolean contextReady;
   private PdfViewer inputBlocker;
   private static RenderServer fboManager;
   private static Vector screenCastHandlers = new Vector<>();
   private static int      firstShadowIndex;
   private static int      lastFrameIndex;
   private static long     lastScreenCastSecond;
   private boolean alternateHandlerFlip;
   private boolean lightsChanged;
   private int gpuQueryCount;
   private MesonGLRemoteCursor remoteCursor;
   private boolean cursorVisible     = false;
   private static String lastPendingScene;
   private static FastVector timerCache = null;
   private static FastVector timerNames = null;
   private TouchRippleEffect[] touchEffects = new TouchRippleEffect[10];
   private boolean gridMode = false;
   private int[] coarseSteps     = {800, 60, 15, 2};
    public static boolean USE_BG_TEXTURE                = true;
    public static boolean REFLECTION_BLUR               = true;
    public static boolean RENDER_ALPHA_ONLY             = false;
    public static boolean SEPARATE_FLOOR_SHADER         = true;
    public static boolean DEPTH_PEELING                 = true;
    public static boolean DEPTH_PEELING_NOT_SUPPORTED   = false;
    public static boolean G80_GPU                       = false;
    public static boolean SEPARATE_GAMMA_SHADER         = true;
    public static int showGammaLayer                    = 0;
    public static boolean USE_VBO                  = true;
    public boolean vboInitialized = false;
    public int[] bufferIds;
    public boolean vboValid = false;   // vertex list is already uploaded
    public boolean frameModified;
    public int pendingWidth;
    public int pendingHeight;
    public float farPlaneBlend = 1.0f;
    public float cullDepth;
    public boolean isAti;
    public boolean hardwareMipmaps;
    public boolean hiddenLayers = false;
    public boolean fastShadowRequested = false;
    public boolean floorTextured = false;
    public float exposure = 1.0f;
    public boolean generateMipmaps = false;
    public boolean editMode = false;
    public boolean transitionActive = false;
    private GpuTimer gpuTimer;
    private boolean gpuTimerStarted = false;
    private double lastDrawMicros;
    private double lastFrameMicros;
    public static int activeLightIndex;
    public static int actualBatchCount;
    public int fadeStep;
    public int lightStep;
    private static float[][] lightHistogram = new float[10][256];
    public boolean benchmarkingMode;
    public GLAutoDrawable saveDrawable;
    public static final float[][] NORMALS;
    public ShaderProgram glslShader;
    private ShaderProgram floorShader;
    private boolean floorShaderInverted;
    private ShaderProgram gammaShader;
    private float[] lightLevels;
    public static final int[] BUFFER_ENUMS;

        // per-drawable rendering state
        class BatchState
        {
                public MesonScene     scene;
                public MesonRaster  raster;
                public RenderBatch     frameData;
                public SceneRenderable       drawable;
                public float            alpha;
                public MesonRaster shadowRaster;
                public float            cachedScale;
                public float[]          cachedMatrix;
                public int              vertexCount;
                public float[]          vertexData;
                public int              objectCount;
                public int[]            objectData;
                public int[]            drawOrder;
                public int              vertexFloatCount;
                public int              indexCapacity;
                /**
                 * Holds at most 1024 objects and 1024 materials.
                 */
                public ObjectRuntime[] objects = new ObjectRuntime[1024];
                public MaterialRuntime[] materials = new MaterialRuntime[1024];
                public int              objectTotal;
                public FloatBuffer vertexBuffer, normalBuffer, texBuffer;
                public int[]            indexBuffer;
                public int              lightCount;
                public float minScale;
                public boolean textureEnabled;
                public float maxScale, blendWeight, clipNear, aspect;
                public float[] clearColor = new float[4];

                public boolean depthPass = false;
                public boolean inBegin = false;
                public int passCount;
                public boolean lightingOn;
                public boolean cullingOn;
                public boolean frameDirty, clampS, clampT;
                public MesonRaster boundRaster;
                public TextureSlot boundTexture;
                public boolean colorMaterialOn;
                public float ambientScale=0, diffuseScale=0;
                private int boundTextureId = -1;
                private boolean hasNormals = false, dirty = false, hasTransparency = false;

                /**
                 * Draws one frame of this scene: animation, lights, shadows, reflection, floor,
                 * opaque objects and then the alpha layers. The steps must run in this order,
                 * since later ones rely on GL state set by earlier ones.
                 */
                public final void renderFrame(GL2 gl, float ox, float oy, int frameID)
                {
            if (USE_SHADER_2D)
               shader2D.begin();

            if (MesonApplet.animateRasters)
            {
               // evaluate the animated view rasters before drawing
               if (rasterGluon == null)
                  rasterGluon = new RasterGluon();
               long tick0 = 0, tick1 = 0, tick2 = 0;
               // Tick and raster timing are measured only in edit mode.
               if (editMode)
            	   tick0 = getTickStartClock( MesonGLApplet.this ).getTimeMicros();
               getTickSource( MesonGLApplet.this ).doTick();
               if (editMode)
               {
            	   tick1 = MesonGLApplet.this.getTimeMicros();
            	   Blackboard blackboard = getTickTimeTarget( MesonGLApplet.this );
            	   touchTickTime( MesonGLApplet.this );
            	   blackboard.tickTime = Blackboard.mix(getTickTimeSource( MesonGLApplet.this ).tickTime, tick1-tick0);
               }
               try
               {
               	  double m_frameStep = (Double)getGlobals( MesonGLApplet.this ).getGlobal( "Meson.frameStep", Double.class );
                  rasterGluon.rasterTick(getViewRaster( MesonGLApplet.this ), "Anim.3d_view", m_frameStep);
                  rasterGluon.rasterTick(getViewRasterT( MesonGLApplet.this ), "Anim.3d_viewT", m_frameStep);
               }
               catch (Exception exc)
               {
                  // A failed raster tick is printed and the frame is still drawn.
                  exc.printStackTrace();
               }
               if (editMode)
               {
                  tick2 = MesonGLApplet.this.getTimeMicros();
                  touchRasterTime( MesonGLApplet.this );
                  MesonRaster.rasterTime = Blackboard.mix(MesonRaster.rasterTime, tick2-tick1);
               }
               scene.update();
               // The view matrix is copied after scene.update, so the projection below uses this
               // frame's camera.
               cachedMatrix = MesonGLApplet.copyMatrix(scene.viewMatrix, cachedMatrix);
            }

            // Recomputed every frame. On Mac, VBOs are used only with hardwareMipmaps; elsewhere
            // they are used only when the GPU is not ATI.
            USE_VBO = (isMac && hardwareMipmaps) || (!isMac && !isAti);
            setRendering(MesonGLApplet.this, true);
            setRenderingScene(MesonGLApplet.this, scene); // the scene that is rendering this frame
            if (isRemoteSyncEnabled() && getRemoteSync() != null)
               getRemoteSync().setDirty(true);
            // Abandons the frame after the scene has been updated and marked as rendering. Nothing
            // below runs.
            if (isRenderSuspended( MesonGLApplet.this ))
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
            if ((isGlowEnabled() || REFLECTION_BLUR || shadowTextureMode) && generateMipmaps && !MesonApplet.leptonMode)
            {
               if (glslShader != null && glslShader.isActive()) 
                  glslShader.disable();
               if (getGlowEffect( MesonGLApplet.this ) == null)
                  setGlowEffect(MesonGLApplet.this, new GlowEffect(saveDrawable, getWidth(), getHeight()));
               // Glow parameters: [0] is the radius, and [6] and [7] are scaled by the raster
               // height. [4] and [5] place the centre as fractions of the raster size, offset by
               // ox and oy. [1] to [3] are the colour. With a raster height of 600 and [6] = 0.5,
               // the second radius value is 300.
               getGlowEffect( MesonGLApplet.this ).setRadius(getGlowParams( MesonGLApplet.this )[ 0 ], raster.getHeight() * getGlowParams( MesonGLApplet.this )[ 6 ], raster.getHeight()*getGlowParams( MesonGLApplet.this )[ 7 ]);
               getGlowEffect( MesonGLApplet.this ).setCenter(ox+raster.getWidth()*getGlowParams( MesonGLApplet.this )[ 4 ], oy+raster.getHeight()*getGlowParams( MesonGLApplet.this )[ 5 ]); 
               getGlowEffect( MesonGLApplet.this ).setColor(getGlowParams( MesonGLApplet.this )[ 1 ], getGlowParams( MesonGLApplet.this )[ 2 ], getGlowParams( MesonGLApplet.this )[ 3 ]);
               getGlowEffect( MesonGLApplet.this ).setTint(getGlowTint( MesonGLApplet.this ));
               // The glow is drawn only when it is enabled and parameters 0, 6 and 7 are all
               // nonzero.
               if (isGlowEnabled() && getGlowParams( MesonGLApplet.this )[ 0 ] != 0 && getGlowParams( MesonGLApplet.this )[ 0 ] != 0 && getGlowParams( MesonGLApplet.this )[ 6 ] != 0 && getGlowParams( MesonGLApplet.this )[ 7 ] != 0)
               {
                  getGlowEffect( MesonGLApplet.this ).render(gl, getWidth(), getHeight());
                  renderType = 1;
               }
            }
            // rebuild the floor shader when missing or when the shadow texture mode changed
            if (generateMipmaps && (getFloorShader( MesonGLApplet.this ) == null || 
              shadowTextureMode != isFloorShaderInverted( MesonGLApplet.this )))
            {
               setFloorShader(MesonGLApplet.this, new ShaderProgram(saveDrawable));
               if (!glslShader.getProperty("FRAGMENT_SHADER_FLOOR", "None").endsWith("None"))
               {
                  String floorFrag;
                  if (shadowTextureMode)
                  {
                     if (SHADOW_ON_MT && MesonApplet.leptonMode)
                        floorFrag = "shaders"+File.separator+"LeptonFragmentFloorInv.glsl";
                     else
                        floorFrag = "shaders"+File.separator+"MesonFragmentFloorInv.glsl";
                     setFloorShaderInverted(MesonGLApplet.this, true);
                  } else
                  {
                     floorFrag = "shaders"+File.separator+"MesonFragmentFloor.glsl";
                     setFloorShaderInverted(MesonGLApplet.this, false);
                  }
                  getFloorShader( MesonGLApplet.this ).setFragmentShader(floorFrag);
                  getFloorShader( MesonGLApplet.this ).compile();
                  getFloorShader( MesonGLApplet.this ).update();
                  getFloorShader( MesonGLApplet.this ).disable();
                  // A compiled floor shader always switches the separate floor path on.
                  SEPARATE_FLOOR_SHADER = true;
               }
            }

            if (USE_BG_TEXTURE && generateMipmaps && !MesonApplet.leptonMode)
            {
               saveBGtexture(gl);
            }
            // Idle time is the gap between the end of the last frame and the start of this draw.
            long drawTimeBegin = getDrawStartClock( MesonGLApplet.this ).getTimeMicros();
            setIdleTime(MesonGLApplet.this, drawTimeBegin - getLastFrameEndMicros( MesonGLApplet.this ) );
            // Skips all 3D drawing but still records the draw time and, in edit mode, the
            // statistics.
            if (TEST_NO_3D)
            {
               touchDrawTime( MesonGLApplet.this );
               setDrawTime(MesonGLApplet.this, Blackboard.mix(getDrawTime( MesonGLApplet.this ), getDrawEndClock( MesonGLApplet.this ).getTimeMicros()-getDrawStartMicros( MesonGLApplet.this )));
               if (editMode)
                  drawStatistics(MesonGLApplet.this, gl, passCount, scene);
               return;
            }

            // a pending key selects the number of beta passes
            if (getPendingPassKey( MesonGLApplet.this ) != (char) 255)
            {
               setBetaPassCount(getPendingPassKey( MesonGLApplet.this ) - '0');
               setPassCountChanged(MesonGLApplet.this, true);
               MesonScene.betaPasses = (getPendingPassKey( MesonGLApplet.this ) != '0');
               setPendingPassKey(MesonGLApplet.this, (char) 255);
            }

            // collect the GPU times of the previous frame
            if ( isGpuTimingActive( MesonGLApplet.this ) && isGpuTimingRequested( MesonGLApplet.this ) && G80_GPU)
            {
               touchInitGpuTime( MesonGLApplet.this );
               setInitGpuTime(MesonGLApplet.this, Blackboard.mix(getInitGpuTime( MesonGLApplet.this ), getGpuTimer( MesonGLApplet.this ).elapsed("initGPUTime")));
               touchShadowGpuTime( MesonGLApplet.this );
               setShadowGpuTime(MesonGLApplet.this, Blackboard.mix(getShadowGpuTime( MesonGLApplet.this ), getGpuTimer( MesonGLApplet.this ).elapsed("shadowGPUTime")));
               touchReflectionGpuTime( MesonGLApplet.this );
               setReflectionGpuTime(MesonGLApplet.this, Blackboard.mix(getReflectionGpuTime( MesonGLApplet.this ), getGpuTimer( MesonGLApplet.this ).elapsed("reflectionGPUTime")));
               touchFloorGpuTime( MesonGLApplet.this );
               setFloorGpuTime(MesonGLApplet.this, Blackboard.mix(getFloorGpuTime( MesonGLApplet.this ), getGpuTimer( MesonGLApplet.this ).elapsed("floorGPUTime")));
               touchGammaGpuTime( MesonGLApplet.this );   
               setGammaGpuTime(MesonGLApplet.this, Blackboard.mix(getGammaGpuTime( MesonGLApplet.this ), getGpuTimer( MesonGLApplet.this ).elapsed("gammaGPUTime")));
               touchBetaGpuTime( MesonGLApplet.this );
               setBetaGpuTime(MesonGLApplet.this, Blackboard.mix(getBetaGpuTime( MesonGLApplet.this ), getGpuTimer( MesonGLApplet.this ).elapsed("betaGPUTime")));
               touchAlphaGpuTime( MesonGLApplet.this );
               setAlphaGpuTime(MesonGLApplet.this, Blackboard.mix(getAlphaGpuTime( MesonGLApplet.this ), getGpuTimer( MesonGLApplet.this ).elapsed("alphaGPUTime")));
               touchSceneGpuTime( MesonGLApplet.this );
               setSceneGpuTime(MesonGLApplet.this, Blackboard.mix(getSceneGpuTime( MesonGLApplet.this ), getGpuTimer( MesonGLApplet.this ).elapsed("sceneGPUTime")));
               touchShow2DGpuTime( MesonGLApplet.this );
               setShow2DGpuTime(MesonGLApplet.this, Blackboard.mix(getShow2DGpuTime( MesonGLApplet.this ), getGpuTimer( MesonGLApplet.this ).elapsed("show2Dpost3DGPUTime")));
               touchScreenCastingGpuTime( MesonGLApplet.this );
               setScreenCastingGpuTime(MesonGLApplet.this, Blackboard.mix(getScreenCastingGpuTime( MesonGLApplet.this ), getGpuTimer( MesonGLApplet.this ).elapsed("screenCastingGPUTime")));
            }
            setGpuTimingActive(MesonGLApplet.this, (isGpuTimingRequested( MesonGLApplet.this ) && G80_GPU));
            if (isGpuTimingActive( MesonGLApplet.this ))
            {
               getGpuTimer( MesonGLApplet.this ).start("initGPUTime");
            }
            
            if (isGpuTimingActive( MesonGLApplet.this ))
            {
               // The pending flags are only set after glBeginQuery, so the query ids always exist
               // when a result is read here. Both results are fetched into slot 0 of the same
               // array.
               if (getQueryPending( MesonGLApplet.this )[ 0 ])
               {
                  gl.glGetQueryObjectiv(getQueryIds( MesonGLApplet.this )[ 0 ], GL2.GL_QUERY_RESULT, getQueryResult( MesonGLApplet.this ), 0);
                  setFirstQueryResult(MesonGLApplet.this, getQueryResult( MesonGLApplet.this )[ 0 ]);
               }
               if (getQueryPending( MesonGLApplet.this )[ 1 ])
               {
                  gl.glGetQueryObjectiv(getQueryIds( MesonGLApplet.this )[ 1 ], GL2.GL_QUERY_RESULT, getQueryResult( MesonGLApplet.this ), 0);
                  setSecondQueryResult(MesonGLApplet.this, getQueryResult( MesonGLApplet.this )[ 0 ]);
               }
            
               // With depth peeling the second result always comes from the peeler, overwriting
               // any value read above.
               if (DEPTH_PEELING)
               {
                  setSecondQueryResult(MesonGLApplet.this, getDepthPeeler( MesonGLApplet.this ).getQueryResult());
               }

               if (getQueryIds( MesonGLApplet.this ) == null)
               {
                  setQueryIds(MesonGLApplet.this, new int[2]);
                  gl.glGenQueries(2, getQueryIds( MesonGLApplet.this ), 0);
               }
               // This samples-passed query is ended once per frame. In the peeling path it ends
               // before the alpha layers are drawn. Otherwise it ends after all 3D drawing. Only
               // one query of this target can be active at a time.
               gl.glBeginQuery(GL2.GL_SAMPLES_PASSED, getQueryIds( MesonGLApplet.this )[ 0 ]);
               getQueryPending( MesonGLApplet.this )[ 0 ] = true;
               getQueryPending( MesonGLApplet.this )[ 1 ] = false;
            } else
            {
               getQueryPending( MesonGLApplet.this )[ 0 ] = false;
               getQueryPending( MesonGLApplet.this )[ 1 ] = false;
            }
            
            // The sort counter is only reset when there are no beta passes.
            if (passCount == 0 && isSortResetRequested( MesonGLApplet.this ))
               scene.sortCounter = 0;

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
            if (isAccelerationToggleRequested())
            {
               MesonScene.accelerationRequested = !MesonScene.accelerationRequested;
               MesonScene.accelerated = MesonScene.accelerationRequested;
               setAccelerationToggleRequested(false);
               scene.getRenderablePool().release(drawable);
               drawable = null;
            }
            // Depth peeling needs geometry acceleration, generateMipmaps, peeling support and a
            // G80 GPU. It also needs either no beta passes or MesonScene.multiPassPeeling. The
            // flag is decided anew each frame.
            if (MesonScene.accelerated) 
            {
               boolean flag = false;
               if (generateMipmaps && !DEPTH_PEELING_NOT_SUPPORTED)
               {
                  if (passCount == 0 || MesonScene.multiPassPeeling)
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
            if (getBuffersToDelete( MesonGLApplet.this ) != null && getBuffersToDelete( MesonGLApplet.this ).length > 0)
            {
               gl.glDeleteBuffers(getBuffersToDelete( MesonGLApplet.this ).length, getBuffersToDelete( MesonGLApplet.this ), 0);
               for (int k=0; k < getBuffersToDelete( MesonGLApplet.this ).length; k++)
                  GraphicMemoryTracker.instance.release(getBuffersToDelete( MesonGLApplet.this )[ k ]);
               setBuffersToDelete(MesonGLApplet.this, null);
            }
            if (MesonScene.accelerated && drawable == null)
            {
               drawable = new SceneRenderable(getGeometrySource( MesonGLApplet.this ), MesonGLApplet.this, this, scene, USE_VBO, generateMipmaps);                  
               // Without a G80 GPU, alpha triangles would need sorting, so acceleration is
               // switched off for both the current and the requested state. The drawable just
               // built stays assigned.
               if (passCount == 0 && !G80_GPU && drawable.getAlphaTriangleCount() > 0 && !MesonApplet.leptonMode)
               {
                  MesonScene.accelerated = false;
                  MesonScene.accelerationRequested = false;
                  DEPTH_PEELING = false;
                  System.err.println("Geometry Acceleration disabled due to the need to sort alpha triangles on non-G80 GPU");
               }
            }
            
            if (generateMipmaps && DEPTH_PEELING && (getDepthPeeler( MesonGLApplet.this ) == null) && drawable != null)
            {
               setDepthPeeler(MesonGLApplet.this, new DepthPeeler(MesonGLApplet.this, this, saveDrawable, getGpuTimer( MesonGLApplet.this )));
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
            // exposure differs from 1.
            if (exposure != 1)
               gl.glEnable(GL2.GL_NORMALIZE); // renormalize to account for scaling
            else
               gl.glDisable(GL2.GL_NORMALIZE);
            
            activeLightIndex = 0; actualBatchCount = 0; fadeStep = 0; lightStep  = 0;
            
            // Places the cull depth between the near and far planes. With near 1, far 101 and a
            // blend of 0.5, it lands at 51.
            cullDepth = MesonScene.nearPlane + farPlaneBlend * 
                           (MesonScene.farPlane-MesonScene.nearPlane); // scale the far plane
            
            int numShadowCasterLights = 0;
            
            if (generateMipmaps)
            {
               for (int r=0; r < frameData.lights.length; r++)
               {
                  if (frameData.lights[r].castsShadow)
                     numShadowCasterLights++;
               }
               if (SEPARATE_GAMMA_SHADER && DEPTH_PEELING)
               {
                  getGammaShader( MesonGLApplet.this ).setLightCount(numShadowCasterLights);
                  getGammaShader( MesonGLApplet.this ).update();
                  getGammaShader( MesonGLApplet.this ).disable();
               }
               glslShader.setLightCount(numShadowCasterLights);
               glslShader.update();
               setShadowCasterCount( MesonGLApplet.this, numShadowCasterLights );
            }
            
            Dimension dim = new Dimension();
            raster.getSize(dim);
            // The depth mask must be on before this clear, because glClear leaves the depth buffer
            // untouched while depth writes are masked off. The beta passes turn writes off, so a
            // frame that ended there would otherwise keep stale depth.
            gl.glViewport(0,0,getWidth(),getHeight());
            gl.glDepthMask(true);
            gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);
            MesonGLApplet.this.setupProjection(gl, (int) ox, (int) oy, dim.width, dim.height,
                                cachedMatrix, cachedScale);
            ambientScale = diffuseScale = 0;
            int mainLightCount = 0;
            float[] renormLevels = new float[MesonGLApplet.NORMALS.length];
            // shadow casting lights become directional lights, the others add to the ambient level
            if (MesonApplet.leptonMode && USE_LEPTON_SHADER)
            {
               LitNormalCubeMap.apply(gl, frameData.lights, frameData.lightDirections);
            } else
               for (int l=0; l < frameData.lights.length; l++)
               {
               if (frameData.lights[l].castsShadow)
               {
                  if (generateMipmaps && glslShader.isActive())
                  {
                     // Each light takes 6 floats in lightDirections, and only the first 3 are
                     // read. X and Y are negated and Z is not, the same as in the fixed-function
                     // branch below.
                     float dirX = -frameData.lightDirections[6*l   ];
                     float dirY = -frameData.lightDirections[6*l + 1];
                     float dirZ =  frameData.lightDirections[6*l + 2];
                     this.glslShader.setLight(getLightUniforms( MesonGLApplet.this ), mainLightCount, dirX, dirY, dirZ, frameData.lights[l].intensity);
                     // The gamma shader can only take uniforms while it is enabled. The main
                     // shader is switched off around that and re-enabled, so it stays the active
                     // program for the rest of the frame.
                     if (SEPARATE_GAMMA_SHADER && DEPTH_PEELING)
                     {
                        glslShader.disable();
                        getGammaShader( MesonGLApplet.this ).enable();
                        getGammaShader( MesonGLApplet.this ).setLight(getLightUniforms( MesonGLApplet.this ), mainLightCount, dirX, dirY, dirZ, frameData.lights[l].intensity);
                        getGammaShader( MesonGLApplet.this ).disable();
                        glslShader.enable();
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
                     float dirX = -frameData.lightDirections[offset   ];
                     float dirY = -frameData.lightDirections[offset + 1];
                     float dirZ =  frameData.lightDirections[offset + 2];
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
                        getGammaShader( MesonGLApplet.this ).addAmbient(frameData.lights[l].intensity);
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
            if (generateMipmaps && this.glslShader.isActive())
            {
               glslShader.setActiveLightCount(mainLightCount);
               if (SEPARATE_GAMMA_SHADER && DEPTH_PEELING)
               {
                  getGammaShader( MesonGLApplet.this ).setActiveLightCount(mainLightCount);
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
            textureEnabled     = false;
            hasNormals = dirty = hasTransparency = false;

            gl.glEnable(GL2.GL_DEPTH_TEST);
            
            setLightingState(gl, false, true); setCullingState(gl, false, true); setBlendState(gl, true); setColorMaterialState(gl, false, true);
            
            // without geometry acceleration the vertex arrays are bound here
            if (!MesonScene.accelerated)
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
                     gl.glBufferData(GL2.GL_ARRAY_BUFFER, vertexFloatCount << 2, vertexBuffer, GL2.GL_STATIC_DRAW);
                     vboValid = true;
                     GraphicMemoryTracker.instance.allocate(gl, bufferIds[0], vertexFloatCount << 2, getClass());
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
            if (isGpuTimingActive( MesonGLApplet.this ))
            {
               getGpuTimer( MesonGLApplet.this ).start("shadowGPUTime");
            }
            // The shadow pass needs a shader with shadow support and showGammaLayer 0. Otherwise
            // shadows are switched off, but the samplers still point at units 5 and 6.
            if (!USE_LEPTON_SHADER || SHADOW_ON_MT)
            {
            if ((hiddenLayers || fastShadowRequested) && generateMipmaps && glslShader.supportsShadows() && showGammaLayer == 0)
            {
               renderShadowPass(gl, ox, oy, dim);
            } else
            {
               if (glslShader != null)
               {
                  glslShader.setUniform("shadowEnabled", 0);
                  glslShader.setUniform("shadowMap", 5);
                  glslShader.setUniform("jitterMap", 6);
                  if (SEPARATE_FLOOR_SHADER)
                  {
                     getFloorShader( MesonGLApplet.this ).setUniform("shadowMap", 5);
                     getFloorShader( MesonGLApplet.this ).setUniform("jitterMap", 6);
                  }
               } 
            }
            }
            if (isWireframe( MesonGLApplet.this ))
               gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
            else
               gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
            
            if (isGpuTimingActive( MesonGLApplet.this ))
               getGpuTimer( MesonGLApplet.this ).start("reflectionGPUTime");
            if (isReflectionEnabled( MesonGLApplet.this ) || fastShadowRequested || floorTextured)
            {
               prepareFloor();
            }
            boolean invertFogMode = false;
            if (isReflectionEnabled( MesonGLApplet.this ) && showGammaLayer == 0)
               invertFogMode = renderReflection(gl);
            boolean shadowRendered = shadowTextureMode;
            if (!USE_LEPTON_SHADER)
               if (generateMipmaps && !shadowRendered)
               {
                  if (REFLECTION_BLUR && invertFogMode)
                     enableActiveTexture(gl);
               }

            if (isGpuTimingActive( MesonGLApplet.this ))
               getGpuTimer( MesonGLApplet.this ).start("floorGPUTime");
            if (!USE_LEPTON_SHADER || SHADOW_ON_MT)
            if (!hardwareMipmaps || SHADOW_ON_MT)
            {
               // The floor is drawn only when some floor feature is on, a shader exists and the
               // floor level is above -0.5.
               if ((fastShadowRequested || floorTextured || (isReflectionEnabled( MesonGLApplet.this ) && !shadowRendered && !MesonApplet.leptonMode)) && glslShader != null &&
                  generateMipmaps && (scene.floorLevel > -0.5f) &&
                  showGammaLayer == 0)
               {
                  if (!SEPARATE_FLOOR_SHADER && !SHADOW_ON_MT)
                  {
                     renderFloor(gl);
                  } else
                  {
                     renderSeparateFloor(gl);
                  }
               }
               if (generateMipmaps && shadowRendered)
               {
                  if (!hardwareMipmaps)
                     enableActiveTexture(gl);
               }
            }
            if (generateMipmaps && glslShader.isActive())
               glslShader.setUniform("shadowEnabled", (hiddenLayers ? 1 : 0));
            if (DEPTH_PEELING)
            {
               if (isGpuTimingActive( MesonGLApplet.this ))
               {
                  getGpuTimer( MesonGLApplet.this ).start("sceneGPUTime");
                  setGpuTimingActive(MesonGLApplet.this, isPeelTimingEnabled());
               }
               getGammaShader( MesonGLApplet.this ).setUniform("isFloorReflection", 0);
               if (showGammaLayer == 0)
               {
                  boolean floorInFront = isWireframe( MesonGLApplet.this );
                  if (!RENDER_ALPHA_ONLY)
                  {
                     renderObjects(gl, 0, 0, objectCount, floorInFront, false, true, false);
                  }
               }
               if (showGammaLayer > 0 && isWireframe( MesonGLApplet.this ))
               {
                  drawable.draw(gl, false, true, true, 1, false, glslShader, (generateMipmaps && glslShader.isActive()));
               }
               double gammaTicks0 = getGammaStartClock( MesonGLApplet.this ).getTimeMicros();
               if (isGpuTimingActive( MesonGLApplet.this ))
               {
                  getGpuTimer( MesonGLApplet.this ).start("gammaGPUTime");
               }
               // Ends the samples query before the alpha layers, so with peeling the count covers
               // the floor and the opaque objects only.
               if (isGpuTimingActive( MesonGLApplet.this ))
                  gl.glEndQuery(GL2.GL_SAMPLES_PASSED);
               if (drawable.getAlphaTriangleCount() > 0)
               {
                  if (!isWireframe( MesonGLApplet.this ))
                  {
                     setPeeling(MesonGLApplet.this, true);
                     // reallocate the peeler when the window size changed
                     if (getDepthPeeler( MesonGLApplet.this ).getWidth() != getWidth() || getDepthPeeler( MesonGLApplet.this ).getHeight() != getHeight())
                     {
                        getDepthPeeler( MesonGLApplet.this ).dispose(gl);
                        setDepthPeeler(MesonGLApplet.this, new DepthPeeler(MesonGLApplet.this, this, saveDrawable, getGpuTimer( MesonGLApplet.this )));
                     }
                     getDepthPeeler( MesonGLApplet.this ).render(drawable, (int) ox, (int) oy, dim, getWidth(), getHeight(), cachedMatrix, cachedScale, getGammaShader( MesonGLApplet.this )); 
                     setPeeling(MesonGLApplet.this, false);
                  } else
                  {
                     drawable.draw(gl, false, true, true, 1, false, glslShader, (generateMipmaps && glslShader.isActive()));
                  }
               } else
               {
                  // With no alpha triangles the peeler is reset and blending is enabled again.
                  getDepthPeeler( MesonGLApplet.this ).reset();
                  gl.glEnable(GL2.GL_BLEND);
               }
               if (isGpuTimingActive( MesonGLApplet.this ))
                  getGpuTimer( MesonGLApplet.this ).stop();
               touchGammaTime(MesonGLApplet.this);
               setGammaTime(MesonGLApplet.this, Blackboard.mix(getGammaTime(MesonGLApplet.this), getGammaEndClock( MesonGLApplet.this ).getTimeMicros()-gammaTicks0));
            } else
            {
               if (passCount > 0)
               {
                  if (isGpuTimingActive( MesonGLApplet.this ))
                  {
                     getGpuTimer( MesonGLApplet.this ).start("sceneGPUTime");
                     setGpuTimingActive(MesonGLApplet.this, isBetaTimingEnabled());
                  }
                  // -1 means no alpha object has been found.
                  setFirstAlphaIndex(MesonGLApplet.this, -1);
                  boolean floorInFront = MesonScene.accelerated;
                  if (RENDER_ALPHA_ONLY)
                  {
                     // find the first object with alpha
                     for (int alphaObjectIndex=0; alphaObjectIndex < objectCount; alphaObjectIndex++)
                     {
         			         final int index = drawOrder[ alphaObjectIndex ];
         			         // Bit 1 of the flags word at index+3 marks an object with alpha.
         			         // Objects are scanned in drawOrder, so the result is a position in
         			         // that order.
         			         final int alphaCheck = objectData[ index+3 ] & 3;
         			         if ((alphaCheck & 2) == 2)
         			         {
                           setFirstAlphaIndex(MesonGLApplet.this, alphaObjectIndex);
                           break;
                        }
                     }
                  } else 
                  {
                     renderObjects(gl, 0, 0, objectCount, false, false, floorInFront, false);
                  }
                  if (isGpuTimingActive( MesonGLApplet.this ))
                     getGpuTimer( MesonGLApplet.this ).start("betaGPUTime");
                  if (getFirstAlphaIndex( MesonGLApplet.this ) != -1 || MesonScene.accelerated)
                  {
                     double ticks0 = getBetaStartClock( MesonGLApplet.this ).getTimeMicros();
                     // With more than one beta pass, depth writes are off, so the transparent
                     // layers do not hide each other. They are switched back on after the loop.
                     if (passCount > 1)
                     {
                        gl.glDepthMask(false);
                     }
                     for (int i=1; i <= passCount; i++)
                     {
                     // Every beta pass starts with no texture assumed bound.
                     boundTextureId = -1;
                     renderObjects(gl, i, getFirstAlphaIndex( MesonGLApplet.this ), objectCount, true, false, true, true);
                     if (!MesonScene.accelerated)
                        flushTriangles(gl);
                     }
                     if (passCount > 1)
                     {
                        gl.glDepthMask(true);
                     }
                     touchBetaTime( MesonGLApplet.this );
                     setBetaTime(MesonGLApplet.this, Blackboard.mix(getBetaTime(MesonGLApplet.this), getBetaEndClock( MesonGLApplet.this ).getTimeMicros()-ticks0));
                  } else
                  {
                     gl.glEnable(GL2.GL_BLEND);
                  }
               } else
               {
                  if (isGpuTimingActive( MesonGLApplet.this ))
                  {
                     getGpuTimer( MesonGLApplet.this ).start("sceneGPUTime");
                     setGpuTimingActive(MesonGLApplet.this, isSolidTimingEnabled());
                  }
                  if (RENDER_ALPHA_ONLY)
                  {
                     // find the first object with alpha and draw from there
                     for (int alphaObjectIndex=0; alphaObjectIndex < objectCount; alphaObjectIndex++)
                     {
         			         final int index = drawOrder[ alphaObjectIndex ];
         			         final int alphaCheck = objectData[ index+3 ] & 3;
         			         if ((alphaCheck & 2) == 2)
         			         {
                           setFirstAlphaIndex(MesonGLApplet.this, alphaObjectIndex);
                           break;
                        }
                     }
                     renderObjects(gl, 0, getFirstAlphaIndex( MesonGLApplet.this ), objectCount, true, false, true, false);
                  } else
                  {
                     renderObjects(gl, 0, 0, objectCount, true, false, true, false);
                  }
            }
            }
            // Without acceleration, batched triangles must be flushed before the state below is
            // reset.
            if (!MesonScene.accelerated)
            {
               flushTriangles(gl);
            }
            // Restores the default GL state, so the 2D drawing after the 3D pass starts clean. The
            // active texture unit is left at 0.
            setLightingState(gl, false, true);
            setCullingState(gl, false, true);
            setBlendState(gl, true);
            setColorMaterialState(gl, false, true);
            gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
            gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL2.GL_DEPTH_TEST);
            gl.glDisable(GL2.GL_SCISSOR_TEST);
            setupViewport(gl);
            if (generateMipmaps)
            {
               glslShader.release();
               gl.glActiveTexture(GL2.GL_TEXTURE1);
               gl.glDisable(GL2.GL_TEXTURE_1D);
               gl.glActiveTexture(GL2.GL_TEXTURE0);
            }
            frameModified = false;

            if (isGpuTimingActive( MesonGLApplet.this ))
            {
               getGpuTimer( MesonGLApplet.this ).start("show2Dpost3DGPUTime");
            }
            setDrawEndMicros(MesonGLApplet.this, getDrawEndSource( MesonGLApplet.this ).getTimeMicros());
            // The peeling path has already ended the query, so it is only ended here when peeling
            // is off.
            if (isGpuTimingActive( MesonGLApplet.this ) && !DEPTH_PEELING)
               gl.glEndQuery(GL2.GL_SAMPLES_PASSED);

            // The stream latency is measured only once for each pending flag.
            if (MesonInputStream.latencyPending)
            {
               MesonInputStream.latencyPending = false;
               setStreamLatency(MesonGLApplet.this, getLatencyClock( MesonGLApplet.this ).getTimeMicros()-MesonInputStream.latencyStartMicros);
               if (getLatencyListener( MesonGLApplet.this ) != null)
               {
                  getLatencyListener( MesonGLApplet.this ).refresh();
               }
            }

            touchFrameTime( MesonGLApplet.this );
            setDrawTime(MesonGLApplet.this, Blackboard.mix( getDrawTime( MesonGLApplet.this ), getFrameEndClock( MesonGLApplet.this ).getTimeMicros()-getDrawStartMicros( MesonGLApplet.this )));
            if (editMode && !isStatisticsSuppressed())
            {
               drawStatistics(MesonGLApplet.this, gl, passCount, scene);
            }

            if (benchmarkingMode && scene != null)
            {
               if (!isBenchmarkStarted(MesonGLApplet.this))
                  setBenchmarkScene(MesonGLApplet.this, scene.getName());
               setBenchmarkStarted(MesonGLApplet.this, true);
               // The benchmark start time is set only on cycle 0 and only while it is still -1.
               if (getBenchmarkCycle(MesonGLApplet.this) == 0 && getBenchmarkStartMicros(MesonGLApplet.this) == -1L)
                  setBenchmarkStartMicros(MesonGLApplet.this, getBenchmarkClock( MesonGLApplet.this ).getTimeMicros());
            }
            // This matches the shader2D.begin call at the start of the frame.
            if (USE_SHADER_2D)
            {
               shader2D.end();
            }
                }
        }
}
