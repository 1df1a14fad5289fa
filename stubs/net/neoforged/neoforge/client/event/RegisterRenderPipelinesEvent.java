// Stand-in for net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent (mod bus: custom render pipelines): keeps them for tests.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderPipelinesEvent extends Event implements IModBusEvent {
    private final List<RenderPipeline> pipelines = new ArrayList<>();

    public void registerPipeline(RenderPipeline pipeline) {
        pipelines.add(pipeline);
    }

    public List<RenderPipeline> registered() {
        return Collections.unmodifiableList(pipelines);
    }
}
