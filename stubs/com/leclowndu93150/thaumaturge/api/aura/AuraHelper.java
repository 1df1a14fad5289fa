// Stand-in for com.leclowndu93150.thaumaturge.api.aura.AuraHelper (the aura of a chunk: Vis, its base, and flux): only what
// the mod calls. Plain state per level and ChunkPos; a chunk first read starts at Vis = base = DEFAULT_BASE, flux 0.
package com.leclowndu93150.thaumaturge.api.aura;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class AuraHelper {
    public static int DEFAULT_BASE = 500;

    private static final class Chunk {
        float vis;
        int base;
        float flux;
    }

    private static final Map<Level, Map<ChunkPos, Chunk>> AURA = new WeakHashMap<>();

    private AuraHelper() {
    }

    private static synchronized Chunk chunk(Level level, BlockPos pos) {
        return AURA.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(new ChunkPos(pos), c -> {
            Chunk ch = new Chunk();
            ch.base = DEFAULT_BASE;
            ch.vis = DEFAULT_BASE;
            return ch;
        });
    }

    public static synchronized float getVis(Level level, BlockPos pos) {
        return chunk(level, pos).vis;
    }

    public static synchronized int getAuraBase(Level level, BlockPos pos) {
        return chunk(level, pos).base;
    }

    public static synchronized float getFlux(Level level, BlockPos pos) {
        return chunk(level, pos).flux;
    }

    /** Takes up to amount of the chunk's Vis; returns what was (or would be) taken. */
    public static synchronized float drainVis(Level level, BlockPos pos, float amount, boolean simulate) {
        Chunk c = chunk(level, pos);
        float taken = Math.max(0f, Math.min(amount, c.vis));
        if (!simulate) c.vis -= taken;
        return taken;
    }

    public static synchronized void polluteAura(Level level, BlockPos pos, float flux, boolean showEffect) {
        chunk(level, pos).flux += flux;
    }

    /** Host side: sets a chunk's aura. */
    public static synchronized void setAura(Level level, BlockPos pos, float vis, int base, float flux) {
        Chunk c = chunk(level, pos);
        c.vis = vis;
        c.base = base;
        c.flux = flux;
    }
}
