package unnamed;

/**
 * A parent in an XML tree: XmlLoader hands it each finished child element's object.
 */
public interface ChildCollector {
	void addChild(Object child);
}
