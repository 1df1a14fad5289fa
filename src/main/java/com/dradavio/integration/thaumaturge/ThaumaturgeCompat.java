/*
 * Gives the rest of the mod calls that work with or without Thaumaturge. Each public method first
 * asks ModList whether Thaumaturge is loaded and touches the bridge, factories or capability
 * classes only when it is. Otherwise each method returns a neutral fallback: a plain block, -1, an
 * empty aura, 0, TRY_WITH_EMPTY_HAND or true. The three block creators make their choice when the
 * block is constructed, so whether a block carries Thaumaturge interfaces is fixed at that point.
 */
package com.dradavio.integration.thaumaturge;

import com.dradavio.blockentity.EssentiaCauldronBlockEntity;
import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.EssentiaCauldronBlock;
import com.dradavio.blocks.EternalFrostResonatorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * Loader-safe facade for Thaumaturge integration. It is the only non-bridge entry point other code may
 * call, and every branch that can reference Thaumaturge classes is guarded before entering
 * {@link ThaumaturgeBridge}.
 */
public final class ThaumaturgeCompat {
    public static final String MOD_ID = "thaumaturge";

    private ThaumaturgeCompat() {
    }

    public static boolean isLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    public static EssentiaCauldronBlock createCauldronBlock(BlockBehaviour.Properties properties) {
        return isLoaded() ? ThaumaturgeCauldronFactory.create(properties) : new EssentiaCauldronBlock(properties);
    }

    public static EternalFrostResonatorBlock createResonatorBlock(BlockBehaviour.Properties properties) {
        return isLoaded() ? ThaumaturgeStabiliserFactory.createResonator(properties)
                : new EternalFrostResonatorBlock(properties);
    }

    public static CryoJarBlock createCryoJarBlock(BlockBehaviour.Properties properties) {
        return isLoaded() ? ThaumaturgeStabiliserFactory.createCryoJar(properties) : new CryoJarBlock(properties);
    }

    /**
     * The -1 fallback is not positive, so ThaumaturgeCryoJarBlock's "> 0" check fails and jars
     * never stabilise without Thaumaturge.
     */
    public static int infusionAltarOffsetAboveReactor(Level level, BlockPos controllerPos) {
        return isLoaded() ? ThaumaturgeBridge.infusionAltarOffsetAboveReactor(level, controllerPos) : -1;
    }

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        if (isLoaded()) ThaumaturgeCapabilities.register(event);
    }

    /**
     * EMPTY has zero vis, base and flux, and is returned as-is when Thaumaturge is absent.
     */
    public record AuraSnapshot(float vis, int base, float flux) {
        public static final AuraSnapshot EMPTY = new AuraSnapshot(0.0F, 0, 0.0F);
    }

    public static AuraSnapshot readAura(Level level, BlockPos pos) {
        return isLoaded() ? ThaumaturgeBridge.readAura(level, pos) : AuraSnapshot.EMPTY;
    }

    public static float drainVis(Level level, BlockPos pos, float amount, boolean simulate) {
        // Reports 0 drained without Thaumaturge, whether or not simulate is set.
        return isLoaded() ? ThaumaturgeBridge.drainVis(level, pos, amount, simulate) : 0.0F;
    }

    public static void polluteAura(Level level, BlockPos pos, float flux, boolean showEffect) {
        if (isLoaded()) ThaumaturgeBridge.polluteAura(level, pos, flux, showEffect);
    }

    public static int pullEssentia(Level level, BlockPos cauldronPos, Direction face, boolean primary, int maxAmount) {
        return isLoaded() ? ThaumaturgeBridge.pullEssentia(level, cauldronPos, face, primary, maxAmount) : 0;
    }

    public static InteractionResult interactPhial(ItemStack stack, Level level, EssentiaCauldronBlockEntity be,
                                                 Player player, InteractionHand hand) {
        // Without Thaumaturge it returns the vanilla result that passes the use on to empty-hand
        // handling, rather than consuming the interaction.
        return isLoaded() ? ThaumaturgeBridge.interactPhial(stack, level, be, player, hand)
                : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    public static boolean refreshAdjacentTubes(Level level, BlockPos cauldronPos) {
        // The short-circuit returns true when Thaumaturge is absent and never calls the bridge;
        // otherwise the bridge's result is returned.
        return !isLoaded() || ThaumaturgeBridge.refreshAdjacentTubes(level, cauldronPos);
    }
}
