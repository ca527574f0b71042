package com.brivorio.meson.gl;

import com.jogamp.opengl.util.awt.TextRenderer;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.scene.MesonScene;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;
import javax.media.opengl.GL2;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;

import unnamed.DepthPeeler;
import unnamed.InstanceTracker;
import unnamed.LitNormalCubeMap;
import unnamed.SceneRenderable;
import unnamed.TransitionTarget;
import unnamed.ScreenCastEncoder;
import unnamed.ShaderProgram;
import unnamed.FrameBufferObject;
import unnamed.GpuTimer;
import unnamed.PixelCache;
import unnamed.RenderServer;
import unnamed.Displayable;
import unnamed.PresentationSettings;

public class MesonGLApplet extends MesonApplet implements PresentationSettings, GLEventListener, RasterGLHook, Displayable, TransitionTarget
{
	private static String cachedRendererName = null;

	private static boolean initialized = false;

	private static FrameBufferObject renderState;

	// 2D inspection mode (F11)
	private static boolean freezeMode = false;

	private static int globalCounter;

	private static float globalFactor = 0.0f;

	private Vector deferredEvents = new Vector();

	public static boolean DETECT_FAKE_ISDIRTY = false;

	public static boolean USE_COMMON_ELEMENT_ARRAY = true;

	private static boolean deferredMode = false;
	private static boolean autoRefresh = true;

	private int[] viewport = new int[1];

	public static boolean OM_CULLING = false;
	public static boolean RENDER_OPAQUE_ONLY = false;

	private static boolean debugMode = false;

	private static boolean debugTimingEnabled = true;

	public static boolean USE_LEPTON_SHADER = false;

	public static boolean TEST_NO_3D = false;
	public static boolean TEST_NO_2D = false;
	public static boolean ALLOW_FAST_RENDERING = false;
	public static boolean QQQ = false;

	private boolean resized = false;

	private static boolean asyncRender = false;

	private GLCapabilities capabilities;

	// Whether the "Show GPU Time" entry is offered
	private boolean gpuTimingAvailable = false;

	/**
	 * True only when the platform is neither Windows nor Mac. It gates the frequency readings in
	 * the HARDWARE section.
	 */
	public static boolean IS_OTHER_OS = !MesonGLApplet.IS_WINDOWS && !MesonGLApplet.IS_MAC;

	public static int SCREEN_CAST = 0;

	private static Vector screenCastHandlers = new Vector();

	private static int lastFrameIndex;

	public static boolean ENABLE_WHITEBOARD_MODE = false;

	private boolean cursorVisible = false;

	public static boolean USE_TOUCHEFFECT = false;

	private boolean gridMode = false;

	/**
	 * Values shown as TF Time, Radius, Dist Y and Intensity, in that index order.
	 */
	private int[] coarseSteps = {800, 60, 15, 2};

	public static boolean REFLECTION_BLUR = true;

	private static boolean lowResBlitEnabled = false;

	private float floorSize = 2.5f;

	/**
	 * Only indices 0 and 4 to 7 appear in the panel, as the glow rows.
	 */
	private float[] colorTable = {0.3f, 1.0f, 1.0f, 1.0f, 0.5f, 0.5f, 0.3f, 0.3f};

	public static boolean RENDER_ALPHA_ONLY = false;
	public static boolean DEPTH_PEELING = true;

	private DepthPeeler depthPeelLayers;

	public static int showGammaLayer = 0;

	private int indexCount;

	public static boolean XXX = false;

	private static boolean verboseLog = false;

	public float exposure = 1.0f;

	public float[] bgOverlay = {0.0f, 0.0f, 0.0f, 0.2f};

	public String glVendor;
	public boolean isAti;
	public String glRenderer;
	public String glVersion;
	public boolean hiddenLayers = false;
	public boolean fastShadowRequested = false;
	public boolean floorTextured = false;
	public boolean generateMipmaps = false;
	public boolean spareFlag = false;
	public boolean editMode = false;
	public boolean frameSkipped = false;

	public boolean debugTiming = false;
	public boolean gammaFlag = false;

	private GpuTimer cameraHelper;

	private boolean profilerGpuEnabled = false;

	private double gpuInitTime;
	private double shadowMapTime;
	private double reflectionTime;
	private double lastTime;
	private double gammaBlendTime;
	private double avgFrameGpu;
	private double sceneRenderTime;
	private double pre3DGpuTime;
	private double elapsedTime;
	private double lightAngleY;

	private int frameCounter2;

	private static int betaMode = 1;
	private static int defaultMode = 2;

	private double elapsedTime2;
	private double frameTimeAverage;
	private double gpuFrameAverage;
	private double renderTimeAverage;
	private double cpuAverage;
	private double gammaBlendAverage;
	private double cumulativeAverage;
	private double screencastAverage;

	private long lastTime2;

	public static int activeLightIndex;
	public static int actualBatchCount;

	public int fadeStep;
	public int lightStep;

	private boolean dirty;
	private boolean blurPass = false;

	private double fps;

	private boolean profilerOn = false;

	private int counter;

	private static float[][] gammaTable = new float[10][256];

	public boolean benchmarkingMode;

	private int benchmarkCountdown;

	private long benchmarkStart;

	private long benchmarkEnd;

	public int displayItemCount;

	public FastVector betaPasses = new FastVector(8, 8);

	public boolean asyncEnabled = false;

	public ShaderProgram glslShader;

	private ShaderProgram colorScheme;

	private long frameStartTime;

	public static int streamCount;
	public static int totalPixels;
	public static int renderedTextureCount;
	public static int totalRenderedTexturePixels;

	private double renderStartMicros;

	private double frameMicrosAverage;

	private int textX;
	private int textY;

	private int[] scissorBox = new int[4];

	private PrintStream htmlStatsStream;

	private ByteArrayOutputStream htmlStatsBuffer;

	private byte[] htmlStatsBytes;

	private boolean hideDetails;

	private boolean htmlMode;

	private boolean statModeOn;

	private boolean keyLabels;

	private int lastScreenCastCount = 0;

	private int cpuFreq;
	private int gpuFreqCurr;
	private int gpuFreqMax;
	private int hardwarePollCounter;

	private int paletteIndex = 3;
	private float[][] paletteColors = {{0.9f, 0.9f, 0.9f}, {1.0f, 0.0f, 0.0f}, {0.0f, 1.0f, 0.0f}, {0.0f, 0.0f, 1.0f}, {0.1f, 0.1f, 0.1f}};

	/**
	 * Created once per instance and reused for every panel draw.
	 */
	private TextRenderer textRenderer = new TextRenderer(new Font("Helvetica", Font.PLAIN,12) ); 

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

		if (MesonApplet.fastRenderingActive)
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
		if (fadeStep > 1000)
			drawTableRow(gl, "Rendered Poly Count", (int) Math.round(fadeStep / 100.0) * 100 + "");
		else
			drawTableRow(gl, "Rendered Poly Count", fadeStep + "");

		int c2 = lightStep;
		drawTableRow(gl, "Rendered Alpha Poly Count", " " + c2);

		if (MesonApplet.oskMode)
			drawTableRow(gl, "Triangle Batch Count", actualBatchCount + "/" + activeLightIndex);
		else
			drawTableRow(gl, "Triangle Batch Count", " " + activeLightIndex);

		if (this.profilerGpuEnabled)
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
            this.screencastAverage = Blackboard.mix(this.screencastAverage, this.lastTime2);
            drawTableRow(gl, "Screencasting Time", roundHundreds(this.screencastAverage) + " ms");
        }

        drawTableRow(gl, "Overhead Time", h + " ms");
        drawTableRow(gl, "TOTAL FRAME TIME", e + " ms");

        if (this.profilerGpuEnabled)
        {
        	double value;
            drawTableRow(gl, "GPU TIMING", "");

            value = pre3DGpuTime + elapsedTime + gpuInitTime;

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
        	drawTableRow(gl, "Fast Rendering", (MesonApplet.fastRenderingActive ? "Active" : (ALLOW_FAST_RENDERING ? "ON" : "OFF")));        	
            drawTableRow(gl, "Multi-sampling ", (asyncRender) ? "ON" : "OFF");
            drawTableRow(gl, "Glow (F6)", lowResBlitEnabled ? "ON" : "OFF");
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
            drawTableRow(gl, "Floor Reflection Max Y", this.exposure + "");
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
                drawTableRow(gl, "Whiteboard Mode (D)", this.cursorVisible ? "ON" : "OFF");
        }

        if (!this.isAti && !MesonApplet.oskMode)
        {
            if (this.gpuTimingAvailable)
            {
            	drawTableRow(gl, "Show GPU Time (G)", this.profilerGpuEnabled ? "ON" : "OFF");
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

            drawTableRow(gl, "CPU Frequency ", (int) (this.cpuFreq / 10000)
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
					NetworkInterface network = (NetworkInterface) faces.nextElement();

					Enumeration<InetAddress> addrs = network.getInetAddresses();
					while (addrs.hasMoreElements())
					{
						InetAddress addr = (InetAddress) addrs.nextElement();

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

        if (InstanceTracker.INSTANCE.isEnabled())
        {
            // Buffer and texture bytes are added first and then divided down to megabytes with
            // integer division.
            drawTableRow(gl,
                         "Used Graphic Memory",
                         (InstanceTracker.INSTANCE.getBufferBytes()
                                                   + InstanceTracker.INSTANCE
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
            this.htmlStatsBytes = htmlStatsBuffer.toByteArray();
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

}
