/*
 * Decodes a frame sequence on a background thread into a fixed ring of frame buffers, so callers
 * can take frames that are already decoded. The ImageSequenceDecoder built from the input supplies
 * size and frame count and decodes each frame. run and decodeFrame fill the slot at writeIndex
 * while readFrame takes from readIndex; both lock this object and use wait/notify when the ring is
 * full or empty. cancel and setStartFrame stop and restart the worker, and exportFrames writes
 * frames out as JPEG files.
 */
package unnamed;

import com.brivorio.compress.video.KVCJarReader;
import com.brivorio.meson.MesonByteBuffer;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes an input stream that includes a Frame Sequence header followed by a list of frames.
 * Creates a worker thread that decodes frames in advance of them being requested
 * and stores them in a buffer so they are ready to be delivered quickly.
 *
 */
public class FrameSequenceDecoder implements Runnable
{
    private int bufferSize;
    private ImageSequenceDecoder header;
    private int[][] frameBuffers;
    private int width;
    private int height;
    private int frameCount;
    /**
     * Ring state, changed under this object's lock: readIndex is the next frame to take,
     * writeIndex the next slot to fill, framesInBuffer the count between them, 0 to bufferSize.
     */
    private int readIndex       = 0;
    private int writeIndex      = 0;
    private int framesInBuffer  = 0;
    /**
     * endReached marks a finished worker that was not cancelled; workerActive lets cancel wait
     * until the worker exits.
     */
    private boolean endReached  = false;
    private boolean cancelled   = false;
    private int frameNo;
    private boolean workerActive;
    private KVCJarReader reader;

    public FrameSequenceDecoder(KVCJarReader reader, InputStream data, int bufferSize) throws IOException
    {
        this.reader = reader;
        this.bufferSize = bufferSize;
        header = new ImageSequenceDecoder(reader, data);
        width = header.getWidth();
        height = header.getHeight();
        frameCount = header.getFrameCount();

        // All slots are allocated up front, bufferSize arrays of width*height ints.
        frameBuffers = new int[bufferSize][width*height];
        // The worker starts here, so decoding begins during construction.
        setStartFrame(0);
    }

    public FrameSequenceDecoder(KVCJarReader reader, MesonByteBuffer data, int bufferSize) throws IOException
    {
        this(reader, data, bufferSize, true);
    }

    public FrameSequenceDecoder(KVCJarReader reader, MesonByteBuffer data, int bufferSize, boolean autoStart) throws IOException
    {
        this.reader = reader;
        this.bufferSize = bufferSize;
        header = new ImageSequenceDecoder(reader, data);
        width = header.getWidth();
        height = header.getHeight();
        frameCount = header.getFrameCount();

        frameBuffers = new int[bufferSize][width*height];

        System.out.println("BISD created " + this);

        // With autoStart false no worker runs until setStartFrame; a readFrame before that waits
        // with nothing to fill the ring.
        if (autoStart)
            setStartFrame(0);
    }

    public ImageSequenceDecoder getHeader()
    {
        return this.header;
    }

    public MacroBlockStream getFrameInfo()
    {
        return header.getPredictor();
    }

    public void setFrameInfo(MacroBlockStream frameInfo)
    {
        header.setPredictor(frameInfo);
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getFrameCount()
    {
        return frameCount;
    }

    public void configure(int[] qdata)
    {
        header.setFrame(qdata);        
    }

    /**
     * Passing null takes the next frame and frees its slot without copying it.
     */
    public synchronized void skipFrame() throws IOException
    {
        // Don't copy
        readFrame(null);
    }

    // Halt the frame decoding thread and wait for it to stop.
    public synchronized void cancel()
    {
        System.out.println("BISD: cancel workerIsActive=" + workerActive);
        // Set before notifyAll so a worker waiting on a full ring wakes and returns; the loop then
        // waits until run clears workerActive and notifies.
        cancelled = true;
        notifyAll();
        while (workerActive)
        {
            try
            {
                System.out.println("BISD: Main Thread goes to wait for worker to cancel");
                wait();
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace(System.err);
            }
        }
    }

    // Reset the buffer and start a worker thread decoding from the given frame.
    public synchronized void setStartFrame(int startFrame)
    {
        // frameNo limits the worker to frameCount - startFrame frames. A new thread starts on
        // every call, so any earlier worker must be cancelled first, as readFrameAt does.
        cancelled = false;
        frameNo = startFrame;
        readIndex = 0;
        writeIndex = 0;
        framesInBuffer = 0;
        endReached = false;
        // Set before the thread starts so a cancel that comes before run begins still waits for
        // it.
        workerActive = true;
        System.out.println("BISD: setStartFrame " + startFrame + " Start Thread");
        new Thread(this).start();
    }

    // Restart decoding at the given frame and block until it is decoded
    public int readFrameAt(int frameNo, int[] data) throws IOException
    {
        // The returned value is the frameNo argument unchanged.
        cancel();
        setStartFrame(frameNo);
        readFrame(data);
        return frameNo++;
    }

    public synchronized void readFrame(int[] data) throws IOException
    {
        if (framesInBuffer == 0)
        {
            if (endReached)
            {
                throw new IOException("End of Image Sequence reached");
            }
        }

        // Waits while the ring is empty; an empty ring after the end raises IOException instead of
        // waiting forever.
        while (framesInBuffer == 0)
        {
            if (endReached)
            {
                throw new IOException("End of Image Sequence reached");
            }
            try
            {
                System.out.println("BISD: Main Thread goes to wait");
                wait();
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace(System.err);
            }
        }

        if (data != null)
            System.arraycopy(frameBuffers[readIndex], 0, data, 0, frameBuffers[readIndex].length);
        readIndex = (readIndex + 1) % bufferSize;
        framesInBuffer--;

        System.out.println("BISD: Main Thread took frame framesInBufferCount=" + framesInBuffer);
        
        // Wakes the worker if it waits for a free slot.
        notify();
    }

    // This runs in a worker thread.  It decodes a frame and adds it to the buffer.
    private final synchronized boolean decodeFrame() throws IOException
    {
        // Blocks while all slots are full; a wake-up with cancelled set returns true without
        // decoding.
        while (framesInBuffer == bufferSize)
        {
            try
            {
                System.out.println("BISD: Worker Thread goes to wait");
                wait();
                System.out.println("BISD: Worker Thread notified cancelled=" + cancelled);
                if (cancelled)
                    return true;  // Indicate stopped
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace(System.err);
            }
        }

        // Decoding holds the lock, so readFrame and cancel wait until this frame is stored.
        header.decodeNextFrame(frameBuffers[writeIndex]);

        writeIndex = (writeIndex + 1) % bufferSize;
        framesInBuffer++;

        System.out.println("BISD: Worker Thread frame decoded framesInBufferCount=" + framesInBuffer);
        notify();
        // A cancel requested before this call stops the worker after this frame.
        return (cancelled);
    }

    private final synchronized void wakeWaiters()
    {
        notifyAll();
    }

    public void run()
    {
        workerActive = true;
        System.out.println("BISD: Worker Thread started frameNo=" + frameNo);
        boolean stopped = false;
        // Ends at frameCount, on cancel, or on the first IOException.
        while (frameNo < frameCount && ! stopped)
        {
            try
            {
                stopped = decodeFrame();

                if (stopped)
                {
                    workerActive = false;
                    wakeWaiters();
                }

                System.out.println("BISD: Worker Thread decoded frameNo=" + frameNo + " stopped=" + stopped);
            }
            catch (IOException e)
            {
                e.printStackTrace(System.err);
                break;
            }
            frameNo++;
        }

        synchronized (this)
        {
            // A normal finish or a decode error sets endReached so readers of an empty ring get
            // IOException; a cancelled run leaves it unchanged.
            if (! stopped)
                endReached = true;

            workerActive = false;
            // Wakes cancel, waiting for workerActive to drop, and any reader still waiting.
            notifyAll();
        }
    }

    /** arguments: the prefix of the JPEG files to write, the .kvc file **/
    public static void main(String[] args)
    {
        exportFrames(args);
    }

    public static void exportFrames(String[] args)
    {
        System.currentTimeMillis();
        BufferedInputStream in = null;
        try
        {
            // args[0] is the output prefix and args[1] the sequence file; decoding uses a
            // five-frame ring.
            String prefix = args[0];
            in = new BufferedInputStream(
                new FileInputStream(args[1]), 1024*1024);
            FrameSequenceDecoder cbis = new FrameSequenceDecoder(null, in, 5);
            int frameCount = cbis.getFrameCount();
            int width = cbis.getWidth();
            int height = cbis.getHeight();
            int[] data = new int[width*height];
            for (int i=0; i<frameCount; i++)
            {
                cbis.readFrame(data);
                byte[] jpg;
                BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                // Decoded ints are used directly as ARGB pixels with row stride width.
                img.setRGB(0, 0, width, height, data, 0, width);

                jpg = JpegEncoder.encodeScaled(img, 90, 1041, 1.0f);

                // Keeps the last four characters of a zero-padded one-based number: index 0 gives
                // 0001, index 41 gives 0042.
                String s = "00000" + (i+1);
                s = s.substring(s.length()-4);
                String filename = prefix + s + ".jpg";

                FileOutputStream jpeg = new FileOutputStream(filename);
                try {
                    jpeg.write(jpg);
                } finally {
                    jpeg.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace(System.out);
                }
            }
        }
    }
}
