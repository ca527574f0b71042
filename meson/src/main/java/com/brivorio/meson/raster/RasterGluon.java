/*
 * Connects the scripting blackboard to raster imaging. It registers script-callable functions,
 * merges its own script resource into the blackboard, and runs two background threads from one
 * Runnable. The loader thread opens a URL for each "Data" instance and reads entries from it, and
 * the decoder thread calls decodeNextImage on the resulting streams while the applet is idle. Both
 * threads coordinate through the blackboard's monitor using hold and parked flags, so that
 * closeAllDataStreams can stop them before resetting streams, and a permit counter caps how many
 * streams are open at once. builtIn dispatches script calls such as the per-frame animation tick,
 * and static helpers supply rounding, a small random generator, reflectively loaded embedded fonts
 * and a reversible byte shuffle.
 */
package com.brivorio.meson.raster;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastHashtable;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonException;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.text.NumberFormat;
import java.util.zip.CRC32;

/**
 * Serves as the Runnable body for both worker threads and as the Gluon that receives lifecycle
 * calls (init, reinit, destroy, restoring) and script function dispatch through builtIn.
 */
public final class RasterGluon implements Runnable, Gluon {

    /**
     * The blackboard holds all per-instance state as global slots and is also the monitor that
     * both threads wait on and notify through.
     */
    private Blackboard blackboard;
    /**
     * run compares these fields with Thread.currentThread() to pick its role, so replacing or
     * nulling a field makes the matching thread leave its loop.
     */
    private Thread loaderThread;
    private Thread decoderThread;
    /**
     * A single instance is reused by every formatFloat call, which reconfigures its digit and
     * grouping settings before each format.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();

    // Shared offscreen image and its graphics context.
    private Image image;
    /**
     * Created, disposed and replaced together with image inside getGraphics.
     */
    private Graphics graphics;

    // Data loading throttle mechanism
    private boolean loaderHold;
    /**
     * Hold flags are requests made by closeAllDataStreams. A parked flag is set by a worker thread
     * once it has stopped inside its wait loop, and the thread notifies so the requester can see
     * it. Parked is cleared only after the thread has woken and left the monitor.
     */
    private boolean loaderParked;
    private boolean decoderHold;
    private boolean decoderParked;
    /**
     * Limits how many data streams may be open at once: 2 on Java versions starting with "1.1",
     * otherwise 16. loadData takes a permit before opening a URL and gives it back when the stream
     * closes or loading fails.
     */
    private int permits = System.getProperty("java.version").startsWith("1.1") ? 2 : 16;
    /**
     * Never blocks. When no permit is left it returns false, and loadData simply tries that
     * instance again on a later loader pass.
     */
    private final synchronized boolean acquirePermit() {
        if (permits == 0) {
            return false;
        } else {
            permits--;
            return true;
        }
    }
    /**
     * Adds one back with no upper bound, so each release must match an earlier successful acquire.
     */
    private final synchronized void releasePermit() {
        permits++;
    }

    /**
     * Pauses the worker threads, closes every open stream by flagging it for reset, then lets the
     * threads resume. Calling loadData once with reset "true" skips readNextEntry, so more stays
     * false and the stream is closed, marked _CLOSED and its permit released. On a later pass the
     * loader finds _CLOSED together with reset "true", puts the instance back to _NEW and clears
     * its files.
     */
    public void closeAllDataStreams() {
        try {
            synchronized(blackboard) {
                // When the loader itself is the caller it cannot also park, so only the decoder is
                // asked to stop.
                if (loaderThread == Thread.currentThread()) {
                    // The loader is being asked to reset all the streams.
                    // The decoder will be in the middle of decoding one, so we
                    // can't restart the loader until the decoder has also exited.
                    decoderHold = true;
                    blackboard.notifyAll();
                    // The timed wait rechecks isDead every second even if no notify arrives, so a
                    // dying blackboard cannot leave this caller stuck.
                    while (!blackboard.isDead() && !decoderParked) {
                        blackboard.wait(1000);
                    }
                } else {
                    // The decoder is being asked to reset all the streams
                    // The loader will currently be sleeping.  We still need to
                    // let it finish it's loop, or it'll keep trying to
                    // access the streams we're trying to reset.  So we first
                    // wait until it finished, then reset ourselves.
                    decoderHold = true;
                    loaderHold = true;
                    blackboard.notifyAll();
                    // Called from any other thread, both workers must be parked, because the
                    // loader would otherwise keep reading the streams being reset.
                    while (!blackboard.isDead() && (!loaderParked || !decoderParked)) {
                        blackboard.wait(1000);
                    }
                }
            }

            // Now, we can reset all the streams (if there are any yet!)
            // In fact, the Data instances might not have been entered into
            // the blackboard yet.
            FastVector dataInstances = blackboard.getInstances("Data");
            // getInstances returns null before any Data instance exists; in that case the holds
            // set above are never cleared here.
            if (dataInstances == null) {
                return;
            }
            for (int i=0; i < dataInstances.size(); i++) {
                String dataInstance = (String)dataInstances.get(i);
                String s = (String)blackboard.getGlobal(dataInstance + ".state", String.class);
                // Only _OPEN streams are touched; instances in _NEW, _CLOSED or _FAILED are left
                // as they are.
                if (s == "_OPEN") {
                    // Flip the bit causing the stream to reset, all the parsed
                    // stuff to be discarded.
                    blackboard.setGlobal(dataInstance + ".reset", "true");
                    // Close the stream now
                    loadData(dataInstance);
                }
            }
            // Clearing both holds and notifying wakes threads blocked in their untimed wait()
            // loops in run.
            synchronized(blackboard) {
                decoderHold = false;
                loaderHold = false;
                blackboard.notifyAll();
            }
        } catch (InterruptedException ex) {
            // bail
        }
    }

    /**
     * Both threads run this same method. The loader thread loops in the first while and finds the
     * second condition false, while the decoder thread skips the first loop entirely because
     * loaderThread is not the current thread.
     */
    public void run() {
        try {
            // Two completely different threads depending on how this one was launched

            while (loaderThread == Thread.currentThread() && !blackboard.isDead()) {
                // Parking happens at the top of a pass, so a hold request takes effect only after
                // the current pass over all instances has finished.
                if (loaderHold) {
                    synchronized(blackboard) {
                        loaderParked = true;
                        blackboard.notifyAll();
                        // The loop also ends if this thread has been replaced or the blackboard
                        // has died, not only when the hold is cleared.
                        while (loaderHold && loaderThread == Thread.currentThread() && !blackboard.isDead()) {
                            blackboard.wait();
                        }
                    }
                    loaderParked = false;
                }

                // Becomes false when loadData handled an open stream this pass, so busy streams
                // are read back to back without sleeping.
                boolean nothingToLoad = true;
                // Let's try to load some data
                FastVector dataInstances = blackboard.getInstances("Data");
                if (dataInstances != null) {
                    for (int i=0; i < dataInstances.size(); i++) {
                        String dataInstance = (String)dataInstances.get(i);
                        // An instance whose ".stall" slot is "true" is skipped by the loader, and
                        // also by the decoder below.
                        String s = (String)blackboard.getGlobal(dataInstance + ".stall", String.class);
                        if (s != "true" && loadData(dataInstance)) {
                            nothingToLoad = false;
                        }
                    }
                }

                // When no instance had work, the loader waits up to 250 ms, and a notifyAll on the
                // blackboard can end that wait early.
                if (nothingToLoad) {
                    synchronized(blackboard) {
                        blackboard.wait(250);
                    }
                }
            }

            while (decoderThread == Thread.currentThread() && !blackboard.isDead()) {
                // While the applet is busy the decoder polls every 50 ms, but a pending hold is
                // handled first so closeAllDataStreams never waits on a busy applet.
                if (!MesonApplet.appletIsIdle() && !decoderHold) {
                    Thread.sleep(50);
                    continue;
                } else if (decoderHold) {
                    synchronized(blackboard) {
                        decoderParked = true;
                        blackboard.notifyAll();
                        while (decoderHold && decoderThread == Thread.currentThread() && !blackboard.isDead()) {
                            blackboard.wait();
                        }
                    }
                    decoderParked = false;
                }

                // decodeNextImage returning true means an image was decoded, so the next pass
                // follows at once.
                boolean nothingToLoad = true;
                // Let's try to decode some data
                FastVector dataInstances = blackboard.getInstances("Data");
                if (dataInstances != null) {
                    for (int i=0; i < dataInstances.size(); i++) {
                        String dataInstance = (String)dataInstances.get(i);
                        String s = (String)blackboard.getGlobal(dataInstance + ".stall", String.class);
                        if (s != "true") {
                            String streamSlot = dataInstance + ".stream";
                            MesonInputStream stream = (MesonInputStream)blackboard.getGlobal(streamSlot, MesonInputStream.class);
                            // The stream slot is empty until loadData has opened the instance, so
                            // unopened instances are skipped.
                            if (stream != null && stream.decodeNextImage()) {
                                nothingToLoad = false;
                            }
                        }
                    }
                }

                // An idle decoder pass waits up to one second, which is longer than the loader's
                // 250 ms.
                if (nothingToLoad) {
                    synchronized(blackboard) {
                        blackboard.wait(1000);
                    }
                }
            }
        } catch (InterruptedException ex) {
            // bail
        }
    }

    private long startMillis = System.currentTimeMillis();
    private long idleMillis = 0;


    /**
     * Runs one step of a per-instance state machine. _NEW with a URL opens the stream and becomes
     * _OPEN, each _OPEN call reads one entry, and at the end of data or on reset the stream
     * becomes _CLOSED. A non-open instance whose reset is "true" goes back to _NEW with its files
     * cleared, and any exception marks it _FAILED. Returns true only when an open stream was
     * handled.
     */
    private final boolean loadData(String dataInstance) {
        try {
            String s = (String)blackboard.getGlobal(dataInstance + ".state", String.class);
            if (s == "_NEW") {
                // Clear the reset flag for the stream about to be opened.
                blackboard.setGlobal(dataInstance + ".reset", "false");

                String appended = (String)blackboard.getGlobal(dataInstance + ".url", String.class);
                // An empty URL means nothing to fetch yet; no permit has been taken at this point.
                if (appended == "") {
                    return false;
                }

                // Attempt to open the file.
                if (!acquirePermit()) {
                    return false;
                }
                // Up to ten attempts, ended by break on success. A NullPointerException is retried
                // and rethrown on the tenth attempt, an AccessControlException is rethrown when it
                // happens on the second attempt, and any other exception goes straight to the
                // outer catch.
                for (int i=0; i<10; i++) {
                    try {
                        // The URL slot is resolved relative to the global Meson.documentBase, so
                        // both relative and absolute URLs work.
                        URL url = new URL(new URL((String)blackboard.getGlobal("Meson.documentBase", String.class)), appended);
                        URLConnection urlConnection = url.openConnection();
                        // Retries bypass URL caches so a bad cached response is not returned
                        // again.
                        if (i > 0) {
                            urlConnection.setUseCaches(false);
                        }
                        InputStream is = urlConnection.getInputStream();
                        // URLConnection reports -1 when the length is unknown; the slot is
                        // overwritten with the real byte count once the stream closes.
                        blackboard.setGlobal(dataInstance + ".contentLength", new Double(urlConnection.getContentLength()));

                        // Uses the content encoding if present, otherwise the charset parameter of
                        // Content-Type. For "text/html; charset=UTF-8; x=1" the text after
                        // "charset=" is "UTF-8; x=1", and cutting at ';' then trimming leaves
                        // "UTF-8".
                        String charset = urlConnection.getContentEncoding();
                        if (charset == null) {
                            String contentType = urlConnection.getContentType();
                            if (contentType != null) {
                                int k = contentType.lastIndexOf("charset=");
                                if (k == -1) {
                                    charset = null;
                                } else {
                                    charset = contentType.substring(k + 8);
                                    k = charset.indexOf(';');
                                    if (k > 0) {
                                        charset = charset.substring(0, k);
                                    }
                                }
                            }
                        }
                        if (charset != null) {
                            charset = charset.trim();
                        }

                        is = new BufferedInputStream(is, ("file".equals(url.getProtocol()) ? 1024 : 16)<<10);
                        // The stream parses entries only when the instance's ".parse" slot is
                        // "true".
                        blackboard.setGlobal(dataInstance + ".stream", new MesonInputStream(
                                        blackboard, dataInstance, is, url.toString(),
                                        blackboard.getGlobal(dataInstance + ".parse", String.class) == "true",
                                        charset, null));
                        // Updating s lets the _OPEN branch below read the first entry in this same
                        // call.
                        s = "_OPEN";
                        blackboard.setGlobal(dataInstance + ".state", s);
                        break;
                    } catch (NullPointerException ex) {
                        if (i == 9) {
                            throw ex;
                        }
                    } catch (AccessControlException ex) {
                        if (i == 1) {
                            throw ex;
                        }
                    }
                }
            }
            if (s == "_OPEN") {
                // Reads one entry per call so the loader can interleave all instances fairly.
                MesonInputStream stream = (MesonInputStream)blackboard.getGlobal(dataInstance + ".stream", MesonInputStream.class);
                boolean more = false;
                // Any reset value other than "false" skips the read, leaving more false so the
                // stream is closed below; closeAllDataStreams relies on this.
                if (blackboard.getGlobal(dataInstance + ".reset", String.class) == "false") {
                    more = stream.readNextEntry();
                    blackboard.setGlobal(dataInstance + ".bytesRead", new Double(stream.getBytesRead()));
                }
                if (more == false) {
                    stream.close();
                    blackboard.setGlobal(dataInstance + ".state", "_CLOSED");
                    // contentLength is replaced by the bytes actually read, so the two slots match
                    // once loading finishes.
                    blackboard.setGlobal(dataInstance + ".contentLength", new Double(stream.getBytesRead()));
                    releasePermit();
                }
                return true;
            } else if (blackboard.getGlobal(dataInstance + ".reset", String.class) == "true") {
                // Reached for states other than _NEW and _OPEN, typically _CLOSED after a reset
                // request, and makes the instance open again on the next pass.
                blackboard.setGlobal(dataInstance + ".state", "_NEW");

                // Since we're resetting, let's clear it all out
                FastVector fileList = (FastVector)blackboard.getGlobal(dataInstance + ".fileList", FastVector.class);
                // Every file slot recorded in fileList is blanked before the list itself is
                // replaced with an empty one.
                for (int j=0; j < fileList.size(); j++) {
                    String fileName = (String)fileList.get(j);
                    blackboard.setGlobal(dataInstance + "." + fileName, "");
                }
                blackboard.setGlobal(dataInstance + ".fileList", new FastVector(8, 8));
                MesonInputStream stream = (MesonInputStream)blackboard.getGlobal(dataInstance + ".stream", MesonInputStream.class);
                if (stream != null) {
                    // The existing stream object is reinitialized rather than dropped; a new one
                    // is created when the instance reopens.
                    stream.initialize();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Problem loading data for " + dataInstance + ": " + ex);
            // Any failure marks the instance _FAILED, stores the exception in ".errorMessage",
            // makes a best-effort close of the stream and returns the permit.
            String s = "_FAILED";
            blackboard.setGlobal(dataInstance + ".state", s);
            blackboard.setGlobal(dataInstance + ".errorMessage", ex);
            try {
                ((MesonInputStream)blackboard.getGlobal(dataInstance + ".stream", MesonInputStream.class)).close();
            } catch (Exception ex2) {
                // Ignore -- already closed or didn't open?
            }
            releasePermit();
        }

        // Every path other than handling an _OPEN stream reports no work.
        return false;
    }


    /**
     * Order matters: function handlers are registered and raster.txt is merged before the Applet
     * instances are read, and the worker threads start only after that.
     */
    public void init(Blackboard aBlackboard) throws MesonException {
        blackboard = aBlackboard;
        blackboard.registerFunctionHandlers(new String[] {
            "Raster.alpha",
            "Raster.formatFloat",
            "Raster.newImage",
            "Raster.paintImage",
            "Raster.tick",
            "Raster.updateMouse",
            "Raster.checksum",
            "Raster.embedFont",
            "Raster.unload",
            "Raster.reload",
            "Raster.mprof",
            "Raster.getFontMetrics",
        }, this);

        // Read and merge our script with the blackboard
        try {
            // An IOException from the load is turned into a MesonException, so init fails instead
            // of starting threads.
            blackboard.load("Raster Gluon", this.getClass().getResourceAsStream("raster.txt"));
        } catch (IOException ex) {
            throw new MesonException("Unable to load raster.txt");
        }

        FastVector appletNames = blackboard.getInstances("Applet");
        for (int is=0; is<appletNames.size(); is++) {
            String applet = (String)appletNames.get(is);
            Double width = (Double)blackboard.getGlobal(applet + ".width", Double.class);
            Double height = (Double)blackboard.getGlobal(applet + ".height", Double.class);
            // Drops the first six characters of the instance name, so "Applet2" maps to "Display2"
            // and the Display instance gets the same width and height.
            String display = "Display" + applet.substring(6);
            blackboard.setGlobal(display + ".width", width);
            blackboard.setGlobal(display + ".height", height);
        }

        reinit(aBlackboard);
    }

    /**
     * Creates two new threads on every call. Because run checks field identity, any earlier
     * threads stop once these fields point at the new ones.
     */
    public void reinit(Blackboard aBlackboard) {
        loaderThread = new Thread(this, "Meson Data Loader");
        loaderThread.start();

        decoderThread = new Thread(this, "Meson Wavelet Decoder"); // runs while the applet is idle
        decoderThread.start();
    }
    /**
     * Streams are closed while the threads still hold their roles, because closeAllDataStreams
     * waits for them to park. Nulling the fields afterwards ends both run loops.
     */
    public void destroy(Blackboard aBlackboard) {
        closeAllDataStreams();
        loaderThread = null;
        decoderThread = null;
    }
    /**
     * Resets all streams but keeps the same threads running.
     */
    public void restoring(Blackboard aBlackboard) {
        closeAllDataStreams();
    }

    /**
     * Dispatches on the function name by reference comparison against the names registered in
     * init. Arguments come from blackboard locals, and "" is returned for calls that produce no
     * value.
     */
    public Object builtIn(Blackboard aBlackboard, String function) throws Exception {
        if (function == "Raster.newImage") {
            String fname = (String)aBlackboard.getLocal("arg", String.class);
            return new MesonRaster(aBlackboard, this, fname);
        } else if (function == "Raster.paintImage") {
            MesonRaster raster = (MesonRaster)aBlackboard.getLocal("arg", MesonRaster.class);
            raster.render(null, null);
            return "";
        } else if (function == "Raster.updateMouse") {
            MesonRaster raster = (MesonRaster)aBlackboard.getLocal("arg", MesonRaster.class);
            if (raster != null) {
                // pickAtMouse's cursor is set first; setUseCursor returns the previous cursor,
                // which is then put back, using Image.Class.cursor when the previous one was
                // empty.
                String oldCursor = raster.setUseCursor(raster.pickAtMouse());
                if (oldCursor == "") {
                    oldCursor = (String)aBlackboard.getGlobal("Image.Class.cursor", String.class);
                }
                raster.setUseCursor(oldCursor);
            }
            return "";
        } else if (function == "Raster.alpha") {
            int argb = ((Integer)aBlackboard.getLocal("arg", Integer.class)).intValue();
            // The unsigned shift isolates the top byte without sign extension, so 0x80FF0000 gives
            // 128/255 ≈ 0.502.
            return new Double((argb >>> 24) / 255.0);
        } else if (function == "Raster.checksum") {
            FastVector slots = (FastVector)aBlackboard.getLocal("arg", FastVector.class);
            // An empty slot list returns an empty string rather than a Double.
            if (slots.size() == 0) {
                return "";
            }
            CRC32 crc32 = new CRC32();
            for (int i=0; i < slots.size(); i++) {
                // Each value is evaluated as a Double and its 64 raw bits are fed to the CRC low
                // byte first. For 1.0 the bits are 0x3FF0000000000000, giving six zero bytes, then
                // 0xF0, then 0x3F.
                double arg = ((Double)aBlackboard.evaluate(slots.get(i), Double.class)).doubleValue();
                long bits = Double.doubleToLongBits(arg);
                for (int j=0; j < 64; j+=8) {
                    crc32.update((int)((bits >> j) & 0xff));
                }
            }
            return new Double(crc32.getValue());
        } else if (function == "Raster.embedFont") {
            String name = (String)aBlackboard.getLocal("name", String.class);
            FastVector ttfFiles = (FastVector)aBlackboard.getLocal("ttf", FastVector.class);
            // embedFont is static, so the target object passed to invokeAWT is null.
            aBlackboard.invokeAWT(RasterGluon.class.getMethod("embedFont",
                new Class[] {Blackboard.class, String.class, FastVector.class}),
                null, // first parameter is "this" object
                new Object[] {aBlackboard, name, ttfFiles});
            return "";
        } else if (function == "Raster.formatFloat") {
            // Format is "W.F" or "W": W is the minimum integer digits and F the exact fraction
            // digits. For "3.2" and 5.5 the result is "005.50" with the default locale's decimal
            // mark; "7" gives no fraction digits.
            Double dbl = (Double)aBlackboard.getLocal("value", Double.class);
            String fmt = (String)aBlackboard.getLocal("format", String.class);
            int i = fmt.indexOf('.');
            int j = 0;
            if (i == -1) {
                j = Integer.parseInt(fmt);
                i = 0;
            } else {
                j = Integer.parseInt(fmt.substring(0, i));
                i = Integer.parseInt(fmt.substring(i+1));
            }
            // A width below 1 (such as "0.2") still keeps at least one integer digit.
            if (j < 1) {
                // No minimum integer width
                numberFormat.setMinimumIntegerDigits(1);
                numberFormat.setMaximumIntegerDigits(1000);
            } else {
                // parseInt ignores leading zeros, so "03" and "3" both give width 3; only the
                // leading '0' turns grouping off.
                if (fmt.startsWith("0")) {
                    // Integers which have leading zeros should not be grouped
                    numberFormat.setGroupingUsed(false);
                } else {
                    // Format others with group separators
                    numberFormat.setGroupingUsed(true);
                }
                numberFormat.setMinimumIntegerDigits(j);
                numberFormat.setMaximumIntegerDigits(1000);
            }
            // Minimum and maximum fraction digits are equal, so the output always has exactly F
            // decimals.
            numberFormat.setMinimumFractionDigits(i);
            numberFormat.setMaximumFractionDigits(i);
            return numberFormat.format(dbl.doubleValue());
        } else if (function == "Raster.unload") {
            MesonRaster raster = (MesonRaster)aBlackboard.getLocal("arg", MesonRaster.class);
            raster.unload();
            return "";
        } else if (function == "Raster.reload") {
            MesonRaster raster = (MesonRaster)aBlackboard.getLocal("arg", MesonRaster.class);
            raster.reload();
            return "";
        } else if (function == "Raster.mprof") {
            // Writes a tab-separated header and one stats block per Image instance to a file named
            // with the current time in milliseconds, in the working directory, then falls through
            // to return "".
            FastVector names = aBlackboard.getInstances("Image");
            PrintWriter pw = new PrintWriter(new FileOutputStream("memprof." + System.currentTimeMillis() + ".txt"));
            try {
                pw.println("Inst\tW\tH\tBytes");
                for (int j=0; j < names.size(); j++) {
                    String name = (String)names.get(j);
                    MesonRaster raster = (MesonRaster)aBlackboard.getGlobal(name + ".javaRaster", MesonRaster.class);
                    raster.writeStats(pw);
                }
            } finally {
                pw.close();
            }
        } else if (function == "Raster.getFontMetrics") {
            String family = (String)aBlackboard.getLocal("family", String.class);
            // The size is truncated to an int, and the style is always plain.
            int size = ((Double)aBlackboard.getLocal("size", Double.class)).intValue();
            int style = Font.PLAIN;

            // Try to find it in the embedded list of fonts first
            Font font = getEmbeddedFont(family, style, size);
            if (font == null) {
                font = new Font(family, style, size);
            }
            FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);

            // Result order is ascent, max ascent, descent, max descent, height, leading; script
            // code reads them by position.
            FastVector metrics = new FastVector(6, 1);
            metrics.add(new Double(fm.getAscent()));
            metrics.add(new Double(fm.getMaxAscent()));
            metrics.add(new Double(fm.getDescent()));
            metrics.add(new Double(fm.getMaxDescent()));
            metrics.add(new Double(fm.getHeight()));
            metrics.add(new Double(fm.getLeading()));
            return metrics;
        } else if (function == "Raster.tick") {

            // Animations run first so that every Image update in the same tick sees the new
            // attribute values.
            FastVector animInstances = aBlackboard.getInstances("Anim");
            double frameStep = ((Double)aBlackboard.getGlobal("Meson.frameStep", Double.class)).doubleValue();

            // 1.) Animate attributes
            for (int j=0; j<animInstances.size(); j++) {
                String animName = (String)animInstances.get(j);
                // Any enabled value other than "false", including empty, counts as enabled.
                if (aBlackboard.getGlobal(animName + ".enabled", String.class) != "false") {
                    rasterTick(aBlackboard, animName, frameStep);
                }
            }

            // 2.) Go through each Raster class and update it
            FastVector rasters = aBlackboard.getInstances("Image");
            for (int j=0; j<rasters.size(); j++) {
                String rasterName = (String)rasters.get(j);
                // An Image instance without a ".javaRaster" object is skipped.
                MesonRaster raster = (MesonRaster)aBlackboard.getGlobal(aBlackboard.newStringPair(rasterName, ".javaRaster"), MesonRaster.class);
                if (raster != null) {
                    raster.update();
                }
            }
        }

        return "";
    }

    /**
     * Moves each attribute handle in ".attr" toward the matching ".goal" value by exponential
     * smoothing, capped per step by ".rate" and snapped once within ".threshold". Both lists must
     * be the same length, and empty handles are skipped.
     */
    public void rasterTick(Blackboard blackboard, String animName, double timeStep) throws MesonException {
        try {
            FastVector attr = (FastVector)blackboard.getGlobal(blackboard.newStringPair(animName, ".attr"), FastVector.class);
            FastVector goal = (FastVector)blackboard.getGlobal(blackboard.newStringPair(animName, ".goal"), FastVector.class);
            double threshold = ((Double)blackboard.getGlobal(blackboard.newStringPair(animName, ".threshold"), Double.class)).doubleValue();
            double modulo = ((Double)blackboard.getGlobal(blackboard.newStringPair(animName, ".modulus"), Double.class)).doubleValue();
            if (attr.size() != goal.size()) {
                throw new MesonException(animName + " attr (" + attr + ") and goal (" + goal + ") are different lengths");
            }
            for (int i=0; i < attr.size(); i++) {
                Object oHandle = attr.get(i);
                if (oHandle == "") {
                    // Skip empty handles
                    continue;
                }
                String aHandle = (String)blackboard.evaluate(oHandle, String.class);
                double value = ((Double)blackboard.evaluate(goal.get(i), Double.class)).doubleValue();
                double oldValue = ((Double)blackboard.getGlobal(aHandle, Double.class)).doubleValue();

                // With a positive modulus the old value is shifted by whole periods to take the
                // shorter way around. With modulus 360, old 350 and goal 10, delta is 340 > 180,
                // so old becomes 350 - 1*360 = -10 and the value moves by +20 instead of -340.
                if (modulo > 0) {
                    // Make sure we approach the value in the best possible way
                    double delta = oldValue - value;
                    if (delta > (modulo * 0.5)) {
                        oldValue -= fastRound(delta / modulo) * modulo;
                    } else if (delta < (modulo * -0.5)) {
                        oldValue += fastRound((-delta) / modulo) * modulo;
                    }
                }
                if (oldValue != value) {
                    // Move toward the goal with exponential smoothing, limited by the rate
                    double smooth = ((Double)blackboard.getGlobal(blackboard.newStringPair(animName, ".smooth"), Double.class)).doubleValue();
                    double rate = ((Double)blackboard.getGlobal(blackboard.newStringPair(animName, ".rate"), Double.class)).doubleValue();
                    // A rate of zero or less means no cap on how far one step may move.
                    double delta = (rate <= 0) ? Double.POSITIVE_INFINITY : timeStep * rate;
                    // retain is smooth raised to timeStep, so steps of different length smooth
                    // consistently; smooth of zero or less jumps straight to the goal. With smooth
                    // 0.5, timeStep 1, old 0 and goal 10, percent is 5, and with rate 2 it is
                    // capped at 2.
                    double retain = (smooth <= 0) ? 0 : Math.pow(smooth, timeStep);
                    double percent = oldValue * retain + value * (1 - retain);

                    if (percent > oldValue) {
                        if (percent - oldValue > delta) {
                            percent = oldValue + delta;
                        }
                        // The threshold is compared with the remaining distance before this step,
                        // so a value closer than the threshold lands exactly on the goal.
                        if (value - oldValue < threshold) {
                            percent = value;
                        }
                    } else {
                        if (oldValue - percent > delta) {
                            percent = oldValue - delta;
                        }
                        if (oldValue - value < threshold) {
                            percent = value;
                        }
                    }
                    if ("true" == blackboard.getGlobal(blackboard.newStringPair(animName, ".highPriority"), String.class)) {
                        MesonApplet.appletSetBusy();
                    }
                    // The stored value is not wrapped back into the modulus range, so it may be
                    // negative, as in the -10 to 10 example above.
                    blackboard.setGlobal(aHandle, new Double(percent));
                    // autoDisable turns the animation off once an attribute lands exactly on its
                    // goal, and the enabled check in Raster.tick then skips it.
                    if (percent == value && "true" == blackboard.getGlobal(blackboard.newStringPair(animName, ".autoDisable"), String.class)) {
                        blackboard.setGlobal(animName + ".enabled", "false");
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Exception!!!");
            // On failure ".attr" is blanked and the error is rethrown as a MesonException whose
            // message starts with the animation name.
            blackboard.setGlobal(animName + ".attr", "");
            if (ex instanceof MesonException) {
                ex = new MesonException(animName + ":\n" + ex.getMessage(), ((MesonException)ex).nested);
            } else {
                ex = new MesonException(animName + ":\n", ex);
            }

            throw (MesonException)ex;
        }
    }


    // Shared offscreen graphics context, grown on demand.
    public final Image getImage() { return image; }
    /**
     * Hands out one shared offscreen context that only grows, with a minimum of 1536x384. Asking
     * for 800x600 needs 1536x600, so a 1536x384 image is disposed and replaced, and its old
     * contents are lost. Returns null if the blackboard cannot create the image.
     */
    public final Graphics getGraphics(int width, int height) {
        if (width < 1536) width = 1536;
        if (height < 384) height = 384;
        if (image == null ||
            image.getWidth(null) < width ||
            image.getHeight(null) < height)
        {
            if (graphics != null) {
                graphics.dispose();
                graphics = null;
            }
            if (image != null) {
                image.flush();
                image = null;
            }
            image = blackboard.createImage(width, height);
            if (image == null) {
                return null;
            }

            graphics = image.getGraphics();
        }
        return graphics;
    }


    ////////////////////////////////////////////////////////////////////////
    //
    // Embedded fonts are considered part of the Raster gluon
    //
    ////////////////////////////////////////////////////////////////////////
    // Font embedding is disabled on JDK 1.1 and 1.2
    private static boolean fontEmbeddingEnabled = !System.getProperty("java.version").startsWith("1.1") &&
                                                  !System.getProperty("java.version").startsWith("1.2");

    /**
     * Keys are the family name followed by the style's int value: PLAIN 0, BOLD 1, ITALIC 2, and 3
     * for bold italic.
     */
    private static FastHashtable embeddedFonts = new FastHashtable(251); // prime
    /**
     * Both Method objects are looked up once on first use and cached for all later calls.
     */
    private static Method createFontMethod = null;
    private static Method deriveFontMethod = null;

    /**
     * Takes up to four byte arrays in the order plain, bold, italic, bold italic. A missing bold
     * or italic falls back to the plain font, and a missing bold italic falls back to bold. An
     * existing plain entry for the name makes the call return at once.
     */
    public static void embedFont(Blackboard blackboard, String name, FastVector ttfFiles) {
        if (fontEmbeddingEnabled == false) {
            return;
        }
        if (embeddedFonts.get(name + Font.PLAIN) != null) {
            // It's already been loaded
            return;
        }

        try {
            if (createFontMethod == null) {
                // Looked up reflectively so older JDKs can still load this class
                createFontMethod = Font.class.getMethod("createFont",
                                                        new Class[] { Integer.TYPE, InputStream.class });
                deriveFontMethod = Font.class.getMethod("deriveFont",
                                                        new Class[] { Float.TYPE });
            }

            if (ttfFiles.size() > 0) {
                System.out.println("Embedded font: " + name);
                Font ttfPlain = null;
                Font ttfBold = null;
                Font ttfItalic = null;
                Font ttfBoldItalic = null;
                // The integer argument to createFont is the font format, and Font.PLAIN's value 0
                // equals Font.TRUETYPE_FONT. Each array is first passed through the reverse byte
                // shuffle.
                ttfPlain = (Font)createFontMethod.invoke(null,
                    new Object[] { new Integer(Font.PLAIN),
                        new ByteArrayInputStream(unobfuscate((byte[])ttfFiles.get(0)))
                    });
                if (ttfFiles.size() > 1) {
                    ttfBold = (Font)createFontMethod.invoke(null,
                        new Object[] { new Integer(Font.PLAIN),
                            new ByteArrayInputStream(unobfuscate((byte[])ttfFiles.get(1)))
                        });
                } else {
                    ttfBold = ttfPlain;
                }
                if (ttfFiles.size() > 2) {
                    ttfItalic = (Font)createFontMethod.invoke(null,
                        new Object[] { new Integer(Font.PLAIN),
                            new ByteArrayInputStream(unobfuscate((byte[])ttfFiles.get(2)))
                        });
                } else {
                    ttfItalic = ttfPlain;
                }
                if (ttfFiles.size() > 3) {
                    ttfBoldItalic = (Font)createFontMethod.invoke(null,
                        new Object[] { new Integer(Font.PLAIN),
                            new ByteArrayInputStream(unobfuscate((byte[])ttfFiles.get(3)))
                        });
                } else {
                    ttfBoldItalic = ttfBold;
                }

                embeddedFonts.put(name + Font.PLAIN, ttfPlain);
                embeddedFonts.put(name + Font.BOLD, ttfBold);
                embeddedFonts.put(name + Font.ITALIC, ttfItalic);
                embeddedFonts.put(name + (Font.ITALIC+Font.BOLD), ttfBoldItalic);
            }

            // Rebuild text images so metrics are available
            FastVector rasters = blackboard.getInstances("Image");
            if (rasters != null) {
                for (int j=0; j<rasters.size(); j++) {
                    String rasterName = (String)rasters.get(j);
                    if (blackboard.getGlobal(rasterName + ".text", String.class) != "") {
                        blackboard.setGlobal(rasterName + ".rebuild", "true");
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure disables font embedding for good
            t.printStackTrace();
            // Any failure turns embedding off for the whole class, so getEmbeddedFont then returns
            // null and callers fall back to AWT fonts.
            fontEmbeddingEnabled = false;
        }
    }

    /**
     * Returns null when embedding is off or no font is stored under name plus style; otherwise it
     * returns a copy scaled by deriveFont(float) to the requested size.
     */
    public static Font getEmbeddedFont(String name, int style, int size) {
        if (fontEmbeddingEnabled == false) {
            return null;
        }

        Font fromFont = (Font)embeddedFonts.get(name + style);
        if (fromFont == null) {
            return null;
        }
        try {
            return (Font)deriveFontMethod.invoke(fromFont, new Object[] { new Float(size) });
        } catch (Throwable t) {
            t.printStackTrace();
            fontEmbeddingEnabled = false;
        }
        return null;
    }


    ////////////////////////////////////////////////////////////////////////
    //
    // Utility functions shared by all Rasters
    //
    ////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////
    // Numerical
    ////////////////////////////////////////////////////////////////////////
    public static final int    fastCeil(float x)   { int i = (int)x; return x < 0 || x == i ? i : i + 1; }
    /**
     * Casting truncates toward zero, so only positive non-integers need the extra one: 2.3 gives
     * 3, while -2.3 and 4.0 keep the cast result -2 and 4.
     */
    public static final int    fastCeil(double x)  { int i = (int)x; return x < 0 || x == i ? i : i + 1; }

    public static final int    fastFloor(float x)  { int i = (int)x; return x > 0 || x == i ? i : i - 1; }
    /**
     * Negative non-integers step down one from the truncated value: -2.3 casts to -2 and returns
     * -3, while 2.7 gives 2.
     */
    public static final int    fastFloor(double x) { int i = (int)x; return x > 0 || x == i ? i : i - 1; }

    /**
     * Adds one half and floors, so halves round upward: 2.5 gives 3 and -2.5 gives -2.
     */
    public static final int    fastRound(double x) { return fastFloor(x + 0.5); }
    public static final int    fastRound(float  x) { return fastFloor(x + 0.5f); }

    public static final float  fastAbs(float  x)   { if (x < 0) return -x; return x; }

    /**
     * If either argument is NaN the comparison is false, so the min and max helpers return the
     * second argument.
     */
    public static final float  fastMin(float  x, float  y) { if (x < y) return x; return y; }
    public static final double fastMin(double x, double y) { if (x < y) return x; return y; }
    public static final int    fastMin(int    x, int    y) { if (x < y) return x; return y; }

    public static final float  fastMax(float  x, float  y) { if (x > y) return x; return y; }
    public static final double fastMax(double x, double y) { if (x > y) return x; return y; }
    public static final int    fastMax(int    x, int    y) { if (x > y) return x; return y; }


    // Simple random generator
    private static int randomState = 0;

    /**
     * Returns the previous state so callers can restore the shared sequence afterwards.
     */
    public static final int fastRandSeed(int s) { int old = randomState; randomState = s; return old; }
    public static final int fastRandBits(int bits) {
        // The state stays in 0..714024, which is below 2^20, so the shift keeps at most bits+1
        // bits; bits 8 gives values from 0 to 348.
        randomState = (randomState * 1366 + 150889) % 714025;
        return randomState >> (19 - bits);
    }
    public static final double fastRandDouble() {
        // Divides by the largest possible state, so the result lies in [0, 1] with both ends
        // reachable.
        randomState = (randomState * 1366 + 150889) % 714025;
        return randomState / 714024.0;
    }


    ////////////////////////////////////////////////////////////////////////
    //
    // Obfuscation
    //
    ////////////////////////////////////////////////////////////////////////
    // Bytes are shuffled by a size-seeded permutation and tagged with an
    // 8-byte trailer marking them as scrambled.
    private static int[] permutation(int size) {
        // Seeds a local state with the size alone, so equal lengths always give the same
        // permutation. It uses the same recurrence as fastRandBits without touching randomState,
        // and a size of 0 gives an empty array.
        int oldRandomState = size;
        int[] permutation = new int[size];

        for (int i = 0; i < size; i++) {
            permutation[i] = i;
        }
        // Each position is swapped with j = state % size; because only swaps are made, the result
        // stays a permutation of 0..size-1.
        for (int i = 0; i < size; i++) {
            // Inline fastRandBits
            oldRandomState = (oldRandomState * 1366 + 150889) % 714025;
            int j = oldRandomState % size;

            int t = permutation[i];
            permutation[i] = permutation[j];
            permutation[j] = t;
        }

        return permutation;
    }

    public static byte[] obfuscate(byte[] toObfuscate) {
        int k = toObfuscate.length;
        // Input that already ends with the eight-byte trailer is returned unchanged, so applying
        // this twice does not shuffle the data a second time.
        if (k > 8 && toObfuscate[k-1] == 'n' && toObfuscate[k-2] == 'o' &&
                     toObfuscate[k-3] == 'a' && toObfuscate[k-4] == 'k' &&
                     toObfuscate[k-5] == 'N' && toObfuscate[k-6] == 'O' &&
                     toObfuscate[k-7] == 'A' && toObfuscate[k-8] == 'K')
        {
            return toObfuscate;
        }
        int[] permutation = permutation(k);
        // Output is eight bytes longer, and output[j] = input[permutation[j]]; a 3-byte input
        // gives 11 bytes.
        byte[] obfuscated = new byte[k + 8];
        for (int j = 0; j < k; j++) {
            obfuscated[j] = toObfuscate[permutation[j]];
        }
        obfuscated[k++] = 'K';
        obfuscated[k++] = 'A';
        obfuscated[k++] = 'O';
        obfuscated[k++] = 'N';
        obfuscated[k++] = 'k';
        obfuscated[k++] = 'a';
        obfuscated[k++] = 'o';
        obfuscated[k++] = 'n';

        return obfuscated;
    }

    private static byte[] unobfuscate(byte[] obfuscated) {
        int k = obfuscated.length;
        // Arrays without the trailer are returned as they are, so embedFont also accepts plain
        // font bytes.
        if (k > 8 && obfuscated[k-1] == 'n' && obfuscated[k-2] == 'o' &&
                     obfuscated[k-3] == 'a' && obfuscated[k-4] == 'k' &&
                     obfuscated[k-5] == 'N' && obfuscated[k-6] == 'O' &&
                     obfuscated[k-7] == 'A' && obfuscated[k-8] == 'K')
        {
            k -= 8;
            // Removing the trailer recovers the original length, which rebuilds the same
            // permutation used when shuffling.
            int[] permutation = permutation(k);
            byte[] toObfuscate = new byte[k];
            for (int j = 0; j < k; j++) {
                // Writing each byte back to position permutation[j] inverts output[j] =
                // input[permutation[j]] exactly.
                toObfuscate[permutation[j]] = obfuscated[j];
            }
            return toObfuscate;
        }
        return obfuscated;
    }
}
