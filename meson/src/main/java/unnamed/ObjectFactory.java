/*
 * Named factories building objects from a loader, attributes and parent.
 */
package unnamed;

public interface ObjectFactory
{
    String getName();

    Object create( XmlLoader loader, AttributeTable attribs, Object parentObj );
}
