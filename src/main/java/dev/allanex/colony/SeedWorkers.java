package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexRecipes;
import dev.allanex.storage.DepotBlockEntity;
import dev.allanex.worker.WorkerAssemblyRecipe;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * The crew an Autarky Seed carries, and what it does with them.
 *
 * <p>A worker's bill is read from the same `worker_assembly` recipe the assembler uses: the sized
 * ingredients are taken out of colony storages all at once or not at all; when a worker has no cap
 * room on unpack, its parts go to the outpost's depots instead, or are dropped at the core.
 */
public final class SeedWorkers {

    /**
     * Each entry is one worker, so a repeat means two of that type.
     */
    public static final List<Identifier> DEFAULT = List.of(
            Allanex.id("porter"), Allanex.id("porter"),
            Allanex.id("builder_drone"), Allanex.id("builder_drone"));

    private SeedWorkers() {
    }

    /**
     * The `worker_assembly` bill a worker costs, read from the recipe the worker_assembler uses
     * for it.
     */
    public static List<SizedIngredient> bill(ServerLevel level, Identifier worker) {
        // The first recipe for this worker at the assembler wins; recipes for other machines are
        // ignored.
        for (RecipeHolder<WorkerAssemblyRecipe> h : level.recipeAccess().recipeMap()
                .byType(AllanexRecipes.WORKER_ASSEMBLY.get())) {
            WorkerAssemblyRecipe r = h.value();
            if (r.worker().equals(worker) && r.forMachine(WorkerAssemblyRecipe.ASSEMBLER)) {
                return r.bill();
            }
        }
        // Reached from the no-room path in unfold, so a worker without such a recipe throws out of
        // the finish.
        throw new IllegalStateException("No worker_assembly recipe at the worker_assembler builds "
                + worker + "; the seed crew needs it");
    }

    /**
     * Pull the whole bill out of colony storages (commit only on total success), adding what was
     * taken to `taken`. Returns null on success, or the first ingredient that falls short, with
     * nothing extracted.
     */
    public static @Nullable SizedIngredient take(ServerLevel level, Colony c,
            List<SizedIngredient> needs, List<ItemStack> taken) {
        List<ResourceHandler<ItemResource>> hs = new ArrayList<>();
        for (BlockPos p : List.copyOf(ColonyRuntime.of(c).storages)) {
            // Unloaded positions and anything that is not a colony storage are skipped, so they
            // never count toward the bill.
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof ColonyStorage s) {
                hs.add(s.colonyItems());
            }
        }
        List<ItemStack> got = new ArrayList<>();
        // One root transaction covers the whole bill. Returning before the commit closes it
        // uncommitted, so nothing leaves storage.
        try (Transaction tx = Transaction.openRoot()) {
            for (SizedIngredient need : needs) {
                int left = need.count();
                for (ResourceHandler<ItemResource> h : hs) {
                    for (int i = 0; i < h.size() && left > 0; i++) {
                        ItemResource r = h.getResource(i);
                        // Only non-empty slots are matched, each tested as a single item.
                        if (h.getAmountAsInt(i) > 0 && need.ingredient().test(r.toStack(1))) {
                            int n = h.extract(r, left, tx);
                            if (n > 0) {
                                left -= n;
                                got.add(r.toStack(n));
                            }
                        }
                    }
                }
                // Needs are drawn one after another, so two needs matching the same item compete
                // for the same stock.
                if (left > 0) {
                    return need;
                }
            }
            tx.commit();
        }
        // Added only after the commit, so `taken` is untouched when the bill falls short.
        taken.addAll(got);
        return null;
    }

    /** the bill as item stacks, one stack per ingredient */
    public static List<ItemStack> refund(List<SizedIngredient> bill) {
        List<ItemStack> out = new ArrayList<>();
        for (SizedIngredient si : bill) {
            // the first matching item stands for the ingredient
            si.ingredient().items().findFirst().map(Holder::value)
                    .ifPresent(item -> out.add(new ItemStack(item, si.count())));
        }
        return out;
    }

    /**
     * Spawns one {@link WorkerEntity} per crew member next to the outpost core, bound to the colony
     * and recalled to the core. A unit that does not fit its cap has its parts stored in the
     * outpost's depots instead. Returns the number of workers spawned.
     */
    public static int unfold(ServerLevel level, Colony c, Colony.Outpost o, List<Identifier> crew) {
        int n = 0;
        for (int i = 0; i < crew.size(); i++) {
            Identifier id = crew.get(i);
            EntityType<?> et = BuiltInRegistries.ENTITY_TYPE.getValue(id);
            WorkerType type = WorkerType.of(et);
            // Both the colony-wide cost cap and the per-type cap of the tier must have room.
            boolean room = c.workerCost() + type.capCost() <= ColonyTiers.workerCap(c.tier)
                    && c.workerCount(type.id()) < type.subCap(c.tier);
            // An entity type that does not create a WorkerEntity also takes the refund path.
            if (room && et.create(level, EntitySpawnReason.MOB_SUMMONED) instanceof WorkerEntity w) {
                // Lined up three blocks south of the core, one per index starting at x-1, so the
                // fourth member stands at x+2 on the heightmap surface.
                BlockPos at = o.corePos.offset(i - 1, 0, 3);
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, at.getX(), at.getZ());
                w.snapTo(at.getX() + 0.5, y, at.getZ() + 0.5, 0f, 0f);
                w.setEnergy(type.capacity());
                level.addFreshEntity(w);
                w.bind(c);
                w.recall(o.corePos);
                w.trigger("unfold");
                w.sound("entity.worker.servo", 0.6f, 1.2f);
                n++;
            } else {
                store(level, o, refund(bill(level, id)));
                ColonyRuntime.of(c).log("Seed worker " + id.getPath()
                        + " has no cap room; its parts went to the outpost depot");
            }
        }
        return n;
    }

    private static void store(ServerLevel level, Colony.Outpost o, List<ItemStack> items) {
        List<DepotBlockEntity> depots = Outposts.depots(level, o);
        for (ItemStack s : items) {
            int left = s.getCount();
            // Each stack is spread over the depots in order, and each insert is committed on its
            // own.
            for (DepotBlockEntity d : depots) {
                if (left <= 0) {
                    break;
                }
                try (Transaction tx = Transaction.openRoot()) {
                    left -= d.items().insert(ItemResource.of(s), left, tx);
                    tx.commit();
                }
            }
            // Whatever no depot takes is dropped one block above the centre of the core.
            if (left > 0) {
                Containers.dropItemStack(level, o.corePos.getX() + 0.5, o.corePos.getY() + 1,
                        o.corePos.getZ() + 0.5, s.copyWithCount(left));
            }
        }
    }
}
