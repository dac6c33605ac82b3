/*
 * Renders the worker assembler with a GeckoLib model whose chassis bone grows with the block
 * entity's assembly stage. addRenderData copies be.stage() into the render state under the STAGE
 * ticket, and adjustModelBonesForRender reads it back to hide or scale the chassis, treating a
 * missing ticket as stage 0.
 */
package dev.allanex.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import dev.allanex.worker.WorkerAssemblerBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

import org.jspecify.annotations.Nullable;

/** Un armazón por etapa: la máquina "crece" durante el ensamblaje. */
public class AssemblerRenderer extends GeoMachineRenderer<WorkerAssemblerBlockEntity> {
    /**
     * Key that carries the assembly stage from the block entity into the render state.
     */
    private static final DataTicket<Integer> STAGE =
        DataTicket.create("allanex_assembly_stage", Integer.class);

    public AssemblerRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx, "worker_assembler");
    }

    @Override
    public void addRenderData(WorkerAssemblerBlockEntity be, @Nullable Void related,
                              BlockEntityRenderState state, float partialTick) {
        super.addRenderData(be, related, state, partialTick);
        ((GeoRenderState) state).addGeckolibData(STAGE, be.stage());
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo info, BoneSnapshots snapshots) {
        super.adjustModelBonesForRender(info, snapshots);
        // Without the ticket this reads 0, which hides the chassis entirely.
        int stage = info.renderState().getOrDefaultGeckolibData(STAGE, 0);
        // Stage over four gives the scale: stage 2 yields 0.5 and stage 4 yields full size, 1.0.
        float s = stage / 4f;
        snapshots.ifPresent("chassis", b -> {
            // En etapa 0 el chasis no existe: ni se pinta.
            b.skipRender(stage == 0);
            // The same factor on all three axes, so the chassis grows without distorting.
            b.setScale(s, s, s);
        });
    }
}
