package com.brivorio.meson.gl;

import static org.junit.Assert.*;
import static com.brivorio.meson.Players.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.awt.GLCanvas;

import org.junit.After;
import org.junit.Test;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.Console;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.Players;

import unnamed.KeyboardOverlay;
import unnamed.PageRenderer;
import unnamed.PageTile;
import unnamed.PdfViewer;
import unnamed.ProjectorView;
import unnamed.VirtualKeyboard;

/** the PDF viewer, whiteboard, presenter tools, projector and keyboard, started as MesonApplet.main starts the player (xvfb-run) **/
public class GLPartsTest
{
	// the PDF toolbar's buttons and the toolbars' rows in the 800x600 window
	static final int BAR = 566, FIRST = 270, PREV = 320, NEXT = 480, LAST = 530;
	static final Color BOARD = new Color(223, 220, 201), MARKER = new Color(13, 114, 185);

	private MesonGLApplet applet;
	private GLCanvas canvas;
	private Blackboard bb;
	private final List<String> settings = new ArrayList<>();
	private final List<File> links = new ArrayList<>();

	/** starts the player with the start settings meson.<name>=<value> on an empty presentation and the documents named **/
	private void start(String[] options, String... documents) throws Exception
	{
		for (int i = 0; i < options.length; i += 2)
		{
			System.setProperty("meson." + options[i], options[i + 1]);
			settings.add("meson." + options[i]);
		}
		applet = (MesonGLApplet)Players.start("T.started = true", true, documents);
		bb = applet.getBlackboard();
		canvas = (GLCanvas)find(applet);
		// the viewer is made on the first GL frame
		waitFor(() -> applet.getPdfViewer() != null, "no GL frame");
	}

	/** the repository's folders linked into the working directory (the module's), as a start from the repository root finds them **/
	private void link(String... names) throws Exception
	{
		for (String name : names)
		{
			File link = new File(name);
			if (!link.exists()) links.add(Files.createSymbolicLink(link.toPath(), new File("../" + name).getAbsoluteFile().toPath()).toFile());
		}
	}

	private static Component find(Container container)
	{
		for (Component c : container.getComponents())
			if (c instanceof GLCanvas) return c;
		return null;
	}

	@After
	public void close() throws Exception
	{
		for (File link : links) link.delete();
		if (applet == null) return;
		Players.close(applet);
		for (Window w : Window.getWindows()) if (w.isShowing()) w.dispose();
		for (String s : settings) System.clearProperty(s);
		MesonGLApplet.ENABLE_WHITEBOARD_MODE = MesonGLApplet.FORCE_PRESENTATION_TOOLS = MesonGLApplet.PREVENT_REMOTE_CONTROL_MODE = false;
		MesonGLApplet.USE_PRIMARY_AS_SECONDARY_MONITOR = MesonGLApplet.SECONDARY_MONITOR_ENABLED = MesonGLApplet.HAS_SECONDARY_MONITOR = false;
		MesonGLApplet.SHARPEN = true;
		MesonGLApplet.setWhiteboardStencil(null);
	}

	private void mouse(int id, int x, int y) throws Exception
	{
		EventQueue.invokeAndWait(() -> dispatch(id, x, y));
	}

	private void dispatch(int id, int x, int y)
	{
		int buttons = id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
		canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), buttons, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private void click(int x, int y) throws Exception
	{
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
		Thread.sleep(50);
		mouse(MouseEvent.MOUSE_RELEASED, x, y);
		Thread.sleep(200);
	}

	/**
	 * a drag in steps over the given time, released at its end; the steps are queued without waiting
	 * for the event thread, where frames are painted, so that they do not stretch the drag
	 **/
	private void drag(int x0, int y0, int x1, int y1, int millis) throws Exception
	{
		mouse(MouseEvent.MOUSE_PRESSED, x0, y0);
		for (int i = 1; i <= 10; i++)
		{
			Thread.sleep(millis / 10);
			int x = x0 + (x1 - x0) * i / 10, y = y0 + (y1 - y0) * i / 10;
			EventQueue.invokeLater(() -> dispatch(MouseEvent.MOUSE_DRAGGED, x, y));
		}
		mouse(MouseEvent.MOUSE_RELEASED, x1, y1);
		Thread.sleep(300);
	}

	private void keys(int... codes) throws Exception
	{
		for (int code : codes)
		{
			KeyEvent event = new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, (char)code);
			EventQueue.invokeAndWait(() -> canvas.dispatchEvent(event));
		}
		Thread.sleep(300);
	}

	private Color pixel(int x, int y) throws Exception
	{
		Point p = canvas.getLocationOnScreen();
		return new Robot().getPixelColor(p.x + x, p.y + y);
	}

	static boolean near(Color a, Color b)
	{
		return Math.abs(a.getRed() - b.getRed()) + Math.abs(a.getGreen() - b.getGreen()) + Math.abs(a.getBlue() - b.getBlue()) < 40;
	}

	/** a PDF made by Ghostscript, one page per "width height red green blue" **/
	static File pdf(String... pages) throws Exception
	{
		StringBuilder ps = new StringBuilder("%!PS\n");
		for (String page : pages)
		{
			String[] v = page.split(" ");
			ps.append("<< /PageSize [" + v[0] + " " + v[1] + "] >> setpagedevice " + v[2] + " " + v[3] + " " + v[4]
				+ " setrgbcolor 0 0 " + v[0] + " " + v[1] + " rectfill showpage\n");
		}
		File source = File.createTempFile("pages", ".ps"), file = File.createTempFile("pages", ".pdf");
		source.deleteOnExit();
		file.deleteOnExit();
		Files.write(source.toPath(), ps.toString().getBytes());
		assertEquals(0, new ProcessBuilder("gs", "-q", "-dNOPAUSE", "-dBATCH", "-sDEVICE=pdfwrite", "-sOutputFile=" + file, source.getPath()).inheritIO().start().waitFor());
		return file;
	}

	private PdfViewer openViewer(int pages) throws InterruptedException
	{
		PdfViewer viewer = applet.getPdfViewer();
		waitFor(() -> viewer.isOpen() && viewer.getLastPage() != null && viewer.getLastPage().getPageIndex() == pages && !viewer.isBusy(), "PDF not loaded");
		// gestures timed by the clock rather than by the frames' (on a slow machine a frame can
		// take longer than the margins of the times tested)
		Console.quantizeTime(false);
		return viewer;
	}

	@Test
	public void pdfOpensAfterThePresentationFitsMixedPagesAndPagesOn() throws Exception
	{
		start(new String[0], pdf("792 612 0.9 0.3 0.2", "612 792 0.2 0.7 0.3", "792 612 0.2 0.4 0.9", "612 792 0.9 0.9 0.2", "792 612 0.6 0.2 0.7").getPath());
		PdfViewer viewer = openViewer(5);
		assertEquals(1, viewer.getPageIndex());
		waitFor(() -> !viewer.getPage(1).isFullSize() && !viewer.isBusy(), "page 1 not rendered");
		Thread.sleep(500);
		assertTrue(near(new Color(230, 77, 51), pixel(400, 250)));
		String size = viewer.getPage(1).getDrawWidth() + "x" + viewer.getPage(1).getDrawHeight();
		// one scale for all: the portrait page after a landscape one is as high as the view leaves
		for (int i = 1; i <= 3; i++) assertTrue("page " + i, viewer.getPage(i).getDrawHeight() <= applet.getHeight());
		assertEquals(viewer.getPage(1).getDrawWidth(), viewer.getPage(2).getDrawHeight(), 2);
		click(NEXT, BAR);
		assertEquals(2, viewer.getPageIndex());
		Thread.sleep(500);
		assertTrue(near(new Color(51, 179, 77), pixel(400, 250)));
		click(LAST, BAR);
		assertEquals(5, viewer.getPageIndex());
		// a flick back from the last page shows the page before it
		Thread.sleep(1000);
		drag(400, 300, 600, 300, 150);
		assertEquals(4, viewer.getPageIndex());
		Thread.sleep(1000);
		assertTrue(near(new Color(230, 230, 51), pixel(400, 250)));
		click(FIRST, BAR);
		assertEquals(1, viewer.getPageIndex());
		// page 1, loaded again once it is back within 2 pages of the one shown, keeps its size
		waitFor(() -> !viewer.isBusy(), "page 1 not loaded again");
		assertEquals(size, viewer.getPage(1).getDrawWidth() + "x" + viewer.getPage(1).getDrawHeight());
	}

	/** flicks need 75 px within 500 ms; a held button repeats after 600 ms; more motion than mouse listeners **/
	@Test
	public void pdfFlickAndHoldThresholds() throws Exception
	{
		start(new String[0]);
		canvas.addMouseMotionListener(new MouseMotionAdapter() {});
		canvas.addMouseMotionListener(new MouseMotionAdapter() {});
		applet.openPDF(pdf("612 792 1 0 0", "612 792 0 1 0", "612 792 0 0 1", "612 792 1 1 0").getPath());
		PdfViewer viewer = openViewer(4);
		int scroll = viewer.getScrollX();
		mouse(MouseEvent.MOUSE_PRESSED, 500, 300);
		mouse(MouseEvent.MOUSE_DRAGGED, 450, 300);
		assertEquals("the drag moves the pages", scroll - 50, viewer.getScrollX(), 3);
		mouse(MouseEvent.MOUSE_RELEASED, 440, 300);
		Thread.sleep(300);
		assertEquals("60 px is no flick", 1, viewer.getPageIndex());
		drag(500, 300, 300, 300, 700);
		assertEquals("700 ms is no flick", 1, viewer.getPageIndex());
		drag(500, 300, 300, 300, 150);
		assertEquals(2, viewer.getPageIndex());
		click(NEXT, BAR);
		assertEquals("a click goes one page", 3, viewer.getPageIndex());
		mouse(MouseEvent.MOUSE_PRESSED, PREV, BAR);
		Thread.sleep(450);
		assertEquals(2, viewer.getPageIndex());
		Thread.sleep(1000);
		mouse(MouseEvent.MOUSE_RELEASED, PREV, BAR);
		assertEquals("held, it repeats", 1, viewer.getPageIndex());
	}

	@Test
	public void brokenPdfShowsErrorAndClosesAndMissingGhostscriptIsReported() throws Exception
	{
		start(new String[0]);
		File broken = File.createTempFile("broken", ".pdf");
		broken.deleteOnExit();
		Files.write(broken.toPath(), "not a PDF".getBytes());
		applet.openPDF(broken.getPath());
		PdfViewer viewer = applet.getPdfViewer();
		waitFor(() -> viewer.isOpen(), "not opened");
		long opened = System.currentTimeMillis();
		waitFor(() -> !viewer.isOpen(), "not closed");
		assertTrue(System.currentTimeMillis() - opened >= 2000);

		// a player whose PATH holds no gs
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) if (arg.startsWith("--add")) command.add(arg);
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(MesonApplet.class.getName());
		command.add(File.createTempFile("meson", ".meson").getPath());
		command.add(pdf("612 792 1 0 0").getPath());
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("PATH", "/nonexistent");
		Process player = builder.start();
		Thread timeout = new Thread(() -> { try { Thread.sleep(30000); } catch (InterruptedException e) {} player.destroy(); });
		timeout.setDaemon(true);
		timeout.start();
		String line, found = null;
		BufferedReader out = new BufferedReader(new InputStreamReader(player.getInputStream()));
		try
		{
			while (found == null && (line = out.readLine()) != null)
				if (line.startsWith("Error opening PDF")) found = line;
		}
		catch (java.io.IOException closed)
		{
		}
		player.destroy();
		assertNotNull("no error without gs", found);
	}

	/** the renderer takes the queued page nearest the viewer's page first **/
	@Test
	public void pageRendererRendersNearestPageFirst() throws Exception
	{
		start(new String[0], pdf("612 792 1 0 0", "612 792 0 1 0", "612 792 0 0 1").getPath());
		PdfViewer viewer = openViewer(3);
		click(LAST, BAR);
		String[] pages = new String[9];
		for (int i = 0; i < 9; i++) pages[i] = "100 100 0 0 0";
		PageRenderer renderer = new PageRenderer(viewer, pdf(pages).getPath(), 10, 10);
		for (int page : new int[] {9, 5, 4})
		{
			new Thread(() -> renderer.enqueue(new PageTile(viewer, page, new File(renderer.getPagePath(page))))).start();
			Thread.sleep(100);
		}
		renderer.start();
		waitFor(() -> new File(renderer.getPagePath(9)).exists(), "page 9 not rendered");
		renderer.cancel();
		assertTrue(modified(renderer, 4) < modified(renderer, 5));
		assertTrue(modified(renderer, 5) < modified(renderer, 9));
	}

	static long modified(PageRenderer renderer, int page) throws Exception
	{
		return Files.getLastModifiedTime(new File(renderer.getPagePath(page)).toPath()).to(java.util.concurrent.TimeUnit.MICROSECONDS);
	}

	@Test
	public void whiteboardDrawsUndoesErasesAndSaves() throws Exception
	{
		// over a slide drawn with the GL renderer's shader
		link("shaders");
		start(new String[] {"whiteboard", "true"});
		bb.load("t", "new Image.title\nImage.title.text = \"Slide\"");
		await(bb, "Meson.shaderInfo", "Loaded shaders/MesonFragment.glsl");
		keys(KeyEvent.VK_F12, KeyEvent.VK_D, KeyEvent.VK_F12);
		waitFor(() -> applet.getWhiteboard() != null, "no whiteboard");
		Thread.sleep(500);
		assertTrue(near(BOARD, pixel(400, 300)));
		drag(250, 300, 550, 300, 300);
		assertTrue("the marker draws", near(MARKER, pixel(400, 300)));
		click(292, 24);
		assertTrue("undo", near(BOARD, pixel(400, 300)));
		drag(250, 300, 550, 300, 300);
		click(350, 24);
		assertTrue("erase all", near(BOARD, pixel(400, 300)));
		click(292, 24);
		assertFalse("undo after erase all", near(BOARD, pixel(400, 300)));
		File dir = Files.createTempDirectory("board").toFile();
		MesonGLApplet.saveWhiteboard(dir.getPath());
		waitFor(() -> dir.list().length == 2, "not saved");
		click(516, 24);
		assertFalse("closed", near(BOARD, pixel(400, 300)));
	}

	/** line ends snap to earlier line ends within 25 px; the stencil rectangles are not drawn on **/
	@Test
	public void whiteboardLinesSnapAndStencilMasks() throws Exception
	{
		start(new String[] {"whiteboard", "true"});
		keys(KeyEvent.VK_F12, KeyEvent.VK_D, KeyEvent.VK_F12);
		waitFor(() -> applet.getWhiteboard() != null, "no whiteboard");
		click(742, 224);
		drag(250, 400, 450, 400, 200);
		drag(470, 380, 470, 200, 200);
		drag(250, 200, 265, 385, 200);
		assertFalse("start snapped", near(BOARD, pixel(451, 390)));
		assertFalse("end snapped", near(BOARD, pixel(251, 390)));
		assertTrue(near(BOARD, pixel(300, 300)));

		FastVector rects = new FastVector(1, 1);
		rects.add(new Rectangle(350, 100, 100, 100));
		MesonGLApplet.setWhiteboardStencil(rects);
		click(674, 291);
		drag(250, 150, 550, 150, 300);
		assertFalse(near(BOARD, pixel(300, 150)));
		assertFalse(near(pixel(300, 150), pixel(400, 150)));
	}

	@Test
	public void presenterToolsDrawHighlightResetAndPassTapsOn() throws Exception
	{
		start(new String[] {"forcePresentationTools", "true", "whiteboard", "true"});
		waitFor(() -> applet.getWhiteboard() != null, "no tools");
		Thread.sleep(500);
		Color before = pixel(600, 450);
		click(335, 27);
		drag(500, 450, 700, 450, 300);
		boolean red = false;
		for (int y = 440; y < 460; y++) red |= pixel(600, y).getRed() > 180 && pixel(600, y).getGreen() < 100;
		assertTrue("the red pen draws", red);
		Color outside = pixel(750, 300);
		click(267, 27);
		drag(100, 100, 300, 300, 300);
		Color dimmed = pixel(750, 300);
		assertTrue("dimmed outside", dimmed.getRed() + dimmed.getGreen() + dimmed.getBlue() < outside.getRed() + outside.getGreen() + outside.getBlue() - 20);
		click(598, 27);
		assertTrue("reset", near(before, pixel(600, 450)) && near(outside, pixel(750, 300)));
		click(267, 27);
		click(650, 500);
		assertEquals("a tap reaches the presentation", 650.0, (Double)bb.getGlobal("Display.Primary.mouseX", Double.class), 0);
	}

	/** the projection on screen 0 (headless presenter mode) zooms to the toolbar's frame, at most 4 times, and the tools hide when idle **/
	@Test
	public void projectorZoomsWithinLimitsAndHides() throws Exception
	{
		MesonGLApplet.SHARPEN = false;
		start(new String[] {"headlessPresenterMode", "true", "presentationAutoHideDelay", "4"});
		waitFor(() -> applet.getProjector() != null, "no projector");
		ProjectorView projector = applet.getProjector();
		assertTrue(projector.isFullView());
		waitFor(() -> ((MesonGLWhiteboard.ImageButton)projector.getActiveBoard().getToolbar().buttons.get(0)).getX() > 0, "no toolbar");
		// sharpen turned on after the first frames still shows the presentation
		bb.load("t", "Display.Primary.background = 4280166968");
		MesonGLApplet.SHARPEN = true;
		Thread.sleep(300);
		assertTrue("sharpened", near(new Color(0x1E2A38), new Color(capture().getRGB(400, 300))));
		MesonGLWhiteboard.ImageButton zoom = (MesonGLWhiteboard.ImageButton)projector.getActiveBoard().getToolbar().buttons.get(0);
		click((int)zoom.getX(), (int)zoom.getY());
		waitFor(() -> !projector.isFullView(), "no zoom");
		FastVector frame = new FastVector(4, 1);
		for (double v : new double[] {100, 100, 40, 30}) frame.add(v);
		assertTrue(projector.presenterZoom(frame));
		waitFor(() -> projector.getSourceRect().width == 40, "not moved");
		Thread.sleep(300);
		assertEquals(0.25, projector.getViewScale(), 0.01);
		projector.moveFrame(-1000, 5000);
		assertEquals(new Rectangle(0, applet.getHeight() - 30, 40, 30), projector.getFrameRect());
		waitFor(() -> projector.isFullView(), "not hidden");
		// a screen cast client's unzoomed request leaves the whole frame to zoom in from
		projector.resetSourceBounds();
		assertEquals(new Rectangle(0, 0, applet.getWidth(), applet.getHeight()), projector.getFrameRect());
	}

	@Test
	public void keyboardTypesAndSwitchesLayers() throws Exception
	{
		// the keyboard overlay comes once the GL renderer's shader has loaded
		link("keyboard", "shaders");
		start(new String[0]);
		waitFor(() -> applet.getOnScreenKeyboard() != null, "no keyboard");
		KeyboardOverlay keyboard = applet.getOnScreenKeyboard();
		keys(KeyEvent.VK_F12, KeyEvent.VK_K, KeyEvent.VK_F12);
		Thread.sleep(1500);
		click(96, 360);
		assertEquals("Q", bb.getGlobal("Display.Primary.key", String.class));
		click(58, 476);
		assertEquals(2, keyboard.getLayer());
		click(96, 360);
		assertEquals("q", bb.getGlobal("Display.Primary.key", String.class));
		click(65, 534);
		assertEquals(4, keyboard.getLayer());
		click(155, 534);
		assertEquals(8, keyboard.getLayer());
		click(58, 476);
		assertEquals(6, keyboard.getLayer());
		// released over another key, the pressed one is let go
		mouse(MouseEvent.MOUSE_PRESSED, 96, 360);
		assertNotNull(keyboard.getKeyHandler().getActiveBounds());
		mouse(MouseEvent.MOUSE_RELEASED, 155, 360);
		assertNull(keyboard.getKeyHandler().getActiveBounds());
		assertEquals("À", bb.getGlobal("Display.Primary.key", String.class));
	}

	/** the presentation's script shows the keyboard, switches its layer and zooms the projection (headless presenter mode) **/
	@Test
	public void scriptShowsKeyboardSwitchesLayerAndZooms() throws Exception
	{
		link("keyboard", "shaders");
		start(new String[] {"headlessPresenterMode", "true", "presentationAutoHideDelay", "60"});
		// the projection's frame is set on the projector's first frame
		waitFor(() -> applet.getOnScreenKeyboard() != null && applet.getProjector() != null && applet.getProjector().getFrameRect() != null, "no keyboard or projection");
		KeyboardOverlay keyboard = applet.getOnScreenKeyboard();
		ProjectorView projector = applet.getProjector();
		bb.load("t", "Meson.showKeyboard(true)\nMeson.keyboardLayer(_PUNCT)");
		waitFor(() -> keyboard.isActive(), "keyboard not shown");
		assertEquals(4, keyboard.getLayer());
		bb.load("t", "Meson.presenterZoom([100, 100, 400, 300])\nT.none = Meson.presenterZoom([0, 0, 0, 0])");
		assertSame("false", bb.getGlobal("T.none", String.class));
		waitFor(() -> projector.getSourceRect().equals(new Rectangle(100, 100, 400, 300)), "not zoomed");
	}

	/** keys are the connected opaque shapes of upper_on.png, numbered top-down, then left to right **/
	@Test
	public void keyRegionsInReadingOrderAndNotchedKeyOnce() throws Exception
	{
		java.awt.image.BufferedImage mask = javax.imageio.ImageIO.read(new File("../keyboard/upper_on.png"));
		int w = mask.getWidth(), h = mask.getHeight();
		VirtualKeyboard keyboard = new VirtualKeyboard(null, null);
		keyboard.labelRegions(mask.getRGB(0, 0, w, h, null, 0, w), w, h);
		keyboard.setArea(0, 0, w, h, 0);
		Rectangle[] keys = new Rectangle[52];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int id = keyboard.regionAt(x, y);
				assertTrue(id <= 51);
				if (id > 0) keys[id] = keys[id] == null ? new Rectangle(x, y, 1, 1) : keys[id].union(new Rectangle(x, y, 1, 1));
			}
		for (int k = 1; k < 51; k++)
			assertTrue("key " + k, keys[k + 1].y > keys[k].y + keys[k].height / 2 || Math.abs(keys[k + 1].y - keys[k].y) < 5 && keys[k + 1].x > keys[k].x);

		// a key whose left edge steps out 8 px half-way down
		int[] notched = new int[60 * 30];
		for (int y = 0; y < 30; y++)
			for (int x = y < 15 ? 20 : 12; x <= 40; x++) notched[y * 60 + x] = 0xff000000;
		keyboard = new VirtualKeyboard(null, null);
		keyboard.labelRegions(notched, 60, 30);
		keyboard.setArea(0, 0, 60, 30, 0);
		assertEquals(1, keyboard.regionAt(13, 20));
		assertEquals(1, keyboard.regionAt(30, 5));
		// turned either way, the edge row and column of the screen area map onto the image's last column and row
		keyboard.setArea(0, 0, 30, 60, 1);
		assertEquals(0, keyboard.regionAt(29, 0));
		assertEquals(1, keyboard.regionAt(20, 29));
		keyboard.setArea(0, 0, 30, 60, -1);
		assertEquals(0, keyboard.regionAt(0, 0));
	}
}
