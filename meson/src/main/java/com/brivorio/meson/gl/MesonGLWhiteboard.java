/*
 * Turns mouse input on a GL canvas into a list of colored strokes (freehand pen, rectangles,
 * arrows, ellipses, connectors, callouts, selection and fade rectangles) and redraws them each
 * frame with immediate-mode GL. The mouse handlers either hand an event to the toolbar, forward it
 * to the outer listeners, pan the view, or create and extend the current Stroke, which is appended
 * to the shared strokes list. render then prunes faded strokes, sets up the pan or overview
 * transform, draws each stroke by type with an optional drop shadow, and overlays the border,
 * toolbar and save message. Pan offsets feed both the mouse-to-canvas conversion and the GL
 * translation, and clearStrokes and undo keep earlier boards on a stack. The nested ImageButton
 * loads paired off/on images as premultiplied textures and draws them through AWT or GL.
 */
package com.brivorio.meson.gl;

import com.jogamp.opengl.util.awt.TextRenderer;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.spline.MesonSpline;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.Date;
import java.util.Vector;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.awt.GLCanvas;

import unnamed.BezierSpline;
import unnamed.GLRenderContext;
import unnamed.GraphicMemoryTracker;
import unnamed.ImageLoadWaiter;
import unnamed.PngEncoder;
import unnamed.ProjectorView;
import unnamed.WaveletLifting;
import unnamed.WhiteboardToolbar;
import unnamed.WhiteboardToolbox;
import unnamed.WhiteboardWidget;

/**
 * MesonGLWhiteboard is the interactive whiteboard drawn over the GL canvas. It keeps track of
 * user input and turns it into strokes (pen, shapes, arrows, callouts, selections).
 * <p/>
 * The rendering of the strokes, the toolbar and the frame also occurs here.
 */
public class MesonGLWhiteboard extends GLRenderContext implements MouseListener, MouseMotionListener {
    /**
     * Static, so one flag covers every whiteboard; ImageButton.drawGLRotated skips drawing while
     * it is false unless the button is DPI-scaled or marked always visible.
     */
    public static boolean visible = true;
    /**
     * When set, panning in the zoomed-out view tracks a velocity in mouseDragged and keeps
     * coasting and snapping to pages in render after the mouse is released.
     */
    public static boolean momentumEnabled = true;

    /**
     * Amount taken off the pan velocity each coasting frame by snapToGrid, split between x and y
     * by scrollAngle.
     */
    private float scrollFriction = .3f;
    /**
     * Direction of the smoothed pan velocity in radians, with y negated so it reads in GL's y-up
     * sense; snapToGrid uses it to apportion friction.
     */
    private double scrollAngle;
    private float velocityX;
    private float velocityY;
    /**
     * Value of frameCount when velocity was last sampled; the difference to frameCount tells
     * updateVelocity how many frames the movement spans.
     */
    private long lastFrame;
    /**
     * Incremented once per full-screen render while momentum is on, so it counts overview frames
     * rather than mouse events.
     */
    private long frameCount;
    /**
     * Pan offset at the previous velocity sample, used to measure the per-frame displacement.
     */
    private int lastX, lastY;

    private boolean showBorder = true;

    /**
     * Scale of the zoomed-out overview: with 0.05 an 800 px wide page is drawn 40 px wide, and pan
     * offsets are scaled by the same factor.
     */
    private float zoomFactor = .05f;
    public final int borderWidth = 5;

    /**
     * Milliseconds of pen inactivity after which a short click counts as a tap in isTap.
     */
    private long pauseThreshold = (long) (5 * 1000);

    /**
     * While false, pen strokes and callouts are drawn at full alpha; other shapes still fade
     * through strokeAlpha.
     */
    private boolean fadeEnabled = false;
    /**
     * Delay before strokeAlpha starts fading a stroke, followed by fadeDuration of linear fade;
     * both are compared against differences of System.currentTimeMillis.
     */
    private long fadeDelay = (long) (1.5 * 1000000000);
    private long fadeDuration = (long) (.5 * 1000000000);

    /**
     * True while the whiteboard captures presses as drawing; when false, presses not taken by the
     * toolbar go to the outer mouse listener.
     */
    private boolean active = false;
    private boolean selecting = false; //true if in a callout

    /**
     * How long a fade stroke stays fully opaque after creation, and how long it then takes to
     * vanish, both in milliseconds, as used by holdAlpha.
     */
    private long holdDelay = (long) (2 * 1000);
    private long holdFadeDuration = (long) (.5 * 1000);

    /**
     * Base line width in pixels; it also sets the pen band width, callout arm thickness and
     * rounded corner radius of outlined rectangles.
     */
    private float strokeWidth = 10;

    /**
     * Evaluated once at construction from the initial strokeWidth (2.5 and -5 for width 10), so
     * later changes to strokeWidth do not move the shadow.
     */
    private float shadowDx = strokeWidth / 4; //default illusion of depth for lines, callouts, etc.
    private float shadowDy = -strokeWidth / 2;
    private float shadowAlpha = .1f;

    /**
     * Upper bound in pixels on the arrow head length; shorter arrows use a third of their length.
     */
    private float arrowMaxSize = 50;

    /**
     * Length of the callout arms at the end of their animation; the diagonal arm and the slide-in
     * distance use 1.1 times this.
     */
    private float eraserSize = 35;

    /**
     * Milliseconds over which a callout grows its arms from zero to full length.
     */
    private float animationMillis = 333;

    /**
     * Rotation speed of the fade spinner in degrees per second; 360 gives one full turn each
     * second.
     */
    private long spinSpeed = 360;

    private float defaultSize = 60;

    /**
     * Animated icon drawn at the moving corner of a fade rectangle until the rectangle is big
     * enough to count.
     */
    private ImageButton spinner;

    /**
     * Set on mouse release of a fade stroke; holdAlpha fades from whichever is earlier, this
     * release or the end of the hold delay.
     */
    private long fadeStartTime;

    /**
     * Stroke types and modes share one int space, so a mode value doubles as the type of the
     * stroke it creates; mode 0 (after setActive(false)) matches none of them.
     */
    public static final int TYPE_PEN = 1;
    public static final int TYPE_LINE = 2;
    public static final int TYPE_SELECT = 3;
    public static final int TYPE_ARROW = 4;
    public static final int TYPE_CALLOUT = 5;
    public static final int TYPE_FADE = 6;
    public static final int TYPE_CONNECTOR = 7;
    public static final int TYPE_ELLIPSE = 8;
    public static final int TYPE_SELECTION_BOX = 9;
    public static final int MODE_PAN = 10;
    public static final int TYPE_DASHED_LINE = 11;
    public static final int TYPE_FILLED_ELLIPSE = 12;
    public static final int TYPE_ERASER = 13;

    private MouseListener outerMouseListener;

    private MouseMotionListener outerMotionListener;

    /**
     * Strokes in drawing order; later entries are drawn over earlier ones, and undo removes from
     * the end.
     */
    private Vector strokes = new Vector();

    private WhiteboardToolbar toolbar;

    /**
     * Color given to new strokes in mousePressed and used for the border and overview page
     * outline.
     */
    private float colorR = 1, colorG = 0, colorB = 0, colorA = 1;
    /**
     * Static copy of the drawing color taken each time the toolbar is rendered; ImageButton reads
     * it through getRed, getGreen and getBlue for button backgrounds.
     */
    private static float savedR = 1, savedG = 0, savedB = 0, savedA = 1;
    /**
     * Canvas background color, used to fill the preview, to cover selection boxes and, through
     * getColor, by other code; adjustBrightness rewrites its RGB part.
     */
    private float[] colorRGBA = {223f / 255f, 220f / 255f, 201f / 255f, 1};

    /**
     * Reset on each press and set when the press was used for toolbar, callout or drawing work, so
     * callers can tell whether the whiteboard consumed it.
     */
    private boolean interactionHandled;

    private boolean paused = false;

    private long lastDrawTime;

    private boolean withShadow;

    private TextRenderer textRenderer = new TextRenderer(new Font("Helvetica", 0, 48));

    private ProjectorView overlay;

    /**
     * Screen rectangles excluded from drawing by the stencil; presses inside them are forwarded to
     * the outer listener instead of drawn.
     */
    private FastVector selectionRects = null;

    private boolean selectionPending;

    private boolean mouseOverSelection;

    /**
     * Size of the last rendered frame; snapToGrid uses it as the page size and saveImage as the
     * read-back size.
     */
    public int canvasWidth, canvasHeight;

    /**
     * Static, so it reflects the most recent event handled by any whiteboard; true means the event
     * was used here and should not be handled again elsewhere.
     */
    public static boolean consumedEvent;

    /**
     * Pan offset in screen pixels: subtracted from mouse coordinates to get canvas coordinates and
     * added back as a GL translation when drawing.
     */
    private int offsetX = 0;
    private int offsetY = 0; //change of coords to keep things drawing on the viewport.

    /**
     * Scratch arrays for the color transforms in adjustBrightness, kept as fields so no array is
     * allocated per call.
     */
    private int[] rgbBuffer = new int[3];
    private int[] rgbBuffer2 = new int[3];

    /**
     * Holds triples pushed by clearStrokes: the cleared stroke Vector, then offsetX, then offsetY,
     * each boxed as Integer.
     */
    private Vector undoStack = new Vector(); // for undo

    /**
     * Range of pan offsets reached since the last clear; MAX_VALUE in minX means no pan has
     * happened, which render checks before fitting the panned area into a saved image.
     */
    private int minX = Integer.MAX_VALUE;
    private int minY = Integer.MAX_VALUE;
    private int maxX = -Integer.MAX_VALUE;
    private int maxY = -Integer.MAX_VALUE;

    /**
     * Corners of the current band segment in drawPolyline: entries 0 and 1 belong to the previous
     * vertex, 2 and 3 to the current one; setArrowCorner writes single entries.
     */
    private Point2[] arrowPoints = {new Point2(), new Point2(), new Point2(), new Point2()};
    private Point2 tmpA = new Point2(), tmpB = new Point2(), tmpC = new Point2(), tmpD = new Point2();

    /**
     * Connector strokes drawn one after another; their points are snap targets for new connector
     * ends, and any non-connector stroke empties the list.
     */
    private Vector connectorStrokes = new Vector();
    /**
     * Set once a fade or select rectangle covers a usable area; it stops the spinner, lets
     * getSelectionRect report a size and is cleared by discardTemporary.
     */
    public boolean hasRectangle = false;

    /**
     * True between a drawing press and its release; holdAlpha keeps fade strokes opaque and
     * drawSelectionBox draws the dashed outline while it is set.
     */
    private boolean mouseDown;

    private boolean isPreview;

    /**
     * Active tool, one of the TYPE_ or MODE_ constants, or 0 when inactive.
     */
    private int mode;

    public MesonSpline spline = new BezierSpline();
    /**
     * Reused by drawEllipse to hold sampled outline points, so it is cleared on each call and must
     * not be kept by callers.
     */
    private Vector circlePoints = new Vector(); // for ellipse spline

    /**
     * Line width for the current frame: strokeWidth normally, 1 in the zoomed overview where
     * geometry is scaled down.
     */
    private float currentStrokeWidth;
    private float halfSqrt2 = (float) (Math.sqrt(2) / 2);

    /**
     * Offset and mouse position at the start of a pan drag; the live offset is the start offset
     * plus the mouse travel since then, and snapToGrid limits coasting relative to the start
     * offset.
     */
    private int panStartOffsetX, panStartOffsetY;

    private int dragStartX, dragStartY;

    public MesonGLWhiteboard(MesonGLApplet component, GLAutoDrawable drawable, GLCanvas gLCanvas,
                             MouseListener outerMouseListener, MouseMotionListener outerMotionListener, boolean withShadow) {
        super(component, drawable, gLCanvas);
        this.outerMouseListener = outerMouseListener;
        this.outerMotionListener = outerMotionListener;
        this.withShadow = withShadow; //whether to draw shadow with images and lines
        // The spinner texture is uploaded here, so the GL context must be current when the
        // whiteboard is constructed.
        spinner = new ImageButton(super.gl);
        spinner.loadTextures("spinner");

        // The shadowed variant gets WhiteboardToolbar and the other gets WhiteboardToolbox, which
        // is assignable to the same field; getLocationOnScreen requires the component to be
        // showing.
        if (withShadow) {
            toolbar = new WhiteboardToolbar(this, component.getLocationOnScreen().y);
        }
        else {
            toolbar = new WhiteboardToolbox(this, component.getLocationOnScreen().y);
        }
    }

    /**
     * The stencil is not built here but on the next render, after begin2D, because it needs the
     * frame's GL state and canvas size.
     */
    public void setSelectionRects(FastVector rectList) {
        selectionRects = rectList;
        selectionPending = true;
    }

    private final void applySelectionClip() {
        applySelectionStencil(super.applet, super.gl, canvasWidth, canvasHeight, selectionRects);
        selectionPending = false;
    }

    public static void setVisible(boolean b) {
        visible = b;
    }

    public boolean isVisible() {
        return visible;
    }

    public MesonGLApplet getApplet() {
        return super.applet;
    }

    //restrict drawing to everything outside the given rectangles
    public static void applySelectionStencil(MesonGLApplet applet, GL2 gl, int w, int h, FastVector rects) {
        if (rects == null || rects.size() <= 0) {
            return;
        }

        //clear previous stencil buffer
        applet.clearStencilBuffer(gl, true);

        //stencil code
        gl.glEnable(GL.GL_STENCIL_TEST);
        //always pass and zero the stencil where the rectangles are drawn
        gl.glStencilFunc(GL.GL_ALWAYS, 0, 1);
        gl.glStencilOp(GL.GL_ZERO, GL.GL_ZERO, GL.GL_ZERO);

        // A temporary orthographic projection maps pixels one to one; vertices at z -5 lie between
        // the near and far planes 1 and 10, and both matrices are pushed so the caller's
        // transforms come back afterwards.
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrtho(0, w, 0, h, 1, 10);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glEnable(GL.GL_BLEND);
        for (int i = 0; i < rects.size(); i++) {
            Rectangle rect = (Rectangle) rects.get(i);
            gl.glColor4f(0, 0, 0, 0);
            gl.glBegin(GL2.GL_QUADS);
            // Rectangles are in AWT coordinates with y down, so each y is flipped against the
            // height to match GL's y-up projection.
            gl.glVertex4f(rect.x, h - rect.y, -5f, 1);
            gl.glVertex4f(rect.x + rect.width, h - rect.y, -5f, 1);
            gl.glVertex4f(rect.x + rect.width, h - (rect.y + rect.height), -5f, 1);
            gl.glVertex4f(rect.x, h - (rect.y + rect.height), -5f, 1);
            gl.glEnd();
        }

        gl.glDisable(GL.GL_BLEND);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPopMatrix();

        // The test stays enabled when the method returns, so all later drawing in the frame is
        // limited to stencil value 1 until something disables it, as drawMaskedOverlay does.
        gl.glStencilFunc(GL.GL_EQUAL, 1, 1); //draw wherever the stencil is still "1"
        gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
    }

    /**
     * Tests raw event coordinates, not pan-adjusted ones, because the selection rectangles are in
     * screen space.
     */
    private final boolean isInsideSelection(MouseEvent event) {

        if (selectionRects == null) {
            return false;
        }

        int x = event.getX();
        int y = event.getY();

        for (int i = 0; i < selectionRects.size(); i++) {
            Rectangle r = (Rectangle) selectionRects.get(i);
            if (r.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return this whiteboard's gl reference
     */
    @Override
    public GL2 getGL() {
        // The cast requires a GL2-capable context; with a core-only profile it would throw
        // ClassCastException.
        return (GL2) super.drawable.getGL();
    }

    /**
     * pause: inhibits toolbar rendering
     *
     * @param b
     */
    public void setPaused(boolean b) {
        // render checks this flag and skips the toolbar while paused, and the toolbar canvas is
        // cleared once when pausing starts.
        paused = b;
        if (paused) {
            toolbar.clearCanvas();
        }
    }

    public float[] getColor() {
        return colorRGBA;
    }

    public void setWhiteboardMode(boolean b) {
        super.applet.setWhiteboardMode(b);
    }

    public void adjustBrightness(float param) {
        // Only the first transformed component is shifted and clamped to 0..255; alpha is
        // untouched. With param 0.1 the shift is 25.5, so a component of 100 becomes (int) 125.5 =
        // 125 before the inverse transform.
        WaveletLifting.forwardLift((int) (colorRGBA[0] * 255), (int) (colorRGBA[1] * 255), (int) (colorRGBA[2] * 255), rgbBuffer);
        rgbBuffer[0] += param * 255;
        if (rgbBuffer[0] > 255) {
            rgbBuffer[0] = 255;
        }
        if (rgbBuffer[0] < 0) {
            rgbBuffer[0] = 0;
        }
        WaveletLifting.inverseLift(rgbBuffer[0], rgbBuffer[1], rgbBuffer[2], rgbBuffer2);

        for (int i = 0; i < 3; i++) {
            colorRGBA[i] = rgbBuffer2[i] / 255f;
        }
    }

    public WhiteboardToolbar getToolbar() {
        return toolbar;
    }

    public boolean isInteractionHandled() {
        return interactionHandled;
    }

    public void setColor(float r, float g, float b, float a) {
        colorR = r;
        colorG = g;
        colorB = b;
        colorA = a;
        // Dropping the current stroke makes the next press start a new stroke in the new color
        // instead of continuing the old one.
        currentStroke = null; //break chain for new drawing
    }

    public void setOverlay(ProjectorView overlay) {
        this.overlay = overlay;
    }

    public ProjectorView getOverlay() {
        return overlay;
    }

    public synchronized void setActive(boolean b) {
        active = b;
        // Activating always starts in pen mode, removes any callout and stamps lastDrawTime so the
        // pen pause in isTap is measured from now.
        if (active) {
            mode = TYPE_PEN;
            removeCallout();
            lastDrawTime = System.currentTimeMillis();
        }
        else {
            mode = 0;
        }
    }

    public synchronized void setMode(int mode) {
        // Ignored while a fade stroke is in progress, so pressing the fade tool again does not
        // discard the rectangle being shown.
        if (mode == TYPE_FADE && currentStroke != null && currentStroke.type == TYPE_FADE) {
            return;
        }

        // Select mode keeps temporary strokes; any other mode removes the first fade or select
        // stroke and ends stroke chaining.
        if (mode != TYPE_SELECT) {
            discardTemporary();
        }
        active = true;

        this.mode = mode;

        if (this.mode == TYPE_PEN) {
            lastDrawTime = System.currentTimeMillis();
        }

        removeCallout();
    }

    public boolean isActive() {
        return active;
    }

    public int getMode() {
        return mode;
    }

    public boolean isDragging() {
        return mouseDown;
    }

    public synchronized void undo() {
        // Removes the newest stroke first; only once the current board is empty does it bring back
        // the board saved by the last clearStrokes, together with its pan offset.
        if (strokes.size() > 0) {
            strokes.remove(strokes.lastElement());
        }
        else if (undoStack.size() > 0) {
            //pop the entries pushed by clearStrokes, last one first
            offsetY = (Integer) undoStack.lastElement();
            // Entries come off in the reverse of the push order in clearStrokes. Example: after a
            // clear at offset (10, -5) the stack ends V, 10, -5; undo sets offsetY to -5, offsetX
            // to 10 and strokes back to V. The pan bounds reset by the clear stay reset.
            undoStack.removeElementAt(undoStack.size() - 1);

            offsetX = (Integer) undoStack.lastElement();
            undoStack.removeElementAt(undoStack.size() - 1);

            strokes = (Vector) undoStack.lastElement();
            undoStack.removeElementAt(undoStack.size() - 1);
        }
    }

    public synchronized void clearStrokes() {
        // An empty board is not pushed, so repeated clears do not fill the undo stack with empty
        // entries.
        if (strokes.size() > 0) {
            undoStack.add(strokes);
            undoStack.add(new Integer(offsetX));
            undoStack.add(new Integer(offsetY));
            strokes = new Vector();

            // Bounds go back to their sentinels so a later compressed save does not fit an area
            // panned before the clear.
            offsetX = offsetY = 0;
            minX = Integer.MAX_VALUE;
            minY = Integer.MAX_VALUE;
            maxX = -Integer.MAX_VALUE;
            maxY = -Integer.MAX_VALUE;
        }
    }

    public Rectangle getSelectionRect() { //search to see if we are selecting an area of our whiteboard
        Stroke stroke = null;
        // Stops at the first select stroke; if none exists the loop leaves the last stroke in the
        // variable and the type check below yields null, as does an empty list.
        for (int i = 0; i < strokes.size(); i++) {
            stroke = (Stroke) strokes.elementAt(i);
            if (stroke.type == TYPE_SELECT) {
                break;
            }
        }
        if (stroke == null) {
            return null;
        }

        Rectangle rect = null;

        if (stroke.type == TYPE_SELECT) {
            rect = new Rectangle();

            Point2 first = (Point2) stroke.points.firstElement();
            Point2 last = (Point2) stroke.points.lastElement();

            // The rectangle's corner is the minimum of first and last point, so any drag direction
            // works. Example: first (50, 80), last (20, 100) gives x 20, y 80, and with
            // hasRectangle width 30 and height 20; without it the size stays 0.
            rect.x = (int) Math.min(first.x, last.x);
            rect.y = (int) Math.min(first.y, last.y);

            if (hasRectangle) {
                rect.width = (int) Math.abs(first.x - last.x);
                rect.height = (int) Math.abs(first.y - last.y);
            }
        }

        return rect;
    }

    /**
     * Clear out our strokes
     */
    public void reset() {
        // Replaces the list rather than emptying it, so a Vector already pushed onto the undo
        // stack is not affected; offsets and the undo stack are kept.
        strokes = new Vector();
        selecting = false;
        currentStroke = null;
        active = false;
    }

    //removes only a callout though
    private final void removeCallout() {
        selecting = false;
        currentStroke = null;
        // Only the first callout found is removed, and selecting is cleared so the next press
        // creates a new stroke instead of moving a callout.
        for (int i = 0; i < strokes.size(); i++) {
            Stroke stroke = (Stroke) strokes.elementAt(i);
            if (stroke.type == TYPE_CALLOUT) {
                strokes.remove(stroke);
                return;
            }
        }
    }

    /**
     * Clear out any temporary select boxes. Discard rectangle state. No more stroke chaining.
     */
    public final void discardTemporary() {
        hasRectangle = false;
        currentStroke = null;
        // Returns after removing the first stroke that is either a fade or a select stroke,
        // whichever comes first; a second one stays in the list.
        for (int i = 0; i < strokes.size(); i++) {
            Stroke stroke = (Stroke) strokes.elementAt(i);
            if (stroke.type == TYPE_FADE) {
                strokes.remove(stroke);
                return;
            }
            if (stroke.type == TYPE_SELECT) {
                strokes.remove(stroke);
                return;
            }
        }
    }

    /**
     * Renders a frame into the given width/height without saving.
     *
     * @param width
     * @param height
     */
    public synchronized void renderFrame(int width, int height, boolean isPreview, boolean fitToSave) {
        // Passes no target path, so nothing is read back or saved.
        render(width, height, isPreview, fitToSave, null, false);
    }

    /**
     * Render and optionally save an image into the directory targetPath.
     * No need to call end2D(); it is done automatically.
     */
    public synchronized void render(int w, int h, boolean isPreview, boolean isFullScreen, String targetPath, boolean saveCompressed) {
        canvasWidth = w;
        canvasHeight = h;

        // In full-screen mode only the pan overview is drawn; any other mode returns before
        // pruning or drawing.
        if (isFullScreen && mode != MODE_PAN) {
            return;
        }

        //decay velocity
        if (momentumEnabled && isFullScreen && !mouseDown && mode == MODE_PAN) {
            // Coasting runs each frame from render while the mouse is up and velocity is non-zero,
            // so momentum continues without input events.
            if (velocityX != 0 || velocityY != 0) {
                snapToGrid(); //snap without requiring user input
            }
        }

        long time = (super.applet.getTimeMicros() / 1000);

        this.isPreview = isPreview;

        { //prune

            // Removes strokes whose fade reached zero; the index is decremented after each removal
            // so the element shifted into that slot is checked too. Callouts and select strokes
            // are kept regardless of alpha, and a stroke created with alpha 0 is removed on the
            // next frame.
            for (int index = 0; index < strokes.size(); index++) {
                Stroke stroke = (Stroke) strokes.elementAt(index);
                if (stroke.type != TYPE_CALLOUT && strokeAlpha(stroke) == 0 && stroke.type != TYPE_SELECT) {
                    strokes.removeElementAt(index--);
                }
            }
        }


        // begin2D sets up the frame's 2D state; end2D at the bottom closes it, so every path past
        // the early return passes both.
        begin2D(w, h);

        currentStrokeWidth = strokeWidth;

        if (selectionPending) {
            applySelectionClip();
        }

        // In the non-shadowed preview the canvas is filled first: white when saving, otherwise the
        // background color, so saved images get a white background.
        if (!isFullScreen && isPreview && !this.withShadow) {
            if (targetPath != null) {
                super.gl.glColor4f(1, 1, 1, 1);
            }
            //select color state for drawn lines on the current screen
            else {
                super.gl.glColor4f(colorRGBA[0], colorRGBA[1], colorRGBA[2], colorRGBA[3]);
            }

            super.gl.glEnable(GL.GL_STENCIL_TEST);
            drawRect(super.gl, 0, 0, w, h);
        }

        if (targetPath != null && saveCompressed && minX != Integer.MAX_VALUE) {
            //fit the whole panned area into the saved image
            int boxWidth = maxX - minX + w;
            int boxHeight = maxY - minY + h;
            float fitScale = Math.min((float) w / boxWidth, (float) h / boxHeight);

            float screenCenterX = minX + boxWidth / 2;
            float screenCenterY = minY + boxHeight / 2;

            float dx = maxX * fitScale;
            float dy = -minY * fitScale;


            super.gl.glTranslatef(dx, dy, 0);
            super.gl.glScalef(fitScale, fitScale, 1);
        }
        else {
            if (isPreview && !withShadow) {
                // Pan y is negated because GL y grows upwards while the offset is in mouse
                // coordinates.
                super.gl.glTranslatef(offsetX, -offsetY, 0);
            }
            if (isFullScreen && !isPreview && !withShadow) {
                // The pan offset is scaled like the strokes so the overview moves in step, then
                // the drawing is shifted to a fixed origin and shrunk; line width drops to 1
                // because the scale would otherwise leave lines far thicker than the shapes.
                super.gl.glTranslatef(offsetX * zoomFactor, -offsetY * zoomFactor, 0);

                super.gl.glTranslatef(w / 8, h / 16, 0); //center about a shifted 0,0 coord
                super.gl.glScalef(zoomFactor, zoomFactor, 1);
                currentStrokeWidth = 1;
            }
        }

        super.gl.glLineWidth(currentStrokeWidth);

        super.gl.glEnable(GL.GL_BLEND);
        super.gl.glEnable(GL2.GL_ALPHA_TEST);

        {  //draw main scribbles
            for (int i = 0; i < strokes.size(); i++) {
                Stroke stroke = (Stroke) strokes.elementAt(i);

                // On the live canvas (neither preview nor full screen) only fade strokes are drawn
                // here; the other strokes are drawn only in the preview and full-screen passes.
                if (!isPreview && !isFullScreen && stroke.type != MesonGLWhiteboard.TYPE_FADE) {
                    continue;
                }

                switch (stroke.type) {
                    case TYPE_PEN:
                        float a = strokeAlpha(stroke);
                        if (!fadeEnabled) {
                            a = 1;
                        }

                        if (withShadow) {
                            // Each shape is drawn twice: first in black at shadowAlpha of its
                            // alpha, displaced by the shadow offset, then in its own color with
                            // RGB multiplied by alpha so the result is premultiplied.
                            super.gl.glColor4f(0, 0, 0, a * shadowAlpha);
                            drawPolyline(stroke.points, w, h, strokeWidth, shadowDx, shadowDy, false, true);
                        }

                        super.gl.glColor4f(stroke.red * a, stroke.green * a, stroke.blue * a, a);
                        drawPolyline(stroke.points, w, h, strokeWidth, 0, 0, false, true);


                        // Requests another frame every time a pen stroke is drawn, so pen strokes
                        // keep being redrawn while their fade progresses.
                        repaint();

                        break;

                    case TYPE_DASHED_LINE:
                    case TYPE_LINE:
                        a = strokeAlpha(stroke);

                        if (withShadow) {
                            super.gl.glColor4f(0, 0, 0, a * shadowAlpha);
                            // The last argument asks drawRectangle for a filled quad, and it is
                            // true for TYPE_DASHED_LINE strokes; TYPE_LINE strokes get the
                            // outlined, round-cornered rectangle.
                            drawRectangle(stroke.points, w, h, shadowDx, shadowDy, (stroke.type == TYPE_DASHED_LINE));
                        }

                        super.gl.glColor4f(stroke.red * a, stroke.green * a, stroke.blue * a, a);
                        drawRectangle(stroke.points, w, h, 0, 0, (stroke.type == TYPE_DASHED_LINE));

                        break;

                    case TYPE_SELECT:
                        drawSelectionMask(stroke.points, w, h, 1);

                        break;


                    case TYPE_ARROW:
                        a = strokeAlpha(stroke);

                        if (withShadow) {
                            super.gl.glColor4f(0, 0, 0, a * shadowAlpha);
                            drawArrow(stroke.points, w, h, shadowDx, shadowDy);
                        }

                        super.gl.glColor4f(stroke.red * a, stroke.green * a, stroke.blue * a, a);
                        drawArrow(stroke.points, w, h, 0, 0);

                        break;

                    case TYPE_CALLOUT:
                        a = strokeAlpha(stroke);
                        if (!fadeEnabled) {
                            a = 1;
                        }

                        // Callouts get their shadow whether or not withShadow is set, with offsets
                        // computed from the current strokeWidth.
                        super.gl.glColor4f(0, 0, 0, a * shadowAlpha);
                        drawCallout(stroke, w, h, strokeWidth, strokeWidth / 4, -strokeWidth / 2, false);

                        super.gl.glColor4f(stroke.red * a, stroke.green * a, stroke.blue * a, a);
                        drawCallout(stroke, w, h, strokeWidth, 0, 0, true);
                        break;


                    case TYPE_FADE:
                        // Fade strokes use the hold timing instead of strokeAlpha, so they stay
                        // opaque while the mouse is held down.
                        a = holdAlpha(stroke);
                        drawClippedLine(stroke.points, w, h, a);
                        break;

                    case TYPE_CONNECTOR:
                        a = strokeAlpha(stroke);

                        if (withShadow) {
                            super.gl.glColor4f(0, 0, 0, a * shadowAlpha);
                            drawLine(stroke.points, w, h, strokeWidth, true, true, shadowDx, shadowDy);
                        }

                        super.gl.glColor4f(stroke.red * a, stroke.green * a, stroke.blue * a, a);
                        drawLine(stroke.points, w, h, strokeWidth, true, true, 0, 0);

                        break;
                    case TYPE_ELLIPSE:
                        a = strokeAlpha(stroke);

                        if (withShadow) {
                            super.gl.glColor4f(0, 0, 0, a * shadowAlpha);
                            drawEllipse(stroke.points, w, h, strokeWidth, strokeWidth / 4, -strokeWidth / 2);
                        }

                        super.gl.glColor4f(stroke.red * a, stroke.green * a, stroke.blue * a, a);
                        drawEllipse(stroke.points, w, h, strokeWidth, 0, 0);
                        break;

                    case TYPE_FILLED_ELLIPSE:
                        a = strokeAlpha(stroke);

                        if (withShadow) {
                            super.gl.glColor4f(0, 0, 0, a * shadowAlpha);
                            drawEllipseFill(stroke.points, w, h, strokeWidth, strokeWidth / 4, -strokeWidth / 2);
                        }

                        super.gl.glColor4f(stroke.red * a, stroke.green * a, stroke.blue * a, a);
                        drawEllipseFill(stroke.points, w, h, strokeWidth, 0, 0);
                        break;

                    case TYPE_SELECTION_BOX:
                        // The dashed outline is only drawn for the stroke currently being dragged.
                        drawSelectionBox(stroke.points, w, h, (stroke == currentStroke && mouseDown));
                        break;
                    default:
                }
            }
        }


        if (!isFullScreen && !isPreview) {
            drawBorder(w, h);
        }

        if (!isPreview && !paused && !isFullScreen) {
            // The current color is copied to the static fields each time the toolbar is drawn, so
            // button backgrounds drawn inside toolbar.render use the live drawing color.
            savedR = colorR;
            savedG = colorG;
            savedB = colorB;
            savedA = colorA;
            toolbar.render(w, h);
        }

        if (isFullScreen) {
            drawPage(super.gl, w, h);
        }

        if (targetPath != null) {
            // Pixels are read back here, after strokes, border, toolbar and overview are drawn but
            // before the save message, so the message never ends up in the file.
            saveImage(targetPath, saveCompressed);
            if (lastSaveOk) {
                saveTime = System.currentTimeMillis();
            }
        }

        // The message fades linearly over saveMessageDuration; 1500 ms after a save its alpha is 1
        // - 1500/3000 = 0.5.
        if (System.currentTimeMillis() - saveTime < saveMessageDuration) {
            String saveText = "Whiteboard saved. Please Remove USB Flash Drive";

            super.gl.glEnable(GL.GL_BLEND);
            textRenderer.beginRendering(w, h);

            float a = 1 - (float) (System.currentTimeMillis() - saveTime) / (float) saveMessageDuration;

            // Text turns white when the background's green component is below 0.4 and black
            // otherwise, so it stays readable on both.
            if (colorRGBA[1] < .4) //just need some check for background luminance
            {
                textRenderer.setColor(1, 1, 1, a);
            }

            else {
                textRenderer.setColor(0, 0, 0, a);
            }
            textRenderer.draw(saveText, 200, 200);
            textRenderer.endRendering();
        }
        super.gl.glDisable(GL.GL_BLEND);
        super.gl.glDisable(GL2.GL_ALPHA_TEST);
        super.gl.glLineWidth(1);

        end2D();

        // Frames are counted only in the momentum overview, which is the only place updateVelocity
        // reads them.
        if (momentumEnabled && isFullScreen) {
            frameCount++;
        }
    }

    private long saveTime;
    private boolean lastSaveOk;
    private final long saveMessageDuration = (long) (3 * 1000);

    /**
     * Outline of the page in the zoomed-out overview.
     */
    private final void drawPage(GL2 gl, int w, int h) {
        // Loads identity first so the pan translation applied for the strokes does not move the
        // page outline; the shift and scale match those in render.
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();

        gl.glTranslatef(w / 8, h / 16, 0); //same shift as the zoomed strokes

        gl.glScalef(zoomFactor, zoomFactor, 1);

        gl.glColor4f(colorR, colorG, colorB, 1);

        gl.glLineWidth(1);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
        gl.glBegin(GL2.GL_QUADS);
        // Outlines one canvas-sized page at overview scale. Example: w 800, h 600 shift by (100,
        // 37) in integer division and draw a 40 by 30 px box. Polygon mode is left at GL_LINE.
        gl.glVertex4f(0, h, -5, 1);
        gl.glVertex4f(w, h, -5, 1);
        gl.glVertex4f(w, 0, -5, 1);
        gl.glVertex4f(0, 0, -5, 1);
        gl.glEnd();
    }

    //corner marks around the canvas while drawing is active
    public void drawBorder(int w, int h) {
        // In remote-control mode with SCREEN_CAST 3 no border is drawn at all.
        if (MesonApplet.remoteControl) {
            if (applet.SCREEN_CAST == 3) {
                return;
            }
        }

        // The border appears only while active and, on the shadowed whiteboard, only in pen mode;
        // its color is premultiplied by colorA.
        if (active && showBorder && (mode == TYPE_PEN || !withShadow)) {
            super.gl.glColor4f(colorR * colorA, colorG * colorA, colorB * colorA, colorA);
            // Four separate segments, one per edge; the left and right edges stop 5 px short of
            // the top and bottom.
            super.gl.glBegin(GL.GL_LINES);
            super.gl.glVertex4f(0, 0, -5, 1);
            super.gl.glVertex4f(w, 0, -5, 1);
            super.gl.glVertex4f(w, 5, -5, 1);
            super.gl.glVertex4f(w, h - 5, -5, 1);
            super.gl.glVertex4f(w, h, -5, 1);
            super.gl.glVertex4f(0, h, -5, 1);
            super.gl.glVertex4f(0, h - 5, -5, 1);
            super.gl.glVertex4f(0, 5, -5, 1);
            super.gl.glEnd();
        }
    }

    //these handle the fading

    private final float strokeAlpha(Stroke stroke) {
        // Returns the stroke's own alpha until fadeDelay has passed since creation, then ramps
        // down linearly over fadeDuration, clamped at 0 and multiplied by the stroke alpha.
        long time = System.currentTimeMillis();
        if (time - stroke.createdTime < fadeDelay) {
            return stroke.alpha;
        }

        float a = 1 - (float) (time - (stroke.createdTime + fadeDelay)) / (float) fadeDuration;
        if (a < 0) {
            a = 0;
        }

        return a * stroke.alpha;
    }

    private final float holdAlpha(Stroke stroke) {
        long time = System.currentTimeMillis();
        // Example: a fade stroke created at 0 and released at 2500 ms, drawn at 2600 ms: min(2600
        // - 2500, 2600 - 0 - 2000) = 100, so alpha is 1 - 100/500 = 0.8, and it reaches 0 at 3000
        // ms.
        if (mouseDown || time - stroke.createdTime < holdDelay) {
            return 1;
        }

        float a = 1 - (float) Math.min(time - fadeStartTime, time - stroke.createdTime - holdDelay) / (float) holdFadeDuration;
        if (a < 0) {
            a = 0;
        }
        return a;
    }


    /**
     * Builds a band of width arrowSize along the points as one quad per segment, with optional
     * round end caps; dx and dy shift the band for shadows. Points are in AWT coordinates and y is
     * flipped against screenHeight.
     */
    private final void drawPolyline(Vector points, int w, int screenHeight, float arrowSize, float dx, float dy, boolean closed, boolean fill) {

        if (points.size() == 0) {
            return;
        }

        //draw first end cap
        if (fill) {
            // An end cap is drawn even for a single point, so a click leaves a dot; with fewer
            // than two points nothing else is drawn.
            drawCircle(((Point2) points.elementAt(0)).x, ((Point2) points.elementAt(0)).y, arrowSize / 2, screenHeight);
        }

        if (points.size() <= 1) {
            return;
        }

        super.gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);

        super.gl.glBegin(GL2.GL_QUADS);

        //use the interpolation corners to draw along closed polygons
        Point2 lastVertex = (Point2) points.elementAt(0);
        int start = 1;
        int end = points.size();

        if (!closed) {
            // For an open line the first two corners are set perpendicular to the first segment,
            // on either side of the start point.
            setArrowCorner(-1, 0, lastVertex, (Point2) points.elementAt(1), arrowSize);
            setArrowCorner(1, 1, lastVertex, (Point2) points.elementAt(1), arrowSize);
        }

        else {
            //wrap around to close the loop
            lastVertex = (Point2) points.lastElement();
            start = 0;
            end = points.size() + 1;
        }

        for (int p = start; p < end; p++) {
            Point2 vertex;
            Point2 nextVertex;
            if (closed) {
                vertex = (Point2) points.elementAt(p % points.size());
                nextVertex = (Point2) points.elementAt((p + 1) % points.size());
            }
            else {
                vertex = (Point2) points.elementAt(p);
                if (p < points.size() - 1) {
                    nextVertex = (Point2) points.elementAt(p + 1);
                }
                else {
                    nextVertex = null;
                }
            }

            //last one

            boolean compensateWinding = false;

            if (nextVertex == null) {
                // At the last point the corners are perpendicular to the final segment; because
                // the direction points back to the previous point, the side indices are swapped
                // relative to the start.
                setArrowCorner(1, 3, vertex, lastVertex, arrowSize);
                setArrowCorner(-1, 2, vertex, lastVertex, arrowSize);
            }
            else {
                tmpA.set(lastVertex);
                tmpB.set(vertex);
                tmpC.set(nextVertex);

                // Adding the unit vectors towards the previous and next point gives the bisector
                // of the corner, along which the band's inner and outer corners are placed at half
                // the width.
                tmpA.subtract(tmpB);
                tmpA.normalize();
                tmpC.subtract(tmpB);
                tmpC.normalize();
                tmpC.add(tmpA);

                // A zero sum means the previous and next points lie in opposite directions, so the
                // bisector is undefined and the corners are set perpendicular to the segment
                // instead.
                if (tmpC.length() != 0) {
                    tmpC.normalize();

                    //corner computation
                    tmpC.scale(arrowSize / 2);

                    arrowPoints[2].set(tmpB);
                    arrowPoints[2].add(tmpC);

                    arrowPoints[3].set(tmpB);
                    tmpC.scale(-1);
                    arrowPoints[3].add(tmpC);
                    //ugly hack to prevent flipping over on winding at concave sections

                    tmpD.x = -tmpA.y;
                    tmpD.y = tmpA.x;
                    float dot = tmpD.dot(tmpC); //sign tells on which side the corner lies

                    if (dot < 0) {
                        compensateWinding = true;
                    }
                }
                else {
                    //ends are co-linear, so set the corners directly
                    setArrowCorner(1, 3, vertex, lastVertex, arrowSize);
                    setArrowCorner(-1, 2, vertex, lastVertex, arrowSize);
                }
            }

            //if this isn't the first edge segment, do this
            if (!closed || p > 0) {

                // Each quad joins the previous vertex's corners to the current vertex's corners;
                // dy is added after the y flip, so a negative dy moves the shadow down on screen.
                super.gl.glVertex4f(arrowPoints[0].x + dx, screenHeight - (arrowPoints[0].y) + dy, -5, 1);
                super.gl.glVertex4f(arrowPoints[1].x + dx, screenHeight - (arrowPoints[1].y) + dy, -5, 1);

                if (compensateWinding) {
                    //swap 2nd and third if winding fails

                    tmpC.set(arrowPoints[2]);
                    arrowPoints[2].set(arrowPoints[3]);
                    arrowPoints[3].set(tmpC);
                }

                super.gl.glVertex4f(arrowPoints[2].x + dx, screenHeight - (arrowPoints[2].y) + dy, -5, 1);
                super.gl.glVertex4f(arrowPoints[3].x + dx, screenHeight - (arrowPoints[3].y) + dy, -5, 1);
            }

            //keep old corner state.
            arrowPoints[0].set(arrowPoints[3]);
            arrowPoints[1].set(arrowPoints[2]);

            lastVertex = vertex;
        }
        super.gl.glEnd();

        //draw end cap
        if (fill) {
            drawCircle(lastVertex.x, lastVertex.y, arrowSize / 2, screenHeight);
        }
    }

    //fit a spline through the pen points and resample it roughly every 5 pixels
    private final Vector smoothPoints(Vector points) {
        // Strokes with fewer than five points are returned as they are.
        if (points.size() < 5) {
            return points;
        }

        //total length of the line
        float pathLength = 0;
        Point2 last = (Point2) points.elementAt(0);
        for (int i = 1; i < points.size(); i++) {
            Point2 current = (Point2) points.elementAt(i);
            pathLength += Math.sqrt((current.x - last.x) * (current.x - last.x) + (current.y - last.y) * (current.y - last.y));
            last = current;
        }

        // Control points are the first point followed by groups of three, so their count is 1 + 3k
        // with 1 + 3k not above the point count. Example: 8 points give controls 0..6; point 7 is
        // only added after resampling as the final point.
        FastVector controlPoints = new FastVector(10, 10);
        {
            FastVector p0 = new FastVector(2, 2);
            float x = ((Point2) points.elementAt(0)).x;
            float y = ((Point2) points.elementAt(0)).y;
            p0.add(new Double(x));
            p0.add(new Double(y));

            controlPoints.add(p0);
        }

        int i = 1;
        for (int n = 4; n <= points.size(); n += 3) {
            for (; i < n; i++) {
                FastVector p = new FastVector(2, 2);
                float x = ((Point2) points.elementAt(i)).x;
                float y = ((Point2) points.elementAt(i)).y;

                p.add(new Double(x));
                p.add(new Double(y));
                controlPoints.add(p);
            }
        }

        spline.initFromVector(controlPoints);

        Vector newPoints = new Vector();

        double factor = 1;
        // Parameter steps are 5 / pathLength, so samples fall roughly every 5 px: a 200 px path is
        // sampled about 41 times between 0 and 1, and the original last point is appended so the
        // stroke ends where the mouse stopped.
        double increment = 1.0 / (pathLength / 5f);
        for (double d = 0; d <= factor; d += increment) {
            float x = (float) spline.firstValueAt(d);
            float y = (float) spline.secondValueAt(d);

            newPoints.add(new Point2(x, y));
        }
        newPoints.add((Point2) points.lastElement());
        return newPoints;
    }


    /**
     * Fills a 24-sided polygon; stopping one step before 2 pi avoids repeating the first vertex.
     * The center is in AWT coordinates and is flipped against h.
     */
    private final void drawCircle(float x, float y, float r, int h) {

        super.gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
        super.gl.glBegin(GL2.GL_POLYGON);

        double increment = (Math.PI * 2) / 24.0;
        double threshold = (Math.PI * 2) - increment;

        for (double i = 0; i <= threshold; i += increment) {
            float x1 = (float) (x + r * Math.cos(i));
            float y1 = (float) (y + r * Math.sin(i));

            super.gl.glVertex4f(x1, h - y1, -5, 1);
        }
        super.gl.glEnd();
    }

    /**
     * @param points
     * @param w
     * @param h
     * @param arrowSize stroke width
     */
    private final void drawEllipse(Vector points, int w, int h, float arrowSize, float xOffsetIn, float yOffsetIn) {

        Point2 first = (Point2) points.firstElement();
        Point2 last = (Point2) points.lastElement();

        // A press without movement has no size, so nothing is drawn.
        if (first.x == last.x && first.y == last.y) {
            return;
        }

        float width = last.x - first.x;
        float height = last.y - first.y;

        circlePoints.clear();

        double increment = (Math.PI * 2) / 48.0;
        double end = (Math.PI * 2);

        // The horizontal radius is half the signed width and the vertical one works out to half
        // the height. Example: first (0, 0), last (100, 50) give center (50, 25) and radii 50 and
        // 25; a negative width mirrors the sampling but yields the same outline.
        float radius = width / 2;

        float xOffset = (last.x + first.x) / 2;
        float yOffset = (last.y + first.y) / 2;

        for (double angle = 0; angle <= end; angle += increment) {
            float x = (float) (xOffset + radius * Math.cos(angle));
            float y = (float) (yOffset + height / width * radius * Math.sin(angle));
            circlePoints.add(new Point2(x, y));
        }

        // The outline is drawn as an open band; the sampled points run all the way round, so the
        // ends meet instead of being closed by drawPolyline.
        drawPolyline(circlePoints, w, h, arrowSize, xOffsetIn, yOffsetIn, false, false);
    }

    private final void drawEllipseFill(Vector points, int w, int h, float arrowSize, float xOffsetIn, float yOffsetIn) {

        Point2 first = (Point2) points.firstElement();
        Point2 last = (Point2) points.lastElement();

        if (first.x == last.x && first.y == last.y) {
            return;
        }

        float width = last.x - first.x;
        float height = last.y - first.y;

        double increment = (Math.PI * 2) / 48.0;
        double end = (Math.PI * 2);

        float radius = width / 2;

        float xOffset = (last.x + first.x) / 2;
        float yOffset = (last.y + first.y) / 2;

        super.gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
        super.gl.glBegin(GL2.GL_POLYGON);


        for (double angle = 0; angle < end; angle += increment) {
            float x = (float) (xOffset + radius * Math.cos(angle));
            float y = (float) (yOffset + height / width * radius * Math.sin(angle));

            // Shifts are applied before the y flip, so subtracting yOffsetIn here has the same
            // effect as adding dy after the flip in the other shapes.
            x += xOffsetIn;
            y -= yOffsetIn;

            super.gl.glVertex4f(x, h - y, -5, 1);
        }
        super.gl.glEnd();


    }

    private final void drawClippedLine(Vector points, int w, int h, float a) {
        Point2 first = (Point2) points.firstElement();
        Point2 last = (Point2) points.lastElement();

        float width = last.x - first.x;
        float height = last.y - first.y;

        // Until the rectangle is big enough, a spinner is drawn at the dragged corner.
        // drawGLRotated resets the modelview matrix, so it is pushed and popped to keep the pan
        // transform for the strokes that follow.
        if (!hasRectangle) {
            super.gl.glMatrixMode(GL2.GL_MODELVIEW);
            super.gl.glPushMatrix();
            super.gl.glLoadIdentity();


            long time = System.currentTimeMillis();
            double factor = spinSpeed / 1000.0; //degrees per milli
            // Example: at 360 degrees per second the angle is the current millisecond time times
            // 0.36, taken modulo 360, so the spinner completes one turn each second.
            double clock = (System.currentTimeMillis() * factor) % 360;
            if (a > 0) {
                spinner.drawGL(h, last.x, last.y, (float) clock, a, 1);
            }
            super.gl.glPopMatrix();
        }

        // Both sides must exceed 25 px; a 30 by 10 drag still counts as no rectangle. The preview
        // mask is drawn at full strength regardless of the fade alpha.
        if (Math.abs(width) > 25 && Math.abs(height) > 25) {
            //dont clear when we haven't covered a practical area (so the user can forget this part of the gesture)

            hasRectangle = true;

            if (isPreview) {
                drawMaskedOverlay(first, last, w, h, 1);
            }
        }
        else {
            hasRectangle = false;
        }
        repaint();
    }

    private final void drawSelectionMask(Vector points, int w, int h, float a) {
        drawMaskedOverlay((Point2) points.firstElement(), (Point2) points.lastElement(), w, h, a);
    }


    //Fill the whole thing gray, but dont touch the rectangular stencil area
    private final void drawMaskedOverlay(Point2 first, Point2 last, int w, int h, float a) {
        // The stencil is reset to 1 everywhere, the rectangle is written as 0 with color writes
        // off so it stays invisible, and the half-transparent black quad then only lands where the
        // stencil is still 1, darkening everything outside the rectangle.
        super.gl.glClearStencil(1);
        super.gl.glClear(GL.GL_STENCIL_BUFFER_BIT);
        super.gl.glEnable(GL.GL_STENCIL_TEST);

        super.gl.glStencilFunc(GL.GL_ALWAYS, 0, 1); //always pass
        super.gl.glStencilOp(GL.GL_ZERO, GL.GL_ZERO, GL.GL_ZERO); //zero the mask inside the rect

        float width = last.x - first.x;
        float height = last.y - first.y;

        super.gl.glEnable(GL.GL_BLEND);

        super.gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);

        super.gl.glColorMask(false, false, false, false);

        super.gl.glBegin(GL2.GL_QUADS);

        super.gl.glVertex4f(first.x, h - first.y, -5f, 1);
        super.gl.glVertex4f(first.x + width, h - first.y, -5f, 1);
        super.gl.glVertex4f(first.x + width, h - (first.y + height), -5f, 1);
        super.gl.glVertex4f(first.x, h - (first.y + height), -5f, 1);
        super.gl.glEnd();

        super.gl.glEnable(GL.GL_STENCIL_TEST);

        super.gl.glStencilFunc(GL.GL_EQUAL, 1, 1); //draw wherever we have "1"
        super.gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);

        super.gl.glColor4f(0, 0, 0, .5f * a);
        super.gl.glColorMask(true, true, true, true);

        //full quad draw
        super.gl.glBegin(GL2.GL_QUADS);
        super.gl.glVertex4f(0, 0, -5f, 1);
        super.gl.glVertex4f(w, 0, -5f, 1);
        super.gl.glVertex4f(w, h, -5f, 1);
        super.gl.glVertex4f(0, h, -5f, 1);
        super.gl.glEnd();

        // Turning the test off here also ends any selection clip set by applySelectionStencil for
        // the rest of the frame.
        super.gl.glDisable(GL.GL_STENCIL_TEST);
    }

    private final void drawCallout(Stroke stroke, int w, int h, float size, float xOffsetIn, float yOffsetIn, boolean animate) {

        float size2 = size / 2;

        float diagonalSize = size2 * halfSqrt2;

        // Animation progress from 0 at creation to 1 after animationMillis, clamped; it both
        // slides the marker in and grows the arms.
        float a = (System.currentTimeMillis() - stroke.createdTime) / animationMillis;
        if (a > 1) {
            a = 1;
        }

        float offset = (float) (eraserSize * 1.1);

        Point2 p1 = (Point2) stroke.points.firstElement();

        Point2 marker = tmpA;
        marker.set(p1);
        // Example with first point (100, 200) and no shadow offset: at progress 0 the marker is at
        // (168.5, 131.5) and all arms have zero length; at progress 1 the marker is at (130, 170),
        // the upper arm ends at (130, 135), the right arm at (165, 170) and the diagonal one at
        // (168.5, 131.5).
        marker.x += 30 + xOffsetIn + offset * (1 - a);
        marker.y -= 30 + yOffsetIn + offset * (1 - a);

        tmpB.set(marker);
        tmpB.y -= eraserSize * a;

        tmpC.set(marker);
        tmpC.x += eraserSize * a;

        tmpD.set(marker);
        tmpD.x += offset * a;
        tmpD.y -= offset * a;

        super.gl.glLineWidth(strokeWidth);
        super.gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);

        super.gl.glBegin(GL2.GL_POLYGON);
        super.gl.glVertex4f(marker.x + size2, h - (marker.y - size2), -5, 1);
        super.gl.glVertex4f(marker.x + size2, h - (marker.y - size2 - size2 / halfSqrt2), -5, 1);

        super.gl.glVertex4f(tmpD.x - size2 * halfSqrt2, h - (tmpD.y - size2 * halfSqrt2), -5, 1);
        super.gl.glVertex4f(tmpD.x + size2 * halfSqrt2, h - (tmpD.y + size2 * halfSqrt2), -5, 1);
        super.gl.glVertex4f(marker.x + size2 + size2 / halfSqrt2, h - (marker.y - size2), -5, 1);

        super.gl.glEnd();

        // Each arm gets a half-disc at its tip; drawArc takes GL coordinates, so the tip's y is
        // flipped here.
        drawArc(super.gl, tmpD.x, h - tmpD.y, -Math.PI / 4, 3 * Math.PI / 4, size2);

        super.gl.glBegin(GL2.GL_POLYGON);
        super.gl.glVertex4f(marker.x - size2, h - (marker.y - size2), -5, 1);
        super.gl.glVertex4f(tmpB.x - size2, h - (tmpB.y), -5, 1);
        super.gl.glVertex4f(tmpB.x + size2, h - (tmpB.y), -5, 1);
        super.gl.glVertex4f(marker.x + size2, h - (marker.y - size2), -5, 1);
        super.gl.glEnd();

        drawArc(super.gl, tmpB.x, h - tmpB.y, 0, Math.PI, size / 2);


        super.gl.glBegin(GL2.GL_POLYGON);
        super.gl.glVertex4f(marker.x - size2, h - (marker.y - size2), -5, 1);
        super.gl.glVertex4f(tmpC.x, h - (tmpC.y - size2), -5, 1);
        super.gl.glVertex4f(tmpC.x, h - (tmpC.y + size2), -5, 1);
        super.gl.glVertex4f(marker.x - size2, h - (marker.y + size2), -5, 1);
        super.gl.glEnd();

        drawArc(super.gl, tmpC.x, h - tmpC.y, -Math.PI / 2, Math.PI / 2, size / 2);
    }

    /**
     * Rectangle between the first and last point, filled, or outlined with rounded corners.
     */
    private final void drawRectangle(Vector points, int w, int screenHeight, float dx, float dy, boolean filled) {
        Point2 first = (Point2) points.firstElement();
        Point2 last = (Point2) points.lastElement();

        if (first.x == last.x && first.y == last.y) {
            return;
        }

        // Corners are ordered by min and max so the rectangle looks the same whatever direction
        // the user dragged.
        float x1 = Math.min(first.x, last.x);
        float x2 = Math.max(first.x, last.x);

        float y1 = Math.min(first.y, last.y);
        float y2 = Math.max(first.y, last.y);

        float width = x2 - x1;

        float height = y2 - y1;

        super.gl.glPolygonMode(GL.GL_FRONT_AND_BACK, filled ? GL2.GL_FILL : GL2.GL_LINE);
        super.gl.glBegin(GL2.GL_QUADS);

        super.gl.glVertex4f(x1 + dx, screenHeight - y1 + dy, -5, 1);
        super.gl.glVertex4f(x1 + width + dx, screenHeight - y1 + dy, -5, 1);
        super.gl.glVertex4f(x1 + width + dx, screenHeight - (y1 + height) + dy, -5, 1);
        super.gl.glVertex4f(x1 + dx, screenHeight - (y1 + height) + dy, -5, 1);

        super.gl.glEnd();
        // The outlined rectangle's corners are rounded by quarter discs of half the stroke width,
        // each covering the quadrant that faces outward at that corner.
        if (!filled) {
            //positive y is really down in human coordinates due to the flip for opengl
            drawArc(super.gl, x1 + dx, screenHeight - y1 + dy, Math.PI / 2, Math.PI, strokeWidth / 2);
            drawArc(super.gl, x1 + width + dx, screenHeight - y1 + dy, 0, Math.PI / 2, strokeWidth / 2);
            drawArc(super.gl, x1 + width + dx, screenHeight - (y1 + height) + dy, -Math.PI / 2, 0, strokeWidth / 2);
            drawArc(super.gl, x1 + dx, screenHeight - (y1 + height) + dy, -Math.PI, -Math.PI / 2, strokeWidth / 2);
        }
    }

    private final void drawSelectionBox(Vector points, int w, int screenHeight, boolean isMouseDown) {
        Point2 first = (Point2) points.firstElement();
        Point2 last = (Point2) points.lastElement();

        if (first.x == last.x && first.y == last.y) {
            return;
        }

        // Width and height keep their sign, so the box is drawn from the first point towards the
        // last in any drag direction.
        float width = last.x - first.x;

        float height = last.y - first.y;

        super.gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);

        // The box is filled with the background color, covering strokes under it.
        super.gl.glColor4f(colorRGBA[0], colorRGBA[1], colorRGBA[2], colorRGBA[3]);
        super.gl.glBegin(GL2.GL_QUADS);

        super.gl.glVertex4f(first.x, screenHeight - first.y, -5f, 1);
        super.gl.glVertex4f(first.x + width, screenHeight - first.y, -5f, 1);
        super.gl.glVertex4f(first.x + width, screenHeight - (first.y + height), -5f, 1);
        super.gl.glVertex4f(first.x, screenHeight - (first.y + height), -5f, 1);
        super.gl.glEnd();

        if (isMouseDown) {
            //dashed outline while dragging
            short lineStipple = (short) 0x7070;
            super.gl.glLineWidth(1);
            super.gl.glEnable(GL2.GL_LINE_STIPPLE);
            super.gl.glLineStipple(1 /*factor*/, lineStipple);

            super.gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);

            super.gl.glColor4f(0, 0, 0, 1);

            super.gl.glBegin(GL2.GL_QUADS);
            super.gl.glVertex4f(first.x, screenHeight - first.y, -5f, 1);
            super.gl.glVertex4f(first.x + width, screenHeight - first.y, -5f, 1);
            super.gl.glVertex4f(first.x + width, screenHeight - (first.y + height), -5f, 1);
            super.gl.glVertex4f(first.x, screenHeight - (first.y + height), -5f, 1);
            super.gl.glEnd();

            super.gl.glDisable(GL2.GL_LINE_STIPPLE);
        }
    }

    /**
     * Draws a pie slice: the center first, then points from start stepping pi/10 while the angle
     * is not past end, so the last point can fall short of end. Coordinates are GL ones and are
     * not flipped.
     */
    private final void drawArc(GL2 gl, float x, float y, double start, double end, double radius) {
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);


        double i = Math.PI / 10;
        gl.glBegin(GL2.GL_POLYGON);
        gl.glVertex4f(x, y, -5, 1);
        while (start <= end) {
            float x1 = (float) (x + radius * Math.cos(start));
            float y1 = (float) (y + radius * Math.sin(start));

            gl.glVertex4f(x1, y1, -5, 1);
            start += i;
        }
        gl.glEnd();
    }

    private final void drawLine(Vector points, int w, int h, float size, boolean p0, boolean p1, float dx, float dy) {
        float radius = size / 2;

        Point2 p = (Point2) points.firstElement();
        Point2 p2 = (Point2) points.lastElement();

        if (p0) {
            // drawCircle flips y itself, so passing p.y - dy yields h - p.y + dy, the same shifted
            // position as the line's vertices.
            drawCircle(p.x + dx, p.y - dy, radius, h);
        }

        super.gl.glBegin(GL.GL_LINES);
        super.gl.glVertex4f(p.x + dx, h - p.y + dy, -5, 1);
        super.gl.glVertex4f(p2.x + dx, h - p2.y + dy, -5, 1);
        super.gl.glEnd();

        if (p1) {
            drawCircle(p2.x + dx, p2.y - dy, radius, h);
        }
    }

    /**
     * Straight shaft with a triangular head at the last point.
     */
    private final void drawArrow(Vector points, int w, int h, float dx, float dy) {

        // The shaft runs from the first point to the base of the head, and the head's tip is at
        // the last point; a zero-length drag draws nothing.
        Point2 last = (Point2) points.firstElement();
        Point2 next = (Point2) points.lastElement();

        if (last.x == next.x && last.y == next.y) {
            return;
        }

        tmpA.set(last);
        tmpB.set(next);

        tmpB.subtract(tmpA);
        float length = tmpB.length();

        // Example: an arrow from (0, 0) to (300, 0) has length 300, a third is 100, capped at 50,
        // so the head base is at (250, 0) and its half-width is 25, giving corners (250, 25) and
        // (250, -25) before the y flip.
        length = length / 3;

        if (length > arrowMaxSize) {
            length = arrowMaxSize;
        }

        tmpC.set(tmpB);
        tmpC.normalize();
        tmpC.scale(length);
        tmpB.subtract(tmpC);

        tmpB.add(tmpA);

        super.gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);

        super.gl.glBegin(GL.GL_LINES);
        super.gl.glVertex4f(last.x + dx, h - last.y + dy, -5, 1);
        super.gl.glVertex4f(tmpB.x + dx, h - tmpB.y + dy, -5, 1);
        super.gl.glEnd();

        //then there are two angle offsets
        float offset = length / 2 * currentStrokeWidth / currentStrokeWidth; //just to show that this changes at the same rate as the size

        //corners for a small offset
        tmpC.normalize();
        tmpA.set(tmpC);
        tmpA.rotate(1);
        tmpA.scale(offset);
        tmpA.add(tmpB);

        tmpC.rotate(-1);
        tmpC.scale(offset);
        tmpC.add(tmpB);

        super.gl.glBegin(GL.GL_TRIANGLES);
        super.gl.glVertex4f(tmpA.x + dx, h - tmpA.y + dy, -5, 1);
        super.gl.glVertex4f(next.x + dx, h - next.y + dy, -5, 1);
        super.gl.glVertex4f(tmpC.x + dx, h - tmpC.y + dy, -5, 1);
        super.gl.glEnd();

    }

    /**
     * Places a point half the width away from last, perpendicular to the direction last to next;
     * rot picks the side. Example: last (0, 0), next (10, 0), width 10: rot 1 gives (0, 5), rot -1
     * gives (0, -5). It overwrites tmpA and tmpB.
     */
    private final void setArrowCorner(int rot, int index, Point2 last, Point2 next, float width) {
        tmpA.set(last);
        tmpB.set(next);
        tmpB.subtract(tmpA);
        tmpB.normalize();
        tmpB.rotate(rot);
        tmpB.scale(width / 2);
        tmpB.add(tmpA);

        arrowPoints[index].set(tmpB);
    }

    public void mouseClicked(MouseEvent e) {
        if (outerMouseListener != null) {
            outerMouseListener.mouseClicked(e);
        }
    }

    public void mouseEntered(MouseEvent e) {
        if (outerMouseListener != null) {
            outerMouseListener.mouseEntered(e);
        }
    }

    public void mouseMoved(MouseEvent e) {
        if (outerMotionListener != null) {
            outerMotionListener.mouseMoved(e);
        }
    }

    /**
     * Stroke being drawn or, for a callout, the callout being placed; null means the next press
     * starts a new stroke.
     */
    public Stroke currentStroke;

    public void mousePressed(MouseEvent e) {
        // An event counts as remote only while screen casting is on and Control is held; with
        // SCREEN_CAST 3 local events go straight to the outer listener.
        boolean fromRemote = applet.SCREEN_CAST != 0 && (e.getModifiers() & MouseEvent.CTRL_MASK) != 0;
        if (!fromRemote && applet.SCREEN_CAST == 3 && outerMouseListener != null) {
            outerMouseListener.mousePressed(e);
            consumedEvent = false;
            return;
        }
        consumedEvent = false;

        // Presses are ignored while any widget is being moved.
        if (WhiteboardWidget.movingCount > 0) {
            return;
        }

        lastFrame = frameCount;

        interactionHandled = false;

        // A local press is dropped while a remote button is down, so remote and local input cannot
        // draw at the same time; otherwise the local position is published to the applet.
        if (!fromRemote) {
            if (applet.remoteMouseButtonPressed) {
                return;
            }

            applet.localMouseButtonPressed = true;
            applet.localMouseX = e.getX();
            applet.localMouseY = e.getY();
        }

        if (isInsideSelection(e)) {
            mouseOverSelection = true;
            if (outerMouseListener != null) {
                outerMouseListener.mousePressed(e);
            }
            return;
        }

        boolean rightClick = (fromRemote && MesonApplet.remoteControl && (e.getModifiers() & MouseEvent.BUTTON2_MASK) == 0);
        // The toolbar gets the press first, except for remote events while SCREEN_CAST is 2.
        if (!(fromRemote && applet.SCREEN_CAST == 2) && toolbar.handlePress(e, rightClick)) {
            repaint();
            interactionHandled = true;
            consumedEvent = true; //tool bar handled it!
            return;
        }

        // Canvas coordinates are the mouse position minus the pan offset, so strokes stay attached
        // to the panned content.
        int x = e.getX() - offsetX;
        int y = e.getY() - offsetY;

        mouseDown = true;

        if (selecting) {

            // Pressing again while a callout is shown moves it to the new point and restarts its
            // grow animation by resetting the creation time.
            if (currentStroke != null && currentStroke.type == TYPE_CALLOUT) {
                Point2 point = (Point2) currentStroke.points.lastElement();
                point.x = x;
                point.y = y;
                currentStroke.createdTime = System.currentTimeMillis();
            }
            else {
                Vector points = new Vector();
                currentStroke = new Stroke(mode, points);
                points.add(new Point2(x, y));
            }

            interactionHandled = true;
            repaint();
        }

        else if (active) {
            if (mode == MODE_PAN) {
                panStartOffsetX = offsetX;
                panStartOffsetY = offsetY;

                dragStartX = e.getX();
                dragStartY = e.getY();
            }
            else {
                discardTemporary();

                Vector points = new Vector();
                currentStroke = new Stroke(mode, points);

                // New connectors snap their start to the first earlier connector point within 25
                // px on both axes; the labeled break stops both loops at that match.
                if (mode == TYPE_CONNECTOR && connectorStrokes.size() > 0) {
                    // search for existing connector points to snap new connectors to
                    findSnap:
                    for (int i = 0; i < connectorStrokes.size(); i++) {
                        Stroke csi = (Stroke) connectorStrokes.elementAt(i);
                        for (int j = 0; j < csi.points.size(); j++) {
                            Point2 pi = (Point2) csi.points.elementAt(j);

                            if (Math.abs(x - pi.x) < 25
                                    && Math.abs(y - pi.y) < 25) {
                                x = (int) pi.x;
                                y = (int) pi.y;
                                break findSnap;
                            }
                        }
                    }
                }
                points.add(new Point2(x, y));

                // Shapes get two points at the press position: the first stays as the anchor and
                // the second follows the drag. Pen strokes append points instead, and callouts
                // start with one.
                if (mode != TYPE_PEN && mode != TYPE_CALLOUT) {
                    points.add(new Point2(x, y));
                }

                currentStroke.setColor(colorR, colorG, colorB, colorA);
                strokes.add(currentStroke);

                if (currentStroke.type == TYPE_SELECT) {
                    hasRectangle = true;
                }
            }

            interactionHandled = true;
            consumedEvent = true;
            repaint();
        }
        else if (outerMouseListener != null) {
            outerMouseListener.mousePressed(e);
        }
    }


    /**
     * Move the last point, since we have a click and this is a line.
     *
     * @param e
     */
    public void mouseDragged(MouseEvent e) {
        boolean fromRemote = applet.SCREEN_CAST != 0 && (e.getModifiers() & MouseEvent.CTRL_MASK) != 0;
        if (!fromRemote && applet.SCREEN_CAST == 3 && outerMouseListener != null) {
            // In SCREEN_CAST 3 local drags go to the outer motion listener.
            outerMotionListener.mouseDragged(e);
            consumedEvent = false;
            return;
        }

        if (WhiteboardWidget.movingCount > 0) {
            return;
        }

        if (!fromRemote) {
            if (applet.remoteMouseButtonPressed) {
                return;
            }

            applet.localMouseX = e.getX();
            applet.localMouseY = e.getY();
        }

        if (mouseOverSelection) {
            if (outerMotionListener != null) {
                outerMotionListener.mouseDragged(e);
            }
            consumedEvent = false;
            return;
        }

        boolean rightClick = (fromRemote && MesonApplet.remoteControl && (e.getModifiers() & MouseEvent.BUTTON2_MASK) == 0);
        // As with presses, the toolbar sees drags first unless screen casting is in mode 2.
        if (applet.SCREEN_CAST != 2 && toolbar.handleDrag(e, rightClick)) {
            consumedEvent = true;
            return;
        }

        consumedEvent = true;

        if (!active || mode != MODE_PAN) {
            int x = e.getX() - offsetX;
            int y = e.getY() - offsetY;

            if (selecting) {
                Point2 point = (Point2) currentStroke.points.lastElement();
                point.x = x;
                point.y = y;

                repaint();
            }
            else if (active) {
                if (currentStroke != null) {
                    if (currentStroke.type == TYPE_PEN) {
                        Vector points = currentStroke.points;
                        Point2 point = (Point2) points.lastElement();
                        // A new pen point is added only when it lies more than 5 px from the last
                        // one. Example: last (10, 10), mouse (13, 13) gives 9 + 9 = 18, not above
                        // 25, so it is skipped; (14, 14) gives 32 and is added.
                        if ((x - point.x) * (x - point.x) + (y - point.y) * (y - point.y) > 5f * 5f) {
                            points.add(new Point2(x, y));
                        }
                    }
                    else {
                        Point2 point = (Point2) currentStroke.points.lastElement();
                        point.x = x;
                        point.y = y;
                    }

                    repaint();

                    // Keeps the pen's last-activity time current, which isTap compares with
                    // pauseThreshold.
                    lastDrawTime = System.currentTimeMillis();
                }


            }
            else if (outerMotionListener != null) {
                outerMotionListener.mouseDragged(e);
                consumedEvent = false;
            }
        }
        else {
            int x = e.getX();
            int y = e.getY();

            // Velocity is sampled before the offset changes, so it measures movement up to the
            // previous drag event.
            if (momentumEnabled) {
                updateVelocity();
            }

            // Example: pan start offset 0, press at x 400, mouse now at 350: offsetX becomes -50.
            offsetX = panStartOffsetX + x - dragStartX;
            offsetY = panStartOffsetY + y - dragStartY;

            updateBounds();
        }
    }

    public void mouseReleased(MouseEvent e) {
        boolean fromRemote = applet.SCREEN_CAST != 0 && (e.getModifiers() & MouseEvent.CTRL_MASK) != 0;
        if (!fromRemote && applet.SCREEN_CAST == 3 && outerMouseListener != null) {
            outerMouseListener.mouseReleased(e);
            consumedEvent = false;
            return;
        }

        if (WhiteboardWidget.movingCount > 0) {
            return;
        }

        // A remote release first replays as a drag so the final position lands in the stroke
        // before the button is released.
        if (fromRemote) {
            mouseDragged(e);
            mouseDown = false;
        }
        else {
            mouseDown = false;

            if (applet.remoteMouseButtonPressed) {
                return;
            }

            applet.localMouseButtonPressed = false;
        }

        if (mouseOverSelection) {
            if (outerMouseListener != null) {
                outerMouseListener.mouseReleased(e);
            }
            mouseOverSelection = false;
            consumedEvent = false;
            return;
        }

        boolean rightClick = (fromRemote && MesonApplet.remoteControl && (e.getModifiers() & MouseEvent.BUTTON2_MASK) == 0);
        if (applet.SCREEN_CAST != 2 && toolbar.handleRelease(e, rightClick)) {
            consumedEvent = true;
            return;
        }

        consumedEvent = true;

        if (currentStroke != null) {
            if (active) {

                if (currentStroke != null && currentStroke.type != TYPE_CALLOUT) {
                    // A quick tap in place clears the board and tools and is passed on to the
                    // outer listener as a press and release, so a click goes through the
                    // whiteboard.
                    if (isTap()) {
                        reset();
                        toolbar.resetTools();
                        if (outerMouseListener != null) {
                            outerMouseListener.mousePressed(e);
                            outerMouseListener.mouseReleased(e);
                        }
                        return;
                    }
                    else {
                        lastDrawTime = System.currentTimeMillis();
                    }
                }

                if (currentStroke != null && currentStroke.type == TYPE_FADE) {
                    // Starting the fade on release lets holdAlpha fade the rectangle from this
                    // moment if the hold delay has already passed.
                    fadeStartTime = System.currentTimeMillis();
                }

                else if (currentStroke != null && currentStroke.type == TYPE_CALLOUT) {
                    selecting = true;
                }
                else if (currentStroke != null && currentStroke.type == TYPE_PEN) {
                    // Pen points are smoothed once on release; while drawing, the raw points are
                    // shown.
                    currentStroke.points = smoothPoints(currentStroke.points);
                }
                else if (withShadow && currentStroke != null && currentStroke.type != TYPE_PEN && currentStroke.type != TYPE_SELECT) {
                    //reset if we have finished w/ this component
                    currentStroke = null;
                    // On the shadowed whiteboard shapes are single-shot: after one shape the tool
                    // deactivates, while pen and select stay active.
                    active = false;
                }

                // The end point snaps with the same 25 px rule used at press, so a connector can
                // join an earlier one at both ends.
                if (mode == TYPE_CONNECTOR && connectorStrokes.size() > 0) { // search for existing connector points to snap new connectors to
                    Point2 point = (Point2) currentStroke.points.lastElement();

                    snap:
                    for (int i = 0; i < connectorStrokes.size(); i++) {
                        Stroke csi = (Stroke) connectorStrokes.elementAt(i);
                        for (int j = 0; j < csi.points.size(); j++) {
                            Point2 pi = (Point2) csi.points.elementAt(j);

                            if (Math.abs(point.x - pi.x) < 25 && Math.abs(point.y - pi.y) < 25) {
                                point.x = pi.x;
                                point.y = pi.y;
                                break snap;
                            }
                        }
                    }
                }

                // Only an unbroken run of connectors shares snap points; any other stroke empties
                // the list.
                if (currentStroke != null && currentStroke.type == TYPE_CONNECTOR) {
                    connectorStrokes.add(currentStroke);
                }
                else {
                    connectorStrokes.clear();
                }

                repaint();
            }
        }
        else if (outerMouseListener != null) {
            outerMouseListener.mouseReleased(e);
            consumedEvent = false;
        }
    }

    public void mouseExited(MouseEvent e) {
        if (outerMouseListener != null) {
            outerMouseListener.mouseExited(e);
        }
    }

    private final void updateBounds() {
        // Widens the recorded range of pan offsets; render uses it to fit all panned pages into a
        // compressed save.
        if (offsetX < minX) {
            minX = offsetX;
        }
        if (offsetX > maxX) {
            maxX = offsetX;
        }
        if (offsetY < minY) {
            minY = offsetY;
        }
        if (offsetY > maxY) {
            maxY = offsetY;
        }
    }

    private final boolean isTap() {// determine if positions are about the same and move quick, if so, not a line, tap
        // Tap detection only runs on the shadowed whiteboard.
        if (!withShadow) {
            return false;
        }

        // For the pen, a press counts as a tap only after pauseThreshold of no drawing; other
        // modes are always checked. The stroke must be at most a second old and fit in a box under
        // 30 by 30 px. Example: a 200 ms click spanning 4 by 3 px is a tap.
        if (mode != TYPE_PEN || System.currentTimeMillis() - lastDrawTime >= pauseThreshold) {
            Point2 first = (Point2) currentStroke.points.firstElement();

            if (System.currentTimeMillis() - currentStroke.createdTime > 1000) {
                return false;
            }
            float minX = first.x;
            float minY = first.y;
            float maxX = first.x;
            float maxY = first.y;

            for (int i = 1; i < currentStroke.points.size(); i++) {
                Point2 point = (Point2) currentStroke.points.elementAt(i);
                if (point.x < minX) {
                    minX = point.x;
                }
                if (point.y < minY) {
                    minY = point.y;
                }
                if (point.x > maxX) {
                    maxX = point.x;
                }
                if (point.y > maxY) {
                    maxY = point.y;
                }
            }
            if (Math.abs(maxX - minX) < 30 && Math.abs(maxY - minY) < 30) {
                return true;
            }
        }
        return false;
    }

    public final void updateVelocity() {
        //if we skipped some frames, then velocity is divided by that
        long numFrames = frameCount - lastFrame;
        // With no frame rendered since the last sample, the call returns without change, which
        // also avoids dividing by zero.
        if (numFrames == 0) {
            return;
        }

        // Exponential smoothing weighting the new per-frame displacement by one quarter. Example:
        // velocity 0, the offset moved 40 px over 2 frames: 0.25 * 20 = 5 px per frame.
        velocityX = .75f * velocityX + .25f * (offsetX - lastX) / numFrames;
        velocityY = .75f * velocityY + .25f * (offsetY - lastY) / numFrames;

        scrollAngle = Math.atan2(-velocityY, velocityX);
        lastX = offsetX;
        lastY = offsetY;
        lastFrame = frameCount;
    }

    public final void snapToGrid() { //coast with momentum and snap to whole pages

        // Friction is split along the direction of motion, with y negated to undo the flip in
        // scrollAngle.
        float dX = (float) (scrollFriction * Math.cos(scrollAngle));
        float dY = -(float) (scrollFriction * Math.sin(scrollAngle));

        int distance = 128; //snap distance in pixels

        //only coast one page for now
        if (Math.abs(offsetX - panStartOffsetX) < canvasWidth + 50) {
            offsetX += (int) velocityX;
        }

        // The offset snaps to the first page multiple, for k from -20 to 20, within 128 px, and
        // velocity on that axis stops. Example: canvasWidth 800 and offsetX 700 snap to 800.
        for (int k = -20; k <= 20; k++) {
            if ((Math.abs(offsetX - (k * canvasWidth))) < distance) {
                offsetX = k * canvasWidth;
                velocityX = 0;
                break;
            }
        }

        for (int k = -20; k <= 20; k++) {
            if ((Math.abs(offsetY - (k * canvasHeight))) < distance) {
                offsetY = k * canvasHeight;
                velocityY = 0;
                break;
            }
        }

        if (Math.abs(offsetY - panStartOffsetY) < canvasHeight + 50) {
            offsetY += (int) velocityY;
        }

        // Velocity shrinks towards zero and is clamped there instead of changing sign. Example:
        // velocityX 10 with angle 0 loses 0.3 each frame.
        if (velocityX != 0) {
            if (velocityX > 0) {
                velocityX -= dX;
                if (velocityX < 0) {
                    velocityX = 0;
                }
            }
            else {
                velocityX -= dX;
                if (velocityX > 0) {
                    velocityX = 0;
                }
            }
        }

        if (velocityY != 0) {
            if (velocityY > 0) {
                velocityY -= dY;
                if (velocityY < 0) {
                    velocityY = 0;
                }
            }
            else {
                velocityY -= dY;
                if (velocityY > 0) {
                    velocityY = 0;
                }
            }
        }

        updateBounds();
    }

    private final void saveImage(String targetPath, boolean fullScreen) {
        lastSaveOk = false;
        int pixels[] = new int[canvasWidth * canvasHeight];
        // One int per pixel in BGRA order; GL rows start at the bottom of the frame.
        getGL().glReadPixels(0, 0, canvasWidth, canvasHeight, GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));

        //flip up and down
        int pixels2[] = new int[canvasWidth * canvasHeight];
        for (int i = 0; i < canvasHeight; i++) {
            // Rows are copied in reverse order to get top-down image order. Example: with height
            // 600, GL row 0 becomes image row 599.
            System.arraycopy(pixels, i * canvasWidth, pixels2, (canvasHeight - i - 1) * canvasWidth, canvasWidth);
        }

        // targetPath must be an existing directory; the file name is built from the zero-padded
        // current month, day, year, hour, minute and second.
        if (new File(targetPath).isDirectory()) {

            Date now = new Date();
            String month = (now.getMonth() + 1) + "";
            if (month.length() == 1) {
                month = "0" + month;
            }
            String day = now.getDate() + "";
            if (day.length() == 1) {
                day = "0" + day;
            }

            String hour = now.getHours() + "";
            if (hour.length() == 1) {
                hour = "0" + hour;
            }

            String minute = now.getMinutes() + "";
            if (minute.length() == 1) {
                minute = "0" + minute;
            }

            String seconds = now.getSeconds() + "";
            if (seconds.length() == 1) {
                seconds = "0" + seconds;
            }

            String timeStamp = month + "-" + day + "-" + (now.getYear() + 1900) + "_" + hour + "." + minute + "." + seconds;

            String fileName = "Whiteboard_";

            // The flag here is the saveCompressed value from render, which marks images fitted to
            // the whole panned area.
            if (fullScreen) {
                fileName += "All_";
            }
            else {
                fileName += "Screen_";
            }

            fileName += timeStamp + ".png";

            try {
                byte targetBuffer[] = new PngEncoder(pixels2, canvasWidth, canvasHeight, false, 0, 9).encode();

                FileOutputStream out = new FileOutputStream(targetPath + File.separator + fileName);
                try {
                    out.write(targetBuffer);
                    // Forcing the channel pushes the data to the storage device before close, so
                    // the file is complete when the save message appears.
                    out.getChannel().force(true);
                }
                finally {
                    out.close();
                }
                // Set only after the file was written and closed; render shows the save message
                // only when this is true.
                lastSaveOk = true;
            }

            catch (Exception e) {
                System.err.println("Exception " + e + " while saving whiteboard contents");
            }

        }
        else {
            System.err.println("Invalid path: '" + targetPath + "' to save whiteboard contents");
        }
    }

    /**
     * One drawn element: its type, its points in canvas coordinates, its color and the time it was
     * created.
     */
    private class Stroke
    {
        public int type;
        public Vector points;
        public float red, green, blue, alpha;
        /**
         * Creation time drives fading, tap detection and the callout animation; moving a callout
         * resets it.
         */
        public long createdTime;

        public Stroke(int type, Vector points) {
            this.type = type;
            this.points = points;
            createdTime = System.currentTimeMillis();
        }

        public void setColor(float r, float g, float b, float a) {
            red = r;
            green = g;
            blue = b;
            alpha = a;
        }
    }

    /**
     * Mutable 2D vector whose operations change the instance in place; the whiteboard reuses a few
     * instances as scratch space across draw methods, so a method writing tmpA to tmpD overwrites
     * values held by its caller.
     */
    class Point2
    {
        public float x;
        public float y;

        public Point2() {
        }

        public Point2(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public final void set(Point2 p) {
            x = p.x;
            y = p.y;
        }

        /**
         * The vector must not be zero length; drawPolyline checks tmpC's length before normalizing
         * it.
         */
        public final void normalize() {
            float length = length();

            x /= length;
            y /= length;
        }

        public final float length() {
            return (float) Math.sqrt(x * x + y * y);
        }

        public final void subtract(Point2 p) {
            x -= p.x;
            y -= p.y;
        }

        public final void add(Point2 p) {
            x += p.x;
            y += p.y;
        }

        public final void scale(float s) {
            x *= s;
            y *= s;
        }

        public final float dot(Point2 p) {
            return x * p.x + y * p.y;
        }

        /**
         * Turns the vector a quarter turn; dir 1 maps (1, 0) to (0, 1), and dir -1 maps it to (0,
         * -1).
         */
        public final void rotate(int dir) {
            float temp = y;
            y = dir * x;
            x = dir * -temp;
        }

        // cross product magnitude = 0 if p1->p2 is collinear to p3->p4
        public float cross(Point2 p1, Point2 p2, Point2 p3, Point2 p4) {
            // Returns the z component of the cross product of p1 - p2 and p3 - p4; the instance's
            // own fields are not used.
            return ((p1.x - p2.x) * (p3.y - p4.y) - (p3.x - p4.x) * (p1.y - p2.y));
        }

        @Override
        public String toString() {
            return "(" + x + "," + y + ")";
        }
    }

    /**
     * Returns the drawing color saved at the last toolbar render, shared across all whiteboards
     * through static fields.
     */
    public static float getRed() {
        return savedR;
    }

    public static float getGreen() {
        return savedG;
    }

    public static float getBlue() {
        return savedB;
    }

    /**
     * Button or icon with an off image in slot 0 and an on image in slot 1, drawn either through
     * AWT or as GL textures; width and height come from the last image loaded.
     */
    public static class ImageButton
    {
        /**
         * GL texture names for the off and on images; they are only set when the button has a GL
         * at load time.
         */
        public int[] textureIds = new int[2];
        public int width, height;
        public GL2 gl;
        private float px, py;
        public Image[] images = new Image[2];
        public float[] tintColor;
        public Color tint;
        public boolean useDpiScale; //whether to query icon scale from widget system
        public boolean alwaysVisible; //don't skip drawing when the whiteboard isn't visible
        public WhiteboardWidget parent; //widget the position is relative to
        public boolean drawBackground; //state change background drawn for a clicked button
        public String name;
        public boolean isOn;
        public float scale = 1;

        /**
         * Rectangle and scale of the last AWT paint, used to blank the old area when a singleton
         * button shrinks.
         */
        public int tx0, ty0, tx1, ty1;
        public float scale0;

        public ImageButton() {
            // A button made without GL loads only the AWT images; no textures are created.
            gl = null; //means we've been defered
        }

        public ImageButton(GL2 gl) {
            this.gl = gl;
        }

        public final void setPosition(float x, float y) {
            px = x;
            py = y;
        }

        public final void setOn(boolean b) {
            isOn = b;
        }

        public final int getWidth2() {
            return width;
        }

        public final int getHeight2() {
            return height;
        }

        /**
         * Position is relative to the parent widget when one is set, otherwise absolute.
         */
        public final float getX() {
            if (parent == null) {
                return px;
            }
            return parent.getPosX() + px;
        }

        public final float getY() {
            if (parent == null) {
                return py;
            }
            return parent.getPosY() + py;
        }

        /**
         * Enable always visible.
         *
         * @param name
         * @return
         */
        public final ImageButton enableAndLoad(String name) {
            alwaysVisible = true;
            return loadTextures(name);
        }

        public final ImageButton loadTextures(String name) {
            this.name = name;
            loadImage(name + "_off.png", false, 0);
            loadImage(name + "_on.png", false, 1);
            return this;
        }

        /**
         * Load the "off" and "on" versions of the given name.
         *
         * @param name
         * @param drawBackground
         * @return
         */
        public final ImageButton loadNamed(String name, boolean drawBackground) {
            this.name = name;
            return loadTextureSet(name, drawBackground, false);
        }

        /**
         * Name of the image to load. If singleton is specified, only the "on" version is loaded.
         *
         * @param name
         * @param drawBackground draw a background in the saved whiteboard color behind the texture
         * @param singleton
         * @return
         */
        public final ImageButton loadTextureSet(String name, boolean drawBackground, boolean singleton) {
            this.drawBackground = drawBackground;
            if (singleton) {
                // A singleton only fills slot 1, so it should be drawn in the on state.
                loadImage(name + ".png", false, 1);
            }
            else {
                loadImage(name + "_off.png", false, 0);
                loadImage(name + "_on.png", false, 1);
            }
            return this;
        }

        public final ImageButton loadTinted(String name, float[] tintColor) {
            this.tintColor = tintColor;
            // The same tint serves both paths: tintColor with its alpha is used in GL, and the
            // opaque Color in AWT.
            tint = new Color(tintColor[0], tintColor[1], tintColor[2]);

            loadImage(name + "_off.png", false, 0);
            loadImage(name + "_on.png", false, 1);

            return this;
        }

        /**
         * Image loading for the GL: load the resource and, if we have a gl, upload it as a texture.
         *
         * @param name
         */
        public final void loadImage(String name, boolean greyScale, int onOff) {
            Image image = null;
            try {
                DataInputStream in = new DataInputStream(MesonGLWhiteboard.class.getResourceAsStream(name));

                byte[] bytes;
                try {
                    bytes = new byte[in.available()];
                    in.readFully(bytes);
                }
                finally {
                    in.close();
                }

                // The resource is read fully into memory and decoded through the AWT toolkit, then
                // waited on with a 300 ms limit so width and height are known.
                images[onOff] = Toolkit.getDefaultToolkit().createImage(bytes);

                ImageLoadWaiter.prepareAndWait(images[onOff], 300L);

                // Both images share these fields, so off and on images are expected to have the
                // same size.
                width = images[onOff].getWidth(null);
                height = images[onOff].getHeight(null);

                if (gl != null) {
                    int data[] = new int[width * height];
                    new PixelGrabber(images[onOff], 0, 0, width, height, data, 0, width).grabPixels();


                    //premultiply alpha, optionally converting to grey
                    for (int i = 0; i < data.length; i++) {
                        int argb = data[i];
                        int a = (argb >> 24) & 0xff;
                        int r = (argb >> 16) & 0xff;
                        int g = (argb >> 8) & 0xff;
                        int b = (argb) & 0xff;

                        if (greyScale) {
                            // Grey weights green twice, (r + 2g + b) / 4, halves alpha and
                            // premultiplies. Example: r = g = b = 200 with alpha 255 gives alpha
                            // 127 and grey 99.
                            int color = (r + g + g + b) / 4;

                            a >>= 1;

                            color = (color * a) >> 8;

                            r = g = b = color;
                        }
                        else {
                            // Premultiplies each channel by alpha, using a shift by 8 as an
                            // approximate divide by 255. Example: r 255 with a 128 gives 127.
                            r = (r * a) >> 8;
                            g = (g * a) >> 8;
                            b = (b * a) >> 8;
                        }

                        data[i] = (a << 24) | (r << 16) | (g << 8) | (b);
                    }

                    int textures[] = new int[1];
                    gl.glGenTextures(1, textures, 0);
                    textureIds[onOff] = textures[0];

                    gl.glActiveTexture(GL.GL_TEXTURE0);
                    gl.glEnable(GL.GL_TEXTURE_2D);

                    gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds[onOff]);
                    gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
                    gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
                    gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
                    gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
                    gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);


                    gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, width, height, 0, GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(data));
                    // The upload is reported to the memory tracker as a width by height texture
                    // with 4 bytes per pixel.
                    GraphicMemoryTracker.instance.trackTexture2D(gl, 0, width, height, 4, getClass());
                }
            }
            catch (Exception e) {
                System.err.println("Graphic resource " + name + " of com.brivorio.meson.gl.MesonGlWhiteboard not found");
            }
        }

        /**
         * Paint in awt/java world and on the given state.
         *
         * @param g
         * @param px
         * @param py
         * @param onOrOff 1 for pressed
         */
        public final void paintAwt(Graphics g, float px, float py, float dx, float dy, float scale, boolean singleton, int onOrOff) {
            isOn = (onOrOff == 1);

            // With DPI scaling the stored position is kept and the scale comes from the widget
            // system instead of the argument.
            if (!useDpiScale) {
                this.px = px;
                this.py = py;
            }
            else {
                scale = WhiteboardWidget.getScale();
            }
            this.scale = scale;

            if (singleton) {
                //blank out the area drawn last time if we got smaller
                if (scale < this.scale0) {
                    g.setColor(Color.black);
                    g.fillRect(tx0, ty0, tx1, ty1);
                }
            }

            //offset to center
            int x = Math.round(px - width * scale / 2);
            int y = Math.round(py - height * scale / 2);

            int w;
            int h;

            if (!singleton) {
                g.setColor(Color.black);
                // Non-singleton buttons clear a 2 px margin around the unscaled image size first.
                g.fillRect(x - 2, y - 2, width + 4, height + 4);
            }

            if (scale == 1) {
                w = width;
                h = height;
                g.drawImage(images[onOrOff], x, y, w, h, null);
            }
            else {
                w = (int) (width * scale);
                h = (int) (height * scale);

                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.drawImage(images[onOrOff], x, y, w, h, null);
            }

            if (tint != null) {
                g.setColor(tint);
                // The tint is painted over the image, inset 4 px on each side.
                g.fillRect(x + 4, y + 4, w - 8, h - 8);
            }


            //store the data we drew to
            tx0 = x;
            ty0 = y;
            tx1 = w;
            ty1 = h;
            this.scale0 = scale;
        }

        /**
         * Draw the texture as a quad in GL at scale 1.
         *
         * @param canvasHeight
         * @param px
         * @param py
         * @param rotationAngle
         * @param alpha
         */
        public final void drawGL(int canvasHeight, float px, float py, float rotationAngle, float alpha, int onOrOff) {
            drawGLScaled(canvasHeight, px, py, rotationAngle, alpha, 1, onOrOff);
        }


        public final void drawGLScaled(int canvasHeight, float px, float py, float rotationAngle, float alpha, float scale, int onOrOff) {
            drawGLRotated(canvasHeight, px, py, rotationAngle, alpha, scale, onOrOff, true);
        }

        /**
         * Draw the texture centered at px/py, rotated and scaled, with optional background and tint.
         *
         * @param canvasHeight
         * @param px
         * @param py
         * @param rotationAngle
         * @param alpha
         */
        public final void drawGLRotated(int canvasHeight, float px, float py, float rotationAngle, float alpha, float scale, int onOrOff, boolean cullIfHidden) {
            isOn = (onOrOff == 1);

            if (!useDpiScale) {
                this.px = px; //for use by touch logic
                this.py = py;
            }
            else {
                scale = WhiteboardWidget.getScale();
            }
            this.scale = scale;

            // Drawing is skipped while the whiteboard is hidden unless culling is turned off, the
            // button is DPI-scaled or it is marked always visible.
            if (cullIfHidden && !visible && !useDpiScale && !alwaysVisible) {
                return;
            }

            gl.glMatrixMode(GL2.GL_MODELVIEW);
            // The modelview is reset, so any transform set by the caller is lost; the quad is
            // built around the origin and then moved to the flipped position and rotated about the
            // z axis.
            gl.glLoadIdentity();

            gl.glTranslatef(px, canvasHeight - py, 0);
            gl.glRotatef(rotationAngle, 0, 0, 1);


            //draw background if any
            float bwidth = width + .5f;
            float bheight = height + .5f;

            if (drawBackground) {
                gl.glDisable(GL.GL_TEXTURE_2D);

                // When the saved drawing color is almost black, the background is drawn mid-grey
                // so the button stays visible.
                if (MesonGLWhiteboard.getRed() < .1f && MesonGLWhiteboard.getGreen() < .1f && MesonGLWhiteboard.getBlue() < .1f) {
                    gl.glColor4f(.4f, .4f, .4f, 1);
                }
                else {
                    gl.glColor4f(MesonGLWhiteboard.getRed(), MesonGLWhiteboard.getGreen(), MesonGLWhiteboard.getBlue(), 1);
                }

                gl.glBegin(GL2.GL_QUADS);
                gl.glVertex4f(-bwidth * scale / 2, -bheight * scale / 2, -5, 1);
                gl.glVertex4f(bwidth * scale / 2, -bheight * scale / 2, -5, 1);
                gl.glVertex4f(bwidth * scale / 2, bheight * scale / 2, -5, 1);
                gl.glVertex4f(-bwidth * scale / 2, bheight * scale / 2, -5, 1);
                gl.glEnd();
            }


            // With MODULATE and premultiplied texels, an equal alpha on all four channels fades
            // the image evenly.
            gl.glColor4f(alpha, alpha, alpha, alpha);
            gl.glDisable(GL2.GL_COLOR_MATERIAL);

            gl.glActiveTexture(GL.GL_TEXTURE0);
            gl.glEnable(GL.GL_TEXTURE_2D);

            gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds[onOrOff]);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
            gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
            gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);


            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);

            gl.glEnable(GL.GL_BLEND);
            gl.glEnable(GL2.GL_ALPHA_TEST);

            //draw texture onto this quad

            gl.glBegin(GL2.GL_QUADS);
            // Texture v runs from 1 at the bottom to 0 at the top because the image rows were
            // uploaded top-down.
            gl.glTexCoord2f(0, 1);
            gl.glVertex4f(-bwidth * scale / 2, -bheight * scale / 2, -5, 1);
            gl.glTexCoord2f(1, 1);
            gl.glVertex4f(bwidth * scale / 2, -bheight * scale / 2, -5, 1);
            gl.glTexCoord2f(1, 0);
            gl.glVertex4f(bwidth * scale / 2, bheight * scale / 2, -5, 1);
            gl.glTexCoord2f(0, 0);
            gl.glVertex4f(-bwidth * scale / 2, bheight * scale / 2, -5, 1);
            gl.glEnd();


            //draw tint if any
            float inset = 0;
            // The tint quad covers the whole button with texturing off, and texturing is left
            // disabled after it.
            if (tintColor != null) {
                gl.glColor4f(tintColor[0], tintColor[1], tintColor[2], tintColor[3]);
                gl.glDisable(GL.GL_TEXTURE_2D);

                gl.glBegin(GL2.GL_QUADS);
                gl.glVertex4f(-bwidth * scale / 2 + inset, -bheight * scale / 2 + inset, -5, 1);
                gl.glVertex4f(bwidth * scale / 2 - inset, -bheight * scale / 2 + inset, -5, 1);
                gl.glVertex4f(bwidth * scale / 2 - inset, bheight * scale / 2 - inset, -5, 1);
                gl.glVertex4f(-bwidth * scale / 2 + inset, bheight * scale / 2 - inset, -5, 1);
                gl.glEnd();
            }
        }
    }
}
