/*
 * Runs a pump block that pulls water sources from the block behind it into an 8,000 mB tank. It
 * burns catalyst items into charge and, on every tenth tick, offset by position, spends water and
 * charge to fill targets around its own cell through SourceHelper. serverTick checks config and
 * redstone first, pumpStep does the work and records a status code, and syncIfNeeded sends client
 * updates only when quantized values change. Clients get raw values through the update tag, and
 * clientTick eases the animation fields toward them. The tank, catalyst slot and charge persist
 * through saveTag and loadTag.
 */
package com.dradavio.blockentity;

import com.dradavio.blocks.CryoPumpBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.CryoPumpMath;
import com.dradavio.system.NbtBridge;
import com.dradavio.system.SourceHelper;
import com.dradavio.system.SourceProviderPolicy;
import com.dradavio.system.Transfers;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Clearable;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

public class CryoPumpBlockEntity extends BlockEntity implements Clearable {
  /**
   * Tank capacity in millibuckets; it also sets the scale for the comparator signal, the sync
   * buckets and the client fill fraction.
   */
  public static final int WATER_CAPACITY = 8_000;
  /**
   * Equals the number of indices that menuData answers, 0 through 5.
   */
  public static final int DATA_COUNT = 6;
  /**
   * Status codes are shared by the menu (index 4) and the client; only STATUS_WORKING sets the
   * working flag.
   */
  public static final int STATUS_WORKING = 0;
  public static final int STATUS_NO_WATER = 1;
  public static final int STATUS_NO_CATALYST = 2;
  public static final int STATUS_NO_JAR = 3;
  public static final int STATUS_REDSTONE = 4;
  public static final int STATUS_MAGIC_MOD_PRESENT = 5;
  public static final int STATUS_DISABLED_BY_CONFIG = 6;

  /**
   * Game ticks between pump attempts.
   */
  private static final int PERIOD = 10;

  /**
   * Holds only the pump's own position and is handed to SourceHelper as the area to fill around.
   */
  private final List<BlockPos> cells;
  /**
   * One slot that accepts water only; any change goes through the overridden setChanged, so it
   * also flags a client sync.
   */
  private final FluidStacksResourceHandler waterTank =
      new FluidStacksResourceHandler(1, WATER_CAPACITY) {
        @Override
        public boolean isValid(int index, FluidResource resource) {
          return resource.is(Fluids.WATER);
        }

        @Override
        protected void onContentsChanged(int index, FluidStack previousContents) {
          CryoPumpBlockEntity.this.setChanged();
        }
      };
  /**
   * One slot that accepts only items CryoPumpMath.isCatalyst approves.
   */
  private final OwnedContainer catalyst = new OwnedContainer(1, this, CryoPumpMath::isCatalyst);
  /**
   * These are the handlers offered to other blocks; they are wrapped insert-only, so the outside
   * can add water and catalyst but not take them back.
   */
  private final ResourceHandler<FluidResource> fluidResources = Transfers.insertOnly(waterTank);
  private final ResourceHandler<ItemResource> itemResources =
      Transfers.insertOnly(VanillaContainerWrapper.of(catalyst));

  /**
   * catalystCharge is what remains from the last item burned, and catalystMax is what that item
   * gave; both drop to 0 together when the charge runs out.
   */
  private int catalystCharge;
  private int catalystMax;
  private int status = STATUS_NO_WATER;
  private boolean working;
  private long lastWork = -100L;

  private boolean dirty;
  private long lastSync = -100L;
  /**
   * The last quantized values sent to clients; -1 makes the first check always send.
   */
  private int sentWater = -1;
  private int sentCharge = -1;
  private int sentChargeMax = -1;
  private int sentStatus = -1;
  private boolean sentWorking;

  /**
   * Client-side copies filled by readUpdateTag; each animation field keeps its previous value for
   * frame interpolation.
   */
  public int clientWater;
  public int clientCatalystCharge;
  public int clientCatalystMax;
  public int clientStatus;
  public float work;
  public float workPrev;
  public float waterLevel;
  public float waterPrev;
  public float phase;
  public float phasePrev;

  public CryoPumpBlockEntity(BlockPos pos, BlockState state) {
    super(ModBlockEntities.CRYO_PUMP.get(), pos, state);
    this.cells = List.of(pos.immutable());
  }

  public ResourceHandler<FluidResource> fluidResources() {
    return fluidResources;
  }

  public ResourceHandler<ItemResource> itemResources() {
    return itemResources;
  }

  public OwnedContainer getCatalyst() {
    return catalyst;
  }

  public FluidStack water() {
    return Transfers.getFluid(waterTank, 0);
  }

  public int waterAmount() {
    return waterTank.getAmountAsInt(0);
  }

  public int catalystCharge() {
    return catalystCharge;
  }

  public int catalystMax() {
    return catalystMax;
  }

  public int status() {
    return status;
  }

  public boolean isWorking() {
    return working;
  }

  public int ratePerSecond() {
    return GolemConfig.CRYO_PUMP_RATE.get();
  }

  public int waterPerSource() {
    return GolemConfig.CRYO_PUMP_WATER_PER_SOURCE.get();
  }

  /**
   * Example: 4,000 mB gives 4000*15/8000 = 7. 100 mB rounds down to 0 but is lifted to 1, so any
   * water at all gives a signal.
   */
  public int comparatorSignal() {
    int amt = waterTank.getAmountAsInt(0);
    if (amt <= 0) return 0;
    return Math.max(1, amt * 15 / WATER_CAPACITY);
  }

  public void dropContents() {
    BlockEntities.dropContainers(level, worldPosition, catalyst);
  }

  @Override
  public void clearContent() {
    BlockEntities.clearContainers(catalyst);
  }

  /**
   * Every saved change also marks the pump for the next client sync.
   */
  @Override
  public void setChanged() {
    dirty = true;
    super.setChanged();
  }

  /**
   * Config and redstone checks return before any pumping, but both still sync so the client sees
   * the new status.
   */
  public void serverTick() {
    long now = level.getGameTime();
    if (!SourceHelper.cryoPumpEnabled()) {
      setStatus(SourceHelper.cryoPumpConfigMode() == SourceProviderPolicy.CryoPumpMode.NEVER
          ? STATUS_DISABLED_BY_CONFIG
          : STATUS_MAGIC_MOD_PRESENT);
      syncIfNeeded(now);
      return;
    }
    if (level.hasNeighborSignal(worldPosition)) {
      setStatus(STATUS_REDSTONE);
      syncIfNeeded(now);
      return;
    }
    // Offset by position so neighbouring pumps don't all work on the same tick
    if ((now + worldPosition.asLong()) % PERIOD == 0L) {
      pumpStep(now);
    }
    syncIfNeeded(now);
  }

  private void pumpStep(long now) {
    // Suction runs only with room for a full 1,000 mB source, so no water is lost.
    if (WATER_CAPACITY - waterTank.getAmountAsInt(0) >= 1_000) {
      trySuckWater();
    }
    // A simulated fill of one unit checks that some target exists before any catalyst item is
    // used.
    if (SourceHelper.fillAroundAndNetworks(level, cells, 1, true) <= 0) {
      setStatus(STATUS_NO_JAR);
      return;
    }
    int waterPerSource = GolemConfig.CRYO_PUMP_WATER_PER_SOURCE.get();
    int waterAvail = waterTank.getAmountAsInt(0);
    if (waterAvail < waterPerSource) {
      setStatus(STATUS_NO_WATER);
      return;
    }
    // A new catalyst item is burned only after the old charge is spent, and the item is taken
    // straight from the slot stack.
    if (catalystCharge <= 0) {
      ItemStack slot = catalyst.getItem(0);
      int val = CryoPumpMath.catalystSource(slot);
      if (val <= 0) {
        setStatus(STATUS_NO_CATALYST);
        return;
      }
      slot.shrink(1);
      catalyst.setChanged();
      catalystCharge = val;
      catalystMax = val;
    }
    int batchMax = CryoPumpMath.batchTarget(GolemConfig.CRYO_PUMP_RATE.get());
    // The batch is capped by the rate target, the remaining charge and the water the tank can
    // cover.
    int canMake = CryoPumpMath.maxBatchSource(batchMax, catalystCharge, waterAvail, waterPerSource);
    if (canMake <= 0) {
      setStatus(STATUS_NO_WATER);
      return;
    }
    int put = SourceHelper.fillAroundAndNetworks(level, cells, canMake, false);
    if (put <= 0) {
      setStatus(STATUS_NO_JAR);
      return;
    }
    catalystCharge -= put;
    if (catalystCharge <= 0) {
      catalystCharge = 0;
      catalystMax = 0;
    }
    // Example: if 3 sources are placed and each costs 250 mB, then 750 mB are removed.
    consumeWater(put * waterPerSource);
    setStatus(STATUS_WORKING);
    lastWork = now;
    setChanged();
    // Steps fall once every ten ticks, so exactly one step in each 40-tick window lands in the
    // first ten ticks; the sound plays on about every fourth working step.
    if (now % 40L < 10L) {
      level.playSound(null, worldPosition, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT,
          SoundSource.BLOCKS, 0.18F, 1.35F);
    }
  }

  private void trySuckWater() {
    // The intake is the side opposite FACING.
    Direction facing = getBlockState().getValue(CryoPumpBlock.FACING);
    BlockPos intakePos = worldPosition.relative(facing.getOpposite());
    if (!level.isLoaded(intakePos)) return;
    BlockState bs = level.getBlockState(intakePos);
    FluidState fs = bs.getFluidState();
    // A water source counts only as a plain liquid block, which is replaced with air, or as a
    // waterlogged block, which is drained; each gives 1,000 mB.
    if (fs.isSource() && Fluids.WATER.isSame(fs.getType())) {
      if (bs.getBlock() instanceof LiquidBlock) {
        level.setBlock(intakePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS
            | Block.UPDATE_NEIGHBORS);
        addWater(1_000);
      } else if (bs.hasProperty(BlockStateProperties.WATERLOGGED)
          && Boolean.TRUE.equals(bs.getValue(BlockStateProperties.WATERLOGGED))) {
        level.setBlock(intakePos,
            bs.setValue(BlockStateProperties.WATERLOGGED, false), Block.UPDATE_CLIENTS
            | Block.UPDATE_NEIGHBORS);
        addWater(1_000);
      }
    }
  }

  /**
   * Clamps at capacity and writes only when the amount really changes.
   */
  private void addWater(int mb) {
    int cur = waterTank.getAmountAsInt(0);
    int next = Math.min(WATER_CAPACITY, cur + mb);
    if (next != cur) {
      waterTank.set(0, FluidResource.of(Fluids.WATER), next);
      setChanged();
    }
  }

  /**
   * Clamps at zero and clears the fluid type when empty. It does not call setChanged; pumpStep
   * does that after calling it.
   */
  private void consumeWater(int mb) {
    int left = Math.max(0, waterTank.getAmountAsInt(0) - mb);
    waterTank.set(0, left == 0 ? FluidResource.EMPTY : waterTank.getResource(0), left);
  }

  /**
   * Sets the sync flag only on a real change, so repeated calls with the same status cost nothing.
   */
  private void setStatus(int newStatus) {
    boolean nowWorking = newStatus == STATUS_WORKING;
    if (status != newStatus || working != nowWorking) {
      status = newStatus;
      working = nowWorking;
      dirty = true;
    }
  }

  /**
   * When clean, it checks every 10 ticks; when dirty, it waits at least 5 ticks after the last
   * send. lastSync moves only when a packet goes out.
   */
  private void syncIfNeeded(long now) {
    if (!dirty && now - lastSync < 10L) return;
    if (now - lastSync < 5L) return;
    dirty = false;
    // Quantize levels so small changes don't trigger a client update
    int waterMb = waterTank.getAmountAsInt(0);
    // Water maps to 0 when empty, 21 when full, and 1 to 19 in between; for example, 4,000 mB
    // gives 1 + 76000/8000 = 10.
    int wBucket = waterMb == 0 ? 0 : waterMb == WATER_CAPACITY ? 21 : 1 + (waterMb * 19) / WATER_CAPACITY;
    int cBucket = catalystCharge == 0 ? 0 : 1 + (catalystCharge * 19) / Math.max(1, catalystMax);
    if (wBucket != sentWater
        || cBucket != sentCharge
        || catalystMax != sentChargeMax
        || status != sentStatus
        || working != sentWorking) {
      sentWater = wBucket;
      sentCharge = cBucket;
      sentChargeMax = catalystMax;
      sentStatus = status;
      sentWorking = working;
      lastSync = now;
      // The bucket values only decide whether to send; the packet itself carries raw amounts from
      // getUpdateTag.
      BlockEntities.sendUpdate(this);
    }
  }

  /**
   * Returns a live, read-only view for a menu; the values are read fresh on each get, and set does
   * nothing.
   */
  public ContainerData menuData() {
    return new ContainerData() {
      @Override
      public int get(int index) {
        return switch (index) {
          case 0 -> waterTank.getAmountAsInt(0);
          case 1 -> WATER_CAPACITY;
          case 2 -> catalystCharge;
          case 3 -> catalystMax;
          case 4 -> status;
          case 5 -> ratePerSecond();
          default -> 0;
        };
      }

      @Override
      public void set(int index, int value) {
      }

      @Override
      public int getCount() {
        return DATA_COUNT;
      }
    };
  }

  /**
   * Each animated value closes a fixed share of its gap each tick. For example, work rises from 0
   * to 0.08 on the first active tick and falls by 4% of its value per tick when idle.
   */
  public void clientTick() {
    workPrev = work;
    waterPrev = waterLevel;
    phasePrev = phase;
    boolean active = clientStatus == STATUS_WORKING;
    work += ((active ? 1.0F : 0.0F) - work) * (active ? 0.08F : 0.04F);
    float targetWater = Mth.clamp(clientWater / (float) WATER_CAPACITY, 0.0F, 1.0F);
    waterLevel += (targetWater - waterLevel) * 0.12F;
    // The phase advances 0.015 per tick when idle and up to 0.235 at full work.
    phase += 0.015F + 0.22F * work;
    // While working, about one tick in five spawns a snowflake within 0.275 blocks of the centre.
    if (active && level != null && level.getRandom().nextInt(5) == 0) {
      double x = worldPosition.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.55;
      double z = worldPosition.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.55;
      level.addParticle(ParticleTypes.SNOWFLAKE, x, worldPosition.getY() + 0.9, z, 0, 0.015, 0);
    }
  }

  protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
    tag.put("Water", NbtBridge.saveTank(waterTank, registries));
    tag.put("Catalyst", catalyst.createTag(registries));
    tag.putInt("CatalystCharge", catalystCharge);
    tag.putInt("CatalystMax", catalystMax);
  }

  /**
   * Bad saved data is clamped: a negative charge becomes 0, and the maximum is raised to at least
   * the charge.
   */
  protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
    NbtBridge.loadTank(waterTank, registries,
        tag.getCompoundOrEmpty("Water"));
    catalyst.fromTag(tag.getListOrEmpty("Catalyst"), registries);
    catalystCharge = Math.max(0, tag.getIntOr("CatalystCharge", 0));
    catalystMax = Math.max(catalystCharge, tag.getIntOr("CatalystMax", 0));
  }

  @Override
  public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    CompoundTag tag = new CompoundTag();
    tag.putInt("Water", waterTank.getAmountAsInt(0));
    tag.putInt("Charge", catalystCharge);
    tag.putInt("ChargeMax", catalystMax);
    tag.putInt("Status", status);
    return tag;
  }

  /**
   * A missing status defaults to STATUS_NO_WATER, and water is clamped to the tank's range.
   */
  public void readUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
    clientWater = Mth.clamp(tag.getIntOr("Water", 0), 0, WATER_CAPACITY);
    clientCatalystCharge = Math.max(0, tag.getIntOr("Charge", 0));
    clientCatalystMax = Math.max(clientCatalystCharge, tag.getIntOr("ChargeMax", 0));
    clientStatus = tag.getIntOr("Status", STATUS_NO_WATER);
  }

  @Override
  public ClientboundBlockEntityDataPacket getUpdatePacket() {
    // The packet is built from getUpdateTag.
    return ClientboundBlockEntityDataPacket.create(this);
  }

  @Override
  protected void saveAdditional(ValueOutput output) {
    super.saveAdditional(output);
    BlockEntities.save(this, output, this::saveTag);
  }

  @Override
  protected void loadAdditional(ValueInput input) {
    super.loadAdditional(input);
    // The cast chooses the BiConsumer overload of BlockEntities.load.
    BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::loadTag);
  }

  /**
   * Both chunk data and update packets end up in readUpdateTag, so the client fields come from one
   * path.
   */
  public void handleUpdateTag(ValueInput input) {
    BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::readUpdateTag);
  }

  public void onDataPacket(Connection net, ValueInput input) {
    handleUpdateTag(input);
  }

  @Override
  public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    super.preRemoveSideEffects(pos, state);
    BlockEntities.onPreRemove(this, pos, state);
  }
}
