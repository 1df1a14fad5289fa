// Stand-in for net.neoforged.neoforge.common.extensions.IMenuTypeExtension (menu types whose factory reads extra data).
package net.neoforged.neoforge.common.extensions;

import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

public interface IMenuTypeExtension<T extends AbstractContainerMenu> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory);
    }

    T create(int containerId, Inventory inventory, @Nullable RegistryFriendlyByteBuf extraData);
}
