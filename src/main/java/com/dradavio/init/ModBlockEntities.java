/*
 * Registers the mod's block entity types in the game's block-entity registry under the
 * "golem_logix" namespace. Each public constant is a lazy handle: the lambda that builds its
 * BlockEntityType runs only when the registry is populated. By that time the ModBlocks entries it
 * names must already be registered, so that their holders resolve. BLOCK_ENTITY_TYPES has to be
 * attached to the mod event bus for any of these types to exist. Callers should call get() on a
 * constant only after registration has run. Pipes, terminals and buses each share one type across
 * two blocks, so a single entity class serves every block listed for it.
 */
package com.dradavio.init;

import com.dradavio.blockentity.AnnihilationBusBlockEntity;
import com.dradavio.blockentity.AtlantHeadBlockEntity;
import com.dradavio.blockentity.AtlasCoreBlockEntity;
import com.dradavio.blockentity.BusBlockEntity;
import com.dradavio.blockentity.CardCatalogBlockEntity;
import com.dradavio.blockentity.ChannelCounterBlockEntity;
import com.dradavio.blockentity.CoolingCoprocessorBlockEntity;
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
import com.dradavio.blockentity.EssentiaCauldronBlockEntity;
import com.dradavio.blockentity.EternalFrostResonatorBlockEntity;
import com.dradavio.blockentity.FormationBusBlockEntity;
import com.dradavio.blockentity.InterfaceBlockEntity;
import com.dradavio.blockentity.ManaSaturatorBlockEntity;
import com.dradavio.blockentity.OuijaBoardBlockEntity;
import com.dradavio.blockentity.PatternEncoderBlockEntity;
import com.dradavio.blockentity.PatternProviderBlockEntity;
import com.dradavio.blockentity.PeriscopeBlockEntity;
import com.dradavio.blockentity.PipeBlockEntity;
import com.dradavio.blockentity.PrometheusCageBlockEntity;
import com.dradavio.blockentity.RecipeMonitorBlockEntity;
import com.dradavio.blockentity.SaturatorPartBlockEntity;
import com.dradavio.blockentity.SchematicConcentratorBlockEntity;
import com.dradavio.blockentity.SecurityTerminalBlockEntity;
import com.dradavio.blockentity.StockManometerBlockEntity;
import com.dradavio.blockentity.StockRequesterBlockEntity;
import com.dradavio.blockentity.TelegraphBlockEntity;
import com.dradavio.blockentity.TerminalBlockEntity;
import com.dradavio.blockentity.VisCondenserBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Only static fields. Loading the class runs each register call below in declaration order, which
 * is also the order the entries enter the deferred register.
 */
public class ModBlockEntities {

    /**
     * The namespace given here prefixes every path registered below, so "mana_saturator" becomes
     * "golem_logix:mana_saturator". A deferred register rejects a second entry with the same path,
     * so each string below must stay unique.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "golem_logix");

    /**
     * Every entry follows this pattern. The string is the registry path, the constructor reference
     * creates a fresh block entity for a position and block state, and the trailing blocks are the
     * only ones this type is valid for. The lambda is deferred, so ModBlocks.MANA_SATURATOR.get()
     * runs only once blocks are registered; calling it eagerly at class load would fail.
     */
    public static final Supplier<BlockEntityType<ManaSaturatorBlockEntity>> MANA_SATURATOR = BLOCK_ENTITY_TYPES.register("mana_saturator",
            () -> new BlockEntityType<>(ManaSaturatorBlockEntity::new, ModBlocks.MANA_SATURATOR.get()));

    /**
     * A separate type from the saturator above, bound only to its own block, so a check against
     * MANA_SATURATOR will not match part entities.
     */
    public static final Supplier<BlockEntityType<SaturatorPartBlockEntity>> SATURATOR_PART = BLOCK_ENTITY_TYPES.register("saturator_part",
            () -> new BlockEntityType<>(SaturatorPartBlockEntity::new, ModBlocks.SATURATOR_PART.get()));

    public static final Supplier<BlockEntityType<CreativeSourceJarBlockEntity>> CREATIVE_SOURCE_JAR = BLOCK_ENTITY_TYPES.register("creative_source_jar",
            () -> new BlockEntityType<>(CreativeSourceJarBlockEntity::new, ModBlocks.CREATIVE_SOURCE_JAR.get()));

    public static final Supplier<BlockEntityType<EternalFrostResonatorBlockEntity>> ETERNAL_FROST_RESONATOR = BLOCK_ENTITY_TYPES.register("eternal_frost_resonator",
            () -> new BlockEntityType<>(EternalFrostResonatorBlockEntity::new, ModBlocks.ETERNAL_FROST_RESONATOR.get()));

    /**
     * The field name and the registry path differ here: CRYO_JAR in Java, "cryo_source_jar" as the
     * id. Saved block entities record the id, so changing the path leaves existing ones in worlds
     * without a matching type.
     */
    public static final Supplier<BlockEntityType<CryoJarBlockEntity>> CRYO_JAR = BLOCK_ENTITY_TYPES.register("cryo_source_jar",
            () -> new BlockEntityType<>(CryoJarBlockEntity::new, ModBlocks.CRYO_SOURCE_JAR.get()));

    /**
     * Registered as "cryo_distillation_tower" even though the field omits the cryo prefix, and it
     * is bound to the block of the same full name.
     */
    public static final Supplier<BlockEntityType<DistillationTowerBlockEntity>> DISTILLATION_TOWER = BLOCK_ENTITY_TYPES.register("cryo_distillation_tower",
            () -> new BlockEntityType<>(DistillationTowerBlockEntity::new, ModBlocks.CRYO_DISTILLATION_TOWER.get()));

    public static final Supplier<BlockEntityType<CryoMixerBlockEntity>> CRYO_MIXER = BLOCK_ENTITY_TYPES.register("cryo_mixer",
            () -> new BlockEntityType<>(CryoMixerBlockEntity::new, ModBlocks.CRYO_MIXER.get()));

    public static final Supplier<BlockEntityType<CryoPumpBlockEntity>> CRYO_PUMP = BLOCK_ENTITY_TYPES.register("cryo_pump",
            () -> new BlockEntityType<>(CryoPumpBlockEntity::new, ModBlocks.CRYO_PUMP.get()));

    public static final Supplier<BlockEntityType<VisCondenserBlockEntity>> VIS_CONDENSER = BLOCK_ENTITY_TYPES.register("vis_condenser",
            () -> new BlockEntityType<>(VisCondenserBlockEntity::new, ModBlocks.VIS_CONDENSER.get()));

    /**
     * The path "essentia_cryo_cauldron" differs from both the field and the block constant, which
     * are named ESSENTIA_CAULDRON.
     */
    public static final Supplier<BlockEntityType<EssentiaCauldronBlockEntity>> ESSENTIA_CAULDRON = BLOCK_ENTITY_TYPES.register("essentia_cryo_cauldron",
            () -> new BlockEntityType<>(EssentiaCauldronBlockEntity::new, ModBlocks.ESSENTIA_CAULDRON.get()));

    public static final Supplier<BlockEntityType<PrometheusCageBlockEntity>> PROMETHEUS_CAGE = BLOCK_ENTITY_TYPES.register("prometheus_cage",
            () -> new BlockEntityType<>(PrometheusCageBlockEntity::new, ModBlocks.PROMETHEUS_CAGE.get()));

    public static final Supplier<BlockEntityType<OuijaBoardBlockEntity>> OUIJA_BOARD = BLOCK_ENTITY_TYPES.register("ouija_board",
            () -> new BlockEntityType<>(OuijaBoardBlockEntity::new, ModBlocks.OUIJA_BOARD.get()));

    /**
     * TELEGRAPH is stored under the id "cryo_source_telegraph" and is valid only for the
     * CRYO_SOURCE_TELEGRAPH block.
     */
    public static final Supplier<BlockEntityType<TelegraphBlockEntity>> TELEGRAPH = BLOCK_ENTITY_TYPES.register("cryo_source_telegraph",
            () -> new BlockEntityType<>(TelegraphBlockEntity::new, ModBlocks.CRYO_SOURCE_TELEGRAPH.get()));

    public static final Supplier<BlockEntityType<AtlasCoreBlockEntity>> ATLAS_CORE = BLOCK_ENTITY_TYPES.register("atlas_core",
            () -> new BlockEntityType<>(AtlasCoreBlockEntity::new, ModBlocks.ATLAS_CORE.get()));

    public static final Supplier<BlockEntityType<CopperDriveBayBlockEntity>> COPPER_DRIVE_BAY = BLOCK_ENTITY_TYPES.register("copper_drive_bay",
            () -> new BlockEntityType<>(CopperDriveBayBlockEntity::new, ModBlocks.COPPER_DRIVE_BAY.get()));

    public static final Supplier<BlockEntityType<PatternProviderBlockEntity>> PATTERN_PROVIDER = BLOCK_ENTITY_TYPES.register("pattern_provider",
            () -> new BlockEntityType<>(PatternProviderBlockEntity::new, ModBlocks.PATTERN_PROVIDER.get()));

    public static final Supplier<BlockEntityType<CryoCalculatorBlockEntity>> CRYO_CALCULATOR = BLOCK_ENTITY_TYPES.register("cryo_calculator",
            () -> new BlockEntityType<>(CryoCalculatorBlockEntity::new, ModBlocks.CRYO_CALCULATOR.get()));

    public static final Supplier<BlockEntityType<CryoMainframeBlockEntity>> CRYO_MAINFRAME = BLOCK_ENTITY_TYPES.register("cryo_mainframe",
            () -> new BlockEntityType<>(CryoMainframeBlockEntity::new, ModBlocks.CRYO_MAINFRAME.get()));

    /**
     * The id is "punch_card_catalog" while the field and block are CARD_CATALOG, so lookups by id
     * must use the longer path.
     */
    public static final Supplier<BlockEntityType<CardCatalogBlockEntity>> CARD_CATALOG = BLOCK_ENTITY_TYPES.register("punch_card_catalog",
            () -> new BlockEntityType<>(CardCatalogBlockEntity::new, ModBlocks.CARD_CATALOG.get()));

    public static final Supplier<BlockEntityType<SchematicConcentratorBlockEntity>> SCHEMATIC_CONCENTRATOR = BLOCK_ENTITY_TYPES.register("schematic_concentrator",
            () -> new BlockEntityType<>(SchematicConcentratorBlockEntity::new, ModBlocks.SCHEMATIC_CONCENTRATOR.get()));

    public static final Supplier<BlockEntityType<CoolingCoprocessorBlockEntity>> COOLING_COPROCESSOR = BLOCK_ENTITY_TYPES.register("cooling_coprocessor",
            () -> new BlockEntityType<>(CoolingCoprocessorBlockEntity::new, ModBlocks.COOLING_COPROCESSOR.get()));

    public static final Supplier<BlockEntityType<RecipeMonitorBlockEntity>> RECIPE_MONITOR = BLOCK_ENTITY_TYPES.register("recipe_monitor",
            () -> new BlockEntityType<>(RecipeMonitorBlockEntity::new, ModBlocks.RECIPE_MONITOR.get()));

    public static final Supplier<BlockEntityType<ChannelCounterBlockEntity>> CHANNEL_COUNTER = BLOCK_ENTITY_TYPES.register("channel_counter",
            () -> new BlockEntityType<>(ChannelCounterBlockEntity::new, ModBlocks.CHANNEL_COUNTER.get()));

    public static final Supplier<BlockEntityType<CopperTankBlockEntity>> COPPER_TANK = BLOCK_ENTITY_TYPES.register("copper_tank",
            () -> new BlockEntityType<>(CopperTankBlockEntity::new, ModBlocks.COPPER_TANK.get()));

    public static final Supplier<BlockEntityType<FormationBusBlockEntity>> FORMATION_BUS = BLOCK_ENTITY_TYPES.register("formation_bus",
            () -> new BlockEntityType<>(FormationBusBlockEntity::new, ModBlocks.FORMATION_BUS.get()));

    public static final Supplier<BlockEntityType<AnnihilationBusBlockEntity>> ANNIHILATION_BUS = BLOCK_ENTITY_TYPES.register("annihilation_bus",
            () -> new BlockEntityType<>(AnnihilationBusBlockEntity::new, ModBlocks.ANNIHILATION_BUS.get()));

    /**
     * One type serves both BASIC_SNOW_PIPE and DENSE_FROST_PIPE, so each places a PipeBlockEntity
     * of this same type. Any difference between the two must come from the block state the entity
     * is created with, not from its type.
     */
    public static final Supplier<BlockEntityType<PipeBlockEntity>> SNOW_PIPE = BLOCK_ENTITY_TYPES.register("snow_pipe",
            () -> new BlockEntityType<>(PipeBlockEntity::new, ModBlocks.BASIC_SNOW_PIPE.get(), ModBlocks.DENSE_FROST_PIPE.get()));

    /**
     * Both ANALOG_TERMINAL and CRAFTING_TERMINAL get a TerminalBlockEntity of this one type, so
     * comparing types cannot tell the two terminals apart.
     */
    public static final Supplier<BlockEntityType<TerminalBlockEntity>> TERMINAL = BLOCK_ENTITY_TYPES.register("terminal",
            () -> new BlockEntityType<>(TerminalBlockEntity::new, ModBlocks.ANALOG_TERMINAL.get(), ModBlocks.CRAFTING_TERMINAL.get()));

    /**
     * A type separate from BUS below, bound to PERISCOPE_STORAGE_BUS, so code that matches BUS
     * does not match this block even though its block name ends in bus.
     */
    public static final Supplier<BlockEntityType<PeriscopeBlockEntity>> PERISCOPE = BLOCK_ENTITY_TYPES.register("periscope",
            () -> new BlockEntityType<>(PeriscopeBlockEntity::new, ModBlocks.PERISCOPE_STORAGE_BUS.get()));

    public static final Supplier<BlockEntityType<PatternEncoderBlockEntity>> PATTERN_ENCODER = BLOCK_ENTITY_TYPES.register("pattern_encoder",
            () -> new BlockEntityType<>(PatternEncoderBlockEntity::new, ModBlocks.PATTERN_ENCODER.get()));

    /**
     * The field and path say atlant_head, but the type is bound to ModBlocks.ATLAS_ATLANT, a
     * different block from ATLAS_CORE registered above.
     */
    public static final Supplier<BlockEntityType<AtlantHeadBlockEntity>> ATLANT_HEAD = BLOCK_ENTITY_TYPES.register("atlant_head",
            () -> new BlockEntityType<>(AtlantHeadBlockEntity::new, ModBlocks.ATLAS_ATLANT.get()));

    /**
     * The field is INTERFACE, but the registry path carries the "golem_" prefix, giving
     * "golem_logix:golem_interface".
     */
    public static final Supplier<BlockEntityType<InterfaceBlockEntity>> INTERFACE = BLOCK_ENTITY_TYPES.register("golem_interface",
            () -> new BlockEntityType<>(InterfaceBlockEntity::new, ModBlocks.GOLEM_INTERFACE.get()));

    /**
     * A single type shared by VACUUM_IMPORT_BUS and INJECTOR_EXPORT_BUS. Import and export
     * behaviour therefore cannot be read from the type and has to come from the block the entity
     * sits in.
     */
    public static final Supplier<BlockEntityType<BusBlockEntity>> BUS = BLOCK_ENTITY_TYPES.register("bus",
            () -> new BlockEntityType<>(BusBlockEntity::new, ModBlocks.VACUUM_IMPORT_BUS.get(), ModBlocks.INJECTOR_EXPORT_BUS.get()));

    /**
     * Separate from STOCK_REQUESTER below. Each of the two blocks gets its own type and entity
     * class, unlike the shared types above.
     */
    public static final Supplier<BlockEntityType<StockManometerBlockEntity>> STOCK_MANOMETER = BLOCK_ENTITY_TYPES.register("stock_manometer",
            () -> new BlockEntityType<>(StockManometerBlockEntity::new, ModBlocks.STOCK_MANOMETER.get()));

    public static final Supplier<BlockEntityType<StockRequesterBlockEntity>> STOCK_REQUESTER = BLOCK_ENTITY_TYPES.register("stock_requester",
            () -> new BlockEntityType<>(StockRequesterBlockEntity::new, ModBlocks.STOCK_REQUESTER.get()));

    public static final Supplier<BlockEntityType<CryoDiodeBlockEntity>> CRYO_DIODE = BLOCK_ENTITY_TYPES.register("cryo_diode",
            () -> new BlockEntityType<>(CryoDiodeBlockEntity::new, ModBlocks.CRYO_DIODE.get()));

    /**
     * New types are appended with the same pattern. The referenced block must exist in ModBlocks,
     * because a holder that was never registered fails when this lambda runs during registration.
     */
    public static final Supplier<BlockEntityType<SecurityTerminalBlockEntity>> SECURITY_TERMINAL = BLOCK_ENTITY_TYPES.register("security_terminal",
            () -> new BlockEntityType<>(SecurityTerminalBlockEntity::new, ModBlocks.SECURITY_TERMINAL.get()));
}
