/*
 * Static helpers that turn AWT images into JPEG bytes with the com.sun JPEGImageEncoder,
 * optionally scaling them, dropping alpha or extracting the alpha channel as a grayscale mask.
 * Most paths wait for the image to load, redraw it into a BufferedImage they own (TYPE_INT_RGB, or
 * TYPE_BYTE_GRAY for masks) and hand that copy to encodeToStream, which sets per-component
 * subsampling and quality. Pixel delivery is asynchronous, so every redraw loops on drawImage with
 * an ImageLoadWaiter observer and gives up after 60 seconds, logging and encoding whatever pixels
 * arrived. The static quality field keeps the last choice from the interactive dialog, and main
 * batch-splits PNG files into color and mask JPEGs.
 */
package unnamed;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class JpegEncoder {

    /**
     * Returns null for a null image; otherwise encodes an opaque RGB copy at full quality with no
     * subsampling.
     */
    public static byte[] encodeDefault(Image image) {
        if (image == null) return null;
        ImageLoadWaiter.prepareAndWait(image, 60000L);
        BufferedImage b = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics g = b.getGraphics();
        ImageLoadWaiter w = new ImageLoadWaiter();
        // drawImage returns false while pixels are still arriving; the waiter blocks and the draw
        // is retried, and a false result from waitForComplete is treated as a timeout that ends
        // the loop with a partly drawn image.
        while (!g.drawImage(image, 0, 0, w)) { if (!w.waitForComplete(60000)) { System.err.println("Timed out waiting for pixels. 24sdfvdsa"); break; } }
        g.dispose();
        // In 0x444 every digit is 4, so no component is subsampled.
        byte[] out = encodeToBytes(b, 100, 0x444);
        b.flush();
        return out;
    }

    /**
     * @param q 0-100
     * @param chroma one hex digit per component (0x400, 0x40, 0x4); a digit of 4 keeps
     * full resolution for that component, any other value subsamples it by two.
     */
    public static byte[] encodeToBytes(Image image, int q, int chroma) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        encodeToStream(image, q, chroma, baos);
        return baos.toByteArray();
    }

    /**
     * A null image writes nothing to out.
     */
    public static void encodeToStream(Image image, int q, int chroma, OutputStream out) {
        if (image == null) return;
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
        BufferedImage b;
        JPEGEncodeParam params;
        // A TYPE_BYTE_GRAY BufferedImage is encoded as it is, with default parameters and chroma
        // ignored; encodeGrayscale relies on this branch.
        if (image instanceof BufferedImage && ((BufferedImage)image).getType() == BufferedImage.TYPE_BYTE_GRAY) {
            b = (BufferedImage)image;
            params = encoder.getDefaultJPEGEncodeParam(b);
        } else {
            ImageLoadWaiter.prepareAndWait(image, 60000L);
            b = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
            Graphics g = b.getGraphics();
            ImageLoadWaiter w = new ImageLoadWaiter();
            while (!g.drawImage(image, 0, 0, w)) { if (!w.waitForComplete(60000)) { System.err.println("Timed out waiting for pixels. 12312ced"); break; } }
            g.dispose();
            params = encoder.getDefaultJPEGEncodeParam(b);
            // Each hex digit of chroma sets the factor for one component: 4 gives 1 (full
            // resolution), anything else gives 2. For 0x411, component 0 gets 1 and components 1
            // and 2 get 2 in both directions.
            int f = ((chroma&0xf00)!=1024) ? 2 : 1;
            int g1 = ((chroma&0xf0) != 64) ? 2 : 1;
            int b1 = ((chroma&0xf) != 4) ? 2 : 1;
            params.setHorizontalSubsampling(0, f);
            params.setHorizontalSubsampling(1, g1);
            params.setHorizontalSubsampling(2, b1);
            params.setVerticalSubsampling(0, f);
            params.setVerticalSubsampling(1, g1);
            params.setVerticalSubsampling(2, b1);
        }
        // q is a 0-100 percentage mapped to the encoder's 0.0-1.0 scale, so 75 becomes 0.75; the
        // true argument forces baseline tables.
        params.setQuality(q * 0.01f, true);
        encoder.setJPEGEncodeParam(params);
        // An IOException is printed and not rethrown, so callers see no error, only the bytes that
        // reached the stream.
        try {
            encoder.encode(b);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Only the copy made here is flushed; a gray image passed in by the caller is left
        // untouched.
        if (b != image) { b.flush(); }
    }

    public static byte[] reencodeBytes(byte[] bytes, int q, int chroma) {
        return reencodeBytesScaled(bytes, q, chroma, 1f);
    }

    /**
     * Decodes the bytes with the toolkit, then scales and re-encodes them; null bytes give null.
     */
    public static byte[] reencodeBytesScaled(byte[] bytes, int q, int chroma, float scale) {
        if (bytes == null) return null;
        Image image = null;
        try
        {
            image = Toolkit.getDefaultToolkit().createImage(bytes);
            return encodeScaled(image, q, chroma, scale);
        } finally {
            // The decoded image is flushed even when encoding throws, which releases its cached
            // pixel data.
            if (image != null) { image.flush(); }
        }
    }

    /**
     * Returns an opaque RGB copy resized by scale without encoding it; the caller owns the result.
     */
    public static BufferedImage scaleImage(Image image, float scale) {
        if (image == null) return null;
        ImageLoadWaiter.waitForLoad(image, 60000L);
        int w = image.getWidth(null), h = image.getHeight(null);
        int w2 = w, h2 = h;
        // Rounds to the nearest pixel: a width of 101 at scale 0.5 gives (int)(50.5 + 0.5) = 51.
        if (scale != 1f) { w2 = (int)(w*scale+0.5f); h2 = (int)(h*scale+0.5f); }
        // A tiny result is raised to 1 pixel because BufferedImage rejects zero sizes; width 1 at
        // scale 0.4 rounds to 0 and becomes 1.
        if (w2 == 0) w2 = 1; if (h2 == 0) h2 = 1;
        Graphics2D g2 = null;
        BufferedImage b = null;
        try {
            b = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_RGB);
            g2 = b.createGraphics();
            // Bilinear interpolation is requested only when resizing.
            if (scale != 1) g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            ImageLoadWaiter w0 = new ImageLoadWaiter();
            do {
                // On Mac OS the image is drawn once at natural size, with no observer, before each
                // scaled draw attempt.
                if (System.getProperty("os.name").startsWith("Mac"))
                    g2.drawImage(image, 0, 0, null);
                // Maps the whole source rectangle (0,0,w,h) onto the destination (0,0,w2,h2); true
                // means every pixel was drawn.
                if (g2.drawImage(image, 0, 0, w2, h2, 0, 0, w, h, w0)) break;
                if (!w0.waitForComplete(60000L)) { System.err.println("Timed out waiting for pixels. askl42"); break; }
        } while (true); return b; } finally {
            if (g2 != null) { g2.dispose(); }
        }
    }

    public static byte[] encodeScaled(Image image, int q, int chroma, float scale) {
        // AlphaComposite.Src makes drawn pixels replace the destination instead of blending over
        // it.
        Composite comp = AlphaComposite.Src;
        return encodeScaledComposite(image, q, chroma, scale, comp);
    }

    /**
     * Scales the image as scaleImage does, but with a composite chosen by the caller, and encodes
     * the copy instead of returning it.
     */
    public static byte[] encodeScaledComposite(Image image, int q, int chroma, float scale, Composite alpha) {
        if (image == null) return null;
        ImageLoadWaiter.waitForLoad(image, 60000L);
        int w = image.getWidth(null), h = image.getHeight(null);
        int w2 = w, h2 = h;
        if (scale != 1f) { w2 = (int)(w*scale+0.5f); h2 = (int)(h*scale+0.5f); }
        if (w2 == 0) w2 = 1; if (h2 == 0) h2 = 1;
        Graphics2D g2 = null;
        BufferedImage b = null;
        try {
            b = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_RGB);
            try {
                g2 = b.createGraphics();
                g2.setComposite(alpha);
                if (scale != 1) g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                ImageLoadWaiter w0 = new ImageLoadWaiter();
                do {
                    if (System.getProperty("os.name").startsWith("Mac"))
                        g2.drawImage(image, 0, 0, null);
                    if (g2.drawImage(image, 0, 0, w2, h2, 0, 0, w, h, w0)) break;
                    if (!w0.waitForComplete(60000L)) { System.err.println("Timed out waiting for pixels. askl42"); break; }
                } while (true);
            } finally {
                // The graphics is disposed before encoding, and this also happens when drawing
                // throws.
                if (g2 != null) { g2.dispose(); }
            }
            return encodeToBytes(b, q, chroma);
        } finally {
            // The temporary image is flushed after encodeToBytes has used it, even on an
            // exception.
            if (b != null) { b.flush(); }
        }
    }

    /**
     * Encodes the alpha channel of the image as a grayscale JPEG.
     */
    public static byte[] encodeGrayscale(Image image, int q, float scale) {
        if (image == null) return null;
        ImageLoadWaiter.waitForLoad(image, 60000L);
        int w = image.getWidth(null), h = image.getHeight(null);
        int w2 = w, h2 = h;
        if (scale != 1f) { w2 = (int)(w*scale+0.5f); h2 = (int)(h*scale+0.5f); }
        if (w2 == 0) w2 = 1; if (h2 == 0) h2 = 1;
        Graphics2D g2 = null;
        BufferedImage b = null;
        try {
            // A TYPE_BYTE_GRAY target sends encodeToStream into its grayscale branch, so the 0x444
            // passed below has no effect.
            b = new BufferedImage(w2, h2, BufferedImage.TYPE_BYTE_GRAY);
            try {
                g2 = b.createGraphics();
                if (scale != 1) g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // The filter copies the alpha byte (c >>> 24) into all three color channels at
                // full opacity, so a pixel with alpha 0x80 becomes 0xff808080 and transparency
                // turns into gray levels.
                Image luminance = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), new RGBImageFilter() { public int filterRGB(int x, int y, int c) { int g = c >>> 24; return 0xff000000 | (g << 16) | (g << 8) | g; } }));
                ImageLoadWaiter w0 = new ImageLoadWaiter();
                do {
                    if (System.getProperty("os.name").startsWith("Mac"))
                        g2.drawImage(luminance, 0, 0, null);
                    if (g2.drawImage(luminance, 0, 0, w2, h2, 0, 0, w, h, w0)) break;
                    if (!w0.waitForComplete(60000L)) { System.err.println("Timed out waiting for pixels. askl42"); break; }
                } while (true);
            } finally {
                if (g2 != null) { g2.dispose(); }
            }
            return encodeToBytes(b, q, 0x444);
        } finally {
            if (b != null) { b.flush(); }
        }
    }

    /**
     * Last quality accepted in promptAndEncode, used as the slider's starting value on the next
     * call; static, so it is shared by all callers.
     */
    public static int quality = 50;

    public static byte[] promptAndEncode(Image image, String filename, String description) {
        if (image == null) return null;
        JPanel masterP = new JPanel();
        masterP.setLayout(new BorderLayout());
        final JSlider jq = new JSlider(JSlider.HORIZONTAL, 0, 100, quality);
        jq.setPaintTicks(true);
        jq.setMajorTickSpacing(25);
        jq.setMinorTickSpacing(5);
        jq.setPaintLabels(true);
        masterP.add(jq, BorderLayout.NORTH);
        if (description != null) masterP.add(new JLabel(description), BorderLayout.SOUTH);
        int ret = OptionDialog.showDialog((Object) masterP, "Select JPEG Quality for " + filename, JOptionPane.OK_CANCEL_OPTION, -1);
        // Any result other than OK returns null and leaves quality unchanged.
        if (ret != JOptionPane.OK_OPTION) return null;
        quality = jq.getValue();

        ImageLoadWaiter.waitForLoad(image, 60000L);
        BufferedImage b = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics g = b.getGraphics();
        ImageLoadWaiter w = new ImageLoadWaiter();
        while (!g.drawImage(image, 0, 0, w)) { if (!w.waitForComplete(60000)) { System.err.println("Timed out waiting for pixels. 213dd"); break; } }
        g.dispose();
        // 0x411 keeps component 0 at full resolution and halves components 1 and 2 in both
        // directions.
        byte[] bytes = encodeToBytes(b, quality, 0x411);
        b.flush();
        return bytes;
    }


    /** Splits each listed PNG into a color JPEG and an alpha mask JPEG. */
    public static void main(String[] argv) throws Exception {
        System.err.println("Usage: java com.brivorio.image.JPEGEncoder file.png file.png ...");
        System.err.println("Usage: ls *.png > pngsep.lst ; ant pngsep-run");
        // File names come from the arguments if there are any, otherwise line by line from
        // pngsep.lst; with neither, the program exits.
        Enumeration ene = null;
        if (argv.length > 0) {
            Vector v = new Vector(argv.length);
            for (int i = 0; i < argv.length; i++) v.addElement(argv[i]);
            ene = v.elements();
        } else if (new File("pngsep.lst").canRead()) {
            ene = new Enumeration() {
                private BufferedReader br;
                private String s;
                public boolean hasMoreElements() {
                    // Opens the list lazily and reads one line ahead into s; repeated calls read
                    // nothing more while s still holds a line.
                    if (s == null) { try {
                        if (br == null) { br = new BufferedReader(new FileReader("pngsep.lst"), 1024); }
                        s = br.readLine(); } catch (IOException ex) { ex.printStackTrace(); }
                    }
                    return s != null;
                }
                public Object nextElement() {
                    try {
                        // Refills s through hasMoreElements, and the finally clears s so the next
                        // call reads the following line; at end of file it returns null.
                        hasMoreElements();
                        return s;
                    } finally {
                        s = null;
                    }
                }
            };
        } else System.exit(0);
        while (ene.hasMoreElements()) {
            String filename = (String)ene.nextElement();
            Image image = Toolkit.getDefaultToolkit().createImage(filename);
            // Strips the extension after the last dot, so img/a.png produces img/aColor.jpg and
            // img/aMask.jpg.
            String basename = filename.substring(0, filename.lastIndexOf('.'));
            FileOutputStream fos = new FileOutputStream(basename + "Color.jpg");
            // ORing in 0xff000000 makes every pixel opaque, so the color file keeps RGB values
            // even where the PNG is transparent.
            fos.write(encodeScaled(Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), new RGBImageFilter() { public int filterRGB(int x, int y, int rgb) { return 0xff000000 | rgb; } })), 100, 0x444, 1f)); fos.close();
            fos = new FileOutputStream(basename + "Mask.jpg");
            // The mask is made from the unfiltered image, whose alpha channel is still intact.
            fos.write(encodeGrayscale(image, 100, 1)); fos.close();
        }
    }
}
