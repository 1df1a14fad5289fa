/*
 * Identity card item that starts blank and, the first time a player uses it on the server, binds
 * to that player by writing owner UUID, owner name and a full permission mask as data components
 * on the stack. Static helpers read and write those components for other code, and of() builds a
 * card that is already bound. The tooltip turns the mask into badges through a table built once
 * when the class loads, and bound cards get the enchantment glint.
 */
package com.dradavio.items;

import com.dradavio.init.ModDataComponents;
import com.dradavio.init.ModItems;
import com.dradavio.security.SecurityPermission;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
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

/** Access credential. Blank until used, then bound to whoever uses it. */
public class IdentityPunchCardItem extends Item {

    // Pre-built permission badge strings indexed by the permission mask.
    // Avoids StringBuilder allocation and SecurityPermission.test() calls on every tooltip.
    private static final String[] PERM_BADGES = buildPermBadges();

    /**
     * Builds one entry for every mask value from 0 to ALL inclusive, so any mask ANDed with ALL is
     * a valid index; for example, a mask with only INSERT and CRAFT set maps to "[↓] [⚙]".
     */
    private static String[] buildPermBadges() {
        String[] badges = new String[SecurityPermission.ALL + 1];
        for (int perms = 0; perms < badges.length; perms++) {
            StringBuilder sb = new StringBuilder();
            if (SecurityPermission.INSERT.test(perms))  sb.append(" [↓]");
            if (SecurityPermission.EXTRACT.test(perms)) sb.append(" [↑]");
            if (SecurityPermission.CRAFT.test(perms))   sb.append(" [⚙]");
            if (SecurityPermission.BUILD.test(perms))   sb.append(" [⚒]");
            // Trimming drops the leading space of the first badge, and a mask of 0 gives an empty
            // string.
            badges[perms] = sb.toString().trim();
        }
        return badges;
    }

    public IdentityPunchCardItem(Properties properties) {
        // One card per stack, so each card keeps its own owner components.
        super(properties.stacksTo(1));
    }

    public static boolean isBound(ItemStack stack) {
        // Only the owner-id component decides whether a card is bound; the name and permission
        // components are not checked here.
        return stack.has(ModDataComponents.IDENTITY_OWNER_ID.get());
    }

    /**
     * Null for an unbound card.
     */
    public static java.util.UUID getOwnerId(ItemStack stack) {
        return stack.get(ModDataComponents.IDENTITY_OWNER_ID.get());
    }

    public static String getOwnerName(ItemStack stack) {
        var name = stack.get(ModDataComponents.IDENTITY_OWNER_NAME.get());
        // An empty string stands in for a missing name, so tooltips never receive null.
        return name != null ? name : "";
    }

    public static int getPermissions(ItemStack stack) {
        var perms = stack.get(ModDataComponents.IDENTITY_PERMISSIONS.get());
        // A missing mask is read as full access, so a card bound without a stored mask behaves
        // like one bound through use().
        return perms != null ? perms : SecurityPermission.ALL;
    }

    /** Write the current permission mask to a card. */
    public static void setPermissions(ItemStack stack, int permissions) {
        stack.set(ModDataComponents.IDENTITY_PERMISSIONS.get(), permissions);
    }

    /** Creates a card with explicit ownership. */
    public static ItemStack of(UUID id, String name, int permissions) {
        // All three components are set, so the new stack passes isBound right away.
        var s = new ItemStack(ModItems.IDENTITY_PUNCH_CARD.get());
        s.set(ModDataComponents.IDENTITY_OWNER_ID.get(), id);
        s.set(ModDataComponents.IDENTITY_OWNER_NAME.get(), name);
        s.set(ModDataComponents.IDENTITY_PERMISSIONS.get(), permissions);
        return s;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        // Only a blank card is claimed; a bound card falls through to the default Item behaviour,
        // so using another player's card never rebinds it.
        if (!isBound(stack)) {
            // Components are written on the server only, while both sides return SUCCESS so the
            // use counts as handled.
            if (!level.isClientSide()) {
                stack.set(ModDataComponents.IDENTITY_OWNER_ID.get(), player.getUUID());
                stack.set(ModDataComponents.IDENTITY_OWNER_NAME.get(), player.getScoreboardName());
                stack.set(ModDataComponents.IDENTITY_PERMISSIONS.get(), SecurityPermission.ALL);
                player.sendOverlayMessage(Component.translatable(
                        "message.golem_logix.identity_card.bound", player.getScoreboardName()));
                // A null player argument makes the click audible to everyone nearby, including the
                // user.
                level.playSound(null, player.blockPosition(),
                        SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.8F, 1.2F);
            }
            return InteractionResult.SUCCESS;
        }
        return super.use(level, player, hand);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return isBound(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag tooltipFlag) {
        // Bound cards show the owner line and then the badge line, and blank cards show a single
        // grey line.
        if (isBound(stack)) {
            lines.accept(Component.translatable("tooltip.golem_logix.identity_card.bound", getOwnerName(stack))
                    .withStyle(ChatFormatting.GOLD));
            // Show the permission badge string using a pre-built cache.
            String badge = PERM_BADGES[getPermissions(stack) & SecurityPermission.ALL];
            lines.accept(Component.translatable("tooltip.golem_logix.identity_card.permissions", badge)
                    .withStyle(ChatFormatting.AQUA));
        } else {
            lines.accept(Component.translatable("tooltip.golem_logix.identity_card.blank")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
