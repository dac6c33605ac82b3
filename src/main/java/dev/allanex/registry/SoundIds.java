/*
 * Holds the mod's sound-event names as one constant string array and nothing else. Each entry is a
 * path without a namespace. Some share dotted prefixes such as entity.worker or
 * item.steam_repeater, while others use underscores only. The array keeps declaration order, and
 * this class does no lookup, registration or validation.
 */
package dev.allanex.registry;

/** The mod's sound-event names, by path. */
public final class SoundIds {
    /**
     * Private and empty, so this final class cannot be instantiated and serves only as a holder
     * for the static array.
     */
    private SoundIds() {
    }

    /**
     * Adding a sound means adding its path string here. Putting several entries on one line only
     * groups related sounds visually. The comma after the last element is legal in a Java array
     * initializer and adds no empty entry. No string contains a colon, so the namespace is never
     * part of these values.
     */
    public static final String[] NAMES = {
            "crank.turn",
            "rope.creak", "rope.squeal", "rope.snap",
            "wire.hum",
            "wire.sizzle",
            "wire.snap",
            "arc.zap",
            "lightning.pulse",
            "surge.blow",
            "boiler.gauge_tick",
            "valve.scream",
            "boiler.burst",
            "steam.hiss",
            "engine.chuff",
            "turbine.whine",
            "flywheel.spin",
            "flywheel.roll",
            "flywheel.impact",
            "capacitor.charge",
            "mast.strike_charge",
            "coolant.frost",
            "quench.blast",
            "fuse.trip",
            "plasma.hum",
            "singularity.drink",
            "gyro.spin",
            "magma.bubble",
            "waterwheel.splash",
            "windmill.creak",
            "chute_slide",
            "belt_run",
            "belt_jam",
            "splitter_flip",
            "capsule_launch",
            "capsule_arrive",
            "tube_hiss",
            "cable_car_run", "gondola_strike",
            "launcher_fire", "net_catch",
            "crate_land",
            "rail_hum",
            "rack_creak", "rack_collapse",
            "loader_lift",
            "ledger_request",
            "matter_dissolve",
            "conduit_send",
            "archive_deliver",
            "core_grow_roots", "core_bloom", "core_upgrade",
            "proposal_ping",
            "project_complete",
            "pattern_scan",
            "outpost_seed_plant", "replicator_print", "replicator_unfold",
            "nanite_swarm_loop", "nanite_bubble",
            "seed_throw", "seed_unpack_wave",
            "rising_block",
            "restoration_hum", "restoration_return",
            "entity.worker.step_walker", "entity.worker.step_crab",
            "entity.worker.rotor_loop",
            "entity.worker.wind",
            "entity.worker.crank",
            "entity.worker.servo",
            "entity.worker.weld",
            "entity.worker.fork_lift",
            "entity.worker.scan", "entity.worker.recharge", "entity.worker.recharge_done",
            "entity.worker.rundown", "entity.worker.hurt", "entity.worker.death",
            "entity.sentinel.arc_shot",
            "entity.replicator.step", "entity.replicator.deploy",
            "entity.nanite_swarm.loop", "entity.nanite_swarm.consume",
            "block.worker_assembler.work", "block.worker_assembler.done",
            "item.sling.throw",
            "item.steam_repeater.pump", "item.steam_repeater.fire", "item.steam_repeater.hiss",
            "item.electric_drill.run", "item.electric_chainsaw.run",
            "item.shock_baton.hit", "item.arc_rifle.fire",
            "item.grapple.fire", "item.grapple.attach",
            "item.rail_rifle.charge", "item.rail_rifle.fire",
            "item.beam.loop",
            "item.lance.charge", "item.lance.fire",
            "armor.jet.loop",
            "aegis.absorb", "aegis.reform",
            "forge.fit", "forge.seal",
    };
}
