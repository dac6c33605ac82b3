/*
 * Builds the operator and debug command tree for colonies under a supplied root node, adding
 * top-level literals for colony, domain, sensor, planner, project, clock, job, memory and outpost.
 * Most executors first call colony() to find the colony containing the caller's block position.
 * When there is none they fail with a translatable error; otherwise they read or change that
 * colony and answer through reply(), which sends chat feedback, writes the log and returns 1.
 * Several handlers that write colony fields follow the write with Colonies.changed(). The outpost
 * list and credit commands instead scan every registered colony. Domain display is handed to
 * ColonyProfiler, whose tick listener calls border() back.
 */
package dev.allanex.command;

import com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyClock;
import dev.allanex.colony.ColonyMemory;
import dev.allanex.colony.ColonyPlans;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.ColonySensors;
import dev.allanex.colony.ColonyTemplate;
import dev.allanex.colony.ColonyTiers;
import dev.allanex.colony.OutpostCoreBlockEntity;
import dev.allanex.colony.Outposts;
import dev.allanex.colony.Planner;
import dev.allanex.colony.Project;
import dev.allanex.config.AllanexConfig;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/// `/colony` subcommands; most operate on the colony the caller is standing in.
public final class ColonyCommand {
    /**
     * Shared exception type for callers outside any colony; colony() creates a fresh exception
     * from it on each failure.
     */
    private static final SimpleCommandExceptionType NO_COLONY =
            new SimpleCommandExceptionType(Component.translatable("command.allanex.no_colony"));

    private ColonyCommand() {
    }

    /**
     * Only info, settier and autonomy sit under the colony literal; every other group is attached
     * directly to root as a sibling.
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("colony")
                .then(Commands.literal("info").executes(c -> info(c.getSource())))
                .then(Commands.literal("settier")
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 6))
                                // Dev/operator command: set the tier.
                                .executes(c -> {
                                    // The tier argument is already limited to 1..6, so no range
                                    // check is needed here.
                                    Colony col = colony(c.getSource());
                                    col.tier = IntegerArgumentType.getInteger(c, "tier");
                                    // The tier is written in place on the colony object, so the
                                    // colony index is rebuilt before the change is flagged.
                                    Colonies.rebuildIndex();
                                    Colonies.changed();
                                    return reply(c.getSource(), "colony " + col.name + " tier " + col.tier);
                                })))
                .then(Commands.literal("autonomy")
                        .then(Commands.argument("level", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Suggestions come from each Autonomy constant's serialized
                                    // name.
                                    for (Colony.Autonomy a : Colony.Autonomy.values()) b.suggest(a.getSerializedName());
                                    return b.buildFuture();
                                })
                                .executes(c -> {
                                    Colony col = colony(c.getSource());
                                    // The typed word is upper-cased with Locale.ROOT and matched
                                    // against the enum constant names, so case does not matter; an
                                    // unmatched word makes valueOf throw before any field is
                                    // written, leaving the colony unchanged.
                                    try {
                                        col.autonomy = Colony.Autonomy.valueOf(
                                                StringArgumentType.getString(c, "level").toUpperCase(Locale.ROOT));
                                    } catch (IllegalArgumentException e) {
                                        // The error echoes the raw word as typed, not the
                                        // upper-cased form.
                                        throw new SimpleCommandExceptionType(Component.literal(
                                                "Unknown autonomy level " + StringArgumentType.getString(c, "level"))).create();
                                    }
                                    Colonies.changed();
                                    return reply(c.getSource(), "autonomy " + col.autonomy.getSerializedName());
                                }))));
        root.then(Commands.literal("domain")
                .then(Commands.literal("show").executes(c -> domainShow(c.getSource()))));
        root.then(Commands.literal("sensor")
                .then(Commands.literal("dump").executes(c -> sensorDump(c.getSource())))
                .then(Commands.literal("force")
                        .then(Commands.argument("signal", StringArgumentType.string())
                                .then(Commands.argument("value", DoubleArgumentType.doubleArg())
                                        .then(Commands.argument("ticks", IntegerArgumentType.integer(1))
                                                .executes(c -> {
                                                    Colony col = colony(c.getSource());
                                                    String sig = StringArgumentType.getString(c, "signal");
                                                    // The forced value is keyed by signal name and
                                                    // expires at current game time plus ticks; for
                                                    // example, game time 1000 with ticks 40 gives an
                                                    // expiry of 1040. It lives only in the runtime
                                                    // object, and no Colonies.changed() call follows.
                                                    ColonyRuntime.of(col).forced.put(sig, new ColonyRuntime.Forced(
                                                            DoubleArgumentType.getDouble(c, "value"),
                                                            c.getSource().getLevel().getGameTime()
                                                                    + IntegerArgumentType.getInteger(c, "ticks")));
                                                    return reply(c.getSource(), "forced " + sig);
                                                }))))));
        root.then(Commands.literal("planner")
                .then(Commands.literal("run").executes(c -> {
                    Colony col = colony(c.getSource());
                    // Runs one planner pass at once; the reply then reports whether the runtime
                    // still holds a search object afterwards.
                    Planner.pass(col, c.getSource().getLevel());
                    var rt = ColonyRuntime.of(col);
                    return reply(c.getSource(), "planner pass done; search "
                            + (rt.search == null ? "idle" : "running"));
                }))
                .then(Commands.literal("explain")
                        .then(Commands.argument("template", StringArgumentType.word())
                                .executes(c -> explain(c.getSource(),
                                        StringArgumentType.getString(c, "template"))))));
        // approve, deny and cancel share one builder, which resolves the project by id prefix.
        root.then(Commands.literal("project")
                .then(Commands.literal("list").executes(c -> projectList(c.getSource())))
                .then(projectAction("approve")).then(projectAction("deny")).then(projectAction("cancel")));
        root.then(Commands.literal("clock")
                .then(Commands.literal("skip")
                        .then(Commands.argument("ticks", IntegerArgumentType.integer(1)).executes(c -> {
                            Colony col = colony(c.getSource());
                            // The reply reads clock, day and remaining budget after the skip, with
                            // the budget rounded to a whole number.
                            ColonyClock.skip(col, IntegerArgumentType.getInteger(c, "ticks"));
                            return reply(c.getSource(), "colony clock " + col.clock
                                    + " day " + ColonyClock.day(col)
                                    + " budget " + Math.round(col.budgetRemaining));
                        }))));
        root.then(Commands.literal("job")
                .then(Commands.literal("list").executes(c -> jobList(c.getSource()))));
        root.then(Commands.literal("memory")
                .then(Commands.literal("list").executes(c -> memoryList(c.getSource())))
                .then(Commands.literal("add")
                        .then(Commands.argument("type", StringArgumentType.word())
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(c -> memoryAdd(c.getSource(),
                                                StringArgumentType.getString(c, "type"),
                                                BlockPosArgument.getBlockPos(c, "pos"))))))
                .then(Commands.literal("clear").executes(c -> {
                    Colony col = colony(c.getSource());
                    // Drops every stored memory of the caller's colony and flags the change so it
                    // is saved.
                    col.memories.clear();
                    Colonies.changed();
                    return reply(c.getSource(), "memory cleared");
                })));
        // The outpost commands never call colony(), so they work from anywhere.
        root.then(Commands.literal("outpost")
                .then(Commands.literal("list").executes(c -> outpostList(c.getSource())))
                // Dev/operator hook: credit an outpost with the given number of ticks by hand.
                .then(Commands.literal("credit")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .then(Commands.argument("ticks", IntegerArgumentType.integer(0))
                                        .executes(c -> outpostCredit(c.getSource(),
                                                StringArgumentType.getString(c, "id"),
                                                IntegerArgumentType.getInteger(c, "ticks")))))));
    }

    /**
     * Sends one line per outpost, prefixed with its colony's name, and returns the number of
     * lines. When there are none, it returns reply's 1, so two colonies with 3 and 0 outposts
     * return 3, and no outposts at all return 1.
     */
    private static int outpostList(CommandSourceStack src) {
        int n = 0;
        for (Colony c : Colonies.registry().all())
            for (String line : Outposts.list(c)) {
                reply(src, c.name + ": " + line);
                n++;
            }
        return n == 0 ? reply(src, "no outposts") : n;
    }

    /**
     * Credits only the first colony whose outpost matches the id, whose level is known and whose
     * block entity at the core position is an outpost core. A match in an unloaded or missing
     * level does not stop the scan; it moves on to later colonies and throws only if none
     * qualifies.
     */
    private static int outpostCredit(CommandSourceStack src, String id, int ticks)
            throws CommandSyntaxException {
        for (Colony c : Colonies.registry().all()) {
            var o = Outposts.find(c, id);
            var level = Colonies.level(c);
            if (o != null && level != null && level.getBlockEntity(o.corePos)
                    instanceof OutpostCoreBlockEntity core) {
                // Outposts.sample reports how many items it added, and that count is echoed to the
                // caller.
                int added = Outposts.sample(level, c, o, core, ticks);
                return reply(src, "outpost " + id + " credited " + ticks + " ticks: +" + added + " items");
            }
        }
        throw new SimpleCommandExceptionType(
                Component.literal("No loaded outpost core for " + id)).create();
    }

    /**
     * Returns the builder for one action word; only "approve" and "deny" are matched by name, and
     * any other word runs cancel.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> projectAction(String action) {
        return Commands.literal(action)
                .then(Commands.argument("id", StringArgumentType.word()).executes(c -> {
                    Colony col = colony(c.getSource());
                    // The typed id is resolved by prefix, so a short id from project list is
                    // enough; no match gives the translated no-project error.
                    Project p = col.projectByPrefix(StringArgumentType.getString(c, "id"));
                    if (p == null) throw new SimpleCommandExceptionType(
                            Component.translatable("command.allanex.no_project")).create();
                    switch (action) {
                        case "approve" -> Planner.approve(col, p, false);
                        case "deny" -> Planner.deny(col, p);
                        default -> Planner.cancel(col, p);
                    }
                    // The reply shows the project's state after the planner call, so the caller
                    // sees the resulting state.
                    return reply(c.getSource(), action + " " + p.shortId() + " -> " + p.state.getSerializedName());
                }));
    }

    /**
     * Rounds the caller's exact position down to its block with BlockPos.containing and asks
     * Colonies.at for the colony there.
     */
    static Colony colony(CommandSourceStack src) throws CommandSyntaxException {
        Colony c = Colonies.at(src.getLevel(), BlockPos.containing(src.getPosition()));
        if (c == null) throw NO_COLONY.create();
        return c;
    }

    /**
     * The false flag keeps the message off other operators' chat; the log line keeps a record even
     * then. Returning 1 lets executors end with return reply(...).
     */
    private static int reply(CommandSourceStack src, String text) {
        src.sendSuccess(() -> Component.literal("[colony] " + text), false);
        Allanex.LOG.info("[colony] {}", text);
        return 1;
    }

    private static int info(CommandSourceStack src) throws CommandSyntaxException {
        Colony c = colony(src);
        // Active projects are those whose state reports active(); proposed is counted separately
        // by exact state.
        long active = c.projects.stream().filter(p -> p.state.active()).count();
        long proposed = c.projects.stream().filter(p -> p.state == Project.State.PROPOSED).count();
        // The id shows only its first eight characters, and the budget shows remaining over the
        // tier's daily budget with one decimal.
        return reply(src, String.format(Locale.ROOT,
                "%s id %s T%d %s %s budget %.1f/%d day %d projects %d active %d proposed workers %d/%d memories %d",
                c.name, c.id.toString().substring(0, 8), c.tier,
                c.state.getSerializedName().toUpperCase(Locale.ROOT), c.autonomy.getSerializedName(),
                c.budgetRemaining, ColonyTiers.dailyBudget(c.tier), ColonyClock.day(c),
                active, proposed, c.workerCost(), ColonyTiers.workerCap(c.tier), c.memories.size()));
    }

    private static int domainShow(CommandSourceStack src) throws CommandSyntaxException {
        Colony c = colony(src);
        // Queues a 200-tick border; ColonyProfiler's tick listener then redraws it through
        // border() until it expires.
        ColonyProfiler.showDomain(src.getLevel(), c, 200);
        return reply(src, "domain border for 200 ticks, half-size " + ColonyTiers.domainHalf(c.tier));
    }

    private static int sensorDump(CommandSourceStack src) throws CommandSyntaxException {
        Colony c = colony(src);
        // Sensors are sampled first so the snapshot printed below matches current conditions.
        ColonySensors.sample(c, src.getLevel());
        ColonyRuntime rt = ColonyRuntime.of(c);
        StringBuilder sb = new StringBuilder("signals:");
        // Keys come from the snapshot, but each value is read through rt.signal at the current
        // game time with a default of 0.0, not taken straight from the snapshot.
        for (var e : rt.snapshot.entrySet())
            sb.append(' ').append(e.getKey()).append('=').append(String.format(Locale.ROOT,
                    "%.3f", rt.signal(e.getKey(), src.getLevel().getGameTime(), 0.0)));
        reply(src, sb.toString());
        // After the signal line, sends one reply per template state with its holds value; the
        // result is 1 whatever the count.
        for (var e : c.templates.entrySet())
            reply(src, "holds " + e.getKey() + " " + e.getValue().holds);
        return 1;
    }

    private static int explain(CommandSourceStack src, String id) throws CommandSyntaxException {
        Colony c = colony(src);
        // Checks that the template id exists before explainText runs, since explainText reads the
        // template without a null check.
        if (ColonyPlans.templates().get(id) == null) throw new SimpleCommandExceptionType(
                Component.translatable("command.allanex.no_template")).create();
        return reply(src, explainText(c, src.getLevel(), id));
    }

    /// Operator view of a template: every condition with its live value, the scores,
    /// and standing state.
    public static String explainText(Colony c, ServerLevel level, String id) {
        // Expects a known template id; explain() checks this before calling.
        ColonyTemplate tpl = ColonyPlans.templates().get(id);
        Colony.TemplateState ts = c.template(id);
        StringBuilder sb = new StringBuilder(id + ": ");
        // Each condition renders as signal, operator and threshold. When it compares against
        // another signal, the threshold is "factor x signal", for example 2.0x<signal>; otherwise
        // it is the literal value. The current value of the left signal follows.
        for (var cond : tpl.allConditions())
            sb.append(cond.signal()).append(cond.op())
                    .append(cond.valueSignal().map(v -> cond.factor() + "x" + v).orElse(String.valueOf(cond.value())))
                    .append(" now ").append(String.format(Locale.ROOT, "%.3f",
                            Planner.signal(c, level, cond.signal()))).append("; ");
        sb.append("holds ").append(ts.holds).append(" triggered ").append(Planner.triggered(c, level, id, tpl));
        sb.append(" U ").append(String.format(Locale.ROOT, "%.2f", Planner.urgency(c, level, id, tpl)));
        sb.append(" best site ").append(String.format(Locale.ROOT, "%.2f",
                ColonyRuntime.of(c).bestSite.getOrDefault(id, 0.0)));
        // Remaining cooldown and no-site times are clamped at zero. With cooldownUntil 500, a
        // clock of 450 shows 50 and a clock of 650 shows 0.
        sb.append(" cooldown ").append(Math.max(0L, ts.cooldownUntil - c.clock))
                .append(" no-site ").append(Math.max(0L, ts.noSiteUntil - c.clock));
        // Appends every open project whose template path equals the id, with site score, cost and
        // priority.
        for (Project p : c.projects)
            if (p.template.getPath().equals(id) && p.state.open())
                sb.append(String.format(Locale.ROOT, " | project %s %s S %.2f C %.1f P %.1f",
                        p.shortId(), p.state.getSerializedName(), p.siteScore, p.cost, p.priority));
        return sb.toString();
    }

    private static int projectList(CommandSourceStack src) throws CommandSyntaxException {
        Colony c = colony(src);
        // An empty list replies once and returns 1; otherwise the return value is the project
        // count.
        if (c.projects.isEmpty()) return reply(src, "no projects");
        for (Project p : c.projects)
            reply(src, String.format(Locale.ROOT, "%s %s %s at %s phase %d C %.1f P %.1f %s",
                    p.shortId(), p.template.getPath(), p.state.getSerializedName(),
                    p.origin.toShortString(), p.phase, p.cost, p.priority, p.blockReason));
        return c.projects.size();
    }

    private static int jobList(CommandSourceStack src) throws CommandSyntaxException {
        Colony c = colony(src);
        // Reads jobs from runtime state, so the list reflects the current runtime rather than
        // anything saved.
        var jobs = ColonyRuntime.of(c).jobs.all();
        if (jobs.isEmpty()) return reply(src, "no jobs");
        for (var j : jobs)
            reply(src, j.type.name().toLowerCase(Locale.ROOT) + " " + j.target.toShortString()
                    + " " + j.status.name().toLowerCase(Locale.ROOT) + " attempts " + j.attempts);
        return jobs.size();
    }

    private static int memoryList(CommandSourceStack src) throws CommandSyntaxException {
        Colony c = colony(src);
        // The half-life comes from config and is passed to each memory's weight calculation at the
        // colony clock.
        double half = AllanexConfig.MEMORY_HALF_LIFE_TICKS.get();
        if (c.memories.isEmpty()) return reply(src, "no memories");
        for (Colony.Memory m : c.memories)
            reply(src, String.format(Locale.ROOT, "%s %s at %s w %.3f",
                    m.type(), m.key(), m.pos().toShortString(), m.weightAt(c.clock, half)));
        return c.memories.size();
    }

    private static int memoryAdd(CommandSourceStack src, String type, BlockPos pos) throws CommandSyntaxException {
        Colony c = colony(src);
        // The memory key is the type joined with the position, so the same type at the same block
        // always gives the same key.
        ColonyMemory.event(c, type, type + "@" + pos.toShortString(), pos);
        return reply(src, "memory " + type + " at " + pos.toShortString());
    }

    /// Particle outline of the domain half-size (`/colony domain show`).
    static void border(ServerLevel level, Colony c) {
        // Draws a square of side 2h centred on the colony core, where h is the tier's domain
        // half-size.
        int h = ColonyTiers.domainHalf(c.tier);
        BlockPos core = c.corePos;
        // Steps d from -h to h by 2 and places one point on each of the four sides per step;
        // because 2h is even, d always lands on h, so corners are included. For h = 5 that is 6
        // steps and 24 particles.
        for (int d = -h; d <= h; d += 2)
            for (int[] p : new int[][]{{d, -h}, {d, h}, {-h, d}, {h, d}}) {
                int x = core.getX() + p[0], z = core.getZ() + p[1];
                // Each particle sits on the top motion-blocking, non-leaf block of its column, so
                // the outline follows the terrain.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // One glow particle per point, centred in the block and 0.6 above the surface,
                // with a small vertical spread of 0.2 and zero speed.
                level.sendParticles(GlowParticleOptions.of(0xFF60E0FF).size(0.2f).age(40),
                        x + 0.5, y + 0.6, z + 0.5, 1, 0, 0.2, 0, 0);
            }
    }
}
