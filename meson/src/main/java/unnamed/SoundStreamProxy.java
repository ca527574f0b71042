/*
 * Forwards sound stream calls by reflection to a class loaded by name, whose instance is made when
 * the proxy is constructed. Each wrapper looks up its target method on every call, often under a
 * different name than its own, so a missing or renamed target fails only at run time; failures are
 * printed and the getters then return false or 0.
 */
package unnamed;

public class SoundStreamProxy {
	/**
	 * Field initializers run in the constructor, so a missing class or failing constructor
	 * surfaces as the exception the constructor declares.
	 */
	public Class implClass = Class.forName("com.brivorio.meson.gl.remote.MesonSoundStreamClient");

	public Object implInstance = implClass.getDeclaredConstructor().newInstance();

	public SoundStreamProxy() throws Exception {
	}

	public void initLine() {
		try {
			implClass.getMethod("prime").invoke(implInstance, (Object[])null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void init() {
		try {
			implClass.getMethod("start2").invoke(implInstance, (Object[])null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void stop() {
		try {
			implClass.getMethod("stop").invoke(implInstance, (Object[])null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void play(boolean v) {
		try {
			// The target is looked up with a primitive boolean parameter; invoke unboxes the
			// Boolean wrapper.
			implClass.getMethod("setMuted", boolean.class).invoke(implInstance, new Boolean(v));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isPlaying() {
		try {
			// The target must return a Boolean; any other type fails the cast, which is caught and
			// reported as false.
			return ((Boolean)implClass.getMethod("isPlaying").invoke(implInstance)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public boolean isStopped() {
		try {
			return ((Boolean)implClass.getMethod("isStopped").invoke(implInstance)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public boolean hasLoop() {
		try {
			return ((Boolean)implClass.getMethod("isRealtime").invoke(implInstance)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public void setFrameMicrosecondPosition(long value) {
		try {
			implClass.getMethod("measureLatency", long.class).invoke(implInstance, new Long(value));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public int getBps() {
		try {
			return ((Integer)implClass.getMethod("takeBytes").invoke(implInstance)).intValue();
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	public float getBufferedSeconds() {
		try {
			return ((Float)implClass.getMethod("getPosition2").invoke(implInstance)).floatValue();
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	public void putAudioData(byte data[]) {
		try {
			implClass.getMethod("addChunk", byte[].class).invoke(implInstance, new Object[] { data });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void putAudioDataAt(int time, byte data[]) {
		try {
			// Integer.TYPE matches an int parameter, so the target must take (int, byte[]).
			implClass.getMethod("putAudioData", Integer.TYPE, byte[].class).invoke(implInstance, new Integer(time), data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
