/*
 * A crafting CPU block whose state holds only ACTIVE and which costs one network channel. Its
 * block entity ticks on both sides through separate static entry points. A server-side click opens
 * a CalculatorMenu over the entity, its upgrades and its menu data. Server-side removal hands
 * cleanup to the entity's dropContents.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.CryoCalculatorBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.CalculatorMenu;
import com.dradavio.system.GolemNode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The cryo calculator: a crafting CPU on the network. Its block entity drives ACTIVE itself
 * while it works, which also powers neighbouring cooling coprocessors.
 */
public class CryoCalculatorBlock extends Block implements GolemNode, EntityBlock, RemovalAware {

    public CryoCalculatorBlock(BlockBehaviour.Properties properties) {
        // Copper sounds, strength 3.5, drops only with the right tool, and no occlusion.
        super(properties.sound(SoundType.COPPER).strength(3.5F).requiresCorrectToolForDrops().noOcclusion());
        // Starts inactive; the default can only name ACTIVE because createBlockStateDefinition
        // registers it.
        registerDefaultState(stateDefinition.any().setValue(GolemProperties.ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(GolemProperties.ACTIVE);
    }

    @Override
    public int channelCost() {
        // The network counts one channel for this node.
        return 1;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CryoCalculatorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Both sides get a ticker; the type check keeps each cast valid, and the side picks
        // clientTick or serverTick.
        if (type != ModBlockEntities.CRYO_CALCULATOR.get()) return null;
        return level.isClientSide()
                ? (lvl, p, st, be) -> CryoCalculatorBlockEntity.clientTick(lvl, p, st, (CryoCalculatorBlockEntity) be)
                : (lvl, p, st, be) -> CryoCalculatorBlockEntity.serverTick(lvl, p, st, (CryoCalculatorBlockEntity) be);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the menu is opened on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof CryoCalculatorBlockEntity be) {
            // The menu gets the entity itself as well as its upgrades and menu data, plus a level
            // access bound to this level and position.
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new CalculatorMenu(id, inv, be, be.getUpgrades(), be.menuData(),
                            ContainerLevelAccess.create(level, pos)),
                    Component.translatable("block.golem_logix.cryo_calculator")));
        }
        // Consumed even when no calculator entity is found, so nothing else handles the click.
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // Upgrades drop and a running job is refunded.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CryoCalculatorBlockEntity be) {
            be.dropContents();
        }
    }
}
