package unnamed;

import java.io.IOException;

/**
 * An object that serializes itself directly into XML, without adding
 * any unnecessary top element.
 *
 * @see  XmlWriter
 */
public interface XmlWritable {

	/**
	 * This instruction requests the object to serialze itself to the given writer.
	 *
	 * @param  writer  Current {@link XmlWriter}.
	 */
	public void writeTo(XmlWriter writer) throws IOException;

	/*
	 * Any internal state of the implementing object should be reset when this method is called.
	 */
	public void reset();
}
