/*
 * Encodes a sequence of equally sized ARGB frames into one stream of frame blocks. Frames arrive
 * through encodeFile, encodeJpeg, encodeImage, encodeRgb or encodeFrame and are rescaled when a
 * target percentage is set. encodeCurrentFrame turns each frame into a duplicate (Z), intra (I) or
 * delta block, with PatternSearcher, BlockEncoder and AsyncJpegEncoder, and keeps the blocks in
 * memory. writeAll writes a fixed header and all blocks, placing rate control packets before the
 * delta frames they belong to. Much setup lives in static fields the constructor overwrites, so
 * instances share macroblock size, quantizer factors, subsampling, alpha detection and byte
 * totals. Expected order: constructor, at least one frame, writeAll, then getOutput or
 * printStatistics.
 */
package unnamed;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Video Encoder
 * 
 */

public class VideoEncoder{
    public static boolean traceEnabled = false;
    public static boolean fastMode = false;
    public static boolean useStreamIndex = true;
    public static int fileVersion = 2;
	/**
	 * Once this many delta frames in a row have been written, the next non-duplicate frame becomes
	 * an I-frame; values over 10000 are reported as never.
	 */
	public static int iFrameInterval = 10;
    /**
     * Frame index coded as an I-frame unless it matches the previous frame within tolerance; -1
     * means none.
     */
    public static int forcedIFrameIndex = -1;
    /**
     * Fraction of the frame area that encodeCurrentFrame compares with the changed-block area when
     * choosing an I-frame.
     */
    public static float sparseThreshold = 0.50F;
    public static boolean noPFrames = false;
    public static boolean useSimpleIntra = false;
    public static boolean useAlternateMode = false;
    public static int iFrameBlockLimit;
    public static int macroblockSize;
    /**
     * When set, the frame after a delta frame is matched against motionSearch's output instead of
     * the raw input.
     */
    private boolean predictFromPrevious = true;
	public static int searchRadius = 2;
	private double psnrThreshold = 30.0;
	
	public static float iFrameQuantFactor1 = 2.0f;
	public static float iFrameQuantFactor2 = 2.0f;
	public static float pFrameQuantFactor1 = 2.0f;
	public static float pFrameQuantFactor2 = 2.0f;
	
	public static int defaultBlockSize = 32;
    
	private float iFrameQuality;
	public static int subsampling;
    private int mode;
    /**
     * The caller's array for the latest frame, held without copying; getPixels returns it.
     */
    private int[] currentPixels;
    private int width, height;
	/**
	 * previousPixels is what the next frame is matched against for delta coding; referencePixels
	 * is the last frame passed to encodeFrame, used for the duplicate test.
	 */
	private int[] previousPixels, referencePixels;
    private int[] outputPixels;
    private int unusedCounter = 0; 
	private int frameCount = 0, frameIndex = 0; 
	private PatternSearcher motionSearch;
	/**
	 * One DataBlock per frame in frame order; writeAll reads it by frame index.
	 */
	private Vector frames = new Vector(); 
    private AsyncJpegEncoder intraEncoder;
	private BlockEncoder rateControl;
	public static int totalBytes = 0;
    private int iFrameCount = 0;
    private int iFrameTotalSize = 0;
	private int pFrameCount = 0;
    private int pFrameTotalSize = 0;
    private int zFrameCount = 0;
    private int zFrameTotalSize = 0;
    public static int mbBlockCount = 0;
    public static int mbBlockTotalSize = 0;
    /**
     * Delta frames since the last I-frame; duplicates neither increase nor reset it.
     */
    private int consecutivePFrames = 0;
    /**
     * Scale in percent applied in encodeImage; 100 means no scaling.
     */
    private int targetPercent = 100;
    private boolean useExactSize;
    public boolean hasAlpha;
    /**
     * Static, so once any frame with alpha is seen it stays set for later instances too, and
     * writeHeader then uses version 3 and the alternate coding flag.
     */
    public static boolean alphaDetected;
    private Vector forcedFrames;
    public boolean flushEachFrame = false;
    private BlockIndexWriter frameWriter;
    private static boolean quiet;
	
	/**
     * Constructor
     * @param quality I-Frame and P-Frame quality
     */    
	public VideoEncoder(float quality, int subsampling, int mode)
	{
	    this(quality, quality, subsampling, mode, false, -1.0F, 2);
	}	

    public VideoEncoder(float iFrameQuality, float pFrameQuality, int subsampling, int mode, boolean hasAlpha)
    {
        this(iFrameQuality, pFrameQuality, subsampling, mode, hasAlpha, -1.0F, 2);
    }

    /**
     * Both qualities are clamped to 10..100, and the static searchRadius is overwritten for all
     * instances. A psnr of zero or less derives the threshold from the delta quality as 30 +
     * 12*q/100, so q = 50 gives 36 and q = 100 gives 42.
     */
    public VideoEncoder(float iFrameQuality, float pFrameQuality, int subsampling, int mode, 
            boolean hasAlpha, float psnr, int searchRadius)
    {
    	this.hasAlpha = hasAlpha;
    	VideoEncoder.searchRadius = searchRadius;
    	if(iFrameQuality < 10){
    	    iFrameQuality = 10;
    	}
    	if(iFrameQuality > 100){
    	    iFrameQuality = 100;
    	}
        if(pFrameQuality < 10){
        	pFrameQuality = 10;
        }
        if(pFrameQuality > 100){
        	pFrameQuality = 100;
        }
    	if(psnr <= 0){
    	    this.psnrThreshold = 30.0F + 12.0F*pFrameQuality/100F;
    	}else{
    	    this.psnrThreshold = psnr;
    	}
        if(!quiet){
            System.out.println("***** I-FRAME TARGET QUALITY = " + iFrameQuality);
            System.out.println("***** P-FRAME TARGET QUALITY = " + (noPFrames ? "N/A" :""+ pFrameQuality));
            System.out.println("***** SUBSAMPLING = " + Integer.toHexString(subsampling));
            System.out.println("***** PSNR THRESHOLD = " + this.psnrThreshold);
            System.out.println("***** SEARCH RADIUS  = " + searchRadius);
            if(iFrameInterval > 10000){
                System.out.println("***** INSERT I-FRAME AFTER = NEVER");
            }else{
                System.out.println("***** INSERT I-FRAME AFTER = " + iFrameInterval);
            }
            if(forcedIFrameIndex != -1){
                System.out.println("***** FORCED I-FRAME = " + forcedIFrameIndex);
            }
        }    	
        if(mode == ImageSequenceDecoder.PROFILE_ONE){
        	//set quantization for wavelets
        	if(iFrameQuality <= 90){
        		iFrameQuantFactor1 = 1.8f + (90-iFrameQuality)/90f*(3.1f-1.8f);
        	}else{
        		iFrameQuantFactor1 = 1.0f + (100-iFrameQuality)/10f*0.8f;
        	}
            if(pFrameQuality <= 90){
                pFrameQuantFactor1 = 1.8f + (90-pFrameQuality)/90f*(3.1f-1.8f);
            }else{
                pFrameQuantFactor1 = 1.0f + (100-pFrameQuality)/10f*0.8f;
            }
    	    if(iFrameQuality >= 100){
    	        FrameEncoder.blockSizeLimit = 1024;
            }
            iFrameQuantFactor2 = iFrameQuantFactor1;
            pFrameQuantFactor2 = pFrameQuantFactor1;
			if(!quiet){
				System.out.println("***** I-FRAME WAVELET QUANTIZER FACTOR 1 = " + iFrameQuantFactor1);
	            System.out.println("***** I-FRAME WAVELET QUANTIZER FACTOR 2 = " + iFrameQuantFactor2);
	            System.out.println("***** P-FRAME WAVELET QUANTIZER FACTOR 1 = " + pFrameQuantFactor1);
	            System.out.println("***** P-FRAME WAVELET QUANTIZER FACTOR 2 = " + pFrameQuantFactor2);
	            System.out.println("***** UV WAVELET QUANTIZER FACTOR  = " + (FrameEncoder.blockSizeLimit/1024));
			}
            // Macroblock size and I-frame block limit are static and are written into the header;
            // other modes use 8 and 2048.
            macroblockSize = 32;
    	    iFrameBlockLimit = 256;
            String type = "VarBit(Plain" + (VarBitEncoder.extendedMode ? ",ZRLE" : "") + ")";
            if(VarBitEncoder.multiCoreEnabled){
                type = "VarBit(Arithmetic)";
            }
			if(!quiet){
				System.out.println("***** WAVELET ENCODING  = " + (FrameEncoder.useSingleStream ? type : "RangeCoder"));
				System.out.println("***** CHECK FOR ALPHA CHANNEL = " + hasAlpha);
				System.out.println("***** BILINEAR GRADIENT ENCODING = " + MacroblockCoder.useSideBuffers);
				System.out.println("***** CLASSIFIED QUANTIZATION ENCODING = " + MacroblockCoder.useFloat);
			}
    	}else{
        	macroblockSize = 8;
    		iFrameBlockLimit = 2048;
    	}
		if(!quiet){
			System.out.println("***** MACROBLOCK SIZE  =" + macroblockSize);
		}
    	
		this.iFrameQuality = iFrameQuality;
		// subsampling is static, so assigning it through this sets it for every instance.
		this.subsampling = subsampling;
    	this.mode = mode;
		// Per-instance counters and the frame list start empty; totalBytes and the MB block
		// counters are static and are cleared for all instances.
		frameCount = 0;
		frameIndex = 0;
		frames = new Vector();
		totalBytes = 0;
    	iFrameCount = 0;
        iFrameTotalSize = 0;
        pFrameCount = 0;
        pFrameTotalSize = 0;
        zFrameCount = 0;
        zFrameTotalSize = 0;
        this.mbBlockCount = 0;
        this.mbBlockTotalSize = 0;
        this.consecutivePFrames = 0;
    }
      
    public void setTargetBitrate(float bitrate){
    }    
    
    public static void setQuiet(boolean quiet){
    	VideoEncoder.quiet = quiet;
    }
    
    public void setForcedFrames(Vector forcedFrames)
    {
        this.forcedFrames = forcedFrames;
    }

    /**
     * Turns off exact sizing, so encodeImage passes -1 sizes and keeps the scaler's own result.
     */
    public void setTargetPercent(int targetPercent){
        this.targetPercent = targetPercent;
        this.useExactSize = false;
    }
    
    public void setScale(int percent, boolean exact)
    {
        this.targetPercent = percent;
        this.useExactSize = exact;
    }
    
    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int[] getPixels()
    {
        return currentPixels;
    }   
	
	/**
	 * Reads the whole file into memory, its length cast to int, and hands it to encodeJpeg.
	 */
	public void encodeFile(String fileName) throws Exception{
		DataInputStream in = new DataInputStream(new FileInputStream(fileName));
		File file = new File(fileName);
		byte[] buf = new byte[(int)file.length()];
		try{
			in.readFully(buf);
		}finally{
			in.close();
		}
		encodeJpeg(buf);
	}
	
	/**
	 * Toolkit.createImage loads asynchronously, which is why waitForLoad runs before encodeImage;
	 * flush then releases the image's resources.
	 */
	public void encodeJpeg(byte[] image)  throws Exception{
        Image rawImage = Toolkit.getDefaultToolkit().createImage(image);
        new ImageLoadWaiter();
        ImageLoadWaiter.waitForLoad(rawImage, 3000L);
        encodeImage(rawImage);
        rawImage.flush();
	}
    public void encodeImage(Image rawImage)  throws Exception{
        if(targetPercent != 100){
            if(useExactSize){
                // Exact sizes are rounded to the nearest multiple of 8, with halves rounding up:
                // 50% of 645 is 322, which becomes 320; 50% of 650 is 325, which becomes 328.
                int targetWidth = (int)(targetPercent/100f*rawImage.getWidth(null));
                if(targetWidth%8 != 0){
                    targetWidth = ((targetWidth+4)/8)<<3;
                }
                int targetHeight = (int)(targetPercent/100f*rawImage.getHeight(null));
                if(targetHeight%8 != 0){
                    targetHeight = ((targetHeight+4)/8)<<3;
                }
                rawImage = ImageScaler.scaleSplit(rawImage, targetPercent/100f, targetWidth, targetHeight, true, false);
            }else{
                rawImage = ImageScaler.scaleSplit(rawImage, targetPercent/100f, -1, -1, true, false);
            }
        }
        int currentWidth = rawImage.getWidth(null);
        int currentHeight = rawImage.getHeight(null);
		int[] pixels = new int[currentWidth*currentHeight];
    	// grabPixels returns false when the grab did not complete, which becomes an IOException;
    	// alreadyScaled is true, so encodeFrame does not scale again.
    	if(!new PixelGrabber(rawImage, 0, 0, currentWidth, currentHeight, pixels, 0, currentWidth).grabPixels()) throw new IOException("Pixel grab incomplete");
    	encodeFrame(pixels, currentWidth, currentHeight, true);        
    }
	public void encodeRgb(int[] pixels, int width, int height) throws Exception{
		encodeFrame(pixels, width, height, false);
	}
    /**
     * Frames that need scaling detour through encodeImage, which scales them and calls back here
     * with alreadyScaled set. The first frame fixes width and height and creates the coders; any
     * later frame of another size throws.
     */
    public void encodeFrame(int[] pixels, int width, int height, boolean alreadyScaled) throws Exception{
        if(targetPercent != 100 && !alreadyScaled){
            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            bi.setRGB(0, 0, width, height, pixels, 0, width);
            encodeImage(bi);
            return;
        }
    	// Alpha is checked only when the encoder was built with hasAlpha; a frame counts as having
    	// alpha if any pixel's top byte is not 0xFF.
    	if(hasAlpha && hasAlpha(pixels)){
            if(!alphaDetected){
                if(!quiet){
                	System.out.println("***** ALPHA CHANNEL DETECTED");
                }
            }
            alphaDetected = true;
            VarBitEncoder.normalizeEnabled = false;
        }
        this.currentPixels = pixels;
        if(this.width != 0 && width != this.width){
            throw new Exception("Invalid width of the image in the sequence");
        }
        if(this.height != 0 && height != this.height){
            throw new Exception("Invalid height of the image in the sequence");
        }
        this.width = width;
        this.height = height;
        
        if(motionSearch == null){
            //ratecontrol
            rateControl = new BlockEncoder(width, height, macroblockSize, iFrameQuality, subsampling, mode, hasAlpha);
            motionSearch = new PatternSearcher(width, height, psnrThreshold, rateControl, searchRadius, 
                    macroblockSize, hasAlpha);
            //object that encodes frames
            intraEncoder = new AsyncJpegEncoder(width, height, iFrameQuality, subsampling, mode, hasAlpha);
        }
        rateControl.setCheckAlpha(alphaDetected);
        motionSearch.setCompareAlpha(alphaDetected);
        intraEncoder.setOptimize(alphaDetected);
        // Both buffers start as opaque black (0xFF000000) when hasAlpha is set and as zeros
        // otherwise, so the first frame is compared with a blank frame.
        if(previousPixels == null){
            previousPixels = new int[width*height];
            if(hasAlpha){
                Arrays.fill(previousPixels, 0xFF << 24);
            }
        }
        if(referencePixels == null){
            referencePixels = new int[width*height];
            if(hasAlpha){
                Arrays.fill(referencePixels, 0xFF << 24);
            }
        }
        
        // Passing frameCount keeps the index used for the I-frame tests equal to the block's frame
        // number.
        encodeCurrentFrame(frameCount);
        
        frameCount++;
        
        // The reference always becomes the raw input, whatever block was written, so the duplicate
        // test compares consecutive frames passed to encodeFrame.
        System.arraycopy(currentPixels, 0, referencePixels, 0, currentPixels.length);
    }
    
    public int[] getOutputPixels(){
        return outputPixels;
    }
    
    /**
     * Appends a duplicate block without looking at pixels. The prediction and reference buffers
     * keep their contents, so the next encoded frame is compared with the last one passed to
     * encodeFrame.
     */
    public void addDuplicateFrame(){
        // type 3: duplicate of the previous frame
        frames.addElement(new DataBlock(DataBlock.TYPE_Z_FRAME, frameCount, (byte[])null));
        zFrameCount++;
        zFrameTotalSize += 12;
        frameCount++;
    }
 	
	/**
	 * A frame within tolerance of the reference becomes a duplicate. Otherwise it becomes an
	 * I-frame when noPFrames is set, for frame 0, a forced index, a full run of delta frames, or
	 * when blocksChanged*macroblockSize^2 is below sparseThreshold of the frame area. At 320x240
	 * with 8-pixel blocks and 0.5, that means fewer than 600 blocks (600*64 = 38400). Any other
	 * frame becomes a delta frame.
	 */
	private final void encodeCurrentFrame(int frameIndex) throws Exception{
        boolean isPFrame = false;
		if(motionSearch.isWithinTolerance(currentPixels, referencePixels)){
            // frame is the same, duplicate previous frame
			frames.addElement(new DataBlock(DataBlock.TYPE_Z_FRAME, frameCount, (byte[])null));
	        zFrameCount++;
	        zFrameTotalSize += 12;
		}else{
		    int blocksChanged = 0;
		    if(!noPFrames){
		        blocksChanged = motionSearch.matchImages(previousPixels, currentPixels);
		    }
	        if(noPFrames ||  frameIndex == 0 || frameIndex == this.forcedIFrameIndex || this.consecutivePFrames >= iFrameInterval
	                || isForcedFrame(frameIndex) || (blocksChanged*macroblockSize*macroblockSize) < this.width*this.height*sparseThreshold){
	            //new I-frame required
	            if(!useSimpleIntra){
	                byte[] data = intraEncoder.encode(currentPixels);
	                frames.addElement(new DataBlock(DataBlock.TYPE_I_FRAME, frameCount, data));
	            }else{
	                // The block is added with no data and handed to encodeAsync to fill; writeAll
	                // calls getData before reading its data field.
	                DataBlock iFrameBlock = new DataBlock(DataBlock.TYPE_I_FRAME, frameCount, (byte[])null);
	                new AsyncJpegEncoder(width, height, iFrameQuality, subsampling, mode, hasAlpha).
	                encodeAsync(currentPixels, iFrameBlock);
	                frames.addElement(iFrameBlock);
	            }
	            iFrameCount++;
	            consecutivePFrames = 0;
	        }else{
                //Delta frame    
                if(VarBitEncoder.multiCoreEnabled){
                    byte[] data = motionSearch.encodeBytes(frameCount, currentPixels);
                    totalBytes += data.length;
                    int blocks = motionSearch.getChangedBlocks();
                    if(blocks == 0) blocks = -1;
                    frames.addElement(new DataBlock(DataBlock.TYPE_BLOCK_5, frameCount, data, blocks));
                    // Statistic sizes add 12 to the payload; the int-array path below counts 4
                    // bytes per element.
                    pFrameTotalSize += (12+data.length);
                }else{
                    int[] data = motionSearch.encodeInts(frameCount, currentPixels);
                    totalBytes += data.length*4;
                    int blocks = motionSearch.getChangedBlocks();
                    if(blocks == 0) blocks = -1;
                    frames.addElement(new DataBlock(DataBlock.TYPE_P_FRAME, frameCount, data, blocks));
                    pFrameTotalSize += (12+4*data.length);
                }
                pFrameCount++;
                consecutivePFrames++;
                isPFrame = true;
	        }
		}
        // After a delta frame the next frame is matched against motionSearch's output; after an
        // I-frame or a duplicate, the raw input is copied instead.
        if(predictFromPrevious && isPFrame){
            motionSearch.copyOutput(previousPixels);
        }else{
            System.arraycopy(currentPixels, 0, previousPixels, 0, currentPixels.length);
        }
	}
	
	/**
	 * Needs at least one encoded frame, because rateControl is created by the first encodeFrame.
	 * getPackets must also return at least one packet, because element 0 is loaded before the
	 * loop.
	 */
	public void writeAll(DataOutputStream out) throws IOException{
		try{
		if(useStreamIndex){
		    frameWriter = new BlockIndexWriter(out, iFrameBlockLimit);
		}
        rateControl.flush(frameCount);
		writeHeader(out);
        Vector packets = rateControl.getPackets();
		int curRcPacket = 0;
        DataBlock bitsPacket = (DataBlock)packets.elementAt(curRcPacket);
        bitsPacket.loadFromDisk();
		for(int t = 0; t < frameCount; t++){
			DataBlock frame = (DataBlock)frames.elementAt(t);
            frame.loadFromDisk();
            int bytes = 0;
            // delta frames (types 2 and 5) are preceded by their rate control packets
            if(frame.type == DataBlock.TYPE_P_FRAME
            || frame.type == DataBlock.TYPE_BLOCK_5){
                // Writes every pending packet numbered up to this frame before the frame itself.
                // With packets for frames 3, 3 and 5, delta frame 4 is preceded by both packets
                // for 3, and the packet for 5 waits for a later delta frame.
                while(bitsPacket.frameNumber <= frame.frameNumber
	                && curRcPacket < packets.size()){
                    if(useStreamIndex){
                        frameWriter.addBlock(bitsPacket);
                    }                
	                bitsPacket.write(out);
	                curRcPacket++;
	                boolean nextRcPacket = curRcPacket < packets.size();
                    if(nextRcPacket){
                        if(flushEachFrame){
                            bitsPacket.clear();
                        }
                    	bitsPacket = (DataBlock)packets.elementAt(curRcPacket);
                        bitsPacket.loadFromDisk();
                    }
	            }
            }
            // I-frame sizes are added to the totals here, not when the frame was encoded.
            if(frame.type == DataBlock.TYPE_I_FRAME){
                frame.getData();
                totalBytes += frame.data.length;
                iFrameTotalSize += (12+frame.data.length);
            }
            if(useStreamIndex){
                frameWriter.addBlock(frame);
            }
            frame.write(out);
            // runFromCommandLine sets flushEachFrame, so each block is cleared right after it is
            // written.
            if(flushEachFrame){
                frame.clear();
            }
		}
		}finally{
			// The stream is closed even when writing fails; the summary and startWorkers run only
			// after a successful write.
			out.close();
		}
		if(!quiet){
			System.out.println("************************************************");
			System.out.println("*******Total length " + totalBytes + " *****");
			System.out.println("************************************************");
		}
		motionSearch.startWorkers();
	}
    /**
     * Null unless writeAll ran with useStreamIndex set.
     */
    public byte[] getOutput() throws IOException{
        if(frameWriter == null) return null;
        return frameWriter.toByteArray();
    }    
    private final boolean isForcedFrame(int index)
    {
        if(forcedFrames == null) return false;
        // Vector.contains compares with equals, so a list of Integer values matches by number.
        return forcedFrames.contains(new Integer(index));
    }
    private final boolean hasAlpha(int[] pixels){
        for(int t = 0; t < pixels.length; t++){
            if(pixels[t]>>>24 != 0xFF){
                return true;
            }
        }
        return false;
    }
    /**
     * The header is 40 bytes: signature 250, version, mode and stream byte, then six ints (frame
     * count, width, height, macroblock size, I-frame block limit, search radius), two floats (PSNR
     * threshold, I-frame quality) and an int of flags. Alpha or multi-core coding raises the
     * static fileVersion to 3, which stays for later headers.
     */
    private final void writeHeader(DataOutputStream out) throws IOException{
         //signature
        out.writeByte(250);
        if(alphaDetected){
            fileVersion = 3;
        }
        if(VarBitEncoder.multiCoreEnabled){
            fileVersion = 3;
        }
        out.writeByte(fileVersion);
        out.writeByte(mode);
        if(FrameEncoder.useSingleStream){
            out.writeByte(ImageSequenceDecoder.MODE_ONE);
        }else{
            out.writeByte(ImageSequenceDecoder.MODE_NONE);
        } 
        out.writeInt(frameCount);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(macroblockSize);
        out.writeInt(iFrameBlockLimit);
    	out.writeInt(searchRadius);
    	out.writeFloat((float)this.psnrThreshold);        
        out.writeFloat(iFrameQuality);
        int encodingFlags = 0;
        if(alphaDetected){
            encodingFlags |= ImageSequenceDecoder.FLAG_ALT_CODING;
        }
        if(VarBitEncoder.multiCoreEnabled){
            encodingFlags |= ImageSequenceDecoder.FLAG_ARITH_CODING;
        }
        out.writeInt(encodingFlags);
    }
    /**
     * Compares RGB only, ignoring alpha, over the indices both arrays share, as
     * 10*log10(255^2/MSE). If every channel differs by 1, the MSE is 1 and the result is about
     * 48.13 dB; identical or empty inputs give positive infinity.
     */
    public static double psnr(int[] image1, int[] image2){
        int aMin = image1.length;
        double difSum = 0;
        int points = 0;
        for(int t = 0; t < aMin; t++){
        	if(t < image2.length){
	            int color1 = image1[t];
	            int color2 = image2[t];
	            double difR = ((color1>>16) & 0xFF)-((color2>>16) & 0xFF);
	            difSum += difR*difR;
	            points++;
	            double difG = ((color1>>8) & 0xFF)-((color2>>8) & 0xFF);
	            difSum += difG*difG;
	            points++;
	            double difB = (color1 & 0xFF)-(color2 & 0xFF);
	            difSum += difB*difB;
	            points++;
        	}
        }
        if(difSum == 0) return Double.POSITIVE_INFINITY;
        return 10.0*log10(255.0*255.0/(difSum/points));//db
    }
    
    private final static double LN10 = Math.log(10.0);
    
    private static double log10(double value){
        return Math.log(value)/LN10;
    }    
	
	/**
	 * Averages are integer divisions and print 0 for a count of zero.
	 */
	public void printStatistics(){
		System.out.println("***************** Statistics ***************************");
		System.out.println("I-Frame Count = " + this.iFrameCount + " Total Size = " + this.iFrameTotalSize + " Avg.size = " + (this.iFrameCount == 0 ? 0 : this.iFrameTotalSize/this.iFrameCount));
		System.out.println("Z-Frame Count = " + this.zFrameCount + " Total Size = " + this.zFrameTotalSize + " Avg.size = " + (this.zFrameCount == 0 ? 0 : this.zFrameCount == 0 ? 0 : this.zFrameTotalSize/this.zFrameCount));
		System.out.println("P-Frame Count = " + this.pFrameCount + " Total Size = " + this.pFrameTotalSize + " Avg.size = " + (this.pFrameCount == 0 ? 0 : this.pFrameTotalSize/this.pFrameCount));
        System.out.println("MB Blocks Count = " + this.mbBlockCount + " Total Size = " + this.mbBlockTotalSize + " Avg.size = " + (this.mbBlockCount == 0 ? 0 : this.mbBlockTotalSize/this.mbBlockCount));
	}    
	
	public static void main(String[] args){
		runFromCommandLine(args);
	}

	/**
	 * Arguments are a file prefix, a digit count and a quality, and output goes to prefix.kvc.
	 * Each frame name is the prefix, the zero-padded index and .jpg: /dir/video with 3 digits
	 * gives /dir/video012.jpg for index 12. A missing frame 0 is skipped, so numbering may start
	 * at 1; the first other missing index ends the sequence.
	 */
	public static void runFromCommandLine(String[] args){
		if(args.length < 3){
			System.err.println("Utility Parameters:");
			System.err.println("   Path to the directory, including beginning of the JPG name, like /dir/video");
			System.err.println("   Number of digits in the JPG name");
			System.err.println("   Video Compression Quality [10..100] 30 - very bad, 50 - acceptable, 60 - good enough, >75 - good)");
			System.exit(0);
		}
		long startTime = System.currentTimeMillis();
		String name = args[0];
		int digitsCount = Integer.parseInt(args[1]);
		float quality = Integer.parseInt(args[2]);
		// The same quality is used for I-frames and delta frames.
		VideoEncoder encoder = new VideoEncoder(quality, 1041, 0);
		DataOutputStream out = null;
		try{
			FileOutputStream output = new FileOutputStream(name + ".kvc");
			out = new DataOutputStream(output);
			for(int t = 0; ; t++){
				String frameIndex = "00000"+t;
				frameIndex = frameIndex.substring(frameIndex.length()-digitsCount);
				String frameName = name + frameIndex + ".jpg";
				if(t == 0 && !(new File(frameName)).exists()) continue;
				if(!(new File(frameName)).exists()) break;
				encoder.encodeFile(frameName);
			}
		}catch(FileNotFoundException fnf){
			fnf.printStackTrace(System.out);
		}catch(Exception ee){
			ee.printStackTrace(System.out);
		}
		try{
		    encoder.flushEachFrame = true;
		    // rateControl is null when no frame was encoded; then nothing is written.
		    if(out != null && encoder.rateControl != null){
			encoder.writeAll(out);
			encoder.printStatistics();
		    }
		}catch(IOException ie){
			ie.printStackTrace(System.out);
		}
		// The exit status is 0 even after errors.
		System.exit(0);
	}
}
