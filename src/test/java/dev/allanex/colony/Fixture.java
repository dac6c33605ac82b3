package dev.allanex.colony;

import com.mojang.authlib.GameProfile;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexBlocks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

/** Shared setup of the colony, worker and equipment tests: owners, colonies, clicks. */
public final class Fixture {
    private Fixture() {}

    /** Overlay and chat lines every fake player of these tests received, newest last. */
    public static final List<Component> HEARD = new ArrayList<>();

    /** A fake player of its own (one colony per player is the rule); what it is told goes to HEARD. */
    public static FakePlayer fake(String name) {
        FakePlayer p = FakePlayerFactory.get(TestGame.level(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        p.setChatSink(HEARD::add);
        return p;
    }

    /** The translation key of the last line a fake player was told, or "". */
    public static String lastKey() {
        return !HEARD.isEmpty() && HEARD.getLast().getContents() instanceof TranslatableContents t ? t.getKey() : "";
    }

    /** An ACTIVE colony of the given tier at core, owned by a fake player; the test player is trusted. */
    public static Colony colony(BlockPos core, int tier) {
        Colony c = Colony.create(UUID.randomUUID(), "Test colony", TestGame.level().dimension(), core);
        c.tier = tier;
        c.state = Colony.State.ACTIVE;
        c.trusted.add(TestGame.player().getUUID());
        Colonies.registry().add(c);
        Colonies.rebuildIndex();
        return c;
    }

    /** A Colony Core placed at center and linked to a new ACTIVE colony of the given tier. */
    public static Colony core(BlockPos center, int tier) {
        ServerLevel level = TestGame.level();
        Colony c = colony(center, tier);
        BlockState state = AllanexBlocks.COLONY_CORE.get().defaultBlockState().setValue(BaseMultiblock.CENTER, true);
        level.setBlock(center, state, Block.UPDATE_ALL);
        ((ColonyCoreBlockEntity) level.getBlockEntity(center)).link(c);
        return c;
    }

    /** A multiblock placed by code at its center, facing the given way. */
    public static void placeBig(BlockPos center, Block block, Direction facing) {
        BlockState state = block.defaultBlockState().setValue(BaseMultiblock.CENTER, true)
                .setValue(HorizontalDirectionalBlock.FACING, facing);
        if (!((BaseMultiblock) block).canPlace(TestGame.level(), center, state, null, false))
            throw new IllegalStateException(block + " does not fit at " + center);
        TestGame.level().setBlock(center, state, Block.UPDATE_ALL);
    }

    /** The player holds the stack in the main hand and uses it on the given face of the block. */
    public static InteractionResult useOn(ServerPlayer p, ItemStack stack, BlockPos pos, Direction face) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false)));
    }

    /** The test player right-clicks the block with what it holds (empty hand: the block's own use). */
    public static InteractionResult click(ItemStack held, BlockPos pos) {
        ServerPlayer p = TestGame.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        return p.gameMode.useItemOn(p, p.level(), held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false));
    }
}
