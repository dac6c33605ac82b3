package dev.allanex.registry;

/** Slot and widget geometry of a machine screen. */
public record GuiLayout(
    String name,
    int width,
    int height,
    int[][] slots,
    int inputs,
    int data,
    int energyX,
    int energyY,
    int arrowX,
    int arrowY,
    int flameX,
    int flameY,
    int invY
) {}
