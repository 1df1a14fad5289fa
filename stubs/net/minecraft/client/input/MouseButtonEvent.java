// Stand-in for net.minecraft.client.input.MouseButtonEvent (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.input;

public class MouseButtonEvent {
}
