/*
 * Holds the highlight shapes drawn over an image: a list of finished shapes plus one draft under
 * construction. It keeps them in step with an RoiCollection, loading on construction and rewriting
 * the whole list after each change a shape accepts. Mouse-style calls go first to the draft, then
 * to each finished shape in list order, and stop at the first shape that reports handling the
 * call. containsPoint answers coverage queries over all shapes, and QuadTreeEncoder uses it when
 * rasterizing.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

import javax.swing.JScrollPane;

public class ShapeModel {
    private ResizableRegion draft;
    private ResizableRegion selected = null;
    /**
     * ResizableRegion objects in drawing and hit-test order.
     */
    private Vector shapes = new Vector();
    private JScrollPane scrollPane;
    private RoiCollection rois;
    /**
     * Used only without a scroll pane, when they are handed to each new shape instead; polygon
     * shapes take them as image width and height.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Shapes are bound to the scroll pane, and any collection given is loaded at once.
     */
    public ShapeModel(JScrollPane view, RoiCollection context) {
        scrollPane = view;
        rois = context;
        if (rois != null) {
            loadFromDocument();
        }
    }

    public ShapeModel(int dx, int dy, RoiCollection meta) {
        scrollPane = null;
        offsetX = dx;
        offsetY = dy;
        rois = meta;
        if (rois != null) {
            loadFromDocument();
        }
    }

    /**
     * Builds one shape per stored element by its type string "rect", "ellipse" or "polygon" and
     * skips any other type. A polygon's stored points are vertex fractions inside its own box;
     * they are copied into the shape before updatePolygon turns them into pixels.
     */
    private final void loadFromDocument() {
        Vector roisets = rois.getRois();
        for (int i = 0; i < roisets.size(); ++i) {
            RoiElement roi = (RoiElement) roisets.elementAt(i);
            if (roi.getType().equals("rect")) {
                if (scrollPane != null) {
                    shapes.addElement(new HighlightRect(scrollPane, roi));
                } else {
                    shapes.addElement(new HighlightRect(offsetX, offsetY, roi));
                }
            }
            if (roi.getType().equals("ellipse")) {
                Ellipse newShape;
                if (scrollPane != null) {
                    newShape = new Ellipse(scrollPane, roi);
                    shapes.addElement(newShape);
                } else {
                    newShape = new Ellipse(offsetX, offsetY, roi);
                    shapes.addElement(newShape);
                }
                // Loaded ellipses are released immediately after being listed.
                newShape.release();
            }
            if (roi.getType().equals("polygon")) {
                PolygonShape newShape;
                if (scrollPane != null) {
                    newShape = new PolygonShape(scrollPane, roi);
                } else {
                    newShape = new PolygonShape(offsetX, offsetY, roi);
                }
                shapes.addElement(newShape);
                Vector points = roi.getPoints();
                int sz = points.size();
                float[] px = new float[sz];
                float[] py = new float[sz];
                for (int j = 0; j < sz; ++j) {
                    PointNode point = (PointNode) points.elementAt(j);
                    px[j] = point.getX();
                    py[j] = point.getY();
                }
                // Both arrays have size sz, so the vertex counts set by the two calls agree.
                newShape.setNormX(px);
                newShape.setNormY(py);
                newShape.updatePolygon();
            }
        }
    }

    /**
     * Replaces the collection's whole list; the draft is written first, so after a reload it
     * becomes the first finished shape.
     */
    public void saveToDocument() {
        if (rois == null) return;
        Vector roisets = new Vector();
        writeShape(roisets, draft);
        for (int i = 0; i < shapes.size(); ++i) {
            writeShape(roisets, (ResizableRegion) shapes.elementAt(i));
        }
        rois.setRois(roisets);
    }

    /**
     * Stores the box as fractions of the shape's image size: left 50 in a 200-pixel-wide image
     * gives x0 0.25. Polygon vertices go in as point children, already relative to the box.
     */
    private final void writeShape(Vector roisets, ResizableRegion shape) {
        if (shape == null) return;
        RoiElement element = new RoiElement(rois);
        int containerWidth = shape.getImageWidth();
        int containerHeight = shape.getImageHeight();
        if (shape instanceof HighlightRect) element.setType("rect");
        else if (shape instanceof Ellipse) element.setType("ellipse");
        else if (shape instanceof PolygonShape) element.setType("polygon");
        element.setX0(((float) shape.left) / ((float) containerWidth));
        element.setY0(((float) shape.top) / ((float) containerHeight));
        element.setWidth(((float) shape.width) / ((float) containerWidth));
        element.setHeight(((float) shape.height) / ((float) containerHeight));
        if (shape instanceof PolygonShape) {
            float[] vx = ((PolygonShape) shape).getNormX();
            float[] vy = ((PolygonShape) shape).getNormY();
            int nVertices = ((PolygonShape) shape).getVertexCount();
            for (int k = 0; k < nVertices; ++k) {
                element.addChild(new PointNode(element, vx[k], vy[k]));
            }
        }
        roisets.addElement(element);
    }

    /**
     * Repaints through the scroll pane, so it needs the interactive constructor.
     */
    public void clear() {
        shapes.removeAllElements();
        draft = null;
        if (rois != null) saveToDocument();
        scrollPane.repaint();
    }

    public boolean isEmpty() {
        return shapes.isEmpty() && draft == null;
    }

    /**
     * Moves any current draft into the finished list before replacing it; startPolygon and
     * startEllipse do the same.
     */
    public void startRectangle() {
        if (draft != null) {
            shapes.addElement(draft);
        }
        draft = new HighlightRect(scrollPane);
    }

    public void startPolygon() {
        if (draft != null) {
            shapes.addElement(draft);
        }
        draft = new PolygonShape(scrollPane);
    }

    public void startEllipse() {
        if (draft != null) {
            shapes.addElement(draft);
        }
        draft = new Ellipse(scrollPane);
    }

    public void deleteSelected() {
        if (selected == null) return;
        if (selected == draft) draft = null;
        else {
            shapes.removeElement(selected);
        }
        if (rois != null) saveToDocument();
        scrollPane.repaint();
    }

    /**
     * Translates by the negative scroll offset so shapes draw in image coordinates, and paints the
     * draft last so it sits on top.
     */
    public void paint(Point sc, Graphics g) {
        g.translate(-sc.x, -sc.y);
        for (int j = 0; j < shapes.size(); ++j) {
            ResizableRegion shape = (ResizableRegion) shapes.elementAt(j);
            shape.drawFrame(g, selected);
        }
        if (draft != null) {
            draft.drawFrame(g, selected);
        }
    }

    public boolean containsPoint(int x, int y) {
        for (int j = 0; j < shapes.size(); ++j) {
            ResizableRegion shape = (ResizableRegion) shapes.elementAt(j);
            if (shape.containsPoint(x, y, 0)) {
                return true;
            }
        }
        if (draft != null && draft.containsPoint(x, y, 0)) {
            return true;
        }
        return false;
    }

    /**
     * Adds the scroll offset to turn view coordinates into image coordinates. Bit value 4 of cc
     * becomes the multi-select flag and cl passes through unchanged. The first shape to accept the
     * press becomes the selection, with the draft tried first.
     */
    public boolean selectAt(Point sc, int x, int y, int cc, int cl) {
        int abs_x = x + sc.x;
        int abs_y = y + sc.y;
        boolean multiSelect = (cc & 4) != 0;
        if (draft != null) {
            if (draft.onMousePress(abs_x, abs_y, multiSelect, cl)) {
                selected = draft;
                return true;
            }
        }
        for (int j = 0; j < shapes.size(); ++j) {
            ResizableRegion shape = ((ResizableRegion) shapes.elementAt(j));
            if (shape.onMousePress(abs_x, abs_y, multiSelect, cl)) {
                selected = shape;
                return true;
            }
        }
        return false;
    }

    /**
     * Offers a release at the image position, and the document is saved once a shape accepts it.
     */
    public boolean clickAt(Point sc, int x, int y) {
        int abs_x = x + sc.x;
        int abs_y = y + sc.y;
        if (draft != null) {
            if (draft.onMouseRelease(abs_x, abs_y)) {
                if (rois != null) saveToDocument();
                return true;
            }
        }
        for (int j = 0; j < shapes.size(); ++j) {
            ResizableRegion shape = ((ResizableRegion) shapes.elementAt(j));
            if (shape.onMouseRelease(abs_x, abs_y)) {
                if (rois != null) saveToDocument();
                return true;
            }
        }
        return false;
    }

    /**
     * Hands cs to onDoubleClick in the same draft-first order and saves once a shape accepts.
     */
    public boolean dragAt(Point sc, int x, int y, int cs) {
        int abs_x = x + sc.x;
        int abs_y = y + sc.y;
        if (draft != null) {
            if (draft.onDoubleClick(abs_x, abs_y, cs)) {
                if (rois != null) saveToDocument();
                return true;
            }
        }
        for (int j = 0; j < shapes.size(); ++j) {
            ResizableRegion shape = ((ResizableRegion) shapes.elementAt(j));
            if (shape.onDoubleClick(abs_x, abs_y, cs)) {
                if (rois != null) saveToDocument();
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the other handlers, it adds no scroll offset and saves nothing.
     */
    public boolean hitsHandle(int x, int y) {
        if (draft != null) {
            if (draft.onMouseDrag(x, y)) {
                return true;
            }
        }
        for (int j = 0; j < shapes.size(); ++j) {
            ResizableRegion shape = ((ResizableRegion) shapes.elementAt(j));
            if (shape.onMouseDrag(x, y)) {
                return true;
            }
        }
        return false;
    }
}
