package com.dradavio;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dradavio.blockentity.CopperDriveBayBlockEntity;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.menu.DriveBayMenu;
import com.dradavio.system.GolemNetwork;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** What the tests do as a player on the launcher's server. */
public final class Play {
    private Play() {
    }

    public static MinecraftServer server() {
        // Every helper calls this first, so the launcher's server exists before anything touches
        // the world.
        return StandInLauncher.load();
    }

    /** The client joins (once) and the console player starts a test with an empty inventory; returns where it stands. */
    public static Vec3 join() {
        server();
        StandInLauncher.startClient();
        ServerPlayer p = player();
        // Clearing on entry keeps a previous test's items out of this one.
        p.getInventory().clearContent();
        return p.position();
    }

    /** The console player ends a test: its menu closed, its inventory emptied, back at {@code home} (from {@link #join}). */
    public static void leave(Vec3 home) {
        ServerPlayer p = player();
        // The menu is closed before the inventory is cleared, so anything the closing menu hands
        // back is cleared as well.
        p.closeContainer();
        p.getInventory().clearContent();
        p.setPos(home.x, home.y, home.z);
    }

    /** Sets the REQUIRE_SOURCE config; returns what it was, for the test to set back. */
    public static boolean requireSource(boolean required) {
        server();
        boolean was = GolemConfig.REQUIRE_SOURCE.get();
        // Callers put the returned value back in a finally block, so a failing test does not leak
        // the setting.
        GolemConfig.REQUIRE_SOURCE.set(required);
        return was;
    }

    public static ServerPlayer player() {
        server();
        return StandInLauncher.consolePlayer();
    }

    /** Places the block's item into the empty cell pos as if its face {@code face} was clicked. */
    public static InteractionResult place(ItemLike block, BlockPos pos, Direction face) {
        return place(new ItemStack(block), pos, face);
    }

    /** Places this stack (its item a block item) into the empty cell pos as the console player. */
    public static InteractionResult place(ItemStack stack, BlockPos pos, Direction face) {
        ServerPlayer p = player();
        // useOn takes the item from the context's player and hand, so the stack must be in the
        // main hand first.
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false)));
    }

    /** The player steps next to the block (wired terminals need it near) and right-clicks it with an empty hand. */
    public static InteractionResult use(ServerPlayer p, BlockPos pos) {
        // Stands 2.5 blocks south of the block's edge and at its centre in x. For pos (0, 64, 0)
        // that is (0.5, 64, 2.5), within reach.
        p.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return p.gameMode.useItemOn(p, p.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** The player uses the block (as {@link #use}) and gets the menu it opened, which must be of this type. */
    public static <M extends AbstractContainerMenu> M open(ServerPlayer p, BlockPos pos, Class<M> type) {
        use(p, pos);
        // Fails the test if no menu opened, or a menu of another type did.
        return assertInstanceOf(type, p.containerMenu);
    }

    /** The console player breaks the block with this tool in hand. */
    public static boolean breakBlock(BlockPos pos, ItemStack tool) {
        ServerPlayer p = player();
        p.setItemInHand(InteractionHand.MAIN_HAND, tool);
        // Goes through the game mode, so drops and tool checks happen as for a real player.
        return p.gameMode.destroyBlock(pos);
    }

    /** A payload the client sends, as it reaches the server: encoded, decoded and handled. */
    public static void send(ServerPlayer sender, CustomPacketPayload payload) {
        NetworkRegistry.sendToServer(sender, payload);
    }

    public static void tick(int ticks) {
        MinecraftServer s = server();
        // The supplier answers true every time, so each tick runs as if there were spare time.
        for (int i = 0; i < ticks; i++) s.tickServer(() -> true);
    }

    /** The menu slot showing the player's inventory slot {@code inventorySlot}. */
    public static int invSlot(AbstractContainerMenu menu, int inventorySlot) {
        // Menu slots are searched because a menu numbers the inventory after its own slots. Throws
        // if the menu does not show the slot at all.
        for (int i = 0; i < menu.slots.size(); i++)
            if (menu.slots.get(i).container instanceof Inventory
                    && menu.slots.get(i).getContainerSlot() == inventorySlot) return i;
        throw new AssertionError("no menu slot for inventory slot " + inventorySlot);
    }

    /** The joined client clicks the open menu's slot with this mouse button, as its screens do. */
    public static void click(AbstractContainerMenu menu, int slot, int button, ContainerInput input) {
        // startClient hands back the joined client. The click goes through its game mode, the way
        // a screen's click does.
        Minecraft mc = StandInLauncher.startClient();
        mc.gameMode.handleInventoryMouseClick(menu.containerId, slot, button, input, mc.player);
    }

    /** The joined client left-clicks the open menu's slot. */
    public static void click(AbstractContainerMenu menu, int slot, ContainerInput input) {
        click(menu, slot, 0, input);
    }

    /** Puts the stack into the console player's inventory slot 9 and the client shift-clicks it into the open menu. */
    public static void shiftClickIn(AbstractContainerMenu menu, ItemStack stack) {
        // Overwrites slot 9, the first main-inventory slot above the hotbar, whatever was there.
        player().getInventory().setItem(9, stack);
        click(menu, invSlot(menu, 9), ContainerInput.QUICK_MOVE);
    }

    /** Left-clicks the player's open menu's slot on the server with {@code cursor} on the cursor. */
    public static void putIn(ServerPlayer p, int slot, ItemStack cursor) {
        // Server side only: the cursor stack is set, then a button-0 PICKUP click drops it into
        // the slot.
        p.containerMenu.setCarried(cursor);
        p.containerMenu.clicked(slot, 0, ContainerInput.PICKUP, p);
    }

    /** The overworld of the launcher's server, where the tests build. */
    public static ServerLevel level() {
        return server().overworld();
    }

    /** The golem network the block at pos (in the overworld) belongs to. */
    public static GolemNetwork network(BlockPos pos) {
        return GolemNetwork.get(level(), pos);
    }

    /** An atlas core at {@code core}, under it a drive bay with a 1k item disk put in through its menu; returns the bay. */
    public static BlockPos coreAndBay(BlockPos core) {
        ServerPlayer p = player();
        place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
        BlockPos bay = core.below();
        place(ModBlocks.COPPER_DRIVE_BAY.get(), bay, Direction.UP);
        use(p, bay);
        // Slot 0 of the bay's menu takes the disk.
        putIn(p, 0, new ItemStack(ModItems.COPPER_DISK_1K.get()));
        p.closeContainer();
        // Two server ticks pass before the caller looks at the bay or the network.
        tick(2);
        return bay;
    }

    /**
     * An atlas core at {@code core}, a terminal under it, under that a drive bay with {@code disk} shift-clicked in;
     * returns the disk as the bay holds it.
     */
    public static ItemStack terminalNetwork(BlockPos core, ItemLike disk) {
        ServerPlayer p = player();
        place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
        place(ModBlocks.ANALOG_TERMINAL.get(), core.below(), Direction.UP);
        // A column linked downward: the core, the terminal one below, the bay two below.
        BlockPos bay = core.below(2);
        place(ModBlocks.COPPER_DRIVE_BAY.get(), bay, Direction.UP);
        tick(2);
        shiftClickIn(open(p, bay, DriveBayMenu.class), new ItemStack(disk));
        p.closeContainer();
        tick(2);
        // The cast holds because a copper drive bay was just placed at bay.
        return ((CopperDriveBayBlockEntity) p.level().getBlockEntity(bay)).getDisks().get(0);
    }

    /** A chest placed at pos holding {@code contents} in its first slot. */
    public static Container chest(BlockPos pos, ItemStack contents) {
        place(Blocks.CHEST, pos, Direction.UP);
        Container box = (Container) player().level().getBlockEntity(pos);
        box.setItem(0, contents);
        return box;
    }

    /** How many of the item the container holds in all its slots. */
    public static int count(Container box, Item item) {
        int n = 0;
        // Sums counts across all slots, counting only stacks of this item.
        for (int i = 0; i < box.getContainerSize(); i++) if (box.getItem(i).is(item)) n += box.getItem(i).getCount();
        return n;
    }

    /** What is printed to System.out (where the stand-in shows players' chat) while {@code run} runs. */
    public static String console(Runnable run) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes everything printed reach buf before the old stream is put back.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            // Restored even if run throws, so later output is not swallowed.
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** How many of {@code item} lie on the ground as item entities within 4 blocks of {@code at}. */
    public static int drops(ServerLevel level, BlockPos at, Item item) {
        int n = 0;
        // AABB(at) is the block's own cube. inflate(4) widens it by 4 on every side, giving a
        // 9×9×9 box.
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(4))) {
            if (e.getItem().is(item)) n += e.getItem().getCount();
        }
        return n;
    }
}
