package dev.allanex.equipment;

import com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions;

import dev.allanex.Allanex;
import dev.allanex.colony.Colony;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.DomainPowerIndex;
import dev.allanex.registry.AllanexAttachments;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.EventTrigger;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The tethered absorption layer of the Aegis set. A player wearing the full set and tethered to a
 * Colony has each incoming hit paid from that Colony's Grid ({@link #cost}); a paid hit is
 * cancelled outright, an unpaid one (no tether, or the Grid can't cover it) lands in full.
 *
 * <p>While the wearer is locked by the Forge of Ascension or immune after a Nanite Reform, every
 * hit that doesn't bypass invulnerability is cancelled without charge.
 *
 * <p>Repeated-source scaling: a hit of the same damage type as the previous absorbed hit, within
 * {@link AllanexConfig#AEGIS_REPEAT_WINDOW_TICKS} of the chain's start, costs only its increase
 * over that hit; a non-positive increase is cancelled for free and leaves the chain as it is.
 *
 * <p>Cancelling the damage event does not stop knockback applied in the same tick, so every
 * cancelled hit flags its tick and the knockback listener vetoes knockback on that tick.
 */
public final class AegisRule {

    /** Damage types tagged to pass straight through the Aegis. */
    public static final TagKey<DamageType> BYPASS = TagKey.create(Registries.DAMAGE_TYPE, Allanex.id("aegis_bypass"));

    /** Grid FE at or above which the status reads green ({@code state 3}). */
    public static final long GREEN_FE = 1_000_000L;

    /** A thousand damage points paid, in milli-units — the {@code tether_1000} milestone. */
    public static final long PAID_IN_FULL_MILLI = 1_000_000L;

    /** Glow ring colour of the absorb pulse. */
    private static final int PULSE_COLOR = 0xFFF5D76E;

    /** Per-player last absorbed hit — type, amount and chain-start time, the anchor the next
     *  repeat is priced against. Entries are dropped at logout. */
    private static final Map<UUID, Paid> LAST = new HashMap<>();

    /** Tick at which the Aegis last cancelled a player's hit — read by the knockback veto. */
    private static final Map<UUID, Long> KNOCKBACK_TICK = new HashMap<>();

    private AegisRule() {}

    /** One wearer status read for the HUD packet: state, Grid FE, reform ready time and matter. */
    public record Status(byte state, long gridFe, long reformReadyAt, int matter) {}

    private record Paid(Optional<ResourceKey<DamageType>> type, float amount, long time) {}

    public static void register() {
        // Both listeners run at HIGH priority, so their cancel lands before NORMAL-priority
        // listeners see the event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, AegisRule::incoming);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, AegisRule::knockback);
        // Nanite Reform answers lethal damage at the death event; cancelling it refuses the death.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (LivingDeathEvent e) -> {
            // Only server players can reform. When tryReform accepts the death, cancelling the
            // event keeps the player alive.
            if (e.getEntity() instanceof ServerPlayer p
                    && NaniteReform.tryReform(p, e.getSource()))
                e.setCanceled(true);
        });
        // Drops the logged-out player's chain anchor and knockback tick so neither map holds
        // departed players.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            LAST.remove(e.getEntity().getUUID());
            KNOCKBACK_TICK.remove(e.getEntity().getUUID());
        });
    }

    /** Full set worn, head→feet — the single piece-by-piece check the rest builds on. */
    public static boolean fullSet(Player player) {
        return worn(player, EquipmentSlot.HEAD, AllanexItems.AEGIS_HELMET.get())
                && worn(player, EquipmentSlot.CHEST, AllanexItems.AEGIS_CHEST.get())
                && worn(player, EquipmentSlot.LEGS, AllanexItems.AEGIS_LEGS.get())
                && worn(player, EquipmentSlot.FEET, AllanexItems.AEGIS_BOOTS.get());
    }

    private static boolean worn(Player player, EquipmentSlot slot, Item item) {
        return player.getItemBySlot(slot).is(item);
    }

    /** Uncovered types — /kill, void, anything bypassing invulnerability, and the {@link #BYPASS} tag. */
    public static boolean excluded(DamageSource source) {
        return source.is(DamageTypes.GENERIC_KILL)
                || source.is(DamageTypes.FELL_OUT_OF_WORLD)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(BYPASS);
    }

    /**
     * The status read the HUD packet is built from — green requires tethered (uncovered ≠ green).
     * Sent by {@link AegisTether#status}.
     */
    public static Status status(ServerPlayer player) {
        ServerLevel level = player.level();
        long readyAt = player.getData(AllanexAttachments.REFORM_READY_AT);
        // NaniteReform.matter is clamped to Integer.MAX_VALUE first, so narrowing to int never
        // wraps.
        int matter = (int) Math.min(Integer.MAX_VALUE, NaniteReform.matter(level, player));
        // State codes: 0 means the set is not fully worn, 1 means worn but untethered, 2 means
        // tethered below GREEN_FE, and 3 means tethered at or above it.
        if (!fullSet(player)) return new Status((byte) 0, 0, readyAt, matter);
        Colony c = AegisTether.tether(level, player);
        if (c == null) return new Status((byte) 1, 0, readyAt, matter);
        long grid = DomainPowerIndex.gridStored(level, c);
        return grid >= GREEN_FE
                ? new Status((byte) 3, grid, readyAt, matter)
                : new Status((byte) 2, grid, readyAt, matter);
    }

    /**
     * FE the given damage points drain from the Grid: the configured FE per point, rounded
     * <em>up</em>.
     */
    public static long cost(float points) {
        int perPoint = AllanexConfig.AEGIS_FE_PER_DAMAGE.get();
        // The product is computed in double and then ceiled. For example, 40 FE per point times
        // 2.51 points gives 100.4, which becomes 101. A zero config value makes every hit free.
        return (long) Math.ceil((double) points * perPoint);
    }

    /** Lifetime damage points one wearer's tethered absorption has paid the Grid — the
     *  {@link AllanexAttachments#AEGIS_PAID_MILLI} read in points. */
    public static double paidPoints(net.minecraft.world.entity.player.Player player) {
        // Milli-units become points: 2500 reads as 2.5.
        return player.getData(AllanexAttachments.AEGIS_PAID_MILLI) / 1000.0;
    }

    private static void incoming(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        ServerLevel level = p.level();
        DamageSource src = e.getSource();
        long now = level.getGameTime();

        // A locked or reform-immune wearer takes nothing that doesn't bypass invulnerability —
        // checked before the full-set gate, so it holds with or without the set.
        if (!src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && (ForgeOfAscensionBlockEntity.locked(p)
                        || NaniteReform.immune(p, now))) {
            e.setCanceled(true);
            KNOCKBACK_TICK.put(p.getUUID(), now);
            return;
        }

        if (!fullSet(p) || excluded(src)) return;

        Colony c = AegisTether.tether(level, p);
        if (c == null) return; // uncovered: full damage

        float amount = e.getAmount();
        // The key is empty for an unregistered holder. Two empty Optionals are equal, so such hits
        // chain with each other.
        Optional<ResourceKey<DamageType>> type = src.typeHolder().unwrapKey();
        Paid last = LAST.get(p.getUUID());
        // The window is measured from the chain's start, not from the last hit. With a 20-tick
        // window and a start at tick 100, a hit at 119 is a repeat and one at 120 starts a new
        // chain.
        boolean repeat = last != null
                && last.type.equals(type)
                && now - last.time < AllanexConfig.AEGIS_REPEAT_WINDOW_TICKS.get();

        // For a repeat, only the increase is charged: a previous 4 followed by 6 costs 2 points. A
        // following 3 gives -1 and goes through the free branch.
        float points = repeat ? amount - last.amount : amount;
        // This also catches a non-repeat hit with amount 0 or less.
        if (points <= 0f) {
            // Nothing to pay: eat the hit for free and leave the chain's anchor untouched.
            e.setCanceled(true);
            KNOCKBACK_TICK.put(p.getUUID(), now);
            return;
        }

        long fe = cost(points);
        // A failed payment returns before LAST is touched, so an unpaid hit never moves the chain
        // anchor.
        if (!DomainPowerIndex.pay(level, c, fe)) return; // Grid can't cover it: full damage

        // Both this record and the lifetime total use the same milli rounding: 2.5 points counts
        // as 2500.
        DomainPowerIndex.recordDamage(level, c, fe, Math.round(points * 1000.0));
        e.setCanceled(true);
        if (repeat) {
            // A repeat keeps the chain's start time, so the window isn't extended by the chain.
            LAST.put(p.getUUID(), new Paid(type, amount, last.time));
        } else {
            LAST.put(p.getUUID(), new Paid(type, amount, now));
        }
        KNOCKBACK_TICK.put(p.getUUID(), now);
        pulse(level, p);
        long before = p.getData(AllanexAttachments.AEGIS_PAID_MILLI);
        // The lifetime total only grows, since points is positive here.
        long after = before + Math.round(points * 1000.0);
        p.setData(AllanexAttachments.AEGIS_PAID_MILLI, after);
        // The trigger fires once, at the crossing.
        if (before < PAID_IN_FULL_MILLI && after >= PAID_IN_FULL_MILLI)
            dev.allanex.registry.EventTrigger.EQUIPMENT.get().fire(p, "tether_1000");
    }

    /**
     * Vetoes knockback on the tick the Aegis cancelled a hit for this player. Keyed to this tick
     * only: stale entries veto nothing.
     */
    private static void knockback(LivingKnockBackEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Long t = KNOCKBACK_TICK.get(p.getUUID());
        // The null check comes before the comparison. Comparing the boxed Long with a long unboxes
        // it, and a null entry would throw.
        if (t != null && t == p.level().getGameTime()) e.setCanceled(true);
    }

    /** The absorb cue: a glow ring around the wearer and the absorb sound. */
    private static void pulse(ServerLevel level, ServerPlayer p) {
        // The ring sits at 60 % of the bounding-box height.
        double y = p.getY() + p.getBbHeight() * 0.6;
        GlowParticleOptions glow = GlowParticleOptions.of(PULSE_COLOR).size(0.15f).age(14);
        // Twelve points spaced 30° apart on a radius of 0.6 blocks.
        for (int i = 0; i < 12; i++) {
            double a = 2 * Math.PI * i / 12;
            level.sendParticles(glow,
                    p.getX() + Math.cos(a) * 0.6, y, p.getZ() + Math.sin(a) * 0.6,
                    1, 0, 0, 0, 0);
        }
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                AllanexSounds.of("aegis.absorb"), SoundSource.PLAYERS, 1f, 1f);
    }
}
