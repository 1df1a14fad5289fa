// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour (the overridable block hooks, Properties, BlockStateBase): only what the mod and the stand-in level call.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Differs from the game's block hooks in these places: the skylight, solid-render and
 * redstone-conductor checks read Properties flags instead of shapes or the block's own predicate,
 * the base fluid state reads WATERLOGGED, drops fall back to the block's own item, some Properties
 * setters drop their arguments, and neighbour shape updates run in a different order.
 */
public abstract class BlockBehaviour {
    protected final BlockBehaviour.Properties properties;
    protected final boolean hasCollision;
    protected final SoundType soundType;

    protected BlockBehaviour(BlockBehaviour.Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.soundType = properties.soundType;
    }

    protected abstract MapCodec<? extends Block> codec();

    /** A codec that makes the block from its properties; only the block's constructor matters here. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    public BlockBehaviour.Properties properties() {
        return properties;
    }

    protected abstract Block asBlock();

    // ---- hooks the level, players and neighbours call through BlockStateBase ----

    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return state;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   @Nullable Orientation orientation, boolean movedByPiston) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        return false;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected boolean propagatesSkylightDown(BlockState state) {
        // Decided here by the occlusion flag; the game instead checks whether the state's shape is
        // a full block.
        return !properties.canOcclude && state.getFluidState().isEmpty();
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    protected FluidState getFluidState(BlockState state) {
        // Reading WATERLOGGED in the base hook is this stub's own rule; the game's base hook
        // always returns the empty fluid, and waterloggable blocks override it.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            return new FluidState(Fluids.WATER, true);
        }
        return new FluidState(Fluids.EMPTY, false);
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return properties.replaceable && (context.getItemInHand().isEmpty() || context.getItemInHand().getItem() != asBlock().asItem());
    }

    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected boolean hasAnalogOutputSignal(BlockState state) {
        return false;
    }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        return 0;
    }

    /**
     * What the block's loot table (data/<namespace>/loot_table/blocks/<block id>.json on the class path) gives. A vanilla
     * block here, whose table the game ships and this stand-in does not, drops its own item; any other block without a
     * table drops nothing.
     */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (properties.noLootTable) return List.of();
        Identifier id = properties.id.identifier();
        LootTable table = params.getLevel().getServer().getLootTable(id.withPath(path -> "blocks/" + path));
        if (table != null) return table.getRandomItems(params);
        ItemStack self = new ItemStack(asBlock().asItem());
        return id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) && !self.isEmpty() ? List.of(self) : List.of();
    }

    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        ItemStack stack = new ItemStack(asBlock().asItem());
        if (includeData && !stack.isEmpty()) LootTable.copyComponents(level.getBlockEntity(pos), type -> true, stack);
        return stack;
    }

    // ---- Properties ----

    public static class Properties {
        ResourceKey<Block> id;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean canOcclude = true;
        boolean hasCollision = true;
        boolean replaceable;
        boolean isAir;
        boolean noLootTable;
        SoundType soundType = SoundType.STONE;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            // The explosion resistance is ignored here, unlike the game, which keeps it on the
            // properties.
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            // The light function is ignored here; the game stores it as the block's light
            // emission.
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties pushReaction(PushReaction pushReaction) {
            // The push reaction is ignored here; the game stores it for pistons to read.
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        /** Drops nothing when broken (the game's glass and ice need silk touch, which is not modelled here). */
        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public ResourceKey<Block> getId() {
            return id;
        }
    }

    // ---- the state's public face ----

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return owner.builtInRegistryHolder().is(tag);
        }

        public boolean is(Holder<Block> holder) {
            return holder.value() == owner;
        }

        public boolean isAir() {
            return owner.properties.isAir;
        }

        public boolean canBeReplaced() {
            return owner.properties.replaceable;
        }

        public boolean canBeReplaced(BlockPlaceContext context) {
            return owner.canBeReplaced(asState(), context);
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties.destroyTime;
        }

        public boolean requiresCorrectToolForDrops() {
            return owner.properties.requiresCorrectToolForDrops;
        }

        public boolean isSolidRender() {
            // Only the occlusion flag counts here; the game also requires the occlusion shape to
            // be a full block.
            return owner.properties.canOcclude;
        }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            return Block.isShapeFullBlock(getCollisionShape(level, pos));
        }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
            // Derived from flags here, where the game asks the block's own conductor predicate.
            return owner.properties.canOcclude && !isAir() && !isSignalSource();
        }

        public SoundType getSoundType() {
            return owner.soundType;
        }

        public RenderShape getRenderShape() {
            return owner.getRenderShape(asState());
        }

        public boolean propagatesSkylightDown() {
            return owner.propagatesSkylightDown(asState());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        public BlockState rotate(Rotation rotation) {
            return owner.rotate(asState(), rotation);
        }

        public BlockState mirror(Mirror mirror) {
            return owner.mirror(asState(), mirror);
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return owner.canSurvive(asState(), level, pos);
        }

        public boolean isSignalSource() {
            return owner.isSignalSource(asState());
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getSignal(asState(), level, pos, direction);
        }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getDirectSignal(asState(), level, pos, direction);
        }

        public boolean hasAnalogOutputSignal() {
            return owner.hasAnalogOutputSignal(asState());
        }

        public int getAnalogOutputSignal(Level level, BlockPos pos, Direction direction) {
            return owner.getAnalogOutputSignal(asState(), level, pos, direction);
        }

        public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, boolean includeData) {
            return owner.getCloneItemStack(level, pos, asState(), includeData);
        }

        public List<ItemStack> getDrops(LootParams.Builder params) {
            return owner.getDrops(asState(), params);
        }

        // the level's calls into the block

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
            owner.affectNeighborsAfterRemoval(asState(), level, pos, movedByPiston);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, @Nullable Orientation orientation,
                                          boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, orientation, movedByPiston);
        }

        public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
                                      BlockPos neighborPos, BlockState neighborState, RandomSource random) {
            return owner.updateShape(asState(), level, ticks, pos, direction, neighborPos, neighborState, random);
        }

        /** Tells each of the six neighbours this state is here now, replacing (or breaking) any whose shape changes. */
        public void updateNeighbourShapes(Level level, BlockPos pos, int flags) {
            // Runs in the enum's order with no depth budget, where the game visits west, east,
            // north, south, down, up and limits how far updates recurse.
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState old = level.getBlockState(n);
                BlockState updated = old.updateShape(level, level, n, d.getOpposite(), pos, asState(), level.getRandom());
                Block.updateOrDestroy(old, updated, level, n, flags);
            }
        }

        public boolean canRedstoneConnectTo(BlockGetter level, BlockPos pos, @Nullable Direction direction) {
            return owner.canConnectRedstone(asState(), level, pos, direction);
        }

        public void onNeighborChange(LevelReader level, BlockPos pos, BlockPos neighbor) {
            owner.onNeighborChange(asState(), level, pos, neighbor);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.tick(asState(), level, pos, random);
        }

        public boolean triggerEvent(Level level, BlockPos pos, int id, int param) {
            return owner.triggerEvent(asState(), level, pos, id, param);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }
    }
}
