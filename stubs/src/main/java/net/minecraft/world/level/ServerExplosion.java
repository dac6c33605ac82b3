// Stand-in for the game's server-side explosion (net.minecraft.world.level.ServerExplosion).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import org.jspecify.annotations.Nullable;

/**
 * An explosion: rays from the centre lose strength by each block's blast resistance, the blocks they
 * reach are collected, ExplosionEvent.Detonate lets listeners prune blocks and entities, then the
 * entities in reach are hurt and pushed and the remaining blocks broken (dropping their loot).
 */
public class ServerExplosion implements Explosion {
    private final ServerLevel level;
    private final @Nullable Entity source;
    private final DamageSource damageSource;
    private final Vec3 center;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;

    public ServerExplosion(ServerLevel level, @Nullable Entity source, @Nullable DamageSource damageSource, Vec3 center,
                           float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, source);
        this.center = center;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    @Override
    public Vec3 center() {
        return center;
    }

    @Override
    public float radius() {
        return radius;
    }

    @Override
    public @Nullable Entity getDirectSourceEntity() {
        return source;
    }

    @Override
    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    public ServerLevel level() {
        return level;
    }

    /** The blocks the blast reaches, by rays losing strength through blast resistance. */
    private List<BlockPos> calculateExplodedPositions() {
        Set<BlockPos> hit = new LinkedHashSet<>();
        RandomSource random = level.getRandom();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
                    double dx = i / 15.0 * 2 - 1, dy = j / 15.0 * 2 - 1, dz = k / 15.0 * 2 - 1;
                    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx = dx / len * 0.3;
                    dy = dy / len * 0.3;
                    dz = dz / len * 0.3;
                    double strength = radius * (0.7 + random.nextFloat() * 0.6);
                    double x = center.x, y = center.y, z = center.z;
                    while (strength > 0) {
                        BlockPos p = BlockPos.containing(x, y, z);
                        if (level.isOutsideBuildHeight(p)) break;
                        BlockState state = level.getBlockState(p);
                        if (!state.isAir() || !state.getFluidState().isEmpty()) {
                            // Only the block's resistance slows a ray here, and a fluid costs 0;
                            // the game takes the larger of block and fluid resistance, so water
                            // shields.
                            float resistance = state.isAir() ? 0 : state.getExplosionResistance(level, p, this);
                            strength -= (resistance + 0.3) * 0.3;
                        }
                        // Air is never collected here, unlike the game, which lists every position
                        // a ray still reaches, so createFire here only lights spots where a block
                        // was broken.
                        if (strength > 0 && !state.isAir()
                                && (source == null || state.canEntityDestroy(level, p, source))) {
                            hit.add(p);
                        }
                        x += dx;
                        y += dy;
                        z += dz;
                        strength -= 0.225;
                    }
                }
            }
        }
        return new ArrayList<>(hit);
    }

    /** Sets the explosion off. */
    public void explode() {
        List<BlockPos> blocks = blockInteraction == BlockInteraction.KEEP ? new ArrayList<>() : calculateExplodedPositions();
        double reach = radius * 2.0;
        AABB box = new AABB(center.x - reach - 1, center.y - reach - 1, center.z - reach - 1,
                center.x + reach + 1, center.y + reach + 1, center.z + reach + 1);
        List<Entity> entities = new ArrayList<>(level.getEntities(source, box));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities, blocks));
        hurtEntities(entities, reach);
        // TRIGGER_BLOCK triggers nothing in this stub; the game lets it press buttons and similar
        // blocks.
        if (blockInteraction != BlockInteraction.KEEP && blockInteraction != BlockInteraction.TRIGGER_BLOCK) {
            breakBlocks(blocks);
        }
        if (fire) createFire(blocks);
    }

    private void hurtEntities(List<Entity> entities, double reach) {
        for (Entity e : entities) {
            if (e.isRemoved()) continue;
            // There is no exposure factor here, so walls give entities no cover, while the game
            // scales impact by how much of the entity the blast sees.
            double dist = Math.sqrt(e.distanceToSqr(center)) / reach;
            if (dist > 1) continue;
            Vec3 away = e.position().subtract(center);
            double impact = 1 - dist;
            float damage = (float) ((impact * impact + impact) / 2 * 7 * reach + 1);
            e.hurtServer(level, damageSource, damage);
            double push = e instanceof LivingEntity le
                    ? impact * (1 - le.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)) : impact;
            if (away.lengthSqr() > 1.0E-8) e.push(away.normalize().scale(push));
        }
    }

    private void breakBlocks(List<BlockPos> blocks) {
        for (BlockPos p : blocks) {
            BlockState state = level.getBlockState(p);
            if (state.isAir()) continue;
            BlockEntity be = state.hasBlockEntity() ? level.getBlockEntity(p) : null;
            LootParams.Builder params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(p))
                    .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                    .withParameter(LootContextParams.BLOCK_STATE, state)
                    .withOptionalParameter(LootContextParams.BLOCK_ENTITY, be)
                    .withOptionalParameter(LootContextParams.THIS_ENTITY, source);
            if (blockInteraction == BlockInteraction.DESTROY_WITH_DECAY) {
                params.withParameter(LootContextParams.EXPLOSION_RADIUS, radius);
            }
            // With decay the loot tables let a drop survive the blast with chance 1 / radius.
            List<ItemStack> drops = state.getDrops(params);
            // The block is only set to air, with no explosion hook, so TNT is not primed; drops
            // pop per block here instead of merging across blocks as in the game.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            for (ItemStack stack : drops) Block.popResource(level, p, stack);
        }
    }

    private void createFire(List<BlockPos> blocks) {
        RandomSource random = level.getRandom();
        for (BlockPos p : blocks) {
            if (random.nextInt(3) == 0 && level.getBlockState(p).isAir()
                    && level.getBlockState(p.below()).isSolidRender()) {
                level.setBlockAndUpdate(p, Blocks.FIRE.defaultBlockState());
            }
        }
    }
}
