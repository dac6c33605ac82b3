package dev.allanex.worker;

import com.klikli_dev.magicparticleslib.premade.particle.electricarc.ElectricArcParticleOptions;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyJob;
import dev.allanex.config.AllanexConfig;
import dev.allanex.equipment.AllanexDamage;
import dev.allanex.registry.EventTrigger;

import java.util.Comparator;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.NearestVisibleLivingEntities;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;
import net.tslat.smartbrainlib.api.core.sensor.custom.GenericAttackTargetSensor;
import net.tslat.smartbrainlib.library.object.MemoryTest;

import org.jspecify.annotations.Nullable;

/**
 * The sentinel's arc-gun rules: it shoots hostiles near its colony (or its escort), never its own
 * side, and only while it has charge to spare and is not waiting to recharge.
 */
public final class SentinelCombat {
    /**
     * Static rules only; no instances.
     */
    private SentinelCombat() {}

    /** Entities a sentinel must never shoot (extensible by datapack). */
    public static final TagKey<EntityType<?>> NEVER_TARGET =
            TagKey.create(Registries.ENTITY_TYPE, Allanex.id("sentinel_never_target"));
    /** Ticks between arc shots. */
    public static final int SHOT_INTERVAL = 30;
    /**
     * Base shot range in blocks. range() adds to it per upgrade.
     */
    public static final int RANGE = 16;
    /** The arc's color (ARGB). */
    public static final int ARC_COLOR = 0xFF66CCFF;

    /**
     * Checked ahead of hostility, so a tamed or tagged mob stays protected even if it counts as an
     * Enemy.
     */
    public static boolean never(Entity e) {
        return e instanceof Player
                || e instanceof AbstractVillager
                || e instanceof WorkerEntity
                || (e instanceof TamableAnimal t && t.isTame())
                || e.typeHolder().is(NEVER_TARGET);
    }

    /** Hostile mobs that may be fought, minus the protected ones. */
    public static boolean retaliable(LivingEntity e) {
        return e instanceof Enemy && !never(e);
    }

    /** A legitimate combat target: hostile, near its colony or its escort, never a protected soul. */
    public static boolean canTarget(WorkerEntity w, LivingEntity e) {
        if (!e.isAlive() || !retaliable(e)) return false;
        Colony colony = w.colony();
        // Either branch is enough. Targets in the colony's dimension within 8 blocks of any colony
        // square qualify, as do targets within 12 blocks of the escorted entity.
        if (colony != null && colony.dimension.equals(e.level().dimension())
                && nearDomain(colony, e.blockPosition(), 8)) {
            return true;
        }
        Entity escorted = escorted(w);
        return escorted != null && escorted.distanceToSqr(e) <= 12 * 12;
    }

    /** The living body of the escort job, if any. */
    public static @Nullable Entity escorted(WorkerEntity w) {
        ColonyJob job = w.currentJob();
        if (job == null || job.type != ColonyJob.Type.ESCORT || job.subject == null) return null;
        if (!(w.level() instanceof ServerLevel sl)) return null;
        Entity e = sl.getEntity(job.subject);
        return e != null && e.isAlive() ? e : null;
    }

    /**
     * Square-distance test on X and Z only. s[0] and s[1] are used as a centre and s[2] as a
     * half-width. Example: centre (100, 200), half-width 16, margin 8 accepts x from 76 to 124.
     */
    private static boolean nearDomain(Colony colony, BlockPos pos, int margin) {
        for (int[] s : Colonies.squares(colony)) {
            if (Math.abs(pos.getX() - s[0]) <= s[2] + margin
                    && Math.abs(pos.getZ() - s[1]) <= s[2] + margin) {
                return true;
            }
        }
        return false;
    }

    /** Creepers near the colony outrank everything; the rest tie and fall back to distance. */
    private static int priority(WorkerEntity w, LivingEntity e) {
        // Uses a wider margin of 10 than targeting does, so a creeper close enough to target
        // always counts as near. 0 sorts first under min().
        Colony colony = w.colony();
        return e instanceof Creeper
                && colony != null && nearDomain(colony, e.blockPosition(), 10) ? 0 : 1;
    }

    /**
     * Example: two range upgrades give 16 + 8 = 24 blocks.
     */
    public static double range(WorkerEntity w) {
        return RANGE + 4.0 * w.upgrades.count(WorkerUpgrades.Kind.RANGE);
    }

    /** Enough charge for a shot and not waiting to recharge. */
    public static boolean armed(WorkerEntity w) {
        // 1500 is the exact cost of one shot in shoot(), so an armed sentinel can always afford
        // the next shot.
        return w.energy() >= WorkerType.ARC_SHOT_COST
                && !w.getBrain().hasMemoryValue(WorkerMemories.NEEDS_RECHARGE.get());
    }

    /** Should the brain keep this target? */
    public static boolean keep(WorkerEntity w, LivingEntity target) {
        return armed(w) && canTarget(w, target);
    }

    /** The target sensor: armed sentinels only; nearby creepers first, then the closest. */
    public static final class TargetSensor
            extends GenericAttackTargetSensor<WorkerEntity> {

        public TargetSensor() {
            scanRate(10);
        }

        @Override
        protected @Nullable LivingEntity findMatches(WorkerEntity w,
                NearestVisibleLivingEntities visible) {
            // An unarmed sentinel picks no new target.
            if (!armed(w)) return null;
            return visible.find(e -> canTarget(w, e))
                    .min(Comparator.<LivingEntity>
                                    comparingInt(e -> priority(w, e))
                            .thenComparingDouble(e -> e.distanceToSqr(w)))
                    .orElse(null);
        }
    }

    /** Keeps the target in sight, turns to it and fires the arc gun on cadence. */
    public static final class ArcGunAttack
            extends ExtendedBehaviour<WorkerEntity> {

        private int cooldown;

        public ArcGunAttack() {
            noTimeout();
        }

        @Override
        public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
            return MemoryTest.builder(1)
                    .hasMemory(MemoryModuleType.ATTACK_TARGET);
        }

        @Override
        protected boolean shouldKeepRunning(WorkerEntity w) {
            // Runs while the target is alive. Whether it can fire is checked again on every tick.
            return w.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET)
                    .filter(LivingEntity::isAlive).isPresent();
        }

        @Override
        protected void tick(WorkerEntity w) {
            LivingEntity target = w.getBrain()
                    .getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
            if (target == null) return;
            w.getLookControl().setLookAt(target);
            // While cooling down it still tracks the target, so it is already facing it when
            // ready.
            if (cooldown > 0) { cooldown--; return; }
            // Out of range or out of sight, the shot waits without using cooldown, so it fires on
            // the first tick the checks pass.
            if (armed(w) && w.distanceTo(target) <= range(w) && w.hasLineOfSight(target)) {
                shoot(w, target);
                cooldown = SHOT_INTERVAL - 1; // the firing tick counts as one
            }
        }
    }

    public static void shoot(WorkerEntity w, LivingEntity target) {
        // Assumes a server level; the cast throws on any other.
        ServerLevel sl = (ServerLevel) w.level();
        // Same amount that armed() requires.
        w.spend(WorkerType.ARC_SHOT_COST);
        w.trigger("shoot");
        w.sound("entity.sentinel.arc_shot", 1.0F, 1.0F);
        // The arc runs from the shooter's mid-height to the target's mid-height.
        double fy = w.getBbHeight() * 0.5;
        Vec3 from = w.position().add(0, fy, 0);
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
        sl.sendParticles(new ElectricArcParticleOptions(to, ARC_COLOR, 1.0F, w.getRandom().nextInt(), 3),
                from.x, from.y, from.z, 1, 0, 0, 0, 0);
        target.hurtServer(sl, sl.damageSources().source(AllanexDamage.ARC, w),
                AllanexConfig.SENTINEL_ARC_DAMAGE.get().floatValue());
        // Only a shot that left the target dead counts as a kill. sl.players() covers this
        // dimension only.
        if (!target.isAlive()) {
            // Every player within 32 blocks gets the kill event.
            for (ServerPlayer p : sl.players()) {
                if (p.distanceToSqr(w) <= 32 * 32) EventTrigger.WORKER.get().fire(p, "sentinel_kill");
            }
            Colony colony = w.colony();
            if (colony != null) colony.stat("sentinel_kills", 1);
        }
    }
}
