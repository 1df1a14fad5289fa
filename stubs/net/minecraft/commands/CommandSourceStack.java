// Stand-in for net.minecraft.commands.CommandSourceStack (who runs a command): what it is sent is printed to standard output.
package net.minecraft.commands;

import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Prints each message after the source name in brackets, marks failures, and ignores
 * broadcastToOps, which Minecraft uses to also tell operators.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    @Nullable
    private final ServerPlayer player;
    private final int permissionLevel;
    private final String name;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, @Nullable ServerPlayer player, int permissionLevel, String name) {
        this.server = server;
        this.level = level;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.name = name;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        System.out.println("[" + name + "] " + message.get().getString());
    }

    public void sendFailure(Component message) {
        System.out.println("[" + name + "] (failed) " + message.getString());
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
