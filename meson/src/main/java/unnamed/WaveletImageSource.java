/*
 * Produces a decoded image for an AWT ImageConsumer from one progressive pass of a wavelet stream.
 * Each instance is chained to a parent producer and takes image metadata from it. load sizes the
 * planes and reads the header, which also resets every parent source so the whole chain restarts.
 * startProduction decodes in horizontal strips. Each strip is filled by decodeBands, which
 * recurses up the chain for the coarser reconstruction, adds this pass's detail blocks and
 * inverse-transforms. Pixels are then converted from YCbCr to ARGB, optionally smoothed and sent
 * to the consumer. The final completion status depends on whether this is the last pass.
 */
package unnamed;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;

public class WaveletImageSource extends WaveletImageProducer implements ImageProducer
{
    private WaveletImageProducer parent2;
    private ImageConsumer consumer2;
    private byte[] data;
    private IntervalDecoder intervalDecoder;
    private int stripHeight;
    private boolean deblock = false;
    private boolean subsampledX, subsampledY;

    /**
     * Twelve slots give three orientations for each of up to four planes. They are built on first
     * use and reused across strips so each keeps reading its stream; readHeader clears them.
     */
    private SubbandBlockDecoder blockDecoders[] = null;
    private int blockIndex2;
    private int rowOffset = 0;

    public WaveletImageSource(WaveletImageProducer parent,
			      int passIndex,
			      int stripHeight,
			      boolean deblock,
			      boolean subX,
			      boolean subY)
    {
	this.stripHeight = stripHeight;
	this.deblock = deblock;
	parent2 = parent;
	this.passIndex = passIndex;
	consumer2 = parent.consumer;
	width = parent.width;
	height = parent.height;
	levelCount = parent.levelCount;
	hasFrameRate = parent.hasFrameRate;
	frameRate = parent.frameRate;
	componentCount = parent.componentCount;
	wavelet = parent.wavelet;

	// Each pass builds its own ramp from the parent's for this pass index.
	blockDecoder = new ScaleRamp(parent.blockDecoder, passIndex);

	subsampledX = subX;
	subsampledY = subY;
	cb = parent.cb;
	cr = parent.cr;
	alphaPlane = parent.alphaPlane;
	alphaWidth = parent.alphaWidth;
	alphaHeight = parent.alphaHeight;
    }

    @Override
    public void load (byte data[])
	throws  IOException
    {
	computeLevelSize ();
	planeWidth = levelWidth;
	planeHeight = levelHeight;
	this.data = data;
	readHeader();
    }

    public void readHeader()
        throws  IOException
    {
	bitInput = new BitInputStream (data);
	// Any first byte other than 0xAF rejects the stream.
	if (bitInput.readBits(8) != 0xAF)
	    throw new IOException ("Invalid data stream");

	// skip two header bytes
	bitInput.readBits(8);
	bitInput.readBits(8);

	// Create an IntervalDecoder to read the bitstream.
	intervalDecoder = new IntervalDecoder (bitInput);
	intervalDecoder.readHeader();


	blockDecoders = null;

	// Resets the parent chain too, so every stage rereads its stream from the start.
	if (parent2 != null && (parent2 instanceof WaveletImageSource))
	    ((WaveletImageSource)parent2).readHeader();

	rowOffset = 0;
    }

    public void decodeBands(int level,
			    int scale,
			    int offset,
			    float planes[][],
			    int x,
			    int y,
			    int w,
			    int h,
			    int scanWidth,
			    int planeHeight,
			    int waveletHeight)
            throws Exception
    {
	// The parent handles the next level at half size, rounded up, and half the row offset; for
	// example, an 8-row strip at offset 16 becomes 4 rows at offset 8.
	if (parent2 instanceof WaveletImageSource) {
	    WaveletImageSource stage = (WaveletImageSource)parent2;
	    stage.decodeBands(level+1,
			      scale-1,
			      offset/2,
			      planes, x, y,
			      (w+1)/2,
			      (h+1)/2,
			      scanWidth,
			      planeHeight,
			      waveletHeight);
	} else {
	    // Just copy the pixels at the recursion end point.
	    parent2.copyPlanesTo(offset/2, planes, x, y,
				 (w+1)/2, (h+1)/2, scanWidth);
	}

	if (blockDecoders == null)
	    blockDecoders = new SubbandBlockDecoder[12];

	blockIndex2 = 0;
	for (int plane = 0; plane < componentCount; plane++) {
	    // With both axes subsampled, planes after the first get no detail decoding and no
	    // transform here.
	    if (subsampledX && subsampledY && plane>0)
		continue;
	    // A one-row strip decodes only direction 1; each plane keeps its own three slots.
	    blockIndex2 = plane*3;
	    int maxDir = h==1 ? 1 : 3;
	    for (int dir = 1; dir <= maxDir; dir++) {
		// Level and scale are fixed when a slot is first filled; later strips only update the row
		// offset.
		if (blockDecoders[blockIndex2] == null)
		{
		    blockDecoders[blockIndex2] =
			new SubbandBlockDecoder (level,
						 dir,
						 planes[plane],
						 scanWidth,
						 planeHeight,
						 intervalDecoder,
						 blockDecoder);
		    blockDecoders[blockIndex2].setScale(scale);
		}
		blockDecoders[blockIndex2].setRowOffset(offset/2);
		blockDecoders[blockIndex2].decodeAll();
		blockIndex2++;
	    }
	    // Inverse-transforms this plane at this level once all its directions have been added.
	    FloatWavelet.transformTimed(level, planes[plane], scanWidth,
					planeHeight);
	    Thread.yield();
	}
    }


    @Override
    public void startProduction (ImageConsumer consumer)
    {
	int rowsPerBand = this.stripHeight;
	int w = planeWidth;
	int h = planeHeight;
	this.consumer2 = consumer;
	if (consumer2 == null)
          return;

        int pixels[] = new int [w * rowsPerBand];
	// Only the first componentCount slots get buffers. With one component, the chroma references
	// stay null and are never indexed, and the alpha slot is null unless there are four
	// components.
	float components[][] = new float[4][];
	for (int i = 0; i < componentCount; i++)
	    components[i] = new float[w * rowsPerBand];
	float yComponent[] = components[0];
	float cbComponent[] = components[1];
	float crComponent[] = components[2];
	float alphaComponent[] = components[3];
	float cbAdd, cbSub, crAdd;
	// alpha plane scale, applied to both axes
	float sx = (float)alphaWidth / (float)w;

	cbAdd = 0;
	cbSub = 0;
	crAdd = 0;
	float acb = 0;
	float acr = 0;


	if (consumer2 == null)
	    return;

	consumer2.setDimensions (w, h);
	int scanlinesThisBand = rowsPerBand;

	int rowsDecoded = 0;

	// For grayscale, the chroma terms are computed once from the constant cb and cr and reused for
	// every pixel.
	if (componentCount == 1)
	{
	    acb = cb;
	    acr = cr;
	    // These are the BT.601 YCbCr-to-RGB factors: R=Y+1.402Cr, G=Y-0.34414Cb-0.71414Cr,
	    // B=Y+1.772Cb.
	    crAdd = 1.40200f * cr;
	    cbSub = 0.34413f * cb + 0.71414f * cr;
	    cbAdd = 1.77200f * cb;
	}

	boolean cbCrSubsampled = subsampledX && subsampledY;

	for (int rowsDecoded2 = rowsDecoded; rowsDecoded2 < h;)
	{
	    // The last strip is shortened; for example, h=100 with 16-row strips leaves 4 rows.
	    if (h - rowsDecoded2 < scanlinesThisBand)
		scanlinesThisBand = h - rowsDecoded2;

	    int planeSize = components[0].length;
            // Tiling the all-zero paddingSamples clears plane 0, and the copies below clear the
            // others, so each strip starts from zeros.
            padPlane (components[0]);
            if (componentCount > 1)
            {
		System.arraycopy(components[0], 0, components[1], 0, planeSize);
		System.arraycopy(components[0], 0, components[2], 0, planeSize);
		if (components[3] != null)
		    System.arraycopy(components[0], 0, components[3],0,planeSize);
            }

	    try
	    {
		decodeBands (1,
			     passIndex,
			     rowsDecoded2,
			     components,
			     0, 0,
			     w,
			     scanlinesThisBand,
			     w,
			     scanlinesThisBand,
			     h);

	    } catch (Exception exc)
	    {
		// Any decoding failure is reported as IMAGEERROR and ends production.
		exc.printStackTrace (System.out);
		consumer2.imageComplete (ImageConsumer.IMAGEERROR);
		return;
	    }

	    for (int y = rowsDecoded2; y < (rowsDecoded2 + scanlinesThisBand);
		 y++)
	    {
		int j = y - rowsDecoded2;
		int lastCbPos = -1;
		for (int x = 0; x < w; x++)
		{
		    int cbPos, crPos;
		    if (cbCrSubsampled)
			cbPos = crPos = j/2*w + (x>>1);
                    else
			cbPos = crPos = j*w + x;

		    float cc = yComponent[j*w + x];
		    // Chroma terms are recomputed only when the chroma index changes, so with subsampling,
		    // pixel pairs share one calculation.
		    if (cbPos != lastCbPos && componentCount > 1)
		    {
			acr = crComponent[crPos];
			acb = cbComponent[cbPos];
			crAdd = 1.40200f * acr;
			cbSub = 0.34413f * acb + 0.71414f * acr;
			cbAdd = 1.77200f * acb;
			lastCbPos = cbPos;
		    }

		    // The casts truncate toward zero, and the results are then clamped to 0..255.
		    int y1 = (int)(cc + crAdd);
		    int y2 = (int)(cc - cbSub);
		    int y3 = (int)(cc + cbAdd);

		    int r = y1;
		    if (r < 0)
			r = 0;
		    else if (r > 0xFF)
			r = 0xFF;
		    int g = y2;
		    if (g < 0)
			g = 0;
		    else if (g > 0xFF)
			g = 0xFF;
		    int b = y3;
		    if (b < 0)
			b = 0;
		    else if (b > 0xFF)
			b = 0xFF;

		    int a = 0xFF;
		    if (alphaComponent != null)
		    {
			a = (int) (alphaComponent[j*w + x]);
			if (a < 0)
			    a = 0;
			else if (a > 0xFF)
			    a = 0xFF;
		    }
		    else if (alphaPlane != null)
		    {
			// This is a nearest-sample lookup in the parent's alpha plane, using the absolute
			// image row. Outside that plane, alpha stays 255.
			int ax = (int) (x * sx);
			int ay = (int) (y * sx);
			if (ay < alphaHeight && ax < alphaWidth)
			    a = (int) alphaPlane[ay*alphaWidth + ax];
		    }
		    pixels[j*w + x] = (a << 24) | (r << 16) | (g << 8) | b;
                }
            }

	    // Stop if the consumer was cleared.
	    if (consumer2 == null)
		return;

	    // Smoothing runs only when deblocking was requested, X is subsampled and the strip has at
	    // least 4 rows.
	    if (this.deblock && subsampledX && scanlinesThisBand >= 4)
		new SmoothingFilter().filterRgb (pixels, w, scanlinesThisBand);

	    consumer2.setPixels (0,
				 rowsDecoded2,
				 w,
				 scanlinesThisBand,
				 colorModel,
				 pixels,
				 0,
				 w);
	    rowsDecoded2 += scanlinesThisBand;
	    Thread.yield();
	}
	if (consumer2 == null)
	  return;
	if (isLastPass())
	    consumer2.imageComplete (ImageConsumer.STATICIMAGEDONE);
	else
	    consumer2.imageComplete (ImageConsumer.SINGLEFRAMEDONE);
	pixels = null;
	components = null;
    }

    private float paddingSamples[] = new float[16];

    private final void padPlane (float plane[])
    {
        // The plane must hold at least 16 entries, or the first copy throws.
        int paddingSize = paddingSamples.length;
        int bytesLeft = plane.length - paddingSize;
        int remainderPos = paddingSize;
        System.arraycopy(paddingSamples, 0, plane, 0, paddingSize);
        while (paddingSize < bytesLeft)
        {
	    // Each copy doubles the filled prefix without overlap; for a length of 100 the copies are
	    // 16, 16, 32 and then the remaining 36.
	    System.arraycopy(plane, 0, plane, remainderPos, paddingSize);
            bytesLeft -= paddingSize;
            remainderPos += paddingSize;
            paddingSize <<= 1;
        }
        System.arraycopy(plane, 0, plane, remainderPos, bytesLeft);
    }
}
