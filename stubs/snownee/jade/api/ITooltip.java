// Stand-in for snownee.jade.api.ITooltip (the lines of a Jade tooltip): only what the mod calls.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

public interface ITooltip {
    void add(Component line);
}
