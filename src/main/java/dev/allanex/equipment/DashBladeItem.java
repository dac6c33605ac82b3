package dev.allanex.equipment;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * A blade that dashes forward on use. The first hit on an enemy within a short window after the dash
 * deals bonus damage. Dash state is tracked separately for the client and server sides; the movement
 * itself runs on whichever side is authoritative for the player.
 */
public class DashBladeItem extends Item {
    /** Ticks of forward movement per dash. */
    public static final int DASH_TICKS = 3;

    /**
     * Blocks moved per dash tick. With 3 ticks a dash covers up to 6 blocks.
     */
    public static final double STEP = 2.0;

    public static final int COOLDOWN = 80; // 4 seconds
    public static final int DURABILITY_COST = 12;
    public static final float BONUS = 4.0F; // extra damage on the first hit after a dash
    /** Ticks after the dash during which a hit still gets the bonus. */
    public static final int HIT_WINDOW = 10;

    /**
     * Per-player dash state: remaining movement ticks, the last game tick that still earns the
     * bonus, and whether the bonus was spent.
     */
    private static final class Dash {
        final Vec3 step;
        final long until;
        int left = DASH_TICKS;
        boolean struck;

        Dash(Vec3 step, long until) {
            this.step = step;
            this.until = until;
        }
    }

    /**
     * Weak keys let an entry disappear with its player object. The separate maps keep client
     * prediction and server state apart.
     */
    private static final Map<Player, Dash> CLIENT = new WeakHashMap<>();
    private static final Map<Player, Dash> SERVER = new WeakHashMap<>();

    private static Map<Player, Dash> dashes(Level level) {
        return level.isClientSide() ? CLIENT : SERVER;
    }

    public DashBladeItem(Properties props) {
        super(props);
    }

    /** Runs the movement of an active dash each player tick. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // Only the side that owns the player's movement steps it, so a dash is not applied
            // twice.
            if (e.getEntity().isLocalInstanceAuthoritative()) step(e.getEntity());
        });
    }

    /** Move one step if a dash is running; a wall ends it. */
    public static void step(Player player) {
        Dash d = dashes(player.level()).get(player);
        if (d == null || d.left <= 0) return;
        player.move(MoverType.SELF, d.step);
        // Without this reset, the dash's movement would add up fall distance.
        player.resetFallDistance();
        // Hitting a wall ends the dash at once instead of pressing into it for the remaining
        // ticks.
        d.left = player.horizontalCollision ? 0 : d.left - 1;
    }

    /** Whether the player's next hit gets the dash bonus. */
    public static boolean bonusReady(Player player) {
        Dash d = dashes(player.level()).get(player);
        return d != null && !d.struck && player.level().getGameTime() <= d.until;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Vec3 look = player.getLookAngle();
        // Looking straight up or down leaves almost no horizontal part, and that cannot be
        // normalized. The use fails in that case.
        Vec3 flat = new Vec3(look.x, 0.0, look.z); // horizontal only
        if (player.getCooldowns().isOnCooldown(stack) || flat.lengthSqr() < 1.0e-6) {
            return InteractionResult.FAIL;
        }
        // A new dash replaces any earlier one, which also resets the bonus. The window ends 10
        // ticks after use.
        dashes(level).put(player, new Dash(flat.normalize().scale(STEP), level.getGameTime() + HIT_WINDOW));
        player.getCooldowns().addCooldown(stack, COOLDOWN);
        if (level instanceof ServerLevel) { // durability is only spent on the server
            stack.hurtAndBreak(DURABILITY_COST, player, hand);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public float getAttackDamageBonus(Entity target, float damage, DamageSource source) {
        // The bonus only applies to Enemy targets when the blade is in the main hand.
        if (target instanceof Enemy
                && source.getEntity() instanceof Player p
                && p.getMainHandItem().getItem() == this
                && bonusReady(p)) {
            return BONUS;
        }
        return 0.0F;
    }

    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        super.postHurtEnemy(stack, target, attacker);
        if (target instanceof Enemy && attacker instanceof Player p) {
            Dash d = dashes(p.level()).get(p);
            // A hit after the window leaves the state unchanged, since the bonus is no longer
            // available anyway.
            if (d != null && p.level().getGameTime() <= d.until) d.struck = true; // the bonus is used up
        }
    }
}
