/*
 * Provides one shared logger: getInstance loads a named implementation class by reflection on
 * first use and otherwise falls back to a plain Log. The plain Log prints every message to
 * standard error whatever its level. The static helpers logError, warn and info build their text
 * through Translator and pass it, with a level, to the shared instance's print.
 */
package unnamed;

import java.util.Enumeration;

public class Log {

	/**
	 * The levels are ordered by detail, and isWarnEnabled and isInfoEnabled compare against these
	 * numbers, so the order matters.
	 */
	public static int LEVEL_NONE  = 0;
	public static int LEVEL_ERROR = 1;
	public static int LEVEL_WARN  = 2;
	public static int LEVEL_INFO  = 3;
	public static int LEVEL_DEBUG = 4;
	private int level = LEVEL_ERROR;

	public String tag   = "applog";
	public boolean verbose = false;
	public boolean enabled = true;
	public boolean trace   = true;
	public int maxLength = 250;
	/**
	 * Sized by LEVEL_DEBUG (4), so it holds names for levels 0 to 3 only.
	 */
	public String []levelNames = new String[LEVEL_DEBUG];

	private static Log instance;

	public Log () {
		for (int i = 0; i < LEVEL_DEBUG; i++) {
			// Looks up keys "level0" to "level3" under this class's name, so constructing a Log
			// also creates the Translator.
			levelNames[i] = Translator.getText2 (Log.class, "level" + i);
		}
	}

	private static boolean ready = true;

	public static Log getInstance () {
		try {
			if (instance == null) {
				// If loading fails, instance stays null and the catch below falls through to the
				// fallback.
				instance = (Log)Class.forName ("com.brivorio.diag.LogImpl").newInstance();
			}
		} catch (Throwable e) {
			System.err.println ("Using dumb log instance");
		}
		if (instance != null) {
			return instance;
		} else {
			return getFallbackInstance ();
		}
	}

	/** Creates an implementation-specific Log instance. */
	public static Log createInstance () {
		try {
			// Unlike getInstance, this tries to load even when an instance exists; on failure the
			// previous instance is kept.
			instance = (Log)Class.forName ("com.brivorio.diag.LogImpl").newInstance();
		} catch (Throwable ignore) {
			System.err.println ("Using dumb log instance");
		}
		if (instance != null) {
			return instance;
		} else {
			return getFallbackInstance ();
		}
	}

	/**
	 * Returns any existing instance, which may be the loaded implementation rather than a plain
	 * Log.
	 */
	public static Log getFallbackInstance () {
		if (instance == null) {
			instance = new Log ();
		}
		return instance;
	}

	public static void flushLog () {
		getInstance ().flush ();
	}

	public void flush () {
	}

	public String getLogPath () {
		return null;
	}

	public void setTag (String tag) {
		this.tag = tag;
	}

	public void setVerbose (boolean verbose) {
		this.verbose = verbose;
	}

	public void setTrace (boolean trace) {
		// Besides storing trace, this turns enabled off whatever value is passed.
		enabled    = false;
		this.trace = trace;
	}

	public void setMaxLength (int maxLength) {
		this.maxLength = maxLength;
	}

	public String[] getLevelNames () {
		return levelNames;
	}

	public static boolean isWarnEnabled (int level) {
		// True for levels 2 to 4; for example level 2 gives true and level 1 gives false.
		return (level > LEVEL_ERROR);
	}

	public static boolean isInfoEnabled (int level) {
		return (level > LEVEL_WARN);
	}

	public Enumeration keys () {
		return new Enumeration () {
			public boolean hasMoreElements () { return false; }
			public Object nextElement () { return null; }
		};
	}

	public void print (int level, String message) {
		// The base version ignores level and every setting field.
		System.err.println (message);
	}

	public static void logError (String message) {
		getInstance ().print (LEVEL_ERROR, message);

	}

	public static void logException (Exception e) {
		// The stack trace goes to standard error before the message is logged; a null message is
		// replaced by toString.
		e.printStackTrace ();
		String message = e.getMessage ();
		if (message == null) {
			message = e.toString ();
		}
		logError (message);
	}

	public static void dumpStack() {
		Thread.dumpStack ();
	}

	public static void warn (Class c, String key) {
		getInstance ().print (LEVEL_WARN, Translator.getText2 (c, key));
	}

	public static void warn (Class c, String key, String message) {
		getInstance ().print (LEVEL_WARN, Translator.getText (c, key, message));
	}

	public static void warn (Class c, String key, String message1, String message2) {
		getInstance ().print (LEVEL_WARN, Translator.getText (c, key, message1, message2));
	}

	public static void warn (Class c, String key, Exception e) {
		String message = e.getMessage ();
		if (message == null) message = e.toString ();
		getInstance ().print (LEVEL_WARN, Translator.getText (c, key, message));
	}

	public static void info (Class c, String key) {
		getInstance ().print (LEVEL_INFO, Translator.getText2 (c, key));
	}

	public static void info (Class c, String key, Exception e) {
		// Unlike warn with an exception, this also prints the stack trace.
		e.printStackTrace ();
		String message = e.getMessage ();
		if (message == null) message = e.toString ();
		getInstance ().print (LEVEL_INFO, Translator.getText (c, key, message));
	}
	
	public static void info (Class c, String key, String s) {
		getInstance ().print (LEVEL_INFO, Translator.getText (c, key, s));
	}
}
