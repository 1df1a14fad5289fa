/*
 * Drives a running server and client through the mod's client side. The tests check that client
 * start registers a screen for each menu, a renderer for each renderer class, the golem key
 * mappings, one HUD layer, the punch card item model and the book command. They also check that
 * machine screens open from their blocks and that their widgets change server state, that the
 * terminal's search box filters its list, that Ctrl+E opens the terminal through the chronometer,
 * and that a hammer's left click on the saturator counts as a strike. join and leave reset the
 * player, both inventories, the screen and the modifier keys around each test.
 */
package com.dradavio.client;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.dradavio.blockentity.BusBlockEntity;
import com.dradavio.blockentity.CopperDriveBayBlockEntity;
import com.dradavio.blockentity.ManaSaturatorBlockEntity;
import com.dradavio.blockentity.SecurityTerminalBlockEntity;
import com.dradavio.client.book.BookScreen;
import com.dradavio.client.ghost.GolemKeys;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.init.ModMenus;
import com.dradavio.items.ForgeHammerItem;
import com.dradavio.items.IdentityPunchCardItem;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.security.SecurityPermission;
import com.dradavio.upgrade.RedstoneMode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client's start, the machine screens and the client's payloads (x 12000..12999). */
class ClientJobsTest {
    /**
     * The client; its screen, inventory and modifier state are what the tests drive and read back.
     */
    private Minecraft mc;
    /**
     * The server-side player; block uses, inventory setup and menu state are read through it.
     */
    private ServerPlayer sp;
    /**
     * Where the player stood at join, so leave can undo the setPos calls in the chronometer and
     * hammer tests.
     */
    private Vec3 home;

    @BeforeEach
    void join() {
        // The server is fetched first, before the client starts and before the player is read from
        // it.
        Play.server();
        mc = StandInLauncher.startClient();
        sp = Play.player();
        home = sp.position();
        // Each test starts with no open menu and an empty inventory, so inventory slots 9 and 10
        // hold only what the test puts there.
        sp.closeContainer();
        sp.getInventory().clearContent();
    }

    @AfterEach
    void leave() {
        // Undoes everything the tests change: open menu, client screen, held modifier bits, both
        // inventories and position.
        sp.closeContainer();
        mc.setScreen(null);
        // Clears the shift (1) or control (2) bit a failed test may have left set, so the next
        // test's clicks are plain clicks.
        mc.setModifiers(0);
        sp.getInventory().clearContent();
        // The client's inventory is its own copy, so it is emptied as well as the server's.
        mc.player.getInventory().clearContent();
        sp.setPos(home.x, home.y, home.z);
    }

    @Test
    void clientStartRegistersEveryScreenRendererKeyLayerItemModelAndCommand() throws Exception {
        // Each public static Supplier field of ModMenus is resolved to its MenuType, and that type
        // must have a screen registered; other fields are skipped.
        for (Field f : ModMenus.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && Supplier.class.isAssignableFrom(f.getType()))
                assertTrue(MenuScreens.registered().contains((MenuType<?>) ((Supplier<?>) f.get(null)).get()), "screen for " + f.getName());
        }
        // every block entity renderer the client package defines was made for a block entity type
        Set<Class<?>> defined = new HashSet<>(), made = new HashSet<>();
        ClassLoader loader = ClientJobsTest.class.getClassLoader();
        // Finds the location the client classes were loaded from and resolves the client package
        // inside it, so every compiled class there can be listed.
        Path root = Path.of(DradaVioClientEvents.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("com/dradavio/client");
        try (Stream<Path> files = Files.walk(root)) {
            // Each path relative to the root becomes a class name: "ghost/Foo.class" loses its
            // 6-character ".class" suffix and turns into "com.dradavio.client.ghost.Foo";
            // backslashes are turned into slashes first for Windows paths.
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String rel = root.relativize(file).toString().replace('\\', '/');
                // initialize=false loads each class without running its static initializers.
                Class<?> c = Class.forName("com.dradavio.client." + rel.substring(0, rel.length() - 6).replace('/', '.'), false, loader);
                // Only concrete renderer classes count, since interfaces and abstract bases are
                // never made for a type.
                if (BlockEntityRenderer.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) defined.add(c);
            }
        }
        // Asks, for each block entity type in ModBlockEntities, for the renderer the client made;
        // null means that type has none.
        for (Field f : ModBlockEntities.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !Supplier.class.isAssignableFrom(f.getType())) continue;
            BlockEntityRenderer<?, ?> r = StandInLauncher.blockEntityRenderer((BlockEntityType<?>) ((Supplier<?>) f.get(null)).get());
            if (r != null) made.add(r.getClass());
        }
        // Guards against two empty sets passing the equality below when the scan finds no classes.
        assertFalse(defined.isEmpty());
        // Equality both ways: every defined renderer was made, and no made renderer comes from
        // outside the package.
        assertEquals(defined, made);

        // Each KeyMapping field of GolemKeys must be among the options' key mappings; f.get(null)
        // reads it as a static field.
        for (Field f : GolemKeys.class.getFields())
            if (f.getType() == KeyMapping.class) assertTrue(Arrays.asList(mc.options.keyMappings).contains(f.get(null)), f.getName());
        assertEquals(1, mc.hudLayers().size(), "the ghost projection's HUD");
        assertSame(PunchCardModel.Unbaked.MAP_CODEC, ItemModels.ID_MAPPER.get(Identifier.fromNamespaceAndPath("golem_logix", "punch_card")));
        // A result of 1 means the command ran; the book screen appears only after the client
        // ticks.
        assertEquals(1, StandInLauncher.runCommand(sp, "dradavio_book overview"));
        StandInLauncher.tickClient();
        assertInstanceOf(BookScreen.class, mc.screen);
    }

    /**
     * A machine screen: its block, the stack the player shift-clicks in on the opened screen (or null), the widget clicked
     * (its centre, relative to the screen's image), and the server state read before and after the click.
     */
    private record ScreenCase(String name, Supplier<? extends Block> block, Class<?> screen, Supplier<ItemStack> put,
                              int[] widget, Function<BlockEntity, Object> state, Object before, Object after) {
    }

    @Test
    void machineScreensOpenFromTheirBlocksAndTheirButtonsChangeTheServersMenuState() {
        // Widget centres are written as origin plus offset, e.g. {-21 + 10, 4 + 10} is (-11, 14),
        // to the left of the image since x is negative.
        List<ScreenCase> cases = List.of(
                // the redstone side button (first side button, left of the panel) shows once a redstone module is in
                new ScreenCase("import bus redstone mode", ModBlocks.VACUUM_IMPORT_BUS, BusScreen.class,
                        () -> new ItemStack(ModItems.REDSTONE_MODULE.get()), new int[]{-21 + 10, 4 + 10},
                        be -> ((BusBlockEntity) be).redstone().mode(), RedstoneMode.HIGH, RedstoneMode.LOW),
                // the priority panel's +10 button (a menu button)
                new ScreenCase("drive bay priority", ModBlocks.COPPER_DRIVE_BAY, DriveBayScreen.class, null,
                        new int[]{114 + 28 + 13, 18 + 38 + 7}, be -> ((CopperDriveBayBlockEntity) be).getPriority(), 0, 10),
                // the first permission button sends SecurityTogglePayload for the selected (first) clearance card
                new ScreenCase("security terminal insert permission", ModBlocks.SECURITY_TERMINAL, SecurityTerminalScreen.class,
                        () -> IdentityPunchCardItem.of(UUID.nameUUIDFromBytes(new byte[]{1}), "Guest", 0), new int[]{52 + 10, 72 + 10},
                        be -> IdentityPunchCardItem.getPermissions(((SecurityTerminalBlockEntity) be).getCards().getItem(0)),
                        0, SecurityPermission.INSERT.mask));
        // Each case adds 20 before placing, so the machines stand at x 12020, 12040 and 12060,
        // apart from each other and from other tests.
        int x = 12000;
        for (ScreenCase c : cases) {
            BlockPos pos = new BlockPos(x += 20, 64, 0);
            Play.place(c.block().get(), pos, Direction.UP);
            // Slot 9 is the first main-inventory slot; the stack is moved into the machine by
            // shift-click once its screen is open.
            if (c.put() != null) sp.getInventory().setItem(9, c.put().get());
            // CONSUME from the use means the block took the click and opened its menu.
            assertEquals(InteractionResult.CONSUME, Play.use(sp, pos), c.name());
            AbstractContainerScreen<?> screen = assertInstanceOf(AbstractContainerScreen.class, mc.screen, c.name());
            assertInstanceOf(c.screen(), screen, c.name());
            // The client tick lets the screen catch up with the moved stack; the redstone button,
            // for one, shows only after the module is in.
            if (c.put() != null) {
                shiftClickSlotOf(screen, 9);
                StandInLauncher.tickClient();
            }
            // State is read from the server's block entity, so a passing case shows the click
            // reached the server, not just the screen.
            BlockEntity be = sp.level().getBlockEntity(pos);
            assertEquals(c.before(), c.state().apply(be), c.name());
            // mc.click returns true only when something on the screen took the click; the server
            // tick below processes what it sent.
            assertTrue(mc.click(screen.getGuiLeft() + c.widget()[0], screen.getGuiTop() + c.widget()[1], 0), c.name());
            Play.tick(1);
            assertEquals(c.after(), c.state().apply(be), c.name());
            // Closed so the next case opens its own menu.
            sp.closeContainer();
        }
    }

    @Test
    void terminalSearchBoxFiltersTheList() {
        // Placed at x 12200, clear of the screen cases above.
        BlockPos core = new BlockPos(12200, 64, 0);
        // the core links downward to the terminal and the bay; the creative jar beside it powers it
        Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
        Play.place(ModBlocks.CREATIVE_SOURCE_JAR.get(), core.east(), Direction.UP);
        Play.place(ModBlocks.ANALOG_TERMINAL.get(), core.below(), Direction.UP);
        Play.place(ModBlocks.COPPER_DRIVE_BAY.get(), core.below(2), Direction.UP);
        Play.tick(21);
        // A 1k disk is shift-clicked into the drive bay to give the network storage for the items
        // the terminal takes in.
        sp.getInventory().setItem(9, new ItemStack(ModItems.COPPER_DISK_1K.get()));
        Play.use(sp, core.below(2));
        shiftClickSlotOf((AbstractContainerScreen<?>) mc.screen, 9);
        sp.closeContainer();

        // Two distinct items in slots 9 and 10, so the filter below has one match and one miss.
        sp.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 64));
        sp.getInventory().setItem(10, new ItemStack(Items.IRON_INGOT, 7));
        Play.use(sp, core.below());
        AbstractContainerScreen<?> screen = assertInstanceOf(TerminalScreen.class, mc.screen);
        shiftClickSlotOf(screen, 9);
        shiftClickSlotOf(screen, 10);
        // Two server ticks then a client tick, so the stored items are synced before the list is
        // read.
        Play.tick(2);
        StandInLauncher.tickClient();
        assertEquals(Set.of(Items.COBBLESTONE, Items.IRON_INGOT), listed(screen));

        // The box's origin on the image is (97, 8); adding 5 to each lands inside it.
        int boxX = screen.getGuiLeft() + 97 + 5, boxY = screen.getGuiTop() + 8 + 5;
        // The left click focuses the box so the typed text goes into it.
        mc.click(boxX, boxY, 0);
        // "iron" matches the ingot and not cobblestone, so only one item stays.
        mc.type("iron");
        assertEquals(Set.of(Items.IRON_INGOT), listed(screen));
        // a right click empties the box (the terminal remembers its last search for the next screen)
        mc.click(boxX, boxY, 1);
        assertEquals(Set.of(Items.COBBLESTONE, Items.IRON_INGOT), listed(screen));
    }

    @Test
    void chronometerKeyOpensTheTerminalThroughItsPayload() {
        // The jar sits right beside the core.
        BlockPos core = new BlockPos(12400, 64, 0), jar = core.east();
        Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
        Play.place(ModBlocks.CREATIVE_SOURCE_JAR.get(), jar, Direction.UP);
        Play.tick(21);
        ItemStack chrono = new ItemStack(ModItems.PORTABLE_CHRONOMETER.get());
        // Stands the player 2 blocks south of the core's centre.
        sp.setPos(core.getX() + 0.5, core.getY(), core.getZ() + 2.5);
        sp.setItemInHand(InteractionHand.MAIN_HAND, chrono);
        // shift-right-click binds it to the core, a right click on the jar charges it
        sp.setShiftKeyDown(true);
        useOn(chrono, core);
        sp.setShiftKeyDown(false);
        useOn(chrono, jar);

        // Modifier bits follow GLFW: 2 is control, so this presses Ctrl+E.
        mc.setModifiers(2);
        mc.pressKey(GLFW.GLFW_KEY_E);
        mc.releaseKey(GLFW.GLFW_KEY_E);
        mc.setModifiers(0);
        // Order matters: the client tick sends the key's payload, the server tick opens the menu,
        // and the second client tick shows the screen.
        StandInLauncher.tickClient();
        Play.tick(1);
        StandInLauncher.tickClient();
        assertInstanceOf(TerminalMenu.class, sp.containerMenu);
        assertInstanceOf(TerminalScreen.class, mc.screen);
    }

    @Test
    void hammerLeftClickOnTheSaturatorSendsAStrikeThatCounts() {
        ServerLevel level = Play.server().overworld();
        // The jar is 3 blocks west of the saturator.
        BlockPos anvil = new BlockPos(12600, 64, 0), jar = anvil.relative(Direction.WEST, 3);
        Play.place(ModBlocks.MANA_SATURATOR.get(), anvil, Direction.UP);
        Play.place(ModBlocks.CREATIVE_SOURCE_JAR.get(), jar, Direction.UP);
        ItemStack hammer = new ItemStack(ModItems.FORGE_HAMMER.get());
        sp.setPos(anvil.getX() + 0.5, anvil.getY(), anvil.getZ() + 2.5);
        sp.setItemInHand(InteractionHand.MAIN_HAND, hammer);
        // Right-clicking the jar with the hammer charges it; the charge check below expects it
        // full.
        useOn(hammer, jar);
        // The item is put on the saturator through the server game mode's normal use path, as a
        // player's right click would.
        sp.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RAW_IRON_MIND.get()));
        sp.gameMode.useItemOn(sp, level, sp.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(anvil), Direction.UP, anvil, false));
        sp.setItemInHand(InteractionHand.MAIN_HAND, hammer);
        Play.tick(1); // the server's inventory reaches the client's hand
        StandInLauncher.tickClient();

        // startDestroyBlock returns false when the hammer's click is taken as a strike instead of
        // starting to mine.
        assertFalse(mc.gameMode.startDestroyBlock(anvil, Direction.UP), "the hammer's click does not mine the anvil");
        Play.tick(1);
        ManaSaturatorBlockEntity be = (ManaSaturatorBlockEntity) level.getBlockEntity(anvil);
        assertEquals(1, be.manualHits());
        // One strike costs exactly STRIKE_COST from a full charge.
        assertEquals(ForgeHammerItem.MAX_CHARGE - ForgeHammerItem.STRIKE_COST, ForgeHammerItem.getCharge(hammer));
        sp.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Play.tick(6);
        // With an empty hand the click falls through to normal mining, which returns true.
        assertTrue(mc.gameMode.startDestroyBlock(anvil, Direction.UP), "an empty hand's click is not taken");
        Play.tick(1);
        assertEquals(1, be.manualHits(), "and sends no strike");
    }

    /** The items drawn inside the terminal's list, 9 columns of 18 pixels from (10, 24), in the next frame. */
    private Set<Item> listed(AbstractContainerScreen<?> screen) {
        // Extracting a frame records every item drawn; the terminal's menu gives the number of
        // visible rows.
        GuiGraphicsExtractor g = mc.extractFrame(0, 0);
        int lx = screen.getGuiLeft() + 10, ly = screen.getGuiTop() + 24, rows = ((TerminalMenu) screen.getMenu()).rows;
        Set<Item> out = new HashSet<>();
        for (GuiGraphicsExtractor.DrawnItem d : g.items()) {
            // The list is 162 pixels wide (9 × 18) and rows × 18 high, e.g. 108 for 6 rows; items
            // outside it, such as the player's inventory, are ignored, and the set drops repeats.
            if (d.x() >= lx && d.x() < lx + 162 && d.y() >= ly && d.y() < ly + rows * 18) out.add(d.stack().getItem());
        }
        return out;
    }

    private void shiftClickSlotOf(AbstractContainerScreen<?> screen, int inventorySlot) {
        // Modifier bit 1 is shift; it is cleared afterwards so later clicks are plain.
        mc.setModifiers(1);
        clickSlotOf(screen, inventorySlot);
        mc.setModifiers(0);
    }

    /** Clicks the screen's slot showing this player inventory slot. */
    private void clickSlotOf(AbstractContainerScreen<?> screen, int inventorySlot) {
        for (Slot s : screen.getMenu().slots) {
            // Only slots backed by the player's Inventory match; the machine's own slots are
            // skipped.
            if (s.container instanceof Inventory && s.getContainerSlot() == inventorySlot) {
                // Slots are 16 pixels square, so +8 clicks the middle.
                mc.click(screen.getGuiLeft() + s.x + 8, screen.getGuiTop() + s.y + 8, 0);
                return;
            }
        }
        fail("no slot for inventory slot " + inventorySlot);
    }

    /** The server player right-clicks the block with this stack (in their main hand). */
    private void useOn(ItemStack stack, BlockPos pos) {
        // Calls the stack's own useOn directly, with a hit on the top face at the block's centre.
        stack.useOn(new UseOnContext(sp, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }
}
