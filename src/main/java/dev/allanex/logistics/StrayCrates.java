/*
 * Keeps a saved, per-level set of block positions stored as packed longs and fetched or created
 * through the level's data storage. add marks the data dirty only when the position is new; list
 * returns each position that is unloaded or still holds a crate, and drops the rest.
 */
package dev.allanex.logistics;

import com.mojang.serialization.Codec;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexBlocks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved per-level set of {@link dev.allanex.registry.AllanexBlocks#CRATE} positions;
 * {@link #list} prunes loaded positions where the crate is gone.
 */
public final class StrayCrates extends SavedData {
    /**
     * Saved as a plain list of longs; decoding refills the set, so repeated entries collapse to
     * one.
     */
    public static final Codec<StrayCrates> CODEC =
            Codec.LONG.listOf().xmap(StrayCrates::new, s -> List.copyOf(s.positions));
    public static final SavedDataType<StrayCrates> TYPE =
            new SavedDataType<>(Allanex.id("stray_crates"), StrayCrates::new, CODEC);

    /**
     * Insertion order is kept, so list returns positions in the order they were first added.
     */
    private final Set<Long> positions = new LinkedHashSet<>();

    public StrayCrates() { }

    private StrayCrates(List<Long> list) { positions.addAll(list); }

    public static StrayCrates get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public static void add(ServerLevel level, BlockPos pos) {
        StrayCrates s = get(level);
        if (s.positions.add(pos.asLong())) s.setDirty();
    }

    /** The stray crate positions, pruning loaded ones whose crate is no longer there. */
    public static List<BlockPos> list(ServerLevel level) {
        StrayCrates s = get(level);
        List<BlockPos> out = new ArrayList<>();
        boolean changed = false;
        // Loops over a copy because entries are removed from the set inside the loop.
        for (long l : List.copyOf(s.positions)) {
            BlockPos p = BlockPos.of(l);
            // Unloaded positions are kept without a check, so they are pruned only once their
            // chunk is loaded.
            if (!level.isLoaded(p) || level.getBlockState(p).is(AllanexBlocks.CRATE.get())) {
                out.add(p);
            } else {
                s.positions.remove(l);
                changed = true;
            }
        }
        if (changed) s.setDirty();
        return out;
    }
}
