/*
 * Declares a single callback that maps one int index to another.
 */
package unnamed;

public interface IntMapper {
 
	public int mapIndex(int index);

}
