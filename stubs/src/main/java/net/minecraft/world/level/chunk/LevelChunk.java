// Stand-in for the game's loaded chunk (net.minecraft.world.level.chunk.LevelChunk): 16-high sections of states plus block entities.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import org.jspecify.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    /** One array of 16x16x16 states per section, null while the section is still as generated or packed. */
    private final BlockState[][] sections;
    /**
     * While unloaded, a changed section is kept packed (a plain stand-in for saving it): its distinct states and a byte
     * a block, or, where few blocks differ from the generated layer, only those blocks' places and bytes.
     */
    private final BlockState[][] palettes;
    private final byte[][] packed;
    private final short[][] places;
    /** Per section: how many of its states tick randomly; and how many in all. */
    private final int[] randomTicking;
    private int randomTickingTotal;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntitiesView = Collections.unmodifiableMap(blockEntities);
    /** Loaded now; an unloaded chunk keeps its blocks, block entities and entities in memory. */
    private boolean loaded;
    /** The best ticket level holding it: 31 entities tick, 32 blocks tick, 33 loaded; above that nothing holds it. */
    private int ticketLevel = 34;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
        this.sections = new BlockState[level.getHeight() >> 4][];
        this.randomTicking = new int[sections.length];
        this.palettes = new BlockState[sections.length][];
        this.packed = new byte[sections.length][];
        this.places = new short[sections.length][];
    }

    public Level getLevel() {
        return level;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Unloading packs the changed sections; a packed section unpacks when it is read or written again. */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        if (!loaded) for (int s = 0; s < sections.length; s++) pack(s);
    }

    private void pack(int s) {
        BlockState[] states = sections[s];
        if (states == null) return;
        BlockState dflt = sectionDefault(s);
        int changed = 0;
        for (BlockState state : states) if (state != dflt) changed++;
        boolean sparse = changed * 3 < 4096;
        Map<BlockState, Integer> ids = new HashMap<>();
        List<BlockState> palette = new ArrayList<>();
        byte[] bytes = new byte[sparse ? changed : 4096];
        short[] at = sparse ? new short[changed] : null;
        for (int i = 0, n = 0; i < 4096; i++) {
            if (sparse && states[i] == dflt) continue;
            Integer id = ids.get(states[i]);
            if (id == null) {
                if (palette.size() == 256) return; // too many states to pack: it stays as it is
                ids.put(states[i], id = palette.size());
                palette.add(states[i]);
            }
            if (sparse) at[n] = (short) i;
            bytes[n++] = (byte) (int) id;
        }
        palettes[s] = palette.toArray(BlockState[]::new);
        packed[s] = bytes;
        places[s] = at;
        sections[s] = null;
    }

    /** The section's states (unpacked if it was packed), or null while it is as generated. */
    private @Nullable BlockState[] states(int s) {
        BlockState[] states = sections[s];
        if (states != null || packed[s] == null) return states;
        states = new BlockState[4096];
        if (places[s] == null) {
            for (int i = 0; i < 4096; i++) states[i] = palettes[s][packed[s][i] & 0xff];
        } else {
            java.util.Arrays.fill(states, sectionDefault(s));
            for (int n = 0; n < places[s].length; n++) states[places[s][n]] = palettes[s][packed[s][n] & 0xff];
        }
        sections[s] = states;
        palettes[s] = null;
        packed[s] = null;
        places[s] = null;
        return states;
    }

    public int getTicketLevel() {
        return ticketLevel;
    }

    public void setTicketLevel(int ticketLevel) {
        this.ticketLevel = ticketLevel;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    private int sectionIndex(int y) {
        return (y - level.getMinY()) >> 4;
    }

    private BlockState sectionDefault(int section) {
        return level.generatedState(level.getMinY() + (section << 4));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (level.isOutsideBuildHeight(y)) return level.generatedState(level.getMaxY() + 1);
        int s = sectionIndex(y);
        BlockState[] section = states(s);
        return section == null ? sectionDefault(s) : section[index(pos.getX(), y, pos.getZ())];
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    private BlockState setRaw(BlockPos pos, BlockState state) {
        int s = sectionIndex(pos.getY());
        BlockState[] section = states(s);
        if (section == null) {
            BlockState dflt = sectionDefault(s);
            if (dflt == state) return state;
            section = new BlockState[4096];
            java.util.Arrays.fill(section, dflt);
            sections[s] = section;
            if (dflt.isRandomlyTicking()) {
                randomTicking[s] = 4096;
                randomTickingTotal += 4096;
            }
        }
        int i = index(pos.getX(), pos.getY(), pos.getZ());
        BlockState old = section[i];
        section[i] = state;
        if (old.isRandomlyTicking()) {
            randomTicking[s]--;
            randomTickingTotal--;
        }
        if (state.isRandomlyTicking()) {
            randomTicking[s]++;
            randomTickingTotal++;
        }
        return old;
    }

    /**
     * Stores a state and keeps the block entity in step; answers the old state, or null if nothing
     * changed. See {@link Level#setBlock(BlockPos, BlockState, int, int)} for the order of the hooks.
     */
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old == state) return null;
        boolean blockChanged = !old.is(state.getBlock());
        boolean movedByPiston = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        boolean server = !level.isClientSide();
        if (blockChanged && old.hasBlockEntity() && server) {
            BlockEntity be = blockEntities.get(pos);
            if (be != null && !be.isRemoved()) be.preRemoveSideEffects(pos, old);
        }
        setRaw(pos, state);
        if (blockChanged && old.hasBlockEntity()) level.removeBlockEntity(pos);
        if (blockChanged && server && level instanceof ServerLevel sl) {
            old.affectNeighborsAfterRemoval(sl, pos, movedByPiston);
        }
        if (getBlockState(pos) != state) return old;
        if (server && (flags & Block.UPDATE_SKIP_ON_PLACE) == 0) state.onPlace(level, pos, old, movedByPiston);
        if (state.hasBlockEntity() && getBlockState(pos) == state) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null || be.isRemoved() || !be.getType().isValid(state)) {
                if (state.getBlock() instanceof EntityBlock eb) {
                    BlockEntity made = eb.newBlockEntity(pos, state);
                    if (made != null) level.setBlockEntity(made);
                }
            } else {
                be.setBlockState(state);
                level.updateBlockEntityTicker(be);
            }
        }
        return old;
    }

    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** The block entities of this chunk by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntitiesView;
    }

    /** Files a block entity (the level calls this from setBlockEntity). */
    public void putBlockEntity(BlockPos pos, BlockEntity be) {
        blockEntities.put(pos.immutable(), be);
    }

    public @Nullable BlockEntity removeBlockEntity(BlockPos pos) {
        return blockEntities.remove(pos);
    }

    /** The y above the topmost block of column (x, z) that counts for the type. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int s = sections.length - 1; s >= 0; s--) {
            BlockState[] section = states(s);
            int baseY = level.getMinY() + (s << 4);
            if (section == null) {
                if (type.isOpaque().test(sectionDefault(s))) return baseY + 16;
                continue;
            }
            for (int dy = 15; dy >= 0; dy--) {
                if (type.isOpaque().test(section[index(x, dy, z)])) return baseY + dy + 1;
            }
        }
        return level.getMinY();
    }

    /** Whether any of its sections holds a randomly ticking state (random ticks skip the chunk otherwise). */
    public boolean hasRandomTicks() {
        return randomTickingTotal > 0;
    }

    /** The states of a changed section that holds a randomly ticking state, else null (random ticks look only there). */
    public @Nullable BlockState[] getSectionStates(int sectionIndex) {
        return randomTicking[sectionIndex] > 0 ? states(sectionIndex) : null;
    }
}
