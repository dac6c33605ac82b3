// Stand-in for the game's "can be worn in a slot" component (net.minecraft.world.item.equipment.Equippable).
package net.minecraft.world.item.equipment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record Equippable(EquipmentSlot slot, Holder<SoundEvent> equipSound,
                         Optional<ResourceKey<EquipmentAsset>> assetId, boolean damageOnHurt) {
    /**
     * Reads only slot, equip_sound, asset_id and damage_on_hurt; the game's component also has
     * fields such as dispensable, swappable and camera_overlay, which this stub ignores.
     */
    public static final Codec<Equippable> CODEC = RecordCodecBuilder.create(i -> i.group(
            EquipmentSlot.CODEC.fieldOf("slot").forGetter(Equippable::slot),
            SoundEvent.CODEC.optionalFieldOf("equip_sound", SoundEvents.ARMOR_EQUIP_GENERIC).forGetter(Equippable::equipSound),
            ResourceKey.codec(EquipmentAssets.ROOT_ID).optionalFieldOf("asset_id").forGetter(Equippable::assetId),
            Codec.BOOL.optionalFieldOf("damage_on_hurt", true).forGetter(Equippable::damageOnHurt)
    ).apply(i, Equippable::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Equippable> STREAM_CODEC = StreamCodec.composite(
            EquipmentSlot.STREAM_CODEC, Equippable::slot,
            SoundEvent.STREAM_CODEC, Equippable::equipSound,
            ByteBufCodecs.optional(ResourceKey.streamCodec(EquipmentAssets.ROOT_ID)), Equippable::assetId,
            ByteBufCodecs.BOOL, Equippable::damageOnHurt,
            Equippable::new);

    public static Builder builder(EquipmentSlot slot) {
        return new Builder(slot);
    }

    /** Puts one of the held stack into this slot; what was worn goes to the hand (or the inventory). */
    public InteractionResult swapWithEquipmentSlot(ItemStack stack, Player player, InteractionHand hand) {
        // The game also refuses the swap when the worn item carries Curse of Binding and the
        // player is not in creative; this stub has no such check.
        ItemStack worn = player.getItemBySlot(slot);
        if (ItemStack.isSameItemSameComponents(stack, worn)) return InteractionResult.FAIL;
        player.setItemSlot(slot, stack.split(1));
        if (!worn.isEmpty()) {
            if (stack.isEmpty()) player.setItemInHand(hand, worn);
            else if (!player.getInventory().add(worn)) player.drop(worn, true);
        }
        return InteractionResult.SUCCESS;
    }

    public static class Builder {
        private final EquipmentSlot slot;
        private Holder<SoundEvent> equipSound = SoundEvents.ARMOR_EQUIP_GENERIC;
        private Optional<ResourceKey<EquipmentAsset>> assetId = Optional.empty();
        private boolean damageOnHurt = true;

        Builder(EquipmentSlot slot) {
            this.slot = slot;
        }

        public Builder setEquipSound(Holder<SoundEvent> equipSound) {
            this.equipSound = equipSound;
            return this;
        }

        public Builder setAsset(ResourceKey<EquipmentAsset> assetId) {
            this.assetId = Optional.of(assetId);
            return this;
        }

        public Builder setDamageOnHurt(boolean damageOnHurt) {
            this.damageOnHurt = damageOnHurt;
            return this;
        }

        public Equippable build() {
            return new Equippable(slot, equipSound, assetId, damageOnHurt);
        }
    }
}
