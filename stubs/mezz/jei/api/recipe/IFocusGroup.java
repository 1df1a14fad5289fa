// Stand-in for mezz.jei.api.recipe.IFocusGroup (the focuses a recipe layout is shown with): only what the mod and the host call.
package mezz.jei.api.recipe;

import java.util.List;

public interface IFocusGroup {
    List<IFocus<?>> getAllFocuses();

    default boolean isEmpty() {
        return getAllFocuses().isEmpty();
    }
}
