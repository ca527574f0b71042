package unnamed;

/**
 * The open boundary edges of the mesh component being decoded, newest last. An edge is the key
 * a << 32 | b of two vertex indices, in the order the next face will run along it.
 */
public class EdgeStack {

    private LongStack open;

    public EdgeStack(int vertexCount) {
        open = new LongStack(Math.max(16, vertexCount));
    }

    public static long edgeKey(int a, int b) {
        return (long) a << 32 | (long) b;
    }

    public void reset() {
        open.clear();
    }

    public void pushEdge(long edge) {
        open.push(edge);
    }

    /** Takes the newest open edge off. */
    public long popEdge() {
        return open.pop();
    }

    public int size() {
        return open.size();
    }

    /** A face has run along this edge: it is no longer open. */
    public void visitEdge(long edge) {
        open.removeValue(edge);
    }

    public boolean containsEdge(int a, int b) {
        return open.contains(edgeKey(a, b));
    }

    // the vertex at the other end of an edge that has v first (second when second is true),
    // else -1
    private static int otherEnd(long edge, int v, boolean second) {
        int first = (int) (edge >>> 32), last = (int) edge;
        if (second)
            return last == v ? first : -1;
        return first == v ? last : -1;
    }

    /**
     * The vertex joined by open edges to both a and b; aSecond/bSecond say whether a and b come
     * second in their edges. -1 when there is none.
     */
    public int findVertex(int a, boolean aSecond, int b, boolean bSecond) {
        for (int i = open.size() - 1; i >= 0; i--) {
            int v = otherEnd(open.get(i), a, aSecond);
            if (v >= 0 && open.contains(bSecond ? edgeKey(v, b) : edgeKey(b, v)))
                return v;
        }
        return -1;
    }

    /**
     * The vertex joined to a by the hint-th open edge (counted from the newest) that has a
     * second when aSecond is true, else first; -1 when there is none.
     */
    public int findVertexAt(int a, boolean aSecond, int hint) {
        for (int i = open.size() - 1; i >= 0; i--) {
            int v = otherEnd(open.get(i), a, aSecond);
            if (v >= 0 && hint-- == 0)
                return v;
        }
        return -1;
    }
}
