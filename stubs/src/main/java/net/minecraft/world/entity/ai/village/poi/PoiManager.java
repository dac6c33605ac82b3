// Stand-in for the game's point-of-interest index of a level (net.minecraft.world.entity.ai.village.poi.PoiManager).
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/** The points of interest of a level, kept up to date by the level when blocks change. */
public class PoiManager {
    private final Map<BlockPos, PoiRecord> records = new HashMap<>();
    private Map<BlockState, Holder<PoiType>> byState;

    public PoiManager() {
    }

    private Optional<Holder<PoiType>> typeFor(BlockState state) {
        if (byState == null) {
            byState = new HashMap<>();
            for (PoiType type : BuiltInRegistries.POINT_OF_INTEREST_TYPE) {
                Holder<PoiType> holder = BuiltInRegistries.POINT_OF_INTEREST_TYPE.wrapAsHolder(type);
                for (BlockState s : type.matchingStates()) byState.put(s, holder);
            }
        }
        return Optional.ofNullable(byState.get(state));
    }

    /** Called by the level on every block change at pos. */
    public void updateState(BlockPos pos, BlockState oldState, BlockState newState) {
        if (oldState == newState) return;
        records.remove(pos);
        typeFor(newState).ifPresent(type -> records.put(pos.immutable(), new PoiRecord(pos, type)));
    }

    /** The points within the square of the given radius around the centre (all heights). */
    public Stream<PoiRecord> getInSquare(Predicate<Holder<PoiType>> type, BlockPos center, int radius,
            Occupancy occupancy) {
        return records.values().stream()
                .filter(r -> Math.abs(r.getPos().getX() - center.getX()) <= radius
                        && Math.abs(r.getPos().getZ() - center.getZ()) <= radius)
                .filter(r -> type.test(r.getPoiType()));
    }

    public enum Occupancy {
        HAS_SPACE,
        IS_OCCUPIED,
        ANY
    }
}
