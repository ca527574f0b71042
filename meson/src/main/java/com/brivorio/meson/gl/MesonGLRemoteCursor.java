/*
 * Draws a hand cursor at the remote mouse position while the remote button is held, then fades it
 * out over fadeMillis after release. Each drawTouchingHand call reads the applet's remote mouse
 * state, records the moment of release, and can map the position from a projector view's frame
 * rectangle into its view rectangle. It then clamps the position to the drawing space, tilts the
 * hand near the right and bottom edges, and draws it between begin2D and end2D.
 */
package com.brivorio.meson.gl;

import java.awt.Rectangle;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.awt.GLCanvas;

import unnamed.GLRenderContext;
import unnamed.ProjectorView;

public class MesonGLRemoteCursor extends GLRenderContext {
private MesonGLWhiteboard.ImageButton hand;
public GL2 gl2;
public MesonGLRemoteCursor(MesonGLApplet papplet, GLAutoDrawable pdrawable, GLCanvas pcanvas) {
    super(papplet, pdrawable, pcanvas);
    gl2 = (GL2) pdrawable.getGL();
    hand = new MesonGLWhiteboard.ImageButton(gl2).loadTextureSet("hand", false, true);
}
private boolean touching;
private long releaseTime;
private long fadeMillis = 1000l;
/**
 * Passes a null view, so the remote position is used without frame-to-view mapping.
 */
public void drawTouchingHand(int areaWidth,int areaHeight) {
    drawTouchingHand(areaWidth, areaHeight, null);
}

// True if mouse button was down last frame
private boolean wasPressed;

public void drawTouchingHand(int spaceWidth,int spaceHeight, ProjectorView pv) {
    if (super.applet.remoteMouseButtonPressed) {
        touching = true;
        wasPressed = true;
    } else {
        touching = false;
        // Detect end of click
        if (wasPressed) {
            // Set only on the pressed-to-released transition, so the fade clock restarts once per
            // release; before any release it stays 0 and elapse is far above 1.
            releaseTime = System.currentTimeMillis();
            wasPressed = false;
        }
    }
    // Fraction of the fade already passed, e.g. 250 ms after release with fadeMillis 1000 gives
    // 0.25.
    float elapse = (float) (System.currentTimeMillis() - releaseTime) / (float) fadeMillis;
    
    if (touching || elapse < 1f) {
        float x = (float) super.applet.remoteMouseX;
        float y = (float) super.applet.remoteMouseY;

        if (pv != null) {
            float curScale = pv.getViewScale();

            if (curScale != 1f) {
                // Map the mouse position from the frame rectangle into the
                // view rectangle.
                Rectangle frameRect = pv.getFrameRect();
                Rectangle viewRect = pv.getViewRect();

                // Example: frame x 100, width 200, mouse x 150 gives 0.25; view x 0, width 800
                // then gives x 200.
                float xPercent = (x - frameRect.x) / (float) frameRect.width;
                float yPercent = (y - frameRect.y) / (float) frameRect.height;
                x = (float) viewRect.x + xPercent * (float) viewRect.width;
                y = (float) viewRect.y + yPercent * (float) viewRect.height;
            }
        }

        begin2D(spaceWidth, spaceHeight);
        int w = hand.getWidth2();
        int h = hand.getHeight2();

        float opacity = 1f;
        if (elapse <= 1f) {
            opacity = 1f - (elapse);
        }

        // Clamping keeps the edge distances below within 0 and the space size.
        if (x < 0) {
            x = 0;
        }

        if (x > spaceWidth) {
            x = spaceWidth;
        }

        if (y < 0) {
            y = 0;
        }

        if (y > spaceHeight) {
            y = spaceHeight;
        }

        float rotation = 0;

        // Rises from 0 to 1 across a band of 1.5 hand widths at the right edge: with w 40 the band
        // is 60 px, and x 15 px from the edge gives 1 - 0.25 = 0.75; outside the band it is 0.
        float rightPercent = (spaceWidth - x) / (1.5f * (float) w);
        if (rightPercent < 0 || rightPercent > 1) {
            rightPercent = 0f;
        } else {
            rightPercent = 1f - rightPercent;
        }

        float bottomPercent = (spaceHeight - y) / (1.5f * (float) h);
        if (bottomPercent < 0 || bottomPercent > 1) {
            bottomPercent = 0f;
        } else {
            bottomPercent = 1f - bottomPercent;
        }

        // In the corner both edges add up, and the sign follows the larger one: bottom 0.5 and
        // right 0.25 gives +67.5 degrees.
        if (bottomPercent > 0f && bottomPercent <= 1f && rightPercent > 0f && rightPercent <= 1f) {
            if (bottomPercent >= rightPercent) {
                rotation = bottomPercent * 90f + rightPercent * 90f;
            } else {
                rotation = -rightPercent * 90f - bottomPercent * 90f;
            }
        } else {
            if (bottomPercent > 0f && bottomPercent <= 1f) {
                rotation = bottomPercent * 90f;
            }
            if (rightPercent > 0f && rightPercent <= 1f) {
                rotation = -rightPercent * 90f;
            }
        }

        // Half the diagonal, using integer division, grown by up to 30% during the fade so the
        // hand drifts outward.
        float radius = (float) Math.sqrt((w * w / 4) + (h * h / 4));
        if (elapse > 0f && elapse <= 1f) {
            radius += elapse * radius * 0.3f;
        }
        // At rotation 0 the angle is -45 degrees, so offX is +0.707 radius and offY is -0.707
        // radius, placing the hand below and right of the point.
        int offX = (int) (Math.cos(((rotation - 45f) * Math.PI) / 180) * radius);
        int offY = (int) (Math.sin(((rotation - 45f) * Math.PI) / 180) * radius);

        hand.drawGLRotated(spaceHeight, x + offX, y - offY, rotation, opacity, 1, 1, false);
        end2D();
    }
}
}
