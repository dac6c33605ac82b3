// Stand-in for the game's CompoundTag-backed save-data writer (net.minecraft.world.level.storage.TagValueOutput).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagValueOutput implements ValueOutput {
    private static final Logger LOGGER = LoggerFactory.getLogger("TagValueOutput");
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    private TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag tag) {
        this.reporter = reporter;
        this.ops = ops;
        this.tag = tag;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(reporter, lookup.createSerializationContext(NbtOps.INSTANCE), new CompoundTag());
    }

    public CompoundTag buildResult() {
        return tag;
    }

    @Override
    public <T> void store(String name, Codec<T> codec, T value) {
        // An encode error is logged and any partial tag stored; the game reports such errors to
        // the ProblemReporter, which this stub keeps but never calls.
        codec.encodeStart(ops, value).resultOrPartial(err -> LOGGER.warn("{}: {}", name, err))
                .ifPresent(t -> tag.put(name, t));
    }

    @Override
    public void putBoolean(String name, boolean v) {
        tag.putBoolean(name, v);
    }

    @Override
    public void putInt(String name, int v) {
        tag.putInt(name, v);
    }

    @Override
    public void putLong(String name, long v) {
        tag.putLong(name, v);
    }

    @Override
    public void putFloat(String name, float v) {
        tag.putFloat(name, v);
    }

    @Override
    public void putDouble(String name, double v) {
        tag.putDouble(name, v);
    }

    @Override
    public void putString(String name, String v) {
        tag.putString(name, v);
    }

    @Override
    public void putIntArray(String name, int[] v) {
        tag.putIntArray(name, v);
    }

    @Override
    public ValueOutput child(String name) {
        CompoundTag c = new CompoundTag();
        tag.put(name, c);
        return new TagValueOutput(reporter, ops, c);
    }

    @Override
    public ValueOutputList childrenList(String name) {
        ListTag list = new ListTag();
        tag.put(name, list);
        return new ValueOutputList() {
            @Override
            public ValueOutput addChild() {
                CompoundTag c = new CompoundTag();
                list.add(c);
                return new TagValueOutput(reporter, ops, c);
            }

            @Override
            public boolean isEmpty() {
                return list.isEmpty();
            }
        };
    }
}
