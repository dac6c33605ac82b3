/*
 * Superconductor grid node with up to four spans and four single-cell coolant slots. Each server
 * tick counts anchored spans above half load and draws one unit plus one per such span. It syncs
 * whenever the node's cold state flips, which drives the idle and warm animations. A read-only
 * ContainerData feeds the menu with coolant units, capacity, ticks left, the span count and each
 * span's temperature. Coolant, the tender and the last draw rate are saved, and the cold flag is
 * rebuilt from coolant on load.
 */
package dev.allanex.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.logistics.LinkerRef;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** Superconductor node that burns coolant from its cells every tick; it counts as cold while any coolant is left. */
public class CryoNodeBlockEntity extends NodeBlockEntity implements Ticking, GeoBlockEntity, MenuProvider {
    public static final int MAX_SPANS = 4;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.cryo_node.idle");
    private static final RawAnimation WARM = RawAnimation.begin().thenLoop("animation.cryo_node.warm");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Each slot holds one cell, so capacity is 4 × 24000 = 96000 units.
     */
    private final CoolantSlots coolant = new CoolantSlots(MAX_SPANS, this::setChanged);
    private final LinkerRef tender = new LinkerRef();
    /**
     * Starts at the base draw of 1, so ticksLeft is sensible before the first tick runs.
     */
    private int lastUse = 1;
    /** Last synced cold state, so a sync is sent only when it changes. */
    private boolean wasCold;

    /**
     * Read-only: set ignores values, so the menu can only display these.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            // Indices 4 to 7 carry per-span temperatures × 1000, rounded, with -1 for missing
            // spans; a temp of 0.4237 sends 424.
            return switch (i) {
                case 0 -> coolant.units();
                case 1 -> coolant.capacity();
                case 2 -> ticksLeft();
                case 3 -> spans().size();
                default -> {
                    List<Span> s = spans();
                    int k = i - 4;
                    yield k < s.size() ? Math.round(s.get(k).temp * 1000) : -1;
                }
            };
        }

        @Override
        public void set(int i, int v) {
        }

        @Override
        public int getCount() {
            return 4 + MAX_SPANS;
        }
    };

    public CryoNodeBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.CRYO_NODE.get(), pos, state, CableTier.SUPERCONDUCTOR, MAX_SPANS);
    }

    public CoolantSlots coolant() {
        return coolant;
    }

    public LinkerRef tender() {
        return tender;
    }

    public boolean cold() {
        return coolant.units() > 0;
    }

    public int lastUse() {
        return lastUse;
    }

    /** Ticks of coolant left at the last tick's draw rate. */
    public int ticksLeft() {
        // For example, 48000 units at a draw of 3 gives 16000 ticks; Math.max guards a stored rate
        // of zero.
        return coolant.units() / Math.max(1, lastUse);
    }

    /** Grid spans anchored at this node; empty on the client. */
    public List<Span> spans() {
        if (!(level instanceof ServerLevel sl)) return List.of();
        GridSavedData d = Grid.of(sl).data();
        // Looks up span ids anchored at this node's packed position; ids with no stored span are
        // skipped.
        IntArrayList ids = d.at(worldPosition.asLong());
        List<Span> out = new ArrayList<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            Span s = d.spans.get(ids.getInt(i));
            if (s != null) out.add(s);
        }
        return out;
    }

    /** Hottest anchored span. */
    public float temperature() {
        float t = 0;
        // Starting from 0, a node with no spans reports 0.
        for (Span s : spans()) t = Math.max(t, s.temp);
        return t;
    }

    @Override
    public void serverTick() {
        int hot = 0;
        // Only loads strictly above 0.5 count as hot.
        for (Span s : spans()) if (s.load > 0.5f) hot++;
        // One unit per tick, plus one for each span above half load.
        lastUse = 1 + hot;
        // When fewer units remain than lastUse, draw empties the rest and cold() turns false.
        coolant.draw(lastUse);
        boolean cold = cold();
        // Syncing only on transitions avoids sending an update every tick while coolant drains.
        if (cold != wasCold) {
            wasCold = cold;
            syncNow();
        }
    }

    @Override
    public void jadeLines(List<Component> out) {
        super.jadeLines(out);
        // Ticks are divided by 20 to give seconds; the temperature is shown × 100, rounded.
        out.add(Component.translatable("jade.allanex.coolant", ticksLeft() / 20));
        out.add(Component.translatable("jade.allanex.temperature", Math.round(temperature() * 100)));
    }

    @Override
    public float jadeProgress() {
        // Capacity is never zero here because there are always four slots.
        return (float) coolant.units() / coolant.capacity();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Drops only on the server and only for the center block, each slot dropped as a copy.
        if (level == null || level.isClientSide() || !isCenter()) return;
        for (int i = 0; i < coolant.size(); i++) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, coolant.get(i).copy());
        }
    }

    // --- animation -------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller blends over 10 ticks and picks IDLE while cold() is true, WARM otherwise.
        controllers.add(new AnimationController<>("frost", 10, test -> {
            var node = (CryoNodeBlockEntity) test.animatable();
            return test.setAndContinue(node.cold() ? IDLE : WARM);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // --- menu ------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.allanex.cryo_node");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // Records the opening server player as the tender before building the menu.
        if (player instanceof ServerPlayer sp) tender.set(sp);
        return new SlotMenu(AllanexMenus.CRYO_NODE.get(), id, inv, worldPosition, coolant, data,
                GuiLayouts.CRYO_NODE);
    }

    // --- persistence -----------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        coolant.serialize(out.child("coolant"));
        tender.save(out);
        // lastUse is saved so ticksLeft stays correct after a reload, before the first tick.
        out.putInt("use", lastUse);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("coolant").ifPresent(coolant::deserialize);
        tender.load(in);
        lastUse = in.getIntOr("use", 1);
        // wasCold is derived rather than saved, so the first tick after loading syncs only if the
        // state actually changes.
        wasCold = cold();
    }

}
