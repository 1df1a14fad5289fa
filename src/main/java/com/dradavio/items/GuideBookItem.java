package com.dradavio.items;

import com.dradavio.client.ClientHooks;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** The Golem Logix guide book: using it opens the book screen. */
public class GuideBookItem extends Item {

    public GuideBookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The screen exists only on the client; the server just reports success.
        if (level.isClientSide()) ClientHooks.openGuideBook();
        // SUCCESS is returned on both sides whatever happens, so the use never falls through to
        // further handling.
        return InteractionResult.SUCCESS;
    }
}
