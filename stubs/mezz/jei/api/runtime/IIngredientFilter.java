// Stand-in for mezz.jei.api.runtime.IIngredientFilter (JEI's search box): only what the mod calls.
package mezz.jei.api.runtime;

public interface IIngredientFilter {
    String getFilterText();

    void setFilterText(String filterText);
}
