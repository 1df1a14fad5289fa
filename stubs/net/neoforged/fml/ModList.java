// Stand-in for net.neoforged.fml.ModList (which mods are present): golem_logix and the stood-in mods are loaded,
// unless -Dgolem_logix.standin.unload=jei,curios,... turns some off.
package net.neoforged.fml;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ModList {
    private static final List<String> STOOD_IN = List.of("minecraft", "neoforge", "golem_logix", "jei", "jade",
            "curios", "occultism", "thaumaturge", "ars_nouveau");
    private static final ModList INSTANCE = new ModList();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        // Fixed list, unlike NeoForge, which reports mods actually loaded.
        return loaded().contains(modId);
    }

    private static Set<String> loaded() {
        Set<String> ids = new HashSet<>(STOOD_IN);
        String off = System.getProperty("golem_logix.standin.unload", "");
        for (String id : off.split(",")) ids.remove(id.trim());
        return ids;
    }
}
