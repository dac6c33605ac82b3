/*
 * Runs a packing machine that reads Pattern references from eight card slots and keeps an offset
 * and rotation for each slot. It checks the combined layout against the colony's outpost size and,
 * when PACK is pressed, takes a bill of items. Over 1200 ticks it then draws energy and Matter
 * Bank payments and writes an Autarky Seed into the output slot. Each server tick first matches
 * slot contents against the remembered card ids, then either advances a pending pack through run
 * or recomputes the status through readiness. The screen reads everything through a read-only
 * ContainerData and sends layout edits as encoded button ids, while saveAdditional and
 * loadAdditional persist the layout, the pack progress and the held bill items.
 */
package dev.allanex.colony;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;
import com.mojang.serialization.Codec;

import dev.allanex.Allanex;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MenuButtons;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;
import dev.allanex.storage.MatterBank;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The Seed Matrix: up to eight Pattern Cards laid out side by side and packed
 * into one Autarky Seed over 1 000 000 FE, paying the Matter Bank price of the
 * Patterns' bills along the way.
 */
public class SeedMatrixBlockEntity extends AllanexBlockEntity implements Ticking, GeoBlockEntity,
        MenuProvider, GridMember, JadeInfo, MenuButtons {

    /**
     * Slots 0 to 7 hold Pattern Cards and the next slot, OUTPUT, receives the finished Seed, which
     * is why OUTPUT equals CARDS.
     */
    public static final int CARDS = 8;
    public static final int OUTPUT = CARDS;
    /** Packing time in ticks. */
    public static final int DURATION = 1200;
    /** FE drawn per tick while packing. */
    public static final int FE_PER_TICK = 834;
    /** Energy one Seed takes to pack. */
    public static final long FE_TOTAL = 1_000_000L;
    /** Number of parts the Matter Bank price is drawn in. */
    public static final int MATTER_PARTS = 20;
    /** Farthest a Card may be moved from the matrix on either axis. */
    public static final int RANGE = 6 * 16;
    /** Button id = slot * 5 + direction; +64 = step by 8 instead of 1. PACK = start. */
    public static final int BUTTON_PACK = 120;
    /**
     * Example: id 67 is at least 64, so the step is 8, and 67 % 64 = 3 decodes to slot 0,
     * direction 3, moving Card 0 eight blocks toward +z. With eight slots the largest plain id is
     * 7 * 5 + 4 = 39, well below BUTTON_PACK.
     */
    public static final int BUTTON_STEP8 = 64;
    /** Fixed items of the bill taken when packing starts. */
    public static final int AI_CORES = 1;
    public static final int NANITE_PASTE = 16;

    /**
     * The ordinal is sent to the screen as data index 3 and is saved as an int, so reordering the
     * constants changes what clients and saved worlds read.
     */
    public enum Status {
        READY,
        NO_CARDS,
        NO_PATTERN,
        NOT_OUTPOST,
        OVERLAP,
        TOO_BIG,
        NO_FIT,
        OUTSIDE,
        TIER_LOW,
        OUTPUT_FULL,
        MISSING_ITEMS,
        RUNNING,
        NO_POWER,
        NO_MATTER;

        /**
         * Builds the translation key from the lowercase name, e.g. NO_POWER gives
         * jade.allanex.seed_matrix.no_power.
         */
        public String key() {
            return "jade.allanex.seed_matrix." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** Twelve global screen signals, then three per slot (see {@link #layout}). */
    public static final int DATA = CARDS * 3 + 12;

    /**
     * PACK loops while status is RUNNING and IDLE loops otherwise; registerControllers makes that
     * choice.
     */
    private static final RawAnimation PACK = RawAnimation.begin().thenLoop("animation.seed_matrix.pack");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.seed_matrix.idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The filter admits only Pattern Cards, and every content change calls layoutChanged so the
     * next readiness call rechecks the layout.
     */
    private final MachineInventory inv = new MachineInventory(CARDS, 1,
            stack -> stack.is(AllanexItems.PATTERN_CARD.get()), this::layoutChanged);
    /**
     * 166 800 is exactly 200 ticks of the 834 FE packing draw, and 3336 equals the rate gridMaxIn
     * offers.
     */
    private final EnergyBuffer energy = new EnergyBuffer(166800,
            3336, 0, this::setChanged);
    /**
     * Per-slot x and z offsets and quarter turns; layout keeps them within ±RANGE and 0 to 3.
     */
    private final int[] dx = new int[CARDS];
    private final int[] dz = new int[CARDS];
    private final int[] rot = new int[CARDS];
    /**
     * Pattern id last seen in each slot; syncCards compares against it to detect inserted, swapped
     * or removed Cards.
     */
    private final @Nullable UUID[] ids = new UUID[CARDS];
    private Status status = Status.NO_CARDS;
    private int progress;
    private long feUsed;
    /**
     * Matter price fixed when packing starts; muPaid and partsPaid record how much of it run has
     * already withdrawn.
     */
    private long muTotal;
    private long muPaid;
    private int partsPaid;
    /**
     * Non-null only from a successful pack until run finishes; its contents are written onto the
     * Seed.
     */
    private @Nullable SeedContents pending;
    /**
     * Bill items removed by pack, kept until the Seed is made and dropped if the block is removed
     * mid-run.
     */
    private final List<ItemStack> held = new ArrayList<>();
    /**
     * Cached layout check, also read by the screen data; readiness sets it to null when no slot is
     * occupied.
     */
    private SeedLayout.@Nullable Result check;
    private boolean dirty = true;
    /**
     * Registry path of the first lacking item plus " x" and its count, shown in Jade while status
     * is MISSING_ITEMS.
     */
    private @Nullable String missing;
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            // Indices from 12 up carry three values per slot: i = 12 + 3 * slot + k, e.g. i = 17
            // gives slot 1 and k = 2, so rot[1].
            if (i >= 12) {
                int slot = (i - 12) / 3;
                return switch ((i - 12) % 3) {
                    case 0 -> dx[slot];
                    case 1 -> dz[slot];
                    default -> rot[slot];
                };
            }
            SeedLayout.Result r = check;
            Vec3i size = r == null ? Vec3i.ZERO : r.size();
            int blocks = r == null ? 0 : r.blocks();
            return switch (i) {
                case 0 -> progress;
                case 1 -> DURATION;
                case 2 -> energy.capacity() == 0 ? 0 : (int) (100L * energy.stored() / energy.capacity());
                case 3 -> status.ordinal();
                case 4 -> matterPercent();
                case 5 -> size.getX();
                case 6 -> size.getY();
                case 7 -> size.getZ();
                // The block count is split in two so each half fits a synced short.
                case 8 -> blocks / 10000;
                case 9 -> blocks % 10000;
                case 10 -> cards();
                // Index 11 lands here and reports the layout's margin, or 0 with no cached check.
                default -> r == null ? 0 : r.margin();
            };
        }

        // Client writes are ignored because every value is derived from server state.
        @Override
        public void set(int i, int v) {
        }

        @Override
        public int getCount() {
            return DATA;
        }
    };

    public SeedMatrixBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.SEED_MATRIX.get(), pos, state);
    }

    public MachineInventory inventory() {
        return inv;
    }

    public EnergyBuffer energy() {
        return energy;
    }

    public Status status() {
        return status;
    }

    public int progress() {
        return progress;
    }

    public long feUsed() {
        return feUsed;
    }

    /**
     * Returns a fresh two-element array of the total price and the amount paid so far.
     */
    public long[] matter() {
        return new long[] { muTotal, muPaid };
    }

    public int matterPercent() {
        // With no price, a running pack counts as fully paid (100) and an idle matrix as 0;
        // otherwise, e.g., 450 of 1000 MU gives 45.
        if (muTotal <= 0) {
            return pending == null ? 0 : 100;
        }
        return (int) (100 * muPaid / muTotal);
    }

    public int cards() {
        // Counts only stacks that carry a Pattern reference, so a blank Card in a slot is not
        // counted.
        int n = 0;
        for (int i = 0; i < CARDS; i++) {
            n += inv.get(i).has(AllanexComponents.PATTERN_REF.get()) ? 1 : 0;
        }
        return n;
    }

    public void layout(int slot, int x, int z, int turns) {
        // Clamps offsets to ±96 and folds any turn count into 0 to 3 with floorMod, so −1 becomes
        // 3, then marks the cached check stale.
        dx[slot] = Math.clamp(x, -RANGE, RANGE);
        dz[slot] = Math.clamp(z, -RANGE, RANGE);
        rot[slot] = Math.floorMod(turns, 4);
        dirty = true;
        setChanged();
    }

    public int[] layout(int slot) {
        return new int[] { dx[slot], dz[slot], rot[slot] };
    }

    private void layoutChanged() {
        dirty = true;
        setChanged();
    }

    /**
     * Builds the list for SeedLayout.check in slot order; an occupied slot without a reference
     * still adds an entry with a zero UUID, so the slot is not dropped from the checked layout.
     */
    private List<SeedContents.Entry> entries() {
        List<SeedContents.Entry> out = new ArrayList<>();
        for (int i = 0; i < CARDS; i++) {
            Pattern.Ref ref = inv.get(i).get(AllanexComponents.PATTERN_REF.get());
            if (ref != null) {
                out.add(new SeedContents.Entry(ref.id(), dx[i], dz[i], rot[i]));
            } else if (!inv.get(i).isEmpty()) {
                out.add(new SeedContents.Entry(new UUID(0, 0), dx[i], dz[i], rot[i]));
            }
        }
        return out;
    }

    /** A Card put into a slot is placed east of the Cards before it; an emptied slot is reset. */
    private void syncCards(net.minecraft.server.level.ServerLevel level) {
        // Slots are visited in order, so ids[j] for j < i is already current in this pass. A new
        // Card gets an x equal to the farthest east edge of the earlier Cards (dx plus rotated
        // width): Cards at dx 0 width 10 and dx 12 width 5 put it at 17. Its z and rotation reset
        // to 0, and an emptied slot resets to 0, 0, 0.
        for (int i = 0; i < CARDS; i++) {
            UUID id = inv.get(i).get(AllanexComponents.PATTERN_REF.get()) instanceof Pattern.Ref ref ? ref.id() : null;
            if (Objects.equals(id, ids[i])) {
                continue;
            }
            ids[i] = id;
            int east = 0;
            for (int j = 0; j < i && id != null; j++) {
                // Patterns that fail to load contribute no edge.
                Pattern p = ids[j] == null ? null : Pattern.load(level.getServer(), ids[j]);
                if (p != null) {
                    east = Math.max(east,
                            dx[j] + ColonyPlans.rotatedSize(p.size(), SeedLayout.rotation(rot[j])).getX());
                }
            }
            layout(i, id == null ? 0 : east, 0, 0);
        }
    }

    /**
     * The checks run in a fixed order: no colony, then a tier below 6, then an empty layout, then
     * layout problems, then an occupied output slot.
     */
    private Status readiness(net.minecraft.server.level.ServerLevel level, @Nullable Colony c) {
        if (c == null) {
            return Status.OUTSIDE;
        }
        if (c.tier < 6) {
            return Status.TIER_LOW;
        }
        List<SeedContents.Entry> entries = entries();
        if (entries.isEmpty()) {
            check = null;
            return Status.NO_CARDS;
        }
        // Rechecks the layout after any change, when no result is cached, and every 20 game ticks
        // in any case.
        if (dirty || check == null || level.getGameTime() % 20 == 0) {
            check = SeedLayout.check(level.getServer(), entries, ColonyTiers.outpostHalf(c.tier));
            dirty = false;
        }
        Status s = switch (check.problem()) {
            case NO_PATTERN -> Status.NO_PATTERN;
            case NOT_OUTPOST -> Status.NOT_OUTPOST;
            case OVERLAP -> Status.OVERLAP;
            case TOO_BIG -> Status.TOO_BIG;
            case NO_FIT -> Status.NO_FIT;
            default -> Status.READY;
        };
        if (s == Status.READY && !inv.get(OUTPUT).isEmpty()) {
            return Status.OUTPUT_FULL;
        }
        // MISSING_ITEMS persists only while a failed pack has left missing set and the previous
        // status was MISSING_ITEMS; any other result replaces it.
        return s == Status.READY && missing != null && status == Status.MISSING_ITEMS ? Status.MISSING_ITEMS : s;
    }

    @Override
    public void serverTick() {
        net.minecraft.server.level.ServerLevel level = serverLevel();
        Status before = status;
        // Reconciling the slots first keeps the offsets current before the layout is checked.
        syncCards(level);
        Colony c = Colonies.at(level, worldPosition);
        if (pending != null) {
            status = run(level, c);
        } else {
            status = readiness(level, c);
        }
        // Progress is 0 after a finished run, so an idle matrix syncs every tick; during a run it
        // syncs every 20 ticks and on each status change.
        if (status != before || progress % 20 == 0) {
            syncNow();
        }
    }

    /**
     * The colony tier and the layout are not rechecked here; only a missing colony, missing matter
     * or missing power stalls the run.
     */
    private Status run(net.minecraft.server.level.ServerLevel level, @Nullable Colony c) {
        if (c == null) {
            return Status.OUTSIDE;
        }
        // The Matter Bank price is drawn in MATTER_PARTS parts spread evenly over the run.
        if (progress < DURATION && partsPaid < MATTER_PARTS && progress >= partsPaid * (DURATION / MATTER_PARTS)) {
            // Example: muTotal = 1005 gives part 0 = 50 − 0 = 50 and part 1 = 100 − 50 = 50, and
            // the twenty differences sum to exactly 1005 with the rounding spread across them.
            long part = muTotal * (partsPaid + 1) / MATTER_PARTS - muTotal * partsPaid / MATTER_PARTS;
            // A failed withdrawal returns before progress advances, so the same part is tried
            // again on the next tick.
            if (part > 0 && !MatterBank.withdraw(level, c, part, "Seed")) {
                return Status.NO_MATTER;
            }
            muPaid += part;
            partsPaid++;
            setChanged();
        }
        if (progress < DURATION) {
            // After 1199 full draws feUsed is 999 966, so the last tick draws only 34 FE; a
            // shortfall stalls without draining anything.
            int draw = (int) Math.min(FE_PER_TICK, FE_TOTAL - feUsed);
            if (energy.stored() < draw) {
                return Status.NO_POWER;
            }
            energy.drain(draw);
            feUsed += draw;
            progress++;
            return Status.RUNNING;
        }
        // Reached once progress equals DURATION; clearing held consumes the bill items, and
        // readiness picks the next status.
        ItemStack seed = new ItemStack(AllanexItems.AUTARKY_SEED.get());
        seed.set(AllanexComponents.SEED_CONTENTS.get(), pending);
        inv.put(OUTPUT, seed);
        Allanex.LOG.info("[colony] seed matrix at {} packed {} Patterns: {} blocks, {} MU, {} FE",
                worldPosition.toShortString(), pending.entries().size(), pending.blocks(),
                muPaid, feUsed);
        ColonyRuntime.of(c).log("Autarky Seed packed: " + pending.entries().size()
                + " Patterns, " + pending.blocks() + " blocks");
        pending = null;
        held.clear();
        progress = 0;
        setChanged();
        return readiness(level, c);
    }

    /** Matter Bank price of a layout: every placed Pattern's BOM at kit prices. */
    public static long price(net.minecraft.server.level.ServerLevel level, SeedLayout.Result r) {
        long total = 0;
        for (SeedLayout.Placed p : r.placed()) {
            for (java.util.Map.Entry<Item, Integer> e : p.pattern().bom().entrySet()) {
                total += KitPrice.price(level, e.getKey()) * e.getValue();
            }
        }
        return total;
    }

    /** Items taken to start packing: an AI Core, Nanite Paste and each default Worker's bill. */
    public static List<net.neoforged.neoforge.common.crafting.SizedIngredient> bill(
            net.minecraft.server.level.ServerLevel level) {
        // A fresh list on each call: one AI Core and sixteen Nanite Paste first, then the bill of
        // each default Worker appended in order.
        List<net.neoforged.neoforge.common.crafting.SizedIngredient> needs = new ArrayList<>();
        needs.add(new net.neoforged.neoforge.common.crafting.SizedIngredient(
                net.minecraft.world.item.crafting.Ingredient.of(AllanexItems.AI_CORE.get()), AI_CORES));
        needs.add(new net.neoforged.neoforge.common.crafting.SizedIngredient(
                net.minecraft.world.item.crafting.Ingredient.of(AllanexItems.NANITE_PASTE.get()), NANITE_PASTE));
        for (Identifier id : SeedWorkers.DEFAULT) {
            needs.addAll(SeedWorkers.bill(level, id));
        }
        return needs;
    }

    /** PACK: checks the layout, takes the bill's items and starts packing. */
    public Status pack(Player player) {
        // The order matters: the readiness gate, then management rights, then a fresh uncached
        // check so the priced layout is the one seen now, then item removal.
        net.minecraft.server.level.ServerLevel level = serverLevel();
        Colony c = Colonies.at(level, worldPosition);
        if (pending != null) {
            return status; // already packing
        }
        Status ready = readiness(level, c);
        if (ready != Status.READY && ready != Status.MISSING_ITEMS) {
            status = ready;
            return ready; // MISSING_ITEMS is let through so the bill is tried again
        }
        // c is non-null here because readiness returns OUTSIDE for a null colony, and that result
        // was rejected above.
        if (!c.canManage(player.getUUID())) {
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                sp.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                        "message.allanex.colony.no_rights"));
            }
            return status;
        }
        SeedLayout.Result r = SeedLayout.check(level.getServer(), entries(),
                ColonyTiers.outpostHalf(c.tier));
        if (r.problem() != SeedLayout.Problem.NONE) {
            return status = readiness(level, c);
        }
        List<ItemStack> taken = new ArrayList<>();
        net.neoforged.neoforge.common.crafting.SizedIngredient lack = SeedWorkers.take(level, c, bill(level), taken);
        if (lack != null) {
            // Names the first item that the lacking ingredient matches, or "?" when it matches
            // none.
            missing = lack.ingredient().items()
                    .findFirst()
                    .map(h -> net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(h.value()).getPath())
                    .orElse("?") + " x" + lack.count();
            return status = Status.MISSING_ITEMS;
        }
        missing = null;
        held.addAll(taken);
        muTotal = price(level, r);
        muPaid = 0;
        partsPaid = 0;
        progress = 0;
        feUsed = 0;
        // The contents are fixed from this check; menuButton refuses layout edits while pending is
        // set.
        pending = new SeedContents(SeedContents.VERSION, r.entries(), SeedWorkers.DEFAULT, FE_TOTAL, r.size(), r.blocks());
        // Adds each packed Pattern to the colony once, skipping ids already listed.
        for (UUID id : pending.patterns()) {
            if (!c.seedPatterns.contains(id)) {
                c.seedPatterns.add(id);
            }
        }
        Colonies.changed();
        Allanex.LOG.info("[colony] seed matrix at {} starts packing: {} Patterns, {} blocks, BOM {} MU",
                worldPosition.toShortString(), r.placed().size(), r.blocks(), muTotal);
        setChanged();
        return status = Status.RUNNING;
    }

    @Override
    public boolean menuButton(Player player, int id) {
        if (id == BUTTON_PACK) {
            pack(player);
            return true;
        }
        // Any id of 64 or more steps by 8, and the remainder below 64 encodes slot * 5 +
        // direction.
        int step = id >= BUTTON_STEP8 ? 8 : 1;
        int b = id % BUTTON_STEP8;
        int slot = b / 5;
        // Rejects negative ids, decoded slots of 8 or more (ids 40 to 63 and 104 to 119), ids
        // above PACK, and any edit while packing.
        if (id < 0 || id >= BUTTON_PACK || slot >= CARDS || pending != null) {
            return false;
        }
        // Directions: 0 is −x, 1 is +x, 2 is −z, 3 is +z and 4 is a quarter turn; layout re-clamps
        // the result.
        switch (b % 5) {
            case 0 -> layout(slot, dx[slot] - step, dz[slot], rot[slot]);
            case 1 -> layout(slot, dx[slot] + step, dz[slot], rot[slot]);
            case 2 -> layout(slot, dx[slot], dz[slot] - step, rot[slot]);
            case 3 -> layout(slot, dx[slot], dz[slot] + step, rot[slot]);
            default -> layout(slot, dx[slot], dz[slot], rot[slot] + 1);
        }
        return true;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Only the entity for which isCenter holds drops anything: all nine slots at the block
        // centre and, mid-run, the held bill items one block up.
        if (!isCenter() || level == null) {
            return;
        }
        for (int i = 0; i < inv.size(); i++) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    inv.get(i).copy());
        }
        held.forEach(s -> Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 1,
                pos.getZ() + 0.5, s.copy()));
    }

    // ---- Grid and menu -----------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("menu.allanex.seed_matrix");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new SlotMenu(AllanexMenus.SEED_MATRIX.get(), id, playerInv, worldPosition,
                inv, data, GuiLayouts.SEED_MATRIX);
    }

    @Override
    public GridMember.Role gridRole() {
        return GridMember.Role.CONSUMER;
    }

    @Override
    public EnergyBuffer gridBuffer() {
        return energy;
    }

    @Override
    public int gridMaxOut() {
        return 0;
    }

    @Override
    public int gridMaxIn() {
        // Charges at up to four times the packing draw.
        return energy.room() > 0 ? 3336 : 0;
    }

    @Override
    public int workDraw() {
        // Also reported while starved for power, so the grid still sees the 834 FE demand.
        return status == Status.RUNNING || status == Status.NO_POWER ? FE_PER_TICK : 0;
    }

    @Override
    public boolean gridValid() {
        return !isRemoved();
    }

    @Override
    public String jadeGroup() {
        return "colony";
    }

    @Override
    public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.seed_matrix.patterns", cards(), CARDS));
        out.add(Component.translatable("jade.allanex.seed_matrix.matter", matterPercent()));
        out.add(Component.translatable(status.key()));
        if (status == Status.MISSING_ITEMS && missing != null) {
            out.add(Component.translatable("jade.allanex.seed_matrix.lacks", missing));
        }
        out.add(Component.translatable("jade.allanex.buffer", energy.stored(), energy.capacity()));
    }

    @Override
    public float jadeProgress() {
        // −1 when idle; otherwise, e.g., 600 of 1200 ticks gives 0.5.
        return pending == null ? -1 : progress / (float) DURATION;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 4 is GeckoLib's transition time in ticks; the handler picks PACK or IDLE from the
        // current status.
        controllers.add(new AnimationController<>("main", 4, test -> test.setAndContinue(
                ((SeedMatrixBlockEntity) test.animatable()).status == Status.RUNNING ? PACK : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        inv.serialize(out.child("items"));
        energy.serialize(out.child("energy"));
        out.putIntArray("dx", dx.clone());
        out.putIntArray("dz", dz.clone());
        out.putIntArray("rot", rot.clone());
        List<String> known = new ArrayList<>();
        // Empty strings mark empty slots so the list keeps one entry per slot.
        for (UUID id : ids) {
            known.add(id == null ? "" : id.toString());
        }
        out.store("cards", Codec.STRING.listOf(), known);
        out.putInt("status", status.ordinal());
        out.putInt("progress", progress);
        out.putLong("fe_used", feUsed);
        out.putLong("mu_total", muTotal);
        out.putLong("mu_paid", muPaid);
        out.putInt("parts_paid", partsPaid);
        // Pending contents and held items are written only while packing.
        if (pending != null) {
            out.store("pending", SeedContents.CODEC, pending);
            out.store("held", ItemStack.CODEC.listOf(), List.copyOf(held));
        }
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("items").ifPresent(inv::deserialize);
        in.child("energy").ifPresent(energy::deserialize);
        copy(in.getIntArray("dx").orElse(new int[0]), dx);
        copy(in.getIntArray("dz").orElse(new int[0]), dz);
        copy(in.getIntArray("rot").orElse(new int[0]), rot);
        List<String> known = in.read("cards", Codec.STRING.listOf()).orElse(List.of());
        for (int i = 0; i < CARDS; i++) {
            // Missing or short lists leave the remaining ids null, so the next syncCards treats
            // any Card in those slots as new and places it east of the others.
            ids[i] = i < known.size() && !known.get(i).isEmpty() ? UUID.fromString(known.get(i)) : null;
        }
        // Clamps the stored ordinal so an out-of-range value maps to a valid constant instead of
        // throwing.
        status = Status.values()[Math.clamp(in.getIntOr("status", 0), 0, Status.values().length - 1)];
        progress = in.getIntOr("progress", 0);
        feUsed = in.getLongOr("fe_used", 0);
        muTotal = in.getLongOr("mu_total", 0);
        muPaid = in.getLongOr("mu_paid", 0);
        partsPaid = in.getIntOr("parts_paid", 0);
        pending = in.read("pending", SeedContents.CODEC).orElse(null);
        held.clear();
        if (pending != null) {
            in.read("held", ItemStack.CODEC.listOf()).ifPresent(held::addAll);
        }
        // Forces a fresh layout check on the first tick, since the cached check is not saved.
        dirty = true;
    }

    private static void copy(int[] from, int[] to) {
        // Fills the fixed-length array, zero-padding when the stored array is shorter and ignoring
        // any extra entries.
        for (int i = 0; i < to.length; i++) {
            to[i] = i < from.length ? from[i] : 0;
        }
    }
}
