package com.dradavio.recipe;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.client.book.BookModel;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/** The shipped data files load as the game loads them. */
class ShippedDataTest {
    /**
     * Relative path, resolved against the working directory, so the test runs from the project
     * root.
     */
    private static final Path RECIPES = Path.of("src/main/resources/data/golem_logix/recipe");

    @Test
    void everyShippedRecipeIsLoadedThroughItsSerializer() throws IOException {
        RecipeMap map = StandInLauncher.load().getRecipeManager().recipeMap();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(RECIPES)) {
            // Sorted, so the files are checked in a fixed order.
            files = walk.filter(f -> f.toString().endsWith(".json")).sorted().toList();
        }
        // An empty walk would let the loop pass without checking anything.
        assertFalse(files.isEmpty());
        for (Path f : files) {
            // Backslashes are replaced so ids match on Windows too, e.g. ars/foo.json →
            // golem_logix:ars/foo.
            String path = RECIPES.relativize(f).toString().replace('\\', '/').replaceFirst("\\.json$", "");
            Identifier id = Identifier.fromNamespaceAndPath("golem_logix", path);
            RecipeHolder<?> holder = map.byKey(ResourceKey.create(Registries.RECIPE, id));
            // ars/ and create/ files carry neoforge:mod_loaded: skipped (no error) while that mod is absent
            String mod = path.startsWith("ars/") ? "ars_nouveau" : path.startsWith("create/") ? "create" : null;
            if (mod != null && !ModList.get().isLoaded(mod)) {
                assertNull(holder, id + " is skipped while " + mod + " is not loaded");
                continue;
            }
            assertNotNull(holder, id + " is in the server's recipe map");
            // The file's "type" must name the serializer that decoded it.
            String type = JsonParser.parseString(Files.readString(f)).getAsJsonObject().get("type").getAsString();
            assertEquals(type, BuiltInRegistries.RECIPE_SERIALIZER.getKey(holder.value().getSerializer()).toString(),
                    id + " was decoded by its type's serializer");
            // Recipes of this mod's own types must decode to classes in com.dradavio.
            if (type.startsWith("golem_logix:"))
                assertTrue(holder.value().getClass().getName().startsWith("com.dradavio."), id + ": " + holder.value().getClass());
        }
    }

    @Test
    void guideBookLoadsItsCategoriesAndTheEntriesTheCodeOpens() {
        StandInLauncher.load(); // the items the icons name
        BookModel.invalidate(); // read for the client's language through its resource manager
        BookModel book = BookModel.get();
        assertFalse(book.categories.isEmpty(), "categories read from book/en_us.json");
        for (BookModel.Category c : book.categories) {
            assertFalse(c.entries.isEmpty(), c.id + " has entries");
            // A barrier icon means the item name in the book did not resolve.
            assertFalse(c.icon.is(Items.BARRIER), c.id + "'s icon names an item");
            for (BookModel.Entry e : c.entries) {
                // The same instance, so an entry shadowed by a duplicate id fails here.
                assertSame(e, book.byId.get(e.id), e.id + " is found by id");
                assertFalse(e.icon.is(Items.BARRIER), e.id + "'s icon names an item");
                assertFalse(e.pages.isEmpty(), e.id + " has pages");
                // Every parent id must name an entry in the book.
                for (String parent : e.parents) assertNotNull(book.byId.get(parent), e.id + "'s parent " + parent);
            }
        }
        // TerminalScreen opens the book on st_gear (BookScreen.openAt), which needs it found and shown
        BookModel.Entry gear = book.byId.get("st_gear");
        assertNotNull(gear, "st_gear");
        assertTrue(gear.visible(), "st_gear is shown");
    }
}
