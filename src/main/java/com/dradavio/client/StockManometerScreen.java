/*
 * Client screen for the stock manometer, which edits the device's mode, per-side bridge settings
 * and two numeric values, and shows the resulting rule and live stock. Side buttons read their
 * icon, tooltip and lit state from the menu on demand. The two edit boxes send a
 * ManometerConfigPayload whenever their parsed values differ from sentLow and sentHigh. Each tick,
 * containerTick copies server values back into any box not being edited. Labels come from a text
 * cache that ensureTextCache rebuilds only when a menu value it reads has changed. init must run
 * before containerTick, because the tick dereferences low and high without a null check.
 */
package com.dradavio.client;

import com.dradavio.blockentity.StockManometerBlockEntity;
import com.dradavio.blocks.StockManometerBlock;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.menu.StockManometerMenu;
import com.dradavio.network.ManometerConfigPayload;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.lwjgl.glfw.GLFW;

public class StockManometerScreen extends GolemScreen<StockManometerMenu> {

    /** Icon for the above mode. */
    private static final Supplier<ItemStack> ICON_ABOVE =
            Suppliers.memoize(() -> new ItemStack(Items.REDSTONE_TORCH));
    /** Icon for the below mode. */
    private static final Supplier<ItemStack> ICON_BELOW =
            Suppliers.memoize(() -> new ItemStack(Items.LEVER));
    /** Icon for the analog mode. */
    private static final Supplier<ItemStack> ICON_ANALOG =
            Suppliers.memoize(() -> new ItemStack(Items.COMPARATOR));
    /** Icon for a bridge turned off. */
    private static final Supplier<ItemStack> ICON_BARRIER =
            Suppliers.memoize(() -> new ItemStack(Items.BARRIER));

    /**
     * extractLabels draws LABEL_FULL on the first row in analog mode and LABEL_ON otherwise;
     * LABEL_OFF heads the second row only outside analog mode.
     */
    private static final Component LABEL_FULL = Component.translatable("gui.golem_logix.manometer.full");
    private static final Component LABEL_ON = Component.translatable("gui.golem_logix.manometer.on");
    private static final Component LABEL_OFF = Component.translatable("gui.golem_logix.manometer.off");

    /** Value fields, top to bottom. The high field is hidden in the analog mode. */
    private EditBox low;
    private EditBox high;

    /** Last values sent to the server, to send only real changes. */
    private int sentLow;
    /**
     * Seeded in init and also updated when containerTick mirrors a server value, so a mirrored
     * value is never echoed back to the server.
     */
    private int sentHigh;

    /** Neighbour icon per direction ordinal, refreshed only when the block changes. */
    private final Block[] cachedNeighbourBlocks = new Block[6];
    private final ItemStack[] cachedNeighbourIcons = new ItemStack[6];

    /** The off-value hint, wrapped once (it is static). */
    private List<Component> offHintLines = List.of();

    /** Text cache, rebuilt only when something it depends on changed. */
    private int cachedMode = -1;
    /**
     * The -1 and Long.MIN_VALUE sentinels make the first ensureTextCache call always rebuild.
     */
    private int cachedThreshold = -1;
    private int cachedHysteresis = -1;
    private int cachedSignal = -1;
    private long cachedStock = Long.MIN_VALUE;
    private boolean cachedFluid;
    private Component cachedRule = Component.empty();
    private Component cachedStatus = Component.empty();

    public StockManometerScreen(StockManometerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, StockManometerMenu.IMAGE_WIDTH, StockManometerMenu.IMAGE_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();

        // Mode button: icon and tooltip follow the current mode.
        addSideButton(() -> switch (menu.getMode()) {
            case StockManometerBlockEntity.MODE_BELOW -> ICON_BELOW.get();
            case StockManometerBlockEntity.MODE_ANALOG -> ICON_ANALOG.get();
            default -> ICON_ABOVE.get();
        }, () -> {
            // The key is built from modeName, so below mode yields
            // "gui.golem_logix.manometer.mode.below" and its ".hint" key; the button is lit
            // whenever the mode is anything but above.
            String m = "gui.golem_logix.manometer.mode." + modeName();
            return Component.translatable("gui.golem_logix.manometer.mode").append("\n")
                    .append(Component.translatable(m)).append("\n")
                    .append(Component.translatable(m + ".hint").withStyle(ChatFormatting.GRAY));
        }, () -> true, () -> menu.getMode() != StockManometerBlockEntity.MODE_ABOVE, StockManometerMenu.BUTTON_MODE);

        // Per-neighbour bridge buttons, lit whenever that side is bridged (auto resolved).
        for (Direction side : Direction.values()) {
            // A side forced off shows a barrier and any other setting shows the neighbour block's
            // item; the button appears only when the neighbour is not air, and its id is
            // BUTTON_BRIDGE plus the side ordinal, so ordinal 3 sends BUTTON_BRIDGE + 3.
            addSideButton(() -> menu.getBridgeMode(side) == StockManometerBlockEntity.BRIDGE_OFF
                            ? ICON_BARRIER.get()
                            : neighbourIcon(side),
                    () -> bridgeTip(side),
                    () -> !neighbour(side).isAir(),
                    () -> bridged(side),
                    StockManometerMenu.BUTTON_BRIDGE + side.ordinal());
        }

        // The sent values are seeded before the boxes exist, and number() attaches its responder
        // after setValue, so building the boxes triggers no send.
        sentLow = menu.getThreshold();
        sentHigh = menu.getHysteresis();
        low = number(leftPos + 122, topPos + 22, sentLow);
        high = number(leftPos + 122, topPos + 40, sentHigh);
        high.visible = menu.getMode() != StockManometerBlockEntity.MODE_ANALOG;

        // Wraps the off hint to 200 pixels once and flattens each wrapped line to a literal
        // component for the tooltip list.
        List<Component> hint = new ArrayList<>();
        for (FormattedText line : font.getSplitter().splitLines(
                Component.translatable("gui.golem_logix.manometer.off.hint"), 200, Style.EMPTY)) {
            hint.add(Component.literal(line.getString()));
        }
        this.offHintLines = hint;

        // Resetting cachedMode makes the next ensureTextCache rebuild even if the menu values are
        // unchanged.
        this.cachedMode = -1; // force text rebuild after re-init
    }

    /** The attached block in a direction. */
    private BlockState neighbour(Direction side) {
        // With no level the side reads as air, which also hides its bridge button through the
        // isAir visibility check.
        if (minecraft == null || minecraft.level == null) return Blocks.AIR.defaultBlockState();
        return minecraft.level.getBlockState(menu.getDevicePos().relative(side));
    }

    /** Its icon in that direction, cached per side, refreshed only when the block changes. */
    private ItemStack neighbourIcon(Direction side) {
        int i = side.ordinal();
        Block b = neighbour(side).getBlock();
        // Compares by block identity, so a new ItemStack is built only when the block on that side
        // changes rather than on every frame.
        if (cachedNeighbourBlocks[i] != b || cachedNeighbourIcons[i] == null) {
            cachedNeighbourBlocks[i] = b;
            cachedNeighbourIcons[i] = new ItemStack(b);
        }
        return cachedNeighbourIcons[i];
    }

    /** Whether this side is bridged; auto asks the block whether that side receives. */
    private boolean bridged(Direction side) {
        // Forced on and forced off answer directly; any other mode defers to
        // StockManometerBlock.isReceiver, and returns false when no level is loaded.
        return switch (menu.getBridgeMode(side)) {
            case StockManometerBlockEntity.BRIDGE_ON -> true;
            case StockManometerBlockEntity.BRIDGE_OFF -> false;
            default -> minecraft != null && minecraft.level != null
                    && StockManometerBlock.isReceiver(minecraft.level, menu.getDevicePos(), side);
        };
    }

    /** One bridge button's tooltip: side, neighbour, current state, hint. */
    private Component bridgeTip(Direction side) {
        // Auto mode is split into auto_yes or auto_no by the resolved bridged result, so the
        // tooltip shows what auto currently means.
        String state = switch (menu.getBridgeMode(side)) {
            case StockManometerBlockEntity.BRIDGE_ON -> "on";
            case StockManometerBlockEntity.BRIDGE_OFF -> "off";
            default -> bridged(side) ? "auto_yes" : "auto_no";
        };
        return Component.translatable("gui.golem_logix.manometer.bridge." + side.getName())
                .append("\n").append(neighbour(side).getBlock().getName())
                .append("\n").append(Component.translatable("gui.golem_logix.manometer.bridge." + state))
                .append("\n").append(Component.translatable("gui.golem_logix.manometer.bridge.hint")
                        .withStyle(ChatFormatting.GRAY));
    }

    private String modeName() {
        return switch (menu.getMode()) {
            case StockManometerBlockEntity.MODE_BELOW -> "below";
            case StockManometerBlockEntity.MODE_ANALOG -> "analog";
            default -> "above";
        };
    }

    /** A bare, borderless number field. */
    private EditBox number(int x, int y, int value) {
        // The length limit and the digit-only filter keep input to at most seven digits (up to
        // 9999999); an empty string is allowed while typing.
        var box = new EditBox(font, x, y, 44, 12, Component.empty());
        box.setBordered(false);
        box.setMaxLength(7);
        box.setFilter(s -> s.matches("\\d{0,7}"));
        box.setTextColor(-1517392);
        box.setValue(Integer.toString(value));
        // Every text change calls send, which ignores values that match what was last sent.
        box.setResponder(s -> send());
        addRenderableWidget(box);
        return box;
    }

    /**
     * An empty box returns the fallback; otherwise the text is parsed as a long and clamped to
     * Integer.MAX_VALUE, and unparsable text also returns the fallback.
     */
    private static int parse(EditBox box, int fallback) {
        try {
            return box.getValue().isEmpty() ? fallback
                    : (int) Math.min(Integer.MAX_VALUE, Long.parseLong(box.getValue()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Sends the fields if they changed. */
    private void send() {
        if (low == null || high == null) return; // fields not created yet
        // The threshold is at least 1 and an empty low box keeps the last sent value, while an
        // empty high box means 0; for example "0" and "" give t=1, h=0.
        int t = Math.max(1, parse(low, sentLow));
        int h = parse(high, 0);
        // Typing a digit and deleting it again returns to the sent values, so no packet goes out.
        if (t == sentLow && h == sentHigh) return;
        sentLow = t;
        sentHigh = h;
        // The payload carries the menu's current mode alongside the container id, so the server
        // receives the full configuration each time.
        ClientPacketDistributor.sendToServer(new ManometerConfigPayload(
                menu.containerId, menu.getMode(), t, h), new CustomPacketPayload[0]);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean handled = super.mouseClicked(event, doubleClick);
        // After normal handling, a click outside a box drops its focus so keys return to the
        // screen.
        if (low != null && !low.isMouseOver(event.x(), event.y()) && low.isFocused()) low.setFocused(false);
        if (high != null && !high.isMouseOver(event.x(), event.y()) && high.isFocused()) high.setFocused(false);
        return handled;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Escape always reaches the screen, so it closes even while a box is being edited.
        if (key == GLFW.GLFW_KEY_ESCAPE) return super.keyPressed(event);
        EditBox focused = low != null && low.isFocused() ? low
                : high != null && high.visible && high.isFocused() ? high : null;
        if (focused != null) {
            // Tab goes to the screen for focus navigation between widgets.
            if (key == GLFW.GLFW_KEY_TAB) return super.keyPressed(event);
            // Enter commits the values and leaves the box.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                send();
                focused.setFocused(false);
                return true;
            }
            // Every other key goes to the box and is consumed, so keys such as the inventory key
            // cannot close the screen while typing.
            focused.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        // Sends any pending values as the screen closes.
        send();
        super.removed();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Mirror server-side changes unless being edited.
        if (menu.getThreshold() != sentLow && !low.isFocused()) {
            // sentLow is updated before setValue, so the responder's send sees no change for this
            // box.
            sentLow = menu.getThreshold();
            low.setValue(Integer.toString(sentLow));
        }
        if (menu.getHysteresis() != sentHigh && !high.isFocused()) {
            sentHigh = menu.getHysteresis();
            high.setValue(Integer.toString(sentHigh));
        }
        // Visibility follows the mode every tick; a box that becomes hidden loses focus so it
        // stops taking keys.
        high.visible = menu.getMode() != StockManometerBlockEntity.MODE_ANALOG;
        if (!high.visible && high.isFocused()) high.setFocused(false);
    }

    @Override
    protected int filterSlots() {
        return 1;
    }

    @Override
    protected boolean keepsAmounts() {
        return true;
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // Each inset sits 4 pixels left of and above its box (118 against 122), and 50 by 16
        // frames the 44 by 12 field.
        GolemGui.inset(g, leftPos + 118, topPos + 18, 50, 16);
        // The analog mode has no off value, so the second field is hidden.
        if (menu.getMode() != StockManometerBlockEntity.MODE_ANALOG) {
            GolemGui.inset(g, leftPos + 118, topPos + 36, 50, 16);
        }
    }

    private static String amount(long n, boolean fluid) {
        // Fluids use formatCount with a " mB" suffix; items use ROOT-locale commas replaced by
        // spaces, so 1234567 becomes "1 234 567".
        return fluid ? GolemGui.formatCount(n) + " mB"
                : String.format(Locale.ROOT, "%,d", n).replace(',', ' ');
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Hovering over the off row shows its hint.
        int x = mouseX - leftPos, y = mouseY - topPos;
        // The hover area, relative to the panel, is x 48 to 167 and y 36 to 51, matching the off
        // row, and it is active only outside analog mode.
        if (menu.getMode() != StockManometerBlockEntity.MODE_ANALOG
                && x >= 8 + 40 && x < 168 && y >= 36 && y < 52) {
            g.setComponentTooltipForNextFrame(font, offHintLines, mouseX, mouseY);
        }
    }

    private void ensureTextCache() {
        int mode = menu.getMode();
        int t = menu.getThreshold();
        int h = menu.getHysteresis();
        long stock = menu.getStock();
        int signal = menu.getSignal();
        boolean fluid = FluidGhostItem.is(menu.getSlot(0).getItem());
        // Returns early when all six inputs match the cached copies.
        if (mode == cachedMode && t == cachedThreshold && h == cachedHysteresis
                && stock == cachedStock && signal == cachedSignal && fluid == cachedFluid) return;
        cachedMode = mode;
        cachedThreshold = t;
        cachedHysteresis = h;
        cachedStock = stock;
        cachedSignal = signal;
        cachedFluid = fluid;
        cachedRule = switch (mode) {
            // Below mode shows a band when h exceeds t, for example t=100 and h=150 gives
            // below_band(100, 150); otherwise it shows the plain below rule.
            case StockManometerBlockEntity.MODE_BELOW -> h > t
                    ? Component.translatable("gui.golem_logix.manometer.rule.below_band",
                            amount(t, fluid), amount(h, fluid))
                    : Component.translatable("gui.golem_logix.manometer.rule.below", amount(t, fluid));
            case StockManometerBlockEntity.MODE_ANALOG -> Component.translatable(
                    "gui.golem_logix.manometer.rule.analog", amount(t, fluid));
            // Above mode shows a band only when 0 < h < t, for example t=100 and h=80; h=0 or h >=
            // t falls back to the plain above rule.
            default -> h > 0 && h < t
                    ? Component.translatable("gui.golem_logix.manometer.rule.above_band",
                            amount(t, fluid), amount(h, fluid))
                    : Component.translatable("gui.golem_logix.manometer.rule.above", amount(t, fluid));
        };
        cachedStatus = Component.translatable("gui.golem_logix.manometer.status",
                amount(stock, fluid), signal);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        ensureTextCache();
        g.text(font, title, 8, 6, -1517392, false);
        // Reads cachedMode, which ensureTextCache has just refreshed, so labels and rule text
        // agree on the mode.
        boolean analog = cachedMode == StockManometerBlockEntity.MODE_ANALOG;
        g.text(font, analog ? LABEL_FULL : LABEL_ON, 48, 22, -1517392, false);
        if (!analog) g.text(font, LABEL_OFF, 48, 40, -1517392, false);
        // The rule wraps within the panel, 8 pixels from each side.
        g.textWithWordWrap(font, cachedRule, 8, 58, imageWidth - 16, -14979476);
        g.text(font, cachedStatus, 8, 82, -5728128, false);
    }
}
