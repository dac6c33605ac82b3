/*
 * Reports whether a bastion is protected. On the server, the bastion's position is looked up to
 * find a protecting colony, and that colony's stored grid energy is read; only these two values
 * are sent. The client renders a gold protected line with the energy shortened by shortFe, or a
 * gray unprotected line.
 */
package dev.allanex.integration.jade;

import dev.allanex.Allanex;
import dev.allanex.colony.Colony;
import dev.allanex.energy.DomainPowerIndex;
import dev.allanex.equipment.BastionBlock;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.StreamServerDataProvider;
import snownee.jade.api.config.IPluginConfig;

/**
 * Bastion readout: protected/unprotected plus the protecting colony's
 * stored grid energy.
 */
public final class EquipmentProvider {
    private EquipmentProvider() {}

    public record Bastion(boolean powered, long gridFe) {
        static final StreamCodec<RegistryFriendlyByteBuf, Bastion> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Bastion::powered,
                ByteBufCodecs.VAR_LONG, Bastion::gridFe,
                Bastion::new);
    }

    public enum Data implements StreamServerDataProvider<BlockAccessor, Bastion> {
        INSTANCE;

        @Override
        public Bastion streamData(BlockAccessor accessor) {
            // Off a ServerLevel, or when the state is not a bastion, the answer is null and
            // nothing renders.
            if (!(accessor.getLevel() instanceof ServerLevel sl)
                    || !BastionBlock.bastion(accessor.getBlockState())) return null;
            Colony c = BastionBlock.protector(sl, accessor.getPosition());
            // With no protecting colony the reply is unprotected with 0 energy, and the client
            // never shows that 0.
            return c == null ? new Bastion(false, 0)
                    : new Bastion(true, DomainPowerIndex.gridStored(sl, c));
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, Bastion> streamCodec() {
            return Bastion.CODEC;
        }

        @Override
        public Identifier getUid() {
            return Allanex.id("bastion_data");
        }
    }

    public enum View implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            Data.INSTANCE.decodeFromData(accessor).ifPresent(b ->
                    tooltip.add(b.powered()
                            ? Component.translatable("jade.allanex.bastion.protected",
                                    EquipmentProvider.shortFe(b.gridFe()))
                                    .withStyle(ChatFormatting.GOLD)
                            : Component.translatable("jade.allanex.bastion.unprotected")
                                    .withStyle(ChatFormatting.GRAY)));
        }

        @Override
        public Identifier getUid() {
            return Allanex.id("bastion");
        }
    }

    /**
     * Picks the largest matching unit and keeps one decimal with a ROOT dot. For example,
     * 1_500_000 gives "1.5M", 1_000 gives "1.0k" and 999 gives "999". Thresholds are checked on
     * the raw value, so 999_999 gives "1000.0k".
     */
    public static String shortFe(long fe) {
        if (fe >= 1_000_000_000) return String.format(Locale.ROOT, "%.1fG", fe / 1_000_000_000d);
        if (fe >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", fe / 1_000_000d);
        if (fe >= 1_000) return String.format(Locale.ROOT, "%.1fk", fe / 1_000d);
        return Long.toString(fe);
    }
}
