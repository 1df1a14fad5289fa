package com.dradavio.blocks;

import com.dradavio.system.AtlasPart;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Atlas casing: the wall and roof of the Atlas shell. The structure sets PART and FACING
 * when it forms (roof caps and edge columns) and resets them to NONE/NORTH when it does not.
 */
public class AtlasCasingBlock extends Block implements AtlasPart {

    /** The look a casing takes in a formed shell. */
    public enum Part implements StringRepresentable {
        /**
         * Serialized names are the lowercase constant names, e.g. TOP_CORNER becomes "top_corner".
         * Renaming a constant changes saved states and model keys.
         */
        NONE, TOP_CORNER, TOP_EDGE, COLUMN_LOW, COLUMN_HIGH;

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the lowercasing independent of the system locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    /** The outward side of a dressed part; NORTH while unformed. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public AtlasCasingBlock(BlockBehaviour.Properties props) {
        super(props.sound(SoundType.COPPER).strength(4.5F, 6.0F).requiresCorrectToolForDrops());
        // Unformed look; the structure overwrites both values when it forms.
        this.registerDefaultState(this.stateDefinition.any().setValue(PART, Part.NONE).setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART, FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotating a NONE casing still turns FACING, though it has no visible effect.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Expressed as a rotation, the same way the other directional blocks here mirror.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
