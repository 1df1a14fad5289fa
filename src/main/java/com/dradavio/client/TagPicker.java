package com.dradavio.client;

import com.dradavio.menu.GolemMenu;
import com.dradavio.network.FuzzyTagPayload;
import com.dradavio.system.Fuzzy;

import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Tag chooser for {@link Fuzzy} filter ghosts: the ghost's own item tags as
 * rows with the tag's size on the right edge, plus an {@code Any} row. Hover a
 * row for the raw tag id and its size; clicking a row sends the choice to the
 * server.
 *
 * <p>The owning screen calls {@link #place} every frame and forwards its input
 * callbacks.
 */
final class TagPicker {
    static final int ROW = 12;
    static final int VISIBLE = 6;

    private static final Component HEADER = Component.translatable("gui.golem_logix.bus.tag");
    private static final Component TAG_ANY = Component.translatable("gui.golem_logix.bus.tag_any");
    private static final Component TAG_ANY_HINT = Component.translatable("gui.golem_logix.bus.tag_any.hint");

    private final GolemMenu menu;
    private final int slot;
    private final List<TagKey<Item>> tags;
    private final Component[] tagNames;
    private final int[] tagSizes;
    private final String[] tagSizeLabels; // tag sizes as text
    private int x, y, w;
    private int scroll;

    TagPicker(GolemMenu menu, int slot, ItemStack ghost) {
        this.menu = menu;
        this.slot = slot;
        this.tags = Fuzzy.tagsOf(ghost);
        int n = tags.size();
        tagNames = new Component[n];
        tagSizes = new int[n];
        tagSizeLabels = new String[n];
        for (int i = 0; i < n; i++) {
            TagKey<Item> t = tags.get(i);
            tagNames[i] = tagName(t);
            tagSizes[i] = Fuzzy.tagSize(t);
            tagSizeLabels[i] = Integer.toString(tagSizes[i]);
        }
    }

    /** Visible rows: the {@link #VISIBLE} cap, or the whole list when it's shorter. */
    int rows() { return Math.min(VISIBLE, tags.size() + 1); }

    /** Full panel height. */
    int height() { return ROW + rows() * ROW + 2; }

    /** Place the panel for this frame and keep the scroll in range. */
    void place(int x, int y, int w) {
        this.x = x;
        this.y = y;
        this.w = w;
        // Clamped every frame because the row count depends on the tag list, which leaves 0 as the
        // only valid scroll when every entry fits.
        scroll = Math.max(0, Math.min(scroll, tags.size() + 1 - rows()));
    }

    private int listY() { return y + ROW; }

    /** Picker line under the mouse (0 = Any, n = tag n-1), or -1. */
    private int choiceAt(double mx, double my) {
        // Hits outside the list area, including the header row, select nothing.
        if (mx < x || mx >= x + w || my < listY() || my >= listY() + rows() * ROW) return -1;
        int idx = scroll + (int) ((my - listY()) / ROW);
        return idx >= 0 && idx < tags.size() + 1 ? idx : -1;
    }

    /** Display name: the tag's translation, or {@code #namespace:path} for tags nothing translates. */
    static Component tagName(TagKey<Item> t) {
        var id = t.location();
        // Slashes in the tag path become dots, so a nested path yields a dotted translation key.
        return Component.translatableWithFallback("tag.item." + id.getNamespace() + "."
                + id.getPath().replace('/', '.'), "#" + id);
    }

    void background(GuiGraphicsExtractor g) {
        GolemGui.inset(g, x - 1, listY() - 1, w + 2, rows() * ROW + 2);
    }

    void extract(GuiGraphicsExtractor g, Font font, ItemStack ghost, int mouseX, int mouseY) {
        g.text(font, HEADER, x, y, 0xFFE8D8B0, false);
        TagKey<Item> cur = Fuzzy.tag(ghost);
        int hover = choiceAt(mouseX, mouseY);
        for (int r = 0; r < rows(); r++) {
            int k = scroll + r;
            int ry = listY() + r * ROW;
            // Index 0 maps to a null tag, so the Any row counts as chosen when the ghost has no
            // tag set.
            TagKey<Item> row = k == 0 ? null : tags.get(k - 1);
            boolean chosen = Objects.equals(row, cur);
            if (chosen) g.fill(x, ry, x + w, ry + ROW, 0x6038B0A8);
            else if (k == hover) g.fill(x, ry, x + w, ry + ROW, 0x30FFFFFF);
            Component name = k == 0 ? TAG_ANY : tagNames[k - 1];
            String n = k == 0 ? "" : tagSizeLabels[k - 1];
            int nw = font.width(n);
            g.text(font, Language.getInstance().getVisualOrder(
                    font.substrByWidth(name, Math.max(0, w - 10 - nw))), x + 3, ry + 2,
                    chosen ? 0xFF38D9D6 : 0xFFE8D8B0, false);
            g.text(font, n, x + w - 3 - nw, ry + 2, 0xFF8A7A66, false);
        }
        // Scrollbar.
        int total = tags.size() + 1;
        if (total > VISIBLE) {
            int listH = rows() * ROW;
            int barH = Math.max(6, listH * rows() / total);
            // The bar moves through the free track in proportion to scroll out of its maximum;
            // total > VISIBLE ensures a nonzero divisor.
            int barY = listY() + (listH - barH) * scroll / (total - rows());
            g.fill(x + w - 1, barY, x + w, barY + barH, 0xFFA89880);
        }
        if (hover >= 1) {
            int ti = hover - 1;
            Identifier row = tags.get(ti).location();
            g.setComponentTooltipForNextFrame(font, List.of(
                    tagNames[ti],
                    Component.literal("#" + row).withStyle(ChatFormatting.DARK_GRAY),
                    Component.translatable("gui.golem_logix.bus.tag_items", tagSizes[ti])
                            .withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
        } else if (hover == 0) {
            g.setTooltipForNextFrame(font, TAG_ANY_HINT, mouseX, mouseY);
        }
    }

    boolean clicked(double mx, double my, int button) {
        int k = button == 0 ? choiceAt(mx, my) : -1;
        if (k < 0) return false;
        // An empty id tells the server the Any row was picked.
        String id = k == 0 ? "" : tags.get(k - 1).location().toString();
        ClientPacketDistributor.sendToServer(new FuzzyTagPayload(menu.containerId, slot, id), new CustomPacketPayload[0]);
        return true;
    }

    boolean scrolled(double sy) {
        if (tags.size() + 1 <= VISIBLE || sy == 0) return false;
        // One row per scroll notch whatever its size; scrolling up (positive) moves the list
        // towards the top.
        scroll = Math.max(0, Math.min(tags.size() + 1 - VISIBLE, scroll - (int) Math.signum(sy)));
        return true;
    }
}
