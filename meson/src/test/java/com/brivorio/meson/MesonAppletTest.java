/*
 * Drives the player end to end: each test starts a MesonApplet on script text through
 * Players.start, then reads what the script, loaders and decoders produced back from its
 * Blackboard globals. Content reaches the player as temporary zip files built by jar(), which it
 * loads as data objects. Loading, decoding, animation and sound run on other threads, so the tests
 * poll globals with short sleeps and bounded loop counts instead of expecting results at once.
 * Pixels of rasters the drawing side also touches are read under the blackboard's lock, and tests
 * that swap System.err or an audio line put the original back in a finally block.
 */
package com.brivorio.meson;

import static org.junit.Assert.*;
import static com.brivorio.meson.Players.*;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import com.brivorio.meson.raster.MesonInputStream;
import com.brivorio.meson.raster.MesonRaster;

/** the player's jobs, started the way MesonApplet.main starts it (AWT: run under xvfb-run) **/
public class MesonAppletTest
{
	private MesonApplet applet;
	private Blackboard bb;

	/** starts the player on a presentation made from script text, as the command line does **/
	private void start(String script) throws Exception
	{
		// The software raster path, used by every test here except the GL movie test.
		start(script, false);
	}

	/** gl: drawn with OpenGL, else (the software raster's jobs) the GL renderer starts unaccelerated **/
	private void start(String script, boolean gl) throws Exception
	{
		applet = Players.start(script, gl);
		bb = applet.blackboard;
	}

	@After
	public void close() throws Exception
	{
		// Runs after every test, including a failed one, so no player outlives its test.
		Players.close(applet);
	}

	static File jar(String[] names, byte[][] contents) throws Exception
	{
		// Each call makes a new temporary file, removed when the JVM exits, so a test can build
		// several jars.
		File file = File.createTempFile("meson", ".jar");
		file.deleteOnExit();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		// names and contents are paired by index; contents needs at least as many rows as names.
		for (int i = 0; i < names.length; i++)
		{
			out.putNextEntry(new ZipEntry(names[i]));
			out.write(contents[i]);
		}
		// Closing writes the zip's central directory; without it the player could not read the
		// entries.
		out.close();
		return file;
	}

	@Test
	public void loadsScriptAndJarContent() throws Exception
	{
		// The prog.txt entry is a script run while the jar loads; it records the jar's state and
		// the current data object so the test can see it ran mid-load.
		File content = jar(new String[] {"notes.bin", "prog.txt"},
			new byte[][] {{1, 2, 3}, "T.stateWhileLoading = Data.Jar.state; T.source = Meson.currentDataObject".getBytes()});
		start("T.scriptRan = true\nnew Data.Jar\nData.Jar.url = \"" + content.toURI() + "\"");
		// Waits for both the presentation and the jar to finish loading before any global is read.
		await(bb, "Data.Model.state", "_CLOSED");
		await(bb, "Data.Jar.state", "_CLOSED");
		assertSame("true", bb.getGlobal("T.scriptRan", String.class));
		assertSame("_OPEN", bb.getGlobal("T.stateWhileLoading", String.class));
		assertSame("Data.Jar", bb.getGlobal("T.source", String.class));
		FastVector files = (FastVector)bb.getGlobal("Data.Jar.fileList", FastVector.class);
		// Only notes.bin is listed, so the program entry is not kept in fileList.
		assertEquals(1, files.size());
		assertSame("notes.bin", files.get(0));
		// Each data entry's bytes are stored under the data object's name followed by the entry
		// name.
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[])bb.getGlobal("Data.Jar.notes.bin", Blackboard.BYTE_ARRAY_CLASS));
	}

	@Test
	public void decodesPictureInBackground() throws Exception
	{
		// A solid red 32 by 16 picture, saved as JPEG so the player has to decode it in the
		// background.
		java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(32, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = picture.getGraphics();
		g.setColor(java.awt.Color.red);
		g.fillRect(0, 0, 32, 16);
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(picture, "jpg", jpeg);
		File content = jar(new String[] {"texture.props", "prog.txt", "0.pic.jwl.jpg"}, new byte[][] {{},
			"new Image.pic\nImage.pic.dataSource = Meson.currentDataObject\nImage.pic.file = \"pic.jwl.jpg\"".getBytes(), jpeg.toByteArray()});
		start("new Data.Pic\nData.Pic.url = \"" + content.toURI() + "\"");
		// Polls for up to 400 times 50 ms, about 20 seconds, until the decoded width is no longer
		// 0.
		for (int i = 0; i < 400 && bb.getGlobal("Image.pic.width", Double.class).equals(0.0); i++) Thread.sleep(50);
		assertEquals(32.0, bb.getGlobal("Image.pic.width", Double.class));
		int pixel = ((MesonRaster)bb.getGlobal("Image.pic.javaRaster", MesonRaster.class)).getPixel(16, 8);
		// JPEG is lossy, so the centre pixel is checked only as strongly red (above 200) and
		// weakly blue (below 60), not as an exact colour.
		assertTrue(Integer.toHexString(pixel), (pixel >> 16 & 0xff) > 200 && (pixel & 0xff) < 60);
		assertEquals(100.0, bb.getGlobal("Data.Pic.imagePercentLoaded", Double.class));
	}

	/** a JW2 picture with alpha (its base layer completes before any pixels) decodes silently; one cut short reports **/
	@Test
	public void jw2PictureDecodesWithoutErrorAndCutShortReports() throws Exception
	{
		int[] argb = new int[100 * 60];
		// An opaque yellow disc of radius 25 centred at (50, 30) on a fully transparent
		// background; the centre pixel is exactly 0xffffff00.
		for (int i = 0; i < argb.length; i++) argb[i] = Math.hypot(i % 100 - 50, i / 100 - 30) < 25 ? 0xffffff00 : 0;
		byte[][] blocks = com.brivorio.compress.image.ImageStreams.jw2(argb, 100, 60);
		String[] names = new String[blocks.length + 1];
		byte[][] contents = new byte[blocks.length + 1][];
		for (int i = 0; i < blocks.length; i++)
		{
			// The blocks are named 0.dot.jw2, 1.dot.jw2 and so on, in the order the encoder
			// returned them.
			names[i] = i + ".dot.jw2";
			contents[i] = blocks[i];
		}
		names[blocks.length] = "prog.txt";
		contents[blocks.length] = "new Image.dot\nImage.dot.dataSource = Meson.currentDataObject\nImage.dot.file = \"dot.jw2\"".getBytes();
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		// Everything printed to System.err is captured so the test can look for the decoder's
		// error message; the original stream is put back at the end.
		System.setErr(new java.io.PrintStream(printed, true));
		try
		{
			start("new Data.Dot\nData.Dot.url = \"" + jar(names, contents).toURI() + "\"");
			MesonRaster raster = null;
			// The sleep sits in the loop's update, so each check of the raster is followed by a 50
			// ms wait, up to about 20 seconds in all.
			for (int i = 0; i < 400 && (raster == null || !raster.completelyLoaded()); i++, Thread.sleep(50))
				raster = (MesonRaster)bb.getGlobal("Image.dot.javaRaster", MesonRaster.class);
			assertEquals(0xffffff00, raster.getPixel(50, 30));
			assertFalse(printed.toString(), printed.toString().contains("Unable to decode"));
			// The first player is closed before the second starts, so only the cut-short jar can
			// print the message looked for next.
			close();
			// Block 1 is cut to its first 20 bytes; the image keeps the name Image.dot, which the
			// expected message quotes.
			contents[1] = java.util.Arrays.copyOf(contents[1], 20);
			start("new Data.Cut\nData.Cut.url = \"" + jar(names, contents).toURI() + "\"");
			for (int i = 0; i < 200 && !printed.toString().contains("Unable to decode"); i++) Thread.sleep(50);
			assertTrue(printed.toString(), printed.toString().contains("Unable to decode the picture of Image.dot"));
		}
		finally
		{
			System.setErr(err);
		}
	}

	@Test
	public void badUrlFailsAndPlayerGoesOn() throws Exception
	{
		// A relative path that does not exist, so the data object fails instead of loading.
		start("new Data.Bad\nData.Bad.url = \"no-such-folder/none.jar\"");
		await(bb, "Data.Bad.state", "_FAILED");
		// errorMessage holds the exception object itself, not its text.
		assertTrue(bb.getGlobal("Data.Bad.errorMessage", null) instanceof Exception);
		// The ticker count is taken before more script is loaded so a later, larger count proves
		// the player kept ticking after the failure.
		int ticks = Blackboard.tickerCount;
		bb.load("t", "new Image.later\nImage.later.text = \"still running\"");
		for (int i = 0; i < 100 && bb.getGlobal("Image.later.width", Double.class).equals(0.0); i++) Thread.sleep(50);
		assertTrue(Blackboard.tickerCount > ticks);
		assertTrue(((Double)bb.getGlobal("Image.later.width", Double.class)).doubleValue() > 10);
	}

	@Test
	public void rasterFunctions() throws Exception
	{
		start("");
		// 2147483648 is 0x80000000, whose top byte is 128, so the expected alpha is 128 / 255.
		bb.load("t", "T.alpha = Raster.alpha(2147483648)\n"
			+ "T.format = Raster.formatFloat(^value=3.14159, ^format=\"05.2\")\n"
			+ "T.metrics = Raster.getFontMetrics(^family=\"SansSerif\", ^size=20)\n"
			+ "T.sum = Raster.checksum([1, 2])\n"
			+ "new Image.t\nImage.t.text = \"text\"\nImage.t.x = 10\nRaster.tick()\nRaster.paintImage(Display.Primary.javaRaster)\n"
			+ "T.width = Image.t.width");
		assertEquals(128 / 255.0, ((Double)bb.getGlobal("T.alpha", Double.class)).doubleValue(), 1e-9);
		// The format 05.2 gives two decimals with the integer part padded by zeros, so 3.14159
		// becomes 00003.14.
		assertSame("00003.14", bb.getGlobal("T.format", String.class));
		FastVector metrics = (FastVector)bb.getGlobal("T.metrics", FastVector.class);
		assertEquals(6, metrics.size());
		assertTrue(((Double)metrics.get(4)).doubleValue() >= 20);
		// The checksum of [1, 2] is the same whether computed by the script or by a direct invoke,
		// and it differs for [2, 1], so order counts.
		assertEquals(bb.getGlobal("T.sum", Double.class), bb.invoke("Raster.checksum", list(1.0, 2.0)));
		assertFalse(bb.getGlobal("T.sum", Double.class).equals(bb.invoke("Raster.checksum", list(2.0, 1.0))));
		assertTrue(((Double)bb.getGlobal("T.width", Double.class)).doubleValue() > 20);
		// the display shows the black text at x 10 on white
		MesonRaster display = (MesonRaster)bb.getGlobal("Display.Primary.javaRaster", MesonRaster.class);
		assertEquals(800, display.getWidth());
		int dark = 0;
		synchronized (bb)
		{
			// Scans row 15 for pixels with blue below 128; a dark pixel left of x 10 adds 1000, so
			// a total between 1 and 999 means text only from x 10 on.
			for (int x = 0; x < 800; x++) dark += (display.getPixel(x, 15) & 0xff) < 128 ? (x < 10 ? 1000 : 1) : 0;
		}
		assertTrue("dark " + dark, dark > 0 && dark < 1000);
		// strips from a decoder that sends no dimensions: the picture grows and keeps the earlier strip
		bb.load("t", "new Image.s");
		MesonRaster strips = (MesonRaster)bb.getGlobal("Image.s.javaRaster", MesonRaster.class);
		// Two 4 by 2 strips, red for rows 0 and 1 and blue for rows 2 and 3, sent as a decoder
		// that gives no dimensions would send them.
		int[] red = new int[8], blue = new int[8];
		java.util.Arrays.fill(red, 0xffff0000);
		java.util.Arrays.fill(blue, 0xff0000ff);
		strips.setPixels(0, 0, 4, 2, java.awt.image.ColorModel.getRGBdefault(), red, 0, 4);
		strips.setPixels(0, 2, 4, 2, java.awt.image.ColorModel.getRGBdefault(), blue, 0, 4);
		strips.imageComplete(java.awt.image.ImageConsumer.STATICIMAGEDONE);
		assertEquals(0xffff0000, strips.getPixel(0, 0));
		MesonRaster raster = (MesonRaster)bb.getGlobal("Image.t.javaRaster", MesonRaster.class);
		// Unloading drops the pixel array and reloading brings it back on the same raster object.
		bb.load("t", "Raster.unload(Image.t.javaRaster)");
		assertNull(raster.getPixels());
		bb.load("t", "Raster.reload(Image.t.javaRaster)");
		assertNotNull(raster.getPixels());
		File dir = new File(".");
		// The working directory is listed before and after so the single new file that mprof
		// writes can be found.
		String[] before = dir.list();
		bb.load("t", "Raster.mprof()");
		String[] after = dir.list();
		assertEquals(before.length + 1, after.length);
		for (int i = 0; i < after.length; i++)
		{
			// Only the memprof. file is checked for a line for Image.t followed by a tab, then
			// deleted so it does not pile up.
			if (after[i].startsWith("memprof.")) assertTrue(new String(Files.readAllBytes(new File(after[i]).toPath())).contains("Image.t\t")
				&& new File(after[i]).delete());
		}
	}

	/**
	 * Builds the two-number list used to call Raster.checksum directly, as the script's [1, 2]
	 * passes it.
	 */
	private static FastVector list(double a, double b)
	{
		FastVector v = new FastVector(2, 2);
		v.add(new Double(a));
		v.add(new Double(b));
		return v;
	}

	@Test
	public void animMovesToGoalAndStops() throws Exception
	{
		// Image.b is never created, yet the expected end value is 100, so the missing x is read as
		// 0; autoDisable turns the anim off once the goal is reached.
		start("new Image.a\nImage.a.text = \"a\"\nnew Anim.m\nAnim.m.attr = [\"Image.a.x\"]\n"
			+ "Anim.m.goal = [Image.b.x + 100]\nAnim.m.autoDisable = true");
		await(bb, "Anim.m.enabled", "false");
		assertEquals(100.0, bb.getGlobal("Image.a.x", Double.class));
		// with modulus 360, 410 approaches 10 the short way, from 50
		bb.load("t", "Image.a.y = 410\nAnim.m.attr = [\"\", \"Image.a.y\"]\nAnim.m.goal = [0, 10]\n"
			+ "Anim.m.modulus = 360\nAnim.m.smooth = 0.99\nAnim.m.enabled = true");
		// Waits, up to about 2 seconds, for the first step away from 410.
		for (int i = 0; i < 100 && ((Double)bb.getGlobal("Image.a.y", Double.class)).doubleValue() == 410; i++) Thread.sleep(20);
		double y = ((Double)bb.getGlobal("Image.a.y", Double.class)).doubleValue();
		// A value strictly between 10 and 50 shows y was taken as 50 and moved down toward 10, not
		// climbing from 410.
		assertTrue("y " + y, y > 10 && y < 50);
	}

	@Test
	public void embeddedFontIsUsedForText() throws Exception
	{
		File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif-Bold.ttf");
		// The test is skipped, not failed, where this font file is absent.
		Assume.assumeTrue(ttf.exists());
		byte[] bytes = Files.readAllBytes(ttf.toPath());
		start("new Image.e\nImage.e.text = \"WWWW\"\nImage.e.font = \"Embedded\"\nImage.e.fontSize = 30");
		for (int i = 0; i < 100 && bb.getGlobal("Image.e.width", Double.class).equals(0.0); i++) Thread.sleep(50);
		// The width drawn before the font is embedded, so the later wait can tell when the text is
		// redrawn in the new font.
		double plainWidth = ((Double)bb.getGlobal("Image.e.width", Double.class)).doubleValue();
		// The font bytes go in a global so the script can pass them to embedFont inside a list.
		bb.setGlobal("T.ttf", bytes);
		bb.load("t", "Raster.embedFont(^name=\"Embedded\", ^ttf=[T.ttf])\nT.metrics = Raster.getFontMetrics(^family=\"Embedded\", ^size=30)");
		Font font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(bytes)).deriveFont(30f);
		java.awt.FontMetrics fm = applet.getFontMetrics(font);
		FastVector metrics = (FastVector)bb.getGlobal("T.metrics", FastVector.class);
		// Entry 4 of the metrics list is compared with the AWT line height for the same font and
		// size.
		assertEquals(fm.getHeight(), ((Double)metrics.get(4)).intValue());
		for (int i = 0; i < 100 && bb.getGlobal("Image.e.width", Double.class).equals(plainWidth); i++) Thread.sleep(50);
		// The image is one pixel wider than the AWT string width.
		assertEquals(fm.stringWidth("WWWW") + 1, ((Double)bb.getGlobal("Image.e.width", Double.class)).intValue());
	}

	@Test
	public void mouseReachesDisplayAndCursor() throws Exception
	{
		start("new Image.button\nImage.button.text = \"press\"\nImage.button.x = 40\nImage.button.y = 50\nImage.button.cursor = _HAND");
		for (int i = 0; i < 100 && bb.getGlobal("Image.button.width", Double.class).equals(0.0); i++) Thread.sleep(50);
		// (45, 60) lies inside the button placed at (40, 50), so the press lands on it.
		applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 45, 60, 1, false));
		// press and mouseX are read right after dispatchEvent, so both are set by the time it
		// returns.
		assertSame("true", bb.getGlobal("Display.Primary.press", String.class));
		assertEquals(45.0, bb.getGlobal("Display.Primary.mouseX", Double.class));
		// The cursor change is polled for, up to about 2 seconds, unlike the press flag.
		for (int i = 0; i < 100 && applet.getCursor().getType() != Cursor.HAND_CURSOR; i++) Thread.sleep(20);
		assertEquals(Cursor.HAND_CURSOR, applet.getCursor().getType());
		// The release at (5, 500) is away from the button, so the cursor goes back to the default.
		applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 500, 1, false));
		assertSame("false", bb.getGlobal("Display.Primary.press", String.class));
		for (int i = 0; i < 100 && applet.getCursor().getType() != Cursor.DEFAULT_CURSOR; i++) Thread.sleep(20);
		assertEquals(Cursor.DEFAULT_CURSOR, applet.getCursor().getType());
	}

	/** a KVCJAR with sound: the video's .txt (its frame rate and last frame), the .kvc stream, its .frm map, the sound **/
	static File movie(int profile) throws Exception
	{
		byte[][] video = unnamed.VideoJobsTest.encode(profile);
		File ogg = unnamed.VideoJobsTest.ogg(Files.createTempDirectory("movie").toFile());
		return jar(new String[] {"video.txt", "audio.ogg", "video.frm", "video.kvc"}, new byte[][] {
			"#data = Meson.currentDataObject\n#data.frameRate=2.4\n#data.lastFrame=11\n".getBytes(), Files.readAllBytes(ogg.toPath()),
			video[1], video[0]});
	}

	/** the movie's frame (the one the reader decoded last) is the one encoded there **/
	static void assertShowsEncodedFrame(Blackboard bb, int[] pixels)
	{
		// The reader's current frame is the one the shown pixels are compared with.
		com.brivorio.compress.video.KVCJarReader video = (com.brivorio.compress.video.KVCJarReader)bb.getGlobal("Movie.m.javaDecompressor", null);
		int f = video.getCurrentFrame();
		// The codec is lossy, so a PSNR above 28 dB against the original frame counts as a match.
		assertTrue("frame " + f, unnamed.VideoEncoder.psnr(unnamed.VideoJobsTest.frame(f), pixels) > 28);
	}

	@Test
	public void moviePlaysWithSoundShowsItsFramesAndSkipsARasterOfAnotherSize() throws Exception
	{
		start("new Data.Clip\nData.Clip.loadPrograms = false\nData.Clip.url = \"" + movie(0).toURI() + "\"\n"
			+ "new Movie.m\nMovie.m.dataSource = \"Data.Clip\"");
		// Movie.m.clip reads as an empty string until the clip exists; the loop waits up to about
		// 20 seconds.
		for (int i = 0; i < 400 && bb.getGlobal("Movie.m.clip", null) == ""; i++) Thread.sleep(50);
		Object clip = bb.getGlobal("Movie.m.clip", null);
		double time = ((Double)bb.invoke("Movie.getTime", clip)).doubleValue();
		for (int i = 0; i < 400 && ((Double)bb.getGlobal("Movie.m.frame", Double.class)).doubleValue() < 4; i++) Thread.sleep(50);
		// The clip's clock must move more than a second while the movie reaches frame 4.
		assertTrue(((Double)bb.invoke("Movie.getTime", clip)).doubleValue() > time + 1);
		MesonRaster raster = (MesonRaster)bb.getGlobal("Movie.m.javaRaster", MesonRaster.class);
		synchronized (bb)
		{
			assertEquals(unnamed.VideoJobsTest.W, raster.getWidth());
			assertShowsEncodedFrame(bb, raster.getPixels());
		}
		// on a canvas of another size no frame is decoded
		bb.load("t", "Movie.m.width = 40");
		double frame = ((Double)bb.getGlobal("Movie.m.frame", Double.class)).doubleValue();
		// Waits for the frame counter to advance by 2, proving playback went on while nothing was
		// drawn.
		for (int i = 0; i < 100 && ((Double)bb.getGlobal("Movie.m.frame", Double.class)).doubleValue() < frame + 2; i++) Thread.sleep(50);
		synchronized (bb)
		{
			assertEquals(40, raster.getWidth());
			for (int i = 0; i < raster.getPixels().length; i++) assertEquals(0, raster.getPixels()[i]);
		}
	}

	/** on GL, profile 0 from the raster's pixels, profile 1 streamed (decoded on a thread, drawn from YUV textures) **/
	@Test
	public void movieOnGLShowsTheEncodedFrameInBothProfiles() throws Exception
	{
		for (int profile = 0; profile < 2; profile++)
		{
			// The profile 0 player is closed before the profile 1 player starts on the same
			// fields.
			if (profile == 1) close();
			// The property is set before start; the test expects isCUDA true only when it is true.
			System.setProperty("meson.skipRepeatedFrames", profile == 1 ? "true" : "false");
			start("new Data.Clip\nData.Clip.loadPrograms = false\nData.Clip.url = \"" + movie(profile).toURI() + "\"\n"
				+ "new Movie.m\nMovie.m.dataSource = \"Data.Clip\"", true);
			assertTrue(applet instanceof com.brivorio.meson.gl.MesonGLApplet);
			for (int i = 0; i < 400 && ((Double)bb.getGlobal("Movie.m.frame", Double.class)).doubleValue() < 3; i++) Thread.sleep(50);
			// Pausing and waiting half a second lets the screen and the reader's current frame
			// settle on the same frame before capture.
			bb.load("t", "Movie.pause(Movie.m.clip)");
			Thread.sleep(500);
			int[] shown = capture().getRGB(0, 0, unnamed.VideoJobsTest.W, unnamed.VideoJobsTest.H, null, 0, unnamed.VideoJobsTest.W);
			assertSame(profile == 1 ? "true" : "false", bb.getGlobal("Movie.m.isCUDA", String.class));
			synchronized (bb)
			{
				assertShowsEncodedFrame(bb, shown);
			}
			// Cleared so a later test does not start with it set.
			System.clearProperty("meson.skipRepeatedFrames");
		}
	}

	/** seek and volume; what a mono clip writes to its line, read in the line's format, is the codec's samples, a frame each **/
	@Test
	public void soundClipsSeekSetVolumeAndExpandMuLaw() throws Exception
	{
		start("");
		byte[] au = new byte[24 + 8000];
		// A 24-byte AU header: data offset 24, 8000 data bytes, encoding 1 (8-bit mu-law), 8000
		// samples per second, 1 channel, so the clip lasts one second.
		java.nio.ByteBuffer.wrap(au).putInt(0x2e736e64).putInt(24).putInt(8000).putInt(1).putInt(8000).putInt(1);
		// Sample k is (byte)(24 + k), which lets the check below predict each decoded value.
		for (int i = 24; i < au.length; i++) au[i] = (byte)i;
		bb.setGlobal("T.au", au);
		// a seek gives the line back to the pool, where the next clip takes it; volume 0 then comes with a new line
		bb.load("t", "T.a = Movie.createClip(T.au)\nMovie.seek(^clip=T.a, ^time=0.25)\nT.b = Movie.createClip(T.au)\n"
			+ "Movie.setVolume(^clip=T.a, ^level=0)\nMovie.seek(^clip=T.a, ^time=0.25)");
		assertEquals(0.25, bb.invoke("Movie.getTime", bb.getGlobal("T.a", null)));
		// The last line in the pool is the one the second seek of T.a just gave back.
		final unnamed.AudioLine line = (unnamed.AudioLine)unnamed.AudioLine.idleLines.get(unnamed.AudioLine.idleLines.size() - 1);
		// Volume 0 shows as a master gain below -20 dB on that line.
		assertTrue(((javax.sound.sampled.FloatControl)line.line.getControl(javax.sound.sampled.FloatControl.Type.MASTER_GAIN)).getValue() < -20);
		final javax.sound.sampled.SourceDataLine real = line.line;
		final java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
		// The proxy records every written byte range and passes each call on to the real line, so
		// the clip still plays.
		line.line = (javax.sound.sampled.SourceDataLine)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {javax.sound.sampled.SourceDataLine.class}, new java.lang.reflect.InvocationHandler()
		{
			public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable
			{
				if (method.getName().equals("write")) written.write((byte[])args[0], (Integer)args[1], (Integer)args[2]);
				return method.invoke(real, args);
			}
		});
		try
		{
			bb.load("t", "T.c = Movie.createClip(T.au)\nMovie.seek(^clip=T.c, ^time=0)\nMovie.play(^clip=T.c, ^loop=false)");
			// 512 bytes are 256 frames of 16-bit mono, enough for the check below.
			for (int i = 0; i < 100 && written.size() < 512; i++) Thread.sleep(20);
			byte[] pcm = written.toByteArray();
			for (int i = 0; i < 256; i++)
			{
				// second keeps its sign as the high byte of a little-endian sample, while first is
				// masked; for big-endian the roles swap.
				int first = pcm[2 * i] & 0xff, second = pcm[2 * i + 1];
				assertEquals(unnamed.MuLawCodec.decodeMuLaw((byte)(24 + i)), line.format.isBigEndian() ? first << 8 | second & 0xff : second << 8 | first);
			}
			for (int i = 0; i < 150 && written.size() < 16000; i++) Thread.sleep(20);
			Thread.sleep(200);
			// Waits for 16000 bytes and 200 ms more so any extra write shows: exactly 8000 frames,
			// one per mu-law byte, may be written.
			assertEquals(8000, written.size() / line.format.getFrameSize());
		}
		finally
		{
			bb.load("t", "Movie.close(T.a)\nMovie.close(T.b)\nMovie.close(T.c)");
			// The proxied line is taken out of the pool so no later clip gets it.
			unnamed.AudioLine.idleLines.remove(unnamed.AudioLine.idleLines.indexOf(line));
		}
	}

	/** a looping clip closed and at once played again keeps playing **/
	@Test
	public void soundClipClosedAndPlayedAgainKeepsPlaying() throws Exception
	{
		start("");
		byte[] au = new byte[24 + 8000];
		// Same header as above; the samples are left at 0.
		java.nio.ByteBuffer.wrap(au).putInt(0x2e736e64).putInt(24).putInt(8000).putInt(1).putInt(8000).putInt(1);
		bb.setGlobal("T.au", au);
		bb.load("t", "T.c = Movie.createClip(T.au)");
		Object clip = bb.getGlobal("T.c", null);
		Thread.sleep(100);
		try
		{
			// the clip's lock held keeps its first audio thread from waking until the script is done, as a busy machine may
			synchronized (clip)
			{
				// Play, close and play again run in one script while the test holds the clip's
				// lock.
				bb.load("t", "Movie.play(^clip=T.c, ^loop=true)\nMovie.close(T.c)\nMovie.play(^clip=T.c, ^loop=true)");
			}
			Thread.sleep(500);
			// A time above 0 half a second later shows the second play was not lost to the close.
			assertTrue(((Double)bb.invoke("Movie.getTime", clip)).doubleValue() > 0);
			// a clip made without its stream opens it when it is first played
			com.brivorio.meson.movie.MesonSound later = new com.brivorio.meson.movie.MesonSound(au, false);
			// Muted so the test makes no sound; its position must still advance.
			later.setMuted(true);
			Thread.sleep(500);
			assertTrue(later.getPosition() > 0);
			later.close();
		}
		finally
		{
			bb.load("t", "Movie.close(T.c)");
		}
	}

	@Test
	public void inputStreamCountsEachByteOnce() throws Exception
	{
		start("");
		// Ten bytes read through a 4-byte buffer arrive as 4, 4 and 2, then -1.
		MesonInputStream in = new MesonInputStream(bb, "Data.X", new ByteArrayInputStream(new byte[10]), "x.txt", false, null, null);
		byte[] buffer = new byte[4];
		while (in.read(buffer) != -1) { }
		// A read after the end must return -1 again and add nothing to the count.
		assertEquals(-1, in.read());
		assertEquals(10, in.getBytesRead());
	}
}
