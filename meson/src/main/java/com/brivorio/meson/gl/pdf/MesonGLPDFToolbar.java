/*
 * Draws a PDF viewer toolbar from a single image strip and turns mouse input over it into page
 * navigation. The constructor loads the image and premultiplies its alpha. The first draw uploads
 * it as a texture. Each draw paints six adjacent slices, using the upper or lower half of the
 * texture by enabled state, and stores each button's screen rectangle. The mouse handlers map
 * event coordinates through the rotation recorded by the last draw and hit-test those rectangles,
 * so no button responds before a draw. Scale is static and shared by every instance.
 */
package com.brivorio.meson.gl.pdf;

import com.jogamp.opengl.util.awt.TextRenderer;

import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import unnamed.ImageLoadWaiter;
import unnamed.PdfViewer;
import unnamed.GraphicMemoryTracker;

public class MesonGLPDFToolbar implements MouseListener {
	private PdfViewer owner;
	private double rotation;

	private int imageWidth;
	private int imageHeight;
	private int viewWidth;
	private int viewHeight;

	private int[] pixels;
	private String resourceName = "tools.png";
	private final int buttonWidth = 50;
	private final int buttonHeight = 50;
	private final int buttonMargin = 9;
        /**
         * Left edges, in image pixels, of the hit rectangles; buttonRight holds the right edges of
         * the drawn slices, with its -1 replaced by imageWidth - 1 in loadImage.
         */
        private int[] buttonX = { 9, 95, 145, 305, 355, 441};
	private int[] buttonRight = { 82, 145, 252, 355, 420, -1};
	private int imageLeft;
	private int imageTop;

	/**
	 * Indices into buttonX, buttonRight, buttonEnabled and buttonBounds.
	 */
	private final int toggleButton = 0;
	private final int firstButton = 1;
	private final int secondButton = 2;
	private final int thirdButton = 3;
	private final int fourthButton = 4;
	private final int closeButton = 5;
	private boolean[] buttonEnabled = { true, true, true, true, true, true };

	/**
	 * -1 means no texture exists yet; draw creates it on first use because it needs a GL context.
	 */
	private int[] textureIds = { -1 };
	private int currentPage;
	private int pageCount;
	private Rectangle[] buttonBounds = new Rectangle[6]; // Button bounds in
															// screen
															// coordinates
	public static boolean secondButtonHeld;
	/**
	 * Static flags set by pressing previous or next and cleared on any mouse release.
	 */
	public static boolean thirdButtonHeld;

	private static float scale = 1f;
	private static boolean scaledUp;

	private TextRenderer textRenderer;

	public MesonGLPDFToolbar(PdfViewer parent) {
		owner = parent;
		loadImage();
	}

	public static void setScale(float scale) {
		MesonGLPDFToolbar.scale = scale;

		// Above 1 the toggle button is neither drawn nor hit-tested.
		scaledUp = scale > 1f ? true : false;
	}

	/**
	 * Enables or disables the toggle on/off button.
	 */
	public void setToggleEnabled(boolean enabled) {
		buttonEnabled[toggleButton] = enabled;
	}

	public int getHalfImageHeight() {
		// The cast applies before the division: imageHeight 120 and scale 1.5 give 180 / 2 = 90,
		// the height of one drawn half.
		return (int) (imageHeight*scale)/2;
	}

	/**
	 * Updates internal information about the page counter and button status.
	 */
	public void updatePageState(int page, int total) {
		// Page number
		currentPage = page;
		pageCount = total;

		// Enabled only if we are not on first page
		buttonEnabled[firstButton] = (page > 1) && (total > 1);

		buttonEnabled[secondButton] = (page > 1) && (total > 1);

		// Enabled only if we are not on last page
		buttonEnabled[fourthButton] = (page < total) && (total > 1);

		buttonEnabled[thirdButton] = (page < total) && (total > 1);

		// A fixed-scale owner keeps the last-page button off whatever the page.
		if (owner.fixedScale) {
			buttonEnabled[fourthButton] = false;
		}
	}

	private final void loadImage() {
		DataInputStream in = null;
		try {

			in = new DataInputStream(MesonGLPDFToolbar.class.getResourceAsStream(resourceName));
			// The stream's available() count is taken as the whole resource size.
			byte[] buffer = new byte[in.available()];
			in.readFully(buffer);

			Image image = Toolkit.getDefaultToolkit().createImage(buffer);
			// Waits up to 3000 ms so the width and height below are known.
			ImageLoadWaiter.prepareAndWait(image, 3000L);
			imageWidth = image.getWidth(null);
			buttonRight[closeButton] = imageWidth - 1; // Last button reaches
														// the right edge
			imageHeight = image.getHeight(null);
			pixels = new int[imageWidth * imageHeight];
			PixelGrabber pg = new PixelGrabber(image, 0, 0, imageWidth, imageHeight, pixels, 0, imageWidth);
			pg.grabPixels();

			// Premultiply alpha
			for (int i = 0; i < pixels.length; i++) {
				int argb = pixels[i];
				int a = (argb >> 24) & 0xff;

				pixels[i] = (a << 24) | ((((argb >> 16) & 0xff) * a) >> 8) << 16 | ((((argb >> 8) & 0xff) * a) >> 8)
						<< 8 | (((argb >> 0) & 0xff) * a) >> 8;
			}
		} catch (Exception e) {
			// On any failure the error is only printed, and pixels and the sizes keep whatever
			// values they had reached.
			e.printStackTrace(System.err);
			System.err.println("Graphic resource " + resourceName + " of com.brivorio.meson.gl.MesonGLPDFToolbar"
					+ " not found");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	public void draw(GL2 gl, int viewWidth, int viewHeight, double rotation) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.rotation = rotation;
		
		// The first call generates the texture and uploads the pixels; later calls only rebind it
		// and reset its parameters.
		if (textureIds[0] == -1) {
			gl.glGenTextures(1, textureIds, 0);
			gl.glActiveTexture(GL.GL_TEXTURE0);
			gl.glEnable(GL.GL_TEXTURE_2D);
			gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds[0]);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
			gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
			gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);

			gl.glTexImage2D(GL.GL_TEXTURE_2D, // target
					0, // level
					GL.GL_RGBA8, // internalformat
					imageWidth, // width
					imageHeight, // height
					0, // border
					GL2.GL_BGRA, // format
					GL2.GL_UNSIGNED_BYTE, // type
					IntBuffer.wrap(pixels)); // pixels

			// Records the upload at 4 bytes per pixel.
			GraphicMemoryTracker.instance.trackTexture2D(gl, 0, imageWidth, imageHeight,
					4, getClass());
		} else {
			gl.glActiveTexture(GL.GL_TEXTURE0);
			gl.glEnable(GL.GL_TEXTURE_2D);
			gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds[0]);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
			gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
			gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
		}

		gl.glEnable(GL.GL_BLEND);
		gl.glDisable(GL.GL_DEPTH_TEST);

		// Centres the scaled image: viewWidth 1000, imageWidth 500 and scale 1 give 250.
		imageLeft = (int) ((viewWidth - scale * imageWidth) / 2f);

		// Draw buttons
		int leftSide = imageLeft;
		int bottomSide = 0;
		// Drawing measures y from the bottom, but the hit rectangles use this top-based value:
		// viewHeight 800 and imageHeight 120 give 740.
		imageTop = (int) (viewHeight - (bottomSide + scale * imageHeight / 2f));

		if (rotation != 0) {
			// When rotated, the bar is placed against viewWidth instead: width 1000 and height 800
			// give bottomSide -100.
			bottomSide = -(viewWidth - viewHeight) / 2; // Adjust for rotation
			imageTop = (int) (viewWidth - (bottomSide + scale * imageHeight / 2f));
		}

		for (int i = 0; i < buttonEnabled.length; i++) {
			// Disabled buttons sample the lower half of the texture.
			float yOffset = buttonEnabled[i] ? 0f : 0.5f;
			// Slices are contiguous, and each one starts where the previous one ended.
			int rightSide = imageLeft + (int) (buttonRight[i] * scale);

			// Converts screen offsets back to image pixels and normalizes them: buttonRight 82 at
			// scale 2 spans 164 px, which becomes 82 / imageWidth.
			float leftU = (float) (leftSide - imageLeft) / (float) imageWidth / scale;
			float rightU = (float) (rightSide - imageLeft) / (float) imageWidth / scale;

			// First button is not drawn when scaled up
			if (!scaledUp || i >= firstButton) {
				gl.glBegin(GL2.GL_QUADS);
				gl.glTexCoord2f(leftU, 0.5f + yOffset);
				gl.glVertex4f(leftSide, bottomSide, -5, 1);
				gl.glTexCoord2f(rightU, 0.5f + yOffset);
				gl.glVertex4f(rightSide, bottomSide, -5, 1);
				gl.glTexCoord2f(rightU, 0f + yOffset);
				gl.glVertex4f(rightSide, bottomSide + imageHeight * scale / 2f, -5, 1);
				gl.glTexCoord2f(leftU, 0f + yOffset);
				gl.glVertex4f(leftSide, bottomSide + imageHeight * scale / 2f, -5, 1);
				gl.glEnd();
			}

			if (buttonBounds[i] == null)
				buttonBounds[i] = new Rectangle();

			// Hit areas are 50 by 50 scaled squares at buttonX, placed an unscaled margin below
			// imageTop, not the drawn slice edges.
			buttonBounds[i].x = (int) (imageLeft + buttonX[i] * scale);
			buttonBounds[i].y = imageTop + buttonMargin;
			buttonBounds[i].width = (int) (buttonWidth * scale);
			buttonBounds[i].height = (int) (buttonHeight * scale);

			leftSide = rightSide;
		}

		drawPageNumber(gl, viewWidth, viewHeight);
	}

	private final void drawPageNumber(GL2 gl, int viewWidth, int viewHeight) {
		// The font size is taken from the scale at first use and not rebuilt when the scale
		// changes later.
		if (textRenderer == null) {
			textRenderer = new TextRenderer(new Font("Helvetica", Font.BOLD, (int) (30f * scale)),
					true, true);
		}
		textRenderer.begin3DRendering();
		textRenderer.setColor(0.8f, 0.8f, 0.8f, 1.0f);

		String pageString = currentPage + "/" + pageCount;
		int pageWidth = textRenderer.getBounds(pageString).getBounds().width;
		int fontHeight = textRenderer.getBounds(pageString).getBounds().height;
		// The baseline sits a seventh of the scaled image height above the bottom, shifted like
		// the buttons when rotated.
		int bottomSide = (int) (imageHeight * scale / 7f);

		if (rotation != 0) {
			// Adjust for rotation
			bottomSide -= (viewWidth - viewHeight) / 2;
		}

		textRenderer.draw3D(pageString, ((float) (viewWidth - pageWidth)) / 2f, (float) (bottomSide), -5f, 1f);
		textRenderer.end3DRendering();
	}

	private final void handleButton(int button) {
		switch (button) {

		case toggleButton:
			// Ignored when scaled up; otherwise it flips its own enabled look and asks the owner
			// to switch layout.
			if (!scaledUp) {
				buttonEnabled[toggleButton] = !buttonEnabled[toggleButton];
				owner.toggleAltLayout();
			}
			break;

		case firstButton:
			if (buttonEnabled[firstButton]) {
				owner.goFirstPage();
			}
			break;

		case secondButton:
			if (buttonEnabled[secondButton]) {
				owner.goPrevPage();
				secondButtonHeld = true;
			}
			break;

		case thirdButton:
			if (buttonEnabled[thirdButton]) {
				owner.goNextPage();
				thirdButtonHeld = true;
			}
			break;

		case fourthButton:
			if (buttonEnabled[fourthButton]) {
				owner.goLastPage();
			}
			break;

		case closeButton:
			// Close runs without checking its enabled flag.
			owner.requestClose();
			break;
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		Rectangle[] buttonBounds = this.buttonBounds;

		if (buttonBounds == null) {
			owner.consumed = false;

			return;
		}

		int x = getMouseX(e);
		int y = getMouseY(e);

		// Checks every button except close, which acts on release instead; null bounds before the
		// first draw match nothing, and a miss leaves owner.consumed unchanged.
		int start = (scaledUp) ? 1 : 0; // First button is inaccessible when
										// scaled up

		for (int i = start; i < buttonX.length - 1; i++) {
			if (buttonBounds[i] != null && buttonBounds[i].contains(x, y)) {
				owner.consumed = true;

				handleButton(i);

				return;
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		Rectangle[] buttonBounds = this.buttonBounds;

		if (buttonBounds == null) {
			owner.consumed = false;

			return;
		}

		int x = getMouseX(e);
		int y = getMouseY(e);

		// Held flags clear on every release, even outside the toolbar.
		thirdButtonHeld = (false);

		secondButtonHeld = (false);

		// The close button fires only when the release lands inside its rectangle.
		if (buttonBounds[buttonX.length - 1] != null && buttonBounds[buttonX.length - 1].contains(x, y)) {
			owner.consumed = true;

			handleButton(buttonX.length - 1);

			return;
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	public int toLocalX(int x, int y) {
		if (rotation == 0) {
			return x;
		} else if (rotation > 0) {
			// With positive rotation, width 1000 and height 800, a point at y 400 maps to local x
			// 500.
			return -(y - (viewHeight / 2)) + (viewWidth / 2); // Clockwise
		} else if (rotation < 0) {
			return (y - (viewHeight / 2)) + (viewWidth / 2); // CCW
		}
		return x;
	}

	public int toLocalY(int x, int y) {
		if (rotation == 0) {
			return y;
		} else if (rotation > 0) {
			return (x - (viewHeight / 2)) + (viewWidth / 2); // Clockwise
		} else if (rotation < 0) {
			return (viewWidth - x) - (viewHeight / 2) + (viewWidth / 2); // CCW
		}
		return y;
	}

	public int getMouseX(MouseEvent e) {
		return toLocalX(e.getX(), e.getY());
	}

	public int getMouseY(MouseEvent e) {
		return toLocalY(e.getX(), e.getY());
	}
}
