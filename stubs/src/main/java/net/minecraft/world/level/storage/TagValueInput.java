// Stand-in for the game's CompoundTag-backed save-data reader (net.minecraft.world.level.storage.TagValueInput).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagValueInput implements ValueInput {
    private static final Logger LOGGER = LoggerFactory.getLogger("TagValueInput");
    private final ProblemReporter reporter;
    private final HolderLookup.Provider lookup;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    private TagValueInput(ProblemReporter reporter, HolderLookup.Provider lookup, DynamicOps<Tag> ops, CompoundTag tag) {
        this.reporter = reporter;
        this.lookup = lookup;
        this.ops = ops;
        this.tag = tag;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        DynamicOps<Tag> ops = lookup == null ? NbtOps.INSTANCE : lookup.createSerializationContext(NbtOps.INSTANCE);
        return new TagValueInput(reporter, lookup, ops, tag);
    }

    @Override
    public <T> Optional<T> read(String name, Codec<T> codec) {
        Tag t = tag.get(name);
        if (t == null) return Optional.empty();
        // A parse error is logged and the partial value, if any, returned; the game instead
        // reports it to the ProblemReporter, which this stub stores but never uses.
        return codec.parse(ops, t).resultOrPartial(err -> LOGGER.warn("{}: {}", name, err));
    }

    @Override
    public Optional<ValueInput> child(String name) {
        return tag.get(name) instanceof CompoundTag c
                ? Optional.of(new TagValueInput(reporter, lookup, ops, c)) : Optional.empty();
    }

    @Override
    public ValueInputList childrenListOrEmpty(String name) {
        List<ValueInput> children = new ArrayList<>();
        for (Tag t : tag.getListOrEmpty(name)) {
            if (t instanceof CompoundTag c) children.add(new TagValueInput(reporter, lookup, ops, c));
        }
        return new ValueInputList() {
            @Override
            public boolean isEmpty() {
                return children.isEmpty();
            }

            @Override
            public Iterator<ValueInput> iterator() {
                return children.iterator();
            }
        };
    }

    @Override
    public boolean getBooleanOr(String name, boolean dflt) {
        return tag.getBooleanOr(name, dflt);
    }

    @Override
    public int getIntOr(String name, int dflt) {
        return tag.getIntOr(name, dflt);
    }

    @Override
    public long getLongOr(String name, long dflt) {
        return tag.getLongOr(name, dflt);
    }

    @Override
    public float getFloatOr(String name, float dflt) {
        return tag.getFloatOr(name, dflt);
    }

    @Override
    public double getDoubleOr(String name, double dflt) {
        return tag.getDoubleOr(name, dflt);
    }

    @Override
    public Optional<String> getString(String name) {
        return tag.getString(name);
    }

    @Override
    public String getStringOr(String name, String dflt) {
        return tag.getStringOr(name, dflt);
    }

    @Override
    public Optional<int[]> getIntArray(String name) {
        return tag.getIntArray(name);
    }

    @Override
    public HolderLookup.Provider lookup() {
        return lookup;
    }
}
