package dev.allanex.command;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyPlans;
import dev.allanex.colony.ColonyTiers;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;

/** Sets up the shared M9 colony: Core, tier 6, a matter buffer, crates and free matter. */
final class TestM9Colony {
    /** free matter the shared M9 colony starts with */
    static final long START_MATTER = 1_000_000L;

    private TestM9Colony() {
    }

    /** position of the colony Core */
    static BlockPos core(TestM9.Run r) {
        return r.at(200, 0, 100);
    }

    /** position of the colony's matter buffer */
    static BlockPos buffer(TestM9.Run r) {
        return r.at(200, 0, 150);
    }

    private static InteractionResult use(
            net.neoforged.neoforge.common.util.FakePlayer p, net.minecraft.world.item.ItemStack stack, BlockPos clicked) {
        p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
        // Stands the fake player 3 blocks south of and one block above the clicked block. Yaw 180
        // faces north and pitch 30 tilts the view down, so it looks at the block.
        p.snapTo(clicked.getX() + 0.5, clicked.getY() + 1, clicked.getZ() + 3.5, 180.0f, 30.0f);
        // The hit lands on the centre of the top face, so the item is used on the UP side of the
        // clicked block.
        return stack.useOn(new net.minecraft.world.item.context.UseOnContext(p,
                net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.phys.BlockHitResult(
                        net.minecraft.world.phys.Vec3.atCenterOf(clicked).add(0, 0.5, 0),
                        net.minecraft.core.Direction.UP, clicked, false)));
    }

    /** the shared M9 colony setup: found, raise to tier 6, a matter buffer, 4 crates and the budget */
    static void setup(TestM9.Run r) {
        SelfTest t = r.t();
        BlockPos core = core(r);
        // Dissolve the owner's colonies and any colony near the Core position, so the
        // shared colony is created from scratch.
        t.then(x -> {
            // The loop dissolves colonies, so it walks a copy of the registry listing.
            for (dev.allanex.colony.Colony c : java.util.List.copyOf(Colonies.registry().all())) {
                // Colonies count as near when they share the dimension and their Core lies within
                // 400 blocks in both x and z.
                if (c.owner.equals(TestM6Colony.owner(x).getUUID())
                        || (c.dimension.equals(x.level.dimension())
                        && Math.abs(c.corePos.getZ() - core.getZ()) <= 400
                        && Math.abs(c.corePos.getX() - core.getX()) <= 400)) {
                    Colonies.dissolve(c);
                }
            }
            // Clears the stored id, so colony() gives null until the new Core exists.
            TestM9.colony(null);
        });
        // The owner plants the test seed below the Core position; the command's player
        // is trusted in the new colony.
        t.then(x -> {
            // The seed is used on the block below the Core position, so the Core itself stands at
            // core(r).
            InteractionResult res = use(TestM6Colony.owner(x),
                    new net.minecraft.world.item.ItemStack(AllanexItems.CORE_SEED.get()),
                    core.below());
            Colony c = Colonies.byCore(x.level, core);
            TestM9.colony(c);
            // x.player is null when no player runs the command; then no one is added as trusted.
            if (c != null && x.player != null)
                c.trusted.add(x.player.getUUID());
            x.report("colony setup: the test seed grows a Core at x 200",
                    res == InteractionResult.SUCCESS && c != null, res.toString());
        });
        // Once the Core is active, the core upgrades raise it one tier each up to tier 6,
        // then the tier 6 limits are checked.
        t.waitUntil("colony setup: the Core blooms", 1200,
                () -> TestM9.colony() != null && TestM9.colony().state == Colony.State.ACTIVE,
                x -> {
                });
        // One upgrade per step: note the tier, use the item, then wait up to 160 ticks for exactly
        // one tier more.
        for (net.minecraft.world.item.Item up : java.util.List.of(
                AllanexItems.CORE_UPGRADE_T2.get(),
                AllanexItems.CORE_UPGRADE_T3.get(),
                AllanexItems.CORE_UPGRADE_T4.get(),
                AllanexItems.CORE_UPGRADE_T5.get(),
                AllanexItems.CORE_UPGRADE_T6.get())) {
            // A one-element array, so the lambda can record the tier that the wait condition
            // compares against.
            int[] before = new int[1];
            t.then(x -> {
                before[0] = TestM9.colony().tier;
                use(TestM6Colony.owner(x), new net.minecraft.world.item.ItemStack(up), core);
            });
            t.waitUntil("colony setup: "
                            + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(up).getPath()
                            + " raises the Core one tier",
                    160,
                    () -> TestM9.colony().tier == before[0] + 1,
                    x -> x.level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                                    new net.minecraft.world.phys.AABB(core)
                                            .inflate(8))
                            .forEach(
                                    net.minecraft.world.entity.Entity::discard));
        }
        // Requires tier 6 exactly. The worker cap only has to be at least 32, while the domain and
        // outpost half-sizes must match exactly.
        t.check("05 1.2: core_upgrade_t6 gives tier 6: domain half-size 96, worker cap 32, "
                        + "outposts of half-size 32",
                () -> TestM9.colony().tier == 6
                        && ColonyTiers.domainHalf(6) == 96
                        && ColonyTiers.workerCap(6) >= 32
                        && ColonyTiers.outpostHalf(6) == 32,
                () -> "tier " + TestM9.colony().tier + ", half " + ColonyTiers.domainHalf(
                        TestM9.colony().tier)
                        + ", cap " + ColonyTiers.workerCap(TestM9.colony().tier)
                        + ", outpost half " + ColonyTiers.outpostHalf(
                        TestM9.colony().tier));
        // A quiet colony: manual autonomy, every template off, no open projects; then one
        // matter buffer and 4 crates in the domain.
        t.then(x -> {
            Colony c = TestM9.colony();
            c.autonomy = Colony.Autonomy.MANUAL;
            ColonyPlans.templates().keySet()
                    .forEach(k -> c.template(k).enabled = false);
            // Drop the open projects together with their queued jobs.
            for (dev.allanex.colony.Project p : java.util.List.copyOf(c.openProjects())) {
                dev.allanex.colony.ColonyRuntime.of(c).jobs.dropProject(c, p);
                c.projects.remove(p);
            }
            boolean ok = TestM1.placeBig(x, buffer(r), AllanexBlocks.MATTER_BUFFER.get(), Direction.NORTH);
            for (int i = 0; i < 4; i++)
                TestM1.place(x, r.at(210 + i, 0, 150), AllanexBlocks.CRATE.get().defaultBlockState());
            x.report("colony setup: matter buffer and 4 crates in the domain", ok, "placed " + ok);
        });
        // Two ticks pass before the buffer's block entity is read.
        t.waitTicks(2);
        t.then(x -> {
            // If no buffer block entity is found, nothing is added and the report below fails.
            if (x.level.getBlockEntity(buffer(r)) instanceof dev.allanex.storage.MatterBufferBlockEntity mb)
                mb.addFree(START_MATTER);
            long free = dev.allanex.storage.MatterBank.available(x.level, TestM9.colony());
            x.report("colony setup: the domain holds 1,000,000 free matter units",
                    free == START_MATTER, "free " + free);
        });
    }

}
