/*
 * Runs four Source-producing machines in one shared server level and checks what reaches a cryo
 * jar placed beside each one. Each test places its blocks at its own x range with Play.place,
 * advances the server with Play.tick, then reads the machine's block entity and the jar next to
 * it. Two tests switch on the require-source setting through Play.requireSource and write the
 * returned value back to GolemConfig.REQUIRE_SOURCE in a finally block, so the setting does not
 * carry into later tests. The last test covers the cases where a machine has no jar, no ice or too
 * little Source, and checks that it then keeps its inputs.
 */
package com.dradavio.integration;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.dradavio.blockentity.CryoJarBlockEntity;
import com.dradavio.blockentity.EssentiaCauldronBlockEntity;
import com.dradavio.blockentity.OuijaBoardBlockEntity;
import com.dradavio.blockentity.PrometheusCageBlockEntity;
import com.dradavio.blockentity.VisCondenserBlockEntity;
import com.dradavio.blocks.EssentiaCauldronBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.menu.OuijaBoardMenu;
import com.dradavio.menu.PrometheusCageMenu;
import com.dradavio.system.SourceHelper;
import com.klikli_dev.occultism.registry.OccultismItems;
import com.leclowndu93150.thaumaturge.api.aspect.IAspect;
import com.leclowndu93150.thaumaturge.api.aspect.TTAspects;
import com.leclowndu93150.thaumaturge.api.aura.AuraHelper;
import com.leclowndu93150.thaumaturge.api.essentia.EssentiaCapabilities;
import com.leclowndu93150.thaumaturge.api.essentia.IEssentiaStorage;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import org.junit.jupiter.api.Test;

/** The vis condenser, essentia cauldron, Prometheus cage and Ouija board at work (x 14000..14999), with the Thaumaturge and Occultism stand-ins reported loaded. */
class MagicJobsTest {

    @Test
    void visCondenserDrainsTheChunkAuraDownToItsThresholdIntoTheJarBeside() {
        ServerLevel level = Play.level();
        // The jar sits directly east of the condenser; the last test shows that a condenser with
        // no jar beside it keeps the aura.
        BlockPos condenser = new BlockPos(14000, 64, 0), jar = condenser.east();
        // base 500 at the default 25 % threshold: the floor is 125, so 15 Vis are above it
        AuraHelper.setAura(level, condenser, 140f, 500, 0f);
        Play.place(ModBlocks.VIS_CONDENSER.get(), condenser, Direction.UP);
        Play.place(ModBlocks.CRYO_SOURCE_JAR.get(), jar, Direction.UP);
        // After 80 ticks the condenser must have drained all 15 Vis and stopped at the floor,
        // which the next three assertions check.
        Play.tick(80);

        VisCondenserBlockEntity be = (VisCondenserBlockEntity) level.getBlockEntity(condenser);
        assertEquals(125f, AuraHelper.getVis(level, condenser), 0.001f);
        // 15 Vis times 2.5 Source is 37.5; the jar reads whole units, so it shows 37 and the
        // remaining half stays carried in the condenser.
        assertEquals(37, jar(level, jar).available(), "15 Vis at 2.5 Source each, the half carried");
        assertEquals(VisCondenserBlockEntity.STATUS_FLOOR_PAUSED, be.status());
        // Forty more ticks show that the floor holds once it is reached, and that the first
        // reading was not taken partway through the drain.
        Play.tick(40);
        assertEquals(125f, AuraHelper.getVis(level, condenser), 0.001f, "nothing below the floor");
    }

    @Test
    void essentiaCauldronTurnsAuramAndGelumOverIceIntoSource() {
        ServerLevel level = Play.level();
        BlockPos cauldron = new BlockPos(14100, 64, 0);
        // The ice under the cauldron is its coolant; without it the cauldron reports STATUS_NO_ICE
        // and its Auram boils off, as the last test checks.
        level.setBlock(cauldron.below(), Blocks.ICE.defaultBlockState(), Block.UPDATE_ALL);
        Play.place(ModBlocks.ESSENTIA_CAULDRON.get(), cauldron, Direction.UP);
        EssentiaCauldronBlockEntity be = (EssentiaCauldronBlockEntity) level.getBlockEntity(cauldron);
        // The output jar must sit on the side named by the cauldron's FACING property, so the test
        // reads the placed state instead of assuming a direction.
        Direction facing = level.getBlockState(cauldron).getValue(EssentiaCauldronBlock.FACING);
        BlockPos jar = cauldron.relative(facing);
        Play.place(ModBlocks.CRYO_SOURCE_JAR.get(), jar, Direction.UP);

        Holder<IAspect> auram = IAspect.REGISTRY.get(TTAspects.AURAM).orElseThrow();
        Holder<IAspect> gelum = IAspect.REGISTRY.get(TTAspects.GELUM).orElseThrow();
        // Essentia storage is looked up per side: the primary port is queried on primarySide and
        // the coolant port on coolantSide.
        IEssentiaStorage primary = level.getCapability(EssentiaCapabilities.STORAGE, cauldron, be.primarySide());
        IEssentiaStorage coolant = level.getCapability(EssentiaCapabilities.STORAGE, cauldron, be.coolantSide());
        // each port takes only its own aspect; an insert whose transaction is not committed rolls back
        try (Transaction tx = Transaction.openRoot()) {
            // Gelum offered to the primary port is refused, so 0 units are accepted.
            assertEquals(0, primary.insert(gelum, 2, tx));
            assertEquals(1, primary.insert(auram, 1, tx));
        }
        // Reads 0 because the 1 Auram accepted above belonged to a transaction that closed without
        // commit.
        assertEquals(0, be.auram());
        try (Transaction tx = Transaction.openRoot()) {
            assertEquals(1, primary.insert(auram, 1, tx));
            assertEquals(2, coolant.insert(gelum, 2, tx));
            // Only after commit do the 1 Auram and 2 Gelum reach the cauldron's counters, which
            // the reaction below consumes.
            tx.commit();
        }

        // one reaction (1 Auram + 2 Gelum) at 0.25 a second
        Play.tick(100);
        // One reaction yields 160 Source. At 0.25 reactions a second it takes 4 seconds, or 80
        // ticks, which fits within the 100 ticks run.
        assertEquals(160, jar(level, jar).available());
        assertEquals(0, be.auram());
        assertEquals(0, be.gelum());
        // The ice charge starts at 1,000 and drops by the same 160 the reaction produced, while
        // the ice block itself is still in place.
        assertEquals(1_000 - 160, be.iceCharge());
        assertTrue(level.getBlockState(cauldron.below()).is(Blocks.ICE));
    }

    @Test
    void prometheusCageBurnsAGemsDurabilityIntoSourceAndAnAnvilRefusesToMendGems() {
        ServerLevel level = Play.level();
        ServerPlayer p = Play.player();
        BlockPos cage = new BlockPos(14200, 64, 0), jar = cage.east();
        Play.place(ModBlocks.PROMETHEUS_CAGE.get(), cage, Direction.UP);
        Play.place(ModBlocks.CRYO_SOURCE_JAR.get(), jar, Direction.UP);

        // a Foliot gem with one durability left is worth 100 Source (20 a second)
        ItemStack gem = new ItemStack(ModItems.FOLIOT_SPIRIT_GEM.get());
        // Setting damage one below the maximum leaves a single point of durability.
        gem.setDamageValue(gem.getMaxDamage() - 1);
        // The gem goes in through the opened menu, as a player would place it, and the container
        // is closed before ticking.
        Play.open(p, cage, PrometheusCageMenu.class);
        Play.putIn(p, PrometheusCageBlockEntity.SLOT_ACTIVE, gem);
        p.closeContainer();
        // 100 Source at 20 a second takes 5 seconds, or 100 ticks; 110 ticks gives a small margin.
        Play.tick(110);

        PrometheusCageBlockEntity be = (PrometheusCageBlockEntity) level.getBlockEntity(cage);
        assertEquals(100, jar(level, jar).available());
        // Once its durability is spent, the gem is gone from SLOT_ACTIVE and the cage reports
        // STATUS_NO_GEM.
        assertTrue(be.getGems().getItem(PrometheusCageBlockEntity.SLOT_ACTIVE).isEmpty(), "the spent gem shattered");
        assertEquals(PrometheusCageBlockEntity.STATUS_NO_GEM, be.status());

        // a worn gem with another gem on the anvil gets no result; a gem with an ingot is left to vanilla
        ItemStack worn = new ItemStack(ModItems.DJINNI_SPIRIT_GEM.get());
        worn.setDamageValue(100);
        // The anvil event is posted directly; a cancelled event means the anvil offers no output
        // when one gem is repaired with another.
        assertTrue(NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(worn, new ItemStack(ModItems.DJINNI_SPIRIT_GEM.get()), "", p)).isCanceled());
        // With an iron ingot the event stays uncancelled, so vanilla anvil logic decides that
        // case.
        assertFalse(NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(worn, new ItemStack(Items.IRON_INGOT), "", p)).isCanceled());
    }

    @Test
    void ouijaBoardTurnsAFlattenedCryoSubstrateIntoADjinniShackleFor200Source() {
        ServerLevel level = Play.level();
        ServerPlayer p = Play.player();
        // The value returned here is written back in the finally block, so the require-source
        // setting is restored even if an assertion fails.
        boolean required = Play.requireSource(true);
        try {
            BlockPos board = new BlockPos(14300, 64, 0), jar = board.east();
            Play.place(ModBlocks.OUIJA_BOARD.get(), board, Direction.UP);
            Play.place(ModBlocks.CRYO_SOURCE_JAR.get(), jar, Direction.UP);
            // fillAround is given the block east of the jar and returns the amount it placed; all
            // 250 Source land in the one jar beside that position.
            assertEquals(250, SourceHelper.fillAround(level, List.of(jar.east()), 250, false));

            Play.open(p, board, OuijaBoardMenu.class);
            Play.putIn(p, OuijaBoardBlockEntity.SLOT_IGNITER, new ItemStack(Items.FLINT_AND_STEEL));
            Play.putIn(p, OuijaBoardBlockEntity.SLOT_CATALYST, new ItemStack(OccultismItems.DATURA.get()));
            Play.putIn(p, OuijaBoardBlockEntity.SLOT_INPUT, new ItemStack(ModItems.FLATTENED_CRYO_SUBSTRATE.get()));
            p.closeContainer();
            OuijaBoardBlockEntity be = (OuijaBoardBlockEntity) level.getBlockEntity(board);
            // The wait follows the board's own ticksPerCraft plus two ticks, instead of a fixed
            // count.
            Play.tick(be.ticksPerCraft() + 2);

            var inv = be.getInventory();
            assertTrue(inv.getItem(OuijaBoardBlockEntity.SLOT_OUTPUT).is(ModItems.DJINNI_CRYO_SHACKLE.get()),
                    inv.getItem(OuijaBoardBlockEntity.SLOT_OUTPUT).toString());
            assertTrue(inv.getItem(OuijaBoardBlockEntity.SLOT_INPUT).isEmpty());
            assertTrue(inv.getItem(OuijaBoardBlockEntity.SLOT_CATALYST).isEmpty(), "the Datura was burnt");
            // One Datura gives OUIJA_RECIPES_PER_CATALYST fire charges; burning it empties the
            // catalyst slot, and this craft has used one charge.
            assertEquals(GolemConfig.OUIJA_RECIPES_PER_CATALYST.get() - 1, be.fireCharges());
            // Lighting the fire costs the flint and steel one point of durability.
            assertEquals(1, inv.getItem(OuijaBoardBlockEntity.SLOT_IGNITER).getDamageValue());
            // 250 Source filled minus the 200 this craft costs leaves 50.
            assertEquals(50, jar(level, jar).available());
        } finally {
            GolemConfig.REQUIRE_SOURCE.set(required);
        }
    }

    @Test
    void machinesSpendNothingWithoutRoomOrSourceAndUncooledAuramBoilsOff() {
        ServerLevel level = Play.level();
        ServerPlayer p = Play.player();
        boolean required = Play.requireSource(true);
        try {
            // a condenser and a cage with no jar beside them keep the aura and the gem
            BlockPos condenser = new BlockPos(14400, 64, 0), cage = new BlockPos(14410, 64, 0);
            // 400 Vis on a base of 500 is far above the 125 floor, so only the missing jar can
            // stop the condenser from draining.
            AuraHelper.setAura(level, condenser, 400f, 500, 0f);
            Play.place(ModBlocks.VIS_CONDENSER.get(), condenser, Direction.UP);
            Play.place(ModBlocks.PROMETHEUS_CAGE.get(), cage, Direction.UP);
            // Here the cage's menu is opened with a right click through Play.use instead of
            // Play.open.
            Play.use(p, cage);
            Play.putIn(p, PrometheusCageBlockEntity.SLOT_ACTIVE, new ItemStack(ModItems.FOLIOT_SPIRIT_GEM.get()));
            p.closeContainer();
            // a cauldron with essentia and a jar but no ice under it: its Auram boils off into the aura
            BlockPos cauldron = new BlockPos(14420, 64, 0);
            Play.place(ModBlocks.ESSENTIA_CAULDRON.get(), cauldron, Direction.UP);
            EssentiaCauldronBlockEntity pot = (EssentiaCauldronBlockEntity) level.getBlockEntity(cauldron);
            BlockPos potJar = cauldron.relative(level.getBlockState(cauldron).getValue(EssentiaCauldronBlock.FACING));
            Play.place(ModBlocks.CRYO_SOURCE_JAR.get(), potJar, Direction.UP);
            // The 1 Auram and 2 Gelum of one reaction are added directly, bypassing the side
            // ports.
            pot.addPrimary(1, false);
            pot.addCoolant(2, false);
            // a board whose jar holds 150 of the 200 Source a craft costs
            BlockPos board = new BlockPos(14430, 64, 0);
            Play.place(ModBlocks.OUIJA_BOARD.get(), board, Direction.UP);
            Play.place(ModBlocks.CRYO_SOURCE_JAR.get(), board.east(), Direction.UP);
            // Fills 150 Source into the board's jar, 50 short of the 200 a craft costs.
            SourceHelper.fillAround(level, List.of(board.east().east()), 150, false);
            Play.use(p, board);
            Play.putIn(p, OuijaBoardBlockEntity.SLOT_IGNITER, new ItemStack(Items.FLINT_AND_STEEL));
            Play.putIn(p, OuijaBoardBlockEntity.SLOT_CATALYST, new ItemStack(OccultismItems.DATURA.get()));
            Play.putIn(p, OuijaBoardBlockEntity.SLOT_INPUT, new ItemStack(ModItems.FLATTENED_CRYO_SUBSTRATE.get()));
            p.closeContainer();
            // 120 ticks is longer than the 80, 100 and 110 ticks the condenser, cauldron and cage
            // needed above, so an idle machine here is not a matter of timing.
            Play.tick(120);

            assertEquals(400f, AuraHelper.getVis(level, condenser), 0.001f);
            assertEquals(VisCondenserBlockEntity.STATUS_NO_JAR, ((VisCondenserBlockEntity) level.getBlockEntity(condenser)).status());
            PrometheusCageBlockEntity cageBe = (PrometheusCageBlockEntity) level.getBlockEntity(cage);
            // Damage 0 means the cage burned none of the gem's durability while it had no jar.
            assertEquals(0, cageBe.getGems().getItem(PrometheusCageBlockEntity.SLOT_ACTIVE).getDamageValue());
            assertEquals(PrometheusCageBlockEntity.STATUS_NO_JAR, cageBe.status());
            assertEquals(EssentiaCauldronBlockEntity.STATUS_NO_ICE, pot.status());
            assertEquals(0, pot.auram());
            // With no ice the single Auram is gone, but both Gelum remain and the jar receives
            // nothing.
            assertEquals(2, pot.gelum());
            // The boiled-off Auram raises the flux at the cauldron by exactly CAULDRON_BOIL_FLUX.
            assertEquals(GolemConfig.CAULDRON_BOIL_FLUX.get(), AuraHelper.getFlux(level, cauldron), 0.001);
            assertEquals(0, jar(level, potJar).available());
            OuijaBoardBlockEntity ouija = (OuijaBoardBlockEntity) level.getBlockEntity(board);
            assertEquals(OuijaBoardBlockEntity.STATUS_NO_SOURCE, ouija.status());
            // Without enough Source the board keeps its input and catalyst and leaves the output
            // slot empty.
            assertFalse(ouija.getInventory().getItem(OuijaBoardBlockEntity.SLOT_INPUT).isEmpty());
            assertFalse(ouija.getInventory().getItem(OuijaBoardBlockEntity.SLOT_CATALYST).isEmpty());
            assertTrue(ouija.getInventory().getItem(OuijaBoardBlockEntity.SLOT_OUTPUT).isEmpty());
        } finally {
            GolemConfig.REQUIRE_SOURCE.set(required);
        }
    }

    /**
     * The cast is unchecked; callers pass only positions where a cryo jar was placed.
     */
    private static CryoJarBlockEntity jar(ServerLevel level, BlockPos pos) {
        return (CryoJarBlockEntity) level.getBlockEntity(pos);
    }
}
