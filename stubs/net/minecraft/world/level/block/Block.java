// Stand-in for net.minecraft.world.level.block.Block (a block type: its state definition, default state, static helpers): only what the mod and the stand-in level call.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    /** Every state of every block, in creation order; a state's index is its id. */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private static final java.util.Map<BlockState, Integer> ID_OF_STATE = new java.util.IdentityHashMap<>();

    private final Holder.Reference<Block> builtInRegistryHolder = BuiltInRegistries.BLOCK.createIntrusiveHolder(this);
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        // Each state gets its id when its block is constructed, whether or not the block is
        // registered, in construction order. The game numbers states from the registered blocks
        // instead.
        synchronized (STATE_IDS) {
            for (BlockState s : stateDefinition.getPossibleStates()) {
                ID_OF_STATE.put(s, STATE_IDS.size());
                STATE_IDS.add(s);
            }
        }
        registerDefaultState(stateDefinition.any());
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(Block::new);
    }

    @Override
    protected Block asBlock() {
        return this;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /**
     * Here the state is returned with no side effects. The game's version also spawns break
     * particles and emits a block-destroy game event.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    public void destroy(Level level, BlockPos pos, BlockState state) {
    }

    /** A player broke the block (it is already gone): drop what it yields for that tool. */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity,
                              ItemStack tool) {
        // This only drops items. The game also awards the mined-block stat and food exhaustion to
        // the player.
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    // NeoForge's block extension hooks the mod overrides

    /** A neighbour's block entity changed (comparator-style update); not a shape or redstone update. */
    public void onNeighborChange(BlockState state, LevelReader level, BlockPos pos, BlockPos neighbor) {
    }

    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction direction) {
        return state.isSignalSource() && direction != null;
    }

    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return soundType;
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return builtInRegistryHolder;
    }

    /** The item of the same id (a block placed by an item shares its name); air when there is none. */
    @Override
    public Item asItem() {
        // The item is found by matching registry id, and an air result is not cached. The game
        // maps a block to its item through the block items registered for it.
        if (item == null) {
            Identifier id = registryId();
            Item found = id == null ? Items.AIR : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
            if (found == null) found = Items.AIR;
            if (found == Items.AIR) return found;
            item = found;
        }
        return item;
    }

    public String getDescriptionId() {
        Identifier id = registryId();
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        Identifier id = registryId();
        return "Block{" + (id != null ? id : getClass().getSimpleName()) + "}";
    }

    @Nullable
    private Identifier registryId() {
        if (properties.getId() != null) return properties.getId().identifier();
        return builtInRegistryHolder.unwrapKey().map(k -> k.identifier()).orElse(null);
    }

    // ---- static helpers ----

    /** A box in pixels (0..16), as block models give them. */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Shapes.box(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        return Shapes.join(Shapes.block(), shape, BooleanOp.ONLY_FIRST).isEmpty()
                && Shapes.join(shape, Shapes.block(), BooleanOp.ONLY_FIRST).isEmpty();
    }

    public static int getId(@Nullable BlockState state) {
        if (state == null) return 0;
        synchronized (STATE_IDS) {
            Integer id = ID_OF_STATE.get(state);
            // A state with no id gives -1 here, whereas the game's getId gives 0 for it.
            return id == null ? -1 : id;
        }
    }

    /** The state after every neighbour has had its say through updateShape. */
    public static BlockState updateFromNeighbourShapes(BlockState state, Level level, BlockPos pos) {
        BlockState result = state;
        // Directions are visited in enum order (down, up, north, south, west, east). The game uses
        // west, east, north, south, down, up, which matters when one update depends on another.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            result = result.updateShape(level, level, pos, d, n, level.getBlockState(n), level.getRandom());
        }
        return result;
    }

    /** Puts the updated state in place of the old one: air breaks the old block (dropping unless flag 32). */
    public static void updateOrDestroy(BlockState old, BlockState updated, Level level, BlockPos pos, int flags) {
        if (updated == old) return;
        if (updated.isAir()) {
            if (!level.isClientSide()) level.destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0);
        } else {
            level.setBlock(pos, updated, flags & ~UPDATE_SUPPRESS_DROPS);
        }
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // The doTileDrops game rule is not checked here, unlike in the game, so non-empty stacks
        // spawn on the server regardless of it.
        if (level.isClientSide() || stack.isEmpty()) return;
        level.addFreshEntity(itemAt(level, pos, stack));
    }

    /** An item entity near the block's centre, slightly scattered, not yet spawned. */
    private static ItemEntity itemAt(Level level, BlockPos pos, ItemStack stack) {
        double x = pos.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.5;
        double y = pos.getY() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.5 - 0.125;
        double z = pos.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.5;
        ItemEntity entity = new ItemEntity(level, x, y, z, stack);
        entity.setDefaultPickUpDelay();
        return entity;
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                           @Nullable Entity entity, ItemStack tool) {
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, tool)
                .withParameter(LootContextParams.BLOCK_STATE, state)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, entity)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity);
        return state.getDrops(params);
    }

    /**
     * Drops what the state yields where it stood (the level calls this when destroying with drops). As NeoForge does,
     * the item entities are first offered to BlockDropsEvent; what is left in its list is spawned unless cancelled.
     */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                     @Nullable Entity entity, ItemStack tool) {
        if (!(level instanceof ServerLevel server)) return;
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack drop : getDrops(state, server, pos, blockEntity, entity, tool)) {
            if (!drop.isEmpty()) drops.add(itemAt(level, pos, drop));
        }
        // Here no experience is dropped and spawnAfterBreak is not called, unlike NeoForge's own
        // handling around this event.
        BlockDropsEvent event = NeoForge.EVENT_BUS.post(new BlockDropsEvent(server, pos, state, blockEntity, drops, entity, tool));
        if (!event.isCanceled()) {
            for (ItemEntity drop : event.getDrops()) level.addFreshEntity(drop);
        }
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, null, null, ItemStack.EMPTY);
    }
}
