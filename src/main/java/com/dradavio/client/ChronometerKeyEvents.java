package com.dradavio.client;

import com.dradavio.client.ghost.GolemKeys;
import com.dradavio.network.OpenChronometerPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Drains the open-chronometer key presses each client tick; asks the server to open the chronometer while no screen is open. */
@EventBusSubscriber(modid = "golem_logix", value = Dist.CLIENT)
public final class ChronometerKeyEvents {

    private ChronometerKeyEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Each press is drained in the loop so queued clicks do not carry into later ticks. While
        // a screen is open or no player exists, presses are discarded rather than deferred.
        while (GolemKeys.OPEN_CHRONOMETER.consumeClick()) {
            if (mc.player != null && mc.screen == null) {
                ClientPacketDistributor.sendToServer(new OpenChronometerPayload());
            }
        }
    }
}
