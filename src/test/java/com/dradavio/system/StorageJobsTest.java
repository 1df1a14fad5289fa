/*
 * Plays storage jobs with a real joined client as well as the server player. Clicks go straight to
 * the server menu through Play.click, terminal actions are sent by the client as
 * TerminalActionPayload, and the client's copy of the menu is read after a tick. Helpers place
 * blocks, use them, open terminals and bays, and shift-click disks into bays as a player would.
 * The Source requirement is off for each test unless the test turns it on, and the earlier value
 * is restored afterward.
 */
package com.dradavio.system;

import com.dradavio.Play;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.blockentity.CopperDriveBayBlockEntity;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.menu.DriveBayMenu;
import com.dradavio.menu.Priority;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.network.TerminalActionPayload;
import com.dradavio.network.TerminalActionPayload.Action;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Storage jobs as a player plays them: the joined client clicks and sends its payloads to the launcher's server. */
class StorageJobsTest {
    private static final ItemStack COBBLE = new ItemStack(Items.COBBLESTONE);
    /**
     * The client started by StandInLauncher. Tests read its own menu copy and send button clicks
     * through its game mode.
     */
    private Minecraft mc;
    private ServerPlayer sp;
    private boolean requireSource;
    /**
     * The position returned by Play.join, handed back to Play.leave after each test.
     */
    private Vec3 home;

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
    void analogTerminalInsertsTakesAndDrainsABucket() {
        BlockPos core = new BlockPos(3000, 64, 3000);
        // the core links downward to the terminal, the terminal to the bay under it
        place(ModBlocks.ATLAS_CORE.get(), core);
        place(ModBlocks.ANALOG_TERMINAL.get(), core.below());
        place(ModBlocks.COPPER_DRIVE_BAY.get(), core.below(2));
        sp.setPos(3000.5, 62, 3002.5);
        // The item disk is at bay index 0 and the fluid disk at index 1, in the order they were
        // shift-clicked in.
        ItemStack disk = loadBay(core.below(2), ModItems.COPPER_DISK_1K.get(), ModItems.FLUID_DISK_1K.get()).get(0);
        ItemStack fluidDisk = bay(core.below(2)).getDisks().get(1);

        TerminalMenu menu = openTerminal(core.below());
        sp.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 64));
        // The PICKUP click lifts the 64 cobblestone onto the cursor, and INSERT_ALL then stores
        // the whole cursor on the disk.
        Play.click(menu, Play.invSlot(menu, 9), ContainerInput.PICKUP);
        send(menu, Action.INSERT_ALL, ItemStack.EMPTY);
        assertEquals(64, DiskStorage.itemCount(disk, ItemKey.of(COBBLE)));
        assertTrue(menu.getCarried().isEmpty());
        // After one tick the client player's menu shows the same 64 in its list row that the
        // server stored.
        Play.tick(1);
        TerminalMenu shown = (TerminalMenu) mc.player.containerMenu;
        assertEquals(64, shown.clientEntryOf(COBBLE).count(), "the list row");

        // TAKE_STACK moves all 64 onto the cursor and empties the disk, and the next click drops
        // them back into inventory slot 9.
        send(menu, Action.TAKE_STACK, COBBLE);
        assertEquals(64, menu.getCarried().getCount());
        assertEquals(0, DiskStorage.itemCount(disk, ItemKey.of(COBBLE)));
        Play.click(menu, Play.invSlot(menu, 9), ContainerInput.PICKUP);
        sp.getInventory().setItem(11, new ItemStack(Items.COBBLESTONE, 7));
        Play.click(menu, Play.invSlot(menu, 11), ContainerInput.PICKUP);
        send(menu, Action.INSERT_ALL, ItemStack.EMPTY);
        // With 7 stored, TAKE_HALF puts 4 on the cursor and leaves 3, so the odd item goes to the
        // cursor.
        send(menu, Action.TAKE_HALF, COBBLE);
        assertEquals(4, menu.getCarried().getCount());
        assertEquals(3, DiskStorage.itemCount(disk, ItemKey.of(COBBLE)));
        Play.click(menu, Play.invSlot(menu, 11), ContainerInput.PICKUP);

        sp.getInventory().setItem(10, new ItemStack(Items.WATER_BUCKET));
        Play.click(menu, Play.invSlot(menu, 10), ContainerInput.PICKUP);
        // The carried water bucket is emptied into the fluid disk, which now holds 1000 mB, and
        // the cursor keeps the empty bucket.
        send(menu, Action.FLUID_DRAIN_CARRIED, ItemStack.EMPTY);
        assertEquals(1000, DiskStorage.fluidCount(fluidDisk, new FluidStack(Fluids.WATER, 1)));
        assertTrue(menu.getCarried().is(Items.BUCKET), menu.getCarried().toString());
    }

    @Test
    void baysFillByPriorityAndDrainTheLowestFirst() {
        BlockPos core = new BlockPos(3100, 64, 3000);
        // bay B sits next to the terminal and bay A behind it, so only priority puts A first
        BlockPos bayB = core.below(2), bayA = bayB.east();
        place(ModBlocks.ATLAS_CORE.get(), core);
        place(ModBlocks.ANALOG_TERMINAL.get(), core.below());
        place(ModBlocks.COPPER_DRIVE_BAY.get(), bayB);
        place(ModBlocks.COPPER_DRIVE_BAY.get(), bayA);
        sp.setPos(3100.5, 62, 3002.5);
        ItemStack diskA = loadBay(bayA, ModItems.COPPER_DISK_1K.get()).get(0);
        // loadBay leaves bay A's menu open, so these five +1 button clicks, sent through the
        // client's game mode, set bay A's priority to 5.
        for (int i = 0; i < 5; i++) mc.gameMode.handleInventoryButtonClick(sp.containerMenu.containerId, Priority.BUTTON_PLUS_1);
        assertEquals(5, bay(bayA).getPriority());
        ItemStack diskB = loadBay(bayB, ModItems.COPPER_DISK_4K.get()).get(0);

        TerminalMenu menu = openTerminal(core.below());
        // 1500 cobblestone, shift-clicked stack by stack from the inventory into the terminal
        for (int slot = 9, left = 1500; left > 0; slot++, left -= 64) {
            sp.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, Math.min(64, left)));
            Play.click(menu, Play.invSlot(menu, slot), ContainerInput.QUICK_MOVE);
        }
        // Bay A, with priority 5, takes 1000 before bay B receives the other 500.
        assertEquals(1000, DiskStorage.itemCount(diskA, ItemKey.of(COBBLE)));
        assertEquals(500, DiskStorage.itemCount(diskB, ItemKey.of(COBBLE)));

        // 600 out: nine shift-clicked rows, then 24 single takes
        for (int i = 0; i < 9; i++) send(menu, Action.TO_INVENTORY, COBBLE);
        for (int i = 0; i < 24; i++) send(menu, Action.TAKE_ONE, COBBLE);
        assertEquals(0, DiskStorage.itemCount(diskB, ItemKey.of(COBBLE)));
        assertEquals(900, DiskStorage.itemCount(diskA, ItemKey.of(COBBLE)));

        // disk A moves to bay B's second slot and keeps its 900
        openBay(bayA);
        // Shift-clicking bay A's slot 0 moves disk A into the player's inventory.
        Play.click(sp.containerMenu, 0, ContainerInput.QUICK_MOVE);
        assertTrue(bay(bayA).getDisks().get(0).isEmpty());
        // loadBay with no new disks shift-clicks every non-empty inventory slot, which carries
        // disk A into bay B's free second slot, index 1.
        diskA = loadBay(bayB).get(1);
        assertEquals(900, DiskStorage.itemCount(diskA, ItemKey.of(COBBLE)));
        // The network reads the same 900 from the moved disk.
        assertEquals(900, GolemNetwork.get(sp.level(), core.below()).itemCountOf(ItemKey.of(COBBLE)));
    }

    @Test
    void terminalStaysShutWithoutPowerAndTakesOnlyWhatTheCursorHolds() {
        BlockPos core = new BlockPos(3200, 64, 3000);
        // Source required and none on the network: the core stays unpowered and the terminal won't open
        GolemConfig.REQUIRE_SOURCE.set(true);
        place(ModBlocks.ATLAS_CORE.get(), core);
        place(ModBlocks.ANALOG_TERMINAL.get(), core.below());
        place(ModBlocks.COPPER_DRIVE_BAY.get(), core.below(2));
        sp.setPos(3200.5, 62, 3002.5);
        ItemStack disk = loadBay(core.below(2), ModItems.COPPER_DISK_1K.get()).get(0);
        // 20 ticks pass with Source required before the player tries to use the terminal.
        Play.tick(20);
        use(core.below());
        // The use did not open a terminal menu.
        assertFalse(sp.containerMenu instanceof TerminalMenu);

        GolemConfig.REQUIRE_SOURCE.set(false);
        // With the requirement lifted, another 20 ticks pass before the terminal is opened.
        Play.tick(20);
        TerminalMenu menu = openTerminal(core.below());
        Play.shiftClickIn(menu, new ItemStack(Items.COBBLESTONE, 64));
        // a cursor holding another item takes nothing; a cursor of 60 takes only the 4 it has room for
        sp.getInventory().setItem(10, new ItemStack(Items.IRON_INGOT));
        Play.click(menu, Play.invSlot(menu, 10), ContainerInput.PICKUP);
        send(menu, Action.TAKE_STACK, COBBLE);
        // The cursor still holds its single iron ingot.
        assertTrue(menu.getCarried().is(Items.IRON_INGOT) && menu.getCarried().getCount() == 1);
        Play.click(menu, Play.invSlot(menu, 10), ContainerInput.PICKUP);
        sp.getInventory().setItem(11, new ItemStack(Items.COBBLESTONE, 60));
        Play.click(menu, Play.invSlot(menu, 11), ContainerInput.PICKUP);
        send(menu, Action.TAKE_STACK, COBBLE);
        // The cursor is topped up from 60 to 64, and the disk drops from 64 to 60.
        assertEquals(64, menu.getCarried().getCount());
        assertEquals(60, DiskStorage.itemCount(disk, ItemKey.of(COBBLE)));
    }

    // ---- as the player: place, use, click, send

    private void place(ItemLike block, BlockPos pos) {
        // The block is placed by using it from the main hand on the top face at the target's
        // centre. The hand is then emptied and 2 ticks are run.
        ItemStack stack = new ItemStack(block);
        sp.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.useOn(new UseOnContext(sp, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        sp.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Play.tick(2);
    }

    private void use(BlockPos pos) {
        // place() leaves the main hand empty, so this uses the block with an empty hand on its
        // south face. openTerminal and openBay rely on this to open the block's menu.
        sp.gameMode.useItemOn(sp, sp.level(), sp.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
    }

    private TerminalMenu openTerminal(BlockPos pos) {
        use(pos);
        // A tick is run before checking that a TerminalMenu is open.
        Play.tick(1);
        return assertInstanceOf(TerminalMenu.class, sp.containerMenu);
    }

    private DriveBayMenu openBay(BlockPos pos) {
        use(pos);
        return assertInstanceOf(DriveBayMenu.class, sp.containerMenu);
    }

    /** Opens the bay and shift-clicks each disk in from the inventory; returns the bay's disk stacks. */
    private List<ItemStack> loadBay(BlockPos pos, ItemLike... disks) {
        DriveBayMenu menu = openBay(pos);
        // The new disks go into inventory slots 9 and up, one slot per disk.
        for (int i = 0; i < disks.length; i++) sp.getInventory().setItem(9 + i, new ItemStack(disks[i]));
        // All 36 inventory slots are scanned, so anything else in the inventory is shift-clicked
        // as well, not only the new disks.
        for (int i = 0; i < 36; i++)
            if (!sp.getInventory().getItem(i).isEmpty()) Play.click(menu, Play.invSlot(menu, i), ContainerInput.QUICK_MOVE);
        return bay(pos).getDisks();
    }

    private CopperDriveBayBlockEntity bay(BlockPos pos) {
        return (CopperDriveBayBlockEntity) sp.level().getBlockEntity(pos);
    }

    private static void send(AbstractContainerMenu menu, Action action, ItemStack key) {
        // Each action carries the item key and an empty fluid and is sent by the client to the
        // server.
        ClientPacketDistributor.sendToServer(new TerminalActionPayload(menu.containerId, action, key, FluidStack.EMPTY));
    }

}
