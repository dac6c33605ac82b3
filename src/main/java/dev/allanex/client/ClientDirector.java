/*
 * Runs a scripted client session one line at a time, on each client tick. Until a player and level
 * exist, it only answers the screens that block loading. On the first tick with a world it reads
 * the script, following includes, into a queue. After that, each tick first serves any pending
 * wait or self-test wait. Otherwise it takes lines from the queue and runs them until one sets a
 * wait, starts a self-test wait, or the queue is empty. State is static and the script is loaded
 * only once, so a client process runs one script.
 */
package dev.allanex.client;

import dev.allanex.Allanex;
import dev.allanex.command.SelfTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Runs a scripted client session from the file named by the allanex.director system
 * property: commands, waits, screenshots and input, one per line.
 */
public final class ClientDirector {
    private static final Deque<String> LINES = new ArrayDeque<>();
    private static boolean loaded;
    /**
     * Because this starts at 100, the first line runs only after 100 ticks in a world.
     */
    private static int waitTicks = 100;     // ticks to wait before the next line
    /**
     * Counts ticks spent without a world; it is used only to space out the waiting log.
     */
    private static int idleTicks;
    /**
     * testTicks counts down a waittest. testMax keeps the full length, which is used to measure
     * elapsed ticks and to enforce the 20-tick minimum.
     */
    private static int testTicks;
    private static int testMax;

    private ClientDirector() {
    }

    /** include <file> pulls in another script (path relative to the including one); blank
     *  lines and '#' comments are skipped. */
    private static void read(final Path file) throws java.io.IOException {
        // Includes are expanded in place, depth first, so an included file's lines run exactly
        // where the include line stood.
        for (var l : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (l.startsWith("include ")) {
                // substring(8) drops the 8 characters of "include ". The check is made on the raw
                // line, so an indented include is kept as an ordinary line.
                read(file.resolveSibling(l.substring(8).strip()));
                continue;
            }
            // The check is also made before stripping, so an indented '#' line is kept and later
            // fails as an unknown command.
            if (!l.isBlank() && !l.startsWith("#")) {
                LINES.add(l.strip());
            }
        }
    }

    // Continues past a loading screen that only shows warnings; real errors stop the script.
    private static void proceedPastWarnings(final net.neoforged.neoforge.client.gui.LoadingErrorScreen s) {
        try {
            // The private fields are looked up on the runtime class. If either one is not found,
            // the tick fails with the IllegalStateException below.
            var errorsField = s.getClass().getDeclaredField("modLoadErrors");
            var taskField = s.getClass().getDeclaredField("nextScreenTask");
            errorsField.setAccessible(true);
            taskField.setAccessible(true);
            // An empty error list means only warnings are shown. Running the screen's stored
            // next-screen task moves the client on.
            if (((List<?>) errorsField.get(s)).isEmpty()) {
                Allanex.LOG.info("[director] mod loading warnings only (other mods); proceeding");
                ((Runnable) taskField.get(s)).run();
            } else {
                throw new IllegalStateException("Mod loading errors; the scripted scene cannot continue (see latest.log)");
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot read LoadingErrorScreen fields", ex);
        }
    }

    public static void tick(final ClientTickEvent.Post e) {
        var path = System.getProperty("allanex.director");
        var mc = Minecraft.getInstance();
        // Without the system property the director does nothing; every tick returns here.
        if (path == null) return;

        // no world yet: answer the screens that block loading
        if (mc.player == null || mc.level == null) {
            if (mc.gui.screen() instanceof net.neoforged.neoforge.client.gui.LoadingErrorScreen s) {
                proceedPastWarnings(s);
            } else if (mc.gui.screen() != null
                    && mc.gui.screen().getClass().getName().equals("org.betterx.bclib.client.gui.screens.ConfirmFixScreen")) {
                // BCLib's world fix prompt: apply fixes, skip the backup
                try {
                    // The screen is matched by class name and its method is called by reflection,
                    // so this class needs no compile-time reference to BCLib.
                    var resolve = mc.gui.screen().getClass()
                            .getDeclaredMethod("resolve", boolean.class, boolean.class);
                    resolve.setAccessible(true);
                    resolve.invoke(mc.gui.screen(), false, true);
                    Allanex.LOG.info("[director] BCLib world fix prompt answered: apply fixes, no backup");
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Cannot answer the BCLib fix prompt", ex);
                }
            } else if (++idleTicks % 200 == 0) {
                Allanex.LOG.info("[director] waiting for a world: screen {}, overlay {}",
                        mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getName(),
                        mc.gui.overlay() == null ? "none" : mc.gui.overlay().getClass().getName());
            }
            return;
        }
        // loaded is set before reading, so a failed read throws once and is not tried again on
        // later ticks.
        if (!loaded) {
            loaded = true;
            try {
                read(Path.of(path));
                Allanex.LOG.info("[director] loaded {} lines from {}", LINES.size(), path);
            } catch (java.io.IOException ex) {
                throw new IllegalStateException("Cannot read director script " + path, ex);
            }
        }

        // Waits count down once per tick. A "wait 40" run at tick T lets the next line run at tick
        // T+41.
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        if (testTicks > 0) {
            // wait at least 20 ticks, then until the self test ends or the timeout runs out
            if (--testTicks > 0 && (testTicks > testMax - 20 || SelfTest.running())) {
                return;
            }
            Allanex.LOG.info("[director] self test {} after {} ticks",
                    SelfTest.running() ? "still running" : "finished", testMax - testTicks);
            testTicks = 0;
        }
        // Lines run one after another within a single tick until one sets waitTicks; "wait 0"
        // leaves it at 0, so the next line runs at once.
        while (!LINES.isEmpty() && waitTicks == 0) {
            var line = LINES.poll();
            // The command is the text before the first space and the argument is everything after
            // it. For example, "use 10 64 -3 north" gives cmd "use" and arg "10 64 -3 north".
            var cmd = line.contains(" ") ? line.substring(0, line.indexOf(' ')) : line;
            var arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
            switch (cmd) {
                case "wait" -> waitTicks = Integer.parseInt(arg);
                case "waittest" -> {
                    testMax = Integer.parseInt(arg);
                    testTicks = testMax;
                    // Returning here starts the countdown on the next tick and runs no more lines
                    // in this one.
                    return;
                }
                case "cmd" -> {
                    // run on the integrated server when there is one, else send as a player command
                    var server = mc.getSingleplayerServer();
                    if (server == null) {
                        mc.player.connection.sendCommand(arg);
                    } else {
                        // server.execute queues the command on the server's executor, so it may
                        // run after this line has already been logged.
                        server.execute(() -> server.getCommands()
                                .performPrefixedCommand(server.createCommandSourceStack(), arg));
                    }
                    Allanex.LOG.info("[director] cmd {}", arg);
                }
                case "pcmd" -> {
                    // always sent through the player's connection
                    mc.player.connection.sendCommand(arg);
                }
                case "use" -> {
                    // use the main hand on a block; an optional fourth operand names the face (default up)
                    var p = arg.split(" ");
                    var pos = new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
                    var face = Direction.byName(p.length > 3 ? p[3] : "up");
                    mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
                    Allanex.LOG.info("[director] use {}", arg);
                }
                case "useitem" -> {
                    // use the main hand item and hold the use key until "release"
                    mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
                    mc.options.keyUse.setDown(true);
                    Allanex.LOG.info("[director] useitem {}", mc.player.getMainHandItem().getItem());
                }
                case "release" -> mc.options.keyUse.setDown(false);
                case "walk" -> {
                    // log the nearest mob's type and walk animation state
                    mc.level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                                    mc.player.getBoundingBox().inflate(16))
                            .stream().min(java.util.Comparator.comparingDouble(m -> m.distanceToSqr(mc.player)))
                            .ifPresentOrElse(
                                    m -> Allanex.LOG.info("[director] walk {} speed {} position {}",
                                            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()),
                                            m.walkAnimation.speed(), m.walkAnimation.position()),
                                    () -> Allanex.LOG.info("[director] walk: no mob within 16 blocks"));
                }
                case "key" -> {
                    // press the key mapping with the given name
                    var km = java.util.Arrays.stream(mc.options.keyMappings)
                            .filter(k -> k.getName().equals(arg))
                            .findFirst().orElseThrow(() -> new IllegalStateException(
                                    "Unknown key mapping in director script: " + arg));
                    KeyMapping.click(km.getKey());
                    Allanex.LOG.info("[director] key {}", arg);
                }
                case "close" -> {
                    // closeContainer is called only when a menu other than the player's own
                    // inventory is open; the screen is cleared in either case.
                    if (mc.player.containerMenu != mc.player.inventoryMenu) {
                        mc.player.closeContainer();
                    }
                    mc.gui.setScreen(null);
                }
                case "hud" -> {
                    // The HUD is toggled only when its state differs from the one asked for: "hud
                    // off" hides it and any other argument shows it. For example, "hud on" while
                    // hidden gives true != false, so it toggles.
                    if (mc.gui.hud.isHidden() != arg.equals("off")) {
                        mc.gui.hud.toggle();
                    }
                }
                case "shot" -> {
                    // screenshot of the main render target
                    Screenshot.grab(mc.gameDirectory, arg + ".png", mc.gameRenderer.mainRenderTarget(), 1,
                            msg -> Allanex.LOG.info("[director] shot {}", arg));
                    // After each shot the script pauses 5 ticks before the next line.
                    waitTicks = 5;
                }
                case "log" -> Allanex.LOG.info("[director] {}", arg);
                case "quit" -> {
                    Allanex.LOG.info("[director] ALLANEX_DIRECTOR_DONE");
                    mc.stop();
                }
                // Any unrecognised command throws with the full line in the message.
                default -> throw new IllegalStateException("Unknown director command: " + line);
            }
        }
    }
}
