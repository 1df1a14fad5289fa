/*
 * Exercises the saturator block two ways, driven through the same calls a player makes. Formed
 * into its 3 by 3 by 2 structure, it turns inputs into results with Source. Unformed, it is an
 * anvil: charged hammer strikes reshape the item on it, or advance a multi-step ritual in blue
 * ice. The test also checks that a falling vanilla anvil crushes weakened golems and spawning
 * withers into items. Each test requires Source and restores the config afterwards. The helpers
 * share one standing spot, 2.5 blocks south of the block, and the strike helper waits out the
 * cooldown after every blow.
 */
package com.dradavio.blockentity;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.dradavio.blocks.ManaSaturatorBlock;
import com.dradavio.blocks.SaturatorPartBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.items.ForgeHammerItem;
import com.dradavio.network.AnvilStrikePayload;
import com.dradavio.system.SourceHelper;
import com.hollingsworth.arsnouveau.ArsNouveau;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mana saturator, hand forging, the end rod ritual and anvil crushing, as a player does them. */
class ForgeJobsTest {
    /**
     * Holds what Play.requireSource(true) returned; it is written back into
     * GolemConfig.REQUIRE_SOURCE after each test so one test's setting never leaks into the next.
     */
    private boolean sourceBefore;

    @BeforeEach
    void requireSource() {
        Play.server();
        sourceBefore = Play.requireSource(true);
    }

    @AfterEach
    void restoreSource() {
        GolemConfig.REQUIRE_SOURCE.set(sourceBefore);
    }

    @Test
    void saturatorFormsOnRightClickAndTurnsAnInputIntoItsResultWithSource() {
        ServerLevel level = Play.level();
        ServerPlayer p = Play.player();
        BlockPos ctl = new BlockPos(11000, 66, 0);
        Play.place(ModBlocks.MANA_SATURATOR.get(), ctl, Direction.UP);
        // The facing comes from the placed state rather than being assumed, because every
        // structure cell below is laid out relative to it.
        Direction facing = level.getBlockState(ctl).getValue(ManaSaturatorBlock.FACING);
        // col runs -1..1 along side, dep runs 0..1 toward back, and row 0..2 goes up from two
        // blocks under the controller to the controller's own height.
        Direction side = facing.getClockWise(), back = facing.getOpposite();
        // 3 wide, 3 high, 2 deep: the controller tops the front middle column over an end rod over the pipe port
        for (int col = -1; col <= 1; col++) for (int row = 0; row <= 2; row++) for (int dep = 0; dep <= 1; dep++) {
            // Only the front middle column differs. For col 0, dep 0: row 0 is the pipe two below,
            // row 1 the end rod, and row 2 is null because that cell is the controller itself. The
            // other 15 cells are casing.
            Block need = col != 0 || dep != 0 ? ModBlocks.ATLAS_CASING.get()
                    : row == 0 ? ModBlocks.DENSE_FROST_PIPE.get() : row == 1 ? Blocks.END_ROD : null;
            if (need != null) Play.place(need, ctl.relative(side, col).below(2 - row).relative(back, dep), Direction.UP);
        }
        // Two columns sideways at pipe height is one past the casing at col 1, so the jar stands
        // against the structure's side.
        BlockPos jar = ctl.below(2).relative(side, 2);
        Play.place(ModBlocks.CRYO_SOURCE_JAR.get(), jar, Direction.UP);
        // The listed position is one beyond the jar, so the jar is its neighbour. The assertion
        // requires all 10,000 to be accepted, giving a known total to balance the costs against
        // later.
        assertEquals(10_000, SourceHelper.fillAround(level, List.of(jar.relative(side)), 10_000, false));

        // A use on the finished structure forms it. The controller's FORMED flag turns on, and the
        // casing behind it becomes a SaturatorPartBlock.
        Play.use(p, ctl);
        assertTrue(level.getBlockState(ctl).getValue(ManaSaturatorBlock.FORMED));
        assertInstanceOf(SaturatorPartBlock.class, level.getBlockState(ctl.relative(back)).getBlock());

        useWith(p, ctl, new ItemStack(ModItems.RAW_IRON_MIND.get()));
        // 300 ticks is the time allowed for the saturator to draw Source and finish the recipe.
        Play.tick(300);
        ManaSaturatorBlockEntity sat = (ManaSaturatorBlockEntity) level.getBlockEntity(ctl);
        assertTrue(sat.outputDeck().is(ModItems.FLATTENED_IRON_CORE.get()) && sat.outputDeck().getCount() == 1,
                sat.outputDeck().toString());
        // the recipe's 1000 Source was paid from what the machine drew out of the jar
        int inJar = ((CryoJarBlockEntity) level.getBlockEntity(jar)).available();
        // Source is conserved between the jar and the saturator's own store: whatever was drawn
        // but not spent still counts, so 10,000 minus the 1,000 cost must equal their sum.
        assertEquals(10_000 - 1_000, inJar + sat.getSource());

        // the test pack's Ars imbuement recipes: amethyst shard -> source gem for 500 Source (665 here), and lapis with
        // pedestal items, which the saturator doesn't take
        Play.use(p, ctl);
        useWith(p, ctl, new ItemStack(Items.AMETHYST_SHARD));
        Play.tick(300);
        assertTrue(sat.outputDeck().is(ArsNouveau.SOURCE_GEM.get()), sat.outputDeck().toString());
        inJar = ((CryoJarBlockEntity) level.getBlockEntity(jar)).available();
        // The costs add up over the test: 10,000 − 1,000 − 665 = 8,335 must remain between jar and
        // saturator.
        assertEquals(10_000 - 1_000 - 665, inJar + sat.getSource());
        useWith(p, ctl, new ItemStack(Items.LAPIS_LAZULI));
        // The lapis recipe is refused: the input deck stays empty instead of holding the lapis.
        assertTrue(sat.inputDeck().isEmpty(), sat.inputDeck().toString());
    }

    @Test
    void fourHammerStrikesTurnTheAnvilItemIntoItsHandResult() {
        ServerLevel level = Play.level();
        ServerPlayer p = Play.player();
        BlockPos anvil = new BlockPos(11100, 64, 0);
        // No structure is built around this saturator, so it works as an anvil for hand strikes.
        Play.place(ModBlocks.MANA_SATURATOR.get(), anvil, Direction.UP);
        ItemStack hammer = chargedHammer(p, anvil.relative(Direction.WEST, 3));
        useWith(p, anvil, new ItemStack(ModItems.RAW_IRON_MIND.get()));
        // Three strikes still leave the raw item; the fourth turns it. The anvil result therefore
        // takes exactly four strikes.
        strike(p, anvil, hammer, 3);
        ManaSaturatorBlockEntity be = (ManaSaturatorBlockEntity) level.getBlockEntity(anvil);
        assertTrue(be.anvilItem().is(ModItems.RAW_IRON_MIND.get()));
        strike(p, anvil, hammer, 1);
        assertTrue(be.anvilItem().is(ModItems.TORN_IRON_MIND.get()), be.anvilItem().toString());
        // Every landed strike costs STRIKE_COST, so four strikes leave MAX_CHARGE − 4 ×
        // STRIKE_COST.
        assertEquals(ForgeHammerItem.MAX_CHARGE - 4 * ForgeHammerItem.STRIKE_COST, ForgeHammerItem.getCharge(hammer));
    }

    @Test
    void diamondBlockInBlueIceBecomesAnEndRodAfterTheStrikesAndReagents() {
        ServerLevel level = Play.level();
        ServerPlayer p = Play.player();
        BlockPos anvil = new BlockPos(11200, 64, 0);
        ItemStack hammer = ritualWaitingForEyes(p, anvil);
        useWith(p, anvil, new ItemStack(Items.ENDER_EYE, 2));
        // Second phase: the eyes are in, and another 15 strikes follow.
        strike(p, anvil, hammer, 15);
        useWith(p, anvil, new ItemStack(Items.GHAST_TEAR, 2));
        useWith(p, anvil, new ItemStack(Items.NETHERITE_INGOT));
        // Third phase after the tears and the ingot: nine strikes still leave the diamond block,
        // and the tenth below turns it into the end rod.
        strike(p, anvil, hammer, 9);
        ManaSaturatorBlockEntity be = (ManaSaturatorBlockEntity) level.getBlockEntity(anvil);
        assertTrue(be.anvilItem().is(Items.DIAMOND_BLOCK));
        strike(p, anvil, hammer, 1);
        assertTrue(be.anvilItem().is(Items.END_ROD), be.anvilItem().toString());
        // each of the three phases melted the ice a step: blue, packed, ice, water
        for (Direction d : Direction.Plane.HORIZONTAL) assertTrue(level.getBlockState(anvil.relative(d)).is(Blocks.WATER), d.toString());
        // The strikes total 15 + 15 + 9 + 1 = 40, which must bring the charge to exactly 0, so
        // MAX_CHARGE is 40 × STRIKE_COST.
        assertEquals(0, ForgeHammerItem.getCharge(hammer), "forty strikes spend a full hammer");
    }

    @Test
    void anEmptyHandMidRitualShowsTheCancelHintAndSneakingCancelsWithRefunds() {
        ServerPlayer p = Play.player();
        BlockPos anvil = new BlockPos(11600, 64, 0);
        ritualWaitingForEyes(p, anvil);
        // One eye where two are wanted keeps the ritual waiting, which is why the hint asks for 1
        // more.
        useWith(p, anvil, new ItemStack(Items.ENDER_EYE));
        // Clearing the inventory leaves the main hand empty, which is the condition for the hint.
        p.getInventory().clearContent();
        String shown = Play.console(() -> Play.use(p, anvil));
        assertTrue(shown.contains("Add 1 more eyes of ender Sneak with an empty hand on the controller to cancel the ritual."), shown);
        // Sneaking is turned on only around this use and turned off again, so later uses are not
        // read as cancels.
        p.setShiftKeyDown(true);
        shown = Play.console(() -> Play.use(p, anvil));
        p.setShiftKeyDown(false);
        assertTrue(shown.contains("Ritual cancelled"), shown);
        assertTrue(((ManaSaturatorBlockEntity) Play.level().getBlockEntity(anvil)).anvilItem().isEmpty());
        // The cancel refunds what the ritual had taken: the diamond block and the one eye given so
        // far.
        assertEquals(1, Play.count(p.getInventory(), Items.DIAMOND_BLOCK));
        assertEquals(1, Play.count(p.getInventory(), Items.ENDER_EYE));
    }

    @Test
    void fallingAnvilCrushesABatteredIronGolemAndImplodesASpawningWither() {
        ServerLevel level = Play.level();
        BlockPos ground = new BlockPos(11300, 64, 0);
        Play.place(Blocks.COBBLESTONE, ground, Direction.UP);
        IronGolem golem = EntityType.IRON_GOLEM.create(level, EntitySpawnReason.COMMAND);
        golem.setPos(ground.getX() + 0.5, ground.getY() + 1, ground.getZ() + 0.5);
        // Three health makes the golem battered. The healthy-golem test below shows that full
        // health only takes damage.
        golem.setHealth(3.0F);
        level.addFreshEntity(golem);
        // The anvil falls from 6 blocks above the golem; 40 ticks give it time to land.
        level.addFreshEntity(new FallingBlockEntity(level, golem.getX(), golem.getY() + 6, golem.getZ(), Blocks.ANVIL.defaultBlockState()));
        Play.tick(40);
        assertTrue(golem.isRemoved());
        assertEquals(1, Play.drops(level, ground, ModItems.FLATTENED_IRON_CORE.get()));
        // The anvil still becomes a block in the cell where the golem stood.
        assertTrue(level.getBlockState(ground.above()).is(Blocks.ANVIL), "the anvil lands");

        BlockPos air = new BlockPos(11320, 80, 0);
        WitherBoss wither = EntityType.WITHER.create(level, EntitySpawnReason.COMMAND);
        wither.setPos(air.getX() + 0.5, air.getY(), air.getZ() + 0.5);
        // makeInvulnerable puts the wither in its spawning state, which is the case this crush
        // covers.
        wither.makeInvulnerable();
        level.addFreshEntity(wither);
        // Dropped only 3.6 blocks above the wither, the anvil reaches it within the 2 ticks run
        // below.
        level.addFreshEntity(new FallingBlockEntity(level, wither.getX(), wither.getY() + 3.6, wither.getZ(), Blocks.ANVIL.defaultBlockState()));
        Play.tick(2);
        assertTrue(wither.isRemoved());
        assertEquals(1, Play.drops(level, air, ModItems.IMPLODED_WITHER_PLASMA.get()));
    }

    @Test
    void strikesOnlyLandWithChargeInReachAfterTheCooldownAndOnEnoughIce() {
        ServerLevel level = Play.level();
        ServerPlayer p = Play.player();
        BlockPos anvil = new BlockPos(11400, 64, 0);
        Play.place(ModBlocks.MANA_SATURATOR.get(), anvil, Direction.UP);
        ManaSaturatorBlockEntity be = (ManaSaturatorBlockEntity) level.getBlockEntity(anvil);
        useWith(p, anvil, new ItemStack(ModItems.RAW_IRON_MIND.get()));
        // A fresh, uncharged hammer: the payload arrives but no hit is counted.
        strike(p, anvil, new ItemStack(ModItems.FORGE_HAMMER.get()), 1);
        assertEquals(0, be.manualHits(), "an empty hammer does not strike");

        ItemStack hammer = chargedHammer(p, anvil.relative(Direction.WEST, 3));
        // 7.5 blocks south is out of reach, so this strike is refused even with a charged hammer.
        p.setPos(anvil.getX() + 0.5, anvil.getY(), anvil.getZ() + 7.5);
        Play.send(p, new AnvilStrikePayload(anvil));
        assertEquals(0, be.manualHits(), "out of reach");
        p.setPos(anvil.getX() + 0.5, anvil.getY(), anvil.getZ() + 2.5);
        p.setItemInHand(InteractionHand.MAIN_HAND, hammer);
        Play.send(p, new AnvilStrikePayload(anvil));
        // The second payload is sent with no ticks between, inside MANUAL_COOLDOWN, so it is
        // dropped.
        Play.send(p, new AnvilStrikePayload(anvil));
        assertEquals(1, be.manualHits(), "the second blow came within the cooldown");

        // the ritual's first phase wants blue ice on all four sides: one packed ice side holds it back
        BlockPos ritual = new BlockPos(11420, 64, 0);
        Play.place(ModBlocks.MANA_SATURATOR.get(), ritual, Direction.UP);
        for (Direction d : Direction.Plane.HORIZONTAL)
            Play.place(d == Direction.EAST ? Blocks.PACKED_ICE : Blocks.BLUE_ICE, ritual.relative(d), Direction.UP);
        useWith(p, ritual, new ItemStack(Items.DIAMOND_BLOCK));
        // The east side is packed ice, so the first phase does not accept this strike.
        strike(p, ritual, hammer, 1);
        ManaSaturatorBlockEntity rod = (ManaSaturatorBlockEntity) level.getBlockEntity(ritual);
        assertEquals(0, rod.manualHits());
        // Over all the payloads sent with this hammer in the test, exactly one STRIKE_COST has
        // left it.
        assertEquals(ForgeHammerItem.MAX_CHARGE - ForgeHammerItem.STRIKE_COST, ForgeHammerItem.getCharge(hammer));
    }

    @Test
    void aFallingAnvilOnAHealthyIronGolemOnlyHurtsIt() {
        ServerLevel level = Play.level();
        BlockPos ground = new BlockPos(11500, 64, 0);
        Play.place(Blocks.COBBLESTONE, ground, Direction.UP);
        IronGolem golem = EntityType.IRON_GOLEM.create(level, EntitySpawnReason.COMMAND);
        golem.setPos(ground.getX() + 0.5, ground.getY() + 1, ground.getZ() + 0.5);
        level.addFreshEntity(golem);
        float before = golem.getHealth();
        level.addFreshEntity(new FallingBlockEntity(level, golem.getX(), golem.getY() + 6, golem.getZ(), Blocks.ANVIL.defaultBlockState()));
        Play.tick(40);
        assertFalse(golem.isRemoved());
        assertTrue(golem.getHealth() < before, "the anvil's damage still applies");
        assertEquals(0, Play.drops(level, ground, ModItems.FLATTENED_IRON_CORE.get()));
    }

    /** The player stands by the block and right-clicks it with the stack in hand. */
    private static InteractionResult useWith(ServerPlayer p, BlockPos pos, ItemStack stack) {
        p.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return p.gameMode.useItemOn(p, p.level(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** A new hammer, charged as the player does: right-clicking a creative source jar with it. */
    private static ItemStack chargedHammer(ServerPlayer p, BlockPos jarPos) {
        Play.place(ModBlocks.CREATIVE_SOURCE_JAR.get(), jarPos, Direction.UP);
        ItemStack hammer = new ItemStack(ModItems.FORGE_HAMMER.get());
        assertEquals(InteractionResult.SUCCESS, useWith(p, jarPos, hammer));
        assertEquals(ForgeHammerItem.MAX_CHARGE, ForgeHammerItem.getCharge(hammer));
        return hammer;
    }

    /** An anvil in blue ice at {@code anvil} whose ritual's first phase is struck; returns the charged hammer. */
    private static ItemStack ritualWaitingForEyes(ServerPlayer p, BlockPos anvil) {
        Play.place(ModBlocks.MANA_SATURATOR.get(), anvil, Direction.UP);
        for (Direction d : Direction.Plane.HORIZONTAL) Play.place(Blocks.BLUE_ICE, anvil.relative(d), Direction.UP);
        ItemStack hammer = chargedHammer(p, anvil.relative(Direction.WEST, 3));
        useWith(p, anvil, new ItemStack(Items.DIAMOND_BLOCK));
        strike(p, anvil, hammer, 15);
        return hammer;
    }

    /** Strikes as the client does on a left-click with the hammer, waiting out the cooldown after each. */
    private static void strike(ServerPlayer p, BlockPos anvil, ItemStack hammer, int times) {
        p.setPos(anvil.getX() + 0.5, anvil.getY(), anvil.getZ() + 2.5);
        p.setItemInHand(InteractionHand.MAIN_HAND, hammer);
        for (int i = 0; i < times; i++) {
            Play.send(p, new AnvilStrikePayload(anvil));
            Play.tick(ManaSaturatorBlockEntity.MANUAL_COOLDOWN);
        }
    }
}
