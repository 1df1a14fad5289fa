package com.dradavio.client;

import com.dradavio.items.ForgeHammerItem;
import com.dradavio.network.AnvilStrikePayload;

import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Client half of the hammer strike: left-clicking an anvil with the hammer
 * swings the hand and asks the server to strike it with an AnvilStrikePayload.
 */
@EventBusSubscriber(modid = "golem_logix", value = Dist.CLIENT)
public final class HammerClientEvents {
    /**
     * Starts far in the past so the very first strike is never debounced.
     */
    private static long lastStrike = -1_000L;

    private HammerClientEvents() {}

    /** Clears the strike debounce. */
    static void reset() {
        lastStrike = -1_000L;
    }

    @SubscribeEvent
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!event.getLevel().isClientSide()) return;
        if (!(event.getEntity().getMainHandItem().getItem() instanceof ForgeHammerItem)) return;
        if (!ForgeHammerItem.isAnvil(event.getLevel().getBlockState(event.getPos()))) return;
        // Cancelling on the client stops the block-breaking start as well, so holding the hammer
        // on an anvil never chips at it.
        event.setCanceled(true); // don't also mine the anvil
        long now = event.getLevel().getGameTime();
        // The first check keeps a game time that went backwards (a new world, or a time reset)
        // from locking strikes out, since a negative difference would always pass the 6-tick test.
        if (now >= lastStrike && now - lastStrike < 6) return; // debounce strikes within 6 ticks
        lastStrike = now;
        event.getEntity().swing(InteractionHand.MAIN_HAND);
        ClientPacketDistributor.sendToServer(new AnvilStrikePayload(event.getPos()));
    }
}
