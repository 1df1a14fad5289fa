/*
 * Draws the current two-page spread of the book onto parchment cards. Each page view is sent by
 * its kind to a drawing routine, and its wrapped text lines, inline entry links and page number
 * are then drawn over that art. While drawing, the routines add hit regions to a per-frame
 * clickables list and record the hovered item stack or tooltip. clickArticle tests that list
 * before the fixed navigation buttons, so it acts on whatever the last drawArticle call laid out.
 * Checklist pages take a fresh snapshot of the player's inventory on every draw, and the blueprint
 * icon stacks are built once, on first use.
 */
package com.dradavio.client.book;

import com.dradavio.client.ClientSecrets;
import com.dradavio.client.FluidIcons;
import com.dradavio.client.GolemGui;
import com.dradavio.client.ghost.GhostProjection;
import com.dradavio.init.ModBlocks;
import com.dradavio.system.AtlasBlueprint;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the book's content pages onto parchment cards and routes their interactive widgets.
 * <p>
 * Interaction model: widgets are registered as {@link Clickable}s in page-local coordinates as they are drawn, and
 * {@link #clickArticle} hit-tests them. Hover items and tooltips are recorded during {@link #drawArticle} and exposed
 * via {@link #hoverStack} and {@link #hoverText}.
 */
final class BookPageRenderer {

	/**
	 * The parchment texture is used for both cards; each card takes a PAGE_W×PAGE_H region from
	 * the top-left of a 256×256 sheet.
	 */
	private static final Identifier PARCHMENT = BookLayout.tex("parchment");
	/**
	 * The translated labels and tooltips are built once and reused every frame.
	 */
	private static final Component PREV_TIP = Component.translatable("gui.golem_logix.book.prev");
	private static final Component NEXT_TIP = Component.translatable("gui.golem_logix.book.next");
	private static final Component MAP_TIP = Component.translatable("gui.golem_logix.book.map");
	private static final Component HAVE_ALL = Component.translatable("gui.golem_logix.book.have_all");
	private static final Component HAVE_NOT_ALL = Component.translatable("gui.golem_logix.book.have_not_all");
	private static final Component GHOST_HIDE = Component.translatable("gui.golem_logix.book.ghost_hide");
	private static final Component GHOST_SHOW = Component.translatable("gui.golem_logix.book.ghost_show");

	/** A hit-testable region in page-local coordinates with its click action. */
	private record Clickable(int x, int y, int w, int h, Runnable action) {}

	/**
	 * This list is rebuilt on each drawArticle call. clickArticle runs the first region that
	 * contains the point, so where regions overlap, the one added earlier wins.
	 */
	private final List<Clickable> clickables = new ArrayList<>();

	/** Item counts snapshotted for a checklist (one entry per distinct item). Cleared on each count. */
	private final Map<Item, Integer> inventoryCounts = new IdentityHashMap<>();

	// ---- blueprint icon cache, built once on first use ----
	private ItemStack bpBushing, bpConduit, bpAtlant, bpCore, bpCasing;
	/**
	 * This field doubles as the built-once flag: ensureBlueprintIcons checks it for null. Index 0
	 * holds the casing stack itself, so edge cells cycle through casing, channel expander and
	 * quantum channel expander.
	 */
	private ItemStack[] bpExpanders;

	// ---- per-frame hover state, reset each frame by the renderer ----
	private ItemStack hoverStack = ItemStack.EMPTY;
	/**
	 * Null means no tooltip this frame.
	 */
	private Component hoverText = null;

	/**
	 * The drawing routines only ever set hover state and never clear it, so without this call an
	 * item from an earlier frame would stay hovered.
	 */
	void resetHover() {
		hoverStack = ItemStack.EMPTY;
		hoverText = null;
	}

	ItemStack hoverStack() {
		return hoverStack;
	}

	Component hoverText() {
		return hoverText;
	}

	/**
	 * Draws the two cards of the current spread and the navigation buttons. Rebuilds the clickable set each frame.
	 * Page art is drawn before the text lines over it. Also records {@linkplain #hoverStack hover state}.
	 *
	 * @param entryTitle resolves an intra-book link target id to a display title (null when unknown)
	 */
	void drawArticle(GuiGraphicsExtractor g, Font font, List<BookLayout.View> views, int spread, int spreads, int mx, int my, Runnable closeBook, Consumer<String> openUrl, Consumer<String> openEntry, UnaryOperator<String> entryTitle) {
		// Regions from the previous frame or spread must not stay clickable after a page turn.
		clickables.clear();
		// Dark backdrop filled behind both cards.
		g.fill(14, 14, 366, 224, 0xFF1A0F08);
		g.blit(RenderPipelines.GUI_TEXTURED, PARCHMENT, BookLayout.LEFT_PAGE_X, BookLayout.PAGES_Y, 0, 0, BookLayout.PAGE_W, BookLayout.PAGE_H, 256, 256);
		g.blit(RenderPipelines.GUI_TEXTURED, PARCHMENT, BookLayout.RIGHT_PAGE_X, BookLayout.PAGES_Y, 0, 0, BookLayout.PAGE_W, BookLayout.PAGE_H, 256, 256);
		// gutter shadow where the spine would be
		for (int i = 0; i < 16; i++) {
			// Alpha fades linearly across 16 columns: i=0 gives 110, i=8 gives 55 and i=15 gives
			// (int)6.875 = 6. The colour channels are zero, so the shadow is black.
			int alpha = (int) (110f * (1f - i / 16f)) << 24;
			// The left shadow steps leftward from column 175 and the right one rightward from 204,
			// both darkest next to the spine.
			g.fill(176 - i - 1, 16, 176 - i, 222, alpha);
			g.fill(204 + i, 16, 204 + i + 1, 222, alpha);
		}
		// A 2 px dark line marks the spine itself.
		g.fill(189, 16, 191, 222, 0xFF2A1A0E);

		// Each spread holds two views, so spread 3 shows views 6 and 7 numbered 7 and 8. With an
		// odd view count, the last spread's right card is left blank.
		int li = spread * 2;
		if (li < views.size()) {
			drawView(g, font, views.get(li), BookLayout.LEFT_PAGE_X, BookLayout.PAGES_Y, mx, my, li + 1, closeBook, openUrl, openEntry, entryTitle);
		}
		if (li + 1 < views.size()) {
			drawView(g, font, views.get(li + 1), BookLayout.RIGHT_PAGE_X, BookLayout.PAGES_Y, mx, my, li + 2, closeBook, openUrl, openEntry, entryTitle);
		}

		// Previous is enabled only after the first spread and next only before the last; the map
		// button is always live.
		navButton(g, font, mx, my, 16, "◀", spread > 0, PREV_TIP);
		navButton(g, font, mx, my, 324, "▶", spread < spreads - 1, NEXT_TIP);
		navButton(g, font, mx, my, 170, "☰", true, MAP_TIP);
	}

	/**
	 * Hit-tests the page-local coordinates against this frame's clickables and then the navigation buttons
	 * (◀ at x 16, ▶ at 324, ☰ at 170, each 40×14 at y {@link #navY()}).
	 * Runs the action or requests a spread change / map return and reports whether something under the cursor was clicked.
	 */
	boolean clickArticle(double bx, double by, int spread, int spreads, IntConsumer setSpread, Runnable closeEntry) {
		// The first hit runs its action and returns, so a single click never triggers two actions.
		for (Clickable c : clickables) {
			if (bx >= c.x() && bx < c.x() + c.w() && by >= c.y() && by < c.y() + c.h()) {
				c.action().run();
				return true;
			}
		}
		// The nav bands are checked only after no page widget matched. The spread conditions
		// repeat the enabled flags from drawArticle, so a greyed-out button ignores clicks.
		int ny = navY();
		if (by >= ny && by < ny + 14) {
			if (bx >= 16 && bx < 56 && spread > 0) {
				setSpread.accept(spread - 1);
				return true;
			} else if (bx >= 324 && bx < 364 && spread < spreads - 1) {
				setSpread.accept(spread + 1);
				return true;
			} else if (bx >= 170 && bx < 210) {
				closeEntry.run();
				return true;
			}
		}
		return false;
	}

	private static int navY() {
		return 228; // just below the card
	}

	private void navButton(GuiGraphicsExtractor g, Font font, int mx, int my, int x, String label, boolean enabled, Component tip) {
		int w = 40, h = 14, y = navY();
		// Hover requires the button to be enabled, so a disabled button gets neither highlight nor
		// tooltip.
		boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + h;
		g.fill(x, y, x + w, y + h, 0xFF1A0F08);
		// Three nested fills give a 1 px dark outline, a 1 px rim whose colour shows the state,
		// and the inner body.
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, !enabled ? 0xFF2C1D12 : hover ? 0xFFF2D070 : 0xFFB8862B);
		g.fill(x + 2, y + 2, x + w - 2, y + h - 2, !enabled ? 0xFF33241A : 0xFF3A2314);
		g.centeredText(font, label, x + w / 2, y + 3, !enabled ? 0xFF6A5640 : hover ? 0xFFFFE9A8 : 0xFFE8D8B0);
		if (hover) {
			hoverText = tip;
		}
	}

	private void drawView(GuiGraphicsExtractor g, Font font, BookLayout.View v, int x, int y, int mx, int my, int pageNo, Runnable closeBook, Consumer<String> openUrl, Consumer<String> openEntry, UnaryOperator<String> entryTitle) {
		// Kind-specific art is drawn first so the text lines below are drawn over it. A TEXT view
		// only adds its heading, and only when it has one.
		switch (v.kind()) {
			case TEXT -> {
				if (v.hh() > 0) {
					heading(g, font, v, x, y);
				}
			}
			case CRAFTING -> drawCrafting(g, font, v, x, y, mx, my);
			case IMAGE -> drawImage(g, font, v, x, y);
			case RITUAL -> drawRitual(g, font, v, x, y, mx, my);
			case BLUEPRINT -> drawBlueprint(g, font, v, x, y, mx, my);
			case TABLE -> drawTable(g, font, v, x, y);
			case SPOTLIGHT -> drawSpotlight(g, font, v, x, y, mx, my);
			case CHECKLIST -> drawChecklist(g, font, v, x, y, mx, my, closeBook);
			case TASKS -> drawTasks(g, font, v, x, y);
			case LINKS -> drawLinks(g, font, v, x, y, mx, my, openUrl);
			default -> {
			}
		}
		// Line positions are relative to the card origin. Link highlights are filled before the
		// text so they sit behind the glyphs.
		for (BookLayout.Line l : v.lines()) {
			int lx = x + l.x(), ly = y + l.y();
			drawInlineLinks(g, font, l.seq(), lx, ly, mx, my, openEntry, entryTitle);
			g.text(font, l.seq(), lx, ly, l.color(), false);
		}
		String no = Integer.toString(pageNo);
		// With pageNo = li + 1, the left card is always odd: its number goes 8 px from the left,
		// while even numbers are right-aligned to end at x + 152.
		g.text(font, no, x + (pageNo % 2 == 1 ? 8 : 152 - font.width(no)), y + BookLayout.PAGE_H - 11, BookLayout.INK_DIM, false);
	}

	/**
	 * Finds the link runs of an authored line (styles carry an insertion tag = target id) by walking its code points,
	 * and hands each run to {@link #registerInlineLink}, which does the hover highlight, tooltip, and click registration.
	 */
	private void drawInlineLinks(GuiGraphicsExtractor g, Font font, FormattedCharSequence seq, int lx, int ly, int mx, int my, Consumer<String> openEntry, UnaryOperator<String> entryTitle) {
		// First pass: the walk stops at the first styled code point carrying an insertion, so
		// lines with no links skip the rebuild below.
		boolean[] hasLink = { false };
		seq.accept((idx, st, cp) -> {
			if (st.getInsertion() != null) {
				hasLink[0] = true;
				return false;
			}
			return true;
		});
		if (!hasLink[0]) {
			return;
		}
		// Second pass: the line is rebuilt as a Component in acc, with span buffering code points
		// that share one style. font.width(acc) then gives the pixel offset reached so far.
		MutableComponent acc = Component.empty();
		StringBuilder span = new StringBuilder();
		Style[] spanStyle = { Style.EMPTY };
		String[] activeTarget = { null };
		int[] runStartX = { 0 };
		seq.accept((idx, st, cp) -> {
			String target = st.getInsertion();
			// The buffered span is flushed whenever the style or target changes, so acc is
			// measured exactly at a run boundary.
			if (!Objects.equals(activeTarget[0], target) || !Objects.equals(spanStyle[0], st)) {
				if (!span.isEmpty()) {
					acc.append(Component.literal(span.toString()).withStyle(spanStyle[0]));
					span.setLength(0);
				}
				spanStyle[0] = st;
			}
			// On a target change, an open run is closed with width = current acc width minus its
			// start. For example, if the text before a link measures 30 px and acc measures 72
			// once the link ends, the run covers 42 px starting at lx + 30. Two adjacent links
			// with different targets are closed and opened in the same step.
			if (!Objects.equals(activeTarget[0], target)) {
				if (activeTarget[0] != null) {
					int w1 = font.width(acc) - runStartX[0];
					registerInlineLink(g, lx + runStartX[0], ly, w1, mx, my, activeTarget[0], openEntry, entryTitle);
				}
				activeTarget[0] = target;
				if (target != null) {
					runStartX[0] = font.width(acc);
				}
			}
			span.appendCodePoint(cp);
			return true;
		});
		// Flushing the tail makes a link that ends the line measure its full width.
		if (!span.isEmpty()) {
			acc.append(Component.literal(span.toString()).withStyle(spanStyle[0]));
		}
		// A run still open at the end of the line is registered here.
		if (activeTarget[0] != null) {
			int w = font.width(acc) - runStartX[0];
			registerInlineLink(g, lx + runStartX[0], ly, w, mx, my, activeTarget[0], openEntry, entryTitle);
		}
	}

	/** Hover highlight and tooltip for one link run, then its click registration. */
	private void registerInlineLink(GuiGraphicsExtractor g, int rx, int ry, int rw, int mx, int my, String target, Consumer<String> openEntry, UnaryOperator<String> entryTitle) {
		// A run that measures 0 px gets no highlight and no hit region.
		if (rw <= 0) {
			return;
		}
		// The hover box is one LINE_H tall, and the highlight fill is translucent (alpha 0x2E).
		if (mx >= rx && mx < rx + rw && my >= ry && my < ry + BookLayout.LINE_H) {
			g.fill(rx - 1, ry - 1, rx + rw + 1, ry + BookLayout.LINE_H - 1, 0x2E188898);
			// If the target has no known title or an empty one, the raw target id is shown
			// instead.
			String title = entryTitle.apply(target);
			hoverText = Component.literal((title == null || title.isEmpty()) ? target : title).withStyle(ChatFormatting.AQUA);
		}
		// The region is registered whether or not it is hovered, so clicks work without a prior
		// hover.
		clickables.add(new Clickable(rx, ry, rw, BookLayout.LINE_H, () -> openEntry.accept(target)));
	}

	private static void heading(GuiGraphicsExtractor g, Font font, BookLayout.View v, int x, int y) {
		// Heading lines start 7 px down at LINE_H spacing, and a translucent rule is drawn right
		// under the last one.
		int yy = y + 7;
		for (FormattedCharSequence l : v.headingLines()) {
			g.text(font, l, x + 6, yy, BookLayout.INK_GOLD, false);
			yy += BookLayout.LINE_H;
		}
		g.fill(x + 6, yy, x + BookLayout.PAGE_W - 6, yy + 1, 0x80804A0A);
	}

	private void drawCrafting(GuiGraphicsExtractor g, Font font, BookLayout.View v, int x, int y, int mx, int my) {
		// The view's kind decides the runtime type of extra, so a CRAFTING view whose extra is not
		// a Grid fails with a ClassCastException.
		BookLayout.Grid grid = (BookLayout.Grid) v.extra();
		heading(g, font, v, x, y);
		// Unlike the other kinds, a crafting page draws its heading unconditionally; the grid
		// starts 30 px in from the card edge.
		int x0 = x + 30, y0 = y + v.hh() + 6;
		// Dividing game time by 25 moves to the next alternative every 25 ticks. With no level, t
		// stays 0 and the first alternative shows.
		long t = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() / 25L : 0;
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				int sx = x0 + c * 18, sy = y0 + r * 18;
				GolemGui.slot(g, sx - 1, sy - 1);
				// Cells are stored row-major, so r=1, c=2 reads cell 5.
				ItemStack[] alts = grid.cells()[r * 3 + c];
				if (alts.length > 0) {
					// t modulo the count picks the alternative: with 3 alternatives and t = 7,
					// index 1 is shown.
					ItemStack s = alts[(int) (t % alts.length)];
					g.item(s, sx, sy);
					if (mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16) hoverStack = s;
				}
			}
		}
		// arrow → result
		int ax = x0 + 58, ay = y0 + 25;
		// The arrow shaft is 14×3, followed by a 4-column head that narrows by 2 px per column.
		g.fill(ax, ay, ax + 14, ay + 3, BookLayout.INK_GOLD);
		for (int i = 0; i < 4; i++) g.fill(ax + 14 + i, ay - 3 + i, ax + 15 + i, ay + 6 - i, BookLayout.INK_GOLD);
		// The result slot sits level with the grid's middle row.
		int rx = x0 + 80, ry = y0 + 18;
		GolemGui.slot(g, rx - 1, ry - 1);
		if (!grid.result().isEmpty()) {
			g.item(grid.result(), rx, ry);
			g.itemDecorations(font, grid.result(), rx, ry);
			if (mx >= rx && mx < rx + 16 && my >= ry && my < ry + 16) hoverStack = grid.result();
		}
	}

	/**
	 * Draws one ritual slot with its item (or fluid ghost) and registers it as a hover target.
	 */
	private void slotWithItem(GuiGraphicsExtractor g, Font font, ItemStack s, int sx, int sy, int mx, int my) {
		GolemGui.slot(g, sx - 1, sy - 1);
		// When drawGhost reports that it drew nothing, the stack is rendered as a normal item with
		// its decorations.
		if (!FluidIcons.drawGhost(g, font, s, sx, sy, true)) {
			g.item(s, sx, sy);
			g.itemDecorations(font, s, sx, sy);
		}
		// The hover box is the 16×16 icon area, not the slot frame around it.
		if (mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16) {
			hoverStack = s;
		}
	}

	private void drawRitual(GuiGraphicsExtractor g, Font font, BookLayout.View v, int x, int y, int mx, int my) {
		BookLayout.RitualData r = (BookLayout.RitualData) v.extra();
		if (v.hh() > 0) {
			heading(g, font, v, x, y);
		}
		// Row cursor: an unwrapped row takes 22 px, and a wrapped row takes 44 px for its two
		// strips.
		int cy = y + v.hh() + 8;
		for (BookLayout.RitualRow row : r.rows()) {
			// The wrap decision and the strip width come from BookLayout, so layout and drawing
			// use the same measurements.
			if (!BookLayout.ritualRowWraps(row)) {
				// one strip: inputs, + station, arrow, outputs, card-centered
				int total = BookLayout.ritualRowWidth(row);
				int cx = x + (BookLayout.PAGE_W - total) / 2;
				for (ItemStack in : row.inputs()) {
					// Each input gets an 18 px cell, with the icon 1 px in because slotWithItem
					// draws the frame at -1.
					slotWithItem(g, font, in, cx + 1, cy, mx, my);
					cx += 18;
				}
				drawRitualTail(g, font, row, cx, cy, mx, my);
				cy += 22;
			} else {
				// wrapped: inputs on top, then station → outputs
				int w1 = row.inputs().size() * 18;
				int cx1 = x + (BookLayout.PAGE_W - w1) / 2;
				for (ItemStack in : row.inputs()) {
					slotWithItem(g, font, in, cx1 + 1, cy, mx, my);
					cx1 += 18;
				}
				// This width matches drawRitualTail: 12 px for "+" plus an 18 px station slot
				// gives 30, the arrow takes 24, and each output takes 18. A row with a station and
				// two outputs is therefore 30 + 24 + 36 = 90 px.
				int w2 = (row.station().isEmpty() ? 0 : 30) + 24 + row.outputs().size() * 18;
				int cx2 = x + (BookLayout.PAGE_W - w2) / 2;
				// The tail goes on the second strip, 22 px below the inputs.
				drawRitualTail(g, font, row, cx2, cy + 22, mx, my);
				cy += 44;
			}
		}
		// Condition lines follow all rows, in dim ink.
		if (!r.condition().isEmpty()) {
			int yy = cy + 2;
			for (FormattedCharSequence l : r.condition()) {
				g.text(font, l, x + 8, yy, BookLayout.INK_DIM, false);
				yy += BookLayout.LINE_H;
			}
		}
	}

	/** The shared `<station> → <outputs>` tail of a ritual row, starting at `cx`. */
	private void drawRitualTail(GuiGraphicsExtractor g, Font font, BookLayout.RitualRow row, int cx, int cy, int mx, int my) {
		// The station is optional. When present it uses 12 px for the "+" sign and an 18 px slot
		// before the arrow.
		if (!row.station().isEmpty()) {
			g.text(font, "+", cx + 3, cy + 4, BookLayout.INK_GOLD, false);
			cx += 12;
			slotWithItem(g, font, row.station(), cx + 1, cy, mx, my);
			cx += 18;
		}
		// arrow
		g.fill(cx + 4, cy + 6, cx + 16, cy + 9, BookLayout.INK_GOLD);
		for (int i = 0; i < 4; i++) g.fill(cx + 16 + i, cy + 3 + i, cx + 17 + i, cy + 12 - i, BookLayout.INK_GOLD);
		cx += 24;
		for (ItemStack out : row.outputs()) {
			slotWithItem(g, font, out, cx + 1, cy, mx, my);
			cx += 18;
		}
	}

	/**
	 * One item drawn centered at 3× below the heading.
	 */
	private void drawSpotlight(GuiGraphicsExtractor g, Font font, BookLayout.View v, int x, int y, int mx, int my) {
		// For SPOTLIGHT views, extra must be the ItemStack itself.
		ItemStack s = (ItemStack) v.extra();
		heading(g, font, v, x, y);
		int iy = y + v.hh() + 6;
		// The push and pop keep the translate and scale local to this item. A 16 px icon at 3×
		// becomes 48 px, so starting 24 px left of x + 80 centres it on that column.
		g.pose().pushMatrix();
		g.pose().translate(x + 80 - 24f, iy);
		g.pose().scale(3f, 3f);
		g.item(s, 0, 0);
		g.pose().popMatrix();
		// The hover box matches the scaled 48×48 icon.
		if (mx >= x + 80 - 24 && mx < x + 80 + 24 && my >= iy && my < iy + 48) {
			hoverStack = s;
		}
	}

	/** Builds the block icon stacks used by the blueprint layers, once. */
	private void ensureBlueprintIcons() {
		if (bpExpanders == null) {
			bpBushing = new ItemStack(ModBlocks.CABLE_BUSHING.get());
			bpConduit = new ItemStack(ModBlocks.ATLAS_CONDUIT.get());
			bpAtlant = new ItemStack(ModBlocks.ATLAS_ATLANT.get());
			bpCore = new ItemStack(ModBlocks.ATLAS_CORE.get());
			bpCasing = new ItemStack(ModBlocks.ATLAS_CASING.get());
			bpExpanders = new ItemStack[] { bpCasing,
					new ItemStack(ModBlocks.CHANNEL_EXPANDER.get()),
					new ItemStack(ModBlocks.QUANTUM_CHANNEL_EXPANDER.get()) };
		}
	}

	private void drawBlueprint(GuiGraphicsExtractor g, Font font, BookLayout.View v, int x, int y, int mx, int my) {
		JsonObject d = v.data();
		// The "layer" key must be present and numeric. Layer 0 is the bottom pattern, layers 1 and
		// 2 share the expander ring, and any other value falls to the core layout.
		int layer = d.get("layer").getAsInt();
		if (v.hh() > 0) {
			heading(g, font, v, x, y);
		}
		ensureBlueprintIcons();
		// game time drives the cycling through the expander options
		long t = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() / 25L : 0;
		// Three 24 px cells make a 72 px grid centred on the card. The 14 px gap below the heading
		// leaves room for the north marker at gy - 11.
		int cell = 24, gx = x + (BookLayout.PAGE_W - cell * 3) / 2, gy = y + v.hh() + 14;
		// north marker above the grid
		g.centeredText(font, "▲ N", x + 80, gy - 11, BookLayout.INK_DIM);
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				// A corner is outside both the middle row and the middle column, which leaves the
				// four edge-centre cells as neither corner nor center.
				boolean corner = r != 1 && c != 1, center = r == 1 && c == 1;
				ItemStack s = switch (layer) {
					case 0 -> (corner || center) ? bpBushing : bpConduit;
					// Adding r*3+c staggers the edge cells so they show different expanders in the
					// same frame: at t = 0, edges 1, 3, 5 and 7 show indices 1, 0, 2 and 1.
					case 1, 2 -> corner ? bpAtlant : center ? bpConduit : bpExpanders[(int) ((t + r * 3 + c) % 3)];
					default -> center ? bpCore : bpCasing;
				};
				// Icons sit 3 px inside each cell, over a two-tone frame.
				int sx = gx + c * cell + 3, sy = gy + r * cell + 3;
				g.fill(sx - 3, sy - 3, sx + cell - 3, sy + cell - 3, 0xFF2A1A0E);
				g.fill(sx - 2, sy - 2, sx + cell - 4, sy + cell - 4, 0xFF16222B);
				g.item(s, sx, sy);
				if (mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16) hoverStack = s;
			}
		}
	}

	private static void drawTable(GuiGraphicsExtractor g, Font font, BookLayout.View v, int x, int y) {
		BookLayout.TableData t = (BookLayout.TableData) v.extra();
		// Without a heading the table starts 8 px down; with one it starts 4 px below the heading.
		int yy = y + 8;
		if (v.hh() > 0) {
			heading(g, font, v, x, y);
			yy = y + v.hh() + 4;
		}
		int[] widths = t.widths();
		int xx = x + 6;
		// Each column advances by widths[c], so widths needs an entry for every header and row
		// column.
		for (int c = 0; c < t.headerCells().size(); c++) {
			List<FormattedCharSequence> ls = t.headerCells().get(c);
			for (int i = 0; i < ls.size(); i++) g.text(font, ls.get(i), xx, yy + i * BookLayout.LINE_H, BookLayout.INK_GOLD, false);
			xx += widths[c];
		}
		// Rows start below the tallest header cell plus 1 px, with the rule drawn in that gap.
		yy += t.headerLines() * BookLayout.LINE_H + 1;
		g.fill(x + 6, yy - 1, x + BookLayout.PAGE_W - 6, yy, 0x80804A0A);
		for (int idx = 0; idx < t.rows().size(); idx++) {
			List<List<FormattedCharSequence>> cells = t.rows().get(idx);
			int rl = t.rowLines()[idx];
			// Even rows (0, 2, …) get a faint band as tall as their tallest cell, giving zebra
			// stripes.
			if (idx % 2 == 0) g.fill(x + 5, yy - 1, x + BookLayout.PAGE_W - 5, yy + rl * BookLayout.LINE_H, 0x18804A0A);
			xx = x + 6;
			for (int c = 0; c < cells.size(); c++) {
				List<FormattedCharSequence> ls = cells.get(c);
				for (int i = 0; i < ls.size(); i++) g.text(font, ls.get(i), xx, yy + i * BookLayout.LINE_H, BookLayout.INK, false);
				xx += widths[c];
			}
			// Rows are separated by a 2 px gap.
			yy += rl * BookLayout.LINE_H + 2;
		}
	}

	/** Counts the player's main and offhand inventory; checklist rows read the snapshot. */
	private void countInventory() {
		// The snapshot is cleared on every call so counts follow the current inventory.
		inventoryCounts.clear();
		LocalPlayer player = Minecraft.getInstance().player;
		// Without a player the map stays empty, so every row reads 0 and counts as missing unless
		// its need is 0 or less.
		if (player == null) return;
		for (ItemStack s : player.getInventory().getNonEquipmentItems()) {
			// Stacks of the same Item are summed, so stacks of 64 and 10 count as 74. The map is
			// identity-keyed on Item instances.
			if (!s.isEmpty()) inventoryCounts.merge(s.getItem(), s.getCount(), Integer::sum);
		}
		ItemStack off = player.getOffhandItem();
		if (!off.isEmpty()) inventoryCounts.merge(off.getItem(), off.getCount(), Integer::sum);
	}

	/** A small check/cross drawn from fills. */
	private static void drawCheck(GuiGraphicsExtractor g, int x, int y, boolean ok) {
		// The check is five 2×2 fills forming a tick; the cross is two diagonals of eight 2×1
		// fills each.
		if (ok) {
			int c = 0xFF2E7D32;
			g.fill(x, y + 4, x + 2, y + 6, c);
			g.fill(x + 2, y + 6, x + 4, y + 8, c);
			g.fill(x + 4, y + 4, x + 6, y + 6, c);
			g.fill(x + 6, y + 2, x + 8, y + 4, c);
			g.fill(x + 8, y + 0, x + 10, y + 2, c);
		} else {
			int c = 0xFF9B2C2C;
			for (int i = 0; i < 8; i++) {
				g.fill(x + i, y + i, x + i + 2, y + i + 1, c);
				g.fill(x + 7 - i, y + i, x + 9 - i, y + i + 1, c);
			}
		}
	}

	/** A check-off line per ingredient (icon · name · count vs need), an optional extra line, an ingredients verdict, and the ghost projection button. */
	private void drawChecklist(GuiGraphicsExtractor g, Font font, BookLayout.View v, int x, int y, int mx, int my, Runnable closeBook) {
		if (v.hh() > 0) {
			heading(g, font, v, x, y);
		}
		BookLayout.ChecklistData cl = (BookLayout.ChecklistData) v.extra();
		countInventory();
		int yy = y + v.hh() + 4;
		boolean all = true;
		for (BookLayout.ChecklistRow row : cl.rows()) {
			// A row is met when have ≥ need. all is combined with &=, so one short row fails the
			// verdict, while an empty row list leaves it true.
			int have = inventoryCounts.getOrDefault(row.item(), 0);
			boolean ok = have >= row.need();
			all &= ok;
			String counts = have + "/" + row.need();
			g.fill(x + 6, yy, x + 24, yy + 18, 0xFF2A1A0E);
			g.fill(x + 7, yy + 1, x + 23, yy + 17, 0xFF16222B);
			g.item(row.icon(), x + 7, yy + 1);
			// The name is cut to fit 108 px minus the count's width and a 4 px gap, so it does not
			// run into the count.
			g.text(font, font.plainSubstrByWidth(row.name(), 108 - font.width(counts) - 4), x + 28, yy + 5, BookLayout.INK, false);
			g.text(font, counts, x + BookLayout.PAGE_W - 22 - font.width(counts), yy + 5, ok ? 0xFF2E7D32 : 0xFF9B2C2C, false);
			drawCheck(g, x + BookLayout.PAGE_W - 18, yy + 4, ok);
			if (mx >= x + 7 && mx < x + 23 && my >= yy + 1 && my < yy + 17) hoverStack = row.icon();
			yy += 20;
		}
		// The optional row shows a bare count with no need or check mark and does not affect the
		// verdict.
		if (cl.optionalIcon() != null) {
			g.fill(x + 6, yy, x + 24, yy + 18, 0xFF2A1A0E);
			g.fill(x + 7, yy + 1, x + 23, yy + 17, 0xFF16222B);
			g.item(cl.optionalIcon(), x + 7, yy + 1);
			String counts = Integer.toString(inventoryCounts.getOrDefault(cl.optionalIcon().getItem(), 0));
			g.text(font, font.plainSubstrByWidth(cl.optionalName(), 108 - font.width(counts) - 4), x + 28, yy + 5, BookLayout.INK_DIM, false);
			g.text(font, counts, x + BookLayout.PAGE_W - 22 - font.width(counts), yy + 5, BookLayout.INK_DIM, false);
			if (mx >= x + 7 && mx < x + 23 && my >= yy + 1 && my < yy + 17) hoverStack = cl.optionalIcon();
			yy += 20;
		}
		// ingredients verdict
		drawCheck(g, x + 8, yy + 4, all);
		g.text(font, all ? HAVE_ALL : HAVE_NOT_ALL, x + 24, yy + 5, all ? 0xFF2E7D32 : 0xFF9B2C2C, false);
		yy += 18;
		// button toggling the ghost projection of this variant
		AtlasBlueprint.Variant var = cl.variant();
		// showing is captured when the page is drawn, and the click action acts on that value.
		boolean showing = GhostProjection.isShowing(var);
		int bx = x + 8, bw = 144, bh = 16;
		boolean hover = mx >= bx && mx < bx + bw && my >= yy && my < yy + bh;
		g.fill(bx, yy, bx + bw, yy + bh, 0xFF1A0F08);
		g.fill(bx + 1, yy + 1, bx + bw - 1, yy + bh - 1, hover ? 0xFF38D9D6 : 0xFFB8862B);
		g.fill(bx + 2, yy + 2, bx + bw - 2, yy + bh - 2, showing ? 0xFF1B4A48 : 0xFF3A2314);
		g.centeredText(font, showing ? GHOST_HIDE : GHOST_SHOW, bx + bw / 2, yy + 4, hover ? 0xFFFFE9A8 : 0xFFE8D8B0);
		// Clicking while the projection is showing clears it. Otherwise it starts the projection
		// for this variant and closes the book.
		clickables.add(new Clickable(bx, yy, bw, bh, () -> {
			if (showing) GhostProjection.clear();
			else {
				GhostProjection.start(var);
				closeBook.run();
			}
		}));
	}

	/** Whether the milestone with the given id is done, per the client's state. */
	private static boolean taskDone(String id) {
		// Ids other than these two always count as not done.
		return switch (id) {
			case "wither" -> ClientSecrets.wither();
			case "dimension" -> ClientSecrets.dimension();
			default -> false;
		};
	}

	/** Milestone rows: a check box, then the done or pending text. */
	private static void drawTasks(GuiGraphicsExtractor g, Font font, BookLayout.View v, int x, int y) {
		if (v.hh() > 0) heading(g, font, v, x, y);
		int yy = y + v.hh() + 4;
		for (BookLayout.TaskRow task : ((BookLayout.TasksData) v.extra()).rows()) {
			boolean done = taskDone(task.id());
			g.fill(x + 7, yy, x + 19, yy + 12, 0xFF2A1A0E);
			g.fill(x + 8, yy + 1, x + 18, yy + 11, done ? 0xFFE8F5E0 : 0xFFF2E6C8);
			if (done) drawCheck(g, x + 8, yy + 2, true);
			int ty = yy + 2;
			for (FormattedCharSequence l : (done ? task.doneLines() : task.pendingLines())) {
				g.text(font, l, x + 24, ty, done ? BookLayout.INK_DIM : BookLayout.INK, false);
				ty += BookLayout.LINE_H;
			}
			// A row advances past the taller of the 12 px box (plus a 2 px margin) and its text,
			// then adds a 4 px gap.
			yy = Math.max(yy + 14, ty) + 4;
		}
	}

	/**
	 * One centered 144×18 button per link; hovering shows the URL and clicking opens it.
	 * Buttons stack downward; the card doesn't clip, so a long list simply runs off-card.
	 */
	private void drawLinks(GuiGraphicsExtractor g, Font font, BookLayout.View v, int x, int y, int mx, int my, Consumer<String> openUrl) {
		if (v.hh() > 0) heading(g, font, v, x, y);
		BookLayout.LinksData data = (BookLayout.LinksData) v.extra();
		int yy = y + v.hh() + 6;
		int bx = x + 8, bw = 144, bh = 18;
		// Each button registers its own region, and stacks 22 px below the previous one.
		for (BookLayout.LinkButton btn : data.buttons()) {
			boolean hover = mx >= bx && mx < bx + bw && my >= yy && my < yy + bh;
			g.fill(bx, yy, bx + bw, yy + bh, 0xFF1A0F08);
			g.fill(bx + 1, yy + 1, bx + bw - 1, yy + bh - 1, hover ? 0xFF38D9D6 : 0xFFB8862B);
			g.fill(bx + 2, yy + 2, bx + bw - 2, yy + bh - 2, hover ? 0xFF1B4A48 : 0xFF3A2314);
			g.centeredText(font, btn.label(), bx + bw / 2, yy + 5, hover ? 0xFFFFE9A8 : 0xFFE8D8B0);
			if (hover) hoverText = Component.literal(btn.url()).withStyle(ChatFormatting.AQUA);
			String url = btn.url();
			clickables.add(new Clickable(bx, yy, bw, bh, () -> openUrl.accept(url)));
			yy += bh + 4;
		}
	}

	/** A framed square image, centered on the card. */
	private static void drawImage(GuiGraphicsExtractor g, Font font, BookLayout.View v, int x, int y) {
		BookLayout.ImageData img = (BookLayout.ImageData) v.extra();
		int size = img.size();
		// Without a heading the image starts 8 px down; with one it starts 4 px below the heading.
		int top = y + 8;
		if (v.hh() > 0) {
			heading(g, font, v, x, y);
			top = y + v.hh() + 4;
		}
		int ix = x + (BookLayout.PAGE_W - size) / 2;
		// A translucent frame extends 2 px past the image on every side.
		g.fill(ix - 2, top - 2, ix + size + 2, top + size + 2, 0x30301808);
		// The full 288×288 texture region is drawn scaled into a size×size square.
		g.blit(RenderPipelines.GUI_TEXTURED, img.texture(), ix, top, 0, 0, size, size, 288, 288, 288, 288);
	}
}
