/*
 * Defines a worker assembly recipe that is read from data through CODEC and sent to clients
 * through STREAM_CODEC, both carrying the same seven fields. A machine tests it with matches,
 * which checks the frame in slot 0 and then asks slots for a one-to-one pairing of parts with
 * slots 1 onward. The assembler calls slots again on the same input to learn how much to take from
 * each slot. The closing overrides give it no item result, no placement and no recipe-book
 * category.
 */
package dev.allanex.worker;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.processing.MachineInput;
import dev.allanex.registry.AllanexRecipes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

import org.jspecify.annotations.Nullable;

/** Optional frame (slot 0) plus parts (slots 1-6) assembled into a worker entity by a machine.
 * Every part needs its own slot holding at least the required count. */
public record WorkerAssemblyRecipe(
        Identifier worker,
        Identifier machine,
        Optional<SizedIngredient> frame,
        List<SizedIngredient> parts,
        int time,
        int fePerTick,
        int minTier) implements Recipe<MachineInput> {

    /**
     * This is the machine id used when a recipe leaves machine out; the assembler keeps only
     * recipes naming this id.
     */
    public static final Identifier ASSEMBLER =
            Identifier.fromNamespaceAndPath("allanex", "worker_assembler");

    /**
     * machine defaults to ASSEMBLER and min_tier to 1; parts must list between one and six
     * entries, one for each part slot.
     */
    public static final MapCodec<WorkerAssemblyRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("worker").forGetter(WorkerAssemblyRecipe::worker),
            Identifier.CODEC.optionalFieldOf("machine", ASSEMBLER).forGetter(WorkerAssemblyRecipe::machine),
            SizedIngredient.NESTED_CODEC.optionalFieldOf("frame").forGetter(WorkerAssemblyRecipe::frame),
            SizedIngredient.NESTED_CODEC.listOf(1, 6).fieldOf("parts").forGetter(WorkerAssemblyRecipe::parts),
            Codec.INT.fieldOf("time").forGetter(WorkerAssemblyRecipe::time),
            Codec.INT.fieldOf("fe_per_tick").forGetter(WorkerAssemblyRecipe::fePerTick),
            Codec.INT.optionalFieldOf("min_tier", 1).forGetter(WorkerAssemblyRecipe::minTier))
            .apply(i, WorkerAssemblyRecipe::new));

    /**
     * The field order here must follow the record constructor, since composite hands the decoded
     * values to it by position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorkerAssemblyRecipe> STREAM_CODEC =
            StreamCodec.composite(
                    Identifier.STREAM_CODEC, WorkerAssemblyRecipe::worker,
                    Identifier.STREAM_CODEC, WorkerAssemblyRecipe::machine,
                    ByteBufCodecs.optional(SizedIngredient.STREAM_CODEC), WorkerAssemblyRecipe::frame,
                    SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list()), WorkerAssemblyRecipe::parts,
                    ByteBufCodecs.VAR_INT, WorkerAssemblyRecipe::time,
                    ByteBufCodecs.VAR_INT, WorkerAssemblyRecipe::fePerTick,
                    ByteBufCodecs.VAR_INT, WorkerAssemblyRecipe::minTier,
                    WorkerAssemblyRecipe::new);

    public EntityType<?> entityType() {
        return BuiltInRegistries.ENTITY_TYPE.getValue(worker);
    }

    public boolean forMachine(Identifier blockId) {
        return machine.equals(blockId);
    }

    /** The whole bill, frame included. */
    public List<SizedIngredient> bill() {
        // The frame comes first when present, followed by the parts in their recipe order.
        List<SizedIngredient> all = new ArrayList<>();
        frame.ifPresent(all::add);
        all.addAll(parts);
        return all;
    }

    @Override
    public boolean matches(MachineInput input, Level level) {
        ItemStack f = input.getItem(0);
        // A required frame must sit in slot 0 with at least its count. Without a frame, slot 0 is
        // never examined, since parts are only looked for from slot 1.
        if (frame.isPresent() && (f.isEmpty() || !frame.get().ingredient().test(f)
                || f.getCount() < frame.get().count())) {
            return false;
        }
        return slots(input) != null;
    }

    /**
     * The part each slot gives (-1 for none), or null when the parts can't each have a slot of
     * their own. Each slot can satisfy only one part. Slots are claimed in part order; an earlier
     * part moves to another slot when a later part needs the one it holds.
     */
    public int @Nullable [] slots(MachineInput input) {
        // owner is indexed by slot and holds a part index, and each part gets a fresh seen array
        // so its search can visit every slot once. With seven slots, suppose part 0 takes iron or
        // copper, part 1 takes only iron, slot 1 holds iron and slot 2 copper. Part 0 first claims
        // slot 1. Part 1 then wants slot 1, so part 0 moves to slot 2, giving [-1, 1, 0, -1, -1,
        // -1, -1].
        int[] owner = new int[input.size()];
        Arrays.fill(owner, -1);
        for (int p = 0; p < parts.size(); p++) {
            if (!claim(input, p, owner, new boolean[input.size()])) {
                return null;
            }
        }
        return owner;
    }

    /**
     * Tries each unvisited slot from 1 whose stack passes the ingredient and holds the part's
     * count. Marking the slot seen before recursing stops the displaced part from reclaiming it
     * and bounds the recursion. owner is written only along a successful path, so a failed attempt
     * leaves earlier claims in place.
     */
    private boolean claim(MachineInput input, int p, int[] owner, boolean[] seen) {
        SizedIngredient part = parts.get(p);
        for (int s = 1; s < input.size(); s++) {
            ItemStack st = input.getItem(s);
            if (!seen[s] && !st.isEmpty() && part.ingredient().test(st)
                    && st.getCount() >= part.count()) {
                seen[s] = true;
                if (owner[s] < 0 || claim(input, owner[s], owner, seen)) {
                    owner[s] = p;
                    return true;
                }
            }
        }
        return false;
    }

    /** The result is a worker entity spawned by the machine, not an item stack. */
    @Override
    public ItemStack assemble(MachineInput input) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public boolean showNotification() {
        return false;
    }

    @Override
    public String group() {
        return "";
    }

    @Override
    public RecipeSerializer<WorkerAssemblyRecipe> getSerializer() {
        return AllanexRecipes.WORKER_ASSEMBLY_SERIALIZER.get();
    }

    @Override
    public RecipeType<WorkerAssemblyRecipe> getType() {
        return AllanexRecipes.WORKER_ASSEMBLY.get();
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public @Nullable RecipeBookCategory recipeBookCategory() {
        return null;
    }
}
