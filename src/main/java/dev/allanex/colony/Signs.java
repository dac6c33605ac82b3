package dev.allanex.colony;

import dev.allanex.config.AllanexConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;

import org.jspecify.annotations.Nullable;

/** The construction sign of a colony project. */
public final class Signs {

    private Signs() {}

    /** Whether this job gets a sign: an automatic project whose template prescribes one,
     *  in a colony with signs on, with the config switch on. */
    public static boolean applies(Colony c, Project p) {
        ColonyTemplate tpl = ColonyPlans.templates().get(p.template.getPath());
        return p.auto && tpl != null && tpl.sign().isPresent() && c.signs
               && AllanexConfig.COLONY_SIGNS.get();
    }

    /**
     * The sign's spot: the job's remembered spot if still free, else the first free block
     * in up to three rings around the anchor that lies inside the colony and off the plan;
     * {@code null} when none is found.
     */
    public static @Nullable BlockPos spot(Colony c, ServerLevel level, Project p) {
        // Long.MIN_VALUE means no spot is remembered. A remembered spot is only rechecked for
        // being free, not for lying inside the colony or off the plan.
        if (p.signPos != Long.MIN_VALUE && free(level, BlockPos.of(p.signPos))) {
            return BlockPos.of(p.signPos);
        }
        BlockPos anchor = BlockPos.of(p.anchor);
        for (int r = 1; r <= 3; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the border of each square is tried, so ring 1 gives 8 columns, ring 2
                    // gives 16 and ring 3 gives 24, each at three heights starting one below the
                    // anchor.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = -1; dy <= 1; dy++) {
                        BlockPos q = anchor.offset(dx, dy, dz);
                        if (Colonies.inside(c, q) && free(level, q)
                            && !occupiedByPlan(p, q)) {
                            return q;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Whether the plan prescribes a piece there — signs never stand on one. */
    private static boolean occupiedByPlan(Project p, BlockPos q) {
        for (Project.Cell cell : p.cells) {
            // Compares packed positions, so only an exact block match counts.
            if (cell.pos() == q.asLong()) return true;
        }
        return false;
    }

    private static boolean free(ServerLevel level, BlockPos q) {
        // The block itself must be replaceable and the block below must have a sturdy top face to
        // stand on.
        return level.getBlockState(q).canBeReplaced()
               && level.getBlockState(q.below()).isFaceSturdy(level, q.below(), Direction.UP);
    }

    /** An oak sign turned toward the core. */
    public static BlockState state(Colony c, BlockPos spot) {
        return withRotation(Blocks.OAK_SIGN, c, spot);
    }

    /** {@code sign} turned toward the core (only standing signs carry the property). */
    public static BlockState withRotation(Block sign, Colony c, BlockPos spot) {
        // For a spot 5 blocks along +z from the core, dx is 0 and this gives atan2(0, 5) = 0
        // degrees, which becomes 180 below.
        float yaw = (float) Math.toDegrees(Mth.atan2(
            -(spot.getX() - c.corePos.getX()), spot.getZ() - c.corePos.getZ()));
        BlockState st = sign.defaultBlockState();
        return st.hasProperty(StandingSignBlock.ROTATION)
            ? st.setValue(StandingSignBlock.ROTATION,
                RotationSegment.convertToSegment(yaw + 180.0F))
            : st;
    }

    /** Writes the project's lines and waxes the sign. */
    public static void write(ServerLevel level, BlockPos pos, Colony c, Project p) {
        if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) return;
        ColonyTemplate tpl = ColonyPlans.templates().get(p.template.getPath());
        // Falls back to "power_short" when the template is unknown or prescribes no sign.
        String key = tpl == null ? "power_short" : tpl.sign().orElse("power_short");
        List<Double> args = p.reason.args();
        // The amount is rounded to steps of 5.
        double raw = args.isEmpty() ? 0.0 : args.get(0);
        // Other keys get the amount rounded half up: 12.4 gives 10 and 12.5 gives 15. With no
        // reason arguments the amount is 0.
        Object arg = key.equals("line_snapped") || key.equals("rack_failed")
                     || key.equals("storm_hit")
            ? ColonyClock.day(c) // these keys report the day, not an amount
            : Math.round(raw / 5.0) * 5L;
        List<Component> lines = List.of(
            Component.translatable("allanex.sign." + key, arg),
            Component.translatable("allanex.sign.fixed"),
            Component.translatable("allanex.sign.day", ColonyClock.day(c)),
            Component.translatable("colony_template.allanex." + p.template.getPath()));
        // The same lines go to both the plain and the filtered text, in black and not glowing.
        sign.setText(new SignText(lines, lines, DyeColor.BLACK, false), SignTextSlot.FRONT);
        // Waxing keeps players from editing the text.
        sign.setWaxed(true);
        sign.setChanged();
        level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), Block.UPDATE_CLIENTS);
    }
}
