// Stand-in for net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (a screen over a container menu):
// slots are drawn and clicked for real; a click goes through MultiPlayerGameMode to the server's menu.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    @Nullable
    protected Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = imageHeight - 94;
    }

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        this(menu, inventory, title, 176, 166);
    }

    @Override
    public T getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    /** Centres the image. */
    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void tick() {
        super.tick();
        // The game also checks that the player is alive and not removed before ticking the
        // container; here only a missing player closes the screen.
        if (minecraft.player != null) containerTick();
        else onClose();
    }

    protected void containerTick() {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Closing the screen closes the menu (the server hears it). */
    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        if (minecraft.screen == this) minecraft.setScreen(null);
    }

    // ---- drawing ----
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        hoveredSlot = getHoveredSlot(mouseX, mouseY);
        g.pose().pushMatrix();
        g.pose().translate(leftPos, topPos);
        for (Slot slot : menu.slots) if (slot.isActive()) extractSlot(g, slot, mouseX, mouseY);
        extractLabels(g, mouseX, mouseY);
        g.pose().popMatrix();
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) {
            g.item(carried, mouseX - 8, mouseY - 8);
            g.itemDecorations(font, carried, mouseX - 8, mouseY - 8);
        }
        extractTooltip(g, mouseX, mouseY);
    }

    protected void extractSlot(GuiGraphicsExtractor g, Slot slot, int mouseX, int mouseY) {
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return;
        g.item(stack, slot.x, slot.y);
        g.itemDecorations(font, stack, slot.x, slot.y);
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    /** The hovered slot's item tooltip while nothing is carried. */
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (hoveredSlot != null && hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
            ItemStack stack = hoveredSlot.getItem();
            g.setTooltipForNextFrame(font, getTooltipFromContainerItem(stack), stack.getTooltipImage(), mouseX, mouseY);
        }
    }

    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        return getTooltipFromItem(minecraft, stack);
    }

    // ---- slots under the mouse ----
    @Nullable
    private Slot getHoveredSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            if (slot.isActive() && isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) return slot;
        }
        return null;
    }

    /** Whether the mouse is over the area (relative to the image), with the 1-pixel slot frame. */
    protected boolean isHovering(int x, int y, int w, int h, double mouseX, double mouseY) {
        double mx = mouseX - leftPos, my = mouseY - topPos;
        return mx >= x - 1 && mx < x + w + 1 && my >= y - 1 && my < y + h + 1;
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop) {
        return mouseX < guiLeft || mouseY < guiTop || mouseX >= guiLeft + imageWidth || mouseY >= guiTop + imageHeight;
    }

    // ---- input ----
    /**
     * Widgets first; then a click on a slot (or outside the image, which drops the carried stack) goes to the
     * menu: left/right pick up or place, shift quick-moves, a double left click gathers, middle clones in creative.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        double mx = event.x(), my = event.y();
        int button = event.button();
        Slot slot = getHoveredSlot(mx, my);
        boolean outside = slot == null && hasClickedOutside(mx, my, leftPos, topPos);
        int slotId = slot != null ? slot.index : outside ? AbstractContainerMenu.SLOT_CLICKED_OUTSIDE : -1;
        if (slotId == -1) return false;
        if (button == 2) {
            if (minecraft.player != null && minecraft.player.getAbilities().instabuild) slotClicked(slot, slotId, button, ContainerInput.CLONE);
            return true;
        }
        if (button != 0 && button != 1) return true;
        // Dragging a carried stack across several slots to spread it does nothing here, because
        // the stub has no quick-craft handling and no mouseDragged override. Only the single
        // pick-up, quick-move, gather or clone click is sent.
        ContainerInput input;
        if (slot != null && minecraft.hasShiftDown()) input = ContainerInput.QUICK_MOVE;
        else if (doubleClick && slot != null && button == 0 && !menu.getCarried().isEmpty()) input = ContainerInput.PICKUP_ALL;
        else input = ContainerInput.PICKUP;
        slotClicked(slot, slotId, button, input);
        return true;
    }

    /** Sends the click to the server's menu (through the game mode), as the host does. */
    protected void slotClicked(@Nullable Slot slot, int slotId, int button, ContainerInput input) {
        if (slot != null) slotId = slot.index;
        if (minecraft.gameMode != null && minecraft.player != null) {
            minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, button, input, minecraft.player);
        }
    }

    /** Escape closes; number keys swap the hovered slot with a hotbar slot (unless a text box has focus). */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        int key = event.key();
        // The digits 1 to 9 are fixed here. The game uses the hotbar key bindings and also handles
        // the offhand-swap, drop and inventory-close keys on the hovered slot.
        if (hoveredSlot != null && key >= 49 && key <= 57 && !(getFocused() instanceof EditBox)) {
            slotClicked(hoveredSlot, hoveredSlot.index, key - 49, ContainerInput.SWAP);
            return true;
        }
        return false;
    }
}
