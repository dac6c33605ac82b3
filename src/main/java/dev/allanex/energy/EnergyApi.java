package dev.allanex.energy;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.config.AllanexConfig;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.DomainFlashPayload;
import dev.allanex.registry.AllanexAdvancements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Explosion absorption: when an explosion goes off inside an online singularity's domain, the core absorbs
 * it — FE proportional to the square of the blast radius. Witnessed by the lamps.
 */
public final class EnergyApi {

    private EnergyApi() {
    }

    /** FE gained from an explosion of the given radius, rounded. */
    public static long explosionGain(float radius) {
        // For example, a config factor of 1000 and radius 4 gives 1000 × 16 = 16000 FE, rounded to
        // the nearest long.
        return Math.round((double) AllanexConfig.SINGULARITY_FE_PER_EXPLOSION_RADIUS_SQ.get() * radius * radius);
    }

    /**
     * Absorb an explosion if the colony's core is online. FE past the buffers is lost. Players inside the
     * domain get the lamp flash; they, every manager and anyone near the first core earn the advancement.
     * Returns true if a core drank the blast.
     */
    public static boolean absorbExplosion(ServerLevel level, Colony colony, float radius, int insideCount) {
        List<SingularityCoreBlockEntity> cores = DomainPowerIndex.onlineCores(level, colony);
        if (cores.isEmpty()) {
            return false;
        }
        long gain = explosionGain(radius);
        long added = 0L;
        for (SingularityCoreBlockEntity core : cores) {
            // Cores fill in position order, each taking what room it has. Whatever is left after
            // the last core is lost, and `added` counts only what was stored.
            added += core.fill(gain - added);
        }

        List<BlockPos> lamps = lamps(level, colony);

        var flash = new DomainFlashPayload(lamps);
        Set<ServerPlayer> award = new LinkedHashSet<>();
        for (ServerPlayer p : level.players()) {
            if (Colonies.inside(colony, p.blockPosition())) {
                AllanexNetwork.toPlayer(p, flash);
                award.add(p);
            }
            if (colony.canManage(p.getUUID())) {
                award.add(p);
            }
        }
        // Also award anyone near the first core.
        SingularityCoreBlockEntity first = cores.get(0);
        Vec3 at = Vec3.atCenterOf(first.getBlockPos().above(2));
        // The point two blocks above the core, inflated by 32, gives a 64-block cube.
        award.addAll(level.getEntitiesOfClass(ServerPlayer.class, new AABB(at, at).inflate(32.0)));

        first.recordAbsorb(added, radius, lamps.size());
        colony.stat("absorbed", 1L);
        Colonies.changed();

        award.forEach(player -> AllanexAdvancements.award(player, "power/drink_the_blast"));

        String line = String.format(Locale.ROOT,
                "The Singularity Core drank an explosion: radius %.1f, +%d FE, %d domain blocks kept, %d lamps",
                radius, added, insideCount, lamps.size());
        ColonyRuntime.of(colony).log(line);
        Allanex.LOG.info("[grid] {} ({})", line, colony.name);
        return true;
    }

    /** Industrial lamps in the colony's loaded chunks and inside the claim, sorted by position, capped at 256. */
    public static List<BlockPos> lamps(ServerLevel level, Colony colony) {
        List<BlockPos> out = new ArrayList<>();
        for (long packed : Colonies.chunks(colony)) {
            // getChunkNow does not load chunks, so unloaded chunks are skipped.
            LevelChunk c = level.getChunkSource().getChunkNow(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            if (c == null) {
                continue;
            }
            for (BlockEntity be : c.getBlockEntities().values()) {
                if (be instanceof IndustrialLampBlockEntity && Colonies.inside(colony, be.getBlockPos())) {
                    out.add(be.getBlockPos().immutable());
                }
            }
        }
        out.sort(Comparator.comparingLong(BlockPos::asLong));
        // Sorting happens before the cap, so the 256 lowest packed positions are kept. copyOf
        // detaches the result from the larger list.
        return out.size() > 256 ? List.copyOf(out.subList(0, 256)) : out;
    }
}
