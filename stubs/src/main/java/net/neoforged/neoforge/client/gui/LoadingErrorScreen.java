// Stand-in for the loader's mod loading problems screen (net.neoforged.neoforge.client.gui.LoadingErrorScreen).
package net.neoforged.neoforge.client.gui;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Inert: lists loading problems; continuing runs the next-screen task. */
public class LoadingErrorScreen extends Screen {
    private final List<?> modLoadErrors;
    private final Runnable nextScreenTask;

    public LoadingErrorScreen(List<?> modLoadErrors, Runnable nextScreenTask) {
        super(Component.translatable("fml.loadingerrorscreen.errorheader", modLoadErrors.size()));
        this.modLoadErrors = List.copyOf(modLoadErrors);
        this.nextScreenTask = nextScreenTask;
    }
}
