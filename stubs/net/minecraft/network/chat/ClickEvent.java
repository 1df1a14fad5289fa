// Stand-in for net.minecraft.network.chat.ClickEvent (what clicking a text span does): only what the mod calls.
package net.minecraft.network.chat;

import java.net.URI;

public sealed interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }

    record RunCommand(String command) implements ClickEvent {
    }
}
