// Stand-in for the game's falling block (net.minecraft.world.entity.item.FallingBlockEntity).
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A block in flight: it falls and lands as the block again, or drops as an item where it can't. */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.AIR.defaultBlockState();
    private int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityTypes.FALLING_BLOCK, level);
        this.blockState = state;
        setPos(x, y, z);
        setDeltaMovement(0.0, 0.0, 0.0);
        setOldPosAndRot();
    }

    /** Lifts the block at pos into a falling entity (the block is removed) and adds it to the level. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, state);
        // Always leaves air, whereas the game leaves the block's fluid in place and drops the
        // waterlogged flag from the falling state.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(e);
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        if (blockState.isAir()) {
            discard();
            return;
        }
        super.tick();
        time++;
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (level().isClientSide()) return;
        // Landing hurts no entities below, unlike the game's falling anvils and dripstone.
        if (onGround()) {
            BlockPos pos = blockPosition();
            setDeltaMovement(getDeltaMovement().multiply(0.7, -0.5, 0.7));
            discard();
            if (level().getBlockState(pos).canBeReplaced() && level().setBlock(pos, blockState, 3)) return;
            // Drops the item without checking the entity-drops game rule, which the game respects.
            if (level() instanceof ServerLevel sl) spawnAtLocation(sl, new ItemStack(blockState.getBlock()));
        } else if (time > 600 || getY() < level().getMinY()) {
            if (time > 600 && level() instanceof ServerLevel sl) {
                spawnAtLocation(sl, new ItemStack(blockState.getBlock()));
            }
            discard();
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.store("BlockState", BlockState.CODEC, blockState);
        // Only the state and time are saved, while the game also stores DropItem and HurtEntities.
        output.putInt("Time", time);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        blockState = input.read("BlockState", BlockState.CODEC).orElse(Blocks.AIR.defaultBlockState());
        time = input.getIntOr("Time", 0);
    }
}
