/*
 * Wraps an applet's drawable and canvas and caches its GL2, so that quads can be drawn in window
 * pixel coordinates. begin2D or begin2DRotated saves the GL attributes and both matrices, switches
 * off depth, lighting, blending and texturing, and sets an orthographic projection of dw by dh
 * pixels. end2D must follow each begin to restore that state. The quad helpers draw at z -5, which
 * lies between the projection's near and far planes.
 */
package unnamed;

import com.brivorio.meson.gl.MesonGLApplet;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.awt.GLCanvas;

/**
 * Holds the GL objects of an applet's drawing context.
 */
public class GLRenderContext {

	public MesonGLApplet applet;

	public GL2 gl;

	public GLAutoDrawable drawable;

	public GLCanvas canvas;

	public GLRenderContext(MesonGLApplet applet, GLAutoDrawable drawable, GLCanvas canvas) {
		this.applet = applet;
		this.drawable = drawable;
		this.canvas = canvas;
		// The cast throws ClassCastException if the drawable's GL is not a GL2.
		this.gl = (GL2) drawable.getGL();
	}

	public void begin2D(int dw, int dh) {
		begin2DRotated(dw, dh, 0.0);
	}

	public void begin2DRotated(int dw, int dh, double deg) {
		int mask = GL2.GL_COLOR_BUFFER_BIT |
			GL2.GL_CURRENT_BIT |
			GL2.GL_DEPTH_BUFFER_BIT |
			GL2.GL_ENABLE_BIT |
			GL2.GL_LIGHTING_BIT |
			GL2.GL_LINE_BIT |
			GL2.GL_POLYGON_BIT |
			GL2.GL_SCISSOR_BIT |
			GL2.GL_STENCIL_BUFFER_BIT |
			GL2.GL_TEXTURE_BIT |
			GL2.GL_VIEWPORT_BIT;
		// end2D's glPopAttrib restores these attributes, so each begin call must be paired with
		// one end2D.
		gl.glPushAttrib(mask);

		gl.glDisable(GL2.GL_STENCIL_TEST);
		gl.glDisable(GL2.GL_SCISSOR_TEST);
		gl.glDisable(GL2.GL_DEPTH_TEST);

		gl.glDisable(GL2.GL_ALPHA_TEST);
		gl.glDisable(GL2.GL_COLOR_MATERIAL);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable( GL2.GL_BLEND );
		gl.glDisable( GL2.GL_TEXTURE_2D );
		gl.glShadeModel(GL2.GL_FLAT); // no smoothing
		gl.glColorMask(true, true, true, true);

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();

		gl.glLoadIdentity();
		gl.glOrtho(0, dw, 0, dh, 1.0f, 10.0f);

		if (deg != 0.0) {
			// Integer division rounds the centre down: for dw = 101 the rotation pivots about x
			// 50, not 50.5.
			gl.glTranslated(dw/2, dh/2, 0);
			gl.glRotated(deg, 0, 0, 1);
			gl.glTranslated(-dw/2, -dh/2, 0);
		}
		
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		
		gl.glLoadIdentity();
	}

	public void end2D() {
		gl.glPopAttrib();

		// The attribute mask has no transform bit, so the matrix modes are set here explicitly;
		// the method leaves GL in MODELVIEW mode.
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	/**
	 * Draws with the gl argument, not the field, starting at corner (x, y).
	 */
	public void drawRect(GL2 gl, int x, int y, int w, int h) {
		gl.glBegin(GL2.GL_QUADS);
		gl.glVertex4f(x, y, -5.0f, 1.0f);
		gl.glVertex4f(x+w, y, -5.0f, 1.0f);
		gl.glVertex4f(x+w, y+h, -5.0f, 1.0f);
		gl.glVertex4f(x, y+h, -5.0f, 1.0f);
		gl.glEnd();
	}

	/**
	 * Maps the whole texture onto the rectangle; begin2D disables GL_TEXTURE_2D, so the caller
	 * must enable it and bind a texture first.
	 */
	public void drawTexturedRect(GL2 gl, int x, int y, int w, int h) {
		gl.glBegin(GL2.GL_QUADS);
		gl.glTexCoord2f(0.0f, 0.0f);
		gl.glVertex4f(x, y, -5.0f, 1.0f);
		gl.glTexCoord2f(1.0f, 0.0f);
		gl.glVertex4f(x+w, y, -5.0f, 1.0f);
		gl.glTexCoord2f(1.0f, 1.0f);
		gl.glVertex4f(x+w, y+h, -5.0f, 1.0f);
		gl.glTexCoord2f(0.0f, 1.0f);
		gl.glVertex4f(x, y+h, -5.0f, 1.0f);
		gl.glEnd();
	}

	public void repaint() {
		applet.pleaseRepaint();
	}

	public GL2 getGL() {
		return gl;
	}

}
