/*
 * Tests the Jade plugin, which Jade runs when the test game joins its world. Jade's PluginRecorder
 * holds what the plugin registered, keyed by class. The test collects the providers that apply to
 * a class and calls them against a real flywheel or worker. Server data from a block is passed
 * through each provider's stream codec, as it would go over the network, before its lines are
 * compared. Tooltip output is gathered in an ITooltip that stores text lines and other elements
 * separately, then compared by translation key.
 */
package dev.allanex.integration.jade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.energy.StoneFlywheelBlockEntity;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.worker.WorkerEntity;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.StreamServerDataProvider;
import snownee.jade.api.ui.Element;
import snownee.jade.impl.PluginRecorder;

/** Jade runs the plugin once the world is joined; its providers answer for a placed machine and a worker. */
class AllanexJadePluginTest {
    /** What a tooltip collected: text lines and other elements. */
    static final class Tip implements ITooltip {
        /**
         * Text lines are kept as components so they can be compared by key later. Elements,
         * including whole lists of them, are kept only to check that some were added.
         */
        final List<Component> text = new ArrayList<>();
        final List<Object> elements = new ArrayList<>();

        @Override public void add(Component t) { text.add(t); }
        @Override public void add(Element e) { elements.add(e); }
        @Override public void add(List<? extends Element> es) { elements.add(es); }

        /**
         * Each text line becomes its translation key when it is translatable, and otherwise its
         * plain string. That lets the assertions compare against keys without resolving any
         * language.
         */
        List<String> keys() {
            return text.stream().map(c -> c.getContents() instanceof TranslatableContents t ? t.getKey() : c.getString()).toList();
        }
    }

    /**
     * Gathers the values of every map entry whose key class is c or a supertype or interface of c.
     * A provider registered on a base class, such as AllanexBlockEntity, therefore applies to its
     * subclasses.
     */
    private static <V> List<V> forClass(Map<Class<?>, List<V>> byClass, Class<?> c) {
        List<V> out = new ArrayList<>();
        byClass.forEach((k, v) -> { if (k.isAssignableFrom(c)) out.addAll(v); });
        return out;
    }

    /**
     * This accessor carries only the level, position, state, block and block entity, read live
     * from the level. It is all the plugin's providers read here.
     */
    private static BlockAccessor looking(BlockPos pos) {
        Level level = TestGame.level();
        return new BlockAccessor() {
            @Override public Level getLevel() { return level; }
            @Override public BlockPos getPosition() { return pos; }
            @Override public BlockState getBlockState() { return level.getBlockState(pos); }
            @Override public Block getBlock() { return getBlockState().getBlock(); }
            @Override public BlockEntity getBlockEntity() { return level.getBlockEntity(pos); }
        };
    }

    /**
     * Encodes the data into a registry-aware buffer and decodes it back with the same provider's
     * codec. The result is what a client would receive, so a field the codec drops would show up
     * as a mismatch.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object wire(StreamServerDataProvider p, Object data) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), TestGame.level().registryAccess());
        p.streamCodec().encode(buf, data);
        return p.streamCodec().decode(buf);
    }

    @Test
    void aPlacedFlywheelShowsItsPowerLinesThroughItsGroupOnly() {
        PluginRecorder jade = TestGame.game().jade();
        // The plugin registers one data provider per entry in GROUPS on AllanexBlockEntity.
        assertEquals(AllanexJadePlugin.GROUPS.size(), jade.blockDataProviders.get(AllanexBlockEntity.class).size());

        BlockPos at = TestGame.area();
        BlockPos wheel = at.offset(0, 0, 4);
        assertTrue(TestGame.placeBig(wheel, AllanexBlocks.STONE_FLYWHEEL.get(), Direction.NORTH));
        StoneFlywheelBlockEntity be = (StoneFlywheelBlockEntity) TestGame.level().getBlockEntity(wheel);
        // Filling the flywheel's buffer with 20,000 energy gives its Jade lines real values to
        // carry. The expected lines come straight from the block entity, for comparison.
        be.buffer().fill(20_000);
        List<Component> expected = new ArrayList<>();
        be.jadeLines(expected);

        // looking at an outer part: the center answers, in the power group alone
        BlockAccessor part = looking(wheel.east());
        // The accessor points at the part east of the centre, not the centre itself.
        Block block = part.getBlock();
        int answered = 0;
        // Every applicable provider is asked for data, and a null means it has nothing to report
        // here. Exactly one must answer: the power provider, with lines that come through the
        // codec unchanged.
        for (var provider : forClass(jade.blockDataProviders, part.getBlockEntity().getClass())) {
            Object data = provider.streamData(part);
            if (data == null) continue;
            answered++;
            AllanexJadePlugin.Lines lines = (AllanexJadePlugin.Lines) wire(provider, data);
            assertEquals("allanex:power_data", provider.getUid().toString());
            assertEquals(expected, lines.lines(), "the lines survive the wire");
        }
        assertEquals(1, answered);

        Tip tip = new Tip();
        // Block component providers are run with a null config. The collected keys must match the
        // expected lines in order, and include the spin line.
        for (IBlockComponentProvider c : forClass(jade.blockComponents, block.getClass())) c.appendTooltip(tip, part, null);
        assertEquals(expected.stream().map(c -> ((TranslatableContents) c.getContents()).getKey()).toList(), tip.keys());
        assertTrue(tip.keys().contains("jade.allanex.spin"));
    }

    @Test
    void aWorkerShowsItsRows() {
        PluginRecorder jade = TestGame.game().jade();
        BlockPos at = TestGame.area();
        WorkerEntity w = AllanexEntities.PORTER.get().create(TestGame.level(), EntitySpawnReason.COMMAND);
        w.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 5.5, 0, 0);
        TestGame.level().addFreshEntity(w);
        EntityAccessor looking = new EntityAccessor() {
            @Override public Level getLevel() { return TestGame.level(); }
            @Override public Entity getEntity() { return w; }
        };
        List<IEntityComponentProvider> rows = forClass(jade.entityComponents, WorkerEntity.class);
        // The worker class must have exactly four entity component providers applied to it.
        assertEquals(4, rows.size());
        Tip tip = new Tip();
        for (IEntityComponentProvider r : rows) r.appendTooltip(tip, looking, null);
        // A freshly spawned porter with no colony and no job yields only the unlinked and no-job
        // text lines. The spring bar arrives as an element, not as text.
        assertEquals(List.of("jade.allanex.worker.unlinked", "jade.allanex.worker.no_job"), tip.keys(), "no colony, no job");
        assertFalse(tip.elements.isEmpty(), "the spring bar");
        w.discard();
    }
}
