/*
 * Writes NLC streams for a 7 by 5 gradient and checks that PNGX_Reader decodes them, both through
 * main into a PNG file and through the ImageConsumer path, including how it reports errors. planes
 * applies a reversible colour transform, residuals subtracts a per-pixel prediction, channel codes
 * the residuals either deflated (type 2) or bit-packed (type 3), and nlc wraps the channels in a
 * header that describes a single partition.
 */
package com.brivorio.compress.image.pngx;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** NLC streams written here after the layout NlcDecoder reads: one partition, quantisation 8. */
public class PngxReaderTest
{
	static final int W = 7, H = 5;

	static int[] picture(boolean alpha)
	{
		int[] argb = new int[W * H];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				argb[y * W + x] = ((alpha ? 255 - 30 * x : 255) << 24) | ((40 + 9 * x) << 16) | ((90 + 5 * y) << 8) | (60 + 3 * x + 4 * y);
		return argb;
	}

	/** planes a, Y, Cb, Cr of the reversible colour transform the decoder inverts */
	static int[][] planes(int[] argb)
	{
		int[][] p = new int[4][argb.length];
		for (int i = 0; i < argb.length; i++)
		{
			int r = (argb[i] >> 16) & 255, g = (argb[i] >> 8) & 255, b = argb[i] & 255;
			p[0][i] = argb[i] >>> 24;
			p[2][i] = r - g;
			p[3][i] = b - g;
			// The arithmetic shift floors negative sums: Cb = -3, Cr = 0 adds -1 to g.
			p[1][i] = g + ((p[2][i] + p[3][i]) >> 2);
		}
		return p;
	}

	/** residuals: predictor mode 1 is the left neighbour in the row; mode 4 the median predictor */
	static int[] residuals(int[] v, int mode)
	{
		int[] out = new int[v.length];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
			{
				int i = y * W + x, prediction;
				// Column 0 predicts 0 in mode 1 and the pixel above in mode 4, except in row 0
				// where the prediction is 0; the rest of row 0 uses the left neighbour.
				if (x == 0) prediction = mode == 1 || y == 0 ? 0 : v[i - W];
				else if (mode == 1 || y == 0) prediction = v[i - 1];
				else
				{
					// pred holds the left neighbour, up the pixel above and left the upper-left
					// one.
					int pred = v[i - 1], up = v[i - W], left = v[i - W - 1];
					// Median predictor: upper-left 10, left 12, up 15 is neither extreme, so the
					// prediction is 12 - 10 + 15 = 17.
					if (left >= pred && left >= up) prediction = Math.min(pred, up);
					else if (left <= pred && left <= up) prediction = Math.max(pred, up);
					else prediction = pred - left + up;
				}
				out[i] = v[i] - prediction;
			}
		return out;
	}

	static byte[] channel(int[] r, int type) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (type == 2)
		{
			DeflaterOutputStream z = new DeflaterOutputStream(bytes);
			// write(int) keeps only the low 8 bits, so negative residuals go out as
			// two's-complement bytes.
			for (int v : r) z.write(v);
			z.close();
			return bytes.toByteArray();
		}
		// type 3: magnitude width, then per value a zero flag, sign and magnitude-1
		int n = 9;
		// The magnitude width, 9 bits, is the first byte.
		bytes.write(n);
		StringBuilder bits = new StringBuilder();
		for (int v : r)
		{
			if (v == 0) { bits.append('0'); continue; }
			// A nonzero value is 1, a sign bit (1 for negative), then magnitude - 1 in 9 bits: -3
			// becomes 11 000000010.
			bits.append(v < 0 ? "11" : "10");
			String m = Integer.toBinaryString(Math.abs(v) - 1);
			while (m.length() < n) m = "0" + m;
			bits.append(m);
		}
		while (bits.length() % 8 != 0) bits.append('0');
		// Zero bits pad the string to whole bytes before it is packed.
		for (int i = 0; i < bits.length(); i += 8) bytes.write(Integer.parseInt(bits.substring(i, i + 8), 2));
		return bytes.toByteArray();
	}

	static byte[] nlc(int[] argb, int type, int mode, boolean alpha) throws Exception
	{
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(part);
		p.write(0xCC);
		p.write(alpha ? 1 : 0);
		int[][] planes = planes(argb);
		// Without alpha the a plane is skipped and only Y, Cb, Cr are written, each after a 4-byte
		// big-endian length.
		for (int c = alpha ? 0 : 1; c < 4; c++)
		{
			byte[] ch = channel(residuals(planes[c], mode), type);
			p.writeInt(ch.length);
			p.write(ch);
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(file);
		f.write(new byte[] { (byte) 0xAD, 0 });
		f.writeShort(W);
		f.writeShort(H);
		// The last byte here, index 14, is the partition count that the two-partition test
		// rewrites to 2.
		f.write(new byte[] { (byte) type, 0, 8, 8, 8, 8, (byte) mode, 0, 1 });
		// The partition rectangle covers the whole picture and sits at bytes 15..22; the partition
		// data starts at byte 35 after its 4-byte length at 31.
		f.writeShort(0); f.writeShort(0); f.writeShort(W); f.writeShort(H);
		f.writeInt(0);
		f.writeInt(0);
		f.writeInt(part.size());
		f.write(part.toByteArray());
		return file.toByteArray();
	}

	@Test
	public void mainTurnsNlcIntoPng() throws Exception
	{
		File in = File.createTempFile("pngx", ".nlc"), out = File.createTempFile("pngx", ".png");
		FileOutputStream fos = new FileOutputStream(in);
		fos.write(nlc(picture(false), 2, 1, false));
		fos.close();
		// Type 2 coding, left prediction, no alpha.
		PNGX_Reader.main(new String[] { in.getPath(), out.getPath() });
		BufferedImage png = ImageIO.read(out);
		assertArrayEquals(picture(false), png.getRGB(0, 0, W, H, null, 0, W));
		in.delete();
		out.delete();
	}

	static class Consumer implements ImageConsumer
	{
		int[] pixels;
		int status = -1;
		public void setDimensions(int w, int h) {}
		public void setProperties(Hashtable props) {}
		public void setColorModel(ColorModel model) {}
		public void setHints(int hints) {}
		public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] p, int off, int scan) {}
		/**
		 * Keeps a copy of the delivered pixels; pixels stays null if nothing arrives.
		 */
		public void setPixels(int x, int y, int w, int h, ColorModel model, int[] p, int off, int scan) { pixels = p.clone(); }
		/**
		 * Only the first status is kept, so a later call cannot hide an earlier error.
		 */
		public void imageComplete(int s) { if (status == -1) status = s; }
	}

	@Test
	public void producerSendsPremultipliedMedianPredictedPixels() throws Exception
	{
		int[] argb = picture(true);
		Consumer c = new Consumer();
		new PNGX_Reader(new ByteArrayInputStream(nlc(argb, 3, 4, true)), c).startProduction(c);
		assertEquals(ImageConsumer.STATICIMAGEDONE, c.status);
		for (int i = 0; i < argb.length; i++)
		{
			int a = argb[i] >>> 24, expected = a << 24;
			// Each colour is premultiplied as (a + 1) * c >> 8: with a = 75 and c = 40 that is 76
			// * 40 >> 8 = 11, and a = 255 leaves c unchanged.
			for (int shift = 0; shift < 24; shift += 8) expected |= ((a + 1) * ((argb[i] >> shift) & 255) >> 8) << shift;
			assertEquals(expected, c.pixels[i]);
		}
	}

	@Test
	public void truncatedOrCorruptStreamReportsImageError() throws Exception
	{
		byte[] good = nlc(picture(true), 3, 4, true);
		// One copy loses its last 6 bytes and the other ends at 30 bytes, inside the header.
		for (byte[] bad : new byte[][] { Arrays.copyOf(good, good.length - 6), Arrays.copyOf(good, 30) })
		{
			Consumer c = new Consumer();
			new PNGX_Reader(new ByteArrayInputStream(bad), c).startProduction(c);
			assertEquals(ImageConsumer.IMAGEERROR, c.status);
			assertNull(c.pixels);
		}
		byte[] corrupt = good.clone();
		// Replaces the leading 0xAD byte.
		corrupt[0] = 0x12;
		Consumer c = new Consumer();
		new PNGX_Reader(new ByteArrayInputStream(corrupt), c).startProduction(c);
		assertEquals(ImageConsumer.IMAGEERROR, c.status);
	}

	/** with two partitions, a corrupt or cut second one reports IMAGEERROR and no partition worker stays waiting */
	@Test
	public void badSecondPartitionReportsImageErrorAndEndsTheWorkers() throws Exception
	{
		byte[] one = nlc(picture(false), 2, 1, false);
		// the same stream with its one whole-picture partition given twice
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(one, 0, 14);
		// Partition count 2, then the rectangle twice, then the eight zero bytes.
		out.write(2);
		out.write(one, 15, 8);
		out.write(one, 15, 16);
		// The length-prefixed partition data, written once for each partition.
		out.write(one, 31, one.length - 31);
		out.write(one, 31, one.length - 31);
		byte[] two = out.toByteArray(), corrupt = two.clone();
		// This index is the 0xCC first byte of the second copy's partition data, just after its
		// length.
		corrupt[two.length - (one.length - 35)] = 0x12;
		for (byte[] bad : new byte[][] { corrupt, Arrays.copyOf(two, two.length - 6) })
		{
			Consumer c = new Consumer();
			new PNGX_Reader(new ByteArrayInputStream(bad), c).startProduction(c);
			assertEquals(ImageConsumer.IMAGEERROR, c.status);
			// Waits up to 5 s for each thread whose class name ends in $PartitionWorker and fails
			// if any is still alive.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getName().endsWith("$PartitionWorker"))
				{
					t.join(5000);
					assertFalse("partition worker still waiting", t.isAlive());
				}
		}
	}
}
