/*
 * A charged multitool whose right-click first offers the click to a matter link and then reshapes
 * the clicked block through the block-transformer registry. It passes its capacity, input and
 * per-block cost to the powered base, which drains energy as blocks are mined. Shearing and fire
 * dousing work only while the stack holds energy. Each inventory tick hands the stack to the
 * matter link's flow step, and the tooltip adds link details after the energy line. On the client,
 * a dedicated renderer swaps the visible head bones to match the stack's tool mode.
 */
package dev.allanex.equipment;

import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedItemGeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexComponents;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.BlockTransformer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.BlockTransformers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

import org.jspecify.annotations.Nullable;

public class NaniteMultitoolItem extends PoweredGeoItem implements ModalItem {
    public static final int CAPACITY = 10_000_000;
    public static final int INPUT = 20_000;
    public static final int BLOCK_COST = 100;

    // mining speed multiplier while in area mode
    public static final float AREA_SPEED = 0.5F;

    // bone names of the model's heads: the single-block heads and the area head
    private static final List<String> SINGLE_HEADS = List.of("head_pick", "head_axe", "head_shovel");
    private static final String AREA_HEAD = "head_area";

    public NaniteMultitoolItem(Item.Properties props) {
        // The model name and work name build the animation ids in the base class, giving
        // "animation.nanite_multitool.idle" for the loop and "animation.nanite_multitool.use" for
        // the trigger.
        super(props, CAPACITY, INPUT, BLOCK_COST, "nanite_multitool", "use");
    }

    @Override
    public List<ToolMode> modes() {
        return List.of(ToolMode.SINGLE, ToolMode.AREA3);
    }

    @Override
    public float areaSpeed(ToolMode mode) {
        // SINGLE keeps full speed and any other mode, here AREA3, mines at 0.5.
        return mode == ToolMode.SINGLE ? 1.0F : AREA_SPEED;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // a matter link takes the click first; otherwise a powered tool transforms the block
        InteractionResult link = MatterLink.tryLink(ctx);
        // Any result other than PASS from the link ends the click, so a linking click never also
        // transforms the block.
        if (link != InteractionResult.PASS) return link;
        // An empty stack returns PASS, leaving the click to the next handler.
        if (energy(ctx.getItemInHand()) <= 0) return InteractionResult.PASS;
        return transformBlocks(ctx);
    }

    // plain right-click converts the block like an axe or shovel, shift right-click hoes it
    public static InteractionResult transformBlocks(UseOnContext ctx) {
        // lookupOrThrow throws if the registry is absent from the level's registry access.
        HolderLookup.RegistryLookup<BlockTransformer> transformers = ctx.getLevel().registryAccess()
                .lookupOrThrow(Registries.BLOCK_TRANSFORMER);
        if (ctx.isSecondaryUseActive()) {
            // Sneaking tries only the hoe transformer, with no fallback to axe or shovel.
            return transform(ctx, transformers, BlockTransformers.HOE);
        }
        // The shovel is tried only when the axe returns PASS, so a block the axe can change never
        // reaches the shovel.
        InteractionResult axe = transform(ctx, transformers, BlockTransformers.AXE);
        return axe != InteractionResult.PASS
                ? axe
                : transform(ctx, transformers, BlockTransformers.SHOVEL);
    }

    private static InteractionResult transform(
            UseOnContext ctx,
            HolderLookup.RegistryLookup<BlockTransformer> transformers,
            ResourceKey<BlockTransformer> key) {
        // getOrThrow throws for an unregistered key; the holder itself is passed on together with
        // the context.
        Holder.Reference<BlockTransformer> holder = transformers.getOrThrow(key);
        return holder.value().transformBlock(ctx, holder);
    }

    @Override
    public boolean canPerformAction(ItemInstance stack, ItemAbility ability) {
        // shears actions and dousing fires, only while powered
        return stack.getOrDefault(AllanexComponents.ENERGY.get(), 0) > 0
                && (ItemAbilities.DEFAULT_SHEARS_ACTIONS.contains(ability) || ability == ItemAbilities.SHOVEL_DOUSE);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        MatterLink.flow(level, entity, stack);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // changes to the same item's data do not replay the equip animation
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        // The base energy line comes first, so matter link lines follow it.
        super.appendHoverText(stack, ctx, display, out, flag);
        MatterLink.tooltip(stack, out);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // Replaces the base class's plain renderer; the renderer is built on first request and
        // then reused by this provider.
        consumer.accept(new GeoRenderProvider() {
            private GeoItemRenderer<NaniteMultitoolItem> renderer;

            @Override
            public GeoItemRenderer<?> getGeoItemRenderer() {
                if (renderer == null) renderer = new HeadRenderer();
                return renderer;
            }
        });
    }

    // shows the single-block heads or the area head depending on the tool mode; bones missing
    // from the model are left alone
    private static final class HeadRenderer extends GeoItemRenderer<NaniteMultitoolItem> {
        /**
         * Carries the mode from addRenderData to adjustModelBonesForRender within the same render
         * state.
         */
        private final DataTicket<Boolean> area = DataTicket.create("allanex_multitool_area", Boolean.class);

        HeadRenderer() {
            super(new DefaultedItemGeoModel(Allanex.id("nanite_multitool"))
                    .withAltTexture(Allanex.id("nanite_multitool_geo")));
        }

        @Override
        public void addRenderData(NaniteMultitoolItem item, RenderData related, GeoRenderState state,
                                  float partialTick) {
            super.addRenderData(item, related, state, partialTick);
            // True only for AREA3; a stack without a TOOL_MODE component compares as null and
            // shows the single heads.
            state.addGeckolibData(area, related.itemStack().get(AllanexComponents.TOOL_MODE.get()) == ToolMode.AREA3);
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> info, BoneSnapshots snapshots) {
            super.adjustModelBonesForRender(info, snapshots);
            // Defaults to false when the flag was never set, which shows the single heads.
            boolean wide = info.renderState().getOrDefaultGeckolibData(area, false);
            for (String head : SINGLE_HEADS) {
                snapshots.ifPresent(head, bone -> bone.skipRender(wide));
            }
            // The area head shows exactly when the single heads are hidden.
            snapshots.ifPresent(AREA_HEAD, bone -> bone.skipRender(!wide));
        }
    }
}
