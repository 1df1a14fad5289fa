// Stand-in for net.minecraft.world.level.block.Blocks (the vanilla blocks the mod names, registered in BuiltInRegistries.BLOCK at class init): only what the mod calls.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootParams;

public final class Blocks {
    public static final Block AIR = register("air", AirBlock::new, props().noLootTable().air().replaceable().noCollision());
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p),
            props().noLootTable().replaceable().noCollision().strength(100.0F));
    /**
     * Glass and the three ices get no loot table here, so they drop nothing, even where the game
     * drops them for silk touch.
     */
    public static final Block GLASS = register("glass", Block::new, props().noLootTable().strength(0.3F).sound(SoundType.GLASS).noOcclusion());
    public static final Block ICE = register("ice", Block::new, props().noLootTable().strength(0.5F).sound(SoundType.GLASS).noOcclusion());
    public static final Block PACKED_ICE = register("packed_ice", Block::new, props().noLootTable().strength(0.5F).sound(SoundType.GLASS));
    public static final Block BLUE_ICE = register("blue_ice", Block::new, props().noLootTable().strength(2.8F).sound(SoundType.GLASS));
    public static final Block BOOKSHELF = register("bookshelf", Block::new, props().strength(1.5F).sound(SoundType.WOOD));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", Block::new, props().strength(1.5F).sound(SoundType.WOOD));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", Block::new, props().strength(2.0F, 3.0F).sound(SoundType.WOOD));
    /**
     * This is a plain Block with no slab type or waterlogged property, unlike the game's slab.
     * Likewise the chiseled bookshelf, barrel, carved pumpkin, chain, end rod, cut copper slab,
     * lightning rod, oak log and furnace are plain blocks here, without the facing, axis or other
     * properties the game gives them.
     */
    public static final Block DARK_OAK_SLAB = register("dark_oak_slab", Block::new, props().strength(2.0F, 3.0F).sound(SoundType.WOOD));
    public static final Block BARREL = register("barrel", Block::new, props().strength(2.5F).sound(SoundType.WOOD));
    public static final Block CHEST = register("chest", ChestBlock::new, props().strength(2.5F).sound(SoundType.WOOD));
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin", Block::new, props().strength(1.0F).sound(SoundType.WOOD));
    public static final Block POPPY = register("poppy", Block::new, props().instabreak().noCollision().replaceable());
    public static final Block POTTED_BLUE_ORCHID = register("potted_blue_orchid", Block::new, props().instabreak().noOcclusion());
    public static final Block ANVIL = register("anvil", AnvilBlock::new,
            props().requiresCorrectToolForDrops().strength(5.0F, 1200.0F).sound(SoundType.ANVIL));
    public static final Block BREWING_STAND = register("brewing_stand", Block::new,
            props().requiresCorrectToolForDrops().strength(0.5F).lightLevel(s -> 1).noOcclusion());
    public static final Block LANTERN = register("lantern", LanternBlock::new,
            props().requiresCorrectToolForDrops().strength(3.5F).sound(SoundType.METAL).lightLevel(s -> 15).noOcclusion());
    public static final Block IRON_CHAIN = register("iron_chain", Block::new,
            props().requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion());
    public static final Block END_ROD = register("end_rod", Block::new, props().instabreak().lightLevel(s -> 14).noOcclusion());
    public static final Block LIGHT_WEIGHTED_PRESSURE_PLATE = register("light_weighted_pressure_plate", Block::new,
            props().noCollision().strength(0.5F).sound(SoundType.METAL));
    public static final Block HEAVY_CORE = register("heavy_core", Block::new, props().strength(10.0F, 1200.0F).sound(SoundType.METAL));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", Block::new,
            props().strength(1.5F).sound(SoundType.AMETHYST).lightLevel(s -> 5).noOcclusion());
    public static final Block RAW_COPPER_BLOCK = register("raw_copper_block", Block::new, props().requiresCorrectToolForDrops().strength(5.0F, 6.0F));
    public static final Block COPPER_BLOCK = register("copper_block", Block::new, copper());
    public static final Block EXPOSED_COPPER = register("exposed_copper", Block::new, copper());
    public static final Block WEATHERED_COPPER = register("weathered_copper", Block::new, copper());
    public static final Block OXIDIZED_COPPER = register("oxidized_copper", Block::new, copper());
    public static final Block WAXED_COPPER_BLOCK = register("waxed_copper_block", Block::new, copper());
    public static final Block WAXED_EXPOSED_COPPER = register("waxed_exposed_copper", Block::new, copper());
    public static final Block WAXED_WEATHERED_COPPER = register("waxed_weathered_copper", Block::new, copper());
    public static final Block WAXED_OXIDIZED_COPPER = register("waxed_oxidized_copper", Block::new, copper());
    public static final Block CUT_COPPER_SLAB = register("cut_copper_slab", Block::new, copper());
    public static final Block LIGHTNING_ROD = register("lightning_rod", Block::new, copper().noOcclusion());
    public static final Block COPPER_GOLEM_STATUE = register("copper_golem_statue", Block::new, copper().noOcclusion());
    public static final Block COBBLESTONE = register("cobblestone", Block::new, props().requiresCorrectToolForDrops().strength(2.0F, 6.0F));
    /** Mined (no silk touch here) it drops cobblestone, as the game's loot table has it. */
    public static final Block STONE = register("stone", p -> new Block(p) {
        @Override
        protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
            return List.of(new ItemStack(COBBLESTONE));
        }
    }, props().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    /** A redstone block: a signal source giving 15 on every side. */
    public static final Block REDSTONE_BLOCK = register("redstone_block", p -> new Block(p) {
        @Override
        protected boolean isSignalSource(BlockState state) {
            return true;
        }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return 15;
        }
    }, props().requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL));
    /**
     * No sound is set for dirt here; the game gives it the gravel sound.
     */
    public static final Block DIRT = register("dirt", Block::new, props().strength(0.5F));
    public static final Block OAK_LOG = register("oak_log", Block::new, props().strength(2.0F).sound(SoundType.WOOD));
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, props().strength(2.0F, 3.0F).sound(SoundType.WOOD));
    public static final Block FURNACE = register("furnace", Block::new, props().requiresCorrectToolForDrops().strength(3.5F));

    private Blocks() {
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of();
    }

    private static BlockBehaviour.Properties copper() {
        return props().requiresCorrectToolForDrops().strength(3.0F, 6.0F).sound(SoundType.COPPER);
    }

    private static Block register(String path, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
