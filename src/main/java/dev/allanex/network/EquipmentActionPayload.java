package dev.allanex.network;

import dev.allanex.Allanex;
import dev.allanex.equipment.AegisMultitoolItem;
import dev.allanex.equipment.ModalItem;
import dev.allanex.equipment.SuitItem;
import dev.allanex.equipment.ToolMode;
import dev.allanex.registry.AllanexComponents;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 * Una acción sobre el equipo del jugador: ciclar el modo de la herramienta
 * en la mano, conmutar el traje o ciclar el encantamiento del multitool.
 *
 * Cliente → servidor. El servidor la aplica sobre lo que el jugador lleva.
 */
public record EquipmentActionPayload(byte action) implements CustomPacketPayload {
  /**
   * The id under which this payload is registered and looked up on both sides.
   */
  public static final Type<EquipmentActionPayload> TYPE =
      new Type<>(Allanex.id("equipment_action"));
  /**
   * The action travels as a single byte. Any byte value decodes, and unknown ones fall to the
   * default branch in apply.
   */
  public static final StreamCodec<ByteBuf, EquipmentActionPayload> CODEC =
      ByteBufCodecs.BYTE.map(EquipmentActionPayload::new, p -> p.action);

  public static void handle(EquipmentActionPayload payload, IPayloadContext ctx) {
    // Only a server player is acted on; for any other player the packet does nothing.
    if (ctx.player() instanceof ServerPlayer player) {
      apply(player, payload.action);
    }
  }

  /** Aplica la acción, muestra el resultado en la barra del jugador y lo
   *  devuelve; null si la acción es desconocida. */
  public static @Nullable Component apply(ServerPlayer player, byte action) {
    // Any byte other than MODE, SUIT or ENCHANT gives null, so nothing is shown and null is
    // returned.
    Component msg = switch (action) {
      case MODE -> mode(player.getMainHandItem());
      case SUIT -> {
        // toggle gives a three-way answer: null when there is no suit, true when it is now on,
        // false when it is off.
        var on = SuitItem.toggle(player);
        yield Component.translatable(on == null ? "message.allanex.suit.none"
            : on ? "message.allanex.suit.on" : "message.allanex.suit.off");
      }
      case ENCHANT -> enchant(player);
      default -> null;
    };
    if (msg != null) player.sendOverlayMessage(msg);
    return msg;
  }

  private static Component mode(ItemStack held) {
    ToolMode mode = held.get(AllanexComponents.TOOL_MODE.get());
    // The stack must both carry a TOOL_MODE component and be a ModalItem; otherwise it is left
    // untouched.
    if (mode == null || !(held.getItem() instanceof ModalItem modal)) {
      return Component.translatable("message.allanex.mode.none");
    }
    var next = modal.next(mode);
    // The next mode is written back onto the held stack itself, so the change stays on the item.
    held.set(AllanexComponents.TOOL_MODE.get(), next);
    return Component.translatable("message.allanex.mode", Component.translatable(next.key()));
  }

  /** Solo el multitool cicla encantamientos. */
  private static Component enchant(ServerPlayer player) {
    ItemStack held = player.getMainHandItem();
    if (!(held.getItem() instanceof AegisMultitoolItem)) {
      return Component.translatable("message.allanex.enchant.none");
    }
    var next = AegisMultitoolItem
        .cycleEnchant(held, player.level().registryAccess());
    return Component.translatable("message.allanex.enchant",
        Component.translatable(next.key()));
  }

  /**
   * These are the wire codes for the action byte; clients and server must agree on them.
   */
  public static final byte MODE = 0;
  public static final byte SUIT = 1;
  public static final byte ENCHANT = 2;

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
