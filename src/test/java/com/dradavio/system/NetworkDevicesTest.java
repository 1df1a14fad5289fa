/*
 * Integration tests for two network devices on the launcher's server: the stock manometer's
 * redstone output and the security terminal's per-player permissions. Each test gets a core and
 * bay from Play.coreAndBay at its own coordinates, then places the device beside the bay. It then
 * acts through menus and payloads as a player would. The Source requirement is switched off before
 * each test and the saved value written back after it.
 */
package com.dradavio.system;

import com.dradavio.Play;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.blockentity.StockManometerBlockEntity;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.menu.SecurityTerminalMenu;
import com.dradavio.menu.StockManometerMenu;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.network.ManometerConfigPayload;
import com.dradavio.network.SecurityTogglePayload;
import com.dradavio.network.TerminalActionPayload;
import com.dradavio.security.SecurityPermission;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Network devices used as a player uses them on the launcher's server (x 5000..5999). */
class NetworkDevicesTest {
    /**
     * The REQUIRE_SOURCE value saved before each test; restore writes it back even when a test
     * fails.
     */
    private boolean requireSource;

    @BeforeEach
    void noSource() {
        StandInLauncher.load();
        // These networks have no Source of their own, so Source is not required for these runs.
        requireSource = Play.requireSource(false);
    }

    @AfterEach
    void restore() {
        GolemConfig.REQUIRE_SOURCE.set(requireSource);
    }

    @Test
    void stockManometerAboveThresholdThenAnalog() {
        ServerPlayer p = StandInLauncher.consolePlayer();
        // Play.coreAndBay returns the bay's position; the manometer goes east of it and the
        // network gets 150 cobblestone.
        BlockPos bay = Play.coreAndBay(new BlockPos(5000, 64, 5000));
        BlockPos meter = bay.east();
        Play.place(ModBlocks.STOCK_MANOMETER.get(), meter, Direction.UP);
        Play.network(bay).insertItem(new ItemStack(Items.COBBLESTONE, 150), false);

        StockManometerMenu menu = Play.open(p, meter, StockManometerMenu.class);
        Play.putIn(p, 0, new ItemStack(Items.COBBLESTONE));   // the ghost filter takes the cursor's item
        // Mode ABOVE with threshold 100: 150 stored gives full strength 15, and once 100 are taken
        // the 50 left give 0.
        Play.send(p, new ManometerConfigPayload(menu.containerId, StockManometerBlockEntity.MODE_ABOVE, 100, 0));
        Play.tick(20);
        assertEquals(15, signal(meter));
        Play.network(bay).extractItem(new ItemStack(Items.COBBLESTONE), 100, false);
        Play.tick(20);
        assertEquals(0, signal(meter));

        // Same threshold in analog mode, with the 50 still stored.
        Play.send(p, new ManometerConfigPayload(menu.containerId, StockManometerBlockEntity.MODE_ANALOG, 100, 0));
        Play.tick(20);
        assertEquals(8, signal(meter), "analog: round(15 * 50 / 100)");
        p.closeContainer();
    }

    @Test
    void securityTerminalDeniesOthersAndAnInsertOnlyCardDepositsButCannotTake() {
        ServerPlayer owner = StandInLauncher.consolePlayer();
        // The owner is the console player and the guest a new player; the security terminal the
        // owner places makes both terminals refuse the guest.
        ServerPlayer guest = StandInLauncher.newPlayer("Visitor5100", 0);
        BlockPos bay = Play.coreAndBay(new BlockPos(5100, 64, 5000));
        BlockPos terminal = bay.east();
        BlockPos security = bay.west();
        Play.place(ModBlocks.ANALOG_TERMINAL.get(), terminal, Direction.UP);
        Play.place(ModBlocks.SECURITY_TERMINAL.get(), security, Direction.UP);   // the owner places it
        Play.network(bay).insertItem(new ItemStack(Items.COBBLESTONE, 10), false);

        Play.use(guest, terminal);
        assertFalse(guest.containerMenu instanceof TerminalMenu, "a stranger is denied the terminal");
        Play.use(guest, security);
        assertFalse(guest.containerMenu instanceof SecurityTerminalMenu, "and the security terminal");

        // the guest binds a blank card to himself; the owner files it and leaves it only INSERT
        ItemStack card = new ItemStack(ModItems.IDENTITY_PUNCH_CARD.get());
        guest.setItemInHand(InteractionHand.MAIN_HAND, card);
        // Using the blank card binds it to the guest; the hand is then emptied, and the card
        // reaches the owner through the card variable.
        guest.gameMode.useItem(guest, guest.level(), card, InteractionHand.MAIN_HAND);
        guest.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        SecurityTerminalMenu sec = Play.open(owner, security, SecurityTerminalMenu.class);
        // The card goes into slot 0 of the security terminal, which the toggle payload names as
        // entry 0.
        Play.putIn(owner, 0, card);
        // The mask names EXTRACT, CRAFT and BUILD; afterwards the guest can still insert but not
        // take, so these three are toggled off and INSERT stays.
        Play.send(owner, new SecurityTogglePayload(sec.containerId, 0,
                SecurityPermission.EXTRACT.mask | SecurityPermission.CRAFT.mask | SecurityPermission.BUILD.mask));
        owner.closeContainer();

        TerminalMenu menu = Play.open(guest, terminal, TerminalMenu.class);
        // The 5 cobblestone are set on the guest's cursor directly, then stored with INSERT_ALL.
        menu.setCarried(new ItemStack(Items.COBBLESTONE, 5));
        Play.send(guest, new TerminalActionPayload(menu.containerId, TerminalActionPayload.Action.INSERT_ALL, ItemStack.EMPTY, FluidStack.EMPTY));
        assertTrue(menu.getCarried().isEmpty());
        Play.send(guest, new TerminalActionPayload(menu.containerId, TerminalActionPayload.Action.TAKE_STACK,
                new ItemStack(Items.COBBLESTONE), FluidStack.EMPTY));
        assertTrue(menu.getCarried().isEmpty(), "no EXTRACT: nothing taken");
        // The 10 placed at setup plus the guest's 5; the refused TAKE_STACK removed none.
        assertEquals(15, Play.network(bay).itemCountOf(ItemKey.of(new ItemStack(Items.COBBLESTONE))));
        guest.closeContainer();
    }

    private static int signal(BlockPos pos) {
        Level level = StandInLauncher.server().overworld();
        // Reads the signal the block gives toward NORTH in the overworld.
        return level.getBlockState(pos).getSignal(level, pos, Direction.NORTH);
    }

}
