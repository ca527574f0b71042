/*
 * One region of interest read from a roi XML element: its type, origin, size and, for polygons, a
 * list of PointNode children. The loader constructor reads the attributes and registers the point
 * factory so nested points reach addChild, and writeTo emits the attributes rounded to four
 * decimals followed by the points.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class RoiElement implements ChildCollector, XmlWritable {
    public String getType() { return type; }
    public void setType(String v) { type = v; }

    public float getX0() { return x0; }
    public void setX0(float v) { x0 = v; }

    public float getY0() { return y0; }
    public void setY0(float v) { y0 = v; }

    public float getWidth() { return width; }
    public void setWidth(float v) { width = v; }

    public float getHeight() { return height; }
    public void setHeight(float v) { height = v; }

    public Vector getPoints() { return points; }

    public XmlWritable parent = null;
    public String type;
    public float x0 = 0;
    public float y0 = 0;
    public float width = 0;
    public float height = 0;
    public Vector points = new Vector();

    public RoiElement(XmlLoader ldr, AttributeTable attrs, Object p) {
        parent = (XmlWritable)p;
        type = attrs.getString("type", type);
        x0 = attrs.getFloat("x0", x0);
        y0 = attrs.getFloat("y0", y0);
        width = attrs.getFloat("width", width);
        height = attrs.getFloat("height", height);
        // Registering the point factory here lets nested point elements be built and handed to
        // addChild.
        ldr.registerFactory(this, PointNode.pointDescriptor());
    }

    public RoiElement(Object p) {
        parent = (XmlWritable)p;
    }

    public void reset() {
    }

    public void writeTo(XmlWriter out) throws IOException {
        out.writeStartTag("roi",
                            new Object[] { "type", type,
                            "x0", new Float(roundCoordinate(x0)),
                            "y0", new Float(roundCoordinate(y0)),
                            "width", new Float(roundCoordinate(width)),
                            "height", new Float(roundCoordinate(height)) });
        out.writeVector(points);
        out.writeEndTag();
    }

    public void addChild(Object c) {
        // Only a polygon ROI keeps PointNode children; any other child or type is reported and
        // dropped. type must be set, or equals throws.
        if (type.equals("polygon") && c instanceof PointNode) {
            points.addElement(c);
        } else
            Validator.reportUnexpectedChild("roi", c);
    }

    /**
     * Truncates toward zero at four decimals: 1.23456 becomes 12345.6, then 12345, then 1.2345,
     * and -1.23456 becomes -1.2345.
     */
    public static float roundCoordinate(float c) { return ((int)(c*10000) / 10000f); }

    public static ObjectFactory roiDescriptor() {
        return new ReflectiveFactory("roi", RoiElement.class);
    }
}
