/*
 * Renders the cable car station's GeckoLib model and, only for the centre block of the owning
 * station, its two cables. addRenderData takes the geometry's points for both sides, moves them
 * relative to the block, and stores them with one light value and a scroll offset in the render
 * state. submit draws the model and then each cable as a tube through ClientSpans. Other blocks
 * store NONE, so only the model is drawn. The bounding box and distance checks widen for the owner
 * so the cables stay visible when the block itself is off screen.
 */
package dev.allanex.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.allanex.Allanex;
import dev.allanex.logistics.CableCarStationBlockEntity;
import dev.allanex.logistics.CableGeometry;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renderiza la estación y los cables entre estaciones. {@code shouldRenderOffScreen}:
 * los cables se extienden lejos del bloque de la estación.
 */
public class CableCarStationRenderer extends GeoMachineRenderer<CableCarStationBlockEntity> {
    private static final Identifier CABLE = Allanex.id("textures/entity/cable/gondola_cable.png");

    /**
     * Tube thickness, in blocks, passed to ClientSpans.tube.
     */
    private static final float THICKNESS = 0.08f;
    /**
     * Key that carries the cable data from the block entity into the render state.
     */
    private static final DataTicket<Cables> CABLES = DataTicket.create("allanex_cable_car_cables",
        Cables.class);

    /** Puntos de cada cable relativos al bloque, luz del tramo y desplazamiento de la textura. */
    public record Cables(Vec3[] right, Vec3[] left, int light, double scroll) {}

    /**
     * Empty arrays mean no cables; submit stops when right has length 0.
     */
    private static final Cables NONE = new Cables(new Vec3[0], new Vec3[0], 0, 0.0);

    public CableCarStationRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx, "cable_car_station", 1.0);
    }

    /** Solo el centro de la estación propietaria pinta los cables. */
    private static @Nullable CableGeometry ownerGeometry(CableCarStationBlockEntity be) {
        // Returns geometry only when the block is both the centre and the owner, and null
        // otherwise.
        return be.isCenter() && be.isOwner() ? be.geometry() : null;
    }

    /**
     * The cables reach beyond the station block, so it is drawn even when the block is outside the
     * view.
     */
    public boolean shouldRenderOffScreen() { return true; }

    @Override
    public AABB getRenderBoundingBox(CableCarStationBlockEntity be) {
        // Blocks other than the centre get a box of their single block.
        if (!be.isCenter()) return new AABB(be.getBlockPos());
        CableGeometry geo = ownerGeometry(be);
        // For the owner, the union of the cable bounds and the base box; a centre that is not the
        // owner keeps the base box.
        return geo == null ? super.getRenderBoundingBox(be)
            : geo.bounds().minmax(super.getRenderBoundingBox(be));
    }

    @Override
    public boolean shouldRender(CableCarStationBlockEntity be, Vec3 camera) {
        CableGeometry geo = ownerGeometry(be);
        if (geo == null) return super.shouldRender(be, camera);
        // The owner is drawn only while the camera is within 64 blocks of that combined box: the
        // squared distance is compared with 4096.
        return getRenderBoundingBox(be).distanceToSqr(camera) < 64.0 * 64.0;
    }

    @Override
    public void addRenderData(CableCarStationBlockEntity be, @Nullable Void related,
                              BlockEntityRenderState state, float partialTick) {
        super.addRenderData(be, related, state, partialTick);
        CableGeometry geo = ownerGeometry(be);
        // NONE is still stored so that submit finds a value and skips the cables.
        if (geo == null || be.getLevel() == null) {
            ((GeoRenderState) state).addGeckolibData(CABLES, NONE);
            return;
        }
        BlockPos origin = be.getBlockPos();
        Vec3 o = Vec3.atLowerCornerOf(origin);
        // The side offsets 1 and -1 give the right and left cables; the loop indexes l by r's
        // length, so both must have the same number of points.
        Vec3[] r = geo.points(1);
        Vec3[] l = geo.points(-1);
        for (int i = 0; i < r.length; i++) {
            // Points are made relative to the block's lower corner because submit draws in the
            // block's local pose.
            r[i] = r[i].subtract(o);
            l[i] = l[i].subtract(o);
        }
        // Luz del punto medio del cable para todo el tramo.
        BlockPos mid = BlockPos.containing(geo.cable(0.5, 0));
        // Block and sky light are sampled at the cable's midpoint and packed once for the whole
        // span.
        int light = LightCoordsUtil.pack(be.getLevel().getBrightness(LightLayer.BLOCK, mid),
            be.getLevel().getBrightness(LightLayer.SKY, mid));
        // La textura solo se desplaza con la estación en marcha.
        double scroll = be.running()
            ? (be.getLevel().getGameTime() + partialTick) * 0.6 : 0.0;
        ((GeoRenderState) state).addGeckolibData(CABLES, new Cables(r, l, light, scroll));
    }

    @Override
    public void submit(BlockEntityRenderState state, PoseStack pose,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        // The station model is drawn first, then the cables.
        super.submit(state, pose, collector, camera);
        GeoRenderState geo = (GeoRenderState) state;
        // Falls back to NONE when the ticket is absent.
        Cables c = geo.hasGeckolibData(CABLES) ? geo.getGeckolibData(CABLES) : NONE;
        if (c.right().length == 0) return;
        // Both tubes are drawn in one callback with the same texture and full white colour.
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(CABLE), (p, vc) -> {
            // Los dos cables se desplazan en sentidos opuestos.
            ClientSpans.tube(vc, p, c.right(), THICKNESS, 0xFFFFFFFF, c.light(), -c.scroll());
            ClientSpans.tube(vc, p, c.left(), THICKNESS, 0xFFFFFFFF, c.light(), c.scroll());
        });
    }
}
