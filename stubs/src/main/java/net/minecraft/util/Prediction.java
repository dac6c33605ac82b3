// Stand-in for the game's client-prediction mode of inventory changes (net.minecraft.util.Prediction).
package net.minecraft.util;

public enum Prediction {
    /** The change is made on the server only; the client learns of it through sync. */
    SERVER_ONLY
}
