/*
 * Runs the colony core block: it links to a Colony record and plays a 200-tick growth sequence
 * with particles and sounds. At bloom it switches the colony to ACTIVE, it runs timed tier
 * upgrades, and it puts the colony to DORMANT when the center core is removed. Each server tick
 * reads the live Colony through colony() and copies its name, tier, growth and active flag into
 * local fields. Those fields are saved and pushed to clients with syncNow(), and the client
 * animation controller and the Jade tooltip read only those copies. For that reason every change
 * to them is followed by a sync.
 */
package dev.allanex.colony;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;
import com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.integration.AnthologyBridge;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.Ticking;
import dev.allanex.worker.WorkerCapsuleItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class ColonyCoreBlockEntity extends AllanexBlockEntity implements Ticking, GeoBlockEntity, JadeInfo {

    /**
     * Full growth length in ticks, which is 10 s at 20 ticks per second. The stage comment below
     * maps to growth values 0–59 (roots), 60–139 (frame) and 140–199 (bloom).
     */
    public static final int GROWTH_TICKS = 200;

    // 动画阶段随 growth 自然流转：0-3s 伸根 / 3-7s 长骨架 / 7-10s 绽放。
    private static final RawAnimation ROOTS = RawAnimation.begin().thenPlayAndHold("animation.colony_core.roots");
    private static final RawAnimation FRAME = RawAnimation.begin().thenPlayAndHold("animation.colony_core.frame");
    private static final RawAnimation BLOOM = RawAnimation.begin().thenPlayAndHold("animation.colony_core.bloom");
    private static final RawAnimation ACTIVE = RawAnimation.begin().thenLoop("animation.colony_core.active");
    private static final RawAnimation DORMANT = RawAnimation.begin().thenLoop("animation.colony_core.dormant");
    /**
     * Loops for as long as the upgrade countdown runs, and takes priority over every other
     * animation in the controller.
     */
    private static final RawAnimation UPGRADE = RawAnimation.begin().thenLoop("animation.colony_core.upgrade");

    /**
     * Length of the upgrade countdown. Over these 100 ticks the particle spiral in upgradeTick
     * climbs from 1.5 to 3.5 blocks above the core base, since its height offset is (100 -
     * upgradeTicks) / 50.
     */
    public static final int UPGRADE_TICKS = 100;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Null until link() runs or a save with an id is loaded. While it is null, colony() returns
     * null and the server tick does nothing.
     */
    private @Nullable UUID colonyId;
    private int growth;
    private boolean active;
    // 同步到客户端的殖民地快照
    private String name = "";
    private int tier = 1;
    /**
     * A value above zero means an upgrade is in progress. It counts down once per server tick, and
     * upgradeTo holds the tier to reach when it hits zero.
     */
    private int upgradeTicks;
    private int upgradeTo;

    public ColonyCoreBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.COLONY_CORE.get(), pos, state);
    }

    /**
     * A colony that is already ACTIVE starts at full growth, so the growth sequence is skipped and
     * the animation goes straight to ACTIVE. Any other state restarts growth at 0.
     */
    public void link(Colony c) {
        colonyId = c.id;
        growth = c.state == Colony.State.ACTIVE ? GROWTH_TICKS : 0;
        active = c.state == Colony.State.ACTIVE;
        name = c.name;
        tier = c.tier;
        syncNow();
    }

    public @Nullable UUID colonyId() {
        return colonyId;
    }

    public @Nullable Colony colony() {
        // Looks the colony up in the registry on every call instead of caching it. It returns null
        // when the block is unlinked or when Colonies has no server.
        return colonyId == null || Colonies.server() == null ? null
                : Colonies.registry().get(colonyId);
    }

    @Override
    public void serverTick() {
        var c = colony();
        var level = serverLevel();
        if (c == null || level == null) return;
        // 殖民地改名或升级后立即同步快照
        if (!name.equals(c.name) || tier != c.tier) {
            name = c.name;
            tier = c.tier;
            syncNow();
        }
        // Runs before the GROWING check, so an upgrade keeps counting down for ACTIVE colonies as
        // well.
        if (upgradeTicks > 0) upgradeTick(level, c);
        if (c.state != Colony.State.GROWING) return;

        Vec3 center = Vec3.atBottomCenterOf(worldPosition);
        // During the first 60 ticks, eight particles sit at 45° steps on a ring whose radius grows
        // from 0 to 4 blocks. For example, at growth 30 the radius is 4 * 30 / 60 = 2.
        if (growth < 60) {
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                double r = 4.0 * growth / 60.0;
                level.sendParticles(
                    GlowParticleOptions.of(0xFF7A5230).size(0.15f),
                    center.x + Math.cos(a) * r, center.y + 0.1, center.z + Math.sin(a) * r,
                    1, 0, 0, 0, 0);
            }
            // Plays the root sound at growth values 0, 20 and 40, which is three times.
            if (growth % 20 == 0) {
                level.playSound(null, worldPosition, AllanexSounds.of("core_grow_roots"), SoundSource.BLOCKS, 1f, 1f);
            }
        }
        // Fires once at the frame-to-bloom boundary, because growth only passes through 140 a
        // single time.
        if (growth == 140) {
            level.playSound(null, worldPosition, AllanexSounds.of("core_bloom"), SoundSource.BLOCKS, 1f, 1f);
            AnthologyBridge.shake(level, center, 0.3f, 20, 16f);
        }
        // The checks above see the value before the increment, so they run for growth values 0
        // through 199. The copy into the Colony keeps the registry record at the same progress.
        growth++;
        c.growth = growth;
        // Syncing on every 20th value also covers the 60 and 140 stage boundaries. This keeps the
        // client animation stage and the Jade percentage current without a sync on every tick.
        if (growth % 20 == 0 || growth == 60 || growth == 140) syncNow();
        // bloom sets the colony to ACTIVE, so later ticks stop at the GROWING check and bloom runs
        // only once per growing phase.
        if (growth >= GROWTH_TICKS) bloom(level, c);
    }

    // ── 升级 ─────────────────────────────────────────────────
    public boolean upgrading() {
        return upgradeTicks > 0;
    }

    /**
     * Only starts the countdown; the tier itself changes when upgradeTick reaches zero. Calling
     * this again restarts the full 100 ticks with the new target.
     */
    public void startUpgrade(int toTier) {
        upgradeTo = toTier;
        upgradeTicks = UPGRADE_TICKS;
        level.playSound(null, worldPosition, AllanexSounds.of("core_upgrade"), SoundSource.BLOCKS, 1f, 0.7f);
        syncNow();
    }

    /**
     * The decrement comes first, so the tick that reaches 0 applies the upgrade in that same call.
     */
    private void upgradeTick(ServerLevel level, Colony c) {
        upgradeTicks--;
        Vec3 center = Vec3.atBottomCenterOf(worldPosition).add(0, 1.5, 0);
        // Emits a particle on every fourth tick and advances the angle 0.3 radians per tick, which
        // draws a rising spiral with a radius of 1.6 blocks.
        if (upgradeTicks % 4 == 0) {
            double a = upgradeTicks * 0.3;
            level.sendParticles(
                GlowParticleOptions.of(0xFFD9A441).size(0.2f),
                center.x + Math.cos(a) * 1.6, center.y + (UPGRADE_TICKS - upgradeTicks) / 50.0, center.z + Math.sin(a) * 1.6,
                1, 0, 0, 0, 0);
        }
        if (upgradeTicks > 0) return;

        // Math.max keeps an upgrade from lowering the tier. For example, a target of 2 on a tier-3
        // colony leaves it at tier 3.
        c.tier = Math.max(c.tier, upgradeTo);
        tier = c.tier;
        Colonies.rebuildIndex();
        Colonies.changed();
        AnthologyBridge.shake(level, center, 0.25f, 15, 16f);
        // The event name carries the resulting tier, for example "tier_3".
        ColonyEvents.fire(c, "tier_" + c.tier);
        Allanex.LOG.info("[colony] {} upgraded to T{}", c.name, c.tier);
        syncNow();
    }

    private void bloom(ServerLevel level, Colony c) {
        c.state = Colony.State.ACTIVE;
        active = true;
        Colonies.rebuildIndex();
        Colonies.changed();
        syncNow();
        ColonyEvents.fire(c, "root");

        // The owner is null when offline; drop() then falls back to spawning the items in the
        // world.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(c.owner);
        // The starter_given stat means a colony only receives starter items the first time it
        // blooms, even if it blooms again later.
        boolean fresh = c.stats.getOrDefault("starter_given", 0L) == 0;
        if (fresh) {
            c.stat("starter_given", 1L);
            if (AllanexConfig.COLONY_STARTER_PORTER.get()) {
                ItemStack capsule = WorkerCapsuleItem.filled(level, AllanexEntities.PORTER.get());
                drop(level, owner, capsule);
            }
            if (AllanexConfig.COLONY_STARTER_MANUAL.get()) drop(level, owner, new ItemStack(AllanexItems.FIELD_MANUAL.get()));
        }
        Allanex.LOG.info("[colony] {} bloomed at {} (T{} ACTIVE)",
            c.name, worldPosition.toShortString(), c.tier);
    }

    private void drop(ServerLevel level, @Nullable ServerPlayer owner, ItemStack stack) {
        // The stack goes into the owner's inventory only if the owner is online, within 64 blocks
        // (squared distance under 4096) and the inventory accepts it. Otherwise the item entity
        // spawns 3.2 blocks above the core.
        if (owner != null && owner.distanceToSqr(Vec3.atCenterOf(worldPosition)) < 64 * 64
            && owner.getInventory().add(stack)) return;
        Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 3.2,
            worldPosition.getZ() + 0.5, stack);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        var c = colony();
        // Only the center core, on a server, at the colony's recorded corePos, sends the colony
        // dormant. Removing any other core block leaves the colony's state unchanged.
        if (c != null && isCenter() && level instanceof ServerLevel && c.corePos.equals(worldPosition)) {
            c.state = Colony.State.DORMANT;
            Planner.cancelAllJobs(c);
            Colonies.rebuildIndex();
            Colonies.changed();
            Allanex.LOG.info("[colony] {} went dormant (Core removed at {})",
                c.name, worldPosition.toShortString());
        }
    }

    @Override
    public String jadeGroup() {
        return "colony";
    }

    @Override
    public void jadeLines(List<Component> out) {
        var c = colony();
        if (c == null) {
            // Without a resolvable colony the tooltip shows only the growth percentage, using
            // integer division. For example, growth 50 shows 50 * 100 / 200 = 25.
            out.add(Component.translatable("jade.allanex.colony.growing",
                growth * 100 / GROWTH_TICKS));
            return;
        }
        var rt = ColonyRuntime.of(c);
        // With no level, the signals are sampled at time 0.
        long now = level == null ? 0 : level.getGameTime();
        out.add(Component.translatable("jade.allanex.colony.name", c.name, c.tier));
        out.add(Component.translatable("jade.allanex.colony.power",
            Math.round(rt.signal("S01", now, 0)), Math.round(rt.signal("S02", now, 0))));
        // Counts projects whose state reports active() separately from those still only PROPOSED.
        long activeCount = c.projects.stream().filter(p -> p.state.active()).count();
        long proposed = c.projects.stream().filter(p -> p.state == Project.State.PROPOSED).count();
        out.add(Component.translatable("jade.allanex.colony.projects", activeCount, proposed));
        out.add(Component.translatable("jade.allanex.colony.workers",
            c.workerCost(), ColonyTiers.workerCap(c.tier)));
    }

    // ── 动画：升级优先 / 完工常驻 / 休眠 / growth 阶段 ──────────
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Checks run in priority order: upgrade first, then active, then dormant, then the growth
        // stage. The second argument is the controller's transition length.
        controllers.add(new AnimationController<ColonyCoreBlockEntity>("growth", 4, test -> {
            ColonyCoreBlockEntity be = test.animatable();
            if (be.upgradeTicks > 0) return test.setAndContinue(UPGRADE);
            if (be.active) return test.setAndContinue(ACTIVE);
            // Linked, fully grown but not active means the colony went dormant after blooming.
            if (be.colonyId != null && be.growth >= GROWTH_TICKS) return test.setAndContinue(DORMANT);
            // Picks the stage from the same 60 and 140 thresholds that the server tick uses for
            // particles and sounds.
            return test.setAndContinue(be.growth < 60 ? ROOTS : be.growth < 140 ? FRAME : BLOOM);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public int growth() {
        return growth;
    }

    public int tier() {
        return tier;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // The id is written only when present; on load a missing key reads back as null.
        if (colonyId != null) out.store("colony", UUIDUtil.CODEC, colonyId);
        out.putInt("growth", growth);
        out.putBoolean("active", active);
        out.putString("name", name);
        out.putInt("tier", tier);
        out.putInt("upgrade", upgradeTicks);
        out.putInt("upgrade_to", upgradeTo);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // The fallbacks match the field initializers, so a save without these keys loads as a
        // fresh, unlinked core.
        colonyId = in.read("colony", UUIDUtil.CODEC).orElse(null);
        growth = in.getIntOr("growth", 0);
        active = in.getBooleanOr("active", false);
        name = in.getStringOr("name", "");
        tier = in.getIntOr("tier", 1);
        upgradeTicks = in.getIntOr("upgrade", 0);
        upgradeTo = in.getIntOr("upgrade_to", 0);
    }
}
