package com.dradavio.items;

import com.dradavio.blocks.ManaSaturatorBlock;
import com.dradavio.system.SourceHelper;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Forge hammer. It never breaks an unformed mana saturator, which serves as its anvil.
 *
 * <p>When Source is required, the hammer holds up to {@link #MAX_CHARGE} Source, charged by right-clicking a block
 * that provides it, and each strike spends {@link #STRIKE_COST}. Otherwise strikes are free.
 */
public class ForgeHammerItem extends Item {

    /** Most Source the hammer holds. */
    public static final int MAX_CHARGE = 4000;

    /** Source spent per strike - 40 strikes from full. */
    public static final int STRIKE_COST = 100;

    public ForgeHammerItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    /** Stored Source. */
    public static int getCharge(ItemStack stack) {
        return SourceChargeHelper.get(stack);
    }

    /** Sets the stored Source, with {@link #MAX_CHARGE} as the cap. */
    public static void setCharge(ItemStack stack, int charge) {
        // Only the upper bound comes from here. Any value above MAX_CHARGE is cut to 4000.
        SourceChargeHelper.set(stack, charge, MAX_CHARGE);
    }

    /**
     * Whether a strike may proceed: always when Source is not required, otherwise only with at least
     * {@link #STRIKE_COST} stored.
     */
    public static boolean canStrike(ItemStack stack) {
        // When Source is not required the stored charge is ignored entirely.
        return !SourceHelper.sourceRequired() || getCharge(stack) >= STRIKE_COST;
    }

    /** Spends one strike's cost; does nothing when Source is not required. */
    public static void spendStrike(ItemStack stack) {
        // Meant to follow a true canStrike. For example, 100 stored drops to 0, and 4000 leaves
        // 3900.
        if (SourceHelper.sourceRequired()) setCharge(stack, getCharge(stack) - STRIKE_COST);
    }

    /** Whether {@code state} is an unformed mana saturator, the hammer's anvil. */
    public static boolean isAnvil(BlockState state) {
        // Only the unformed saturator counts. A formed one breaks like any other block.
        return state.getBlock() instanceof ManaSaturatorBlock
                && !state.getValue(ManaSaturatorBlock.FORMED);
    }

    /** Swinging at an anvil must never start breaking it. */
    @Override
    public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity miner) {
        // False stops mining progress on the anvil. Every other block breaks normally.
        return !isAnvil(state);
    }

    /** Right-clicking a block charges the hammer from it when possible. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        // PASS when nothing was charged, so the click goes on to the block's and item's other
        // handling.
        return SourceChargeHelper.tryChargeFromBlock(context, MAX_CHARGE, "message.golem_logix.hammer.charged",
                "message.golem_logix.hammer.nothing_to_charge", 1.2f) ? InteractionResult.SUCCESS
                : InteractionResult.PASS;
    }

    /** Re-equip animation only on a slot change or a different item, not when the charge changes. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // The charge is stored on the stack, so comparing whole stacks would replay the animation
        // each time the charge changes. Only the item is compared.
        return slotChanged || !oldStack.is(newStack.getItem());
    }

    // ---- Charge bar ----

    public boolean isBarVisible(ItemStack stack) {
        // The bar is scaled against the 4000 maximum, not against any block's capacity.
        return SourceChargeHelper.isBarVisible(stack, MAX_CHARGE);
    }

    public int getBarWidth(ItemStack stack) {
        return SourceChargeHelper.barWidth(stack, MAX_CHARGE);
    }

    public int getBarColor(ItemStack stack) {
        return SourceChargeHelper.BAR_COLOR; // magic purple
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> lines, TooltipFlag flag) {
        lines.accept(Component.translatable("tooltip.golem_logix.forge_hammer").withStyle(ChatFormatting.GRAY));
        if (SourceHelper.sourceRequired()) { // charge only matters when Source is required
            // The arguments are stored charge, maximum and cost per strike, in that order.
            lines.accept(Component.translatable("tooltip.golem_logix.forge_hammer.charge",
                    getCharge(stack), MAX_CHARGE, STRIKE_COST).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        super.appendHoverText(stack, context, display, lines, flag);
    }
}
