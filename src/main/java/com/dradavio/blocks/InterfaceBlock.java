/*
 * Defines a copper network device whose work all happens in its block entity. The block creates an
 * InterfaceBlockEntity, gives it a different tick method on client and server, forwards block
 * events to it, and opens a menu over it on a bare-hand click. The menu is given the entity's
 * config, stock, inbox and upgrade containers, its menu data and the entity itself. On removal the
 * three real-item containers are dropped. Through GolemNode the block reports a fixed channel
 * cost.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.InterfaceBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.InterfaceMenu;
import com.dradavio.system.GolemNode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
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

/**
 * The golem interface: a network device that keeps its configured stock on hand for its
 * neighbours and takes what they hand it into its inbox.
 */
public class InterfaceBlock extends Block implements GolemNode, EntityBlock, RemovalAware {

    /**
     * Copper sound, 3.5 strength, tool-gated drops and no occlusion are layered onto the given
     * properties before Block sees them; without noOcclusion, neighbouring faces would be culled
     * against this block.
     */
    public InterfaceBlock(BlockBehaviour.Properties properties) {
        super(properties.sound(SoundType.COPPER).strength(3.5F).requiresCorrectToolForDrops().noOcclusion());
    }

    @Override
    public int channelCost() {
        // A fixed cost of one channel, reported to whatever network code reads GolemNode.
        return 1;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InterfaceBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only for the interface's own block-entity type; null for any other
        // type means nothing ticks.
        if (type != ModBlockEntities.INTERFACE.get()) return null;
        // The casts are sound because the type check above matched; the client and server each
        // call their own static tick method.
        return level.isClientSide()
                ? (lvl, p, st, be) -> InterfaceBlockEntity.clientTick(lvl, p, st, (InterfaceBlockEntity) be)
                : (lvl, p, st, be) -> InterfaceBlockEntity.serverTick(lvl, p, st, (InterfaceBlockEntity) be);
    }

    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The work pulse is a block event handled by the block entity.
        super.triggerEvent(state, level, pos, id, param);
        // The base result is ignored. Returning true lets the server send the event on to clients;
        // with no entity here, or an id the entity rejects, the result is false.
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.triggerEvent(id, param);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the menu is opened on the server, which syncs it to the
        // client.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // If no InterfaceBlockEntity is found at pos, no menu opens, but the click is still
        // consumed.
        if (level.getBlockEntity(pos) instanceof InterfaceBlockEntity be) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new InterfaceMenu(id, inv, be.getConfig(), be.getStock(), be.getInbox(),
                            be.getUpgrades(), be.menuData(), be),
                    Component.translatable("block.golem_logix.golem_interface")));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // The config slots are ghosts; stock, inbox and upgrades are real items.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof InterfaceBlockEntity be) {
            // The drops run on the server and only while the entity is still present at pos; if
            // the entity is already gone, nothing drops.
            Containers.dropContents(level, pos, be.getStock());
            Containers.dropContents(level, pos, be.getInbox());
            Containers.dropContents(level, pos, be.getUpgrades());
        }
    }
}
