package dev.allanex.colony;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridConnector;
import dev.allanex.energy.GridMember;
import dev.allanex.energy.Span;
import dev.allanex.equipment.BastionBlock;
import dev.allanex.logistics.BeltBlock;
import dev.allanex.processing.MachineBlockEntity;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.Ticking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * The pattern loom. Records a box of the world, set relative to the loom, into a
 * {@link Pattern} and names it on the Pattern Card in its slot. The box is read
 * over several ticks ({@code pattern.scanCellsPerTick}); each extent is capped by
 * {@link ColonyTiers#patternMax} of the colony around the loom. Protect adds a
 * watched instance at the box, Library adds a library entry, and Strict refuses a
 * box that cannot be rebuilt as it stands.
 */
public class PatternLoomBlockEntity extends AllanexBlockEntity implements Ticking, GeoBlockEntity, MenuProvider {

    /** Toggle bits of value 6. */
    public static final int PROTECT = 1, LIBRARY = 2, STRICT = 4;
    /** Farthest the box corner may sit from the loom on any axis. */
    public static final int MAX_OFFSET = 48;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.pattern_loom.idle");
    private static final RawAnimation SCAN = RawAnimation.begin().thenLoop("animation.pattern_loom.scan");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** The card slot: blank or recorded Pattern Cards only. */
    private final ItemStacksResourceHandler card = new ItemStacksResourceHandler(1) {
        @Override
        public boolean isValid(int index, ItemResource resource) {
            return resource.is(AllanexItems.PATTERN_CARD.get());
        }

        @Override
        protected void onContentsChanged(int index, ItemStack previousContents) {
            setChanged();
        }
    };

    /**
     * Offset x, y, z of the box's low corner from the loom, then size x, y, z. The default is an
     * 8-cube in front of a north-facing loom: x -4..3, y 0..7, z -9..-2.
     */
    private final int[] box = {-4, 0, -9, 8, 8, 8};
    private int flags = PROTECT | LIBRARY;
    /** Who asked for the running record and its name; null when idle. Survives a reload. */
    private @Nullable UUID author;
    private String name = "";
    /** The running read; rebuilt from {@link #author} after a reload. */
    private @Nullable Scan scan;
    /** Scan progress in tenths of a percent, or -1 when idle (synced for the animation). */
    private int progress = -1;

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            return switch (i) {
                case 0, 1, 2, 3, 4, 5 -> box[i];
                case 6 -> flags;
                case 7 -> progress;
                default -> max();
            };
        }

        @Override
        public void set(int i, int value) { // server-authoritative; the client holds a mirror
        }

        @Override
        public int getCount() {
            return 9;
        }
    };

    public PatternLoomBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.PATTERN_LOOM.get(), pos, state);
    }

    public ItemStacksResourceHandler card() {
        return card;
    }

    /** The stack in the card slot. */
    public ItemStack cardStack() {
        return card.getResource(0).toStack(card.getAmountAsInt(0));
    }

    public ContainerData data() {
        return data;
    }

    public Vec3i boxSize() {
        return new Vec3i(box[3], box[4], box[5]);
    }

    /** The box's low corner: {@link #worldPosition} plus the offset. */
    public BlockPos boxMin() {
        return worldPosition.offset(box[0], box[1], box[2]);
    }

    public boolean scanning() {
        return author != null;
    }

    /** The largest extent the colony around the loom allows; 0 outside a colony. */
    public int max() {
        Colony c = level == null || Colonies.server() == null ? null : Colonies.at(level, worldPosition);
        return c == null ? 0 : ColonyTiers.patternMax(c.tier);
    }

    /**
     * A menu button: 0-5 lower value id by one, 6-11 raise value id - 6, 12-14 toggle Protect,
     * Library and Strict. The box is locked while a record runs; a size is kept within 1 and the
     * colony's max, an offset within {@link #MAX_OFFSET}.
     */
    public boolean button(int id) {
        if (id < 0 || id > 14 || scanning()) {
            return false;
        }
        if (id >= 12) {
            flags ^= 1 << (id - 12);
        } else {
            int k = id % 6;
            int next = box[k] + (id < 6 ? -1 : 1);
            boolean ok = k < 3 ? Math.abs(next) <= MAX_OFFSET
                    // Lowering is always allowed down to 1, so a box left over from a higher tier
                    // can still be shrunk.
                    : next >= 1 && (id < 6 || next <= max());
            if (!ok) {
                return false;
            }
            box[k] = next;
        }
        setChanged();
        return true;
    }

    /**
     * Starts recording the box onto the card for {@code player}. Returns null when the read
     * starts, or a lang key saying why it cannot.
     */
    public @Nullable String record(ServerPlayer player, String name) {
        if (!(level instanceof ServerLevel sl) || Colonies.server() == null) {
            return "message.allanex.loom.outside";
        }
        if (scanning()) {
            return "message.allanex.loom.busy";
        }
        if (!cardStack().is(AllanexItems.PATTERN_CARD.get())) {
            return "message.allanex.loom.no_card";
        }
        Colony c = Colonies.at(sl, worldPosition);
        if (c == null) {
            return "message.allanex.loom.outside";
        }
        if (!c.canManage(player.getUUID())) {
            return "message.allanex.colony.no_rights";
        }
        int max = ColonyTiers.patternMax(c.tier);
        if (max <= 0) {
            return "message.allanex.loom.tier";
        }
        if (box[3] > max || box[4] > max || box[5] > max) {
            return "message.allanex.loom.too_big";
        }
        if (!inside(sl, c)) {
            return "message.allanex.loom.domain";
        }
        String n = name == null ? "" : name.strip();
        this.name = n.isEmpty() ? "Pattern " + box[3] + "x" + box[4] + "x" + box[5]
                : n.substring(0, Math.min(32, n.length()));
        author = player.getUUID();
        scan = new Scan(boxMin(), boxSize());
        progress = 0;
        sl.playSound(null, worldPosition, AllanexSounds.of("pattern_scan"), SoundSource.BLOCKS, 1f, 1f);
        Allanex.LOG.info("[colony] loom {} records {} x {} x {} at {} as '{}'", worldPosition.toShortString(),
                box[3], box[4], box[5], boxMin().toShortString(), this.name);
        syncNow();
        return null;
    }

    /** Every column of the box in {@code c}, and the box within the build height. */
    private boolean inside(ServerLevel level, Colony c) {
        BlockPos min = boxMin();
        if (min.getY() < level.getMinY() || min.getY() + box[4] - 1 > level.getMaxY()) {
            return false;
        }
        for (int x = 0; x < box[3]; x++) {
            for (int z = 0; z < box[5]; z++) {
                if (Colonies.at(level, min.offset(x, 0, z)) != c) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void serverTick() {
        if (author == null || !(level instanceof ServerLevel sl)) {
            return;
        }
        if (scan == null) { // a record that was running when the world was saved starts over
            scan = new Scan(boxMin(), boxSize());
        }
        if (scan.step(sl, AllanexConfig.PATTERN_SCAN_CELLS_PER_TICK.get())) {
            finish(sl, scan);
            author = null;
            scan = null;
            progress = -1;
            syncNow();
        } else {
            progress = (int) (scan.cursor * 1000L / scan.volume);
            syncThrottled(10);
        }
    }

    /** The read is complete: check it, store the Pattern, name it on the card, protect and file it. */
    private void finish(ServerLevel level, Scan s) {
        ServerPlayer who = level.getServer().getPlayerList().getPlayer(author);
        String err = !cardStack().is(AllanexItems.PATTERN_CARD.get()) ? "message.allanex.loom.no_card"
                : s.blocks == 0 ? "message.allanex.loom.empty"
                : (flags & STRICT) != 0 && (s.cut || !s.foreign.isEmpty()) ? "message.allanex.loom.strict"
                : null;
        if (err != null) {
            if (who != null) {
                who.sendOverlayMessage(Component.translatable(err));
            }
            Allanex.LOG.info("[colony] loom {} record refused: {}", worldPosition.toShortString(), err);
            return;
        }
        Pattern p = s.build(level, author, name);
        Pattern.store(level.getServer(), p);
        ItemStack stack = cardStack();
        stack.set(AllanexComponents.PATTERN_REF.get(), Pattern.Ref.of(p, s.blocks));
        card.set(0, ItemResource.of(stack), stack.getCount());

        Colony c = Colonies.at(level, worldPosition);
        if (c != null) {
            if ((flags & PROTECT) != 0) {
                c.instances.add(new Colony.Instance(UUID.randomUUID(), p.id(), s.min, Rotation.NONE, s.size,
                        true, new long[0]));
            }
            if ((flags & LIBRARY) != 0) {
                if (c.library.size() < ColonyTiers.patternSlots(c.tier)) {
                    c.library.add(new Colony.LibraryEntry(p.id(), p.role(), true));
                } else if (who != null) {
                    who.sendOverlayMessage(Component.translatable("message.allanex.pattern.library_full"));
                }
            }
            Colonies.changed();
        }
        if (who != null) {
            who.sendOverlayMessage(Component.translatable("message.allanex.loom.recorded", p.name(), s.blocks));
        }
        Allanex.LOG.info("[colony] loom {} recorded '{}' {}: {} blocks, palette {}, {} spans, {} ports, role {}",
                worldPosition.toShortString(), p.name(), p.id(), s.blocks, p.palette().size(), p.spans().size(),
                p.ports().size(), p.role());
    }

    /**
     * One read of the box, cell by cell in Pattern order (x fastest, then z, then y). Air is
     * palette index 0; the non-centre cells of a multiblock are stored empty and listed in parts,
     * so a rebuild places the structure once from its centre.
     */
    private static final class Scan {
        final BlockPos min;
        final Vec3i size;
        final int volume;
        final int[] cells;
        final List<BlockState> palette = new ArrayList<>(List.of(Blocks.AIR.defaultBlockState()));
        final Map<BlockState, Integer> lookup = new HashMap<>();
        final Map<String, CompoundTag> data = new LinkedHashMap<>();
        final List<Integer> foreign = new ArrayList<>();
        final List<Integer> parts = new ArrayList<>();
        final Set<Integer> spanIds = new HashSet<>();
        final List<Pattern.SpanRecord> spans = new ArrayList<>();
        Pattern.@Nullable Port in, out, power;
        /** A grid connector with a wire leaving the box: the preferred power port. */
        boolean powerLeaves;
        /** Where a line without belts is fed: the first machine's free side. */
        Pattern.@Nullable Port machineSide;
        boolean belts, outpost, machine, generator, defense, storage;
        /** A multiblock crosses the box edge. */
        boolean cut;
        int cursor, blocks;

        Scan(BlockPos min, Vec3i size) {
            this.min = min.immutable();
            this.size = size;
            this.volume = size.getX() * size.getY() * size.getZ();
            this.cells = new int[volume];
        }

        boolean inBox(BlockPos p) {
            return p.getX() >= min.getX() && p.getY() >= min.getY() && p.getZ() >= min.getZ()
                    && p.getX() < min.getX() + size.getX() && p.getY() < min.getY() + size.getY()
                    && p.getZ() < min.getZ() + size.getZ();
        }

        /** Reads up to {@code budget} cells; true once the box is done. Waits on an unloaded cell. */
        boolean step(ServerLevel level, int budget) {
            int end = Math.min(volume, cursor + budget);
            int sx = size.getX(), sz = size.getZ();
            while (cursor < end) {
                BlockPos p = min.offset(cursor % sx, cursor / (sx * sz), (cursor / sx) % sz);
                if (!level.isLoaded(p)) {
                    return false;
                }
                read(level, p, cursor);
                cursor++;
            }
            return cursor >= volume;
        }

        private void read(ServerLevel level, BlockPos p, int i) {
            BlockEntity be = level.getBlockEntity(p);
            if (be instanceof IMultiBlockEntity mb && !mb.isCenter()) {
                parts.add(i);
                cut |= !inBox(mb.getCenter());
                return;
            }
            Snapshot.Cell cell = Snapshot.read(level, p);
            BlockState st = cell.state();
            if (st == null || st.isAir()) {
                return;
            }
            cells[i] = lookup.computeIfAbsent(st, k -> {
                palette.add(k);
                return palette.size() - 1;
            });
            blocks++;
            if (cell.data() != null) {
                data.put(Integer.toString(i), cell.data());
            }
            if (be != null) {
                Identifier type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
                // Another mod's or the game's block entity is placed again empty.
                if (type == null || !type.getNamespace().equals("allanex")) {
                    foreign.add(i);
                }
            }
            if (st.getBlock() instanceof BaseMultiblock mb) {
                for (BlockPos q : mb.getMultiblockShape(level, p, st).getGlobalPositions()) {
                    cut |= !inBox(q);
                }
            }
            BlockPos rel = p.subtract(min);
            outpost |= st.is(AllanexBlocks.OUTPOST_CORE.get());
            defense |= st.getBlock() instanceof BastionBlock;
            storage |= be instanceof ColonyStorage;
            generator |= be instanceof GridMember gm && gm.gridRole() == GridMember.Role.GENERATOR;
            if (be instanceof MachineBlockEntity) {
                if (!machine) {
                    machineSide = side(level, p, st, rel);
                }
                machine = true;
            }
            if (st.getBlock() instanceof BeltBlock) {
                belts = true;
                Direction f = st.getValue(MachineBlock.HORIZONTAL_FACING);
                // A belt fed from outside the box is the line's input; one running out of it, the output.
                if (in == null && !inBox(p.relative(f.getOpposite()))) {
                    in = new Pattern.Port(rel, Pattern.PortKind.ITEM_IN, f.getOpposite());
                }
                if (out == null && !inBox(p.relative(f))) {
                    out = new Pattern.Port(rel, Pattern.PortKind.ITEM_OUT, f);
                }
            }
            if (st.getBlock() instanceof GridConnector) {
                wires(level, p, rel);
            }
        }

        /** Records the wires at a connector: those inside the box as spans, a leaving one as the power port. */
        private void wires(ServerLevel level, BlockPos p, BlockPos rel) {
            Direction leaving = null;
            for (int id : Grid.of(level).data().at(p.asLong())) {
                Span s = Grid.of(level).data().spans.get(id);
                if (s == null) {
                    continue;
                }
                BlockPos other = BlockPos.of(s.other(p.asLong()));
                if (!inBox(other)) {
                    leaving = Direction.getApproximateNearest(other.getX() - p.getX(), 0, other.getZ() - p.getZ());
                } else if (spanIds.add(id)) {
                    spans.add(new Pattern.SpanRecord(BlockPos.of(s.a).subtract(min), BlockPos.of(s.b).subtract(min),
                            s.tier));
                }
            }
            if (leaving != null && !powerLeaves) {
                power = new Pattern.Port(rel, Pattern.PortKind.POWER, leaving);
                powerLeaves = true;
            } else if (power == null) {
                power = new Pattern.Port(rel, Pattern.PortKind.POWER, Direction.UP);
            }
        }

        /** The first side of a machine's footprint that opens onto an empty cell or out of the box. */
        private Pattern.@Nullable Port side(ServerLevel level, BlockPos p, BlockState st, BlockPos rel) {
            Set<BlockPos> own = st.getBlock() instanceof BaseMultiblock mb
                    ? mb.getMultiblockShape(level, p, st).getGlobalPositions() : Set.of(p);
            for (BlockPos part : own) {
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos n = part.relative(d);
                    if (inBox(part) && !own.contains(n) && (!inBox(n) || level.getBlockState(n).isAir())) {
                        return new Pattern.Port(part.subtract(min), Pattern.PortKind.ITEM_IN, d);
                    }
                }
            }
            return null;
        }

        /** The Pattern of a finished read. */
        Pattern build(ServerLevel level, UUID author, String name) {
            int bits = Pattern.bitsFor(palette.size());
            Map<Item, Integer> bom = new LinkedHashMap<>();
            for (int c : cells) {
                Item item = c == 0 ? Items.AIR : Builds.itemFor(palette.get(c));
                if (item != Items.AIR) {
                    bom.merge(item, 1, Integer::sum);
                }
            }
            for (Pattern.SpanRecord s : spans) {
                // Phase links are not laid from cable.
                if (s.tier() != CableTier.PHASE) {
                    bom.merge(Grid.cableItem(s.tier()), s.tier().itemCost(Math.sqrt(s.a().distSqr(s.b()))),
                            Integer::sum);
                }
            }
            List<Pattern.Port> ports = new ArrayList<>();
            Pattern.Port feed = belts ? in : machineSide;
            if (feed != null) {
                ports.add(feed);
            }
            if (out != null) {
                ports.add(out);
            }
            if (power != null) {
                ports.add(power);
            }
            String role = outpost ? "outpost" : machine ? "line" : generator ? "generator"
                    : defense ? "defense" : storage ? "storage" : "generic";
            return new Pattern(UUID.randomUUID(), name, author, level.getGameTime(), size, List.copyOf(palette),
                    Pattern.pack(cells, bits), bits, List.copyOf(foreign), List.copyOf(parts), Map.copyOf(data),
                    List.copyOf(spans), List.copyOf(ports), Map.copyOf(bom), Arrays.hashCode(cells), role);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level != null && !card.getResource(0).isEmpty()) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, cardStack());
        }
    }

    // ===== MenuProvider =======================================================

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.allanex.pattern_loom");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        Colony c = level == null || Colonies.server() == null ? null : Colonies.at(level, worldPosition);
        return new PatternLoomMenu(id, playerInv, this, c == null ? new UUID(0L, 0L) : c.id);
    }

    // ===== Geckolib ===========================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("main", 4, s ->
                s.setAndContinue(((PatternLoomBlockEntity) s.animatable()).progress >= 0 ? SCAN : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ===== save ===============================================================

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        card.serialize(out.child("card"));
        out.putIntArray("box", box.clone());
        out.putInt("flags", flags);
        // A running read is not saved; its request is, and the read starts over after a reload.
        if (author != null) {
            out.store("author", UUIDUtil.CODEC, author);
            out.putString("name", name);
        }
        out.putInt("progress", progress);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("card").ifPresent(card::deserialize);
        in.getIntArray("box").filter(a -> a.length == 6).ifPresent(a -> System.arraycopy(a, 0, box, 0, 6));
        flags = in.getIntOr("flags", PROTECT | LIBRARY);
        author = in.read("author", UUIDUtil.CODEC).orElse(null);
        name = in.getStringOr("name", "");
        scan = null;
        progress = in.getIntOr("progress", -1);
    }
}
