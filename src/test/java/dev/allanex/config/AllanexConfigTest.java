/*
 * Shows that the server config file drives gameplay. With no file the defaults hold. A written
 * file changes the snapped-cable damage multiplier and the falling-crate cap, an out-of-range
 * value falls back to its default, and keys missing from the file keep their defaults. Damage is
 * measured by letting a rope tail whip a husk. The crate cap is shown by collapsing a crate.
 * Deleting the file and reloading brings the defaults back.
 */
package dev.allanex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.SnappedCableEntity;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.storage.FallingCrateEntity;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

/** The server config file: its values are what the game reads, out-of-range ones fall back to the defaults. */
class AllanexConfigTest {
    private static ModConfig serverConfig() {
        // The null container is enough for this test. The object is only used to find the file's
        // full path and to load it again.
        return new ModConfig(ModConfig.Type.SERVER, AllanexConfig.SPEC, null, "allanex-server.toml");
    }

    /**
     * Spawns a husk with no AI and zero armour, so the hit lands at full strength. It then places
     * a rope-tier snapped cable at the husk's centre for one tick and returns the health lost.
     * Both entities are discarded afterwards so later calls start clean.
     */
    private static float ropeHit(BlockPos at) {
        Husk h = EntityTypes.HUSK.create(TestGame.level(), EntitySpawnReason.COMMAND);
        h.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        h.setNoAi(true);
        h.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR).setBaseValue(0);
        TestGame.level().addFreshEntity(h);
        float full = h.getHealth();
        SnappedCableEntity tail = SnappedCableEntity.create(TestGame.level(), h.getBoundingBox().getCenter(), 0, CableTier.ROPE, 8f);
        TestGame.level().addFreshEntity(tail);
        TestGame.tick(1);
        tail.discard();
        h.discard();
        return full - h.getHealth();
    }

    @Test
    void aValueChangedInTheServerFileIsRead() throws Exception {
        BlockPos at = TestGame.area();
        // Standing 40 blocks north of the test spots keeps the player out of reach of the whipping
        // rope tails.
        TestGame.player().snapTo(at.getX() + 0.5, at.getY(), at.getZ() - 40.5, 0f, 0f); // away from the whipping rope
        ModConfig config = serverConfig();
        Path file = config.getFullPath();
        // If a file were left over from an earlier run, the default checks below would be reading
        // it instead of the defaults.
        assertTrue(Files.notExists(file), "the game runs on the defaults");
        assertEquals(24, AllanexConfig.FALLING_CRATE_CAP.get());
        assertEquals(1.0, AllanexConfig.SNAPPED_CABLE_DAMAGE_MULTIPLIER.get());
        // Under the default multiplier of 1.0 the rope hit takes 3 health.
        assertEquals(3f, ropeHit(at), 0.01f);
        try {
            Files.createDirectories(file.getParent());
            // rackImpactThreshold = 9.0 lies outside its allowed range and is used below to show
            // the fallback.
            Files.writeString(file, "[power]\nsnappedCableDamageMultiplier = 2.0\n\n[logistics]\nfallingCrateCap = 0\n"
                    + "rackImpactThreshold = 9.0\n");
            config.load();
            assertEquals(2.0, AllanexConfig.SNAPPED_CABLE_DAMAGE_MULTIPLIER.get());
            // A new husk four blocks east is hit with the multiplier at 2.0, so 3 × 2.0 = 6 health
            // is expected.
            assertEquals(6f, ropeHit(at.east(4)), 0.01f, "the rope hits twice as hard");
            assertEquals(0, AllanexConfig.FALLING_CRATE_CAP.get());
            // with no falling crates allowed a collapsing crate lands at once
            FallingCrateEntity.collapse(TestGame.level(), Vec3.atBottomCenterOf(at.offset(8, 6, 0)), Vec3.ZERO,
                    new ItemStack(AllanexItems.CRATE.get()));
            // A squared distance of 400 means a 20-block radius. With the cap at 0 no falling
            // crate entity appears there, and the crate is already a block at its start position.
            assertTrue(TestGame.level().getEntities(AllanexEntities.FALLING_CRATE.get(),
                    e -> e.distanceToSqr(Vec3.atCenterOf(at)) < 400).isEmpty());
            assertTrue(TestGame.level().getBlockState(at.offset(8, 6, 0)).is(dev.allanex.registry.AllanexBlocks.CRATE.get()));
            assertEquals(1.5, AllanexConfig.RACK_IMPACT_THRESHOLD.get(), "out of range 1..5: the default");
            assertTrue(AllanexConfig.COLONY_ENABLED.get(), "values not in the file keep their defaults");
        } finally {
            // Runs even when an assertion above fails, so later tests always get the defaults
            // back.
            Files.deleteIfExists(file);
            config.load();
        }
        assertEquals(24, AllanexConfig.FALLING_CRATE_CAP.get());
        assertEquals(1.0, AllanexConfig.SNAPPED_CABLE_DAMAGE_MULTIPLIER.get());
    }
}
