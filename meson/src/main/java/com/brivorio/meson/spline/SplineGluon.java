/*
 * Exposes spline geometry to Meson scripts: init registers the Spline.* names with the blackboard
 * and loads script definitions from the bundled spline.txt resource, and builtIn then serves each
 * call by reading its arguments as blackboard locals. Spline.newSpline builds a Bezier,
 * Catmull-Rom or linear spline from the kind stored under the spline's name, and Spline.update
 * reloads one. The query functions first call ensureLoaded on the spline and return 0.0 when it
 * reports false, so a spline that cannot load gives zero rather than an error. Segment variants
 * take a numeric segment index, which is rounded by adding 0.5 and truncating.
 */
package com.brivorio.meson.spline;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonException;

import java.io.IOException;

import unnamed.BezierSpline;
import unnamed.CatmullRomSpline;
import unnamed.LinearSpline;

public final class SplineGluon implements Gluon {
   public Blackboard blackboard;

   /**
    * Must run before builtIn: it registers every name that builtIn handles, so the blackboard
    * routes those calls here, and then it loads spline.txt from this class's package.
    */
   public void init(Blackboard blackboard) throws MesonException {
      this.blackboard = blackboard;
      blackboard.registerFunctionHandlers(new String[]{
         "Spline.newSpline",
         "Spline.update",
         "Spline.getLength",
         "Spline.getSegmentLength",
         "Spline.getX",
         "Spline.getY",
         "Spline.getZ",
         "Spline.getSegmentX",
         "Spline.getSegmentY",
         "Spline.getSegmentZ",
         "Spline.getAngle",
         "Spline.getSegmentAngle",
         "Spline.newSplineImage",
         "Spline.updateSplineImage"
      }, this);

      // An IOException while loading is rethrown as MesonException without the original cause, so
      // init fails as a whole.
      try {
         blackboard.load("Spline Gluon", getClass().getResourceAsStream("spline.txt"));
      } catch (IOException e) {
         throw new MesonException("Unable to load spline.txt");
      }
   }

   public void reinit(Blackboard blackboard) {
      // noop.
   }

   public void restoring(Blackboard blackboard) {
      // noop.
   }

   public void destroy(Blackboard blackboard) {
      // noop.
   }

   /**
    * Arguments arrive as blackboard locals, not as parameters: single-argument functions read
    * "arg", and the others read named locals such as "spline", "p" and "sindex". A name that
    * matches no branch returns an empty string.
    */
   public Object builtIn(Blackboard blackboard, String fname) throws Exception {
      if (fname == "Spline.newSpline") {
         String splineName = (String) blackboard.getLocal("arg", String.class);
         // The kind is a global keyed by the spline's name, so arg "road" reads "road.kind". A
         // kind other than the three listed yields null instead of a spline.
         String kind = (String) blackboard.getGlobal(splineName + ".kind", String.class);

         if (kind.equals("_BEZIER")) {
            return new BezierSpline(blackboard, splineName);
         } else if (kind.equals("_CATMULL_ROM")) {
            return new CatmullRomSpline(blackboard, splineName);
         } else if (kind.equals("_LINEAR")) {
            return new LinearSpline(blackboard, splineName);
         } else {
            return null;
         }
      } else if (fname == "Spline.update") {
         MesonSpline spline = (MesonSpline) blackboard.getLocal("arg", MesonSpline.class);
         // Forces a reload from the blackboard whatever the loaded state is; the empty string is
         // the script-level result.
         spline.load(blackboard);
         return "";
      } else if (fname == "Spline.getLength") {
         MesonSpline spline = (MesonSpline) blackboard.getLocal("arg", MesonSpline.class);

         // Every query below uses this guard: when ensureLoaded returns false the answer is 0.0,
         // which a caller cannot tell apart from a real zero.
         if (spline.ensureLoaded(blackboard)) {
            return new Double(spline.getTotalWeight());
         } else {
            return new Double(0);
         }
      } else if (fname == "Spline.getSegmentLength") {
         Double d = (Double) blackboard.getLocal("sindex", Double.class);
         MesonSpline spline = (MesonSpline) blackboard.getLocal("spline", MesonSpline.class);

         if (spline.ensureLoaded(blackboard)) {
            // Adding 0.5 and then casting truncates toward zero, so 2.6 becomes segment 3 and 2.4
            // becomes segment 2, while a negative index such as -0.7 becomes 0, not -1.
            return new Double(spline.getRawWeight((int) (0.5 + d.doubleValue())));
         } else {
            return new Double(0);
         }
      } else if (fname == "Spline.getX") {
         Double d = (Double) blackboard.getLocal("p", Double.class);
         MesonSpline spline = (MesonSpline) blackboard.getLocal("spline", MesonSpline.class);

         if (spline.ensureLoaded(blackboard)) {
            // p is passed to the spline unchanged, so the range it must fall in is whatever
            // firstValueAt accepts.
            return new Double(spline.firstValueAt(d.doubleValue()));
         } else {
            return new Double(0);
         }
      } else if (fname == "Spline.getY") {
         Double d = (Double) blackboard.getLocal("p", Double.class);
         MesonSpline spline = (MesonSpline) blackboard.getLocal("spline", MesonSpline.class);

         if (spline.ensureLoaded(blackboard)) {
            return new Double(spline.secondValueAt(d.doubleValue()));
         } else {
            return new Double(0);
         }
      } else if (fname == "Spline.getZ") {
         Double d = (Double) blackboard.getLocal("p", Double.class);
         MesonSpline spline = (MesonSpline) blackboard.getLocal("spline", MesonSpline.class);

         if (spline.ensureLoaded(blackboard)) {
            return new Double(spline.thirdValueAt(d.doubleValue()));
         } else {
            return new Double(0);
         }
      } else if (fname == "Spline.getSegmentX") {
         Double sindex = (Double) blackboard.getLocal("sindex", Double.class);
         Double p = (Double) blackboard.getLocal("p", Double.class);
         MesonSpline spline = (MesonSpline) blackboard.getLocal("spline", MesonSpline.class);

         if (spline.ensureLoaded(blackboard)) {
            // Uses the same rounding as getSegmentLength, so sindex 1.5 selects segment 2, and p
            // is passed unchanged alongside it.
            return new Double(spline.firstValueAtSegment(p.doubleValue(), (int) (0.5 + sindex.doubleValue())));
         } else {
            return new Double(0);
         }
      } else if (fname == "Spline.getSegmentY") {
         Double sindex = (Double) blackboard.getLocal("sindex", Double.class);
         Double p = (Double) blackboard.getLocal("p", Double.class);
         MesonSpline spline = (MesonSpline) blackboard.getLocal("spline", MesonSpline.class);

         if (spline.ensureLoaded(blackboard)) {
            return new Double(spline.secondValueAtSegment(p.doubleValue(), (int) (0.5 + sindex.doubleValue())));
         } else {
            return new Double(0);
         }
      } else if (fname == "Spline.getSegmentZ") {
         Double sindex = (Double) blackboard.getLocal("sindex", Double.class);
         Double p = (Double) blackboard.getLocal("p", Double.class);
         MesonSpline spline = (MesonSpline) blackboard.getLocal("spline", MesonSpline.class);

         if (spline.ensureLoaded(blackboard)) {
            return new Double(spline.thirdValueAtSegment(p.doubleValue(), (int) (0.5 + sindex.doubleValue())));
         } else {
            return new Double(0);
         }
      } else if (fname == "Spline.getAngle") {
         Double d = (Double) blackboard.getLocal("p", Double.class);
         MesonSpline spline = (MesonSpline) blackboard.getLocal("spline", MesonSpline.class);

         if (spline.ensureLoaded(blackboard)) {
            // The angle queries mirror the coordinate getters: getAngle takes only p, and
            // getSegmentAngle takes p plus the same rounded sindex.
            return new Double(spline.angleAt(d.doubleValue()));
         } else {
            return new Double(0);
         }
      } else if (fname == "Spline.getSegmentAngle") {
         Double sindex = (Double) blackboard.getLocal("sindex", Double.class);
         Double p = (Double) blackboard.getLocal("p", Double.class);
         MesonSpline spline = (MesonSpline) blackboard.getLocal("spline", MesonSpline.class);

         if (spline.ensureLoaded(blackboard)) {
            return new Double(spline.angleAtSegment(p.doubleValue(), (int) (0.5 + sindex.doubleValue())));
         } else {
            return new Double(0);
         }
      } else if (fname == "Spline.newSplineImage") {
         String splineName = (String) blackboard.getLocal("arg", String.class);

         // The image is built from the spline name rather than from a spline object, so it reads
         // its own data from the blackboard.
         return new MesonSplineImage(blackboard, splineName);
      } else if (fname == "Spline.updateSplineImage") {
         MesonSplineImage splineImage = (MesonSplineImage) blackboard.getLocal("arg", MesonSplineImage.class);

         // Like Spline.update, this changes the existing image in place and returns an empty
         // string.
         splineImage.updateImage(blackboard);
         return "";
      } else {
         return "";
      }
   }
}
