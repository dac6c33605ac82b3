package dev.allanex.equipment;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * How a powered tool breaks blocks. A tool only offers the modes it declares via ModalItem.
 */
public enum ToolMode implements StringRepresentable {
    SINGLE("single"), // one block
    AREA3("area3"), // 3×3 area
    AREA5("area5"), // 5×5 area
    VEIN("vein"), // same-ore chain mining
    TERRAIN_SAFE("terrain_safe"),
    TERRAIN_DESTROY("terrain_destroy");

    /**
     * Saved data uses the id strings, so renaming an id stops stored stacks from decoding to that
     * mode.
     */
    public static final Codec<ToolMode> CODEC = StringRepresentable.fromEnum(ToolMode::values);
    /**
     * The network form is the ordinal, so client and server need the same constant order;
     * reordering changes which mode an index means.
     */
    public static final StreamCodec<ByteBuf, ToolMode> STREAM_CODEC =
            ByteBufCodecs.idMapper(i -> values()[i], Enum::ordinal);

    private final String id;

    ToolMode(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    /** Localisation key for this mode's name. */
    public String key() {
        return "mode.allanex." + id;
    }
}
