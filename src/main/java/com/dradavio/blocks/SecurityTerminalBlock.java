/*
 * Defines a horizontally facing network node whose block entity stores an owner and a container of
 * cards. When a player places it, the server records that player as owner. When it is clicked, the
 * server refuses the menu to anyone other than the owner, or a player allowed game-master blocks,
 * as long as an owner is set. Otherwise the server opens SecurityTerminalMenu and writes the
 * position, owner and owner name into the opening buffer for the client's copy of the menu. On
 * removal the card container is dropped, and the block defines no ticker.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.SecurityTerminalBlockEntity;
import com.dradavio.menu.SecurityTerminalMenu;
import com.dradavio.system.GolemNode;
import com.mojang.serialization.MapCodec;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The security terminal: a network node owned by the player who placed it. Identity punch
 * cards in it grant other players their permissions on the network.
 */
public class SecurityTerminalBlock extends HorizontalDirectionalBlock implements GolemNode, EntityBlock, RemovalAware {

    public static final MapCodec<SecurityTerminalBlock> CODEC = simpleCodec(SecurityTerminalBlock::new);

    public SecurityTerminalBlock(BlockBehaviour.Properties properties) {
        // The second strength argument sets explosion resistance to 1200, far above the hardness
        // of 3.0.
        super(properties.sound(SoundType.METAL).strength(3.0F, 1200.0F).requiresCorrectToolForDrops().noOcclusion());
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front is turned toward the placer; for example, a player looking east places a
        // terminal facing west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * A placer that is not a player, or a missing block entity, leaves the owner unset, and an
     * unowned terminal is open to everyone in useWithoutItem.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The player who places the terminal owns it.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof SecurityTerminalBlockEntity be) {
            // This runs only on the server, so the owner is stored only in the server-side entity.
            be.setOwner(player);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity is created blank, and setPlacedBy fills in the owner afterwards.
        return new SecurityTerminalBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; every check and the menu itself happen on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The ServerPlayer cast supplies sp for the overlay message and the menu call; without it,
        // or without the entity, nothing opens.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof SecurityTerminalBlockEntity be) {
            // Only the owner (or an operator) manages an owned terminal.
            if (be.getOwnerId() != null && !be.isOwner(player) && !player.canUseGameMasterBlocks()) {
                // The refusal shows in the overlay, and the click is still consumed.
                sp.sendOverlayMessage(Component.translatable("message.golem_logix.security_denied"));
                return InteractionResult.CONSUME;
            }
            // The owner id and name are read once into finals, so the menu factory and the buffer
            // writer see the same values.
            final UUID owner = be.getOwnerId();
            final String name = be.getOwnerName();
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new SecurityTerminalMenu(id, inv, be.getCards(), pos, owner, name),
                    Component.translatable("block.golem_logix.security_terminal")), buf -> {
                // Read back in this order by SecurityTerminalMenu.fromNetwork.
                buf.writeBlockPos(pos);
                // A presence flag comes before the UUID because the owner may be null. For
                // example, an unowned terminal writes pos, false, name, and an owned one writes
                // pos, true, uuid, name.
                buf.writeBoolean(owner != null);
                if (owner != null) buf.writeUUID(owner);
                buf.writeUtf(name);
            });
        }
        // CONSUME is returned after the menu opens and also when the cast or lookup fails.
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof SecurityTerminalBlockEntity be) {
            // Only the card container holds real items; it is dropped at pos while the entity
            // still exists there.
            Containers.dropContents(level, pos, be.getCards());
        }
    }
}
