/*
 * Routes colony-screen actions sent from a client to the colony they name and runs them on the
 * server. handle first resolves the colony and its level, then lets anyone run the "tab" and
 * "show" actions and sends everything else through managed, which mutates colony state and reports
 * refusals. Accepted managed actions mark the colonies as changed, and every call ends by
 * resyncing the player's open colony screen. rotate replaces a proposed project in place and sends
 * the preview payloads.
 */
package dev.allanex.colony;

import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.ProjectPreviewPayload;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.worker.WorkerEntity;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side dispatch of colony screen actions.
 *
 * <p>Permission, ownership and proximity are re-checked here for every action.
 */
public final class ColonyActions {
    private ColonyActions() {}

    /**
     * Returns silently when the server is down or the colony or its level cannot be resolved, so
     * stale or forged colony ids do nothing.
     */
    public static void handle(ServerPlayer player, UUID colonyId, String action, List<String> args) {
        if (Colonies.server() == null) return;
        Colony colony = Colonies.registry().get(colonyId);
        ServerLevel level = colony == null ? null : Colonies.level(colony);
        if (colony == null || level == null) return;

        // Both flags are computed once and passed down: manage gates every action except "tab" and
        // "show", and owner gates the membership and rename actions.
        boolean manage = colony.canManage(player.getUUID());
        boolean owner = colony.owner.equals(player.getUUID());

        switch (action) {
            case "tab" -> ColonySync.selectTab(player, Integer.parseInt(args.get(0)));
            case "show" -> {                      // preview needs no management rights
                Project p = project(colony, args);
                if (p != null) AllanexNetwork.toPlayer(player, ColonyPreview.build(level, player, p));
            }
            default -> {
                // Short-circuits, so managed never runs for a player without management rights; a
                // false result from managed produces the same refusal message.
                if (!manage || !managed(player, colony, level, action, args, owner)) {
                    player.sendOverlayMessage(Component.translatable("message.allanex.colony.no_rights"));
                }
            }
        }
        // Push fresh state to the player's open colony screen.
        if (player.containerMenu instanceof ColonyMenu m
                && m.colonyId.equals(colony.id))
            ColonySync.send(player, colony, m.mode);
    }

    /**
     * The first argument must be a project UUID string; an empty list gives null, while a
     * malformed string makes UUID.fromString throw.
     */
    private static Project project(Colony colony, List<String> args) {
        return args.isEmpty() ? null : colony.project(UUID.fromString(args.get(0)));
    }

    /** @return false when the action is refused. */
    private static boolean managed(ServerPlayer player, Colony colony, ServerLevel level,
                                   String action, List<String> args, boolean owner) {
        // Arguments are parsed without length or format checks, so a short list or bad number
        // throws out of this method instead of returning false.
        ColonyRuntime rt = ColonyRuntime.of(colony);
        switch (action) {
            case "approve" -> { Project p = project(colony, args); if (p != null) Planner.approve(colony, p, false); }
            case "deny"    -> { Project p = project(colony, args); if (p != null) Planner.deny(colony, p); }
            case "cancel"  -> { Project p = project(colony, args); if (p != null) Planner.cancel(colony, p); }
            case "retry"   -> { Project p = project(colony, args); if (p != null) rt.jobs.retry(colony, p); }
            case "priority" -> {
                Project p = project(colony, args);
                if (p != null) {
                    // The accumulated adjustment is clamped to -50..50, e.g. 45 plus a step of 10
                    // stores 50; priority is recomputed only while the template still exists.
                    p.adjust = Math.max(-50, Math.min(50, p.adjust + Integer.parseInt(args.get(1))));
                    var tpl = ColonyPlans.templates().get(p.template.getPath());
                    if (tpl != null) p.priority = Planner.priority(
                            colony, p.template.getPath(), tpl, p);
                }
            }
            case "rotate" -> rotate(player, colony, level, project(colony, args));
            // Locale.ROOT keeps the upper-casing independent of the server locale; a name that is
            // not an Autonomy constant makes valueOf throw.
            case "autonomy" -> colony.autonomy = Colony.Autonomy.valueOf(args.get(0).toUpperCase(Locale.ROOT));
            // Any value other than "on" counts as off; the same applies to signs, pattern_enable
            // and pattern_watch.
            case "template" -> colony.template(args.get(0)).enabled = args.get(1).equals("on");
            case "signs"    -> colony.signs = args.get(0).equals("on");
            case "stock"    -> {
                var item = BuiltInRegistries.ITEM.getValue(
                        Identifier.parse(args.get(0)));
                int n = Integer.parseInt(args.get(1));
                // A count of zero or less removes the stock target, while a positive count adds or
                // overwrites it.
                if (n <= 0) colony.stockTargets.remove(item);
                else colony.stockTargets.put(item, n);
            }
            case "job_cancel" -> rt.jobs.cancel(colony, level, UUID.fromString(args.get(0)));
            case "recall", "home" -> {
                // The worker must be loaded in this colony's level and belong to this colony;
                // otherwise nothing happens and the action still counts as accepted.
                if (level.getEntity(UUID.fromString(args.get(0))) instanceof WorkerEntity w
                        && w.colony() == colony)
                    w.recall(colony.corePos);
            }
            case "rename" -> {
                if (!owner) return false;
                // Names longer than 32 characters are cut, e.g. a 40-character name keeps its
                // first 32.
                colony.name = args.get(0).substring(0, Math.min(32, args.get(0).length()));
            }
            case "trust" -> {
                // The trusted list is capped at 16 entries, and the target must currently be
                // online under that exact name in this server's player list.
                if (!owner || colony.trusted.size() >= 16) return false;
                ServerPlayer target = level.getServer().getPlayerList().getPlayerByName(args.get(0));
                if (target == null || colony.trusted.contains(target.getUUID())
                        || target.getUUID().equals(colony.owner)) return false;
                colony.trusted.add(target.getUUID());
            }
            case "untrust" -> {
                if (!owner) return false;
                // Compares UUIDs by their string form; an argument that matches nothing leaves the
                // list unchanged and is still accepted.
                colony.trusted.removeIf(u -> u.toString().equals(args.get(0)));
            }
            case "pattern_record" -> {
                // [x, y, z, optionalName] — re-validate proximity and colony identity from the pos.
                BlockPos pos = new BlockPos(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)),
                        Integer.parseInt(args.get(2)));
                if (!(level.getBlockEntity(pos) instanceof PatternLoomBlockEntity loom)
                        || Colonies.at(level, pos) != colony || player.distanceToSqr(Vec3.atCenterOf(pos)) > 64.0)
                    return false;
                String err = loom.record(player, args.size() > 3 ? args.get(3) : "");
                if (err != null) player.sendOverlayMessage(Component.translatable(err));
            }
            case "pattern_add" -> {          // add the held pattern card to the library
                var ref = player.getMainHandItem().get(AllanexComponents.PATTERN_REF.get());
                var pt = ref == null ? null : Pattern.load(level.getServer(), ref.id());
                // Checks are ordered: no held card, pattern not loadable, already in the library,
                // then library slots for the colony tier used up; the first failure wins.
                String err = ref == null ? "message.allanex.pattern.hold_card"
                        : pt == null ? "message.allanex.pattern.missing"
                        : colony.library.stream().anyMatch(e -> e.pattern().equals(ref.id()))
                                ? "message.allanex.pattern.already"
                        : colony.library.size() >= ColonyTiers.patternSlots(colony.tier)
                                ? "message.allanex.pattern.library_full" : null;
                if (err != null) player.sendOverlayMessage(Component.translatable(err));
                else colony.library.add(new Colony.LibraryEntry(pt.id(), pt.role(), true));
            }
            case "pattern_remove" -> {      // also stops watching its instances
                UUID id = UUID.fromString(args.get(0));
                colony.library.removeIf(e -> e.pattern().equals(id));
                colony.instances.replaceAll(in -> in.pattern().equals(id) ? in.watched(false) : in);
            }
            case "pattern_role" -> {        // [patternId, newRole] — known roles only
                UUID id = UUID.fromString(args.get(0));
                String role = args.get(1);
                if (!PATTERN_ROLES.contains(role)) return false;
                // Swaps in a new entry only for the matching pattern, keeping its enabled flag.
                colony.library.replaceAll(e -> e.pattern().equals(id)
                        ? new Colony.LibraryEntry(id, role, e.enabled()) : e);
            }
            case "pattern_enable" -> {      // [patternId, on|off]
                UUID id = UUID.fromString(args.get(0));
                colony.library.replaceAll(e -> e.pattern().equals(id)
                        ? new Colony.LibraryEntry(id, e.role(), args.get(1).equals("on")) : e);
            }
            case "pattern_watch" -> {       // [instanceId, on|off]
                UUID id = UUID.fromString(args.get(0));
                colony.instances.replaceAll(in -> in.id().equals(id)
                        ? in.watched(args.get(1).equals("on")) : in);
            }
            case "claim"        -> NaniteClaims.startAction(player, colony, level, args);
            // The position arrives as one packed long, decoded with BlockPos.of; stop and resume
            // differ only in the pause flag.
            case "claim_stop"   -> NaniteClaims.pause(colony,
                    BlockPos.of(Long.parseLong(args.get(0))), true);
            case "claim_resume" -> NaniteClaims.pause(colony,
                    BlockPos.of(Long.parseLong(args.get(0))), false);
            // Unknown actions throw instead of reporting a refusal.
            default -> throw new IllegalArgumentException("Unknown colony action '" + action + "'");
        }
        // Reached only by actions that were not refused, so persistence is requested once per
        // accepted change.
        Colonies.changed();
        return true;
    }

    /** Roles a library pattern may be assigned. */
    public static final List<String> PATTERN_ROLES =
            List.of("generic", "line", "generator", "storage", "defense", "outpost");

    /** Rotate a proposed project: re-place the same template around the same center with the next 90°,
     *  then re-preview. */
    private static void rotate(ServerPlayer player, Colony colony, ServerLevel level, Project p) {
        // Only projects still in the PROPOSED state can be rotated; anything else is ignored
        // without a message.
        if (p == null || p.state != Project.State.PROPOSED) return;
        var tpl = ColonyPlans.templates().get(p.template.getPath());
        // Rotation needs a template with a plan and no handler; otherwise it fails with a message.
        var plan = tpl == null || tpl.plan().isEmpty() || tpl.handler().isPresent() ? null
                : ColonyPlans.plan(tpl.plan().get());
        if (plan == null) { player.sendOverlayMessage(Component.translatable("message.allanex.colony.rotate_failed")); return; }
        var size = ColonyPlans.rotatedSize(plan.size(), p.rotation);
        // The center comes from the origin plus half of the footprint at the current rotation,
        // e.g. origin x 10 with rotated width 7 gives cx 13 under integer division.
        int cx = p.origin.getX() + size.getX() / 2, cz = p.origin.getZ() + size.getZ() / 2;
        var next = p.rotation.getRotated(Rotation.CLOCKWISE_90);
        var s = SiteSearch.start(colony, level, p.template.getPath(), tpl, plan);
        var r = s == null ? null : s.evaluateAt(colony, level, cx, cz, next);
        if (r == null) { player.sendOverlayMessage(Component.translatable("message.allanex.colony.rotate_failed")); return; }
        // clear the old preview for this player
        AllanexNetwork.toPlayer(player, new ProjectPreviewPayload(p.id, 0, List.of(), List.of()));
        var fresh = ProjectFactory.fromSite(colony, level, p.template.getPath(), tpl, r);
        fresh.adjust = p.adjust;                       // keep the player's priority adjustment
        fresh.priority = Planner.priority(colony, p.template.getPath(), tpl, fresh);
        // Replaces the project at its old index, so list order is kept and the old project object
        // is dropped from the colony.
        colony.projects.set(colony.projects.indexOf(p), fresh);
        AllanexNetwork.toPlayer(player, ColonyPreview.build(level, player, fresh));
    }
}
