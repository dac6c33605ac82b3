// Stand-in for the game's living entity (net.minecraft.world.entity.LivingEntity).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import org.jspecify.annotations.Nullable;

/**
 * A living entity: health and damage (through LivingIncomingDamageEvent, armour and invulnerable
 * time), death (LivingDeathEvent, drops), attributes, effects, equipment with its attribute
 * modifiers, and the physics of walking, falling and jumping.
 */
public abstract class LivingEntity extends Entity {
    private static final int DAMAGE_COOLDOWN = 20;

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    protected final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    protected Brain<?> brain;

    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    /** Ticks left in which new damage only counts above the last hit. */
    public int damageCooldownTime;
    public int hurtTime;
    public int deathTime;
    public float xxa;
    public float yya;
    public float zza;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    protected boolean dead;
    protected boolean jumping;
    protected float lastHurt;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private @Nullable InteractionHand usedHand;
    private float health;
    private float speed;
    private int noJumpDelay;
    private @Nullable DamageSource lastDamageSource;
    private long lastDamageStamp;
    private @Nullable LivingEntity lastHurtByMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        this.brain = Brain.make(this);
        this.yHeadRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)
                .add(Attributes.GRAVITY)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.OXYGEN_BONUS)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.STEP_HEIGHT);
    }

    /** Living entities sync nothing beyond what their subclasses define. */
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    public Brain<?> getBrain() {
        return brain;
    }

    // -- attributes -------------------------------------------------------------------------

    public AttributeMap getAttributes() {
        return attributes;
    }

    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public int getArmorValue() {
        return Mth.floor(getAttributeValue(Attributes.ARMOR));
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Whether using up items costs nothing (creative players). */
    public boolean hasInfiniteMaterials() {
        return false;
    }

    public float getScale() {
        // Always 1 here, where the game reads the SCALE attribute, which createLivingAttributes
        // does not add.
        return 1.0F;
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    @Override
    protected double getDefaultGravity() {
        return getAttributeValue(Attributes.GRAVITY);
    }

    // -- health -----------------------------------------------------------------------------

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        // No LivingHealEvent is posted, unlike NeoForge, where listeners can change or cancel the
        // amount.
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public void setInvulnerableTime(int ticks) {
        damageCooldownTime = ticks;
    }

    public @Nullable DamageSource getLastDamageSource() {
        if (level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
    }

    // -- damage -----------------------------------------------------------------------------

    /**
     * Hurts the entity: LivingIncomingDamageEvent may cancel or shape the hit, the damage cooldown
     * only lets a stronger hit through (for the difference), armour reduces it, the health drops,
     * the attacker knocks back, and at zero health the entity dies.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Unlike the game, there is no shield blocking, no hurt sound or entity event and no
        // credit to a player attacker; the steps kept are the damage event, cooldown, armour,
        // knockback and death.
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && fireImmune()) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (CommonHooks.onEntityIncomingDamage(this, container)) return false;
        amount = container.getNewDamage();
        if (amount < 0.0F) amount = 0.0F;
        boolean full = true;
        if (damageCooldownTime > DAMAGE_COOLDOWN / 2 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            float extra = amount - lastHurt;
            lastHurt = amount;
            actuallyHurt(level, source, extra, container);
            full = false;
        } else {
            lastHurt = amount;
            damageCooldownTime = container.getPostAttackInvulnerabilityTicks();
            actuallyHurt(level, source, amount, container);
            hurtTime = 10;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity le) setLastHurtByMob(le);
        if (full) {
            Entity direct = source.getDirectEntity();
            if (direct != null && !source.is(DamageTypeTags.NO_KNOCKBACK)) {
                double dx = direct.getX() - getX();
                double dz = direct.getZ() - getZ();
                while (dx * dx + dz * dz < 1.0E-4) {
                    dx = (Math.random() - Math.random()) * 0.01;
                    dz = (Math.random() - Math.random()) * 0.01;
                }
                knockback(0.4, dx, dz);
            }
        }
        // No totem of undying check runs first, unlike the game, so a held totem does not save the
        // entity.
        if (isDeadOrDying()) {
            die(source);
        }
        lastDamageSource = source;
        lastDamageStamp = level.getGameTime();
        return true;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount, DamageContainer container) {
        if (isInvulnerableTo(level, source)) return;
        // Only armour reduces the damage; the game also applies the Resistance effect, protection
        // enchantments and absorption, and wears the armour down.
        float afterArmor = getDamageAfterArmorAbsorb(source, amount);
        container.setReduction(DamageContainer.Reduction.ARMOR, amount - afterArmor);
        float damage = Math.max(container.getNewDamage(), 0.0F);
        if (damage != 0.0F) setHealth(getHealth() - damage);
    }

    /** Armour points and toughness reduce the damage as the game's combat rules do. */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return amount;
        float armor = getArmorValue();
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float effective = Mth.clamp(armor - amount / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F);
        return amount * (1.0F - effective / 25.0F);
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = CommonHooks.onLivingKnockBack(this, (float) strength, x, z);
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength <= 0.0) return;
        needsSync = true;
        Vec3 d = getDeltaMovement();
        Vec3 push = new Vec3(event.getRatioX(), 0.0, event.getRatioZ()).normalize().scale(strength);
        setDeltaMovement(d.x / 2.0 - push.x, onGround() ? Math.min(0.4, d.y / 2.0 + strength) : d.y,
                d.z / 2.0 - push.z);
    }

    public void knockback(double strength, double x, double z, @Nullable DamageSource source, float damage) {
        knockback(strength, x, z);
    }

    /** Death: LivingDeathEvent (cancellable), then the drops, then the entity counts as dead. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (CommonHooks.onLivingDeath(this, source)) return;
        dead = true;
        if (level() instanceof ServerLevel sl) dropAllDeathLoot(sl, source);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // Calls only dropCustomDeathLoot, which is empty in this class; the game also rolls the
        // loot table, drops equipment and experience, and gathers the drops for LivingDropsEvent.
        dropCustomDeathLoot(level, source, source.getEntity() instanceof net.minecraft.world.entity.player.Player);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
    }

    protected void tickDeath() {
        deathTime++;
        // Removes the entity on the client as well; the game removes it only on the server.
        if (deathTime >= 20 && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void kill(ServerLevel level) {
        // Uses the fell-out-of-world damage; the game's kill uses the generic kill damage type.
        hurtServer(level, damageSources().fellOutOfWorld(), Float.MAX_VALUE);
    }

    @Override
    protected void onBelowWorld() {
        if (level() instanceof ServerLevel sl) hurtServer(sl, damageSources().fellOutOfWorld(), 4.0F);
    }

    // -- fall and jump ----------------------------------------------------------------------

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, fallDistance, multiplier);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        int damage = calculateFallDamage(event.getDistance(), event.getDamageMultiplier());
        if (damage <= 0 || !(level() instanceof ServerLevel sl)) return false;
        hurtServer(sl, source, damage);
        return true;
    }

    protected int calculateFallDamage(double fallDistance, float multiplier) {
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        return Mth.floor((fallDistance - safe) * multiplier);
    }

    public boolean isFallFlying() {
        return false;
    }

    protected float getJumpPower() {
        // Only the JUMP_STRENGTH attribute counts; the game also scales it by the block's jump
        // factor and adds the Jump Boost effect.
        return (float) getAttributeValue(Attributes.JUMP_STRENGTH);
    }

    public void jumpFromGround() {
        float power = getJumpPower();
        if (power <= 1.0E-5F) return;
        Vec3 d = getDeltaMovement();
        setDeltaMovement(d.x, Math.max(power, d.y), d.z);
        if (isSprinting()) {
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            addDeltaMovement(new Vec3(-Mth.sin(yaw) * 0.2, 0.0, Mth.cos(yaw) * 0.2));
        }
        needsSync = true;
        NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    public boolean isJumping() {
        return jumping;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    // -- effects ----------------------------------------------------------------------------

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public @Nullable MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public final boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        // No canBeAffected check or NeoForge MobEffectEvent runs first, unlike the game, and the
        // source entity is ignored.
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
            return true;
        }
        if (old.update(effect)) {
            effect.getEffect().value().addAttributeModifiers(attributes, old.getAmplifier());
            return true;
        }
        return false;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        effect.value().removeAttributeModifiers(attributes);
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (Holder<MobEffect> e : List.copyOf(activeEffects.keySet())) removeEffect(e);
        return true;
    }

    protected void tickEffects() {
        Iterator<Map.Entry<Holder<MobEffect>, MobEffectInstance>> it = activeEffects.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Holder<MobEffect>, MobEffectInstance> e = it.next();
            if (!e.getValue().tick()) {
                it.remove();
                e.getKey().value().removeAttributeModifiers(attributes);
            }
        }
    }

    // -- equipment --------------------------------------------------------------------------

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public HumanoidArm getMainArm() {
        // Fixed at RIGHT; in the game this is abstract and mobs answer from their left-handed
        // flag.
        return HumanoidArm.RIGHT;
    }

    /**
     * Compares the worn stacks with the given last-seen ones: for each changed slot the old item's
     * attribute modifiers come off, the new one's go on, and LivingEquipmentChangeEvent is posted.
     * Returns the changed slots with their new stacks, or null when nothing changed.
     */
    protected @Nullable Map<EquipmentSlot, ItemStack> collectEquipmentChanges(Map<EquipmentSlot, ItemStack> last) {
        Map<EquipmentSlot, ItemStack> changed = null;
        for (EquipmentSlot slot : EquipmentSlot.VALUES) {
            ItemStack before = last.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(before, now)) continue;
            if (changed == null) changed = new EnumMap<>(EquipmentSlot.class);
            changed.put(slot, now);
            if (!before.isEmpty()) {
                before.forEachModifier(slot, (attr, mod) -> {
                    AttributeInstance inst = attributes.getInstance(attr);
                    if (inst != null) inst.removeModifier(mod.id());
                });
            }
            if (!now.isEmpty()) {
                now.forEachModifier(slot, (attr, mod) -> {
                    AttributeInstance inst = attributes.getInstance(attr);
                    if (inst != null) inst.addOrUpdateTransientModifier(mod);
                });
            }
            NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
        }
        return changed;
    }

    /** Applies the equipment changes since the last call (each tick; players also before a hit). */
    protected void detectEquipmentUpdates() {
        Map<EquipmentSlot, ItemStack> changed = collectEquipmentChanges(lastEquipment);
        if (changed != null) changed.forEach((slot, stack) -> lastEquipment.put(slot, stack.copy()));
    }

    // -- using items ------------------------------------------------------------------------

    public boolean isUsingItem() {
        return !useItem.isEmpty() && usedHand != null;
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand != null ? usedHand : InteractionHand.MAIN_HAND;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        // NeoForge's LivingEntityUseItemEvent.Start is not posted, so listeners cannot change or
        // cancel the duration here.
        useItemRemaining = stack.getUseDuration(this);
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        usedHand = null;
        useItemRemaining = 0;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (!ItemStack.isSameItem(getItemInHand(usedHand), useItem)) {
            stopUsingItem();
            return;
        }
        useItem.onUseTick(level(), this, useItemRemaining);
        // Reaching zero only stops the use; the game then finishes it (eating, drinking) through
        // completeUsingItem unless the item acts on release.
        if (--useItemRemaining <= 0) stopUsingItem();
    }

    // -- ticking ----------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        if (!level().isClientSide()) detectEquipmentUpdates();
        aiStep();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (isDeadOrDying()) tickDeath();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (damageCooldownTime > 0) damageCooldownTime--;
        if (hurtTime > 0) hurtTime--;
        if (isOnFire() && tickCount % 20 == 0 && level() instanceof ServerLevel sl) {
            hurtServer(sl, damageSources().source(net.minecraft.world.damagesource.DamageTypes.ON_FIRE), 1.0F);
        }
        if (!level().isClientSide()) {
            tickEffects();
            for (AttributeInstance changed : attributes.getAttributesToUpdate()) {
                if (changed.getAttribute().equals(Attributes.MAX_HEALTH) && getHealth() > getMaxHealth()) {
                    setHealth(getMaxHealth());
                }
            }
        }
    }

    /** Movement of one tick: AI, jumping, then travel with the wanted input. */
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 d = getDeltaMovement();
        setDeltaMovement(Math.abs(d.x) < 0.003 ? 0.0 : d.x, Math.abs(d.y) < 0.003 ? 0.0 : d.y,
                Math.abs(d.z) < 0.003 ? 0.0 : d.z);
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (!level().isClientSide()) {
            serverAiStep();
        }
        if (jumping && onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        } else if (!jumping) {
            noJumpDelay = 0;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        if (isControlledByLocalInstance() && isEffectiveAi()) travel(new Vec3(xxa, yya, zza));
        float moved = (float) Math.sqrt(Math.pow(getX() - xo, 2) + Math.pow(getZ() - zo, 2));
        walkAnimation.update(Math.min(moved * 4.0F, 1.0F), 0.4F, 1.0F);
    }

    protected void serverAiStep() {
    }

    /** Whether the entity moves itself at all (mobs without AI stand frozen, as in the game). */
    public boolean isEffectiveAi() {
        return !level().isClientSide();
    }

    /** Whether this side simulates the movement (the server for mobs; a player's own client). */
    public boolean isControlledByLocalInstance() {
        return !level().isClientSide();
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    /** Walks with the input (relative to the facing), applies gravity and friction, and moves. */
    public void travel(Vec3 input) {
        if (isInWater() || isInLava()) {
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 d = getDeltaMovement().scale(isInWater() ? 0.8 : 0.5);
            setDeltaMovement(d.x, d.y - getGravity() / 4.0, d.z);
            return;
        }
        // A flier (no gravity, a flying move control) holds itself up in the air and moves there as
        // it would on the ground: at the speed its move control set from its flying speed.
        boolean held = onGround() || isNoGravity() && this instanceof Mob m
                && m.getMoveControl() instanceof net.minecraft.world.entity.ai.control.FlyingMoveControl;
        // Block friction is fixed at 0.6 (0.6 × 0.91 = 0.546 on the ground); the game uses the
        // friction of the block under the entity, so on ice (0.98) it slides further there.
        float friction = held ? 0.6F * 0.91F : 0.91F;
        float moveSpeed = held ? getSpeed() * (0.21600002F / (friction * friction * friction))
                : getFlyingSpeed();
        moveRelative(moveSpeed, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 d = getDeltaMovement();
        // Falling bodies keep 98 % of their vertical speed; fliers (no gravity) brake like in air.
        if (isNoGravity()) setDeltaMovement(d.scale(friction));
        else setDeltaMovement(d.x * friction, (d.y - getGravity()) * 0.98, d.z * friction);
    }

    protected float getFlyingSpeed() {
        return 0.02F;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public boolean hasLineOfSight(Entity other) {
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE,
                this)).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    // -- saving -----------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Saves only these values, with each effect as id, duration and amplifier; the game also
        // saves attributes, absorption, the brain and more, so attribute base values do not
        // survive a reload here.
        output.putFloat("Health", getHealth());
        output.putInt("HurtTime", hurtTime);
        output.putInt("DeathTime", deathTime);
        List<MobEffectInstance> effects = new ArrayList<>(activeEffects.values());
        ValueOutput.ValueOutputList list = output.childrenList("active_effects");
        for (MobEffectInstance e : effects) {
            ValueOutput c = list.addChild();
            c.store("id", net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.holderByNameCodec(), e.getEffect());
            c.putInt("duration", e.getDuration());
            c.putInt("amplifier", e.getAmplifier());
        }
        ValueOutput eq = output.child("equipment");
        for (Map.Entry<EquipmentSlot, ItemStack> e : equipment.entrySet()) {
            if (!e.getValue().isEmpty()) eq.store(e.getKey().getName(), ItemStack.CODEC, e.getValue());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        for (ValueInput c : input.childrenListOrEmpty("active_effects")) {
            c.read("id", net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.holderByNameCodec()).ifPresent(
                    h -> addEffect(new MobEffectInstance(h, c.getIntOr("duration", 0), c.getIntOr("amplifier", 0))));
        }
        input.child("equipment").ifPresent(eq -> {
            for (EquipmentSlot slot : EquipmentSlot.VALUES) {
                eq.read(slot.getName(), ItemStack.CODEC).ifPresent(s -> setItemSlot(slot, s));
            }
        });
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        hurtTime = input.getIntOr("HurtTime", 0);
        deathTime = input.getIntOr("DeathTime", 0);
    }
}
