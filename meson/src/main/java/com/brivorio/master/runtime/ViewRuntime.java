package com.brivorio.master.runtime;

/**
 * Camera and viewport state of a scene, which can be blended between two states. Field changes
 * reach listeners only through apply().
 */
public class ViewRuntime {

    /** The scene this view belongs to. */
    public SceneRuntime scene;

    /** The viewport x position. */
    public float x = 0;

    /** The viewport y position. */
    public float y = 0;

    /** The viewport x pivot. */
    public float pivotX = 0.5f;

    /** The viewport y pivot. */
    public float pivotY = 0.5f;

    /** The zoom factor. */
    public float zoom = 1;

    /** The view angle, in degrees. */
    public float angle = 0;

    /** Camera x rotation. */
    public float rotX = 0;

    /** Camera y rotation. */
    public float rotY = 0;

    /** Camera z rotation. */
    public float rotZ = 0;

    /** Horizontal offset. */
    public float offsetX = 0;

    /** Vertical offset. */
    public float offsetY = 0;

    /** Depth offset. */
    public float offsetZ = 0;

    /** Horizontal FOV angle, in degrees. */
    public float fovX = 0;

    /** Vertical FOV angle, in degrees. */
    public float fovY = 0;

    /**
     * Initialise this ViewRuntime with the specified parameters.
     * Does not notify any listeners!
     * @param scene the scene
     * @param x the viewport x position
     * @param y the viewport y position
     * @param px the viewport x pivot
     * @param py the viewport y pivot
     * @param zoom the zoom factor
     * @param angle the view angle in degrees
     * @param rx the camera x rotation
     * @param ry the camera y rotation
     * @param rz the camera z rotation
     * @param ox the horizontal offset
     * @param oy the vertical offset
     * @param oz the depth offset
     * @param fx the horizontal FOV angle in degrees
     * @param fy the vertical FOV angle in degrees
     */
    public void init(SceneRuntime scene, float x, float y, float px, float py,
            float zoom, float angle, float rx, float ry, float rz,
            float ox, float oy, float oz, float fx, float fy) {
        this.scene = scene;
        this.x = x;
        this.y = y;
        this.pivotX = px;
        this.pivotY = py;
        this.zoom = zoom;
        this.angle = angle;
        rotX = rx;
        rotY = ry;
        rotZ = rz;
        offsetX = ox;
        offsetY = oy;
        offsetZ = oz;
        fovX = fx;
        fovY = fy;
    }

    /**
     * Sets the scene this ViewRuntime belongs to.
     * @param scene the scene.
     */
    public void setScene(SceneRuntime scene) {
        this.scene = scene;
    }

    /**
    * Sets the interpolated value beween two ViewRuntime objects.
    * @param before the state before p.
    * @param after the state after p.
    * @param p the state to interpolate to.
    * @return the new interpolated state.
    */
    public ViewRuntime setInterpolated(ViewRuntime before, ViewRuntime after, float p) {
        // A missing end is replaced by the other, so a single state is copied rather than blended.
        // With both missing the view stays as it is.
        if (before == null) {before = after;}
        if (before == null) {
            System.err.println("Warning: ViewRuntime.setInterpolated(null, null, " + p + ") - not changing!");
            return this;
        }
        if (after == null) {after = before;}
        // p weights after: p = 0.25 from x 0 to x 4 gives 1. Linear blends run in double and are
        // narrowed to float.
        double d = p;
        double inv = 1.0 - d;
        x = (float)(before.getX() * inv + after.getX() * d);
        y = (float)(before.getY() * inv + after.getY() * d);
        pivotX = (float)(before.getPivotX() * inv + after.getPivotX() * d);
        pivotY = (float)(before.getPivotY() * inv + after.getPivotY() * d);
        zoom = (float)(before.getZoom() * inv + after.getZoom() * d);
        // Angles and FOVs go through interpolateAngle instead of a linear blend.
        angle = interpolateAngle(before.getAngle(), inv, after.getAngle(), p);
        rotX = (float)(before.getRotX() * inv + after.getRotX() * d);
        rotY = (float)(before.getRotY() * inv + after.getRotY() * d);
        rotZ = (float)(before.getRotZ() * inv + after.getRotZ() * d);
        offsetX = (float)(before.getOffsetX() * inv + after.getOffsetX() * d);
        offsetY = (float)(before.getOffsetY() * inv + after.getOffsetY() * d);
        offsetZ = (float)(before.getOffsetZ() * inv + after.getOffsetZ() * d);
        fovX = interpolateAngle(before.getFovX(), inv, after.getFovX(), p);
        fovY = interpolateAngle(before.getFovY(), inv, after.getFovY(), p);
        return this;
    }

    /**
     * @return the x.
     */
    public float getX() {
        return x;
    }

    /**
     * @return the y.
     */
    public float getY() {
        return y;
    }

    /**
     * @return the pivot x.
     */
    public float getPivotX() {
        return pivotX;
    }

    /**
     * @return the pivot y.
     */
    public float getPivotY() {
        return pivotY;
    }

    /**
     * @return the zoom.
     */
    public float getZoom() {
        return zoom;
    }

    /**
     * @return the angle.
     */
    public float getAngle() {
        return angle;
    }

    /**
     * @return the rotX.
     */
    public float getRotX() {
        return rotX;
    }

    /**
     * @return the rotY.
     */
    public float getRotY() {
        return rotY;
    }

    /**
     * @return the rotZ.
     */
    public float getRotZ() {
        return rotZ;
    }

    /**
     * @return the offsetX.
     */
    public float getOffsetX() {
        return offsetX;
    }

    /**
     * @return the offsetY.
     */
    public float getOffsetY() {
        return offsetY;
    }

    /**
     * @return the offsetZ.
     */
    public float getOffsetZ() {
        return offsetZ;
    }

    /**
     * @return the fovX.
     */
    public float getFovX() {
        return fovX;
    }

    /**
     * @return the fovY.
     */
    public float getFovY() {
        return fovY;
    }

    /**
     * Clamps a FOV angle for an object of the specified size. If the
     * size exceeds the zoom, the viewing distance for the angle is
     * scaled by zoom / objSize and converted back to an angle.
     * @param fov the FOV angle
     * @param objSize the size of the object to be clamped.
     * @return the clamped FOV angle.
     */
    public final float clampFov(float fov, float objSize) {

        // An objSize above the zoom brings the viewing distance closer, which widens the angle.
        // Example: fov 90, zoom 1, objSize 2 turns distance 0.5 into 0.25, about 126.9 degrees.
        float z = getZoom();
        if (objSize > z) {
            // The object is too big. Resize the FOV.
            float dist = fovToDistance(fov);
            dist = dist * z / objSize;
            fov = distanceToFov(dist);
        }
        return fov;
    }

    /**
     * Clamps the ViewRuntime's fovX for an object of the specified size.
     * @param objSize the size of the object to be clamped.
     * @return a new horizontal FOV angle.
     */
    public final float clampFovX(float objSize) {
        return clampFov(getFovX(), objSize);
    }

    /**
     * Clamps the ViewRuntime's fovY for an object of the specified size.
     * @param objSize the size of the object to be clamped.
     * @return a new vertical FOV angle.
     */
    public final float clampFovY(float objSize) {
        return clampFov(getFovY(), objSize);
    }

    /**
     * Clamps the ViewRuntime's angle for an object of the specified size.
     * @param objSize the size of the object to be clamped.
     * @return a new view angle.
     */
    public final float clampAngle(float objSize) {
        return clampFov(getAngle(), objSize);
    }

    /**
     * Interpolates two angles in degrees by weighting their cotangents.
     */
    private final static float interpolateAngle(float a1, double f1, float a2, double f2) {
        // The constant converts degrees to radians. Weights 0.5 and 0.5 on 45 and 45 give
        // cotangents summing to 1, which maps back to 45. A zero weight returns the other angle.
        // Two nonnegative angles give a result between 0 and 180 degrees, others one between -90
        // and 90, and a 0 angle with nonzero weight drives it to 0.
        if (f1 == 0) {return a2;}
        if (f2 == 0) {return a1;}
        double r = Math.atan(1 / (f1 / Math.tan(a1 * 0.01745329238474369) + f2 / Math.tan(a2 * 0.01745329238474369))) / 0.01745329238474369;
        return (float)(r < 0 && a1 >= 0 && a2 >= 0 ? r + 180 : r);
    }

    /**
     * Sets all properties of this ViewRuntime to the same values as the specified one.
     * <p>Note that calling this method does NOT notify _any_ listeners!
     * @param source another ViewRuntime to copy the properties from.
     * @return this ViewRuntime.
     */
    public ViewRuntime copyFrom(ViewRuntime source) {
        // The scene reference is not copied.
        x = source.getX();
        y = source.getY();
        pivotX = source.getPivotX();
        pivotY = source.getPivotY();
        zoom = source.getZoom();
        angle = source.getAngle();
        rotX = source.getRotX();
        rotY = source.getRotY();
        rotZ = source.getRotZ();
        offsetX = source.getOffsetX();
        offsetY = source.getOffsetY();
        offsetZ = source.getOffsetZ();
        fovX = source.getFovX();
        fovY = source.getFovY();
        return this;
    }

    /**
     * Notifies scene listeners of this view, and does nothing without a scene. init and copyFrom
     * do not notify, so call this after changing fields.
     */
    public void apply() {
        if (scene != null) {
            scene.notifyListeners(this);
        }
    }
    
    /**
     * Converts a FOV angle into a viewing distance.
     * @param angle the angle value in degrees.
     * @return the distance value.
     */
    public final static float fovToDistance(float angle) {
        // Distance at which a width of 1 fills the angle, 0.5 / tan(angle / 2); the constant turns
        // degrees into half-angle radians. 90 degrees gives 0.5.
        return 0.5f / (float)Math.tan(angle * 0.008726646F);
    }

    /**
     * Converts a viewing distance into a FOV angle.
     * @param distance the distance value.
     * @return the angle value in degrees.
     */
    public final static float distanceToFov(float distance) {
        // Inverse of fovToDistance; 114.59156 turns the half-angle in radians back into the full
        // angle in degrees, so 0.5 gives 90.
        return 114.59156F * (float)Math.atan(0.5f / distance);
    }

}
