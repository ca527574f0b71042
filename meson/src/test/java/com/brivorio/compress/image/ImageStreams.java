/*
 * Builds, in memory, the byte streams the image decoders read, so tests can feed them known
 * pictures. BitWriter packs bits with the most significant bit first and, through intervalHeader
 * and value, writes a fixed 16-interval code table and signed values coded in it; tree and
 * quadrants use that coding to write presence trees of quantised coefficients. wavelet, jw2 and
 * jwl each turn pixels into colour planes, apply a wavelet transform (CDF 9/7 through forward, or
 * ArrayWavelet's integer lifting) and return a base block followed by enhancement blocks. rgbImage
 * encodes base layers as PNG or JPEG.
 */
package com.brivorio.compress.image;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import unnamed.ArrayWavelet;
import unnamed.Cdf97Transform;
import unnamed.JpegEncoder;
import unnamed.SubbandBlockDecoder;

/** Test-side writers of the image streams, built from the decoders' reading code. */
public class ImageStreams
{
	/** bits most significant first, as BitInputStream reads them */
	public static class BitWriter
	{
		/**
		 * buffer holds the bits of the byte being built and count says how many there are, from 0
		 * to 7 between calls.
		 */
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer, count;

		public BitWriter bits(long value, int n)
		{
			for (int i = n - 1; i >= 0; i--)
			{
				// Takes bit i of value from the top down, so bits(5, 3) appends 1, 0, 1.
				buffer = buffer << 1 | (int) (value >> i & 1);
				// A full byte goes out and both fields reset, so buffer never holds more than
				// eight bits.
				if (++count == 8) { out.write(buffer); buffer = count = 0; }
			}
			return this;
		}

		/**
		 * Pads the last partial byte with zero bits on the right; the loop ends as soon as count
		 * returns to zero.
		 */
		public byte[] bytes()
		{
			while (count != 0) bits(0, 1);
			return out.toByteArray();
		}

		/** IntervalDecoder header: 16 intervals, 4-bit codes, extra bits 0, 0, 1, 2, ... 14 */
		public BitWriter intervalHeader()
		{
			// Same layout as the header in HuffmanDecoderTest: leading byte, zero byte, the symbol
			// count 16 and another zero byte.
			bits(0xAD, 8).bits(0, 8).bits(16, 8).bits(0, 8);
			// Every symbol gets code length 4, so the canonical codes are the 4-bit numbers and
			// symbol i is coded as i, which value relies on.
			for (int i = 0; i < 16; i++) bits(i, 8).bits(4, 8);
			bits(1 << 16, 32).bits(0, 32);
			// Extra bits per interval: none for intervals 0 and 1, then 1 for interval 2, up to 14
			// for interval 15.
			for (int i = 0; i < 16; i++) bits(Math.max(0, i - 1), 8);
			return bits(0, 16).bits(0, 16);
		}

		/** a signed value in the intervals of intervalHeader */
		public BitWriter value(int v)
		{
			// Interval 0 is zero; interval i covers magnitudes from 2^(i-1) up to 2^i - 1, found
			// by growing base until m falls inside.
			int m = Math.abs(v);
			if (m == 0) return bits(0, 4);
			int i = 1, base = 1;
			while (m >= base + (1 << (i - 1))) { base += 1 << (i - 1); i++; }
			// Interval code, sign bit, then m - base in i-1 bits: v = -5 stops at i = 3, base = 4
			// and writes 0011, 1, 01.
			return bits(i, 4).bits(v < 0 ? 1 : 0, 1).bits(m - base, i - 1);
		}
	}

	/** CDF 9/7 on the top-left w x h region of a plane: columns, then rows, low half first */
	static void forward(float[] plane, int stride, int w, int h)
	{
		// Buffers sized for the longer side serve both the column pass and the row pass.
		float[] line = new float[Math.max(w, h)], low = new float[line.length], high = new float[line.length];
		for (int x = 0; x < w; x++)
		{
			for (int y = 0; y < h; y++) line[y] = plane[y * stride + x];
			Cdf97Transform.forwardLift(line, 0, h, 1, low, 0, 1, high, 0, 1);
			// The first (h+1)/2 rows take the low outputs and the rest the high ones; for h = 5,
			// rows 0..2 are low and rows 3..4 are high.
			for (int y = 0; y < h; y++) plane[y * stride + x] = y < (h + 1) / 2 ? low[y] : high[y - (h + 1) / 2];
		}
		for (int y = 0; y < h; y++)
		{
			// The row pass reads values the column pass has already replaced, giving the separable
			// two-dimensional transform.
			System.arraycopy(plane, y * stride, line, 0, w);
			Cdf97Transform.forwardLift(line, 0, w, 1, low, 0, 1, high, 0, 1);
			for (int x = 0; x < w; x++) plane[y * stride + x] = x < (w + 1) / 2 ? low[x] : high[x - (w + 1) / 2];
		}
	}

	/**
	 * KIF/KWL blocks of an ARGB picture: the base block, then one block per level, with the
	 * alpha channel as a full-size alpha plane.
	 */
	public static byte[][] wavelet(int[] argb, int w, int h, int levels, float step)
	{
		// Float Y, Cb, Cr planes with Cb and Cr centred on zero and no offset added.
		float[][] planes = new float[3][w * h];
		for (int i = 0; i < w * h; i++)
		{
			int r = argb[i] >> 16 & 255, g = argb[i] >> 8 & 255, b = argb[i] & 255;
			planes[0][i] = 0.299f * r + 0.587f * g + 0.114f * b;
			planes[1][i] = -0.168736f * r - 0.331264f * g + 0.5f * b;
			planes[2][i] = 0.5f * r - 0.418688f * g - 0.081312f * b;
		}
		// Each level transforms only the low-low corner that the previous level left; for w = 10
		// and two levels, lw goes 10, 5, 3.
		int lw = w, lh = h;
		for (int level = 0; level < levels; level++)
		{
			// The stride stays w because every region lies inside the full-size plane.
			for (float[] plane : planes) forward(plane, w, lw, lh);
			lw = (lw + 1) / 2;
			lh = (lh + 1) / 2;
		}
		byte[][] blocks = new byte[levels + 1][];
		BitWriter base = new BitWriter().bits(0xAF, 8).bits(0, 8).bits(2, 8).bits(w, 16).bits(h, 16);
		// The 32-bit zero occupies bytes 9..12 and is overwritten with the total size at the end.
		base.bits(levels, 8).bits(3, 8).bits(0, 32).bits(w, 16).bits(h, 16);
		// Alpha goes out at full size, one unquantised byte per pixel.
		for (int i = 0; i < w * h; i++) base.bits(argb[i] >>> 24, 8);
		// The step is stored in thousandths, so 0.5 is written as 500.
		base.bits(Math.round(step * 1000), 24).intervalHeader();
		for (float[] plane : planes)
		{
			int[] q = new int[lw * lh];
			for (int i = 0; i < q.length; i++)
			{
				// i walks the lw by lh corner; row i / lw and column i % lw are mapped into the
				// plane at stride w.
				q[i] = Math.round(plane[i / lw * w + i % lw] / step);
				// Each value is coded as its difference from the left neighbour, or from the value
				// above in column 0; the first value is coded as it is.
				base.value(q[i] - (i % lw != 0 ? q[i - 1] : i > 0 ? q[i - lw] : 0));
			}
		}
		blocks[0] = base.bytes();
		for (int pass = 1; pass <= levels; pass++)
		{
			// Level blocks have their own interval header; each band of each plane then starts
			// with an 8-bit 1, 24 zero bits and the step.
			BitWriter block = new BitWriter().bits(0xAF, 8).bits(0, 8).bits(0, 8).intervalHeader();
			for (float[] plane : planes)
				for (int dir = 1; dir <= 3; dir++)
				{
					// Pass 1 asks for level `levels` and the last pass asks for level 1.
					Rectangle r = SubbandBlockDecoder.blockRegion(levels - pass + 1, w, h, dir);
					// Full-size array, zero outside r, so tree can use absolute coordinates with
					// stride w.
					int[] q = new int[w * h];
					for (int y = r.y; y < r.y + r.height; y++)
						for (int x = r.x; x < r.x + r.width; x++) q[y * w + x] = Math.round(plane[y * w + x] / step);
					block.bits(1, 8).bits(0, 24).bits(Math.round(step * 1000), 24);
					tree(block, q, w, true, r.x, r.y, r.width, r.height);
				}
			blocks[pass] = block.bytes();
		}
		int total = 0;
		for (byte[] b : blocks) total += b.length;
		// Writes the total length of all blocks big-endian into bytes 9..12; it must come last
		// because only then are all lengths known.
		for (int i = 0; i < 4; i++) blocks[0][9 + i] = (byte) (total >> (24 - 8 * i));
		return blocks;
	}

	/**
	 * Reports whether any value in the region is nonzero; an empty region gives false.
	 */
	static boolean any(int[] q, int stride, int x0, int y0, int w, int h)
	{
		for (int y = y0; y < y0 + h; y++)
			for (int x = x0; x < x0 + w; x++) if (q[y * stride + x] != 0) return true;
		return false;
	}

	/** the presence tree SubbandBlockDecoder.decodeTree reads */
	static void tree(BitWriter out, int[] q, int stride, boolean root, int x0, int y0, int w, int h)
	{
		// A single cell ends the recursion by writing its value.
		if (w == 1 && h == 1) { out.value(q[y0 * stride + x0]); return; }
		int[][] parts;
		int fw = (w + 1) / 2, fh = (h + 1) / 2;
		// A region at least twice as tall as it is wide, or one column wide, splits into top and
		// bottom; for 3 by 7 this gives 3 by 4 and 3 by 3.
		if (w == 1 || h / w >= 2) parts = new int[][] { { x0, y0, w, fh }, { x0, y0 + fh, w, h - fh } };
		else if (h == 1 || w / h >= 2) parts = new int[][] { { x0, y0, fw, h }, { x0 + fw, y0, w - fw, h } };
		else parts = new int[][] { { x0, y0, fw, fh }, { x0 + fw, y0, w - fw, fh }, { x0, y0 + fh, fw, h - fh }, { x0 + fw, y0 + fh, w - fw, h - fh } };
		int flags = 0;
		// One flag per part, the first part in the highest bit.
		for (int[] p : parts) flags = flags << 1 | (any(q, stride, p[0], p[1], p[2], p[3]) ? 1 : 0);
		// While every part at the root is nonempty a single 1 stands for four flags; root is
		// passed down only along such all-ones chains.
		if (parts.length == 4 && root)
		{
			if (flags == 15) out.bits(1, 1);
			else { out.bits(0, 1).bits(flags, 4); root = false; }
		}
		else { out.bits(flags, parts.length); root = false; }
		// Only parts flagged nonzero get subtrees, so all-zero areas cost just their flag.
		for (int i = 0; i < parts.length; i++)
			if ((flags >> (parts.length - 1 - i) & 1) != 0) tree(out, q, stride, root, parts[i][0], parts[i][1], parts[i][2], parts[i][3]);
	}

	/** QuadtreeSubbandDecoder bands of step 1: upper right, lower left, lower right of the w x h region */
	static void quadrants(BitWriter out, int[] plane, int stride, int w, int h)
	{
		// With odd sizes the low half is the larger: w = 5 puts the right bands at x = 3 with
		// width 2.
		int fw = (w + 1) / 2, fh = (h + 1) / 2;
		int[][] bands = { { fw, 0, w - fw, fh }, { 0, fh, fw, h - fh }, { fw, fh, w - fw, h - fh } };
		for (int[] b : bands)
		{
			// Each band is preceded by an 8-bit 1.
			out.bits(1, 8);
			tree(out, plane, stride, true, b[0], b[1], b[2], b[3]);
		}
	}

	static byte[] rgbImage(int[] rgb, int w, int h, String format) throws Exception
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, rgb, 0, w);
		// JPEG goes through JpegEncoder and every other format through ImageIO, by its format
		// name.
		if (format.equals("jpg")) return JpegEncoder.encodeToBytes(image, 100, 0x444);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/**
	 * JW2 blocks of an ARGB picture: header, 0xAC alpha block, PNG base layer at a quarter of the
	 * size, then the two 5/3 enhancement layers; lossless.
	 */
	public static byte[][] jw2(int[] argb, int w, int h) throws Exception
	{
		int[][] planes = new int[3][w * h];
		for (int i = 0; i < w * h; i++)
		{
			int r = argb[i] >> 16 & 255, g = argb[i] >> 8 & 255, b = argb[i] & 255;
			// Integer colour transform: Y = (r + 2g + b) / 4, then u = r - g and v = b - g.
			planes[0][i] = (r + 2 * g + b) / 4;
			planes[1][i] = r - g;
			planes[2][i] = b - g;
		}
		// mw and mh give the size after one level and bw and bh after two; w = 7 gives mw = 4 and
		// bw = 2.
		int mw = (w + 1) / 2, mh = (h + 1) / 2, bw = (mw + 1) / 2, bh = (mh + 1) / 2;
		for (int[] plane : planes)
		{
			ArrayWavelet.liftIntsPlain(plane, 0, 0, w, h, w);
			// The second lift works only on the mw by mh low corner, still at stride w.
			ArrayWavelet.liftIntsPlain(plane, 0, 0, mw, mh, w);
		}
		int[] base = new int[bw * bh];
		for (int i = 0; i < base.length; i++)
		{
			int j = i / bw * w + i % bw, y = planes[0][j], u = planes[1][j], v = planes[2][j];
			// Searches for the g that gives back this Y with r = u + g and b = v + g inside
			// 0..255; the last matching g wins, and with no match the pixel stays 0.
			for (int g = 0; g < 256; g++)
				if ((u + g + 2 * g + v + g) / 4 == y && u + g >= 0 && u + g < 256 && v + g >= 0 && v + g < 256)
					base[i] = (u + g) << 16 | g << 8 | (v + g);
		}
		ByteArrayOutputStream alphaRows = new ByteArrayOutputStream();
		DeflaterOutputStream zip = new DeflaterOutputStream(alphaRows);
		for (int y = 0; y < h; y++)
		{
			// Each row of alpha bytes starts with a 0 byte.
			zip.write(0);
			for (int x = 0; x < w; x++) zip.write(argb[y * w + x] >>> 24);
		}
		// close finishes the deflate stream; without it the compressed bytes would be incomplete.
		zip.close();
		// Seven-byte alpha header: 0xAC, 16 zero bits, w, h; the deflated rows follow it.
		byte[] alpha = new BitWriter().bits(0xAC, 8).bits(0, 16).bits(w, 16).bits(h, 16).bytes();
		ByteArrayOutputStream alphaBlock = new ByteArrayOutputStream();
		alphaBlock.write(alpha);
		alphaBlock.write(alphaRows.toByteArray());

		BitWriter middle = new BitWriter().bits(218, 8).bits(2, 8).bits(mw, 16).bits(mh, 16).bits(0, 8).intervalHeader();
		BitWriter last = new BitWriter().bits(218, 8).bits(2, 8).bits(w, 16).bits(h, 16).bits(2, 8).intervalHeader();
		for (int[] plane : planes)
		{
			// middle gets the second-level detail bands inside mw by mh and last gets the
			// first-level bands over w by h, for Y, u and v in turn.
			quadrants(middle, plane, w, mw, mh);
			quadrants(last, plane, w, w, h);
		}
		BitWriter header = new BitWriter().bits(218, 8).bits(2, 8).bits(0, 24).bits(w, 16).bits(h, 16);
		header.bits(2, 8).bits(0, 8).bits(0, 8).bits(1, 8).bits(0, 8).bits(0, 8).bits(0, 8);
		header.bits(0, 8).bits(0, 8).bits(0, 16).bits(0, 32);
		// Block order: header, alpha, quarter-size PNG base, middle layer, last layer.
		return new byte[][] { header.bytes(), alphaBlock.toByteArray(), rgbImage(base, bw, bh, "png"), middle.bytes(), last.bytes() };
	}

	/**
	 * JWL blocks (MODE_FULL) of an RGB picture of even size: the JPEG base layer at half the size,
	 * then the enhancement layer, the 5/3 detail bands of the luma.
	 */
	public static byte[][] jwl(int[] rgb, int w, int h) throws Exception
	{
		int[] luma = new int[w * h];
		// Chroma arrays have a quarter of the size, one entry per 2 by 2 block, so w and h must be
		// even.
		float[] cb = new float[w * h / 4], cr = new float[w * h / 4];
		for (int i = 0; i < w * h; i++)
		{
			// c is the pixel's 2 by 2 block: for w = 4, pixel 6 (x = 2, y = 1) maps to 0 * 2 + 1 =
			// 1.
			int r = rgb[i] >> 16 & 255, g = rgb[i] >> 8 & 255, b = rgb[i] & 255, c = i / w / 2 * (w / 2) + i % w / 2;
			luma[i] = Math.round(0.299f * r + 0.587f * g + 0.114f * b);
			// Each of the four pixels adds a quarter, so cb and cr end as block means.
			cb[c] += (-0.168736f * r - 0.331264f * g + 0.5f * b) / 4;
			cr[c] += (0.5f * r - 0.418688f * g - 0.081312f * b) / 4;
		}
		// One level of integer lifting leaves the half-size low band of the luma in the top-left
		// corner.
		ArrayWavelet.liftIntsPlain(luma, 0, 0, w, h, w);
		int[] base = new int[w * h / 4];
		for (int i = 0; i < base.length; i++)
		{
			float y = luma[i / (w / 2) * w + i % (w / 2)];
			// A base pixel combines low-band luma with mean chroma, turned back to RGB and
			// clamped.
			base[i] = clamp(y + 1.402f * cr[i]) << 16 | clamp(y - 0.344136f * cb[i] - 0.714136f * cr[i]) << 8 | clamp(y + 1.772f * cb[i]);
		}
		BitWriter layer = new BitWriter().bits(0xDA, 8).bits(0, 8).bits(w, 16).bits(h, 16).bits(0, 8).bits(0, 32).bits(0, 32);
		// The interval header comes before the bands, which are coded with it.
		quadrants(layer.intervalHeader(), luma, w, w, h);
		return new byte[][] { rgbImage(base, w / 2, h / 2, "jpg"), layer.bytes() };
	}

	static int clamp(float v)
	{
		// Rounds and limits to 0..255: -3.2 gives 0, 255.6 gives 255 and 12.5 gives 13.
		return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
	}
}
