/*
 * Compares a candidate frame against a reference frame block by block and builds an output frame.
 * For each block it tries displaced candidate positions, or else uses the reference pixels, and
 * encodes the block choices. matchImages fills blockIndex and output, splitting blocks across
 * worker threads by stride, and encodeInts or encodeBytes then write one index per block. Blocks
 * left unmatched are passed to the BlockEncoder for explicit coding. Worker threads are created in
 * the constructor and park in SearchWorker.await until prepare is called. matchImages then counts
 * them down through workerDone and awaitWorkers.
 */
package unnamed;

public class PatternSearcher {

    /**
     * Static, so it is shared by all instances and rewritten by each constructor.
     */
    public static boolean useThreads = true;

    /**
     * Per-channel absolute difference allowed by isWithinTolerance; 0 demands identical pixels.
     */
    public int tolerance = 0;
    private double psnr = 30.0;
    public static double maxError; // derived from psnr

    private int width;
    private int height;
    private int[] output;
    private int[] blockIndex;
    public BitStream intWriter;
    public ByteBitWriter byteWriter;
    
    private int totalCount = 0;
    private int blocksVisited = 0;

    private BlockEncoder progressListener;

    /**
     * Pairs of dx and dy values; entry u occupies slots 2u and 2u+1.
     */
    private int[] searchOffsets;

    private boolean matched;

    private int blocksPerRow;
    private int blocksPerCol;
    private int blockCount;

    private int[] refPixels;
    private int[] candPixels;

    private int threadCount;
    private Thread[] threads;
    private SearchWorker[] workers;

    private int changedBlocks;
    
    private int blockSize;

    private boolean compareAlpha;

    /**
     * Number of workers still searching in the current pass; set by matchImages and decremented in
     * workerDone.
     */
    public volatile int pendingWorkers;

    public PatternSearcher(int width, int height, double psnr, BlockEncoder progressListener, int searchRadius, int blockSize, boolean compareAlpha) {
        this.width = width;
        this.height = height;
        this.compareAlpha=compareAlpha;
        this.blockSize = blockSize;
        this.psnr = psnr;
        this.progressListener = progressListener;
        output = new int[width * height];
        searchOffsets = BlockDecoder2.buildSpiral(searchRadius);
        
        // squared peak value of an 8-bit component (255*255) scaled by the PSNR
        maxError = 65025.0/Math.pow(10.0,psnr/10.0);
        // PSNR 30 gives 65025/1000 = 65.025 per pixel. Above 100, the limit of 0 means only exact
        // matches are accepted, since bestError can never fall below 0.
        if (psnr>100.0f) maxError = 0.0;
        
        // Partial edge blocks are counted, so width 100 with block size 16 gives 6 columns, the
        // last one 4 pixels wide.
        blocksPerRow = width/blockSize;
        if (width%blockSize!=0) blocksPerRow++;
        blocksPerCol = height/blockSize;
        if (height%blockSize!=0) blocksPerCol++;
        
        blockCount = blocksPerRow*blocksPerCol;
        blockIndex = new int[blockCount];
        
        threadCount = 1;
        // Only frames larger than 65536 pixels use threads, so a 256x256 frame runs on the calling
        // thread.
        useThreads = (width*height)>65536;
        
        if (useThreads) {
            try { 
                // If the reflective call fails, threadCount stays 1 and no workers are created.
                threadCount = (Integer)Runtime.class.getMethod("availableProcessors").invoke(Runtime.getRuntime());
            } catch (Exception e) {}
            
                if (threadCount>1) {
                workers=new SearchWorker[threadCount];
                threads=new Thread[threadCount];
                // first thread is this thread
                for(int t=1;t<threadCount;t++) {
                    workers[t] = new SearchWorker(this,t);
                    threads[t] = new Thread(workers[t]);
                    threads[t].start();
                }
            }
        }
    }
    
    public void setCompareAlpha(boolean compareAlpha) {
        this.compareAlpha = compareAlpha;
    }
    
    /**
     * Sets each worker's released flag. This wakes the worker, and its run loop ends once it
     * checks that flag.
     */
    public void startWorkers() {
        for(int t=1;t<threadCount;t++) workers[t].release();
    }
    
    /**
     * Paired with awaitWorkers on this object's monitor, so the count change and the wake-up
     * cannot be missed.
     */
    public final synchronized void workerDone() {
        pendingWorkers--;
        notifyAll();
    }
    
    /**
     * Any exception during the wait ends the wait early, even with workers still pending.
     */
    public final synchronized void awaitWorkers() {
        while(pendingWorkers>0) try { wait(); } catch (Exception e) { break; }
    }
    
    public final synchronized void addCount(int count) {
        totalCount+=count;
    }
    
    /**
     * Returns the number of blocks matched in this pass. Both arrays hold width*height packed
     * pixels, and the blocks are searched on the calling thread as stride slot 0.
     */
    public int matchImages(int[] cand, int ref[]) {
        candPixels = cand;
        refPixels = ref;
        
        totalCount = 0;
        blocksVisited = 0;
        
        if (threadCount == 1) {
            searchBlocks(0); // does all of them
        }
        else {
            // The count is set before any worker is prepared, so no workerDone call can run ahead
            // of it.
            pendingWorkers = threadCount-1;
            for(int t=1;t<threadCount;t++) {
                workers[t].prepare();
            }
            searchBlocks(0);
            // thread-safe wait for the worker threads to finish
            awaitWorkers(); 
        }

        return totalCount;
    }

    /**
     * Handles blocks pos, pos+threadCount, and so on. Each block records bestIndex+1 for a match,
     * or 0 when the reference block must be encoded explicitly.
     */
    public void searchBlocks(int pos) {

        int bestIndex;
        int bestX;
        int bestY;

        int blockW, blockH;

        int xb, yb;
        int dy, dx;

        int count = 0;

        int bs = blockSize;
        double err, bestError;

        boolean allMatch;
        
        // Number of spiral offsets tried, (2r+1)^2; radius 2 gives 25.
        int searchN = ((VideoEncoder.searchRadius*2)+1)*((VideoEncoder.searchRadius*2)+1);

        for(int bi=pos;bi<blockCount;bi+=threadCount) {
            
            yb = (bi/blocksPerRow)*bs;

            bestError = 0;
            blockH = min(height - yb,bs);

            bestY = 0;
            xb = (bi%blocksPerRow) * bs;

            synchronized (this) { blocksVisited++; }
            
            blockW = min(width - xb,bs);
            allMatch = false;
            bestError=Double.POSITIVE_INFINITY;

            bestIndex = 0;
            bestX = 0;
            
            for(int u=0;u<searchN;u++) {
                
                // The first value of each offset pair moves the block horizontally and the second
                // vertically.
                dx = searchOffsets[u*2];
                dy = searchOffsets[(u*2)+1];

                // Offsets that would move the block outside the frame are skipped.
                if (yb + dy<0 || ((yb+dy)+blockH)>height ) continue;
                if (xb + dx<0 || ((xb+dx)+blockW)>width) continue;

                // The running best is passed in so blockError can stop as soon as a candidate
                // cannot win.
                err = blockError(xb,yb,xb+dx,yb+dy,blockW,blockH,bestError);
                // An exact match stops the search at once, keeping the first zero-error offset in
                // spiral order.
                if (err == 0.0) {
                    allMatch = true;
                    bestX = dx;
                    bestY = dy;
                    bestIndex = u;
                    break;
                }

                if (err < bestError) {
                    bestX = dx;
                    bestY = dy;
                    bestIndex = u;
                    bestError = err;
                }
            }
            
            // The limit scales with block area: a full 16x16 block at PSNR 30 may have a total
            // error up to 256*65.025 = 16646.4.
            if (allMatch || bestError < (blockW*blockH*maxError)) {
                // copy the displaced candidate block into the output
                blockIndex[bi] = bestIndex+1;
                count++;
                for(int y=0;y<blockH;y++) {
                    for(int x=0;x<blockW;x++) {
                        output[((yb+y)*width)+(xb+x)] = candPixels[((yb+y+bestY)*width)+(xb+x+bestX)];
                    }
                }
            } 
            else {
                blockIndex[bi] = 0; // not a block match (must explicitly encode)
                for(int y=0;y<blockH;y++) {
                    // no offset, copy the reference block into the output
                    for(int x=0;x<blockW;x++) {
                        output[((yb+y)*width)+(xb+x)] = refPixels[((yb+y)*width)+(xb+x)]; // y+0,x+0
                    }
                }
            }
        }
        
        // Each thread makes one synchronized add, which keeps totalCount consistent. blocksVisited
        // is incremented under the same lock.
        addCount(count);
    }

    public void copyOutput(int[] out) {
        System.arraycopy(output,0,out,0,output.length);
    }
    
    public int getBlocksVisited() {
        return blocksVisited;
    }
    
    public boolean isMatched() {
        return matched;
    }

    /**
     * Tolerance 2 rejects red 100 against 103, since the difference of 3 exceeds it. The loop runs
     * over the length of pixels, so old must be at least that long.
     */
    public boolean isWithinTolerance(int[] pixels, int[] old) {

        // tolerance here assumes values are packed ARGB_8888

        int diff;

        int t = tolerance;

        int pixelCount = pixels.length;

        // With zero tolerance the whole packed value is compared, so alpha counts even when
        // compareAlpha is false.
        if (t==0) {
            matched=false;
            for (int i=0;i<pixelCount;i++) {
                if (pixels[i]!=old[i]) return false;
            }

            matched=true;
            return true;
        }

        matched=false;
        for (int i=0;i<pixelCount;i++) {
            diff=((pixels[i]>>16) & 0xFF)-((old[i]>>16) & 0xFF);
            if (diff<0) diff=-diff;
            if (diff>t) return false;
            diff=((pixels[i]>>8) & 0xFF)-((old[i]>>8) & 0xFF);
            if (diff<0) diff=-diff;
            if (diff>t) return false;
            diff=((pixels[i]) & 0xFF)-((old[i]) & 0xFF);
            if (diff<0) diff=-diff;
            if (diff>t) return false;
            if (compareAlpha) {
                diff=((pixels[i]>>24) & 0xFF)-((old[i]>>24) & 0xFF);
                if (diff<0) diff=-diff;
                if (diff>t) return false;
            }
        }

        matched=true;
        return true;
    }

    /**
     * Blocks with index 0 are sent to the BlockEncoder before their index is written. The stream
     * ends with two zero words.
     */
    public int[] encodeInts(int fileIndex, int[] referencePixels) {
        changedBlocks = 0;
        
        progressListener.setReference(referencePixels);
        intWriter = new BitStream();
        
        for(int b=0;b<blockIndex.length;b++) {
            if (blockIndex[b] == 0) {
                progressListener.encodeBlock(b,fileIndex);
                changedBlocks++;
            }
            intWriter.writeCompressedU8(BlockDecoder2.contextIndex,blockIndex[b]);
        }
        
        // end symbol
        intWriter.writeInt(0);
        intWriter.writeInt(0);

        return intWriter.getWords();
    }
    
    /**
     * Same block order and encoding calls as encodeInts, written through a byte writer; finish
     * runs before the bytes are taken.
     */
    public byte[] encodeBytes(int fileIndex, int[] referencePixels) {
        changedBlocks = 0;
        
        progressListener.setReference(referencePixels);
        byteWriter = new ByteBitWriter();
        
        for(int b=0;b<blockIndex.length;b++) {
            if (blockIndex[b] == 0) {
                progressListener.encodeBlock(b,fileIndex);
                changedBlocks++;
            }
            byteWriter.writeSymbol(0,BlockDecoder2.contextIndex,blockIndex[b]);
        }
        
        byteWriter.finish();
        return byteWriter.toBytes();
    }

    public int getChangedBlocks() {
        return changedBlocks;
    }

    // sum of squared differences for a block
    private final double blockError(int ref_x, int ref_y, int cand_x, int cand_y, int cx, int cy, double bestError) {
        // Sums squared differences of red, green and blue, plus alpha when compareAlpha is set.
        // The result is infinity once the partial sum exceeds a positive bestError.
        double err = 0.0;
        double diff;
        int cand,ref;
        int candIndex,refIndex;
        
        for(int y=0;y<cy;y++) {
            candIndex = ((cand_y+y)*width)+cand_x;
            refIndex = ((ref_y+y)*width)+ref_x;
            
            for(int x=cx;x>0;x--) {
                cand = candPixels[candIndex++];
                ref = refPixels[refIndex++];
                
                diff = ((cand>>16)&0xFF)-((ref>>16)&0xFF); // r
                err += diff*diff;
                diff = ((cand>>8)&0xFF)-((ref>>8)&0xFF); // g
                err += diff*diff;
                diff = ((cand)&0xFF)-((ref)&0xFF); // b
                err += diff*diff;
                if (compareAlpha) {
                    diff = ((cand>>24)&0xFF)-((ref>>24)&0xFF); // a
                    err += diff*diff;
                }
                // A ties-excluded comparison is enough here, since searchBlocks replaces the best
                // only on a strictly smaller error.
                if (bestError>0 && err>bestError) return Double.POSITIVE_INFINITY;
            }
        }

        return err;
    }

    // return min of two integers
    private final int min(int a, int b) {
        if (a <= b) return a;
        return b;
    }

    // inner class for spawning search threads to speed up the block search
    class SearchWorker implements Runnable {
        /**
         * The index doubles as the block stride start passed to searchBlocks.
         */
        private PatternSearcher owner;
        private int index;
        private boolean released = false;
        private boolean prepared = false;

        public SearchWorker(PatternSearcher owner, int index) {
            this.owner = owner;
            this.index = index;
        }

        public synchronized void release() {
            released = true;
            notify();
        }

        /**
         * Clears released and sets prepared, which lets one more pass run.
         */
        public synchronized void prepare() {
            released = false;
            prepared = true;
            notify();
        }

        /**
         * Waits until prepared or released, then consumes the prepared flag so the next pass needs
         * another prepare.
         */
        private final synchronized void await() {
            try {
                while (!prepared && !released) wait();
            } catch (InterruptedException ee) {}
            prepared = false;
        }

        /**
         * Each pass searches this worker's blocks, reports through workerDone and parks again; the
         * loop ends once released is set.
         */
        public void run() {
            // init
            await();

            // run
            while(!released) {
                owner.searchBlocks(this.index);
                PatternSearcher.this.workerDone();
                await();
            }
        }
    }

}
