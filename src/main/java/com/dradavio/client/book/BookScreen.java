/*
 * Runs the guide book screen: it keeps which category, entry and page spread are open and switches
 * between the entry map and the two-page article view. The constructor loads the visited entry ids
 * and restores the last state, either from the static lastState or from a state file. init then
 * sizes the book and the search box to the window and builds the article pages. Rendering and
 * every mouse handler convert screen pixels to book units with (pixel − origin) / scale, then hand
 * work to the map view or the page renderer. Which one gets it depends on whether openEntry is
 * null. The state is written back when the screen is removed.
 */
package com.dradavio.client.book;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * The guide book's GUI: category tabs along the left edge of the cover, the entry map with its
 * search box, and the two-page article view. Owns the state (open category / article, page spread,
 * search) and dispatches rendering between the map and page-spread views.
 */
public class BookScreen extends Screen {

    /** Last open tab, entry and page spread; also written to the state file. */
    private static String[] lastState = null;

    private final BookModel book = BookModel.get();
    private final BookMapView mapView = new BookMapView(book);
    private final BookPageRenderer pageRenderer = new BookPageRenderer();
    /**
     * Ids of opened entries, read from the progress file; they drive the unread markers on tabs
     * and are passed to the map.
     */
    private final Set<String> visited = new HashSet<>();
    /**
     * Reused by tabs(), which clears and refills it on every call, so a returned list is only
     * valid until the next call.
     */
    private final List<Integer> visibleTabs = new ArrayList<>();

    /**
     * Indexes all of book.categories, hidden ones included, not the slot a tab is drawn in.
     */
    private int categoryIndex = 0;
    private BookModel.Entry openEntry = null;
    /** Article pages built by {@link BookLayout}. */
    private List<BookLayout.View> views = new ArrayList<>();
    /** Current two-page spread. */
    private int spread = 0;
    /**
     * Null until the first init, which is why every use is guarded.
     */
    private EditBox search;

    /**
     * Set in init; together with originX/originY it maps screen pixels to the unscaled book
     * coordinates used by all drawing and hit tests.
     */
    private float scale = 1f;
    private int originX, originY;
    /**
     * Cleared at the start of each frame and set by drawTabs; it outranks the page renderer's
     * hover text.
     */
    private Component tabHoverText = null;

    public BookScreen() {
        super(Component.translatable("item.golem_logix.guide_book"));
        // restoreState runs before init, so a restored entry's pages are built, and its spread
        // clamped, only once init runs.
        loadVisited();
        restoreState();
    }

    static MutableComponent styled(String text) {
        return BookLayout.styled(text);
    }

    /** Runs {@link BookLayout}'s layout audit with the client font and returns the problems found. */
    public static List<String> auditLayout() {
        return BookLayout.auditLayout(Minecraft.getInstance().font);
    }

    /** Opens the book directly on an entry's page. */
    public static BookScreen openAt(String entryId) {
        // Primes lastState so the new screen's restoreState opens this entry at spread 0; an
        // unknown or hidden id falls back to the map of category 0.
        BookModel m = BookModel.get();
        BookModel.Entry e = m.byId.get(entryId);
        if (e != null && e.visible()) {
            lastState = new String[]{Integer.toString(m.categories.indexOf(e.category)), entryId, "0"};
        } else {
            lastState = new String[]{"0", "", "0"};
        }
        return new BookScreen();
    }

    private Path stateFile() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("golem_logix_book_state.txt");
    }

    private void restoreState() {
        // A state from this session wins; the file is read only when lastState is still null.
        String[] data = lastState;
        if (data == null) {
            try {
                Path file = stateFile();
                if (Files.exists(file)) {
                    List<String> lines = Files.readAllLines(file);
                    // A file with fewer than three lines restores nothing.
                    if (lines.size() >= 3) data = new String[]{lines.get(0), lines.get(1), lines.get(2)};
                }
            } catch (IOException ignored) {
            }
        }
        if (data == null || book.categories.isEmpty()) return;
        try {
            // An out-of-range index is clamped, e.g. "7" with three categories gives 2.
            categoryIndex = Mth.clamp(Integer.parseInt(data[0].trim()), 0, book.categories.size() - 1);
            BookModel.Entry e = data[1].isBlank() ? null : book.byId.get(data[1].trim());
            if (e != null && e.visible()) {
                openEntry = e;
                // The entry's own category overrides the saved index.
                categoryIndex = book.categories.indexOf(e.category);
                // Only the lower bound is applied here; init clamps the upper bound once the pages
                // exist. If this parse fails, the entry stays open at spread 0.
                spread = Math.max(0, Integer.parseInt(data[2].trim()));
            }
        } catch (NumberFormatException ignored) {
        }
    }

    private void saveState() {
        // Same three-value order that restoreState reads.
        lastState = new String[]{Integer.toString(categoryIndex),
                openEntry == null ? "" : openEntry.id, Integer.toString(spread)};
        try {
            Files.writeString(stateFile(), String.join("\n", lastState));
        } catch (IOException ignored) {
        }
    }

    @Override
    public void removed() {
        saveState();
        super.removed();
    }

    private Path progressFile() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("golem_logix_book.txt");
    }

    private void loadVisited() {
        try {
            Path file = progressFile();
            if (Files.exists(file)) visited.addAll(Files.readAllLines(file));
        } catch (IOException ignored) {
        }
    }

    private void markVisited(String id) {
        // The file is rewritten only when the id is new, and always with the whole set.
        if (visited.add(id)) {
            try {
                Files.writeString(progressFile(), String.join("\n", visited));
            } catch (IOException ignored) {
            }
        }
    }

    private BookModel.Category category() {
        if (book.categories.isEmpty()) return null;
        // If the saved tab is hidden, the first visible one is chosen; with none visible it falls
        // back to index 0.
        categoryIndex = Mth.clamp(categoryIndex, 0, book.categories.size() - 1);
        BookModel.Category c = book.categories.get(categoryIndex);
        if (c.visible()) return c;
        // The requested tab is hidden — step to the first visible one.
        for (int i = 0; i < book.categories.size(); i++) {
            if (book.categories.get(i).visible()) {
                categoryIndex = i;
                return book.categories.get(i);
            }
        }
        categoryIndex = 0;
        return book.categories.get(0);
    }

    @Override
    protected void init() {
        // Fits a 436-unit width and BookLayout.H height into the window with small margins, never
        // above 1 and never below 0.1. For example, a width of 300 gives (300 − 16) / 436 ≈ 0.65
        // when the height term is larger.
        scale = Math.max(0.1f, Math.min(1f, Math.min((width - 16f) / 436f, (height - 8f) / BookLayout.H)));
        // Centres the book width, then shifts right by 14 scaled units, leaving room for the tabs
        // drawn at negative x.
        originX = Math.round((width - BookLayout.W * scale) / 2f + 14f * scale);
        originY = Math.round((height - BookLayout.H * scale) / 2f);

        // init runs again on resize, so the typed query is copied into the new box.
        String previous = search != null ? search.getValue() : "";
        // Position and width follow the scale; the 12-pixel height does not.
        search = new EditBox(font, Math.round(originX + 254f * scale), Math.round(originY + 9f * scale),
                Math.round(106f * scale), 12, Component.translatable("gui.golem_logix.search"));
        search.setBordered(false);
        search.setMaxLength(40);
        search.setTextColor(-1517392);
        search.setHint(Component.translatable("gui.golem_logix.search").withStyle(ChatFormatting.DARK_GRAY));
        search.setValue(previous);
        // Every edit invalidates the map's cached search.
        search.setResponder(s -> mapView.invalidateSearch());
        mapView.invalidateSearch();
        addWidget(search);
        syncSearchVisibility();
        // Pages depend on the font, so they are rebuilt on every init and the spread is clamped
        // into the new range.
        if (openEntry != null) {
            views = BookLayout.buildViews(font, openEntry);
            spread = Mth.clamp(spread, 0, spreads() - 1);
        }
    }

    /** The search box only exists on the map view; hide it behind article pages. */
    private void syncSearchVisibility() {
        if (search != null) {
            // The local boolean shadows the mapView field; the box is shown and active only while
            // no entry is open.
            boolean mapView = openEntry == null;
            search.visible = mapView;
            search.active = mapView;
            if (!mapView) search.setFocused(false);
        }
    }

    /**
     * Opening an entry switches to its category, starts at the first spread, records the visit and
     * clears the query.
     */
    private void open(BookModel.Entry entry) {
        categoryIndex = book.categories.indexOf(entry.category);
        openEntry = entry;
        views = BookLayout.buildViews(font, entry);
        spread = 0;
        markVisited(entry.id);
        if (search != null) search.setValue("");
        mapView.invalidateSearch();
        syncSearchVisibility();
    }

    private void closeEntry() {
        openEntry = null;
        views = new ArrayList<>();
        mapView.invalidateSearch();
        syncSearchVisibility();
    }

    /**
     * Only http and https addresses reach the confirm-link screen; anything else is ignored.
     */
    private void openExternalLink(String url) {
        if (url == null) return;
        if (url.startsWith("https://") || url.startsWith("http://")) {
            ConfirmLinkScreen.confirmLinkNow(this, url);
        }
    }

    /**
     * A target is either a web address or an entry id; unknown or hidden ids do nothing.
     */
    private void openInlineTarget(String target) {
        if (target == null || target.isEmpty()) return;
        if (target.startsWith("https://") || target.startsWith("http://")) {
            openExternalLink(target);
            return;
        }
        BookModel.Entry e = book.byId.get(target);
        if (e != null && e.visible()) open(e);
    }

    private String inlineTargetTitle(String target) {
        BookModel.Entry e = book.byId.get(target);
        // Falls back to the raw target when no entry has that id.
        return e != null ? e.title : target;
    }

    private int spreads() {
        // Two views per spread, with at least one, e.g. 4 views give 2 spreads and 0 views give 1.
        return Math.max(1, views.size() / 2);
    }

    private String searchQuery() {
        return search == null ? "" : search.getValue();
    }

    // ---- rendering ---------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTicks) {
        // Hover state is rebuilt by each frame's drawing.
        pageRenderer.resetHover();
        tabHoverText = null;
        double bx = (mouseX - originX) / scale;
        double by = (mouseY - originY) / scale;

        // Drawing inside this matrix uses book units; it is popped before the search box, whose
        // position is already in screen pixels.
        g.pose().pushMatrix();
        g.pose().translate(originX, originY);
        g.pose().scale(scale, scale);

        // Tabs are drawn first so the cover, which starts at −6, overlaps their right ends and
        // they look tucked under it.
        drawTabs(g, (int) bx, (int) by);
        drawCover(g);
        if (openEntry == null) mapView.drawMap(g, font, book, category(), categoryIndex, visited, searchQuery(), (int) bx, (int) by, partialTicks);
        else pageRenderer.drawArticle(g, font, views, spread, spreads(), (int) bx, (int) by, this::onClose, this::openExternalLink, this::openInlineTarget, this::inlineTargetTitle);
        // Corner fittings go last so they sit above the cover and the page content.
        drawCorners(g);

        g.pose().popMatrix();
        if (openEntry == null && search != null) search.extractRenderState(g, mouseX, mouseY, partialTicks);

        // Tooltip priority: hovered item, then tab title, then page hover text, then the map tip,
        // the last only on the map.
        ItemStack hoverStack = pageRenderer.hoverStack();
        Component hover = tabHoverText != null ? tabHoverText : pageRenderer.hoverText();
        if (!hoverStack.isEmpty()) g.setTooltipForNextFrame(font, hoverStack, mouseX, mouseY);
        else if (hover != null) g.setTooltipForNextFrame(font, hover, mouseX, mouseY);
        else if (openEntry == null && mapView.hoverTip() != null) g.setComponentTooltipForNextFrame(font, mapView.hoverTip(), mouseX, mouseY);
    }

    /** Layered cover border around the 380x240 book area. */
    private static void drawCover(GuiGraphicsExtractor g) {
        // Each fill is inset from the last, giving a border that steps inward to the book area at
        // 0,0.
        g.fill(-6, -6, 386, 246, -15069432);
        g.fill(-4, -4, 384, 244, -11915750);
        g.fill(-3, -3, 383, 243, -10601694);
        g.fill(0, 0, BookLayout.W, BookLayout.H, -12967148);
    }

    /** Top-left corner of each 18x18 corner fitting. */
    private static final int[][] CORNERS = {{-6, -6}, {368, -6}, {-6, 228}, {368, 228}};

    private static void drawCorners(GuiGraphicsExtractor g) {
        for (int[] c : CORNERS) {
            // Nested squares inset by 1, 5 and 7 units inside the 18-unit fitting.
            g.fill(c[0], c[1], c[0] + 18, c[1] + 18, -9548265);
            g.fill(c[0] + 1, c[1] + 1, c[0] + 17, c[1] + 17, -4684245);
            g.fill(c[0] + 5, c[1] + 5, c[0] + 13, c[1] + 13, -9548265);
            g.fill(c[0] + 7, c[1] + 7, c[0] + 11, c[1] + 11, -13051434);
        }
    }

    // ---- category chapter tabs ---------------------------------------------

    private static final int TAB_STEP = 25;
    private static final int TAB_TOP = 15;

    private List<Integer> tabs() {
        visibleTabs.clear();
        for (int i = 0; i < book.categories.size(); i++) {
            if (book.categories.get(i).visible()) visibleTabs.add(i);
        }
        return visibleTabs;
    }

    private boolean hasUnread(BookModel.Category category) {
        for (BookModel.Entry entry : category.entries) {
            if (entry.visible() && !visited.contains(entry.id)) return true;
        }
        return false;
    }

    private static int tabStep(int visibleCount) {
        // Shares about 210 units of height between the tabs, capped at 25 and floored at 18, e.g.
        // 7 tabs give 25, 10 give 21 and 14 give 18.
        return Math.max(18, Math.min(TAB_STEP, 210 / Math.max(1, visibleCount)));
    }

    private int tabX(int i) {
        // The selected tab starts 4 units further left, so it sticks out.
        return i == categoryIndex ? -34 : -30;
    }

    /** Draws the visible category tabs on the left of the cover, the selected one sticking out further. */
    private void drawTabs(GuiGraphicsExtractor g, int mx, int my) {
        List<Integer> tabs = tabs();
        // With no level loaded the time stays 0, so the unread markers do not pulse.
        long time = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : 0L;
        int step = tabStep(tabs.size());
        int tabHeight = step - 1;
        for (int slot = 0; slot < tabs.size(); slot++) {
            int i = tabs.get(slot);
            BookModel.Category c = book.categories.get(i);
            int x = tabX(i), y = TAB_TOP + slot * step;
            // The hover area stops at −6, where the cover begins; a height of step − 1 leaves a
            // one-unit gap between tabs.
            boolean hover = mx >= x && mx < -6 && my >= y && my < y + tabHeight;
            g.fill(x, y, 2, y + tabHeight, -15069432);
            g.fill(x + 1, y + 1, 2, y + tabHeight - 1, hover ? -864144 : (i == categoryIndex ? -4684245 : -9548265));
            g.fill(x + 3, y + 3, 2, y + tabHeight - 3, -15326677);
            g.fill(x + 3, y + 3, x + 5, y + tabHeight - 3, c.color);
            g.item(c.icon, x + 7, y + (tabHeight - 16) / 2);
            // a small pulsing marker for unread entries
            if (hasUnread(c)) {
                // Alpha swings between 140 ± 115, i.e. 25 to 255, and the slot offset puts each
                // tab out of phase.
                int a = (int) (0x8c + 0x73 * Math.sin(time * 0.2 + slot));
                g.fill(x + 21, y + 3, x + 25, y + 7, (Mth.clamp(a, 0, 255) << 24) | 0x38D9D6);
            }
            if (hover) tabHoverText = Component.literal(c.title);
        }
    }

    // ---- input -------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        double mouseX = click.x(), mouseY = click.y();
        int button = click.button();
        double bx = (mouseX - originX) / scale, by = (mouseY - originY) / scale;

        if (button == 0) {
            // click a visible category tab
            List<Integer> tabs = tabs();
            int step = tabStep(tabs.size());
            for (int slot = 0; slot < tabs.size(); slot++) {
                int i = tabs.get(slot), x = tabX(i), y = TAB_TOP + slot * step;
                if (bx >= x && bx < -6 && by >= y && by < y + step - 1) {
                    categoryIndex = i;
                    closeEntry();
                    return true;
                }
            }
        }
        if (openEntry != null) {
            // While an article is open, only a left click goes to the page renderer, which can set
            // the spread or go back to the map.
            if (button == 0 && pageRenderer.clickArticle(bx, by, spread, spreads(), s -> spread = s, this::closeEntry)) return true;
            return super.mouseClicked(click, doubleClick);
        }
        // On the map a click is tried in order against search results, the banner, the search box
        // and finally a map drag.
        if (button == 0 && mapView.clickSearchResults(book, searchQuery(), bx, by, this::open)) return true;
        if (button == 0 && mapView.clickNoMagicBanner(book, bx, by, this::open)) return true;
        if (search != null) {
            if (button == 1 && search.isMouseOver(mouseX, mouseY)) { // right-click clears the filter
                search.setValue("");
                setFocused(search);
                return true;
            }
            if (search.mouseClicked(click, doubleClick)) {
                setFocused(search);
                return true;
            }
            // A click that misses the box takes focus away from it, so later keys reach the
            // screen's shortcuts.
            search.setFocused(false);
        }
        if (button == 0 && mapView.startDrag(book.categories.size(), bx, by)) return true;
        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dragX, double dragY) {
        // Dragging only pans the map; the article view ignores it.
        if (openEntry == null && mapView.mouseDragged(categoryIndex, book.categories.size(), scale, dragX, dragY)) return true;
        return super.mouseDragged(click, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        double bx = (click.x() - originX) / scale, by = (click.y() - originY) / scale;
        // The map view gets every release, with a null category while an article is open.
        BookModel.Category cat = openEntry == null ? category() : null;
        if (mapView.mouseReleased(cat, categoryIndex, bx, by, this::open)) return true;
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (openEntry == null) {
            double bx = (mouseX - originX) / scale, by = (mouseY - originY) / scale;
            if (mapView.mouseScrolled(categoryIndex, book.categories.size(), bx, by, scrollY)) return true;
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // Scrolling down moves to the next spread, within bounds; in the article view the scroll
        // is always consumed.
        if (scrollY < 0 && spread < spreads() - 1) spread++;
        else if (scrollY > 0 && spread > 0) spread--;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Escape first closes an article, then clears a focused non-empty query, and only
        // otherwise falls through to the default handling.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (openEntry != null) { closeEntry(); return true; }
            if (search != null && search.isFocused() && !search.getValue().isEmpty()) { search.setValue(""); return true; }
            return super.keyPressed(event);
        }
        if (openEntry != null) {
            // Right/D and Left/A turn spreads within range; Backspace goes back to the map.
            if ((key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_D) && spread < spreads() - 1) { spread++; return true; }
            if ((key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A) && spread > 0) { spread--; return true; }
            if (key == GLFW.GLFW_KEY_BACKSPACE) { closeEntry(); return true; }
            return super.keyPressed(event);
        }
        // While the box has focus, Enter opens the first search result and every other key goes to
        // the box, so shortcuts such as Tab do not fire.
        if (search != null && search.isFocused()) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                List<BookModel.Entry> results = mapView.searchResults(book, searchQuery());
                if (!results.isEmpty()) open(results.get(0));
                return true;
            }
            search.keyPressed(event);
            return true; // swallow typing while the filter is focused
        }
        // Tab or slash moves focus into the search box.
        if (search != null && (key == GLFW.GLFW_KEY_TAB || key == GLFW.GLFW_KEY_SLASH)) {
            search.setFocused(true);
            setFocused(search);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Characters reach the box only on the map and only while it has focus.
        if (openEntry == null && search != null && search.isFocused()) return search.charTyped(event);
        return super.charTyped(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the book is open.
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTicks) {
        // Dims the whole window with a translucent black fill.
        g.fill(0, 0, width, height, 0xB0000000);
    }
}
