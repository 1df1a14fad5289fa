// Stand-in for net.minecraft.world.item.Items (the vanilla items the mod names, registered into BuiltInRegistries.ITEM at
// class init; every other vanilla block of Blocks gets its block item too): only what the mod calls.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item ICE = registerBlock(Blocks.ICE);
    public static final Item PACKED_ICE = registerBlock(Blocks.PACKED_ICE);
    public static final Item BLUE_ICE = registerBlock(Blocks.BLUE_ICE);
    public static final Item END_ROD = registerBlock(Blocks.END_ROD);
    public static final Item CHEST = registerBlock(Blocks.CHEST);
    public static final Item ANVIL = registerBlock(Blocks.ANVIL);
    public static final Item ENDER_EYE = register("ender_eye", new Item.Properties());
    public static final Item BARRIER = register("barrier", new Item.Properties());
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    /**
     * Unlike the game, where the hopper, lever, redstone, nether wart, wheat seeds, crafting
     * table, repeater, comparator and similar placeable items are block items, these are plain
     * Items here, and a block with the same id then gets no block item from the loop below.
     */
    public static final Item HOPPER = register("hopper", new Item.Properties());
    public static final Item GHAST_TEAR = register("ghast_tear", new Item.Properties());
    public static final Item SNOW_BLOCK = register("snow_block", new Item.Properties());
    public static final Item REDSTONE = register("redstone", new Item.Properties());
    public static final Item LEVER = register("lever", new Item.Properties());
    public static final Item CLOCK = register("clock", new Item.Properties());
    public static final Item REDSTONE_TORCH = register("redstone_torch", new Item.Properties());
    public static final Item PAPER = register("paper", new Item.Properties());
    public static final Item NETHER_WART = register("nether_wart", new Item.Properties());
    public static final Item DROPPER = register("dropper", new Item.Properties());
    public static final Item DIAMOND_BLOCK = register("diamond_block", new Item.Properties());
    public static final Item SUNFLOWER = register("sunflower", new Item.Properties());
    public static final Item SPECTRAL_ARROW = register("spectral_arrow", new Item.Properties());
    public static final Item REPEATER = register("repeater", new Item.Properties());
    public static final Item RAW_COPPER = register("raw_copper", new Item.Properties());
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties());
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item.Properties());
    public static final Item ITEM_FRAME = register("item_frame", new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", new Item.Properties());
    public static final Item COPPER_INGOT = register("copper_ingot", new Item.Properties());
    public static final Item COMPARATOR = register("comparator", new Item.Properties());
    public static final Item CRAFTING_TABLE = register("crafting_table", new Item.Properties());
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item.Properties());
    /**
     * Snowballs, ender pearls, buckets and flint and steel are plain Items here, not the game's
     * throwable, bucket and fire-starting item classes.
     */
    public static final Item SNOWBALL = register("snowball", new Item.Properties().stacksTo(16));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item.Properties().stacksTo(1));
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item.Properties().stacksTo(16));
    public static final Item BUCKET = register("bucket", new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = register("water_bucket", new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item.Properties().durability(64));
    public static final Item BRUSH = register("brush", new Item.Properties().durability(64));
    public static final Item COMPASS = register("compass", new Item.Properties());
    /**
     * Unlike the game's iron tools, these get no enchantable or repairable component.
     */
    public static final Item IRON_PICKAXE = register("iron_pickaxe", tool(BlockTags.MINEABLE_WITH_PICKAXE, 6.0F, 250, 3.0F, -2.8F));
    public static final Item IRON_AXE = register("iron_axe", tool(BlockTags.MINEABLE_WITH_AXE, 6.0F, 250, 8.0F, -3.1F));
    public static final Item IRON_SHOVEL = register("iron_shovel", tool(BlockTags.MINEABLE_WITH_SHOVEL, 6.0F, 250, 3.5F, -3.0F));
    public static final Item IRON_HOE = register("iron_hoe", tool(BlockTags.MINEABLE_WITH_HOE, 6.0F, 250, 0.0F, -1.0F));
    /**
     * Unlike the game's sword, this one has no cobweb rule, so it is correct for drops on no
     * block.
     */
    public static final Item IRON_SWORD = register("iron_sword", sword(250, 5.0F, -2.4F));
    public static final Item BONE_MEAL = register("bone_meal", new Item.Properties());
    /**
     * In the game these boots are wearable armour that gives an armour value; here they are a
     * plain item with durability only.
     */
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item.Properties().durability(65));
    public static final Item WHEAT = register("wheat", new Item.Properties());
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item.Properties());
    public static final Item COBBLESTONE = registerBlock(Blocks.COBBLESTONE);
    public static final Item STONE = registerBlock(Blocks.STONE);
    public static final Item DIRT = registerBlock(Blocks.DIRT);
    public static final Item REDSTONE_BLOCK = registerBlock(Blocks.REDSTONE_BLOCK);
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = registerBlock(Blocks.OAK_PLANKS);
    public static final Item FURNACE = registerBlock(Blocks.FURNACE);

    static {
        // the game has an item for each of these blocks; the mod reaches them through Block.asItem()
        for (Block block : List.copyOf(BuiltInRegistries.BLOCK.stream().toList())) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            // Unlike the game, every other block in the default namespace that has no item yet
            // gets a block item here, including blocks the game gives no item; of these, only air,
            // water and potted_ blocks are skipped.
            if (id == null || !id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) || BuiltInRegistries.ITEM.containsKey(id)
                    || block == Blocks.AIR || block == Blocks.WATER || id.getPath().startsWith("potted_")) {
                continue;
            }
            registerBlock(block);
        }
    }

    private Items() {
    }

    private static Item register(String name, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.setId(key)));
    }

    private static Item registerBlock(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
        return Registry.register(BuiltInRegistries.ITEM, key,
                new BlockItem(block, new Item.Properties().setId(key).useBlockDescriptionPrefix()));
    }

    /** Drops what its tag names (and not what the iron tier cannot), at the given speed. */
    private static Item.Properties tool(TagKey<Block> mineable, float speed, int durability, float damage, float attackSpeed) {
        return new Item.Properties().durability(durability).attributes(attack(damage, attackSpeed)).component(DataComponents.TOOL, new Tool(List.of(
                new Tool.Rule(BuiltInRegistries.BLOCK.getOrThrow(BlockTags.INCORRECT_FOR_IRON_TOOL), java.util.Optional.empty(),
                        java.util.Optional.of(false)),
                Tool.Rule.minesAndDrops(BuiltInRegistries.BLOCK.getOrThrow(mineable), speed)), 1.0F, 1, true));
    }

    /** The base attack damage and speed modifiers a weapon or tool gives in the main hand. */
    private static ItemAttributeModifiers attack(float damage, float speed) {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, damage, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlot.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, speed, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlot.MAINHAND)
                .build();
    }

    private static Item.Properties sword(int durability, float damage, float attackSpeed) {
        return new Item.Properties().durability(durability).attributes(attack(damage, attackSpeed)).component(DataComponents.TOOL, new Tool(List.of(
                new Tool.Rule(BuiltInRegistries.BLOCK.getOrThrow(BlockTags.SWORD_EFFICIENT), java.util.Optional.of(1.5F),
                        java.util.Optional.empty())), 1.0F, 2, false));
    }
}
