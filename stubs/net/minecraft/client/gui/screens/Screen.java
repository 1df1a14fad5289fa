// Stand-in for net.minecraft.client.gui.screens.Screen (a GUI screen with widgets and input routing): only what the mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    @Nullable
    private GuiEventListener focused;
    private boolean dragging;
    @Nullable
    private GuiEventListener initialFocus;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by Minecraft.setScreen: sizes the screen, drops the old widgets and runs init(). */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
        if (initialFocus != null) setFocused(initialFocus);
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
        if (initialFocus != null) setFocused(initialFocus);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        focused = null;
        initialFocus = null;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void setInitialFocus(GuiEventListener listener) {
        initialFocus = listener;
        setFocused(listener);
    }

    @Nullable
    public GuiEventListener getFocused() {
        return focused;
    }

    /** Moves focus: the old element loses it, the new one gains it. */
    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused == listener) {
            if (listener != null) listener.setFocused(true);
            return;
        }
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public void tick() {
    }

    /** Called when the screen is replaced or closed. */
    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    // ---- drawing: background first, then every widget ----
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
        for (Renderable r : List.copyOf(renderables)) r.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    // ---- input: to the element under the mouse, or to the focused one ----
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && dragging) {
            setDragging(false);
            if (focused != null) return focused.mouseReleased(event);
        }
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(event.x(), event.y()) && child.mouseReleased(event)) return true;
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dx, dy);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the focused element. */
    public boolean keyPressed(KeyEvent event) {
        // Escape always closes the screen here. The game's Screen first asks shouldCloseOnEsc(),
        // and it also moves focus with Tab and the arrow keys, which this stub does not do.
        if (event.key() == 256) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    /** The tooltip of an item: its name, then what the item adds. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        Item.TooltipContext context = () -> minecraft.level != null ? minecraft.level.registryAccess() : null;
        // The game builds this list with ItemStack.getTooltipLines, which adds more lines, such as
        // enchantments and attribute modifiers, and follows the advanced-tooltips option. This
        // stub gives only the name and the item's own hover text, always with the normal flag.
        stack.getItem().appendHoverText(stack, context, TooltipDisplay.DEFAULT, lines::add, TooltipFlag.NORMAL);
        return lines;
    }
}
