// Stand-in for net.minecraft.client.gui.components.Button (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.gui.components;

public class Button {
}
