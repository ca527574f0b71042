/*
 * Draws and runs the whiteboard's tool palette: eight tinted color buttons and a set of image
 * buttons that pick the drawing mode, undo, clear, change brightness, toggle dragging or close the
 * whiteboard. The constructor builds two WhiteboardWidget toolbars, and createButtons fills the
 * inherited buttons vector and gives colors to the left toolbar and shape, marker and eraser
 * buttons to the right one. render advances and draws the widgets, and drawButtons lays out every
 * button in one centered row. Mouse events go first to the widgets, then to a hit test on the
 * buttons; handlePress sets the inherited handled flag and activeTool, and handleRelease returns
 * that flag, clears it and acts on a pending close.
 */
package unnamed;

import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.gl.MesonGLWhiteboard;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.media.opengl.GL2;

/**
 * Handles interaction with whiteboard tool selection.
 * Allows selection from a palette of colors, as well as the following tools:
 *
 * 1. Marker
 * 2. Eraser
 * 3. Rectangle
 * 4. Ellipse
 * 5. Filled rectangle
 * 6. Filled ellipse
 * 7. Arrow
 * 8. Line
 * 9. Drag
 * 10) Undo
 * 11) Wipe all strokes
 * 12) Brighten/Darken the whiteboard image
 */
public class WhiteboardToolbox extends WhiteboardToolbar implements MouseListener {

    /**
     * Extra gap in pixels that layoutButtons inserts between button groups; unqualified uses of
     * spacing resolve to this field, while the per-button gap is the inherited
     * WhiteboardToolbar.spacing.
     */
    private float spacing = 50.0f;

    private MesonGLWhiteboard.ImageButton rectangleButton;
    private MesonGLWhiteboard.ImageButton ellipseButton;
    private MesonGLWhiteboard.ImageButton filledRectButton;
    private MesonGLWhiteboard.ImageButton filledEllipseButton;
    private MesonGLWhiteboard.ImageButton arrowButton;
    private MesonGLWhiteboard.ImageButton lineButton;
    private MesonGLWhiteboard.ImageButton markerButton;
    private MesonGLWhiteboard.ImageButton closeButton;
    private MesonGLWhiteboard.ImageButton brightenButton;
    private MesonGLWhiteboard.ImageButton darkenButton;
    private MesonGLWhiteboard.ImageButton undoButton;
    private MesonGLWhiteboard.ImageButton eraserButton;
    private MesonGLWhiteboard.ImageButton eraseAllButton;
    private MesonGLWhiteboard.ImageButton dragButton;

    /**
     * One button per palette row, in palette order; handlePress reads each button's tintColor to
     * set the pen color.
     */
    private MesonGLWhiteboard.ImageButton[] colorButtons;
    /**
     * Mode and tool saved by setDragMode(true) and restored by setDragMode(false).
     */
    private int savedState;
    private MesonGLWhiteboard.ImageButton savedButton;

    /** color palette */
    private static float colorPalette[][] = new float[][] {
        { 249 * (1f/255f), 249 * (1f/255f), 249 * (1f/255f), 1 },
        { 13 * (1f/255f), 114 * (1f/255f), (float) 185 * (1f/255f), 1 },
        { 17 * (1f/255f), 17 * (1f/255f), 17 * (1f/255f), 1 },
        { 245 * (1f/255f), 234 * (1f/255f), 20 * (1f/255f), 1 },
        { 236 * (1f/255f), 34 * (1f/255f), 36 * (1f/255f), 1 },
        { 86 * (1f/255f), 234 * (1f/255f), 31 * (1f/255f), 1 },
        { 27 * (1f/255f), 234 * (1f/255f), 234 * (1f/255f), 1 },
        { 211 * (1f/255f), 57 * (1f/255f), 211 * (1f/255f), 1 }
    };

    /**
     * These alias rows of colorPalette rather than copying them, so writing into one of these
     * arrays also changes the palette and the tint used by later color buttons.
     */
    public static float[] redColor = colorPalette[4], yellowColor = colorPalette[3], blueColor = colorPalette[1];

    /**
     * Holds the two widgets in the order render, handlePress, handleDrag and handleRelease visit
     * them; the first widget that reports handling an event stops the loop.
     */
    public Vector toolbars = new Vector();
    private WhiteboardWidget leftToolbar;
    private WhiteboardWidget rightToolbar;
    /**
     * Width used by the last layout pass; starts at 0, so the first render with a nonzero width
     * always lays out.
     */
    private int lastWidth;

    /**
     * Creates a new whiteboard toolbox.
     * 
     * @param whiteboard The parent whiteboard.
     * @param defaultTool Ignored.
     */
    public WhiteboardToolbox(MesonGLWhiteboard whiteboard, int defaultTool) {
        // The toolbars are created before createButtons because that method adds buttons to them.
        super(whiteboard, 0);

        leftToolbar = new WhiteboardWidget(whiteboard, this);
        leftToolbar.setPosition(20, 20);
        toolbars.add(leftToolbar);

        rightToolbar = new WhiteboardWidget(whiteboard, this);
        // Right-aligns the second toolbar with a 20 pixel margin, using the applet width at
        // construction time only.
        rightToolbar.setPosition(whiteboard.getApplet().getWidth() - 20 - rightToolbar.getSize().width, 20);
        toolbars.add(rightToolbar);

        createButtons(whiteboard.getGL());

        // The starting pen color is palette row 1, and the starting mode is the one handlePress
        // also pairs with the marker button, so activeTool matches the mode.
        whiteboard.setColor(colorPalette[1][0], colorPalette[1][1], colorPalette[1][2], colorPalette[1][3]);
        // marker mode
        whiteboard.setMode(1);
        super.activeTool = markerButton;
    }

    /**
     * Clears and refills the inherited buttons vector; its order decides the left-to-right order
     * in layoutButtons and the order of tags in appendState.
     */
    private final void createButtons(GL2 gl) {
        super.buttons.clear();

        colorButtons = new MesonGLWhiteboard.ImageButton[colorPalette.length];
        for (int i = 0; i < colorPalette.length; i++) {
            // Color buttons come from one icon tinted with each palette row, so they differ only
            // by tint.
            colorButtons[i] = new MesonGLWhiteboard.ImageButton(gl).loadTinted("icon_color", colorPalette[i]);
            super.buttons.add(colorButtons[i]);
            leftToolbar.addButton(colorButtons[i]);
        }

        rectangleButton = new MesonGLWhiteboard.ImageButton(gl).loadNamed("icon_rectangle", true);
        super.buttons.add(rectangleButton);
        rightToolbar.addButton(rectangleButton);

        ellipseButton = new MesonGLWhiteboard.ImageButton(gl).loadNamed("icon_ellipse", true);
        super.buttons.add(ellipseButton);
        rightToolbar.addButton(ellipseButton);

        filledRectButton = new MesonGLWhiteboard.ImageButton(gl).loadNamed("icon_filledrect", true);
        super.buttons.add(filledRectButton);
        rightToolbar.addButton(filledRectButton);

        filledEllipseButton = new MesonGLWhiteboard.ImageButton(gl).loadNamed("icon_filledellipse", true);
        super.buttons.add(filledEllipseButton);
        rightToolbar.addButton(filledEllipseButton);

        arrowButton = new MesonGLWhiteboard.ImageButton(gl).loadNamed("icon_arrow", true);
        super.buttons.add(arrowButton);
        rightToolbar.addButton(arrowButton);

        lineButton = new MesonGLWhiteboard.ImageButton(gl).loadNamed("icon_line", true);
        rightToolbar.addButton(lineButton);
        super.buttons.add(lineButton);

        markerButton = new MesonGLWhiteboard.ImageButton(gl).loadNamed("icon_marker", true);
        super.buttons.add(markerButton);
        rightToolbar.addButton(markerButton);

        eraserButton = new MesonGLWhiteboard.ImageButton(gl).loadTextures("icon_eraser");
        super.buttons.add(eraserButton);
        rightToolbar.addButton(eraserButton);

        // The buttons from here on are placed only in the inherited buttons row, not in either
        // widget.
        brightenButton = new MesonGLWhiteboard.ImageButton(gl).loadTextures("icon_brightness_incr");
        super.buttons.add(brightenButton);

        darkenButton = new MesonGLWhiteboard.ImageButton(gl).loadTextures("icon_brightness_decr");
        super.buttons.add(darkenButton);

        undoButton = new MesonGLWhiteboard.ImageButton(gl).loadTextures("icon_undo");
        super.buttons.add(undoButton);

        eraseAllButton = new MesonGLWhiteboard.ImageButton(gl).loadTextures("icon_eraseall");
        super.buttons.add(eraseAllButton);

        dragButton = new MesonGLWhiteboard.ImageButton(gl).loadTextures("icon_drag");
        super.buttons.add(dragButton);

        this.closeButton = new MesonGLWhiteboard.ImageButton(gl).loadTextures("icon_wbclose");
        super.buttons.add(this.closeButton);
    }

    /**
     * Writes one tag per button, for example "<icon_undo>off</icon_undo> ", with "on" only for the
     * active tool; buttons flagged alwaysVisible or useDpiScale are left out.
     */
    @Override
    public void appendState(StringBuffer buff) {
        MesonGLWhiteboard.ImageButton button;

        for (int i = 0; i < super.buttons.size(); i++) {
            button = (MesonGLWhiteboard.ImageButton) super.buttons.elementAt(i);

            if (button.alwaysVisible || button.useDpiScale) {
                continue;
            }

            buff.append("<");
            buff.append(button.name);
            buff.append(">");

            if (button == super.activeTool)
                buff.append("on");
            else
                buff.append("off");

            buff.append("</");
            buff.append(button.name);
            buff.append("> ");
        }
    }

   /**
    * Clears the whiteboard through reset and then puts back the marker mode and button, the same
    * starting tool the constructor picks.
    */
   @Override
   public void resetTools() {
        //Reset data
        super.whiteboard.reset();

        //Start with marker
        super.whiteboard.setMode(1);
        super.activeTool = markerButton;
    }

    /**
     * Physics steps run for both widgets before anything is drawn, then the button row is drawn
     * under the widgets, which are drawn last and so appear on top.
     */
    @Override
    public void render(int width, int height) {
        for (int i = 0; i < toolbars.size(); i++) {
            WhiteboardWidget widget = (WhiteboardWidget) toolbars.elementAt(i);
            widget.stepPhysics();
        }

        drawButtons(null, width, height);

        for (int i = 0; i < toolbars.size(); i++) {
            WhiteboardWidget widget = (WhiteboardWidget) toolbars.elementAt(i);
            widget.draw(width, height);
        }
    }

    /**
     * Recomputes button centers only when the width changes; buttons flagged useDpiScale are
     * neither counted nor moved, so they keep whatever position they were given elsewhere.
     */
    private final void layoutButtons(int width) {
        if (width == lastWidth) {
            return;
        }

        int numButtons = 0;
        for (int i = 0; i < super.buttons.size(); i++) {
            MesonGLWhiteboard.ImageButton button = (MesonGLWhiteboard.ImageButton) super.buttons.elementAt(i);
            if (!button.useDpiScale) numButtons ++;
        }

        // Every button is laid out with the close button's size, so a row of unequal icons still
        // gets even steps.
        float y = baseOffset + (closeButton.height * scale) / 2.0f;
        // Starts half the row left of center, then one more spacing (the (2 * spacing) / 2 term).
        // numButtons / 2 is integer division, so with width 1000, ten buttons, a 40 pixel button,
        // scale 1 and a toolbar spacing of 10, x = 500 - 5 * 50 - 50 = 200.
        float x = (width / 2) - ((numButtons / 2) * ((closeButton.width * scale) + WhiteboardToolbar.spacing)) - (2 * spacing) / 2;

        for (int i = 0; i < super.buttons.size(); i++) {
            MesonGLWhiteboard.ImageButton button = (MesonGLWhiteboard.ImageButton) super.buttons.elementAt(i);

            if (button.useDpiScale) {
                continue;
            }

            // Puts an extra gap before the close button so it sits apart from the tools.
            if (button == this.closeButton) {
                x += spacing;
            }

            button.setPosition(x, y);

            // Extra gaps follow the eraser and the last color button, which splits the row into
            // groups.
            if (button == eraserButton || button == colorButtons[colorButtons.length - 1]) {
                x += spacing;
            }

            x +=  (closeButton.width * scale) + WhiteboardToolbar.spacing;
        }

        lastWidth = width;
    }

    /**
     * With g null the buttons are drawn through OpenGL, otherwise through AWT painting; render
     * always passes null.
     */
    private final void drawButtons(Graphics g, int width, int height) {
        // When an overlay window exists, the mouse listener is detached once and listenerAttached
        // is cleared so later frames skip this block.
        if (overlayWindow!=null && listenerAttached)
        {
            canvas.removeMouseListener(instance);
            listenerAttached = false;

            instance.whiteboard.repaint();
        }

        // Layout runs before drawing so positions match the current width on the first frame after
        // a resize.
        layoutButtons(width);

        for (int i = 0; i < super.buttons.size(); i++) {
            MesonGLWhiteboard.ImageButton button = (MesonGLWhiteboard.ImageButton) super.buttons.elementAt(i);
            
            double angle = 0;
            float s = scale;

            if (super.activeTool == button) {
                // The active tool spins at a rate set by delayMillis, counted from the last click:
                // for example, 2000 ms after a click with delayMillis of 90 the angle is 2000 *
                // 0.09 % 360 = 180 degrees.
                angle = ((System.currentTimeMillis() - lastClickTime) * (delayMillis / 1000.0)) % 360;
            }

            // When disabledByDefault is false no button rotates, active or not.
            if (!disabledByDefault)
                angle = 0;

            // Both the active tool and a button held down but not yet released, such as close, are
            // drawn highlighted.
            boolean highlight = (button == super.activeTool || button == super.selectedButton);

            if (g == null)
                button.drawGLScaled(height, button.getX(), button.getY(), (float) angle, 1, s, highlight ? 1 : 0);
            else
                button.paintAwt(g, button.getX(), button.getY(), (float) angle, 1, s, super.activeTool == button, highlight ? 1 : 0);
        }

        // draw more frequently
        if (super.activeTool != null) {
            // Asks for another frame whenever a tool is active, which keeps the spinning animation
            // moving.
            super.whiteboard.repaint();
        }
    }

    //Toggles drag selected nodes mode
    public void setDragMode(boolean on) {
        // Turning drag off restores the mode and button saved when it was turned on; the drag
        // button only passes true when drag is not already active, so a drag button press does not
        // save drag as the state to go back to.
        if (!on) {
            // revert to previous state
            super.whiteboard.setMode(savedState);
            super.activeTool = savedButton;
        } else {
            // save the current state and set to drag mode
            savedButton = super.activeTool;
            savedState = super.whiteboard.getMode();
            super.whiteboard.setMode(10);
            super.activeTool = dragButton;
        }
    }

    /**
     * The returned value tells the caller whether a widget or button took the press; with consumed
     * true only buttons flagged useDpiScale are hit-tested.
     */
    @Override
    public boolean handlePress(MouseEvent e,boolean consumed) {
        final GLRenderContext glCanvas=(GLRenderContext)super.whiteboard;
        final MesonGLApplet applet=glCanvas.applet;
        // The toolbox counts as in use only during screen casting (SCREEN_CAST nonzero) with Ctrl
        // held.
        boolean isUsingToolbox=(MesonGLApplet.SCREEN_CAST!=0 && (e.getModifiers() & InputEvent.CTRL_MASK)!=0) ? true : false;
        boolean shouldChangeColor=(isUsingToolbox && (e.getModifiers() & InputEvent.ALT_MASK)!=0 && MesonApplet.leftButtonSwapped) ? true : false;
        // screen cast client
        final boolean isClient=glCanvas.applet.SCREEN_CAST==3;
        // A screen cast client (SCREEN_CAST of 3) reaches the widgets only while Ctrl is held;
        // other roles always do.
        final boolean allowDrawing= isUsingToolbox || !isClient;

        int x, y;
        float dist, distY;
        // tolerance around a button that still counts as a hit
        float sloppy = 5.0f;

        super.handled = false;
        // Every press updates the shared activity time, even one that hits nothing.
        ProjectorView.lastActivityTime = System.currentTimeMillis();

        // Widgets get the press before the button row, so a widget over a button takes the click.
        if (allowDrawing) {
            for (int i = 0; i < toolbars.size(); i++) {
                WhiteboardWidget widget = (WhiteboardWidget) toolbars.elementAt(i);
                if (widget.handleMousePressed(e)) {
                    return true;
                }
            }
        }

        x = e.getX();
        y = e.getY();

        //See if we're pressing an active button
        for (int i = 0; i < super.buttons.size(); i++) {
            MesonGLWhiteboard.ImageButton button = (MesonGLWhiteboard.ImageButton) super.buttons.elementAt(i);

            if (consumed && !button.useDpiScale) {
                continue;
            }

            // Buttons are positioned by their centers, so the hit test compares half extents with
            // the distance from the center.
            dist = Math.abs(x - button.getX());
            distY = Math.abs(y - button.getY());

            //Did we press one?
            if ((dist <= ((button.width * button.scale * scale) / 2) + sloppy) && (distY <= ((button.height * button.scale * scale) / 2) + sloppy)) {
                //Toggle color choosers
                for (int j = 0; j < colorButtons.length; j++) {
                    //Yes!
                    if (button == colorButtons[j]) {
                        // With swapped mouse buttons a screen cast client ignores color and shape
                        // presses unless Ctrl is held; the same check guards each shape tool below
                        // but not the eraser, marker or action buttons.
                        if (MesonApplet.leftButtonSwapped && isClient && !isUsingToolbox)
                        {
                            return false;
                        }

                        super.whiteboard.setColor(button.tintColor[0], button.tintColor[1], button.tintColor[2], button.tintColor[3]);
                        super.handled = true;
                        // Picking a color while dragging leaves drag mode, so the next stroke uses
                        // the restored tool with the new color.
                        if ( super.activeTool == dragButton ) {
                            setDragMode(false);
                        }
                        // Leaves only the color loop; a color button matches none of the tool
                        // branches below, so it falls through to the shared handled and click
                        // bookkeeping.
                        break;
                    }
                }

                //Exit wb mode
                if (button == this.closeButton) {
                    // Nothing happens yet; handleRelease exits whiteboard mode only if the release
                    // finds this button still selected.
                    super.selectedButton = this.closeButton; //Will become active on mouse up
                }

                //Toggle rectangle
                else if (button == rectangleButton) {
                    if (MesonApplet.leftButtonSwapped && isClient && !isUsingToolbox)
                    {
                        return false;
                    }

                    super.whiteboard.setMode(2);
                    super.activeTool = rectangleButton;
                }

                //Toggle ellipse
                else if (button == ellipseButton) {
                    if (MesonApplet.leftButtonSwapped && isClient && !isUsingToolbox)
                    {
                        return false;
                    }

                    super.whiteboard.setMode(8);
                    super.activeTool = ellipseButton;
                }

                //Toggle filled rectangle
                else if (button == filledRectButton) {
                    if (MesonApplet.leftButtonSwapped && isClient && !isUsingToolbox)
                    {
                        return false;
                    }

                    super.whiteboard.setMode(11);
                    super.activeTool = filledRectButton;
                }

                //Toggle filled ellipse
                else if (button == filledEllipseButton) {
                    if (MesonApplet.leftButtonSwapped && isClient && !isUsingToolbox)
                    {
                        return false;
                    }

                    super.whiteboard.setMode(12);
                    super.activeTool = filledEllipseButton;
                }

                //Toggle arrow
                else if (button == this.arrowButton) {
                    if (MesonApplet.leftButtonSwapped && isClient && !isUsingToolbox)
                    {
                        return false;
                    }

                    super.whiteboard.setMode(4);
                    super.activeTool = this.arrowButton;
                }

                //Toggle line
                else if (button == lineButton) {
                    if (MesonApplet.leftButtonSwapped && isClient && !isUsingToolbox)
                    {
                        return false;
                    }

                    super.whiteboard.setMode(7);
                    super.activeTool = lineButton;
                }

                // toggle eraser
                else if (button == eraserButton) {
                    // The eraser branch has no client check, so a swapped-button client can still
                    // switch to it.
                    super.whiteboard.setMode(9);
                    super.activeTool = eraserButton;
                }

                //Wipe all strokes
                else if (button == eraseAllButton) {
                    super.whiteboard.clearStrokes();
                }

                //Brighten wb image
                else if (button == brightenButton) {
                    // Each press shifts brightness by 1/16; these action buttons leave activeTool
                    // unchanged.
                    super.whiteboard.adjustBrightness(0.0625f);
                }

                //Darken wb image
                else if (button == darkenButton) {
                    super.whiteboard.adjustBrightness(-0.0625f);
                }

                //Undo last stroke
                else if (button == undoButton) {
                    super.whiteboard.undo();
                } else if (button == dragButton) {
                    setDragMode(super.activeTool != dragButton);
                }
                else if (button == markerButton)
                {
                    super.whiteboard.setMode(1);
                    super.activeTool = markerButton;
                }

                // Every hit button reaches this point, so handled is true for any button press
                // that was not turned away by a client check.
                super.handled = true;

                // A plain press, or any press when ignoreModifiers is set, marks a click pending;
                // a Ctrl press does not.
                if ((e.getModifiers() & InputEvent.CTRL_MASK) == 0 || ignoreModifiers)
                    clickPending = true;

                // Resets the spin clock used by drawButtons for the active tool.
                lastClickTime = System.currentTimeMillis();

                return true;
            }
        }

        // No button was hit, so handleRelease will return false unless a later press sets the
        // flag.
        super.handled = false;

        return false;
    }

    // Extended for mouse drags to work when outside the glCanvas
    @Override
    public boolean handleDrag(MouseEvent e, boolean consumed) {
        // The same Ctrl and client checks as handlePress decide whether the widgets see the drag.
        final MesonGLApplet applet=((GLRenderContext)super.whiteboard).applet;
        boolean isControlDown=(MesonGLApplet.SCREEN_CAST!=0 && (e.getModifiers() & InputEvent.CTRL_MASK)!=0) ? true : false;
        boolean shouldChangeColor=(isControlDown && (e.getModifiers() & InputEvent.ALT_MASK)!=0 && MesonApplet.leftButtonSwapped) ? true : false;
        final boolean isClient=applet.SCREEN_CAST==3;
        final boolean allowDrawing=isControlDown || !isClient;


        if (allowDrawing) {
            for (int i = 0; i < toolbars.size(); i++) {
                WhiteboardWidget widget = (WhiteboardWidget) toolbars.elementAt(i);
                if (widget.handleMouseDragged(e)) {
                    return true;
                }
            }
        }

        // A swapped-button client is turned away unless Ctrl, Alt and the swap all hold together.
        if (MesonApplet.leftButtonSwapped && isClient && !shouldChangeColor)
        {
            return false;
        }

        if (consumed)
            return false;

        // Reports the drag as handled only when the earlier press hit a button.
        return super.handled;
    }

    // Extended for mouse drags to work when outside the glCanvas
    @Override
    public boolean handleRelease(MouseEvent e, boolean consumed) {
        // Uses the same rules as handleDrag, except that Ctrl alone lets a swapped-button client
        // through.
        final MesonGLApplet applet=((GLRenderContext)super.whiteboard).applet;
        boolean isControlDown=(MesonGLApplet.SCREEN_CAST!=0 && (e.getModifiers() & InputEvent.CTRL_MASK)!=0) ? true : false;
        boolean shouldChangeColor=(isControlDown && (e.getModifiers() & InputEvent.ALT_MASK)!=0 && MesonApplet.leftButtonSwapped) ? true : false;
        final boolean isClient=applet.SCREEN_CAST==3;
        final boolean allowDrawing=isControlDown || !isClient;

        if (allowDrawing) {
            for (int i = 0; i < toolbars.size(); i++) {
                WhiteboardWidget widget = (WhiteboardWidget) toolbars.elementAt(i);
                if (widget.handleMouseReleased(e)) {
                    return true;
                }
            }
        }

        if (MesonApplet.leftButtonSwapped && isClient && !isControlDown)
        {
            return false;
        }

        // A consumed release returns before selectedButton and handled are cleared, so both stay
        // set for a later release.
        if (consumed)
            return false;

        //Exit whiteboard
        if (super.selectedButton == this.closeButton) {
            ((GLRenderContext)super.whiteboard).applet.setWhiteboardMode(false);
        }

        //Make sure button isn't drawn selected any more
        super.selectedButton = null;
        // Repaints so the cleared selection stops being drawn highlighted.
        super.whiteboard.repaint();

        // Reads and then clears the flag set by handlePress, so each press-and-release pair is
        // reported once.
        boolean handled = super.handled;
        super.handled = false;

        return handled;
    }

    //////////////////////////////////////////////
    // Mouse listener callbacks                 //
    //////////////////////////////////////////////

    //Ignore
    @Override
    public void mouseClicked(MouseEvent e) {
    }

    //Ignore
    @Override
    public void mouseEntered(MouseEvent e) {}

    //Ignore
    @Override
    public void mouseMoved(MouseEvent e) {}

    //Press mouse over a button
    @Override
    public void mousePressed(MouseEvent e) {
        // Direct listener events are never treated as consumed; each handler is followed by a
        // repaint whatever it returns.
        handlePress(e, false);

        super.whiteboard.repaint();
    }

    //Drag the mouse
    @Override
    public void mouseDragged(MouseEvent e) {
        // Runs the same drag rules as the shared event path, then repaints.
        handleDrag(e, false);

        super.whiteboard.repaint();
    }

    //Release the mouse over a button
    @Override
    public void mouseReleased(MouseEvent e) {
        // Runs the release rules, including exiting on close, then repaints.
        handleRelease(e, false);

        super.whiteboard.repaint();
    }

    //Ignore
    @Override
    public void mouseExited(MouseEvent e) {

    }
}
