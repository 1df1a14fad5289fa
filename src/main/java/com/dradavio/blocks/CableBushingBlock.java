package com.dradavio.blocks;

import com.dradavio.system.AtlasPart;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Cable bushing: a network node. Right-click with an empty hand reports the
 * line load and channel usage at this node as a chat line.
 */
public class CableBushingBlock extends Block implements GolemNode, AtlasPart {

    public CableBushingBlock(BlockBehaviour.Properties properties) {
        super(properties
                .sound(SoundType.COPPER)
                .strength(4.0f)
                .requiresCorrectToolForDrops()
                .noOcclusion());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client returns SUCCESS without scanning; the report is built and sent only from the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // Scans the network fresh on every click, since nothing is cached here.
        GolemNetwork net = GolemNetwork.scan(level, pos);
        player.sendSystemMessage(describe(net, pos));
        return InteractionResult.CONSUME;
    }

    /** The load at {@code pos} and the channel usage of {@code net}, or a no-core notice. */
    public static Component describe(GolemNetwork net, BlockPos pos) {
        // Without a core, no load or capacity figures are shown.
        if (!net.hasCore()) {
            return Component.translatable("message.golem_logix.bushing.no_core");
        }
        // The format arguments, in order, are: load here, line capacity, channels used, channel
        // capacity. The translation string has to keep that order.
        return Component.translatable("message.golem_logix.bushing.line",
                net.loadAt(pos), net.lineCapacity(), net.channelsUsed(), net.channelCapacity());
    }
}
