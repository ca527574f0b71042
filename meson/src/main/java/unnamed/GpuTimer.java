/*
 * Times GPU work under string names using OpenGL elapsed-time queries, one query object per name
 * kept in the hashtable. Only one query can run at a time: start ends any running query unless
 * told not to, and stop closes it. getElapsedMillis reads a result, toString sums and lists every
 * timer, and clear deletes all the queries.
 */
package unnamed;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.opengl.GL2;

public class GpuTimer {
  private GL2 gl;
  private Hashtable timers = new Hashtable();
  private int[] queryIdBuffer = new int[1];
  private long[] elapsedBuffer = new long[1];
  /**
   * Name of the running query, or 0 when none runs, since GL never returns 0 as a query name.
   */
  private int activeQuery;
  private boolean finished;

  public GpuTimer(GL2 gl) {
    this.gl = gl;
  }

  public boolean isActive() {
    return activeQuery > 0;
  }

  public void start(String name) {
    start(name, true);
  }

  /**
   * A name keeps the query made on its first start until clear, so later starts reuse it.
   */
  public void start(String name, boolean replaceIfActive) {
    if (activeQuery > 0) {
      if (!replaceIfActive) {
        System.err.println("GPU timer " + name + " can't be activated. Only one GPU timer can be active at time");
        return;
      }
      stop();
    }
    Integer id = (Integer)timers.get(name);
    if (id == null) {
      gl.glGenQueries(1, queryIdBuffer, 0);
      id = queryIdBuffer[0];
      timers.put(name, new Integer(id));
    }
    gl.glBeginQuery(GL2.GL_TIME_ELAPSED_EXT, id);
    activeQuery = id;
  }

  public void stop() {
    if (activeQuery == 0) return;
    gl.glEndQuery(GL2.GL_TIME_ELAPSED_EXT);
    activeQuery = 0;
    finished = true;
  }

  /** True once a measurement has been stopped since the last clear. */
  public boolean isFinished() {
    return finished;
  }

  public int getElapsedMillis(String name) {
    Integer currId = (Integer)timers.get(name);
    if (currId == null) {
      return -1;
    }
    int id = currId.intValue();
    // A running query must end before its result can be read.
    if (id == activeQuery) stop();
    // GL_QUERY_RESULT waits for the GPU; for example 2,500,000 ns becomes 2500 after the division
    // below.
    gl.glGetQueryObjectui64vEXT(id, GL2.GL_QUERY_RESULT, elapsedBuffer, 0);

    // Convert in nanoseconds to microseconds.
    return (int)(elapsedBuffer[0] / 1000);
  }

  public void clear() {
    stop();
    Enumeration ids = timers.elements();
    while (ids.hasMoreElements()) {
      queryIdBuffer[0] = ((Integer)ids.nextElement()).intValue();
      gl.glDeleteQueries(1, queryIdBuffer, 0);
    }
    timers.clear();
    finished = false;
  }

  @Override
  public String toString() {
    // Each read stops a running query, and the lines sort by their text, which begins with the
    // name.
    String res = "";
    Vector times = new Vector();
    Enumeration names = timers.keys();
    int total = 0;
    while (names.hasMoreElements()) {
      String name = (String)names.nextElement();
      int curr = getElapsedMillis(name);
      total += curr;
      times.add(name + " : " + curr + " mcs\n");
    }
    Object[] arr = times.toArray();
    Arrays.sort(arr);
    for (int i = 0; i < arr.length; i++) res += (String)arr[i];
    res += "Total " + total + " mcs\n";
    return res;
  }
}
