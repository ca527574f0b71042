/*
 * Turns a raster's freshly drawn pixels into filtered output, using settings stored on a shared
 * blackboard under keys formed from the filter name plus a suffix. run swaps the raster's pixels
 * into previousPixels. filterPixels then rebuilds the raster's own array from them in stages: an
 * optional texture mapping, an optional pipeline of effects composited one over another, and an
 * optional blur, with a plain copy when no stage writes. The stages share the instance buffers
 * that run sizes to the pixel count. applyDirty repeats the filtering from the saved pixels when
 * the dirty flag is set, and restorePixels hands the unfiltered pixels back to the raster.
 */
package com.brivorio.meson.filter;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.StringPair;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGluon;

import java.awt.Dimension;

/**
 * Applies all effects: effectPipeline, composite, blur, texture map
 */
public class MesonFilter implements Runnable
{
    private String filterName;
    private Blackboard blackboard;
    /**
     * Set by run when the buffers cannot be allocated; while set, run and applyDirty return at
     * once, and restorePixels is the only code here that clears it.
     */
    private boolean disabled;

    /**
     * Holds the unfiltered input after run swaps it out of the raster; it is both the filter
     * source and the array restorePixels gives back, and null means the buffers must be allocated
     * on the next run.
     */
    public int[] previousPixels;
    /**
     * Raster width and height, refreshed at the start of each run; every row and offset
     * computation below reads the buffers as rows of size.width ints.
     */
    public Dimension size = new Dimension();
    /**
     * Scratch arrays, each as long as the raster's pixel array: copyBuffer keeps the pipeline's
     * input, the half and quarter buffers hold blur pyramid levels, and tempBuffer holds an
     * effect's recolored, blurred or spread result.
     */
    public int[] copyBuffer;
    public int[] halfSizeBuffer;
    public int[] quarterSizeBuffer;
    public int[] tempBuffer;

    /**
     * Filled by drawTexture with the texture raster's size on each call.
     */
    public Dimension textureSize = new Dimension();

    /**
     * Blackboard keys for each setting read during filtering, built once in the constructor from
     * the filter name.
     */
    private StringPair blurKey;
    private StringPair effectPipelineKey;
    private StringPair filterDirtyKey;
    private StringPair javaRasterKey;
    private StringPair textureKey;
    private StringPair textureAlphaKey;
    private StringPair textureAnchorUKey;
    private StringPair textureAnchorVKey;
    private StringPair textureAnchorXKey;
    private StringPair textureAnchorYKey;
    private StringPair textureAngleKey;
    private StringPair textureCompositeKey;
    private StringPair textureRepeatUKey;
    private StringPair textureRepeatVKey;
    private StringPair textureShearUKey;
    private StringPair textureShearVKey;
    private StringPair textureWrapUKey;
    private StringPair textureWrapVKey;

    /**
     * Last kernel built by buildKernel: a square of disc coverage values from 0 to 255.
     */
    public int[] kernelCache;


    public MesonFilter(Blackboard blackboard, String filterName)
    {
        this.blackboard = blackboard;
        this.filterName = filterName;

        blurKey = blackboard.newStringPair(filterName, ".blur");
        effectPipelineKey = blackboard.newStringPair(filterName, ".effectPipeline");
        filterDirtyKey = blackboard.newStringPair(filterName, ".filterDirty");
        javaRasterKey = blackboard.newStringPair(filterName, ".javaRaster");
        textureKey = blackboard.newStringPair(filterName, ".texture");
        textureAlphaKey = blackboard.newStringPair(filterName, ".textureAlpha");
        textureAnchorUKey = blackboard.newStringPair(filterName, ".textureAnchorU");
        textureAnchorVKey = blackboard.newStringPair(filterName, ".textureAnchorV");
        textureAnchorXKey = blackboard.newStringPair(filterName, ".textureAnchorX");
        textureAnchorYKey = blackboard.newStringPair(filterName, ".textureAnchorY");
        textureAngleKey = blackboard.newStringPair(filterName, ".textureAngle");
        textureCompositeKey = blackboard.newStringPair(filterName, ".textureComposite");
        textureRepeatUKey = blackboard.newStringPair(filterName, ".textureRepeatU");
        textureRepeatVKey = blackboard.newStringPair(filterName, ".textureRepeatV");
        textureShearUKey = blackboard.newStringPair(filterName, ".textureShearU");
        textureShearVKey = blackboard.newStringPair(filterName, ".textureShearV");
        textureWrapUKey = blackboard.newStringPair(filterName, ".textureWrapU");
        textureWrapVKey = blackboard.newStringPair(filterName, ".textureWrapV");

        // Registers this filter on the blackboard under the name plus ".javaFilter", then calls
        // force32bit on the filter's raster, which must already be stored under the name plus
        // ".javaRaster".
        blackboard.setGlobal(blackboard.newStringPair(filterName, ".javaFilter"), this);
        ((MesonRaster)blackboard.getGlobal(javaRasterKey, MesonRaster.class)).force32bit();
    }


    /**
     * Refilters from the saved unfiltered pixels when the dirty flag reads "true", but only if the
     * raster is not about to run the filter itself.
     */
    public void applyDirty() throws MesonException
    {
        if (disabled)
            return;

        if (this.getStringValue(filterDirtyKey) == "true")
        {
            MesonRaster raster = (MesonRaster)blackboard.getGlobal(javaRasterKey, MesonRaster.class);
            if (!raster.willRunFilter())
            {
                int[] pixels = raster.getPixels();
                // previousPixels exists only after run has filled it, and a length mismatch means
                // the buffers were sized for an earlier raster size; in those cases only the
                // repaint is requested.
                if (pixels != null && previousPixels != null && pixels.length == previousPixels.length)
                {
                    this.filterPixels(raster);
                }
                blackboard.invoke(filterName + ".repaint", "");
            }
            // The flag is reset even when the raster will run the filter, so later calls do
            // nothing until the flag is set again.
            blackboard.setGlobal(filterDirtyKey, "false");
        }
    }


    /**
     * Gives the unfiltered pixels back to the raster and asks it to run the filter again.
     */
    public void restorePixels()
    {
        if (previousPixels != null)
        {
            MesonRaster raster = (MesonRaster)blackboard.getGlobal(javaRasterKey, MesonRaster.class);
            // The raster takes back the unfiltered pixels; the array it returns is not kept.
            raster.swapPixels(previousPixels);
            raster.runFilter();
            // Clearing previousPixels makes the next run reallocate all five buffers.
            previousPixels = null;
            disabled = false;
        }
    }


    /**
     * Runs the filtering effects on the raster's pixels.
     */
    public void run()
    {
        if (disabled)
            return;

        MesonRaster raster = (MesonRaster)blackboard.getGlobal(javaRasterKey, MesonRaster.class);
        raster.getSizeStates(size);

        int[] pixels = raster.getPixels();

        // Buffers are allocated on the first run, after restorePixels, and whenever the pixel
        // count changes; all five share one length because later code indexes them with the same
        // pixel offsets.
        if (previousPixels == null || pixels.length != previousPixels.length)
        {
            try
            {
                previousPixels = new int[pixels.length];
                copyBuffer = new int[pixels.length];
                halfSizeBuffer = new int[pixels.length];
                quarterSizeBuffer = new int[pixels.length];
                tempBuffer = new int[pixels.length];

                // Passes the size of the extra memory held: five int arrays at four bytes per
                // entry, e.g. 20 × 640000 = 12800000 bytes for an 800x800 raster.
                raster.setExtraMprof(5 * 4 * pixels.length);
            }
            catch (Throwable oom)
            {
                System.err.println("Not enough memory to create " + size.width + "x"
                 + size.height + " FilterImage " + filterName);
                // Any failure during allocation, including OutOfMemoryError, disables the filter
                // instead of propagating; the swap below has not happened yet, so the raster keeps
                // its unfiltered pixels.
                disabled = true;
                return;
            }
        }
        previousPixels = raster.swapPixels(previousPixels);  // previous pixels in raster, ours now in previousPixels for filtering
        raster.setReportNotSolid(true);

        raster.setPixelAlphaFlag();

        try
        {
            filterPixels(raster);
        }
        catch (MesonException ex)
        {
            System.err.println(ex.getMessage());
        }
    }


    /**
     * Builds the output in the raster's current array (pixelsWorking) from previousPixels. src
     * tracks the latest stage's result, and p, besides serving as a loop counter, ends non-zero
     * whenever some stage has written pixelsWorking.
     */
    private final void filterPixels(MesonRaster raster) throws MesonException
    {
        int p = 0;
        int[] src = previousPixels;
        int[] pixelsWorking = raster.getPixels();
        MesonRaster texRaster = null;

        // Initial source and layer 0 destination
        String textureName = getStringValue(textureKey);
        // A non-empty texture name selects the raster stored under that name plus ".javaRaster";
        // drawTexture writes into pixelsWorking, which then becomes the source for the later
        // stages.
        if (textureName != "")
        {
            p = 1;
            texRaster = (MesonRaster)blackboard.getGlobal( textureName + ".javaRaster", MesonRaster.class );
            drawTexture(src, pixelsWorking, texRaster,
             getDoubleValue(textureRepeatUKey), getDoubleValue(textureRepeatVKey),
             getDoubleValue(textureAngleKey),
             getDoubleValue(textureShearUKey), getDoubleValue(textureShearVKey),
             getDoubleValue(textureAnchorUKey), getDoubleValue(textureAnchorVKey),
             getDoubleValue(textureAnchorXKey), getDoubleValue(textureAnchorYKey),
             getStringValue(textureWrapUKey) == "true" ? true : false,
             getStringValue(textureWrapVKey) == "true" ? true : false,
             getStringValue(textureCompositeKey), getDoubleValue(textureAlphaKey));
            src = pixelsWorking;
        }

        FastVector pipeline = (FastVector)blackboard.getGlobal(effectPipelineKey, FastVector.class);
        // A pipeline holding a single empty entry counts as empty, and the stage is skipped.
        if (pipeline.size() > 0 && (pipeline.size() != 1 || pipeline.get(0) != ""))
        {
            // Every effect reads this one copy of the stage input rather than the previous
            // effect's output, so the entries are independent layers composited in pipeline order.
            // The copy must come before the clearing, because after texturing src is pixelsWorking
            // itself.
            int[] effectBuffer = copyBuffer;

            System.arraycopy(src, 0, effectBuffer, 0, src.length);

            // Clearing to 0 lets the first layer land directly, since both compositing routines
            // treat a zero destination pixel as empty.
            for (p = 0; p < pixelsWorking.length; p++)
                pixelsWorking[p] = 0;

            String effectName = null;
            for (p = 0; p < pipeline.size(); p++)
            {
                MesonEffect effect = null;
                effectName = (String)blackboard.evaluate( pipeline.get(p), String.class );
                // An entry that evaluates to an empty name composites the unmodified input at that
                // point in the stack, so an effect name followed by "" draws the effect first and
                // the original pixels over it.
                if (effectName == "")
                {
                    compositeOver(effectBuffer, pixelsWorking);
                }
                else
                {
                    // Effects are looked up by name plus ".javaEffect" and refreshed before
                    // applyEffect reads their fields.
                    effect = (MesonEffect)blackboard.getGlobal( effectName + ".javaEffect", MesonEffect.class );
                    effect.refresh();
                    applyEffect( effectBuffer, pixelsWorking, effect );
                }
                // The pipeline output becomes the input of the blur stage.
                src = pixelsWorking;
            }
        }

        // A positive radius blurs the result of the earlier stages with tint color 0, so the
        // blurred colors are kept.
        double blurRad = getDoubleValue(blurKey);
        if (blurRad > 0)
        {
            p = 1;
            gaussianBlur(src, pixelsWorking, blurRad, 0);
            src = pixelsWorking;
        }

        // No stage wrote the output, so the unfiltered pixels are copied through; otherwise the
        // raster would show the stale contents of the array run swapped in.
        if (p == 0)
        {
            System.arraycopy(src, 0, pixelsWorking, 0, src.length);
        }
    }


    /**
     * Draws src over dest in place using premultiplied ARGB. Each channel becomes src + dest ×
     * (255 − srcAlpha) / 256, and alpha becomes 255 − (255 − srcAlpha)(255 − destAlpha) / 256.
     * Example: src alpha 128, red 64 over dest alpha 255, red 200 gives red 64 + (127 × 200 >> 8)
     * = 163 and alpha 255.
     */
    private final void compositeOver(int[] src, int[] dest)
    {
        int alpha, i, srcColor, destColor;

        for (i = 0; i < src.length; i++)
        {
            srcColor = src[i];

            // A zero pixel is fully transparent and leaves dest unchanged; a zero dest just takes
            // the source, which skips the arithmetic.
            if (srcColor == 0)
                continue;

            destColor = dest[i];

            if (destColor == 0)
                dest[i] = srcColor;
            else
            {
                alpha = (255 - (srcColor >>> 24));
                // alpha 0 here means an opaque source, which replaces dest outright.
                if (alpha == 0)
                    dest[i] = srcColor;
                else
                    dest[i] = ((255 - (alpha * (255 - (destColor >>> 24)) >> 8)) << 24)
                      | ((((srcColor >> 16) & 0xff) + (alpha * ((destColor >> 16) & 0xff) >> 8)) << 16)
                      | ((((srcColor >>  8) & 0xff) + (alpha * ((destColor >>  8) & 0xff) >> 8)) <<  8)
                      |  (((srcColor & 0xff) + (alpha * (destColor & 0xff) >> 8)));
            }
        }
    }


    /**
     * Applies an effect's color, blur or spread to src and composites it, offset, over pixels.
     */
    private final void applyEffect(int[] src, int[] pixels, MesonEffect effect)
    {
        int offsetX = effect.offsetX;
        int offsetY = effect.offsetY;
        int color = effect.color;
        double blurRad = effect.blur;
        double alpha = effect.alpha;
        // A non-empty inner mode makes the layers already composited into pixels act as a coverage
        // mask for this effect; edgeMode "_EDGE" inverts how that mask is used below.
        int[] bottomSrc = effect.inner == "" ? null : pixels;
        String edgeMode = effect.inner;

        // Blur and color choose the preparation. Zero blur with a color recolors the source shape.
        // Any other non-negative blur goes through gaussianBlur, tinted when color is non-zero. A
        // negative blur with a color spreads a glow of radius −blur. A negative blur with color 0
        // leaves src unchanged.
        if (blurRad == 0 && color != 0)
        {
            // Color only, no blur
            int red   = (color >> 16) & 0xff;
            int green = (color >> 8) & 0xff;
            int blue  = color & 0xff;
            int i;
            // Recolors with premultiplied channels: an opaque pixel takes the color as given, and
            // any other pixel keeps its alpha with each channel scaled by it, e.g. color red 200
            // at source alpha 128 gives 200 × 128 >> 8 = 100.
            for (i = 0; i < src.length; i++)
            {
                int pa = src[i];
                if (pa == 0)
                    tempBuffer[i] = 0;
                else
                {
                    int a = pa & -16777216;
                    if (a == -16777216)  // fully opaque source
                        tempBuffer[i] = color;
                    else if ((color & 0x00ffffff) == 0)  // black: keep only the source alpha
                        tempBuffer[i] = a;
                    else
                        tempBuffer[i] = a | (red * (pa >>> 24) >> 8) << 16
                                          | (green * (pa >>> 24) >> 8) << 8
                                          | (blue * (pa >>> 24) >> 8);
                }
            }
            src = tempBuffer;
        }
        else if (blurRad >= 0)
        {
            gaussianBlur(src, tempBuffer, blurRad, color);
            src = tempBuffer;
        }
        else if (blurRad < 0 && color != 0)
        {
            spreadGlow(src, tempBuffer, -blurRad, color);
            src = tempBuffer;
        }

        // Effect opacity on a 0..255 scale, e.g. 0.5 gives 127. It is used as is without an inner
        // mask; with a mask it is rescaled per pixel into a.
        int aFull = (int)(alpha * 255);
        int j, div, a = aFull;
        int w = size.width;

        int xStart, xEnd, xStartOffset;
        // Offsets shift the layer: source columns xStart..xEnd are written from xStartOffset, and
        // the part pushed past the edge is dropped. With width 100 and offsetX 3, columns 0..96
        // land on 3..99; with offsetX −3, columns 3..99 land on 0..96. Rows follow the same rule.
        if (offsetX > 0)
        {
            xStart = 0;
            xEnd = size.width - offsetX;
            xStartOffset = offsetX;
        }
        else
        {
            xStart = -offsetX;
            xEnd = size.width;
            xStartOffset = 0;
        }

        int yStart, yEnd, yStartOffset;
        if (offsetY > 0)
        {
            yStart = 0;
            yEnd = size.height - offsetY;
            yStartOffset = offsetY;
        }
        else
        {
            yStart = -offsetY;
            yEnd = size.height;
            yStartOffset = 0;
        }

        boolean inverted = edgeMode == "_EDGE";

        for (int y = yStart, outY = yStartOffset; y < yEnd; y++, outY++)
        {
            int rowstart = w * y;
            int outRowStart = w * outY;
            for (int x = xStart, outX = xStartOffset; x < xEnd; x++, outX++)
            {
                int source = src[rowstart + x];

                if (source == 0)
                    continue;

                // Inner mode skips pixels with nothing underneath and scales opacity by j/256.
                // Normally j = 255 − (sourceAlpha − bottomAlpha); with "_EDGE", j = bottomAlpha −
                // sourceAlpha. E.g. aFull 255, source alpha 255 and bottom alpha 128 give j = 128
                // and a = 127.
                if (bottomSrc != null)
                {
                    // Scale the effect alpha by how the bottom coverage compares to the source
                    int ba = bottomSrc[outRowStart+outX];
                    if (ba == 0)
                        continue;
                    if (inverted)
                        j = (ba >>> 24) - (source >>> 24);
                    else
                        j = 255 - ((source >>> 24) - (ba >>> 24));
                    if (j <= 0)
                        continue;
                    a = (aFull * j) >> 8;
                    if (a == 0)
                        continue;
                }

                // Scales the premultiplied source by a/256 unless a is 255; the alpha byte uses a
                // directly for opaque pixels. Red is multiplied, shifted and masked in place,
                // which matches (red × a >> 8) << 16, e.g. red 200 at a 127 becomes 99.
                if (a != 255)
                {
                    int saf = source >>> 24;
                    div = saf == 255 ? a : ((a * saf) >> 8);

                    source = (div << 24)
                      | (((source >> 16) & 0xff) * a << 8) & 0x00ff0000
                      | (((source >>  8) & 0xff) * a) & 0x0000ff00
                      |  ((source & 0xff) * a >> 8);
                }

                j = outRowStart + outX;

                int destPixel = pixels[j];

                // Same over operation as compositeOver, inlined with the offset indexes.
                if (destPixel == 0)
                {
                    pixels[j] = source;
                }
                else
                {
                    int alpha2 = source & -16777216;
                    if (alpha2 == 0)
                    {
                        // fully transparent source leaves the destination as is
                    }
                    else
                    {
                        alpha2 = 255 - (source >>> 24);
                        if (alpha2 == 0)
                            pixels[j] = source;
                        else
                            pixels[j] = ((255 - (alpha2 * (255 - (destPixel >>> 24)) >> 8)) << 24)
                              | ((((source >> 16) & 0xff) + (alpha2 * ((destPixel >> 16) & 0xff) >> 8)) << 16)
                              | ((((source >> 8) & 0xff) + (alpha2 * ((destPixel >> 8) & 0xff) >> 8)) << 8)
                              | (((source & 0xff) + (alpha2 * (destPixel & 0xff) >> 8)));
                    }
                }
            }
        }
    }


    /**
     * Combines one source pixel with a sampled texel whose factors come in the order alpha, red,
     * green, blue. "=" takes the texel as it is. Otherwise the source color is un-premultiplied;
     * "+" adds it to the texel, clamped at the texel alpha, and any other mode multiplies the two.
     * The result is premultiplied by the source alpha and, for alpha other than 1, mixed linearly
     * with the original pixel.
     */
    private final int blendColor(int color, float[] rgbaFactors, String composite, double alpha)
    {
        int alpha2 = color >>> 24;

        float a = rgbaFactors[0];
        float r = rgbaFactors[1];
        float g = rgbaFactors[2];
        float b = rgbaFactors[3];

        if (composite != "=")
        {
            float b2 = color & 0xff;
            float g2 = (color >> 8) & 0xff;
            float r2 = (color >> 16) & 0xff;

            // Example: source alpha 128 and red 64 give f near 1.99 and r2 near 127.5; with "+"
            // and texel red 100 at alpha 255, r becomes 227.5, and the premultiply below by
            // 128/255 brings it to about 114.
            if (alpha2 != 255)
            {
                float f = 255.0f / alpha2;
                r2 *= f;
                g2 *= f;
                b2 *= f;
            }

            if (composite == "+")
            {
                b += b2;
                if (b > a)
                    b = a;
                g += g2;
                if (g > a)
                    g = a;
                r += r2;
                if (r > a)
                    r = a;
            }
            else
            {
                b = b * b2 * 0.00392156f;
                g = g * g2 * 0.00392156f;
                r = r * r2 * 0.00392156f;
            }
        }

        if (alpha2 != 255)
        {
            float f = alpha2 / 255.0f;
            a *= f;
            r *= f;
            g *= f;
            b *= f;
        }

        if (alpha != 1.0)
        {
            // Mix the result with the original color
            float mix = (float)alpha;
            float keep = 1.0f - mix;
            a = a * mix + alpha2 * keep;
            r = r * mix + ((color >> 16) & 0xff) * keep;
            g = g * mix + ((color >> 8) & 0xff) * keep;
            b = b * mix + (color & 0xff) * keep;
        }
        // Each channel is truncated toward zero and only its low byte is kept.
        return ((0xff & (int)a) << 24) | (0xff & (int)b) | ((0xff & (int)g) << 8)
          | ((0xff & (int)r) << 16);
    }


    /**
     * Maps the texture raster over the non-transparent pixels of src into dest.
     * @param srcRaster texture raster
     * @param degreesCCW rotation of the texture in degrees
     * @param anchorTexU texture anchor in normalized texture coordinates
     * @param anchorFilterX where in the filter image the texture anchor lies
     */
    private final void drawTexture(int[] src, int[] dest, MesonRaster srcRaster,
     double textureRepeatU, double textureRepeatV, double degreesCCW, double shearU, double shearV,
     double anchorTexU, double anchorTexV, double anchorFilterX, double anchorFilterY,
     boolean wrapU, boolean wrapV, String composite, double alpha)
    {
        int x, y;

        // Wrap modes are set on the texture raster before any texel is read, so they apply to
        // every getTexel call below.
        srcRaster.setWrap(wrapU, wrapV);
        srcRaster.getSize(textureSize);

        int w = size.width;

        // Texels stepped per destination pixel, so that the texture repeats textureRepeatU times
        // across the width; e.g. a 256-wide texture, repeat 1 and width 257 step one texel per
        // pixel. The shears give the cross-axis steps: destStepU per row and destStepV per column.
        float uScale = (float)(textureSize.width * textureRepeatU / (w - 1));
        float destStepU = (float)shearU;
        float destStepV = (float)shearV;
        float vScale = (float)(textureSize.height * textureRepeatV / (size.height - 1));

        // Texel position of low index
        float uLow, vLow;

        // Composes the pixel-to-texel mapping, with column step (uScale, destStepV) and row step
        // (destStepU, vScale), with a rotation of the destination coordinates; scale and shear are
        // kept while the sampling grid turns.
        if (degreesCCW != 0)
        {
            double angle = degreesCCW * 0.0174532925199432957692d;
            float cosAngle = (float)Math.cos(angle);
            float sinAngle = (float)Math.sin(angle);

            float uScaleNew = uScale * cosAngle + destStepU * sinAngle;
            float destStepU_New = -uScale * sinAngle + destStepU * cosAngle;
            float destStepV_New = vScale * sinAngle + destStepV * cosAngle;
            float vScaleNew = vScale * cosAngle - destStepV * sinAngle;

            destStepU = destStepU_New;
            destStepV = destStepV_New;
            uScale = uScaleNew;
            vScale = vScaleNew;
        }

        // Texel coordinates for pixel (0, 0), chosen so that the filter point (anchorFilterX,
        // anchorFilterY) maps to texel (anchorTexU × width, anchorTexV × height), since u = uLow +
        // x·uScale + y·destStepU and v = vLow + y·vScale + x·destStepV.
        uLow = (float)(anchorTexU * textureSize.width - uScale * anchorFilterX - destStepU * anchorFilterY);
        vLow = (float)(anchorTexV * textureSize.height - vScale * anchorFilterY - destStepV * anchorFilterX);

        float[] texel = new float[4];

        // Each row starts one row step further along and each column adds the column step, which
        // avoids per-pixel multiplication.
        for (y = 0; y < size.height; y++, uLow += destStepU, vLow += vScale)
        {
            float u = uLow;
            float v = vLow;

            int pixelIndex = w * y;
            for (x = 0; x < w; x++)
            {
                // Transparent source pixels, and texels that getTexel reports as unavailable, give
                // 0, so the texture shows only within the source's shape.
                if (src[pixelIndex + x] == 0)
                    dest[pixelIndex + x] = 0;
                else if (srcRaster.getTexel(u, v, 0, texel))
                    dest[pixelIndex + x] = blendColor(src[pixelIndex + x], texel, composite, alpha);
                else
                    dest[pixelIndex + x] = 0;
                u += uScale;
                v += destStepV;
            }
        }
    }


    /**
     * Samples two pyramid levels bilinearly with integer weights and mixes them. Fine weights per
     * axis sum to 2^radius and coarse ones to 2^(radius+1), so with fineWeight 4(256 − c) and
     * coarseWeight c both terms scale a constant pixel by 4^(radius+1) × 256, which shiftRight
     * removes. A non-zero mySub255 is a tint: only alpha is interpolated, and the tint is scaled
     * by it.
     */
    private final int interpolateTexel(int a1, int a2, int a3, int a4, int b1, int b2,
     int b3, int b4, int restMinX, int xWeight, int restMinY, int yWeight, int subrestMinX,
     int subX, int subrestMinY, int subY, int fineWeight, int coarseWeight,
     int shiftRight, int mySub255)
    {
        // Bilinear on each of the two pyramid levels, then weighted between the levels
        int outAlpha = ((((a1 >>> 24) * restMinX + (a2 >>> 24) * xWeight) * restMinY
         + ((a3 >>> 24) * restMinX + (a4 >>> 24) * xWeight) * yWeight) * fineWeight
         + (((b1 >>> 24) * subrestMinX + (b2 >>> 24) * subX) * subrestMinY
         + ((b3 >>> 24) * subrestMinX + (b4 >>> 24) * subX) * subY) * coarseWeight) >> shiftRight;

        if (outAlpha == 0)
            return 0;

        // No tint color: interpolate the color channels too
        if (mySub255 == 0)
            return (outAlpha << 24)
              | ((((((a1 >> 16) & 0xff) * restMinX + ((a2 >> 16) & 0xff) * xWeight) * restMinY
              + (((a3 >> 16) & 0xff) * restMinX + ((a4 >> 16) & 0xff) * xWeight) * yWeight) * fineWeight
              + ((((b1 >> 16) & 0xff) * subrestMinX + ((b2 >> 16) & 0xff) * subX) * subrestMinY
              + (((b3 >> 16) & 0xff) * subrestMinX + ((b4 >> 16) & 0xff) * subX) * subY) * coarseWeight) >> shiftRight << 16)
              | ((((((a1 >> 8) & 0xff) * restMinX + ((a2 >> 8) & 0xff) * xWeight) * restMinY
              + (((a3 >> 8) & 0xff) * restMinX + ((a4 >> 8) & 0xff) * xWeight) * yWeight) * fineWeight
              + ((((b1 >> 8) & 0xff) * subrestMinX + ((b2 >> 8) & 0xff) * subX) * subrestMinY
              + (((b3 >> 8) & 0xff) * subrestMinX + ((b4 >> 8) & 0xff) * subX) * subY) * coarseWeight) >> shiftRight << 8)
              | (((((a1 & 0xff) * restMinX + (a2 & 0xff) * xWeight) * restMinY
              + ((a3 & 0xff) * restMinX + (a4 & 0xff) * xWeight) * yWeight) * fineWeight
              + (((b1 & 0xff) * subrestMinX + (b2 & 0xff) * subX) * subrestMinY
              + ((b3 & 0xff) * subrestMinX + (b4 & 0xff) * subX) * subY) * coarseWeight) >> shiftRight);

        // An opaque result returns the tint unchanged, including its own alpha byte.
        if (outAlpha == 255)
            return mySub255;

        return (outAlpha << 24)
          | (((mySub255 >> 16) & 0xff) * outAlpha >> 8 << 16)
          | (((mySub255 >> 8) & 0xff) * outAlpha >> 8 << 8)
          | ((mySub255 & 0xff) * outAlpha >> 8);
    }


    // Per-channel average of two ARGB pixels
    private static int averagePixels(int p1, int p2)
    {
        // Adds the shared bits to half of the differing bits, masked so no bit shifts into the
        // neighbouring channel; each byte becomes floor((a + b) / 2), e.g. 3 and 6 give 2 + 2 = 4.
        return (((p1 ^ p2) & 0xfefefefe) >>> 1) + (p1 & p2);
    }


    /**
     * Approximates a blur of the given radius by interpolating between two levels of a
     * pyramid of half-size images.  A non-zero color replaces the blurred colors, keeping
     * the blurred alpha.
     */
    private final void gaussianBlur(int[] src, int[] dest, double blurRad, int color)
    {
        // radius is the integer part of blurRad; the fractional part sets the mix between the two
        // pyramid levels.
        int w = size.width;
        int radius = (int)blurRad;

        // Make a pyramid of half-size images, one level per unit of radius
        int i, x, y;
        // Level 0 reads src into halfSizeBuffer, and level 1 reads that into quarterSizeBuffer;
        // after that the two buffers swap roles, and each level overwrites the one two steps back,
        // so the pyramid passes never write src. After radius + 1 passes, array holds the level
        // halved radius times (levelW wide) and arrayOut the next smaller one (newW wide); with
        // radius 0, array is src itself.
        int[] array = src;
        int[] arrayOut = halfSizeBuffer;
        int h = size.height;
        int levelW = w;
        int newH = h / 2;
        int newW = w / 2;

        for (i = 0; i <= radius; i++)
        {
            if (i == 1)
            {
                array = halfSizeBuffer;
                arrayOut = quarterSizeBuffer;
                levelW = newW;
                h = newH;
                newW = levelW / 2;
                newH = h / 2;
            }
            else if (i > 0)
            {
                int[] newOut = array;
                array = arrayOut;
                arrayOut = newOut;
                levelW = newW;
                h = newH;
                newW = levelW / 2;
                newH = h / 2;
            }

            // xPrev and yPrev start at 0, and the next row and column are clamped at the far
            // edges, so border samples repeat instead of leaving the level.
            int yPrev = 0;
            int yOff = 0;
            for (y = 0; y < newH; y++)
            {
                int yRow = yOff * levelW;
                int outRow = y * newW;
                int yPrevRow = yPrev * levelW;
                int yNextRow = yOff < h - 1 ? yRow + levelW : yRow;
                int xPrev = 0;
                int xOff = 0;
                for (x = 0; x < newW; x++)
                {
                    int xNext = xOff < levelW - 1 ? xOff + 1 : xOff;
                    // Averages the eight neighbours of (2x, 2y) in three rounds of pairwise
                    // averages; the center pixel itself is not among them.
                    arrayOut[outRow + x] = averagePixels(averagePixels(averagePixels(array[yPrevRow + xPrev],
                     array[yPrevRow + xOff]), averagePixels(array[yPrevRow + xNext], array[yRow + xPrev])),
                     averagePixels(averagePixels(array[yRow + xNext], array[yNextRow + xPrev]),
                     averagePixels(array[yNextRow + xOff], array[yNextRow + xNext])));
                    xOff += 2;
                    xPrev = xOff - 1;
                }
                yOff += 2;
                yPrev = yOff - 1;
            }
        }

        // Interpolate between the last two levels of the pyramid
        int miniHigh = radius + 1;

        int subEnd = 1 << radius;
        int subEndHigh = 1 << miniHigh;

        int miniMinus1Minus1 = subEnd - 1;
        int miniMinus1Plus1 = subEndHigh - 1;

        // For blurRad 2.25 this gives radius 2, coarseWeight 64, fineWeight 768 and shiftRight 14,
        // so the fine level (width w >> 2) contributes three quarters and the coarser one a
        // quarter.
        int coarseWeight = (int)(256.0 * (blurRad - radius));
        int fineWeight = 4 * (256 - coarseWeight);
        int shiftRight = miniHigh + miniHigh + 8;

        for (y = 0; y < size.height - 1; y++)
        {
            int yFine = y >> radius;
            int yCoarse = y >> miniHigh;
            int yFrac = y & miniMinus1Minus1;
            int yFracInv = subEnd - yFrac;
            int yFracHigh = y & miniMinus1Plus1;
            int yFracHighInv = subEndHigh - yFracHigh;
            int fineRow = yFine * levelW;
            int coarseRow = yCoarse * newW;
            int outRow = y * w;

            for (x = 0; x < size.width; x++)
            {
                int xFine = x >> radius;
                int xCoarse = x >> miniHigh;
                // Position inside the fine texel: e.g. radius 2 and x = 5 give xFine 1, weighted 3
                // on texel 1 and 1 on texel 2 out of 4. The coarse level does the same with
                // 2^(radius+1), and neighbour columns are clamped at each level's right edge.
                int xFrac = x & miniMinus1Minus1;
                int xFracInv = subEnd - xFrac;
                int xFracHigh = x & miniMinus1Plus1;
                int xFracHighInv = subEndHigh - xFracHigh;
                int xFineNext = xFine + 1;
                int xCoarseNext = xCoarse + 1;
                if (xFineNext >= levelW)
                    xFineNext = xFine;
                if (xCoarseNext >= newW)
                    xCoarseNext = xCoarse;

                dest[outRow + x] = interpolateTexel(array[fineRow + xFine], array[fineRow + xFineNext],
                 array[fineRow + xFine + levelW], array[fineRow + xFineNext + levelW],
                 arrayOut[coarseRow + xCoarse], arrayOut[coarseRow + xCoarseNext],
                 arrayOut[coarseRow + xCoarse + newW], arrayOut[coarseRow + xCoarseNext + newW],
                 xFracInv, xFrac, yFracInv, yFrac, xFracHighInv, xFracHigh, yFracHighInv, yFracHigh,
                 fineWeight, coarseWeight, shiftRight, color);
            }
        }
    }


    /**
     * Fraction of the unit pixel centered at (x, y), relative to the disc center, that lies inside
     * the disc. When x and y are non-negative, as buildKernel passes them, corner (x + 0.5, y +
     * 0.5) is the farthest one, so the whole pixel is inside if that corner is. Otherwise each of
     * 16 samples at ±0.125 and ±0.375 adds 1/16.
     */
    private final double circleCoverage(double x, double y, double radius)
    {
        double radius2 = radius * radius;

        double sy = .5 + y;
        double sx = .5 + x;

        // Whole pixel inside the circle
        if ((sx * sx + sy * sy) <= radius2)
            return 1;

        // Otherwise sample a 4x4 grid within the pixel
        double sum = 0;

        for (sy = y - 0.375; sy <= (y + 0.375); sy += 0.25)
        for (sx = x - 0.375; sx <= (x + 0.375); sx += 0.25)
        if ((sx * sx + sy * sy) <= radius2)
            sum += 0.0625;
        return sum;
    }


    public double cachedKernelSigma = 0;
    private final int[] buildKernel(int sigma1, double sigma)
    {
        // A kernel is reused only when sigma equals cachedKernelSigma; otherwise a new one
        // replaces kernelCache.
        if (sigma == cachedKernelSigma)
            return kernelCache;

        int row, col;
        // Side of the square kernel, 2 × sigma1 + 1 (e.g. 5 for sigma1 2), centered at index
        // sigma1.
        int logSize = (sigma1 << 1) + 1;

        int[] k = new int[logSize * logSize];
        kernelCache = k;
        // Only one octant is computed (col ≤ row ≤ sigma1, at offsets sigma1 − row and sigma1 −
        // col from the center). Each value is written to the eight positions the disc's symmetry
        // maps it to; on the diagonals and at the center these coincide.
        for (row = 0; row <= sigma1; row++)
        {
            for (col = 0; col <= row; col++)
            {
                int value = RasterGluon.fastFloor(255 * (circleCoverage(sigma1 - row, sigma1 - col, sigma)));

                // Fill all eight symmetric positions
                int mirRow = logSize - row - 1;
                int mirCol = logSize - col - 1;
                k[mirCol * logSize + mirRow] = value;
                k[mirRow * logSize + mirCol] = value;
                k[col * logSize + mirRow] = value;
                k[row * logSize + mirCol] = value;
                k[mirCol * logSize + row] = value;
                k[mirRow * logSize + col] = value;
                k[col * logSize + row] = value;
                k[row * logSize + col] = value;
            }
        }

        return k;
    }


    /**
     * Spreads the source alpha by a disc of the given radius and colors the result.
     */
    private final void spreadGlow(int[] src, int[] dest, double blurRad, int color)
    {
        int i, x, y;
        // Whole-pixel radius derived from blurRad, e.g. 2.3 gives ceil(1.8) = 2 and a 5 × 5
        // kernel.
        int radius = RasterGluon.fastCeil(blurRad - 0.5f);

        int w = size.width;

        int wr2 = (radius << 1) + 1;
        int[] kernel = buildKernel(radius, blurRad);

        // dest first holds plain alpha values 0..255 per pixel rather than ARGB, and is converted
        // to colored pixels at the end.
        int clearSizeTotal = size.width * size.height;
        int alpha;
        for (i = 0; i < clearSizeTotal; i++)
            dest[i] = 0;

        // Only source pixels at least radius away from every edge are spread, so kernel positions
        // never leave the image.
        int y1In = radius, y1End = size.height - radius;
        int y2In;

        int x1In = radius, x1End = size.width - radius;
        int x2In;

        for (y = y1In; y < y1End; y++)
        {
            int yTimesW = y * w;
            for (x = x1In; x < x1End; x++)
            {
                alpha = src[yTimesW + x] >>> 24;
                if (alpha != 0)
                {
                    for (y2In = 0; y2In < wr2; y2In++)
                    {
                        // Kernel y
                        for (x2In = 0; x2In < wr2; x2In++)
                            // Kernel x
                        {
                            int kernelYTimesW = y2In * wr2;
                            int destY = (y + (y2In - radius)) * w;

                            int destPixel = (x + (x2In - radius));

                            int destJ = destPixel + destY;
                            int destAlpha = dest[destJ];
                            // Each kernel weight times the source alpha, divided by 256, merges
                            // into the accumulated alpha as 255 − (255 − b)(255 − d) / 256, so
                            // overlapping spreads only grow; e.g. 128 and 128 give 192. A pixel
                            // already at 255 is left alone.
                            if (destAlpha < 255)
                            {
                                int b = (kernel[kernelYTimesW + x2In] * alpha >> 8);
                                if (b != 0)
                                {
                                    if (destAlpha != 0
                                     && b != 255)
                                    {
                                        dest[destJ] = (255 - ((255 - b) * (255 - destAlpha) >> 8));
                                    }
                                    else
                                        dest[destJ] = b;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Turn the spread alpha into colored pixels
        int colorR = (color >> 16) & 0xff;
        int colorG = (color >> 8) & 0xff;
        int colorB = color & 0xff;

        // Output is premultiplied: the alpha goes in the top byte and each color channel is scaled
        // by it.
        for (i = 0; i < clearSizeTotal; i++)
        {
            alpha = dest[i];
            if (alpha != 0)
                dest[i] = alpha << 24
                  | (colorR * alpha >> 8) << 16
                  | (colorG * alpha >> 8) << 8
                  | (colorB * alpha >> 8);
        }
    }


    /**
     * Returns the blackboard value for the key cast to String; callers test it against "true", ""
     * and the composite mode strings.
     */
    private final String getStringValue(StringPair key)
    {
        return (String)(blackboard.getGlobal(key, String.class));
    }


    /**
     * Reads a numeric setting by unboxing the Double the blackboard returns for the key.
     */
    private final double getDoubleValue(StringPair key)
    {
        return ((Double)(blackboard.getGlobal(key, Double.class))).doubleValue();
    }
}
