// Stand-in for the loader's registered config file (net.neoforged.fml.config.ModConfig).
package net.neoforged.fml.config;

import java.nio.file.Path;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A config spec bound to its file. The file lives in the config directory (system property allanex.configDir, default "config"). */
public final class ModConfig {
    public enum Type {
        CLIENT,
        SERVER
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Path getFullPath() {
        return Path.of(System.getProperty("allanex.configDir", "config")).resolve(fileName);
    }

    /** Reads the file into the spec (defaults for anything missing or invalid). */
    public void load() {
        spec.load(getFullPath());
    }
}
