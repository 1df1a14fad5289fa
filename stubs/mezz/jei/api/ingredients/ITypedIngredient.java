// Stand-in for mezz.jei.api.ingredients.ITypedIngredient (an ingredient with its type): only what the mod calls.
package mezz.jei.api.ingredients;

public interface ITypedIngredient<T> {
    IIngredientType<T> getType();

    T getIngredient();

    static <T> ITypedIngredient<T> of(IIngredientType<T> type, T ingredient) {
        return new ITypedIngredient<>() {
            @Override public IIngredientType<T> getType() { return type; }
            @Override public T getIngredient() { return ingredient; }
            @Override public String toString() { return String.valueOf(ingredient); }
        };
    }
}
