/*
 * Shows a Channel Counter's network reading in Jade in two halves. The nested Server provider
 * works out online state, channel load, capacity, reactor bonus and display mode on the server and
 * stores them in one compound tag. The client provider reads that tag back under the same key to
 * build the tooltip. If no server tag has arrived, the client uses the block entity's own values
 * instead and treats the reactor bonus as zero.
 */
package com.dradavio.integration.jade;

import com.dradavio.blockentity.ChannelCounterBlockEntity;
import com.dradavio.blocks.ChannelCounterBlock;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade plugin: a Channel Counter shows the channel use of its attached node, the reactor
 * bonus and its display mode. The server sends the numbers; without them the block entity's
 * client-side values are shown.
 */
public enum ChannelCounterProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("golem_logix", "channel_counter");
    /**
     * Both halves share this key, so changing it on one side only leaves the client always on the
     * fallback.
     */
    private static final String TAG = "golem_logix_channel_counter";

    public enum Server implements IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            Level level = accessor.getLevel();
            BlockPos pos = accessor.getPosition();
            BlockPos node = ChannelCounterBlock.attached(pos, accessor.getBlockState());
            // These defaults mean offline. They stay in place when the attached position is
            // unloaded or its block is not a GolemNode.
            boolean online = false;
            int used = 0, cap = 0, reactorBonus = 0;
            if (level.isLoaded(node) && level.getBlockState(node).getBlock() instanceof GolemNode) {
                GolemNetwork network = GolemNetwork.get(level, node);
                GolemNetwork.NodeChannels ch = network.channelsAt(node);
                // Online needs a core, a network reported online and this node counted as a
                // member. Otherwise used, cap and bonus all stay zero.
                online = network.hasCore() && network.isOnline() && ch.member();
                used = online ? ch.load() : 0;
                // The node's own capacity is used only from 1 to 99,999. A value of 0, or 100,000
                // and above, falls back to the network-wide capacity, so 250 shows 250 while 0
                // shows the network's figure.
                cap = !online ? 0
                        : (ch.capacity() > 0 && ch.capacity() < 100_000) ? ch.capacity()
                        : network.channelCapacity();
                reactorBonus = online ? network.channelBonusPercent() : 0;
            }
            // The display mode is sent along with the numbers.
            boolean showCap = accessor.getBlockEntity() instanceof ChannelCounterBlockEntity be
                    && be.showsCapacity();
            // These key names must match those read in appendTooltip, which turns any missing key
            // into false or 0.
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("online", online);
            tag.putInt("used", used);
            tag.putInt("cap", cap);
            tag.putBoolean("showCap", showCap);
            tag.putInt("reactorBonus", reactorBonus);
            data.put(TAG, tag);
        }

        @Override public Identifier getUid() { return UID; }
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        boolean online, showCap;
        int used, cap, reactorBonus;
        if (accessor.getServerData().contains(TAG)) {
            CompoundTag tag = accessor.getServerData().getCompoundOrEmpty(TAG);
            online = tag.getBooleanOr("online", false);
            used = tag.getIntOr("used", 0);
            cap = tag.getIntOr("cap", 0);
            showCap = tag.getBooleanOr("showCap", false);
            reactorBonus = tag.getIntOr("reactorBonus", 0);
        } else if (accessor.getBlockEntity() instanceof ChannelCounterBlockEntity be) {
            // No server data: fall back to the block entity's client-side values.
            online = be.online();
            used = be.used();
            cap = be.capacity();
            showCap = be.showsCapacity();
            reactorBonus = 0;
        } else return;
        if (online) {
            tooltip.add(Component.translatable("jade.golem_logix.channels_of", used, cap));
            // The boost line appears only for a positive bonus, so the fallback path never shows
            // it.
            if (reactorBonus > 0) {
                tooltip.add(Component.translatable("jade.golem_logix.reactor_boost", reactorBonus)
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        } else {
            tooltip.add(Component.translatable("jade.golem_logix.device.offline")
                    .withStyle(ChatFormatting.GRAY));
        }
        // The mode line is added whether the node is online or offline.
        tooltip.add(Component.translatable(showCap ? "jade.golem_logix.counter.mode_capacity"
                : "jade.golem_logix.counter.mode_used").withStyle(ChatFormatting.GRAY));
    }

    @Override public Identifier getUid() { return UID; }
}
