/*
 * Declares every Allanex entity type in one deferred entity register and supplies default
 * attributes for the worker units. Each public holder is filled only when the register's event
 * runs, so a holder's get() works only after that; attributes() depends on this. Simple entities
 * go through registerEntityType with a builder lambda. Worker-style entities build their
 * EntityType by hand, so the finished type can be passed to WorkerType.bind before the supplier
 * returns it. The worker types from PORTER through REPLICATOR_WALKER also get attribute sets in
 * attributes(): drone types from DroneWorkerEntity.droneAttributes, ground types from
 * WorkerEntity.attributes.
 */
package dev.allanex.registry;

import dev.allanex.colony.RisingBlockEntity;
import dev.allanex.colony.ThrownAutarkySeed;
import dev.allanex.energy.RollingFlywheelEntity;
import dev.allanex.energy.SnappedCableEntity;
import dev.allanex.equipment.GrappleHookEntity;
import dev.allanex.equipment.SlingShotEntity;
import dev.allanex.logistics.GondolaEntity;
import dev.allanex.storage.FallingCrateEntity;
import dev.allanex.worker.DroneWorkerEntity;
import dev.allanex.worker.NaniteSwarmEntity;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerType;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Allanex entity types, declared via the DeferredRegister.Entities helper. */
public final class AllanexEntities {
    /**
     * Every id below is registered under the "allanex" namespace. Entity ids are written into
     * saved world data, so renaming one leaves entities already saved under the old id without a
     * type.
     */
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("allanex");

    /**
     * sized takes width then height in blocks, clientTrackingRange is in chunks and updateInterval
     * in ticks. So this cable is tracked by clients within 8 chunks and its position is resent
     * every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SnappedCableEntity>> SNAPPED_CABLE =
            ENTITIES.registerEntityType("snapped_cable", SnappedCableEntity::new, MobCategory.MISC, b -> b
                    .sized(0.3f, 0.3f).clientTrackingRange(8).updateInterval(1));

    /**
     * A 2.9 by 2.9 block box, with position updates sent every tick like the cable.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RollingFlywheelEntity>> ROLLING_FLYWHEEL =
            ENTITIES.registerEntityType("rolling_flywheel", RollingFlywheelEntity::new, MobCategory.MISC, b -> b
                    .sized(2.9f, 2.9f).clientTrackingRange(10).updateInterval(1));

    /**
     * Tracked only within 4 chunks and synced every 10 ticks, the same settings as
     * THROWN_AUTARKY_SEED.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SlingShotEntity>> SLING_SHOT =
            ENTITIES.registerEntityType("sling_shot", SlingShotEntity::new, MobCategory.MISC, b -> b
                    .sized(0.25f, 0.25f).clientTrackingRange(4).updateInterval(10));

    /**
     * Uses register with an id function instead of registerEntityType, because the built type has
     * to be bound to its WorkerType before it leaves the supplier.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WorkerEntity>> PORTER =
            ENTITIES.register("porter", id -> {
                // build needs the ResourceKey of the entry being registered. The id handed in by
                // register is the full namespaced id, so the key matches the registry entry.
                var t = EntityType.Builder.of(WorkerEntity::new, MobCategory.MISC).sized(0.6f, 1.3f).clientTrackingRange(10)
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, id));
                // Binding runs inside the supplier, on the same instance that becomes the holder's
                // value, once for each time registration runs.
                WorkerType.bind(t, WorkerType.PORTER);
                return t;
            });
    /**
     * Built by the same steps worker() performs, written out inline, with a wide, low 1.1 by 0.7
     * box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WorkerEntity>> HAULER_CRAB =
            ENTITIES.register("hauler_crab", id -> {
                var t = EntityType.Builder.of(WorkerEntity::new, MobCategory.MISC).sized(1.1f, 0.7f).clientTrackingRange(10)
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, id));
                WorkerType.bind(t, WorkerType.HAULER_CRAB);
                return t;
            });

    // Flying units are built as DroneWorkerEntity, ground units as the plain
    // WorkerEntity. Their attributes are registered separately in attributes().
    public static final DeferredHolder<EntityType<?>, EntityType<WorkerEntity>> BUILDER_DRONE =
            ENTITIES.register("builder_drone", id -> worker(id, DroneWorkerEntity::new, 0.8f, 0.5f, WorkerType.BUILDER_DRONE));
    /**
     * Ground units such as LOADER and LINEMAN pass WorkerEntity::new. Drone units such as SURVEYOR
     * pass DroneWorkerEntity::new. The holder type stays WorkerEntity either way, because worker()
     * takes a factory of WorkerEntity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WorkerEntity>> LOADER =
            ENTITIES.register("loader", id -> worker(id, WorkerEntity::new, 1.3f, 1.4f, WorkerType.LOADER));
    public static final DeferredHolder<EntityType<?>, EntityType<WorkerEntity>> LINEMAN =
            ENTITIES.register("lineman", id -> worker(id, WorkerEntity::new, 0.6f, 1.6f, WorkerType.LINEMAN));
    public static final DeferredHolder<EntityType<?>, EntityType<WorkerEntity>> SURVEYOR =
            ENTITIES.register("surveyor", id -> worker(id, DroneWorkerEntity::new, 0.6f, 0.45f, WorkerType.SURVEYOR));
    public static final DeferredHolder<EntityType<?>, EntityType<WorkerEntity>> CABLE_LAYER_DRONE =
            ENTITIES.register("cable_layer_drone", id -> worker(id, DroneWorkerEntity::new, 1.2f, 0.9f, WorkerType.CABLE_LAYER));
    public static final DeferredHolder<EntityType<?>, EntityType<WorkerEntity>> SENTINEL =
            ENTITIES.register("sentinel", id -> worker(id, DroneWorkerEntity::new, 0.9f, 0.7f, WorkerType.SENTINEL));
    // Large ground unit: 2.0 wide x 3.3 tall.
    public static final DeferredHolder<EntityType<?>, EntityType<WorkerEntity>> REPLICATOR_WALKER =
            ENTITIES.register("replicator_walker", id -> worker(id, WorkerEntity::new, 2.0f, 3.3f, WorkerType.REPLICATOR));
    /**
     * A 0.98 box, just under one full block, synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RisingBlockEntity>> RISING_BLOCK =
            ENTITIES.registerEntityType("rising_block", RisingBlockEntity::new, MobCategory.MISC, b -> b
                    .sized(0.98f, 0.98f).clientTrackingRange(10).updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<ThrownAutarkySeed>> THROWN_AUTARKY_SEED =
            ENTITIES.registerEntityType("thrown_autarky_seed", ThrownAutarkySeed::new, MobCategory.MISC, b -> b
                    .sized(0.25f, 0.25f).clientTrackingRange(4).updateInterval(10));
    /**
     * updateInterval 2 sends this crate's position every other tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FallingCrateEntity>> FALLING_CRATE =
            ENTITIES.registerEntityType("falling_crate", FallingCrateEntity::new, MobCategory.MISC, b -> b
                    .sized(0.875f, 0.875f).clientTrackingRange(10).updateInterval(2));
    /**
     * A 2.0 by 3.4 box, nearly the size of the replicator walker, synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GondolaEntity>> GONDOLA =
            ENTITIES.registerEntityType("gondola", GondolaEntity::new, MobCategory.MISC, b -> b
                    .sized(2.0f, 3.4f).clientTrackingRange(10).updateInterval(1));
    // Grapple hook: small, updated every tick and never saved with the world.
    public static final DeferredHolder<EntityType<?>, EntityType<GrappleHookEntity>> GRAPPLE_HOOK =
            ENTITIES.registerEntityType("grapple_hook", GrappleHookEntity::new, MobCategory.MISC, b -> b
                    .sized(0.25f, 0.25f).clientTrackingRange(6).updateInterval(1)
                    .noSave());
    // Nanite swarm: fire-immune cloud with a 3x3 hitbox, bound to its WorkerType.
    public static final DeferredHolder<EntityType<?>, EntityType<NaniteSwarmEntity>> NANITE_SWARM =
            ENTITIES.register("nanite_swarm", id -> {
                // Built inline rather than through worker(): it needs fireImmune, a range of 8
                // chunks and an update interval of 2, none of which worker() sets.
                var t = EntityType.Builder.of(NaniteSwarmEntity::new, MobCategory.MISC).sized(3.0f, 3.0f)
                        .fireImmune().clientTrackingRange(8).updateInterval(2)
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, id));
                // Bound like the worker types, although no entry for it is added in attributes().
                WorkerType.bind(t, WorkerType.NANITE_SWARM);
                return t;
            });

    /**
     * Holds only static members and is never instantiated.
     */
    private AllanexEntities() {}

    /** Builds a MISC worker type from the given factory and size and binds it to
     * its WorkerType, so drones and ground units share one builder chain. */
    private static EntityType<WorkerEntity> worker(Identifier id,
                                                   EntityType.EntityFactory<WorkerEntity> factory,
                                                   float w, float h, WorkerType type) {
        // No updateInterval is set, so every type built here keeps the builder's default interval.
        // Its tracking range is fixed at 10 chunks.
        var t = EntityType.Builder.of(factory, MobCategory.MISC).sized(w, h).clientTrackingRange(10)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, id));
        // The binding is made before return, so no caller ever receives an unbound worker type
        // from this helper.
        WorkerType.bind(t, type);
        return t;
    }

    /**
     * Each key comes from a holder's get(), so this must run only after ENTITIES has registered.
     * The attribute builder must suit the class the type's factory creates, which is why the four
     * drone types use droneAttributes.
     */
    public static void attributes(EntityAttributeCreationEvent e) {
        e.put(PORTER.get(), WorkerEntity.attributes(WorkerType.PORTER).build());
        e.put(HAULER_CRAB.get(), WorkerEntity.attributes(WorkerType.HAULER_CRAB).build());
        // Drones use DroneWorkerEntity.droneAttributes, ground units the WorkerEntity attributes.
        e.put(BUILDER_DRONE.get(), DroneWorkerEntity.droneAttributes(WorkerType.BUILDER_DRONE).build());
        e.put(LOADER.get(), WorkerEntity.attributes(WorkerType.LOADER).build());
        e.put(LINEMAN.get(), WorkerEntity.attributes(WorkerType.LINEMAN).build());
        e.put(SURVEYOR.get(), DroneWorkerEntity.droneAttributes(WorkerType.SURVEYOR).build());
        e.put(CABLE_LAYER_DRONE.get(), DroneWorkerEntity.droneAttributes(WorkerType.CABLE_LAYER).build());
        e.put(SENTINEL.get(), DroneWorkerEntity.droneAttributes(WorkerType.SENTINEL).build());
        // REPLICATOR_WALKER is built with WorkerEntity::new, so it takes the ground attribute set
        // like LOADER and LINEMAN.
        e.put(REPLICATOR_WALKER.get(), WorkerEntity.attributes(WorkerType.REPLICATOR).build());
    }
}
