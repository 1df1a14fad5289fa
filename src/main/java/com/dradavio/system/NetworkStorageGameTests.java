/*
 * Game-test routines that check how NetworkStorage.ResourceSlotSeen decides whether a slot has
 * already been counted, using fluid tanks, item inventories, sided containers and wrapper views.
 * Each scenario opens a fresh tracker in try-with-resources, reads a slot amount, and adds it to a
 * running total only when markNew returns true, so the total shows which views the tracker treats
 * as the same slot. The private factories at the bottom build pass-through, read-counting,
 * reversed-order, capped-extract and unextractable sided views over shared backing storage.
 * Extraction checks run inside root transactions that are closed without commit, so handlers
 * return to their starting amounts. Each routine calls helper.succeed() once all of its assertions
 * have run.
 */
package com.dradavio.system;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Game tests for the network-storage resource dedup ({@link NetworkStorage.ResourceSlotSeen}):
 * independent storages must each be counted, while several handler views of one storage must be
 * counted only once.
 */
public final class NetworkStorageGameTests {

    /**
     * The private constructor blocks instantiation; the class only holds static game-test methods
     * and factories.
     */
    private NetworkStorageGameTests() {}

    /**
     * Fluid path:
     *
     * <ol>
     *   <li>Two distinct tanks (same index / fluid / amount / position) each contribute 1000 mB (2000).</li>
     *   <li>One tank marked twice counts once (1000).</li>
     *   <li>Two distinct wrappers over one backing tank count once (1000).</li>
     * </ol>
     * The tail extracts from both independent tanks in an uncommitted transaction and asserts the
     * counted amount matches the amount that can be extracted.
     */
    public static void auditSidedFluidTankDedup(GameTestHelper helper) {
        FluidResource water = FluidResource.of(Fluids.WATER);
        // All handlers in this test report the same position.
        GlobalPos sharedPos = GlobalPos.of(Level.OVERWORLD, new BlockPos(10, 64, 10));

        // Both tanks have one slot of 4000 mB capacity and identical contents, so handler identity
        // is the only difference between them. Equal position, index, resource and amount must not
        // make them collapse.
        FluidStacksResourceHandler tankNorth = new FluidStacksResourceHandler(1, 4000);
        FluidStacksResourceHandler tankSouth = new FluidStacksResourceHandler(1, 4000);
        tankNorth.set(0, water, 1000);
        tankSouth.set(0, water, 1000);

        // Independent north + south tanks -> both count.
        int totalIndependent = 0;
        // A new tracker per scenario, closed at the end of the try block, keeps marks from one
        // scenario out of the next.
        try (NetworkStorage.ResourceSlotSeen<FluidResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            int a = tankNorth.getAmountAsInt(0);
            // The `a > 0` test short-circuits, so empty slots never reach markNew. The total grows
            // only when markNew returns true, which it must do here for both distinct tanks: 1000
            // + 1000 = 2000.
            if (a > 0 && seen.markNew(sharedPos, tankNorth, 0, water, a)) {
                totalIndependent += a;
            }
            int b = tankSouth.getAmountAsInt(0);
            if (b > 0 && seen.markNew(sharedPos, tankSouth, 0, water, b)) {
                totalIndependent += b;
            }
        }
        helper.assertTrue(totalIndependent == 2000,
                "two independent sided tanks at index 0 must sum to 2000 mB, got " + totalIndependent);
        // Checks that counting through markNew left both tanks at their starting 1000 mB.
        helper.assertTrue(tankNorth.getAmountAsInt(0) == 1000 && tankSouth.getAmountAsInt(0) == 1000,
                "rollback must leave both independent tanks untouched at 1000 mB");

        // Same tank marked on both sides must collapse to 1000, not 2000.
        int totalSame = 0;
        try (NetworkStorage.ResourceSlotSeen<FluidResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            int a = tankNorth.getAmountAsInt(0);
            // This uses the longer markNew form with a null owner, physical slot 0 and a false
            // flag. The second identical call on tankNorth must return false, so only the first
            // 1000 mB is added.
            if (a > 0 && seen.markNew(sharedPos, tankNorth, 0, water, a, null, 0, false)) {
                totalSame += a;
            }
            int b = tankNorth.getAmountAsInt(0);
            if (b > 0 && seen.markNew(sharedPos, tankNorth, 0, water, b, null, 0, false)) {
                totalSame += b;
            }
        }
        helper.assertTrue(totalSame == 1000, "same handler on two faces must collapse to 1000 mB, got " + totalSame);

        // Distinct wrappers over one backing tank must collapse too.
        FluidStacksResourceHandler backing = new FluidStacksResourceHandler(1, 4000);
        backing.set(0, water, 1000);
        // wrapNorth and wrapSouth are separate handler objects that both delegate to `backing`.
        // The tracker must still treat them as one storage, so only the first 1000 mB read is
        // added.
        ResourceHandler<FluidResource> wrapNorth = wrap(backing);
        ResourceHandler<FluidResource> wrapSouth = wrap(backing);

        int totalAliased = 0;
        try (NetworkStorage.ResourceSlotSeen<FluidResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            int a = wrapNorth.getAmountAsInt(0);
            if (a > 0 && seen.markNew(sharedPos, wrapNorth, 0, water, a)) {
                totalAliased += a;
            }
            int b = wrapSouth.getAmountAsInt(0);
            if (b > 0 && seen.markNew(sharedPos, wrapSouth, 0, water, b)) {
                totalAliased += b;
            }
        }
        helper.assertTrue(totalAliased == 1000,
                "distinct wrappers over one backing tank must collapse to 1000 mB, got " + totalAliased);
        helper.assertTrue(backing.getAmountAsInt(0) == 1000,
                "rollback must leave aliased backing tank untouched at 1000 mB");

        // Invariant: counted fluid == extractable fluid. The transaction is never committed, so the
        // extraction is rolled back on close.
        int drained;
        // Extracts by resource with no slot index, asking each tank for 2000 mB. Each holds 1000,
        // so each returns 1000 and drained becomes 2000. The transaction closes without commit,
        // which undoes both extractions.
        try (Transaction tx = Transaction.openRoot()) {
            drained = tankNorth.extract(water, 2000, tx) + tankSouth.extract(water, 2000, tx);
        }
        // Ties the counted total to what extraction actually yields. A double count (4000) or a
        // missed tank (1000) would break this equality.
        helper.assertTrue(drained == 2000 && drained == totalIndependent,
                "counted fluid (" + totalIndependent + ") must match extractable fluid (" + drained + ")");

        // Reached only once every assertion above has been evaluated.
        helper.succeed();
    }

    /**
     * Item path plus insert-only fluid views:
     *
     * <ol>
     *   <li>Two independent item handlers each contribute 8 iron (16), matching what can be extracted.</li>
     *   <li>Two wrappers over one item handler count once (8).</li>
     *   <li>{@code insertOnly} views over one partial or one full tank count once (1000 mB); over two
     *       independent tanks they sum (2000 mB).</li>
     *   <li>A normal and an {@code insertOnly} view over one full tank count once in either order.</li>
     *   <li>A brewing stand read through its UP and DOWN faces counts its Nether Wart once (64).</li>
     *   <li>A container exposing distinct physical slots on NORTH and SOUTH counts both (128).</li>
     *   <li>4,096-slot inventories: same handler twice, two independent inventories, and a
     *       reversed-order alias.</li>
     *   <li>Aliased wrappers with capped extraction, and faces sharing one physical owner.</li>
     * </ol>
     */
    public static void auditSidedItemAndInsertOnlyFluidDedup(GameTestHelper helper) {
        // One item resource and one fluid resource are reused across all scenarios below. All
        // markNew calls share the same position, so only handler identity, slot and owner can tell
        // views apart.
        ItemResource iron = ItemResource.of(Items.IRON_INGOT);
        FluidResource water = FluidResource.of(Fluids.WATER);
        GlobalPos sharedPos = GlobalPos.of(Level.OVERWORLD, new BlockPos(20, 64, 20));

        // (1) Two independent inventories, 8 iron each at slot 0 -> counted 16.
        ItemStacksResourceHandler invNorth = new ItemStacksResourceHandler(1);
        // Like the fluid case, the two inventories differ only by object identity and each holds 8
        // iron in its single slot.
        ItemStacksResourceHandler invSouth = new ItemStacksResourceHandler(1);
        invNorth.set(0, iron, 8);
        invSouth.set(0, iron, 8);
        int totalItems = 0;
        try (NetworkStorage.ResourceSlotSeen<ItemResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            int a = invNorth.getAmountAsInt(0);
            // markNew must return true for both inventories, giving 8 + 8 = 16.
            if (a > 0 && seen.markNew(sharedPos, invNorth, 0, iron, a)) {
                totalItems += a;
            }
            int b = invSouth.getAmountAsInt(0);
            if (b > 0 && seen.markNew(sharedPos, invSouth, 0, iron, b)) {
                totalItems += b;
            }
        }
        helper.assertTrue(totalItems == 16, "two independent sided item handlers at slot 0 must sum to 16, got " + totalItems);
        helper.assertTrue(invNorth.getAmountAsInt(0) == 8 && invSouth.getAmountAsInt(0) == 8, "item dedup must leave both independent inventories untouched at 8");

        // Count == consume: drain both inventories in a transaction that is never committed, so the
        // drain is rolled back on close and the inventories return to 8/8.
        int extractedItems;
        try (Transaction tx = Transaction.openRoot()) {
            // Extracts by slot index 0 and asks for 16 from each. Each slot holds only 8, so each
            // call returns 8 and the sum is 16.
            extractedItems = invNorth.extract(0, iron, 16, tx) + invSouth.extract(0, iron, 16, tx);
        }
        helper.assertTrue(extractedItems == 16 && invNorth.getAmountAsInt(0) == 8 && invSouth.getAmountAsInt(0) == 8,
                "rolled-back Transaction extract across independent item handlers must yield 16 and restore 8/8, got " + extractedItems);

        // (2) Two distinct wrappers over one backing inventory -> counted 8, backing untouched.
        ItemStacksResourceHandler sharedInv = new ItemStacksResourceHandler(1);
        sharedInv.set(0, iron, 8);
        // Two distinct pass-through wrappers over sharedInv. The second markNew must return false
        // even though its handler reference differs from the first, so the total stays 8.
        ResourceHandler<ItemResource> itemWrapA = wrap(sharedInv);
        ResourceHandler<ItemResource> itemWrapB = wrap(sharedInv);
        int aliasedItems = 0;
        try (NetworkStorage.ResourceSlotSeen<ItemResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            int a = itemWrapA.getAmountAsInt(0);
            if (a > 0 && seen.markNew(sharedPos, itemWrapA, 0, iron, a)) {
                aliasedItems += a;
            }
            int b = itemWrapB.getAmountAsInt(0);
            if (b > 0 && seen.markNew(sharedPos, itemWrapB, 0, iron, b)) {
                aliasedItems += b;
            }
        }
        helper.assertTrue(aliasedItems == 8 && sharedInv.getAmountAsInt(0) == 8,
                "distinct wrappers over one item handler must collapse to 8 and stay untouched, got " + aliasedItems);

        // (3) Two insertOnly wrappers over one 1000/4000 mB tank -> counted 1000, not 2000.
        FluidStacksResourceHandler partialTank = new FluidStacksResourceHandler(1, 4000);
        partialTank.set(0, water, 1000);
        // Both views come from Transfers.insertOnly over one tank, and amounts are read through
        // those views. The tracker is expected to match them to the same storage.
        ResourceHandler<FluidResource> partialNorth = Transfers.insertOnly(partialTank);
        ResourceHandler<FluidResource> partialSouth = Transfers.insertOnly(partialTank);
        int partialTotal = 0;
        try (NetworkStorage.ResourceSlotSeen<FluidResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            int a = partialNorth.getAmountAsInt(0);
            if (a > 0 && seen.markNew(sharedPos, partialNorth, 0, water, a)) {
                partialTotal += a;
            }
            int b = partialSouth.getAmountAsInt(0);
            if (b > 0 && seen.markNew(sharedPos, partialSouth, 0, water, b)) {
                partialTotal += b;
            }
        }
        helper.assertTrue(partialTotal == 1000 && partialTank.getAmountAsInt(0) == 1000,
                "two insertOnly wrappers over one 1000/4000 mB tank must count 1000 mB and stay untouched, got " + partialTotal);

        // Two insertOnly wrappers over one full 1000/1000 mB tank -> counted 1000.
        FluidStacksResourceHandler fullTank = new FluidStacksResourceHandler(1, 1000);
        fullTank.set(0, water, 1000);
        ResourceHandler<FluidResource> fullNorth = Transfers.insertOnly(fullTank);
        ResourceHandler<FluidResource> fullSouth = Transfers.insertOnly(fullTank);
        int fullTotal = 0;
        try (NetworkStorage.ResourceSlotSeen<FluidResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            int a = fullNorth.getAmountAsInt(0);
            if (a > 0 && seen.markNew(sharedPos, fullNorth, 0, water, a)) {
                fullTotal += a;
            }
            int b = fullSouth.getAmountAsInt(0);
            if (b > 0 && seen.markNew(sharedPos, fullSouth, 0, water, b)) {
                fullTotal += b;
            }
        }
        helper.assertTrue(fullTotal == 1000 && fullTank.getAmountAsInt(0) == 1000,
                "two insertOnly wrappers over one full 1000/1000 mB tank must count 1000 mB and stay untouched, got " + fullTotal);

        // Two insertOnly wrappers over two independent 1000/4000 mB tanks -> counted 2000.
        FluidStacksResourceHandler indTankA = new FluidStacksResourceHandler(1, 4000);
        FluidStacksResourceHandler indTankB = new FluidStacksResourceHandler(1, 4000);
        indTankA.set(0, water, 1000);
        indTankB.set(0, water, 1000);
        // Each insertOnly view wraps its own tank, so both markNew calls must succeed: 1000 + 1000
        // = 2000.
        ResourceHandler<FluidResource> indInsertA = Transfers.insertOnly(indTankA);
        ResourceHandler<FluidResource> indInsertB = Transfers.insertOnly(indTankB);
        int indInsertTotal = 0;
        try (NetworkStorage.ResourceSlotSeen<FluidResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            int a = indInsertA.getAmountAsInt(0);
            if (a > 0 && seen.markNew(sharedPos, indInsertA, 0, water, a)) {
                indInsertTotal += a;
            }
            int b = indInsertB.getAmountAsInt(0);
            if (b > 0 && seen.markNew(sharedPos, indInsertB, 0, water, b)) {
                indInsertTotal += b;
            }
        }
        helper.assertTrue(indInsertTotal == 2000 && indTankA.getAmountAsInt(0) == 1000 && indTankB.getAmountAsInt(0) == 1000,
                "two independent insertOnly 1000/4000 mB tanks must sum to 2000 mB and stay untouched, got " + indInsertTotal);

        // A normal wrapper and an insertOnly wrapper over one full tank count once, in either order.
        ResourceHandler<FluidResource> fullNormal = wrap(fullTank);
        ResourceHandler<FluidResource> fullInsertOnly = Transfers.insertOnly(fullTank);
        int mixedNormalFirst = 0;
        try (NetworkStorage.ResourceSlotSeen<FluidResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            int a = fullNormal.getAmountAsInt(0);
            if (a > 0 && seen.markNew(sharedPos, fullNormal, 0, water, a)) {
                mixedNormalFirst += a;
            }
            int b = fullInsertOnly.getAmountAsInt(0);
            if (b > 0 && seen.markNew(sharedPos, fullInsertOnly, 0, water, b)) {
                mixedNormalFirst += b;
            }
        }
        // A second tracker marks the same two views in the opposite order. Deduplication must not
        // depend on which kind of view is seen first; both totals must equal 1000.
        int mixedInsertFirst = 0;
        try (NetworkStorage.ResourceSlotSeen<FluidResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            int a = fullInsertOnly.getAmountAsInt(0);
            if (a > 0 && seen.markNew(sharedPos, fullInsertOnly, 0, water, a)) {
                mixedInsertFirst += a;
            }
            int b = fullNormal.getAmountAsInt(0);
            if (b > 0 && seen.markNew(sharedPos, fullNormal, 0, water, b)) {
                mixedInsertFirst += b;
            }
        }
        helper.assertTrue(mixedNormalFirst == 1000 && mixedInsertFirst == 1000 && fullTank.getAmountAsInt(0) == 1000,
                "mixed normal + full insertOnly over one 1000/1000 mB tank must count 1000 mB in both orders, got "
                        + mixedNormalFirst + " / " + mixedInsertFirst);

        // Brewing Stand slot 3 holds 64 Nether Wart, read via the UP and DOWN faces -> collapse to 64.
        ItemResource wart = ItemResource.of(Items.NETHER_WART);
        // The block entity is built directly at BlockPos.ZERO from the default brewing-stand
        // state. setItem puts 64 Nether Wart into container slot 3.
        BrewingStandBlockEntity brew = new BrewingStandBlockEntity(BlockPos.ZERO, Blocks.BREWING_STAND.defaultBlockState());
        brew.setItem(3, new ItemStack(Items.NETHER_WART, 64));
        // Each WorldlyContainerWrapper exposes the slots the stand reports for that face, indexed
        // from 0. The same container slot can appear at different wrapper indices on UP and DOWN.
        WorldlyContainerWrapper brewUp = new WorldlyContainerWrapper(brew, Direction.UP);
        WorldlyContainerWrapper brewDown = new WorldlyContainerWrapper(brew, Direction.DOWN);
        // Each wrapper index maps to the physical container slot given by the face's slot array.
        int[] upSlots = brew.getSlotsForFace(Direction.UP);
        int[] downSlots = brew.getSlotsForFace(Direction.DOWN);
        int brewTotal = 0;
        try (NetworkStorage.ResourceSlotSeen<ItemResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            // Scans every index of the UP view and only counts slots whose resource equals wart.
            // Passing `brew` as the owner and upSlots[i] as the physical slot gives the tracker
            // the container slot behind each wrapper index.
            for (int i = 0; i < brewUp.size(); i++) {
                int amt = brewUp.getAmountAsInt(i);
                if (amt > 0 && brewUp.getResource(i).equals(wart) && seen.markNew(sharedPos, brewUp, i, wart, amt, brew, upSlots[i], false)) {
                    brewTotal += amt;
                }
            }
            // The DOWN pass uses the same tracker. Any index that resolves to a container slot
            // already marked from UP must return false, so the wart is counted once: 64, not 128.
            for (int i = 0; i < brewDown.size(); i++) {
                int amt = brewDown.getAmountAsInt(i);
                if (amt > 0 && brewDown.getResource(i).equals(wart) && seen.markNew(sharedPos, brewDown, i, wart, amt, brew, downSlots[i], false)) {
                    brewTotal += amt;
                }
            }
        }
        // Also checks that the container still holds 64 in slot 3, so counting did not move any
        // items.
        helper.assertTrue(brewTotal == 64 && brew.getItem(3).getCount() == 64,
                "Brewing Stand UP+DOWN with 64/64 Nether Wart must collapse to 64, got " + brewTotal);

        // Unextractable two-slot container: slot 0 visible via NORTH, slot 1 via SOUTH. The physical
        // slots differ, so both count (128).
        WorldlyContainer lockedSided = unextractableTwoSlotWorldly(
                new ItemStack(Items.IRON_INGOT, 64), new ItemStack(Items.IRON_INGOT, 64));
        // NORTH maps to container slot 0 and SOUTH to slot 1, so each view has a single index 0
        // that points at a different physical slot.
        WorldlyContainerWrapper lockedNorth = new WorldlyContainerWrapper(lockedSided, Direction.NORTH);
        WorldlyContainerWrapper lockedSouth = new WorldlyContainerWrapper(lockedSided, Direction.SOUTH);
        int[] northSlots = lockedSided.getSlotsForFace(Direction.NORTH);
        int[] southSlots = lockedSided.getSlotsForFace(Direction.SOUTH);
        int lockedTotal = 0;
        try (NetworkStorage.ResourceSlotSeen<ItemResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            int a = lockedNorth.getAmountAsInt(0);
            // northSlots[0] is 0 and southSlots[0] is 1. The owner is the same, but the physical
            // slots differ, so both markNew calls must succeed: 64 + 64 = 128. This holds even
            // though no item can be taken through either face.
            if (a > 0 && seen.markNew(sharedPos, lockedNorth, 0, iron, a, lockedSided, northSlots[0], false)) {
                lockedTotal += a;
            }
            int b = lockedSouth.getAmountAsInt(0);
            if (b > 0 && seen.markNew(sharedPos, lockedSouth, 0, iron, b, lockedSided, southSlots[0], false)) {
                lockedTotal += b;
            }
        }
        helper.assertTrue(lockedTotal == 128
                        && lockedSided.getItem(0).getCount() == 64 && lockedSided.getItem(1).getCount() == 64,
                "unextractable WorldlyContainer with distinct physical slots {0} and {1} at 64/64 must sum to 128, got " + lockedTotal);

        // Large inventories: largeDistinct holds a distinct custom-named iron stack (3) per slot, the
        // repeated ones hold 8 plain iron per slot.
        int largeSlots = 64 * 64;
        ItemStacksResourceHandler largeDistinct = new ItemStacksResourceHandler(largeSlots);
        ItemStacksResourceHandler largeRepeatedA = new ItemStacksResourceHandler(largeSlots);
        ItemStacksResourceHandler largeRepeatedB = new ItemStacksResourceHandler(largeSlots);
        for (int i = 0; i < largeSlots; i++) {
            // Each slot gets its own CUSTOM_NAME ("s0", "s1", …), so every slot of largeDistinct
            // holds a different item resource.
            ItemStack unique = new ItemStack(Items.IRON_INGOT);
            unique.set(DataComponents.CUSTOM_NAME, Component.literal("s" + i));
            largeDistinct.set(i, ItemResource.of(unique), 3);
            // The two repeated inventories hold the same plain iron resource in every slot, so
            // content alone cannot tell their slots apart.
            largeRepeatedA.set(i, iron, 8);
            largeRepeatedB.set(i, iron, 8);
        }

        // Same handler marked in two passes -> each slot counted once (4096 × 3 = 12288), and no amount
        // is read through the wrapper.
        int[] sameReads = new int[1];
        // sameReads counts amount reads through sameHandler. The loop reads resource and amount
        // directly from largeDistinct, so any counted read would have to happen inside markNew.
        ResourceHandler<ItemResource> sameHandler = wrap(largeDistinct, sameReads);
        long largeSameTotal = 0;
        try (NetworkStorage.ResourceSlotSeen<ItemResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            // Two full passes over the same handler. In the second pass every markNew call must
            // return false, leaving 4096 × 3 = 12288.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < largeSlots; i++) {
                    ItemResource r = largeDistinct.getResource(i);
                    int amt = largeDistinct.getAmountAsInt(i);
                    // Passes the wrapper as the handler with a null owner, physical slot i and a
                    // false flag.
                    if (amt > 0 && seen.markNew(sharedPos, sameHandler, i, r, amt, null, i, false)) {
                        largeSameTotal += amt;
                    }
                }
            }
        }
        // The long arithmetic matches the long total. A read count of 0 shows that marking did not
        // query amounts through the handler it was given.
        helper.assertTrue(largeSameTotal == (long) largeSlots * 3L && sameReads[0] == 0,
                "4,096-slot same-handler must count 12288 with 0 reads, got " + largeSameTotal + " / " + sameReads[0]);

        // Independent equal inventories both count (65536), and marking B does no reads on A.
        int[] indRepReadsA = new int[1];
        // Only wrapper A counts reads; B is a plain wrapper over a different inventory holding
        // identical contents.
        ResourceHandler<ItemResource> indRepWrapA = wrap(largeRepeatedA, indRepReadsA);
        ResourceHandler<ItemResource> indRepWrapB = wrap(largeRepeatedB);
        long indRepTotal = 0;
        try (NetworkStorage.ResourceSlotSeen<ItemResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            for (int i = 0; i < largeSlots; i++) {
                int amt = indRepWrapA.getAmountAsInt(i);
                // Every slot of A is new to the tracker, so all 4096 × 8 = 32768 are added in this
                // pass.
                if (amt > 0 && seen.markNew(sharedPos, indRepWrapA, i, iron, amt)) {
                    indRepTotal += amt;
                }
            }
            // Snapshots A's read counter after pass A, so only reads that happen during pass B are
            // compared.
            int readsAfterA = indRepReadsA[0];
            for (int i = 0; i < largeSlots; i++) {
                int amt = indRepWrapB.getAmountAsInt(i);
                // B's slots carry the same resource and amount as A's at the same index. They must
                // still be accepted as new because B wraps a separate inventory.
                if (amt > 0 && seen.markNew(sharedPos, indRepWrapB, i, iron, amt)) {
                    indRepTotal += amt;
                }
            }
            // Marking B's slots must not cause any amount read through A's wrapper.
            helper.assertTrue(indRepReadsA[0] == readsAfterA,
                    "independent 4,096-slot identical-item pass B must do 0 reads on handler A, did " + (indRepReadsA[0] - readsAfterA));
        }
        // 4096 × 8 × 2 = 65536. The last slot of each inventory is spot-checked to still hold 8.
        helper.assertTrue(indRepTotal == (long) largeSlots * 8L * 2L && largeRepeatedA.getAmountAsInt(largeSlots - 1) == 8 && largeRepeatedB.getAmountAsInt(largeSlots - 1) == 8,
                "two independent 4,096-slot iron inventories must sum to 65536 and stay untouched, got " + indRepTotal);

        // A forward and a reversed-order wrapper over one inventory count it once (32768), and marking
        // the reversed wrapper does no reads on the forward one.
        int[] revReadsA = new int[1];
        // Both wrappers sit over largeRepeatedA, which counting left at 8 per slot. Index i of
        // revWrapB maps to backing slot 4095 − i, so matching by wrapper index alone would not
        // line the two views up.
        ResourceHandler<ItemResource> revWrapA = wrap(largeRepeatedA, revReadsA);
        ResourceHandler<ItemResource> revWrapB = reversedWrap(largeRepeatedA);
        long revTotal = 0;
        try (NetworkStorage.ResourceSlotSeen<ItemResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            for (int i = 0; i < largeSlots; i++) {
                int amt = revWrapA.getAmountAsInt(i);
                // Pass A marks all 4096 slots through the forward wrapper and adds 32768.
                if (amt > 0 && seen.markNew(sharedPos, revWrapA, i, iron, amt)) {
                    revTotal += amt;
                }
            }
            int readsAfterA = revReadsA[0];
            for (int i = 0; i < largeSlots; i++) {
                int amt = revWrapB.getAmountAsInt(i);
                // Every index of the reversed view resolves to a backing slot already marked in
                // pass A, so markNew must return false on each. For example, reversed index 0 is
                // backing slot 4095.
                if (amt > 0 && seen.markNew(sharedPos, revWrapB, i, iron, amt)) {
                    revTotal += amt;
                }
            }
            // Recognising the reversed alias must not read amounts back through the forward
            // wrapper.
            helper.assertTrue(revReadsA[0] == readsAfterA,
                    "reversed-order aliased 4,096-slot pass B must do 0 reads on handler A, did " + (revReadsA[0] - readsAfterA));
        }
        // Only one copy is counted: 4096 × 8 = 32768. The first and last backing slots are checked
        // to still hold 8.
        helper.assertTrue(revTotal == (long) largeSlots * 8L && largeRepeatedA.getAmountAsInt(0) == 8 && largeRepeatedA.getAmountAsInt(largeSlots - 1) == 8,
                "reversed-order aliased 4,096-slot wrappers must count 32768 and stay untouched, got " + revTotal);

        // Aliased wrappers that extract at most 1 per call over one 8-iron slot still collapse to 8.
        ItemStacksResourceHandler cappedBacking = new ItemStacksResourceHandler(1);
        cappedBacking.set(0, iron, 8);
        // Each wrapper passes at most 1 item to the delegate per extract call, while reads pass
        // straight through.
        ResourceHandler<ItemResource> cappedA = cappedExtractWrap(cappedBacking, 1);
        ResourceHandler<ItemResource> cappedB = cappedExtractWrap(cappedBacking, 1);
        int cappedTotal = 0;
        try (NetworkStorage.ResourceSlotSeen<ItemResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            int a = cappedA.getAmountAsInt(0);
            // Amounts read through the capped view are the full 8, so the first mark adds 8 and
            // the alias must add nothing.
            if (a > 0 && seen.markNew(sharedPos, cappedA, 0, iron, a)) {
                cappedTotal += a;
            }
            int b = cappedB.getAmountAsInt(0);
            if (b > 0 && seen.markNew(sharedPos, cappedB, 0, iron, b)) {
                cappedTotal += b;
            }
        }
        helper.assertTrue(cappedTotal == 8 && cappedBacking.getAmountAsInt(0) == 8,
                "capped-extract aliased wrappers must collapse to 8 and restore 8, got " + cappedTotal);

        // Two faces of one physical owner expose disjoint slots 0 and 1 (4 iron each) and both count;
        // a third plain wrapper over the same inventory adds nothing -> 8 in total.
        ItemStacksResourceHandler physBacking = new ItemStacksResourceHandler(2);
        physBacking.set(0, iron, 4);
        physBacking.set(1, iron, 4);
        // A bare Object serves as the shared physical owner; only its identity matters.
        Object physOwner = new Object();
        ResourceHandler<ItemResource> physFaceA = wrap(physBacking);
        ResourceHandler<ItemResource> physFaceB = wrap(physBacking);
        ResourceHandler<ItemResource> nonWorldlyWrap = wrap(physBacking);
        int physTotal = 0;
        try (NetworkStorage.ResourceSlotSeen<ItemResource> seen = new NetworkStorage.ResourceSlotSeen<>()) {
            int a = physFaceA.getAmountAsInt(0);
            // Face A marks slot 0 with physOwner, physical slot 0 and the flag set to true. This
            // differs from the false flag used elsewhere.
            if (a > 0 && seen.markNew(sharedPos, physFaceA, 0, iron, a, physOwner, 0, true)) {
                physTotal += a;
            }
            int b = physFaceB.getAmountAsInt(1);
            // Face B marks slot 1 with physical slot 1 of the same owner. The physical slot
            // differs from face A's, so its 4 iron must also be counted.
            if (b > 0 && seen.markNew(sharedPos, physFaceB, 1, iron, b, physOwner, 1, true)) {
                physTotal += b;
            }
            // A third plain wrapper over physBacking is marked without owner information. Both of
            // its slots were already counted through the faces, so it must add nothing; the total
            // stays 4 + 4 = 8.
            for (int i = 0; i < 2; i++) {
                int amt = nonWorldlyWrap.getAmountAsInt(i);
                if (amt > 0 && seen.markNew(sharedPos, nonWorldlyWrap, i, iron, amt)) {
                    physTotal += amt;
                }
            }
        }
        helper.assertTrue(physTotal == 8 && physBacking.getAmountAsInt(0) == 4 && physBacking.getAmountAsInt(1) == 4,
                "same-physicalOwner faces + 3rd non-worldly alias must count 8 and stay untouched, got " + physTotal);

        helper.succeed();
    }

    /**
     * Custom {@link WorldlyContainer} exposing slot 0 via NORTH and slot 1 via SOUTH and no slots on
     * other faces. Nothing can be placed or taken through any face.
     */
    private static WorldlyContainer unextractableTwoSlotWorldly(ItemStack slot0, ItemStack slot1) {
        // The anonymous container closes over this array, and setItem, removeItemNoUpdate and
        // clearContent change its elements. The passed stacks are stored as given.
        ItemStack[] stacks = {slot0, slot1};
        // These arrays are created once and returned on every getSlotsForFace call for the
        // matching face.
        int[] north = {0};
        int[] south = {1};
        int[] none = {};
        return new WorldlyContainer() {
            @Override
            public int[] getSlotsForFace(Direction side) {
                // Any face other than NORTH or SOUTH gets the empty array, so wrappers on those
                // faces expose no slots.
                return side == Direction.NORTH ? north : side == Direction.SOUTH ? south : none;
            }

            @Override
            public boolean canPlaceItemThroughFace(int index, ItemStack stack, @Nullable Direction direction) {
                // Insertion is refused for every slot and face, so views built on this container
                // cannot add items.
                return false;
            }

            @Override
            public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction direction) {
                // Extraction is refused for every slot and face as well, but amounts stay readable
                // through the face views, which is what the counting test relies on.
                return false;
            }

            @Override
            public int getContainerSize() {
                return stacks.length;
            }

            @Override
            public boolean isEmpty() {
                // Empty only when both of its two fixed slots hold empty stacks.
                return stacks[0].isEmpty() && stacks[1].isEmpty();
            }

            @Override
            public ItemStack getItem(int index) {
                return stacks[index];
            }

            @Override
            public ItemStack removeItem(int index, int count) {
                // ItemStack.split shrinks the stored stack in place and returns a new stack
                // holding the removed count.
                return stacks[index].split(count);
            }

            @Override
            public ItemStack removeItemNoUpdate(int index) {
                // Returns the old stack object itself and leaves an empty stack in the slot.
                ItemStack prev = stacks[index];
                stacks[index] = ItemStack.EMPTY;
                return prev;
            }

            @Override
            public void setItem(int index, ItemStack stack) {
                stacks[index] = stack;
            }

            // Nothing listens for changes in this test container, so the notification is a no-op.
            @Override
            public void setChanged() {}

            @Override
            public boolean stillValid(Player player) {
                // Any player is accepted; no distance or world check applies.
                return true;
            }

            @Override
            public void clearContent() {
                // Resets both slots to the shared empty stack.
                stacks[0] = ItemStack.EMPTY;
                stacks[1] = ItemStack.EMPTY;
            }
        };
    }

    /** A plain pass-through wrapper around {@code delegate}. */
    private static <R extends Resource> ResourceHandler<R> wrap(ResourceHandler<R> delegate) {
        // A null counter means getAmountAsLong does not count reads.
        return wrap(delegate, null);
    }

    /**
     * A plain pass-through wrapper around {@code delegate}. If {@code amountReads} is given, every
     * amount read through the wrapper increments its first element.
     */
    private static <R extends Resource> ResourceHandler<R> wrap(ResourceHandler<R> delegate, @Nullable int[] amountReads) {
        // Every operation forwards unchanged to the delegate with the same index, so the wrapper
        // differs from its delegate only in object identity.
        return new ResourceHandler<>() {
            @Override public int size() {
                return delegate.size();
            }
            @Override public R getResource(int index) {
                return delegate.getResource(index);
            }
            @Override public long getAmountAsLong(int index) {
                // The counter is optional. Only getAmountAsLong is counted; resource, capacity and
                // transfer calls are not.
                if (amountReads != null) {
                    amountReads[0]++;
                }
                return delegate.getAmountAsLong(index);
            }
            @Override public long getCapacityAsLong(int index, R resource) {
                return delegate.getCapacityAsLong(index, resource);
            }
            @Override public boolean isValid(int index, R resource) {
                return delegate.isValid(index, resource);
            }
            @Override public int insert(int index, R resource, int amount, TransactionContext tx) {
                return delegate.insert(index, resource, amount, tx);
            }
            @Override public int extract(int index, R resource, int amount, TransactionContext tx) {
                return delegate.extract(index, resource, amount, tx);
            }
        };
    }

    /** A pass-through wrapper exposing the delegate's slots in reverse order. */
    private static <R extends Resource> ResourceHandler<R> reversedWrap(ResourceHandler<R> delegate) {
        return new ResourceHandler<>() {
            // Maps index to size − 1 − index using the delegate's current size. For 4096 slots, 0
            // maps to 4095 and 4095 maps to 0.
            private int map(int index) {
                return delegate.size() - 1 - index;
            }
            // Slot count is the delegate's, so every valid index of this view maps to a valid
            // delegate slot.
            @Override public int size() {
                return delegate.size();
            }
            @Override public R getResource(int index) {
                return delegate.getResource(map(index));
            }
            @Override public long getAmountAsLong(int index) {
                return delegate.getAmountAsLong(map(index));
            }
            @Override public long getCapacityAsLong(int index, R resource) {
                return delegate.getCapacityAsLong(map(index), resource);
            }
            @Override public boolean isValid(int index, R resource) {
                return delegate.isValid(map(index), resource);
            }
            @Override public int insert(int index, R resource, int amount, TransactionContext tx) {
                // Transfers go to the mirrored slot, so inserting at reversed index 0 writes to
                // the delegate's last slot.
                return delegate.insert(map(index), resource, amount, tx);
            }
            @Override public int extract(int index, R resource, int amount, TransactionContext tx) {
                return delegate.extract(map(index), resource, amount, tx);
            }
        };
    }

    /** A pass-through wrapper that extracts at most {@code maxPerCall} per call. */
    private static <R extends Resource> ResourceHandler<R> cappedExtractWrap(ResourceHandler<R> delegate, int maxPerCall) {
        return new ResourceHandler<>() {
            @Override public int size() {
                return delegate.size();
            }
            @Override public R getResource(int index) {
                return delegate.getResource(index);
            }
            @Override public long getAmountAsLong(int index) {
                return delegate.getAmountAsLong(index);
            }
            @Override public long getCapacityAsLong(int index, R resource) {
                return delegate.getCapacityAsLong(index, resource);
            }
            @Override public boolean isValid(int index, R resource) {
                return delegate.isValid(index, resource);
            }
            @Override public int insert(int index, R resource, int amount, TransactionContext tx) {
                return delegate.insert(index, resource, amount, tx);
            }
            @Override public int extract(int index, R resource, int amount, TransactionContext tx) {
                // The requested amount is clamped before delegating. With maxPerCall 1, a request
                // for 8 reaches the delegate as 1, and at most 1 is returned.
                return delegate.extract(index, resource, Math.min(amount, maxPerCall), tx);
            }
        };
    }
}
