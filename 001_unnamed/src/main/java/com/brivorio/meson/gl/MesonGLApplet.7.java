package com.brivorio.meson.gl;

import com.jogamp.opengl.util.awt.TextRenderer;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.raster.RasterGLHook;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.nio.IntBuffer;
import java.util.Vector;
import javax.media.opengl.GL2;
import javax.media.opengl.GLEventListener;
import unnamed.Displayable;
import unnamed.GpuTimer;
import unnamed.PresentationSettings;
import unnamed.TextureUtils;
import unnamed.TransitionTarget;

public class MesonGLApplet extends MesonApplet implements PresentationSettings, GLEventListener, RasterGLHook, Displayable, TransitionTarget {

	public boolean SIMULATE_SECOND_GEN_VOSK = false;
	private static String cachedRendererName = null;
	private static boolean freezeMode = false;
	private int[] viewport = new int[1];
	private float alphaLevel;
	private int[] textureIds = new int[1];
	public boolean generateMipmaps = false;

	public boolean editMode = false;
	public boolean debugTiming = false;
	private GpuTimer gpuTimer;
	private static float[][] lookupTables = new float[10][256];
	public int maxTextureSize = 1024 * 64;

	private double fps;
	private boolean hideDetails;
	private boolean htmlMode;
	private boolean statModeOn;
	private boolean keyLabels;
	private TextRenderer textRenderer = new TextRenderer(new Font("Helvetica", Font.PLAIN, 12));
	private PrintStream htmlStatsStream;

	private static boolean initialized = false;
	private Vector pendingRasters = new Vector();
	private Vector deferredEvents = new Vector();
	private static int frameIndex;
	private byte[] statBytes;

	private static int frameCounter;
	private static float memoryScale = 0.0f;

	private static float roundUnlessExact(boolean exact, float value) {
		if (exact) {
			return value;
		}
		// The cast truncates toward zero, so negatives round toward zero: -1.7 becomes -1.
		return (int) (value + 0.5f);
	}

	int bgTextureId;
	public static int BACK_BUFFER = GL2.GL_BACK;
	int bgHeight;
	public boolean hardwareMipmaps;
	private int backBufferTexture;
	private void uploadViaPixelBuffer(GL2 gl, int width, int height, int[] ab) {
		// glFinish drains earlier queued work so the timing covers only this upload.
		gl.glFinish();
		long time0 = clock.getTimeMicros();
		// viewport[0] holds the pixel buffer object name; it is created once, on the first call.
		if (viewport[0] == 0) {
			final int length = 1;
			gl.glGenBuffers(length, viewport, 0);
			System.out.println("Pixel Buffer Object ID=" + viewport[0]);
		}
		gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, viewport[0]);
		final int glPixelUnpackBuffer = GL2.GL_PIXEL_UNPACK_BUFFER;
		final int size = width * height * 4;
		final IntBuffer data = IntBuffer.wrap(ab);
		final int glStreamDraw = GL2.GL_STREAM_DRAW;
		gl.glBufferData(glPixelUnpackBuffer, size, data, glStreamDraw);
		final int glTexture2d = GL2.GL_TEXTURE_2D;
		final int level = 0;
		final int xoffset = 0;
		final int yoffset = 0;
		final int w = width;
		final int h = height;
		final int glBgra = GL2.GL_BGRA;
		final int glUnsignedByte = GL2.GL_UNSIGNED_BYTE;
		// With an unpack buffer bound, this is a byte offset into that buffer, not client memory.
		final long pixels = 0;
		gl.glTexSubImage2D(glTexture2d, level, xoffset, yoffset, w, h, glBgra, glUnsignedByte, pixels);
		// Unbinding is needed so later uploads from client arrays are not read as buffer offsets.
		gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, 0);
		long time1 = clock.getTimeMicros();
		System.out.println("copyTextureViaPBO " + width + "x" + height + " texSubImage time=" + (time1 - time0));
	}

	public static float logScaleTo128(float alpha) {
		// At or past 0.95 the log argument would not be positive.
		if (alpha > 0.95) {
			return 128;
		}
		// v reaches 1 when 0.95 - alpha falls to 50^-3. At alpha 0 it is about 0.0044, giving
		// roughly 0.56.
		double v = Math.log(0.95 - alpha) / (-3 * Math.log(50));
		if (v < 0.0)
			v = 0.0;
		if (v > 1.0)
			v = 1.0;
		return (float) (v * 128.0);
	}

	public static float logScaleTo800(float alpha) {
		if (alpha > 0.999) {
			return 800.0f;
		}
		double scale = 1.414;
		if (alpha > 0.93) {
			scale = 2;
		}
		if (alpha > 0.95) {
			scale = 3;
		}
		if (alpha > 0.97) {
			scale = 4;
		}

		// Later thresholds override earlier ones. At alpha 0.5: 1.414 * 0.0592 * 128 gives about
		// 10.7.
		double baseV = scale * Math.log(0.999 - alpha) / (-3 * Math.log(50));
		if (baseV < 0.0)
			baseV = 0.0;
		double v = baseV * 128;
		if (v < 1.0)
			v = 1.0;
		return (float) v;
	}

	public static float getMaterialScale(MaterialRuntime material) {
		float amount = 0.1f * (material.maxLevel - material.minLevel);
		if (material.smoothness > 0.95f) {
			// The factor equals 1 at smoothness 0.95, so the scale is continuous there, and falls
			// to 1/e at 1.0.
			amount *= (float) (Math.exp(20 * (1.0f - material.smoothness)) / 2.718281828459045);
		}
		return amount;
	}

	public static final int[] copyIntArray(int[] src, int[] dst) {
		// Callers must use the return value, since a new array replaces dst when lengths differ.
		if (dst == null || dst.length != src.length) {
			return src.clone();
		}
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	public static final float[] copyFloatArray(float[] src, float[] dst) {
		if (dst == null || dst.length != src.length) {
			return src.clone();
		}
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	public final void bindDefaultTexture(GL2 gl) {
		gl.glEnable(GL2.GL_TEXTURE_2D);
		if (textureIds[0]==0) {
			final int length = 1;
			gl.glGenTextures(length, textureIds, 0);
			int[] abColor = new int[1];
			// The single texel is opaque white.
			abColor[0] = 0xFFFFFFFF;
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, textureIds[0]);
			final int target = GL2.GL_TEXTURE_2D;
			final int level = 0;
			final int internalformat = GL2.GL_RGBA8;
			final int width = 1;
			final int height = 1;
			final int border = 0;
			final int format = GL2.GL_BGRA;
			final int type = GL2.GL_UNSIGNED_BYTE;
			final IntBuffer pixels = IntBuffer.wrap(abColor);
			gl.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
			gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_REPEAT);
			gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_REPEAT);
			// Non-mipmap filters keep this single-level texture complete; the default minification
			// filter would require mip levels.
			gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
			gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		}
		else {
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, textureIds[0]);
		}

	}

	public void saveBGtexture(GL2 gl) {
		// bgTextureId holds the width of the saved texture. A size change forces a new texture.
		if (backBufferTexture == 0 || bgTextureId != getWidth() || bgHeight != getHeight()) {
			if (backBufferTexture != 0) {
				gl.glDeleteTextures(1, new int[] { backBufferTexture }, 0);
				TextureUtils.GlUtil.releaseTexture(backBufferTexture);
			}
			int[] is = new int[1];
			gl.glGenTextures(1, is, 0);
			backBufferTexture = is[0];
			bgTextureId = getWidth();
			bgHeight = getHeight();
		}
		gl.glActiveTexture(GL2.GL_TEXTURE6);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, backBufferTexture);
		gl.glReadBuffer(BACK_BUFFER);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		gl.glCopyTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, 0, 0, getWidth(), getHeight(), 0);
		TextureUtils.GlUtil.trackTexture(gl, 0, getWidth(), getHeight(), 4, getClass());
		// Unit 0 is made active again so later binds do not land on unit 6.
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glEnable(GL2.GL_TEXTURE_2D);
	}

	public static boolean REUSE_TEXTURES = true;

	public static int[] BGRAtoRGBA(int[] ints, int length) {
		int[] newImage = new int[length];
		for (int i = 0; i < length; i++) {
			int bgra = ints[i];
			// Alpha and green stay in place while the low and high bytes swap, e.g. 0xAA112233
			// becomes 0xAA332211. The mask makes the sign of the shift irrelevant.
			int b0 = (bgra & 0xff00ff00) | ((bgra & 0xff) << 16) | ((bgra >> 16) & 0xff);
			newImage[i] = b0;
		}
		return newImage;
	}

	private boolean blurPass = false;

	public void build2DMipmaps(GL2 gl, int fmt0, int width, int height, int[] ab, String source, boolean forceReplace, boolean subImage) {
		boolean swapEnabled = MesonApplet.rgbaTextures;
		if (SIMULATE_SECOND_GEN_VOSK) {
			swapEnabled = false;
		}

		int fmt2 = GL2.GL_BGRA;
		if (swapEnabled) {
			fmt0 = GL2.GL_RGBA;
			fmt2 = GL2.GL_RGBA;
			ab = BGRAtoRGBA(ab, width * height);
		}

		int[] last = ab;
		int[] newImage = null;
		int lastW = width;
		int lastH = height;
		int w = 0;
		int h = 0;
		int[] out = new int[1];
		int nextW = width;
		int nextH = height;
		boolean lastShifted = false;

		// newImage is allocated once, sized for the first halving, and every later smaller step
		// reuses it.
		while (nextW > maxTextureSize) {
			nextW = nextW >> 1;
			w = lastW >> 1;
			lastShifted = true;
			if (nextH > maxTextureSize) {
				nextH = nextH >> 1;
				h = lastH >> 1;
				if (newImage == null) {
					newImage = new int[width * height / 4];
				}
				downsampleImage(last, lastW, newImage, w, h, 2, 2);
			} else {
				h = lastH;
				if (newImage == null) {
					newImage = new int[width * height / 2];
				}
				downsampleImage(last, lastW, newImage, w, h, 2, 1);
			}
			last = newImage;
			lastW = w;
			lastH = h;
		}

		while (nextH > maxTextureSize) {
			nextH = nextH >> 1;
			h = lastH >> 1;
			lastShifted = true;
			if (newImage == null) {
				newImage = new int[width * height / 2];
			}
			downsampleImage(last, lastW, newImage, w, h, 1, 2);
			last = newImage;
			lastH = h;
		}

		int level = 0;

		// Probe with a proxy texture and shrink the size until the driver accepts it
		for (;;) {
			// A proxy upload with null data allocates nothing. A reported width of 0 means the
			// driver rejected this size.
			gl.glTexImage2D(GL2.GL_PROXY_TEXTURE_2D, level, GL2.GL_RGBA8, nextW, nextH, 0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, null);
			gl.glGetTexLevelParameteriv(GL2.GL_PROXY_TEXTURE_2D, 0, GL2.GL_TEXTURE_WIDTH, out, 0);
			if (out[0] != 0) {
				break;
			}
			// Sizes above 512 snap to 512 first and then halve, and probing stops at 16.
			if (nextW > 512) {
				nextW = 512;
			} else {
				nextW = nextW >> 1;
			}
			if (nextH > 512) {
				nextH = 512;
			} else {
				nextH = nextH >> 1;
			}
			System.err.println(width + " x " + height + " texture " + source + " will not fit" + ".  Scaling down.");
			if (nextW <= 16 || nextH <= 16 || out[0] != 0) {
				break;
			}
		}

		final int baseLevel = 0;

		if (width != nextW || height != nextH) {
			if (lastShifted && w <= nextW && h <= nextH) {
				// glTexSubImage2D here needs texture storage already allocated at least this
				// large.
				if (REUSE_TEXTURES && !forceReplace) {
					gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, baseLevel, 0, 0, w, h, fmt2, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(newImage));
				} else {
					TextureUtils.GlUtil.trackTexture(gl, baseLevel, w, h, 4, getClass());
					gl.glTexImage2D(GL2.GL_TEXTURE_2D, baseLevel, fmt0, w, h, 0, fmt2, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(newImage));
				}
				level++;
			}
		} else {
			if (REUSE_TEXTURES && !forceReplace) {
				gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, baseLevel, 0, 0, width, height, fmt2, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(ab));
			} else {
				TextureUtils.GlUtil.trackTexture(gl, baseLevel, width, height, 4, getClass());
				gl.glTexImage2D(GL2.GL_TEXTURE_2D, baseLevel, fmt0, width, height, 0, fmt2, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(ab));
			}
			level++;
		}

		// Hardware generation replaces the software chain below.
		if (generateMipmaps && hardwareMipmaps) {
			gl.glGenerateMipmap(GL2.GL_TEXTURE_2D);
			TextureUtils.GlUtil.trackTexture(gl, level, (int) (w * 0.34), h, 4, getClass());
			return;
		}

		if (newImage == null) {
			newImage = new int[width * height / 4];
		}

		int stepW = 2;
		int stepH = 2;
		while (lastW > 1 || lastH > 1) {
			if (lastW > 1) {
				w = lastW >> 1;
			} else {
				stepW = 1;
			}
			if (lastH > 1) {
				h = lastH >> 1;
			} else {
				stepH = 1;
			}

			// When last and newImage are the same array this downsamples in place. That works
			// because each destination index is never past any source index a later pixel still
			// reads.
			downsampleImage(last, lastW, newImage, w, h, stepW, stepH);

			// Only levels no larger than the probed size are uploaded, and level advances only
			// then, so larger steps are computed but never reach the driver.
			if (w <= nextW && h <= nextH) {
				if (!subImage) {
					TextureUtils.GlUtil.trackTexture(gl, level, w, h, 4, getClass());
					gl.glTexImage2D(GL2.GL_TEXTURE_2D, level, fmt0, w, h, 0, fmt2, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(newImage, 0, w * h));
				} else {
					/*
					 * What we're asking for is a replacement texture so we should avoid reallocation
					 */
					gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, level, 0, 0, w, h, fmt2, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(newImage, 0, w * h));
				}

				level++;
			}

			last = newImage;
			lastW = w;
			lastH = h;
		}
	}

	private final void downsampleImage(int[] src, int lastW, int[] dst, int destW, int destH, int stepW, int stepH) {
		boolean h4f = stepW == 2 && stepH == 2;
		for (int y = 0; y < destH; y++) {
			// Source rows keep stride lastW; an odd last column or row is dropped.
			int offset0 = lastW * stepH * y;
			for (int x = 0; x < destW; x++) {
				int offset = offset0 + x * stepW;
				if (h4f) {
					int c0 = averagePixels(src[offset], src[offset + 1]);
					int c1 = averagePixels(src[offset + lastW], src[offset + lastW + 1]);
					dst[destW * y + x] = averagePixels(c0, c1);
				} else {
					if (stepW == 1) {
						dst[destW * y + x] = averagePixels(src[offset], src[offset + lastW]);
					} else {
						dst[destW * y + x] = averagePixels(src[offset], src[offset + 1]);
					}
				}
			}
		}
	}

	// Per-channel average of two packed 8-bit-per-channel pixels
	private final int averagePixels(int a, int b) {
		// Masking the low bit of every byte before the shift stops a bit from crossing into the
		// next channel, so all four channels average at once without carries; the result rounds
		// down. For example, 0x03 and 0x01 give (0x02 >>> 1) + 0x01 = 0x02.
		return ((((a ^ b) & 0xfefefefe) >>> 1)) + (a & b);
	}

	public byte[] getStat(char key, boolean keyLabels) {
		this.keyLabels = keyLabels;
		if (!editMode) {
			editMode = true;
			statModeOn = true;
			blurPass = true;
		}
		hideDetails = true;
		keyPressed(new KeyEvent(this, 0, 0, 0, 0, key));
		htmlMode = true;
		statBytes = null;
		// Returns only after another thread assigns statBytes; an interrupt does not end the wait.
		while (statBytes == null) {
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
			}
		}
		htmlStatsStream = null;
		return statBytes;
	}

	private final void drawInspectionOverlay(GL2 gl) {
		drawTableRow(gl, "2D INSPECTION MODE", "");
		int i = 0;
		int len = pendingRasters.size();
		// Only the last 60 entries are listed. pendingRasters and deferredEvents are read with the
		// same index.
		if (len > 60) {
			i = len - 60;
			drawTableRow(gl, "     . . .     ", "");
		}
		for (; i < len; i++) {
			if (i == frameIndex) {
				drawTableRow(gl, "-----Rendering starts here----", "------------");
			}
			String title = (String) pendingRasters.elementAt(i);
			String report = (String) deferredEvents.elementAt(i);
			drawTableRow(gl, i + ":" + title, report);
		}
		drawTableRow(gl, "         ", "");
		drawTableRow(gl, "TOTAL MegaPixels:", roundMegabytes(memoryScale) + "MP");
		drawTableRow(gl, "         ", "");
		drawTableRow(gl, "Actual FPS", roundToInt(fps) + "");
		// Ends a rendering pass the caller must already have begun.
		textRenderer.endRendering();
	}}
