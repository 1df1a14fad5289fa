/*
 * Turns each visible page of a book entry into paintable views: the page's JSON type picks a block
 * (crafting grid, image, ritual rows, table, spotlight item, blueprint checklist, tasks, link
 * buttons), its data is resolved once, and any title and body text are word-wrapped with the
 * client font. textStartY places the body text below the block, flow splits text that overflows
 * into continuation TEXT views that reuse the same page object, and buildViews pads the result to
 * an even count. Text goes through translateCodes and then styled, so {@code &x} and {@code §x}
 * codes and inline links share one path. auditLayout reruns buildViews with every page forced
 * visible and turns measured overflow into readable messages.
 */
package com.dradavio.client.book;

import com.dradavio.init.ModBlocks;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.system.AtlasBlueprint;
import com.dradavio.system.BookInlineLinks;
import com.dradavio.system.RecipeItems;
import com.dradavio.system.Recipes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/**
 * Layout from a {@link BookModel} entry to paintable lines and draw data, plus an audit
 * that reports table cells wider than their column, text with no room after its block,
 * and ritual rows that wrap too wide.
 */
final class BookLayout {
	static final int W = 380;
	static final int H = 240;
	static final int PAGE_W = 160;
	static final int PAGE_H = 206;
	static final int LEFT_PAGE_X = 16;
	static final int RIGHT_PAGE_X = 204;
	static final int PAGES_Y = 16;
	/**
	 * Vertical step for every wrapped line; heading height, table rows and task rows are all
	 * multiples of it plus fixed gaps.
	 */
	static final int LINE_H = 10;

	/**
	 * Packed ARGB colours with full alpha: INK is flow's default body colour, INK_GOLD marks
	 * headings and bullet marks, INK_DIM is not read in this class.
	 */
	static final int INK = 0xFF3B2A18;
	static final int INK_GOLD = 0xFF8A5A0B;
	static final int INK_DIM = 0xFF7A6446;
	/** Colour used for {@code §l} emphasis. */
	static final int INK_EMPHASIS = 0xFF8E2F12;
	/**
	 * Applied by styled to every inline link span, together with an underline.
	 */
	static final int INK_LINK = 0xFF106878;

	/** Width available for text on one page. */
	static final int TEXT_W = 148;

	/** Lowest y a text line may reach on one page. */
	static final int TEXT_BOTTOM_FULL = PAGE_H - 14;

	/**
	 * Path prefix joined by tex with a name and ".png" under the golem_logix namespace.
	 */
	static final String IMG = "textures/gui/book/";

	/**
	 * Page types that kindOf does not recognise fall back to TEXT.
	 */
	enum Kind { TEXT, CRAFTING, IMAGE, RITUAL, BLUEPRINT, TABLE, SPOTLIGHT, CHECKLIST, TASKS, LINKS }

	record Line(FormattedCharSequence seq, int x, int y, int color) {}
	/**
	 * Nine row-major slots of a 3×3 grid; each slot holds the alternative stacks for that slot,
	 * and an empty array means an empty slot.
	 */
	record Grid(ItemStack[][] cells, ItemStack result) {}
	record RitualRow(List<ItemStack> inputs, ItemStack station, List<ItemStack> outputs) {}
	record RitualData(List<RitualRow> rows, List<FormattedCharSequence> condition) {}
	record ImageData(Identifier texture, int size) {}
	/**
	 * headerLines and rowLines count wrapped lines per row (the tallest cell wins); totalHeight
	 * adds LINE_H per line plus 2 px per row, header included.
	 */
	record TableData(int[] widths, List<List<FormattedCharSequence>> headerCells, int headerLines,
	                 List<List<List<FormattedCharSequence>>> rows, int[] rowLines, int totalHeight) {}
	record ChecklistRow(Item item, ItemStack icon, String name, int need) {}
	record ChecklistData(AtlasBlueprint.Variant variant, List<ChecklistRow> rows, ItemStack optionalIcon, String optionalName) {}
	/**
	 * Both line lists come from the same text; doneLines carry a §m strike code, while the row
	 * height uses the pending lines.
	 */
	record TaskRow(String id, List<FormattedCharSequence> pendingLines, List<FormattedCharSequence> doneLines) {}
	record TasksData(List<TaskRow> rows, int totalHeight) {}
	record LinkButton(String label, String url) {}
	record LinksData(List<LinkButton> buttons, int totalHeight) {}

	/** One preformatted view: one page end carrying one block, plus wrapped body text if any. */
	record View(Kind kind, JsonObject data, List<FormattedCharSequence> headingLines, List<Line> lines,
	            int hh, Object extra) {
	}

	/**
	 * Case-insensitive: matches & before a hex digit, k–o or r, so "&L" and "&l" are both
	 * translated.
	 */
	private static final Pattern AMPERSAND_CODE = Pattern.compile("(?i)&([0-9a-fk-or])");

	private BookLayout() {
	}

	/** Translate {@code &x} colour and format codes ahead of {@link #styled(String)}. */
	private static String translateCodes(String s) {
		// For example "&lHot&r" becomes "§lHot§r"; any other & is left as it is.
		return AMPERSAND_CODE.matcher(s).replaceAll("§$1");
	}

	static Identifier tex(String name) {
		// For example tex("cover") gives golem_logix:textures/gui/book/cover.png.
		return Identifier.fromNamespaceAndPath("golem_logix", IMG + name + ".png");
	}

	/**
	 * Build a styled component from text with section codes ({@code §l} emphasis, {@code §m} strike,
	 * {@code §r} back to the ink) and inline links.
	 * <p>
	 * {@code §l} prints in the emphasis colour instead of bold. Link spans are underlined in the
	 * link colour and carry their target as insertion.
	 */
	static MutableComponent styled(String s) {
		MutableComponent out = Component.empty();
		Style style = Style.EMPTY;
		// The style carries across plain spans, so a code set before a link still applies after
		// it.
		for (BookInlineLinks.Span span : BookInlineLinks.split(s)) {
			if (span.linkTarget() == null) {
				style = appendFormatted(out, span.text(), style, Style.EMPTY);
				continue;
			}
			// A link starts from the current style, and its own §r returns to linkStyle, so codes
			// inside the link cannot remove its colour or underline; the style it returns is
			// dropped, so those codes do not leak into the text that follows.
			Style linkStyle = style.withColor(INK_LINK).withUnderlined(true)
					.withInsertion(span.linkTarget());
			appendFormatted(out, span.text(), linkStyle, linkStyle);
		}
		return out;
	}

	/**
	 * @param resetStyle style restored when {@code §r} is read
	 * @return the style in effect at the end of the text
	 */
	private static Style appendFormatted(MutableComponent out, String s, Style startStyle, Style resetStyle) {
		// Text is buffered until a § code is read, then flushed with the style in force, so each
		// run keeps its own style. For example "a§lb§rc" yields "a" in startStyle, "b" in the
		// emphasis colour and "c" in resetStyle.
		Style style = startStyle;
		StringBuilder seg = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A § as the last character has no code after it and is kept as literal text.
			if (c != '§' || i + 1 >= s.length()) {
				seg.append(c);
				continue;
			}
			if (seg.length() > 0) {
				out.append(Component.literal(seg.toString()).withStyle(style));
				seg.setLength(0);
			}
			// The code character is always consumed; an unknown code yields null and is dropped
			// without changing the style.
			ChatFormatting f = ChatFormatting.getByCode(Character.toLowerCase(s.charAt(i + 1)));
			i++;
			if (f == ChatFormatting.BOLD) style = style.withColor(INK_EMPHASIS);
			else if (f != null)
				style = f == ChatFormatting.RESET ? resetStyle : style.applyLegacyFormat(f);
		}
		if (seg.length() > 0) {
			out.append(Component.literal(seg.toString()).withStyle(style));
		}
		return style;
	}

	/** Word-wrap paragraphs, marking headings ({@code # text}, gold) and bullets ({@code • text}, indented). */
	private static List<List<Line>> flow(Font font, List<String> paras, int startY, int limitY, int firstLimitY) {
		// Returns one list of lines per page end; the first list stops at firstLimitY, and later
		// lists restart at y = 8 and stop at limitY. The list always holds at least one chunk,
		// which may be empty.
		List<List<Line>> chunks = new ArrayList<>();
		List<Line> cur = new ArrayList<>();
		int y = startY, limit = firstLimitY;
		for (String raw : paras) {
			String para = translateCodes(raw);
			int indent = 0, color = INK;
			String lead = null;
			// A heading gets 4 px of extra space above it; "• " and "- " both mark a bullet,
			// indented 8 px with a gold mark at x = 6.
			if (para.startsWith("# ")) {
				para = para.substring(2);
				color = INK_GOLD;
				y += 4;
			} else if (para.startsWith("• ") || para.startsWith("- ")) {
				para = para.substring(2);
				indent = 8;
				lead = "•";
			}
			List<FormattedCharSequence> wrapped = font.split(styled(para), TEXT_W - indent);
			for (int i = 0; i < wrapped.size(); i++) {
				// The break test runs before each line is placed: with y = 180 and limit 192, 180
				// + 10 = 190 fits, the next line would reach 200 and starts a new chunk at y = 8.
				// If the very first line does not fit, the first chunk stays empty.
				if (y + LINE_H > limit) {
					chunks.add(cur);
					cur = new ArrayList<>();
					y = 8;
					limit = limitY;
				}
				// The bullet mark goes only beside the first wrapped line, and it lands on the new
				// chunk when that line has just broken.
				if (lead != null && i == 0) {
					cur.add(new Line(Component.literal(lead).getVisualOrderText(), 6, y, INK_GOLD));
				}
				cur.add(new Line(wrapped.get(i), 6 + indent, y, color));
				y += LINE_H;
			}
			// 3 px gap after every paragraph, headings and bullets included.
			y += 3;
		}
		chunks.add(cur);
		return chunks;
	}

	/** Pre-layout all pages of an entry into paintable views. */
	static List<View> buildViews(Font font, BookModel.Entry entry) {
		// Continuation views reuse the page's JsonObject instance; auditLayout compares those by
		// identity to tell overflow apart from new pages.
		List<View> out = new ArrayList<>();
		for (JsonObject p : entry.pages) {
			// Hidden pages add no views, unless auditLayout has set BookModel.showAll.
			if (!BookModel.pageVisible(p)) continue;
			Kind kind = kindOf(p.get("type").getAsString());
			String title = p.has("title") ? p.get("title").getAsString() : null;
			Object extra = null;
			switch (kind) {
				case CRAFTING -> {
					Grid grid = resolveGrid(p);
					// A crafting title defaults to the result's name, or "?" when no result was
					// resolved.
					extra = grid;
					if (title == null)
						title = grid.result().isEmpty() ? "?" : grid.result().getHoverName().getString();
				}
				case IMAGE -> extra = new ImageData(tex(p.get("texture").getAsString()),
						p.has("size") ? p.get("size").getAsInt() : 144);
				case RITUAL -> extra = buildRitual(font, p);
				case TABLE -> extra = buildTable(font, p);
				case SPOTLIGHT -> {
					ItemStack item = parseStack(p.get("item").getAsString());
					extra = item;
					if (title == null)
						title = item.getHoverName().getString();
				}
				case CHECKLIST -> extra = buildChecklist(p);
				case TASKS -> extra = buildTasks(font, p);
				case LINKS -> extra = buildLinks(p);
				default -> {
				}
			}
			List<String> text = BookModel.strings(p, "text");
			List<FormattedCharSequence> headingLines = title == null ? List.of() : font.split(styled(title), TEXT_W);
			// Heading band height: a one-line title gives 7 + 10 + 4 = 21; with no title it is 0.
			int hh = title == null ? 0 : 7 + headingLines.size() * LINE_H + 4;
			// Text starts below the heading and the page's block.
			int start = textStartY(kind, hh, extra);
			// Both limits are the same, so continuation pages also stop at TEXT_BOTTOM_FULL.
			List<List<Line>> chunks = flow(font, text, start, TEXT_BOTTOM_FULL, TEXT_BOTTOM_FULL);
			for (int i = 0; i < chunks.size(); i++) {
				if (i == 0) {
					out.add(new View(kind, p, headingLines, chunks.get(0), hh, extra));
				} else { // overflow continues on the next page end
					out.add(new View(Kind.TEXT, p, List.of(), chunks.get(i), 0, null));
				}
			}
		}
		// Pad to an even number of views so pages stay in left/right pairs.
		if (out.size() % 2 == 1) out.add(new View(Kind.TEXT, new JsonObject(), List.of(), List.of(), 0, null));
		return out;
	}

	private static Kind kindOf(String type) {
		return switch (type) {
			case "crafting" -> Kind.CRAFTING;
			case "image" -> Kind.IMAGE;
			case "ritual" -> Kind.RITUAL;
			case "blueprint" -> Kind.BLUEPRINT;
			case "table" -> Kind.TABLE;
			case "spotlight" -> Kind.SPOTLIGHT;
			case "checklist" -> Kind.CHECKLIST;
			case "tasks" -> Kind.TASKS;
			case "links" -> Kind.LINKS;
			default -> Kind.TEXT;
		};
	}

	/** First text line per block type. */
	private static int textStartY(Kind kind, int hh, Object extra) {
		// The y just below each block, leaving a fixed gap. For example a titled crafting page
		// with hh = 21 starts its text at 21 + 6 + 54 + 12 = 93; an untitled image of default size
		// starts at 8 + 144 + 8 = 160.
		return switch (kind) {
			case TEXT -> hh > 0 ? hh + 2 : 8;
			// grid of 3×18 slots, then body text
			case CRAFTING -> hh + 6 + 3 * 18 + 12;
			case IMAGE -> {
				ImageData img = (ImageData) extra;
				yield (hh > 0 ? hh + 4 : 8) + img.size() + 8;
			}
			case RITUAL -> {
				RitualData r = (RitualData) extra;
				int condLines = r.condition().size();
				yield hh + 8 + ritualBlockHeight(r)
						+ (condLines > 0 ? condLines * LINE_H + 6 : 0) + 6;
			}
			case BLUEPRINT -> hh + 14 + 72 + 10;
			case TABLE -> hh + 4 + ((TableData) extra).totalHeight() + 8;
			case SPOTLIGHT -> hh + 6 + 3 * 16 + 10;
			// The optional row, when present, counts as one more 20 px row on top of the fixed 18
			// + 24 + 8 px.
			case CHECKLIST -> {
				ChecklistData cl = (ChecklistData) extra;
				int rows = cl.rows().size() + (cl.optionalIcon() != null ? 1 : 0);
				yield hh + 4 + rows * 20 + 18 + 24 + 8;
			}
			case TASKS -> hh + 4 + ((TasksData) extra).totalHeight() + 6;
			case LINKS -> hh + 6 + ((LinksData) extra).totalHeight() + 6;
		};
	}

	private static Grid resolveGrid(JsonObject d) {
		// Every slot starts as an empty array, so a missing recipe, client level or grid entry
		// still gives a paintable empty grid.
		ItemStack[][] cells = new ItemStack[9][];
		for (int i = 0; i < 9; i++) cells[i] = new ItemStack[0];
		ItemStack result = ItemStack.EMPTY;
		if (d.has("recipe")) {
			ClientLevel level = Minecraft.getInstance().level;
			Identifier id = Identifier.tryParse(d.get("recipe").getAsString());
			// Without a client level, or with an unparseable id or an unknown recipe, the grid is
			// left empty and the result stays EMPTY.
			if (level == null || id == null) return new Grid(cells, result);
			Optional<RecipeHolder<?>> holder = Recipes.byId(level, id);
			if (holder.isEmpty()) return new Grid(cells, result);
			RecipeHolder<?> rh = holder.get();
			result = RecipeItems.result(rh.value(), level);
			if (rh.value() instanceof ShapedRecipe shaped) {
				// The recipe's own width is mapped into the 3-wide grid: a 2×2 recipe fills slots
				// 0, 1, 3 and 4. Other recipe types show only the result.
				for (int r = 0; r < shaped.getHeight(); r++)
					for (int c = 0; c < shaped.getWidth(); c++)
						cells[r * 3 + c] = shaped.getIngredients().get(r * shaped.getWidth() + c)
								.map(RecipeItems::stacks).orElse(new ItemStack[0]);
			} else if (rh.value() instanceof ShapelessRecipe shapeless) {
				// Shapeless ingredients fill slots in order, and any past the ninth are ignored.
				List<Ingredient> ings = shapeless.placementInfo().ingredients();
				for (int i = 0; i < Math.min(9, ings.size()); i++)
					cells[i] = RecipeItems.stacks(ings.get(i));
			}
		} else if (d.has("grid")) {
			JsonArray arr = d.getAsJsonArray("grid");
			for (int i = 0; i < Math.min(9, arr.size()); i++) {
				JsonElement e = arr.get(i);
				// A null or empty string leaves that slot empty; the "result" key is read
				// unconditionally on this path.
				if (!e.isJsonNull() && !e.getAsString().isEmpty())
					cells[i] = new ItemStack[] { BookModel.stack(e.getAsString()) };
			}
			result = BookModel.stack(d.get("result").getAsString());
			if (d.has("count")) result.setCount(d.get("count").getAsInt());
		}
		return new Grid(cells, result);
	}

	/** Parse an “id*count” item spec; for a fluid ghost stack the count is its amount. */
	private static ItemStack parseStack(String spec) {
		// "id*count" sets the stack count, or the fluid amount for a fluid ghost stack; without
		// '*' the stack is left as BookModel.stack returns it. A non-numeric count throws
		// NumberFormatException.
		int star = spec.indexOf('*');
		ItemStack s = BookModel.stack(star < 0 ? spec : spec.substring(0, star));
		if (star >= 0) {
			int n = Integer.parseInt(spec.substring(star + 1));
			s = FluidGhostItem.is(s) ? FluidGhostItem.withAmount(s, n) : s.copyWithCount(n);
		}
		return s;
	}

	private static RitualData buildRitual(Font font, JsonObject d) {
		// The page-level station is the default for every row that names none.
		ItemStack defaultStation = d.has("station") ? parseStack(d.get("station").getAsString()) : ItemStack.EMPTY;
		List<RitualRow> rows = new ArrayList<>();
		// Without a "rows" array the page object itself is read as a single row.
		if (d.has("rows")) {
			for (JsonElement re : d.getAsJsonArray("rows"))
				rows.add(buildRitualRow(re.getAsJsonObject(), defaultStation));
		} else {
			rows.add(buildRitualRow(d, defaultStation));
		}
		// The condition is italic (§o) and wrapped 4 px narrower than body text.
		List<FormattedCharSequence> cond = d.has("condition")
				? font.split(styled("§o" + translateCodes(d.get("condition").getAsString())), TEXT_W - 4)
				: List.of();
		return new RitualData(rows, cond);
	}

	private static RitualRow buildRitualRow(JsonObject d, ItemStack defaultStation) {
		List<ItemStack> inputs = new ArrayList<>();
		for (String in : BookModel.strings(d, "inputs")) inputs.add(parseStack(in));
		ItemStack station = d.has("station") ? parseStack(d.get("station").getAsString()) : defaultStation;
		List<ItemStack> outputs = new ArrayList<>();
		for (String out : BookModel.strings(d, "outputs")) outputs.add(parseStack(out));
		return new RitualRow(inputs, station, outputs);
	}

	/** One row's pitch: input and output slots, plus the station slot when present. */
	static int ritualRowWidth(RitualRow row) {
		// 18 px per item slot, 30 px for the station and a fixed 24 px: 3 inputs, a station and 2
		// outputs give 54 + 30 + 24 + 36 = 144, which fits in 148, while 4 inputs give 162 and
		// wrap.
		return row.inputs().size() * 18 + (row.station().isEmpty() ? 0 : 30) + 24 + row.outputs().size() * 18;
	}

	/** Whether a row is wider than the page text width and wraps onto a second line. */
	static boolean ritualRowWraps(RitualRow row) {
		return ritualRowWidth(row) > TEXT_W;
	}

	/** Painted height of a ritual block given its wrap decisions. */
	static int ritualBlockHeight(RitualData r) {
		int h = 0;
		// A wrapped row takes two 22 px rows; the final 2 px gap is dropped, and the block is at
		// least 20 px tall even with no rows. For example one wrapped row and one plain row give
		// 66 − 2 = 64.
		for (RitualRow row : r.rows()) h += ritualRowWraps(row) ? 44 : 22;
		return Math.max(20, h - 2);
	}

	private static TableData buildTable(Font font, JsonObject d) {
		List<String> header = BookModel.strings(d, "header");
		JsonArray rawRows = d.has("rows") ? d.getAsJsonArray("rows") : new JsonArray();
		// The header decides the column count; with no header there is one column, and row cells
		// past the column count are ignored.
		int cols = Math.max(1, header.size());
		int[] widths = columnWidths(d, cols);

		List<List<FormattedCharSequence>> headerCells = new ArrayList<>(header.size());
		// Cells wrap to their column width minus 3 px, and each row is as tall as its tallest
		// cell. A one-line header plus rows of 1 and 2 lines gives 12 + 12 + 22 = 46.
		int hl = 1;
		for (int c = 0; c < header.size(); c++) {
			List<FormattedCharSequence> ls = cellLines(font, header.get(c), widths[c] - 3, true);
			headerCells.add(ls);
			hl = Math.max(hl, ls.size());
		}
		int totalHeight = hl * LINE_H + 2;
		List<List<List<FormattedCharSequence>>> rows = new ArrayList<>(rawRows.size());
		int[] rowLines = new int[rawRows.size()];
		int idx = 0;
		for (JsonElement re : rawRows) {
			JsonArray row = re.getAsJsonArray();
			List<List<FormattedCharSequence>> cells = new ArrayList<>(cols);
			int rl = 1;
			for (int c = 0; c < cols && c < row.size(); c++) {
				List<FormattedCharSequence> ls = cellLines(font, row.get(c).getAsString(), widths[c] - 3, false);
				cells.add(ls);
				rl = Math.max(rl, ls.size());
			}
			rows.add(cells);
			rowLines[idx++] = rl;
			totalHeight += rl * LINE_H + 2;
		}
		return new TableData(widths, headerCells, hl, rows, rowLines, totalHeight);
	}

	/** Wrap a table cell to its column width; header cells print in the emphasis colour. */
	private static List<FormattedCharSequence> cellLines(Font font, String text, int width, boolean bold) {
		MutableComponent c = styled(translateCodes(text));
		// The emphasis colour sits on an empty parent, so child text inherits it unless its own
		// codes set a colour.
		if (bold) c = Component.empty().withStyle((UnaryOperator<Style>) s -> s.withColor(INK_EMPHASIS)).append(c);
		return font.split(c, width);
	}

	private static int[] columnWidths(JsonObject d, int cols) {
		// An explicit "widths" entry wins by index, and missing entries use an equal share: with 3
		// columns that is 148 / 3 = 49 each, 147 in total. Widths are not checked against the page
		// here; auditTable reports that.
		int[] widths = new int[cols];
		JsonArray wa = d.has("widths") ? d.getAsJsonArray("widths") : null;
		int fallback = TEXT_W / cols;
		for (int i = 0; i < cols; i++)
			widths[i] = wa != null && i < wa.size() ? wa.get(i).getAsInt() : fallback;
		return widths;
	}

	private static AtlasBlueprint.Variant variantOf(JsonObject p) {
		// A missing or unrecognised variant falls back to FULL.
		return switch (p.has("variant") ? p.get("variant").getAsString() : "full") {
			case "tower" -> AtlasBlueprint.Variant.TOWER;
			case "saturator" -> AtlasBlueprint.Variant.SATURATOR;
			case "mainframe" -> AtlasBlueprint.Variant.MAINFRAME;
			case "catalog" -> AtlasBlueprint.Variant.CATALOG;
			default -> AtlasBlueprint.Variant.FULL;
		};
	}

	/** Blueprint materials: one row per required item, in requirements() order; the Full
	 *  blueprint adds an optional Channel Expander line. */
	private static ChecklistData buildChecklist(JsonObject p) {
		AtlasBlueprint.Variant var = variantOf(p);
		List<ChecklistRow> rows = new ArrayList<>();
		for (var e : AtlasBlueprint.requirements(var).entrySet()) {
			ItemStack icon = new ItemStack(e.getKey());
			rows.add(new ChecklistRow(e.getKey(), icon, icon.getHoverName().getString(), e.getValue()));
		}
		ItemStack optIcon = null;
		String optName = null;
		// Only the FULL variant adds the optional row, and its name ends with the translated
		// "optional" suffix.
		if (var == AtlasBlueprint.Variant.FULL) {
			optIcon = new ItemStack(ModBlocks.CHANNEL_EXPANDER.get());
			optName = optIcon.getHoverName().getString() + " "
					+ Component.translatable("gui.golem_logix.book.optional").getString();
		}
		return new ChecklistData(var, rows, optIcon, optName);
	}

	private static TasksData buildTasks(Font font, JsonObject p) {
		List<TaskRow> out = new ArrayList<>();
		int h = 0;
		if (p.has("tasks")) {
			for (JsonElement t : p.getAsJsonArray("tasks")) {
				JsonObject task = t.getAsJsonObject();
				String raw = translateCodes(task.get("text").getAsString());
				// Task text wraps 18 px narrower than body text; each task needs both "id" and
				// "text".
				List<FormattedCharSequence> pending = font.split(styled(raw), TEXT_W - 18);
				List<FormattedCharSequence> done = font.split(styled("§m" + raw), TEXT_W - 18);
				out.add(new TaskRow(task.get("id").getAsString(), pending, done));
				// Each task takes its pending line count times LINE_H plus 6 px.
				h += pending.size() * LINE_H + 6;
			}
		}
		return new TasksData(out, h);
	}

	/**
	 * Entries that lack a label or a url are skipped.
	 */
	private static LinksData buildLinks(JsonObject p) {
		List<LinkButton> out = new ArrayList<>();
		if (p.has("links")) {
			for (JsonElement e : p.getAsJsonArray("links")) {
				JsonObject obj = e.getAsJsonObject();
				if (obj.has("label") && obj.has("url")) {
					out.add(new LinkButton(obj.get("label").getAsString(), obj.get("url").getAsString()));
				}
			}
		}
		// 18 px per button plus 4 px between buttons: 3 buttons give 54 + 8 = 62.
		int totalHeight = out.isEmpty() ? 0 : out.size() * 18 + (out.size() - 1) * 4;
		return new LinksData(out, totalHeight);
	}

	/**
	 * Lay out every page once, with all pages visible, and report anything that would print
	 * broken. The views checked are the ones {@link #buildViews} produces.
	 */
	static List<String> auditLayout(Font font) {
		List<String> out = new ArrayList<>();
		// Forces hidden pages into the views; the finally block sets the flag back to false even
		// if a page throws while being built.
		BookModel.showAll = true;
		try {
			for (BookModel.Category c : BookModel.get().categories) for (BookModel.Entry e : c.entries) {
				List<View> views = buildViews(font, e);
				for (int i = 0; i < views.size(); i++) {
					View v = views.get(i);
					// A view is a continuation when it shares the page object with the view before
					// it and that object is not empty; block and table checks run only on the
					// first view of a page.
					boolean continuation = i > 0 && v.data() == views.get(i - 1).data()
							&& !v.data().entrySet().isEmpty();
					String which = auditName(v.data());
					if (!continuation && v.kind() == Kind.TABLE) {
						out.addAll(auditTable(font, e.id, v.data(), v.hh()));
					}
					if (!continuation && v.kind() == Kind.RITUAL) {
						out.addAll(auditRitual(e.id, i + 1, (RitualData) v.extra()));
					}
					// Overflow that carries only one or two lines onto a page end of its own is
					// reported; i + 1 is the view's 1-based position.
					if (continuation && v.lines().size() <= 2) {
						out.add(e.id + " page " + (i + 1) + " " + which + ": only "
								+ v.lines().size() + " line(s) carried over");
					}
					// the block leaves no room for the page's text on its own page
					if (!continuation && v.kind() != Kind.CHECKLIST && v.lines().isEmpty()
							&& !BookModel.strings(v.data(), "text").isEmpty()) {
						// When textStartY already lies past TEXT_BOTTOM_FULL, flow closes the
						// first chunk empty, so the block view has no lines and all of the text
						// lands on continuation views. Checklist pages are exempt from this check.
						out.add(e.id + " page " + (i + 1) + " " + which + ": no room for text after the picture");
					}
				}
			}
		} finally {
			BookModel.showAll = false;
		}
		return out;
	}

	/**
	 * Rebuilds the table on its own so its sizes match what buildTable gives the painted view.
	 */
	private static List<String> auditTable(Font font, String id, JsonObject d, int hh) {
		List<String> out = new ArrayList<>();
		List<String> header = BookModel.strings(d, "header");
		int cols = Math.max(1, header.size());
		int[] widths = columnWidths(d, cols);
		int total = 0;
		for (int w : widths) total += w;
		// For example three explicit widths of 60 add up to 180 and are reported against 148.
		if (total > TEXT_W) out.add(id + " table: columns " + total
				+ " px are wider than the page " + TEXT_W);
		// Same table bottom as textStartY uses for tables, without the trailing 8 px gap.
		int bottom = hh + 4 + buildTable(font, d).totalHeight();
		if (bottom > TEXT_BOTTOM_FULL) out.add(id + " table: " + bottom
				+ " px tall, the page has " + TEXT_BOTTOM_FULL);
		// a single word wider than its column cannot be wrapped and overhangs it
		List<String[]> cells = new ArrayList<>(); // text, role, column
		// Each entry is text, role and column index; header cells are marked "B", but they are
		// measured the same way as body cells.
		for (int c = 0; c < header.size(); c++) cells.add(new String[] { header.get(c), "B", String.valueOf(c) });
		if (d.has("rows")) for (JsonElement re : d.getAsJsonArray("rows")) {
			JsonArray row = re.getAsJsonArray();
			for (int c = 0; c < cols && c < row.size(); c++)
				cells.add(new String[] { row.get(c).getAsString(), "", String.valueOf(c) });
		}
		for (String[] cell : cells) {
			// The same inner width cellLines wraps to, so a word reported here is one the font
			// cannot break to fit.
			int w = widths[Integer.parseInt(cell[2])] - 3;
			// Each whitespace-separated word is styled and measured alone, so section codes inside
			// it add no width.
			for (String word : translateCodes(cell[0]).split("\\s+")) {
				MutableComponent wc = styled(word);
				int ww = font.width(wc);
				if (ww > w) out.add(id + " table word \"" + word
						+ "\" (" + ww + " px) is wider than its column (" + w + " px)");
			}
		}
		return out;
	}

	/** Report wrapped ritual rows whose halves are still wider than the page. */
	private static List<String> auditRitual(String id, int pageNo, RitualData r) {
		List<String> out = new ArrayList<>();
		// A wrapped row is split into its inputs and its station plus outputs, and each half must
		// fit in the text width: 9 inputs give 162 px and are reported.
		int maxW = TEXT_W;
		for (int idx = 0; idx < r.rows().size(); idx++) {
			RitualRow row = r.rows().get(idx);
			if (ritualRowWraps(row)) {
				int w1 = row.inputs().size() * 18;
				int w2 = (row.station().isEmpty() ? 0 : 30) + 24 + row.outputs().size() * 18;
				if (w1 > maxW || w2 > maxW)
					out.add(id + " page " + pageNo + " ritual row " + (idx + 1)
							+ ": wrapped width (" + w1 + "/" + w2 + ") exceeds " + maxW);
			}
		}
		return out;
	}

	/**
	 * Builds a label such as [crafting "Title" / first 40 characters of the text…], falling back
	 * to the recipe id, or no name at all, when there is no title.
	 */
	private static String auditName(JsonObject p) {
		String type = p.has("type") ? p.get("type").getAsString() : "?";
		String name = p.has("title") ? p.get("title").getAsString()
				: p.has("recipe") ? p.get("recipe").getAsString() : "";
		List<String> text = BookModel.strings(p, "text");
		String start = text.isEmpty() ? "" : text.get(0);
		return "[" + type + (name.isEmpty() ? "" : " \"" + name + "\"") + " / "
				+ (start.length() > 40 ? start.substring(0, 40) + "…" : start) + "]";
	}
}
