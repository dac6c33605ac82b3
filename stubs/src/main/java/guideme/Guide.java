// Stand-in for GuideME's guide (guideme.Guide); inert.
package guideme;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** A guide book: its id and the resource folder its pages are read from. Built guides are kept by id. */
public final class Guide {
    private static final Map<Identifier, Guide> BUILT = new ConcurrentHashMap<>();

    private final Identifier id;
    private final @Nullable String folder;

    private Guide(Identifier id, @Nullable String folder) {
        this.id = id;
        this.folder = folder;
    }

    public static Builder builder(Identifier id) {
        return new Builder(id);
    }

    /** Collects a guide's id and folder. */
    public static final class Builder {
        private final Identifier id;
        private @Nullable String folder;

        private Builder(Identifier id) {
            this.id = id;
        }

        /** The resource folder of the pages. */
        public Builder folder(String folder) {
            this.folder = folder;
            return this;
        }

        public Guide build() {
            Guide guide = new Guide(id, folder);
            BUILT.put(id, guide);
            return guide;
        }
    }
}
