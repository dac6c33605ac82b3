/*
 * Holds a machine's item slots, inputs first and outputs after, with helpers to read, write,
 * shrink, test and fill them. fitsOutputs runs the same two-pass stacking as addOutputs on copies,
 * so a machine can check for room before it uses up any inputs. isValid admits an item only into
 * an input slot, and only if the owner's filter accepts it. The Automation wrapper shares the same
 * slots and also blocks extraction from inputs and insertion into outputs.
 */
package dev.allanex.processing;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A machine's slots: the first N are inputs (player-loadable, filtered by the owning machine's
 * recipes), the rest outputs.
 *
 * <p>The inventory itself is the owner's internal handler (open GUI access);
 * {@link #automation} is the external face, insert-only into inputs and
 * extract-only from outputs.
 */
public class MachineInventory extends ItemStacksResourceHandler {

	private final int inputs;
	private final Predicate<ItemStack> filter;
	private final Runnable changed;
	private final ResourceHandler<ItemResource> automation = new Automation();

	public MachineInventory(int inputs, int outputs, Predicate<ItemStack> filter, Runnable changed) {
		super(inputs + outputs);
		this.inputs = inputs;
		this.filter = filter;
		this.changed = changed;
	}

	public int inputs() {
		return inputs;
	}

	public ItemStack get(int slot) {
		return stacks.get(slot);
	}

	public void put(int slot, ItemStack stack) {
		set(slot, ItemResource.of(stack), stack.getCount());
	}

	public void shrink(int slot, int count) {
		// Shrinks a copy and writes it back through put rather than changing the held stack in
		// place. A count at or above the stack size leaves the slot empty.
		ItemStack s = stacks.get(slot).copy();
		s.shrink(count);
		put(slot, s.isEmpty() ? ItemStack.EMPTY : s);
	}

	/** Could every result stack fit the output slots right now? */
	public boolean fitsOutputs(List<ItemStack> results) {
		// Works only on copies of the output slots, so the real contents never change. Each result
		// first tops up matching stacks, then fills empty slots. For example, 10 of an item that
		// stacks to 64, with one slot holding 60, adds 4 there and then needs one empty slot for
		// the other 6.
		ItemStack[] sim = new ItemStack[size() - inputs];
		for (int i = 0; i < sim.length; i++) sim[i] = stacks.get(inputs + i).copy();
		for (ItemStack r : results) {
			int left = r.getCount();
			for (int i = 0; i < sim.length && left > 0; i++) {
				if (!sim[i].isEmpty() && ItemStack.isSameItemSameComponents(sim[i], r)) {
					int add = Math.min(left, sim[i].getMaxStackSize() - sim[i].getCount());
					sim[i].grow(add);
					left -= add;
				}
			}
			for (int i = 0; i < sim.length && left > 0; i++) {
				if (sim[i].isEmpty()) {
					int add = Math.min(left, r.getMaxStackSize());
					sim[i] = r.copyWithCount(add);
					left -= add;
				}
			}
			if (left > 0) return false;
		}
		return true;
	}

	public void addOutputs(List<ItemStack> results) {
		for (ItemStack r : results) {
			int left = r.getCount();
			for (int i = inputs; i < size() && left > 0; i++) { // stack onto existing outputs first
				ItemStack cur = stacks.get(i);
				if (!cur.isEmpty() && ItemStack.isSameItemSameComponents(cur, r)) {
					int add = Math.min(left, cur.getMaxStackSize() - cur.getCount());
					put(i, cur.copyWithCount(cur.getCount() + add));
					left -= add;
				}
			}
			// Anything still left after both passes is not stored, which is why MachineBlockEntity
			// checks fitsOutputs before it finishes an operation.
			for (int i = inputs; i < size() && left > 0; i++) {
				if (stacks.get(i).isEmpty()) {
					int add = Math.min(left, r.getMaxStackSize());
					put(i, r.copyWithCount(add));
					left -= add;
				}
			}
		}
	}

	/** Queue depth: items waiting across the input slots. */
	public int queue() {
		int n = 0;
		for (int i = 0; i < inputs; i++) n += stacks.get(i).getCount();
		return n;
	}

	public ResourceHandler<ItemResource> automation() {
		return automation;
	}

	@Override
	public boolean isValid(int index, ItemResource resource) {
		// Output slots never pass, so the filter is only consulted for input slots. It is tested
		// against a one-item stack.
		return index < inputs && filter.test(resource.toStack(1));
	}

	@Override
	protected void onContentsChanged(int index, ItemStack previousContents) {
		// Passes every slot change on to the owner's callback, which MachineBlockEntity wires to
		// setChanged.
		changed.run();
	}

	/** The external face: hoppers/pipes insert into inputs only and extract outputs only. */
	private final class Automation implements ResourceHandler<ItemResource> {
		@Override
		public int size() {
			return MachineInventory.this.size();
		}

		@Override
		public ItemResource getResource(int index) {
			return MachineInventory.this.getResource(index);
		}

		@Override
		public long getAmountAsLong(int index) {
			return MachineInventory.this.getAmountAsLong(index);
		}

		@Override
		public long getCapacityAsLong(int index, ItemResource resource) {
			return MachineInventory.this.getCapacityAsLong(index, resource);
		}

		@Override
		public boolean isValid(int index, ItemResource resource) {
			return MachineInventory.this.isValid(index, resource);
		}

		@Override
		public int insert(int index, ItemResource resource, int amount, TransactionContext tx) {
			return index < inputs ? MachineInventory.this.insert(index, resource, amount, tx) : 0; // outputs: no
		}

		@Override
		public int extract(int index, ItemResource resource, int amount, TransactionContext tx) {
			return index >= inputs ? MachineInventory.this.extract(index, resource, amount, tx) : 0; // inputs: no
		}
	}
}
