/*
 * Computes a depth-ordering key for each position of a range of triangle indices. sortRange first
 * samples one depth per triangle, its screen bounding box and a falling starting key, plus a
 * running maximum of the depths and run starts that let the search skip triangles. Then, for each
 * position in this task's interleaved share, it finds the highest later position whose second
 * depth sample is larger, whose box overlaps and which compareTriangles reports as 1, and gives
 * the position a key just below that one's. Call configure, then run, then copyOutput.
 */
package unnamed;

import com.brivorio.meson.Blackboard;

public class AlphaSortTask implements Runnable
{
    /**
     * This task handles only positions firstIndex, firstIndex + stride, ... of the range, so
     * several tasks with different first indices and a common stride can split one range between
     * them.
     */
    private int firstIndex;
    private int stride;
    private int[] indices;
    private float[] vertexData;

    public int fromIndex, toIndex;
    public Blackboard blackboard;
    public int baseIndex;

    public int[] triangleTable;
    /**
     * Per-position keys, indexed from 0 at fromIndex; scratch is the working copy and output
     * receives the results.
     */
    public double[] output, scratch;
    private int dataOffset;
    private int depthOffset;

    public AlphaSortTask( int firstIdx, int stride )
    {
        firstIndex = firstIdx;
        this.stride = stride;
    }

    public void configure( int from, int to, int[] indices, int[] triangleTable, float[] vertexData,
                           Blackboard blackboard, int rowStart, double[] order, int depthOffset, int dataOffset )
    {
        fromIndex = from;
        toIndex = to;
        this.indices = indices;
        this.triangleTable = triangleTable;
        this.vertexData = vertexData;
        this.blackboard = blackboard;
        baseIndex = rowStart;
        output = order;
        this.depthOffset = depthOffset;
        this.dataOffset = dataOffset;
        // Cached vertex positions belong to the previous arrays and base, so the cache must be
        // cleared whenever the task is reconfigured.
        cachedTriangle = -1;
        // A task starting above 0 works in its own buffer and later copies only its slots in
        // copyOutput. The task starting at 0 works directly in output, and sortRange fills every
        // slot of its scratch, so if tasks share one output that task must finish run before the
        // others copy into it.
        if (firstIndex > 0)
        {
            if (scratch == null || scratch.length < to - from)
            {
                scratch = new double[to - from];
            }
        }
        else
        {
            scratch = order;
        }
    }

    public void run()
    {
        sortRange(fromIndex, toIndex);
    }

    private float[] sampleDepths = null;
    private float[] bounds = null;
    private int[] prefixIndex = null;
    private float[] prefixMax = null;

    /**
     * Runs three passes over relative positions 0..length-1: sample depths, boxes and starting
     * keys from the back, record run starts from the front, then adjust the keys of this task's
     * positions.
     */
    private final void sortRange( int start, int end )
    {
        int vertexBase = baseIndex;
        int length = end - start;
        if (sampleDepths == null || sampleDepths.length < length)
        {
            // Buffers grow to twice the length, or to end + 1024 when that doubled size exceeds
            // end; e.g. start 0 and length 100 give 1124, start 500 and length 100 give 200.
            // Either way the capacity is at least length, because end is at least length.
            int capacity = length + length;
            if (capacity > end)
            {
                capacity = end + 1024;
            }
            sampleDepths = new float[capacity];
            prefixMax = new float[capacity];
            prefixIndex = new int[capacity];
            bounds = new float[4 * capacity];
        }
        int lastmaxidx = 0;
        float maxdepth = Float.NEGATIVE_INFINITY;
        float count = 0;
        for (int i = end - 1;i >= start;i--)
        {
            int iIdx = indices[i];
            {
                // Each triangle record holds three vertex entries at iIdx..iIdx+2 and a flag word
                // at iIdx+3, whose bit fields pick which vertex supplies each depth sample.
                int face = triangleTable[3 + iIdx];
                sampleDepths[i - start] = sampleFirstDepth(iIdx, face);
            }
            maxdepth = (sampleDepths[i - start] > maxdepth) ? sampleDepths[i - start] : maxdepth;
            // Filled backwards, so prefixMax[k] is the largest sampled depth at positions
            // k..length-1 and never increases with k, which searchPrefixMax relies on.
            prefixMax[i - start] = maxdepth;

            {
                // screen-space bounding box of the triangle
                float minx = Float.POSITIVE_INFINITY, miny = Float.POSITIVE_INFINITY,
                 maxx = Float.NEGATIVE_INFINITY, maxy = Float.NEGATIVE_INFINITY;

                int vertexIdx;
                int x;
                // A vertex's screen x sits at this offset plus its table entry, with y in the
                // following slot.
                int off = vertexBase-dataOffset;

                for (int k = 0;k < 3;++k)
                {
                    vertexIdx = triangleTable[iIdx + k];
                    x = off + vertexIdx;
                    if (vertexData[x] < minx)
                    {
                        minx = vertexData[x];
                    }
                    if (vertexData[x] > maxx)
                    {
                        maxx = vertexData[x];
                    }
                    ++x;
                    if (vertexData[x] < miny)
                    {
                        miny = vertexData[x];
                    }
                    if (vertexData[x] > maxy)
                    {
                        maxy = vertexData[x];
                    }
                }
                int boundsIndex = (i - start) << 2;
                bounds[boundsIndex] = minx;
                bounds[boundsIndex + 1] = maxx;
                bounds[boundsIndex + 2] = miny;
                bounds[boundsIndex + 3] = maxy;
            }

            count = count + 1;
            // Starting keys fall from length at position 0 to 1 at the last position, e.g.
            // [5,4,3,2,1] for five triangles.
            scratch[i - start] = count;
        }

        maxdepth = Float.NEGATIVE_INFINITY;
        for (int i = 0;i < length;i++)
        {
            // prefixIndex[k] is the latest position at or before k whose depth is below its
            // predecessor's, or 0; the depths from prefixIndex[k] to k therefore never decrease
            // and are all at most depth[k].
            if (maxdepth > sampleDepths[i])
            {
                lastmaxidx = i;
            }
            maxdepth = sampleDepths[i];
            prefixIndex[i] = lastmaxidx;
        }

        float[] bnd = bounds;
        float[] depthArr = sampleDepths;
        int[] idx = indices;
        int last = length - 1;
        // The last position has no later triangle to compare against, so the loop stops before it.
        for (int i = firstIndex;i < last;i += stride)
        {
            int iIdx = idx[i + start];
            float depthi = sampleSecondDepth(iIdx, triangleTable[3 + iIdx]);
            int boundsIndex = i << 2;
            float minx = bnd[boundsIndex];
            float maxx = bnd[boundsIndex+1];
            float miny = bnd[boundsIndex+2];
            float maxy = bnd[boundsIndex+3];

            // No position after the search result has a depth above depthi, so the scan starts
            // there and walks back to i + 1.
            for (int j = searchPrefixMax(i + 1, last, depthi);j > i;j--)
            {
                if (depthArr[j] <= depthi)
                {
                    // Every position in this non-decreasing run is no deeper than depthArr[j], so
                    // the scan jumps to just before the run once the loop's j-- follows.
                    j = prefixIndex[j];
                    continue;
                }
                boundsIndex = j << 2;
                // Boxes must overlap with positive extent on both axes; boxes that only touch
                // along an edge skip the exact comparison.
                if (!(bnd[boundsIndex+1] <= minx || maxx <= bnd[boundsIndex] ||
                 bnd[boundsIndex+3] <= miny || maxy <= bnd[boundsIndex + 2]))
                {
                    if (compareTriangles(iIdx, idx[j + start]) == 1)
                    {
                        // Places i's key between j's key and the starting key of position j + 1;
                        // e.g. keys [5,4,3,2,1] with i = 0 and j = 2 give scratch[0] = 2.5.
                        // Because the scan runs backwards and stops at the first hit, only the
                        // highest qualifying j is used.
                        scratch[i] = scratch[j] - 0.5;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Copies only this task's strided slots; the task starting at 0 has nothing to copy because
     * its scratch is output.
     */
    public void copyOutput()
    {
        if (firstIndex > 0)
        {
            int last = toIndex - fromIndex - 1;
            for (int i = firstIndex;i <= last;i += stride)
            {
                output[i] = scratch[i];
            }
        }
    }

    private int cachedTriangle = -1;
    private double ax, ay, bx, by, cx, cy;
    private int triA, triB, triC;

    /**
     * Compares triangle i (record at iIdx) with triangle j (record at jFace) at one screen point
     * both cover: an edge crossing, else a vertex of one strictly inside the other. Returns 1 when
     * i's interpolated depth value there is below j's, 0 when it is above, and -1 when no such
     * point is found or an extrapolation line is parallel.
     */
    private final int compareTriangles( int iIdx, int jFace )
    {
        int base = baseIndex;
        int xoff = depthOffset;
        int yoff = xoff - 1;

        // sortRange compares one i against many j in a row, so i's vertex positions are loaded
        // only when iIdx changes.
        if (iIdx != cachedTriangle)
        {
            triA = triangleTable[iIdx] + base;
            triB = triangleTable[iIdx + 1] + base;
            triC = triangleTable[iIdx + 2] + base;

            // Each vertex stores x, y and depth in consecutive slots starting at its table entry +
            // baseIndex - depthOffset.
            ax = vertexData[triA - xoff];
            ay = vertexData[triA - yoff];
            bx = vertexData[triB - xoff];
            by = vertexData[triB - yoff];
            cx = vertexData[triC - xoff];
            cy = vertexData[triC - yoff];

            cachedTriangle = iIdx;
        }

        int faceA = triangleTable[jFace] + base, faceB = triangleTable[jFace + 1] + base,
         faceC = triangleTable[jFace + 2] + base;

        double px = vertexData[faceA - xoff];
        double py = vertexData[faceA - yoff];
        double qx = vertexData[faceB - xoff];
        double qy = vertexData[faceB - yoff];
        double rx = vertexData[faceC - xoff];
        double ry = vertexData[faceC - yoff];

        // find a pair of crossing edges, one from each triangle
        int ea = -1, eb = -1, ec = -1, ed = -1;
        // Tests the nine edge pairs in a fixed order and takes the first whose segments meet
        // within both, endpoints included, leaving paramR along i's edge (ea to eb) and paramS
        // along j's edge (ec to ed).
        if (computeIntersection(ax, ay, bx, by, px, py, qx, qy, true))
        {
            ea = triA;
            eb = triB;
            ec = faceA;
            ed = faceB;
        }
        else if (computeIntersection(ax, ay, bx, by, qx, qy, rx, ry, true))
        {
            ea = triA;
            eb = triB;
            ec = faceB;
            ed = faceC;
        }
        else if (computeIntersection(ax, ay, bx, by, rx, ry, px, py, true))
        {
            ea = triA;
            eb = triB;
            ec = faceC;
            ed = faceA;
        }
        else if (computeIntersection(bx, by, cx, cy, px, py, qx, qy, true))
        {
            ea = triB;
            eb = triC;
            ec = faceA;
            ed = faceB;
        }
        else if (computeIntersection(bx, by, cx, cy, qx, qy, rx, ry, true))
        {
            ea = triB;
            eb = triC;
            ec = faceB;
            ed = faceC;
        }
        else if (computeIntersection(bx, by, cx, cy, rx, ry, px, py, true))
        {
            ea = triB;
            eb = triC;
            ec = faceC;
            ed = faceA;
        }
        else if (computeIntersection(cx, cy, ax, ay, px, py, qx, qy, true))
        {
            ea = triC;
            eb = triA;
            ec = faceA;
            ed = faceB;
        }
        else if (computeIntersection(cx, cy, ax, ay, qx, qy, rx, ry, true))
        {
            ea = triC;
            eb = triA;
            ec = faceB;
            ed = faceC;
        }
        else if (computeIntersection(cx, cy, ax, ay, rx, ry, px, py, true))
        {
            ea = triC;
            eb = triA;
            ec = faceC;
            ed = faceA;
        }

        // ea stays -1 unless a crossing pair was found; depth is then interpolated linearly along
        // each edge in screen space, e.g. paramR 0.25 takes three quarters of ea's depth plus a
        // quarter of eb's.
        if (ea != -1)
        {
            // compare the depths of both edges at the crossing point
            if (vertexData[eb + 2 - xoff] * paramR + (1 - paramR) * vertexData[ea + 2 - xoff] >=
             vertexData[ed + 2 - xoff] * paramS + (1 - paramS) * vertexData[ec + 2 - xoff])
            {

                return 0;
            }
            else
            {

                return 1;
            }
        }

        // no edge intersection:
        // find point lying inside another triangle
        ec = -1;
        double ox = 0, oy = 0, oz = 0;
        // Vertices that i also uses (same vertex offset) are excluded, since they read the same
        // depth slot for both triangles; the inside test is strict, so points on i's edges don't
        // count either.
        if (faceA != triA && faceA != triB && faceA != triC &&
         isPointInTriangle(px, py))
        {
            ec = faceA;
            ox = px;
            oy = py;
        }
        else if (faceB != triA && faceB != triB && faceB != triC &&
         isPointInTriangle(qx, qy))
        {
            ec = faceB;
            ox = qx;
            oy = qy;
        }
        else if (faceC != triA && faceC != triB && faceC != triC &&
         isPointInTriangle(rx, ry))
        {
            ec = faceC;
            ox = rx;
            oy = ry;
        }
        if (ec != -1)
        {

            oz = vertexData[ec + 2 - xoff];
            // The line from A through O meets line BC at A + paramR(O - A), so O's depth on i's
            // plane is zA + (zX - zA) / paramR; e.g. paramR 2 puts O midway between A and the
            // crossing.
            if (computeIntersection(ax, ay, ox, oy, bx, by, cx, cy, false))
            {
                double z =
                 vertexData[triC + 2 - xoff] * paramS +
                 vertexData[triB + 2 - xoff] * (1 - paramS);
                double z0 = vertexData[triA + 2 - xoff];
                z = z0 + (z - z0) / paramR;
                if (z > oz)
                {
                    return 0;
                }
                else
                {

                    return 1;
                }
            }
            else
            {
                System.err.println("MesonScene: Something wrong in Secondary alpha sort");
                return -1;
            }
        }
        // find point lying inside another triangle
        ec = -1;
        ox = 0;
        oy = 0;
        oz = 0;
        // edgesCross here tests whether i's vertex lies strictly inside triangle j, mirroring the
        // test above with the roles swapped and the result inverted.
        if (triA != faceA && triA != faceB && triA != faceC &&
         edgesCross(ax, ay, px, py, qx, qy, rx, ry))
        {
            ec = triA;
            ox = ax;
            oy = ay;
        }
        else if (triB != faceA && triB != faceB && triB != faceC &&
         edgesCross(bx, by, px, py, qx, qy, rx, ry))
        {
            ec = triB;
            ox = bx;
            oy = by;
        }
        else if (triC != faceA && triC != faceB && triC != faceC &&
         edgesCross(cx, cy, px, py, qx, qy, rx, ry))
        {
            ec = triC;
            ox = cx;
            oy = cy;
        }
        if (ec != -1)
        {
            oz = vertexData[ec + 2 - xoff];
            if (computeIntersection(px, py, ox, oy, qx, qy, rx, ry, false))
            {
                double z =
                 vertexData[faceC + 2 - xoff] * paramS +
                 vertexData[faceB + 2 - xoff] * (1 - paramS);
                double z0 = vertexData[faceA + 2 - xoff];
                z = z0 + (z - z0) / paramR;
                if (z > oz)
                {
                    return 1;
                }
                else
                {

                    return 0;
                }
            }
            else
            {
                System.err.println("MesonScene: Something wrong in Secondary alpha sort");
                return -1;
            }
        }

        // Neither an edge crossing nor a vertex inside the other triangle was found.
        return -1;
    }

    /**
     * Strict test against the cached triangle i: P is inside only when the signed areas of PAB,
     * PBC and PCA share one sign, so points on an edge, and any point of a degenerate triangle,
     * give false.
     */
    private final boolean isPointInTriangle( double px, double py )
    {
        double Sab = (ax - px) * (by - py) - (ay - py) * (bx - px);
        if (Sab * ((bx - px) * (cy - py) - (by - py) * (cx - px)) <= 0)
        {
            return false;
        }
        if (Sab * ((cx - px) * (ay - py) - (cy - py) * (ax - px)) <= 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Despite its name, the same strict point-in-triangle test as above, for point (ax, ay) and
     * triangle (b, c, d).
     */
    private final boolean edgesCross( double ax, double ay,
     double bx, double by,
     double cx, double cy,
     double dx, double dy )
    {
        double Sab = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        if (Sab * ((cx - ax) * (dy - ay) - (cy - ay) * (dx - ax)) <= 0)
        {
            return false;
        }
        if (Sab * ((dx - ax) * (by - ay) - (dy - ay) * (bx - ax)) <= 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Results of the latest computeIntersection call, read right after it: paramR is the fraction
     * along the first segment and paramS along the second where the two lines meet.
     */
    private double paramR;

    private double paramS;

    private final boolean computeIntersection( double x1, double y1,
     double x2, double y2,
     double x3, double y3,
     double x4, double y4,
     boolean clamp )
    {
        // D is zero for parallel lines, which have no single crossing. With clamp set, a parameter
        // outside 0..1 means the crossing lies off a segment; paramR is overwritten even when the
        // call then fails.
        double D = (x2 - x1) * (y3 - y4) - (x3 - x4) * (y2 - y1);
        if (D == 0)
        {
            return false;
        }
        paramR = ((x3 - x1) * (y3 - y4) - (x3 - x4) * (y3 - y1)) / D;
        if (clamp && (paramR < 0 || paramR > 1))
        {
            return false;
        }
        paramS = ((x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1)) / D;
        if (clamp && (paramS < 0 || paramS > 1))
        {
            return false;
        }
        return true;
    }

    /**
     * Binary search over the non-increasing prefixMax: returns end when even the last position's
     * maximum exceeds key, otherwise the first position whose maximum is key or below. Example:
     * prefixMax [9,9,7,5,5,2], key 6, start 1, end 5 narrows to start 2, end 3 and returns 3.
     */
    private final int searchPrefixMax( int start, int end, float key )
    {
        if (prefixMax[start] < key)
        {
            return start;
        }
        if (prefixMax[end] > key)
        {
            return end;
        }
        while (start < end - 1)
        {
            int pivot = (start + end) / 2;
            if (prefixMax[pivot] > key)
            {
                start = pivot;
            }
            else
            {
                end = pivot;
            }
        }
        return end;
    }

    /**
     * Bits 5-6 of the flag word give the record offset of the vertex to sample; e.g. flags 64 give
     * offset 2, the third vertex, whose depth slot lies two past its x.
     */
    private final float sampleFirstDepth( int i, int j )
    {
        int xoff = depthOffset;
        int zoff = xoff - 2;
        int base = baseIndex;

        int idx = triangleTable[i + ((j >> 5) & 3)];
        return vertexData[base - zoff + idx];
    }

    /**
     * Same lookup using bits 3-4 of the flag word; e.g. flags 8 give offset 1, the second vertex.
     */
    private final float sampleSecondDepth( int i, int j )
    {
        int xoff = depthOffset;
        int zoff = xoff - 2;
        int base = baseIndex;

        int idx = triangleTable[i + ((j >> 3) & 3)];
        return vertexData[base - zoff + idx];
    }
}
