// Stand-in for net.minecraft.advancements.CriterionProgress (whether one criterion is done for a player): only what the mod calls.
package net.minecraft.advancements;

public final class CriterionProgress {
    /**
     * Only a flag; Minecraft's grant also records the time it was obtained.
     */
    private boolean done;

    public boolean isDone() {
        return done;
    }

    public void grant() {
        done = true;
    }

    public void revoke() {
        done = false;
    }
}
