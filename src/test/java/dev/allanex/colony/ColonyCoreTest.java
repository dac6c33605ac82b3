/*
 * Drives the colony lifecycle in the running test world and checks it through the shared Colonies
 * lookups, the chat log and Fixture.lastKey(). A core seed used on grass grows a core that blooms
 * into an active tier-1 colony, drops a starter kit and opens the colony menu. Seed placement
 * rules come next, then breaking the core, which leaves a dormant colony that its linked seed
 * re-anchors elsewhere. Core upgrades raise the tier after a countdown, and the planning tablet
 * and project board open the colony menu under different conditions. The field manual's right
 * click is handled on the NeoForge event bus.
 */
package dev.allanex.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.Allanex;
import dev.allanex.TestGame;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

class ColonyCoreTest {
    /**
     * Finds every item entity in the block's box grown by 6 on each side, which spans 13 blocks
     * per axis around the position, so drops that scatter from the core are still found.
     */
    private static List<ItemEntity> items(BlockPos at) {
        return TestGame.level().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(6));
    }

    @Test
    void seedGrowsACoreThatBloomsDropsTheStarterKitAndOpensTheColonyMenu() {
        BlockPos ground = TestGame.area().below();
        ServerLevel level = TestGame.level();
        // The seed needs a solid top face to be used on, and the core then appears one block above
        // it at ground.above().
        level.setBlockAndUpdate(ground, Blocks.GRASS_BLOCK.defaultBlockState());
        FakePlayer owner = Fixture.fake("tcolony-bloom");
        ItemStack seed = new ItemStack(AllanexItems.CORE_SEED.get());
        // A successful use on the UP face consumes the single seed, and the new colony is looked
        // up by its core position.
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(owner, seed, ground, Direction.UP));
        assertTrue(seed.isEmpty(), "the seed is used up");
        BlockPos core = ground.above();
        Colony c = Colonies.byCore(level, core);
        assertNotNull(c);
        assertEquals(Colony.State.GROWING, c.state);
        assertTrue(level.getBlockState(core).is(AllanexBlocks.COLONY_CORE.get()));
        // Fixture.click acts as TestGame.player(), as the menu check below shows, so that player
        // is trusted before it clicks the core twice.
        c.trusted.add(TestGame.player().getUUID());
        // while growing the core only shows its growth
        int said = TestGame.chatSize();
        Fixture.click(ItemStack.EMPTY, core);
        assertTrue(TestGame.chatSince(said).stream().anyMatch(l -> l.contains("growing")), TestGame.chatSince(said)::toString);
        // tickUntil gets a 210-tick limit, and the assertion fails if the colony is not ACTIVE
        // within it.
        assertTrue(TestGame.tickUntil(() -> c.state == Colony.State.ACTIVE, 210));
        assertEquals(1, c.tier);
        // ENTITY_DATA on the capsule is what marks it as filled rather than empty.
        assertTrue(items(core).stream().anyMatch(e -> e.getItem().is(AllanexItems.WORKER_CAPSULE.get())
                && e.getItem().has(DataComponents.ENTITY_DATA)), "a filled Porter capsule drops");
        assertTrue(items(core).stream().anyMatch(e -> e.getItem().is(AllanexItems.FIELD_MANUAL.get())));
        // the 33 x 33 domain
        assertSame(c, Colonies.at(level, core.offset(16, 0, -16)));
        // Offset 16 is the last block of the domain on each axis (16 + 1 + 16 = 33), so 17 blocks
        // east falls outside and Colonies.at returns null.
        assertNull(Colonies.at(level, core.offset(17, 0, 0)));
        // A click one block east and one up from the core position also opens the CORE-mode menu
        // bound to this colony's id.
        Fixture.click(ItemStack.EMPTY, core.offset(1, 1, 0));
        ColonyMenu menu = assertInstanceOf(ColonyMenu.class, TestGame.player().containerMenu);
        assertEquals(ColonyMenu.Mode.CORE, menu.mode);
        assertEquals(c.id, menu.colonyId);
        // The test player is shared by every test, so its open menu is closed here.
        TestGame.player().closeContainer();
    }

    /**
     * Seed refusals each keep the seed, and breaking the core drops a seed linked to the colony,
     * which moves the core when replanted and founds nothing new.
     */
    @Test
    void seedRulesAndBreakingTheCoreLeaveADormantColonyItsLinkedSeedReanchors() {
        BlockPos ground = TestGame.area().below();
        ServerLevel level = TestGame.level();
        FakePlayer owner = Fixture.fake("tcolony-seedrules");
        // Three seeds, so each refusal can be seen to leave the count alone; the single success
        // leaves 2.
        ItemStack seed = new ItemStack(AllanexItems.CORE_SEED.get(), 3);
        // Only the top face is accepted, so NORTH fails with the top_face key.
        assertEquals(InteractionResult.FAIL, Fixture.useOn(owner, seed, ground, Direction.NORTH));
        assertEquals("message.allanex.seed.top_face", Fixture.lastKey());
        // Stone one block east, two up and one south of the ground fills space above the seed
        // spot, and placement is blocked until it is removed.
        level.setBlockAndUpdate(ground.offset(1, 2, 1), Blocks.STONE.defaultBlockState());
        assertEquals(InteractionResult.FAIL, Fixture.useOn(owner, seed, ground, Direction.UP));
        assertEquals("message.allanex.seed.blocked", Fixture.lastKey());
        level.removeBlock(ground.offset(1, 2, 1), false);
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(owner, seed, ground, Direction.UP));
        Colony c = Colonies.byCore(level, ground.above());
        assertNotNull(c);
        // a second colony: inside, then next to the first domain, then too many for the owner
        FakePlayer other = Fixture.fake("tcolony-seedrules-2");
        // A second owner plants 10 blocks east, which is within 16 of the core and so inside the
        // first domain.
        assertEquals(InteractionResult.FAIL, Fixture.useOn(other, seed, ground.offset(10, 0, 0), Direction.UP));
        assertEquals("message.allanex.seed.inside_domain", Fixture.lastKey());
        // 30 blocks east is past the domain edge at 16, yet still close enough to be refused as
        // near_domain.
        assertEquals(InteractionResult.FAIL, Fixture.useOn(other, seed, ground.offset(30, 0, 0), Direction.UP));
        assertEquals("message.allanex.seed.near_domain", Fixture.lastKey());
        // 80 blocks east is clear of the first domain, but the owner already has a colony there,
        // and too_many refuses the second.
        assertEquals(InteractionResult.FAIL, Fixture.useOn(owner, seed, ground.offset(80, 0, 0), Direction.UP));
        assertEquals("message.allanex.seed.too_many", Fixture.lastKey());
        assertEquals(2, seed.getCount(), "refusals keep the seed");
        assertTrue(TestGame.tickUntil(() -> c.state == Colony.State.ACTIVE, 210));

        // the owner breaks the core: the colony sleeps and a linked seed drops
        assertTrue(owner.gameMode.destroyBlock(ground.above()));
        assertEquals(Colony.State.DORMANT, c.state);
        // The linked seed is the drop whose COLONY_LINK equals the colony id; orElseThrow fails
        // the test if no such drop exists.
        ItemStack linked = items(ground.above()).stream().map(ItemEntity::getItem)
                .filter(s -> c.id.equals(s.get(AllanexComponents.COLONY_LINK.get()))).findFirst().orElseThrow();
        // A copy of the linked seed planted 80 blocks east moves the same colony, whose core
        // becomes ground + (80, 1, 0) and which starts GROWING again.
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(owner, linked.copy(), ground.offset(80, 0, 0), Direction.UP));
        assertEquals(ground.offset(80, 1, 0), c.corePos);
        assertEquals(Colony.State.GROWING, c.state);
        assertEquals(1, Colonies.ownedBy(owner.getUUID()).size(), "re-anchoring founds nothing");
        ItemStack again = linked.copy();
        // A further copy of the same link is refused with link_active once the colony it points to
        // is no longer dormant.
        assertEquals(InteractionResult.FAIL, Fixture.useOn(owner, again, ground.offset(0, 0, 80), Direction.UP));
        assertEquals("message.allanex.seed.link_active", Fixture.lastKey());
    }

    @Test
    void coreUpgradeRaisesTheTierAfterItsCountdownOnlyFromTheTierBelow() {
        BlockPos at = TestGame.area();
        // Fixture.core gives a tier-1 colony at the area, and the upgrades are used on the block
        // east of it.
        Colony c = Fixture.core(at, 1);
        BlockPos side = at.offset(1, 0, 0);
        ItemStack t3 = new ItemStack(AllanexItems.CORE_UPGRADE_T3.get());
        int said = TestGame.chatSize();
        // A T3 upgrade on a tier-1 colony fails with a chat line that names both tiers.
        assertEquals(InteractionResult.FAIL, Fixture.useOn(TestGame.player(), t3, side, Direction.UP));
        assertTrue(TestGame.chatSince(said).toString().contains("needs a tier 2 colony (this one is tier 1)"),
                TestGame.chatSince(said)::toString);
        ItemStack t2 = new ItemStack(AllanexItems.CORE_UPGRADE_T2.get(), 2);
        // A stranger is refused with no_rights, and the two T2 items are still there for the next
        // use.
        assertEquals(InteractionResult.FAIL, Fixture.useOn(Fixture.fake("tcolony-stranger"), t2, side, Direction.UP));
        assertEquals("message.allanex.colony.no_rights", Fixture.lastKey());
        // The trusted test player succeeds and one of the two T2 items is used up.
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(TestGame.player(), t2, side, Direction.UP));
        assertEquals(1, t2.getCount());
        // While the countdown runs, the remaining T2 item is refused.
        assertEquals(InteractionResult.FAIL, Fixture.useOn(TestGame.player(), t2, side, Direction.UP), "busy upgrading");
        // After 99 ticks the tier is still 1, and the 100th tick raises it.
        TestGame.tick(99);
        assertEquals(1, c.tier, "the upgrade takes 100 ticks");
        TestGame.tick(1);
        assertEquals(2, c.tier);
        // Tier 2 widens the domain to 49 blocks, so 24 east (24 + 1 + 24 = 49) now resolves to
        // this colony.
        assertSame(c, Colonies.at(TestGame.level(), at.offset(24, 0, 0)), "the T2 domain is 49 wide");
        // A dormant colony refuses the T3 upgrade, so its tier stays at 2.
        c.state = Colony.State.DORMANT;
        assertEquals(InteractionResult.FAIL, Fixture.useOn(TestGame.player(), new ItemStack(AllanexItems.CORE_UPGRADE_T3.get()),
                side, Direction.UP));
        assertEquals(2, c.tier);
    }

    @Test
    void tabletLinksInsideAColonyAndOpensItsMenuAnywhereBoardOpensOnlyInside() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        var p = TestGame.player();
        ItemStack tablet = new ItemStack(AllanexItems.PLANNING_TABLET.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, tablet);
        // With no link and the player outside any domain, using the tablet fails.
        assertEquals(InteractionResult.FAIL, tablet.use(level, p, InteractionHand.MAIN_HAND),
                "unlinked outside a colony");
        // The colony sits 100 blocks east, so the area itself lies outside its domain.
        Colony c = Fixture.colony(at.offset(100, 0, 0), 1);
        p.snapTo(at.getX() + 100.5, at.getY(), at.getZ() + 0.5, 0, 0);
        // Used inside the domain, the tablet stores the colony id as COLONY_LINK.
        assertEquals(InteractionResult.SUCCESS, tablet.use(level, p, InteractionHand.MAIN_HAND));
        assertEquals(c.id, tablet.get(AllanexComponents.COLONY_LINK.get()));
        // Back at the area, outside the domain, the stored link alone opens the menu in TABLET
        // mode.
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        assertEquals(InteractionResult.SUCCESS, tablet.use(level, p, InteractionHand.MAIN_HAND),
                "the link holds outside the colony");
        ColonyMenu menu = assertInstanceOf(ColonyMenu.class, p.containerMenu);
        assertEquals(ColonyMenu.Mode.TABLET, menu.mode);
        assertTrue(menu.stillValid(p));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // stillValid turns false as soon as the main hand is empty.
        assertTrue(!menu.stillValid(p), "the tablet menu needs the tablet in hand");
        p.closeContainer();

        // the board: placed by hand, it shows the colony's proposals
        BlockPos board = at.offset(102, 0, 0);
        ItemStack item = new ItemStack(AllanexItems.PROJECT_BOARD.get());
        p.snapTo(at.getX() + 102.5, at.getY(), at.getZ() + 3.5, 180, 0);
        // The board is placed by a normal use on the block below its cell, with the player
        // standing three blocks south of it.
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(p, item, board.below(), Direction.UP));
        assertTrue(level.getBlockState(board).is(AllanexBlocks.PROJECT_BOARD.get()));
        // One PROPOSED windmill project is added, and the board's jadeLines lists a single
        // proposal with the windmill on top at priority 7.
        c.projects.add(new Project(UUID.randomUUID(), Allanex.id("windmill"),
                Allanex.id("windmill"), board, Rotation.NONE,
                Project.State.PROPOSED, new Project.Reason("power_short", List.of(40.0)), 0, 0, false, 1, 7.4, 1,
                Map.of(), 0, 0));
        List<Component> lines = new ArrayList<>();
        ((ProjectBoardBlockEntity) level.getBlockEntity(board)).jadeLines(lines);
        assertEquals(List.of("Proposals: 1", "Top: Windmill (priority 7)"),
                lines.stream().map(Component::getString).toList());
        // While the colony is active, clicking the board opens the menu in BOARD mode.
        Fixture.click(ItemStack.EMPTY, board);
        assertEquals(ColonyMenu.Mode.BOARD, assertInstanceOf(ColonyMenu.class, p.containerMenu).mode);
        p.closeContainer();
        // With the colony GROWING again, the board refuses with a chat line and opens no colony
        // menu.
        c.state = Colony.State.GROWING;
        int said = TestGame.chatSize();
        Fixture.click(ItemStack.EMPTY, board);
        assertTrue(TestGame.chatSince(said).toString().contains("not inside an active colony"));
        assertTrue(!(p.containerMenu instanceof ColonyMenu));
    }

    /**
     * Posting RightClickItem with the field manual in hand comes back canceled with SUCCESS, while
     * the same event with the tablet in hand is left uncanceled.
     */
    @Test
    void fieldManualRightClickOpensTheGuideInsteadOfUsingTheItem() {
        var p = TestGame.player();
        var hand = InteractionHand.MAIN_HAND;
        p.setItemInHand(hand, new ItemStack(AllanexItems.FIELD_MANUAL.get()));
        var read = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickItem(p, hand));
        assertTrue(read.isCanceled());
        assertEquals(InteractionResult.SUCCESS, read.getCancellationResult());
        p.setItemInHand(hand, new ItemStack(AllanexItems.PLANNING_TABLET.get()));
        assertTrue(!NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickItem(p, hand)).isCanceled());
        // The hand is cleared so the shared player starts the next test empty-handed.
        p.setItemInHand(hand, ItemStack.EMPTY);
    }
}
