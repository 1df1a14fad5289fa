// Stand-in for net.minecraft.world.item.CreativeModeTab (a creative tab; nothing shows it here): only what the mod calls.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private CreativeModeTab() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public record ItemDisplayParameters(boolean hasPermissions, HolderLookup.Provider holders) {
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) {
            accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void accept(ItemLike item) {
            accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    public static class Builder {
        public Builder title(Component title) {
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            return this;
        }

        /**
         * The generator is ignored and never runs here; the game's builder keeps it and calls it
         * to fill the tab's item list.
         */
        public Builder displayItems(DisplayItemsGenerator generator) {
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab();
        }
    }
}
