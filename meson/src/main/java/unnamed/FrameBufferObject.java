package unnamed;

import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL2;

/**
 * Wraps one framebuffer with its color targets (textures, or one multisample renderbuffer when
 * samples >= 1) and a depth attachment. Every call uses the GL context held in gl, which must be
 * current.
 */
public class FrameBufferObject {
	// OpenGL frame buffer object with color and depth attachments
	public boolean debug = false;
	
	private GL2 gl;
	private int colorCount;
	private int width;
	private int height;
	private boolean floatTargets[];

	public int framebufferId;
	private int textureIds[]; //the color targets
	private int drawBufferState[]=new int [1];
	private int depthRenderbufferId;
	private int depthTextureId=-1;
	private int currentTarget = -1;
	private boolean drawing=false;
	private boolean created=false;
	private boolean initialized=false;
	/**
	 * These are used only for float targets. Call setFormat before init, because the textures are
	 * allocated there.
	 */
	private int internalFormat = 34838;// GL_ALPHA32F_ARB, internal format for floating point targets
	private int pixelFormat = gl.GL_ALPHA; // pixel format for floating point targets
	// multisample (anti aliased) rendering
	private int samples;
	private int multisampleColorRenderbufferId;
	/**
	 * Target indices map straight into this table, so they must be below 8 and below colorCount.
	 */
	private final int[] colorAttachments = {gl.GL_COLOR_ATTACHMENT0, gl.GL_COLOR_ATTACHMENT1, gl.GL_COLOR_ATTACHMENT2,
			gl.GL_COLOR_ATTACHMENT3, gl.GL_COLOR_ATTACHMENT4, gl.GL_COLOR_ATTACHMENT5,gl.GL_COLOR_ATTACHMENT6,gl.GL_COLOR_ATTACHMENT7};

	private Object statusMessages[][] = {
	        {"FRAMEBUFFER_COMPLETE", new Integer(GL2.GL_FRAMEBUFFER_COMPLETE)},
	        {"FRAMEBUFFER_INCOMPLETE_ATTACHMENT", new Integer(GL2.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT)},
	        {"FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT", new Integer(GL2.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT)},
	        {"FRAMEBUFFER_INCOMPLETE_DIMENSIONS", new Integer(GL2.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS)},
	        {"FRAMEBUFFER_INCOMPLETE_FORMATS", new Integer(GL2.GL_FRAMEBUFFER_INCOMPLETE_FORMATS)},
	        {"FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER", new Integer(GL2.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER)},
	        {"FRAMEBUFFER_INCOMPLETE_READ_BUFFER", new Integer(GL2.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER)},
	        {"FRAMEBUFFER_UNSUPPORTED", new Integer(GL2.GL_FRAMEBUFFER_UNSUPPORTED)}
	    };
	    
	/**
	 * The multisample path is chosen when samples >= 1. Then init builds renderbuffers only and
	 * creates no color textures.
	 */
	public FrameBufferObject(GL2 gl, int width, int height, int samples )
    {
		this.samples = samples;
		this.gl = gl;
        this.colorCount = 1;
        this.width = width;
        this.height = height;
        this.floatTargets = new boolean [1];
        this.floatTargets[0] = false;
	}
	/**
	 * samples stays 0, so init builds color textures.
	 */
	public FrameBufferObject(GL2 gl, int colorCount, int width, int height, boolean floatTarget)
    {
		this.gl = gl;
        this.colorCount = colorCount;
        this.width = width;
        this.height = height;
        this.floatTargets = new boolean [1];
        this.floatTargets [0] = floatTarget;
    }

    /**
     * init reads floatTargets[c] for every c below colorCount. The array is kept by reference, not
     * copied.
     */
    public FrameBufferObject(GL2 gl, int colorCount, int width, int height, boolean floatTargets[])
    {
        this.gl = gl;
        this.colorCount = colorCount;
        this.width = width;
        this.height = height;
        this.floatTargets=floatTargets;
    }
    
    public int getAttachment(int i)
    {
        return colorAttachments[i];
    }
    
    public int getWidth()
    {
        return width;
    }
    
    public int getHeight()
    {
        return height;
    }
    
    public int getColorCount()
    {
        return this.colorCount;
    }
    
    public void setFormat(int internal, int pixels){
        internalFormat=internal;
        pixelFormat=pixels;
    }
    
    public void init(boolean bound){
    	init(bound,false);
    }
    
    public void init(boolean bound, boolean depthTexture) {
    	init(bound,depthTexture, gl.GL_TEXTURE_2D);
    }
    /**
     * A successful run sets initialized, and later calls return at once. If the status check
     * fails, the new objects are deleted, the flags stay false and the default framebuffer is
     * bound, so the next bind or renderTo call runs init again with new object names.
     */
    public void init(boolean bound, boolean depthTexture, int TEXTURE_TYPE) {
   	

		if (initialized) {
			return;
		} else {
			if (debug) {
				System.out.println("MesonGL_FrameBufferObject init w=" + width + " h=" + height);
			}
		}
		
		// The framebuffer, renderbuffer, and texture object names
		int[] ids = new int [1];
		
		// create a framebuffer object
		gl.glGenFramebuffers(1, ids, 0);
		framebufferId = ids [0];
		gl.glBindFramebuffer(gl.GL_FRAMEBUFFER, framebufferId);
		if (debug) {
			System.out.println(" FRAMEBUFFER ID=" + framebufferId);
		}

		// Color goes to one RGBA8 renderbuffer and depth to a combined depth24/stencil8
		// renderbuffer. colorCount, depthTexture and TEXTURE_TYPE are ignored here, and textureIds
		// stays null.
		if (samples >= 1) {
			// first the color attachment 0

			gl.glGenRenderbuffers(1, ids, 0);
			multisampleColorRenderbufferId = ids[0];

			gl.glBindRenderbuffer(gl.GL_RENDERBUFFER, multisampleColorRenderbufferId);
			gl.glRenderbufferStorageMultisample(gl.GL_RENDERBUFFER, samples, GL2.GL_RGBA8, this.width, this.height);
			
			// attach the renderbuffer to color attachment point
			gl.glFramebufferRenderbuffer(gl.GL_FRAMEBUFFER, gl.GL_COLOR_ATTACHMENT0, gl.GL_RENDERBUFFER, multisampleColorRenderbufferId);

			// create a renderbuffer object to store depth info
			gl.glGenRenderbuffers(1, ids, 0);
			depthRenderbufferId = ids[0];
			gl.glBindRenderbuffer(gl.GL_RENDERBUFFER, depthRenderbufferId);
			gl.glRenderbufferStorageMultisample(gl.GL_RENDERBUFFER, samples, gl.GL_DEPTH24_STENCIL8, this.width, this.height);

			// attach the renderbuffer to depth attachment point
			gl.glFramebufferRenderbuffer(gl.GL_FRAMEBUFFER, gl.GL_DEPTH_STENCIL_ATTACHMENT, gl.GL_RENDERBUFFER, depthRenderbufferId);
			
		}else {
			
			
			
			// create a color texture
			if (colorCount > 0) {
				textureIds = new int[colorCount];
				gl.glGenTextures(colorCount, textureIds, 0);
				for (int c = 0; c < colorCount; c++) {
					gl.glBindTexture(TEXTURE_TYPE, textureIds[c]);
					if (debug) {
						System.out.println("glBindTexture=" + textureIds[c] + " FLOAT=" + floatTargets[c]);
					}
					// Float targets use nearest filtering and the formats from setFormat. Other
					// targets use linear filtering with RGBA8.
					if (floatTargets[c]) {
						// If the level parameter is non-zero, the error INVALID_VALUE is generated.
						// If an attempt is made to call this function with no texture bound, the error INVALID_OPERATION is generated.
						gl.glTexParameteri(TEXTURE_TYPE, gl.GL_TEXTURE_MIN_FILTER, gl.GL_NEAREST);
						gl.glTexParameteri(TEXTURE_TYPE, gl.GL_TEXTURE_MAG_FILTER, gl.GL_NEAREST);
						gl.glTexImage2D(TEXTURE_TYPE, 0, internalFormat, width, height, 0, pixelFormat, gl.GL_FLOAT, null);
						
						GraphicMemoryTracker.instance.trackTexture2D(gl, 0,width,height,4,getClass());
					}
					else {
						gl.glTexParameteri(TEXTURE_TYPE, gl.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR);
						gl.glTexParameteri(TEXTURE_TYPE, gl.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR);
						gl.glTexImage2D(TEXTURE_TYPE, 0, gl.GL_RGBA8, width, height, 0, gl.GL_RGBA, gl.GL_UNSIGNED_BYTE, null);
						
						GraphicMemoryTracker.instance.trackTexture2D(gl, 0, width,height,4,getClass());
					}
					// Texture c always goes to COLOR_ATTACHMENTc, so target index and attachment
					// index match.
					gl.glFramebufferTexture2D(gl.GL_FRAMEBUFFER, colorAttachments[c], TEXTURE_TYPE, textureIds[c], 0);
				}
				
			}
			// Without a depth texture, depthTextureId stays -1. The renderTo methods use that to
			// choose which depth attachment to re-attach.
			if (depthTexture) {
				gl.glGenTextures(1, ids, 0);
				depthTextureId = ids[0];
				gl.glBindTexture(gl.GL_TEXTURE_2D, depthTextureId);
				System.out.println("depthBufferTexID=" + depthTextureId);
				System.out.println("glBindTexture=" + depthTextureId);
				gl.glTexParameteri(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR);
				gl.glTexParameteri(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR);
				// We need GL_DEPTH_COMPONENT here because it's a depth texture
				gl.glTexImage2D(gl.GL_TEXTURE_2D, 0, gl.GL_DEPTH_COMPONENT24, width, height, 0, gl.GL_DEPTH_COMPONENT, gl.GL_FLOAT, null);
				
				GraphicMemoryTracker.instance.trackTexture2D(gl, 0, width,height,4,getClass());
				gl.glFramebufferTexture2D(gl.GL_FRAMEBUFFER, gl.GL_DEPTH_ATTACHMENT, gl.GL_TEXTURE_2D, depthTextureId, 0);

			} else {
				// create a renderbuffer object to store depth info
				gl.glGenRenderbuffers(1, ids, 0);
				depthRenderbufferId = ids[0];
				gl.glBindRenderbuffer(gl.GL_RENDERBUFFER, depthRenderbufferId);
				gl.glRenderbufferStorage(gl.GL_RENDERBUFFER, gl.GL_DEPTH_COMPONENT24, width, height);
				// attach the renderbuffer to depth attachment point
				gl.glFramebufferRenderbuffer(gl.GL_FRAMEBUFFER, gl.GL_DEPTH_ATTACHMENT, gl.GL_RENDERBUFFER, depthRenderbufferId);
			}
		}
		// check FBO status
		int status = gl.glCheckFramebufferStatus(gl.GL_FRAMEBUFFER);
		// Only the codes in statusMessages stop init. Any other incomplete code still falls
		// through and marks the object created.
		if(status != gl.GL_FRAMEBUFFER_COMPLETE){
			for (int a = 0; a < statusMessages.length; a++){
				if (status == ((Integer) statusMessages[a][1]).intValue()){
					String erro = "FrameBufferObject exception " + (String) statusMessages[a][0];
					System.err.println(erro);
					System.out.println(erro);
					created = true;
					dispose(gl);
					return;
				}
			}	
		}
		created = true;
		initialized = true;
        // unbind
		if(!bound)gl.glBindFramebuffer(gl.GL_FRAMEBUFFER, 0);

    }
	public void bind(GL2 gl){
		if (debug) {
			System.out.println("MesonGL_FrameBufferObject renderRenderobject ");
		}
		if (!initialized) {
			init(true);
		}
		gl.glBindFramebuffer(gl.GL_FRAMEBUFFER, framebufferId);
		gl.glViewport(0, 0, width, height);
	}
	public void blitToScreen(GL2 gl,int prevFramebuferID){
		
		// Binding GL_FRAMEBUFFER sets both draw and read targets, so the read binding has to be
		// set after it.
		if (MesonGLApplet.FAST_BLIT) {
			System.out.println("gl.getDefaultDrawFramebuffer()=" + gl.getDefaultDrawFramebuffer());
			gl.glBindFramebuffer(gl.GL_FRAMEBUFFER, gl.getDefaultDrawFramebuffer());
			gl.glBindFramebuffer(gl.GL_READ_FRAMEBUFFER, framebufferId);
			gl.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,gl.GL_COLOR_BUFFER_BIT,gl.GL_NEAREST);
		}
		else {
			gl.glBindFramebuffer(gl.GL_DRAW_FRAMEBUFFER, prevFramebuferID);// screen:0
			gl.glBindFramebuffer(gl.GL_READ_FRAMEBUFFER, framebufferId);
			gl.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,gl.GL_COLOR_BUFFER_BIT,gl.GL_NEAREST);
		}
		// Both bindings end at 0 whatever prevFramebuferID was.
		gl.glBindFramebuffer(gl.GL_READ_FRAMEBUFFER, 0);
		gl.glBindFramebuffer(gl.GL_DRAW_FRAMEBUFFER, 0);
}
	public void renderTo(int i) {
		renderToTexture(i,true);
	}

	/**
	 * The current draw buffer is saved before anything is bound, so reset can restore it. On the
	 * first call init(true) attaches all targets and leaves them bound. Later calls re-attach
	 * target i as GL_TEXTURE_2D, whatever TEXTURE_TYPE init used.
	 */
	public void renderToTexture(int i,boolean clear) {

		if (debug) {
			System.out.println("MesonGL_FrameBufferObject renderTotexture " + i);
		}
		if (MesonApplet.restoreDrawBuffer) {
			gl.glGetIntegerv(gl.GL_DRAW_BUFFER, drawBufferState, 0);// previous state of glDrawBuffer
		}
		if (!initialized) {
			this.init(true);
			gl.glViewport(0, 0, width, height);
		} else {
			// select the framebuffer to render to
			gl.glBindFramebuffer(gl.GL_FRAMEBUFFER, framebufferId);
			// Select the color attachment we will use. If you have more than 1
			// then you have to tell it here.
			if (colorCount > 0 && textureIds != null) {
				gl.glFramebufferTexture2D(gl.GL_FRAMEBUFFER, colorAttachments[i], gl.GL_TEXTURE_2D, textureIds[i], 0);
			}
			// Attach the depth buffer when changing the open texture
			// You only really need this if you have a depth buffer
			if (depthTextureId != -1) {
				gl.glFramebufferTexture2D(gl.GL_FRAMEBUFFER, gl.GL_DEPTH_ATTACHMENT, gl.GL_TEXTURE_2D, depthTextureId, 0);
			} else {
				gl.glFramebufferRenderbuffer(gl.GL_FRAMEBUFFER, gl.GL_DEPTH_ATTACHMENT, gl.GL_RENDERBUFFER,depthRenderbufferId);
			}
			gl.glViewport(0, 0, width, height);

		}
		// Tell the GPU which attachment to draw to.
		gl.glDrawBuffer(colorAttachments[i]);
		currentTarget = i;
		drawing = true;
		if (clear) {
			if (colorCount > 0) {
				// With no color targets, only depth is cleared.
				gl.glClear(gl.GL_COLOR_BUFFER_BIT | gl.GL_DEPTH_BUFFER_BIT);
			} else {
				gl.glClear(gl.GL_DEPTH_BUFFER_BIT);
			}
		}

	}

	/**
	 * Draws into targets i and j at once. Both indices must be valid; the debug line also reads
	 * textureIds, which needs the texture path.
	 */
	public void renderToTextures(int i, boolean clear, int j, boolean clearb) {

		if (debug) {
			System.out.println((long) HighResTimer.elapsedMicros() + " MesonGL_FrameBufferObject renderTotextures " + i + " " + j + " texIDs " + textureIds[i] + " "
					+ textureIds[j]);
		}
		if (MesonApplet.restoreDrawBuffer) {
			gl.glGetIntegerv(gl.GL_DRAW_BUFFER, drawBufferState, 0);// previous state of glDrawBuffer
		}
		if (!initialized) {
			this.init(true);// keep it bound
		} else {
			// select the framebuffer to render to
			gl.glBindFramebuffer(gl.GL_FRAMEBUFFER, framebufferId);
			// Select the color attachment we will use. If you have more than 1
			// then you have to tell it here.
			if (colorCount > 0 && textureIds != null) {
				gl.glFramebufferTexture2D(gl.GL_FRAMEBUFFER, colorAttachments[i], gl.GL_TEXTURE_2D, textureIds[i], 0);
				gl.glFramebufferTexture2D(gl.GL_FRAMEBUFFER, colorAttachments[j], gl.GL_TEXTURE_2D, textureIds[j], 0);
			}
			// Attach the depth buffer when changing the open texture
			// You only really need this if you have a depth buffer
			if (depthTextureId != -1) {
				gl.glFramebufferTexture2D(gl.GL_FRAMEBUFFER, gl.GL_DEPTH_ATTACHMENT, gl.GL_TEXTURE_2D, depthTextureId, 0);
			} else {
				gl.glFramebufferRenderbuffer(gl.GL_FRAMEBUFFER, gl.GL_DEPTH_ATTACHMENT, gl.GL_RENDERBUFFER,
						depthRenderbufferId);
			}

		}
		currentTarget = i;

		int buff[] = { colorAttachments[i], colorAttachments[j] };
		drawing = true;
		if (clear && clearb) {
			gl.glDrawBuffers(2, buff, 0);
			if (colorCount > 0) {
				gl.glClear(gl.GL_COLOR_BUFFER_BIT | gl.GL_DEPTH_BUFFER_BIT);
			} else {
				gl.glClear(gl.GL_DEPTH_BUFFER_BIT);
			}

		} else {
			// When only one flag is set, only that attachment gets the color clear, along with
			// depth. With neither flag set, the clear hits whatever draw buffer was active before.
			// Both buffers are enabled for drawing afterwards.
			if (clear) {
				gl.glDrawBuffer(colorAttachments[i]);
			}
			if (clearb) {
				gl.glDrawBuffer(colorAttachments[j]);
			}

			gl.glClear(gl.GL_COLOR_BUFFER_BIT | gl.GL_DEPTH_BUFFER_BIT);
			// finally bind the drawbuffers to render the scene to the 2
			// textures
			gl.glDrawBuffers( 2, buff, 0);
		}

	}

	/**
	 * Returns -1 until init has succeeded.
	 */
	public int getTextureId(int i) {
		if (!created)
			return -1;
		return textureIds[i];
	}
	public int getDepthTextureId(){
		if (!created)
			return -1;
		return depthTextureId;
	}

	/**
	 * Reads from whichever framebuffer is bound for reading; this method binds none. The previous
	 * read buffer is restored afterwards.
	 */
	public int[] readIntPixels( int colorAttachment) {

		int pixels[] = new int [width * height];
		int previousFB[] = new int [1];
		gl.glGetIntegerv(gl.GL_READ_BUFFER, previousFB, 0);// 3074
		gl.glReadBuffer(colorAttachments[colorAttachment]);
		gl.glReadPixels(0, 0, width, height, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
		gl.glReadBuffer(previousFB[0]);

		// One-row scratch buffer. The loop runs height/2 times, so with height 5 rows 0↔4 and 1↔3
		// swap and row 2 stays. This turns GL's bottom-left origin into top-down rows.
		int pixelsY[] = new int [width];

		// flip vertically the resulting pixels rather than inside the shader
		for (int i = 0; i < height / 2; i++) {
			// Save values in buffer

			System.arraycopy(pixels, i * width, pixelsY, 0, width);
			System.arraycopy(pixels, (height - i - 1) * width, pixels, i * width, width);
			System.arraycopy(pixelsY, 0, pixels, (height - i - 1) * width, width);

		}
		// swap the red and blue channels
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			if (p != 0) {
				// Swaps bits 16-23 with bits 0-7, e.g. 0x11223344 becomes 0x11443322. Zero pixels
				// are skipped because they are unchanged by the swap.
				pixels[i] = (p & 0xFF00FF00) | ((0x00FF0000 & p) >> 16) | ((0x000000FF & p) << 16);
			}
		}
		return MesonGLApplet.fixEndian(pixels, true);

	}

	/**
	 * Returns one float per pixel, using GL_LUMINANCE. glFinish makes pending rendering complete
	 * before the read.
	 */
	public float [] readFloatPixels( int colorAttachment) {
		if (!created)
			return null;
		float pixels[] =new float [width * height];
		int previousFB[] =new int [1];
		gl.glGetIntegerv(gl.GL_READ_BUFFER, previousFB, 0);// 3074
		gl.glFinish();
		gl.glReadBuffer(colorAttachments[colorAttachment]);
		gl.glReadPixels(0, 0, width, height, gl.GL_LUMINANCE, gl.GL_FLOAT, FloatBuffer.wrap(pixels));
		gl.glReadBuffer(previousFB[0]);
		return pixels;
	}
	/**
	 * Copies a width x height region into level 0 of textureID at 0,0. That texture must already
	 * have storage at least that large. It is left bound on unit 0.
	 */
	public void copyAttachmentToTexture ( int colorAttachment,int textureID){
		if (!created)
			return ;
		int previousFB[] = new int[1];
		gl.glGetIntegerv(gl.GL_READ_BUFFER, previousFB, 0);// 3074
		gl.glFinish();
		gl.glActiveTexture(gl.GL_TEXTURE0);
		gl.glEnable(gl.GL_TEXTURE_2D);// in case it was disabled , prepare it to
		// the binding fo the texture and the copy
		// source
		gl.glReadBuffer(colorAttachments[colorAttachment]);
		// For GL to target a particular texture, this texture must be bound to the
		// current texture target.
		gl.glBindTexture(gl.GL_TEXTURE_2D, textureID);
		gl.glCopyTexSubImage2D(gl.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
		gl.glReadBuffer(previousFB[0]);
		gl.glEnable(gl.GL_TEXTURE_2D);
	}
	public float[]  copyBackBufferToTexture(int textureID){
		if (!created)
			return null;
		float pixels[] =new float [width * height];
		int previousFB[] =new int [1];
		gl.glGetIntegerv(gl.GL_READ_BUFFER, previousFB, 0);// 3074
		gl.glFinish();
		gl.glReadBuffer(gl.GL_BACK);
		gl.glEnable(gl.GL_TEXTURE_2D);// in case it was disabled , prepare it to
										// the binding fo the texture and the copy
										// source
		// For GL to target a particular texture, this texture must be bound to the
		// current texture target.
		gl.glBindTexture(gl.GL_TEXTURE_2D, textureID);
		gl.glCopyTexSubImage2D(gl.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
		gl.glReadBuffer(previousFB[0]);
		return pixels;
	}

	/**
	 * Reads depth from the framebuffer currently bound for reading, as floats.
	 */
	public float [] readDepthPixels() {
		if (!created)
			return null;
		float[] floats = new float[width * height];
		int previousFB[] = new int[1];
		gl.glGetIntegerv(gl.GL_READ_BUFFER, previousFB, 0);// 3074
		gl.glFinish();
		gl.glReadPixels(0, 0, width, height, gl.GL_DEPTH_COMPONENT, gl.GL_FLOAT, FloatBuffer.wrap(floats));
		gl.glReadBuffer(previousFB[0]);
		return floats;
	}

	/**
	 * Allocates a zero-filled RGBA8 texture of the current size. It is not added to textureIds, so
	 * dispose does not delete it; the caller owns it.
	 */
	public int createTexture() {
        int[] ids=new int[1];
		// create a texture object
		gl.glGenTextures(1, ids, 0);
		int textureId = ids[0];
		gl.glBindTexture(gl.GL_TEXTURE_2D, textureId);
		gl.glTexParameteri(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR);
		gl.glTexParameteri(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR);
		int zeroPixels[]= new int[width * height];
		gl.glTexImage2D(gl.GL_TEXTURE_2D, 0, gl.GL_RGBA8, width, height, 0, gl.GL_RGBA, gl.GL_UNSIGNED_BYTE,
				IntBuffer.wrap(zeroPixels));

		GraphicMemoryTracker.instance.trackTexture2D(gl, 0, width,height,4,getClass());

		return textureId;

	}


	/**
	 * Restores the draw buffer saved by the last renderTo call when restoreDrawBuffer is set,
	 * otherwise GL_BACK.
	 */
	public void reset() {
		if (debug) {
			System.out.println("MesonGL_FrameBufferObject reset");
		}
		gl.glBindFramebuffer(gl.GL_FRAMEBUFFER, 0);
		currentTarget = -1;
		drawing=false;
		if (MesonApplet.restoreDrawBuffer) {
			gl.glDrawBuffer(drawBufferState[0]);
		} else {
			gl.glDrawBuffer(gl.GL_BACK);
		}
	}
	public void resize(int w,int h){
		dispose(gl);
		width = w;
		height = h ;
        // Init buffers
		init(false);
	}
	/**
	 * Does nothing before creation. Color textures are detached before they are deleted, and it
	 * ends with the default framebuffer bound.
	 */
	public void dispose(GL2 gl){
		if (!created)
			return;
		if(drawing)reset();
		gl.glBindFramebuffer(gl.GL_FRAMEBUFFER, framebufferId);
		gl.glDeleteRenderbuffers(1, new int[] {depthRenderbufferId}, 0);
		if (samples >= 1) gl.glDeleteRenderbuffers(1, new int[] {multisampleColorRenderbufferId}, 0);
		if (depthTextureId != -1) {
			gl.glDeleteTextures(1, new int[] {depthTextureId}, 0);
			GraphicMemoryTracker.instance.untrackTexture(depthTextureId);
			depthTextureId = -1;
		}
         for (int c = 0; c < colorCount; c++) {
		gl.glFramebufferTexture2D(gl.GL_FRAMEBUFFER, colorAttachments[c], gl.GL_TEXTURE_2D, 0, 0);
         }
		// delete the textures
		if (textureIds != null) {
		gl.glDeleteTextures(colorCount, textureIds, 0);
		for(int n=0;n<colorCount;n++){
			GraphicMemoryTracker.instance.untrackTexture(textureIds[n]);
		}
		}
		// delete framebuffers
		gl.glDeleteFramebuffers(1, new int[] {framebufferId}, 0);
        // To visualize the result, do not bind any FBO to switch back to
        // normal rendering.
        // Otherwise, all glDraw* functions will be no-op.
        reset();
        created = false;
        initialized = false;
	}
}
