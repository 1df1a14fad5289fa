package com.dradavio.blockentity;

import com.dradavio.config.GolemConfig;
import com.dradavio.crafting.CraftingCpu;
import com.dradavio.crafting.CraftingJob;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.GolemNetwork;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

/**
 * Watches the crafting CPUs of its network: once a second it counts the busy CPUs and checks
 * whether any running job is stuck, then shows one lamp state for the whole network.
 */
public class RecipeMonitorBlockEntity extends BlockEntity {

    /**
     * Picks a walker goal on the roof (4.5..11.5 on each axis), pushed out of the area around the centre.
     */
    private static final LampWalker.GoalPicker ROOF_GOAL = (rand, out) -> {
        // Goal on the roof between 4.5 and 11.5 on each axis.
        float gx = 4.5F + rand.nextFloat() * 7.0F;
        float gz = 4.5F + rand.nextFloat() * 7.0F;
        // A goal within 2.2 of the centre (8, 8) on both axes is moved to the near edge on z, so
        // the walker stays off the middle. For example, (8.5, 7.0) becomes (8.5, 4.5).
        if (Math.abs(gx - 8.0F) < 2.2F && Math.abs(gz - 8.0F) < 2.2F) {
            gz = gz < 8.0F ? 4.5F : 11.5F;
        }
        out[0] = gx;
        out[1] = gz;
    };

    private int jobs = 0;
    private boolean online = false;
    private boolean fault = false; // a running job lacks a provider, machine or source, or has an invalid pattern

    /** Render-only state: how many of the six cards are showing right now (smoothed by clientTick). */
    public float shownCards = 0, shownCardsPrev = 0;
    /** Render-only: the lamp walker's position on the roof. */
    public final LampWalker walker = new LampWalker(8f, 8f);

    public RecipeMonitorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RECIPE_MONITOR.get(), pos, state);
    }

    public int jobs() {
        return jobs;
    }

    public boolean online() {
        return online;
    }

    public boolean fault() {
        return fault;
    }

    /**
     * True while a job is faulted and the blocked-tick config option is on.
     */
    public boolean ticksBlocked() {
        // Faulted alone is not enough; the config option must also be on before the blocked click
        // plays.
        return fault() && GolemConfig.MONITOR_BLOCKED_TICK.get();
    }

    /** 0 = online and idle, 1 = online with jobs, 2 = offline or faulted. */
    public int lampState() {
        // Offline and fault share the same lamp state, with fault taking priority over any job
        // count.
        if (!online || fault) {
            return 2;
        }
        return jobs > 0 ? 1 : 0;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, RecipeMonitorBlockEntity be) {
        // Adding the position spreads the once-a-second checks of different monitors across
        // separate ticks.
        if ((level.getGameTime() + pos.asLong()) % 20L != 0L) return; // once a second

        GolemNetwork net = GolemNetwork.get(level, pos);
        // The network counts as reachable only when no access error is reported for this position.
        boolean on = net.accessError(pos) == null;
        int n = 0;
        boolean hasFault = false;
        if (on) {
            for (CraftingCpu cpu : net.cpus()) {
                // Removed or idle CPUs are not counted as jobs; a busy CPU with no job is counted
                // but cannot cause a fault.
                if (cpu.isRemoved() || cpu.isIdle()) continue;
                n++;
                CraftingJob job = cpu.getJob();
                if (job != null) {
                    CraftingJob.Status st = job.status();
                    hasFault |= st == CraftingJob.Status.NO_PROVIDER
                            || st == CraftingJob.Status.NO_MACHINE
                            || st == CraftingJob.Status.NO_SOURCE
                            || st == CraftingJob.Status.INVALID_PATTERN;
                }
            }
        }

        // A block update is sent only when a shown value changes, not once a second.
        if (n != be.jobs || on != be.online || hasFault != be.fault) {
            be.jobs = n;
            be.online = on;
            be.fault = hasFault;
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, RecipeMonitorBlockEntity be) {
        be.shownCardsPrev = be.shownCards;
        // At most six cards are shown, however many jobs are running.
        float target = Math.min(6, be.jobs);
        be.shownCards += (target - be.shownCards) * 0.08F;
        be.walker.tick(be.lampState() == 0, 8f, 8f, level.getRandom(), ROOF_GOAL);

        // Audible click once a second while a job is blocked.
        if (be.ticksBlocked() && level.getGameTime() % 20L == 0L) {
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.25F, 2.0F, false);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Builds on the base tag and adds only the lamp fields, which are not saved to disk.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putInt("Jobs", jobs);
        tag.putBoolean("Online", online);
        tag.putBoolean("Fault", fault);
        return tag;
    }

    public void readUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        jobs = tag.getIntOr("Jobs", 0);
        online = tag.getBooleanOr("Online", false);
        fault = tag.getBooleanOr("Fault", false);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public void handleUpdateTag(ValueInput input) {
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::readUpdateTag);
    }

    public void onDataPacket(Connection net, ValueInput input) {
        handleUpdateTag(input);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
