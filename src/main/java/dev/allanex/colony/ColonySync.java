/*
 * Builds one NBT payload per open colony screen and sends it to that player. The tick listener
 * from register calls send for each player whose open container is a ColonyMenu whose colony the
 * registry still holds. send resolves a tab, writes the rights fields shared by all sections, has
 * one section writer fill the rest, and wraps the tag with the colony id and the tab number. TAB
 * is the only state kept between calls: selectTab writes it and send reads it.
 */
package dev.allanex.colony;

import dev.allanex.config.AllanexConfig;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.ColonySyncPayload;
import dev.allanex.worker.WorkerEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server side builder of the colony GUI contract. One payload per open screen
 * carries exactly the section the open tab displays.
 *
 * <p>Every 20 server ticks each player with an open colony menu gets the
 * section of their current tab re-sent.
 */
public final class ColonySync {

    /**
     * These numbers are both the switch labels in send and the tab field of the payload; selectTab
     * clamps to 0..PATTERNS, so a tab numbered above PATTERNS would also need that clamp widened.
     */
    public static final int OVERVIEW = 0, PROJECTS = 1, JOBS = 2, WORKERS = 3, SETTINGS = 4, PATTERNS = 5;

    /** Remembered per player tab, so server refreshes keep the open tab. */
    private static final Map<UUID, Integer> TAB = new HashMap<>();

    private ColonySync() {}

    /** Refresh loop: every 20 ticks, re-send every open colony screen. */
    public static void register() {
        // Listens on the Pre phase, so refreshes are built before that tick's own processing.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre e) -> {
            MinecraftServer server = e.getServer();
            // With the modulo test, ticks 20, 40 and 60 send and tick 21 does not; nothing is sent
            // at all while Colonies.server() is null.
            if (server.getTickCount() % 20 != 0 || Colonies.server() == null) return;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                // The pattern match both filters out other containers and binds the menu, giving
                // its colony id and mode.
                if (!(p.containerMenu instanceof ColonyMenu m)) continue;
                Colony c = Colonies.registry().get(m.colonyId);
                // A colony no longer in the registry is skipped silently, so that screen keeps its
                // last data.
                if (c != null) send(p, c, m.mode);
            }
        });
    }

    /** Client selected a tab: remember it, clamped to the known tabs. */
    public static void selectTab(ServerPlayer player, int tab) {
        // Out-of-range input is clamped rather than rejected: -3 becomes 0 (OVERVIEW) and 9
        // becomes 5 (PATTERNS).
        TAB.put(player.getUUID(), Math.max(0, Math.min(PATTERNS, tab)));
    }

    /** Send the open tab's section; non-core menus always get the projects section. */
    public static void send(ServerPlayer player, Colony c, ColonyMenu.Mode mode) {
        // Because only CORE menus read TAB, selectTab affects nothing for other menu modes.
        int tab = mode == ColonyMenu.Mode.CORE ? TAB.getOrDefault(player.getUUID(), OVERVIEW) : PROJECTS;
        ServerLevel level = Colonies.level(c);
        // Without a level for the colony nothing is sent, not even the rights fields.
        if (level == null) return;
        CompoundTag data = new CompoundTag();
        // Rights matrix: the client disables controls the server would reject.
        data.putBoolean("manage", c.canManage(player.getUUID()));
        // Ownership is an exact match on c.owner and does not depend on canManage.
        data.putBoolean("owner", c.owner.equals(player.getUUID()));
        data.putString("autonomy", c.autonomy.getSerializedName());
        // Any tab without its own case, including OVERVIEW, falls through to the overview writer.
        switch (tab) {
            case PROJECTS -> projects(c, level, data);
            case JOBS -> jobs(c, level, data);
            case WORKERS -> workers(c, level, data);
            case SETTINGS -> settings(c, level, data);
            case PATTERNS -> patterns(c, level, data);
            default -> overview(c, level, data);
        }
        // The payload carries the resolved tab, not the requested one, so it names the section
        // actually written.
        AllanexNetwork.toPlayer(player, new ColonySyncPayload(c.id, tab, data));
    }

    /* ---- sections ---- */

    private static void overview(Colony c, ServerLevel level, CompoundTag t) {
        ColonyRuntime rt = ColonyRuntime.of(c);
        // The same game time is passed to all three signal reads.
        long now = level.getGameTime();
        t.putString("name", c.name);
        t.putInt("tier", c.tier);
        t.putInt("half", ColonyTiers.domainHalf(c.tier));
        t.putDouble("s01", rt.signal("S01", now, 0.0));
        t.putDouble("s02", rt.signal("S02", now, 0.0));
        t.putDouble("s09", rt.signal("S09", now, 0.0));

        ListTag hist = new ListTag();
        // Each history element is a two-value array, written as s from index 0 and d from index 1.
        for (double[] h : rt.powerHistory) {
            CompoundTag e = new CompoundTag();
            e.putDouble("s", h[0]);
            e.putDouble("d", h[1]);
            hist.add(e);
        }
        t.put("history", hist);

        // workers is c.workerCost(), not a count of worker entries, sent beside the tier cap.
        t.putInt("workers", c.workerCost());
        t.putInt("cap", ColonyTiers.workerCap(c.tier));
        t.putDouble("budget", c.budgetRemaining);
        t.putInt("daily", ColonyTiers.dailyBudget(c.tier));
        t.putLong("day", ColonyClock.day(c));

        ListTag log = new ListTag();
        // Log lines are copied in the iteration order of rt.log.
        rt.log.forEach(line -> log.add(StringTag.valueOf(line)));
        t.put("log", log);
    }

    private static void projects(Colony c, ServerLevel level, CompoundTag t) {
        ColonyRuntime rt = ColonyRuntime.of(c);
        ListTag list = new ListTag();
        for (Project p : c.projects) {
            // Open projects and DONE ones are listed; every other closed state is left out.
            if (!p.state.open() && p.state != Project.State.DONE) continue;
            CompoundTag e = new CompoundTag();
            e.putString("id", p.id.toString());
            e.putString("template", p.template.getPath());
            e.putString("state", p.state.getSerializedName());
            // Only the reason key and its first argument are sent; further arguments are dropped.
            e.putString("reason", p.reason.key());
            // With no arguments, 0 is sent.
            e.putDouble("arg", p.reason.args().isEmpty() ? 0 : p.reason.args().get(0));
            // The origin is packed into one long with BlockPos.asLong.
            e.putLong("origin", p.origin.asLong());
            e.putString("rotation", p.rotation.getSerializedName());
            e.putDouble("score", p.siteScore);
            e.putInt("edits", p.levelingEdits());
            e.putDouble("cost", p.cost);
            e.putDouble("priority", p.priority);
            e.putInt("adjust", p.adjust);
            e.putString("block", p.blockReason);

            // Bill of Materials progress: stock and reserved per line, derived.
            ListTag bom = new ListTag();
            for (Map.Entry<Item, Integer> b : p.bom.entrySet()) {
                CompoundTag line = new CompoundTag();
                line.putString("item", BuiltInRegistries.ITEM
                        .getKey(b.getKey()).toString());
                line.putInt("need", b.getValue());
                // Stock and reserved are recomputed from the level and the job ledger on every
                // sync, so they can change between refreshes while need stays as in the bill.
                line.putInt("stock", ItemLedger.stock(level, rt, b.getKey()));
                line.putInt("reserved", rt.jobs.ledger.reservedFor(p.id, b.getKey()));
                bom.add(line);
            }
            e.put("bom", bom);

            // Labor progress: job count per type for this project.
            CompoundTag labor = new CompoundTag();
            // Every runtime job is scanned once per listed project.
            for (ColonyJob j : rt.jobs.all()) {
                if (p.id.equals(j.projectId)) {
                    // Counts per lowercased type name: two jobs of one type with this project id
                    // give that key 2, and types with no jobs are absent rather than 0.
                    labor.putInt(j.type.name().toLowerCase(Locale.ROOT),
                            labor.getIntOr(j.type.name().toLowerCase(Locale.ROOT), 0) + 1);
                }
            }
            e.put("labor", labor);
            list.add(e);
        }
        t.put("projects", list);
        t.putDouble("budget", c.budgetRemaining);
        // The rack warning is sent with the projects section.
        t.putString("warning", rt.rackWarning);
    }

    private static void jobs(Colony c, ServerLevel level, CompoundTag t) {
        ListTag list = new ListTag();
        for (ColonyJob j : ColonyRuntime.of(c).jobs.all()) {
            CompoundTag e = new CompoundTag();
            e.putString("id", j.id.toString());
            e.putString("type", j.type.name().toLowerCase(Locale.ROOT));
            e.putLong("target", j.target.asLong());
            // Enum names are lowercased with Locale.ROOT so the text does not depend on the
            // server's default locale.
            e.putString("status", j.status.name().toLowerCase(Locale.ROOT));
            e.putInt("attempts", j.attempts);
            // Assignee name only when the entity is loaded.
            Entity w = j.assignee == null ? null : level.getEntity(j.assignee);
            // Unassigned jobs and jobs whose assignee is unloaded both send an empty string, so
            // the key is always present.
            e.putString("assignee", w == null ? "" : w.getName().getString());
            list.add(e);
        }
        t.put("jobs", list);
    }

    private static void workers(Colony c, ServerLevel level, CompoundTag t) {
        ListTag list = new ListTag();
        for (Colony.WorkerEntry w : c.workers.values()) {
            CompoundTag e = new CompoundTag();
            e.putString("id", w.id().toString());
            e.putString("type", w.type().getPath());
            // Live display when the entity is loaded: state, charge, job, home.
            if (level.getEntity(w.id()) instanceof WorkerEntity we) {
                e.putString("state", we.stateName());
                e.putFloat("charge", we.charge());
                e.putString("job", we.jobName());
                BlockPos home = we.workPos();
                // home is the worker's workPos, packed into one long.
                e.putLong("home", home.asLong());
            } else {
                // Unloaded workers carry only id, type and this state; the charge, job and home
                // keys are absent.
                e.putString("state", "unloaded");
            }
            list.add(e);
        }
        t.put("workers", list);
    }

    private static void patterns(Colony c, ServerLevel level, CompoundTag t) {
        t.putInt("slots", ColonyTiers.patternSlots(c.tier));

        ListTag lib = new ListTag();
        for (Colony.LibraryEntry e : c.library) {
            // Patterns are loaded again for each library entry on every sync; a null result marks
            // the row missing and blanks its name.
            Pattern p = Pattern.load(level.getServer(), e.pattern());
            CompoundTag row = new CompoundTag();
            row.putString("id", e.pattern().toString());
            row.putString("role", e.role());
            row.putBoolean("enabled", e.enabled());
            row.putString("name", p == null ? "" : p.name());
            row.putBoolean("missing", p == null);
            // Size is written as X x Y x Z, for example 5x3x7, and only when the pattern loaded.
            if (p != null) row.putString("size", p.size().getX() + "x" + p.size().getY() + "x" + p.size().getZ());
            // Watched placed instances of this pattern.
            row.putInt("instances", (int) c.instances.stream()
                    .filter(i -> i.pattern().equals(e.pattern()) && i.watched()).count());
            lib.add(row);
        }
        t.put("library", lib);

        ListTag inst = new ListTag();
        for (Colony.Instance i : c.instances) {
            // Instances whose pattern fails to load are still listed, with an empty name.
            Pattern p = Pattern.load(level.getServer(), i.pattern());
            CompoundTag row = new CompoundTag();
            row.putString("id", i.id().toString());
            row.putString("name", p == null ? "" : p.name());
            row.putLong("origin", i.origin().asLong());
            row.putBoolean("watched", i.watched());
            inst.add(row);
        }
        t.put("instances", inst);
    }

    private static void settings(Colony c, ServerLevel level, CompoundTag t) {
        ListTag tpl = new ListTag();
        // Iterates the registered template ids, not the colony's own settings, so every known
        // template is listed and c.template(id) supplies its enabled flag.
        for (String id : ColonyPlans.templates().keySet()) {
            CompoundTag e = new CompoundTag();
            e.putString("id", id);
            e.putBoolean("enabled", c.template(id).enabled);
            e.putInt("tier", ColonyPlans.templates().get(id).tier());
            tpl.add(e);
        }
        t.put("templates", tpl);
        t.putBoolean("signs", c.signs);
        // The multiplier comes from global config, not from the colony.
        t.putDouble("multiplier", AllanexConfig.COLONY_BUDGET_MULTIPLIER.get());

        // Trusted players by name when online, otherwise by UUID.
        ListTag trusted = new ListTag();
        for (UUID u : c.trusted) {
            ServerPlayer online = level.getServer().getPlayerList().getPlayer(u);
            trusted.add(StringTag.valueOf(online == null ? u.toString() : online.getName().getString()));
        }
        t.put("trusted", trusted);

        ListTag stock = new ListTag();
        // Stock targets become item id and count rows in the map's iteration order.
        c.stockTargets.forEach((item, n) -> {
            CompoundTag row = new CompoundTag();
            row.putString("item", BuiltInRegistries.ITEM.getKey(item).toString());
            row.putInt("count", n);
            stock.add(row);
        });
        t.put("stock", stock);
    }
}
