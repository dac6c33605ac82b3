package dev.allanex.integration;

import com.craisinlord.anthology.beam.BeamController;
import com.craisinlord.anthology.beam.BeamSettings;
import com.craisinlord.anthology.beam.BeamTerrainMode;
import com.craisinlord.anthology.shake.CameraShakeSync;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The single bridge to Anthology: its camera shake and its beam controller.
 */
public final class AnthologyBridge {
    private AnthologyBridge() {}

    /**
     * Sends Anthology's camera shake to the players near {@code pos}.
     */
    public static void shake(ServerLevel level, Vec3 pos, float intensity, int durationTicks, float radius) {
        CameraShakeSync.sendNearby(level, pos, intensity, durationTicks, radius);
    }

    /** A new lance beam driven by {@code owner}. */
    public static Beam lanceBeam(LivingEntity owner) {
        // Each call creates its own controller, so two beams never share firing state.
        return new Beam(new BeamController(owner));
    }

    /**
     * Lance beam settings, built once: one set that leaves terrain alone and
     * one that may destroy blocks.
     */
    private static final BeamSettings LANCE_SAFE = lance(false);
    /**
     * Both sets are built once when the class loads. Each tick picks one of these two instances
     * and never builds new settings.
     */
    private static final BeamSettings LANCE_DESTROY = lance(true);

    /**
     * The arguments are positional, so their order must match the BeamSettings constructor. Only
     * destroyBlocks differs between the two sets.
     */
    private static BeamSettings lance(boolean destroyBlocks) {
        return new BeamSettings(
                128.0,
                0.0, 1.0,
                20, 4, 200,
                1.5f,
                4.0f,
                0.0f,
                1.0f,
                1,
                128.0,
                0.0f,
                3.0f,
                64,
                1.0f, 0.0f,
                50.0f,
                destroyBlocks,
                true);
    }

    /** One lance beam wrapped around Anthology's controller. */
    public static final class Beam {
        private final BeamController controller;

        private Beam(BeamController controller) {
            this.controller = controller;
        }

        public void start(Vec3 origin, Vec3 end, int durationTicks) {
            controller.start(origin, end, durationTicks);
        }

        public boolean firing() {
            return controller.isFiring();
        }

        public void stop() {
            controller.stop();
        }

        /**
         * Advances the beam, reporting its end point to {@code onEnd}.
         * {@code solid} selects the settings and terrain mode that destroy blocks.
         */
        public void tick(Vec3 origin, Vec3 direction, boolean solid, Consumer<@Nullable Vec3> onEnd) {
            // Settings and terrain mode switch together on solid: the destroying settings always
            // go with DESTROY, the safe ones with NONE. onEnd::accept adapts the Consumer to the
            // controller's callback type.
            controller.tick(origin, direction, null,
                    solid ? LANCE_DESTROY : LANCE_SAFE,
                    solid ? BeamTerrainMode.DESTROY : BeamTerrainMode.NONE,
                    onEnd::accept);
        }
    }
}
