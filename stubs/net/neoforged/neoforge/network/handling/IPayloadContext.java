// Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext (who a payload came from / went to): only what the mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sending player; on the client the local player. */
    Player player();

    /** Runs the task on the receiving side's main thread (here: at once, on the calling thread). */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
