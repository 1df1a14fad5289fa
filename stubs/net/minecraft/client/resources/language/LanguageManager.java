// Stand-in for net.minecraft.client.resources.language.LanguageManager (the chosen language): English only.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String getSelected() {
        return "en_us";
    }
}
