// Stand-in for net.minecraft.client.input.MouseButtonEvent (a mouse click at a GUI position): only what the mod calls.
package net.minecraft.client.input;

/** Button 0 left, 1 right, 2 middle; x and y in GUI pixels. */
public record MouseButtonEvent(double x, double y, int button) {
}
