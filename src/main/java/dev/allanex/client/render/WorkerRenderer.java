package dev.allanex.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.geckolib.renderer.layer.builtin.BlockAndItemGeoLayer;

import dev.allanex.Allanex;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerType;

import java.util.List;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;

import org.jspecify.annotations.Nullable;

/**
 * GeckoLib model renderer for the worker family. The texture switches on
 * per-instance data extracted from the entity, and the carried cargo is
 * rendered from the worker's cargo look instead of baked into the model.
 */
public class WorkerRenderer extends GeoEntityRenderer<WorkerEntity, WorkerRenderer.State> {

    /** Per-instance render data. */
    private static final DataTicket<String> WORKER_TYPE = DataTicket.create("allanex_worker_type", String.class);
    /**
     * Bit n is set when the upgrade bone at index n of WorkerType.UPGRADE_BONES should show.
     */
    private static final DataTicket<Integer> UPGRADE_MASK = DataTicket.create("allanex_upgrade_mask", Integer.class);

    /** Render state; implements GeoRenderState so it can carry GeckoLib's per-instance data. */
    public static final class State extends LivingEntityRenderState implements GeoRenderState {}

    static final class Model extends DefaultedEntityGeoModel<WorkerEntity> {
        Model(String rig) { super(Allanex.id(rig)); }

        public Identifier getTextureResource(GeoRenderState r) {
            // The path comes from the worker type, so a type path "loader" gives
            // textures/entity/loader.png. Missing data falls back to the porter texture.
            return Allanex.id("textures/entity/" + r.getOrDefaultGeckolibData(WORKER_TYPE, "porter") + ".png");
        }
    }

    /**
     * A rig with no explicit scale renders at 1.0.
     */
    public WorkerRenderer(EntityRendererProvider.Context ctx, String rig) { this(ctx, rig, 1.0f); }

    /** scale: model scale for this worker's rig. */
    public WorkerRenderer(EntityRendererProvider.Context ctx, String rig, float scale) {
        super(ctx, new Model(rig));
        withScale(scale);
        withRenderLayer(new AutoGlowingGeoLayer(this));
        withRenderLayer(new BlockAndItemGeoLayer<WorkerEntity, Void, State>(ctx, this) {
            /** No per-bone lookup: the cargo bone is supplied through addRenderData below. */
            @Override protected List<RenderData> getRelevantBones(WorkerEntity w, @Nullable Void r, State s, float pt) { return List.of(); }
            @Override public void addRenderData(WorkerEntity w, @Nullable Void r, State s, float pt) {
                // With no cargo an empty list is still recorded, so the layer draws nothing for
                // this worker.
                if (w.cargoLook().isEmpty()) { s.addGeckolibData(CONTENTS, List.<RenderData>of()); return; }
                var item = new net.minecraft.client.renderer.item.ItemStackRenderState();
                // The entity id is the seed, so each worker's cargo model stays stable across
                // frames.
                itemModelResolver.updateForTopItem(item, w.cargoLook(), ItemDisplayContext.GROUND, w.level(), w, w.getId());
                // The loader holds its cargo on the pallet bone with a fixed display;
                // other workers carry it on the cargo bone as a ground item.
                boolean pallet = w.workerType == WorkerType.LOADER;
                s.addGeckolibData(CONTENTS, List.<RenderData>of(RenderData.item(
                        pallet ? "pallet_slot" : "cargo_slot",
                        pallet ? ItemDisplayContext.FIXED : ItemDisplayContext.GROUND, item)));
            }
        });
    }

    @Override public State createRenderState(WorkerEntity w, @Nullable Void r) { return new State(); }

    /** Records the worker type and upgrade mask for texture and bone visibility. */
    @Override public void addRenderData(WorkerEntity w, @Nullable Void r, State s, float pt) {
        super.addRenderData(w, r, s, pt);
        // This stores the path alone, matching both the texture naming and the WorkerType.byPath
        // lookup below.
        s.addGeckolibData(WORKER_TYPE, w.workerType.id().getPath());
        s.addGeckolibData(UPGRADE_MASK, w.upgradeMask());
    }

    /** Upgrades gate geometry: an optional bone is hidden unless the worker type
     *  shows it or the matching upgrade bit is set. */
    @Override public void adjustModelBonesForRender(RenderPassInfo<State> r, BoneSnapshots b) {
        super.adjustModelBonesForRender(r, b);
        // The default here matches the texture default, so the shown bones and the texture agree
        // when the data is absent.
        List<String> shown = WorkerType.byPath(r.renderState().getOrDefaultGeckolibData(WORKER_TYPE, "porter")).shownBones();
        int mask = r.renderState().getOrDefaultGeckolibData(UPGRADE_MASK, 0);
        for (String bone : WorkerType.OPTIONAL_BONES) {
            // u is -1 for a bone that is not an upgrade bone. Such a bone can only be revealed by
            // the type's shown list.
            int u = WorkerType.UPGRADE_BONES.indexOf(bone);
            // Example: a bone at upgrade index 2 with mask 0b0100 gives (4 >> 2) & 1 = 1, so it
            // renders. Mask 0b0011 hides it unless the type shows it. Java masks the shift count,
            // so an index of 32 or more reads bit index mod 32.
            if (!shown.contains(bone) && (u < 0 || (mask >> u & 1) == 0))
                b.ifPresent(bone, bs -> bs.skipRender(true));
        }
    }
}
