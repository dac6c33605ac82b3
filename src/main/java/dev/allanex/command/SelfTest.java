package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.energy.Grid;
import dev.allanex.energy.Span;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/** Self-test framework. A test is a schedule of steps run over game ticks; one test
 * runs at a time. Pass/fail lines go to the command source and the server log. */
public final class SelfTest
{
	private static @Nullable SelfTest active;
	// Tests queued by runAll, run one at a time once the active one finishes.
	private static final ArrayDeque<Runnable> queue = new ArrayDeque<>();

	private final String name;
	private final CommandSourceStack source;
	public final ServerLevel level;
	public final BlockPos origin;
	public final @Nullable ServerPlayer player;
	private final List<Step> steps = new ArrayList<>();
	private int index;
	private int waited;
	private int passed;
	private int total;
	// Ticks since start.
	public long tick;

	private SelfTest(final String name, final CommandSourceStack source)
	{
		this.name = name;
		this.source = source;
		level = source.getLevel();
		player = source.getPlayer();
		// Arena 3 blocks in front of the player.
		BlockPos base = BlockPos.containing(source.getPosition());
		origin = player != null
			? base.relative(player.getDirection(), 3)
			: base;
	}

	public static SelfTest create(final String name, final CommandSourceStack source)
	{
		return new SelfTest(name, source);
	}

	/** Run an action once, then advance. */
	public SelfTest then(final Consumer<SelfTest> action)
	{
		steps.add(t -> { action.accept(t); return true; });
		return this;
	}

	/** Run an action every tick for `ticks` ticks. */
	public SelfTest repeat(final int ticks, final Consumer<SelfTest> action)
	{
		steps.add(t ->
		{
			action.accept(t);
			return ++t.waited >= ticks;
		});
		return this;
	}

	/** Wait without asserting. */
	public SelfTest waitTicks(final int ticks)
	{
		steps.add(t -> ++t.waited >= ticks);
		return this;
	}

	/** Wait until a condition holds (pass) or `timeout` ticks elapse (fail). Runs
	 * `each` every tick while waiting. */
	public SelfTest waitUntil(final String check, final int timeout,
		final BooleanSupplier cond, final Consumer<SelfTest> each)
	{
		return waitUntil(check, timeout, cond, each, () -> "");
	}

	/** Same, with a detail string for timeouts. */
	public SelfTest waitUntil(final String check, final int timeout,
		final BooleanSupplier cond, final Consumer<SelfTest> each, final Supplier<String> detail)
	{
		steps.add(t ->
		{
			each.accept(t);
			if (cond.getAsBoolean())
			{
				t.report(check, true, "after " + t.waited + " ticks");
				return true;
			}
			if (++t.waited >= timeout)
			{
				final String d = detail.get();
				t.report(check, false, "timeout after " + timeout + " ticks"
					+ (d.isEmpty() ? "" : ": " + d));
				return true;
			}
			return false;
		});
		return this;
	}

	/** Assertion step. */
	public SelfTest check(final String check, final BooleanSupplier cond, final Supplier<String> detail)
	{
		steps.add(t ->
		{
			boolean ok;
			String d;
			try
			{
				ok = cond.getAsBoolean();
				d = detail.get();
			}
			catch (final RuntimeException e)
			{
				ok = false;
				d = "exception " + e;
				Allanex.LOG.error("[TEST {}] check {} threw", name, check, e);
			}
			t.report(check, ok, d);
			return true;
		});
		return this;
	}

	public void report(final String check, final boolean ok, final String detail)
	{
		total++;
		if (ok)
			passed++;
		final String line = (ok ? "PASS " : "FAIL ") + check + ": " + detail;
		Allanex.LOG.info("[TEST {}] {}", name, line);
		source.sendSuccess(
			() -> Component.literal("[" + name + "] " + line).withColor(ok ? 0x55ff55 : 0xff5555),
			false);
	}

	/** Stone floor one below `y0` and air from `y0` to `y1`, over the given box relative to `origin`. */
	public void clear(final int x0, final int y0, final int z0, final int x1, final int y1, final int z1)
	{
		for (final BlockPos p : BlockPos.betweenClosed(origin.offset(x0, y0 - 1, z0), origin.offset(x1, y0 - 1, z1)))
			level.setBlock(p, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		for (final BlockPos p : BlockPos.betweenClosed(origin.offset(x0, y0, z0), origin.offset(x1, y1, z1)))
			level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
	}

	/** Run a command as the test's source, without feedback. */
	public void command(final String cmd)
	{
		level.getServer().getCommands().performPrefixedCommand(source.withSuppressedOutput(), cmd);
	}

	public BlockPos at(final int x, final int y, final int z)
	{
		return origin.offset(x, y, z);
	}

	public int start()
	{
		if (active != null)
		{
			source.sendFailure(Component.literal("A self test is already running"));
			return 0;
		}
		active = this;
		level.getServer().tickRateManager().requestGameToSprint(1_000_000);
		Allanex.LOG.info("[TEST {}] start at {} ({} steps)", name, origin, steps.size());
		return 1;
	}

	/** Whether `count` successes out of `trials` lie within 3.3 standard deviations of the expected mean. */
	public static boolean binomial(final int count, final int trials, final double chance)
	{
		final double mean = trials * chance;
		return Math.abs(count - mean) <= 3.3 * Math.sqrt(trials * chance * (1.0 - chance));
	}

	/** Remove every span with an end inside `area`. */
	public static void clearSpans(final ServerLevel level, final AABB area)
	{
		for (final Span s : List.copyOf(Grid.of(level).data().spans.values()))
		{
			final BlockPos a = BlockPos.of(s.a);
			final BlockPos b = BlockPos.of(s.b);
			if (!area.contains(Vec3.atCenterOf(a)) && !area.contains(Vec3.atCenterOf(b)))
				continue;
			Grid.removeSpan(level, a, b);
		}
	}

	/** True while a test is active (or queued). */
	public static boolean running()
	{
		return active != null || !queue.isEmpty();
	}

	/** Run the tests one after another, each 400 blocks further along z, then report how many passed. */
	public static int runAll(final CommandSourceStack source, final List<ToIntFunction<CommandSourceStack>> tests)
	{
		if (active != null || !queue.isEmpty())
		{
			source.sendFailure(Component.literal("A self test is already running"));
			return 0;
		}
		final int[] ok = new int[1];
		final List<SelfTest> runs = new ArrayList<>();
		for (int i = 0; i < tests.size(); i++)
		{
			final Vec3 at = source.getPosition().add(0.0, 0.0, 400.0 * i);
			final ToIntFunction<CommandSourceStack> test = tests.get(i);
			queue.add(() ->
			{
				final BlockPos o = BlockPos.containing(at);
				source.getServer().getCommands().performPrefixedCommand(source.withSuppressedOutput(),
					"forceload add " + (o.getX() - 40) + " " + (o.getZ() - 40) + " "
						+ (o.getX() + 160) + " " + (o.getZ() + 60));
				test.applyAsInt(source.withPosition(at));
				if (active != null)
					runs.add(active);
			});
		}
		queue.add(() ->
		{
			for (int i = 0; i < tests.size(); i++)
			{
				final BlockPos o = BlockPos.containing(source.getPosition().add(0.0, 0.0, 400.0 * i));
				source.getServer().getCommands().performPrefixedCommand(source.withSuppressedOutput(),
					"forceload remove " + (o.getX() - 40) + " " + (o.getZ() - 40) + " "
						+ (o.getX() + 160) + " " + (o.getZ() + 60));
			}
			runs.forEach(r -> ok[0] += r.passed == r.total ? 1 : 0);
			final String res = "RESULT " + ok[0] + "/" + tests.size() + " tests passed";
			Allanex.LOG.info("[TEST all] {}", res);
			source.sendSuccess(() -> Component.literal("[all] " + res)
				.withColor(ok[0] == tests.size() ? 0x55ff55 : 0xff5555), false);
		});
		queue.poll().run();
		return 1;
	}

	/** Drives the active test, or starts the next queued one, once per server tick. */
	public static void register()
	{
		NeoForge.EVENT_BUS.addListener((final ServerTickEvent.Post e) ->
		{
			final SelfTest t = active;
			if (t == null)
			{
				final Runnable next = queue.poll();
				if (next != null)
					next.run();
				return;
			}
			t.tick++;
			// At most 64 steps per tick.
			int guard = 0;
			while (t.index < t.steps.size() && guard++ < 64)
			{
				try
				{
					if (!t.steps.get(t.index).run(t))
						return;
				}
				catch (final RuntimeException ex)
				{
					Allanex.LOG.error("[TEST {}] step {} threw; the rest of the test is skipped",
						t.name, t.index, ex);
					t.report("step " + t.index + " ran without an exception", false, ex.toString());
					t.index = t.steps.size();
					break;
				}
				t.index++;
				t.waited = 0;
			}
			if (t.index >= t.steps.size())
			{
				active = null;
				t.level.getServer().tickRateManager().stopSprinting();
				final String res = "RESULT " + t.passed + "/" + t.total;
				Allanex.LOG.info("[TEST {}] {}", t.name, res);
				t.source.sendSuccess(() -> Component.literal("[" + t.name + "] " + res)
					.withColor(t.passed == t.total ? 0x55ff55 : 0xff5555), false);
			}
		});
		// The tests belong to the running server's level, so they all end when the server stops.
		NeoForge.EVENT_BUS.addListener((final ServerStoppedEvent e) ->
		{
			active = null;
			queue.clear();
		});
	}

	private interface Step
	{
		/** Run this step; return true to advance, false to wait another tick. */
		boolean run(SelfTest t);
	}
}
