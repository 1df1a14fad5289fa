// Stand-in for mezz.jei.api.ingredients.IIngredientType (a kind of ingredient: items, fluids): only what the mod and the host call.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
