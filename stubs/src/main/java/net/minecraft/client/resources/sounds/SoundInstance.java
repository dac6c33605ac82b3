// Stand-in for the game's playing sound (net.minecraft.client.resources.sounds.SoundInstance).
package net.minecraft.client.resources.sounds;

/** A sound to play; nothing is heard here. */
public interface SoundInstance {}
