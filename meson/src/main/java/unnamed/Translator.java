/*
 * Looks up message templates by key, usually prefixed with a class name, and fills in their
 * markup. Keys come from a properties file when the "browser" system property is non-empty, and
 * from a resource bundle named after this class otherwise. The static getText helpers share one
 * lazily created instance and pass their arguments to format. A missing key prints a warning and a
 * stack dump and yields the full key itself.
 */
package unnamed;

import java.io.InputStream;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Properties;
import java.util.ResourceBundle;

public class Translator {

	/**
	 * Read once when the class loads; it picks which side of the {[a|b]} markup format keeps.
	 */
	public static final boolean isMac = System.getProperty("os.name").startsWith("Mac");
	
	private ResourceBundle bundle;
	private Properties properties;

	public static String defaultPrefix = "";

	/**
	 * Only one source is set by the constructor. A missing key gives null from the properties but
	 * an exception from the bundle, so callers catch exceptions to treat both as null.
	 */
	private final String lookup (String key) {
		if (bundle == null) {
			return properties.getProperty (key);
		} else {
			return bundle.getString (key);
		}
	}

	private static Translator instance;

	public static Translator getInstance () {
		if (instance == null) {
			instance = new Translator ();
		}
		return instance;
	}

	private Translator () {
		if (!"".equals (System.getProperty ("browser", ""))) {
			// If loading the file fails, the trace is printed and the constructor falls through to
			// the bundle.
			try (InputStream is = this.getClass().getResourceAsStream ("Translator.properties")) {
				properties = new Properties ();
				properties.load (is);
				return;
			} catch (Exception e) {
				e.printStackTrace ();
			}
		}
		bundle = ResourceBundle.getBundle (getClass ().getName ());
	}

	private final String resolveKey (Class c, String key, boolean toleratemissing) {
		String v = null;
		if (c != null) {
			// For example, Log.class with key "level0" becomes "unnamed.Log.level0".
			key = c.getName () + '.' + key;
		}
		try {
			v = lookup (key);
		} catch (Exception e) {
		}

		if (v == null) {
			if (toleratemissing) {
				v = null;
			} else {
				System.err.println ("Translation table missing entry for " + key);
				Thread.dumpStack ();
				// Returning the key still gives callers text to display.
				v = key;
			}
		}
		return v;
	}

	public String getText (Class c, String k) {
		return getText (c, k, (String[])null);
	}

	public String getText (Class c, String k, String args[]) {
		return format (c, k, args, false);
	}

	//format localstring
	public String format (Class c, String k, String args[], boolean toleratemissing) {
		StringBuffer buffer = new StringBuffer();
		
		String v = resolveKey (c, k, toleratemissing);
		// Null comes back only when toleratemissing is set.
		if (v == null) {
			return null;
		}
		if (v.equals ("")) {
			return "";
		}
		StringCharacterIterator it = new StringCharacterIterator (v);
		for (char ch = it.first(); ch != CharacterIterator.DONE; ch=it.next()) {
			// "{n}" with a single digit n is replaced by args[n]. "{[a|b]}" keeps b on Mac and a
			// elsewhere. For example, "Press {[Ctrl|Cmd]}+{0}" with args {"S"} gives "Press
			// Ctrl+S" off Mac.
			if (ch == '{') {
				ch = it.next ();
				if (ch == '[') {//platform markup, if mac, use text after |, otherwise, before
					if(isMac){
						do{
							// Skips the text before '|'; if '}' comes first, nothing is appended.
							ch = it.next();
						}while(ch!='|' && ch!='}' && ch!=CharacterIterator.DONE);
						if(ch=='|'){
							do{
								ch = it.next();
								if(ch!=']' && ch!='}'){
									buffer.append(ch);
								}
							}while(ch!='}' && ch!=CharacterIterator.DONE);
						}
					}else{
						boolean hidding=false;
						do{
							ch = it.next();
							if(ch=='|'){
								hidding=true;
							}
							if(!hidding && ch!=']' && ch!='}'){
								buffer.append(ch);
							}
						}while(ch!='}' && ch!=CharacterIterator.DONE);
					}
					continue;
				}
				char e = it.next ();
				// Only a single digit is read, so indexes above 9 never match.
				int i = (int)(ch) - (int)('0');
				if (args != null && i >= 0 && i <= (args.length-1)  && e == '}') {
					//working with argument
					buffer.append (args[i]);
				} else {
					// An unmatched sequence such as "{x}", or "{5}" with two args, is copied back
					// as it stands.
					buffer.append('{').append(ch).append(e);
				}
			} else {
				buffer.append (ch);
			}
		}
		return buffer.toString ();
	}

	/**
	 * Uses the same prefixing as resolveKey but prints no warning.
	 */
	public boolean hasKey (Class c, String k) {
		String v = null;
		if (c != null) k = c.getName () + '.' + k;
		try {
			v = lookup (k);
		} catch (Exception ignore) {
		}
		return v != null;
	}

	public static String getText2 (Class c, String k) {
		// Null args leave any "{0}" in the text as it stands.
		return getInstance ().getText (c, k);
	}

	public static String getText (Class c, String k, String a) {
		return getInstance ().getText (c, k, new String[] {a});
	}

	public static String getText (Class c, String k, String a, String b) {
		return getInstance ().getText (c, k, new String[] {a, b});
	}

	public static String getText (Class c, String k, String a, String b, String C) {
		return getInstance ().getText (c, k, new String[] {a, b, C});
	}

	public static String getText (Class c, String k, String a, String b, String C, String d) {
		return getInstance ().getText (c, k, new String[] {a, b, C, d});
	}

	public static String getText(Class c,String k,String a,String b,String C,String d,String e){
		return getInstance ().getText (c, k, new String[] {a,b,C,d,e});
	}
	
}
