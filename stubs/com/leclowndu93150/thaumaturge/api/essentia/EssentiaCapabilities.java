// Stand-in for com.leclowndu93150.thaumaturge.api.essentia.EssentiaCapabilities (Thaumaturge's essentia capabilities): only what the mod calls.
package com.leclowndu93150.thaumaturge.api.essentia;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.ItemCapability;

public final class EssentiaCapabilities {
    public static final BlockCapability<IEssentiaTransport, @Nullable Direction> TRANSPORT =
            BlockCapability.createSided(Identifier.fromNamespaceAndPath("thaumaturge", "essentia_transport"), IEssentiaTransport.class);
    public static final BlockCapability<IEssentiaStorage, @Nullable Direction> STORAGE =
            BlockCapability.createSided(Identifier.fromNamespaceAndPath("thaumaturge", "essentia_storage"), IEssentiaStorage.class);
    public static final ItemCapability<IEssentiaItemStorage, Void> ITEM_STORAGE =
            ItemCapability.create(Identifier.fromNamespaceAndPath("thaumaturge", "essentia_item_storage"), IEssentiaItemStorage.class, Void.class);

    private EssentiaCapabilities() {
    }
}
