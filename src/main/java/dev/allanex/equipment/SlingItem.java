/*
 * A bow-style sling that launches one item from the sling ammo tag as a SlingShotEntity. use
 * starts the draw only when ammo is found or the player has instabuild (creative). releaseUsing
 * turns the ticks held into launch speed through velocity and, on the server, spawns the
 * projectile, wears the sling and plays a sound. It then takes one ammo item outside creative and
 * sets a 10-tick cooldown. findAmmo is shared by both steps and checks the offhand before the
 * inventory.
 */
package dev.allanex.equipment;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexSounds;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class SlingItem extends Item {

    public static final TagKey<Item> AMMO = TagKey.create(Registries.ITEM, Allanex.id("sling_ammo"));

    public static final TagKey<Item> NUGGETS =
        TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "nuggets"));


    /**
     * Releases held for fewer ticks than this give zero velocity, so nothing is fired.
     */
    public static final int MIN_CHARGE = 5;

    /**
     * Holding longer than this many ticks adds no further speed.
     */
    public static final int FULL_CHARGE = 20;

    public SlingItem(Properties props) {
       super(props);
    }

    /**
     * Returns the live inventory stack rather than a copy, so shrinking it in releaseUsing uses up
     * real ammo. Returns ItemStack.EMPTY when nothing matches.
     */
    private static ItemStack findAmmo(net.minecraft.world.entity.player.Player player) {
        if (player.getOffhandItem().is(AMMO)) return player.getOffhandItem();
        for (ItemStack s : player.getInventory()) if (s.is(AMMO)) return s;

        return ItemStack.EMPTY;
    }

    @Override
    public InteractionResult use(Level level, net.minecraft.world.entity.player.Player player, InteractionHand hand) {

        // Creative players may draw with no ammo; at release they shoot cobblestone instead.
        if (findAmmo(player).isEmpty() && !player.getAbilities().instabuild)
            return InteractionResult.FAIL;

        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {

        // Very long so the draw never ends by itself; the charge is read back as this value minus
        // the remaining ticks.
        return 72_000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
       return ItemUseAnimation.BOW;
    }

    public static float velocity(int charge) {

        if (charge < MIN_CHARGE)
            return 0.0F;

        // Linear from 0.6 at 5 ticks to 1.8 at 20 ticks. For example, charge 10 gives 0.6 +
        // 1.2*5/15 = 1.0, and charge 30 is clamped to 20, giving 1.8.
        return 0.6F + 1.2F * (Math.min(charge, FULL_CHARGE) - MIN_CHARGE) / 15.0F;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remainingTicks) {

        if (!(entity instanceof Player player))
            return false;

        // Ticks actually held; released with 71990 remaining gives charge 10.
        int charge = getUseDuration(stack, entity) - remainingTicks;

        float power = velocity(charge);

        if (power <= 0.0F)
            return false;

        ItemStack ammo = findAmmo(player);

        // Ammo is looked up again because the inventory may have changed since use began.
        if (ammo.isEmpty() && !player.getAbilities().instabuild)
            return false;

        // A one-item copy rides on the projectile, so the stack in the inventory is only reduced
        // by the shrink below.
        ItemStack shot = ammo.isEmpty() ? new ItemStack(Items.COBBLESTONE) : ammo.copyWithCount(1);

        if (level instanceof ServerLevel server) {

            SlingShotEntity projectile =
                new SlingShotEntity(server, player, shot, shot.is(NUGGETS) ? 4.0F : 3.0F);

            projectile.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, power, 1.0F);

            server.addFreshEntity(projectile);

            stack.hurtAndBreak(1, player, player.getUsedItemHand());

            server.playSound(null, player.getX(), player.getY(), player.getZ(),
                AllanexSounds.of("item.sling.throw"), SoundSource.PLAYERS, 1.0F, 0.7F);
        }

        // Runs outside the server check, so the client's copy of the stack shrinks too.
        if (!player.getAbilities().instabuild && !ammo.isEmpty())
            ammo.shrink(1);

        player.getCooldowns().addCooldown(stack, 10);
        return true;
    }
}
