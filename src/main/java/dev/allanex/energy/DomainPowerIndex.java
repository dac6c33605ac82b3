package dev.allanex.energy;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * Which colony keeps a grid alive, and where the colony's stored FE lives.
 *
 * <p>A domain is powered while a valid, online Singularity Core sits on one of the grid networks that
 * touch it. The index is rebuilt when the grid changes or after {@link #REFRESH_TICKS} game ticks; the
 * colony's stored FE sum is memoised for the current game tick only.
 */
public final class DomainPowerIndex {

    /** Per-level domain state. */
    private static final Map<ServerLevel, DomainPowerIndex> LEVELS = new IdentityHashMap<>();
    /**
     * The index is rebuilt at least this often, even if no one calls changed(), so a grid change
     * nobody signals shows up within 20 game ticks.
     */
    private static final int REFRESH_TICKS = 20;

    /** Colonies with at least one physically connected online core. */
    private final Set<UUID> online = new LinkedHashSet<>();
    /** Tether points per colony: cores, outposts, beacons and PhaseNodes that belong to its powered grid. */
    private final Map<UUID, List<Vec3>> nodes = new HashMap<>();
    /** Per colony: {game time, stored FE} memo. */
    private final Map<UUID, long[]> stored = new HashMap<>();

    private boolean dirty = true;
    /**
     * Halved so that getGameTime() - refreshedAt cannot overflow. With Long.MIN_VALUE, a game time
     * of 0 would wrap negative and skip the first refresh.
     */
    private long refreshedAt = Long.MIN_VALUE / 2;

    private DomainPowerIndex() {
    }

    private static DomainPowerIndex of(ServerLevel level) {
        // Every cached read goes through here. The index is created lazily and rebuilt when it is
        // dirty or stale.
        DomainPowerIndex idx = LEVELS.computeIfAbsent(level, l -> new DomainPowerIndex());
        if (idx.dirty || level.getGameTime() - idx.refreshedAt >= REFRESH_TICKS) {
            idx.refresh(level);
        }
        return idx;
    }

    /** The grid at {@code level} changed shape (or availability): rebuild before anyone reads. */
    public static void changed(ServerLevel level) {
        // This only marks an index that already exists. A level without one builds a fresh index
        // on its first read anyway.
        DomainPowerIndex idx = LEVELS.get(level);
        if (idx != null) {
            idx.dirty = true;
        }
    }

    /** Forget cached index state. {@code null} clears every loaded level. */
    static void clear(@Nullable ServerLevel level) {
        if (level == null) {
            LEVELS.clear();
        } else {
            LEVELS.remove(level);
        }
    }

    /** Keep the level's index fresh. */
    static void tick(ServerLevel level) {
        if (Colonies.server() != null) {
            of(level);
        }
    }

    /** The colony whose online core keeps {@code pos}, or null. Server thread only. */
    public static @Nullable Colony poweredColony(ServerLevel level, BlockPos pos) {
        if (Colonies.server() == null) {
            return null;
        }
        Colony c = Colonies.at(level, pos);
        return c != null && coreOnline(level, c) ? c : null;
    }

    public static boolean coreOnline(ServerLevel level, Colony colony) {
        // Colonies in another dimension are never online here. Reading `online` may trigger a
        // rebuild.
        return Colonies.server() != null && colony.dimension.equals(level.dimension())
                && of(level).online.contains(colony.id);
    }

    /** Stored FE for the colony's grid: online cores plus storage members. Memoised within one game tick. */
    public static long gridStored(ServerLevel level, Colony colony) {
        if (Colonies.server() == null || !colony.dimension.equals(level.dimension())) {
            return 0;
        }
        // This does not go through of(), so reading stored FE never forces a rebuild. Cores and
        // storage are scanned live from the grid; only the sum is cached.
        DomainPowerIndex idx = LEVELS.computeIfAbsent(level, l -> new DomainPowerIndex());
        long now = level.getGameTime();
        long[] memo = idx.stored.get(colony.id);
        // The memo is valid only for the game tick it was taken in. refresh() and pay() also drop
        // it.
        if (memo != null && memo[0] == now) {
            return memo[1];
        }
        long sum = 0;
        for (SingularityCoreBlockEntity core : onlineCores(level, colony)) {
            sum += core.stored();
        }
        for (GridMember m : storage(level, colony)) {
            sum += m.gridBuffer().stored();
        }
        idx.stored.put(colony.id, new long[]{now, sum});
        return sum;
    }

    /**
     * Spend {@code fe} from the colony's online networks. Nothing is spent unless cores and storage together
     * hold enough; core buffers drain first, the rest comes from storage.
     */
    public static boolean pay(ServerLevel level, Colony colony, long fe) {
        // A zero or negative cost succeeds and spends nothing, even with no online cores.
        if (fe <= 0) {
            return true;
        }
        List<SingularityCoreBlockEntity> cores = onlineCores(level, colony);
        if (cores.isEmpty()) {
            return false;
        }
        List<GridMember> store = storage(level, colony);
        long total = 0;
        for (SingularityCoreBlockEntity c : cores) {
            total += c.stored();
        }
        for (GridMember m : store) {
            total += m.gridBuffer().stored();
        }
        // All or nothing: nothing is drained unless cores plus storage cover the whole cost.
        if (total < fe) {
            return false;
        }
        long left = fe;
        for (SingularityCoreBlockEntity c : cores) {
            // drain takes an int, so each request is clamped to Integer.MAX_VALUE. Larger costs
            // spread over several buffers. Once left reaches 0, drain(0) takes nothing.
            left -= c.energy().drain((int) Math.min(Integer.MAX_VALUE, left));
        }
        for (GridMember m : store) {
            if (left <= 0) {
                break;
            }
            left -= m.gridBuffer().drain((int) Math.min(Integer.MAX_VALUE, left));
        }
        // The payment changed stored FE.
        LEVELS.computeIfAbsent(level, l -> new DomainPowerIndex()).stored.remove(colony.id);
        return true;
    }

    /** Account a payment to the colony's singularity damage stat (milli-points). */
    public static void recordDamage(ServerLevel level, Colony colony, long fe, long milli) {
        List<SingularityCoreBlockEntity> cores = onlineCores(level, colony);
        if (!cores.isEmpty()) {
            // Attribute it to one core for its readout; the stat itself is the colony's.
            cores.get(0).recordPayment(fe, milli);
        }
        colony.stat("singularity.points_milli", milli);
        Colonies.changed();
    }

    /** Tap lookup: the colony owning the nearest tether point within {@code range}, or null. Server thread only. */
    public static @Nullable Colony tether(ServerLevel level, Vec3 pos, double range) {
        if (Colonies.server() == null) {
            return null;
        }
        DomainPowerIndex idx = of(level);
        UUID best = null;
        // Squared distances avoid sqrt, and only points within range qualify. Because of `<=`, a
        // later point at an equal distance replaces the earlier one.
        double bestD = range * range;
        for (Map.Entry<UUID, List<Vec3>> e : idx.nodes.entrySet()) {
            for (Vec3 n : e.getValue()) {
                double d = n.distanceToSqr(pos);
                if (d <= bestD) {
                    bestD = d;
                    best = e.getKey();
                }
            }
        }
        return best == null ? null : Colonies.registry().get(best);
    }

    /** Online, valid cores on the colony's powered networks, sorted by position. */
    public static List<SingularityCoreBlockEntity> onlineCores(ServerLevel level, Colony colony) {
        // An identity set counts a core on several networks only once. The position sort keeps
        // fill and drain order repeatable.
        Set<SingularityCoreBlockEntity> out = Collections.newSetFromMap(new IdentityHashMap<>());
        for (GridNetwork net : networks(level, colony)) {
            for (GridNetwork.Attached a : net.members) {
                if (a.member instanceof SingularityCoreBlockEntity c
                        && c.state() == SingularityCoreBlockEntity.State.ONLINE && c.gridValid()) {
                    out.add(c);
                }
            }
        }
        List<SingularityCoreBlockEntity> list = new ArrayList<>(out);
        list.sort(Comparator.comparingLong(core -> core.getBlockPos().asLong()));
        return list;
    }

    private static List<GridMember> storage(ServerLevel level, Colony colony) {
        // Members are deduplicated by buffer identity, so members sharing one buffer are summed
        // and drained once.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<GridMember> out = new ArrayList<>();
        for (GridNetwork net : networks(level, colony)) {
            for (GridNetwork.Attached a : net.members) {
                if (a.member.gridValid() && a.member.gridRole() == GridMember.Role.STORAGE
                        && seen.add(a.member.gridBuffer())) {
                    out.add(a.member);
                }
            }
        }
        return out;
    }

    private static List<GridNetwork> networks(ServerLevel level, Colony colony) {
        List<GridNetwork> out = new ArrayList<>();
        for (GridNetwork net : Grid.of(level).networks()) {
            // Only networks with a valid online core and at least one node inside the claim count.
            if (powered(net) && touches(net, colony)) {
                out.add(net);
            }
        }
        return out;
    }

    /** A network runs when some valid, online Singularity Core sits on it. */
    private static boolean powered(GridNetwork net) {
        for (GridNetwork.Attached a : net.members) {
            if (a.member instanceof SingularityCoreBlockEntity c
                    && c.state() == SingularityCoreBlockEntity.State.ONLINE && c.gridValid()) {
                return true;
            }
        }
        return false;
    }

    /** Does any grid node sit inside the domain? */
    private static boolean touches(GridNetwork net, Colony colony) {
        for (int i = 0; i < net.nodes.size(); i++) {
            if (Colonies.inside(colony, BlockPos.of(net.nodes.getLong(i)))) {
                return true;
            }
        }
        return false;
    }

    private void refresh(ServerLevel level) {
        // Dirty and refreshedAt are set before rebuilding. All three maps are cleared, including
        // the FE memo.
        dirty = false;
        refreshedAt = level.getGameTime();
        online.clear();
        nodes.clear();
        stored.clear();

        for (Colony c : Colonies.registry().all()) {
            if (!c.dimension.equals(level.dimension())) {
                continue;
            }
            List<GridNetwork> nets = networks(level, c);
            if (nets.isEmpty()) {
                continue; // no powered network touches this colony
            }
            online.add(c.id);

            // Candidate tether points: the colony core, its outposts and beacons, and every loaded
            // PhaseNode on its powered networks. Each is kept only if it is part of those networks.
            LongOpenHashSet netNodes = new LongOpenHashSet();
            Set<Object> members = Collections.newSetFromMap(new IdentityHashMap<>());
            for (GridNetwork net : nets) {
                netNodes.addAll(net.nodes);
                net.members.forEach(a -> members.add(a.member));
            }
            List<BlockPos> candidates = new ArrayList<>();
            candidates.add(c.corePos);
            c.outposts.forEach(outpost -> candidates.add(outpost.corePos));
            c.beacons.forEach(b -> candidates.add(b.pos()));
            for (long n : netNodes) {
                // isLoaded comes first so that reading the block state never pulls in an unloaded
                // chunk.
                if (level.isLoaded(BlockPos.of(n))
                        && level.getBlockState(BlockPos.of(n)).getBlock() instanceof PhaseNodeBlock) {
                    candidates.add(BlockPos.of(n));
                }
            }
            List<Vec3> out = new ArrayList<>();
            for (BlockPos p : candidates) {
                if (level.isLoaded(p) && domainNode(level, p, netNodes, members)) {
                    out.add(Vec3.atCenterOf(p));
                }
            }
            nodes.put(c.id, out);
        }
    }

    /**
     * A point counts in three cases, checked in this order: it is a network node; its block entity
     * is a network member; or a GridConnector node sits in the 3x3x3 cube around any cell of its
     * footprint.
     */
    private static boolean domainNode(ServerLevel level, BlockPos p, LongOpenHashSet netNodes, Set<Object> members) {
        if (netNodes.contains(p.asLong())) {
            return true;
        }
        BlockEntity be = level.getBlockEntity(p);
        if (be != null && members.contains(be)) {
            return true;
        }
        // For a multiblock, look for a grid connector next to any cell of its footprint.
        BlockState st = level.getBlockState(p);
        Set<BlockPos> footprint = st.getBlock() instanceof BaseMultiblock mb && st.hasProperty(BaseMultiblock.CENTER)
                ? mb.getMultiblockShape(level, p, st).getGlobalPositions() : Set.of(p);
        for (BlockPos f : footprint) {
            for (BlockPos q : BlockPos.betweenClosed(f.offset(-1, -1, -1), f.offset(1, 1, 1))) {
                if (netNodes.contains(q.asLong()) && level.getBlockState(q).getBlock() instanceof GridConnector) {
                    return true;
                }
            }
        }
        return false;
    }
}
