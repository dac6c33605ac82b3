/*
 * Decides which colony templates get proposed and carries projects from proposal to the start of
 * building. params turns decayed memories into per-template threshold, priority and memory terms,
 * and signal reads the named values that conditions compare. updateHolds accumulates per-condition
 * hold counters, which triggered reads back by position: triggers first, then each alternative
 * group in order, so allConditions must list them in that same order. pass proposes triggered
 * templates directly or starts one site search kept on ColonyRuntime, then revalidate rescores,
 * expires and caps proposals. tick steps that search, turns its result into a proposal,
 * auto-approves proposals and starts approved projects up to the tier's active cap.
 */
package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Colony planning: memory-aware condition evaluation, triggering and ranking
 * of templates, and the project lifecycle from proposal to build start.
 */
public final class Planner {

    private Planner() {}

    /** Per-colony memory feedback: threshold factor (<=1.0), priority multiplier, memory term. */
    public record Params(double thresholdFactor, double priorityMul, double memoryWeight) {
        /**
         * Neutral parameters: threshold unchanged, no priority boost, no memory term.
         */
        static final Params DEFAULT = new Params(1.0, 1.0, 0.0);
    }

    /**
     * Which proposals count as corrective for a memory type.
     */
    private static final Map<String, List<String>> CORRECTIVE = Map.of(
            "cable_snap", List.of("parallel_span", "span_upgrade", "fuse_box"),
            "fuse_trip", List.of("span_upgrade"),
            "rack_collapse", List.of("rack_upgrade"),
            "boiler_burst", List.of("pressure_valve", "pattern_repair"),
            "lightning_surge", List.of("lightning_arrester", "lightning_mast"),
            "power_deficit_long", List.of("windmill", "treadwheel", "waterwheel", "boiler_engine",
                    "steam_turbine", "wind_tower", "hydro_turbine"),
            "storage_full_long", List.of("crate_cluster", "wood_racks"),
            "machine_destroyed", List.of("pattern_repair", "sentinel_post", "restoration_projector"));

    /**
     * Templates whose threshold is relaxed by a long power deficit; the same set that
     * power_deficit_long lists as corrective.
     */
    private static final List<String> GENERATORS = List.of("windmill", "treadwheel", "waterwheel",
            "boiler_engine", "steam_turbine", "wind_tower", "hydro_turbine");
    /**
     * Storage templates whose threshold is relaxed by long storage shortages.
     */
    private static final List<String> STORAGE = List.of("crate_cluster", "wood_racks");

    /**
     * Compute the feedback parameters for one template.
     */
    public static Params params(Colony c, String template) {
        // The half-life is read from config on every call, so config changes take effect on the
        // next evaluation.
        double half = AllanexConfig.MEMORY_HALF_LIFE_TICKS.get();
        // factor is only ever lowered through Math.min, so it stays at or below 1.0; mul is only
        // raised through Math.max; m sums weights.
        double factor = 1.0, m = 0.0, mul = 1.0;
        for (Colony.Memory mem : c.memories) {
            double w = mem.weightAt(c.clock, half);
            // Memories whose decayed weight is below 0.5 are ignored for every term, e.g. a weight
            // of 0.4 changes nothing.
            if (w < 0.5) {
                continue;
            }
            // The memory term adds the weight of each memory whose type lists this template as
            // corrective; the sum is capped at 4 on return.
            if (CORRECTIVE.getOrDefault(mem.type(), List.of()).contains(template)) {
                m += w;
            }
            // && binds tighter than ||, so either pair matches; the multiplier becomes 1 + 0.5w,
            // e.g. w = 1.0 gives 1.5, keeping the largest over all memories.
            if (mem.type().equals("lightning_surge") && template.equals("lightning_mast")
                    || mem.type().equals("machine_destroyed") && template.equals("sentinel_post")) {
                mul = Math.max(mul, 1.0 + 0.5 * w);
            }
            if (mem.type().equals("cable_snap") && template.equals("span_upgrade")) {
                // Relative relaxation: w = 2 gives max(0.6, 0.7) / 0.8 = 0.875; from w = 4 on it
                // bottoms out at 0.6 / 0.8 = 0.75.
                factor = Math.min(factor, Math.max(0.6, 0.8 - 0.05 * w) / 0.8);
            }
            if (mem.type().equals("power_deficit_long") && GENERATORS.contains(template)) {
                // w = 2 gives 0.8; from w = 4 on the factor stays at the 0.6 floor.
                factor = Math.min(factor, Math.max(0.6, 1.0 - 0.1 * w));
            }
            if (mem.type().equals("storage_full_long") && STORAGE.contains(template)) {
                // Fixed relaxation of 0.75 / 0.85, about 0.882, independent of the weight.
                factor = Math.min(factor, 0.75 / 0.85);
            }
            if (mem.type().equals("rack_collapse") && template.equals("rack_upgrade")) {
                // Fixed relaxation of 0.6 / 0.85, about 0.706.
                factor = Math.min(factor, 0.6 / 0.85);
            }
        }
        return new Params(factor, mul, Math.min(4.0, m));
    }

    /**
     * Reads a named signal: the tier, memory weights (mem.*), recent memories
     * (recent.*), best site scores (site.*) or a runtime signal.
     */
    public static double signal(Colony c, ServerLevel level, String id) {
        if (id.equals("tier")) {
            return c.tier;
        }
        if (id.startsWith("mem.") || id.startsWith("recent.")) {
            boolean recent = id.startsWith("recent.");
            // Strips the prefix: 7 characters for "recent.", 4 for "mem.".
            String type = id.substring(recent ? 7 : 4);
            double half = AllanexConfig.MEMORY_HALF_LIFE_TICKS.get();
            double best = 0.0;
            for (Colony.Memory mem : c.memories) {
                if (mem.type().equals(type)) {
                    // recent.* yields 1 if any memory of the type began within one colony day,
                    // else 0; mem.* yields the largest decayed weight. An unknown type yields 0.
                    best = Math.max(best, recent
                            ? (c.clock - mem.t0() <= ColonyClock.DAY ? 1 : 0) : mem.weightAt(c.clock, half));
                }
            }
            return best;
        }
        ColonyRuntime rt = ColonyRuntime.of(c);
        if (id.startsWith("site.")) {
            // site.<template> returns the best score recorded for that template, 0.0 before any
            // search has finished.
            return rt.bestSite.getOrDefault(id.substring(5), 0.0);
        }
        return rt.signal(id, level.getGameTime(), 0.0);
    }

    /**
     * Instant test without hold time; a relative threshold is factor times another signal and
     * ignores thresholdFactor, while a fixed one is scaled, e.g. value 100 with factor 0.8 gives
     * 80.
     */
    private static boolean raw(Colony c, ServerLevel level, ColonyTemplate.Condition cond, Params p) {
        double x = signal(c, level, cond.signal());
        double t = cond.valueSignal().isPresent()
                ? cond.factor() * signal(c, level, cond.valueSignal().get())
                : cond.value() * p.thresholdFactor();
        return cond.test(x, t);
    }

    /**
     * Advances the hold counter of each template condition by {@code period}
     * while it holds and resets it otherwise.
     */
    public static void updateHolds(Colony c, ServerLevel level, int period) {
        // Runs for every template, including disabled or out-of-tier ones, so their counters stay
        // current.
        for (Map.Entry<String, ColonyTemplate> e : ColonyPlans.templates().entrySet()) {
            Colony.TemplateState ts = c.template(e.getKey());
            List<ColonyTemplate.Condition> all = e.getValue().allConditions();
            Params p = params(c, e.getKey());
            // Pads the counter list with zeros to the condition count; it is never shrunk.
            while (ts.holds.size() < all.size()) {
                ts.holds.add(0);
            }
            for (int i = 0; i < all.size(); i++) {
                // A counter grows by period per call while its condition holds and drops to 0 on
                // any failure, e.g. period 20 over three passing calls gives 60.
                ts.holds.set(i, raw(c, level, all.get(i), p) ? ts.holds.get(i) + period : 0);
            }
        }
    }

    /** Whether all triggers (including hold progress) and at least one alternative are met. */
    public static boolean triggered(Colony c, ServerLevel level, String id, ColonyTemplate tpl) {
        Colony.TemplateState ts = c.template(id);
        Params p = params(c, id);
        int k = 0;
        for (ColonyTemplate.Condition cond : tpl.triggers()) {
            // Stops at the first failing trigger; k still advanced for every trigger checked
            // before it.
            if (!holds(c, level, cond, p, ts, k++)) {
                return false;
            }
        }
        // With no alternative groups the triggers alone decide.
        if (tpl.any().isEmpty()) {
            return true;
        }
        boolean any = false;
        for (List<ColonyTemplate.Condition> group : tpl.any()) {
            boolean all = true;
            for (ColonyTemplate.Condition cond : group) {
                // &= and |= do not short-circuit, so holds runs for every condition and k stays
                // aligned with the counter positions.
                all &= holds(c, level, cond, p, ts, k++);
            }
            any |= all;
        }
        return any;
    }

    private static boolean holds(Colony c, ServerLevel level, ColonyTemplate.Condition cond, Params p,
                                 Colony.TemplateState ts, int k) {
        // A missing counter counts as 0, so a condition with a hold time cannot pass until
        // updateHolds has filled it.
        int held = k < ts.holds.size() ? ts.holds.get(k) : 0;
        return raw(c, level, cond, p) && held >= cond.hold();
    }

    /**
     * Urgency of a triggered template: how far past the threshold, capped at
     * [0..2]; half the memory weight if no plain threshold condition exists.
     */
    public static double urgency(Colony c, ServerLevel level, String id, ColonyTemplate tpl) {
        Params p = params(c, id);
        // Only the first plain threshold condition counts; relative, tier and site.* conditions
        // are skipped.
        for (ColonyTemplate.Condition cond : tpl.allConditions()) {
            if (!cond.valueSignal().isPresent() && !cond.signal().equals("tier")
                    && !cond.signal().startsWith("site.")) {
                double x = signal(c, level, cond.signal());
                double t = cond.value() * p.thresholdFactor();
                // A zero threshold yields urgency 0 instead of dividing by zero.
                if (t == 0.0) {
                    return 0.0;
                }
                // For > ops x / t, otherwise t / x with x floored at 1e-6: ">" with x 150, t 100
                // gives 0.5 urgency; "<" with t 100, x 40 gives 2.5 - 1, so 1.5.
                double ratio = cond.op().startsWith(">") ? x / t : t / Math.max(1.0e-6, x);
                return Math.max(0.0, Math.min(2.0, ratio - 1.0));
            }
        }
        // Fallback is half the memory term; since that term is at most 4, this also stays at or
        // below 2.
        return p.memoryWeight() > 0.0 ? Math.min(2.0, 0.5 * p.memoryWeight()) : 0.0;
    }

    /** Priority of a project: base weight scaled by urgency, memory, site score and cost against the daily budget. */
    public static double priority(Colony c, String id, ColonyTemplate tpl, Project pr) {
        Params p = params(c, id);
        double d = ColonyTiers.dailyBudget(c.tier);
        // Example: base 10, urgency 0.5, memory 0, site score 1, cost equal to the daily budget
        // gives 10 × 1 × 1 × 1 / 2 × 1 = 5, plus adjust.
        return tpl.base() * (0.5 + pr.urgency) * (1.0 + 0.5 * p.memoryWeight()) * pr.siteScore
                / (1.0 + pr.cost / d) * p.priorityMul() + pr.adjust;
    }

    /**
     * Planning pass: proposes triggered templates, starts at most one site
     * search, then revalidates the open proposals.
     */
    public static void pass(Colony c, ServerLevel level) {
        ColonyRuntime rt = ColonyRuntime.of(c);
        ColonyMemory.prune(c);

        for (Map.Entry<String, ColonyTemplate> e : ColonyPlans.templates().entrySet()) {
            String id = e.getKey();
            ColonyTemplate tpl = e.getValue();
            Colony.TemplateState ts = c.template(id);
            // Skips templates above the colony tier, disabled ones, those cooling down or in
            // no-site backoff, and untriggered ones.
            if (tpl.tier() > c.tier || !ts.enabled || ts.cooldownUntil > c.clock
                    || ts.noSiteUntil > c.clock || !triggered(c, level, id, tpl)) {
                continue;
            }
            // Open projects are matched to the template by path.
            long open = c.projects.stream().filter(p -> p.state.open() && p.template.getPath().equals(id)).count();
            // maxBuilt 0 means no limit on built count.
            if (open >= tpl.maxOpen() || (tpl.maxBuilt() > 0 && ts.built >= tpl.maxBuilt())) {
                continue;
            }
            // Pattern repair templates are never proposed from this pass.
            if (tpl.handler().filter(h -> h.equals("pattern_repair")).isPresent()) {
                continue;
            }
            // Handler templates build their project directly without a site search.
            if (tpl.handler().isPresent()) {
                Project pr = ProjectFactory.fromHandler(c, level, id, tpl);
                if (pr == null) {
                    // A null project means no site; the template backs off for 6000 ticks.
                    ts.noSiteUntil = c.clock + 6000L;
                    rt.logKey("no_site", "t:" + id);
                    continue;
                }
                propose(c, pr);
                continue;
            }
            // At most one search runs per colony; other templates needing a search wait for a
            // later pass.
            if (rt.search == null) {
                // Templates without a handler must name a plan; orElseThrow fails otherwise.
                ColonyPlans.Plan plan = ColonyPlans.plan(tpl.plan().orElseThrow());
                rt.search = SiteSearch.start(c, level, id, tpl, plan);
                // A search that cannot start records a best score of 0 and puts the template into
                // the same backoff.
                if (rt.search == null) {
                    ts.noSiteUntil = c.clock + 6000L;
                    rt.bestSite.put(id, 0.0);
                    rt.logKey("no_anchor", "t:" + id);
                }
            }
        }

        // Runs after proposing, so new proposals are also scored and counted against the cap.
        revalidate(c, level);
        Colonies.changed();
    }

    /** Revalidates PROPOSED projects and enforces the proposal cap. */
    private static void revalidate(Colony c, ServerLevel level) {
        for (Project p : c.projects) {
            // Only PROPOSED projects are rescored or expired here.
            if (p.state != Project.State.PROPOSED) {
                continue;
            }
            ColonyTemplate tpl = ColonyPlans.templates().get(p.template.getPath());
            // A project whose template is no longer registered expires.
            if (tpl == null) {
                p.state = Project.State.EXPIRED;
                continue;
            }
            // urgency is stored before priority is computed because priority reads pr.urgency.
            if (triggered(c, level, p.template.getPath(), tpl)) {
                p.falseSince = -1L;
                p.urgency = urgency(c, level, p.template.getPath(), tpl);
                p.priority = priority(c, p.template.getPath(), tpl, p);
            } else {
                // falseSince is -1 while triggered; the first false pass records the clock, and
                // 12000 ticks of continuous falseness expire the proposal.
                if (p.falseSince < 0) {
                    p.falseSince = c.clock;
                } else if (c.clock - p.falseSince >= 12_000L) {
                    p.state = Project.State.EXPIRED;
                }
            }
            // Projects still proposed expire when their site is no longer free, which lets a later
            // pass search again.
            if (p.state == Project.State.PROPOSED && !ProjectFactory.siteStillFree(c, level, p)) {
                p.state = Project.State.EXPIRED;
                ColonyRuntime.of(c).log("Site blocked: " + p.template.getPath() + ", searching again");
            }
        }
        List<Project> proposed = new ArrayList<>(c.projects.stream()
                .filter(p -> p.state == Project.State.PROPOSED).toList());
        // Ascending priority, so the loop below expires the weakest first.
        proposed.sort(Comparator.comparingDouble((Project p) -> p.priority));
        int max = AllanexConfig.COLONY_MAX_OPEN_PROPOSALS.get();
        // Expires everything beyond the cap, e.g. 7 proposals with a cap of 5 expire the lowest
        // two; nothing happens at or below the cap.
        for (int i = 0; i < proposed.size() - max; i++) {
            proposed.get(i).state = Project.State.EXPIRED;
        }
        // Drop closed projects older than seven days.
        c.projects.removeIf(p -> !p.state.open() && c.clock - p.created > 168_000L);
    }

    /** Adds a proposal, fires the first-proposal event and plays the proposal ping. */
    public static void propose(Colony c, Project pr) {
        // Appends without checking for an existing proposal of the same template.
        c.projects.add(pr);
        ColonyRuntime.of(c).logKey("proposed", "t:" + pr.template.getPath(),
                Long.toString(Math.round(pr.priority)));
        // The first_proposal event is fired on every call.
        ColonyEvents.fire(c, "first_proposal");
        ColonyEvents.sound(c, "proposal_ping");
        Allanex.LOG.info("[colony] {} proposed {} at {} rot {} S {} C {} P {}",
                c.name, pr.template.getPath(), pr.origin.toShortString(), pr.rotation,
                String.format("%.2f", pr.siteScore), String.format("%.1f", pr.cost),
                String.format("%.1f", pr.priority));
        Colonies.changed();
    }

    /** Approves a proposed project, manually or automatically. */
    public static void approve(Colony c, Project p, boolean auto) {
        // Only PROPOSED projects can be approved; other states are left unchanged.
        if (p.state != Project.State.PROPOSED) {
            return;
        }
        p.state = Project.State.APPROVED;
        p.approved = c.clock;
        // The auto flag later makes tick check the auto-start budget and spend the cost.
        p.auto = auto;
        ColonyRuntime.of(c).log((auto ? "Auto-approved " : "Approved ") + p.template.getPath());
        Colonies.changed();
    }

    /** Manual denial: 3 days cooldown for the template, site blocked for a week. */
    public static void deny(Colony c, Project p) {
        // Only PROPOSED projects can be denied.
        if (p.state != Project.State.PROPOSED) {
            return;
        }
        p.state = Project.State.DENIED;
        Colony.TemplateState ts = c.template(p.template.getPath());
        // 72000 ticks of cooldown for the whole template.
        ts.cooldownUntil = c.clock + 72_000L;
        // >> 4 converts block to chunk coordinates, e.g. x = 37 gives chunk 2; the origin chunk
        // stays blocked for 168000 ticks.
        ts.deniedSites.add(new Colony.DeniedSite(
                ChunkPos.pack(p.origin.getX() >> 4, p.origin.getZ() >> 4), c.clock + 168_000L));
        Colonies.changed();
    }

    /** Cancels an open project and drops all its jobs. */
    public static void cancel(Colony c, Project p) {
        // Closed projects are left as they are.
        if (!p.state.open()) {
            return;
        }
        p.state = Project.State.CANCELLED;
        ColonyRuntime.of(c).jobs.dropProject(c, p);
        Colonies.changed();
    }

    /** Drops the jobs of all projects of the colony and stops the site search. */
    public static void cancelAllJobs(Colony c) {
        ColonyRuntime rt = ColonyRuntime.of(c);
        // Jobs are dropped for every project, but no project state changes.
        for (Project p : c.projects) {
            rt.jobs.dropProject(c, p);
        }
        // The running search is discarded without producing a proposal.
        rt.search = null;
    }

    /**
     * Per-tick work: site-search steps, then approval queue and the cargo
     * reservation for approved projects.
     */
    public static void tick(Colony c, ServerLevel level) {
        ColonyRuntime rt = ColonyRuntime.of(c);
        if (rt.search != null) {
            // The search advances by a configured number of evaluations per tick.
            rt.search.step(c, level, AllanexConfig.COLONY_SITE_EVALS_PER_TICK.get());
            if (rt.search.done()) {
                finishSearch(c, level, rt);
            }
        }
        // Approvals and build starts run only every 20 game ticks.
        if (level.getGameTime() % 20 != 0) {
            return;
        }
        long delay = AllanexConfig.COLONY_ASSISTED_DELAY_TICKS.get();
        for (Project p : new ArrayList<>(c.projects)) {
            if (p.state != Project.State.PROPOSED) {
                continue;
            }
            // AUTONOMOUS approves at once; ASSISTED waits the configured delay since creation,
            // except pattern_repair; any other autonomy leaves approval to manual calls.
            boolean go = c.autonomy == Colony.Autonomy.AUTONOMOUS
                    || (c.autonomy == Colony.Autonomy.ASSISTED
                    && (c.clock - p.created >= delay || p.template.getPath().equals("pattern_repair")));
            if (go) {
                approve(c, p, true);
            }
        }

        // Projects in these three states count against the tier's active limit.
        long building = c.projects.stream()
                .filter(p -> p.state == Project.State.BUILDING || p.state == Project.State.BLOCKED
                        || p.state == Project.State.COMMISSIONING).count();
        List<Project> waiting = new ArrayList<>(c.projects.stream()
                .filter(p -> p.state == Project.State.APPROVED || p.state == Project.State.WAITING_ITEMS).toList());
        // Highest priority first; ties go to the older project.
        waiting.sort(Comparator.comparingDouble((Project p) -> -p.priority)
                .thenComparingLong(p -> p.created));
        for (Project p : waiting) {
            // building is incremented on each start, so the cap also holds within this loop.
            if (building >= ColonyTiers.maxActiveProjects(c.tier)) {
                break;
            }
            // Auto-approved projects wait until the budget allows their cost; manually approved
            // ones skip this check and are not charged.
            if (p.auto && !ColonyClock.canAutoStart(c, p.cost)) {
                continue;
            }
            // On a successful reservation the project starts at phase 2 with its cursor reset and
            // its phase jobs opened.
            if (rt.jobs.ledger.reserve(c, level, rt, p)) {
                if (p.auto) {
                    ColonyClock.spend(c, p.cost);
                }
                p.state = Project.State.BUILDING;
                p.phase = 2;
                p.cursor = 0;
                rt.jobs.openPhase(c, level, p);
                building++;
                rt.logKey("building", "t:" + p.template.getPath());
            } else if (p.state != Project.State.WAITING_ITEMS) {
                p.state = Project.State.WAITING_ITEMS;
                rt.logKey("waiting_items", "t:" + p.template.getPath());
            }
            Colonies.changed();
        }
    }

    private static void finishSearch(Colony c, ServerLevel level, ColonyRuntime rt) {
        SiteSearch s = rt.search;
        // Cleared first so the next pass may start another search.
        rt.search = null;
        SiteSearch.Result best = s.best();
        ColonyTemplate tpl = ColonyPlans.templates().get(s.template);
        Colony.TemplateState ts = c.template(s.template);
        // Records the best score, or 0 when nothing was found.
        rt.bestSite.put(s.template, best == null ? 0.0 : best.score());
        // A template removed during the search is handled like a search without result.
        if (best != null && tpl != null) {
            Project pr = ProjectFactory.fromSite(c, level, s.template, tpl, best);
            propose(c, pr);
        } else {
            ts.noSiteUntil = c.clock + 6000L;
            rt.logKey("no_site", "t:" + s.template);
            Allanex.LOG.info("[colony] {} found no site for {}", c.name, s.template);
        }
    }
}
