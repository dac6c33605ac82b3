// Stand-in for the game's jump control (net.minecraft.world.entity.ai.control.JumpControl).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** A jump wish, handed to the mob on its next tick. */
public class JumpControl implements Control {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        jump = true;
    }

    public void tick() {
        mob.setJumping(jump);
        jump = false;
    }
}
