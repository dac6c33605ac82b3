package dev.allanex.equipment;

import dev.allanex.registry.AllanexComponents;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * 3×3 / 5×5 area breaking for modal tools. The face the player last clicked picks the plane; each
 * extra block must be breakable, at most 2 hardness above the centre block, and correctly tooled
 * for drops. Area modes also scale the break speed by {@link ModalItem#areaSpeed}.
 */
public final class AreaMining {

    private static final Map<UUID, Direction> FACE = new HashMap<>();
    /**
     * destroyBlock raises BreakBlockEvent again. This flag makes those nested events return at
     * once; without it, each extra block would start its own area and spread.
     */
    private static boolean busy;

    private AreaMining() {
    }

    public static void register() {
        // Remember the clicked face; the break event doesn't carry it.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.LeftClickBlock e) -> {
            // The face is stored only when the click event carries one.
            if (e.getFace() != null && !e.getLevel().isClientSide()) remember(e.getEntity(), e.getFace());
        });
        NeoForge.EVENT_BUS.addListener(AreaMining::onBreak);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.BreakSpeed e) -> {
            ItemStack held = e.getEntity().getMainHandItem();
            ToolMode mode = held.get(AllanexComponents.TOOL_MODE.get());
            // The multiplier applies whenever the held ModalItem carries a mode. areaSpeed decides
            // the factor for each mode.
            if (held.getItem() instanceof ModalItem mine && mode != null) e.setNewSpeed(e.getNewSpeed() * mine.areaSpeed(mode));
        });
    }

    /** Records the face the player last clicked. */
    public static void remember(Player player, Direction face) {
        FACE.put(player.getUUID(), face);
    }

    public static int radius(ToolMode mode) {
        // A radius of 1 gives a 3×3 area and a radius of 2 gives 5×5. Any other mode gives 0, and
        // onBreak then does nothing.
        return mode == ToolMode.AREA3 ? 1 : mode == ToolMode.AREA5 ? 2 : 0;
    }

    private static void onBreak(BreakBlockEvent e) {
        // The area is skipped if another listener already cancelled the centre break.
        if (busy || !(e.getPlayer() instanceof ServerPlayer sp) || !(e.getLevel() instanceof ServerLevel level)
                || e.isCanceled()) return;
        ItemStack held = sp.getMainHandItem();
        ToolMode mode = held.get(AllanexComponents.TOOL_MODE.get());
        int r = mode != null && held.getItem() instanceof ModalItem ? radius(mode) : 0;
        if (r == 0) return;
        // Falls back to UP when no click face was recorded.
        Direction face = FACE.getOrDefault(sp.getUUID(), Direction.UP);
        BlockPos center = e.getPos();
        // The centre block's hardness is the reference for the "at most 2 harder" rule.
        float hardness = e.getState().getDestroySpeed(level, center);
        busy = true;
        try {
            // This visits (2r+1)² − 1 neighbours, which is 8 for 3×3 and 24 for 5×5. The centre is
            // left to the normal break.
            for (int a = -r; a <= r; a++) for (int b = -r; b <= r; b++) {
                if (a == 0 && b == 0) continue;
                // The plane is perpendicular to the clicked face's axis. Clicking an east or west
                // face (X axis) breaks in the Y–Z plane.
                BlockPos p = switch (face.getAxis()) {
                    case X -> center.offset(0, a, b);
                    case Y -> center.offset(a, 0, b);
                    case Z -> center.offset(a, b, 0);
                };
                BlockState st = level.getBlockState(p);
                float h = st.getDestroySpeed(level, p);
                // With stone at 1.5 in the centre, blocks up to 3.5 hardness are taken. A negative
                // hardness marks an unbreakable block.
                if (st.isAir() || h < 0 || h > hardness + 2) continue; // skip the unbreakable and the much harder
                if (!held.isCorrectToolForDrops(st)) continue;         // skip what wouldn't drop
                sp.gameMode.destroyBlock(p); // full break with the held tool, per block
                if (sp.getMainHandItem() != held || held.isEmpty()) return; // stop once the tool breaks or is swapped
            }
        } finally {
            // Resetting the flag in finally means an exception partway through cannot leave area
            // mining permanently disabled.
            busy = false;
        }
    }
}
