/*
 * Holds a colony's whole saved state as public mutable fields and nested value types, and converts
 * it to and from one codec. Decoding first builds the scalar identity fields through the private
 * constructor. It then copies the planning collections and the restoration data into the colony's
 * own collections. Encoding wraps those same collections back into the Planning and Ascendant
 * records. Each nested type carries its own codec, and the top-level codec is assembled from them.
 * Helper methods find projects, outposts and template state, and total worker costs, by scanning
 * these collections.
 */
package dev.allanex.colony;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * A colony's persistent state: identity, planning data, workforce, outposts and deliveries.
 */
public final class Colony {
    /**
     * The lifecycle state is required in saved data; the identity codec gives it no default.
     */
    public enum State implements StringRepresentable {
        GROWING,
        ACTIVE,
        DORMANT;

        /**
         * Decodes by matching getSerializedName, so renaming a constant changes the stored string
         * and breaks loading of existing saves.
         */
        public static final Codec<State> CODEC = StringRepresentable.fromEnum(State::values);

        @Override
        public String getSerializedName() {
            // Lower-cases the constant name, so DORMANT is stored as "dormant".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** How much the colony may decide unasked. */
    public enum Autonomy implements StringRepresentable {
        MANUAL,
        /** Default for new colonies. */
        ASSISTED,
        AUTONOMOUS;

        /**
         * Stored under "autonomy" as the lower-case name, for example "assisted".
         */
        public static final Codec<Autonomy> CODEC =
                StringRepresentable.fromEnum(Autonomy::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A remembered affordance with a decaying weight. */
    public record Memory(String type, String key, BlockPos pos, double weight, long t0) {
        /**
         * Every Memory field is required, so a saved entry missing any key fails to decode.
         */
        public static final Codec<Memory> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("type").forGetter(Memory::type),
                Codec.STRING.fieldOf("key").forGetter(Memory::key),
                BlockPos.CODEC.fieldOf("pos").forGetter(Memory::pos),
                Codec.DOUBLE.fieldOf("weight").forGetter(Memory::weight),
                Codec.LONG.fieldOf("t0").forGetter(Memory::t0)
        ).apply(i, Memory::new));

        /** Weight with exponential decay over the given half-life. */
        public double weightAt(long clock, double halfLifeTicks) {
            // Clamps the age at zero, so a t0 later than clock yields the stored weight rather
            // than a weight grown above it.
            double age = Math.max(0, clock - t0);
            // Halves once per half-life: weight 8, half-life 1000 and age 2000 give 8 × 0.5² = 2.
            // A half-life of 0 gives 0 for a positive age and NaN at age 0.
            return weight * Math.pow(0.5, age / halfLifeTicks);
        }
    }

    /** A site where placement is not retried until the given time. */
    public record DeniedSite(long chunk, long until) {
        /**
         * Both fields are required longs; until is compared by callers against a time value, and
         * nothing here removes expired entries.
         */
        public static final Codec<DeniedSite> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("chunk").forGetter(DeniedSite::chunk),
                Codec.LONG.fieldOf("until").forGetter(DeniedSite::until)
        ).apply(i, DeniedSite::new));
    }

    /**
     * Is a mutable class rather than a record, so callers can update its counters and lists in
     * place through the templates map.
     */
    public static final class TemplateState {
        /**
         * Every key is optional, and the defaults equal the no-argument constructor, so a missing
         * or empty entry decodes to the same state as a fresh template.
         */
        public static final Codec<TemplateState> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("enabled", true).forGetter(t -> t.enabled),
                Codec.LONG.optionalFieldOf("cooldown_until", 0L).forGetter(t -> t.cooldownUntil),
                DeniedSite.CODEC.listOf().optionalFieldOf("denied_sites", List.of()).forGetter(t -> t.deniedSites),
                Codec.INT.optionalFieldOf("built", 0).forGetter(t -> t.built),
                Codec.INT.listOf().optionalFieldOf("holds", List.of()).forGetter(t -> t.holds),
                Codec.LONG.optionalFieldOf("no_site_until", 0L).forGetter(t -> t.noSiteUntil)
        ).apply(i, (enabled, cooldownUntil, deniedSites, built, holds, noSiteUntil) -> new TemplateState(
                enabled, cooldownUntil, deniedSites, built, holds, noSiteUntil)));

        public boolean enabled;
        /** Failure cooldown. */
        public long cooldownUntil;
        /**
         * Is final but mutable; the codec getter hands out this live list when encoding.
         */
        public final List<DeniedSite> deniedSites = new ArrayList<>();
        public int built;
        /** Hold clocks of in-flight instances. */
        public final List<Integer> holds = new ArrayList<>();
        /** Cooldown after no free placement site was found. */
        public long noSiteUntil;

        public TemplateState() {
            // Supplies the same defaults the codec uses: enabled, no cooldowns, nothing built, no
            // denied sites or holds.
            this(true, 0, List.of(), 0, List.of(), 0);
        }

        private TemplateState(boolean enabled, long cooldownUntil, List<DeniedSite> denied, int built,
                List<Integer> holds, long noSiteUntil) {
            this.enabled = enabled;
            this.cooldownUntil = cooldownUntil;
            // Copies into this instance's own ArrayList, because the decoded or default lists may
            // be immutable (the defaults are List.of()).
            this.deniedSites.addAll(denied);
            this.built = built;
            this.holds.addAll(holds);
            this.noSiteUntil = noSiteUntil;
        }
    }

    /** A pattern in the colony's library, with its role. */
    public record LibraryEntry(UUID pattern, String role, boolean enabled) {
        /**
         * All three fields are required; role is a free-form string that nothing here checks.
         */
        public static final Codec<LibraryEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("pattern").forGetter(LibraryEntry::pattern),
                Codec.STRING.fieldOf("role").forGetter(LibraryEntry::role),
                Codec.BOOL.fieldOf("enabled").forGetter(LibraryEntry::enabled)
        ).apply(i, LibraryEntry::new));
    }

    /** A built pattern: where, the rotation used, and its coverage mask. */
    public record Instance(UUID id, UUID pattern, BlockPos origin, Rotation rotation, Vec3i size, boolean watched,
                           long[] mask) {
        /**
         * Stores rotation as the lower-case constant name. Decoding upper-cases it and calls
         * Rotation.valueOf, which throws on an unknown name. The mask is written as a long stream
         * and read back into a fresh array. As with any record holding an array, equals and
         * hashCode compare mask by reference, not by content.
         */
        public static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(Instance::id),
                UUIDUtil.CODEC.fieldOf("pattern").forGetter(Instance::pattern),
                BlockPos.CODEC.fieldOf("origin").forGetter(Instance::origin),
                Codec.STRING.xmap(s -> Rotation.valueOf(s.toUpperCase(Locale.ROOT)), r -> r.name().toLowerCase(Locale.ROOT))
                        .fieldOf("rotation").forGetter(Instance::rotation),
                Vec3i.CODEC.fieldOf("size").forGetter(Instance::size),
                Codec.BOOL.fieldOf("watched").forGetter(Instance::watched),
                Codec.LONG_STREAM.xmap(LongStream::toArray, LongStream::of)
                        .fieldOf("mask").forGetter(Instance::mask)
        ).apply(i, Instance::new));

        /**
         * Tests a half-open box, with origin inclusive and origin + size exclusive on each axis.
         * With origin (0,64,0) and size (3,2,3), (2,65,2) is inside but (3,65,2) and (2,66,2) are
         * not. The size is used as stored, with no rotation applied here.
         */
        public boolean contains(BlockPos p) {
            return p.getX() >= origin.getX() && p.getY() >= origin.getY() && p.getZ() >= origin.getZ()
                    && p.getX() < origin.getX() + size.getX()
                    && p.getY() < origin.getY() + size.getY()
                    && p.getZ() < origin.getZ() + size.getZ();
        }

        /**
         * Returns a copy that differs only in the watched flag; the new record shares the same
         * mask array, so changing its elements affects both.
         */
        public Instance watched(boolean on) {
            return new Instance(id, pattern, origin, rotation, size, on, mask);
        }
    }

    /**
     * Both fields are required in saved data.
     */
    public record Beacon(BlockPos pos, boolean active) {
        public static final Codec<Beacon> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Beacon::pos),
                Codec.BOOL.fieldOf("active").forGetter(Beacon::active)
        ).apply(i, Beacon::new));
    }

    /** A surveyed deposit, optionally claimed by an outpost. */
    public record Deposit(UUID id, String ore, BlockPos pos, int estCount, long found,
                          Optional<UUID> outpost) {
        /**
         * The outpost key is optional: an unclaimed deposit is saved without it and decodes to
         * Optional.empty().
         */
        public static final Codec<Deposit> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(Deposit::id),
                Codec.STRING.fieldOf("ore").forGetter(Deposit::ore),
                BlockPos.CODEC.fieldOf("pos").forGetter(Deposit::pos),
                Codec.INT.fieldOf("est_count").forGetter(Deposit::estCount),
                Codec.LONG.fieldOf("found").forGetter(Deposit::found),
                UUIDUtil.CODEC.optionalFieldOf("outpost").forGetter(Deposit::outpost)
        ).apply(i, Deposit::new));

        /**
         * Returns a new Deposit with only the estimated count replaced; callers must put it back
         * into the deposits list themselves.
         */
        public Deposit withCount(int count) {
            return new Deposit(id, ore, pos, count, found, outpost);
        }

        /**
         * Sets the claim unconditionally, replacing any outpost that already claimed this deposit.
         */
        public Deposit claimedBy(UUID outpostId) {
            return new Deposit(id, ore, pos, estCount, found, Optional.of(outpostId));
        }
    }

    /** Outpost link kinds; combining links only ever upgrades. */
    public enum Link implements StringRepresentable {
        NONE,
        HV,
        CABLE_CAR,
        BOTH;

        public static final Codec<Link> CODEC = StringRepresentable.fromEnum(Link::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Combines two link kinds without ever downgrading: NONE.with(HV) is HV,
         * HV.with(CABLE_CAR) is BOTH, HV.with(BOTH) is BOTH, and BOTH.with(NONE) stays BOTH. The
         * result is the same in either order.
         */
        public Link with(Link other) {
            if (this == other || other == NONE) {
                return this;
            }

            return this == NONE ? other : BOTH;
        }
    }

    /**
     * A detached outpost of the colony, with its own demand profile and virtual buffer.
     */
    public static final class Outpost {
        /**
         * Keys items by their registry name, so the saved map is a plain string-keyed object.
         */
        private static final Codec<Map<Item, Double>> RATES = Codec.unboundedMap(
                BuiltInRegistries.ITEM.byNameCodec(), Codec.DOUBLE);
        private static final Codec<Map<Item, Integer>> COUNTS = Codec.unboundedMap(
                BuiltInRegistries.ITEM.byNameCodec(), Codec.INT);
        /**
         * Only id, core_pos and founded are required; the link defaults to NONE and every other
         * field to an empty map or zero.
         */
        public static final Codec<Outpost> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(o -> o.id),
                BlockPos.CODEC.fieldOf("core_pos").forGetter(o -> o.corePos),
                Codec.LONG.fieldOf("founded").forGetter(o -> o.founded),
                Link.CODEC.optionalFieldOf("link", Link.NONE).forGetter(o -> o.link),
                RATES.optionalFieldOf("profile", Map.of()).forGetter(o -> o.profile),
                Codec.LONG.optionalFieldOf("profile_ticks", 0L).forGetter(o -> o.profileTicks),
                Codec.LONG.optionalFieldOf("last_credit", 0L).forGetter(o -> o.lastCredit),
                COUNTS.optionalFieldOf("virtual_buffer", Map.of()).forGetter(o -> o.virtualBuffer),
                Codec.INT.optionalFieldOf("last_catch_up", 0).forGetter(o -> o.lastCatchUp)
        ).apply(i, Outpost::new));

        public final UUID id;
        public final BlockPos corePos;
        public final long founded;
        public Link link;
        /** Demand rates per item. */
        public final Map<Item, Double> profile = new LinkedHashMap<>();
        /** Ticks of observation behind `profile`. */
        public long profileTicks;
        public long lastCredit;
        /** Virtual item stock held for this outpost. */
        public final Map<Item, Integer> virtualBuffer = new LinkedHashMap<>();
        /** Tick of the last offline catch-up. */
        public int lastCatchUp;

        /**
         * Copies both maps into this outpost's LinkedHashMaps, so the decoded maps may be
         * immutable while entry order is kept.
         */
        private Outpost(UUID id, BlockPos corePos, long founded, Link link, Map<Item, Double> profile,
                        long profileTicks, long lastCredit, Map<Item, Integer> buffer, int lastCatchUp) {
            this.id = id;
            this.corePos = corePos;
            this.founded = founded;
            this.link = link;
            this.profile.putAll(profile);
            this.profileTicks = profileTicks;
            this.lastCredit = lastCredit;
            this.virtualBuffer.putAll(buffer);
            this.lastCatchUp = lastCatchUp;
        }

        /**
         * Gives the outpost a random id and sets both founded and lastCredit to now; it starts
         * unlinked, with an empty profile and an empty buffer.
         */
        public static Outpost create(BlockPos corePos, long now) {
            return new Outpost(UUID.randomUUID(), corePos, now, Link.NONE, Map.of(), 0, now, Map.of(), 0);
        }

        /**
         * Adds up every buffered count across all items, returning 0 for an empty buffer; the int
         * sum wraps if the counts total more than Integer.MAX_VALUE.
         */
        public int buffered() {
            return virtualBuffer.values().stream().mapToInt(Integer::intValue).sum();
        }
    }

    /** A shipment in flight to a target position. */
    public record Delivery(BlockPos target, Item item, int count) {
        /**
         * All three fields are required; the item is saved by its registry name.
         */
        public static final Codec<Delivery> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("target").forGetter(Delivery::target),
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(Delivery::item),
                Codec.INT.fieldOf("count").forGetter(Delivery::count)
        ).apply(i, Delivery::new));
    }

    /**
     * Single-method interface giving access to a NeoForge item ResourceHandler.
     */
    public interface DeliveryTarget {
        ResourceHandler<ItemResource> deliveryHandler();
    }

    /** A registered worker with its cost, chunk and last heartbeat. */
    public record WorkerEntry(UUID id, Identifier type, int cost, long chunk, long heartbeat) {
        /**
         * All fields are required; type is a namespaced Identifier, and cost is the value
         * workerCost adds up.
         */
        public static final Codec<WorkerEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(WorkerEntry::id),
                Identifier.CODEC.fieldOf("type").forGetter(WorkerEntry::type),
                Codec.INT.fieldOf("cost").forGetter(WorkerEntry::cost),
                Codec.LONG.fieldOf("chunk").forGetter(WorkerEntry::chunk),
                Codec.LONG.fieldOf("heartbeat").forGetter(WorkerEntry::heartbeat)
        ).apply(i, WorkerEntry::new));
    }

    /**
     * When last_print is absent it defaults to Long.MIN_VALUE / 2, the same value as the colony
     * field. Halving leaves headroom, so clock - lastPrint stays positive for any clock from 0 up
     * to Long.MAX_VALUE / 2 instead of overflowing as it would with Long.MIN_VALUE.
     */
    public record Replicators(List<UUID> active, long lastPrint) {
        public static final Codec<Replicators> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.listOf().optionalFieldOf("active", List.of()).forGetter(Replicators::active),
                Codec.LONG.optionalFieldOf("last_print", Long.MIN_VALUE / 2).forGetter(Replicators::lastPrint)
        ).apply(i, Replicators::new));
    }

    /**
     * Item-to-count map codec used for the stock_targets key.
     */
    private static final Codec<Map<Item, Integer>> ITEM_INTS = Codec.unboundedMap(
            BuiltInRegistries.ITEM.byNameCodec(), Codec.INT);

    /** Restoration fields and seed patterns, stored alongside the colony. */
    private record Ascendant(List<RestorationField> fields, List<UUID> seedPatterns) {
    }

    /**
     * A map codec whose keys are merged into the same saved object as the identity and planning
     * keys.
     */
    private static final MapCodec<Ascendant> ASCENDANT = RecordCodecBuilder.mapCodec(i -> i.group(
            RestorationField.LIST.optionalFieldOf("fields", List.of()).forGetter(Ascendant::fields),
            UUIDUtil.CODEC.listOf().optionalFieldOf("seed_patterns", List.of()).forGetter(Ascendant::seedPatterns)
    ).apply(i, Ascendant::new));

    /**
     * Decodes straight into a Colony through the private constructor. Only id, owner, dimension,
     * core_pos and state are required. The defaults are name "Colony", tier 1, ASSISTED autonomy,
     * clock 0, last_clock and budget_day -1, and signs true.
     */
    private static final MapCodec<Colony> IDENTITY = RecordCodecBuilder.mapCodec(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(c -> c.id),
            Codec.STRING.optionalFieldOf("name", "Colony").forGetter(c -> c.name),
            UUIDUtil.CODEC.fieldOf("owner").forGetter(c -> c.owner),
            UUIDUtil.CODEC.listOf().optionalFieldOf("trusted", List.of()).forGetter(c -> c.trusted),
            ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(c -> c.dimension),
            BlockPos.CODEC.fieldOf("core_pos").forGetter(c -> c.corePos),
            Codec.INT.optionalFieldOf("tier", 1).forGetter(c -> c.tier),
            State.CODEC.fieldOf("state").forGetter(c -> c.state),
            Autonomy.CODEC.optionalFieldOf("autonomy", Autonomy.ASSISTED).forGetter(c -> c.autonomy),
            Codec.LONG.optionalFieldOf("clock", 0L).forGetter(c -> c.clock),
            Codec.LONG.optionalFieldOf("last_clock", -1L).forGetter(c -> c.lastClock),
            Codec.LONG.optionalFieldOf("budget_day", -1L).forGetter(c -> c.budgetDay),
            Codec.DOUBLE.optionalFieldOf("budget_remaining", 0.0).forGetter(c -> c.budgetRemaining),
            Codec.BOOL.optionalFieldOf("signs", true).forGetter(c -> c.signs),
            Codec.INT.optionalFieldOf("growth", 0).forGetter(c -> c.growth)
    ).apply(i, Colony::new));

    /**
     * Transfer record for the codec. On encode it wraps the colony's live collections, and on
     * decode its contents are copied into a fresh colony.
     */
    private record Planning(List<Project> projects, List<Memory> memories,
                            Map<String, TemplateState> templates, Map<Item, Integer> stock,
                            Map<String, Double> ema, Map<String, List<Double>> peaks,
                            Map<String, Long> stats, List<WorkerEntry> workers,
                            List<LibraryEntry> library, List<Instance> instances,
                            List<Beacon> beacons, List<Outpost> outposts, List<Deposit> deposits,
                            List<Delivery> deliveries, Replicators replicators, List<NaniteClaim> claims) {
    }

    /**
     * Every planning key is optional and defaults to empty, so saved data without any planning
     * section still decodes. The replicators default matches the colony's initial lastPrint.
     */
    private static final MapCodec<Planning> PLANNING = RecordCodecBuilder.mapCodec(i -> i.group(
            Project.CODEC.listOf().optionalFieldOf("projects", List.of()).forGetter(Planning::projects),
            Memory.CODEC.listOf().optionalFieldOf("memories", List.of()).forGetter(Planning::memories),
            Codec.unboundedMap(Codec.STRING, TemplateState.CODEC).optionalFieldOf("template_state", Map.of()).forGetter(Planning::templates),
            ITEM_INTS.optionalFieldOf("stock_targets", Map.of()).forGetter(Planning::stock),
            Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("ema", Map.of()).forGetter(Planning::ema),
            Codec.unboundedMap(Codec.STRING, Codec.DOUBLE.listOf()).optionalFieldOf("peaks", Map.of()).forGetter(Planning::peaks),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("stats", Map.of()).forGetter(Planning::stats),
            WorkerEntry.CODEC.listOf().optionalFieldOf("workers", List.of()).forGetter(Planning::workers),
            LibraryEntry.CODEC.listOf().optionalFieldOf("library", List.of()).forGetter(Planning::library),
            Instance.CODEC.listOf().optionalFieldOf("instances", List.of()).forGetter(Planning::instances),
            Beacon.CODEC.listOf().optionalFieldOf("beacons", List.of()).forGetter(Planning::beacons),
            Outpost.CODEC.listOf().optionalFieldOf("outposts", List.of()).forGetter(Planning::outposts),
            Deposit.CODEC.listOf().optionalFieldOf("deposits", List.of()).forGetter(Planning::deposits),
            Delivery.CODEC.listOf().optionalFieldOf("deliveries", List.of()).forGetter(Planning::deliveries),
            Replicators.CODEC.optionalFieldOf("replicators", new Replicators(List.of(), Long.MIN_VALUE / 2)).forGetter(Planning::replicators),
            NaniteClaim.CODEC.listOf().optionalFieldOf("claims", List.of()).forGetter(Planning::claims)
    ).apply(i, Planning::new));

    /**
     * Flattens the identity, planning and ascendant map codecs into one object, so all their keys
     * share a single namespace and one name used twice would collide. On encode, workers are
     * turned into a list in map order, and the active replicators, restoration fields and seed
     * patterns are copied with List.copyOf. Every other collection is passed as it is.
     */
    public static final Codec<Colony> CODEC = Codec.mapPair(Codec.mapPair(IDENTITY, PLANNING), ASCENDANT).codec()
            .xmap(q -> {
                // The outer pair's first half holds the colony decoded by IDENTITY together with
                // the Planning record.
                var p = q.getFirst();
                var c = p.getFirst();
                // The colony's collections are final and start empty, so decoding fills them with
                // addAll and putAll rather than assigning them.
                c.fields.addAll(q.getSecond().fields());
                c.seedPatterns.addAll(q.getSecond().seedPatterns());
                var pl = p.getSecond();
                c.projects.addAll(pl.projects);
                c.memories.addAll(pl.memories);
                c.templates.putAll(pl.templates);
                c.stockTargets.putAll(pl.stock);
                c.ema.putAll(pl.ema);
                // Copies each peak list into an ArrayList, so the colony can change it in place
                // even when the decoded list is immutable.
                pl.peaks.forEach((k, v) -> c.peaks.put(k, new ArrayList<>(v)));
                c.stats.putAll(pl.stats);
                // Re-keys the saved worker list by id; if two entries share an id, the later one
                // replaces the earlier.
                pl.workers.forEach(w -> c.workers.put(w.id(), w));
                c.library.addAll(pl.library);
                c.instances.addAll(pl.instances);
                c.beacons.addAll(pl.beacons);
                c.outposts.addAll(pl.outposts);
                c.deposits.addAll(pl.deposits);
                c.deliveries.addAll(pl.deliveries);
                c.replicatorsActive.addAll(pl.replicators.active());
                // The last print time is a scalar, so it is assigned rather than merged.
                c.lastPrint = pl.replicators.lastPrint();
                c.claims.addAll(pl.claims);
                return c;
            }, c -> Pair.of(Pair.of(c, new Planning(c.projects, c.memories, c.templates, c.stockTargets, c.ema,
                    c.peaks, c.stats, new ArrayList<>(c.workers.values()), c.library, c.instances, c.beacons,
                    c.outposts, c.deposits, c.deliveries, new Replicators(List.copyOf(c.replicatorsActive), c.lastPrint),
                    c.claims)), new Ascendant(List.copyOf(c.fields), List.copyOf(c.seedPatterns))));

    public final UUID id;
    public String name;
    public UUID owner;
    /**
     * Final list filled in place; canManage checks membership here.
     */
    public final List<UUID> trusted = new ArrayList<>();
    public ResourceKey<Level> dimension;
    public BlockPos corePos;
    public int tier;
    public State state;
    public Autonomy autonomy;
    /** Colony clock in ticks. */
    public long clock;
    /**
     * Starts at -1 both from create and when the key is absent in saved data.
     */
    public long lastClock;
    /**
     * Also starts at -1, from create or when the key is missing, paired with budgetRemaining 0.0.
     */
    public long budgetDay;
    public double budgetRemaining;
    public boolean signs;
    public int growth;

    public final List<Project> projects = new ArrayList<>();
    public final List<Memory> memories = new ArrayList<>();
    /**
     * Filled lazily by template(), keyed by the template's string id.
     */
    public final Map<String, TemplateState> templates = new LinkedHashMap<>();
    /** Operator-set stock targets. */
    public final Map<Item, Integer> stockTargets = new LinkedHashMap<>();
    /**
     * Smoothed values keyed by string; peaks uses the same keys.
     */
    public final Map<String, Double> ema = new LinkedHashMap<>();
    /** Observation peaks, keyed like `ema`. */
    public final Map<String, List<Double>> peaks = new LinkedHashMap<>();
    /** Cumulative counters, updated through stat(). */
    public final Map<String, Long> stats = new LinkedHashMap<>();
    /**
     * Keyed by worker id with insertion order kept; encoding writes values() in that order, so the
     * order survives a save and load.
     */
    public final Map<UUID, WorkerEntry> workers = new LinkedHashMap<>();
    public final List<LibraryEntry> library = new ArrayList<>();
    public final List<Instance> instances = new ArrayList<>();
    public final List<Beacon> beacons = new ArrayList<>();
    public final List<Outpost> outposts = new ArrayList<>();
    public final List<Deposit> deposits = new ArrayList<>();
    public final List<Delivery> deliveries = new ArrayList<>();
    public final List<UUID> replicatorsActive = new ArrayList<>();
    /**
     * Has the same initial value as the Replicators codec default, so a new colony and a loaded
     * one without replicator data agree.
     */
    public long lastPrint = Long.MIN_VALUE / 2;
    /** In-flight construction claims. */
    public final List<NaniteClaim> claims = new ArrayList<>();
    /**
     * Saved through the ASCENDANT codec together with seedPatterns, not as part of planning.
     */
    public final List<RestorationField> fields = new ArrayList<>();
    public final List<UUID> seedPatterns = new ArrayList<>();

    /**
     * Sets only the identity fields. Every collection starts empty, and the codec's decode step
     * fills them afterwards.
     */
    private Colony(UUID id, String name, UUID owner, List<UUID> trusted, ResourceKey<Level> dimension,
                   BlockPos corePos, int tier, State state, Autonomy autonomy, long clock, long lastClock,
                   long budgetDay, double budgetRemaining, boolean signs, int growth) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.trusted.addAll(trusted);
        this.dimension = dimension;
        this.corePos = corePos;
        this.tier = tier;
        this.state = state;
        this.autonomy = autonomy;
        this.clock = clock;
        this.lastClock = lastClock;
        this.budgetDay = budgetDay;
        this.budgetRemaining = budgetRemaining;
        this.signs = signs;
        this.growth = growth;
    }

    /**
     * Starts a new colony with a random id and no trusted players. Its defaults are tier 1,
     * GROWING, ASSISTED, clock 0, lastClock and budgetDay -1, and signs on.
     */
    public static Colony create(UUID owner, String name, ResourceKey<Level> dimension, BlockPos core) {
        return new Colony(UUID.randomUUID(), name, owner, List.of(), dimension, core, 1, State.GROWING,
                Autonomy.ASSISTED, 0, -1, -1, 0.0, true, 0);
    }

    /**
     * Creates and stores a default TemplateState on first access, so even a read-only lookup adds
     * an entry that is then saved.
     */
    public TemplateState template(String id) {
        return templates.computeIfAbsent(id, k -> new TemplateState());
    }

    /**
     * Returns an unmodifiable snapshot in list order; later changes to projects do not show up in
     * it.
     */
    public List<Project> openProjects() {
        return projects.stream().filter(p -> p.state.open()).toList();
    }

    /**
     * Scans linearly and returns the first project with an equal id, or null when there is none.
     */
    public Project project(UUID id) {
        for (var p : projects) {
            if (p.id.equals(id)) return p;
        }

        return null;
    }

    /**
     * Compares against the lower-case hyphenated UUID string, so an upper-case prefix never
     * matches. When several ids share the prefix, the first in list order wins, and an empty
     * prefix returns the first project.
     */
    public Project projectByPrefix(String prefix) {
        for (var p : projects) {
            if (p.id.toString().startsWith(prefix)) return p;
        }

        return null;
    }

    /**
     * True for the owner or anyone on the trusted list; nothing else grants management.
     */
    public boolean canManage(UUID player) {
        return owner.equals(player) || trusted.contains(player);
    }

    /**
     * Adds delta to the counter, creating it on first use: stat("built", 1) twice leaves 2.
     * Negative deltas subtract, and entries are never removed here.
     */
    public void stat(String key, long delta) {
        stats.merge(key, delta, Long::sum);
    }

    /**
     * Sums the cost of every registered worker, returning 0 when there are none.
     */
    public int workerCost() {
        return workers.values().stream().mapToInt(WorkerEntry::cost).sum();
    }

    /**
     * Linear scan by id that returns null for an unknown outpost, as the annotation declares.
     */
    public @Nullable Outpost outpost(UUID id) {
        for (var o : outposts) {
            if (o.id.equals(id)) return o;
        }

        return null;
    }

    /**
     * Counts the workers whose type Identifier is equal to the one given, narrowing the stream's
     * long count to int.
     */
    public int workerCount(Identifier type) {
        return (int) workers.values().stream().filter(w -> w.type().equals(type)).count();
    }
}
