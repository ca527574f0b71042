/*
 * Turns pointer presses on the drawn keyboard either into simulated key events on the applet or
 * into layer changes on the overlay. labelRegions is fed the mask image once and numbers each
 * solid opaque area as a key region. setArea is called while drawing and records where and how the
 * keyboard lies on screen, and regionAt maps a screen point back through that placement to a
 * region id. press looks that id up in keyCodes and keyChars for the current layer and remembers
 * it as the active region. The renderer highlights the active region through getActiveBounds until
 * release clears it.
 */
package unnamed;

import com.brivorio.meson.gl.MesonGLApplet;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * On-screen keyboard used by the MESON renderer canvas.
 */
public class VirtualKeyboard {
	private KeyboardOverlay keyboardHost;
	private MesonGLApplet applet;
	private int width, height;
	/**
	 * Holds one id per mask pixel, row-major at the image width: 0 means no key, and keys are
	 * numbered from 1 in the order labelRegions meets them.
	 */
	private int[] regionMap;
	private int regionCount = 0;
	/**
	 * The keyboard's screen rectangle, with y counted from the top; for a turned keyboard the
	 * width is the image height and the height is the image width.
	 */
	private int originX, originY;
	private int areaWidth, areaHeight;
	private double rotation;
	/**
	 * Holds 1 from a press on a key until the next release.
	 */
	private int pressed = 0;

	private static OutputStream traceStream = null;
	
	public VirtualKeyboard(KeyboardOverlay keyboardHost, MesonGLApplet applet) {
		this.keyboardHost = keyboardHost;
		this.applet = applet;
	}
	
	public void setArea(int x, int y, int w, int h, double rot) {
		this.originX = x;
		this.originY = y;
		this.areaWidth = w;
		this.areaHeight = h;
		this.rotation = rot;
	}
	
	public int isPressed() {
		return pressed;
	}
	
	/**
	 * Returns the key region id under the given screen point,
	 * or -1 if the point lies outside the keyboard area.
	 */
	public int regionAt(int x, int y) {
		
		if (x < originX) return -1;
		if (x >= originX + areaWidth) return -1;
		if (y < originY) return -1;
		if (y >= originY + areaHeight) return -1;

		x -= originX;
		y -= originY;
		// Turned one way, local point (30,100) in an area 600 tall maps to image column 599-100 =
		// 499 and row 30.
		if (rotation > 0.0) {
			int t = y;
			y = x;
			x = areaHeight-1-t;
		}
		// Turned the other way, local point (30,100) in an area 200 wide maps to column 100 and
		// row 199-30 = 169.
		if (rotation < 0.0) {
			int t = y;
			y = areaWidth-1-x;
			x = t;
		}

		// Returns 0 for a point on the gap between keys, which press and release treat as no key.
		return regionMap[y * width + x];
	}
	
	/**
	 * Labels the opaque areas of the key mask so that each key gets its own region id.
	 */
	public void labelRegions(int[] pixels, int width, int height) {
		regionMap = new int[pixels.length];
		this.width = width;
		this.height = height;
		
		for(int y = 0; y < height; y++) {
			boolean empty = true;
			for(int x = 0; x < width; x++) {
				// Only fully opaque mask pixels belong to a key.
				if ( (pixels[y*width+x] >>> 24) == 255 ) {
					empty = false;
					// The left neighbour's id is taken first, so a run of opaque pixels on one row
					// shares one id.
					if (x > 0 && regionMap[y*width+(x-1)] != 0) {
						regionMap[y*width+x] = regionMap[y*width+(x-1)];
						continue;
					} else {
						if (y > 0) {
							int above = regionMap[(y-1) * width + x];
							if (above != 0) {
								regionMap[y*width+x] = above;
								continue;
							}
							// Also looking 5 and 10 pixels to the right on the row above lets a
							// key keep its id when its row starts a little left of the row above:
							// a key starting at x 105 on one row and x 100 on the next joins
							// through x 105.
							above = regionMap[(y-1) * width + x + 5];
							if (above != 0) {
								regionMap[y*width+x] = above;
								continue;
							} 
							int farAbove = regionMap[(y-1) * width + x + 10];
							if (farAbove != 0) {
								regionMap[y*width+x] = farAbove;
								continue;
							}
						}
						// When there is nothing to join, a new id is issued, so ids follow the
						// order in which keys are first met, scanning rows downward and each row
						// left to right.
						regionCount++;
						regionMap[y*width+x] = regionCount;
					}
				}
			}
			if (empty) y++;
		}
		computeBounds();
	}
	private final void computeBounds() {
		// Index 0 is unused because ids start at 1, which is why the arrays get one slot more than
		// keyCodes.
		int[] minx = new int[keyCodes.length+1];
		int[] miny = new int[keyCodes.length+1];
		int[] maxx = new int[keyCodes.length+1];
		int[] maxy = new int[keyCodes.length+1];
		for(int i = 0; i < minx.length; i++) {
			minx[i] = Integer.MAX_VALUE;
			maxx[i] = -Integer.MAX_VALUE;
			miny[i] = Integer.MAX_VALUE;
			maxy[i] = -Integer.MAX_VALUE;
		}
		
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				int id = regionMap[y * width + x];
				if (id > 0) {
					if (x < minx[id]) minx[id] = x;
					if (x > maxx[id]) maxx[id] = x;
					if (y < miny[id]) miny[id] = y;
					if (y > maxy[id]) maxy[id] = y;
				}
			}
		}
		
		regionBounds = new Rectangle[minx.length];
		for(int i = 0; i < minx.length; i++) {
			// The rectangle reaches two pixels below the low sides: x running from 10 to 19 gives
			// a rectangle starting at 8, 12 wide, so it ends at 19.
			regionBounds[i] = new Rectangle(minx[i]-2, miny[i]-2, 
								maxx[i]-minx[i]+3, maxy[i]-miny[i]+3);
		}
		
	}
	
	private Rectangle[] regionBounds;
	private int activeRegion;
	
	/**
	 * The renderer reads this each frame to highlight the held key.
	 */
	public Rectangle getActiveBounds() {
		if (activeRegion == 0) return null;
		return regionBounds[activeRegion];
	}
	
	public void press(int x, int y) {
		// A byte is written on every press, before the hit test, even when the point misses every
		// key.
		if (traceStream != null) {
			try {
				traceStream.write(0);
			} catch (IOException e1) {
				e1.printStackTrace(System.err);
			}
		}
		int key = regionAt(x, y);
		if (key <= 0) return;
		
		// The region is remembered before the layer keys return, so those keys are highlighted too
		// and release still ends them.
		activeRegion = key;
		pressed = 1;
		
		// Region ids start at 1, so the table index is key-1.
		int value = keyCodes[key-1];
		
		int layer = keyboardHost.getLayer();
		// -3 swaps case within the plain and European layers and sends punctuation to lower case;
		// it sends no key event.
		if (value == -3) {
			if (layer == KeyboardRenderer.UPPER_OFF) {
				keyboardHost.setLayer(KeyboardRenderer.LOWER_OFF);
			} else if (layer == KeyboardRenderer.LOWER_OFF) {
				keyboardHost.setLayer(KeyboardRenderer.UPPER_OFF);
			} else if (layer == KeyboardRenderer.EURO_UPPER_OFF) {
				keyboardHost.setLayer(KeyboardRenderer.EURO_LOWER_OFF);
			} else if (layer == KeyboardRenderer.EURO_LOWER_OFF) {
				keyboardHost.setLayer(KeyboardRenderer.EURO_UPPER_OFF);
			} else if (layer == KeyboardRenderer.PUNCT_OFF) {
				keyboardHost.setLayer(KeyboardRenderer.LOWER_OFF);
			}
			return;
		}
		// -1 toggles between punctuation and lower case, whatever the current layer.
		if (value == -1) {
			if (layer == KeyboardRenderer.PUNCT_OFF) {
				keyboardHost.setLayer(KeyboardRenderer.LOWER_OFF);
			} else {
				keyboardHost.setLayer(KeyboardRenderer.PUNCT_OFF);
			}
			return ;
		}
		
		// -2 toggles between European letters and the plain layer of the same case, and takes
		// punctuation to European lower case.
		if (value == -2) {
			if (layer == KeyboardRenderer.UPPER_OFF) {
				keyboardHost.setLayer(KeyboardRenderer.EURO_UPPER_OFF);
			} else if (layer == KeyboardRenderer.LOWER_OFF) {
				keyboardHost.setLayer(KeyboardRenderer.EURO_LOWER_OFF);
			} else if (layer == KeyboardRenderer.EURO_UPPER_OFF) {
				keyboardHost.setLayer(KeyboardRenderer.UPPER_OFF);
			} else if (layer == KeyboardRenderer.EURO_LOWER_OFF) {
				keyboardHost.setLayer(KeyboardRenderer.LOWER_OFF);
			} else if (layer == KeyboardRenderer.PUNCT_OFF) {
				keyboardHost.setLayer(KeyboardRenderer.EURO_LOWER_OFF);
			}
			return;
		}
		// Positive values are AWT key codes, sent with '?' as the character and no typed event,
		// while zero sends the layer's character as both pressed and typed. layer must be an _OFF
		// constant, because the other rows of keyChars are empty.
		if (value > 0) {
			applet.simulateKeyPressed(value, '?');
		} else {
			applet.simulateKeyPressed(value, keyChars[layer][key-1]);
			applet.simulateKeyTyped(keyChars[layer][key-1]);
		}
	}
	
	public void release(int x, int y) {
		pressed = 0;
		int key = regionAt(x, y);
		// If the pointer has left the held key, the release goes to the key that was pressed, so
		// each press on a key gets its release.
		if (activeRegion != 0 && key != activeRegion)  {
			key = activeRegion;
		}
		if (key <= 0) return;
		activeRegion = 0;
		// The character is taken from the layer in force at release time.
		int layer = keyboardHost.getLayer();
		int value = keyCodes[key-1];
		if (value > 0) {
			applet.simulateKeyReleased(value, '?');
		} else {
			applet.simulateKeyReleased(value, keyChars[layer][key-1]);
		}
	}
	
	// One entry per key region of keyboard/upper_on.png, numbered as labelRegions finds them: five
	// rows top-down, each left to right (digits, - and Back; q-p and /; a-l, ' and Enter;
	// Shift, z-m, , . ? and Shift; the punctuation key, the European key, Space, two characters).
	// '\0' stands for Shift and the two layer keys, whose keyCodes below are negative.
	private static char[][] keyChars = new char[][] {
		{
			'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '-', '\b',
			'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P', '/',
			'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', '\'', '\n',
			'\0', 'Z', 'X', 'C', 'V', 'B', 'N', 'M', ',', '.', '?', '\0',
			'\0', '\0', ' ', '@', '!'
		}, new char[0],
		{
			'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '-', '\b',
			'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p', '/',
			'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', '\'', '\n',
			'\0', 'z', 'x', 'c', 'v', 'b', 'n', 'm', ',', '.', '?', '\0',
			'\0', '\0', ' ', '@', '!'
		}, new char[0],
		{
			'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '-', '\b',
			'!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '_',
			'+', '=', '[', ']', '{', '}', '<', '>', '|', '\\', '\n',
			'\0', ';', ':', '"', '~', '`', '€', '£', ',', '.', '?', '\0',
			'\0', '\0', ' ', '@', '!'
		}, new char[0], new char[0], new char[0],
		{
			'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '-', '\b',
			'à', 'á', 'â', 'ä', 'å', 'æ', 'ç', 'è', 'é', 'ê', 'ë',
			'ì', 'í', 'î', 'ï', 'ñ', 'ò', 'ó', 'ô', 'ö', 'õ', '\n',
			'\0', 'ø', 'œ', 'ù', 'ú', 'û', 'ü', 'ý', 'ÿ', 'ß', '¿', '\0',
			'\0', '\0', ' ', '€', '¡'
		},
		new char[0]
	};
	/**
	 * Indexed by region id minus one, like keyChars: positive entries are AWT key codes, -3, -1
	 * and -2 are the layer keys handled in press, and 0 sends the layer's character.
	 */
	private static int keyCodes[] = new int[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, java.awt.event.KeyEvent.VK_BACK_SPACE,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, java.awt.event.KeyEvent.VK_ENTER,
		-3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -3,
		-1, -2, 0, 0, 0
	};

	static {
		// Only the four filled layers are checked, and a wrong length is only printed.
		if (keyChars[KeyboardRenderer.UPPER_OFF].length != 51) {
			System.err.println("MesonGLKeyboardKey wrong keyChar[0] array");
		}
		if (keyChars[KeyboardRenderer.LOWER_OFF].length != 51) {
			System.err.println("MesonGLKeyboardKey wrong keyChar[2] array");
		}
		if (keyChars[KeyboardRenderer.PUNCT_OFF].length != 51) {
			System.err.println("MesonGLKeyboardKey wrong keyCha[4] array");
		}
		if (keyChars[KeyboardRenderer.EURO_LOWER_OFF].length != 51) {
			System.err.println("MesonGLKeyboardKey wrong keyChar[8] array");
		}
		// The European upper-case row is built from the lower-case one; characters with no single
		// upper-case form, such as the digits or ß, stay as they are.
		keyChars[KeyboardRenderer.EURO_UPPER_OFF] = new char[keyChars[KeyboardRenderer.EURO_LOWER_OFF].length];
		for(int i = 0; i < keyChars[KeyboardRenderer.EURO_LOWER_OFF].length; i++) {
			keyChars[KeyboardRenderer.EURO_UPPER_OFF][i] = Character.toUpperCase(keyChars[KeyboardRenderer.EURO_LOWER_OFF][i]);
		}
		try {
			// /tmp/chirp gets a byte a press only if it is there already: it is not created,
			// truncated or followed when it is a link.
			traceStream = Files.newOutputStream(Paths.get("/tmp/chirp"), StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
		} catch (Exception e) {
		}		
	}
}
