/*
 * Connects scripted image filters to Java. init registers three handlers and loads filter.txt.
 * builtIn creates MesonFilter and MesonEffect objects from a name in the "arg" local, or applies a
 * filter's pending changes. restoring walks the blackboard's FilteredImage instances and has their
 * Java filters restore pixels.
 */
package com.brivorio.meson.filter;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonException;

import java.io.IOException;

public final class FilterGluon implements Gluon {
  public Blackboard blackboard;

  public void init(Blackboard blackboard) throws MesonException {
    this.blackboard = blackboard;
    blackboard.registerFunctionHandlers(
      new String[] {
        "Filter.newFilter",
        "Filter.update",
        "Filter.newEffect",
      }, this);
    try {
      blackboard.load("Filter Gluon", getClass().getResourceAsStream("filter.txt"));
    }
    catch (IOException e) {
      throw new MesonException("Unable to load filter.txt");
    }
  }

  public void reinit(Blackboard blackboard) {
  }

  public void restoring(Blackboard blackboard) {
    FastVector list = blackboard.getInstances("FilteredImage");
    // A null list is treated as no instances to restore.
    if (list == null) return;
    for (int i = 0; i < list.size(); i += 1) {
      String test = (String)list.get(i);
      // Each list entry is an instance name, and its filter is looked up under that name plus
      // ".javaFilter"; instances without one are skipped.
      MesonFilter filter = (MesonFilter)blackboard.getGlobal(test + ".javaFilter", MesonFilter.class);
      if (filter != null) {
        filter.restorePixels();
      }
    }
  }

  public void destroy(Blackboard blackboard) {
  }

  public Object builtIn(Blackboard blackboard, String id) throws Exception {
    // Handler ids are compared by identity against the names registered in init
    if (id == "Filter.newFilter") {
      String filter = (String)blackboard.getLocal("arg", String.class);
      return new MesonFilter(blackboard, filter);
    }
    else if (id == "Filter.update") {
      // Here "arg" carries the filter object itself, not a name. applyDirty has no result, so the
      // handler returns "".
      MesonFilter filter = (MesonFilter)blackboard.getLocal("arg", MesonFilter.class);
      filter.applyDirty();
    }
    else if (id == "Filter.newEffect") {
      String raw = (String)blackboard.getLocal("arg", String.class);
      return new MesonEffect(blackboard, raw);
    }
    return "";
  }
}
