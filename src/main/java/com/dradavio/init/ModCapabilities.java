package com.dradavio.init;

import com.dradavio.blockentity.CryoMixerBlockEntity;
import com.dradavio.blockentity.DistillationTowerBlockEntity;
import com.dradavio.blockentity.ManaSaturatorBlockEntity;
import com.dradavio.blockentity.PrometheusCageBlockEntity;
import com.dradavio.blocks.CryoMixerBlock;
import com.dradavio.blocks.DistillationTowerBlock;
import com.dradavio.blocks.PrometheusCageBlock;
import com.dradavio.blocks.SaturatorPartBlock;
import com.dradavio.integration.thaumaturge.ThaumaturgeCompat;
import com.dradavio.items.CopperTankItem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * NeoForge capability registrations — exposes the item and fluid handlers of our block entities
 * (and of the copper tank item) to anything that looks them up through the capability system.
 *
 * <p>Each registration wraps the relevant {@code *Resources()} method on a block entity in the
 * NeoForge {@link RegisterCapabilitiesEvent} callback.
 */
@EventBusSubscriber(modid = "golem_logix")
public final class ModCapabilities {

    /**
     * Holds only static registration hooks, so it is never instantiated.
     */
    private ModCapabilities() {
    }

    /**
     * Runs once when NeoForge fires the capability event on the mod bus; each block or block
     * entity type must be registered here before any capability lookup can find a handler.
     */
    @SubscribeEvent
    public static void register(RegisterCapabilitiesEvent event) {
        // Mana Saturator — item IO.
        event.registerBlockEntity(Capabilities.Item.BLOCK, ModBlockEntities.MANA_SATURATOR.get(),
                (be, side) -> be.automationResources());

        // Mana Saturator (multiblock part) — same item IO, delegated to the controller block.
        event.registerBlock(Capabilities.Item.BLOCK,
                (level, pos, state, be, side) -> {
                    // Part blocks hold no handler of their own, so the lookup is redirected to the
                    // controller position that the part's state points at.
                    BlockPos mainPos =
                            SaturatorPartBlock.controllerOf(pos, state);
                    // Checking the chunk first keeps a lookup from loading or generating a chunk
                    // just to reach the controller; an unloaded controller reports no handler.
                    if (!level.isLoaded(mainPos)) return null;
                    // The controller may have been broken or replaced, so the entity is
                    // type-checked rather than cast; any other entity yields null.
                    BlockEntity vbe = level.getBlockEntity(mainPos);
                    if (vbe instanceof ManaSaturatorBlockEntity s) return s.automationResources();
                    return null;
                },
                ModBlocks.SATURATOR_PART.get());

        // Pattern Provider — item + fluid IO.
        event.registerBlockEntity(Capabilities.Item.BLOCK, ModBlockEntities.PATTERN_PROVIDER.get(),
                (be, side) -> be.itemResources());
        // The same block entity type can carry several capabilities; each registration is
        // independent, and the side argument is ignored here, so every face exposes the same
        // handler.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, ModBlockEntities.PATTERN_PROVIDER.get(),
                (be, side) -> be.fluidResources());

        // DradaVio Interface — item + fluid IO.
        event.registerBlockEntity(Capabilities.Item.BLOCK, ModBlockEntities.INTERFACE.get(),
                (be, side) -> be.itemResources());
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, ModBlockEntities.INTERFACE.get(),
                (be, side) -> be.fluidResources());

        // Cryo Distillation Tower — fluid input, resolved through the block.
        event.registerBlock(Capabilities.Fluid.BLOCK,
                (level, pos, state, be, side) -> {
                    // Registered per block rather than per block entity type because the entity is
                    // resolved through the block, which lets any position of the structure answer;
                    // a null entity means no handler.
                    DistillationTowerBlockEntity tower =
                            DistillationTowerBlock.entityOf(level, pos, state);
                    return tower == null ? null : tower.inputResources();
                },
                ModBlocks.CRYO_DISTILLATION_TOWER.get());

        // Cryo Mixer — fluid + item IO, resolved through the block.
        event.registerBlock(Capabilities.Fluid.BLOCK,
                (level, pos, state, be, side) -> {
                    // Both the fluid and item registrations for the mixer resolve the entity the
                    // same way, so a change to entityOf affects both lookups.
                    CryoMixerBlockEntity mixer =
                            CryoMixerBlock.entityOf(level, pos, state);
                    return mixer == null ? null : mixer.fluidResources();
                },
                ModBlocks.CRYO_MIXER.get());
        event.registerBlock(Capabilities.Item.BLOCK,
                (level, pos, state, be, side) -> {
                    CryoMixerBlockEntity mixer =
                            CryoMixerBlock.entityOf(level, pos, state);
                    return mixer == null ? null : mixer.itemResources();
                },
                ModBlocks.CRYO_MIXER.get());

        // Copper Fluid Tank — fluid IO, plus a fluid item handler on the tank item.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, ModBlockEntities.COPPER_TANK.get(),
                (be, side) -> be.tank());
        // Each query builds a fresh Contents wrapper around the item access context, so no handler
        // state is kept between lookups; the tank's contents must live on the stack itself.
        event.registerItem(Capabilities.Fluid.ITEM,
                (stack, ctx) -> new CopperTankItem.Contents(ctx),
                ModBlocks.COPPER_TANK.get().asItem());

        // Cryo Pump — fluid + item IO.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, ModBlockEntities.CRYO_PUMP.get(),
                (be, side) -> be.fluidResources());
        // Side is ignored, so item IO on the pump is the same from every face.
        event.registerBlockEntity(Capabilities.Item.BLOCK, ModBlockEntities.CRYO_PUMP.get(),
                (be, side) -> be.itemResources());

        // Thaumaturge integration registers its own capabilities.
        ThaumaturgeCompat.registerCapabilities(event);

        // Prometheus Cage — side-dependent item IO, resolved through the block.
        event.registerBlock(Capabilities.Item.BLOCK,
                (level, pos, state, be, side) -> {
                    // Unlike the other handlers, the queried side is passed through, so the cage
                    // can hand out a different item view per face, and a null side reaches
                    // itemResources as null.
                    PrometheusCageBlockEntity cage =
                            PrometheusCageBlock.entityOf(level, pos, state);
                    return cage == null ? null : cage.itemResources(side);
                },
                ModBlocks.PROMETHEUS_CAGE.get());

        // Ouija Board — item IO.
        event.registerBlockEntity(Capabilities.Item.BLOCK, ModBlockEntities.OUIJA_BOARD.get(),
                (be, side) -> be.itemResources());
    }
}
