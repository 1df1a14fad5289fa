package com.dradavio.client;

import com.dradavio.data.PatternData;
import com.dradavio.init.ModDataComponents;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fc;

/**
 * Item model wrapper that renders a stored pattern's <em>real output</em> when
 * the player holds shift — a live preview that never touches the pattern's data
 * components.
 *
 * <p>The shift state is appended to the render state's model identity, so
 * shifted and unshifted renders are cached separately.
 */
public record PunchCardModel(ItemModel base) implements ItemModel {
    /** Debug: force the shifted identity regardless of keyboard state. */
    public static boolean devShift = false;

    @Override
    public void update(ItemStackRenderState output, ItemStack stack, ItemModelResolver resolver,
                       ItemDisplayContext context, @Nullable ClientLevel level,
                       @Nullable ItemOwner owner, int seed) {
        PatternData data = stack.get(ModDataComponents.PATTERN.get());
        boolean shift = Minecraft.getInstance().hasShiftDown() || devShift;
        // The shift flag is added before either branch, so the cache key always carries it even
        // when the base model renders.
        output.appendModelIdentityElement(shift); // separate cache identity
        // The output preview is used only with shift held and pattern data present; otherwise the
        // base model renders the card.
        if (data != null && shift) {
            ItemStack out = data.primaryOutput();
            // Guard: a pattern whose output is its own item must not recurse
            // into this model forever.
            if (!out.isEmpty() && !out.is(stack.getItem())) {
                resolver.appendItemLayers(output, out, context, level, owner, seed);
                return;
            }
        }
        // Reached for unshifted renders, stacks without pattern data and outputs rejected by the
        // guard.
        base.update(output, stack, resolver, context, level, owner, seed);
    }

    /** Unbaked form, wrapping the {@code base} item model. */
    public record Unbaked(ItemModel.Unbaked base) implements ItemModel.Unbaked {
        public static final MapCodec<Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                ItemModels.CODEC.fieldOf("base").forGetter(Unbaked::base)
        ).apply(i, Unbaked::new));

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public void resolveDependencies(ResolvableModel.Resolver resolver) {
            base.resolveDependencies(resolver);
        }

        @Override
        public ItemModel bake(ItemModel.BakingContext context, Matrix4fc transformation) {
            // The base is baked with the same transformation, and the wrapper adds only the shift
            // handling.
            return new PunchCardModel(base.bake(context, transformation));
        }
    }
}
