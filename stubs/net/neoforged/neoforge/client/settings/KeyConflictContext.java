// Stand-in for net.neoforged.neoforge.client.settings.KeyConflictContext (in game or in a GUI): only what the mod calls.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    GUI {
        @Override
        public boolean isActive() { return Minecraft.getInstance().screen != null; }
    },
    IN_GAME {
        @Override
        public boolean isActive() { return Minecraft.getInstance().screen == null; }
    }
}
