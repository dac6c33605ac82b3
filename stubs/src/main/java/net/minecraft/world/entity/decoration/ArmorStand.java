// Stand-in for the game's armour stand (net.minecraft.world.entity.decoration.ArmorStand).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A stand that wears equipment (its armour counts from the worn items' modifiers). */
public class ArmorStand extends LivingEntity {
    /**
     * A plain field here, while the game keeps it in synched entity flags that clients see.
     */
    private boolean showArms;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes().add(Attributes.STEP_HEIGHT, 0.0);
    }

    public void setShowArms(boolean showArms) {
        this.showArms = showArms;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Saves only ShowArms, whereas the game also stores pose, size, invisibility and other
        // flags.
        output.putBoolean("ShowArms", showArms);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        showArms = input.getBooleanOr("ShowArms", false);
    }
}
