package dev.allanex.storage;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** The item sources inside a colony: every {@link DepotBlockEntity}, the
 *  {@link CrateBlockEntity}s around a {@link TallyBoardBlockEntity} (each
 *  crate once), every {@link WarehouseControllerBlockEntity} (only stock not
 *  reserved by a {@link LedgerRequest} is drawn), and every center
 *  {@link MatterBufferBlockEntity}. */
public final class ArchiveSources {
    /**
     * Ordinal order sets drain priority in scan() and deliver(); reordering the constants changes
     * which sources are drawn first.
     */
    public enum Kind {DEPOT, TALLY, WAREHOUSE, MATTER}

    public record Source(Kind kind, BlockPos pos, BlockEntity be) {
    }

    /** Stock roll-up: {@code [0]} available (reservations excluded), {@code [1]}
     *  physical. */
    public record Scan(List<Source> sources, Map<ItemResource, long[]> stock) {
        /**
         * Immutable; used where there is nothing to scan.
         */
        public static final Scan EMPTY = new Scan(List.of(), Map.of());
    }

    private ArchiveSources() {
    }

    /** Walk the colony's loaded chunks for sources + stock.  Order is
     *  deterministic: by kind (depots, tallies, warehouses, matter buffers),
     *  then by position. */
    public static Scan scan(ServerLevel level, Colony c) {
        List<Source> out = new ArrayList<>();
        Set<BlockPos> crates = new HashSet<>();
        // Colony chunks come back as packed chunk longs.
        for (long packed : Colonies.chunks(c)) {
            // getChunkNow does not load chunks; unloaded chunks are skipped.
            LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            if (chunk == null) continue;
            // Iterates over a snapshot, so changes to the chunk's block-entity map during the loop
            // cannot break iteration.
            for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
                BlockPos p = be.getBlockPos();
                if (be.isRemoved() || !Colonies.inside(c, p)) continue;
                if (be instanceof DepotBlockEntity) out.add(new Source(Kind.DEPOT, p, be));
                else if (be instanceof WarehouseControllerBlockEntity) out.add(new Source(Kind.WAREHOUSE, p, be));
                else if (be instanceof MatterBufferBlockEntity b && b.isCenter())
                    out.add(new Source(Kind.MATTER, p, be));
                else if (be instanceof TallyBoardBlockEntity) {
                    // Crates within this many blocks of the tally board count as its sources.
                    int r = TallyBoardBlockEntity.RADIUS;
                    // Scans an 11×11×11 cube (1331 positions) per tally board. betweenClosed
                    // reuses one mutable position, hence immutable(). The crates set makes a crate
                    // shared by two boards count once.
                    for (BlockPos q : BlockPos.betweenClosed(p.offset(-r, -r, -r), p.offset(r, r, r)))
                        if (level.isLoaded(q) && level.getBlockEntity(q) instanceof CrateBlockEntity crate && crates.add(q.immutable()))
                            out.add(new Source(Kind.TALLY, q.immutable(), crate));
                }
            }
        }
        // Kind first, then packed position, so repeated scans yield the same order.
        out.sort(Comparator.comparingInt((Source s) -> s.kind().ordinal()).thenComparingLong((Source s) -> s.pos().asLong()));
        // Insertion order follows source order, so item order is stable too.
        Map<ItemResource, long[]> stock = new LinkedHashMap<>();
        for (Source s : out) {
            if (s.be() instanceof WarehouseControllerBlockEntity w) {
                for (Map.Entry<ItemResource, Long> e : w.stock().entrySet()) {
                    long[] v = stock.computeIfAbsent(e.getKey(), k -> new long[2]);
                    // Warehouses add only unreserved stock to [0]. Physical stock goes to [1].
                    v[0] += w.available(e.getKey());
                    v[1] += e.getValue();
                }
                continue;
            }
            ResourceHandler<ItemResource> h = handler(s);
            for (int i = 0; h != null && i < h.size(); i++) {
                long n = h.getAmountAsLong(i);
                // Empty slots and zero amounts are not listed.
                if (n > 0 && !h.getResource(i).isEmpty()) {
                    long[] v = stock.computeIfAbsent(h.getResource(i), k -> new long[2]);
                    v[0] += n;
                    v[1] += n;
                }
            }
        }
        return new Scan(List.copyOf(out), stock);
    }

    /** The item handler of one source; null for kinds without one. */
    private static ResourceHandler<ItemResource> handler(Source s) {
        return switch (s.be()) {
            case DepotBlockEntity d -> d.items();
            case CrateBlockEntity c -> c.items();
            case MatterBufferBlockEntity b -> b.items();
            default -> null;
        };
    }

    /** Move up to {@code amount} of {@code item} into {@code target}, draining
     *  the sources (never {@code skip}) in list order; sources touched are
     *  appended to {@code moved}.  Returns the amount moved. */
    public static int deliver(ServerLevel level, List<Source> sources, ItemResource item, int amount,
                              ResourceHandler<ItemResource> target, BlockPos skip,
                              List<BlockPos> moved, TransactionContext tx) {
        int left = amount;
        for (Source s : sources) {
            if (left <= 0) break;
            // The skipped position is typically the target itself, which must not feed itself.
            if (s.pos().equals(skip) || s.be().isRemoved()) continue;
            int n = 0;
            if (s.be() instanceof WarehouseControllerBlockEntity w) {
                // Only stock that no open request has reserved.
                for (LedgerRequest.Reservation r : w.unreserved(item)) {
                    // left - n is what is still wanted from this warehouse.
                    if (left - n <= 0) break;
                    // A reservation whose rack is gone, is the skipped position, or has an empty
                    // slot is passed over.
                    if (r.rack().equals(skip) || !(level.getBlockEntity(r.rack()) instanceof RackBlockEntity rack)
                            || !rack.present(r.index())) continue;
                    // Capped by both the remaining demand and the reservation's own amount.
                    n += ResourceHandlerUtil.move(rack.position(r.index()), target, item::equals,
                            Math.min(left - n, r.amount()), tx);
                }
            } else {
                ResourceHandler<ItemResource> h = handler(s);
                if (h != null) n = ResourceHandlerUtil.move(h, target, item::equals, left, tx);
            }
            if (n > 0) {
                left -= n;
                // Each source that gave anything is recorded once.
                moved.add(s.pos());
            }
        }
        // Example: amount 10 with 3 left unfilled returns 7.
        return amount - left;
    }
}
