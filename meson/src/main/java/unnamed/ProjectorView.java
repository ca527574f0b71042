/*
 * Captures the main GL scene into a rectangle texture on every rendered frame and draws it back
 * onto the main surface, with the area outside a movable crop rectangle turned gray. The same crop
 * is shown on an output window on another display, scaled by an area-averaging shader and
 * letterboxed. renderFrame must run on the main drawable first: it sizes the textures, creates the
 * target, default and source rectangles and advances the eased crop. display and drawScene on the
 * output canvas then read textureIds[0] and those rectangles through the shared context. Presses
 * near the frame's top-middle or corner handles move or resize targetRect, and all other mouse
 * events go to the active board or the applet. layoutFrame, updateSourceRect and the fullView,
 * transitioning, dirty and layoutDirty flags decide whether the crop eases toward the user's
 * frame, a computed default zoom or the whole frame.
 */
package unnamed;

import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.gl.MesonGLWhiteboard;
import com.brivorio.meson.gl.remote.MesonGLHTTPServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.media.opengl.DebugGL2;
import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLProfile;
import javax.media.opengl.awt.GLCanvas;

/**
 * GL listener for the output canvas and mouse listener for the main view. Mouse events that don't
 * grab a frame handle pass unchanged to mouseDelegate and motionDelegate, which point either at
 * the active whiteboard board or at the applet.
 */
public class ProjectorView extends GLRenderContext implements GLEventListener,
    MouseListener, MouseMotionListener, TransitionHolder
{ 
    private final boolean verbose             = false;
    /**
     * Read only at construction and in renderFrame: when set in the constructor, a GpuTimer is
     * created and renderFrame prints and times the capture pass with it.
     */
    private       boolean debugOutput         = false;
    
    private long idleTimeoutMs        = 60 * 1000;   //ms
    /**
     * When true, createOutputWindow skips the display lookup and calls reshape with a null
     * drawable, so the surface becomes 1024x768 but no output shader is compiled.
     */
    private boolean useSimpleWindow   = false;       //use a plain AWT window without an OpenGL canvas
    /**
     * Divisor for the default zoom that layoutFrame(false) computes when frame and surface sizes
     * match: a 480x320 frame with factor 2 gives a 240x160 rectangle at (120,80).
     */
    private float zoomFactor          = 2.0f; 
    /**
     * Compared in drawFrameBorder with the milliseconds since lastActivityTime; only once that
     * many have passed in full view does captureReady turn on and the outline and corner handles
     * stop being drawn.
     */
    private long captureDelayMs       = 1500000000L;
    /**
     * Smallest size a corner drag may shrink targetRect to; mouseDragged clamps the width or
     * height to these values.
     */
    private int minWidth              = 256, minHeight = 192;
    /**
     * Largest magnification drawScene allows: when fewer than 1/maxScale source pixels would map
     * to each output pixel, the target area is shrunk about the centre so the scale stays at
     * 1/maxScale.
     */
    private float maxScale            = 4.0f;
    /**
     * Pixel distance from a handle centre within which isWithinHandle counts a press as a hit; the
     * test uses strictly less than.
     */
    private double hitRadius          = 60;
    /**
     * When true, updateSourceRect eases sourceRect toward activeRect over several frames; when
     * false it copies targetRect at once. setSourceBounds clears it, and the zoom and reset paths
     * set it.
     */
    private boolean layoutDirty       = true;
    /**
     * Fraction of the remaining distance that each updateSourceRect call covers: 0.1 moves a
     * corner from 0 toward 120 by 12, then 10.8, and so on.
     */
    private float smoothing           = 0.1f;
    /**
     * Cleared by the constructor when ShaderProgram reports no GLSL support; renderFrame then
     * returns at once, so nothing is captured or composited.
     */
    private boolean shaderSupported   = true;
    private boolean sharpenEnabled    = false;
    private boolean overlayEnabled    = true;
    /**
     * Shared by all instances and set once the missing-GLSL message has been printed, so the
     * message appears once per JVM.
     */
    private static boolean glslWarningShown = false;

    private GLAutoDrawable autoDrawable;
    /**
     * GL of the main drawable, fetched again at the start of each renderFrame. captureBackBuffer
     * and drawFrameShade use it, so they rely on renderFrame having run.
     */
    private GL2 gl3;

    /**
     * Output canvas created by createOutputWindow; it stays null in the simple-window path, and
     * getCanvas returns it to the inner window classes.
     */
    private GLCanvas canvas2;
    /**
     * Receives mouse events that the frame handles don't take; the constructor and
     * setPresenterMode point it at the active board, or at the applet when there is no presenter
     * toolbar.
     */
    private MouseListener mouseDelegate;
    private MouseMotionListener motionDelegate;

    /**
     * Size of the captured main frame in pixels; renderFrame replaces it whenever its w and h
     * arguments differ, and reallocates both textures at the same time.
     */
    private int frameWidth    = 480, frameHeight    = 320;
    private OutputFrame toolbarFrame;
    /**
     * Window on the chosen display that holds canvas2; renderFrame repaints it every frame, and
     * that repaint is what drives drawScene on the output canvas.
     */
    private Window outputWindow;

    private int requestedWidth    = 480, requestedHeight    = 320;

    // Letterbox offset of the image inside the output surface
    private int offsetX = 0, offsetY = 0;

    private int lastRequestedWidth  = 480, lastRequestedHeight  = 320;
    // Size of the output surface
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Area-averaging shader for the output canvas; reshape disposes it and compiles a new one
     * whenever the output surface changes size and a drawable is given.
     */
    private ShaderProgram            frameRenderer;
    /**
     * Second area-averaging program, compiled lazily by renderScreenCast so the crop can be drawn
     * into the main drawable in SCREEN_CAST mode 3.
     */
    private ShaderProgram            screenCastRenderer;
    /**
     * Program built from sharpenShader, compiled lazily by the first renderFrame and used for both
     * compositing passes on the main surface.
     */
    private ShaderProgram            compositeRenderer;
    /**
     * Two rectangle-texture names of frame size. Entry 0 is what drawScene samples for the output
     * window; entry 1 receives the capture when sharpen is on, and entry 0 then gets the
     * composited result.
     */
    private int[]                 textureIds = new int[2];

    /**
     * The frame the user moves and resizes, in frame pixels with y growing downward; drawing code
     * flips it with frameHeight minus y. It stays null until the first renderFrame.
     */
    private java.awt.Rectangle        targetRect;
    /**
     * The crop actually applied this frame. updateSourceRect eases it toward activeRect or snaps
     * it to targetRect, and the shaders, overlay and coordinate conversions read it.
     */
    private java.awt.Rectangle        sourceRect = new java.awt.Rectangle();
    /**
     * Goal of the easing in updateSourceRect: either targetRect itself, so later edits to
     * targetRect are followed, or defaultRect while returning to the whole frame.
     */
    private java.awt.Rectangle         activeRect;
    
    /**
     * Whole-frame rectangle created with the first texture allocation; resetSourceBounds and
     * layoutFrame(true) use it as the easing goal.
     */
    private java.awt.Rectangle defaultRect;
    /**
     * While true, renderFrame skips renderWithOverlay, so no border or shade is drawn;
     * checkMonitorState, updateContentState and the source-bounds methods decide it.
     */
    private boolean               needsRedraw;

    /**
     * Float copies of the crop edges, left, top, right and bottom, so the easing keeps its
     * fractional progress between frames while sourceRect gets truncated integers.
     */
    private float         smoothX0, smoothY0, smoothX1, smoothY1;
    /**
     * True while the crop covers the whole frame. layoutFrame(false) clears it; updateSourceRect
     * sets it when an easing back ends within 2 pixels of the full frame, and layoutFrame(true)
     * sets it directly when no easing is pending.
     */
    private boolean fullView = true;
    /**
     * Set by layoutFrame(true) while the crop eases back to the whole frame; while it is set,
     * layoutFrame ignores further full-view requests and centerFrameOnBoard does nothing.
     */
    private boolean         transitioning = false;
    /**
     * Marks targetRect as placed by the user or by content zoom, so layoutFrame(false) keeps it
     * instead of computing the default zoom; it also makes drawFrameBorder draw in full view.
     */
    private boolean dirty = false;
    private float      scale = 1.0f;
    /**
     * Drag modes chosen in mousePressed: moving follows the top-middle handle, resizing follows
     * the corner in dragCorner; mouseReleased clears both.
     */
    private boolean         moving;
    private boolean        resizing;
    /**
     * Set during a move drag once the pointer has gone more than 30 pixels and the frame is under
     * half the frame size; it sends the view back to full frame and changes the outline pattern.
     */
    private boolean dragThresholdPassed;
    /**
     * Handles respond to presses only while this is true; refreshOutput and
     * onPresenterStateChanged set it, resetProjection and the idle timeout clear it.
     */
    private boolean         screenCastActive;
    /**
     * While set, a move drag that passes the drag threshold returns the view to the whole frame;
     * cleared by stopPresentation, resetCaptureState and the unzoomed presenter state.
     */
    private boolean pendingRefresh;
    
    private int lastMouseX;
    private int lastMouseY;
    private boolean              pressed;
    private float              aspectRatio;
    
    /**
     * Passed to the output shader as VERTICAL_FLIP and HORIZONTAL_FLIP, which receive the surface
     * height and width when true and 0 otherwise.
     */
    private boolean         flipped;
    
    /**
     * Corners of targetRect in GL coordinates with y up, filled by drawFrameBorder; the move
     * handle uses entries 0 and 1 even on frames where captureReady stops them from being
     * refilled.
     */
    private int[] cornerX = new int[4];
    private int[] cornerY = new int[4];
    /**
     * Corner being resized: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, in
     * targetRect's y-down coordinates.
     */
    private int dragCorner;
    /**
     * Static time in ms of the last press or drag on any instance, also set at construction;
     * renderFrame's idle timeout and drawFrameBorder's captureReady measure from it.
     */
    public static long lastActivityTime;
    /**
     * Recomputed on each drawFrameBorder call that draws anything; while true the outline and
     * corner handles are not drawn and mousePressed ignores corner hits.
     */
    private boolean captureReady = false;
    /**
     * Point where a move drag began; the 30-pixel drag threshold is measured from it.
     */
    private int pressX, pressY;
    private GpuTimer debugTimer;
    /**
     * True from a press that grabbed a handle until the next press; isPresenting reports it
     * together with the board's interaction state.
     */
    private boolean presenterActive;
    /**
     * Static flag that this view sets only when it consumes a press, drag or release itself, and
     * clears before it forwards an event.
     */
    public static boolean mouseHandled;
    
    /**
     * Idle limit in seconds, one hour by default; renderFrame compares it with the whole seconds
     * since lastActivityTime.
     */
    private long autoHideDelay =  (60 * 60);
    
    private MesonGLWhiteboard activeBoard, presenterBoard, whiteboardBoard;
    /**
     * Where drawScene last placed the image on the output surface, in surface pixels with y up,
     * along with viewScale as the horizontal source pixels per output pixel.
     */
    private java.awt.Rectangle viewRect = new java.awt.Rectangle();
    private float viewScale;
    /**
     * Content zoom last passed to updateContentState; values above 1 make onPresenterStateChanged
     * and refreshOutput adopt the content rectangle as the crop.
     */
    private float contentScale = 1;
    private int contentX, contentY, contentWidth, contentHeight;
    private boolean wasFullscreen;
    private boolean pendingUpdate;
    
    /**
     * Once set, every drawScene ends by copying the finished output surface into captureTexture;
     * nothing in this class clears it.
     */
    private boolean captureRequested;
    private int[] captureTexture = new int[1];
    private int captureWidth;
    private int captureHeight;
    /**
     * Time of the last presenter state change; checkMonitorState acts only when more than
     * inputDelayMs (4000 ms, so 4 s) has passed since it.
     */
    private long        lastInputTime;
    private long        inputDelayMs = 4000;
    
    
    /**
     * Fragment shader for the output window. Fragments outside the TARGET box are discarded. At
     * scale 1 it copies the texel at the fragment plus the source offset; otherwise each output
     * pixel covers a SCALE_X by SCALE_Y box of source texels, averaged by overlap area. With scale
     * 2.5, no offsets and fragment x 0.5, the box runs from 0 to 2.5, so texels 0, 1 and 2 get
     * weights 1, 1 and 0.5 along x.
     */
    public String areaAveragingShader =
        "    // Area-Averaging GLSL shader for Frame Buffer Post-Processing             \n" +
        "    #extension GL_ARB_texture_rectangle : enable                               \n" +
        "    #define VERSION FrameBufferPostProcessingShader 1.0                        \n" +
        "    #define VERTEX_SHADER NONE                                                 \n" +
        "    uniform sampler2DRect tex;                                                 \n" +
        "    uniform float TARGET_X0;                                                   \n" +
        "    uniform float TARGET_Y0;                                                   \n" +
        "    uniform float TARGET_WIDTH;                                                \n" +
        "    uniform float TARGET_HEIGHT;                                               \n" +
        "    uniform float SOURCE_OFFSET_X;                                             \n" +
        "    uniform float SOURCE_OFFSET_Y;                                             \n" +
        "    uniform float SCALE_X;                                                     \n" +
        "    uniform float SCALE_Y;                                                     \n" +
        "    uniform int VERTICAL_FLIP;                                                 \n" +
        "    uniform int HORIZONTAL_FLIP;                                               \n" +
        "                                                                               \n" +
        "    vec3 texAreaAveraging( vec2 sourceCoordX, vec2 sourceCoordY )              \n" +
        "    {                                                                          \n" +
        "        float y = sourceCoordY.x;                                              \n" +
        "        float y1 = sourceCoordY.y;                                             \n" +
        "        float x1 = sourceCoordX.y;                                             \n" +
        "        float sumWeights = 0.0;                                                \n" +
        "        vec3 sumWeightedColors = vec3(0.0,0.0,0.0);                            \n" +
        "        do                                                                     \n" +
        "        {                                                                      \n" +
        "            float h = min( (y1-y), (float(int(y))+1.0-y) );                    \n" +
        "            h = max( h, 0.001);   // This is an extremely rare case. h shouldn't be too small to prevent condition (y+h)==y \n" +
        "            float x = sourceCoordX.x;                                          \n" +
        "            do                                                                 \n" +
        "            {                                                                  \n" +
        "                float w = min( (x1-x), ((float(int(x))+1.0-x)) );              \n" +
        "                w = max( w, 0.001);                                            \n" +
        "                vec4 c = texture2DRect( tex, vec2(x,y) );                      \n" +
        "                sumWeights += w*h;                                             \n" +
        "                sumWeightedColors += c.rgb*w*h;                                \n" +
        "                x += w;                                                        \n" +
        "             } while( x<x1 );                                                  \n" +
        "                                                                               \n" +
        "            y += h;                                                            \n" +
        "        } while ( y<y1 );                                                      \n" +
        "        return sumWeightedColors/sumWeights;                                   \n" +
        "    }                                                                          \n" +
        "    void main ()                                                               \n" +
        "    {                                                                          \n" +
        "        if ( gl_FragCoord.x<TARGET_X0 ) discard;                               \n" +
        "        if ( gl_FragCoord.x>TARGET_X0+TARGET_WIDTH ) discard;                  \n" +
        "        if ( gl_FragCoord.y<TARGET_Y0 ) discard;                               \n" +
        "        if ( gl_FragCoord.y>TARGET_Y0+TARGET_HEIGHT ) discard;                 \n" +
        "        if ( SCALE_X==1.0 && SCALE_Y==1.0 )                                    \n" +
        "        {                                                                      \n" +
        "            gl_FragColor.rgb = texture2DRect( tex, gl_FragCoord.xy+vec2(SOURCE_OFFSET_X,SOURCE_OFFSET_Y)).rgb;  \n" +
        "        }                                                                      \n" +
        "        else                                                                   \n" +
        "        {                                                                      \n" +
        "              vec2 sourceCoordX,sourceCoordY;                                  \n" +
        "              sourceCoordX = vec2( ((gl_FragCoord.x-TARGET_X0)-0.5)*SCALE_X+SOURCE_OFFSET_X, ((gl_FragCoord.x-TARGET_X0)+0.5)*SCALE_X+SOURCE_OFFSET_X );\n" +
        "              sourceCoordY = vec2( ((gl_FragCoord.y-TARGET_Y0)-0.5)*SCALE_Y+SOURCE_OFFSET_Y, ((gl_FragCoord.y-TARGET_Y0)+0.5)*SCALE_Y+SOURCE_OFFSET_Y );\n" +
        "            gl_FragColor.rgb = texAreaAveraging(sourceCoordX, sourceCoordY );      \n" +
        "        }                                                                      \n" +
        "        gl_FragColor.a = 1.0;                                                  \n" +
        "    }                                                                          \n";
    
    
    /**
     * Compositing shader for the main surface: each fragment reads the captured texel at its own
     * window position and keeps its colour inside the half-open TARGET box, using GL y-up
     * coordinates. Outside the box the colour becomes its luma, 0.299R + 0.587G + 0.114B.
     */
    public String sharpenShader =
        "    // Intensity Sharpen GLSL shader for Frame Buffer Post-Processing          \n" +
        "    #extension GL_ARB_texture_rectangle : enable                               \n" +
        "    #define VERSION FrameBufferPostProcessingShader 1.0                        \n" +
        "    #define VERTEX_SHADER NONE                                                 \n" +
        "    #define CENTRAL_WEIGHT 10.0                                                \n" +
        "    #define DIVISOR 6.0                                                        \n" +
        "    uniform sampler2DRect tex;                                                 \n" +
        "    uniform float TARGET_X0;                                                   \n" +
        "    uniform float TARGET_Y0;                                                   \n" +
        "    uniform float TARGET_X1;                                                   \n" +
        "    uniform float TARGET_Y1;                                                   \n" +
        "    uniform bool SHARPEN;                                                   \n" +
        "    vec3 yuv( vec3 color )                                                     \n" +
        "    {                                                                          \n" +
        "        float y = 0.299*color.r + 0.587*color.g + 0.114*color.b;               \n" +
        "        float u = -0.16875*color.r - 0.33126*color.g + 0.5*color.b;            \n" +
        "        float v = 0.5*color.r - 0.41869*color.g - 0.08131*color.b;             \n" +
        "        return vec3(y,u,v);                                                    \n" +
        "    }                                                                          \n" +
        "    vec3 texSharpen( vec4 screenCoord )                                        \n" +
        "    {                                                                          \n" +
        "        vec3 c = texture2DRect(tex, screenCoord.xy ).rgb;                      \n" +
        "        vec3 colorYUV = yuv(c);                                                \n" +
        "        if ( screenCoord.x>=TARGET_X0 && screenCoord.x<TARGET_X1 &&            \n" +
        "             screenCoord.y>=TARGET_Y0 && screenCoord.y<TARGET_Y1 )             \n" +
        "        {                                                                      \n" +
        "        }                                                                      \n" +
        "        else                                                                   \n" +
        "        { // Gray-out the area outside the projected rectangle                 \n" +
        "            c.rgb = vec3(colorYUV.x,colorYUV.x,colorYUV.x);                    \n" +
        "        }                                                                      \n" +
        "        return c;                                                              \n" +
        "                                                                               \n" +
        "    }                                                                          \n" +
        "    void main ()                                                               \n" +
        "    {                                                                          \n" +
        "        gl_FragColor.rgb = texSharpen( gl_FragCoord );                         \n" +
        "        gl_FragColor.a = 1.0;                                                  \n" +
        "    }\n";
    
    
    /**
     * Probes GLSL support with a throwaway program, then builds the boards that the static feature
     * flags allow. Without the presenter toolbar, activeBoard and presenterBoard stay null and
     * mouse events go straight to the applet.
     */
    public ProjectorView( final MesonGLApplet appContext,  GLAutoDrawable drawable, GLCanvas canvas )
    {
        super( appContext, drawable, canvas );
        
        ShaderProgram sp = new ShaderProgram(drawable);
        
        // glslWarningShown is static, so only an instance built before the message has been
        // printed reaches this branch.
        if ( !sp.isSupported() && !glslWarningShown )
        {
            shaderSupported = false;
            System.err.println("Projector Feature has been disabled as GLSL is not supported");
            glslWarningShown = true;
        }
        
        // The whiteboard board, when enabled, is created but not made active;
        // setPresenterMode(true) switches to it later.
        if ( MesonGLApplet.ENABLE_WHITEBOARD_MODE )
        {
            this.whiteboardBoard = new MesonGLWhiteboard(appContext, drawable, canvas, appContext, appContext, false );
            this.whiteboardBoard.setOverlay(this);
        }

        if ( MesonGLApplet.PRESENTATION_TOOLBAR_ENABLED )
        {
            this.activeBoard = presenterBoard = new MesonGLWhiteboard(appContext, drawable, canvas, appContext, appContext, true );
            this.activeBoard.setOverlay( this );
            this.mouseDelegate = activeBoard;
            this.motionDelegate = activeBoard;
        }
        else
        {
            this.mouseDelegate = appContext;
            this.motionDelegate = appContext;
        }
    
        // Starts the idle clock shared by all instances so the auto-hide in renderFrame doesn't
        // fire at once.
        this.lastActivityTime = System.currentTimeMillis();
        
        if ( this.debugOutput )
        {
            this.debugTimer = new GpuTimer( (GL2)drawable.getGL() );
        }
    }
    
    
    /**
     * Read-and-clear: returns true once after onPresenterStateChanged or resetProjection flagged
     * new content bounds, and false afterward until the next flag.
     */
    public boolean consumeUpdate()
    {
        boolean ret = this.pendingUpdate;
        this.pendingUpdate = false;
        return ret;
    }
    
    public float getContentScale()
    {
        return this.contentScale;
    }

    /**
     * Builds a new Rectangle on each call from the last values given to updateContentState or
     * resetProjection, so callers may change it freely.
     */
    public java.awt.Rectangle getContentBounds()
    {
        return new java.awt.Rectangle(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
    }
    
    /**
     * Takes effect at the end of the next drawScene; captureBackBuffer then refreshes
     * captureTexture on every output frame.
     */
    public void requestCapture()
    {
        this.captureRequested = true;
    }
    
    public int getCaptureTexture()
    {
        return this.captureTexture[0];
    }
    
    public int getCaptureWidth()
    {
        return this.captureWidth;
    }

    public int getCaptureHeight()
    {
        return this.captureHeight;
    }
    
    /**
     * Copies the current read buffer of the context behind gl3 into captureTexture. It makes a new
     * texture name only when the size changes and respecifies the full w by h storage on each call
     * through glCopyTexImage2D, with nearest filtering and edge clamping so rectangle-texture
     * lookups stay in range.
     */
    private final void captureBackBuffer( int w, int h )
    {
        if ( w != this.captureWidth || h != this.captureHeight )
        {
            if ( this.captureTexture[0] != 0 )
            {
                gl3.glDeleteTextures(1, this.captureTexture, 0 );
                GraphicMemoryTracker.instance.untrackTexture( this.captureTexture[0] );
            }
            
            gl3.glGenTextures(1, captureTexture, 0);    
            this.captureWidth = w;
            this.captureHeight = h;
        }

        gl3.glReadBuffer(MesonGLApplet.BACK_BUFFER);
        gl3.glActiveTexture(GL.GL_TEXTURE0);
        gl3.glEnable(GL.GL_TEXTURE_2D);
        
        gl3.glBindTexture(GL2.GL_TEXTURE_RECTANGLE, this.captureTexture[0] );
        
        gl3.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        gl3.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl3.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
        gl3.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);

        gl3.glCopyTexImage2D(GL2.GL_TEXTURE_RECTANGLE, 0, GL.GL_RGBA, 0, 0, w, h, 0);          
        GraphicMemoryTracker.instance.trackTexture2D(gl3, 0, w, h, 4, this.getClass() );    
        
    }
    
    
    public int getPrimaryTexture()
    {
        return this.textureIds[0];
    }
    
    public int getSecondaryTexture()
    {
        return this.textureIds[1];
    }
    
    private boolean  lastPresenterState = false;
    /**
     * Builds an XML snapshot of the active toolbar kind, board visibility and the state of each
     * toolbar. When force is true it builds only if the presenter toolbar reports a click or the
     * mode changed since the last snapshot, and returns null otherwise; when force is false the
     * short-circuit skips consumeClick, so a pending click stays for a later call.
     */
    public String buildStateXml( boolean force )
    {
        // The mode counts as presenter only while the presenter board is the active one, compared
        // by identity.
        boolean presenterMode =  this.activeBoard == this.presenterBoard;
        
        if ( !force || 
              this.activeBoard.getToolbar().consumeClick() ||
              this.lastPresenterState != presenterMode )
        {
            StringBuffer xml = new StringBuffer();
            
            xml.append( "<?xml version=\"1.0\"?> " );
            xml.append( "<root> " );

            if ( presenterMode )
            {
                xml.append( "<toolbar>Presenter</toolbar> " );
            }
            else
            {
                xml.append( "<toolbar>Whiteboard</toolbar> " );
            }

            if ( this.activeBoard.isVisible() )
            {
                xml.append( "<visible>true</visible> " );
            }
            else
            {
                xml.append( "<visible>false</visible> " );
            }
           
            // The presenter toolbar's state is always written, and the whiteboard's only when that
            // board exists, so a reader sees one or two toolbar sections.
            this.presenterBoard.getToolbar().appendState( xml );
            
            if ( this.whiteboardBoard != null )
            {
                this.whiteboardBoard.getToolbar().appendState( xml );
            }
            
            xml.append( "</root>   " );

            // Remembering the mode here lets the next forced call detect a switch even when no
            // toolbar click was registered.
            this.lastPresenterState = presenterMode;
            return xml.toString();
        }
        else
        {
            return null;
        }
    }
    
    
    public float getViewScale()
    {
        return this.viewScale; 
    }
    
    public java.awt.Rectangle getViewRect()
    {
        return this.viewRect;
    }
    
    

    public boolean isBoardReady()
    {

        return this.activeBoard.getToolbar().isHandled();
    }
    
    
    /**
     * Sets needsRedraw, which hides the overlay, only when zoomed content (scale above 1) exactly
     * matches the current crop after a fullscreen refresh, more than inputDelayMs has passed since
     * the last presenter change, no check has been done yet and no secondary monitor is found. Any
     * other call after the delay clears needsRedraw and marks the check done, so it doesn't fire
     * again until onPresenterStateChanged re-arms it.
     */
    public void checkMonitorState( float scale, int x, int y, int w, int h )
    {
        if ( scale > 1 &&
             this.wasFullscreen &&
             this.sourceRect.x == x && this.sourceRect.y == y && this.sourceRect.width == w && this.sourceRect.height == h )
        {
            if ( !this.secondaryMonitorChecked &&
                 System.currentTimeMillis() - this.lastInputTime > this.inputDelayMs &&
                 !super.applet.hasSecondaryMonitor() )
            {
                this.needsRedraw = true;
            }
        }
        else
        {
            if ( System.currentTimeMillis() - this.lastInputTime > this.inputDelayMs )
            {
                this.needsRedraw = false;
                this.secondaryMonitorChecked = true;
            }
        }
    }
    
    private boolean secondaryMonitorChecked;
    
    /**
     * Records the content zoom and rectangle and decides needsRedraw from the change. The first
     * test compares the previous contentScale, so a jump from 1 to a zoom clears wasFullscreen
     * before the later tests read it.
     */
    public void updateContentState( float scale, int x, int y, int w, int h )
    {
        if ( this.contentScale == 1 && scale > 1 )
        {
            this.wasFullscreen = false;
        }
        
        // Back at scale 1 after a fullscreen refresh: the overlay stays hidden only while the
        // screen cast handler is busy, the view is full and no move drag has passed its threshold.
        if ( this.wasFullscreen && scale == 1 )
        {
            if ( !super.applet.getScreenCastHandler().isBusy() )
            {
                this.needsRedraw = false;
            }
            else if ( !this.fullView || this.dragThresholdPassed )
            {
                this.needsRedraw = false;
            }
            else
            {
                this.needsRedraw = true;
            }
        }
        
        // While casting a zoomed fullscreen view, the overlay is hidden only when the rectangle
        // equals the current crop and the applet is in headless presenter mode.
        if ( super.applet.getScreenCastHandler().isBusy() &&
             this.wasFullscreen && scale > 1.0f )
        {
            if ( this.sourceRect.x == x && this.sourceRect.y == y && this.sourceRect.width == w && this.sourceRect.height == h && super.applet.isHeadlessPresenterMode() )
            {
                this.needsRedraw = true;
            }
            else
            {
                this.needsRedraw = false;
            }
        }
        
        this.contentScale = scale;
        this.contentX = x;
        this.contentY = y;
        this.contentWidth = w;
        this.contentHeight = h;
        
        // A zoom marks the frame as placed and the layout as needing easing, so the next
        // layoutFrame(false) keeps the rectangle and updateSourceRect animates toward it.
        if ( scale > 1 )
        {
            dirty = true; 
            layoutDirty = true;
        }
    }
    
    /**
     * Frees both capture textures when entry 0 holds a name; gl must belong to the context that
     * created them.
     */
    public void releaseTextures( GL2 gl )
    {
        if ( textureIds[0] != 0 )
        {
            GraphicMemoryTracker.instance.untrackTexture( textureIds[0] );
            GraphicMemoryTracker.instance.untrackTexture( textureIds[1] );
            gl.glDeleteTextures(2, textureIds, 0);
        }
    }
    
    /**
     * Maps a 0..1 fraction to pixels, across the whole frame in whiteboard mode and inside
     * sourceRect otherwise. With sourceRect x 100 and width 200, a fraction of 0.25 gives 100 +
     * (int)(50.5) = 150; adding 0.5 before truncation rounds non-negative values.
     */
    public int toScreenX( double contentX )
    {
        if ( this.isWhiteboardMode() )
        {
            return (int) ((frameWidth * contentX) + 0.5);
        }
        else
        {
            return this.sourceRect.x + (int) ((sourceRect.width * contentX) + 0.5);
        }
    }
    
    public int toScreenY( double contentY)
    {
        if ( this.isWhiteboardMode() )
        {
            return (int) ((frameHeight * contentY) + 0.5);
        }
        else
        {
            return this.sourceRect.y + (int) ((sourceRect.height * contentY) + 0.5);
        }
    }
    
    /**
     * Inverse of toScreenX for input given as a fraction of the frame width, except in whiteboard
     * mode where the value is returned unchanged. With frameWidth 480, sourceRect x 120 and width
     * 240, an input of 0.5 gives (240 - 120) / 240 = 0.5; a zero width gives a float infinity or
     * NaN.
     */
    public float toContentX( float screenX )
    {
        if ( this.isWhiteboardMode() )
        {
            return screenX;
        }
        else
        {
            return (screenX*frameWidth - this.sourceRect.x)/sourceRect.width;
        }
    }
    
    public float toContentY( float screenY  )
    {
        if ( this.isWhiteboardMode() )
        {
            return screenY;
        }
        else
        {
            return (screenY*frameHeight - this.sourceRect.y)/sourceRect.height;
        }
    }
    
    /**
     * true selects the whiteboard board and false the presenter board; both mouse delegates
     * follow, so later unconsumed events reach the newly active board.
     */
    public void setPresenterMode( boolean activate )
    {
        if ( activate )
        {
            this.activeBoard = whiteboardBoard;
        }
        else
        {
            this.activeBoard = presenterBoard;
        }
        
        this.mouseDelegate = this.activeBoard;
        this.motionDelegate = this.activeBoard;
        
        super.applet.pleaseRepaint();
    }
    
    
    public boolean isWhiteboardMode()
    {
        return this.activeBoard == this.whiteboardBoard;
    }
    
    
    public int getTextureValue()
    {
        return this.textureIds[0];
    }
    
    public java.awt.Rectangle getSourceRect()
    {
        return sourceRect;
    }
    
    /**
     * Jumps the crop to the given bounds with no easing: sourceRect and targetRect get the same
     * values and targetRect becomes the goal. Clearing layoutDirty makes updateSourceRect copy
     * targetRect on later frames. targetRect must already exist, which the first renderFrame
     * ensures.
     */
    public void setSourceBounds( int x, int y, int width, int height )
    {
        this.layoutDirty = false;
        this.sourceRect.x = x;
        this.sourceRect.y = y;
        this.sourceRect.width = width;
        this.sourceRect.height = height;
        this.targetRect.setBounds( this.sourceRect );
        this.activeRect = this.targetRect;
        this.needsRedraw = true;
    }
    
    /**
     * Puts a fresh whole-frame targetRect in place and snaps sourceRect to defaultRect.
     * layoutDirty is set, so any later goal is eased toward. defaultRect must exist, which the
     * first renderFrame ensures.
     */
    public void resetSourceBounds()
    {
        this.layoutDirty  = true;
        this.needsRedraw = false;
        this.targetRect = new java.awt.Rectangle( 0, 0, this.frameWidth, this.frameHeight  );
        this.activeRect = defaultRect;
        this.sourceRect.setBounds( this.defaultRect );
    }

    /**
     * Reads x, y, width and height as Doubles from the first four entries, truncating each with
     * intValue (10.9 becomes 10) and ignoring any further entries. Fewer than four entries or a
     * non-positive size returns false with nothing changed.
     */
    public boolean presenterZoom( FastVector points )
    {
        if ( points.size() < 4 )
        {
            return false;
        }
        
        int idx=0;
        int x = ((Double)points.get(idx++)).intValue();
        int y = ((Double)points.get(idx++)).intValue();
        int w = ((Double)points.get(idx++)).intValue();
        int h = ((Double)points.get(idx++)).intValue();

        if ( w>0 && h>0 )
        {
            // Copies into the existing targetRect rather than replacing it, so activeRect, which
            // may reference the same object, follows the new bounds.
            this.targetRect.setBounds( new java.awt.Rectangle(x, y, w, h) );
        }
        else
        {
            return false;
        }

        // dirty keeps this rectangle when layoutFrame(false) next runs, and layoutDirty makes the
        // crop ease toward it; this method does not call layoutFrame itself.
        this.layoutDirty = true;
        this.dirty = true;

        if ( this.isFullView() )
        {
            this.activeBoard.getToolbar().showZoomOut();
            this.activeBoard.getToolbar().clearSelection();
        }
        
        this.needsRedraw = false;
        return true;
    }
    
    
    /**
     * Resets both toolbars and leaves whiteboard mode through the applet; the result is true on
     * every call.
     */
    public boolean resetPresenterTools()
    {
        this.presenterBoard.getToolbar().resetTools();
        
        if ( this.whiteboardBoard != null )
        {
               this.whiteboardBoard.getToolbar().resetTools();
        }
        
        super.applet.setWhiteboardMode( false );
        
        return true;
    }
    
    
    /**
     * Takes seconds; zero or negative values are ignored and the previous delay stays.
     */
    public void setAutoHideDelay( int sec )
    {
        if ( sec > 0 )
        {
            this.autoHideDelay = sec;
        }
    }
    
    
    public boolean isPresenting()
    {
        if ( this.activeBoard == null )
        {
            return presenterActive;
        }
        else
        {
            return this.presenterActive || this.activeBoard.isInteractionHandled();
        }
    }
    
    
    /**
     * Resets the active board and its tools, then asks for the whole frame. transitioning is
     * cleared first because layoutFrame(true) ignores requests while it is set, which would leave
     * a stalled easing in place.
     */
    public void stopPresentation()
    {
        if ( this.activeBoard != null )
        {
            this.activeBoard.reset();
            this.activeBoard.getToolbar().resetTools();
        }
        
        this.transitioning = false;     //SanityCheck
        layoutFrame( true );
        this.pendingRefresh = false;
    }
    
    
    /**
     * Clearing dirty lets the next layoutFrame(false) compute a default zoom again, and clearing
     * screenCastActive stops the handles from taking presses. With screen cast support the content
     * state returns to an unzoomed whole frame and consumeUpdate reports it once.
     */
    public void resetProjection()
    {
        this.dirty = false;
        this.screenCastActive = false;

        if ( RenderServer.USE_SCREENCAST_ENABLED )
        {
            this.contentScale = 1;
            this.contentX = 0;
            this.contentY = 0;
            this.contentWidth = this.frameWidth;
            this.contentHeight = this.frameHeight;
            this.pendingUpdate = true;
        }
    }
    
    
    /** True while this view's content is screen cast: its crop then applies to the other clients. */
    public boolean isMainFrame()
    {
        return this.screenCastActive;
    }


    /**
     * Brings MesonGLWhiteboard.consumedEvent up to date for the last event this view passed on: only
     * a board sets it.
     */
    public void updateWhiteboardState()
    {
        if ( !(this.mouseDelegate instanceof MesonGLWhiteboard) )
        {
            MesonGLWhiteboard.consumedEvent = false;
        }
    }


    public MesonGLWhiteboard getActiveBoard()
    {
        return this.activeBoard;
    }


    public void setRequestedSize( int width, int height )
    {
        this.requestedWidth = width;
        this.requestedHeight = height;
    }
    
    
    public void setSharpenEnabled( boolean b )
    {
        this.sharpenEnabled = b;
    }
    
    public void setOverlayEnabled( boolean b )
    {
        this.overlayEnabled = b;
    }
    
    /**
     * Returns the live rectangle, so a caller's changes move the frame directly.
     */
    public Rectangle getFrameRect()
    {
        return targetRect;
    }

    /**
     * Replaces the reference only; activeRect keeps the previous object until layoutFrame or
     * setSourceBounds reassigns it.
     */
    public void setFrameRect( Rectangle frameRect )
    {
        this.targetRect = frameRect;
    }

    public boolean isFullView()
    {
        return this.fullView;
    }

    
    /**
     * Shifts targetRect and pins it inside the frame on each axis. With frameWidth 480, width 240,
     * x 200 and dx +50 the sum 490 passes the edge, so x becomes 240; with x 10 and dx -30, x
     * becomes 0. dirty is set even when targetRect is null.
     */
    public void moveFrame( int deltaX, int deltaY )
    {
        if ( targetRect != null )
        {
            if ( targetRect.x+deltaX >= 0 && 
                 targetRect.x+deltaX+targetRect.width < this.frameWidth )
            {
                targetRect.x += deltaX;
            }
            else
            {
                if (  targetRect.x+deltaX < 0 )
                {
                    targetRect.x = 0;
                }
                
                if (  targetRect.x+deltaX+targetRect.width >= this.frameWidth )
                {
                    targetRect.x = this.frameWidth-targetRect.width;
                }
            }
            
            if ( targetRect.y+deltaY >= 0 && 
                    targetRect.y+deltaY+targetRect.height < this.frameHeight )
            {
                targetRect.y += deltaY;
            }
            else
            {
                if (  targetRect.y+deltaY < 0 )
                {
                    targetRect.y = 0;
                }
                
                if (  targetRect.y+deltaY+targetRect.height >= this.frameHeight )
                {
                    targetRect.y = this.frameHeight-targetRect.height;
                }
            }
            
        }
        
        this.dirty = true;
    }
    
    
    
    
    /**
     * full=true asks for the whole frame, full=false for a zoomed crop. The first branch handles a
     * zoomed view that is not already easing back: with layoutDirty it eases toward defaultRect,
     * otherwise it flips to full view at once. A full request while already in full view or easing
     * is ignored.
     */
    public void layoutFrame( boolean full )
    {
        if ( !this.fullView && !this.transitioning )
        {
            if ( !full )
            {
                //ignore
            }
            else
            {
                if ( this.layoutDirty )
                {
                    this.activeRect = defaultRect;
                    this.transitioning = true;
                    repaint();
                }
                else
                {
                    this.fullView = true;
                }
            }
        }
        else if ( full )
        {
            //ignore
        }
        else
        {
            // Without dirty, a default zoom is computed from the frame and surface sizes; with
            // dirty, the user's or content's rectangle is kept as it is.
            if ( !dirty )
            {
                if ( this.frameWidth == this.surfaceWidth &&
                     this.frameHeight == this.surfaceHeight )
                {
                    // Equal sizes: the frame divided by zoomFactor, centred. 480x320 with factor 2
                    // gives 240x160 at (120,80).
                    this.targetRect.width= (int) (this.frameWidth/this.zoomFactor);
                    this.targetRect.height= (int) (this.frameHeight/this.zoomFactor);
                    this.targetRect.x = (this.frameWidth-this.targetRect.width)/2;
                    this.targetRect.y = (this.frameHeight-this.targetRect.height)/2;
                    this.aspectRatio  = this.targetRect.width/(float)this.targetRect.height;
                }
                else if ( this.frameWidth >= surfaceWidth && this.frameHeight >= surfaceHeight )
                {
                    //render frame is larger than screen window. using 1:1 scaling in the centre of the full frame
                    this.targetRect.x = (frameWidth-surfaceWidth)/2;
                    // Frame at least as large as the surface in both axes, so a 1:1 crop sized to
                    // the surface is centred: frame 1920x1080 on a 1280x720 surface gives
                    // (320,180,1280,720).
                    this.targetRect.y = (frameHeight-surfaceHeight)/2;
                    this.targetRect.width= surfaceWidth;
                    this.targetRect.height= surfaceHeight;
                }
                else
                {
                    //render frame is smaller than the screen window. Scaling up from the centre.
                    this.targetRect.height = (int) (this.frameHeight/1.41f);
                    // Smaller frame: height is the frame height over 1.41 and width follows the
                    // surface's aspect. Frame 480x320 on 1024x768 gives height 226, width
                    // (int)(226 x 1.333) = 301 and origin (89,47).
                    float aspect = (float)surfaceWidth/surfaceHeight;
                    this.targetRect.width = (int)(this.targetRect.height*aspect);
                    this.targetRect.x = (this.frameWidth-this.targetRect.width)/2;
                    this.targetRect.y = (this.frameHeight-this.targetRect.height)/2;
                }
            }
            
            
            // targetRect becomes the easing goal by reference, so later handle drags on it are
            // followed without another layoutFrame call.
            this.activeRect = this.targetRect;
            this.fullView = false;
            
            this.transitioning = false;
            
            // A board with a drawn rectangle recentres the frame on its selection once the zoomed
            // layout is set.
            if ( this.activeBoard != null && this.activeBoard.hasRectangle )
            {
                this.centerFrameOnBoard();
            }
        }
    }
    
    
    public float getScale()
    {
        return scale;
    }

    
    public void setScale( float scale )
    {
        this.scale = scale;
    }

    public void setFlipped( boolean b )
    {
        this.flipped = b;
    }
    
    public boolean getFlipped()
    {
        return this.flipped;
    }
    
    /**
     * Reacts to a presenter's zoom change: zoomed content becomes the crop and casting turns on,
     * otherwise the view resets and eases back to the whole frame. A null session is ignored, and
     * each handled call stamps lastInputTime, which delays checkMonitorState.
     */
    public void onPresenterStateChanged( MesonGLHTTPServer.Session s )
    {
        if ( s == null )
        {
            return;
        }
        
        this.lastInputTime = System.currentTimeMillis();
        
        RenderServer rs = s.getRenderer();
        
        // Reset is requested from the session's renderer whenever RenderServer reports its static
        // frame state as dirty.
        if ( RenderServer.isFrameDirty() )
        {
            rs.resetZoomFrame();
        }
        
        WhiteboardToolbar wt = this.activeBoard.getToolbar();

        // setSourceBounds clears layoutDirty and sets needsRedraw, so both are reassigned below.
        // layoutFrame(false) keeps this rectangle because updateContentState has already set dirty
        // for zoomed content.
        if (  this.contentScale > 1 )
        {
            this.setSourceBounds( this.contentX, contentY, contentWidth, contentHeight );
            this.layoutDirty = true;
            this.wasFullscreen = true;
            this.screenCastActive = true;
            this.pendingRefresh = true;
            this.layoutFrame( false );
            this.needsRedraw = false;
            // Re-arms the one-off secondary monitor check that checkMonitorState performs after
            // inputDelayMs.
            this.secondaryMonitorChecked = false;

            // instanceof is false only when getToolbar returned null, so the toolbar update is
            // skipped in that case alone.
            if ( wt instanceof WhiteboardToolbar )
            {
                wt.selectZoomOut( false );
            }
        }
        else
        {
            // resetProjection runs before layoutFrame(true) so the content is marked unzoomed and
            // dirty is cleared before the easing starts.
            this.resetProjection();
            this.layoutFrame( true );
            this.pendingRefresh  = false;
            
            if ( wt instanceof WhiteboardToolbar )
            {
                wt.selectZoomIn( false );
            }
        }
        
        // Flags the change so the next consumeUpdate returns true.
        this.pendingUpdate = true;
    }
    
    /**
     * Turns on casting and a zoomed layout. The zoomed content rectangle is adopted only when no
     * screen cast handler exists or it is idle; setSourceBounds clears layoutDirty, so it is set
     * again right after.
     */
    public void refreshOutput()
    {
        if ( super.applet.getScreenCastHandler() == null || !super.applet.getScreenCastHandler().isBusy() )
        {    
            if ( this.contentScale > 1 )
            {
                this.setSourceBounds( this.contentX, contentY, contentWidth, contentHeight );
                this.layoutDirty = true;
                this.wasFullscreen = true;
                this.needsRedraw = false;
            }
        }
        
        this.screenCastActive = true;
        this.pendingRefresh = true;
        this.layoutFrame( false );
    }
    
    
    /**
     * Ends the pending-refresh state and eases back to the whole frame.
     */
    public void resetCaptureState()
    {
        this.pendingRefresh = false;
        this.layoutFrame( true );
    }
    
    
    /**
     * Opens the output window on display displayIdx and returns false, creating nothing, when that
     * index is beyond the detected screens. The GLCanvas shares ctx, so drawScene can sample
     * textures made on the main drawable.
     */
    public boolean createOutputWindow( int displayIdx, GLContext ctx )
    {
        if ( this.useSimpleWindow )
        {
            this.outputWindow          = new Window( new Frame() );
            this.reshape((GLAutoDrawable)null, 0, 0, 1024, 768);
            return true;
        }
        else
        {
            GraphicsDevice screens[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            if (screens.length < displayIdx+1 )
            {
                return false;
            }

            GraphicsDevice secondaryDisplay = screens[displayIdx];
            GraphicsConfiguration c =  secondaryDisplay.getDefaultConfiguration();
            // OutputWindow sizes itself to the display's bounds, so it covers that whole screen.
            this.outputWindow = new OutputWindow ( null, c );

            this.outputWindow.setVisible( true );
            this.outputWindow.setBackground( Color.black );

            //Add openGL canvas to new window:
            GLCapabilities caps = new GLCapabilities(GLProfile.getGL2ES1());
            // Only a double-buffered colour buffer is requested; drawScene disables depth testing
            // and draws a single 2D quad, so no depth, stencil, accumulation or multisample
            // buffers are needed.
            caps.setDoubleBuffered(true);
            caps.setHardwareAccelerated( true );
            caps.setSampleBuffers( false );
            caps.setAccumAlphaBits(0);
            caps.setAccumRedBits( 0  );
            caps.setAccumGreenBits( 0 );
            caps.setAccumBlueBits( 0 );
            
            caps.setDepthBits( 0 );
            caps.setStencilBits( 0 );

            this.canvas2 = new GLCanvas(caps, null, ctx, secondaryDisplay );
            this.outputWindow.add(canvas2, BorderLayout.CENTER);
            this.outputWindow.validate();
            // Registering this view as listener makes init, reshape and display run for the output
            // canvas; display draws the crop with frameRenderer.
            this.canvas2.addGLEventListener(this);
            
            return true;
        }
   
    }
    
    
    /**
     * Runs once per main frame after the scene is drawn: it copies the back buffer into a texture,
     * redraws it with the crop shader so the outside turns gray, draws the border overlay and
     * applies the idle timeout. Returns at once when GLSL is unsupported.
     */
    public void renderFrame( int w, int h )
    {
        if ( !this.shaderSupported )
        {
            return;
        }
        
        gl3 = (GL2)super.drawable.getGL();
        
        // Both texture names are reallocated and the frame size updated only when the captured
        // size changes. Texture 1 is given storage too, so sharpen can be turned on at any frame.
        if ( w != this.frameWidth || h != this.frameHeight )    
        {
            if ( textureIds[0] != 0 )
            {
                gl3.glDeleteTextures(2, textureIds, 0);
                GraphicMemoryTracker.instance.untrackTexture( this.textureIds[0] );
                GraphicMemoryTracker.instance.untrackTexture( this.textureIds[1] );
            }
            
            
            // New names are generated after the old ones are freed and replace them in textureIds,
            // so drawScene and getPrimaryTexture see the new textures.
            gl3.glGenTextures(2, textureIds, 0);
            
            // Reading from the back buffer picks up the scene just rendered, before the buffers
            // are swapped.
            gl3.glReadBuffer(MesonGLApplet.BACK_BUFFER);

            
            gl3.glActiveTexture(GL.GL_TEXTURE0);
            gl3.glEnable(GL.GL_TEXTURE_2D);
            
            
            
            gl3.glBindTexture(GL2.GL_TEXTURE_RECTANGLE, textureIds[0]);
            
            gl3.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
            gl3.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);

            gl3.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
            gl3.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
            // glCopyTexImage2D both allocates w by h storage and fills it, so the later
            // glCopyTexSubImage2D calls have storage of the right size to write into.
            gl3.glCopyTexImage2D(GL2.GL_TEXTURE_RECTANGLE, 0, GL.GL_RGBA, 0, 0, w, h, 0);   
            GraphicMemoryTracker.instance.trackTexture2D(gl3, 0, w, h, 4, this.getClass() );    

            gl3.glBindTexture(GL2.GL_TEXTURE_RECTANGLE, textureIds[1]);

            gl3.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
            gl3.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
            gl3.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
            gl3.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
            gl3.glCopyTexImage2D(GL2.GL_TEXTURE_RECTANGLE, 0, GL.GL_RGBA, 0, 0, w, h, 0);          
            GraphicMemoryTracker.instance.trackTexture2D(gl3, 0, w, h, 4, this.getClass() );    
            
            frameWidth = w;
            frameHeight = h;
            
            // Only the first allocation creates the rectangles; later size changes keep the
            // existing ones as they are.
            if ( this.targetRect == null )
            {
                this.targetRect = new java.awt.Rectangle(0, 0, frameWidth, frameHeight  );
                this.defaultRect = new java.awt.Rectangle(0, 0, frameWidth, frameHeight  ); 
                this.activeRect = defaultRect;
                updateSourceRect( false );
            }
        }
        
        if ( this.requestedWidth != this.lastRequestedWidth ||
             this.requestedHeight != this.lastRequestedHeight )
        {
            this.lastRequestedWidth = this.requestedWidth;
            this.lastRequestedHeight = this.requestedHeight;
        }
        
        // Compiled once, on the first frame that reaches here, and reused afterward.
        if ( this.compositeRenderer == null )   //setup rendering of captured texture
        {
            this.compositeRenderer = new ShaderProgram(super.drawable);
            this.compositeRenderer.setSource(this.sharpenShader);
            this.compositeRenderer.compile();
            this.compositeRenderer.unbind();
        }

        if ( this.debugOutput )
        {
            System.out.println( this.debugTimer );
            this.debugTimer.start( "Capture pixel buffer and render quad" );
        }
        

        gl3.glActiveTexture(GL.GL_TEXTURE0);
        gl3.glEnable(GL.GL_TEXTURE_2D);
        
        // With sharpen on the raw capture goes to texture 1, leaving texture 0 free to receive the
        // composited image that the output window samples.
        if ( this.sharpenEnabled )
        {
            gl3.glBindTexture(GL2.GL_TEXTURE_RECTANGLE, textureIds[1]);
        }
        else
        {
            gl3.glBindTexture(GL2.GL_TEXTURE_RECTANGLE, textureIds[0]);
        }
        
        gl3.glCopyTexSubImage2D(GL2.GL_TEXTURE_RECTANGLE, 0, 0, 0, 0, 0, w, h);         //grab the framebuffer with glCopyTexSubImage2D(...)


        begin2D( w, h );
        // Advances the crop easing by one step per rendered frame, so the animation speed follows
        // the main frame rate.
        updateSourceRect( true );

        this.compositeRenderer.bind();
        this.compositeRenderer.setUniform("tex", GL.GL_TEXTURE0-GL.GL_TEXTURE0);
        this.compositeRenderer.setUniform("SHARPEN", this.sharpenEnabled ? 1 : 0 );
        
        // In full view or whiteboard mode the box spans the whole frame and nothing is grayed;
        // otherwise the crop is flipped to GL y-up. With frameHeight 320, y 40 and height 160, Y0
        // is 120 and Y1 is 280.
        if ( this.fullView || this.activeBoard == this.whiteboardBoard )
        {
            this.compositeRenderer.setUniform("TARGET_X0", 0f);
            this.compositeRenderer.setUniform("TARGET_X1", (float) this.frameWidth);
            this.compositeRenderer.setUniform("TARGET_Y0", 0f);
            this.compositeRenderer.setUniform("TARGET_Y1", (float) this.frameHeight);
        }
        else
        {
            this.compositeRenderer.setUniform("TARGET_X0", (float) sourceRect.x);
            this.compositeRenderer.setUniform("TARGET_X1", (float) (sourceRect.x+sourceRect.width));
            this.compositeRenderer.setUniform("TARGET_Y1", (float) (this.frameHeight-sourceRect.y));
            this.compositeRenderer.setUniform("TARGET_Y0", (float) (this.frameHeight-(sourceRect.y+sourceRect.height)));
        }
        
        // The full-frame quad overwrites the back buffer with the composited image, replacing the
        // scene just captured.
        drawRect(gl3, 0, 0, w, h);
        
        if ( this.debugOutput )
        {
            this.debugTimer.stop();
        }
        
        // Copies the first pass into texture 0, so drawScene shows the grayed composite on the
        // output window, then draws the quad again from texture 1 with SHARPEN 0.
        if ( this.sharpenEnabled )
        {
            gl3.glBindTexture(GL2.GL_TEXTURE_RECTANGLE, textureIds[0]); //Save current frame in blank texture  
            gl3.glCopyTexSubImage2D(GL2.GL_TEXTURE_RECTANGLE, 0, 0, 0, 0, 0, w, h);            
            gl3.glBindTexture(GL2.GL_TEXTURE_RECTANGLE, textureIds[1]);  //Enable secondary texture
            this.compositeRenderer.setUniform("SHARPEN", 0 );       //DISABLE SHARPEN
            drawRect(gl3, 0, 0, w, h);
        }
        
        this.compositeRenderer.unbind();
        
        if ( this.toolbarFrame != null )
        {
            this.toolbarFrame.repaint();
            Thread.yield();
        }
        
        // This repaint reaches OutputWindow.paint, which calls display on canvas2, so the output
        // window is redrawn once per main frame.
        if ( this.outputWindow != null )
        {
            this.outputWindow.repaint();
        }
        
        // Whole idle seconds must exceed the delay: with 3600, 3600999 ms since the last activity
        // gives 3600 and still counts as active.
        boolean autoHidden = !MesonApplet.disableIdleTimeout
                && ((System.currentTimeMillis() - ProjectorView.lastActivityTime) / 1000) > this.autoHideDelay;
        
        // The border and shade are drawn only for the presenter board, while not idle, when
        // needsRedraw is clear and the applet doesn't suppress overlays.
        if ( this.activeBoard == this.presenterBoard && !autoHidden && !this.needsRedraw && !MesonApplet.suppressOverlay )
        {
            this.renderWithOverlay( w, h );
        }
        
        end2D();
        
        // Outside SCREEN_CAST mode 3, idling on the presenter board ends casting and the
        // presentation; the check repeats on every frame while idle.
        if ( autoHidden && this.activeBoard == this.presenterBoard && super.applet.SCREEN_CAST != 3)
        {
            this.screenCastActive = false;
            this.stopPresentation();
        }

        // The active board is paused while idle and resumed on the first frame after activity;
        // whiteboard mode is left on each idle frame.
        if ( this.activeBoard != null )
        {
            if ( autoHidden)
            {
                super.applet.setWhiteboardMode( false );
            }
            
            this.activeBoard.setPaused( autoHidden );
        }
    }
    
    
    /**
     * Draws the frame border when the view is zoomed, or when it is full but dirty while casting,
     * then the translucent shade if enabled, inside its own begin2D/end2D pair.
     */
    public void renderWithOverlay( int w, int h )
    {
        begin2D( w, h );
        
        if ( !this.fullView || ( this.dirty && this.screenCastActive ) )
        {
          drawFrameBorder( gl3 );
        }
        
        if ( this.overlayEnabled )
        {
            drawFrameShade();
        }
        
        end2D();
    }
    
    
    /**
     * Draws translucent triangles (alpha 0.15) with blending on, using sourceRect flipped to y-up
     * so it lines up with the crop shown on the main surface.
     */
    private final void drawFrameShade()
    {
        gl3.glEnable(GL2.GL_BLEND);
        gl3.glColor4f(0.2f, 0.2f, 0.1f, 0.15f);
        gl3.glColorMask(true, true, true, true);
        gl3.glBegin(GL.GL_TRIANGLES);

        gl3.glVertex4f(  this.sourceRect.x+this.sourceRect.width,   this.frameHeight - this.sourceRect.y, -5, 1);
        gl3.glVertex4f(  this.frameWidth,           0, -5, 1);

        gl3.glVertex4f(  this.sourceRect.x+this.sourceRect.width,   this.frameHeight - (this.sourceRect.y+this.sourceRect.height), -5, 1);
        gl3.glVertex4f(  this.sourceRect.x+this.sourceRect.width,   this.frameHeight - (this.sourceRect.y+this.sourceRect.height), -5, 1);

        gl3.glVertex4f(  this.frameWidth,           0, -5, 1);
        gl3.glVertex4f(  this.sourceRect.x,         this.frameHeight - (this.sourceRect.y+this.sourceRect.height), -5, 1);
        gl3.glEnd();
    }
    
    
    /**
     * 16-bit line stipple patterns for glLineStipple; drawFrameBorder chooses between them from
     * fullView and dragThresholdPassed.
     */
    private short selectedStipple = (short)0x0707;
    private short unselectedStipple = (short)0x7070;    
    private short selectedOutlineStipple = (short)0x0101;
    private short unselectedFillStipple = (short)0x1010;    
    
    //stipple pattern tools
    private static byte[] hatchPattern              = buildStipple(true, 0x44);
    /**
     * Polygon stipple tables built by buildStipple; drawCornerHandle draws each handle twice, once
     * through a pattern and once through its paired second pattern.
     */
    private static byte[] hatchPatternInverse       = buildStipple(true, 0x11);
    private static byte[] dotPattern                = buildStipple(false, 0x22);
    private static byte[] dotPatternInverse         = buildStipple(false, 0x88);
    
    /**
     * Scratch points that centerFrameOnBoard reuses on each call.
     */
    private Point handleCenter = new Point();
    private Point frameCenter = new Point();
    
    /**
     * Builds a 32x32 bitmap for glPolygonStipple, 128 bytes at 4 per row, with the same byte
     * repeated across each row. align shifts that byte left each row and wraps past 0x88 to 0x11;
     * otherwise it shifts right and wraps below 0x11 to 0x88. Starting at 0x44 with align gives
     * rows 0x44, 0x88, 0x11, 0x22 and then repeats, so the set bits step one column per row into
     * diagonal stripes.
     */
    private static byte[] buildStipple( boolean align, int startBit )
    {
        byte[] mask = null;          // must be 128 bytes
        mask = new byte[128];
        int pos = 0;
        int currentBit = startBit;
        
        for ( int row=0; row<32; row++ )
        {
            for ( int col=0; col<4; col++ )
            {
                mask[pos] = (byte)currentBit;
                pos++;
            }
            
            if ( align )
            {
                currentBit <<= 1; 
                
                if ( currentBit > 0x88 )
                {
                    currentBit = 0x11;
                }
            }
            else
            {
                currentBit >>>= 1; 

                if ( currentBit < 0x11 )
                {
                    currentBit = 0x88;
                }
            }
        }
        
        return mask;
    }    
    
    
    
    /**
     * Draws a two-pass dashed outline of targetRect, first white and then black with a different
     * pattern, plus quarter-disc corner handles and a full-disc move handle at the middle of the
     * top edge. Nothing is drawn in full view unless dirty.
     */
    private final void drawFrameBorder( GL2 gl2 )
    {
        if ( this.fullView && !this.dirty )
        {
            return;
        }

        this.captureReady = this.fullView && (System.currentTimeMillis() - ProjectorView.lastActivityTime) > this.captureDelayMs;

        int lineStipple = 1;
        float handleSize = 20f;


        // While on air the lines, stipple factor and handles are enlarged: width 4, factor 3 and
        // radius 40 instead of 1, 1 and 20.
        if ( super.applet.isOnAir() )
        {
            gl2.glLineWidth(4.0f);
            lineStipple = 3;
            handleSize = 40f;
        }
        else
        {
            gl2.glLineWidth(1.0f);
        }
        

        
        if ( !this.captureReady )
        {
            gl2.glColor4f(1,1,1,1);
            
            if ( this.fullView && !this.dragThresholdPassed )
            {
                gl2.glLineStipple( lineStipple, this.unselectedFillStipple );
            }
            else
            {
                gl2.glLineStipple( lineStipple, this.unselectedStipple );
            }

            gl2.glEnable( GL2.GL_LINE_STIPPLE );
            gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
            // Corners are stored in y-up GL coordinates so the quads and handles match the flipped
            // composite.
            this.cornerX[0] = targetRect.x;                                             cornerY[0] = this.frameHeight - targetRect.y;
            this.cornerX[1] = targetRect.x+targetRect.width;                            cornerY[1] = this.frameHeight - targetRect.y;
            this.cornerX[2] = targetRect.x+targetRect.width;                            cornerY[2] = this.frameHeight - targetRect.y - targetRect.height;
            this.cornerX[3] = targetRect.x;                                             cornerY[3] = this.frameHeight - targetRect.y - targetRect.height;

            gl2.glBegin(GL2.GL_QUADS);
            gl2.glVertex4f(       cornerX[0],      cornerY[0], -5, 1);
            gl2.glVertex4f(       cornerX[1],      cornerY[1], -5, 1);
            gl2.glVertex4f(       cornerX[2],      cornerY[2], -5, 1);
            gl2.glVertex4f(       cornerX[3],      cornerY[3], -5, 1);
            gl2.glEnd();

            gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);


            gl2.glColor4f(0,0,0,1);
            if ( this.fullView )
            {
                gl2.glLineStipple( lineStipple, this.selectedOutlineStipple );
            }
            else
            {
                gl2.glLineStipple( lineStipple, this.selectedStipple );
            }
            gl2.glBegin(GL2.GL_QUADS);

            gl2.glVertex4f(       cornerX[0],      cornerY[0], -5, 1);
            gl2.glVertex4f(       cornerX[1],      cornerY[1], -5, 1);
            gl2.glVertex4f(       cornerX[2],      cornerY[2], -5, 1);
            gl2.glVertex4f(       cornerX[3],      cornerY[3], -5, 1);


            gl2.glEnd();

            // Fill mode is restored before the handles, which are drawn as filled polygons.
            gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);

            // Each quarter disc opens toward the inside of the frame: the top-left corner uses -90
            // to 0 degrees, and the one-pixel offsets pull the centres just inside the outline.
            this.drawCornerHandle( gl2, this.cornerX[0]+1, this.cornerY[0]-1, -Math.PI/2, 0, handleSize, false);
            this.drawCornerHandle( gl2, this.cornerX[1]-1, this.cornerY[1]-1, -Math.PI, -Math.PI/2, handleSize, true);
            this.drawCornerHandle( gl2, this.cornerX[2]-1, this.cornerY[2]+1, Math.PI/2, Math.PI, handleSize, false);
            this.drawCornerHandle( gl2, this.cornerX[3]+1, this.cornerY[3]+1, 0, Math.PI/2, handleSize, true);
        }
        
        // The move handle is drawn even when captureReady; in that case the corners were not
        // refreshed this call and it uses the values from the last full draw.
        this.drawCornerHandle( gl2, (cornerX[0]+cornerX[1])/2, (cornerY[0]+cornerY[1])/2, 0, Math.PI*2, handleSize, true);
        
        if ( !this.captureReady )
        {
            gl2.glDisable(GL2.GL_LINE_STIPPLE);
        }
    }
    
    
    /**
     * Draws a stippled disc sector twice, first in opaque white through one pattern and then in
     * colour (0,0,0,0) through its paired pattern; white selects the dot tables and false the
     * hatch tables.
     */
    private final void drawCornerHandle( GL2 gl2, int x, int y, double theta0, double theta1, double radius, boolean white )
    {

        gl2.glEnable( GL2.GL_POLYGON_STIPPLE );
        gl2.glColor4f(1,1,1,1);

        if ( white )
        {
            gl2.glPolygonStipple( dotPattern, 0 );
        }
        else
        {
            gl2.glPolygonStipple( hatchPattern, 0 );
        }
        
        this.drawCircle( gl2, x, y, theta0, theta1, radius);
        
        
        gl2.glColor4f(0,0,0,0);
        
        if ( white )
        {
            gl2.glPolygonStipple( dotPatternInverse, 0 );
        }
        else
        {
            gl2.glPolygonStipple( hatchPatternInverse, 0 );
        }
        
        this.drawCircle( gl2, x, y, theta0, theta1, radius);
        
        gl2.glDisable( GL2.GL_POLYGON_STIPPLE );
    }
    
    /**
     * Draws a sector as a polygon from the centre through rim points 18 degrees apart. A quarter
     * from -90 to 0 degrees has at most six rim points; the end angle is included only if the
     * accumulated floating-point steps land on or below it.
     */
    private final void drawCircle( GL2 gl2, int x, int y, double theta0, double theta1, double radius )
    {
        double dTheta = Math.PI/10.0f;
        double theta = theta0;
        gl2.glBegin(GL2.GL_POLYGON);
        gl2.glVertex4f(x,                   y, -5, 1);
        for ( ;theta<=theta1; theta+=dTheta )
        {
            gl2.glVertex4f((float)(x+radius*Math.cos(theta)),             (float)(y+radius*Math.sin(theta)), -5, 1);
        }
        gl2.glEnd();
    }
    
    
        /**
         * Runs for the output canvas. Swap interval 0 lets buffer swaps happen without waiting for
         * vertical sync.
         */
        public void init( final GLAutoDrawable drawable) 
        {
            this.autoDrawable = drawable;
            
            GL2 gl2 = (GL2)drawable.getGL();
            GL2 depugGL = new DebugGL2( gl2 );          //Inserts glGetError() between commands.
            drawable.setGL( depugGL );
  
            drawable.getGL().setSwapInterval(0);
            
        }    



        /**
         * Recomputes the letterbox and rebuilds the output shader only when the surface size
         * changes. A 1920x1080 surface with a 480x320 frame is wider than 1.5, so offsetX = (1920
         * - 1620) / 2 = 150; on 1024x768 it is narrower, so offsetY = (768 - 682) / 2 = 43.
         */
        public void reshape(final GLAutoDrawable drawable, final int x, final int y, final int width, final int height )
        {   
            if ( width != this.surfaceWidth || height != this.surfaceHeight )
            {
                if ( frameRenderer != null )
                {
                        frameRenderer.dispose();
                }
                offsetX = 0;
                offsetY = 0;

                // The letterbox uses the frame size known at this moment, so a later frame size
                // change takes effect only after the next surface resize.
                if ((float)width/height >  (float)frameWidth/frameHeight )
                {
                    offsetX = (width-(int)(((float)height*frameWidth)/frameHeight))/2;
                }
                else
                {
                    offsetY = (height-(int)(((float)width*frameHeight)/frameWidth))/2;
                }
                
                if ( drawable != null )
                {
                    frameRenderer = new ShaderProgram(drawable);
                    frameRenderer.setSource(this.areaAveragingShader);
                    frameRenderer.compile();
                    frameRenderer.unbind();
                }

                this.surfaceWidth = width;
                this.surfaceHeight = height;
            }
       }

    
        /**
         * In SCREEN_CAST mode 3, draws the crop into the main drawable at frame size. It
         * overwrites the surface size and offsets that the output canvas also uses.
         */
        public void renderScreenCast()
        {
            if ( super.applet.SCREEN_CAST == 3 )
            {
                this.surfaceWidth = this.frameWidth;
                this.surfaceHeight = this.frameHeight;
                this.offsetX = 0;
                this.offsetY = 0;
                
                if ( this.screenCastRenderer == null )
                {
                    this.screenCastRenderer = new ShaderProgram(super.drawable);
                    this.screenCastRenderer.setSource(this.areaAveragingShader);
                    this.screenCastRenderer.compile();
                    this.screenCastRenderer.unbind();
                }
                
                this.drawScene( super.drawable, this.screenCastRenderer );
            }
        }
        
        
        public void dispose( GLAutoDrawable drawable )
        {
        }

        
        /**
         * Draws the output canvas with frameRenderer, so reshape must already have compiled it
         * with a drawable.
         */
        public void display( GLAutoDrawable drawable )
        { 
            this.drawScene( drawable, this.frameRenderer );
        }

        
        /**
         * Clears to black and sets a y-up pixel projection over the surface, then draws one
         * full-surface quad whose shader fills only the target area; everything outside stays
         * black. In zoomed mode the crop is fitted to the surface's aspect, and in full view the
         * whole frame fills the letterboxed area.
         */
        public void drawScene( GLAutoDrawable drawable, ShaderProgram renderer )
        {
            float x, y;
            
            GL2 gl = (GL2) drawable.getGL();

            gl.glDisable(GL.GL_DEPTH_TEST);
            gl.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f);
            gl.glClear(GL.GL_COLOR_BUFFER_BIT);                    
            gl.glMatrixMode(GL2.GL_PROJECTION);
            gl.glLoadIdentity();
            gl.glOrtho(0, this.surfaceWidth, 0, this.surfaceHeight, 1.0, 10.0);
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glLoadIdentity();
            
            gl.glActiveTexture(GL.GL_TEXTURE0);
            gl.glEnable(GL.GL_TEXTURE_2D);
            gl.glBindTexture(GL2.GL_TEXTURE_RECTANGLE, this.textureIds[0]);
            gl.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
            gl.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
            
            gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);

            
            renderer.bind();
            renderer.setUniform("tex", GL.GL_TEXTURE0-GL.GL_TEXTURE0);
            
            if ( !this.fullView && this.activeBoard != this.whiteboardBoard )
            {
                if ( targetRect != null )
                {
                    x = 0;
                    y = 0;
                    
                    int targetWidth = this.surfaceWidth;
                    int targetHeight = this.surfaceHeight;

                    float surfaceAR = (float)this.surfaceWidth/this.surfaceHeight;
                    float sourceAR = (float)this.sourceRect.width / this.sourceRect.height;

                    // Fits the crop's aspect: a 240x160 crop on 1920x1080 gives targetWidth
                    // (int)(1080 x 240 / 160) = 1620 at x 150, with scale 240/1620 = 0.148 source
                    // pixels per output pixel.
                    if ( surfaceAR > sourceAR )
                    {
                        //window wider than correct aspect ratio - create some padding on sides
                        targetWidth = (int)((float)this.surfaceHeight*this.sourceRect.width/this.sourceRect.height);
                        x = (this.surfaceWidth-targetWidth)/2;
                    }
                    else
                    {
                        //window taller than correct aspect ratio - create some padding top and bottom
                        targetHeight = (int)((float)this.surfaceWidth*this.sourceRect.height/this.sourceRect.width);
                        y = (this.surfaceHeight-targetHeight)/2;
                    }

                    float scaleX = (float)this.sourceRect.width/targetWidth;
                    float scaleY = (float)this.sourceRect.height/targetHeight;
                    // Caps magnification at maxScale: with 0.148 below 0.25, m becomes 6.75 and
                    // the target shrinks by 4/6.75 to 960x640 at (480,220), which raises the scale
                    // to 0.25, four output pixels per source pixel.
                    if ( scaleX < 1.0f/this.maxScale || scaleY < 1.0f/this.maxScale )
                    {
                        float m = (scaleX>scaleY)?scaleX:scaleY;
                        m = (1.0f/m);
                        targetWidth = Math.round(targetWidth*this.maxScale/m);
                        targetHeight = Math.round(targetHeight*this.maxScale/m);
                        
                        x = (this.surfaceWidth-targetWidth)/2;
                        y = (this.surfaceHeight-targetHeight)/2;
                        scaleX  /= (this.maxScale/m);
                        scaleY  /= (this.maxScale/m);
                    }
                    
                    renderer.setUniform("TARGET_X0", x );
                    renderer.setUniform("TARGET_Y0", y );
                    renderer.setUniform("TARGET_WIDTH", (float) targetWidth);
                    renderer.setUniform("TARGET_HEIGHT", (float) targetHeight);
                    renderer.setUniform("SCALE_X", scaleX );
                    renderer.setUniform("SCALE_Y", scaleY );
                    
                    renderer.setUniform("SOURCE_OFFSET_X", (float) this.sourceRect.x);
                    // Flips the crop's y-down top into the texture's bottom-up rows: frameHeight
                    // 320, y 40 and height 160 give an offset of 120.
                    renderer.setUniform("SOURCE_OFFSET_Y", (float)this.frameHeight-this.sourceRect.y-this.sourceRect.height );
                    this.viewScale = scaleX;
                    this.viewRect.x = (int)x;
                    this.viewRect.y = (int)y;
                    this.viewRect.width = targetWidth;
                    this.viewRect.height = targetHeight;
                }
                else
                {
                    renderer.unbind();
                    return;
                }
            }
            else
            {
                //full-screen mode
                int targetWidth = this.surfaceWidth-2*offsetX;
                int targetHeight = this.surfaceHeight-2*offsetY;

                renderer.setUniform("TARGET_X0", (float) offsetX);
                renderer.setUniform("TARGET_Y0", (float) offsetY);
                renderer.setUniform("TARGET_WIDTH", (float) targetWidth);
                renderer.setUniform("TARGET_HEIGHT", (float) targetHeight);
                
                // Full view maps the whole frame onto the letterboxed area: 480 across 1620 output
                // pixels gives 0.296. At exactly 1 the shader's direct lookup doesn't subtract
                // TARGET_X0, so the offset carries -offsetX instead, while the averaging path
                // subtracts it itself and needs 0.
                float x_scale = this.frameWidth/(float)(this.surfaceWidth-2*offsetX);
                renderer.setUniform("SCALE_X", x_scale );
                float y_scale = this.frameHeight/(float)(this.surfaceHeight-2*offsetY);
                renderer.setUniform("SCALE_Y", y_scale );
                
                if ( x_scale == 1.0f  && y_scale == 1.0f)
                {
                    renderer.setUniform("SOURCE_OFFSET_X", (float) -offsetX);
                    renderer.setUniform("SOURCE_OFFSET_Y", (float) -offsetY);
                }
                else
                {
                    renderer.setUniform("SOURCE_OFFSET_X", 0f);
                    renderer.setUniform("SOURCE_OFFSET_Y", 0f);
                }
                
                this.viewScale = x_scale;
                this.viewRect.x = offsetX;
                this.viewRect.y = offsetY;
                this.viewRect.width = targetWidth;
                this.viewRect.height = targetHeight;
            }
            
            renderer.setUniform( "VERTICAL_FLIP", this.flipped?this.surfaceHeight:0 );
            renderer.setUniform( "HORIZONTAL_FLIP", this.flipped?this.surfaceWidth:0 );
            
                
            drawRect(gl, 0, 0, this.surfaceWidth, this.surfaceHeight  );
            renderer.unbind();

            // The capture happens after the quad is drawn, so the texture holds the finished
            // output image.
            if ( this.captureRequested )
            {
                captureBackBuffer( this.surfaceWidth, this.surfaceHeight );
            }
        
        }

        public void onDisplayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) 
        {
        }
        
        /**
         * With layoutDirty and animate, each call moves every edge of sourceRect a fraction toward
         * activeRect and requests a repaint until they match. Once the crop is within 2 pixels of
         * the whole frame, the view counts as full and the transition ends. Otherwise sourceRect
         * and the float edges snap to targetRect, so a later easing starts from there.
         */
        private final void updateSourceRect( boolean animate )
        {
            if ( this.layoutDirty && animate )
            {
                this.smoothX0 = this.smoothValue( this.smoothX0, this.activeRect.x, this.smoothing );
                this.smoothY0 = this.smoothValue( this.smoothY0, this.activeRect.y, this.smoothing );
                this.smoothX1 = this.smoothValue( this.smoothX1, this.activeRect.x+this.activeRect.width, this.smoothing );
                this.smoothY1 = this.smoothValue( this.smoothY1, this.activeRect.y+this.activeRect.height, this.smoothing );

                this.sourceRect.x = (int)this.smoothX0;                                                 
                this.sourceRect.y = (int)this.smoothY0;                                                 
                this.sourceRect.width = (int)this.smoothX1-this.sourceRect.x;                               
                this.sourceRect.height = (int)this.smoothY1-this.sourceRect.y;                          

                if ( this.activeRect.x != this.sourceRect.x || this.activeRect.y != this.sourceRect.y ||
                     this.activeRect.width != this.sourceRect.width || this.activeRect.height != this.sourceRect.height )
                {
                    this.repaint();
                }

                if (  sourceRect.x < 2 )
                {
                    if ( this.sourceRect.y < 2 )
                    {
                        if ( this.sourceRect.width  > this.frameWidth-2 )
                        {
                            if ( this.sourceRect.height  > this.frameHeight-2 )
                            {
                                this.fullView = true;
                                this.transitioning = false;
                            }
                        }
                    }
                }
            }
            else
            {
                this.smoothX0 =  this.sourceRect.x = this.targetRect.x;                           
                this.smoothY0 =  this.sourceRect.y = this.targetRect.y;                           
                this.smoothX1 =  this.targetRect.x + this.targetRect.width;                        
                this.smoothY1 =  this.targetRect.y + this.targetRect.height;                       
                this.sourceRect.width = this.targetRect.width;                           
                this.sourceRect.height = this.targetRect.height;                          
            }
        }
        
        /**
         * Linear step from a toward b by toP, snapping to b once within 2: with a 100, b 110 and p
         * 0.1 the result is 101, and from 108 it is 108.2, which snaps to 110.
         */
        private final float smoothValue( float a, float b, float toP )
        {
            float ap = a*(1-toP)+b*toP;

            if ( Math.abs(ap-b) <= 2 )
            {
                ap = b;
            }

            return ap;    
        }
        
        
        /**
         * Moves targetRect so its centre meets the board selection's centre, pinned inside the
         * frame by moveFrame, then grows it to at least the selection's size without moving x or
         * y. With the selection centred at (350,225) and a 240x160 frame at (120,80), the frame
         * moves by (110,65) to (230,145).
         */
        private final void centerFrameOnBoard()
        {
            if ( this.transitioning )
            {
                return;
            }
            
            if ( this.fullView )
            {
                return;
            }
            
            java.awt.Rectangle selectionRect = null;
            
            if ( this.activeBoard != null )
            {
                selectionRect = this.activeBoard.getSelectionRect();
            }
            
            
            if ( selectionRect == null )
            {
                return;
            }
            
            this.handleCenter.x = selectionRect.x+(selectionRect.width/2);
            this.handleCenter.y = selectionRect.y+(selectionRect.height/2);
            
            this.frameCenter.x = (this.targetRect.x+this.targetRect.width/2);
            this.frameCenter.y = (this.targetRect.y+this.targetRect.height/2);
            
            moveFrame( this.handleCenter.x-this.frameCenter.x, this.handleCenter.y-this.frameCenter.y );
            
            //Make sure the frame always encloses drawing
            if ( this.targetRect.width < selectionRect.width )
            {
                this.targetRect.width = selectionRect.width;
            }
            
            if ( this.targetRect.height < selectionRect.height )
            {
                this.targetRect.height = selectionRect.height; 
            }
        }
        

    /**
     * Clicks never grab a handle, so they are forwarded after clearing mouseHandled.
     */
    @Override
    public void mouseClicked(MouseEvent e) 
    {
        this.mouseHandled = false;
        this.mouseDelegate.mouseClicked( e );
    }


    @Override
    public void mouseEntered(MouseEvent e) 
    {
        this.mouseHandled = false;
        this.mouseDelegate.mouseEntered( e );
    }


    @Override
    public void mouseMoved(MouseEvent e) 
    {
        this.mouseHandled = false;
        
        this.motionDelegate.mouseMoved(e);
    }


    /**
     * Hit tests run only while casting: first the move handle at the top-edge midpoint, then each
     * corner, and corners only while captureReady is off. The first match wins, so on a
     * 100-pixel-wide frame a press 10 pixels from the top-left corner is also 40 pixels from the
     * midpoint and starts a move. Event coordinates are compared directly with targetRect, so they
     * are taken in frame pixels.
     */
    @Override
    public void mousePressed(MouseEvent e) 
    {
        this.lastActivityTime = System.currentTimeMillis();
        this.presenterActive =  false;
        this.mouseHandled = false;
        
        int mX = e.getX();
        int mY = e.getY();
        boolean screenCast = this.screenCastActive;
        
        if ( screenCast && this.isWithinHandle( mX, mY, targetRect.x+targetRect.width/2, targetRect.y ) )
        {
            this.moving = true;
            this.pressX = mX;
            this.pressY = mY;
            this.repaint();
        }
        else if ( screenCast &&
                    !this.captureReady &&
                    this.isWithinHandle( mX, mY, targetRect.x, targetRect.y ) )
        {
            this.resizing = true;
            this.dragCorner = 0;
            this.dirty= true;
        }
        else if ( screenCast &&
                  !this.captureReady &&
                  this.isWithinHandle( mX, mY, targetRect.x+targetRect.width, targetRect.y ) )
        {
            this.resizing = true;
            this.dragCorner = 1;
            this.dirty= true;
        }
        else if ( screenCast &&
                  !this.captureReady &&
                  this.isWithinHandle( mX, mY, targetRect.x+targetRect.width, targetRect.y+targetRect.height ) )
        {
            this.resizing = true;
            this.dragCorner = 2;
            this.dirty= true;
        }        
        else if ( screenCast &&
                  !this.captureReady &&
                  this.isWithinHandle( mX, mY, targetRect.x, targetRect.y+targetRect.height ) )
        {
            this.resizing = true;
            this.dragCorner = 3;
            this.dirty= true;
        }
        else
        {
            // A forwarded press returns before pressed is set, so the matching release is
            // forwarded as well.
            this.mouseDelegate.mousePressed( e );
            
            return;
        }

        this.lastMouseX = mX;
        this.lastMouseY = mY;
        this.pressed = true;
        this.presenterActive = true;
        this.mouseHandled = true;
    }

    
    /**
     * A move drag shifts the frame by the pointer's delta, and a corner drag resizes it with
     * minimum sizes and frame-edge pinning. Any other drag goes to motionDelegate without touching
     * the stored pointer position.
     */
    @Override
    public void mouseDragged(MouseEvent e) 
    {
        this.lastActivityTime = System.currentTimeMillis();
        this.mouseHandled = false;
        
        if ( this.moving )
        {
            this.moveFrame(e.getX()-this.lastMouseX, e.getY()-this.lastMouseY);
            if ( this.pendingRefresh )
            {
                if ( !this.dragThresholdPassed )
                {
                    // The threshold needs both a drag of more than 30 pixels from the press on one
                    // axis and a frame under half the frame size on one axis: a 200-wide frame in
                    // a 480-wide frame gives 2.4.
                    if ( (Math.abs(e.getX()-this.pressX) > 30 || Math.abs(e.getY()-this.pressY) > 30) &&
                            ((float)this.frameWidth/this.targetRect.width > 2 || (float)this.frameHeight/this.targetRect.height > 2) )
                    {
                        this.dragThresholdPassed = true;
                    }
                }
                
                if ( this.dragThresholdPassed )
                {
                    if ( this.activeBoard != null )
                    {
                        this.activeBoard.discardTemporary();
                    }

                    // Called on each drag event past the threshold; layoutFrame ignores the
                    // repeats while the easing back is running.
                    this.layoutFrame( true );
                }
            }
            repaint();
        }
        else if ( resizing )
        {
            int dX = e.getX()-this.lastMouseX;
            int dY = e.getY()-this.lastMouseY;
            
            // Corners 0 and 3 are on the left, so dragging right shrinks the width; corners 0 and
            // 1 are at the top, so dragging down shrinks the height.
            int newWidth = this.targetRect.width+((this.dragCorner==0||this.dragCorner==3)?-dX:dX);
            
            if ( newWidth < this.minWidth )
            {
                // Clamping zeroes the delta so the switch below neither moves nor resizes on that
                // axis. Width 260 dragged by -10 would give 250, so it becomes 256 instead.
                dX = 0;
                this.targetRect.width = this.minWidth;
            }
            
            int newHeight = this.targetRect.height+((this.dragCorner==0||this.dragCorner==1)?-dY:dY);
            
            if ( newHeight < this.minHeight )
            {
                dY = 0;
                this.targetRect.height = this.minHeight;
            }
            
            int currentWidth = this.targetRect.width;
            int currentHeight = this.targetRect.height;

            switch ( this.dragCorner )
            {
                case 0: 
                    this.targetRect.x+=dX;
                    this.targetRect.y+=dY;
                    this.targetRect.width-=dX;
                    this.targetRect.height-=dY;
                    break;

                case 1: 
                    this.targetRect.y+=dY;
                    this.targetRect.width+=dX;
                    this.targetRect.height-=dY;
                    break;

                case 2: 
                    this.targetRect.width+=dX;
                    this.targetRect.height+=dY;
                    break;

                case 3: 
                    this.targetRect.x+=dX;
                    this.targetRect.width-=dX;
                    this.targetRect.height+=dY;
                    break;

                default: break;
            }
            
            // Past an edge, the width or height from before the switch is restored and the
            // rectangle is pinned; the right and bottom pins leave one pixel between the frame and
            // the edge.
            if ( this.targetRect.x < 0 )
            {
                this.targetRect.width  = currentWidth;
                this.targetRect.x = 0 ;
            }
            
            if ( this.targetRect.x+this.targetRect.width >= this.frameWidth )
            {
                this.targetRect.width  = currentWidth;
                this.targetRect.x = this.frameWidth-this.targetRect.width-1;
            }
            
            if ( this.targetRect.y < 0 )
            {
                this.targetRect.height  = currentHeight;
                this.targetRect.y = 0 ;
            }
            
            if ( this.targetRect.y+this.targetRect.height >= this.frameHeight )
            {
                this.targetRect.height  = currentHeight;
                this.targetRect.y = this.frameHeight-this.targetRect.height-1;
            }

            repaint();

        }
        else
        {
            this.motionDelegate.mouseDragged(e);
            return;
            
        }

        this.lastMouseX = e.getX();
        this.lastMouseY = e.getY();
        // dirty makes the next layoutFrame(false) keep this hand-placed rectangle.
        this.dirty = true;
        this.mouseHandled = true;
    }

    
    /**
     * After a move that passed the threshold, layoutFrame(false) finds transitioning set and dirty
     * true, so it keeps the moved frame and eases back into the zoomed view. Releases of forwarded
     * presses go to the delegate.
     */
    @Override
    public void mouseReleased(MouseEvent e) 
    {
        if ( this.pressed )
        {
            this.pressed = false;
            
            if ( this.dragThresholdPassed )
            {
                this.layoutFrame( false );
                this.dragThresholdPassed = false;
            }
            
            this.moving = false;
            this.resizing = false;
            
            repaint();
            this.mouseHandled = true;
        }
        else
        {
            this.mouseDelegate.mouseReleased( e );
            this.mouseHandled = false;
        }
    }

    
    @Override
    public void mouseExited(MouseEvent e) 
    {
        this.mouseHandled = false;
        this.mouseDelegate.mouseExited( e );
    }
        
    /**
     * Euclidean distance test, strictly less than hitRadius: a point 40 and 45 pixels away lies
     * 60.2 from the centre and misses a radius of 60.
     */
    private final boolean isWithinHandle( int pX, int pY, int x2, int y2 )
    {
        double d = Math.sqrt(  (pX-x2)*(pX-x2) + (pY-y2)*(pY-y2) );
        return d < this.hitRadius;
    }

    
    /**
     * Static accessor used by the inner window classes; returns null until createOutputWindow has
     * built the canvas.
     */
    public static GLCanvas getCanvas( ProjectorView pv )
    {
        return pv.canvas2;
    }
    
    
    /**
     * The owner field must be set by whoever creates this frame. Both paint and update set the
     * presenter cursor in headless presenter mode and call display on the output canvas, so update
     * doesn't go through AWT's default update path.
     */
    class OutputFrame extends Frame
    {
        public ProjectorView owner;
        
        
        @Override
        public void paint( Graphics g )
        { 
            if ( this.owner.applet.isHeadlessPresenterMode() )
            {
                this.setCursor( MesonApplet.presenterCursor );
            }
            
            if ( getCanvas( this.owner ) != null )
            {
                getCanvas( this.owner ).display();
            }
        }

        
        @Override
        public void update( Graphics g )
        {
            if ( this.owner.applet.isHeadlessPresenterMode() )
            {
                this.setCursor( MesonApplet.presenterCursor );
            }
            
            if ( getCanvas( this.owner ) != null )
            {
                getCanvas( this.owner ).display();
            }
        }
    }
    
    /**
     * Window sized to the full bounds of the given display configuration. Every paint or update
     * sets the presenter cursor when needed and redraws the output canvas through display.
     */
    class OutputWindow extends Window
    {
        public OutputWindow( Window parent, GraphicsConfiguration c)
        {
            super( parent, c );
            this.setBounds( c.getBounds() );
        }
        
        @Override
        public void paint( Graphics g )
        { 
            if ( ProjectorView.this.applet.isHeadlessPresenterMode() )
            {
                this.setCursor( MesonApplet.presenterCursor );
            }
            
            if ( getCanvas( ProjectorView.this ) != null )
            {
                getCanvas( ProjectorView.this ).display();
            }
        }
        
        @Override
        public void update( Graphics g )
        {
            if ( ProjectorView.this.applet.isHeadlessPresenterMode() )
            {
                this.setCursor( MesonApplet.presenterCursor );
            }
            
            if ( getCanvas( ProjectorView.this ) != null )
            {

                getCanvas( ProjectorView.this ).display();
            }
        }
    }
}
