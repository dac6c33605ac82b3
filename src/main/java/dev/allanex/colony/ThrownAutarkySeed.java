/*
 * A thrown seed projectile that tries to turn its impact point into an outpost. On a server-side
 * hit it picks a block position and passes it, with the saved thrower UUID and facing, to
 * SeedLanding.land. A non-null result is treated as a translation key naming the failure: the seed
 * drops back as an item and the thrower, if online, gets a red message. The thrower and facing are
 * written to and read from the entity's save data, so a reloaded projectile keeps them.
 */
package dev.allanex.colony;

import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

/**
 * A thrown autarky seed. On impact it tries to land an outpost where it hit;
 * if that fails, the seed drops back as an item and the thrower is told why.
 */
public class ThrownAutarkySeed extends ThrowableItemProjectile {
    public static final float VELOCITY = 1.5f;

    /**
     * Null when built through the type-only constructor or loaded without a stored UUID; onHit
     * then fails with the no_colony key.
     */
    private @Nullable UUID thrower;
    /**
     * Set from the owner's horizontal direction at throw time; NORTH otherwise.
     */
    private Direction facing = Direction.NORTH;

    public ThrownAutarkySeed(EntityType<? extends ThrownAutarkySeed> type, Level level) {
        super(type, level);
    }

    public ThrownAutarkySeed(Level level, LivingEntity owner, ItemStack seed) {
        super(AllanexEntities.THROWN_AUTARKY_SEED.get(), owner, level, seed);
        this.thrower = owner.getUUID();
        this.facing = owner.getDirection();
    }

    public @Nullable UUID thrower() { return thrower; }
    public Direction facing() { return facing; }

    @Override
    protected Item getDefaultItem() {
        return AllanexItems.AUTARKY_SEED.get();
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // Client copies and an already-removed projectile do nothing, so one seed cannot be landed
        // twice.
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        // A block hit uses the struck block; any other hit uses the block containing the hit
        // point.
        BlockPos at = hit instanceof BlockHitResult bhr
                && hit.getType() == HitResult.Type.BLOCK
                ? bhr.getBlockPos() : BlockPos.containing(hit.getLocation());
        // Landing and the fallback drop both work on this copy, not the projectile's own stack.
        ItemStack stack = getItem().copy();
        String why = thrower == null
                ? "message.allanex.outpost.no_colony"
                : SeedLanding.land(level, stack, thrower, facing, at);
        if (why != null) {
            // Landing failed: the seed drops back at the hit point with a pickup delay.
            var drop = new ItemEntity(level, hit.getLocation().x, hit.getLocation().y + 0.25, hit.getLocation().z, stack);
            drop.setDefaultPickUpDelay();
            level.addFreshEntity(drop);
            // A thrower who is offline gets no message, but the item still drops.
            ServerPlayer player = thrower == null ? null : level.getServer().getPlayerList().getPlayer(thrower);
            if (player != null) {
                player.sendSystemMessage(Component.translatable("message.allanex.seed.failed", Component.translatable(why))
                        .withStyle(ChatFormatting.RED));
            }
        }
        // The projectile is removed on every server-side hit, whether landing worked or not.
        discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (thrower != null) output.store("thrower", UUIDUtil.CODEC, thrower);
        output.putString("facing", facing.getSerializedName());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        thrower = input.read("thrower", UUIDUtil.CODEC).orElse(null);
        Direction dir = Direction.byName(input.getStringOr("facing", "north"));
        // Unknown or vertical names fall back to NORTH, keeping facing horizontal like a freshly
        // thrown seed.
        facing = dir != null && !dir.getAxis().isVertical() ? dir : Direction.NORTH;
    }
}
