/*
 * Decodes a wavelet-coded frame into a CUDA-registered integer buffer, working on the macroblock
 * grid and strips set up by the superclass. decodeAll picks a device buffer or reuses the one
 * already configured, then decodes each strip of block rows in one of three ways: as queued native
 * tasks, on StripDecodeThread workers that call decodeStrip, or one after another on the calling
 * thread. It then runs the wavelet kernel over all rows. configure may be called first to hand in
 * an already mapped handle and to mark whether this call is the final pass. Only a final pass
 * copies the result out and unmaps the handle.
 */
package unnamed;

import com.brivorio.compress.video.BufferObjects;
import com.brivorio.compress.video.KVCJarReader;

import java.util.Vector;

public class CudaWaveletDecoder extends VideoFrameDecoder {
    private static boolean debugEnabled = false;
    
    // Optimization flags
    private boolean useDecodeTask = true;
    /**
     * Together with more than one layer, multiStrip selects the parallel path in decodeAll, where
     * useDecodeTask chooses native queued tasks over Java worker threads; useNativeDecode switches
     * decodeStrip to the native call and makes the single-strip path launch the kernel itself.
     */
    private boolean multiStrip = true;
    private boolean useNativeDecode = false;
    
    private boolean enabled = false;

    private final int maxBufferSize = 1020;
    private int blocksX;
    private int blocksY;
    /**
     * Buffer object id holding the decoded frame; together with deviceBufferSize it is what
     * freeBuffer releases.
     */
    private int devicePtr;
    private int deviceBufferSize;
    // first macroblock row of the strip being queued or decoded
    private int currentBlockY;
    public static Vector bufferPool = new Vector();
    public static short[] shortBuffer;    
    /**
     * CUDA registration of devicePtr; zero makes decodeAll allocate or borrow a buffer and
     * register it, while a nonzero value set through configure is used as is.
     */
    private int deviceHandle;
    
    /**
     * When false, decodeAll leaves deviceHandle mapped and nonzero, so a later call skips
     * allocation and decodes into the same buffer.
     */
    private boolean finalPass = true;
    
    private boolean hasAlpha2;
    
    /**
     * Only the first nCores slots are used, refilled with new threads by each decodeAll that takes
     * the thread path.
     */
    private StripDecodeThread[] workers = new StripDecodeThread[32];
    /**
     * Shared by every instance and updated only while debugEnabled is set.
     */
    public static long totalDecodeTime = 0;
    public static int decodeCount = 0;

    public CudaWaveletDecoder(KVCJarReader input, int width, int height, int frameX, int frameY, boolean useAlpha, boolean planarAlpha, boolean hasAlpha2, int levels)   {
        super(input, width, height, frameX, frameY, useAlpha, planarAlpha, levels);

        this.hasAlpha2 = hasAlpha2;
            
    }
    
    /**
     * A nonzero deviceHandle here makes decodeAll skip allocation and registration, so devicePtr
     * and deviceBufferSize keep whatever values they already had.
     */
    public void configure(int deviceHandle, boolean finalPass) {
        this.deviceHandle = deviceHandle;
        this.finalPass = finalPass;
    }
    
    /**
     * Returns the buffer id chosen in decodeAll, either allocated there or taken from
     * reader.textureId. It is zero until decodeAll has run with no handle configured.
     */
    public int advanceBlock() {
        return devicePtr;
    }
    
    /**
     * Returns the int count of the device buffer: the whole grid size when decodeAll allocated it,
     * or a quarter of reader.sourceOffset when it took reader.textureId.
     */
    public int applyCopies() {
        return deviceBufferSize;
    }
    
    /**
     * Uses the id and size recorded by decodeAll, so it must follow a decodeAll that set them.
     */
    public void freeBuffer() {
        BufferObjects.releaseIntBuffer(devicePtr, deviceBufferSize);
    }
    @Override
    public void decodeAll() {
        long start = (long)HighResTimer.elapsedMicros();
        if (debugEnabled) System.out.println(start+" MBDecoderWaveletCUDA decode Runtime.getRuntime().availableProcessors() ="+Runtime.getRuntime().availableProcessors());
        // Any other transform depth ends the call before any buffer is touched.
        if (super.levels!=3) {
            System.err.println("MBDecoderWaveletCUDA only supports TRANSFORM_LEVEL==3 for now");
            return;
        } // if (TRANSFORM_LEVEL!=3)
        // Block counts round up so that partial blocks at the right and bottom edges are covered;
        // for example, a 100-pixel-wide frame with 16-pixel blocks gives 6 remainder 4, so 7
        // columns.
        blocksX = super.frameWidth / super.width;
        if ((super.frameWidth % super.width) != 0) {
            blocksX++;
        }
        blocksY = super.frameHeight / super.height;
        if ((super.frameHeight % super.height) != 0) {
            blocksY++;
        }
        // With no configured handle, the buffer is either allocated to hold the whole grid or
        // borrowed from the reader's texture, and then registered for CUDA.
        if (deviceHandle==0) {
            if (reader==null || reader.textureId==0) {
                deviceBufferSize = blocksX*blocksY*super.width*super.height;
                devicePtr = BufferObjects.allocIntBuffer(deviceBufferSize);
            } else {
                devicePtr = reader.textureId;
                deviceBufferSize = reader.sourceOffset/4;
            }
            deviceHandle = BufferObjects.registerAndMapCuda(devicePtr);
        }        
        int blockY = 0;
        long t1 = (long)HighResTimer.elapsedMicros(), sum_texGetImage=0;
      
        // Called with the row count just computed, before layers and framesPerLayer are read
        // below.
        setLayerFrames(blocksY);
        
        if (multiStrip && layers!=1) {
        	int speed = 0;
            // Speed stays 0 for frames with alpha or with no reader.
            if (reader != null && !super.hasAlpha) {
                speed = reader.getSpeed();
            }
        	// The worker count is capped at the strip count, so on the thread path every worker
        	// receives at least one strip.
        	int nCores = Runtime.getRuntime().availableProcessors();
        	if (nCores > layers) nCores = layers;
            if (debugEnabled) System.out.println((long)HighResTimer.elapsedMicros()+": STRIP_COUNT="+layers+" nCores ="+nCores);
            // Device arrays are sized for the block grid before any strip is queued.
            BufferObjects.getCudaAdapter().CUDA_WaveletAllocArrays(blocksX, blocksY, super.hasAlpha?1:0);
            if (useDecodeTask) {
                long dt_start = 0;
                if (debugEnabled) dt_start = (long)HighResTimer.elapsedMicros();
            	currentBlockY=0;
                // Each strip covers framesPerLayer block rows starting at currentBlockY, with the
                // last one clipped by Math.min; for example, 10 rows at 4 per strip give strips at
                // rows 0, 4 and 8, with heights 4, 4 and 2.
                for (int i=0;i<layers;i++) {
                    int frames = Math.min(blocksY-currentBlockY,framesPerLayer);
                    byte[] arr = (layers==1)?coder.toBytes():layerData[i];
                    BufferObjects.getCudaAdapter().CUDA_WaveletDecodeTask(
                            arr, 
                            arr.length, 
                            i, // stripNumber, 
                            layers, //strips, 
                            frames, //currentBlocksY, 
                            currentBlockY
                            );
                    currentBlockY+=framesPerLayer;                    
                }
            	if (debugEnabled) System.out.println("MBDecoderWavelet_CUDA_WaveletDecodeTask DONE time="+((long)HighResTimer.elapsedMicros()-dt_start));
                if (debugEnabled) System.out.println("MBDecoderWavelet_CUDA.CUDA_WaveletDecodeNativeThreads nCores="+nCores);
            	// Runs only after every strip has been queued, asking the native side to decode
            	// them with nCores threads.
            	BufferObjects.getCudaAdapter().CUDA_WaveletDecodeNativeThreads(
            			deviceHandle,
            			blocksX, 
            			blocksY, 
                        nCores, 
                        this.levels, //tranformLevel, 
                        true, //nonVaryingMBPipelineEnabled, 
                        coder.getScale(),
            			this.weights, 
            			10,
            			super.hasAlpha?1:0, 
            			super.useTransform?1:0,
            			speed, 
            			hasAlpha2?1:0);
            	if (debugEnabled) {
            		decodeCount++;
            		long dt = ((long)HighResTimer.elapsedMicros()-dt_start);
                    long meandt = 0;
                    // The first decode is left out of the average, so after three decodes meandt
                    // is the mean of the second and third.
                    if (decodeCount > 1) {
                    	totalDecodeTime += dt;
                    	meandt = totalDecodeTime/(decodeCount - 1);
                    }
            		System.out.println("MBDecoderWavelet_CUDA_WaveletDecodeNativeThreads DONE time="+dt+" Avg.time="+meandt);
            	}
            } else { // !useDecodeTask
            	// New threads are created on each call because a Java Thread can be started only
            	// once.
            	for (int ncore = 0; ncore < nCores; ncore++) {
            		workers[ncore] = new StripDecodeThread();
            	}
            	currentBlockY=0;
                for (int i=0;i<layers;i++) {
                	// Strips are dealt round robin; for example, 5 strips on 2 workers give strips
                	// 0, 2 and 4 to the first worker and 1 and 3 to the second.
                	int ncore = (i % nCores);
                    int frames = Math.min(blocksY-currentBlockY,framesPerLayer);
                    workers[ncore].addTask(i, currentBlockY, frames);
                    currentBlockY+=framesPerLayer;                    
                }            	
            	// All tasks are added before any thread starts, so each run loop sees its complete
            	// list.
            	for (int i = 0; i<nCores; i++) {
            		workers[i].start();
            	}
                // decodeStrip is synchronized on this decoder, so the workers' strips still run
                // one at a time; joining every worker ensures all strips are finished before the
                // kernel launch.
                for (int ncore = 0; ncore < nCores; ncore++) {
                	try {
                		workers[ncore].join();
                	} catch (InterruptedException ie) {}
                }
            }
        	long t_start = (long)HighResTimer.elapsedMicros();
        	// One kernel pass covers block rows 0 to blocksY for both multi-strip variants, and
        	// cudaThreadSynchronize waits for it before the end time is taken and before the copy
        	// below.
        	BufferObjects.getCudaAdapter().CUDA_WaveletExecuteKernel(
        			deviceHandle, 
        			blocksX, 
        			0, //startY 
        			blocksY, // endY 
        			super.hasAlpha?1:0, // hasAlpha 
        			super.useTransform?1:0, // useTransform 
        			speed); // speed
        	BufferObjects.getCudaAdapter().cudaThreadSynchronize();
        	long t_end = (long)HighResTimer.elapsedMicros();
            if (debugEnabled) System.out.println("MBDecoderWaveletCUDA CUDA_WaveletExecuteKernel time="+(t_end-t_start)+ " current clock="+t_end);
        }  else {
        	// single strip
            BufferObjects.getCudaAdapter().CUDA_WaveletAllocArrays(blocksX, blocksY, super.hasAlpha?1:0);
            currentBlockY=0;
            // Strips are decoded in order on the calling thread, using the same row split as the
            // parallel path.
            for (int i=0;i<layers;i++) {
                int frames = Math.min(blocksY-currentBlockY,framesPerLayer);
                decodeStrip(
                            i, // stripNumber, 
                            currentBlockY, //blockY, 
                            frames //currentBlocksY, 
                            );
                currentBlockY+=framesPerLayer;                    
            }
            // Without useNativeDecode no kernel is launched here, and the strips are handled only
            // by waveletReconstructAndSync inside decodeStrip.
            if (useNativeDecode) {
                int speed = 0;
                if (reader != null && !super.hasAlpha) {
                    speed = reader.getSpeed();
                }
                long t_start = (long)HighResTimer.elapsedMicros();
                BufferObjects.getCudaAdapter().CUDA_WaveletExecuteKernel(
                        deviceHandle, 
                        blocksX, 
                        0, //startY 
                        blocksY, // endY 
                        super.hasAlpha?1:0, // hasAlpha 
                        super.useTransform?1:0, // useTransform 
                        speed); // speed
                BufferObjects.getCudaAdapter().cudaThreadSynchronize();
                if (debugEnabled) System.out.println("MBDecoderWavelet_CUDA_WaveletExecuteKernel DONE time="+((long)HighResTimer.elapsedMicros()-t_start));
            }        
        }
        // The result is copied out only on the final pass, and only when reader supplies a buffer
        // handle.
        if (finalPass && reader!=null && reader.bufferHandle!=0) {
            BufferObjects.getCudaAdapter().copyDeviceToDevice(reader.bufferHandle, deviceHandle, reader.sourceOffset);
        }
        // Unmapping only on the final pass keeps deviceHandle usable by a later decodeAll, which
        // then skips allocation because the handle is nonzero.
        if (finalPass) BufferObjects.unmapAndUnregisterCuda(deviceHandle);
    }     
    
    
    /**
     * Decodes one strip of currentBlocksY block rows, starting at row blockY, into the mapped
     * buffer. The native variant takes the booleans as 0 or 1, while the other takes them
     * unchanged. Because the method is synchronized, calls from several StripDecodeThreads run one
     * after another.
     */
    private final synchronized void decodeStrip(int 	stripNumber, int blockY, int currentBlocksY) {
        int speed = 0;
        byte[] arr = (layers==1)? coder.toBytes():layerData[stripNumber];
        if (reader != null && !super.hasAlpha) {
            speed = reader.getSpeed();
        }
        if (useNativeDecode) {
        	BufferObjects.getCudaAdapter().CUDA_WaveletDecodeNativeCode(
        			arr, 
        			arr.length, 
        			deviceHandle, 
        			blocksX, 
        			blocksY, 
        			super.width, 
        			currentBlocksY, 
        			blockY, 
        			this.levels, //tranformLevel, 
        			true, //nonVaryingMBPipelineEnabled, 
        			coder.getScale(),
        			this.weights, 
        			10,
        			super.hasAlpha?1:0, 
        			super.useTransform?1:0,
        			speed, 
        			hasAlpha2?1:0);
        } else {
        	BufferObjects.getCudaAdapter().waveletReconstructAndSync(
        			arr, 
        			arr.length, 
        			deviceHandle, 
        			blocksX, 
        			blocksY, 
        			super.width, 
        			currentBlocksY, 
        			blockY, 
        			this.levels, //tranformLevel, 
        			true, //nonVaryingMBPipelineEnabled, 
        			coder.getScale(),
        			this.weights, 
        			10,
        			super.hasAlpha, //boolean hasAlpha, 
                    super.useTransform, //boolean useTransform, 
        			speed, 
        			hasAlpha2);

        }
    }
    /**
     * Static entry point that the worker threads use to reach the enclosing decoder's decodeStrip.
     */
    static public void runStrip(CudaWaveletDecoder dec,int 	stripNumber, int blockY, int currentBlocksY) {
    	dec.decodeStrip(stripNumber, blockY, currentBlocksY);
    }
    /**
     * Inner worker tied to the enclosing decoder; it gathers StripTask entries through addTask
     * and, once started, runs them in the order they were added.
     */
    class StripDecodeThread extends Thread {
    	private Vector tasks = new Vector();
    	public StripDecodeThread() {}
    	
    	public void addTask(int stripNumber, int blockY, int currentBlocksY) {
    		tasks.add(new StripTask(stripNumber, blockY, currentBlocksY));
    	}
    	
    	@Override
    	public void run() {
    		for (int i = 0; i < tasks.size(); i++) {
    			StripTask task  = (StripTask) tasks.elementAt(i); 
    			CudaWaveletDecoder.runStrip(CudaWaveletDecoder.this, StripTask.getIndex(task), StripTask.getOffset(task), StripTask.getRows(task));
    		}
    	}
        /**
         * Holds one strip's index, first block row and row count as given to addTask; the static
         * getters read them back for runStrip.
         */
        class StripTask {
        	private int index;
        	private int offset;
        	private int rows;
            
            /** Creates a new instance of StripTask */
            public StripTask(int inIndex,int inOffset,int inRows) {
            	index = inIndex;
            	offset = inOffset;
            	rows =  inRows;
            }
            public static int getIndex(StripTask strip) {
            	return strip.index;
            }
            public static int getOffset(StripTask strip) {
            	return strip.offset;
            }
            public static int getRows(StripTask strip) {
            	return strip.rows;
            }
        } 
        
    }    
}
