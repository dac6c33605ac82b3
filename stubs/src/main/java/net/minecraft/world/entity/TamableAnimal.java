// Stand-in for the game's tameable animal (net.minecraft.world.entity.TamableAnimal).
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jspecify.annotations.Nullable;

/** An animal that can be tamed by a player and then has an owner. */
public abstract class TamableAnimal extends Animal implements OwnableEntity {
    /**
     * Tracks a tame flag and an owner, and on the server finds the owner again by its saved id
     * when the cached one is gone.
     */
    private boolean tame;
    private @Nullable UUID ownerId;
    private @Nullable LivingEntity owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return tame;
    }

    public void setTame(boolean tame, boolean applyTamingSideEffects) {
        this.tame = tame;
        if (applyTamingSideEffects) applyTamingSideEffects();
    }

    protected void applyTamingSideEffects() {
    }

    public void tame(Player player) {
        setTame(true, true);
        setOwner(player);
    }

    public void setOwner(@Nullable LivingEntity owner) {
        this.owner = owner;
        this.ownerId = owner == null ? null : owner.getUUID();
    }

    @Override
    public @Nullable LivingEntity getOwner() {
        if (owner != null && !owner.isRemoved()) return owner;
        if (ownerId != null && level() instanceof ServerLevel sl && sl.getEntity(ownerId) instanceof LivingEntity le) {
            owner = le;
            return le;
        }
        return null;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Only the owner counts as an ally here, whereas the game also defers to the owner's own
        // alliances.
        return tame && other == getOwner() || super.isAlliedTo(other);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Tame", tame);
        if (ownerId != null) output.store("Owner", net.minecraft.core.UUIDUtil.CODEC, ownerId);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        tame = input.getBooleanOr("Tame", false);
        ownerId = input.read("Owner", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
    }
}
