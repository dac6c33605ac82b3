// Stand-in for the game's loot table (net.minecraft.world.level.storage.loot.LootTable): a value of the data registry; block drops come from Block.getDrops.
package net.minecraft.world.level.storage.loot;

public final class LootTable {
    public static final LootTable EMPTY = new LootTable();

    private LootTable() {
    }
}
