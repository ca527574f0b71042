/*
 * Draws a full-screen elliptical Gaussian glow and a nine-tap blur pass using fixed-function
 * OpenGL state plus two fragment shaders, and can read pixels back for saving as images. The
 * glow's brightness comes either straight from the shader's Gaussian or, when dithering is on,
 * from a greyscale rectangle texture built on the CPU by error diffusion. That texture is rebuilt
 * whenever a setter marks the effect dirty or the viewport size changes. render and renderBlur
 * share viewWidth, viewHeight and sizeChanged: render clears the flag and sets it on a resize,
 * then renderBlur and copyFramebuffer use it to rebuild the blur defines and copy textures, and
 * renderBlur clears it again.
 */
package unnamed;

import com.brivorio.meson.gl.MesonGLApplet;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.IntBuffer;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;

public class GlowEffect {
	
	/**
	 * Static, so one switch chooses between the dithered texture and the shader's own Gaussian for
	 * every instance.
	 */
	public static boolean useDithering = true;
	private boolean profilingEnabled = false;
	/**
	 * Distance in pixels of the blur's four axis samples; with width 800 the define stepXB becomes
	 * 3/800 = 0.00375.
	 */
	private float blurSpread = 3;
	private boolean centerSet = false;
	
	private float centerX, centerY;
	private float intensity;
	private float radiusX, radiusY;
	private float red, green, blue;
	
	/**
	 * Two 2D texture names; renderBlur copies the back buffer into index 1. Both stay 0 until
	 * copyFramebuffer first generates them.
	 */
	private int[] copyTextures = new int[2];
	/**
	 * Holds one rectangle texture name; 0 means none exists yet, which makes render create one.
	 */
	private int[] ditheredTextureId = new int[1];
	/**
	 * Both start at 0, so the first render or renderBlur with a real size is treated as a resize.
	 */
	private int viewWidth, viewHeight;
	private boolean sizeChanged;
	
	private ShaderProgram glowShader;
	private ShaderProgram blurShader;
	
	private GpuTimer debugHelper;
	
	/**
	 * Set by the setters only when a value actually changes, and cleared only in
	 * createDitheredTexture.
	 */
	private boolean dirty ;
	/**
	 * Per-texture flags so the memory tracker registers each copy texture once until both are
	 * deleted.
	 */
	private boolean[] copyTextureValid = new boolean[2];
	
	public GlowEffect(GLAutoDrawable drawable, int width, int height) {
		float tmpVal;
		
		//glow shader
		glowShader = new ShaderProgram(drawable);
		glowShader.setSource(glowShaderSource);
		
		// Concatenating a float yields text such as "800.0", which GLSL reads as a float literal
		// rather than an int.
		tmpVal = width;
		glowShader.addDefine("#define VIEWPORT_WIDTH "+tmpVal);
		tmpVal = height;
		glowShader.addDefine("#define VIEWPORT_HEIGHT "+tmpVal);
		
		glowShader.compile();
		glowShader.unbind();
		
		//blur shader
		blurShader = new ShaderProgram(drawable);
		blurShader.setSource(blurShaderSource);

		tmpVal = width;
		blurShader.addDefine("#define VIEWPORT_WIDTH "+tmpVal);
		tmpVal = height;
		blurShader.addDefine("#define VIEWPORT_HEIGHT "+tmpVal);
		
		// One texel in normalized coordinates, plus blurSpread texels for the axis taps; for
		// height 600, stepY is about 0.001667 and stepYB is 0.005.
		tmpVal = 1f/width;	
		blurShader.addDefine("#define stepX "+tmpVal);
		tmpVal = 1f/height;
		blurShader.addDefine("#define stepY "+tmpVal);
		tmpVal = blurSpread/width;
		blurShader.addDefine("#define stepXB "+tmpVal);
		tmpVal = blurSpread/height;
		blurShader.addDefine("#define stepYB "+tmpVal);
			
		blurShader.compile();
		glowShader.unbind();
		
		// debugHelper exists only when profiling is on; copyFramebuffer dereferences it only under
		// the same flag.
		if(profilingEnabled)
			debugHelper = new GpuTimer((GL2) drawable.getGL());
	}
	
	public void setCenter(float centerX, float centerY) {
		// Or-assignment keeps an earlier unapplied change from being lost when a later call passes
		// the same values again.
		dirty |= (this.centerX != centerX || this.centerY != centerY);
		this.centerX = centerX;
		this.centerY = centerY;
		centerSet = true;
	}
	
	public void setIntensityRadius(float intensity, float radiusX, float radiusY) {
		dirty |= (this.intensity != intensity || this.radiusX != radiusX || this.radiusY != radiusY);
		this.intensity = intensity;
		this.radiusX = radiusX;
		this.radiusY = radiusY;
	}
	
	/**
	 * No dirty flag is needed: the dithered texture is greyscale and the shader multiplies it by
	 * the RED, GREEN and BLUE uniforms.
	 */
	public void setColor(float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
	
	/**
	 * ditherScale is the quantization step of the dithered texture, so changing it forces a
	 * rebuild.
	 */
	public void setDitherScale(float ditherScale) {
		dirty |= (this.ditherScale != ditherScale);
		this.ditherScale = ditherScale;
	}
	
	public void render(GL2 gl, int width, int height) {
		System.out.println("render glow");
		
		// Clearing the flag here and setting it on a resize lets it carry this frame's resize into
		// a following renderBlur and copyFramebuffer.
		sizeChanged = false;
	
		//center on the middle of view if not set
		if(!centerSet) {
			// Integer division: width 801 gives a centre x of 400. Until setCenter is called, this
			// default is recomputed on every call.
			centerX = width/2;
			centerY = height/2;
		}
		
		// Only the glow shader's defines change here. Because viewWidth is updated too,
		// renderBlur's own size comparison won't fire, and it relies on sizeChanged instead.
		if(width != viewWidth || height != viewHeight) {
			String[] tmpArr = { ("#define VIEWPORT_WIDTH " + ((float) width)), ("#define VIEWPORT_HEIGHT " + ((float) height)) };
			glowShader.updateDefines(tmpArr);
			viewWidth = width;
			viewHeight = height;
			sizeChanged = true;
		}
		
		// The CPU texture is sized from viewWidth and viewHeight, already updated above, so a
		// resize produces a texture that matches the new viewport.
		if (dirty || sizeChanged || ditheredTextureId[0] == 0) {
			createDitheredTexture(gl, ditheredTextureId);
		}
		
		gl.glEnable(GL2.GL_STENCIL_TEST);
		// With reference 1 and mask 1, fragments pass only where the stencil's low bit is 1. KEEP
		// leaves the stencil buffer unchanged.
		gl.glStencilFunc(GL2.GL_EQUAL, 1, 1);
		gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
		gl.glShadeModel(GL2.GL_FLAT);
		gl.glColorMask(true, true, true, true);
		
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// One unit equals one pixel with the origin at the bottom left. The quad's eye-space z of
		// -999 lies between the near plane at 1 and the far plane at 1000, so it isn't clipped.
		gl.glOrtho(0, width, 0, height, 1.0, 1000.0);
		
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		
		// Depth test and depth writes are both switched back on at the end, whatever they were
		// before this call.
		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glDepthMask(false);
		gl.glEnable(GL2.GL_BLEND);
		
		//render shader
		glowShader.bind();
		glowShader.setUniform("X0", centerX);
		glowShader.setUniform("Y0", centerY);
		glowShader.setUniform("INTENSITY", intensity);
		glowShader.setUniform("RADIUS_X", radiusX);
		glowShader.setUniform("RADIUS_Y", radiusY);
		glowShader.setUniform("RED", red);
		glowShader.setUniform("GREEN", green);
		glowShader.setUniform("BLUE", blue);
		
		// The rectangle texture is bound on unit 0, matching the sampler uniform value 0.
		if(useDithering) {
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			gl.glEnable(GL2.GL_TEXTURE_2D);
			gl.glBindTexture(GL2.GL_TEXTURE_RECTANGLE_ARB, ditheredTextureId[0]);
			gl.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
			gl.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
			gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
			glowShader.setUniform("ditheredTexture", 0);
			glowShader.setUniform("useDitheredTexture", 1);
		} else {
			glowShader.setUniform("useDitheredTexture", 0);
		}
		
		drawQuad(gl, 0, 0, width, height, 999);
		glowShader.unbind();
		
		
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
		
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glDepthMask(true);
		gl.glDisable(GL2.GL_STENCIL_TEST);
	}
	
	/**
	 * Texture coordinates are given in pixels from 0 to width and height, matching the
	 * unnormalized coordinates of a rectangle texture. z is negated so a positive depth puts the
	 * quad in front of a camera looking down negative z.
	 */
	public void drawQuad(GL2 gl, int x, int y, int width, int height, float z) {
		gl.glBegin(GL2.GL_QUADS);
		gl.glTexCoord2i(0, 0);
		gl.glVertex4f(x, y, -z, 1);
		gl.glTexCoord2i(width, 0);
		gl.glVertex4f(x + width, y, -z, 1);
		gl.glTexCoord2i(width, height);
		gl.glVertex4f(x + width, y + height, -z, 1);
		gl.glTexCoord2i(0, height);
		gl.glVertex4f(x, y + height, -z, 1);
		gl.glEnd();
	}
	
	/**
	 * glCopyTexImage2D reallocates level 0 from the read buffer on every call, so the bound
	 * texture always ends up width by height.
	 */
	public void copyFramebuffer(GL2 gl, int width, int height, int sourceBuffer, int copyTextureNo) {
		if(profilingEnabled) {
			System.out.println(debugHelper);
			debugHelper.start("CopyTex");
		}
		gl.glReadBuffer(sourceBuffer);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, copyTextures[copyTextureNo]);
		
		//check for problems and resize if necessary
		if(width != viewWidth || height != viewHeight || sizeChanged) {
			if(copyTextures[0] != 0) {
				gl.glDeleteTextures(2, copyTextures, 0);
				GraphicMemoryTracker.instance.untrackTexture(copyTextures[0]);
				GraphicMemoryTracker.instance.untrackTexture(copyTextures[1]);
				copyTextureValid[0] = copyTextureValid[1] = false;
			}
			gl.glGenTextures(2, copyTextures, 0);
			viewWidth = width;
			viewHeight = height;
			gl.glBindTexture(GL2.GL_TEXTURE_2D, copyTextures[copyTextureNo]);
		}
		
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		
		gl.glCopyTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, 0, 0, width, height, 0);
		// Registers level 0 of the bound texture once; the flag is reset only when the textures
		// are deleted above.
		if(!copyTextureValid[copyTextureNo]) {
			GraphicMemoryTracker.instance.trackTexture2D(gl, 0, width, height, 4, getClass());
			copyTextureValid[copyTextureNo] = true;
		}
		
		if(profilingEnabled)
			debugHelper.stop();
	}
	
	/**
	 * Copies the back buffer into copyTextures[1], then draws it across the viewport through the
	 * blur shader, so the blurred image replaces the frame wherever the enabled tests pass.
	 */
	public void renderBlur(GL2 gl, int width, int height) {
		// All six defines are rebuilt because the step sizes depend on the viewport. Setting
		// sizeChanged makes copyFramebuffer regenerate its textures.
		if(width != viewWidth || height != viewHeight || sizeChanged) {
			String[] tmpArr = new String[] {
				"#define VIEWPORT_WIDTH "+((float) width),
				"#define VIEWPORT_HEIGHT "+((float) height),
				
				"#define stepX "+(1f/width),
				"#define stepY "+(1f/height),
				"#define stepXB "+(blurSpread/width),
				"#define stepYB "+(blurSpread/ height),
			};
			
			blurShader.updateDefines(tmpArr);
			viewWidth = width;
			viewHeight = height;
			sizeChanged = true;
		}
		
		copyFramebuffer(gl, width, height, MesonGLApplet.BACK_BUFFER, 1);
		
		gl.glShadeModel(GL2.GL_FLAT);
		// Stencil and alpha tests are switched on with whatever functions are currently set;
		// unlike render, this method sets no stencil function.
		gl.glEnable(GL2.GL_STENCIL_TEST);
		gl.glEnable(GL2.GL_BLEND);
		gl.glEnable(GL2.GL_ALPHA_TEST);
		gl.glColorMask(true, true, true, true);
		gl.glDepthMask(false);
		
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrtho(0, width, 0, height, 1.0, 1000.0);
		
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		
		gl.glDisable(GL2.GL_DEPTH_TEST);
		
		float depth = 999;
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, copyTextures[1]);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		gl.glColor4f(1, 1, 1, 1);
		gl.glDisable(GL2.GL_COLOR_MATERIAL);
		gl.glDisable(GL2.GL_LIGHTING);
		
		//render shader
		blurShader.bind();
		blurShader.setUniform("tex", 0);
		drawQuad(gl, 0, 0, width, height, depth);
		blurShader.unbind();	
		
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
		
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glDepthMask(true);
		gl.glShadeModel(GL2.GL_SMOOTH);
		
		// Cleared here, so resize handling spans render followed by renderBlur within one frame.
		sizeChanged = false;
	}
	
	/**
	 * The current read buffer is saved and restored around reading the back buffer. The returned
	 * array has width*height pixels with the top row first.
	 */
	public int[] captureScreen(GL2 gl, int width, int height) {
		int[] ints = new int[width*height];
		int[] activeBuffer = new int[1];
		gl.glGetIntegerv(GL2.GL_READ_BUFFER, activeBuffer, 0);
		gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);
		gl.glReadPixels(0, 0, width, height, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(ints));
		gl.glReadBuffer(activeBuffer[0]);
	
		//flip lines
		int[] tmpB = new int[width];
		// GL rows start at the bottom; swapping row i with row height-1-i turns the image
		// top-down. With height 5, rows 0 and 4 and rows 1 and 3 swap, and row 2 stays.
		for(int i=0; i<height/2; i++) {
			System.arraycopy(ints, i*width, tmpB, 0, width);
			System.arraycopy(ints, (height-i-1)*width, ints, i*width, width);
			System.arraycopy(tmpB, 0, ints, (height-i-1)*width, width); 
		}

		//swap red and blue channels
		for(int i=0; i<ints.length; i++) {
			int tmp = ints[i];
			if(tmp != 0) { //skip empty pixels
				// Keeps the bits under 0xFF00FF00 and exchanges the lowest byte with the third;
				// for example 0x11223344 becomes 0x11443322. Zero pixels would be unchanged
				// anyway.
				ints[i]= (tmp&~0xFF00FF) | (( tmp&0xFF0000 ) >> 16 ) | ( (tmp&0xFF) << 16 ) ;
			}
		}
		return MesonGLApplet.fixEndian(ints, true);
	}
	
	/**
	 * Reads level 0 of copy texture tex; width and height must match the size last copied into it,
	 * because glGetTexImage writes the whole image into the buffer.
	 */
	public int[] readTexture(GL2 gl, int width, int height, int tex) {
		int[] ints = new int[width*height];
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, copyTextures[tex]);
		gl.glGetTexImage(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(ints));
		
		//flip lines
		int[] tmpB = new int[width];
		for(int i=0; i<height/2; i++) {
			System.arraycopy(ints, i*width, tmpB, 0, width);
			System.arraycopy(ints, (height-i-1)*width, ints, i*width, width);
			System.arraycopy(tmpB, 0, ints, (height-i-1)*width, width); 
		}
		//swap red and blue channels
		for(int i=0; i<ints.length; i++) {
			int tmp = ints[i];
			if(tmp != 0) { //skip empty pixels
				ints[i]= (tmp&~0xFF00FF) | (( tmp&0xFF0000 ) >> 16 ) | ( (tmp&0xFF) << 16 ) ;
			}
		}
		
		return MesonGLApplet.fixEndian(ints, true);
	}
	
	/**
	 * Step between quantized levels on the 0–255 scale; 2.5 gives about 102 levels.
	 */
	private float ditherScale=2.5f;
	/**
	 * The three weights sum to one (7/16 + 3/16 + 6/16), so all of each quantization error is
	 * passed on to neighbours.
	 */
	private final float weightRight = 7f/16f;
	private final float weightDownRight = 3f/16f;
	private final float weightDown = 3f/8f;

	/**
	 * Set in createDitheredTexture before gaussian2 reads them.
	 */
	private float falloffX, falloffY;
	
	/**
	 * Returns exp(-(dx²·falloffX + dy²·falloffY)), which is 1 at the centre. With falloffX =
	 * 1.5/radiusX², a point radiusX away along x gives exp(-1.5), about 0.223.
	 */
	private final float gaussian2(int x, int y) {
		float dx = x-centerX;
		float dy = y-centerY;
		return (float) Math.exp(-dx*dx*falloffX-dy*dy*falloffY);
	}
	
	/**
	 * Deletes any old texture, then walks the pixels row by row. Each pixel's
	 * intensity·Gaussian·255 plus its accumulated error is quantized to a multiple of ditherScale
	 * and the remainder is diffused. The result is uploaded as an opaque grey texture of viewWidth
	 * by viewHeight, and dirty is cleared.
	 */
	private final void createDitheredTexture(GL2 gl, int[] texture) {
		if(texture[0] != 0) {
			gl.glDeleteTextures(1, texture, 0);
			GraphicMemoryTracker.instance.untrackTexture( texture[0]);
		}
		
		int width = viewWidth;
		int height= viewHeight;
		float alpha;
		float[] lummapInit = new float[width*height];
		int[] imgarr = new int[width*height];
		
		float colorres = ditherScale;
		float colorres3= 1/colorres;
		// Equals the shader's 1/s2x with s2x = RADIUS_X²/1.5, so the CPU and GPU glows have the
		// same shape.
		falloffX = 1f/ (radiusX*radiusX/1.5f);
		falloffY = 1f/ (radiusY*radiusY/1.5f);	
		int clr=0;
		int lummap;
		int xm1 = width- 1;
		int ym1 = height-1;
		// The loops stop one short of the last row and column so the writes at x+1 and y+1 stay
		// inside the arrays; those edge texels keep the value 0.
		for(int y=0; y<ym1; y++) {
			for(int x=0; x<xm1; x++) {
				alpha = (intensity*gaussian2(x, y)*255f)+lummapInit[y*width+x];
				// With ditherScale 2.5, alpha 101 gives 40.4, truncated to 40, so quantized is 100
				// with error 1. Alpha 102 gives 40.8, rounded up to 41, so quantized is 102.5 with
				// error -0.5. Truncation toward zero plus the ±0.5 checks rounds half away from
				// zero.
				lummap= (int) (alpha*colorres3);
				if((alpha*colorres3) - lummap >= .5f)
					lummap = lummap+1;
				else if((alpha*colorres3) - lummap <= -.5f)
					lummap = lummap-1;
				float quantized = lummap*colorres;
				alpha = alpha-quantized;	
				lummapInit[y*width+x]= quantized;
				
				//diffuse the quantization error to the right and lower neighbours
				lummapInit[y*width+x+1]+=weightRight*alpha;
				lummapInit[(y+1)*width+x+1]+=weightDownRight*alpha;
				lummapInit[(y+1)*width+x]+=weightDown*alpha;
				
				// Clamped because diffused error can push a value outside 0–255. The same byte
				// goes into all three colour channels, so the shader's .x reads it.
				clr = (int) quantized;
				if(clr < 0) clr =0;
				if(clr > 255) clr = 255;
				imgarr[y*width+x] = 0xFF000000| (clr <<16) | (clr <<8) | clr;
			}
		}
			
		//create texture
		gl.glGenTextures(1, texture, 0);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		//bind and setup
		gl.glBindTexture(GL2.GL_TEXTURE_RECTANGLE_ARB, texture[0]);
		gl.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexImage2D(GL2.GL_TEXTURE_RECTANGLE_ARB, 0, GL2.GL_RGBA, width, height, 0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(imgarr));
		GraphicMemoryTracker.instance.trackTexture2D(gl, 0, width, height, 4, getClass());
		dirty = false;
		System.out.println("dithered glow created");
	}
	
	/**
	 * Wraps ints as a width by height ARGB image, encodes it as JPEG and writes it to the named
	 * file. Failures are printed to System.out and errors on close are ignored, so no exception
	 * reaches the caller.
	 */
	public static void saveImage(int width, int height, int[] ints, String name) {
		BufferedImage img=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, width, height, ints, 0, width);
		byte[] bytes = JpegEncoder.encodeScaled(img, 100, 1092, 1f);
		
		FileOutputStream i=null;
		try {
			i=new FileOutputStream(name);
			i.write(bytes);
		} catch(Exception e) {
			e.printStackTrace(System.out);
		} finally {
			if(i != null) {
				try { i.close(); } catch(Exception e) { }
			}
		}
	}
	
	/**
	 * The shader's Gaussian matches INTENSITY times gaussian2, but without the 255 scale or
	 * quantization. With dithering, the texture's first channel replaces it. gl_FragCoord is in
	 * window pixels, matching both X0/Y0 and the rectangle texture's coordinates. The output
	 * colour is multiplied by alpha.
	 */
	public String glowShaderSource = "    #extension GL_ARB_texture_rectangle : enable                               \n    #define VERTEX_SHADER NONE                                                 \n    uniform float INTENSITY;                                                   \n    uniform float X0;                                                          \n    uniform float Y0;                                                          \n    uniform float RED;                                                         \n    uniform float GREEN;                                                       \n    uniform float BLUE;                                                        \n    uniform float RADIUS_X;                                                    \n    uniform float RADIUS_Y;                                                    \n    uniform bool useDitheredTexture;                                           \n    uniform sampler2DRect ditheredTexture;                                     \n    float gaussian( vec2 screenCoord )                                         \n    {                                                                          \n        float s2x = RADIUS_X*RADIUS_X/1.5;                                     \n        float s2y = RADIUS_Y*RADIUS_Y/1.5;                                     \n        float dx = screenCoord.x-X0;                                           \n        float dy = screenCoord.y-Y0;                                           \n        return INTENSITY*exp( -dx*dx/s2x-dy*dy/s2y );                          \n    }                                                                          \n    void main ()                                                               \n    {                                                                          \n        float alpha;                                                           \n        if ( useDitheredTexture )                                              \n           alpha = texture2DRect(ditheredTexture,gl_FragCoord.xy).x;           \n        else                                                                   \n           alpha = gaussian( gl_FragCoord.xy );                                \n        gl_FragColor = vec4( alpha*RED, alpha*GREEN, alpha*BLUE, alpha);       \n    }                                                                          \n";
	
	/**
	 * stepX, stepY, stepXB and stepYB are not declared here; they come from the defines added in
	 * the constructor and renderBlur. Nine samples are averaged with equal weight: the centre,
	 * four diagonal neighbours one texel away, and four axis samples blurSpread texels away.
	 */
	public String blurShaderSource = "    #define VERTEX_SHADER NONE                                                 \n    uniform sampler2D tex;                                                     \n    void main ()                                                               \n    {                                                                          \n        vec2 screenCoord = vec2(gl_FragCoord.x*stepX, gl_FragCoord.y*stepY) ;  \n        vec4 reflectionColor = texture2D( tex, screenCoord);                   \n        reflectionColor += texture2D( tex, screenCoord+vec2(stepX,-stepY));    \n        reflectionColor += texture2D( tex, screenCoord+vec2(-stepX,stepY));    \n        reflectionColor += texture2D( tex, screenCoord+vec2(stepX,stepY));     \n        reflectionColor += texture2D( tex, screenCoord+vec2(-stepX,-stepY));   \n        reflectionColor += texture2D( tex, screenCoord+vec2(0.0,stepYB));      \n        reflectionColor += texture2D( tex, screenCoord+vec2(0.0,-stepYB));     \n        reflectionColor += texture2D( tex, screenCoord+vec2(stepXB,0.0));      \n        reflectionColor += texture2D( tex, screenCoord+vec2(-stepXB,0.0));     \n        reflectionColor /= 9.0;                                                \n        gl_FragColor = reflectionColor;                                        \n    }                                                                          \n";
}
