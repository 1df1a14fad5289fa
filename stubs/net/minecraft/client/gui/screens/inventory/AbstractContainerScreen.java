// Stand-in for net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen {
}
