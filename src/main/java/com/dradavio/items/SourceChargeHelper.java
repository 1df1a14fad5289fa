package com.dradavio.items;

import com.dradavio.init.ModDataComponents;
import com.dradavio.system.SourceHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Source charge helpers shared by source-powered items: the charge stored as
 * {@link ModDataComponents#SOURCE_CHARGE}, its durability bar, and topping it up by clicking a
 * Source supplier block.
 */
final class SourceChargeHelper {

    /** Charge bar colour. */
    static final int BAR_COLOR = 0xB07CFF;

    private SourceChargeHelper() {}

    static int get(ItemStack stack) {
        // An unset charge reads as 0, so a new item starts empty.
        return stack.getOrDefault(ModDataComponents.SOURCE_CHARGE.get(), 0);
    }

    static void set(ItemStack stack, int charge, int maxCharge) {
        // Clamped to 0..maxCharge on every write.
        stack.set(ModDataComponents.SOURCE_CHARGE.get(), Math.max(0, Math.min(maxCharge, charge)));
    }

    /** The bar shows only while Source is required and the charge isn't full. */
    static boolean isBarVisible(ItemStack stack, int maxCharge) {
        // The bar is hidden when full, and hidden entirely when Source is disabled.
        return SourceHelper.sourceRequired() && get(stack) < maxCharge;
    }

    /** Bar width 0-13, proportional to the charge. */
    static int barWidth(ItemStack stack, int maxCharge) {
        // With max 10000 and charge 5000, the width is round(6.5) = 7. A maxCharge of 0 would
        // divide by zero, giving NaN, which rounds to 0.
        return Math.round(13.0F * (float) get(stack) / (float) maxCharge);
    }

    /**
     * Tops up the held stack's charge from the clicked block if it is a Source supplier, capped at
     * {@code maxCharge}. Returns {@code true} when the click was consumed (Source is required and the
     * block is a supplier), even if nothing was transferred; otherwise the caller handles the click.
     *
     * @param maxCharge  the capacity to top toward
     * @param chargedKey translation shown when some Source was transferred; arguments (charge, max)
     * @param fullKey    translation shown when nothing was transferred; arguments (charge, max)
     * @param chimePitch amethyst-chime pitch
     */
    static boolean tryChargeFromBlock(UseOnContext context, int maxCharge, String chargedKey, String fullKey, float chimePitch) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // When Source is disabled this returns false, so the caller's PASS lets the block handle
        // the click as usual.
        if (player == null || !SourceHelper.sourceRequired()) return false;
        BlockEntity be = level.getBlockEntity(context.getClickedPos());
        SourceHelper.Supplier jar = be == null ? null : SourceHelper.asSupplier(be);
        if (jar == null) return false;

        if (!level.isClientSide()) {
            ItemStack stack = context.getItemInHand();
            int current = get(stack);
            int need = maxCharge - current;
            // The supplier is only asked for the shortfall; a full item drains nothing. The amount
            // actually drained can be less than requested.
            int got = need <= 0 ? 0 : jar.drain(need);
            // Re-clamped in case the supplier returns more than was asked for.
            int updated = Math.max(0, Math.min(maxCharge, current + got));
            set(stack, updated, maxCharge);
            player.sendOverlayMessage(Component.translatable(
                    got > 0 ? chargedKey : fullKey, updated, maxCharge)
                    .withStyle(got > 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY));
            if (got > 0) {
                level.playSound(null, context.getClickedPos(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 0.8F, chimePitch);
            }
        }
        // Returns true on the client too, so both sides agree the click was consumed; only the
        // server moves Source.
        return true;
    }
}
