/*
 * Decodes one detail block of a float wavelet plane. The constructor locates the block from band
 * and orientation and reads a header of three fields that configure a ScaleRamp. decodeAll then
 * walks a quadtree of split flags and writes a dequantized float at each coded leaf. Leaf values
 * come from the ramp: position-dependent when the ramp has a mask, otherwise linear in the decoded
 * level. rowOffset shifts positions so a strip lines up with its place in the full image.
 */
package unnamed;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.awt.Rectangle;
import java.io.IOException;

public class SubbandBlockDecoder 
{
    private float[] coefficients;
    private int stride;
    private int bandHeight;
    private int band;
    private IntervalDecoder decoder;
    private BitInputStream bitStream;
    private ScaleRamp context;
    private int orientation;
    private Rectangle region;
    private int scale = 1;
    private int rowOffset = 0;
    private boolean useContext = false;
    
    public SubbandBlockDecoder(int band, int orientation, float[] coefficients, 
                               int stride, int bandHeight, IntervalDecoder decoder,
                               ScaleRamp context) throws IOException
    {
	this.band = band;
	this.orientation = orientation;
	this.coefficients = coefficients;
	this.stride = stride;
	this.bandHeight = bandHeight;
	this.decoder = decoder;
	if (decoder != null)
	    bitStream = decoder.getBitStream();
	// The header values below are applied to this new ScaleRamp, not to the one passed in.
	this.context = new ScaleRamp(context);
	useContext = context.hasMask();
	region = regionFor(orientation);
	// Reading happens at construction, so decoders must be built in the order their headers appear
	// in the shared stream.
	readHeader();
    }

    public void decodeAll() throws IOException
    {
	decodeTree(true, region.x, region.y, region.width, region.height);
    }

    public void setScale(int s)
    {
	scale = s;
    }

    public void setRowOffset(int e)
    {
	rowOffset = e;
    }

    private final void readHeader() throws IOException
    {
        int signsBlockSize        = bitStream.readBits(8);
        // The 24-bit fields are in thousandths; for example, 1500 becomes 1.5f.
        int initialThreshold      = bitStream.readBits(24);
        int quantizerStep         = bitStream.readBits(24);
	context.setSteps(signsBlockSize);
	context.setMinValue(initialThreshold/1000.0f);
	context.setMaxValue(quantizerStep/1000.0f);
    }

    private final void decodeTree(boolean rootOfSubtree, int x0, int y0, 
					int w, int h)
	throws IOException
    {
	if (w == 1 && h == 1)
	{
	    int q = decoder.decodeData(true);
	    float value;
	    if (useContext)
                value = context.quantizedValue (x0-region.x, 
						y0-region.y+rowOffset, q);
	    else
		value = context.linearValue(q);
            coefficients[y0*stride + x0] = value;
	}
	else if (w == 1 || h/w >= 2)
	{
	    int finalHeight = (h+1) / 2;
	    int allZeroHeight = h - finalHeight;
	    int y1 = y0 + finalHeight;
					
	    int r = bitStream.readBits(2);
	    if ((r&2)!=0) /* upper */
	        decodeTree(false, x0, y0, w, finalHeight);
	    if ((r&1)!=0) /* lower */
	        decodeTree(false, x0, y1, w, allZeroHeight);
	}
	else if (h == 1 || w/h >= 2)
	{
	    int finalWidth = (w+1) / 2;
	    int allZeroWidth = w - finalWidth;
	    int x1 = x0 + finalWidth;

	    int r = bitStream.readBits(2);
	    if ((r&2)!=0) /* left */
	        decodeTree(false, x0, y0, finalWidth, h);
	    if ((r&1)!=0) /* right */
	        decodeTree(false, x1, y0, allZeroWidth, h);
	}
	else 
	{
	    int finalWidth = (w+1) / 2;
	    int allZeroWidth = w - finalWidth;
	    int y1 = y0 + (h+1)/2;
	    int finalHeight = (h+1) / 2;
	    int allZeroHeight = h - finalHeight;
	    int x1 = x0 + finalWidth;
		
	    int r;
	    if (rootOfSubtree)
	    {		
		int bit = bitStream.readBit();
		if (bit == 1)
		    r = 15;
		else
		{
		    rootOfSubtree = false;
		    r = bitStream.readBits(4);
		}
	    }
	    else
	        r = bitStream.readBits(4);

	    if ((r&8)!=0) /* upper left */
	        decodeTree(rootOfSubtree, x0, y0, finalWidth, finalHeight);
	    if ((r&4)!=0) /* upper right */
	        decodeTree(rootOfSubtree, x1, y0, allZeroWidth, finalHeight);
	    if ((r&2)!=0) /* lower left */
	        decodeTree(rootOfSubtree, x0, y1, finalWidth, allZeroHeight);
	    if ((r&1)!=0) /* lower right */
	        decodeTree(rootOfSubtree, x1, y1, allZeroWidth, allZeroHeight);
	}
    }

    public Rectangle regionFor(int orientation)
    {
	return blockRegion(band, stride, bandHeight, orientation);
    }

    /**
     * Walks from the outermost level inward. Indices count down from 3*band as lower right, lower
     * left, upper right, and then the dimensions halve. For an 8x8 image at band 1: 3 gives
     * (4,4,4,4), 2 gives (0,4,4,4), 1 gives (4,0,4,4), and 0 gives the base band (0,0,4,4).
     */
    public static Rectangle blockRegion(int band, int imageWidth,
					      int imageHeight,
					      int targetBranch)
    {
        int w0 = (imageWidth + 1) / 2;
		int w1 = imageWidth - w0;
        int h0 = (imageHeight + 1) / 2;
		int h1 = imageHeight - h0;

		int x1 = w0, y1 = h0;
		int i = 3 * band;
		do
		{
			/* lower right */
			if (i == targetBranch)
		    	return new Rectangle(x1, y1, w1, h1);
			i--;
			/* lower left */
			if (i == targetBranch)
		    	return new Rectangle(0, y1, w0, h1);
			i--;
			/* upper right */
			if (i == targetBranch)
		    	return new Rectangle(x1, 0, w1, h0);
			/* base band */
			if (i == 1 && targetBranch == 0)
		    	return new Rectangle(0, 0, w0, h0);

			// Odd sizes give the extra sample to the low half; for example, w0=5 becomes w0=3,
			// w1=2.
			w1 = w0 - (w0+1)/2;
			w0 = (w0+1)/2;
			h1 = h0 - (h0+1)/2;
			h0 = (h0+1)/2;
			x1 = w0;
			y1 = h0;
		}
		while (--i > 0);
		// Reached for a targetBranch outside 0..3*band.
		return null;
    }
}
