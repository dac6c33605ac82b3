package dev.allanex.equipment;

import com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.EventTrigger;
import dev.allanex.storage.MatterBank;
import dev.allanex.storage.MatterBufferBlockEntity;
import dev.allanex.storage.MatterValues;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

/** Links a multitool to a matter buffer: drops of blocks it breaks fill the tool's cache, which streams back to the buffer. */
public final class MatterLink {
    private MatterLink() {}

    /**
     * Caps the cache value that absorb may fill the tool with.
     */
    public static final int MAX_CACHE = 4_096;
    /** FE per item absorbed. */
    public static final int FE_PER_ITEM = 20;
    /** One particle pip every FLOW_PERIOD ticks trims up to FLOW_PER_PERIOD units: 64 units/s. */
    public static final int FLOW_PERIOD = 5;
    /**
     * At 20 ticks per second: 20 / 5 × 16 = 64 units per second.
     */
    public static final int FLOW_PER_PERIOD = 16;
    /** The stream's single color. */
    public static final int STREAM_COLOR = 0xFF9FB4C8;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(MatterLink::onDrops);
    }

    public static int cache(ItemStack stack) {
        return stack.getOrDefault(AllanexComponents.MATTER_CACHE.get(), 0);
    }

    /** Sneak-using a matter buffer links the tool to its bank; anything else passes. */
    public static InteractionResult tryLink(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        if (player == null || !ctx.isSecondaryUseActive()
                || !ctx.getLevel().getBlockState(ctx.getClickedPos()).is(AllanexBlocks.MATTER_BUFFER.get())) {
            // PASS lets normal use of the block or tool go on.
            return InteractionResult.PASS;
        }
        if (ctx.getLevel() instanceof ServerLevel sl) {
            // A null result means no formed buffer, and the link is left unchanged.
            MatterBufferBlockEntity buffer = MatterBank.nearest(sl, ctx.getClickedPos(), 2);
            if (buffer == null) {
                player.sendOverlayMessage(Component.translatable("message.allanex.matter_link.unformed"));
                return InteractionResult.FAIL;
            }
            BlockPos center = buffer.getBlockPos();
            // Stores the buffer's own position, which can differ from the clicked block.
            ctx.getItemInHand().set(AllanexComponents.MATTER_LINK.get(), GlobalPos.of(sl.dimension(), center));
            player.sendOverlayMessage(Component.translatable("message.allanex.matter_link",
                    center.getX(), center.getY(), center.getZ()));
        }
        return InteractionResult.SUCCESS;
    }

    /** Lets a multitool held in the breaker's main hand absorb the broken block's drops; fully absorbed drops are removed. */
    private static void onDrops(BlockDropsEvent e) {
        if (!(e.getBreaker() instanceof Player p)) {
            return;
        }
        ItemStack tool = p.getMainHandItem();
        // The tool that broke the block must be the same item as the multitool in the main hand.
        if (!(tool.getItem() instanceof NaniteMultitoolItem) || !e.getTool().is(tool.getItem())) {
            return;
        }
        absorb(e.getLevel(), p, tool, e.getDrops().stream().map(ItemEntity::getItem).toList());
        // absorb shrinks the stacks in place; any drop left empty is removed so it does not spawn.
        e.getDrops().removeIf(ie -> ie.getItem().isEmpty());
    }

    /** Absorbs accepted drops into the cache as far as cache room and charge allow; absorbed stacks shrink. */
    public static void absorb(ServerLevel level, Player player, ItemStack tool, List<ItemStack> drops) {
        GlobalPos link = tool.get(AllanexComponents.MATTER_LINK.get());
        if (link == null) {
            return;
        }
        int tier = domainTier(level, link);
        int cache = cache(tool);
        // Captured before absorbing, so the trigger fires only on the step from not full to full.
        boolean wasFull = cache >= MAX_CACHE;
        for (ItemStack s : drops) {
            if (s.isEmpty() || !MatterValues.accepted(s, tier)) {
                continue;
            }
            long value = MatterValues.of(s, tier);
            // A costly item that no longer fits is skipped, but cheaper items later in the list
            // may still fit.
            if (value <= 0 || value > MAX_CACHE - cache) {
                continue; // worthless, or a single item no longer fits
            }
            // n is limited by the stack count, the cache room and the charge. For example: cache
            // 4,000, value 10, charge 500, count 64. Then n = min(64, 96 / 10 = 9, 500 / 20 = 25)
            // = 9. The cache becomes 4,090 and 180 FE are spent.
            int n = (int) Math.min(s.getCount(), Math.min(
                    (MAX_CACHE - cache) / value, PoweredItem.energy(tool) / FE_PER_ITEM));
            if (n <= 0) {
                continue;
            }
            cache += n * value;
            PoweredItem.setEnergy(tool, PoweredItem.energy(tool) - n * FE_PER_ITEM);
            s.shrink(n);
        }
        tool.set(AllanexComponents.MATTER_CACHE.get(), cache);
        if (!wasFull && cache >= MAX_CACHE && player instanceof ServerPlayer sp) {
            EventTrigger.EQUIPMENT.get().fire(sp, "matter_cache_full");
        }
    }

    /** Server-side: every FLOW_PERIOD ticks, moves a small batch from the cache into the linked buffer when in range. */
    public static void flow(ServerLevel level, Entity holder, ItemStack tool) {
        int cache = cache(tool);
        GlobalPos link = tool.get(AllanexComponents.MATTER_LINK.get());
        if (cache <= 0 || link == null || !link.dimension().equals(level.dimension())
                || level.getGameTime() % FLOW_PERIOD != 0) {
            return;
        }
        BlockPos pos = link.pos();
        Vec3 target = Vec3.atCenterOf(pos);
        Vec3 from = holder.position().add(0, holder.getBbHeight() * 0.6, 0);
        // Checking isLoaded before getBlockEntity keeps the stream from reaching into an unloaded
        // chunk.
        if (from.distanceTo(target) > AllanexConfig.TOOLS_MATTER_STREAM_RANGE.get()
                || !level.isLoaded(pos)
                || !(level.getBlockEntity(pos) instanceof MatterBufferBlockEntity buffer)) {
            return;
        }
        long moved = buffer.addFree(Math.min(cache, FLOW_PER_PERIOD));
        if (moved <= 0) {
            return;
        }
        // Only the amount the buffer actually accepted is taken from the cache.
        tool.set(AllanexComponents.MATTER_CACHE.get(), cache - (int) moved);
        stream(level, from, target);
    }

    /** Draws a line of glow particles from the holder to the buffer, shifted by a cycling phase. */
    private static void stream(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        // About one pip per 0.75 blocks, with at least 2. A 6-block gap gives 8 pips.
        int n = Math.max(2, (int) Math.ceil(d.length() / 0.75));
        // flow runs only on multiples of FLOW_PERIOD, so the offset steps through 0, 1/3 and 2/3
        // on each call.
        double phase = (level.getGameTime() / FLOW_PERIOD % 3) / 3.0;
        GlowParticleOptions opt = GlowParticleOptions.of(STREAM_COLOR).size(0.15f).age(20);
        for (int i = 0; i < n; i++) {
            // The clamp keeps the last pip from landing past the buffer.
            Vec3 p = from.add(d.scale(Math.min(1.0, (i + phase) / n)));
            level.sendParticles(opt, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0);
        }
    }

    public static void tooltip(ItemStack stack, Consumer<Component> out) {
        GlobalPos link = stack.get(AllanexComponents.MATTER_LINK.get());
        if (link == null) {
            out.accept(Component.translatable("tooltip.allanex.matter_unlinked").withColor(0x9FB4C8));
            return;
        }
        out.accept(Component.translatable("tooltip.allanex.matter_link",
                link.pos().getX(), link.pos().getY(), link.pos().getZ(),
                link.dimension().identifier().toString()).withColor(0x9FB4C8));
        out.accept(Component.translatable("tooltip.allanex.matter_cache",
                cache(stack), MAX_CACHE).withColor(0x9FB4C8));
    }

    /** Tier of the colony at the linked buffer, at least 5; falls back to 5 when there is none. */
    private static int domainTier(ServerLevel level, GlobalPos link) {
        // The colony lookup uses the linked dimension, which can differ from the holder's level.
        ServerLevel at = level.getServer().getLevel(link.dimension());
        Colony c = at == null ? null : Colonies.at(at, link.pos());
        return c == null ? 5 : Math.max(5, c.tier);
    }
}
