/*
 * Tests JpegEncoder on images made by picture(). It checks splitting a transparent PNG into a
 * colour JPEG and a greyscale JPEG of the alpha, and scaled encoding with chroma subsampling,
 * checked both by decoding and by reading the SOF0 frame header. It also checks that cancelling
 * the quality dialog returns nothing. Results are decoded with ImageIO and compared per channel
 * within a tolerance.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class JpegEncoderTest
{
	/**
	 * Alpha ramps with x as x * 255 / w, red is 4x, green 3y and blue 200 - x - y. For 64x48 the
	 * extremes are red 252, green 141 and blue 90, so each channel stays in 0-255 and never spills
	 * into the next byte.
	 */
	static int[] picture(int w, int h)
	{
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				argb[y * w + x] = ((x * 255 / w) << 24) | ((4 * x) << 16) | ((3 * y) << 8) | (200 - x - y);
		return argb;
	}

	/**
	 * Compares only the blue, green and red bytes, ignoring alpha, each within the tolerance.
	 */
	static void assertClose(int expected, int actual, int tolerance)
	{
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(expected >> shift & 255, actual >> shift & 255, tolerance);
	}

	@Test
	public void mainSplitsPngIntoColourAndMaskJpegs() throws Exception
	{
		int w = 48, h = 32;
		int[] argb = picture(w, h);
		File png = File.createTempFile("pngsep", ".png");
		FileOutputStream out = new FileOutputStream(png);
		out.write(new PngEncoder(argb, w, h, true, 0, 9).encode());
		out.close();
		// main writes base + "Color.jpg" and base + "Mask.jpg" beside the input, where base is the
		// path without its extension.
		JpegEncoder.main(new String[] { png.getPath() });
		String base = png.getPath().substring(0, png.getPath().lastIndexOf('.'));
		BufferedImage colour = ImageIO.read(new File(base + "Color.jpg"));
		BufferedImage mask = ImageIO.read(new File(base + "Mask.jpg"));
		for (int i = 0; i < argb.length; i++)
		{
			assertClose(argb[i], colour.getRGB(i % w, i / w), 6);
			// The mask's single band must hold the pixel's alpha within 6.
			assertEquals(argb[i] >>> 24, mask.getRaster().getSample(i % w, i / w, 0), 6);
		}
		png.delete();
		new File(base + "Color.jpg").delete();
		new File(base + "Mask.jpg").delete();
	}

	@Test
	public void encodeScaledHalvesTheSizeAndSubsamplesChroma() throws Exception
	{
		int w = 64, h = 48;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, picture(w, h), 0, w);
		// Quality 90, option 0x411 and scale 0.5 turn the 64x48 image into 32x24.
		byte[] jpeg = JpegEncoder.encodeScaled(image, 90, 0x411, 0.5f);
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(32, back.getWidth());
		assertEquals(24, back.getHeight());
		// At half scale, pixel (20, 20) of the source maps to (10, 10); the tolerance of 12 covers
		// the scaling and chroma loss.
		assertClose(image.getRGB(20, 20), back.getRGB(10, 10), 12);
		// frame header: Y sampled 2x2, Cb and Cr 1x1
		int sof = 2;
		while (!((jpeg[sof] & 255) == 0xFF && (jpeg[sof + 1] & 255) == 0xC0)) sof++;
		// After the marker come the length (2 bytes), precision (1), height (2), width (2) and
		// component count (1). Component 1's sampling byte is therefore at +11 and component 2's
		// at +14.
		assertEquals(0x22, jpeg[sof + 11] & 255);
		assertEquals(0x11, jpeg[sof + 14] & 255);
	}

	/** the quality dialog: Cancel gives no JPEG and keeps the quality (needs a display) **/
	@Test
	public void promptAndEncodeOnCancel() throws Exception
	{
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		// Seeded with a non-null value, so assertNull proves the prompt really returned null
		// rather than never assigning.
		byte[][] result = { {0} };
		// The prompt blocks until its dialog closes, so it runs on its own thread while this
		// thread drives the dialog.
		Thread prompt = new Thread(() -> result[0] = JpegEncoder.promptAndEncode(image, "picture.png", null));
		prompt.start();
		javax.swing.JDialog dialog = null;
		// Polls up to 200 times, 50 ms apart (about 10 s), for a showing JDialog.
		for (int i = 0; i < 200 && dialog == null; i++, Thread.sleep(50))
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing()) dialog = (javax.swing.JDialog)w;
		java.util.List<java.awt.Component> parts = new java.util.ArrayList<>();
		collect(dialog, parts);
		for (java.awt.Component c : parts)
			if (c instanceof javax.swing.JSlider) ((javax.swing.JSlider)c).setValue(10);
		for (java.awt.Component c : parts)
			if (c instanceof javax.swing.JButton && "Cancel".equals(((javax.swing.JButton)c).getText()))
				javax.swing.SwingUtilities.invokeAndWait(((javax.swing.JButton)c)::doClick);
		prompt.join(10000);
		assertNull(result[0]);
		assertEquals(50, JpegEncoder.quality);
	}

	/**
	 * Depth-first walk that adds every nested component, not just direct children.
	 */
	static void collect(java.awt.Container container, java.util.List<java.awt.Component> parts)
	{
		for (java.awt.Component c : container.getComponents())
		{
			parts.add(c);
			if (c instanceof java.awt.Container) collect((java.awt.Container)c, parts);
		}
	}
}
