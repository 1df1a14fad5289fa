/*
 * Drives cryo jars, the creative source jar and the copper tank through the player helpers in
 * Play, with each test building at its own x (4000, 4020, 4040). Jars are filled with
 * SourceHelper.fillAround from a neighbouring cell and read back with available(). The tank is
 * tested through its fluid capability, its drop on breaking, placement and a crafting recipe.
 * Placements are followed by a few ticks before any check.
 */
package com.dradavio.blockentity;

import com.dradavio.Play;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.JarForm;
import com.dradavio.init.ModBlocks;
import com.dradavio.items.CopperTankItem;
import com.dradavio.system.SourceHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import org.junit.jupiter.api.Test;

/** Cryo jars, the creative source jar and the copper tank, as a player uses them. */
class CryoJobsTest {

    @Test
    void fourJarsMergeIntoAGigaJarAndSplitWhenOneIsBroken() {
        ServerLevel level = Play.level();
        // a and b sit in one row, with c and d south of them; with the jars' upper halves above,
        // they make a 2 by 2 by 2 block.
        BlockPos a = new BlockPos(4000, 64, 0), b = a.east(), c = a.south(), d = a.south().east();
        place(ModBlocks.CRYO_SOURCE_JAR.get(), a);
        Play.tick(2);
        // a machine beside the lone jar pushes more than it holds
        assertEquals(10_000, SourceHelper.fillAround(level, List.of(a.west()), 25_000, false));
        // Of the 25,000 offered, only 10,000 went in, and the lone jar is still SINGLE.
        assertEquals(JarForm.SINGLE, jar(level, a).form());

        for (BlockPos p : List.of(b, c, d)) place(ModBlocks.CRYO_SOURCE_JAR.get(), p);
        Play.tick(2);
        for (BlockPos p : List.of(a, b, c, d)) {
            assertEquals(JarForm.GIGA, level.getBlockState(p).getValue(CryoJarBlock.FORM), p.toString());
            // Both the lower and the upper cell of all four jars must read GIGA.
            assertEquals(JarForm.GIGA, level.getBlockState(p.above()).getValue(CryoJarBlock.FORM), p.above().toString());
        }
        // The 10,000 put into a now shows through d's upper half.
        assertEquals(10_000, jar(level, d.above()).available(), "the square shares one pool");
        // A further 34,000 fit, so the merged jar holds 10,000 + 34,000 = 44,000, more than four
        // singles' 40,000.
        assertEquals(34_000, SourceHelper.fillAround(level, List.of(d.east()), 50_000, false));
        assertEquals(44_000, jar(level, a).available());

        // the player breaks one jar's upper half: the three left are singles again, each full
        assertTrue(Play.breakBlock(d.above(), ItemStack.EMPTY));
        // Breaking the upper half also removes the lower one.
        assertTrue(level.getBlockState(d).isAir() && level.getBlockState(d.above()).isAir());
        Play.tick(2);
        for (BlockPos p : List.of(a, b, c)) {
            assertEquals(JarForm.SINGLE, jar(level, p).form(), p.toString());
            // Each single reads its full 10,000 again, though the pool held 44,000 before the
            // split.
            assertEquals(10_000, jar(level, p).available(), p.toString());
        }
    }

    @Test
    void creativeSourceJarPushesSourceIntoTheJarBesideIt() {
        ServerLevel level = Play.level();
        BlockPos creative = new BlockPos(4020, 64, 0), jar = creative.east();
        place(ModBlocks.CREATIVE_SOURCE_JAR.get(), creative);
        place(ModBlocks.CRYO_SOURCE_JAR.get(), jar);
        // After 21 ticks the neighbour holds 10,000, a single jar's full amount.
        Play.tick(21);
        assertEquals(10_000, jar(level, jar).available());
    }

    @Test
    void copperTankKeepsItsFluidAsAnItemAndTwoTanksJoin() {
        ServerLevel level = Play.level();
        BlockPos pos = new BlockPos(4040, 64, 0);
        place(ModBlocks.COPPER_TANK.get(), pos);
        // a neighbouring block fills the tank through its fluid capability
        ResourceHandler<FluidResource> tank = level.getCapability(Capabilities.Fluid.BLOCK, pos, Direction.UP);
        // The insert counts only once the root transaction commits; closing it without a commit
        // would undo it.
        try (Transaction tx = Transaction.openRoot()) {
            assertEquals(5_000, tank.insert(FluidResource.of(Fluids.WATER), 5_000, tx));
            tx.commit();
        }
        assertEquals(5_000, ((CopperTankBlockEntity) level.getBlockEntity(pos)).fluid().getAmount());

        // broken, it drops what its loot table says: itself, with the fluid copied from the block entity
        assertTrue(Play.breakBlock(pos, new ItemStack(Items.IRON_PICKAXE)));
        // The box reaches one block out from the tank; exactly one item entity means the tank
        // dropped as a single stack.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        assertEquals(1, drops.size());
        // The stack is copied before the entity is discarded, and the entity is removed so later
        // searches here don't find it.
        ItemStack carried = drops.get(0).getItem().copy();
        drops.get(0).discard();
        FluidStack inItem = CopperTankItem.fluid(carried);
        assertTrue(inItem.is(Fluids.WATER) && inItem.getAmount() == 5_000, inItem.toString());

        // placed back, the block holds the fluid again
        assertEquals(InteractionResult.SUCCESS, Play.place(carried.copy(), pos, Direction.UP));
        assertEquals(5_000, ((CopperTankBlockEntity) level.getBlockEntity(pos)).fluid().getAmount());

        // the filled tank and an empty one in a crafting grid make one tank of both capacities
        CraftingInput grid = CraftingInput.of(3, 3, List.of(carried, new ItemStack(ModBlocks.COPPER_TANK.get()),
                ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY));
        MinecraftServer server = StandInLauncher.load();
        // orElseThrow fails the test when no crafting recipe matches a filled tank and an empty
        // one.
        RecipeHolder<CraftingRecipe> recipe = server.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid, level).orElseThrow();
        ItemStack joined = recipe.value().assemble(grid);
        assertEquals(32_000, CopperTankItem.capacity(joined));
        // Read through the item's fluid capability, the 5,000 mB of water has come across to the
        // joined tank.
        ResourceHandler<FluidResource> contents = joined.getCapability(Capabilities.Fluid.ITEM, ItemAccess.forStack(joined));
        assertEquals(5_000, contents.getAmountAsInt(0));
        assertTrue(contents.getResource(0).is(Fluids.WATER));
    }

    private static CryoJarBlockEntity jar(ServerLevel level, BlockPos pos) {
        return (CryoJarBlockEntity) level.getBlockEntity(pos);
    }

    private static void place(net.minecraft.world.level.ItemLike block, BlockPos pos) {
        // Asserting SUCCESS stops a test at the placement that failed rather than at a later
        // check.
        assertEquals(InteractionResult.SUCCESS, Play.place(block, pos, Direction.UP));
    }
}
