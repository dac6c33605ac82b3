package dev.allanex.equipment;

import com.klikli_dev.magicparticleslib.premade.particle.electricarc.ElectricArcParticleOptions;

import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.EventTrigger;
import dev.allanex.worker.WorkerEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Energy rifle firing a chaining arc. The first target is the entity under the crosshair within
 * {@link #RANGE}; each hop then seeks the nearest valid entity within {@link #HOP_RADIUS} that has
 * not been struck this shot, for up to {@link #HOPS} hops; each hit deals 70 % of the previous.
 *
 * <p>Villagers, workers and anything the shooter owns are never hit; players only when PvP is on.
 */
public class ArcRifleItem extends PoweredGeoItem {

    /** Energy per shot. */
    public static final int SHOT_COST = 5000;
    public static final double RANGE = 32.0;
    public static final double HOP_RADIUS = 6.0;
    public static final int HOPS = 3;

    public ArcRifleItem(Item.Properties props) {
        super(props, 1_000_000, 2_000, 0, "arc_rifle", "fire");
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel sl) {
            // Energy is spent before the shot resolves, so a shot that hits nothing still costs
            // SHOT_COST. Without enough energy, nothing fires.
            if (!spend(stack, SHOT_COST)) return InteractionResult.FAIL;
            List<LivingEntity> hit = fire(sl, player);
            playWork(player, stack); // the fire animation
            sl.playSound(null, player.getX(), player.getY(), player.getZ(), AllanexSounds.of("item.arc_rifle.fire"),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.4f, 2.0f);
            // Four hits means the first target plus all HOPS hops, which is the longest possible
            // chain.
            if (hit.size() >= 4 && player instanceof ServerPlayer sp)
                EventTrigger.EQUIPMENT.get().fire(sp, "arc_chain_4");
            return InteractionResult.SUCCESS;
        }
        // On the client, success is predicted from the stored energy; nothing is spent there.
        return energy(stack) >= SHOT_COST ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    /** Resolve one shot: the first aimed target, then each hop to the nearest unhit foe in range. */
    public static List<LivingEntity> fire(ServerLevel level, LivingEntity shooter) {
        Vec3 eye = shooter.getEyePosition();
        Vec3 end = eye.add(shooter.getLookAngle().scale(RANGE));
        // The ray stops at the first block collider, so entities behind a wall are out of reach
        // and the shot ends at the wall.
        BlockHitResult miss = level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        Vec3 endpoint = miss.getLocation();

        // The search box covers the ray inflated by 1 block, and each candidate's hitbox is grown
        // by 0.3 before the hit test.
        EntityHitResult aim = ProjectileUtil.getEntityHitResult(level, shooter, eye, endpoint,
                new AABB(eye, endpoint).inflate(1.0), e -> valid(level, shooter, e), 0.3f);
        Vec3 arcFrom = eye.add(0, -0.2, 0); // start the arc just below the eye
        List<LivingEntity> hit = new ArrayList<>();

        if (aim != null && aim.getEntity() instanceof LivingEntity first) {
            // Damage drops by 30 % per hit: 10, 7, 4.9, 3.43.
            float damage = 10f;
            LivingEntity current = first;
            // Because the bound is i <= HOPS, there can be up to HOPS + 1 hits. The loop ends
            // early when next finds no target.
            for (int i = 0; i <= HOPS && current != null; i++) {
                Vec3 to = current.position().add(0, current.getBbHeight() / 2f, 0);
                arc(level, arcFrom, to);
                current.setInvulnerableTime(0); // clear i-frames so every hop lands
                current.hurtServer(level, level.damageSources().source(AllanexDamage.ARC, shooter), damage);
                hit.add(current);
                arcFrom = to;
                damage *= 0.7f;
                current = next(level, shooter, current, hit);
            }
        } else {
            arc(level, arcFrom, endpoint); // no target: arc to where the shot stopped
        }
        return hit;
    }

    private static net.minecraft.world.entity.@Nullable LivingEntity next(ServerLevel level, LivingEntity shooter,
            LivingEntity from, List<LivingEntity> done) {
        // The inflated box has corners beyond HOP_RADIUS, so the distance filter trims it to a
        // sphere. Ties in distance go to the lower UUID, so the pick is deterministic.
        return level.getEntitiesOfClass(LivingEntity.class, from.getBoundingBox().inflate(HOP_RADIUS),
                        e -> !done.contains(e) && valid(level, shooter, e) && e.distanceTo(from) <= HOP_RADIUS)
                .stream().min(Comparator.<LivingEntity>comparingDouble(e -> e.distanceToSqr(from))
                        .thenComparing(Entity::getUUID))
                .orElse(null);
    }

    /** Living targets only. Villagers and workers are never valid, nor anything the shooter owns; players only when PvP is on. */
    public static boolean valid(ServerLevel level, LivingEntity shooter, Entity e) {
        // Dead entities are also excluded, which stops a hop from landing on a target that has
        // just been killed.
        if (!(e instanceof LivingEntity le) || !le.isAlive() || e == shooter || e instanceof AbstractVillager
                || e instanceof WorkerEntity)
            return false;
        // Ownership is checked against the shooter itself.
        if (e instanceof OwnableEntity o && o.getOwner() == shooter) return false;
        return !(e instanceof Player) || level.getGameRules().get(GameRules.PVP);
    }

    /** One electric-arc particle from {@code from} to {@code to}, with a random seed for its shape. */
    private static void arc(ServerLevel level, Vec3 from, Vec3 to) {
        level.sendParticles(new ElectricArcParticleOptions(
                        to, 0xFF8FD3FF, 0.12f, level.getRandom().nextInt(), 6),
                from.x, from.y, from.z, 1, 0, 0, 0, 0);
    }
}
