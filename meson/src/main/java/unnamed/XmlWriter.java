package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Convenience class for serializing objects as XML data files.
 */
public class XmlWriter extends PrintWriter {

	public static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public static final String DC_NS = "http://purl.org/dc/elements/1.1/";

	/**
	 * Stack of open tag elements.
	 */
	public Stack openTags;

	/**
	 * Stack of HashTable objects, each mapping namespaces onto prefixes.
	 */
	public Stack namespaceStack;

	/**
	 * Current mapping between namespace and prefix
	 */
	public Hashtable namespaces;

	/**
	 * Incrementally produced prefix number.
	 */
	public int prefixCounter;

	/**
	 * Prefixes are numbered - {prefix}{number}
	 */
	public String defaultPrefix;

	/**
	 * Optional context value
	 */
	public Object context;

	/**
	 * Flag telling writers to escape non-ASCII values as XML character entities.
	 */
	public boolean escapeNonAscii = false;

	/**
	 * A convenience method.
	 */
	public XmlWriter(OutputStream output) throws UnsupportedEncodingException {
		this(output, true, null);
	}

	/**
	 * @param defaultPrefix Defaults to "ns" if null
	 */
	public XmlWriter(OutputStream output, boolean writeHeader, String defaultPrefix)
		throws UnsupportedEncodingException {
		super(new OutputStreamWriter(output, XmlLoader.ENCODING));
		openTags = new Stack();
		namespaceStack = new Stack();
		namespaces = new Hashtable();
		prefixCounter = 0;

		this.defaultPrefix = defaultPrefix == null ? "ns" : defaultPrefix;
		if (writeHeader) {
			// The declaration names UTF-8 to match the stream encoding; serialize builds its
			// writer without this header.
			println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		}
	}

	public boolean isEscapeNonAscii() {
		return escapeNonAscii;
	}

	public XmlWriter setEscapeNonAscii(boolean v) {
		escapeNonAscii = v;
		return this;
	}

	public void setContext(Object context) {
		this.context = context;
	}

	public Object getContext() {
		return context;
	}

	/**
	 * Write an object that implements XmlWritable.
	 * Returns without writing anything if the specified object is null.
	 */
	public void writeObject(XmlWritable object) throws IOException {
		if (object != null) {
			object.writeTo(this);
		}
	}

	/**
	 * Serializes a vector of XmlWritable; other elements are printed as text.
	 */
	public void writeVector(Vector vector) throws IOException {
		Object el;
		Enumeration e = vector.elements();
		while (e.hasMoreElements()) {
			el = e.nextElement();
			if (el instanceof XmlWritable) {
				((XmlWritable) el).writeTo(this);
			} else {
				// Non-writable elements are printed as their toString text without any escaping.
				print(el.toString());
			}
		}
	}

	/**
	 * Ordered serialization of HashTable endocing the key and value attributes.
	 */
	public void writeEmptyElements(
		Hashtable hash,
		String element,
		String keyName,
		String valName)
		throws IOException {
		Vector vec = new Vector(hash.size());
		Enumeration e = hash.keys();
		String key;

		// Manual ordering
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();

			// Simple insertion sort
			int i, max;
			// Scanning continues while the key sorts before the element at i, so the keys end up
			// in descending order. Example: "a", "c", "b" are written as "c", "b", "a".
			for (i = 0, max = vec.size();
				i < max && key.compareTo((String) vec.elementAt(i)) < 0;
				i++)
				;
			vec.insertElementAt(key, i);
		}

		// Write the sorted elements
		e = vec.elements();
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			String value = (String) hash.get(key);
			// Keys with a null value are skipped.
			if (value != null)
				writeEmptyElement(element, new Object[] { keyName, key, valName, value });
		}
	}

	/**
	* Serialzation of empty XML elements.
	*
	* @param  element  markup element name
	* @param  attributes List of attribute name value pairs
	*/
	public void writeEmptyElement(String element, Object[] attributes) throws IOException {
		indent();

		print("<");
		print(element);
		// an xmlns attribute holds for this element alone
		Hashtable outer = namespaces;
		writeAttributes(attributes, false);
		namespaces = outer;
		println("/>");
	}

	public void writeEmptyElementEscaped(String element, Object[] attributes) throws IOException {
		indent();
		print("<");
		print(element);
		// an xmlns attribute holds for this element alone
		Hashtable outer = namespaces;
		writeAttributes(attributes, true);
		namespaces = outer;
		println("/>");
	}

	/**
	 * Signle line comment serialization.
	 * NOTE: the comment string is not escaped before writing
	 */
	public void writeComment(String comment) throws IOException {
		indent();
		print("<!-- ");
		print(comment);
		println(" -->");
	}

	/**
	 * Mulitline comment serialization.
	 * NOTE: each comment text line is not escaped before writing
	 */
	public void writeMultilineComment(String[] lines) throws IOException {
		indent();
		println("<!-- ");
		// The placeholder entry indents the comment lines one level deeper than the comment
		// markers; it is popped before the closing marker.
		openTags.push("comment");

		for (int i = 0; i < lines.length; i++) {
			indent();
			println(lines[i]);
		}

		openTags.pop();

		indent();
		println(" -->");
	}

	public void writeStartTag(String element, Object[] attributes) throws IOException {
		openElement(null, element, attributes, null, true);
	}

	public void writeNamespacedStartTag(String namespaceUri, String element, Object[] attributes)
		throws IOException {
		openElement(namespaceUri, element, attributes, null, true);
	}

	public void writeStartTagWithNamespaces(
		String namespaceUri,
		String element,
		Object[] attributes,
		String[] includedNs)
		throws IOException {
		openElement(namespaceUri, element, attributes, includedNs, true);
	}

	private final void openElement(
		String namespaceUri,
		String element,
		Object[] attributes,
		String[] includedNs,
		boolean indent)
		throws IOException {
		indent();
		// The mapping in force before this element is saved here and restored by closeElement.
		// Every openElement therefore needs a matching close.
		namespaceStack.push(namespaces);

		String prefix = null;
		boolean isNew = false;
		if (namespaceUri != null && namespaceUri.length() > 0) {
			prefix = getPrefix(namespaceUri, false);
			isNew = (prefix == null);

			if (isNew) {
				// Overwrite the namespaces hashtable for this element only
				namespaces = (Hashtable) namespaces.clone();
				prefix = getPrefix(namespaceUri, true);
			}
			// An empty prefix comes from a URI registered through a plain xmlns attribute; such
			// elements are written unprefixed.
			if (prefix.length() > 0) {
				element = prefix + ":" + element;
			}
		}

		print('<');
		print(element);
		if (isNew) {
			print(" xmlns:");
			print(prefix);
			print("=\"");
			print(namespaceUri);
			print('"');
		}

		if (includedNs != null) {
			for (int i = 0; i < includedNs.length; i++) {
				String ns = includedNs[i];
				// Namespaces that already have a prefix are not declared again. The mapping is
				// cloned at most once per element.
				if (getPrefix(ns, false) == null) {
					if (!isNew) {
						namespaces = (Hashtable) namespaces.clone();
						isNew = true;
					}
					String prefix2 = getPrefix(ns, true);
					print(" xmlns:");
					print(prefix2);
					print("=\"");
					print(ns);
					print('"');
				}
			}
		}
		writeAttributes(attributes, false);
		print(">");

		if (indent) {
			println();
		}
		openTags.push(element);
	}

	public String getPrefix(String namespaceUri, boolean autoCreate) {
		if (namespaceUri == null || namespaceUri.length() == 0) {
			return null;
		}
		String prefix = (String) namespaces.get(namespaceUri);
		if (prefix == null && autoCreate) {
			if (RDF_NS.equals(namespaceUri)) {
				prefix = "rdf";
			} else if (DC_NS.equals(namespaceUri)) {
				prefix = "dc";
			} else {
				// The counter is pre-incremented and never decremented, so prefixes run ns1, ns2,
				// and so on. Numbers are not reused after a scope closes.
				prefix = defaultPrefix + ++prefixCounter;
			}
			namespaces.put(namespaceUri, prefix);
		}
		return prefix;
	}

	/**
	 * Attribute serialization subroutine -
	 * quotes, ampersands and less-than signs are escaped,
	 * and characters above 127 too if escapeNonAscii is set.
	 */
	private final void writeAttributes(Object[] attributes, boolean escapeNonAscii)
		throws IOException {
		if (attributes == null) {
			return;
		}
		if (attributes != null) {
			// Attributes must be a flat array of name/value pairs, so an odd length is rejected. A
			// pair whose name or value is null is skipped.
			if (0 != (attributes.length & 1)) {
				throw new RuntimeException("Expecting flat array of name/value pairs");
			}
			for (int i = 0, max = attributes.length; i < max; i += 2) {
				if (attributes[i] != null && attributes[i + 1] != null) {
					String name = attributes[i].toString();
					String value = attributes[i + 1].toString();
					if (name.equals("xmlns")) {
						// Maps the URI to the empty prefix, so later elements in that namespace
						// within this element are written unprefixed.
						namespaces = (Hashtable) namespaces.clone();
						namespaces.put(value, "");
					}

					StringBuffer buffer = new StringBuffer();
					buffer.append('"');
					if (value.length() > 0) {
						StringCharacterIterator i2 = new StringCharacterIterator(value);
						for (char c = i2.first(); c != CharacterIterator.DONE; c = i2.next()) {
							if (c == '"') {
								buffer.append("&quot;");
							} else if (c == '&') {
								buffer.append("&amp;");
							} else if (c == '<') {
								buffer.append("&lt;");
							} else if (escapeNonAscii && c > 127) {
								// Writes a decimal character reference; for example, 'é' (233)
								// becomes "&#233;".
								buffer.append("&#" + ((int) c) + ";");
							} else {
								buffer.append(c);
							}
						}
					}
					buffer.append('"');
					String escaped = buffer.toString();
					print(" " + name + "=" + escaped);
				}
			}
		}
	}

	/**
	 * Serialization of a closing XML tag.
	 */
	public void writeEndTag() throws IOException {
		closeElement(true);
	}

	/**
	 * Low level close.
	 */
	private final void closeElement(boolean indent) throws IOException {
		String element = (String) openTags.pop();
		// Restores the mapping saved by the matching openElement, dropping any prefixes declared
		// inside the element.
		namespaces = (Hashtable) namespaceStack.pop();
		if (indent) {
			indent();
		}
		println("</" + element + ">");
	}

	public void writeElement(String element, Object[] attributes, String value) throws IOException {
		writeNamespacedElement(null, element, attributes, value);
	}

	public void writeNamespacedElement(
		String namespaceUri,
		String element,
		Object[] attributes,
		String value)
		throws IOException {
		// No indentation or newline here, so the value stays on the same line as its tags.
		openElement(namespaceUri, element, attributes, null, false);
		writeCdata(value, false);
		closeElement(false);
	}

	/**
	 * Serialization of general CDATA character data.
	 * Replaces intances of ]]> which terminates a CDATA section with
	 * ] ]>
	 */
	public void writeCdata(String cdata) throws IOException {
		writeCdata(cdata, true);
	}

	public void writeCdata(String cdata, boolean indent) throws IOException {
		if (cdata == null) {
			return;
		}
		if (indent) {
			indent();
		}
		int index;
		while ((index = cdata.indexOf("]]>")) >= 0) {
			// Splits the first "]" from the rest of each "]]>". Example: "a]]>b" becomes "a] ]>b".
			// Each pass removes one occurrence, so the loop ends.
			cdata = cdata.substring(0, index + 1) + " " + cdata.substring(index + 1);
		}

		print("<![CDATA[" + cdata + "]]>");

		if (indent) {
			println("");
		}
	}

	public void writeCdataChars(char[] value) throws IOException {
		writeCdata(new String(value));
	}

	public void writeCdataChars(char[] value, boolean indent) throws IOException {
		writeCdata(new String(value), indent);
	}

	private final void indent() throws IOException {
		// Two spaces per open tag.
		for (int i = 0, max = openTags.size(); i < max; i++) {
			print("  ");
		}
	}

	/**
	 * Returns the object serialized to a character string, or null.
	 */
	public static String toXml(XmlWritable object) {
		return serialize(object, null, false);
	}

	/**
	 * Returns the serialized vector.
	 * Elements that are not XmlWritable are written as their toString() text.
	 */
	public static String toXml(Vector vector) {
		return serialize(vector, null, false);
	}

	/**
	 * @param escapeNonAscii Value passed to the writer's escapeNonAscii flag
	 */
	public static String toXml(XmlWritable object, boolean escapeNonAscii) {
		return serialize(object, null, escapeNonAscii);
	}

	/**
	 * @param context Optional context object set on the writer
	 */
	public static String toXml(XmlWritable object, Object context) {
		return serialize(object, context, false);
	}

	public static String serialize(Object object, Object context, boolean escapeNonAscii) {
		try {
			if (object == null) {
				return null;
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
			XmlWriter writer = new XmlWriter(output, false, null);
			writer.setEscapeNonAscii(escapeNonAscii);
			if (context != null) {
				writer.setContext(context);
			}
			if (object instanceof Vector) {
				writer.writeVector((Vector) object);
			} else {
				writer.writeObject((XmlWritable) object);
			}
			// Closing flushes the buffered writer; without this the byte array could be
			// incomplete.
			writer.close();
			return output.toString(XmlLoader.ENCODING);
		} catch (IOException _x) {
			_x.printStackTrace();
			return null;
		}
	}
}
