/*
 * Declares the mod's items in one deferred register, each through item(). item() exposes the
 * entry's registry id in a static field while its factory runs, so that props() can stamp that id
 * onto the Item.Properties the item is built from. Factories run only when the register fires, not
 * at class load. The hollow golem head factory reads the block holder at that point, which relies
 * on blocks being registered before items. Simple items reuse ModItemWithTooltip with a
 * translation key and a stack limit; the rest use their own item classes, set up by constructor
 * arguments such as tier, capacity, upgrade type or a boolean.
 */
package com.dradavio.init;

import com.dradavio.items.CopperPunchCardItem;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.items.ForgeHammerItem;
import com.dradavio.items.GuideBookItem;
import com.dradavio.items.IdentityPunchCardItem;
import com.dradavio.items.IncompleteAssemblyItem;
import com.dradavio.items.MagneticDiskItem;
import com.dradavio.items.ModBlockItem;
import com.dradavio.items.ModItemWithTooltip;
import com.dradavio.items.PipePlugItem;
import com.dradavio.items.PortableChronometerItem;
import com.dradavio.items.SpiritGemItem;
import com.dradavio.items.TelegraphLinkCardItem;
import com.dradavio.items.TelegraphRangeCardItem;
import com.dradavio.items.UpgradeItem;
import com.dradavio.upgrade.UpgradeType;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    /**
     * Every name below becomes a golem_logix id. item() registers through the form of register
     * that passes the full id to the function, which is how each factory learns its own id.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("golem_logix");

    // ---- Crafting components ----
    public static final DeferredItem<ModItemWithTooltip> FLATTENED_IRON_CORE = item("flattened_iron_core",
            () -> new ModItemWithTooltip("tooltip.golem_logix.flattened_iron_core", props().stacksTo(64)));
    /**
     * Crafting components stack to 64, while raw minds, materials and the upgrade modules cap at
     * 16.
     */
    public static final DeferredItem<ModItemWithTooltip> FLATTENED_COPPER_MATRIX = item("flattened_copper_matrix",
            () -> new ModItemWithTooltip("tooltip.golem_logix.flattened_copper_matrix", props().stacksTo(64)));
    public static final DeferredItem<ModItemWithTooltip> FLATTENED_CRYO_SUBSTRATE = item("flattened_cryo_substrate",
            () -> new ModItemWithTooltip("tooltip.golem_logix.flattened_cryo_substrate", props().stacksTo(64)));

    // ---- Raw minds ----
    public static final DeferredItem<ModItemWithTooltip> RAW_IRON_MIND = item("raw_iron_mind",
            () -> new ModItemWithTooltip("tooltip.golem_logix.raw_mind", props().stacksTo(16)));
    /**
     * All three raw minds share the key tooltip.golem_logix.raw_mind, so editing that translation
     * changes all of them at once; only the registry name tells them apart here.
     */
    public static final DeferredItem<ModItemWithTooltip> RAW_COPPER_MIND = item("raw_copper_mind",
            () -> new ModItemWithTooltip("tooltip.golem_logix.raw_mind", props().stacksTo(16)));
    public static final DeferredItem<ModItemWithTooltip> RAW_SNOW_MIND = item("raw_snow_mind",
            () -> new ModItemWithTooltip("tooltip.golem_logix.raw_mind", props().stacksTo(16)));

    // ---- Torn minds ----
    public static final DeferredItem<ModItemWithTooltip> TORN_IRON_MIND = item("torn_iron_mind",
            () -> new ModItemWithTooltip("tooltip.golem_logix.torn_mind", props().stacksTo(64)));
    /**
     * Torn minds likewise share one key, tooltip.golem_logix.torn_mind, but stack to 64 where the
     * raw minds stop at 16.
     */
    public static final DeferredItem<ModItemWithTooltip> TORN_COPPER_MIND = item("torn_copper_mind",
            () -> new ModItemWithTooltip("tooltip.golem_logix.torn_mind", props().stacksTo(64)));
    public static final DeferredItem<ModItemWithTooltip> TORN_SNOW_MIND = item("torn_snow_mind",
            () -> new ModItemWithTooltip("tooltip.golem_logix.torn_mind", props().stacksTo(64)));

    // ---- Fluid ghost ----
    public static final DeferredItem<FluidGhostItem> FLUID_GHOST = item("fluid_ghost",
            () -> new FluidGhostItem(props()));

    // ---- Materials ----
    public static final DeferredItem<ModItemWithTooltip> IMPLODED_WITHER_PLASMA = item("imploded_wither_plasma",
            () -> new ModItemWithTooltip("tooltip.golem_logix.imploded_wither_plasma", props().stacksTo(16)));
    public static final DeferredItem<ModItemWithTooltip> INTERDIMENSIONAL_OCCULT_MATRIX = item("interdimensional_occult_matrix",
            () -> new ModItemWithTooltip("tooltip.golem_logix.interdimensional_occult_matrix", props().stacksTo(16)));

    // ---- Spirit gems, one per spirit tier ----
    public static final DeferredItem<SpiritGemItem> FOLIOT_SPIRIT_GEM = item("foliot_spirit_gem",
            () -> new SpiritGemItem(SpiritGemItem.SpiritTier.FOLIOT, props()));
    /**
     * Spirit gems differ only in the SpiritTier passed in. props() sets no stack limit, so the
     * stack size is whatever SpiritGemItem or the vanilla default gives.
     */
    public static final DeferredItem<SpiritGemItem> DJINNI_SPIRIT_GEM = item("djinni_spirit_gem",
            () -> new SpiritGemItem(SpiritGemItem.SpiritTier.DJINNI, props()));
    public static final DeferredItem<SpiritGemItem> AFRIT_SPIRIT_GEM = item("afrit_spirit_gem",
            () -> new SpiritGemItem(SpiritGemItem.SpiritTier.AFRIT, props()));
    public static final DeferredItem<SpiritGemItem> MARID_SPIRIT_GEM = item("marid_spirit_gem",
            () -> new SpiritGemItem(SpiritGemItem.SpiritTier.MARID, props()));

    // ---- Cryo shackles ----
    public static final DeferredItem<ModItemWithTooltip> DJINNI_CRYO_SHACKLE = item("djinni_cryo_shackle",
            () -> new ModItemWithTooltip("tooltip.golem_logix.djinni_cryo_shackle", props().stacksTo(64)));
    /**
     * Shackles are declared for three of the four spirit tiers, Djinni, Afrit and Marid, each
     * stacking to 64 with its own tooltip key.
     */
    public static final DeferredItem<ModItemWithTooltip> AFRIT_CRYO_SHACKLE = item("afrit_cryo_shackle",
            () -> new ModItemWithTooltip("tooltip.golem_logix.afrit_cryo_shackle", props().stacksTo(64)));
    public static final DeferredItem<ModItemWithTooltip> MARID_CRYO_SHACKLE = item("marid_cryo_shackle",
            () -> new ModItemWithTooltip("tooltip.golem_logix.marid_cryo_shackle", props().stacksTo(64)));

    // ---- Golem head block item ----
    public static final DeferredItem<ModBlockItem> HOLLOW_GOLEM_HEAD = item("hollow_golem_head",
            () -> new ModBlockItem(ModBlocks.HOLLOW_GOLEM_HEAD.get(),
                    "tooltip.golem_logix.hollow_golem_head",
                    props().useBlockDescriptionPrefix().stacksTo(16)));

    // ---- Guide book ----
    public static final DeferredItem<GuideBookItem> GUIDE_BOOK = item("guide_book",
            () -> new GuideBookItem(props().stacksTo(1)));

    // ---- Punch cards ----
    public static final DeferredItem<CopperPunchCardItem> COPPER_PUNCH_CARD = item("copper_punch_card",
            () -> new CopperPunchCardItem(props()));
    /**
     * Like the copper card, the identity card takes plain props(), which leaves any stack limit to
     * its own class.
     */
    public static final DeferredItem<IdentityPunchCardItem> IDENTITY_PUNCH_CARD = item("identity_punch_card",
            () -> new IdentityPunchCardItem(props()));

    // ---- Pipe plug ----
    public static final DeferredItem<PipePlugItem> PIPE_PLUG = item("pipe_plug",
            () -> new PipePlugItem(props().stacksTo(64)));

    // ---- Forge hammer ----
    public static final DeferredItem<ForgeHammerItem> FORGE_HAMMER = item("forge_hammer",
            () -> new ForgeHammerItem(props()));

    // ---- Portable chronometer ----
    public static final DeferredItem<PortableChronometerItem> PORTABLE_CHRONOMETER = item("portable_chronometer",
            () -> new PortableChronometerItem(props().stacksTo(1)));

    // ---- Telegraph cards: the link card and the range cards (tiers 1 and 2) ----
    public static final DeferredItem<TelegraphLinkCardItem> AETHERIAL_LINKAGE = item("aetherial_linkage",
            () -> new TelegraphLinkCardItem(props().stacksTo(16)));
    /**
     * The integer is the range tier named in the section comment: 1 for the resonance core, 2 for
     * the void glass prism.
     */
    public static final DeferredItem<TelegraphRangeCardItem> AETHER_RESONANCE_CORE = item("aether_resonance_core",
            () -> new TelegraphRangeCardItem(1, props().stacksTo(16)));
    public static final DeferredItem<TelegraphRangeCardItem> VOID_GLASS_PRISM = item("void_glass_prism",
            () -> new TelegraphRangeCardItem(2, props().stacksTo(16)));

    // ---- Compressed coprocessor (speed upgrade) and its incomplete assembly ----
    public static final DeferredItem<UpgradeItem> COMPRESSED_COPROCESSOR = item("compressed_coprocessor",
            () -> new UpgradeItem(UpgradeType.SPEED, "tooltip.golem_logix.compressed_coprocessor",
                    props().stacksTo(64)));
    /**
     * Built with plain props(), so nothing in this file ties it to the finished coprocessor beyond
     * the name.
     */
    public static final DeferredItem<IncompleteAssemblyItem> INCOMPLETE_COMPRESSED_COPROCESSOR =
            item("incomplete_compressed_coprocessor",
                    () -> new IncompleteAssemblyItem(props()));

    // ---- Upgrade modules ----
    public static final DeferredItem<UpgradeItem> AUTOCRAFT_MODULE = item("autocraft_module",
            () -> new UpgradeItem(UpgradeType.CRAFTING,
                    "tooltip.golem_logix.autocraft_module", props().stacksTo(16)));
    /**
     * At this level, the modules differ only in their UpgradeType and tooltip key. They stack to
     * 16, where the speed coprocessor stacks to 64.
     */
    public static final DeferredItem<UpgradeItem> REDSTONE_MODULE = item("redstone_module",
            () -> new UpgradeItem(UpgradeType.REDSTONE,
                    "tooltip.golem_logix.redstone_module", props().stacksTo(16)));
    public static final DeferredItem<UpgradeItem> PLASMA_TEMPER = item("plasma_temper",
            () -> new UpgradeItem(UpgradeType.TEMPER,
                    "tooltip.golem_logix.plasma_temper", props().stacksTo(16)));
    public static final DeferredItem<UpgradeItem> FUZZY_CARD = item("fuzzy_card",
            () -> new UpgradeItem(UpgradeType.FUZZY,
                    "tooltip.golem_logix.fuzzy_card", props().stacksTo(16)));

    // ---- Magnetic disks: item and fluid variants by capacity ----
    public static final DeferredItem<MagneticDiskItem> COPPER_DISK_1K = item("copper_disk_1k",
            () -> new MagneticDiskItem(1000, false, props()));
    /**
     * The first argument is the capacity as a plain decimal count, so the 4k suffix means 4000
     * here, not 4096. The second argument is false for each copper disk.
     */
    public static final DeferredItem<MagneticDiskItem> COPPER_DISK_4K = item("copper_disk_4k",
            () -> new MagneticDiskItem(4000, false, props()));
    public static final DeferredItem<MagneticDiskItem> COPPER_DISK_16K = item("copper_disk_16k",
            () -> new MagneticDiskItem(16000, false, props()));
    public static final DeferredItem<MagneticDiskItem> COPPER_DISK_64K = item("copper_disk_64k",
            () -> new MagneticDiskItem(64000, false, props()));
    public static final DeferredItem<MagneticDiskItem> COPPER_DISK_256K = item("copper_disk_256k",
            () -> new MagneticDiskItem(256000, false, props()));
    /**
     * Fluid disks mirror the copper disks capacity for capacity, from 1000 to 256000, with the
     * boolean set to true.
     */
    public static final DeferredItem<MagneticDiskItem> FLUID_DISK_1K = item("fluid_disk_1k",
            () -> new MagneticDiskItem(1000, true, props()));
    public static final DeferredItem<MagneticDiskItem> FLUID_DISK_4K = item("fluid_disk_4k",
            () -> new MagneticDiskItem(4000, true, props()));
    public static final DeferredItem<MagneticDiskItem> FLUID_DISK_16K = item("fluid_disk_16k",
            () -> new MagneticDiskItem(16000, true, props()));
    public static final DeferredItem<MagneticDiskItem> FLUID_DISK_64K = item("fluid_disk_64k",
            () -> new MagneticDiskItem(64000, true, props()));
    /**
     * Each step up multiplies capacity by four: 1000, 4000, 16000, 64000, 256000.
     */
    public static final DeferredItem<MagneticDiskItem> FLUID_DISK_256K = item("fluid_disk_256k",
            () -> new MagneticDiskItem(256000, true, props()));

    // The id of the item currently being built by item(); props() turns it into
    // the item's registry key while the factory runs.
    private static Identifier building;

    /**
     * Reads building, so it may only be called inside a factory that item() is running; anywhere
     * else building is null and there is no id to attach. Each call returns a fresh Properties, so
     * chained settings such as stacksTo never carry over between items.
     */
    private static Item.Properties props() {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, building));
    }

    /**
     * Wraps the factory so the id is set only for the duration of factory.get(). The fields above
     * hold the returned DeferredItem, which resolves to the item once it is registered.
     */
    private static <T extends Item> DeferredItem<T> item(String name, Supplier<T> factory) {
        return ITEMS.register(name, id -> {
            // Must be set before factory.get(), because the factory's call to props() reads it to
            // build the item's registry key. For example, registering "fuzzy_card" sets building
            // to golem_logix:fuzzy_card while the UpgradeItem is constructed.
            building = id;
            try {
                return factory.get();
            } finally {
                // Cleared in finally so that a factory that throws does not leave its id behind
                // for a later stray props() call to pick up.
                building = null;
            }
        });
    }
}
