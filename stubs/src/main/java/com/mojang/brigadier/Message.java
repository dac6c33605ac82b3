// Stand-in for brigadier's displayable message (com.mojang.brigadier.Message).
package com.mojang.brigadier;

/** A text shown to whoever typed a command (the game's Component is one). */
public interface Message {
    String getString();
}
