// Stand-in for net.neoforged.neoforge.capabilities.ItemCapability (a capability of an item stack): only what the mod calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> {
    private final Identifier name;
    private final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> byItem = new HashMap<>();

    private ItemCapability(Identifier name) { this.name = name; }

    @SuppressWarnings("unused")
    public static <T, C> ItemCapability<T, C> create(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        // Classes are ignored and every call is new; NeoForge reuses one instance per name.
        return new ItemCapability<>(name);
    }

    public Identifier name() { return name; }

    void register(ICapabilityProvider<ItemStack, C, T> provider, Item item) {
        byItem.computeIfAbsent(item, i -> new ArrayList<>()).add(provider);
    }

    /** The first non-null answer of the providers registered for the stack's item; null for an empty stack. */
    @Nullable
    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) return null;
        List<ICapabilityProvider<ItemStack, C, T>> providers = byItem.get(stack.getItem());
        if (providers == null) return null;
        for (ICapabilityProvider<ItemStack, C, T> p : providers) {
            T t = p.getCapability(stack, context);
            if (t != null) return t;
        }
        return null;
    }

    @Override
    public String toString() { return "ItemCapability[" + name + "]"; }
}
