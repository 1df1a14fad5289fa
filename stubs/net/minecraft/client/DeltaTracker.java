// Stand-in for net.minecraft.client.DeltaTracker (how far the current frame is between two ticks): only what the mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new Fixed(1F);

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** A tracker that always answers the same partial tick. */
    record Fixed(float partialTick) implements DeltaTracker {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }
    }
}
