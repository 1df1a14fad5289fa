// Stand-in for net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent (mod bus, common setup): only what the mod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> futures = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        work.add(task);
        futures.add(future);
        return future;
    }

    /** Called by the launcher after the event is posted: runs the enqueued work in order. */
    public void runEnqueuedWork() {
        for (int i = 0; i < work.size(); i++) {
            try {
                work.get(i).run();
                futures.get(i).complete(null);
            } catch (RuntimeException e) {
                futures.get(i).completeExceptionally(e);
                throw e;
            }
        }
        work.clear();
        futures.clear();
    }
}
