/*
 * Turns the inherited control point arrays into sampled Catmull-Rom curve segments. countSegments
 * has to run first: it reads the tension tau from the blackboard and returns pointCount - 3.
 * computeRawWeight then evaluates each segment's cubic at samplesPerSegment evenly spaced t
 * values. It stores the positions in the curve arrays and the running chord length, scaled to
 * 0..1, in segmentParams, and returns the segment's total length.
 */
package unnamed;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.StringPair;
import com.brivorio.meson.spline.MesonSpline;

public class CatmullRomSpline extends MesonSpline
{
    // catmull-rom

    private StringPair tauKey;
    /**
     * Set by countSegments, which therefore has to run before computeRawWeight.
     */
    private double tau;
    private Blackboard blackboard;

    /**
     * Leaves blackboard and tauKey unset, so countSegments needs the other constructor.
     */
    public CatmullRomSpline()
    {
    }

    public CatmullRomSpline( Blackboard blackboard, String name )
    {
        super(blackboard,name);
        this.blackboard = blackboard;
        tauKey = blackboard.newStringPair(name, ".tau");
    }

    @Override
    public final boolean validate()
    {
        // Four points are the minimum for one segment, since countSegments returns pointCount - 3.
        if (pointCount < 4)
        {
            System.err.println( "Spline "+super.name+". Invalid count "+pointCount+" of the CatmullRom spline sequence's control points" );
            return false;
        }
        return true;
    }

    @Override
    public int countSegments()
    {
        // The value is read anew on every call. A missing or unparsable value falls back to 0.5
        // and prints the trace.
        String str = (String) blackboard.getGlobal(tauKey, String.class);
        try
        {
            tau = Float.parseFloat(str);
        } catch (Exception e)
        {
            tau = 0.5;
            e.printStackTrace(System.err);
        }
        // Segment k uses points k to k + 3 but runs only from point k + 1 to k + 2, so 6 points
        // give 3 segments.
        return pointCount - 3;
    }

    @Override
    public final double computeRawWeight( int segmentIndex )
    {
        int controlIndex = segmentIndex;
        double x1 = firstValues[controlIndex];
        double y1 = secondValues[controlIndex];
        double x2 = firstValues[controlIndex + 1];
        double y2 = secondValues[controlIndex + 1];
        double x3 = firstValues[controlIndex + 2];
        double y3 = secondValues[controlIndex + 2];
        double x4 = firstValues[controlIndex + 3];
        double y4 = secondValues[controlIndex + 3];
        double z1 = 0;
        double z2 = 0;
        double z3 = 0;
        double z4 = 0;
        if ( hasThirdValues )
        {
            z1 = thirdValues[controlIndex];
            z2 = thirdValues[controlIndex + 1];
            z3 = thirdValues[controlIndex + 2];
            z4 = thirdValues[controlIndex + 3];
        }
        double lastX = 0;
        double lastY = 0;
        double lastZ = 0;
        double totalWeight = 0;
        // The first sample lands at t = 0 and the last at t = 1; with 5 samples, dt is 0.25.
        double dt = 1.0 / (samplesPerSegment - 1);
        for ( int sample = 0; sample < samplesPerSegment; ++ sample )
        {
            double t = sample * dt;
            double x = interpolate( t, x1, x2, x3, x4 );
            double y = interpolate( t, y1, y2, y3, y4 );
            double z = 0;
            if ( hasThirdValues )
            {
                z = interpolate( t, z1, z2, z3, z4 );
            }
            // The last values start at 0 rather than at a real point, so the t > 0 test below
            // keeps the first difference out of the total.
            double dx = lastX - x;
            double dy = lastY - y;
            double dz = lastZ - z;
            // weight (first sample has zero weight)
            if ( t > 0 )
            {
                totalWeight += Math.sqrt( dx * dx + dy * dy + dz * dz );
            }
            // The running chord length up to this sample, not yet normalised.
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
        // Turns running lengths into fractions of the total, for example 0, 2, 5 become 0, 0.4, 1.
        // A segment of zero length gives 0 / 0 here, which is NaN.
        for ( int sample = 0; sample < samplesPerSegment; ++ sample )
        {
            segmentParams[segmentIndex][sample] /= totalWeight;
        }
        return totalWeight;
    }

    /**
     * With tau 0.5 this is the uniform Catmull-Rom cubic. The slope at t = 0 is tau * (p3 - p1).
     */
    private final double interpolate( double t, double p1, double p2, double p3, double p4 )
    {
        // This evaluates to p2 at t = 0 and to p3 at t = 1, for any tau.
        return p2 + (-tau * p1 + tau * p3) * t
                + (2 * tau * p1 + (tau - 3) * p2 + (3 - 2 * tau) * p3 + (-tau) * p4) * t * t
                + (-tau * p1 + (2 - tau) * p2 + (tau - 2) * p3 + tau * p4) * t * t * t;
    }

}
