package dev.allanex.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.allanex.Allanex;
import dev.allanex.processing.OreOutcropBlock;
import dev.allanex.registry.AllanexItems;
import dev.allanex.worker.WorkerBehavioursT4;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * What the survey lens shows while held: the ore outcrops on the surface around the player, found
 * the way a Surveyor's scan finds them, and under each one the ore of its deposit, in the region
 * the Surveyor's estimate counts. Both are drawn as see-through boxes, so the deposit shows
 * through the ground.
 */
public final class SurveyOverlay {
    /** Ticks between two scans while the lens is held. */
    private static final int RESCAN = 20;
    /** Only the nearest outcrops get their deposit drawn. */
    private static final int MAX_OUTCROPS = 8;
    /** The Surveyor's scan tint; ore blocks get it fainter. */
    private static final int OUTCROP_ARGB = 0x90000000 | (WorkerBehavioursT4.SCAN_RING_COLOR & 0xFFFFFF);
    private static final int ORE_ARGB = 0x60000000 | (WorkerBehavioursT4.SCAN_RING_COLOR & 0xFFFFFF);

    /** Coloured quads with no depth test, so the marks are seen through terrain. */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Allanex.id("pipeline/survey_overlay"))
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .build();
    private static final RenderType TYPE = RenderType.create("allanex_survey_overlay",
            RenderSetup.builder(PIPELINE).createRenderSetup());

    /**
     * Corners of each face of a box, counter-clockwise seen from outside: 0 picks the low bound of
     * an axis, 1 the high one. Order: down, up, north, south, west, east.
     */
    private static final int[][][] FACES = {
        {{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}},
        {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}},
        {{0, 0, 0}, {0, 1, 0}, {1, 1, 0}, {1, 0, 0}},
        {{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}},
        {{0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {0, 1, 0}},
        {{1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {1, 0, 1}},
    };

    /** An outcrop and the ore blocks of its deposit. */
    private record Find(BlockPos outcrop, List<BlockPos> ore) {}

    private static List<Find> finds = List.of();
    private static int cooldown;

    private SurveyOverlay() {}

    /** Mod bus: the overlay's own pipeline. */
    public static void pipelines(RegisterRenderPipelinesEvent e) {
        e.registerPipeline(PIPELINE);
    }

    /** Rescans every {@link #RESCAN} ticks while the lens is in either hand; drops it all otherwise. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !holding(mc.player)) {
            finds = List.of();
            // The next time the lens is taken up, it scans at once.
            cooldown = 0;
            return;
        }
        if (cooldown-- > 0) return;
        cooldown = RESCAN - 1;
        finds = scan(mc.level, mc.player.blockPosition());
    }

    private static boolean holding(Player p) {
        return p.getMainHandItem().is(AllanexItems.SURVEY_LENS.get())
                || p.getOffhandItem().is(AllanexItems.SURVEY_LENS.get());
    }

    /**
     * Outcrops on the top block of each column within the Surveyor's base scan radius (as
     * WorkerBehavioursT4.scan looks), nearest first; for each of the nearest, the blocks of its ore
     * tag in the 9×9 columns from 1 to 32 below it (the region WorkerBehavioursT4.estimate counts).
     */
    private static List<Find> scan(Level level, BlockPos at) {
        int r = WorkerBehavioursT4.SCAN_RADIUS;
        List<BlockPos> outcrops = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (dx * dx + dz * dz > r * r) continue;
            int x = at.getX() + dx, z = at.getZ() + dz;
            BlockPos top = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
            if (level.getBlockState(top).getBlock() instanceof OreOutcropBlock) outcrops.add(top);
        }
        outcrops.sort(Comparator.comparingDouble(p -> p.distSqr(at)));
        List<Find> out = new ArrayList<>();
        for (BlockPos o : outcrops.subList(0, Math.min(MAX_OUTCROPS, outcrops.size()))) {
            OreOutcropBlock.Ore ore = level.getBlockState(o).getValue(OreOutcropBlock.ORE);
            List<BlockPos> veins = new ArrayList<>();
            for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) for (int dy = 1; dy <= 32; dy++) {
                BlockPos p = o.offset(dx, -dy, dz);
                if (level.getBlockState(p).is(ore.oreTag())) veins.add(p);
            }
            out.add(new Find(o, veins));
        }
        return out;
    }

    /** Draws each outcrop as a full-cell box and its ore as smaller cubes, through the ground. */
    public static void submit(SubmitCustomGeometryEvent event) {
        if (finds.isEmpty()) return;
        List<Find> shown = finds;
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        // Boxes are emitted in world coordinates, so the pose is shifted to be camera-relative.
        ps.translate(-cam.x, -cam.y, -cam.z);
        event.getSubmitNodeCollector().submitCustomGeometry(ps, TYPE, (pose, vc) -> {
            for (Find f : shown) {
                box(vc, pose, f.outcrop, 0.0F, OUTCROP_ARGB);
                for (BlockPos p : f.ore) box(vc, pose, p, 0.25F, ORE_ARGB);
            }
        });
        ps.popPose();
    }

    /** A box filling the block cell less {@code inset} on every side. */
    private static void box(VertexConsumer vc, PoseStack.Pose pose, BlockPos pos, float inset, int argb) {
        float[] lo = {pos.getX() + inset, pos.getY() + inset, pos.getZ() + inset};
        float[] hi = {pos.getX() + 1 - inset, pos.getY() + 1 - inset, pos.getZ() + 1 - inset};
        for (int[][] face : FACES) {
            for (int[] c : face) {
                vc.addVertex(pose, c[0] == 0 ? lo[0] : hi[0], c[1] == 0 ? lo[1] : hi[1], c[2] == 0 ? lo[2] : hi[2])
                        .setColor(argb);
            }
        }
    }
}
