/*
 * Tests TextureCache as a pool keyed by texture size, inside a GL context from withGL. A stored
 * texture is reacquired only for its exact width and height. Only 8-bit RGB or RGBA textures are
 * kept, and past the texel budget the oldest entry is evicted. The entry count returns to its
 * starting value after each stage.
 */
package unnamed;

import static org.junit.Assert.*;

import com.brivorio.meson.gl.MesonGLApplet;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;

import org.junit.Test;

public class TextureCacheTest
{
	/**
	 * Builds an inner RasterTexture of the applet with only the format, size and id set.
	 */
	static MesonGLApplet.RasterTexture texture(MesonGLApplet applet, int format, int w, int h, int id)
	{
		MesonGLApplet.RasterTexture t = applet.new RasterTexture();
		t.texFormat = format;
		t.texWidth = w;
		t.texHeight = h;
		t.texId = id;
		return t;
	}

	@Test
	public void aStoredTextureComesBackForItsSizeAndTheOldestGoesFirst()
	{
		final MesonGLApplet applet = new MesonGLApplet();
		ShaderProgramTest.withGL(new ShaderProgramTest.Check()
		{
			public void display(GLAutoDrawable d)
			{
				GL2 gl = d.getGL().getGL2();
				// The cache is static, so the count is taken first and later compared against this
				// start rather than zero.
				int entries = TextureCache.getEntryCount();
				MesonGLApplet.RasterTexture kept = texture(applet, GL.GL_RGBA8, 64, 32, 1);
				TextureCache.store(gl, kept);
				// 32x64 is not 64x32, so width and height are matched in order. Acquiring removes
				// the entry, so the next call for 64x32 finds nothing.
				assertNull(TextureCache.acquire(32, 64));
				assertSame(kept, TextureCache.acquire(64, 32));
				assertNull(TextureCache.acquire(64, 32));

				// only 8-bit RGB(A) textures are kept
				TextureCache.store(gl, texture(applet, GL2.GL_RGBA16, 64, 32, 2));
				assertNull(TextureCache.acquire(64, 32));
				assertEquals(entries, TextureCache.getEntryCount());

				// 33 textures of 1024x1024 pass the limit of 32M texels by one: the first stored goes
				MesonGLApplet.RasterTexture[] stored = new MesonGLApplet.RasterTexture[33];
				for (int i = 0; i < stored.length; i++)
					TextureCache.store(gl, stored[i] = texture(applet, GL.GL_RGB8, 1024, 1024, 10 + i));
				// 33 * 1024 * 1024 texels is one texture more than 32 * 1048576. Texture 0 was
				// evicted, and the rest come back in the order they were stored.
				for (int i = 1; i < stored.length; i++)
					assertSame(stored[i], TextureCache.acquire(1024, 1024));
				assertNull(TextureCache.acquire(1024, 1024));
				assertEquals(entries, TextureCache.getEntryCount());
			}
		});
	}
}
