/*
 * Handles the block that anchors an Atlas structure. It owns an AtlasCoreBlockEntity that ticks
 * only on the server, and when used it reports on the golem network scanned from its position. The
 * report refreshes the core entity first, then sends one of three things: a duplicate-core
 * message; an unformed or tower message naming the expected part and its position, with particles
 * there; or a formed on/off summary. Discount and bonus lines may follow. A real removal calls
 * AtlasStructure.dress with false, while a piston move only calls GolemNetwork.nodesChanged.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.AtlasCoreBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.AtlasPart;
import com.dradavio.system.AtlasStructure;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The core of an Atlas structure. Right-clicking it reports the golem network's status. */
public class AtlasCoreBlock extends Block implements GolemNode, EntityBlock, AtlasPart, RemovalAware {

    public AtlasCoreBlock(BlockBehaviour.Properties props) {
        // Light level 10 is emitted in all states, and no block-state properties are declared.
        super(props.sound(SoundType.ANVIL).strength(6.0F).requiresCorrectToolForDrops().noOcclusion()
                .lightLevel(s -> 10));
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // losing the core undresses the structure around it
        if (!level.isClientSide()) AtlasStructure.dress(level, pos, false);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        // The super call runs first, and the structure reaction follows.
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        if (!moved) {
            // A real removal undresses the structure through onRemoved; the level is a ServerLevel
            // here, so onRemoved's client check lets it through.
            onRemoved(state, level, pos);
        } else {
            // moved by a piston: only tell the network that its nodes changed
            GolemNetwork.nodesChanged(level, pos);
        }
    }

    @Override
    public boolean canLink(BlockState self, BlockState other, Direction toOther) {
        // always links downward; on other faces only to Atlas parts
        if (toOther == Direction.DOWN) return true;
        return other.getBlock() instanceof AtlasPart;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AtlasCoreBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client or for other types, so the cast below only sees an
        // AtlasCoreBlockEntity.
        if (level.isClientSide() || type != ModBlockEntities.ATLAS_CORE.get()) return null;
        return (lvl, p, st, be) -> AtlasCoreBlockEntity.serverTick(lvl, p, st, (AtlasCoreBlockEntity) be);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof AtlasCoreBlockEntity core) {
            // The core is refreshed before any of its values below are read.
            core.refresh(level, pos);
            // When the network has no structure, st is null, and the formed message below then
            // reports 0 expanders and 0 quantum expanders.
            GolemNetwork net = GolemNetwork.scan(level, pos);
            AtlasStructure.Result st = net.structure();
            // The source text is computed before the duplicate check, though only the formed
            // message uses it; an infinite source shows as the ∞ sign.
            String source = core.isInfiniteSource() ? "∞" : core.formattedSourcePerSecond();
            if (core.isDuplicate()) {
                player.sendSystemMessage(Component.translatable("message.golem_logix.core.duplicate"));
            } else {
                // Only a non-null, invalid structure takes this path. Tower networks get a
                // different key with the same arguments: channels used, capacity, expected block
                // name, then the gap's x, y and z.
                if (st != null && !st.valid()) {
                    BlockPos m = st.missingPos();
                    player.sendSystemMessage(Component.translatable(net.isTower()
                            ? "message.golem_logix.core.tower" : "message.golem_logix.core.unformed",
                            net.channelsUsed(), net.channelCapacity(), st.expected().getName(),
                            m.getX(), m.getY(), m.getZ()));
                    // point at the missing part: a few end-rod beacons at the gap
                    if (player instanceof net.minecraft.server.level.ServerPlayer sp
                            && level instanceof net.minecraft.server.level.ServerLevel sl) {
                        // This sends 18 END_ROD particles centred on the missing block, spread 0.3
                        // on each axis at speed 0.02, to this player only.
                        sl.sendParticles(sp, ParticleTypes.END_ROD, true, true,
                                m.getX() + 0.5, m.getY() + 0.5, m.getZ() + 0.5, 18, 0.3, 0.3, 0.3, 0.02);
                    }
                } else {
                    player.sendSystemMessage(Component.translatable(
                            core.isPowered() ? "message.golem_logix.core.formed_on" : "message.golem_logix.core.formed_off",
                            net.channelsUsed(), net.channelCapacity(), net.lineCapacity(), net.deviceCount(), source,
                            st == null ? 0 : st.expanders(), st == null ? 0 : st.quantumExpanders()));
                }
                // The discount and bonus lines follow either main message and are sent only when
                // their percentage is above zero.
                int gigaDiscount = net.sourceDiscountPercent();
                if (gigaDiscount > 0) {
                    player.sendSystemMessage(Component.translatable(
                            "message.golem_logix.core.giga_discount", gigaDiscount)
                            .withStyle(ChatFormatting.GREEN));
                }
                int reactorBonus = net.channelBonusPercent();
                if (reactorBonus > 0) {
                    player.sendSystemMessage(Component.translatable(
                            "message.golem_logix.core.reactor_bonus", reactorBonus)
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
        }
        // The use is consumed in every server case, including when no core entity is present.
        return InteractionResult.CONSUME;
    }
}
