/*
 * Rebuilds the triangles of a mesh, one connected component per decodeComponent call, from Huffman
 * opcodes and interval-coded numbers. decodeSymbol reads each opcode bit by bit. Its low three
 * bits are flags, and the two bits above them choose whether to start a component, move the gate
 * forward or backward, or resume an edge saved on the EdgeStack. The vertex that closes each face
 * is either found through the open edges or decoded by decodeVertex, which appends it to
 * state.vertices at state.cursor. Faces go into state.faces at state.mark. When a component has
 * attributes, per-corner indices into state.pairs are either decoded or copied from neighbouring
 * faces found through faceLookup.
 */
package unnamed;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.HuffmanDecoder;
import com.brivorio.compress.shared.IntervalDecoder;

public class ConnectivityDecoder {

    private final String errorPrefix = "Decoding error ";
    private boolean debug = false;
    /**
     * Static, so it switches prediction for every decoder at once; when false, the attributes of
     * each non-first face are decoded.
     */
    public static boolean predictAttributes = true;

    private boolean hasAttributes;

    private MeshDecoder state;
    private IntervalDecoder intervalDecoder;
    /**
     * cornerA and cornerB form the current gate edge and cornerC is the third corner of the face
     * they came from; newVertex closes the next face.
     */
    private int cornerA, cornerB, cornerC, newVertex;
    private Vertex3D scratch = new Vertex3D();
    private HuffmanDecoder faceOpDecoder;
    private HuffmanDecoder vertexTagDecoder;
    /**
     * Set by prefix opcode 25 and stamped on every later face, across components, until the next
     * such opcode.
     */
    private int sequenceValue = 0;
    private EdgeStack edgeStack;
    private int attributeCount;
    private int component; // current connected component being processed
    private Triangle previousFace = null;

    private LongHashMap faceLookup; // maps an edge key to the index of the face that recorded it
    private boolean signedLongs;
    /**
     * Scratch per-corner attribute indices for the face being built, each sized by attributeCount.
     */
    private int[] attributesA, attributesB, attributesC;


    public ConnectivityDecoder(MeshDecoder state) {
        this.state = state;
        intervalDecoder = state.intervalDecoder;
        // Face opcodes are decoded with state.vertexDecoder, and vertex and attribute tags with
        // state.faceDecoder.
        faceOpDecoder = state.vertexDecoder;
        vertexTagDecoder = state.faceDecoder;
        attributeCount = state.attributeCount;
        attributesA = new int[attributeCount];
        attributesB = new int[attributeCount];
        attributesC = new int[attributeCount];
        // Bit 0 of state.flags selects signed decoding for the index values read with
        // decodeLongData.
        signedLongs = (state.flags & 1) == 1;
    }

    // Decodes the faces of one connected component; the edges still open
    // are kept on the edge stack.
    public void decodeComponent(int component, int numFaces) throws Exception {
        this.component = component;
        // Attributes are handled only when the mesh has attribute slots and this component uses at
        // least one.
        hasAttributes = state.attributeCount > 0 && state.groupMaterials[this.component] > 0;

        // A fresh stack per component, so open edges never carry over from one component to the
        // next.
        edgeStack = new EdgeStack(state.vertexCount);
        int deltaLink = 0,
                nextEdge = 0,
                lastEdge = 0,
                oppositeEdge = 0;
        Triangle leadIn = null;
        faceOpDecoder = faceOpDecoder;
        vertexTagDecoder = vertexTagDecoder;

        // Initial capacity is a tenth of the face count, but never below 100.
        faceLookup = new LongHashMap(Math.max(numFaces / 10, 100));

        for (int currFace = 0; currFace < numFaces; ++currFace) {
            int opcode;
            int hint = 0;
            int nEdge = 0,
                    wEdge = 0,
                    code = 0,
                    mark = 0;
            // Opcodes 25, 26 and 27 are prefixes, not faces. 25 sets sequenceValue, 26 sets hint
            // for this face only, and 27 forces full attribute decoding. The loop stops at the
            // first other opcode.
            do {
                opcode = decodeSymbol(faceOpDecoder);
                if (opcode == 25) {
                    sequenceValue = intervalDecoder.decodeData(true);
                    if (debug) System.out.println(sequenceValue + "\n");
                }
                if (opcode == 26) {
                    hint = intervalDecoder.decodeData(true);
                    if (debug) System.out.println(hint + "\n");
                }
                if (opcode == 27) mark = 1;
            } while (opcode == 25 || opcode == 26 || opcode == 27);
            // Example: opcode 13 = 0b01101 gives nEdge 1, wEdge 0, code 1 and case 8.
            if ((opcode & 1) == 1) nEdge = 1;
            if ((opcode >> 1 & 1) == 1) wEdge = 1;
            if ((opcode >> 2 & 1) == 1) code = 1;
            int k = opcode & 0x18;
            // Case 24 starts a component. Three vertices are decoded and createFace makes them the
            // corners. Unless code is set, (cornerB, cornerA) stays open on the stack.
            if (k == 24) {
                edgeStack.reset();
                cornerA = decodeVertex();
                cornerB = decodeVertex();
                cornerC = decodeVertex();
                leadIn = state.faces[state.mark] = createFace(cornerA, cornerB, cornerC, sequenceValue);
                previousFace = leadIn;
                state.mark++;
                if (code == 0) recordEdge(cornerB, cornerA);
            } else {
                switch (k) {
                    case 0: {
                        // With nEdge set, (cornerA, cornerC) is saved before the rotation moves
                        // the gate to (old B, old C).
                        if (nEdge != 0) recordEdge(cornerA, cornerC);
                        rotateCornersForward();
                        newVertex = -1;
                        // If both flags are set, findVertex gets both gate corners. wEdge alone
                        // uses findVertexAt with cornerA and hint, and code alone uses it with
                        // cornerB. A result of -1 from these throws. With neither flag set, the
                        // vertex is decoded as new.
                        if (wEdge != 0 && code != 0) {
                            newVertex = edgeStack.findVertex(cornerA, false, cornerB, true);
                            if (newVertex == -1) throw new Exception(errorPrefix + 1);
                        } else if (wEdge != 0) {
                            newVertex = edgeStack.findVertexAt(cornerA, false, hint);
                            if (newVertex == -1) throw new Exception(errorPrefix + 2);
                        } else if (code != 0) {
                            newVertex = edgeStack.findVertexAt(cornerB, true, hint);
                            if (newVertex == -1) throw new Exception(errorPrefix + 3);
                        }
                        if (newVertex == -1) newVertex = decodeVertex();
                        break;
                    }
                    case 8: {
                        // Mirror of case 0: it saves (cornerC, cornerB) and rotates backward, so
                        // the gate becomes (old C, old A), and the lookups swap the roles of
                        // cornerA and cornerB.
                        if (nEdge != 0) recordEdge(cornerC, cornerB);
                        rotateCornersBackward();
                        newVertex = -1;
                        if (wEdge != 0 && code != 0) {
                            newVertex = edgeStack.findVertex(cornerB, true, cornerA, false);
                            if (newVertex == -1) throw new Exception(errorPrefix + 4);
                        } else if (wEdge != 0) {
                            newVertex = edgeStack.findVertexAt(cornerB, true, hint);
                            if (newVertex == -1) throw new Exception(errorPrefix + 5);
                        } else if (code != 0) {
                            newVertex = edgeStack.findVertexAt(cornerA, false, hint);
                            if (newVertex == -1) throw new Exception(errorPrefix + 6);
                        }
                        if (newVertex == -1) newVertex = decodeVertex();
                        break;
                    }
                    case 16: {
                        // Case 16 takes its gate from an edge popped off the stack; an empty stack
                        // throws.
                        if (edgeStack.size() != 0) popFace();
                        else throw new Exception(errorPrefix + 7);
                        newVertex = -1;
                        if (wEdge != 0 && code != 0) {
                            newVertex = edgeStack.findVertex(cornerA, false, cornerB, true);
                            if (newVertex == -1) throw new Exception(errorPrefix + 8);
                        } else if (wEdge != 0) {
                            newVertex = edgeStack.findVertexAt(cornerA, false, hint);
                            if (newVertex == -1) throw new Exception(errorPrefix + 9);
                        } else if (code != 0) {
                            newVertex = edgeStack.findVertexAt(cornerB, true, hint);
                            if (newVertex == -1) throw new Exception(errorPrefix + 10);
                        }
                        if (newVertex == -1) newVertex = decodeVertex();
                        break;
                    }
                }
            }
            // Each corner stores groupMaterials[component] attribute indices.
            if (hasAttributes) {
                if (k == 24) { // first face of component
                    for (int i = 0; i < state.groupMaterials[component]; i++) {
                        leadIn.edgesA[i] = decodeAttributeValue(i);
                        leadIn.edgesB[i] = decodeAttributeValue(i);
                        leadIn.edgesC[i] = decodeAttributeValue(i);
                    }
                } else {
                    if (mark != 0 || predictAttributes == false) {  // REPEAT FACE MARK...
                        for (int i = 0; i < state.groupMaterials[component]; i++) {
                            attributesA[i] = decodeAttributeValue(i);
                            attributesB[i] = decodeAttributeValue(i);
                            attributesC[i] = decodeAttributeValue(i);
                        }
                    } else {
                        // The new face is (cornerB, cornerA, newVertex), so its first corner
                        // copies cornerB's attributes from previousFace and its second copies
                        // cornerA's.
                        System.arraycopy(findAttributes(previousFace, cornerA), 0, attributesB, 0, attributesB.length);
                        System.arraycopy(findAttributes(previousFace, cornerB), 0, attributesA, 0, attributesA.length);

                        // If the closing vertex came from the stack, faceLookup gives the face
                        // that recorded (cornerA, newVertex), or else (newVertex, cornerB), and
                        // that face's attributes for newVertex are reused. A fresh vertex gets
                        // decoded attributes instead.
                        if (code != 0 || wEdge != 0) {
                            int oppFace = -1;
                            if (edgeStack.containsEdge(cornerA, newVertex)) {
                                oppFace = (int) faceLookup.get(EdgeStack.edgeKey(cornerA, newVertex));
                            } else if (edgeStack.containsEdge(newVertex, cornerB)) {
                                oppFace = (int) faceLookup.get(EdgeStack.edgeKey(newVertex, cornerB));
                            }
                            System.arraycopy(findAttributes(state.faces[oppFace], newVertex), 0, attributesC, 0, attributesC.length);
                        } else {
                            for (int i = 0; i < state.groupMaterials[component]; i++) {
                                attributesC[i] = decodeAttributeValue(i);
                            }
                        }
                    }
                }
            }
            if (k != 24) {
                // Winding is reversed against the gate; createFace then makes cornerB, cornerA and
                // newVertex the new cornerA, cornerB and cornerC.
                leadIn = state.faces[state.mark] = createFace(cornerB, cornerA, newVertex, sequenceValue);
                state.mark++;
                if (hasAttributes) {
                    System.arraycopy(attributesA, 0, leadIn.edgesA, 0, attributesA.length);
                    System.arraycopy(attributesB, 0, leadIn.edgesB, 0, attributesB.length);
                    System.arraycopy(attributesC, 0, leadIn.edgesC, 0, attributesC.length);
                }
            }
            // The face just made, or the first face, is the reference for the next face's
            // attribute prediction unless popFace replaces it.
            previousFace = leadIn;
        }
    }

    /**
     * A takes B, B takes C and C takes the old A; rotateCornersBackward undoes this.
     */
    private final void rotateCornersForward() {
        int deltaLink = cornerA;
        cornerA = cornerB;
        cornerB = cornerC;
        cornerC = deltaLink;
    }

    private final void rotateCornersBackward() {
        int deltaLink = cornerC;
        cornerC = cornerB;
        cornerB = cornerA;
        cornerA = deltaLink;
    }

    /**
     * Counts faces over the decoder's lifetime, not per component, and indexes
     * state.attributeTables.
     */
    private int faceCounter = 0;
    /**
     * Marks the three directed edges as visited and makes (a, b, c) the current corners. When
     * state.attributeTables is set, each face is checked against its expected entry, including
     * state.palette[sequence]; a mismatch prints both and throws.
     */
    private final Triangle createFace(int a, int b, int c, int sequence) throws Exception {
        markEdge(a, b);
        markEdge(b, c);
        markEdge(c, a);
        cornerA = a;
        cornerB = b;
        cornerC = c;
        if (state.attributeTables != null) {
            int[] enc = state.attributeTables[faceCounter];
            if (a != enc[0] || b != enc[1] || c != enc[2] || state.palette[sequence] != enc[3]) {
                System.out.println("****************** Fatal Error *************************");
                System.out.println("decoded face " + faceCounter + ": " + a + " " + b + " " + c + " " + sequence);
                System.out.println("encoded face " + faceCounter + ": " + enc[0] + " " + enc[1] + " " + enc[2] + " " + enc[3]);
                throw new Exception(errorPrefix + 11);
            }
        }
        faceCounter++;
        return new Triangle(a, b, c, sequence, state.attributeCount);
    }

    /**
     * Appends one bit at a time, most significant first, until the decoder returns a symbol for
     * that code length; -1 means keep reading. Bits 1 then 0 ask for code 2 at length 2.
     */
    private final int decodeSymbol(HuffmanDecoder dec) throws Exception {
        int sym = -1;
        int code = 0;
        int nbits = 0;
        BitInputStream ips = intervalDecoder.getBitStream();
        while (sym == -1) {
            code <<= 1;
            code |= ips.readBits(1);
            nbits += 1;
            sym = dec.decode(code, nbits);
        }
        return sym;
    }

    /**
     * Tag 0 adds a delta to the parallelogram prediction, tags 1 and 2 add one to cornerA or
     * cornerB, tag 3 is absolute, tag 4 is an existing index, and tag 5 counts back from the
     * newest vertex.
     */
    private final int decodeVertex() throws Exception {
        int val = -1;
        switch (decodeSymbol(vertexTagDecoder)) {
            case 0: {
                val = decodeParallelogramVertex();
                break;
            }
            case 1: {
                val = decodeOffsetVertex(cornerA);
                break;
            }
            case 2: {
                val = decodeOffsetVertex(cornerB);
                break;
            }
            case 3: {
                int x = intervalDecoder.decodeData(true);
                int y = intervalDecoder.decodeData(true);
                int z = intervalDecoder.decodeData(true);
                val = addVertex(x, y, z);
                break;
            }
            case 4: {
                val = intervalDecoder.decodeLongData(signedLongs);
                break;
            }
            case 5: {
                val = intervalDecoder.decodeLongData(signedLongs);
                // Example: cursor 10 and value 0 give 9, the vertex added last.
                val = state.cursor - val - 1;
                break;
            }
            default:
                throw new Exception("Error in vertex tag decoding");
        }
        return val;
    }

    /**
     * Same tag scheme for attribute slot i. References come from previousFace's attributes at the
     * gate corners, and back-counted indices start from state.spare.
     */
    private final int decodeAttributeValue(int i) throws Exception {
        int val = -1;
        switch (decodeSymbol(vertexTagDecoder)) {
            case 0: {
                val = decodeParallelogramTexCoord(i);
                break;
            }
            case 1: {
                val = decodeOffsetTexCoord(findAttributes(previousFace, cornerA)[i]);
                break;
            }
            case 2: {
                val = decodeOffsetTexCoord(findAttributes(previousFace, cornerB)[i]);
                break;
            }
            case 3: {
                int u = intervalDecoder.decodeData(true);
                int v = intervalDecoder.decodeData(true);
                val = addTexCoord(u, v);
                break;
            }
            case 4: {
                val = intervalDecoder.decodeLongData(signedLongs);
                break;
            }
            case 5: {
                val = intervalDecoder.decodeLongData(signedLongs);
                val = state.spare - val - 1;
                break;
            }
            default:
                throw new Exception("Error in TVertex tag decoding");
        }
        return val;
    }

    private final int decodeOffsetVertex(int i) throws Exception {
        int x = intervalDecoder.decodeData(true);
        int y = intervalDecoder.decodeData(true);
        int z = intervalDecoder.decodeData(true);
        Vertex3D v = state.vertices[i];
        return addVertex(v.quantizedX + x, v.quantizedY + y, v.quantizedZ + z);
    }

    private final int decodeOffsetTexCoord(int i) throws Exception {
        int du = intervalDecoder.decodeData(true);
        int dv = intervalDecoder.decodeData(true);
        UvCoord t = state.pairs[i];
        return addTexCoord(t.quantizedU + du, t.quantizedV + dv);
    }

    private final int decodeParallelogramVertex() throws Exception {
        int x = intervalDecoder.decodeData(true);
        int y = intervalDecoder.decodeData(true);
        int z = intervalDecoder.decodeData(true);
        Vertex3D a = state.vertices[cornerA],
                b = state.vertices[cornerB],
                c = state.vertices[cornerC];
        // Predicts A + B - C on each axis and adds the delta: A (4,0,0), B (0,4,0) and C (0,0,0)
        // predict (4,4,0).
        return addVertex(x + (a.quantizedX + b.quantizedX - c.quantizedX), y + (a.quantizedY + b.quantizedY - c.quantizedY), z + (a.quantizedZ + b.quantizedZ - c.quantizedZ));
    }

    private final int decodeParallelogramTexCoord(int i) throws Exception {
        int du = intervalDecoder.decodeData(true);
        int dv = intervalDecoder.decodeData(true);
        UvCoord a = state.pairs[findAttributes(previousFace, cornerA)[i]],
                b = state.pairs[findAttributes(previousFace, cornerB)[i]],
                c = state.pairs[findAttributes(previousFace, cornerC)[i]];
        return addTexCoord(du + (a.quantizedU + b.quantizedU - c.quantizedU), dv + (a.quantizedV + b.quantizedV - c.quantizedV));
    }

    /**
     * Appends at state.cursor and returns that slot, so each new vertex takes the next index.
     */
    private final int addVertex(int x, int y, int z) {
        Vertex3D v = new Vertex3D(x, y, z);
        computeVertexPosition(v);
        int q = state.cursor;
        state.vertices[state.cursor++] = v;
        return q;
    }

    private final int addTexCoord(int u, int v) {
        UvCoord t = new UvCoord(u, v);
        computeTexCoordPosition(t);
        int q = state.spare;
        state.pairs[state.spare++] = t;
        return q;
    }

    /**
     * The first axis maps q to state.minX + (q + dimensions[0]/2) * (state.minY - state.minX) /
     * dimensions[0], and the other axes use their own field pairs; with even dimensions, q =
     * -dimensions/2 lands on the first bound.
     */
    private final void computeVertexPosition(Vertex3D v) {
        int d_x = v.quantizedX + (state.dimensions[0] / 2);
        v.xCoord = state.minX + (d_x * (state.minY - state.minX)) / state.dimensions[0];
        d_x = v.quantizedY + (state.dimensions[1] / 2);
        v.yCoord = state.minZ + (d_x * (state.maxX - state.minZ)) / state.dimensions[1];
        d_x = v.quantizedZ + (state.dimensions[2] / 2);
        v.zCoord = state.maxY + (d_x * (state.maxZ - state.maxY)) / state.dimensions[2];
    }

    private final void computeTexCoordPosition(UvCoord t) {
        // The halving is integer arithmetic done before the cast: attributeBits 256 and q 0 give
        // 128 / 256 = 0.5.
        float i = (float) (t.quantizedU + state.attributeBits / 2);
        float j = i / (float) state.attributeBits;
        t.uCoord = j;
        i = (float) (t.quantizedV + state.attributeBits / 2);
        j = i / (float) state.attributeBits;
        t.vCoord = j;
    }

    /**
     * Returns the attribute array of the corner equal to a, or null when a is not a corner of t.
     */
    public final int[] findAttributes(Triangle t, int a) {
        if (t.vertexA == a) return t.edgesA;
        else if (t.vertexB == a) return t.edgesB;
        else if (t.vertexC == a) return t.edgesC;
        return null;
    }

    /**
     * Returns the first corner that is neither x nor y, or -1 if there is none.
     */
    public final int findOppositeVertex(Triangle t, int x, int y) {
        if (t.vertexA != x && t.vertexA != y) return t.vertexA;
        else if (t.vertexB != x && t.vertexB != y) return t.vertexB;
        else if (t.vertexC != x && t.vertexC != y) return t.vertexC;
        return -1;
    }

    private boolean traversalFlag = false;

    private final void recordEdge(int a, int b) {
        // Packs a into the high 32 bits and b into the low 32, the layout that popFace unpacks.
        long q = (long) a << 32 | (long) b;
        edgeStack.pushEdge(q);
        if (hasAttributes) {
            // state.mark - 1 is the last face created, which is the face that owns this edge when
            // it is saved.
            faceLookup.put(q, state.mark - 1);
        }
    }

    private final void markEdge(int a, int b) {
        edgeStack.visitEdge((long) a << 32 | (long) b);
        if (hasAttributes) {

        }
    }

    private final void popFace() {
        long slot = edgeStack.popEdge();
        // The high half becomes cornerB and the low half cornerA, so an edge saved as (x, y)
        // resumes with gate (y, x).
        cornerB = (int) (slot >> 32 & 0xffffffff);
        cornerA = (int) (slot & 0xffffffff);
        // With attributes, the face that saved the edge gives cornerC and, rotated around the
        // gate, becomes previousFace; its lookup entry is then dropped. Without attributes,
        // cornerC keeps its earlier value.
        if (hasAttributes) {
            int fid = (int) faceLookup.get(slot);
            Triangle t = state.faces[fid];
            previousFace = t.rotate(cornerA, cornerB);
            cornerC = findOppositeVertex(t, cornerA, cornerB);
            faceLookup.remove(slot);
        }
    }

}
