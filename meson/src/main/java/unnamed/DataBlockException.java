/*
 * Checked exception built with no argument, with a message or with a wrapped cause.
 */
package unnamed;

public final class DataBlockException extends Exception {

	 public DataBlockException() {
     	 super();
     }
     
     public DataBlockException(String msg) {
     	 super(msg);		     	
     }

     public DataBlockException(Throwable t) {
         super(t);
     }
}
