// Stand-in for the game's mob control marker (net.minecraft.world.entity.ai.control.Control).
package net.minecraft.world.entity.ai.control;

public interface Control {
    default float rotateTowards(float from, float to, float maxStep) {
        float diff = net.minecraft.util.Mth.wrapDegrees(to - from);
        return from + Math.clamp(diff, -maxStep, maxStep);
    }
}
