// Stand-in for net.neoforged.neoforge.client.settings.KeyModifier (a modifier key a binding needs held): only what the mod calls.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyModifier {
    CONTROL, SHIFT, ALT, NONE;

    /** Held now (NONE: always), and the binding's context is live. */
    public boolean isActive(IKeyConflictContext context) {
        Minecraft mc = Minecraft.getInstance();
        boolean held = switch (this) {
            case CONTROL -> mc.hasControlDown();
            case SHIFT -> mc.hasShiftDown();
            case ALT -> mc.hasAltDown();
            case NONE -> true;
        };
        return held && (context == null || context.isActive());
    }
}
