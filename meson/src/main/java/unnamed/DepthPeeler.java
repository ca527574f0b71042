/*
 * Renders transparent scene geometry by depth peeling. Each render first copies the current depth
 * buffer into a depth texture. It then repeatedly draws a depth-only layer into one of two float
 * textures of a frame buffer object and shades the scene against that layer, swapping the two
 * textures so each pass reads the layer written before it. Inside each pass, render calls
 * clearForPass, renderDepthLayer and renderAlphaLayer in that order, and they share the GL handle,
 * scene and ping-pong indices that render sets. An occlusion query stops peeling once a layer
 * yields no samples, and the pass where that happened is carried across frames to skip queries.
 * GPU objects are created lazily in render and freed by release.
 */
package unnamed;

import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;

public class DepthPeeler
{
	// Configuration
	private int maxPasses = 12;
	
	// Temporal Coherence - We store the last pass that produced no
	// samples in previous frames in order to know when we can stop
	// peeling depth layers.  This follows from temporal coherence
	// principles, that is, frames will usually look similar
	// to frames closely in time.  using this technique we can
	// skip several GPU queries which would otherwise cause us
	// to stall. This is called Adaptive Peel-depthing.
	private boolean adaptiveMode = true;
	/**
	 * Number of frames a learned adaptiveLimit is kept before it is lowered by one, so that
	 * peeling re-tests earlier passes.
	 */
	private final int maxAdaptiveInterval = 10;
	/**
	 * Lowest pass index that is wrapped in an occlusion query while adaptive mode is on; it starts
	 * at 0, so the first frame drops it to -1 and queries every pass.
	 */
	private int adaptiveLimit;
	/**
	 * Frames left before adaptiveLimit is lowered; it is decremented once per render and reset to
	 * maxAdaptiveInterval when a new limit is learned.
	 */
	private int adaptiveCountdown;
	
	/**
	 * Read only when the field initializer below builds depthPeelShaderSource, so the epsilon is
	 * fixed in that string at construction, while render passes the current value to the main
	 * shader as DEPTH_EPS.
	 */
	public float depthEpsilon = 0.00001f;
	public boolean skipCopy = false;
	public boolean debug = false;
	public boolean trace = debug;
	public boolean clearDepthFirst = true;
	public boolean useBoundsClip = true;
	public boolean useBufferClear = true;
	
	private MesonGLApplet applet;
	private MesonGLApplet.BatchState canvasInfo;
	private GLAutoDrawable drawable;
	private GL2 gl;
	private SceneRenderable scene;
	
	// Render state
	private FrameBufferObject fbo;
	private ShaderProgram mainShader;
	private ShaderProgram depthShader;
	private ShaderProgram clearShader;
	
	/**
	 * Texture units where the depth texture and the two layer textures are bound, indexed by
	 * readIndex or writeIndex.
	 */
	private int[] colorTexUnits = {
		GL2.GL_TEXTURE0+3, 
		GL2.GL_TEXTURE0+4 
	};
	/**
	 * Sampler uniforms take unit numbers rather than GL enums, so these mirror colorTexUnits: 3
	 * matches GL_TEXTURE0+3 and 4 matches GL_TEXTURE0+4.
	 */
	private int[] depthTexUnits = new int[]{3, 4}; 
	
	private int[] fboTextures = new int[2];
	private int[] depthTextureId;
		
	private int viewWidth; 
	private int viewHeight;

	/**
	 * One occlusion query object, generated on the first render and reused for every queried pass.
	 */
	private int[] queryIds;
	private int[] queryResult = new int[1];
	/**
	 * Sum of samples over the passes that were actually queried in the last render; passes skipped
	 * by adaptive mode add nothing.
	 */
	private int totalSamples;

	// Transient render state for multi-pass, resets every frame.
	private int pendingPeel = 0;
	private int adaptiveStartPass = 0;
	private int lastPass;
	private float[] sceneBounds = new float[4];
	private float clipMinX, clipMinY, clipMaxX, clipMaxY;
	
	/**
	 * prevMinX of -1 means no frame has recorded bounds yet, which makes clearForPass use glClear
	 * instead of the bounds quad.
	 */
	private float prevMinX=-1, prevMinY, prevMaxX, prevMaxY; 
	private int[] lastClip = new int[4];
	private GpuTimer logger;
	private boolean hasBounds;
	private int readIndex;
	private int writeIndex;
	
	
	/**
	 * Keeps only fragments lying in front of the previous layer by more than the epsilon. Depth
	 * 0.0 in the previous layer is the cleared value, so those pixels are discarded. The surviving
	 * depth goes to the red channel of the float target.
	 */
	public String depthPeelShaderSource = 
		"// Auxiliary GLSL shader for Anti-Aliased Depth Peeling, version 2.0\n"+
		"#define VERSION InternalFragmentDepthRender 1.0\n"+
		"#define VERTEX_SHADER NONE\n"+
		"uniform sampler2D gammaDepthMap;\n"+
		"void main ()\n"+
		"{\n"+
		"    vec2 screenCoord = vec2( gl_FragCoord.x*ONE_DIV_VIEWPORT_WIDTH, gl_FragCoord.y*ONE_DIV_VIEWPORT_HEIGHT );\n"+
		"    float depth = texture2D(gammaDepthMap, screenCoord ).r;\n"+
		"    if ( depth==0.0 || gl_FragCoord.z+"+	depthEpsilon +">=depth ) discard;\n"+
		"    gl_FragColor.r = gl_FragCoord.z;\n"+
       	"}\n";
	
	
	/**
	 * Writes zero color and zero depth over the bounds quad, giving the same state as glClear with
	 * clear depth 0.
	 */
	public String bufferClearShaderSource = 
		"// Auxiliary GLSL shader for Anti-Aliased Depth Peeling, version 1.0\n"+
		"#define VERSION InternalFragmentBufferClear 1.0\n"+
		"#define VERTEX_SHADER NONE\n"+
		"void main ()\n"+
		"{\n"+
		"    gl_FragColor = vec4(0.0,0.0,0.0,0.0);\n"+
		"    gl_FragDepth = 0.0;\n"+
       	"}\n";


	/**
	 * Only stores references; no GL work happens until render, which needs a current context on
	 * the drawable.
	 */
	public DepthPeeler( MesonGLApplet applet, MesonGLApplet.BatchState canvasInfo, GLAutoDrawable glDrawable, GpuTimer logger )
	{
		this.applet = applet;
		this.canvasInfo = canvasInfo;
		this.drawable = glDrawable;	
		this.logger = logger;
	}


	public int getViewWidth()
	{
		return viewWidth;
	}


	public int getViewHeight()
	{
		return viewHeight;
	}

	
	public int getLastPass()
	{
		return lastPass;
	}
	

	public int getTotalSamples() 
	{
		return totalSamples;
	}
	

	/**
	 * Only zeroes lastPass; the adaptive limit and countdown keep their values.
	 */
	public void reset()
	{
		this.lastPass = 0; 
	}
	
	
	public void render( SceneRenderable scene, 
			int viewX, int viewY, Dimension defaultViewSize,
			int vpWidth, int vpHeight,
			float[] frustum, float distance, ShaderProgram sProgram ) 
	{
		this.scene = scene;
		this.gl = (GL2) drawable.getGL();
		this.viewWidth = vpWidth;
		this.viewHeight = vpHeight;
		this.mainShader = sProgram;
		this.totalSamples = 0;

		if ( debug && trace) 
		{
			if ( logger.isFinished() ) {
				trace = false; // single pass only.
			}
			else {
				logger.clear();
			}
		}
		
		// Preserve AA state
		gl.glPushAttrib( GL2.GL_COLOR_BUFFER_BIT | GL2.GL_CURRENT_BIT 
				| GL2.GL_DEPTH_BUFFER_BIT | GL2.GL_ENABLE_BIT
				| GL2.GL_LIGHTING_BIT | GL2.GL_TEXTURE_BIT );

		sProgram.bind();
		{
			sProgram.resetState();
			
			// The query id is generated once and never regenerated on a resize.
			if ( queryIds==null ) {
				// Configure occlusion test queries...
				queryIds = new int[1];
				gl.glGenQueries( 1, queryIds, 0 );
			}

			// Recreate the FBO when the viewport size changes.
			if ( fbo == null
					|| vpWidth != fbo.getWidth() 
					|| vpHeight != fbo.getHeight() ) 
			{
				if ( fbo!=null )
				{
					fbo.dispose( gl );
				}
				// Need a new FBO.
				boolean[] layerTransparent = new boolean[2];
				layerTransparent[0] = true;
				layerTransparent[1] = true;
				fbo = new FrameBufferObject( gl, 2, vpWidth, vpHeight, layerTransparent );
				fbo.setFormat( 34840, GL2.GL_LUMINANCE ); // GL_LUMINANCE32F_ARB
				fbo.init( false, false );
				fboTextures[0] = fbo.getTextureId( 0 );
				fboTextures[1] = fbo.getTextureId( 1 );		
				// The depth texture must match the new viewport, so the old one is deleted and
				// untracked before createDepthTexture allocates it again at the current size.
				if ( depthTextureId!=null ) {
					gl.glDeleteTextures( 1, depthTextureId, 0 );
					GraphicMemoryTracker.instance.untrackTexture( depthTextureId[0] );
				}
				depthTextureId = new int[1];
				depthTextureId[0] = createDepthTexture();
				
				// The main program is unbound while its defines change and is rebound before the
				// uniforms below are set.
				sProgram.unbind();
					
				sProgram.updateDefines(  new String[] {
					"#define DEPTH_PEELING true",
				 	"#define VIEWPORT_WIDTH "+ (float)vpWidth,
				 	"#define VIEWPORT_HEIGHT "+ (float)vpHeight
					}
				);
				
				// Creates or updates depth shader.
				if ( depthShader != null ) {
					depthShader.dispose();
				}
				{
					depthShader = new ShaderProgram( drawable );
					depthShader.setSource( depthPeelShaderSource );
					// The reciprocals turn gl_FragCoord pixels into texture coordinates in the
					// shader, for example a width of 800 gives 0.00125, so pixel 400 samples at
					// 0.5.
					depthShader.addDefine( "#define ONE_DIV_VIEWPORT_WIDTH "+ 1.0f/(float)vpWidth );
					depthShader.addDefine( "#define ONE_DIV_VIEWPORT_HEIGHT "+ 1.0f/(float)vpHeight );
					depthShader.compile();
					depthShader.unbind();
				}
				
				// The clear shader is built only when useBufferClear is on at the time the FBO is
				// recreated.
				if ( useBufferClear ) {
					if ( clearShader != null ) {
						clearShader.dispose();
					}
					clearShader = new ShaderProgram( drawable );
					clearShader.setSource( bufferClearShaderSource );
					clearShader.compile();
					clearShader.unbind();
				}
				
				sProgram.bind();
			}

			// Bounds are grown by one pixel on each side, for example x 10 and width 20 become
			// clipMinX 9 and clipMaxX 31.
			int boundsFactor = 1;
			
			// Pre-computes same values for all the frame. 
			hasBounds = scene.projectBounds( sceneBounds ); 
			if ( hasBounds )
			{
				clipMinX = sceneBounds[0] - boundsFactor;
				clipMinY = sceneBounds[1] - boundsFactor;
				clipMaxX = sceneBounds[0]+sceneBounds[2]+boundsFactor;
				clipMaxY = sceneBounds[1]+sceneBounds[3]+boundsFactor;
			}
			
			sProgram.setUniform( "gammaDepthMap", depthTexUnits[0] );
			sProgram.setUniform( "DEPTH_EPS", depthEpsilon );
			depthShader.setUniform( "gammaDepthMap", depthTexUnits[1] );
			int totalPasses = maxPasses;

			if ( MesonApplet.readFromBackBuffer ) { 
				gl.glReadBuffer( MesonGLApplet.BACK_BUFFER ); // Source, to copy.			
			}
			else {
				gl.glReadBuffer( GL.GL_BACK ); // Source, to copy.	
			}
			
			gl.glActiveTexture( colorTexUnits[0] );
			gl.glEnable( GL.GL_TEXTURE_2D );
			gl.glBindTexture( GL.GL_TEXTURE_2D, depthTextureId[0] );
			
			// Pass 0: copy the current depth buffer into the depth texture
			if ( useBoundsClip && hasBounds && lastClip[0] >=0 && lastClip[1] >=0)
			{
				// The copy origin is clamped to 0 and the extent is cut to fit the viewport, for
				// example with vpWidth 100, clipMinX 90 and clipMaxX 112 the width 22 becomes 10.
				int copyMinX = (int)clipMinX<0 ? 0: (int)clipMinX;
				int copyMinY = (int)clipMinY<0 ? 0: (int)clipMinY;
				int copyMaxX = (int)(clipMaxX-clipMinX);
				if ( (copyMinX+copyMaxX) >= vpWidth ) {
					copyMaxX = (vpWidth - copyMinX);
				}
				int copyMaxY = (int)(clipMaxY-clipMinY);
				if ( (copyMinY+copyMaxY) >= vpHeight ) {
					copyMaxY = (vpHeight - copyMinY);
				}
				
				if ( trace ) {
					logger.start( "0 pass. 0.glCopyTexSubImage2D");
				}
				
				// An empty or negative region skips the copy, and the texture keeps whatever it
				// held before.
				if ( copyMaxX > 0 && copyMaxY > 0 )
				{
					gl.glCopyTexSubImage2D( GL.GL_TEXTURE_2D, 
					0, copyMinX, copyMinY, copyMinX, copyMinY, copyMaxX, copyMaxY );
				}
			}
			else {
				if ( trace ) {
					logger.start( "0 pass. 0.glCopyTexImage2D");
				}
				
				// Without usable bounds the whole depth buffer is copied, re-specifying the
				// texture at full viewport size.
				gl.glCopyTexImage2D(GL.GL_TEXTURE_2D, 
					0, GL2.GL_DEPTH_COMPONENT, 0, 0, vpWidth, vpHeight, 0 );
				GraphicMemoryTracker.instance.trackTexture2D(gl, 0, vpWidth, vpHeight, 4, getClass() );
			}

			readIndex = 0;
			writeIndex = 1;
			
			// Start assuming all passes run
			this.lastPass = totalPasses;
			sProgram.unbind();
			
			if ( adaptiveMode ) 
			{
				// We keep track how many frames we've been planning to test for
				// adaptive mode, if max our mode is never pruned out.
				if ( --adaptiveCountdown<=0 ) {
					adaptiveLimit--;
				}
			}
			
			// Depth peel for predefined passes
			for( int pass = 0; pass < totalPasses; pass++ ) 
			{
				gl.glActiveTexture( colorTexUnits[readIndex] );
				gl.glEnable( GL.GL_TEXTURE_2D );
							
				// Pass 0 compares against the copied scene depth, and each later pass compares
				// against the layer the previous pass wrote.
				if ( pass == 0 ) {
					gl.glBindTexture( GL.GL_TEXTURE_2D, depthTextureId[0] );
				}
				else {
					gl.glBindTexture( GL.GL_TEXTURE_2D, fboTextures[readIndex] );
				}

			    gl.glTexParameterf( GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
			    gl.glTexParameterf( GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);

				if ( trace ) {
					logger.start( pass+" pass. 2. Switch FBO to "+ writeIndex );
				}
				
			    // Render from frontmost layer to backmost layer
				fbo.renderToTexture( writeIndex, false );

				if ( trace ) {
					logger.start( pass+" pass. 3.Clear depth and color buffers" );
				}
				// Since this step doesn't read from frame buffer, we can
				// safely swap and clear as early as possible.
				clearForPass( pass ); 
				
				// === BEGIN: QUERY START =====================================
				boolean validAdaptiveMode = false;
				if ( adaptiveMode ) {
					// Are we on a critical peel level?
					if ( pass >= adaptiveLimit ) {
						validAdaptiveMode = true;
					}
				}
				else {
					validAdaptiveMode = true;
				}
				if ( validAdaptiveMode ) {
					gl.glBeginQuery( GL2.GL_SAMPLES_PASSED, queryIds[0] );
				}
				// Render depth back layer.
				applet.setViewportFrustum( gl, viewX, viewY, defaultViewSize.width, defaultViewSize.height, frustum, distance );
				renderDepthLayer( pass );

				// === END: QUERY STOP ========================================
				if ( validAdaptiveMode ) 
				{
					gl.glEndQuery( GL2.GL_SAMPLES_PASSED );
					// GL_QUERY_RESULT waits until the GPU has finished the query, which is the
					// stall that adaptive mode avoids on early passes.
					gl.glGetQueryObjectiv( queryIds[0], GL2.GL_QUERY_RESULT, queryResult, 0 );
					if ( pass==0 ) {
						int firstPassSamples = queryResult[0];
					}
					totalSamples += queryResult[0];
					if ( queryResult[0] == 0 ) 
					{
						if ( trace ) {
							logger.start( pass+" pass. 4. FBO Reset" );
						}

						// If we have no samples work done, then we 
						// can stop, and end rendering right here.
						// Reset FBO state.
						
						// Exit FBO
						fbo.reset();
						
						if ( trace ) {
							logger.start( " Finalization");
						}

						// A layer with no samples has nothing left to shade, so its alpha pass is
						// skipped and peeling ends. The limit is learned only when the countdown
						// expired or the empty pass lies beyond the current limit.
						lastPass = pass;
						if ( adaptiveMode ) {
							if ( adaptiveCountdown <= 0 || pass > adaptiveLimit ) {
								adaptiveLimit = pass;
								adaptiveCountdown = maxAdaptiveInterval;
							} 
						}
						break;
					}
				}
				
				if ( trace ) {
					logger.start( pass+" pass. 4. FBO Reset" );
				}

				fbo.reset();
				
				if ( trace ) {
					logger.start( pass+" pass. 5.Render alpha layer into pixel buffer" );
				}
				// === BEGIN: Front-to-Back Pass ===========================
				sProgram.bind();
				// The main shader samples the layer just written, bound to
				// colorTexUnits[writeIndex] in renderAlphaLayer.
				sProgram.setUniform( "gammaDepthMap", depthTexUnits[writeIndex] );
				// This is just a dev. helper feature to slide and show
				// gamma layers, one level at a time.
				if ( MesonGLApplet.showGammaLayer > 0 
						&& MesonGLApplet.showGammaLayer != (pass+1) ) {
					gl.glColorMask(false, false, false, false );
				}
				// Render front to back layers
				renderAlphaLayer();
				gl.glColorMask(true, true, true, true );
				sProgram.unbind();

				// === END: Front-to-Back Pass =============================

				// Swap buffers
				readIndex = (readIndex + 1) & 1;
				writeIndex = (writeIndex + 1) & 1;
			}

			gl.glActiveTexture( GL.GL_TEXTURE0 );
			sProgram.unbind();
		}
		
		// Restore user's state
		gl.glPopAttrib();
		gl.glEnable( GL.GL_BLEND );
		
		if ( trace ) {
			gl.glFinish();
			logger.stop();
			System.out.println( logger );
			System.out.println("----------------------------------");
		}
		
		// These bounds let the next render's clearForPass reset only the region touched this
		// frame.
		if ( hasBounds ) {
			prevMinX = clipMinX;
			prevMinY = clipMinY;
			prevMaxX = clipMaxX;
			prevMaxY = clipMaxY;
		}
		
		this.scene = null;
	}


	private final void clearForPass( int pass )
	{
		gl.glDisable( GL2.GL_ALPHA_TEST );
		gl.glDisable( GL2.GL_BLEND );
		gl.glDisable( GL2.GL_STENCIL_TEST );
		gl.glDepthMask( true );
		gl.glColorMask(true, true, true, true );
		
		// The quad path needs bounds recorded by an earlier frame; otherwise the whole target is
		// cleared to zero depth and color.
		if ( useBufferClear && useBoundsClip && prevMinX!=-1 )
		{
			// Use a screen-space quad to refresh buffers 
			// back to 0.
			gl.glGetIntegerv( GL2.GL_DEPTH_FUNC, savedDepthFunc, 0 );
			gl.glEnable( GL2.GL_DEPTH_TEST );
			// GL_ALWAYS lets the quad overwrite every depth value, including the zeros it writes.
			gl.glDepthFunc( GL2.GL_ALWAYS );
			
			gl.glMatrixMode ( GL2.GL_PROJECTION );
			gl.glPushMatrix ( );
			gl.glLoadIdentity();
			// The orthographic projection maps the quad's pixel coordinates directly to the
			// viewport, and the vertex depth of -5 falls inside the near and far range of 1 to 10.
			gl.glOrtho( 0.0, viewWidth, 0.0, viewHeight, 1.0, 10.0 );
			gl.glMatrixMode ( GL2.GL_MODELVIEW );
			gl.glPushMatrix ( );
			gl.glLoadIdentity(); 

			clearShader.bind();
			
			drawBoundsQuad();
			
			clearShader.unbind();
			
			gl.glMatrixMode ( GL2.GL_PROJECTION );
			gl.glPopMatrix();
			gl.glMatrixMode ( GL2.GL_MODELVIEW );
			gl.glPopMatrix();
			
			gl.glDepthFunc( savedDepthFunc[0] );
		}
		else {
			gl.glClearDepth( 0 );
			gl.glClearColor( 0, 0, 0, 0 );
			gl.glClear( GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT );
		}
	}
	
	
	private final void drawBoundsQuad( )
	{		
		// Uses the one-pixel-grown scene bounds from this frame when available; otherwise it
		// covers the whole viewport.
		if ( useBoundsClip && hasBounds && lastClip[0] >= 0 && lastClip[1]>=0 )
		{	
			gl.glBegin( GL2.GL_QUADS );
			
			gl.glVertex4f( clipMinX, clipMinY, -5, 1 ); // UL
			gl.glVertex4f( clipMaxX, clipMinY, -5, 1 ); // UR
			gl.glVertex4f( clipMaxX, clipMaxY, -5, 1 ); // BR
			gl.glVertex4f( clipMinX, clipMaxY, -5, 1 ); // BL
			
			gl.glEnd();
		}
		else {
			// No usable bounds, use the entire frame.
			gl.glBegin( GL2.GL_QUADS );
			
			gl.glVertex4f( 0, 0, -5, 1 ); // UL
			gl.glVertex4f( viewWidth, 0, -5, 1 ); // UR
			gl.glVertex4f( viewWidth, viewHeight, -5, 1 ); // BR
			gl.glVertex4f( 0, viewHeight, -5, 1 ); // BL
			
			gl.glEnd();
		}
	}
		
	/**
	 * Shared by clearForPass and renderDepthLayer to restore the caller's depth function after
	 * each of them changes it.
	 */
	private int[] savedDepthFunc = new int[1];
	
	private final void renderDepthLayer( int pass )
	{
		gl.glEnable( GL2.GL_DEPTH_TEST );
		gl.glDepthMask( true );
		gl.glGetIntegerv( GL2.GL_DEPTH_FUNC, savedDepthFunc , 0);
		// With depth cleared to 0, GL_GREATER keeps the farthest fragment that the shader lets
		// through, which is the nearest surface behind the previous layer when viewed from the
		// back.
		gl.glDepthFunc( GL2.GL_GREATER );
				
		if ( trace ) {
			logger.start( pass+" pass. 3.Render alpha layer's depth map" );
		}
		depthShader.bind();
			depthShader.setUniform( "gammaDepthMap", depthTexUnits[readIndex] );
			scene.renderPass( gl, false, true, false, 1, false, depthShader, true );
		depthShader.unbind();
		gl.glEnable( GL2.GL_BLEND );
		gl.glEnable( GL2.GL_TEXTURE_2D );
		// Clear depth is put back to 1 for any code that clears after this pass, since
		// clearForPass sets it to 0.
		gl.glClearDepth( 1 );
		gl.glDepthFunc( savedDepthFunc[0] );
	}
	

	private final void renderAlphaLayer()
	{
		gl.glDisable( GL2.GL_ALPHA_TEST );
		gl.glEnable( GL2.GL_BLEND);
		gl.glEnable( GL2.GL_DEPTH_TEST );
		// GL_LESS with the depth just cleared and rewritten gives normal nearest-wins shading for
		// this layer.
		gl.glDepthFunc( GL2.GL_LESS );
		gl.glDepthMask( true );
		
		gl.glEnable( GL2.GL_COLOR_MATERIAL );
		gl.glEnable( GL2.GL_LIGHTING );
		gl.glEnable( GL2.GL_CULL_FACE );
				
		gl.glActiveTexture( colorTexUnits[writeIndex] );
		gl.glEnable( GL.GL_TEXTURE_2D );
		gl.glBindTexture( GL.GL_TEXTURE_2D, fboTextures[writeIndex] );
		gl.glTexParameterf(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
		gl.glTexParameterf( GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST );

		// Unit 0 is made active again so scene texture binds do not land on the layer units 3 and
		// 4.
		gl.glActiveTexture( GL.GL_TEXTURE0 );		
		scene.renderPass( gl, false, true, true, 1f, false, mainShader, true );
	}

	
	private final int createDepthTexture() 
	{
		int[] texIds = new int[1];
		gl.glGenTextures(1,texIds,0);
		int newTexId = texIds[0];

		// Make sure next bind is not captured by other
		// texture.
		gl.glActiveTexture( colorTexUnits[0] ); 
		gl.glEnable( GL.GL_TEXTURE_2D );
		gl.glBindTexture(GL.GL_TEXTURE_2D,newTexId);
		gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER,GL.GL_NEAREST);
		gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER,GL.GL_NEAREST);

		// Zero-filled storage sized from viewWidth and viewHeight, which render sets before
		// calling this; memory is tracked at 4 bytes per texel.
		float data[] = new float[viewWidth*viewHeight];
		gl.glTexImage2D(
				GL.GL_TEXTURE_2D, 0, 
				GL2.GL_DEPTH_COMPONENT,
				viewWidth, viewHeight, 0, 
				GL2.GL_DEPTH_COMPONENT, 
				GL.GL_FLOAT, FloatBuffer.wrap( data ));
		
		GraphicMemoryTracker.instance.trackTexture2D(gl, 0, viewWidth, viewHeight, 4, getClass());		
		return newTexId;
	}
	
	
	/**
	 * Needs a current context for the given GL, and each resource is freed only if render created
	 * it.
	 */
	public void release( GL2 gl )
	{
		if ( fbo!=null ) {
			fbo.dispose( gl );
		}
		if ( depthShader != null ) {
			depthShader.dispose();
		}
		if ( clearShader != null ) {
			clearShader.dispose();
		}
		// Occlusion test queries
		if ( queryIds!=null ) {
			gl.glDeleteQueries( 1, queryIds, 0 );
		}
		// Textures
		if ( depthTextureId!=null ) {
			gl.glDeleteTextures( 1, depthTextureId, 0 );
			GraphicMemoryTracker.instance.untrackTexture( depthTextureId[0] );
		}
	}
	
	
	/**
	 * Writes an ARGB pixel array, row-major with a stride of width, as a JPEG of quality 95 named
	 * from fragId and passId in the working directory. Errors are printed rather than thrown.
	 */
	public static void saveTextureToFile(
			int width, int height, int[] bits, 
			int fragId, int passId ) 
	{
		BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
		image.setRGB( 0, 0, width, height, bits, 0, width );
		
		byte[] buf = JpegEncoder.encodeScaled( image , 95, 1092, 1.0f );
		
		try {
			FileOutputStream out = new FileOutputStream( "TEXTURE_"+fragId+"-"+passId+".JPG" );
			try {
				out.write( buf );
			} finally {
				out.close();
			}
		}
		catch( Exception exc ) {
			exc.printStackTrace( System.out );
		}
	}	

}
