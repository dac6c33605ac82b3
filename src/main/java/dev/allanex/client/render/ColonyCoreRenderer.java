/*
 * A GeckoLib block-entity renderer for the colony core that copies the colony tier into the render
 * state and then hides model bones the tier has not reached. Tier parts and their children are
 * hidden when the digit in their bone name exceeds the tier. Only one orb bone stays visible,
 * picked from the highest threshold reached.
 */
package dev.allanex.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import dev.allanex.colony.ColonyCoreBlockEntity;

import java.util.List;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

import org.jspecify.annotations.Nullable;

/** Mostra le parti tier_X del modello in base al tier della colonia. */
public class ColonyCoreRenderer extends GeoMachineRenderer<ColonyCoreBlockEntity> {
    private static final DataTicket<Integer> TIER = DataTicket.create("allanex_colony_tier", Integer.class);
    /**
     * The character at index 5 of each name is its tier digit, so "tier_3_ring" belongs to tier 3.
     */
    private static final List<String> PARTS = List.of("tier_2", "tier_3", "tier_3_ring", "tier_4", "tier_5", "tier_6");
    private static final List<String> ORBS = List.of("tier_3_orb", "tier_5_orb", "tier_6_orb");

    public ColonyCoreRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx, "colony_core", 1.0);
    }

    @Override
    public void addRenderData(ColonyCoreBlockEntity be, @Nullable Void related, BlockEntityRenderState state,
                              float partialTick) {
        super.addRenderData(be, related, state, partialTick);
        ((GeoRenderState) state).addGeckolibData(TIER, be.tier());
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo info, BoneSnapshots snapshots) {
        super.adjustModelBonesForRender(info, snapshots);
        // Falls back to tier 1 when no tier was stored, which hides every part.
        int tier = info.renderState().getOrDefaultGeckolibData(TIER, 1);
        for (String part : PARTS) {
            // At tier 3 the bones tier_2, tier_3 and tier_3_ring show, while tiers 4 to 6 are
            // hidden together with their children.
            boolean hidden = (part.charAt(5) - '0') > tier;
            snapshots.ifPresent(part, b -> b.skipRender(hidden).skipChildrenRender(hidden));
        }
        // si vede solo l'orb del tier più alto raggiunto (6, 5, 3), altrimenti core_orb
        int orb = tier >= 6 ? 6 : tier == 5 ? 5 : tier >= 3 ? 3 : 1;
        snapshots.ifPresent("core_orb", b -> b.skipRender(orb > 1));
        for (String name : ORBS) {
            boolean hidden = (name.charAt(5) - '0') != orb;
            snapshots.ifPresent(name, b -> b.skipRender(hidden));
        }
    }
}
