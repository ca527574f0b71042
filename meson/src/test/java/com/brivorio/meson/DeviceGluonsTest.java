/*
 * Starts a player through Players.start with short scripts and checks the device jobs. KVM frames
 * are copied into an image raster, and mouse and key commands are printed to standard output.
 * QuickTime movies are placed, resized and removed, and a camera frame is taken. TUIO cursor
 * bundles sent over OSC to port 3333 set Display.Primary's press, mouse and multi-touch globals.
 * Each test waits for blackboard values with await, and close clears the multi-touch property and
 * closes the player after every test.
 */
package com.brivorio.meson;

import static org.junit.Assert.*;
import static com.brivorio.meson.Players.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.brivorio.meson.raster.MesonRaster;
import com.illposed.osc.OSCBundle;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.transport.OSCPortOut;

import quicktime.std.movies.MovieController;

/** the device jobs (KVM, QuickTime, TUIO touches), started the way MesonApplet.main starts the player **/
public class DeviceGluonsTest
{
	private MesonApplet applet;
	private Blackboard bb;

	/**
	 * Sets the applet and bb fields that close and list use.
	 */
	private void start(String script) throws Exception
	{
		applet = Players.start(script, false);
		bb = applet.blackboard;
	}

	@After
	public void close() throws Exception
	{
		System.clearProperty("meson.multiTouch");
		Players.close(applet);
	}

	@Test
	public void kvmFramesFillTheAssociatedImage() throws Exception
	{
		// The 640 by 480 size checked next is set by the KVM job.
		start("new Image.screen\nT.associated = KVM.associate(\"Image.screen\")");
		await(bb, "Image.screen.width", "640");
		assertSame("480", bb.getGlobal("Image.screen.height", String.class));
		assertSame("true", bb.getGlobal("T.associated", String.class));
		MesonRaster raster = (MesonRaster)bb.getGlobal("Image.screen.javaRaster", MesonRaster.class);
		// the canvas is sized before the frame is copied in, top row first
		for (int i = 0; i < 400 && raster.getPixel(639, 479) == 0; i++) Thread.sleep(50);
		// the test frame's bars, each 80 pixels wide: white, yellow, cyan, ... red, blue, black
		assertEquals(0xffffff00, raster.getPixel(100, 10));
		// The bars are 80 pixels wide, so x = 100 is in the second bar, yellow, x = 180 in the
		// third and x = 420 in the sixth.
		assertEquals(0xff00ffff, raster.getPixel(180, 470));
		assertEquals(0xffff0000, raster.getPixel(420, 240));
	}

	/** sendMouse with only dx, dy; a string goes out as the keys that type it **/
	@Test
	public void kvmSendsMouseMovesAndKeys() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream device = new ByteArrayOutputStream();
		// The KVM commands are captured by redirecting System.out, which the finally block
		// restores even if start fails.
		System.setOut(new PrintStream(device, true));
		try
		{
			start("KVM.associate(\"Image.screen\")\nT.moved = KVM.sendMouse([5, 3])\nT.typed = KVM.sendString(\"Hi\")");
			await(bb, "T.typed", "true");
		}
		finally
		{
			System.setOut(out);
		}
		assertSame("true", bb.getGlobal("T.moved", String.class));
		assertEquals("KVM mouse 5 -3\nKVM key SHIFT down\nKVM key H down\nKVM key H up\nKVM key SHIFT up\nKVM key I down\nKVM key I up\n",
			device.toString().replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void quicktimeMovieIsPlacedAndRemovedAndCameraFrameTaken() throws Exception
	{
		start("new QuicktimeMovie.clip\nQuicktimeMovie.clip.url = \"clip.mov\"\nQuicktimeMovie.clip.loop = true\n"
			+ "QuicktimeMovie.clip.x = 40\nQuicktimeMovie.clip.y = 60\nQuicktime.newMovie(\"QuicktimeMovie.clip\")\n"
			+ "new Image.cam\nImage.cam.width = 64\nImage.cam.height = 48\nQuicktime.cameraOn(\"Image.cam\")");
		await(bb, "QuicktimeMovie.clip.preferredWidth", "320");
		Component movie = applet.getComponent(0);
		// The movie sits at the script's x and y with its preferred 320 by 240 size.
		assertEquals(new Rectangle(40, 60, 320, 240), movie.getBounds());
		assertTrue(((MovieController)bb.getGlobal("QuicktimeMovie.clip.javaMovieController", MovieController.class)).getLooping());
		bb.load("Test", "QuicktimeMovie.clip.width = 160\nQuicktime.layout(\"QuicktimeMovie.clip\")");
		// layout applies the new width and keeps the height.
		assertEquals(new Rectangle(40, 60, 160, 240), movie.getBounds());
		bb.load("Test", "Quicktime.deleteMovie(\"QuicktimeMovie.clip\")");
		// Deleting the movie detaches its component and clears its global.
		assertNull(movie.getParent());
		assertSame("", bb.getGlobal("QuicktimeMovie.clip.javaQTComponent", String.class));

		MesonRaster camera = (MesonRaster)bb.getGlobal("Image.cam.javaRaster", MesonRaster.class);
		// Polls for up to 20 s (400 times 50 ms) until the camera delivers pixels.
		for (int i = 0; i < 400 && camera.getPixels() == null; i++) Thread.sleep(50);
		bb.load("Test", "Quicktime.takePicture()\nQuicktime.cameraOff()");
		// the camera's test frame: bars 8 pixels wide, the second yellow
		assertEquals(0xffffff00, camera.getPixel(12, 40));
		// Bars are 8 pixels wide: x = 12 is in the second bar and x = 50 in the seventh.
		assertEquals(0xff0000ff, camera.getPixel(50, 0));
	}

	/** bundles to the TUIO port: a press, two touches, one lifted, all lifted **/
	@Test
	public void tuioBundlesSetTheDisplaysTouches() throws Exception
	{
		// Set before start so that the player listens for TUIO.
		System.setProperty("meson.multiTouch", "true");
		start("");
		OSCPortOut port = new OSCPortOut(InetAddress.getLoopbackAddress(), 3333);
		port.send(touches(1, new float[][] {{1, 0.25f, 0.5f}}));
		await(bb, "Display.Primary.press", "true");
		// x = 0.25 and y = 0.5 come out as 200 and 300, the scale of an 800 by 600 display.
		assertSame("200", bb.getGlobal("Display.Primary.mouseX", String.class));
		assertSame("300", bb.getGlobal("Display.Primary.mouseY", String.class));

		port.send(touches(2, new float[][] {{1, 0.25f, 0.5f}, {2, 0.75f, 0.5f}}));
		await(bb, "Display.Primary.multiTouch", "2");
		assertSame("false", bb.getGlobal("Display.Primary.press", String.class));
		// With two touches, mouseX is their midpoint, 400, mtRadius is half their distance, 200,
		// and press goes false.
		assertSame("400", bb.getGlobal("Display.Primary.mouseX", String.class));
		assertSame("200", bb.getGlobal("Display.Primary.mtRadius", String.class));
		assertEquals(Arrays.asList(200.0, 300.0, 600.0, 300.0), list("Display.Primary.mtTouches"));

		// a multi-touch stays one until every touch has ended
		port.send(touches(3, new float[][] {{2, 0.75f, 0.5f}}));
		await(bb, "Display.Primary.multiTouch", "1");
		assertSame("false", bb.getGlobal("Display.Primary.press", String.class));
		// An empty alive list ends every touch.
		port.send(touches(4, new float[][] {}));
		await(bb, "Display.Primary.multiTouch", "0");
		assertSame("false", bb.getGlobal("Display.Primary.press", String.class));
		assertEquals(Arrays.asList(), list("Display.Primary.mtTouches"));
		port.close();
	}

	/** a TUIO 1.1 frame: alive with the ids, set for each {id, x, y}, fseq **/
	private static OSCBundle touches(int frame, float[][] cursors)
	{
		OSCBundle bundle = new OSCBundle();
		// The alive message lists every current id; each set message carries an id, x, y and three
		// zero floats; fseq closes the frame.
		Object[] alive = new Object[cursors.length + 1];
		alive[0] = "alive";
		for (int i = 0; i < cursors.length; i++) alive[i + 1] = (int)cursors[i][0];
		bundle.addPacket(new OSCMessage("/tuio/2Dcur", Arrays.asList(alive)));
		for (int i = 0; i < cursors.length; i++)
			bundle.addPacket(new OSCMessage("/tuio/2Dcur", Arrays.asList("set", (int)cursors[i][0], cursors[i][1], cursors[i][2], 0f, 0f, 0f)));
		bundle.addPacket(new OSCMessage("/tuio/2Dcur", Arrays.asList("fseq", frame)));
		return bundle;
	}

	private java.util.List<Object> list(String key)
	{
		// Copies the FastVector into a List so it can be compared with Arrays.asList.
		FastVector v = (FastVector)bb.getGlobal(key, FastVector.class);
		Object[] items = new Object[v.size()];
		for (int i = 0; i < items.length; i++) items[i] = v.get(i);
		return Arrays.asList(items);
	}
}
