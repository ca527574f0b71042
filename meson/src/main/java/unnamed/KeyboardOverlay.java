/*
 * Shrinks the running application's rendered frame into part of the window and draws a soft
 * keyboard over the freed strip, animating between full size and the shrunken size. setActive
 * starts a fade and swaps the canvas mouse listeners for this object; each render call then
 * advances the transition, copies the back buffer into a texture, redraws it scaled into viewArea
 * and lets KeyboardRenderer draw the keys. While fully active, mouse events inside viewArea are
 * rescaled and passed to the saved listeners, and presses and releases outside it go to
 * VirtualKeyboard. viewWidth and viewHeight hold the previous frame's size, so render updates them
 * only after its size checks.
 */
package unnamed;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.Console;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.TUIO;
import com.brivorio.meson.gl.MesonGLApplet;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.awt.GLCanvas;

// this class manages a keyboard that overlays the current action inside
// of meson

public class KeyboardOverlay implements MouseListener,MouseMotionListener,ObjectChecker
{
    private Blackboard blackboard;
    private GLAutoDrawable drawable;

    private MesonGLApplet applet;
    private GLCanvas canvas;

    /**
     * When set, render uses the GL_TEXTURE_2D path during fades and the rectangle texture with the
     * shader only once no fade is running.
     */
    private boolean allowRectTexture;

    private int viewWidth;      // the width and height of the main application window
    private int viewHeight;

    /**
     * Index 0 is bound on the rectangle-texture path and index 1 on the GL_TEXTURE_2D path; a zero
     * in index 0 means none have been generated yet.
     */
    private int[] textures = new int[2];        // textures for copying and processing the framebuffer

    private ShaderProgram shader;

    /**
     * active becomes true only when a fade-in finishes and false only when a fade-out finishes;
     * setActive clears one fading flag whenever it sets the other, so at most one of them is set.
     */
    private boolean active;                     // overlay is fully shown
    private boolean fadingIn;                   // overlay is fading in or fading out
    private boolean fadingOut;
    /**
     * Compared against differences of blackboard.getTimeMicros(), so 1000000 makes each fade last
     * one second.
     */
    private long transitionDurationMicros = 1000000;
    private int targetSize = 330;               // a softboard will be 330 pixels high or wide of the main view
    private long transitionStartMicros;
    /**
     * Held in AWT window coordinates with the origin at the top-left; it is recomputed only while
     * a fade runs and keeps its final value afterwards.
     */
    private Rectangle viewArea = new Rectangle(); // the area with which the base application can still interact
    /**
     * center is the interpolated centre of viewArea; viewCenter is the window centre that a fade
     * starts from.
     */
    private Point center = new Point();
    private Point viewCenter = new Point();
    private float scale;                        // the scale of the main application window during transition
    /**
     * Set by each render call before the transition update; 0 shrinks the view vertically and pins
     * it to the top, a positive value pins it to the left edge and a negative value to the right
     * edge.
     */
    private double orientation;

    /**
     * The last event already translated by translateEvent, so a repeated delivery of the same
     * object is not shifted twice; mouseX and mouseY keep that event's untranslated position.
     */
    private MouseEvent lastMouseEvent;
    private int mouseX;
    private int mouseY;

    /**
     * Both receive this overlay; the renderer draws the keys into the freed strip and the key
     * handler receives raw press and release positions.
     */
    private KeyboardRenderer renderer;
    private VirtualKeyboard keyHandler;

    private int layer = 0;                  // the layer that is passed to the key handler
    /**
     * Set while this object replaces the canvas listeners; the saved arrays hold the listeners
     * that were removed, so they can be forwarded events and restored later.
     */
    private boolean listenersHooked;
    private MouseListener[] savedMouseListeners;
    private MouseMotionListener[] savedMouseMotionListeners;

    // the following shader source is meson's KeyboardPostProcessingShader
    public String shaderSource =
 	    "    #extension GL_ARB_texture_rectangle : enable                               \n" +
        "    #define VERSION KeyboardPostProcessingShader 1.0                           \n" +
        "    #define VERTEX_SHADER NONE                                                 \n" +
        "    uniform sampler2DRect tex;                                                 \n" +
        "    uniform float TARGET_X0;                                                   \n" +
        "    uniform float TARGET_Y0;                                                   \n" +
        "    uniform float TARGET_X1;                                                   \n" +
        "    uniform float TARGET_Y1;                                                   \n" +
        "    uniform float SOURCE_OFFSET_X;                                             \n" +
        "    uniform float SOURCE_OFFSET_Y;                                             \n" +
        "    uniform float SCALE_X;                                                     \n" +
        "    uniform float SCALE_Y;                                                     \n" +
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
        "            float h = min( (y1-y), (1.0-fract(y)) );                           \n" +
        "            float x = sourceCoordX.x;                                          \n" +
        "            do                                                                 \n" +
        "            {                                                                  \n" +
        "                float w = min( (x1-x), (1.0-fract(x)) );                       \n" +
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
        "        if ( gl_FragCoord.x<TARGET_X0 || gl_FragCoord.x>=TARGET_X1 || gl_FragCoord.y<TARGET_Y0 || gl_FragCoord.y>=TARGET_Y1 )  \n" +
        "        {                                                                      \n" +
        "           gl_FragColor = vec4(0.0,0.0,0.0,1.0);                                \n" +
        "        }                                                                      \n" +
        "        else                                                                   \n" +
        "        {                                                                      \n" +
        "            vec2 sourceCoordX = vec2( ((gl_FragCoord.x-TARGET_X0)-0.5)*SCALE_X+SOURCE_OFFSET_X, ((gl_FragCoord.x-TARGET_X0)+0.5)*SCALE_X+SOURCE_OFFSET_X );\n" +
        "            vec2 sourceCoordY = vec2( ((gl_FragCoord.y-TARGET_Y0)-0.5)*SCALE_Y+SOURCE_OFFSET_Y, ((gl_FragCoord.y-TARGET_Y0)+0.5)*SCALE_Y+SOURCE_OFFSET_Y );\n" +
        "            gl_FragColor.rgb = texAreaAveraging(sourceCoordX, sourceCoordY );  \n" +
        "            gl_FragColor.a = 1.0;                                              \n" +
        "        }                                                                      \n" +
        "    }                                                                          \n";

    /**
     * Creates the renderer and the key handler with a reference back to this overlay and registers
     * it with Console as the keyboard handler. viewWidth and viewHeight seed the size used by
     * computeScale and by the first size check in render.
     */
    public KeyboardOverlay( MesonGLApplet applet, GLCanvas canvas, Blackboard blackboard, GLAutoDrawable drawable,
        int viewWidth, int viewHeight, boolean allowRectTexture  )
    {
        this.applet = applet;
        this.canvas = canvas;
        this.blackboard = blackboard;
        this.drawable = drawable;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.allowRectTexture = allowRectTexture;

        this.renderer = new KeyboardRenderer( this );
        this.keyHandler = new VirtualKeyboard( this, applet );

        Console.setKeyboardHandler( this );
    }

    /**
     * Any string other than "true" hides the keyboard; the argument must be a String, and the
     * result is always true.
     */
    public boolean showKeyboard(Object obj) {
        setActive( ((String)obj).equals("true") );

        return true;
    }

    /**
     * Maps _UPPER, _LOWER, _PUNCT and _EUROPE to KeyboardRenderer layer offsets; any other string
     * leaves the layer unchanged, and the result is always true.
     */
    public boolean setKeyboardLayer(Object obj) {
        String key = (String)obj;

        if ( key.equals( "_UPPER" ) )
            setLayer( KeyboardRenderer.UPPER_OFF );
        else if ( key.equals( "_LOWER" ) )
            setLayer( KeyboardRenderer.LOWER_OFF );
        else if ( key.equals( "_PUNCT" ) )
            setLayer( KeyboardRenderer.PUNCT_OFF );
        else if ( key.equals( "_EUROPE" ) )
            setLayer( KeyboardRenderer.EURO_LOWER_OFF );

        return true;
    }

    public boolean isValid(Object obj) {
        return true;
    }

    public void setActive(boolean enabled)
    {
        // active only changes when a transition completes, so the comparison is against the state
        // the current fade is heading to.
        if ( (fadingIn || (active && !fadingOut))==enabled )
            return;

        // set the new animation state & start it
        if ( enabled )
        {
            // Listeners are swapped as soon as a fade-in starts, but the mouse handlers drop
            // events until active turns true at the end of the fade.
            fadingIn = true;
            fadingOut = false;

            setMouseListenersHooked( true );
            if ( MesonApplet.tuioEnabled )
            {
              TUIO.addMouseListener( applet, this, this );
            }
        }
        else
        {
            // The canvas listeners stay replaced during the fade-out; updateTransition restores
            // them when it completes.
            fadingOut = true;
            fadingIn = false;

            if ( MesonApplet.tuioEnabled )
            {
              TUIO.removeMouseListener( this );
            }
        }
        // A reversal mid-fade restarts from the opposite end: hiding 0.3 s into a fade-in makes
        // the next frame compute pct 0, inverted to 1.0, which is the fully shrunk size.
        transitionStartMicros = blackboard.getTimeMicros();
    }

    /**
     * The listenersHooked flag makes both directions idempotent: hooking twice would otherwise
     * save this object among the listeners, and unhooking twice would add the saved ones back a
     * second time.
     */
    private final void setMouseListenersHooked( boolean hooked )
    {
        if ( hooked && !listenersHooked )
        {
            savedMouseListeners = canvas.getMouseListeners();
            for ( int i=0; i<savedMouseListeners.length; i++ )
            {
                canvas.removeMouseListener( savedMouseListeners[i] );
            }

            savedMouseMotionListeners = canvas.getMouseMotionListeners();
            for ( int i=0; i<savedMouseMotionListeners.length; i++ )
            {
                canvas.removeMouseMotionListener( savedMouseMotionListeners[i] );
            }

            canvas.addMouseListener( this );
            canvas.addMouseMotionListener( this );
            listenersHooked = true;
        }
        // This object is removed first so the restored set does not include it; the canvas ends up
        // with the listeners it had before hooking, in their saved order.
        if (!hooked && listenersHooked )
        {
            // remove our listeners from the canvas
            canvas.removeMouseListener( this );
            canvas.removeMouseMotionListener( this );

            // add all the saved listeners back to the canvas
            for ( int i=0; i<savedMouseListeners.length; i++ )
            {
                canvas.addMouseListener( savedMouseListeners[i] );
            }
            for ( int i=0; i<savedMouseMotionListeners.length; i++ )
            {
                canvas.addMouseMotionListener( savedMouseMotionListeners[i] );
            }

            listenersHooked = false;

            if ( MesonApplet.tuioEnabled )
            {
              TUIO.removeMouseListener( this );
            }
        }
    }

    /**
     * Each recognised name maps to an even layer number from 0 to 8; the checks are independent,
     * and an unrecognised name leaves layer as it was.
     */
    public void setLayerName( String name )
    {
        // find the layer that corresponds to the string
        if ( name.equals( "UPPER" ) )
            layer = 0;
        if ( name.equals( "LOWER" ) )
            layer = 2;
        if ( name.equals( "PUNCT" ) )
            layer = 4;
        if ( name.equals( "EURO_UPPER" ) )
            layer = 6;
        if ( name.equals( "EURO_LOWER" ) )
            layer = 8;
    }

    public void setLayer( int layer )
    {
        this.layer = layer;
    }

    public int getLayer()
    {
        return layer;
    }

    public VirtualKeyboard getKeyHandler()
    {
        return keyHandler;
    }

    public boolean isActive()
    { // returns true if the virtual keyboard is currently fading in, fading out, or is fully opaque
      return ( active || fadingIn || fadingOut );
    }

    /**
     * Maps a point in the shrunken view back to full-size application coordinates by undoing the
     * offset and scale of viewArea. Example: viewArea.x 100, scale 0.5, mouse x 150 gives deltaX
     * (150-100)/0.5 = 100, so the event is shifted by -50 and reports x 100.
     */
    public void translateEvent( MouseEvent e )
    {
      if ( !active )
        return;

      // the same MouseEvent obj may arrive more than once; translate it only once
      if ( e==lastMouseEvent )
        return;

      // remember the mouse location in unscaled coords in case it is needed for a key press
      mouseX = e.getX();
      mouseY = e.getY();

      // translate the mouse coordinates into the scaled frame
      int deltaX = (int)((mouseX-viewArea.x)/scale);
      int deltaY = (int)((mouseY-viewArea.y)/scale);
      // translatePoint changes the event in place, so the same object seen later already carries
      // the translated position.
      e.translatePoint( deltaX-mouseX, deltaY-mouseY );

      lastMouseEvent = e;
    }

    /**
     * Does nothing while the overlay is idle. The transition is advanced first so viewArea is
     * current, the frame is copied before the overlay matrices are pushed, and viewWidth and
     * viewHeight are updated last so both size checks see the previous frame's size.
     */
    public void render(int width, int height, double orientation)
    {
        if ( !active && !fadingIn && !fadingOut )
            return;

        this.orientation = orientation;

        if ( fadingIn || fadingOut )
        {
            updateTransition( width, height );
        }

        GL2 gl = (GL2)drawable.getGL();

        // With allowRectTexture set, fades draw through GL_TEXTURE_2D and the rectangle texture is
        // used only once no fade runs; without it the rectangle path is always taken.
        int target = GL2.GL_TEXTURE_RECTANGLE_ARB;
        boolean rectTarget = true;
        if ( allowRectTexture )
            rectTarget = !fadingIn && !fadingOut;
        if ( rectTarget==false )
            target = GL.GL_TEXTURE_2D;

        // regenerate the textures if needed
        if ( textures[0]==0 || viewWidth!=width || viewHeight!=height )
        {
            // release any existing textures
            if ( textures[0]!=0 )
            {
                // Textures are recreated whenever the window size changes; tracker entries are
                // dropped before deletion so the tracked memory matches what is still allocated.
                GraphicMemoryTracker.instance.untrackTexture( textures[0] );
                GraphicMemoryTracker.instance.untrackTexture( textures[1] );

                gl.glDeleteTextures( 2, textures, 0 );
            }

            // regenerate the textures
            gl.glGenTextures( 2, textures, 0 );
        }

        // copy the frame copy image to the texture
        gl.glReadBuffer( MesonGLApplet.BACK_BUFFER );
        // Texture unit 0 matches the tex sampler uniform set to 0 further down.
        gl.glActiveTexture(GL.GL_TEXTURE0);
        gl.glEnable(GL.GL_TEXTURE_2D);
        if ( rectTarget )
            gl.glBindTexture( target, textures[0] );
        else
            gl.glBindTexture( GL.GL_TEXTURE_2D, textures[1] );
        gl.glTexParameterf( target, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST );
        gl.glTexParameterf( target, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR );
        // Clamping to the border stops the shrunken image from sampling texels wrapped around from
        // the opposite edge.
        gl.glTexParameterf( target, GL.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_BORDER );
        gl.glTexParameterf( target, GL.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_BORDER );

        // Copies the whole back buffer, starting at its bottom-left corner, so the texture has
        // GL's bottom-up row order.
        gl.glCopyTexImage2D( target, 0, GL.GL_RGBA, 0, 0, width, height, 0 );

        GraphicMemoryTracker.instance.trackTexture2D( gl, 0, width, height, 4, this.getClass() );

        // set up the shader when missing or when the view size changed
        if ( shader==null || viewWidth!=width || viewHeight!=height )
        {
            // The shader is rebuilt on size changes because the viewport size is compiled in
            // through the VIEWPORT defines.
            if ( shader!=null )
                shader.dispose();

            shader = new ShaderProgram( drawable );
            shader.setSource( shaderSource );
            shader.addDefine( "#define VIEWPORT_WIDTH "+(float)width );
            shader.addDefine( "#define VIEWPORT_HEIGHT "+(float)height );
            shader.compile();
        }

        // begin the overlay mode
        beginOverlay( gl );

        // draw the scaled copy of the frame
        if ( !rectTarget )
        {
            // The 2D path clears the whole buffer to black first, since its textured quad covers
            // only viewArea.
            gl.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );      // clear to opaque black
            gl.glDrawBuffer( GL.GL_BACK );
            gl.glClear( GL.GL_COLOR_BUFFER_BIT );

            // the frame buffer copy is turned upside down
            drawTexturedQuad( gl, viewArea.x, height-(viewArea.y+viewArea.height), viewArea.width, viewArea.height );
        }
        else
        {
            // use a FP shader to render the quad
            shader.bind();
            // The shader paints every fragment outside the target rectangle opaque black; inside
            // it, each target pixel covers a 1/scale-wide footprint of the source and averages the
            // texels it overlaps, weighted by overlap area. Example: scale 0.5 gives SCALE 2, so
            // the first pixel, centre offset 0.5, reads source x and y from 0 to 2 and averages
            // four whole texels.
            shader.setUniform( "tex", 0 );
            shader.setUniform( "TARGET_X0", (float)viewArea.x );
            // viewArea uses top-left AWT coordinates while gl_FragCoord counts from the bottom, so
            // y is flipped: height 768 with viewArea.y 0 and viewArea.height 438 gives TARGET_Y0
            // 330 and TARGET_Y1 768.
            shader.setUniform( "TARGET_Y0", (float)(height-(viewArea.y+viewArea.height)) );
            shader.setUniform( "TARGET_X1", (float)(viewArea.x+viewArea.width) );
            shader.setUniform( "TARGET_Y1", (float)(height-viewArea.y) );
            shader.setUniform( "SOURCE_OFFSET_X", 0.0f );
            shader.setUniform( "SOURCE_OFFSET_Y", 0.0f );
            shader.setUniform( "SCALE_X", 1.0f/scale );
            shader.setUniform( "SCALE_Y", 1.0f/scale );

            // The quad covers the whole viewport so the shader also writes the black surround, in
            // place of a separate clear.
            drawQuad( gl, 0, 0, width, height );

            shader.unbind();
        }

        // draw the translucent keyboard overlay
        int scrapArea;
        // scrapArea is the strip freed by the shrunken view, e.g. 768-438 = 330 pixels at
        // orientation 0; it is passed to the renderer together with the layer to draw.
        if (orientation == 0)
            scrapArea = height - viewArea.height;
        else
            scrapArea = width - viewArea.width;
        renderer.draw( gl, width, height, orientation, scrapArea, layer );

        // pop to the normal model / proj matrices

        endOverlay( gl );

        // Updated last so the texture and shader checks above compare against the previous frame's
        // size; the next frame's computeScale and beginOverlay use these values.
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Fraction of the size left after reserving targetSize pixels, along the height for
     * orientation 0 and along the width otherwise. Example: viewHeight 768 gives (768-330)/768 ≈
     * 0.570; a view no larger than targetSize gives zero or a negative scale.
     */
    private final float computeScale()
    {
        if ( orientation==0 )
            return (float)(viewHeight-targetSize)/(float)viewHeight;
        return (float)(viewWidth-targetSize)/(float)viewWidth;
    }

    /**
     * Scaling the half-size by the scale keeps the shrunken view against the top edge (orientation
     * 0), the left edge (positive) or the right edge (negative). Example: 1024x768 at orientation
     * 0 gives (512, 384*0.570 = 219), so a 438-high view spans y 0 to 438.
     */
    private final Point computeCenter()
    {
        if ( orientation==0 )
        {
            // ideal value for center of view (where view is the remaining portion after the keyboard opens)
            return new Point( viewWidth/2, (int)((viewHeight/2)*computeScale()) );
        }
        else if ( orientation > 0 )
        {
            // ideal value for center of view (where view is the remaining portion after the keyboard opens)
            return new Point( (int)((viewWidth/2)*computeScale()), viewHeight/2 );
        }
        else    // orientation < 0
        {
            return new Point( (int)(viewWidth-(viewWidth/2)*computeScale()), viewHeight/2 );
        }

    }

    /**
     * Interpolates scale and center linearly from full size at the window centre to the
     * computeScale and computeCenter target; a fade-out runs the same path backwards by inverting
     * pct. Example: halfway into a fade-in, scale = 0.5 + 0.570*0.5 ≈ 0.785.
     */
    private final void updateTransition( int width, int height )
    {
        // ideal values for center of view (where view is the remaining portion after the virtual keyboard opens)
        viewCenter.x = width/2;
        viewCenter.y = height/2;

        // the fraction of transition completed: [0.0,1.0]
        float pct = (float)(blackboard.getTimeMicros() - transitionStartMicros) / (float)transitionDurationMicros;

        Point centerDesired = computeCenter();

        // increment the various transition factors
        if ( pct<1.0f )
        {
            // update the transition to its intermediate steps
            if ( fadingOut )
                pct = 1.0f-pct;

            scale = 1.0f*(1.0f-pct) + computeScale()*pct;
            center.x = (int)(viewCenter.x*(1.0f-pct)+centerDesired.x*pct);
            center.y = (int)(viewCenter.y*(1.0f-pct)+centerDesired.y*pct);
        }
        else
        {
            // snap the transition to its end state
            if ( fadingIn )
            {
                // Snapping sets the final values exactly and flips active, ending the fade so
                // render stops calling this method.
                scale = computeScale();
                center = computeCenter();
                fadingIn = false;
                active = true;
            }

            if ( fadingOut )
            {
                scale = 1.0f;
                center = new Point( width/2, height/2 );
                fadingOut = false;
                active = false;
                // The saved canvas listeners come back only once the view is at full size again.
                setMouseListenersHooked( false );
            }
        }

        // viewArea is centred on center with sizes rounded to the nearest pixel, e.g.
        // 768*0.570+0.5 = 438.5 truncates to 438.
        viewArea.width = (int)(width*scale+0.5f);
        viewArea.height = (int)(height*scale+0.5f);
        viewArea.x = center.x-viewArea.width/2;
        viewArea.y = center.y-viewArea.height/2;
    }

    /**
     * Pushes both matrices and sets a pixel-aligned orthographic projection with the origin at the
     * bottom-left, using viewWidth and viewHeight; every call must be followed by endOverlay to
     * pop them.
     */
    private final void beginOverlay( GL2 gl )
    {
        gl.glColorMask(true, true, true, true);                  // enable all render targets

        // push the current proj matrix, load and alter it
        gl.glMatrixMode( GL2.GL_PROJECTION );
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // Near 1 and far 10 put quads drawn at z -5 inside the view volume.
        gl.glOrtho( 0.0f, viewWidth, 0.0f, viewHeight, 1.0f, 10.0f );

        // push the modelview matrix, load and alter it (quads are rendered at z -5.0)
        gl.glMatrixMode( GL2.GL_MODELVIEW );
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glDisable( GL.GL_DEPTH_TEST );
        gl.glDepthMask(false);
    }

    /**
     * Pops both matrices pushed by beginOverlay and leaves depth testing and depth writes enabled,
     * whatever they were before.
     */
    private final void endOverlay( GL2 gl )
    {
        gl.glMatrixMode( GL2.GL_PROJECTION );
        gl.glPopMatrix();
        gl.glMatrixMode( GL2.GL_MODELVIEW );
        gl.glPopMatrix();

        gl.glEnable( GL.GL_DEPTH_TEST );
        gl.glDepthMask(true);
    }

    /**
     * Untextured quad at z -5; with the shader bound, gl_FragCoord supplies the texel positions
     * instead of texture coordinates.
     */
    private final void drawQuad( GL2 gl, int x, int y, int width, int height )
    {
        gl.glBegin( GL2.GL_QUADS );

        gl.glVertex4f( x, y, -5.0f, 1.0f );
        gl.glVertex4f( x+width, y, -5.0f, 1.0f );
        gl.glVertex4f( x+width, y+height, -5.0f, 1.0f );
        gl.glVertex4f( x, y+height, -5.0f, 1.0f );

        gl.glEnd();
    }

    /**
     * Maps the whole texture, 0 to 1 on both axes, onto the rectangle with the bottom texture row
     * at the bottom vertices, matching the bottom-up frame copy.
     */
    private final void drawTexturedQuad( GL2 gl, int x, int y, int width, int height )
    {
        gl.glBegin( GL2.GL_QUADS );

        gl.glTexCoord2f( 0.0f, 0.0f );
        gl.glVertex4f( x, y, -5.0f, 1.0f );
        gl.glTexCoord2f( 1.0f, 0.0f );
        gl.glVertex4f( x+width, y, -5.0f, 1.0f );
        gl.glTexCoord2f( 1.0f, 1.0f );
        gl.glVertex4f( x+width, y+height, -5.0f, 1.0f );
        gl.glTexCoord2f( 0.0f, 1.0f );
        gl.glVertex4f( x, y+height, -5.0f, 1.0f );

        gl.glEnd();
    }

    // while active, mouse events inside the view area are translated and
    // forwarded to the saved canvas listeners
    public void mouseClicked( MouseEvent e )
    {
        if ( !active )
            return;

        // Events outside viewArea are dropped here; only presses and releases outside it reach the
        // keyboard.
        if ( viewArea.contains( e.getX(), e.getY() ) )
        {
            translateEvent( e );
            for ( int i=0; i<savedMouseListeners.length; i++ )
            {
                savedMouseListeners[i].mouseClicked( e );
            }
        }
    }

    public void mouseEntered( MouseEvent e )
    {
        if ( !active )
            return;

        if ( viewArea.contains( e.getX(), e.getY() ) )
        {
            translateEvent( e );
            for ( int i=0; i<savedMouseListeners.length; i++ )
            {
                savedMouseListeners[i].mouseEntered( e );
            }
        }
    }

    public void mouseExited( MouseEvent e )
    {
        if ( !active )
            return;

        if ( viewArea.contains( e.getX(), e.getY() ) )
        {
            translateEvent( e );
            for ( int i=0; i<savedMouseListeners.length; i++ )
            {
                savedMouseListeners[i].mouseExited( e );
            }
        }
    }

    public void mouseMoved( MouseEvent e )
    {
        if ( !active )
            return;

        if ( viewArea.contains( e.getX(), e.getY() ) )
        {
            translateEvent( e );
            for ( int i=0; i<savedMouseMotionListeners.length; i++ )
            {
                savedMouseMotionListeners[i].mouseMoved( e );
            }
        }
    }

    public void mousePressed( MouseEvent e )
    {
        if ( !active )
            return;

        if ( viewArea.contains( e.getX(), e.getY() ) )
        {
            translateEvent( e );
            for ( int i=0; i<savedMouseListeners.length; i++ )
            {
                savedMouseListeners[i].mousePressed( e );
            }
        }
        else
        {
            // try to pass the event onto the keyboard
            if ( e!=lastMouseEvent )
            {
                // When the event was already translated, mouseX and mouseY still hold its raw
                // position, so only new events refresh them.
                mouseX = e.getX();
                mouseY = e.getY();
            }

            // The check uses the raw position, so a press inside the view is never sent to the
            // keyboard.
            if ( !viewArea.contains( mouseX, mouseY ) )
            {
                keyHandler.press( mouseX, mouseY );
            }
        }
    }

    public void mouseDragged( MouseEvent e )
    {
        if ( !active )
            return;

        if ( viewArea.contains( e.getX(), e.getY() ) )
        {
            translateEvent( e );
            for ( int i=0; i<savedMouseMotionListeners.length; i++ )
            {
                savedMouseMotionListeners[i].mouseDragged( e );
            }
        }
    }

    public void mouseReleased( MouseEvent e )
    {
        if ( !active )
            return;

        if ( viewArea.contains( e.getX(), e.getY() ) )
        {
            translateEvent( e );
            for ( int i=0; i<savedMouseListeners.length; i++ )
            {
                savedMouseListeners[i].mouseReleased( e );
            }
        }
        else
        {
            // try to pass the event onto the keyboard
            if ( e!=lastMouseEvent )
            {
                mouseX = e.getX();
                mouseY = e.getY();
            }

            if ( !viewArea.contains( mouseX, mouseY ) )
            {
                // Follows the same raw-position rules as mousePressed.
                keyHandler.release( mouseX, mouseY );
            }
        }
    }
}
