/*
 * Models an elliptical region that is drawn as an oval inside its bounding box and that tests
 * points against it. drawFrame draws the oval and stores the box centre; release derives the two
 * foci and the major axis from the box. containsPoint then counts a point as inside when its
 * summed distance to both foci is at most the major axis plus a tolerance. The foci are only as
 * current as the last release call.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JScrollPane;

public class Ellipse extends ResizableRegion {

    public double focus1X, focus1Y;
    public double focus2X, focus2Y;
    public double majorAxis;
    /**
     * Set in drawFrame and read by the circular branch of release, so they hold the centre of the
     * last drawn frame.
     */
    public int centerX, centerY;
    private boolean circular = false;
    private int lastDiameter;

    /**
     * Only this constructor clears active; the other two keep whatever the superclass sets.
     */
    public Ellipse(JScrollPane sp) {
        super(sp);
        active = false;
    }

    public Ellipse(JScrollPane sp, RoiElement parent) {
        super(sp, parent);
    }

    public Ellipse(int opcode, int version, RoiElement parent) {
        super(opcode, version, parent);
    }

    @Override
    public final void drawFrame(Graphics g, ResizableRegion selectedRoi) {
        super.drawFrame(g, selectedRoi);
        g.setColor(Color.red);
        g.drawOval(left, top, width, height);
        g.setColor(Color.white);

        // Integer division rounds down, so a box 7 wide at left 10 has centre 13.
        centerX = left + width / 2;
        centerY = top + height / 2;
        super.drawCross(g, centerX, centerY);
    }

    @Override
    public final void release() {
        if (circular) {
            // The box is made square at the larger side and recentred on the last drawn centre;
            // both foci then sit at that centre.
            if (lastDiameter != width || lastDiameter != height) {
                int maxDiameter = Math.max(width, height);
                height = width = maxDiameter;
                left = centerX - width / 2;
                top = centerY - height / 2;
                majorAxis = width;
                lastDiameter = width;
            }
            focus1X = focus2X = centerX;
            focus1Y = focus2Y = centerY;
        } else {
            // For a box 10 wide and 6 high, x = sqrt(100 - 36) / 2 = 4, so the foci lie 1 and 9
            // from left and the major axis is 10.
            if (width >= height) {
                double x = Math.sqrt(width * width - height * height) / 2;
                focus1X = left + width / 2.0 - x;
                focus1Y = top + height / 2.0;
                focus2X = left + width / 2.0 + x;
                focus2Y = focus1Y;
                majorAxis = width;
            } else {
                double x = Math.sqrt(height * height - width * width) / 2;
                focus1X = left + width / 2.0;
                focus1Y = top + height / 2.0 - x;
                focus2X = focus1X;
                focus2Y = top + height / 2.0 + x;
                majorAxis = height;
            }
        }
    }

    @Override
    public boolean containsPoint(float imgMouseX, float imgMouseY, float tolerance) {
        // The inherited check runs with tolerance 0, so tolerance only relaxes the focal-distance
        // test below.
        if (!containsPointWithin(imgMouseX, imgMouseY, 0.0F)) {
            return false;
        }
        // inside when the summed distances to both foci do not exceed the major axis
        return Math.sqrt((imgMouseX - focus1X) * (imgMouseX - focus1X) + (imgMouseY - focus1Y) * (imgMouseY - focus1Y)) + Math.sqrt((imgMouseX - focus2X) * (imgMouseX - focus2X) + (imgMouseY - focus2Y) * (imgMouseY - focus2Y)) <= majorAxis + tolerance;
    }
    
}
