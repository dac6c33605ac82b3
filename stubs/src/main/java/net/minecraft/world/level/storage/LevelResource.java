// Stand-in for the game's named folders of a world save (net.minecraft.world.level.storage.LevelResource).
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource DATA = new LevelResource("data");
    public static final LevelResource ROOT = new LevelResource(".");
}
