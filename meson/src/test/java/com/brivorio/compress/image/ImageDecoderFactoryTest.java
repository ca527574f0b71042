/*
 * Tests ImageDecoderFactory and the JWL decoders. Each test encodes a generated picture into
 * blocks with ImageStreams, feeds them in by name through decode or straight to a decoder's load,
 * and attaches a Consumer. It then waits for a completion status and compares the collected pixels
 * with the source. The JW2 test also sets the static JwlImageDecoder2.outputDisabled flag and must
 * reset it, because the flag is shared with every other test in the run.
 */
package com.brivorio.compress.image;

import static org.junit.Assert.*;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

import unnamed.JwlImageDecoder;
import unnamed.JwlImageDecoder2;

/** Blocks arrive by name through decode, as MesonInputStream hands them on; a consumer then asks for the image. */
public class ImageDecoderFactoryTest
{
	/**
	 * Gathers the dimensions, the ARGB pixels and the last completion status, and wakes waiting
	 * threads on every imageComplete.
	 */
	static class Consumer implements ImageConsumer
	{
		/**
		 * A status of -1 means imageComplete has not been called yet.
		 */
		int width, height, status = -1;
		int[] pixels;
		public void setDimensions(int w, int h) { width = w; height = h; pixels = new int[w * h]; }
		public void setProperties(Hashtable props) {}
		public void setColorModel(ColorModel model) {}
		public void setHints(int hints) {}
		public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] p, int off, int scan) {}
		public void setPixels(int x, int y, int w, int h, ColorModel model, int[] p, int off, int scan)
		{
			// Pixels sent before setDimensions allocate a buffer the size of the first rectangle,
			// so later rows still have somewhere to go.
			if (pixels == null) setDimensions(w, h);
			for (int j = 0; j < h; j++) System.arraycopy(p, off + j * scan, pixels, (y + j) * width + x, w);
		}
		public synchronized void imageComplete(int s)
		{
			// Once IMAGEERROR is recorded it stays, so a later STATICIMAGEDONE cannot hide an
			// earlier failure.
			if (status != ImageConsumer.IMAGEERROR) status = s;
			notifyAll();
		}
		synchronized int await(int s) throws InterruptedException
		{
			// Waits at most 10 seconds and also stops on IMAGEERROR. It returns whatever status
			// was seen, so a timeout or an error shows up as a failed assertEquals.
			long end = System.currentTimeMillis() + 10000;
			while (status != s && status != ImageConsumer.IMAGEERROR && System.currentTimeMillis() < end) wait(100);
			return status;
		}
	}

	/**
	 * Every channel changes with x or y and stays within 0..255 for the sizes used. At x=0, y=0
	 * the pixel is alpha 255, red 30, green 200, blue 100. At x=39, y=23 it is alpha 60, red 248,
	 * green 108.
	 */
	static int[] picture(int w, int h)
	{
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				argb[y * w + x] = (255 - 5 * x) << 24 | (30 + 5 * x + y) << 16 | (200 - 4 * y) << 8 | (100 + (x * y) % 40);
		return argb;
	}

	/**
	 * Compares each of the four 8-bit channels on its own, allowing a difference of up to
	 * tolerance per channel.
	 */
	static void assertClose(int[] expected, int[] actual, int tolerance)
	{
		for (int i = 0; i < expected.length; i++)
			for (int shift = 0; shift < 32; shift += 8)
				assertEquals("pixel " + i, expected[i] >>> shift & 255, actual[i] >>> shift & 255, tolerance);
	}

	ImageDecoderFactory factory()
	{
		ImageDecoderFactory factory = new ImageDecoderFactory(null, true);
		factory.setScale(64f);
		factory.setIncremental(false);
		return factory;
	}

	@Test
	public void kifPassesDecodeToThePicture() throws Exception
	{
		int w = 40, h = 24;
		byte[][] blocks = ImageStreams.wavelet(picture(w, h), w, h, 2, 0.25f);
		ImageDecoderFactory factory = factory();
		// Blocks are named "index.file". The consumer is attached only after every block has
		// arrived, so the finished image must still reach a late consumer.
		for (int i = 0; i < blocks.length; i++) factory.decode(i + ".photo.KIF", blocks[i]);
		Consumer consumer = new Consumer();
		factory.addConsumer(consumer, "photo.KIF");
		assertEquals(ImageConsumer.STATICIMAGEDONE, consumer.await(ImageConsumer.STATICIMAGEDONE));
		assertEquals(w, consumer.width);
		assertClose(picture(w, h), consumer.pixels, 3);
		// Progress is a percentage, so a fully decoded image reports 100.
		assertEquals(100, factory.getProgress());
		factory.dispose();
	}

	@Test
	public void kwlProgressCountsBlockBytesAgainstTheTotal() throws Exception
	{
		int w = 40, h = 24;
		byte[][] blocks = ImageStreams.wavelet(picture(w, h), w, h, 2, 0.25f);
		ImageDecoderFactory factory = factory();
		Consumer consumer = new Consumer();
		factory.addConsumer(consumer, "PHOTO.KWL");
		factory.decode("0.PHOTO.KWL", blocks[0]);
		factory.decode("1.PHOTO.KWL", blocks[1]);
		long end = System.currentTimeMillis() + 10000;
		// The expected progress is the bytes of the first two blocks over the bytes of all three,
		// as a rounded percent. For example, blocks of 100, 50 and 50 bytes give round(150 * 100 /
		// 200) = 75.
		int expected = Math.round((blocks[0].length + blocks[1].length) * 100f / (blocks[0].length + blocks[1].length + blocks[2].length));
		while (factory.getProgress() != expected && System.currentTimeMillis() < end) Thread.sleep(20);
		assertEquals(expected, factory.getProgress());
		factory.decode("2.PHOTO.KWL", blocks[2]);
		assertEquals(ImageConsumer.STATICIMAGEDONE, consumer.await(ImageConsumer.STATICIMAGEDONE));
		assertClose(picture(w, h), consumer.pixels, 3);
		factory.dispose();
	}

	/**
	 * each of two consumers of the file (two Images of one picture) gets it; a third that leaves
	 * before the blocks ends its decode thread; with output off, a decoder without consumer decodes
	 **/
	@Test
	public void jw2LayersDecodeLosslesslyWithAlpha() throws Exception
	{
		int w = 30, h = 22;
		byte[][] blocks = ImageStreams.jw2(picture(w, h), w, h);
		ImageDecoderFactory factory = factory();
		Consumer[] consumers = {new Consumer(), new Consumer()};
		for (Consumer consumer : consumers) factory.addConsumer(consumer, "PHOTO.JW2");
		Consumer leaving = new Consumer();
		factory.addConsumer(leaving, "PHOTO.JW2");
		// This consumer is removed before any block arrives, so it receives nothing.
		factory.removeConsumer(leaving, "PHOTO.JW2");
		for (int i = 0; i < blocks.length; i++) factory.decode(i + ".PHOTO.JW2", blocks[i]);
		for (Consumer consumer : consumers)
		{
			assertEquals(ImageConsumer.STATICIMAGEDONE, consumer.await(ImageConsumer.STATICIMAGEDONE));
			assertArrayEquals(picture(w, h), consumer.pixels);
		}
		long end = System.currentTimeMillis() + 5000;
		while (!ImageDecoderFactory.getDecoderThreads(factory).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
		assertTrue(ImageDecoderFactory.getDecoderThreads(factory).isEmpty());
		factory.dispose();
		JwlImageDecoder2.outputDisabled = true;
		try
		{
			JwlImageDecoder2 decoder = new JwlImageDecoder2(null, false);
			for (byte[] block : blocks) decoder.load(block);
			assertTrue(decoder.isComplete());
		}
		finally
		{
			// Reset in finally, so that a failure here still leaves output on for later tests.
			JwlImageDecoder2.outputDisabled = false;
		}
	}

	@Test
	public void jwlJpegBaseAndWaveletLayerDecodeToThePicture() throws Exception
	{
		int w = 40, h = 24;
		int[] rgb = picture(w, h);
		// opaque, with chroma that changes slowly, as the base layer keeps it at half size
		for (int i = 0; i < rgb.length; i++) rgb[i] = rgb[i] & 0xffff00 | 0xff000000 | (100 + i % w + i / w);
		byte[][] blocks = ImageStreams.jwl(rgb, w, h);
		ImageDecoderFactory factory = factory();
		// Supplies the width, height, bpp and jwl properties for the JPG base layer.
		factory.setSource("PHOTO.JWL.JPG.width=40\nPHOTO.JWL.JPG.height=24\nPHOTO.JWL.JPG.bpp=2\nPHOTO.JWL.JPG.jwl=true\n".getBytes());
		factory.decode("PHOTO.JWL.JPG", blocks[0]);
		factory.decode("PHOTO.JWL.JWL", blocks[1]);
		Consumer consumer = new Consumer();
		factory.addConsumer(consumer, "PHOTO.JWL.JPG");
		assertEquals(ImageConsumer.STATICIMAGEDONE, consumer.await(ImageConsumer.STATICIMAGEDONE));
		assertClose(rgb, consumer.pixels, 8);
		factory.dispose();
	}

	/** in MODE_HALF an alpha GIF of the base layer's size, sent first, covers every row */
	@Test
	public void jwlHalfModeAlphaGifCoversEveryRow() throws Exception
	{
		int w = 40, h = 24;
		byte[][] blocks = ImageStreams.jwl(picture(w, h), w, h);
		// The alpha GIF is half size: 20 x 12, which is 240 white pixels.
		int[] white = new int[w / 2 * h / 2];
		Arrays.fill(white, 0xffffff);
		Consumer consumer = new Consumer();
		JwlImageDecoder decoder = new JwlImageDecoder(consumer, false, JwlImageDecoder.MODE_HALF);
		decoder.load(ImageStreams.rgbImage(white, w / 2, h / 2, "gif"));
		decoder.load(blocks[0]);
		decoder.load(blocks[1]);
		// Checked at once without await, because every load ran on this thread before this line.
		assertEquals(ImageConsumer.STATICIMAGEDONE, consumer.status);
		for (int pixel : consumer.pixels) assertEquals(255, pixel >>> 24);
	}

	/** an alpha layer the toolkit cannot decode does not hold up the base and wavelet layers */
	@Test
	public void jwlUndecodableGifLayerDoesNotHangTheDecode() throws Exception
	{
		int w = 40, h = 24;
		byte[][] blocks = ImageStreams.jwl(picture(w, h), w, h);
		ImageDecoderFactory factory = factory();
		factory.setSource("PHOTO.JWL.JPG.width=40\nPHOTO.JWL.JPG.height=24\nPHOTO.JWL.JPG.bpp=2\nPHOTO.JWL.JPG.jwl=true\n".getBytes());
		// A GIF signature followed by bytes that are not a valid image.
		factory.decode("PHOTO.JWL.GIF", "GIF89a\024\0\014\0garbage".getBytes("ISO-8859-1"));
		factory.decode("PHOTO.JWL.JPG", blocks[0]);
		factory.decode("PHOTO.JWL.JWL", blocks[1]);
		Consumer consumer = new Consumer();
		factory.addConsumer(consumer, "PHOTO.JWL.JPG");
		assertEquals(ImageConsumer.STATICIMAGEDONE, consumer.await(ImageConsumer.STATICIMAGEDONE));
		factory.dispose();
	}

	@Test
	public void truncatedWaveletPassReportsImageError() throws Exception
	{
		int w = 40, h = 24;
		byte[][] blocks = ImageStreams.wavelet(picture(w, h), w, h, 2, 0.25f);
		ImageDecoderFactory factory = factory();
		Consumer consumer = new Consumer();
		factory.addConsumer(consumer, "photo.KIF");
		factory.decode("0.photo.KIF", blocks[0]);
		// Only the first 20 bytes of the first pass are sent.
		factory.decode("1.photo.KIF", Arrays.copyOf(blocks[1], 20));
		// await stops on IMAGEERROR, so the error status is returned instead of waiting out the
		// full 10 seconds.
		assertEquals(ImageConsumer.IMAGEERROR, consumer.await(ImageConsumer.STATICIMAGEDONE));
		factory.dispose();
	}
}
