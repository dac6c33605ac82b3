/*
 * Client-side beam effects driven by network payloads. handle turns rail, stream and restore
 * payloads into glow-trail particle projectiles at once, and queues every other kind into the
 * static BEAMS list, as add does. tick counts each queued beam's lifetime down and drops expired
 * ones, while submit draws all queued beams each frame as camera-relative crossed ribbons with a
 * texture picked by kind. phase draws one cable ribbon immediately without queuing it.
 */
package dev.allanex.client.render;

import com.craisinlord.anthology.beam.client.BeamRenderTypes;
import com.klikli_dev.magicparticleslib.premade.projectile.VisualEntitySpawner;
import com.klikli_dev.magicparticleslib.premade.projectile.glowtrail.GlowTrailProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.allanex.Allanex;
import dev.allanex.network.BeamVisualPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

public final class BeamVisuals {
    /**
     * ticks is a one-element array so removeIf can decrement the countdown in place, which the
     * record's final fields would not allow.
     */
    private record Beam(Vec3 from, Vec3 to, int[] ticks, int color, byte kind,
                        float width) {}

    /**
     * Shared by handle, add, tick and submit; entries stay until tick removes them.
     */
    private static final List<Beam> BEAMS = new ArrayList<>();

    private BeamVisuals() {}

    public static void handle(BeamVisualPayload payload) {
        // These three kinds never enter BEAMS; they become particle trails instead.
        if (payload.kind() == BeamVisualPayload.KIND_RAIL || payload.kind() == BeamVisualPayload.KIND_STREAM
                || payload.kind() == BeamVisualPayload.KIND_RESTORE) {
            ClientLevel level = Minecraft.getInstance().level;
            // With no client level the payload is dropped.
            if (level != null) {
                boolean stream = payload.kind() == BeamVisualPayload.KIND_STREAM;
                boolean restore = payload.kind() == BeamVisualPayload.KIND_RESTORE;
                // Restore and rail use fixed start and end colours; stream uses the payload colour
                // for both.
                VisualEntitySpawner.spawn(level, new GlowTrailProjectile(
                        level, payload.from(), payload.to())
                    .colors(restore ? -6297345 : stream ? payload.color() : -10504016,
                            restore ? -665746 : stream ? payload.color() : -5705508));
            }
        } else {
            // Every other kind is queued with the payload's lifetime, colour, kind and width.
            BEAMS.add(new Beam(payload.from(), payload.to(),
                    new int[] {payload.ticks()}, payload.color(),
                    payload.kind(), payload.width()));
        }
    }

    public static void add(Vec3 from, Vec3 to, int ticks, int color, byte kind,
                           float width) {
        // Same queuing as handle's else branch, for beams created on the client.
        BEAMS.add(new Beam(from, to, new int[] {ticks}, color, kind, width));
    }

    public static int count() { return BEAMS.size(); }

    public static void tick() {
        // Pre-decrement: a beam added with ticks 3 survives three calls (2, 1, 0) and is removed
        // on the fourth, at -1; one added with 0 is removed on the first call.
        BEAMS.removeIf(b -> --b.ticks[0] < 0);
    }

    /**
     * Builds two quads along the beam, crossed at right angles around its axis, so it reads as a
     * beam from any viewing angle.
     */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose pose, Beam b) {
        Vec3 d = b.to.subtract(b.from);
        double len = d.length();
        // A zero-length beam is skipped, which also avoids dividing by len next.
        if (len < 1.0E-4) return;

        Vec3 dir = d.scale(1 / len);
        // Perpendicular to the beam and world up; for a vertical beam that cross product is zero,
        // so the X axis is used instead.
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0E-6) side = new Vec3(1, 0, 0);
        // Half the width on each side, so the quad spans the full width.
        side = side.normalize().scale(b.width / 2f);
        // Perpendicular to both side and dir, forming the second quad of the cross.
        Vec3 up = side.cross(dir).normalize().scale(b.width / 2f);

        long time = Minecraft.getInstance().level.getGameTime();
        // Scroll repeats every 40 game ticks; at time 50 it is 10 / 40 = 0.25.
        float scroll = (time % 40L) / 40f;

        // U runs along the length in blocks, so the texture repeats once per block; V spans the
        // width from 0 to 1.
        for (Vec3 r : new Vec3[] {side, up}) {
            vertex(vc, pose, b.from.add(r), -scroll, 0f, b.color);
            vertex(vc, pose, b.to.add(r), (float) len - scroll, 0f, b.color);
            vertex(vc, pose, b.to.subtract(r), (float) len - scroll, 1f, b.color);
            vertex(vc, pose, b.from.subtract(r), -scroll, 1f, b.color);
        }
    }

    public static void submit(SubmitCustomGeometryEvent event) {
        // Nothing is queued, or there is no world to take game time from.
        if (BEAMS.isEmpty() || Minecraft.getInstance().level == null) return;

        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Beams hold world coordinates, so the pose is shifted by the negated camera position;
        // popPose restores it afterwards.
        poseStack.translate(-cam.x, -cam.y, -cam.z);

        for (Beam b : BEAMS) {
            // The texture is chosen by kind, and lance is used for any unlisted kind.
            String tex = switch (b.kind) {
                case BeamVisualPayload.KIND_DISASSEMBLER -> "textures/entity/beam/disassembler.png";
                case BeamVisualPayload.KIND_PHASE -> "textures/entity/cable/phase.png";
                default -> "textures/entity/beam/lance.png";
            };
            // Each beam gets its own submission with its texture; ribbon fills the vertices when
            // the collector calls the callback.
            event.getSubmitNodeCollector().submitCustomGeometry(
                poseStack, BeamRenderTypes.beam(Allanex.id(tex)),
                (pose, vc) -> ribbon(vc, pose, b)
            );
        }

        poseStack.popPose();
    }

    /** Traza inmediata del cable de fase. */
    public static void phase(SubmitCustomGeometryEvent event, PoseStack poseStack,
                             Vec3 from, Vec3 to, boolean active) {
        // The beam is never queued, so its tick count is unused. Active uses -1, every ARGB
        // channel full, and inactive uses 0x50505050. No camera shift is applied here, so from and
        // to must already be in the caller's pose space.
        Beam cable = new Beam(from, to, new int[] {0}, active ? -1 : 0x50505050,
            BeamVisualPayload.KIND_PHASE, 0.12f);
        event.getSubmitNodeCollector().submitCustomGeometry(poseStack,
            BeamRenderTypes.beam(Allanex.id("textures/entity/cable/phase.png")),
            (pose, vc) -> ribbon(vc, pose, cable));
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p,
                               float u, float v, int color) {
        // The normal is fixed straight up whatever the ribbon's orientation.
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
            .setColor(color)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(0xF000F0) // luz siempre a tope
            .setNormal(pose, 0f, 1f, 0f);
    }
}
