/*
 * Builds and registers the /allanex Brigadier command tree, gated at gamemaster permission on the
 * root so every branch inherits the check. The fx branch runs handlers that send one-off visual
 * payloads through AllanexNetwork without touching real game state. Each of these handlers echoes
 * a chat line to the source, logs the same values and returns 1. Other branches delegate to
 * showcase builders, milestone test runners, the profiler and several command classes that attach
 * their own children to the same root builder. That builder only becomes nodes when register hands
 * it to the dispatcher at the end.
 */
package dev.allanex.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.allanex.Allanex;
import dev.allanex.energy.CableTier;
import dev.allanex.integration.AnthologyBridge;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.BeamVisualPayload;
import dev.allanex.network.ProjectPreviewPayload;
import dev.allanex.network.SpanListPayload;
import dev.allanex.network.SpanStatePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Comandos de efectos, fixtures y diagnóstico de Allanex. Todos requieren nivel de moderador
 * (gamemaster).
 */
public final class AllanexCommand {

    /** Grupo fijo de planos "fantasma" de prueba. */
    private static final UUID FX_GHOST_GROUP = UUID.fromString("00000000-0000-0000-0000-0000000000f0");
    /**
     * Both span payloads reuse this id, so the state entry sent by span refers to the list entry
     * sent just before it.
     */
    private static final int FX_SPAN_ID = -1000;

    /**
     * Static members only; no instances.
     */
    private AllanexCommand() {}

    /**
     * Default arguments are filled in here rather than in the handlers: shake uses 1.0, span heat
     * 0, showcase m1 2400 ticks (1 to 72,000 when given), m4 2400, m5 to m8 3600. For test m6 to
     * m9 the suggestions only help tab completion; any single word is accepted and handed to the
     * runner. The trailing only literal selects the true form for m8 and m9, while m9 without it
     * passes false explicitly. test all hands the nine run methods to SelfTest.runAll as a list.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext ctx) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("allanex")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Comandos de validación de efectos sin provocar el flujo real del juego.
        root.then(Commands.literal("fx")
                .then(Commands.literal("shake")
                        .executes(c -> shake(c.getSource(), 1.0f))
                        .then(Commands.argument("intensity", FloatArgumentType.floatArg(0f, 4f))
                                .executes(c -> shake(c.getSource(),
                                        FloatArgumentType.getFloat(c, "intensity")))))
                .then(Commands.literal("beam")
                        .executes(c -> beam(c.getSource())))
                .then(Commands.literal("ghost")
                        .executes(c -> ghost(c.getSource())))
                .then(Commands.literal("span")
                        .executes(c -> span(c.getSource(), 0f))
                        .then(Commands.argument("heat", FloatArgumentType.floatArg(0f, 1f))
                                .executes(c -> span(c.getSource(),
                                        FloatArgumentType.getFloat(c, "heat"))))));
        // Fixtures reproducibles para validar visualmente los efectos.
        root.then(Commands.literal("showcase")
                .then(Commands.literal("m1")
                        .executes(c -> Showcase.m1(c.getSource(), 2400))
                        .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 72_000))
                                .executes(c -> Showcase.m1(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "ticks")))))
                .then(Commands.literal("m2")
                        .executes(c -> Showcase.m2(c.getSource()))));
        // Brigadier merges each showcase literal added again to root into the one showcase node,
        // because a child with an existing name has its children folded in. So m1, m2 and m4 to m9
        // all end up under a single showcase.
        root.then(Commands.literal("showcase")
                .then(Commands.literal("m4")
                        .executes(c -> ShowcaseM4.build(c.getSource(), 2400))));
        root.then(Commands.literal("showcase")
                .then(Commands.literal("m5")
                        .executes(c -> ShowcaseM5.build(c.getSource(), 3600))));
        root.then(Commands.literal("showcase")
                .then(Commands.literal("m6")
                        .executes(c -> ShowcaseM6.build(c.getSource(), 3600))));
        root.then(Commands.literal("showcase")
                .then(Commands.literal("m7")
                        .executes(c -> ShowcaseM7.build(c.getSource(), 3600))));
        root.then(Commands.literal("showcase")
                .then(Commands.literal("m8")
                        .executes(c -> ShowcaseM8.build(c.getSource(), 3600))));
        root.then(Commands.literal("showcase")
                .then(Commands.literal("m9")
                        .executes(c -> ShowcaseM9.build(c.getSource()))));
        // These classes add their subtrees to the root builder itself, so they must run before
        // dispatcher.register; anything attached to the builder after that call would not be in
        // the registered tree.
        ColonyCommand.register(root);
        WorkerCommand.register(root);
        NaniteCommand.register(root);
        RestoreCommand.register(root);
        // Informe de rendimiento bajo demanda.
        root.then(Commands.literal("profile")
                .executes(c -> SystemProfiler.report(c.getSource())));
        // Verificación automática de cada milestone.
        root.then(Commands.literal("test")
                .then(Commands.literal("m1").executes(c -> TestM1.run(c.getSource())))
                .then(Commands.literal("m2").executes(c -> TestM2.run(c.getSource())))
                .then(Commands.literal("m3").executes(c -> TestM3.run(c.getSource())))
                .then(Commands.literal("m4").executes(c -> TestM4.run(c.getSource())))
                .then(Commands.literal("m5").executes(c -> TestM5.run(c.getSource())))
                .then(Commands.literal("m6")
                        .executes(c -> TestM6.run(c.getSource()))
                        .then(Commands.argument("from", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        List.of("all", "equipment", "logistics", "colony", "line"), b))
                                .executes(c -> TestM6.run(c.getSource(),
                                        StringArgumentType.getString(c, "from")))))
                .then(Commands.literal("m7")
                        .executes(c -> TestM7.run(c.getSource()))
                        .then(Commands.argument("from", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        List.of("all", "materials", "power", "equipment", "logistics",
                                                "workers", "colony"), b))
                                .executes(c -> TestM7.run(c.getSource(),
                                        StringArgumentType.getString(c, "from")))))
                .then(Commands.literal("m8")
                        .executes(c -> TestM8.run(c.getSource()))
                        .then(Commands.argument("from", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        List.of("all", "materials", "power", "logistics", "equipment",
                                                "nanites", "colony"), b))
                                .executes(c -> TestM8.run(c.getSource(),
                                        StringArgumentType.getString(c, "from")))
                                .then(Commands.literal("only")
                                        .executes(c -> TestM8.run(c.getSource(),
                                                StringArgumentType.getString(c, "from"), true)))))
                .then(Commands.literal("m9")
                        .executes(c -> TestM9.run(c.getSource()))
                        .then(Commands.argument("from", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        List.of("all", "power", "materials", "logistics", "gear",
                                                "rule", "restoration", "seed"), b))
                                .executes(c -> TestM9.run(c.getSource(),
                                        StringArgumentType.getString(c, "from"), false))
                                .then(Commands.literal("only")
                                        .executes(c -> TestM9.run(c.getSource(),
                                                StringArgumentType.getString(c, "from"), true)))))
                .then(Commands.literal("all").executes(c -> SelfTest.runAll(c.getSource(), List.of(
                        TestM1::run, TestM2::run, TestM3::run, TestM4::run, TestM5::run,
                        TestM6::run, TestM7::run, TestM8::run, TestM9::run)))));
        PatternCommand.register(root);
        // Builds the root node and adds it to the dispatcher; if an allanex node is already
        // registered, its children are merged into it.
        dispatcher.register(root);
    }

    // === efectos ===

    private static int shake(CommandSourceStack src, float intensity) {
        // The intensity is 1.0 when the argument is omitted, otherwise 0 to 4. Level and position
        // come from the source, not a player, so this also works from the console or a command
        // block. The 40 and 16.0f are fixed values passed straight through.
        AnthologyBridge.shake(src.getLevel(), src.getPosition(), intensity, 40, 16.0f);
        // false keeps the feedback from being broadcast to other operators.
        src.sendSuccess(() -> Component.literal("[fx] shake intensity " + intensity), false);
        Allanex.LOG.info("[fx] shake intensity {} at {}", intensity, src.getPosition());
        // 1 is the success count returned to Brigadier, as in the other handlers.
        return 1;
    }

    private static int beam(CommandSourceStack src) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, which Brigadier reports
        // as a command failure; beam, ghost and span need a player while shake does not.
        ServerPlayer p = src.getPlayerOrException();
        Vec3 from = p.getEyePosition().add(0, -0.3, 0);
        // getLookAngle is a unit vector, so scaling by 16 puts the end exactly 16 blocks along the
        // view from a start 0.3 below the eyes; looking straight along +X gives to = from + (16,
        // 0, 0).
        Vec3 to = from.add(p.getLookAngle().scale(16));
        // Sent to clients near the start point with range 64, carrying the player's entity id, the
        // 60 that the chat line reports as ticks, and fixed values for the remaining fields.
        AllanexNetwork.toNear(src.getLevel(), from, 64,
                new BeamVisualPayload(p.getId(), from, to, 60, 0xFF7FFFF0, (byte) 0, 0.5f));
        src.sendSuccess(() -> Component.literal("[fx] beam 16 blocks, 60 ticks"), false);
        Allanex.LOG.info("[fx] beam from {} to {}", from, to);
        return 1;
    }

    private static int ghost(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // Three blocks ahead of the player's feet block along their horizontal facing.
        BlockPos base = p.blockPosition().relative(p.getDirection(), 3);
        List<ProjectPreviewPayload.Ghost> ghosts = new ArrayList<>();
        // Ghost entries carry the numeric block-state id of default oak planks rather than a block
        // reference.
        int id = Block.getId(Blocks.OAK_PLANKS.defaultBlockState());
        // x from -1 to 1 and y from 0 to 2 give nine positions, the count the log line reports;
        // each is packed with BlockPos.asLong.
        for (int x = -1; x <= 1; x++) {
            for (int y = 0; y < 3; y++) {
                ghosts.add(new ProjectPreviewPayload.Ghost(base.offset(x, y, 0).asLong(), id)); // pared 3x3
            }
        }
        // Sent only to the issuing player under the fixed FX_GHOST_GROUP id, so every call uses
        // the same group; the second list is empty.
        AllanexNetwork.toPlayer(p, new ProjectPreviewPayload(FX_GHOST_GROUP, 0x734DCCFF, ghosts, List.of()));
        src.sendSuccess(() -> Component.literal("[fx] ghost 3x3 at " + base.toShortString()), false);
        Allanex.LOG.info("[fx] ghost 9 blocks at {}", base);
        return 1;
    }

    /**
     * heat is 0 when omitted, otherwise 0 to 1 from the argument.
     */
    private static int span(CommandSourceStack src, float heat) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        Direction dir = p.getDirection();
        // a is the centre of the block two ahead, raised three. b lies 16 blocks to the player's
        // right, since getClockWise turns the facing clockwise seen from above: facing north,
        // clockwise is east, so b = a + (16, 0, 0).
        Vec3 a = Vec3.atCenterOf(p.blockPosition().relative(dir, 2)).add(0, 3, 0);
        Vec3 b = a.add(Vec3.atLowerCornerOf(dir.getClockWise().getUnitVec3i()).scale(16));
        // The span list goes first and the synthetic state second, both only to this player. The
        // state's heat byte is heat * 255 narrowed from float: 0.5 gives 127.5, truncated to 127;
        // 1.0 gives 255, which as a signed byte is -1, bit pattern 0xFF.
        AllanexNetwork.toPlayer(p, new SpanListPayload(List.of(
                new SpanListPayload.Entry(FX_SPAN_ID, false, a, b,
                        CableTier.COPPER, heat, 1f, 0f, true))));
        // Estado sintético de carga/tráfico del tramo de prueba.
        AllanexNetwork.toPlayer(p, new SpanStatePayload(List.of(
                new SpanStatePayload.Entry(FX_SPAN_ID, (byte) (heat * 255f), (byte) 100, (byte) 0, false, true))));
        src.sendSuccess(() -> Component.literal("[fx] test span 16 blocks, heat " + heat), false);
        Allanex.LOG.info("[fx] span {} -> {} heat {}", a, b, heat);
        return 1;
    }
}
