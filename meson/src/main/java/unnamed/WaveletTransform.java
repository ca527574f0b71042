package unnamed;

/**
 * Integer lifting on data laid out as bands: each line holds its low band first, then its high
 * band, and is rebuilt in interleaved even/odd order. The packed int paths treat each int as three
 * signed fields: top 12 bits, middle 10 and low 10. The long paths use 24, 20 and 20.
 */
public class WaveletTransform {
	/**
	 * Selects the fused one-pass routines; false runs the separate two-pass routines. Shared by
	 * every instance.
	 */
	public static boolean fastPath=true;
	
	private int inOut[];
	public WaveletTransform(){
		inOut=null;
	}
	/**
	 * Rows go from image to inOut, then columns go from inOut back to image, so the result ends in
	 * image. inOut is only scratch, kept between calls and reallocated only when the image length
	 * changes.
	 */
	public final void forward(int image[],int offset,int width,int width2,int height,int height2){
		if(inOut==null || inOut.length!=image.length){
			inOut=new int[image.length];
		}
		
			liftRowsStrided(image,inOut, offset,width,width2,height,height2);
		liftColumns(inOut,image, offset,width,width2,height,height2);
		

	}
	/**
	 * The result ends in image; output is overwritten as scratch. The first pass walks lines
	 * samples apart with step 1 inside a line; the second walks lines 1 apart with step samples.
	 */
	public final void inverse(int image[], int output[], int offset, int width, int width2, int height,int height2){
		liftColumnsSkipZero(image,output, offset, width, width2, height,height2);
		liftRows(output, image, offset, width, width2, height,height2);
		
	}

	/**
	 * The same two passes on packed 64-bit values; transformed is scratch and image holds the
	 * result.
	 */
	public final void forwardLong(long image[],long transformed[],int offset,int width,int width2,int height,int height2){
			liftRowsLong(image,transformed, offset,width,width2,height,height2);
		liftColumnsLong(transformed,image, offset,width,width2,height,height2);
		
	}

  private final void liftColumns(
  		int in[],int out[],int offset,int width,int columns,int height,int samples){
	/* for each 1D pass */
	/* how many samples to low pass filter */
	int low = (height + 1) / 2;
	/* where to start in the transform */
	int start = offset + width * samples;
	// Each of the columns lines starts one index after the previous and steps by samples. Its high
	// band begins low*samples after its start; height 5 gives low 3 and high 2.
	if(fastPath){
		for(int newStart = start,i=0;i<columns; i++,newStart++){//for each of the 1D passes as if not 2D
			liftInverseLine(in,newStart,low,in,newStart+low*samples,height/2,out,newStart,samples);
		}
	}else{
		
	for(int newStart = start,i=0; i < columns; i ++, newStart ++){
		liftLine(in,newStart,low,samples,in,newStart + low * samples,height/2,samples,out,newStart,samples);
	}
	}
  }

  private final void liftRows(int in[],int out[],int offset,int width,int columns,int height,int samples){
  	/* how many samples to low pass filter */
	int low = (height + 1) / 2;
	/* where to start in the transform */
	int start = offset + width * samples;
	int end = start + columns;
  	if(fastPath){
		liftPackedBlock(in,low,in,height/2,samples,
				out,start,samples,end,1);
	}else{
  		for(int newStart = start;newStart<end;newStart++){
  			liftPackedInverse(in,newStart,low,in,newStart+low*samples,height/2,out,newStart,samples);
  		}
  	}
  }
  private final void liftColumnsLong(
	  		long in[],long out[],int offset,int width,int columns,int height,int samples){
	  	/* how many samples to low pass filter */
		int low = (height + 1) / 2;
		/* where to start in the transform */
		int start = offset + width * samples;
		int end = start + columns;
  		for(int newStart = start;newStart<end;newStart++){
  			liftPackedLong(in,newStart,low,in,newStart+(low*samples),height/2,out,newStart,samples);
  		}
  }

  private final void liftRowsStrided(int in[],int out[],int offset,int width,int columns,int height,int samples){
		/* where to start in the transform */
		int start = offset + width * samples;
		// With columns 7, low is 4 and high is 3, and the high band starts 4 entries after the
		// line start.
		int low = (columns + 1) / 2;
  	if(fastPath){
  		for(int newStart = start,i=0;i<height;i++,newStart+=samples){
  			liftInverseLine(in, newStart, low, in, newStart+low, columns/2, out, newStart, 1);
  		}

  	}else{
		
	
	for(int newStart = start,i=0; i < height; i++, newStart += samples){//for eacht 1D pass as if not 2d
		liftLine(in,newStart,low,1,in,newStart + low,columns/2,1,out,newStart,1);
	}
  	}
}

  private final void liftColumnsSkipZero(int in[],int out[],int offset,int width,int columns,int height,int samples){
	int start = offset + width * samples;
	int low = (columns + 1) / 2;
  	// Lines are samples apart; end is one past the start of the last line.
  	int end = start + height*samples;
  	if(fastPath){
  		liftPackedBlock(in,low,in,columns/2,1,out,start,1,end,samples);
  	}else{
  		for(int newStart = start;newStart<end;newStart+=samples){
  			// In the slow path a line whose columns entries are all zero is filled with zeros
  			// without lifting. The scan starts at 1 since entry 0 is already known to be zero.
  			if(in[newStart]!=0){
  				liftPackedInverse(in,newStart,low,in,newStart+low,columns/2,out,newStart,1);
  			}else{
  				//check if entire line is zero
  				boolean clear=true;
  				for(int i=1;i<columns;i++){
	  				if(in[newStart+i]!=0){
	  					clear=false;
	  					break;
	  				}
  				}
  				if(clear){
  					//an all-zero line lifts to zeros
  					for(int i=0;i<columns;i++){
  						out[newStart+i]=0;
  					}
  				}else{
  					liftPackedInverse(in,newStart,low,in,newStart+low,columns/2,out,newStart,1);
  				}
  			}
  		}
  	}
  }
  private final void liftRowsLong(long in[],long out[],int offset,int width,int columns,int height,int samples){
		/* where to start in the transform */
		int start = offset + width * samples;
		int low = (columns + 1) / 2;
		int end =start+height*samples;
		for(int newStart =start;
		   newStart<end;newStart+=samples){
			liftPackedLong(in, newStart, low, in, newStart+low, columns/2, out, newStart, 1);
		}
}


  /**
   * Two passes. First every even output is its low minus a rounded quarter of its neighbouring
   * highs. Then every odd output is its high plus half its two even neighbours. The second pass
   * reads evens written by the first, so the passes cannot be reordered.
   */
  public final void liftLine(
	  	int lowIn[],int lowOffset,int lowLength,int lowStep,
	  	int highIn[],int highOffset,int highLength,int highStep,
	  	int inout[],int outOffset,int outStep){ 
		
	/* total number of samples to reconstruct */
	int total = lowLength + highLength;
	/* step in the output vector */
	int step = 2 * outStep;
	int lowNow = lowOffset;
	int highNow = highOffset;
	int outNow = outOffset;
	/* first element */
	if (total > 1) {
		// At the left edge the missing high neighbour mirrors the first one, so (h+h+2)>>2 reduces
		// to (h+1)>>1.
		inout[outNow] = lowIn[lowNow] - (highIn[highNow] + 1 >> 1);
	} else {
		inout[outNow] = lowIn[lowNow];
	}
	lowNow += lowStep;
	highNow += highStep;
	outNow += step;
	/* odd length sums */
	for(int i = 2;
		i<total-1;
		i+=2,
		lowNow+=lowStep,
		highNow+=highStep,
		outNow+=step){
		inout[outNow] = 
			lowIn[lowNow] - (highIn[highNow - highStep] + highIn[highNow] + 2 >> 2);
	}
	/* handle the last component when total is odd */
	if (total % 2 == 1 && total>2)  {
		inout[outNow] = lowIn[lowNow] - (2 * highIn[highNow - highStep] + 2 >> 2);
	}
	/* even length sums */
	highNow = highOffset;
	outNow = outOffset + outStep;
	for(int i = 1;
		i<total-1;
		i += 2,
		highNow += highStep,
		outNow += step){
		inout[outNow] = 
			highIn[highNow] + (inout[outNow - outStep] + inout[outNow + outStep] >> 1);
	}

	if (total % 2 == 0 && total >1)  {
		// At the right edge the missing even neighbour mirrors the last one, so (e+e)>>1 reduces
		// to e.
		inout[outNow] = highIn[highNow] + inout[outNow - outStep];
	}
  }
  /**
   * Fused form of liftLine: each new even is used at once to finish the odd just before it. Later
   * highs are read at lowNow + lowLength*outStep, so the high band must start exactly
   * lowLength*outStep after the low band and use the same step.
   */
  public final void liftInverseLine(
	  	int lowIn[],int lowOffset,int lowLength,
	  	int highIn[],int highOffset,int highLength,
	  	int inout[],int outOffset,int outStep){ 
	/* total number of samples to reconstruct */
	int total = lowLength + highLength;
	/* step in the output vector */
	int step = 2 * outStep;
	/* Sum the first element  */
	int outNow = outOffset;
	int lowNow = lowOffset;
	int highNow = highOffset;
	int low=highIn[highNow];
	int sum = lowIn[lowNow] - (low + 1 >> 1);
	inout[outNow] = sum;
	int last=sum;
	/* odd length sums */
	lowNow+=outStep;
	outNow+=step;
	//there is a special ending after the loop, depending on whether total is odd or even
	for(int end = outNow+((total/2)-1)*step;outNow<end;outNow+=step){
		int high2=highIn[lowNow+lowLength*outStep];
		sum = lowIn[lowNow] - (low+ high2 + 2 >> 2);
		inout[outNow] = sum;
		inout[outNow-outStep] = low + (last + sum >> 1);
		lowNow += outStep;
		low=high2;
		last=sum;
	}
	// With total 4 the loop leaves odd 1 unwritten; it mirrors its single even neighbour as high +
	// even.
	if((total&1)==0){ 
		//handle the last component when total is even 
		inout[outNow-outStep] = low+last;//special even wrap
	}else{//special odd wrap
		int odd=lowIn[lowNow] - (2*low + 2 >> 2);
		inout[outNow] = odd;
		inout[outNow-outStep] = low + (last + odd >> 1);
	}
}


/**
 * Packed 64-bit form of liftLine, applying each step to all three fields; both bands advance by
 * outStep.
 */
private final void liftPackedLong(
		long lowIn[],int lowOffset,int lowLength,
		long highIn[],int highOffset,int highLength,
		long inout[],int outOffset,int outStep){ 
	
/* total number of samples to reconstruct */
int total = lowLength + highLength;
/* step in the output vector */
int step = 2 * outStep;
/* Sum the first element  */
inout[outOffset] = subPackedLong(lowIn[lowOffset], shiftPackedLong(addScalarLong(highIn[highOffset], 1), 1));
/* odd length sums */
int lowNow=lowOffset+outStep;
int highNow=highOffset+outStep;
int outNow=outOffset+step;
long sum,low,high;
for (int i = 2; i < total - 1; i += 2) {
	sum=lowIn[lowNow];
	low=highIn[highNow - outStep];
	high=highIn[highNow];
	// Each field is extracted sign-extended, computed on its own and masked to 20 bits so a borrow
	// cannot spill into the next field. The top field needs no mask since shifting left by 40
	// drops its overflow.
	inout[outNow]=
		((sum>>40)      -((low>>40)      +(high>>40)      +2L>>2))<<40|
		(((sum<<24>>44) -((low<<24>>44)  +(high<<24>>44)  +2L>>2))&0xFFFFFL)<<20|
		(((sum<<44>>44) -((low<<44>>44)  +(high<<44>>44)  +2L>>2))&0xFFFFFL);
	lowNow+=outStep;
	highNow+=outStep;
	outNow+=step;
}
/* handle the last component when total is odd */
if ((total % 2) == 1 && total>2) {
	inout[outNow] =subPackedLong(lowIn[lowNow], shiftPackedLong(addScalarLong(highIn[highNow - outStep], 1), 1));
}
/* even length sums */
outNow = outOffset+outStep;
highNow=highOffset;
for (int i = 1; i < total - 1; i += 2) {
	sum=highIn[highNow];
	low=inout[outNow - outStep];
	high=inout[outNow + outStep];
	inout[outNow]=
		((sum>>40)+((low>>40)+(high>>40)>>1))<<40|
		(((sum<<24>>44)+((low<<24>>44)+(high<<24>>44)>>1))&0xFFFFFL)<<20|
		(((sum<<44>>44)+((low<<44>>44)+(high<<44>>44)>>1))&0xFFFFFL);
	highNow+=outStep;
	outNow+=step;
}
if ((total %2) == 0 && total>1) {
	inout[outNow]=addPackedLong(highIn[highNow], inout[outNow - outStep]);
}
}


	/**
	 * Packed 32-bit form of liftLine, used by the slow paths of liftRows and liftColumnsSkipZero.
	 */
	private final void liftPackedInverse(
		int lowIn[],int lowOffset,int lowLength,
		int highIn[],int highOffset,int highLength,
		int inout[],int outOffset,int outStep){ 
		
	/* total number of samples to reconstruct */
	int total = lowLength + highLength;
	/* step in the output vector */
	int step = 2 * outStep;
	/* Sum the first element  */
	int low=highIn[highOffset];
	int sum;
	int high;
	sum=subPacked(lowIn[lowOffset], shiftPacked(addScalar(low, 1), 1));
	inout[outOffset] = sum;
	/* odd length sums */
	int outNow = outOffset+step;
	int lowNow=lowOffset+outStep;
	int highNow=highOffset+outStep;
	
	for (int i = 2; i < total - 1; i += 2) {
		sum=lowIn[lowNow];
		low=highIn[highNow - outStep];
		high=highIn[highNow];
		// Fields are (x>>20), (x<<12>>22) and (x<<22>>22), each sign-extended. Lower results are
		// masked to 10 bits to keep carries out of the neighbouring field.
		inout[outNow]=
			((sum>>20) -((low>>20)+(high>>20)  +2>>2))<<20| 
			(((sum<<12>>22) -((low<<12>>22)+(high<<12>>22)  +2>>2))&0x3FF)<<10|
			(((sum<<22>>22) -((low<<22>>22)+(high<<22>>22)  +2>>2))&0x3FF);
	   lowNow+=outStep;
	   highNow+=outStep;
	   outNow+=step;
	}
	  /* handle the last component when total is odd */
	if ((total % 2) == 1 && total>2) {
	  inout[outNow] =subPacked(lowIn[lowNow], shiftPacked(addScalar(highIn[highNow - outStep], 1), 1));
	  
	}
	  /* even length sums */
	outNow = outOffset+outStep;
	highNow=highOffset;
	// Reads the evens written by the loop above, so it must run after it.
	for (int i = 1; i < total - 1; i += 2) {
	    sum=highIn[highNow];
	    low=inout[outNow - outStep];
	    high=inout[outNow + outStep];
	    inout[outNow]=
	    	((sum>>20)+((low>>20)+(high>>20)>>1))<<20|
	    	(((sum<<12>>22)+((low<<12>>22)+(high<<12>>22)>>1))&0x3FF)<<10|
		    (((sum<<22>>22)+((low<<22>>22)+(high<<22>>22)>>1))&0x3FF);
	   highNow+=outStep;
	   outNow+=step;
	}
	if ((total %2) == 0 && total>1) {
		inout[outNow]=addPacked(highIn[highNow], inout[outNow - outStep]);
	}
  }

  // lifts every line from start to end (lines are lineStep apart) on packed ints
  private final void liftPackedBlock(
		int lowIn[],int lowLength,
		int highIn[],int highLength,int highStep,
		int inout[],int start,int outStep,int end,int lineStep){
	/* total number of samples to reconstruct */
	int total = lowLength + highLength;
	/* step in the output vector */
	int step = 2 * outStep;
	// Same fused order as liftInverseLine on packed ints. highStep must equal outStep, because the
	// first high is read at start + lowLength*highStep and later ones at lowNow +
	// lowLength*outStep.
	for(;start<end;start+=lineStep){
		int lowNow=start;
		int high=highIn[start+lowLength*highStep];
		int low=lowIn[lowNow];
		/* Sum the first element  */
		int last=inout[start]=
			((low>>20)-((high>>20)+1>>1))<<20|
			(((low<<12>>22)-((high<<12>>22)+1>>1))&0x3FF)<<10|
			(((low<<22>>22)-((high<<22>>22)+1>>1))&0x3FF);
		lowNow+=outStep;
		int outNow=start+step;
		for(int stop=outNow+(total/2-1)*step;outNow<stop;outNow+=step){
			int v=lowIn[lowNow];
			int high2=highIn[lowNow+lowLength*outStep];
			int sum=inout[outNow]=
				((v>>20)-((high>>20)+(high2>>20)+2>>2))<<20|
				(((v<<12>>22)-((high<<12>>22)+(high2<<12>>22)+2>>2))&0x3FF)<<10|
				(((v<<22>>22)-((high<<22>>22)+(high2<<22>>22)+2>>2))&0x3FF);
			inout[outNow-outStep]=
				((high>>20)+((last>>20)+(sum>>20)>>1))<<20|
				(((high<<12>>22)+((last<<12>>22)+(sum<<12>>22)>>1))&0x3FF)<<10|
				(((high<<22>>22)+((last<<22>>22)+(sum<<22>>22)>>1))&0x3FF);
			lowNow+=outStep;
			high=high2;
			last=sum;
		}
		if((total&1)==0){
		// The last odd output mirrors its single even neighbour, giving high + last.
		inout[outNow-outStep]=
			((high>>20)+(last>>20))<<20|
			(((high<<12>>22)+(last<<12>>22))&0x3FF)<<10|
			(((high<<22>>22)+(last<<22>>22))&0x3FF);
		}else{
			int v=lowIn[lowNow];
			int odd=inout[outNow]=
				((v>>20)-((high>>20)+1>>1))<<20|
				(((v<<12>>22)-((high<<12>>22)+1>>1))&0x3FF)<<10|
				(((v<<22>>22)-((high<<22>>22)+1>>1))&0x3FF);
			inout[outNow-outStep]=
				((high>>20)+((last>>20)+(odd>>20)>>1))<<20|
				(((high<<12>>22)+((last<<12>>22)+(odd<<12>>22)>>1))&0x3FF)<<10|
				(((high<<22>>22)+((last<<22>>22)+(odd<<22>>22)>>1))&0x3FF);
		}
	}
  }
	


  
  
  // helpers for three signed fields packed in an int (10-bit low fields) or a long (20-bit low fields)
  private final int addScalar(int packed,int x){
	  // Fields (1, -1, 2) pack to 2096130; adding 1 gives fields (2, 0, 3), with the middle field
	  // wrapping from 0x3FF to 0 without carrying into the top field.
	  return 	((packed>>20) 	+x)<<20	|  
	  			(((packed<<12>>22)	+x)&0x3FF)<<10|
	  			(((packed<<22>>22)	+x)&0x3FF);
  }
  private final long addScalarLong(long packed,int x){
	  return   ((packed>>40) 	+x)<<40|
	  		 (((packed<<24>>44)	+x)&0xFFFFFL)<<20|
	  			(((packed<<44>>44)	+x)&0xFFFFFL);
	  
  }

  private final int mulScalar(int packed,int x){
	  return 	((packed>>20) 	*x)<<20	|  
	  (((packed<<12>>22)	*x)&0x3FF)<<10|
	  (((packed<<22>>22)	*x)&0x3FF);
  }
  private final long mulScalarLong(long packed,int x){
	  return 	((packed>>40) 	*x)<<40	| 
	  		((((packed<<24)>>44)	*x)&0xFFFFFL)<<20|
	  		(((packed<<44>>44)	*x)&0xFFFFFL);
  }


  private final int addPacked(int x,int y){
	  return 	((x>>20) 		+  (y>>20))<<20	|
	  			((((x<<12>>22)	+(y<<12>>22))&0x3FF))<<10	|
	  			(((x<<22>>22)	+(y<<22>>22))&0x3FF);
  }
  private final long addPackedLong(long x,long y){
	  return 		  ((x>>40) 	+  (y>>40))<<40	|
	  		(((x<<24>>44)	+(y<<24>>44))&0xFFFFFL)<<20	|
	  			((x<<44>>44)	+(y<<44>>44))&0xFFFFFL;
  }
  private final int subPacked(int x,int y){
	  return 	((x>>20) 		-  (y>>20))<<20	|
	  			(((x<<12>>22)	-  (y<<12>>22))&0x3FF)<<10	|
	  			(((x<<22>>22)	-  (y<<22>>22)))&0x3FF;
  }
  private final long subPackedLong(long x,long y){
	  return ((x>>40) 	-  (y>>40))<<40	|
	  		(((x<<24>>44)	-  (y<<24>>44))&0xFFFFFL)<<20|
	  		(x<<44>>44)	-  (y<<44>>44)&0xFFFFFL;
  }

  /**
   * Each field is shifted arithmetically, so negative fields round toward minus infinity: a field
   * of -3 shifted by 1 gives -2.
   */
  private final int shiftPacked(int x,int shift){
	  return 	((x>>20)>>shift) 	<<20	|  
	  	(((x<<12>>22)>>shift)&0x3FF)<<10	|
	  	((x<<22>>22)>>shift)&0x3FF;
  }
  private final long shiftPackedLong(long x,int shift){
	  return (x>>40)>>shift	<<40	|
	  (((x<<24)>>44)>>shift&0xFFFFFL)<<20	|
	  (x<<44>>44)>>shift&0xFFFFFL;
  }

}
