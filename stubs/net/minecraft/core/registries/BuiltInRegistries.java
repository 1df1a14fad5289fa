// Stand-in for net.minecraft.core.registries.BuiltInRegistries (the game's registries): only what the mod calls.
// Each registry loads the class holding its vanilla constants (Blocks, Items, Fluids, ...) before its first read;
// those classes register their constants into the registry at class init. REGISTRY holds every registry, the
// data-driven ones (enchantments) and NeoForge's too, so RegistryAccess.fromRegistryOfRegistries(REGISTRY) sees all.
package net.minecraft.core.registries;

import java.util.function.Consumer;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * Builds each registry through add, which files it in REGISTRY under its own key and gives
 * MappedRegistry a default key and a loader that forces the named constants class to initialise.
 */
public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));

    public static final MappedRegistry<DataComponentType<?>> DATA_COMPONENT_TYPE =
            add(Registries.DATA_COMPONENT_TYPE, null, "net.minecraft.core.component.DataComponents");
    /**
     * Given no constants class, so sound events stay empty until something registers them, where
     * the game fills this registry with vanilla sounds at bootstrap.
     */
    public static final MappedRegistry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT, null, null);
    public static final MappedRegistry<Fluid> FLUID =
            add(Registries.FLUID, "empty", "net.minecraft.world.level.material.Fluids");
    public static final MappedRegistry<Block> BLOCK = add(Registries.BLOCK, "air", "net.minecraft.world.level.block.Blocks");
    public static final MappedRegistry<Item> ITEM = add(Registries.ITEM, "air", "net.minecraft.world.item.Items");
    /**
     * Given no default key here, where the game's entity type registry defaults to pig.
     */
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE =
            add(Registries.ENTITY_TYPE, null, "net.minecraft.world.entity.EntityType");
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE =
            add(Registries.BLOCK_ENTITY_TYPE, null, "net.minecraft.world.level.block.entity.BlockEntityType");
    public static final MappedRegistry<MenuType<?>> MENU = add(Registries.MENU, null, "net.minecraft.world.inventory.MenuType");
    public static final MappedRegistry<RecipeType<?>> RECIPE_TYPE =
            add(Registries.RECIPE_TYPE, null, "net.minecraft.world.item.crafting.RecipeType");
    public static final MappedRegistry<RecipeSerializer<?>> RECIPE_SERIALIZER =
            add(Registries.RECIPE_SERIALIZER, null, "net.minecraft.world.item.crafting.RecipeSerializer");
    public static final MappedRegistry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB, null, null);
    public static final MappedRegistry<CriterionTrigger<?>> TRIGGER_TYPES =
            add(Registries.TRIGGER_TYPE, null, "net.minecraft.advancements.CriteriaTriggers");
    /** The game test functions (the launcher runs them when game tests are enabled). */
    public static final MappedRegistry<Consumer<GameTestHelper>> TEST_FUNCTION = add(Registries.TEST_FUNCTION, null, null);
    // data-driven in the game; kept here so every RegistryAccess finds it
    private static final MappedRegistry<Enchantment> ENCHANTMENT =
            add(Registries.ENCHANTMENT, null, "net.minecraft.world.item.enchantment.Enchantments");

    private BuiltInRegistries() {
    }

    private static <T> MappedRegistry<T> add(ResourceKey<Registry<T>> key, String defaultPath, String constants) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultPath == null ? null : Identifier.withDefaultNamespace(defaultPath),
                constants == null ? null : () -> load(constants));
        REGISTRY.register(ResourceKey.create(REGISTRY.key(), key.identifier()), registry);
        return registry;
    }

    private static void load(String className) {
        try {
            Class.forName(className, true, BuiltInRegistries.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // no vanilla constants for this registry
        }
    }
}
