/*
 * Connects script functions to QuickTime: movies play as AWT components inside an applet, and a
 * camera preview can be copied into a raster. Each movie is addressed by a key, and all of its
 * settings and Java objects live in blackboard globals named key plus a suffix, such as `.url`,
 * `.javaMovie` and `.javaCallback1`. Only one camera preview exists at a time, and its state is
 * held in this object's fields. `builtIn` opens the QuickTime session lazily and runs every
 * handler while holding `QTSession.terminationLock()`, the same lock the movie callbacks take.
 * Scripts must call `newMovie` before `layout` or `deleteMovie` on a key, and `cameraOn` before
 * `takePicture`; `destroy` turns the camera off.
 */
package com.brivorio.meson.quicktime;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.raster.MesonRaster;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.view.QTComponent;
import quicktime.app.view.QTFactory;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.clocks.ExtremesCallBack;
import quicktime.std.clocks.RateCallBack;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.media.DataRef;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.EndianOrder;
import quicktime.util.RawEncodedImage;

/**
 * Meson's Quicktime video and camera support.
 */
public final class QuicktimeGluon implements Gluon {

    /**
     * Static, so the session is opened once per class, not once per instance.
     */
    public static boolean qtInitialized = false;

    public void init(Blackboard blackboard) throws MesonException {
        this.blackboard = blackboard;
        blackboard.registerFunctionHandlers(new String[] {
            "Quicktime.newMovie",
            "Quicktime.layout",
            "Quicktime.deleteMovie",

            "Quicktime.cameraOn",
            "Quicktime.takePicture",
            "Quicktime.cameraOff",

        }, this);
        try {
            blackboard.load("Quicktime Gluon", getClass().getResourceAsStream("quicktime.txt"));
        } catch (IOException e) {
            throw new MesonException("Unable to load quicktime.txt");
        }
    }

    public void reinit(Blackboard blackboard) {
    }

    /**
     * Shutting down stops any live camera preview; errors are printed rather than thrown, so
     * teardown goes on.
     */
    public void destroy(Blackboard blackboard) {
        try {
            cameraOff();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restoring(Blackboard blackboard) {
    }

    public Object builtIn(Blackboard blackboard, String functionName) throws Exception {
        // Open the Quicktime session on first use
        if (!qtInitialized) {
            // The flag is set before the open is attempted, so a failed open is reported once and
            // never retried, and dispatch still continues below.
            qtInitialized = true;
            try {
                QTSession.open();
            } catch (QTException e) {
                System.err.println("Unable to initialize quicktime");
                e.printStackTrace();
            }
        }
        // Holding this lock keeps script calls and the `RateWatcher` and `ExtremesWatcher`
        // callbacks from running at the same time.
        synchronized (QTSession.terminationLock()) {
            if (functionName == "Quicktime.newMovie") {
                return newMovie(blackboard, (String) blackboard.getLocal("arg", String.class));
            } else if (functionName == "Quicktime.layout") {
                return layout(blackboard, (String) blackboard.getLocal("arg", String.class));
            } else if (functionName == "Quicktime.deleteMovie") {
                return deleteMovie(blackboard, (String) blackboard.getLocal("arg", String.class));
            } else if (functionName == "Quicktime.cameraOn") {
                return cameraOn(blackboard, (String) blackboard.getLocal("arg", String.class));
            } else if (functionName == "Quicktime.takePicture") {
                return takePicture(blackboard);
            } else if (functionName == "Quicktime.cameraOff") {
                return cameraOff();
            }
            // Unrecognised names do nothing and return an empty string.
            return "";
        }
    }

    private final String newMovie(Blackboard blackboard, String key) throws Exception {
        // The key's `.applet` global gives an applet name, and that name's `.javaApplet` global
        // holds the applet the movie is added to.
        String appletName = (String) blackboard.getGlobal(key+".applet", String.class);
        MesonApplet applet = (MesonApplet) blackboard.getGlobal(appletName+".javaApplet", MesonApplet.class);

        // Figure out the filename
        String baseSpec = (String) blackboard.getGlobal("Meson.documentBase", String.class);
        String fileSpec = (String) blackboard.getGlobal(key+".url", String.class);
        // `.url` is resolved against `Meson.documentBase`, so a relative name such as `clip.mov`
        // resolves next to the document.
        String file = new URL(new URL(baseSpec), fileSpec).toString();

        // Other attributes
        int showController = ("true" == blackboard.getGlobal(key+".showControls", String.class)) ? 1 : 0;
        boolean loop = ("true" == blackboard.getGlobal(key+".loop", String.class));
        // The `.volume` global must hold a `Double`; it is narrowed to a float for the controller.
        float volume = ((Double) blackboard.getGlobal(key+".volume", Double.class)).floatValue();

        if (file.startsWith("file:/") && !file.startsWith("file://")) {
            file = "file://"+file.substring(6);
        }
        if (System.getProperty("os.name").startsWith("Mac") && file.startsWith("file://") && !file.startsWith("file:///")) {
            file = "file:///"+file.substring(7);
        }

        // Open the movie
        DataRef dataRef = new DataRef(file);
        Movie movie = Movie.fromDataRef(dataRef, 1);
        movie.setPlayHints(256, 256);

        // Setup the controller
        MovieController controller = new MovieController(movie);
        // Looping and volume are set on the controller even when its controls are hidden.
        controller.setLooping(loop);
        controller.setVolume(volume);

        // Create the QT component
        QTComponent component;
        if (showController != 0) {
            component =  QTFactory.makeQTComponent(controller);
        } else {
            component = QTFactory.makeQTComponent(movie);
        }

        // Get the Java component
        applet.setLayout(null);
        applet.add(component.asComponent(), 0);
        Component awtComponent = component.asComponent();
        // Without controls, the AWT component is disabled so it does not respond to user input.
        if (showController == 0) {
            awtComponent.setEnabled(false);
        }

        // Watchers
        RateWatcher watcher = new RateWatcher(movie, blackboard, key);
        ExtremesWatcher watcher2 = new ExtremesWatcher(movie, controller, blackboard, key);

        // Set the global variables
        blackboard.setGlobal(key+".javaMovie", movie);
        blackboard.setGlobal(key+".javaMovieController", controller);
        blackboard.setGlobal(key+".javaQTComponent", component);
        blackboard.setGlobal(key+".javaCallback1", watcher);
        blackboard.setGlobal(key+".javaCallback2", watcher2);

        // Dimensions
        blackboard.setGlobal(key+".preferredWidth", new Double(awtComponent.getPreferredSize().width));
        blackboard.setGlobal(key+".preferredHeight", new Double(awtComponent.getPreferredSize().height));

        // Get the callbacks going
        watcher.callMeWhen();
        watcher2.callMeWhen();

        // Finally, layout the display
        layout(blackboard, key);

        return "";
    }

    /**
     * Negative x or y values are clamped to 0, and only a width or height of exactly -1 is
     * replaced by the preferred size. For example, width -1 with height 240 gives the preferred
     * width by 240.
     */
    private final String layout(Blackboard blackboard, String key) throws Exception {
        // Get the bounds
        int x = ((Double) blackboard.getGlobal(key+".x", Double.class)).intValue();
        int y = ((Double) blackboard.getGlobal(key+".y", Double.class)).intValue();
        int width = ((Double) blackboard.getGlobal(key+".width", Double.class)).intValue();
        int height = ((Double) blackboard.getGlobal(key+".height", Double.class)).intValue();
        int showControls = ("true" == blackboard.getGlobal(key+".showControls", String.class)) ? 1 : 0;
        Component component = ((QTComponent) blackboard.getGlobal(key+".javaQTComponent", QTComponent.class)).asComponent();

        // Position
        if (x < 0) {x = 0;};
        if (y < 0) {y = 0;};
        component.setLocation(x, y);

        // Size
        if (width == -1) {
            width = component.getPreferredSize().width;
        }
        if (height == -1) {
            height = component.getPreferredSize().height;
        }
        component.setSize(width, height);

        return "";
    }

    private final String deleteMovie(Blackboard blackboard, String key) {
        Movie movie = (Movie) blackboard.getGlobal(key+".javaMovie", Movie.class);
        // A key with no `.javaMovie` global is treated as already deleted.
        if (movie == null) {return "";};

        MesonApplet applet = (MesonApplet) blackboard.getGlobal(
            ((String) blackboard.getGlobal(key+".applet", String.class))+".javaApplet",
            MesonApplet.class
        );
        QTComponent component = (QTComponent) blackboard.getGlobal(key+".javaQTComponent", QTComponent.class);
        RateWatcher watcher = (RateWatcher) blackboard.getGlobal(key+".javaCallback1", RateWatcher.class);
        ExtremesWatcher watcher2 = (ExtremesWatcher) blackboard.getGlobal(key+".javaCallback2", ExtremesWatcher.class);

        // Clean up the callbacks
        watcher.cancelAndCleanup();
        watcher2.cancelAndCleanup();

        Component awtComponent = component.asComponent();
        awtComponent.setLocation(applet.getWidth()-1, applet.getHeight()-1);

        // Remove the component by having the applet invoke Container.remove via reflection
        try {
            // `Container.remove(Component)` is called through the applet's `invokeMethod`. A
            // failure there is only printed, and the globals below are still reset.
            Method removeMethod = Container.class.getMethod("remove", new Class[] {Component.class});
            applet.invokeMethod(removeMethod, applet, new Object[] {awtComponent});
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reset the global variables, just in case someone tries to access later
        blackboard.setGlobal(key+".javaMovie", "");
        blackboard.setGlobal(key+".javaMovieController", "");
        blackboard.setGlobal(key+".javaQTComponent", "");
        blackboard.setGlobal(key+".javaCallback1", "");
        blackboard.setGlobal(key+".javaCallback2", "");

        return "";
    }

    /**
     * Each time the callback fires, it queues `key.checkRate = "true"` for the script, then
     * cancels and re-arms itself so it fires again on the next event.
     */
    public class RateWatcher extends RateCallBack {

        public Movie movie;
        public Blackboard blackboard;
        public String checkRateKey;

        public RateWatcher(Movie movie, Blackboard blackboard, String movieKey)
            throws StdQTException, QTException
        {
            super(movie.getTimeBase(), 0, 0);
            this.movie = movie;
            this.blackboard = blackboard;
            checkRateKey = movieKey+".checkRate";
        }

        /**
         * A `StdQTException` is swallowed; if re-arming fails, the watcher stops firing without
         * any report.
         */
        public void execute() {
            synchronized (QTSession.terminationLock()) {
                try {
                    blackboard.queueAssignment(checkRateKey, "true");
                    cancel();
                    callMeWhen();
                } catch (StdQTException eek) {
                    // Ignored
                }
            }
        }

    }

    /**
     * Works like `RateWatcher`, but it only queues `checkRate` when the controller is not looping,
     * so a looping movie does not signal at the ends of its time base.
     */
    public class ExtremesWatcher extends ExtremesCallBack {

        public Movie movie;
        public MovieController controller;
        public Blackboard blackboard;
        public String checkRateKey;

        public ExtremesWatcher(Movie movie, MovieController controller, Blackboard blackboard, String movieKey)
            throws StdQTException, QTException
        {
            super(movie.getTimeBase(), 2);
            this.movie = movie;
            this.controller = controller;
            this.blackboard = blackboard;
            checkRateKey = movieKey+".checkRate";
        }

        public void execute() {
            synchronized (QTSession.terminationLock()) {
                try {
                    if (!controller.getLooping()) {
                        blackboard.queueAssignment(checkRateKey, "true");
                    }
                    cancel();
                    callMeWhen();
                } catch (StdQTException eek) {
                    // Ignored
                }
            }
        }

    }

    /**
     * State for the single camera preview. `previewName` is non-null exactly while a preview is
     * running; `cameraOn` sets these fields and `cameraOff` clears them.
     */
    public SequenceGrabber grabber;
    public QDGraphics previewGWorld;
    public SGVideoChannel videoChannel;
    public String previewName;
    public int previewWidth;
    public int previewHeight;
    /**
     * Set in `init`; the camera methods use their `Blackboard` parameter instead.
     */
    public Blackboard blackboard;

    private final String cameraOn(Blackboard blackboard, String key) throws Exception {

        // Turning on the camera for the key already previewing does nothing; any other key first
        // stops the current preview.
        if (key.equals(previewName)) {
            return "";
        }

        cameraOff();

        MesonRaster raster = (MesonRaster) blackboard.getGlobal(key+".javaRaster", MesonRaster.class);
        // The preview goes into the raster held in the key's `.javaRaster` global. It is forced to
        // 32 bits so that one int holds one pixel, as `takePicture` copies camera words straight
        // into it.
        if (raster == null) {return "";};
        raster.force32bit();
        raster.setReportNotSolid(true);

        int width = ((Double) blackboard.getGlobal(key+".width", Double.class)).intValue();
        int height = ((Double) blackboard.getGlobal(key+".height", Double.class)).intValue();
        QDRect bounds = new QDRect(width, height);

        QDGraphics cameraGWorld;
        // The offscreen world's pixel format depends on the host's native byte order.
        if (EndianOrder.isNativeLittleEndian()) {
            // 'BGRA' pixel format
            cameraGWorld = new QDGraphics(1111970369, bounds);
        } else {
            cameraGWorld = new QDGraphics(QDGraphics.kDefaultPixelFormat, bounds);
        }

        SequenceGrabber grabber = new SequenceGrabber();
        SGVideoChannel videoChannel = null;
        // If setup fails, the channel is disposed if it was created, and the grabber is released
        // in a finally block before the error is rethrown. Because `cameraOff` already ran,
        // `previewName` stays null.
        try {
            grabber.setGWorld(cameraGWorld, null);

            videoChannel = new SGVideoChannel(grabber);
            videoChannel.setBounds(bounds);
            // Preview usage
            videoChannel.setUsage(2);

            grabber.prepare(true, false);
            grabber.startPreview();
            grabber.idle();
        } catch (Exception e) {
            try {
                if (videoChannel != null) {
                    grabber.disposeChannel(videoChannel);
                }
            } finally {
                grabber.release();
            }
            throw e;
        }

        // Fields are set only after the preview has started, so a failed start leaves no
        // half-built state behind.
        previewName = key;
        previewWidth = width;
        previewHeight = height;
        this.grabber = grabber;
        previewGWorld = cameraGWorld;
        this.videoChannel = videoChannel;

        return "";
    }

    private final String cameraOff() throws Exception {

        // Nothing happens when no preview is active; otherwise the grabber and channel are shut
        // down and every camera field is cleared.
        if (previewName == null) {
            return "";
        }

        grabber.stop();
        grabber.release();
        grabber.disposeChannel(videoChannel);

        previewName = null;
        grabber = null;
        previewGWorld = null;
        videoChannel = null;

        return "";
    }

    private final String takePicture(Blackboard blackboard) throws Exception {
        // No copy is made when no preview is running, the raster is gone, or the raster size
        // differs from the size given at `cameraOn`.
        if (previewName == null) {
            return "";
        }

        // Grab the current raster
        MesonRaster raster = (MesonRaster) blackboard.getGlobal(previewName+".javaRaster", MesonRaster.class);
        if (raster == null) {return "";};

        Dimension size = new Dimension();
        raster.getSize(size);
        int width = size.width;
        int height = size.height;
        if (width != previewWidth || height != previewHeight) {
            return "";
        }

        // Copy the camera content into the local raster, skipping any row padding
        RawEncodedImage pixels =  previewGWorld.getPixMap().getPixelData();
        // Padding is counted in ints: row bytes minus four bytes per pixel, divided by 4. For
        // example, width 321 with 1296 row bytes gives (1296-1284)/4 = 3, so `paddedWidth` is 324.
        int padding = (pixels.getRowBytes() - (width << 2)) / 4;
        int paddedWidth = width + padding;
        // Idling the grabber just before the copy gives it a chance to refresh the preview world.
        grabber.idle();
        if (padding == 0) {
            int[] rasterPixels = raster.getPixels();
            // Unpadded rows line up with the raster's rows, so the raster's whole pixel array is
            // filled in one copy.
            pixels.copyToArray(0, rasterPixels, 0, rasterPixels.length);
        } else {
            // Padded rows are first copied whole into a scratch array, then only the first `width`
            // ints of each row go into the raster.
            int[] cameraPixels = new int[paddedWidth * height];
            pixels.copyToArray(0, cameraPixels, 0, cameraPixels.length);
            int[] rasterPixels = raster.getPixels();
            for (int y = 0; y < height; y++) {
                int paddedIndex = y * paddedWidth;
                int index = y * width;
                for (int x = 0; x < width; x++) {
                    rasterPixels[index+x] = cameraPixels[paddedIndex+x];
                }
            }
        }
        // The script's `.repaint` function for the preview key is invoked so the updated raster is
        // drawn.
        blackboard.invoke(previewName+".repaint", "");

        return "";
    }

}
