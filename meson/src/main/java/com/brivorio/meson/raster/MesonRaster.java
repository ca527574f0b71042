package com.brivorio.meson.raster;

import com.brivorio.compress.image.ImageDecoderFactory;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Java side of one script Image (or Display): its ARGB pixels. An Image gets them from its
 * .text, drawn with .font and .fontSize in .color, or from its .file in the data object named by
 * .dataSource, decoded by the data's image decoder factory, which feeds this raster as an
 * ImageConsumer. A Display draws every visible Image at its .x, .y into its own pixels, or hands
 * them to glHook when one is set.
 */
public final class MesonRaster implements ImageConsumer {

    public RasterGLHook glHook;
    /** Smoothed microseconds spent in display rendering. */
    public static double rasterTime;

    private final Blackboard blackboard;
    private final RasterGluon gluon;
    private final String inst;
    private final boolean isDisplay;

    private int width;
    private int height;
    private int[] pixels;
    private final ReentrantLock pixelLock = new ReentrantLock();

    private boolean force32;
    private boolean pixelAlpha;
    private boolean reportNotSolid;
    private boolean solid;
    private boolean blur;
    private boolean shadow;
    private boolean wrapU;
    private boolean wrapV;
    private boolean complete;
    private boolean filterPending;
    private int extraMprof;
    private String cursor = "";

    // What the pixels were last built from
    private String builtText;
    private String builtFont;
    private double builtSize;
    private Integer builtColor;
    private String builtFile;

    // The picture being received from a decoder
    private int[] incoming;
    private int incomingWidth;
    private int incomingHeight;
    private ImageDecoderFactory factory;

    // The display's Java image over its pixels
    private MemoryImageSource imageSource;

    public MesonRaster(Blackboard blackboard, RasterGluon gluon, String instanceName) {
        this.blackboard = blackboard;
        this.gluon = gluon;
        this.inst = instanceName;
        this.isDisplay = instanceName.startsWith("Display.");
    }

    public String getInst() { return inst; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void getSize(Dimension out) { out.width = width; out.height = height; }
    public void getSizeStates(Dimension out) { getSize(out); }
    public int getDepth() { return force32 || pixelAlpha ? 32 : 24; }
    public void force32bit() { force32 = true; }
    public int[] getPixels() { return pixels; }
    /** A display's composed pixels; other images have none. */
    public int[] getOutputBuffer() { return isDisplay ? pixels : null; }
    public boolean isLoaded() { return pixels != null; }
    public boolean completelyLoaded() { return pixels != null && complete; }
    public boolean isZeroSize() { return width == 0 || height == 0; }
    public boolean isSolidColor() { return solid && !reportNotSolid; }
    public int getSolidColor() { return pixels[0]; }
    public boolean hasPixelAlpha() { return pixelAlpha; }
    public void setPixelAlphaFlag() { pixelAlpha = true; }
    public void clearPixelAlphaFlag() { pixelAlpha = false; }
    public void setReportNotSolid(boolean notSolid) { reportNotSolid = notSolid; }
    public void setBlurFlag() { blur = true; }
    public boolean getBlurFlag() { return blur; }
    public void setShadowFlag() { shadow = true; }
    public void setWrap(boolean u, boolean v) { wrapU = u; wrapV = v; }
    public void setExtraMprof(int bytes) { extraMprof = bytes; }
    /** The filter attached as .javaFilter runs at the next update, as after each new picture. */
    public void runFilter() { filterPending = true; }
    public boolean willRunFilter() { return filterPending; }

    public void protectPixels(boolean protect) {
        if (protect) {
            pixelLock.lock();
        } else {
            pixelLock.unlock();
        }
    }

    public static int preMultiply(int alpha, int rgb) {
        return (alpha << 24) | ((((rgb >> 16) & 0xff) * alpha / 255) << 16)
            | ((((rgb >> 8) & 0xff) * alpha / 255) << 8) | ((rgb & 0xff) * alpha / 255);
    }

    public int[] swapPixels(int[] newPixels) {
        int[] old = pixels;
        pixels = newPixels;
        return old;
    }

    public int[] setupCanvas(int w, int h) {
        return setupCanvas(w, h, true);
    }

    public int[] setupCanvas(int w, int h, boolean clear) {
        if (pixels == null || width != w || height != h) {
            publish(new int[w * h], w, h);
        } else if (clear) {
            java.util.Arrays.fill(pixels, 0);
        }
        pixelAlpha = true;
        solid = false;
        complete = true;
        if (glHook != null) {
            glHook.release(this);
        }
        return pixels;
    }

    public int getPixel(int x, int y) {
        if (pixels == null || x < 0 || y < 0 || x >= width || y >= height) {
            return 0;
        }
        return pixels[y * width + x];
    }

    public int getMipPixel(int x, int y) { return getPixel(x, y); }

    /**
     * Bilinear sample at pixel coordinates u, v into out as alpha, red, green, blue (0..255).
     * False when there are no pixels or the point is outside a direction that does not wrap.
     */
    public boolean getTexel(float u, float v, float footprint, float[] out) {
        int[] p = pixels;
        if (p == null || width == 0 || height == 0) {
            return false;
        }
        if ((!wrapU && (u < 0 || u > width - 1)) || (!wrapV && (v < 0 || v > height - 1))) {
            return false;
        }
        int x0 = RasterGluon.fastFloor(u);
        int y0 = RasterGluon.fastFloor(v);
        float fx = u - x0;
        float fy = v - y0;
        for (int c = 0; c < 4; c++) {
            int shift = 24 - 8 * c;
            float top = channel(p, x0, y0, shift) * (1 - fx) + channel(p, x0 + 1, y0, shift) * fx;
            float bottom = channel(p, x0, y0 + 1, shift) * (1 - fx) + channel(p, x0 + 1, y0 + 1, shift) * fx;
            out[c] = top * (1 - fy) + bottom * fy;
        }
        return true;
    }

    private int channel(int[] p, int x, int y, int shift) {
        x = wrapU ? ((x % width) + width) % width : Math.min(Math.max(x, 0), width - 1);
        y = wrapV ? ((y % height) + height) % height : Math.min(Math.max(y, 0), height - 1);
        return (p[y * width + x] >> shift) & 0xff;
    }

    /** Drops the pixels until reload, or until what they show changes. */
    public void unload() {
        pixels = null;
        imageSource = null;
        if (glHook != null) {
            glHook.release(this);
        }
    }

    public void reload() {
        builtText = null;
        builtFile = null;
        update();
    }

    public void writeStats(PrintWriter pw) {
        pw.println(inst + "\t" + width + "\t" + height + "\t" + (4 * width * height + extraMprof));
    }

    /**
     * Once a tick: rebuilds the pixels when what they show has changed or .rebuild is "true", and
     * runs a pending filter. A display, and an Image with neither .text nor .file, follows its
     * .width and .height.
     */
    public void update() {
        if (isDisplay) {
            int w = number(inst + ".width", 0).intValue();
            int h = number(inst + ".height", 0).intValue();
            if (pixels == null || w != width || h != height) {
                publish(new int[Math.max(w, 1) * Math.max(h, 1)], w, h);
                imageSource = null;
            }
            return;
        }
        boolean rebuild = blackboard.getGlobal(inst + ".rebuild", String.class) == "true";
        if (rebuild) {
            blackboard.setGlobal(inst + ".rebuild", "false");
        }
        String text = (String)blackboard.getGlobal(inst + ".text", String.class);
        String file = (String)blackboard.getGlobal(inst + ".file", String.class);
        if (text != "") {
            String family = (String)blackboard.getGlobal(inst + ".font", String.class);
            double size = number(inst + ".fontSize", 12).doubleValue();
            Integer color = (Integer)blackboard.getGlobal(inst + ".color", Integer.class);
            if (rebuild || text != builtText || family != builtFont || size != builtSize
                || (color == null ? builtColor != null : !color.equals(builtColor))) {
                builtText = text;
                builtFont = family;
                builtSize = size;
                builtColor = color;
                drawText(text, family, (int)size, color == null ? 0xff000000 : color.intValue());
            }
        } else if (file != "" && (rebuild || file != builtFile)) {
            if (loadFile(file)) {
                builtFile = file;
            }
        } else if (file == "") {
            // Neither text nor file: a blank canvas of .width by .height, for a gluon to draw on
            int w = number(inst + ".width", 0).intValue();
            int h = number(inst + ".height", 0).intValue();
            if (w > 0 && h > 0 && (pixels == null || w != width || h != height)) {
                setupCanvas(w, h);
            }
        }
        if (filterPending) {
            filterPending = false;
            Runnable filter = (Runnable)blackboard.getGlobal(inst + ".javaFilter", Runnable.class);
            if (filter != null) {
                filter.run();
            }
        }
    }

    private Double number(String key, double unset) {
        Object value = blackboard.getGlobal(key, null);
        return value == "" ? new Double(unset) : (Double)blackboard.getGlobal(key, Double.class);
    }

    /**
     * Draws the text white on black into the gluon's shared image and keeps the brightness as
     * the coverage of color, so the text gets a transparent background (premultiplied, as all
     * pixels are).
     */
    private void drawText(String text, String family, int size, int color) {
        Font font = RasterGluon.getEmbeddedFont(family, Font.PLAIN, size);
        if (font == null) {
            font = new Font(family == "" ? "SansSerif" : family, Font.PLAIN, size);
        }
        String[] lines = text.split("\n");
        Graphics g = gluon.getGraphics(1, 1);
        if (g == null) {
            return;
        }
        FontMetrics fm = g.getFontMetrics(font);
        int w = 1;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, fm.stringWidth(lines[i]) + 1);
        }
        int h = Math.max(1, lines.length * fm.getHeight());
        g = gluon.getGraphics(w, h);
        g.setColor(Color.black);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.white);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 0, i * fm.getHeight() + fm.getAscent());
        }
        int[] p = new int[w * h];
        try {
            new PixelGrabber(gluon.getImage(), 0, 0, w, h, p, 0, w).grabPixels();
        } catch (InterruptedException ex) {
            return;
        }
        int alpha = color >>> 24;
        for (int i = 0; i < p.length; i++) {
            p[i] = preMultiply(((p[i] >> 8) & 0xff) * alpha / 255, color & 0xffffff);
        }
        complete = true;
        publish(p, w, h);
    }

    /**
     * Has the data object's image decoder factory decode the file into this raster, or returns
     * false while the data object has no factory yet.
     */
    private boolean loadFile(String file) {
        String source = (String)blackboard.getGlobal(inst + ".dataSource", String.class);
        ImageDecoderFactory decoders = (ImageDecoderFactory)blackboard.getGlobal(source + ".imageDecoderFactory", ImageDecoderFactory.class);
        if (decoders == null) {
            return false;
        }
        try {
            if (factory != null && builtFile != null) {
                factory.removeConsumer(this, builtFile);
            }
            factory = decoders;
            complete = false;
            decoders.addConsumer(this, file);
        } catch (Exception ex) {
            System.err.println("Unable to load " + file + " into " + inst + ": " + ex);
        }
        return true;
    }

    // ImageConsumer: the decoders deliver the picture here
    public void setDimensions(int w, int h) {
        incoming = new int[w * h];
        incomingWidth = w;
        incomingHeight = h;
    }

    public void setProperties(Hashtable props) { }
    public void setColorModel(ColorModel model) { }
    public void setHints(int hintflags) { }

    /**
     * A JWL decoder that premultiplies alpha sends no setDimensions, so the picture grows to what
     * it is sent.
     */
    private void fit(int w, int h) {
        if (incoming == null || w > incomingWidth || h > incomingHeight) {
            int[] old = incoming;
            int oldWidth = incomingWidth;
            int oldHeight = incomingHeight;
            setDimensions(Math.max(w, incomingWidth), Math.max(h, incomingHeight));
            if (old != null) {
                for (int row = 0; row < oldHeight; row++) {
                    System.arraycopy(old, row * oldWidth, incoming, row * incomingWidth, oldWidth);
                }
            }
        }
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] data, int off, int scansize) {
        fit(x + w, y + h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                incoming[(y + row) * incomingWidth + x + col] = model.getRGB(data[off + row * scansize + col] & 0xff);
            }
        }
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] data, int off, int scansize) {
        fit(x + w, y + h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                incoming[(y + row) * incomingWidth + x + col] = model.getRGB(data[off + row * scansize + col]);
            }
        }
    }

    public void imageComplete(int status) {
        if (status == IMAGEERROR || status == IMAGEABORTED) {
            System.err.println("Unable to decode the picture of " + inst);
            return;
        }
        if (incoming == null) return; // a frame done before its pixels: they come later
        complete = status == STATICIMAGEDONE;
        // Each pass of a progressive decoder shows at once
        publish(incoming.clone(), incomingWidth, incomingHeight);
        MesonApplet.appletSetBusy();
    }

    /**
     * Installs new pixels and size, tells the script the size and drops the GL texture.
     */
    private void publish(int[] newPixels, int w, int h) {
        boolean alpha = force32;
        boolean same = true;
        for (int i = 0; i < newPixels.length; i++) {
            alpha |= (newPixels[i] >>> 24) != 0xff;
            same &= newPixels[i] == newPixels[0];
        }
        pixelLock.lock();
        try {
            pixels = newPixels;
            width = w;
            height = h;
            pixelAlpha = alpha;
            solid = same;
        } finally {
            pixelLock.unlock();
        }
        if (!isDisplay) {
            filterPending = true;
            blackboard.setGlobal(inst + ".width", new Double(w));
            blackboard.setGlobal(inst + ".height", new Double(h));
        }
        if (glHook != null) {
            glHook.release(this);
        }
    }

    /**
     * Draws a display: every visible Image at its .x, .y, with its .alpha, in the order the
     * Images were made. With a glHook each goes to the hook; otherwise they are blended into the
     * pixels, and while .makeJavaImage is "true" the applet's .javaImage shows them, painted on
     * g when one is given.
     */
    public void render(Graphics g, Rectangle clip) {
        if (!isDisplay) {
            update();
            return;
        }
        long start = blackboard.getTimeMicros();
        update();
        int[] p = pixels;
        Integer background = (Integer)blackboard.getGlobal(inst + ".background", Integer.class);
        java.util.Arrays.fill(p, background == null ? 0xffffffff : background.intValue() | 0xff000000);
        if (glHook != null) {
            // the display itself, one colour, as its own colour buffer: the hook clears to it
            glHook.display(this, 0, 0, 0, 1, 1, 255, this, true, null);
        }
        FastVector images = blackboard.getInstances("Image");
        for (int i = 0; images != null && i < images.size(); i++) {
            String name = (String)images.get(i);
            MesonRaster raster = (MesonRaster)blackboard.getGlobal(name + ".javaRaster", MesonRaster.class);
            if (raster == null || raster == this || raster.pixels == null
                || blackboard.getGlobal(name + ".visible", String.class) == "false"
                || blackboard.getGlobal(name + ".fromScene", String.class) == "true") {
                continue;
            }
            float x = number(name + ".x", 0).floatValue();
            float y = number(name + ".y", 0).floatValue();
            float alpha = number(name + ".alpha", 1).floatValue();
            // the image tells the display's hook, if any, when its pixels change (its texture goes)
            raster.glHook = glHook;
            if (glHook != null) {
                glHook.display(raster, x, y, 0, 1, 1, Math.round(Math.max(0, Math.min(1, alpha)) * 255), null, false, null);
            } else {
                raster.blendInto(p, width, height, Math.round(x), Math.round(y), alpha);
            }
        }
        if (glHook == null && blackboard.getGlobal(inst + ".makeJavaImage", String.class) == "true") {
            String applet = "Applet" + inst.substring(7);
            if (imageSource == null) {
                imageSource = new MemoryImageSource(width, height, ColorModel.getRGBdefault(), p, 0, width);
                imageSource.setAnimated(true);
                blackboard.setGlobal(applet + ".javaImage", Toolkit.getDefaultToolkit().createImage(imageSource));
            } else {
                imageSource.newPixels();
            }
            Image image = (Image)blackboard.getGlobal(applet + ".javaImage", Image.class);
            if (g != null && image != null) {
                g.drawImage(image, 0, 0, null);
            }
        }
        rasterTime = Blackboard.mix(rasterTime, blackboard.getTimeMicros() - start);
    }

    /**
     * Blends these premultiplied pixels over dest (opaque, dw by dh) at x, y, scaled by alpha.
     */
    private void blendInto(int[] dest, int dw, int dh, int x, int y, float alpha) {
        int[] p = pixels;
        int w = width;
        int a256 = Math.round(Math.max(0, Math.min(1, alpha)) * 256);
        for (int row = Math.max(0, -y); row < height && row + y < dh; row++) {
            for (int col = Math.max(0, -x); col < w && col + x < dw; col++) {
                int s = p[row * w + col];
                int a = ((s >>> 24) * a256) >> 8;
                if (a == 0) {
                    continue;
                }
                int di = (row + y) * dw + col + x;
                int d = dest[di];
                int r = Math.min(255, (((s >> 16) & 0xff) * a256 >> 8) + ((d >> 16) & 0xff) * (255 - a) / 255);
                int gr = Math.min(255, (((s >> 8) & 0xff) * a256 >> 8) + ((d >> 8) & 0xff) * (255 - a) / 255);
                int b = Math.min(255, ((s & 0xff) * a256 >> 8) + (d & 0xff) * (255 - a) / 255);
                dest[di] = 0xff000000 | (r << 16) | (gr << 8) | b;
            }
        }
    }

    /**
     * The .cursor of the topmost visible Image under the display's mouse, or "".
     */
    public String pickAtMouse() {
        double mx = number(inst + ".mouseX", -1).doubleValue();
        double my = number(inst + ".mouseY", -1).doubleValue();
        FastVector images = blackboard.getInstances("Image");
        for (int i = images == null ? -1 : images.size() - 1; i >= 0; i--) {
            String name = (String)images.get(i);
            MesonRaster raster = (MesonRaster)blackboard.getGlobal(name + ".javaRaster", MesonRaster.class);
            if (raster == null || raster == this || blackboard.getGlobal(name + ".visible", String.class) == "false") {
                continue;
            }
            double x = number(name + ".x", 0).doubleValue();
            double y = number(name + ".y", 0).doubleValue();
            String picked = (String)blackboard.getGlobal(name + ".cursor", String.class);
            if (picked != "" && mx >= x && my >= y && mx < x + raster.width && my < y + raster.height) {
                return picked;
            }
        }
        return "";
    }

    /**
     * Shows the named cursor (_HAND, _TEXT, _WAIT, _MOVE, _CROSSHAIR, else the default arrow) on
     * the display's applet and returns the cursor now in use.
     */
    public String setUseCursor(String name) {
        if (name != cursor && isDisplay) {
            Component applet = (Component)blackboard.getGlobal("Applet" + inst.substring(7) + ".javaApplet", Component.class);
            int type = name == "_HAND" ? Cursor.HAND_CURSOR : name == "_TEXT" ? Cursor.TEXT_CURSOR
                : name == "_WAIT" ? Cursor.WAIT_CURSOR : name == "_MOVE" ? Cursor.MOVE_CURSOR
                : name == "_CROSSHAIR" ? Cursor.CROSSHAIR_CURSOR : Cursor.DEFAULT_CURSOR;
            if (applet != null) {
                applet.setCursor(Cursor.getPredefinedCursor(type));
            }
        }
        cursor = name;
        return name;
    }
}
