// Stand-in for mezz.jei.api.recipe.IRecipeLookup (a query for the shown recipes of one category): only what the mod calls.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.stream.Stream;

public interface IRecipeLookup<R> {
    IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> focuses);

    Stream<R> get();
}
