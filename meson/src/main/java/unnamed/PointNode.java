/*
 * A single x,y float coordinate, read from the attributes of a point XML element or built
 * directly, and written back as an empty point element with coordinates rounded by
 * RoiElement.roundCoordinate. It accepts no children and passes reset to its parent.
 */
package unnamed;

import java.io.IOException;

public class PointNode implements ChildCollector, XmlWritable {
    public XmlWritable parent = null;
    public float x = 0f;
    public float y = 0f;

    public PointNode(XmlLoader ldr, AttributeTable attrs, Object p) {
        // p must be an XmlWritable or null, otherwise the cast throws ClassCastException.
        parent = (XmlWritable)p;
        x = attrs.getFloat("x", x);
        y = attrs.getFloat("y", y);
    }

    public PointNode(Object p, float x, float y) { parent = (XmlWritable)p; this.x = x; this.y = y; }

    public float getX() { return x; }

    public float getY() { return y; }

    public void reset() { parent.reset(); }

    public void writeTo(XmlWriter out) throws IOException {
        out.writeEmptyElement("point",
                            new Object[] { "x", new Float(RoiElement.roundCoordinate(x)),
                            "y", new Float(RoiElement.roundCoordinate(y)) });
    }

    public void addChild(Object c) { Validator.reportUnexpectedChild("point", c); }

    public static ObjectFactory pointDescriptor() {
        return new ReflectiveFactory("point", PointNode.class);
    }
}
