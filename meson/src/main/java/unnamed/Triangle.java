/*
 * Holds three vertex numbers A, B and C, a fourth value D, an id and one edge array per vertex,
 * and can make a copy relabelled from a directed edge.
 */
package unnamed;

public class Triangle {
    public int vertexA, vertexB, vertexC, vertexD;
    public int[] edgesA, edgesB, edgesC;
    public int id;

    public Triangle() {
    }

    public Triangle(int vertexA, int vertexB, int vertexC, int vertexD, int edgeCount) {
        this.vertexA = vertexA;
        this.vertexB = vertexB;
        this.vertexC = vertexC;
        this.vertexD = vertexD;
        if (edgeCount > 0) {
            edgesA = new int[edgeCount];
            edgesB = new int[edgeCount];
            edgesC = new int[edgeCount];
        }
    }

    /**
     * Returns a copy whose A-to-B edge is the given directed edge, turning the vertices and their
     * edge arrays together so the cyclic order holds; B to C gives B, C, A. The edge arrays are
     * shared, not copied, and any pair other than A to B, B to C or C to A gives null.
     */
    public final Triangle rotate(int fromVertex, int toVertex) {
        Triangle rv = new Triangle();
        rv.id = id;
        rv.vertexD = vertexD;

        if (fromVertex == vertexA &&
                toVertex == vertexB) {
            rv.vertexA = vertexA;
            rv.vertexB = vertexB;
            rv.vertexC = vertexC;
            rv.edgesA = edgesA;
            rv.edgesB = edgesB;
            rv.edgesC = edgesC;
        } else if (fromVertex == vertexB &&
                toVertex == vertexC) {
            rv.vertexA = vertexB;
            rv.vertexB = vertexC;
            rv.vertexC = vertexA;
            rv.edgesA = edgesB;
            rv.edgesB = edgesC;
            rv.edgesC = edgesA;
        } else if (fromVertex == vertexC &&
                toVertex == vertexA) {
            rv.vertexA = vertexC;
            rv.vertexB = vertexA;
            rv.vertexC = vertexB;
            rv.edgesA = edgesC;
            rv.edgesB = edgesA;
            rv.edgesC = edgesB;
        } else {
            rv = null;
        }

        return rv;
    }

    /**
     * Checks A, then B, then C, and returns null for any other vertex.
     */
    public int [] edgesFor(int vertex){
      if(vertexA == vertex) {
        return edgesA;
      } else if(vertexB == vertex) {
        return edgesB;
      } else if(vertexC == vertex) {
        return edgesC;
      } else
      return null;
    }
}
