/*
 * Encodes an ARGB pixel array one macroblock at a time into quantized wavelet coefficients.
 * encodeMacroblock first checks whether the block repeats its upper or left neighbour and, if so,
 * writes only a reuse code. Otherwise it copies the block plus a border into Y, U, V and optional
 * alpha planes, repeating edge pixels where the window leaves the image, and lifts each plane
 * through transformLevel levels. It then asks packAndCheckRange whether long coefficients are
 * needed, quantizes with the table from setQuality, and writes the planes. Output goes to an
 * internal VarBitEncoder, read back through getOutput, when no RunLengthEncoder is given, and to
 * that RunLengthEncoder otherwise; setSource and setQuality must be called before encoding.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

public class MacroblockCoder {
    /**
     * Static and shared: if set before construction, a floating-point luma plane is kept and
     * classified for each block, and constructing a coder that has a RunLengthEncoder clears it
     * for every later coder.
     */
    public static boolean useFloat = false;
    /**
     * Passed to FrameClassifier.classify, where a result of 1 marks the block as flat.
     */
    public static float lumaThreshold = (float)0;

    /**
     * Set for each block only while useFloat is on; a flat block is quantized with scale 1 instead
     * of the table entry, and the flag is passed to every encodeBlock call.
     */
    private boolean flatBlock;

	/**
	 * True when no RunLengthEncoder was given; it selects the VarBitEncoder output path and the
	 * FrameDecoder2 status codes.
	 */
	private boolean standalone;
	public static boolean useSideBuffers = false;
	public static boolean debugOutput = false;
	private float scaleX;
    private float scaleY;
    private int width;
    private int height;
    private int paddedWidth;
    private int paddedHeight;
    private int borderSize;
    private boolean skipUniform;
    private int[] pixels;
    private int imageWidth;
    private int imageHeight;
    private int[] yPlane;
    private int[] uPlane;
    private int[] vPlane;
    private int[] alphaPlane;
    private float[] lumaFloat;
    private int transformLevel;
    private int quantStep;
    private float[]	quantTable;
    /**
     * Holds the Y, U and V coefficients of each position in one int, filled by packAndCheckRange,
     * which also uses scratch as its work array.
     */
    private int[] packed;
    private int[] scratch;
    private RunLengthEncoder source;
    private VarBitEncoder encoder;
    private boolean hasAlphaPlane;
    private AlphaEncoder alphaCoder;
    private GradientCoder yCoder;
    private GradientCoder uCoder;
    private GradientCoder vCoder;
    private GradientCoder alphaSideCoder;
    private WaveletTransform waveletTransform;
    /**
     * Only the comparison with the block above is turned off; findReuseType still compares with
     * the block to the left.
     */
    private boolean disableReuse;
    
    public MacroblockCoder(int width, int height, RunLengthEncoder source, boolean skipMacroblocks, int transformLevel, int quantStep, int borderSize, boolean alpha) {
        this.borderSize = 0;
        standalone = false;
        scaleX = 2.0F;
        scaleY = 2.0F;
        waveletTransform = new WaveletTransform();
        this.width = width;
        this.height = height;
        // The padded sizes use the borderSize parameter on both sides; for example, a 16 by 16
        // block with border 2 gives 20 by 20, the size of every plane array.
        paddedWidth = width + (borderSize<<1);
        paddedHeight = height + (borderSize<<1);
        hasAlphaPlane = alpha;
        this.source = source;
        skipUniform = skipMacroblocks;
        yPlane = new int[paddedWidth * paddedHeight];
        uPlane = new int[paddedWidth * paddedHeight];
        vPlane = new int[paddedWidth * paddedHeight];
        packed = new int[paddedWidth * paddedHeight];
        scratch = new int[paddedWidth * paddedHeight];
        this.transformLevel = transformLevel;
        this.quantStep = quantStep;
        this.borderSize = borderSize;
        if (useFloat)
          lumaFloat = new float[paddedWidth * paddedHeight];
        if (source == null)
            standalone = true;
        // Only a standalone coder owns a VarBitEncoder; otherwise encoder stays null and is handed
        // on as null to the alpha and gradient coders.
        if (standalone)
            encoder = new VarBitEncoder(width, height, transformLevel);
        if (alpha) {
            alphaPlane = new int[paddedWidth * paddedHeight];
            alphaCoder = new AlphaEncoder(paddedWidth, paddedHeight, encoder);
            if (useSideBuffers)
                alphaSideCoder = new GradientCoder(paddedWidth, paddedHeight, encoder, null);
        }
        if (useSideBuffers) {
            yCoder = new GradientCoder(paddedWidth, paddedHeight, encoder, null);
            uCoder = new GradientCoder(paddedWidth, paddedHeight, encoder, null);
            vCoder = new GradientCoder(paddedWidth, paddedHeight, encoder, null);
        }
        // useFloat is static, so this clears it for all coders, although this instance has already
        // allocated lumaFloat if the flag was set.
        if (!standalone)
            useFloat = false;
    }

    public void setSource(int[] source, int width, int height) {
        pixels = source;
        imageWidth = width;
        imageHeight = height;
    }

    /**
     * quantize reads quantTable for every coded block, so this must run before the first block
     * that is not reused.
     */
    public void setQuality(float x, float y) {
        scaleX = x;
        scaleY = y;
        quantTable = VideoFrameDecoder.buildWeights(x, y, paddedWidth, paddedHeight, transformLevel, 1.0F);
    }

    public void setDisableReuse(boolean disable) {
        disableReuse = disable;
    }

    /**
     * Non-standalone coders return null because their data went to the RunLengthEncoder.
     */
    public byte[] getOutput() {
        if (standalone)
            return encoder.finish();
        else
            return null;
    }

    public void encodeMacroblock(int blockX, int blockY) {
        boolean xBoundary = false;
        boolean yBoundary = false;
        if (skipUniform) {
            // A nonzero code means the block repeats a neighbour, so only that code is written and
            // the planes are left untouched.
            int copyCode = findReuseType(blockX, blockY);
            if (copyCode != 0) {
                if (standalone) {
                    // Codes in BlockDecoder form are turned into their FrameDecoder2 counterparts
                    // before the VarBitEncoder sees them.
                    if (copyCode == BlockDecoder.SKIP_CODE)
                        copyCode = FrameDecoder2.statusTwo;
                    else
                    if (copyCode == BlockDecoder.ERROR_CODE)
                        copyCode = FrameDecoder2.statusOne;
                    encoder.encodeBlock(null, copyCode, false, false, false);
                } else
                {
                    source.writeRun(copyCode);
                }
                return;
            }
        }
        // Fills the padded window row by row, with j and i starting at -borderSize so that border
        // pixels come from the image where it exists. Rows above the image are left for the
        // yBoundary pass, rows below it copy the row above, and columns past the right edge copy
        // their left neighbour.
        for (int j = -borderSize; j < height + borderSize; j++) {
            if (blockY + j < 0)
                yBoundary = true;
            else
            if (blockY + j < imageHeight)
            {
                for (int i = -borderSize; i < width + borderSize; i++) {
                    if (blockX + i < 0)
                        xBoundary = true;
                    else
                    {
                        int macroblockOffset = (j + borderSize) * paddedWidth + (i + borderSize);
                        if (blockX + i < imageWidth) {
                            int pos = (blockY + j) * imageWidth + (blockX + i);
                            int red = pixels[pos] >> 16 & 0xff;
                            int green = pixels[pos] >> 8 & 0xff;
                            int blue = pixels[pos] & 0xff;
                            // Y averages the channels with green counted twice, and U and V are
                            // differences from green; for example, r=200, g=100, b=50 gives Y=112,
                            // U=-50 and V=100.
                            yPlane[macroblockOffset] = (red + 2 * green + blue) / 4;
                            if (useFloat)
                                lumaFloat[macroblockOffset] = (float) 0.2990000000000000D * (float)red + (float) 0.5870000000000000D * (float)green + (float) 0.1140000000000000D * (float)blue;
                            uPlane[macroblockOffset] = blue - green;
                            vPlane[macroblockOffset] = red - green;
                            if (hasAlphaPlane)
                                alphaPlane[macroblockOffset] = pixels[pos] >>> 24;
                        } else
                        {
                            // Past the right image edge the pixel to the left is repeated; it is
                            // already filled because i counts upward.
                            yPlane[macroblockOffset] = yPlane[macroblockOffset - 1];
                            if (useFloat)
                                lumaFloat[macroblockOffset] = lumaFloat[macroblockOffset - 1];
                            uPlane[macroblockOffset] = uPlane[macroblockOffset - 1];
                            vPlane[macroblockOffset] = vPlane[macroblockOffset - 1];
                            if (hasAlphaPlane)
                                alphaPlane[macroblockOffset] = alphaPlane[macroblockOffset - 1];
                        }
                    }
                }
            } else
            for (int i = 0; i < paddedWidth; i++) {
                // Rows below the image repeat the row above across the whole padded width, border
                // columns included.
                int macroblockOffset = (j + borderSize) * paddedWidth + i;
                yPlane[macroblockOffset] = yPlane[macroblockOffset - paddedWidth];
                if (useFloat)
                    lumaFloat[macroblockOffset] = lumaFloat[macroblockOffset - paddedWidth];
                uPlane[macroblockOffset] = uPlane[macroblockOffset - paddedWidth];
                vPlane[macroblockOffset] = vPlane[macroblockOffset - paddedWidth];
                if (hasAlphaPlane)
                    alphaPlane[macroblockOffset] = alphaPlane[macroblockOffset - paddedWidth];
            }

        }

        // Top border rows that lie outside the image are filled from the bottom up, each copying
        // the row below, so the first image row spreads upward. When xBoundary is set, the left
        // border columns are skipped here and filled by the next pass.
        if (yBoundary) {
            for (int j = borderSize - 1; j >= 0; j--) {
                for (int i = 0; i < paddedWidth; i++) {
                    if (!xBoundary || i >= borderSize) {
                        int macroblockOffset = j * paddedWidth + i;
                        yPlane[macroblockOffset] = yPlane[macroblockOffset + paddedWidth];
                        if (useFloat)
                            lumaFloat[macroblockOffset] = lumaFloat[macroblockOffset + paddedWidth];
                        uPlane[macroblockOffset] = uPlane[macroblockOffset + paddedWidth];
                        vPlane[macroblockOffset] = vPlane[macroblockOffset + paddedWidth];
                        if (hasAlphaPlane)
                            alphaPlane[macroblockOffset] = alphaPlane[macroblockOffset + paddedWidth];
                    }
                }

            }

        }
        // Left border columns are filled right to left in every row, each copying its right
        // neighbour, so the first image column spreads leftward; running after the top pass gives
        // the corner a value too.
        if (xBoundary) {
            for (int j = 0; j < paddedHeight; j++) {
                for (int i = borderSize - 1; i >= 0; i--) {
                    int macroblockOffset = j * paddedWidth + i;
                    yPlane[macroblockOffset] = yPlane[macroblockOffset + 1];
                    if (useFloat)
                        lumaFloat[macroblockOffset] = lumaFloat[macroblockOffset + 1];
                    uPlane[macroblockOffset] = uPlane[macroblockOffset + 1];
                    vPlane[macroblockOffset] = vPlane[macroblockOffset + 1];
                    if (hasAlphaPlane)
                        alphaPlane[macroblockOffset] = alphaPlane[macroblockOffset + 1];
                }

            }
        }
        // The classifier result sets flatBlock, which is also published through
        // VideoEncoder.traceEnabled and so changes which coefficients quantize keeps.
        if (useFloat) {
            FrameClassifier classifier = new FrameClassifier(lumaFloat);
            if (classifier.classify(MacroblockCoder.lumaThreshold) == 1)
                flatBlock = true;
            else
                flatBlock = false;
            VideoEncoder.traceEnabled = flatBlock;
        }
        // The debug dumps print the planes before the transform, after it and after quantization;
        // they only read state.
        if (debugOutput)
            System.out.println("x0=" + blockX + " y0=" + blockY);
        if (debugOutput)
        {
            System.out.println("ARGB");
            for (int j = 0; j < paddedHeight && blockY + j < imageHeight; j++)
            {
                for (int i = 0; i < paddedWidth && blockX + i < imageWidth; i++)
                    System.out.print(Integer.toHexString(pixels[(blockY + j) * imageWidth + (blockX + i)]) + " ");

                System.out.println();
            }

        }
        if (debugOutput)
        {
            System.out.println();
            System.out.println("   Macroblock Original Y component x=" + blockX + " y=" + blockY + " upperBorderIncomplete=" + yBoundary + " leftBorderIncomplete=" + xBoundary);
            for (int j = 0; j < paddedHeight; j++)
            {
                for (int i = 0; i < paddedWidth; i++)
                    System.out.print(yPlane[j * paddedWidth + i] + " ");

                System.out.println();
            }

            System.out.println("USE_LONG_RECONSTRUCT=" + hasLargeCoefficients(yPlane));
            System.out.println("   Macroblock U component");
            for (int j = 0; j < paddedHeight; j++) {
                for (int i = 0; i < paddedWidth; i++)
                    System.out.print(uPlane[j * paddedWidth + i] + " ");

                System.out.println();
            }

            System.out.println("USE_LONG_RECONSTRUCT=" + hasLargeCoefficients(uPlane));
            System.out.println("   Macroblock V component");
            for (int j = 0; j < paddedHeight; j++) {
                for (int i = 0; i < paddedWidth; i++)
                    System.out.print(vPlane[j * paddedWidth + i] + " ");

                System.out.println();
            }

            System.out.println("USE_LONG_RECONSTRUCT=" + hasLargeCoefficients(vPlane));
            if (alphaPlane != null)
            {
                System.out.println("   Macroblock A component");
                for (int j = 0; j < paddedHeight; j++)
                {
                    for (int i = 0; i < paddedWidth; i++)
                        System.out.print(alphaPlane[j * paddedWidth + i] + " ");

                    System.out.println();
                }

            }
            System.out.println("--------------------------------------");
        }
        // Gradient coders subtract a gradient from each plane before the transform, and their data
        // is written after the planes, in standalone mode only.
        if (useSideBuffers)
        {
            yCoder.removeGradient(yPlane);
            uCoder.removeGradient(uPlane);
            vCoder.removeGradient(vPlane);
        }
        boolean varyingAlpha = false;
        if (hasAlphaPlane)
        {
            // analyze decides whether alpha varies within the block; constant alpha skips the
            // transform, quantization and plane coding.
            varyingAlpha = alphaCoder.analyze(alphaPlane);
            if (useSideBuffers && varyingAlpha)
                alphaSideCoder.removeGradient(alphaPlane);
        }
        // Level i lifts the top-left region whose width and height halveRepeatedly gives for i;
        // all planes share the stride paddedWidth.
        for (int i = 0; i < transformLevel; i++)
        {
            int subsectionWidth = VideoFrameDecoder.halveRepeatedly(paddedWidth, i);
            int subsectionHeight = VideoFrameDecoder.halveRepeatedly(paddedHeight, i);
            ArrayWavelet.liftIntsPlain(yPlane, 0, 0, subsectionWidth, subsectionHeight, paddedWidth);
            ArrayWavelet.liftIntsPlain(uPlane, 0, 0, subsectionWidth, subsectionHeight, paddedWidth);
            ArrayWavelet.liftIntsPlain(vPlane, 0, 0, subsectionWidth, subsectionHeight, paddedWidth);
            if (varyingAlpha)
                ArrayWavelet.liftIntsPlain(alphaPlane, 0, 0, subsectionWidth, subsectionHeight, paddedWidth);
        }

        if (debugOutput)
        {
            System.out.println("   Macroblock transformed  and gradient subtracted Y component x=" + blockX + " y=" + blockY);
            for (int j = 0; j < paddedHeight; j++)
            {
                for (int i = 0; i < paddedWidth; i++)
                    System.out.print(yPlane[j * paddedWidth + i] + " ");

                System.out.println();
            }

            System.out.println("USE_LONG_RECONSTRUCT=" + hasLargeCoefficients(yPlane));
            System.out.println("   Macroblock transformed U component");
            for (int j = 0; j < paddedHeight; j++) {
                for (int i = 0; i < paddedWidth; i++)
                    System.out.print(uPlane[j * paddedWidth + i] + " ");

                System.out.println();
            }

            System.out.println("USE_LONG_RECONSTRUCT=" + hasLargeCoefficients(uPlane));
            System.out.println("   Macroblock transformed V component");
            for (int j = 0; j < paddedHeight; j++) {
                for (int i = 0; i < paddedWidth; i++)
                    System.out.print(vPlane[j * paddedWidth + i] + " ");

                System.out.println();
            }

            System.out.println("USE_LONG_RECONSTRUCT=" + hasLargeCoefficients(vPlane));
            if (alphaPlane != null)
            {
                System.out.println("   Macroblock transformed and gradient subtracted A component");
                for (int j = 0; j < paddedHeight; j++)
                {
                    for (int i = 0; i < paddedWidth; i++)
                        System.out.print(alphaPlane[j * paddedWidth + i] + " ");

                    System.out.println();
                }

            }
            System.out.println("--------------------------------------");
        }
        // The range check must read the unquantized coefficients before quantize overwrites the
        // planes; a true result marks the block as needing long coefficients.
        boolean longCoefficients = packAndCheckRange(yPlane, uPlane, vPlane);
        // Luma uses q 1024, which cancels the shift by 10 inside quantize, while chroma uses
        // quantStep.
        quantize(yPlane, 1024, true);
        quantize(uPlane, quantStep, false);
        quantize(vPlane, quantStep, false);
        if (varyingAlpha)
            quantize(alphaPlane, 1024, false);
        if (debugOutput)
        {
            System.out.println("   Macroblock quantized Y component");
            for (int j = 0; j < paddedHeight; j++)
            {
                for (int i = 0; i < paddedWidth; i++)
                    printCoefficient(yPlane[j * paddedWidth + i]);

                System.out.println();
            }

            System.out.println("   Macroblock quantized U component");
            for (int j = 0; j < paddedHeight; j++)
            {
                for (int i = 0; i < paddedWidth; i++)
                    printCoefficient(uPlane[j * paddedWidth + i]);

                System.out.println();
            }

            System.out.println("   Macroblock quantized V component");
            for (int j = 0; j < paddedHeight; j++)
            {
                for (int i = 0; i < paddedWidth; i++)
                    printCoefficient(vPlane[j * paddedWidth + i]);

                System.out.println();
            }

            if (alphaPlane != null)
            {
                System.out.println("   Macroblock quantized A component");
                for (int j = 0; j < paddedHeight; j++)
                {
                    for (int i = 0; i < paddedWidth; i++)
                        printCoefficient(alphaPlane[j * paddedWidth + i]);

                    System.out.println();
                }

            }
        }
        // In run-length mode a long block is announced with the escape code before its planes.
        if (longCoefficients && !standalone)
            source.writeRun(BlockDecoder.ESCAPE_CODE);
        // In standalone mode the order is Y, U, V, then the alpha coder's own data, then the alpha
        // plane when it varies, then the gradient coders' data.
        if (standalone)
        {
            encoder.encodeBlock(yPlane, FrameDecoder2.statusOk, longCoefficients, flatBlock, true);
            encoder.encodeBlock(uPlane, FrameDecoder2.statusOk, longCoefficients, flatBlock, true);
            encoder.encodeBlock(vPlane, FrameDecoder2.statusOk, longCoefficients, flatBlock, true);
            if (hasAlphaPlane)
                alphaCoder.encode();
            if (varyingAlpha)
                encoder.encodeBlock(alphaPlane, FrameDecoder2.statusOk, false, flatBlock, false);
            if (useSideBuffers)
                try
                {
                    yCoder.write();
                    uCoder.write();
                    vCoder.write();
                    if (varyingAlpha)
                        alphaSideCoder.write();
                }
                catch (IOException e) { }
        } else
        {
            // Run-length mode writes only the three colour planes; alpha is not sent.
            source.encode(yPlane, 0);
            source.encode(uPlane, 0);
            source.encode(vPlane, 0);
        }
    }

    /**
     * Scales each coefficient by 1024/q, divides its magnitude by the table entry and rounds half
     * up before restoring the sign; for example, a luma value of -7 with table entry 2.0 gives
     * 3.5, which rounds to 4, so -4.
     */
    private final void quantize(int data[], int q, boolean y)
    {
        boolean downsize = false;
        if (VideoEncoder.subsampling == 1041)
            downsize = true;
        for (int i = 0; i < paddedHeight; i++) {
            for (int j = 0; j < paddedWidth; j++) {
                // Because && binds tighter than ||, a coefficient is kept when the plane is luma
                // or subsampling is not 1041 and traceEnabled is off, or when it lies in the
                // top-left quarter; every other coefficient becomes 0.
                if ((y || !downsize) && !VideoEncoder.traceEnabled || i < paddedHeight / 2 && j < paddedWidth / 2) {
                    int value = (data[i * paddedWidth + j] << 10) / q;
                    int sign = 1;
                    if (value < 0) {
                        value = -value;
                        sign = -1;
                    }
                    float scale = quantTable[i * paddedWidth + j];
                    if (flatBlock)
                        scale = (float)1;
                    data[i * paddedWidth + j] = sign * (int)((float)value / scale + (float)0.5000000000000000D);
                } else {
                    data[i * paddedWidth + j] = 0;
                }
            }
        }
    }

    /**
     * Returns a reuse code when every image pixel of the block equals the pixel height rows above
     * it, or failing that the pixel width columns to its left, and 0 otherwise. A match above
     * gives statusOne or ERROR_CODE and a match to the left gives statusTwo or SKIP_CODE,
     * depending on standalone. Pixels beyond the right or bottom image edge are not compared.
     */
    private final int findReuseType(int x, int y) {
        boolean reuse = false;
        boolean above = false;
        if (y > 0 && !disableReuse) {
            reuse = true;
            for (int ii = 0; ii < height && y + ii < imageHeight; ii++) {
                for (int jj = 0; jj < width && x + jj < imageWidth; jj++) {
                    int pix = (y + ii) * imageWidth + (x + jj);
                    if (pixels[pix] != pixels[pix - height * imageWidth]) {
                        reuse = false;
                        break;
                    }
                }

            }
            if (reuse)
                above = false;
        }
        if (!reuse && x > 0) {
            reuse = true;
            for (int ii = 0; ii < height && y + ii < imageHeight; ii++) {
                for (int jj = 0; jj < width && x + jj < imageWidth; jj++) {
                    int pix = (y + ii) * imageWidth + (x + jj);
                    if (pixels[pix] != pixels[pix - width]) {
                        reuse = false;
                        break;
                    }
                }

            }
            if (reuse)
                above = true;
        }
        if (reuse) {
            if (above)
                return standalone ? FrameDecoder2.statusTwo : BlockDecoder.SKIP_CODE;
            else
                return standalone ? FrameDecoder2.statusOne : BlockDecoder.ERROR_CODE;
        } else {
            return 0;
        }
    }

    /**
     * True when any value lies outside the 10-bit signed range -512 to 511, tested by shifting
     * right by 9: 511 gives 0 and -512 gives -1, while 512 gives 1.
     */
    private final boolean hasLargeCoefficients(int data[]) {
        boolean large = false;
        for (int i = data.length - 1; i >= 0; i--) {
            int shifted = data[i] >> 9;
            if (shifted != 0 && shifted != -1) {
                large = true;
                break;
            }
        }

        return large;
    }

    /**
     * Returns true at the first Y, U or V value outside -512 to 511, leaving packed partly filled.
     * Otherwise it packs every position, runs waveletTransform.inverse over packed with
     * halveRepeatedly called for levels-1 down to 0, then compares each field with a
     * forward-transformed copy of the matching plane, returning true on any difference.
     */
    private final boolean packAndCheckRange(int y[], int u[], int v[]) {
        int levels = transformLevel;
        int length = y.length;
        for (int i = 0; i < length; i++) {
            int ys = y[i];
            int yb = ys >> 9;
            if (yb != 0 && yb != -1)
                return true;
            int us = u[i];
            int ub = us >> 9;
            if (ub != 0 && ub != -1)
                return true;
            int vs = v[i];
            int vb = vs >> 9;
            if (vb != 0 && vb != -1)
                return true;
            // Y goes in bits 20 and up with its sign, U in bits 10 to 19 and V in bits 0 to 9; for
            // example, y=-3, u=5, v=-1 packs as (-3<<20) | (5<<10) | 0x3ff.
            packed[i] = ys << 20 | (us & 0x3ff) << 10 | vs & 0x3ff;
        }

        for (int j = 1; j <= levels; j++) {
            int mbsl = VideoFrameDecoder.halveRepeatedly(paddedWidth, levels - j);
            int mbsh = VideoFrameDecoder.halveRepeatedly(paddedHeight, levels - j);
            // scratch is passed to inverse and zeroed again before each level.
            Arrays.fill(scratch, 0);
            waveletTransform.inverse(packed, scratch, 0, 0, mbsl, mbsh, paddedWidth);
        }

        // scratch is reused for each plane in turn, so the three checks must run one after
        // another.
        System.arraycopy(y, 0, scratch, 0, length);
        for (int j = 1; j <= levels; j++) {
            int mbsl = VideoFrameDecoder.halveRepeatedly(paddedWidth, levels - j);
            int mbsh = VideoFrameDecoder.halveRepeatedly(paddedHeight, levels - j);
            waveletTransform.forward(scratch, 0, 0, mbsl, mbsh, paddedWidth);
        }

        for (int i = 0; i < length; i++) {
            // The arithmetic shift keeps the sign, so this compares the signed Y field.
            if (packed[i] >> 20 != scratch[i])
                return true;
        }

        System.arraycopy(u, 0, scratch, 0, length);
        for (int j = 1; j <= levels; j++) {
            int mbsl = VideoFrameDecoder.halveRepeatedly(paddedWidth, levels - j);
            int mbsh = VideoFrameDecoder.halveRepeatedly(paddedHeight, levels - j);
            waveletTransform.forward(scratch, 0, 0, mbsl, mbsh, paddedWidth);
        }

        for (int i = 0; i < length; i++) {
            // Shifting the 10-bit field to the top and back extends its sign; for example, 0x3ff
            // becomes -1 and 0x005 stays 5.
            int ui = (packed[i] >> 10 & 0x3ff) << 22 >> 22;
            if (ui != scratch[i])
                return true;
        }

        System.arraycopy(v, 0, scratch, 0, length);
        for (int j = 1; j <= levels; j++) {
            int mbsl = VideoFrameDecoder.halveRepeatedly(paddedWidth, levels - j);
            int mbsh = VideoFrameDecoder.halveRepeatedly(paddedHeight, levels - j);
            waveletTransform.forward(scratch, 0, 0, mbsl, mbsh, paddedWidth);
        }

        for (int i = 0; i < length; i++) {
            int vi = (packed[i] & 0x3ff) << 22 >> 22;
            if (vi != scratch[i])
                return true;
        }

        return false;
    }

    /**
     * Right-aligns a coefficient in four characters by prefixing spaces and keeping the last four;
     * for example, 7 prints as three spaces followed by 7.
     */
    public void printCoefficient(int coeff) {
        String rep = "   " + coeff;
        rep = rep.substring(rep.length() - 4);
        System.out.print(rep);
    }
}
