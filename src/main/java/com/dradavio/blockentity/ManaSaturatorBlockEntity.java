package com.dradavio.blockentity;

import com.dradavio.blocks.ManaSaturatorBlock;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModSounds;
import com.dradavio.items.ForgeHammerItem;
import com.dradavio.secret.SecretKnowledge;
import com.dradavio.system.AutoOutput;
import com.dradavio.system.EndRodRitual;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.NbtBridge;
import com.dradavio.system.SaturatorStructure;
import com.dradavio.system.SourceHelper;
import com.dradavio.upgrade.RedstoneControl;
import com.dradavio.upgrade.RedstoneMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public class ManaSaturatorBlockEntity extends BlockEntity implements Clearable {

    private ItemStack heldItem = ItemStack.EMPTY;
    /** Input deck: a stack of input items waiting to be crafted, up to {@link #DECK_MAX}. */
    private ItemStack inDeck = ItemStack.EMPTY;
    /** Output deck: finished items waiting for auto-output or a manual take. */
    private ItemStack outDeck = ItemStack.EMPTY;
    public static final int DECK_MAX = 4;

    private int ritualProgress = 0;
    public static final int MAX_PROGRESS = 1000;
    /** Ritual progress per tick without coolers. */
    public static final int BASE_SPEED = 10;
    /** Extra ritual progress per tick for each cooler. */
    public static final int SPEED_PER_COOLER = 4;
    private boolean isCrafting = false;
    private int coolers = 0;
    private boolean redstoneModule = false;
    /** Output deck is pushed into containers around the structure. */
    private boolean autoOutput = true;
    private final RedstoneControl redstone = new RedstoneControl();
    /** Maximum source reserve. */
    public static final int BUFFER_MAX = 5000;
    /** Source drawn per refill, multiplied by (1 + coolers). */
    private static final int PULL_STEP = 150;
    private int source = 0;
    /** Reserve in eighths at the last sync, so a step change triggers a resync. */
    private int syncedLevel = 0;

    // ── Golem conveyor animation ────────────────────────────────────────

    /** Ticks for a full walk (to the anvil, or back to the deck). */
    public static final int WALK = 18;
    /** Fraction of a full walk at which the wait spot lies. */
    public static final float WAIT_AT = 0.71F;
    /** Ticks to walk to the wait spot, or from it back home. */
    public static final int TO_WAIT_TICKS = Math.round(WALK * WAIT_AT);
    /** Ticks to walk from the wait spot onto the anvil. */
    public static final int HOP_TICKS = WALK - TO_WAIT_TICKS;

    /** Idle at home. */
    public static final int HOME = 0;
    /** Walking onto the anvil. */
    public static final int TO_ANVIL = 1;
    public static final int AT_ANVIL = 2;
    /** Walking back from the anvil to the deck. */
    public static final int TO_DECK = 3;
    /** Walking to the wait spot. */
    public static final int TO_WAIT = 4;
    public static final int AT_WAIT = 5;
    /** Walking from the wait spot onto the anvil. */
    public static final int HOP = 6;
    /** Walking from the wait spot back home. */
    public static final int BACK = 7;

    /**
     * One conveyor golem: its phase, walk timer and carried item.
     */
    public static final class Carrier {
        public ItemStack hands = ItemStack.EMPTY;
        public int phase = HOME;
        /** Ticks left in the current walk. */
        public int timer = 0;

        // @formatter:off
        void go(int newPhase) { phase = newPhase; timer = switch (newPhase) {
            case TO_ANVIL, TO_DECK -> WALK;
            case TO_WAIT, BACK     -> TO_WAIT_TICKS;
            case HOP               -> HOP_TICKS;
            default                -> 0;
        }; }
        // @formatter:on

        /** Whether this golem is in motion (as opposed to standing still with an item, or idle). */
        public boolean walking() {
            return phase == TO_ANVIL || phase == TO_DECK || phase == TO_WAIT || phase == HOP || phase == BACK;
        }

        boolean onAnvil() {
            return phase == TO_ANVIL || phase == HOP || phase == AT_ANVIL;
        }

        void tickClient() {
            if (walking() && timer > 0) {
                timer--;
            }
        }

        CompoundTag save(HolderLookup.Provider registries) {
            var t = new CompoundTag();
            t.putInt("Phase", phase);
            t.putInt("Timer", timer);
            if (!hands.isEmpty()) {
                t.put("Hands", NbtBridge.saveItem(hands, registries));
            }
            return t;
        }

        void load(CompoundTag t, HolderLookup.Provider registries) {
            phase = t.getIntOr("Phase", HOME);
            timer = t.getIntOr("Timer", 0);
            hands = t.contains("Hands")
                    ? NbtBridge.loadItem(registries, t.getCompoundOrEmpty("Hands")).orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
        }
    }

    /** Carries items from the input deck to the anvil. */
    public final Carrier bringer = new Carrier();
    /** Carries finished items from the anvil to the output deck. */
    public final Carrier taker = new Carrier();

    public ManaSaturatorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MANA_SATURATOR.get(), pos, state);
    }

    // ── Input ────────────────────────────────────────────────────────────

    public ItemStack getHeldItem() {
        return heldItem;
    }

    public ItemStack inputDeck() {return inDeck;}
    public ItemStack outputDeck() {return outDeck;}

    /**
     * Snapshots both decks together, so automation transfers roll back as one;
     * a root commit marks the block changed.
     */
    private final SnapshotJournal<ItemStack[]> deckJournal = new SnapshotJournal<>() {
        @Override protected ItemStack[] createSnapshot() {
            // Copies are needed because insert and extract mutate the deck stacks in place.
            return new ItemStack[]{inDeck.copy(), outDeck.copy()};
        }

        @Override protected void revertToSnapshot(ItemStack[] snapshot) {
            inDeck = snapshot[0];
            outDeck = snapshot[1];
        }

        @Override protected void onRootCommit(ItemStack[] originalState) {
            changed();
        }
    };

    /**
     * Automation access to the deck pair: slot 0 accepts inputs into the input
     * deck while the structure is formed, slot 1 gives up the output deck.
     */
    private final ResourceHandler<ItemResource> automationResources = new ResourceHandler<>() {
        @Override
        public int size() { return 2; }

        @Override
        public ItemResource getResource(int index) {
            Objects.checkIndex(index, 2);
            return ItemResource.of(index == 0 ? inDeck : outDeck);
        }

        @Override
        public long getAmountAsLong(int index) {
            Objects.checkIndex(index, 2);
            return (index == 0 ? inDeck : outDeck).getCount();
        }

        @Override
        public long getCapacityAsLong(int index, ItemResource resource) {
            Objects.checkIndex(index, 2);
            if (index == 0) return DECK_MAX;
            // The output slot reports a capacity of up to 64, limited by the item's stack size.
            return resource.isEmpty() ? 64 : Math.min(64, resource.getMaxStackSize());
        }

        @Override
        public boolean isValid(int index, ItemResource resource) {
            Objects.checkIndex(index, 2);
            return index == 0 && !resource.isEmpty() && isInput(level, resource.toStack(1));
        }

        @Override
        public int insert(int index, ItemResource resource, int amount, TransactionContext tx) {
            Objects.checkIndex(index, 2);
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            // Inputs are refused while the structure is not formed.
            if (index != 0 || amount <= 0 || !formed()) return 0;
            ItemStack probe = resource.toStack(1);
            if (!isInput(level, probe)) return 0;
            int n = Math.min(roomInDeck(probe), amount);
            if (n <= 0) return 0;
            // The snapshot is taken before the first change in this transaction so an abort
            // restores both decks.
            deckJournal.updateSnapshots(tx);
            // An empty deck is replaced by a new stack rather than grown, since growing the empty
            // stack does nothing.
            if (inDeck.isEmpty()) inDeck = resource.toStack(n);
            else inDeck.grow(n);
            return n;
        }

        @Override
        public int extract(int index, ItemResource resource, int amount, TransactionContext tx) {
            Objects.checkIndex(index, 2);
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            if (index != 1 || amount <= 0 || outDeck.isEmpty() || !resource.matches(outDeck)) return 0;
            int n = Math.min(amount, outDeck.getCount());
            if (n <= 0) return 0;
            deckJournal.updateSnapshots(tx);
            outDeck.shrink(n);
            // Normalise to the shared empty stack.
            if (outDeck.isEmpty()) outDeck = ItemStack.EMPTY;
            return n;
        }
    };

    /** Hammer strikes needed to finish a manual forge. */
    public static final int MANUAL_HITS = 4;
    /** Minimum game ticks between two hammer strikes. */
    public static final int MANUAL_COOLDOWN = 6;

    public ResourceHandler<ItemResource> automationResources() {
        return automationResources;
    }

    private boolean formed() {
        BlockState state = getBlockState();
        return state.hasProperty(ManaSaturatorBlock.FORMED)
                && state.getValue(ManaSaturatorBlock.FORMED);
    }

    /** How many more items the input deck can take of this type (0 if a different type is preloaded). */
    public int roomInDeck(ItemStack stack) {
        // The deck holds at most DECK_MAX, or less for items that stack lower; at least 1.
        int cap = Math.min(DECK_MAX, Math.max(1, stack.getMaxStackSize()));
        if (inDeck.isEmpty()) return cap;
        // A different item or different components leave no room, so the deck holds one kind only.
        return ItemStack.isSameItemSameComponents(inDeck, stack) ? Math.max(0, cap - inDeck.getCount()) : 0;
    }

    /** Adds the stack to the input deck. */
    public void addToDeck(ItemStack stack) {
        if (inDeck.isEmpty()) inDeck = stack.copy();
        else inDeck.grow(stack.getCount());
        changed();
    }

    /**
     * Removes and returns the whole output deck, or the whole input deck when
     * the output deck is empty.
     */
    public ItemStack takeFromDecks() {
        ItemStack out;
        if (!outDeck.isEmpty()) {
            out = outDeck;
            outDeck = ItemStack.EMPTY;
        } else {
            out = inDeck;
            inDeck = ItemStack.EMPTY;
        }
        if (!out.isEmpty()) changed();
        return out;
    }

    public void setHeldItem(ItemStack stack) {
        heldItem = stack;
        // Replacing the anvil item always restarts the ritual.
        ritualProgress = 0;
        isCrafting = false;
        changed();
    }

    /**
     * Copies of everything this machine holds: both decks, the anvil item,
     * what the two golems carry, and the reagents fed into a rod ritual.
     */
    public List<ItemStack> allItems() {
        List<ItemStack> out = new ArrayList<>(8);
        addIfNonEmpty(out, inDeck);
        addIfNonEmpty(out, heldItem);
        addIfNonEmpty(out, outDeck);
        addIfNonEmpty(out, bringer.hands);
        addIfNonEmpty(out, taker.hands);
        // Reagents fed into a running rod ritual count as contents.
        if (rodStage != 0) {
            if (rodEyes > 0) {
                out.add(new ItemStack(Items.ENDER_EYE, rodEyes));
            }
            if (rodTears > 0) {
                out.add(new ItemStack(Items.GHAST_TEAR, rodTears));
            }
            if (rodNetherite > 0) {
                out.add(new ItemStack(Items.NETHERITE_INGOT, rodNetherite));
            }
        }
        return out;
    }

    private static void addIfNonEmpty(List<ItemStack> out, ItemStack stack) {
        if (!stack.isEmpty()) out.add(stack.copy());
    }

    /** Hand hammer strikes landed on the anvil item. */
    private int manualHits = 0;
    /** Game time of the last strike, for the strike cooldown. */
    private long lastStrike = -100L;

    /**
     * Rod ritual state: 0 when no ritual runs, otherwise the current hammer or
     * reagent stage. The reagent counters record what has been fed in so far.
     */
    private int rodStage = 0;
    private int rodEyes = 0;
    private int rodTears = 0;
    private int rodNetherite = 0;

    /** Outcome of one hammer strike on the manual-forging anvil. */
    public enum Strike {
        HIT,          // struck, still working the item
        DONE,         // finished — output ready to collect
        COOLDOWN,     // too soon since the last blow
        NO_SOURCE,    // the hammer cannot strike
        NOTHING,      // nothing forgeable on the anvil
        NEED_ICE,     // rod hammer phase needs the surrounding ice
        WAIT_REAGENT, // rod ritual is waiting for reagents
        ROD_PHASE_DONE, // one rod hammer phase completed — feed the next reagent
        ROD_DONE      // the rod is finished on this anvil
    }

    /** The hand-hammer output for an anvil input. */
    public static ItemStack manualOutputFor(@Nullable Level level, ItemStack input) {
        return SaturatorRecipes.manualOutputFor(level, input);
    }

    /** Whether the hammer anvil forges this item at all. */
    public static boolean isManualInput(@Nullable Level level, ItemStack stack) {
        return SaturatorRecipes.isManualInput(level, stack);
    }

    public int manualHits() {return manualHits;}

    public int rodStage() {return rodStage;}

    public int rodEyes() {return rodEyes;}

    public int rodTears() {return rodTears;}

    public int rodNetherite() {return rodNetherite;}

    /** Strikes landed across the whole rod ritual; raises the strike sound's pitch. */
    public int rodTotalHits() {
        return EndRodRitual.completedHitsBefore(rodStage)
                + (EndRodRitual.isHammerStage(rodStage) ? manualHits : 0);
    }

    /** The item resting on the hammer anvil, or {@link ItemStack#EMPTY} if none. */
    public ItemStack anvilItem() {
        return heldItem;
    }

    /** Clears the rod ritual state. */
    private void resetRodState() {
        rodStage = 0;
        rodEyes = 0;
        rodTears = 0;
        rodNetherite = 0;
    }

    /** Put a single item on the hammer anvil (replaces any previous one). */
    public void placeOnAnvil(ItemStack one) {
        // Only one item goes on the anvil; strikes and rod state restart.
        heldItem = one.copyWithCount(1);
        manualHits = 0;
        resetRodState();
        changed();
    }

    /** Take the item off the hammer anvil (returns it), or an empty stack if none. */
    public ItemStack takeFromAnvil() {
        ItemStack s = heldItem;
        heldItem = ItemStack.EMPTY;
        manualHits = 0;
        resetRodState();
        changed();
        return s;
    }

    /**
     * Starts the rod ritual: a single diamond block goes on the hammer anvil
     * and the first hammer stage begins.
     */
    public void startRodRitual(ItemStack diamondBlock) {
        heldItem = diamondBlock.copyWithCount(1);
        manualHits = 0;
        rodStage = 1;
        rodEyes = 0;
        rodTears = 0;
        rodNetherite = 0;
        changed();
    }

    /** Reagent kind for a rod reagent stack (1 eye, 2 tear, 3 netherite), or 0 if it is none. */
    private static int rodReagentKind(Item item) {
        if (item == Items.ENDER_EYE) {
            return 1;
        }
        if (item == Items.GHAST_TEAR) {
            return 2;
        }
        if (item == Items.NETHERITE_INGOT) {
            return 3;
        }
        return 0;
    }

    /** Ice tier of a surround block, or 0 if not ice. */
    private static int rodIceTier(Block block) {
        if (block == Blocks.BLUE_ICE) {
            return 3;
        }
        if (block == Blocks.PACKED_ICE) {
            return 2;
        }
        if (block == Blocks.ICE) {
            return 1;
        }
        return 0;
    }

    /** Melts ice one level: Blue → Packed → Ice → Water. */
    private static Block degradeRodIce(Block block) {
        if (block == Blocks.BLUE_ICE) {
            return Blocks.PACKED_ICE;
        }
        if (block == Blocks.PACKED_ICE) {
            return Blocks.ICE;
        }
        if (block == Blocks.ICE) {
            return Blocks.WATER;
        }
        return block;
    }

    /**
     * Feeds a reagent to the rod ritual if the current stage accepts it; the
     * taken amount leaves the stack unless in creative.
     */
    public EndRodRitual.ReagentStep tryInsertRodReagent(ItemStack stack, boolean creative) {
        EndRodRitual.ReagentStep step = EndRodRitual.insertReagent(
            rodStage, rodEyes, rodTears, rodNetherite, rodReagentKind(stack.getItem()), stack.getCount());
        if (!step.accepted()) {
            return step;
        }
        // In creative the stack keeps its items while the ritual still counts them.
        if (!creative) {
            stack.shrink(step.taken());
        }
        rodStage = step.newStage();
        rodEyes = step.newEyes();
        rodTears = step.newTears();
        rodNetherite = step.newNetherite();
        if (level instanceof ServerLevel sl) {
            double x = worldPosition.getX() + 0.5;
            double y = worldPosition.getY() + 1.05;
            double z = worldPosition.getZ() + 0.5;
            sl.playSound(null, worldPosition, SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.BLOCKS,
                    0.7F, EndRodRitual.isHammerStage(rodStage) ? 1.35F : 1.05F);
            sl.sendParticles(ParticleTypes.END_ROD, x, y, z, 8, 0.18, 0.08, 0.18, 0.03);
        }
        changed();
        return step;
    }

    /**
     * Cancels the rod ritual and returns the anvil item and every reagent fed
     * so far.
     */
    public List<ItemStack> cancelRodRitual() {
        List<ItemStack> refund = new ArrayList<>(4);
        if (!heldItem.isEmpty()) {
            refund.add(heldItem.copy());
        }
        // Reagent counts are refunded only while a ritual runs, since they are meaningless
        // otherwise.
        if (rodStage != 0) {
            if (rodEyes > 0) {
                refund.add(new ItemStack(Items.ENDER_EYE, rodEyes));
            }
            if (rodTears > 0) {
                refund.add(new ItemStack(Items.GHAST_TEAR, rodTears));
            }
            if (rodNetherite > 0) {
                refund.add(new ItemStack(Items.NETHERITE_INGOT, rodNetherite));
            }
        }
        heldItem = ItemStack.EMPTY;
        manualHits = 0;
        resetRodState();
        changed();
        return refund;
    }

    /**
     * Status line for the rod ritual: the hammer phase with its hits, target
     * and required ice, or the reagents still awaited.
     */
    public MutableComponent rodStatusPrompt() {
        // Stages 1, 3 and 5 are hammer phases; 2 waits for eyes, 4 for tears and netherite.
        return switch (rodStage) {
            case 1, 3, 5 -> {
                // Stages 1, 3 and 5 are shown as phases 1, 2 and 3.
                int phaseNum = rodStage == 1
                    ? 1 : (rodStage == 3 ? 2 : 3);
                yield Component.translatable("message.golem_logix.rod_ritual.phase_progress", phaseNum,
                    manualHits, EndRodRitual.hitsForStage(rodStage),
                    Component.translatable("message.golem_logix.rod_ritual.ice."
                        + EndRodRitual.requiredIceTier(rodStage)));
            }
            case 2 -> Component.translatable(
                "message.golem_logix.rod_ritual.wait_eyes", 2 - rodEyes);
            case 4 -> Component.translatable(
                "message.golem_logix.rod_ritual.wait_temper", 2 - rodTears, 1 - rodNetherite);
            default -> Component.empty();
        };
    }

    /**
     * Whether the four horizontal neighbours hold the ice the given stage requires.
     */
    public static boolean hasRequiredRodIce(Level level, BlockPos pos, int stage) {
        return EndRodRitual.hasSurroundingIce(stage,
            rodIceTier(level.getBlockState(pos.north()).getBlock()),
            rodIceTier(level.getBlockState(pos.south()).getBlock()),
            rodIceTier(level.getBlockState(pos.east()).getBlock()),
            rodIceTier(level.getBlockState(pos.west()).getBlock()));
    }

    /**
     * Melts each neighbouring ice block one level, with snowflake particles.
     */
    private static void degradeSurroundingIce(ServerLevel level, BlockPos pos) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(dir);
            Block cur = level.getBlockState(side).getBlock();
            Block next = degradeRodIce(cur);
            if (next != cur) {
                // Flag 3 updates neighbours and clients; ice melts one tier, and ice itself
                // becomes water.
                level.setBlock(side, next.defaultBlockState(), 3);
                level.sendParticles(ParticleTypes.SNOWFLAKE, side.getX() + 0.5, side.getY() + 0.7,
                    side.getZ() + 0.5, 12, 0.30, 0.25, 0.30, 0.02);
            }
        }
    }

    /**
     * Strikes the anvil item once with the hammer. A running rod ritual takes
     * the strike first; otherwise after {@link #MANUAL_HITS} strikes the item
     * turns into its manual output on the anvil. Server-side.
     */
    public Strike strike(ServerLevel level, BlockPos pos, Player player, ItemStack hammer) {
        if (rodStage != 0) {
            // Reagent stages block strikes until the reagents are fed.
            if (!EndRodRitual.isHammerStage(rodStage)) {
                return Strike.WAIT_REAGENT;
            }
            long now = level.getGameTime();
            // The cooldown is checked before the ice and the hammer, so a too-early strike
            // consumes nothing.
            if (now - lastStrike < MANUAL_COOLDOWN) {
                return Strike.COOLDOWN;
            }
            if (!hasRequiredRodIce(level, pos, rodStage)) {
                return Strike.NEED_ICE;
            }
            if (!ForgeHammerItem.canStrike(hammer)) {
                return Strike.NO_SOURCE;
            }
            // The hammer is spent and the cooldown starts only after every check has passed.
            ForgeHammerItem.spendStrike(hammer);
            lastStrike = now;
            player.causeFoodExhaustion(0.35F);

            EndRodRitual.StrikeStep step = EndRodRitual.stepStrike(rodStage, manualHits);
            rodStage = step.newStage();
            manualHits = step.newHits();

            double x = pos.getX() + 0.5;
            double y = pos.getY() + 0.97;
            double z = pos.getZ() + 0.5;
            level.playSound(null, pos, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS,
                0.45F, 1.0F + rodTotalHits() * 0.015F);
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.BLOCKS, 0.7F, 1.35F);
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, x, y, z, 4, 0.16, 0.04, 0.16, 0.10);
            level.sendParticles(ParticleTypes.SNOWFLAKE, x, y, z, 3, 0.18, 0.05, 0.18, 0.02);

            // On the final strike the ice melts once more and the diamond block becomes an end
            // rod; the ritual state is cleared so the rod is an ordinary anvil item.
            if (step.finished()) {
                degradeSurroundingIce(level, pos);
                heldItem = new ItemStack(Items.END_ROD);
                resetRodState();
                level.sendParticles(ParticleTypes.END_ROD, x, y + 0.15, z, 24, 0.25, 0.20, 0.25, 0.05);
                level.playSound(null, pos, ModSounds.ANVIL_CRUSH.get(), SoundSource.BLOCKS, 1.0F, 1.6F);
                changed();
                return Strike.ROD_DONE;
            }
            if (step.phaseCompleted()) {
                degradeSurroundingIce(level, pos);
                level.playSound(null, pos, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 0.7F, 1.25F);
                level.sendParticles(ParticleTypes.END_ROD, x, y, z, 10, 0.20, 0.08, 0.20, 0.03);
                changed();
                return Strike.ROD_PHASE_DONE;
            }
            changed();
            return Strike.HIT;
        }
        // Without a rod ritual only items with a manual recipe can be struck.
        if (!isManualInput(level, heldItem)) {
            return Strike.NOTHING;
        }
        long now = level.getGameTime();
        if (now - lastStrike < MANUAL_COOLDOWN) {
            return Strike.COOLDOWN;
        }
        if (!ForgeHammerItem.canStrike(hammer)) {
            return Strike.NO_SOURCE;
        }
        ForgeHammerItem.spendStrike(hammer);
        lastStrike = now;
        manualHits++;
        player.causeFoodExhaustion(0.3F);

        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.97;
        double z = pos.getZ() + 0.5;
        level.playSound(null, pos, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS,
            0.4F, 1.2F + manualHits * 0.06F);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.BLOCKS, 0.7F, 1.5F);
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, x, y, z, 3, 0.15, 0.03, 0.15, 0.10);
        level.sendParticles(ParticleTypes.CRIT, x, y, z, 2, 0.10, 0.02, 0.10, 0.15);

        // After MANUAL_HITS = 4 strikes the item is replaced by its manual output and the count
        // restarts.
        if (manualHits >= MANUAL_HITS) {
            heldItem = manualOutputFor(level, heldItem);
            manualHits = 0;
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y, z, 3, 0.15, 0.05, 0.15, 0.02);
            level.playSound(null, pos, ModSounds.ANVIL_CRUSH.get(), SoundSource.BLOCKS, 0.9F, 1.5F);
            changed();
            if (player instanceof ServerPlayer sp) {
                SecretKnowledge.plateMade(sp);
            }
            return Strike.DONE;
        }
        changed();
        return Strike.HIT;
    }

    /**
     * Marks the block entity dirty and sends a block update to clients.
     */
    private void changed() {
        setChanged();
        BlockEntities.sendUpdate(this);
    }

    // ── Crafting-ritual logic ──────────────────────────────────────────

    public float getProgressFraction() {
        return Math.min(1.0f, (float) ritualProgress / currentWork());
    }

    /** Ritual work the held item needs. */
    public int currentWork() {
        return ritualWork(level, heldItem);
    }

    /** Current work-per-tick: baseline plus the cooler bonus. */
    public int speed() {
        return BASE_SPEED + SPEED_PER_COOLER * coolers;
    }

    public int getCoolers() {return coolers;}

    public boolean hasRedstoneModule() {return redstoneModule;}

    public RedstoneMode redstoneMode() {return redstone.mode();}

    /**
     * Installs the redstone module if absent, or cycles its gating mode if present.
     * Returns true if a module was installed (false = mode cycled).
     */
    public boolean installOrCycleRedstone() {
        boolean installed = !redstoneModule;
        if (installed) {
            redstoneModule = true;
            // A freshly installed module starts in HIGH mode.
            redstone.setMode(RedstoneMode.HIGH); // default on insert
        } else {
            redstone.setMode(redstone.mode().next(true));
        }
        changed();
        return installed;
    }

    /** Whether the output deck is pushed into adjacent containers (vs. waiting for manual take-out). */
    public boolean autoOutput() {return autoOutput;}

    /** Toggle auto-output; returns the new state. */
    public boolean toggleAutoOutput() {
        autoOutput = !autoOutput;
        // Only marked dirty, not synced to clients.
        setChanged();
        return autoOutput;
    }

    /**
     * Removes the redstone module. Returns true if one was installed.
     */
    public boolean removeRedstoneModule() {
        if (!redstoneModule) {
            return false;
        }
        redstoneModule = false;
        changed();
        return true;
    }

    /**
     * Whether any of the 18 loaded structure cells receives a redstone signal.
     */
    private static boolean powered(Level level, BlockPos pos, Direction facing) {
        // The structure has 18 cells; unloaded ones are skipped rather than loaded.
        for (int i = 0; i < SaturatorStructure.CELLS; i++) {
            BlockPos p = SaturatorStructure.cellPos(pos, facing, i);
            if (level.isLoaded(p) && level.hasNeighborSignal(p)) {
                return true;
            }
        }
        return false;
    }

    public boolean isCrafting() {return isCrafting;}

    /** Stored source reserve, 0…BUFFER_MAX (saved). */
    public int getSource() {return source;}

    /** Reserve fill 0…1 — for the GUI bar. */
    public float getSourceFraction() {return Math.min(1.0f, source / (float) BUFFER_MAX);}

    /** The reserve in eighths (1…8), 0 when empty. */
    private int levelEighths() {return source <= 0 ? 0 : 1 + Math.min(7, source * 8 / (BUFFER_MAX + 1));}

    /**
     * The network at the structure's loaded port cells, preferring one with a
     * core; null when no port cell is loaded.
     */
    @Nullable
    public static GolemNetwork network(Level level, BlockPos controller, Direction facing) {
        GolemNetwork first = null;
        for (int port : SaturatorStructure.PORTS) {
            BlockPos portPos = SaturatorStructure.cellPos(controller, facing, port);
            if (level.isLoaded(portPos)) {
                GolemNetwork portNet = GolemNetwork.get(level, portPos);
                // A port with a core wins; otherwise the first loaded port's network is returned.
                if (portNet.hasCore()) {
                    return portNet;
                }
                if (first == null) {
                    first = portNet;
                }
            }
        }
        return first;
    }

    /**
     * Tops up the reserve: free when source isn't required, from an online
     * network core (halving the ask until it fits), otherwise drained from
     * sources around the structure.
     */
    private void refill(ServerLevel serverLevel, BlockPos pos, Direction facing) {
        if (source >= BUFFER_MAX) {
            return;
        }
        // Each refill asks for 150 per step scaled by coolers, capped at the free space. Example:
        // 2 coolers and 4800 stored give min(450, 200) = 200.
        int want = Math.min(PULL_STEP * (1 + coolers), BUFFER_MAX - source);
        int got = 0;
        GolemNetwork net = network(serverLevel, pos, facing);
        if (!SourceHelper.sourceRequired()) {
            got = want;
        } else if (net != null && net.hasCore() && net.isOnline()) {
            // Halve the ask until the core can pay it: 450, 225, 112, 56, 28, 14; asks below 10
            // are not tried, so a poor core gives nothing this step.
            for (int ask = want; ask >= 10 && got == 0; ask /= 2) {
                if (net.consumeSource(ask)) {
                    got = ask;
                }
            }
        } else {
            got = SourceHelper.drainAround(serverLevel, SaturatorStructure.cells(pos, facing), want);
        }
        if (got > 0) {
            source += got;
            setChanged();
        }
    }

    /** True when the 1/8 level crossed a step since the last sync. */
    private boolean levelChanged() {
        int lv = levelEighths();
        if (lv != syncedLevel) {
            syncedLevel = lv;
            return true;
        }
        return false;
    }

    /** Every structure cell is inside a loaded chunk. */
    private static boolean allCellsLoaded(Level level, BlockPos pos, Direction facing) {
        return BlockEntities.allLoaded(level, SaturatorStructure.CELLS, i -> SaturatorStructure.cellPos(pos, facing, i));
    }

    /** Try to assemble the structure. */
    private void tryForm(ServerLevel serverLevel, BlockPos pos, Direction facing) {
        if (SaturatorStructure.check(serverLevel, pos, facing).valid()) {
            SaturatorStructure.form(serverLevel, pos, facing);
        }
    }

    /**
     * Bringer: take one item from the input deck, walk it to the wait spot,
     * hop onto the anvil and place it there once the anvil is empty, then walk
     * home. Returns true whenever the phase changes.
     */
    private boolean stepBringer() {
        // @formatter:off
        return switch (bringer.phase) {
            case HOME -> {
                if (inDeck.isEmpty()) yield false;
                // Split takes one item from the deck; an emptied deck is normalised to the shared
                // empty stack.
                bringer.hands = inDeck.split(1);
                if (inDeck.isEmpty()) inDeck = ItemStack.EMPTY;
                bringer.go(TO_WAIT);
                yield true;
            }
            case TO_ANVIL, HOP -> {
                if (--bringer.timer > 0) yield false;
                bringer.go(AT_ANVIL);
                yield true;
            }
            case AT_ANVIL -> {
                // The bringer waits on the anvil until it is empty; its item replaces nothing.
                if (!heldItem.isEmpty()) yield false;
                heldItem = bringer.hands;
                bringer.hands = ItemStack.EMPTY;
                ritualProgress = 0;
                isCrafting = false;
                bringer.go(TO_DECK);
                yield true;
            }
            case TO_WAIT -> { if (--bringer.timer > 0) yield false; bringer.go(AT_WAIT); yield true; }
            case AT_WAIT -> {
                // Wait while the anvil is occupied, unless the taker is on it.
                if (!heldItem.isEmpty() && !taker.onAnvil()) yield false;
                bringer.go(HOP);
                yield true;
            }
            default -> { if (--bringer.timer > 0) yield false; bringer.go(HOME); yield true; }
        };
        // @formatter:on
    }

    /**
     * Taker: fetch a finished item from the anvil and drop it on the output
     * deck. It leaves home for a finished item ({@code !heldItem.isEmpty() &&
     * heldRecipe == null}) or a running ritual, and hops onto the anvil once the
     * item is finished or due within a hop's time.
     */
    private boolean stepTaker(@Nullable SaturatorRecipes.Info heldRecipe) {
        boolean heldIsInput = heldRecipe != null;
        // An item on the anvil without a ritual recipe counts as a finished result to fetch.
        boolean result = !heldItem.isEmpty() && !heldIsInput;
        // With no recipe the work falls back to MAX_PROGRESS.
        int work = heldRecipe != null ? heldRecipe.work() : MAX_PROGRESS;
        // @formatter:off
        return switch (taker.phase) {
            case HOME -> {
                if (!isCrafting && !result) yield false;
                taker.go(TO_WAIT);
                yield true;
            }
            case TO_ANVIL -> {
                if (--taker.timer > 0) yield false;
                taker.go(AT_ANVIL);
                yield true;
            }
            case AT_ANVIL -> {
                if (result) {
                    taker.hands = heldItem;
                    heldItem = ItemStack.EMPTY;
                    taker.go(TO_DECK);
                    yield true;
                }
                // With no ritual running and nothing to fetch, the taker leaves empty-handed
                // instead of standing on the anvil for ever.
                if (!isCrafting && (heldItem.isEmpty() || !heldIsInput)) {
                    taker.go(TO_DECK);
                    yield true;
                }
                yield false;
            }
            case TO_WAIT -> { if (--taker.timer > 0) yield false; taker.go(AT_WAIT); yield true; }
            case HOP -> {
                if (--taker.timer > 0) yield false;
                taker.go(AT_ANVIL);
                yield true;
            }
            case AT_WAIT -> {
                // Hop for a finished item, or one due within a hop's time, unless the
                // bringer is heading onto an empty anvil.
                boolean nearlyDone = isCrafting && work - ritualProgress <= HOP_TICKS * speed();
                // The hop is held back only while the bringer is heading onto or standing on an
                // empty anvil, so the two golems never both hop onto an anvil that holds nothing
                // to take.
                if ((result || nearlyDone) && (!bringer.onAnvil() || !heldItem.isEmpty())) {
                    taker.go(HOP);
                    yield true;
                }
                if (isCrafting || result) yield false;
                taker.go(BACK);
                yield true;
            }
            case BACK -> { if (--taker.timer > 0) yield false; taker.go(HOME); yield true; }
            // Reached only in TO_DECK: count the walk down, then go home empty, or drop the
            // carried stack on the output deck.
            default -> {
                // Unlike the other walking phases, the timer is checked before decrementing, so
                // this walk lasts one tick longer.
                if (taker.timer > 0) { taker.timer--; yield false; }
                if (taker.hands.isEmpty()) { taker.go(HOME); yield true; }
                // Only drop off while the deck can still take the whole stack.
                if (!outDeck.isEmpty() && (!ItemStack.isSameItemSameComponents(outDeck, taker.hands)
                        || outDeck.getCount() + taker.hands.getCount() > outDeck.getMaxStackSize())) {
                    yield false;
                }
                if (outDeck.isEmpty()) outDeck = taker.hands;
                else outDeck.grow(taker.hands.getCount());
                taker.hands = ItemStack.EMPTY;
                taker.go(HOME);
                yield true;
            }
        };
        // @formatter:on
    }

    /**
     * Block-entity ticker: server-side forming, structure checks and the
     * ritual; client-side lamp walker, carrier timers and particles.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, ManaSaturatorBlockEntity entity) {
        boolean formed = state.getValue(ManaSaturatorBlock.FORMED);
        if (level instanceof ServerLevel sl) {
            // Adding the position spreads the periodic checks of different machines over different
            // ticks.
            long t = level.getGameTime() + pos.asLong();
            Direction facing = state.getValue(ManaSaturatorBlock.FACING);

            if (!formed) {
                entity.tickUnformed(sl, pos, facing, t);
                return;
            }

            // The structure is rechecked every 40 ticks and only when all 18 cells are loaded, so
            // an unloaded chunk never disassembles it.
            if (t % 40 == 0 && allCellsLoaded(level, pos, facing)
                && !SaturatorStructure.check(level, pos, facing).valid()) {
                SaturatorStructure.disassemble(level, pos, facing, null);
                return;
            }

            entity.tickFormed(sl, pos, state, facing, t);
        } else if (formed) {
            SaturatorRecipes.Info recipe = SaturatorRecipes.resolve(level, entity.heldItem);
            entity.walkLamp(level, recipe);
            entity.clientTick(level, pos, recipe);
        }
    }

    private void tickUnformed(ServerLevel sl, BlockPos pos, Direction facing, long t) {
        // Forming is not attempted while a rod ritual runs on the unformed anvil.
        if (t % 20 == 0 && rodStage == 0) {
            tryForm(sl, pos, facing);
            if (sl.getBlockState(pos).getValue(ManaSaturatorBlock.FORMED)) {
                manualHits = 0; // manual strikes don't carry over into the formed machine
            }
        }
        // An unformed machine never keeps ritual progress.
        ritualProgress = 0;
        isCrafting = false;
    }

    private void tickFormed(ServerLevel sl, BlockPos pos, BlockState state, Direction facing, long t) {
        boolean dirty = false, needSync = false;
        if (t % 5 == 0) {
            refill(sl, pos, facing);
        }
        if (t % 20 == 0) {
            int n = SaturatorStructure.coolers(sl, pos, facing);
            if (n != coolers) {
                coolers = n;
                dirty = true;
                needSync = true;
            }
        }
        boolean powered = false;
        if (redstoneModule) {
            powered = powered(sl, pos, facing);
            redstone.observe(powered);
        }

        // A resync is forced only when the reserve crosses an eighth, not on every refill, so
        // small changes don't send updates.
        needSync |= levelChanged();

        ItemStack heldBefore = heldItem;
        SaturatorRecipes.Info recipe = SaturatorRecipes.resolve(sl, heldBefore);

        // The bringer and taker walk concurrently; the anvil holds at most one item.
        boolean changed = stepBringer();
        // Identity comparison: the held stack reference changes only when a golem moves an item,
        // and the recipe must then be resolved again so the taker and the ritual see the current
        // item.
        if (heldItem != heldBefore) {
            heldBefore = heldItem;
            recipe = SaturatorRecipes.resolve(sl, heldItem); // just placed
        }
        changed |= stepTaker(recipe);
        // The taker may have removed the item, so the ritual is resolved again to stop against the
        // empty anvil.
        if (heldItem != heldBefore) {
            recipe = SaturatorRecipes.resolve(sl, heldItem); // just taken
        }

        changed |= tickRitual(sl, pos, recipe, powered);
        changed |= tickAutoOutput(sl, pos, facing, t);

        if (changed) {
            dirty = true;
            needSync = true;
        }
        if (dirty) {setChanged();}
        if (needSync) {
            // Record the eighth actually sent so the next levelChanged compares against it.
            syncedLevel = levelEighths();
            sl.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        }
    }

    /**
     * Server ritual tick: starts the ritual when the reserve and redstone allow
     * (paying the recipe's source up front), advances it by the current speed,
     * and completes it.
     */
    private boolean tickRitual(ServerLevel sl, BlockPos pos, @Nullable SaturatorRecipes.Info recipe, boolean powered) {
        if (heldItem.isEmpty() || recipe == null) {
            if (ritualProgress != 0 || isCrafting) {
                ritualProgress = 0;
                isCrafting = false;
                return true;
            }
            return false;
        }
        boolean changed = false;
        int work = recipe.work();
        // The recipe's full source is paid when the ritual starts; a ritual once started is never
        // charged again or stopped by redstone.
        if (!isCrafting && source >= recipe.source() && redstone.allows(redstoneModule, powered, true)) {
            source -= recipe.source();
            isCrafting = true;
            ritualProgress = 0;
            changed = true;
        }
        if (!isCrafting) {
            return changed;
        }

        int before = ritualProgress;
        // Progress is capped at the recipe's work, so the completion check below fires exactly
        // once.
        ritualProgress = Math.min(work, ritualProgress + speed());
        // A hum every 200 progress.
        if (before / 200 != ritualProgress / 200) {
            sl.playSound(null, pos.getX(), pos.getY(), pos.getZ(), ModSounds.VACUUM_HUM.get(), SoundSource.BLOCKS, 0.6f, 1.2f);
        }
        // Five strike sounds with particles spread over the work.
        int hitsBefore = (before * 5 + (work / 4)) / work;
        int hitsNow = (ritualProgress * 5 + (work / 4)) / work;
        // No strike sound on the completing tick; completion plays its own crush sound.
        if (hitsNow != hitsBefore && ritualProgress < work) {
            sl.playSound(null, pos.getX(), pos.getY(), pos.getZ(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.BLOCKS, 0.5f, 1.3f);
            sl.sendParticles(ParticleTypes.ENCHANTED_HIT, pos.getX() + 0.5, pos.getY() - 0.05, pos.getZ() + 0.5, 2, 0.12, 0.03, 0.12, 0.08);
            sl.sendParticles(ParticleTypes.CRIT, pos.getX() + 0.5, pos.getY() - 0.05, pos.getZ() + 0.5, 2, 0.10, 0.02, 0.10, 0.12);
        }

        if (ritualProgress >= work) {
            completeRitual(sl, pos, recipe.output());
            changed = true;
        }
        return changed;
    }

    /** Consume one input; the output replaces it on the anvil, or drops if inputs remain. */
    private void completeRitual(ServerLevel sl, BlockPos pos, ItemStack recipeOutput) {
        // Only one input is consumed per ritual. If the anvil still holds more, the output is
        // dropped in the world and the remaining inputs stay for the next ritual.
        heldItem.shrink(1);
        if (!heldItem.isEmpty()) {
            Containers.dropItemStack(sl, pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5, recipeOutput.copy());
        } else {
            heldItem = recipeOutput.copy();
        }
        sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, pos.getX() + 0.5, pos.getY() - 0.05, pos.getZ() + 0.5, 6, 0.35, 0.05, 0.35, 0.03);
        sl.sendParticles(ParticleTypes.SNOWFLAKE, pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5, 6, 0.4, 0.1, 0.4, 0.02);
        sl.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5, 3, 0.3, 0.05, 0.3, 0.03);
        sl.playSound(null, pos.getX(), pos.getY(), pos.getZ(), ModSounds.ANVIL_CRUSH.get(), SoundSource.BLOCKS, 1.0f, 1.4f);
        ritualProgress = 0;
        isCrafting = false;
    }

    /** Push the output deck into containers around the structure; the remainder stays in {@code outDeck}. */
    private boolean tickAutoOutput(ServerLevel sl, BlockPos pos, Direction facing, long t) {
        if (!autoOutput || outDeck.isEmpty() || t % 10 != 0) {
            return false;
        }
        ItemStack rest = AutoOutput.push(sl, SaturatorStructure.cells(pos, facing), outDeck);
        if (rest.getCount() != outDeck.getCount()) {
            outDeck = rest;
            return true;
        }
        return false;
    }

    /**
     * Client: ticks the carrier walk timers, predicts ritual progress between
     * syncs, and shows crafting particles around the anvil.
     */
    private void clientTick(Level level, BlockPos pos, @Nullable SaturatorRecipes.Info recipe) {
        bringer.tickClient();
        taker.tickClient();
        int work = recipe != null ? recipe.work() : MAX_PROGRESS;
        // The client predicts progress between syncs at the same speed; the server's next update
        // overwrites it.
        if (isCrafting && ritualProgress < work) {
            ritualProgress = Math.min(work, ritualProgress + speed());
        }
        if (isCrafting && level.getGameTime() % 4 == 0) {
            RandomSource r = level.getRandom();
            double cx = pos.getX() + 0.5;
            double cy = pos.getY() - 0.1;
            double cz = pos.getZ() + 0.5;
            double side = r.nextBoolean() ? 0.42 : -0.42;
            double depth = (r.nextDouble() - 0.5) * 0.7;
            switch (r.nextInt(4)) {
                case 0 -> level.addParticle(ParticleTypes.SOUL_FIRE_FLAME, cx + side, cy, cz + depth, 0.0, 0.01, 0.0);
                case 1 -> level.addParticle(ParticleTypes.SNOWFLAKE, cx + side, cy + 0.5, cz + depth, 0.0, -0.02, 0.0);
                case 2 -> level.addParticle(ParticleTypes.ELECTRIC_SPARK, cx + side * 0.8, cy + 0.05, cz + depth, 0.0, 0.02, 0.0);
                default -> level.addParticle(ParticleTypes.END_ROD, cx + side, cy - 0.3, cz + depth, 0.0, 0.015, 0.0);
            }
        }
    }

    /**
     * The eight spots the lamp golem strolls between, as (x, z) pairs.
     */
    private static final float[] RING = {
        17.6F, 1.8F,
        24.0F, 1.8F,
        30.4F, 1.8F,
        30.4F, 8.0F,
        30.4F, 14.2F,
        24.0F, 14.2F,
        17.6F, 14.2F,
        17.6F, 8.0F,
    };

    /** Walks the lamp golem around {@link #RING} while idle. */
    public final LampWalker walker = new LampWalker(24.0F, 1.8F);

    /** Picks the next ring spot: usually forward, one time in four backward. */
    private final LampWalker.GoalPicker ringGoal = this::pickRingGoal;

    private void pickRingGoal(RandomSource random, float[] out) {
        // Step through the eight RING spots: index moves +1 three times in four, −1 one time in
        // four; floorMod over RING.length / 2 = 8 wraps −1 to 7 and 8 to 0.
        walker.ring = Math.floorMod(walker.ring + (random.nextInt(4) == 0 ? -1 : 1), RING.length / 2);
        out[0] = RING[walker.ring * 2];
        out[1] = RING[walker.ring * 2 + 1];
    }

    /** The lamp golem walks only while the lamp state is 0. */
    private void walkLamp(Level level, @Nullable SaturatorRecipes.Info recipe) {
        walker.tick(lampState(recipe) == 0, 24.0F, 1.8F, level.getRandom(), ringGoal);
    }

    /** The lamp state for the GUI: 0 = idle, 1 = crafting, 2 = waiting for source. */
    public int lampState() {
        return lampState(SaturatorRecipes.resolve(level, heldItem));
    }

    private int lampState(@Nullable SaturatorRecipes.Info recipe) {
        if (isCrafting) {
            return 1;
        }
        // Waiting for source means a recipe exists but the reserve is below its cost.
        return recipe != null && source < recipe.source() ? 2 : 0;
    }

    /**
     * Whether the stack can be crafted here — used to filter what enters the input deck.
     */
    public static boolean isInput(@Nullable Level level, ItemStack stack) {
        return SaturatorRecipes.isInput(level, stack);
    }

    /** The ritual output for an input. */
    public static ItemStack outputFor(@Nullable Level level, ItemStack input) {
        return SaturatorRecipes.outputFor(level, input);
    }

    /** The reserve this input needs. */
    public static int requiredSource(@Nullable Level level, ItemStack input) {
        return SaturatorRecipes.requiredSource(level, input);
    }

    /**
     * Ritual work this input needs.
     */
    public static int ritualWork(@Nullable Level level, ItemStack input) {
        return SaturatorRecipes.ritualWork(level, input);
    }

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        if (!heldItem.isEmpty()) {
            tag.put("HeldItem", NbtBridge.saveItem(heldItem, registries));
        }
        if (!inDeck.isEmpty()) {
            tag.put("InDeck", NbtBridge.saveItem(inDeck, registries));
        }
        if (!outDeck.isEmpty()) {
            tag.put("OutDeck", NbtBridge.saveItem(outDeck, registries));
        }
        tag.put("Bringer", bringer.save(registries));
        tag.put("Taker", taker.save(registries));
        tag.putInt("Progress", ritualProgress);
        tag.putInt("ManualHits", manualHits);
        tag.putInt("RodStage", rodStage);
        tag.putInt("RodEyes", rodEyes);
        tag.putInt("RodTears", rodTears);
        tag.putInt("RodNetherite", rodNetherite);
        tag.putInt("Source", source);
        tag.putBoolean("IsCrafting", isCrafting);
        tag.putInt("Coolers", coolers);
        tag.putBoolean("RedstoneModule", redstoneModule);
        tag.putBoolean("AutoOutput", autoOutput);
        redstone.save(tag);
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        heldItem = readOptionalItem(tag, "HeldItem", registries);
        inDeck = readOptionalItem(tag, "InDeck", registries);
        outDeck = readOptionalItem(tag, "OutDeck", registries);
        bringer.load(tag.getCompoundOrEmpty("Bringer"), registries);
        taker.load(tag.getCompoundOrEmpty("Taker"), registries);
        ritualProgress = tag.getIntOr("Progress", 0);
        manualHits = tag.getIntOr("ManualHits", 0);
        rodStage = tag.getIntOr("RodStage", 0);
        rodEyes = tag.getIntOr("RodEyes", 0);
        rodTears = tag.getIntOr("RodTears", 0);
        rodNetherite = tag.getIntOr("RodNetherite", 0);
        source = tag.getIntOr("Source", 0);
        // Sync baseline matches the loaded reserve, so loading alone forces no resync.
        syncedLevel = levelEighths();
        isCrafting = tag.getBooleanOr("IsCrafting", false);
        coolers = tag.getIntOr("Coolers", 0);
        redstoneModule = tag.getBooleanOr("RedstoneModule", false);
        autoOutput = tag.getBooleanOr("AutoOutput", true);
        redstone.load(tag);
    }

    private static ItemStack readOptionalItem(CompoundTag tag, String key, HolderLookup.Provider registries) {
        return tag.contains(key) ? NbtBridge.loadItem(registries, tag.getCompoundOrEmpty(key)).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveTag(tag, registries);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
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
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::loadTag);
    }

    public void clearContent() {
        inDeck = ItemStack.EMPTY;
        heldItem = ItemStack.EMPTY;
        outDeck = ItemStack.EMPTY;
        bringer.hands = ItemStack.EMPTY;
        taker.hands = ItemStack.EMPTY;
        resetRodState();
        // Clearing also removes the redstone module; the upgrade is not dropped from here.
        redstoneModule = false;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
        // Server side, the contents are cleared after the pre-remove handling.
        if (level != null && !level.isClientSide()) {
            clearContent();
        }
    }

}
