// Stand-in for snownee.jade.api.IBlockComponentProvider (adds client tooltip lines for a looked-at block): only what the mod calls.
package snownee.jade.api;

import snownee.jade.api.config.IPluginConfig;

public interface IBlockComponentProvider extends IJadeProvider {
    void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config);
}
