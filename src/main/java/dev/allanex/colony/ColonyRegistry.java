/*
 * A SavedData holding colonies keyed by id in insertion order, reached per server through get(),
 * which loads it or creates an empty one. It is saved as a version number and a list, and each
 * list element decodes on its own through LENIENT. add and remove call setDirty; changes made to a
 * Colony obtained from all() or get() do not call it here.
 */
package dev.allanex.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.Allanex;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The server's colonies, persisted with the level save.
 *
 * <p>Decoded leniently: one colony record that fails to parse is skipped, not the whole
 * registry.</p>
 */
public final class ColonyRegistry extends SavedData {
    public static final int VERSION = 1;

    /**
     * Each element arrives as a raw Dynamic and goes through Colony.CODEC by itself. A failure is
     * logged and yields an empty Optional, or a partial result if the codec produced one. Encoding
     * calls orElseThrow, which the getter below satisfies by wrapping only present colonies.
     */
    private static final Codec<Optional<Colony>> LENIENT = Codec.PASSTHROUGH.xmap(
            d -> Colony.CODEC.parse(d).resultOrPartial(
                    e -> Allanex.LOG.error("Skipping a colony record that does not parse: {}", e)),
            c -> new Dynamic<>(NbtOps.INSTANCE,
                    Colony.CODEC.encodeStart(NbtOps.INSTANCE, c.orElseThrow()).getOrThrow()));

    /**
     * version is always written as VERSION, and the value read back is ignored by the constructor.
     */
    public static final Codec<ColonyRegistry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("version", VERSION).forGetter(r -> VERSION),
            LENIENT.listOf().optionalFieldOf("colonies", List.of())
                    .forGetter(r -> r.colonies.values().stream().<Optional<Colony>>map(Optional::of).toList())
    ).apply(i, ColonyRegistry::new));

    public static final SavedDataType<ColonyRegistry> TYPE =
            new SavedDataType<>(Allanex.id("colonies"), ColonyRegistry::new, CODEC);

    private final Map<UUID, Colony> colonies = new LinkedHashMap<>();

    public ColonyRegistry() {}

    private ColonyRegistry(int version, List<Optional<Colony>> list) {
        // Empty Optionals from failed records are dropped, and with duplicate ids the later record
        // replaces the earlier.
        list.forEach(o -> o.ifPresent(c -> colonies.put(c.id, c)));
    }

    public static ColonyRegistry get(MinecraftServer server) {
        // Loads from the level's data storage on first use, or builds one with the no-argument
        // constructor.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public Collection<Colony> all() { return colonies.values(); }

    public Colony get(UUID id) { return colonies.get(id); }

    /**
     * Adding an existing id replaces that colony in place and keeps its original position in
     * iteration order.
     */
    public void add(Colony c) { colonies.put(c.id, c); setDirty(); }

    public void remove(UUID id) { colonies.remove(id); setDirty(); }
}
