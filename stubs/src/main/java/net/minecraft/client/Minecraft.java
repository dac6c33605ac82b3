// Stand-in for the game's client (net.minecraft.client.Minecraft).
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * The client of the single-player stand-in: no window, no sound device, no keyboard. The launcher
 * constructs it once (that makes it the instance), logs the player in with
 * {@code new ClientPacketListener(minecraft, serverPlayer).handleLogin()} (which sets the
 * integrated server and fills {@link #level}, {@link #player} and {@link #gameMode}), and calls
 * {@link #tick()} once per client tick.
 */
public class Minecraft {
    private static @Nullable Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable MultiPlayerGameMode gameMode;
    private final SoundManager soundManager = new SoundManager();
    private final ModelManager modelManager = new ModelManager();
    private @Nullable MinecraftServer singleplayerServer;
    private boolean pause;
    private volatile boolean running = true;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options();
        this.font = new Font();
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
    }

    public static Minecraft getInstance() {
        if (instance == null) throw new IllegalStateException("The client has not been created");
        return instance;
    }

    /** The integrated server of this single-player session (set by the launcher). */
    public void setSingleplayerServer(@Nullable MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public @Nullable MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    /** Single-player only: there is never a remote server. */
    public @Nullable ServerData getCurrentServer() {
        return null;
    }

    /** The view follows the local player. */
    public @Nullable Entity getCameraEntity() {
        return player;
    }

    /** Paused while a pausing screen is open over a single-player world that is not open to LAN. */
    public boolean isPaused() {
        return pause;
    }

    /** No keyboard is read here, so no modifier key is ever held. */
    public boolean hasShiftDown() {
        return false;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    /** Asks the client to stop; the launcher's loop ends when {@link #isRunning()} turns false. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * One client tick: the pause state, the open screen, the local player, the sounds, then
     * ClientTickEvent.Post on the game bus.
     */
    public void tick() {
        pause = singleplayerServer != null && gui.screen() != null && gui.screen().isPauseScreen()
                && !singleplayerServer.isPublished();
        gui.tick();
        if (level != null && player != null && !pause) player.tick();
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
