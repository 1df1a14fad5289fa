package com.dradavio.items;

import com.dradavio.data.PatternData;
import com.dradavio.init.ModDataComponents;
import com.dradavio.system.ItemKey;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * A punched card encoding a crafting or processing pattern. Shift+right-click
 * clears a written card back to a blank one of the same stack size.
 */
public class CopperPunchCardItem extends Item {

    public CopperPunchCardItem(Properties properties) {
        // Blank cards stack to 64. Written cards override this to 1 through the MAX_STACK_SIZE
        // component set in written().
        super(properties.stacksTo(64));
    }

    /** Whether this stack carries any encoded pattern (i.e. is a written card rather than a blank one). */
    public static boolean hasPattern(ItemStack stack) {
        // The component's presence alone marks a card as written, whatever the PatternData holds.
        return stack.has(ModDataComponents.PATTERN.get());
    }

    /** A new single, unstackable card of {@code card} carrying {@linkplain PatternData pattern}. */
    public static ItemStack written(Item card, PatternData data) {
        ItemStack s = new ItemStack(card, 1);
        s.set(ModDataComponents.PATTERN.get(), data);
        // A written card is capped at 1, so two cards with equal patterns never merge into one
        // stack.
        s.set(DataComponents.MAX_STACK_SIZE, 1);
        return s;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Shift+right-click clears a written card back to a blank one. Keeps the stack size, wipes the pattern data.
        if (player.isShiftKeyDown() && hasPattern(stack)) {
            // Only the server swaps the stack, messages and plays the sound. The client still
            // returns SUCCESS below so both sides agree the click was used.
            if (!level.isClientSide()) {
                // The new stack carries no components. It drops the pattern, the stack-size cap
                // and anything else on the card, so the blank stacks to 64 again.
                player.setItemInHand(hand, new ItemStack(stack.getItem(), stack.getCount()));
                player.sendOverlayMessage(Component.translatable("message.golem_logix.card.cleared"));
                // A null player makes the sound play for everyone nearby, including the player who
                // cleared the card.
                level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8F, 0.8F);
            }
            return InteractionResult.SUCCESS;
        }
        // A blank card, or a click without sneaking, gets the default item behaviour.
        return super.use(level, player, hand);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Written cards shimmer.
        return hasPattern(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag tooltipFlag) {
        PatternData data = stack.get(ModDataComponents.PATTERN.get());
        if (data != null) {
            // Written cards list their pattern; blank ones say they are blank.
            appendPatternTooltip(data, lines);
        } else {
            lines.accept(Component.translatable("tooltip.golem_logix.punch_card.blank")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        super.appendHoverText(stack, context, display, lines, tooltipFlag);
    }

    /**
     * Appends the pattern's mode, whether it is fuzzy, aggregated ingredient totals, tag-resolution hints (which item
     * each {@code #tag} input slot holds), aggregated output totals, and a hint on clearing the card.
     */
    private static void appendPatternTooltip(PatternData data, Consumer<Component> lines) {
        // --- Mode + fuzzy.
        lines.accept(Component.translatable(data.crafting()
                ? "tooltip.golem_logix.punch_card.mode_crafting" : "tooltip.golem_logix.punch_card.mode_processing")
                .withStyle(ChatFormatting.GREEN));
        if (data.isFuzzy()) {
            lines.accept(Component.translatable(data.crafting()
                    ? "tooltip.golem_logix.punch_card.fuzzy_crafting" : "tooltip.golem_logix.punch_card.fuzzy_processing")
                    .withStyle(ChatFormatting.AQUA));
        }

        // --- Aggregated inputs.
        lines.accept(Component.translatable("tooltip.golem_logix.punch_card.inputs").withStyle(ChatFormatting.GRAY));
        // There is one row per distinct item key, with counts already summed across slots, listed
        // in the map's iteration order.
        for (Map.Entry<ItemKey, Integer> e : data.ingredientTotals().entrySet()) {
            lines.accept(line(e.getValue(), e.getKey().stack()));
        }
        // Tag-resolution hints: the item held in each #tag input slot. Only tag entries get one.
        for (int i = 0; i < data.inputs().size(); i++) {
            // spec(i) is read for each input index, so it must cover every index of inputs().
            if (data.spec(i).startsWith("#")) {
                // Shows the name of the item in that slot, then the tag spec it stands for.
                lines.accept(Component.literal("  ≈ ").append(data.inputs().get(i).getHoverName())
                        .append(" → " + data.spec(i)).withStyle(ChatFormatting.DARK_AQUA));
            }
        }

        // --- Aggregated outputs.
        lines.accept(Component.translatable("tooltip.golem_logix.punch_card.outputs").withStyle(ChatFormatting.GRAY));
        for (Map.Entry<ItemKey, Integer> e : data.outputTotals().entrySet()) {
            lines.accept(line(e.getValue(), e.getKey().stack()));
        }

        lines.accept(Component.translatable("tooltip.golem_logix.punch_card.clear_hint")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    /** A single indented, aqua "{@code 3x item name}" tooltip row. */
    private static MutableComponent line(int count, ItemStack stack) {
        // A count of 3 and an item named Iron Ingot give "  3x Iron Ingot". The aqua style covers
        // the whole row, appended name included.
        return Component.literal("  " + count + "x ").append(stack.getHoverName()).withStyle(ChatFormatting.AQUA);
    }
}
