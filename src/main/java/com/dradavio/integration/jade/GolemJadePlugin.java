/*
 * Hooks the mod's hover-tooltip providers into Jade. Jade finds the class through @WailaPlugin and
 * calls register on the common side, where each Server data provider is bound to the block class
 * whose entity it reads. On the client it calls registerClient, where the matching display
 * components are bound. A provider with a Server half needs entries in both methods, or its
 * tooltip finds no data. Providers with no server registration here, such as MainframeProvider,
 * must build their lines from state the client already holds.
 */
package com.dradavio.integration.jade;

import com.dradavio.blocks.AtlasCoreBlock;
import com.dradavio.blocks.CardCatalogBlock;
import com.dradavio.blocks.CatalogPartBlock;
import com.dradavio.blocks.ChannelCounterBlock;
import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.CryoMainframeBlock;
import com.dradavio.blocks.CryoPumpBlock;
import com.dradavio.blocks.DistillationTowerBlock;
import com.dradavio.blocks.EssentiaCauldronBlock;
import com.dradavio.blocks.MainframePartBlock;
import com.dradavio.blocks.ManaSaturatorBlock;
import com.dradavio.blocks.OuijaBoardBlock;
import com.dradavio.blocks.PrometheusCageBlock;
import com.dradavio.blocks.SaturatorPartBlock;
import com.dradavio.blocks.VisCondenserBlock;

import net.minecraft.world.level.block.Block;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Jade integration: registers the server data providers (common) and the tooltip components
 * (client) for the mod's blocks.
 */
@WailaPlugin
public class GolemJadePlugin implements IWailaPlugin {

    @Override
    public void register(IWailaCommonRegistration registration) {
        // Bound to Block.class, so it is called for whatever block the player looks at, not only
        // the mod's own blocks.
        registration.registerBlockDataProvider(ChannelProvider.Server.INSTANCE, Block.class);
        registration.registerBlockDataProvider(CryoJarProvider.Server.INSTANCE,
                CryoJarBlock.class);
        // Each Server half here uses the same block class as its client component below; if the
        // two classes differ, the tooltip gets no server data to read.
        registration.registerBlockDataProvider(DistillationTowerProvider.Server.INSTANCE,
                DistillationTowerBlock.class);
        registration.registerBlockDataProvider(VisCondenserProvider.Server.INSTANCE,
                VisCondenserBlock.class);
        registration.registerBlockDataProvider(EssentiaCauldronProvider.Server.INSTANCE,
                EssentiaCauldronBlock.class);
        registration.registerBlockDataProvider(CryoPumpProvider.Server.INSTANCE,
                CryoPumpBlock.class);
        registration.registerBlockDataProvider(PrometheusCageProvider.Server.INSTANCE,
                PrometheusCageBlock.class);
        registration.registerBlockDataProvider(OuijaBoardProvider.Server.INSTANCE,
                OuijaBoardBlock.class);
        registration.registerBlockDataProvider(ChannelCounterProvider.Server.INSTANCE,
                ChannelCounterBlock.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // CoreProvider has no server registration above, so it can only draw on what the client
        // already has.
        registration.registerBlockComponent(CoreProvider.INSTANCE, AtlasCoreBlock.class);
        registration.registerBlockComponent(CryoJarProvider.INSTANCE, CryoJarBlock.class);
        registration.registerBlockComponent(DistillationTowerProvider.INSTANCE,
                DistillationTowerBlock.class);
        registration.registerBlockComponent(VisCondenserProvider.INSTANCE,
                VisCondenserBlock.class);
        registration.registerBlockComponent(EssentiaCauldronProvider.INSTANCE,
                EssentiaCauldronBlock.class);
        registration.registerBlockComponent(CryoPumpProvider.INSTANCE, CryoPumpBlock.class);
        registration.registerBlockComponent(PrometheusCageProvider.INSTANCE, PrometheusCageBlock.class);
        registration.registerBlockComponent(OuijaBoardProvider.INSTANCE, OuijaBoardBlock.class);
        registration.registerBlockComponent(ChannelCounterProvider.INSTANCE,
                ChannelCounterBlock.class);
        // Mana Saturator and its parts share one provider.
        registration.registerBlockComponent(SaturatorProvider.INSTANCE, ManaSaturatorBlock.class);
        // Part blocks are registered as well so that hovering any piece of the multi-block shows a
        // tooltip. MainframeProvider, for instance, maps a part to its controller position itself.
        registration.registerBlockComponent(SaturatorProvider.INSTANCE, SaturatorPartBlock.class);
        // Cryo-Mainframe and its parts share one provider.
        registration.registerBlockComponent(MainframeProvider.INSTANCE, CryoMainframeBlock.class);
        registration.registerBlockComponent(MainframeProvider.INSTANCE, MainframePartBlock.class);
        // Card Catalog and its parts share one provider.
        registration.registerBlockComponent(CatalogProvider.INSTANCE, CardCatalogBlock.class);
        registration.registerBlockComponent(CatalogProvider.INSTANCE, CatalogPartBlock.class);
        // Block-agnostic channel provider, registered for every block.
        registration.registerBlockComponent(ChannelProvider.INSTANCE, Block.class);
    }
}
