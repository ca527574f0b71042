/*
 * String-keyed table of attribute values, fillable from SAX attributes, with typed getters that
 * each return the caller's default when the key is missing or the conversion throws.
 */
package unnamed;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.Attributes;

public class AttributeTable extends Hashtable
{
    public AttributeTable()
    {
    }

    public AttributeTable( Attributes attributes )
    {
        for ( int i = 0; i < attributes.getLength(); i++ )
        {
            // Keys are local names, so two attributes sharing a local name in different namespaces
            // keep only the later value.
            put( attributes.getLocalName(i), attributes.getValue(i) );
        }
    }

    public Object[] toPairArray()
    {
        // Twice as many slots as entries: each key at an even index with its value right after, in
        // the Hashtable's enumeration order rather than insertion order.
        Object[] table = new Object[size() << 1];
        int i = 0;
        for (Enumeration e = keys(); e.hasMoreElements();)
        {
            Object k = e.nextElement();
            table[i] = k;
            table[i+1]=get(k);
            i+=2;
        }
        return table;
    }

    public String getString( String name, String defaultValue )
    {
        Object res = get(name);
        if (res==null) return defaultValue;
        return res.toString();
    }

    public int getInt( String name, int defaultValue )
    {
        Object res = get(name);
        if (res==null) return defaultValue;
        try
        {
            return Integer.parseInt(res.toString());
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public int getHexInt( String name, int defaultValue )
    {
        Object res = get(name);
        if (res==null) return defaultValue;
        try
        {
            // Parsing as a long before the cast lets full 32-bit hex values through; e.g.
            // "FFFFFFFF" gives -1 where Integer.parseInt would throw.
            return ((int) Long.parseLong(res.toString(),16));
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public boolean getBoolean( String name, boolean defaultValue )
    {
        Object res = get(name);
        if (res==null) return defaultValue;
        try
        {
            // A substring test, case-sensitive: "yes" and "1" give true, "True" and "0" give
            // false, and fragments such as "es o" also give true.
            return "true yes on 1".indexOf(res.toString()) != -1;
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public float getFloat( String name, float defaultValue )
    {
        Object res = get(name);
        if (res==null) return defaultValue;
        try
        {
            return Float.valueOf(res.toString()).floatValue();
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public Float getFloatObject( String name, Float defaultValue )
    {
        Object res = get(name);
        if (res==null) return defaultValue;
        try
        {
            return new Float(res.toString());
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public char getChar( String name, char defaultValue )
    {
        Object res = get(name);
        if (res==null) return defaultValue;
        try
        {
            // A value with no characters makes charAt throw, so the default is returned.
            return res.toString().charAt(0);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public Date getDate( String name, Date defaultValue )
    {
        Object res = get(name);
        if (res==null) return defaultValue;
        try
        {
            // Uses the default locale's date-time format; any other layout fails to parse and
            // yields the default.
            return DateFormat.getDateTimeInstance().parse(res.toString());
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public File getFile( String name, File defaultValue )
    {
        Object res = get(name);
        if (res==null) return defaultValue;
        try
        {
            return new File(res.toString());
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public File getFileRelative( String name, File relative, File defaultValue )
    {
        Object res = get(name);
        if (res==null) return defaultValue;
        try
        {
            String path = res.toString();
            // A leading '/' or a drive letter form such as "C:" counts as absolute, anything else
            // resolves against relative; a one-character relative value like "a" throws on
            // charAt(1) and returns the default.
            if (path.charAt(0) == '/' || path.charAt(1) == ':')
                return new File(path);
            else
                return new File(relative, path);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }
}
