/*
 * Declares two time queries, getTime and getActualTime, that each return a double.
 */
package unnamed;

public interface TimeSource {

	public double getTime();

	public double getActualTime();

}
