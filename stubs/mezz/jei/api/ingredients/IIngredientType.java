// Stand-in for mezz.jei.api.ingredients.IIngredientType (a kind of ingredient: items, fluids): only what the mod and the host call.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();

    /** The ingredient as this type, or null when it is of another class. */
    default T castIngredient(Object ingredient) {
        Class<? extends T> c = getIngredientClass();
        return c.isInstance(ingredient) ? c.cast(ingredient) : null;
    }
}
