package dev.allanex.equipment;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.model.DefaultedGeoModel;
import com.geckolib.renderer.GeoArmorRenderer;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.equipment.ArmorType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

import org.jspecify.annotations.Nullable;

/**
 * Armor piece of the exo-rig (helmet / chestplate / leggings / boots). Each piece keeps its own
 * charge and spends it only on its own effect; the boots are the fall brake. Swapping a piece out of
 * its slot clears the transient boosts it granted, and the helmet periodically spreads the rig's
 * total charge across the worn pieces in proportion to their capacity.
 */
public class SuitItem extends Item implements GeoItem {

    /**
     * Defaults for the plain rig; tiers pass their own values through the protected constructor.
     */
    public static final int CAPACITY = 500_000;
    public static final int INPUT = 2_000;
    /**
     * Also the least charge the chestplate needs before it grants the jump boost.
     */
    public static final int JUMP_COST = 100;
    public static final int FALL_COST = 100;

    /**
     * Each effect has one fixed modifier id, so the per-tick update replaces the last value
     * instead of stacking, and clear() removes it by the same id.
     */
    private static final Identifier JUMP = Allanex.id("exo_jump");
    private static final Identifier STEP = Allanex.id("exo_step");
    private static final Identifier OXYGEN = Allanex.id("exo_oxygen");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final ArmorType type;
    private final int capacity;
    private final int input;
    private final String model;

    public SuitItem(Properties props, ArmorType type) {
        this(props, type, CAPACITY, INPUT, "exo_rig");
    }

    /** Subclasses supply their own tier: capacity, input rate and model. */
    protected SuitItem(Properties props, ArmorType type, int capacity, int input, String model) {
        super(props);
        this.type = type;
        this.capacity = capacity;
        this.input = input;
        this.model = model;
    }

    /** Wires the rig's effects: jump cost, fall brake and clear-on-swap. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((LivingEvent.LivingJumpEvent e) -> onJump(e.getEntity()));
        NeoForge.EVENT_BUS.addListener(SuitItem::onFall);
        NeoForge.EVENT_BUS.addListener((LivingEquipmentChangeEvent e) -> {
            // Only the item leaving the slot matters here; an incoming suit piece sets its own
            // boosts when it ticks.
            if (!(e.getFrom().getItem() instanceof SuitItem old)) return;
            // clear the old piece's boosts when its slot gets a different item; a newly equipped
            // suit piece re-applies its own boosts on its next tick
            if (e.getSlot() == old.type.getSlot() && !e.getFrom().is(e.getTo().getItem())) {
                old.clear(e.getEntity());
            }
        });
    }

    /** The armor type of this piece. */
    public ArmorType armorType() {
        return type;
    }

    public int capacity() {
        return capacity;
    }

    public int input() {
        return input;
    }

    /** Energy one braked block of fall distance costs on this rig. */
    public int fallCost() {
        return FALL_COST;
    }

    /** Tiered extension point: true ⇒ this piece's jump and fall brake cost no energy. Defaults to
        false (plain rigs always pay). */
    protected boolean costFree(LivingEntity entity) {
        return false;
    }

    /** Removes the boosts this piece could have granted; safe to call whenever the piece unequips. */
    public void clear(LivingEntity entity) {
        // Passing 0.0 makes modifier() remove the modifier. Boots grant no attribute boost, so
        // they have nothing to remove.
        switch (type) {
            case HELMET -> modifier(entity, Attributes.OXYGEN_BONUS, OXYGEN, 0.0);
            case CHESTPLATE -> modifier(entity, Attributes.JUMP_STRENGTH, JUMP, 0.0);
            case LEGGINGS -> modifier(entity, Attributes.STEP_HEIGHT, STEP, 0.0);
            default -> {}
        }
    }

    /** A piece contributes only while it is switched on and powered — the single gate for every effect. */
    public static boolean active(ItemStack stack) {
        // A missing enabled flag counts as on, so a fresh piece works as soon as it holds charge.
        return stack.getItem() instanceof SuitItem
                && stack.getOrDefault(AllanexComponents.SUIT_ENABLED.get(), true)
                && PoweredItem.energy(stack) > 0;
    }

    /** The rig pieces a living entity currently wears. */
    public static List<ItemStack> worn(LivingEntity entity) {
        List<ItemStack> out = new ArrayList<>();
        // Fixed head-to-feet order: toggle() reads the first worn piece, which is the helmet
        // whenever one is worn.
        for (EquipmentSlot slot :
                new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack s = entity.getItemBySlot(slot);
            if (s.getItem() instanceof SuitItem) out.add(s);
        }
        return out;
    }

    /** Flips power for the whole worn rig at once. Flips the opposite of the first piece's state so a
        mixed rig settles to one consistent value. @return the new state, or null when no rig is worn
        (nothing to toggle). */
    public static @Nullable Boolean toggle(LivingEntity entity) {
        List<ItemStack> pieces = worn(entity);
        if (pieces.isEmpty()) return null;
        // An unset flag reads as on, so a fresh rig switches to off on its first toggle.
        boolean next = !pieces.get(0).getOrDefault(AllanexComponents.SUIT_ENABLED.get(), true);
        for (ItemStack s : pieces) s.set(AllanexComponents.SUIT_ENABLED.get(), next);
        return next;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // Carried in the inventory, or worn in any other slot, the piece does nothing and leaves
        // its modifiers as they are.
        if (!(entity instanceof LivingEntity living) || slot == null || slot != type.getSlot()) return;
        boolean on = active(stack);
        switch (type) {
            case HELMET -> {
                modifier(living, Attributes.OXYGEN_BONUS, OXYGEN, on ? 1.0 : 0.0);
                // rig-level balancing runs from the helmet only, once a second
                if (on && level.getGameTime() % 20L == 0L) balance(living);
            }
            case CHESTPLATE -> modifier(
                    living, Attributes.JUMP_STRENGTH, JUMP, on && PoweredItem.energy(stack) >= JUMP_COST ? 0.25 : 0.0);
            case LEGGINGS -> {
                modifier(living, Attributes.STEP_HEIGHT, STEP, on ? 0.5 : 0.0);
                // The threshold is 0.01 blocks of horizontal movement per tick, so standing still
                // or drifting slightly costs nothing.
                if (on && living.onGround() && living.getKnownMovement().horizontalDistanceSqr() > 1.0E-4) {
                    PoweredItem.setEnergy(stack, PoweredItem.energy(stack) - 2); // 40 J/s walking
                }
            }
            default -> {}
        }
    }

    /**
     * An entity without this attribute is left alone.
     */
    private static void modifier(LivingEntity entity, Holder<Attribute> attr, Identifier id, double amount) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst == null) return;
        // Zero means off: the modifier is removed rather than kept at zero.
        if (amount == 0.0) inst.removeModifier(id);
        else inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    /** Split the rig's total charge across the worn pieces, proportional to capacity. */
    private static void balance(LivingEntity entity) {
        List<ItemStack> pieces = worn(entity);
        // Sums are long because total × capacity can pass the int range, e.g. 2,000,000 × 500,000.
        long total = 0;
        long cap = 0;
        for (ItemStack s : pieces) {
            total += PoweredItem.energy(s);
            cap += ((SuitItem) s.getItem()).capacity;
        }
        long given = 0;
        for (ItemStack s : pieces) {
            // Integer division rounds down: two 500,000 pieces sharing 300,001 J get 150,000 each,
            // leaving 1 J for the loop below.
            long share = total * ((SuitItem) s.getItem()).capacity / cap;
            PoweredItem.setEnergy(s, (int) share);
            given += share;
        }
        // hand any rounding remainder to pieces with free room, so energy is conserved
        for (ItemStack s : pieces) {
            // room never exceeds what is still left to hand out, so once the remainder is placed
            // the later pieces get 0.
            int room = (int) Math.min(total - given, ((SuitItem) s.getItem()).capacity - PoweredItem.energy(s));
            PoweredItem.setEnergy(s, PoweredItem.energy(s) + room);
            given += room;
        }
    }

    private static void onJump(LivingEntity entity) {
        // Energy is spent on the server only.
        if (entity.level().isClientSide()) return;
        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        if (active(chest) && !((SuitItem) chest.getItem()).costFree(entity))
            PoweredItem.spend(chest, JUMP_COST);
    }

    /** Energy-backed fall brake: each damped block beyond the first three spends the rig's fall cost. */
    private static void onFall(LivingFallEvent e) {
        LivingEntity entity = e.getEntity();
        ItemStack boots = entity.getItemBySlot(EquipmentSlot.FEET);
        // Falls of 3 blocks or less are not braked and cost nothing.
        if (entity.level().isClientSide() || !active(boots) || e.getDistance() <= 3.0) return;
        SuitItem suit = (SuitItem) boots.getItem();
        int cost = suit.fallCost();
        double over = e.getDistance() - 3.0;
        int fe = PoweredItem.energy(boots);
        // a cost-free piece damps the whole fall; otherwise the charge limits how much is covered
        boolean free = suit.costFree(entity);
        // Example: a 10-block fall is 7 over; with 350 J at 100 J a block the brake covers 3.5
        // blocks and leaves a 6.5-block fall. With 700 J or more it covers all 7.
        double covered = free ? over : Math.min(over, (double) fe / cost);
        // covered × cost is at most fe, so the rounded-up spend never takes the charge below zero.
        if (!free) PoweredItem.setEnergy(boots, fe - (int) Math.ceil(covered * cost));
        e.setDistance(e.getDistance() - covered);
        if (covered >= over) e.setDamageMultiplier(0.0f); // fully covered: no fall damage
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // 13 is the full bar width in pixels; 250,000 of 500,000 gives 6.5, rounded to 7.
        return Math.round(13.0f * PoweredItem.energy(stack) / capacity);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return PoweredItem.BAR_COLOR;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> out,
            TooltipFlag flag) {
        out.accept(Component.translatable("tooltip.allanex.energy", PoweredItem.energy(stack), capacity)
                .withColor(PoweredItem.BAR_COLOR));
        out.accept(Component.translatable(stack.getOrDefault(AllanexComponents.SUIT_ENABLED.get(), true)
                ? "tooltip.allanex.suit.on"
                : "tooltip.allanex.suit.off"));
    }

    // ---- animation (GeckoLib) ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // always loops the model's idle animation
        controllers.add(new AnimationController<>(
                "main", 2, test -> test.setAndContinue(RawAnimation.begin().thenLoop("animation." + model + ".idle"))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private GeoArmorRenderer<SuitItem, HumanoidRenderState> renderer;

            @Override
            public GeoArmorRenderer<?, ?> getGeoArmorRenderer(ItemStack stack, EquipmentSlot slot) {
                // Built on first use and then reused for every stack and slot.
                if (renderer == null) {
                    renderer = new GeoArmorRenderer<>(new DefaultedGeoModel<SuitItem>(Allanex.id(model)) {
                        @Override
                        protected String subtype() {
                            return "armor";
                        }
                    });
                }
                return renderer;
            }
        });
    }
}
