/*
 * Keeps a polygon outline whose vertices are stored as fractions of the inherited bounding box
 * (left, top, width, height), so moving or resizing the box reshapes the polygon. While the shape
 * is not yet active, addPoint and removeLastPoint build a list of screen points. normalize then
 * derives the box from those points, converts each point to fractions and marks the shape active.
 * updatePolygon maps the fractions back to pixels and rebuilds the Polygon used by drawFrame and
 * containsPoint. Once active, handlePress hit-tests vertex handles to start a drag, toggle a
 * selection, or insert or delete a vertex; dragBy and dropAt then move the chosen vertex and
 * renormalize.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.JScrollPane;

public class PolygonShape extends ResizableRegion {
    /**
     * Fixed capacity shared by all per-vertex arrays; vertex indices must stay below it.
     */
    private final int maxPoints = 4096;
    /**
     * After normalize each entry lies in 0..1, e.g. a vertex on the box's right edge has normX 1.
     */
    private float[] normX = new float[maxPoints]; // normalized vertex positions in
    private float[] normY = new float[maxPoints]; // the rectangle determined by top,left,width,height
    /**
     * Written by addPoint during construction and rewritten from the fractions by updatePolygon
     * and applyOutset.
     */
    private int[] screenX = new int[maxPoints]; // cached screen coordinates from the normals
    private int[] screenY = new int[maxPoints];
    /**
     * Arrays handed to the drawing calls and the Polygon; drawFrame points them at the screen
     * arrays, and so does updatePolygon outside edit mode.
     */
    public int[] xPoints;
    public int[] yPoints;
    public int drawnCount;
    private int vertexCount = 0;
    /**
     * Handles are 2*3+1 = 7 pixels square, and hit-testing accepts presses up to 3 pixels away on
     * each axis.
     */
    private int handleRadius = 3;
    private int selectedIndex;
    private boolean dragging2;
    private Polygon polygon;
    public boolean justCreated = false;
    public boolean editMode = false;
    /**
     * Shifted along with the coordinates when vertices are inserted or removed, so each flag stays
     * with its vertex.
     */
    private boolean[] selected = new boolean[maxPoints];

    public PolygonShape(JScrollPane scroll) {
        super(scroll);
        dragging2 = false;
        active = false;
    }

    public PolygonShape(JScrollPane scroll, RoiElement meta) {
        super(scroll, meta);
        dragging2 = false;
    }

    public PolygonShape(int imageWidth, int imageHeight, RoiElement meta) {
        super(imageWidth, imageHeight, meta);
        dragging2 = false;
    }

    public PolygonShape(JScrollPane scroll, boolean editing2) {
        this(scroll);
        editMode = editing2;
    }

    public Polygon getPolygon() {
        return polygon;
    }

    public float[] getNormX() {
        return normX;
    }

    public float[] getNormY() {
        return normY;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    /**
     * Sets vertexCount to the array's length, and setNormY does the same, so both arrays must be
     * equally long and no longer than maxPoints.
     */
    public void setNormX(float[] v) {
        vertexCount = v.length;
        System.arraycopy(v, 0, normX, 0, vertexCount);
    }

    public void setNormY(float[] v) {
        vertexCount = v.length;
        System.arraycopy(v, 0, normY, 0, vertexCount);
    }

    public void setEditMode(boolean b) {
        editMode = b;
    }

    public boolean getEditMode() {
        return editMode;
    }

    /**
     * Points are accepted only while the shape is under construction; once normalize has made it
     * active, false is returned.
     */
    public boolean addPoint(int x, int y) {
        if (active) return false;
        screenX[vertexCount] = x;
        screenY[vertexCount] = y;
        selected[vertexCount] = false;
        vertexCount++;
        return true;
    }

    public void removeLastPoint() {
        if (vertexCount <= 0 || active) return;
        vertexCount--;
    }

    /**
     * Needs at least one point, since the box starts from vertex 0. Points (10,20), (30,20),
     * (10,60) give left 10, top 20, width 20, height 40, and (30,20) becomes (1.0, 0.0). A zero
     * width or height maps every vertex to 0 on that axis instead of dividing by zero.
     */
    public void normalize() {
        int minX;
        int maxX;
        int minY;
        int maxY;
        minX = screenX[0];
        maxX = screenX[0];
        minY = screenY[0];
        maxY = screenY[0];
        for (int i = 1; i < vertexCount; i++) {
            if (screenX[i] < minX) minX = screenX[i];
            if (screenX[i] > maxX) maxX = screenX[i];
            if (screenY[i] < minY) minY = screenY[i];
            if (screenY[i] > maxY) maxY = screenY[i];
        }
        left = minX;
        top = minY;
        width = maxX - minX;
        height = maxY - minY;
        for (int i = 0; i < vertexCount; i++) {
            normX[i] = width == 0 ? 0f : ((float) (screenX[i] - left)) / ((float) width);
            normY[i] = height == 0 ? 0f : ((float) (screenY[i] - top)) / ((float) height);
        }
        active = true;
        // A shape leaving its editing phase is flagged justCreated, which suppresses handle
        // drawing and press handling.
        if (editing) justCreated = true;
        editing = false;
    }

    /**
     * Reverses normalize, truncating to int: left 10, width 20 and normX 0.5 give 20. In edit mode
     * xPoints and yPoints keep whatever arrays they last held.
     */
    public final void updatePolygon() {
        for (int i = 0; i < vertexCount; ++i) {
            screenX[i] = (int) (left + (normX[i] * width));
            screenY[i] = (int) (top + (normY[i] * height));
        }
        if (!editMode) {
            xPoints = screenX;
            yPoints = screenY;
            drawnCount = vertexCount;
        }
        polygon = new Polygon(xPoints, yPoints, vertexCount);
    }

    @Override
    public final void drawFrame(Graphics g, ResizableRegion selection) {
        xPoints = screenX;
        yPoints = screenY;
        if (active) {
            updatePolygon();
        } else if (editMode) {
        }
        g.setColor(Color.red);
        if (active) {
            g.drawPolygon(xPoints, yPoints, vertexCount);
        } else {
            g.drawPolyline(xPoints, yPoints, vertexCount);
        }
        // Handles appear only after construction is over; in edit mode selected vertices are drawn
        // white, and the colour is then set back to yellow.
        if (!editing && !justCreated) {
            g.setColor(Color.yellow);
            int length = handleRadius * 2 + 1;
            for (int i = 0; i < vertexCount; ++i) {
                if (editMode && selected[i]) g.setColor(Color.white);
                g.drawRect(screenX[i] - handleRadius, screenY[i] - handleRadius, length, length);
                if (editMode && selected[i]) g.setColor(Color.yellow);
            }
        }
        if (active) {
            super.drawFrame(g, selection);
        }
    }

    @Override
    public final void release() {
    }

    @Override
    public boolean containsPoint(float x, float y, float margin) {
        if (polygon == null) return false;
        if (!containsPointWithin(x, y, 0)) return false;
        return polygon.contains((int) x, (int) y);
    }

    /**
     * Maps the fractions onto the box grown by d pixels on every side; d = 0 gives the same pixels
     * as updatePolygon.
     */
    private final void applyOutset(float d) {
        for (int i = 0; i < vertexCount; i++) {
            screenX[i] = (int) (left - d + (normX[i] * (width + 2.0f * d)));
            screenY[i] = (int) (top - d + (normY[i] * (height + 2.0f * d)));
        }
    }

    /**
     * Refreshes screen positions so the hit test matches the current box, then acts on the first
     * vertex, in index order, whose handle contains the press. A double click removes the vertex
     * when ctrlPressed is set, and otherwise inserts a new vertex 2*3+3 = 9 pixels to its right;
     * either way normalize recomputes the box. A single click starts a drag.
     */
    public boolean handlePress(int x, int y, boolean ctrlPressed, int clicks) {
        if (!active) return false;
        if (justCreated) return false;
        applyOutset(0);
        for (int i = 0; i < vertexCount; ++i) {
            if (x < screenX[i] - handleRadius || x > screenX[i] + handleRadius || y < screenY[i] - handleRadius || y > screenY[i] + handleRadius) {
                continue;
            }
            if (editMode) {
                if (ctrlPressed && clicks == 1) {
                    selected[i] = !selected[i];
                }
            }
            if (clicks >= 2) {
                if (ctrlPressed) {
                    // Shifts later vertices down one slot over the removed one, carrying their
                    // selection flags.
                    for (int ip = i; ip < vertexCount - 1; ip++) {
                        screenX[ip] = screenX[ip + 1];
                        screenY[ip] = screenY[ip + 1];
                        selected[ip] = selected[ip + 1];
                    }
                    vertexCount--;
                } else {
                    // Walks backwards so each vertex is moved before its slot is overwritten,
                    // opening slot i+1.
                    for (int ip = vertexCount - 1; ip >= i + 1; ip--) {
                        screenX[ip + 1] = screenX[ip];
                        screenY[ip + 1] = screenY[ip];
                        selected[ip + 1] = selected[ip];
                    }
                    screenX[i + 1] = screenX[i] + (2 * handleRadius) + 3;
                    screenY[i + 1] = screenY[i];
                    selected[i + 1] = false;
                    vertexCount++;
                }
                normalize();
            } else {
                selectedIndex = i;
                dragging2 = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the dragged vertex by a relative offset; renormalizing lets the box follow it.
     */
    public boolean dragBy(int x, int y) {
        if (dragging2) {
            screenX[selectedIndex] += x;
            screenY[selectedIndex] += y;
            normalize();
            return true;
        }
        return false;
    }

    /**
     * Sets the dragged vertex to an absolute position and ends the drag.
     */
    public boolean dropAt(int x, int y) {
        if (!dragging2) return false;
        screenX[selectedIndex] = x;
        screenY[selectedIndex] = y;
        normalize();
        dragging2 = false;
        return true;
    }
}
