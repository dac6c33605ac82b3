package dev.allanex.energy;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.config.AllanexConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.ServerExplosion;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** NeoForge events owned by the power vertical. */
public final class PowerEvents {
    private PowerEvents() {}

    public static void register() {
        // These listeners run at HIGH priority, ahead of normal-priority listeners on the same
        // events.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, PowerEvents::detonate);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, PowerEvents::bossDestroy);
        // A locked Gyro cannot be broken by a survival player.
        NeoForge.EVENT_BUS.addListener(PowerEvents::gyroBreak);

        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            // Domain power state advances once per server level tick, after the level itself has
            // ticked.
            if (e.getLevel() instanceof ServerLevel sl) DomainPowerIndex.tick(sl);
        });
        // Forget a level's domain power state when it unloads.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload e) -> {
            if (e.getLevel() instanceof ServerLevel sl) DomainPowerIndex.clear(sl);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> DomainPowerIndex.clear(null));
    }

    /**
     * Locked Gyro hearts survive explosions; inside a powered domain of tier 6 or higher,
     * the core may absorb the blast and spare every block inside the colony.
     */
    private static void detonate(ExplosionEvent.Detonate e) {
        if (!(e.getLevel() instanceof ServerLevel sl)) return;
        List<BlockPos> affected = e.getAffectedBlocks();
        // Locked Gyro hearts are never destroyed by explosions.
        affected.removeIf(p -> {
            GridMember member = Grid.memberAt(sl, p);
            return member instanceof GyroHeartBlockEntity g && g.locked();
        });
        // Gyro hearts are spared even when absorption is off or no colonies are loaded.
        if (Colonies.server() == null || !AllanexConfig.ABSORB_ENABLED.get()) return;
        ServerExplosion ex = e.getExplosion();
        // The colony is looked up from the blast centre first, then from the first affected block,
        // so a blast centred just outside the border can still be absorbed.
        Colony c = Colonies.at(sl, BlockPos.containing(ex.center()));
        if (c == null && !affected.isEmpty()) c = Colonies.at(sl, affected.get(0));
        if (c == null || c.tier < 6 || !DomainPowerIndex.coreOnline(sl, c)) return;
        // Effectively final copy for the lambdas.
        Colony colony = c;
        // The number of colony blocks in the blast is passed to absorbExplosion together with the
        // radius.
        int inside = (int) affected.stream().filter(p -> Colonies.inside(colony, p)).count();
        // Blocks outside the colony are destroyed either way.
        if (EnergyApi.absorbExplosion(sl, colony, ex.radius(), inside)) {
            // Absorbed: nothing inside the colony gets destroyed.
            affected.removeIf(p -> Colonies.inside(colony, p));
        }
    }

    /** Stops the wither and the ender dragon from breaking blocks in a powered domain. */
    private static void bossDestroy(LivingDestroyBlockEvent e) {
        // Only these two bosses are stopped; other mobs that break blocks pass through.
        if (!(e.getEntity() instanceof WitherBoss) && !(e.getEntity() instanceof EnderDragon)) return;
        if (!(e.getEntity().level() instanceof ServerLevel sl)) return;
        if (Colonies.server() == null || !AllanexConfig.ABSORB_ENABLED.get()) return;
        Colony c = Colonies.at(sl, e.getPos());
        if (c != null && c.tier >= 6 && DomainPowerIndex.coreOnline(sl, c)) {
            e.setCanceled(true);
            Allanex.LOG.debug(
                    "[grid] {} could not break {} in the powered domain of {}",
                    e.getEntity().getType().getDescriptionId(),
                    e.getPos().toShortString(),
                    c.name);
        }
    }

    /** The Gyro stays put while it is locked. */
    private static void gyroBreak(BreakBlockEvent e) {
        if (!(e.getLevel() instanceof ServerLevel sl)) return;
        // Unlocked hearts and every other block break normally.
        if (!(Grid.memberAt(sl, e.getPos()) instanceof GyroHeartBlockEntity g) || !g.locked()) return;
        if (e.getPlayer().getAbilities().instabuild) return; // creative players may break it
        e.setCanceled(true);
        e.getPlayer().sendOverlayMessage(Component.translatable("message.allanex.gyro.spin_down"));
    }
}
