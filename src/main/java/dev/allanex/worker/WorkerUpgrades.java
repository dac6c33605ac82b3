package dev.allanex.worker;

import dev.allanex.Allanex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Two upgrade slots per worker. SPEED and CARGO upgrades add to the
 * worker's move drain.
 */
public final class WorkerUpgrades {

    public enum Kind {
        SPEED,
        CARGO,
        ARMOR,
        RANGE
    }

    public static final int SLOTS = 2;

    private final WorkerEntity worker;
    private final List<Kind> installed = new ArrayList<>();

    WorkerUpgrades(WorkerEntity worker) {
        this.worker = worker;
    }

    public List<Kind> installed() {
        // Callers get a snapshot and cannot change the slots without going through install or
        // removeAll.
        return List.copyOf(installed);
    }

    /**
     * How many of a kind are installed (0..SLOTS).
     */
    public int count(Kind k) {
        return (int) installed.stream().filter(i -> i == k).count();
    }

    /**
     * Bitmask of installed kinds for entity-data sync.
     */
    public int mask() {
        int m = 0;
        // Duplicate kinds share one bit, so the mask shows which kinds are present but not how
        // many.
        for (Kind k : installed) m |= 1 << k.ordinal();
        return m;
    }

    /**
     * Extra cargo stacks from CARGO upgrades.
     */
    public int extraCargo() {
        // Each cargo upgrade adds what one cargo slot is worth for THIS
        // hull — one stack for any other hull, a nine-pack for the loader.
        return count(Kind.CARGO) * (worker.workerType == WorkerType.LOADER ? 9 : 1);
    }

    /**
     * Multiplier on the move drain.
     */
    public double moveDrainFactor() {
        // Speed and cargo are paid for in energy; armor and reach are
        // free plating and optics.
        return 1.0 + 0.1 * count(Kind.SPEED) + 0.05 * count(Kind.CARGO);
    }

    /**
     * Extra reach from RANGE upgrades.
     */
    public double extraReach() {
        // Two RANGE upgrades give 4.0 extra reach.
        return 2.0 * count(Kind.RANGE);
    }

    /**
     * Installs the upgrade if there is a free slot. Returns success.
     */
    public boolean install(Kind k) {
        // Duplicates are allowed, so both slots may hold the same kind.
        if (installed.size() >= SLOTS) return false;
        installed.add(k);
        apply();
        return true;
    }

    /**
     * Pops every upgrade out as items.
     */
    public List<ItemStack> removeAll() {
        List<ItemStack> out = new ArrayList<>();
        for (Kind k : installed)
            out.add(new ItemStack(WorkerUpgradeItem.item(k)));
        installed.clear();
        apply();
        return out;
    }

    void apply() {
        var speed = worker.workerType.flying()
                ? Attributes.FLYING_SPEED : Attributes.MOVEMENT_SPEED;
        for (int slot = 0; slot < SLOTS; slot++) {
            Kind k = slot < installed.size() ? installed.get(slot) : null;
            // One transient modifier id per kind and slot, rewritten each time.
            for (Kind each : Kind.values()) {
                String id = "upgrade_" + each.name().toLowerCase(Locale.ROOT) + "_" + slot;
                // Every kind not in this slot gets amount 0, which removes its modifier, so a slot
                // that was emptied or changed kind drops the old bonus.
                boolean on = each == k;
                switch (each) {
                    case SPEED ->
                            modifier(speed, id, on ? 0.2 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                    case ARMOR -> {
                        modifier(Attributes.ARMOR, id, on ? 6 : 0, AttributeModifier.Operation.ADD_VALUE);
                        modifier(Attributes.MAX_HEALTH, id + "_health", on ? 0.25 : 0,
                                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                    }
                    default -> {
                        // CARGO/RANGE have no attribute behind them.
                    }
                }
            }
        }
        // Removing an ARMOR upgrade lowers max health by its 25% base bonus, so current health is
        // clamped to stay within the new maximum.
        if (worker.getHealth() > worker.getMaxHealth()) {
            worker.setHealth(worker.getMaxHealth());
        }
        // The cargo size comes from the hull's base stacks plus upgrades. For example, a LOADER
        // with two CARGO upgrades gets 18 extra.
        worker.resizeCargo(worker.workerType.cargoStacks() + extraCargo());
        worker.syncUpgrades(mask());
    }

    private void modifier(Holder<Attribute> attr, String id, double amount,
                          AttributeModifier.Operation op) {
        AttributeInstance inst = worker.getAttribute(attr);
        if (inst == null) return;
        if (amount == 0) {
            inst.removeModifier(Allanex.id(id));
        } else {
            inst.addOrUpdateTransientModifier(new AttributeModifier(Allanex.id(id), amount, op));
        }
    }

    void save(ValueOutput out) {
        // Kinds are saved as ordinals, so reordering or inserting enum constants changes what
        // existing saves load as.
        out.putIntArray("upgrades", installed.stream().mapToInt(Enum::ordinal).toArray());
    }

    void load(ValueInput in) {
        installed.clear();
        for (int k : in.getIntArray("upgrades").orElse(new int[0])) {
            // Unknown ordinals and entries past SLOTS are skipped. apply() then re-adds the
            // transient modifiers, which are not saved.
            if (k >= 0 && k < Kind.values().length && installed.size() < SLOTS)
                installed.add(Kind.values()[k]);
        }
        apply();
    }
}
