/*
 * Tests both planes end to end on a live storage network. Each test joins with a player and a
 * client and builds a powered core over a drive bay with a disk. It then sets the bus up through
 * its menu, runs 60 ticks, and checks both the world cell ahead and the network's item counts.
 * leave returns the player to the position that join reported.
 */
package com.dradavio.blockentity;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.menu.AnnihilationBusMenu;
import com.dradavio.menu.BusMenu;
import com.dradavio.system.ItemKey;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The golem planes (formation and annihilation bus) at work on a powered network (x 7000..7999). */
class PlaneBusJobsTest {
    private Minecraft mc;
    private ServerPlayer sp;
    private Vec3 home;

    @BeforeEach
    void join() {
        // join reports where the player was; leave is handed that position after the test.
        home = Play.join();
        // A client is started because the break-mode check reads the menu from the client player,
        // not the server one.
        mc = StandInLauncher.startClient();
        sp = Play.player();
    }

    @AfterEach
    void leave() {
        Play.leave(home);
    }

    @Test
    void formationBusPlacesStoredStoneIntoTheAirAhead() {
        BlockPos bay = storage(new BlockPos(7000, 64, 7000));
        BlockPos bus = bay.east(), ahead = bus.east();
        Play.place(ModBlocks.FORMATION_BUS.get(), bus, Direction.EAST);   // the plane faces east, into the air
        // Ten stone go in, so after one is placed the network must report 9.
        Play.network(bay).insertItem(new ItemStack(Items.STONE, 10), false);

        BusMenu menu = Play.open(sp, bus, BusMenu.class);
        // Filter setup: the stone in inventory slot 9 is picked up, dropped on slot 0 as a ghost,
        // and picked up again to put it back.
        sp.getInventory().setItem(9, new ItemStack(Items.STONE));
        Play.click(menu, Play.invSlot(menu, 9), ContainerInput.PICKUP);
        Play.click(menu, 0, ContainerInput.PICKUP);   // the stone on the cursor becomes the filter ghost
        Play.click(menu, Play.invSlot(menu, 9), ContainerInput.PICKUP);
        sp.closeContainer();
        Play.tick(60);

        assertSame(Blocks.STONE, Play.level().getBlockState(ahead).getBlock());
        assertEquals(9, Play.network(bay).itemCountOf(ItemKey.of(new ItemStack(Items.STONE))));
        // The stone is back in slot 9 at full count, so setting the filter consumed nothing.
        assertEquals(1, sp.getInventory().getItem(9).getCount(), "the filter took no real item");
    }

    @Test
    void annihilationBusBreaksTheStoneAheadIntoTheNetworkAndWearsItsPickaxe() {
        BlockPos bay = storage(new BlockPos(7100, 64, 7000));
        BlockPos bus = bay.west(), ahead = bus.west();
        Play.place(Items.STONE, ahead, Direction.UP);
        Play.place(ModBlocks.ANNIHILATION_BUS.get(), bus, Direction.WEST);   // faces west, at the stone

        AnnihilationBusMenu menu = Play.open(sp, bus, AnnihilationBusMenu.class);
        // One tick lets the bus mode sync to the client menu before it is read.
        Play.tick(1);
        assertEquals(AnnihilationBusBlockEntity.LEFT, ((AnnihilationBusMenu) mc.player.containerMenu).mode(), "break mode");
        Play.shiftClickIn(menu, new ItemStack(Items.IRON_PICKAXE));   // a damageable item goes to the tool slot
        AnnihilationBusBlockEntity be = (AnnihilationBusBlockEntity) Play.level().getBlockEntity(bus);
        assertTrue(be.getTool().getItem(0).is(Items.IRON_PICKAXE));
        sp.closeContainer();
        Play.tick(60);

        assertTrue(Play.level().getBlockState(ahead).isAir());
        // Breaking stone yields one cobblestone, which lands in the network rather than the world.
        assertEquals(1, Play.network(bay).itemCountOf(ItemKey.of(new ItemStack(Items.COBBLESTONE))));
        // One broken block costs the pickaxe one point of damage.
        assertEquals(1, be.getTool().getItem(0).getDamageValue());
    }

    /** A powered atlas core (a creative source jar beside it) with a drive bay under it holding a 1k item disk. */
    private BlockPos storage(BlockPos core) {
        Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
        Play.place(ModBlocks.CREATIVE_SOURCE_JAR.get(), core.north(), Direction.UP);
        BlockPos bay = core.below();
        Play.place(ModBlocks.COPPER_DRIVE_BAY.get(), bay, Direction.UP);
        Play.use(sp, bay);
        Play.shiftClickIn(sp.containerMenu, new ItemStack(ModItems.COPPER_DISK_1K.get()));
        sp.closeContainer();
        // 21 ticks pass before checking that the network is online, giving the core time to power
        // up from the jar.
        Play.tick(21);
        assertTrue(Play.network(bay).isOnline(), "the core is powered");
        return bay;
    }
}
