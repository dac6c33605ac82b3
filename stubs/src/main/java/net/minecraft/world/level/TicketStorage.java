// Stand-in for the game's chunk ticket store (net.minecraft.world.level.TicketStorage): the force-loaded chunks of a level.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class TicketStorage extends SavedData {
    public static final Codec<TicketStorage> CODEC = Codec.LONG.listOf().xmap(
            l -> {
                TicketStorage t = new TicketStorage();
                t.forced.addAll(l);
                return t;
            },
            t -> List.copyOf(t.forced));
    public static final SavedDataType<TicketStorage> TYPE =
            new SavedDataType<>(Identifier.withDefaultNamespace("chunks"), TicketStorage::new, CODEC);

    private final LongSet forced = new LongLinkedOpenHashSet();

    public TicketStorage() {
    }

    /** The packed positions of the force-loaded chunks. */
    public LongSet getForceLoadedChunks() {
        return forced;
    }

    /** Adds or removes the forced ticket of a chunk; answers whether that changed anything. */
    public boolean updateChunkForced(ChunkPos pos, boolean add) {
        boolean changed = add ? forced.add(pos.pack()) : forced.remove(pos.pack());
        if (changed) setDirty();
        return changed;
    }
}
