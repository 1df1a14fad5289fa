/*
 * Exercises the Atlas tower, the schematic concentrator and the portable chronometer through the
 * shared Play helpers, each test at its own x so their networks stay apart. The tower test builds
 * a 3x3 column four blocks high cell by cell from towerBlock, reads the status message before and
 * after the missing casing and the Source arrive, and then reads channel counts from GolemNetwork.
 * The concentrator test stores cards in six pattern providers and follows the client's row list
 * through scroll and filter payloads. The chronometer test binds, charges, opens, upgrades by
 * crafting and moves a fresh player to the Nether. Config changes are undone in finally blocks.
 */
package com.dradavio.system;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.dradavio.blockentity.AtlasCoreBlockEntity;
import com.dradavio.config.GolemConfig;
import com.dradavio.data.PatternData;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.items.CopperPunchCardItem;
import com.dradavio.items.PortableChronometerItem;
import com.dradavio.items.PortableChronometerItem.RangeTier;
import com.dradavio.menu.ConcentratorMenu;
import com.dradavio.menu.PatternProviderMenu;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.network.MenuScrollPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.Test;

/** The Atlas tower, the schematic concentrator and the portable chronometer (x 17000..17999). */
class AtlasJobsTest {

    @Test
    void atlasTowerFormsRunsOnSourceGivesItsChannelsAndNamesAMissingBlock() {
        ServerLevel level = Play.level();
        ServerPlayer p = Play.player();
        // The value returned here is written back to REQUIRE_SOURCE in finally, so the requirement
        // this test turns on does not carry into later tests.
        boolean required = Play.requireSource(true);
        try {
            // The core at y 70 is the top centre of the column, so the base layer sits three below
            // at y 67. The gap at (16999, 68, 0) and the expander at (17001, 68, 0) are both side
            // cells of the first wall layer, where towerBlock would put a casing.
            BlockPos core = new BlockPos(17000, 70, 0), base = core.below(3);
            BlockPos gap = base.offset(-1, 1, 0), expander = base.offset(1, 1, 0);
            // built from the base up, one wall casing left out and one channel expander in the wall
            for (int dy = 0; dy <= 3; dy++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                BlockPos pos = base.offset(dx, dy, dz);
                if (pos.equals(gap) || dy == 2 && dx != 0 && dz != 0) continue;   // the atlant's item placed both halves
                // Every remaining cell gets the block towerBlock gives for it, except the expander
                // cell, which takes a channel expander in place of its casing.
                Play.place(pos.equals(expander) ? ModBlocks.CHANNEL_EXPANDER.get() : towerBlock(dx, dy, dz), pos, Direction.UP);
            }
            // This provider accounts for the one used channel shown in both status lines and by
            // channelsUsed.
            Play.place(ModBlocks.PATTERN_PROVIDER.get(), base.offset(1, -1, 1), Direction.UP);   // under a corner bushing
            Play.tick(21);
            AtlasCoreBlockEntity be = (AtlasCoreBlockEntity) level.getBlockEntity(core);
            assertFalse(be.isFormed());
            // Using the core prints its status, and console returns that output. With the gap at
            // (16999, 68, 0), the expected text is the casing's display name followed by "missing
            // at 16999, 68, 0".
            String status = Play.console(() -> Play.use(p, core));
            assertTrue(status.contains("Atlas tower incomplete (channels 1 / " + GolemNetwork.TOWER_CHANNELS + "): "
                    + ModBlocks.ATLAS_CASING.get().getName().getString()
                    + " missing at " + gap.getX() + ", " + gap.getY() + ", " + gap.getZ()), status);

            Play.place(ModBlocks.ATLAS_CASING.get(), gap, Direction.UP);
            Play.tick(21);
            assertTrue(be.isFormed());
            // The tower now forms, but Source is required and there is no jar yet, so it stays
            // unpowered.
            assertFalse(be.isPowered(), "no Source yet");
            // The creative jar goes directly on top of the core, above the tower's top layer.
            Play.place(ModBlocks.CREATIVE_SOURCE_JAR.get(), core.above(), Direction.UP);
            Play.tick(21);
            assertTrue(be.isPowered());
            GolemNetwork net = GolemNetwork.get(level, core);
            // Bushings sit at the four base corners and the base centre (see towerBlock), which
            // gives five lines, and the expander widens each line by EXPANDER_BONUS. With, say, 8
            // line channels and a bonus of 4, line is 12 and the capacity is 60.
            int line = GolemConfig.LINE_CHANNELS.get() + GolemConfig.EXPANDER_BONUS.get();
            assertEquals(5 * line, net.channelCapacity(), "five bushing lines, each widened by the expander");
            assertEquals(1, net.channelsUsed(), "the provider under the bushing holds its channel");
            status = Play.console(() -> Play.use(p, core));
            // Once the tower is formed and powered, the status reports used and total channels and
            // the width of one line.
            assertTrue(status.contains("Atlas formed, powered. Channels 1 / " + 5 * line + ", line " + line), status);
        } finally {
            GolemConfig.REQUIRE_SOURCE.set(required);
        }
    }

    @Test
    void concentratorListsTheNetworksPatternCardsScrollsAndFilters() {
        // The client is started so that mc.player exists and its open menu can be compared with
        // the server's.
        StandInLauncher.startClient();
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer p = Play.player();
        // core and its jar; the concentrator under the core, six providers in a row under that
        BlockPos core = new BlockPos(17200, 64, 0), concentrator = core.below(), row = core.below(2);
        Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
        Play.place(ModBlocks.CREATIVE_SOURCE_JAR.get(), core.east(), Direction.UP);
        Play.place(ModBlocks.SCHEMATIC_CONCENTRATOR.get(), concentrator, Direction.UP);
        List<ItemStack> cards = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // the nearer three craft planks, the farther three smelt copper (no machine beside them)
            ItemStack card = i < 3
                    ? card(true, new ItemStack(Items.OAK_LOG), new ItemStack(Items.OAK_PLANKS, 4))
                    : card(false, new ItemStack(Items.RAW_COPPER), new ItemStack(Items.COPPER_INGOT));
            // A copy is kept for the later comparisons because the card itself is handed to the
            // provider's menu, which leaves the cursor empty once the card is stored.
            cards.add(card.copy());
            BlockPos provider = row.offset(i, 0, 0);
            Play.place(ModBlocks.PATTERN_PROVIDER.get(), provider, Direction.UP);
            AbstractContainerMenu menu = Play.open(p, provider, PatternProviderMenu.class);
            menu.setCarried(card);
            // A PICKUP click on slot 0 with the card carried drops it into the provider's first
            // slot.
            menu.clicked(0, 0, ContainerInput.PICKUP, p);
            assertTrue(menu.getCarried().isEmpty());
            p.closeContainer();
        }
        Play.tick(21);

        ConcentratorMenu server = Play.open(p, concentrator, ConcentratorMenu.class);
        // One tick lets the server's menu data reach the client-side menu that is read next.
        Play.tick(1);
        ConcentratorMenu client = assertInstanceOf(ConcentratorMenu.class, mc.player.containerMenu);
        // crafting header + 3 providers, unconnected header + 3 providers
        assertEquals(8, client.clientRows().size());
        assertTrue(client.clientRows().get(0).header() && client.clientRows().get(4).header());
        // Slots run nine to a row, so slot 9 is list row 1, the first provider below the header in
        // row 0.
        assertTrue(ItemStack.matches(cards.get(0), server.getSlot(9).getItem()), "row 1 shows the nearest provider's card");

        // Asking for row 5 with an empty filter is clamped to 2. With 8 list rows, the window then
        // shows rows 2 to 7, six rows of nine slots: slot 0 shows row 2 (the second planks
        // provider) and slot 45 shows row 7 (the last copper provider).
        ClientPacketDistributor.sendToServer(new MenuScrollPayload(server.containerId, 5, ""));
        Play.tick(1);
        assertEquals(2, client.row(), "scrolled to the last row the window can show");
        assertTrue(ItemStack.matches(cards.get(1), server.getSlot(0).getItem()));
        assertTrue(ItemStack.matches(cards.get(5), server.getSlot(5 * 9).getItem()));

        // The filter "ingot" keeps only the copper providers, whose output is copper ingots, plus
        // their header. Those four rows fit in the window, so the requested row 2 falls back to 0,
        // and slot 9 shows row 1, the first copper provider.
        ClientPacketDistributor.sendToServer(new MenuScrollPayload(server.containerId, 2, "ingot"));
        Play.tick(1);
        assertEquals(4, client.clientRows().size(), "only the copper providers' rows are left");
        assertEquals(0, client.row());
        assertTrue(ItemStack.matches(cards.get(3), server.getSlot(9).getItem()));
        p.closeContainer();
    }

    @Test
    void chronometerBindsChargesOpensRemotelyUpgradesAndSignalsAcrossDimensions() {
        ServerLevel level = Play.level();
        // a player of its own, whose advancement progress no other test touches
        ServerPlayer p = StandInLauncher.newPlayer("Traveller17000", 0);
        // The setting is read before it is forced on. It is put back in finally, along with
        // returning the player to the overworld.
        boolean required = GolemConfig.REQUIRE_SOURCE.get();
        BlockPos core = new BlockPos(17400, 64, 0), jar = core.east();
        ItemStack chrono = new ItemStack(ModItems.PORTABLE_CHRONOMETER.get());
        try {
            GolemConfig.REQUIRE_SOURCE.set(true);
            Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
            Play.place(ModBlocks.CREATIVE_SOURCE_JAR.get(), jar, Direction.UP);
            Play.tick(21);
            p.setPos(core.getX() + 0.5, core.getY(), core.getZ() + 2.5);
            p.setItemInHand(InteractionHand.MAIN_HAND, chrono);
            // A sneaking click on the core binds the chronometer to it; a plain click on the jar
            // then charges it to MAX_CHARGE.
            p.setShiftKeyDown(true);
            click(p, chrono, core);
            p.setShiftKeyDown(false);
            assertEquals(core, PortableChronometerItem.getBound(chrono).pos());
            click(p, chrono, jar);
            assertEquals(PortableChronometerItem.MAX_CHARGE, PortableChronometerItem.getCharge(chrono));

            // local tier: 40 blocks off opens the terminal for its Source, past the local range it doesn't
            p.setPos(core.getX() + 40.5, core.getY(), core.getZ());
            // Opening the terminal takes OPEN_COST from the charge, which is checked once the
            // terminal is closed.
            open(p, chrono);
            assertInstanceOf(TerminalMenu.class, p.containerMenu);
            p.closeContainer();
            assertEquals(PortableChronometerItem.MAX_CHARGE - PortableChronometerItem.OPEN_COST, PortableChronometerItem.getCharge(chrono));
            // Ten blocks past LOCAL_WIRELESS_RANGE nothing opens, so the player's open menu stays
            // the inventory menu.
            p.setPos(core.getX() + GolemConfig.LOCAL_WIRELESS_RANGE.get() + 10, core.getY(), core.getZ());
            open(p, chrono);
            assertSame(p.inventoryMenu, p.containerMenu);

            // the shipped upgrade recipe: eye + copper matrix -> dimensional, occult matrix -> cross-dimensional
            ItemStack dimensional = craft(level, chrono, new ItemStack(Items.ENDER_EYE), new ItemStack(ModItems.FLATTENED_COPPER_MATRIX.get()));
            assertEquals(RangeTier.DIMENSIONAL, PortableChronometerItem.getTier(dimensional));
            assertEquals(core, PortableChronometerItem.getBound(dimensional).pos(), "the upgrade keeps the binding");
            ItemStack cross = craft(level, dimensional, new ItemStack(ModItems.INTERDIMENSIONAL_OCCULT_MATRIX.get()));
            assertEquals(RangeTier.CROSS_DIMENSIONAL, PortableChronometerItem.getTier(cross));

            // in the Nether: the dimensional tier is refused, the cross-dimensional one opens; the secret's signal fires
            AdvancementHolder secret = Play.server().getAdvancements().get(Identifier.fromNamespaceAndPath("golem_logix", "secret_revealed"));
            assertFalse(p.getAdvancements().getOrStartProgress(secret).getCriterion("dimension_signal").isDone());
            p.setLevel(Play.server().getLevel(Level.NETHER));
            p.setPos(0.5, 64, 0.5);
            p.setItemInHand(InteractionHand.MAIN_HAND, dimensional);
            // The dimensional tier opens nothing from another dimension, yet the attempt itself
            // completes dimension_signal.
            open(p, dimensional);
            assertSame(p.inventoryMenu, p.containerMenu);
            assertTrue(p.getAdvancements().getOrStartProgress(secret).getCriterion("dimension_signal").isDone());
            p.setItemInHand(InteractionHand.MAIN_HAND, cross);
            open(p, cross);
            assertInstanceOf(TerminalMenu.class, p.containerMenu);
            p.closeContainer();
        } finally {
            // Moving the player back to the overworld undoes the setLevel call, even if an
            // assertion failed in the Nether.
            p.setLevel(level);
            GolemConfig.REQUIRE_SOURCE.set(required);
        }
    }

    /** The block AtlasStructure expects at this cell of the tower (atlants by their lower half). */
    private static Block towerBlock(int dx, int dy, int dz) {
        // Corners and centre are told apart by dx and dz; side cells are neither. The base layer
        // has bushings at the corners and centre and conduits at the sides. The wall layers have
        // atlants at the corners, a conduit at the centre and casings at the sides. The top layer
        // has the core at the centre and casings elsewhere. For example, (-1, 1, 0), the test's
        // gap, is a side cell of layer 1 and so a casing.
        boolean corner = dx != 0 && dz != 0, center = dx == 0 && dz == 0;
        return switch (dy) {
            case 0 -> (corner || center ? ModBlocks.CABLE_BUSHING : ModBlocks.ATLAS_CONDUIT).get();
            case 1, 2 -> (corner ? ModBlocks.ATLAS_ATLANT : center ? ModBlocks.ATLAS_CONDUIT : ModBlocks.ATLAS_CASING).get();
            default -> (center ? ModBlocks.ATLAS_CORE : ModBlocks.ATLAS_CASING).get();
        };
    }

    private static ItemStack card(boolean crafting, ItemStack input, ItemStack output) {
        // Writes a pattern with one input and one output, flagged as crafting or not, onto a new
        // copper punch card.
        return CopperPunchCardItem.written(ModItems.COPPER_PUNCH_CARD.get(), new PatternData(crafting, List.of(input), List.of(output)));
    }

    /** Right-clicks the block with the chronometer. */
    private static void click(ServerPlayer p, ItemStack chrono, BlockPos pos) {
        // The hit lands at the block's centre on its top face, as if the player clicked it from
        // above.
        chrono.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    /** Right-clicks the air with the chronometer in the main hand. */
    private static void open(ServerPlayer p, ItemStack chrono) {
        // Going through gameMode runs the server's item-use handling, the same path a right-click
        // in the air takes.
        p.gameMode.useItem(p, p.level(), chrono, InteractionHand.MAIN_HAND);
    }

    /** The crafting table's result for these items in a 3x3 grid, through the recipe manager. */
    private static ItemStack craft(ServerLevel level, ItemStack... items) {
        // The grid is padded with empty stacks up to the nine entries a 3x3 CraftingInput takes;
        // the given items fill it row by row from the top-left.
        List<ItemStack> grid = new ArrayList<>(List.of(items));
        while (grid.size() < 9) grid.add(ItemStack.EMPTY);
        CraftingInput input = CraftingInput.of(3, 3, grid);
        // orElseThrow fails the test outright when no crafting recipe matches the grid.
        return Play.server().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level).orElseThrow()
                .value().assemble(input);
    }
}
