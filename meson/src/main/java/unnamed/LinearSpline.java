/*
 * Builds straight segments between consecutive control points. countSegments fixes two samples per
 * segment and returns pointCount - 1. computeRawWeight then stores each segment's two endpoints
 * with parameters 0 and 1 and returns its straight-line length.
 */
package unnamed;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.spline.MesonSpline;

public class LinearSpline extends MesonSpline
{
    public LinearSpline()
    {
    }

    public LinearSpline( Blackboard blackboard, String name )
    {
        super(blackboard,name);
    }

    @Override
    public final boolean validate()
    {
        // Two points are the minimum for one segment.
        if (pointCount < 2)
        {
            System.err.println( "Spline "+name+". Invalid count "+pointCount+" of the Linear spline sequence's control points" );
            return false;
        }
        return true;
    }

    @Override
    public final int countSegments()
    {
        // computeRawWeight fills only sample slots 0 and 1, so it depends on this being 2.
        samplesPerSegment = 2;
        return pointCount - 1;
    }

    @Override
    public final double computeRawWeight( int cpointIndex )
    {
        int controlIndex = cpointIndex;
        double x1 = firstValues[controlIndex];
        double y1 = secondValues[controlIndex];
        double x2 = firstValues[controlIndex + 1];
        double y2 = secondValues[controlIndex + 1];
        double z1 = 0;
        double z2 = 0;
        if ( hasThirdValues )
        {
            z1 = thirdValues[controlIndex];
            z2 = thirdValues[controlIndex + 1];
        }
        // Without third values the z terms stay 0, so the length is planar: (0, 0) to (3, 4) gives
        // 5.
        double totalWeight = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) + (z1 - z2) * (z1 - z2));
        // Fixed parameters avoid dividing by the length, so coincident points give weight 0
        // without NaN.
        segmentParams[cpointIndex][0] = 0.0;
        segmentParams[cpointIndex][1] = 1.0;
        firstCurves[cpointIndex][0] = x1;
        secondCurves[cpointIndex][0] = y1;
        firstCurves[cpointIndex][1] = x2;
        secondCurves[cpointIndex][1] = y2;
        if ( hasThirdValues )
        {
            thirdCurves[cpointIndex][0] = z1;
            thirdCurves[cpointIndex][1] = z2;
        }
        return totalWeight;
    }

}
