// Stand-in for net.minecraft.world.level.saveddata.SavedData (data saved with the world): only what the mod calls.
package net.minecraft.world.level.saveddata;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;

public abstract class SavedData {
    /** What a SavedDataType's factories are given. */
    public record Context(@Nullable ServerLevel level) {}

    private boolean dirty;

    public void setDirty() { setDirty(true); }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public boolean isDirty() { return dirty; }
}
