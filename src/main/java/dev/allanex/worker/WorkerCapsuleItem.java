/*
 * Moves a worker between the world and an item stack by storing its saved entity data in the
 * stack's ENTITY_DATA component. Capture checks management rights, type and state, unbinds the
 * worker, saves it and discards it; release creates a new entity of the stored type, checks the
 * colony's caps, loads the data, places it and binds it to the colony at that spot. filled builds
 * a capsule around a freshly created worker that is never spawned, and the tooltip shows stored
 * charge as a percentage.
 */
package dev.allanex.worker;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyTiers;
import dev.allanex.registry.AllanexItems;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Holds a captured worker's saved entity data. Sneak-use an empty capsule on a worker to capture
 * it; use a filled capsule on the top face of a block inside a colony you manage to release the
 * worker there, bound to that colony.
 */
public class WorkerCapsuleItem extends Item {
    public WorkerCapsuleItem(Properties props) { super(props); }

    /**
     * The worker exists only to produce default saved data and is discarded without being added to
     * the level; a null from create becomes an IllegalStateException.
     */
    public static ItemStack filled(ServerLevel level, EntityType<? extends WorkerEntity> type) {
        WorkerEntity w = type.create(level, EntitySpawnReason.TRIGGERED);
        if (w == null) throw new IllegalStateException("Cannot create worker " + type);
        ItemStack stack = new ItemStack(AllanexItems.WORKER_CAPSULE.get());
        stack.set(DataComponents.ENTITY_DATA, TypedEntityData.of(type, save(w)));
        w.discard();
        return stack;
    }

    /**
     * Writes the entity without its type id, since the type travels separately in TypedEntityData;
     * save problems are discarded rather than reported.
     */
    private static CompoundTag save(Entity e) {
        TagValueOutput out =
                TagValueOutput.createWithContext(
                        ProblemReporter.DISCARDING, e.registryAccess());
        e.saveWithoutId(out);
        return out.buildResult();
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // PASS leaves the interaction to other handlers when the target is not a worker, the
        // capsule is already filled, or the player is not sneaking.
        if (!(target instanceof WorkerEntity w) || stack.has(DataComponents.ENTITY_DATA) || !player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        // On the client nothing changes; SUCCESS is returned with no side effects.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        Colony c = w.colony();
        // A worker with no colony can be captured by anyone; one in a colony only by a player who
        // may manage it.
        if (c != null && !c.canManage(player.getUUID())) {
            sp.sendOverlayMessage(Component.translatable("message.allanex.capsule.not_yours")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        // The replicator can't be captured.
        if (w.workerType == WorkerType.REPLICATOR) {
            sp.sendOverlayMessage(Component.translatable("message.allanex.capsule.no_capture")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        // Capture only while idle, recharging, failed or returning.
        WorkerEntity.State s = w.state();
        if (s != WorkerEntity.State.IDLE && s != WorkerEntity.State.RECHARGING
                && s != WorkerEntity.State.FAILED && s != WorkerEntity.State.RETURNING) {
            sp.sendOverlayMessage(Component.translatable("message.allanex.capsule.busy")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        w.unbind(); // the released copy joins through bind(); the original's slot must be free
        // The entity's actual type is stored, and useOn recreates the worker from it.
        stack.set(DataComponents.ENTITY_DATA, TypedEntityData.of(w.getType(), save(w)));
        w.discard();
        // Type and position are still readable after discard, so they are logged here.
        Allanex.LOG.info("[worker] {} captured {} at {}",
                player.getName().getString(), w.workerType.id().getPath(),
                w.blockPosition().toShortString());
        return InteractionResult.SUCCESS;
    }

    public InteractionResult useOn(UseOnContext ctx) {
        ItemStack stack = ctx.getItemInHand();
        var data = stack.get(DataComponents.ENTITY_DATA);
        // Only a filled capsule used on a block's top face acts; everything else passes.
        if (data == null || ctx.getClickedFace() != Direction.UP)
            return InteractionResult.PASS;
        if (!(ctx.getLevel() instanceof ServerLevel level) || !(ctx.getPlayer() instanceof ServerPlayer sp))
            return InteractionResult.SUCCESS;
        // The worker appears in the block above the one clicked, and that position decides which
        // colony is checked.
        BlockPos at = ctx.getClickedPos().above();
        Colony c = Colonies.at(level, at);
        if (c == null || !c.canManage(sp.getUUID())) {
            sp.sendOverlayMessage(Component.translatable("message.allanex.capsule.outside")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        // A temporary entity is made first because the cap costs come from its workerType; it
        // enters the level only if the caps allow.
        Entity ghost = data.type().create(level, EntitySpawnReason.TRIGGERED);
        if (!(ghost instanceof WorkerEntity w)) return InteractionResult.FAIL;
        // Refuses when the total cost would exceed the tier cap or this type's count already meets
        // its sub-cap: with cost 8, this type costing 2 and a cap of 10 the release goes ahead,
        // since 10 is not over 10, but with a cap of 9 it fails.
        if (c.workerCost() + w.workerType.capCost() > ColonyTiers.workerCap(c.tier)
                || c.workerCount(w.workerType.id()) >= w.workerType.subCap(c.tier)) {
            sp.sendOverlayMessage(Component.translatable("message.allanex.capsule.cap_full")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        // Data is loaded before snapTo, so the saved position is overwritten by the centre of the
        // target block, with yaw set 180 degrees from the player's so the worker faces them.
        data.loadInto(w);
        w.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, sp.getYRot() + 180f, 0f);
        // The entity is in the level before bind links it to the colony.
        level.addFreshEntity(w);
        w.bind(c);
        w.trigger("unfold");
        w.sound("entity.worker.servo", 0.6f, 1.2f);
        // Clearing the component empties the capsule for reuse instead of consuming the item.
        stack.remove(DataComponents.ENTITY_DATA);
        return InteractionResult.SUCCESS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        var data = stack.get(DataComponents.ENTITY_DATA);
        if (data == null) {
            out.accept(Component.translatable("tooltip.allanex.capsule.empty").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Charge percent is tension * 100 / capacity, truncated: tension 450 with capacity 1000
        // shows 45. A missing tension reads as 0, and Math.max keeps a zero capacity from dividing
        // by zero.
        int tension = data.copyTagWithoutId().getIntOr("tension", 0);
        int cap = WorkerType.of(data.type()).capacity();
        out.accept(Component.translatable("tooltip.allanex.capsule.filled",
                        data.type().getDescription(), tension * 100 / Math.max(1, cap))
                .withStyle(ChatFormatting.GRAY));
    }
}
