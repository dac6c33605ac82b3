/*
 * Checks matter-conduit transfer in two phases that share one sender conduit. The first phase sets
 * up a SEND conduit and a RECEIVE conduit on channel 3, with a crate east of the receiver. It
 * fills the sender's buffer and energy, then samples the sender count, crate count and stored FE
 * once per tick for 11 ticks. The second phase removes that receiver, places a new RECEIVE conduit
 * and crate at x 60, reloads one stack into the sender, and after 5 ticks records what moved and
 * whether the far conduit reports it is outside. One final check reads both phases.
 */
package dev.allanex.command;

import dev.allanex.logistics.MatterConduitBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.MachineBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * Matter-conduit logistics: a SEND conduit moves items over a channel into the
 * crate of a RECEIVE conduit with no travel time, at 512 FE per tick of
 * transfer; a receiver outside the domain moves nothing.
 *
 * @see TestM9
 */
final class TestM9Logistics {
    /**
     * 576 is nine stacks of 64. The check expects this count in the sender buffer at the first
     * sample and in the crate at the last.
     */
    private static final int SENT = 576;

    private TestM9Logistics() {
    }

    /**
     * L16: SEND → RECEIVE into a crate over channel 3, then the same with the
     * receiver outside the domain.
     */
    static void run(TestM9.Run r) {
        SelfTest t = r.t();
        BlockPos send = r.at(180, 0, 85), recv = r.at(190, 0, 85);
        BlockPos crate = recv.east(), far = r.at(60, 0, 80), farCrate = far.east();
        // Each entry is {sender items, crate items, sender FE}, added once per tick by the repeat.
        // The outside array holds {sender items, far crate items, 1 if both outside signs show}
        // from the second phase.
        List<int[]> samples = new ArrayList<>();
        int[] outside = new int[3];
        // Receiver at x 190 facing a crate; sender at x 180 facing down.
        t.then(x -> {
            TestM1.place(x, crate, AllanexBlocks.CRATE.get().defaultBlockState());
            TestM1.place(x, send, conduit(Direction.DOWN));
            TestM1.place(x, recv, conduit(Direction.EAST));
        });
        // The placed conduits' block entities are looked up only after two ticks. If either is
        // missing, ok is false and the conduits are left unconfigured.
        t.waitTicks(2);
        t.then(x -> {
            MatterConduitBlockEntity s = at(x, send), v = at(x, recv);
            boolean ok = s != null && v != null;
            if (ok) {
                s.setMode(MatterConduitBlockEntity.Mode.SEND);
                s.setChannel(3);
                v.setMode(MatterConduitBlockEntity.Mode.RECEIVE);
                v.setChannel(3);
                s.energy().fill(s.energy().capacity());
                for (int i = 0; i < MatterConduitBlockEntity.SLOTS; i++)
                    s.buffer().set(i, ItemResource.of(Items.COBBLESTONE), 64);
            }
            x.report("L16 rig: SEND conduit at x 180, RECEIVE at x 190 into a crate, channel 3, "
                            + "9 stacks of cobblestone, 102,400 FE",
                    ok, "conduits " + ok);
        });
        // One sample per tick: sender buffer, crate count, sender FE.
        t.repeat(11, x -> samples.add(new int[]{
                count(at(x, send)), TestM1.crateCount(x, crate, Items.COBBLESTONE),
                at(x, send).energy().stored()
        }));
        // Outside-the-domain rig: x 60 lies outside the colony domain.
        t.then(x -> {
            // Flag 3 removes the first receiver with neighbour and client updates, so the only
            // RECEIVE conduit on channel 3 is the one at x 60.
            x.level.setBlock(recv, Blocks.AIR.defaultBlockState(), 3);
            TestM1.place(x, farCrate, AllanexBlocks.CRATE.get().defaultBlockState());
            TestM1.place(x, far, conduit(Direction.EAST));
        });
        t.waitTicks(2);
        t.then(x -> {
            MatterConduitBlockEntity v = at(x, far);
            v.setMode(MatterConduitBlockEntity.Mode.RECEIVE);
            v.setChannel(3);
            // After the first phase the sender has handed on all 576, so slot 0 alone holds 64,
            // the count the check expects to find still there.
            at(x, send).buffer().set(0, ItemResource.of(Items.COBBLESTONE), 64); // would-be payload
        });
        t.waitTicks(5);
        t.then(x -> {
            outside[0] = count(at(x, send));                       // sender buffer untouched
            outside[1] = TestM1.crateCount(x, farCrate, Items.COBBLESTONE); // nothing arrived
            outside[2] = at(x, far).outside() && jadeOutside(at(x, far)) ? 1 : 0;
        });
        t.check("L16 64 items per tick arrive in the crate with no travel time "
                        + "(576 in 9 ticks, sender + crate = 576 every tick, 512 FE per tick); "
                        + "with the receiver moved outside the domain it shows \"Outside domain\" "
                        + "and nothing moves",
                () -> {
                    // Sample 0 must show no transfer yet: 576 in the sender and 0 in the crate.
                    boolean steps = samples.size() == 11 && samples.get(0)[0] == SENT
                            && samples.get(0)[1] == 0;
                    for (int i = 1; steps && i <= 9; i++) {
                        int[] s = samples.get(i);
                        // After i ticks exactly i stacks must have moved. For example, at i 3 the
                        // sender holds 384 and the crate 192. The FE drop from the previous sample
                        // must be 512.
                        steps = s[0] == SENT - 64 * i && s[1] == 64 * i && s[0] + s[1] == SENT
                                && samples.get(i - 1)[2] - s[2] == 512;
                    }
                    // Sample 10 comes one tick after the ninth and last stack, so the crate must
                    // hold all 576.
                    return steps && samples.get(10)[1] == SENT
                            && outside[0] == 64 && outside[1] == 0 && outside[2] == 1;
                },
                () -> "sender / crate / FE per tick " + samples.stream()
                        .map(s -> s[0] + "/" + s[1] + "/" + s[2]).toList()
                        + "; outside: sender " + outside[0]
                        + ", far crate " + outside[1]
                        + ", outside flag and Jade line " + (outside[2] == 1));
    }

    private static BlockState conduit(Direction face) {
        return AllanexBlocks.MATTER_CONDUIT.get().defaultBlockState().setValue(MachineBlock.FACING, face);
    }

    /**
     * Null when the block at p holds no matter conduit.
     */
    private static @Nullable MatterConduitBlockEntity at(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof MatterConduitBlockEntity c ? c : null;
    }

    /**
     * Total item count across all SLOTS buffer slots.
     */
    private static int count(MatterConduitBlockEntity c) {
        int n = 0;
        for (int i = 0; i < MatterConduitBlockEntity.SLOTS; i++)
            n += c.buffer().getAmountAsInt(i);
        return n;
    }

    /**
     * Builds the conduit's Jade lines and looks for the outside-domain translation key. The check
     * therefore tests the tooltip line as well as the outside() flag.
     */
    private static boolean jadeOutside(MatterConduitBlockEntity c) {
        List<Component> out = new ArrayList<>();
        c.jadeLines(out);
        return out.stream().anyMatch(
                l -> l.getContents() instanceof TranslatableContents tc
                        && tc.getKey().equals("jade.allanex.matter_conduit.outside"));
    }
}
