// Stand-in for the game's default attribute table (net.minecraft.world.entity.ai.attributes.DefaultAttributes).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/**
 * The attribute supplier of each living entity type: the game's own for the vanilla types, plus
 * those EntityAttributeCreationEvent gave (the host puts them with {@link #put}).
 */
public class DefaultAttributes {
    /**
     * Covers only the types listed below, unlike the game's table, which has a supplier for every
     * living entity type.
     */
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityTypes.ARMOR_STAND, ArmorStand.createAttributes().build());
        SUPPLIERS.put(EntityTypes.PLAYER, Player.createAttributes().build());
        AttributeSupplier animal10 = Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2).build();
        SUPPLIERS.put(EntityTypes.COW, animal10);
        SUPPLIERS.put(EntityTypes.PIG, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25).build());
        SUPPLIERS.put(EntityTypes.SHEEP, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.23).build());
        SUPPLIERS.put(EntityTypes.GOAT, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2).add(Attributes.ATTACK_DAMAGE, 2.0).build());
        AttributeSupplier horse = Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 22.0)
                .add(Attributes.MOVEMENT_SPEED, 0.225).add(Attributes.JUMP_STRENGTH, 0.7)
                .add(Attributes.STEP_HEIGHT, 1.0).build();
        SUPPLIERS.put(EntityTypes.HORSE, horse);
        SUPPLIERS.put(EntityTypes.DONKEY, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 15.0)
                .add(Attributes.MOVEMENT_SPEED, 0.175).add(Attributes.JUMP_STRENGTH, 0.5)
                .add(Attributes.STEP_HEIGHT, 1.0).build());
        SUPPLIERS.put(EntityTypes.MULE, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 15.0)
                .add(Attributes.MOVEMENT_SPEED, 0.175).add(Attributes.JUMP_STRENGTH, 0.5)
                .add(Attributes.STEP_HEIGHT, 1.0).build());
        SUPPLIERS.put(EntityTypes.LLAMA, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 22.0)
                .add(Attributes.MOVEMENT_SPEED, 0.175).add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.STEP_HEIGHT, 1.0).build());
        SUPPLIERS.put(EntityTypes.WOLF, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ATTACK_DAMAGE, 4.0).build());
        SUPPLIERS.put(EntityTypes.VILLAGER, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5).build());
        // Lacks the zombie reinforcement-chance attribute that the game's zombie supplier also
        // adds.
        AttributeSupplier zombie = Monster.createMonsterAttributes().add(Attributes.FOLLOW_RANGE, 35.0)
                .add(Attributes.MOVEMENT_SPEED, 0.23).add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ARMOR, 2.0).build();
        SUPPLIERS.put(EntityTypes.ZOMBIE, zombie);
        SUPPLIERS.put(EntityTypes.HUSK, zombie);
        SUPPLIERS.put(EntityTypes.SKELETON, Monster.createMonsterAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.25).build());
        SUPPLIERS.put(EntityTypes.CREEPER, Monster.createMonsterAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.25).build());
        SUPPLIERS.put(EntityTypes.VINDICATOR, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.FOLLOW_RANGE, 12.0).add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0).build());
        SUPPLIERS.put(EntityTypes.PILLAGER, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.MAX_HEALTH, 24.0).add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.FOLLOW_RANGE, 32.0).build());
        SUPPLIERS.put(EntityTypes.WITHER, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 300.0)
                .add(Attributes.MOVEMENT_SPEED, 0.6).add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.FOLLOW_RANGE, 40.0).add(Attributes.ARMOR, 4.0).build());
        SUPPLIERS.put(EntityTypes.ENDER_DRAGON, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200.0).build());
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        if (s == null) throw new IllegalStateException("No attributes for living entity type " + type);
        return s;
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    /** Host seam: the supplier an EntityAttributeCreationEvent listener gave for a type. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
