/*
 * Runs self-checks on five pieces of equipment in a live server level, all through one fake player
 * that is fetched again by its fixed profile in every step. data checks that the recipes,
 * advancement and damage type are registered; the other groups build blocks and mobs, act with the
 * fake player, and report energy, movement, damage and cooldown figures. The fake player never
 * ticks, so its air movement, item use ticks, suit ticks and cooldown ticks are driven by hand
 * through airMove, useTick, suitTick and ItemCooldowns.tick. Each group starts from fresh, and
 * later steps of a group read state through arrays captured by the lambdas.
 */
package dev.allanex.command;

import com.mojang.authlib.GameProfile;

import dev.allanex.Allanex;
import dev.allanex.equipment.AllanexDamage;
import dev.allanex.equipment.DashBladeItem;
import dev.allanex.equipment.GrappleHookEntity;
import dev.allanex.equipment.GrappleLauncherItem;
import dev.allanex.equipment.PoweredItem;
import dev.allanex.equipment.SuitItem;
import dev.allanex.equipment.ToolMode;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * M7 equipment: vantite excavator, grapple launcher, vantite blade, frontier
 * suit, rail rifle.
 */
final class TestM7Equipment {
	/** Fixed profile id of the fake player used by every equipment test. */
	private static final UUID FAKE = UUID.nameUUIDFromBytes("allanex-m7-equipment".getBytes(StandardCharsets.UTF_8));

	/**
	 * No instances: everything here is static and reached through run.
	 */
	private TestM7Equipment() {
	}

	/**
	 * data comes first because it only reads registries. Each later group resets the player with
	 * fresh before it uses it.
	 */
	static void run(TestM7.Run r) {
		data(r);
		vein(r);
		grapple(r);
		blade(r);
		suit(r);
		rail(r);
	}

	/**
	 * The steps depend on this returning the same player for the same level and profile, because
	 * positions, items and use state set in one step are read back through a new gear call in a
	 * later step.
	 */
	private static FakePlayer gear(SelfTest t) {
		return FakePlayerFactory.get(t.level, new GameProfile(FAKE, "AutarkiaM7Gear"));
	}

	/** The four armor slots, head to feet. */
	private static final EquipmentSlot[] ARMOR = {
		EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
	};

	/** Neutral stance: no use in progress, empty armor slots (clearing the
	 *  effects of any worn suit piece), empty inventory, cleared cooldowns,
	 *  no input and no damage cooldown. */
	private static FakePlayer fresh(SelfTest t) {
		// Each step ends some state that an earlier group could have left behind and that would
		// change this group's figures.
		FakePlayer f = gear(t);
		// Ends any leftover use so that getUseItem is empty and useTick does nothing until an item
		// is used again.
		f.stopUsingItem();
		for (EquipmentSlot s : ARMOR) {
			// clear runs while the piece is still in its slot, before setItemSlot replaces it with
			// an empty stack.
			if (f.getItemBySlot(s).getItem() instanceof SuitItem suit) {
				suit.clear(f);
			}
			f.setItemSlot(s, ItemStack.EMPTY);
		}
		f.getInventory().clearContent();
		// Only these three items put cooldowns on in the tests; the excavator and the suit pieces
		// are not listed.
		for (Item item : List.of(
			AllanexItems.GRAPPLE_LAUNCHER.get(),
			AllanexItems.VANTITE_BLADE.get(),
			AllanexItems.RAIL_RIFLE.get())) {
			ItemCooldowns cd = f.getCooldowns();
			// Cooldowns are kept per group, and the group is looked up from a stack, so a
			// throwaway stack of each item is enough.
			cd.removeCooldown(cd.getCooldownGroup(new ItemStack(item)));
		}
		// Clear any input left over from earlier groups.
		f.setLastClientInput(Input.EMPTY);
		// Stops a sneak left from the grapple hang from carrying into the next run.
		f.setShiftKeyDown(false);
		// The fake player never ticks, so the damage cooldown of an earlier run's control drop
		// never runs out and would absorb this run's (no stronger) fall.
		f.setInvulnerableTime(0);
		return f;
	}

	/**
	 * Callers compute energy use as this starting figure minus PoweredItem.energy of the stack in
	 * hand afterwards.
	 */
	private static ItemStack charged(Item item, int fe) {
		ItemStack s = new ItemStack(item);
		PoweredItem.setEnergy(s, fe);
		return s;
	}

	private static void place(FakePlayer f, BlockPos p, boolean ground) {
		// Centres the player on the block; yaw 0 faces +z, the direction every group's targets lie
		// in.
		f.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0.0f, 0.0f);
		// Zero speed and fall distance, so motion from an earlier step neither carries on nor adds
		// to the next fall; ground picks a standing start (true) or a drop (false).
		f.setDeltaMovement(Vec3.ZERO);
		f.resetFallDistance();
		f.setOnGround(ground);
	}

	/** One tick of free vanilla movement with gravity and drag, feeding the
	 *  actual displacement to doCheckFallDamage. */
	private static void airMove(FakePlayer f) {
		Vec3 from = f.position();
		// The move uses the current velocity first, and gravity and drag are applied only
		// afterwards, so a velocity set by a use tick or suit tick just before this call is moved
		// with unchanged. From rest, the first tick moves 0 and leaves vy = (0 - 0.08) * 0.98 =
		// -0.0784.
		f.move(MoverType.PLAYER, f.getDeltaMovement());
		Vec3 d = f.position().subtract(from);
		// Passing the real displacement lets landing be detected and the fall distance build up,
		// which decides the fall damage.
		f.doCheckFallDamage(d.x, d.y, d.z, f.onGround());
		Vec3 v = f.getDeltaMovement();
		f.setDeltaMovement(v.x * 0.91, (v.y - 0.08) * 0.98, v.z * 0.91);
	}

	/** One tick of the held item's use, as a real player's use tick drives it. */
	private static void useTick(FakePlayer f) {
		// Does nothing once the use has ended, for example after releaseUsingItem.
		ItemStack s = f.getUseItem();
		if (!s.isEmpty()) {
			s.getItem().onUseTick(f.level(), f, s, f.getUseItemRemainingTicks());
		}
	}

	private static <T extends Mob> T mob(SelfTest t, EntityType<T> type, BlockPos at,
										 double health) {
		// No AI keeps the mob where it is put; yaw 180 faces -z, toward the player, who stands at
		// a lower z.
		T m = type.create(t.level, EntitySpawnReason.COMMAND);
		m.setNoAi(true);
		m.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 180.0f, 0.0f);
		// The maximum health is raised before setHealth, because setHealth clamps to the maximum;
		// the rail group's 100 would otherwise fall to a zombie's default 20.
		m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
		m.setHealth((float) health);
		t.level.addFreshEntity(m);
		return m;
	}

	/**
	 * Stops at the first missing recipe, logs its id and fails; after that it needs both the
	 * advancement and the rail damage type.
	 */
	private static void data(TestM7.Run r) {
		SelfTest t = r.t();
		t.check("07 data: equipment recipes 29 to 36, advancement equipment/swing_line, damage type allanex:rail", () -> {
			RecipeMap map = t.level.recipeAccess().recipeMap();
			for (String id : List.of("fabricating/vantite_excavator", "fabricating/grapple_launcher",
				"vantite_blade",
				"fabricating/frontier_suit_helmet", "fabricating/frontier_suit_chest",
				"fabricating/frontier_suit_legs", "fabricating/frontier_suit_boots",
				"fabricating/rail_rifle")) {
				if (map.byKey(ResourceKey.create(Registries.RECIPE, Allanex.id(id))) == null) {
					Allanex.LOG.info("[TEST m7] missing recipe {}", id);
					return false;
				}
			}
			return t.level.getServer().getAdvancements().get(Allanex.id("equipment/swing_line")) != null
				&& t.level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).get(AllanexDamage.RAIL).isPresent();
		}, () -> "8 recipes, 1 advancement, 1 damage type");
	}

	/**
	 * The small vein is 2 x 3 x 2 = 12 blocks, so 12 x 400 = 4,800 FE; the big one is 4 x 5 x 4 =
	 * 80 blocks, capped at 64, so 64 x 400 = 25,600 FE.
	 */
	private static void vein(TestM7.Run r) {
		SelfTest t = r.t();
		t.then(x -> {
			// A 12-block iron vein at x 2..3, y 0..2, z 182..183 (deepslate ore
			// on the top layer), a coal ore and a stone neighbour, and an
			// 80-block vein filling x 8..11, y 0..4, z 182..185.
			List<BlockPos> small = new ArrayList<>();
			for (int dx = 0; dx < 2; dx++) {
				for (int y = 0; y < 3; y++) {
					for (int dz = 0; dz < 2; dz++) {
						BlockPos p = r.at(2 + dx, y, 182 + dz);
						small.add(p);
						TestM1.place(x, p, (y == 2 ? Blocks.DEEPSLATE_IRON_ORE : Blocks.IRON_ORE).defaultBlockState());
					}
				}
			}
			BlockPos coal = r.at(4, 0, 182);
			// Coal touches the vein at x 3, y 0 and stone touches it at x 3, y 1, so both sit next
			// to the mined blocks and must stay.
			BlockPos stone = r.at(4, 1, 183);
			TestM1.place(x, coal, Blocks.COAL_ORE.defaultBlockState());
			TestM1.place(x, stone, Blocks.STONE.defaultBlockState());
			TestM7.box(r, 8, 0, 182, 11, 4, 185, Blocks.IRON_ORE.defaultBlockState());
			List<BlockPos> big = new ArrayList<>();
			// betweenClosed gives one reused mutable position, so each is copied with immutable
			// before it is stored.
			for (BlockPos p : BlockPos.betweenClosed(r.at(8, 0, 182), r.at(11, 4, 185))) {
				big.add(p.immutable());
			}
			FakePlayer f = fresh(x);
			ItemStack tool = charged(AllanexItems.VANTITE_EXCAVATOR.get(), 2_000_000);
			tool.set(AllanexComponents.TOOL_MODE.get(), ToolMode.VEIN);
			f.setItemInHand(InteractionHand.MAIN_HAND, tool);
			// Breaking one corner block has to take the rest of the vein with it.
			f.gameMode.destroyBlock(small.get(0));
			int used = 2_000_000 - PoweredItem.energy(f.getMainHandItem());
			// Counts blocks that are still solid; zero means every block of the vein broke.
			long left = small.stream().filter(p -> !x.level.getBlockState(p).isAir()).count();
			boolean kept = x.level.getBlockState(coal).is(Blocks.COAL_ORE) && x.level.getBlockState(stone).is(Blocks.STONE);
			x.report("07#12 vein mode breaks the whole 12-block iron vein (stone and deepslate ore), not the coal or stone, 400 FE each",
				left == 0 && kept && used == 4_800,
				"left " + left + ", coal and stone kept " + kept + ", used " + used + " FE");
			int before = PoweredItem.energy(f.getMainHandItem());
			f.gameMode.destroyBlock(big.get(0));
			int usedBig = before - PoweredItem.energy(f.getMainHandItem());
			long broken = big.stream().filter(p -> x.level.getBlockState(p).isAir()).count();
			x.report("07#12 an 80-block iron vein breaks at most 64 blocks, 400 FE each",
				broken == 64 && usedBig == 25_600,
				broken + " broken, " + usedBig + " FE");
			// One box from x 2 to 11 clears both veins and the two neighbours.
			TestM7.box(r, 2, 0, 182, 11, 4, 185, Blocks.AIR.defaultBlockState());
			TestM1.killItems(x, r.at(6, 2, 184), 10.0);
		});
	}

	/**
	 * Returns null when the launcher has no hook out; the steps below read null as detached.
	 */
	private static dev.allanex.equipment.GrappleHookEntity hook(SelfTest t) {
		return GrappleLauncherItem.hook(t.level, gear(t));
	}

	private static void grapple(TestM7.Run r) {
		SelfTest t = r.t();
		// Lambdas cannot assign captured locals, so later steps share figures through these
		// arrays: fe holds sampled pull FE, sampled step count and FE at the start of the hang;
		// health holds health before the release drop and before the control drop.
		List<Double> steps = new ArrayList<>();
		int[] fe = new int[3];
		long[] released = new long[1];
		double[] hang = new double[1];
		float[] health = new float[2];
		// The player starts on a 12-block pillar at z 181, facing the wall at z 222, so the line
		// is 41 blocks along +z.
		t.then(x -> {
			// A pillar to start from, 12 blocks up.
			TestM7.box(r, 20, 0, 181, 20, 11, 181, Blocks.STONE.defaultBlockState());
			// The wall about 40 blocks ahead along +z.
			TestM7.box(r, 17, 0, 222, 23, 20, 222, Blocks.STONE.defaultBlockState());
			FakePlayer f = fresh(x);
			place(f, r.at(20, 12, 181), true);
			f.setPermanentlyInvulnerable(false);
			// The fake player has no real client; mark it as loaded.
			f.connection.markClientLoaded();
			f.setHealth(f.getMaxHealth());
			f.setItemInHand(InteractionHand.MAIN_HAND, charged(AllanexItems.GRAPPLE_LAUNCHER.get(), 1_000_000));
			// Fire through Item.use directly; the use ticks are driven below.
			InteractionResult res = f.getMainHandItem().getItem().use(x.level, f, InteractionHand.MAIN_HAND);
			int used = 1_000_000 - PoweredItem.energy(f.getMainHandItem());
			x.report("07#13 firing the grapple launcher costs 2,000 FE and launches a hook",
				res.consumesAction() && used == 2_000 && hook(x) != null && f.isUsingItem(),
				res + ", " + used + " FE");
		});
		// Each waiting tick drives one use tick, which moves the hook.
		t.waitUntil("07#13 the hook attaches to the wall 40 blocks away", 40,
			() -> hook(t) != null && hook(t).attached(), x -> useTick(gear(x)));
		t.check("07#13 the line is at least 40 blocks long at attach", () -> hook(t).attachLength() >= 40.0,
			() -> "length " + hook(t).attachLength());
		t.waitUntil("07#13 the pull brings the player to the wall", 80,
			() -> hook(t) != null && GrappleHookEntity.center(gear(t)).distanceTo(hook(t).position()) <= 2.0,
			x -> {
				FakePlayer f = gear(x);
				// Only steps that start more than 2.4 from the hook are sampled,
				// so the final partial step is left out.
				double far = GrappleHookEntity.center(f).distanceTo(hook(x).position());
				Vec3 before = f.position();
				int e0 = PoweredItem.energy(f.getMainHandItem());
				// useTick runs before airMove so that the velocity the pull sets is the one the
				// move uses.
				useTick(f);
				airMove(f);
				if (far > 2.4) {
					steps.add(f.position().distanceTo(before));
					fe[0] += e0 - PoweredItem.energy(f.getMainHandItem());
					fe[1]++;
				}
			});
		// Every sampled step must be 1.2 blocks, and the FE must scale with the count; for
		// example, 30 sampled steps must cost 600 FE.
		t.check("07#13 the pull moves 1.2 blocks per tick for 20 FE per tick",
			() -> !steps.isEmpty() && steps.stream().allMatch(d -> Math.abs(d - 1.2) < 0.01)
				&& fe[0] == 20 * fe[1],
			() -> String.format(Locale.ROOT, "%d steps, min %.3f, max %.3f, %d FE", steps.size(),
				steps.stream().mapToDouble(d -> d).min().orElse(0.0),
				steps.stream().mapToDouble(d -> d).max().orElse(0.0), fe[0]));
		// Hold use for one more tick at the hook.
		t.then(x -> useTick(gear(x)));
		t.check("07#13 the full pull of a 40+ block line fires grapple_40 (equipment/swing_line) on the tick use is held at the hook",
			() -> hook(t).fullPull(), () -> "full pull recorded " + hook(t).fullPull());
		// Hang: holding sneak keeps the player in place for 5 FE per tick.
		t.then(x -> {
			FakePlayer f = gear(x);
			// The FE snapshot is taken after sneak is set and before the 20 hang ticks, so 20 x 5
			// = 100 FE is expected.
			f.setShiftKeyDown(true);
			fe[2] = PoweredItem.energy(f.getMainHandItem());
		});
		t.repeat(20, x -> {
			FakePlayer f = gear(x);
			Vec3 before = f.position();
			useTick(f);
			airMove(f);
			// Keeps the largest movement in any single tick; it must stay under 0.001.
			hang[0] = Math.max(hang[0], f.position().distanceTo(before));
		});
		t.check("07#13 sneaking hangs in place for 5 FE per tick",
			() -> hang[0] < 1.0e-3 && fe[2] - PoweredItem.energy(gear(t).getMainHandItem()) == 100,
			() -> String.format(Locale.ROOT, "max drift %.4f, %d FE in 20 ticks", hang[0],
				fe[2] - PoweredItem.energy(gear(t).getMainHandItem())));
		t.then(x -> {
			FakePlayer f = gear(x);
			f.setShiftKeyDown(false);
			// The health and game time are recorded before the release, so the drop can be judged
			// against both.
			health[0] = f.getHealth();
			released[0] = x.level.getGameTime();
			f.releaseUsingItem();
			x.report("07#13 releasing detaches the hook", hook(x) == null && !f.isUsingItem(),
				"using " + f.isUsingItem());
		});
		t.waitUntil("07#13 after the release the player drops to the floor", 60,
			() -> gear(t).onGround(), x -> airMove(gear(x)));
		t.check("07#13 the drop within 40 ticks of the release does no fall damage",
			() -> t.level.getGameTime() - released[0] <= 40 && gear(t).getHealth() == health[0],
			() -> (t.level.getGameTime() - released[0]) + " ticks, health " + health[0] + " -> " + gear(t).getHealth());
		// Wait until the 40 ticks after the release have passed.
		t.waitUntil("07#13 the 40-tick protection runs out", 60, () -> t.level.getGameTime() > released[0] + 40,
			x -> {
			});
		// Control: the same drop after the protection ran out must land and
		// do fall damage.
		t.then(x -> {
			// The hand is emptied so no launcher takes part, and the player is set at the pillar's
			// height of 12 beside the wall, in the air, to repeat the drop without protection.
			FakePlayer f = gear(x);
			f.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			place(f, r.at(20, 12, 221), false);
			health[1] = f.getHealth();
		});
		// The same hand-driven fall as the protected drop; the only difference is the time since
		// release.
		t.waitUntil("07#13 control: the same drop later lands", 60, () -> gear(t).onGround(), x -> airMove(gear(x)));
		t.check("07#13 control: the same drop after the protection does fall damage",
			() -> gear(t).getHealth() < health[1], () -> "health " + health[1] + " -> " + gear(t).getHealth());
		t.then(x -> {
			// Restores the player's health and permanent invulnerability and removes the pillar
			// and the wall.
			FakePlayer f = gear(x);
			f.setHealth(f.getMaxHealth());
			f.setPermanentlyInvulnerable(true);
			TestM7.box(r, 20, 0, 181, 20, 11, 181, Blocks.AIR.defaultBlockState());
			TestM7.box(r, 17, 0, 222, 23, 20, 222, Blocks.AIR.defaultBlockState());
		});
	}

	private static void blade(TestM7.Run r) {
		SelfTest t = r.t();
		t.then(x -> {
			// The player stands at z 184, skeleton a stands 8 blocks ahead on the dash line, and
			// skeleton b stands off to the side at x 36.
			FakePlayer f = fresh(x);
			place(f, r.at(30, 0, 184), true);
			Skeleton a = mob(x, EntityTypes.SKELETON, r.at(30, 0, 192), 20.0);
			Skeleton b = mob(x, EntityTypes.SKELETON, r.at(36, 0, 192), 20.0);
			ItemStack blade = new ItemStack(AllanexItems.VANTITE_BLADE.get());
			f.setItemInHand(InteractionHand.MAIN_HAND, blade);
			InteractionResult res = blade.getItem().use(x.level, f, InteractionHand.MAIN_HAND);
			Vec3 start = f.position();
			// The fake player does not tick, so the dash is driven by three direct step calls,
			// which must add up to 6 blocks along +z.
			for (int i = 0; i < 3; i++) {
				DashBladeItem.step(f);
			}
			Vec3 moved = f.position().subtract(start);
			// Read after the dash but before any hit, so it counts only the dash's wear.
			int dashWear = f.getMainHandItem().getDamageValue();
			// Health lost per hit; the difference between the two hits is the
			// dash bonus.
			float ha = a.getHealth();
			// Both skeletons start at 20 health, so the gap between the two losses isolates the
			// bonus: for example, losses of 11 and 7 give 4.
			f.attack(a);
			float da = ha - a.getHealth();
			float hb = b.getHealth();
			f.attack(b);
			float db = hb - b.getHealth();
			x.report("07#14 the dash moves 6 blocks forward and costs 12 durability",
				res.consumesAction() && Math.abs(moved.z - 6.0) < 1e-6 && moved.horizontalDistance() - moved.z < 1e-6
					&& dashWear == 12,
				String.format(Locale.ROOT, "%s, moved %s, durability used by the dash %d", res, moved, dashWear));
			x.report("07#14 the first hit on a skeleton after the dash deals +4 damage, the next hit does not",
				Math.abs(da - db - 4.0f) < 0.01f,
				String.format(Locale.ROOT, "first %.2f, second %.2f", da, db));
			// A second use during the cooldown must fail; the cooldown ends
			// after exactly 80 ticks.
			InteractionResult again = blade.getItem().use(x.level, f, InteractionHand.MAIN_HAND);
			// 79 ticks must leave the cooldown running and the 80th must end it, which pins the
			// length to exactly 80.
			for (int i = 0; i < 79; i++) {
				f.getCooldowns().tick();
			}
			boolean still = f.getCooldowns().isOnCooldown(f.getMainHandItem());
			f.getCooldowns().tick();
			boolean free = !f.getCooldowns().isOnCooldown(f.getMainHandItem());
			x.report("07#14 the dash has an 80-tick (4 s) cooldown",
				!again.consumesAction() && still && free,
				again + ", at 79 ticks " + still + ", free at 80 " + free);
			a.discard();
			b.discard();
		});
	}

	/**
	 * Same order as ARMOR, so piece i goes into ARMOR[i].
	 */
	private static ItemStack[] frontier() {
		return new ItemStack[]{
			charged(AllanexItems.FRONTIER_SUIT_HELMET.get(), 2_000_000),
			charged(AllanexItems.FRONTIER_SUIT_CHEST.get(), 2_000_000),
			charged(AllanexItems.FRONTIER_SUIT_LEGS.get(), 2_000_000),
			charged(AllanexItems.FRONTIER_SUIT_BOOTS.get(), 2_000_000)
		};
	}

	/**
	 * Adds up the energy of all four armor slots, so one figure covers jet, night vision and wind
	 * resistance use together.
	 */
	private static long suitEnergy(LivingEntity le) {
		long n = 0;
		for (EquipmentSlot s : ARMOR) {
			n += PoweredItem.energy(le.getItemBySlot(s));
		}
		return n;
	}

	/** inventoryTick for every armor slot. */
	private static void suitTick(Level level, LivingEntity le) {
		for (EquipmentSlot s : ARMOR) {
			le.getItemBySlot(s).inventoryTick(level, le, s);
		}
	}

	private static void suit(TestM7.Run r) {
		SelfTest t = r.t();
		double[] lift = new double[3]; // start y, rise, peak vy
		long[] fe = new long[1];
		t.then(x -> {
			// Open air: flight and wind resistance must not be offset by landing.
			FakePlayer f = fresh(x);
			// The player starts in the air, two blocks up, so that no landing takes away height or
			// energy during the flight.
			place(f, r.at(30, 2, 205), false);
			ItemStack[] pieces = frontier();
			for (int i = 0; i < ARMOR.length; i++) {
				f.setItemSlot(ARMOR[i], pieces[i]);
			}
			// Only the jump flag is set.
			f.setLastClientInput(new Input(false, false, false, false, true, false, false));
			fe[0] = suitEnergy(f);
			lift[0] = f.getY();
		});
		t.repeat(20, x -> {
			FakePlayer f = gear(x);
			// The suit tick runs before the move, so the peak vertical speed is read after the jet
			// acts and before drag.
			suitTick(x.level, f);
			lift[2] = Math.max(lift[2], f.getDeltaMovement().y);
			airMove(f);
		});
		t.then(x -> {
			FakePlayer f = gear(x);
			lift[1] = f.getY() - lift[0];
			// 20 x (80 + 10 + 2) = 1,840 FE is expected.
			long used = fe[0] - suitEnergy(f);
			MobEffectInstance nv = f.getEffect(MobEffects.NIGHT_VISION);
			x.report("07#15 the frontier helmet gives night vision",
				nv != null && nv.isAmbient() && nv.getDuration() > 200, "effect " + nv);
			x.report("07#15 holding jump in the air flies up (+0.10 per tick, at most 0.5 blocks/tick)",
				lift[1] > 3.0 && lift[2] <= 0.500_000_001,
				String.format(Locale.ROOT, "rose %.2f blocks, peak %.3f blocks/tick", lift[1], lift[2]));
			// Per tick: jet 80, night vision 10, wind resistance 2; over 20 ticks.
			x.report("07#15 suit FE over 20 ticks: jet 80, night vision 10, wind resistance 2 per tick",
				used == 20 * (80 + 10 + 2), used + " FE");
			// Runs fresh again so clear removes the suit and its effects before the next step.
			fresh(x);
		});
		t.then(x -> {
			// Two zombies either side of a blast; only one wears the suit.
			Zombie plain = mob(x, EntityTypes.ZOMBIE, r.at(26, 0, 214), 20.0);
			// The two zombies stand 4 blocks either side of the blast along x, so without the suit
			// their pushes would match.
			Zombie suited = mob(x, EntityTypes.ZOMBIE, r.at(34, 0, 214), 20.0);
			// Invulnerability keeps the blast from killing either zombie, so their speed can still
			// be read after it.
			plain.setPermanentlyInvulnerable(true);
			suited.setPermanentlyInvulnerable(true);
			ItemStack[] pieces = frontier();
			for (int i = 0; i < ARMOR.length; i++) {
				suited.setItemSlot(ARMOR[i], pieces[i]);
			}
			// One suit tick is run before the blast, for the worn pieces.
			suitTick(x.level, suited);
			plain.setDeltaMovement(Vec3.ZERO);
			suited.setDeltaMovement(Vec3.ZERO);
			Vec3 centre = Vec3.atBottomCenterOf(r.at(30, 0, 214)).add(0.0, 1.0, 0.0);
			// A power 3 blast with interaction NONE leaves the blocks in place.
			x.level.explode(null, centre.x, centre.y, centre.z, 3.0f, Level.ExplosionInteraction.NONE);
			double vp = plain.getDeltaMovement().horizontalDistance();
			double vs = suited.getDeltaMovement().horizontalDistance();
			// The ratio must be about one half; for example, 0.80 for the plain zombie needs
			// between 0.36 and 0.44 for the suited one.
			x.report("07#15 a creeper-strength blast pushes the suited mob half as far (+0.5 explosion knockback resistance)",
				vp > 0.05 && vs / vp >= 0.45 && vs / vp <= 0.55,
				String.format(Locale.ROOT, "plain %.3f, suited %.3f", vp, vs));
			plain.discard();
			suited.discard();
		});
	}

	private static void rail(TestM7.Run r) {
		SelfTest t = r.t();
		t.then(x -> {
			// The stone wall at z 218 stands behind the last zombie, at z 213.
			TestM7.box(r, 2, 0, 218, 6, 3, 218, Blocks.STONE.defaultBlockState());
			FakePlayer f = fresh(x);
			place(f, r.at(4, 0, 200), true);
			List<Zombie> zs = new ArrayList<>();
			for (int k = 0; k < 6; k++) {
				// Six adult zombies in a row along +z, two blocks apart.
				Zombie z = mob(x, EntityTypes.ZOMBIE, r.at(4, 0, 203 + 2 * k), 100.0);
				z.setBaby(false);
				zs.add(z);
			}
			ItemStack rifle = charged(AllanexItems.RAIL_RIFLE.get(), 3_000_000);
			f.setItemInHand(InteractionHand.MAIN_HAND, rifle);
			// Release after 30 ticks of charging.
			boolean shot = rifle.getItem().releaseUsing(rifle, x.level, f, rifle.getItem().getUseDuration(rifle, f) - 30);
			// Damage taken per zombie.
			float[] d = new float[zs.size()];
			for (int k = 0; k < zs.size(); k++) {
				// Damage is read as 100 minus the remaining health, and it is 0 for a zombie that
				// was not hit.
				d[k] = 100.0f - zs.get(k).getHealth();
			}
			boolean five = true;
			for (int k = 0; k < 5; k++) {
				// 24 damage, 23.6 through a zombie's 2 armor.
				five &= d[k] >= 23.5f && d[k] <= 24.0f;
			}
			int used = 3_000_000 - PoweredItem.energy(f.getMainHandItem());
			// The sixth zombie must take nothing, the shot must cost exactly 20,000 FE and the
			// rifle must go on cooldown.
			x.report("07#16 a full charge hits the first 5 zombies for 24 (armor 2: 23.6), not the sixth, and uses 20,000 FE",
				shot && five && d[5] == 0.0f && used == 20_000
					&& f.getCooldowns().isOnCooldown(f.getMainHandItem()),
				Arrays.toString(d) + ", " + used + " FE");
			zs.forEach(Zombie::discard);
			TestM7.box(r, 2, 0, 218, 6, 3, 218, Blocks.AIR.defaultBlockState());
		});
	}
}
