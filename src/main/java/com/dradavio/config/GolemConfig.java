/*
 * Defines the mod's tunable settings as NeoForge ModConfigSpec values, grouped into named sections
 * such as network, array, crafting, buses, and one section per generator integration. A single
 * static initializer builds them all with one ModConfigSpec.Builder. For each section it pushes
 * the section name, defines each key with a default, an allowed range and a user-facing
 * description, then pops before the next section. Only after the last pop does it call build() to
 * produce SPEC. The public static fields are handles that other code reads with get(); they all
 * belong to the one spec, so NeoForge refuses to return their values until the config built from
 * SPEC has been loaded.
 */
package com.dradavio.config;

import com.dradavio.system.SourceProviderPolicy;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Final with a private constructor, so it only holds static handles; Java requires each static
 * final here to be assigned exactly once, which the static block does.
 */
public final class GolemConfig {
    /**
     * Assigned last in the static block, after every define call, because only definitions made
     * before build() become part of the spec.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Boolean switch under the network section; the code here only defines it, so what it gates
     * lives in the readers of get().
     */
    public static final ModConfigSpec.BooleanValue REQUIRE_SOURCE;
    /**
     * Four boolean handles declared together but defined one after another under the
     * source_providers section, each defaulting to true.
     */
    public static final ModConfigSpec.BooleanValue SOURCE_ARS_NOUVEAU, SOURCE_DISTILLATION, SOURCE_THAUMATURGE, SOURCE_OCCULTISM;
    /**
     * Typed to SourceProviderPolicy.CryoPumpMode, so the file value must be one of that enum's
     * constant names; defineEnum rejects anything else when the file is read.
     */
    public static final ModConfigSpec.EnumValue<SourceProviderPolicy.CryoPumpMode> SOURCE_CRYO_PUMP;
    public static final ModConfigSpec.BooleanValue GIVE_GUIDE_BOOK_ON_FIRST_JOIN;
    /**
     * Core drain is an integer count per second, while the per-channel drain below is a double so
     * it can be fractional, such as the default 0.25.
     */
    public static final ModConfigSpec.IntValue CORE_SOURCE_PER_SECOND;
    public static final ModConfigSpec.DoubleValue CHANNEL_SOURCE_PER_SECOND;
    public static final ModConfigSpec.IntValue CRYO_SOURCE_COST;
    public static final ModConfigSpec.IntValue TELEGRAPH_SOURCE_PER_SECOND;

    /**
     * The array values are all IntValue with upper bound 4096; LINE_CHANNELS and DEVICE_CHANNELS
     * have a minimum of 1, and the bonus and exit values can be 0.
     */
    public static final ModConfigSpec.IntValue LINE_CHANNELS;
    public static final ModConfigSpec.IntValue EXPANDER_BONUS;
    public static final ModConfigSpec.IntValue QUANTUM_BONUS;
    public static final ModConfigSpec.IntValue EXPANDER_EXIT;
    public static final ModConfigSpec.IntValue QUANTUM_EXIT;
    public static final ModConfigSpec.IntValue DEVICE_CHANNELS;

    /**
     * Crafting values are read as plain ints; the two millisecond budgets are capped at 50, the
     * length of one 20-per-second game tick.
     */
    public static final ModConfigSpec.IntValue CRAFT_STEP_SOURCE;
    public static final ModConfigSpec.IntValue MAINFRAME_CORES_PER_CALCULATOR;
    public static final ModConfigSpec.IntValue MAINFRAME_COPROCESSOR_MULTIPLIER;
    public static final ModConfigSpec.IntValue CATALOG_SLOTS_PER_PROVIDER;
    public static final ModConfigSpec.IntValue BUS_ITEMS_PER_OPERATION;
    public static final ModConfigSpec.IntValue BUS_FLUID_PER_OPERATION;
    public static final ModConfigSpec.IntValue BUS_INTERVAL_TICKS;
    public static final ModConfigSpec.IntValue BUS_MAX_MILLIS_PER_TICK;
    public static final ModConfigSpec.IntValue CRAFT_MAX_MILLIS_PER_TICK;

    public static final ModConfigSpec.IntValue LOCAL_WIRELESS_RANGE;
    public static final ModConfigSpec.IntValue LOCAL_TELEGRAPH_RANGE;

    /**
     * Jar capacity has a minimum of 100, so a jar can never be configured to hold nothing.
     */
    public static final ModConfigSpec.IntValue CRYO_JAR_CAPACITY;
    public static final ModConfigSpec.IntValue CRYO_JAR_GIGA_BONUS;
    public static final ModConfigSpec.IntValue CRYO_JAR_SUPER_BONUS;
    public static final ModConfigSpec.IntValue GIGA_SOURCE_DISCOUNT;
    public static final ModConfigSpec.IntValue REACTOR_CHANNEL_BONUS;
    public static final ModConfigSpec.IntValue DISTILL_RATE;
    /**
     * Double with minimum 0.001, so the Source made per mB can be small but never zero.
     */
    public static final ModConfigSpec.DoubleValue DISTILL_SOURCE_PER_MB;
    public static final ModConfigSpec.IntValue DISTILL_COPROCESSOR_BONUS;

    /**
     * Each mixer mode has its own water, Liquid Cryo-Source and tick count; Cryo-Source amounts
     * may be 0, while water and ticks must be at least 1.
     */
    public static final ModConfigSpec.IntValue MIXER_SNOW_WATER;
    public static final ModConfigSpec.IntValue MIXER_SNOW_CRYO;
    public static final ModConfigSpec.IntValue MIXER_SNOW_TICKS;
    public static final ModConfigSpec.IntValue MIXER_ICE_WATER;
    public static final ModConfigSpec.IntValue MIXER_ICE_CRYO;
    public static final ModConfigSpec.IntValue MIXER_ICE_TICKS;

    public static final ModConfigSpec.IntValue CRYO_PUMP_RATE;
    public static final ModConfigSpec.IntValue CRYO_PUMP_WATER_PER_SOURCE;

    /**
     * Both sound switches are plain booleans defaulting to true under the sound section.
     */
    public static final ModConfigSpec.BooleanValue TYPEWRITER_DING;
    public static final ModConfigSpec.BooleanValue MONITOR_BLOCKED_TICK;

    // ── Thaumaturge ─────────────────────────────────────────────────────────
    public static final ModConfigSpec.DoubleValue VIS_CONDENSER_DRAIN_PER_SEC;
    /**
     * The Vis Condenser output per Vis is a double, so drain rate times this factor can yield
     * fractional Source per second.
     */
    public static final ModConfigSpec.DoubleValue VIS_CONDENSER_SOURCE_PER_VIS;
    public static final ModConfigSpec.IntValue VIS_CONDENSER_HYSTERESIS_PERCENT;
    public static final ModConfigSpec.IntValue VIS_CONDENSER_HYSTERESIS_EXACT;
    public static final ModConfigSpec.IntValue VIS_CONDENSER_LOW_VIS_PERCENT;
    public static final ModConfigSpec.DoubleValue VIS_CONDENSER_LOW_VIS_FLUX;

    /**
     * String handles defined with define(), so any text is accepted; nothing in this class checks
     * that it names an existing aspect.
     */
    public static final ModConfigSpec.ConfigValue<String> CAULDRON_PRIMARY_ASPECT;
    public static final ModConfigSpec.ConfigValue<String> CAULDRON_COOLANT_ASPECT;
    public static final ModConfigSpec.IntValue CAULDRON_PRIMARY_COST;
    public static final ModConfigSpec.IntValue CAULDRON_COOLANT_COST;
    public static final ModConfigSpec.IntValue CAULDRON_SOURCE_PER_REACTION;
    public static final ModConfigSpec.DoubleValue CAULDRON_BASE_SPEED;
    public static final ModConfigSpec.DoubleValue CAULDRON_COPROCESSOR_BONUS;
    public static final ModConfigSpec.IntValue CAULDRON_ICE_CHARGE;
    public static final ModConfigSpec.IntValue CAULDRON_PACKED_ICE_CHARGE;
    public static final ModConfigSpec.IntValue CAULDRON_BLUE_ICE_CHARGE;
    public static final ModConfigSpec.IntValue CAULDRON_BOIL_GRACE_TICKS;
    public static final ModConfigSpec.IntValue CAULDRON_BOIL_INTERVAL_TICKS;
    public static final ModConfigSpec.DoubleValue CAULDRON_BOIL_FLUX;

    // ── Occultism ────────────────────────────────────────────────────────────
    public static final ModConfigSpec.IntValue PROMETHEUS_SOURCE_PER_DURABILITY;
    public static final ModConfigSpec.IntValue FOLIOT_SOURCE_PER_SEC;
    public static final ModConfigSpec.IntValue FOLIOT_MAX_DURABILITY;
    public static final ModConfigSpec.IntValue DJINNI_SOURCE_PER_SEC;
    public static final ModConfigSpec.IntValue DJINNI_MAX_DURABILITY;
    public static final ModConfigSpec.IntValue AFRIT_SOURCE_PER_SEC;
    public static final ModConfigSpec.IntValue AFRIT_MAX_DURABILITY;
    public static final ModConfigSpec.IntValue MARID_SOURCE_PER_SEC;
    public static final ModConfigSpec.IntValue MARID_MAX_DURABILITY;
    /**
     * Only double in the Prometheus group; the other Prometheus values are whole numbers.
     */
    public static final ModConfigSpec.DoubleValue PROMETHEUS_COPROCESSOR_MULTIPLIER;

    // ── Ouija Crucible ───────────────────────────────────────────────────────
    public static final ModConfigSpec.IntValue OUIJA_BASE_TICKS;
    public static final ModConfigSpec.IntValue OUIJA_SOURCE_PER_CRAFT;
    public static final ModConfigSpec.IntValue OUIJA_RECIPES_PER_CATALYST;

    static {
        // One builder collects every definition. Each push nests the following keys one level
        // deeper, so push and pop must stay paired; a missing pop would place every later section
        // inside the previous one.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Keys defined between this push and the next pop land at onboarding.<key>, for example
        // onboarding.giveGuideBookOnFirstJoin.
        b.push("onboarding");
        GIVE_GUIDE_BOOK_ON_FIRST_JOIN = b
            .comment(
                "Grant each player one Occult Logistics Grimoire the first time they join a world (tracked per-player across relogs and deaths)."
            )
            .define("giveGuideBookOnFirstJoin", true);
        b.pop();
        b.push("network");
        // Passing several strings to comment() writes each as its own comment line above the key
        // in the generated file.
        REQUIRE_SOURCE = b.comment(
            "If false the network and the Mana Saturator work without any Source (creative-like).",
            "When true, Source is always required: supplied by enabled [source_providers] (Ars Nouveau, Cryo-Distillation, Thaumaturge, Occultism, or the built-in Cryo-Pump)."
        )
            .define("requireSource", true);
        // Integer range 0 to 100000 with default 1; 0 is accepted.
        CORE_SOURCE_PER_SECOND = b.comment("Source drained every second by the Atlas Core itself.")
            .defineInRange("coreSourcePerSecond", 1, 0, 100000);
        // With the default 0.25 and ten used channels, the description gives 10 × 0.25 = 2.5 extra
        // Source drained per second on top of the core's 1.
        CHANNEL_SOURCE_PER_SECOND = b.comment("Extra Source drained every second per used channel.")
            .defineInRange("channelSourcePerSecond", 0.25D, 0D, 1000D);
        CRYO_SOURCE_COST = b.comment("Source the network spends to make 1 mB of Liquid Cryo-Source pumped out by automation.")
            .defineInRange("cryoSourceCost", 1, 0, 1000);
        // Default 2 per working link per second; under the description, three links would cost the
        // core 6 Source per second.
        TELEGRAPH_SOURCE_PER_SECOND = b
            .comment("Source the Atlas Core spends every second on each working Cryo-Source Telegraph link.")
            .defineInRange("telegraphSourcePerSecond", 2, 0, 100_000);
        b.pop();
        // The five provider settings share this section, so the pump's enum and the four booleans
        // are read from source_providers in the file.
        b.push("source_providers");
        SOURCE_ARS_NOUVEAU = b
            .comment(
                "Allow Ars Nouveau Source Jars and ISourceTile blocks to supply Source to Golem Logix networks/machines and receive Source from Golem Logix generators."
            )
            .define("arsNouveau", true);
        SOURCE_DISTILLATION = b.comment(
            "Allow the Cryo-Distillation Tower to distil Essentia Vitae (#golem_logix:cryo_distillable) into Cryo-Source."
        )
            .define("distillation", true);
        SOURCE_THAUMATURGE = b
            .comment("Allow Thaumaturge Source generators (Vis Condenser and Essentia Cryo-Cauldron) to produce Cryo-Source.")
            .define("thaumaturge", true);
        SOURCE_OCCULTISM = b
            .comment("Allow Occultism Source generators (Prometheus Engine) to produce Cryo-Source.")
            .define("occultism", true);
        // The default AUTO is written to the file as the constant name; ALWAYS and NEVER are the
        // other names the description offers.
        SOURCE_CRYO_PUMP = b.comment(
            "Controls the built-in standalone Cryo-Pump: AUTO = active only when no enabled magic Source provider is present, ALWAYS = always enabled, NEVER = always disabled."
        )
            .defineEnum("cryoPump", SourceProviderPolicy.CryoPumpMode.AUTO);
        b.pop();
        b.push("array");
        // Per the descriptions, five bushings at the default 64 give 5 × 64 = 320 channels, and
        // one Channel Expander adds 16 to each line, so 5 × 80 = 400.
        LINE_CHANNELS = b.comment("Channels of ONE Cable Bushing line in a completed Atlas Array (5 bushings = 5 lines).")
            .defineInRange("lineChannels", 64, 1, 4096);
        EXPANDER_BONUS = b
            .comment("Extra channels added to EVERY line by each Channel Expander built into the array wall.")
            .defineInRange("expanderBonus", 16, 0, 4096);
        QUANTUM_BONUS = b.comment("Extra channels added to EVERY line by each Quantum Channel Expander.")
            .defineInRange("quantumExpanderBonus", 32, 0, 4096);
        EXPANDER_EXIT = b.comment("Channels a Channel Expander passes out of its outer face (pipes attach to it like to a bushing).")
            .defineInRange("expanderExitChannels", 64, 0, 4096);
        QUANTUM_EXIT = b.comment("Channels a Quantum Channel Expander passes out of its outer face.")
            .defineInRange("quantumExpanderExitChannels", 128, 0, 4096);
        // The minimum of 1 keeps a device able to carry at least its own channel, as the
        // description counts that channel in the total.
        DEVICE_CHANNELS = b.comment(
            "Channels a device (terminal, cabinet, bus, calculator...) passes on to the devices behind it, its own",
            "channel included. 16 = like a basic pipe, as AE2 devices carry as much as a normal cable."
        )
            .defineInRange("deviceChannels", 16, 1, 4096);
        b.pop();
        b.push("crafting");
        CRAFT_STEP_SOURCE = b.comment("Source spent by the network for every executed pattern step.")
            .defineInRange("craftStepSource", 2, 0, 100000);
        // Range 1 to 16; per the description, three calculators at the default 2 give six crafting
        // cores.
        MAINFRAME_CORES_PER_CALCULATOR = b
            .comment("Independent crafting cores each Cryo Calculator gives inside a Cryo-Mainframe.")
            .defineInRange("mainframeCoresPerCalculator", 2, 1, 16);
        MAINFRAME_COPROCESSOR_MULTIPLIER = b
            .comment("A Compressed Co-processor inside a Cryo-Mainframe counts as this many (for every core).")
            .defineInRange("mainframeCoprocessorMultiplier", 2, 1, 16);
        // The default 27 is also the maximum, so this value can only be lowered from its default.
        CATALOG_SLOTS_PER_PROVIDER = b
            .comment("Punch card places each Pattern Provider stored in a Punch Card Catalog adds (up to 64 providers).")
            .defineInRange("catalogSlotsPerProvider", 27, 1, 27);
        b.pop();
        b.push("buses");
        // At the defaults, a bus moves 16 items every 8 ticks; at 20 ticks a second that is 2.5
        // operations, or 40 items per second.
        BUS_ITEMS_PER_OPERATION = b.comment("Items moved by an import/export bus per operation.").defineInRange("busItemsPerOperation", 16, 1, 4096);
        BUS_FLUID_PER_OPERATION = b.comment("Fluid (mB) moved by an import/export bus per operation.").defineInRange("busFluidPerOperation", 1000, 1, 100000);
        BUS_INTERVAL_TICKS = b.comment("Ticks between bus operations.").defineInRange("busIntervalTicks", 8, 1, 200);
        // Range 0 to 50 ms, the full length of one tick; the description makes 0 mean no limit
        // rather than no time at all.
        BUS_MAX_MILLIS_PER_TICK = b.comment(
            "How long all buses together may work in one tick (milliseconds, of the 50 a tick has; 0: no limit).",
            "Over it, buses wait for the next tick and catch up afterwards. /dradavio_buses shows what they take."
        )
            .defineInRange("busMaxMillisPerTick", 10, 0, 50);
        // Separate from the bus budget, so buses and crafting jobs each get their own default 10
        // ms share of a tick.
        CRAFT_MAX_MILLIS_PER_TICK = b.comment(
            "How long all autocrafting jobs together may work in one tick (milliseconds, of the 50 a tick has; 0: no limit).",
            "Over it, a job goes on in its next cycle."
        )
            .defineInRange("craftMaxMillisPerTick", 10, 0, 50);
        b.pop();
        b.push("wireless");
        // Both ranges share the same bounds, 1 to 30000000 blocks, with defaults 64 and 200.
        LOCAL_WIRELESS_RANGE = b.comment("Range in blocks of a local-tier Portable Chronometer.").defineInRange("localWirelessRange", 64, 1, 30000000);
        LOCAL_TELEGRAPH_RANGE = b.comment("Range in blocks of a local-tier Cryo-Source Telegraph link.").defineInRange("localTelegraphRange", 200, 1, 30000000);
        b.pop();
        b.push("distillation");
        // Four default jars hold 40000, and the 10 percent Giga bonus adds 4000 for 44000; nine
        // jars hold 90000, and the 20 percent reactor bonus makes 108000.
        CRYO_JAR_CAPACITY = b.comment("Source a Cryo-Source Jar holds.").defineInRange("cryoJarCapacity", 10000, 100, 10000000);
        CRYO_JAR_GIGA_BONUS = b.comment("Extra Source four jars joined into a Giga Jar hold (percent of what the four hold alone).").defineInRange("cryoJarGigaBonus", 10, 0, 1000);
        CRYO_JAR_SUPER_BONUS = b.comment("Extra Source nine jars joined into an Antigravity Reactor hold (percent of what the nine hold alone).").defineInRange("cryoJarSuperBonus", 20, 0, 1000);
        // Percent values; the discount is capped at 100 while the reactor's channel bonus may go
        // up to 1000.
        GIGA_SOURCE_DISCOUNT = b.comment("Source consumption discount (percent) across a network with at least one Giga Jar (applies once per network, non-stacking).").defineInRange("gigaSourceDiscount", 7, 0, 100);
        REACTOR_CHANNEL_BONUS = b.comment("Extra channel capacity (percent) across a network with at least one Antigravity Reactor (applies once per network, non-stacking).").defineInRange("reactorChannelBonus", 25, 0, 1000);
        // At defaults the tower distils 20 mB per second and makes 20 × 1.5 = 30 Source per
        // second; each Co-Processor adds 20 mB, so two of them give 60 mB and 90 Source.
        DISTILL_RATE = b.comment("Blood (mB) a Cryo-Distillation Tower distils every second.").defineInRange("distillRate", 20, 1, 100000);
        DISTILL_COPROCESSOR_BONUS = b.comment("Extra blood (mB a second) each Compressed Co-Processor in the tower distils.").defineInRange("distillCoprocessorBonus", 20, 0, 100000);
        // The long description is split across two strings, so it appears in the file as two
        // comment lines.
        DISTILL_SOURCE_PER_MB = b.comment(
            "Source the tower makes from 1 mB of blood (Essentia Vitae, or any fluid in the tag",
            "golem_logix:cryo_distillable)."
        )
            .defineInRange("distillSourcePerMb", 1.5D, 0.001D, 1000D);
        b.pop();
        b.push("mixer");
        // Snow mode costs a quarter of ice mode in water and Cryo-Source (250 versus 1000, 25
        // versus 100). At 20 ticks it makes one snow block per second; per the description, two
        // Co-Processors triple that speed.
        MIXER_SNOW_WATER = b.comment("Cryo-Mixer, snow mode (fast): water (mB) for one snow block.").defineInRange("snowWater", 250, 1, 64000);
        MIXER_SNOW_CRYO = b.comment("Cryo-Mixer, snow mode: Liquid Cryo-Source (mB) for one snow block.").defineInRange("snowCryo", 25, 0, 64000);
        MIXER_SNOW_TICKS = b.comment(
            "Cryo-Mixer, snow mode: ticks for one snow block without Compressed Co-Processors",
            "(each co-processor adds the base speed once more)."
        )
            .defineInRange("snowTicks", 20, 1, 72000);
        // Ice mode defaults to 100 ticks, five times the snow mode's 20, for four times the
        // materials.
        MIXER_ICE_WATER = b.comment("Cryo-Mixer, ice mode (slow): water (mB) for one block of ice.").defineInRange("iceWater", 1000, 1, 64000);
        MIXER_ICE_CRYO = b.comment("Cryo-Mixer, ice mode: Liquid Cryo-Source (mB) for one block of ice.").defineInRange("iceCryo", 100, 0, 64000);
        MIXER_ICE_TICKS = b.comment("Cryo-Mixer, ice mode: ticks for one block of ice without Compressed Co-Processors.")
            .defineInRange("iceTicks", 100, 1, 72000);
        b.pop();
        b.push("pump");
        // At the default 20 Source per second and 10 mB of water per Source, a pump running at
        // full rate uses 200 mB of water per second.
        CRYO_PUMP_RATE = b
            .comment("Maximum Source per second produced by the standalone Cryo-Pump (activation controlled by [source_providers].cryoPump).")
            .defineInRange("cryoPumpRate", 20, 1, 10000);
        CRYO_PUMP_WATER_PER_SOURCE = b.comment("Water (mB) consumed by the Cryo-Pump per 1 Source produced.")
            .defineInRange("cryoPumpWaterPerSource", 10, 1, 1000);
        b.pop();
        b.push("sound");
        // The 16-execution threshold appears only in the description text; no value here sets it.
        TYPEWRITER_DING = b.comment("Play a typewriter-carriage bell ding when a Cryo Calculator completes a job of >= 16 executions or an order placed by a player.")
            .define("typewriterDing", true);
        MONITOR_BLOCKED_TICK = b.comment("Recipe Monitor plays a soft tick while a crafting job is blocked.")
            .define("monitorBlockedTick", true);
        b.pop();
        b.push("thaumaturge");
        // At the defaults, 6 Vis per second × 2.5 Source per Vis gives 15 Cryo-Source per second;
        // the drain minimum is 0.05, so it never stops outright by config.
        VIS_CONDENSER_DRAIN_PER_SEC = b
            .comment("Vis drained per second from the chunk aura by the Vis Condenser (exceeds 4-neighbor Aura diffusion so chunks genuinely deplete).")
            .defineInRange("visCondenserDrainPerSec", 6.0, 0.05, 100.0);
        VIS_CONDENSER_SOURCE_PER_VIS = b
            .comment("Cryo-Source generated by the Vis Condenser per 1 Vis drained.")
            .defineInRange("visCondenserSourcePerVis", 2.5, 0.1, 1000.0);
        // Two separate margins are offered, one as a percent of chunk base Vis (0 to 50) and one
        // as an exact Vis amount (0 to 200), both defaulting to 5.
        VIS_CONDENSER_HYSTERESIS_PERCENT = b
            .comment("Extra percent of chunk base Vis required above the percent floor before the Vis Condenser resumes.")
            .defineInRange("visCondenserHysteresisPercent", 5, 0, 50);
        VIS_CONDENSER_HYSTERESIS_EXACT = b
            .comment("Extra Vis required above the exact Vis floor before the Vis Condenser resumes.")
            .defineInRange("visCondenserHysteresisExact", 5, 0, 200);
        // Per the descriptions, below 10 percent of base Vis each drained Vis releases 0.05 Flux,
        // so the default 6 Vis per second would release 0.3 Flux per second.
        VIS_CONDENSER_LOW_VIS_PERCENT = b
            .comment("Percent of chunk base Vis below which draining Vis with the Vis Condenser emits Flux.")
            .defineInRange("visCondenserLowVisPercent", 10, 0, 50);
        VIS_CONDENSER_LOW_VIS_FLUX = b
            .comment("Flux released per 1 Vis drained when the Vis Condenser operates below the low-Vis threshold.")
            .defineInRange("visCondenserLowVisFlux", 0.05, 0.0, 5.0);
        // Defaults are namespaced ids in namespace:path form; the primary goes on the left nozzle
        // and the coolant on the right.
        CAULDRON_PRIMARY_ASPECT = b
            .comment("Aspect ID consumed on the left nozzle of the Essentia Cryo-Cauldron.")
            .define("cauldronPrimaryAspect", "thaumaturge:auram");
        CAULDRON_COOLANT_ASPECT = b
            .comment("Aspect ID consumed on the right nozzle of the Essentia Cryo-Cauldron.")
            .define("cauldronCoolantAspect", "thaumaturge:gelum");
        // Per reaction the defaults consume 1 primary and 2 coolant units, each configurable from
        // 1 to 64.
        CAULDRON_PRIMARY_COST = b
            .comment("Units of primary aspect (Auram) consumed per Essentia Cryo-Cauldron reaction.")
            .defineInRange("cauldronPrimaryCost", 1, 1, 64);
        CAULDRON_COOLANT_COST = b
            .comment("Units of coolant aspect (Gelum) consumed per Essentia Cryo-Cauldron reaction.")
            .defineInRange("cauldronCoolantCost", 2, 1, 64);
        CAULDRON_SOURCE_PER_REACTION = b
            .comment("Cryo-Source produced per Essentia Cryo-Cauldron reaction.")
            .defineInRange("cauldronSourcePerReaction", 160, 1, 10000);
        // At the default 0.25 reactions per second × 160 Source, a cauldron makes 40 Source per
        // second; each Co-Processor adds 0.125 reactions, so two make 0.5 and 80 Source.
        CAULDRON_BASE_SPEED = b
            .comment("Base Essentia Cryo-Cauldron reactions per second without Compressed Co-Processors.")
            .defineInRange("cauldronBaseSpeed", 0.25, 0.05, 50.0);
        CAULDRON_COPROCESSOR_BONUS = b
            .comment("Extra reactions per second per Compressed Co-Processor in the Essentia Cryo-Cauldron.")
            .defineInRange("cauldronCoprocessorBonus", 0.125, 0.0, 50.0);
        // The descriptions chain the ice tiers: Blue Ice becomes Packed Ice after 9000, Packed Ice
        // becomes Ice after 3000, and Ice melts after 1000, so one Blue Ice block cools 13000
        // Source in total.
        CAULDRON_ICE_CHARGE = b
            .comment("Source cooled by one normal Ice block under the Essentia Cryo-Cauldron before melting to Water.")
            .defineInRange("cauldronIceCharge", 1000, 10, 1000000);
        CAULDRON_PACKED_ICE_CHARGE = b
            .comment("Source cooled by one Packed Ice block under the Essentia Cryo-Cauldron before degrading to Ice.")
            .defineInRange("cauldronPackedIceCharge", 3000, 10, 1000000);
        CAULDRON_BLUE_ICE_CHARGE = b
            .comment("Source cooled by one Blue Ice block under the Essentia Cryo-Cauldron before degrading to Packed Ice.")
            .defineInRange("cauldronBlueIceCharge", 9000, 10, 1000000);
        // Grace may be 0 for immediate boiling, but the interval has a minimum of 5 ticks, so Flux
        // events are never closer together than that.
        CAULDRON_BOIL_GRACE_TICKS = b
            .comment("Grace ticks before uncooled or Gelum-starved Auram starts boiling off into Flux.")
            .defineInRange("cauldronBoilGraceTicks", 40, 0, 1200);
        CAULDRON_BOIL_INTERVAL_TICKS = b
            .comment("Ticks between Flux boil-off events once the grace period expires.")
            .defineInRange("cauldronBoilIntervalTicks", 40, 5, 1200);
        CAULDRON_BOIL_FLUX = b
            .comment("Flux released into the chunk aura per Essentia Cryo-Cauldron boil-off tick.")
            .defineInRange("cauldronBoilFlux", 0.5, 0.0, 20.0);
        b.pop();
        b.push("occultism");
        // A full default Foliot charge of 150 durability at 100 Source each would yield 15000
        // Source; the Marid's 5000 would yield 500000.
        PROMETHEUS_SOURCE_PER_DURABILITY = b.comment("Cryo-Source generated per 1 spirit book durability consumed by the Prometheus Engine.")
            .defineInRange("prometheusSourcePerDurability", 100, 1, 100000);
        FOLIOT_SOURCE_PER_SEC = b.comment("Base Cryo-Source per second generated by a Foliot spirit in the Prometheus Engine.")
            .defineInRange("foliotSourcePerSec", 20, 1, 100000);
        FOLIOT_MAX_DURABILITY = b.comment("Maximum durability (spirit charge) of a Foliot-tier Prometheus Engine.")
            .defineInRange("foliotMaxDurability", 150, 1, 1000000);
        DJINNI_SOURCE_PER_SEC = b.comment("Base Cryo-Source per second generated by a Djinni spirit in the Prometheus Engine.")
            .defineInRange("djinniSourcePerSec", 50, 1, 100000);
        DJINNI_MAX_DURABILITY = b.comment("Maximum durability (spirit charge) of a Djinni-tier Prometheus Engine.")
            .defineInRange("djinniMaxDurability", 500, 1, 1000000);
        AFRIT_SOURCE_PER_SEC = b.comment("Base Cryo-Source per second generated by an Afrit spirit in the Prometheus Engine.")
            .defineInRange("afritSourcePerSec", 120, 1, 100000);
        AFRIT_MAX_DURABILITY = b.comment("Maximum durability (spirit charge) of an Afrit-tier Prometheus Engine.")
            .defineInRange("afritMaxDurability", 1500, 1, 1000000);
        MARID_SOURCE_PER_SEC = b.comment("Base Cryo-Source per second generated by a Marid spirit in the Prometheus Engine.")
            .defineInRange("maridSourcePerSec", 250, 1, 100000);
        MARID_MAX_DURABILITY = b.comment("Maximum durability (spirit charge) of a Marid-tier Prometheus Engine.")
            .defineInRange("maridMaxDurability", 5000, 1, 1000000);
        // Following the formula in its description, factor = 1 + count × bonus, so two
        // Co-Processors at the default 1.0 give a factor of 3.
        PROMETHEUS_COPROCESSOR_MULTIPLIER = b.comment("Extra base rate and durability-drain multiplier added per Compressed Co-Processor in the Prometheus Engine (factor = 1 + count * bonus).")
            .defineInRange("prometheusCoprocessorMultiplier", 1.0, 0.0, 10.0);
        // These keys are still defined in the occultism section, which is popped only afterward.
        OUIJA_BASE_TICKS = b
            .comment("Base ticks required per Spirit Fire craft in the Spirit-Fire Ouija Crucible.")
            .defineInRange("ouijaBaseTicks", 100, 1, 72000);
        OUIJA_SOURCE_PER_CRAFT = b
            .comment("Cryo-Source consumed per Spirit Fire craft in the Spirit-Fire Ouija Crucible.")
            .defineInRange("ouijaSourcePerCraft", 200, 0, 100000);
        // At the defaults, one catalyst charges 16 crafts, which together consume 16 × 200 = 3200
        // Cryo-Source.
        OUIJA_RECIPES_PER_CATALYST = b
            .comment("Spirit Fire crafts charged into the fire bar per 1 Demon's Dream Fruit.")
            .defineInRange("ouijaRecipesPerCatalyst", 16, 1, 1024);
        b.pop();
        // Must come after the final pop, so the builder's section stack is empty when the spec is
        // produced.
        SPEC = b.build();
    }

    /**
     * Private and empty, so no instance can be created; all access goes through the static
     * handles.
     */
    private GolemConfig() {
    }
}
