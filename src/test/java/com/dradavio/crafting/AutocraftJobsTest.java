/*
 * Drives the mod's autocrafting the way a player would, through menus, packets and server ticks.
 * Each test builds its own network at its own x offset with storage() and loads pattern cards into
 * providers or a card catalog through their menus. It then puts logs into the terminal, sends
 * CraftRequestPayloads from the client, and reads back the plan that the client's terminal
 * received. Ticks advance the server between steps, so each assertion sees the state after the
 * ticks before it. join() connects the player and starts the client, and leave() sends the player
 * back to the position join() returned.
 */
package com.dradavio.crafting;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.dradavio.blockentity.CardCatalogBlockEntity;
import com.dradavio.blockentity.CryoCalculatorBlockEntity;
import com.dradavio.blockentity.CryoMainframeBlockEntity;
import com.dradavio.blockentity.RecipeMonitorBlockEntity;
import com.dradavio.blocks.CardCatalogBlock;
import com.dradavio.blocks.CryoMainframeBlock;
import com.dradavio.client.CraftDoneToast;
import com.dradavio.data.PatternData;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.items.CopperPunchCardItem;
import com.dradavio.menu.CalculatorMenu;
import com.dradavio.menu.CardCatalogMenu;
import com.dradavio.menu.PatternProviderMenu;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.network.CraftPlanPayload;
import com.dradavio.network.CraftRequestPayload;
import com.dradavio.system.CatalogStructure;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.ItemKey;
import com.dradavio.system.MainframeStructure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Autocrafting as a player orders it from a terminal on the launcher's server (x 9000..9999). */
class AutocraftJobsTest {
    /**
     * Shared templates. Card contents and shift-clicked stacks use copies or new stacks, while
     * ItemKey.of and the count helpers only read these.
     */
    private static final ItemStack LOG = new ItemStack(Items.OAK_LOG);
    private static final ItemStack PLANKS = new ItemStack(Items.OAK_PLANKS);
    private Minecraft mc;
    private ServerPlayer sp;
    /**
     * The position Play.join returned, handed back to Play.leave after each test.
     */
    private Vec3 home;

    @BeforeEach
    void join() {
        home = Play.join();
        mc = StandInLauncher.startClient();
        sp = Play.player();
    }

    @AfterEach
    void leave() {
        Play.leave(home);
    }

    @Test
    void orderFromTheTerminalPreviewsStartsCraftsAndNotifies() {
        // core, its creative jar for Source, the terminal and the bay under it; provider and calculator beside the bay
        BlockPos core = new BlockPos(9000, 64, 9000), terminal = core.below(), bay = core.below(2);
        // Core, Source jar, terminal and a drive bay holding a 1k disk, all stacked at this x
        // offset.
        storage(core);
        place(ModBlocks.PATTERN_PROVIDER.get(), bay.east());
        place(ModBlocks.CRYO_CALCULATOR.get(), bay.west());
        // The provider east of the bay gets the crafting card that turns one log into planks.
        loadProvider(bay.east(), logToPlanksCard());
        Play.tick(20);   // the core looks for its Source once a second

        TerminalMenu menu = openTerminal(terminal);
        // The two logs go into the disk behind the terminal, which is why count() finds them
        // through the network at core.
        Play.shiftClickIn(menu, new ItemStack(Items.OAK_LOG, 2));
        assertEquals(2, count(core, LOG));

        // the craft popup: a preview, then the start, as CraftRequestScreen sends them
        ClientPacketDistributor.sendToServer(new CraftRequestPayload(menu.containerId, PLANKS, 8, true, 1));
        CraftPlanPayload preview = shownPlan();
        assertEquals(CraftPlanPayload.Status.OK, preview.status());
        // The card yields 4 planks per log, so 8 planks need 8 / 4 = 2 executions, one for each
        // stored log.
        assertEquals(2, preview.executions());
        assertEquals(2, count(core, LOG), "a preview takes nothing");

        // The count is taken before the start, so the last assertion needs exactly one new
        // CraftDoneToast whatever toasts were already showing.
        int toasts = craftDoneToasts();
        ClientPacketDistributor.sendToServer(new CraftRequestPayload(menu.containerId, PLANKS, 8, false, 2));
        assertEquals(CraftPlanPayload.Status.STARTED, shownPlan().status());
        // The calculator west of the bay is the network's only CPU here, so it must hold the job
        // right after STARTED.
        CryoCalculatorBlockEntity cpu = (CryoCalculatorBlockEntity) sp.level().getBlockEntity(bay.west());
        assertNotNull(cpu.getJob(), "the idle calculator took the job");
        // Forty ticks cover both executions. The job is then cleared, and the 2 logs have become 8
        // planks in storage.
        Play.tick(40);
        assertNull(cpu.getJob());
        assertEquals(8, count(core, PLANKS));
        assertEquals(0, count(core, LOG));
        assertEquals(toasts + 1, craftDoneToasts(), "CraftDonePayload reached the client");
    }

    @Test
    void calculatorWorkersBlockedLampCancelRefundAndMainframeCores() {
        BlockPos core = new BlockPos(9100, 64, 9000), terminal = core.below(), bay = core.below(2);
        // The calculator sits west of the bay with coprocessors west of it and below it, the
        // provider sits under the bay, and the monitor sits beside the terminal.
        BlockPos calculator = bay.west(), provider = bay.below(), monitor = terminal.west();
        storage(core);
        place(ModBlocks.CRYO_CALCULATOR.get(), calculator);
        place(ModBlocks.COOLING_COPROCESSOR.get(), calculator.west());
        place(ModBlocks.COOLING_COPROCESSOR.get(), calculator.below());
        place(ModBlocks.RECIPE_MONITOR.get(), monitor);
        // a sawing pattern whose provider faces no machine: the job will block
        place(ModBlocks.PATTERN_PROVIDER.get(), provider);
        // A processing card (crafting false): one log in, six planks out.
        loadProvider(provider, card(false, List.of(LOG.copy()), List.of(PLANKS.copyWithCount(6))));
        Play.tick(20);
        CryoCalculatorBlockEntity cpu = (CryoCalculatorBlockEntity) sp.level().getBlockEntity(calculator);
        // Five workers: one for the calculator plus two for each of the two coprocessors placed
        // beside it.
        assertEquals(1 + 2 * 2, cpu.getWorkers(), "one worker and two per coprocessor");
        RecipeMonitorBlockEntity lamp = (RecipeMonitorBlockEntity) sp.level().getBlockEntity(monitor);
        // lampState 0 reads as online and idle, and 2 reads as a blocked job, per the two
        // assertion messages.
        assertEquals(0, lamp.lampState(), "online and idle");

        TerminalMenu menu = openTerminal(terminal);
        Play.shiftClickIn(menu, new ItemStack(Items.OAK_LOG, 3));
        // 18 planks at 6 per execution is 3 executions, so the job reserves all 3 logs at once and
        // storage drops to 0.
        ClientPacketDistributor.sendToServer(new CraftRequestPayload(menu.containerId, PLANKS, 18, false, 1));
        assertEquals(CraftPlanPayload.Status.STARTED, shownPlan().status());
        assertEquals(0, count(core, LOG), "the job holds the logs");
        // After 24 ticks the job has tried to push and reports NO_MACHINE, because nothing faces
        // the provider.
        Play.tick(24);
        assertEquals(CraftingJob.Status.NO_MACHINE, cpu.getJob().status());
        assertEquals(2, lamp.lampState(), "the monitor shows the blocked job");

        // the calculator's cancel button gives the job's logs back
        Play.use(sp, calculator);
        mc.gameMode.handleInventoryButtonClick(assertInstanceOf(CalculatorMenu.class, sp.containerMenu).containerId, 0);
        assertNull(cpu.getJob());
        // All 3 reserved logs return to storage.
        assertEquals(3, count(core, LOG));
        // The lamp only returns to 0 after further ticks, so the monitor updates on its own
        // schedule rather than at the moment of the cancel.
        Play.tick(20);
        assertEquals(0, lamp.lampState());
        sp.closeContainer();

        // a mainframe built in front of the bay: each calculator on its shelf gives it crafting cores on the network
        BlockPos controller = bay.north();
        // The controller sits north of the bay and faces south into it.
        placeFacingTheBay(ModBlocks.CRYO_MAINFRAME.get(), controller);
        Direction facing = sp.level().getBlockState(controller).getValue(CryoMainframeBlock.FACING);
        // Builds the mainframe shell. Each cell that is not an atlant cell, and each atlant cell
        // whose CELLS[i][1] is 0, gets MainframeStructure.original(i); the remaining atlant cells
        // stay empty.
        for (int i = 0; i < MainframeStructure.CELLS.length; i++)
            if (!MainframeStructure.isAtlant(i) || MainframeStructure.CELLS[i][1] == 0)
                place(MainframeStructure.original(i), MainframeStructure.cellPos(controller, facing, i));
        Play.tick(20);
        CryoMainframeBlockEntity mainframe = (CryoMainframeBlockEntity) sp.level().getBlockEntity(controller);
        // The structure is only checked as formed after 20 ticks, not at placement.
        assertTrue(mainframe.formed());
        Play.use(sp, controller);
        // Two calculators go into the mainframe's shelf slots 0 and 1.
        Play.putIn(sp, 0, new ItemStack(ModBlocks.CRYO_CALCULATOR.get()));
        Play.putIn(sp, 1, new ItemStack(ModBlocks.CRYO_CALCULATOR.get()));
        sp.closeContainer();
        Play.tick(20);
        // Core count scales with the shelved calculators: 2 × coresPerCalculator().
        assertEquals(2 * CryoMainframeBlockEntity.coresPerCalculator(), mainframe.cores().size());
        GolemNetwork net = GolemNetwork.get(sp.level(), core);
        // Each core must be both listed among the network's CPUs and able to run on it.
        for (CraftingCpu c : mainframe.cores())
            assertTrue(net.cpus().contains(c) && c.canRun(net), "core " + c.core() + " runs on the network");
    }

    @Test
    void providerPushesProcessingInputsIntoItsMachineAndCreditsTheReturn() {
        BlockPos core = new BlockPos(9200, 64, 9000), terminal = core.below(), bay = core.below(2);
        // The provider hangs under the bay, and the chest under the provider is the machine it
        // pushes into.
        BlockPos provider = bay.below(), machine = provider.below();
        storage(core);
        place(ModBlocks.CRYO_CALCULATOR.get(), bay.west());
        place(ModBlocks.PATTERN_PROVIDER.get(), provider);
        place(Blocks.CHEST, machine);   // the "sawmill": the only thing the provider faces
        loadProvider(provider, card(false, List.of(LOG.copy()), List.of(PLANKS.copyWithCount(6))));
        Play.tick(20);

        TerminalMenu menu = openTerminal(terminal);
        Play.shiftClickIn(menu, new ItemStack(Items.OAK_LOG, 2));
        ClientPacketDistributor.sendToServer(new CraftRequestPayload(menu.containerId, PLANKS, 12, false, 1));
        assertEquals(CraftPlanPayload.Status.STARTED, shownPlan().status());
        Play.tick(20);
        Container chest = (Container) sp.level().getBlockEntity(machine);
        assertEquals(2, countIn(chest, LOG), "both executions pushed their log into the machine");
        CryoCalculatorBlockEntity cpu = (CryoCalculatorBlockEntity) sp.level().getBlockEntity(bay.west());
        assertEquals(CraftingJob.Status.WAITING_MACHINE, cpu.getJob().status());
        // While waiting on the machine, the job still expects all 12 planks.
        assertEquals(12, cpu.wants(ItemKey.of(PLANKS)));

        // the machine hands its output back into the provider's return buffer
        ResourceHandler<ItemResource> returns = sp.level().getCapability(Capabilities.Item.BLOCK, provider, Direction.DOWN);
        try (Transaction tx = Transaction.openRoot()) {
            // The insert only takes effect once committed. Closing the transaction without
            // commit() would roll the 12 planks back.
            assertEquals(12, returns.insert(ItemResource.of(PLANKS), 12, tx));
            tx.commit();
        }
        // After these ticks the credited planks have completed the job, and the job has delivered
        // them to storage.
        Play.tick(20);
        assertNull(cpu.getJob(), "the returned planks were credited to the job, which delivered");
        assertEquals(12, count(core, PLANKS));
        assertEquals(0, count(core, LOG));
    }

    @Test
    void catalogFormsAndShelvesCraftingCardsByProviderCount() {
        BlockPos core = new BlockPos(9300, 64, 9000);
        // A formed catalog with no provider installed, so it starts with no card places.
        CardCatalogBlockEntity catalog = formedCatalog(core);
        CardCatalogMenu menu = Play.open(sp, catalog.getBlockPos(), CardCatalogMenu.class);
        ItemStack crafting = logToPlanksCard();
        ItemStack processing = card(false, List.of(LOG.copy()), List.of(PLANKS.copyWithCount(6)));
        // With no provider, the card stays on the cursor.
        Play.putIn(sp, 0, crafting.copy());
        assertFalse(menu.getCarried().isEmpty(), "no provider installed: no card place");
        Play.putIn(sp, menu.providerSlot(), new ItemStack(ModBlocks.PATTERN_PROVIDER.get()));
        // One provider opens exactly slotsPerProvider() places.
        assertEquals(CardCatalogBlockEntity.slotsPerProvider(), catalog.capacity());
        Play.putIn(sp, 0, processing);
        assertFalse(menu.getCarried().isEmpty(), "processing cards stay off the shelf");
        // Slot 0 accepts the crafting card, while slot capacity(), the first one past the open
        // places, refuses it.
        Play.putIn(sp, 0, crafting.copy());
        Play.putIn(sp, catalog.capacity(), crafting.copy());
        assertFalse(menu.getCarried().isEmpty(), "the slot past one provider's places is locked");
        // Clears what the refused drop left on the cursor, then quick-moves a second provider from
        // inventory slot 9 into the catalog.
        menu.setCarried(ItemStack.EMPTY);
        sp.getInventory().setItem(9, new ItemStack(ModBlocks.PATTERN_PROVIDER.get()));
        menu.clicked(Play.invSlot(menu, 9), 0, ContainerInput.QUICK_MOVE, sp);
        assertEquals(2 * CardCatalogBlockEntity.slotsPerProvider(), catalog.capacity());
        Play.putIn(sp, CardCatalogBlockEntity.slotsPerProvider(), crafting.copy());
        // The card placed at slotsPerProvider() lies in the second provider's range.
        assertTrue(menu.getCarried().isEmpty(), "a second provider opens the next places");
        assertEquals(2, catalog.cardCount());
        // minProviders is 2 because a card sits in the second provider's range, even though only 2
        // cards are shelved.
        assertEquals(2, catalog.minProviders());
        sp.closeContainer();
        Play.tick(20);
        // Once ticked, the shelved card lets the network craft planks with no pattern provider
        // block placed.
        assertTrue(GolemNetwork.get(sp.level(), core).canCraft(ItemKey.of(PLANKS)), "the shelved card serves the network");
    }

    @Test
    void providersOnTheCursorMergeOntoAStackTheShelvedCardsNeedButNoneNeededComeOut() {
        CardCatalogBlockEntity catalog = formedCatalog(new BlockPos(9400, 64, 9000));
        CardCatalogMenu menu = Play.open(sp, catalog.getBlockPos(), CardCatalogMenu.class);
        Play.putIn(sp, menu.providerSlot(), new ItemStack(ModBlocks.PATTERN_PROVIDER.get()));
        Play.putIn(sp, 0, logToPlanksCard());
        // Putting an empty stack into the provider slot tries to take the provider out. It stays,
        // because the card at slot 0 needs it, so the cursor stays empty.
        Play.putIn(sp, menu.providerSlot(), ItemStack.EMPTY);
        assertTrue(menu.getCarried().isEmpty(), "the shelved card needs the one provider");
        Play.putIn(sp, menu.providerSlot(), new ItemStack(ModBlocks.PATTERN_PROVIDER.get()));
        // With two providers installed, the second card goes into the second provider's first
        // place.
        Play.putIn(sp, CardCatalogBlockEntity.slotsPerProvider(), logToPlanksCard());
        // Three more providers merge onto the stack of 2: 2 + 3 = 5, all taken, nothing left on
        // the cursor.
        Play.putIn(sp, menu.providerSlot(), new ItemStack(ModBlocks.PATTERN_PROVIDER.get(), 3));
        assertTrue(menu.getCarried().isEmpty());
        assertEquals(5, menu.providers());
    }

    // ---- the pieces, as the player handles them

    /** A card catalog formed south of the drive bay of {@link #storage} at {@code core}, a calculator beside the bay. */
    private CardCatalogBlockEntity formedCatalog(BlockPos core) {
        // The bay lies two blocks under core, and the catalog controller is placed north of the
        // bay.
        BlockPos bay = core.below(2), controller = bay.north();
        storage(core);
        place(ModBlocks.CRYO_CALCULATOR.get(), bay.west());
        placeFacingTheBay(ModBlocks.CARD_CATALOG.get(), controller);
        Direction facing = sp.level().getBlockState(controller).getValue(CardCatalogBlock.FACING);
        // Every cell of the catalog structure gets its CatalogStructure.fallback(i) block before
        // the first use.
        for (int i = 0; i < CatalogStructure.CELLS.length; i++)
            place(CatalogStructure.fallback(i), CatalogStructure.cellPos(controller, facing, i));
        Play.use(sp, controller);   // the first click forms it
        CardCatalogBlockEntity catalog = (CardCatalogBlockEntity) sp.level().getBlockEntity(controller);
        assertTrue(catalog.formed());
        return catalog;
    }

    /** An atlas core with its creative Source jar, a terminal under it and a drive bay with a 1k disk under that. */
    private void storage(BlockPos core) {
        place(ModBlocks.ATLAS_CORE.get(), core);
        place(ModBlocks.CREATIVE_SOURCE_JAR.get(), core.east());
        place(ModBlocks.ANALOG_TERMINAL.get(), core.below());
        place(ModBlocks.COPPER_DRIVE_BAY.get(), core.below(2));
        loadBay(core.below(2));
    }

    /** A copper punch card carrying the pattern as the encoder writes it. */
    private static ItemStack card(boolean crafting, List<ItemStack> inputs, List<ItemStack> outputs) {
        return CopperPunchCardItem.written(ModItems.COPPER_PUNCH_CARD.get(), new PatternData(crafting, inputs, outputs));
    }

    /** A copper punch card encoded as the encoder writes a crafting pattern: one oak log in the grid, 4 planks out. */
    private static ItemStack logToPlanksCard() {
        // A 9-cell grid with the log in cell 0 and the other eight empty.
        List<ItemStack> grid = new ArrayList<>();
        grid.add(LOG.copy());
        while (grid.size() < 9) grid.add(ItemStack.EMPTY);
        // craftResult looks up the game's recipe for that grid, and a null result fails the
        // assertion below. The first output stack becomes the card's only output.
        List<ItemStack> out = CraftingJob.craftResult(Play.server().overworld(), new PatternData(true, grid, List.of()));
        assertNotNull(out, "the game's log -> planks recipe");
        return card(true, grid, List.of(out.get(0)));
    }

    /** The player looking north places the block, so it faces south, into the bay behind it. */
    private void placeFacingTheBay(ItemLike block, BlockPos pos) {
        // The yaw is restored afterwards, so later placements keep the player's own facing.
        float yaw = sp.getYRot();
        sp.setYRot(180);
        place(block, pos);
        sp.setYRot(yaw);
    }

    private void place(ItemLike block, BlockPos pos) {
        // Every placement is followed by two server ticks before the caller continues.
        Play.place(block, pos, Direction.UP);
        Play.tick(2);
    }

    private void loadBay(BlockPos bay) {
        Play.use(sp, bay);
        // The 1k disk goes into the bay's first slot and is what stores the network's items.
        Play.putIn(sp, 0, new ItemStack(ModItems.COPPER_DISK_1K.get()));
        sp.closeContainer();
    }

    private void loadProvider(BlockPos provider, ItemStack card) {
        AbstractContainerMenu menu = Play.open(sp, provider, PatternProviderMenu.class);
        Play.putIn(sp, 0, card);
        // An empty cursor shows the provider accepted the card.
        assertTrue(menu.getCarried().isEmpty(), "the card went in");
        sp.closeContainer();
    }

    private TerminalMenu openTerminal(BlockPos pos) {
        Play.use(sp, pos);
        Play.tick(1);
        return assertInstanceOf(TerminalMenu.class, sp.containerMenu);
    }

    /** The plan the client's open terminal last received. */
    private CraftPlanPayload shownPlan() {
        // One tick lets the server's CraftPlanPayload reach the client. assertInstanceOf also
        // fails when the plan is still null.
        Play.tick(1);
        TerminalMenu shown = assertInstanceOf(TerminalMenu.class, mc.player.containerMenu);
        return assertInstanceOf(CraftPlanPayload.class, shown.clientPlan);
    }

    private int craftDoneToasts() {
        // Counts only the CraftDoneToasts currently held by the client's toast manager.
        return (int) mc.getToastManager().toasts().stream().filter(t -> t instanceof CraftDoneToast).count();
    }

    private static int countIn(Container container, ItemStack item) {
        // Sums the counts of all slots holding the same item with the same components.
        int n = 0;
        for (int i = 0; i < container.getContainerSize(); i++)
            if (ItemStack.isSameItemSameComponents(container.getItem(i), item)) n += container.getItem(i).getCount();
        return n;
    }

    private long count(BlockPos core, ItemStack item) {
        // Asks the network reached from core, so the count covers everything stored behind it.
        return GolemNetwork.get(sp.level(), core).itemCountOf(ItemKey.of(item));
    }
}
