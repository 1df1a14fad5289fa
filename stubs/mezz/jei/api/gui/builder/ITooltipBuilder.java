// Stand-in for mezz.jei.api.gui.builder.ITooltipBuilder (collects tooltip lines): only what the mod calls.
package mezz.jei.api.gui.builder;

import net.minecraft.network.chat.Component;

public interface ITooltipBuilder {
    void add(Component line);
}
