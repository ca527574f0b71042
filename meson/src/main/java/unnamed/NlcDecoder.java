/*
 * Decodes an NLC image stream into an int ARGB pixel array. readHeader parses the image size,
 * quantization, predictor, flags and partition rectangles, and decode then reads each
 * length-prefixed partition block from the stream in order. With more than one partition,
 * PartitionWorker threads each take every threadCount-th partition, waiting on this object until
 * the reading thread has stored that block in partitionData; a single partition is decoded on the
 * reading thread. Each block holds optional alpha plus three colour planes, which are rebuilt with
 * row predictors or per-row deltas, dequantized by left shifts and written as RGB into the shared
 * pixels array at the partition's offset. The statistics methods compare the result with a
 * reference image, and main saves a decoded file as PNG.
 */
package unnamed;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

public class NlcDecoder
{
	public static boolean legacyMode = false;
	/**
	 * When true, images of more than 524288 pixels get their pixel array allocated on a separate
	 * thread, and each partition decoder blocks in waitForPixels before its first write.
	 */
	static public boolean parallelAlloc = true;	
	static public boolean verbose = false;


	public static final int TYPE_RAW         = 0;
	public static final int TYPE_DEFLATE     = 2;
	public static final int TYPE_PACKED      = 3;
	public static final int TYPE_PACKED_ALT  = 4;


	/**
	 * Set from header flag bit 0; chroma planes then hold one sample per 2x2 pixel block.
	 */
	public boolean subsampled      = false;
	/**
	 * Header flag bit 1; with subsampling, partially transparent pixels get alpha raised to at
	 * least each clamped channel.
	 */
	public boolean premultiplied   = false;
	public int imageWidth;
	public int imageHeight;
	/**
	 * Row length of pixels; readHeader sets it equal to imageWidth, and each pixel index is row *
	 * stride + column.
	 */
	public int stride;
	public boolean exactAverage	   = false;
	/**
	 * 1 selects whole-plane decoding by compression type; 2, 4 and 6 select the copy, median and
	 * gradient row predictors in decodePartition; any other value uses left-delta rows.
	 */
	public int predictorMode = 4;
	public int compressionType;
	public int partitionCount;
	public Rectangle[] partitions;
	/**
	 * Filled in the constructor from availableProcessors; stays 1 if the reflective call fails.
	 */
	public int maxThreads	 = 1;
	/**
	 * Number of workers, and also the step between the partitions one worker takes.
	 */
	public int threadCount   = 1;
	
	/**
	 * Bit depths of alpha, Y, Cb and Cr samples; each decoded value is shifted left by 8 minus its
	 * depth, so a depth of 5 multiplies by 8.
	 */
	public int quantA = 7, quantB = 7, quantC = 5, quantD = 5;
	private int[] pixels;
	
	private PartitionWorker[] workers;
	/**
	 * Sentinel meaning statistics are not computed yet; computeStats replaces it and meanDiff
	 * below.
	 */
	private int maxDiff = -2147483647;
	private float meanDiff = Float.MAX_VALUE;
	
	public DataInputStream input;
	public boolean[] alphaFlags;
	public long startMicros;
	/**
	 * Filled in stream order by decode; a null slot means that partition has not arrived yet,
	 * which workers poll for.
	 */
	public byte[][] partitionData;
	
	
	// data for histogram and statistics
	private int[] histogram;
	private int histogramTotal;
	

	private boolean hasTimes;
	private long startTime, endTime;
	private boolean headerRead;
	
	/**
	 * Pools of decoded plane arrays handed back after a whole-plane partition finishes, so later
	 * partitions can reuse them; the secondary pool holds only subsampled chroma planes, which are
	 * smaller than full-size ones.
	 */
	private Vector pendingPrimary = new Vector(24);
	private Vector pendingSecondary = new Vector(24);
	private static Method nanoTimeMethod = null;
	/**
	 * Set when reading fails so that waitForPartition stops waiting.
	 */
	private volatile boolean aborted;
	/**
	 * Last exception caught by a worker; decode rethrows it after all workers have joined.
	 */
	private volatile Exception workerError;
	
	
	public NlcDecoder(DataInputStream input)
	{		
		this.input = input;
		
		// Reflection keeps the default of one thread when availableProcessors cannot be called.
		try { maxThreads = ((Integer) Runtime.class.getMethod("availableProcessors").invoke(Runtime.getRuntime())).intValue(); }
		catch (Exception ex) { }
	}
	
	
	public int getCompressionType()
	{
		return compressionType;
	}
	
	
	public void setTimes(long startTime, long endTime)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		hasTimes = true;
	}
	

	public long getStartTime()
	{
		// Parses the header on demand so times are available before decode; a read error is
		// swallowed and the fields keep their current values.
		try { readHeader(); }
		catch (IOException ex) { }
		
		return startTime;
	}
	

	public long getEndTime()
	{
		try { readHeader(); }
		catch (IOException ex) { }
		
		return endTime;
	}	

	
	public int getWidth() 
	{
		return imageWidth;
	}
	
	
	public int getHeight()
	{
		return imageHeight;
	}
	

	public int[] getPixels() 
	{
		return pixels;
	}

	
	public boolean isPremultiplied()
	{
		return premultiplied;
	}

	
	public boolean hasAlpha()
	{
		// alphaFlags exists only once decode has run, and a slot is set when its partition is
		// decoded.
		for (int i = 0; i < alphaFlags.length; i++)
			if (alphaFlags[i]) return true;
		
		return false;
	}


	public synchronized void waitForPartition(int partition)
	{
		// The 4 ms timed wait rechecks the slot even if a notification was missed; it also returns
		// once aborted is set, leaving the slot null.
		while (partitionData[partition] == null && !aborted) 
			try { wait(4); }
			catch (InterruptedException ex) { }
	}
	
	
	public synchronized void waitForPixels()
	{
		// Loops until the allocation thread publishes the array through setPixels; unlike
		// waitForPartition it does not look at aborted.
		while (pixels == null) 
			try { wait(4); }
			catch (InterruptedException ex) { }
	}
	
	
	public synchronized void notifyWaiters() 
	{
		notifyAll();
	}
	

	/**
	 * Synchronized on the decoder so workers sharing a pool never take the same array; returns
	 * null when the pool is empty.
	 */
	private synchronized final byte[] pollBytes(Vector vector)
	{
		if (vector.isEmpty()) return null;
		else return (byte[]) (vector.remove(0));
	}
	

	private synchronized final short[] pollShorts(Vector vector)
	{
		if (vector.isEmpty()) return null;
		else return (short[]) (vector.remove(0));
	}


	public void decode() throws Exception
	{
		
		startMicros = currentMicros();
		if (NlcDecoder.verbose) System.out.println((currentMicros() - startMicros) + ": Decoding started");
		
	    readHeader();
	    // Workers never outnumber partitions; with 3 partitions and 8 processors, 3 workers each
	    // take one partition.
	    threadCount = Math.min(partitionCount, maxThreads);
	    partitionData = new byte[partitionCount][];
	    workers = new PartitionWorker[threadCount];
	    alphaFlags = new boolean[partitionCount];
	    
	    
	    // Large arrays are allocated while the partitions are being read; partition decoders wait
	    // for them in waitForPixels.
	    if (parallelAlloc && (imageWidth * imageHeight) > 524288)
	    	new Thread(new Runnable() {
				public void run() {
					setPixels(NlcDecoder.this, new int[imageWidth * imageHeight]);
					if (NlcDecoder.verbose) System.out.println((currentMicros() - startMicros) +  ": Decoder: pix allocated");
					notifyWaiters();	
				}
	    	}).start();
	    else {
	    	pixels = new int[imageWidth * imageHeight];
	    	if (NlcDecoder.verbose) System.out.println((currentMicros() - startMicros) +  ": Decoder: pix allocated");
	    }

	    
	    // Worker i starts at partition i and advances by threadCount, so with 5 partitions and 2
	    // workers, worker 0 takes 0, 2 and 4 and worker 1 takes 1 and 3.
	    if (partitionCount > 1) for (int i = 0; i < threadCount; i++) {
	    	workers[i] = new PartitionWorker(this, i);
	    	workers[i].setPriority(Thread.currentThread().getPriority() + 1);
	    	workers[i].start();
			    
	    	if (NlcDecoder.verbose) System.out.println((currentMicros() - startMicros) + ": Decoder " + i + " start issued");
	    }
	    

	    // On a read failure, aborted is set and waiters are woken so workers leave their wait
	    // loops before the exception propagates.
	    try {
	    for (int i = 0; i < partitionCount; i++)
	    {
	    	// Each partition block is an int length followed by that many bytes.
	    	byte[] partitionBytes = readPartitionBytes(input.readInt());
	    	partitionData[i] = partitionBytes;
	    	
	    	// Wakes any worker blocked in waitForPartition on this slot.
	    	notifyWaiters();
         
	    	// With one partition no workers exist, so it is decoded here as soon as it is read.
	    	if (partitionCount == 1) decodePartition(0, partitionData[0]);
	    }
	    }
	    catch (Exception ex) { aborted = true; notifyWaiters(); throw ex; }

	    
	    // Joining before the check below ensures any worker exception has already been recorded.
	    if (partitionCount > 1) for (int i = 0; i < threadCount; i++)
	    	workers[i].join();
	    
	    input.close();
	    if (workerError != null) throw workerError;
	    
	    if (NlcDecoder.verbose) System.out.println((currentMicros() - startMicros) + ": Decoding ended");
	}
	
	
	private byte[] readPartitionBytes(int length) throws IOException
	{
		if (length < 0) throw new IOException("Invalid partition length");
		// The buffer starts at no more than 64 KiB and doubles, capped at the declared length, so
		// memory grows only with bytes actually received; a length of 200000 goes 65536, 131072,
		// 200000.
		byte[] data = new byte[Math.min(length, 65536)];
		int filled = 0;
		while (filled < length)
		{
			if (filled == data.length)
			{
				byte[] grown = new byte[(int) Math.min((long) length, 2L * data.length)];
				System.arraycopy(data, 0, grown, 0, filled);
				data = grown;
			}
			int n = input.read(data, filled, data.length - filled);
			// A stream ending before the declared length is reached fails with EOFException.
			if (n < 0) throw new EOFException();
			filled += n;
		}
		return data;
	}
	
	
	public void readHeader() throws IOException
	{
		// Repeat calls return at once, so getStartTime, getEndTime and decode may all call it.
		if (headerRead) return;
		
		// The first byte must be the stream marker and the second a version no higher than zero.
		if (input.read() != 0xAD) throw new IOException("Invalid NLC stream");
		if (input.read() > 0) throw new IOException("Unsupported NLC stream encoding version");
		
	    // Sizes are signed 16-bit, so values above 32767 read as negative and are rejected below.
	    imageWidth = stride = input.readShort();
	    imageHeight = input.readShort();
	    if (imageWidth < 0 || imageHeight < 0) throw new IOException("Invalid image size");
	    compressionType = input.read();
	    exactAverage = input.read() == 1;
	    
	    quantA = input.read();
	    quantB = input.read();
	    quantC = input.read();
	    quantD = input.read();
	    predictorMode = input.read();

	    // Bit 0 enables chroma subsampling, bit 1 marks premultiplied output, and bit 2, read
	    // further down, marks that start and end times follow.
	    int flagByte = input.read();
	    subsampled = (flagByte & 1) != 0;
	    premultiplied = (flagByte & 2) != 0;
	    // Read as an unsigned byte, so there are at most 255 partitions.
	    partitionCount = input.read();
	    
	    partitions = new Rectangle[partitionCount];
	    for (int i = 0; i < partitionCount; i++)
	    {
	    	short rectX = input.readShort();
	    	short rectY = input.readShort();
	    	short rectW = input.readShort();
	    	short rectH = input.readShort();
	    	// Each rectangle must lie inside the image, which keeps the pixel writes of the
	    	// partition decoders in range.
	    	if (rectX < 0 || rectY < 0 || rectW < 0 || rectH < 0
	    			|| rectX + rectW > imageWidth || rectY + rectH > imageHeight)
	    		throw new IOException("Invalid partition bounds");
	    	partitions[i] = new Rectangle(rectX, rectY, rectW, rectH);
	    }
	    // Two header ints are read and discarded.
	    input.readInt();
	    input.readInt();
	    	    
	    // Times read here overwrite any values given to setTimes.
	    hasTimes = (flagByte & 4) != 0;
	    if (hasTimes)
	    {
	    	startTime = input.readLong();
	    	endTime = input.readLong();
	    }

	    headerRead = true;
	}


	/**
	 * Decodes one partition block into pixels. The block starts with a marker byte and an alpha
	 * flag byte, then each plane (alpha if flagged, Y, Cb, Cr) follows as a big-endian int length
	 * and that many bytes. Mode 1 hands the block to the whole-plane decoders; other modes decode
	 * one row per plane at a time, keeping the previous row as prediction context.
	 */
	private final void decodePartition(int partition, byte[] source) throws IOException, DataFormatException
	{        
		if (predictorMode == 1)
		{
			if (compressionType == TYPE_DEFLATE) decodeDeflatePartition(partition, source);
			else decodePackedPartition(partition, source);	
			return;
		}
		
		Rectangle p = partitions[partition];
		int a = 255, yq, cbq = 0, crq = 0;			
		int yp, cb = 0, cr = 0;			
		int shiftA = 8 - quantA;
		int shiftB = 8 - quantB;
		int shiftC = 8 - quantC;
		int shiftD = 8 - quantD;
		int area = p.width * p.height;
	     
		int pos = 0;
		if (readByte(source, pos) != 0xCC) throw new IOException("Invalid partition header");
		boolean hasAlphaPlane = alphaFlags[partition] = readByte(source, pos + 1) == 1;
		pos += 2;
	    
		ValueDecoder aDec = null;
		int flen;
		if (hasAlphaPlane)
		{
			flen = readInt(source, pos); 
			pos += 4;
			// Each plane decoder gets its slice start and length; pos then jumps past the slice to
			// the next length prefix.
			aDec = createChannelDecoder(source, pos, flen, area);
			pos += flen;
		}

		flen = readInt(source, pos); 
		pos += 4;
		ValueDecoder yDec = createChannelDecoder(source, pos, flen, area);
		pos += flen;

		flen = readInt(source, pos); 
		pos += 4;
		ValueDecoder cbDec = createChannelDecoder(source, pos, flen, area);
		pos += flen;

		flen = readInt(source, pos); 
		pos += 4;
		ValueDecoder crDec = createChannelDecoder(source, pos, flen, area);
		pos += flen;
		
		// Two buffers per plane: Cur holds the previous row and This the row being built; they are
		// swapped before each new row, so no row is copied.
		int[] aCur = new int[p.width + 2];
		int[] yCur = new int[p.width + 2];
		int[] cbCur = new int[p.width + 2];
		int[] crCur = new int[p.width + 2];
		
		int[] aThis = new int[p.width + 2];
		int[] yThis = new int[p.width + 2];
		int[] cbThis = new int[p.width + 2];
		int[] crThis = new int[p.width + 2];
		
		// first line 
		if (predictorMode == 2)
		{
			// In copy mode the first row adds its symbols to the zero-filled Cur buffers, so it
			// equals the raw symbols; every other mode starts with left-delta rows.
			if (hasAlphaPlane) decodeRowCopy(0, aDec, aCur, aThis);
			decodeRowCopy(1, yDec, yCur, yThis);
			decodeRowCopy(2, cbDec, cbCur, cbThis);
			decodeRowCopy(3, crDec, crCur, crThis);
		}
		else {
			if (hasAlphaPlane) decodeRowSimple(0, aDec, aThis);
			decodeRowSimple(1, yDec, yThis);
			decodeRowSimple(2, cbDec, cbThis);
			decodeRowSimple(3, crDec, crThis);
		}
		

		// Index of the partition's top-left pixel; it advances by one stride per row.
		int po = p.y * stride + p.x;
		int ph = p.height, pw = p.width;
		int temp = 0;
		if (NlcDecoder.parallelAlloc) waitForPixels();
		for (int y = 0; y < ph; y++)
		{
		      for (int x = 0; x < pw; x++)
		      {
		    	  yq = yThis[x] << shiftB;
		    	  // With subsampling, chroma is taken only at even columns and held for the odd
		    	  // column that follows, so each chroma sample covers two pixels across.
		    	  if (subsampled == false || (x & 1) == 0)
		    	  {
		    		  cbq = cbThis[x] << shiftC;
		    		  crq = crThis[x] << shiftD;
		    	  }
		    	  
		    	  // Rebuilds green from Y and the two chroma values. With exactAverage the whole
		    	  // difference is divided by four, truncating toward zero; otherwise a
		    	  // floor-shifted quarter of the chroma sum is subtracted. With yq 100, cbq 8 and
		    	  // crq -2 the two give 23 and 99.
		    	  if (exactAverage) yp = (yq - (cbq + crq)) / 4; else
		    		  yp = yq - ((cbq + crq) >> 2);
		   		  	  
		    	  if (hasAlphaPlane)
		    	  {
		    		  a = aThis[x] << shiftA;
		    		  // Coarse alpha is snapped so fully opaque and fully transparent survive
		    		  // quantization: 254 and above becomes 255, 1 and below becomes 0; at depth
		    		  // 7, stored 127 becomes 254 and then 255.
		    		  if (shiftA > 0)
		    		  {
		    			  if (a >= 254) a = 255;
		    			  if (a <= 1) a = 0;
		    		  }
		    	  }
		    	  
		    	  // Premultiplied pixels need every colour channel no larger than alpha, so after
		    	  // clamping each channel to 0..255 alpha is raised to the largest; with alpha 100
		    	  // and red 120, alpha becomes 120. Zero alpha writes an all-zero pixel. Other
		    	  // pixels are only clamped and packed as red yp+cbq, green yp, blue yp+crq.
		    	  if (subsampled && premultiplied && a < 255)	   
		    	  {
		    		  if (a == 0) pixels[po + x] = 0;
		    		  else
		    		  {
		    			  int r = yp + cbq;
		    			  int b = yp + crq;
		    			  if (r > 255) r = 255; else if (r < 0) r = 0;
		    			  if (r > a) a = r;
		    			  if (yp > 255) yp = 255; else if (yp < 0) yp = 0;
		    			  if (yp > a) a = yp;
		    			  if (b > 255) b = 255; else if (b < 0) b = 0;
		    			  if (b > a) a = b;
		    			  
		    			  pixels[po + x] = (a << 24) | (r << 16) | (yp << 8) | b;
		    		  }
		    	  }
		    	  else pixels[po + x] = (a << 24) 
		    			  | (((temp = yp + cbq) > 255 ? 255 : temp < 0 ? 0 : temp) << 16) 
		    			  | (((temp = yp) > 255 ? 255 : temp < 0 ? 0 : temp) << 8) 
		    			  | ((temp = yp + crq) > 255 ? 255 : temp < 0 ? 0 : temp);
		      }
		      // No row is decoded after the last one, so exactly height luma rows are read per
		      // plane.
		      if (y < ph - 1)
		      {
		    	  if (hasAlphaPlane)
		    	  {		    		  
		    		  int[] swapA = aCur;  	
		    		  aCur = aThis;
		    		  aThis = swapA;
		    		  
		    		  if (predictorMode == 6) decodeRowLinear(0, aDec, aCur, aThis);
		    		  else if (predictorMode == 4) decodeRowMedian(0, aDec, aCur, aThis);
		    		  else if (predictorMode == 2) decodeRowCopy(0, aDec, aCur, aThis);
		    		  else decodeRowSimple(0, aDec, aThis);
		    	  }
		    	  int[] swapY = yCur;  	
		    	  yCur = yThis;
		    	  yThis = swapY;
		    	  
		    	  if (predictorMode == 6) decodeRowLinear(1, yDec, yCur, yThis);
		    	  else if (predictorMode == 4) decodeRowMedian(1, yDec, yCur, yThis);
		    	  else if (predictorMode == 2) decodeRowCopy(1, yDec, yCur, yThis);
		    	  else decodeRowSimple(1, yDec, yThis);

		    	  // With subsampling a new chroma row is decoded only after odd rows, so rows 0
		    	  // and 1 share the first chroma row and rows 2 and 3 the second.
		    	  if (subsampled == false || (y & 1) == 1)
		    	  {
		    		  int[] swapCb = cbCur;  	
		    		  cbCur = cbThis;
		    		  cbThis = swapCb;
		    		  
		    		  if (predictorMode == 6) decodeRowLinear(2, cbDec, cbCur, cbThis);
		    		  else if (predictorMode == 4) decodeRowMedian(2, cbDec, cbCur, cbThis);
		    		  else if (predictorMode == 2) decodeRowCopy(2, cbDec, cbCur, cbThis);
		    		  else decodeRowSimple(2, cbDec, cbThis);
		    					  
		    		  int[] swapCr = crCur;  	
		    		  crCur = crThis;
		    		  crThis = swapCr;
		    		  
		    		  if (predictorMode == 6) decodeRowLinear(3, crDec, crCur, crThis);
		    		  else if (predictorMode == 4) decodeRowMedian(3, crDec, crCur, crThis);
		    		  else if (predictorMode == 2)  decodeRowCopy(3, crDec, crCur, crThis);
		    		  else decodeRowSimple(3, crDec, crThis);
		    	  }
		      } 
		      po += stride;
		}
	}
	
	
	/**
	 * Whole-plane path for deflate streams: each plane is decoded into a byte array up front, then
	 * each row is rebuilt as running sums of signed deltas that start from zero, because the
	 * accumulators are reset at the end of every row.
	 */
	private final void decodeDeflatePartition(int partition, byte[] source) throws IOException, DataFormatException
	{        
		Rectangle p = partitions[partition];
		int a = 255, yq;			
		int yp, cb = 0, cr = 0;			
		int shiftA = 8 - quantA;
		int shiftB = 8 - quantB;
		int shiftC = 8 - quantC;
		int shiftD = 8 - quantD;
		int area = p.width * p.height;
	     
		int pos = 0;
		if (readByte(source, pos) != 0xCC) throw new IOException("Invalid partition header");
		boolean hasAlphaPlane = alphaFlags[partition] = readByte(source, pos + 1) == 1;
		pos += 2;
	    
		ValueDecoder aDec = null;
		int flen;
		if (hasAlphaPlane)
		{
			flen = readInt(source, pos); 
			pos += 4;
			aDec = createChannelDecoder(source, pos, flen, area);
			pos += flen;
		}

		flen = readInt(source, pos); 
		pos += 4;
		ValueDecoder yDec = createChannelDecoder(source, pos, flen, area);
		pos += flen;
		
		// Subsampled chroma planes hold ceil(width/2) by ceil(height/2) samples; a 5 by 3
		// partition gives 3 * 2 = 6.
		int chromaArea = subsampled? (p.width / 2 + (p.width & 1)) * (p.height / 2 + (p.height & 1)) : area;
		flen = readInt(source, pos); 
		pos += 4;
		ValueDecoder cbDec = createChannelDecoder(source, pos, flen, chromaArea);
		pos += flen;
		
		flen = readInt(source, pos); 
		pos += 4;
		ValueDecoder crDec = createChannelDecoder(source, pos, flen, chromaArea);
		pos += flen;

		// whole planes are decoded up front, reusing buffers of earlier partitions
		byte[] aBytes = null, yBytes = null, cbBytes = null, crBytes = null;

		// Each plane is given a pooled array from an earlier partition, or null when the pool is
		// empty.
		if (hasAlphaPlane) aBytes = aDec.decodeBytesInto(pollBytes(pendingPrimary));
		yBytes = yDec.decodeBytesInto(pollBytes(pendingPrimary));
		
		// Subsampled chroma arrays are smaller, so they come from and go back to their own pool.
		Vector pending = subsampled? pendingSecondary : pendingPrimary;
		
		cbBytes = cbDec.decodeBytesInto(pollBytes(pending));
		crBytes = crDec.decodeBytesInto(pollBytes(pending));		
		
		int ay = 0, aa = 0, acb = 0, acr = 0, cbq = 0, crq = 0; 
		
		int po = p.y * stride + p.x;
		int ph = p.height, pw = p.width;
		int temp = 0;
		int i = 0, j = 0;
		if (NlcDecoder.parallelAlloc) waitForPixels();
		for (int y = 0; y < ph; y++)
		{
			// On odd rows j steps back one chroma row so both pixel rows of a pair read the same
			// chroma samples; with width 5, row 0 reads entries 0 to 2, row 1 rereads them and row
			// 2 reads 3 to 5.
			if (subsampled && (y & 1) == 1) j -= pw / 2 + (pw & 1);
			for (int x = 0; x < pw; x++)
			{		    	  
				// Bytes are signed, so each entry adds a delta of -128 to 127 to the running sum.
				yq = (ay += yBytes[i]) << shiftB;

				if (subsampled)
				{
					if (((x & 1) == 0))
					{
						cbq = (acb += cbBytes[j]) << shiftC;
						crq = (acr += crBytes[j++]) << shiftD;
					}
				}
				else {
					cbq = (acb += cbBytes[i]) << shiftC;
					crq = (acr += crBytes[i]) << shiftD;
				}
		    		  
				if (exactAverage) yp = (yq - (cbq + crq)) / 4; else
					yp = yq - (temp = ((cbq + crq) >> 2));
	      		  	  
				if (hasAlphaPlane)
				{
					a = (aa += aBytes[i]) << shiftA;
					if (shiftA > 0)
					{
						if (a >= 254) a = 255;
						if (a <= 1) a = 0;
					}
				}

				if (subsampled && premultiplied && a < 255)	   
				{
					if (a == 0) pixels[po + x] = 0;
					else
					{
						int r = yp + cbq;
						int b = yp + crq;
						if (r > 255) r = 255; else if (r < 0) r = 0;
						if (r > a) a = r;
						if (yp > 255) yp = 255; else if (yp < 0) yp = 0;
						if (yp > a) a = yp;
						if (b > 255) b = 255; else if (b < 0) b = 0;
						if (b > a) a = b;
	    			  
						pixels[po + x] = (a << 24) | (r << 16) | (yp << 8) | b;
					}
				}
		    	else pixels[po + x] = (a << 24) 
		    			| (((temp = yp + cbq) > 255 ? 255 : temp < 0 ? 0 : temp) << 16) 
		    			| (((temp = yp) > 255 ? 255 : temp < 0 ? 0 : temp) << 8) 
		    			| ((temp = yp + crq) > 255 ? 255 : temp < 0 ? 0 : temp);
				
				i++;	    		   		  	  
			}
	        
			po += stride;
			// Resetting here makes every row's deltas start from zero, independent of the row
			// above.
			ay = aa = acb = acr = cbq = crq = 0;
		}

		// Planes go back to the pools only after the partition is fully written, so no other
		// partition reuses them while they are still being read.
		if (aBytes != null) pendingPrimary.add(aBytes);
		pendingPrimary.add(yBytes);
		if (subsampled)
		{
			pendingSecondary.add(cbBytes);
			pendingSecondary.add(crBytes);
		}
		else {
			pendingPrimary.add(cbBytes);
			pendingPrimary.add(crBytes);
		}
	}
	
	
	/**
	 * Same block layout and reconstruction as the deflate path, with planes decoded as shorts;
	 * used in mode 1 for every compression type except deflate.
	 */
	private final void decodePackedPartition(int partition, byte[] source) throws IOException, DataFormatException
	{        
		Rectangle p = partitions[partition];
		int a = 255, yq;			
		int yp, cb = 0, cr = 0;			
		int shiftA = 8 - quantA;
		int shiftB = 8 - quantB;
		int shiftC = 8 - quantC;
		int shiftD = 8 - quantD;
		int area = p.width * p.height;
	     
		int pos = 0;
		if (readByte(source, pos) != 0xCC) throw new IOException("Invalid partition header");
		boolean hasAlphaPlane = alphaFlags[partition] = readByte(source, pos + 1) == 1;
		pos += 2;
	    
		ValueDecoder aDec = null;
		int flen;
		if (hasAlphaPlane)
		{
			flen = readInt(source, pos); 
			pos += 4;
			aDec = createChannelDecoder(source, pos, flen, area);
			pos += flen;
		}

		flen = readInt(source, pos); 
		pos += 4;
		ValueDecoder yDec = createChannelDecoder(source, pos, flen, area);
		pos += flen;
		
		int chromaArea = subsampled? (p.width / 2 + (p.width & 1)) * (p.height / 2 + (p.height & 1)) : area;
		// Width of one subsampled chroma row, used to rewind j on odd rows.
		int qw = p.width / 2 + (p.width & 1);
		flen = readInt(source, pos); 
		pos += 4;
		ValueDecoder cbDec = createChannelDecoder(source, pos, flen, chromaArea);
		pos += flen;
		
		flen = readInt(source, pos); 
		pos += 4;
		ValueDecoder crDec = createChannelDecoder(source, pos, flen, chromaArea);
		pos += flen;

		// whole planes are decoded up front, reusing buffers of earlier partitions
		short[] aShorts = null, yShorts = null, cbShorts = null, crShorts = null;
		if (hasAlphaPlane) aShorts = aDec.decodeShortsInto(pollShorts(pendingPrimary));
		yShorts = yDec.decodeShortsInto(pollShorts(pendingPrimary));
		
		Vector pending = subsampled? pendingSecondary : pendingPrimary;
		cbShorts = cbDec.decodeShortsInto(pollShorts(pending));
		crShorts = crDec.decodeShortsInto(pollShorts(pending));		
		
		
		int ay = 0, aa = 0, acb = 0, acr = 0, cbq = 0, crq = 0; 
		
		int po = p.y * stride + p.x;
		int ph = p.height, pw = p.width;
		int temp = 0;
		int i = 0, j = 0;
		if (NlcDecoder.parallelAlloc) waitForPixels();
		for (int y = 0; y < ph; y++)
		{
			if (subsampled && (y & 1) == 1) j -= qw;
			for (int x = 0; x < pw; x++)
			{		    	  
				yq = (ay += yShorts[i]) << shiftB;

				if (subsampled)
				{
					if (((x & 1) == 0))
					{
						cbq = (acb += cbShorts[j]) << shiftC;
						crq = (acr += crShorts[j++]) << shiftD;
					}
				}
				else {
					cbq = (acb += cbShorts[i]) << shiftC;
					crq = (acr += crShorts[i]) << shiftD;
				}
		    		  
				if (exactAverage) yp = (yq - (cbq + crq)) / 4; else
					yp = yq - (temp = ((cbq + crq) >> 2));
	      		  	  
				if (hasAlphaPlane)
				{
					a = (aa += aShorts[i]) << shiftA;
					if (shiftA > 0)
					{
						if (a >= 254) a = 255;
						if (a <= 1) a = 0;
					}
				}

				if (subsampled && premultiplied && a < 255)	   
				{
					if (a == 0) pixels[po + x] = 0;
					else
					{
						int r = yp + cbq;
						int b = yp + crq;
						if (r > 255) r = 255; else if (r < 0) r = 0;
						if (r > a) a = r;
						if (yp > 255) yp = 255; else if (yp < 0) yp = 0;
						if (yp > a) a = yp;
						if (b > 255) b = 255; else if (b < 0) b = 0;
						if (b > a) a = b;
	    			  
						pixels[po + x] = (a << 24) | (r << 16) | (yp << 8) | b;
					}
				}
		    	else pixels[po + x] = (a << 24) 
		    			| (((temp = yp + cbq) > 255 ? 255 : temp < 0 ? 0 : temp) << 16) 
		    			| (((temp = yp) > 255 ? 255 : temp < 0 ? 0 : temp) << 8) 
		    			| ((temp = yp + crq) > 255 ? 255 : temp < 0 ? 0 : temp);
				
				i++;	    		   		  	  
			}
	        
			po += stride;
			ay = aa = acb = acr = cbq = crq = 0;
		}
		

		// Returned to the pools as in the deflate path, with the pool chosen by subsampling.
		if (aShorts != null) pendingPrimary.add(aShorts);
		pendingPrimary.add(yShorts);
		if (subsampled)
		{
			pendingSecondary.add(cbShorts);
			pendingSecondary.add(crShorts);
		}
		else {
			pendingPrimary.add(cbShorts);
			pendingPrimary.add(crShorts);
		}
	}

	
	/**
	 * Picks the plane decoder from the header's compression type; the raw decoder ignores length
	 * and area, and both packed types use the same decoder. Any other type throws
	 * IllegalArgumentException.
	 */
	public ValueDecoder createChannelDecoder(byte[] source, int start, int length, int area)
	{	
		if (compressionType == TYPE_RAW) return new PlainDecoder(source, start);
		else if (compressionType == TYPE_DEFLATE) return new DeflateDecoder(source, start, length, area);
		else if (compressionType == TYPE_PACKED) return new BiTreeZeroDecoder(source, start, length, area);
		else if (compressionType == TYPE_PACKED_ALT) return new BiTreeZeroDecoder(source, start, length, area);
		else throw new IllegalArgumentException("Invalid compression type");
	}


	/**
	 * Left-delta row: the first symbol is taken as is and each later entry adds a symbol to its
	 * left neighbour. Subsampled chroma (which 2 and 3) fills only even entries, each based on the
	 * entry two places to its left. Loops stop at width, leaving the two spare entries unwritten.
	 */
	private final void decodeRowSimple(int which, ValueDecoder dec, int[] cur) throws IOException, DataFormatException
	{
		int i;
		cur[0] = dec.nextSymbol();
	
		// subsampled chroma planes only fill every second entry
		if (subsampled && which >= 2)
		{
			for (i = 2; i < cur.length - 2; i += 2)
			{
				cur[i] = cur[i - 2] + dec.nextSymbol();
			}
		}
		else
		{       
			for (i = 1; i < cur.length - 2; i++)
			{
				cur[i] = cur[i - 1] + dec.nextSymbol();
			}
		}
		
	}
    

	/**
	 * Median row predictor. Entry 0 adds its symbol to the entry above. For later entries, up
	 * holds prev[i], left holds the previous up (the sample above-left) and predictor holds the
	 * entry just written to the left. If above-left is at least both others, the smaller of them
	 * is used; if at most both, the larger; otherwise left plus above minus above-left. With left
	 * 10, above 20 and above-left 25 the prediction is 10.
	 */
	private final void decodeRowMedian(int which, ValueDecoder dec, int[] prev, int[] cur) throws IOException, DataFormatException
	{
		int left = 0, up = 0, predictor = 0;
		int i;
		up = prev[0];
		cur[0] = predictor = (dec.nextSymbol() + up);

		if (subsampled && which >= 2)
		{
			for (i = 2; i < cur.length - 2; i += 2)
			{
		        left = up;
		        up = prev[i];      

		        if (left >= predictor && left >= up) predictor = cur[i] = (dec.nextSymbol() + (predictor < up? predictor : up));
		        else if (left <= predictor && left <= up) predictor = cur[i] = (dec.nextSymbol() + (predictor > up? predictor : up));
		        else predictor = cur[i] = (dec.nextSymbol() + (predictor - left + up));
			}
		}
		else {
			for (i = 1; i < cur.length - 2; i++)
			{
		        left = up;
		        up = prev[i];                      
		        if (left >= predictor && left >= up) predictor = cur[i] = (dec.nextSymbol() + (predictor < up? predictor : up));
		        else if (left <= predictor && left <= up) predictor = cur[i] = (dec.nextSymbol() + (predictor > up? predictor : up));
		        else predictor = cur[i] = (dec.nextSymbol() + (predictor - left + up));
			}
		}
	}
    
  
	/**
	 * Gradient row: each entry adds its symbol to left plus above minus above-left; with 10, 20
	 * and 15 the prediction is 15. Entry 0 is predicted from the entry above alone.
	 */
	private final void decodeRowLinear(int which, ValueDecoder dec, int[] prev, int[] cur) throws IOException, DataFormatException
	{
		int left = 0, up = 0, predictor = 0;
		int i;
		up = prev[0];
		cur[0] = predictor = (dec.nextSymbol() + up);
		
		if (subsampled && which >= 2)
		{
			for (i = 2; i < cur.length - 2; i += 2)
			{
				left = up;
				up = prev[i];                      
				predictor = cur[i] = (dec.nextSymbol() + (predictor - left + up));
			}
		}
		else {
			for (i = 1; i < cur.length - 2; i++)
			{
				left = up;
				up = prev[i];                      
				predictor = cur[i] = (dec.nextSymbol() + (predictor - left + up));
			}
		}
	}


	/**
	 * Vertical row: each entry adds its symbol to the entry above at the same index; subsampled
	 * chroma again uses only the even entries.
	 */
	private final void decodeRowCopy(int which, ValueDecoder dec, int[] prev, int[] cur) throws IOException, DataFormatException
	{
		int i;
		
		if (subsampled && which >= 2)
		{
			for (i = 0; i < cur.length - 2; i += 2)
				cur[i] = (dec.nextSymbol() + prev[i]);
		}
		else {
			for (i = 0; i < cur.length - 2; i++)
				cur[i] = (dec.nextSymbol() + prev[i]);
		}	
	}


	/**
	 * Unsigned value 0..255 of one byte.
	 */
	public int readByte(byte[] source, int i)
	{
		return source[i] & 255;
	}


	/**
	 * Big-endian: bytes 00 00 01 02 give 258.
	 */
	public int readInt(byte[] source, int i)
	{
    	return (readByte(source, i) << 24) | (readByte(source, i + 1) << 16) 
    		| (readByte(source, i + 2) << 8) | (readByte(source, i + 3));
	}
	
	
	/**
	 * Looks up nanoTime once by reflection and caches the Method; if the lookup or call fails, it
	 * falls back to milliseconds times 1000.
	 */
	public static long currentMicros()
	{
		try { 
			if (nanoTimeMethod == null) nanoTimeMethod = System.class.getMethod("nanoTime");
			return ((Long) nanoTimeMethod.invoke(null, (Object[]) null)).longValue() / 1000; 
		}
		catch (Exception ex) { return System.currentTimeMillis() * 1000L; }
	}
	
	
	/**
	 * The sentinel triggers computeStats only on the first call; later calls ignore reference and
	 * return the stored result.
	 */
	public int getMaxDiff(int[] reference)
	{
		if (maxDiff == -2147483647) computeStats(reference);
		return maxDiff;
	}


	public float getMeanDiff(int[] reference)
	{
		if (meanDiff == Float.MAX_VALUE) computeStats(reference);
		return meanDiff;
	}

	
	/**
	 * Compares decoded pixels with reference pixel by pixel, skipping those with zero decoded
	 * alpha. For partial alpha, channels are scaled by (alpha+1)/256, with decoded ones scaled
	 * only when not already premultiplied; alpha 128 and value 200 give 100. Each of the three
	 * channel differences updates maxDiff, the running sum and the histogram.
	 */
	private final void computeStats(int[] reference)
	{
		histogram = new int[1024];
		int x, y;
		int a, yp, cb, cr;
		int yr, cbr, crr;
	
		long meanDiffAccum = 0;
		int count = 0;  
		for (y = 0; y < imageHeight; y++)
			for (x = 0; x < imageWidth; x++)
			{
				int i = y * stride + x;
				int argb = pixels[i];
				a = argb >>> 24; 
				int argbr = reference[i];
				int ar2 = argbr >>> 24;
	    	
				cr = (argb >> 16) & 0xFF;
				cb = (argb >> 8) & 0xFF;
				yr = argb & 0xFF;
				crr = (argbr >> 16) & 0xFF;
				cbr = (argbr >> 8) & 0xFF;
				yp = argbr & 0xFF;
	    	
				if (a == 0) continue;
				if (a != 255)
				{
					if (premultiplied == false) 
					{
						cr = (a + 1) * cr >> 8;
						cb = (a + 1) * cb >> 8;
						yr = (a + 1) * yr >> 8;
					}
					crr = (ar2 + 1) * crr >> 8;
					cbr = (ar2 + 1) * cbr >> 8;
					yp = (ar2 + 1) * yp >> 8;
				}
				
				if (Math.abs(cr - crr) > maxDiff) maxDiff = Math.abs(cr - crr);
				meanDiffAccum += Math.abs(cr - crr);
				addHistogramValue(Math.abs(cr - crr));
	    	
				if (Math.abs(cb - cbr) > maxDiff) maxDiff = Math.abs(cb - cbr);
				meanDiffAccum += Math.abs(cb - cbr);
				addHistogramValue(Math.abs(cb - cbr));
	   	
				if (Math.abs(yr - yp) > maxDiff) maxDiff = Math.abs(yr - yp);
				meanDiffAccum += Math.abs(yr - yp);
				addHistogramValue(Math.abs(yr - yp));
				count++;
			}
		// Mean per channel over the counted pixels; if every pixel was skipped, count is zero and
		// the float division yields NaN.
		meanDiff = (float) meanDiffAccum / count / 3;	
	}

	
	/**
	 * Differences lie in 0..255, inside the 1024 bins.
	 */
	private final void addHistogramValue(int value)
	{
		histogramTotal++;
		histogram[value]++;
	}
	
	
	/**
	 * Prints bins from zero up to the last non-empty one; computeStats must have run first.
	 */
	public void printHistogram()
	{
		int i, last;
		for (i = histogram.length - 1, last = -1; i >= 0; i--)
			if (histogram[i] > 0) { last = i; break; }
		
		for (i = 0; i <= last; i++) System.out.println(i + " : " + histogram[i]);
	}
	

	/**
	 * Returns the first bin where the running count exceeds perc percent of all samples; with bins
	 * 5, 3, 2 and perc 50 the threshold is 5, so bin 1 is returned. If no bin exceeds it, as at
	 * perc 100, the bin count 1024 is returned.
	 */
	public int percentile(float perc)
	{
		int count = (int) (perc / 100.0f * histogramTotal);
		int accum = 0;
		for (int i = 0; i < histogram.length; i++)
		{
			accum += histogram[i];
			if (accum > count) return i;
		}
		return histogram.length;
	} 
	
	
	/**
	 * Decodes the file named by the first argument and, if any partition has alpha, flattens it
	 * onto white by adding 255 minus alpha to each channel (alpha 200 and red 150 give 205). It
	 * then writes a PNG and opens it through cmd start.
	 */
	public static void main(String[] args)
	{	
		try {
			DataInputStream input = new DataInputStream(new FileInputStream(args[0]));
			NlcDecoder decoder = new NlcDecoder(input);
			try {
				decoder.decode();
			} finally {
				input.close();
			}
			int[] pixels = decoder.getPixels();
			
			if (decoder.hasAlpha())
			{
				for (int i = 0; i < pixels.length; i++)
				{				
					int argb = pixels[i];
					int a = argb >>> 24;
					if (a == 255) continue;
					int r = (argb >> 16) & 255;
					int g = (argb >> 8) & 255;
					int b = argb & 255;
					r += 255 - a; if (r > 255) r = 255;
					g += 255 - a; if (g > 255) g = 255;
					b += 255 - a; if (b > 255) b = 255;
					pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
				}
			}
				
			writePng(pixels, decoder.getWidth(), decoder.getHeight(), "C:\\tmp\\decoded.png");
			Runtime.getRuntime().exec("cmd /c start C:\\tmp\\decoded.png");
		}
		catch (Exception ex) { ex.printStackTrace(System.out); }
	}
	

	/**
	 * Wraps pixels in an ARGB image and encodes it with PngEncoder at filter 0 and maximum deflate
	 * compression; failures are printed, not thrown.
	 */
	public static void writePng(int[] pixels, int width, int height, String name)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		
		try {
			FileOutputStream outStream = new FileOutputStream(name);
			try {
				PngEncoder encoder = new PngEncoder(image);
				encoder.setFilterType(0);
				encoder.setCompressionLevel(Deflater.BEST_COMPRESSION);
				outStream.write(encoder.pngEncode(true));
			}
			finally { outStream.close(); }
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Worker thread that decodes partitions threadId, threadId + threadCount, and so on, blocking
	 * until the bytes of each one have been read.
	 */
	private class PartitionWorker extends Thread
	{
		public int partition, threadId;
		public NlcDecoder decoder;		

		
		public PartitionWorker(NlcDecoder decoder, int start)
		{
			this.decoder = decoder; 
			partition = start;
			threadId = start;
		}
		
		
		@Override
		public void run()
		{
			long threadStart = 0; 
			if (NlcDecoder.verbose) 
			{
				threadStart = currentMicros();
				System.out.println((threadStart - startMicros) + ": Decoding thread " + threadId + " started");
			}
	    	do {
	    		// An exception is printed and kept in workerError, and the worker moves on to its
	    		// next partition rather than stopping.
	    		try {        	
	    			decoder.waitForPartition(partition);        
		         
	    			// A null slot after waiting means reading was aborted, so the worker stops.
	    			if (partitionData[partition] == null) break;
	    			long partStart = 0;
	    			if (NlcDecoder.verbose) 
	    			{
	    				partStart = currentMicros();
	    				System.out.println((partStart - startMicros) + ": Decoding partition " + partition + " started by thread " + threadId);
	    			}		         
	    			decodePartitionFor(NlcDecoder.this, partition, partitionData[partition]);
	    			if (NlcDecoder.verbose) 
	    			{
	    				partStart = currentMicros();
	    				System.out.println((partStart - startMicros) + ": Decoding partition " + partition + " ended by thread " + threadId);
	    			}
	    		}
	    		catch (Exception ex) { ex.printStackTrace(System.err); workerError = ex; }
	        	partition += threadCount;
	    	} while (partition < partitionCount);
			
	    	if (NlcDecoder.verbose)
	    	{
				threadStart = currentMicros();
				System.out.println((threadStart - startMicros) + ": Decoding thread " + threadId + " ended");
	    	}
	    }
	}


	/**
	 * Publishes the array from the allocation thread; waitForPixels polls for it.
	 */
	public static int[] setPixels(NlcDecoder decoder, int[] pixels) 
	{
		decoder.pixels = pixels; 
		return pixels;
	}
	
	
	/**
	 * Static entry point that PartitionWorker uses to reach the private decodePartition.
	 */
	public static void decodePartitionFor(NlcDecoder decoder, int partition, byte[] source) throws IOException, DataFormatException
	{
		decoder.decodePartition(partition, source);
	}
}
