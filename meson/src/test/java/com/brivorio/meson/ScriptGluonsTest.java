/*
 * Loads script text into a Blackboard carrying the String and Dictionary gluons, then reads back
 * the globals the script assigned and checks them. Each test builds its own board through board(),
 * so no globals carry over between tests.
 */
package com.brivorio.meson;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brivorio.meson.dictionary.DictionaryGluon;
import com.brivorio.meson.string.StringGluon;

/** the String and Dictionary gluons run through script text on a real Blackboard **/
public class ScriptGluonsTest
{
	/**
	 * Both gluons are initialised before anything is loaded, so the scripts can call String.* and
	 * Dictionary.* functions.
	 */
	static Blackboard board() throws MesonException
	{
		Blackboard bb = new Blackboard();
		new StringGluon().init(bb);
		new DictionaryGluon().init(bb);
		return bb;
	}

	@Test
	public void stringFunctions() throws Exception
	{
		Blackboard bb = board();
		// Worked cases: "l+" first matches "hello" at index 2; "%2+%1" swaps the two groups,
		// giving "b+a"; "a,b,," splits into two items; "%10" takes the tenth list item "j"; end -1
		// counts back from the end, so mid of "abcdef" is "bcde".
		bb.load("t", "T.find = String.find(^s=\"hello\", ^re=\"l+\")\n"
			+ "T.replace = String.replace(^s=\"a-b\", ^re=\"(\\\\w)-(\\\\w)\", ^with=\"%2+%1\")\n"
			+ "T.split = String.split(^s=\"a,b,,\", ^re=\",\")\n"
			+ "T.subst = String.subst(^s=\"%1/%10\", ^list=[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\",\"g\",\"h\",\"i\",\"j\"])\n"
			+ "T.upper = String.upper(\"ab\"); T.matches = String.matches(^s=\"abc\", ^re=\"b\")\n"
			+ "T.mid = String.mid(^s=\"abcdef\", ^start=1, ^end=-1)\n"
			+ "T.from = String.findFrom(^s=\"hello\", ^re=\"l+\", ^start=-3)");
		assertSame("2", bb.getGlobal("T.find", String.class));
		assertSame("b+a", bb.getGlobal("T.replace", String.class));
		FastVector split = (FastVector) bb.getGlobal("T.split", FastVector.class);
		assertSame("b", split.get(1));
		assertEquals(2, split.size());
		assertSame("a/j", bb.getGlobal("T.subst", String.class));
		assertSame("AB", bb.getGlobal("T.upper", String.class));
		assertSame("false", bb.getGlobal("T.matches", String.class));
		assertSame("bcde", bb.getGlobal("T.mid", String.class));
		// a negative start searches from the beginning
		assertSame("2", bb.getGlobal("T.from", String.class));
	}

	@Test
	public void dictionaryFunctions() throws Exception
	{
		Blackboard bb = board();
		// foreach runs the block once per entry with #key and #value set, so #sum reaches 1 + 2 =
		// 3 and T.keys collects two keys.
		bb.load("t", "#d = Dictionary.newDictionary()\n"
			+ "Dictionary.put(^dict=#d, ^key=\"a\", ^value=1); Dictionary.put(^dict=#d, ^key=\"b\", ^value=2)\n"
			+ "#sum = 0\n"
			+ "Dictionary.foreach(^dict=#d, ^do={\n #sum = #sum + #value\n T.keys = T.keys + [#key]\n})\n"
			+ "T.sum = #sum; T.b = Dictionary.get(^dict=#d, ^key=\"b\")\n"
			+ "Dictionary.delete(^dict=#d, ^key=\"a\")\n"
			+ "T.hasA = Dictionary.contains(^dict=#d, ^key=\"a\"); T.size = Dictionary.size(^dict=#d)");
		assertEquals(3.0, bb.getGlobal("T.sum", Double.class));
		assertEquals(2, ((FastVector) bb.getGlobal("T.keys", FastVector.class)).size());
		assertSame("2", bb.getGlobal("T.b", String.class));
		assertSame("false", bb.getGlobal("T.hasA", String.class));
		assertEquals(1.0, bb.getGlobal("T.size", Double.class));
	}
}
