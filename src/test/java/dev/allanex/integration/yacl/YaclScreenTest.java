/*
 * Tests the YACL settings screen built over the server and client config specs. It counts the
 * value leaves of both specs, and flattens the screen's categories and groups into one list of
 * options. The two must match in number, in single player with nothing locked. It then edits one
 * server value through YACL's pending, apply and save steps. It checks that the value changes only
 * after saving and that it reaches the server TOML file. Finally it deletes the written files and
 * reloads, so the default is back for other tests.
 */
package dev.allanex.integration.yacl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import dev.allanex.TestGame;
import dev.allanex.config.AllanexClientConfig;
import dev.allanex.config.AllanexConfig;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.ConfigScreen;
import dev.isxander.yacl3.api.LabelOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

/** The YACL settings screen over both config specs. */
class YaclScreenTest {
    /**
     * A ConfigValue counts as one leaf. Any other node is treated as a config section, and its
     * children are summed recursively.
     */
    private static int leaves(Object node) {
        if (node instanceof ModConfigSpec.ConfigValue<?>) return 1;
        int n = 0;
        for (Object child : ((UnmodifiableConfig) node).valueMap().values()) n += leaves(child);
        return n;
    }

    /**
     * Options can sit directly in a category or inside its groups, so both are collected.
     */
    private static List<Option<?>> options(YetAnotherConfigLib yacl) {
        List<Option<?>> out = new ArrayList<>();
        for (ConfigCategory c : yacl.categories()) {
            out.addAll(c.options());
            for (OptionGroup g : c.groups()) out.addAll(g.options());
        }
        return out;
    }

    /**
     * Options are matched by the translation key of their name.
     */
    private static String key(Option<?> o) {
        return ((TranslatableContents) o.name().getContents()).getKey();
    }

    @SuppressWarnings("unchecked")
    @Test
    void theScreenOffersEveryValueOfBothSpecsAndSavesAnEdit() throws Exception {
        // This starts the test game so both configs are loaded before the screen reads them.
        TestGame.game();
        // The screen is created with a null parent.
        ConfigScreen screen = assertInstanceOf(ConfigScreen.class, YaclScreen.create(null));
        YetAnotherConfigLib yacl = screen.config();
        // Categories appear in this fixed order, with the client category last. The order is
        // checked by the part of each key after the shared prefix.
        assertEquals(List.of("power", "materials", "logistics", "colony", "workers", "equipment", "client"),
                yacl.categories().stream().map(c -> ((TranslatableContents) c.name().getContents()).getKey()
                        .substring("allanex.configuration.category.".length())).toList());
        List<Option<?>> all = options(yacl);
        // In single player no option is replaced by a locked label, so none may be a LabelOption.
        assertTrue(all.stream().noneMatch(o -> o instanceof LabelOption), "single player: nothing locked");
        // Every config value of both specs must map to exactly one option.
        assertEquals(leaves(AllanexConfig.SPEC.getValues()) + leaves(AllanexClientConfig.SPEC.getValues()), all.size(),
                "one option per config value");
        assertTrue(all.stream().allMatch(Option::available));
        ConfigCategory client = yacl.categories().getLast();
        assertTrue(client.groups().stream().flatMap(g -> g.options().stream())
                .anyMatch(o -> key(o).equals("allanex.configuration.hud.scale")), "client values under client");

        Option<Integer> cap = (Option<Integer>) all.stream()
                .filter(o -> key(o).equals("allanex.configuration.logistics.fallingCrateCap")).findFirst().orElseThrow();
        assertEquals(AllanexConfig.FALLING_CRATE_CAP.get(), cap.pendingValue());
        // This ModConfig is built only to find the server file path, for reading and deleting it.
        ModConfig file = new ModConfig(ModConfig.Type.SERVER, AllanexConfig.SPEC, null, "allanex-server.toml");
        try {
            // The requested value stays pending and the live config keeps 24. Only applyValue
            // followed by the save function writes 7 through.
            cap.requestSet(7);
            assertEquals(24, AllanexConfig.FALLING_CRATE_CAP.get(), "nothing changes before saving");
            cap.applyValue();
            yacl.saveFunction().run();
            assertEquals(7, AllanexConfig.FALLING_CRATE_CAP.get());
            assertTrue(Files.readString(file.getFullPath()).contains("fallingCrateCap = 7"), "written to the server file");
        } finally {
            Files.deleteIfExists(file.getFullPath());
            file.load();
            Files.deleteIfExists(new ModConfig(ModConfig.Type.CLIENT, AllanexClientConfig.SPEC, null, "allanex-client.toml").getFullPath());
        }
        assertEquals(24, AllanexConfig.FALLING_CRATE_CAP.get());
    }
}
