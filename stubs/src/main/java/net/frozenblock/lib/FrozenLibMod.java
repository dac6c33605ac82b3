// Stand-in for FrozenLib's mod entry point (net.frozenblock.lib): registers its commands.
package net.frozenblock.lib;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.frozenblock.lib.wind.WindManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jspecify.annotations.Nullable;

/**
 * FrozenLib as a loaded mod: constructing it (as the loader does with every {@code @Mod} class),
 * or first touching {@link WindManager}, adds its command tree to every RegisterCommandsEvent:
 * {@code frozenlib wind override <x> <y> <z>} sets the wind of the source's level and
 * {@code frozenlib wind override disable} clears it (permission level 2).
 */
@Mod("frozenlib")
public final class FrozenLibMod {
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    public FrozenLibMod(IEventBus modBus, ModContainer container) {
        init();
    }

    /** Adds the command listener to the game bus, once. */
    public static void init() {
        if (REGISTERED.compareAndSet(false, true)) {
            NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> register(e.getDispatcher()));
        }
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("frozenlib")
                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("wind")
                        .then(Commands.literal("override")
                                .then(Commands.literal("disable").executes(ctx -> setOverride(ctx, null)))
                                .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                                        .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                                .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                                        .executes(ctx -> setOverride(ctx, new Vec3(
                                                                DoubleArgumentType.getDouble(ctx, "x"),
                                                                DoubleArgumentType.getDouble(ctx, "y"),
                                                                DoubleArgumentType.getDouble(ctx, "z"))))))))));
    }

    private static int setOverride(CommandContext<CommandSourceStack> ctx, @Nullable Vec3 wind) {
        CommandSourceStack source = ctx.getSource();
        WindManager manager = WindManager.getOrCreate(source.getLevel());
        manager.windOverride = Optional.ofNullable(wind);
        manager.trySync(source.getLevel());
        String text = wind == null ? "Wind override disabled"
                : String.format(Locale.ROOT, "Wind override set to %.3f %.3f %.3f", wind.x, wind.y, wind.z);
        source.sendSuccess(() -> Component.literal(text), true);
        return 1;
    }
}
