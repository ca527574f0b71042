/*
 * Copies the current back buffer into a rectangle texture, then draws that texture through a
 * shader as a quad covering the whole viewport, giving one screen-space post-processing step.
 * render2 owns both the texture and the shader. It recreates either one when the requested size
 * differs from the stored width and height. It then stores the new size, so that renderFullscreen
 * and drawQuad draw with it. drawQuad gives texture coordinates in pixels, from 0 to width and 0
 * to height, which matches the pixel addressing of GL_TEXTURE_RECTANGLE_ARB.
 */
package unnamed;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.gl.MesonGLApplet;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;

public class PostProcessPass {

	public Blackboard blackboard;

	public GLAutoDrawable drawable;

	public int width;

	public int height;

	/**
	 * This is a one-element array because glGenTextures and glDeleteTextures work on an int array;
	 * 0 means no texture has been generated yet.
	 */
	public int[] textureIds = new int[1];

	public String shaderSource;

	public ShaderProgram shader;

	public PostProcessPass(String shaderSource, Blackboard blackboard, GLAutoDrawable drawable, int width, int height) {
		this.shaderSource = shaderSource;
		this.blackboard = blackboard;
		this.drawable = drawable;
		this.width = width;
		this.height = height;
	}

	public boolean render2(final int w, final int h) {
		GL2 gl = (GL2) drawable.getGL();
		boolean firstTime = false;
		// (re)create the texture if missing or sized differently
		if (textureIds[0] == 0 || width != w || height != h) {
			// The texture is untracked before it is deleted, so the tracker's total drops together
			// with the GL object.
			if (textureIds[0] != 0) {
				GraphicMemoryTracker.instance.untrackTexture(textureIds[0]);
				gl.glDeleteTextures(1, textureIds, 0);
			}
			gl.glGenTextures(1, textureIds, 0);
			// Marks that the copy below allocates new storage, so the texture is tracked once, at
			// 4 bytes per pixel.
			firstTime = true;
		}
		gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glBindTexture(GL2.GL_TEXTURE_RECTANGLE_ARB, textureIds[0]);
		gl.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		// Allocates the texture and fills it from the w by h pixels at the lower-left of the back
		// buffer.
		gl.glCopyTexImage2D(GL2.GL_TEXTURE_RECTANGLE_ARB, 0, GL2.GL_RGBA, 0, 0, w, h, 0);
		if (firstTime) {
			GraphicMemoryTracker.instance.trackTexture2D(gl, 0, w, h, 4, getClass());
		}
		// The viewport size is compiled into the shader as defines, so a size change needs a
		// rebuild; for example w=800 gives VIEWPORT_WIDTH 800.0.
		if (shader == null || width != w || height != h) {
			if (shader != null) {
				shader.dispose();
			}
			shader = new ShaderProgram(drawable);
			shader.load(shaderSource);
			shader.addDefine("#define VIEWPORT_WIDTH " + (float) w);
			shader.addDefine("#define VIEWPORT_HEIGHT " + (float) h);
			shader.compile();
		}
		shader.bind();
		shader.setUniform("tex", 0);
		// The size is stored only after both checks above, because they compare against the
		// previous size.
		width = w;
		height = h;
		renderFullscreen(gl);
		shader.unbind();
		return true;
	}

	public void renderFullscreen(GL2 gl) {
		renderOrtho(gl, width, height);
	}

	public void renderOrtho(GL2 gl, int width, int height) {
		gl.glColorMask(true, true, true, true);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// The near and far planes, 1 and 10, enclose the quad's eye-space z of -5.
		gl.glOrtho(0, width, 0, height, 1, 10);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glDepthMask(false);
		drawQuad(gl, 0, 0, width, height);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
		// Depth test and depth writes are switched on here whatever their state was before the
		// call.
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glDepthMask(true);
	}

	public void drawQuad(GL2 gl, int x, int y, int w, int h) {
		gl.glBegin(GL2.GL_QUADS);
		gl.glTexCoord2f(0, 0);
		gl.glVertex4f(x, y, -5, 1);
		// The texture coordinates come from the fields width and height, not from the w and h
		// parameters.
		gl.glTexCoord2f(width, 0);
		gl.glVertex4f(x + w, y, -5, 1);
		gl.glTexCoord2f(width, height);
		gl.glVertex4f(x + w, y + h, -5, 1);
		gl.glTexCoord2f(0, height);
		gl.glVertex4f(x, y + h, -5, 1);
		gl.glEnd();
	}
}
