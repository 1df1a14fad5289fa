/*
 * Integration tests that act as a player on the running server across three features. The first is
 * the crafting terminal's grid fed from the network, the second a bound chronometer opening that
 * terminal from afar. The third is linkage cards, which let a telegraph with no core reach another
 * telegraph's network. join and leave bracket each test; the first two switch the Source
 * requirement off inside try/finally and set it back. loadDisk and send wrap steps the tests
 * repeat.
 */
package com.dradavio.system;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.dradavio.blocks.TelegraphBlock;
import com.dradavio.blockentity.TelegraphBlockEntity;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.items.PortableChronometerItem;
import com.dradavio.items.TelegraphLinkCardItem;
import com.dradavio.menu.DriveBayMenu;
import com.dradavio.menu.TelegraphMenu;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.network.TerminalActionPayload;
import com.dradavio.network.TerminalActionPayload.Action;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The crafting terminal, the chronometer opening it remotely, and linkage cards (x 15000..15999). */
class LinkJobsTest {
    /**
     * Key for cobblestone, used for every network count in this class.
     */
    private static final ItemKey COBBLE = ItemKey.of(new ItemStack(Items.COBBLESTONE));
    /**
     * The client started in join; its player's open menu holds the client-side entries the tests
     * read.
     */
    private Minecraft mc;
    private ServerPlayer sp;
    private ServerLevel level;
    private Vec3 home;

    @BeforeEach
    void join() {
        home = Play.join();
        mc = StandInLauncher.startClient();
        sp = Play.player();
        level = sp.level();
    }

    @AfterEach
    void leave() {
        Play.leave(home);
    }

    @Test
    void craftingTerminalRefillsTheRingFromTheNetworkAndAChronometerOpensItRemotely() {
        // This network has no Source of its own, so Source is not required while it runs.
        boolean required = Play.requireSource(false);
        try {
            BlockPos core = new BlockPos(15000, 64, 0), terminal = core.below(), bay = core.below(2);
            Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
            Play.place(ModBlocks.CRAFTING_TERMINAL.get(), terminal, Direction.UP);
            Play.place(ModBlocks.COPPER_DRIVE_BAY.get(), bay, Direction.UP);
            Play.tick(2);
            // loadDisk gives the network one 1k disk, so cobblestone not placed in the grid has
            // somewhere to go.
            loadDisk(bay);
            GolemNetwork net = GolemNetwork.get(level, terminal);

            TerminalMenu menu = Play.open(sp, terminal, TerminalMenu.class);
            assertTrue(menu.crafting);
            // 16 cobblestone on the cursor: one into each ring cell (grid = menu slots 1..9), the rest stored
            sp.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 16));
            // Button 0 lifts all 16 onto the cursor; each button-1 click below drops one item into
            // a grid cell.
            Play.click(menu, Play.invSlot(menu, 9), 0, ContainerInput.PICKUP);
            // Cells run 0..8 in rows, so skipping cell 4 leaves the centre empty and fills the
            // eight around it.
            for (int cell = 0; cell < 9; cell++) if (cell != 4) Play.click(menu, 1 + cell, 1, ContainerInput.PICKUP);
            // INSERT_ALL stores the 8 still on the cursor, which gives the network count of 8.
            send(menu, Action.INSERT_ALL);
            assertEquals(8, net.itemCountOf(COBBLE));
            assertTrue(menu.getSlot(0).getItem().is(Items.FURNACE), menu.getSlot(0).getItem().toString());

            // Taking the furnace uses up all eight cells; each is then refilled with one
            // cobblestone from the network's 8, so the network drops to 0.
            Play.click(menu, 0, 0, ContainerInput.PICKUP);
            assertTrue(menu.getCarried().is(Items.FURNACE));
            for (int cell = 0; cell < 9; cell++)
                assertEquals(cell == 4 ? 0 : 1, menu.getSlot(1 + cell).getItem().getCount(), "cell " + cell);
            assertEquals(0, net.itemCountOf(COBBLE), "the ring was refilled from the network");
            assertTrue(menu.getSlot(0).getItem().is(Items.FURNACE), "and crafts again");

            // The furnace is put down in inventory slot 0 so the cursor is empty when the menu
            // closes.
            Play.click(menu, Play.invSlot(menu, 0), 0, ContainerInput.PICKUP);
            sp.closeContainer();
            assertEquals(8, net.itemCountOf(COBBLE), "closing returns the grid");

            // a chronometer bound by shift-right-clicking the core opens the crafting terminal from 40 blocks off
            ItemStack chrono = new ItemStack(ModItems.PORTABLE_CHRONOMETER.get());
            sp.setItemInHand(InteractionHand.MAIN_HAND, chrono);
            sp.setShiftKeyDown(true);
            // Shift is held only for the bind click and released at once, so the later useItem is
            // a plain use.
            chrono.useOn(new UseOnContext(sp, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(core), Direction.UP, core, false)));
            sp.setShiftKeyDown(false);
            assertNotNull(PortableChronometerItem.getBound(chrono));
            // The player stands 40 blocks east of the core's centre, on the same y and z.
            sp.setPos(core.getX() + 40.5, core.getY(), core.getZ() + 0.5);
            sp.gameMode.useItem(sp, level, chrono, InteractionHand.MAIN_HAND);
            TerminalMenu remote = assertInstanceOf(TerminalMenu.class, sp.containerMenu);
            assertTrue(remote.crafting && remote.wireless);
            // One tick lets the server's contents reach the client menu, which must show the 8
            // cobblestone.
            Play.tick(1);
            TerminalMenu shown = assertInstanceOf(TerminalMenu.class, mc.player.containerMenu);
            assertEquals(8, shown.clientEntryOf(new ItemStack(Items.COBBLESTONE)).count());
        } finally {
            GolemConfig.REQUIRE_SOURCE.set(required);
        }
    }

    @Test
    void aPlayerLeavingWithItemsInTheGridThatTheNetworkRefusesDropsThemInTheWorld() {
        boolean required = Play.requireSource(false);
        ServerPlayer guest = StandInLauncher.newPlayer("Guest15050", 0);
        try {
            BlockPos core = new BlockPos(15050, 64, 0), terminal = core.below();
            Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
            Play.place(ModBlocks.CRAFTING_TERMINAL.get(), terminal, Direction.UP);
            Play.tick(2);
            // The guest's inventory is cleared first, so the later emptiness check fails only if
            // the grid items were handed to him.
            guest.getInventory().clearContent();
            TerminalMenu menu = Play.open(guest, terminal, TerminalMenu.class);
            Play.putIn(guest, 1, new ItemStack(Items.COBBLESTONE, 3)); // no disk stores it
            assertEquals(3, menu.getSlot(1).getItem().getCount());
            // Removing the guest from the player list makes him leave; with no disk the network
            // cannot take the 3 cobblestone.
            level.getServer().getPlayerList().remove(guest);
            assertTrue(guest.getInventory().isEmpty(), "not kept by the player who left");
            // Play.drops counts the cobblestone dropped at the guest's last position.
            assertEquals(3, Play.drops(level, guest.blockPosition(), Items.COBBLESTONE));
        } finally {
            GolemConfig.REQUIRE_SOURCE.set(required);
        }
    }

    @Test
    void linkageCardWrittenAtALinksBAndAResetOnAOutdatesIt() {
        // A: telegraph, the core on its back ground cell (a creative jar beside it), a bay in front
        BlockPos a = new BlockPos(15100, 64, 0), b = new BlockPos(15150, 64, 0);
        Play.place(ModBlocks.CRYO_SOURCE_TELEGRAPH.get(), a, Direction.UP);
        Direction facing = level.getBlockState(a).getValue(TelegraphBlock.FACING);
        // The core is placed above the telegraph's BASE_BACK part, worked out from the facing the
        // block actually took, and the jar sits one step further back.
        BlockPos core = TelegraphBlock.partPos(a, facing, TelegraphBlock.Part.BASE_BACK).above();
        Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
        Play.place(ModBlocks.CREATIVE_SOURCE_JAR.get(), core.relative(facing.getOpposite()), Direction.UP);
        BlockPos bay = a.relative(facing);
        Play.place(ModBlocks.COPPER_DRIVE_BAY.get(), bay, Direction.UP);
        // B: a telegraph with an analog terminal in front and no core
        Play.place(ModBlocks.CRYO_SOURCE_TELEGRAPH.get(), b, Direction.UP);
        BlockPos terminal = b.relative(level.getBlockState(b).getValue(TelegraphBlock.FACING));
        Play.place(ModBlocks.ANALOG_TERMINAL.get(), terminal, Direction.UP);
        Play.tick(21);
        loadDisk(bay);
        assertTrue(GolemNetwork.get(level, bay).isOnline());
        // A's network stores 10 cobblestone, while B's terminal, with no core, is offline before
        // any link.
        assertTrue(GolemNetwork.get(level, bay).insertItem(new ItemStack(Items.COBBLESTONE, 10), false).isEmpty());
        assertFalse(GolemNetwork.get(level, terminal).isOnline());

        // a blank card put into A's write slot is written with A's link, then goes into B's memory slot
        TelegraphMenu menuA = Play.open(sp, a, TelegraphMenu.class);
        // The blank card is shift-clicked into A's menu; clicking menu slot 1 then picks it up
        // already written.
        Play.shiftClickIn(menuA, new ItemStack(ModItems.AETHERIAL_LINKAGE.get()));
        Play.click(menuA, 1, 0, ContainerInput.PICKUP);
        assertNotNull(TelegraphLinkCardItem.link(menuA.getCarried()), "written at A");
        // The written card is put down in inventory slot 9, from where a QUICK_MOVE at B sends it
        // into B's memory slot.
        Play.click(menuA, Play.invSlot(menuA, 9), 0, ContainerInput.PICKUP);
        sp.closeContainer();
        TelegraphMenu menuB = Play.open(sp, b, TelegraphMenu.class);
        Play.click(menuB, Play.invSlot(menuB, 9), 0, ContainerInput.QUICK_MOVE);
        TelegraphBlockEntity teleB = (TelegraphBlockEntity) level.getBlockEntity(b);
        assertFalse(teleB.memoryCard().isEmpty());
        assertEquals(TelegraphLinks.Status.LINKED, menuB.status());
        sp.closeContainer();
        Play.tick(21);

        // the terminal on B lists A's storage
        Play.open(sp, terminal, TerminalMenu.class);
        Play.tick(1);
        TerminalMenu shown = assertInstanceOf(TerminalMenu.class, mc.player.containerMenu);
        // After 21 ticks B's terminal, read through the client menu, lists A's 10 cobblestone.
        assertEquals(10, shown.clientEntryOf(new ItemStack(Items.COBBLESTONE)).count());
        sp.closeContainer();

        // reset on A: B's card is outdated and B's terminal no longer reaches A
        Play.use(sp, a);
        mc.gameMode.handleInventoryButtonClick(sp.containerMenu.containerId, TelegraphMenu.BUTTON_RESET);
        sp.closeContainer();
        // The status is read straight from B's block entity, without opening B's menu.
        assertEquals(TelegraphLinks.Status.OUTDATED, TelegraphLinks.status(teleB));
        Play.tick(21);
        // Once ticked, the terminal is offline and counts no cobblestone at all.
        assertFalse(GolemNetwork.get(level, terminal).isOnline());
        assertEquals(0, GolemNetwork.get(level, terminal).itemCountOf(COBBLE));
    }

    // ---- as the player

    /** Opens the bay and shift-clicks a 1k item disk into it. */
    private void loadDisk(BlockPos bay) {
        DriveBayMenu menu = Play.open(sp, bay, DriveBayMenu.class);
        Play.shiftClickIn(menu, new ItemStack(ModItems.COPPER_DISK_1K.get()));
        assertTrue(sp.getInventory().getItem(9).isEmpty());
        sp.closeContainer();
        Play.tick(2);
    }

    private static void send(AbstractContainerMenu menu, Action action) {
        // Sends the action as the client with empty item and fluid stacks.
        ClientPacketDistributor.sendToServer(new TerminalActionPayload(menu.containerId, action, ItemStack.EMPTY, FluidStack.EMPTY));
    }
}
