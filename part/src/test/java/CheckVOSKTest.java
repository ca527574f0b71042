/*
 * Checks the CheckVOSK installer action by running the RunAction example host in a child JVM, with
 * the VOSK environment variable set or removed, and comparing the "VOSK=value" line it prints.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;

public class CheckVOSKTest
{
	/** runs the example host in a child JVM with or without VOSK in its environment */
	private static String run(String vosk) throws Exception
	{
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty("java.class.path"), "com.zerog.ia.api.pub.RunAction", "CheckVOSK", "VOSK");
		// Removing VOSK first keeps the parent's own value out of the child, so the null case
		// really runs without it.
		pb.environment().remove("VOSK");
		if (vosk != null) pb.environment().put("VOSK", vosk);
		Process p = pb.start();
		// The "\\A" delimiter makes the whole output one token.
		String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
		assertEquals(0, p.waitFor());
		return out;
	}

	@Test
	public void installCopiesTheEnvironmentVariable() throws Exception
	{
		assertEquals("VOSK=/opt/vosk-model", run("/opt/vosk-model"));
		assertEquals("VOSK=null", run(null));
	}
}
