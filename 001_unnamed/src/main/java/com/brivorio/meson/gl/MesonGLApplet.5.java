package com.brivorio.meson.gl;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.Console;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.StringPair;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.scene.MesonScene;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.opengl.DebugGL2;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.TraceGL2;
import javax.media.opengl.awt.GLCanvas;

import unnamed.DefaultPostShader;
import unnamed.FrameBufferObject;
import unnamed.GLRenderContext;
import unnamed.GpuTimer;
import unnamed.KeyboardOverlay;
import unnamed.OcclusionProbe;
import unnamed.PdfViewer;
import unnamed.PresentationSettings;
import unnamed.ProjectorView;
import unnamed.RenderServer;
import unnamed.Displayable;
import unnamed.ControlLayout;
import unnamed.ShaderProgram;
import unnamed.TouchRippleEffect;
import unnamed.TransitionRenderer;
import unnamed.TransitionTarget;

/**
 * GL event listener for the applet canvas; display() builds each frame. It draws the 2D queue,
 * then overlays, the secondary monitor, screen casting and touch effects. Many flags are static,
 * so all instances share them.
 */
public class MesonGLApplet extends MesonApplet
	implements PresentationSettings, GLEventListener, RasterGLHook, Displayable, TransitionTarget  {

	private static String cachedRendererName = null;
	
	public static boolean USE_SHADER_2D = false;
	private static boolean initialized = false;
	public static DefaultPostShader shader2D;
	
	public static boolean SHADOW_ON_MT = false;

	private static FrameBufferObject renderState;
	public static boolean FAST_BLIT = false;
	
	private static boolean freezeMode = false;
	private static int frameCounter;
	private static float memoryScale = 0;
	private static float currentPassTime;
	private static float lightBlend;
	private Vector pendingRasters = new Vector();
	private Vector deferredEvents = new Vector();

	public static boolean USE_COMMON_ELEMENT_ARRAY = true;
	
	private static boolean clipEnabled = false;
	private static boolean deferredMode = false;
	private static boolean autoRefresh = true;
	private static int frameIndex;
	private float alphaLevel;
	private float cameraX;
	private float cameraY;
	private boolean dragging;
	private static boolean debugTimingEnabled = true;
	private static boolean debugKeyPressed;
	public static boolean ALLOW_FAST_RENDERING = false;
	private static GLRenderContext presentationHelper;
	private boolean resized = false;
	public boolean USE_MULTISAMPLED_FBO = false;
	private static boolean asyncRender = false;
	private static boolean debugOverlayEnabled = true;
	private static boolean depthEnabled = true;
	private GLCapabilities capabilities;
	private GLAutoDrawable drawable;
	private FrameBufferObject bgShader;
	private FrameBufferObject drawPending;
	private FrameBufferObject activeProgram;
	private MesonScene scene;
	private StringPair fragmentShaderPair;
	private StringPair alphaShaderPair;
	private StringPair blurShaderPair;
	private static boolean exporting = false;
	private boolean hasSceneAnimation = false;
	private static ControlLayout controlLayout;
	private KeyboardOverlay depthPeelShader;
	private boolean keyboardMissing;
	public static boolean IS_OTHER_OS = !MesonGLApplet.isMac && !MesonGLApplet.isWindows;
	public static boolean FORCE_PRESENTATION_TOOLS = false;
	private MesonGLWhiteboard whiteboard;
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
	private boolean alternateHandlerFlip;
	private boolean lightsChanged;
	private int gpuQueryCount;
	private MesonGLRemoteCursor remoteCursor;
	private boolean cursorVisible = false;
	private static String lastPendingScene;
	private static FastVector timerCache = null;
	public static boolean USE_TOUCHEFFECT = false;
	/**
	 * The render loop walks these slots from index 0 and stops at the first null, so filled slots
	 * must stay contiguous.
	 */
	private TouchRippleEffect[] touchEffects = new TouchRippleEffect[10];
	/**
	 * Touch effect settings, in order: fade millis, radius, minimum distance, maximum shift.
	 */
	private int[] coarseSteps = {800, 60, 15, 2};

	public static boolean USE_TRANSITIONS = true;
	private TransitionRenderer floorMesh;
	public static boolean REFLECTION_BLUR = true;
	public static boolean USE_SECONDARY_MONITOR = true;
	public static boolean USE_PRIMARY_AS_SECONDARY_MONITOR = false;
	public static boolean SECONDARY_MONITOR_ENABLED;
	public static boolean HAS_SECONDARY_MONITOR = false;
	public static boolean PREVENT_REMOTE_CONTROL_MODE = false;
	public static boolean SHARPEN = true;

	private MesonGLWhiteboard whiteboard2;
	private ProjectorView projector;
	private int secondaryWidth;
	private int secondaryHeight;

	private int lightElevation = 10;

	public static boolean REUSE_TEXTURES = true;
	public static boolean G80_GPU = false;
        
	// debugging
	public boolean debugGL = false;		// adds more native method checking in OpenGL
	public boolean traceGL = false;		// logs native method use in OpenGL
	public boolean clearedStencil;
	public boolean frameDirty = false;
	public boolean hiddenLayers = false;
	public boolean fastShadowRequested = false;
	public boolean floorTextured = false;
	public boolean generateMipmaps = false;
	public boolean editMode = false;
	public boolean frameSkipped = false;
	public boolean debugTiming = false;
	
	private GpuTimer cameraHelper;
	private boolean measureGpuTime = false;
	private boolean measurePre3DTime = false;
	private double avgFrameGpu;
	private double pre3DGpuTime;
	private double totalGpuTime;
	private double gpuIntervalAverage;
	private double lastGpuSampleTime;
	private long gpuSampleCount;
	private static int idleFrameCount = 0;
	private static int defaultMode = 2;
	private double frameTimeAverage;
	private double renderTimeAverage;
	private double lastIntervalMicros;
	private double cpuAverage;
	private double cumulativeAverage;
	private long frameStartMicros;
	private long accumulatedMicros;
	private long screenCastMicros;
	private long lastFrameMicros;
	private long currentFrameMicros;
	private boolean hasPixelAlphaFlag;
	private static float[][] gammaTable = new float[10][256];
	public GLAutoDrawable saveDrawable;
	public GLCanvas canvas;
	public FastVector renderQueue = new FastVector(128, 128);
	public int displayItemCount;
	public ShaderProgram glslShader;
	public String pendingCaptureName;
	private boolean whiteboardModeChanged = false;
	private boolean glInitialized = false;
	public FastVector deferredCommands = new FastVector(1024, 1024);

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
			setActualWhiteboardMode(glInitialized);
			whiteboardModeChanged = false;
		}

		if (hasSceneAnimation && (hasStencilOverlays() || fastShadowRequested || floorTextured)) {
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
		if (depthPeelShader == null && generateMipmaps && !keyboardMissing) {
			if (!new File("keyboard").exists()) {
				keyboardMissing = true;
			} else {
				depthPeelShader = new KeyboardOverlay(this, canvas, super.blackboard, fbo, getWidth(), getHeight(), !G80_GPU);
			}
		}

		if (MesonApplet.offscreen) {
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
		if (!MesonApplet.browserMode && super.suspended && !MesonApplet.offscreen) {
			super.needsRepaint = true;
			return;
		}
		if (USE_TRANSITIONS && generateMipmaps && floorMesh == null) {
			floorMesh = new TransitionRenderer(this, super.blackboard, fbo, getWidth(), getHeight());
			Console.setTransitionHandler(this);
		}

		// The previous frame's query result is read before start() reuses the same key for this
		// frame.
		if (measureGpuTime && measurePre3DTime && G80_GPU && cameraHelper != null) {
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
			((RasterTexture) deferredCommands.get(i)).release(gl);
		}
		deferredCommands.clear();

		if (inputBlocker == null && IS_OTHER_OS) {
			inputBlocker = new PdfViewer(this, super.blackboard, fbo, canvas);
		}
		// The viewport setup and the queue draw both hold the blackboard monitor.
		synchronized (super.blackboard) {
			setupViewport(gl);

			if (USE_SHADER_2D) {
				shader2D.activate();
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
					if (sprite.raster.imageHasAlpha()) {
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

		if (inputBlocker != null && inputBlocker.isOpen()) {
			if (!MesonApplet.presenting && inputBlocker.isCloseRequested()) {
				super.blackboard.invoke("Meson.screenTransition", "pdfTransitionFrom");
			}
			// While presenting, the PDF view uses the presented size rather than the canvas size.
			if (MesonApplet.presenting) {
				inputBlocker.display(gl, presentedWidth(true),
						presentedHeight(true), timerCache, super.interactionMode, exporting);
			} else {
				inputBlocker.display(gl, getWidth(), getHeight(), timerCache, super.interactionMode, exporting);
			}
			super.needsRepaint = true;
			repaint();
			if (exporting) {
				controlLayout.setReversed(true);
			}
		}

		if (USE_MULTISAMPLED_FBO && asyncRender) {
			if (FAST_BLIT) {
				bgShader.blitToScreen(gl, drawPending.framebufferId);
			} else {
				bgShader.blitToScreen(gl, drawPending.framebufferId);
				int w = drawPending.getTextureId(0);
				glslShader.deactivate();
				gl.glDrawBuffer(GL2.GL_BACK);
				gl.glDisable(GL2.GL_BLEND);
				gl.glColor4f(1, 1, 1, 1);
				renderTextureRotated(gl, w, 0.0);
				gl.glEnable(GL2.GL_BLEND);
			}
			// Restores the draw target changed when the multisampled FBO was bound above.
			BACK_BUFFER = GL2.GL_BACK;
		}

		if (USE_TRANSITIONS && (floorMesh != null) && floorMesh.isRunning() && !MesonApplet.presenting) {
			if (glslShader != null) {
				glslShader.deactivate();
			}
			floorMesh.renderAll(getWidth(), getHeight());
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
		if (!cursorVisible) {
			lastPendingScene = null;
		}
		if (FORCE_PRESENTATION_TOOLS && !SECONDARY_MONITOR_ENABLED && !MesonApplet.offscreen && SCREEN_CAST <= 1) {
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
			if (cursorVisible) {
				wb = whiteboard2;
			}
			int wbWidth = getWidth();
			int wbHeight = getHeight();
			if (cursorVisible && timerCache != null && timerCache.size() > 0) {
				wb.setSelectionRects(timerCache);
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
				if (cursorVisible && timerCache != null && timerCache.size() > 0) {
					whiteboard2.setSelectionRects(timerCache);
				}
				whiteboard2.renderFrame(secondaryWidth, secondaryHeight, true, false);
			}
			if (whiteboard2 != null && (SCREEN_CAST == 4)) {
				whiteboard2.renderFrame(secondaryWidth, secondaryHeight, false, false);
				whiteboard2.renderFrame(secondaryWidth, secondaryHeight, false, true);
			}
			if (HAS_SECONDARY_MONITOR || (SCREEN_CAST != 1)) {
				projector.setSharpenEnabled(SHARPEN);
				projector.setAutoHideDelay(lightElevation);
				if (MesonApplet.presenting && inputBlocker != null
						&& inputBlocker.isOpen()) {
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
		if ((projector == null) && (cursorVisible || (SCREEN_CAST >= 2))) {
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
			if (cursorVisible && timerCache != null && timerCache.size() > 0) {
				whiteboard2.setSelectionRects(timerCache);
			}
			whiteboard2.renderFrame(wbWidth, wbHeight, true, false);
			whiteboard2.renderFrame(wbWidth, wbHeight, false, false);
			whiteboard2.renderFrame(wbWidth, wbHeight, false, true);
		}
		if (cursorVisible && timerCache != null && timerCache.size() > 0) {
			gl.glDisable(GL2.GL_STENCIL_TEST);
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
				projector.isReady();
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
			if (MesonApplet.presenting && (inputBlocker != null)
					&& inputBlocker.isOpen()) {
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
						anyRendered |= ((RenderServer) screenCastHandlers.elementAt(i)).castFrame(streamWidth, streamHeight, projector, SCREEN_CAST == 2,
								cursorVisible, i, screenCastHandlers.size());
					}
				}
				screenCastMicros = super.blackboard.getTimeMicros() - screenCastMicros;
			}
			if (!MesonApplet.offscreen) {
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
		if ((USE_TOUCHEFFECT && generateMipmaps && (touchEffects[0] == null)) && !MesonApplet.offscreen) {
			touchEffects[0] = new TouchRippleEffect(0, super.blackboard, fbo,
					getWidth(), getHeight());
			if (!MesonApplet.multiTouch) {
				canvas.addMouseListener(touchEffects[0]);
				canvas.addMouseMotionListener(touchEffects[0]);
			}
		}
		if (USE_TOUCHEFFECT && !cursorVisible && !MesonApplet.presenting
				&& (touchEffects[0] != null)
				&& ((projector == null) || !projector.isDrawing())
				&& !MesonApplet.offscreen
				&& ((depthPeelShader == null) || !depthPeelShader
						.isActive())) {
			for (int i = 0; touchEffects[i] != null; i++) {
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

		if (measureGpuTime || (MesonApplet.offscreen && SHOW_TOTAL_GPU_TIME && (cameraHelper != null))) {
			cameraHelper.stop();
		}
		if (depthPeelShader != null) {

			depthPeelShader.render(getWidth(), getHeight(), super.interactionMode);
			if (depthPeelShader.isActive()) {
				super.needsRepaint = true;
			}
		}
		if (editMode && (((inputBlocker != null) && inputBlocker.isOpen()) || cursorVisible || !frameSkipped)) {
			drawStats(gl, 0, null);
		}

		if (pendingCaptureName != null) {
			saveCapture();
		}
		if (exporting && !hasSceneAnimation && (inputBlocker != null)
				&& !inputBlocker.isOpen() && (controlLayout != null)) {
			controlLayout.setForward(false);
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
}
