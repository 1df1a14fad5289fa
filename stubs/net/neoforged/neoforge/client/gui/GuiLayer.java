// Stand-in for net.neoforged.neoforge.client.gui.GuiLayer (one layer of the in-game HUD): only what the mod registers.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface GuiLayer {
    void render(GuiGraphicsExtractor g, DeltaTracker delta);
}
