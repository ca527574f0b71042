/*
 * Tests ShaderProgram in a real GL2 context. withGL renders once into an offscreen 16x16 pbuffer
 * and rethrows any failure from the GL callback on the calling thread. drawnRed draws a full-view
 * quad and reads the red channel of its centre pixel. The tests check define injection, uniforms
 * set before binding, rebuilding when defines change, and that a missing or broken source neither
 * compiles nor binds.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLProfile;

import org.junit.Test;

public class ShaderProgramTest
{
	/** Runs the check with a current GL2 context of a small pbuffer (needs a display). */
	static void withGL(final GLEventListener check)
	{
		GLProfile profile = GLProfile.get(GLProfile.GL2);
		GLCapabilities caps = new GLCapabilities(profile);
		caps.setOnscreen(false);
		caps.setPBuffer(true);
		GLAutoDrawable pbuffer = GLDrawableFactory.getFactory(profile).createGLPbuffer(null, caps, null, 16, 16, null);
		// Failures happen inside the drawable's display callback, so they are caught there and
		// stored, then rethrown here after destroy. Errors such as AssertionError are rethrown as
		// they are; anything else is wrapped.
		final Throwable[] failure = new Throwable[1];
		pbuffer.addGLEventListener(new Check()
		{
			public void display(GLAutoDrawable d)
			{
				try
				{
					check.display(d);
				} catch (Throwable t)
				{
					failure[0] = t;
				}
			}
		});
		// Runs the listener's display once before the pbuffer is destroyed.
		pbuffer.display();
		pbuffer.destroy();
		if (failure[0] instanceof Error)
			throw (Error) failure[0];
		if (failure[0] != null)
			throw new RuntimeException(failure[0]);
	}

	/** Red of the middle pixel after a full-view quad drawn with the bound program (else 64). */
	static int drawnRed(GL2 gl)
	{
		// With no program bound, fixed-function red 0.25 gives 0.25 * 255, about 64; the
		// background is cleared to blue.
		gl.glColor4f(0.25f, 0, 0, 1);
		gl.glClearColor(0, 0, 1, 1);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		gl.glBegin(GL2.GL_QUADS);
		gl.glVertex2f(-1, -1);
		gl.glVertex2f(1, -1);
		gl.glVertex2f(1, 1);
		gl.glVertex2f(-1, 1);
		gl.glEnd();
		ByteBuffer pixel = ByteBuffer.allocate(4);
		// (8, 8) is the middle of the 16x16 pbuffer.
		gl.glReadPixels(8, 8, 1, 1, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, pixel);
		return pixel.get(0) & 255;
	}

	/**
	 * Empty defaults, so each test only implements display.
	 */
	static abstract class Check implements GLEventListener
	{
		public void init(GLAutoDrawable d) {}
		public void dispose(GLAutoDrawable d) {}
		public void reshape(GLAutoDrawable d, int x, int y, int w, int h) {}
	}

	@Test
	public void definesGoAfterVersionAndUniformsSetBeforeBindArrive()
	{
		withGL(new Check()
		{
			public void display(GLAutoDrawable d)
			{
				GL2 gl = d.getGL().getGL2();
				ShaderProgram shader = new ShaderProgram(d);
				// The source uses RED without defining it, so the program compiles only if
				// addDefine's line is inserted; #version 110 has to remain the first line.
				shader.setSource("#version 110\n#define VERTEX_SHADER NONE\nuniform float k;\n"
						+ "void main() { gl_FragColor = vec4(RED * k, 0.0, 0.0, 1.0); }\n");
				shader.addDefine("#define RED 1.0");
				shader.setUniform("k", 0.5f);
				assertEquals("1.0", shader.getProperty("RED", "none"));
				assertEquals("NONE", shader.getProperty("VERTEX_SHADER", "none"));
				assertTrue(shader.compile());
				shader.bind();
				assertTrue(shader.isActive());
				assertSame(shader, ShaderProgram.current());
				// RED 1.0 times k 0.5 is 0.5, which reads as 128 within 1.
				assertEquals(128, drawnRed(gl), 1);

				// new values of a define rebuild the program, which stays bound
				shader.updateDefines(new String[] { "#define RED 0.5" });
				assertTrue(shader.isActive());
				shader.setUniform("k", 1.0f);
				// Now RED 0.5 times k 1.0 is again 0.5, so 128 shows both the new define and the
				// new uniform took effect.
				assertEquals(128, drawnRed(gl), 1);
				shader.unbind();
				assertNull(ShaderProgram.current());
				// After unbind the fixed-function colour gives 64 again.
				assertEquals(64, drawnRed(gl), 1);
				shader.dispose();
			}
		});
	}

	@Test
	public void aMissingOrBrokenShaderDoesNotBuildOrBind()
	{
		withGL(new Check()
		{
			public void display(GLAutoDrawable d)
			{
				ShaderProgram missing = new ShaderProgram(d);
				missing.load("shaders/NoSuchShader.glsl");
				assertFalse(missing.compile());
				// An empty path must not compile either.
				missing.load("");
				assertFalse(missing.compile());

				ShaderProgram broken = new ShaderProgram(d);
				broken.setSource("void main() { gl_FragColor = undeclared; }");
				assertFalse(broken.compile());
				// Binding a program that failed to compile leaves no program loaded, active or
				// current.
				broken.bind();
				assertFalse(broken.isLoaded());
				assertFalse(broken.isActive());
				assertNull(ShaderProgram.current());
			}
		});
	}
}
