/*
 * Declares the blocks of the golem_logix namespace in a NeoForge deferred block register, and for
 * most of them a matching block item in ModItems.ITEMS. Each public constant is created during
 * class initialization, but it stores only a supplier. The block object is built later, when the
 * register is processed, through registerPart. registerPart publishes the registry id in the
 * static field building so that props() can stamp it into the block properties. registerBlock adds
 * an item on top of registerPart, made either as a ModBlockItem with a tooltip key or by a
 * caller-supplied factory, while constants built with registerPart alone get no item.
 */
package com.dradavio.init;

import com.dradavio.blocks.AnalogTerminalBlock;
import com.dradavio.blocks.AnnihilationBusBlock;
import com.dradavio.blocks.AtlantBlock;
import com.dradavio.blocks.AtlasCasingBlock;
import com.dradavio.blocks.AtlasConduitBlock;
import com.dradavio.blocks.AtlasCoreBlock;
import com.dradavio.blocks.CableBushingBlock;
import com.dradavio.blocks.CardCatalogBlock;
import com.dradavio.blocks.CatalogPartBlock;
import com.dradavio.blocks.ChannelCounterBlock;
import com.dradavio.blocks.ChannelExpanderBlock;
import com.dradavio.blocks.CoolingCoprocessorBlock;
import com.dradavio.blocks.CopperDriveBayBlock;
import com.dradavio.blocks.CopperTankBlock;
import com.dradavio.blocks.CraftingTerminalBlock;
import com.dradavio.blocks.CreativeSourceJarBlock;
import com.dradavio.blocks.CryoCalculatorBlock;
import com.dradavio.blocks.CryoDiodeBlock;
import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.CryoMainframeBlock;
import com.dradavio.blocks.CryoMixerBlock;
import com.dradavio.blocks.CryoPumpBlock;
import com.dradavio.blocks.DistillationTowerBlock;
import com.dradavio.blocks.EssentiaCauldronBlock;
import com.dradavio.blocks.EternalFrostResonatorBlock;
import com.dradavio.blocks.FormationBusBlock;
import com.dradavio.blocks.GolemProperties;
import com.dradavio.blocks.HollowGolemHeadBlock;
import com.dradavio.blocks.InjectorExportBusBlock;
import com.dradavio.blocks.InterfaceBlock;
import com.dradavio.blocks.MainframePartBlock;
import com.dradavio.blocks.ManaSaturatorBlock;
import com.dradavio.blocks.OuijaBoardBlock;
import com.dradavio.blocks.PatternEncoderBlock;
import com.dradavio.blocks.PatternProviderBlock;
import com.dradavio.blocks.PeriscopeStorageBusBlock;
import com.dradavio.blocks.PrometheusCageBlock;
import com.dradavio.blocks.RecipeMonitorBlock;
import com.dradavio.blocks.SaturatorPartBlock;
import com.dradavio.blocks.SchematicConcentratorBlock;
import com.dradavio.blocks.SecurityTerminalBlock;
import com.dradavio.blocks.SnowPipeBlock;
import com.dradavio.blocks.StockManometerBlock;
import com.dradavio.blocks.StockRequesterBlock;
import com.dradavio.blocks.TelegraphBlock;
import com.dradavio.blocks.VacuumImportBusBlock;
import com.dradavio.blocks.VisCondenserBlock;
import com.dradavio.integration.thaumaturge.ThaumaturgeCompat;
import com.dradavio.items.CopperTankItem;
import com.dradavio.items.ModBlockItem;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Central block registry.
 */
public class ModBlocks {

    /**
     * Must stay above every constant: static initializers run in textual order and each constant
     * calls BLOCKS.register, so a constant declared earlier would find this field still null.
     */
    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("golem_logix");

    /**
     * Like every constant here, this stores only a supplier; the constructor and its props() call
     * run later, inside registerPart's callback, while building holds this block's id.
     */
    public static final DeferredBlock<CreativeSourceJarBlock> CREATIVE_SOURCE_JAR =
        registerBlock("creative_source_jar", "tooltip.golem_logix.creative_source_jar",
            () -> new CreativeSourceJarBlock(props()));

    public static final DeferredBlock<ManaSaturatorBlock> MANA_SATURATOR =
        registerBlock("mana_saturator", "tooltip.golem_logix.mana_saturator",
            () -> new ManaSaturatorBlock(props()));

    /**
     * Registered through registerPart alone, so no block item is registered for it here.
     */
    public static final DeferredBlock<SaturatorPartBlock> SATURATOR_PART =
        registerPart("saturator_part", () -> new SaturatorPartBlock(props()));

    public static final DeferredBlock<AtlasCoreBlock> ATLAS_CORE =
        registerBlock("atlas_core", "tooltip.golem_logix.atlas_core",
            () -> new AtlasCoreBlock(props()));

    public static final DeferredBlock<AtlasCasingBlock> ATLAS_CASING =
        registerBlock("atlas_casing", "tooltip.golem_logix.atlas_casing",
            () -> new AtlasCasingBlock(props()));

    public static final DeferredBlock<AtlasConduitBlock> ATLAS_CONDUIT =
        registerBlock("atlas_conduit", "tooltip.golem_logix.atlas_conduit",
            () -> new AtlasConduitBlock(props()));

    public static final DeferredBlock<AtlantBlock> ATLAS_ATLANT =
        registerBlock("atlas_atlant", "tooltip.golem_logix.atlas_atlant",
            () -> new AtlantBlock(props()));

    /**
     * Shares its block class with QUANTUM_CHANNEL_EXPANDER; the two differ only in the boolean
     * passed to the constructor and in their names and tooltip keys.
     */
    public static final DeferredBlock<ChannelExpanderBlock> CHANNEL_EXPANDER =
        registerBlock("channel_expander", "tooltip.golem_logix.channel_expander",
            () -> new ChannelExpanderBlock(false, props()));

    public static final DeferredBlock<ChannelExpanderBlock> QUANTUM_CHANNEL_EXPANDER =
        registerBlock("quantum_channel_expander", "tooltip.golem_logix.quantum_channel_expander",
            () -> new ChannelExpanderBlock(true, props()));

    public static final DeferredBlock<CableBushingBlock> CABLE_BUSHING =
        registerBlock("cable_bushing", "tooltip.golem_logix.cable_bushing",
            () -> new CableBushingBlock(props()));

    /**
     * Light level a pipe gives off while its ACTIVE property is true; an inactive pipe gives 0,
     * and both pipe tiers below share this rule.
     */
    private static final int PIPE_GLOW = 6;

    /**
     * lightLevel is evaluated per block state: a state with ACTIVE=true yields PIPE_GLOW (6),
     * ACTIVE=false yields 0. This tier differs from DENSE_FROST_PIPE only in the two leading
     * constructor arguments.
     */
    public static final DeferredBlock<SnowPipeBlock> BASIC_SNOW_PIPE =
        registerBlock("basic_snow_pipe", "tooltip.golem_logix.basic_snow_pipe",
            () -> new SnowPipeBlock(16, false, props()
                .lightLevel(s -> s.getValue(GolemProperties.ACTIVE) ? PIPE_GLOW : 0)));

    /**
     * getValue throws for a property the state does not have, so this light function requires
     * SnowPipeBlock's state definition to include GolemProperties.ACTIVE.
     */
    public static final DeferredBlock<SnowPipeBlock> DENSE_FROST_PIPE =
        registerBlock("dense_frost_pipe", "tooltip.golem_logix.dense_frost_pipe",
            () -> new SnowPipeBlock(64, true, props()
                .lightLevel(s -> s.getValue(GolemProperties.ACTIVE) ? PIPE_GLOW : 0)));

    public static final DeferredBlock<CopperDriveBayBlock> COPPER_DRIVE_BAY =
        registerBlock("copper_drive_bay", "tooltip.golem_logix.copper_drive_bay",
            () -> new CopperDriveBayBlock(props()));

    public static final DeferredBlock<AnalogTerminalBlock> ANALOG_TERMINAL =
        registerBlock("analog_terminal", "tooltip.golem_logix.analog_terminal",
            () -> new AnalogTerminalBlock(props()));

    public static final DeferredBlock<CraftingTerminalBlock> CRAFTING_TERMINAL =
        registerBlock("crafting_terminal", "tooltip.golem_logix.crafting_terminal",
            () -> new CraftingTerminalBlock(props()));

    public static final DeferredBlock<PatternEncoderBlock> PATTERN_ENCODER =
        registerBlock("pattern_encoder", "tooltip.golem_logix.pattern_encoder",
            () -> new PatternEncoderBlock(props()));

    public static final DeferredBlock<PatternProviderBlock> PATTERN_PROVIDER =
        registerBlock("pattern_provider", "tooltip.golem_logix.pattern_provider",
            () -> new PatternProviderBlock(props()));

    public static final DeferredBlock<CryoCalculatorBlock> CRYO_CALCULATOR =
        registerBlock("cryo_calculator", "tooltip.golem_logix.cryo_calculator",
            () -> new CryoCalculatorBlock(props()));

    public static final DeferredBlock<CoolingCoprocessorBlock> COOLING_COPROCESSOR =
        registerBlock("cooling_coprocessor", "tooltip.golem_logix.cooling_coprocessor",
            () -> new CoolingCoprocessorBlock(props()));

    public static final DeferredBlock<CryoMainframeBlock> CRYO_MAINFRAME =
        registerBlock("cryo_mainframe", "tooltip.golem_logix.cryo_mainframe",
            () -> new CryoMainframeBlock(props()));

    /**
     * No item is registered for this block, as with SATURATOR_PART and CATALOG_PART.
     */
    public static final DeferredBlock<MainframePartBlock> MAINFRAME_PART =
        registerPart("mainframe_part", () -> new MainframePartBlock(props()));

    /**
     * The registry name and tooltip key are punch_card_catalog rather than the field name, and the
     * item is registered under that same name.
     */
    public static final DeferredBlock<CardCatalogBlock> CARD_CATALOG =
        registerBlock("punch_card_catalog", "tooltip.golem_logix.punch_card_catalog",
            () -> new CardCatalogBlock(props()));

    public static final DeferredBlock<CatalogPartBlock> CATALOG_PART =
        registerPart("catalog_part", () -> new CatalogPartBlock(props()));

    public static final DeferredBlock<SchematicConcentratorBlock> SCHEMATIC_CONCENTRATOR =
        registerBlock("schematic_concentrator", "tooltip.golem_logix.schematic_concentrator",
            () -> new SchematicConcentratorBlock(props()));

    public static final DeferredBlock<RecipeMonitorBlock> RECIPE_MONITOR =
        registerBlock("recipe_monitor", "tooltip.golem_logix.recipe_monitor",
            () -> new RecipeMonitorBlock(props()));

    /**
     * noOcclusion marks the block as not occluding, so neighbouring faces that touch it are not
     * culled; ANNIHILATION_BUS below uses the same setting.
     */
    public static final DeferredBlock<FormationBusBlock> FORMATION_BUS =
        registerBlock("formation_bus", "tooltip.golem_logix.formation_bus",
            () -> new FormationBusBlock(props().noOcclusion()));

    public static final DeferredBlock<AnnihilationBusBlock> ANNIHILATION_BUS =
        registerBlock("annihilation_bus", "tooltip.golem_logix.annihilation_bus",
            () -> new AnnihilationBusBlock(props().noOcclusion()));

    /** Uses its own item class, limited to a stack size of one. */
    public static final DeferredBlock<CopperTankBlock> COPPER_TANK = registerBlock(
        "copper_tank", () -> new CopperTankBlock(props()),
        (block, props) -> new CopperTankItem(block, "tooltip.golem_logix.copper_tank", props.stacksTo(1)));

    public static final DeferredBlock<ChannelCounterBlock> CHANNEL_COUNTER =
        registerBlock("channel_counter", "tooltip.golem_logix.channel_counter",
            () -> new ChannelCounterBlock(props()));

    public static final DeferredBlock<VacuumImportBusBlock> VACUUM_IMPORT_BUS =
        registerBlock("vacuum_import_bus", "tooltip.golem_logix.vacuum_import_bus",
            () -> new VacuumImportBusBlock(props()));

    public static final DeferredBlock<InjectorExportBusBlock> INJECTOR_EXPORT_BUS =
        registerBlock("injector_export_bus", "tooltip.golem_logix.injector_export_bus",
            () -> new InjectorExportBusBlock(props()));

    public static final DeferredBlock<PeriscopeStorageBusBlock> PERISCOPE_STORAGE_BUS =
        registerBlock("periscope_storage_bus", "tooltip.golem_logix.periscope_storage_bus",
            () -> new PeriscopeStorageBusBlock(props()));

    public static final DeferredBlock<InterfaceBlock> GOLEM_INTERFACE =
        registerBlock("golem_interface", "tooltip.golem_logix.golem_interface",
            () -> new InterfaceBlock(props()));

    public static final DeferredBlock<TelegraphBlock> CRYO_SOURCE_TELEGRAPH =
        registerBlock("cryo_source_telegraph", "tooltip.golem_logix.cryo_source_telegraph",
            () -> new TelegraphBlock(props()));

    /** Created through {@link ThaumaturgeCompat}. */
    public static final DeferredBlock<EternalFrostResonatorBlock> ETERNAL_FROST_RESONATOR =
        registerBlock("eternal_frost_resonator", "tooltip.golem_logix.eternal_frost_resonator",
            () -> ThaumaturgeCompat.createResonatorBlock(props()));

    /**
     * Built by ThaumaturgeCompat rather than a direct constructor, yet props() is still evaluated
     * inside the supplier, so the factory receives properties already carrying this block's id.
     */
    public static final DeferredBlock<CryoJarBlock> CRYO_SOURCE_JAR =
        registerBlock("cryo_source_jar", "tooltip.golem_logix.cryo_source_jar",
            () -> ThaumaturgeCompat.createCryoJarBlock(props()));

    public static final DeferredBlock<DistillationTowerBlock> CRYO_DISTILLATION_TOWER =
        registerBlock("cryo_distillation_tower", "tooltip.golem_logix.cryo_distillation_tower",
            () -> new DistillationTowerBlock(props()));

    public static final DeferredBlock<CryoMixerBlock> CRYO_MIXER =
        registerBlock("cryo_mixer", "tooltip.golem_logix.cryo_mixer",
            () -> new CryoMixerBlock(props()));

    public static final DeferredBlock<CryoPumpBlock> CRYO_PUMP =
        registerBlock("cryo_pump", "tooltip.golem_logix.cryo_pump",
            () -> new CryoPumpBlock(props()));

    /**
     * Constructed directly with default properties, unlike the ThaumaturgeCompat-created blocks
     * around it.
     */
    public static final DeferredBlock<VisCondenserBlock> VIS_CONDENSER =
        registerBlock("vis_condenser", "tooltip.golem_logix.vis_condenser",
            () -> new VisCondenserBlock(props()));

    /** Registered without an item. */
    public static final DeferredBlock<HollowGolemHeadBlock> HOLLOW_GOLEM_HEAD =
        registerPart("hollow_golem_head", () -> new HollowGolemHeadBlock(props()));

    /**
     * Registry name essentia_cryo_cauldron differs from the field name; like CRYO_SOURCE_JAR, the
     * compat factory receives properties whose id was set while building was populated.
     */
    public static final DeferredBlock<EssentiaCauldronBlock> ESSENTIA_CAULDRON =
        registerBlock("essentia_cryo_cauldron", "tooltip.golem_logix.essentia_cryo_cauldron",
            () -> ThaumaturgeCompat.createCauldronBlock(props()));

    public static final DeferredBlock<OuijaBoardBlock> OUIJA_BOARD =
        registerBlock("ouija_board", "tooltip.golem_logix.ouija_board",
            () -> new OuijaBoardBlock(props()));

    public static final DeferredBlock<PrometheusCageBlock> PROMETHEUS_CAGE =
        registerBlock("prometheus_cage", "tooltip.golem_logix.prometheus_cage",
            () -> new PrometheusCageBlock(props()));

    public static final DeferredBlock<StockManometerBlock> STOCK_MANOMETER =
        registerBlock("stock_manometer", "tooltip.golem_logix.stock_manometer",
            () -> new StockManometerBlock(props()));

    public static final DeferredBlock<StockRequesterBlock> STOCK_REQUESTER =
        registerBlock("stock_requester", "tooltip.golem_logix.stock_requester",
            () -> new StockRequesterBlock(props()));

    public static final DeferredBlock<CryoDiodeBlock> CRYO_DIODE =
        registerBlock("cryo_diode", "tooltip.golem_logix.cryo_diode",
            () -> new CryoDiodeBlock(props()));

    public static final DeferredBlock<SecurityTerminalBlock> SECURITY_TERMINAL =
        registerBlock("security_terminal", "tooltip.golem_logix.security_terminal",
            () -> new SecurityTerminalBlock(props()));

    /**
     * Block.Properties must carry a resolved ResourceKey before the
     * constructor runs, so the holder id assigned during register() is
     * stashed in {@link #building} by registerPart(...) and read here.
     */
    private static Identifier building;

    /**
     * Valid only while a supplier passed to registerPart is running; at any other time building is
     * null, because the field has no initializer and registerPart clears it after each block.
     * Properties.of() returns a fresh object on every call, so chained settings such as lightLevel
     * or noOcclusion on one block never reach another.
     */
    private static BlockBehaviour.Properties props() {
        // Example: while "atlas_core" is being built, building is golem_logix:atlas_core, and the
        // properties get that id as a key in the block registry.
        return BlockBehaviour.Properties.of()
            .setId(ResourceKey.create(
                Registries.BLOCK, building));
    }

    /**
     * Registers a block without an item; its id is exposed through
     * {@link #building} while the supplier runs.
     */
    private static <T extends Block> DeferredBlock<T> registerPart(String name,
            Supplier<T> blockSupplier) {
        // register returns the holder at once; the lambda, which receives the full id, runs only
        // when NeoForge fills the block registry.
        return BLOCKS.register(name, id -> {
            // The id must be published before the supplier runs, because the supplier calls
            // props(), which reads it.
            building = id;
            // finally clears the id even when the constructor throws, so a later props() call
            // never picks up the id of a block that has finished or failed.
            try {
                return blockSupplier.get();
            } finally {
                building = null;
            }
        });
    }

    /**
     * Default item path: wraps the tooltip key in a ModBlockItem factory and delegates to the
     * three-argument overload, so the block and its item share the same name.
     */
    private static <T extends Block> DeferredBlock<T> registerBlock(String name,
            String tooltipKey, Supplier<T> blockSupplier) {
        return registerBlock(name, blockSupplier,
            (block, props) -> new ModBlockItem(block, tooltipKey, props));
    }

    /**
     * Registers the block, then an item of the same name built by the given
     * factory from the block and the item properties.
     */
    private static <T extends Block> DeferredBlock<T> registerBlock(String name,
            Supplier<T> blockSupplier, BiFunction<T, Item.Properties, ? extends Item> item) {
        // The block is registered first; its holder exists immediately, so the item lambda below
        // can capture it before the block object itself is built.
        DeferredBlock<T> block = registerPart(name, blockSupplier);
        // block.get() runs only when the item registry is filled, so it requires the block
        // registry to have been populated by then. The item properties get an ITEM-registry key
        // with the same id as the block, and useBlockDescriptionPrefix makes the item take its
        // name from the block's translation key.
        ModItems.ITEMS.register(name, id -> item.apply(block.get(),
            new Item.Properties()
                .setId(ResourceKey.create(
                    Registries.ITEM, id))
                .useBlockDescriptionPrefix()));
        // Only the block holder is returned; the item holder from ModItems.ITEMS.register is not
        // kept here.
        return block;
    }
}
