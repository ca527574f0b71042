package com.brivorio.meson.gl;
import com.brivorio.compress.video.BufferObjects;
import com.brivorio.meson.FastHashtable;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.scene.MesonScene;
import java.awt.Dimension;
import java.util.Vector;
import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.awt.GLCanvas;

import unnamed.DefaultPostShader;
import unnamed.FrameBufferObject;
import unnamed.GLRenderContext;
import unnamed.GpuTimer;
import unnamed.IntMapper;
import unnamed.PdfViewer;
import unnamed.PresentationSettings;
import unnamed.ProjectorView;
import unnamed.RenderBatch;
import unnamed.ShaderProgram;
import unnamed.TextureCache;
import unnamed.Displayable;
import unnamed.TransitionTarget;

public class MesonGLApplet extends MesonApplet
			implements
				PresentationSettings,
				GLEventListener,
				RasterGLHook,
				Displayable, TransitionTarget{
	
	private static String cachedRendererName = null;
	
	public boolean SIMULATE_SECOND_GEN_VOSK = false;
	static public boolean USE_SHADER_2D = false;
	private static boolean initialized = false;

	public static DefaultPostShader shader2D;  
  private static FrameBufferObject renderState;
	private static boolean freezeMode = false;
	private Vector pendingRasters = new Vector();
	private static boolean autoRefresh = true;
	private static boolean debugMode = false;
	private static boolean debugTimingEnabled = true;
	public static boolean USE_LEPTON_SHADER = false;
	public static boolean ALLOW_FAST_RENDERING = false;
	private static GLRenderContext presentationHelper;
	private boolean resized = false;
	private static boolean debugOverlayEnabled = true;
	private GLAutoDrawable drawable;
	private FrameBufferObject bgShader;
	private FrameBufferObject backgroundProgram;
	private FrameBufferObject[] captureTargets = new FrameBufferObject[2];
	private boolean gammaPending = false;
	private GLContext glContext;
	public static int BACK_BUFFER = GL.GL_BACK;
	private PdfViewer inputBlocker;
	private int backBufferTexture;
	public static boolean REFLECTION_BLUR = true;
	public static boolean USE_SECONDARY_MONITOR = true;
	private MesonGLWhiteboard whiteboard2;
	private ProjectorView projector;
	public static boolean REUSE_TEXTURES = true;
	public static boolean DEPTH_PEELING = true;
	public static boolean DEPTH_PEELING_NOT_SUPPORTED = false;
	public static boolean G80_GPU = false;
	public static boolean SEPARATE_GAMMA_SHADER = true;
	public String glVendor;
	public boolean isNvidia;
	public boolean isAti;
	public boolean hardwareMipmaps;
	public String glRenderer;
	public String glVersion;
	public boolean needsRebuild = false;
	public boolean fastShadowRequested = false;
	public boolean floorTextured = false;
	private float lastFloorAlpha = -1.0f;
	private int[] cachedIndices;
	public float floorNormalY = 1.0f;
	public boolean enableShader = true;
	public boolean generateMipmaps = false;
	public boolean optionalPass = false;
	public boolean optionalPassDone = false;
	private GpuTimer gpuTimer;
	private double renderTime;
	private double renderTimeAverage;
	private int frameCounter;
	private boolean hasPixelAlphaFlag;
	private boolean ready2;
	private static float[][] lookupTables = new float[10][256];
	public String fragmentShaderPath = "";
	public String envmapFilename = "";
	public GLAutoDrawable saveDrawable;
	public GLCanvas canvas;
	public FastVector renderQueue = new FastVector(128, 128);
	public int displayItemCount;
	public FastVector betaPasses = new FastVector(8, 8);
	public int maxTextureSize = 65536;
	public int maxSize = 65536;
	public int limitTextureSize = 0;
	public boolean asyncEnabled = false;
	public boolean allowSmallTextures = true;
	public boolean allowResizing = true;
	public static float[][] colorTables;
	public ShaderProgram glslShader;
	private ShaderProgram secondaryShader;
	private boolean secondaryShaderLoaded;
	private ShaderProgram blurShader;
	private float[] floatBuffer;
	private boolean glInitialized = false;
	public FastHashtable resourceTable = new FastHashtable(7919);
	public FastVector deferredCommands = new FastVector(1024, 1024);

	public int captureFrame(final GL2 gl,final int num,final int desiredWidth,final int desiredHeight) {
		int result=-1;
		// num picks one of the two capture slots, so it must be 0 or 1. The target is created on
		// first use and recreated when its size differs from the desired size.
		if (captureTargets[num]==null) {
			captureTargets[num]=new FrameBufferObject(gl,1,getWidth(),getHeight(), false);
			captureTargets[num].init(false,false,34037);
		} else if ((captureTargets[num].getWidth()!=desiredWidth)||(captureTargets[num].getHeight()!=desiredHeight)) {
			captureTargets[num].dispose(gl);
			captureTargets[num]=new FrameBufferObject(gl,1,getWidth(),getHeight(),false);
			captureTargets[num].init(false,false,34037);
		}
		bgShader.blitToScreen(gl,captureTargets[num].framebufferId);
		result=captureTargets[num].getTextureId(0);
		return result;
	}

	private final void renderBackBuffer(final GL2 gl) {  
    renderTexture(gl,backBufferTexture);
  }
	
	private final void renderTexture(GL2 gl,int texture) {
		renderTextureRotated(gl,texture,this.screenRotation);
	}

	private final void renderTextureRotated(GL2 gl,int texture,double rotation) {
		// The helper is static and created on first use, so every instance shares it.
		if (presentationHelper==null) presentationHelper=new GLRenderContext(this,saveDrawable,canvas);
		presentationHelper.begin2DRotated(getWidth(),getHeight(), rotation); 
		gl.glActiveTexture(GL.GL_TEXTURE0);
    gl.glEnable(GL.GL_TEXTURE_2D);   
    gl.glBindTexture(GL.GL_TEXTURE_2D, texture);  
    gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);  
    gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
    gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);  
    gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
    // The GLSL program is switched off so that the textured quad is drawn with the fixed pipeline.
    if (glslShader!=null) {
    	glslShader.disable();
    }
	  presentationHelper.drawTexturedRect(gl,0,0,getWidth(),getHeight()); 
    presentationHelper.end2D();
	}

  public void clearStencilBuffer(final GL2 gl,boolean force) {  
  	gl.glEnable(GL2.GL_STENCIL_TEST); 
  	// cameraMode and drawCount hold the size at the last clear. The stencil is cleared to 1 only
  	// when forced or when the size changed, but the stencil test is always enabled.
  	if (force||(cameraMode!=getWidth())||(drawCount!=getHeight())) {
  		gl.glClearStencil(1);
    	gl.glClear(GL2.GL_STENCIL_BUFFER_BIT); //clear stencil buffer  
    	cameraMode=getWidth();
    	drawCount=getHeight();
  	}
  
	}
  
	public int drawCount;

	public void display(final MesonRaster raster,final float offsetX1,final float offsetY1,final float rotation,final float scale, final float alpha,final int attribs,final MesonRaster colorBuffer,final boolean forceCopy, final int[] lightEditMask) {
		// In static mode, sprites are dropped until initialization has happened.
		if (staticMode&&!initialized) return;
		SpriteDraw newItem;
		// Queue entries are reused between frames. displayItemCount counts the live entries, and
		// those beyond it stay allocated for later frames.
		if (displayItemCount<renderQueue.size()) {
			 newItem=(SpriteDraw)renderQueue.get(displayItemCount);
		} else { 
			newItem=new SpriteDraw();
			renderQueue.add(newItem);
		}
		newItem.set(raster,offsetX1,offsetY1,rotation,scale,alpha,attribs,colorBuffer,forceCopy,lightEditMask);
		++displayItemCount;
	}

	public void release(final MesonRaster raster) {
		final String instance=raster.getInst();
		final RasterTexture candidate=(RasterTexture)resourceTable.get(instance);
		if (candidate!=null) {
			// Dropping the entry makes the next bind upload the raster again; the old texture is
			// queued in deferredCommands rather than released here.
			resourceTable.remove(instance);
			deferredCommands.add(candidate);
		}
	}

	public int display(final MesonScene caller,final MesonRaster raster,final int canvasIndex,final int[] bounds,final int boundsCount,final RenderBatch renderList,boolean flush,final float rotY,MesonRaster followingRaster,float overlay,float[] textureLUT, int glossAlpha, final String frustumColor,double frustumIntensity,double distanceNearFloat,int shadowFlags,double floorReflectionBrightness,double floorUltraBrightness, FastVector glow) {
  	// A flush releases the frame's resources before this batch is set up or updated.
  	if (flush) releaseFrameResources();
  	setFloorReflectionColor(frustumColor);
  	setFloorReflectionFadeRange((float)frustumIntensity,(float)distanceNearFloat);
  	this.setShaderShadowAlpha((float)floorReflectionBrightness);
  	this.setShaderFloorAlpha((float)floorUltraBrightness);
  	this.setGlow(glow);
  	// Shadow flags use bits 1, 2 and 4; they are not applied while a rebuild is pending.
  	if (!this.needsRebuild) setShadows((shadowFlags&1)!=0,(shadowFlags&2)!=0,(shadowFlags&4)!=0);
  	// Keeps one BatchState per raster, matched by identity. An existing one is updated, and only
  	// an unknown raster gets a new state.
  	for (int s=0;s<betaPasses.size();s++) {
  		final BatchState m=(BatchState)betaPasses.get(s);
  		if (m.raster==raster) return m.update(renderList,canvasIndex,bounds,boundsCount,rotY,followingRaster,overlay,textureLUT,glossAlpha);
  	}
  	final BatchState m=new BatchState();
  	betaPasses.add(m);
		return m.setup(caller,raster,canvasIndex,bounds,boundsCount,renderList,rotY,followingRaster,overlay,textureLUT,glossAlpha);
	}

	public void undisplay(final MesonRaster raster) {
  	for (int s=0;s<betaPasses.size();s++) {
  		final BatchState m=(BatchState)betaPasses.get(s);
  		if (m.raster==raster) {
  			// Only the first match is removed; the break also keeps the loop from skipping the
  			// element shifted into slot s.
  			betaPasses.remove(s);
  			break;
  		}
  	}
	}

	public void displayChanged(final GLAutoDrawable arg0,final boolean arg1,final boolean arg2) {
	// we ignore that for now
	}
	
  /**
   * Control the size of textures allocated, regardless of the maximum
   * the hardware reports. It is applied when the GL context is initialized.
   * 
   * @param size the largest texture size, or 0 for no limit
   */
  public void setLimitTextureSize(int size) {
    limitTextureSize=size;
  }

	public void init(final GLAutoDrawable drawable) {
		final GL2 gl=(GL2)drawable.getGL();
		// vendor, renderer and version are queried only once
		if (glVendor==null) {
			this.glVendor=gl.glGetString(GL.GL_VENDOR);
			// Vendor flags and the hardware profile are decided once, on the first init; later
			// inits reuse them.
			isAti=glVendor.toUpperCase().startsWith("ATI")||glVendor.toUpperCase().startsWith("AMD");
			isNvidia=glVendor.toUpperCase().startsWith("NVIDIA");
			hardwareMipmaps=(glVendor.toUpperCase().indexOf("INTEL")!=-1)||(glVendor.toUpperCase().indexOf("TUNGSTEN")!=-1);
			if (isAti||hardwareMipmaps) MesonGLApplet.REFLECTION_BLUR=false;
			this.glRenderer=gl.glGetString(GL.GL_RENDERER);
			if (glRenderer.indexOf("Intel(R) Ivybridge Mobile")!=-1) {
				MesonApplet.secondGenHardware=true;
				SIMULATE_SECOND_GEN_VOSK=false;
			} else if (SIMULATE_SECOND_GEN_VOSK) {
				MesonApplet.secondGenHardware=true;
				System.err.println("*** Simulate vOSK-MT");
			}
			if (MesonApplet.secondGenHardware) {
				USE_LEPTON_SHADER=true;
				ALLOW_FAST_RENDERING=true;
				USE_SHADER_2D=true;
				shader2D=new DefaultPostShader(drawable);
				shader2D.load();
				fragmentShaderPath="shaders/LeptonShader.glsl"; 
			}
			if (MesonApplet.secondGenHardware) {
				MesonScene.forceBetaPass=true;
				MesonScene.useAcceleration=true;
				MesonScene.geometryAcceleration=true;
				MesonGLApplet.DEPTH_PEELING=false;
				System.err.println("Geometry Accelerated Alpha Sort enabled");
			}
			this.glVersion=gl.glGetString(GL.GL_VERSION);
		}
		gl.glClearColor(0.0f,0.0f,0.0f,1.0f);
		// With a shared context the front buffer is not cleared and the swap interval is left
		// alone.
		if (!sharedContext) {
			gl.glDrawBuffer(GL.GL_FRONT);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		}
		gl.glDrawBuffer(BACK_BUFFER);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		gl.glBlendFunc(GL.GL_ONE,GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL.GL_BLEND);
		gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT,GL.GL_NICEST);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL,GL2.GL_SEPARATE_SPECULAR_COLOR);
		if (!sharedContext) {
			// Async mode sets a swap interval of 0 so swaps do not wait for vertical sync;
			// otherwise it is 1.
			gl.setSwapInterval(asyncEnabled?0:1);
			if (drawable!=this.drawable) {
				this.saveDrawable=drawable;
			}
		}
		final String version=gl.glGetString(GL.GL_VERSION);
		System.err.print("OpenGL Version "+version);
		final String vendor=gl.glGetString(GL.GL_RENDERER);
		System.err.println(" - "+vendor);
		BufferObjects.setContext(gl);
		if (!enableShader) USE_SECONDARY_MONITOR=false;
		G80_GPU=false;
		if (enableShader&&(saveDrawable!=null)&&(saveDrawable.getGL()!=null)) {
			glslShader=new ShaderProgram(saveDrawable);
			boolean result=glslShader.isSupported();
			// A pending gamma setting makes the shader count as unsupported and drops it.
			if (gammaPending) {
				result=false;
      	this.glslShader=null;
			}
			String err="GLSL shaders are not supported by hardware/OpenGL";
			if (result) {
				G80_GPU=glslShader.isG80();
       	if (SIMULATE_SECOND_GEN_VOSK) MesonGLApplet.G80_GPU=false;
				if (!G80_GPU) {
					System.err.println("Gamma Blending feature is disabled due to GPU is not G80");
					DEPTH_PEELING=false;
					DEPTH_PEELING_NOT_SUPPORTED=true;
				}
				if (!SEPARATE_GAMMA_SHADER&&DEPTH_PEELING) {
					glslShader.addDefine("#define DEPTH_PEELING true");
				}
				// The viewport size is fixed into the shader source at load; a later resize does
				// not update these defines.
				glslShader.addDefine("#define VIEWPORT_WIDTH "+(float)getWidth()+"");
				glslShader.addDefine("#define VIEWPORT_HEIGHT "+(float)getHeight()+"");
				glslShader.setShaderFile(fragmentShaderPath);
				glslShader.setEnvmapFile(envmapFilename);
				// generateMipmaps records whether the shader loaded, and that choice sets the
				// message posted below.
				generateMipmaps=glslShader.load();
				if (generateMipmaps) {
					err="Loaded "+glslShader.getDescription();
					glslShader.enable();
					glslShader.setupUniforms();
				} else {
					err="Error loading GLSL shader";
				}
				// The peeling pass gets its own program with DEPTH_PEELING defined; otherwise
				// blurShader shares the main program.
				if (SEPARATE_GAMMA_SHADER&&DEPTH_PEELING) {
					createPeelingShader();
				} else {
					blurShader=this.glslShader;
				}
			} else {
				G80_GPU=false;
			}
			super.blackboard.queueAssignment("Meson.shaderInfo",err);
			// Cleared so that a later init does not build the shaders again.
			enableShader=false;
		}
		int[] maxSizes=new int[1];
		gl.glGetIntegerv(GL.GL_MAX_TEXTURE_SIZE,maxSizes,0);
		this.maxSize=this.maxTextureSize=maxSizes[0];
		// are we to set a maximum size?
		if ((limitTextureSize!=0)&&(maxTextureSize>limitTextureSize)) {
			this.maxTextureSize=limitTextureSize;
		}
		this.allowSmallTextures=(this.maxTextureSize<4096);
		super.blackboard.queueAssignment("Meson.GLMaxTextureSize",new Double(this.maxTextureSize));
		if (gl.isExtensionAvailable("GL_ARB_texture_non_power_of_two")) {
			// Hardware with non-power-of-two textures takes rasters at their own size, so no
			// resizing is needed.
			this.allowResizing=false;
			System.err.println("Allowing non-power-of-two rasters");
		}
	}

	
  private final void createPeelingShader() {  	
		blurShader=new ShaderProgram(saveDrawable); 
		blurShader.setShaderFile(glslShader.getShaderFile());
		blurShader.setEnvmapFile(glslShader.getEnvmapFile());
		blurShader.addDefine("#define DEPTH_PEELING true");
		blurShader.addDefine("#define VIEWPORT_WIDTH "+(float)getWidth()+"");
		blurShader.addDefine("#define VIEWPORT_HEIGHT "+(float)getHeight()+"");
		blurShader.load();
		blurShader.enable();
		blurShader.setupUniforms();
	}

	public void setupViewport(final GL2 gl) {
		setupViewport(gl,1.0f);
	}
	
	public void setupViewport(final GL2 gl, final float downsample) {
		final Dimension d=getRenderSize((fullHdOutput||((inputBlocker!=null)&&inputBlocker.isOpen())));
		if (debugMode) {
			// The downsample factor is applied only in debug mode; otherwise the full render size
			// is used.
			d.width*=downsample;
			d.height*=downsample;
		}
		gl.glViewport(0,0,d.width,d.height); // actual screen size
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		if (letterbox) {
			double x1=0.0;
			double y2=0.0;
			if ((d.width>=contentSize.width)&&(d.height>=contentSize.height)) {
				// Once the render size holds the whole content, letterboxing is switched off for
				// good; it is not re-enabled here when the size shrinks again.
				letterbox=false;
			} else {
				double x2;
				double y1;
				if (screenRotation==0) {
					x2=contentSize.width;
					y1=contentSize.height;
				} else {
					x2=contentSize.height;
					y1=contentSize.width;
				}
				// Fits the content into the render size by the smaller ratio and centres it. With
				// 800x600 and 1024x576 content, scale is 0.78125, the box is 800x450, letterboxX
				// is 0 and letterboxY is 75. Rotated output swaps the content's width and height
				// first.
				final float scale=(float)Math.min(d.width/x2,d.height/y1);
				letterboxX=(int)((d.width-(x2*scale))/2);
				letterboxY=(int)((d.height-(y1*scale))/2);
				letterboxWidth=(int)(x2*scale);
				letterboxHeight=(int)(y1*scale);
				letterboxScale=scale;
				gl.glScalef(letterboxScale,letterboxScale,1.0f);
				float tx=(float)((d.width/2.0f-x2/2)/d.width*2.0f);
				float ty=(float)((d.height/2.0f-y1/2)/d.height*2.0f);
				if (screenRotation==0) {
					gl.glTranslatef(tx,-ty,0.0f);
				} else if (screenRotation==90.0) {
					gl.glTranslatef(tx,ty,0.0f); 
				} else {
					gl.glTranslatef(-tx,-ty,0.0f);
				}
				gl.glEnable(GL.GL_SCISSOR_TEST);
				gl.glScissor(letterboxX,letterboxY,letterboxWidth,letterboxHeight);
			}
		}
		if (screenRotation==0) {
			gl.glOrtho(0,d.width,0,d.height,-1,1);
			// Flips y so that the origin is at the top-left and y grows downward.
			gl.glScalef(1.0f,-1.0f,1.0f);
			gl.glTranslatef(0,-d.height,0);
			// Maps the 1024x576 layout to 1920x1080, a factor of 1.875 on both axes.
			if (fullHdOutput) gl.glScalef(1920.0f/1024f,1080f/576f,1.0f);
		} else {
			gl.glOrtho(0,d.width,0,d.height,-1,1);
			gl.glScalef(1.0f,-1.0f,1.0f);
			gl.glRotated(screenRotation,0,0,-1);			
			if (!(screenRotation<0.0)) {
				gl.glTranslatef(0.0f,0.0f,0.0f);
			} else {
				gl.glTranslatef(-d.height,-d.width,0.0f);
			}
		}
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
	
	public final void setViewportFrustum(GL2 gl, int x, int y, int width, int height, float[] matrix,final float farPlane){
		setViewportFrustumRotated(gl,x,y,width,height,matrix,farPlane,this.screenRotation);
	}
	
	public final void setViewportRotated(final GL2 gl,int x, int y, int width, int height, float[] pm,final float farPlane, final double rotation) {
		applyViewport(gl,x,y,width,height,pm,farPlane,rotation,false);
	}
	
	public final void setViewportFrustumRotated(final GL2 gl,int x, int y, int width, int height, float[] pm,final float farPlane, final double rotation) {
		applyViewport(gl,x,y,width,height,pm,farPlane,rotation,letterbox);
	}

	public final void applyViewport(GL2 gl, int x, int y, int width, int height, float[] pm,final float farPlane,final double rotation,final boolean fullSize) {
		Dimension d=getSize();
		// The coordinates are ints, so scaling by letterboxScale truncates the fractions.
		if (fullSize) {
			x*=letterboxScale;
			y*=letterboxScale;
			width*=letterboxScale;
			height*=letterboxScale;
		}
		if (rotation==0) {
			if (fullSize) {
				// GL viewports count y from the bottom, so the top-left rectangle is flipped. With
				// d.height=600, y=100 and height=200, the viewport starts at 300.
				int t=d.height-(y+height);
				gl.glViewport(x+letterboxX,t-letterboxY,width,height);
				gl.glScissor(x+letterboxX,t-letterboxY,width,height);
			} else {
				int t=d.height-(y+height);
				if (fullHdOutput) {
					gl.glViewport(0,0,1920,1080);
					gl.glScissor(0,0,1920,1080);
				} else {
					gl.glViewport(x,t,width,height);
					gl.glScissor(x,t,width,height);
				}
			}
		} else {
			// For rotated output the viewport takes width and height swapped; a negative rotation
			// also mirrors the origin against the other edge.
			int vt;
			int vb;
			if (rotation<0.0) {
				vt=d.width-(y+height);
				vb=d.height-(x+width);
			} else {
				vt=y;
				vb=x;
			}
			if (fullSize) {
				if (!(rotation>0.0)) {
					gl.glViewport(vt-letterboxX,vb+letterboxY,height,width);
					gl.glScissor(vt-letterboxX,vb+letterboxY,height,width);
				} else {
					gl.glViewport(vt+letterboxX,vb+letterboxY,height,width);
					gl.glScissor(vt+letterboxX,vb+letterboxY,height,width);
				} 
			} else {
				// For full HD output the requested rectangle is ignored and the whole output is
				// used, with 1080x1920 when rotated.
				if (fullHdOutput) {
					gl.glViewport(0,0,1080,1920);
					gl.glScissor(0,0,1080,1920);
				} else {
					gl.glViewport(vt,vb,height,width);
					gl.glScissor(vt,vb,height,width);
				}
			}
		}
		gl.glEnable(GL.GL_SCISSOR_TEST);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		if (rotation!=0) {
			gl.glRotated(rotation,0.0,0.0,1.0);
		}
		final double nearPlane=1;
		// pm[12] scales the frustum and pm[13], pm[14] give the projection centre as fractions of
		// width and height; the near plane is fixed at 1, and the far plane doubles for small
		// surfaces, fast shadows or a textured floor.
		final float f=1.0f/(width*pm[12]);
		final float scx=width*pm[13];
		final float scy=height*pm[14];
		gl.glFrustum(f*(0-scx),f*(width-scx),f*(scy-height),f*(scy-0),nearPlane,(1.0f+farPlane)*floorNormalY*(isSmallSurface()||fastShadowRequested||floorTextured?2.0f:1.0f));
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		// set the pose transform
		gl.glScalef(floorNormalY,floorNormalY,floorNormalY);
		// pm is read as a row-major 3x4 pose and written out in GL column order, flipped along z:
		// entries that mix z with x or y, and the z translation, change sign, while pm[10] keeps
		// its sign because it is flipped twice.
		final float[] mat={
			pm[0],pm[4],-pm[8],0.0f,
			pm[1],pm[5],-pm[9],0.0f,
			-pm[2],-pm[6],pm[10],0.0f,
			pm[3],pm[7],-pm[11],1.0f
		};
		gl.glMultMatrixf(mat,0);
		floatBuffer=mat;
	}

	public void reshape(final GLAutoDrawable arg0,final int arg1,final int arg2,final int arg3,final int arg4) {
		if (letterbox) {
	    final GL2 gl=(GL2)arg0.getGL();
			// The scissor is dropped so that the clear also reaches the bars outside the
			// letterbox.
			gl.glDisable(GL.GL_SCISSOR_TEST);
			gl.glClearColor(0.0f,0.0f,0.0f,0.0f);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT);
			gl.glEnable(GL.GL_SCISSOR_TEST);
		}
		setupViewport((GL2)arg0.getGL());
	}

	// whether this host supports multi-texturing or not
	public static boolean USE_ACTIVE_TEXTURE=true;
	public boolean activeTextureChecked=false;

	public int cameraMode;

	private final void enableActiveTexture(final GL2 gl) {
		// Checked once per instance, but the flag is static, so once multitexture is disabled it
		// stays off for every instance.
		if (MesonGLApplet.USE_ACTIVE_TEXTURE&&!activeTextureChecked) {
			if (!gl.isExtensionAvailable("GL_ARB_multitexture")) {
				MesonGLApplet.USE_ACTIVE_TEXTURE=false;
			} else {
				try {
					gl.glActiveTexture(GL.GL_TEXTURE0);
				} catch (final Exception e) {
					System.err.println("GL_multitexture reports available, but glActiveTexture does not work.  Disabling mulitexture.");
					MesonGLApplet.USE_ACTIVE_TEXTURE=false;
				}
			}
		}
		activeTextureChecked=true;
		if (MesonGLApplet.USE_ACTIVE_TEXTURE) gl.glActiveTexture(GL.GL_TEXTURE0);
	}

	public final RasterTexture bindRasterTexture(final GL2 gl,final MesonRaster raster,final boolean generateIndexed,final boolean useCompression,final IntMapper mapper,final int mapEntries,final boolean generateMipmaps) {
		// are we still being initted?
		if (raster.getPixels()==null) return null;
		enableActiveTexture(gl);
		// see if we already know about this one
		final String instance=raster.getInst();
		RasterTexture entity=(RasterTexture)resourceTable.get(instance);
		// Uploads again when the raster is unknown, when indexed data is requested outside static
		// mode, or when compressing a raster with per-pixel alpha while hasPixelAlphaFlag is set.
		if ((entity==null)||(generateIndexed&&!staticMode)||(raster.hasPixelAlpha()&&hasPixelAlphaFlag&&useCompression)) {
			if (entity==null) {
				if (REUSE_TEXTURES) entity=TextureCache.acquire(raster.getWidth(),raster.getHeight());
				if (entity==null) {
					entity=new RasterTexture();
				} else {
					entity.pixelChecksum=1L;
				}
				resourceTable.put(instance,entity);
			}
			entity.upload(gl,raster,useCompression,mapper,mapEntries,generateMipmaps);
		} else if (entity.lookupTexId!=-1) {
			// make sure this texture is bound to proper unit
    	gl.glActiveTexture(GL.GL_TEXTURE1);
    	gl.glEnable(GL2.GL_TEXTURE_1D);   
    	gl.glBindTexture(GL2.GL_TEXTURE_1D, entity.lookupTexId); // and finally, bind the colormap back in his texture unit!
    	gl.glTexParameterf(GL2.GL_TEXTURE_1D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
    	gl.glTexParameterf(GL2.GL_TEXTURE_1D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
    	gl.glTexParameterf(GL2.GL_TEXTURE_1D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
    	gl.glActiveTexture(GL.GL_TEXTURE0);
		}
		if (USE_LEPTON_SHADER) gl.glActiveTexture(GL.GL_TEXTURE0);
		gl.glBindTexture(GL.GL_TEXTURE_2D,entity.texId);
		if (USE_LEPTON_SHADER) this.updateActualBatchCount();
		return entity;
	}
	
	public static int activeLightIndex;
	public static int actualBatchCount;
	private static int lastBatchCount;

	public static void updateActualBatchCount() {
		// Counts only changes of activeLightIndex, so repeated binds under the same light add
		// nothing.
		if (lastBatchCount!=activeLightIndex) {
			actualBatchCount++;
			lastBatchCount=activeLightIndex;
		}
	}

	public void clearTextureCache() {
		// we can get called before this graphics environment is completely setup..
		if (saveDrawable==null) return;
		renderQueue.clear();
		displayItemCount=0;
		releaseFrameResources();
		betaPasses.clear();
		// The table is walked with a long cursor that ends at -1. Every texture is queued in
		// deferredCommands before the table is cleared, so none of them is lost.
		long item=resourceTable.iterator();
		while (item!=-1) {
			final Object m=resourceTable.getValue(item);
			deferredCommands.add(m);
			item=resourceTable.advance(item);
		}
		resourceTable.clear();
		ready2=false;
		cachedIndices=null;
		lastFloorAlpha=-1f;
		if (projector!=null) projector.stopPresentation();
	}

	// utils
	private static final int nextPowerOfTwo(final int x) {
		// Smears the highest set bit of x-1 into every lower bit, then adds one. For x=100, v=99
		// becomes 127 and the result is 128; x=64 returns 64 itself. x=0 returns 0, and anything
		// above 2^30 overflows to a negative value.
		int v=(x-1);
		v=v|(v>>>1);
		v=v|(v>>>2);
		v=v|(v>>>4);
		v=v|(v>>>8);
		v=v|(v>>>16);
		return v+1;
	}
	
  public static final float perLayerAlpha(final float a,final int n) {
  	// Per-layer opacity such that n stacked layers reach opacity a: 1-(1-p)^n = a. For a=0.75, n=2
  	// this gives p=0.5, and two layers of 0.5 give 1-0.25 = 0.75. n must be positive.
  	return 1-(float)Math.pow(1-a,1/(double)n);
  }

}
