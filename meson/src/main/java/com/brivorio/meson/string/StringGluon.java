/*
 * Supplies string built-ins to Meson scripts: init registers the String.* names and also loads a
 * one-line script definition that makes String.find call String.findFrom with start 0. builtIn
 * reads each call's arguments as blackboard locals ("s", "re", "with", "arg", counts and indices)
 * and picks a branch by function name. Numeric arguments arrive as Double and are truncated with
 * intValue, and numeric results are returned as Double. Predicates return the strings "true" or
 * "false" rather than booleans, and regex-based functions pass re straight to java.util.regex, so
 * re uses that syntax.
 */
package com.brivorio.meson.string;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringGluon implements Gluon {
   public void init(Blackboard blackboard) throws MesonException {
      blackboard.registerFunctionHandlers(new String[] {
         "String.replace",
         "String.split",
         "String.matches",
         "String.find",
         "String.findFrom",
         "String.trim",
         "String.length",
         "String.charAt",
         "String.left",
         "String.right",
         "String.mid",
         "String.compare",
         "String.cicompare",
         "String.upper",
         "String.lower",
         "String.capitalize",
         "String.startsWith",
         "String.endsWith",
         "String.join",
         "String.subst"
      }, this);

      // String.find has no builtIn branch of its own; this loaded definition forwards its s and re
      // to findFrom with start fixed at 0.
      blackboard.load("String Gluon", "String.find={String.findFrom(^s=#s,^re=#re,^start=0)};");
   }

   public void reinit(Blackboard blackboard) {
      // noop.
   }

   public void destroy(Blackboard blackboard) {
      // noop.
   }

   public void restoring(Blackboard blackboard) {
      // noop.
   }

   public Object builtIn(Blackboard blackboard, String fname) throws Exception {
      if (fname == "String.replace") {
         String ls = (String) blackboard.getLocal("s", String.class);
         String re = (String) blackboard.getLocal("re", String.class);
         String with = (String) blackboard.getLocal("with", String.class);

         // Converts script-style placeholders to Java replacement syntax in three ordered steps:
         // escape each literal '$', turn each '%' into '$' so that %1 becomes group $1, then turn
         // the resulting "$$" back into a literal '%'. For example "%1%%$" becomes "%1%%\$", then
         // "$1$$\$", then "$1%\$", which means group 1, a percent sign and a dollar sign.
         with = with.replace("$", "\\$").replace('%', '$').replace("$$", "%");
         return ls.replaceAll(re, with);
      } else if (fname == "String.split") {
         String ls = (String) blackboard.getLocal("s", String.class);
         String re = (String) blackboard.getLocal("re", String.class);
         // Limit 0 drops trailing empty strings, so "a,b,," split on "," gives two elements.
         String[] ss = ls.split(re, 0);
         FastVector ret = new FastVector(ss.length, 0);

         for (int i = 0; i < ss.length; i++) {
            ret.add(ss[i]);
         }
         return ret;
      } else if (fname == "String.matches") {
         String ls = (String) blackboard.getLocal("s", String.class);
         String re = (String) blackboard.getLocal("re", String.class);

         return ls.matches(re) ? "true" : "false";
      } else if (fname == "String.findFrom") {
         String ls = (String) blackboard.getLocal("s", String.class);
         String re = (String) blackboard.getLocal("re", String.class);
         int start = ((Double) blackboard.getLocal("start", Double.class)).intValue();
         // A negative start is clamped to 0, and a start at or past the end skips matching and
         // returns -1; otherwise the result is the index of the first match at or after start.
         if (start < 0) start = 0;

         if (start < ls.length()) {
            Matcher matcher = Pattern.compile(re).matcher(ls);
            if (matcher.find(start)) {
               return new Double(matcher.start());
            }
         }
         return new Double(-1);
      } else if (fname == "String.trim") {
         String ls = (String) blackboard.getLocal("arg", String.class);

         return ls.trim();
      } else if (fname == "String.length") {
         String ls = (String) blackboard.getLocal("arg", String.class);

         return new Double(ls.length());
      } else if (fname == "String.charAt") {
         String ls = (String) blackboard.getLocal("s", String.class);
         int i = ((Double) blackboard.getLocal("index", Double.class)).intValue();

         // An out-of-range index yields an empty string rather than an exception; the Double index
         // is truncated, so 2.9 reads position 2.
         if (i < 0 || i >= ls.length()) {
            return "";
         } else {
            return "" + ls.charAt(i);
         }
      } else if (fname == "String.left") {
         String ls = (String) blackboard.getLocal("s", String.class);
         int count = ((Double) blackboard.getLocal("count", Double.class)).intValue();

         // A count of zero or less gives an empty string and a count at least the length gives the
         // whole string; left("hello", 3) is "hel".
         if (count <= 0) return "";
         return ls.length() <= count ? ls : ls.substring(0, count);
      } else if (fname == "String.right") {
         String ls = (String) blackboard.getLocal("s", String.class);
         int count = ((Double) blackboard.getLocal("count", Double.class)).intValue();

         // right("hello", 3) takes from index 2 and returns "llo"; the bounds rules are the same
         // as for String.left.
         if (count <= 0) return "";
         return ls.length() <= count ? ls : ls.substring(ls.length() - count);
      } else if (fname == "String.mid") {
         String ls = (String) blackboard.getLocal("s", String.class);
         int start = ((Double) blackboard.getLocal("start", Double.class)).intValue();
         int end = ((Double) blackboard.getLocal("end", Double.class)).intValue();

         // A negative start and a non-positive end count back from the end, so end 0 means the
         // full length. On "hello", start -3 with end 0 gives 2..5, which is "llo", and start 1
         // with end -1 gives 1..4, which is "ell". After clamping, an empty or reversed range
         // returns "", and an end past the length reads to the end of the string.
         if (start < 0) start = ls.length() + start;
         if (start < 0) start = 0;
         if (end <= 0) end = ls.length() + end;
         if (end < 0) end = 0;

         if (start >= end) return "";
         if (end > ls.length()) return ls.substring(start);
         return ls.substring(start, end);
      } else if (fname == "String.compare") {
         String ls = (String) blackboard.getLocal("s", String.class);
         String with = (String) blackboard.getLocal("with", String.class);

         // The result is compareTo's raw difference, so only its sign carries meaning: "a" against
         // "c" gives -2.0.
         return new Double(ls.compareTo(with));
      } else if (fname == "String.cicompare") {
         String ls = (String) blackboard.getLocal("s", String.class);
         String with = (String) blackboard.getLocal("with", String.class);

         return new Double(ls.compareToIgnoreCase(with));
      } else if (fname == "String.upper") {
         String ls = (String) blackboard.getLocal("arg", String.class);

         return ls.toUpperCase();
      } else if (fname == "String.lower") {
         String ls = (String) blackboard.getLocal("arg", String.class);

         return ls.toLowerCase();
      } else if (fname == "String.capitalize") {
         String ls = (String) blackboard.getLocal("arg", String.class);
         StringBuffer sb = new StringBuffer(ls);
         boolean first = true;
         char c;

         for (int i = 0; i < sb.length(); i++) {
            c = sb.charAt(i);
            // Characters at or below space are left alone and do not reset the flag, so only the
            // first visible character of the whole string is uppercased and every later one is
            // lowercased: "hELLO wORLD" becomes "Hello world".
            if (c > ' ') {
               if (first) {
                  sb.setCharAt(i, Character.toUpperCase(c));
                  first = false;
               } else {
                  sb.setCharAt(i, Character.toLowerCase(c));
               }
            }
         }
         return sb.toString();
      } else if (fname == "String.startsWith") {
         String ls = (String) blackboard.getLocal("s", String.class);
         String with = (String) blackboard.getLocal("with", String.class);

         return ls.startsWith(with) ? "true" : "false";
      } else if (fname == "String.endsWith") {
         String ls = (String) blackboard.getLocal("s", String.class);
         String with = (String) blackboard.getLocal("with", String.class);

         return ls.endsWith(with) ? "true" : "false";
      } else if (fname == "String.join") {
         String delim = (String) blackboard.getLocal("delim", String.class);
         FastVector joinList = (FastVector) blackboard.getLocal("list", FastVector.class);
         StringBuffer result = new StringBuffer();

         // The delimiter goes only between elements, so an empty list gives "" and a one-element
         // list gives that element alone; each element is appended as its string form.
         for (int i = 0; i < joinList.size(); i++) {
            if (i == 0) {
               result.append(joinList.get(i));
            } else {
               result.append(delim).append(joinList.get(i));
            }
         }
         return result.toString();
      } else if (fname == "String.subst") {
         String ls = (String) blackboard.getLocal("s", String.class);
         FastVector substList = (FastVector) blackboard.getLocal("list", FastVector.class);

         // Placeholders are replaced in list order, with entry i filling %(i+1), so "%1 and %2"
         // with ["a", "b"] gives "a and b". A value inserted in an earlier pass that contains a
         // later placeholder is replaced in turn: ["%2", "b"] gives "b and b".
         for (int i = 0; i < substList.size(); i++) {
            // values are inserted literally, so '$' and '\' in them need no escaping; %1 does not
            // match the start of %10
            ls = ls.replaceAll("%" + (i + 1) + "(?![0-9])", Matcher.quoteReplacement(substList.get(i).toString()));
         }
         return ls;
      } else {
         return "";
      }
   }
}
