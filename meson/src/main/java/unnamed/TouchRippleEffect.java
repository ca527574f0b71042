/*
 * Draws a ripple distortion over the already rendered frame along the path of a mouse press and
 * drag. Press and drag handlers, or direct calls to beginTrail and extendTrail, record up to
 * twelve trail points with timestamps from the shared clock. Each frame, render copies the
 * affected screen region into a rectangle texture, packs the points into up to three texture
 * matrices, and redraws that region with a fragment shader that displaces and tints pixels in
 * expanding rings around each point. The input handlers and render share the trail arrays,
 * pointCount and pressTime. render returns false once fadeMicros have passed since the press.
 */
package unnamed;

import static javax.media.opengl.GL2.*;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;

/**
 * Each instance keeps its own trail and copy texture, while the compiled shader is static and
 * shared by every instance.
 */
public class TouchRippleEffect implements MouseListener, MouseMotionListener {
	
	/**
	 * Must not exceed twelve. The shader reads points from three 4-column texture matrices, and
	 * render loads 16-float blocks at offsets 0, 16 and 32 of trailData, whose length is derived
	 * from this value.
	 */
	private int trailCapacity = 12;
	/**
	 * Ring growth in pixels per unit of normalized age. It also sets the margin that
	 * updateDirtyRect adds around the trail.
	 */
	private float rippleRadius = 120f;
	/**
	 * Supplies the microsecond timestamps used for the press time, the trail points and the fade
	 * check.
	 */
	private Blackboard clock;
	
	private GLAutoDrawable drawable;
	
	/**
	 * Size the copy texture was last allocated at. render reallocates the texture when the
	 * viewport differs, and updateDirtyRect flips y against viewHeight.
	 */
	private int viewWidth, viewHeight;

	/**
	 * Single rectangle-texture name. A value of 0 means none has been generated yet, and render
	 * uses that as its signal to allocate.
	 */
	private int[] textureIds = new int[1];
	private int[] textureUnitIds = new int[] { GL_TEXTURE6, GL_TEXTURE7 };
	private int[] layerIndexes = new int[] { 6, 7 };
	/**
	 * Static, so the first render of any instance compiles it and every later instance reuses it.
	 */
	private static ShaderProgram shader;
	
	private int lastX;
	private int lastY;
	private boolean pressed = false;	
	private long pressTime;
	private long releaseTime;
	private int pointerId;
	
	/**
	 * Number of valid points at the front of trailData and trailTimes. beginTrail resets it to 1,
	 * and extendTrail grows it up to trailCapacity.
	 */
	private int pointCount;
	/**
	 * Four floats per point, so each point fills one matrix column. The fourth slot is never
	 * written and stays 0, and render rewrites slot 2 every frame.
	 */
	private float[] trailData = new float[trailCapacity << 2]; // x, y, time
	/**
	 * Absolute microsecond time at which each point was recorded. It is kept apart from trailData
	 * so render can recompute every point's normalized age each frame.
	 */
	private long[] trailTimes = new long[trailCapacity];
	
	/**
	 * Region in window coordinates (origin at bottom-left) that render copies and redraws. It is
	 * recomputed at the start of every render.
	 */
	private Rectangle dirtyRect = new Rectangle();
	
	/**
	 * Lifetime of the effect in microseconds, 800000 by default. Both the per-point age and the
	 * global TIME uniform are divided by it.
	 */
	private float fadeMicros = 800000;
	/**
	 * Peak displacement in pixels, sent to the shader as MAX_SHIFT. It also scales the white or
	 * black tint: amplitude 1 with shift 5 gives a 0.05 mix.
	 */
	private int maxShift = 5;
	/**
	 * Distance in pixels, on either axis, that a drag must exceed before extendTrail stores a new
	 * point.
	 */
	private int minMoveDistance = 40;
	
	/**
	 * Fragment shader run over the dirty quad. A fragment inside an 80-pixel-wide ring of outer
	 * radius RADIUS*(age+0.3) around a point gets sin of its depth into the ring, in 40-pixel
	 * wavelengths, times 1-TIME, summed over NP points. A nonzero sum moves the sample by
	 * amplitude*MAX_SHIFT along the direction from the first point, area-averages the texture over
	 * a one-pixel box there, and mixes toward white or black by the sign. A zero sum, or a box
	 * starting below 0, copies the fragment's own texel. VIEWPORT_HEIGHT flips point y.
	 */
	public String shaderSource =
			"    #extension GL_ARB_texture_rectangle : enable                               \n"+
			"    #define VERSION TouchEffectShader 1.0                                      \n"+
			"    #define VERTEX_SHADER NONE                                                 \n"+
			"    uniform sampler2DRect tex;                                                 \n"+
			"    uniform int NP;                                                            \n"+
			"    uniform float TIME;                                                        \n"+
			"    uniform float RADIUS;                                                      \n"+
			"    uniform float MAX_SHIFT;                                                    \n"+
			"    float SCALE_X = 1.0;                                                       \n"+
			"    float SCALE_Y = 1.0;                                                       \n"+
			"    #define WAVE_LENGTH 40.0                                                   \n"+
			"    #define PI 3.14159                                                         \n"+
			"    #define INIT_TIME 0.3                                                      \n"+
			"    const float C = 1.0/WAVE_LENGTH*2.0*PI;                                    \n"+
			"                                                                               \n"+
			"    vec3 texAreaAveraging( vec2 sourceCoordX, vec2 sourceCoordY )              \n"+
			"    {                                                                          \n"+
			"        float y = sourceCoordY.x;                                              \n"+
			"        float y1 = sourceCoordY.y;                                             \n"+
			"        float x1 = sourceCoordX.y;                                             \n"+
			"        float sumWeights = 0.0;                                                \n"+
			"        vec3 sumWeightedColors = vec3(0.0,0.0,0.0);                            \n"+
			"        do                                                                     \n"+
			"        {                                                                      \n"+
			"            float h;                                                           \n"+
			"            if ( y>=0.0 )                                                      \n"+
			"                h = min( (y1-y), (1.0-float(fract(y))) );                      \n"+
			"            else                                                               \n"+
			"                h = min( (y1-y), float(fract(abs(y))) );                       \n"+
			"            float x = sourceCoordX.x;                                          \n"+
			"            do                                                                 \n"+
			"            {                                                                  \n"+
			"                float w;                                                       \n"+
			"                if ( x>=0.0 )                                                  \n"+
			"                    w = min( (x1-x), (1.0-float(fract(x))) );                  \n"+
			"                else                                                           \n"+
			"                    w = min( (x1-x), float(fract(abs(x))) );                   \n"+
			"                vec4 c = texture2DRect( tex, vec2(x,y) );                      \n"+
			"                sumWeights += w*h;                                             \n"+
			"                sumWeightedColors += c.rgb*w*h;                                \n"+
			"                x += w;                                                        \n"+
			"            } while( x<x1 );                                                   \n"+
			"            y += h;                                                            \n"+
			"        } while ( y<y1 );                                                      \n"+
			"        if ( sumWeights==0.0 )                                                 \n"+
			"            return vec3(0.0,0.0,0.0);                                          \n"+
			"        else                                                                   \n"+
			"            return sumWeightedColors/sumWeights;                               \n"+
			"    }                                                                          \n"+
			"    void main ()                                                               \n"+
			"    {                                                                          \n"+
			"        float amplitude = 0.0;                                                 \n"+
			"        vec4 mouseXYT = gl_TextureMatrix[0][0];                                \n"+
			"        float mouseX = mouseXYT.x;                                             \n"+
			"        float mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                      \n"+
			"        float mouseT = mouseXYT.z;                                             \n"+
			"        float dx0,dy0;                                                         \n"+
			"        float dx = dx0 = gl_FragCoord.x-mouseX;                                \n"+
			"        float dy = dy0 = gl_FragCoord.y-mouseY;                                \n"+
			"        float r = sqrt(dx*dx+dy*dy);                                           \n"+
			"        float time = mouseT+INIT_TIME;                                         \n"+
			"        if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))                 \n"+
			"        {                                                                      \n"+
			"            float waveDist = (RADIUS*time-r)*C;                                \n"+
			"            amplitude += (1.0-TIME)*(sin(waveDist));                           \n"+
			"        }                                                                      \n"+
			"        if ( NP>1)                                                             \n"+
			"        {                                                                      \n"+
			"            mouseXYT = gl_TextureMatrix[0][1];                                 \n"+
			"            mouseX = mouseXYT.x;                                               \n"+
			"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
			"            mouseT = mouseXYT.z;                                               \n"+
			"            dx = gl_FragCoord.x-mouseX;                                        \n"+
			"            dy = gl_FragCoord.y-mouseY;                                        \n"+
			"            r = sqrt(dx*dx+dy*dy);                                             \n"+
			"            time = mouseT+INIT_TIME;                                           \n"+
			"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
			"            {                                                                  \n"+
			"                float waveDist = (RADIUS*time-r)/WAVE_LENGTH*2.0*PI;           \n"+
			"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
			"            }                                                                  \n"+
			"        }                                                                      \n"+
			"        if ( NP>2)                                                             \n"+
			"        {                                                                      \n"+
			"            mouseXYT = gl_TextureMatrix[0][2];                                 \n"+
			"            mouseX = mouseXYT.x;                                               \n"+
			"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
			"            mouseT = mouseXYT.z;                                               \n"+
			"            dx = gl_FragCoord.x-mouseX;                                        \n"+
			"            dy = gl_FragCoord.y-mouseY;                                        \n"+
			"            r = sqrt(dx*dx+dy*dy);                                             \n"+
			"            time = mouseT+INIT_TIME;                                           \n"+
			"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
			"            {                                                                  \n"+
			"                float waveDist = (RADIUS*time-r)*C;                            \n"+
			"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
			"            }                                                                  \n"+
			"        }                                                                      \n"+
			"        if ( NP>3)                                                             \n"+
			"        {                                                                      \n"+
			"            mouseXYT = gl_TextureMatrix[0][3];                                 \n"+
			"            mouseX = mouseXYT.x;                                               \n"+
			"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
			"            mouseT = mouseXYT.z;                                               \n"+
			"            dx = gl_FragCoord.x-mouseX;                                        \n"+
			"            dy = gl_FragCoord.y-mouseY;                                        \n"+
			"            r = sqrt(dx*dx+dy*dy);                                             \n"+
			"            time = mouseT+INIT_TIME;                                           \n"+
			"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
			"            {                                                                  \n"+
			"                float waveDist = (RADIUS*time-r)*C;                            \n"+
			"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
			"            }                                                                  \n"+
			"        }                                                                      \n"+
			"        if ( NP>4)                                                             \n"+
			"        {                                                                      \n"+
			"            mouseXYT = gl_TextureMatrix[1][0];                                 \n"+
			"            mouseX = mouseXYT.x;                                               \n"+
			"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
			"            mouseT = mouseXYT.z;                                               \n"+
			"            dx = gl_FragCoord.x-mouseX;                                        \n"+
			"            dy = gl_FragCoord.y-mouseY;                                        \n"+
			"            r = sqrt(dx*dx+dy*dy);                                             \n"+
			"            time = mouseT+INIT_TIME;                                           \n"+
			"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
			"            {                                                                  \n"+
			"                float waveDist = (RADIUS*time-r)*C;                            \n"+
			"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
			"            }                                                                  \n"+
			"        }                                                                      \n"+
			"        if ( NP>5)                                                             \n"+
			"        {                                                                      \n"+
			"            mouseXYT = gl_TextureMatrix[1][1];                                 \n"+
			"            mouseX = mouseXYT.x;                                               \n"+
			"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
			"            mouseT = mouseXYT.z;                                               \n"+
			"            dx = gl_FragCoord.x-mouseX;                                        \n"+
			"            dy = gl_FragCoord.y-mouseY;                                        \n"+
			"            r = sqrt(dx*dx+dy*dy);                                             \n"+
			"            time = mouseT+INIT_TIME;                                           \n"+
			"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
			"            {                                                                  \n"+
			"                float waveDist = (RADIUS*time-r)*C;                            \n"+
			"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
			"            }                                                                  \n"+
			"        }                                                                      \n"+
			"        if ( NP>6)                                                             \n"+
			"        {                                                                      \n"+
			"            mouseXYT = gl_TextureMatrix[1][2];                                 \n"+
			"            mouseX = mouseXYT.x;                                               \n"+
			"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
			"            mouseT = mouseXYT.z;                                               \n"+
			"            dx = gl_FragCoord.x-mouseX;                                        \n"+
			"            dy = gl_FragCoord.y-mouseY;                                        \n"+
			"            r = sqrt(dx*dx+dy*dy);                                             \n"+
			"            time = mouseT+INIT_TIME;                                           \n"+
			"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
			"            {                                                                  \n"+
			"                float waveDist = (RADIUS*time-r)*C;                            \n"+
			"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
			"            }                                                                  \n"+
			"        }                                                                      \n"+
			"        if ( NP>7)                                                             \n"+
			"        {                                                                      \n"+
			"            mouseXYT = gl_TextureMatrix[1][3];                                 \n"+
			"            mouseX = mouseXYT.x;                                               \n"+
			"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
			"            mouseT = mouseXYT.z;                                               \n"+
			"            dx = gl_FragCoord.x-mouseX;                                        \n"+
			"            dy = gl_FragCoord.y-mouseY;                                        \n"+
			"            r = sqrt(dx*dx+dy*dy);                                             \n"+
			"            time = mouseT+INIT_TIME;                                           \n"+
			"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
			"            {                                                                  \n"+
			"                float waveDist = (RADIUS*time-r)*C;                            \n"+
			"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
			"            }                                                                  \n"+
			"        }                                                                      \n"+
			"        if ( NP>8)                                                             \n"+
			"        {                                                                      \n"+
			"            mouseXYT = gl_TextureMatrix[2][0];                                 \n"+
			"            mouseX = mouseXYT.x;                                               \n"+
			"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
			"            mouseT = mouseXYT.z;                                               \n"+
			"            dx = gl_FragCoord.x-mouseX;                                        \n"+
			"            dy = gl_FragCoord.y-mouseY;                                        \n"+
			"            r = sqrt(dx*dx+dy*dy);                                             \n"+
			"            time = mouseT+INIT_TIME;                                           \n"+
			"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
			"            {                                                                  \n"+
			"                float waveDist = (RADIUS*time-r)*C;                            \n"+
			"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
			"            }                                                                  \n"+
			"        }                                                                      \n"+
			"        if ( NP>9)                                                             \n"+
			"        {                                                                      \n"+
			"            mouseXYT = gl_TextureMatrix[2][1];                                 \n"+
			"            mouseX = mouseXYT.x;                                               \n"+
			"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
			"            mouseT = mouseXYT.z;                                               \n"+
			"            dx = gl_FragCoord.x-mouseX;                                        \n"+
			"            dy = gl_FragCoord.y-mouseY;                                        \n"+
			"            r = sqrt(dx*dx+dy*dy);                                             \n"+
			"            time = mouseT+INIT_TIME;                                           \n"+
			"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
			"            {                                                                  \n"+
			"                float waveDist = (RADIUS*time-r)*C;                            \n"+
			"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
			"            }                                                                  \n"+
			"        }                                                                      \n"+
			"        if ( NP>10)                                                            \n"+
			"        {                                                                      \n"+
			"            mouseXYT = gl_TextureMatrix[2][2];                                 \n"+
			"            mouseX = mouseXYT.x;                                               \n"+
			"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
			"            mouseT = mouseXYT.z;                                               \n"+
			"            dx = gl_FragCoord.x-mouseX;                                        \n"+
			"            dy = gl_FragCoord.y-mouseY;                                        \n"+
			"            r = sqrt(dx*dx+dy*dy);                                             \n"+
			"            time = mouseT+INIT_TIME;                                           \n"+
			"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
			"            {                                                                  \n"+
			"                float waveDist = (RADIUS*time-r)*C;                            \n"+
			"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
			"            }                                                                  \n"+
			"        }                                                                      \n"+
			"        if ( NP>11)                                                            \n"+
			"        {                                                                      \n"+
			"            mouseXYT = gl_TextureMatrix[2][3];                                 \n"+
			"            mouseX = mouseXYT.x;                                               \n"+
			"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
			"            mouseT = mouseXYT.z;                                               \n"+
			"            dx = gl_FragCoord.x-mouseX;                                        \n"+
			"            dy = gl_FragCoord.y-mouseY;                                        \n"+
			"            r = sqrt(dx*dx+dy*dy);                                             \n"+
			"            time = mouseT+INIT_TIME;                                           \n"+
			"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
			"            {                                                                  \n"+
			"                float waveDist = (RADIUS*time-r)*C;                            \n"+
			"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
			"            }                                                                  \n"+
			"        }                                                                      \n"+
			"        if ( amplitude!=0.0 )                                                  \n"+
			"        {                                                                      \n"+
			"            float phi = atan(dy0,dx0);                                         \n"+
			"            vec2 xy = gl_FragCoord.xy+vec2( amplitude*MAX_SHIFT*cos(phi), amplitude*MAX_SHIFT*sin(phi) );               \n"+
			"            vec2 sourceCoordX = vec2( (xy.x-0.5)*SCALE_X, (xy.x+0.5)*SCALE_X );\n"+
			"            vec2 sourceCoordY = vec2( (xy.y-0.5)*SCALE_Y, (xy.y+0.5)*SCALE_Y );\n"+
			"           if ( sourceCoordX.x>=0.0 && sourceCoordY.x>=0.0 )                                                  \n"+
			"           {                                                                      \n"+
			"                 vec3 color = texAreaAveraging(sourceCoordX, sourceCoordY );        \n"+
			"                 vec3 addColor;                                                     \n"+
			"                 if (amplitude>=0.0)                                                \n"+
			"                    addColor = vec3(1.0,1.0,1.0);                                  \n"+
			"                else                                                               \n"+
			"                    addColor = vec3(0.0,0.0,0.0);                                  \n"+
			"                gl_FragColor.rgb = mix(color,addColor,abs(amplitude*MAX_SHIFT*0.01));         \n"+
			"           }                                                                      \n"+
			"           else                                                                   \n"+
			"           {                                                                      \n"+
			"                gl_FragColor.rgb = texture2DRect(tex, gl_FragCoord.xy ).rgb;       \n"+
			"           }                                                                      \n"+
			"        }                                                                      \n"+
			"        else                                                                   \n"+
			"        {                                                                      \n"+
			"            gl_FragColor.rgb = texture2DRect(tex, gl_FragCoord.xy ).rgb;       \n"+
			"        }                                                                      \n"+
			"        gl_FragColor.a = 1.0;                                                  \n"+
			"    }                                                                          \n";
	
	/**
	 * Only stores its arguments and makes no GL calls, so the first GL work happens in render.
	 * viewWidth and viewHeight seed the size comparison that decides whether render must
	 * reallocate the texture.
	 */
	public TouchRippleEffect(int pointerId, Blackboard clock, GLAutoDrawable drawable, int viewWidth, int viewHeight) {
		this.clock = clock;
		this.drawable = drawable;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.pointerId = pointerId;
	}
	
	/**
	 * Takes effect on the next render, for both the ring size and the dirty-rectangle margin.
	 */
	public void setRadius(float rad) {
		this.rippleRadius = rad;
	}
	
	/**
	 * Stored in microseconds. The multiply is done in int, so values above 2147483 overflow before
	 * the conversion to float. Example: 500 gives 500000.
	 */
	public void setFadeMillis(int millis) {
		this.fadeMicros = millis * 1000;
	}
	
	public void setMinDistance(int distance) {
		this.minMoveDistance = distance;
	}
	
	/**
	 * Whole pixels only; render converts the value to float when it sends MAX_SHIFT.
	 */
	public void setMaxShift(int shift) {
		this.maxShift = shift;
	}
	
	// Returns false once the ripple has faded out and nothing was drawn.
	public boolean render(int viewportWidth, int viewportHeight) {
		// Reading the clock once keeps the fade check, the point ages and TIME consistent within
		// one frame.
		long timeMicros = clock.getTimeMicros();
		// Age is measured from pressTime, which only beginTrail sets, so dragging or releasing
		// does not extend the effect. Past fadeMicros the method returns before touching any GL
		// state.
		if ((timeMicros - pressTime) > fadeMicros) {
			return false;
		}
		// Must run before the copy so that the copied and redrawn regions both match the current
		// trail.
		updateDirtyRect();
		boolean resized = false;
		GL2 gl = (GL2)drawable.getGL();
		// Reallocates on first use or when the viewport size has changed since the last copy.
		// Setting resized forces a full-frame copy below.
		if (textureIds[0] == 0 || viewWidth != viewportWidth || viewHeight != viewportHeight) {
			if (textureIds[0] != 0) {
				gl.glDeleteTextures(1, textureIds, 0);
				// Keeps the memory tracker in step with the deleted texture. The matching
				// trackTexture2D call follows the full copy.
				GraphicMemoryTracker.instance.untrackTexture(textureIds[0]);
			}			
			gl.glGenTextures(1, textureIds, 0);
			resized = true;
		}
		
		// The copy reads what has already been drawn this frame. render must therefore be called
		// after the scene is drawn and before the buffers are swapped.
		gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);
		gl.glActiveTexture(GL_TEXTURE0);
		gl.glEnable(GL_TEXTURE_2D);
		gl.glBindTexture(GL_TEXTURE_RECTANGLE, textureIds[0]);
		// Nearest filtering and edge clamping keep texel reads exact and clamp any read that falls
		// past the texture edges.
		gl.glTexParameteri(GL_TEXTURE_RECTANGLE, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        gl.glTexParameteri(GL_TEXTURE_RECTANGLE, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        gl.glTexParameterf(GL_TEXTURE_RECTANGLE, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL_TEXTURE_RECTANGLE, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);		
		
		if (resized) {
			// Allocates the texture at full viewport size from the whole frame, so texel
			// coordinates equal window pixel coordinates. The shader relies on this when it
			// samples at gl_FragCoord.
			gl.glCopyTexImage2D(GL_TEXTURE_RECTANGLE, 0, GL_RGBA, 0, 0, viewportWidth, viewportHeight, 0);
			GraphicMemoryTracker.instance.trackTexture2D(gl, 0, viewportWidth, viewportHeight, 4, getClass());
		}
		else {
			// Only the dirty region is refreshed, copied to the same offsets so texel and pixel
			// coordinates still coincide.
			gl.glCopyTexSubImage2D(GL_TEXTURE_RECTANGLE, 0, dirtyRect.x, dirtyRect.y, dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
		}
		
		// Recorded after the copy, so the next frame's size test compares against the size the
		// texture was actually made at.
		viewWidth = viewportWidth;
		viewHeight = viewportHeight;
		
		for (int i = 0; i < pointCount; i++) {
			// Normalized age of each point, stored in the third slot that the shader reads as
			// mouseT. Example: with fadeMicros 800000, a point recorded 200000 microseconds ago
			// gets 0.25, so at radius 120 its ring's outer radius is 120*(0.25+0.3), or 66 pixels.
			trailData[(i << 2) + 2] = ((float) (timeMicros - trailTimes[i]) / fadeMicros);
		}
		
		gl.glActiveTexture(GL_TEXTURE0);
		gl.glEnable(GL_TEXTURE_2D);
		// Points reach the shader through texture matrices. glLoadMatrixf is column-major, so
		// floats 0-3 (point 0) become column 0, which the shader reads as gl_TextureMatrix[0][0].
		// Points 4-7 and 8-11 go to units 1 and 2.
		gl.glMatrixMode(GL_TEXTURE);
		// Pushed so the texture matrix can be restored after drawing. Each push has a matching pop
		// below, guarded by the same pointCount test.
		gl.glPushMatrix();
		gl.glLoadMatrixf(trailData, 0);
		
		// Unit 1 is loaded only when a fifth point exists. The shader reads it only when NP
		// exceeds 4, so stale contents are never used.
		if (pointCount > 4) {
			gl.glActiveTexture(GL_TEXTURE1);
			gl.glEnable(GL_TEXTURE_2D);
			gl.glMatrixMode(GL_TEXTURE);
			gl.glPushMatrix();
			gl.glLoadMatrixf(trailData, 16);
		}
		
		if (pointCount > 8) {
			gl.glActiveTexture(GL_TEXTURE2);
			gl.glEnable(GL_TEXTURE_2D);
			gl.glMatrixMode(GL_TEXTURE);
			gl.glPushMatrix();
			gl.glLoadMatrixf(trailData, 32);
		}
				
		// Compiled once, with the first render's viewport size baked in as the VIEWPORT_WIDTH and
		// VIEWPORT_HEIGHT defines. Later size changes do not recompile it.
		if (shader == null) {
			shader = new ShaderProgram(drawable);
			shader.setSource(shaderSource);
			shader.addDefine("#define VIEWPORT_WIDTH " + (float)viewportWidth);
			shader.addDefine("#define VIEWPORT_HEIGHT " + (float)viewportHeight);
			shader.compile();
		}
		
		shader.bind();
		// Sampler unit 0, where the rectangle texture was bound above.
		shader.setUniform("tex", 0);
		// Tells the shader how many matrix columns hold valid points, at most 12.
		shader.setUniform("NP", pointCount);
		shader.setUniform("RADIUS", rippleRadius);
		shader.setUniform("MAX_SHIFT", (float)maxShift);
		// Fraction of the lifetime elapsed since the press. Every wave is scaled by 1-TIME, so
		// amplitude falls linearly to zero just as the fade check starts returning false. Example:
		// 400000 microseconds into an 800000 fade gives 0.5, halving every wave.
		shader.setUniform("TIME", ((float) (timeMicros - pressTime) / fadeMicros));
		
		// Draws only the dirty rectangle, so pixels outside it keep the scene as drawn.
		drawDirtyRegion(gl);		
		
		shader.unbind();
		
		// Pops the texture matrices on the same units that were pushed. The current matrix mode is
		// left as GL_TEXTURE on return.
		gl.glActiveTexture(GL_TEXTURE0);
		gl.glEnable(GL_TEXTURE_2D);
		gl.glMatrixMode(GL_TEXTURE);
		gl.glPopMatrix();
		
		if (pointCount > 4) {
			gl.glActiveTexture(GL_TEXTURE1);
			gl.glEnable(GL_TEXTURE_2D);
			gl.glMatrixMode(GL_TEXTURE);
			gl.glPopMatrix();
		}
		
		if (pointCount > 8) {
			gl.glActiveTexture(GL_TEXTURE2);
			gl.glEnable(GL_TEXTURE_2D);
			gl.glMatrixMode(GL_TEXTURE);
			gl.glPopMatrix();
		}

		// Texturing is disabled on units 0-2 whatever pointCount was, leaving them off for
		// whatever draws next.
		gl.glActiveTexture(GL_TEXTURE0);
		gl.glDisable(GL_TEXTURE_2D);
		
		gl.glActiveTexture(GL_TEXTURE1);
		gl.glDisable(GL_TEXTURE_2D);

		gl.glActiveTexture(GL_TEXTURE2);
		gl.glDisable(GL_TEXTURE_2D);
		
		return true;
	}

	/**
	 * Draws the dirty rectangle as a screen-aligned quad in window pixels. The bound shader
	 * colours each fragment from gl_FragCoord, so the quad needs no texture coordinates.
	 * Projection and modelview are pushed and popped so the caller's matrices survive.
	 */
	private final void drawDirtyRegion(GL2 gl)
	{
		gl.glColorMask(true, true, true, true);
		
		gl.glMatrixMode(GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Maps x 0..viewWidth and y 0..viewHeight onto the window with y up, matching dirtyRect's
		// flipped coordinates. Near 1 and far 10 admit the quad, which is drawn at z -5.
		gl.glOrtho(0, viewWidth, 0, viewHeight, 1.0, 10);

		gl.glMatrixMode(GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// The overlay must replace the pixels whatever the depth buffer holds, and must not write
		// depth itself.
		gl.glDisable(GL_DEPTH_TEST);
		gl.glDepthMask(false);
		drawQuad(gl, dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
		
		gl.glMatrixMode(GL_PROJECTION);
		gl.glPopMatrix();
		
		gl.glMatrixMode(GL_MODELVIEW);
		gl.glPopMatrix();
		
		// Both are turned back on unconditionally, rather than restored to their earlier state.
		gl.glEnable(GL_DEPTH_TEST);
		gl.glDepthMask(true);
		
	}
	
	/**
	 * Emits the four corners counter-clockwise from (x, y) at z -5, which lies inside
	 * drawDirtyRegion's depth range. A w of 1 leaves the coordinates unscaled.
	 */
	public void drawQuad(GL2 gl, int x, int y, int width, int height) {
		 gl.glBegin(GL_QUADS);
		 gl.glVertex4f(x, y, -5, 1);
		 gl.glVertex4f(x + width, y, -5, 1);
		 gl.glVertex4f(x + width, y + height, -5, 1);
		 gl.glVertex4f(x, y + height, -5, 1);
		 gl.glEnd();
	}
	
	/**
	 * Computes the bounding box of all trail points, flips y into window space, pads the box by
	 * rippleRadius*1.42 and clamps it to the view. The float-to-int casts truncate.
	 */
	private final void updateDirtyRect() {
		float minX = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		for (int i = 0; i < pointCount; i++) {
			float x = trailData[i << 2];
			// Mouse y grows downward while GL window y grows upward, hence the flip against
			// viewHeight.
			float y = viewHeight - trailData[(i << 2) + 1];
			if (x < minX) {
				minX = x;
			}
			if (x > maxX) {
				maxX = x;
			}
			if (y < minY) {
				minY = y;
			}
			if (y > maxY) {
				maxY = y;
			}
		}
		
		// Example with radius 120: the margin is 170.4. One point at (300, 100) in an 800x600 view
		// flips to y 500, giving x 129, width 341, y 329 and height 271 after truncation.
		float radOverRt2 = rippleRadius * 1.42f;
		// Clamping at 0 and at the view size keeps the copy and the quad inside the viewport.
		dirtyRect.x = (int) Math.max(0f, minX - radOverRt2);
		dirtyRect.width = (int) (Math.min((float) viewWidth, maxX + radOverRt2) - dirtyRect.x);
		dirtyRect.y = (int) Math.max(0f, minY - radOverRt2);
		dirtyRect.height = (int) (Math.min((float) viewHeight, maxY + radOverRt2) - dirtyRect.y);
	}

	/**
	 * Clicks, enter events and plain moves do nothing; only press, drag and release reach the
	 * trail.
	 */
	@Override
	public void mouseClicked(MouseEvent event) {
	}

	@Override
	public void mouseEntered(MouseEvent event) {
	}

	@Override
	public void mouseMoved(MouseEvent event) {
	}

	/**
	 * AWT coordinates have their origin at top-left. Passing rotation 0 skips the rotation remap.
	 */
	@Override
	public void mousePressed(MouseEvent event) {
		beginTrail(event, event.getX(), event.getY(), 0);
	}
	
	/**
	 * Starts a new trail, discarding any previous points, and restarts the fade clock. The
	 * explicit coordinates and rotation let callers feed points without an AWT event by passing
	 * null.
	 */
	public void beginTrail(MouseEvent event, int x, int y, double rotation) {
		// With rotateInput set, the sign of rotation selects a quarter-turn remap. Example in an
		// 800x600 view: (100, 50) becomes (50, 500) for positive rotation and (750, 100) for
		// negative; zero leaves it unchanged.
		if (MesonApplet.rotateInput) {
			if (rotation > 0) {	
				int tmp = y;
				y = viewHeight - x;
				x = tmp;			
			}
			else if (rotation < 0) {
				int tmp = x;
				x = viewWidth - y;
				y = tmp;				
			}
		}
		// Events with the control key held are ignored.
		if (event != null && (event.getModifiers() & InputEvent.CTRL_MASK) != 0) {
			return;
		}
		// The control check comes before any state change, so a control-press leaves the previous
		// trail and pressTime intact.
		pressTime = clock.getTimeMicros();
		pressed = true;
		lastX = x;
		lastY = y;
		
		// Slot 0 gets the press point and pointCount becomes 1, which extendTrail requires before
		// it adds anything.
		pointCount = 0;
		trailData[pointCount << 2] = x;
		trailData[(pointCount << 2) + 1] = y;
		trailTimes[pointCount] = pressTime;
		pointCount++;
	}
	
	@Override
	public void mouseDragged(MouseEvent event) {
		extendTrail(event, event.getX(), event.getY(), 0);
	}
	
	/**
	 * Appends a drag point when it is far enough from the last stored one. At most trailCapacity
	 * points are kept, dropping the oldest when full. Rotation and control handling match
	 * beginTrail.
	 */
	public void extendTrail(MouseEvent event, int x, int y, double rotation) {
		if (MesonApplet.rotateInput) {
			if (rotation > 0) {	
				int tmp = y;
				y = viewHeight - x;
				x = tmp;			
			}
			else if (rotation < 0) {
				int tmp = x;
				x = viewWidth - y;
				y = tmp;				
			}
		}		
		if (event != null && (event.getModifiers() & InputEvent.CTRL_MASK) != 0) {
			return;
		}
		lastX = x;
		lastY = y;
		
		// A point is added only when it differs from the last stored point by more than
		// minMoveDistance on either axis. Example with 40: last (100, 100) and a drag to (130,
		// 145) adds it since 45 > 40, but (130, 130) does not. With pointCount 0, a drag with no
		// prior press adds nothing.
		if (pointCount > 0 && (Math.abs(trailData[(((pointCount-1)) << 2)] - x) > minMoveDistance || Math.abs(trailData[(((pointCount-1)) << 2) + 1] - y) > minMoveDistance)) {
			// Full trail: every point shifts one slot toward the front, losing the oldest, then
			// the last slot is overwritten. pointCount stays at trailCapacity.
			if (pointCount >= trailCapacity) {
				for (int i = 1; i < trailCapacity; i++) {
					trailData[((i-1) << 2)] = trailData[(i << 2)];
					trailData[((i-1) << 2) + 1] = trailData[(i << 2) + 1];
					trailTimes[i-1] = trailTimes[i];
				}
				trailData[(((pointCount-1)) << 2)] = x;
				trailData[(((pointCount-1)) << 2) + 1] = y;
				// Timestamps move with their points during the shift, so render computes correct
				// ages for the survivors.
				trailTimes[pointCount-1] = clock.getTimeMicros();
			}
			else {
				trailData[pointCount << 2] = x;
				trailData[(pointCount << 2) + 1] = y;
				trailTimes[pointCount] = clock.getTimeMicros();
				pointCount++;
			}
		}
	}

	/**
	 * Releasing does not stop the effect; render keeps drawing until fadeMicros after the press.
	 */
	@Override
	public void mouseReleased(MouseEvent event) {
		if (event != null && (event.getModifiers() & InputEvent.CTRL_MASK) != 0) {
			return;
		}
		// Control-held releases are skipped, matching press and drag.
		releaseTime = clock.getTimeMicros();
		pressed = false;
	}

	@Override
	public void mouseExited(MouseEvent event) {
		
	}

}
