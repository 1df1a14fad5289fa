// Stand-in for net.minecraft.world.item.crafting.display.SlotDisplayContext (the context a slot display resolves in): only what the mod calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class SlotDisplayContext {
    @Nullable private final Level level;

    private SlotDisplayContext(@Nullable Level level) {
        this.level = level;
    }

    public static SlotDisplayContext fromLevel(@Nullable Level level) {
        return new SlotDisplayContext(level);
    }

    @Nullable
    public Level level() {
        return level;
    }
}
