// Stand-in for the loader's data attachment type (net.neoforged.neoforge.attachment.AttachmentType).
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;

import java.util.Objects;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * A kind of data kept on an attachment holder (entity, block entity): its default value, how it is
 * saved (a MapCodec, or not at all) and whether a player keeps it through death. The holders call
 * {@link #createDefault()} on first access, save through {@link #codec()} and copy on respawn when
 * {@link #copyOnDeath()} is true.
 */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final @Nullable MapCodec<T> codec;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** A fresh default value for a holder that has none yet. */
    public T createDefault() {
        return Objects.requireNonNull(defaultValue.get(), "Attachment default value is null");
    }

    /** How the value is saved with its holder; null when it is not saved. */
    public @Nullable MapCodec<T> codec() {
        return codec;
    }

    /** Whether a player's value carries over to the respawned player. */
    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private @Nullable MapCodec<T> codec;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(MapCodec<T> codec) {
            this.codec = Objects.requireNonNull(codec);
            return this;
        }

        public Builder<T> copyOnDeath() {
            if (codec == null) throw new IllegalStateException("copyOnDeath requires a serializer");
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
