// Stand-in for net.minecraft.world.inventory.tooltip.TooltipComponent (a picture part of an item tooltip): only what the mod reaches.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
