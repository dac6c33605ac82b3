package dev.allanex.equipment;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The disassembler beam.
 *
 * <p>While held, the beam fires every tick (20 times a second) for at most
 * 5 seconds, and the trigger locks afterwards for 3 seconds. Each shot
 * disassembles the blocks it touches and hurts the living entity it hits.
 * Disassembled drops pass through the matter link first.</p>
 */
public class DisassemblerBeamItem extends PoweredGeoItem {
    /**
     * At 2,000 FE a tick, a full 100-tick burst costs 200,000 FE, so a full charge of 20,000,000
     * lasts 100 full bursts.
     */
    public static final int CAPACITY = 20_000_000;
    public static final int INPUT = 20_000;
    public static final int FE_PER_TICK = 2_000;
    /**
     * Reach in blocks from the eye. The ray's far end is the eye plus the look vector scaled to
     * 24.
     */
    public static final double RANGE = 24.0;
    /**
     * Damage per hit. With HIT_PERIOD 10, one target takes at most two hits a second, or 12 damage
     * before armour.
     */
    public static final float DAMAGE = 6.0F;
    /** Ticks between damage hits on the same entity. */
    public static final int HIT_PERIOD = 10;
    /** Blocks removed per shot at most. */
    public static final int  BLOCKS_PER_TICK  = 2;
    /** Ticks of fire before the barrel must cool down. */
    public static final int  MAX_FIRE         = 100;
    /** Barrel lockout ticks after overheating — 3 seconds. */
    public static final int  OVERHEAT_COOLDOWN = 60;

    /** Immunity tag data packs can extend. */
    public static final TagKey<Block> IMMUNE =
            TagKey.create(Registries.BLOCK, Allanex.id("disassembler_immune"));

    /** Bastion blocks the beam never removes. */
    private static final Set<Identifier> BASTION =
            Set.of(Allanex.id("bastion_block"), Allanex.id("bastion_glass"));

    /** Beam colour: pale violet. */
    private static final int BEAM_COLOR = 0xFFB39DFF;

    /** Ticks fired per player in the current burst. */
    private static final Map<UUID, Integer> FIRING = new HashMap<>();
    /** Last damage tick per entity. */
    private static final Map<UUID, Long> LAST_HIT = new HashMap<>();

    public DisassemblerBeamItem(Item.Properties props) {
        super(props, CAPACITY, INPUT, 0, "disassembler_beam", "fire");
    }

    /** Ticks fired so far by this user, or -1 when not firing. */
    public static int firing(net.minecraft.world.entity.LivingEntity user) {
        // -1 keeps "not firing" apart from 0, which use() stores at the start of a burst.
        return FIRING.getOrDefault(user.getUUID(), -1);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // Using the item on a block goes to the matter link, and its result decides that
        // interaction.
        return MatterLink.tryLink(ctx);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Energy for at least one shot is required, so an empty beam never starts a hold.
        ItemStack stack = player.getItemInHand(hand);
        // Only the main hand fires, with enough energy and no cooldown.
        if (hand != InteractionHand.MAIN_HAND || energy(stack) < FE_PER_TICK
                || player.getCooldowns().isOnCooldown(stack)) {
            return InteractionResult.FAIL;
        }
        // The burst counter, animation and sound live on the server only. Both sides still start
        // using the item so the hold continues.
        if (level instanceof ServerLevel sl) {
            // A fresh press starts a full 100-tick burst from zero.
            FIRING.put(player.getUUID(), 0);
            triggerAnim(player, GeoItem.getOrAssignId(stack, sl), "main", "fire");
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    AllanexSounds.of("item.beam.loop"), SoundSource.PLAYERS, 0.6F, 2.0F);
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public void onUseTick(Level level, net.minecraft.world.entity.LivingEntity user,
                          ItemStack stack, int remaining) {
        // The client also receives use ticks. Only server ticks by a player fire.
        if (!(level instanceof ServerLevel sl) || !(user instanceof Player player)) return;
        // Falls back to 0 when use() recorded no burst for this player.
        int fired = FIRING.getOrDefault(player.getUUID(), 0);
        // Energy is spent before the shot, and running dry ends the hold instead of firing for
        // free.
        if (!spend(stack, FE_PER_TICK)) {
            player.stopUsingItem();
            return;
        }
        // beam() still sees the count from before this shot: 0 on the first shot, so shots 1, 3, 5
        // and so on send visuals.
        beam(sl, player, stack);
        FIRING.put(player.getUUID(), ++fired);
        // Replay the loop sound every second.
        if (fired % 20 == 0) {
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    dev.allanex.registry.AllanexSounds.of("item.beam.loop"),
                    SoundSource.PLAYERS, 0.6F, 2.0F);
        }
        // After the 100th shot (5 seconds), a 60-tick cooldown is set, and use() refuses while it
        // runs.
        if (fired >= MAX_FIRE) {
            // The barrel locks: the player must release before raising it again.
            player.getCooldowns().addCooldown(stack, OVERHEAT_COOLDOWN);
            player.stopUsingItem();
        }
    }

    @Override
    public void onStopUsing(ItemStack stack, net.minecraft.world.entity.LivingEntity user,
                            int remaining) {
        if (user.level() instanceof ServerLevel sl) {
            // Removing the entry makes firing() report -1.
            FIRING.remove(user.getUUID());
            stopTriggeredAnim(user, GeoItem.getOrAssignId(stack, sl), "main", "fire");
        }
    }

    /**
     * One shot: up to {@link #BLOCKS_PER_TICK} blocks along the line of sight;
     * the nearest living entity stops the ray and is hurt. Returns the
     * removed blocks.
     */
    public static List<BlockPos> beam(ServerLevel sl, Player player, ItemStack stack) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(RANGE));
        List<BlockPos> removed = new java.util.ArrayList<>();
        // Starts at the far end so a complete miss draws the full 24-block beam.
        Vec3 stop = end;
        // Each pass clips again from the eye. The block removed in the previous pass is gone, so
        // the ray reaches the next one.
        for (int i = 0; i < BLOCKS_PER_TICK; i++) {
            // Fluids do not stop the ray. Blocks are hit by their outline shape.
            BlockHitResult hit =
                    sl.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                            ClipContext.Fluid.NONE, player));
            stop = hit.getLocation();
            // Entities are searched only up to the block hit, so nothing behind a block is struck.
            // The box grows by 1 and targets by 0.3 to catch thin entities.
            EntityHitResult target = ProjectileUtil.getEntityHitResult(sl, player, eye, stop,
                    new net.minecraft.world.phys.AABB(eye, stop).inflate(1.0),
                    e -> ArcRifleItem.valid(sl, player, e), 0.3F);
            // The entity lies before the hit block, so that block survives this shot.
            if (target != null && target.getEntity() instanceof LivingEntity le) {
                stop = target.getLocation(); // no going through the target
                hurt(sl, player, le);
                break;
            }
            // Only a removed block lets the ray go on. A refused block or a miss ends the shot at
            // that point.
            if (hit.getType() == HitResult.Type.BLOCK
                    && takeApart(sl, player, stack, hit.getBlockPos())) {
                removed.add(hit.getBlockPos());
                continue;
            }
            break;
        }
        // Only every second shot is sent to clients.
        if (FIRING.getOrDefault(player.getUUID(), 0) % 2 == 0) {
            // Muzzle approximated ~20 cm below the eye.
            Vec3 muzzle = eye.add(0.0, -0.2, 0.0);
            // Visuals go to clients within 128 blocks of the muzzle.
            dev.allanex.network.AllanexNetwork.toNear(sl, muzzle, 128.0,
                    new dev.allanex.network.BeamVisualPayload(player.getId(), muzzle, stop, 2,
                            BEAM_COLOR, (byte) 1, 0.25F));
        }
        // Empty when nothing was removed.
        return removed;
    }

    /**
     * Whether this shot may take the block. Air, block entities, unbreakable
     * blocks, immune and Bastion blocks, blocks beyond the configured
     * resistance, protected positions, other colonies' claims (without manage
     * rights) and cancelled break events are all refused.
     */
    public static boolean removable(ServerLevel sl, Player player, BlockPos pos, BlockState state) {
        // Cheap state checks come first. Permissions come after them, and the break event is
        // posted last, only for blocks the beam would otherwise take.
        if (state.isAir()) return false;
        if (state.hasBlockEntity()) return false;           // chests, machines
        // A negative destroy speed marks a block as unbreakable.
        if (state.getDestroySpeed(sl, pos) < 0) return false; // bedrock and the like
        if (state.is(IMMUNE)
                || BASTION.contains(net.minecraft.core.registries.BuiltInRegistries.BLOCK
                        .getKey(state.getBlock()))) return false;
        // Configured resistance ceiling.
        if (state.getExplosionResistance(sl, pos, null)
                > AllanexConfig.WEAPONS_DISASSEMBLER_MAX_RESISTANCE.get()) return false;
        if (!sl.mayInteract(player, pos)) return false;     // spawn protection and similar
        var colony = dev.allanex.colony.Colonies.at(sl, pos);
        // A null colony means no claim. Inside a claim, only players with manage rights may remove
        // blocks.
        if (colony != null && !colony.canManage(player.getUUID())) return false;
        // Give protection mods their veto in addition.
        return !net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .post(new net.neoforged.neoforge.event.level.block.BreakBlockEvent(
                        sl, pos, state, player)).isCanceled();
    }

    /** The netherite tool matching the block's mineable tag, or empty. */
    public static net.minecraft.world.item.ItemStack dropTool(
            net.minecraft.world.level.block.state.BlockState state) {
        // The first match wins, so a block in several tags gets the pickaxe before the shovel, axe
        // or hoe.
        if (state.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE))
            return new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHERITE_PICKAXE);
        if (state.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_SHOVEL))
            return new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHERITE_SHOVEL);
        if (state.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_AXE))
            return new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHERITE_AXE);
        if (state.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_HOE))
            return new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHERITE_HOE);
        // With an empty tool, loot conditions that check the tool see none.
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    /**
     * Remove the block, let the matter link absorb the drops, and pop the
     * rest into the world.
     */
    private static boolean takeApart(ServerLevel sl, Player player, ItemStack stack, BlockPos pos) {
        var state = sl.getBlockState(pos);
        if (!removable(sl, player, pos, state)) return false;
        // Loot tables see the matching vanilla tool.
        var tool = dropTool(state);
        // Drops are taken from the state before the break. destroyBlock is told not to drop, so
        // nothing is doubled.
        var drops = new java.util.ArrayList<>(
                net.minecraft.world.level.block.Block.getDrops(state, sl, pos, null, player, tool));
        // 512 matches the usual neighbour-update recursion depth.
        sl.destroyBlock(pos, false, player, 512);
        MatterLink.absorb(sl, player, stack, drops);
        // Stacks that end up empty after the matter link are skipped.
        for (var d : drops) {
            if (!d.isEmpty()) net.minecraft.world.level.block.Block.popResource(sl, pos, d);
        }
        // Extra break effects outside the loot table.
        state.spawnAfterBreak(sl, pos, tool, true);
        return true;
    }

    private static void hurt(ServerLevel sl, Player player, LivingEntity target) {
        long now = sl.getGameTime();
        Long last = LAST_HIT.get(target.getUUID());
        // Keyed by target alone, so one entity is hit at most once per 10 ticks whoever fires.
        if (last != null && now - last < HIT_PERIOD) return;
        // Prune stale entries so despawned targets do not pile up.
        if (LAST_HIT.size() > 256) {
            // Pruning only runs past 256 entries and drops entries too old to block a hit anyway.
            LAST_HIT.values().removeIf(t -> now - t >= HIT_PERIOD);
        }
        LAST_HIT.put(target.getUUID(), now);
        // Bypass the damage cooldown; HIT_PERIOD limits the hit rate instead.
        target.damageCooldownTime = 0;
        target.hurtServer(sl, sl.damageSources().source(AllanexDamage.BEAM, player), DAMAGE);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, net.minecraft.world.entity.Entity entity,
                              net.minecraft.world.entity.
                              @org.jspecify.annotations.Nullable EquipmentSlot slot) {
        // Runs every tick wherever the item sits in the inventory.
        MatterLink.flow(level, entity, stack);
    }

    // Effectively unlimited; the burst ends through MAX_FIRE or release.
    @Override
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity user) {
        // 72,000 ticks is one hour.
        return 72000;
    }

    @Override
    public net.minecraft.world.item.ItemUseAnimation getUseAnimation(ItemStack stack) {
        // The hold shows the bow-drawing pose.
        return net.minecraft.world.item.ItemUseAnimation.BOW;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack,
                                               boolean slotChanged) {
        // Energy changes every tick; only re-equip on a slot or item change.
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                net.minecraft.world.item.component.TooltipDisplay display,
                                java.util.function.Consumer<net.minecraft.network.chat.Component> out,
                                net.minecraft.world.item.TooltipFlag flag) {
        super.appendHoverText(stack, ctx, display, out, flag);
        MatterLink.tooltip(stack, out);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Idle loops by default, with 2-tick transitions.
        AnimationController<DisassemblerBeamItem> main =
                new AnimationController<>("main", 2, test ->
                        test.setAndContinue(RawAnimation.begin().thenLoop("animation.disassembler_beam.idle")));
        // The fire animation loops until onStopUsing stops it.
        main.triggerableAnim("fire", RawAnimation.begin().thenLoop("animation.disassembler_beam.fire"));
        controllers.add(main);
    }
}
