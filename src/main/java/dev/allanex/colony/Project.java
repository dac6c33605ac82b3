/*
 * Holds one colony project's persisted record and turns it to and from data through a single
 * CODEC. The codec merges three map codecs into one flat object: the base fields, built through
 * the constructor; the arcology module fields, carried by Extra; and the build plan, carried by
 * Build. On decode, the Extra and Build values are copied onto the Project that the base group
 * constructed. On encode, the project's current fields are wrapped into fresh records. Every field
 * is public and most are mutable, so callers update a project in place and the codec picks up
 * whatever is current.
 */
package dev.allanex.colony;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.energy.CableTier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** One persisted colony project: its base fields, the arcology module's
 *  state and the build plan. */
public final class Project {

    public enum State implements StringRepresentable {
        PROPOSED, APPROVED, WAITING_ITEMS, BUILDING, BLOCKED, COMMISSIONING,
        DONE, DENIED, EXPIRED, CANCELLED;

        /**
         * Encodes through getSerializedName, so a state is stored as its lowercase constant name,
         * for example waiting_items for WAITING_ITEMS.
         */
        public static final Codec<State> CODEC = StringRepresentable.fromEnum(State::values);

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the lowercasing independent of the default locale, so the stored
            // names stay the same on every machine.
            return name().toLowerCase(Locale.ROOT);
        }

        /** Whether the project is still open — not in one of the terminal
         *  states DONE, DENIED, EXPIRED or CANCELLED. */
        public boolean open() {
            return this != DONE && this != DENIED && this != EXPIRED && this != CANCELLED;
        }

        /**
         * True for the in-progress states APPROVED through COMMISSIONING; PROPOSED is open but not
         * active, and every active state is also open.
         */
        public boolean active() {
            return this == APPROVED || this == WAITING_ITEMS || this == BUILDING
                    || this == BLOCKED || this == COMMISSIONING;
        }
    }

    /** The why behind a state — a key and its numeric arguments. */
    public record Reason(String key, List<Double> args) {
        /**
         * args is optional and defaults to an empty list, so a reason saved with only a key still
         * decodes.
         */
        public static final Codec<Reason> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("key").forGetter(Reason::key),
                Codec.DOUBLE.listOf().optionalFieldOf("args", List.of()).forGetter(Reason::args))
                .apply(i, Reason::new));
    }

    public final UUID id;
    public final Identifier template;
    public final Identifier plan;
    public BlockPos origin;
    public Rotation rotation;
    public State state;
    public Reason reason;
    /**
     * Final and set only by the constructor; it is a required key in the codec.
     */
    public final long created;
    /**
     * Decodes to 0 when the approved key is absent.
     */
    public long approved;
    public boolean auto;
    public double cost;
    public double priority;
    public double siteScore;

    /** The bill of materials, item type → count. */
    public final Map<Item, Integer> bom = new LinkedHashMap<>();

    /** Construction progress — the placer's phase and cursor, persisted. */
    public int phase;
    public int cursor;

    /** The arcology module's state: the failure count, the ground
     *  adjustment, the floor, and the leveling work — cut positions and
     *  fill column bottoms, both packed; falseSince is -1 while unset. */
    public int failures;
    public int adjust;
    public int floor;
    public long[] cuts = new long[0];
    public long[] fills = new long[0];
    public long falseSince = -1L;

    /** The board urgency score. */
    public double urgency;

    /** Why the project reads BLOCKED — a reason code such as no_path or not_running (shown as is), or "". */
    public String blockReason = "";

    /** When COMMISSIONING began; -1 while not commissioning. */
    public long commissionStart = -1L;

    /** The sign's packed board position — Long.MIN_VALUE sentinel = none. */
    public long signPos = Long.MIN_VALUE;
    /**
     * Persisted with signPos under the key signed, defaulting to false.
     */
    public boolean signed;

    /** The realization list — the placed cells. */
    public final List<Cell> cells = new ArrayList<>();
    /** The arcology trunk realization. */
    public final List<SpanRec> spans = new ArrayList<>();
    /** The cable spans to cut. */
    public final List<SpanRec> cutSpans = new ArrayList<>();
    /** Whether the plan was picked from memory. */
    public boolean fromMemory;
    /** The commissioning anchor, species and packed port endpoint
     *  (Long.MIN_VALUE = none). */
    public long anchor;
    /**
     * Starts as "none", the same value the codec uses when the commission key is missing.
     */
    public String commission = "none";
    public long port = Long.MIN_VALUE;

    /**
     * The parameter order must match the base codec group, because apply(i, Project::new) passes
     * the decoded values by position. The module and build fields keep their initializer values
     * here, and the codec fills them in after construction.
     */
    public Project(UUID id, Identifier template, Identifier plan, BlockPos origin, Rotation rotation,
            State state, Reason reason, long created, long approved, boolean auto, double cost,
            double priority, double siteScore, Map<Item, Integer> bom, int phase, int cursor) {
        this.id = id;
        this.template = template;
        this.plan = plan;
        this.origin = origin;
        this.rotation = rotation;
        this.state = state;
        this.reason = reason;
        this.created = created;
        this.approved = approved;
        this.auto = auto;
        this.cost = cost;
        this.priority = priority;
        this.siteScore = siteScore;
        // Copies the entries into this project's own LinkedHashMap, keeping the source map's
        // iteration order. The map may be the unmodifiable Map.of default when the bom key is
        // absent, so it cannot be kept as the field itself.
        this.bom.putAll(bom);
        this.phase = phase;
        this.cursor = cursor;
    }

    /** The leveling work left — cuts + fills. */
    public int levelingEdits() {
        // For example, 3 cuts and 2 fills give 5.
        return cuts.length + fills.length;
    }

    /** A readable handle: the first eight characters of the id. */
    public String shortId() {
        // A UUID string starts with eight hex digits before the first dash, so this returns that
        // first group; id must be non-null.
        return id.toString().substring(0, 8);
    }

    /** The cut set's positions (stored packed). */
    public List<BlockPos> cutCells() {
        // Each packed long is unpacked with BlockPos.of, and a new list is built on every call, so
        // changes to it do not touch cuts.
        List<BlockPos> out = new ArrayList<>(cuts.length);
        for (long c : cuts) out.add(BlockPos.of(c));
        return out;
    }

    /** The arcology module's persisted state. */
    private record Extra(int failures, int adjust, int floor,
            long[] cuts, long[] fills, long falseSince, double urgency,
            String blockReason, long commissionStart,
            long signPos, boolean signed) {}

    /** The persisted build plan. */
    private record Build(List<Cell> cells, List<SpanRec> spans, long anchor,
            String commission, long port, List<SpanRec> cutSpans,
            boolean fromMemory) {}

    /**
     * The defaults mirror the field initializers, so a project saved without these keys loads in
     * the same state as a newly constructed one. The LONG_STREAM codecs are mapped to and from
     * long[] to fit the array fields.
     */
    private static final MapCodec<Extra> EXTRA = RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.INT.optionalFieldOf("failures", 0).forGetter(Extra::failures),
                    Codec.INT.optionalFieldOf("adjust", 0).forGetter(Extra::adjust),
                    Codec.INT.optionalFieldOf("floor", 0).forGetter(Extra::floor),
                    Codec.LONG_STREAM.xmap(LongStream::toArray, Arrays::stream)
                            .optionalFieldOf("cuts", new long[0]).forGetter(Extra::cuts),
                    Codec.LONG_STREAM.xmap(LongStream::toArray, Arrays::stream)
                            .optionalFieldOf("fills", new long[0]).forGetter(Extra::fills),
                    Codec.LONG.optionalFieldOf("false_since", -1L).forGetter(Extra::falseSince),
                    Codec.DOUBLE.optionalFieldOf("urgency", 0D).forGetter(Extra::urgency),
                    Codec.STRING.optionalFieldOf("block_reason", "").forGetter(Extra::blockReason),
                    Codec.LONG.optionalFieldOf("commission_start", -1L).forGetter(Extra::commissionStart),
                    Codec.LONG.optionalFieldOf("sign_pos", Long.MIN_VALUE).forGetter(Extra::signPos),
                    Codec.BOOL.optionalFieldOf("signed", false).forGetter(Extra::signed))
            .apply(i, Extra::new));

    /**
     * Every key is optional; an absent list decodes as an empty List.of, and the code below copies
     * its contents into the project's own lists.
     */
    private static final MapCodec<Build> BUILD = RecordCodecBuilder.mapCodec(i -> i.group(
                    Cell.CODEC.listOf().optionalFieldOf("cells", List.of()).forGetter(Build::cells),
                    SpanRec.CODEC.listOf().optionalFieldOf("spans", List.of()).forGetter(Build::spans),
                    Codec.LONG.optionalFieldOf("anchor", 0L).forGetter(Build::anchor),
                    Codec.STRING.optionalFieldOf("commission", "none").forGetter(Build::commission),
                    Codec.LONG.optionalFieldOf("port", Long.MIN_VALUE).forGetter(Build::port),
                    SpanRec.CODEC.listOf().optionalFieldOf("cut_spans", List.of()).forGetter(Build::cutSpans),
                    Codec.BOOL.optionalFieldOf("from_memory", false).forGetter(Build::fromMemory))
            .apply(i, Build::new));

    /**
     * Rotation is StringRepresentable, so it is stored by its serialized name, as State is.
     */
    private static final Codec<Rotation> ROTATION = StringRepresentable.fromEnum(Rotation::values);
    /**
     * Keys are item registry ids read through byNameCodec; a key that names no registered item
     * fails the decode.
     */
    private static final Codec<Map<Item, Integer>> BOM = Codec.unboundedMap(
            BuiltInRegistries.ITEM.byNameCodec(), Codec.INT);

    /**
     * mapPair writes the fields of all three groups into one object, so every key must be unique
     * across the base, Extra and Build groups. The base group alone holds sixteen fields, which is
     * the most a single RecordCodecBuilder group accepts.
     */
    public static final Codec<Project> CODEC = Codec.mapPair(
            // Base fields.
            RecordCodecBuilder.<Project>mapCodec(i -> i.group(
                    UUIDUtil.CODEC.fieldOf("id").forGetter(p -> p.id),
                    Identifier.CODEC.fieldOf("template").forGetter(p -> p.template),
                    Identifier.CODEC.fieldOf("plan").forGetter(p -> p.plan),
                    BlockPos.CODEC.fieldOf("origin").forGetter(p -> p.origin),
                    ROTATION.fieldOf("rotation").forGetter(p -> p.rotation),
                    State.CODEC.fieldOf("state").forGetter(p -> p.state),
                    Reason.CODEC.fieldOf("reason").forGetter(p -> p.reason),
                    Codec.LONG.fieldOf("created").forGetter(p -> p.created),
                    Codec.LONG.optionalFieldOf("approved", 0L).forGetter(p -> p.approved),
                    Codec.BOOL.optionalFieldOf("auto", false).forGetter(p -> p.auto),
                    Codec.DOUBLE.fieldOf("cost").forGetter(p -> p.cost),
                    Codec.DOUBLE.fieldOf("priority").forGetter(p -> p.priority),
                    Codec.DOUBLE.fieldOf("site_score").forGetter(p -> p.siteScore),
                    BOM.optionalFieldOf("bom", Map.of()).forGetter(p -> p.bom),
                    Codec.INT.optionalFieldOf("phase", 0).forGetter(p -> p.phase),
                    Codec.INT.optionalFieldOf("cursor", 0).forGetter(p -> p.cursor))
                    .apply(i, Project::new)),
            Codec.mapPair(
                    EXTRA,
                    BUILD)).codec()
            .xmap(pair -> {
                // Decode path: the first element is the constructed base project, and the second
                // is the Extra and Build pair.
                Project p = pair.getFirst();
                Extra ex = pair.getSecond().getFirst();
                Build b = pair.getSecond().getSecond();
                // The lists are final, so decoded contents are appended to them rather than
                // assigned.
                p.cells.addAll(b.cells);
                p.spans.addAll(b.spans);
                p.anchor = b.anchor;
                p.commission = b.commission;
                p.port = b.port;
                p.cutSpans.addAll(b.cutSpans);
                p.fromMemory = b.fromMemory;
                p.failures = ex.failures;
                p.adjust = ex.adjust;
                p.floor = ex.floor;
                // The decoded arrays are assigned directly, not copied.
                p.cuts = ex.cuts;
                p.fills = ex.fills;
                p.falseSince = ex.falseSince;
                p.urgency = ex.urgency;
                p.blockReason = ex.blockReason;
                p.commissionStart = ex.commissionStart;
                p.signPos = ex.signPos;
                p.signed = ex.signed;
                return p;
            }, p -> Pair.of(p, Pair.of(
                    new Extra(p.failures, p.adjust, p.floor, p.cuts, p.fills,
                            p.falseSince, p.urgency, p.blockReason,
                            p.commissionStart, p.signPos, p.signed),
                    new Build(p.cells, p.spans, p.anchor, p.commission, p.port,
                            p.cutSpans, p.fromMemory))));

    /**
     * One placed cell: a position packed as a long, and the block state to place there.
     */
    public record Cell(long pos, BlockState state) {
        public static final Codec<Cell> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("pos").forGetter(Cell::pos),
                BlockState.CODEC.fieldOf("state").forGetter(Cell::state))
                .apply(i, Cell::new));
    }

    /** One cable span: two packed endpoints and its tier. */
    public record SpanRec(long a, long b, CableTier tier) {
        /**
         * A tier constant is written as its lowercase name and read back by upper-casing the
         * string and passing it to CableTier.valueOf.
         */
        private static final Codec<CableTier> TIER = Codec.STRING.xmap(
                s -> CableTier.valueOf(s.toUpperCase(Locale.ROOT)),
                t -> t.name().toLowerCase(Locale.ROOT));

        /**
         * All three keys are required; a and b are packed positions, like Cell.pos.
         */
        public static final Codec<SpanRec> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("a").forGetter(SpanRec::a),
                Codec.LONG.fieldOf("b").forGetter(SpanRec::b),
                TIER.fieldOf("tier").forGetter(SpanRec::tier))
                .apply(i, SpanRec::new));
    }
}
