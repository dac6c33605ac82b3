// Stand-in for GeckoLib's per-frame bone transform (com.geckolib.renderer.base.BoneSnapshot); inert.
package com.geckolib.renderer.base;

/** The transform and visibility of one model bone for one frame (rotations in radians). */
public final class BoneSnapshot {
    private float rotX;
    private float rotZ;
    private float scaleX = 1;
    private float scaleY = 1;
    private float scaleZ = 1;
    private boolean skipRender;
    private boolean skipChildrenRender;

    public float getRotX() {
        return rotX;
    }

    public void setRotX(float rotX) {
        this.rotX = rotX;
    }

    public float getRotZ() {
        return rotZ;
    }

    public void setRotZ(float rotZ) {
        this.rotZ = rotZ;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setScale(float x, float y, float z) {
        this.scaleX = x;
        this.scaleY = y;
        this.scaleZ = z;
    }

    public BoneSnapshot skipRender(boolean skip) {
        this.skipRender = skip;
        return this;
    }

    public BoneSnapshot skipChildrenRender(boolean skip) {
        this.skipChildrenRender = skip;
        return this;
    }
}
