// Stand-in for net.minecraft.client.gui.components.Tooltip (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.gui.components;

public class Tooltip {
}
