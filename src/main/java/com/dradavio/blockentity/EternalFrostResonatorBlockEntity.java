/*
 * Keeps snowflake particles going above the resonator and adds more effects when it sits next to a
 * golem network node. On the client, clientTick rescans the neighbours about once a second into
 * clientLinked, and that flag sets how often the swirl particles spawn. On the server, serverTick
 * broadcasts snowflakes every 40 ticks. It adds END_ROD particles only when linked() finds a
 * neighbouring node whose network has a core.
 */
package com.dradavio.blockentity;

import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class EternalFrostResonatorBlockEntity extends BlockEntity {
    public EternalFrostResonatorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ETERNAL_FROST_RESONATOR.get(), pos, state);
    }

    /**
     * Returns true on the first neighbour in BlockEntities.DIRECTIONS that is loaded, is a
     * GolemNode block and whose GolemNetwork reports hasCore. Unloaded neighbours count as
     * unlinked, and a null level gives false.
     */
    public boolean linked() {
        if (level == null) return false;
        for (Direction d : BlockEntities.DIRECTIONS) {
            BlockPos p = worldPosition.relative(d);
            if (level.isLoaded(p) && level.getBlockState(p).getBlock() instanceof GolemNode
                    && GolemNetwork.get(level, p).hasCore()) return true;
        }
        return false;
    }

    /**
     * A client-side cache written only by clientTick, which refreshes it once every 20 ticks per
     * resonator.
     */
    public boolean clientLinked = false;

    public static void clientTick(Level level, BlockPos pos, BlockState state, EternalFrostResonatorBlockEntity be) {
        long t = level.getGameTime();
        // ~1 Sek: einen billigen Skandurchlauf reichen für den visuellen Zustand.
        if ((t + pos.asLong()) % 20 == 0) {
            // Only the block type is checked, with no network lookup. So this flag can be true
            // next to a node whose network has no core, where linked() would say false.
            boolean linked = false;
            for (Direction d : BlockEntities.DIRECTIONS) {
                BlockPos p = pos.relative(d);
                if (level.getBlockState(p).getBlock() instanceof com.dradavio.system.GolemNode) { linked = true; break; }
            }
            be.clientLinked = linked;
        }
        RandomSource r = level.getRandom();
        // Linked means one swirl flake every 2 ticks, otherwise every 5. Here t has no position
        // offset, so all resonators emit on the same ticks.
        if (t % (be.clientLinked ? 2 : 5) == 0) {
            double a = r.nextDouble() * Math.PI * 2.0;
            // The flake starts on a ring of radius 0.12 to 0.32 around the block centre. Its
            // horizontal velocity (-sin a, cos a) * 0.02 is tangent to that ring, which gives the
            // circular drift.
            double rad = 0.12 + r.nextDouble() * 0.20;
            double x = pos.getX() + 0.5 + Math.cos(a) * rad;
            double z = pos.getZ() + 0.5 + Math.sin(a) * rad;
            // Schneeflocken starten über dem Block und treiben leicht im Kreis.
            level.addParticle(ParticleTypes.SNOWFLAKE, x, pos.getY() + 0.6 + r.nextDouble() * 0.3, z,
                    -Math.sin(a) * 0.02, 0.03 + r.nextDouble() * 0.02, Math.cos(a) * 0.02);
        }
        // Langsames Schneerieseln über dem Block
        if (t % 9 == 0) {
            // Every 9 ticks one flake drops in at y + 1.25, within ±0.075 of the centre, rising at
            // a fixed 0.05.
            level.addParticle(ParticleTypes.SNOWFLAKE,
                    pos.getX() + 0.5 + (r.nextDouble() - 0.5) * 0.15,
                    pos.getY() + 1.25,
                    pos.getZ() + 0.5 + (r.nextDouble() - 0.5) * 0.15,
                    (r.nextDouble() - 0.5) * 0.02, 0.05, (r.nextDouble() - 0.5) * 0.02);
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, EternalFrostResonatorBlockEntity be) {
        // Adding pos.asLong() staggers resonators so they don't all fire on the same tick.
        long t = level.getGameTime() + pos.asLong();
        if (t % 40 != 0 || !(level instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.SNOWFLAKE, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5, 3, 0.25, 0.1, 0.25, 0.01);
        // linked() does network lookups, so it runs only on the one tick in 40 that passed the
        // gate above.
        if (be.linked()) {
            sl.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5, 2, 0.08, 0.3, 0.08, 0.02);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Shared removal handling runs after the base class has done its own.
        BlockEntities.onPreRemove(this, pos, state);
    }
}
