package dev.allanex.energy;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Phase links: line-of-sight spans between phase nodes. A link carries power only while
 * a clear ray runs between its attach points; it is re-checked periodically.
 *
 * Linking reuses the wrench flow: the first use on a phase node marks the origin, the
 * second links it to the clicked node.
 */
public final class PhaseLinks {
    /** Ticks between line-of-sight re-checks. */
    public static final int CHECK_TICKS = 40;

    private PhaseLinks() {}

    /** Wrench on a phase node: first use marks the beam origin, second links. Returns null
     *  when the click isn't a phase link action. */
    public static @Nullable InteractionResult wrench(ServerLevel level, Player player, ItemStack stack,
                                                     BlockPos clicked, Direction face) {
        Grid.Node node = Grid.resolve(level, clicked);
        boolean phaseNode = node != null && node.state().getBlock() instanceof PhaseNodeBlock;
        var start = stack.get(AllanexComponents.LINK_START.get());
        long now = level.getGameTime();
        // An anchor still counts only in the same dimension, within 600 ticks (30 seconds at 20
        // ticks per second), and while its block is still a phase node.
        boolean pending = start != null
                && start.node().dimension().equals(level.dimension())
                && now - start.time() <= 600L
                && level.getBlockState(start.node().pos()).getBlock() instanceof PhaseNodeBlock;
        // The second click may land on any connector that accepts the phase tier, not only on a
        // phase node.
        boolean target = node != null && node.connector() != null
                && node.connector().acceptsTier(CableTier.PHASE);
        // Returning null lets the caller handle the click as an ordinary wrench use.
        if (!phaseNode && !(pending && target)) return null; // not one of ours
        // With no usable anchor, a click on a phase node starts a new link from there, replacing
        // any stale anchor.
        if (!pending) {
            stack.set(AllanexComponents.LINK_START.get(),
                    new AllanexComponents.LinkStart(GlobalPos.of(level.dimension(), clicked), face, now));
            player.sendOverlayMessage(Component.translatable("message.allanex.span.start"));
            return InteractionResult.SUCCESS;
        }
        var r = link(level, player, start.node().pos(), clicked);
        if (r != Grid.SpanResult.OK) {
            player.sendOverlayMessage(r.message(CableTier.PHASE));
            // The anchor stays on the stack so the player can retry from the same origin.
            return InteractionResult.FAIL; // anchor kept
        }
        stack.remove(AllanexComponents.LINK_START.get());
        return InteractionResult.SUCCESS;
    }

    /** Validate and store a link between two phase nodes. The player may be null; sounds
     *  play regardless, messages and advancements go only to a player. */
    public static Grid.SpanResult link(ServerLevel level, @Nullable Player player, BlockPos a, BlockPos b) {
        Grid.Node na = Grid.resolve(level, a), nb = Grid.resolve(level, b);
        if (na == null || nb == null) return Grid.SpanResult.NOT_A_NODE;
        // Both ends always attach at their UP face.
        Vec3 pa = Grid.attachPoint(na, a, Direction.UP), pb = Grid.attachPoint(nb, b, Direction.UP);
        // Dry run first, so nothing is stored before the line-of-sight check.
        var check = Grid.addSpan(level, a, Direction.UP, b, Direction.UP, CableTier.PHASE, true);
        if (check != Grid.SpanResult.OK) return check;
        // Checked only after the dry run passes, so rule failures are reported ahead of BLOCKED.
        if (!lineOfSight(level, pa, pb, na.pos(), nb.pos())) return Grid.SpanResult.BLOCKED;
        var r = Grid.addSpan(level, a, Direction.UP, b, Direction.UP, CableTier.PHASE, false);
        if (r == Grid.SpanResult.OK) {
            level.playSound(null, pb.x, pb.y, pb.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.BLOCKS, 0.8f, 1.4f);
            if (player instanceof ServerPlayer sp) {
                AllanexAdvancements.award(sp, "power/phase_link");
                sp.sendOverlayMessage(Component.translatable("message.allanex.phase.linked",
                        String.format(Locale.ROOT, "%.1f", pa.distanceTo(pb))));
            }
            Allanex.LOG.info("[grid] phase link {} -> {} ({} blocks)",
                    na.pos().toShortString(), nb.pos().toShortString(),
                    String.format(Locale.ROOT, "%.1f", pa.distanceTo(pb)));
        }
        return r;
    }

    /** A clear ray between the attach points, passing only through the linked nodes'
     *  own blocks. */
    public static boolean lineOfSight(Level level, Vec3 a, Vec3 b, BlockPos nodeA, BlockPos nodeB) {
        Vec3 from = a;
        Vec3 dir = b.subtract(a).normalize();
        // More than 16 consecutive node blocks along the ray count as blocked.
        for (int i = 0; i < 16; i++) { // the cap is a safeguard
            BlockHitResult hit = level.clip(new ClipContext(from, b,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() == HitResult.Type.MISS) return true;
            BlockPos hp = hit.getBlockPos();
            if (!partOf(level, hp, nodeA) && !partOf(level, hp, nodeB)) return false;
            // Part of a linked node: step past the block and keep tracing.
            Optional<Vec3> exit = new AABB(hp).clip(b, from);
            // No exit, or an exit at b, means b lies inside this node block, so the path is clear.
            if (exit.isEmpty() || exit.get().distanceToSqr(b) < 1e-6) return true;
            // The 0.001 nudge past the exit keeps the next clip from hitting the same block again.
            from = exit.get().add(dir.scale(0.001));
        }
        return false;
    }

    private static boolean partOf(Level level, BlockPos pos, BlockPos node) {
        // A multiblock part belongs to the node when its centre is the node's position.
        return pos.equals(node) || level.getBlockEntity(pos) instanceof IMultiBlockEntity m && m.getCenter().equals(node);
    }

    /** Re-verify line of sight of loaded phase links every CHECK_TICKS and rebuild the
     *  networks of links whose state changed. */
    static void check(GridLevel g, long now) {
        // Every phase link is checked on the same tick, once every 40 ticks.
        if (now % CHECK_TICKS != 0) return;
        List<Span> changed = new ArrayList<>();
        for (Span s : g.data.spans.values()) {
            // Links with an unloaded end keep their last blocked state.
            if (s.tier != CableTier.PHASE || !g.nodeLoaded(s.a) || !g.nodeLoaded(s.b)) continue;
            boolean blocked = !lineOfSight(g.level, s.attachA, s.attachB, s.posA(), s.posB());
            if (blocked != s.blocked) {
                s.blocked = blocked;
                changed.add(s);
                Allanex.LOG.info("[grid] phase link {} between {} and {}: line of sight {}",
                        s.id, s.posA().toShortString(), s.posB().toShortString(),
                        blocked ? "lost" : "restored");
            }
        }
        // Changed spans are collected first, and rebuilds run only after the scan, starting from
        // each span's a end.
        for (Span s : changed) g.rebuild(s.a);
    }
}
