// Stand-in for mezz.jei.api.ingredients.ITypedIngredient (an ingredient with its type): only what the mod calls.
package mezz.jei.api.ingredients;

public interface ITypedIngredient<T> {
    IIngredientType<T> getType();

    T getIngredient();
}
