/*
 * Adds a worker subcommand with three branches: info, energy and perf. info and energy both go
 * through nearest, which picks the closest WorkerEntity in a 16-block box around the source and
 * raises a command error if there is none. info builds text lines, sends them to a player caller
 * as a WorkerDebugPayload and echoes each line in chat. energy sets the tension and reads it back,
 * and perf passes the source to ColonyProfiler.
 */
package dev.allanex.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.allanex.colony.ColonyJob;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.WorkerDebugPayload;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerMemories;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;

/** worker info shows the class, linked colony, tension and
  * reserve, current job, phase and stuck level of the nearest
  * Worker (16 blocks), both as a client debug packet and as chat
  * lines. worker energy <T> sets the tension of the nearest
  * Worker, and worker perf starts a 200-tick measurement of
  * worker server time. */
public final class WorkerCommand {
  private WorkerCommand() {}

  /**
   * The error raised when no worker is in range.
   */
  private static final SimpleCommandExceptionType NONE =
    new SimpleCommandExceptionType(
      Component.translatable("command.allanex.no_worker"));

  public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
    root.then(Commands.literal("worker")
      .then(Commands.literal("info").executes(c -> info(c.getSource())))
      .then(Commands.literal("energy")
        .then(Commands.argument("tension", IntegerArgumentType.integer(0))
          .executes(c -> {
            WorkerEntity w = nearest(c.getSource());
            // Non-negative values are enforced by the argument type; the reply reads energy back
            // after the call and does not echo the input.
            w.setEnergy(IntegerArgumentType.getInteger(c, "tension"));
            c.getSource().sendSuccess(() -> Component.literal(
              "[worker] tension " + w.energy() + " T, reserve "
              + w.reserve() + " T"), false);
            return 1;
          })))
      .then(Commands.literal("perf").executes(c -> {
        ColonyProfiler.start(c.getSource());
        c.getSource().sendSuccess(() -> Component.literal(
          "[worker] measuring worker server time for 200 ticks"), false);
        return 1;
      })));
  }

  private static WorkerEntity nearest(CommandSourceStack src)
      throws CommandSyntaxException {
    // The search area is a cube of ±16 blocks, so workers in its corners lie farther than 16 away;
    // the lowest squared distance wins.
    return src.getLevel().getEntitiesOfClass(WorkerEntity.class,
        new AABB(src.getPosition(), src.getPosition()).inflate(16))
      .stream()
      .min(Comparator.comparingDouble(
        w -> w.position().distanceToSqr(src.getPosition())))
      .orElseThrow(NONE::create);
  }

  private static int info(CommandSourceStack src)
      throws CommandSyntaxException {
    WorkerEntity w = nearest(src);
    List<String> lines = new ArrayList<>();
    // Only the first 8 characters of the UUID are shown.
    lines.add(w.workerType.id().getPath() + " "
      + w.getUUID().toString().substring(0, 8)
      + (w.colony() == null ? " unlinked" : " colony " + w.colony().name));
    lines.add("state " + w.stateName() + " action " + w.action());
    lines.add("tension " + w.energy() + "/" + w.workerType.capacity()
      + " T, reserve " + w.reserve());
    ColonyJob j = w.currentJob();
    lines.add(j == null ? "job none" : "job "
      + j.type.name().toLowerCase(Locale.ROOT) + " at "
      + j.target.toShortString());
    // When the memories are absent, the line shows "-" for the phase and 0 for the stuck level.
    lines.add("phase " + w.getBrain()
      .getMemory(WorkerMemories.JOB_PHASE.get())
      .map(p -> p.getSerializedName()).orElse("-")
      + " stuck " + w.getBrain()
      .getMemory(WorkerMemories.STUCK_LEVEL.get()).orElse(0));
    lines.add("home " + w.home().toShortString()
      + " cargo " + w.cargo);
    // A player caller also gets the lines as a debug packet; chat
    // carries the same text.
    if (src.getPlayer() != null)
      AllanexNetwork.toPlayer(src.getPlayer(), new WorkerDebugPayload(lines));
    // Chat gets the lines for every caller, players and non-players alike.
    for (String l : lines)
      src.sendSuccess(() -> Component.literal("[worker] " + l), false);
    return 1;
  }
}
