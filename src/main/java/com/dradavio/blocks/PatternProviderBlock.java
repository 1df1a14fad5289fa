/*
 * Defines a network device whose output side lives in a blockstate property, OUTPUT, instead of a
 * facing. The ProviderOutput value either names a single Direction or, when its direction() is
 * null, names no single face. rotate and mirror move a single-face value and leave the other kind
 * unchanged. The block entity ticks only on the server. A click opens a menu over its pattern
 * container, its returns container, its upgrades and its menu data, and all three containers are
 * dropped on removal.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.PatternProviderBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.PatternProviderMenu;
import com.dradavio.system.GolemNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The pattern provider: a network device holding encoded patterns; it pushes their inputs
 * out of the faces named by {@link #OUTPUT} and takes the results back.
 */
public class PatternProviderBlock extends Block implements GolemNode, EntityBlock, RemovalAware {

    /** The faces pattern inputs are pushed out of; ALL for every face. */
    public static final EnumProperty<ProviderOutput> OUTPUT = EnumProperty.create("output", ProviderOutput.class);

    /**
     * Without noOcclusion, this block occludes neighbouring faces like a full cube, and it needs
     * the correct tool to drop.
     */
    public PatternProviderBlock(BlockBehaviour.Properties properties) {
        super(properties.sound(SoundType.COPPER).strength(3.5F).requiresCorrectToolForDrops());
        // Every new provider starts at OUTPUT ALL until its state is changed.
        registerDefaultState(stateDefinition.any().setValue(OUTPUT, ProviderOutput.ALL));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OUTPUT);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // A null direction means no single face, so the state is returned unchanged. Otherwise the
        // face is rotated and mapped back; for example, a north OUTPUT under CLOCKWISE_90 becomes
        // ProviderOutput.of(east).
        Direction d = state.getValue(OUTPUT).direction();
        return d == null ? state : state.setValue(OUTPUT, ProviderOutput.of(rotation.rotate(d)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Same rule as rotate: a state with a null direction is kept as is, and a single face is
        // mirrored, then mapped back through ProviderOutput.of.
        Direction d = state.getValue(OUTPUT).direction();
        return d == null ? state : state.setValue(OUTPUT, ProviderOutput.of(mirror.mirror(d)));
    }

    @Override
    public int channelCost() {
        // A fixed cost of one channel, read through GolemNode.
        return 1;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PatternProviderBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker at all, and the server ticks only the provider type, which makes
        // the cast below sound.
        if (level.isClientSide() || type != ModBlockEntities.PATTERN_PROVIDER.get()) return null;
        return (lvl, p, st, be) -> PatternProviderBlockEntity.serverTick(lvl, p, st, (PatternProviderBlockEntity) be);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the server opens the menu.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // If the provider entity is missing, no menu opens, but the click is still consumed.
        if (level.getBlockEntity(pos) instanceof PatternProviderBlockEntity be) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new PatternProviderMenu(id, inv, be.getContainer(), be.getReturns(),
                            be.getUpgrades(), be.menuData()),
                    Component.translatable("block.golem_logix.pattern_provider")));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof PatternProviderBlockEntity be) {
            // All three containers the menu exposes are dropped at pos, and only while the entity
            // still exists there.
            Containers.dropContents(level, pos, be.getContainer());
            Containers.dropContents(level, pos, be.getReturns());
            Containers.dropContents(level, pos, be.getUpgrades());
        }
    }
}
