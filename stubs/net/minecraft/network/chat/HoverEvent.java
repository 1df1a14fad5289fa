// Stand-in for net.minecraft.network.chat.HoverEvent (what hovering a text span shows): only what the mod calls.
package net.minecraft.network.chat;

public sealed interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
