// Stand-in for the game's player (net.minecraft.world.entity.player.Player).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import org.jspecify.annotations.Nullable;

/**
 * A player: profile, inventory (whose selected slot is the main hand), abilities, item cooldowns,
 * the open menu, melee attacks and dig speed. Its tick posts PlayerTickEvent.Pre/Post.
 */
public abstract class Player extends Avatar {
    private final GameProfile gameProfile;
    private final Inventory inventory;
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private float foodExhaustion;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        this.inventory = new Inventory(this);
        this.cooldowns = createItemCooldowns();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.ATTACK_KNOCKBACK)
                .add(Attributes.BLOCK_BREAK_SPEED);
    }

    protected ItemCooldowns createItemCooldowns() {
        return new ItemCooldowns();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    /** True on the side that moves this player (the client of a real player). */
    public boolean isLocalInstanceAuthoritative() {
        return false;
    }

    /**
     * The amount piles up in a plain float here, while the game hands it to the player's food
     * data.
     */
    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable && !level().isClientSide()) foodExhaustion += amount;
    }

    @Override
    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    /** Throws the stack from the player (randomly around, or ahead); the new item entity. */
    public @Nullable ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty() || !(level() instanceof ServerLevel sl)) return null;
        ItemEntity item = new ItemEntity(sl, getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (throwRandomly) {
            float power = random.nextFloat() * 0.5F;
            float angle = random.nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-net.minecraft.util.Mth.sin(angle) * power, 0.2, net.minecraft.util.Mth.cos(angle) * power);
        } else {
            item.setDeltaMovement(getLookAngle().scale(0.3).add(0.0, 0.1, 0.0));
        }
        sl.addFreshEntity(item);
        return item;
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    /** The chat line shown above the hotbar. */
    public abstract void sendOverlayMessage(Component message);

    // -- equipment: the main hand is the selected slot ---------------------------------------

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setSelectedItem(stack);
        else super.setItemSlot(slot, stack);
    }

    // -- combat and digging -----------------------------------------------------------------

    /** A melee hit with the attack damage (main-hand modifiers and the item's bonus included). */
    public void attack(Entity target) {
        if (!target.isAttackable() || !(level() instanceof ServerLevel sl)) return;
        detectEquipmentUpdates();
        ItemStack weapon = getMainHandItem();
        DamageSource source = damageSources().playerAttack(this);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (!weapon.isEmpty()) damage += weapon.getItem().getAttackDamageBonus(target, damage, source);
        if (damage <= 0.0F) return;
        if (target.hurtServer(sl, source, damage)) {
            if (target instanceof LivingEntity le) {
                double kb = getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (isSprinting() ? 1.0 : 0.0);
                if (kb > 0.0) {
                    float yaw = getYRot() * net.minecraft.util.Mth.DEG_TO_RAD;
                    le.knockback(kb * 0.5, net.minecraft.util.Mth.sin(yaw), -net.minecraft.util.Mth.cos(yaw));
                }
                if (!weapon.isEmpty()) weapon.postHurtEnemy(le, this);
            }
            causeFoodExhaustion(0.1F);
        }
    }

    /** The main hand's speed on the state, slowed in water and in the air, then BreakSpeed. */
    public float getDigSpeed(BlockState state, @Nullable BlockPos pos) {
        float speed = getMainHandItem().getDestroySpeed(state);
        speed *= (float) getAttributeValue(Attributes.BLOCK_BREAK_SPEED);
        if (isInWater()) speed /= 5.0F;
        if (!onGround()) speed /= 5.0F;
        PlayerEvent.BreakSpeed event = new PlayerEvent.BreakSpeed(this, state, speed, pos);
        return NeoForge.EVENT_BUS.post(event).isCanceled() ? -1.0F : event.getNewSpeed();
    }

    /**
     * NeoForge's player also posts a HarvestCheck event here, which this stub does not.
     */
    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    // -- ticking ----------------------------------------------------------------------------

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        if (!level().isClientSide()) {
            cooldowns.tick();
            inventory.tick();
        }
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && isAlive()) {
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                item.playerTouch(this);
            }
        }
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source)
                || abilities.invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        return other == this || super.isAlliedTo(other);
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        if (abilities.mayfly) return false;
        return super.causeFallDamage(fallDistance, multiplier, source);
    }

    /**
     * Only the inventory and the selected slot are saved here, while the game's player also saves
     * abilities, food, experience and more.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        ValueOutput.ValueOutputList list = output.childrenList("Inventory");
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            ItemStack s = inventory.getItem(i);
            if (s.isEmpty()) continue;
            ValueOutput c = list.addChild();
            c.putInt("Slot", i);
            c.store("Item", ItemStack.CODEC, s);
        }
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        for (ValueInput c : input.childrenListOrEmpty("Inventory")) {
            int slot = c.getIntOr("Slot", -1);
            if (slot >= 0 && slot < Inventory.INVENTORY_SIZE) {
                c.read("Item", ItemStack.CODEC).ifPresent(s -> inventory.setItem(slot, s));
            }
        }
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
    }
}
