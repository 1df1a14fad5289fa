/*
 * Builds one creative-mode tab and registers it through a deferred register under the golem_logix
 * namespace, so the tab comes into being only when CREATIVE_MODE_TABS is attached to the mod event
 * bus. The display lambda runs whenever the game builds the tab's contents, and entries appear in
 * exactly the order they are accepted. Some groups depend on feature checks in SourceHelper or on
 * whether Occultism is loaded, so the listed contents can differ from one setup to another.
 */
package com.dradavio.init;

import com.dradavio.integration.occultism.OccultismCompat;
import com.dradavio.system.SourceHelper;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Single creative tab listing the mod's content in a fixed, hand-ordered sequence.
 */
public class ModCreativeTabs {
    /**
     * Shares the golem_logix namespace with the mod's other registers, so the tab's id becomes
     * golem_logix:golem_logix_tab.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "golem_logix");

    /**
     * The returned supplier is bound only when registration fires, so get() must not be called
     * before then. The title goes through a translation key, so a missing language entry shows the
     * raw key. The icon is built lazily, so the item registry entry is looked up only when the
     * icon is first needed.
     */
    public static final Supplier<CreativeModeTab> GOLEM_LOGIX_TAB = CREATIVE_MODE_TABS.register("golem_logix_tab", () ->
            CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.golem_logix"))
                    .icon(() -> new ItemStack(ModItems.FLATTENED_IRON_CORE.get()))
                    .displayItems((parameters, output) -> {
                        // Each get() call here resolves a registry entry while the contents are
                        // being built, which happens after registration. Passing a block or item
                        // gives a stack of one with that item's default components.
                        output.accept(ModItems.GUIDE_BOOK.get());
                        output.accept(ModItems.FLATTENED_IRON_CORE.get());
                        output.accept(ModItems.FLATTENED_COPPER_MATRIX.get());
                        output.accept(ModItems.FLATTENED_CRYO_SUBSTRATE.get());
                        output.accept(ModItems.RAW_IRON_MIND.get());
                        output.accept(ModItems.RAW_COPPER_MIND.get());
                        output.accept(ModItems.RAW_SNOW_MIND.get());
                        output.accept(ModItems.TORN_IRON_MIND.get());
                        output.accept(ModItems.TORN_COPPER_MIND.get());
                        output.accept(ModItems.TORN_SNOW_MIND.get());
                        output.accept(ModItems.IMPLODED_WITHER_PLASMA.get());
                        output.accept(ModItems.INTERDIMENSIONAL_OCCULT_MATRIX.get());
                        output.accept(ModItems.PLASMA_TEMPER.get());

                        // ==== ATLAS ====
                        output.accept(ModBlocks.ATLAS_CORE.get());
                        output.accept(ModBlocks.ATLAS_CASING.get());
                        output.accept(ModBlocks.ATLAS_CONDUIT.get());
                        output.accept(ModBlocks.ATLAS_ATLANT.get());
                        output.accept(ModBlocks.CABLE_BUSHING.get());
                        output.accept(ModBlocks.CHANNEL_EXPANDER.get());
                        output.accept(ModBlocks.QUANTUM_CHANNEL_EXPANDER.get());

                        // The two group headers above and below mark layout only; these source and
                        // cryo machine blocks are always listed, ahead of the gated groups.
                        output.accept(ModBlocks.CREATIVE_SOURCE_JAR.get());
                        output.accept(ModBlocks.ETERNAL_FROST_RESONATOR.get());
                        output.accept(ModBlocks.CRYO_SOURCE_JAR.get());
                        output.accept(ModBlocks.CRYO_DISTILLATION_TOWER.get());
                        output.accept(ModBlocks.CRYO_MIXER.get());
                        // The Cryo Pump is listed only when its feature is enabled.
                        if (SourceHelper.cryoPumpEnabled()) {
                            output.accept(ModBlocks.CRYO_PUMP.get());
                        }

                        // Thaumaturge integration blocks/items — only listed when their
                        // source feature is enabled.
                        if (SourceHelper.thaumaturgeSourceEnabled()) {
                            output.accept(ModBlocks.VIS_CONDENSER.get());
                            output.accept(ModItems.HOLLOW_GOLEM_HEAD.get());
                            output.accept(ModBlocks.ESSENTIA_CAULDRON.get());
                        }

                        // Occultism integration — only listed when Occultism is loaded.
                        if (OccultismCompat.isLoaded()) {
                            output.accept(ModBlocks.OUIJA_BOARD.get());
                            output.accept(ModItems.DJINNI_CRYO_SHACKLE.get());
                            output.accept(ModItems.AFRIT_CRYO_SHACKLE.get());
                            output.accept(ModItems.MARID_CRYO_SHACKLE.get());
                        }
                        // This check is independent of OccultismCompat.isLoaded above. The shackle
                        // group and the cage-and-gems group can therefore be shown or hidden
                        // separately, depending on which check passes.
                        if (SourceHelper.occultismSourceEnabled()) {
                            // Occultism source content, listed only when that feature is enabled.
                            output.accept(ModBlocks.PROMETHEUS_CAGE.get());
                            output.accept(ModItems.FOLIOT_SPIRIT_GEM.get());
                            output.accept(ModItems.DJINNI_SPIRIT_GEM.get());
                            output.accept(ModItems.AFRIT_SPIRIT_GEM.get());
                            output.accept(ModItems.MARID_SPIRIT_GEM.get());
                        }

                        // These two come after every gated group, so whatever those groups add,
                        // they always follow them.
                        output.accept(ModBlocks.MANA_SATURATOR.get());
                        output.accept(ModItems.FORGE_HAMMER.get());

                        // ==== CRYO ====
                        output.accept(ModBlocks.BASIC_SNOW_PIPE.get());
                        output.accept(ModBlocks.DENSE_FROST_PIPE.get());
                        output.accept(ModBlocks.CRYO_DIODE.get());
                        output.accept(ModBlocks.CRYO_SOURCE_TELEGRAPH.get());
                        output.accept(ModItems.AETHERIAL_LINKAGE.get());
                        output.accept(ModItems.AETHER_RESONANCE_CORE.get());
                        output.accept(ModItems.VOID_GLASS_PRISM.get());

                        // ==== Copper Drive Bay + disks + Fluid Disks ====
                        output.accept(ModBlocks.COPPER_DRIVE_BAY.get());
                        // Item disks come first, in ascending size from 1K to 256K, and the
                        // matching fluid disks follow in the same order.
                        output.accept(ModItems.COPPER_DISK_1K.get());
                        output.accept(ModItems.COPPER_DISK_4K.get());
                        output.accept(ModItems.COPPER_DISK_16K.get());
                        output.accept(ModItems.COPPER_DISK_64K.get());
                        output.accept(ModItems.COPPER_DISK_256K.get());
                        output.accept(ModItems.FLUID_DISK_1K.get());
                        output.accept(ModItems.FLUID_DISK_4K.get());
                        output.accept(ModItems.FLUID_DISK_16K.get());
                        output.accept(ModItems.FLUID_DISK_64K.get());
                        output.accept(ModItems.FLUID_DISK_256K.get());
                        output.accept(ModBlocks.ANALOG_TERMINAL.get());
                        output.accept(ModBlocks.CRAFTING_TERMINAL.get());
                        output.accept(ModBlocks.SECURITY_TERMINAL.get());
                        output.accept(ModItems.IDENTITY_PUNCH_CARD.get());
                        // This plain chronometer has no WIRELESS_TIER set here, so it is the
                        // untiered entry that the loop's variants are listed after.
                        output.accept(ModItems.PORTABLE_CHRONOMETER.get());
                        // Wireless-range variants so they show up in creative — same
                        // item, distinguished by the wireless_tier data component.
                        for (int tier = 1; tier <= 2; tier++) {
                            ItemStack tiered = new ItemStack(ModItems.PORTABLE_CHRONOMETER.get());
                            // Since the tiered stacks differ from the plain one in a data
                            // component, the tab keeps them as separate entries rather than
                            // treating them as the same stack.
                            tiered.set(ModDataComponents.WIRELESS_TIER.get(), tier);
                            output.accept(tiered);
                        }
                        output.accept(ModBlocks.PATTERN_ENCODER.get());

                        output.accept(ModItems.COPPER_PUNCH_CARD.get());

                        // Pattern Provider and Card Catalog are listed side by side; the provider
                        // is the block whose item and fluid handlers are registered as
                        // capabilities.
                        output.accept(ModBlocks.PATTERN_PROVIDER.get());
                        output.accept(ModBlocks.CARD_CATALOG.get());

                        output.accept(ModBlocks.SCHEMATIC_CONCENTRATOR.get());
                        output.accept(ModBlocks.STOCK_REQUESTER.get());

                        output.accept(ModBlocks.CRYO_CALCULATOR.get());
                        output.accept(ModBlocks.CRYO_MAINFRAME.get());
                        output.accept(ModBlocks.COOLING_COPROCESSOR.get());

                        // ==== Monitors & Tank ====
                        output.accept(ModBlocks.RECIPE_MONITOR.get());
                        output.accept(ModBlocks.STOCK_MANOMETER.get());
                        output.accept(ModBlocks.CHANNEL_COUNTER.get());
                        // The tank is listed as a plain block item with no TANK_FLUID set here, so
                        // the creative entry is an empty tank.
                        output.accept(ModBlocks.COPPER_TANK.get());

                        output.accept(ModBlocks.VACUUM_IMPORT_BUS.get());

                        // ==== Buses ====
                        output.accept(ModBlocks.FORMATION_BUS.get());
                        output.accept(ModBlocks.ANNIHILATION_BUS.get());

                        // These two buses come after the Buses header's formation and annihilation
                        // pair and before the interface, so the bus group stays together.
                        output.accept(ModBlocks.INJECTOR_EXPORT_BUS.get());
                        output.accept(ModBlocks.PERISCOPE_STORAGE_BUS.get());

                        // ==== Interface ====
                        output.accept(ModBlocks.GOLEM_INTERFACE.get());

                        // ==== ITEMS ====
                        output.accept(ModItems.PIPE_PLUG.get());
                        output.accept(ModItems.COMPRESSED_COPROCESSOR.get());
                        output.accept(ModItems.AUTOCRAFT_MODULE.get());
                        output.accept(ModItems.REDSTONE_MODULE.get());

                        // The Fuzzy Card is added without a FUZZY_TAG, so the creative entry is an
                        // unconfigured card. It is the last entry in the tab.
                        output.accept(ModItems.FUZZY_CARD.get());

                    })
                    .build());
}
