package dev.allanex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.allanex.TestGame;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.registry.AllanexItems;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * A colony as a player makes one: its owner (a fake player of its own, one colony per player)
 * plants a Core Seed in a fresh area and the Core blooms; the test player, trusted, stands in it.
 */
record PlantedColony(BlockPos at, BlockPos core, FakePlayer owner, Colony colony) {
    static PlantedColony plant(String ownerName) {
        BlockPos at = TestGame.area();
        FakePlayer owner = FakePlayerFactory.get(TestGame.level(), new GameProfile(
                UUID.nameUUIDFromBytes(ownerName.getBytes(StandardCharsets.UTF_8)), ownerName));
        owner.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 9.5, 180F, 30F);
        assertEquals(InteractionResult.SUCCESS,
                use(owner, new ItemStack(AllanexItems.CORE_SEED.get()), at.offset(0, -1, 6)));
        BlockPos core = at.offset(0, 0, 6);
        Colony colony = Colonies.byCore(TestGame.level(), core);
        assertNotNull(colony, "no colony at the planted Core");
        colony.trusted.add(TestGame.player().getUUID());
        assertTrue(TestGame.tickUntil(() -> colony.state == Colony.State.ACTIVE, 300), "the Core did not bloom");
        TestGame.player().snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0F, 0F);
        return new PlantedColony(at, core, owner, colony);
    }

    /** The player uses the stack on the top face of the clicked block. */
    static InteractionResult use(ServerPlayer p, ItemStack stack, BlockPos clicked) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked).add(0, 0.5, 0), Direction.UP, clicked, false)));
    }
}
