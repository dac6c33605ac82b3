/*
 * A server reload listener, added through register(), reads colony templates from JSON and colony
 * plans from compressed structure NBT, each plan paired with a JSON sidecar. It checks that every
 * template's plan exists and then installs both maps into static fields in the apply step.
 * templates(), plan() and plans() return whatever the last finished reload installed, which is
 * empty maps before the first one. place() moves a plan into world space for one origin and
 * rotation through mapper(), so cells, spans, port, sign and anchor all go through the same
 * transform. An unreadable file, a missing sidecar or a template naming an absent plan throws
 * IllegalStateException out of the reload.
 */
package dev.allanex.colony;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.allanex.Allanex;
import dev.allanex.energy.CableTier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

/**
 * Colony blueprints: the structure files under {@code structure/colony/} plus their
 * {@code colony_plan/} JSON sidecars, and the templates under {@code colony_template/},
 * loaded by a server reload listener. Placement goes through the structure format's own
 * rotation math ({@link #mapper}).
 */
public final class ColonyPlans {
    /** One cell; rel is relative to the plan origin in a Plan, absolute in a Placed. */
    public record Cell(BlockPos rel, BlockState state) {}

    /**
     * Two cable endpoints and a tier; they are plan-relative inside a Plan and become world
     * positions in a Placed through the same mapping as the cells.
     */
    public record SpanSpec(BlockPos a, BlockPos b, CableTier tier) {}

    /**
     * size is the structure's x/y/z extent. cells never hold air and are ordered by y, then x,
     * then z. port and sign exist only when the sidecar gives them, anchor is required, and
     * commission falls back to "none".
     */
    public record Plan(Identifier id, Vec3i size, List<Cell> cells, List<SpanSpec> spans,
                       Optional<BlockPos> port, Optional<BlockPos> sign, BlockPos anchor, String commission) {}

    /** A plan on the world: absolute cells/spans/port/sign for one placement, plus its bounds. */
    public record Placed(List<Cell> cells, List<SpanSpec> spans, Optional<BlockPos> port,
                         Optional<BlockPos> sign, BlockPos anchor, BlockPos min, BlockPos max) {}

    /**
     * Both maps are replaced whole in apply and never changed in place, so a caller holding one
     * keeps a consistent snapshot across reloads.
     */
    private static Map<String, ColonyTemplate> templates = Map.of();
    private static Map<Identifier, Plan> plans = Map.of();

    private ColonyPlans() {}

    /**
     * Must run once during setup so that each server resource reload includes Listener under the
     * mod-namespaced id "colony_plans".
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((AddServerReloadListenersEvent e) ->
                e.addListener(Allanex.id("colony_plans"), new Listener()));
    }

    public static Map<String, ColonyTemplate> templates() { return templates; }

    /**
     * Null when no structure with this id was loaded.
     */
    public static Plan plan(Identifier id) { return plans.get(id); }

    public static Map<Identifier, Plan> plans() { return plans; }

    /**
     * A quarter turn swaps the x and z extents, while 180 degrees and no rotation keep the size.
     * For example, 5x3x7 under CLOCKWISE_90 becomes 7x3x5.
     */
    public static Vec3i rotatedSize(Vec3i size, Rotation r) {
        return (r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90)
                ? new Vec3i(size.getZ(), size.getY(), size.getX()) : size;
    }

    /** Rotate-then-translate into world space, keeping the rotated footprint's minimum corner at origin. */
    public static Function<BlockPos, BlockPos> mapper(Vec3i size, BlockPos origin, Rotation r) {
        // far is the footprint's opposite corner. After rotating both corners about zero, their
        // smaller x and z give the rotated footprint's minimum, and shift moves that corner onto
        // origin; y is left alone because the rotation is about the vertical axis. For example,
        // with size x=5, z=7 and CLOCKWISE_90, far (4,_,6) becomes (-6,_,4), so shift is
        // origin+(6,0,0), and cell (4,0,6) lands at origin+(0,0,4).
        BlockPos far = new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1);
        BlockPos a = StructureTemplate.transform(BlockPos.ZERO, Mirror.NONE, r, BlockPos.ZERO);
        BlockPos b = StructureTemplate.transform(far, Mirror.NONE, r, BlockPos.ZERO);
        BlockPos shift = origin.subtract(new BlockPos(
                Math.min(a.getX(), b.getX()), 0, Math.min(a.getZ(), b.getZ())));
        return rel -> StructureTemplate.transform(rel, Mirror.NONE, r, BlockPos.ZERO).offset(shift);
    }

    /**
     * Block states are rotated along with their positions so facing properties follow the turn.
     * min is origin and max is origin plus the rotated size minus one, which matches mapper
     * pinning the footprint's minimum corner to origin.
     */
    public static Placed place(Plan plan, BlockPos origin, Rotation r) {
        Function<BlockPos, BlockPos> map = mapper(plan.size, origin, r);
        List<Cell> cells = new ArrayList<>();
        for (Cell c : plan.cells) cells.add(new Cell(map.apply(c.rel), c.state.rotate(r)));
        List<SpanSpec> spans = plan.spans.stream().map(s ->
                new SpanSpec(map.apply(s.a), map.apply(s.b), s.tier)).toList();
        Vec3i rs = rotatedSize(plan.size, r);
        return new Placed(cells, spans,
                plan.port.map(map), plan.sign.map(map), map.apply(plan.anchor), origin,
                origin.offset(rs.getX() - 1, rs.getY() - 1, rs.getZ() - 1));
    }

    /**
     * prepare builds fresh maps without touching the static fields, and apply publishes them, so
     * the fields only ever receive maps that prepare finished building and validating.
     */
    private static final class Listener extends SimplePreparableReloadListener<Loaded> {
        @Override
        protected Loaded prepare(ResourceManager manager, ProfilerFiller profiler) {
            Map<String, ColonyTemplate> t = new LinkedHashMap<>();
            List<Map.Entry<String, ColonyTemplate>> list = new ArrayList<>();
            for (Map.Entry<Identifier, Resource> e : manager
                    .listResources("colony_template", rl -> rl.getPath().endsWith(".json")).entrySet()) {
                // The folder prefix and ".json" suffix are cut off and the namespace is dropped,
                // so colony_template/farm.json is keyed as "farm".
                String name = e.getKey().getPath().substring("colony_template/".length(),
                        e.getKey().getPath().length() - ".json".length());
                try (var r = e.getValue().openAsReader()) {
                    // A codec error becomes an IllegalStateException naming the file, which aborts
                    // prepare.
                    ColonyTemplate tpl = ColonyTemplate.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(r))
                            .getOrThrow(msg -> new IllegalStateException("Colony template " + e.getKey() + ": " + msg));
                    list.add(Map.entry(name, tpl));
                } catch (IOException ex) {
                    throw new IllegalStateException("Cannot read colony template " + e.getKey(), ex);
                }
            }
            // Templates are ordered by their declared index.
            list.sort(Comparator.comparingInt(en -> en.getValue().index()));
            // List.sort is stable, so templates with equal index keep their listing order, and the
            // LinkedHashMap preserves this sorted order for anything iterating templates().
            list.forEach(en -> t.put(en.getKey(), en.getValue()));

            Map<Identifier, Plan> p = new LinkedHashMap<>();
            for (Map.Entry<Identifier, Resource> e : manager
                    .listResources("structure/colony", rl -> rl.getPath().endsWith(".nbt")).entrySet()) {
                // The plan id keeps the namespace and the path below structure/colony without
                // ".nbt". For example, ns:structure/colony/hub/main.nbt becomes ns:hub/main, and
                // its sidecar is ns:colony_plan/hub/main.json.
                String name = e.getKey().getPath().substring("structure/colony/".length(),
                        e.getKey().getPath().length() - ".nbt".length());
                Identifier id = Identifier.fromNamespaceAndPath(e.getKey().getNamespace(), name);
                Identifier sidecar = Identifier.fromNamespaceAndPath(e.getKey().getNamespace(),
                        "colony_plan/" + name + ".json");
                var side = manager.getResource(sidecar);
                // A structure without a sidecar fails the whole reload instead of being skipped.
                if (side.isEmpty()) {
                    throw new IllegalStateException("Colony structure " + e.getKey()
                            + " has no sidecar " + sidecar);
                }
                try (var in = e.getValue().open();
                     var sr = side.get().openAsReader()) {
                    // Structure files are read as gzip-compressed NBT with no size limit, and the
                    // sidecar must be a JSON object.
                    p.put(id, read(id, NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()),
                            JsonParser.parseReader(sr).getAsJsonObject()));
                } catch (IOException ex) {
                    throw new IllegalStateException("Cannot read colony structure " + e.getKey(), ex);
                }
            }
            // This runs after both maps are built: a template that names a plan must name one
            // loaded from a structure file.
            for (Map.Entry<String, ColonyTemplate> e : t.entrySet()) {
                e.getValue().plan().ifPresent(pid -> {
                    if (!p.containsKey(pid)) {
                        throw new IllegalStateException("Colony template " + e.getKey()
                                + " names plan " + pid + ", which has no structure");
                    }
                });
            }
            return new Loaded(t, p);
        }

        @Override
        protected void apply(Loaded loaded, ResourceManager manager, ProfilerFiller profiler) {
            templates = loaded.templates;
            plans = loaded.plans;
            Allanex.LOG.info("[colony] loaded {} templates and {} structure plans",
                    templates.size(), plans.size());
        }
    }

    private record Loaded(Map<String, ColonyTemplate> templates, Map<Identifier, Plan> plans) {}

    /**
     * Expects a JSON array of at least three integers in x, y, z order; a missing element or
     * another shape throws from Gson.
     */
    private static BlockPos pos(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    /**
     * Reads the vanilla structure NBT layout: a size list, a palette of block states, and blocks
     * that point into the palette by index.
     */
    private static Plan read(Identifier id, CompoundTag nbt, JsonObject side) {
        ListTag size = nbt.getListOrEmpty("size");
        // An absent size list or axis counts as 1.
        Vec3i vs = new Vec3i(size.getIntOr(0, 1), size.getIntOr(1, 1), size.getIntOr(2, 1));

        ListTag paletteTag = nbt.getListOrEmpty("palette");
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK, paletteTag.getCompoundOrEmpty(i)));
        }

        List<Cell> cells = new ArrayList<>();
        ListTag blocks = nbt.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompoundOrEmpty(i);
            ListTag p = b.getListOrEmpty("pos");
            // An entry without "state" uses palette entry 0, and an index outside the palette
            // throws.
            BlockState st = palette.get(b.getIntOr("state", 0));
            if (st.isAir()) continue; // air cells are not kept
            // Missing pos components default to 0.
            cells.add(new Cell(new BlockPos(p.getIntOr(0, 0), p.getIntOr(1, 0), p.getIntOr(2, 0)), st));
        }
        // Sorting by y first orders cells from the bottom layer up.
        cells.sort(Comparator.<Cell>comparingInt(c -> c.rel().getY())
                .thenComparingInt(c -> c.rel().getX())
                .thenComparingInt(c -> c.rel().getZ()));

        List<SpanSpec> spans = new ArrayList<>();
        if (side.has("spans")) {
            for (JsonElement s : side.getAsJsonArray("spans")) {
                JsonObject o = s.getAsJsonObject();
                // The tier name is upper-cased with Locale.ROOT to match the enum constant, and an
                // unknown name throws IllegalArgumentException from valueOf.
                spans.add(new SpanSpec(pos(o.get("a")), pos(o.get("b")),
                        CableTier.valueOf(o.get("tier").getAsString().toUpperCase(Locale.ROOT))));
            }
        }
        Optional<BlockPos> port = side.has("port") ? Optional.of(pos(side.get("port"))) : Optional.empty();
        Optional<BlockPos> sign = side.has("sign") ? Optional.of(pos(side.get("sign"))) : Optional.empty();
        String commission = side.has("commission") ? side.get("commission").getAsString() : "none";
        // List.copyOf makes the plan's lists unmodifiable. A sidecar without "anchor" passes null
        // to pos, which throws.
        return new Plan(id, vs, List.copyOf(cells), List.copyOf(spans), port, sign,
                pos(side.get("anchor")), commission);
    }
}
