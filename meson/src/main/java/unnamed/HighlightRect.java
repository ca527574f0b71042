/*
 * Shows a red rectangle around a region before the inherited frame drawing, ignores release, and
 * hit-tests points against its bounds widened by a tolerance.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JScrollPane;

public class HighlightRect extends ResizableRegion {
	
  public HighlightRect(JScrollPane drawPanel) {
    super(drawPanel);
    active = false;
  }

  public HighlightRect(JScrollPane drawPanel, RoiElement parent) {
    super(drawPanel, parent);
  }

  public HighlightRect(int w, int h, RoiElement parent) {
    super(w, h, parent);
  }

  @Override
  public final void drawFrame(Graphics graph, ResizableRegion pivot) {
    graph.setColor(Color.red);
    graph.drawRect(left, top, width, height);
    super.drawFrame(graph, pivot);
  }

  @Override
  public final void release() {};

  @Override
  public boolean containsPoint(final float x, final float y, final float error) {
    return x >= left - error && 
           x < left + width + error &&
           y >= top - error &&
           y < top + height + error;
  }
}
