// Stand-in for the game's screenshot writer (net.minecraft.client.Screenshot).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Inert: nothing is drawn, so no image is written; the callback is told so. */
public final class Screenshot {
    private Screenshot() {}

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale,
                            Consumer<Component> callback) {
        callback.accept(Component.translatable("screenshot.failure", name));
    }
}
