/*
 * Holds a keyframed animation track for a row of scene objects, lights and the scene itself, and
 * pushes the state for a chosen time or keyframe id into them. Per-keyframe data sits in flat
 * arrays indexed keyframe * objectCount + object, and a bit flag per entry selects which channels
 * that entry carries. init stores the tables and allocates the current* buffers only for channels
 * that were supplied; init2 must follow it because it sizes the dudv buffers from objectCount.
 * setCurrentP and setCurrentID choose one or two keyframes and call applyKeyframe, which fills the
 * current* arrays, blends between keyframes, then calls applyToScene and notifies listeners.
 * matchesState compares those current values with the live objects, and reset clears everything.
 */
package com.brivorio.master.runtime;

import unnamed.Matrix34;

public final class SequenceRuntime {

    /**
     * Bits of a per-entry flag word; applyKeyframe, applyToScene and matchesState only read or
     * write a channel for an object when its bit is set, so a bit must never be set for a channel
     * whose arrays were not supplied.
     */
    public static final int POSITION_FLAG = 1;
    public static final int PIVOT_FLAG = 2;
    public static final int ORIENTATION_FLAG = 4;
    public static final int ALPHA_FLAG = 8;
    public static final int MATERIAL_FLAG = 16;
    public static final int TEXTURE_FLAG = 32;
    public static final int DUDV_FLAG = 64;
    public SceneRuntime scene;
    public String name;
    public int keyframeCount, objectCount;
    /**
     * Parallel to lights by index: slot i holds an object, a light, or neither, and a slot with
     * neither drives the scene's own position, pivot, orientation and alpha.
     */
    public ObjectRuntime[] objects;
    public LightRuntime[] lights;
    /**
     * Keyframe times; setCurrentP scans them from the start and stops at the first time not below
     * p, so they must be in nondecreasing order.
     */
    public float[] times;
    /**
     * Keyframe ids, one per keyframe, matched by setCurrentID and copied to currentId when the
     * applied time sits exactly on a keyframe.
     */
    public String[] ids;
    public int[] flags;
    /**
     * Each channel array holds keyframeCount * objectCount entries, laid out keyframe by keyframe,
     * so object i of keyframe k is at k * objectCount + i.
     */
    public float[] posX, posY, posZ, orientX, orientY, orientZ, pivotX, pivotY, pivotZ;
    public float[] dudvU, dudvV;
    public float[] alphas;
    public MaterialRuntime[][] materials;
    public int[][] palettes;
    public float[] materialAlphas;
    public MaterialRuntime[][] texMaterials;
    public String[][] texNames;
    /**
     * Negative infinity until the first keyframe is applied; afterwards the last requested time,
     * which can lie outside the keyframe range.
     */
    public float time = Float.NEGATIVE_INFINITY;
    public String currentId;
    /**
     * Each current* array has objectCount entries holding the state from the last apply; entries
     * whose flag bit was clear keep their previous values.
     */
    public int[] currentFlags;
    public float[] currentPosX, currentPosY, currentPosZ, currentOrientX,
            currentOrientY, currentOrientZ, currentPivotX, currentPivotY,
            currentPivotZ;
    public float[] currentDudvU, currentDudvV;
    public float[] currentAlpha;
    public MaterialRuntime[][] currentMaterials;
    public int[][] currentPalettes;
    /**
     * A per-object 256-entry buffer for blended palettes, allocated on first use and overwritten
     * by every later blend; currentPalettes[i] can point at this same buffer.
     */
    public int[][] paletteBuffers;
    public float[] currentMaterialAlpha;
    public MaterialRuntime[][] currentTexMaterials;
    public String[][] currentTexNames;

    /**
     * Returns the runtime to its empty state, with time back at negative infinity as if nothing
     * had been applied.
     */
    public final void reset() {
        scene = null;
        name = null;
        objectCount = keyframeCount = 0;
        objects = null;
        lights = null;
        times = null;
        ids = null;
        flags = null;
        posX = posY = posZ = orientX = orientY = orientZ = pivotX = pivotY =
                pivotZ = null;
        alphas = null;
        materials = null;
        palettes = null;
        materialAlphas = null;
        texMaterials = null;
        texNames = null;
        time = Float.NEGATIVE_INFINITY;
        currentId = null;
        currentFlags = null;
        currentPosX = currentPosY = currentPosZ = currentOrientX =
                currentOrientY = currentOrientZ = currentPivotX =
                        currentPivotY = currentPivotZ = null;
        currentDudvU = currentDudvV = null;
        currentAlpha = null;
        currentMaterials = null;
        currentPalettes = null;
        paletteBuffers = null;
        currentMaterialAlpha = null;
        currentTexMaterials = null;
        currentTexNames = null;
    }

    /**
     * Objects may mix ObjectRuntime, LightRuntime and null entries; an entry of any other type
     * leaves both slots empty and so is treated as the scene. Channel arrays are kept as given,
     * and a null channel means the track never animates it.
     */
    public void init(String name, SceneRuntime scene, Object[] objects,
            float[] times, String[] ids, int[] flags, float[] posX,
            float[] posY, float[] posZ, float[] orientX, float[] orientY,
            float[] orientZ, float[] pivotX, float[] pivotY, float[] pivotZ,
            float[] alphas, MaterialRuntime[][] materials, int[][] palettes,
            float[] materialAlphas, MaterialRuntime[][] texMaterials,
            String[][] texNames) {
        this.name = name;
        this.scene = scene;
        objectCount = objects.length;
        keyframeCount = times.length;
        this.objects = new ObjectRuntime[objects.length];
        this.lights = new LightRuntime[objects.length];
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                continue;
            }
            if (objects[i] instanceof ObjectRuntime) {
                this.objects[i] = (ObjectRuntime) objects[i];
            } else if (objects[i] instanceof LightRuntime) {
                this.lights[i] = (LightRuntime) objects[i];
            }
        }
        this.times = times;
        this.ids = ids;
        this.flags = flags;
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.orientX = orientX;
        this.orientY = orientY;
        this.orientZ = orientZ;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.alphas = alphas;
        this.materials = materials;
        this.palettes = palettes;
        this.materialAlphas = materialAlphas;
        this.texMaterials = texMaterials;
        this.texNames = texNames;
        // currentFlags is always allocated, but each value buffer only when its source channel
        // exists, so a flag bit for a missing channel would fail inside applyKeyframe.
        currentFlags = new int[objectCount];
        // Only the X array is tested; the Y and Z arrays of the same channel are expected to be
        // present together with it.
        if (posX != null) {
            currentPosX = new float[objectCount];
            currentPosY = new float[objectCount];
            currentPosZ = new float[objectCount];
        }
        if (orientX != null) {
            currentOrientX = new float[objectCount];
            currentOrientY = new float[objectCount];
            currentOrientZ = new float[objectCount];
        }
        if (pivotX != null) {
            currentPivotX = new float[objectCount];
            currentPivotY = new float[objectCount];
            currentPivotZ = new float[objectCount];
        }
        if (alphas != null) {
            currentAlpha = new float[objectCount];
        }
        // Supplying materials also requires palettes and materialAlphas, since one test allocates
        // all the buffers that applyKeyframe fills from those three arrays.
        if (materials != null) {
            currentMaterials = new MaterialRuntime[objectCount][];
            currentPalettes = new int[objectCount][];
            paletteBuffers = new int[objectCount][];
            currentMaterialAlpha = new float[objectCount];
        }
        if (texMaterials != null) {
            currentTexMaterials = new MaterialRuntime[objectCount][];
            currentTexNames = new String[objectCount][];
        }
    }

    /**
     * Must be called after init, because the dudv buffers are sized from objectCount; without it
     * DUDV_FLAG must stay clear.
     */
    public void init2(float[] dudvU, float[] dudvV) {
        this.dudvU = dudvU;
        this.dudvV = dudvV;
        if (dudvU != null) {
            currentDudvU = new float[objectCount];
            currentDudvV = new float[objectCount];
        }
    }

    /**
     * Applies the first keyframe whose id matches, exactly and without blending, with time set to
     * that keyframe's time. Returns false and changes nothing for a null, empty or unknown id.
     */
    public boolean setCurrentID(String id) {
        if (id == null || id.length() == 0) {
            return false;
        }
        for (int i = 0; i < keyframeCount; ++i) {
            if (id.equals(ids[i])) {
                applyKeyframe(i, i, times[i]);
                return true;
            }
        }
        return false;
    }

    /**
     * With no keyframes nothing happens. Requests before the first or after the last keyframe
     * clamp to that keyframe's values, yet time still records p.
     */
    public void setCurrentP(float p) {
        if (keyframeCount == 0) {
            return;
        }
        int i = 0;
        // Stops at the first keyframe whose time is not below p; for times {0, 1, 2}, p = 1.5
        // stops at i = 2, p = 1 stops at i = 1, and p = 5 runs to i = 3.
        while (i < keyframeCount && p > times[i]) {
            ++i;
        }
        // True when no blending is needed: p lies before the first keyframe, after the last, or
        // exactly on keyframe i.
        boolean flag = i == 0 || i >= keyframeCount || times[i] == p;
        if (i >= keyframeCount) {
            i = keyframeCount - 1;
        }
        // For times {0, 1, 2}: p = 1.5 gives applyKeyframe(1, 2, 1.5), p = 1 gives (1, 1, 1), p =
        // 5 gives (2, 2, 5), and p = -1 gives (0, 0, -1).
        applyKeyframe(flag ? i : i - 1, i, p);
    }

    /**
     * Copies keyframe i0 into the current buffers, then, when the two keyframes differ in time,
     * adds the fraction f of the difference to keyframe i1. Finally it pushes the result into the
     * scene.
     */
    private final void applyKeyframe(int i0, int i1, float p) {
        // Equal times are treated like one keyframe, which also keeps the division that computes f
        // from dividing by zero.
        boolean sameTime = i0 == i1 || times[i0] == times[i1];
        time = p;
        if (sameTime) {
            // currentId names a keyframe only when the state sits exactly on one; between
            // keyframes it is null, and applyToScene publishes it that way.
            currentId = ids[i0];
        } else {
            currentId = null;
        }
        for (int i = 0; i < objectCount; ++i) {
            // keyframe data is stored as [keyframe * objectCount + object]
            int f0 = i0 * objectCount + i;
            // Only keyframe i0's flags choose the channels, so a channel flagged only at i1 is
            // neither copied nor blended.
            int flag = currentFlags[i] = flags[f0];
            if ((flag & POSITION_FLAG) != 0) {
                currentPosX[i] = posX[f0];
                currentPosY[i] = posY[f0];
                currentPosZ[i] = posZ[f0];
            }
            if ((flag & ORIENTATION_FLAG) != 0) {
                currentOrientX[i] = orientX[f0];
                currentOrientY[i] = orientY[f0];
                currentOrientZ[i] = orientZ[f0];
            }
            if ((flag & PIVOT_FLAG) != 0) {
                currentPivotX[i] = pivotX[f0];
                currentPivotY[i] = pivotY[f0];
                currentPivotZ[i] = pivotZ[f0];
            }
            if ((flag & DUDV_FLAG) != 0) {
                currentDudvU[i] = dudvU[f0];
                currentDudvV[i] = dudvV[f0];
            }
            if ((flag & ALPHA_FLAG) != 0) {
                currentAlpha[i] = alphas[f0];
            }
            if ((flag & MATERIAL_FLAG) != 0) {
                currentMaterials[i] = materials[f0];
                currentPalettes[i] = palettes[f0];
                currentMaterialAlpha[i] = materialAlphas[f0];
            }
            if ((flag & TEXTURE_FLAG) != 0) {
                currentTexMaterials[i] = texMaterials[f0];
                currentTexNames[i] = texNames[f0];
            }
            if (!sameTime) {
                int f1 = i1 * objectCount + i;
                // Fraction of the way from i0 to i1; for times 1 and 2 at time 1.5, f = 0.5, so a
                // posX going from 10 to 20 ends at 10 + 0.5 * 10 = 15.
                float f = (this.time - times[i0]) / (times[i1] - times[i0]);
                if ((flag & POSITION_FLAG) != 0) {
                    currentPosX[i] += f * (posX[f1] - posX[f0]);
                    currentPosY[i] += f * (posY[f1] - posY[f0]);
                    currentPosZ[i] += f * (posZ[f1] - posZ[f0]);
                }
                if ((flag & ORIENTATION_FLAG) != 0) {
                    float dx = orientX[f1] - orientX[f0];
                    float dy = orientY[f1] - orientY[f0];
                    float dz = orientZ[f1] - orientZ[f0];
                    // rotations about a single axis are interpolated linearly
                    if (dy == 0 && dz == 0) {
                        currentOrientX[i] += f * dx;
                    } else if (dx == 0 && dz == 0) {
                        currentOrientY[i] += f * dy;
                    } else if (dx == 0 && dy == 0) {
                        currentOrientZ[i] += f * dz;
                    } else {
                        // When two or more axes change, the fraction and both endpoint angle sets
                        // go to Matrix34.interpolateRotation together with the output arrays and
                        // index i.
                        Matrix34.interpolateRotation(orientX[f0], orientY[f0],
                                orientZ[f0], orientX[f1], orientY[f1],
                                orientZ[f1], currentOrientX, currentOrientY,
                                currentOrientZ, i, f);
                    }
                }
                if ((flag & PIVOT_FLAG) != 0) {
                    currentPivotX[i] += f * (pivotX[f1] - pivotX[f0]);
                    currentPivotY[i] += f * (pivotY[f1] - pivotY[f0]);
                    currentPivotZ[i] += f * (pivotZ[f1] - pivotZ[f0]);
                }
                if ((flag & DUDV_FLAG) != 0) {
                    currentDudvU[i] += f * (dudvU[f1] - dudvU[f0]);
                    currentDudvV[i] += f * (dudvV[f1] - dudvV[f0]);
                }
                if ((flag & ALPHA_FLAG) != 0) {
                    currentAlpha[i] += f * (alphas[f1] - alphas[f0]);
                }
                if ((flag & MATERIAL_FLAG) != 0) {
                    int[] pal0 = palettes[f0];
                    int[] pal1 = palettes[f1];
                    // Palettes are blended only when both keyframes carry one, and then both must
                    // hold at least 256 entries; otherwise currentPalettes is null, which
                    // applyToScene takes as leaving palettes untouched.
                    if (pal0 != null && pal1 != null) {
                        if (paletteBuffers[i] == null) {
                            paletteBuffers[i] = new int[256];
                        }
                        int[] pal = paletteBuffers[i];
                        float f2 = 1 - f;
                        // blend the three colour channels of each palette entry
                        for (int j = 0; j < 256; ++j) {
                            int c0 = pal0[j];
                            int c1 = pal1[j];
                            // Each 8-bit channel is weighted, rounded by adding 0.5 and
                            // truncating, then masked into place; for example 0x00 and 0xFF at f =
                            // 0.5 give 127.5 + 0.5 = 128, or 0x80. Bits above the third byte come
                            // out zero.
                            pal[j] =
                                    (0xFF & (int) ((c0 & 0xFF) * f2 + (c1 & 0xFF)
                                            * f + 0.5f))
                                            | 0xFF00
                                            & ((int) (((c0 >> 8) & 0xFF) * f2
                                                    + ((c1 >> 8) & 0xFF) * f + 0.5f)) << 8
                                            | 0xFF0000
                                            & ((int) (((c0 >> 16) & 0xFF) * f2
                                                    + ((c1 >> 16) & 0xFF) * f + 0.5f)) << 16;
                        }
                        currentPalettes[i] = pal;
                    } else {
                        currentPalettes[i] = null;
                    }
                    // A NaN material alpha at either end stays NaN, and NaN means the opacity is
                    // left alone when applying and ignored when matching.
                    currentMaterialAlpha[i] +=
                            f * (materialAlphas[f1] - materialAlphas[f0]);
                }
            }
        }
        // Objects, lights, materials and the scene are updated and notified first, and listeners
        // of the sequence itself are notified last.
        applyToScene();
        scene.notifyListeners(this);
    }

    public final int getObjectCount() {
        return objectCount;
    }

    /**
     * Returns true only if every flagged channel of every live target still equals the current
     * buffers under exact float comparison, so any change to a target since the last apply makes
     * it false.
     */
    public boolean matchesState() {
        for (int i = 0; i < objectCount; ++i) {
            ObjectRuntime object = objects[i];
            LightRuntime light = lights[i];
            int flag = currentFlags[i];
            if (object != null) {
                if ((flag & POSITION_FLAG) != 0
                        && (object.posX != currentPosX[i]
                                || object.posY != currentPosY[i] || object.posZ != currentPosZ[i])) {
                    return false;
                }
                if ((flag & PIVOT_FLAG) != 0
                        && (object.pivotX != currentPivotX[i]
                                || object.pivotY != currentPivotY[i] || object.pivotZ != currentPivotZ[i])) {
                    return false;
                }
                if ((flag & DUDV_FLAG) != 0
                        && (object.dudvU != currentDudvU[i]
                                || object.dudvV != currentDudvV[i])) {
                    return false;
                }
                if ((flag & ORIENTATION_FLAG) != 0
                        && (object.rotX != currentOrientX[i]
                                || object.rotY != currentOrientY[i] || object.rotZ != currentOrientZ[i])) {
                    return false;
                }
                if ((flag & ALPHA_FLAG) != 0
                        && object.alpha != currentAlpha[i]) {
                    return false;
                }
            } else if (light != null) {
                // Lights are compared on the X and Y orientation only, the two values applyToScene
                // passes to setOrientation.
                if ((flag & ORIENTATION_FLAG) != 0
                        && !light.matchesOrientation(currentOrientX[i],
                                currentOrientY[i])) {
                    return false;
                }
                if ((flag & ALPHA_FLAG) != 0
                        && light.alpha != currentAlpha[i]) {
                    return false;
                }
            } else {
                if ((flag & POSITION_FLAG) != 0
                        && (scene.posX != currentPosX[i]
                                || scene.posY != currentPosY[i] || scene.posZ != currentPosZ[i])) {
                    return false;
                }
                if ((flag & PIVOT_FLAG) != 0
                        && (scene.pivotX != currentPivotX[i]
                                || scene.pivotY != currentPivotY[i] || scene.pivotZ != currentPivotZ[i])) {
                    return false;
                }
                if ((flag & ORIENTATION_FLAG) != 0
                        && (scene.orientX != currentOrientX[i]
                                || scene.orientY != currentOrientY[i] || scene.orientZ != currentOrientZ[i])) {
                    return false;
                }
                if ((flag & ALPHA_FLAG) != 0
                        && scene.alpha != currentAlpha[i]) {
                    return false;
                }
            }
            if ((flag & MATERIAL_FLAG) != 0) {
                MaterialRuntime[] mats = currentMaterials[i];
                if (mats != null) {
                    int[] pal = currentPalettes[i];
                    float alpha = currentMaterialAlpha[i];
                    for (int j = 0; j < mats.length; ++j) {
                        if (mats[j] == null) {
                            continue;
                        }
                        // Opacity is compared only when a material alpha was set, matching
                        // applyToScene, which skips NaN.
                        if (!Float.isNaN(alpha) && mats[j].opacity != alpha) {
                            return false;
                        }
                        int[] objPal = mats[j].getPalette();
                        // The palette is compared only when one was applied: first by reference,
                        // and then entry by entry over the material's palette.
                        if (pal != null && objPal != pal) {
                            if (objPal == null) {
                                return false;
                            }
                            for (int k = 0; k < objPal.length; ++k) {
                                if (objPal[k] != pal[k]) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
            if ((flag & TEXTURE_FLAG) != 0) {
                MaterialRuntime[] mats = currentTexMaterials[i];
                String[] names = currentTexNames[i];
                if (mats != null && names != null) {
                    for (int j = 0; j < mats.length; ++j) {
                        if (mats[j] != null
                                && !mats[j].textureName.equals(names[j])) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Publishes the sequence id and the time under the sequence name and that name with the suffix
     * "_p". It then pushes each flagged channel into its target, notifying each object, light or
     * the scene at most once, after all its channels are set.
     */
    private final void applyToScene() {
        scene.setProperty(name, currentId);
        scene.setProperty(name + "_p", new Double(time));
        for (int i = 0; i < objectCount; ++i) {
            ObjectRuntime object = objects[i];
            LightRuntime light = lights[i];
            int flag = currentFlags[i];
            if (object != null) {
                boolean flag2 = false;
                if ((flag & POSITION_FLAG) != 0) {
                    object.setPosition(currentPosX[i], currentPosY[i],
                            currentPosZ[i]);
                    flag2 = true;
                }
                if ((flag & PIVOT_FLAG) != 0) {
                    object.setPivot(currentPivotX[i], currentPivotY[i],
                            currentPivotZ[i]);
                    flag2 = true;
                }
                // Only objects take dudv; lights take orientation and alpha, and the scene takes
                // position, pivot, orientation and alpha.
                if ((flag & DUDV_FLAG) != 0) {
                    object.setDUDV(currentDudvU[i], currentDudvV[i]);
                    flag2 = true;
                }
                if ((flag & ORIENTATION_FLAG) != 0) {
                    object.setOrientation(currentOrientX[i], currentOrientY[i],
                            currentOrientZ[i]);
                    flag2 = true;
                }
                if ((flag & ALPHA_FLAG) != 0) {
                    object.setAlpha(currentAlpha[i]);
                    flag2 = true;
                }
                if (flag2) {
                    scene.notifyListeners((Object) object);
                }
            } else if (light != null) {
                boolean flag2 = false;
                if ((flag & ORIENTATION_FLAG) != 0) {
                    light.setOrientation(currentOrientX[i], currentOrientY[i]);
                    flag2 = true;
                }
                if ((flag & ALPHA_FLAG) != 0) {
                    light.setAlpha(currentAlpha[i]);
                    flag2 = true;
                }
                if (flag2) {
                    scene.notifyListeners(light);
                }
            } else {
                boolean flag2 = false;
                if ((flag & POSITION_FLAG) != 0) {
                    scene.setPosition(currentPosX[i], currentPosY[i],
                            currentPosZ[i]);
                    flag2 = true;
                }
                if ((flag & PIVOT_FLAG) != 0) {
                    scene.setPivot(currentPivotX[i], currentPivotY[i],
                            currentPivotZ[i]);
                    flag2 = true;
                }
                if ((flag & ORIENTATION_FLAG) != 0) {
                    scene.setOrientation(currentOrientX[i], currentOrientY[i],
                            currentOrientZ[i]);
                    flag2 = true;
                }
                if ((flag & ALPHA_FLAG) != 0) {
                    scene.setAlpha(currentAlpha[i]);
                    flag2 = true;
                }
                if (flag2) {
                    scene.notifyListeners((Object) scene);
                }
            }
            if ((flag & MATERIAL_FLAG) != 0) {
                MaterialRuntime[] mats = currentMaterials[i];
                if (mats != null) {
                    int[] pal = currentPalettes[i];
                    float alpha = currentMaterialAlpha[i];
                    for (int j = 0; j < mats.length; ++j) {
                        if (mats[j] == null) {
                            continue;
                        }
                        boolean flag2 = false;
                        // A null palette leaves the material's palette as it was, and a NaN alpha
                        // leaves its opacity; a material is notified only if one of the two was
                        // written.
                        if (pal != null) {
                            mats[j].setPalette(pal);
                            flag2 = true;
                        }
                        if (!Float.isNaN(alpha)) {
                            mats[j].opacity = alpha;
                            flag2 = true;
                        }
                        if (flag2) {
                            scene.notifyListeners((Object) mats[j]);
                        }
                    }
                }
            }
            if ((flag & TEXTURE_FLAG) != 0) {
                MaterialRuntime[] mats = currentTexMaterials[i];
                String[] names = currentTexNames[i];
                if (mats != null && names != null) {
                    for (int j = 0; j < mats.length; ++j) {
                        if (mats[j] != null) {
                            // Textures are set and notified for every non-null material, without
                            // checking whether the name changed.
                            mats[j].setTexture(names[j]);
                            scene.notifyListeners((Object) mats[j]);
                        }
                    }
                }
            }
        }
    }
}
