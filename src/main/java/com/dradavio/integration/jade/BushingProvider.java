/*
 * Supplies the Jade tooltip line for a cable bushing by scanning the golem network at the
 * looked-at position. The single enum instance holds one cache that every call shares, so the scan
 * runs again only when the position changes or enough time passes.
 */
package com.dradavio.integration.jade;

import com.dradavio.blocks.CableBushingBlock;
import com.dradavio.system.GolemNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade tooltip for cable bushings: line load and channel usage when the network has a core,
 * otherwise the bushing's own description. The text is cached for 20 game ticks per position.
 */
public enum BushingProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("golem_logix", "bushing_channels");

    private BlockPos cachedPos;
    private long cachedTime = Long.MIN_VALUE;
    private Component cachedText = Component.empty();

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        BlockPos pos = accessor.getPosition();
        long now = accessor.getLevel().getGameTime();
        // On the first call cachedPos is null, so equals fails and a scan runs. After that, a
        // cache made at tick 100 is reused up to tick 120 and rebuilt at 121, or at once if game
        // time went backwards.
        if (!pos.equals(cachedPos) || now - cachedTime > 20 || now < cachedTime) {
            GolemNetwork net = GolemNetwork.scan(accessor.getLevel(), pos);
            cachedText = net.hasCore()
                    ? Component.translatable("jade.golem_logix.bushing", net.loadAt(pos),
                            net.lineCapacity(), net.channelsUsed(), net.channelCapacity())
                    : CableBushingBlock.describe(net, pos);
            // Stored as an immutable copy so that a mutable position handed in later cannot change
            // the cached key.
            cachedPos = pos.immutable();
            cachedTime = now;
        }
        tooltip.add(cachedText);
    }

    @Override
    public Identifier getUid() {
        return UID;
    }
}
