/*
 * Drives a server player through Play against three parts of the system: the golem interface, the
 * pattern encoder and the stock requester. The player opens menus, puts items into slots and sends
 * payloads, then the test ticks the world and reads block entities or the network's storage and
 * crafting CPUs. Each test builds its own network at its own x coordinate. The Source requirement
 * is turned off before each test and restored after it, so networks without Source still run.
 */
package com.dradavio.system;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.dradavio.blockentity.InterfaceBlockEntity;
import com.dradavio.blockentity.StockRequesterBlockEntity;
import com.dradavio.config.GolemConfig;
import com.dradavio.crafting.CraftingJob;
import com.dradavio.data.PatternData;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModDataComponents;
import com.dradavio.init.ModItems;
import com.dradavio.items.CopperPunchCardItem;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.menu.InterfaceMenu;
import com.dradavio.menu.PatternEncoderMenu;
import com.dradavio.menu.StockRequesterMenu;
import com.dradavio.network.FilterSlotPayload;
import com.dradavio.network.InterfaceAmountPayload;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Interface, pattern encoder and stock requester jobs as a player uses them (x 8000..8999). */
class StockJobsTest {
    /**
     * Every stack placed in the world or in a menu is made from this one with copy() or
     * copyWithCount, and the template itself is only used as a key.
     */
    private static final ItemStack IRON = new ItemStack(Items.IRON_INGOT);
    private ServerPlayer p;
    /**
     * Holds the value returned by Play.requireSource(false); leave() writes it back to the config.
     */
    private boolean requireSource;

    @BeforeEach
    void join() {
        p = Play.player();
        // The inventory is cleared so that items left over from another test can't take up slots.
        p.getInventory().clearContent();
        // These networks have no Source of their own, so Source is not required while they run.
        requireSource = Play.requireSource(false);
    }

    @AfterEach
    void leave() {
        // Any menu the test left open is closed before the inventory is cleared.
        p.closeContainer();
        p.getInventory().clearContent();
        GolemConfig.REQUIRE_SOURCE.set(requireSource);
    }

    @Test
    void interfaceKeepsItsAmountReturnsTheExcessAndPassesInsertsOn() {
        BlockPos bay = Play.coreAndBay(new BlockPos(8000, 64, 8000));
        BlockPos itf = bay.east();
        Play.place(ModBlocks.GOLEM_INTERFACE.get(), itf, Direction.UP);
        Play.network(bay).insertItem(IRON.copyWithCount(100), false);

        InterfaceMenu menu = Play.open(p, itf, InterfaceMenu.class);
        Play.putIn(p, 0, IRON.copy());   // the config ghost takes the cursor's item
        // Slot 0 is set to want 32. After 40 ticks the interface has pulled 32 of the 100 iron,
        // leaving 68 in the network.
        Play.send(p, new InterfaceAmountPayload(menu.containerId, 0, 32));
        Play.tick(40);
        InterfaceBlockEntity be = (InterfaceBlockEntity) p.level().getBlockEntity(itf);
        assertEquals(32, be.getStock().getItem(0).getCount());
        assertEquals(68, Play.network(bay).itemCountOf(ItemKey.of(IRON)));

        // Lowering the target to 10 makes the interface send the 22 above it back into the
        // network.
        Play.send(p, new InterfaceAmountPayload(menu.containerId, 0, 10));
        Play.tick(40);
        assertEquals(10, be.getStock().getItem(0).getCount());
        assertEquals(90, Play.network(bay).itemCountOf(ItemKey.of(IRON)), "22 returned");
        p.closeContainer();

        // a neighbour inserts through the interface's item capability: the inbox forwards it to the network
        ResourceHandler<ItemResource> cap = p.level().getCapability(Capabilities.Item.BLOCK, itf, Direction.EAST);
        try (Transaction tx = Transaction.openRoot()) {
            // The insert counts only once it is committed, before the try block closes the root
            // transaction.
            assertEquals(5, cap.insert(ItemResource.of(new ItemStack(Items.COBBLESTONE)), 5, tx));
            tx.commit();
        }
        // After 20 ticks all 5 cobblestone have moved from the inbox into the network.
        Play.tick(20);
        assertEquals(5, Play.network(bay).itemCountOf(ItemKey.of(new ItemStack(Items.COBBLESTONE))));
        assertTrue(be.getInbox().isEmpty());
    }

    @Test
    void aFluidGhostSlotKeepsItsMillibucketTargetWhenItsModeBitIsToggled() {
        BlockPos bay = Play.coreAndBay(new BlockPos(8100, 64, 8000));
        BlockPos itf = bay.east();
        Play.place(ModBlocks.GOLEM_INTERFACE.get(), itf, Direction.UP);
        InterfaceMenu menu = Play.open(p, itf, InterfaceMenu.class);
        // A water ghost stack of 1000 mB goes into slot 0, and the amount payload then raises its
        // target to 5000.
        Play.putIn(p, 0, FluidGhostItem.of(new FluidStack(Fluids.WATER, 1000)));
        Play.send(p, new InterfaceAmountPayload(menu.containerId, 0, 5000));
        // The mode toggle comes after the amount is set, so the test checks that the slot is still
        // a fluid slot and still wants 5000 mB.
        menu.clickMenuButton(p, InterfaceMenu.BUTTON_MODE);   // the popup's mode button for slot 0
        InterfaceBlockEntity be = (InterfaceBlockEntity) p.level().getBlockEntity(itf);
        assertTrue(be.isFluidSlot(0));
        assertEquals(5000, be.wantedFluid(0));
    }

    @Test
    void patternEncoderShowsTheCraftingResultAndWritesABlankCard() {
        BlockPos pos = new BlockPos(8100, 64, 8000);
        Play.place(ModBlocks.PATTERN_ENCODER.get(), pos, Direction.UP);
        PatternEncoderMenu menu = Play.open(p, pos, PatternEncoderMenu.class);
        // The encoder opens in crafting mode, so one oak log in grid slot 0 shows the 4-plank
        // crafting result in the first output slot.
        assertTrue(menu.isCraftingMode());

        Play.putIn(p, 0, new ItemStack(Items.OAK_LOG));
        ItemStack shown = menu.getSlot(PatternEncoderMenu.OUT_START).getItem();
        assertTrue(shown.is(Items.OAK_PLANKS) && shown.getCount() == 4, shown.toString());

        // The blank card is put straight into CARD_IN, which leaves nothing on the cursor.
        Play.putIn(p, PatternEncoderMenu.CARD_IN, new ItemStack(ModItems.COPPER_PUNCH_CARD.get()));
        assertTrue(menu.getCarried().isEmpty());
        // Encoding reports success, uses up the blank card and puts the written card in CARD_OUT.
        assertTrue(menu.clickMenuButton(p, PatternEncoderMenu.BUTTON_ENCODE));
        ItemStack card = menu.getSlot(PatternEncoderMenu.CARD_OUT).getItem();
        assertTrue(menu.getSlot(PatternEncoderMenu.CARD_IN).getItem().isEmpty(), "the blank card is used");
        // The PATTERN data component on the card holds the crafting flag, the log as its first
        // input and the 4 planks as its first output.
        PatternData pattern = card.get(ModDataComponents.PATTERN.get());
        assertNotNull(pattern, card.toString());
        assertTrue(pattern.crafting());
        assertTrue(pattern.inputs().get(0).is(Items.OAK_LOG));
        assertTrue(pattern.outputs().get(0).is(Items.OAK_PLANKS) && pattern.outputs().get(0).getCount() == 4);
    }

    @Test
    void stockRequesterOrdersTheShortfallAStackARequestAndFlagsAnItemWithoutPattern() {
        BlockPos requester = requesterWithPattern(new BlockPos(8200, 64, 8000));
        BlockPos bay = requester.west();
        StockRequesterMenu menu = Play.open(p, requester, StockRequesterMenu.class);
        Play.putIn(p, 0, IRON.copy());
        // The iron target of 200 against the 10 stored gives a shortfall of 190, yet the ordered
        // job asks for only 64, one stack.
        Play.send(p, new FilterSlotPayload(menu.containerId, 0, 200));
        Play.putIn(p, 1, new ItemStack(Items.GOLD_INGOT));
        // Nothing on the network makes gold, so the 5 gold wanted produces no job and sets the
        // no-pattern status instead.
        Play.send(p, new FilterSlotPayload(menu.containerId, 1, 5));
        Play.tick(20);

        // The order shows up as the job of the network's first CPU, 20 ticks after the filters are
        // set.
        CraftingJob job = Play.network(bay).cpus().get(0).getJob();
        assertNotNull(job, "a craft was ordered");
        assertEquals(Map.of(ItemKey.of(IRON), 64L), job.targets(), "190 short, one stack a request");
        // The job keeps the requester's dimension and position as its requester bus.
        assertEquals(GlobalPos.of(p.level().dimension(), requester), job.requesterBus());
        StockRequesterBlockEntity be = (StockRequesterBlockEntity) p.level().getBlockEntity(requester);
        assertEquals(StockRequesterBlockEntity.STATUS_CRAFTING, be.getSlotStatus(0));
        assertEquals(StockRequesterBlockEntity.STATUS_NO_PATTERN, be.getSlotStatus(1));
    }

    @Test
    void encoderKeepsTheBlankCardWhenTheGridHasNoRecipe() {
        BlockPos pos = new BlockPos(8300, 64, 8000);
        Play.place(ModBlocks.PATTERN_ENCODER.get(), pos, Direction.UP);
        PatternEncoderMenu menu = Play.open(p, pos, PatternEncoderMenu.class);
        Play.putIn(p, 0, new ItemStack(Items.COBBLESTONE));
        // Cobblestone alone matches no crafting recipe, so the output slot is empty.
        assertTrue(menu.getSlot(PatternEncoderMenu.OUT_START).getItem().isEmpty());
        Play.putIn(p, PatternEncoderMenu.CARD_IN, new ItemStack(ModItems.COPPER_PUNCH_CARD.get()));
        menu.clickMenuButton(p, PatternEncoderMenu.BUTTON_ENCODE);
        // Encoding with no recipe writes nothing: CARD_OUT stays empty and the card in CARD_IN
        // stays blank.
        assertTrue(menu.getSlot(PatternEncoderMenu.CARD_OUT).getItem().isEmpty());
        assertFalse(CopperPunchCardItem.hasPattern(menu.getSlot(PatternEncoderMenu.CARD_IN).getItem()));
    }

    /** Storage holding 10 iron and 64 cobblestone, a provider with a cobblestone -> iron processing card, a cryo
     *  calculator, and a stock requester east of the bay; returns the requester's position. */
    private BlockPos requesterWithPattern(BlockPos core) {
        BlockPos bay = Play.coreAndBay(core);
        Play.network(bay).insertItem(IRON.copyWithCount(10), false);
        Play.network(bay).insertItem(new ItemStack(Items.COBBLESTONE, 64), false);
        Play.place(ModBlocks.PATTERN_PROVIDER.get(), bay.west(), Direction.UP);
        // Using the provider opens its menu, so putIn puts the card in the provider's slot 0.
        Play.use(p, bay.west());
        // The written card carries a processing pattern (crafting flag false) that turns one
        // cobblestone into one iron ingot.
        Play.putIn(p, 0, CopperPunchCardItem.written(ModItems.COPPER_PUNCH_CARD.get(),
                new PatternData(false, List.of(new ItemStack(Items.COBBLESTONE)), List.of(IRON.copy()))));
        // The provider's menu is closed before the next blocks are placed.
        p.closeContainer();
        // The cryo calculator goes north of the bay and the requester east of it, and the
        // requester's position is returned.
        Play.place(ModBlocks.CRYO_CALCULATOR.get(), bay.north(), Direction.UP);
        Play.place(ModBlocks.STOCK_REQUESTER.get(), bay.east(), Direction.UP);
        return bay.east();
    }
}
