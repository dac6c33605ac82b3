// Stand-in for the game's sign side (net.minecraft.world.level.block.entity.SignTextSlot).
package net.minecraft.world.level.block.entity;

public enum SignTextSlot {
    FRONT,
    BACK
}
