// Stand-in for the game's single client option (net.minecraft.client.OptionInstance).
package net.minecraft.client;

/** One option value. */
public final class OptionInstance<T> {
    private final T value;

    public OptionInstance(T initialValue) {
        this.value = initialValue;
    }

    public T get() {
        return value;
    }
}
