/*
 * Runs a multiblock launcher that packs its cargo slots into one empty crate and throws it at a
 * catch net. Each server tick prunes old shot and miss times, then walks a fixed chain of checks
 * to pick a status, and fires only when that status is READY. Firing solves a wind-adjusted arc,
 * drains energy and spawns a FallingCrateEntity; the flight later reports back through shotResult,
 * which can pause the launcher after repeated misses. Aiming is a two-click wrench handshake:
 * wrench stores a link start on the wrench, and targetFromWrench reads it on a catch net and calls
 * setTarget. A static per-level set of loaded centre positions backs the level-wide shot, miss and
 * pause totals.
 */
package dev.allanex.logistics;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;
import com.mojang.serialization.Codec;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.energy.WrenchItem;
import dev.allanex.energy.Wrenchable;
import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MenuButtons;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;
import dev.allanex.storage.CrateBlockEntity;
import dev.allanex.storage.FallingCrateEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * The Crate Launcher: fires a crate at a {@link CatchNetBlock}. One shot costs
 * a flat fee plus a per-block distance charge, drawn from an internal energy
 * buffer.
 *
 * <p>The inventory is 28 slots: 27 cargo slots and a staging slot for the
 * empty crate that carries the cargo. A partially-loaded launcher fires once
 * its inputs have been quiet for a while.
 *
 * <p>The arc is solved against the current wind. Three misses inside the
 * pause window pause the launcher until it is reset from its screen or, after
 * a while, by a colony at its position.
 */
public class CrateLauncherBlockEntity extends AllanexBlockEntity
        implements Ticking, GridMember, JadeInfo, MenuProvider, MenuButtons, GeoBlockEntity, Wrenchable {

    /**
     * Cargo uses indices 0 to 26, so every loop bounded by i < SLOTS covers cargo only and never
     * the staging slot.
     */
    public static final int SLOTS = 27;
    /**
     * The staging slot sits just past the cargo range, which makes the inventory SLOTS + 1 = 28
     * slots.
     */
    public static final int CRATE_SLOT = SLOTS;
    /**
     * With shotCost = 1000 + ceil(40 * d), a full buffer of 16,000 pays for horizontal distances
     * up to 375 blocks, since ceil(40 * 375) = 15,000.
     */
    public static final int CAPACITY = 16_000;
    /**
     * Minimum horizontal distance in blocks, enforced both in setTarget and in evaluate.
     */
    public static final int MIN_RANGE = 8;
    /**
     * Ticks between shots; workDraw also divides the shot cost by it.
     */
    public static final int COOLDOWN = 60;
    /** Inputs left untouched this long fire a partially-filled magazine. */
    public static final int IDLE_FIRE = 200;
    /**
     * Pausing needs this many misses within PAUSE_WINDOW ticks of the newest miss.
     */
    public static final int PAUSE_MISSES = 3;
    public static final int PAUSE_WINDOW = 12_000;
    /**
     * Shot and miss times older than this are pruned each tick, so the miss list can hold entries
     * older than the pause window.
     */
    public static final int STATS_WINDOW = 24_000;
    /** Ticks a paused launcher waits before a colony at its position resets it. */
    public static final int CORE_RESET = 6_000;

    /**
     * evaluate returns the first status whose check fails. Ordinals go to the menu and into the
     * save, so reordering the constants changes how existing values read.
     */
    public enum Status {
        READY, NO_TARGET, OUT_OF_RANGE, WAITING, COOLDOWN, NO_CRATE, NO_POWER, BUSY, NO_ARC, PAUSED;
        /**
         * For example, NO_POWER becomes "state.allanex.launcher.no_power".
         */
        public String key() { return "state.allanex.launcher." + name().toLowerCase(Locale.ROOT); }
    }

    // ---- Level indexes -----------------------------------------------------------

    private static final Map<Level, Set<BlockPos>> LIVE = new WeakHashMap<>();

    /**
     * Resolves the stored positions into launchers that are loaded, still a launcher and not
     * removed. Stale positions are skipped here but left in the set.
     */
    private static List<CrateLauncherBlockEntity> live(Level level) {
        var out = new ArrayList<CrateLauncherBlockEntity>();
        // Loops over a snapshot, so the set can change during the loop without breaking iteration.
        // The WeakHashMap drops a level's entry once nothing else holds that level.
        for (var p : List.copyOf(LIVE.getOrDefault(level, Set.of()))) {
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof CrateLauncherBlockEntity l && !l.isRemoved()) {
                out.add(l);
            }
        }
        return out;
    }

    /** Shots still inside the stats window, summed over a level's loaded launchers. */
    public static int levelShots(net.minecraft.world.level.Level level) {
        // The lists are pruned only in serverTick, so each sum reflects state as of each
        // launcher's last tick.
        return live(level).stream().mapToInt(CrateLauncherBlockEntity::shots).sum();
    }

    public static int levelMisses(net.minecraft.world.level.Level level) {
        return live(level).stream().mapToInt(CrateLauncherBlockEntity::misses).sum();
    }

    /** Launchers currently paused in a level. */
    public static int levelPaused(net.minecraft.world.level.Level level) {
        return (int) live(level).stream().filter(CrateLauncherBlockEntity::paused).count();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the centre block of a server-side launcher is indexed, which keeps each multiblock
        // from being counted more than once.
        if (level instanceof ServerLevel sl && isCenter()) {
            LIVE.computeIfAbsent(sl, k -> new HashSet<>()).add(worldPosition.immutable());
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Removal is not gated on isCenter; removing a position that was never added does nothing.
        if (level instanceof ServerLevel sl) {
            var s = LIVE.get(sl);
            if (s != null) s.remove(worldPosition);
        }
    }

    // ---- Animation ---------------------------------------------------------------
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.crate_launcher.idle");
    /**
     * THROW plays once when triggered as "throw" on the "main" controller; otherwise IDLE loops.
     */
    private static final RawAnimation THROW = RawAnimation.begin().thenPlay("animation.crate_launcher.throw");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // ---- State ---------------------------------------------------------------
    private final MachineInventory inv = new MachineInventory(SLOTS + 1, 0, s -> true, this::inputChanged) {
        // Cargo slots refuse filled crates, so crates never nest inside a shipment. The staging
        // slot takes only the plain crate item, and only when it is empty.
        @Override
        public boolean isValid(int index, ItemResource resource) {
            var s = resource.toStack(1);
            if (index < SLOTS) return !CrateBlockEntity.isFilledCrate(s);
            // A plain, empty crate ships; filled crates stay behind.
            return index == CRATE_SLOT && s.is(AllanexItems.CRATE.get()) && !CrateBlockEntity.isFilledCrate(s);
        }

        // The cap applies to the staging slot only; cargo slots keep the base capacity.
        @Override
        protected int getCapacity(int index, ItemResource resource) {
            // The staging slot holds at most 16 crates.
            return index == CRATE_SLOT ? Math.min(16, super.getCapacity(index, resource))
                    : super.getCapacity(index, resource);
        }
    };
    /**
     * The 512 matches the per-tick intake that gridMaxIn reports while the buffer has room.
     */
    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY, 512, 0, this::setChanged);
    /**
     * Records the player who set the target; award forwards flight rewards to it.
     */
    private final LinkerRef linker = new LinkerRef();

    /**
     * Each list holds the game time of one event. Their sizes are the shot and miss counts.
     */
    private final List<Long> shots = new ArrayList<>();
    private final List<Long> misses = new ArrayList<>();

    private @Nullable BlockPos target;
    /**
     * Game time of the last inventory change; drives the idle-fire rule in evaluate.
     */
    private long lastInput;
    /**
     * Earliest game time of the next shot, set by fire after a shot or a failed arc.
     */
    private long nextFire;
    private int angle;
    /**
     * 0 means no shot yet, 1 a hit and 2 a miss, as written by shotResult and read by lastShot.
     */
    private int lastResult;
    private double lastMiss;
    private boolean lastRefused;
    private boolean paused;
    private long pausedAt;
    /**
     * Stays NO_TARGET until the first tick re-evaluates it.
     */
    private Status status = Status.NO_TARGET;

    public CrateLauncherBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.CRATE_LAUNCHER.get(), pos, state);
    }

    /**
     * Any change the inventory reports, in cargo or the staging slot, restarts the idle countdown.
     * While level is null, the time is left unchanged.
     */
    private void inputChanged() {
        setChanged();
        if (level != null) lastInput = level.getGameTime();
    }

    // ---- Screen data ---------------------------------------------------------
    public MachineInventory inventory() { return inv; }
    /**
     * Automation view of the same slots, so the isValid and capacity rules above also apply to it.
     */
    public ResourceHandler<ItemResource> items() { return inv.automation(); }
    public EnergyBuffer energy() { return energy; }
    public @Nullable BlockPos target() { return target; }
    public Status status() { return status; }
    public boolean paused() { return paused; }
    public int angle() { return angle; }
    public int lastResult() { return lastResult; }
    public double lastMiss() { return lastMiss; }
    public boolean lastRefused() { return lastRefused; }
    /**
     * Includes every shot up to STATS_WINDOW ticks old, as of the last prune.
     */
    public int shots() { return shots.size(); }
    public int misses() { return misses.size(); }

    /** Where shots leave the block: two blocks above the centre. */
    public Vec3 launchPoint() {
        // For a launcher at (0, 64, 0) this is (0.5, 66, 0.5).
        return new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + 2.0, worldPosition.getZ() + 0.5);
    }

    /**
     * Measures horizontal distance only, from the launch point to the aim point that LaunchedCrate
     * derives from the target. Height is checked separately as a block-level difference.
     */
    public double distance() {
        if (target == null) return 0.0;
        var t = LaunchedCrate.target(target);
        var s = launchPoint();
        return Math.sqrt((t.x - s.x) * (t.x - s.x) + (t.z - s.z) * (t.z - s.z));
    }

    /**
     * A distance of 20 costs 1000 + 800 = 1800. A distance of 20.3 costs 1000 + ceil(812.0) =
     * 1812.
     */
    public int shotCost() {
        return 1000 + (int) Math.ceil(40.0 * distance());
    }

    /** Serverside target assignment; returns a refusal key, null on success. */
    public @Nullable String setTarget(@Nullable BlockPos node, @Nullable ServerPlayer by) {
        // A null node clears the target and skips all checks.
        if (node != null) {
            var t = LaunchedCrate.target(node);
            var s = launchPoint();
            double d = Math.sqrt((t.x - s.x) * (t.x - s.x) + (t.z - s.z) * (t.z - s.z));
            int dy = node.getY() - worldPosition.getY();
            // A refusal returns before the assignment below, so the previous target stays in
            // place.
            if (d < MIN_RANGE || d > AllanexConfig.LAUNCHER_MAX_RANGE.get()) return "message.allanex.launcher.range";
            // dy compares block Y values of the net and this block, so the accepted band is 32
            // blocks below to 24 above, both inclusive.
            if (dy < -32 || dy > 24) return "message.allanex.launcher.height";
        }
        target = node == null ? null : node.immutable();
        // Without a player, the linker keeps whoever was recorded before.
        if (by != null) linker.set(by);
        syncNow();
        return null;
    }

    /** Wrench with a completed link around a catch net: target it. */
    public static InteractionResult targetFromWrench(ServerLevel sl, ServerPlayer player, ItemStack wrench,
                                                     BlockPos node) {
        // Fails if the wrench holds no link start, the link was started in another dimension, or
        // the stored position no longer holds a launcher. The link start is kept in all of these
        // cases.
        var start = wrench.get(AllanexComponents.LINK_START.get());
        if (start == null || !start.node().dimension().equals(sl.dimension())
                || !(sl.getBlockEntity(start.node().pos()) instanceof CrateLauncherBlockEntity launcher)) {
            player.sendOverlayMessage(Component.translatable("message.allanex.launcher.no_launcher"));
            return InteractionResult.FAIL;
        }
        // The link start is cleared before the target is set, so after a refusal the handshake
        // must be started again.
        wrench.remove(AllanexComponents.LINK_START.get());
        var refusal = launcher.setTarget(node, player);
        // On success, the message shows the net's coordinates and the distance to one decimal
        // place.
        player.sendSystemMessage(refusal == null
                ? Component.translatable("message.allanex.launcher.targeted",
                        node.getX(), node.getY(), node.getZ(),
                        String.format(Locale.ROOT, "%.1f", launcher.distance()))
                : Component.translatable(refusal));
        return refusal == null ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    @Override
    public InteractionResult wrench(ServerPlayer player) {
        // Non-centre parts hand the click to the centre, so the link start always records the
        // centre position.
        if (!isCenter() && level != null && level.getBlockEntity(getCenter()) instanceof CrateLauncherBlockEntity c) {
            return c.wrench(player);
        }
        // First click of the targeting handshake; the second click on a catch
        // net aims the launcher there.
        var stack = player.getMainHandItem().getItem() instanceof WrenchItem
                ? player.getMainHandItem() : player.getOffhandItem();
        stack.set(AllanexComponents.LINK_START.get(),
                new AllanexComponents.LinkStart(GlobalPos.of(level.dimension(), worldPosition), Direction.UP,
                        level.getGameTime()));
        player.sendOverlayMessage(Component.translatable("message.allanex.launcher.first"));
        return InteractionResult.SUCCESS;
    }

    /**
     * Clears the pause and the miss history but keeps the shot history.
     */
    public void reset() {
        paused = false;
        misses.clear();
        setChanged();
        syncNow();
    }

    // ---- Flight callbacks ----------------------------------------------------
    void shotResult(boolean hit, double missBy, boolean refused) {
        long now = level.getGameTime();
        // Codes 1 and 2 select the hit and miss texts in lastShot and are sent to the menu as
        // index 4.
        lastResult = hit ? 1 : 2;
        lastMiss = missBy;
        lastRefused = refused;
        if (!hit) {
            misses.add(now);
            // Counts misses, including this one, that fall within PAUSE_WINDOW ticks of now.
            // Misses at 0, 5,000 and 11,000 pause at 11,000; misses at 0, 5,000 and 13,000 do not,
            // because the one at 0 falls outside.
            long recent = misses.stream().filter(t -> now - t <= PAUSE_WINDOW).count();
            // Checking !paused keeps pausedAt at the first pause, so later misses from crates
            // still in flight do not push back the colony reset.
            if (recent >= PAUSE_MISSES && !paused) {
                paused = true;
                pausedAt = now;
                Allanex.LOG.info("[launcher] {} paused after {} misses", worldPosition.toShortString(), PAUSE_MISSES);
            }
        }
        setChanged();
        syncNow();
    }

    /**
     * Passes the reward through to whichever player the linker holds.
     */
    void award(ServerLevel sl, Vec3 at, String path) {
        linker.award(sl, at, path);
    }

    // ---- Ticking -------------------------------------------------------------
    private boolean inputFull() {
        // Full means every cargo slot holds something, not that every stack is at its maximum.
        for (int i = 0; i < SLOTS; i++) if (inv.get(i).isEmpty()) return false;
        return true;
    }

    private boolean inputEmpty() {
        for (int i = 0; i < SLOTS; i++) if (!inv.get(i).isEmpty()) return false;
        return true;
    }

    @Override
    public void serverTick() {
        var sl = serverLevel();
        long now = sl.getGameTime();
        // Pruning runs before evaluate, so the counts shown and sent are current for this tick.
        shots.removeIf(t -> now - t > STATS_WINDOW);
        misses.removeIf(t -> now - t > STATS_WINDOW);
        // Records the previous status because fire can overwrite it with NO_ARC. The sync then
        // runs only when the final status differs.
        var before = status;
        status = evaluate(sl, now);
        if (status == Status.READY) fire(sl, now);
        if (status != before) syncNow();
    }

    private Status evaluate(ServerLevel sl, long now) {
        if (paused) {
            // After a while, a colony at this position lifts the pause;
            // elsewhere it stays paused until reset by hand.
            if (now - pausedAt < CORE_RESET || Colonies.server() == null || Colonies.at(sl, worldPosition) == null) {
                return Status.PAUSED;
            }
            Allanex.LOG.info("[launcher] the Core reset {}", worldPosition.toShortString());
            // After the reset, evaluation carries on in the same tick, so the launcher can fire
            // right away.
            reset();
        }
        // A target that is unloaded or no longer a catch net waits as NO_TARGET while its position
        // is kept.
        if (target == null || !sl.isLoaded(target) || !(sl.getBlockState(target).getBlock() instanceof CatchNetBlock)) {
            return Status.NO_TARGET;
        }
        double d = distance();
        int dy = target.getY() - worldPosition.getY();
        // Re-applies the setTarget limits every tick, so a target accepted earlier is held back
        // whenever it fails them now.
        if (d < MIN_RANGE || d > AllanexConfig.LAUNCHER_MAX_RANGE.get() || dy < -32 || dy > 24) return Status.OUT_OF_RANGE;
        // Fire when everything's aboard, or the chute has been quiet.
        if (inputEmpty() || (!inputFull() && now - lastInput < IDLE_FIRE)) return Status.WAITING;
        if (now < nextFire) return Status.COOLDOWN;
        // Checked only after cargo and cooldown, so a launcher lacking both cargo and a crate
        // shows WAITING.
        if (inv.get(CRATE_SLOT).isEmpty()) return Status.NO_CRATE;
        if (energy.stored() < shotCost()) return Status.NO_POWER;
        // Caps the crates in flight across the whole level, not per launcher.
        if (LaunchedCrate.inFlight(sl) >= AllanexConfig.LAUNCHER_MAX_IN_FLIGHT.get()) return Status.BUSY;
        return Status.READY;
    }

    /**
     * Runs only right after evaluate returned READY in the same tick, so target, crate and energy
     * are present.
     */
    private void fire(ServerLevel sl, long now) {
        var start = launchPoint();
        var aim = LaunchedCrate.target(target);
        double factor = AllanexConfig.GONDOLA_WIND_FACTOR.get();
        // The wind at the launch point is scaled by the configured factor into the acceleration
        // the arc is solved against.
        var accel = LaunchArc.acceleration(LaunchArc.wind(sl, start), factor);
        var arc = LaunchArc.solve(sl, start, aim, accel,
                s -> s.is(AllanexBlocks.CRATE_LAUNCHER.get()) || s.getBlock() instanceof CatchNetBlock);
        // A null arc means no usable path was found right now.
        if (arc == null) {
            // Geometry says no at this moment; re-evaluate after a breather.
            status = Status.NO_ARC;
            // Retries 20 ticks later; until then evaluate reports COOLDOWN.
            nextFire = now + 20;
            return;
        }

        // Pack the cargo into the crate, then launch it.
        var contents = new ArrayList<ItemStack>();
        // Copies every cargo slot, empty ones included, so the crate's contents always list 27
        // entries in slot order before the slots are cleared.
        for (int i = 0; i < SLOTS; i++) {
            contents.add(inv.get(i).copy());
            inv.put(i, ItemStack.EMPTY);
        }
        // Exactly one crate leaves the staging slot and carries the cargo as its container
        // component.
        var crate = inv.get(CRATE_SLOT).copyWithCount(1);
        inv.shrink(CRATE_SLOT, 1);
        crate.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents));

        // evaluate has checked that this much is stored in the same tick.
        energy.drain(shotCost());
        double d = distance();
        // The flight record carries the origin, target and distance for the return call into
        // shotResult.
        FallingCrateEntity.launch(sl, start, arc.velocity(), crate,
                new LaunchedCrate.Flight(worldPosition, target, d, false, 0));

        angle = arc.angle();
        // Sets the cooldown only after a real launch; a missing arc uses the shorter 20-tick
        // retry.
        nextFire = now + COOLDOWN;
        shots.add(now);
        // Plays on clients through the "main" controller set up in registerControllers.
        triggerAnim("main", "throw");
        sl.playSound(null, worldPosition, AllanexSounds.of("launcher_fire"), SoundSource.BLOCKS, 1.0f, 0.6f);
        sl.sendParticles(ParticleTypes.CLOUD, start.x, start.y, start.z, 12, 0.3, 0.2, 0.3, 0.05);
        sl.sendParticles(ParticleTypes.CRIT, start.x, start.y, start.z, 16, 0.3, 0.3, 0.3, 0.3);
        Allanex.LOG.info("[launcher] {} fired at {}: {} degrees, {} blocks, {} ticks",
                worldPosition.toShortString(), target.toShortString(), angle,
                String.format(Locale.ROOT, "%.1f", d), arc.ticks());
        setChanged();
    }

    // ---- MenuButtons (paused -> reset) ---------------------------------------
    @Override
    public boolean menuButton(Player player, int id) {
        // Button 0 resets only while paused; any other id or state is ignored.
        if (id == 0 && paused) {
            reset();
            return true;
        }
        return false;
    }

    // ---- Breaking the block drops the inventory ------------------------------
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Drops all 28 slots at the broken position, but only from the centre on the server, so
        // the contents drop once.
        if (level instanceof ServerLevel && isCenter()) {
            for (int i = 0; i < inv.size(); i++) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, inv.get(i).copy());
            }
        }
    }

    // ---- GridMember ----------------------------------------------------------
    @Override public GridMember.Role gridRole() { return GridMember.Role.CONSUMER; }
    @Override public EnergyBuffer gridBuffer() { return energy; }
    /**
     * Stops accepting grid energy once the buffer has no room.
     */
    @Override public int gridMaxIn() { return energy.room() > 0 ? 512 : 0; }
    @Override public int gridMaxOut() { return 0; }
    /**
     * Spreads a shot's cost over one cooldown: a cost of 1800 reports 30 per tick while a target
     * is set and cargo is present.
     */
    @Override public int workDraw() { return target != null && !inputEmpty() ? shotCost() / COOLDOWN : 0; }
    @Override public boolean gridValid() { return !isRemoved(); }

    // ---- Jade ----------------------------------------------------------------
    @Override public String jadeGroup() { return "logistics"; }

    @Override
    public void jadeLines(List<Component> out) {
        if (target == null) {
            out.add(Component.translatable(Status.NO_TARGET.key()));
            return;
        }
        out.add(Component.translatable("jade.allanex.launcher.target", Math.round(distance()), angle));
        out.add(Component.translatable("jade.allanex.launcher.energy", energy.stored(), energy.capacity()));
        out.add(lastShot());
        // Only statuses that signal a problem are added; READY and WAITING are left out as normal
        // operation.
        if (status != Status.READY && status != Status.WAITING) out.add(Component.translatable(status.key()));
    }

    public Component lastShot() {
        // Codes other than 1 and 2, including 0 from a fresh block, show the no-shot text.
        return switch (lastResult) {
            case 1 -> Component.translatable("screen.allanex.launcher.hit");
            case 2 -> Component.translatable(lastRefused ? "screen.allanex.launcher.miss_full"
                    : "screen.allanex.launcher.miss", String.format(Locale.ROOT, "%.1f", lastMiss));
            default -> Component.translatable("screen.allanex.launcher.none");
        };
    }

    @Override public float jadeProgress() { return energy.fillRatio(); }

    // ---- Menu ----------------------------------------------------------------
    private final ContainerData data = new ContainerData() {
        // Values the menu syncs: energy 0 and 1, distance 2, angle 3, result 4, miss 5, pause flag
        // 6, status ordinal 7, and staged crate count for 8 and any other index.
        @Override
        public int get(int i) {
            return switch (i) {
                case 0 -> energy.stored();
                case 1 -> energy.capacity();
                case 2 -> (int) Math.round(distance());
                case 3 -> angle;
                case 4 -> lastResult;
                // Keeps one decimal of the miss distance as an int: 3.46 becomes 35.
                case 5 -> (int) Math.round(lastMiss * 10);
                case 6 -> paused ? 1 : 0;
                case 7 -> status.ordinal();
                default -> inv.get(CRATE_SLOT).getCount();
            };
        }

        // Read-only, so values sent back from the client are discarded.
        @Override public void set(int i, int v) {}
        // Nine entries, matching indices 0 to 8 above.
        @Override public int getCount() { return 9; }
    };

    @Override public Component getDisplayName() { return getBlockState().getBlock().getName(); }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new SlotMenu(AllanexMenus.CRATE_LAUNCHER.get(), id, playerInv, worldPosition, inv, data, GuiLayouts.CRATE_LAUNCHER);
    }

    // ---- Geckolib ------------------------------------------------------------
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No transition ticks; IDLE plays by default and THROW is registered only as a trigger.
        var main = new AnimationController<CrateLauncherBlockEntity>("main", 0, test -> test.setAndContinue(IDLE));
        main.triggerableAnim("throw", THROW);
        controllers.add(main);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // ---- Persistence ---------------------------------------------------------
    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        inv.serialize(out.child("inv"));
        energy.serialize(out.child("energy"));
        linker.save(out);
        if (target != null) out.store("target", BlockPos.CODEC, target);
        out.putLong("lastInput", lastInput);
        out.putLong("nextFire", nextFire);
        out.putInt("angle", angle);
        out.putInt("lastResult", lastResult);
        out.putDouble("lastMiss", lastMiss);
        out.putBoolean("lastRefused", lastRefused);
        out.putBoolean("paused", paused);
        out.putLong("pausedAt", pausedAt);
        // Saved as an ordinal, so the order of the Status constants is part of the save format.
        out.putInt("status", status.ordinal());
        out.store("shots", Codec.LONG.listOf(), List.copyOf(shots));
        out.store("misses", Codec.LONG.listOf(), List.copyOf(misses));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("inv").ifPresent(inv::deserialize);
        in.child("energy").ifPresent(energy::deserialize);
        linker.load(in);
        target = in.read("target", BlockPos.CODEC).orElse(null);
        lastInput = in.getLongOr("lastInput", 0);
        nextFire = in.getLongOr("nextFire", 0);
        angle = in.getIntOr("angle", 0);
        lastResult = in.getIntOr("lastResult", 0);
        lastMiss = in.getDoubleOr("lastMiss", 0.0);
        lastRefused = in.getBooleanOr("lastRefused", false);
        paused = in.getBooleanOr("paused", false);
        pausedAt = in.getLongOr("pausedAt", 0);
        // Clamps the ordinal so an out-of-range value falls back to a valid status instead of
        // throwing. The next tick re-evaluates it anyway.
        status = Status.values()[Math.clamp(in.getIntOr("status", 0), 0, Status.values().length - 1)];
        shots.clear();
        // Restores the stored event times unpruned; the next tick drops any older than
        // STATS_WINDOW.
        shots.addAll(in.read("shots", Codec.LONG.listOf()).orElse(List.of()));
        misses.clear();
        misses.addAll(in.read("misses", Codec.LONG.listOf()).orElse(List.of()));
    }
}
