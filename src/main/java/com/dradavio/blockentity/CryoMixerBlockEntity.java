/*
 * Turns stored water and a cryo fluid into snow or ice blocks, one block at a time, in a one-slot
 * tray. Each server tick, serverTick calls work, which checks tray room, both tank levels and
 * redstone gating, then advances progress; when a block completes it drains both tanks and adds
 * one block to the tray. serverTick then pushes tray contents outward every ten ticks and sends
 * clients a coarse visual snapshot, at most once per ten ticks and only when that snapshot
 * differs. Clients store the snapshot in client-only fields that clientTick eases into render
 * values. Saved state goes through saveTag and loadTag, and a menu reads and edits settings
 * through menuData.
 */
package com.dradavio.blockentity;

import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.AutoOutput;
import com.dradavio.system.CryoSource;
import com.dradavio.system.NbtBridge;
import com.dradavio.system.Transfers;
import com.dradavio.upgrade.RedstoneControl;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeContainer;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.CombinedResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Mixes water and a cryo fluid into a tray of snow or ice, consuming both
 * tanks per crafted block. The cryo tank accepts any fluid that
 * {@link CryoSource} recognises.
 */
public class CryoMixerBlockEntity extends BlockEntity implements Clearable {
	/**
	 * Capacities of the two single-slot tanks, also used as divisors when scaling fill levels to
	 * the 0–20 range sent to clients.
	 */
	public static final int WATER_TANK = 8000;
	public static final int CRYO_TANK = 4000;

	/**
	 * Recipe costs and durations are read from GolemConfig on every call rather than cached.
	 */
	public enum Mode {
		SNOW, ICE;

		public ItemStack output() {
			return new ItemStack(this == SNOW ? Items.SNOW_BLOCK : Items.ICE);
		}

		public int water() {
			return (this == SNOW ? GolemConfig.MIXER_SNOW_WATER : GolemConfig.MIXER_ICE_WATER).get();
		}

		public int cryo() {
			return (this == SNOW ? GolemConfig.MIXER_SNOW_CRYO : GolemConfig.MIXER_ICE_CRYO).get();
		}

		public int ticks() {
			return (this == SNOW ? GolemConfig.MIXER_SNOW_TICKS : GolemConfig.MIXER_ICE_TICKS).get();
		}

		/**
		 * Any id other than 1 falls back to SNOW, so unknown saved or menu values yield snow; ids
		 * match the ordinals written elsewhere (SNOW 0, ICE 1).
		 */
		public static Mode byId(int id) {
			return id == 1 ? ICE : SNOW;
		}
	}

	/**
	 * Only water is accepted; every change goes through the overridden setChanged, which also
	 * flags a client sync.
	 */
	private final FluidStacksResourceHandler water = new FluidStacksResourceHandler(1, WATER_TANK) {
		@Override
		public boolean isValid(int index, FluidResource resource) {
			return resource.is(Fluids.WATER);
		}

		@Override
		protected void onContentsChanged(int index, FluidStack previousContents) {
			CryoMixerBlockEntity.this.setChanged();
		}
	};
	/**
	 * Validity is decided by CryoSource on a one-unit stack of the offered fluid.
	 */
	private final FluidStacksResourceHandler cryo = new FluidStacksResourceHandler(1, CRYO_TANK) {
		@Override
		public boolean isValid(int index, FluidResource resource) {
			return CryoSource.is(resource.toStack(1));
		}

		@Override
		protected void onContentsChanged(int index, FluidStack previousContents) {
			CryoMixerBlockEntity.this.setChanged();
		}
	};
	private final OwnedContainer output = new OwnedContainer(1, this, s -> false);
	private final UpgradeContainer upgrades = new UpgradeContainer(UpgradeSpec.MIXER, this);
	private final RedstoneControl redstone = new RedstoneControl();
	/**
	 * The block's own position and the one above, fixed at construction and handed to
	 * AutoOutput.push.
	 */
	private final java.util.List<BlockPos> autoOutputCells;
	private Mode mode = Mode.SNOW;
	private boolean autoOutput = true;
	private int progress;
	private int status;
	/**
	 * Starting at -100 makes working false and lets the first sync go out without waiting, since
	 * now minus -100 is at least 10 for any non-negative game time.
	 */
	private long lastWork = -100;
	private boolean working;
	private boolean dirty;
	private long lastSync = -100;
	/**
	 * Last visual snapshot sent; -1 and null differ from any real value, so the first comparison
	 * always sends.
	 */
	private int sentWater = -1;
	private int sentCryo = -1;
	private int sentTrayCount = -1;
	@Nullable
	private Item sentTrayItem;
	private boolean sentWorking;
	@Nullable
	private Mode sentMode;

	/**
	 * Filled only by readUpdateTag; clientTray is signed, negative for ice.
	 */
	private int clientWater;
	private int clientCryo;
	private int clientTray;
	private boolean clientWorking;
	private Mode clientMode = Mode.SNOW;

	/**
	 * Render values with previous-tick copies so a renderer can interpolate between ticks.
	 */
	public float work;
	public float workPrev;
	public float waterLevel;
	public float waterPrev;
	public float cryoLevel;
	public float cryoPrev;
	public float phase;
	public float phasePrev;

	/**
	 * Automation sees the two tanks combined as insert-only and the tray as extract-only.
	 */
	private final ResourceHandler<FluidResource> fluidResources = Transfers.insertOnly(new CombinedResourceHandler<>(water, cryo));
	private final ResourceHandler<ItemResource> itemResources = Transfers.extractOnly(VanillaContainerWrapper.of(output));

	public CryoMixerBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.CRYO_MIXER.get(), pos, state);
		autoOutputCells = java.util.List.of(pos.immutable(), pos.above().immutable());
	}

	public ResourceHandler<FluidResource> fluidResources() {
		return fluidResources;
	}

	public ResourceHandler<ItemResource> itemResources() {
		return itemResources;
	}

	public FluidStack water() {
		return Transfers.getFluid(water, 0);
	}

	public FluidStack cryo() {
		return Transfers.getFluid(cryo, 0);
	}

	/**
	 * Clamps at zero and clears the resource when the tank empties; for example 250 in the tank
	 * minus 1000 leaves 0 and an empty tank.
	 */
	private static void consume(FluidStacksResourceHandler tank, int mb) {
		int left = Math.max(0, tank.getAmountAsInt(0) - mb);
		tank.set(0, left == 0 ? FluidResource.EMPTY : tank.getResource(0), left);
	}

	public OwnedContainer getOutput() {
		return output;
	}

	public UpgradeContainer getUpgrades() {
		return upgrades;
	}

	public Mode mode() {
		return mode;
	}

	/**
	 * Progress is reset so partial work toward one product never finishes as the other.
	 */
	public void setMode(Mode mode) {
		if (this.mode != mode) {
			this.mode = mode;
			progress = 0;
			setChanged();
		}
	}

	public int status() {
		return status;
	}

	public boolean autoOutput() {
		return autoOutput;
	}

	/**
	 * Base ticks divided by one plus the speed upgrade count, rounded up, never below 1; for
	 * example 100 ticks with 2 upgrades gives ceil(100/3) = 34.
	 */
	public int ticksPerBlock() {
		return Math.max(1, (int) Math.ceil((double) mode.ticks() / (1 + upgrades.count(UpgradeType.SPEED))));
	}

	/**
	 * Marking dirty here lets serverTick decide whether a client sync is due.
	 */
	@Override
	public void setChanged() {
		dirty = true;
		super.setChanged();
	}

	public void serverTick() {
		long now = level.getGameTime();
		boolean hasRedstone = upgrades.has(UpgradeType.REDSTONE);
		// Signal is read at this position or the one above, and only counts when a redstone
		// upgrade is installed.
		boolean powered = hasRedstone && (level.hasNeighborSignal(worldPosition)
				|| level.hasNeighborSignal(worldPosition.above()));
		if (hasRedstone)
			redstone.observe(powered);
		work(hasRedstone, powered, now);
		// Tray contents are written back only if the push moved something, avoiding needless
		// change marks.
		if (autoOutput && !output.getItem(0).isEmpty() && now % 10 == 0) {
			ItemStack tray = output.getItem(0);
			ItemStack rest = AutoOutput.push(level, autoOutputCells, tray);
			if (rest.getCount() != tray.getCount()) {
				output.setItem(0, rest);
				setChanged();
			}
		}
		// Working stays true for ten ticks after the last progress tick.
		boolean nowWorking = now - lastWork < 10;
		if (nowWorking != working) {
			working = nowWorking;
			dirty = true;
		}
		// dirty is cleared even when nothing visible changed; lastSync moves only when a packet is
		// actually sent.
		if (dirty && now - lastSync >= 10) {
			dirty = false;
			syncIfVisuallyChanged(now);
		}
	}

	private void syncIfVisuallyChanged(long now) {
		// Levels are quantised to twentieths, e.g. 5000 of 8000 water gives 12, so small drains
		// don't trigger packets; tray count is capped at 3.
		int w = water.getAmountAsInt(0) * 20 / WATER_TANK;
		int c = cryo.getAmountAsInt(0) * 20 / CRYO_TANK;
		ItemStack tray = output.getItem(0);
		int trayCount = Math.min(3, tray.getCount());
		Item trayItem = tray.getItem();
		if (w != sentWater || c != sentCryo || trayCount != sentTrayCount || trayItem != sentTrayItem
				|| working != sentWorking || mode != sentMode) {
			sentWater = w;
			sentCryo = c;
			sentTrayCount = trayCount;
			sentTrayItem = trayItem;
			sentWorking = working;
			sentMode = mode;
			lastSync = now;
			BlockEntities.sendUpdate(this);
		}
	}

	/**
	 * Checks run in order and the first failure sets status and stops; the tray must be empty or
	 * hold the current product below its stack limit.
	 */
	private void work(boolean hasRedstone, boolean powered, long now) {
		Item expected = mode == Mode.SNOW ? Items.SNOW_BLOCK : Items.ICE;
		ItemStack tray = output.getItem(0);
		if (!tray.isEmpty() && (!tray.is(expected) || tray.getCount() >= tray.getMaxStackSize())) {
			status = TRAY_FULL;
			return;
		}
		if (water.getAmountAsInt(0) < mode.water()) {
			status = NO_WATER;
			return;
		}
		if (cryo.getAmountAsInt(0) < mode.cryo()) {
			status = NO_CRYO;
			return;
		}
		// Starting a fresh block asks the redstone control with true; once under way, PULSE mode
		// keeps going regardless, and other modes re-ask with false.
		boolean allowed = progress == 0 ? redstone.allows(hasRedstone, powered, true)
				: (redstone.mode() == RedstoneMode.PULSE || redstone.allows(hasRedstone, powered, false));
		if (!allowed) {
			status = PAUSED;
			return;
		}
		status = WORKING;
		lastWork = now;
		// The block completes on the tick progress reaches ticksPerBlock, e.g. the 34th tick when
		// that is 34.
		progress++;
		if (progress < ticksPerBlock())
			return;
		progress = 0;
		consume(water, mode.water());
		consume(cryo, mode.cryo());
		// An empty tray gets a new stack; otherwise the stack is grown in place, which doesn't
		// notify the container, hence output.setChanged.
		if (tray.isEmpty())
			output.setItem(0, mode.output());
		else {
			tray.grow(1);
			output.setChanged();
		}
		level.playSound(null, worldPosition, mode == Mode.SNOW ? SoundEvents.SNOW_PLACE : SoundEvents.GLASS_PLACE,
				SoundSource.BLOCKS, 0.45F, mode == Mode.SNOW ? 1.1F : 1.4F);
		setChanged();
	}

	/**
	 * Status codes start at 1; status stays 0 until work first runs.
	 */
	public static final int DATA_COUNT = 11;
	public static final int WORKING = 1;
	public static final int NO_WATER = 2;
	public static final int NO_CRYO = 3;
	public static final int TRAY_FULL = 4;
	public static final int PAUSED = 5;

	public ContainerData menuData() {
		return new ContainerData() {
			@Override
			public int get(int index) {
				return switch (index) {
					case 0 -> water.getAmountAsInt(0);
					case 1 -> cryo.getAmountAsInt(0);
					// Progress and ticksPerBlock are split into low 16 bits (2, 3) and high bits
					// (9, 10), because menu data is synced as shorts.
					case 2 -> progress & 0xFFFF;
					case 3 -> ticksPerBlock() & 0xFFFF;
					case 4 -> mode.ordinal();
					case 5 -> status;
					case 6 -> upgrades.count(UpgradeType.SPEED);
					case 7 -> redstone.mode().ordinal();
					case 8 -> autoOutput ? 1 : 0;
					case 9 -> progress >>> 16;
					case 10 -> ticksPerBlock() >>> 16;
					default -> 0;
				};
			}

			// Only mode (4), redstone mode (7) and auto output (8) can be written from the menu;
			// other indices are ignored.
			@Override
			public void set(int index, int value) {
				if (index == 4)
					setMode(Mode.byId(value));
				else if (index == 8) {
					autoOutput = value != 0;
					setChanged();
				} else if (index == 7) {
					redstone.setMode(RedstoneMode.byId(value));
					setChanged();
				}
			}

			@Override
			public int getCount() {
				return DATA_COUNT;
			}
		};
	}

	public void dropContents() {
		BlockEntities.dropContainers(level, worldPosition, output, upgrades);
	}

	@Override
	public void clearContent() {
		BlockEntities.clearContainers(output, upgrades);
	}

	public int clientTray() {
		return clientTray;
	}

	public Mode clientMode() {
		return clientMode;
	}

	/**
	 * Values ease toward their targets each tick: work rises 8% of the gap per tick and falls 4%,
	 * and fill levels divide the 0–20 snapshot into 0–1.
	 */
	public void clientTick() {
		this.workPrev = this.work;
		this.waterPrev = this.waterLevel;
		this.cryoPrev = this.cryoLevel;
		this.phasePrev = this.phase;

		this.work += ((this.clientWorking ? 1.0F : 0.0F) - this.work) * (this.clientWorking ? 0.08F : 0.04F);
		this.waterLevel += ((float) this.clientWater / 20.0F - this.waterLevel) * 0.1F;
		this.cryoLevel += ((float) this.clientCryo / 20.0F - this.cryoLevel) * 0.1F;
		// Phase advances 0.01 per tick idle and up to 0.21 when fully working.
		this.phase += 0.01F + 0.2F * this.work;
		// While working, about one tick in five spawns a snowflake near either side edge.
		if (this.clientWorking && this.level.getRandom().nextInt(5) == 0) {
			double side = this.level.getRandom().nextBoolean() ? 0.08 : 0.92;
			this.level.addParticle(ParticleTypes.SNOWFLAKE, this.worldPosition.getX() + side,
					this.worldPosition.getY() + 0.6,
					this.worldPosition.getZ() + 0.5 + (this.level.getRandom().nextDouble() - 0.5) * 0.6,
					0.0, 0.01, 0.0);
		}
	}

	/**
	 * Saved keys must match those read back in loadTag.
	 */
	protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
		tag.put("Water", NbtBridge.saveTank(water, registries));
		tag.put("Cryo", NbtBridge.saveTank(cryo, registries));
		tag.put("Output", output.createTag(registries));
		tag.put("Upgrades", upgrades.createTag(registries));
		tag.putInt("Mode", mode.ordinal());
		tag.putInt("Progress", progress);
		tag.putBoolean("AutoOutput", autoOutput);
		redstone.save(tag);
	}

	protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
		NbtBridge.loadTank(water, registries, tag.getCompoundOrEmpty("Water"));
		NbtBridge.loadTank(cryo, registries, tag.getCompoundOrEmpty("Cryo"));
		output.fromTag(tag.getListOrEmpty("Output"), registries);
		upgrades.fromTag(tag.getListOrEmpty("Upgrades"), registries);
		// Missing keys fall back to snow, no progress and auto output on.
		mode = Mode.byId(tag.getIntOr("Mode", 0));
		progress = tag.getIntOr("Progress", 0);
		autoOutput = tag.getBooleanOr("AutoOutput", true);
		redstone.load(tag);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		// The update tag carries only the visual snapshot, scaled like syncIfVisuallyChanged.
		tag.putInt("Water", water.getAmountAsInt(0) * 20 / WATER_TANK);
		tag.putInt("Cryo", cryo.getAmountAsInt(0) * 20 / CRYO_TANK);
		ItemStack t = output.getItem(0);
		// Tray encodes count capped at 3, negated for ice, 0 when empty; five ice gives -3.
		tag.putInt("Tray", t.isEmpty() ? 0 : Math.min(3, t.getCount()) * (t.is(Items.ICE) ? -1 : 1));
		tag.putBoolean("Working", working);
		tag.putInt("Mode", mode.ordinal());
		return tag;
	}

	public void readUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
		clientWater = tag.getIntOr("Water", 0);
		clientCryo = tag.getIntOr("Cryo", 0);
		clientTray = tag.getIntOr("Tray", 0);
		clientWorking = tag.getBooleanOr("Working", false);
		clientMode = Mode.byId(tag.getIntOr("Mode", 0));
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		BlockEntities.save(this, out, this::saveTag);
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		BlockEntities.load(in, (tag, registries) -> loadTag(tag, registries));
	}

	@Override
	public void handleUpdateTag(ValueInput in) {
		BlockEntities.load(in, (tag, registries) -> readUpdateTag(tag, registries));
	}

	/**
	 * Incremental packets and full chunk data both go through readUpdateTag, so the client fields
	 * update the same way.
	 */
	@Override
	public void onDataPacket(Connection net, ValueInput in) {
		handleUpdateTag(in);
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		super.preRemoveSideEffects(pos, state);
		BlockEntities.onPreRemove(this, pos, state);
	}
}
