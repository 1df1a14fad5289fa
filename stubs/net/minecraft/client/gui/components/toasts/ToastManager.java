// Stand-in for net.minecraft.client.gui.components.toasts.ToastManager (shows toasts until they ask to hide): only what the mod calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    private record Shown(Toast toast, long since) {
    }

    private final List<Shown> shown = new ArrayList<>();

    public void addToast(Toast toast) {
        // Every toast shows at once; Minecraft queues those that don't fit on screen.
        shown.add(new Shown(toast, System.currentTimeMillis()));
    }

    /** The toasts still showing. */
    public List<Toast> toasts() {
        List<Toast> out = new ArrayList<>();
        for (Shown s : shown) out.add(s.toast());
        return out;
    }

    /** One frame: each toast updates with its age, draws, and is dropped once it wants to hide. */
    public void extractRenderState(GuiGraphicsExtractor g, Font font) {
        long now = System.currentTimeMillis();
        for (Shown s : List.copyOf(shown)) {
            long age = now - s.since();
            s.toast().update(this, age);
            if (s.toast().getWantedVisibility() == Toast.Visibility.HIDE) {
                shown.remove(s);
                continue;
            }
            s.toast().extractRenderState(g, font, age);
        }
    }
}
