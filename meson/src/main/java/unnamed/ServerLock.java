/*
 * Gives the lock to one HTTP session at a time and drops it after more than 1000 ms pass without a
 * refresh; the same call can query, claim, refresh or release it.
 */
package unnamed;

import com.brivorio.meson.gl.remote.MesonGLHTTPServer;

public class ServerLock {

	private static MesonGLHTTPServer.Session owner = null;

	private static long ownedSince;

	/**
	 * A null session is never reported as locked out; if the owner calls with touch false, the
	 * lock is released.
	 */
	public static synchronized boolean isLockedByOther(final MesonGLHTTPServer.Session s, final boolean touch) {
		if (s == null) return false;
		if (owner != null) {
			long t = System.currentTimeMillis();
			if (t - ownedSince > 1000) {
				owner = null;
			}
		}
		if (owner == null) {
			if (touch) {
				owner = s;
				ownedSince = System.currentTimeMillis();
				return false;
			} else {
				return false;
			}
		} else if (owner == s) {
			if (touch) {
				// refresh
				ownedSince = System.currentTimeMillis();
			} else {
				// release
				owner = null;
			}
			return false;
		} else {
			return true;
		}
	}
}
