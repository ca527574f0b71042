/*
 * Builds an index over a sequence of data blocks and serialises it as eight int lists. Each
 * addBlock call records the block's byte offset, frame number and type, and keeps a running
 * balance between MB-Packets and zero-block counts taken from P-Frame and BLOCK_5 blocks. Each
 * MB-Packet adds one pending packet, and each full interval of counted zero blocks retires one.
 * While packets are pending, each block also records how far back the earliest pending packet
 * lies. toByteArray is called after the last block and writes the lists in a fixed order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BlockIndexWriter {
    /**
     * Only size() is read here, as the offset of the block being added; addBlock writes nothing to
     * this stream.
     */
    private DataOutputStream out;

    /**
     * byteOffsets, frameNumbers, blockTypes, offsets and lastIFrameIndexes get one entry per
     * block. blockIndexes gets entries only for non-packet blocks, and the two I-Frame lists only
     * for I-Frames.
     */
    private IntStack blockIndexes = new IntStack();
    private IntStack byteOffsets = new IntStack();
    private IntStack frameNumbers = new IntStack();
    private IntStack blockTypes =  new IntStack();
    private IntStack iFrameIndexes = new IntStack();
    private IntStack iFrameNumbers = new IntStack();
    private IntStack offsets = new IntStack();
    private IntStack lastIFrameIndexes = new IntStack();

    /**
     * Zero blocks carried over; after each P-Frame or BLOCK_5 block it is below interval.
     */
    private int remainder = 0;
    private int pendingPackets = 0;
    private int lastIndex = -1;
    private int blockIndex = 0;
    private int interval;

    private BlockDecoder2 counter;

    public BlockIndexWriter(DataOutputStream out, int iFrameInterval) {
        this.out = out;
        this.interval = iFrameInterval;
        counter = new BlockDecoder2(null, 1, 1, null, 0, 0);
    }

    public void addBlock(DataBlock block) throws IOException {
        int byteOffset = out.size();
        byteOffsets.push(byteOffset);
        blockTypes.push(block.type);
        frameNumbers.push(block.frameNumber);
        if (block.type == DataBlock.TYPE_MB_PACKET) { // MB-Packet
            pendingPackets++;
        } else {
            blockIndexes.push(blockIndex);
            if (block.type == DataBlock.TYPE_I_FRAME) { // I-Frame
                int offset = pendingPackets; // num pending packets
                lastIndex = blockIndex;
                iFrameIndexes.push(blockIndex);
                iFrameNumbers.push(block.frameNumber);
                // Walks back from the I-Frame past that many MB-Packets (type 4). Example: types
                // 4,2,4,0 with two pending packets at index 3 stop at lastIndex 0.
                while (offset > 0) {
                    lastIndex--;
                    if (blockTypes.data[lastIndex] == 4) {
                        offset--;
                    }
                }
            }
            else if (block.type == DataBlock.TYPE_P_FRAME || block.type == DataBlock.TYPE_BLOCK_5) {
                // Any nonzero flags value is the count itself, zero means count from the payload,
                // and -1 means none.
                int numZeroBlocks = block.flags;
                if (block.flags == 0x00) {
                    if (block.type == DataBlock.TYPE_P_FRAME) {
                        numZeroBlocks = counter.countZeroBlocks(block.intData);
                    } else {
                        numZeroBlocks = counter.countZeroBlocksFromBytes(block.data);
                    }
                } else if (block.flags == -1) {
                    numZeroBlocks = 0;
                }
                remainder += numZeroBlocks;
                // Example: interval 10, remainder 3, count 25 gives 28, then 18, then 8, and
                // retires two pending packets.
                while (remainder >= interval) {
                    remainder -= interval;
                    pendingPackets--;
                }
            }
        }
        // End handling block type ...
        if (pendingPackets > 0) {
            lastIFrameIndexes.push(lastIndex);
        } else {
            lastIFrameIndexes.push(-1);
        }
        offsets.push(remainder);
        blockIndex++;
    }

    /**
     * Each list is written as a size followed by its values, so a reader must use this same order.
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        writeList(dout, blockIndexes);
        writeList(dout, byteOffsets);
        writeList(dout, frameNumbers);
        writeList(dout, blockTypes);
        writeList(dout, iFrameIndexes);
        writeList(dout, iFrameNumbers);
        writeList(dout, offsets);
        writeList(dout, lastIFrameIndexes);
        return bout.toByteArray();
    }

    private final void writeList(DataOutputStream out, IntStack list) throws IOException {
        // Only the first size entries are written, even if the backing array is longer.
        int[] a = list.data;
        int size = list.size;
        out.writeInt(size);
        for (int i =0; i < size; i++) {
            out.writeInt(a[i]);
        }
    }
}
