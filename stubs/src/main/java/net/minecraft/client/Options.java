// Stand-in for the game's client settings (net.minecraft.client.Options).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** The client settings at their defaults; nothing is read from or written to a file. */
public class Options {
    private static final KeyMapping.Category GAMEPLAY = new KeyMapping.Category(Identifier.withDefaultNamespace("gameplay"));

    public final KeyMapping keyUse = new KeyMapping("key.use", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 1, GAMEPLAY);
    /** Every known mapping; the loader appends the ones registered through RegisterKeyMappingsEvent. */
    public KeyMapping[] keyMappings = {keyUse};
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }
}
