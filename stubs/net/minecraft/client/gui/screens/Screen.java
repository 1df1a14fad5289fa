// Stand-in for net.minecraft.client.gui.screens.Screen (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.gui.screens;

public class Screen {
}
