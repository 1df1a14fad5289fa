package com.dradavio.blocks;

import com.dradavio.security.SecurityPermission;
import com.dradavio.system.GolemNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Block-level permission checks for golem-net blocks. A denied player gets an overlay message.
 */
final class BlockSecurity {

    private BlockSecurity() {}

    /** Requires the BUILD permission on the network at this position. */
    static boolean allowBuild(Level level, BlockPos pos, Player player) {
        // Scans the network at the block's position and checks BUILD; a denied player gets the
        // overlay.
        return allow(GolemNetwork.scan(level, pos), player, SecurityPermission.BUILD);
    }

    static boolean allow(GolemNetwork net, Player player, SecurityPermission perm) {
        if (net.hasPermission(player, perm)) return true;
        deny(player);
        return false;
    }

    /** Terminals open only if the player may insert, extract or craft. */
    static boolean allowTerminal(GolemNetwork net, Player player) {
        // Any one of the three permissions is enough; they are checked in this order and stop at
        // the first granted.
        if (net.hasPermission(player, SecurityPermission.INSERT)
                || net.hasPermission(player, SecurityPermission.EXTRACT)
                || net.hasPermission(player, SecurityPermission.CRAFT)) return true;
        deny(player);
        return false;
    }

    private static void deny(Player player) {
        // Only server players get the message; otherwise denial is silent.
        if (player instanceof ServerPlayer sp) {
            sp.sendOverlayMessage(Component.translatable("message.golem_logix.security_denied"));
        }
    }
}
