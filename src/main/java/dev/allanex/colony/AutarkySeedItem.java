/*
 * Lets a player throw a filled Autarky Seed. On use it checks for the seed contents component, and
 * on the server spawns a projectile holding a one-item copy of the stack, plays a throw sound and
 * removes one item from the hand. The tooltip reads the same component to summarise what the seed
 * carries. A seed without contents fails to throw and reports this in both the overlay and the
 * tooltip.
 */
package dev.allanex.colony;

import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexSounds;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** The colony form of the Autarky Seed: an item that throws a {@link ThrownAutarkySeed}
 *  carrying its contents. */
public class AutarkySeedItem extends Item {

    public AutarkySeedItem(Properties props) { super(props); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A stack without the contents component cannot be thrown. The overlay message is sent
        // only through the server-side player, so the client side just returns FAIL.
        if (!stack.has(AllanexComponents.SEED_CONTENTS.get())) {
            if (player instanceof ServerPlayer sp)
                sp.sendOverlayMessage(Component.translatable("message.allanex.seed.empty"));
            return InteractionResult.FAIL;
        }
        // The projectile is created only on the server level. The client side falls through to
        // SUCCESS without spawning anything.
        if (level instanceof ServerLevel sl) {
            // The copy is made before the stack is consumed, so the projectile keeps a single item
            // with its contents component even when the held stack runs out.
            ThrownAutarkySeed seed = new ThrownAutarkySeed(sl, player, stack.copyWithCount(1));
            seed.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, ThrownAutarkySeed.VELOCITY, 1.0F);
            sl.addFreshEntity(seed);
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    AllanexSounds.of("seed_throw"), SoundSource.PLAYERS, 1.0F, 1.0F);
            stack.consume(1, player);
        }
        return InteractionResult.SUCCESS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        SeedContents s = stack.get(AllanexComponents.SEED_CONTENTS.get());
        // A missing component means an empty seed, which gets only the grey empty line.
        if (s == null) {
            out.accept(Component.translatable("tooltip.allanex.autarky_seed.empty")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Lists the entry count, the X/Y/Z size and the block count from the stored contents.
        out.accept(Component.translatable("tooltip.allanex.autarky_seed.contents",
                s.entries().size(), s.size().getX(), s.size().getY(), s.size().getZ(), s.blocks())
                .withStyle(ChatFormatting.AQUA));
        // The second line gives the number of workers and the stored charge.
        out.accept(Component.translatable("tooltip.allanex.autarky_seed.crew", s.workers().size(), s.charge())
                .withStyle(ChatFormatting.GRAY));
    }
}
