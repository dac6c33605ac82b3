/*
 * Holds the client's copy of colony data and of the project preview ghosts. sync() stores each
 * tab's NBT by index and bumps a version counter. show() marks a project visible for 30 seconds
 * and asks the server for its preview. preview() replaces that project's ghost blocks and span
 * lines with the server's answer. tick() expires old toggles, asks for previews again every 40
 * ticks and draws span particles every 10 ticks. All state is static and shared by these methods;
 * clear() empties the maps and the colony id.
 */
package dev.allanex.client;

import dev.allanex.client.render.GhostBlocks;
import dev.allanex.network.ColonySyncPayload;
import dev.allanex.network.PreviewRequestPayload;
import dev.allanex.network.ProjectPreviewPayload;
import dev.allanex.registry.AllanexItems;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Client mirror of the server colony state: tab contents and the planning preview ghosts. */
public final class ClientColony {
    /**
     * Keyed by tab index; each sync replaces the whole tag for that tab rather than merging into
     * it.
     */
    private static final Map<Integer, CompoundTag> TABS = new HashMap<>();
    private static final Map<UUID, Long> TOGGLES = new HashMap<>();     // project -> expiry gameTime
    // span lines drawn per previewed project
    private static final Map<UUID, java.util.List<ProjectPreviewPayload.SpanLine>> SPANS = new HashMap<>();
    private static UUID colony;
    private static int version;

    private ClientColony() {
    }

    public static void sync(final ColonySyncPayload p) {
        colony = p.colony();
        TABS.put(p.tab(), p.data());
        version++;     // bumped on every sync so screens can rebuild from fresh data
    }

    public static CompoundTag tab(final int t) {
        // A missing tab gives a new empty tag on each call, so writes to the returned tag are not
        // kept.
        return TABS.getOrDefault(t, new CompoundTag());
    }

    public static java.util.UUID colony() {
        return colony;
    }

    public static int version() {
        return version;
    }

    public static void show(final UUID project) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return;
        // 30 * 20 ticks is 600 ticks, or 30 seconds at 20 ticks a second. A project shown at
        // gameTime 1000 expires once now passes 1600.
        TOGGLES.put(project, mc.level.getGameTime() + 30 * 20L);
        ClientPacketDistributor.sendToServer(new PreviewRequestPayload(Optional.of(project)));
    }

    public static void preview(final ProjectPreviewPayload p) {
        // The old ghosts and spans are removed first, so a preview replaces the previous one
        // instead of adding to it.
        GhostBlocks.clear(p.projectId());
        SPANS.remove(p.projectId());
        // An answer with no entries and no spans drops the toggle as well, so tick() stops asking
        // for that project.
        if (p.entries().isEmpty() && p.spans().isEmpty()) {
            TOGGLES.remove(p.projectId());
            return;
        }
        for (var g : p.entries()) {
            GhostBlocks.add(p.projectId(), g.blockPos(), Block.stateById(g.stateId()), 60, p.argb(), 64, 48);
        }
        SPANS.put(p.projectId(), p.spans());
    }

    public static void tick() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        long now = mc.level.getGameTime();
        // An expired toggle clears its ghosts and spans inside the same removeIf, so nothing is
        // left drawn once the project stops being shown.
        TOGGLES.entrySet().removeIf(e -> {
            boolean expired = now > e.getValue();
            if (expired) {
                GhostBlocks.clear(e.getKey());
                SPANS.remove(e.getKey());
            }
            return expired;
        });
        // Every 40 ticks, each project that is still toggled is requested again, so its ghosts
        // follow changes on the server; the loop runs over a copy of the key set.
        if (now % 40 == 0) {
            for (UUID id : new java.util.ArrayList<>(TOGGLES.keySet())) {
                ClientPacketDistributor.sendToServer(new PreviewRequestPayload(Optional.of(id)));
            }
            // refresh the live preview while a planning tablet is held
            if (mc.player.getMainHandItem().is(AllanexItems.PLANNING_TABLET.get())
                    || mc.player.getOffhandItem().is(AllanexItems.PLANNING_TABLET.get())) {
                ClientPacketDistributor.sendToServer(new PreviewRequestPayload(Optional.empty()));
            }
        }
        // A project's spans are dropped once GhostBlocks holds no ghosts for it and it is no
        // longer toggled.
        SPANS.keySet().removeIf(proj ->
                GhostBlocks.count(proj) == 0 && !TOGGLES.containsKey(proj));
        if (now % 10 == 0) {
            for (var lines : SPANS.values()) for (var s : lines) {
                // a particle every half block along the span
                var a = net.minecraft.world.phys.Vec3.atCenterOf(
                        net.minecraft.core.BlockPos.of(s.a()));
                var b = net.minecraft.world.phys.Vec3.atCenterOf(
                        net.minecraft.core.BlockPos.of(s.b()));
                // With ends 3 blocks apart, n = 6, so i runs from 0 to 6 and places 7 particles at
                // t = 0, 1/6 … 1, both ends included. Math.max(1, n) keeps a zero-length span (n =
                // 0) from dividing by zero and places one particle at a.
                int n = (int) Math.ceil(a.distanceTo(b) / 0.5);
                for (int i = 0; i <= n; i++) {
                    var p = a.lerp(b, (double) i / Math.max(1, n));
                    mc.level.addParticle(com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions
                                             .of(0xFF4DCCFF).size(0.12f).age(12),
                            p.x, p.y, p.z, 0, 0, 0);
                }
            }
        }
    }

    /**
     * version is not reset here, so it keeps counting up across clears.
     */
    public static void clear() {
        TABS.clear();
        TOGGLES.clear();
        SPANS.clear();
        colony = null;
    }
}
