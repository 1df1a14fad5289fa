/*
 * Builds each machine at its own x in the stated range and checks its work through block states,
 * block entity reads and network state. Tests that change a GolemConfig value (SOURCE_CRYO_PUMP,
 * REQUIRE_SOURCE) save the old value first and set it back in a finally block, so a failed
 * assertion does not carry the setting into later tests. The pump gets its catalyst through its
 * menu, and the mixer gets its fluids from a bucket and its fluid capability. The resonator is
 * judged by what a chronometer open costs, and the diode by whether the core comes online.
 */
package com.dradavio.blockentity;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.dradavio.blocks.CryoDiodeBlock;
import com.dradavio.blocks.CryoPumpBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModFluids;
import com.dradavio.init.ModItems;
import com.dradavio.items.PortableChronometerItem;
import com.dradavio.menu.CryoPumpMenu;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.SourceHelper;
import com.dradavio.system.SourceProviderPolicy;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import org.junit.jupiter.api.Test;

/**
 * The cryo pump, the cryo mixer, the eternal frost resonator and the cryo diode at work (x 10000..10999). The
 * distillation tower is not run: its tag golem_logix:cryo_distillable is meant for Neovitae's blood (Essentia
 * Vitae), a fluid the mod doesn't ship.
 */
class CryoMachineJobsTest {

    @Test
    void cryoPumpTurnsWaterBehindItAndASnowBlockIntoSourceInTheJarBeside() {
        ServerLevel level = Play.level();
        ServerPlayer p = Play.player();
        // Saved so the finally block can restore it.
        var mode = GolemConfig.SOURCE_CRYO_PUMP.get();
        // the stood-in Thaumaturge and Occultism count as magic Source providers, which switch AUTO off
        GolemConfig.SOURCE_CRYO_PUMP.set(SourceProviderPolicy.CryoPumpMode.ALWAYS);
        try {
            BlockPos pump = new BlockPos(10000, 64, 0);
            Play.place(ModBlocks.CRYO_PUMP.get(), pump, Direction.UP);
            // The facing is read back rather than assumed, and it fixes which side is the intake
            // and which holds the jar.
            Direction facing = level.getBlockState(pump).getValue(CryoPumpBlock.FACING);
            BlockPos intake = pump.relative(facing.getOpposite()), jar = pump.relative(facing);
            // The water source is set straight into the world, with no player involved.
            level.setBlock(intake, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            Play.place(ModBlocks.CRYO_SOURCE_JAR.get(), jar, Direction.UP);

            Play.open(p, pump, CryoPumpMenu.class);
            // Slot 0 of the pump's menu takes the snow block as its catalyst.
            Play.putIn(p, 0, new ItemStack(Items.SNOW_BLOCK));
            p.closeContainer();
            Play.tick(40);

            CryoPumpBlockEntity be = (CryoPumpBlockEntity) level.getBlockEntity(pump);
            assertTrue(level.getBlockState(intake).isAir(), "the water source was drawn in");
            assertEquals(20, ((CryoJarBlockEntity) level.getBlockEntity(jar)).available(), "one snow block is 20 Source");
            int perSource = GolemConfig.CRYO_PUMP_WATER_PER_SOURCE.get();
            // The water left is 1,000 less 20 times the configured water per Source; with 10 per
            // Source that is 1,000 - 200 = 800.
            assertEquals(1_000 - 20 * perSource, be.waterAmount());
            assertTrue(be.getCatalyst().getItem(0).isEmpty());
            // The one snow block is used up and its charge is spent.
            assertEquals(0, be.catalystCharge());
            Play.tick(20);
            // After twenty more ticks with nothing in the slot, the pump reports that it has no
            // catalyst.
            assertEquals(CryoPumpBlockEntity.STATUS_NO_CATALYST, be.status());
        } finally {
            GolemConfig.SOURCE_CRYO_PUMP.set(mode);
        }
    }

    @Test
    void cryoMixerInSnowModeTurnsWaterAndCryoSourceIntoSnowBlocks() {
        ServerLevel level = Play.level();
        ServerPlayer p = Play.player();
        BlockPos mixer = new BlockPos(10100, 64, 0);
        Play.place(ModBlocks.CRYO_MIXER.get(), mixer, Direction.UP);
        CryoMixerBlockEntity be = (CryoMixerBlockEntity) level.getBlockEntity(mixer);
        // A freshly placed mixer starts in SNOW mode.
        assertEquals(CryoMixerBlockEntity.Mode.SNOW, be.mode());

        // the player empties a water bucket into the upper cell
        ItemStack bucket = new ItemStack(Items.WATER_BUCKET);
        p.setItemInHand(InteractionHand.MAIN_HAND, bucket);
        p.gameMode.useItemOn(p, level, bucket, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(mixer.above()), Direction.NORTH, mixer.above(), false));
        // The bucket comes back empty and the mixer holds its 1,000 mB.
        assertTrue(p.getItemInHand(InteractionHand.MAIN_HAND).is(Items.BUCKET));
        assertEquals(1_000, be.water().getAmount());
        // a pipe beside it pushes in cryo source
        ResourceHandler<FluidResource> in = level.getCapability(Capabilities.Fluid.BLOCK, mixer, Direction.EAST);
        try (Transaction tx = Transaction.openRoot()) {
            assertEquals(100, in.insert(FluidResource.of(ModFluids.CRYO_SOURCE.get()), 100, tx));
            tx.commit();
        }

        // This allows time for four blocks plus 5 spare ticks; with 20 ticks per block that is 85.
        Play.tick(4 * be.ticksPerBlock() + 5);
        ItemStack tray = be.getOutput().getItem(0);
        // at the defaults a snow block takes 250 mB of water and 25 mB of cryo source
        assertTrue(tray.is(Items.SNOW_BLOCK) && tray.getCount() == 4, tray.toString());
        // 1,000 / 250 = 4 and 100 / 25 = 4, so both fluids run out on the fourth block.
        assertTrue(be.water().isEmpty() && be.cryo().isEmpty());
    }

    @Test
    void eternalFrostResonatorOnTheNetworkMakesChronometerOpensFree() {
        ServerLevel level = Play.level();
        ServerPlayer p = Play.player();
        boolean required = Play.requireSource(true);
        try {
            BlockPos core = new BlockPos(10200, 64, 0), resonator = core.north();
            Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
            // The creative jar beside the core supplies the network's Source.
            Play.place(ModBlocks.CREATIVE_SOURCE_JAR.get(), core.east(), Direction.UP);
            Play.place(ModBlocks.ETERNAL_FROST_RESONATOR.get(), resonator, Direction.UP);
            Play.tick(21);
            // After 21 ticks, a scan from the core must find the resonator one block north.
            assertTrue(GolemNetwork.scan(level, core).hasResonator());

            // bound by shift-right-clicking the core, with no charge at all
            ItemStack chrono = new ItemStack(ModItems.PORTABLE_CHRONOMETER.get());
            // The player stands 3.5 blocks south of the core's centre line before using the
            // chronometer on it.
            p.setPos(core.getX() + 0.5, core.getY(), core.getZ() + 3.5);
            p.setItemInHand(InteractionHand.MAIN_HAND, chrono);
            p.setShiftKeyDown(true);
            chrono.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(core), Direction.UP, core, false)));
            // Shift is released right after the bind, so the later uses are plain right-clicks.
            p.setShiftKeyDown(false);
            assertNotNull(PortableChronometerItem.getBound(chrono));

            // Closing first means containerMenu can only be a TerminalMenu if this open produced
            // it.
            p.closeContainer();
            open(p, chrono);
            assertInstanceOf(TerminalMenu.class, p.containerMenu, "the resonator pays the open");
            // The charge still reads MAX_CHARGE, so nothing was taken for the open.
            assertEquals(PortableChronometerItem.MAX_CHARGE, PortableChronometerItem.getCharge(chrono));
            p.closeContainer();

            // without the resonator an open costs its Source
            assertTrue(Play.breakBlock(resonator, new ItemStack(Items.IRON_PICKAXE)));
            // The chronometer goes back into the hand, which held the pickaxe for breaking.
            p.setItemInHand(InteractionHand.MAIN_HAND, chrono);
            open(p, chrono);
            assertInstanceOf(TerminalMenu.class, p.containerMenu);
            // One open without the resonator costs exactly OPEN_COST.
            assertEquals(PortableChronometerItem.MAX_CHARGE - PortableChronometerItem.OPEN_COST,
                    PortableChronometerItem.getCharge(chrono));
            p.closeContainer();
        } finally {
            GolemConfig.REQUIRE_SOURCE.set(required);
        }
    }

    @Test
    void cryoDiodePassesSourceFromAJarIntoTheNetworkButNotBack() {
        ServerLevel level = Play.level();
        boolean required = Play.requireSource(true);
        try {
            // jar -> diode (outlet east) -> core: the core runs on the jar's Source
            BlockPos core = new BlockPos(10300, 64, 0), diode = core.west(), jar = diode.west();
            Play.place(ModBlocks.CRYO_SOURCE_JAR.get(), jar, Direction.UP);
            Play.place(ModBlocks.CRYO_DIODE.get(), diode, Direction.WEST);
            // Clicking the WEST face gives an outlet facing EAST, toward the core.
            assertEquals(Direction.EAST, level.getBlockState(diode).getValue(CryoDiodeBlock.FACING));
            Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
            // A full 10,000 goes into the jar from its free west side.
            assertEquals(10_000, SourceHelper.fillAround(level, List.of(jar.west()), 10_000, false));
            Play.tick(21);
            assertTrue(GolemNetwork.get(level, core).isOnline());
            // Both checks hold together: the core is online, and the jar has paid for it.
            assertTrue(((CryoJarBlockEntity) level.getBlockEntity(jar)).available() < 10_000, "the core drew from the jar");

            // the same row with the diode turned round: the jar stays behind it, the core stays dark
            BlockPos core2 = new BlockPos(10320, 64, 0), diode2 = core2.west(), jar2 = diode2.west();
            Play.place(ModBlocks.CRYO_SOURCE_JAR.get(), jar2, Direction.UP);
            Play.place(ModBlocks.CRYO_DIODE.get(), diode2, Direction.EAST);
            Play.place(ModBlocks.ATLAS_CORE.get(), core2, Direction.UP);
            SourceHelper.fillAround(level, List.of(jar2.west()), 10_000, false);
            Play.tick(21);
            // The core stays offline and the jar keeps all 10,000, so no Source crossed the
            // reversed diode.
            assertFalse(GolemNetwork.get(level, core2).isOnline());
            assertEquals(10_000, ((CryoJarBlockEntity) level.getBlockEntity(jar2)).available());
        } finally {
            GolemConfig.REQUIRE_SOURCE.set(required);
        }
    }

    /** Right-clicks the air with the chronometer in the main hand. */
    private static void open(ServerPlayer p, ItemStack chrono) {
        p.gameMode.useItem(p, p.level(), chrono, InteractionHand.MAIN_HAND);
    }
}
