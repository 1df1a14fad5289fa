package com.dradavio;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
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
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** What the tests do as a player on the launcher's server. */
public final class Play {
    private Play() {
    }

    public static MinecraftServer server() {
        return StandInLauncher.load();
    }

    public static ServerPlayer player() {
        server();
        return StandInLauncher.consolePlayer();
    }

    /** Places the block's item into the empty cell pos as if its face {@code face} was clicked. */
    public static InteractionResult place(ItemLike block, BlockPos pos, Direction face) {
        return place(new ItemStack(block), pos, face);
    }

    /** Places this stack (its item a block item) into the empty cell pos as the console player. */
    public static InteractionResult place(ItemStack stack, BlockPos pos, Direction face) {
        ServerPlayer p = player();
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false)));
    }

    /** The player steps next to the block (wired terminals need it near) and right-clicks it with an empty hand. */
    public static InteractionResult use(ServerPlayer p, BlockPos pos) {
        p.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return p.gameMode.useItemOn(p, p.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** The console player breaks the block with this tool in hand. */
    public static boolean breakBlock(BlockPos pos, ItemStack tool) {
        ServerPlayer p = player();
        p.setItemInHand(InteractionHand.MAIN_HAND, tool);
        return p.gameMode.destroyBlock(pos);
    }

    /** A payload the client sends, as it reaches the server: encoded, decoded and handled. */
    public static void send(ServerPlayer sender, CustomPacketPayload payload) {
        NetworkRegistry.sendToServer(sender, payload);
    }

    public static void tick(int ticks) {
        MinecraftServer s = server();
        for (int i = 0; i < ticks; i++) s.tickServer(() -> true);
    }
}
