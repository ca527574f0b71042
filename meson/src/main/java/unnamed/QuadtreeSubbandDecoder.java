/*
 * Decodes one rectangular region of a coefficient plane from a bitstream. The header holds an
 * 8-bit quantizer step and, when noiseLevel is positive, a noise histogram. Then comes a quadtree
 * of split flags whose leaves carry quantized values from the interval decoder. Output goes to an
 * int or a short array addressed as y*scanOrder+x. Short output is scaled by scaleNum/scaleDen,
 * and where a mask is given, masked leaves use a smaller step. A positive noiseLevel first fills
 * the region with pseudo-random histogram values. At level 1 the tree then overwrites the leaves
 * it codes; above 1 only noise is written. decodeRegion expects the header to be read already, as
 * decode does.
 */
package unnamed;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.io.IOException;

public class QuadtreeSubbandDecoder 
{
     /**
      * 100/100 leaves short output unscaled until setScale changes it.
      */
     private int scaleNum = 100;
     private int scaleDen = 100;

     /**
      * Static, so setDebug on any instance switches logging for every instance.
      */
     public static boolean debug = false;
     
     private int noiseLevel = 0;
     
     /**
      * When outInts is non-null, leaves and noise are written there and outShorts is ignored.
      */
     private int outInts[];
     private short outShorts[];
     private int originX, originY;
     private int regionWidth, regionHeight;
     /**
      * Used as the row stride of the output array, not as a scan pattern.
      */
     private int scanOrder;
     private IntervalDecoder decoder;
     private BitInputStream bitStream;
     private int levelCount = 1;
     /**
      * Added to the mask row coordinate of every leaf lookup.
      */
     private int phase = 0;
     
     private boolean useMask = false;
     private QuadTreeDecoder mask;
     private int quantizerStep;
     private int noiseDistribution[];
     private int noiseMin;
     private int noiseMax;
     private int maskStepX;
     private int maskDivisor;
     
     public QuadtreeSubbandDecoder(int outInts[], int originX, int originY,
		    int regionWidth, int regionHeight,
		    int scanOrder, IntervalDecoder decoder,
		    QuadTreeDecoder mask, int maskStepX, int maskDivisor)
	 throws IOException
     {
	 this.outInts = outInts;
	 this.originX = originX;
	 this.originY = originY;
	 this.regionWidth = regionWidth;
	 this.regionHeight = regionHeight;
	 this.scanOrder = scanOrder;
	 this.decoder = decoder;
	 if (decoder != null)
	     bitStream = decoder.getBitStream();
	 this.mask = mask;
	 this.maskStepX = maskStepX;
	 this.maskDivisor = maskDivisor;
     }
     
     public QuadtreeSubbandDecoder(short outShorts[], int originX, int originY,
		    int regionWidth, int regionHeight,
		    int scanOrder, IntervalDecoder decoder,
		    QuadTreeDecoder mask, int maskStepX, int maskDivisor)
	 throws IOException
     {
	 // The int array passed is null, so every write goes to the short array.
	 this((int[]) null, originX, originY, regionWidth, regionHeight, scanOrder,
	      decoder, mask, maskStepX, maskDivisor);
	 this.outShorts = outShorts;
     }

     public QuadtreeSubbandDecoder(short outShorts[], int originX, int originY,
		    int regionWidth, int regionHeight,
		    int scanOrder, IntervalDecoder decoder)
	 throws IOException
     {
	 // With no mask, maskStepX and maskDivisor are never read.
	 this((int[]) null, originX, originY, regionWidth, regionHeight, scanOrder,
	      decoder, null, 0, 0);
	 this.outShorts = outShorts;
     }
     
     public void setDebug(boolean on)
     {
	 debug = on;
     }
     
     public void setNoiseLevel(int level)
     {
	 noiseLevel = level;
     }
     
     public void setScale(int num, int den)
     {
	 scaleNum = num;
	 scaleDen = den;
     }
     
     private final void readNoiseHeader() throws IOException
     {
	 // Eight bits, so the step lies in 0..255.
	 quantizerStep = bitStream.readBits(8);
	 if (debug)
	     System.out.println("SubbandDecoderQuadtreeJWL.decode quantizerStep="
				+ quantizerStep + " WAVELET_NOISE="+noiseLevel);
	 if (noiseLevel > 0)
	 {
	     noiseMin = bitStream.readBits(8);
	     // Sign-extends the 8-bit value; for example, 0xFE becomes -2.
	     if ((noiseMin & 0x80) != 0)
		 noiseMin |= 0xFFFFFF00;
	     if (debug)
		System.out.println("SubbandDecoderQuadtreeJWL.decode noiseMin="+noiseMin);
	     noiseMax = bitStream.readBits(8);
	     if (debug)
		System.out.println("SubbandDecoderQuadtreeJWL.decode noiseMax="+noiseMax);
	     int n = bitStream.readBits(8);
	     // One bucket per value from noiseMin to noiseMax; with min -2 and max 3 there are 6
	     // buckets. Only the first n are read, and the rest stay 0.
	     int distributionSize = noiseMax - noiseMin + 1;
	     if (distributionSize < 0 || n > distributionSize)
		 throw new IOException ("Invalid data stream");
	     noiseDistribution = new int[distributionSize];
	     for (int j = 0; j < n; j++)
	     {
		 noiseDistribution[j] = bitStream.readBits(8);
		 if (debug)
		    System.out.println("SubbandDecoderQuadtreeJWL.decode waveletNoiseDistribution[j]=" 
				  + noiseDistribution[j]);
	     }
	 }
     }
     
     public void decodeHeader() throws IOException
     {
	 readNoiseHeader();
     }
     
     public void decode() throws IOException
     {
	 decodeHeader();
	 decodeRegion(originX, originY, regionWidth, regionHeight);
     }
     
     public void setPhase(int phase)
     {
	 this.phase = phase;
     }
     
     public final void decodeRegion(int x, int y, int w, int h)
	 throws IOException
     {
	 // noiseLevel 0 decodes only the tree, 1 lays noise and then decodes over it, and above 1
	 // writes noise only.
	 if (noiseLevel > 0) {
	     fillNoise(noiseDistribution, x, y, w, h, scanOrder);
	 }
	 if (noiseLevel <= 1) {
	     decodeTree(true, x, y, w, h);
	 }
     }
     
     public final void decodeTree(boolean rootOfSubtree, int x0, int y0, 
				  int w, int h)
	 throws IOException
     {
	 if (debug) {
	     System.out.println("DecoderQuadTree: " + x0 + " " + y0
				+ " " + w + " " + h
				+ " scan=" + scanOrder
				+ " quantizerStep=" + quantizerStep);
	 }
	 if (w == 1 && h == 1)
	 {
	     int q = decoder.decodeData(true);
	     if (debug) {
		 System.out.println("DecoderQuadTree: q=" + q);
	     }
	     // Positive levels are pushed up by one when floor rounding is on; for example, q=2 is
	     // stored as 3.
	     if (Quantizer.floorRounding && q > 0) {
		 q++;
	     }
	     if (outInts != null) {
		 outInts[y0*scanOrder + x0] = q * quantizerStep;
	     }
	     else if (mask == null)
	     {
		 // For example, q=3, step 10 and scale 150/100 give 45; the cast keeps only the low 16
		 // bits.
		 outShorts[y0*scanOrder + x0] =
		     (short)(q * quantizerStep * scaleNum / scaleDen);
	     }
				else
				{
					int qs = quantizerStep;
					// The mask is indexed in region-relative coordinates times maskStepX, with the
					// row shifted by phase.
					if (mask.isSet((x0 - originX) * maskStepX,
						       phase
						       + (y0 - originY)*maskStepX))
							
					{
						// The step is kept at least 1; for example, step 3 with divisor 4 gives 0,
						// which is raised to 1.
						qs /= maskDivisor;
						if (qs == 0)
							qs = 1;
					}
					if (debug) {
					    System.out.println("DecoderQuadTree: "
							       + "qs=" + qs
							       + " decoded=" + (q * qs));
					}
					outShorts[y0*scanOrder + x0] =
			    	(short)(q * qs * scaleNum / scaleDen);
				}
			}
	else if (w == 1 || h/w >= 2)
	{
	    // Tall block (width 1 or height at least twice width): split into top and bottom, with the
	    // top taking the extra row; for example, h=5 gives 3 and 2.
	    int finalHeight = (h+1) / 2;
	    int allZeroHeight = h - finalHeight;
	    int y1 = y0 + finalHeight;
					
	    // Bit 1 flags the upper half and bit 0 the lower. A half with its bit clear is not
	    // visited, so its cells keep whatever was there (noise or earlier content).
	    int r = bitStream.readBits(2);
	    if ((r&2)!=0) /* upper */
	        decodeTree(false, x0, y0, w, finalHeight);
	    if ((r&1)!=0) /* lower */
	        decodeTree(false, x0, y1, w, allZeroHeight);
	}
	else if (h == 1 || w/h >= 2)
	{
	    // Wide block: same rule across columns, with the left half taking the extra column.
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
	    // Reached only with w and h both at least 2, so all four quadrants are non-empty; the
	    // upper-left quadrant takes the extra row and column.
	    int finalWidth = (w+1) / 2;
	    int allZeroWidth = w - finalWidth;
	    int y1 = y0 + (h+1)/2;
	    int finalHeight = (h+1) / 2;
	    int allZeroHeight = h - finalHeight;
	    int x1 = x0 + finalWidth;
		
	    int r;
	    // At a subtree root, a single 1 bit means all four quadrants are coded and they keep the
	    // shortcut. A 0 bit is followed by an explicit 4-bit mask, and the children lose the
	    // shortcut.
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
    
    private final void fillNoise(int h[], int x, int y, int w, int h2, int det)
    {
	int total = 0;
	int val = noiseMin;
	for (int i = 0; i < h.length; i++, val++)
	{
	    // Any bucket of 95 or more disables noise entirely, and the region is left unwritten.
	    if (h[i] >= 95)
		return;
	    total += h[i];
	}
	
	if (total == 0)
	    return;
	// The histogram is expanded into a value list; for example, noiseMin -1 and counts {1,2} give
	// {-1,0,0}.
	int buf[] = new int[total];
	int pos = 0;
	val = noiseMin;
	for (int i = 0; i < h.length; i++, val++)
	{
	    for (int j = 0; j < h[i]; j++)
		buf[pos++] = val;
	}
	
	int len = buf.length;
	// For example, noiseLevel 2 at scale 100/100 gives an amplitude of 2.
	int nl = noiseLevel * scaleNum / scaleDen;
	// Cells are filled bottom-to-top and right-to-left, each taking one random draw, so changing
	// the order changes the noise pattern.
	for (int i2 = y + h2 - 1; i2 >= y; i2--)
	{
	    for (int j = x + w - 1; j >= x; j--)
	    {
		if (outInts != null) {
		    outInts[i2 * det + j] = buf[nextRandom(len)] * nl;
		}
		else {
		    outShorts[i2 * det + j] = (short)(buf[nextRandom(len)] * nl);
		}
	    }
	}
    }

	// Linear congruential generator with a fixed seed.
	private int randomState = 7919;
     
     private final int nextRandom(int m)
     {
	// State stays in 0..714024, so 714024*1366+150889 still fits in an int. The sequence continues
	// across regions for the life of the instance.
	randomState = (randomState * 1366 + 150889) % 714025;
	// m must be positive; the result lies in 0..m-1.
	return randomState % m;
     }
}
