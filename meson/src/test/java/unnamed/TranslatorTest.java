/*
 * Tests message translation. A Validator warning goes through Log and Translator to standard error
 * with its arguments filled in. A missing key prints a notice and the key itself, while format
 * returns null for it. {[A|B]} markup picks its text by platform from a test table loaded for
 * locale zz.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.Locale;

import org.junit.Test;

public class TranslatorTest
{
	/**
	 * Runs r with System.err redirected into an autoflushing buffer and returns what was printed.
	 * The original stream is restored in finally even if r throws.
	 */
	static String stderrOf(Runnable r)
	{
		PrintStream saved = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			System.setErr(saved);
		}
		return buf.toString();
	}

	/** The XML job's warning: Validator -> Log -> the shipped table, with {0} and {1} filled. */
	@Test
	public void validatorWarningIsTranslatedWithItsArguments()
	{
		String err = stderrOf(() -> Validator.reportUnexpectedChild("roi", "point"));
		assertTrue(err, err.endsWith("Unexpected child in roi: point" + System.lineSeparator()));
		assertEquals("WARNING", Log.getInstance().getLevelNames()[Log.LEVEL_WARN]);
	}

	@Test
	public void missingKeyGivesTheKeyOrNull()
	{
		String err = stderrOf(() -> Log.warn(Validator.class, "noSuchKey", "x"));
		assertTrue(err, err.contains("Translation table missing entry for unnamed.Validator.noSuchKey"));
		assertTrue(err, err.endsWith("unnamed.Validator.noSuchKey" + System.lineSeparator()));
		// With true as the last argument, format returns null for a missing key instead of the
		// key.
		assertNull(Translator.getInstance().format(Validator.class, "noSuchKey", null, true));
	}

	/** {[A|B]} keeps A, or B on a Mac; read from a test table whose parent is the shipped one. */
	@Test
	public void platformMarkupKeepsThisSystemsText() throws Exception
	{
		Locale saved = Locale.getDefault();
		// Locale zz selects the test table; the default locale is restored in finally.
		Locale.setDefault(new Locale("zz"));
		try {
			// The private constructor is called through reflection so a new Translator reads its
			// tables for the changed locale.
			Constructor<Translator> c = Translator.class.getDeclaredConstructor();
			c.setAccessible(true);
			Translator t = c.newInstance();
			assertEquals(Translator.isMac ? "Press Cmd+S to save" : "Press Ctrl+S to save",
					t.getText(null, "saveHint", new String[] { "S" }));
			assertEquals("File not found", t.getText(null, "missingFileErrorTitle"));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
