/*
 * A thrown projectile that carries an item stack and a damage value, created by the sling and the
 * steam repeater with their own ammo and damage. Hitting an entity deals that damage on the
 * server, using the SLING damage source credited to the owner. On any hit the server broadcasts
 * entity event 3 and removes the projectile; clients answer event 3 with item particles of the
 * carried stack. The damage value survives saving under the "damage" key.
 */
package dev.allanex.equipment;

import dev.allanex.registry.AllanexEntities;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class SlingShotEntity extends ThrowableItemProjectile {

    private float damage = 3.0F;

    /**
     * Used when the entity type builds the entity itself, for example when loading; damage stays
     * 3.0 until readAdditionalSaveData replaces it.
     */
    public SlingShotEntity(EntityType<? extends SlingShotEntity> type, Level level) {
        super(type, level);
    }

    public SlingShotEntity(Level level, LivingEntity owner, ItemStack ammo, float damage) {

        super(AllanexEntities.SLING_SHOT.get(), owner, level, ammo);
        this.damage = damage;
    }

    public float damage() {
        return damage;
    }

    @Override
    protected Item getDefaultItem() {
        // Item shown when no stack was given.
        return Items.COBBLESTONE;
    }

    @Override
    public void handleEntityEvent(byte id) {

        // The particle template is built from a non-empty stack, hence the emptiness guard; six
        // small bits of the item are scattered with speeds up to 0.05 sideways and 0.1 upward.
        if (id == 3 && !getItem().isEmpty()) {

            for (int i = 0; i < 6; ++i)
                level().addParticle(
                    new ItemParticleOption(ParticleTypes.ITEM, ItemStackTemplate.fromNonEmptyStack(getItem())),
                    getX(), getY(), getZ(),
                    (random.nextDouble() - 0.5D) * 0.10D, random.nextDouble() * 0.10D, (random.nextDouble() - 0.5D) * 0.10D);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {

        // The base hit handling runs before the damage is applied.
        super.onHitEntity(hit);

        if (level() instanceof ServerLevel server) {

            hit.getEntity().hurtServer(server,
                damageSources().source(AllanexDamage.SLING, this, getOwner()), damage);
        }
    }

    @Override
    protected void onHit(HitResult hit) {

        super.onHit(hit);

        // Only the server broadcasts and discards; the event is sent while the entity still
        // exists, so clients can spawn particles at its position.
        if (!level().isClientSide()) {

            level().broadcastEntityEvent(this, (byte) 3);
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {

        super.addAdditionalSaveData(out);
        out.putFloat("damage", damage);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {

        super.readAdditionalSaveData(in);
        // Saves that lack the key fall back to the same 3.0 default as the field.
        damage = in.getFloatOr("damage", 3.0F);
    }
}
