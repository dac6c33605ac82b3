/*
 * Runs the M7 self-test on a platform of its own. It checks the section name, queues a reset and
 * the registration check, then queues each chosen section on one SelfTest timeline before starting
 * it. Sections follow the fixed SECTIONS order from the requested one onward, and the colony
 * section always runs last. The rectangle force-loaded during reset is released by a final queued
 * step.
 */
package dev.allanex.command;

import dev.allanex.Allanex;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * M7: autoprueba por secciones sobre una plataforma propia; {@code from} indica la
 * sección desde la que empezar (la de colonia se ejecuta siempre).
 */
public final class TestM7 {
    /**
     * The run gates compare against these indices: "all" is 0 and "materials" is 1, so "all" runs
     * every section. Reordering this list changes which sections run.
     */
    private static final List<String> SECTIONS = List.of("all", "materials", "power",
        "equipment", "logistics", "workers", "colony");

    private TestM7() {}

    /**
     * This binds the test to the platform corner. at returns offsets from it, so sections use
     * fixed coordinates relative to the platform.
     */
    record Run(SelfTest t, BlockPos base) {
        BlockPos at(int x, int y, int z) {
            return base.offset(x, y, z);
        }
    }

    public static int run(CommandSourceStack src) {
        return run(src, "all");
    }

    public static int run(CommandSourceStack src, String from) {
        // Example: "logistics" gives 4, so logistics, workers and colony run. An unknown name
        // returns 0 before any test is created.
        int start = SECTIONS.indexOf(from);
        if (start < 0) {
            src.sendFailure(Component.literal("Unknown M7 section '" + from + "'; use one of "
                + String.join(", ", SECTIONS)));
            return 0;
        }
        var t = SelfTest.create("m7", src);
        var o = t.origin;
        // The platform sits 8 blocks above the origin, but never lower than y 120.
        var r = new Run(t, new BlockPos(o.getX(), Math.max(o.getY() + 8, 120), o.getZ()));
        // Reset and the data check are queued before every section, so sections start on rebuilt
        // ground.
        reset(r);
        data(r);
        if (start <= 1) TestM7Materials.run(r);
        if (start <= 2) TestM7Power.run(r);
        if (start <= 3) TestM7Equipment.run(r);
        if (start <= 4) TestM7Logistics.run(r);
        if (start <= 5) TestM7Workers.run(r);
        TestM7Colony.run(r);
        // The rectangle reset force-loaded is released after the last section.
        t.then(x -> x.command("forceload remove " + (r.base().getX() - 8) + " " + (r.base().getZ() - 8)
            + " " + (r.base().getX() + 136) + " " + (r.base().getZ() + 248)));
        // Nothing above runs until start. The queued steps execute from here.
        return t.start();
    }

    // ── Helpers compartidos por las secciones ──
    static void box(Run r, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        // This sends the change to clients without neighbour or shape updates, so large fills
        // do not cascade.
        for (var p : BlockPos.betweenClosed(r.at(x0, y0, z0), r.at(x1, y1, z1))) r.t().level.setBlock(p, s, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    /** Ancho en z de cada franja que rehace {@code reset}. */
    private static final int SLAB = 22;

    /** Carga los chunks, elimina las entidades que no son jugadores y rehace aire y suelo
     * por franjas de {@code SLAB} bloques, una por paso. */
    private static void reset(Run r) {
        var t = r.t();
        t.then(x -> {
            // The wider rectangle, out to +166/+288, is released before the narrower one, out to
            // +136/+248, is force-loaded.
            x.command("forceload remove " + (r.base().getX() - 8) + " " + (r.base().getZ() - 8)
                + " " + (r.base().getX() + 166) + " " + (r.base().getZ() + 288));
            x.command("forceload add " + (r.base().getX() - 8) + " " + (r.base().getZ() - 8)
                + " " + (r.base().getX() + 136) + " " + (r.base().getZ() + 248));
            x.command("weather clear");
            // With mob spawning off, no new mobs appear after the entity purge.
            x.command("gamerule doMobSpawning false");
            // The purge area extends 60 blocks below and 40 above the base, past the rebuilt x and
            // z range.
            var area = new AABB(Vec3.atCenterOf(r.at(-8, -60, -8)),
                Vec3.atCenterOf(r.at(166, 40, 288)));
            // Players are left in place, and every other entity in the area is discarded.
            x.level.getEntitiesOfClass(Entity.class, area,
                e -> !(e instanceof Player)).forEach(e -> e.discard());
            SelfTest.clearSpans(x.level, area);
        });
        // z0 runs -2, 20, 42 and so on up to 262, giving 13 steps.
        for (int z0 = -2; z0 <= 280; z0 += SLAB) {
            int a = z0;
            // The last slab is clipped to 280, so the step at z0 262 covers 262 to 280.
            int b = Math.min(280, z0 + SLAB - 1);
            t.then(x -> {
                // Air fills y 0 to 24 across x -2 to 160, then a stone floor is laid at y -1.
                box(r, -2, 0, a, 160, 24, b, Blocks.AIR.defaultBlockState());
                box(r, -2, -1, a, 160, -1, b, Blocks.STONE.defaultBlockState());
            });
        }
        t.then(x -> Allanex.LOG.info("[TEST m7] platform at {}", r.base().toShortString()));
    }

    /** Comprueba que los bloques, ítems, block entities y demás registros del M7 existen. */
    private static void data(Run r) {
        var t = r.t();
        // The failure text counts 11 blocks and 33 items, which are the 11 block items plus the 22
        // plain items.
        t.check("data: the M7 blocks, items, block entities, grapple hook, flotation menu and recipe type, and rail damage register",
            () -> {
                for (var id : List.of("vantite_ore", "raw_vantite_block", "vantite_block",
                    "vantite_steel_block", "ore_outcrop", "magma_vent", "froth_flotation_plant",
                    "hv_pylon", "hydro_turbine", "wind_tower", "magma_tap")) {
                    // Each of these ids must exist both as a block and as its block item.
                    if (!BuiltInRegistries.BLOCK.containsKey(Allanex.id(id))
                        || !BuiltInRegistries.ITEM.containsKey(Allanex.id(id))) {
                        Allanex.LOG.info("[TEST m7] missing block or block item {}", id);
                        // The first missing id is logged and ends the check, so later lists are
                        // not examined.
                        return false;
                    }
                }
                for (var id : List.of("raw_vantite", "vantite_ingot", "vantite_steel_ingot",
                    "crushed_vantite", "washed_vantite", "pure_vantite", "iron_concentrate",
                    "copper_concentrate", "gold_concentrate", "tin_concentrate",
                    "zinc_concentrate", "vantite_concentrate", "advanced_circuit", "hv_cable_spool",
                    "vantite_excavator", "grapple_launcher", "vantite_blade",
                    "frontier_suit_helmet", "frontier_suit_chest", "frontier_suit_legs",
                    "frontier_suit_boots", "rail_rifle")) {
                    if (!BuiltInRegistries.ITEM.containsKey(Allanex.id(id))) {
                        Allanex.LOG.info("[TEST m7] missing item {}", id);
                        return false;
                    }
                }
                for (var id : List.of("froth_flotation_plant", "hv_pylon", "hydro_turbine",
                    "wind_tower", "magma_tap")) {
                    if (!BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(Allanex.id(id))) {
                        Allanex.LOG.info("[TEST m7] missing block entity type {}", id);
                        return false;
                    }
                }
                // The damage type is looked up through the level's registryAccess because it is a
                // data-driven registry that BuiltInRegistries does not hold.
                return BuiltInRegistries.ENTITY_TYPE.containsKey(Allanex.id("grapple_hook"))
                    && BuiltInRegistries.MENU.containsKey(Allanex.id("froth_flotation_plant"))
                    && BuiltInRegistries.RECIPE_TYPE.containsKey(Allanex.id("flotation"))
                    && t.level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                        .containsKey(Allanex.id("rail"));
            },
            () -> "11 blocks, 33 items, 5 block entity types, 1 entity type, 1 menu, 1 recipe type, 1 damage type");
    }
}
