package com.dradavio.init;

import com.dradavio.data.PatternData;
import com.dradavio.items.TelegraphLinkCardItem;
import com.mojang.serialization.Codec;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Mod-wide data components, all persistent and network-synchronized.
 */
public class ModDataComponents {
    /**
     * Every component below is declared persistent and network-synchronized, so each one is saved
     * with the item and sent to clients.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "golem_logix");

    /**
     * Persistent UUID identifying a disk item.
     */
    public static final Supplier<DataComponentType<UUID>> DISK_ID = COMPONENTS.registerComponentType(
            "disk_id",
            builder -> builder
                    .persistent(UUIDUtil.CODEC)
                    .networkSynchronized(UUIDUtil.STREAM_CODEC)
    );

    /**
     * Stored-amount value carried by disk-shaped items.
     */
    public static final Supplier<DataComponentType<Integer>> STORED = COMPONENTS.registerComponentType(
            "stored",
            builder -> builder
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
    );

    /**
     * The {@link PatternData} payload bound to a Pattern Copper Punch Card.
     */
    public static final Supplier<DataComponentType<PatternData>> PATTERN = COMPONENTS.registerComponentType(
            "pattern",
            builder -> builder
                    .persistent(PatternData.CODEC)
                    .networkSynchronized(PatternData.STREAM_CODEC)
    );

    /**
     * The bound {@link GlobalPos} of the Atlas Core an item is paired with.
     */
    public static final Supplier<DataComponentType<GlobalPos>> BOUND_CORE = COMPONENTS.registerComponentType(
            "bound_core",
            builder -> builder
                    .persistent(GlobalPos.CODEC)
                    .networkSynchronized(GlobalPos.STREAM_CODEC)
    );

    /**
     * The {@link UUID} of the Atlas Core an item has been bound to.
     */
    public static final Supplier<DataComponentType<UUID>> BOUND_CORE_ID = COMPONENTS.registerComponentType(
            "bound_core_id",
            builder -> builder
                    .persistent(UUIDUtil.CODEC)
                    .networkSynchronized(UUIDUtil.STREAM_CODEC)
    );

    /**
     * Wireless-range tier of an item, in the range 0 to 2.
     */
    public static final Supplier<DataComponentType<Integer>> WIRELESS_TIER = COMPONENTS.registerComponentType(
            "wireless_tier",
            builder -> builder
                    .persistent(Codec.intRange(0, 2))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
    );

    /**
     * Source charge carried by an item.
     */
    public static final Supplier<DataComponentType<Integer>> SOURCE_CHARGE = COMPONENTS.registerComponentType(
            "source_charge",
            builder -> builder
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
    );

    /**
     * A "ghost" fluid carried by an item.
     */
    public static final Supplier<DataComponentType<SimpleFluidContent>> GHOST_FLUID
            = COMPONENTS.registerComponentType(
                    "ghost_fluid",
                    builder -> builder
                            .persistent(SimpleFluidContent.CODEC)
                            .networkSynchronized(SimpleFluidContent.STREAM_CODEC)
            );

    /**
     * The item tag a Fuzzy Card matches through. Synced over the network by its tag id.
     */
    public static final Supplier<DataComponentType<TagKey<Item>>> FUZZY_TAG
            = COMPONENTS.registerComponentType(
                    "fuzzy_tag",
                    builder -> builder
                            .persistent(TagKey.codec(Registries.ITEM))
                            .networkSynchronized(Identifier.STREAM_CODEC.map(
                                    id -> TagKey.create(Registries.ITEM, id),
                                    TagKey::location))
            );

    /**
     * The link a {@link TelegraphLinkCardItem} carries.
     */
    public static final Supplier<DataComponentType<TelegraphLinkCardItem.Link>> TELEGRAPH_LINK
            = COMPONENTS.registerComponentType(
                    "telegraph_link",
                    builder -> builder
                            .persistent(TelegraphLinkCardItem.Link.CODEC)
                            .networkSynchronized(TelegraphLinkCardItem.Link.STREAM_CODEC)
            );

    /**
     * Keep-amount carried by an item; always at least 1.
     */
    public static final Supplier<DataComponentType<Integer>> KEEP_AMOUNT
            = COMPONENTS.registerComponentType(
                    "keep_amount",
                    builder -> builder
                            .persistent(Codec.intRange(1, Integer.MAX_VALUE))
                            .networkSynchronized(ByteBufCodecs.VAR_INT)
            );

    /**
     * The fluid a Copper Fluid Tank carries while it's an inventory item.
     */
    public static final Supplier<DataComponentType<SimpleFluidContent>> TANK_FLUID
            = COMPONENTS.registerComponentType(
                    "tank_fluid",
                    builder -> builder
                            .persistent(SimpleFluidContent.CODEC)
                            .networkSynchronized(SimpleFluidContent.STREAM_CODEC)
            );

    /**
     * Capacity a tank item carries; always at least 1.
     */
    public static final Supplier<DataComponentType<Integer>> TANK_CAPACITY
            = COMPONENTS.registerComponentType(
                    "tank_capacity",
                    builder -> builder
                            .persistent(Codec.intRange(1, Integer.MAX_VALUE))
                            .networkSynchronized(ByteBufCodecs.VAR_INT)
            );

    /**
     * Bucket-mode flag of a tank item.
     */
    public static final Supplier<DataComponentType<Boolean>> BUCKET_MODE
            = COMPONENTS.registerComponentType(
                    "bucket_mode",
                    builder -> builder
                            .persistent(Codec.BOOL)
                            .networkSynchronized(ByteBufCodecs.BOOL)
            );

    /**
     * Resonator link flag of an item.
     */
    public static final Supplier<DataComponentType<Boolean>> RESONATOR_LINK
            = COMPONENTS.registerComponentType(
                    "resonator_link",
                    builder -> builder
                            .persistent(Codec.BOOL)
                            .networkSynchronized(ByteBufCodecs.BOOL)
            );

    // ─── Identity Punch Card bindings ───

    /**
     * The player UUID a punch card is bound to.
     */
    public static final Supplier<DataComponentType<UUID>> IDENTITY_OWNER_ID
            = COMPONENTS.registerComponentType(
                    "identity_owner_id",
                    builder -> builder
                            .persistent(UUIDUtil.CODEC)
                            .networkSynchronized(UUIDUtil.STREAM_CODEC)
            );

    /**
     * The bound owner's display name.
     */
    public static final Supplier<DataComponentType<String>> IDENTITY_OWNER_NAME
            = COMPONENTS.registerComponentType(
                    "identity_owner_name",
                    builder -> builder
                            .persistent(Codec.STRING)
                            .networkSynchronized(ByteBufCodecs.STRING_UTF8)
            );

    /**
     * The bound permission bitmask.
     */
    public static final Supplier<DataComponentType<Integer>> IDENTITY_PERMISSIONS
            = COMPONENTS.registerComponentType(
                    "identity_permissions",
                    builder -> builder
                            .persistent(Codec.INT)
                            .networkSynchronized(ByteBufCodecs.VAR_INT)
            );
}
