package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridNetwork;
import dev.allanex.processing.OreOutcropBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Frontier sensor readings: wall damage (S23), outpost traffic (S25), stock
 *  ratios (S11), deposit count (S16), hostiles in the domain (S22), plus the
 *  outpost, link, cable car and replicator signals. */
public final class FrontierSignals {
    private static final String DAMAGE = "S23.events";
    static final int DEFAULT_TARGET = 64;

    private FrontierSignals() {}

    public static void register() {
        // Explosions and mobs breaking colony members count as wall damage.
        NeoForge.EVENT_BUS.addListener((ExplosionEvent.Detonate e) -> {
            // Each affected block is checked on its own, so one explosion can log several damage
            // events.
            if (e.getLevel() instanceof ServerLevel sl) e.getAffectedBlocks().forEach(p -> damaged(sl, p));
        });
        NeoForge.EVENT_BUS.addListener((LivingDestroyBlockEvent e) -> {
            if (e.getEntity().level() instanceof ServerLevel sl) damaged(sl, e.getPos());
        });
    }

    private static void damaged(ServerLevel level, BlockPos pos) {
        // Only blocks whose entity is a colony sensor member count as wall damage.
        if (Colonies.server() == null || !(level.getBlockEntity(pos) instanceof ColonySensors.Member)) return;
        Colony c = Colonies.at(level, pos);
        if (c == null) return;
        // Stamped with the colony clock. sample() drops stamps older than 24,000 ticks.
        c.peaks.computeIfAbsent(DAMAGE, k -> new ArrayList<>()).add((double) c.clock);
        // Count the damage against the perimeter point it is nearest.
        List<BlockPos> edge = perimeter(c);
        // Ties go to the lower index. perimeter() always returns eight points, so index 0 is a
        // valid start.
        int best = 0;
        for (int i = 1; i < edge.size(); i++)
            if (OutpostProjects.horizontal(edge.get(i), pos)
                    < OutpostProjects.horizontal(edge.get(best), pos)) best = i;
        // Indices 0 to 7 run NW, N, NE, E, SE, S, SW, W, following perimeter()'s order.
        c.stat("S23.edge." + best, 1);
        Colonies.changed();
    }

    /** Eight points clockwise from the NW corner, six blocks inside the
     *  domain edge. */
    public static List<BlockPos> perimeter(Colony c) {
        // For example, a domain half of 40 puts the points 34 blocks out on each used axis, at the
        // core's height.
        int h = ColonyTiers.domainHalf(c.tier) - 6;
        int[][] d = {{-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}};
        List<BlockPos> out = new ArrayList<>();
        for (int[] o : d) out.add(c.corePos.offset(o[0] * h, 0, o[1] * h));
        return out;
    }

    /** S25: items carried across an outpost yard's boundary, tallied per
     *  outpost and colony day. */
    public static void carried(Colony c, BlockPos from, BlockPos to, int count) {
        Colony.Outpost a = OutpostProjects.outpostAt(c, from), b = OutpostProjects.outpostAt(c, to);
        // Also covers both ends being outside any yard. Between two different yards, the source
        // yard gets the tally.
        if (a == b || count <= 0) return; // same yard, or never inside one
        var o = a != null ? a : b;
        c.stat("S25." + o.id + "." + ColonyClock.day(c), count);
    }

    /** Trailing 24h: today's tally plus yesterday's, weighted by how much of
     *  yesterday is still inside the window, so the number stays continuous
     *  across a day rollover. */
    public static double flow(Colony c, Colony.Outpost o) {
        long day = ColonyClock.day(c);
        // For example, 6,000 ticks into the day gives frac 0.25. With 40 today and 80 yesterday,
        // flow is 40 + 80 × 0.75 = 100.
        double frac = (c.clock % ColonyClock.DAY) / (double) ColonyClock.DAY;
        return c.stats.getOrDefault("S25." + o.id + "." + day, 0L)
                + c.stats.getOrDefault("S25." + o.id + "." + (day - 1), 0L) * (1.0 - frac);
    }

    static void sample(Colony c, ServerLevel level, ColonyRuntime rt, Map<String, Double> raw) {
        // S11 — every item the colony has a stock target for.
        for (var e : c.stockTargets.entrySet()) {
            rt.snapshot.put("S11." + BuiltInRegistries.ITEM.getKey(e.getKey()).getPath(),
                    ratio(c, level, rt, e.getKey()));
        }
        rt.snapshot.put("S16", (double) c.deposits.size());
        // S22 — hostile mobs inside the domain.
        raw.put("S22", (double) hostiles(c, level));
        // S23 — damage events inside the trailing 24h of colony time.
        List<Double> events = c.peaks.computeIfAbsent(DAMAGE, k -> new ArrayList<>());
        // Only stamps more than 24,000 ticks old are dropped. Exactly 24,000 still counts.
        events.removeIf(t -> c.clock - t > ColonyClock.DAY);
        rt.snapshot.put("S23", (double) events.size());
        // Whether any of the colony's networks runs at HV.
        boolean hv = false;
        for (GridNetwork n : Grid.of(level).networks())
            hv |= rt.networks.contains(n.id) && n.tier == CableTier.HV;
        rt.snapshot.put("net.hv", hv ? 1.0 : 0.0);
        // The water column scan walks the whole domain, so it is only redone
        // every five sensor periods; in between the cached result is read.
        if (rt.waterColumnAt < 0 || level.getGameTime() - rt.waterColumnAt
                >= 5L * AllanexConfig.COLONY_SENSOR_PERIOD_TICKS.get()) {
            rt.waterColumn = waterColumn(c, level);
            rt.waterColumnAt = level.getGameTime();
        }
        // Index 3 is the depth. It is 0 when no column of at least two blocks was found.
        rt.snapshot.put("water.column", rt.waterColumn == null ? 0.0 : (double) rt.waterColumn[3]);
        // Outposts: whether a deposit wants one, and how many slots are free.
        rt.snapshot.put("outpost.need", needDeposit(c, level, rt) == null ? 0.0 : 1.0);
        rt.snapshot.put("outpost.room", (double) Math.max(0,
                ColonyTiers.maxOutposts(c.tier) - c.outposts.size()));
        rt.snapshot.put("outpost.link_need",
                OutpostProjects.unlinked(c, level) == null ? 0.0 : 1.0);
        rt.snapshot.put("outpost.link_load", OutpostProjects.linkLoad(c, level));
        // The highest flow among outposts not yet on a cable car that have a
        // usable cable car route.
        double car = 0;
        for (var o : c.outposts) {
            double f = flow(c, o);
            // Outposts already served by a cable car, alone or together with another link, are
            // left out.
            if (f > car && o.link != Colony.Link.CABLE_CAR && o.link != Colony.Link.BOTH
                    && OutpostProjects.cableCarRoute(c, level, o) != null) car = f;
        }
        rt.snapshot.put("cable_car.need", car);
        rt.snapshot.put("replicator.ready", Replication.ready(c, level));
        rt.snapshot.put("replicator.active", (double) c.replicatorsActive.size());
        // The replicator readings above are taken before this tick's replication step runs.
        Replication.tick(c, level);
        // S25 per outpost; tallies older than yesterday are pruned, as flow
        // only reads today and yesterday.
        long today = ColonyClock.day(c);
        // Keys have the form S25.<outpost id>.<day>. The last segment is parsed as the day.
        c.stats.keySet().removeIf(k -> k.startsWith("S25.") && Long.parseLong(
                k.substring(k.lastIndexOf('.') + 1)) < today - 1);
        // Snapshot keys use the outpost's 1-based position in the list, not its id.
        for (var o : c.outposts) rt.snapshot.put("S25." + (c.outposts.indexOf(o) + 1), flow(c, o));
    }

    /** Available stock over the item's target; 1.0 when the target is not
     *  positive. */
    public static double ratio(Colony c, ServerLevel level, ColonyRuntime rt, Item item) {
        // Items without a target, such as an ingot for a deposit's ore, fall back to 64.
        int target = c.stockTargets.getOrDefault(item, DEFAULT_TARGET);
        // For example, 32 available against a target of 64 gives 0.5. Reservations above stock
        // make the ratio negative.
        return target <= 0 ? 1.0
                : (double) rt.jobs.ledger.available(level, rt, item) / target;
    }

    /** The ingot item for an ore name. */
    public static Item ingot(String ore) {
        return switch (ore) {
            case "iron" -> Items.IRON_INGOT;
            case "copper" -> Items.COPPER_INGOT;
            case "gold" -> Items.GOLD_INGOT;
            // Other ore names resolve to this mod's "<ore>_ingot" item.
            default -> BuiltInRegistries.ITEM.getValue(Allanex.id(ore + "_ingot"));
        };
    }

    /** The deposit an outpost should be founded on: an unclaimed site outside
     *  the domain, within range and spaced from existing outposts, whose metal
     *  is below half its target; the scarcest wins, the nearest on ties. Null
     *  when none qualifies or no outpost slot is free. */
    public static Colony.Deposit needDeposit(Colony c, ServerLevel level, ColonyRuntime rt) {
        // Outposts need tier 4 or higher and a free slot.
        if (c.tier < 4 || c.outposts.size() >= ColonyTiers.maxOutposts(c.tier)) return null;
        Colony.Deposit best = null;
        double bestRatio = 0;
        for (Colony.Deposit d : c.deposits) {
            double dist = Outposts.horizontal(c.corePos, d.pos());
            // Sites must lie more than 16 blocks beyond the domain half.
            if (d.outpost().isPresent() || dist <= ColonyTiers.domainHalf(c.tier) + 16
                    || dist > AllanexConfig.OUTPOST_MAX_DISTANCE.get()
                    || c.outposts.stream().anyMatch(o -> Outposts.horizontal(o.corePos, d.pos())
                            < AllanexConfig.OUTPOST_MIN_SPACING.get())) continue;
            double r = ratio(c, level, rt, ingot(d.ore()));
            // A ratio of exactly 0.5 does not qualify.
            if (r >= 0.5) continue;
            if (best == null || r < bestRatio
                    || (r == bestRatio && dist < Outposts.horizontal(c.corePos, best.pos()))) {
                best = d;
                bestRatio = r;
            }
        }
        return best;
    }

    /** Whether a survey is wanted: outposts are open and none is being built,
     *  some metal is short, and no deposit site is currently usable. */
    public static boolean needSurvey(Colony c, ServerLevel level, ColonyRuntime rt) {
        Colony.TemplateState ts = c.template("outpost");
        if (c.tier < 4 || !ts.enabled || c.outposts.size() >= ColonyTiers.maxOutposts(c.tier)
                || c.openProjects().stream().anyMatch(p -> p.template.getPath().equals("outpost"))) return false;
        boolean shortMetal = false;
        for (OreOutcropBlock.Ore o : OreOutcropBlock.Ore.values())
            shortMetal |= ratio(c, level, rt, ingot(o.getSerializedName())) < 0.5;
        // While noSiteUntil is still ahead of the clock, a survey is wanted without looking at
        // deposits.
        return shortMetal && (ts.noSiteUntil > c.clock || needDeposit(c, level, rt) == null);
    }

    private static int hostiles(Colony c, ServerLevel level) {
        // Each square is read as centre x, centre z and half size. The +1 makes the box's
        // exclusive maximum include the last block.
        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (int[] s : Colonies.squares(c)) {
            x0 = Math.min(x0, s[0] - s[2]); z0 = Math.min(z0, s[1] - s[2]);
            x1 = Math.max(x1, s[0] + s[2] + 1); z1 = Math.max(z1, s[1] + s[2] + 1);
        }
        AABB box = new AABB(x0, level.getMinY(), z0, x1, level.getMaxY(), z1);
        return level.getEntitiesOfClass(Mob.class, box, m ->
                m instanceof Enemy && m.isAlive() && Colonies.inside(c, m.blockPosition())).size();
    }

    /** The tallest run of flowing water below the surface of any loaded
     *  column in the domain, at least two blocks. Returns
     *  {topX, topY, topZ, depth} or null. */
    private static int[] waterColumn(Colony c, ServerLevel level) {
        int h = ColonyTiers.domainHalf(c.tier);
        int[] best = null;
        for (int x = c.corePos.getX() - h; x <= c.corePos.getX() + h; x++)
            for (int z = c.corePos.getZ() - h; z <= c.corePos.getZ() + h; z++) {
                // Columns in unloaded chunks are skipped, never loaded.
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                // The topmost motion-blocking block of the column.
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                int y = top;
                while (y > level.getMinY() && falling(level, new BlockPos(x, y, z))) y--;
                int d = top - y;
                // Ties keep the first column found, the lowest x and then the lowest z.
                if (d >= 2 && (best == null || d > best[3])) best = new int[] {x, top, z, d};
            }
        return best;
    }

    private static boolean falling(ServerLevel level, BlockPos p) {
        FluidState f = level.getFluidState(p);
        return f.is(FluidTags.WATER) && !f.isSource();
    }
}
