package dev.allanex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import standin.Launcher;

/**
 * The single-player game the tests share: the stand-in host loads the mod the way the loader does
 * (once per test JVM), and each test works in its own area of the flat world.
 */
public final class TestGame {
    private static Launcher game;
    private static int areas;
    private static final List<String> chat = new ArrayList<>();

    private TestGame() {}

    public static synchronized Launcher game() {
        if (game == null) {
            try {
                game = Launcher.start(Path.of("target", "test-game").toAbsolutePath());
            } catch (Exception e) {
                throw new IllegalStateException("the game did not start", e);
            }
            game.player().setChatSink(c -> chat.add(c.getString()));
            // Every test leaves its grids in the shared world: the grid tick's wall-clock budget
            // would skip networks on a slow or busy machine, so the tests give it the most time.
            AllanexConfig.GRID_TICK_BUDGET_MICROS.set(50_000);
            NeoForge.EVENT_BUS.addListener(TestGame::bareSurface);
            game.tick();
        }
        return game;
    }

    public static MinecraftServer server() { return game().server(); }

    public static ServerLevel level() { return server().overworld(); }

    public static ServerPlayer player() { return game().player(); }

    /**
     * The areas lie along z 1024, on a bare surface: the ore outcrops world generation puts there are taken off as
     * their chunks are made (the self-tests' world generation scans lie far beyond, at z 24000 and more).
     */
    private static void bareSurface(ChunkEvent.Load event) {
        ChunkPos chunk = event.getChunk().getPos();
        if (chunk.z() < 0 || chunk.z() >= 128) return;
        for (BlockPos p : BlockPos.betweenClosed(chunk.getMinBlockX(), Level.SURFACE_Y, chunk.getMinBlockZ(),
                chunk.getMinBlockX() + 15, Level.SURFACE_Y, chunk.getMinBlockZ() + 15)) {
            if (event.getChunk().getBlockState(p).is(AllanexBlocks.ORE_OUTCROP.get())) {
                event.getLevel().setBlock(p, Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    /** A fresh area on the surface (y 64), 1024 blocks from every other test's; the player stands at it, its chunks loaded. */
    public static synchronized BlockPos area() {
        BlockPos at = new BlockPos(1024 + 1024 * areas++, 64, 1024);
        player().snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        player().setHealth(player().getMaxHealth());   // hurts from earlier tests don't add up to a death
        level().setWeatherParameters(1_000_000, 0, false, false);   // clear, whatever an earlier test or the cycle left
        game().tick();   // the chunks around the player load (the ones it left unload)
        return at;
    }

    /** Runs a command line as the player and returns the chat lines it printed. */
    public static List<String> run(String command) {
        int from = chat.size();
        server().getCommands().performPrefixedCommand(player().createCommandSourceStack(), command);
        return new ArrayList<>(chat.subList(from, chat.size()));
    }

    /** Every chat line the player has seen since the given count. */
    public static List<String> chatSince(int from) { return new ArrayList<>(chat.subList(from, chat.size())); }

    public static int chatSize() { return chat.size(); }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) game().tick();
    }

    /** Ticks until the condition holds; false if it still doesn't after the given ticks. */
    public static boolean tickUntil(BooleanSupplier done, int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            if (done.getAsBoolean()) return true;
            game().tick();
        }
        return done.getAsBoolean();
    }

    /** Places a multiblock as the mod's own code does: canPlace, then setBlock of its center facing the given way. */
    public static boolean placeBig(BlockPos center, net.minecraft.world.level.block.Block block, net.minecraft.core.Direction facing) {
        var state = block.defaultBlockState().setValue(net.nikdo53.tinymultiblocklib.block.BaseMultiblock.CENTER, true)
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, facing);
        if (!((net.nikdo53.tinymultiblocklib.block.BaseMultiblock) block).canPlace(level(), center, state, null, false)) return false;
        level().setBlock(center, state, net.minecraft.world.level.block.Block.UPDATE_ALL);
        return true;
    }
}
