/*
 * Places every block in a table as a player would, each four blocks apart along x. For each, it
 * checks the height in cells, the block entity on its lowest cell that has one, and whether a
 * server ticker exists. It then right-clicks the top cell with an empty hand to see which menu
 * opens. The crafting terminal needs a powered core above it first, so that is built before the
 * loop. A second test breaks a three-cell column from its top and expects a single item drop.
 */
package com.dradavio.blocks;

import com.dradavio.Play;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.blockentity.AnnihilationBusBlockEntity;
import com.dradavio.blockentity.AtlantHeadBlockEntity;
import com.dradavio.blockentity.CopperDriveBayBlockEntity;
import com.dradavio.blockentity.CopperTankBlockEntity;
import com.dradavio.blockentity.CreativeSourceJarBlockEntity;
import com.dradavio.blockentity.CryoCalculatorBlockEntity;
import com.dradavio.blockentity.CryoDiodeBlockEntity;
import com.dradavio.blockentity.CryoJarBlockEntity;
import com.dradavio.blockentity.CryoMainframeBlockEntity;
import com.dradavio.blockentity.CryoMixerBlockEntity;
import com.dradavio.blockentity.CryoPumpBlockEntity;
import com.dradavio.blockentity.DistillationTowerBlockEntity;
import com.dradavio.blockentity.EternalFrostResonatorBlockEntity;
import com.dradavio.blockentity.FormationBusBlockEntity;
import com.dradavio.blockentity.InterfaceBlockEntity;
import com.dradavio.blockentity.OuijaBoardBlockEntity;
import com.dradavio.blockentity.PatternEncoderBlockEntity;
import com.dradavio.blockentity.PatternProviderBlockEntity;
import com.dradavio.blockentity.PipeBlockEntity;
import com.dradavio.blockentity.PrometheusCageBlockEntity;
import com.dradavio.blockentity.RecipeMonitorBlockEntity;
import com.dradavio.blockentity.SchematicConcentratorBlockEntity;
import com.dradavio.blockentity.SecurityTerminalBlockEntity;
import com.dradavio.blockentity.StockRequesterBlockEntity;
import com.dradavio.blockentity.TerminalBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModBlocks;
import com.dradavio.menu.AnnihilationBusMenu;
import com.dradavio.menu.BusMenu;
import com.dradavio.menu.CalculatorMenu;
import com.dradavio.menu.ConcentratorMenu;
import com.dradavio.menu.CryoMixerMenu;
import com.dradavio.menu.CryoPumpMenu;
import com.dradavio.menu.DistillationTowerMenu;
import com.dradavio.menu.DriveBayMenu;
import com.dradavio.menu.InterfaceMenu;
import com.dradavio.menu.MainframeMenu;
import com.dradavio.menu.OuijaBoardMenu;
import com.dradavio.menu.PatternEncoderMenu;
import com.dradavio.menu.PatternProviderMenu;
import com.dradavio.menu.PrometheusCageMenu;
import com.dradavio.menu.RecipeMonitorMenu;
import com.dradavio.menu.SecurityTerminalMenu;
import com.dradavio.menu.StockRequesterMenu;
import com.dradavio.menu.TerminalMenu;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/** The storage, cryo and magic blocks below, placed as a player would, have their block entity, ticker and menu. */
class NewBlocksTest {
    /** cells: how many cells the placed block fills, bottom-up; be: on the lowest cell that has one. */
    private record Row(Supplier<? extends Block> block, int cells, Class<?> be, boolean serverTicker, Class<?> menu) {
    }

    @Test
    void eachNewBlockPlacesWithItsBlockEntityTickerAndMenu() {
        ServerPlayer player = Play.player();
        ServerLevel level = player.level();
        // Cell counts above 1 mark the multi-cell blocks: the atlant, jar, mixer and cage have 2
        // cells, and the distillation tower has 3.
        List<Row> rows = List.of(
                new Row(ModBlocks.ANNIHILATION_BUS, 1, AnnihilationBusBlockEntity.class, true, AnnihilationBusMenu.class),
                new Row(ModBlocks.FORMATION_BUS, 1, FormationBusBlockEntity.class, true, BusMenu.class),
                new Row(ModBlocks.ATLAS_ATLANT, 2, AtlantHeadBlockEntity.class, false, null),
                new Row(ModBlocks.ATLAS_CASING, 1, null, false, null),
                new Row(ModBlocks.COPPER_DRIVE_BAY, 1, CopperDriveBayBlockEntity.class, false, DriveBayMenu.class),
                new Row(ModBlocks.COPPER_TANK, 1, CopperTankBlockEntity.class, false, null),
                new Row(ModBlocks.CRAFTING_TERMINAL, 1, TerminalBlockEntity.class, false, TerminalMenu.class),
                new Row(ModBlocks.CREATIVE_SOURCE_JAR, 1, CreativeSourceJarBlockEntity.class, true, null),
                new Row(ModBlocks.CRYO_CALCULATOR, 1, CryoCalculatorBlockEntity.class, true, CalculatorMenu.class),
                new Row(ModBlocks.CRYO_DIODE, 1, CryoDiodeBlockEntity.class, false, null),
                new Row(ModBlocks.CRYO_SOURCE_JAR, 2, CryoJarBlockEntity.class, true, null),
                new Row(ModBlocks.CRYO_MAINFRAME, 1, CryoMainframeBlockEntity.class, true, MainframeMenu.class),
                new Row(ModBlocks.CRYO_MIXER, 2, CryoMixerBlockEntity.class, true, CryoMixerMenu.class),
                new Row(ModBlocks.CRYO_PUMP, 1, CryoPumpBlockEntity.class, true, CryoPumpMenu.class),
                new Row(ModBlocks.CRYO_DISTILLATION_TOWER, 3, DistillationTowerBlockEntity.class, true, DistillationTowerMenu.class),
                new Row(ModBlocks.ETERNAL_FROST_RESONATOR, 1, EternalFrostResonatorBlockEntity.class, true, null),
                new Row(ModBlocks.HOLLOW_GOLEM_HEAD, 1, null, false, null),
                new Row(ModBlocks.GOLEM_INTERFACE, 1, InterfaceBlockEntity.class, true, InterfaceMenu.class),
                new Row(ModBlocks.OUIJA_BOARD, 1, OuijaBoardBlockEntity.class, true, OuijaBoardMenu.class),
                new Row(ModBlocks.PATTERN_ENCODER, 1, PatternEncoderBlockEntity.class, false, PatternEncoderMenu.class),
                new Row(ModBlocks.PATTERN_PROVIDER, 1, PatternProviderBlockEntity.class, true, PatternProviderMenu.class),
                new Row(ModBlocks.PROMETHEUS_CAGE, 2, PrometheusCageBlockEntity.class, true, PrometheusCageMenu.class),
                new Row(ModBlocks.RECIPE_MONITOR, 1, RecipeMonitorBlockEntity.class, true, RecipeMonitorMenu.class),
                new Row(ModBlocks.SCHEMATIC_CONCENTRATOR, 1, SchematicConcentratorBlockEntity.class, false, ConcentratorMenu.class),
                new Row(ModBlocks.SECURITY_TERMINAL, 1, SecurityTerminalBlockEntity.class, false, SecurityTerminalMenu.class),
                new Row(ModBlocks.BASIC_SNOW_PIPE, 1, PipeBlockEntity.class, false, null),
                new Row(ModBlocks.DENSE_FROST_PIPE, 1, PipeBlockEntity.class, false, null),
                new Row(ModBlocks.STOCK_REQUESTER, 1, StockRequesterBlockEntity.class, true, StockRequesterMenu.class));

        // The crafting terminal opens only on a powered network that gives it a channel: a core above it
        // (the core links downward) fed by a creative jar beside the core.
        int t = 0;
        while (rows.get(t).block != ModBlocks.CRAFTING_TERMINAL) t++;
        // The terminal is at index 6, so at(6) gives x 1024. The core goes at 1024, 65 and the jar
        // at 1025, 65, clear of row 7 at x 1028.
        BlockPos terminal = at(t);
        place(player, ModBlocks.ATLAS_CORE.get(), terminal.above());
        place(player, ModBlocks.CREATIVE_SOURCE_JAR.get(), terminal.above().east());
        // Two ticks pass so the core is powered before the loop reaches the terminal and expects
        // its menu.
        Play.tick(2);

        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            Block block = row.block.get();
            String name = block.getClass().getSimpleName();
            BlockPos pos = at(i);
            place(player, block, pos);
            // Each of the first cells bottom-up must be this block, and the check below shows the
            // next cell up is not, so the height is exact.
            for (int c = 0; c < row.cells; c++) assertTrue(level.getBlockState(pos.above(c)).is(block), name + " cell " + c);
            assertFalse(level.getBlockState(pos.above(row.cells)).is(block), name + " is taller than " + row.cells);

            BlockEntity be = null;
            // Scans upward and stops at the first block entity found, because some multi-cell
            // blocks keep it on a cell other than the base.
            for (int c = 0; c < row.cells && be == null; c++) be = level.getBlockEntity(pos.above(c));
            if (row.be == null) {
                assertNull(be, name + " has no block entity");
            } else {
                assertInstanceOf(row.be, be, name + " block entity");
                EntityBlock eb = (EntityBlock) block;
                BlockState state = be.getBlockState();
                // The level is a ServerLevel, so this asks for the server ticker. It must exist
                // exactly when the row says so.
                assertEquals(row.serverTicker, eb.getTicker(level, state, be.getType()) != null, name + " server ticker");
                // Given the core's block entity type, which is not this block's, the block must
                // return no ticker at all.
                assertNull(eb.getTicker(level, state, ModBlockEntities.ATLAS_CORE.get()), name + " ticker for a wrong type");
            }

            // Any menu from the previous row is closed and the hand emptied, so the click is a
            // plain use and the menu check sees only this block's result.
            player.closeContainer();
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // the top cell is clicked: a multi-cell block answers on any of its cells
            BlockPos top = pos.above(row.cells - 1);
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(top), Direction.UP, top, false));
            // With no menu, containerMenu stays the player's own inventory menu.
            if (row.menu == null) assertSame(player.inventoryMenu, player.containerMenu, name + " opens no menu");
            else assertInstanceOf(row.menu, player.containerMenu, name + " menu");
        }
        player.closeContainer();
    }

    @Test
    void aColumnBrokenAtItsTopDropsOneItem() {
        ServerLevel level = Play.level();
        // The tower fills base to base.above(2), so top is its third cell.
        BlockPos base = new BlockPos(1000, 64, 1100), top = base.above(2);
        place(Play.player(), ModBlocks.CRYO_DISTILLATION_TOWER.get(), base);
        assertTrue(Play.breakBlock(top, new ItemStack(Items.IRON_PICKAXE)));
        assertTrue(level.getBlockState(base).isAir(), "the whole column is broken");
        // The box covers the three cells plus one block around them, catching any drop from any
        // cell.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(base).expandTowards(0, 2, 0).inflate(1));
        // A single item entity with count 1 shows the column drops once, not once per cell.
        assertEquals(1, drops.size(), "one drop for the whole column");
        assertTrue(drops.get(0).getItem().is(ModBlocks.CRYO_DISTILLATION_TOWER.get().asItem()));
        assertEquals(1, drops.get(0).getItem().getCount());
    }

    private static BlockPos at(int i) {
        // Blocks sit 4 blocks apart on x at y 64. For example, i = 6 gives 1024, 64, 1000.
        return new BlockPos(1000 + 4 * i, 64, 1000);
    }

    private static void place(ServerPlayer p, Block block, BlockPos pos) {
        // The placement must consume the action, so a silent refusal fails here, with the block's
        // class name in the message.
        assertTrue(Play.place(block, pos, Direction.UP).consumesAction(), block.getClass().getSimpleName() + " placed");
    }
}
