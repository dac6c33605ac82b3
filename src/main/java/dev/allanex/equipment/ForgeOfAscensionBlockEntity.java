package dev.allanex.equipment;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;
import com.klikli_dev.magicparticleslib.premade.particle.electricarc.ElectricArcParticleOptions;
import com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridMember;
import dev.allanex.energy.GridNetwork;
import dev.allanex.integration.AnthologyBridge;
import dev.allanex.network.AscensionPosePayload;
import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.AllanexRecipes;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.EventTrigger;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The Forge of Ascension: a player standing on the pad has their worn armor refitted piece by
 * piece over {@link #TOTAL_TICKS} ticks - boots, legs, chest, helmet.
 *
 * <p>Each stroke matches an {@code ascension_fitting} recipe by its {@code step} (2 boots / 3 legs /
 * 4 chest / 5 helmet) and by the piece the player wears in that slot. Its energy is drawn from the
 * grid evenly over the stroke; a grid shortfall or a missing ingredient aborts the fitting, and
 * pieces already fitted stay fitted.</p>
 *
 * <p>Leaving the pad or logging out mid-stroke aborts the fitting and hands the piece in progress
 * back to the player, or drops it on the pad.</p>
 */
public class ForgeOfAscensionBlockEntity extends AllanexBlockEntity
		implements Ticking, GeoBlockEntity, MenuProvider, GridMember, JadeInfo {

	public static final int SLOTS = 27;

	/** One full fitting is thirty seconds. */
	public static final int TOTAL_TICKS = 600;

	/** The tick the scan begins. */
	public static final int SCAN_AT = 20;

	/** The tick the seal begins. */
	public static final int SEAL_AT = 520;

	/** One stroke, with its fixture animation and shake. */
	public record Step(int number, EquipmentSlot slot, int start, int end, String trigger,
			float shake, int shakeTicks, double height) {

		/** Ten ticks before the stroke ends: the moment the finished piece lands on the player. */
		public int equipTick() {
			// The stroke ends at 160, 280, 420 and 520, so the pieces land at ticks 150, 270, 410
			// and 510.
			return end - 10;
		}
	}

	/** Order is the UI contract: the ordinal travels to the client through {@link #data}. */
	public enum Status { IDLE, FITTING, DONE, ABORTED }

	/** The four strokes in order: boots, legs, chest, helmet. */
	public static final List<Step> STEPS = List.of(
			new Step(2, EquipmentSlot.FEET, 60, 160, "fit_boots", 0.30F, 10, 0.12),
			new Step(3, EquipmentSlot.LEGS, 160, 280, "fit_legs", 0.40F, 10, 0.56),
			new Step(4, EquipmentSlot.CHEST, 280, 420, "fit_chest", 0.60F, 20, 1.13),
			new Step(5, EquipmentSlot.HEAD, 420, 520, "fit_helmet", 0.40F, 10, 1.69));

	/** Triggerable animations of the arms controller. */
	private static final List<String> TRIGGERS = List.of(
			"wake", "scan", "fit_boots", "fit_legs", "fit_chest", "fit_helmet", "seal", "retract");

	private static final int GLOW = 0xFF7FFFF0;
	private static final int ARC = 0xFFF5D76E;

	/** Id of the attribute modifiers that freeze movement and jumping during a fitting. */
	private static final Identifier LOCK = Allanex.id("forge_lock");

	/** Players currently pinned by a fitting. */
	private static final Set<UUID> LOCKED = Collections.newSetFromMap(new HashMap<>());

	/** Players in a fitting, mapped to the forge running it; read by the logout hook below. */
	private static final Map<UUID, GlobalPos> FITTING = new HashMap<>();

	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.forge_of_ascension.idle");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private final MachineInventory inv = new MachineInventory(SLOTS, 0, s -> true, this::setChanged);
	/** The grid port; it holds nothing, the fitting draws from the grid's sources directly. */
	private final EnergyBuffer port = new EnergyBuffer(0, 0, 0, this::setChanged);

	private Status status = Status.IDLE;
	private int tick;
	private @Nullable UUID fitter;
	private @Nullable ServerPlayer fitterRef;
	/** The recipe of the stroke in progress; cleared on the stroke's last tick. */
	private @Nullable Identifier recipe;
	/** The worn piece leaves the body the moment its recipe is accepted; here until it fits. */
	private ItemStack held = ItemStack.EMPTY;
	private int fitted;
	private long drawn;
	/** FE debited this tick. */
	private int lastDraw;
	/** Whole-grid FE, surveyed once a second. */
	private long gridCache;

	private final ContainerData data = new ContainerData() {
		@Override
		public int get(int i) {
			return switch (i) {
				case 0 -> tick;
				case 1 -> TOTAL_TICKS;
				case 2 -> fitted;
				case 3 -> lastDraw;
				case 4 -> status.ordinal();
				// Index 5 is the grid total in thousands of FE, clamped to fit an int.
				default -> (int) Math.min(Integer.MAX_VALUE, gridCache / 1000L);
			};
		}

		@Override
		public void set(int i, int v) {
		}

		@Override
		public int getCount() {
			// This count must match the indices the switch answers, 0 to 5.
			return 6;
		}
	};

	public ForgeOfAscensionBlockEntity(BlockPos pos, BlockState state) {
		super(AllanexBlockEntities.FORGE_OF_ASCENSION.get(), pos, state);
	}

	/**
	 * Aborts a fitting when its wearer logs out.
	 */
	public static void register() {
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
			GlobalPos at = FITTING.get(event.getEntity().getUUID());
			if (at == null) {
				return;
			}
			if (event.getEntity() instanceof ServerPlayer player
					&& player.level().getServer().getLevel(at.dimension()) instanceof ServerLevel level
					&& level.getBlockEntity(at.pos()) instanceof ForgeOfAscensionBlockEntity forge) {
				forge.abort(level, player, "logout");
			}
		});
	}

	/** True while the player is pinned inside a fitting. */
	public static boolean locked(Player player) {
		return LOCKED.contains(player.getUUID());
	}

	public MachineInventory inventory() {
		return inv;
	}

	public Status status() {
		return status;
	}

	public int tick() {
		return tick;
	}

	public int fitted() {
		return fitted;
	}

	public long drawn() {
		return drawn;
	}

	/** The stroke being drawn this tick, if any. */
	public @Nullable Step currentStep() {
		if (status != Status.FITTING) {
			return null;
		}
		for (Step s : STEPS) {
			if (tick >= s.start() && tick < s.end()) {
				return s;
			}
		}
		return null;
	}

	/** "Fitting helmet" / "Sealing" - the lang key of the phase this tick falls in. */
	public static String phaseKey(int tick) {
		// Ticks 60 to 519 are all covered by strokes, so the final return only covers 20 to 59.
		if (tick < SCAN_AT) {
			return "jade.allanex.forge.step.lock";
		}
		if (tick >= SEAL_AT) {
			return "jade.allanex.forge.step.seal";
		}
		for (Step s : STEPS) {
			if (tick >= s.start() && tick < s.end()) {
				return "jade.allanex.forge.step." + s.number();
			}
		}
		return "jade.allanex.forge.step.scan";
	}

	/** Centre of the pad, one block above the forge's base. */
	public Vec3 pad() {
		return Vec3.atBottomCenterOf(worldPosition).add(0, 1.0, 0);
	}

	public boolean onPad(Player player) {
		Vec3 p = player.position();
		Vec3 c = pad();
		return Math.hypot(p.x - c.x, p.z - c.z) <= 0.6 && Math.abs(p.y - c.y) <= 0.6;
	}

	/**
	 * Starts a fitting on this player.
	 *
	 * @return a rejection message for the player, or {@code null} once the fitting is running
	 */
	public @Nullable Component start(ServerPlayer player) {
		// Only the formed centre block runs fittings.
		if (!(level instanceof ServerLevel level) || !isCenter()) {
			return Component.translatable("message.allanex.forge.not_formed");
		}
		// A player can be in only one fitting at a time across all forges, and a forge runs only
		// one fitting.
		if (status == Status.FITTING || FITTING.containsKey(player.getUUID())) {
			return Component.translatable("message.allanex.forge.busy");
		}
		if (!onPad(player)) {
			return Component.translatable("message.allanex.forge.pad");
		}
		/* Refuse before staging anything if no piece matches what the player wears. */
		if (STEPS.stream().noneMatch(s -> recipe(level, s, player) != null)) {
			return Component.translatable("message.allanex.forge.nothing");
		}
		/* And if the grid does not hold the configured total. */
		long grid = gridFe(networks(level));
		int need = AllanexConfig.FORGE_FE_TOTAL.get();
		if (grid < need) {
			return Component.translatable("message.allanex.forge.grid", need, grid);
		}

		status = Status.FITTING;
		tick = 0;
		fitted = 0;
		drawn = 0;
		lastDraw = 0;
		recipe = null;
		held = ItemStack.EMPTY;
		fitter = player.getUUID();
		fitterRef = player;
		// The dimension is stored with the position so the logout hook can find the forge from any
		// level.
		FITTING.put(fitter, GlobalPos.of(level.dimension(), worldPosition));
		lock(player);
		Allanex.LOG.info("[forge] fitting of {} started at {}", player.getScoreboardName(),
				worldPosition.toShortString());
		syncNow();
		return null;
	}

	/** The fitting recipe for this stroke and this worn piece, with its ingredients on hand. */
	private @Nullable RecipeHolder<AscensionFittingRecipe> recipe(ServerLevel level, Step s, Player player) {
		for (RecipeHolder<AscensionFittingRecipe> holder : level.recipeAccess().recipeMap()
				.byType(AllanexRecipes.ASCENSION_FITTING.get())) {
			AscensionFittingRecipe r = holder.value();
			if (r.step() == s.number() && r.piece() == s.slot()
					&& player.getItemBySlot(s.slot()).is(r.worn()) && r.available(inv)) {
				return holder;
			}
		}
		return null;
	}

	private @Nullable AscensionFittingRecipe byId(ServerLevel level, Identifier id) {
		RecipeHolder<?> holder = level.recipeAccess().recipeMap()
				.byKey(ResourceKey.create(Registries.RECIPE, id));
		return holder != null && holder.value() instanceof AscensionFittingRecipe r ? r : null;
	}

	/** The wearer, only while they are connected, in this level and alive. */
	private @Nullable ServerPlayer player(ServerLevel level) {
		if (fitter == null) {
			return null;
		}
		// The cached reference is used while its UUID matches. After a load it is null, and the
		// player is looked up by UUID.
		ServerPlayer p = fitterRef != null && fitterRef.getUUID().equals(fitter)
				? fitterRef : level.getServer().getPlayerList().getPlayer(fitter);
		// Being in another level counts as gone, so the tick aborts with "left".
		return p == null || p.isRemoved() || p.hasDisconnected() || p.level() != level
				|| p.isDeadOrDying() ? null : p;
	}

	@Override
	public void serverTick() {
		ServerLevel level = serverLevel();
		// This is surveyed every second even while idle, so the menu shows the grid before a
		// fitting starts.
		if (level.getGameTime() % 20 == 0) {
			gridCache = gridFe(networks(level));
		}
		if (status != Status.FITTING) {
			return;
		}
		ServerPlayer p = player(level);
		// Leaving is judged more loosely than starting. onPad needs about 0.6 blocks, but only
		// drifting more than 1.5 blocks from the pad centre aborts. A null player aborts as well,
		// and the held piece is then dropped on the pad.
		if (p == null || p.position().distanceToSqr(pad()) > 1.5 * 1.5) {
			abort(level, p, "left");
			return;
		}
		hold(p);
		// False means abort already ran this tick. The tick is not advanced, and the status is no
		// longer FITTING.
		if (!events(level, p)) {
			return;
		}
		// The beats see ticks 0 to 599. Once tick reaches 600 the fitting finishes instead of
		// running a beat.
		tick++;
		if (tick >= TOTAL_TICKS) {
			finish(level, p);
		} else {
			syncThrottled(10);
		}
	}

	/**
	 * The timed beats of the fitting - arms, sparks, sounds, the pieces on. Everything is
	 * server-side and tick-exact; the client only plays what is broadcast.
	 */
	private boolean events(ServerLevel level, ServerPlayer p) {
		Vec3 base = Vec3.atBottomCenterOf(worldPosition);

		if (tick == 0) {
			triggerAnim("arms", "wake");
			pose(p, AscensionPosePayload.FIT, true);
			level.playSound(null, worldPosition, AllanexSounds.of("forge.fit"), SoundSource.BLOCKS, 1, 1);
		} else if (tick == SCAN_AT) {
			triggerAnim("arms", "scan");
		}

		/* The scan: a ring of glow moving down the length of the body. */
		if (tick >= SCAN_AT && tick < STEPS.getFirst().start() && tick % 4 == 0) {
			GlowParticleOptions glow = GlowParticleOptions.of(GLOW).size(0.12F).age(12);
			// The ring falls from the top of the hitbox at tick 20. At tick 56, the last multiple
			// of 4 before 60, it reaches 0.1 of the height. That makes ten rings in all.
			double y = p.getY() + p.getBbHeight() * (1.0 - (tick - SCAN_AT) / 40.0);
			for (int i = 0; i < 8; i++) {
				double a = Math.PI * 2 * i / 8.0;
				level.sendParticles(glow, p.getX() + Math.cos(a) * 0.45, y, p.getZ() + Math.sin(a) * 0.45,
						1, 0, 0, 0, 0);
			}
		}

		Step s = currentStep();
		// This is reset every tick, so workDraw and the menu show 0 outside strokes and on skipped
		// strokes.
		lastDraw = 0;
		if (s != null && !step(level, p, s, base)) {
			return false;
		}

		// SEAL_AT falls after the helmet stroke ends, so no stroke runs on it.
		if (tick == SEAL_AT) {
			triggerAnim("arms", "seal");
			pose(p, AscensionPosePayload.RISE, true);
			/* The seal: one large burst of glow around the player. */
			level.sendParticles(GlowParticleOptions.of(GLOW).size(0.25F).age(30),
					p.getX(), p.getY() + 1, p.getZ(), 60, 0.6, 1.0, 0.6, 0.05);
			level.playSound(null, worldPosition, AllanexSounds.of("forge.seal"), SoundSource.BLOCKS, 1, 1);
		}
		return true;
	}

	/** One tick of a stroke: its visuals always, its fitting when an ingredient is on hand. */
	private boolean step(ServerLevel level, ServerPlayer p, Step s, Vec3 base) {
		if (tick == s.start()) {
			/* The worn piece leaves the body when the stroke begins; an abort hands it back. */
			RecipeHolder<AscensionFittingRecipe> h = recipe(level, s, p);
			// This is set even when no recipe matches, so an id left from a previous stroke cannot
			// carry over.
			recipe = h == null ? null : h.id().identifier();
			if (h != null) {
				// The piece is copied before the slot is emptied. From here until it fits, it
				// exists only in held.
				held = p.getItemBySlot(s.slot()).copy();
				p.setItemSlot(s.slot(), ItemStack.EMPTY);
				triggerAnim("arms", s.trigger());
				setChanged();
			}
		}
		// With no accepted recipe the stroke is skipped entirely: no draw, no sound and no sparks.
		// Those ticks only pass the time.
		if (recipe == null) {
			return true;
		}
		// The id is looked up again every tick. If the recipe is gone, for example after a reload,
		// the fitting aborts rather than continuing on a stale copy.
		AscensionFittingRecipe r = byId(level, recipe);
		if (r == null) {
			abort(level, p, "recipe");
			return false;
		}

		/* FE drawn evenly across the stroke: integer shares that carry the remainder, so they
		 * sum exactly to the recipe's energy. */
		long n = s.end() - s.start();
		long i = tick - s.start();
		// Each share is the cumulative total at the end of this tick minus the total at its start,
		// so the shares add up to exactly r.energy(). For example, 250 FE over the 100-tick boots
		// stroke gives 2, 3, 2, 3 and so on, which sums to 250. Keep the multiply before the
		// divide; dividing first would drop the remainder.
		long fe = r.energy() * (i + 1) / n - r.energy() * i / n;
		if (!draw(networks(level), fe)) {
			abort(level, p, "power");
			return false;
		}
		drawn += fe;
		lastDraw = (int) Math.min(Integer.MAX_VALUE, fe);

		if (tick % 20 == 0) {
			level.playSound(null, worldPosition, AllanexSounds.of("forge.fit"), SoundSource.BLOCKS, 1, 1);
		}
		if (tick % 4 == 0) {
			sparks(level, base, s.height());
		}

		// By this tick the stroke's energy up to here has already been drawn. If consume fails,
		// that energy stays spent, and abort hands the held piece back.
		if (tick == s.equipTick()) {
			/* Consume last: a missing ingredient ends the fitting here, leaving the piece unworn
			 * but not lost. */
			if (!r.consume(inv)) {
				abort(level, p, "inputs");
				return false;
			}
			ItemStack out = new ItemStack(r.result());
			/* Whatever energy the worn piece still carried goes into the result, capped by the
			 * result's own capacity. */
			int carry = Math.min(PoweredItem.energy(held), AegisTether.capacity(out));
			out.set(AllanexComponents.ENERGY.get(), carry);
			ItemStack worn = p.getItemBySlot(s.slot()).copy();
			if (!worn.isEmpty() && !p.getInventory().add(worn)) {
				Vec3 at = pad();
				Containers.dropItemStack(level, at.x, at.y, at.z, worn);
			}
			p.setItemSlot(s.slot(), out);
			held = ItemStack.EMPTY;
			fitted++;
			AnthologyBridge.shake(level, base.add(0, 1, 0), s.shake(), s.shakeTicks(), 16);
			/* The piece snaps on: one burst of sparks at piece height. */
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, base.x, base.y + s.height(), base.z,
					24, 0.4, 0.15, 0.4, 0.2);
			Allanex.LOG.info("[forge] {} fitted at tick {} for {}", out.getItem(), tick, p.getScoreboardName());
			setChanged();
		}

		// Strokes are back to back, since each one ends where the next starts. Clearing the id on
		// the last tick lets the next tick, which is the next stroke's start, pick its own recipe.
		if (tick == s.end() - 1) {
			recipe = null;
		}
		return true;
	}

	/** The arcs: one from each of the four corner tips to the piece. */
	private void sparks(ServerLevel level, Vec3 base, double height) {
		Vec3 body = base.add(0, height, 0);
		for (int dx = -1; dx <= 1; dx += 2) {
			for (int dz = -1; dz <= 1; dz += 2) {
				Vec3 tip = base.add(dx * 0.45, height + 0.35, dz * 0.45);
				level.sendParticles(ParticleTypes.ELECTRIC_SPARK, tip.x, tip.y, tip.z,
						2, 0.05, 0.05, 0.05, 0.1);
				level.sendParticles(new ElectricArcParticleOptions(body, ARC, 0.08F,
								level.getRandom().nextInt(), 6),
						tip.x, tip.y, tip.z, 1, 0, 0, 0, 0);
			}
		}
	}

	private void finish(ServerLevel level, ServerPlayer p) {
		unlock(p);
		status = Status.DONE;
		// This is checked after the helmet, on the finished set.
		boolean full = AegisRule.fullSet(p);
		if (full) {
			EventTrigger.EQUIPMENT.get().fire(p, "ascension_complete");
		}
		Allanex.LOG.info("[forge] fitting of {} done: {} pieces, {} FE, full Aegis set {}",
				p.getScoreboardName(), fitted, drawn, full);
		syncNow();
	}

	/**
	 * Ends the fitting: the block's inventory and the pieces already fitted are untouched; the
	 * piece in progress (if any) is handed back or dropped on the pad.
	 */
	void abort(ServerLevel level, @Nullable ServerPlayer p, String reason) {
		// This is a no-op unless a fitting runs. That lets logout, block removal and the tick all
		// call it without checking first.
		if (status != Status.FITTING) {
			return;
		}
		triggerAnim("arms", "retract");
		Step s = currentStep();
		// The held piece goes to the order of preference: back into its slot if still empty, then
		// into the inventory, else onto the pad. With no player, it goes straight to the pad.
		if (!held.isEmpty()) {
			if (p != null && s != null && p.getItemBySlot(s.slot()).isEmpty()) {
				p.setItemSlot(s.slot(), held);
			} else if (p == null || !p.getInventory().add(held)) {
				Vec3 at = pad();
				Containers.dropItemStack(level, at.x, at.y, at.z, held);
			}
			held = ItemStack.EMPTY;
		}
		if (p != null) {
			pose(p, AscensionPosePayload.FIT, false);
			unlock(p);
			p.sendOverlayMessage(Component.translatable("message.allanex.forge.abort." + reason));
		} else if (fitter != null) {
			ServerPlayer online = level.getServer().getPlayerList().getPlayer(fitter);
			if (online != null) {
				unlock(online);
			}
			LOCKED.remove(fitter);
			FITTING.remove(fitter);
		}
		recipe = null;
		status = Status.ABORTED;
		Allanex.LOG.info("[forge] fitting at {} aborted at tick {} ({}), {} pieces fitted",
				worldPosition.toShortString(), tick, reason, fitted);
		syncNow();
	}

	private void pose(ServerPlayer p, Identifier animation, boolean play) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
				new AscensionPosePayload(p.getId(), animation, play));
	}

	/**
	 * Zero speed and no jumping while the fitting runs.
	 */
	private void lock(ServerPlayer p) {
		LOCKED.add(p.getUUID());
		modifier(p.getAttribute(Attributes.MOVEMENT_SPEED), true);
		modifier(p.getAttribute(Attributes.JUMP_STRENGTH), true);
	}

	private void unlock(ServerPlayer p) {
		LOCKED.remove(p.getUUID());
		FITTING.remove(p.getUUID());
		modifier(p.getAttribute(Attributes.MOVEMENT_SPEED), false);
		modifier(p.getAttribute(Attributes.JUMP_STRENGTH), false);
	}

	private static void modifier(@Nullable AttributeInstance attribute, boolean on) {
		if (attribute == null) {
			return;
		}
		if (on) {
			attribute.addOrUpdateTransientModifier(new AttributeModifier(
					LOCK, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		} else {
			// Removal is by id, so unlocking a player who was never locked does nothing.
			attribute.removeModifier(LOCK);
		}
	}

	/** Stops motion and fall distance, and pulls a drifting player back to the pad centre. */
	private void hold(ServerPlayer p) {
		p.setDeltaMovement(Vec3.ZERO);
		p.resetFallDistance();
		Vec3 c = pad();
		if (p.position().distanceTo(c) > 0.1) {
			NaniteReform.move(p, c);
		}
	}

	/* ===== grid ===== */

	public List<GridNetwork> networks(ServerLevel level) {
		List<GridNetwork> out = new ArrayList<>();
		for (GridNetwork net : Grid.of(level).networks()) {
			for (GridNetwork.Attached a : net.members) {
				// This is an identity match, and every network this forge is attached to is
				// collected.
				if (a.member == this) {
					out.add(net);
					break;
				}
			}
		}
		return out;
	}

	/** Storage first, then generators, each buffer counted once. */
	private static List<GridMember> sources(List<GridNetwork> nets) {
		// This is an identity set of buffers. A buffer shared by several members, or a member
		// attached to two networks, is counted and drained only once.
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		List<GridMember> storage = new ArrayList<>();
		List<GridMember> generators = new ArrayList<>();
		for (GridNetwork net : nets) {
			for (GridNetwork.Attached a : net.members) {
				GridMember m = a.member;
				// Consumers, including this forge's own empty port, are neither storage nor
				// generator, so they are never sources.
				if (!m.gridValid() || m.gridBuffer() == null || !seen.add(m.gridBuffer())) {
					continue;
				}
				if (m.gridRole() == GridMember.Role.STORAGE) {
					storage.add(m);
				} else if (m.gridRole() == GridMember.Role.GENERATOR) {
					generators.add(m);
				}
			}
		}
		storage.addAll(generators);
		return storage;
	}

	public static long gridFe(List<GridNetwork> nets) {
		return sources(nets).stream().mapToLong(m -> m.gridBuffer().stored()).sum();
	}

	/** Draws {@code fe} from the grid, or draws nothing: the per-tick share either completes or it
	 * is the shortfall that ends the fitting. */
	private static boolean draw(List<GridNetwork> nets, long fe) {
		if (fe <= 0) {
			return true;
		}
		List<GridMember> src = sources(nets);
		// The whole share is checked against the total stored before anything is drained, so a
		// tick either takes all of fe or takes nothing.
		long have = src.stream().mapToLong(m -> m.gridBuffer().stored()).sum();
		if (have < fe) {
			return false;
		}
		long left = fe;
		for (GridMember m : src) {
			if (left <= 0) {
				break;
			}
			// Drain takes an int, so each request is clamped. The loop subtracts what each buffer
			// actually gave and moves on until the share is met.
			left -= m.gridBuffer().drain((int) Math.min(Integer.MAX_VALUE, left));
		}
		return true;
	}

	@Override
	public GridMember.Role gridRole() {
		return GridMember.Role.CONSUMER;
	}

	@Override
	public EnergyBuffer gridBuffer() {
		return port;
	}

	@Override
	public int gridMaxOut() {
		return 0;
	}

	@Override
	public int gridMaxIn() {
		return 0;
	}

	@Override
	public int workDraw() {
		return lastDraw;
	}

	@Override
	public boolean gridValid() {
		return !isRemoved();
	}

	/* ===== inventory ===== */

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		// Only the centre block holds the fitting and the inventory. The abort runs before the
		// drop so the held piece is returned first.
		if (isCenter() && level instanceof ServerLevel level) {
			abort(level, player(level), "broken");
			for (int i = 0; i < inv.size(); i++) {
				Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
						inv.get(i).copy());
			}
		}
		super.preRemoveSideEffects(pos, state);
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("block.allanex.forge_of_ascension");
	}

	@Override
	public @Nullable AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
		return new SlotMenu(AllanexMenus.FORGE_OF_ASCENSION.get(), id, playerInv, worldPosition,
				inv, data, GuiLayouts.FORGE_OF_ASCENSION);
	}

	/* ===== jade ===== */

	@Override
	public String jadeGroup() {
		return "equipment";
	}

	@Override
	public void jadeLines(List<Component> out) {
		out.add(Component.translatable("jade.allanex.forge." + status.name().toLowerCase(Locale.ROOT)));
		if (status == Status.FITTING) {
			out.add(Component.translatable("jade.allanex.forge.progress",
					Component.translatable(phaseKey(tick)), tick * 100 / TOTAL_TICKS));
			out.add(Component.translatable("jade.allanex.forge.fe", lastDraw));
		} else {
			out.add(Component.translatable("jade.allanex.forge.fitted", fitted));
		}
	}

	@Override
	public float jadeProgress() {
		// -1 means no progress bar outside a fitting.
		return status == Status.FITTING ? tick / (float) TOTAL_TICKS : -1;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		/* The arms loop idle; each trigger plays its named animation once. */
		var arms = new AnimationController<ForgeOfAscensionBlockEntity>("arms", 4,
				test -> test.setAndContinue(IDLE));
		for (String trigger : TRIGGERS) {
			arms.triggerableAnim(trigger, RawAnimation.begin()
					.thenPlay("animation.forge_of_ascension." + trigger));
		}
		controllers.add(arms);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		inv.serialize(out.child("items"));
		// Status is saved by ordinal, so reordering Status changes how saved forges load too.
		out.putInt("status", status.ordinal());
		out.putInt("tick", tick);
		out.putInt("fitted", fitted);
		out.putLong("drawn", drawn);
		if (fitter != null) {
			out.store("fitter", UUIDUtil.CODEC, fitter);
		}
		if (recipe != null) {
			out.store("recipe", Identifier.CODEC, recipe);
		}
		if (!held.isEmpty()) {
			out.store("held", ItemStack.CODEC, held);
		}
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		in.child("items").ifPresent(inv::deserialize);
		// An out-of-range saved ordinal is clamped to a valid Status rather than throwing.
		status = Status.values()[Math.max(0, Math.min(Status.values().length - 1, in.getIntOr("status", 0)))];
		tick = in.getIntOr("tick", 0);
		fitted = in.getIntOr("fitted", 0);
		drawn = in.getLongOr("drawn", 0);
		fitter = in.read("fitter", UUIDUtil.CODEC).orElse(null);
		recipe = in.read("recipe", Identifier.CODEC).orElse(null);
		held = in.read("held", ItemStack.CODEC).orElse(ItemStack.EMPTY);
	}
}
