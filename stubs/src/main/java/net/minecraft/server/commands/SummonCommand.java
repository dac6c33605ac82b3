// Stand-in for the game's /summon command (net.minecraft.server.commands.SummonCommand), plain form: summon <entity> [x y z [{data}]].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

public final class SummonCommand {
    private SummonCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("summon").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("entity", StringArgumentType.greedyString())
                        .executes(c -> spawn(c.getSource(), StringArgumentType.getString(c, "entity")))));
    }

    private static int spawn(CommandSourceStack source, String text) throws CommandSyntaxException {
        int brace = text.indexOf('{');
        CompoundTag data = brace < 0 ? null : TagParser.parseCompoundFully(text.substring(brace));
        CommandArgs args = new CommandArgs(brace < 0 ? text : text.substring(0, brace));
        String idText = args.word();
        Identifier id = Identifier.tryParse(idText);
        // Any registered entity type is accepted here, while the game refuses types that cannot be
        // summoned.
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) throw CommandArgs.error("Unknown entity type '" + idText + "'");
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        Vec3 at = source.getPosition();
        Vec3 pos = at;
        if (args.hasNext()) {
            // Unlike the game's position argument, whole-number x and z are not moved to the block
            // centre. For example, "5 64 5" gives 5.0, where the game would use 5.5.
            double x = args.coordinate(at.x), y = args.coordinate(at.y), z = args.coordinate(at.z);
            pos = new Vec3(x, y, z);
        }
        args.end();
        ServerLevel level = source.getLevel();
        if (!level.isInWorldBounds(net.minecraft.core.BlockPos.containing(pos))) throw CommandArgs.error("Invalid position for summon");
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        if (entity == null) throw CommandArgs.error("Unable to summon entity");
        // The data tag is loaded as a saved entity would be, then the entity is put at the position.
        if (data != null) entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data));
        // No spawn initialisation runs for mobs summoned without data. In the game, such mobs get
        // their spawn setup, such as equipment and variants.
        entity.snapTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (!level.addFreshEntity(entity)) throw CommandArgs.error("Unable to summon entity due to duplicate UUIDs");
        source.sendSuccess(() -> Component.literal("Summoned new ").append(entity.getDisplayName()), true);
        return 1;
    }
}
