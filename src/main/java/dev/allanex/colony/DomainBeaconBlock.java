package dev.allanex.colony;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Domain beacon: may only stand inside a colony of tier 3 or higher, placed
 *  by someone allowed to manage it, within the tier's beacon limit and without
 *  its area overlapping another colony. Any refused placement breaks the block
 *  again and drops it. */
public class DomainBeaconBlock extends MachineBlock {
    public DomainBeaconBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.DOMAIN_BEACON, true);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server side checks placement and records the beacon. Without a colony registry,
        // the block stays placed and nothing is recorded.
        if (!(level instanceof ServerLevel sl) || Colonies.server() == null) return;
        Colony inside = Colonies.at(sl, pos);
        String refuse = null;
        if (inside == null || inside.tier < 3) {
            refuse = "message.allanex.beacon.outside"; // needs a tier 3+ colony around it
        } else if (placer instanceof Player p && !inside.canManage(p.getUUID())) {
            refuse = "message.allanex.beacon.no_rights";
        } else if (inside.beacons.size() >= ColonyTiers.maxBeacons(inside.tier)) {
            refuse = "message.allanex.beacon.max";
        } else if (Colonies.overlapsOther(sl, inside, pos.getX(), pos.getZ(),
                ColonyTiers.beaconHalf(inside.tier))) {
            refuse = "message.allanex.beacon.overlap";
        }
        if (refuse != null) {
            if (placer instanceof Player p) p.sendOverlayMessage(Component.translatable(refuse));
            // Nothing was recorded yet, so the removal finds no beacon entry to drop.
            sl.destroyBlock(pos, true); // refusal drops the item back
            return;
        }
        // Recorded inactive; the block entity's tick sets the flag once it draws power.
        inside.beacons.add(new Colony.Beacon(pos.immutable(), false));
        Colonies.rebuildIndex();
        Colonies.changed();
        ColonyRuntime.of(inside).log("Domain beacon placed at " + pos.toShortString());
    }
}
