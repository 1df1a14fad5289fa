package com.dradavio.blockentity;

import com.dradavio.blocks.SnowPipeBlock;
import com.dradavio.init.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-segment pipe state: which of the six faces are plugged (closed), plus the synced lamp
 * levels.
 *
 * <p>Client-side render terminal flags live in {@link #cachedTerminalMask} (face plugs plus
 * the open end opposite a sole link). Client-only transient fields (lamp classification,
 * cached state/plugs) are recomputed when the state or the plugs change.
 */
public class PipeBlockEntity extends BlockEntity implements Clearable {

  /** Client-only epoch: bumped when plugs or links change, or a pipe loads/unloads on the client. */
  public static int clientTopologyEpoch() {
    return com.dradavio.system.ClientRenderMath.pipeTopologyEpoch();
  }

  public static void bumpClientTopology() {
    com.dradavio.system.ClientRenderMath.bumpPipeTopology();
  }

  // Bit i <-> Direction.values()[i] (the standard 0..5 order).
  private int plugs; // bits 0..5

  // Client-only terminal cache (derived solely from this BE's state).
  private transient BlockState cachedState;
  private transient int cachedPlugs = -1;
  private transient int cachedTerminalMask;
  private transient boolean cachedHasLamp;
  private transient boolean cachedDense;
  private transient boolean cachedLampAxisX;

  // Synced lamp levels: LOAD = what is applied, CAPACITY = what the lamp would need.
  // Both 0 = unlit.
  private int lampLoad;
  private int lampCapacity;

  public PipeBlockEntity(BlockPos pos, BlockState state) {
    super(ModBlockEntities.SNOW_PIPE.get(), pos, state);
  }

  public boolean isPlugged(Direction dir) {
    return (plugs & (1 << dir.ordinal())) != 0;
  }

  public int plugMask() {
    return plugs;
  }

  public int plugCount() {
    return Integer.bitCount(plugs);
  }

  @Override
  public void clearContent() {
    // Only plugs are cleared; lamp levels and the render cache are left as they are, and no update
    // is sent.
    plugs = 0;
  }

  /**
   * Sets a face's plug state. Only a real change marks the entity dirty and notifies the client;
   * requesting the current state is a no-op.
   */
  public void setPlugged(Direction dir, boolean on) {
    int before = plugs;
    // Example: plugging UP (ordinal 1) on mask 0b000001 gives 0b000011; unplugging it again clears
    // only bit 1.
    plugs = on ? (plugs | (1 << dir.ordinal())) : (plugs & ~(1 << dir.ordinal()));
    if (plugs != before) {
      setChanged();
      BlockEntities.sendUpdate(this);
    }
  }

  /** Per-lamp load, synced to clients. 0 = unlit. */
  public int lampLoad() {
    return lampLoad;
  }

  public int lampCapacity() {
    return lampCapacity;
  }

  public void setLamp(int load, int capacity) {
    if (load != lampLoad || capacity != lampCapacity) {
      lampLoad = load;
      lampCapacity = capacity;
      // Client sync only — a lamp change never alters plug geometry, so the client
      // topology epoch is left alone.
      BlockEntities.sendUpdate(this, Block.UPDATE_CLIENTS);
    }
  }

  /** Whether {@code dir} is plugged on the pipe at {@code pos}; false when there is no pipe there. */
  public static boolean plugged(BlockGetter level, BlockPos pos, Direction dir) {
    // Pattern matching yields false for a missing block entity or one of another type.
    return level.getBlockEntity(pos) instanceof PipeBlockEntity be && be.isPlugged(dir);
  }

  /**
   * Only plugs are persisted; lamp levels are sent in the update tag but not saved.
   */
  protected void saveTag(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
    // Saved as a byte; only bits 0..5 are ever set, so the cast loses nothing.
    tag.putByte("Plugs", (byte) plugs);
  }

  protected void loadTag(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
    // Masking with 0x3F keeps only the six face bits, so a stored byte with stray high bits (or a
    // sign-extended negative byte) cannot set bits outside Direction.values().
    plugs = tag.getByteOr("Plugs", (byte) 0) & 0x3F;
  }

  @Override
  public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    CompoundTag tag = super.getUpdateTag(registries);
    // Mirrors saveTag for plugs and adds the lamp levels, which clients need but disk does not.
    tag.putByte("Plugs", (byte) plugs);
    tag.putInt("LampLoad", lampLoad);
    tag.putInt("LampCapacity", lampCapacity);
    return tag;
  }

  /** Client: applies synced plugs and lamp levels; only a plug change bumps the topology epoch. */
  public void readUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
    int beforePlugs = plugs;
    // Missing keys fall back to 0, so an update tag without plugs clears all plugs on the client
    // rather than keeping the old mask.
    plugs = tag.getByteOr("Plugs", (byte) 0) & 0x3F;
    lampLoad = tag.getIntOr("LampLoad", 0);
    lampCapacity = tag.getIntOr("LampCapacity", 0);
    // The epoch is bumped only on a real plug change; lamp-only updates leave it alone so render
    // topology is not rebuilt.
    if (level != null && level.isClientSide() && plugs != beforePlugs) bumpClientTopology();
  }

  /** Client: a pipe arriving with plugs/links already set is a topology change. */
  @Override
  public void onLoad() {
    super.onLoad();
    if (level != null && level.isClientSide()) bumpClientTopology();
  }

  /** Client: chunk unload / discard is a topology change too. */
  @Override
  public void setRemoved() {
    // The bump happens before super.setRemoved() while level is still readable here.
    if (level != null && level.isClientSide()) bumpClientTopology();
    super.setRemoved();
  }

  /** Client: links live in the blockstate, not NBT — bump the topology epoch when they change. */
  @Override
  public void setBlockState(BlockState state) {
    // The old state must be captured before super.setBlockState replaces it, otherwise the link
    // comparison would see identical states.
    BlockState old = getBlockState();
    super.setBlockState(state);
    if (level != null && level.isClientSide() && linksChanged(old, state)) bumpClientTopology();
  }

  private static boolean linksChanged(BlockState old, BlockState state) {
    // A different block counts as a change outright, since its link properties cannot be compared
    // property by property.
    if (old.getBlock() != state.getBlock()) return true;
    // Non-pipe states have no LINKS properties, so calling getValue on them would fail.
    if (!(state.getBlock() instanceof SnowPipeBlock)) return false;
    for (net.minecraft.world.level.block.state.properties.EnumProperty<
            com.dradavio.blocks.SnowPipeBlock.Link> prop :
        com.dradavio.blocks.SnowPipeBlock.LINKS.values()) {
      if (old.getValue(prop) != state.getValue(prop)) return true;
    }
    return false;
  }

  @Override
  public ClientboundBlockEntityDataPacket getUpdatePacket() {
    // Sends getUpdateTag's contents, so plugs and lamp levels reach the client on each sendUpdate.
    return ClientboundBlockEntityDataPacket.create(this);
  }

  @Override
  protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
    super.saveAdditional(output);
    BlockEntities.save(this, output, this::saveTag);
  }

  @Override
  protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
    super.loadAdditional(input);
    BlockEntities.load(input, (java.util.function.BiConsumer<CompoundTag, HolderLookup.Provider>) this::loadTag);
  }

  public void handleUpdateTag(net.minecraft.world.level.storage.ValueInput input) {
    BlockEntities.load(input, (java.util.function.BiConsumer<CompoundTag, HolderLookup.Provider>) this::readUpdateTag);
  }

  public void onDataPacket(net.minecraft.network.Connection net,
      net.minecraft.world.level.storage.ValueInput input) {
    handleUpdateTag(input);
  }

  /** Delegates removal side effects to {@link BlockEntities#onPreRemove}. */
  @Override
  public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    super.preRemoveSideEffects(pos, state);
    BlockEntities.onPreRemove(this, pos, state);
  }

  // ================= client render-topology cache (per-BE) =================

  /** Terminal faces: plugged faces plus the open end opposite a sole link. */
  public int cachedTerminalMask(BlockState state) {
    ensureClientRenderCache(state);
    return cachedTerminalMask;
  }

  public boolean cachedHasLamp(BlockState state) {
    ensureClientRenderCache(state);
    return cachedHasLamp;
  }

  public boolean cachedDense(BlockState state) {
    ensureClientRenderCache(state);
    return cachedDense;
  }

  public boolean cachedLampAxisX(BlockState state) {
    ensureClientRenderCache(state);
    return cachedLampAxisX;
  }

  private void ensureClientRenderCache(BlockState state) {
    // Identity comparison on the state is intended: block states are shared instances, so any
    // property change yields a different object and forces a rebuild. cachedPlugs starts at -1,
    // which no 6-bit mask equals, so the first call always computes.
    if (cachedState == state && cachedPlugs == plugs) return;
    cachedState = state;
    cachedPlugs = plugs;
    cachedDense = (state.getBlock() instanceof SnowPipeBlock p) && p.isDense();
    cachedHasLamp = com.dradavio.blocks.SnowPipeBlock.hasLamp(state, worldPosition);
    // The lamp axis only matters when a lamp exists, so it is false whenever cachedHasLamp is
    // false.
    cachedLampAxisX = cachedHasLamp && com.dradavio.blocks.SnowPipeBlock.straightAxis(state) == Direction.Axis.X;
    cachedTerminalMask = computeTerminalMask(state);
  }

  /**
   * Render terminal mask. Plugged faces are always terminal. Besides those, the face opposite a
   * single PIPE link (or, with no PIPE links, opposite the only link of any kind) is terminal when
   * that face itself has no link.
   */
  private int computeTerminalMask(BlockState state) {
    // A non-pipe state has no links, so no face is terminal, not even plugged ones.
    if (!(state.getBlock() instanceof SnowPipeBlock)) return 0;
    int mask = 0;
    int pipeLinks = 0;
    Direction singlePipeDir = null;
    int anyLinks = 0;
    Direction onlyLinkDir = null;
    for (int i = 0; i < BlockEntities.DIRECTIONS.length; i++) {
      Direction d = BlockEntities.DIRECTIONS[i];
      // Plugged faces are terminal whatever their link state; a plugged face with a link still
      // counts toward the link tallies below.
      if (isPlugged(d)) mask |= 1 << i;
      SnowPipeBlock.Link link = SnowPipeBlock.link(state, d);
      if (link == SnowPipeBlock.Link.PIPE) {
        pipeLinks++;
        singlePipeDir = d;
      }
      if (link != SnowPipeBlock.Link.NONE) {
        anyLinks++;
        onlyLinkDir = d;
      }
    }
    // singlePipeDir and onlyLinkDir hold the last matching direction, which is the only one
    // exactly when its count is 1, so both branches are guarded by a count test.
    if (pipeLinks == 1) {
      Direction deadEnd = singlePipeDir.getOpposite();
      // Only an unlinked opposite face becomes a dead end; if it carries a non-PIPE link the pipe
      // continues into that neighbour visually.
      if (SnowPipeBlock.link(state, deadEnd) == SnowPipeBlock.Link.NONE) mask |= 1 << deadEnd.ordinal();
    } else if (pipeLinks == 0 && anyLinks == 1) {
      // Sole link with no PIPE partner: the opposite open face is a dead end.
      Direction deadEnd = onlyLinkDir.getOpposite();
      if (SnowPipeBlock.link(state, deadEnd) == SnowPipeBlock.Link.NONE) mask |= 1 << deadEnd.ordinal();
    }
    // Otherwise only plugged faces are terminal.
    return mask;
  }
}
