package com.brivorio.meson;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
The script interpreter: holds all state as dotted global names, runs script text and dispatches script
calls to the gluons. Every method synchronizes on the Blackboard itself, which callers also use as the
big lock. The language is described in README.md, "Script language".
*/

public class Blackboard
{
	public static final Class BYTE_ARRAY_CLASS = byte[].class;

	/** number of doTick calls so far **/
	public static int tickerCount;

	/** smoothed duration of a tick, in microseconds **/
	public double tickTime;

	/** smoothed ticks per second **/
	public double frameRate;

	private static final String TICK_PREFIX = "Meson.tick.";

	private final HashMap<String, Object> globals = new HashMap<String, Object>(4096);
	private final HashMap<String, Handler> handlers = new HashMap<String, Handler>();
	private final HashMap<String, FastVector> instances = new HashMap<String, FastVector>();
	private final FastVector tickers = new FastVector(8, 8);
	private final FastVector queue = new FastVector(64, 64);
	private final ThreadLocal<HashMap<String, Object>> frames = new ThreadLocal<HashMap<String, Object>>();
	private final ReentrantLock supplementalLock = new ReentrantLock();
	private long lastTick;

	/** a name registered by a gluon, with the very String it was registered as **/
	private static final class Handler
	{
		final String id;
		final Gluon gluon;

		Handler(String id, Gluon gluon)
		{
			this.id = id;
			this.gluon = gluon;
		}
	}

	/** exponential running average: 0.9 of the old average, 0.1 of the sample **/
	public static double mix(double average, double sample)
	{
		return 0.9 * average + 0.1 * sample;
	}

	public synchronized long getTimeMicros()
	{
		return Console.quantized ? Console.frameMicros : System.nanoTime() / 1000;
	}

	// ---------------------------------------------------------------- values

	/** a value as stored: Strings interned, null the empty string **/
	private static Object store(Object value)
	{
		if (value == null) return "";
		return value instanceof String ? ((String) value).intern() : value;
	}

	/** a number as text, integral values without ".0" **/
	private static String format(double d)
	{
		if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d).intern();
		return Double.toString(d).intern();
	}

	private static String text(Object v)
	{
		if (v instanceof String) return ((String) v).intern();
		if (v instanceof Number) return format(((Number) v).doubleValue());
		return String.valueOf(v).intern();
	}

	private static Double number(Object v)
	{
		if (v instanceof Double) return (Double) v;
		if (v instanceof Number) return Double.valueOf(((Number) v).doubleValue());
		if (v instanceof String)
		{
			try
			{
				return Double.valueOf(((String) v).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return Double.valueOf(0);
	}

	/** the value read as the given class; see README.md, "Script language" **/
	private static Object coerce(Object v, Class type)
	{
		v = store(v);
		if (type == null) return v;
		if (type == String.class) return text(v);
		if (type == Double.class) return number(v);
		if (type == Integer.class)
		{
			if (v instanceof Integer) return v;
			if (v instanceof Number || (v instanceof String && v != ""))
				return Integer.valueOf((int) number(v).longValue());
			return null;
		}
		if (type == FastVector.class && v == "") return new FastVector(0, 8);
		return type.isInstance(v) ? v : null;
	}

	// ---------------------------------------------------------------- globals

	public synchronized Object getGlobal(String key, Class type)
	{
		return coerce(globals.get(key), type);
	}

	public synchronized Object getGlobal(StringPair key, Class type)
	{
		return coerce(globals.get(key.toString()), type);
	}

	/** key is a String or a StringPair; the empty string unsets the global **/
	public synchronized void setGlobal(Object key, Object value)
	{
		String name = key.toString().intern();
		value = store(value);
		if (value == "")
		{
			globals.remove(name);
			return;
		}
		if (globals.put(name, value) == null && name.startsWith(TICK_PREFIX) && tickers.indexOf(name) == -1)
			tickers.add(name);
	}

	public synchronized void setGlobals(Object[] keyValuePairs)
	{
		setGlobals(keyValuePairs, keyValuePairs.length);
	}

	/** slotCount counts array slots, two per pair **/
	public synchronized void setGlobals(Object[] keyValuePairs, int slotCount)
	{
		for (int i = 0; i + 1 < slotCount; i += 2) setGlobal(keyValuePairs[i], keyValuePairs[i + 1]);
	}

	/** the same as setGlobal: every write is direct **/
	public synchronized void setGlobalDirect(String key, Object value)
	{
		setGlobal(key, value);
	}

	/** true when the global holds a value other than the empty string **/
	public synchronized boolean globalExists(String key)
	{
		return globals.containsKey(key);
	}

	/** for other threads: the assignment is made by the next doTick **/
	public synchronized void queueAssignment(String key, Object value)
	{
		queue.add(key);
		queue.add(value);
	}

	public synchronized void queueAssignments(Object[] keyValuePairs)
	{
		for (int i = 0; i < keyValuePairs.length; i++) queue.add(keyValuePairs[i]);
	}

	public synchronized StringPair newStringPair(String prefix, String suffix)
	{
		return new StringPair(prefix, suffix);
	}

	// ---------------------------------------------------------------- locals and calls

	private HashMap<String, Object> frame()
	{
		HashMap<String, Object> f = frames.get();
		if (f == null)
		{
			f = new HashMap<String, Object>();
			frames.set(f);
		}
		return f;
	}

	public synchronized Object getLocal(String name, Class type)
	{
		return coerce(frame().get(name), type);
	}

	public synchronized void setLocal(String name, Object value)
	{
		frame().put(name, store(value));
	}

	/** runs a function from Java with the local arg; errors are printed, undefined names give "" **/
	public synchronized Object invoke(String function, Object arg)
	{
		HashMap<String, Object> f = new HashMap<String, Object>();
		f.put("arg", store(arg));
		try
		{
			return call(function, f, null);
		}
		catch (MesonException e)
		{
			report(e);
			return "";
		}
	}

	public synchronized Object invoke(StringPair function, Object arg)
	{
		return invoke(function.toString(), arg);
	}

	/** runs a deferred list element or a block in the current frame, then reads the result as type **/
	public synchronized Object evaluate(Object expression, Class type) throws MesonException
	{
		if (expression instanceof Node) expression = run((Node) expression);
		return coerce(expression, type);
	}

	/** a new list whose element i is element i evaluated as types[i] **/
	public synchronized FastVector evaluate(FastVector expressions, Class[] types) throws MesonException
	{
		FastVector values = new FastVector(expressions.size(), 8);
		for (int i = 0; i < expressions.size(); i++)
			values.add(evaluate(expressions.get(i), i < types.length ? types[i] : null));
		return values;
	}

	public synchronized void registerFunctionHandlers(String[] names, Gluon handler) throws MesonException
	{
		for (int i = 0; i < names.length; i++) handlers.put(names[i], new Handler(names[i].intern(), handler));
	}

	/**
	Calls a function with its arguments in frame f: a block stored under the name (or, for an instance
	A.B.f, under A.Class.f or the Class.f of a class that A is a kind of) runs in f with self set; a
	gluon's built-in runs in the caller's frame, into which the arguments go, or in f when called from
	Java. at is the calling node, null from Java.
	*/
	private Object call(String name, HashMap<String, Object> f, Node at) throws MesonException
	{
		Object fn = globals.get(name);
		int last = name.lastIndexOf('.');
		if (!isBlock(fn) && !handlers.containsKey(name) && name.indexOf('.') < last)
		{
			for (String c = name.substring(0, name.indexOf('.')); !isBlock(fn) && c != ""; c = parent(c))
				fn = globals.get(c + ".Class" + name.substring(last));
		}
		if (isBlock(fn)) return callBlock((Node) fn, last < 0 ? "" : name.substring(0, last).intern(), f);
		Handler h = handlers.get(name);
		if (h == null)
		{
			if (at == null) return "";
			throw at.error("unknown function " + name);
		}
		HashMap<String, Object> caller = frames.get();
		if (at != null) frame().putAll(f);
		else frames.set(f);
		try
		{
			return internList(store(h.gluon.builtIn(this, h.id)));
		}
		catch (Exception e)
		{
			String where = at == null ? "" : at.source + ":" + at.line + ": ";
			throw new MesonException(where + name + ": " + (e instanceof MesonException ? e.getMessage() : e.toString()), e);
		}
		finally
		{
			if (at == null) frames.set(caller);
		}
	}

	/** runs a block in the new frame f, with the local self **/
	private Object callBlock(Node fn, String self, HashMap<String, Object> f) throws MesonException
	{
		f.put("self", self);
		HashMap<String, Object> caller = frames.get();
		frames.set(f);
		try
		{
			return run(fn);
		}
		finally
		{
			frames.set(caller);
		}
	}

	/** the class a class is a kind of (its global Class.parent), or "" **/
	private String parent(String className)
	{
		return text(store(globals.get(className + ".Class.parent")));
	}

	/** a built-in's list, copied with its Strings interned when one is not, as every String handed out is **/
	private static Object internList(Object v)
	{
		if (!(v instanceof FastVector)) return v;
		FastVector list = (FastVector) v;
		for (int i = 0; i < list.size(); i++)
		{
			Object e = list.get(i);
			if (e instanceof String && e != ((String) e).intern())
			{
				FastVector interned = new FastVector(list.size(), 8);
				for (int j = 0; j < list.size(); j++) interned.add(store(list.get(j)));
				return interned;
			}
		}
		return list;
	}

	private static boolean isBlock(Object v)
	{
		return v instanceof Node && ((Node) v).kind == Node.BLOCK;
	}

	private static void report(MesonException e)
	{
		System.err.println("Meson script error: " + e.getMessage());
	}

	// ---------------------------------------------------------------- script text

	/** runs the script's top-level statements; an error is thrown as the cause of an IOException **/
	public synchronized void load(String sourceName, InputStream in) throws IOException
	{
		if (in == null) throw new IOException("no script " + sourceName);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		try
		{
			loadText(sourceName, bytes.toString("UTF-8"));
		}
		catch (MesonException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/** runs the script's top-level statements; an error is printed **/
	public synchronized void load(String sourceName, String text)
	{
		try
		{
			loadText(sourceName, text);
		}
		catch (MesonException e)
		{
			report(e);
		}
	}

	private void loadText(String sourceName, String text) throws MesonException
	{
		Node program = new Parser(sourceName, text).program();
		HashMap<String, Object> caller = frames.get();
		frames.set(new HashMap<String, Object>());
		try
		{
			run(program);
		}
		finally
		{
			frames.set(caller);
		}
	}

	// ---------------------------------------------------------------- instances

	/** the names of the instances of a class, made by "new Class.id"; a copy, never null **/
	public synchronized FastVector getInstances(String className)
	{
		FastVector names = instances.get(className);
		FastVector copy = new FastVector(names == null ? 0 : names.size(), 8);
		for (int i = 0; names != null && i < names.size(); i++) copy.add(names.get(i));
		return copy;
	}

	/** an instance of its class and of each class that one is a kind of; their Class.new run from the first parent on **/
	private Object newInstance(String name) throws MesonException
	{
		FastVector classes = new FastVector(4, 4);
		for (String c = name.substring(0, name.indexOf('.')); c != "" && classes.indexOf(c) == -1; c = parent(c))
		{
			classes.add(c);
			FastVector names = instances.get(c);
			if (names == null) instances.put(c, names = new FastVector(8, 8));
			if (names.indexOf(name) == -1) names.add(name);
		}
		for (int i = classes.size() - 1; i >= 0; i--)
		{
			Object fn = globals.get(classes.get(i) + ".Class.new");
			if (isBlock(fn)) callBlock((Node) fn, name, new HashMap<String, Object>());
		}
		return name;
	}

	// ---------------------------------------------------------------- threads and time

	/** nothing in the player ends a Blackboard, so it never dies; not synchronized, as render threads ask while a tick holds the lock **/
	public boolean isDead()
	{
		return false;
	}

	/**
	One frame tick: applies the queued assignments, sets Meson.frameStep (ticks of 1/60 s since the last
	tick) and Meson.frameRate, and runs the functions stored under Meson.tick.*.
	*/
	public synchronized void doTick()
	{
		for (int i = 0; i + 1 < queue.size(); i += 2) setGlobal(queue.get(i), queue.get(i + 1));
		queue.clear();
		long start = System.nanoTime() / 1000;
		if (lastTick != 0)
		{
			double rate = 1e6 / Math.max(1, start - lastTick);
			frameRate = frameRate == 0 ? rate : mix(frameRate, rate);
		}
		setGlobal("Meson.frameStep", Double.valueOf(lastTick == 0 ? 1 : (start - lastTick) * 60 / 1e6));
		setGlobal("Meson.frameRate", Double.valueOf(frameRate));
		lastTick = start;
		tickerCount++;
		for (int i = 0; i < tickers.size(); i++)
		{
			String name = (String) tickers.get(i);
			if (!isBlock(globals.get(name))) continue;
			try
			{
				call(name, new HashMap<String, Object>(), null);
			}
			catch (MesonException e)
			{
				report(e);
			}
		}
		tickTime = mix(tickTime, System.nanoTime() / 1000 - start);
	}

	/** a second lock, apart from the Blackboard's own; not synchronized, so a wait for it holds no other lock **/
	public void acquireSupplementalLock()
	{
		supplementalLock.lock();
	}

	public void releaseSupplementalLock()
	{
		supplementalLock.unlock();
	}

	/**
	Runs the method on the AWT event thread, directly when already on it. Elsewhere the Blackboard's
	lock is let go while waiting, so the method may use the Blackboard.
	*/
	public synchronized void invokeAWT(final Method method, final Object target, final Object[] args) throws Exception
	{
		final Object[] done = new Object[2];
		Runnable task = new Runnable()
		{
			public void run()
			{
				Throwable failure = null;
				try
				{
					method.invoke(target, args);
				}
				catch (InvocationTargetException e)
				{
					failure = e.getCause();
				}
				catch (Throwable e)
				{
					failure = e;
				}
				synchronized (Blackboard.this)
				{
					done[0] = Boolean.TRUE;
					done[1] = failure;
					Blackboard.this.notifyAll();
				}
			}
		};
		if (EventQueue.isDispatchThread()) task.run();
		else EventQueue.invokeLater(task);
		while (done[0] == null) wait();
		if (done[1] instanceof Exception) throw (Exception) done[1];
		if (done[1] instanceof Error) throw (Error) done[1];
	}

	/** an offscreen ARGB image, null when a side is not positive **/
	public synchronized Image createImage(int width, int height)
	{
		return width > 0 && height > 0 ? new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB) : null;
	}

	// ---------------------------------------------------------------- the interpreter

	/** a piece of parsed script; a BLOCK node is also the script's function value **/
	static final class Node
	{
		static final int CONST = 0, GLOBAL = 1, LOCAL = 2, CALL = 3, LIST = 4, BLOCK = 5, BINARY = 6,
			ASSIGN = 7, NEW = 8, IF = 9;

		final int kind;
		final String source;
		final int line;
		Object value;           // CONST: the value; GLOBAL, LOCAL: the name; BINARY: the operator
		String suffix;          // LOCAL: ".rest" when the node names the global <local>.rest
		Node a, b, c;           // CALL: a callee; BINARY, ASSIGN: a, b; IF: a condition, b then, c else
		Node[] list;            // CALL: arguments; LIST: elements; BLOCK: statements
		String[] names;         // CALL: argument names, null for one positional argument

		Node(int kind, String source, int line)
		{
			this.kind = kind;
			this.source = source;
			this.line = line;
		}

		MesonException error(String message)
		{
			return new MesonException(source + ":" + line + ": " + message);
		}

		public String toString()
		{
			return kind == BLOCK ? "{...}" : "<expression " + source + ":" + line + ">";
		}
	}

	/** runs a block's statements in the current frame, or evaluates an expression **/
	private Object run(Node n) throws MesonException
	{
		if (n.kind != Node.BLOCK) return eval(n, false);
		Object value = "";
		for (int i = 0; i < n.list.length; i++) value = eval(n.list[i], false);
		return value;
	}

	/** the global name a GLOBAL node or a LOCAL node with a suffix stands for **/
	private String globalName(Node n)
	{
		if (n.kind == Node.GLOBAL) return (String) n.value;
		return (text(frame().get(n.value)) + n.suffix).intern();
	}

	/** deferred: the list literal is assigned to a global, so its non-constant elements stay expressions **/
	private Object eval(Node n, boolean deferred) throws MesonException
	{
		switch (n.kind)
		{
		case Node.CONST:
			return n.value;
		case Node.GLOBAL:
			return store(globals.get(n.value));
		case Node.LOCAL:
			if (n.suffix != null) return store(globals.get(globalName(n)));
			return store(frame().get(n.value));
		case Node.BLOCK:
			return n;
		case Node.LIST:
			FastVector list = new FastVector(n.list.length, 8);
			for (int i = 0; i < n.list.length; i++)
			{
				Node e = n.list[i];
				list.add(deferred && e.kind != Node.CONST && e.kind != Node.LIST ? e : eval(e, deferred));
			}
			return list;
		case Node.CALL:
			HashMap<String, Object> args = new HashMap<String, Object>();
			if (n.names == null) args.put("arg", n.list.length == 0 ? "" : eval(n.list[0], false));
			else for (int i = 0; i < n.names.length; i++) args.put(n.names[i], eval(n.list[i], false));
			return call(globalName(n.a), args, n);
		case Node.ASSIGN:
			Object value = eval(n.b, n.a.kind == Node.GLOBAL || n.a.suffix != null);
			if (n.a.kind == Node.LOCAL && n.a.suffix == null) frame().put((String) n.a.value, value);
			else setGlobal(globalName(n.a), value);
			return value;
		case Node.NEW:
			return newInstance((String) n.value);
		case Node.IF:
			if (eval(n.a, false) == "true") return run(n.b);
			return n.c == null ? "" : n.c.kind == Node.IF ? eval(n.c, false) : run(n.c);
		default:
			return binary((String) n.value, eval(n.a, false), eval(n.b, false));
		}
	}

	private static Object binary(String op, Object a, Object b)
	{
		if (op == "+")
		{
			if (a instanceof FastVector || b instanceof FastVector)
			{
				FastVector joined = new FastVector(8, 8);
				addAll(joined, a);
				addAll(joined, b);
				return joined;
			}
			if ((!(a instanceof Number) && a != "") || (!(b instanceof Number) && b != ""))
				return (text(a) + text(b)).intern();
			if (a == "" && b == "") return "";
		}
		if (op == "==" || op == "!=")
		{
			boolean same = a == b || (a instanceof Number && b instanceof Number ? number(a).doubleValue() == number(b).doubleValue()
				: isText(a) && isText(b) ? text(a) == text(b) : a.equals(b));
			return same == (op == "==") ? "true" : "false";
		}
		double x = number(a).doubleValue();
		double y = number(b).doubleValue();
		switch (op.charAt(0))
		{
		case '+': return Double.valueOf(x + y);
		case '-': return Double.valueOf(x - y);
		case '*': return Double.valueOf(x * y);
		case '/': return Double.valueOf(x / y);
		}
		boolean result = op == "<" ? x < y : op == ">" ? x > y : op == "<=" ? x <= y : x >= y;
		return result ? "true" : "false";
	}

	private static boolean isText(Object v)
	{
		return v instanceof String || v instanceof Number;
	}

	/** a list adds its elements, "" nothing, any other value itself **/
	private static void addAll(FastVector to, Object v)
	{
		if (v instanceof FastVector)
			for (int i = 0; i < ((FastVector) v).size(); i++) to.add(((FastVector) v).get(i));
		else if (v != "") to.add(v);
	}

	/** turns script text into a BLOCK node of its top-level statements **/
	private static final class Parser
	{
		private static final int END = 0, NUMBER = 1, STRING = 2, NAME = 3, LOCAL = 4, PUNCT = 5, NEWLINE = 6;

		private final String source;
		private final ArrayList<Object[]> tokens = new ArrayList<Object[]>();   // kind, text or value, line
		private int pos;

		Parser(String source, String text) throws MesonException
		{
			this.source = source;
			tokenize(text);
		}

		private MesonException error(int line, String message)
		{
			return new MesonException(source + ":" + line + ": " + message);
		}

		private void tokenize(String s) throws MesonException
		{
			int line = 1;
			StringBuilder brackets = new StringBuilder();
			for (int i = 0; i < s.length(); )
			{
				char ch = s.charAt(i);
				int start = i;
				if (ch == '\n')
				{
					if (brackets.length() == 0 || brackets.charAt(brackets.length() - 1) == '{') add(NEWLINE, "\n", line);
					line++;
					i++;
				}
				else if (Character.isWhitespace(ch)) i++;
				else if (s.startsWith("//", i))
				{
					while (i < s.length() && s.charAt(i) != '\n') i++;
				}
				else if (Character.isDigit(ch))
				{
					while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
					try
					{
						add(NUMBER, Double.valueOf(s.substring(start, i)), line);
					}
					catch (NumberFormatException e)
					{
						throw error(line, "bad number " + s.substring(start, i));
					}
				}
				else if (ch == '"')
				{
					StringBuilder t = new StringBuilder();
					for (i++; i < s.length() && s.charAt(i) != '"' && s.charAt(i) != '\n'; i++)
					{
						char c = s.charAt(i);
						if (c == '\\' && i + 1 < s.length())
						{
							c = s.charAt(++i);
							if (c == 'n') c = '\n';
							else if (c == 't') c = '\t';
						}
						t.append(c);
					}
					if (i >= s.length() || s.charAt(i) != '"') throw error(line, "unterminated string");
					i++;
					add(STRING, t.toString().intern(), line);
				}
				else if (Character.isLetter(ch) || ch == '_' || ch == '#')
				{
					i = name(s, ch == '#' ? i + 1 : i);
					if (ch == '#' && i == start + 1) throw error(line, "a local name must follow #");
					if (ch == '_') add(STRING, s.substring(start, i).intern(), line);
					else add(ch == '#' ? LOCAL : NAME, s.substring(ch == '#' ? start + 1 : start, i).intern(), line);
				}
				else
				{
					String two = s.substring(i, Math.min(i + 2, s.length()));
					String op = two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=") ? two : String.valueOf(ch);
					if ("()[]{},;=^+-*/<>!".indexOf(op.charAt(0)) < 0 || op.equals("!")) throw error(line, "unexpected character " + ch);
					if (ch == '(' || ch == '[' || ch == '{') brackets.append(ch);
					if ((ch == ')' || ch == ']' || ch == '}') && brackets.length() > 0) brackets.setLength(brackets.length() - 1);
					add(PUNCT, op.intern(), line);
					i += op.length();
				}
			}
			add(END, "end of text", line);
		}

		/** the end of a dotted name: segments of letters, digits and _, the first one not a digit **/
		private static int name(String s, int i)
		{
			while (true)
			{
				while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
				if (i + 1 < s.length() && s.charAt(i) == '.' && (Character.isLetterOrDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '_')) i++;
				else return i;
			}
		}

		private void add(int kind, Object value, int line)
		{
			tokens.add(new Object[] {Integer.valueOf(kind), value, Integer.valueOf(line)});
		}

		private int kind()
		{
			return ((Integer) tokens.get(pos)[0]).intValue();
		}

		private Object value()
		{
			return tokens.get(pos)[1];
		}

		private int line()
		{
			return ((Integer) tokens.get(pos)[2]).intValue();
		}

		private boolean is(String punct)
		{
			return kind() == PUNCT && value() == punct;
		}

		private boolean isWord(String word)
		{
			return kind() == NAME && value() == word;
		}

		private void expect(String punct) throws MesonException
		{
			if (!is(punct)) throw error(line(), "expected " + punct + " but found " + value());
			pos++;
		}

		private Node node(int kind)
		{
			return new Node(kind, source, line());
		}

		Node program() throws MesonException
		{
			return statements(END);
		}

		/** statements up to the closing token (END or "}"), which is left unread **/
		private Node statements(int closing) throws MesonException
		{
			Node block = node(Node.BLOCK);
			ArrayList<Node> list = new ArrayList<Node>();
			while (true)
			{
				while (kind() == NEWLINE || is(";")) pos++;
				if (closing == END ? kind() == END : is("}")) break;
				list.add(statement());
				if (!(kind() == NEWLINE || is(";") || (closing == END ? kind() == END : is("}"))))
					throw error(line(), "expected ; or a new line but found " + value());
			}
			block.list = list.toArray(new Node[list.size()]);
			return block;
		}

		private Node statement() throws MesonException
		{
			if (isWord("new"))
			{
				Node n = node(Node.NEW);
				pos++;
				if (kind() != NAME || ((String) value()).indexOf('.') < 0) throw error(line(), "expected Class.id after new");
				n.value = value();
				pos++;
				return n;
			}
			if (isWord("if")) return ifStatement();
			Node target = expression();
			if (!is("=")) return target;
			if (target.kind != Node.GLOBAL && target.kind != Node.LOCAL) throw error(line(), "cannot assign to this");
			Node n = node(Node.ASSIGN);
			pos++;
			n.a = target;
			n.b = expression();
			return n;
		}

		private Node ifStatement() throws MesonException
		{
			Node n = node(Node.IF);
			pos++;
			n.a = expression();
			n.b = block();
			int at = pos;
			while (kind() == NEWLINE) pos++;
			if (!isWord("else"))
			{
				pos = at;
				return n;
			}
			pos++;
			n.c = isWord("if") ? ifStatement() : block();
			return n;
		}

		private Node block() throws MesonException
		{
			expect("{");
			Node n = statements(PUNCT);
			expect("}");
			return n;
		}

		private Node expression() throws MesonException
		{
			Node left = sum();
			if (is("==") || is("!=") || is("<") || is(">") || is("<=") || is(">="))
			{
				Node n = operator(left);
				n.b = sum();
				return n;
			}
			return left;
		}

		private Node sum() throws MesonException
		{
			Node left = product();
			while (is("+") || is("-"))
			{
				left = operator(left);
				left.b = product();
			}
			return left;
		}

		private Node product() throws MesonException
		{
			Node left = unary();
			while (is("*") || is("/"))
			{
				left = operator(left);
				left.b = unary();
			}
			return left;
		}

		/** a BINARY node of the operator at pos with its left side **/
		private Node operator(Node left)
		{
			Node n = node(Node.BINARY);
			n.value = value();
			n.a = left;
			pos++;
			return n;
		}

		private Node unary() throws MesonException
		{
			if (!is("-")) return primary();
			Node n = operator(constant(Double.valueOf(0)));
			n.b = unary();
			if (n.b.kind == Node.CONST && n.b.value instanceof Double) return constant(Double.valueOf(-((Double) n.b.value).doubleValue()));
			return n;
		}

		private Node constant(Object value)
		{
			Node n = node(Node.CONST);
			n.value = value;
			return n;
		}

		private Node primary() throws MesonException
		{
			int kind = kind();
			Object value = value();
			if (kind == NUMBER || kind == STRING || isWord("true") || isWord("false"))
			{
				Node n = constant(value);
				pos++;
				return n;
			}
			if (kind == NAME || kind == LOCAL)
			{
				Node n = node(kind == NAME ? Node.GLOBAL : Node.LOCAL);
				String name = (String) value;
				int dot = name.indexOf('.');
				if (kind == LOCAL && dot >= 0)
				{
					n.value = name.substring(0, dot).intern();
					n.suffix = name.substring(dot).intern();
				}
				else n.value = name;
				pos++;
				if (!is("(")) return n;
				if (n.kind == Node.LOCAL && n.suffix == null) throw error(line(), "a local cannot be called");
				Node call = node(Node.CALL);
				call.a = n;
				pos++;
				ArrayList<Node> args = new ArrayList<Node>();
				ArrayList<String> names = new ArrayList<String>();
				while (!is(")"))
				{
					if (is("^"))
					{
						pos++;
						if (kind() != NAME) throw error(line(), "expected an argument name after ^");
						names.add((String) value());
						pos++;
						expect("=");
					}
					else if (!args.isEmpty() || !names.isEmpty()) throw error(line(), "expected ^name= for a second argument");
					args.add(expression());
					if (!is(")")) expect(",");
				}
				pos++;
				call.list = args.toArray(new Node[args.size()]);
				if (!names.isEmpty())
				{
					if (names.size() != args.size()) throw error(call.line, "mixed ^name= and positional arguments");
					call.names = names.toArray(new String[names.size()]);
				}
				return call;
			}
			if (is("["))
			{
				Node n = node(Node.LIST);
				pos++;
				ArrayList<Node> elements = new ArrayList<Node>();
				while (!is("]"))
				{
					elements.add(expression());
					if (!is("]")) expect(",");
				}
				pos++;
				n.list = elements.toArray(new Node[elements.size()]);
				return n;
			}
			if (is("{")) return block();
			if (is("("))
			{
				pos++;
				Node n = expression();
				expect(")");
				return n;
			}
			throw error(line(), "unexpected " + (kind == NEWLINE ? "end of line" : value));
		}
	}
}
