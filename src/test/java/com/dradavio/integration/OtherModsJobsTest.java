/*
 * Checks the mod's hooks into other mods: a Jade tooltip line for each block provider, a portable
 * chronometer worn in a Curios slot, a Dispel spell when Ars Nouveau is reported absent, and
 * Occultism storage and spirit fire recipes. The tests share the server's overworld, and the Jade
 * test also starts the client before it renders tooltips. Blocks are placed with Play.place at
 * positions from x 20000 upward, and players act through the item and game-mode methods that a
 * real click uses.
 */
package com.dradavio.integration;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.dradavio.blockentity.OuijaBoardBlockEntity;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.integration.curios.CuriosCompat;
import com.dradavio.integration.jade.CatalogProvider;
import com.dradavio.integration.jade.ChannelCounterProvider;
import com.dradavio.integration.jade.ChannelProvider;
import com.dradavio.integration.jade.CoreProvider;
import com.dradavio.integration.jade.CryoJarProvider;
import com.dradavio.integration.jade.CryoPumpProvider;
import com.dradavio.integration.jade.DistillationTowerProvider;
import com.dradavio.integration.jade.EssentiaCauldronProvider;
import com.dradavio.integration.jade.MainframeProvider;
import com.dradavio.integration.jade.OuijaBoardProvider;
import com.dradavio.integration.jade.PrometheusCageProvider;
import com.dradavio.integration.jade.SaturatorProvider;
import com.dradavio.integration.jade.VisCondenserProvider;
import com.dradavio.integration.occultism.OccultismCompat;
import com.dradavio.items.Chronometers;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.network.OpenChronometerPayload;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.ItemKey;
import com.hollingsworth.arsnouveau.api.event.EffectResolveEvent;
import com.hollingsworth.arsnouveau.api.spell.EffectDispel;
import com.klikli_dev.occultism.api.common.data.GlobalBlockPos;
import com.klikli_dev.occultism.common.blockentity.StableWormholeBlockEntity;
import com.klikli_dev.occultism.common.blockentity.StorageControllerBlockEntity;
import com.klikli_dev.occultism.registry.OccultismBlocks;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import snownee.jade.api.JadeRegistrations;

/** Jade lines, Curios, Ars and Occultism, with those mods stood in. */
class OtherModsJobsTest {

    /** A provider, the block it is shown for (placed, then set up as a player would) and its first line. */
    private record Row(Object provider, Supplier<? extends Block> block, Consumer<BlockPos> setup, String firstLine) {}

    @Test
    void jadeShowsEachProvidersLinesForItsBlock() {
        ServerLevel level = level();
        // The client is started before Jade's registrations are fetched and tooltips are rendered.
        StandInLauncher.startClient();
        JadeRegistrations jade = StandInLauncher.jade();
        ServerPlayer p = Play.player();
        // A no-op setup for blocks that show their first line right after placement.
        Consumer<BlockPos> none = pos -> { };
        List<Row> rows = List.of(
                new Row(CoreProvider.INSTANCE, ModBlocks.ATLAS_CORE, none, "Unpowered"),
                new Row(CryoJarProvider.INSTANCE, ModBlocks.CRYO_SOURCE_JAR, none, "Source: 0 / "),
                new Row(DistillationTowerProvider.INSTANCE, ModBlocks.CRYO_DISTILLATION_TOWER, none, "Blood: 0 / "),
                new Row(VisCondenserProvider.INSTANCE, ModBlocks.VIS_CONDENSER, none, "Vis: "),
                new Row(EssentiaCauldronProvider.INSTANCE, ModBlocks.ESSENTIA_CAULDRON, none, "Auram 0/"),
                new Row(CryoPumpProvider.INSTANCE, ModBlocks.CRYO_PUMP, none, "Water: 0 / "),
                new Row(PrometheusCageProvider.INSTANCE, ModBlocks.PROMETHEUS_CAGE, none, "No spirit"),
                new Row(OuijaBoardProvider.INSTANCE, ModBlocks.OUIJA_BOARD, none, "Fire: 0 / "),
                new Row(ChannelCounterProvider.INSTANCE, ModBlocks.CHANNEL_COUNTER, none, "Offline"),
                // the unformed anvil shows lines only once the End Rod ritual has started on it
                new Row(SaturatorProvider.INSTANCE, ModBlocks.MANA_SATURATOR,
                        pos -> useWith(p, pos, new ItemStack(Items.DIAMOND_BLOCK)), "End Rod ritual"),
                new Row(MainframeProvider.INSTANCE, ModBlocks.CRYO_MAINFRAME, none, "Structure not formed"),
                new Row(CatalogProvider.INSTANCE, ModBlocks.CARD_CATALOG, none, "Structure not formed"),
                new Row(ChannelProvider.INSTANCE, ModBlocks.ANALOG_TERMINAL, none, "Offline"));
        // The set of registered providers must equal the set of row providers, so a provider
        // without a row, or a row for a provider that is not registered, fails here before any
        // tooltip is read.
        Set<Object> registered = jade.components.stream().map(JadeRegistrations.Entry::provider).collect(Collectors.toSet());
        assertEquals(registered, rows.stream().map(Row::provider).collect(Collectors.toSet()), "one row per registered provider");

        // Because x += 10 runs before each use, the first block goes at x 20010 and each later one
        // 10 blocks further east.
        int x = 20000;
        for (Row r : rows) {
            BlockPos pos = new BlockPos(x += 10, 64, 0);
            level.setBlock(pos.below(), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
            Play.place(r.block().get(), pos, Direction.UP);
            r.setup().accept(pos);
            List<String> lines = jade.tooltip(level, pos).strings();
            // Only a prefix of the first line is checked, since lines such as "Source: 0 / " end
            // in a capacity the test does not fix; the failure message names the provider and
            // lists all its lines.
            assertTrue(!lines.isEmpty() && lines.get(0).startsWith(r.firstLine()), r.provider() + ": " + lines);
        }
    }

    @Test
    void aChronometerWornInTheCuriosSlotIsTheOneItsKeyOpens() {
        ServerPlayer p = Play.player();
        BlockPos core = new BlockPos(20500, 64, 0), jar = core.east();
        Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
        Play.place(ModBlocks.CREATIVE_SOURCE_JAR.get(), jar, Direction.UP);
        Play.tick(21);
        ItemStack chrono = new ItemStack(ModItems.PORTABLE_CHRONOMETER.get());
        p.getInventory().clearContent();
        // The player stands at the core's centre, two blocks south of it, while using the
        // chronometer.
        p.setPos(core.getX() + 0.5, core.getY(), core.getZ() + 2.5);
        p.setItemInHand(InteractionHand.MAIN_HAND, chrono);
        // shift-right-click binds it to the core, a right click on the jar charges it
        p.setShiftKeyDown(true);
        useOn(p, chrono, core);
        p.setShiftKeyDown(false);
        useOn(p, chrono, jar);
        // The inventory is cleared again after binding and charging, so Chronometers.find can only
        // find the stack worn in the Curios slot.
        p.getInventory().clearContent();
        try {
            // the shipped curios slot files give players the "chronometer" slot
            assertTrue(CuriosCompat.wear(p, chrono), CuriosCompat.describe(p));
            // Found is compared by value: the same stack, found at the CURIO location.
            assertEquals(new Chronometers.Found(chrono, Chronometers.CURIO), Chronometers.find(p));
            // The open request is sent as a client packet, and one tick lets the server handle it
            // before the open menu is checked.
            Play.send(p, new OpenChronometerPayload());
            Play.tick(1);
            assertInstanceOf(TerminalMenu.class, p.containerMenu);
        } finally {
            // The menu is closed and the curio slot emptied even on failure, so the worn
            // chronometer does not carry over to later tests that use the same player.
            p.closeContainer();
            CuriosCompat.wear(p, ItemStack.EMPTY);
        }
    }

    /** Run by the pom's without-ars execution, where ModList reports Ars Nouveau absent: no listener takes the spell. */
    @Test
    @EnabledIfSystemProperty(named = "golem_logix.standin.unload", matches = ".*ars_nouveau.*")
    void withoutArsADispelSpellLeavesTheGolemItsMind() {
        ServerLevel level = level();
        IronGolem golem = EntityType.IRON_GOLEM.create(level, EntitySpawnReason.COMMAND);
        golem.setPos(20600.5, 65, 0.5);
        golem.setHealth(3.0F);
        level.addFreshEntity(golem);
        EffectResolveEvent.Pre cast = NeoForge.EVENT_BUS.post(
                new EffectResolveEvent.Pre(Play.player(), new EntityHitResult(golem, golem.position()), new EffectDispel()));
        // Either a cancelled event or a removed golem would mean a listener acted on the spell,
        // which must not happen here.
        assertFalse(cast.isCanceled() || golem.isRemoved(), "the spell is left to Ars Nouveau");
        // Discarded so the golem does not stay in the shared level.
        golem.discard();
    }

    @Test
    void occultismWormholeResolvesToItsControllerAndSpiritFireRecipesAreRead() {
        ServerLevel level = level();
        // periscopes on both sides of the bay: east into the controller, west into its wormhole
        BlockPos core = new BlockPos(20700, 64, 0), bay = core.below(2);
        // The bay is two blocks below the core, with the controller two blocks east of it and the
        // wormhole two blocks west.
        BlockPos controller = bay.relative(Direction.EAST, 2), wormhole = bay.relative(Direction.WEST, 2);
        // terminalNetwork builds a network at the core with a 1k copper disk; the count below
        // reads that network from core.below().
        Play.terminalNetwork(core, ModItems.COPPER_DISK_1K.get());
        level.setBlock(controller, OccultismBlocks.STORAGE_CONTROLLER.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(wormhole, OccultismBlocks.STABLE_WORMHOLE.get().defaultBlockState(), Block.UPDATE_ALL);
        ((StableWormholeBlockEntity) level.getBlockEntity(wormhole))
                .setLinkedStorageControllerPosition(GlobalBlockPos.from(level, controller));
        ((StorageControllerBlockEntity) level.getBlockEntity(controller)).items.setItem(0, new ItemStack(Items.IRON_INGOT, 5));
        Play.place(ModBlocks.PERISCOPE_STORAGE_BUS.get(), bay.east(), Direction.WEST);
        Play.place(ModBlocks.PERISCOPE_STORAGE_BUS.get(), bay.west(), Direction.EAST);
        Play.tick(2);
        // A count of 5 rather than 10 shows that the two periscopes are counted as one storage;
        // the next assertion checks that the wormhole resolves to the controller's position.
        assertEquals(5L, GolemNetwork.get(level, core.below()).itemCountOf(ItemKey.of(new ItemStack(Items.IRON_INGOT))),
                "the wormhole and its controller are one storage");
        assertEquals(GlobalPos.of(level.dimension(), controller), OccultismCompat.canonicalStorageTarget(level, wormhole));

        // a pack's spirit fire recipe (test data: cobblestone -> 2 iron ingots), loaded with the server's data
        ItemStack result = OuijaBoardBlockEntity.findResult(level, new ItemStack(Items.COBBLESTONE));
        assertTrue(result.is(Items.IRON_INGOT) && result.getCount() == 2, result.toString());
        assertTrue(OuijaBoardBlockEntity.findResult(level, new ItemStack(Items.DIRT)).isEmpty());
        // allSpiritFireRecipes gives each recipe's input as a predicate on stacks and its output
        // as a stack.
        assertTrue(OccultismCompat.allSpiritFireRecipes(level).stream().anyMatch(e ->
                e.input().test(new ItemStack(Items.COBBLESTONE)) && e.output().is(Items.IRON_INGOT)));
    }

    private static ServerLevel level() {
        return Play.server().overworld();
    }

    /**
     * Stands the player two blocks south of the block, puts the stack in the main hand and
     * right-clicks the block's top face through gameMode.useItemOn, the full server path, then
     * empties the hand again.
     */
    private static void useWith(ServerPlayer p, BlockPos pos, ItemStack stack) {
        p.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        p.gameMode.useItemOn(p, p.level(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /**
     * Calls the item's own useOn directly, without going through gameMode or the block's
     * interaction.
     */
    private static void useOn(ServerPlayer p, ItemStack stack, BlockPos pos) {
        stack.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }
}
