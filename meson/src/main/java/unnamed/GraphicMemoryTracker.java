package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.media.opengl.GL2;

/**
 * Tracks the memory used by textures & buffers.
 */
public class GraphicMemoryTracker extends Hashtable
{
    private boolean enabled = true;

    /**
     * Keys are Integers: texture ids as given, buffer ids negated. The byte totals are kept
     * alongside and adjusted on every add, replace and remove.
     */
    public static GraphicMemoryTracker instance = new GraphicMemoryTracker();

    /**
     * Shared scratch array for glGetIntegerv, reused by every track call.
     */
    private int[] binding = new int[1];

    private int bufferBytes = 0;
    private int textureBytes = 0;

    /**
     * Texture sizes are rounded up to this many bytes; buffer sizes are stored exactly.
     */
    private int alignment = 256;

    public int getBufferBytes()
    {
        return this.bufferBytes;
    }

    public int getTextureBytes()
    {
        return this.textureBytes;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setEnabled(boolean on)
    {
        this.enabled = on;
    }


    /**
     * Add or reset texture in tracking hashtable. 1D texture version. For more
     * info see 2D.
     */
    public void trackTexture1D(GL2 gl, int update, int width, int bytesPerTexel,
                               Class requestor)
    {
        if (!this.enabled)
            return;

        // Records whichever texture is bound to the target at call time, so the caller must bind
        // it first.
        gl.glGetIntegerv(GL2.GL_TEXTURE_BINDING_1D, this.binding, 0);
        this.recordTexture(this.binding[0], update, width, 1, 1, bytesPerTexel, requestor);
    }

    /**
     * Add or reset texture in tracking hashtable. 2D texture version.
     *
     * @param update         0 for new, else updating.
     * @param requestor      Class that created this texture
     */
    public void trackTexture2D(GL2 gl, int update, int width, int height, int bytesPerPixel,
                               Class requestor)
    {
        if (!this.enabled)
            return;

        gl.glGetIntegerv(GL2.GL_TEXTURE_BINDING_2D, this.binding, 0);
        this.recordTexture(this.binding[0], update, width, height, 1, bytesPerPixel,
                requestor);
    }

    public void trackTexture3D(GL2 gl, int update, int width, int height, int depth,
                               int bytesPerTexel, Class requestor)
    {
        if (!this.enabled)
            return;

        gl.glGetIntegerv(GL2.GL_TEXTURE_BINDING_3D, this.binding, 0);
        this.recordTexture(this.binding[0], update, width, height, depth, bytesPerTexel,
                requestor);
    }

    /**
     * Test membership in hash and note texture change. Base method for all
     * texture types.
     */
    private final void recordTexture(int id, int update, int width, int height, int depth, int bytesPerTexel, Class requestor)
    {
        // update 0 replaces any existing record, subtracting its old size first so the total is
        // not counted twice. Any other value adds to an existing record for the id, which must
        // already be present.
        Integer texnum = new Integer(id);
        Allocation lra = (Allocation) this.get(texnum);
        if (update == 0)
        { // new texture
            if (lra != null)
                this.textureBytes -= lra.bytes;
            lra = new Allocation(true, id, 3, width, height, depth, bytesPerTexel, requestor);
            this.put(texnum, lra);
            this.textureBytes += lra.bytes;
        } else
        { // updated texture
            // Each update adds its aligned size separately; for example, 10x10x1x4 = 400 bytes
            // adds 512.
            lra.bytes += this.roundToAlignment(width * height * depth * bytesPerTexel);
            this.textureBytes += this.roundToAlignment(width * height * depth * bytesPerTexel);
        }
    }

    /**
     * Add or reset buffer in tracking hashtable. It should put negative buffer
     * ids to not conflict with texture ids in the hashtable.
     */
    public void trackBuffer(GL2 gl, int id, int numBytes, Class requestor)
    {
        if (!this.enabled)
            return;

        Integer buffid = new Integer(-id); // negative for buffers
        Allocation lra = (Allocation) this.get(buffid);
        if (lra != null)
            this.bufferBytes -= lra.bytes;
        // A buffer is stored as 1x1x1 with the byte count as element size, so bytes equals
        // numBytes unaligned.
        lra = new Allocation(false, id, 1, 1, 1, 1, numBytes,
                requestor);
        this.put(buffid, lra);
        this.bufferBytes += lra.bytes;
    }


    /**
     * Call before deleting a texture.
     */
    public void untrackTexture(int id)
    {
        if (!this.enabled)
            return;

        Integer texnum = new Integer(id);
        Allocation lra = (Allocation) this.get(texnum);
        if (lra != null)
        {
            this.textureBytes -= lra.bytes;
            this.remove(texnum);
        }
    }


    /**
     * Call before deleting a buffer.
     */
    public void untrackBuffer(int id)
    {
        if (!this.enabled)
            return;

        Integer texnum = new Integer(-id);
        Allocation lra = (Allocation) this.get(texnum);
        if (lra != null)
        {
            this.bufferBytes -= lra.bytes;
            this.remove(texnum);
        }
    }


    /***************************************************************************
     * Print everything in hashtable to stdout.
     */
    public void printReport()
    {
        // Keys are walked twice: non-positive keys are listed as buffers and non-negative keys as
        // textures.
        Enumeration e = this.keys();
        int texTot = 0;
        int bufTot = 0;

        System.out.println("---------------------- Graphic Memory Tracker ---------------------------\n");

        System.out.println("----------------------    Buffer Objects      ---------------------------");
        for (; e.hasMoreElements(); )
        {
            Integer k = (Integer) e.nextElement();
            if (k.intValue() > 0)
                continue;
            Allocation lra = (Allocation) this.get(k);
            System.out.println(lra.bytes + " bytes : " + lra.owner);
            bufTot += lra.bytes;
        }
        System.out.println("--------------------Total Buffers: " + bufTot + " bytes -----------------\n");

        System.out.println("----------------------        Textures        ---------------------------");
        e = this.keys();
        for (; e.hasMoreElements(); )
        {
            Integer k = (Integer) e.nextElement();
            if (k.intValue() < 0)
                continue;
            Allocation lra = (Allocation) this.get(k);
            if (lra == null)
            {
                System.out.println("key=" + k + " NULL ");
                continue;
            }
            System.out.println(k + ": " + lra.width + "x" + lra.height + "x" + lra.depth + " " + lra.bytes + " bytes"
                    + " : " + lra.owner);
            texTot += lra.bytes;
        }
        System.out.println("-----------------Total Textures: " + texTot + " bytes -----------------");
        System.out.println("-----------------Total: " + (texTot + bufTot) + " bytes -----------------");
        System.out.println("----------Reusable Texture Cache count="
                + TextureCache.getEntryCount() + " size=" + TextureCache.getTotalBytes() + " ");
        System.out.println("----------------------------------------------------------------------");
    }


    /***************************************************************************
     * Round given size up to the next multiple of the alignment. For example if
     * the alignment factor is 256, and numBytes is 257, then we round up to 512.
     */
    private final int roundToAlignment(int numBytes)
    {
        // Integer ceiling: 0 stays 0, 256 stays 256, 257 becomes 512.
        int mul = numBytes / this.alignment;
        if ((numBytes % this.alignment) > 0)
            mul++;
        return mul * this.alignment;
    }

    /***************************************************************************
     * Rounds the given size up to the tracker's alignment.
     */
    public static int alignedSize(GraphicMemoryTracker memTracker, int numBytes)
    {
        // Lets Allocation reach the enclosing tracker's alignment.
        return memTracker.roundToAlignment(numBytes);
    }

    /**
     * A bookkeeping record for one texture or buffer. All members are public
     * for easy access.
     */
    class Allocation
    {
        public boolean aligned;
        public int id;
        public int target;
        public int width;
        public int height;
        public int depth;
        public int elementSize;
        public int bytes;
        public Class owner;

        public Allocation(boolean isTexture, int id, int target, int width, int height, int depth,
                          int esize, Class owner)
        {
            this.aligned = isTexture;
            this.id = id;
            this.target = target;
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.elementSize = esize;
            this.owner = owner;
            if (isTexture)
                this.bytes = GraphicMemoryTracker.alignedSize(GraphicMemoryTracker.this,
                        width * height * depth * esize);
            else
                this.bytes = width * height * depth * esize;
        }
    }
}
