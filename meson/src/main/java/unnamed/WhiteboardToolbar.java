package unnamed;

import com.brivorio.meson.Console;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.gl.MesonGLWhiteboard;
import com.brivorio.meson.gl.MesonGLWhiteboard.ImageButton;
import com.brivorio.meson.gl.remote.MesonGLHTTPServer;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.media.opengl.GL2;

public class WhiteboardToolbar implements MouseListener {
   
    public static boolean disabledByDefault = false;
    public static boolean enabledByDefault = true;

    /**
     * The offset from the top, in pixels
     */
    static public float baseOffset = 0;

    /**
     * The spacing between buttons, in pixels
     */
    static public float spacing = 10;

    /**
     * A real time scale value
     */
    static public float scale = 1.0f;

    //////////////////////////////
    // public members
    //////////////////////////////
    public long delayMillis = 180;

    /**
     * The whiteboard we are tied into
     */
    public MesonGLWhiteboard whiteboard;

    /**
     * The zoom-in button; shown when unzoomed
     */
    private ImageButton zoomInButton;

    /**
     * The zoom-out button; shown when zoomed
     */
    private ImageButton zoomOutButton;

    /**
     * Pointer drawing mode button
     */
    private ImageButton pointerButton;

    /**
     * Highlight drawing mode button
     */
    private ImageButton highlightButton;

    /**
     * Red draw mode button
     */
    private ImageButton redButton;

    /**
     * Blue draw mode button
     */
    private ImageButton blueButton;

    /**
     * Yellow draw mode button
     */
    private ImageButton yellowButton;

    /**
     * Reset button
     */
    private ImageButton resetButton;

    /**
     * Whiteboard button
     */
    private ImageButton whiteboardButton;

    /**
     * A vector of all the buttons
     */
    public Vector buttons;

    /**
     * Whether or not the toolbar is active
     */
    public boolean active = true;

    /**
     * Whether or not the toolbar handled a press, drag, or release
     */
    public boolean handled;

    /**
     * The active toggle-button
     */
    public ImageButton activeTool;
    public ImageButton selectedButton;
    /**
     * The on-top window we're drawing on, if any
     */
    public static ToolbarWindow overlayWindow;
    /**
     * The canvas on the overlay
     */
    public static Canvas canvas;

    /**
     * This is set only when this instance creates the overlay window.
     */
    public static WhiteboardToolbar instance;
    public static boolean listenerAttached;

    public static Image backBuffer;

    /**
     * Constructor
     */
    public WhiteboardToolbar(MesonGLWhiteboard whiteboard, int frameRate) {

        // save off the pointer to the whiteboard
        this.whiteboard = whiteboard;

        // create the buttons vector
        buttons = new Vector();
        this.frameRate = frameRate;

        // The overlay window is used only at 60 or more frames per second and outside
        // screencasting. screenCasting is already set here because field initializers run before
        // the constructor body.
        if (frameRate >= 60 && !screenCasting) {
            // go windowed
            if (overlayWindow == null) {
                // create a new window
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                GraphicsDevice device = ge.getScreenDevices()[0];
                GraphicsConfiguration[] gc = device.getConfigurations();

                overlayWindow = new ToolbarWindow(null, gc[0]);
                width = ((GLRenderContext) whiteboard).applet.getWidth();
                // The overlay height is taken from frameRate, so on this path it is at least 60
                // pixels.
                height = frameRate;
                overlayWindow.setBounds(0, 0, width, height);
                canvas = new Canvas();
                overlayWindow.add(canvas, BorderLayout.CENTER);
                overlayWindow.validate();
                overlayWindow.setVisible(true);
                canvas.addMouseListener(this);
                canvas.setBackground(Color.black);
                instance = this;
                listenerAttached = true;
                // The buttons get no GL context here because the windowed path paints them through
                // AWT with paintAwt.
                createButtons(null);
                // The back buffer is made only after the canvas is in a visible window, because
                // AWT's createImage returns null for a component that is not yet displayable.
                backBuffer = canvas.createImage(width, height);
                Graphics gg = backBuffer.getGraphics();
                gg.setColor(Color.black);
                gg.fillRect(0, 0, width, height);
            } else {
                createButtons(null);
                width = instance.width;
                height = instance.height;
            }
        } else {
            createButtons(whiteboard.getGL());
            // Leaving windowed mode disposes the shared static overlay, even if another toolbar
            // instance created it.
            if (overlayWindow != null) {
                overlayWindow.hide();
                overlayWindow.dispose();
                overlayWindow = null;
                canvas = null;
                backBuffer = null;
            }
        }

    }

    /**
     * Returns null until clickButtonByName has run.
     */
    public MesonGLHTTPServer.Session getRequest() {
        return request;
    }

    private void createButtons(GL2 gl) {
        // add the zoom-in button
        zoomInButton = new ImageButton(gl).loadTextures("icon_zoomin");
        // Slot 0 is reserved for the zoom button. The zoom-out button is created but not added,
        // and it swaps with zoom-in in this slot. appendState and drawButtons both rely on index 0
        // being the zoom slot.
        buttons.add(zoomInButton);

        // add the zoom-out button
        zoomOutButton = new ImageButton(gl).loadTextures("icon_zoomout");

        // pointer
        pointerButton = new ImageButton(gl).
                loadTextures("icon_pointer");
        buttons.add(pointerButton);

        // highlight
        highlightButton = new ImageButton(gl).
                loadTextures("icon_highlight");
        buttons.add(highlightButton);

        // red
        redButton = new ImageButton(gl).
                loadTextures("icon_red");
        buttons.add(redButton);

        // blue
        blueButton = new ImageButton(gl).
                loadTextures("icon_blue");
        buttons.add(blueButton);

        // yellow
        yellowButton = new ImageButton(gl).
                loadTextures("icon_yellow");
        buttons.add(yellowButton);

        if (MesonGLApplet.ENABLE_WHITEBOARD_MODE) {

            // whiteboard mode
            whiteboardButton = new ImageButton(gl).
                    loadTextures("icon_whiteboard");
            buttons.add(whiteboardButton);
        }

        // reset
        resetButton = new ImageButton(gl).
                loadTextures("icon_reset");
        // Reset is always added last, so it is the rightmost button. The whiteboard button sits
        // before it only when whiteboard mode is enabled.
        buttons.add(resetButton);

    }

    /**
     * Called when the selected tool is cancelled
     */
    public void resetTools() {

        // turn off all the buttons
        whiteboard.reset();

        // reset the overlay if any
        if (whiteboard.getOverlay() != null) {
            // The projection goes back to unzoomed content, then to the full frame.
            whiteboard.getOverlay().resetProjection();
            whiteboard.getOverlay().resetCaptureState();
        }

        // flip to the zoom-in button
        buttons.removeElementAt(0);
        // Slot 0 goes back to zoom-in without calling zoomOut on the overlay; resetView covers the
        // overlay.
        buttons.add(0, zoomInButton);

        // no active tool
        activeTool = null;
        // selectedButton is cleared here, so callers that want a highlight must set it afterwards.
        selectedButton = null;
    }

    public void clearCanvas() {
        if (canvas != null) {
            Graphics g = canvas.getGraphics();
            g.setColor(Color.black);
            g.fillRect(0, 0, width, height);
        }
    }

    /**
     * Called to consume a click event
     */
    public boolean consumeClick() {

        // grab the click boolean
        boolean result = clickPending;

        // turn off the click
        clickPending = false;

        // return the click result
        return result;
    }

    /**
     * Appends a string showing all of the states of the buttons
     */
    public void appendState(StringBuffer b) {

        // get the first button (could be either zoom-in or zoom-out)
        ImageButton tempButton = (ImageButton) buttons.elementAt(0);

        // if it's zoom-in
        if (tempButton == zoomInButton) {

            // append it off
            b.append("<icon_zoomin>off</icon_zoomin> ");
        } else {

            // append it on
            b.append("<icon_zoomin>on</icon_zoomin> ");
        }

        // run through the buttons
        for (int i = 1; i < buttons.size(); i++) {

            // get a temp button
            tempButton = (ImageButton) buttons.elementAt(i);

            // save off the name start
            b.append("<");
            // Buttons after slot 0 are reported by their own name, on only when they are the
            // active tool. Example: "<icon_red>on</icon_red> ".
            b.append(tempButton.name);
            b.append(">");

            // if it's active
            if (tempButton == activeTool) {

                // turn it on
                b.append("on");
            } else {

                // turn it off
                b.append("off");
            }

            // append the name close
            b.append("</");
            b.append(tempButton.name);
            b.append("> ");
        }
    }

    public void drawButton(ImageButton b, int texId, float x, float y, float z, float scale, int reverse) {
        b.drawGL(texId, x, y, z, scale, reverse);
    }

    public int frameRate;
    public int width, height;
    public long lastClickTime;
    /**
     * Fixed at construction, so the render path chosen in the constructor and in render() stays
     * the same for this instance.
     */
    private boolean screenCasting = Console.screencastPort > 0;

    public void render(int width, int height) {

        if (frameRate >= 60 && !screenCasting) {
            // go windowed
            if (backBuffer == null) {
                return;
            }
            Graphics bg = backBuffer.getGraphics();
            this.drawButtons(bg, this.width, this.height);
            bg.dispose();
            // The windowed path ignores the arguments and draws at the overlay's own size, then
            // copies the back buffer to the canvas in one step.
            Graphics cg = canvas.getGraphics();
            cg.drawImage(backBuffer, 0, 0, this.width, this.height, null);
            cg.dispose();
        } else {

            // The GL path uses the caller's size. The height is passed on to drawGLScaled.
            this.drawButtons(null,width,height);
        }

    }

    /**
     * Draws the buttons
     */
    private void drawButtons(Graphics g,int w, int h) {

        // check our listener
        if (overlayWindow != null && !listenerAttached) {
            // listenerAttached is static, so clearing it anywhere makes the next draw reattach
            // this instance to the shared canvas.
            canvas.addMouseListener(this);
            listenerAttached = true;
        }
        // setup our positions
        float y = baseOffset + (zoomInButton.height * scale) / 2;
        // Integer division halves the button count. With 7 buttons, width 64, scale 1 and spacing
        // 10, the start is w/2 - 3*74 = w/2 - 222. All slots are spaced by the zoom-in button's
        // size, so every button should share that width.
        float x = w / 2 -
                (buttons.size() / 2 * ((zoomInButton.width * scale) + spacing));

        // run through the buttons
        for (int i = 0; i < buttons.size(); i++) {

            // skip the zoom button when presenting without a secondary monitor
            if (!MesonGLApplet.HAS_SECONDARY_MONITOR &&
                (MesonGLApplet.SCREEN_CAST == 4 ||
                 MesonGLApplet.FORCE_PRESENTATION_TOOLS ||
                 whiteboard.getApplet().isJointSession()) && i == 0) {
                // A skipped zoom slot still advances x, so the other buttons keep the same
                // positions they have when it is shown.
                x += (zoomInButton.width * scale) + spacing;
                continue;
            }

            // get a temp button
            ImageButton tempButton = (ImageButton) buttons.elementAt(i);

            // figure out our rotation
            double rotation = 0;

            // get the current scale
            float gscale = scale;

            // see if this one is selected
            boolean selected = (tempButton == activeTool || tempButton == selectedButton);
            if (g == null) {

                // A null Graphics selects GL drawing; otherwise the button is painted through AWT.
                tempButton.drawGLScaled(h, x, y, (float) rotation, 1, gscale, (selected) ? 1 : 0);
            } else {

                tempButton.paintAwt(g, x, y, (float) rotation, 1, gscale, activeTool == tempButton, (selected) ? 1 : 0);
            }
            // offset to the next one
            x += (zoomInButton.width * scale) + spacing;
        }

        // if there is an active tool, draw the properties

        if (activeTool != null) whiteboard.repaint();
    }

    private MesonGLHTTPServer.Session request;

    /**
     * Simulate a hit when a click registers
     *
     * @param name the name of the button clicked
     */
    public void clickButtonByName(String name, MesonGLHTTPServer.Session session) {

        // Kept so that getRequest can hand the session of the last simulated click to later code.
        request = session;

        int offset = 0;
        int count = 0;

        // run through our buttons
        for (int i = 0; i < buttons.size(); i++) {

            // get a temp button
            ImageButton tempButton = (ImageButton) buttons.elementAt(i);

            // Unnamed buttons are skipped before the name is used.
            if (tempButton.name == null) {
                continue;
            }
            // see if the names match
            boolean matches = tempButton.name.equals(name);

            // With screencasting active, a zoom-in request toggles the projector zoom and returns
            // at the first named button, before any match is made.
            if (whiteboard.getApplet().getScreenCastHandler().isBusy() && name.equals("icon_zoomin")) {
                ((GLRenderContext)whiteboard).applet.getProjector().onPresenterStateChanged(session);
                return;
            }

            if (!whiteboard.getApplet().getScreenCastHandler().isBusy() && name.equals("icon_zoomin")) {
                // The first seven characters of "icon_zoomin" are "icon_zo", so any button whose
                // name starts that way matches. This lets the zoom slot answer whichever icon it
                // currently shows.
                matches = tempButton.name.substring(0, 7).equals(name.substring(0, 7));
            }

            // if it is a match
            if (matches) {

                // simulate a click event
                int x = (int) tempButton.getX();
                // The synthetic press lands 20 pixels right of and below the button's position. It
                // registers only if half the scaled size plus 3 reaches 20, which means a scaled
                // size of at least 34.
                x += 20;
                int y = (int) tempButton.getY();
                y += 20;
                MouseEvent press = new MouseEvent(overlayWindow != null ? canvas : ((GLRenderContext) whiteboard).applet, MouseEvent.MOUSE_PRESSED,
                        System.currentTimeMillis(), 10, x, y, 1, false);
                // While an overlay window exists, the press is sourced from the overlay canvas so
                // that handlePress accepts it.
                handlePress(press, false);
                MouseEvent release = new MouseEvent(((GLRenderContext) whiteboard).applet, MouseEvent.MOUSE_RELEASED,
                        System.currentTimeMillis(), 10, x, y, 1, false);
                handleRelease(release, false);

                // all done
                return;
            }
        }
    }

    /**
     * handled is cleared first, so an early return leaves handleDrag and isHandled reporting false
     * for this press.
     */
    public boolean handlePress(MouseEvent e, boolean consumed) {

        // default to handled=false
        handled = false;

        // skip if we're already consumed
        if (consumed) return false;

        // only handle this is we're on the canvas
        if (overlayWindow != null && e.getComponent() != canvas) return false;

        // get our coordinates
        int x = e.getX();
        int y = e.getY();

        // run through our buttons
        for (int i = 0; i < buttons.size(); i++) {

            // get a temp button
            ImageButton tempButton = (ImageButton) buttons.elementAt(i);

            // A button still positioned at (0,0) is ignored, so it can never be hit.
            if (tempButton.getX() == 0 && tempButton.getY() == 0) {
                continue;
            }

            // calculate the bounds of this button
            float deltaX = Math.abs(x - tempButton.getX());
            float deltaY = Math.abs(y - tempButton.getY());

            // and see if the click is within the bounds
            if (deltaX <= (tempButton.width * tempButton.scale * scale) / 2 + 3 &&
                deltaY <= ((tempButton.height * tempButton.scale * scale) / 2) + 3) {

                /*
                 * Try to figure out the state changes
                 */

                // if we're dealing with pointer mode
                if (tempButton == pointerButton) {

                    // and the state is already set for that mode
                    if (activeTool == pointerButton) {

                        // clear the mode
                        whiteboard.reset();

                        // clear the active tool
                        activeTool = null;
                    } else {

                        // set the pointer mode
                        whiteboard.setMode(5);

                        // save the pointer mode
                        activeTool = pointerButton;
                    }
                }

                // try highlight mode
                else if (tempButton == highlightButton) {

                    // is it active
                    if (activeTool == highlightButton) {

                        // clear the mode
                        whiteboard.reset();

                        // clear the active tool
                        activeTool = null;
                    } else {

                        // set the highlight mode
                        whiteboard.setMode(3);

                        // set the active tool
                        activeTool = highlightButton;
                    }
                }

                // try reset
                else if (tempButton == resetButton) {

                    // reset the state
                    resetTools();
                    // This must come after resetTools, which clears selectedButton. It keeps reset
                    // highlighted until the release clears it.
                    selectedButton = resetButton;
                }

                // try whiteboard mode
                else if (tempButton == whiteboardButton) {

                    // Whiteboard mode itself is switched on only at release, in clearSelection.
                    selectedButton = whiteboardButton;

                }


                // try zooming
                else if (tempButton == zoomInButton) {

                    // show zoom-out
                    showZoomOut();
                } else if (tempButton == zoomOutButton) {

                    // show zoom-in
                    showZoomIn();
                }

                // try red mode
                else if (tempButton == redButton) {

                    // is it active
                    if (activeTool == redButton) {

                        // clear the mode
                        whiteboard.reset();

                        // clear the active tool
                        activeTool = null;
                    } else {

                        // set color red
                        whiteboard.setColor(WhiteboardToolbox.redColor[0],
                                WhiteboardToolbox.redColor[1],
                                WhiteboardToolbox.redColor[2],
                                1.0f);

                        // set draw mode
                        whiteboard.setMode(1);

                        // set the active tool
                        activeTool = redButton;
                    }
                }

                // try blue mode
                else if (tempButton == blueButton) {

                    // is it active
                    if (activeTool == blueButton) {

                        // clear the mode
                        whiteboard.reset();

                        // clear the active tool
                        activeTool = null;
                    } else {

                        // set color blue
                        whiteboard.setColor(WhiteboardToolbox.blueColor[0],
                                WhiteboardToolbox.blueColor[1],
                                WhiteboardToolbox.blueColor[2],
                                1.0f);

                        // set draw mode
                        whiteboard.setMode(1);

                        // set the active tool
                        activeTool = blueButton;
                    }
                }

                // try yellow mode
                else if (tempButton == yellowButton) {

                    // is it active
                    if (activeTool == yellowButton) {

                        // clear the mode
                        whiteboard.reset();

                        // clear the active tool
                        activeTool = null;
                    } else {

                        // set color yellow
                        whiteboard.setColor(WhiteboardToolbox.yellowColor[0],
                                WhiteboardToolbox.yellowColor[1],
                                WhiteboardToolbox.yellowColor[2],
                                1.0f);

                        // set draw mode
                        whiteboard.setMode(1);

                        // set the active tool
                        activeTool = yellowButton;
                    }
                }

                // ok, we handled this
                handled = true;

                // A press with Ctrl held counts as handled but queues no click, unless
                // ignoreModifiers is set. consumeClick reports the queued click once.
                if ((e.getModifiers() & MouseEvent.CTRL_MASK) == 0 || ignoreModifiers) {
                    clickPending = true;
                }
                lastClickTime = System.currentTimeMillis();
                return true;
            }
        }

        // if we got here, we didn't handle it
        handled = false;

        // return handled
        return false;
    }

    // temporary click flag
    public boolean clickPending;

    public static boolean ignoreModifiers = false;

    /**
     * Show the zoom-out button
     */
    public void showZoomOut() {

        // if the zoom out button is already visible
        if (buttons.contains(zoomOutButton)) return;

        // flip to it
        zoomOutButton.setOn(false);
        // The guard above keeps a repeat press from touching slot 0 twice. selectZoomOut itself
        // replaces slot 0 unconditionally, so the list must not be empty.
        selectZoomOut(true);
    }

    /**
     * Shows the zoom out button
     */
    public void selectZoomOut(boolean saveState) {

        // flip to the zoom-out button
        buttons.removeElementAt(0);


        // With saveState false, only the icon flips and the overlay zoom is left as it is.
        buttons.add(0, zoomOutButton);

        // zoom in on the overlay if we have one
        if (whiteboard.getOverlay() != null && saveState) whiteboard.getOverlay().layoutFrame(false);

        selectedButton = zoomOutButton;
    }

    /**
     * Show the zoom-in button
     */
    public void showZoomIn() {

        // if the zoom in button is already visible
        if (buttons.contains(zoomInButton)) return;

        // flip to it
        zoomInButton.setOn(false);
        selectZoomIn(true);
    }

    /**
     * Shows the zoom in button
     */
    public void selectZoomIn(boolean saveState) {

        // flip to the zoom-in button
        buttons.removeElementAt(0);

        // With saveState false, only the icon flips and the overlay zoom is left as it is.
        buttons.add(0, zoomInButton);

        // zoom out on the overlay if we have one
        if (whiteboard.getOverlay() != null && saveState) whiteboard.getOverlay().layoutFrame(true);

        selectedButton = zoomInButton;
    }

    /**
     * Clears the selected button, as well as cancelling certain activity
     */
    public void clearSelection() {

        // Whiteboard mode is entered on the release that follows the press, not on the press
        // itself.
        if (whiteboardButton != null && selectedButton == whiteboardButton) {
            whiteboard.setWhiteboardMode(true);
        }
        // clear the selection
        selectedButton = null;
    }

    /**
     * Called to determine if the event was absorbed
     */
    public boolean isHandled() {
        // This reflects the most recent press only; drag and release do not change it.
        return handled;
    }

    /**
     * Handle the drag event
     */
    public boolean handleDrag(MouseEvent e, boolean consumed) {

        // skip if we're already consumed
        if (consumed) return false;

        // return if we handled it or not
        return handled;
    }

    /**
     * Handle the release
     */
    public boolean handleRelease(MouseEvent e, boolean consumed) {

        // skip if we're already consumed
        if (consumed) return false;

        // clear the selection
        clearSelection();

        // repaint
        whiteboard.repaint();

        // all done
        return handled;
    }

    /**
     * Nothing
     */
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Nothing
     */
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Nothing
     */
    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Just call through
     */
    public void mousePressed(MouseEvent e) {

        // handle the press
        handlePress(e, false);
        // The whiteboard is repainted after every overlay mouse event, whether or not the toolbar
        // handled it.
        whiteboard.repaint();
    }

    /**
     * Just call through
     */
    public void mouseDragged(MouseEvent e) {

        // handle the drag
        handleDrag(e, false);
        whiteboard.repaint();
    }

    /**
     * Just call through
     */
    public void mouseReleased(MouseEvent e) {

        // handle the release
        handleRelease(e, false);
        whiteboard.repaint();
    }

    /**
     * Nothing
     */
    public void mouseExited(MouseEvent e) {
    }

    //////////////////////////
    // Inner classes
    //////////////////////////
    class ToolbarWindow extends Window {

        public ToolbarWindow(Window owner, GraphicsConfiguration gc) {
            super(owner, gc);
        }

        @Override
        public void paint(Graphics g) {
            // AWT paint is routed to render, which ignores the given Graphics and draws on the
            // canvas and back buffer instead.
            WhiteboardToolbar.this.render(WhiteboardToolbar.this.width, WhiteboardToolbar.this.height);
        }

        @Override
        public void update(Graphics g) {
            // update is overridden so AWT does not clear the window before render repaints it.
            WhiteboardToolbar.this.render(WhiteboardToolbar.this.width, WhiteboardToolbar.this.height);
        }
    }
}
