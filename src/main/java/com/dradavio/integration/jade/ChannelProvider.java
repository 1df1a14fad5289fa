/*
 * Builds the Jade tooltip lines that explain a Golem Logix node's channel state. On the server,
 * Server.appendServerData asks the GolemNetwork at the looked-at position for core, power,
 * per-node channel and network-wide figures, and packs them into one compound under TAG. On the
 * client, appendTooltip reads that compound back, and describe picks a helper by block class. Each
 * helper except the device one shows a no-core line before any usage. isNode gates both sides, and
 * CoreProvider reads the same TAG compound, so the key names written here are shared by two
 * readers.
 */
package com.dradavio.integration.jade;

import com.dradavio.blockentity.AtlasCoreBlockEntity;
import com.dradavio.blockentity.PipeBlockEntity;
import com.dradavio.blocks.AtlasConduitBlock;
import com.dradavio.blocks.AtlasCoreBlock;
import com.dradavio.blocks.CableBushingBlock;
import com.dradavio.blocks.ChannelExpanderBlock;
import com.dradavio.blocks.SnowPipeBlock;
import com.dradavio.system.ChannelCalculation;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;
import com.dradavio.system.SourceDiscount;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Channel status for Golem Logix nodes. Shows whether the block has a
 * channel; when it is missing, WHY: the network is full (with network usage),
 * a bottleneck block, no route to the core, or no core at all.
 */
public enum ChannelProvider implements IBlockComponentProvider {
    INSTANCE;

    /**
     * The client provider and its Server half return this same id, which ties the server data to
     * this tooltip.
     */
    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("golem_logix", "channels");
    /**
     * Package-visible because CoreProvider reads the network figures from the compound stored
     * under this key, so renaming it or any key written below changes what both readers see.
     */
    static final String TAG = "golem_logix_channels";

    /**
     * Requires both the GolemNode type and the golem_logix registry namespace, so a GolemNode
     * block registered under another namespace is neither queried nor described.
     */
    static boolean isNode(net.minecraft.world.level.block.state.BlockState state) {
        return state.getBlock() instanceof GolemNode
                && "golem_logix".equals(
                BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace());
    }

    public enum Server implements IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public boolean shouldRequestData(BlockAccessor accessor) {
            // Non-nodes get no request, so the server builds network data only for blocks this
            // provider will describe.
            return isNode(accessor.getBlockState());
        }

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            BlockPos pos = accessor.getPosition();
            // The per-node view below comes from this same network object, so node and network
            // figures in one compound are read together.
            GolemNetwork net = GolemNetwork.get(
                    accessor.getLevel(), pos);
            GolemNetwork.NodeChannels ch = net.channelsAt(pos);

            CompoundTag t = new CompoundTag();
            t.putBoolean("core", net.hasCore());
            t.putBoolean("online", net.isOnline());
            // needs and has drive describeDevice's online, offline and missing branches, while
            // used and max are this node's own load and capacity.
            t.putBoolean("needs", ch.needsChannel());
            t.putBoolean("has", ch.hasChannel());
            t.putInt("used", ch.load());
            t.putInt("max", ch.capacity());
            // Stored by enum constant name so that reason can turn it back with valueOf.
            t.putString("why", ch.missing().name());
            // The bottleneck position is sent even when its chunk is not loaded; only the block id
            // is skipped then, and reason shows "?" as the name.
            if (ch.bottleneck() != null) {
                BlockPos b = ch.bottleneck();
                // Written as exactly three ints, and reason treats any other length as no
                // bottleneck line.
                t.putIntArray("bpos", new int[]{b.getX(), b.getY(), b.getZ()});
                if (accessor.getLevel().isLoaded(b)) {
                    t.putString("bblock", BuiltInRegistries.BLOCK.getKey(
                            accessor.getLevel().getBlockState(b).getBlock()).toString());
                }
            }
            // Network-wide usage, shown by appendNetworkAndBoost and the NETWORK_FULL reason, and
            // read by CoreProvider in place of the core's own counts.
            t.putInt("netUsed", net.channelsUsed());
            t.putInt("netMax", net.channelCapacity());
            t.putBoolean("tower", net.isTower());
            // Each percentage is both stored for display and passed into the cost computation
            // below, so the shown discount and the shown rate use the same value.
            int gigaDiscount = net.sourceDiscountPercent();
            int reactorBonus = net.channelBonusPercent();
            t.putInt("gigaDiscount", gigaDiscount);
            t.putInt("reactorBonus", reactorBonus);
            // Effective source/second in hundredths, after the discount.
            t.putInt("spsHundredths", net.hasCore()
                    ? SourceDiscount.effectiveCostHundredths(
                            AtlasCoreBlockEntity.powerCost(net), gigaDiscount)
                    : 0);
            // The whole record sits under one key, so the client needs only a single contains
            // check to know whether it arrived.
            data.put(TAG, t);
        }

        @Override
        public Identifier getUid() {
            return UID;
        }
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor,
                              IPluginConfig config) {
        BlockState state = accessor.getBlockState();
        // Same gate as shouldRequestData, so a tooltip is built only for blocks whose data could
        // have been requested.
        if (!isNode(state))
            return;
        CompoundTag data = accessor.getServerData();
        // Without the compound the channel lines are skipped, but the plug line below can still
        // appear.
        if (data.contains(TAG)) {
            describe(tooltip, state.getBlock(), data.getCompoundOrEmpty(TAG));
        }

        // Pipe plugs are read from the client's block entity, without server data.
        if (accessor.getBlockEntity() instanceof PipeBlockEntity be
                && be.plugMask() != 0) {
            appendPlugs(tooltip, be);
        }
    }

    /**
     * Lists every plugged side in Direction.values() order inside one aqua line. For example,
     * plugs on north and down come out as the translated "down, north", because DOWN is listed
     * before NORTH.
     */
    private static void appendPlugs(ITooltip tooltip, PipeBlockEntity be) {
        net.minecraft.network.chat.MutableComponent sides =
                net.minecraft.network.chat.Component.empty();
        // first suppresses the separator before the first listed side.
        boolean first = true;
        for (net.minecraft.core.Direction d
                : net.minecraft.core.Direction.values()) {
            if (be.isPlugged(d)) {
                if (!first) sides.append(", ");
                sides.append(net.minecraft.network.chat.Component.translatable(
                        "direction.golem_logix." + d.getName()));
                first = false;
            }
        }
        tooltip.add(Component.translatable("jade.golem_logix.plugs", sides)
                .withStyle(net.minecraft.ChatFormatting.AQUA));
    }

    /**
     * Checks the block classes in a fixed order, and any node that is none of the four named types
     * is described as a device.
     */
    private static void describe(ITooltip tooltip, Block block, CompoundTag t) {
        // The Atlas Core's readout is owned by CoreProvider.
        if (block instanceof AtlasCoreBlock)
            return;
        // Missing keys read as no core and zero load, which sends conduits, bushings, expanders
        // and pipes to their no-core line.
        boolean core = t.getBooleanOr("core", false);
        int used = t.getIntOr("used", 0);
        int max = t.getIntOr("max", 0);
        if (block instanceof AtlasConduitBlock) {
            describeConduit(tooltip, t, core);
        } else if (block instanceof CableBushingBlock) {
            describeBushing(tooltip, t, core, used, max);
        } else if (block instanceof ChannelExpanderBlock) {
            describeExpander(tooltip, t, core, used, max);
        } else if (block instanceof SnowPipeBlock) {
            describePipe(tooltip, t, core, used, max);
        } else {
            describeDevice(tooltip, t, core, used, max);
        }
    }

    /**
     * Conduit: the network line and, when present, the reactor boost.
     */
    private static void describeConduit(ITooltip tooltip, CompoundTag t,
                                        boolean core) {
        if (!core) {
            tooltip.add(Component.translatable("jade.golem_logix.device.no_core")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // A conduit has no line of its own, so with a core it shows only the network-wide figures.
        appendNetworkAndBoost(tooltip, t);
    }

    /**
     * The network line (how full the whole network is) and, when a reactor
     * bonus applies, the boost line. Shared by every block that reports a
     * network.
     */
    private static void appendNetworkAndBoost(ITooltip tooltip, CompoundTag t) {
        // Both counts default to 0, so a compound without them reads as 0/0.
        tooltip.add(Component.translatable("jade.golem_logix.network",
                t.getIntOr("netUsed", 0), t.getIntOr("netMax", 0)));
        int bonus = t.getIntOr("reactorBonus", 0);
        // A bonus of zero or below adds no line.
        if (bonus > 0) {
            tooltip.add(Component.translatable("jade.golem_logix.reactor_boost", bonus)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Cable bushing: its line usage [used/max], then the network line.
     */
    private static void describeBushing(ITooltip tooltip, CompoundTag t, boolean core,
                                        int used, int max) {
        if (!core) {
            tooltip.add(Component.translatable("jade.golem_logix.device.no_core")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // used and max here are the bushing's own load and capacity from channelsAt, separate from
        // the network totals on the next line.
        tooltip.add(Component.translatable("jade.golem_logix.line", used, max));
        appendNetworkAndBoost(tooltip, t);
    }

    /**
     * Channel expander: with no capacity it is reported as closed; otherwise
     * its [used/max] occupancy and the network line.
     */
    private static void describeExpander(ITooltip tooltip, CompoundTag t, boolean core,
                                         int used, int max) {
        if (!core) {
            tooltip.add(Component.translatable("jade.golem_logix.device.no_core")
                    .withStyle(ChatFormatting.RED));
        } else if (max <= 0) {
            tooltip.add(Component.translatable("jade.golem_logix.expander.closed")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("jade.golem_logix.expander", used, max));
            appendNetworkAndBoost(tooltip, t);
        }
    }

    /**
     * Pipe: its own count through channels, where a negative max shows only the used count, then
     * the network line; without a core only the no-core line.
     */
    private static void describePipe(ITooltip tooltip, CompoundTag t, boolean core,
                                     int used, int max) {
        if (!core) {
            tooltip.add(Component.translatable("jade.golem_logix.device.no_core")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        tooltip.add(channels(used, max));
        appendNetworkAndBoost(tooltip, t);
    }

    /** Device: [online / offline / missing] + power + channel reason. */
    private static void describeDevice(ITooltip tooltip, CompoundTag t, boolean core,
                                       int used, int max) {
        // Status lines appear only when the node needs a channel. The checks run core first, then
        // power, then whether a channel was granted, and only the last case adds a reason.
        boolean needs = t.getBooleanOr("needs", false);
        boolean has = t.getBooleanOr("has", false);
        if (needs) {
            if (!core) {
                tooltip.add(Component.translatable("jade.golem_logix.device.offline")
                        .withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.translatable("jade.golem_logix.device.no_core")
                        .withStyle(ChatFormatting.RED));
            } else if (!t.getBooleanOr("online", false)) {
                tooltip.add(Component.translatable("jade.golem_logix.device.offline")
                        .withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.translatable("jade.golem_logix.device.no_power")
                        .withStyle(ChatFormatting.RED));
            } else if (has) {
                tooltip.add(Component.translatable("jade.golem_logix.device.online")
                        .withStyle(ChatFormatting.GRAY));
            } else {
                tooltip.add(Component.translatable("jade.golem_logix.device.missing")
                        .withStyle(ChatFormatting.GRAY));
                // reason gives null for an unknown cause, for NONE, and for a bottleneck without a
                // position, and only then is the line left out.
                Component why = reason(t);
                if (why != null)
                    tooltip.add(why);
            }
        }
        // has counts as the node's own one channel. With a channel, used = 3 shows the count line
        // and used = 1 does not; without a channel, any used of 1 or more shows it.
        if (core && used > (has ? 1 : 0)) {
            // Load beyond the node's own channel → show the node's column
            tooltip.add(channels(used, max));
        }
    }

    /** [used/max], or only the used count when max is negative. */
    private static Component channels(int used, int max) {
        return max < 0
                ? Component.translatable("jade.golem_logix.channels", used)
                : Component.translatable("jade.golem_logix.channels_of", used, max);
    }

    /**
     * Turns the stored cause name back into a Missing constant and builds its red line, or returns
     * null when no line applies.
     */
    private static Component reason(CompoundTag t) {
        ChannelCalculation.Missing why;
        try {
            // A name that matches no constant, including the default when the key is absent, makes
            // valueOf throw, and that becomes null rather than an exception.
            why = ChannelCalculation.Missing.valueOf(t.getStringOr("why", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
        return switch (why) {
            // The full reason repeats the network-wide totals so the player sees how much of the
            // network is in use.
            case NETWORK_FULL -> Component.translatable(
                    "jade.golem_logix.why.full",
                    t.getIntOr("netUsed", 0), t.getIntOr("netMax", 0))
                    .withStyle(ChatFormatting.RED);
            case BOTTLENECK -> {
                // A missing key yields an empty array, which fails the length check below.
                int[] p = t.getIntArray("bpos").orElse(new int[0]);
                Identifier id = Identifier.tryParse(t.getStringOr("bblock", ""));
                // An unparsable or unregistered id leaves b null, so the name shows as "?" while
                // the position is still printed.
                Block b = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
                Component name = b == null ? Component.literal("?") : b.getName();
                yield p.length == 3
                        ? Component.translatable("jade.golem_logix.why.bottleneck",
                                name, p[0], p[1], p[2]).withStyle(ChatFormatting.RED)
                        : null;
            }
            case NO_ROUTE -> Component.translatable("jade.golem_logix.why.no_route")
                    .withStyle(ChatFormatting.RED);
            // The switch has no default, so a new Missing constant must get its own case here
            // before this compiles.
            case NONE -> null;
        };
    }

    @Override
    public Identifier getUid() {
        return UID;
    }
}
