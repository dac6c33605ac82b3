/*
 * Runs a colony machine that builds swarm entities from stored energy and nanite paste, then
 * charges tethered swarms from its buffer. Each server tick it re-checks which colony it belongs
 * to (once a second), moves energy into tethered swarms, and runs assembly while its colony has an
 * unpaused claim here, nanite work is running and the swarm count is below the tier cap. The flags
 * are cleared every tick and rebuilt by the tick and assemble(); the screen reads them with
 * progress, energy and cached region pairs through value(). Energy, paste, colony id, assembly
 * progress and the releasing state are saved, and releasing picks the animation.
 */
package dev.allanex.colony;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.processing.MachineInput;
import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.AllanexRecipes;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;
import dev.allanex.worker.NaniteSwarmEntity;
import dev.allanex.worker.WorkerAssemblyRecipe;
import dev.allanex.worker.WorkerType;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

import org.jspecify.annotations.Nullable;

public class NaniteHiveBlockEntity extends AllanexBlockEntity
        implements Ticking, GridMember, JadeInfo, MenuProvider, GeoBlockEntity {

    /**
     * Both values are in FE; gridMaxIn never accepts more than INPUT in one call, and accepts less
     * when the buffer is nearly full.
     */
    public static final int CAPACITY = 200_000, INPUT = 8_000;
    public static final Identifier ID = Allanex.id("nanite_hive");

    // ---- screen data and status flags --------------------------------------

    public static final int DATA = 68;

    /**
     * The flags are distinct bits, so several can hold at once; needing paste while unlinked from
     * a buffer gives 1 | 16 = 17.
     */
    public static final int FLAG_NEEDS_PASTE = 1;

    public static final int FLAG_CAP_FULL = 2;

    public static final int FLAG_NO_POWER = 4;

    /**
     * This bit is never stored in the flags field; flags() adds it whenever nanite work is not
     * running.
     */
    public static final int FLAG_STOPPED = 8;

    /**
     * Comes from the cached noBuffer field, which is only refreshed every 20 ticks, so it can lag
     * the real link by up to a second.
     */
    public static final int FLAG_NO_BUFFER = 16;

    public static final int FLAG_NO_RECIPE = 32;

    // ---- geckolib ----------------------------------------------------------

    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.nanite_hive.idle");
    /**
     * Played while releasing is true, and IDLE otherwise.
     */
    private static final RawAnimation RELEASE = RawAnimation.begin()
            .thenLoop("animation.nanite_hive.release");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The hive's FE store, filled by the grid and drained by assembly and tethering; every change
     * calls setChanged so the block entity is saved.
     */
    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY, INPUT, 0, this::setChanged);
    /**
     * A single slot whose filter only takes nanite paste.
     */
    private final MachineInventory paste = new MachineInventory(1, 0,
            s -> s.is(AllanexItems.NANITE_PASTE.get()), this::setChanged);

    private @Nullable UUID colonyId;
    /**
     * Ticks of progress toward assemblyTime; it is reset to 0 whenever the hive is inactive or
     * already at its swarm cap.
     */
    private int assembly;
    /**
     * Copied from the recipe on each assemble() call and not saved, so after a load slot 7 reads 0
     * until assembly runs again.
     */
    private int assemblyTime, assemblyDraw;
    private int flags;
    /**
     * FE handed to swarms on the latest tick, reported by workDraw when nothing is being
     * assembled.
     */
    private int lastTether;
    private boolean releasing, noBuffer;
    private List<NaniteClaims.Pair> pairs = List.of();
    /**
     * Starts far in the past, so the first pairs() call always refreshes; half of MIN_VALUE keeps
     * now - pairsAt from overflowing, which subtracting MIN_VALUE itself would do.
     */
    private long pairsAt = Long.MIN_VALUE / 2;

    /**
     * The screen reads this read-only view; set ignores writes because every value is computed on
     * the server in value().
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return value(index);
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA;
        }
    };

    public NaniteHiveBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.NANITE_HIVE.get(), pos, state);
    }

    public EnergyBuffer energy() {
        return energy;
    }

    public MachineInventory inventory() {
        return paste;
    }

    public @Nullable UUID colonyId() {
        return colonyId;
    }

    public int flags() {
        return flags | (NaniteClaims.running() ? 0 : FLAG_STOPPED);
    }

    public int assembly() {
        return assembly;
    }

    /**
     * Put paste back into the slot if it fits; the rejected part is returned.
     */
    public net.minecraft.world.item.ItemStack returnPaste(net.minecraft.world.item.ItemStack stack) {
        // Returns the whole stack when the slot holds a different item. With 60 paste in the slot
        // and a 10-stack at a 64 limit, room is 4, the slot becomes 64 and 6 come back. An empty
        // slot counts as 0, so room is the full stack limit.
        var cur = paste.get(0);
        if (!cur.isEmpty() && !net.minecraft.world.item.ItemStack.isSameItemSameComponents(cur, stack))
            return stack;
        int room = stack.getMaxStackSize() - cur.getCount();
        int add = Math.min(room, stack.getCount());
        if (add > 0) paste.put(0, stack.copyWithCount(cur.getCount() + add));
        return stack.copyWithCount(stack.getCount() - add);
    }

    private @Nullable Colony colony() {
        // Null when no colony id is known or no server is available.
        return colonyId == null || Colonies.server() == null ? null : Colonies.registry().get(colonyId);
    }

    public List<NaniteClaims.Pair> pairs() {
        Colony c = colony();
        // Off the server, or without a colony, the list is empty and the cache is left untouched.
        if (!(level instanceof ServerLevel sl) || c == null) return List.of();
        // The list is rebuilt at most once every 20 game ticks; the screen's many calls between
        // rebuilds reuse the cached list.
        if (sl.getGameTime() - pairsAt >= 20) {
            pairsAt = sl.getGameTime();
            pairs = NaniteClaims.pairs(sl, c, worldPosition);
        }
        return pairs;
    }

    /**
     * Where swarms are released: a corner offset chosen by the facing, 2.2 blocks above the base.
     */
    public Vec3 releasePoint() {
        Direction f = MachineBlock.front(getBlockState());
        // UP, DOWN and NORTH share one offset. A hive facing north releases at the bottom center
        // shifted +0.5 on X and Z, then raised 2.2.
        Vec3 off = switch (f) {
            case NORTH -> new Vec3(0.5, 0, 0.5);
            case SOUTH -> new Vec3(-0.5, 0, -0.5);
            case EAST -> new Vec3(-0.5, 0, 0.5);
            case WEST -> new Vec3(0.5, 0, -0.5);
            default -> new Vec3(0.5, 0, 0.5);
        };
        return Vec3.atBottomCenterOf(worldPosition).add(off).add(0, 2.2, 0);
    }

    // ---- logic -------------------------------------------------------------

    @Override
    public void serverTick() {
        ServerLevel sl = serverLevel();
        long now = sl.getGameTime();

        // Colony membership is looked up once a second, and the client is synced only when the id
        // changes.
        if (now % 20 == 0) {
            Colony at = Colonies.at(sl, worldPosition);
            UUID id = at == null ? null : at.id;
            if (!Objects.equals(id, colonyId)) {
                colonyId = id;
                syncNow();
            }
        }

        Colony c = colony();
        // Tethering runs every tick while a colony exists, even when the claim is paused or
        // missing, so swarms already out keep charging.
        lastTether = c == null ? 0 : tether(sl, c);
        NaniteClaim cl = c == null ? null : NaniteClaims.hiveClaim(c, worldPosition);
        boolean active = cl != null && cl.state != NaniteClaim.State.PAUSED && NaniteClaims.running();
        // Cleared each tick so only the conditions found on this tick are shown.
        flags = 0;

        if (active) {
            if (now % 40 == 0) sl.playSound(null, worldPosition, AllanexSounds.of("nanite_swarm_loop"), SoundSource.BLOCKS, 1f, 1f);
            // The buffer-link lookup is throttled to every 20 ticks; the cached result is used in
            // between.
            if (now % 20 == 0) noBuffer = NaniteEngine.linkedBuffer(sl, c, worldPosition) == null;
            if (noBuffer) flags |= FLAG_NO_BUFFER;
            // Tier 6 and above may keep two swarms out, lower tiers one; at the cap progress drops
            // to 0.
            int cap = c.tier >= 6 ? 2 : 1;
            if (cl.swarms.size() < cap) assemble(sl, c, cl);
            else assembly = 0;
        } else {
            assembly = 0;
        }

        // Releasing stays true while a swarm is being built or any swarm of the claim exists, and
        // a change is synced so the client switches animation.
        boolean rel = active && (assembly > 0 || !cl.swarms.isEmpty());
        if (rel != releasing) {
            releasing = rel;
            syncNow();
        }
    }

    /**
     * Charges the tethered swarms of this hive's claims from the buffer, at most
     * 4000 FE each per tick; returns the total moved.
     */
    private int tether(ServerLevel sl, Colony c) {
        int moved = 0;
        // Only claims whose hive is this block are served; swarms that are not loaded make
        // getEntity fail the instanceof test and are skipped.
        for (NaniteClaim cl : c.claims)
            if (cl.hivePos.equals(worldPosition))
                for (UUID id : cl.swarms)
                    if (sl.getEntity(id) instanceof NaniteSwarmEntity s && s.tethered()) {
                        // With 2,500 FE stored, a swarm with 10,000 room and a 4,000 rate, 2,500
                        // is given and the buffer empties.
                        int give = Math.min(NaniteSwarmEntity.TETHER_RATE, Math.min(s.room(), energy.stored()));
                        if (give > 0) {
                            energy.drain(s.charge(give));
                            moved += give;
                        }
                    }
        return moved;
    }

    /**
     * Resolve the worker_assembly recipe for this machine from the data pack.
     * assemble() reads time, fe_per_tick and the paste gate from here every tick.
     * A missing recipe leaves the hive stopped and is logged once a minute.
     */
    private java.util.Optional<WorkerAssemblyRecipe> recipe(ServerLevel sl) {
        // When several recipes name this machine, the first in stream order is used.
        return sl.recipeAccess().recipeMap()
                .byType(AllanexRecipes.WORKER_ASSEMBLY.get()).stream()
                .map(RecipeHolder::value)
                .filter(r -> r.forMachine(ID))
                .findFirst();
    }

    private void assemble(ServerLevel sl, Colony c, NaniteClaim cl) {
        var found = recipe(sl);
        if (found.isEmpty()) {
            // 1200 ticks is one minute at 20 ticks per second, so the log is not flooded while the
            // flag stays set every tick.
            if (sl.getGameTime() % 1200 == 0)
                Allanex.LOG.error("[nanite] hive {} cannot assemble a swarm: no worker_assembly recipe names machine {} (data pack removed it?)",
                        worldPosition.toShortString(), ID);
            flags |= FLAG_NO_RECIPE;
            return;
        }
        var r = found.get();
        // Stored before any gate, so the screen's percent and workDraw follow the current recipe
        // even while the hive is blocked.
        assemblyTime = r.time(); assemblyDraw = r.fePerTick();
        WorkerType type = WorkerType.NANITE_SWARM;
        // Tier, the colony-wide worker cost cap and the per-type sub-cap are all checked before
        // paste, so a capped hive shows CAP_FULL even with paste loaded.
        if (c.tier < r.minTier()
                || c.workerCost() + type.capCost() > ColonyTiers.workerCap(c.tier)
                || c.workerCount(type.id()) >= type.subCap(c.tier)) {
            flags |= FLAG_CAP_FULL;
            return;
        }
        // The recipe sees an empty first slot and the paste stack as the second.
        if (!r.matches(new MachineInput(List.of(ItemStack.EMPTY, paste.get(0))), sl)) {
            flags |= FLAG_NEEDS_PASTE;
            return;
        }
        // Each tick with enough FE drains one tick's draw and advances one step; a recipe of 200
        // ticks at 50 FE costs 10,000 FE in all. Short on FE, progress holds and the claim waits
        // in WAIT_FE.
        if (assembly < assemblyTime) {
            if (energy.stored() < r.fePerTick()) {
                flags |= FLAG_NO_POWER;
                cl.state = NaniteClaim.State.WAIT_FE;
                return;
            }
            energy.drain(r.fePerTick());
            assembly++;
            cl.state = NaniteClaim.State.RUN;
            return;
        }
        // Paste is taken only on the finishing tick, after the match check above passed on that
        // same tick.
        for (SizedIngredient part : r.parts()) paste.shrink(0, part.count());
        Vec3 at = releasePoint();
        NaniteSwarmEntity s = NaniteSwarmEntity.create(sl, at, worldPosition, c.id, cl.id);
        sl.addFreshEntity(s);
        // Recording the swarm in the claim and the colony's workers makes it count toward the cap
        // checks from the next tick on.
        cl.swarms.add(s.getUUID());
        c.workers.put(s.getUUID(), new Colony.WorkerEntry(s.getUUID(), type.id(),
                type.capCost(), s.chunkPosition().pack(), sl.getGameTime()));
        // Progress restarts from zero for the next swarm.
        assembly = 0;
        ColonyEvents.worker(c, "assembled:nanite_swarm");
        Colonies.changed();
        Allanex.LOG.info("[nanite] hive {} released swarm {} for claim {}",
                worldPosition.toShortString(), s.getUUID().toString().substring(0, 8),
                cl.id.toString().substring(0, 8));
    }

    // ---- screen ------------------------------------------------------------

    private int value(int i) {
        Colony c = colony();
        NaniteClaim cl = c == null ? null : NaniteClaims.hiveClaim(c, worldPosition);
        if (cl == null && c != null) {
            // With no active claim, keep showing the last one if it finished.
            NaniteClaim last = NaniteClaims.lastClaim(c, worldPosition);
            if (last != null && last.state == NaniteClaim.State.DONE) cl = last;
        }
        // Indices 10 to 65 hold 8 rows of 7 values, given relative to the hive to keep them small.
        // Index 24 is row 2, column 0: the X of that pair's first corner minus the hive's X. Rows
        // past the list read 0.
        if (i >= 10 && i < 10 + 8 * 7) {
            List<NaniteClaims.Pair> list = pairs();
            int row = (i - 10) / 7;
            if (row >= list.size()) return 0;
            NaniteClaims.Pair p = list.get(row);
            return switch ((i - 10) % 7) {
                case 0 -> p.a().getX() - worldPosition.getX();
                case 1 -> p.a().getY() - worldPosition.getY();
                case 2 -> p.a().getZ() - worldPosition.getZ();
                case 3 -> p.b().getX() - worldPosition.getX();
                case 4 -> p.b().getY() - worldPosition.getY();
                case 5 -> p.b().getZ() - worldPosition.getZ();
                default -> p.yMax() - worldPosition.getY();
            };
        }
        return switch (i) {
            // 0 means no claim, so the displayed state's ordinal is shifted up by one.
            case 0 -> cl == null ? 0 : NaniteClaims.shown(cl).ordinal() + 1;
            case 1 -> cl == null ? 0 : cl.percent();
            case 2 -> cl == null ? 0 : Math.min(cl.layer(), cl.layers());
            case 3 -> cl == null ? 0 : cl.layers();
            // Energy is sent in units of 100 FE; the 200,000 capacity reads as 2000.
            case 4 -> energy.stored() / 100;
            case 5 -> energy.capacity() / 100;
            case 6 -> cl == null ? 0 : cl.swarms.size();
            // Integer percent: 50 of 200 ticks reads 25, and a zero time reads 0 instead of
            // dividing.
            case 7 -> assemblyTime == 0 ? 0 : assembly * 100 / assemblyTime;
            case 8 -> flags();
            case 9 -> pairs().size();
            case 66 -> AllanexConfig.NANITE_MAX_CLAIM_Y.get();
            // Index 67 lands here: the claim's reference height above its lowest Y.
            default -> cl == null ? 0 : cl.refY - cl.min.getY();
        };
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Only when isCenter() holds on the server is a copy of the slot's paste dropped at the
        // block center and the claim system told the hive is gone.
        if (isCenter() && level instanceof ServerLevel sl) {
            // Drop the paste that is sitting in the slot.
            net.minecraft.world.Containers.dropItemStack(sl, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, paste.get(0).copy());
            NaniteClaims.hiveRemoved(sl, pos);
        }
    }

    // ---- GridMember --------------------------------------------------------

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
        return Math.min(INPUT, energy.room());
    }

    @Override
    public int workDraw() {
        // Reports the recipe's per-tick draw while assembling, otherwise the FE given to swarms on
        // the latest tick.
        return assembly > 0 ? assemblyDraw : lastTether;
    }

    @Override
    public boolean gridValid() {
        return !isRemoved();
    }

    // ---- Jade --------------------------------------------------------------

    @Override
    public String jadeGroup() {
        return "colony";
    }

    @Override
    public void jadeLines(List<net.minecraft.network.chat.Component> out) {
        Colony c = colony();
        NaniteClaim cl = c == null ? null : NaniteClaims.hiveClaim(c, worldPosition);
        if (cl == null) out.add(Component.translatable("jade.allanex.nanite_hive.idle"));
        else {
            out.add(Component.translatable("jade.allanex.nanite_hive.claim", cl.percent(),
                    Math.min(cl.layer(), cl.layers()), cl.layers()));
            out.add(Component.translatable("jade.allanex.nanite_hive.state",
                    Component.translatable("nanite.allanex.state." + NaniteClaims.shown(cl).getSerializedName())));
        }
        out.add(Component.translatable("jade.allanex.buffer", energy.stored(), energy.capacity()));
    }

    @Override public float jadeProgress() {
        Colony c = colony();
        NaniteClaim cl = c == null ? null : NaniteClaims.hiveClaim(c, worldPosition);
        // -1 when there is no active claim, otherwise claim percent as a 0 to 1 fraction.
        return cl == null ? -1 : cl.percent() / 100f;
    }

    // ---- menu --------------------------------------------------------------

    @Override
    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable("menu.allanex.nanite_hive");
    }

    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id,
                                                                          net.minecraft.world.entity.player.Inventory inv, net.minecraft.world.entity.player.Player player) {
        return new SlotMenu(AllanexMenus.NANITE_HIVE.get(), id, inv, worldPosition,
                paste, data, GuiLayouts.NANITE_HIVE);
    }

    // ---- geckolib ----------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 6 ticks and picks the animation from releasing, which reaches the client
        // through syncNow.
        controllers.add(new AnimationController<>("main", 6, test ->
                test.setAndContinue(((NaniteHiveBlockEntity) test.animatable()).releasing ? RELEASE : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ---- persistence -------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        energy.serialize(out.child("energy"));
        paste.serialize(out.child("items"));
        // The colony key is left out when no colony is set, and loading reads a missing key back
        // as null.
        if (colonyId != null) out.store("colony", UUIDUtil.CODEC, colonyId);
        out.putInt("assembly", assembly);
        out.putBoolean("releasing", releasing);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(energy::deserialize);
        in.child("items").ifPresent(paste::deserialize);
        colonyId = in.read("colony", UUIDUtil.CODEC).orElse(null);
        // Progress survives reloads, but assemblyTime does not, so the percent stays 0 until the
        // next assemble() call.
        assembly = in.getIntOr("assembly", 0);
        releasing = in.getBooleanOr("releasing", false);
    }
}
