/*
 * Draws the annihilation bus screen on top of the shared golem screen. Each side button reads its
 * icon, tooltip and lit state from the menu every time it is asked, and clicking it sends one of
 * the menu's button ids. The action mode drives three things through modeKey: the mode button's
 * icon, its tooltip and the wrapped hint under the tool slot. The background adds insets for the
 * filter grid and the tool slot, sized from the menu's layout constants.
 */
package com.dradavio.client;

import com.dradavio.blockentity.AnnihilationBusBlockEntity;
import com.dradavio.menu.AnnihilationBusMenu;
import com.google.common.base.Suppliers;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The annihilation bus GUI: the filter grid, the tool slot, side buttons for redstone mode, action
 * (break, use, attack), sneaking, allow/deny list and grown-only, and a hint for the current action.
 */
public class AnnihilationBusScreen extends GolemScreen<AnnihilationBusMenu> {

    /**
     * Each icon stack is built on its first get() and then reused by every later frame.
     */
    private static final Supplier<ItemStack> ICON_PICKAXE = Suppliers.memoize(() -> new ItemStack(Items.IRON_PICKAXE));
    private static final Supplier<ItemStack> ICON_BONE_MEAL = Suppliers.memoize(() -> new ItemStack(Items.BONE_MEAL));
    private static final Supplier<ItemStack> ICON_SWORD = Suppliers.memoize(() -> new ItemStack(Items.IRON_SWORD));
    private static final Supplier<ItemStack> ICON_BOOTS = Suppliers.memoize(() -> new ItemStack(Items.LEATHER_BOOTS));
    private static final Supplier<ItemStack> ICON_BARRIER = Suppliers.memoize(() -> new ItemStack(Items.BARRIER));
    private static final Supplier<ItemStack> ICON_ITEM_FRAME = Suppliers.memoize(() -> new ItemStack(Items.ITEM_FRAME));
    private static final Supplier<ItemStack> ICON_WHEAT = Suppliers.memoize(() -> new ItemStack(Items.WHEAT));
    private static final Supplier<ItemStack> ICON_SEEDS = Suppliers.memoize(() -> new ItemStack(Items.WHEAT_SEEDS));

    private static final Component TOOL_LABEL = Component.translatable("gui.golem_logix.annihilation.tool");

    public AnnihilationBusScreen(AnnihilationBusMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, AnnihilationBusMenu.IMAGE_WIDTH, AnnihilationBusMenu.IMAGE_HEIGHT);
    }

    /** The lang key of the current action: break, use or attack. */
    private String modeKey() {
        // RIGHT maps to use and ATTACK to attack, and every other mode value, LEFT included, falls
        // back to break; ATTACK gives the key gui.golem_logix.annihilation.mode.attack.
        return "gui.golem_logix.annihilation.mode." + switch (menu.mode()) {
            case AnnihilationBusBlockEntity.RIGHT -> "use";
            case AnnihilationBusBlockEntity.ATTACK -> "attack";
            default -> "break";
        };
    }

    /** Title, value and grey hint on three lines, as the other side buttons show them. */
    private static Component tip(String title, String key) {
        // The grey third line takes the value key plus ".hint", so a value key of
        // gui.golem_logix.bus.list.deny is shown with gui.golem_logix.bus.list.deny.hint beneath
        // it.
        return Component.translatable(title)
                .append("\n").append(Component.translatable(key))
                .append("\n").append(Component.translatable(key + ".hint").withStyle(ChatFormatting.GRAY));
    }

    @Override
    protected void init() {
        super.init();
        addRedstoneButton(menu::redstoneMode);
        // Break is the resting action, so only use and attack light the strip.
        addSideButton(() -> switch (menu.mode()) {
            // The icon is chosen through a supplier on every call, so it follows a mode change
            // coming from the server without rebuilding the screen.
            case AnnihilationBusBlockEntity.RIGHT -> ICON_BONE_MEAL.get();
            case AnnihilationBusBlockEntity.ATTACK -> ICON_SWORD.get();
            default -> ICON_PICKAXE.get();
        }, () -> tip("gui.golem_logix.annihilation.mode", modeKey()),
                () -> true, () -> menu.mode() != AnnihilationBusBlockEntity.LEFT, AnnihilationBusMenu.BUTTON_CLICK);
        // Sneaking keeps the boots icon in both states; only the lit strip and the on/off tooltip
        // value show the toggle.
        addSideButton(ICON_BOOTS, () -> tip("gui.golem_logix.annihilation.sneak",
                        "gui.golem_logix.annihilation.sneak." + (menu.sneak() ? "on" : "off")),
                () -> true, menu::sneak, AnnihilationBusMenu.BUTTON_SNEAK);
        // The icon swaps between barrier and item frame, and the button is lit only while the bus
        // works as a deny list.
        addSideButton(() -> menu.denyList() ? ICON_BARRIER.get() : ICON_ITEM_FRAME.get(),
                () -> tip("gui.golem_logix.bus.list", "gui.golem_logix.bus.list." + (menu.denyList() ? "deny" : "allow")),
                () -> true, menu::denyList, AnnihilationBusMenu.BUTTON_LIST);
        // Wheat shows that grown-only is on and seeds that it is off, and the lit strip follows
        // the same flag.
        addSideButton(() -> menu.grownOnly() ? ICON_WHEAT.get() : ICON_SEEDS.get(),
                () -> tip("gui.golem_logix.annihilation.grown",
                        "gui.golem_logix.annihilation.grown." + (menu.grownOnly() ? "on" : "off")),
                () -> true, menu::grownOnly, AnnihilationBusMenu.BUTTON_GROWN);
    }

    @Override
    protected int filterSlots() {
        // The count comes from the block entity's constant, so the screen and the entity agree on
        // the filter grid size.
        return AnnihilationBusBlockEntity.FILTER_SLOTS;
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // Inset behind the filter grid, a frame round the tool slot, then the hint for the action.
        GolemGui.inset(g, leftPos + AnnihilationBusMenu.FILTER_X, topPos + 18, 56, 56);
        int tx = leftPos + AnnihilationBusMenu.TOOL_X;
        int ty = topPos + AnnihilationBusMenu.TOOL_Y;
        // The frame reaches 4 px past a 16 px slot on every side: a slot at tx spans tx-4 to
        // tx+20, which is 24 px.
        GolemGui.inset(g, tx - 4, ty - 4, 24, 24);
        // tx + 8 is the middle of the 16 px slot, so the label sits centred 14 px above it.
        g.centeredText(font, TOOL_LABEL, tx + 8, ty - 14, 0xFF1B6E6C);
        // The hint uses the same key as the grey line of the mode tooltip, and it wraps inside the
        // panel with an 8 px margin on each side.
        g.textWithWordWrap(font, Component.translatable(modeKey() + ".hint"),
                leftPos + 8, topPos + 90, imageWidth - 16, 0xFF1B6E6C);
    }
}
