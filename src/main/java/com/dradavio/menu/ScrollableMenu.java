package com.dradavio.menu;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Scroll interface shared by virtualized item grids: the screen reports
 * scroll position and search filter; the menu renders its view.
 */
public interface ScrollableMenu {

    /** Set the visible scroll offset (in rows) and name filter. */
    void view(int offset, String nameFilter);

    /**
     * Case-insensitive name filter with a mod-origin channel: an empty query
     * matches everything, a leading {@code @} turns the query into a filter
     * on the item's namespace, and any other query matches the display name
     * or the registry path (with spaces read as underscores).
     */
    record FilterQuery(boolean empty, boolean byMod, String needle, String pathNeedle) {
        public static FilterQuery parse(final String filter) {
            // The empty check runs before trimming, so a blank query trims to an empty needle that
            // every name contains and thus also matches everything.
            if (filter.isEmpty()) return new FilterQuery(true, false, "", "");
            final String lower = filter.toLowerCase(Locale.ROOT).trim();
            if (lower.startsWith("@")) {
                // A lone "@" leaves an empty needle, which matches every namespace.
                return new FilterQuery(false, true, lower.substring(1), "");
            }
            // "iron ingot" also matches the registry path "iron_ingot".
            return new FilterQuery(false, false, lower, lower.replace(' ', '_'));
        }

        public boolean matches(final ItemStack stack) {
            if (this.empty) return true;
            if (stack.isEmpty()) return false;
            final Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Namespace queries ignore display names entirely.
            if (this.byMod) return id.getNamespace().contains(this.needle);
            return stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(this.needle)
                    || id.getPath().contains(this.pathNeedle);
        }
    }

    static boolean matches(final ItemStack stack, final String filter) {
        return FilterQuery.parse(filter).matches(stack);
    }
}
