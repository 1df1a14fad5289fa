// Stand-in for net.minecraft.client.gui.GuiGraphicsExtractor (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
