/*
 * Drives an item's durability bar from the progress stored in Create's sequenced-assembly data
 * component, reading it by reflection so the code runs whether or not Create is loaded.
 * componentType resolves the component type by its id once and caches it. progress fetches the
 * component value from the stack and calls its no-argument progress method through a cached
 * Method. The bar methods all call progress: -1 hides the bar, while width and colour clamp the
 * value to 0..1.
 */
package com.dradavio.items;

import java.lang.reflect.Method;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public class IncompleteAssemblyItem extends Item {

    private static final Identifier COMPONENT =
            Identifier.fromNamespaceAndPath("create", "sequenced_assembly");

    // Resolve Create's data component without a compile-time dependency on their classes.
    private static final boolean CREATE_LOADED = ModList.get().isLoaded("create");
    /**
     * Null when the id is not in the registry; typeLookedUp is set afterwards so a null result is
     * not looked up again.
     */
    @Nullable private static volatile DataComponentType<?> cachedType;
    private static volatile boolean typeLookedUp;
    @Nullable private static volatile Method progressMethod;
    /**
     * After one reflective failure, progress returns -1 for every stack from then on, which hides
     * the bar.
     */
    private static volatile boolean methodFailed;

    public IncompleteAssemblyItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    @Nullable
    private static DataComponentType<?> componentType() {
        if (!CREATE_LOADED) return null;
        if (!typeLookedUp) {
            cachedType = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(COMPONENT);
            typeLookedUp = true;
        }
        return cachedType;
    }

    /** Returns Create's sequence progress, or -1 if unavailable. */
    public static float progress(ItemStack stack) {
        var type = componentType();
        var value = type == null ? null : stack.get(type);
        if (value == null || methodFailed) return -1f;
        try {
            var m = progressMethod;
            // The cached Method is reused only while its declaring class matches the value's
            // class; otherwise it is looked up again.
            if (m == null || m.getDeclaringClass() != value.getClass()) {
                m = value.getClass().getMethod("progress");
                progressMethod = m;
            }
            // Any Number return type is accepted, and a non-Number raises ClassCastException,
            // which is caught below.
            return ((Number) m.invoke(value)).floatValue();
        } catch (ReflectiveOperationException | ClassCastException e) {
            methodFailed = true;
            return -1f;
        }
    }

    public boolean isBarVisible(ItemStack stack) {
        return progress(stack) >= 0;
    }

    public int getBarWidth(ItemStack stack) {
        // Scales progress to the 13-pixel bar; for example, 0.5 gives round(6.5) = 7.
        return Math.round(Mth.clamp(progress(stack), 0f, 1f) * 13);
    }

    public int getBarColor(ItemStack stack) {
        float t = Mth.clamp(progress(stack), 0f, 1f);
        int from = 0x4A6A7A, to = 0x5CE6F0;
        // Each channel is interpolated separately between the two endpoint colours; for red at t =
        // 0.5 the result is lerp between 74 and 92, which is 83.
        int r = (int) Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int b = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return (r << 16) | (g << 8) | b;
    }
}
