// Stand-in for the game's AI-driven mob (net.minecraft.world.entity.Mob).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * A mob: its brain ticks, then its navigation, move, look and jump controls steer it. It can be
 * told to have no AI, to persist, and can be led on a leash.
 */
public abstract class Mob extends LivingEntity {
    /**
     * Gives a mob its controls, navigation, target, no-AI and persistence flags and a leash, and
     * on each server tick runs navigation, then the brain, then the move, look and jump controls.
     */
    private static final double LEASH_ELASTIC_DIST = 6.0;
    private static final double LEASH_BREAK_DIST = 12.0;

    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private @Nullable LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private @Nullable Entity leashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public @Nullable LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    /**
     * This is fixed at false here, whereas the game's Mob answers whether the mob is a passenger.
     */
    public boolean requiresCustomPersistence() {
        return false;
    }

    public boolean removeWhenFarAway(double distance) {
        return true;
    }

    public void setBaby(boolean baby) {
    }

    public boolean isBaby() {
        return false;
    }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setYya(float yya) {
        this.yya = yya;
    }

    // -- leash ------------------------------------------------------------------------------

    public @Nullable Entity getLeashHolder() {
        return leashHolder;
    }

    /**
     * The broadcast flag is ignored here, whereas the game sends the new leash link to clients
     * when it is true.
     */
    public void setLeashedTo(Entity holder, boolean broadcast) {
        this.leashHolder = holder;
    }

    /** Lets go of the leash without dropping a lead. */
    public void removeLeash() {
        leashHolder = null;
    }

    /** Lets go of the leash and drops the lead. */
    public void dropLeash() {
        removeLeash();
        if (level() instanceof ServerLevel sl) spawnAtLocation(sl, new ItemStack(Items.LEAD));
    }

    /** Keeps a leashed mob near its holder: pulled beyond 6 blocks, the lead snaps beyond 12. */
    protected void tickLeash() {
        if (leashHolder == null) return;
        if (!leashHolder.isAlive() || leashHolder.level() != level()) {
            dropLeash();
            return;
        }
        double d = distanceTo(leashHolder);
        if (d > LEASH_BREAK_DIST) {
            dropLeash();
        } else if (d > LEASH_ELASTIC_DIST) {
            Vec3 pull = leashHolder.position().subtract(position()).normalize().scale((d - LEASH_ELASTIC_DIST) * 0.1);
            addDeltaMovement(new Vec3(pull.x, 0.0, pull.z));
        }
    }

    // -- interaction and combat ---------------------------------------------------------------

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** A melee hit with the mob's attack damage. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Unlike the game, no attack knockback is applied and no enchantment modifies the damage.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = damageSources().mobAttack(this);
        boolean hurt = target.hurtServer(level, source, damage);
        ItemStack weapon = getMainHandItem();
        if (hurt && target instanceof LivingEntity le && !weapon.isEmpty()) {
            weapon.postHurtEnemy(le, this);
        }
        return hurt;
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    // -- ticking ----------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) tickLeash();
    }

    @Override
    public boolean isEffectiveAi() {
        return super.isEffectiveAi() && !noAi;
    }

    @Override
    protected boolean isImmobile() {
        return super.isImmobile() || noAi;
    }

    /**
     * Navigation, then the brain, then the controls: a behaviour that steers the move control
     * itself (a worker's stuck hop) is not overridden by the path this tick.
     */
    @Override
    protected void serverAiStep() {
        // The game's Mob also runs its goal and target selectors and leaves brain ticking to each
        // subclass, but this stub ticks the brain itself for every mob.
        ServerLevel level = (ServerLevel) level();
        navigation.tick();
        tickBrain(level);
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBrain(ServerLevel level) {
        ((net.minecraft.world.entity.ai.Brain) getBrain()).tick(level, this);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only these two flags are saved, whereas the game also stores equipment, drop chances,
        // loot pickup and more.
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) output.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
    }
}
