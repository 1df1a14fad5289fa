/*
 * Implements a horizontally facing terminal whose state holds FACING and an ACTIVE flag, which
 * default to north and false. On the server, using it scans the golem network from its position,
 * shows the network's access error as an overlay if there is one, and then checks the terminal
 * permissions in BlockSecurity before opening a TerminalMenu. Subclasses decide only whether the
 * menu has a crafting grid and which title key it uses.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.TerminalBlockEntity;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** Base for the terminal blocks — right-click opens the terminal menu for the network. */
abstract class AbstractTerminalBlock extends HorizontalDirectionalBlock implements GolemNode, EntityBlock {

    protected AbstractTerminalBlock(BlockBehaviour.Properties props) {
        // Light level 6 is emitted in every state, regardless of ACTIVE.
        super(props.sound(SoundType.METAL).strength(3.0F).noOcclusion().lightLevel(s -> 6).requiresCorrectToolForDrops());
        // ACTIVE starts false here, and nothing in this class changes it.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(GolemProperties.ACTIVE, false));
    }

    /** True when the terminal's menu has a crafting grid. */
    protected abstract boolean hasCraftingGrid();

    /** Translation key for the menu title. */
    protected abstract String menuTitleKey();

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TerminalBlockEntity(pos, state);
    }

    @Override
    public int channelCost() {
        return 1;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // The network is scanned afresh on every use.
            GolemNetwork net = GolemNetwork.scan(level, pos);
            // refuse access when the network reports an error for this position
            String accessError = net.accessError(pos);
            if (accessError != null) {
                sp.sendOverlayMessage(Component.translatable(accessError));
                return InteractionResult.CONSUME;
            }
            // The player needs at least one of INSERT, EXTRACT or CRAFT; BlockSecurity sends the
            // denial overlay.
            if (!BlockSecurity.allowTerminal(net, player)) return InteractionResult.CONSUME;
            // The flag is read once, so the server menu and the client buffer get the same value.
            boolean crafting = hasCraftingGrid();
            // The server menu is built from this position twice, this block, crafting, false and
            // 0; the client receives only the two booleans written below, in that order.
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new TerminalMenu(id, inv, level, pos, pos, this, crafting, false, 0),
                    Component.translatable(menuTitleKey())), buf -> {
                buf.writeBoolean(crafting);   // hasCrafting
                buf.writeBoolean(false);
            });
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The terminal is placed facing the player: a player looking north gets a terminal facing
        // south.
        return this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // ACTIVE must be declared here because the constructor's default state sets it.
        b.add(FACING, GolemProperties.ACTIVE);
    }
}
