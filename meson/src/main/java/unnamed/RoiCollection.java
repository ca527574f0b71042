/*
 * Holds RoiElement children of a rois XML element, registering the roi factory with the loader so
 * nested roi elements are built and added through addChild. Other children are reported and
 * dropped, and the collection is written back only when it is not empty.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

// Holds a collection of ROIs.
public class RoiCollection implements ChildCollector, XmlWritable {
	public XmlWritable parent = null;
	
	public Vector getRois() {
		return rois;
	}
	

	public void setRois(Vector rois) {
		this.rois = rois;
	}
	public Vector rois = new Vector();
	public RoiCollection(XmlLoader ldr, AttributeTable atts, Object p)
	{
		parent = (XmlWritable) p;
		ldr.registerFactory(this, RoiElement.roiDescriptor());
	}
	public RoiCollection(Object p) {
		parent = (XmlWritable) p;
	}
	
	public void reset() {
	}

	public void writeTo(XmlWriter out) throws IOException {
		// With no ROIs, nothing is written, not even an empty rois element.
		if (rois.size()>0) {
			out.writeStartTag("rois", new Object[0]);
			out.writeVector(rois);
			out.writeEndTag();
		}
	}

	public void addChild(Object c) {
		if (c instanceof RoiElement)
			rois.addElement(c);
		else
			Validator.reportUnexpectedChild("rois", c);
	}
	public static ObjectFactory roisDescriptor() {
		return new ReflectiveFactory("rois", RoiCollection.class);
	}

}
