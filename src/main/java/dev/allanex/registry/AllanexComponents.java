/*
 * Registers the item data component types used across the mod under the allanex namespace, through
 * one deferred register. Each type gets both a persistent codec, so the value is saved with the
 * stack, and a stream codec, so it is synced to clients. Where a value has a stated range, the
 * persistent codec checks it with intRange, while the network side sends a plain variable-length
 * int.
 */
package dev.allanex.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.colony.Pattern;
import dev.allanex.colony.SeedContents;
import dev.allanex.equipment.EnchantMode;
import dev.allanex.equipment.ToolMode;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Item data components.
 */
public final class AllanexComponents {

    /**
     * Holds the component types until the register is attached to the mod event bus; the holders
     * below resolve only after that.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "allanex");

    /** The start of a pending link: the node, the face and the game time it was made. */
    public record LinkStart(GlobalPos node, Direction face, long time) {
        /**
         * The saved form is a map with node, face and time keys, and decoding fails if any of them
         * is missing.
         */
        public static final Codec<LinkStart> CODEC = RecordCodecBuilder.create(i -> i.group(
                GlobalPos.CODEC.fieldOf("node").forGetter(LinkStart::node),
                Direction.CODEC.fieldOf("face").forGetter(LinkStart::face),
                Codec.LONG.fieldOf("time").forGetter(LinkStart::time)
        ).apply(i, LinkStart::new));
        /**
         * The network form writes node, face and time in that order, with time as a
         * variable-length long; reads must follow the same order.
         */
        public static final StreamCodec<ByteBuf, LinkStart> STREAM_CODEC = StreamCodec.composite(
                GlobalPos.STREAM_CODEC, LinkStart::node,
                Direction.STREAM_CODEC, LinkStart::face,
                ByteBufCodecs.VAR_LONG, LinkStart::time,
                LinkStart::new);
    }

    /**
     * Because it is network-synchronized, clients also see the pending link start on the stack.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<LinkStart>> LINK_START =
            COMPONENTS.registerComponentType("link_start", b -> b
                    .persistent(LinkStart.CODEC).networkSynchronized(LinkStart.STREAM_CODEC));

    /** Energy stored in the item. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ENERGY =
            COMPONENTS.registerComponentType("energy", b -> b
                    .persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Stores the enum through ToolMode's own codecs, so the saved and synced forms follow whatever
     * those codecs define.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ToolMode>> TOOL_MODE =
            COMPONENTS.registerComponentType("tool_mode", b -> b
                    .persistent(ToolMode.CODEC).networkSynchronized(ToolMode.STREAM_CODEC));

    /** The id of the linked colony. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> COLONY_LINK =
            COMPONENTS.registerComponentType("colony_link", b -> b
                    .persistent(UUIDUtil.CODEC).networkSynchronized(UUIDUtil.STREAM_CODEC));

    /**
     * Uses Pattern.Ref's own codec pair for both saving and sync, so a change to that type changes
     * saved stacks and packets together.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Pattern.Ref>> PATTERN_REF =
            COMPONENTS.registerComponentType("pattern_ref", b -> b
                    .persistent(Pattern.Ref.CODEC).networkSynchronized(Pattern.Ref.STREAM_CODEC));

    /** Stored pressure, 0-100. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> PRESSURE =
            COMPONENTS.registerComponentType("pressure", b -> b
                    .persistent(Codec.intRange(0, 100)).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * A stack without this component has no value at all, which is a different state from one
     * holding false.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> SUIT_ENABLED =
            COMPONENTS.registerComponentType("suit_enabled", b -> b
                    .persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));

    /** Remaining coolant, 0-24000. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> COOLANT =
            COMPONENTS.registerComponentType("coolant", b -> b
                    .persistent(Codec.intRange(0, 24000)).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Stores a dimension plus a position, so the link can point at a block in another level.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<GlobalPos>> MATTER_LINK =
            COMPONENTS.registerComponentType("matter_link", b -> b
                    .persistent(GlobalPos.CODEC)
                    .networkSynchronized(GlobalPos.STREAM_CODEC));

    /** Cached matter, 0-4096. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> MATTER_CACHE =
            COMPONENTS.registerComponentType("matter_cache", b -> b
                    .persistent(Codec.intRange(0, 4096)).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * SeedContents supplies both codecs, so any change to its shape changes saved stacks and the
     * network form together.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SeedContents>> SEED_CONTENTS =
            COMPONENTS.registerComponentType("seed_contents", b -> b
                    .persistent(SeedContents.CODEC)
                    .networkSynchronized(SeedContents.STREAM_CODEC));

    /**
     * As with TOOL_MODE, the enum's own CODEC and STREAM_CODEC define how the mode is saved and
     * synced.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<EnchantMode>> ENCHANT_MODE =
            COMPONENTS.registerComponentType("enchant_mode", b -> b
                    .persistent(EnchantMode.CODEC)
                    .networkSynchronized(EnchantMode.STREAM_CODEC));

    /**
     * Only holds static registrations and is never instantiated.
     */
    private AllanexComponents() {}
}
