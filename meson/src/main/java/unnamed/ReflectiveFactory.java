/*
 * Registers a class under a name as an ObjectFactory, resolving its three-argument constructor
 * once when the factory is built so each create call only has to invoke it.
 */
package unnamed;

import java.lang.reflect.Constructor;

// creates instances through the class's (loader, attributes, parent) constructor
public class ReflectiveFactory implements ObjectFactory
{
    private String name;
    private Class type;

    public Constructor constructor;

    public ReflectiveFactory( String nam, Class cls )
    {
        name = nam;
        type = cls;
        try
        {
            constructor = cls.getDeclaredConstructor(new Class[]{XmlLoader.class,AttributeTable.class,Object.class});
        }
        catch ( Exception e )
        {
            Log.logException(e);
            // A class lacking that exact constructor is logged and rejected with an unchecked
            // exception that carries only the message text.
            throw new RuntimeException(e.toString());
        }
    }

    @Override
    public String toString()
    {
        return "Factory for "+name+": "+type;
    }

    public String getName()
    {
        return name;
    }

    public Object create( XmlLoader loader, AttributeTable attributes, Object parentObj )
    {
        try
        {
            // Any failure, including an exception thrown inside the constructor, is logged and
            // gives null, so callers must check the result.
            return constructor.newInstance(new Object[]{loader,attributes,parentObj});
        }
        catch (Exception e)
        {
            Log.logException(e);
            return null;
        }
    }

}
