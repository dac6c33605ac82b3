/*
 * A GeckoLib-animated repeater whose stored pressure lives in the PRESSURE data component on the
 * stack. While it is held in use, sneaking pumps pressure up to 100. Not sneaking fires a 5-damage
 * SlingShotEntity every 5 ticks, each costing 10 pressure and one ammo item. When the stack is not
 * being used, pressure leaks by 1 every 20 game ticks. The static SHOTS map counts shots per
 * player since the last full pump, and emptying a full tank in one unbroken run fires the
 * "repeater_empty" event trigger.
 */
package dev.allanex.equipment;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.model.DefaultedItemGeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.EventTrigger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class SteamRepeaterItem extends Item implements GeoItem {

    public static final TagKey<Item> AMMO =
        TagKey.create(Registries.ITEM, Allanex.id("steam_repeater_ammo"));

    /**
     * From a full 100, this allows exactly ten shots.
     */
    public static final int SHOT_COST = 10;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SteamRepeaterItem(Properties props) {

        super(props);
        // Registers the item with GeckoLib's synced animatables so that triggerAnim calls made on
        // the server reach clients.
        GeoItem.registerSyncedAnimatable(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {

        // One controller, named "main", loops the idle animation with a 2-tick transition; "fire"
        // and "pump" are played on it by name from onUseTick.
        AnimationController<SteamRepeaterItem> main =
            new AnimationController<>("main", 2, state ->
                state.setAndContinue(RawAnimation.begin().thenLoop("animation.steam_repeater.idle")));

        main.triggerableAnim("fire", RawAnimation.begin().thenPlay("animation.steam_repeater.fire"));
        main.triggerableAnim("pump", RawAnimation.begin().thenPlay("animation.steam_repeater.pump"));
        controllers.add(main);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {

        consumer.accept(new GeoRenderProvider() {

            private GeoItemRenderer<SteamRepeaterItem> renderer;

            @Override
            public GeoItemRenderer<?> getGeoItemRenderer() {

                // The renderer is built on first request and reused after that.
                if (this.renderer == null)
                    this.renderer = new GeoItemRenderer<>(new DefaultedItemGeoModel<>(
                        Allanex.id("steam_repeater")).withAltTexture(Allanex.id("steam_repeater_geo")));

                return this.renderer;
            }
        });
    }

    public static int pressure(ItemStack stack) {
        // A stack without the component reads as zero pressure.
        return stack.getOrDefault(AllanexComponents.PRESSURE.get(), 0);
    }

    /** Shots fired since the last full pump, per player, server side. */
    private static final Map<UUID, Integer> SHOTS = new HashMap<>();

    /**
     * Returns null rather than an empty stack when nothing matches, and callers test for null.
     */
    private static @Nullable ItemStack ammo(Player player) {

        if (player.getOffhandItem().is(AMMO)) return player.getOffhandItem();

        for (ItemStack stack : player.getInventory())
            if (stack.is(AMMO)) return stack;

        return null;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {

        // Unlike the sling, there is no ammo check here, because pumping needs no ammo.
        player.startUsingItem(hand);

        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {

        return 72_000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BOW;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingTicks) {

        if (!(level instanceof ServerLevel server) || !(entity instanceof Player player))
            return;

        // Ticks elapsed since use began; it paces both pumping and firing.
        int t = getUseDuration(stack, entity) - remainingTicks;
        int pressure = pressure(stack);

        if (player.isShiftKeyDown()) {

            /* Hand-pump. */
            if (pressure < 100) {

                // Gains alternate between 3 and 2, so pressure rises by 5 every two ticks and goes
                // from 0 to 100 in about 40 ticks.
                int gain = t % 2 == 0 ? 3 : 2;
                int newPressure = Math.min(100, pressure + gain);
                stack.set(AllanexComponents.PRESSURE.get(), newPressure);

                // Only reaching exactly 100 arms the shot counter, starting it at 0.
                if (newPressure == 100)
                    SHOTS.put(player.getUUID(), 0);

                // Sound and pump animation play every 8 ticks instead of every tick.
                if (t % 8 == 0) {

                    server.playSound(null, player.getX(), player.getY(), player.getZ(),
                        AllanexSounds.of("item.steam_repeater.pump"), SoundSource.PLAYERS, 0.6F, 1.6F);
                    triggerAnim(player, GeoItem.getOrAssignId(stack, server), "main", "pump");
                }
            }
            // While sneaking the repeater never fires, even with pressure stored.
            return;
        }

        /* Fire a bolt. */
        if (t % 5 != 0 || pressure < SHOT_COST)
            return;

        // Getting here means t is a multiple of 5 and pressure is at least 10, which gives up to
        // four shots per second at 20 ticks per second.
        ItemStack ammo = ammo(player);
        boolean creative = player.getAbilities().instabuild;
        if (ammo == null && !creative)
            return;

        // In creative, when no ammo is found, a steel nugget is fired.
        ItemStack shot = ammo == null ? new ItemStack(AllanexItems.STEEL_NUGGET.get()) : ammo.copyWithCount(1);

        // Fixed 5 damage, speed 3.0 and inaccuracy 1.5, regardless of how long the trigger has
        // been held.
        SlingShotEntity bolt = new SlingShotEntity(server, player, shot, 5.0F);
        bolt.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 3.0F, 1.5F);

        server.addFreshEntity(bolt);
        if (ammo != null && !creative)
            ammo.shrink(1);

        stack.set(AllanexComponents.PRESSURE.get(), pressure - SHOT_COST);

        Integer priorShots = SHOTS.get(player.getUUID());
        // The counter advances only when armed; an unarmed player gets -1 so the trigger check
        // below fails. After a full pump the shots count 1, 2, and so on up to 10.
        int shots = priorShots == null ? -1 : priorShots + 1;
        if (priorShots != null)
            SHOTS.put(player.getUUID(), shots);

        // The durability loss is charged to whichever hand is holding the repeater.
        stack.hurtAndBreak(1, player,
            player.getUsedItemHand() == InteractionHand.MAIN_HAND
                ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);

        /* Steam puff at the barrel. */
        Vec3 muzzle = player.getEyePosition().add(player.getLookAngle().scale(0.8));
        server.sendParticles(ParticleTypes.CLOUD,
            muzzle.x, muzzle.y, muzzle.z, 3, 0.05D, 0.05D, 0.05D, 0.02D);

        server.playSound(null, player.getX(), player.getY(), player.getZ(),
            AllanexSounds.of("item.steam_repeater.fire"), SoundSource.PLAYERS, 0.8F, 1.4F);
        triggerAnim(player, GeoItem.getOrAssignId(stack, server), "main", "fire");

        // Fires only when at least 10 shots followed a full pump and this shot left exactly 0. For
        // example, 100 pressure emptied by ten 10-point shots gives shots 10 and pressure 0.
        // Removing the entry means the trigger fires once per tank.
        if (shots >= 10 && pressure - SHOT_COST == 0 && player instanceof ServerPlayer sp) {

            SHOTS.remove(player.getUUID());
            EventTrigger.EQUIPMENT.get().fire(sp, "repeater_empty");
        }
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {

        int pressure = pressure(stack);
        // Leaks only when pressure is positive, and only on game ticks that are multiples of 20.
        if (pressure <= 0 || level.getGameTime() % 20L != 0L)
            return;

        // No leak while this exact stack is being used, so pumping and firing are not undercut.
        if (entity instanceof LivingEntity living && living.isUsingItem() && living.getUseItem() == stack)
            return;

        stack.set(AllanexComponents.PRESSURE.get(), pressure - 1);
        // Any leak disarms the shot counter, so a run interrupted by leaking can no longer fire
        // the trigger.
        SHOTS.remove(entity.getUUID());

        // Smoke and a hiss mark the moment the tank runs empty.
        if (pressure - 1 == 0) {

            level.sendParticles(ParticleTypes.SMOKE,
                entity.getX(), entity.getY() + 1.0D, entity.getZ(), 4, 0.10D, 0.10D, 0.10D, 0.01D);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                AllanexSounds.of("item.steam_repeater.hiss"), SoundSource.PLAYERS, 0.4F, 1.5F);
        }
    }
}
