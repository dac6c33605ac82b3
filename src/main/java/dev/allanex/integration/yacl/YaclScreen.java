/*
 * Builds a YACL v3 config screen from the NeoForge config specs. create prepares one category
 * builder per CATEGORIES entry. sections walks each spec's top-level sections and places them
 * through DOMAINS, and collect descends nested configs. option, ranged and build then turn each
 * leaf value into an option bound to the value's get and set. Server settings are editable only
 * when serverLock returns null; otherwise every non-client category opens with the lock message,
 * server options are disabled or left out, and only the client spec is saved. An unmapped section
 * or a value type without a controller throws.
 */
package dev.allanex.integration.yacl;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import dev.allanex.config.AllanexClientConfig;
import dev.allanex.config.AllanexConfig;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.LabelOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ControllerBuilder;
import dev.isxander.yacl3.api.controller.DoubleFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.LongFieldControllerBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * YACL v3 view over the NeoForge config specs: values are discovered, not enumerated, so the
 * screen follows the config (one option per value).
 */
public final class YaclScreen {
    public static final String MOD_ID = "yet_another_config_lib_v3";

    /**
     * Prefix shared by every translation key that key builds.
     */
    private static final String KEY = "allanex.configuration.";

    /**
     * This order fixes the tab order, since create fills a LinkedHashMap from it; "client" is the
     * only category that never gets the lock label.
     */
    private static final List<String> CATEGORIES =
            List.of("power", "materials", "logistics", "colony", "workers", "equipment", "client");

    // Config section to category placement. A new section id must be added here: the lookup fails
    // fast rather than silently dropping a config value from the screen
    private static final Map<String, String> DOMAINS = Map.ofEntries(
            Map.entry("power", "power"),
            Map.entry("materials", "materials"),
            Map.entry("logistics", "logistics"),
            Map.entry("colony", "colony"),
            Map.entry("memory", "colony"),
            Map.entry("pattern", "colony"),
            Map.entry("outpost", "colony"),
            Map.entry("replicator", "colony"),
            Map.entry("nanite", "colony"),
            Map.entry("seed", "colony"),
            Map.entry("restoration", "colony"),
            Map.entry("absorb", "colony"),
            Map.entry("workers", "workers"),
            Map.entry("aegis", "equipment"),
            Map.entry("reform", "equipment"),
            Map.entry("bastion", "equipment"),
            Map.entry("tools", "equipment"),
            Map.entry("weapons", "equipment"),
            Map.entry("forge", "equipment"),
            Map.entry("render", "client"),
            Map.entry("hud", "client"),
            Map.entry("fx", "client"));

    /**
     * Values in this set get red tooltip text in build; membership is by the ConfigValue objects
     * themselves.
     */
    private static final Set<ModConfigSpec.ConfigValue<?>> KILL_SWITCHES = Set.of(
            AllanexConfig.COLONY_ENABLED,
            AllanexConfig.OUTPOST_CHUNK_TICKETS,
            AllanexConfig.REPLICATOR_ENABLED,
            AllanexConfig.NANITE_ENABLED,
            AllanexConfig.SEED_ENABLED,
            AllanexConfig.RESTORATION_ENABLED,
            AllanexConfig.ABSORB_ENABLED,
            AllanexConfig.WORKER_BLOCK_EDITS);

    private YaclScreen() {}

    public static Screen create(Screen parent) {
        // The lock is decided once, and the same decision drives the labels, option availability
        // and what save writes.
        Component lock = serverLock(Minecraft.getInstance());
        Map<String, ConfigCategory.Builder> categories = new LinkedHashMap<>();
        for (String id : CATEGORIES) {
            ConfigCategory.Builder category = ConfigCategory.createBuilder()
                    .name(Component.translatable("allanex.configuration.category." + id));
            // Client settings stay editable whatever the server state, so that category gets no
            // label.
            if (lock != null && !id.equals("client")) {
                category.option(LabelOption.create(lock));
            }
            categories.put(id, category);
        }
        // When the server spec is not loaded, serverLock has already returned the not-loaded
        // message, so the non-client categories show only that label.
        if (AllanexConfig.SPEC.isLoaded()) {
            sections(AllanexConfig.SPEC, categories, lock == null);
        }
        // The client spec is always read and always editable.
        sections(AllanexClientConfig.SPEC, categories, true);
        return YetAnotherConfigLib.createBuilder()
                .title(Component.translatable("allanex.configuration.title"))
                .categories(categories.values().stream().map(ConfigCategory.Builder::build).toList())
                .save(() -> {
                    // The server spec is written only if it was editable when the screen opened.
                    if (lock == null) AllanexConfig.SPEC.save();
                    AllanexClientConfig.SPEC.save();
                })
                .build()
                .generateScreen(parent);
    }

    /**
     * Checks run in order: spec not loaded, then an integrated server published to LAN, then any
     * current server. null, meaning editable, comes only when all three pass.
     */
    private static Component serverLock(Minecraft mc) {
        if (!AllanexConfig.SPEC.isLoaded()) return ConfigurationScreen.TOOLTIP_CANNOT_EDIT_NOT_LOADED;
        if (mc.hasSingleplayerServer() && mc.getSingleplayerServer().isPublished()) {
            return ConfigurationScreen.TOOLTIP_CANNOT_EDIT_THIS_WHILE_OPEN_TO_LAN;
        }
        return mc.getCurrentServer() != null ? ConfigurationScreen.TOOLTIP_CANNOT_EDIT_THIS_WHILE_ONLINE : null;
    }

    private static void sections(
            ModConfigSpec spec,
            Map<String, ConfigCategory.Builder> categories,
            boolean editable) {
        // Top-level keys are section names, and each node is either a nested config or a value.
        spec.getValues().valueMap().forEach((section, node) -> {
            // An unmapped section throws a NullPointerException carrying this message, rather than
            // being skipped.
            String id = Objects.requireNonNull(DOMAINS.get(section), () -> "No YACL category for config section " + section);
            List<Option<?>> options = new ArrayList<>();
            // Options are gathered first so the whole section can go in as one list or one group.
            collect(node, options, editable);
            ConfigCategory.Builder category = categories.get(id);
            // "power" maps to itself and adds its options straight to the category; "hud" maps to
            // client and becomes a group titled by its section key.
            if (section.equals(id)) {
                category.options(options);
            } else {
                category.group(OptionGroup.createBuilder()
                        .name(Component.translatable("allanex.configuration.section." + section))
                        .options(options)
                        .build());
            }
        });
    }

    // Sections are nested configs; leaves are config values
    private static void collect(Object node, List<Option<?>> out, boolean editable) {
        // Depth-first, so options follow the config's own iteration order; any node that is
        // neither a value nor a config fails the cast.
        if (node instanceof ModConfigSpec.ConfigValue<?> value) {
            out.add(option(value, editable));
        } else {
            ((UnmodifiableConfig) node)
                    .valueMap().values().forEach(child -> collect(child, out, editable));
        }
    }

    private static Option<?> option(ModConfigSpec.ConfigValue<?> value, boolean editable) {
        // Only boolean, int, long and double values get a controller; any other value type stops
        // screen creation here.
        return switch (value) {
            // Booleans carry no range, so build receives null and the description shows only the
            // default.
            case ModConfigSpec.BooleanValue v -> build(v, null, editable, o -> BooleanControllerBuilder.create(o).coloured(true));
            case ModConfigSpec.IntValue v -> ranged(v, editable, (o, r) -> IntegerFieldControllerBuilder.create(o).range(r.getMin(), r.getMax()));
            case ModConfigSpec.LongValue v -> ranged(v, editable, (o, r) -> LongFieldControllerBuilder.create(o).range(r.getMin(), r.getMax()));
            case ModConfigSpec.DoubleValue v -> ranged(v, editable, (o, r) -> DoubleFieldControllerBuilder.create(o).range(r.getMin(), r.getMax()));
            default -> throw new IllegalStateException("No YACL controller for config value " + key(value));
        };
    }

    private static <T extends Comparable<? super T>> Option<T> ranged(
            ModConfigSpec.ConfigValue<T> value,
            boolean editable,
            BiFunction<Option<T>, ModConfigSpec.Range<T>, ControllerBuilder<T>> controller) {
        // The range is read once and used both for the controller's limits and for the description
        // text.
        ModConfigSpec.Range<T> range = value.getSpec().getRange();
        return build(value, range, editable, o -> controller.apply(o, range));
    }

    private static <T> Option<T> build(
            ModConfigSpec.ConfigValue<T> value,
            ModConfigSpec.Range<?> range,
            boolean editable,
            Function<Option<T>, ControllerBuilder<T>> controller) {
        // The tooltip key is the option's name key plus ".tooltip".
        MutableComponent text = Component.translatable(key(value) + ".tooltip");
        if (KILL_SWITCHES.contains(value)) text = text.withStyle(ChatFormatting.RED);
        // For an int ranged 1 to 64 with default 8, the range translation receives 1, 64 and 8.
        MutableComponent limits = range == null
                ? Component.translatable("allanex.configuration.yacl.default", value.getDefault())
                : Component.translatable("allanex.configuration.yacl.range",
                range.getMin(), range.getMax(), value.getDefault());
        return Option.<T>createBuilder()
                .name(Component.translatable(key(value)))
                .description(OptionDescription.of(text, limits.withStyle(ChatFormatting.GRAY)))
                .binding(value.getDefault(), value::get, value::set)
                .controller(controller)
                .available(editable)
                .build();
    }

    /**
     * Also names the value in the exception option throws for an unsupported type.
     */
    private static String key(ModConfigSpec.ConfigValue<?> value) {
        // A path of power, cable, rate gives "allanex.configuration.power.cable.rate"; the
        // tooltip key adds ".tooltip".
        return KEY + String.join(".", value.getPath());
    }
}
