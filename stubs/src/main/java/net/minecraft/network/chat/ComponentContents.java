// Stand-in for the game's component contents (net.minecraft.network.chat.ComponentContents).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text these contents show now (translations resolved through Language). */
    String text();
}
