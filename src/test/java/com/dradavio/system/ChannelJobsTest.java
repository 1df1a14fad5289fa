/*
 * Integration tests that build small networks in a running server world through the Play helpers
 * and then act as a player would: placing blocks, clicking with items, opening menus and sending
 * payloads. Each test uses its own coordinates so the networks stay apart. Each one ticks the
 * world so the network can update, then checks what blocks, block entities, menus and chests
 * report. join and leave bracket every test, switching the Source requirement off and then
 * restoring it, and the private helpers at the end wrap the player actions the tests share.
 */
package com.dradavio.system;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.dradavio.blockentity.ChannelCounterBlockEntity;
import com.dradavio.blockentity.PipeBlockEntity;
import com.dradavio.blocks.SnowPipeBlock;
import com.dradavio.blocks.SnowPipeBlock.Link;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.menu.BusMenu;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.network.FuzzyTagPayload;
import com.dradavio.network.TerminalActionPayload;
import com.dradavio.network.TerminalActionPayload.Action;
import com.dradavio.upgrade.RedstoneMode;


import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Channels through bushing, counter and pipes; redstone, fuzzy and tag settings (x 16000..16999). */
class ChannelJobsTest {
    /**
     * The client started in join; the pulse test clicks menu buttons through its gameMode.
     */
    private Minecraft mc;
    private ServerPlayer sp;
    private Vec3 home;
    /**
     * The REQUIRE_SOURCE value in force before join, kept so leave can write it back.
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
        // AfterEach runs even when the test fails, so the setting is restored either way.
        GolemConfig.REQUIRE_SOURCE.set(requireSource);
    }

    @Test
    void bushingAndCounterShowTheLoadThatPipesCarryAndAPlugCutsIt() {
        // The bushing sits east of the core, the two pipes run east one block lower, and the
        // terminal ends the line with the counter on its north side.
        BlockPos core = new BlockPos(16000, 64, 16000), bushing = core.east(), pipeA = bushing.below(),
                pipeB = pipeA.east(), terminal = pipeB.east(), counter = terminal.north();
        Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
        Play.place(ModBlocks.CABLE_BUSHING.get(), bushing, Direction.EAST);
        Play.place(ModBlocks.BASIC_SNOW_PIPE.get(), pipeA, Direction.DOWN);
        Play.place(ModBlocks.BASIC_SNOW_PIPE.get(), pipeB, Direction.EAST);
        Play.place(ModBlocks.ANALOG_TERMINAL.get(), terminal, Direction.EAST);
        // clicked on the terminal's north face: the counter hangs on the terminal
        Play.place(ModBlocks.CHANNEL_COUNTER.get(), counter, Direction.NORTH);
        Play.tick(21);

        // Pipe B must see pipe A to the west and the terminal to the east for the terminal's
        // channel to reach the bushing.
        assertEquals(Link.PIPE, SnowPipeBlock.link(sp.level().getBlockState(pipeB), Direction.WEST));
        assertEquals(Link.DEVICE, SnowPipeBlock.link(sp.level().getBlockState(pipeB), Direction.EAST));
        // a lone core: lines of 8; the terminal's channel runs through the bushing
        String said = report(bushing);
        assertTrue(said.contains("Line load: 1 / 8, channels: 1 / 8"), said);
        ChannelCounterBlockEntity shown = (ChannelCounterBlockEntity) sp.level().getBlockEntity(counter);
        assertTrue(shown.online());
        // used() counts the same single channel the bushing reports, while capacity() is compared
        // to 16 rather than to the line's 8.
        assertEquals(1, shown.used());
        assertEquals(16, shown.capacity(), "the terminal's own capacity (deviceChannels)");

        // a plug on the pipe's face toward the terminal cuts the terminal off
        sp.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PIPE_PLUG.get()));
        // The east face of pipe B is the one toward the terminal, so the pipe-to-pipe link on its
        // west side is left in place.
        plug(pipeB, Direction.EAST);
        assertTrue(((PipeBlockEntity) sp.level().getBlockEntity(pipeB)).isPlugged(Direction.EAST));
        assertEquals(Link.NONE, SnowPipeBlock.link(sp.level().getBlockState(pipeB), Direction.EAST));
        // The same ticks run again before reading; the counter object fetched earlier is reused,
        // so it is that block entity that must now report offline.
        Play.tick(21);
        said = report(bushing);
        assertTrue(said.contains("Line load: 0 / 8, channels: 0 / 8"), said);
        assertFalse(shown.online());
        assertEquals(0, shown.used());
    }

    @Test
    void aPlugOnTheFarPipeOfAContactAlsoCutsItAndASecondClickTakesItBack() {
        // Same layout as the first test without the counter, 300 blocks further east.
        BlockPos core = new BlockPos(16300, 64, 16000), pipeA = core.east().below(), pipeB = pipeA.east(),
                terminal = pipeB.east();
        Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
        Play.place(ModBlocks.CABLE_BUSHING.get(), core.east(), Direction.EAST);
        Play.place(ModBlocks.BASIC_SNOW_PIPE.get(), pipeA, Direction.DOWN);
        Play.place(ModBlocks.BASIC_SNOW_PIPE.get(), pipeB, Direction.EAST);
        Play.place(ModBlocks.ANALOG_TERMINAL.get(), terminal, Direction.EAST);
        Play.tick(2);
        assertTrue(GolemNetwork.get(sp.level(), core).isDeviceActive(terminal));

        // plugged on B's face toward A: A's own face stays open, the contact is cut all the same
        sp.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PIPE_PLUG.get(), 2));
        // The plug goes on B's west face, toward A, yet the next check reads A's east face, so a
        // plug on either end cuts the link for both pipes.
        plug(pipeB, Direction.WEST);
        assertEquals(1, plugs(), "the plug was used");
        assertEquals(Link.NONE, SnowPipeBlock.link(sp.level().getBlockState(pipeA), Direction.EAST));
        Play.tick(2);
        // Pipe B leaves the core's network, and with it the terminal, which reached the core only
        // through B.
        assertFalse(GolemNetwork.get(sp.level(), core).contains(pipeB));
        assertFalse(GolemNetwork.get(sp.level(), core).isDeviceActive(terminal));

        // Clicking the plugged face again with a plug in hand takes the plug out instead of adding
        // one, as the count of 2 shows.
        plug(pipeB, Direction.WEST);
        assertEquals(2, plugs(), "the plug came back");
        assertEquals(Link.PIPE, SnowPipeBlock.link(sp.level().getBlockState(pipeA), Direction.EAST));
        Play.tick(2);
        assertTrue(GolemNetwork.get(sp.level(), core).isDeviceActive(terminal));
    }

    @Test
    void redstoneModuleHoldsTheImportBusUntilItIsPowered() {
        // Play.terminalNetwork sets up a network around core with a 1k disk; an empty result fails
        // the test at once. The bay lies two below the core, the bus east of the bay and the chest
        // east of the bus.
        BlockPos core = new BlockPos(16100, 64, 16000), bay = core.below(2), busPos = bay.east();
        assertFalse(Play.terminalNetwork(core, ModItems.COPPER_DISK_1K.get()).isEmpty());
        Container box = Play.chest(busPos.east(), new ItemStack(Items.COBBLESTONE, 64));
        Play.place(ModBlocks.VACUUM_IMPORT_BUS.get(), busPos, Direction.WEST);
        // upgrade asserts the module left inventory slot 9, so a refused module fails here rather
        // than showing up later as a wrong count.
        upgrade(openBus(busPos), ModItems.REDSTONE_MODULE.get());
        sp.closeContainer();
        Play.tick(60);
        assertEquals(64, Play.count(box, Items.COBBLESTONE), "unpowered, the bus waits");

        // A redstone block north of the bus powers it; after 120 ticks all 64 have moved into the
        // network reached through the bay.
        Play.place(Blocks.REDSTONE_BLOCK, busPos.north(), Direction.UP);
        Play.tick(120);
        assertEquals(0, Play.count(box, Items.COBBLESTONE));
        assertEquals(64, GolemNetwork.get(sp.level(), bay).itemCountOf(ItemKey.of(new ItemStack(Items.COBBLESTONE))));
    }

    @Test
    void inPulseModeEachRisingEdgeRunsOneOperation() {
        BlockPos core = new BlockPos(16400, 64, 16000), bay = core.below(2), busPos = bay.east();
        assertFalse(Play.terminalNetwork(core, ModItems.COPPER_DISK_1K.get()).isEmpty());
        Container box = Play.chest(busPos.east(), new ItemStack(Items.COBBLESTONE, 64));
        Play.place(ModBlocks.VACUUM_IMPORT_BUS.get(), busPos, Direction.WEST);
        BusMenu bus = openBus(busPos);
        upgrade(bus, ModItems.REDSTONE_MODULE.get());
        // the redstone button: high -> low -> pulse
        mc.gameMode.handleInventoryButtonClick(bus.containerId, 10);
        mc.gameMode.handleInventoryButtonClick(bus.containerId, 10);
        assertEquals(RedstoneMode.PULSE, bus.redstoneMode());
        sp.closeContainer();
        Play.tick(40);
        assertEquals(64, Play.count(box, Items.COBBLESTONE), "no edge yet");

        // Placing the block is one rising edge, so after 40 ticks only part of the 64 may have
        // left the chest.
        Play.place(Blocks.REDSTONE_BLOCK, busPos.north(), Direction.UP);
        Play.tick(40);
        int left = Play.count(box, Items.COBBLESTONE);
        assertTrue(left > 0 && left < 64, "one operation moved " + (64 - left));
        Play.tick(60);
        assertEquals(left, Play.count(box, Items.COBBLESTONE), "staying powered is no new edge");

        // Removing the block and ticking 5 times drops the power, so placing it again makes a new
        // edge.
        sp.level().removeBlock(busPos.north(), false);
        Play.tick(5);
        Play.place(Blocks.REDSTONE_BLOCK, busPos.north(), Direction.UP);
        Play.tick(40);
        assertTrue(Play.count(box, Items.COBBLESTONE) < left, "the next edge runs again");
    }

    @Test
    void fuzzyCardLetsTheExportFilterMatchADamagedToolAndATagFilterAnyItemInTheTag() {
        BlockPos core = new BlockPos(16200, 64, 16000), bay = core.below(2), busPos = bay.east();
        // a worn tool counts as gear (4000 units): a 16k disk holds it
        assertFalse(Play.terminalNetwork(core, ModItems.COPPER_DISK_16K.get()).isEmpty());
        ItemStack worn = new ItemStack(Items.IRON_PICKAXE);
        // Damage 100 makes the stored pickaxe differ from the undamaged pickaxe used as a filter
        // below.
        worn.setDamageValue(100);
        insert(core.below(), worn);
        insert(core.below(), new ItemStack(ModItems.COPPER_DISK_4K.get()));
        Container box = Play.chest(busPos.east(), ItemStack.EMPTY);
        Play.place(ModBlocks.INJECTOR_EXPORT_BUS.get(), busPos, Direction.WEST);
        BusMenu bus = openBus(busPos);
        // Filter slot 0 holds an undamaged pickaxe and slot 1 a 1k disk; slot 1 is the one the tag
        // payload later names.
        filter(bus, Items.IRON_PICKAXE);
        filter(bus, ModItems.COPPER_DISK_1K.get());
        sp.closeContainer();
        Play.tick(60);
        assertTrue(box.isEmpty(), "exact filters match neither");

        // The card goes in through a fresh menu; with it the damaged pickaxe matches its filter,
        // but the 4k disk still does not match the 1k filter.
        upgrade(openBus(busPos), ModItems.FUZZY_CARD.get());
        sp.closeContainer();
        Play.tick(60);
        assertEquals(1, Play.count(box, Items.IRON_PICKAXE));
        assertEquals(0, Play.count(box, ModItems.COPPER_DISK_4K.get()), "fuzzy without a tag: the same item only");

        // the tag picker sends the chosen tag of the 1k disk's filter (slot 1)
        bus = openBus(busPos);
        // The payload carries the menu id, filter slot 1 and a tag id; it is sent while the bus
        // menu is still open, before closeContainer.
        ClientPacketDistributor.sendToServer(new FuzzyTagPayload(bus.containerId, 1, "golem_logix:not_gear"));
        sp.closeContainer();
        Play.tick(60);
        assertEquals(1, Play.count(box, ModItems.COPPER_DISK_4K.get()));
    }

    // ---- the network and the chest

    /** What the player is told on right-clicking the block. */
    private String report(BlockPos pos) {
        // Play.console collects the text produced while Play.use right-clicks pos as sp, so
        // callers can search it for the load line.
        return Play.console(() -> Play.use(sp, pos));
    }

    // ---- as the player: open, click, send
    private int plugs() {
        // Counts plugs across every inventory slot, so a plug that lands in another slot still
        // counts.
        int n = 0;
        Inventory inv = sp.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(ModItems.PIPE_PLUG.get())) n += inv.getItem(i).getCount();
        return n;
    }

    /** Clicks the pipe with the item in hand (a plug) just inside its {@code side} face. */
    private void plug(BlockPos pipe, Direction side) {
        // Moving 0.4 of a block from the centre toward the face keeps the hit point inside the
        // block, just short of the face at 0.5.
        Vec3 hit = Vec3.atCenterOf(pipe).add(side.getStepX() * 0.4, side.getStepY() * 0.4, side.getStepZ() * 0.4);
        sp.getMainHandItem().useOn(new UseOnContext(sp, InteractionHand.MAIN_HAND, new BlockHitResult(hit, side, pipe, false)));
    }


    private BusMenu openBus(BlockPos pos) {
        return Play.open(sp, pos, BusMenu.class);
    }

    /** Shift-clicks the item from the inventory into the first free filter slot. */
    private void filter(BusMenu menu, ItemLike item) {
        Play.shiftClickIn(menu, new ItemStack(item));
        // Slot 9 is emptied without a check, unlike in upgrade, so whatever the shift-click left
        // there does not carry into the next step.
        sp.getInventory().setItem(9, ItemStack.EMPTY);
    }

    /** Shift-clicks an upgrade from the inventory into the bus. */
    private void upgrade(BusMenu menu, ItemLike module) {
        Play.shiftClickIn(menu, new ItemStack(module));
        assertTrue(sp.getInventory().getItem(9).isEmpty(), "the upgrade went into the bus");
    }

    /** Opens the terminal and puts the stack in from the cursor. */
    private void insert(BlockPos terminal, ItemStack stack) {
        TerminalMenu menu = Play.open(sp, terminal, TerminalMenu.class);
        Play.tick(1);
        // The stack is put in inventory slot 9 and picked up onto the cursor, so the INSERT_ALL
        // sent next acts on what the cursor holds.
        sp.getInventory().setItem(9, stack);
        Play.click(menu, Play.invSlot(menu, 9), ContainerInput.PICKUP);
        ClientPacketDistributor.sendToServer(new TerminalActionPayload(menu.containerId, Action.INSERT_ALL, ItemStack.EMPTY, FluidStack.EMPTY));
        assertTrue(menu.getCarried().isEmpty(), "all of it went in");
        sp.closeContainer();
    }
}
