package com.brivorio.meson;

import static org.junit.Assert.*;
import static com.brivorio.meson.Players.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;

import org.junit.After;
import org.junit.Test;

import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.raster.MesonRaster;

/** the GL renderer's jobs, started the way MesonApplet.main starts the player (run under xvfb-run) **/
public class MesonGLAppletTest
{
	private static final int BACKGROUND = 0xff203040;
	/** the repository's shaders/, linked into the working folder for the tests that load them **/
	private final File shaders = new File("shaders");
	private MesonGLApplet applet;
	private Blackboard bb;

	/** starts the player with the settings (name, value, ...) on pictures red at 40,30 and blue at alpha 0.5 at 140,30 **/
	private void start(String script, String... settings) throws Exception
	{
		for (int i = 0; i < settings.length; i += 2) System.setProperty("meson." + settings[i], settings[i + 1]);
		File pictures = MesonAppletTest.jar(new String[] {"texture.props", "prog.txt", "0.red.jwl.jpg", "0.blue.jwl.jpg"}, new byte[][] {{},
			("new Image.red\nImage.red.dataSource = Meson.currentDataObject\nImage.red.file = \"red.jwl.jpg\"\nImage.red.x = 40\nImage.red.y = 30\n"
			+ "new Image.blue\nImage.blue.dataSource = Meson.currentDataObject\nImage.blue.file = \"blue.jwl.jpg\"\nImage.blue.x = 140\n"
			+ "Image.blue.y = 30\nImage.blue.alpha = 0.5").getBytes(), jpeg(0xff0000), jpeg(0x0000ff)});
		try
		{
			applet = (MesonGLApplet)Players.start("Display.Primary.background = " + (BACKGROUND & 0xffffffffL) + "\nnew Data.Pictures\n"
				+ "Data.Pictures.url = \"" + pictures.toURI() + "\"\n" + script, true);
		}
		finally
		{
			for (int i = 0; i < settings.length; i += 2) System.clearProperty("meson." + settings[i]);
		}
		bb = applet.blackboard;
		waitFor(() -> picture("Image.red") && picture("Image.blue") && bb.getGlobal("Meson.shaderInfo", String.class) != "");
	}

	@After
	public void close() throws Exception
	{
		shaders.delete();
		if (applet == null) return;
		MesonGLApplet.ALLOW_FAST_RENDERING = false;
		MesonGLApplet.USE_TOUCHEFFECT = false;
		// a headless single-buffered start draws into the front buffer
		MesonGLApplet.BACK_BUFFER = GL2.GL_BACK;
		Players.close(applet);
	}

	private boolean picture(String image)
	{
		MesonRaster raster = (MesonRaster)bb.getGlobal(image + ".javaRaster", MesonRaster.class);
		return raster != null && raster.completelyLoaded();
	}

	private static byte[] jpeg(int rgb) throws Exception
	{
		BufferedImage picture = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		// a white last column: a picture, not a solid colour
		for (int i = 0; i < 64 * 32; i++) picture.setRGB(i % 64, i / 64, i % 64 == 63 ? 0xffffff : rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, "jpg", out);
		return out.toByteArray();
	}

	private static void assertColor(int expected, int actual)
	{
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(Integer.toHexString(actual), expected >> shift & 0xff, actual >> shift & 0xff, 10);
	}

	private void useShaders() throws Exception
	{
		if (!shaders.exists()) Files.createSymbolicLink(shaders.toPath(), new File("../shaders").getAbsoluteFile().toPath());
	}

	/** without shaders/ the sprites are drawn all the same, where (and as) the software raster draws them once GL is given up **/
	@Test
	public void capturedFrameShowsThePicturesWhereTheSoftwareRasterPutsThem() throws Exception
	{
		start("");
		assertSame("Error loading GLSL shader", bb.getGlobal("Meson.shaderInfo", String.class));
		BufferedImage frame = capture();
		assertEquals(800, frame.getWidth());
		assertColor(0xff0000, frame.getRGB(72, 46));
		assertColor(0x10189f, frame.getRGB(172, 46));
		assertColor(BACKGROUND, frame.getRGB(72, 70));
		// GL has not drawn (what the frame loop tells after 5 s): the software raster draws the same
		applet.updateNotReached();
		MesonRaster display = (MesonRaster)bb.getGlobal("Display.Primary.javaRaster", MesonRaster.class);
		waitFor(() -> (display.getPixel(72, 46) >> 16 & 0xff) > 200);
		int[] points = {72, 46, 172, 46, 72, 70, 30, 20};
		for (int i = 0; i < points.length; i += 2) assertColor(frame.getRGB(points[i], points[i + 1]), display.getPixel(points[i], points[i + 1]));
	}

	@Test
	public void headlessFramesGoToAPbufferOfTheGivenSize() throws Exception
	{
		File png = File.createTempFile("headless", ".png");
		png.delete();
		png.deleteOnExit();
		start("", "headless", "true", "offscreenWidth", "320", "offscreenHeight", "200", "screenCapture", png.getPath());
		BufferedImage frame = read(png);
		assertEquals(320, frame.getWidth());
		assertEquals(200, frame.getHeight());
		assertColor(0xff0000, frame.getRGB(72, 46));
		assertSame("_VSTREAM", bb.getGlobal("Applet.Primary.clientType", String.class));
	}

	/** the directive function moves the red picture down and makes the blue one red; the cross-fade ends on that frame **/
	@Test
	public void transitionEndsOnTheTarget() throws Exception
	{
		useShaders();
		start("T.fade = \"#extension GL_ARB_texture_rectangle : enable\\nuniform sampler2DRect srcTex;\\nuniform sampler2DRect tgtTex;\\n"
			+ "uniform float TIME;\\nvoid main() { gl_FragColor = mix(texture2DRect(srcTex, gl_FragCoord.xy), texture2DRect(tgtTex, gl_FragCoord.xy), TIME); }\"\n"
			+ "T.go = { T.ticks = 1; [T.fade, [\"0\", \"0.5\"]] }\n"
			+ "Meson.tick.t = { if T.ticks > 0 { T.ticks = T.ticks + 1 }\nif T.ticks > 3 { T.ticks = 0; Image.red.y = 300; Image.blue.file = \"red.jwl.jpg\" } }");
		assertSame("Loaded shaders/MesonFragment.glsl", bb.getGlobal("Meson.shaderInfo", String.class));
		assertColor(0xff0000, capture().getRGB(72, 46));
		assertSame("true", bb.invoke("Meson.screenTransition", "T.go"));
		Thread.sleep(1000);
		BufferedImage frame = capture();
		assertColor(BACKGROUND, frame.getRGB(72, 46));
		assertColor(0xff0000, frame.getRGB(72, 316));
		assertColor(0x8f1820, frame.getRGB(172, 46));
	}

	/** F12 draws the statistics panel over the right half; the remote statistics page waits for it **/
	@Test
	public void f12DrawsThePanel() throws Exception
	{
		start("");
		assertEquals(0, panelPixels(capture()));
		Component canvas = applet.getComponent(0);
		canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED));
		assertTrue(panelPixels(capture()) > 500);
		String page = new String(CompletableFuture.supplyAsync(() -> applet.getStat(' ', false)).get(10, TimeUnit.SECONDS));
		assertTrue(page, page.contains("GLSL shader (S)"));
	}

	private static int panelPixels(BufferedImage frame)
	{
		int count = 0;
		for (int y = 0; y < 600; y++)
			for (int x = 400; x < 800; x++) count += frame.getRGB(x, y) != frame.getRGB(399, 599) ? 1 : 0;
		return count;
	}

	/** ten touches dragged over the pictures (all ten ripple slots) bend them; the capture target keeps its size **/
	@Test
	public void tenTouchesDraggedRipple() throws Exception
	{
		useShaders();
		start("", "multiTouch", "true", "touchFeedback", "_WATER");
		MesonGLApplet.ALLOW_FAST_RENDERING = true;
		BufferedImage still = capture();
		FastVector touches = new FastVector(20, 1);
		File png = File.createTempFile("capture", ".png");
		png.delete();
		png.deleteOnExit();
		for (int step = 0; step < 20 && png.length() == 0; step++, Thread.sleep(30))
		{
			// the frame after the fourth step is captured, while the touches still move
			if (step == 4) MesonGLApplet.initiateScreenCapture(png.getPath());
			touches.clear();
			for (int i = 0; i < 20; i++) touches.add(new Double(i % 2 == 0 ? 30 + 20 * (i / 2) : 20 + 4 * step));
			synchronized (bb)
			{
				bb.setGlobal("Display.Primary.mtTouches", touches);
				bb.setGlobal("Display.Primary.multiTouch", new Double(10));
			}
		}
		BufferedImage rippled = read(png);
		int changed = 0;
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 250; x++) changed += still.getRGB(x, y) != rippled.getRGB(x, y) ? 1 : 0;
		assertTrue("changed " + changed, changed > 100);
		// captureFrame builds its target at the size asked for, once
		int[] ids = new int[3];
		((GLAutoDrawable)applet.getComponent(0)).invoke(true, drawable -> {
			GL2 gl = (GL2)drawable.getGL();
			ids[0] = applet.captureFrame(gl, 0, 64, 32);
			ids[1] = applet.captureFrame(gl, 0, 64, 32);
			gl.glBindTexture(GL2.GL_TEXTURE_RECTANGLE_ARB, ids[0]);
			int[] width = new int[1];
			gl.glGetTexLevelParameteriv(GL2.GL_TEXTURE_RECTANGLE_ARB, 0, GL2.GL_TEXTURE_WIDTH, width, 0);
			ids[2] = width[0];
			return true;
		});
		assertEquals(ids[0], ids[1]);
		assertEquals(64, ids[2]);
	}

	/** Filter.update filters the pixels in place; its repaint has GL upload them again **/
	@Test
	public void filterUpdateShowsTheNewShadowColour() throws Exception
	{
		start("new Effect.shadow\nEffect.shadow.x = 12\nEffect.shadow.y = 12\nEffect.shadow.color = 4294901760\n"
			+ "new FilteredImage.t\nFilteredImage.t.effectPipeline = [\"Effect.shadow\", \"\"]\nFilteredImage.t.text = \"\u2588\"\n"
			+ "FilteredImage.t.fontSize = 80\nFilteredImage.t.color = 4294967295\nFilteredImage.t.x = 300\nFilteredImage.t.y = 200");
		assertTrue(shadowPixels(0xff0000) > 50);
		bb.load("t", "Effect.shadow.color = 4278255360\nFilteredImage.t.filterDirty = true\nFilter.update(FilteredImage.t.javaFilter)");
		assertTrue(shadowPixels(0x00ff00) > 50);
		assertEquals(0, shadowPixels(0xff0000));
	}

	/** pixels of the colour around the filtered picture, in the first of 20 frames that shows it **/
	private static int shadowPixels(int rgb) throws Exception
	{
		BufferedImage frame = capture();
		for (int i = 0; i < 20 && count(frame, rgb) == 0; i++) frame = capture();
		return count(frame, rgb);
	}

	private static int count(BufferedImage frame, int rgb)
	{
		int count = 0;
		for (int y = 200; y < 400; y++)
			for (int x = 300; x < 500; x++) count += (frame.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
		return count;
	}

	/** a presentation that opens a dialog (Search.show) in its first lines, while GL paints its first frame (init) **/
	@Test(timeout = 60000)
	public void searchDialogAtTheStartShowsWhileGlPaints() throws Exception
	{
		useShaders();
		applet = (MesonGLApplet)Players.start("new Search.s\nSearch.show(^search=Search.s.javaSearch, ^width=300, ^height=150)\n"
			+ "Display.Primary.background = " + (BACKGROUND & 0xffffffffL) + "\nT.loaded = true", true);
		bb = applet.blackboard;
		await(bb, "T.loaded", "true");
		// the race of the start, made sure: the canvas paints while the loader holds the blackboard
		CountDownLatch painting = new CountDownLatch(1), holding = new CountDownLatch(1);
		Component canvas = applet.getComponent(0);
		EventQueue.invokeLater(() -> {
			painting.countDown();
			try
			{
				holding.await();
			}
			catch (InterruptedException e)
			{
				return;
			}
			canvas.paint(canvas.getGraphics());
		});
		painting.await();
		Frame window;
		synchronized (bb)
		{
			holding.countDown();
			Thread.sleep(300);
			// the loader makes the dialog's window next (it times out where the paint holds GL's AWT lock)
			window = CompletableFuture.supplyAsync(Frame::new).get(10, TimeUnit.SECONDS);
		}
		window.dispose();
		assertColor(BACKGROUND, capture().getRGB(72, 46));
		int dialogs = 0;
		for (Frame frame : Frame.getFrames())
		{
			if (!frame.isShowing() || frame.getComponent(0) instanceof MesonApplet) continue;
			dialogs++;
			frame.dispose();
		}
		assertEquals(1, dialogs);
	}

	/** as a script that opens dialogs does (Search.show) while GL draws: the windows are made, and a GL frame after them **/
	@Test(timeout = 30000)
	public void threadHoldingTheBlackboardMakesWindowsWhileGlDraws() throws Exception
	{
		start("");
		java.util.List<Frame> windows = new java.util.ArrayList<>();
		for (int i = 0; i < 40; i++, Thread.sleep(5))
		{
			synchronized (bb)
			{
				windows.add(new Frame());
			}
		}
		assertEquals(40, windows.size());
		assertColor(0xff0000, capture().getRGB(72, 46));
		for (Frame window : windows) window.dispose();
	}

	/** n layers of the per-layer opacity stack up to the opacity; the gamma table's row n holds it **/
	@Test
	public void perLayerAlphaStacksToTheOpacity()
	{
		assertEquals(0.5f, MesonGLApplet.perLayerAlpha(0.75f, 2), 1e-6f);
		assertEquals(0.6f, 1 - Math.pow(1 - MesonGLApplet.perLayerAlpha(0.6f, 3), 3), 1e-6);
		assertEquals(255 * MesonGLApplet.perLayerAlpha(51 / 255f, 4), MesonGLApplet.getFrameHistory()[4][51], 1e-4f);
		assertEquals(0f, MesonGLApplet.getFrameHistory()[0][51], 0f);
	}
}
