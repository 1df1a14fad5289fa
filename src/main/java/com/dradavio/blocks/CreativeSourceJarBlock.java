/*
 * A source jar block that creates a CreativeSourceJarBlockEntity and gives it a server-only ticker
 * calling the entity's static serverTick; removal needs no cleanup.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.CreativeSourceJarBlockEntity;
import com.dradavio.init.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The creative source jar: an endless source that pushes into its neighbours once a second. */
public class CreativeSourceJarBlock extends Block implements EntityBlock, RemovalAware {

    public CreativeSourceJarBlock(BlockBehaviour.Properties properties) {
        // Glass sounds, strength 1.5 and no tool requirement for drops; noOcclusion keeps faces
        // behind the glass drawn.
        super(properties.sound(SoundType.GLASS).strength(1.5F).noOcclusion());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CreativeSourceJarBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, and the type check keeps the cast in the ticker valid.
        if (level.isClientSide() || type != ModBlockEntities.CREATIVE_SOURCE_JAR.get()) return null;
        // The ticker runs on every server tick, so the once-a-second pacing happens inside
        // serverTick.
        return (lvl, p, st, be) -> CreativeSourceJarBlockEntity.serverTick(lvl, p, st, (CreativeSourceJarBlockEntity) be);
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // The jar holds nothing to drop.
    }
}
