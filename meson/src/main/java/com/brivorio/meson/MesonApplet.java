package com.brivorio.meson;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.opengl.GLProfile;

import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.raster.MesonRaster;

import unnamed.AppEventHandler;

/**
The player: an applet that holds the Blackboard, loads the core script, creates its Applet and
Display instances, starts the gluons and the Data.Model that loads the presentation (applet
parameter <code>url</code>), then ticks the Blackboard and shows the Display about 60 times a
second. Mouse and key events go to the Display's slots. <code>main</code> hosts it in a window.
*/

public class MesonApplet extends Applet implements MouseListener, MouseMotionListener, KeyListener, FocusListener
{
	/** the gluons, by class name, started in this order; the Raster gluon first **/
	private static final String[] GLUONS = {
		"com.brivorio.meson.raster.RasterGluon",
		"com.brivorio.meson.string.StringGluon",
		"com.brivorio.meson.dictionary.DictionaryGluon",
		"com.brivorio.meson.scene.SceneGluon",
		"com.brivorio.meson.filter.FilterGluon",
		"com.brivorio.meson.spline.SplineGluon",
		"com.brivorio.meson.movie.MovieGluon",
		"com.brivorio.meson.search.SearchGluon",
		"com.brivorio.meson.qr.QRGluon",
		"com.brivorio.meson.barcode.BarcodeGluon",
		"com.brivorio.meson.capture.CaptureGluon",
		"com.brivorio.meson.kvm.KVMGluon",
		"com.brivorio.meson.quicktime.QuicktimeGluon",
		"com.brivorio.meson.Console",
	};

	// mode flags, set by the host before init
	public static boolean headless, offscreen, browserMode, restricted, audioDenied, multiTouch, presenting,
		presenterMode, penHidden, shadowsDisabled, skipUpdate, fullscreenDisabled, fullFrameMode,
		directEventDispatch, secondGenHardware, fastRendering, oskMode,
		screenCastOverHttp, hardwareAccel, animateRasters, forceShadowTexture, leptonMode, compactMode,
		directShaderSwitch, fboSupported, rgbaTextures, betaPassToggle, remoteControl, remoteMode,
		hasStreamingSound, fastClient, monoSplitClient, useSoundServer, forceLocalSound, registerSoundServer,
		skipRepeatedFrames, singlePortMode, httpOnly, reloadVideo, remoteCommandReceived,
		streamDeviceNative, clientResolution, clientResolutionApplied, iPadClient, androidClient, httpTunnel,
		httpMode, useHttpServer, mjpegOnly, pdfMode, resetRequested, mjpegStreaming, rgbFrames, pdfEnabled,
		zoomRectEnabled, mtMode, safeMode, seeThrough, disableScreenRects, tuioEnabled, needsRGBA,
		disableIdleTimeout, suppressOverlay, holdRepeatDisabled, useTexture2D, readFromBackBuffer,
		restoreDrawBuffer, rotateInput, leftButtonSwapped;
	/** true in a browser; the start sets it false **/
	public static boolean runningAsApplet = true;
	public static boolean useBlackboard = true;
	public static int offscreenWidth, offscreenHeight, screenCastHandlerCount, clientCount, clientWidth, clientHeight;
	/** seconds **/
	public static long headlessTimeout;
	public static Cursor presenterCursor;
	public static Object soundServer;
	public static String lastAction, pendingLogMessage, videoStreamUrl, clientVersion;

	/** set when something needs another frame at once; cleared at each frame **/
	private static boolean busy;
	/** documents handed on by the AppEventHandler **/
	private static final Vector openFiles = new Vector();

	public Blackboard blackboard;
	/** this applet's script instance, "Applet.Primary"; its Display is "Display.Primary" **/
	public String instanceName = "Applet.Primary";
	public int width, height;
	/** when the frame loop began waiting for the first update, -1 once it came **/
	public long startTime = -1;
	public boolean redrawNeeded, repaintPending, needsRepaint, suspended, acceleratedMode, emulateHD, pdfPending;
	/** display rotation in degrees (0, 90 or -90), from the instance's .twist **/
	public double screenRotation;
	/** set by the host: sprites wait for initialization; the GL context is shared (front buffer and swap interval left alone) **/
	public boolean staticMode, sharedContext;
	/** set by the host: the 1024x576 layout is drawn at 1920x1080 **/
	public boolean fullHdOutput;
	/** set by the host: contentSize is fitted into the render size and centred; the box the output takes **/
	public boolean letterbox;
	public Dimension contentSize;
	public int letterboxX, letterboxY, letterboxWidth, letterboxHeight;
	public float letterboxScale = 1;

	private String displayName;
	private Gluon[] gluons;
	private Thread ticker;

	public static boolean appletIsIdle()
	{
		return !busy;
	}

	public static void appletSetBusy()
	{
		busy = true;
	}

	public static boolean isApplet()
	{
		return runningAsApplet;
	}

	public static boolean isArrayReuseDisabled()
	{
		return false;
	}

	/** a JVM before 1.4, without availableProcessors and mipmaps **/
	public static boolean isLegacyVm()
	{
		String version = System.getProperty("java.version");
		return version.startsWith("1.0") || version.startsWith("1.1") || version.startsWith("1.2") || version.startsWith("1.3");
	}

	/** the player runs on desktop JVMs only **/
	public static boolean isMobile()
	{
		return false;
	}

	public static boolean isTablet()
	{
		return false;
	}

	public void init()
	{
		super.init();
		width = getWidth();
		height = getHeight();
		displayName = "Display" + instanceName.substring(6);
		blackboard = new Blackboard();
		try
		{
			blackboard.load("Meson", MesonApplet.class.getResourceAsStream("meson.txt"));
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		URL base = getDocumentBase();
		blackboard.setGlobal("Meson.documentBase", base == null ? new File("").toURI().toString() : base.toString());
		blackboard.load("Meson Applet", "new " + instanceName);
		blackboard.setGlobal(instanceName + ".width", new Double(width));
		blackboard.setGlobal(instanceName + ".height", new Double(height));
		blackboard.setGlobal(instanceName + ".javaApplet", this);

		gluons = new Gluon[GLUONS.length];
		for (int i = 0; i < GLUONS.length; i++)
		{
			try
			{
				gluons[i] = (Gluon)Class.forName(GLUONS[i]).getDeclaredConstructor().newInstance();
				gluons[i].init(blackboard);
			}
			catch (ClassNotFoundException ex)
			{
				// not in this build
				gluons[i] = null;
			}
			catch (Throwable ex)
			{
				System.err.println("Unable to start " + GLUONS[i] + ": " + ex);
				gluons[i] = null;
			}
		}
		// The Raster gluon has given the Display its size; making it now gives it its raster.
		blackboard.load("Meson Applet", "new " + displayName + "\nnew Data.Model");
		if (multiTouch) new TUIO().setup(blackboard, "Primary", false);
		String url = getParameter("url");
		blackboard.setGlobal("Data.Model.url", url == null ? "" : url);

		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		addFocusListener(this);
	}

	public void start()
	{
		startTime = System.currentTimeMillis();
		ticker = new Thread("Meson Frames")
		{
			public void run()
			{
				while (ticker == this)
				{
					repaintPending = true;
					repaint();
					if (startTime != -1 && System.currentTimeMillis() - startTime > 5000)
					{
						startTime = -1;
						updateNotReached();
					}
					while (!openFiles.isEmpty()) openDocument((String)openFiles.remove(0));
					try
					{
						Thread.sleep(16);
					}
					catch (InterruptedException ex)
					{
						return;
					}
				}
			}
		};
		ticker.start();
	}

	public void stop()
	{
		ticker = null;
	}

	public void destroy()
	{
		ticker = null;
		for (int i = gluons.length - 1; i >= 0; i--)
		{
			if (gluons[i] != null) gluons[i].destroy(blackboard);
		}
	}

	/**
	One frame: ticks the Blackboard and has the Display draw itself; with a Graphics (the software
	path) its picture, the Applet's javaImage, is painted on it.
	*/
	public void update(Graphics g)
	{
		startTime = -1;
		repaintPending = false;
		busy = false;
		blackboard.doTick();
		screenRotation = ((Double)blackboard.getGlobal(instanceName + ".twist", Double.class)).doubleValue();
		blackboard.invoke(displayName + ".paint", "");
		if (g != null)
		{
			Image image = (Image)blackboard.getGlobal(instanceName + ".javaImage", Image.class);
			if (image != null) g.drawImage(image, 0, 0, null);
		}
	}

	/**
	The size the output is drawn at: with full set and fullHdOutput, 1920x1080 (1080x1920 rotated),
	else the applet's size.
	*/
	public Dimension getRenderSize(boolean full)
	{
		if (full && fullHdOutput) return screenRotation == 0 ? new Dimension(1920, 1080) : new Dimension(1080, 1920);
		return getSize();
	}

	public int presentedWidth(boolean full)
	{
		return getRenderSize(full).width;
	}

	public int presentedHeight(boolean full)
	{
		return getRenderSize(full).height;
	}

	/** narrower than 800 pixels, the width below which the player treats a display as small **/
	public boolean isSmallSurface()
	{
		return getWidth() < 800;
	}

	/** with now, the next frame is drawn at once (through the event thread), not at the frame loop's next tick **/
	public void renderNow(boolean now)
	{
		if (now) repaint();
	}

	/** the accelerated path was not reached; the software path goes on **/
	public void updateNotReached()
	{
	}

	/** shows a PDF document; this player has no PDF viewer **/
	public boolean openPDF(String name)
	{
		return false;
	}

	/** a PDF goes to openPDF, anything else replaces the presentation of Data.Model **/
	private void openDocument(String path)
	{
		if (openPDF(path)) return;
		synchronized (blackboard)
		{
			blackboard.setGlobal("Data.Model.url", new File(path).toURI().toString());
			blackboard.setGlobal("Data.Model.reset", "true");
		}
	}

	public void invokeMethod(Method method, Object target, Object[] args) throws Exception
	{
		blackboard.invokeAWT(method, target, args);
	}

	private void mouseAt(MouseEvent event)
	{
		blackboard.setGlobal(displayName + ".mouseX", new Double(event.getX()));
		blackboard.setGlobal(displayName + ".mouseY", new Double(event.getY()));
	}

	public void mousePressed(MouseEvent event)
	{
		mouseAt(event);
		blackboard.setGlobal(displayName + ".press", "true");
	}

	public void mouseReleased(MouseEvent event)
	{
		mouseAt(event);
		blackboard.setGlobal(displayName + ".press", "false");
	}

	public void mouseDragged(MouseEvent event)
	{
		mouseAt(event);
	}

	public void mouseMoved(MouseEvent event)
	{
		mouseAt(event);
	}

	public void mouseClicked(MouseEvent event)
	{
	}

	public void mouseEntered(MouseEvent event)
	{
	}

	public void mouseExited(MouseEvent event)
	{
	}

	/** the typed character goes to the Display's .key **/
	public void keyTyped(KeyEvent event)
	{
		blackboard.setGlobal(displayName + ".key", String.valueOf(event.getKeyChar()));
	}

	public void keyPressed(KeyEvent event)
	{
	}

	public void keyReleased(KeyEvent event)
	{
	}

	public void focusGained(FocusEvent event)
	{
	}

	public void focusLost(FocusEvent event)
	{
	}

	/**
	The start: shows the player, drawn with OpenGL (MesonGLApplet), in an 800x600 window, the way a
	browser hosted it, with the current folder as document base. The presentation is the first document named on the command line (a
	.meson or .txt script, or a .jar or .zip of content); documents opened later replace it.
	*/
	public static void main(String[] args) throws Exception
	{
		System.setProperty("jogl.disable.openglcore", "true");
		runningAsApplet = false;
		// start settings: each mode flag a host set before init is read from the system property meson.<flag>
		multiTouch = Boolean.getBoolean("meson.multiTouch");
		skipRepeatedFrames = Boolean.getBoolean("meson.skipRepeatedFrames");
		headless = Boolean.getBoolean("meson.headless");
		offscreenWidth = Integer.getInteger("meson.offscreenWidth", 800).intValue();
		offscreenHeight = Integer.getInteger("meson.offscreenHeight", 600).intValue();
		Console.screencastPort = Integer.getInteger("meson.screencastPort", 0).intValue();
		useHttpServer = Boolean.getBoolean("meson.useHttpServer");
		singlePortMode = Boolean.getBoolean("meson.singlePortMode");
		headlessTimeout = Long.getLong("meson.headlessTimeout", 60).longValue();
		videoStreamUrl = System.getProperty("meson.videoStreamUrl");
		useSoundServer = Boolean.getBoolean("meson.useSoundServer");
		clientCount = Integer.getInteger("meson.clientCount", 1).intValue();
		AppEventHandler documents = new AppEventHandler(openFiles);
		for (int i = 0; i < args.length; i++) documents.handleOpenFile(new File(args[i]));

		final Hashtable parameters = new Hashtable();
		if (!openFiles.isEmpty()) parameters.put("url", new File((String)openFiles.remove(0)).toURI().toString());
		final URL base = new File("").getAbsoluteFile().toURI().toURL();
		// the OpenGL renderer where GL2 can be had, else the software raster
		final MesonApplet applet = GLProfile.isAvailable(GLProfile.GL2) ? new MesonGLApplet() : new MesonApplet();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return (String)parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int w, int h) { applet.setSize(w, h); }
		});
		if (applet instanceof MesonGLApplet) settings((MesonGLApplet)applet);
		// headless, the frames are drawn into a pbuffer of the offscreen size, the applet's size
		applet.setPreferredSize(headless ? new Dimension(offscreenWidth, offscreenHeight) : new Dimension(800, 600));
		final Frame frame = new Frame("Meson");
		frame.add(applet);
		frame.pack();
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		applet.init();
		// init turns texture reuse off for narrow displays and little GPU memory; the setting comes after
		if (applet instanceof MesonGLApplet && System.getProperty("meson.textureReuse") != null) ((MesonGLApplet)applet).enableTextureReuse(Boolean.getBoolean("meson.textureReuse"));
		applet.start();
		applet.requestFocus();
		// the first frame drawn after the presentation has loaded (30 s at most) is written to this PNG file
		String capture = System.getProperty("meson.screenCapture");
		for (int i = 0; capture != null && i < 600 && !loaded(applet.blackboard); i++) Thread.sleep(50);
		if (capture != null) MesonGLApplet.initiateScreenCapture(capture);
	}

	/** every Data instance has loaded (or failed), and every Image has its picture **/
	private static boolean loaded(Blackboard bb)
	{
		synchronized (bb)
		{
			FastVector data = bb.getInstances("Data");
			for (int i = 0; data != null && i < data.size(); i++)
			{
				Object state = bb.getGlobal(data.get(i) + ".state", String.class);
				if (state != "_CLOSED" && state != "_FAILED") return false;
			}
			FastVector images = bb.getInstances("Image");
			for (int i = 0; images != null && i < images.size(); i++)
			{
				MesonRaster raster = (MesonRaster)bb.getGlobal(images.get(i) + ".javaRaster", MesonRaster.class);
				if (bb.getGlobal(images.get(i) + ".file", String.class) != "" && (raster == null || !raster.completelyLoaded())) return false;
			}
			return true;
		}
	}

	/** the start settings of the GL renderer, what a host set through PresentationSettings: each from meson.<setting> **/
	private static void settings(MesonGLApplet gl)
	{
		String v;
		if (Boolean.getBoolean("meson.initiallyUnaccelerated")) gl.setInitiallyUnaccelerated();
		if ((v = System.getProperty("meson.FSAA")) != null) gl.setFSAA(Integer.parseInt(v));
		if ((v = System.getProperty("meson.enableShader")) != null) gl.setEnableShader(v.equals("true"));
		if ((v = System.getProperty("meson.async")) != null) gl.setAsync(v.equals("true"));
		if ((v = System.getProperty("meson.headlessPresenterMode")) != null) gl.setHeadlessPresenterMode(v.equals("true"));
		if ((v = System.getProperty("meson.useSecondaryMonitor")) != null) gl.setUseSecondaryMonitor(v.equals("true"));
		if ((v = System.getProperty("meson.enableFloorReflection")) != null) gl.setEnableFloorReflection(v.equals("true"));
		if ((v = System.getProperty("meson.enableReflectionBlur")) != null) gl.setEnableReflectionBlur(v.equals("true"));
		if ((v = System.getProperty("meson.floorReflectionColor")) != null) gl.setFloorReflectionColor(v);
		if ((v = System.getProperty("meson.floorReflectionFadeRange")) != null) gl.setFloorReflectionFadeRange(Float.parseFloat(v.split(",")[0]), Float.parseFloat(v.split(",")[1]));
		if ((v = System.getProperty("meson.enableGlow")) != null) gl.setEnableGlow(v.equals("true"));
		if ((v = System.getProperty("meson.glow")) != null) gl.setGlow(numbers(v));
		if ((v = System.getProperty("meson.touchFeedback")) != null) gl.setTouchFeedback(v.intern());
		if ((v = System.getProperty("meson.presentationAutoHideDelay")) != null) gl.setPresentationAutoHideDelay(Integer.parseInt(v));
		if ((v = System.getProperty("meson.emulateHD")) != null) gl.setEmulateHD(v.equals("true"));
		if ((v = System.getProperty("meson.presentationTools")) != null) gl.enablePresentationTools(v.equals("true"));
		if ((v = System.getProperty("meson.whiteboard")) != null) gl.enableWhiteboard(v.equals("true"));
		if ((v = System.getProperty("meson.forcePresentationTools")) != null) gl.forcePresentationTools(v.equals("true"));
	}

	/** a comma-separated setting as a list of numbers **/
	private static FastVector numbers(String text)
	{
		String[] parts = text.split(",");
		FastVector list = new FastVector(parts.length, 1);
		for (int i = 0; i < parts.length; i++) list.add(Double.valueOf(parts[i]));
		return list;
	}
}
