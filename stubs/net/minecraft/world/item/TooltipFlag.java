// Stand-in for net.minecraft.world.item.TooltipFlag (whether tooltips are advanced / in creative): only what the mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new Default(false, false);
    TooltipFlag ADVANCED = new Default(true, false);

    boolean isAdvanced();

    boolean isCreative();

    record Default(boolean isAdvanced, boolean isCreative) implements TooltipFlag {
    }
}
