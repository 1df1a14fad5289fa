// Stand-in for net.minecraft.world.item.component.TooltipDisplay (which tooltip parts are hidden; passed through to appendHoverText): only what the mod calls.
package net.minecraft.world.item.component;

/**
 * No set of hidden components, unlike the game.
 */
public record TooltipDisplay(boolean hideTooltip) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
