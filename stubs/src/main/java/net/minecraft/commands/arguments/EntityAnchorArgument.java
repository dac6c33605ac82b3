// Stand-in for the game's entity anchor argument (net.minecraft.commands.arguments.EntityAnchorArgument): feet or eyes.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET,
        EYES
    }
}
