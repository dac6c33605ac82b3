/*
 * Base GeckoLib block renderer for the machines, with a model and an alternate texture derived
 * from one id. For blocks whose type is BigMachineBlock, addRenderData works out the centre of the
 * structure's offsets and stores it on the render state. adjustRenderPose then moves the model
 * there. Only the block entity that reports itself as the centre is drawn, and its cull box grows
 * to enclose every offset plus a margin.
 */
package dev.allanex.client.render;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedBlockGeoModel;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.BigMachineBlock;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shared renderer for the machine blocks: one GeckoLib model per machine. For big machines the
 * pose shifts to the centre of the footprint, and the cull box covers the whole structure.
 */
public class GeoMachineRenderer<T extends AllanexBlockEntity & GeoAnimatable>
        extends GeoBlockRenderer<T, BlockEntityRenderState> {

    private static final DataTicket<Vec3> FOOTPRINT_CENTER =
            DataTicket.create("allanex_footprint_center", Vec3.class);

    private final double margin;

    public GeoMachineRenderer(BlockEntityRendererProvider.Context ctx, String id) {
        this(ctx, id, 0.5);
    }

    public GeoMachineRenderer(BlockEntityRendererProvider.Context ctx, String id, double margin) {
        // The alternate texture id is the model id with "_geo" appended.
        super(ctx, new DefaultedBlockGeoModel<T>(Allanex.id(id)).withAltTexture(Allanex.id(id + "_geo")));
        this.margin = margin;
    }

    @Override
    public void adjustRenderPose(RenderPassInfo info) {
        super.adjustRenderPose(info);
        // move the model to the centre of a big machine's footprint
        Vec3 c = info.renderState().getOrDefaultGeckolibData(FOOTPRINT_CENTER, Vec3.ZERO);
        // Models with no horizontal offset are left in place; the centre's height is never
        // applied.
        if (c.x != 0 || c.z != 0) info.poseStack().translate(c.x, 0, c.z);
    }

    @Override
    public void addRenderData(T be, @Nullable Void related, BlockEntityRenderState state, float partialTick) {
        super.addRenderData(be, related, state, partialTick);
        if (be.getBlockState().getBlock() instanceof BigMachineBlock big) {
            // The bounds start at 0, so the anchor block is always included. Example: offsets
            // spanning x -1..1 and z 0..2 give a centre of (0, 0, 1).
            double x0 = 0, x1 = 0, z0 = 0, z1 = 0;
            for (Vec3i o : big.offsets()) {
                x0 = Math.min(x0, o.getX()); x1 = Math.max(x1, o.getX());
                z0 = Math.min(z0, o.getZ()); z1 = Math.max(z1, o.getZ());
            }
            // offset of the footprint's centre from the anchor block
            ((GeoRenderState) state).addGeckolibData(FOOTPRINT_CENTER, new Vec3((x0 + x1) / 2, 0, (z0 + z1) / 2));
        }
    }

    @Override
    public boolean shouldRender(T be, Vec3 camera) {
        // Non-centre parts of a big machine draw nothing, so the model is not drawn once per part.
        return be.isCenter() && Vec3.atCenterOf(be.getBlockPos()).closerThan(camera, this.getViewDistance());
    }

    @Override
    public AABB getRenderBoundingBox(T be) {
        BlockPos p = be.getBlockPos();
        BlockState s = be.getBlockState();
        AABB box = new AABB(p).inflate(margin);
        if (s.getBlock() instanceof BigMachineBlock big) {
            int r = 0, y0 = 0, y1 = 0;
            for (Vec3i o : big.offsets()) {
                // The horizontal radius is the largest X or Z distance, which makes the box square
                // around the anchor even when the footprint is lopsided.
                r = Math.max(r, Math.max(Math.abs(o.getX()), Math.abs(o.getZ())));
                y0 = Math.min(y0, o.getY());
                y1 = Math.max(y1, o.getY());
            }
            // Example: offsets reaching (2, 1, -1) give r = 2, so the box spans x-2..x+3 and
            // y..y+2 before the margin is added.
            box = new AABB(p.getX() - r, p.getY() + y0, p.getZ() - r, p.getX() + r + 1,
                    p.getY() + y1 + 1, p.getZ() + r + 1).inflate(margin);
        }
        return box;
    }
}
