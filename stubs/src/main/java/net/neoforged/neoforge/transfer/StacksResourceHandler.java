// Stand-in for the transfer API's stack-list storage base (net.neoforged.neoforge.transfer.StacksResourceHandler).
package net.neoforged.neoforge.transfer;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Slots backed by a list of stacks. Transactional inserts and extracts snapshot the list and
 * report each changed slot through onContentsChanged once the root transaction commits; set()
 * changes a slot at once and reports it right away.
 */
public abstract class StacksResourceHandler<S, T extends Resource> extends SnapshotJournal<List<S>>
        implements ResourceHandler<T> {
    protected NonNullList<S> stacks;
    private final S emptyStack;
    private final Codec<S> codec;

    protected StacksResourceHandler(int size, S emptyStack, Codec<S> codec) {
        this.stacks = NonNullList.withSize(size, emptyStack);
        this.emptyStack = emptyStack;
        this.codec = codec;
    }

    protected abstract T getResourceFrom(S stack);

    protected abstract int getAmountFrom(S stack);

    protected abstract S getStackFrom(T resource, int amount);

    protected abstract S copyOf(S stack);

    /** How much of resource the slot can hold. */
    protected abstract int getCapacity(int index, T resource);

    public boolean isValid(int index, T resource) {
        return true;
    }

    /** A slot changed; previousContents is what it held before. */
    protected void onContentsChanged(int index, S previousContents) {}

    /** Sets a slot at once, outside any transaction. */
    public void set(int index, T resource, int amount) {
        S previous = stacks.get(index);
        stacks.set(index, resource.isEmpty() || amount <= 0 ? emptyStack : getStackFrom(resource, amount));
        onContentsChanged(index, previous);
    }

    @Override
    public int size() {
        return stacks.size();
    }

    @Override
    public T getResource(int index) {
        return getResourceFrom(stacks.get(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return getAmountFrom(stacks.get(index));
    }

    @Override
    public long getCapacityAsLong(int index, T resource) {
        return getCapacity(index, resource);
    }

    @Override
    public int insert(int index, T resource, int amount, TransactionContext transaction) {
        // An empty resource or a negative amount just returns 0 here, unlike the NeoForge transfer
        // API, whose insert throws an IllegalArgumentException for either.
        if (resource.isEmpty() || amount <= 0 || !isValid(index, resource)) return 0;
        S current = stacks.get(index);
        int have = getAmountFrom(current);
        if (have > 0 && !resource.equals(getResourceFrom(current))) return 0;
        int n = Math.min(amount, getCapacity(index, resource) - have);
        if (n <= 0) return 0;
        updateSnapshots(transaction);
        stacks.set(index, getStackFrom(resource, have + n));
        return n;
    }

    @Override
    public int extract(int index, T resource, int amount, TransactionContext transaction) {
        // Likewise an empty resource or a negative amount gives 0 here, where the NeoForge
        // transfer API's extract throws.
        if (resource.isEmpty() || amount <= 0) return 0;
        S current = stacks.get(index);
        int have = getAmountFrom(current);
        if (have <= 0 || !resource.equals(getResourceFrom(current))) return 0;
        int n = Math.min(amount, have);
        updateSnapshots(transaction);
        stacks.set(index, have - n <= 0 ? emptyStack : getStackFrom(resource, have - n));
        return n;
    }

    @Override
    protected List<S> createSnapshot() {
        List<S> copy = new ArrayList<>(stacks.size());
        for (S s : stacks) copy.add(copyOf(s));
        return copy;
    }

    @Override
    protected void revertToSnapshot(List<S> snapshot) {
        for (int i = 0; i < snapshot.size() && i < stacks.size(); i++) stacks.set(i, snapshot.get(i));
    }

    @Override
    protected void onRootCommit(List<S> originalState) {
        for (int i = 0; i < originalState.size() && i < stacks.size(); i++) {
            S before = originalState.get(i);
            S now = stacks.get(i);
            if (getAmountFrom(before) != getAmountFrom(now) || !getResourceFrom(before).equals(getResourceFrom(now))) {
                onContentsChanged(i, before);
            }
        }
    }

    public void serialize(ValueOutput output) {
        output.store("stacks", codec.listOf(), List.copyOf(stacks));
    }

    /** Reads the slots back; slots missing from the saved list become empty. */
    public void deserialize(ValueInput input) {
        List<S> saved = input.read("stacks", codec.listOf()).orElse(List.of());
        for (int i = 0; i < stacks.size(); i++) stacks.set(i, i < saved.size() ? saved.get(i) : emptyStack);
    }
}
