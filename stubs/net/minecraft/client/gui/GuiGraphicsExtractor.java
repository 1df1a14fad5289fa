// Stand-in for net.minecraft.client.gui.GuiGraphicsExtractor (collects what a GUI frame draws): fills and blits do nothing,
// text, items and tooltips drawn in the frame are kept so a run can print what a screen shows.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    /** A text drawn at a screen position (after the pose), with its ARGB colour. */
    public record DrawnText(String text, int x, int y, int color) {
    }

    /** An item drawn at a screen position. */
    public record DrawnItem(ItemStack stack, int x, int y) {
    }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();
    private final List<String> tooltip = new ArrayList<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    public List<DrawnText> texts() {
        return texts;
    }

    public List<DrawnItem> items() {
        return items;
    }

    /** The lines of the tooltip set for this frame (the last one set wins), empty if none. */
    public List<String> tooltip() {
        return tooltip;
    }

    // ---- shapes and textures: nothing is drawn ----
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int regionW, int regionH,
                         int texW, int texH) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) {
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int w, int h, int color) {
    }

    /**
     * Clipping does nothing here, so text and items outside the scissor rectangle are still kept;
     * the game cuts drawing to that rectangle.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    /**
     * No entity is drawn or kept here, while the game renders the entity into the given box.
     */
    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
                       @Nullable Quaternionf cameraOrientation, int x0, int y0, int x1, int y1) {
    }

    // ---- text ----
    public void text(Font font, @Nullable String text, int x, int y, int color, boolean shadow) {
        // The shadow flag is ignored and only the plain string is kept; the game draws the text
        // with a drop shadow when asked.
        if (text != null) keep(text, x, y, color);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        keep(text.getString(), x, y, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        keep(Font.plain(text), x, y, color);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    /** Wrapped to width, one line every 9 pixels. */
    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            text(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    private void keep(String text, int x, int y, int color) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        texts.add(new DrawnText(text, Math.round(at.x), Math.round(at.y), color));
    }

    // ---- items ----
    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        items.add(new DrawnItem(stack.copy(), Math.round(at.x), Math.round(at.y)));
    }

    public void fakeItem(ItemStack stack, int x, int y) {
        item(stack, x, y);
    }

    /** The count (or the given text) in the slot corner; a count of 1 shows nothing. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        itemDecorations(font, stack, x, y, null);
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String text) {
        if (stack.isEmpty()) return;
        String count = text != null ? text : stack.getCount() != 1 ? Integer.toString(stack.getCount()) : null;
        // Only the count text is kept; the game also draws a durability bar and cooldown overlay
        // for the stack.
        if (count != null) text(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFFFF, true);
    }

    // ---- tooltips ----
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        setTooltip(List.of(text.getString()));
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        // Only the hover name is kept, not the full list of tooltip lines the game shows for an
        // item.
        setTooltip(List.of(stack.getHoverName().getString()));
    }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        // The tooltip image is dropped here; the game draws it inside the tooltip.
        setComponentTooltipForNextFrame(font, lines, x, y);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        List<String> out = new ArrayList<>();
        for (Component l : lines) out.add(l.getString());
        setTooltip(out);
    }

    private void setTooltip(List<String> lines) {
        tooltip.clear();
        for (String l : lines) tooltip.addAll(List.of(l.split("\n", -1)));
    }
}
