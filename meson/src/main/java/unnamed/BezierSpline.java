/*
 * Cubic Bezier spline made of four-point segments that share end points, on top of MesonSpline's
 * control-point and sample arrays. computeRawWeight samples one segment at evenly spaced
 * parameters, stores the points, accumulates chord lengths as a running weight, normalizes those
 * weights to run from 0 to 1 and returns the segment's approximate length.
 */
package unnamed;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.spline.MesonSpline;

public class BezierSpline extends MesonSpline
{
    public BezierSpline()
    {
    }

    public BezierSpline( Blackboard blackboard, String name )
    {
        super(blackboard,name);
    }

    @Override
    public final boolean validate()
    {
        // A full sequence has 3k+1 points; other counts only print a warning, validate still
        // returns true, and countSegments drops the leftover points (e.g. 8 points give 2
        // segments).
        if ((pointCount - 1 ) % 3 != 0)
        {
            System.err.println( "Spline "+name+". Invalid count "+pointCount+" of the Bezier spline sequence's control points" );
        }
        return true;
    }

    @Override
    public final int countSegments()
    {
        return (pointCount - 1) / 3;
    }

    @Override
    public final double computeRawWeight( int segmentIndex )
    {
        // Segment k uses control points 3k to 3k+3, so its last point is the next segment's first;
        // e.g. segment 1 reads points 3 to 6.
        int index = 3 * segmentIndex;
        double x1 = firstValues[index];
        double y1 = secondValues[index];
        double x2 = firstValues[index + 1];
        double y2 = secondValues[index + 1];
        double x3 = firstValues[index + 2];
        double y3 = secondValues[index + 2];
        double x4 = firstValues[index + 3];
        double y4 = secondValues[index + 3];
        // Without third values z stays 0 throughout, so the length is measured in two dimensions.
        double z1 = 0;
        double z2 = 0;
        double z3 = 0;
        double z4 = 0;
        if ( hasThirdValues )
        {
            z1 = thirdValues[index];
            z2 = thirdValues[index + 1];
            z3 = thirdValues[index + 2];
            z4 = thirdValues[index + 3];
        }
        double lastX = 0;
        double lastY = 0;
        double lastZ = 0;
        double totalWeight = 0;
        // Needs at least two samples per segment; e.g. 5 samples give dt 0.25 and t = 0, 0.25,
        // 0.5, 0.75, 1, so both end points are sampled.
        double dt = 1.0 / (samplesPerSegment - 1);
        for ( int sample = 0; sample < samplesPerSegment; ++ sample )
        {
            double t = sample * dt;
            double x = (1 - t) * (1 - t) * (1 - t) * x1
                    + 3 * t * (1 - t) * (1 - t) * x2
                    + 3 * t * t * (1 - t) * x3
                    + t * t * t * x4;
            double y = (1 - t) * (1 - t) * (1 - t) * y1
                    + 3 * t * (1 - t) * (1 - t) * y2
                    + 3 * t * t * (1 - t) * y3
                    + t * t * t * y4;
            double z = 0;
            if ( hasThirdValues )
            {
                z = (1 - t) * (1 - t) * (1 - t) * z1
                        + 3 * t * (1 - t) * (1 - t) * z2
                        + 3 * t * t * (1 - t) * z3
                        + t * t * t * z4;
            }
            // lastX, lastY and lastZ start at 0, so the first sample's distance would be measured
            // from the origin, which is why only samples with t above 0 add to the weight.
            double dx = lastX - x;
            double dy = lastY - y;
            double dz = lastZ - z;
            // weight (first sample has zero weight)
            if ( t > 0 )
            {
                totalWeight += Math.sqrt( dx * dx + dy * dy + dz * dz );
            }
            segmentParams[segmentIndex][sample] = totalWeight;
            firstCurves[segmentIndex][sample] = x;
            secondCurves[segmentIndex][sample] = y;
            if ( hasThirdValues )
            {
                thirdCurves[segmentIndex][sample] = z;
            }
            lastX = x;
            lastY = y;
            lastZ = z;
        }
        // Scales the running weights to rise from 0 at the first sample to 1 at the last; when
        // every sampled point coincides the total is 0 and the division yields NaN.
        for ( int sample = 0; sample < samplesPerSegment; ++ sample )
        {
            segmentParams[segmentIndex][sample] /= totalWeight;
        }
        return totalWeight;
    }
}
