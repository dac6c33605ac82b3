// Stand-in for the game's int resolved against a loot context (net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt).
package net.minecraft.world.level.storage.loot.providers.number.ints;

import com.mojang.serialization.Codec;
import java.util.function.Function;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public interface ResolvableInt {
    /** A plain int (the form vanilla fuel data uses). */
    Codec<ResolvableInt> CODEC = Codec.INT.xmap(Constant::new, r -> r instanceof Constant c ? c.value() : 0);

    int resolve(LootContext ctx);

    /** The component's int on the stack, resolved against ctx; dflt when the stack lacks the component. */
    static <T> int getFromItem(ItemStack stack, DataComponentType<T> type, Function<T, ResolvableInt> getter,
                               LootContext ctx, int dflt) {
        T value = stack.get(type);
        return value == null ? dflt : getter.apply(value).resolve(ctx);
    }

    record Constant(int value) implements ResolvableInt {
        @Override
        public int resolve(LootContext ctx) {
            return value;
        }
    }
}
