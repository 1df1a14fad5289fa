// Stand-in for mezz.jei.api.recipe.types.IRecipeType (a JEI recipe category's id and recipe class): only what the mod and the host call.
package mezz.jei.api.recipe.types;

import net.minecraft.resources.Identifier;

public interface IRecipeType<T> {
    Identifier getUid();

    Class<? extends T> getRecipeClass();

    static <T> IRecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new Simple<>(Identifier.fromNamespaceAndPath(namespace, path), recipeClass);
    }

    /** Equal when the ids are equal. */
    record Simple<T>(Identifier getUid, Class<? extends T> getRecipeClass) implements IRecipeType<T> {
        @Override
        public boolean equals(Object o) {
            return o instanceof IRecipeType<?> t && t.getUid().equals(getUid);
        }

        @Override
        public int hashCode() {
            return getUid.hashCode();
        }
    }
}
