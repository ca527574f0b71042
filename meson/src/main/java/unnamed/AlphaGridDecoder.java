/*
 * Decodes a byte stream into a grid of alpha bytes, one per cell, stored row by row. decode first
 * runs readHeader, which checks the stream, then either allocates a grid filled with 0xff or
 * checks the caller's grid against the stored size. It then reads each block's pixels into a
 * reused buffer and stamps the block at every listed position through drawBlock. The stream, the
 * grid and the current block's size and pixels are shared fields that these steps read and write
 * in turn.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class AlphaGridDecoder {

    private byte[] input;
    private byte[] grid;
    private int gridWidth, gridHeight;
    
    private DataInputStream stream;
    private int blockCount;
    private byte[] blockData;
    private int blockWidth, blockHeight;
    
    /**
     * grid may be null, in which case readHeader allocates it from the stream's dimensions; the
     * stream is built once here, so a second decode call would continue from where the first
     * stopped.
     */
    public AlphaGridDecoder(byte[] input, byte[] grid, int gridWidth, int gridHeight) {
        this.input = input;
        this.grid = grid;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        stream = new DataInputStream(new ByteArrayInputStream(input));
    }
    
    /**
     * Returns the caller's grid when one was given, otherwise the array readHeader allocated.
     */
    public byte[] decode() throws IOException {
        readHeader();
        
        for (int i = 0; i < blockCount; i++) {
            readBlock();
        }
        
        return grid;
    }
    
    private final void readHeader() throws IOException {
        // stream identifier
        if ((0xff & stream.readByte()) != 0xae) {
            throw new IOException("Wrong data stream for alpha grid decoder");
        }
        // encoding version, only 0 is accepted
        if ((0xff & stream.readByte()) != 0) {
            throw new IOException("Invalid encoding version for alpha grid decoder");
        }
        // readShort reads a signed big-endian 16-bit value, so stored sizes above 32767 come back
        // negative and are rejected below.
        int fileWidth = stream.readShort();
        int fileHeight = stream.readShort();
        
        if (fileWidth < 0 || fileHeight < 0) {
            throw new IOException("Incorrect dimensions of the alpha grid");
        }
        
        if (grid == null) {
            // give the grid the dimensions data specifies
            gridWidth = fileWidth;
            gridHeight = fileHeight;
            grid = new byte[gridWidth * gridHeight];
            // every cell starts as 0xff: fill the first row, then copy it down
            for (int i = 0; i < gridWidth; i++) {
                grid[i] = (byte)0xff;
            }
            for (int i = 1; i < gridHeight; i++) {
                System.arraycopy(grid, 0, grid, i * gridWidth, gridWidth);
            }
        } else if (gridWidth != fileWidth || gridHeight != fileHeight) {
            throw new IOException("Incorrect dimensions of the alpha grid");
        }
        
        // A negative count makes decode's loop run zero times.
        blockCount = stream.readShort();
        // unused header field
        stream.readInt();
    }
    
    /**
     * A block is a call count, a width and a height, then width*height bytes row by row, then that
     * many (column, row) placements.
     */
    private final void readBlock() throws IOException {
        short callCount = stream.readShort();
        blockWidth = stream.readShort();
        blockHeight = stream.readShort();
        if (blockWidth < 0 || blockHeight < 0) {
            throw new IOException("Incorrect block dimensions for alpha grid decoder");
        }
        int blockDataLen = blockWidth * blockHeight;
        
        // The buffer is only replaced when too small, so it may be longer than the current block;
        // drawBlock indexes by blockWidth, so leftover bytes are never read.
        if (blockData == null || blockData.length < blockDataLen) {
            blockData =  new byte[blockDataLen];
        }
        
        for (int i = 0; i < blockDataLen; i++) {
            blockData[i] = stream.readByte();
        }
        
        // Each placement stamps the same pixels; a negative count draws nothing.
        for (int i = 0; i < callCount; i++) {
            short col = stream.readShort();
            short row = stream.readShort();
            drawBlock(col, row);
        }
    }
    
    /**
     * Cells falling outside the grid are skipped one by one, so a 3x3 block placed at column -1
     * writes only its columns 1 and 2 into grid columns 0 and 1.
     */
    private final void drawBlock(int containerCol, int containerRow) {
        byte alpha;
        for (int row = 0; row < blockHeight; row++) {
            for (int col = 0; col < blockWidth; col++) {
                if (containerRow + row < 0
                    || containerCol + col < 0
                    || containerRow + row >= gridHeight
                    || containerCol + col >= gridWidth) {
                    continue;
                }
                
                alpha = blockData[row * blockWidth + col];
                if (alpha == (byte)0xff) {
                    // 0xff cells of a block leave the grid unchanged
                    continue;
                }
                
                // For a 10-wide grid, a block at (col 2, row 1) writes its cell (0, 0) to index
                // 1*10+2 = 12.
                grid[(containerRow + row) * gridWidth + (containerCol + col)] = alpha;
            }
        }
    }
    
}
