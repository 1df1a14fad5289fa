package com.dradavio.client;

import com.dradavio.client.book.BookScreen;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Client-side commands. {@code /dradavio_book <entry>} opens the book screen at the given entry.
 */
@EventBusSubscriber(modid = "golem_logix", value = Dist.CLIENT)
public final class GolemClientCommands {
    private GolemClientCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("dradavio_book")
                .then(Commands.argument("entry", StringArgumentType.word())
                        .executes(ctx -> {
                            String entry = StringArgumentType.getString(ctx, "entry");
                            Minecraft mc = Minecraft.getInstance();
                            // open the screen on the client thread once the command has finished
                            mc.schedule(() -> mc.setScreen(BookScreen.openAt(entry)));
                            // Return 1 to report success to Brigadier.
                            return 1;
                        })));
    }

}
