/*
 * Encodes blocks of integer coefficients into a bitstream. The bits go either to a shared
 * ByteBitWriter, when the static multiCoreEnabled flag is set at construction, or to an
 * ArithmeticEncoder that fills an in-memory buffer. encodeBlock may shift a 4x4 corner of the
 * block by its minimum, then writes a block header. For an OK status it then codes each of the
 * 1+3*blockSize rectangles from SubbandBlockDecoder.blockRegion. Each region uses the cheapest of
 * three layouts: fixed-width values, values behind a zero/non-zero flag bit, or Rice-style zero
 * runs tuned by searchRiceParameter from collectStatistics counts.
 */
package unnamed;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class VarBitEncoder {
	/**
	 * searchRiceParameter sets multiCoreBitCount when the alternate magnitude coding beats plain
	 * Rice coding, and onesDominant when every non-zero value has magnitude 1; the region writer
	 * then reads both back.
	 */
	private boolean	multiCoreBitCount,onesDominant,mixedSign;
	private int bitLength,alternateLength;
	/**
	 * These static switches are shared by all instances; multiCoreEnabled must not change between
	 * construction and finish, because finish rereads it while flush tests which back end exists.
	 */
	public static boolean	extendedMode=true, normalizeEnabled=true, multiCoreEnabled=false;
	private int width,height,blockSize;
	private ArithmeticEncoder	arithEncoder;
	private int mode=0;		// written as 3 bits at the start of each block header
	private ByteArrayOutputStream output=new ByteArrayOutputStream();
	/**
	 * Because this writer is static, each encoder built in multi-core mode replaces the writer
	 * used by every other instance and by bitCount.
	 */
	private static ByteBitWriter	multiCoreEncoder;
	private int	riceParam;
	private boolean	rangeFlag;
	
	public static int bitCount()
	{
		return multiCoreEncoder.bitCount();
	}
	
	public VarBitEncoder(int width, int height, int blockSize) {
		this.width = width;
		this.height = height;
		this.blockSize = blockSize;
		if(multiCoreEnabled) {
			multiCoreEncoder = new ByteBitWriter();
			// Mode 1 marks multi-core streams in each block header; the arithmetic path starts at
			// mode 0.
			mode = 1 ;
		}else {
			arithEncoder = new ArithmeticEncoder(output);
		}
	}

	public void encodeBlock(int []block, int status,boolean scaled, boolean  gainFlag,boolean rangeFlag) {
		// The field is stored first because encodeBlockRegion reads the field, not a parameter, to
		// decide on the Rice search and its header bits.
		this.rangeFlag=rangeFlag;
		// minCoeff stays at MAX_VALUE when normalization is skipped, which tells writeHeader to
		// omit the offset field.
		int	minCoeff=Integer.MAX_VALUE;
	
	//		Normalize
		if(normalizeEnabled&&block!=null) {
			
			// The corner uses a fixed row stride of 32 (index i*32+j) whatever the width, so i=1,
			// j=2 is element 34.
			for(int i=0;i<4;i++)
				for(int j=0;j<4;j++) {
					if(block[(i<<5)+j] < minCoeff)
						minCoeff = block[(i<<5)+j];
				}

			// After the subtraction the smallest corner value is 0; the minimum goes into the
			// header as a 10-bit field, so it must fit those bits.
			for(int i=0;i<4;i++)
				for(int j=0;j<4;j++) 
					block[(i<<5)+j] -= minCoeff;
		}
		
		try {
			writeHeader(status,scaled, gainFlag,minCoeff,rangeFlag);
			if(status == FrameDecoder2.statusOk) {
				// For example, blockSize 2 gives 7 regions, with ids 0 to 6.
				int regions = 1 + 3*blockSize;
				for(int i=0;i<regions;++i)
					encodeBlockRegion(block,i);
			}
		} catch (IOException e) {
			System.err.println("IOException in VarBitEncoder");
		}
	}
	
	public void checkMultiCoreCompatible()
	{
		// Only an encoder built in multi-core mode lacks an arithmetic encoder; the process then
		// ends with exit status 0.
		if(arithEncoder==null){
			System.out.println("MULTI_Core encoding is incompatible with Arithmetic encoding for now");
			System.exit(0);
		}
	}
	
	public byte[]	finish()
	{
		try {
			if(multiCoreEnabled) {
				multiCoreEncoder.flush();
				return multiCoreEncoder.toByteArray();
			}else {
				arithEncoder.flush(true);
				return output.toByteArray();
			}
		} catch (IOException e) {
			return null;
		}

	}
	
	private	final void writeHeader(int status,boolean scaled,boolean gainFlag, int minCoeff,boolean rangeFlag) throws IOException
	{
		// Mode 2 is never reset, so every later block header from this encoder carries it.
		if(gainFlag) mode=2;
		
		writeBits(FrameDecoder2.tagSix,mode, 3);		// Change this if change mode syntax
		writeBits(FrameDecoder2.tagSix,status, 2);
		if(status==FrameDecoder2.statusOk) {
			writeBits(FrameDecoder2.tagSix, scaled?1:0,1);
			int	adMode=0;
			if(gainFlag)	adMode |= FrameDecoder2.flagGain;
			if(minCoeff!=Integer.MAX_VALUE)	adMode |= FrameDecoder2.flagOffset;
			if(extendedMode&&rangeFlag) adMode |= FrameDecoder2.flagDetail;
			writeBits(FrameDecoder2.tagSix,adMode,4);
			if(minCoeff!=Integer.MAX_VALUE)  writeBits(FrameDecoder2.tagSix,minCoeff,10);
		}
	}
	
	private	final	void encodeBlockRegion(int[] block, int regionId) throws IOException { 
		Rectangle	rt= SubbandBlockDecoder.blockRegion(blockSize, width, height, regionId);
		
		int		c;
		int		i,j,k=0;
		int		absMax=0;
		int		len;
		int		length=0;
		boolean	onlyNeg=true;
		boolean	onlyPos=true;
		int		zeroRunLength=0;
		
		for(j=rt.y;j<rt.y+rt.height;++j)
			for(i=rt.x;i<rt.x+rt.width;++i)
			{
				// length ends one past the last non-zero value in row-major order, so trailing
				// zeros are never coded; for the values 0,3,0,0 it is 2.
				c=block[j*width + i];
				if(c!=0)
				{
					if(Math.abs(c) > absMax)
						absMax = Math.abs(c);
					if(c<0)
						onlyPos = false;
					if(c>0)
						onlyNeg = false;
					length = k+1;
				}
				else ++zeroRunLength;
				k++;
			}
		
		if(length == 0) 
		{
			writeBits(FrameDecoder2.tagSix,0, 1);	// empty region: a single 0 bit
			return;
		}
		this.bitLength = FrameDecoder2.bitLength(absMax);
		// Both sign flags start true, and any non-zero value clears one of them, so the two header
		// bits separate the all-positive, all-negative and mixed cases.
		if(onlyNeg==false && onlyPos==false)
			this.bitLength++;	// one extra bit for the sign when both signs occur
		len = length;
		k = zeroRunLength;
		// In the 0,3,0,0 example zeroRunLength is 3 and the trailing zeros are 4-2=2, so
		// zerosWithin is 1.
		int zerosWithin = k-(rt.width*rt.height-len);	// zeros before the last non-zero value
		// With bitLength b the example costs b+2 in the flag layout against 2b fixed, so the flag
		// layout wins only when b exceeds 2.
		int oneZeroRunCost=(len-zerosWithin)*(bitLength+1)+zerosWithin*1;
		int	fixedMaxCost=(len-zerosWithin)*bitLength+zerosWithin*bitLength;
		int	riceParamCost=Integer.MAX_VALUE;
		this.mixedSign = (onlyNeg==false&&onlyPos==false);
		// Without this search riceParamCost stays at MAX_VALUE, so riceFlag stays false.
		if(extendedMode&&rangeFlag&&regionId>3) {
			riceParamCost=searchRiceParameter(block, width, rt,length,bitLength,mixedSign);
		}
		boolean	oneZeroRun=(oneZeroRunCost<fixedMaxCost);
		// Rice coding is chosen even when it costs up to 5% more than the better layout; costs of
		// 105 against 100 still pick it.
		boolean	riceFlag=(riceParamCost<=Math.min(oneZeroRunCost,fixedMaxCost)*105/100);
		// The header must carry the alternate width, so bitLength is switched before it is
		// written.
		if (riceFlag&&multiCoreBitCount==true)
			this.bitLength=alternateLength;
		writeBits(FrameDecoder2.tagSix,1, 1);
		writeBits(FrameDecoder2.tagSix,length, FrameDecoder2.bitLength(rt.width*rt.height+1));
		writeBits(FrameDecoder2.tagSix,onlyPos?1:0, 1);
		writeBits(FrameDecoder2.tagSix,onlyNeg?1:0, 1);
		writeBits(FrameDecoder2.tagSix,oneZeroRun?1:0, 1);
		writeBits(FrameDecoder2.tagSix,bitLength, 4);
		if(extendedMode&&rangeFlag) {
			writeBits(FrameDecoder2.tagSix, riceFlag?1:0,1);
			if(riceFlag)
			{
				c=0;
				if(multiCoreBitCount) c|=1;
				if(onesDominant) c|=2;
				writeBits(FrameDecoder2.tagSix, c,4);
				writeBits(FrameDecoder2.tagSix, riceParam,3);
			}
		}
			
		int	zeroRun=0;
		int	written=0;
		if(riceFlag)
		{
			int	zeroCount=0;
			// Each zero run is cut into chunks of at most divider zeros, each chunk sent as a 0
			// bit and riceParam bits holding its length minus 1; with riceParam 2 a run of 5 sends
			// 0 11, then 0 00 at the next non-zero value.
			int	divider=1<<riceParam;
			for(j=rt.y;j<rt.y+rt.height;++j)
				for(i=rt.x;i<rt.x+rt.width;++i)
				{
					c=block[j*width + i];
					// Coding stops at the last non-zero value; the break leaves only the inner
					// loop, and each later row breaks at once.
					if(written==length) {
						break;
					}
					if(c==0) 
					{
						zeroRun++;
						if(zeroRun==divider) {
							encodeBit(FrameDecoder2.tagOne, 0);
							writeBits(FrameDecoder2.tagFour, zeroRun-1,riceParam);	
							zeroCount +=riceParam+1; zeroRun=0;
						}
					}else
					{
						if(zeroRun>0) { 
							encodeBit(FrameDecoder2.tagOne, 0);
							writeBits(FrameDecoder2.tagFour, zeroRun-1,riceParam);
							zeroCount +=riceParam+1; zeroRun=0;
						}
						encodeBit(FrameDecoder2.tagOne, 1);
						if(multiCoreBitCount)
						{
							// Here every value is ±1, so only a sign bit (1 for +1) follows, and
							// nothing at all in a single-sign region.
							if(onesDominant==true)
							{
								if(mixedSign==true)
								{
									if(c==1) 
										writeBits(FrameDecoder2.tagTwo, 1,1);
									else
										writeBits(FrameDecoder2.tagTwo, 0,1);
								}
							}
							else
							{
								// This path sends an optional sign bit (1 for negative), then 1
								// for magnitude 1, or 0 and magnitude-2 in bitLength bits; -5 in a
								// mixed region sends 1, 0, 3.
								if(mixedSign==true) encodeBit(FrameDecoder2.tagTwo, c<0?1:0);
								
								if(c==1||c==-1)
									encodeBit(FrameDecoder2.tagTwo, 1);
								else
								{
									encodeBit(FrameDecoder2.tagTwo, 0);
							
									if(bitLength>0) {
										if(c<0) c=-c;
										c -= 2;
										writeBits(FrameDecoder2.tagTwo,c,bitLength);
									}
								}
							}
						}else
						{
							// Single-sign regions send bare magnitudes, and the onlyNeg header bit
							// restores the sign.
							if(onlyNeg) 
								writeBits(FrameDecoder2.tagTwo,-c,bitLength);
							else
								writeBits(FrameDecoder2.tagTwo,c,bitLength);
						}
						zeroCount +=bitLength+1;
					}
					written++;
				}
			if(zeroRun>0)
				System.out.println("varBitEncoder: LOOP ended zeroRunLength ="+zeroRun);
		}else
			for(j=rt.y;j<rt.y+rt.height;++j)
				for(i=rt.x;i<rt.x+rt.width;++i)
				{
					c=block[j*width + i];
					if(written==length) break;
					if(c==0) 
						if(oneZeroRun)
						{
							writeBits(FrameDecoder2.tagOne, 0,1);
						}
						else						{
							writeBits(FrameDecoder2.tagTwo,0,bitLength);
						}
					else
					{
						if(oneZeroRun) writeBits(FrameDecoder2.tagOne, 1,1); // Channeling zeros
						
						if(onlyNeg)
							writeBits(FrameDecoder2.tagTwo,-c, bitLength);
						else
							writeBits(FrameDecoder2.tagTwo,c, bitLength);
					}
					written++;
		
				}
	}
	
/**
 *  Chooses between plain zero-run coding and ones-dominant coding
 *  and returns the estimated cost of the cheaper one.
 */
	
	private	int[] runHistogram = new int[256];
	private	int onesCount,maxMagnitude;
    private final int searchRiceParameter(int[] block, int width, Rectangle rt,int len, int baseRiceparameter, boolean sig)
    {
    	int	totalCost,altCost,testCost,altParam=0;
    	// collectStatistics only increments the histogram, so it is cleared here first.
    	Arrays.fill(runHistogram, 0);
    	int	noOfPositions=collectStatistics(block, width, rt,len);
    	boolean	oneDominant=(onesCount==noOfPositions);
    	alternateLength=baseRiceparameter;
    	// The alternate coding sends magnitude-2, so a largest magnitude of 9 needs the width of
    	// 7.
    	if(oneDominant!=true) alternateLength = FrameDecoder2.bitLength(maxMagnitude-2);
    		
    	altCost=totalCost=Integer.MAX_VALUE;
    	for(int testParam=2;testParam<8;testParam++) {
    		int mask = (1<<testParam);
    		// term prices plain Rice coding at a flag plus baseRiceparameter bits per value;
    		// testCost prices the alternate coding: a flag, a sign bit if mixed, a ones bit unless
    		// all are ones, and alternateLength bits for larger magnitudes.
    		int term=noOfPositions*(baseRiceparameter+1);
    		if(oneDominant==true) 
    			if(sig==true) { 
    				testCost=onesCount<<1; 
    				alternateLength=1;
    			}else { 
    				testCost=onesCount; 
    				alternateLength=0; 
    			}
    		else {
    			testCost=onesCount*(sig==true?3:2)+(noOfPositions-onesCount)*(alternateLength+(sig==true?3:2));
    		}
    		
    		for(int i=1;i<runHistogram.length;++i)
    		{
    			len=runHistogram[i];
     			if(len>0)
    			{
    				int	j=i;
    				// This adds ceil(i/mask) chunks of 1+testParam bits per run; a run of 5 with
    				// mask 4 costs 2 chunks, 6 bits, matching the encoder.
    				do {
    					term += len*(1+testParam);
    					testCost += len*(1+testParam);
    					j = j-mask;
    				}while(j > 0);
    			
    			}
    		}
    		if(term<=totalCost) { totalCost = term; riceParam=testParam; }
    		if(testCost<=altCost) { altCost=testCost; altParam = testParam; }
    	}
    	// On a tie, plain Rice coding is kept.
    	if(altCost<totalCost)
    	{
    		totalCost=altCost;
    		multiCoreBitCount=true;
    		riceParam=altParam;
    		this.onesDominant = oneDominant;
    	}else
 			multiCoreBitCount=false;
    	
    	return totalCost;
    }
  
    private final int collectStatistics(int[] block, int width, Rectangle rt,int match) 
    {
    	int zeroCount=0, noOfPositions=0, runCount=0, len=0, searchCount=0, c=0;
    	onesCount=0;
    	maxMagnitude=0;
    	for(int j=rt.y;j<rt.y+rt.height;++j)
			for(int i=rt.x;i<rt.x+rt.width;++i)
			{
				// match is the region's length, so trailing zeros are not scanned.
				if(searchCount>=match) break;
				
				c=block[j*width + i];
				if(c==0) { zeroCount++; len++; }
				else
				{
					noOfPositions++;
					if(c<0) c=-c;
					if(c==1) onesCount++;
					if(c>maxMagnitude) maxMagnitude = c;
					
					// Run lengths index runHistogram directly, so every run must be shorter than
					// 256 positions.
					if(len>0) { runHistogram[len]++; len=0; runCount++; }
				}
				searchCount++;
			}
    	if(len>0) { runHistogram[len]++; len=0; c=0; runCount++;}
    	
    	return noOfPositions;
    }
    
	public final void writeBits(int tag,int data, int noOfbits) throws IOException {
		// Only the multi-core writer receives the tag; the arithmetic path ignores it.
		if(multiCoreEnabled)
			multiCoreEncoder.writeBits(tag,data,noOfbits);
		else	arithEncoder.writeBits(data, noOfbits,true);	// i alterante mellan multi och arithmetic
	}
	
	public final void writeWithContext(int tag,int data) throws IOException {
		// In multi-core mode tag becomes the value and data its bit count, under tagSeven.
		if(multiCoreEnabled)
			multiCoreEncoder.writeBits(FrameDecoder2.tagSeven, tag,data);
		else	arithEncoder.writeBits(tag, data,true);	// i alterante mellan multi och arithmetic
	}
	
	public final void encodeBit(int tag,int data) throws IOException {
		if(multiCoreEnabled)
			multiCoreEncoder.encodeBit(tag,data);
		else	arithEncoder.writeBits(data,1,true);	// i alterante mellan multi och arithmetic
	}

	public void flush() throws IOException {
		// The back end is chosen by which encoder exists, not by the static flag.
		if(arithEncoder==null)
			multiCoreEncoder.flush();
		else	arithEncoder.flush(true);
	}
}
