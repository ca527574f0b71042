/*
 * Shows a PDF as a horizontal row of page tiles in an OpenGL view and turns mouse input into
 * scrolling, page changes and zoom. Input comes from canvas listeners or, when the blackboard is
 * in use, from polled shared press and position values. open() registers the listeners and creates
 * a PageLoader, addPage grows the row, and close() detaches the listeners and releases textures.
 * Each display() call polls input, lays pages out, draws them, the toolbar and any error text,
 * then rebuilds the page bounds that translateRect uses. Mouse handlers only set targets and start
 * times; layoutPages interpolates them over animDuration ms on later frames, and layoutDirty asks
 * it to recentre the current page.
 */
package unnamed;

import com.jogamp.opengl.util.awt.TextRenderer;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.StringPair;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.gl.MesonGLWhiteboard;
import com.brivorio.meson.gl.pdf.MesonGLPDFToolbar;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.Vector;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.awt.GLCanvas;

/**
 * OpenGL viewer that lays PDF pages out in a horizontal strip, with drag,
 * flick and toolbar navigation and a toggle between fitted and full-size
 * scale.
 */
public class PdfViewer extends GLRenderContext implements MouseListener,
        MouseMotionListener {
    public static final boolean enabled = true;
    private double rotation;
    private boolean smoothDrag = true;
    private GL2 gl;
    private int viewWidth;
    private int viewHeight;
    /**
     * Static, so every viewer shares them; setTint writes them through this, and display fills the
     * background with the tint colour before drawing pages.
     */
    public static float scale = 1, tintRed = 0, tintGreen = 0, tintBlue = 0;
    private String fileName; // PDF file to load
    private boolean open;

    private MouseListener savedMouseListeners[];
    private MouseMotionListener savedMotionListeners[];
    private MesonGLPDFToolbar toolbar;
    public boolean consumed;

    public PageRenderer document;
    public PageLoader loader;
    private Vector pages;
    private int currentPage;
    private int pageGap;
    private int topMargin; // y-coordinate
    private int bottomMargin; // above toolbar
    /**
     * Pixel shifts added to each page's layout position. They start at Integer.MAX_VALUE and are
     * overwritten by computeScrollX, the centring step in layoutPages, dragging and the scroll
     * animation.
     */
    private int scrollX = Integer.MAX_VALUE;
    private int scrollY = Integer.MAX_VALUE;
    /**
     * When true (reset sets it), computeScrollX treats the scale as 1 and mouseReleased skips
     * flick paging; setFixedScale marks the layout dirty only on an actual change.
     */
    public boolean fixedScale;
    private boolean closeRequested;
    public static float scaleFactor = 1;

    private boolean needsUpdate;

    /**
     * fitScale fits the tallest page into fitLength, currentScale is applied this frame, and
     * startScale to targetScale is the zoom animation that starts at animStart and lasts
     * animDuration ms.
     */
    private float fitScale;
    private float currentScale;
    private float targetScale;
    private float startScale;
    private float zoom;
    private long animStart;
    private long animDuration = 200;
    private boolean scaleAnimating; // Drawing animation for zoom

    /**
     * While false, layoutPages copies fitScale into currentScale every frame; toggleAltLayout sets
     * it so the animated scale is kept instead.
     */
    private boolean hasTargetScale; // Has ever been set/assigned once or not

    /**
     * Start and end scroll positions shared by the zoom animation and the release scroll
     * animation; scrollStart times the latter.
     */
    private int targetX;
    private int startX;
    private int targetY;
    private int startY;
    private long scrollStart;


    /**
     * Set by requestRelayout for exactly two unrotated pages; layoutPages then recentres every
     * frame and, if both fit across the view, places them side by side.
     */
    private boolean dualPage;
    /**
     * While true, layoutPages recomputes fitScale and fitLength on each frame.
     */
    private boolean needsFit = true;

    private ShaderProgram shader;
    private String areaAveragingShader = "shaders" + File.separator
            + "MesonPDFAreaAveraging.glsl";

    private PostProcessPass sharpenFilter;
    private String sharpenShader = "shaders" + File.separator
            + "MesonSharpenFilter.glsl";
    private boolean sharpenEnabled = true;

    /**
     * Rectangles passed in by display's caller; a press inside one is forwarded to the applet
     * instead of moving pages.
     */
    private FastVector hotRects = null;
    private boolean errorShown;
    private String errorMessage = "PDF file not found or is not a valid format";

    /**
     * For n pages pageXBounds holds n+1 x edges (each left minus half the gap, then the last right
     * plus half the gap), and pageOffsets holds a top and bottom per page; both are rebuilt at the
     * end of every display.
     */
    private int[] pageXBounds;
    private int[] pageOffsets;

    /**
     * Page index that translateRect maps into, -1 for none; pendingIndex is a 0-based index queued
     * by navigation and moved into activeIndex only after display rebuilds the bounds.
     */
    private int activeIndex;

    private int pendingIndex = -1;

    /**
     * isInTransition reports true for flickDelay ms after goPrevPage or goNextPage actually moved.
     */
    private long lastNavTime;
    private long flickDelay = 500;

    /**
     * A held toolbar arrow must stay held longer than holdThreshold ms before paging starts, then
     * pages once per holdRepeat ms; startTime marks the last reset and gates the 5 s busy throttle
     * in display.
     */
    private long holdStart;
    private final long holdThreshold = 600;
    private final long holdRepeat = 200;
    private boolean holding;
    private long startTime = -1;

    /**
     * Blackboard keys for pointer x, y and press; blackboardPressed keeps the previous poll's
     * press state so syncMouseState can tell press, drag and release apart.
     */
    private StringPair mouseXPair;
    private StringPair mouseYPair;

    private StringPair pressPair;
    private boolean blackboardPressed;

    private Blackboard blackboard;

    private TextRenderer textRenderer;

    /**
     * Exponentially smoothed drag offsets from the press point; 0 means no history yet.
     */
    private float smoothDx;
    private float smoothDy;

    /**
     * Flicks within 1000 ms of this time are swallowed by handleFlick.
     */
    private long lastFlickTime;

    public PdfViewer(MesonGLApplet applet, Blackboard blackboard,
            GLAutoDrawable drawable, GLCanvas canvas) {
        super(applet, drawable, canvas);
        this.pages = new Vector();
        this.pageGap = 10;
        this.topMargin = 0;
        this.bottomMargin = 0;
        toolbar = new MesonGLPDFToolbar(this);

        // reset calls toolbar.setToggleEnabled and pages.clear, so both must be created first.
        reset();

        // The pairs are created only under this flag, and display calls syncMouseState only under
        // the same flag.
        if (MesonApplet.useBlackboard) {
            this.blackboard = blackboard;
            this.mouseXPair = blackboard.newStringPair("Display.Primary",
                    ".mouseX");
            this.mouseYPair = blackboard.newStringPair("Display.Primary",
                    ".mouseY");
            this.pressPair = blackboard.newStringPair("Display.Primary",
                    ".press");
            this.blackboardPressed = false;
        }
    }

    /**
     * Returns the viewer to a fresh-document state: no current page, fit and target scale 1 with
     * no animation, fitted layout, fixed scale on and no active page. Scroll positions, open and
     * errorShown are left untouched.
     */
    private final void reset() {
        this.currentPage = 0; // First time init
        needsUpdate = false;
        fitScale = 1;
        targetScale = 1;
        currentScale = 1;
        scaleAnimating = false;
        hasTargetScale = false;
        altLayout = false;
        consumed = false;
        needsFit = true;
        toolbar.setToggleEnabled(true);
        fixedScale = true;
        activeIndex = -1;

        pages.clear();
        startTime = System.currentTimeMillis();
        dualPage = false;

        // Sharpening is disabled when input comes from the blackboard
        sharpenEnabled = sharpenEnabled && !MesonApplet.useBlackboard;
    }

    /**
     * Turns the polled press flag into synthetic AWT events: the first "true" poll becomes a
     * press, later "true" polls become drags, and the first other value after a press becomes a
     * release. Coordinates arrive as Double and are truncated, so 412.9 becomes 412.
     */
    private final void syncMouseState() {
        String pressString = (String) blackboard.getGlobal(pressPair,
                String.class);

        if (pressString.equals("true")) {
            int mouseX = ((Double) blackboard.getGlobal(mouseXPair,
                    Double.class)).intValue();
            int mouseY = ((Double) blackboard.getGlobal(mouseYPair,
                    Double.class)).intValue();

            // Drags are skipped while consumed is still set from the toolbar taking the press.
            if (blackboardPressed) {
                if (!consumed) {
                    this.mouseDragged(new MouseEvent(super.applet,
                            MouseEvent.MOUSE_DRAGGED, 0, 0, mouseX, mouseY, 1,
                            false));
                }
            } else {
                MouseEvent pressedEvent = new MouseEvent(super.applet,
                        MouseEvent.MOUSE_PRESSED, 0, 0, mouseX, mouseY, 1,
                        false);

                // Cleared first so only the toolbar's handling of this event decides whether the
                // viewer sees it.
                consumed = false;
                toolbar.mousePressed(pressedEvent);
                if (!consumed) {
                    this.mousePressed(pressedEvent);
                }
            }

            blackboardPressed = true;

        } else if (blackboardPressed && !pressString.equals("true")) {
            int mouseX = ((Double) blackboard.getGlobal(mouseXPair,
                    Double.class)).intValue();

            int mouseY = ((Double) blackboard.getGlobal(mouseYPair,
                    Double.class)).intValue();

            MouseEvent releasedEvent = new MouseEvent(super.applet,
                    MouseEvent.MOUSE_RELEASED, 0, 0, mouseX, mouseY, 1, false);

            // Same pattern as the press: the toolbar sees the release first and may consume it.
            consumed = false;
            toolbar.mouseReleased(releasedEvent);
            if (!consumed)
                this.mouseReleased(releasedEvent);
            blackboardPressed = false;
        }
    }

    public boolean isInTransition() {
        return System.currentTimeMillis() - lastNavTime < flickDelay;
    }

    /**
     * True while the document renderer is not ready or any tile is still loading; display uses
     * this to throttle frames.
     */
    public boolean isBusy() {
        if (document != null && !document.isReady()) {
            return true;
        }

        for (int i = 0; i < pages.size(); i++) {
            if (((PageTile) pages.elementAt(i)).isLoading()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Example: pages spanning 0..400 and 410..810 with gap 10 give [-5, 405, 815].
     */
    private final synchronized int[] computePageXBounds() {
        if (pages.size() == 0)
            return new int[0];

        int[] bounds = new int[pages.size() + 1];

        for (int i = 0; i < pages.size(); i++) {
            PageTile p = (PageTile) pages.elementAt(i);
            bounds[i] = p.getLeft() - pageGap / 2;

            if (i == pages.size() - 1) {
                bounds[i + 1] = p.getRight() + pageGap / 2;
            }
        }

        return bounds;
    }

    /**
     * Entry 2i is page i's top and 2i+1 its bottom, so the array has twice as many entries as
     * pages.
     */
    private final synchronized int[] computePageOffsets() {
        int offsets[] = new int[pages.size() << 1];

        for (int i = 0; i < pages.size(); i++) {
            PageTile p = (PageTile) pages.elementAt(i);
            offsets[2 * i] = p.getTop();
            offsets[(2 * i) + 1] = p.getBottom();
        }

        return offsets;
    }

    public int[] getPageXBounds() {
        return pageXBounds;
    }

    public int[] getPageOffsets() {
        return pageOffsets;
    }

    /**
     * Moves r from page-local to view coordinates by adding the page's left edge and top, less the
     * given scroll; for example, edge 405 and scrollX 100 add 305 to r.x. Whatever the branch,
     * activeIndex ends up equal to the page argument.
     */
    public void translateRect(int currentPage, int scrollX, int scrollY,
            Rectangle r) {
        if (!open)
            return;

        if (currentPage == -1 || this.activeIndex != currentPage) {
            this.activeIndex = currentPage;
        }

        if (this.activeIndex != -1 && pageXBounds.length > this.activeIndex) {
            r.x += pageXBounds[this.activeIndex] - scrollX;
            r.y += pageOffsets[2 * this.activeIndex] - scrollY;
        }
    }

    /**
     * Queues a 0-based index, but only once some page is active; display applies it after
     * rebuilding bounds.
     */
    private final void updatePending(int page) {
        if (activeIndex != -1) {
            pendingIndex = page - 1;
        }
    }

    /**
     * True when the active page's left edge is more than 50 px left of the view or its right edge
     * more than 50 px past viewWidth; false when there are no bounds or no active page.
     */
    public boolean isPageOffscreen() {
        if (pageXBounds == null || pageXBounds.length == 0
                || activeIndex == -1 || activeIndex + 1 >= pageXBounds.length)
            return false;

        return pageXBounds[activeIndex] < -50
                || pageXBounds[activeIndex + 1] > viewWidth + 50;
    }

    /**
     * Writes the shared static fields, so the change applies to every viewer.
     */
    public void setTint(float scale, float r, float g, float b) {
        this.scale = scale;
        this.tintRed = r;
        this.tintGreen = g;
        this.tintBlue = b;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void setFixedScale(boolean fixed) {
        if (this.fixedScale != fixed)
            layoutDirty = true;
        this.fixedScale = fixed;
    }

    public float getZoom() {
        return zoom;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Displays the PDF file specified by a path.
     */
    public void open(String fileName) {
        if (open)
            return;

        reset(); // init
        if (fileName.startsWith("file:"))
            fileName = fileName.substring(5);
        errorShown = false;
        this.fileName = fileName;
        open = true;

        // Saved so that their consumption state can be checked before
        // handling events here
        savedMouseListeners = super.canvas.getMouseListeners();
        savedMotionListeners = super.canvas.getMouseMotionListeners();

        // The toolbar is added ahead of the viewer, matching syncMouseState, which also offers
        // each press and release to the toolbar first.
        super.canvas.addMouseListener(toolbar);
        super.canvas.addMouseListener(this);
        super.canvas.addMouseMotionListener(this);
        loader = new PageLoader(this, fileName);
        loader.start();
    }

    /**
     * Only sets a flag; display performs the close after end2D, because releasing tile textures
     * needs a GL2.
     */
    public void requestClose() {
        closeRequested = true;
    }

    public boolean isCloseRequested() {
        return closeRequested;
    }

    /**
     * Listeners are removed before loading stops and textures are released; the projector's
     * capture state is reset last.
     */
    public void close(GL2 gl) {
        if (!open)
            return;
        open = false;
        super.canvas.removeMouseListener(toolbar);
        super.canvas.removeMouseListener(this);
        super.canvas.removeMouseMotionListener(this);
        loader.requestStop();
        document.cancel();

        for (int i = 0; i < pages.size(); i++) {
            PageTile p = (PageTile) pages.elementAt(i);
            p.releaseTextures(gl);
        }
        pages.removeAllElements();

        ProjectorView pv = super.applet.getProjector();
        if (pv != null)
            pv.resetCaptureState();
    }

    private boolean altLayout;

    /**
     * True when a projector view reports the mouse handled, or when, after it refreshes whiteboard
     * state, the shared whiteboard flag says the event was consumed; a whiteboard listener is
     * checked against the same static flag.
     */
    private final boolean consumedByListeners() {
        for (int i = 0; i < savedMouseListeners.length; i++) {
            MouseListener ml = savedMouseListeners[i];
            if (ml instanceof ProjectorView) {
                if (ProjectorView.mouseHandled)
                    return true;
                ((ProjectorView) ml).updateWhiteboardState();
                if (MesonGLWhiteboard.consumedEvent)
                    return true;
            }
            if (ml instanceof MesonGLWhiteboard) {
                if (MesonGLWhiteboard.consumedEvent)
                    return true;

            }

        }
        return false;
    }

    /**
     * Same test as consumedByListeners, applied to the saved motion listeners for drags.
     */
    private final boolean consumedByMotionListeners() {
        for (int i = 0; i < savedMotionListeners.length; i++) {
            MouseMotionListener ml = savedMotionListeners[i];
            if (ml instanceof ProjectorView) {
                if (ProjectorView.mouseHandled)
                    return true;
                ((ProjectorView) ml).updateWhiteboardState();
                if (MesonGLWhiteboard.consumedEvent)
                    return true;
            }
            if (ml instanceof MesonGLWhiteboard) {
                if (MesonGLWhiteboard.consumedEvent)
                    return true;
            }
        }
        return false;
    }

    /**
     * Side-by-side mode is turned on only when exactly two pages exist and the view is unrotated.
     */
    public void requestRelayout() {
        needsUpdate = true;
        if (pages.size() == 2 && rotation == 0)
            dualPage = true;
    }

    /**
     * Synchronized like display, so a tile is never added halfway through a frame's layout. Pages
     * after the first copy its bounds, and the first page moves currentPage from 0 to 1 and
     * requests a recentre.
     */
    public synchronized void addPage(PageTile p) {
        if (!open)
            return;
        if (getFirstPage() != null) {
            p.copyBoundsFrom(getFirstPage());
        }
        pages.add(p);

        if (currentPage == 0) { // First page just added
            currentPage = 1;
            layoutDirty = true; // Relayout after first page gets added
        }
    }

    /**
     * Takes a 1-based page number; null when empty, and Vector.elementAt throws for numbers
     * outside 1..size.
     */
    public PageTile getPage(int i) { // 1-based
        int ret = 0;
        if (pages.size() == 0)
            return null;
        else {
            ret = i - 1;
            PageTile obj = (PageTile) pages.elementAt(ret);
            return obj;
        }
    }

    public PageTile getCurrentPage() {
        if (pages.size() == 0)
            return null;
        else {
            return getPage(currentPage);
        }
    }

    public PageTile getFirstPage() {
        if (pages.size() == 0)
            return null;
        else {
            PageTile obj = (PageTile) pages.firstElement();
            return obj;
        }
    }

    public PageTile getLastPage() {
        if (pages.size() == 0)
            return null;
        else {
            PageTile obj = (PageTile) pages.lastElement();
            return obj;
        }
    }

    /**
     * A nonzero result means the load failed: the error text is shown, and a separate thread waits
     * 2.5 s before requesting close, so the render thread is not held up. The actual close then
     * happens in the next display.
     */
    public void onLoadResult(int result) {
        loader.abort();
        if (result != 0) {
            System.err.println("Error opening PDF: " + fileName);
            errorShown = true;

            (new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(2500);
                    } catch (Exception ex) {
                    }
                    requestClose();
                }
            })).start();
        }
    }

    /**
     * Flips between full size (scale 1) and fitted scale, animating from the present scale. For
     * example, with fitScale 0.5 the scale reaches 0.75 at 100 of 200 ms. The horizontal target is
     * computed at the target scale, and the vertical scroll animates back to topMargin only when
     * returning to fitted.
     */
    public void toggleAltLayout() {
        altLayout = !altLayout;

        startScale = currentScale;

        if (altLayout)
            targetScale = 1;
        else
            targetScale = fitScale;

        animStart = currentMillis();
        scaleAnimating = true;
        hasTargetScale = true;
        dualPage = false;

        startX = scrollX;
        targetX = computeScrollX(currentPage, targetScale);

        if (!altLayout) {
            startY = scrollY;
            targetY = topMargin;
        }

    }

    /**
     * Besides zooming back to fitted, it re-enables the toolbar's toggle.
     */
    private final void exitAltLayout() {
        if (!altLayout)
            return;
        toggleAltLayout();
        toolbar.setToggleEnabled(true);
    }

    /**
     * No range check: page must be 1..pages.size() whenever pages exist, because computeScrollX
     * indexes with it.
     */
    public synchronized void setPage(int page) {
        currentPage = page; // 1 Based
        layoutDirty = true;
        scrollX = computeScrollX(currentPage, currentScale);
        updatePending(currentPage);
    }

    /**
     * In full-size layout, the zoom-out animation supplies the scroll target for the new page,
     * because currentPage is set first; otherwise scrollX jumps at once.
     */
    public synchronized void goFirstPage() {
        currentPage = 1;
        layoutDirty = true;
        if (altLayout)
            exitAltLayout();
        else
            scrollX = computeScrollX(currentPage, currentScale);

        updatePending(currentPage);
    }

    /**
     * Page 1 becomes 0, is clamped back to 1 and marks nothing dirty, so lastNavTime and
     * isInTransition change only on a real move.
     */
    public synchronized void goPrevPage() {
        // Subract *then* do check
        currentPage--;
        if (currentPage <= 0) { // 1-based
            currentPage = 1;
        } else {
            layoutDirty = true;
            lastNavTime = System.currentTimeMillis();
        }
        exitAltLayout();

        updatePending(currentPage);
    }

    /**
     * With no pages, currentPage goes 0 to 1 and is clamped back to 0.
     */
    public synchronized void goNextPage() {
        currentPage++;
        if (currentPage > pages.size()) { // 1-based
            currentPage = pages.size();
        } else {
            layoutDirty = true;
            lastNavTime = System.currentTimeMillis();
        }
        exitAltLayout();

        updatePending(currentPage);
    }

    /**
     * Same flow as goFirstPage, ending on the last page.
     */
    public synchronized void goLastPage() {
        currentPage = pages.size();
        layoutDirty = true;
        if (altLayout)
            exitAltLayout();
        else
            scrollX = computeScrollX(currentPage, currentScale);

        updatePending(currentPage);
    }

    /**
     * False while an event is being forwarded to the applet, even though the document stays open.
     */
    public boolean isOpen() {
        return open && !inForwardedCall;
    }

    public int getPageIndex() {
        return currentPage;
    }

    /**
     * Runs one frame in order: input polling, hold repeat, background, layout, pages, optional
     * sharpen pass, toolbar, error text, deferred close, then bounds refresh and the queued active
     * page.
     */
    public synchronized void display(GL2 gl, int viewWidth, int viewHeight,
            FastVector hotRects, double rotation, boolean useExternalToolbar) {
        if (MesonApplet.useBlackboard) {
            syncMouseState();
        }

        if (!MesonApplet.holdRepeatDisabled) {

            // The second button pages back and the third pages forward. While neither is held,
            // holdStart keeps being reset, so the threshold counts from the moment of pressing.
            if ((MesonGLPDFToolbar.secondButtonHeld || MesonGLPDFToolbar.thirdButtonHeld)
                    && !MesonApplet.holdRepeatDisabled) {
                if (holding) {
                    if (System.currentTimeMillis() - holdStart >= holdRepeat) {
                        if (MesonGLPDFToolbar.secondButtonHeld) {
                            goPrevPage();
                        } else {
                            goNextPage();
                        }

                        holdStart = System.currentTimeMillis();
                    }
                } else if (System.currentTimeMillis() - holdStart > holdThreshold) {
                    holding = true;
                    holdStart = System.currentTimeMillis();
                }

            } else {
                holding = false;
                holdStart = System.currentTimeMillis();
            }
        }

        this.gl = gl;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.hotRects = hotRects;

        this.rotation = rotation;

        super.begin2DRotated(this.viewWidth, this.viewHeight, rotation);
        // The stencil built from hotRects is enabled here and stays in force for the rest of this
        // frame's drawing.
        MesonGLWhiteboard.applySelectionStencil(super.applet, gl,
                this.viewWidth, this.viewHeight, hotRects);

        gl.glEnable(GL2.GL_STENCIL_TEST);
        gl.glColor4f(tintRed, tintGreen, tintBlue, 1.0f);

        // When rotated, the background rect swaps its size and is centred: 1000x600 gives a
        // 600x1000 rect at (200, -200).
        if (rotation == 0) {
            drawRect(gl, 0, 0, viewWidth, viewHeight);
        } else {
            drawRect(gl, (viewWidth - viewHeight) / 2,
                    -(viewWidth - viewHeight) / 2, viewHeight, viewWidth);
        }

        layoutPages(useExternalToolbar);

        drawPages();

        // Created lazily with the size of the first frame that needs it.
        if (sharpenEnabled && sharpenFilter == null) {
            sharpenFilter = new PostProcessPass(sharpenShader, null,
                    super.drawable, viewWidth, viewHeight);
        }

        if (sharpenEnabled)
            sharpenFilter.render2(viewWidth, viewHeight);

        // With an external toolbar, page state goes to the client toolbar and the built-in
        // toolbar's listener is taken off the canvas.
        if (useExternalToolbar) {
            MesonGLApplet.getClientSideToolbar().updatePageState(currentPage, pages.size());
            super.canvas.removeMouseListener(toolbar);
        } else {
            toolbar.updatePageState(currentPage, pages.size());
            if (MesonGLApplet.USE_SHADER_2D) {
                MesonGLApplet.shader2D.bind();
            }

            toolbar.draw(gl, viewWidth, viewHeight, rotation);

            if (MesonGLApplet.USE_SHADER_2D) {
                MesonGLApplet.shader2D.unbind();
            }
        }

        if (errorShown)
            drawErrorMessage(gl, viewWidth, viewHeight);

        super.end2D();

        // Closing here, after end2D, gives close a live GL2 for releasing textures.
        if (closeRequested) {
            close(gl);
            closeRequested = false;
        }

        gl.glFinish();

        gl.glDisable(GL2.GL_TEXTURE_2D);
        gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);

        // Rebuilt after drawing so translateRect and isPageOffscreen use this frame's layout; the
        // queued index is applied only once that is done.
        pageXBounds = computePageXBounds();
        pageOffsets = computePageOffsets();

        if (pendingIndex != -1) {
            this.activeIndex = pendingIndex;
            pendingIndex = -1;
        }

        // Throttle rendering while pages are still loading
        if (isBusy() && System.currentTimeMillis() - this.startTime > 5000) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The renderer is built on first use; the text is centred, so 600 px of text in a 1000 px view
     * starts at x 200.
     */
    private final void drawErrorMessage(GL2 gl, int viewWidth, int viewHeight) {
        if (textRenderer == null)
            textRenderer = new TextRenderer(
                    new Font("Helvetica", Font.BOLD, 50), true, true);

        textRenderer.beginRendering(viewWidth, viewHeight);
        textRenderer.setColor(0.8f, 0.8f, 0.8f, 1);
        String message = errorMessage;
        int textWidth = textRenderer.getBounds(message).getBounds().width;
        int textHeight = textRenderer.getBounds(message).getBounds().height;
        textRenderer.draw(message, (viewWidth - textWidth) / 2,
                (viewHeight - textHeight) / 2);
        textRenderer.endRendering();
    }

    /**
     * Under any rotation, the logical width and height are swapped.
     */
    private final int getViewWidth() {
        return rotation == 0 ? viewWidth : viewHeight;
    }

    private final int getViewHeight() {
        return rotation == 0 ? viewHeight : viewWidth;
    }

    public boolean layoutDirty;

    /**
     * Computes the fit scale, advances the zoom and scroll animations, places every page in a row,
     * and recentres the current page when asked. Example fit: view height 800, no margins and a
     * toolbar half-height of 50 give fitLength 750; a tallest page of 1500 gives fitScale 0.5.
     */
    private final void layoutPages(boolean useExternalToolbar) {
        // Fit the pages to the available height
        if (needsFit) {
            float prevScale = fitScale;
            int maxHeight = 0;
            for (int i = 0; i < pages.size(); i++) {
                PageTile p = (PageTile) pages.elementAt(i);
                if (p.getDisplayHeight() > maxHeight) {
                    maxHeight = p.getDisplayHeight();
                }
            }

            if (useExternalToolbar)
                fitLength = getViewHeight() - topMargin - bottomMargin;
            else
                fitLength = getViewHeight() - topMargin - bottomMargin
                        - toolbar.getHalfImageHeight();

            fitScale = (float) fitLength / (float) maxHeight;

            // A portrait page in a portrait view that would overflow the width is fitted to the
            // width instead: view 600x1000, fitLength 1000 and page 800x1100 give 0.909, overflow
            // 727 > 600, so fitScale becomes 580/800 = 0.725.
            if (getViewWidth() < getViewHeight() && getFirstPage() != null
                    && getFirstPage().getDisplayWidth() * fitScale > getViewWidth()
                    && getFirstPage().getDisplayWidth() < getFirstPage()
                    .getDisplayHeight()) {
                fitScale = (float) (getViewWidth() - 2 * pageGap)
                        / (float) getFirstPage().getDisplayWidth();
            }

            if (pages.size() > 0 && prevScale != fitScale) {
                scrollX = computeScrollX(currentPage, currentScale);
            }

        }

        if (!hasTargetScale)
            currentScale = fitScale;

        // Linear interpolation: from 0.5 to 1 at 50 of 200 ms gives 0.625. Scroll follows the same
        // fraction, rounded by adding 0.5, and the end of a fitted-layout zoom requests a
        // recentre.
        if (scaleAnimating && currentScale != targetScale) {
            long dt = currentMillis() - animStart;
            if (dt > animDuration) {
                currentScale = targetScale;
                scrollX = targetX;
                if (!altLayout)
                    layoutDirty = true;
                scaleAnimating = false;
            } else {
                float perc = (float) dt / (float) animDuration;
                currentScale = startScale + perc
                        * (targetScale - startScale);
            }

            if (scaleAnimating && scrollX != targetX) {
                float perc = (float) dt / (float) animDuration;

                scrollX = (int) (startX + perc * (targetX - startX) + .5f);
            }

            if (scaleAnimating && !altLayout && scrollY != targetY) {
                float perc = (float) dt / (float) animDuration;
                scrollY = (int) (startY + perc * (targetY - startY) + .5f);
            }
        }

        // Scroll
        if (scrolling) {
            long dt = currentMillis() - scrollStart;
            if (dt > animDuration) {
                scrollY = targetY;
                scrollX = targetX;
                scrolling = false;
            } else {
                float perc = (float) dt / (float) animDuration;
                scrollY = (int) (startY + perc * (targetY - startY) + .5f);

                if (scrollX != targetX)
                    scrollX = (int) (startX + perc * (targetX - startX) + .5f);
            }
        }

        int startTop = topMargin;
        // A pending recentre also resets vertical scroll to the top margin.
        if (layoutDirty)
            scrollY = startTop;

        int offset = 0;
        // Only pages taller than fitLength get currentScale. Each page starts one draw width plus
        // the gap after the previous one and is centred in fitLength; drawHeight 700 in 750 gives
        // offset 25, shifted by -(viewWidth - viewHeight) when rotated.
        for (int i = 0; i < pages.size(); i++) {
            PageTile p = (PageTile) pages.elementAt(i);
            if (p.getDisplayHeight() > fitLength) {
                p.setScale(currentScale);
            }
            p.setOffsetX(offset);

            offset += p.getDrawWidth() + pageGap;
            int extra = 0;
            if (rotation != 0)
                extra = -(viewWidth - viewHeight);

            p.setOffsetY((extra + fitLength - p.getDrawHeight()) / 2);
        }

        if (layoutDirty || dualPage) {
            if (currentPage > 0 && pages.size() > 0) {
                // Align current page to center
                PageTile p = (PageTile) pages.elementAt(currentPage - 1);

                // Centres the page: view 1000 with the page at offset 410 and width 400 gives 500
                // - 610 = -110. A page wider than the view gets its left edge pageGap in from the
                // view's left instead.
                int newScrollX = viewWidth / 2
                        - (p.getOffsetX() + p.getDrawWidth() / 2);

                if (p.getDrawWidth() > viewWidth) {
                    newScrollX = -p.getOffsetX() + pageGap;
                }

                scrollX = newScrollX;
                // layoutDirty is cleared only here, so it stays set until a current page exists.
                layoutDirty = false;

                // When both pages fit, page 1 shifts left by half its width plus half the gap, or
                // page 2 shifts right, so the pair straddles the centre with the gap in the
                // middle.
                if (dualPage && pages.size() == 2
                        && ((PageTile) pages.get(0)).getDrawWidth()
                        + ((PageTile) pages.get(1)).getDrawWidth() < viewWidth) {

                    if (currentPage == 1) {
                        scrollX -= p.getDrawWidth() / 2 + pageGap / 2;
                    } else {
                        scrollX += p.getDrawWidth() / 2 + pageGap / 2;
                    }

                }
            }
        }
    }

    /**
     * Height available for pages; updated only while needsFit is set.
     */
    private int fitLength;

    /**
     * Returns the scrollX that centres the 1-based page. It also rewrites offsetX for that page
     * and all pages before it. With no pages the current scrollX is returned; otherwise page must
     * be in 1..pages.size(). With scale 1, widths of 400, gap 10 and viewWidth 1000, page 2 gives
     * 500 - (410 + 200) = -110.
     */
    private final int computeScrollX(int page, float scale) {
        if (pages.size() == 0)
            return scrollX;
        int offset = 0;
        if (fixedScale)
            scale = 1;
        for (int i = 0; i < page - 1; i++) {
            PageTile p = (PageTile) pages.elementAt(i);
            p.setOffsetX(offset);
            offset += scale * p.getDisplayWidth() + pageGap;
        }
        PageTile p = (PageTile) pages.elementAt(page - 1);
        p.setOffsetX(offset);
        offset += scale * p.getDisplayWidth() / 2;
        int newScrollX = viewWidth / 2 - offset;
        // For a page wider than the view, the extra shift puts its left edge pageGap in from the
        // view's left; the last page during a release scroll shifts the other way, so its right
        // edge sits pageGap in from the view's right.
        if (scale * p.getDisplayWidth() > viewWidth) {
            if (page == pages.size() && scrolling) {
                newScrollX -= (scale * p.getDisplayWidth() - viewWidth) / 2 + pageGap;
            } else
                newScrollX += (scale * p.getDisplayWidth() - viewWidth) / 2 + pageGap;
        }

        return newScrollX;
    }

    /**
     * Prepares the release scroll animation. The horizontal target stays at the current scroll
     * unless the row was dragged past an end. If the first page starts right of where a centred
     * first page would start (or right of pageGap when wide), it snaps back to page 1. Otherwise,
     * if the last page's centre is left of the view centre (or its right edge inside the view when
     * wide), it snaps to the last page.
     */
    private final synchronized void saveScrollTarget() {
        if (pages.size() == 0)
            return; // No pages!
        int center = viewWidth / 2; // Center

        targetX = scrollX;
        startX = scrollX;

        int set = 0;
        scrolling = true;

        if (!altLayout) {
            // Get first page
            PageTile p = getFirstPage();

            if (p.getDrawWidth() < viewWidth) {
                // Example: view 1000, first page display width 800, fitScale 0.5 give a threshold
                // of 300, so a left edge at 350 snaps back.
                if (scrollX + p.getOffsetX() > center - fitScale
                        * p.getDisplayWidth() / 2) {
                    targetX = computeScrollX(1, currentScale);
                    set = 1;
                }
            } else {
                if (scrollX + p.getOffsetX() > pageGap) {
                    targetX = computeScrollX(1, currentScale);
                    set = 1;
                }
            }

            if (set == 0) {
                PageTile q = getLastPage();

                if (q.getDrawWidth() < viewWidth) {
                    if (scrollX + q.getOffsetX() + q.getDrawWidth() / 2 < center) {
                        targetX = computeScrollX(pages.size(), currentScale);
                    }
                } else {
                    if (scrollX + q.getOffsetX() + q.getDrawWidth() < viewWidth) {
                        targetX = computeScrollX(pages.size(), currentScale);
                    }
                }
            }
        }

        startY = scrollY;

        // In full-size layout the target centres the current page's display height vertically; in
        // fitted layout it returns to topMargin.
        if (altLayout) { // Target is above/below current page
            PageTile p = (PageTile) pages.elementAt(currentPage - 1);
            targetY = viewHeight / 2 - p.getDisplayHeight() / 2;
        } else if (!altLayout) {
            targetY = topMargin;
        }

        scrollStart = currentMillis();
    }

    /**
     * Chooses the page whose span, including the following gap, covers the view centre. Example:
     * centre 500, scrollX -110, page 2 at offset 410 and width 400 spans 300..710, so it becomes
     * current. Page 1 is chosen if it starts right of the centre, and the last page if nothing
     * matches.
     */
    private final void snapToPage() { // Snap to currently centered page
        int center = viewWidth / 2; // Center
        for (int i = 0; i < pages.size(); i++) {
            PageTile p = (PageTile) pages.elementAt(i);
            int left = scrollX + p.getOffsetX();
            if (i == 0 && left > center) { // Choose first page
                currentPage = 1;
                return;
            }

            int right = left + p.getDrawWidth() + pageGap;
            if (left <= center && right >= center) { // Center of page
                currentPage = i + 1;
                return;
            }

        }

        // Choose last page
        currentPage = pages.size();
    }

    private boolean scrolling; // Scrolling animation

    private final void drawPages() {
        // Compiled once, so the defines carry the viewport size of the frame in which it is first
        // built.
        if (shader == null) {
            shader = new ShaderProgram(super.drawable);

            shader.load(areaAveragingShader);
            shader.addDefine("#define VIEWPORT_WIDTH " + (float) viewWidth);
            shader.addDefine("#define VIEWPORT_HEIGHT " + (float) viewHeight);
            shader.compile();
        }
        shader.bind();
        // Draw the current page and those after it, then the ones before it
        for (int i = currentPage - 1; i < pages.size(); i++) {
            if (i < 0)
                continue;
            PageTile page = (PageTile) pages.elementAt(i);
            page.draw(gl, shader, viewWidth, viewHeight, rotation);
        }

        // Starts at the page just before the current one; with currentPage 0 or 1 this loop draws
        // nothing.
        for (int i = currentPage - 2; i >= 0; i--) {
            PageTile page = (PageTile) pages.elementAt(i);
            page.draw(gl, shader, viewWidth, viewHeight, rotation);
        }

        shader.unbind();
    }

    private int pressX, pressY; // Mouse down x/y (used to detect click)
    private int dragStartX, dragStartY; // Where the page was when dragging
    private long pressTime; // Mouse press time

    /**
     * Set when a press lands in a hot rect; drags then go to the applet until the release clears
     * it.
     */
    private boolean forwardingToApplet;
    // true while a call is forwarded: isOpen() then reports false, while addPage and close still
    // see open
    private volatile boolean inForwardedCall;

    /**
     * In priority order: a hot-rect hit forwards to the applet, then earlier listeners or the
     * toolbar's consumed flag can claim the press. Hot rects are tested before rotateEvent, in
     * unrotated coordinates. The press point, scroll and time recorded here drive drag, click and
     * flick detection.
     */
    public void mousePressed(MouseEvent e) {
        if (hitHotRect(e)) {
            forwardingToApplet = true;
            inForwardedCall = true;
            super.applet.mousePressed(e);
            inForwardedCall = false;
            return;
        }
        if (consumedByListeners()) {
            return;
        }

        if (consumed)
            return;
        rotateEvent(e);
        pressX = e.getX();
        pressY = e.getY();

        dragStartX = scrollX;
        dragStartY = scrollY;
        pressTime = currentMillis();
        if (smoothDrag) {
            smoothDx = 0;
            smoothDy = 0;
        }
    }

    /**
     * A press held over 1 s first sets the page under the view centre. A click selects the page
     * under it, and a flick pages; a flick that is not handled restores the scroll from the press
     * time. In fitted layout, saveScrollTarget then sets up the snap-back animation. consumed is
     * cleared here so the next press is not skipped.
     */
    public void mouseReleased(MouseEvent e) {
        if (forwardingToApplet) {
            forwardingToApplet = false;
            inForwardedCall = true;
            super.applet.mouseReleased(e);
            inForwardedCall = false;
            return;
        }

        if (consumedByListeners()) {
            return;
        }

        if (consumed) {
            consumed = false;
            return;
        }
        rotateEvent(e);

        if (currentMillis() - pressTime > 1000) { // 1 second
            // Snap this page to center
            snapToPage();
        }

        if (isClick(e)) { // Mouse pressed close to where it was released
            // Select the page under the event
            if (hitPage(e)) {
                return;
            }
        } else if (!fixedScale && isFlick(e)) {
            if (handleFlick(e))
                return;

            scrollX = dragStartX;
            scrollY = dragStartY;
        }

        if (!altLayout)
            saveScrollTarget();

    }

    public void mouseClicked(MouseEvent e) {
    };

    public void mouseExited(MouseEvent e) {
    };

    public void mouseEntered(MouseEvent e) {
    };

    /**
     * Scroll follows the pointer offset from the press point. With smoothing each new offset is
     * 0.8 old plus 0.2 raw, so 100 then raw 150 gives 110; a smoothed value of exactly 0 counts as
     * no history, so the next raw offset is taken as is.
     */
    public void mouseDragged(MouseEvent e) {
        if (forwardingToApplet) {
            inForwardedCall = true;
            super.applet.mouseDragged(e);
            inForwardedCall = false;
            return;
        }
        if (consumedByMotionListeners()) {
            return;
        }
        if (consumed) {
            return;
        }

        rotateEvent(e);

        if (smoothDrag) {
            float dx = e.getX() - pressX;
            float dy = e.getY() - pressY;
            if (smoothDx == 0) {
                smoothDx = dx;
                smoothDy = dy;
            } else {
                float past = .8f;
                dx = past * smoothDx + (1 - past) * dx;
                dy = past * smoothDy + (1 - past) * dy;
                smoothDx = dx;
                smoothDy = dy;
            }

            scrollX = dragStartX + (int) (dx + .5f);
            scrollY = dragStartY + (int) (dy + .5f);
        } else {
            scrollX = dragStartX + (e.getX() - pressX);
            scrollY = dragStartY + (e.getY() - pressY);
        }

        // On a drag longer than 1 s, currentPage tracks whichever page is under the view centre.
        if (currentMillis() - pressTime > 1000) { // 1 second
            // Snap this page to center
            snapToPage();
        }
    }

    public void mouseMoved(MouseEvent e) {
    }; // Ignore

    /**
     * Uses the raw event position; the first rectangle containing it decides.
     */
    private final boolean hitHotRect(MouseEvent e) {
        if (hotRects == null)
            return false;
        int mx = e.getX();
        int my = e.getY();
        for (int i = 0; i < hotRects.size(); i++) {
            Rectangle r = (Rectangle) hotRects.get(i);
            if (r.contains(mx, my))
                return true;
        }
        return false;
    }

    /**
     * A release within 1 s that moved under 30 px on both axes; never a click in full-size layout.
     */
    private final boolean isClick(MouseEvent e) { // Mouse press x was close to
        // mouse release x
        if (altLayout)
            return false;
        if (currentMillis() - pressTime > 1000) // 1 second
            return false;
        int rx = e.getX();
        int ry = e.getY();
        int epsilon = 30;
        if (Math.abs(rx - pressX) < epsilon && Math.abs(ry - pressY) < epsilon) {
            return true;
        }
        return false;
    }

    /**
     * Uses rotated coordinates; the lowest-numbered page containing the point becomes current and
     * is recentred.
     */
    private final boolean hitPage(MouseEvent e) {
        int rx = e.getX();
        int ry = e.getY();
        for (int i = 1; i <= pages.size(); i++) { // i is the page number
            PageTile p = getPage(i);
            if (p.containsPoint(rx, ry)) {
                currentPage = i;
                layoutDirty = true;
                return true;
            }
        }
        return false;
    }

    /**
     * A release within 500 ms that moved more than 75 px horizontally; vertical movement is not
     * considered.
     */
    private final boolean isFlick(MouseEvent e) {
        if (currentMillis() - pressTime > 500) // 500 msec ( < .5 seconds)
            return false;
        int rx = e.getX();
        int ry = e.getY();
        int epsilon = 75;

        if (Math.abs(rx - pressX) > epsilon) {
            System.out.println("isFlick returns true");
            return true;
        }
        return false;
    }

    /**
     * Acts only if the press began on a page. A leftward move pages forward and a rightward move
     * pages back, so press 600 and release 450 means next. At either end it returns false with a
     * recentre requested, so mouseReleased restores the drag-start scroll. A flick within 1 s of
     * the last one returns true, so it is swallowed without restoring scroll.
     */
    private final boolean handleFlick(MouseEvent e) {
        int rx = e.getX();
        int ry = e.getY();

        for (int i = 1; i <= pages.size(); i++) { // i is the page number
            PageTile p = getPage(i);

            if (p.containsPoint(pressX, pressY)) {

                if (currentMillis() - lastFlickTime < 1000) { // Ignore flicks
                    // within a second of the previous one
                    return true;
                }

                if (rx < pressX) { // right-left swipe (next)
                    if (currentPage >= pages.size()) {
                        layoutDirty = true;
                        return false;
                    }
                    goNextPage();
                    lastFlickTime = currentMillis();
                } else { // left-right swipe (previous)
                    if (currentPage <= 1) {
                        layoutDirty = true;
                        return false;
                    }
                    goPrevPage();
                    lastFlickTime = currentMillis();
                }
                return true;
            }
        }
        return false;
    }

    // Maps the event into the rotated view's coordinates
    private final void rotateEvent(MouseEvent e) {
        if (rotation == 0)
            return; // Nothing to do
        int x = e.getX();
        int y = e.getY();

        e.translatePoint(-x, -y);

        if (rotation > 0) {
            e.translatePoint(viewHeight - y, x);
        } else if (rotation < 0) {
            e.translatePoint(y, viewWidth - x);
        }
    }

    /**
     * Converts the applet's microsecond clock to milliseconds for animation and gesture timing,
     * while navigation and hold timing use System.currentTimeMillis.
     */
    private final long currentMillis() {
        return super.applet.getTimeMicros() / 1000;
    }

}
