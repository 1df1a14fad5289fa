// Stand-in for net.minecraft.client.gui.components.toasts.Toast (a pop-up in the screen corner): only what the mod calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    enum Visibility { SHOW, HIDE }

    Visibility getWantedVisibility();

    /** Called each frame with how long (ms) the toast has been shown. */
    void update(ToastManager toasts, long time);

    void extractRenderState(GuiGraphicsExtractor g, Font font, long time);

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }
}
