package com.dradavio.client.ghost;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The blueprint projection's HUD: title, a three-state status line, what's still missing (item icon
 * + name + count each), and the live confirm/cancel keys. Drawn only while a blueprint is up.
 */
public final class GhostHud {

    private static final Component TITLE_FULL = Component.translatable("gui.golem_logix.ghost.title.full");
    private static final Component TITLE_SATURATOR = Component.translatable("gui.golem_logix.ghost.title.saturator");
    private static final Component TITLE_MAINFRAME =
            Component.translatable("gui.golem_logix.ghost.title.mainframe");
    private static final Component TITLE_CATALOG =
            Component.translatable("gui.golem_logix.ghost.title.catalog");
    private static final Component TITLE_TOWER = Component.translatable("gui.golem_logix.ghost.title.tower");
    private static final Component STATE_AIM = Component.translatable("gui.golem_logix.ghost.aim");
    private static final Component STATE_LOCKED = Component.translatable("gui.golem_logix.ghost.locked");
    private static final Component STATE_FOLLOWING =
            Component.translatable("gui.golem_logix.ghost.following");
    private static final Component COMPLETE = Component.translatable("gui.golem_logix.ghost.complete");

    /** Item → display stack, built lazily. */
    private static final Map<Item, ItemStack> ICON_CACHE =
            new IdentityHashMap<>();

    private GhostHud() {}

    /** Reset by {@link GhostProjection#clear()} so a remapped confirm/cancel key or a new
     *  blueprint never shows stale keys or a stale icon set. */
    static void clearCache() {
        ICON_CACHE.clear();
        cachedConfirmKey = null;
        cachedCancelKey = null;
        cachedKeysHint = null;
    }

    // Hot-path cache: the key hint is only rebuilt when a key's name changes.
    private static Component cachedConfirmKey, cachedCancelKey, cachedKeysHint;

    private static Component keysHint() {
        // Live keybind names, so a remapped key shows correctly.
        Component confirm = GolemKeys.GHOST_CONFIRM.getTranslatedKeyMessage();
        Component cancel = GolemKeys.GHOST_CANCEL.getTranslatedKeyMessage();
        // Components are compared by equals, so a remap that yields a different key name rebuilds
        // the hint; the same name reuses the cached one.
        if (cachedKeysHint == null || !confirm.equals(cachedConfirmKey)
                || !cancel.equals(cachedCancelKey)) {
            cachedConfirmKey = confirm;
            cachedCancelKey = cancel;
            cachedKeysHint = Component.translatable("gui.golem_logix.ghost.keys", confirm, cancel);
        }
        return cachedKeysHint;
    }

    /** Draws the panel; called from the registered overlay layer. */
    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!GhostProjection.isActive() || mc.level == null || mc.options.hideGui) return;

        Font font = mc.font;
        int x = 8;
        int y = 8;

        // Every variant not listed, including the tower, gets the tower title.
        Component title = switch (GhostProjection.variant()) {
            case FULL -> TITLE_FULL;
            case SATURATOR -> TITLE_SATURATOR;
            case MAINFRAME -> TITLE_MAINFRAME;
            case CATALOG -> TITLE_CATALOG;
            default -> TITLE_TOWER;
        };
        Map<Item, Integer> missing = GhostProjection.cachedMissingItems(mc.level);
        Component state = GhostProjection.anchor() == null ? STATE_AIM
                : (GhostProjection.isLocked() ? STATE_LOCKED : STATE_FOLLOWING);

        Component hint = keysHint();
        // Completion needs an anchor: with no anchor the missing map is empty but nothing has been
        // placed yet.
        boolean complete = GhostProjection.anchor() != null && missing.isEmpty();
        // At least one row is reserved so the panel keeps its height while aiming or once
        // complete.
        int rows = Math.max(1, missing.size());
        // Width is the widest of title, state and hint plus 6 px padding, never below 176.
        int w = Math.max(176, Math.max(font.width(title), Math.max(font.width(state), font.width(hint))) + 6);
        if (complete) w = Math.max(w, font.width(COMPLETE) + 6);
        // 38 px of header, 18 px per item row, 14 px for the key hint; e.g. three missing items
        // give 38 + 54 + 14 = 106.
        int h = 38 + rows * 18 + 14;

        // Panel: dark fill with a 1px gold line on top.
        g.fill(x - 4, y - 4, x + w, y + h, 0xC0140D09);
        g.fill(x - 4, y - 4, x + w, y - 3, 0xFFB8862B);

        g.text(font, title, x, y, 0xFFF2D070, true);
        g.text(font, state, x, y + 11,
                GhostProjection.isLocked() ? 0xFF6FD68A : 0xFF38D9D6, true);
        int yy = y + 26;
        if (complete) {
            g.text(font, COMPLETE, x, yy + 4, 0xFF6FD68A, true);
        } else {
            for (var e : missing.entrySet()) {
                ItemStack s = ICON_CACHE.computeIfAbsent(e.getKey(), ItemStack::new);
                g.item(s, x, yy);
                g.text(font, "×" + e.getValue() + "  "
                        + font.plainSubstrByWidth(s.getHoverName().getString(), 120), x + 20, yy + 4, 0xFFE8D8B0,
                        true);
                yy += 18;
            }
        }
        g.text(font, hint, x, y + h - 14, 0xFF9A8E78, false);
    }
}
