package com.dradavio.blockentity;

import com.dradavio.blocks.GolemPlaneBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.Fuzzy;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.ItemKey;
import com.dradavio.system.NbtBridge;
import com.dradavio.upgrade.RedstoneControl;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeContainer;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Works on whatever is in front of it through a fake player holding the stored tool.
 *
 * Break mode mines the block over several ticks, showing crack progress, and banks the drops into
 * the network. Right-click mode uses the stored item on the front block. Attack mode strikes the
 * living entities in the front block space. Filters select blocks (by item) or mobs (by spawn egg),
 * as an allow or deny list. With the crafting upgrade the tool slot is refilled from the network.
 */
@EventBusSubscriber(modid = "golem_logix")
public class AnnihilationBusBlockEntity extends BlockEntity implements GolemPlaneBlock.Waking, Clearable {
    public static final int FILTER_SLOTS = 9;
    /** Idle polls back off exponentially up to this many ticks. */
    private static final int MAX_IDLE_TICKS = 20;
    private static final int MAX_IDLE_STEPS = 5;
    private static final int CRAFT_REQUEST_COOLDOWN = 40;

    /** Automatic refill pulls at this cadence. */
    private static final int REFILL_EVERY = 10;
    /** The fake player's profile; the drop handlers recognise the bus's fake player by its id. */
    private static final GameProfile PROFILE = new GameProfile(
            UUID.fromString("6f8e2c1a-3b7d-4c55-9a1e-50b1ce6a7d11"), "[Golem Logix]");

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int ATTACK = 2;

    /** The bus whose fake player is currently breaking or attacking; drop events bank into its network. */
    @Nullable
    private static AnnihilationBusBlockEntity breaking;

    private final OwnedContainer filters = new OwnedContainer(FILTER_SLOTS, this, stack -> true);

    /** The single tool slot. */
    public class ToolContainer extends SimpleContainer {
        ToolContainer() {
            super(1);
        }

        @Override
        public void setChanged() {
            super.setChanged();
            // Remember what is held as the refill template.
            ItemStack held = getItem(0);
            if (!held.isEmpty()) {
                // The template is one undamaged copy, so a worn tool still refills with any stored
                // copy of the same item.
                refill = held.copyWithCount(1);
                if (refill.isDamageableItem()) refill.setDamageValue(0);
            }
            AnnihilationBusBlockEntity.this.setChanged();
            sync();
        }

        @Override
        public boolean stillValid(Player player) {
            if (!AnnihilationBusBlockEntity.this.isRemoved()
                    && AnnihilationBusBlockEntity.this.getLevel() == player.level()) {
                return player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                        worldPosition.getZ() + 0.5) <= 64.0;
            }
            return false;
        }

        /** Sets the slot without touching the refill template. */
        void setInternal(ItemStack stack) {
            getItems().set(0, stack);
            AnnihilationBusBlockEntity.this.setChanged();
            sync();
        }

        /** Clears the refill template once the slot is empty. */
        public void forget() {
            if (getItem(0).isEmpty()) {
                refill = ItemStack.EMPTY;
                AnnihilationBusBlockEntity.this.setChanged();
            }
        }
    }

    private final ToolContainer tool = new ToolContainer();
    private final UpgradeContainer upgrades = new UpgradeContainer(UpgradeSpec.ANNIHILATION_BUS, this);
    private final RedstoneControl redstone = new RedstoneControl();

    /** Template for refilling the tool slot from the network; taken from whatever was last held. */
    private ItemStack refill = ItemStack.EMPTY;
    private long lastCraftRequest = -1000L;
    private int mode = LEFT;             // 0 break · 1 right-click · 2 attack
    private boolean sneak;               // crouched while acting
    private boolean grownOnly;           // only mature crops and adult mobs
    private boolean denyList = true; // DenyList filters exclude and AllowList filters include
    private float progress;
    @Nullable private BlockPos mining;
    private boolean swinging;
    private boolean belted;
    /** Game time of the last successful use or attack, for the client renderer. */
    private long lastUse = -100L;
    private int idleSteps;
    private long sleepUntil;
    private long nextBreakTry;
    private long fullStorageEpoch;

    public AnnihilationBusBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ANNIHILATION_BUS.get(), pos, state);
    }

    public OwnedContainer getFilters() { return filters; }
    public ToolContainer getTool() { return tool; }
    public UpgradeContainer getUpgrades() { return upgrades; }
    public boolean swinging() { return swinging; }
    public boolean belted() { return belted; }
    public long lastUse() { return lastUse; }
    public int mode() { return mode; }

    @Override
    public void wake() {
        idleSteps = 0;
        sleepUntil = 0L;
        nextBreakTry = 0L;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        wake();
    }

    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> redstone.mode().ordinal();
                    case 1 -> mode;
                    case 2 -> sneak ? 1 : 0;
                    case 3 -> denyList ? 1 : 0;
                    default -> grownOnly ? 1 : 0;
                };
            }

            @Override
            public void set(int index, int value) {
                switch (index) {
                    case 0 -> redstone.setMode(RedstoneMode.byId(value));
                    // Mode wraps into 0..2; any in-progress mining is cancelled on a mode change.
                    case 1 -> { mode = Math.floorMod(value, 3); stopMining(); }
                    case 2 -> sneak = value != 0;
                    case 3 -> denyList = value != 0;
                    default -> grownOnly = value != 0;
                }
                setChanged();
                sync();
            }

            @Override
            public int getCount() {
                return 5;
            }
        };
    }

    // ------------------------------------------------------------------------------------------
    // Mining math, delegated to AnnihilationTools.
    // ------------------------------------------------------------------------------------------

    public int interval() {
        return mode == ATTACK
                ? AnnihilationTools.attackInterval(tool.getItem(0))
                : Math.max(1, GolemConfig.BUS_INTERVAL_TICKS.get());
    }

    static float mineSpeed(ItemStack with, BlockState state) {
        return AnnihilationTools.mineSpeed(with, state);
    }

    public static boolean grown(BlockState state) {
        return AnnihilationTools.grown(state);
    }

    public static boolean temperLifts(ItemStack held, BlockState target) {
        return AnnihilationTools.temperLifts(held, target);
    }

    public static ItemStack temperedHand(ItemStack held, BlockState target, HolderLookup.Provider registries) {
        return AnnihilationTools.temperedHand(held, target, registries);
    }

    public static ItemStack blessed(ItemStack hand, HolderLookup.Provider registries) {
        return AnnihilationTools.blessed(hand, registries);
    }

    // ------------------------------------------------------------------------------------------
    // Tick
    // ------------------------------------------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, AnnihilationBusBlockEntity be) {
        be.tick((ServerLevel) level, pos, state);
    }

    private void tick(ServerLevel level, BlockPos pos, BlockState state) {
        upgrades.dropStrays(level, pos);
        boolean redstonePresent = upgrades.has(UpgradeType.REDSTONE);
        boolean powered = BlockEntities.pollRedstone(level, pos, redstonePresent, redstone);
        long now = level.getGameTime();
        // Mirror the temper upgrade to the client.
        if (tempered() != belted) {
            belted = tempered();
            sync();
        }

        Direction facing = state.getValue(DirectionalBlock.FACING);
        BlockPos target = pos.relative(facing);
        // Refills run on their own staggered cadence, even while the bus sleeps.
        boolean resupplying = refilling() && Math.floorMod(now + pos.asLong(), REFILL_EVERY) == 0;
        // A sleeping bus still runs on its refill tick, so a successful refill can wake it.
        if (!resupplying && now < sleepUntil) {
            stopMining();
            return;
        }

        GolemNetwork net = GolemNetwork.get(level, pos);
        if (resupplying && net.isOnline() && net.isDeviceActive(pos) && refill(level, net)) {
            sleepUntil = 0L;
            idleSteps = 0;
        }

        // now is rechecked against sleepUntil because the refill branch may have cleared it.
        boolean active = now >= sleepUntil
                && level.isLoaded(target)
                && net.isOnline()
                && net.isDeviceActive(pos)
                && redstone.allows(redstonePresent, powered, false);
        if (!active) {
            stopMining();
            return;
        }

        if (mode == ATTACK) {
            stopMining();
            // Attacks fire only on ticks aligned to the weapon's interval, staggered per position
            // like refills.
            if (Math.floorMod(now + pos.asLong(), interval()) != 0) return;
            if (attack(level, pos, target, facing)) {
                idleSteps = 0;
                redstone.allows(redstonePresent, powered, true);
            } else {
                sleep(now);
            }
            return;
        }

        BlockState face = level.getBlockState(target);
        if (face.isAir() || !wanted(face)) {
            stopMining();
            sleep(now);
            return;
        }

        if (mode == RIGHT) {
            if (Math.floorMod(now + pos.asLong(), interval()) != 0) return;
            if (use(level, net, pos, target, facing)) {
                idleSteps = 0;
                redstone.allows(redstonePresent, powered, true);
            } else {
                sleep(now);
            }
            return;
        }

        tickMining(level, net, pos, target, facing, face, redstonePresent, powered, now);
    }

    private void tickMining(ServerLevel level, GolemNetwork net, BlockPos pos,
                            BlockPos target, Direction facing, BlockState face,
                            boolean redstonePresent, boolean powered, long now) {
        boolean tempered = tempered();
        ItemStack with = AnnihilationTools.toolFor(tool.getItem(0), face, tempered);
        if (with.isEmpty() || !AnnihilationTools.canMine(level, target, face, with, tempered, refilling())) {
            stopMining();
            sleep(now);
            return;
        }

        if (!target.equals(mining)) {
            stopMining();
            mining = target;
        }

        if (progress < 1) {
            float speed = AnnihilationTools.mineSpeed(with, face);
            float hardness = face.getDestroySpeed(level, target);
            // Divisor 30 when the tool harvests the block, 100 otherwise: it mines, just slowly.
            boolean harvests = AnnihilationTools.harvests(with, face, tempered);
            // Progress is speed divided by hardness and by 30 or 100. Example: speed 6 on hardness
            // 1.5 with a harvesting tool adds 6/1.5/30 ≈ 0.133 per tick, so about 8 ticks. Zero or
            // negative hardness finishes in one tick.
            progress += hardness <= 0 ? 1 : speed / hardness / (harvests ? 30 : 100);
            setSwinging(true);
            // Crack stage runs 0 to 9; a finished block is pinned at 9 rather than 10.
            level.destroyBlockProgress(fakeId(), target, progress >= 1 ? 9 : (int) (progress * 10));
        }

        // A fully cracked block retries breaking every REFILL_EVERY ticks, or at once when the
        // network's storage epoch has moved since the last full-storage failure.
        if (progress >= 1 && (now >= nextBreakTry || fullStorageEpoch != GolemNetwork.storageEpoch())) {
            if (breakBlock(level, net, pos, target, facing, face, with)) {
                idleSteps = 0;
                redstone.allows(redstonePresent, powered, true);
                stopMining();
            } else if (now >= sleepUntil) {
                nextBreakTry = now + REFILL_EVERY;
                fullStorageEpoch = GolemNetwork.storageEpoch();
            }
        }
    }

    /** Damageable items match by item alone; everything else needs identical components. */
    private static boolean sameKind(ItemStack held, ItemStack refill) {
        return held.isDamageableItem()
                ? held.is(refill.getItem())
                : ItemStack.isSameItemSameComponents(held, refill);
    }

    /** True while a refill template is set and the crafting upgrade is installed. */
    private boolean refilling() {
        return !refill.isEmpty() && upgrades.has(UpgradeType.CRAFTING);
    }

    /** Tops up the tool slot from the network: an empty slot gets the least damaged stored copy of a
     * damageable template, other items are filled to a full stack. When nothing can be pulled, a
     * craft is requested and false is returned. */
    private boolean refill(ServerLevel level, GolemNetwork net) {
        if (!refilling()) return false;
        ItemStack held = tool.getItem(0);
        // Something else is in the slot: leave it alone.
        if (!held.isEmpty() && !sameKind(held, refill)) return false;
        if (refill.isDamageableItem()) {
            // A partially worn damageable tool is kept until it breaks and empties the slot.
            if (!held.isEmpty()) return false; // damageable tools are only replaced once the slot is empty
            ItemKey best = null;
            for (ItemKey key : net.listItemsShared().keySet()) {
                ItemStack stored = key.stack();
                if (!stored.is(refill.getItem())) continue;
                // Stops early at an undamaged copy; otherwise keeps the least damaged one seen.
                if (best == null || stored.getDamageValue() < best.stack().getDamageValue()) best = key;
                if (best.stack().getDamageValue() == 0) break;
            }
            ItemStack pulled = best == null ? ItemStack.EMPTY : net.extractItem(best.stack(), 1, false);
            if (pulled.isEmpty()) {
                order(level, net, ItemKey.of(refill));
                return false;
            }
            tool.setInternal(pulled);
            return true;
        }
        // Non-damageable items are topped up to a full stack. Example: 40 held of max 64 pulls up
        // to 24.
        int room = refill.getMaxStackSize() - held.getCount();
        if (room <= 0) return false;
        ItemStack pulled = net.extractItem(refill, room, false);
        if (pulled.isEmpty()) {
            order(level, net, ItemKey.of(refill));
            return false;
        }
        tool.setInternal(held.isEmpty() ? pulled : held.copyWithCount(held.getCount() + pulled.getCount()));
        return true;
    }

    /** One craft request per cooldown, only when the item is craftable and no request from this bus
     * is already pending. */
    private void order(ServerLevel level, GolemNetwork net, ItemKey key) {
        long now = level.getGameTime();
        GlobalPos self = GlobalPos.of(level.dimension(), worldPosition);
        // The cooldown starts at -1000 so the first request is never held back.
        if (now - lastCraftRequest >= CRAFT_REQUEST_COOLDOWN && net.canCraft(key)
                && !net.busCraftPending(self, key)) {
            lastCraftRequest = now;
            BlockEntities.requestCraft(net, self, key, 1L);
        }
    }

    private void sleep(long now) {
        int interval = interval();
        idleSteps = Math.min(MAX_IDLE_STEPS, idleSteps + 1);
        // Idle back-off doubles per idle step but never drops below one interval nor rises above
        // MAX_IDLE_TICKS unless the interval itself is larger. Example: interval 4 gives waits of
        // 8, 16, 20, 20, 20; interval 30 always waits 30.
        sleepUntil = now + Math.max(interval, Math.min(MAX_IDLE_TICKS, interval << idleSteps));
    }

    private void stopMining() {
        if (mining != null && level instanceof ServerLevel sl) sl.destroyBlockProgress(fakeId(), mining, -1);
        mining = null;
        progress = 0;
        nextBreakTry = 0;
        setSwinging(false);
    }

    private void setSwinging(boolean value) {
        if (swinging != value) {
            swinging = value;
            sync();
        }
    }

    /**
     * Breaker id for destroyBlockProgress, derived from the position so each bus owns a separate
     * crack overlay.
     */
    private int fakeId() {
        return (int) (worldPosition.asLong() ^ 0x5A1E5A1EL);
    }

    // ------------------------------------------------------------------------------------------
    // Worker logic.
    // ------------------------------------------------------------------------------------------

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }

    // Does this face pass the filters?
    private boolean wanted(BlockState state) {
        if (grownOnly && !AnnihilationTools.grown(state)) return false;
        boolean fuzzy = upgrades.has(UpgradeType.FUZZY);
        ItemStack seen = null;
        boolean configured = false;
        boolean match = false;
        for (int i = 0; i < FILTER_SLOTS; i++) {
            ItemStack filter = filters.getItem(i);
            if (filter.isEmpty()) continue;
            configured = true;
            // The block's item is built lazily, only once a filter exists; blocks without an item
            // match no filter.
            if (seen == null) seen = new ItemStack(state.getBlock().asItem());
            if (!seen.isEmpty() && Fuzzy.matches(filter, seen, fuzzy)) { match = true; break; }
        }
        // With no filters set, a deny list passes everything and an allow list passes nothing;
        // otherwise a match is kept for allow and dropped for deny.
        return configured ? match != denyList : denyList;
    }

    private boolean tempered() {
        return upgrades.has(UpgradeType.TEMPER);
    }

    private boolean breakBlock(ServerLevel level, GolemNetwork net, BlockPos pos,
                               BlockPos target, Direction facing, BlockState face, ItemStack with) {
        // With the temper upgrade a tempered copy does the work and the slotted tool takes no wear;
        // otherwise the slotted tool itself is used, or a copy of the fallback tool.
        boolean tempered = tempered();
        boolean loaded = !tool.getItem(0).isEmpty() && !tempered;
        ItemStack hand = tempered ? AnnihilationTools.temperedHand(with, face, level.registryAccess())
                : loaded ? tool.getItem(0) : with.copy();
        FakePlayer player = golem(level, pos, facing, hand);
        try {
            // Only break when the hand can harvest the block and every drop fits into storage.
            if (face.requiresCorrectToolForDrops() && !hand.isCorrectToolForDrops(face)) return false;
            for (ItemStack drop : Block.getDrops(face, level, target, level.getBlockEntity(target), player, hand)) {
                if (!net.insertItem(drop, true).isEmpty()) return false; // storage full: postpone
            }
            ItemStack before = hand.copy();
            // The static marker lets the drop event handlers route drops to this bus. It is
            // cleared in finally so drops from other sources are never captured after an
            // exception.
            breaking = this;
            try {
                if (!player.gameMode.destroyBlock(target)) {
                    // A failed destroy resets the crack overlay and backs off, which otherwise
                    // would stay frozen at the finished stage.
                    stopMining(); // prevents a stalled crack state
                    sleep(level.getGameTime());
                    return false;
                }
            } finally {
                breaking = null;
            }
            level.levelEvent(2001, target, Block.getId(face)); // break sound + particles
            if (loaded) {
                // Only a slotted, non-tempered tool is written back; a tempered or fallback hand
                // is a copy whose wear is discarded.
                tool.setInternal(AnnihilationTools.unworn(before, player.getMainHandItem(), tempered));
            }
        } finally {
            // The factory fake player is shared per profile, so its hand and crouch state are
            // reset after every action.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.setShiftKeyDown(false);
        }
        // Items that landed as entities despite the drop handler are picked up if spawned within
        // the last two ticks.
        sweep(level, net, new AABB(target).inflate(0.25));
        return true;
    }

    /**
     * The fake player stands at the bus centre, looking along its facing, with the given item in hand
     * and crouching if the sneak option is set.
     */
    private FakePlayer golem(ServerLevel level, BlockPos pos,
                             Direction facing, ItemStack hand) {
        FakePlayer player = FakePlayerFactory.get(level, PROFILE);
        Vec3 c = Vec3.atCenterOf(pos);
        player.snapTo(c.x, c.y - player.getEyeHeight(), c.z,
                facing.toYRot(),
                facing == Direction.UP ? -90f : facing == Direction.DOWN ? 90f : 0f);
        player.setItemInHand(InteractionHand.MAIN_HAND, hand);
        player.setShiftKeyDown(sneak);
        return player;
    }

    /**
     * Right-click mode: uses the stored item on the front block; if that does nothing and the front
     * holds a fluid, the item is used in the air from just ahead of the bus instead. A different item
     * left in hand goes to the network, and the tool slot gets the worn result.
     */
    private boolean use(ServerLevel level, GolemNetwork net, BlockPos pos,
                        BlockPos target, Direction facing) {
        // Snapshot the held tool before the click as the baseline for wear.
        ItemStack before = tool.getItem(0).copy();
        FakePlayer player = golem(level, pos, facing, before.copy());
        InteractionResult result;
        try {
            Vec3 hitPoint = Vec3.atCenterOf(target).relative(facing.getOpposite(), 0.5);
            BlockHitResult hit = new BlockHitResult(hitPoint, facing.getOpposite(), target, false);
            result = player.gameMode.useItemOn(player, level, player.getMainHandItem(),
                    InteractionHand.MAIN_HAND, hit);
            // Falls back to using the item in the air only when the block click did nothing and
            // the front holds fluid.
            if (!result.consumesAction() && !player.getMainHandItem().isEmpty()
                    && !level.getFluidState(target).isEmpty()) {
                // Step just outside the bus and use the item toward the fluid.
                Vec3 stand = Vec3.atCenterOf(pos).relative(facing, 0.55);
                player.snapTo(stand.x, stand.y - player.getEyeHeight(), stand.z,
                        player.getYRot(), player.getXRot());
                result = player.gameMode.useItem(player, level, player.getMainHandItem(),
                        InteractionHand.MAIN_HAND);
            }
            ItemStack held = player.getMainHandItem();
            ItemStack after = held.copy();
            // A non-damageable item that turned into a different item is a product and goes to the
            // network; the remainder stays in the slot.
            if (!before.isEmpty() && !after.isEmpty() && !after.is(before.getItem())
                    && !before.isDamageableItem()) {
                after = net.insertItem(after, false); // a real product: through the pipe
            }
            tool.setInternal(AnnihilationTools.unworn(before, after, tempered()));
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Anything the click put into the fake player's inventory is banked so it does not
            // carry over to the next action.
            drainFakeInventory(level, net, pos, player);
            player.setShiftKeyDown(false);
        }
        sweep(level, net, new AABB(target).inflate(0.25));
        boolean clicked = result.consumesAction();
        if (clicked) {
            lastUse = level.getGameTime();
            sync(); // the client-side renderer reads this
        }
        return clicked;
    }

    /** Moves everything left in the fake player's inventory into the network, popping any overflow
     * at the bus. */
    private static void drainFakeInventory(ServerLevel level, GolemNetwork net, BlockPos pos,
                                           FakePlayer player) {
        Inventory fakeInv = player.getInventory();
        for (int i = 0; i < fakeInv.getContainerSize(); i++) {
            ItemStack stored = fakeInv.getItem(i);
            if (stored.isEmpty()) continue;
            fakeInv.setItem(i, ItemStack.EMPTY);
            ItemStack leftover = net.insertItem(stored, false);
            if (!leftover.isEmpty()) Block.popResource(level, pos, leftover);
        }
    }

    /**
     * Attack mode: the fake player strikes every living entity in the front block space that passes
     * the filters, with the stored weapon or an iron sword.
     */
    private boolean attack(ServerLevel level, BlockPos pos, BlockPos target, Direction facing) {
        List<LivingEntity> victims = level.getEntitiesOfClass(LivingEntity.class, new AABB(target),
                this::prey);
        if (victims.isEmpty()) return false;

        boolean tempered = tempered();
        ItemStack loaded = tool.getItem(0);
        boolean ownedTool = !loaded.isEmpty();
        ItemStack plain = ownedTool ? loaded.copy() : ItemStack.EMPTY;
        ItemStack hand = ownedTool ? loaded.copy()
                : AnnihilationTools.ironSword().copy();
        if (tempered) hand = AnnihilationTools.blessed(hand, level.registryAccess());
        FakePlayer player = golem(level, pos, facing, hand);

        // Apply the held item's attribute modifiers for the strikes; they are removed again below.
        List<Runnable> borrowed = new ArrayList<>();
        player.getMainHandItem().forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance == null) return;
            instance.addOrUpdateTransientModifier(modifier);
            borrowed.add(() -> instance.removeModifier(modifier.id()));
        });

        breaking = this;
        try {
            for (LivingEntity victim : victims) {
                // Forces a full attack charge for every victim, since the fake player does not
                // tick between strikes.
                player.attackStrengthTicker = 1000; // full attack charge
                player.attack(victim);
                // Cancel knockback so the victim stays in front of the bus.
                victim.setDeltaMovement(0.0, Math.min(0.0, victim.getDeltaMovement().y), 0.0);
                victim.hurtMarked = true;
            }
            if (ownedTool) {
                // A tempered strike uses a copy: the slotted weapon takes no wear.
                ItemStack after = tempered ? plain : player.getMainHandItem().copy();
                tool.setInternal(AnnihilationTools.unworn(plain, after, tempered));
            }
        } finally {
            breaking = null;
            borrowed.forEach(Runnable::run);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.setShiftKeyDown(false);
        }
        // A wider box than the break sweep, since mob loot can scatter further.
        sweep(level, GolemNetwork.get(level, worldPosition), new AABB(target).inflate(1.0));
        lastUse = level.getGameTime();
        sync();
        return true;
    }

    /** Living, vulnerable, non-player, non-armor-stand entities without a custom name or an owner,
     * filtered by spawn egg. */
    private boolean prey(LivingEntity entity) {
        if (!entity.isAlive() || entity.isInvulnerable() || entity instanceof Player
                || entity instanceof ArmorStand || entity.hasCustomName()
                || (entity instanceof OwnableEntity owned && owned.getOwnerReference() != null)) {
            return false;
        }
        if (grownOnly && entity.isBaby()) return false;
        boolean configured = false;
        boolean match = false;
        for (int i = 0; i < FILTER_SLOTS; i++) {
            ItemStack filter = filters.getItem(i);
            if (filter.isEmpty()) continue;
            configured = true;
            if (SpawnEggItem.getType(filter) == entity.getType()) {
                match = true;
                break;
            }
        }
        // Same allow/deny rule as block filters, matched by spawn egg type.
        return configured ? match != denyList : denyList;
    }

    /** Banks freshly spawned item entities in the box into the network. */
    private void sweep(ServerLevel level, GolemNetwork net, AABB box) {
        for (ItemEntity item : level.getEntitiesOfClass(
                ItemEntity.class, box, e -> e.isAlive() && e.getAge() <= 2)) {
            ItemStack leftover = net.insertItem(item.getItem(), false);
            if (leftover.isEmpty()) item.discard(); else item.setItem(leftover);
        }
    }

    /** Banks drops into the network, removing those that fit entirely. */
    private static void collectDrops(Collection<ItemEntity> drops, GolemNetwork net) {
        drops.removeIf(item -> {
            ItemStack leftover = net.insertItem(item.getItem(), false);
            if (leftover.isEmpty()) return true;
            item.setItem(leftover);
            return false;
        });
    }

    /** Mob loot from a kill by the acting bus's fake player goes into its network. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLoot(LivingDropsEvent event) {
        AnnihilationBusBlockEntity bus = AnnihilationBusBlockEntity.breaking;
        if (bus == null) return;
        // Only drops caused by this mod's fake player during an active bus action are banked.
        if (!(event.getSource().getEntity() instanceof FakePlayer fake)) {
            return;
        }
        if (!PROFILE.id().equals(fake.getUUID())) {
            return;
        }
        if (bus.level == null || event.getEntity().level() != bus.level) {
            return;
        }
        collectDrops(event.getDrops(),
                GolemNetwork.get(bus.level, bus.worldPosition));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(BlockDropsEvent event) {
        AnnihilationBusBlockEntity bus = AnnihilationBusBlockEntity.breaking;
        if (bus == null) return;
        if (!(event.getBreaker() instanceof FakePlayer fake)) return;
        if (!PROFILE.id().equals(fake.getUUID())) return;
        if (event.getLevel() != bus.level) return;
        collectDrops(event.getDrops(),
                GolemNetwork.get(event.getLevel(), bus.worldPosition));
    }

    /** Drops the tool and upgrades when the block goes away. */
    public void dropContents() {
        if (level == null || level.isClientSide()) return;
        stopMining();
        BlockEntities.dropContainers(level, worldPosition, tool, upgrades);
    }

    @Override
    public void clearContent() {
        BlockEntities.clearContainers(tool, upgrades);
    }

    private void sync() {
        BlockEntities.sendUpdate(this, Block.UPDATE_CLIENTS);
    }

    // --- NBT ------------------------------------------------------------------------------------

    private void saveTag(CompoundTag tag, HolderLookup.Provider registries, boolean includeInventories) {
        // Inventories and settings are only in the full save; the client update tag carries just
        // the tool and render state.
        if (includeInventories) {
            tag.put("Filters", filters.createTag(registries));
            tag.put("Upgrades", upgrades.createTag(registries));
            redstone.save(tag);
            tag.putBoolean("Sneak", sneak);
            tag.putBoolean("DenyList", denyList);
            // Written as true so later loads keep an empty allow list as it is.
            tag.putBoolean("EmptyAllowStops", true);
            tag.putBoolean("GrownOnly", grownOnly);
            if (!refill.isEmpty()) tag.put("Refill", NbtBridge.saveItem(refill, registries));
        }
        if (!tool.getItem(0).isEmpty()) {
            tag.put("Tool", NbtBridge.saveItem(tool.getItem(0), registries));
        }
        tag.putInt("Mode", mode);
        tag.putBoolean("Swinging", swinging);
        tag.putBoolean("Belted", belted);
        tag.putLong("LastUse", lastUse);
    }

    private void loadTag(CompoundTag tag, HolderLookup.Provider registries, boolean includeInventories) {
        if (includeInventories) {
            filters.fromTag(tag.getListOrEmpty("Filters"), registries);
            upgrades.fromTag(tag.getListOrEmpty("Upgrades"), registries);
            redstone.load(tag);
            sneak = tag.getBooleanOr("Sneak", false);
            // Saves without the EmptyAllowStops marker treated an empty allow list as "take
            // everything"; load those as an empty deny list.
            denyList = tag.getBooleanOr("DenyList", true);
            // Without the marker, an empty allow list is loaded as an empty deny list.
            if (!tag.getBooleanOr("EmptyAllowStops", false) && !denyList && filters.isEmpty()) {
                denyList = true;
            }
            grownOnly = tag.getBooleanOr("GrownOnly", false);
            // Without a stored refill template, derive it from the stored tool.
            refill = tag.contains("Refill")
                    ? NbtBridge.loadItem(registries, tag.getCompoundOrEmpty("Refill"))
                            .orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
            if (refill.isEmpty() && tag.contains("Tool")) {
                refill = NbtBridge.loadItem(registries, tag.getCompoundOrEmpty("Tool"))
                        .orElse(ItemStack.EMPTY).copyWithCount(1);
                if (refill.isDamageableItem()) refill.setDamageValue(0);
            }
        }
        ItemStack held = tag.contains("Tool")
                ? NbtBridge.loadItem(registries, tag.getCompoundOrEmpty("Tool")).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        tool.getItems().set(0, held);
        // Mode falls back to the boolean RightClick flag when no Mode is stored.
        mode = tag.getIntOr("Mode", tag.getBooleanOr("RightClick", false) ? RIGHT : LEFT);
        swinging = tag.getBooleanOr("Swinging", false);
        belted = tag.getBooleanOr("Belted", false);
        lastUse = tag.getLongOr("LastUse", -100L);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        BlockEntities.save(this, output, (tag, reg) -> saveTag(tag, reg, true));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        BlockEntities.load(input, (tag, reg) -> loadTag(tag, reg, true));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveTag(tag, registries, false);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public void handleUpdateTag(ValueInput in) {
        BlockEntities.load(in, (tag, reg) -> loadTag(tag, reg, false));
    }

    public void onDataPacket(Connection net, ValueInput in) {
        handleUpdateTag(in);
    }
}
