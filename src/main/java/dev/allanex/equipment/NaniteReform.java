package dev.allanex.equipment;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.config.AllanexConfig;
import dev.allanex.network.ReformFxPayload;
import dev.allanex.registry.AllanexAttachments;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.EventTrigger;
import dev.allanex.storage.MatterBank;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

// Aegis ability. A player wearing a full Aegis set can reform instead of taking a lethal hit, once
// per configured cooldown, paid from the colony's matter bank: healed to half, harmful effects
// scrubbed, turned invisible for a beat, and moved to safe ground `reform.offset_blocks` away from
// the damage source.
public final class NaniteReform {
    // the brief invisibility after a reform
    public static final int INVISIBILITY_TICKS = 20;

    // how long after a reform the player stays immune
    public static final int IMMUNITY_TICKS = 40;

    // in-memory only
    private static final Map<UUID, Long> IMMUNE_UNTIL = new HashMap<>();

    // vertical offsets to try in the offset column, in priority order: stand level, up, down,
    // then up two and down two
    private static final int[] DY = {0, 1, -1, 2, -2};

    /**
     * Static helpers only.
     */
    private NaniteReform() {
    }

    // the colony that pays: the one at the player's position, else the one tethering them
    public static @Nullable Colony colony(ServerLevel level, ServerPlayer player) {
        Colony c = Colonies.at(level, player.blockPosition());
        return c != null ? c : AegisTether.tether(level, player);
    }

    // the matter available to pay a reform, 0 without a colony
    public static long matter(ServerLevel level, ServerPlayer player) {
        Colony c = colony(level, player);
        return c == null ? 0 : MatterBank.available(level, c);
    }

    // is the player still inside the grace window after a reform?
    public static boolean immune(ServerPlayer player, long now) {
        Long until = IMMUNE_UNTIL.get(player.getUUID());
        // Strictly less-than: with IMMUNITY_TICKS 40, a reform at tick 1000 is immune through tick
        // 1039.
        return until != null && now < until;
    }

    // whether the reform cooldown has run out
    public static boolean ready(ServerPlayer player, long now) {
        return now >= player.getData(AllanexAttachments.REFORM_READY_AT);
    }

    // reform the player from a lethal hit. Returns true when the reform fired (so the caller
    // cancels the death); false without a full set, for excluded damage, while recharging, or
    // when no colony can pay.
    public static boolean tryReform(ServerPlayer player, DamageSource source) {
        // Every cheap check runs before the withdrawal, so the colony is charged only when the
        // reform will go ahead.
        if (!AegisRule.fullSet(player) || AegisRule.excluded(source)) return false;
        ServerLevel level = player.level();
        long now = level.getGameTime();
        if (!ready(player, now)) return false; // a reform is still recharging

        Colony colony = colony(level, player);
        long cost = AllanexConfig.REFORM_MATTER_COST.get();
        if (colony == null || !MatterBank.withdraw(level, colony, cost, "Reform")) return false;

        // The origin is captured before the move so the effect packet can draw the path.
        Vec3 from = player.position();
        // The destination is picked while the player still stands at the death spot.
        Vec3 to = destination(level, player, source.getSourcePosition());

        // the heal: out of the red, but not instantly full
        player.setHealth(player.getMaxHealth() * 0.5F);
        player.clearFire();
        // scrub the harmful effects, leaving any helpful ones alone
        for (MobEffectInstance eff : List.copyOf(player.getActiveEffects())) {
            if (eff.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                player.removeEffect(eff.getEffect());
            }
        }
        // a beat of invisibility and the immunity window
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, INVISIBILITY_TICKS, 0, false, false));
        IMMUNE_UNTIL.put(player.getUUID(), now + IMMUNITY_TICKS);
        // start the recharge
        player.setData(AllanexAttachments.REFORM_READY_AT, now + AllanexConfig.REFORM_COOLDOWN_SECONDS.get() * 20L);
        move(player, to);
        // Momentum and fall distance from before the hit would otherwise carry over to the new
        // spot.
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();

        // the sound at the destination, then the effect for everyone tracking the player
        level.playSound(null, to.x, to.y, to.z, AllanexSounds.of("aegis.reform"), SoundSource.PLAYERS, 1.0F, 1.0F);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new ReformFxPayload(player.getId(), from, to, now));
        EventTrigger.EQUIPMENT.get().fire(player, "reform");

        Allanex.LOG.info("[aegis] nanite reform of {} from {} to {} for {} MU of colony {}",
                player.getScoreboardName(), BlockPos.containing(from).toShortString(),
                BlockPos.containing(to).toShortString(), cost, colony.name);
        return true;
    }

    // set the server position and teleport the client to it
    static void move(ServerPlayer player, Vec3 pos) {
        // The server position and the client position are set separately. Skipping either leaves
        // the two out of sync.
        player.snapTo(pos.x, pos.y, pos.z);
        player.connection.teleport(pos.x, pos.y, pos.z, player.getYRot(), player.getXRot());
    }

    // pick the relocation: the first safe standable spot `reform.offset_blocks` out, trying the
    // eight compass directions nearest the bearing away from the source first. Without a usable
    // source the bearing is random. If no ground spot is valid, fall back to the nearest open spot
    // overhead, else stay where the player is.
    public static Vec3 destination(ServerLevel level, ServerPlayer player, @Nullable Vec3 source) {
        Vec3 at = player.position();
        double away; // radians, the eight compass directions are at 45 degrees
        // Needs more than 0.001 blocks of horizontal separation. A source directly above or below
        // has no usable bearing.
        if (source != null && Math.hypot(at.x - source.x, at.z - source.z) > 1.0E-3) {
            away = Math.atan2(at.z - source.z, at.x - source.x);
        } else {
            away = level.getRandom().nextDouble() * Math.PI * 2.0;
        }
        int dist = AllanexConfig.REFORM_OFFSET_BLOCKS.get();
        // all eight compass directions, nearest the bearing away from the source first
        List<Double> dirs = new ArrayList<>();
        for (int i = 0; i < 8; i++) dirs.add(i * (Math.PI / 4.0));
        dirs.sort(Comparator.comparingDouble(
                d -> Math.abs(Math.atan2(Math.sin(d - away), Math.cos(d - away)))));

        for (double theta : dirs) {
            BlockPos column = BlockPos.containing(
                    at.x + Math.cos(theta) * dist, at.y, at.z + Math.sin(theta) * dist);
            for (int dy : DY) {
                BlockPos pos = column.above(dy);
                // Bottom centre of the cell, so the player stands on the floor block.
                if (valid(level, pos)) return Vec3.atBottomCenterOf(pos);
            }
        }
        // no ground spot is valid - take the nearest open cell overhead
        BlockPos death = BlockPos.containing(at);
        // Stops one below the top so pos.above() stays in the world. This fallback does not check
        // the floor, so the player may drop from there.
        for (BlockPos pos = death; pos.getY() < level.getMaxY() - 1; pos = pos.above()) {
            if (level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir()) {
                return Vec3.atBottomCenterOf(pos);
            }
        }
        // nowhere better: stay in place
        return at;
    }

    // one standable spot: an open, loaded two-block gap on solid ground that is not lava or fire
    private static boolean valid(ServerLevel level, BlockPos pos) {
        // The load check comes first, so an unloaded spot is rejected without reading its blocks.
        if (!level.isInWorldBounds(pos) || !level.isLoaded(pos)) return false;
        BlockState feet = level.getBlockState(pos);
        BlockState head = level.getBlockState(pos.above());
        BlockState floor = level.getBlockState(pos.below());
        return feet.isAir() && head.isAir()
                && floor.isFaceSturdy(level, pos.below(), Direction.UP)
                && !hot(floor) && !level.getFluidState(pos.below()).is(FluidTags.LAVA);
    }

    private static boolean hot(BlockState state) {
        return state.is(BlockTags.FIRE) || state.getFluidState().is(FluidTags.LAVA);
    }
}
