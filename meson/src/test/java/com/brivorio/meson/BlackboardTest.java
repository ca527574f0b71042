/*
 * Exercises the script blackboard. Globals stored under dotted names are converted to the
 * requested type on read, and a string pair reaches the same global as the joined string. Class
 * functions run on instances, with a subclass instance counting as one of its parent. List
 * elements are evaluated later on demand, queued assignments are applied by doTick, and load
 * errors name the source and line.
 */
package com.brivorio.meson;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/** the rules the gluons and the player rest on **/
public class BlackboardTest
{
	@Test
	public void valuesAreCoercedOnRead() throws Exception
	{
		Blackboard bb = new Blackboard();
		bb.setGlobal("A.n", Double.valueOf(3));
		bb.setGlobal("A.f", Double.valueOf(2.5));
		bb.setGlobal("A.s", new String("12"));
		bb.setGlobal("A.q", Float.valueOf(0.5f));
		bb.load("t", "A.color = 4278190080; A.flag = true; A.sym = _OPEN");
		assertSame("3", bb.getGlobal("A.n", String.class));
		assertSame("2.5", bb.getGlobal("A.f", String.class));
		// assertSame needs the very object of the literal, so even the value stored from new
		// String("12") reads back as the literal's object.
		assertSame("12", bb.getGlobal("A.s", String.class));
		assertEquals(12.0, bb.getGlobal("A.s", Double.class));
		assertEquals(0.5, bb.getGlobal("A.q", Double.class));
		// 4278190080 is too large for an int; reading it as Integer yields its low 32 bits,
		// 0xFF000000.
		assertEquals(0xFF000000, bb.getGlobal("A.color", Integer.class));
		assertSame("true", bb.getGlobal("A.flag", String.class));
		// With a null type the symbol comes back as a String.
		assertSame("_OPEN", bb.getGlobal("A.sym", null));
		// Unset names read as "" for String or null, 0.0 for Double and an empty FastVector for a
		// list.
		assertSame("", bb.getGlobal("A.unset", String.class));
		assertSame("", bb.getGlobal("A.unset", null));
		assertEquals(0.0, bb.getGlobal("A.unset", Double.class));
		assertEquals(0, ((FastVector) bb.getGlobal("A.unset", FastVector.class)).size());
		// A number asked for as a FastHashtable gives null.
		assertNull(bb.getGlobal("A.n", FastHashtable.class));
		// Assigning "" removes the global.
		bb.setGlobal("A.n", "");
		assertFalse(bb.globalExists("A.n"));
	}

	@Test
	public void stringPairAndEqualStringReachOneGlobal()
	{
		Blackboard bb = new Blackboard();
		bb.setGlobal(bb.newStringPair("Image.logo", ".x"), Double.valueOf(4));
		assertEquals(4.0, bb.getGlobal("Image.logo.x", Double.class));
		bb.setGlobal("Image.logo.y", "a");
		assertSame("a", bb.getGlobal(bb.newStringPair("Image.", "logo.y"), String.class));
	}

	@Test
	public void invokeRunsTheClassFunctionForAnInstance()
	{
		Blackboard bb = new Blackboard();
		bb.load("t", "Data.Class.fileAdded = { #self.fileList = #self.fileList + [#arg]; #self }\nnew Data.Model");
		// invoke returns the function's last expression, here #self, the name of the instance.
		assertSame("Data.Model", bb.invoke("Data.Model.fileAdded", "a.jpg"));
		bb.invoke(bb.newStringPair("Data.Model", ".fileAdded"), "b.jpg");
		assertEquals("[a.jpg, b.jpg]", bb.getGlobal("Data.Model.fileList", FastVector.class).toString());
		// Calling a function the class does not define returns "".
		assertSame("", bb.invoke("Data.Model.repaint", ""));
	}

	@Test
	public void anInstanceOfASubclassIsOneOfItsParentToo()
	{
		Blackboard bb = new Blackboard();
		// B.b runs A's constructor and then B's, so n goes 1, then 1 * 10 = 10; f is inherited and
		// gives 11, and 10 != 1 makes T.ne true.
		bb.load("t", "A.Class.new = { #self.n = 1 }\nA.Class.f = { #self.n + 1 }\nB.Class.parent = \"A\"\n"
			+ "B.Class.new = { #self.n = #self.n * 10 }\nnew A.a\nnew B.b\nT.f = B.b.f()\nT.ne = B.b.n != A.a.n");
		assertEquals("[A.a, B.b]", bb.getInstances("A").toString());
		assertEquals("[B.b]", bb.getInstances("B").toString());
		assertEquals(10.0, bb.getGlobal("B.b.n", Double.class));
		assertEquals(11.0, bb.getGlobal("T.f", Double.class));
		assertSame("true", bb.getGlobal("T.ne", String.class));
	}

	@Test
	public void deferredListElementsAreEvaluatedByJava() throws Exception
	{
		Blackboard bb = new Blackboard();
		bb.load("t", "Image.b.x = 1; Anim.a.goal = [Image.b.x + 5, 2]; #v = [Image.b.x + 5]");
		bb.setGlobal("Image.b.x", Double.valueOf(10));
		FastVector goal = (FastVector) bb.getGlobal("Anim.a.goal", FastVector.class);
		// The list keeps Image.b.x + 5 unevaluated, so with x set to 10 afterwards it yields 15.0;
		// the Class array gives one target type per element.
		assertEquals("[15.0, 2]", bb.evaluate(goal, new Class[] {Double.class, String.class}).toString());
		assertEquals(15.0, bb.evaluate(goal.get(0), Double.class));
	}

	@Test
	public void queuedAssignmentsAppearAtTheTickThatRunsTickFunctions()
	{
		Blackboard bb = new Blackboard();
		bb.load("t", "Meson.tick.count = { Meson.ticks = Meson.ticks + 1 }");
		bb.queueAssignment("Movie.m.state", "true");
		bb.queueAssignments(new Object[] {bb.newStringPair("Display.P", ".press"), "true"});
		// Queued values stay invisible until the next doTick.
		assertSame("", bb.getGlobal("Movie.m.state", String.class));
		bb.doTick();
		assertSame("true", bb.getGlobal("Movie.m.state", String.class));
		assertSame("true", bb.getGlobal("Display.P.press", String.class));
		bb.doTick();
		// Each doTick runs the tick function once, counting from unset 0 to 2.
		assertEquals(2.0, bb.getGlobal("Meson.ticks", Double.class));
	}

	@Test
	public void newMakesAnInstanceAndRunsItsClassConstructor()
	{
		Blackboard bb = new Blackboard();
		bb.load("README", "Image.Class.new = { #self.width = 100; #self.area = #self.width * #self.height }\n"
			+ "Image.logo.height = 20\nnew Image.logo\n"
			+ "Image.Class.describe = { String.upper(#self + \" is \" + #self.area) }\n");
		assertEquals("[Image.logo]", bb.getInstances("Image").toString());
		// height was set before new, so the constructor computes 100 * 20 = 2000.
		assertEquals(2000.0, bb.getGlobal("Image.logo.area", Double.class));
		assertEquals(0, bb.getInstances("Scene").size());
	}

	@Test
	public void errorsNameTheSourceLine()
	{
		Blackboard bb = new Blackboard();
		assertEquals("t:3: unexpected ]", loadError(bb, "X.a = 1\nX.b = (2 +\n]"));
		assertEquals("t:1: unknown function Foo.bar", loadError(bb, "X.c = Foo.bar(3)"));
		// The string form of load does not throw: lines before the bad one take effect and lines
		// after it do not, so X.f stays unset.
		bb.load("t", "X.d = 1\nX.e = Foo.bar(3)\nX.f = 2");
		assertEquals(1.0, bb.getGlobal("X.d", Double.class));
		assertSame("", bb.getGlobal("X.f", String.class));
	}

	private static String loadError(Blackboard bb, String text)
	{
		try
		{
			// The stream form of load reports a script error as an IOException whose cause is the
			// MesonException that carries the message.
			bb.load("t", new ByteArrayInputStream(text.getBytes()));
			return null;
		}
		catch (IOException e)
		{
			return ((MesonException) e.getCause()).getMessage();
		}
	}
}
