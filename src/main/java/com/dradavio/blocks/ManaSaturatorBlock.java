package com.dradavio.blocks;

import com.dradavio.blockentity.ManaSaturatorBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModItems;
import com.dradavio.items.ForgeHammerItem;
import com.dradavio.items.UpgradeItem;
import com.dradavio.system.EndRodRitual;
import com.dradavio.system.SaturatorStructure;
import com.dradavio.upgrade.UpgradeType;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The Mana Saturator's controller block. It has two modes:
 * <ul>
 *   <li><b>Unformed</b> (compact shape): acts as an anvil. The hammer reports its state, a diamond
 *       block on the empty anvil starts the end rod ritual, a manual input is placed on the anvil,
 *       and an empty hand takes the anvil item back, cancels the ritual (sneaking) or tries to
 *       form the structure.</li>
 *   <li><b>Formed</b> (full structure): the hammer toggles auto-output, the redstone module is
 *       installed or cycled, inputs go into the deck, and an empty hand takes from the decks,
 *       removes the redstone module (sneaking) or shows the status.</li>
 * </ul>
 */
public class ManaSaturatorBlock extends Block implements RemovalAware, EntityBlock {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    private static final VoxelShape COMPACT_SHAPE_NS = Block.box(0, 0, 2.5, 16, 15.2, 13.5);
    private static final VoxelShape COMPACT_SHAPE_EW = Block.box(2.5, 0, 0, 13.5, 15.2, 16);

    public ManaSaturatorBlock(Properties properties) {
        super(properties
                .sound(SoundType.NETHERITE_BLOCK)
                .strength(5.0F, 8.0F)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK)
                .lightLevel(state -> state.getValue(FORMED) ? 9 : 6));
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FORMED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FORMED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        if (state.getValue(FORMED)) return SaturatorShapes.of(SaturatorStructure.CONTROLLER, facing);
        return facing.getAxis() == Direction.Axis.X ? COMPACT_SHAPE_EW : COMPACT_SHAPE_NS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ManaSaturatorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        if (blockEntityType == ModBlockEntities.MANA_SATURATOR.get()) {
            return (lvl, p, st, be) -> ManaSaturatorBlockEntity.tick(lvl, p, st, (ManaSaturatorBlockEntity) be);
        }
        return null;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Without a saturator block entity here the item is not used on the block, so the click
        // falls through to the empty-hand path.
        if (!(level.getBlockEntity(pos) instanceof ManaSaturatorBlockEntity anvil)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // FORMED alone picks the mode: the compact block acts as an anvil, the formed one as the
        // machine.
        return state.getValue(FORMED)
                ? useItemOnFormed(stack, level, pos, player, anvil)
                : useItemOnUnformed(stack, level, pos, player, anvil);
    }

    /**
     * Unformed block used as an anvil: the hammer reports the anvil or ritual state, a running
     * ritual takes reagents, a diamond block on the empty anvil starts the ritual, and a manual
     * input is placed on the anvil.
     */
    private static InteractionResult useItemOnUnformed(ItemStack stack, Level level, BlockPos pos,
                                                       Player player, ManaSaturatorBlockEntity anvil) {
        // An empty stack falls through to useWithoutItem, which takes the anvil item back or
        // cancels the ritual.
        if (stack.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (stack.getItem() instanceof ForgeHammerItem) {
            // The hammer only reports here: the ritual prompt, or what the anvil holds.
            if (!level.isClientSide()) {
                // A nonzero rod stage means a ritual is running, so the hammer shows the ritual
                // prompt instead of the anvil contents.
                if (anvil.rodStage() != 0) {
                    player.sendOverlayMessage(anvil.rodStatusPrompt().withStyle(ChatFormatting.AQUA));
                } else {
                    player.sendOverlayMessage(Component.translatable(
                            anvil.anvilItem().isEmpty()
                                    ? "message.golem_logix.anvil.empty"
                                    : "message.golem_logix.anvil.use_hammer"));
                }
            }
            return InteractionResult.SUCCESS;
        }
        // Mid-ritual: in a wait stage the held item is offered as a reagent; otherwise only the
        // current prompt is shown.
        if (anvil.rodStage() != 0) {
            if (!level.isClientSide()) {
                // Only wait stages take reagents; in any other stage the click just repeats the
                // prompt and the stack is never touched.
                if (EndRodRitual.isWaitStage(anvil.rodStage())) {
                    // Creative players pass instabuild so a reagent can be accepted without using
                    // up the held stack.
                    EndRodRitual.ReagentStep step = anvil.tryInsertRodReagent(stack, player.getAbilities().instabuild);
                    if (step.accepted()) {
                        player.sendOverlayMessage(anvil.rodStatusPrompt().withStyle(
                                EndRodRitual.isHammerStage(step.newStage()) ? ChatFormatting.AQUA : ChatFormatting.GREEN));
                    } else {
                        player.sendOverlayMessage(anvil.rodStatusPrompt()
                                .withStyle(net.minecraft.ChatFormatting.YELLOW));
                    }
                } else {
                    player.sendOverlayMessage(anvil.rodStatusPrompt().withStyle(ChatFormatting.AQUA));
                }
            }
            return InteractionResult.SUCCESS;
        }
        // A diamond block held at an empty anvil starts the ritual; this path does not go through isInput().
        if (anvil.anvilItem().isEmpty() && stack.is(net.minecraft.world.item.Items.DIAMOND_BLOCK)) {
            if (!level.isClientSide()) {
                // Only one diamond block goes onto the anvil; the rest of the stack stays in the
                // hand.
                anvil.startRodRitual(stack.copyWithCount(1));
                if (!player.getAbilities().instabuild) stack.shrink(1);
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.ANVIL_PLACE,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.4F, 1.2F);
                player.sendOverlayMessage(Component.translatable("message.golem_logix.rod_ritual.started")
                        .withStyle(ChatFormatting.AQUA));
            }
            return InteractionResult.SUCCESS;
        }
        // Items that are not inputs fall through to the empty-hand path, so a click with one can
        // still take the anvil item or form the structure.
        if (!ManaSaturatorBlockEntity.isInput(level, stack)) return InteractionResult.TRY_WITH_EMPTY_HAND;

        if (!level.isClientSide()) {
            // Only manual inputs go on the anvil; other inputs get a message and stay in the hand.
            if (!ManaSaturatorBlockEntity.isManualInput(level, stack)) {
                // Inputs that are not manual need the formed machine.
                player.sendOverlayMessage(Component.translatable("message.golem_logix.anvil.needs_machine"));
            } else if (!anvil.anvilItem().isEmpty()) {
                player.sendOverlayMessage(Component.translatable("message.golem_logix.anvil.busy"));
            } else {
                anvil.placeOnAnvil(stack);
                // Creative placement leaves the held stack as it is.
                if (!player.getAbilities().instabuild) stack.shrink(1);
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.ANVIL_PLACE,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.3F, 1.4F);
                // The 4 fills the translated message; this code never uses it as a count.
                player.sendOverlayMessage(Component.translatable("message.golem_logix.anvil.placed", ManaSaturatorBlockEntity.MANUAL_HITS));
            }
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Formed structure: the hammer toggles auto-output, the redstone module installs/cycles, and any
     * other input goes into the deck. The deck is emptied with an empty hand in {@link #useWithoutItem}.
     */
    private static InteractionResult useItemOnFormed(ItemStack stack, Level level, BlockPos pos,
                                                     Player player, ManaSaturatorBlockEntity saturator) {
        // An empty stack falls through to useWithoutItem, which empties the decks or shows the
        // status.
        if (stack.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (stack.getItem() instanceof ForgeHammerItem) {
            if (!level.isClientSide()) {
                boolean on = saturator.toggleAutoOutput();
                player.sendOverlayMessage(Component.translatable("message.golem_logix.saturator.auto_output",
                        Component.translatable(on ? "gui.golem_logix.auto_output.on"
                                : "gui.golem_logix.auto_output.off")));
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.COMPARATOR_CLICK,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, on ? 1.4F : 0.9F);
            }
            return InteractionResult.SUCCESS;
        }
        if (stack.getItem() instanceof UpgradeItem up && up.type() == UpgradeType.REDSTONE) {
            if (!level.isClientSide()) {
                boolean installed = saturator.installOrCycleRedstone();
                // The module is used up only when it is newly installed; cycling the mode of an
                // installed module keeps the held item.
                if (installed && !player.getAbilities().instabuild) stack.shrink(1);
                player.sendOverlayMessage(Component.translatable(
                        installed ? "message.golem_logix.saturator.redstone_added"
                                : "message.golem_logix.saturator.redstone_mode",
                        Component.translatable(saturator.redstoneMode().key())));
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.COMPARATOR_CLICK,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, 1.2F);
            }
            return InteractionResult.SUCCESS;
        }
        // PASS here, not TRY_WITH_EMPTY_HAND: in the formed mode a held non-input never reaches
        // the empty-hand deck take.
        if (!ManaSaturatorBlockEntity.isInput(level, stack)) return InteractionResult.PASS;
        // One item per click into the deck; a full deck keeps the item in hand.
        if (!level.isClientSide()) {
            // roomInDeck is only tested for being above zero, so each click moves exactly one
            // item.
            if (saturator.roomInDeck(stack) > 0) {
                saturator.addToDeck(stack.copyWithCount(1));
                // Unlike the anvil path, this shrink also applies in creative, so the item cannot
                // be copied into the deck.
                stack.shrink(1);
            } else {
                player.sendOverlayMessage(Component.translatable(
                        "message.golem_logix.saturator.deck_full", ManaSaturatorBlockEntity.DECK_MAX));
            }
        }
        return InteractionResult.SUCCESS;
    }

    /** Drops {@code stack} where it can be reached: the player's inventory, else at their feet. */
    private static void giveOrDrop(Level level, Player player, ItemStack stack) {
        // Whatever part of the stack does not fit in the inventory stays in the stack and is
        // dropped at the player's position.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            Containers.dropItemStack(level, player.getX(), player.getY(), player.getZ(), stack);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof ManaSaturatorBlockEntity saturator)) return InteractionResult.PASS;
        // Everything below changes state, so it runs on the server only; the client just reports
        // success.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        if (!state.getValue(FORMED)) {
            useWithoutItemUnformed(level, pos, state.getValue(FACING), player, saturator);
            return InteractionResult.CONSUME;
        }

        // Sneak + empty hand pulls the redstone module back out.
        if (player.isShiftKeyDown() && saturator.removeRedstoneModule()) {
            giveOrDrop(level, player, new ItemStack(ModItems.REDSTONE_MODULE.get()));
            return InteractionResult.CONSUME;
        }

        // Empty hand takes from the decks first; with nothing to take, it shows the status.
        ItemStack taken = saturator.takeFromDecks();
        if (!taken.isEmpty()) {
            giveOrDrop(level, player, taken);
            return InteractionResult.CONSUME;
        }
        player.sendOverlayMessage(Component.translatable("message.golem_logix.saturator.status",
                saturator.getSource(), ManaSaturatorBlockEntity.BUFFER_MAX,
                saturator.getCoolers(), SaturatorStructure.VENTS.length,
                Component.translatable(saturator.autoOutput()
                        ? "gui.golem_logix.auto_output.on" : "gui.golem_logix.auto_output.off")));
        return InteractionResult.CONSUME;
    }

    /**
     * Empty hand on the unformed block: with an item on the anvil it is taken back (or the ritual
     * is cancelled); otherwise the structure is checked and formed, or the missing part is shown.
     */
    private static void useWithoutItemUnformed(Level level, BlockPos pos, Direction facing, Player player,
                                               ManaSaturatorBlockEntity saturator) {
        if (!saturator.anvilItem().isEmpty()) {
            // Cancelling the ritual needs sneaking, so a stray click never throws away the accepted
            // reagents; a plain click shows the prompt with the cancel hint.
            if (EndRodRitual.requiresSneakToCancel(saturator.rodStage(), saturator.manualHits())) {
                if (!player.isShiftKeyDown()) {
                    player.sendOverlayMessage(saturator.rodStatusPrompt()
                            .append(Component.literal(" "))
                            .append(Component.translatable("message.golem_logix.rod_ritual.cancel_hint")
                                    .withStyle(ChatFormatting.GRAY)));
                    return;
                }
                // Every refund from the cancelled ritual goes to the player, or is dropped where
                // the inventory is full.
                for (ItemStack refund : saturator.cancelRodRitual()) giveOrDrop(level, player, refund);
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.ITEM_FRAME_REMOVE_ITEM,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, 0.9F);
                player.sendOverlayMessage(Component.translatable("message.golem_logix.rod_ritual.cancelled")
                        .withStyle(net.minecraft.ChatFormatting.YELLOW));
                return;
            }
            giveOrDrop(level, player, saturator.takeFromAnvil());
            return;
        }
        // The structure is checked only with an empty anvil; check gives either valid or the first
        // missing position and its expected block.
        SaturatorStructure.Result r = SaturatorStructure.check(level, pos, facing);
        if (r.valid()) {
            // The cast holds because this method is called only after the client-side return in
            // useWithoutItem.
            SaturatorStructure.form((ServerLevel) level, pos, facing);
        } else {
            BlockPos m = r.missingPos();
            player.sendSystemMessage(Component.translatable(
                    "message.golem_logix.saturator.unformed",
                    r.expected().getName(), m.getX(), m.getY(), m.getZ()));
            ((ServerLevel) level).sendParticles(ParticleTypes.END_ROD,
                    m.getX() + 0.5, m.getY() + 0.5, m.getZ() + 0.5, 14, 0.3, 0.3, 0.3, 0.02);
        }
    }

    /**
     * A formed controller disassembles the structure when removed; the stored items and an
     * installed redstone module are dropped at the block.
     */
    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        if (level.isClientSide()) return;
        // Only a formed controller takes the structure down; the null fourth argument goes
        // straight to disassemble.
        if (state.getValue(FORMED)) {
            SaturatorStructure.disassemble(level, pos, state.getValue(FACING), null);
        }
        // Items are dropped after disassembly, from the block entity still found at this position.
        if (level.getBlockEntity(pos) instanceof ManaSaturatorBlockEntity saturator) {
            for (ItemStack s : saturator.allItems()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, s);
            }
            // The module is not among allItems, so it is removed and dropped on its own.
            if (saturator.removeRedstoneModule()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        new ItemStack(ModItems.REDSTONE_MODULE.get()));
            }
        }
    }
}
