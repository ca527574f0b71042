/*
 * Abstract base for a curve through control points, each holding two or three numbers, split into
 * segments whose count and raw weight subclasses supply. load reads the points, kind and sample
 * count from a Blackboard using keys built in the two-argument constructor, then init validates,
 * reads values, allocates per-segment sample rows and normalizes the weights. Lookups map a global
 * u in [0,1] to a segment by summing normalized weights, rescale u to that segment, then
 * binary-search its segmentParams row and interpolate the matching curve row. init only allocates
 * segmentParams and the curve rows; the searches need each segmentParams row ascending.
 */
package com.brivorio.meson.spline;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.StringPair;

public abstract class MesonSpline {

  // TODO: maybe presence of third value could be a setting?
  // TODO: we could default to a smaller number of samples
  public int samplesPerSegment = 500;

  public String kind;
  public String name;

  private FastVector controlPoints;

  /**
   * The three keys are only set by the two-argument constructor, so load needs that constructor
   * while initFromVector does not.
   */
  private StringPair kindKey;
  private StringPair controlPointsKey;
  private StringPair samplesKey;

  /**
   * Assigned before validate runs so validate can check the point count.
   */
  public int pointCount;

  public double[] firstValues;
  public double[] secondValues;
  public double[] thirdValues;
  public double[][] firstCurves;
  public double[][] secondCurves;
  public double[][] thirdCurves;

  public double[][] segmentParams;

  private int segmentCount;

  /**
   * Normalized weights are rawWeights divided by totalWeight, with the last one forced to 1 minus
   * the others so their running sum reaches 1 at the final segment.
   */
  private double[] rawWeights;
  private double[] segmentWeights;
  private double totalWeight;

  /**
   * Becomes true if any point has a third entry and is never reset here, so thirdCurves exists
   * only in that case.
   */
  public boolean hasThirdValues;
  private boolean loaded;

  public abstract int countSegments();
  public abstract double computeRawWeight(int index);
  public abstract boolean validate();

  public MesonSpline() {}

  public MesonSpline(Blackboard board, String splineName) {
    name = splineName;
    kindKey = board.newStringPair(splineName, ".kind");
    controlPointsKey = board.newStringPair(splineName, ".controlPoints");
    samplesKey = board.newStringPair(splineName, ".N");
  }

  /**
   * Retries load on every call until it succeeds, then returns true without touching the board
   * again.
   */
  public boolean ensureLoaded(Blackboard board) {
    if (!loaded) {
      load(board);
    }
    return loaded;
  }

  /**
   * Leaves loaded false when the point vector is empty or init rejects the points, so ensureLoaded
   * will try again.
   */
  public void load(Blackboard board) {
    controlPoints = (FastVector)board.getGlobal(controlPointsKey, FastVector.class);
    if (controlPoints.size() == 0) {
      return;
    }
    kind = (String)board.getGlobal(kindKey, String.class);
    // Integer.parseInt throws NumberFormatException if the stored sample count is not an integer.
    samplesPerSegment = Integer.parseInt((String)board.getGlobal(samplesKey, String.class));
    if (!init(board, controlPoints)) {
      return;
    }
    loaded = true;
  }

  /**
   * With a null board, readValue casts each entry straight to Double instead of evaluating it.
   */
  public void initFromVector(FastVector points) {
    init(null, points);
  }

  /**
   * Returns false, with nothing set up, when validate rejects the points.
   */
  public boolean init(Blackboard board, FastVector points) {

    pointCount = points.size();
    if (!validate()) {
      return false;
    }

    firstValues = new double[pointCount];
    secondValues = new double[pointCount];
    thirdValues = new double[pointCount];

    for (int i = 0; i < pointCount; ++i) {
      FastVector p = (FastVector)points.get(i);
      firstValues[i] = readValue(board, p, 0);
      secondValues[i] = readValue(board, p, 1);
      // Points with only two entries keep 0 as their third value.
      if (p.size() > 2) {
        thirdValues[i] = readValue(board, p, 2);
        hasThirdValues = true;
      }
    }

    // Requires countSegments to return at least 1; segmentWeights[segmentCount - 1] below fails
    // otherwise.
    segmentCount = countSegments();

    segmentParams = new double[segmentCount][samplesPerSegment];
    firstCurves = new double[segmentCount][samplesPerSegment];
    secondCurves = new double[segmentCount][samplesPerSegment];
    if (hasThirdValues) {
      thirdCurves = new double[segmentCount][samplesPerSegment];
    }
    rawWeights = new double[segmentCount];
    totalWeight = 0;
    for (int j = 0; j < segmentCount; ++j) {
      rawWeights[j] = computeRawWeight(j);
      totalWeight += rawWeights[j];
    }

    // Example: raw weights 2, 1, 1 give total 4 and normalized weights 0.5, 0.25, then 1 - 0.75 =
    // 0.25.
    segmentWeights = new double[segmentCount];
    double accum = 0;
    for (int j = 0; j < segmentCount - 1; ++j) {
      segmentWeights[j] = rawWeights[j] / totalWeight;
      accum += segmentWeights[j];
    }
    segmentWeights[segmentCount - 1] = 1 - accum;
    return true;
  }

  /**
   * Indices outside the point give 0; with a board each entry is evaluated to a Double, and a
   * MesonException also yields 0.
   */
  private final double readValue(Blackboard board, FastVector arr, int idx) {
    if (idx < 0 || idx >= arr.size()) {
      return 0;
    } else {
      if (board == null) {
        return (Double)arr.get(idx);
      } else {
        try {
          return (Double)(board.evaluate(arr.get(idx), Double.class));
        }
        catch (MesonException err) {
          return 0.0;
        }
      }
    }
  }

  public double getTotalWeight() {
    return totalWeight;
  }

  /**
   * Sums unnormalized weights of the segments before idx; with raw weights 2, 1, 1 and idx 2 this
   * is 3, or 0.75 after dividing by getTotalWeight.
   */
  public double cumulativeWeight(int idx) {
    double total = 0;
    for (int i = 0; i < idx; ++i) {
      total += rawWeights[i];
    }
    return total;
  }

  public double getRawWeight(int segmentIndex) {
    return rawWeights[segmentIndex];
  }

  /**
   * With weights 0.5, 0.25, 0.25 and u = 0.6, the running sum first covers u at segment 1, giving
   * local u = (0.6 - 0.5) / 0.25 = 0.4; the last control value is returned only if rounding keeps
   * the sum below u.
   */
  public double firstValueAt(double u) {
    // clamp to [0, 1]
    if (u < 0) { u = 0; }
    if (u > 1) { u = 1; }

    double accum = 0;
    for (int i = 0; i < segmentCount; ++i) {
      accum += segmentWeights[i];
      if (u <= accum) {
        // TODO: bring out into a separate function recoverLocalU
        u = ((u - (accum - segmentWeights[i])) / segmentWeights[i]);
        return interpolate(segmentParams[i], firstCurves[i], u);
      }
    }

    return firstValues[firstValues.length - 1];
  }

  /**
   * Returns an index into the concatenated array of firstSamples: each earlier segment contributes
   * samplesPerSegment - 1 entries because its last sample is shared with the next segment.
   */
  public int segmentIndexAt(double u) {
    // clamp to [0, 1]
    if (u < 0) { u = 0; }
    if (u > 1) { u = 1; }

    int idxOffset = 0;
    double accum = 0;
    for (int i = 0; i < segmentCount; ++i) {
      accum += segmentWeights[i];
      if (u <= accum) {
        // TODO: bring out into a separate function recoverLocalU
        u = ((u - (accum - segmentWeights[i])) / segmentWeights[i]);
        return idxOffset + findSegment(segmentParams[i], u);
      }
      idxOffset += samplesPerSegment - 1;
    }
    return idxOffset;
  }

  /**
   * The search keeps params[idx0] <= u < params[idx1] until the two indices are adjacent, then
   * interpolates linearly; a u beyond a row's ends extrapolates from the outermost pair.
   */
  public double interpolate(double[] params, double[] vals, double u) {
    int idx0 = 0;
    int idx1 = samplesPerSegment - 1;
    int idxM = 0;
    while (true) {
      if ((idx1 - idx0) <= 1) {
        break;
      }
      idxM = (idx0 + idx1) / 2;
      if (u < params[idxM]) {
        idx1 = idxM;
      } else {
        idx0 = idxM;
      }
    }
    return vals[idx0] + (u - params[idx0]) / (params[idx1] - params[idx0]) * (vals[idx1] - vals[idx0]);
  }

  /**
   * Same bisection as interpolate, returning the lower bracketing index instead of a value.
   */
  public int findSegment(double[] params, double u) {
    int idx0 = 0;
    int idx1 = samplesPerSegment - 1;
    int idxM = 0;
    while (true) {
      if ((idx1 - idx0) <= 1) {
        return idx0;
      }
      idxM = (idx0 + idx1) / 2;
      if (u < params[idxM]) {
        idx1 = idxM;
      } else {
        idx0 = idxM;
      }
    }
  }

  /**
   * Stays 0 if no segment's running sum reaches u.
   */
  public double angleAt(double u) {
    double angle = 0;

    if (u < 0) { u = 0; }
    if (u > 1) { u = 1; }

    double accum = 0;
    for (int i = 0; i < segmentCount; ++i) {
      accum += segmentWeights[i];
      if (u <= accum) {
        u = ((u - (accum - segmentWeights[i])) / segmentWeights[i]);
        angle = slopeAngle(segmentParams[i], firstCurves[i], secondCurves[i], u);
        break;
      }
    }

    return angle;
  }

  /**
   * Unlike angleAt, u here is already local to the chosen segment.
   */
  public double angleAtSegment(double u, int segmentIndex) {
    if (segmentIndex < 0 || segmentIndex >= segmentCount) {
      System.err.println("Spline " + name + ". Invalid segment index: " + segmentIndex);
      return 0;
    }
    if (u < 0) { u = 0; }
    if (u > 1) { u = 1; }
    return slopeAngle(segmentParams[segmentIndex], firstCurves[segmentIndex], secondCurves[segmentIndex], u);
  }

  /**
   * Angle in degrees of the chord between the two bracketing samples, using the first curve as x
   * and the second as y, negated; a step of +1 in both gives atan2 = 45 degrees and returns -45.
   */
  private final double slopeAngle(double[] params, double[] varValues, double[] fixedValues, double u) {
    int idx0 = 0;
    int idx1 = samplesPerSegment - 1;
    int idxM = 0;
    while (true) {
      if ((idx1 - idx0) <= 1) {
        break;
      }
      idxM = (idx0 + idx1) / 2;
      if (u < params[idxM]) {
        idx1 = idxM;
      } else {
        idx0 = idxM;
      }
    }
    return -Math.atan2(fixedValues[idx1] - fixedValues[idx0], varValues[idx1] - varValues[idx0]) * 180 / Math.PI;
  }

  public double firstValueAtSegment(double u, int segmentIndex) {
    if (segmentIndex >= 0 && segmentIndex < segmentCount) {
      // clamp to [0, 1]
      if (u < 0) { u = 0; }
      if (u > 1) { u = 1; }
      return interpolate(segmentParams[segmentIndex], firstCurves[segmentIndex], u);
    } else {
      System.err.println("Spline " + name + ". Invalid segment index: " + segmentIndex);
      return 0;
    }
  }

  public double secondValueAt(double u) {
    // clamp to [0, 1]
    if (u < 0) { u = 0; }
    if (u > 1) { u = 1; }

    double accum = 0;
    for (int i = 0; i < segmentCount; ++i) {
      accum += segmentWeights[i];
      if (u <= accum) {
        // TODO: bring out into a separate function recoverLocalU
        u = ((u - (accum - segmentWeights[i])) / segmentWeights[i]);
        return interpolate(segmentParams[i], secondCurves[i], u);
      }
    }

    return secondValues[secondValues.length - 1];
  }

  public double secondValueAtSegment(double u, int segmentIndex) {
    if (segmentIndex >= 0 && segmentIndex < segmentCount) {
      // clamp to [0, 1]
      if (u < 0) { u = 0; }
      if (u > 1) { u = 1; }
      return interpolate(segmentParams[segmentIndex], secondCurves[segmentIndex], u);
    } else {
      System.err.println("Spline " + name + ". Invalid segment index: " + segmentIndex);
      return 0;
    }
  }

  /**
   * Returns 0 when no point had a third value, since thirdCurves was never allocated then.
   */
  public double thirdValueAt(double u) {
    if (hasThirdValues == false) { return 0; }

    if (u < 0) { u = 0; }
    if (u >= 1) { u = 1; }

    double accum = 0;
    for (int i = 0; i < segmentCount; ++i) {
      accum += segmentWeights[i];
      if (u <= accum) {
        // TODO: bring out into a separate function recoverLocalU
        u = ((u - (accum - segmentWeights[i])) / segmentWeights[i]);
        return interpolate(segmentParams[i], thirdCurves[i], u);
      }
    }

    return thirdValues[thirdValues.length - 1];
  }

  /**
   * The index check comes first, so a bad index is logged even when there are no third values.
   */
  public double thirdValueAtSegment(double u, int segmentIndex) {
    if (segmentIndex < 0 || segmentIndex >= segmentCount) {
      System.err.println("Spline " + name + ". Invalid segment index: " + segmentIndex);
      return 0;
    }

    if (hasThirdValues == false) { return 0; }
    // clamp to [0, 1]
    if (u < 0) { u = 0; }
    if (u > 1) { u = 1; }

    return interpolate(segmentParams[segmentIndex], thirdCurves[segmentIndex], u);
  }

  /**
   * Concatenates all segments but drops each segment's last sample, which equals the next one's
   * first, then appends the final sample; 3 segments of 500 samples give 1 + 3 * 499 = 1498
   * entries.
   */
  public double[] firstSamples() {
    double[] pts = new double[1 + segmentCount*(samplesPerSegment - 1)];
    int k = 0;
    for (int i = 0; i < segmentCount; ++i) {
      for (int j = 0; j < samplesPerSegment - 1; ++j) {
        pts[k] = firstCurves[i][j];
        k++;
      }
    }
    pts[pts.length - 1] = firstCurves[segmentCount - 1][samplesPerSegment - 1];
    return pts;
  }

  public double[] secondSamples() {
    double[] pts = new double[1 + segmentCount*(samplesPerSegment - 1)];
    int k = 0;
    for (int i = 0; i < segmentCount; ++i) {
      for (int j = 0; j < samplesPerSegment - 1; ++j) {
        pts[k] = secondCurves[i][j];
        k++;
      }
    }
    pts[pts.length - 1] = secondCurves[segmentCount - 1][samplesPerSegment - 1];
    return pts;
  }

  /**
   * Converts each local parameter to a global one as u_min + weight * local, in the same order as
   * firstSamples, and sets the final entry to exactly 1.
   */
  public double[] sampleParameters() {
    double[] params = new double[1 + segmentCount*(samplesPerSegment - 1)];
    double u_min = 0;
    int k = 0;
    for (int i = 0; i < segmentCount; ++i) {
      double w = segmentWeights[i];
      for (int j = 0; j < samplesPerSegment - 1; ++j) {
        params[k] = u_min + w*segmentParams[i][j];
        k++;
      }
      u_min += w;
    }
    params[params.length - 1] = 1;
    return params;
  }
}
