package dev.allanex.equipment;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.klikli_dev.magicparticleslib.premade.particle.lightning.LightningParticleOptions;

import dev.allanex.config.AllanexConfig;
import dev.allanex.integration.AnthologyBridge;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.BeamVisualPayload;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * SINGULARITY LANCE — the endgame siege weapon. Hold to charge for CHARGE_TICKS, then it fires
 * a beam that lasts BEAM_TICKS and hurts what it reaches up to where it stops. In
 * TERRAIN_DESTROY mode the beam may also affect terrain, but {@link #tickShot} only allows that
 * when {@link AllanexConfig#WEAPONS_LANCE_ALLOW_TERRAIN} and {@code mobGriefing} are on and
 * the beam stays outside every colony domain.
 */
public class SingularityLanceItem extends PoweredGeoItem implements ModalItem {

    /**
     * Holds 50 full shots.
     */
    public static final int CAPACITY = 50_000_000;
    public static final int INPUT = 50_000;
    public static final int SHOT_COST = 1_000_000;
    public static final int CHARGE_TICKS = 60;
    public static final double RANGE = 128.0;
    public static final int BEAM_TICKS = 20;            // 1 s visible hold
    public static final int TRAVEL_TICKS = 4;
    public static final int COOLDOWN = 200;             // 10 s rest

    public static final float DAMAGE = 80f;             // the payload: 40 hearts
    public static final float PATH_RADIUS = 1.5f;       // a beam is wide
    public static final float IMPACT_RADIUS = 4f;       // and the stop-point hurts

    public static final float KNOCKBACK = 1.0f;

    public static final float IMPACT_TERRAIN_RADIUS = 3f;
    public static final int MAX_TERRAIN_MUTATIONS = 64;
    public static final float MAX_TERRAIN_RESISTANCE = 50f;

    public static final int COLOR = 0xFF7FFFF0;         // beam colour

    /** RMB held = charging: ticks spent, keyed by user. */
    private static final Map<UUID, Integer> CHARGING = new HashMap<>();
    /** Live shot per user, advanced every tick. */
    private static final Map<UUID, Shot> SHOTS = new HashMap<>();

    /**
     * State of one beam per user. hit holds entity ids, so each entity is hurt at most once per
     * shot.
     */
    private static final class Shot {
        final AnthologyBridge.Beam beam;
        final boolean destroy;
        final Set<Integer> hit = new HashSet<>();
        int ticks;
        int terrainTicks;
        @org.jspecify.annotations.Nullable Vec3 end;
        boolean done;

        Shot(AnthologyBridge.Beam beam, boolean destroy) {
            this.beam = beam;
            this.destroy = destroy;
        }
    }

    /** What one shot has done so far. */
    public record ShotState(int ticks, int terrainTicks, int hurt, @org.jspecify.annotations.Nullable Vec3 end, boolean done) {}

    public SingularityLanceItem(Item.Properties props) {
        super(props, CAPACITY, INPUT, 0, "singularity_lance", "fire");
    }

    /**
     * Server-side wiring: drives the in-flight shot every player tick and forgets a player's
     * charge/shot when they log out.
     */
    public static void register() {
        // Runs for every server player on every tick; players without a live shot return at once.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) tickShot(sp.level(), sp);
        });
        // Both maps are static and shared by every stack, so entries are dropped on logout.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            CHARGING.remove(e.getEntity().getUUID());
            SHOTS.remove(e.getEntity().getUUID());
        });
    }

    @Override
    public List<ToolMode> modes() {
        return List.of(ToolMode.TERRAIN_SAFE, ToolMode.TERRAIN_DESTROY);
    }

    @Override
    public float areaSpeed(ToolMode mode) {
        return 1f;
    }

    /** Charge progress for the client pose: ticks held, or negative when not charging. */
    public static int charge(LivingEntity user) {
        if (!(user.level() instanceof ServerLevel)) {
            return user.isUsingItem() && user.getUseItem().getItem() instanceof SingularityLanceItem
                    ? user.getTicksUsingItem() : -1;
        }
        return CHARGING.getOrDefault(user.getUUID(), -1);
    }

    public static boolean firing(Player player) {
        Shot s = SHOTS.get(player.getUUID());
        return s != null && !s.done;
    }

    /** The player's last/current shot state, or null if they never fired. */
    public static @org.jspecify.annotations.Nullable ShotState lastShot(Player player) {
        Shot s = SHOTS.get(player.getUUID());
        return s == null ? null : new ShotState(s.ticks, s.terrainTicks, s.hit.size(), s.end, s.done);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A running beam blocks a new charge, even though the cooldown is already set when the
        // shot fires.
        if (energy(stack) < SHOT_COST || player.getCooldowns().isOnCooldown(stack) || firing(player)) {
            return InteractionResult.FAIL;
        }
        if (level instanceof ServerLevel sl) {
            // The charge counter exists only on the server; the client just plays the use pose.
            CHARGING.put(player.getUUID(), 0);
            triggerAnim(player, GeoItem.getOrAssignId(stack, sl), "main", "charge");
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    AllanexSounds.of("item.lance.charge"), SoundSource.PLAYERS, 1f, 0.6f);
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
        if (!(level instanceof ServerLevel sl) || !(user instanceof Player player)) return;
        if (!CHARGING.containsKey(player.getUUID())) return;
        // The first tick stores 1. Arcs fall on held 1, 5, 9 … 57, which is 15 arcs before the
        // shot at 60.
        int held = CHARGING.merge(player.getUUID(), 1, Integer::sum);
        if (held % 4 == 1) chargeArc(sl, player);
        // The shot fires by itself at full charge; the player does not release.
        if (held >= CHARGE_TICKS) {
            CHARGING.remove(player.getUUID());
            // The return value is ignored: if spend fails, the charge still ends with no beam.
            fire(sl, player, stack); // CHARGING is already cleared, so releaseUsing after stopUsingItem is a no-op
            player.stopUsingItem();
        }
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {
        // Letting go early cancels the charge without firing.
        if (level instanceof ServerLevel sl && CHARGING.remove(user.getUUID()) != null) {
            stopTriggeredAnim(user, GeoItem.getOrAssignId(stack, sl), "main", "charge");
        }
        return false;
    }

    /**
     * Clears the charge whatever ended the use, including interruptions that skip releaseUsing.
     */
    public void onStopUsing(ItemStack stack, LivingEntity user, int remaining) {
        if (user.level() instanceof ServerLevel) CHARGING.remove(user.getUUID());
    }

    /** The glowing nozzle, just ahead of the face — where the beam is born. */
    private static Vec3 muzzle(Player player) {
        return player.getEyePosition().add(player.getLookAngle().scale(0.8)).add(0, -0.2, 0);
    }

    /** Charge build-up at the nozzle: short arcs into it from random points around it. */
    private static void chargeArc(ServerLevel sl, Player player) {
        Vec3 m = muzzle(player);
        RandomSource rnd = sl.getRandom();
        Vec3 from = m.add((rnd.nextDouble() - 0.5) * 2.4, (rnd.nextDouble() - 0.5) * 2.4,
                (rnd.nextDouble() - 0.5) * 2.4);
        sl.sendParticles(new LightningParticleOptions(m, COLOR, 0.5f, 0.75f, rnd.nextInt(), 4),
                from.x, from.y, from.z, 1, 0, 0, 0, 0);
    }

    /** Spends a shot's energy and starts the beam; false if the stack lacks the energy. */
    public static boolean fire(ServerLevel sl, Player player, ItemStack stack) {
        if (!spend(stack, SHOT_COST)) return false;
        Vec3 eye = player.getEyePosition();
        AnthologyBridge.Beam beam = AnthologyBridge.lanceBeam(player);
        beam.start(eye, eye.add(player.getLookAngle().scale(RANGE)), BEAM_TICKS);
        // The mode is fixed when the shot fires; DESTROY is only an upper bound, checked again
        // every tick by terrainAllowed.
        SHOTS.put(player.getUUID(), new Shot(beam,
                stack.getOrDefault(AllanexComponents.TOOL_MODE.get(), ToolMode.TERRAIN_SAFE) == ToolMode.TERRAIN_DESTROY));
        // The cooldown starts at firing, so its 200 ticks include the 20-tick beam.
        player.getCooldowns().addCooldown(stack, COOLDOWN);
        if (stack.getItem() instanceof SingularityLanceItem lance) lance.playWork(player, stack);
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                AllanexSounds.of("item.lance.fire"), SoundSource.PLAYERS, 1f, 0.7f);
        return true;
    }

    /**
     * Advance the shot a tick: damage what the beam reaches, with terrain destruction only in
     * DESTROY mode where terrain is allowed. Returns true while the shot is still running.
     */
    public static boolean tickShot(ServerLevel sl, Player player) {
        Shot s = SHOTS.get(player.getUUID());
        if (s == null || s.done) return false;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Rechecked each tick with the current aim, so swinging the beam toward a colony turns
        // terrain effects off mid-shot.
        boolean destroy = s.destroy && terrainAllowed(sl, eye, look);
        Vec3[] end = {null};
        boolean[] over = {false};
        // The beam reports null when it is over, or otherwise its current end point.
        s.beam.tick(eye, look, destroy, e -> {
            if (e == null) over[0] = true;
            else end[0] = e;
        });
        // Ticks without an end point add no damage, visuals or count.
        if (end[0] != null) {
            s.ticks++;
            s.terrainTicks += destroy ? 1 : 0;
            s.end = end[0];
            hurt(sl, player, s, eye, end[0]);
            Vec3 m = muzzle(player);
            AllanexNetwork.toNear(sl, m, 160, new BeamVisualPayload(
                    player.getId(), m, end[0], 2, COLOR, (byte) 0, 0.5f));
            sl.sendParticles(com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions
                            .of(COLOR).size(0.3f).age(12),
                    end[0].x, end[0].y, end[0].z, 4, 0.4, 0.4, 0.4, 0.05);
        }
        // A finished shot stays in SHOTS so lastShot can still report it; only the next fire
        // replaces it.
        if (over[0]) s.done = true;
        return !s.done;
    }

    /** Only when the config and mobGriefing allow it AND the beam stays outside colony domains. */
    public static boolean terrainAllowed(ServerLevel sl, Vec3 eye, Vec3 look) {
        if (!AllanexConfig.WEAPONS_LANCE_ALLOW_TERRAIN.get()
                || !sl.getGameRules().get(GameRules.MOB_GRIEFING)) return false;
        // The box spans the full RANGE along the current look, whatever point the beam actually
        // stops at, and is widened by 4.
        return !inAnyDomain(sl, new net.minecraft.world.phys.AABB(
                eye, eye.add(look.scale(RANGE))).inflate(4.0));
    }

    /** True if the box overlaps any colony square in this dimension. */
    public static boolean inAnyDomain(net.minecraft.world.level.Level level, net.minecraft.world.phys.AABB box) {
        // Box edges are floored to block coordinates before the overlap test.
        int x0 = net.minecraft.util.Mth.floor(box.minX);
        int x1 = net.minecraft.util.Mth.floor(box.maxX);
        int z0 = net.minecraft.util.Mth.floor(box.minZ);
        int z1 = net.minecraft.util.Mth.floor(box.maxZ);
        for (dev.allanex.colony.Colony c : dev.allanex.colony.Colonies.registry().all()) {
            if (!c.dimension.equals(level.dimension())) continue;
            for (int[] q : dev.allanex.colony.Colonies.squares(c)) {
                // Each square is a centre x, a centre z and a half-size; bounds are inclusive, so
                // {100, 200, 16} covers x 84..116 and z 184..216.
                if (q[0] - q[2] <= x1 && q[0] + q[2] >= x0 && q[1] - q[2] <= z1 && q[1] + q[2] >= z0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for the shooter, allies, the shooter's own pets, creative/spectator players and
     * players who co-manage a colony with the shooter — the lance doesn't shoot friends.
     */
    public static boolean spared(Player owner, net.minecraft.world.entity.Entity e) {
        if (e == owner || owner.isAlliedTo(e)) return true;
        // Owner is compared by identity, so only pets whose resolved owner is this very player
        // object are spared.
        if (e instanceof net.minecraft.world.entity.OwnableEntity o && o.getOwner() == owner) return true;
        if (e instanceof Player q) {
            // Any colony where both players can manage counts, in any dimension.
            return q.isCreative() || q.isSpectator()
                    || dev.allanex.colony.Colonies.registry().all().stream()
                    .anyMatch(c -> c.canManage(owner.getUUID()) && c.canManage(q.getUUID()));
        }
        return false;
    }

    private static void hurt(ServerLevel sl, Player owner, Shot s, Vec3 eye, Vec3 end) {
        DamageSource source = sl.damageSources().source(AllanexDamage.BEAM, owner);
        Vec3 d = end.subtract(eye);
        double len = d.length();
        // A beam ending at the eye has no direction of its own, so the look vector stands in.
        Vec3 dir = len < 1.0e-6 ? owner.getLookAngle() : d.scale(1 / len);
        // The inflation is 1.5 + 2.5 = 4, which equals IMPACT_RADIUS, so the box covers both the
        // beam tube and the impact sphere.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(eye, end).inflate(PATH_RADIUS + 2.5),
                e -> e.isAlive() && !s.hit.contains(e.getId()) && !spared(owner, e))) {
            Vec3 from = reach(e.getBoundingBox(), eye, dir, len, end);
            if (from == null || !sight(sl, owner, from, e.getBoundingBox().getCenter())) continue;
            // The id is recorded before damage, so an entity whose hurt is rejected is still not
            // retried this shot.
            s.hit.add(e.getId());
            e.setInvulnerableTime(0); // ignores i-frames
            if (e.hurtServer(sl, source, DAMAGE)) {
                // Knockback only follows damage that landed, and it pushes the target away from
                // the shooter.
                e.knockback(KNOCKBACK, owner.getX() - e.getX(), owner.getZ() - e.getZ(), source, DAMAGE);
            }
        }
    }

    /** Where the beam reaches this box, or null if it misses it. */
    private static @org.jspecify.annotations.Nullable Vec3 reach(net.minecraft.world.phys.AABB bb, Vec3 eye,
            Vec3 dir, double len, Vec3 end) {
        // The impact sphere is checked first; a target within 4 of the stop point is reached at
        // the stop point itself.
        if (closest(bb, end).distanceToSqr(end) <= IMPACT_RADIUS * IMPACT_RADIUS) return end;
        // Samples every 1 block from 1 block out to the end. Every point on the line is within 0.5
        // of a sample, so boxes within 1.0 of the line are never missed.
        for (double t = 1; t < len; t += 1) {
            Vec3 p = eye.add(dir.scale(t));
            if (closest(bb, p).distanceToSqr(p) <= PATH_RADIUS * PATH_RADIUS) return p;
        }
        return null;
    }

    /**
     * Nearest point of the box to p; it equals p when p is inside.
     */
    private static Vec3 closest(net.minecraft.world.phys.AABB bb, Vec3 p) {
        return new Vec3(
                net.minecraft.util.Mth.clamp(p.x, bb.minX, bb.maxX),
                net.minecraft.util.Mth.clamp(p.y, bb.minY, bb.maxY),
                net.minecraft.util.Mth.clamp(p.z, bb.minZ, bb.maxZ));
    }

    /** Clear block line from the beam's point to the target — no hurting through walls. */
    private static boolean sight(ServerLevel sl, Player owner, Vec3 from, Vec3 to) {
        // Coincident points count as in sight. Otherwise any block collider between the beam point
        // and the target's centre blocks the hit.
        return from.distanceToSqr(to) < 1e-6
                || sl.clip(new net.minecraft.world.level.ClipContext(from, to,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, owner)).getType()
                        == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, net.minecraft.world.entity.Entity entity,
            net.minecraft.world.entity.@org.jspecify.annotations.Nullable EquipmentSlot slot) {
        dev.allanex.equipment.AegisTether.charge(level, entity, stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return 72000;
    }

    @Override
    public net.minecraft.world.item.ItemUseAnimation getUseAnimation(ItemStack stack) {
        return net.minecraft.world.item.ItemUseAnimation.BOW;
    }

    /** Only a slot change or a different item replays the equip animation, not energy changes. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Energy changes rewrite the stack's data, which would otherwise replay the equip
        // animation on every charge tick.
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        AnimationController<SingularityLanceItem> main =
                new AnimationController<>("main", 2, test -> test.setAndContinue(
                        RawAnimation.begin().thenLoop("animation.singularity_lance.idle")));
        main.triggerableAnim("charge", RawAnimation.begin().thenPlayAndHold("animation.singularity_lance.charge"));
        main.triggerableAnim("fire", RawAnimation.begin().thenPlay("animation.singularity_lance.fire"));
        controllers.add(main);
    }
}
