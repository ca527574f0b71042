/*
 * Declares one method that takes a FastVector and returns a boolean.
 */
package unnamed;

import com.brivorio.meson.FastVector;

public interface TransitionTarget {

	public boolean setTransition(FastVector trans);

}
