// Stand-in for net.neoforged.neoforge.server.ServerLifecycleHooks (the running server): set by the launcher.
package net.neoforged.neoforge.server;

import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    @Nullable
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    @Nullable
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Launcher: the server that started (or null once it stopped). */
    public static void setCurrentServer(@Nullable MinecraftServer server) {
        currentServer = server;
    }
}
