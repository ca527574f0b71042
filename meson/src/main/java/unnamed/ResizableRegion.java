/*
 * Holds an editable region in image pixels and turns mouse presses, drags, releases and double
 * clicks into drawing out, resizing or moving it. A press records which corner handle or the
 * interior was hit, a drag applies mouse offsets to the matching edges, and a release clears that
 * state, so the calls must come in that order. HighlightRect and Ellipse are drawn out from an
 * inactive start, while PolygonShape routes presses, moves and drops to its own methods.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

public abstract class ResizableRegion
{
	/**
	 * Pixel reach of the corner handles, of the hit margin around the bounds and of the drawn
	 * corner strokes.
	 */
	public final int HANDLE_SIZE = 7;
    public int left, top, width, height;
	private int originX, originY, dragX, dragY;
	private boolean dragging = false, moving = false;
	/**
	 * Corner hit on press: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, -1 interior
	 * move.
	 */
	private int handleIndex;
	public boolean active = true,
                   hidden = false,
                   editing,
                   selected;
	public JScrollPane scrollPane;

 	public ResizableRegion( JScrollPane scrollPane)
	{
		this.scrollPane = scrollPane;
	}

 	public ResizableRegion( JScrollPane scrollPane, RoiElement element)
	{
	  this(scrollPane,
	       imageWidthOf(scrollPane),
	       imageHeightOf(scrollPane),
	       element);
	}

 	public ResizableRegion( int srcImageWidth,
			int srcImageHeight,
			RoiElement element)
	{
	  this(null, srcImageWidth, srcImageHeight, element);
	}


 	public ResizableRegion( JScrollPane scrollPane,
			int srcImageWidth,
			int srcImageHeight,
			RoiElement element)
	{
		this.scrollPane = scrollPane;
      // new absoulute dimension based on image dimension
		left = (int)(srcImageWidth * element.getX0() + 0.5f);
		top = (int)(srcImageHeight * element.getY0() + 0.5f);
		width = (int)(srcImageWidth * element.getWidth() + 0.5f);
		height = (int)(srcImageHeight * element.getHeight() + 0.5f);

		active = true;
	}

	public int getImageWidth()
	{
		// Requires the viewport's view to be a JLabel with an icon, otherwise the cast throws.
		return ((JLabel)scrollPane.getViewport().getView()).getIcon().getIconWidth();
	}

 public static
 int imageWidthOf(JScrollPane scrollPane)
 {
		return ((JLabel)scrollPane.getViewport().getView()).getIcon().getIconWidth();
 } 

	public int getImageHeight()
	{
		return ((JLabel)scrollPane.getViewport().getView()).getIcon().getIconHeight();
	}

	public static
	int imageHeightOf( final JScrollPane jsp)
	{
		return ((JLabel)jsp.getViewport().getView()).getIcon().getIconHeight();
	}

	abstract
	public void release();

	abstract
	public boolean containsPoint(float x, float y, float thres);

	public boolean isActive()
	{
		return active;
	}

 	public boolean containsPointWithin(float x, float y, float thres)
	{
		// Bounds are half-open and widened by thres on every side. E.g. left 100, width 50, thres
		// 2 accepts x from 98 up to but not including 152.
		if((x < left - thres) ||
           (x >= left + width + thres))
			return false;
		if((y < top - thres) ||
           (y >= top + height + thres))
			return false;

		return true;
	}

   public Rectangle getBounds()
	{
		return new Rectangle(left, top, width, height);
	}

   public boolean isVisible()
	{
	  return !hidden;
	}

	public boolean isEditing()
	{
	  return editing;
	}

 public void setEditing(boolean flag)
 {
	editing = flag;
 }

	// check if pos (x/y) is within the region's border +/- margin
	public final boolean isInsideMargin(int x, int y)
	{
		// Same half-open test with the margin fixed at HANDLE_SIZE, so a press just outside the
		// bounds still reaches a handle.
		if( x < left - HANDLE_SIZE) return false;
		if( x >= left + width + HANDLE_SIZE) return false;
		if( y < top - HANDLE_SIZE) return false;
		if( y >= top + height + HANDLE_SIZE) return false;

		return true;
	}

	public void drawFrame(Graphics g, ResizableRegion _r)
	{
		if( hidden) return;
		if(width <= 0 ||
		   height <= 0) return; // exit if region has no size (e.g. uninitialized)

        if( this == _r) g.setColor(Color.yellow);
        else g.setColor(Color.white);

		int right = left + width;
		int bottom = top + height;

		// draw frame bounding box on left top, right top, right bottom and bottom left edges
		g.drawLine(left, top, left + HANDLE_SIZE, top);
 		g.drawLine(left, top, left, top + HANDLE_SIZE);

		g.drawLine(right - HANDLE_SIZE, top, right, top);
 		g.drawLine(right, top, right, top + HANDLE_SIZE);

		g.drawLine(right, bottom, right - HANDLE_SIZE, bottom);
 		g.drawLine(right, bottom, right, bottom - HANDLE_SIZE);

		g.drawLine(left, bottom, left + HANDLE_SIZE, bottom);
 		g.drawLine(left, bottom, left, bottom - HANDLE_SIZE);
	}

	public final void drawCross( Graphics g, int x, int y)
	{
		g.drawLine(x - HANDLE_SIZE, y, x + HANDLE_SIZE, y);
		g.drawLine(x, y - HANDLE_SIZE, x, y + HANDLE_SIZE);
	}


   final
    public boolean onMousePress(int x, int y,
							 boolean shiftDown,
							 int button)
	{
			if(hidden) return false;

			// A HighlightRect or Ellipse that is not yet active anchors both corners at the press
			// point and starts drawing out. Once active, a press outside the margin is ignored.
			if((this instanceof HighlightRect) ||
				 (this instanceof Ellipse))
			{
				if(active == true)
				{
					if(!isInsideMargin(x, y))
					{
	   					return false;
					}
				}
				else //!active -> fix position and start resize
				{
					left = x;
					originX = x;
					dragX = x;

					top = y;
 					originY = y;
					dragY = y;
					return true;
				}
			}

			if(this instanceof PolygonShape)
			{
				// An inactive polygon takes a vertex on each left-button press and claims every
				// press, so the handle logic below is never reached for it.
				if(active == false)
				{
					if (button == MouseEvent.BUTTON1)
					{
	    				((PolygonShape)this).addPoint(x, y);
					}

					return true;
				}
				else
				{
					// An active polygon offers the press to its own handler first. If declined,
					// the press falls through to the handle logic below.
					if(((PolygonShape)this).handlePress(x, y, shiftDown, button))
					{
					  scrollPane.setCursor(new Cursor(Cursor.HAND_CURSOR));
		 			  return true;
					}
				}
			}

			if(!isInsideMargin(x, y)) return false;

			dragging = true;

			// Corners are tested in this order, so on a small region the first match wins. E.g.
			// width 10, a press at left+5 on the top edge is near both top corners and selects 0.
			if(nearPoint(x, y, left, top))
				handleIndex = 0;
			else if(nearPoint(x, y, left + width, top))
				handleIndex = 1;
			else if(nearPoint(x, y, left + width, top + height))
				handleIndex = 2;
			else if(nearPoint(x, y, left, top + height))
				handleIndex = 3;
			else
				handleIndex = -1;

        	return true;
	}

   final
    public boolean onMouseDrag(int x, int y)
	{
		if(hidden) return false;

		if(this instanceof Ellipse)
			((Ellipse)this).release();

		if((this instanceof HighlightRect) ||
				(this instanceof Ellipse))
		{
			if(active == true)
			{
				if(!dragging)
					return false;
			}
			else //!active -> just adjust x & y
			{
				// Drag values are offsets that accumulate into dragX/Y. The bounds are recomputed
				// from the anchor, so dragging up or left still gives positive sizes. E.g. origin
				// 100 and offsets totalling -30 give left 70, width 30.
				dragX += x;
				dragY += y;

				left = Math.min(originX, dragX);
				top = Math.min(originY, dragY);

				width = Math.abs(originX - dragX);
				height = Math.abs(originY - dragY);

                return true;
			}
		}

		if(editing && active == false)
		{
			PolygonShape ps = (PolygonShape)this;
			ps.addPoint(x, y);
			return true;
		}

		if(this instanceof PolygonShape)
		{
			boolean moveHandled = false;

			// When not editing, a polygon tries to move by the offsets. If it does not move, an
			// inactive polygon still consumes the drag.
			if(editing == false)
				moveHandled = ((PolygonShape)this).dragBy(x, y);

			if(moveHandled == true)
                return true;

			if(active == false)
				return true;
        }

   		if(!dragging) return false;

		int __left = left,
            __top = top,
            __width = width,
            __height = height;

		// Each handle moves its own edges and changes the size by the opposite amount, keeping the
		// far corner fixed. E.g. left 100, width 50, offset +5 gives left 105, width 45, with the
		// right edge still at 150.
		if(handleIndex == 0) // Top Left
		{
			left += x;
			top += y;
			width -= x;
			height -= y;
		} else if(handleIndex == 1) // Top Right
		{
			top += y;
			width += x;
			height -= y;
		} else if(handleIndex == 2) // Bottom Right
		{
			width += x;
			height += y;
        } else if(handleIndex == 3) // Bottom Left
        {
			left += x;
			width -= x;
			height += y;
        } else // Middle
        {
			left += x;
			top += y;
		}

		// A result with width or height of 8 or less restores all four saved values, so that step
		// of the resize or move is dropped as a whole.
		if( width <= 8 || height <= 8) // Specify smallest region size
		{
			left = __left;
			top = __top;
			width = __width;
			height = __height;
		}

		// The subclass hook runs after every drag step, whether it was kept or undone.
		release();

		return true;
	}

	final
    public boolean onMouseRelease(int x, int y)
	{
 		  selected = false;
          scrollPane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

          if((this instanceof HighlightRect) ||
             (this instanceof Ellipse))
          {
             if(active == false)
             {
                // A finished draw with no area, such as a click without a drag, collapses to an
                // all-zero region that stays inactive and that drawFrame skips.
                if(width > 0 && height > 0)
                   active = true;
                else
                {
                   left = 0;
					       top = 0;
					       width = 0;
					       height = 0;
					    }

                return true;
             }
          }

          if(this instanceof PolygonShape)
		  {
                  // An editing, inactive polygon is normalized on release. Otherwise a non-editing
                  // polygon returns whether dropAt handled the release, and an editing, active one
                  // returns false.
                  if(editing && (active == false))
                  {
                     ((PolygonShape)this).normalize();

                     return true;
				  }
                  else
                  {
                      boolean dropHandled = false;
                      if(editing == false)
                        dropHandled = ((PolygonShape)this).dropAt(x, y);
                      return dropHandled;
				  }
		  }

          if(moving)
          {
                moving = false;
                return true;
          }

          // A release with no preceding press inside the margin returns false.
          if(!dragging) return false;
          dragging = false;

        return true;
	}
  
	final
	public boolean onDoubleClick(int x, int y, int clickCount)
	{
  		if(clickCount > 1)
  		{
			 if(this instanceof PolygonShape)
			 {
                PolygonShape ps = (PolygonShape)this;
                ps.normalize();
                this.setEditing(false);
                return true;
			 }
		}

		return false;
    }

	public boolean nearPoint( int x, int y, int x2, int y2)
	{
        return ((Math.abs(x - x2) <= HANDLE_SIZE) && (Math.abs(y - y2) <= HANDLE_SIZE));
	}

	public Shape getShape()
    {
        // An Ellipse, or any subclass other than PolygonShape and HighlightRect, yields null.
        if(this instanceof PolygonShape)
		{
			PolygonShape ps = (PolygonShape)this;
			return ps.getPolygon();
		}

        if(this instanceof HighlightRect)
			return new Rectangle(left, top, width, height);

        return null;
    }
};
