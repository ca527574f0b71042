/*
 * A draggable OpenGL toolbar panel holds ImageButtons in a two-column grid, can be flung with
 * simple friction physics, and snaps corner to corner onto other widgets in the same toolbox. The
 * mouse handlers move it by its header and call clampToBounds, updateVelocity and linkNeighbors in
 * that order, while the owner calls stepPhysics each frame to move flung widgets. The static
 * movingCount goes up in setVelocity and down as moving widgets stop, and while it is nonzero
 * neither linking nor the split-off click runs. A joined pair point at each other through peer,
 * and attachSide records which joining case matched, which draw uses to place the split-off icon.
 */
package unnamed;

import com.brivorio.meson.gl.MesonGLWhiteboard;
import com.brivorio.meson.gl.MesonGLWhiteboard.ImageButton;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.media.opengl.GL2;

public class WhiteboardWidget {
	
	/**
	 * Shared by every instance: setVelocity raises it, and stepPhysics lowers it each time a
	 * widget comes to rest while it is positive.
	 */
	public static int movingCount;
	public static boolean physicsEnabled = true;
	
	private float friction = 0.4f;
	private double angle;
	private float velocityX, velocityY;
	private long lastDragFrame;
	private long frameCount;
	
	private MesonGLWhiteboard whiteboard;
	private WhiteboardToolbox container;
	
	// Layout state
	private int posX = 200, posY = 200;
	private int width = 143, height = 315;
	private int headerHeight = 30;
	
	private int topPadding = 11;
	private int rowSpacing = 7;
	private int leftPadding = 8;
	private int columnSpacing = 15;
	
	private float greyAlpha = 0.6f, whiteAlpha = 0.3f;
	private float[] greyColor = new float[] { 0.8f, 0.8f, 0.8f, greyAlpha };
	private float[] whiteColor = new float[] { 1.0f, 1.0f, 1.0f, whiteAlpha };
	private float[] blackColor = new float[] { 0, 0, 0, 1 };
	private float lineWidth = 2.0f;
	
	private GL2 gl;
	private int renderPass;
	
	// Interaction state
	private boolean dragging;
	private int lastMouseX, lastMouseY;
	private int prevPosX, prevPosY;
	
	private Vector buttons = new Vector();
	private float nextX = leftPadding;
	private float nextY = headerHeight + topPadding;
	
	private boolean attached;
	private boolean clamped;
	
	/**
	 * Corner indices for getCorner; attachSide reuses these values to name the joining case that
	 * attachTo chose, not a literal corner of this widget.
	 */
	private final int CORNER_TOP_LEFT = 0;
	private final int CORNER_TOP_RIGHT = 1;
	private final int CORNER_BOTTOM_RIGHT = 2;
	private final int CORNER_BOTTOM_LEFT = 3;
	private int attachSide;
	private WhiteboardWidget peer;
	
	private MesonGLWhiteboard.ImageButton separatorIcon;
	private MesonGLWhiteboard.ImageButton backgroundIcon;
	private boolean iconVisible;
	private float snapImpulse = 40.0f;
    
	// Scaling factor applied to pixel sizes, raised in headless presenter mode
	private static float scale = 1;
	/**
	 * In presenter mode each padding is scaled and rounded, e.g. topPadding 11 * 1.75 + 0.5 =
	 * 19.75, so 19. nextX and nextY are set again because their initializers ran with the unscaled
	 * values. Width and height come from the background texture size times scale, replacing the
	 * field defaults.
	 */
	public WhiteboardWidget(MesonGLWhiteboard whiteboard, WhiteboardToolbox container) {
		// In headless presenter mode, scale up pixel counts.
		if (whiteboard.getApplet().isHeadlessPresenterMode()) { 
			// scale is static, so one presenter-mode construction changes it for every instance
			// and for getScale.
			scale = 1.75f;
			topPadding   = (int)(topPadding   * scale + 0.5f);
			rowSpacing   = (int)(rowSpacing   * scale + 0.5f);
			leftPadding  = (int)(leftPadding  * scale + 0.5f);
			columnSpacing= (int)(columnSpacing* scale + 0.5f);
			headerHeight = (int)(headerHeight * scale + 0.5f);
			nextX = leftPadding;
			nextY = headerHeight + topPadding;
		}
		
		this.whiteboard = whiteboard;
		this.container = container;
		this.gl = whiteboard.getGL();
		
		// Load graphics resources
		separatorIcon = new ImageButton(gl).loadTextureSet("icon_separate", false, true);
		backgroundIcon = new ImageButton(gl).loadTextureSet("widget_bg", false, true);
		
		width = (int)(backgroundIcon.getWidth2() * scale  + 0.5f);
		height = (int)(backgroundIcon.getHeight2() * scale + 0.5f);
	}
	
	public static float getScale(){
		return scale;
	}
	
	/**
	 * Positions are button centres worked out from padding alone. With scale 1 and 30 px buttons,
	 * the first lands at (8+15, 41+15) = (23, 56) and nextX becomes 15+30 = 45. The second lands
	 * at (60, 56), then the row resets to leftPadding and nextY becomes 41+7+30 = 78. Odd counts
	 * therefore move to the right column and even counts start a new row.
	 */
	public void addButton(ImageButton button) {
		buttons.add(button);
		button.setPosition((int)(nextX + (button.width/2) * scale + 0.5f), (int)(nextY + (button.height/2) * scale + 0.5f));
		if (buttons.size() % 2 == 0) {
			nextX = leftPadding;
			nextY +=  rowSpacing + (int)(button.height * scale + 0.5f);
		} else {
			nextX = columnSpacing + (int)(button.width * scale + 0.5f);
		}
		button.useDpiScale = true;
		button.parent = this;
	}
	
	public boolean hasButton(ImageButton button){
		return buttons.contains(button);
	}
	
	public void onLayout(int width, int height) {
		
	}
	
	public Dimension getSize() {
		return new Dimension(width, height);
	}
	
	public void setPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
	}
	
	public int getPosX(){
		return posX;
	}
	
	public int getPosY(){
		return posY;
	}
	
	public void setHeaderHeight(int headerHeight){
		this.headerHeight = headerHeight;
	}
	
	public void setGreyColor(float[] color) {
		for (int i=0; i<4; i++)
			greyColor[i] = color[i];
	}
	
	public void setWhiteColor(float[] color) {
		for (int i=0; i<4; i++)
			whiteColor[i] = color[i];
	}
	
	public void setBlackColor(float[] color) {
		for (int i=0; i<4; i++)
			blackColor[i] = color[i];
	}
	
	/**
	 * frameCount is the clock that updateVelocity divides by, so it advances once per draw call.
	 * iconVisible records whether the split-off icon was drawn this frame, so that
	 * handleMousePressed only hit-tests an icon that is on screen.
	 */
	public void draw(int viewWidth, int pass) {
		renderPass = pass;
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		gl.glEnable(GL2.GL_BLEND);
		
		frameCount++;
		
		// Draw background
		backgroundIcon.drawGLScaled(pass, posX + width / 2, posY + height / 2, 0, 1.0f, scale, 1);
		
		// Render "Split off" button
		if (attached && (attachSide == CORNER_BOTTOM_LEFT || attachSide == CORNER_BOTTOM_RIGHT)){
			float offset = posX;
			if(attachSide == CORNER_BOTTOM_LEFT){
				offset += width;
			}
			separatorIcon.drawGLScaled(pass, offset, posY+headerHeight/2, 0, 1.0f, scale, 1);
			iconVisible = true;
		} else if(attached && (attachSide == CORNER_TOP_RIGHT)){
			float offset = posX+width/2;
			separatorIcon.drawGLScaled(pass, offset, posY+headerHeight/2, 0, 1.0f, scale, 1);
			iconVisible = true;
		} else if(attached && (attachSide == CORNER_TOP_LEFT)){
			float offset = posX+width/2;
		    separatorIcon.drawGLScaled(pass, offset, posY+height+headerHeight/2, 0, 1.0f, scale, 1);
		    iconVisible = true;
		} else {
			iconVisible = false;
		}
		
	}
	
	public boolean handleMousePressed(MouseEvent event) {
		
		lastDragFrame = frameCount;
		int x = event.getX();
		int y = event.getY();
		
		// Click on "Split off" button
		if (iconVisible && movingCount == 0) {
			float absX = Math.abs(x-separatorIcon.getX());
			float absY = Math.abs(y-separatorIcon.getY());
			if(absX <=separatorIcon.width*scale/2f && absY <=separatorIcon.height*scale/2f ){
				
				// Both widgets are detached and pushed apart horizontally at snapImpulse. Each
				// setVelocity call adds one to movingCount, so the count rises by two until both
				// come to rest.
				dragging = false;
				attached = false;
				peer.attached = false;
				if(attachSide == CORNER_BOTTOM_RIGHT || attachSide == CORNER_TOP_RIGHT){
					setVelocity(snapImpulse, 0);
					peer.setVelocity(-snapImpulse, 0);
				} else {
					setVelocity(-snapImpulse, 0);
					peer.setVelocity(snapImpulse, 0);
				}
				    
				return true;
			}
		}
		
		// The grab zone runs 20 px past each side edge and from headerHeight above posY to 8 px
		// below the header.
		if (x >= posX - 20 && x < posX + width + 20 &&
				y >= posY - headerHeight && y < posY + headerHeight + 8) {
			dragging = true;
			prevPosX = posX;
			prevPosY = posY;
			lastMouseX = x;
			lastMouseY = y;
			return true;
		}
		
		return false;
	}
	
	public boolean handleMouseDragged(MouseEvent event) {
		if (!dragging) return false;
		
		int x = event.getX();
		int y = event.getY();
		// The mouse delta is applied first, then the position is clamped to the canvas, then
		// velocity is sampled, and only then is the widget relinked.
		posX += (x - lastMouseX);
		posY += (y - lastMouseY);
		
		clampToBounds();
		updateVelocity();
		
		lastMouseX = x;
		lastMouseY = y;
		
		linkNeighbors();
		
		return true;
	}
	
	public boolean handleMouseReleased(MouseEvent event) {
		if (!dragging) return false;
		
		dragging = false;
		return true;
	}
	
	/**
	 * attachTo both tests and snaps, so each matching widget is moved as it is found. If several
	 * match, peer ends as the last one. The break leaves any widgets not yet visited with their
	 * old attached flag.
	 */
	private final void linkNeighbors() {
		boolean foundNeighbor = false;
		for (int i=0; i<container.toolbars.size(); i++) {
			WhiteboardWidget toolbar = (WhiteboardWidget)container.toolbars.elementAt(i);
			if (toolbar == this)
				continue;
			
			if (movingCount > 0)
				break;
			
			if (attachTo(toolbar)) {
				peer = toolbar;
				toolbar.attached = true;
				toolbar.peer = this;
				foundNeighbor = true;
			} else {
				toolbar.attached = false;
			}
		}
		
		attached = foundNeighbor;
	}
	
	public final void clampToBounds() {
		// A 7 px margin on every side. With an 800 px canvas and a 143 px width, right is 793 and
		// posX can be at most 650. Hitting an edge zeroes that velocity component.
		int margin = 5 + 2;
		int right = whiteboard.canvasWidth - margin;
		int bottom = whiteboard.canvasHeight - margin;
		
		clamped = false;
		
		if (posX < margin) {
			posX = margin;
			velocityX = 0;
			clamped = true;
		}
		if (posY < margin) {
			posY = margin;
			velocityY = 0;
			clamped = true;
		}
		if (posX + width > right) {
			posX = right - width;
			velocityX = 0;
			clamped = true;
		}
		if (posY + height > bottom) {
			posY = bottom - height;
			velocityY = 0;
			clamped = true;
		}
	}
	
	public final void updateVelocity() {
		// When dt is 0, several drags fell in one frame. The sample is skipped, and prevPos is
		// kept so that the next sample covers the whole move.
		long dt = frameCount - lastDragFrame;
		if(dt == 0) return;
		// Exponential smoothing of the per-frame displacement. The float multiply comes first, so
		// the division is not integer division. Example: velocity 0 and a 12 px move over 2 frames
		// gives 0.25 * 12 / 2 = 1.5.
		velocityX = 0.75f * velocityX + 0.25f * (posX - prevPosX) / dt;
		velocityY = 0.75f * velocityY + 0.25f * (posY - prevPosY) / dt;
		// The y axis is negated here and negated back in stepPhysics, so the friction components
		// keep the sign of the velocity.
		angle = Math.atan2(-velocityY, velocityX);
		prevPosX = posX;
		prevPosY = posY;
		lastDragFrame = frameCount;
	}
	
	public final void setVelocity(float velX, float velY) {
		velocityX = velX;
		velocityY = velY;
		angle = Math.atan2(-velocityY, velocityX);
		
		movingCount++;
	}
	
	public final void stepPhysics() {
		if (!physicsEnabled || dragging || (velocityX == 0 && velocityY == 0))
			return;
		
		float fricX = (float)(friction * Math.cos(angle));
		float fricY = -(float)(friction * Math.sin(angle));
		
		// Positions move by the truncated velocity, so a component below 1 keeps decaying without
		// moving the widget.
		posX += (int) velocityX;
		posY += (int) velocityY;
		
		clampToBounds();
		
		if (movingCount == 0)
			linkNeighbors();
		
		 // Friction is 0.4 along the direction of motion, and each component stops at zero instead
		 // of reversing. Example: velocity (40, 0) gives fricX 0.4, so velocityX reaches 0 after
		 // about 100 frames.
		 if (velocityX != 0)
		 {
			 if (velocityX > 0)
			 {
				 velocityX -= fricX;
				 if (velocityX < 0)
				 {
					 velocityX = 0;
				 }
			 }
			 else
			 {
				 velocityX -= fricX;
				 if (velocityX > 0)
					 velocityX = 0;
			 }
		 }	

		 if (velocityY != 0)
		 {
			 if (velocityY > 0)
			 {
				 velocityY -= fricY;
				 if (velocityY < 0)
				 {
					 velocityY = 0;
				 }
			 }
			 else
			 {
				 velocityY -= fricY;
				 if (velocityY > 0)
					 velocityY = 0;
			 }
		 }
		 
		 if (velocityX == 0 && velocityY == 0 && movingCount > 0)
			 movingCount--;
	}
	
	private final boolean attachTo(WhiteboardWidget toolbar) {
		// The snap threshold is 20 px. When both widgets are already attached, the threshold of
		// 1000000 keeps the closest pairing at any distance. The exception is when this widget is
		// dragged unclamped and the other is clamped, where the threshold is 40 px, so the pair
		// can split.
		float minDist = 20;
		
		if (attached && toolbar.attached) {
			minDist = 1000000;
			
			if (!clamped && toolbar.clamped && dragging) {
				minDist = 40;
			}
		}
		
		int side = -1;
		
		// This bottom-left to other top-left
		float dist = cornerDistance(CORNER_BOTTOM_LEFT, toolbar, CORNER_TOP_LEFT);
		if (dist < minDist) { minDist = dist; side = CORNER_TOP_LEFT; }
		
		// This top-left to other bottom-left
		dist = cornerDistance(CORNER_TOP_LEFT, toolbar, CORNER_BOTTOM_LEFT);
		if (dist < minDist) { minDist = dist; side = CORNER_TOP_RIGHT; }
		
		// This top-left to other top-right
		dist = cornerDistance(CORNER_TOP_LEFT, toolbar, CORNER_TOP_RIGHT);
		if (dist < minDist) { minDist = dist; side = CORNER_BOTTOM_RIGHT; }
		
		// This top-right to other top-left
		dist = cornerDistance(CORNER_TOP_RIGHT, toolbar, CORNER_TOP_LEFT);
		if (dist < minDist) { minDist = dist; side = CORNER_BOTTOM_LEFT; }
		
		// Top-left to top-left
		dist = cornerDistance(CORNER_TOP_LEFT, toolbar, CORNER_TOP_LEFT);
		// A match here is handled like the top-right to top-left case, so the other widget is
		// placed to this widget's right.
		if (dist < minDist) { side = CORNER_BOTTOM_LEFT; }
		
		attachSide = side;
		
		// Snap the two widgets together at the matched corners
		if (side != -1)
		{
			switch(side)
			{
			case CORNER_TOP_LEFT:
				alignCorners(CORNER_BOTTOM_LEFT, toolbar, CORNER_TOP_LEFT);
				// The first alignCorners call moves the other widget onto this one. If clamping
				// shifted it, this reverse call pulls this widget onto it, and the call is skipped
				// while dragging so that the widget keeps following the mouse.
				if (!dragging) toolbar.alignCorners(CORNER_TOP_LEFT, this, CORNER_BOTTOM_LEFT);
				toolbar.attachSide = CORNER_TOP_RIGHT;
				break;
			case CORNER_TOP_RIGHT:
				alignCorners(CORNER_TOP_LEFT, toolbar, CORNER_BOTTOM_LEFT);
				if (!dragging) toolbar.alignCorners(CORNER_BOTTOM_LEFT, this, CORNER_TOP_LEFT);
				toolbar.attachSide = CORNER_TOP_LEFT;
				break;
			case CORNER_BOTTOM_RIGHT:
				alignCorners(CORNER_TOP_LEFT, toolbar, CORNER_TOP_RIGHT);
				if (!dragging) toolbar.alignCorners(CORNER_TOP_RIGHT, this, CORNER_TOP_LEFT);
				toolbar.attachSide = CORNER_BOTTOM_LEFT;
				break;
			case CORNER_BOTTOM_LEFT:
				alignCorners(CORNER_TOP_RIGHT, toolbar, CORNER_TOP_LEFT);
				if (!dragging) toolbar.alignCorners(CORNER_TOP_LEFT, this, CORNER_TOP_RIGHT);
				toolbar.attachSide = CORNER_BOTTOM_RIGHT;
				break;
			}
			return true;
		}
		
		return false;
	}
	
	private final float cornerDistance(int corner, WhiteboardWidget toolbar, int toolbarCorner) {
		Point2 c1 = getCorner(corner);
		Point2 c2 = toolbar.getCorner(toolbarCorner);
		return distance(c1, c2);
	}
	
	private final float distance(Point2 c1, Point2 c2) {
		return (float)Math.sqrt((c1.x - c2.x) * (c1.x - c2.x) + 
				(c1.y - c2.y) * (c1.y - c2.y));
	}
	
	public Point2 getCorner(int corner) {
		Point2 c = new Point2();
		switch (corner) {
		case CORNER_TOP_LEFT:
			c.x = posX;
			c.y = posY;
			break;
		case CORNER_TOP_RIGHT:
			c.x = posX + width;
			c.y = posY;
			break;
		case CORNER_BOTTOM_RIGHT:
			c.x = posX + width;
			c.y = posY + height;
			break;
		case CORNER_BOTTOM_LEFT:
			c.x = posX;
			c.y = posY + height;
			break;
		}
		
		return c;
	}
	
	/**
	 * Only the other widget moves, by the gap between the two corners. The clamp can leave the
	 * corners apart when the move would cross the canvas edge.
	 */
	private final void alignCorners(int corner1, WhiteboardWidget toolbar, int corner2) {
		
		Point2 thisCorner = getCorner(corner1);
		Point2 otherCorner = toolbar.getCorner(corner2);
		
		// Offset by difference.
		toolbar.posX += thisCorner.x - otherCorner.x;
		toolbar.posY += thisCorner.y - otherCorner.y;
		
		toolbar.clampToBounds();
	}
	
	class Point2 {
		public int x, y;
	}
}
