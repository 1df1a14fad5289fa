/*
 * Drives the periscope storage bus, vacuum import bus and injector export bus as a player would:
 * menus open through Play, buttons are pressed through the client's game mode, filters are set by
 * shift-clicking, and items enter the network from the terminal's cursor. Each test builds a
 * terminal network with a 1K copper disk below its own core and a chest two blocks from the bay.
 * It then counts what ends up in the chest, on the disk or in GolemNetwork. join and leave wrap
 * every test: they start the client, stop requiring Source, and restore the old setting
 * afterwards.
 */
package com.dradavio.system;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.dradavio.blockentity.BusBlockEntity;
import com.dradavio.config.GolemConfig;
import com.dradavio.data.PatternData;
import com.dradavio.init.ModDataComponents;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.menu.BusMenu;
import com.dradavio.menu.Priority;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.network.FilterSlotPayload;
import com.dradavio.network.TerminalActionPayload;
import com.dradavio.network.TerminalActionPayload.Action;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Periscope, import and export buses on a chest, set up through their menus (x 6000..6999). */
class BusJobsTest {
    private Minecraft mc;
    private ServerPlayer sp;
    /**
     * Play.join returns this position, and it is handed back to Play.leave after each test.
     */
    private Vec3 home;
    /**
     * Holds the Source setting from before the test, which leave restores.
     */
    private boolean requireSource;

    @BeforeEach
    void join() {
        home = Play.join();
        mc = StandInLauncher.startClient();
        sp = Play.player();
        // These networks have no Source of their own, so Source is not required while they run.
        requireSource = Play.requireSource(false);
    }

    @AfterEach
    void leave() {
        Play.leave(home);
        GolemConfig.REQUIRE_SOURCE.set(requireSource);
    }

    @Test
    void periscopeListsTheChestAndPriorityAccessAndAllowListSteerInserts() {
        // The bay is two below the core, the periscope one block east of the bay and the chest one
        // further east, so the bus stands between the network and the chest.
        BlockPos core = new BlockPos(6000, 64, 6000), bay = core.below(2), chest = bay.east().east();
        // The returned disk is read directly later. The network's terminal is at core.below(),
        // where every insert goes.
        ItemStack disk = Play.terminalNetwork(core, ModItems.COPPER_DISK_1K.get());
        Container box = Play.chest(chest, new ItemStack(Items.IRON_INGOT, 10));
        // placed against the chest's west face, the periscope faces east into it
        Play.place(ModBlocks.PERISCOPE_STORAGE_BUS.get(), bay.east(), Direction.WEST);
        Play.tick(2);

        openTerminal(core.below());
        Play.tick(1);
        TerminalMenu shown = (TerminalMenu) mc.player.containerMenu;
        // The chest's ten iron ingots reach the terminal as one row, through the periscope.
        assertEquals(10, shown.clientEntryOf(new ItemStack(Items.IRON_INGOT)).count(), "the list row");

        // the periscope one priority step above the bay: inserted cobblestone goes to the chest
        BusMenu bus = openBus(bay.east());
        // Raising the periscope's priority above the disk's makes the chest the first choice for
        // inserts, so all five cobblestone land there.
        button(bus, Priority.BUTTON_PLUS_1);
        insert(core.below(), new ItemStack(Items.COBBLESTONE, 5));
        assertEquals(5, Play.count(box, Items.COBBLESTONE));
        // extract-only: the chest takes nothing, the disk takes it
        bus = openBus(bay.east());
        // The access button cycles through both ways, insert-only and extract-only. Two presses
        // from the default reach extract-only, and the single press further down brings it back to
        // both ways.
        button(bus, BusMenu.BUTTON_ACCESS);
        button(bus, BusMenu.BUTTON_ACCESS);
        insert(core.below(), new ItemStack(Items.COBBLESTONE, 3));
        assertEquals(5, Play.count(box, Items.COBBLESTONE));
        assertEquals(3, DiskStorage.itemCount(disk, ItemKey.of(new ItemStack(Items.COBBLESTONE))));
        // both ways again with an iron allow-list: iron to the chest, cobblestone to the disk
        bus = openBus(bay.east());
        button(bus, BusMenu.BUTTON_ACCESS);
        // With iron on the allow-list, the chest, still at the higher priority, accepts only iron.
        // The 2 cobblestone go to the disk (3 + 2 = 5), and the 4 iron join the chest's 10 for 14.
        filter(bus, Items.IRON_INGOT);
        insert(core.below(), new ItemStack(Items.COBBLESTONE, 2));
        insert(core.below(), new ItemStack(Items.IRON_INGOT, 4));
        assertEquals(5, Play.count(box, Items.COBBLESTONE));
        assertEquals(14, Play.count(box, Items.IRON_INGOT));
        assertEquals(5, DiskStorage.itemCount(disk, ItemKey.of(new ItemStack(Items.COBBLESTONE))));
    }

    @Test
    void importBusPullsTheChestByOperationAndADirtAllowListLeavesCobblestone() {
        BlockPos core = new BlockPos(6100, 64, 6000), bay = core.below(2), chest = bay.east().east();
        Play.terminalNetwork(core, ModItems.COPPER_DISK_1K.get());
        Container box = Play.chest(chest, new ItemStack(Items.COBBLESTONE, 64));
        Play.place(ModBlocks.VACUUM_IMPORT_BUS.get(), bay.east(), Direction.WEST);
        BusBlockEntity bus = (BusBlockEntity) sp.level().getBlockEntity(bay.east());
        GolemNetwork net = GolemNetwork.get(sp.level(), bay);
        ItemKey cobble = ItemKey.of(new ItemStack(Items.COBBLESTONE));

        // operations counts completed pulls. The first pull moves some but not all of the 64,
        // however many it is, and the chest must hold exactly the rest.
        tickUntil(() -> bus.operations == 1);
        long first = net.itemCountOf(cobble);
        assertTrue(first > 0 && first < 64, "the first operation moved " + first);
        assertEquals(64 - first, Play.count(box, Items.COBBLESTONE));
        // at the base pace an operation moves 16 (the default busItemsPerOperation)
        tickUntil(() -> bus.operations == 2);
        assertEquals(first + 16, net.itemCountOf(cobble));
        // Sixty more ticks are enough to empty the chest, so all 64 end up in the network.
        Play.tick(60);
        assertEquals(64, net.itemCountOf(cobble));
        assertEquals(0, Play.count(box, Items.COBBLESTONE));

        // The chest is refilled to 64 while only dirt is allowed. The bus keeps counting
        // operations but takes no cobblestone, so the chest and the network both stay at 64.
        box.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        filter(openBus(bay.east()), Items.DIRT);
        sp.closeContainer();
        // ran records the count before the wait, to show operations still run while nothing moves.
        int ran = bus.operations;
        Play.tick(60);
        assertTrue(bus.operations > ran, "the bus kept running");
        assertEquals(64, Play.count(box, Items.COBBLESTONE));
        assertEquals(64, net.itemCountOf(cobble));
    }

    @Test
    void exportBusKeepsTwentyInTheChestAndWithAnAutocraftModuleOrdersWhatIsMissing() {
        BlockPos core = new BlockPos(6200, 64, 6000), bay = core.below(2), busPos = bay.east(), chest = busPos.east();
        Play.terminalNetwork(core, ModItems.COPPER_DISK_1K.get());
        // One hundred cobblestone go in as two stacks, 64 and 36, since one stack holds at most
        // 64.
        insert(core.below(), new ItemStack(Items.COBBLESTONE, 64));
        insert(core.below(), new ItemStack(Items.COBBLESTONE, 36));
        Container box = Play.chest(chest, ItemStack.EMPTY);
        Play.place(ModBlocks.INJECTOR_EXPORT_BUS.get(), busPos, Direction.WEST);
        BusMenu bus = openBus(busPos);
        filter(bus, Items.COBBLESTONE);
        // the slot window's Done sends the keep amount for the filter slot
        ClientPacketDistributor.sendToServer(new FilterSlotPayload(bus.containerId, 0, 20));
        sp.closeContainer();
        Play.tick(200);
        assertEquals(20, Play.count(box, Items.COBBLESTONE));
        GolemNetwork net = GolemNetwork.get(sp.level(), bay);
        // 100 went in and 20 are kept in the chest, which leaves 80 in the network.
        assertEquals(80, net.itemCountOf(ItemKey.of(new ItemStack(Items.COBBLESTONE))));

        // a provider with a cobblestone -> iron pattern and an idle calculator; the bus also asks for iron
        Play.place(ModBlocks.PATTERN_PROVIDER.get(), bay.west(), Direction.UP);
        Play.place(ModBlocks.CRYO_CALCULATOR.get(), bay.south(), Direction.UP);
        ItemStack card = new ItemStack(ModItems.COPPER_PUNCH_CARD.get());
        // A processing pattern (crafting flag false) that turns one cobblestone into one iron
        // ingot; the last list is empty.
        card.set(ModDataComponents.PATTERN.get(), new PatternData(false, List.of(new ItemStack(Items.COBBLESTONE)),
                List.of(new ItemStack(Items.IRON_INGOT)), List.of()));
        AbstractContainerMenu provider = open(bay.west());
        Play.shiftClickIn(provider, card);
        sp.closeContainer();
        Play.tick(2);
        net = GolemNetwork.get(sp.level(), bay);
        ItemKey iron = ItemKey.of(new ItemStack(Items.IRON_INGOT));
        assertTrue(net.canCraft(iron));
        // Pending bus crafts are looked up by the requesting bus's position together with its
        // dimension.
        GlobalPos requester = GlobalPos.of(sp.level().dimension(), busPos);

        // The iron filter takes the next free filter slot, and no keep amount is sent for it.
        filter(openBus(busPos), Items.IRON_INGOT);
        sp.closeContainer();
        Play.tick(60);
        assertFalse(GolemNetwork.get(sp.level(), bay).busCraftPending(requester, iron), "no module, no order");
        bus = openBus(busPos);
        Play.shiftClickIn(bus, new ItemStack(ModItems.AUTOCRAFT_MODULE.get()));
        // filter clears slot 9 after its shift-click, but nothing clears it here, so an empty slot
        // 9 shows the module left the inventory.
        assertTrue(sp.getInventory().getItem(9).isEmpty(), "the module went into the bus");
        sp.closeContainer();
        Play.tick(60);
        assertTrue(GolemNetwork.get(sp.level(), bay).busCraftPending(requester, iron));
    }

    @Test
    void insertOnlyPeriscopeGivesNothingBackAndADenyListImportsAllButTheListed() {
        BlockPos core = new BlockPos(6300, 64, 6000), bay = core.below(2);
        Play.terminalNetwork(core, ModItems.COPPER_DISK_1K.get());
        Container box = Play.chest(bay.east().east(), new ItemStack(Items.IRON_INGOT, 10));
        Play.place(ModBlocks.PERISCOPE_STORAGE_BUS.get(), bay.east(), Direction.WEST);
        // One access press from the default makes this new periscope insert-only.
        button(openBus(bay.east()), BusMenu.BUTTON_ACCESS);
        TerminalMenu terminal = openTerminal(core.below());
        // Asking the terminal for the iron brings nothing to the cursor and leaves the chest at
        // 10, because an insert-only periscope gives nothing out to the network.
        ClientPacketDistributor.sendToServer(new TerminalActionPayload(terminal.containerId, Action.TAKE_STACK,
                new ItemStack(Items.IRON_INGOT), FluidStack.EMPTY));
        assertTrue(terminal.getCarried().isEmpty(), terminal.getCarried().toString());
        assertEquals(10, Play.count(box, Items.IRON_INGOT));

        Container other = Play.chest(bay.west().west(), new ItemStack(Items.COBBLESTONE, 64));
        other.setItem(1, new ItemStack(Items.DIRT, 5));
        // This mirrors the east side: placed against the chest's east face, the import bus faces
        // west into the chest two blocks west of the bay.
        Play.place(ModBlocks.VACUUM_IMPORT_BUS.get(), bay.west(), Direction.EAST);
        BusMenu bus = openBus(bay.west());
        filter(bus, Items.DIRT);
        // The list button turns the allow-list into a deny-list, so dirt is the only item left
        // behind while all 64 cobblestone are imported.
        button(bus, BusMenu.BUTTON_LIST);
        sp.closeContainer();
        Play.tick(120);
        assertEquals(0, Play.count(other, Items.COBBLESTONE));
        assertEquals(5, Play.count(other, Items.DIRT));
        assertEquals(64, GolemNetwork.get(sp.level(), bay).itemCountOf(ItemKey.of(new ItemStack(Items.COBBLESTONE))));
    }

    // ---- the network and the chest

    /** Ticks the server until the condition holds (at most 100 ticks). */
    private static void tickUntil(BooleanSupplier done) {
        // The condition is checked before each tick, so a condition that is already true costs no
        // ticks. The final assert fails the test if 100 ticks were not enough.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Play.tick(1);
        assertTrue(done.getAsBoolean(), "not within 100 ticks");
    }

    // ---- as the player: open, click, send

    private AbstractContainerMenu open(BlockPos pos) {
        // Returns whatever menu the player has afterwards, which is the inventory menu when using
        // the block opened nothing.
        Play.use(sp, pos);
        return sp.containerMenu;
    }

    private TerminalMenu openTerminal(BlockPos pos) {
        TerminalMenu menu = Play.open(sp, pos, TerminalMenu.class);
        // One tick sends the menu's contents to the client before callers read them.
        Play.tick(1);
        return menu;
    }

    private BusMenu openBus(BlockPos pos) {
        return Play.open(sp, pos, BusMenu.class);
    }

    /** A side or priority button of the screen. */
    private void button(AbstractContainerMenu menu, int id) {
        // Clicking through the client's game mode sends the button id to the server, as the screen
        // would.
        mc.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    /** Shift-clicks the item from the inventory into the first free filter slot. */
    private void filter(BusMenu menu, ItemLike item) {
        Play.shiftClickIn(menu, new ItemStack(item));
        // Slot 9 is emptied after the shift-click so that no stack left there is picked up by a
        // later insert or mistaken for the module in the export test.
        sp.getInventory().setItem(9, ItemStack.EMPTY);
    }

    /** Opens the terminal and puts the stack in from the cursor. */
    private void insert(BlockPos terminal, ItemStack stack) {
        TerminalMenu menu = openTerminal(terminal);
        // The stack goes into inventory slot 9, and a PICKUP click lifts it onto the cursor.
        // INSERT_ALL then asks the server to put everything on the cursor into the network.
        sp.getInventory().setItem(9, stack);
        Play.click(menu, Play.invSlot(menu, 9), ContainerInput.PICKUP);
        ClientPacketDistributor.sendToServer(new TerminalActionPayload(menu.containerId, Action.INSERT_ALL, ItemStack.EMPTY, FluidStack.EMPTY));
        assertTrue(menu.getCarried().isEmpty(), "all of it went in");
    }
}
