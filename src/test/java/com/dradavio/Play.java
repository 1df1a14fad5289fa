package com.dradavio;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

/** What the tests do as a player on the launcher's server. */
final class Play {
    private Play() {
    }

    static MinecraftServer server() {
        return StandInLauncher.load();
    }

    static ServerPlayer player() {
        server();
        return StandInLauncher.consolePlayer();
    }

    /** Places the block's item into the empty cell pos as if its face {@code face} was clicked. */
    static InteractionResult place(ItemLike block, BlockPos pos, Direction face) {
        ServerPlayer p = player();
        ItemStack stack = new ItemStack(block);
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false)));
    }

    static void tick(int ticks) {
        MinecraftServer s = server();
        for (int i = 0; i < ticks; i++) s.tickServer(() -> true);
    }
}
