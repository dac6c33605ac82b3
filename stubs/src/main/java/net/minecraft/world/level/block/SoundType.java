// Stand-in for the game's block sound set (net.minecraft.world.level.block.SoundType); sounds are inert, only the values are kept.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType WOOD = of("wood");
    public static final SoundType STONE = of("stone");
    public static final SoundType METAL = of("metal");
    public static final SoundType GLASS = of("glass");
    public static final SoundType WOOL = of("wool");
    public static final SoundType LANTERN = of("lantern");
    public static final SoundType NETHERITE_BLOCK = of("netherite_block");
    public static final SoundType AMETHYST = of("amethyst_block");
    public static final SoundType AMETHYST_CLUSTER = of("amethyst_cluster");
    public static final SoundType DEEPSLATE = of("deepslate");
    public static final SoundType COPPER = of("copper");
    public static final SoundType DECORATED_POT = of("decorated_pot");

    private final float volume;
    private final float pitch;
    private final SoundEvent placeSound;

    /**
     * Only the place sound is kept here, while Minecraft's SoundType also holds break, step, hit
     * and fall sounds.
     */
    public SoundType(float volume, float pitch, SoundEvent placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
    }

    private static SoundType of(String name) {
        return new SoundType(1.0F, 1.0F,
                SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("minecraft", "block." + name + ".place")));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }
}
