// Stand-in for the game's key press event (net.minecraft.client.input.KeyEvent).
package net.minecraft.client.input;

/** A key press: its key code (GLFW numbering), scan code and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {}
