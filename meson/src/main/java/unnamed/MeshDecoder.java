/*
 * Reads a compressed mesh from a bit stream in a fixed order: a header with counts, bounds and a
 * palette, then two Huffman code tables, then an interval coder header, then one connectivity pass
 * per face group. The connectivity pass receives this decoder itself, so it shares the stream, the
 * code tables and the public vertex, pair and face arrays. decode() must finish before any array
 * getter returns data. On first use each getter flattens its object array into a primitive array
 * and drops the object array, so later calls return the cached result.
 */
package unnamed;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.HuffmanDecoder;
import com.brivorio.compress.shared.IntervalDecoder;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  Decodes a compressed 3D mesh.
 *
 *  Usage:
 *
 *    mesh = new MeshDecoder(raw);
 *    mesh.decode();
 *
 *    mesh.getPositions()
 *    mesh.getUvs()
 *    mesh.getFaceIndices()
 *    mesh.getGroupLengths()
 */

public class MeshDecoder {

    /**
     * Set true by the header reader only when at least one attribute is declared.
     */
    public boolean  hasAttributes = false;
    public int      flags;
    public BitInputStream bits;
    public int      vertexCount;
    public int      pairCount;
    public int      faceCount;
    public int      groupCount;
    public int      attributeCount;
    private float[] positions;
    private float[] uvs;
    private int[]   faceIndices;
    private int[]   groupLengths;
    public  int[]   groupMaterials;
    public  int[]   dimensions;
    public  int     attributeBits;
    public  HuffmanDecoder vertexDecoder;
    public  HuffmanDecoder faceDecoder;
    public  IntervalDecoder intervalDecoder;
    public  int[]          palette;
    public  int[][]        attributeTables;
    public  int            tableIndex;
    public  Vertex3D[]     vertices;
    public  UvCoord[]      pairs;
    public  Triangle[]     faces;
    public  int            mark = 0;
    public  int            cursor = 0;
    public  int            spare = 0;
  
    /**
     * Bounding box read from the header as six floats, minimums first.
     */
    public  float minX, minY, minZ;
    public  float maxX, maxY, maxZ;
    /**
     * Gates the array getters; they return null until decode() has run its group loop.
     */
    private boolean decoded = false;

   
    public MeshDecoder(final byte[] raw) {
        bits = new BitInputStream(raw);
    }
    
    
    /**
     * Creates a decoder reading from an existing bit stream
     */
    public MeshDecoder(final BitInputStream bits) {
        this.bits = bits;
    }
    
    
    /**
     * Set attribute translation tables
     */
     public void setAttributeTables(final int[][] tables) {
         // Restarts table use at the first table whenever new tables are supplied.
         this.attributeTables = tables;
         tableIndex = 0;
     }
   
     
    /**
     * Getter methods
     */
    public float[] getPositions() {
        if (!decoded) {
            return null;
        }
        // Built once: vertexCount 2 gives six floats laid out x0,y0,z0,x1,y1,z1, after which the
        // vertex objects are released and only the cached array remains.
        if (positions == null) {
            positions = new float[vertexCount * 3];
            for (int i = 0; i < vertexCount; i++) {
                positions[3 * i] = vertices[i].xCoord;
                positions[3 * i + 1] = vertices[i].yCoord;
                positions[3 * i + 2] = vertices[i].zCoord;
            }
            vertices = null;
        }
        return positions;
    }

    
    public float[] getUvs() {
        if (!decoded) {
            return null;
        }
        if (uvs == null) {
            // Two floats per pair (u then v), so the shift doubles pairCount. When pairCount is 0
            // the loop never touches the pair array, which the header reader leaves null in that
            // case.
            uvs = new float[pairCount << 1];
            for (int i = 0; i < pairCount; i++) {
                uvs[2 * i] = pairs[i].uCoord;
                uvs[2 * i + 1] = pairs[i].vCoord;
            }
            pairs = null;
        }
        return uvs;
    }

    
    public int[] getFaceIndices() {

        if (!decoded) {
            return null;
        }

        if (faceIndices == null) {
            // Each face takes 3 vertex indices, 3 entries per attribute and 1 palette value; with
            // attributeCount 2 the stride is 10 and face i fills slots 10i to 10i+9.
            int stride = 3 + 3 * attributeCount + 1;
            faceIndices = new int[faceCount * stride];
            Triangle face;
            for (int i = 0; i < faceCount; i++) {
                face = faces[i];

                faceIndices[stride * i] = face.vertexA;
                faceIndices[stride * i + 1] = face.vertexB;
                faceIndices[stride * i + 2] = face.vertexC;
                // vertexD is an index into the palette, and the palette value is stored in the
                // last slot. The palette is released below, so this block can run only once, which
                // the null check on faceIndices guarantees.
                faceIndices[stride * i + stride - 1] = palette[face.vertexD];

                for (int w = 0; w < attributeCount; w++) {
                    faceIndices[stride * i + 3 + 3 * w] = face.edgesA[w];
                    faceIndices[stride * i + 3 + 3 * w + 1] = face.edgesB[w];
                    faceIndices[stride * i + 3 + 3 * w + 2] = face.edgesC[w];
                }
            }
            
            // nullify table of faces
            faces = null;
            palette = null;
        }
        return faceIndices;
    }


    public int getFaceCount() {
        return faceCount;
    }


    /**
     * Must stay equal to the stride used in getFaceIndices, since callers divide the flattened
     * length by it to count faces.
     */
    public int getFaceStride() {
        return 3 + attributeCount * 3 + 1;
    }


    public int getVertexCount() {
        return vertexCount;
    }


    public int getPairCount() {
        return pairCount;
    }


    public int[] getGroupLengths() {
        // Stays null when the header declares no groups.
        return groupLengths;
    }


    public int[] getGroupMaterials() {
        return groupMaterials;
    }


    public int getAttributeCount() {
        return attributeCount;
    }


    public int[] getDimensions() {
        return dimensions;
    }


    public int getAttributeBits() {
        return attributeBits;
    }


    /**
     * Starts decoder
     * 
     */
    public void decode() throws Exception {
        
        // decode header
        readHeader();
        // The reads follow the stream layout (header, vertex table, face table, interval header),
        // so reordering them would misread every later field.
        vertexDecoder = readHuffmanDecoder();
        faceDecoder = readHuffmanDecoder();
        
        // init interval coder
        intervalDecoder = new IntervalDecoder(bits);
        intervalDecoder.readHeader();

        // decode each group of faces
        ConnectivityDecoder grow = new ConnectivityDecoder(this);
        for (int i = 0; i < groupCount; i++) {
            // Groups are decoded in stream order, each with the face count taken from the header.
            grow.decodeComponent(i, groupLengths[i]);
        }
        // The flag is set before the getter calls below so they can build their arrays. The coders
        // are not needed once connectivity is decoded and are released.
        decoded = true;
        vertexDecoder = null;
        faceDecoder = null;
        intervalDecoder = null;
        
        // decode attributes and fill arrays
        getFaceIndices();
        getPositions();
        getUvs();
    }


    /**
     * Reads header information
     */
    private final void readHeader() throws Exception {

        // check compression type (it is always 0xAD)
        if (bits.readBits(8) != 0xAD) {
            throw new Exception("Invalid bit stream");
        }
        
        // check format version
        int version = bits.readBits(4);
        // The version field is 4 bits, so it can hold 0 to 15; only 0 and 1 are accepted.
        if (version > 1) {
            throw new Exception("Unsupported version of compression");
        }

        flags = bits.readBits(4);
        
        // get data counts
        faceCount = bits.readBits(24);
        // The three counts are 24-bit fields, so each is at most 16777215.
        vertexCount = bits.readBits(24);
        pairCount = bits.readBits(24);
        groupCount = bits.readBits(16);

        if (groupCount > 0) {
            int minimal = bits.readBits(16);
            int maximal = bits.readBits(16);
            // Only groups from minimal to maximal get a length read; other groups keep length 0,
            // and none are read if minimal exceeds maximal. A maximal at or beyond groupCount is
            // rejected because it would index past the array.
            if (minimal < 0 || maximal >= groupCount) {
                throw new Exception("Invalid bit stream");
            }
            
            groupLengths = new int[groupCount];
            for (int i = minimal; i <= maximal; i++) {
                groupLengths[i] = bits.readBits(24);
            }
        }
        
        // optional attributes (sorted per group)
        attributeCount = bits.readBits(8);
        // With attributes there is one 8-bit material per group. Without them a single material 0
        // is stored, whatever the group count.
        if (attributeCount > 0) {
            hasAttributes = true;
            groupMaterials = new int[groupCount];
            for (int i = 0; i < groupCount; i++) {
                groupMaterials[i] = bits.readBits(8);
            }
        }
        else {
            groupMaterials = new int[1];
            groupMaterials[0] = 0;
        }
        
        // vertex quantization info
        dimensions = new int[3];
        for (int i = 0; i < 3; i++) {
            dimensions[i] = bits.readBits(32);
        }
        
        minX = bits.readFloat();
        minY = bits.readFloat();
        minZ = bits.readFloat();
        
        maxX = bits.readFloat();
        maxY = bits.readFloat();
        maxZ = bits.readFloat();
        
        if (attributeCount > 0) {
            // Present in the stream only when attributes are declared; otherwise it stays 0.
            attributeBits = bits.readBits(32);
        }
        
        // read palette table
        int length = bits.readBits(16);
        // The palette length is a 16-bit field, so the palette has at most 65535 entries of 32
        // bits each.
        palette = new int[length];
        for (int i = 0; i < length; i++) {
            palette[i] = bits.readBits(32);
        }
        
        // init data storage
        vertices = new Vertex3D[vertexCount];
        faces = new Triangle[faceCount];
        if (pairCount > 0) {
            pairs = new UvCoord[pairCount];
        }
    }
    
    
    /**
     * Read Huffman decoder parameters from the input stream
     */
    private final HuffmanDecoder readHuffmanDecoder() throws Exception {
        
        // get number of unique symbols
        int count = bits.readBits(8);
        
        // read codes, lengths and extra bits
        int[] codes    = new int[count];
        int[] lengths  = new int[count];
        int[] extraBits = new int[count];

        for (int i = 0; i < count; i++) {
            codes[i]    = bits.readBits(16);
            lengths[i]  = bits.readBits(8);
            extraBits[i] = bits.readBits(8);
        }
        
        return new HuffmanDecoder(codes, lengths, null, extraBits);
    }

    

    /**
     * Test run for the decoder
     */
    public static void benchmarkFiles(final String[] args) {
        
        // The whole numbered file sequence is decoded twice, with each pass timed separately.
        for (int j = 0; j < 2; j++) {
            long start = System.currentTimeMillis();
                
            try {
                // runs until a numbered file is missing
                for (int i = 0; ; i++) {
                    // Files are opened as args[0]-0.bin, args[0]-1.bin and so on. The loop has no
                    // exit condition, so it ends when an exception is thrown, normally
                    // FileNotFoundException once the next numbered file is absent.
                    DataInputStream istream = new DataInputStream(new FileInputStream(args[0] + "-" + i + ".bin"));
                    byte[] raw;
                    try {
                        System.out.println(args[0].substring(args[0].length() - 4) + "-" + i + ".bin");
                        raw = new byte[istream.available()];
                        istream.read(raw);
                    } finally {
                        istream.close();
                    }
                
                    long intermediate = System.currentTimeMillis();
                    MeshDecoder decoder = new MeshDecoder(raw);
                    decoder.decode();
                    System.out.println("Decoding time = " + 
                        (System.currentTimeMillis() - intermediate) + " msec");
                
                    float[] p = decoder.getPositions();
                    decoder.getUvs();
                    int[]   f = decoder.getFaceIndices();
                    decoder.getGroupLengths();
                
                    // Vertex count is the float count divided by 3, and face count is the int
                    // count divided by the face stride.
                    System.out.println("Decoded: " + p.length / 3 + " vertices");
                    System.out.println("Decoded: " + f.length / decoder.getFaceStride() + 
                        " faces");
                }
            }
            catch(FileNotFoundException e) {
                // Reached at the end of every pass once the numbered sequence runs out, so it also
                // marks the normal end of a pass.
                System.out.println("File not found " + args[0]);
            }
            catch(IOException e) {
                System.out.println("IO Exception");
            }
            catch(Exception e) {
                e.printStackTrace(System.out);
            }
        
            System.out.println("Overall decoding time = " + 
                (System.currentTimeMillis() - start));
        }
    }

}
