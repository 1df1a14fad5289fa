/*
 * Client screen for the security terminal that edits the permissions of one clearance card at a
 * time. Clicking a card slot stores its index in selectedSlot, and every other method reads that
 * card through selected(). The background draws a highlight on the selected slot, the four
 * permission buttons show the card's rights, and the labels name its holder. A button press sends
 * a toggle request to the server with the slot index and the permission mask.
 */
package com.dradavio.client;

import com.dradavio.items.IdentityPunchCardItem;
import com.dradavio.menu.SecurityTerminalMenu;
import com.dradavio.network.SecurityTogglePayload;
import com.dradavio.security.SecurityPermission;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class SecurityTerminalScreen extends GolemScreen<SecurityTerminalMenu> {

    /**
     * Starts at 0 and is only changed by mouseClicked, which sets it to an index below both the
     * card container size and the menu slot count.
     */
    private int selectedSlot = 0; // which clearance card is being edited

    public SecurityTerminalScreen(SecurityTerminalMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, SecurityTerminalMenu.IMAGE_WIDTH, SecurityTerminalMenu.IMAGE_HEIGHT);
    }

    /**
     * Returns ItemStack.EMPTY for an out-of-range index, so callers never read past the card
     * container, even when it has no slots.
     */
    private ItemStack selected() {
        return selectedSlot >= 0 && selectedSlot < menu.getCards().getContainerSize()
                ? menu.getCards().getItem(selectedSlot) : ItemStack.EMPTY;
    }

    /**
     * True only for a bound card whose permissions pass perm.test; empty and unbound cards show
     * every permission as off.
     */
    private boolean has(SecurityPermission perm) {
        ItemStack card = selected();
        return !card.isEmpty() && IdentityPunchCardItem.isBound(card)
                && perm.test(IdentityPunchCardItem.getPermissions(card));
    }

    @Override
    protected void init() {
        super.init();
        // Each row holds a permission, an icon item and a translation key suffix; row i places its
        // button at leftPos + 52 + i * 22, giving x offsets 52, 74, 96 and 118.
        Object[][] perms = {
                {SecurityPermission.INSERT, Items.HOPPER, "insert"},
                {SecurityPermission.EXTRACT, Items.DROPPER, "extract"},
                {SecurityPermission.CRAFT, Items.CRAFTING_TABLE, "craft"},
                {SecurityPermission.BUILD, Items.IRON_PICKAXE, "build"},
        };
        for (int i = 0; i < perms.length; i++) {
            SecurityPermission perm = (SecurityPermission) perms[i][0];
            ItemStack icon = new ItemStack((Item) perms[i][1]);
            String key = "gui.golem_logix.security.perm." + perms[i][2];
            // The tooltip and toggled-state suppliers call has(perm) each time they are asked, so
            // after the selection changes they show the newly selected card rather than the one
            // selected at init.
            addRenderableWidget(new IconButton(leftPos + 52 + i * 22, topPos + 72,
                    () -> icon,
                    () -> Component.translatable(key)
                            .append("\n").append(Component.translatable(has(perm)
                                    ? "gui.golem_logix.security.on" : "gui.golem_logix.security.off")
                                    .withStyle(has(perm) ? ChatFormatting.GREEN : ChatFormatting.RED))
                            .append("\n").append(Component.translatable(key + ".hint").withStyle(ChatFormatting.GRAY)),
                    () -> true,
                    () -> has(perm),
                    b -> toggle(perm)));
        }
    }

    private void toggle(SecurityPermission perm) {
        ItemStack card = selected();
        if (card.isEmpty() || !IdentityPunchCardItem.isBound(card)) {
            return; // only bound cards can be edited
        }
        // The card is not changed here; only the slot index and the permission's mask go to the
        // server.
        ClientPacketDistributor.sendToServer(new SecurityTogglePayload(
                menu.containerId, selectedSlot, perm.mask));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Click a clearance slot to select it (highlight drawn in background).
        for (int i = 0; i < menu.getCards().getContainerSize() && i < menu.slots.size(); i++) {
            Slot s = menu.getSlot(i);
            if (event.x() >= leftPos + s.x - 1 && event.x() < leftPos + s.x + 17
                    && event.y() >= topPos + s.y - 1 && event.y() < topPos + s.y + 17) {
                selectedSlot = i;
                break;
            }
        }
        // Selecting does not consume the click, so the normal slot handling still runs for the
        // same click.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // Highlight the selected card slot.
        if (selectedSlot >= 0 && selectedSlot < menu.getCards().getContainerSize()
                && selectedSlot < menu.slots.size()) {
            Slot s = menu.getSlot(selectedSlot);
            // Fills the same 18 by 18 square that the click test in mouseClicked uses.
            g.fill(leftPos + s.x - 1, topPos + s.y - 1, leftPos + s.x + 17, topPos + s.y + 17, 0x6038B0A8);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, 8, 6, 0xFFE8D8B0, false);

        ItemStack card = selected();
        Component who;
        if (card.isEmpty()) {
            who = Component.translatable("gui.golem_logix.security.no_card");
        } else if (IdentityPunchCardItem.isBound(card)) {
            who = Component.literal(IdentityPunchCardItem.getOwnerName(card));
        } else {
            who = Component.translatable("gui.golem_logix.security.unbound");
        }
        g.text(font, Component.translatable("gui.golem_logix.security.rights"), 8, 77, 0xFFE8D8B0, false);
        g.text(font, Component.translatable("gui.golem_logix.security.card_owner", who), 8, 94, 0xFF38D9D6, false);
        // An empty owner name is shown as "-".
        String owner = menu.getOwnerName().isEmpty() ? "-" : menu.getOwnerName();
        g.text(font, Component.translatable("gui.golem_logix.security.owner", owner), 8, imageHeight - 94, 0xFFA89880, false);
    }
}
