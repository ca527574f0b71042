package com.brivorio.meson;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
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

	private final HashMap globals = new HashMap(4096);
	private final ReentrantLock supplementalLock = new ReentrantLock();

	/** exponential running average: 0.9 of the old average, 0.1 of the sample **/
	public static double mix(double average, double sample)
	{
		return 0.9 * average + 0.1 * sample;
	}

	public synchronized long getTimeMicros()
	{
		return Console.quantized ? Console.frameMicros : System.nanoTime() / 1000;
	}

	public synchronized Object getGlobal(String key, Class type)
	{
		return null;
	}

	public synchronized Object getGlobal(StringPair key, Class type)
	{
		return null;
	}

	public synchronized void setGlobal(Object key, Object value)
	{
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

	public synchronized void setGlobalDirect(String key, Object value)
	{
		setGlobal(key, value);
	}

	public synchronized boolean globalExists(String key)
	{
		return false;
	}

	public synchronized void queueAssignment(String key, Object value)
	{
	}

	public synchronized void queueAssignments(Object[] keyValuePairs)
	{
	}

	public synchronized StringPair newStringPair(String prefix, String suffix)
	{
		return new StringPair(prefix, suffix);
	}

	public synchronized Object getLocal(String name, Class type)
	{
		return null;
	}

	public synchronized void setLocal(String name, Object value)
	{
	}

	public synchronized Object invoke(String function, Object arg)
	{
		return "";
	}

	public synchronized Object invoke(StringPair function, Object arg)
	{
		return invoke(function.toString(), arg);
	}

	public synchronized Object evaluate(Object expression, Class type) throws MesonException
	{
		return null;
	}

	public synchronized FastVector evaluate(FastVector expressions, Class[] types) throws MesonException
	{
		return null;
	}

	public synchronized void load(String sourceName, InputStream in) throws IOException
	{
	}

	public synchronized void load(String sourceName, String text)
	{
	}

	public synchronized void registerFunctionHandlers(String[] names, Gluon handler) throws MesonException
	{
	}

	public synchronized FastVector getInstances(String className)
	{
		return new FastVector(0, 8);
	}

	public synchronized boolean isDead()
	{
		return false;
	}

	public synchronized void doTick()
	{
	}

	public void acquireSupplementalLock()
	{
		supplementalLock.lock();
	}

	public void releaseSupplementalLock()
	{
		supplementalLock.unlock();
	}

	public synchronized void invokeAWT(Method method, Object target, Object[] args) throws Exception
	{
	}

	public synchronized Image createImage(int width, int height)
	{
		return width > 0 && height > 0 ? new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB) : null;
	}
}
