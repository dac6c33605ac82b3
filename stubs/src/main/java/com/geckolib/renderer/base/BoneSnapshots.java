// Stand-in for GeckoLib's bone transforms of a model (com.geckolib.renderer.base.BoneSnapshots); inert.
package com.geckolib.renderer.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** The bones of the model being drawn, by name; no models are loaded, so a pass has none. */
public final class BoneSnapshots {
    private final Map<String, BoneSnapshot> bones = new LinkedHashMap<>();

    /** Runs the action on the named bone when the model has it. */
    public void ifPresent(String boneName, Consumer<BoneSnapshot> action) {
        BoneSnapshot bone = bones.get(boneName);
        if (bone != null) action.accept(bone);
    }
}
