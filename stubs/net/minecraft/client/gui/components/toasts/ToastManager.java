// Stand-in for net.minecraft.client.gui.components.toasts.ToastManager (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
}
