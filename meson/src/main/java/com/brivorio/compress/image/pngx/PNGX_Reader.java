/*
 * Decodes the input stream with NlcDecoder and hands the whole image to one ImageConsumer each
 * time startProduction runs. Decoding, conversion of straight alpha to premultiplied form, and the
 * hint, dimension and pixel calls all happen inside startProduction. addConsumer and
 * requestTopDownLeftRightResend only swap the stored consumer. The flag constants are custom hint
 * bits that describe alpha, premultiplication, multiple states and the decoder to the consumer.
 * main is a command-line converter: it reads the file named by its first argument and writes a PNG
 * to the second, with transparent pixels flattened.
 */
package com.brivorio.compress.image.pngx;

import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import unnamed.NlcDecoder;

public class PNGX_Reader implements ImageProducer
{
    private InputStream ins;
    private ImageConsumer ic;

    /**
     * When true, setDimensions is skipped for single-state images, and images with alpha get the
     * HAS_ALPHA hint.
     */
    private boolean topDownResend = false;

    private int w;
    private int h;
    private int [] pixels;

    public static ColorModel PNGX_COLOR_MODEL = ColorModel.getRGBdefault();

    // image attributes

    // set when the image has alpha and top-down resend is requested
    public static int HAS_ALPHA = 16384;
    // used to indicate the decoder
    public static int PNGX = 32768;
    // alpha is pre-multiplied if flag set
    public static int PREMULTIPLIED = 65536;
    // set when the image has more than one state
    public static int MULTI_STATE = 131072;

    /**
     * Set by any exception during decoding and never cleared, so once it is set every later
     * startProduction call ends with IMAGEERROR.
     */
    private boolean failed;

    /**
     * More than one state adds the MULTI_STATE hint and forces setDimensions even when top-down
     * resend was requested.
     */
    private int stateCount;

    public PNGX_Reader(InputStream ins, ImageConsumer ic)
    {
        this(ins, ic, false, 1);
    }

    public PNGX_Reader(InputStream ins, ImageConsumer ic, boolean trlr, int sc)
    {
        this.ins = ins;
        this.ic = ic;
        topDownResend = trlr;
        stateCount = sc;
    }

    public synchronized void startProduction(ImageConsumer ic)
    {
        if (ic == null)
            return;
        this.ic = ic;

        try
        {
            // decode the stream
            NlcDecoder nlcdecoder = new NlcDecoder(new DataInputStream(ins));
            nlcdecoder.decode();
            pixels = nlcdecoder.getPixels();
            w = nlcdecoder.getWidth();
            h = nlcdecoder.getHeight();
            // Only images with alpha that the decoder has not already premultiplied are converted,
            // and fully opaque pixels (alpha 255) are left untouched.
            if (!(nlcdecoder.isPremultiplied()) && nlcdecoder.hasAlpha())
            {
                // pre-multiply alpha values with RGB values
                int n = pixels.length;
                int p, a;
                for (int i = 0; i < n; i++)
                {
                    p = pixels[i];
                    a = (p >>> 24);
                    if (a != 255)
                    {
                        if (a == 0)
                            pixels[i] = 0;  // alpha is zero then rgb must be zero
                        else
                        {
                            // Each channel becomes (a + 1) * c / 256, taken by placing the product
                            // and masking a byte instead of dividing. For example, a = 128 and c =
                            // 200 give 129 * 200 = 25800 = 0x64C8, so the channel becomes 0x64 =
                            // 100. Only the blue term is shifted right; the red and green masks
                            // pick the same high byte at their own positions.
                            pixels[i] = (a << 24 |
                                         (((a + 1) * ((p >> 16) & 0xFF)) << 8) & 0x00FF0000 |
                                         (((a + 1) * ((p >> 8) & 0xFF)) & 0x0000FF00) |
                                         ((a + 1) * (p & 0xFF)) >> 8);

                        }
                    }
                }
            }
            // AreaAveragingScaleFilter averages smoothly only when told that rows arrive top-down
            // and complete, which holds because the image goes out in one setPixels call. Other
            // consumers get the custom flag bits, each in its own setHints call.
            if (this.ic instanceof java.awt.image.AreaAveragingScaleFilter)
                this.ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES);
            else
            {
                if (nlcdecoder.hasAlpha() && topDownResend)
                    this.ic.setHints(HAS_ALPHA);
                if (stateCount > 1)
                    this.ic.setHints(MULTI_STATE);
                this.ic.setHints(PNGX);
                if (nlcdecoder.isPremultiplied())
                    this.ic.setHints(PREMULTIPLIED);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
            failed = true;
        }

        if (failed)
        {
            this.ic.imageComplete(ImageConsumer.IMAGEERROR);
            return;
        }

        if (!topDownResend ||
            stateCount > 1)
            this.ic.setDimensions(w, h);

        // The pixel array is row-major with scansize w from offset 0, so it must hold w * h
        // entries.
        this.ic.setPixels(0, 0, w, h, PNGX_COLOR_MODEL, pixels, 0, w);
        this.ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
    }

    // only one image consumer is kept
    public void addConsumer(ImageConsumer ic)
    {
        this.ic = ic;
    }

    public synchronized void removeConsumer(ImageConsumer ic)
    {
        if (this.ic != null)
            this.ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
        this.ic = null;
    }

    public boolean isConsumer(ImageConsumer ic)
    {
        return this.ic == ic;
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic)
    {
        this.ic = ic;
    }

    public static void main(String args[])
    {
        try
        {
            DataInputStream dis = new DataInputStream(new FileInputStream(args[0]));
            NlcDecoder nd = new NlcDecoder(dis);
            try
            {
                nd.decode();
            }
            finally
            {
                dis.close();
            }

            int[] pixels = nd.getPixels();

            if (nd.hasAlpha())
            {
                // hack into the components to force the non-transparent
                // portion to reveal the true colour
                for (int i = 0; i < pixels.length; i++)
                {
                    int p = pixels[i];
                    int a = p >>> 24;

                    // Each colour channel is raised by 255 - a and clamped, then alpha is forced
                    // opaque. For example, a = 55 and r = 100 give 300, clamped to 255, while a =
                    // 200 and r = 100 give 155.
                    if (a != 255)
                    {
                        // ARGB
                        int r = ((p >> 16) & 0xFF) + (255 - a); if (r > 255) r = 255;
                        int g = ((p >> 8) & 0xFF) + (255 - a); if (g > 255) g = 255;
                        int b = (p & 0xFF) + (255 - a); if (b > 255) b = 255;
                        pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
                    }
                }
            }

            NlcDecoder.writePng(pixels, nd.getWidth(), nd.getHeight(), args[1]);
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
    }
}
