/*
 * Runs a four-slot transformation machine: each server tick, `serverTick` checks for Occultism,
 * the input, the output room, the igniter, the catalyst, the redstone state and the source buffer
 * in that order, and then advances `progress` toward `ticksPerCraft()`. A finished craft consumes
 * one input, one fire charge, the buffered source and one point of igniter durability, and adds
 * the result to the output slot. `findResult` picks the result from the fixed Cryo Shackle list
 * first and then, on a server level, from Occultism Spirit Fire recipes. Server fields are
 * mirrored into the `client*` fields through `getUpdateTag`/`readUpdateTag`, paced by
 * `syncIfNeeded`, and into a menu through `menuData`. The slot-aware `itemResources` handler
 * limits automation to inserting valid items and extracting output.
 */
package com.dradavio.blockentity;

import com.dradavio.blocks.OuijaBoardBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModItems;
import com.dradavio.integration.occultism.OccultismCompat;
import com.dradavio.system.AutoOutput;
import com.dradavio.system.NbtBridge;
import com.dradavio.system.OccultismMachineMath;
import com.dradavio.system.SourceHelper;
import com.dradavio.upgrade.RedstoneControl;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeContainer;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.transfer.DelegatingResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Ouija Board — transforms an input item into its result (Cryo Shackles, or
 * Occultism Spirit Fire results as a fallback).
 *
 * Slots:
 *   0 IGNITER  — flint & steel or any igniter tool (mandatory to start / maintain)
 *   1 CATALYST — Datura (consumed to refresh fire charges; a charge is
 *                consumed per finished craft)
 *   2 INPUT    — item to transform
 *   3 OUTPUT   — finished items
 *
 * Auto-output forwards the OUTPUT slot to adjacent inventories. Requires
 * Occultism to be loaded.
 */
public class OuijaBoardBlockEntity extends BlockEntity implements Clearable {

    /**
     * Slot indices are shared by `inventory`, `itemResources` and the tick logic; SLOT_COUNT must
     * stay one past the highest index because the handler's `checkIndex` calls use it as the
     * bound.
     */
    public static final int SLOT_IGNITER = 0;
    public static final int SLOT_CATALYST = 1;
    public static final int SLOT_INPUT = 2;
    public static final int SLOT_OUTPUT = 3;
    public static final int SLOT_COUNT = 4;
    /**
     * Must equal the number of indices served by `menuData().get`, which are 0 to 10.
     */
    public static final int DATA_COUNT = 11;

    /**
     * Status codes are stored in `status`, shipped raw through the update tag and menu slot 7, and
     * checked in `tickCraft` in roughly the order they appear from NO_OCCULTISM down.
     */
    public static final int STATUS_WORKING = 0;
    public static final int STATUS_NO_INPUT = 1;
    public static final int STATUS_INVALID_INPUT = 2;
    public static final int STATUS_NO_CATALYST = 3;
    public static final int STATUS_NO_IGNITER = 4;
    public static final int STATUS_NO_SOURCE = 5;
    public static final int STATUS_OUTPUT_FULL = 6;
    public static final int STATUS_REDSTONE = 7;
    public static final int STATUS_NO_OCCULTISM = 8;

    /**
     * `isCatalyst` compares the item's registry key with this id, so Datura is matched by id
     * rather than through a direct item reference.
     */
    public static final Identifier DATURA_ID = Identifier.fromNamespaceAndPath("occultism", "datura");

    /**
     * Shared by every board; it is filled on the first call to `cryoShackleRecipes` and never
     * cleared.
     */
    @Nullable
    private static volatile List<OuijaRecipe> cachedShackleRecipes;

    /**
     * Pairs an input test with a template output stack; callers must copy `output` before handing
     * it out, as `findResult` does.
     */
    public record OuijaRecipe(Ingredient input, ItemStack output) {}

    /**
     * Cryo‑Shackle transformations — each shackle summons the matching djinni tier.
     * Built lazily on first call and cached afterwards.
     */
    public static List<OuijaRecipe> cryoShackleRecipes() {
        // Reading the volatile field once into a local means the null check and the return use the
        // same reference even if another thread sets the field in between.
        List<OuijaRecipe> cached = cachedShackleRecipes;
        if (cached == null) {
            cached = List.of(
                    new OuijaRecipe(Ingredient.of(ModItems.FLATTENED_CRYO_SUBSTRATE.get()),
                            new ItemStack(ModItems.DJINNI_CRYO_SHACKLE.get())),
                    new OuijaRecipe(Ingredient.of(ModItems.AETHER_RESONANCE_CORE.get()),
                            new ItemStack(ModItems.AFRIT_CRYO_SHACKLE.get())),
                    new OuijaRecipe(Ingredient.of(ModItems.COMPRESSED_COPROCESSOR.get()),
                            new ItemStack(ModItems.MARID_CRYO_SHACKLE.get()))
            );
            // Building the list twice in parallel only yields equal lists, so the publish needs no
            // lock.
            cachedShackleRecipes = cached;
        }
        return cached;
    }

    /**
     * Accepts flint and steel or any item tagged as an igniter tool, as long as it still has
     * durability left; for example, a damageable igniter with max damage 64 is accepted at damage
     * 63 and refused at 64.
     */
    public static boolean isIgniter(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Flint & steel or anything tagged as an igniter tool.
        boolean igniter = stack.is(Items.FLINT_AND_STEEL)
                || stack.is(Tags.Items.TOOLS_IGNITER);
        if (!igniter) return false;
        // A damaged-out igniter still occupies its slot until it actually
        // breaks. Refuse it here — broken state surfaces via STATUS_NO_IGNITER.
        return !stack.isDamageableItem() || stack.getDamageValue() < stack.getMaxDamage();
    }

    /** Datura is the only catalyst the Ouija Board accepts. */
    public static boolean isCatalyst(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // An empty stack is rejected above, so `getItem()` here is always a real item.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(DATURA_ID);
    }

    /**
     * Returns the result for a given input: the {@link #cryoShackleRecipes}
     * first, then Occultism's Spirit Fire recipes on the server.
     */
    public static ItemStack findResult(@Nullable Level level, ItemStack input) {
        // Empty input short-circuits before any recipe lookup, so `isValidInput` is false for it.
        if (input.isEmpty()) return ItemStack.EMPTY;
        for (OuijaRecipe r : cryoShackleRecipes()) {
            // The copy keeps callers from changing the cached template stack, for instance when
            // `insertOutput` places it into the output slot.
            if (r.input().test(input)) return r.output().copy();
        }
        // On a client or null level only the three shackle recipes can match; Spirit Fire results
        // are looked up only on a `ServerLevel`.
        if (level instanceof ServerLevel sl) {
            return OccultismCompat.findSpiritFireResult(sl, input);
        }
        return ItemStack.EMPTY;
    }

    /** Valid input = produces a non-empty result. */
    public static boolean isValidInput(@Nullable Level level, ItemStack input) {
        // Runs a full recipe lookup on every call; the handler's `isValid` and `insert` call this
        // for each input probe.
        return !findResult(level, input).isEmpty();
    }

    /** Speed upgrades shorten the craft. */
    public static int ticksForCraft(int baseTicks, int speedCount) {
        // The static entry point lets menus or tooltips compute craft time without an instance;
        // `ticksPerCraft` feeds the configured base ticks and the installed speed upgrade count
        // into it.
        return OccultismMachineMath.ouijaTicksForCraft(baseTicks, speedCount);
    }

    /**
     * Slot rules for direct container access: the input slot accepts anything that is neither an
     * igniter nor a catalyst, even items with no recipe, while the output slot accepts nothing.
     */
    private final OwnedContainer inventory = new OwnedContainer(SLOT_COUNT, this, s -> true) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return switch (slot) {
                case SLOT_IGNITER -> isIgniter(stack);
                case SLOT_CATALYST -> isCatalyst(stack);
                // An item that has no recipe can sit here; `tickCraft` then reports
                // STATUS_INVALID_INPUT rather than refusing the item.
                case SLOT_INPUT -> !isIgniter(stack) && !isCatalyst(stack);
                default -> false;
            };
        }
    };

    private final UpgradeContainer upgrades = new UpgradeContainer(UpgradeSpec.OUIJA_BOARD, this);

    private final RedstoneControl redstone = new RedstoneControl();

    /**
     * Automation view over the same inventory: inserts are checked against the slot rules,
     * recipe-invalid inputs are refused, and extraction is limited to the output slot.
     */
    private final ResourceHandler<ItemResource> itemResources = new DelegatingResourceHandler<ItemResource>(
            VanillaContainerWrapper.of(inventory)
    ) {
        @Override
        public boolean isValid(int index, ItemResource resource) {
            // Throws for indices outside 0 to 3 before any slot logic runs.
            Objects.checkIndex(index, SLOT_COUNT);
            if (resource.isEmpty()) return false;
            ItemStack probe = resource.toStack(1);
            return switch (index) {
                case SLOT_IGNITER -> isIgniter(probe);
                case SLOT_CATALYST -> isCatalyst(probe);
                // Stricter than `canPlaceItem`: automation can only insert inputs that produce a
                // result on this level.
                case SLOT_INPUT -> isValidInput(level, probe);
                default -> false;
            };
        }

        @Override
        public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
            Objects.checkIndex(index, SLOT_COUNT);
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            // Rejected resources insert zero, so a transaction will not place them into the
            // delegate's slot.
            if (!isValid(index, resource)) return 0;
            return getDelegate().insert(index, resource, amount, transaction);
        }

        @Override
        public int insert(ItemResource resource, int amount, TransactionContext transaction) {
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            // The precondition check lets an amount of zero through, so this returns 0 for it
            // without touching the delegate.
            if (amount <= 0 || resource.isEmpty()) return 0;
            ItemStack probe = resource.toStack(1);
            // Routing order matters: an item that passes `isIgniter` always goes to the igniter
            // slot, even if it would also be a valid input.
            if (isIgniter(probe)) return getDelegate().insert(SLOT_IGNITER, resource, amount, transaction);
            if (isCatalyst(probe)) return getDelegate().insert(SLOT_CATALYST, resource, amount, transaction);
            if (isValidInput(level, probe)) return getDelegate().insert(SLOT_INPUT, resource, amount, transaction);
            return 0;
        }

        @Override
        public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
            Objects.checkIndex(index, SLOT_COUNT);
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            // Any index other than the output slot extracts nothing, so igniter, catalyst and
            // input cannot be pulled out by automation.
            return index == SLOT_OUTPUT ? getDelegate().extract(SLOT_OUTPUT, resource, amount, transaction) : 0;
        }

        @Override
        public int extract(ItemResource resource, int amount, TransactionContext transaction) {
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            // Untargeted extraction is fixed to the output slot.
            return getDelegate().extract(SLOT_OUTPUT, resource, amount, transaction);
        }
    };

    /**
     * Ticks completed on the current craft; it resets to 0 on completion and in most blocked
     * states, but is kept when the output is full, redstone blocks it or source is short.
     */
    private int progress;
    /**
     * Crafts left before another Datura must be consumed; it is refilled to `maxFireCharges()` and
     * lowered by one per finished craft.
     */
    private int fireCharges;
    /**
     * Source already drained from the surroundings and held for the next craft; it is deducted
     * only when a craft finishes.
     */
    private int sourceBuffer;
    private boolean sourceShortage;
    private boolean redstoneDisabled;
    /**
     * The starting value matches `clientStatus`, so a freshly placed board shows the same status
     * on both sides.
     */
    private int status = STATUS_NO_INPUT;
    private boolean autoOutput = true;
    /**
     * Server-side flag, true only while `tickCraft` advances progress; `comparatorSignal` and the
     * sync logic read it.
     */
    private boolean working;
    /**
     * Set by `setChanged` and by status changes; `syncIfNeeded` uses it to gate periodic progress
     * syncs.
     */
    private boolean dirty;
    /**
     * Starting 100 ticks in the past makes the first periodic check pass its five-tick spacing
     * test at once.
     */
    private long lastSync = -100L;
    private boolean sentWorking;
    /**
     * The -1 starting values cannot match real state, so the first `syncIfNeeded` call always
     * counts as a change and sends an update.
     */
    private int sentProgress = -1;
    private int sentMaxProgress = -1;
    private int sentFireCharges = -1;
    private int sentStatus = -1;
    private boolean sentSourceShortage;
    private boolean sentRedstoneDisabled;
    private Item sentInputItem = Items.AIR;
    private int sentInputCount = -1;

    /**
     * The client mirror fills these from the update tag in `readUpdateTag`; the accessors below
     * read them when the level is client-side.
     */
    public boolean clientWorking;
    public int clientProgress;
    public int clientMaxProgress = 100;
    public int clientFireCharges;
    public int clientStatus = STATUS_NO_INPUT;
    public boolean clientSourceShortage;
    public boolean clientRedstoneDisabled;
    /** Input stack for the tile renderer (client syncs via update tag). */
    public ItemStack clientInputStack = ItemStack.EMPTY;

    /**
     * Client animation state: `work` eases between 0 and 1 and `phase` accumulates; the `*Prev`
     * copies hold the previous tick's values so the renderer can interpolate.
     */
    public float work;
    public float workPrev;
    public float phase;
    public float phasePrev;

    public OuijaBoardBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.OUIJA_BOARD.get(), pos, state);
    }

    // ---- accessors ----
    public OwnedContainer getInventory() { return inventory; }
    public UpgradeContainer getUpgrades() { return upgrades; }
    public ResourceHandler<ItemResource> itemResources() { return itemResources; }

    public Direction facing() {
        BlockState s = getBlockState();
        // Falls back to NORTH when the current block state lacks the facing property.
        return s.hasProperty(OuijaBoardBlock.FACING) ? s.getValue(OuijaBoardBlock.FACING) : Direction.NORTH;
    }

    /**
     * These accessors return the synced client copy on the client and the live server field
     * otherwise, so the same call works on both sides.
     */
    public boolean isWorking() { return level != null && level.isClientSide() ? clientWorking : working; }
    public int progress() { return level != null && level.isClientSide() ? clientProgress : progress; }

    /**
     * Max progress for the BE progress bar — uses the same formula as
     * serverTick on the server side.
     */
    public int maxProgress() {
        // The client value is clamped to at least 1 in `readUpdateTag`, so callers can divide by
        // it.
        return level != null && level.isClientSide() ? clientMaxProgress : ticksPerCraft();
    }

    /**
     * Reads the configured base ticks and current speed upgrade count each call, so config or
     * upgrade changes take effect on the next tick.
     */
    public int ticksPerCraft() {
        return ticksForCraft(
                GolemConfig.OUIJA_BASE_TICKS.get(),
                upgrades.count(UpgradeType.SPEED)
        );
    }

    public int fireCharges() { return level != null && level.isClientSide() ? clientFireCharges : fireCharges; }
    /**
     * One Datura refills fire charges to this value; `serverTick` also clamps stored charges down
     * to it.
     */
    public int maxFireCharges() { return GolemConfig.OUIJA_RECIPES_PER_CATALYST.get(); }
    public boolean sourceShortage() { return level != null && level.isClientSide() ? clientSourceShortage : sourceShortage; }
    public boolean redstoneDisabled() { return level != null && level.isClientSide() ? clientRedstoneDisabled : redstoneDisabled; }
    public int status() { return level != null && level.isClientSide() ? clientStatus : status; }
    public boolean autoOutput() { return autoOutput; }

    /** Input stack for rendering. */
    public ItemStack inputStack() {
        // Both branches return copies, so renderer code cannot change the synced stack or the real
        // slot.
        return level != null && level.isClientSide() ? clientInputStack.copy() : inventory.getItem(SLOT_INPUT).copy();
    }

    /** Comparator: 15 when output slot has items, else scales with progress. */
    public int comparatorSignal() {
        // Any output at all gives the full signal, whatever the progress.
        if (!inventory.getItem(SLOT_OUTPUT).isEmpty()) return 15;
        // While working the signal scales from 1 to 14: at 50 of 100 ticks, 50*14/100 = 7; the
        // outer max keeps the signal at least 1 at the start of a craft.
        return working ? Math.max(1, progress * 14 / Math.max(1, ticksPerCraft())) : 0;
    }

    // ---- drops ----
    public void dropContents() {
        BlockEntities.dropContainers(level, worldPosition, inventory, upgrades);
    }

    /** Implements {@link Clearable}: clears the inventory and upgrades. */
    public void clearContent() {
        BlockEntities.clearContainers(inventory, upgrades);
    }

    @Override
    public void setChanged() {
        // Marks state for `syncIfNeeded` before the normal block-entity save notification.
        dirty = true;
        super.setChanged();
    }

    // ================================================================
    // Server tick
    // ================================================================
    public void serverTick() {
        long now = level.getGameTime();
        int maxFire = maxFireCharges();
        // Trims stored charges if the configured maximum has been lowered since they were granted,
        // such as 8 saved charges against a new limit of 4.
        if (fireCharges > maxFire) fireCharges = maxFire;

        tickCraft(now, maxFire);

        // Auto-output is tried only every 10 game ticks, and only when the output slot holds
        // something.
        if (autoOutput && !inventory.getItem(SLOT_OUTPUT).isEmpty() && now % 10 == 0) {
            ItemStack out = inventory.getItem(SLOT_OUTPUT);
            ItemStack rest = AutoOutput.push(level, List.of(worldPosition), out);
            // The slot and save state are updated only if the push actually moved items, judged by
            // the count of the returned remainder.
            if (rest.getCount() != out.getCount()) {
                inventory.setItem(SLOT_OUTPUT, rest);
                inventory.setChanged();
                setChanged();
            }
        }

        syncIfNeeded(now);
    }

    private void tickCraft(long now, int maxFire) {
        // Without Occultism the board stays idle; progress resets, and the stored charges and
        // source buffer are left as they are.
        if (!OccultismCompat.isLoaded()) {
            progress = 0;
            sourceShortage = false;
            redstoneDisabled = false;
            setStatus(STATUS_NO_OCCULTISM, false);
            return;
        }

        // The redstone signal counts only with a redstone upgrade installed; otherwise `powered`
        // is false and the control is not fed an observation.
        boolean hasRedstone = upgrades.has(UpgradeType.REDSTONE);
        boolean powered = hasRedstone && level.hasNeighborSignal(worldPosition);
        if (hasRedstone) redstone.observe(powered);

        ItemStack input = inventory.getItem(SLOT_INPUT);
        if (input.isEmpty()) {
            progress = 0;
            sourceShortage = false;
            redstoneDisabled = false;
            setStatus(STATUS_NO_INPUT, false);
            return;
        }

        ItemStack result = findResult(level, input);
        if (result.isEmpty()) {
            progress = 0;
            sourceShortage = false;
            redstoneDisabled = false;
            setStatus(STATUS_INVALID_INPUT, false);
            return;
        }

        // A full output keeps `progress`, so the craft resumes where it was once space opens.
        if (!canFitOutput(result)) {
            sourceShortage = false;
            redstoneDisabled = false;
            setStatus(STATUS_OUTPUT_FULL, false);
            return;
        }

        ItemStack igniter = inventory.getItem(SLOT_IGNITER);
        if (igniter.isEmpty() || !isIgniter(igniter)) {
            progress = 0;
            sourceShortage = false;
            redstoneDisabled = false;
            setStatus(STATUS_NO_IGNITER, false);
            return;
        }

        // Stored charges allow crafting even with an empty catalyst slot; the catalyst is only
        // needed when charges run out.
        if (fireCharges <= 0 && !isCatalyst(inventory.getItem(SLOT_CATALYST))) {
            progress = 0;
            sourceShortage = false;
            redstoneDisabled = false;
            setStatus(STATUS_NO_CATALYST, false);
            return;
        }

        // At the start of a craft the redstone control decides; mid-craft, PULSE mode carries on
        // without a signal, so one pulse finishes a whole craft, while other modes are checked
        // every tick.
        boolean allowed = progress == 0
                ? redstone.allows(hasRedstone, powered, false)
                : redstone.mode() == RedstoneMode.PULSE || redstone.allows(hasRedstone, powered, false);
        if (!allowed) {
            sourceShortage = false;
            redstoneDisabled = true;
            setStatus(STATUS_REDSTONE, false);
            return;
        }
        redstoneDisabled = false;

        // The cost is zero when source is not required, so the buffer check below always passes
        // then.
        int cost = SourceHelper.sourceRequired() ? GolemConfig.OUIJA_SOURCE_PER_CRAFT.get() : 0;
        if (sourceBuffer < cost) {
            // Only the shortfall is requested: with cost 100 and 30 buffered, 70 is asked for.
            int pulled = SourceHelper.drainAroundAndNetworks(level, java.util.List.of(worldPosition), cost - sourceBuffer);
            if (pulled > 0) {
                sourceBuffer += pulled;
                setChanged();
            }
        }
        // With too little source, progress is kept and the board waits; the partial buffer
        // persists across ticks and saves.
        if (sourceBuffer < cost) {
            sourceShortage = true;
            setStatus(STATUS_NO_SOURCE, false);
            return;
        }
        sourceShortage = false;

        // The catalyst and redstone consumption happen only on the first tick of a craft, after
        // all earlier checks have passed.
        if (progress == 0) {
            if (fireCharges <= 0) {
                ItemStack catalyst = inventory.getItem(SLOT_CATALYST);
                if (!isCatalyst(catalyst)) {
                    setStatus(STATUS_NO_CATALYST, false);
                    return;
                }
                // `shrink` acts on the live slot stack, so the container is marked changed by hand
                // right after.
                catalyst.shrink(1);
                inventory.setChanged();
                // One Datura grants the full configured charge count, for example 4 crafts when
                // the limit is 4.
                fireCharges = maxFire;
            }
            // Called with true once per craft start to commit the redstone trigger; its return
            // value is not used here.
            redstone.allows(hasRedstone, powered, true);
        }

        int maxProgress = ticksPerCraft();
        setStatus(STATUS_WORKING, true);
        progress++;
        // Completion happens on the tick `progress` reaches the target: with 200 ticks per craft,
        // the 200th working tick finishes it.
        if (progress >= maxProgress) {
            progress = 0;
            // The clamp keeps the buffer at zero or above even if the cost grew since the buffer
            // was filled.
            sourceBuffer = Math.max(0, sourceBuffer - cost);
            fireCharges = Math.max(0, fireCharges - 1);
            // The input is shrunk before the output is added; `result` was computed earlier in
            // this tick and is independent of the input stack.
            input.shrink(1);
            consumeIgniterDurability();
            insertOutput(result);
            inventory.setChanged();
            playCraftEffects();
        }
        setChanged();
    }

    private boolean canFitOutput(ItemStack result) {
        ItemStack out = inventory.getItem(SLOT_OUTPUT);
        if (out.isEmpty()) return true;
        // The slot limit is the smaller of the item's own stack size and the container's maximum.
        int max = Math.min(out.getMaxStackSize(), inventory.getMaxStackSize());
        return ItemStack.isSameItemSameComponents(out, result)
                && out.getCount() + result.getCount() <= max;
    }

    private void insertOutput(ItemStack result) {
        ItemStack out = inventory.getItem(SLOT_OUTPUT);
        if (out.isEmpty()) {
            inventory.setItem(SLOT_OUTPUT, result.copy());
        } else {
            // Grows the existing stack in place; `canFitOutput` already passed earlier in the same
            // `tickCraft` call, so the sum is within the limit.
            out.grow(result.getCount());
        }
    }

    /**
     * Damages a damageable igniter by one per finished craft. Breaking the
     * igniter empties the slot, which halts the craft via {@link #tickCraft}
     * returning to STATUS_NO_IGNITER. Plays the vanilla "item break" sound
     * when it breaks.
     */
    private boolean consumeIgniterDurability() {
        ItemStack igniter = inventory.getItem(SLOT_IGNITER);
        if (!isIgniter(igniter)) return false;
        // Items that are not damageable are kept as they are and still count as a usable igniter.
        if (igniter.isDamageableItem() && level instanceof ServerLevel sl) {
            // No entity is passed; the callback plays the break sound at the board's position when
            // durability runs out.
            igniter.hurtAndBreak(1, sl, (LivingEntity) null,
                    broken -> level.playSound(null, worldPosition,
                            SoundEvents.ITEM_BREAK.value(),
                            SoundSource.BLOCKS, 0.7F, 1.0F));
            inventory.setChanged();
        }
        return true;
    }

    private void playCraftEffects() {
        if (level instanceof ServerLevel sl) {
            double x = worldPosition.getX() + 0.5;
            double y = worldPosition.getY() + 0.75;
            double z = worldPosition.getZ() + 0.5;
            // Spawns 12 soul-fire particles spread around a point above the board's center,
            // visible to nearby players.
            sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y, z, 12, 0.2, 0.12, 0.2, 0.02);
            sl.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.6F, 1.15F);
            // Flint & steel use feels like an actual "ignite" beat.
            sl.playSound(null, worldPosition, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS, 0.4F, 1.25F);
        }
    }

    private void setStatus(int nextStatus, boolean nextWorking) {
        // `dirty` is only raised on a real change, so repeated blocked ticks with the same status
        // don't force syncs.
        if (this.status != nextStatus || this.working != nextWorking) {
            this.status = nextStatus;
            this.working = nextWorking;
            dirty = true;
        }
    }

    private void syncIfNeeded(long now) {
        int maxProg = ticksPerCraft();
        // Instant sync for status/working/fire/shortage/input changes.
        ItemStack in = inventory.getItem(SLOT_INPUT);
        // The input is compared by item and count, so swapping an item for a different one of the
        // same count still counts as a change.
        boolean inputChanged = in.getItem() != sentInputItem || in.getCount() != sentInputCount;
        boolean immediate = working != sentWorking
                || status != sentStatus
                || sourceShortage != sentSourceShortage
                || redstoneDisabled != sentRedstoneDisabled
                || inputChanged
                || (fireCharges == 0) != (sentFireCharges == 0);

        // Progress-only changes are throttled to at most one sync every 5 ticks; the client fills
        // the gaps by incrementing `clientProgress` itself.
        boolean periodic = dirty && now - lastSync >= 5
                && (progress != sentProgress || maxProg != sentMaxProgress
                || fireCharges != sentFireCharges);

        // Every sent snapshot field is refreshed together, so the next comparison starts from what
        // the client last received.
        if (immediate || periodic) {
            sentWorking = working;
            sentProgress = progress;
            sentMaxProgress = maxProg;
            sentFireCharges = fireCharges;
            sentStatus = status;
            sentSourceShortage = sourceShortage;
            sentRedstoneDisabled = redstoneDisabled;
            sentInputItem = in.getItem();
            sentInputCount = in.getCount();
            dirty = false;
            lastSync = now;
            BlockEntities.sendUpdate(this);
        }
    }

    // ================================================================
    // Menu sync — 11 values. Progress and maxProgress are split into low
    // and high 16-bit halves (slots 0/8 and 1/9).
    // ================================================================
    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int i) {
                int maxProg = ticksPerCraft();
                return switch (i) {
                    // Menu data values travel as 16-bit shorts, so wide values are split: a
                    // progress of 70000 becomes 4464 in slot 0 and 1 in slot 8, since 1*65536 +
                    // 4464 = 70000.
                    case 0 -> progress & 0xFFFF;
                    case 1 -> maxProg & 0xFFFF;
                    case 2 -> fireCharges;
                    case 3 -> maxFireCharges();
                    case 4 -> sourceShortage ? 1 : 0;
                    case 5 -> redstoneDisabled ? 1 : 0;
                    case 6 -> redstone.mode().ordinal();
                    case 7 -> status;
                    case 8 -> progress >>> 16;
                    case 9 -> maxProg >>> 16;
                    case 10 -> autoOutput ? 1 : 0;
                    default -> 0;
                };
            }

            @Override
            public void set(int i, int v) {
                // Only the redstone mode (6) and auto-output (10) slots are writable from the
                // menu; writes to other indices are ignored.
                if (i == 6) { redstone.setMode(RedstoneMode.byId(v)); setChanged(); }
                else if (i == 10) { autoOutput = v != 0; setChanged(); }
            }
            @Override public int getCount() { return DATA_COUNT; }
        };
    }

    // Client tick for animation and particles
    public void clientTick() {
        workPrev = work;
        phasePrev = phase;
        // Eases `work` toward 1 at 10% of the gap per tick while working and toward 0 at 5% when
        // idle: from 0 it goes 0.1, then 0.19.
        work += (((clientWorking ? 1.0F : 0.0F) - work) * (clientWorking ? 0.10F : 0.05F));
        // The phase always advances at least 0.025 per tick, and up to 0.205 at full work, so the
        // animation speeds up while crafting.
        phase += 0.025F + 0.18F * work;

        // Local progress prediction between server syncs, capped at the synced maximum.
        if (clientWorking && clientProgress < clientMaxProgress) clientProgress++;

        // On average about one tick in five while working spawns a rising soul-fire particle near
        // the board's center.
        if (level != null && clientWorking && level.getRandom().nextInt(5) == 0) {
            double x = worldPosition.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.45;
            double y = worldPosition.getY() + 0.68;
            double z = worldPosition.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.45;
            level.addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                    x, y, z, 0.0, 0.015, 0.0);
        }
    }

    // ================================================================
    // NBT — saved block-entity state (inventory, upgrades, progress,
    // fire charges, source buffer, auto-output, redstone mode).
    // ================================================================
    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        // The status, working flag and client fields are not saved; they are rebuilt on the next
        // server tick.
        tag.put("Inventory", inventory.createTag(registries));
        tag.put("Upgrades", upgrades.createTag(registries));
        tag.putInt("Progress", progress);
        tag.putInt("FireCharges", fireCharges);
        tag.putInt("SourceBuffer", sourceBuffer);
        tag.putBoolean("AutoOutput", autoOutput);
        redstone.save(tag);
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        inventory.fromTag(tag.getListOrEmpty("Inventory"), registries);
        upgrades.fromTag(tag.getListOrEmpty("Upgrades"), registries);
        // Negative saved values are clamped to 0 on load.
        progress = Math.max(0, tag.getIntOr("Progress", 0));
        fireCharges = Math.max(0, tag.getIntOr("FireCharges", 0));
        sourceBuffer = Math.max(0, tag.getIntOr("SourceBuffer", 0));
        // A missing key defaults to enabled, matching the field's initial value.
        autoOutput = tag.getBooleanOr("AutoOutput", true);
        redstone.load(tag);
    }

    /**
     * Minimal client-visible state — what the renderer actually reads.
     * Only the input stack is shipped, not the whole inventory.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Working", working);
        tag.putInt("Progress", progress);
        tag.putInt("MaxProgress", ticksPerCraft());
        tag.putInt("FireCharges", fireCharges);
        tag.putInt("Status", status);
        tag.putBoolean("SourceShortage", sourceShortage);
        tag.putBoolean("RedstoneDisabled", redstoneDisabled);
        ItemStack in = inventory.getItem(SLOT_INPUT);
        if (!in.isEmpty()) tag.put("InputStack", NbtBridge.saveItem(in, registries));
        return tag;
    }

    public void readUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        clientWorking = tag.getBooleanOr("Working", false);
        clientProgress = tag.getIntOr("Progress", 0);
        // The lower bound of 1 keeps progress bars from dividing by zero; 100 matches the field's
        // initial value.
        clientMaxProgress = Math.max(1, tag.getIntOr("MaxProgress", 100));
        clientFireCharges = tag.getIntOr("FireCharges", 0);
        clientStatus = tag.getIntOr("Status", STATUS_NO_INPUT);
        clientSourceShortage = tag.getBooleanOr("SourceShortage", false);
        clientRedstoneDisabled = tag.getBooleanOr("RedstoneDisabled", false);
        // Without the key the client input becomes empty; `getUpdateTag` omits it when the input
        // slot is empty.
        clientInputStack = tag.contains("InputStack")
                ? NbtBridge.loadItem(registries, tag.getCompoundOrEmpty("InputStack"))
                        .orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
    }

    // ---- packet plumbing ----
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from this block entity, whose `getUpdateTag` supplies the trimmed
        // client state.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Bridges the value-output save path to the tag-based `saveTag`.
        BlockEntities.save(this, output, this::saveTag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // The cast picks the `BiConsumer` form of the loader for the method reference.
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::loadTag);
    }

    public void handleUpdateTag(ValueInput input) {
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::readUpdateTag);
    }

    public void onDataPacket(Connection net, ValueInput pkt) {
        // Data packets are handled the same way as the initial update tag.
        handleUpdateTag(pkt);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // The board-specific removal steps run after the superclass side effects.
        BlockEntities.onPreRemove(this, pos, state);
    }
}
