// Stand-in for net.minecraft.client.input.KeyEvent (a key press: GLFW key code, scancode, modifier bits): only what the mod calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public KeyEvent(int key) {
        this(key, 0, 0);
    }
}
