package dev.allanex.network;

import dev.allanex.Allanex;
import dev.allanex.storage.MatterBufferBlockEntity;
import dev.allanex.storage.MatterBufferMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Una acción del operario sobre el búfer de materia.
 *
 * Cliente → servidor:
 *  - {@link #EXTRACT}  · saca `item` del búfer al inventario del jugador;
 *    lo que no quepa cae a sus pies.
 *  - {@link #DISSOLVE} · disuelve `item`.
 *  - {@link #AUTO}     · conmuta la disolución automática.
 *
 * Solo se atiende si el jugador tiene abierto el menú de ese búfer.
 */
public record MatterBufferActionPayload(BlockPos pos, int action, ItemStack item) implements CustomPacketPayload {
  /**
   * These are the wire codes for action. Any other value still decodes and falls to the empty
   * default branch.
   */
  public static final int EXTRACT = 0, DISSOLVE = 1, AUTO = 2;

  public static final Type<MatterBufferActionPayload> TYPE = new Type<>(Allanex.id("matter_buffer_action"));
  // El ítem puede viajar vacío (AUTO no lo usa), de ahí el codec OPTIONAL.
  public static final StreamCodec<RegistryFriendlyByteBuf, MatterBufferActionPayload> CODEC = StreamCodec.composite(
      BlockPos.STREAM_CODEC, MatterBufferActionPayload::pos,
      ByteBufCodecs.VAR_INT, MatterBufferActionPayload::action,
      ItemStack.OPTIONAL_STREAM_CODEC, MatterBufferActionPayload::item,
      MatterBufferActionPayload::new);

  public static void handle(MatterBufferActionPayload payload, IPayloadContext ctx) {
    if (!(ctx.player() instanceof ServerPlayer sp)) return;
    if (!(sp.containerMenu instanceof MatterBufferMenu m) || !m.pos.equals(payload.pos)) return;
    // Menu position and block entity type are both checked; on any mismatch the packet is dropped
    // before the action is read.
    if (!(sp.level().getBlockEntity(payload.pos) instanceof MatterBufferBlockEntity b)) return;

    switch (payload.action) {
      case EXTRACT -> {
        // Sin ítem no hay nada que sacar.
        if (payload.item.isEmpty()) return;
        ItemStack out = b.extractStack(ItemResource.of(payload.item));
        sp.getInventory().add(out); // entra lo que quepa; lo que no, al suelo
        // Inventory.add shrinks out by what it stored. Whatever remains is the overflow, dropped
        // half a block above the player's feet.
        if (!out.isEmpty()) {
          Containers.dropItemStack(sp.level(), sp.getX(), sp.getY() + 0.5, sp.getZ(), out);
        }
      }
      case DISSOLVE -> {
        // An empty item is ignored here too.
        if (!payload.item.isEmpty()) b.dissolve(ItemResource.of(payload.item));
      }
      // AUTO ignores item and flips the current flag, so two AUTO packets bring it back to where
      // it started.
      case AUTO -> b.setAutoDissolve(!b.autoDissolve());
      default -> { }
    }
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
