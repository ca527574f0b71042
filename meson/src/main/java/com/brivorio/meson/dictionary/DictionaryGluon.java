/*
 * Exposes string-keyed hash tables to scripts running on the blackboard. init registers eleven
 * handler names and loads the script side from the bundled dictionary.txt, and the blackboard then
 * calls builtIn with one of those names. Each handler reads its arguments as blackboard locals
 * such as "dict", "key" and "value", works on a FastHashtable, and returns a script value, or ""
 * when there is no result. Tables are walked with a long cursor from iterator and advance until it
 * reaches -1.
 */
package com.brivorio.meson.dictionary;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastHashtable;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonException;

import java.io.IOException;

public final class DictionaryGluon implements Gluon {
  public Blackboard blackboard;

  public void init(Blackboard blackboard) throws MesonException {
    this.blackboard = blackboard;
    blackboard.registerFunctionHandlers(
      new String[] {
        "Dictionary.newDictionary",
        "Dictionary.put",
        "Dictionary.get",
        "Dictionary.contains",
        "Dictionary.delete",
        "Dictionary.foreach",
        "Dictionary.size",
        "Dictionary.keys",
        "Dictionary.values",
        "Dictionary.copy",
        "Dictionary.clear",
      }, this);
    try {
      // A failure to read the resource is rethrown as MesonException, so init does not complete
      // quietly when the script definitions cannot be read.
      blackboard.load("Dictionary Gluon", getClass().getResourceAsStream("dictionary.txt"));
    }
    catch (IOException e) {
      throw new MesonException("Unable to load dictionary.txt");
    }
  }

  public void reinit(Blackboard blackboard) {
  }

  public void restoring(Blackboard blackboard) {
  }

  public void destroy(Blackboard blackboard) {
  }

  public Object builtIn(Blackboard blackboard, String id) throws Exception {
    // Handler ids are compared by identity against the names registered in init
    if (id == "Dictionary.newDictionary") {
      // Each call creates a fresh empty table with the fixed argument 67.
      return new FastHashtable(67);
    }
    else if (id == "Dictionary.clear") {
      // Script numbers arrive as Double, so the bucket count is truncated by intValue, for example
      // 12.9 gives 12. The handler returns a new empty table and does not touch any existing one.
      int buckets = ((Double)blackboard.getLocal("buckets", Double.class)).intValue();
      return new FastHashtable(buckets);
    }
    else if (id == "Dictionary.put") {
      FastHashtable dict = (FastHashtable)blackboard.getLocal("dict", FastHashtable.class);
      String key = (String)blackboard.getLocal("key", String.class);
      // The value is fetched with no type filter, so any script value can be stored, and it is
      // returned so the call can be used as an expression.
      Object val = blackboard.getLocal("value", null);
      dict.put(key, val);
      return val;
    }
    else if (id == "Dictionary.get") {
      FastHashtable dict = (FastHashtable)blackboard.getLocal("dict", FastHashtable.class);
      String key = (String)blackboard.getLocal("key", String.class);
      Object val = dict.get(key);
      // A missing key yields the empty string rather than null, so scripts cannot tell an absent
      // key from one whose value comes back as null.
      if (val == null) return "";
      else return val;
    }
    else if (id == "Dictionary.contains") {
      FastHashtable dict = (FastHashtable)blackboard.getLocal("dict", FastHashtable.class);
      String key = (String)blackboard.getLocal("key", String.class);
      // Presence is judged by get returning non-null, and the answer is the string "true" or
      // "false" rather than a boolean.
      Object val = dict.get(key);
      if (val == null) return "false";
      else return "true";
    }
    else if (id == "Dictionary.delete") {
      FastHashtable dict = (FastHashtable)blackboard.getLocal("dict", FastHashtable.class);
      String key = (String)blackboard.getLocal("key", String.class);
      // delete has no result of its own and falls through to the final return of "".
      dict.remove(key);
    }
    else if (id == "Dictionary.size") {
      FastHashtable dict = (FastHashtable)blackboard.getLocal("dict", FastHashtable.class);
      // The count is boxed as a Double, matching the Double numbers read elsewhere, such as
      // buckets.
      return new Double(dict.size());
    }
    else if (id == "Dictionary.foreach") {
      FastHashtable dict = (FastHashtable)blackboard.getLocal("dict", FastHashtable.class);
      // The "do" local holds the script body to run for each entry; it is fetched untyped and
      // handed to evaluate unchanged.
      Object what = blackboard.getLocal("do", null);
      for (long cur = dict.iterator(); cur != -1; cur = dict.advance(cur)) {
        // Each pass overwrites the "key" and "value" locals before evaluating, so the body sees
        // the current entry. An empty table runs the body zero times and leaves those locals as
        // they were.
        blackboard.setLocal("key", dict.getKey(cur));
        blackboard.setLocal("value", dict.getValue(cur));
        blackboard.evaluate(what, null);
      }
    }
    else if (id == "Dictionary.keys") {
      FastHashtable dict = (FastHashtable)blackboard.getLocal("dict", FastHashtable.class);
      // The vector's first argument is the table's size, and keys are appended in cursor order.
      FastVector array = new FastVector(dict.size(), 8);
      for (long cur = dict.iterator(); cur != -1; cur = dict.advance(cur)) {
        array.add(dict.getKey(cur));
      }
      return array;
    }
    else if (id == "Dictionary.values") {
      FastHashtable dict = (FastHashtable)blackboard.getLocal("dict", FastHashtable.class);
      FastVector array = new FastVector(dict.size(), 8);
      for (long cur = dict.iterator(); cur != -1; cur = dict.advance(cur)) {
        array.add(dict.getValue(cur));
      }
      return array;
    }
    else if (id == "Dictionary.copy") {
      FastHashtable from = (FastHashtable)blackboard.getLocal("from", FastHashtable.class);
      FastHashtable to = (FastHashtable)blackboard.getLocal("to", FastHashtable.class);
      // Entries are put into "to" one by one without clearing it first, so its other keys remain,
      // and the handler returns "".
      for (long cur = from.iterator(); cur != -1; cur = from.advance(cur)) {
        to.put(from.getKey(cur), from.getValue(cur));
      }
    }
    return "";
  }
}
