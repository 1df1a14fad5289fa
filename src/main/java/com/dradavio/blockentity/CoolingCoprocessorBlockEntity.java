/*
 * Client-side spin animation for a block that turns while any adjacent Cryo Calculator is driving
 * it. Each client tick scans the neighbours in BlockEntities.DIRECTIONS and decides whether the
 * block is driven. It then eases speed toward 1 or 0 and advances a phase angle by the speed. The
 * Prev fields keep the previous tick's values so rendering can interpolate between ticks.
 */
package com.dradavio.blockentity;

import com.dradavio.blocks.CryoCalculatorBlock;
import com.dradavio.blocks.GolemProperties;
import com.dradavio.init.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Cooling coprocessor. Spins while a Cryo Calculator beside it is active or still animating. */
public class CoolingCoprocessorBlockEntity extends BlockEntity {
    public float speed = 0f;
    public float speedPrev = 0f;
    public float phase = 0f;
    public float phasePrev = 0f;

    public CoolingCoprocessorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COOLING_COPROCESSOR.get(), pos, state);
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, CoolingCoprocessorBlockEntity be) {
        boolean driven = false;
        for (Direction d : BlockEntities.DIRECTIONS) {
            BlockPos np = pos.relative(d);
            BlockState ns = level.getBlockState(np);
            if (ns.getBlock() instanceof CryoCalculatorBlock) {
                // Driven by the calculator's ACTIVE state, or by its own work/spin animation.
                if (ns.hasProperty(GolemProperties.ACTIVE) && ns.getValue(GolemProperties.ACTIVE)) { driven = true; break; }
                if (level.getBlockEntity(np) instanceof CryoCalculatorBlockEntity calcBe
                        && (calcBe.visualWorkTimer > 0 || calcBe.spin > 0.05f)) { driven = true; break; }
            }
        }
        be.speedPrev = be.speed;
        be.phasePrev = be.phase;
        float target = driven ? 1f : 0f;
        // Exponential easing closes 3.5% of the remaining gap per tick while driven and 1.8% while
        // coasting. For example, from rest one driven tick gives 0 + (1 - 0) * 0.035 = 0.035.
        be.speed += (target - be.speed) * (driven ? 0.035f : 0.018f);
        // Below 0.003 the speed snaps to zero so the decay ends instead of shrinking toward zero
        // forever.
        if (be.speed < 0.003f && !driven) be.speed = 0f;
        be.phase += 0.32f * be.speed;
        // Wrap by whole turns so the phase stays small and precise over long uptimes.
        if (be.phase > 6283.1855f) {
            // Shifting phasePrev by the same amount keeps the gap between the two values, so the
            // interpolated angle does not jump at the wrap.
            be.phase -= 6283.1855f;
            be.phasePrev -= 6283.1855f;
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
