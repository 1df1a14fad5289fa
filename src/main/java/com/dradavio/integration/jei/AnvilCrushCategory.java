package com.dradavio.integration.jei;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector2f;

/** Animated crush demo: anvil falls, squashes the live golem, sparks + heart gate, reward glows. */
public class AnvilCrushCategory implements IRecipeCategory<AnvilCrushRecipe> {
    public static final IRecipeType<AnvilCrushRecipe> TYPE =
            IRecipeType.create("golem_logix", "anvil_crushing", AnvilCrushRecipe.class);

    private static final int W = 150;
    private static final int H = 120;
    private static final int GX = 108;         // golem centre column
    private static final int ANVIL_Y = 12;     // top of the falling anvil
    private static final int FEET_Y = 82;      // golem feet line
    private static final int GOLEM_H = 34;     // standing render height px
    private static final int OUT_X = 99;       // output stack x (centre 108)
    private static final int OUT_Y = 100;      // output stack y

    /**
     * Timeline in 50 ms ticks over a 72-tick loop: bob until 18, fall until 30, squash until 36,
     * then hidden.
     */
    private static final float LOOP = 72;
    private static final float FALL_START = 18;
    private static final float IMPACT = 30;
    private static final float FLAT = 36;

    private static final int BROWN = 0xFF8A5A1E;
    private static final int ARROW = 0xFF6E5A44;
    private static final Identifier HEART_FULL = Identifier.withDefaultNamespace("hud/heart/full");
    private static final Identifier HEART_HALF = Identifier.withDefaultNamespace("hud/heart/half");
    private static final Identifier HEART_EMPTY = Identifier.withDefaultNamespace("hud/heart/container");

    /**
     * Shared scratch vector for one transform at a time; it only works because drawing happens on
     * a single render thread.
     */
    private static final Vector2f POS_SCRATCH = new Vector2f();

    private final IDrawable icon;
    private final IDrawable slot;
    private final Component title;
    private final ItemStack anvilStack;

    // Entity model cache. One instance per golem type, posed and re-rendered every frame.
    private static WeakReference<Level> cachedLevel = new WeakReference<>(null);
    private static final Map<EntityType<?>, Entity> MODELS = new HashMap<>();

    public AnvilCrushCategory(IGuiHelper guiHelper) {
        this.icon = guiHelper.createDrawableItemLike(Blocks.ANVIL);
        this.slot = guiHelper.getSlotDrawable();
        this.title = Component.translatable("jei.golem_logix.category.anvil_crushing");
        this.anvilStack = new ItemStack(Blocks.ANVIL);
    }

    @Override public IRecipeType<AnvilCrushRecipe> getRecipeType() { return TYPE; }
    @Override public Component getTitle() { return title; }
    @Override public int getWidth() { return W; }
    @Override public int getHeight() { return H; }
    @Override public IDrawable getIcon() { return icon; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, AnvilCrushRecipe recipe, IFocusGroup focuses) {
        // Dummy anvil workstation slot, for categories link + R-click focus; keeps drawing clear.
        builder.addInvisibleIngredients(RecipeIngredientRole.CRAFTING_STATION)
                .addItemStack(anvilStack.copy());
        // Invisible golem representative (displayed live animated), listed under "uses" so the
        // golem appears in JEI lookups + R/U focus, without drawing a static corner icon.
        builder.addInvisibleIngredients(RecipeIngredientRole.INPUT)
                .addItemStack(recipe.golemRepresentation());
        var outSlot = builder.addSlot(RecipeIngredientRole.OUTPUT, OUT_X + 1, OUT_Y + 1)
                .addItemStack(recipe.output());
        if (recipe.bonusChance() > 0f) {
            int pct = Math.round(recipe.bonusChance() * 100f);
            outSlot.addRichTooltipCallback((view, tooltip) ->
                    tooltip.add(Component.translatable("jei.golem_logix.anvil.bonus_chance", pct)
                            .withStyle(ChatFormatting.GOLD)));
        }
    }

    @Override
    public void draw(AnvilCrushRecipe recipe, IRecipeSlotsView slotsView, GuiGraphicsExtractor g,
                     double mouseX, double mouseY) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        // Wall-clock time, so every visible recipe animates in step, independent of the game tick.
        float t = (float) (System.currentTimeMillis() / 50.0 % LOOP);

        g.text(font, recipe.golemName(), 4, 3, BROWN, false);

        // ---- squash phase: ease standing -> flat over the impact, then hide ----
        float squash = t < IMPACT ? 1f
                : t < FLAT ? 1f - 0.75f * (t - IMPACT) / (FLAT - IMPACT)
                : 0f;
        // The golem's top edge in pixels; the anvil rests on it and sparks start from it.
        float top = FEET_Y - GOLEM_H * squash;

        drawGolemPhase(g, mc.level, recipe, t, squash);
        drawAnvilPhase(g, t, top);
        drawImpactSparks(g, t, top);
        drawHealthCondition(g, font, recipe);
        drawResultSection(g, t);

        // Bonus chance after slot background, so it stays readable.
        if (recipe.bonusChance() > 0f) {
            g.text(font, "+" + Math.round(recipe.bonusChance() * 100f) + "%", OUT_X + 20, 105,
                    0xFFD89A2B, false);
        }
    }

    // ---- phases ----

    /** Live animated golem, squashing while the anvil bears down. Falls back to the item icon. */
    private static void drawGolemPhase(GuiGraphicsExtractor g, Level level,
                                       AnvilCrushRecipe recipe, float t, float squash) {
        if (squash <= 0f) {
            return;
        }
        LivingEntity golem = model(level, recipe.entity());
        if (golem != null) {
            // The hurt flash starts at 10 on impact and loses 1.5 per tick, reaching 0 about 7
            // ticks later.
            int hurt = t >= IMPACT ? Math.max(0, 10 - (int) ((t - IMPACT) * 1.5f)) : 0;
            drawGolem(g, golem, squash, hurt);
        } else {
            g.item(recipe.golemRepresentation(), GX - 8, FEET_Y - 16);
        }
    }

    /** Anvil bobs, falls (accelerating), then rests 14px above the squashed golem's top. */
    private void drawAnvilPhase(GuiGraphicsExtractor g, float t, float top) {
        float anvilY;
        float fallTo = 34f; // anvil offset at the moment of impact
        if (t < FALL_START) {
            anvilY = ANVIL_Y + Mth.sin(t * 0.35f) * 0.6f;
            arrowDown(g, GX, ANVIL_Y + 19, (int) fallTo + 10);
        } else if (t < IMPACT) {
            float p = (t - FALL_START) / (IMPACT - FALL_START);
            // Quadratic ease gives the fall its acceleration: at p=0.5 it has covered a quarter of
            // the 22px drop.
            anvilY = ANVIL_Y + (fallTo - ANVIL_Y) * p * p;
        } else {
            // Rests 14px above the lower of the golem top and the feet line, so it sits on the
            // golem as it squashes.
            anvilY = Math.min(top, FEET_Y) - 14;
        }
        g.pose().pushMatrix();
        g.pose().translate(0, anvilY);
        g.item(anvilStack, GX - 8, 0);
        g.pose().popMatrix();
    }

    /** Expanding ring of sparks from the anvil over the flattened golem. */
    private static void drawImpactSparks(GuiGraphicsExtractor g, float t, float top) {
        if (t < IMPACT || t >= IMPACT + 10) {
            return;
        }
        float k = (t - IMPACT) / 10f; // 0..1
        // Alpha fades from 255 to 0 over the 10 spark ticks; the ring widens from 6 to 22px across
        // and 3 to 12px down.
        int alpha = (int) (255 * (1f - k));
        for (int i = 0; i < 10; i++) {
            double a = i * java.lang.Math.PI * 2 / 10 + 0.3;
            int sx = GX + (int) (java.lang.Math.cos(a) * (6 + 16 * k));
            int sy = (int) top + (int) (java.lang.Math.sin(a) * (3 + 9 * k)) - 2;
            g.fill(sx, sy, sx + 2, sy + 2, (alpha << 24) | (i % 2 == 0 ? 0x00FFFFFF : 0x007CE8F0));
        }
    }

    /** Health condition row: min hearts, dash, max hearts, then description text. */
    private static void drawHealthCondition(GuiGraphicsExtractor g, Font font, AnvilCrushRecipe recipe) {
        int midY = 65;
        int rowY = midY - 5;
        arrowLeft(g, 86, 72, midY);
        // Hearts only for numeric gates. Omitted for custom descriptions.
        if (Float.isNaN(recipe.minHealth())) {
            g.textWithWordWrap(font, recipe.healthCondition(), 4, midY - 8, 66, BROWN);
            return;
        }
        // The minimum rounds up and the maximum rounds down, so the hearts never claim more than
        // the range allows.
        int cur = hearts(g, 4, rowY, Mth.ceil(recipe.minHealth()));
        g.text(font, "–", cur + 1, rowY + 1, BROWN, false);
        hearts(g, cur + 8, rowY, Mth.floor(recipe.maxHealth()));
        g.text(font, recipe.healthCondition(), 4, midY + 7, 0xFFB0581A, false);
    }

    /** Two rules above the output slot, a glow once flattened, then the slot background. */
    private void drawResultSection(GuiGraphicsExtractor g, float t) {
        int lineX = OUT_X + 4;
        g.fill(lineX, OUT_Y - 12, lineX + 10, OUT_Y - 11, BROWN);
        g.fill(lineX, OUT_Y - 9, lineX + 10, OUT_Y - 8, BROWN);
        if (t >= FLAT) {
            // Cyan pulse.
            float pulse = 0.5f + 0.5f * Mth.sin((t - FLAT) * 0.25f);
            int a = (int) (90 + 90 * pulse);
            g.fill(OUT_X - 2, OUT_Y - 2, OUT_X + 20, OUT_Y + 20, (a << 24) | 0x5CE6F0);
        }
        this.slot.draw(g, OUT_X, OUT_Y);
    }

    // ---- live model ----

    /** One live golem per frame, at the specified standing scale and squash factor. */
    private static void drawGolem(GuiGraphicsExtractor g, LivingEntity golem, float squash, int hurt) {
        // Fits the bounding box into GOLEM_H, capped at 22 and with height floored at 0.5; squash
        // then shrinks it to 55% when flat.
        float scale = Math.min(22f, GOLEM_H / java.lang.Math.max(0.5f, golem.getBbHeight())) * (0.55f + 0.45f * squash);
        // Fixed yaw so the model always faces the same way.
        float yaw = 200f;
        golem.yBodyRot = yaw;
        golem.yBodyRotO = yaw;
        golem.setYRot(yaw);
        golem.yHeadRot = yaw;
        golem.yHeadRotO = yaw;
        golem.setXRot(0f);
        // hurtTime is reset after rendering, because the cached entity is shared across recipes
        // and frames.
        golem.hurtTime = hurt;
        EntityRenderer<? super LivingEntity, ?> renderer =
                Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(golem);
        EntityRenderState state = renderer.createRenderState(golem, 1f);
        state.shadowPieces.clear();   // no grounding blob in JEI
        state.outlineColor = 0;       // no team/glow outline tinting
        // Centre on the golem's rendered height above the feet line.
        float h = golem.getBbHeight() * scale;
        // Converted to screen space because the entity scissor box takes absolute coordinates.
        g.pose().transformPosition(GX, FEET_Y - h / 2f, POS_SCRATCH);
        int cx = (int) POS_SCRATCH.x;
        int cy = (int) POS_SCRATCH.y;
        int half = (int) java.lang.Math.ceil(h * 0.8f) + 4;
        // The Z rotation by PI flips the model upright for GUI space.
        g.entity(state, scale, new org.joml.Vector3f(0, golem.getBbHeight() / 2f, 0), new org.joml.Quaternionf().rotateZ((float) java.lang.Math.PI), null,
                cx - half, cy - half, cx + half, cy + half);
        golem.hurtTime = 0;
    }

    // ---- widgets ----

    private static int hearts(GuiGraphicsExtractor g, int x, int y, int hp) {
        // Two health points per heart, with at least one drawn; hp 5 gives 3 hearts and a half on
        // the last.
        int n = java.lang.Math.max(1, (hp + 1) / 2);
        for (int i = 0; i < n; i++) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_EMPTY, x + i * 8, y, 9, 9);
            boolean half = i == n - 1 && hp % 2 == 1;
            g.blitSprite(RenderPipelines.GUI_TEXTURED, half ? HEART_HALF : HEART_FULL, x + i * 8, y, 9, 9);
        }
        // Returns the x just past the last heart plus a 2px gap, for the next element.
        return x + n * 8 + 2;
    }

    /** Pixel-art arrows */
    private static void arrowDown(GuiGraphicsExtractor g, int x, int y0, int y1) {
        g.fill(x - 1, y0, x + 1, y1 - 3, ARROW);
        for (int i = 0; i < 4; i++) {
            g.fill(x - 4 + i, y1 - 4 + i, x + 4 - i, y1 - 3 + i, ARROW);
        }
    }

    private static void arrowLeft(GuiGraphicsExtractor g, int x0, int x1, int y) {
        g.fill(x1 + 3, y - 1, x0, y + 1, ARROW);
        for (int i = 0; i < 4; i++) {
            g.fill(x1 + i, y - 4 + i, x1 + i + 1, y + 4 - i, ARROW);
        }
    }

    private static LivingEntity model(Level level, EntityType<?> type) {
        if (level == null || type == null) {
            return null;
        }
        if (cachedLevel.get() != level) {
            MODELS.clear();
            cachedLevel = new WeakReference<>(level);
        }
        // Created once per type with LOAD spawn reason; a null or non-living result makes the
        // caller fall back to the item icon.
        Entity e = MODELS.computeIfAbsent(type, ty -> ty.create(level, EntitySpawnReason.LOAD));
        return e instanceof LivingEntity living ? living : null;
    }

    /** Drops cached model instances. */
    static void clearCache() {
        MODELS.clear();
        cachedLevel = new WeakReference<>(null);
    }
}
