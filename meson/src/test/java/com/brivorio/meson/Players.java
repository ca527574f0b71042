package com.brivorio.meson;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.brivorio.meson.gl.MesonGLApplet;

/** the player started the way MesonApplet.main starts it, for the tests (AWT: run under xvfb-run) **/
public class Players
{
	/**
	 * starts the player on a presentation made from script text, then the documents named, as the
	 * command line does; gl: drawn with OpenGL, else (the software raster's jobs) the GL renderer
	 * starts unaccelerated
	 */
	public static MesonApplet start(String script, boolean gl, String... documents) throws Exception
	{
		File file = File.createTempFile("meson", ".meson");
		file.deleteOnExit();
		Files.write(file.toPath(), script.getBytes("UTF-8"));
		String[] args = new String[documents.length + 1];
		args[0] = file.getPath();
		System.arraycopy(documents, 0, args, 1, documents.length);
		System.setProperty("meson.initiallyUnaccelerated", gl ? "false" : "true");
		MesonApplet.main(args);
		return find();
	}

	/** the player MesonApplet.main started: the applet of a frame still shown **/
	public static MesonApplet find()
	{
		MesonApplet applet = null;
		for (Frame frame : Frame.getFrames())
		{
			if (frame.isDisplayable() && frame.getComponentCount() > 0 && frame.getComponent(0) instanceof MesonApplet) applet = (MesonApplet)frame.getComponent(0);
		}
		return applet;
	}

	/** stops the frames, lets a frame already asked for run, then ends the player (its scenes' threads end) and its window **/
	public static void close(MesonApplet applet) throws Exception
	{
		if (applet == null) return;
		applet.stop();
		Thread.sleep(100);
		EventQueue.invokeAndWait(() -> { });
		applet.destroy();
		((Frame)applet.getParent()).dispose();
	}

	/** waits up to 20 s for a global to read as value **/
	public static void await(Blackboard bb, String key, String value) throws InterruptedException
	{
		for (int i = 0; i < 400 && bb.getGlobal(key, String.class) != value; i++) Thread.sleep(50);
		assertSame(key, value, bb.getGlobal(key, String.class));
	}

	/** waits up to 20 s for the condition **/
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		waitFor(condition, null);
	}

	/** waits up to 20 s for the condition; message tells what did not come **/
	public static void waitFor(BooleanSupplier condition, String message) throws InterruptedException
	{
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(message, condition.getAsBoolean());
	}

	/** the player's next GL frame **/
	public static BufferedImage capture() throws Exception
	{
		File png = File.createTempFile("capture", ".png");
		png.delete();
		png.deleteOnExit();
		MesonGLApplet.initiateScreenCapture(png.getPath());
		return read(png);
	}

	/** the picture of a PNG file once it is written, up to 10 s **/
	public static BufferedImage read(File png) throws Exception
	{
		for (int i = 0; i < 200; i++, Thread.sleep(50))
		{
			try
			{
				BufferedImage image = png.length() == 0 ? null : ImageIO.read(png);
				if (image != null) return image;
			}
			catch (IOException e)
			{
				// not all written yet
			}
		}
		throw new AssertionError("no picture in " + png);
	}
}
