/*
 * Loads ten keyboard images on a background thread, premultiplies them and draws the keyboard with
 * OpenGL along one edge of the window, either upright or turned a quarter turn either way. The
 * loader hands the opaque pixels of upper_on.png to the host's key handler, which labels the key
 * regions. On each frame, draw gives the handler the drawn area and asks it which key rectangle to
 * highlight. Textures are built lazily in draw from the pixel arrays once the volatile loaded flag
 * is set. The chosen off image is drawn whole, and the matching on image is drawn over the active
 * key only.
 */
package unnamed;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.IntBuffer;

import javax.media.opengl.GL2;

public class KeyboardRenderer implements Runnable {
	private boolean scaleToFit = false;
	/**
	 * These are layer indices into pixels and imageNames. Each off layer is even and its on image
	 * sits at the next index, which draw relies on when it uploads which and which+1.
	 */
	public static final int UPPER_OFF = 0;
	public static final int UPPER_ON = 1;
	public static final int LOWER_OFF = 2;
	public static final int LOWER_ON = 3;
	public static final int PUNCT_OFF = 4;
	public static final int PUNCT_ON = 5;
	public static final int EURO_UPPER_OFF = 6;
	public static final int EURO_UPPER_ON = 7;
	public static final int EURO_LOWER_OFF = 8;
	public static final int EURO_LOWER_ON = 9;

	private KeyboardOverlay host;
	/**
	 * Each name is resolved under a keyboard folder relative to the working directory, and the
	 * order must match the layer constants above.
	 */
	private String[] imageNames = new String[] {
		"upper_off.png", "upper_on.png", "lower_off.png", "lower_on.png", 
		"punct_off.png", "punct_on.png",  "euro_upper_off.png", "euro_upper_on.png",
		"euro_lower_off.png", "euro_lower_on.png"
	};
	
	/**
	 * The first image that loads fixes the size, and every later image must match it or loading
	 * stops.
	 */
	private int imageWidth;
	private int imageHeight;

	private int pixels[][];
	/**
	 * Starting at -1 matches no layer, so the first draw after loading always uploads textures.
	 */
	private int shownState = -1;
	// set by run once every image is loaded and premultiplied
	private volatile boolean loaded = false;
	
	/**
	 * Slot 0 holds the off image of the shown layer and slot 1 its on image; a 0 in slot 0 means
	 * none have been generated yet.
	 */
	private int[] textureIds = new int[2];

	/**
	 * The loader thread starts at once, so draw may be called for many frames before any image
	 * exists.
	 */
	public KeyboardRenderer(KeyboardOverlay keyboardOverlay) {
		this.host = keyboardOverlay;
		new Thread(this).start();
	}
	
	public int[] getPixels(int which) {
		return pixels[which];
	}
	
	/**
	 * Any exception, including a size mismatch, is printed and leaves loaded false, so the
	 * keyboard is then never drawn.
	 */
	public void run() {
		pixels = new int[imageNames.length][];
		int i = 0;
		try {
			for(i = 0; i < imageNames.length; i++) {
				String file = "keyboard"+File.separator+imageNames[i];
				Image image = Toolkit.getDefaultToolkit().createImage(file);
				// Blocks up to three seconds per image, so that getWidth and getHeight below see
				// real sizes rather than -1.
				ImageLoadWaiter.prepareAndWait(image, 3000L);
				if (image == null) continue;
				int width = image.getWidth(null);
				int height = image.getHeight(null);
				
				if (imageWidth == 0) imageWidth = width;
				if (imageHeight == 0) imageHeight = height;
				if (imageWidth != width || imageHeight != height) {
					throw new Exception("Wrong keyboard texture image size " + width + ""+ height);
				}
				pixels[i] = new int[width * height];
				PixelGrabber pixelGrabber =
					new PixelGrabber(
							image, 0, 0, width, height, pixels[i], 0, width);
				// Fills pixels[i] with ARGB ints, row after row, starting from the top row of the
				// image.
				pixelGrabber.grabPixels();
			}
			
			// Labelling must see the original alpha, because the premultiply pass below makes
			// every pixel opaque.
			host.getKeyHandler().labelRegions(pixels[1], imageWidth, imageHeight);
			
			// premultiply the colour channels of translucent pixels and make them opaque
			for(int arr = 0; arr < imageNames.length; arr++) {
				int[] p = pixels[arr];
				for(int j = 0; j < p.length; j++) {
					int q = p[j];
					int alpha = (q >> 24) & 0xff;
					if (alpha != 255) {
						// For 0x80FF0000 (alpha 128, pure red), red becomes 255*128>>8 = 127,
						// giving 0xFF7F0000; channels are scaled by alpha/256.
						p[j] = 0xff000000 |
									(((((q >> 16) & 0xff)*alpha) >> 8) << 16) |
									(((((q >> 8) & 0xff)*alpha) >> 8) << 8) |
									((((q) & 0xff)*alpha) >> 8);
					}
				}
			}
			// This is set last; because the field is volatile, the write publishes the filled
			// arrays to the thread that calls draw.
			loaded = true;
			
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

		
	}
	/**
	 * which must be an off layer constant, since which+1 is read as its on image; w and h are the
	 * window size, and edge is how far the keyboard reaches in from its side.
	 */
	public void draw(GL2 gl, int w, int h, double rotation, int edge, int which) {
		// Until the images are in, nothing is drawn; the overlay asks for frames while it is shown.
		if (!loaded) return;
		// Textures are rebuilt only when the layer changes, and the old pair is deleted and
		// untracked first.
		if (which != shownState) {
			if (textureIds[0] != 0)	 {
				gl.glDeleteTextures(2, textureIds, 0);
				GraphicMemoryTracker.instance.untrackTexture(textureIds[0]);
				GraphicMemoryTracker.instance.untrackTexture(textureIds[1]);
			}
			gl.glGenTextures(2, textureIds, 0);
			int internalFormat = GL2.GL_RGBA8;
			
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			gl.glEnable(GL2.GL_TEXTURE_2D);

			gl.glBindTexture(GL2.GL_TEXTURE_2D, textureIds[0]);
			// Uploads the image as RGBA8 at four bytes a texel, which is the size also handed to
			// the memory tracker.
			gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, internalFormat, imageWidth,
					imageHeight, 0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(
							pixels[which]));
			GraphicMemoryTracker.instance.trackTexture2D(gl, 0, imageWidth, imageHeight, 4, getClass());

			gl.glActiveTexture(GL2.GL_TEXTURE0);
			gl.glEnable(GL2.GL_TEXTURE_2D);

			gl.glBindTexture(GL2.GL_TEXTURE_2D, textureIds[1]);
			gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, internalFormat, imageWidth,
					imageHeight, 0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(
							pixels[which+1]));
			GraphicMemoryTracker.instance.trackTexture2D(gl, 0, imageWidth, imageHeight, 4, getClass());
			shownState = which;
		}

		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		// Filtering and clamping are set again on every frame; the base image uses linear
		// magnification, while the highlight below uses nearest for both filters.
		gl.glBindTexture(GL2.GL_TEXTURE_2D, textureIds[0]);
		gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER,
				GL2.GL_NEAREST);
		gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER,
				GL2.GL_LINEAR);
		gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S,
				GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T,
				GL2.GL_CLAMP_TO_EDGE);
		
		int x = 0;
		int y = 0;
		
		// Only the sign of rotation matters: zero draws the keyboard upright at the bottom,
		// positive places it on the right edge, and negative on the left.
		if (rotation == 0.0) {
			if (scaleToFit) {
				int fixedHeight = edge;
				// Keeps the aspect ratio, so edge 300 with a 600x200 image gives a width of 900.
				int fixedWidth = (edge*imageWidth)/imageHeight;
				x = (w - fixedWidth) / 2;
				y = 0;
				drawQuad(gl, x, y, fixedWidth, fixedHeight, rotation);
			} else {
				// center the keyboard horizontally in the available area
				x = (w - imageWidth) / 2;
				// Drawing y grows upward, so the top of the quad lands edge pixels above the
				// bottom; for example, edge 250 and height 200 give y = 50.
				y = edge - imageHeight;
				drawQuad(gl, x, y, imageWidth, imageHeight, rotation);
			}
			// The handler counts y from the top, so a top edge lying edge pixels from the bottom
			// becomes h-edge.
			host.getKeyHandler().setArea(x, h-edge, imageWidth, imageHeight, rotation);
		} else if (rotation > 0.0) {
			//Rotate 90 to the left
			if (scaleToFit) {
				int fixedWidth = edge;
				int fixedHeight = (edge*imageWidth)/imageHeight;
				x = w - edge;
				y = (h - fixedHeight) / 2;
				drawQuad(gl, x, y, fixedWidth, fixedHeight, rotation);
			} else {
				// The turned keyboard is imageHeight wide and imageWidth tall, and it is centred
				// vertically, which gives the same offset from the top or from the bottom.
				x = w - edge;
				y = (h - imageWidth) / 2;
				drawQuad(gl, x, y, imageHeight, imageWidth, rotation);
			}
			host.getKeyHandler().setArea(x, y, imageHeight, imageWidth, rotation);
		} else if (rotation < 0.0) {
			if (scaleToFit) {
				int fixedWidth = edge;
				int fixedHeight = (edge*imageWidth)/imageHeight;
				x = 0;
				y = (h - fixedHeight) / 2;
				drawQuad(gl, x, y, fixedWidth, fixedHeight, rotation);
			} else {
				x = edge - imageHeight;
				y = (h - imageWidth) / 2;
				drawQuad(gl, x, y, imageHeight, imageWidth, rotation);
			}
			host.getKeyHandler().setArea(x, y, imageHeight, imageWidth, rotation);
		}
		
		// Null while no key is held; otherwise this is the held key's rectangle in image pixels,
		// which is drawn again from the on texture.
		Rectangle keyRectangle = host.getKeyHandler().getActiveBounds();
		if (keyRectangle != null) {

			int sw = 0;
			int sh = 0;
			float u0 = 0.0f, v0 = 0.0f;
			float u1 = 0.0f, v1 = 0.0f;
			if (rotation == 0.0) {
				// Image rows run top-down but drawing y runs upward, so the offset is taken from
				// the key's bottom: a key at y 20 with height 30 in a 200-tall image starts 150
				// above the quad's base, and at x 60 in a 600-wide image it has u0 = 0.1.
				x += keyRectangle.x;
				y += imageHeight - (keyRectangle.y + keyRectangle.height);
				sw = keyRectangle.width;
				sh = keyRectangle.height;
				u0 = (float)keyRectangle.x/(float)imageWidth;
				v0 = (float)keyRectangle.y/(float)imageHeight;
				u1 = (float)(keyRectangle.x+keyRectangle.width)/(float)imageWidth;
				v1 = (float)(keyRectangle.y+keyRectangle.height)/(float)imageHeight;		
			} else if (rotation > 0.0) {
				// The screen axes swap with the turn, so the key's image x steps along screen y
				// and its height becomes the drawn width; u and v are chosen for the rotation that
				// drawTexturedQuad applies to the texture matrix.
				x += keyRectangle.y;
				y += keyRectangle.x;
				sw = keyRectangle.height;
				sh = keyRectangle.width;
				v1 = (float)(imageWidth - keyRectangle.x)/(float)imageWidth;
				u0 = (float)keyRectangle.y/(float)imageHeight;
				v0 = (float)(imageWidth-(keyRectangle.x+keyRectangle.width))/(float)imageWidth;
				u1 = (float)(keyRectangle.y+keyRectangle.height)/(float)imageHeight;
			} else if (rotation < 0.0) {
				// Turned the other way, the offsets count from the far ends: the image height
				// minus the key's bottom along x, and the image width minus the key's right edge
				// along y.
				x += imageHeight - (keyRectangle.y + keyRectangle.height);
				y += imageWidth - (keyRectangle.x + keyRectangle.width);
				sw = keyRectangle.height;
				sh = keyRectangle.width;
				v0 = (float)(keyRectangle.x)/(float)imageWidth;
				u1 = (float)(imageHeight - keyRectangle.y)/(float)imageHeight;
				v1 = (float)(keyRectangle.x + keyRectangle.width)/(float)imageWidth;
				u0 = (float)(imageHeight-(keyRectangle.y+keyRectangle.height))/(float)imageHeight;
			}

			gl.glActiveTexture(GL2.GL_TEXTURE0);
			gl.glEnable(GL2.GL_TEXTURE_2D);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, textureIds[1]);
			
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER,
					GL2.GL_NEAREST);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER,
					GL2.GL_NEAREST);
			
			gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S,
					GL2.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T,
					GL2.GL_CLAMP_TO_EDGE);
			drawTexturedQuad(gl, x, y, sw, sh, rotation, 
					u0, v0, u1, v1);
		}
		
	}
	
	
	
	/**
	 * Draws the whole bound texture at depth -5. For a turned keyboard, the texture matrix rotates
	 * coordinates a quarter turn around the texture centre so that the image follows the quad.
	 */
	private final void drawQuad(GL2 gl, int x, int y, int w, int h, double rotation) {
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glEnable(GL2.GL_BLEND);
		
		gl.glShadeModel(GL2.GL_FLAT);
		gl.glDisable(GL2.GL_LIGHTING);
		
		// texture matrix
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glLoadIdentity();
		if (rotation > 0.0) {
			gl.glTranslatef(0.5f, 0.5f, 0);
			gl.glRotatef(90f, 0f, 0f, 1.0f);
			gl.glTranslatef(-0.5f, -0.5f, 0);
		}
		if (rotation < 0.0) {
			gl.glTranslatef(0.5f, 0.5f, 0);
			gl.glRotatef(-90f, 0f, 0f, 1.0f);
			gl.glTranslatef(-0.5f, -0.5f, 0);

		}
		
		// Quad for compositing
		gl.glBegin(GL2.GL_QUADS);
		// v 1 goes at the bottom edge because the first pixel row, which is the top of the image,
		// sits at v 0.
		gl.glTexCoord2f(0.0f, 1.0f);
		gl.glVertex4f(x, y, -5, 1.0f);
		gl.glTexCoord2f(1.0f, 1.0f);
		gl.glVertex4f(x+w, y, -5, 1.0f);
		
		gl.glTexCoord2f(1.0f, 0.0f);
		gl.glVertex4f(x+w, y+h, -5, 1.0f);
		
		gl.glTexCoord2f(0.0f, 0.0f);
		gl.glVertex4f(x, y+h, -5, 1.0f);
		gl.glEnd();

		// Resets the texture matrix so later texturing is not rotated; GL_TEXTURE stays the
		// current matrix mode.
		gl.glLoadIdentity();

	}
	
	/**
	 * Works like drawQuad but maps only the given sub-rectangle of the texture, so a single key of
	 * the on image is drawn.
	 */
	private final void drawTexturedQuad(GL2 gl, int x, int y, int w, int h, 
						double rotation, 
						float u0, float v0, float u1, float v1) {
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glEnable(GL2.GL_BLEND);
		
		gl.glShadeModel(GL2.GL_FLAT);
		gl.glDisable(GL2.GL_LIGHTING);
		
		// texture matrix
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glLoadIdentity();
		if (rotation > 0.0) {
			gl.glTranslatef(0.5f, 0.5f, 0);
			gl.glRotatef(90f, 0f, 0f, 1.0f);
			gl.glTranslatef(-0.5f, -0.5f, 0);
		}
		if (rotation < 0.0) {
			gl.glTranslatef(0.5f, 0.5f, 0);
			gl.glRotatef(-90f, 0f, 0f, 1.0f);
			gl.glTranslatef(-0.5f, -0.5f, 0);

		}
		gl.glBegin(GL2.GL_QUADS);

		// Quad for compositing
		gl.glTexCoord2f(u0, v1);
		gl.glVertex4f(x, y, -5, 1.0f);
		gl.glTexCoord2f(u1, v1);
		gl.glVertex4f(x+w, y, -5, 1.0f);
		
		gl.glTexCoord2f(u1, v0);
		gl.glVertex4f(x+w, y+h, -5, 1.0f);
		
		gl.glTexCoord2f(u0, v0);
		gl.glVertex4f(x, y+h, -5, 1.0f);
		gl.glEnd();

		gl.glLoadIdentity();

	}
}
