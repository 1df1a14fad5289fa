// Stand-in for top.theillusivec4.curios.api.type.capability.ICurioStacksHandler (one slot kind of an entity's curios): only what the mod calls.
package top.theillusivec4.curios.api.type.capability;

import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();
}
