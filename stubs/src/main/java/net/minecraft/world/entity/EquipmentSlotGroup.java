// Stand-in for the game's equipment slot groups (net.minecraft.world.entity.EquipmentSlotGroup).
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** A set of slots an item's attribute modifiers apply in. */
public enum EquipmentSlotGroup implements Predicate<EquipmentSlot> {
    ANY(s -> true),
    MAINHAND(EquipmentSlot.MAINHAND),
    OFFHAND(EquipmentSlot.OFFHAND),
    HAND(s -> s.getType() == EquipmentSlot.Type.HAND),
    FEET(EquipmentSlot.FEET),
    LEGS(EquipmentSlot.LEGS),
    CHEST(EquipmentSlot.CHEST),
    HEAD(EquipmentSlot.HEAD),
    ARMOR(EquipmentSlot::isArmor),
    BODY(EquipmentSlot.BODY),
    SADDLE(EquipmentSlot.SADDLE);

    /**
     * Accepts a name in any casing and throws IllegalArgumentException from valueOf on an unknown
     * one, where the game's codec reads only the lower-case names and returns a decoding error.
     */
    public static final Codec<EquipmentSlotGroup> CODEC = Codec.STRING.xmap(
            s -> valueOf(s.toUpperCase(Locale.ROOT)), EquipmentSlotGroup::getSerializedName);
    public static final StreamCodec<ByteBuf, EquipmentSlotGroup> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(i -> values()[i], EquipmentSlotGroup::ordinal);

    private final Predicate<EquipmentSlot> predicate;

    EquipmentSlotGroup(Predicate<EquipmentSlot> predicate) {
        this.predicate = predicate;
    }

    EquipmentSlotGroup(EquipmentSlot slot) {
        this.predicate = s -> s == slot;
    }

    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> MAINHAND;
            case OFFHAND -> OFFHAND;
            case FEET -> FEET;
            case LEGS -> LEGS;
            case CHEST -> CHEST;
            case HEAD -> HEAD;
            case BODY -> BODY;
            case SADDLE -> SADDLE;
        };
    }

    @Override
    public boolean test(EquipmentSlot slot) {
        return predicate.test(slot);
    }

    public List<EquipmentSlot> slots() {
        return EquipmentSlot.VALUES.stream().filter(this).toList();
    }

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
