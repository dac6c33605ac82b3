package dev.allanex.equipment;

import dev.allanex.colony.Colony;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.DomainPowerIndex;
import dev.allanex.network.AegisStatusPayload;
import dev.allanex.network.AllanexNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Resolves the colony an entity is tethered to ({@link #tether}), charges powered items from that
 * colony's Grid ({@link #charge}), and sends the Aegis HUD status ({@link #status}).
 */
public final class AegisTether {

    /** Grid FE moved into a stack per recharge call. */
    public static final int CHARGE = 50_000;

    /** Ticks between status refreshes. */
    public static final int STATUS_PERIOD = 10;

    /** Tether resolved per holder per tick — the Aegis consumer and the charge loop both read it,
     *  so it dedups within the tick. */
    private static final Map<UUID, Cached> CACHE = new HashMap<>();

    /** Players whose last status packet was non-NONE, so the NONE reset is sent once rather than
     *  every period. */
    private static final Set<UUID> SENT = new HashSet<>();

    /**
     * The cached entry stores the dimension, so a holder that changes dimension within a tick
     * never reuses the other dimension's colony.
     */
    private record Cached(long time, ResourceKey<Level> dimension, @Nullable Colony colony) {}

    private AegisTether() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer p) status(p);
        });
        // Forget the player's entries at logout.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            SENT.remove(e.getEntity().getUUID());
            CACHE.remove(e.getEntity().getUUID());
        });
    }

    /**
     * The colony the holder's tether answers to, or {@code null} (uncovered); cached per holder
     * per tick.
     */
    public static @Nullable Colony tether(ServerLevel level, Entity holder) {
        long now = level.getGameTime();
        Cached c = CACHE.get(holder.getUUID());
        // The cached entry is reused only when it is from this exact tick and in this dimension.
        // Any other entry gets a fresh lookup.
        if (c != null && c.time == now && c.dimension.equals(level.dimension())) return c.colony;
        // Entries from earlier ticks are never read again (the guard above), so once the map grows
        // past 256 the stale ones are dropped in one pass.
        if (CACHE.size() > 256) CACHE.values().removeIf(v -> v.time != now);
        Colony colony = DomainPowerIndex.tether(level, holder.position(), AllanexConfig.AEGIS_TETHER_RANGE.get());
        CACHE.put(holder.getUUID(), new Cached(now, level.dimension(), colony));
        return colony;
    }

    /** Whether the holder is tethered to any colony. */
    public static boolean tethered(ServerLevel level, Entity holder) {
        return tether(level, holder) != null;
    }

    /** Power cap of a stack — the union of the two powered pieces. */
    public static int capacity(ItemStack stack) {
        // Any other item has capacity 0, which makes room 0 or less in charge.
        return stack.getItem() instanceof PoweredItem p ? p.capacity()
                : stack.getItem() instanceof SuitItem s ? s.capacity() : 0;
    }

    /** Recharges one held stack from the holder's tethered Grid by up to {@link #CHARGE} FE. @return FE moved */
    public static int charge(ServerLevel level, Entity holder, ItemStack stack) {
        if (!(holder instanceof Player p) || p.isSpectator()) return 0;
        // A full stack, or a stack that is not powered, returns before the tether lookup.
        int room = capacity(stack) - PoweredItem.energy(stack);
        if (room <= 0) return 0;
        // Cheap filters before the tether lookup: most held stacks are not powered pieces.

        Colony c = tether(level, holder);
        // The move is capped by the free room. For example, capacity 1,000,000 with 980,000 stored
        // moves 20,000 rather than 50,000.
        int amount = Math.min(CHARGE, room);
        // When there is no tether or the Grid can't pay, the stack is left unchanged and the
        // result is 0.
        if (c != null && DomainPowerIndex.pay(level, c, amount)) {
            PoweredItem.setEnergy(stack, PoweredItem.energy(stack) + amount);
            return amount;
        }
        return 0;
    }

    /**
     * Sends the Aegis HUD status every {@link #STATUS_PERIOD} ticks while the full set is worn, then
     * a single NONE once it's taken off. @return the payload sent, or {@code null}
     */
    public static @Nullable AegisStatusPayload status(ServerPlayer p) {
        // The schedule follows game time, so every player's status goes out on the same tick: one
        // in every 10.
        if (p.level().getGameTime() % STATUS_PERIOD != 0) return null;

        AegisStatusPayload payload;
        if (AegisRule.fullSet(p)) {
            AegisRule.Status s = AegisRule.status(p);
            payload = new AegisStatusPayload(s.state(), s.gridFe(), s.reformReadyAt(), s.matter());
            // Marking the player here is what later allows exactly one NONE packet once the set
            // comes off.
            SENT.add(p.getUUID());
        } else if (SENT.remove(p.getUUID())) {
            payload = AegisStatusPayload.NONE;
        } else return null; // never (or no longer) armed and already reset: keep the wire silent

        AllanexNetwork.toPlayer(p, payload);
        return payload;
    }
}
