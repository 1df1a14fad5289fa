/*
 * Gives a server player the guide book once, on login. The choice comes from StarterBookPolicy,
 * using the config switch, a flag kept in the "PlayerPersisted" compound of the player's
 * persistent data, and whether the player already carries the book.
 */
package com.dradavio.event;

import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "golem_logix")
public final class StarterBookEvents {

    private StarterBookEvents() { }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag persistentData = player.getPersistentData();
        // getCompoundOrEmpty returns a fresh compound when none is stored, so the write back below
        // is what actually saves the flag.
        CompoundTag persisted = persistentData.getCompoundOrEmpty("PlayerPersisted");
        boolean alreadyFlagged = persisted.getBooleanOr(StarterBookPolicy.GIVEN_GUIDE_BOOK_KEY, false);
        // Both the inventory and the offhand are checked for an existing book.
        boolean alreadyHasBook = player.getInventory().contains(
                s -> s.is(ModItems.GUIDE_BOOK.get()))
                || player.getOffhandItem().is(ModItems.GUIDE_BOOK.get());

        StarterBookPolicy.Decision decision = StarterBookPolicy.evaluate(
                GolemConfig.GIVE_GUIDE_BOOK_ON_FIRST_JOIN.get(),
                alreadyFlagged,
                alreadyHasBook
        );

        // The flag is set even when no book is given because one is already carried, so later
        // logins skip the grant.
        if (decision.markPersistedFlag()) {
            persisted.putBoolean(StarterBookPolicy.GIVEN_GUIDE_BOOK_KEY, true);
            persistentData.put("PlayerPersisted", persisted);
        }

        if (decision.grantBook()) {
            ItemStack book = new ItemStack(ModItems.GUIDE_BOOK.get());
            // If the inventory cannot take the book, it drops at the player with no pickup delay
            // and the player as its target.
            if (!player.getInventory().add(book)) {
                ItemEntity drop = new ItemEntity(player.level(),
                        player.getX(), player.getY() + 0.5, player.getZ(),
                        book, 0, 0, 0);
                drop.setNoPickUpDelay();
                drop.setTarget(player.getUUID());
                player.level().addFreshEntity(drop);
            }
        }
    }
}
