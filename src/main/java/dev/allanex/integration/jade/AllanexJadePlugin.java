/*
 * Builds Jade tooltips in two halves that share payload types. On the server, providers pack data
 * for the hovered block or entity; on the client, the matching components decode it through that
 * same provider and add rows. Machine blocks go through five group providers, and each one answers
 * only when the block entity's JadeInfo claims its group, with multiblock parts resolved to their
 * center. Workers send one payload that four row components each decode. Catch net, logistics
 * entity and bastion providers from LogisticsJade and EquipmentProvider are wired in here too,
 * while the outcrop and flywheel rows are client-only components.
 */
package dev.allanex.integration.jade;

import dev.allanex.Allanex;
import dev.allanex.energy.RollingFlywheelEntity;
import dev.allanex.equipment.BastionBlock;
import dev.allanex.equipment.BastionGlassBlock;
import dev.allanex.logistics.CatchNetBlock;
import dev.allanex.logistics.GondolaEntity;
import dev.allanex.processing.LatticeGeodeShellBlock;
import dev.allanex.processing.OreOutcropBlock;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.storage.FallingCrateEntity;
import dev.allanex.worker.NaniteSwarmEntity;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerUpgradeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;
import net.nikdo53.tinymultiblocklib.blockentities.SimpleMultiBlockEntity;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.StreamServerDataProvider;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.ui.BoxStyle;
import snownee.jade.api.ui.JadeUI;
import snownee.jade.api.view.ProgressView;

/**
 * Jade tooltips for Allanex's blocks and entities.
 *
 * <p>Server side: one {@link StreamServerDataProvider} per group streams the
 * lines and fill ratio of every {@link JadeInfo} block entity in that group.
 *
 * <p>Client side: one {@link IBlockComponentProvider} per group renders
 * whatever the server packed, plus a {@link ProgressView} whenever the
 * component reported a fill ratio.
 */
@WailaPlugin("allanex")
public class AllanexJadePlugin implements IWailaPlugin {

    /** Every Jade group an Allanex block can claim. */
    static final List<String> GROUPS =
            List.of("power", "machine", "logistics", "colony", "equipment");

    /**
     * Worker reply over the wire: state, job, linkage, energy and the
     * cargo/loadout view, rendered as-is by the client components.
     */
    public record Worker(
            String state, String job, int step, int steps,
            int energy, int capacity, boolean linked,
            List<ItemStack> cargo, boolean battery) {

        /**
         * The pairs are encoded and decoded in this order, and Worker::new receives them
         * positionally, so a new record field needs a getter and codec pair at the matching
         * position.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Worker> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Worker::state,
                ByteBufCodecs.STRING_UTF8, Worker::job,
                ByteBufCodecs.VAR_INT, Worker::step,
                ByteBufCodecs.VAR_INT, Worker::steps,
                ByteBufCodecs.VAR_INT, Worker::energy,
                ByteBufCodecs.VAR_INT, Worker::capacity,
                ByteBufCodecs.BOOL, Worker::linked,
                ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()), Worker::cargo,
                ByteBufCodecs.BOOL, Worker::battery,
                Worker::new);
    }

    /**
     * The single worker entity data provider; each worker part decodes this
     * same payload, so the worker stream is sent once.
     */
    enum WorkerData implements StreamServerDataProvider<EntityAccessor, Worker> {
        /**
         * One instance is registered for WorkerEntity on the common side, and every WorkerView
         * decodes through it.
         */
        INSTANCE;

        @Override
        public Worker streamData(EntityAccessor accessor) {
            // Any other entity gets null, so no Worker decodes on the client and WorkerView adds
            // no rows.
            if (accessor.getEntity() instanceof WorkerEntity w) {
                // Index 0 is the current step and index 1 is the step count, shown by the job row.
                int[] progress = w.orderProgress();
                // Empty slots are dropped and stacks are copied into an ArrayList, because
                // toList() is unmodifiable and upgrade items are appended next.
                List<ItemStack> cargo = new ArrayList<>(w.cargo.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy).toList());
                // installed upgrades are listed too: one item each
                w.upgrades.installed().forEach(id -> cargo.add(new ItemStack(
                        WorkerUpgradeItem.item(id))));
                // linked is true only when the worker has a colony, and battery picks the battery
                // label over the spring label.
                return new Worker(w.stateName(), w.jobName(), progress[0], progress[1],
                        w.energy(), w.workerType.capacity(), w.colony() != null, cargo,
                        w.workerType.fe());
            }
            return null;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, Worker> streamCodec() {
            return Worker.CODEC;
        }

        @Override
        public Identifier getUid() {
            return Allanex.id("worker_data");
        }
    }

    /**
     * One worker row per part: state, job, energy, or (any other part) cargo.
     */
    record WorkerView(String part) implements IEntityComponentProvider {
        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            // Each of the four parts decodes the same payload on its own and renders only its
            // slice.
            WorkerData.INSTANCE.decodeFromData(accessor).ifPresent(w -> {
                switch (part) {
                    case "worker_state" -> {
                        // Unlinked is checked first, so an unlinked worker shows only the gray
                        // line, whatever its state string says.
                        if (!w.linked()) {
                            tooltip.add(Component.translatable("jade.allanex.worker.unlinked").withStyle(ChatFormatting.GRAY));
                        } else if (w.state().startsWith("failed:")) {
                            tooltip.add(Component.translatable("jade.allanex.worker.failed",
                                    Component.translatable("jade.allanex.worker.reason." + w.state().substring(7)))
                                    .withStyle(ChatFormatting.RED));
                        } else {
                            tooltip.add(Component.translatable("jade.allanex.worker.state." + w.state())
                                    .withStyle(ChatFormatting.AQUA));
                        }
                    }
                    // An empty job string shows no_job; otherwise the job key is shown with step
                    // and steps as arguments, e.g. step 2 of 5.
                    case "worker_job" -> tooltip.add(w.job().isEmpty()
                            ? Component.translatable("jade.allanex.worker.no_job")
                            : Component.translatable("jade.allanex.worker.job",
                                    Component.translatable("jade.allanex.worker.job." + w.job()),
                                    w.step(), w.steps()));
                    // Capacity is floored at 1 to avoid division by zero, and the fill is capped
                    // at 1. For example, 500 of 2000 gives 0.25 and is labeled "500" / "2,000"
                    // with ROOT grouping.
                    case "worker_energy" -> tooltip.add(JadeUI.progress(new ProgressView(
                            ProgressView.Part.of(Math.min(1.0f, w.energy() / (float) Math.max(1, w.capacity()))),
                            Component.translatable(w.battery() ? "jade.allanex.worker.battery" : "jade.allanex.worker.spring",
                                    String.format(Locale.ROOT, "%,d", w.energy()),
                                    String.format(Locale.ROOT, "%,d", w.capacity())),
                            JadeUI.progressStyle(), BoxStyle.nestedBox())));
                    // Any part not matched above, including "worker_cargo", shows the cargo and
                    // upgrade icons as one row, or nothing when the list is empty.
                    default -> {
                        if (!w.cargo().isEmpty()) tooltip.add(w.cargo().stream().map(JadeUI::item).toList());
                    }
                }
            });
        }

        @Override
        public Identifier getUid() {
            // The id is the part name itself, so the four components stay distinct even though
            // they share one class.
            return Allanex.id(part);
        }
    }

    /**
     * Server reply: a row-by-row text dump + a 0–1 progress fill (negative =
     * no fill shown), rendered by the client {@link View} provider below.
     */
    public record Lines(List<Component> lines, float progress) {
        /**
         * Component list first, then the float, matching the Lines constructor order.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Lines> CODEC = StreamCodec.composite(
                ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list()), Lines::lines,
                ByteBufCodecs.FLOAT, Lines::progress,
                Lines::new);
    }

    /** The {@link JadeInfo} behind a block entity; multiblock parts resolve
     * through their center. */
    static JadeInfo info(BlockEntity be) {
        // A non-center part looks up the block entity at its center and uses that one's JadeInfo.
        // With no level, it falls through to the direct check below.
        if (be instanceof IMultiBlockEntity m && !m.isCenter() && be.getLevel() != null) {
            BlockEntity c = be.getLevel().getBlockEntity(m.getCenter());
            return c instanceof JadeInfo j ? j : null;
        }
        return be instanceof JadeInfo j ? j : null;
    }

    /** Streams the lines of every block in the group. */
    record Data(String group) implements StreamServerDataProvider<BlockAccessor, Lines> {
        @Override
        public Lines streamData(BlockAccessor accessor) {
            JadeInfo info = info(accessor.getBlockEntity());
            // All five Data providers run for the same block entity class; only the one whose
            // group matches returns a payload, and the rest return null.
            if (info == null || !info.jadeGroup().equals(group)) return null;
            List<Component> out = new ArrayList<>();
            // jadeLines appends its rows into the list it is given.
            info.jadeLines(out);
            return new Lines(out, info.jadeProgress());
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, Lines> streamCodec() {
            return Lines.CODEC;
        }

        @Override
        public Identifier getUid() {
            // For example, group "power" streams under power_data.
            return Allanex.id(group + "_data");
        }
    }

    /**
     * The registered client component for one group, shared by
     * {@code MachineBlock} and {@code BaseMultiblock} blocks.
     */
    record View(Data data) implements IBlockComponentProvider {
        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            data.decodeFromData(accessor).ifPresent(l -> {
                // A negative progress means no bar; otherwise the bar goes above the text rows and
                // is capped at 1.
                if (l.progress() >= 0) {
                    tooltip.add(JadeUI.progress(new ProgressView(
                            ProgressView.Part.of(Math.min(1.0f, l.progress())), null,
                            JadeUI.progressStyle(), BoxStyle.nestedBox())));
                }
                l.lines().forEach(tooltip::add);
            });
        }

        @Override
        public Identifier getUid() {
            // The client id is the bare group name, kept apart from the server's "<group>_data"
            // id.
            return Allanex.id(data.group());
        }
    }

    /**
     * Built once, so register and registerClient use the same Data objects, and each View decodes
     * through the provider registered on the common side.
     */
    private static final List<Data> DATA =
            GROUPS.stream().map(Data::new).toList();

    @Override
    public void register(IWailaCommonRegistration reg) {
        // One provider per group, registered for the common block entity class.
        for (Data d : DATA) reg.registerBlockDataProvider(d, AllanexBlockEntity.class);
        // Worker entity: one stream, decoded by every row
        reg.registerEntityDataProvider(WorkerData.INSTANCE, WorkerEntity.class);
        // Catch nets + gondolas/crates/nanite swarms
        reg.registerBlockDataProvider(LogisticsJade.NetData.INSTANCE, SimpleMultiBlockEntity.class);
        // One EntityData instance serves all three entity classes, since it reads JadeInfo off
        // whichever entity is hovered.
        reg.registerEntityDataProvider(LogisticsJade.EntityData.INSTANCE, GondolaEntity.class);
        reg.registerEntityDataProvider(LogisticsJade.EntityData.INSTANCE, FallingCrateEntity.class);
        reg.registerEntityDataProvider(LogisticsJade.EntityData.INSTANCE, NaniteSwarmEntity.class);
        // The bastion's protection readout
        reg.registerBlockDataProvider(EquipmentProvider.Data.INSTANCE, BastionBlock.class);
        // The same bastion provider is registered for both bastion block classes.
        reg.registerBlockDataProvider(EquipmentProvider.Data.INSTANCE, BastionGlassBlock.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration reg) {
        // Group components by class too: one BlockComponent covers every
        // MachineBlock / BaseMultiblock in the group.
        for (Data d : DATA) {
            View v = new View(d);
            // The same View object is registered for both block classes, so a group's rendering is
            // identical for single blocks and multiblocks.
            reg.registerBlockComponent(v, MachineBlock.class);
            reg.registerBlockComponent(v, BaseMultiblock.class);
        }
        // WORKER_PARTS is declared below, but it is only read here, after static initialization
        // has finished.
        for (String part : WORKER_PARTS) {
            reg.registerEntityComponent(new WorkerView(part), WorkerEntity.class);
        }
        reg.registerBlockComponent(LogisticsJade.NetView.INSTANCE,
                CatchNetBlock.class);
        reg.registerEntityComponent(LogisticsJade.EntityView.INSTANCE, GondolaEntity.class);
        reg.registerEntityComponent(LogisticsJade.EntityView.INSTANCE, FallingCrateEntity.class);
        reg.registerEntityComponent(LogisticsJade.EntityView.INSTANCE, NaniteSwarmEntity.class);
        reg.registerEntityComponent(RollingFlywheelProvider.INSTANCE,
                RollingFlywheelEntity.class);
        reg.registerBlockComponent(OutcropProvider.INSTANCE, OreOutcropBlock.class);
        reg.registerBlockComponent(ChargedShellProvider.INSTANCE, LatticeGeodeShellBlock.class);
        reg.registerBlockComponent(EquipmentProvider.View.INSTANCE, BastionBlock.class);
        reg.registerBlockComponent(EquipmentProvider.View.INSTANCE, BastionGlassBlock.class);
    }

    /** One tooltip row component per worker part. */
    static final List<String> WORKER_PARTS =
            List.of("worker_state", "worker_job", "worker_energy", "worker_cargo");
}
