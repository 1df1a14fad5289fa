package com.dradavio.client;

import com.dradavio.items.FluidGhostItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.fluid.FluidTintSource;
import net.neoforged.neoforge.fluids.FluidStack;

/** Fluid sprites for GUIs: {@code blitSprite} with the fluid's tint, so every fluid
 *  gets a real swatch. */
public final class FluidIcons {
    private FluidIcons() {
    }

    /** Draws a 16×16 fluid swatch at a GUI position. */
    public static void draw(GuiGraphicsExtractor g, FluidStack fluid, int x, int y) {
        // Empty stacks draw nothing, so callers need not check before drawing.
        if (fluid.isEmpty())
            return;
        var m = model(fluid);
        var source = m.fluidTintSource();
        int tint = source == null ? -1 : source.colorAsStack(fluid);
        g.blitSprite(RenderPipelines.GUI_TEXTURED,
                m.stillMaterial().sprite(),
                x, y, 16, 16, tint >>> 24 == 0 ? tint | 0xFF000000 : tint);
    }

    /** The still sprite behind a fluid. */
    public static TextureAtlasSprite still(FluidStack fluid) {
        return model(fluid).stillMaterial().sprite();
    }

    /** The fluid's tint as an ARGB color, -1 when it has none. */
    public static int tint(FluidStack fluid) {
        var source = model(fluid).fluidTintSource();
        return source == null ? -1 : source.colorAsStack(fluid);
    }

    private static FluidModel model(FluidStack fluid) {
        // Looks up the model by the fluid's default state, so every stack of one fluid shares a
        // sprite and tint source.
        return Minecraft.getInstance().getModelManager().getFluidStateModelSet().get(fluid.getFluid().defaultFluidState());
    }

    /** Compact amount readout: mB below a bucket, bucket readout from there on. */
    public static String label(int mb) {
        // For example 250 gives "250", while 1000 and above go through the bucket formatter with a
        // "B" suffix.
        return mb < 1000 ? Integer.toString(mb) : GolemGui.formatBuckets(mb) + "B";
    }

    /** Fluid ghost swatch: the sprite plus an optional bottom-right amount readout.
     *  Returns whether it drew. */
    public static boolean drawGhost(GuiGraphicsExtractor g, Font font,
            ItemStack stack, int x, int y, boolean label) {
        var fluid = FluidGhostItem.fluid(stack);
        // Returning false lets callers fall back to drawing the stack as an ordinary item.
        if (fluid.isEmpty())
            return false;
        draw(g, fluid, x, y);
        if (label) {
            var s = label(fluid.getAmount());
            // Half-scale readout in the bottom-right corner.
            g.pose().pushMatrix();
            g.pose().scale(0.5f, 0.5f);
            // Positions are doubled to undo the half scale; the text is right-aligned against the
            // slot's right edge, with the 8 subtracted from the bottom edge leaving room for the
            // glyph height.
            g.text(font, s, (x + 16) * 2 - font.width(s) - 1, (y + 16) * 2 - 8, 0xFFFFFFFF, true);
            g.pose().popMatrix();
        }
        return true;
    }
}
