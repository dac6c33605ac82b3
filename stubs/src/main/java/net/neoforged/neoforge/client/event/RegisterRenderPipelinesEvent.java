// Stand-in for the loader's render pipeline registration event (net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent).
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;

/** Fired once on the mod bus (client); the pipelines are recorded. */
public class RegisterRenderPipelinesEvent extends Event {
    private final List<RenderPipeline> pipelines = new ArrayList<>();

    public RegisterRenderPipelinesEvent() {}

    public void registerPipeline(RenderPipeline pipeline) {
        pipelines.add(pipeline);
    }

    public List<RenderPipeline> getPipelines() {
        return Collections.unmodifiableList(pipelines);
    }
}
