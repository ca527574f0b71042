package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX based XML loader -
 * dynamically constructs objects from an XML source
 * using factories registered per element name.
 */
public class XmlLoader {

	/**
	 *  Text encoding to use for reading files
	 */
	public static final String ENCODING = "UTF8";

	/**
	 *  XML reader
	 */
	public XMLReader reader;

	/**
	 *  InputStream connected to an XML source file
	 */
	public InputStream input;

	/**
	 *  A 'most toplevel' object
	 */
	public Object data;

	/**
	 *  The object created from the most recently loaded element
	 */
	public Object result;

	/**
	 * Registered factories keyed by the name each factory reports; a later factory with the same
	 * name replaces the earlier one.
	 */
	private Hashtable factories;
	/**
	 * One entry per open element, plus an optional collector at the bottom; null marks an element
	 * that had no factory.
	 */
	private Stack stack;
	private String namespaceUri;
	private String elementName;

	/**
	 * Creates a loader with the specified input stream and preconfigured SAX reader
	 */
	public XmlLoader(InputStream input, XMLReader reader, ChildCollector collector) {
		factories = new Hashtable();
		stack = new Stack();
		namespaceUri = "";
		elementName = "";

		this.input = input;
		this.reader = reader;
		if (collector != null) {
			// The collector sits below the root element, so it becomes the root's parent and
			// collects the root object when it closes.
			stack.push(collector);
		}

		// Set sax handlers
		reader.setContentHandler(new ElementHandler());
		reader.setErrorHandler(new SaxErrorHandler(System.err));
	}

	/**
	 * Creates a loader with the specified input stream and a default configured SAX reader
	 */
	public XmlLoader(InputStream input)
		throws SAXException, IOException, ParserConfigurationException {
		this(input, createReader(), null);
	}

	/**
	 * Creates a default-configured SAX reader to actually do the parsing tasks.
	 */
	public static final XMLReader createReader()
		throws SAXException, IOException, ParserConfigurationException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(true);
		// External entities and DTDs are not loaded
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newSAXParser().getXMLReader();
	}

	/**
	 * A "most toplevel" object
	 */
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * A "most toplevel" object
	 */
	public Object getData() {
		return data;
	}

	/**
	 * Does the actual parse, returns the most recently created object.
	 */
	public Object parse() throws IOException, SAXException {
		InputSource source = new InputSource(input);
		// Set on the source, this encoding takes precedence over any encoding the document
		// declares.
		source.setEncoding(ENCODING);
		reader.parse(source);
		return result;
	}

	/**
	 * Specifies a factory instance for instantiating element objects dynamically.
	 * The factory is registered under its name.
	 */
	public void registerFactory(ChildCollector collector, ObjectFactory factory) {
		String name = factory.getName();
		factories.put(name, factory);
	}

	/**
	 * A SAX error handler
	 */
	private static class SaxErrorHandler implements ErrorHandler {
		private PrintStream stream;

		public SaxErrorHandler(PrintStream stream) {
			this.stream = stream;
		}

		private final String formatMessage(SAXParseException x) {
			String uri = x.getSystemId();
			if (uri == null) {
				uri = "null";
			}
			return "URI=" + uri + " Line=" + x.getLineNumber() + ": " + x.getMessage();
		}

		public void warning(SAXParseException x) throws SAXException {
			stream.println("Warning: " + formatMessage(x));
		}

		/**
		 * Recoverable errors are thrown just like fatal ones, so any error aborts the parse; only
		 * warnings are printed and parsing goes on.
		 */
		public void error(SAXParseException x) throws SAXException {
			String buffer = "Error: " + formatMessage(x);
			throw new SAXException(buffer);
		}

		public void fatalError(SAXParseException x) throws SAXException {
			String buffer = "Fatal Error: " + formatMessage(x);
			throw new SAXException(buffer);
		}

	}

	/**
	 * SAX handler which delegates element creation to registered factories.
	 */
	private class ElementHandler extends DefaultHandler {

		public void startElement(
			String namespaceUri,
			String name,
			String fullName,
			Attributes attributes)
			throws SAXException {
			setNamespaceUri(XmlLoader.this, namespaceUri);
			setElementName(XmlLoader.this, name);

			try {
				// Lookup order is the local element name, then the namespace URI (one factory for
				// a whole namespace), then the "*" fallback.
				ObjectFactory factory = (ObjectFactory) getFactories(XmlLoader.this).get(name);
				if (factory == null && namespaceUri != null) {
					factory = (ObjectFactory) getFactories(XmlLoader.this).get(namespaceUri);
				}
				if (factory == null) {
					factory = (ObjectFactory) getFactories(XmlLoader.this).get("*");
				}
				if (factory == null) {
					Log.logError("Skipping element " + name + " for lack of a factory");
					// Null is still pushed so endElement's pop stays paired with this push.
					// Children of a skipped element then see a null parent and are not collected.
					getStack(XmlLoader.this).push(null);
				} else {
					Object parent = null;
					if (!getStack(XmlLoader.this).empty()) {
						parent = getStack(XmlLoader.this).peek();
					}
					getStack(XmlLoader.this).push(
						factory.create(
							XmlLoader.this,
							new AttributeTable(attributes),
							parent));
				}
			} catch (RuntimeException x) {
				// Printed here, then rethrown so the parse stops.
				x.printStackTrace();
				throw x;
			}
		}

		public void endElement(String namespaceUri, String name, String fullName)
			throws SAXException {
			try {
				// Every startElement pushed exactly one entry, so this pop removes the entry for
				// the element being closed.
				Object subject = getStack(XmlLoader.this).pop();
				if (subject != null && !getStack(XmlLoader.this).empty()) {
					Object parent = getStack(XmlLoader.this).peek();
					// Only a parent that is a ChildCollector receives the finished child; other
					// parents get nothing.
					if (parent instanceof ChildCollector) {
						((ChildCollector) parent).addChild(subject);
					}
				}
				// Set even when the subject is null, so parse returns null if the last element
				// closed had no factory.
				result = subject;
			} catch (RuntimeException x) {
				x.printStackTrace();
				throw x;
			}
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			Object parent = null;
			if (!getStack(XmlLoader.this).empty()) {
				parent = getStack(XmlLoader.this).peek();
			}
			// Text may arrive in several chunks per element. Text inside a skipped element is
			// dropped because the top entry is null.
			if (parent != null && parent instanceof CharacterSink) {
				((CharacterSink) parent).characters(ch, start, length);
			}
		}
	}

	/**
	 * SAX element namespace URI
	 */
	public String getNamespaceUri() {
		return namespaceUri;
	}

	/**
	 * SAX element name
	 */
	public String getElementName() {
		return elementName;
	}

	/**
	 * Sets the namespace URI of the current element
	 */
	public static String setNamespaceUri(XmlLoader loader, String namespaceUri) {
		loader.namespaceUri = namespaceUri;
		return namespaceUri;
	}

	/**
	 * Sets the name of the current element
	 */
	public static String setElementName(XmlLoader loader, String elementName) {
		loader.elementName = elementName;
		return elementName;
	}

	/**
	 * Registered factories keyed by name
	 */
	public static Hashtable getFactories(XmlLoader loader) {
		return loader.factories;
	}

	/**
	 * For walking the element tree
	 */
	public static Stack getStack(XmlLoader loader) {
		return loader.stack;
	}
}
