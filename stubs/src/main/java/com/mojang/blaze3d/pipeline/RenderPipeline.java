// Stand-in for the game's render pipeline description (com.mojang.blaze3d.pipeline.RenderPipeline).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Inert: a named pipeline and its depth test; nothing is compiled or drawn. */
public final class RenderPipeline {
    /**
     * Only the location and depth test are kept here, while the game's pipeline also carries
     * shaders, blending, vertex format and other draw settings that this stub has no means to set.
     */
    private final Identifier location;
    private final DepthTestFunction depthTestFunction;

    private RenderPipeline(Identifier location, DepthTestFunction depthTestFunction) {
        this.location = location;
        this.depthTestFunction = depthTestFunction;
    }

    /** A builder starting from the given shared parts, later ones overriding earlier ones. */
    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            if (snippet.location != null) builder.location = snippet.location;
            if (snippet.depthTestFunction != null) builder.depthTestFunction = snippet.depthTestFunction;
        }
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }

    /** Settings shared by several pipelines. */
    public static final class Snippet {
        private final @Nullable Identifier location;
        private final @Nullable DepthTestFunction depthTestFunction;

        private Snippet(@Nullable Identifier location, @Nullable DepthTestFunction depthTestFunction) {
            this.location = location;
            this.depthTestFunction = depthTestFunction;
        }
    }

    public static final class Builder {
        private @Nullable Identifier location;
        private @Nullable DepthTestFunction depthTestFunction;

        private Builder() {}

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withDepthTestFunction(DepthTestFunction depthTestFunction) {
            this.depthTestFunction = depthTestFunction;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(location, depthTestFunction);
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("A render pipeline needs a location");
            return new RenderPipeline(location, depthTestFunction == null ? DepthTestFunction.LEQUAL_DEPTH_TEST : depthTestFunction);
        }
    }
}
