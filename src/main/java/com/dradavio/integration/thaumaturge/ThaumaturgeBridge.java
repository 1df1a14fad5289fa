/*
 * Links the essentia cauldron to Thaumaturge's aura, aspect, essentia-transport and infusion APIs.
 * Aura methods read, drain or pollute at a position. Aspect methods resolve the configured primary
 * and coolant aspects from the level's registry, with built-in fallbacks, and compare holders by
 * identity or registry key. pullEssentia and interactPhial fill the cauldron from a neighbouring
 * transport or from a held item with essentia storage, accepting only those two aspects.
 * refreshAdjacentTubes and infusionAltarOffsetAboveReactor look only at loaded positions and
 * report whether anything had to be skipped.
 */
package com.dradavio.integration.thaumaturge;

import com.dradavio.blockentity.EssentiaCauldronBlockEntity;
import com.dradavio.config.GolemConfig;
import com.leclowndu93150.thaumaturge.api.aspect.AspectInstance;
import com.leclowndu93150.thaumaturge.api.aspect.AspectList;
import com.leclowndu93150.thaumaturge.api.aspect.IAspect;
import com.leclowndu93150.thaumaturge.api.aspect.TTAspects;
import com.leclowndu93150.thaumaturge.api.aura.AuraHelper;
import com.leclowndu93150.thaumaturge.api.essentia.EssentiaAccess;
import com.leclowndu93150.thaumaturge.api.essentia.EssentiaCapabilities;
import com.leclowndu93150.thaumaturge.api.essentia.EssentiaTransferFeedback;
import com.leclowndu93150.thaumaturge.api.essentia.IEssentiaItemStorage;
import com.leclowndu93150.thaumaturge.api.essentia.IEssentiaTransport;
import com.leclowndu93150.thaumaturge.api.essentia.ItemEssentiaTransferResult;
import com.leclowndu93150.thaumaturge.content.essentia.tube.BlockEssentiaTransport;
import com.leclowndu93150.thaumaturge.content.infusion.BlockInfusionMatrix;
import com.leclowndu93150.thaumaturge.content.infusion.MatrixEnvironment;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

final class ThaumaturgeBridge {

    /**
     * The suction the cauldron presents to a neighbour. pullEssentia refuses when the neighbour's
     * own suction is at least this, or when its minimum exceeds it.
     */
    static final int CAULDRON_SUCTION = 128;

    private ThaumaturgeBridge() {}

    /**
     * A null level gives the EMPTY snapshot; pos is passed through unchecked.
     */
    static ThaumaturgeCompat.AuraSnapshot readAura(final Level level, final BlockPos pos) {
        if (level == null) return ThaumaturgeCompat.AuraSnapshot.EMPTY;
        return new ThaumaturgeCompat.AuraSnapshot(
                AuraHelper.getVis(level, pos),
                AuraHelper.getAuraBase(level, pos),
                AuraHelper.getFlux(level, pos));
    }

    /**
     * Returns 0 without calling the aura API for a null level or a non-positive amount.
     */
    static float drainVis(final Level level, final BlockPos pos, final float amount, final boolean simulate) {
        if (level == null || amount <= 0f) return 0f;
        return AuraHelper.drainVis(level, pos, amount, simulate);
    }

    static void polluteAura(final Level level, final BlockPos pos, final float flux, final boolean showEffect) {
        // Written as !(flux > 0f) so that NaN is rejected as well as zero and negatives.
        if (level == null || !(flux > 0f)) return;
        AuraHelper.polluteAura(level, pos, flux, showEffect);
    }

    /**
     * Resolves the configured id, falling back to AURAM. The result is null without a level or
     * aspect registry.
     */
    @Nullable
    static Holder<IAspect> primaryAspect(@Nullable final Level level) {
        return resolveAspect(level, GolemConfig.CAULDRON_PRIMARY_ASPECT.get(), TTAspects.AURAM);
    }

    /**
     * Same as primaryAspect, but from the coolant setting with GELUM as the fallback.
     */
    @Nullable
    static Holder<IAspect> coolantAspect(@Nullable final Level level) {
        return resolveAspect(level, GolemConfig.CAULDRON_COOLANT_ASPECT.get(), TTAspects.GELUM);
    }

    static boolean isPrimary(@Nullable final Level level, @Nullable final Holder<IAspect> aspect) {
        return sameAspect(aspect, primaryAspect(level));
    }

    static boolean isCoolant(@Nullable final Level level, @Nullable final Holder<IAspect> aspect) {
        return sameAspect(aspect, coolantAspect(level));
    }

    /**
     * Equal when the holders are equal or share a registry key. Null on either side, or two
     * unequal holders without keys, compare false.
     */
    static boolean sameAspect(@Nullable final Holder<IAspect> a, @Nullable final Holder<IAspect> b) {
        if (a == null || b == null) return false;
        if (a.equals(b)) return true;
        final ResourceKey<IAspect> ka = a.unwrapKey().orElse(null);
        final ResourceKey<IAspect> kb = b.unwrapKey().orElse(null);
        return ka != null && Objects.equals(ka, kb);
    }

    /**
     * A configured id that fails to parse or names no registered aspect falls back to the given
     * key. It gives null only if that key is missing too.
     */
    @Nullable
    private static Holder<IAspect> resolveAspect(@Nullable final Level level,
                                                 final String configured,
                                                 final ResourceKey<IAspect> fallback) {
        if (level == null) return null;
        final Registry<IAspect> reg = level.registryAccess()
                .lookup(IAspect.REGISTRY_KEY)
                .orElse(null);
        if (reg == null) return null;
        final Identifier id = Identifier.tryParse(configured);
        if (id != null) {
            final Holder<IAspect> resolved = reg.get(ResourceKey.create(IAspect.REGISTRY_KEY, id)).orElse(null);
            if (resolved != null) return resolved;
        }
        return reg.get(fallback).orElse(null);
    }

    /**
     * Reads the block across face and addresses it from the opposite side, as the neighbour sees
     * the cauldron. Returns the amount taken, never negative.
     */
    static int pullEssentia(final Level level, final BlockPos cauldronPos,
                            final Direction face,
                            final boolean primary,
                            final int maxAmount) {
        if (level == null || maxAmount <= 0) return 0;
        final BlockPos neighborPos = cauldronPos.relative(face);
        if (!level.isLoaded(neighborPos)) return 0;
        final Direction neighborFace = face.getOpposite();
        final IEssentiaTransport neighbor = EssentiaAccess.transport(level, neighborPos, neighborFace);
        if (neighbor == null || !neighbor.canOutputTo(neighborFace)) return 0;

        // The wanted aspect is fixed by the primary flag, so one call fills one tank.
        final Holder<IAspect> want = primary ? primaryAspect(level) : coolantAspect(level);
        if (want == null) return 0;
        // Essentia moves only toward stronger suction. Example: a neighbour at suction 64 with
        // minimum 0 may give; one at 128, or with a minimum of 200, is refused.
        if (neighbor.getSuctionAmount(neighborFace) >= CAULDRON_SUCTION) return 0;
        if (CAULDRON_SUCTION < neighbor.getMinimumSuction()) return 0;

        final Holder<IAspect> availableType = neighbor.getEssentiaType(neighborFace);
        final int available = neighbor.getEssentiaAmount(neighborFace);
        // The neighbour must currently hold the wanted aspect, not just any essentia.
        if (available <= 0 || !sameAspect(availableType, want)) return 0;

        // Example: maxAmount 5 with 12 available asks for 5.
        final int ask = Math.min(maxAmount, available);
        return Math.max(0, neighbor.takeEssentia(want, ask, neighborFace));
    }

    /**
     * Empties one item of the stack into the cauldron. Only the first content entry matching the
     * primary or coolant aspect is tried. Items without essentia storage or contents give
     * TRY_WITH_EMPTY_HAND, and CONSUME means nothing moved.
     */
    static InteractionResult interactPhial(final ItemStack stack,
                                           final Level level,
                                           final EssentiaCauldronBlockEntity be,
                                           final Player player,
                                           final InteractionHand hand) {
        if (stack.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // Capability and extraction work on a one-item copy, so the held stack changes only
        // through the shrink or replacement below.
        final ItemStack single = stack.copyWithCount(1);
        final IEssentiaItemStorage itemStorage = single.getCapability(
                EssentiaCapabilities.ITEM_STORAGE);
        if (itemStorage == null) return InteractionResult.TRY_WITH_EMPTY_HAND;

        final AspectList contents = itemStorage.contents();
        if (contents.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;

        final Holder<IAspect> primary = primaryAspect(level);
        final Holder<IAspect> coolant = coolantAspect(level);

        for (final AspectInstance entry : contents.entries()) {
            final boolean isPrimary = sameAspect(entry.aspect(), primary);
            // If both settings name the same aspect, the primary tank wins.
            final boolean isCoolant = !isPrimary && sameAspect(entry.aspect(), coolant);
            if (!isPrimary && !isCoolant) continue;

            // The client estimates room from the synced clientAuram and clientGelum counts; the
            // server asks the block entity in simulate mode. Example: 3 free with 10 in the item
            // gives space 3.
            final int space = level.isClientSide()
                    ? Math.min(entry.amount(), Math.max(0, EssentiaCauldronBlockEntity.TANK_CAPACITY - (isPrimary ? be.clientAuram : be.clientGelum)))
                    : (isPrimary ? be.addPrimary(entry.amount(), true) : be.addCoolant(entry.amount(), true));
            if (space <= 0) return InteractionResult.CONSUME;

            // extract runs on the copy; its amountMoved and resultingStack are applied only after
            // the cauldron accepts.
            final ItemEssentiaTransferResult preview = itemStorage.extract(entry.aspect(), space);
            if (preview.amountMoved() <= 0) return InteractionResult.CONSUME;

            // The client only swings and reports success; the server performs the transfer.
            if (level.isClientSide()) {
                player.swing(hand);
                return InteractionResult.SUCCESS;
            }

            final int added = isPrimary
                    ? be.addPrimary(preview.amountMoved(), false)
                    : be.addCoolant(preview.amountMoved(), false);
            if (added <= 0) return InteractionResult.CONSUME;

            // Players in instant-build mode keep their item unchanged while the cauldron still
            // gains essentia.
            if (!player.getAbilities().instabuild) {
                final ItemStack resulting = preview.resultingStack();
                // A lone item is swapped for the result in hand. From a larger stack one is
                // removed, and the result goes to the inventory or is dropped.
                if (stack.getCount() == 1) {
                    player.setItemInHand(hand, resulting);
                } else {
                    stack.shrink(1);
                    if (!resulting.isEmpty() && !player.addItem(resulting)) {
                        player.drop(resulting, false);
                    }
                }
            }
            EssentiaTransferFeedback.playDrain(player, single, added);
            return InteractionResult.SUCCESS;
        }

        // Reached when no content entry matches either aspect.
        return InteractionResult.CONSUME;
    }

    /**
     * Server-side only: refreshes tube connections on the four horizontal sides. A tube is
     * refreshed only when all six of its own neighbours are loaded. Returns false if any side or
     * tube surrounding was unloaded and therefore skipped.
     */
    static boolean refreshAdjacentTubes(final Level level, final BlockPos cauldronPos) {
        if (level == null || level.isClientSide()) return false;
        boolean allLoaded = true;
        for (final Direction dir : Direction.Plane.HORIZONTAL) {
            final BlockPos neighbor = cauldronPos.relative(dir);
            if (!level.isLoaded(neighbor)) {
                allLoaded = false;
                continue;
            }
            if (level.getBlockState(neighbor).getBlock() instanceof BlockEssentiaTransport) {
                boolean tubeNeighborsLoaded = true;
                for (final Direction d : Direction.values()) {
                    if (!level.isLoaded(neighbor.relative(d))) {
                        tubeNeighborsLoaded = false;
                        break;
                    }
                }
                if (tubeNeighborsLoaded) {
                    BlockEssentiaTransport.refreshConnections(level, neighbor);
                } else {
                    allLoaded = false;
                }
            }
        }
        return allLoaded;
    }

    /**
     * Searches 4 to 7 blocks above the column at controller x+1, z+1 and returns the first height
     * holding an infusion matrix in a valid location, or -1. Example: a controller at (0,60,0)
     * tests (1,64,1) first, needing (0,62,0), (2,62,0), (0,62,2) and (2,62,2) loaded.
     */
    static int infusionAltarOffsetAboveReactor(@Nullable final Level level, @Nullable final BlockPos controllerPos) {
        if (level == null || controllerPos == null) return -1;
        final int cx = controllerPos.getX() + 1;
        final int cy = controllerPos.getY();
        final int cz = controllerPos.getZ() + 1;
        for (int dy = 4; dy <= 7; dy++) {
            final BlockPos matrixPos = new BlockPos(cx, cy + dy, cz);
            final int baseY = cy + (dy - 2);
            if (!level.isLoaded(matrixPos)
                    || !level.isLoaded(new BlockPos(cx - 1, baseY, cz - 1))
                    || !level.isLoaded(new BlockPos(cx + 1, baseY, cz - 1))
                    || !level.isLoaded(new BlockPos(cx - 1, baseY, cz + 1))
                    || !level.isLoaded(new BlockPos(cx + 1, baseY, cz + 1))) {
                // An unloaded height is skipped, not treated as failure, so a higher loaded matrix
                // can still be found.
                continue;
            }
            if (level.getBlockState(matrixPos).getBlock() instanceof BlockInfusionMatrix
                    && MatrixEnvironment.validLocation(level, matrixPos)) {
                return dy;
            }
        }
        return -1;
    }
}
