// Stand-in for the game's sound player (net.minecraft.client.sounds.SoundManager).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Inert: nothing is heard; sounds that tick are kept and ticked until they stop. */
public class SoundManager {
    private final List<AbstractTickableSoundInstance> tickable = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound instanceof AbstractTickableSoundInstance t && !t.isStopped()) tickable.add(t);
    }

    public void tick() {
        for (AbstractTickableSoundInstance sound : List.copyOf(tickable)) {
            if (!sound.isStopped()) sound.tick();
            if (sound.isStopped()) tickable.remove(sound);
        }
    }
}
