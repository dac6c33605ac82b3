/*
 * Keeps a client-side table of cable spans keyed by id: list payloads add, replace or drop whole
 * spans, and state payloads overwrite their live values in place. submit culls spans by distance
 * and view frustum, rebuilds each span's cached curve and per-point light through refreshPoints,
 * and draws it as a square tube (plus a frost shell for cold superconductors), while PHASE spans
 * go to BeamVisuals instead. tick advances rope texture scroll and spawns heat or temperature
 * particles along points that refreshPoints has built, so a span that has not yet been drawn
 * spawns no particles. The static clientTicks counter drives curve caching, particle cadence and
 * hot-cable flicker.
 */
package dev.allanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexClientConfig;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Catenary;
import dev.allanex.network.SpanListPayload;
import dev.allanex.network.SpanStatePayload;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/** Client-side registry of spans (pushed by the server) and their renderable curves. */
public final class ClientSpans {
    /**
     * Geometry fixed when the span is created (endpoints, tier, bounds), plus live values
     * overwritten by handleState and render caches filled by refreshPoints.
     */
    public static final class Span {
        public final int id;
        public final Vec3 a, b;
        public final CableTier tier;
        public float heat, load, temp;
        public boolean slip, active;

        /**
         * Texture offset along the cable, advanced by tick and added to the u coordinate in tube.
         */
        public double scroll;
        /**
         * Both arrays stay null until refreshPoints first runs for this span, and they always have
         * the same length.
         */
        public Vec3[] points;
        public int[] lights;
        /**
         * Sentinel values; the first refresh happens anyway because points is still null.
         */
        public double cachedSag = -1;
        public long cachedAt = -100;
        public final AABB bounds;

        Span(SpanListPayload.Entry e) {
            this.id = e.id();
            this.a = e.a();
            this.b = e.b();
            this.tier = e.tier();
            this.heat = e.heat();
            this.load = e.load();
            this.temp = e.temp();
            this.active = e.active();
            // The culling box reaches 0.25*len + 2.5 below the lower endpoint as a fixed allowance
            // for sag, then grows by 1 on every side; a 20-block span gets 7.5 of sag room, so its
            // box ends 8.5 below the lower endpoint.
            double len = a.distanceTo(b);
            double sagMax = 0.25 * len + 2.5;
            this.bounds = new AABB(
                    Math.min(a.x, b.x), Math.min(a.y, b.y) - sagMax, Math.min(a.z, b.z),
                    Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z)).inflate(1);
        }

        /**
         * Superconductors pass zero heat, so only length and load affect their sag.
         */
        public double sag() {
            double h = tier == CableTier.SUPERCONDUCTOR ? 0 : heat;
            return Catenary.sagDepth(tier, a.distanceTo(b), h, load);
        }
    }

    private static final Int2ObjectOpenHashMap<Span> SPANS = new Int2ObjectOpenHashMap<>();
    private static final Identifier WARM_SUPERCONDUCTOR =
            Allanex.id("textures/entity/cable/superconductor_warm.png");
    private static final Identifier FROST =
            Allanex.id("textures/entity/cable/superconductor_frost.png");
    private static long clientTicks;

    private ClientSpans() {
    }

    /**
     * Entries are applied in order, so a duplicate id in one payload keeps the last entry. A put
     * replaces any existing Span entirely, resetting scroll, slip and the cached curve.
     */
    public static void handleList(SpanListPayload p) {
        for (SpanListPayload.Entry e : p.entries()) {
            if (e.remove()) {
                SPANS.remove(e.id());
            } else {
                SPANS.put(e.id(), new Span(e));
            }
        }
    }

    /**
     * Ids that are not in the table are ignored; geometry is never touched here, and the curve
     * follows a new sag on the next refreshPoints.
     */
    public static void handleState(SpanStatePayload p) {
        for (SpanStatePayload.Entry e : p.entries()) {
            Span s = SPANS.get(e.id());
            if (s != null) {
                s.heat = e.heatF();
                s.load = e.loadF();
                s.temp = e.tempF();
                s.slip = e.slip();
                s.active = e.active();
            }
        }
    }

    public static Span get(int id) {
        return SPANS.get(id);
    }

    public static int size() {
        return SPANS.size();
    }

    /**
     * Returns the map's own values view, not a snapshot.
     */
    public static Iterable<Span> all() {
        return SPANS.values();
    }

    public static void clear() {
        SPANS.clear();
    }

    /**
     * The counter advances even with no level loaded.
     */
    public static void tick() {
        clientTicks++;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        boolean particles = AllanexClientConfig.CABLE_PARTICLES.get();
        for (Span s : SPANS.values()) {
            // rope movement: proportional to load, slowed down while slipping
            double speed = 0;
            // Only ropes carrying more than 0.02 load move. Slipping divides by the load only when
            // it exceeds 1: load 0.5 gives speed 0.5 with or without slip, while load 2 while
            // slipping gives 1/2 = 0.5. Either way scroll grows by 0.04 per tick.
            if (s.tier == CableTier.ROPE && s.load > 0.02) {
                speed = Math.min(1.0, s.load) / (s.slip ? Math.max(1.0, s.load) : 1.0);
            }
            s.scroll += speed * 0.08;

            // points is null until submit has refreshed this span.
            if (!particles || s.points == null) {
                continue;
            }
            Vec3 mid = s.points[s.points.length / 2];
            // Other heated tiers spark every 4 ticks at heat 0.9 and above, and smoke every 10
            // ticks between 0.7 and 0.9.
            if (s.tier.hasHeat() && s.tier != CableTier.INSULATED) {
                if (s.heat >= 0.9f && clientTicks % 4 == 0) {
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK, mid.x, mid.y, mid.z, 0, 0.02, 0);
                } else if (s.heat >= 0.7f && clientTicks % 10 == 0) {
                    level.addParticle(ParticleTypes.SMOKE, mid.x, mid.y, mid.z, 0, 0.03, 0);
                }
            } else if (s.tier == CableTier.INSULATED) {
                if (s.heat >= 0.9f && clientTicks % 6 == 0) {
                    level.addParticle(ParticleTypes.FLAME, mid.x, mid.y, mid.z, 0, -0.02, 0);
                } else if (s.heat >= 0.7f && clientTicks % 8 == 0) {
                    level.addParticle(ParticleTypes.LARGE_SMOKE, mid.x, mid.y, mid.z, 0, 0.02, 0);
                }
            } else if (s.tier == CableTier.SUPERCONDUCTOR) {
                // The emitter walks one point every 2 ticks and wraps to the start of the cable.
                // Temperature bands: below 0.3 snowflakes, 0.3 to 0.7 white smoke, 0.7 and above
                // clouds.
                Vec3 p = s.points[(int) ((clientTicks / 2) % s.points.length)];
                if (s.temp < 0.3f && clientTicks % 10 == 0) {
                    level.addParticle(ParticleTypes.SNOWFLAKE, p.x, p.y, p.z, 0, -0.01, 0);
                } else if (s.temp >= 0.7f && clientTicks % 4 == 0) {
                    level.addParticle(ParticleTypes.CLOUD, p.x, p.y, p.z, 0, 0.05, 0);
                } else if (s.temp >= 0.3f && s.temp < 0.7f && clientTicks % 8 == 0) {
                    level.addParticle(ParticleTypes.WHITE_SMOKE, p.x, p.y, p.z, 0, -0.02, 0);
                }
            }
        }
    }

    /**
     * Requires a loaded level. Skips all work when no spans are known.
     */
    public static void submit(SubmitCustomGeometryEvent event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || SPANS.isEmpty()) {
            return;
        }
        CameraRenderState camState = event.getLevelRenderState().cameraRenderState;
        Vec3 cam = camState.pos;
        double maxDist = AllanexClientConfig.SPAN_RENDER_DISTANCE.get();

        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        // Curve points are in world coordinates, so shifting by the camera position makes them
        // camera-relative for the rest of this pose.
        ps.translate(-cam.x, -cam.y, -cam.z);

        for (Span s : SPANS.values()) {
            // The squared distance to the nearest point of the box is compared with the squared
            // limit, so spans partly in range still draw.
            if (s.bounds.distanceToSqr(cam) > maxDist * maxDist
                    || !camState.cullFrustum.isVisible(s.bounds)) {
                continue;
            }
            // Phase spans never call refreshPoints, so their points stay null and tick spawns no
            // particles for them.
            if (s.tier == CableTier.PHASE) {
                BeamVisuals.phase(event, ps, s.a, s.b, s.active);
                continue;
            }
            // Must run before points and lights are read below.
            refreshPoints(level, s);
            RenderType rt = RenderTypes.entityCutout(spanTexture(s));
            int color = tint(s);
            int[] lights = s.lights;
            // A fresh array keeps the cached s.lights untouched, so the cable falls back to world
            // light once it cools below 0.4.
            if (s.tier.hasHeat() && s.tier != CableTier.INSULATED && s.heat >= 0.4f) {
                lights = new int[s.points.length];
                // full brightness: hot conductors glow
                java.util.Arrays.fill(lights, 15728880);
            }
            // Effectively final copies so the geometry lambda can capture them.
            int[] lightsF = lights;
            Vec3[] pts = s.points;
            event.getSubmitNodeCollector().submitCustomGeometry(ps, rt,
                    (pose, vc) -> tube(vc, pose, pts, s.tier.thickness, color, lightsF,
                            s.scroll));
            if (s.tier == CableTier.SUPERCONDUCTOR && s.temp < 0.3f) {
                // Alpha fades from 255 at temp 0 to 0 at temp 0.3. Temp 0.15 gives round(127.5) =
                // 128. The colour stays white.
                int frost = (Math.round(255 * (1f - s.temp / 0.3f)) << 24) | 0xFFFFFF;
                // A slightly thicker translucent shell with scroll 0, so the frost does not slide
                // along the cable like the base texture.
                event.getSubmitNodeCollector().submitCustomGeometry(ps,
                        net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(
                                FROST),
                        (pose, vc) -> tube(vc, pose, pts, s.tier.thickness + 0.03f, frost,
                                lightsF, 0));
            }
        }
        // Matches the pushPose above, undoing the camera translation.
        ps.popPose();
    }

    /**
     * The path is built from the tier's serialized name, so each tier needs a matching texture
     * file.
     */
    public static Identifier texture(CableTier tier) {
        return Allanex.id("textures/entity/cable/" + tier.getSerializedName() + ".png");
    }

    /**
     * Uses the same 0.3 temperature threshold as tint, the frost shell and the snowflake
     * particles.
     */
    private static Identifier spanTexture(Span s) {
        // superconductor che si scalda (sopra la transizione di fase) usa la texture calda
        return s.tier == CableTier.SUPERCONDUCTOR && s.temp >= 0.3f
                ? WARM_SUPERCONDUCTOR : texture(s.tier);
    }

    /**
     * Non-superconductor tiers without heat, or below heat 0.4, stay untinted. Insulated cables
     * darken to grey: heat 0.7 gives t 0.5 and v = 172. Other tiers go from white to orange (0.4
     * to 0.7), then orange to red (0.7 to 0.9), then flicker between two pale yellows. At heat
     * 0.55 the blend gives 0xFFFFC58C.
     */
    private static int tint(Span s) {
        if (s.tier == CableTier.SUPERCONDUCTOR) {
            return s.temp < 0.3f ? 0xFFDDF2FF : 0xFFFFFFFF;
        }
        if (!s.tier.hasHeat() || s.heat < 0.4f) {
            return 0xFFFFFFFF;
        }
        if (s.tier == CableTier.INSULATED) {
            int v = (int) Mth.lerp(Math.min(1f, (s.heat - 0.4f) / 0.6f), 255, 90);
            return 0xFF000000 | v << 16 | v << 8 | v;
        }
        if (s.heat < 0.7f) {
            return blend(0xFFFFFFFF, 0xFFFF8C1A, (s.heat - 0.4f) / 0.3f);
        }
        if (s.heat < 0.9f) {
            return blend(0xFFFF8C1A, 0xFFFF2A00, (s.heat - 0.7f) / 0.2f);
        }
        // Shows the brighter colour for one 2-tick step in three; adding the id staggers the phase
        // between spans.
        boolean flicker = ((clientTicks / 2 + s.id) % 3) == 0;
        return flicker ? 0xFFFFF0C0 : 0xFFFFD27F;
    }

    /**
     * Each channel is interpolated separately and cut down to an int by the cast. Alpha is forced
     * opaque, and t is clamped so heat outside a band cannot overshoot the end colours.
     */
    private static int blend(int c1, int c2, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (c1 >> 16) & 0xFF, (c2 >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (c1 >> 8) & 0xFF, (c2 >> 8) & 0xFF);
        int b = (int) Mth.lerp(t, c1 & 0xFF, c2 & 0xFF);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * The cached curve is reused while points exist, the sag has moved by less than 0.01, and it
     * is younger than 1 tick for HV or 20 ticks for other tiers. HV curves are therefore rebuilt
     * once per client tick, and other curves at least every 20 ticks.
     */
    private static void refreshPoints(ClientLevel level, Span s) {
        double sag = s.sag();
        if (s.points != null && Math.abs(sag - s.cachedSag) < 0.01
                && clientTicks - s.cachedAt < (s.tier == CableTier.HV ? 1 : 20)) {
            return;
        }
        s.cachedSag = sag;
        s.cachedAt = clientTicks;
        double sway = s.tier == CableTier.HV ? HvSway.amplitude(level, s) : 0;
        Vec3[] pts = Catenary.points(s.a, s.b, sag);
        if (sway != 0) {
            Vec3 dir = HvSway.direction(level, s);
            // Endpoints stay fixed. Interior points move by sway*4t(1-t), a parabola that peaks at
            // the full sway at the midpoint (t = 0.5) and gives 0.75 of the sway at t = 0.25.
            for (int i = 1; i < pts.length - 1; i++) {
                double t = (double) i / (pts.length - 1);
                pts[i] = pts[i].add(dir.scale(sway * 4 * t * (1 - t)));
            }
        }
        double half = s.tier.thickness / 2f;
        // An interior point inside a block's collision box is raised to the top of the shape plus
        // half the cable thickness, but only if that height is not above the straight chord
        // between the endpoints. The cable therefore rests on blocks without rising above the
        // straight line.
        for (int i = 1; i < pts.length - 1; i++) {
            double t = (double) i / (pts.length - 1);
            double chordY = Mth.lerp(t, s.a.y, s.b.y);
            BlockPos bp = BlockPos.containing(pts[i]);
            VoxelShape shape = level.getBlockState(bp).getCollisionShape(level, bp);
            if (shape.isEmpty()) {
                continue;
            }
            double top = bp.getY() + shape.max(Direction.Axis.Y) + half;
            double localX = pts[i].x - bp.getX();
            double localZ = pts[i].z - bp.getZ();
            // Uses the shape's bounding box in block-local coordinates, so any point inside the
            // box counts, even where a non-box shape leaves empty space.
            boolean inside = shape.bounds().contains(localX, pts[i].y - bp.getY(), localZ);
            if (inside && top <= chordY) {
                pts[i] = new Vec3(pts[i].x, top, pts[i].z);
            }
        }
        int[] lights = new int[pts.length];
        for (int i = 0; i < pts.length; i++) {
            // The endpoint entries take their light from the neighbouring interior points rather
            // than their own positions.
            BlockPos lp = BlockPos.containing(pts[Mth.clamp(i, 1, pts.length - 2)]);
            lights[i] = LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, lp),
                    level.getBrightness(LightLayer.SKY, lp));
        }
        // Both arrays are replaced together, keeping their lengths in step.
        s.points = pts;
        s.lights = lights;
    }

    /** Square-section tube with the same light value at every point. */
    public static void tube(VertexConsumer vc, PoseStack.Pose pose, Vec3[] pts, float thick,
            int argb, int light, double scroll) {
        // Repeats one packed light value for every point and delegates to the per-point overload.
        int[] lights = new int[pts.length];
        java.util.Arrays.fill(lights, light);
        tube(vc, pose, pts, thick, argb, lights, scroll);
    }

    /**
     * Each segment gets a square cross-section: side is perpendicular to the segment and the world
     * up axis, and up is perpendicular to both. Each half-width is thick/2. Segments shorter than
     * 1e-6 are skipped without advancing the texture distance. u runs at 2 per block plus scroll,
     * so a 1.5-block segment starting 1 block along spans u 2 to 5.
     */
    public static void tube(VertexConsumer vc, PoseStack.Pose pose, Vec3[] pts, float thick,
            int argb, int[] lights, double scroll) {
        double r = thick / 2.0;
        double dist = 0;
        for (int i = 0; i < pts.length - 1; i++) {
            Vec3 p0 = pts[i];
            Vec3 p1 = pts[i + 1];
            Vec3 d = p1.subtract(p0);
            double len = d.length();
            if (len < 1e-6) {
                continue;
            }
            Vec3 dn = d.scale(1 / len);
            Vec3 side = dn.cross(new Vec3(0, 1, 0));
            // A vertical segment has no horizontal cross product with the up axis, so the X axis
            // is used as side instead.
            if (side.lengthSqr() < 1e-6) {
                side = new Vec3(1, 0, 0);
            }
            side = side.normalize().scale(r);
            Vec3 up = side.cross(dn).normalize().scale(r);
            double u0 = dist * 2 + scroll;
            double u1 = (dist + len) * 2 + scroll; // texture repeats every 0.5 blocks
            dist += len;
            Vec3[] corners = {
                    side.add(up), side.scale(-1).add(up),
                    side.scale(-1).add(up.scale(-1)), side.add(up.scale(-1))
            };
            for (int f = 0; f < 4; f++) {
                Vec3 c0 = corners[f];
                Vec3 c1 = corners[(f + 1) % 4];
                // The sum of two adjacent corners points from the axis to the middle of that face,
                // giving an outward normal.
                Vec3 n = c0.add(c1).normalize();
                quad(vc, pose, p0.add(c0), p1.add(c0), p1.add(c1), p0.add(c1),
                        (float) u0, (float) u1, argb, lights[i], lights[i + 1], n);
            }
        }
    }

    /**
     * a and d lie at the segment start (light0, u0), b and c at its end (light1, u1). The v
     * coordinate is 0 along the first corner edge and 1 along the second.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b,
            Vec3 c, Vec3 d, float u0, float u1, int argb, int light0, int light1, Vec3 n) {
        vertex(vc, pose, a, u0, 0, argb, light0, n);
        vertex(vc, pose, b, u1, 0, argb, light1, n);
        vertex(vc, pose, c, u1, 1, argb, light1, n);
        vertex(vc, pose, d, u0, 1, argb, light0, n);
    }

    /**
     * No overlay is applied, and the normal is transformed by the pose along with the position.
     */
    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u,
            float v, int argb, int light, Vec3 n) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
