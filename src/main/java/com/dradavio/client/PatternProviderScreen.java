/*
 * Builds the pattern provider's container screen on top of GolemScreen. init adds two side toggles
 * and a redstone button; each toggle's icon and tooltip are suppliers that read the menu again
 * whenever they are asked, so they follow state changes without being rebuilt. renderExtraBg draws
 * recessed panels behind the buffer area and the returns column, then word-wraps a hint whose text
 * depends on blocking mode. extractTooltip adds an explanation of the returns column only when no
 * item tooltip or carried stack is in play.
 */
package com.dradavio.client;

import com.dradavio.blocks.ProviderOutput;
import com.dradavio.menu.PatternProviderMenu;
import com.google.common.base.Suppliers;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/// Pattern Provider screen: the blocking and output-mode toggles, the redstone button,
/// and insets for the buffer and the returns column.
public class PatternProviderScreen extends GolemScreen<PatternProviderMenu> {

    /**
     * Memoized so each icon stack is created once, on first use, instead of at class load or on
     * every frame.
     */
    private static final Supplier<ItemStack> ICON_CLOCK =
            Suppliers.memoize(() -> new ItemStack(Items.CLOCK));
    private static final Supplier<ItemStack> ICON_HOPPER =
            Suppliers.memoize(() -> new ItemStack(Items.HOPPER));
    private static final Supplier<ItemStack> ICON_SUNFLOWER =
            Suppliers.memoize(() -> new ItemStack(Items.SUNFLOWER));
    private static final Supplier<ItemStack> ICON_ARROW =
            Suppliers.memoize(() -> new ItemStack(Items.SPECTRAL_ARROW));

    public PatternProviderScreen(PatternProviderMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, PatternProviderMenu.IMAGE_WIDTH, PatternProviderMenu.IMAGE_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        addSideButton(() -> menu.isBlocking() ? ICON_CLOCK.get() : ICON_HOPPER.get(),
                () -> Component.translatable(menu.isBlocking()
                                ? "gui.golem_logix.provider.blocking_on"
                                : "gui.golem_logix.provider.blocking_off")
                        .append("\n").append(Component.translatable("gui.golem_logix.provider.blocking_hint")
                                .withStyle(ChatFormatting.GRAY)),
                () -> true, menu::isBlocking, PatternProviderMenu.BUTTON_BLOCKING);
        // The sunflower shows ALL mode and the spectral arrow any other mode; the lit state is
        // true whenever output is not ALL.
        addSideButton(() -> menu.output() == ProviderOutput.ALL
                        ? ICON_SUNFLOWER.get() : ICON_ARROW.get(),
                () -> Component.translatable("gui.golem_logix.provider.output").append("\n")
                        .append(Component.translatable(menu.output().key())
                                .withStyle(ChatFormatting.AQUA)).append("\n")
                        .append(Component.translatable("gui.golem_logix.provider.output_hint")
                                .withStyle(ChatFormatting.GRAY)),
                () -> true, () -> menu.output() != ProviderOutput.ALL, PatternProviderMenu.BUTTON_OUTPUT);
        addRedstoneButton(menu::redstoneMode);
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // A 56 by 56 panel whose corner sits 60 pixels right of and 18 pixels below the screen's
        // top-left corner.
        GolemGui.inset(g, leftPos + 60, topPos + 18, 56, 56);
        // Starts 2 pixels up and left of the column origin and is 20 by 56, framing the 18 by 54
        // box that extractTooltip tests with a one-pixel margin.
        GolemGui.inset(g, leftPos + PatternProviderMenu.RETURN_X - 2, topPos + PatternProviderMenu.RETURN_Y - 2, 20, 56);
        Component hint = Component.translatable(menu.isBlocking()
                ? "gui.golem_logix.provider.hint_blocking" : "gui.golem_logix.provider.hint");
        // Wrapping at imageWidth minus 16 leaves an 8-pixel margin on each side; the colour is
        // opaque ARGB.
        g.textWithWordWrap(font, hint, leftPos + 8, topPos + 78, imageWidth - 16, 0xFF1B6E6C);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractTooltip(g, mouseX, mouseY);
        int x = leftPos + PatternProviderMenu.RETURN_X - 1;
        int y = topPos + PatternProviderMenu.RETURN_Y - 1;
        // Half-open bounds: 18 pixels wide and 54 tall, three 18-pixel rows starting one pixel
        // before RETURN_X and RETURN_Y.
        boolean over = mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 54;
        // An occupied hovered slot or a stack on the cursor suppresses this tooltip, so item
        // tooltips and dragging stay unobstructed.
        if (over && (hoveredSlot == null || !hoveredSlot.hasItem()) && menu.getCarried().isEmpty()) {
            g.setComponentTooltipForNextFrame(font, List.of(
                    Component.translatable("gui.golem_logix.provider.returns"),
                    Component.translatable("gui.golem_logix.provider.returns_hint")
                            .withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
        }
    }
}
