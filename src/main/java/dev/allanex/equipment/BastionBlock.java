package dev.allanex.equipment;

import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyEvents;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.DomainPowerIndex;
import dev.allanex.registry.EventTrigger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;

import org.jspecify.annotations.Nullable;

/**
 * The bastion: a block that is protected while a colony's grid powers it with at least the configured
 * energy reserve. An unpowered bastion is an ordinary obsidian-hard block.
 *
 * <p>While powered, survival players cannot break it, entities cannot destroy it (a Wither's attempt
 * fires the {@code bastion_wither} equipment event), pistons cannot move it and explosions barely touch it.
 */
public class BastionBlock extends Block {
    /** Explosion resistance of a powered bastion. */
    public static final float POWERED_RESISTANCE = 3_600_000.0F;
    /**
     * Obsidian-hard resistance for a bastion without enough power.
     */
    public static final float UNPOWERED_RESISTANCE = 1200.0F; // obsidian-hard

    public BastionBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** Cancels living entities destroying a powered bastion. */
    public static void register() {
        // Catches living entities breaking blocks through this event, in addition to
        // canEntityDestroy. Client-side levels never cancel.
        NeoForge.EVENT_BUS.addListener((LivingDestroyBlockEvent e) -> {
            if (bastion(e.getState())
                    && e.getEntity().level() instanceof ServerLevel sl
                    && powered(sl, e.getPos())) {
                e.setCanceled(true);
            }
        });
    }

    /** Whether the state is a bastion block, including the glass variant ({@link BastionGlassBlock}). */
    public static boolean bastion(BlockState state) {
        // The glass variant is a separate block class and is checked by type as well.
        return state.getBlock() instanceof BastionBlock || state.getBlock() instanceof BastionGlassBlock;
    }

    /** The colony protecting this position, or null if none powers it with enough stored energy. */
    public static @Nullable Colony protector(ServerLevel level, BlockPos pos) {
        Colony c = DomainPowerIndex.poweredColony(level, pos);
        // A grid holding exactly the configured reserve still counts. For example, a reserve of
        // 1000 with 1000 stored protects, and 999 does not.
        return c != null && DomainPowerIndex.gridStored(level, c) >= AllanexConfig.BASTION_FE_RESERVE.get()
                ? c
                : null;
    }

    public static boolean powered(ServerLevel level, BlockPos pos) {
        return protector(level, pos) != null;
    }

    /**
     * Non-server getters, such as client-side views, always report unpowered.
     */
    private static boolean powered(BlockGetter level, BlockPos pos) {
        return level instanceof ServerLevel sl && powered(sl, pos);
    }

    // Shared decision hooks, static so other bastion blocks can use the same rules.

    /** A powered bastion cannot be mined in survival; creative players break it normally. */
    static float progress(BlockGetter level, BlockPos pos, Player player, float vanilla) {
        // Zero progress means survival mining never completes. Creative players keep the normal
        // progress.
        return !player.isCreative() && powered(level, pos) ? 0.0F : vanilla;
    }

    /** Explosion resistance depending on power. */
    static float resistance(BlockGetter level, BlockPos pos) {
        return powered(level, pos) ? POWERED_RESISTANCE : UNPOWERED_RESISTANCE;
    }

    /** Whether an entity may destroy the block. */
    static boolean entityMayDestroy(BlockGetter level, BlockPos pos, Entity entity, boolean vanilla) {
        // Off the server this keeps the normal answer.
        if (!(level instanceof ServerLevel sl)) return vanilla;
        Colony c = protector(sl, pos);
        if (c == null) return vanilla;
        // Every other entity is refused silently. A Wither also triggers the event, once per
        // refused attempt.
        if (entity instanceof WitherBoss) witherRefused(sl, pos, c);
        return false;
    }

    /** Fires the refusal event for nearby players and the protecting colony. */
    private static void witherRefused(ServerLevel level, BlockPos pos, Colony c) {
        // Players within 32 blocks of the bastion on every axis receive the event.
        level.getEntitiesOfClass(ServerPlayer.class, new AABB(pos).inflate(32))
                .forEach(p -> EventTrigger.EQUIPMENT.get().fire(p, "bastion_wither"));
        ColonyEvents.equipment(c, "bastion_wither");
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return progress(level, pos, player, super.getDestroyProgress(state, player, level, pos));
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return resistance(level, pos);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return entityMayDestroy(level, pos, entity, super.canEntityDestroy(state, level, pos, entity));
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons never move it, whether powered or not.
        return PushReaction.BLOCK;
    }
}
