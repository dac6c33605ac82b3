/*
 * Provides two server-to-client pairs that reuse the plugin's Lines payload and its codec. NetData
 * finds the catch net's multiblock center, reads its output mode and sends one translated line
 * with progress -1. NetView prints those lines. EntityData packs the rows and fill of any entity
 * implementing JadeInfo, and EntityView draws a bar when the fill is non-negative, then the rows.
 */
package dev.allanex.integration.jade;

import dev.allanex.Allanex;
import dev.allanex.logistics.CatchNetBlock;
import dev.allanex.registry.JadeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.nikdo53.tinymultiblocklib.block.IMultiBlock;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.StreamServerDataProvider;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.ui.BoxStyle;
import snownee.jade.api.ui.JadeUI;
import snownee.jade.api.view.ProgressView;

/**
 * Jade rows for the catch net's output mode and for the logistics entities
 * that carry their own {@link JadeInfo}.
 */
public final class LogisticsJade {
    private LogisticsJade() {}

    public enum NetData implements StreamServerDataProvider<BlockAccessor, AllanexJadePlugin.Lines> {
        INSTANCE;

        @Override
        public AllanexJadePlugin.Lines streamData(BlockAccessor accessor) {
            // This provider is registered for SimpleMultiBlockEntity, so blocks other than the
            // catch net are filtered out here.
            if (!(accessor.getBlock() instanceof CatchNetBlock)) return null;
            // The mode is read at the multiblock center, so every part of one net reports the same
            // output.
            CatchNetBlock.Output out = CatchNetBlock.output(accessor.getLevel(),
                    IMultiBlock.getCenter(
                            accessor.getLevel(), accessor.getPosition()));
            // The enum constant name is lowercased into the key suffix, e.g. FOO becomes
            // jade.allanex.catch_net.foo. Under the Lines convention, -1 means no fill.
            return new AllanexJadePlugin.Lines(List.of(
                    Component.translatable("jade.allanex.catch_net",
                            Component.translatable("jade.allanex.catch_net."
                                    + out.name().toLowerCase(Locale.ROOT)))), -1f);
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, AllanexJadePlugin.Lines> streamCodec() {
            return AllanexJadePlugin.Lines.CODEC;
        }

        @Override
        public Identifier getUid() {
            return Allanex.id("catch_net_data");
        }
    }

    public enum NetView implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            // Only the text rows are added; this view draws no progress bar.
            NetData.INSTANCE.decodeFromData(accessor).ifPresent(l ->
                    l.lines().forEach(tooltip::add));
        }

        @Override
        public Identifier getUid() {
            return Allanex.id("catch_net");
        }
    }

    public enum EntityData implements StreamServerDataProvider<EntityAccessor, AllanexJadePlugin.Lines> {
        INSTANCE;

        @Override
        public AllanexJadePlugin.Lines streamData(EntityAccessor accessor) {
            // Entities without JadeInfo get null, so EntityView adds nothing for them.
            if (accessor.getEntity() instanceof JadeInfo info) {
                List<Component> out = new ArrayList<>();
                info.jadeLines(out);
                return new AllanexJadePlugin.Lines(out, info.jadeProgress());
            }
            return null;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, AllanexJadePlugin.Lines> streamCodec() {
            return AllanexJadePlugin.Lines.CODEC;
        }

        @Override
        public Identifier getUid() {
            return Allanex.id("logistics_entity_data");
        }
    }

    public enum EntityView implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            EntityData.INSTANCE.decodeFromData(accessor).ifPresent(l -> {
                // Same rule as the block View: a negative fill skips the bar, and the fill is
                // capped at 1 before the rows.
                if (l.progress() >= 0) {
                    tooltip.add(JadeUI.progress(new ProgressView(
                            ProgressView.Part.of(Math.min(1f, l.progress())), null,
                            JadeUI.progressStyle(), BoxStyle.nestedBox())));
                }
                l.lines().forEach(tooltip::add);
            });
        }

        @Override
        public Identifier getUid() {
            return Allanex.id("logistics_entity");
        }
    }
}
