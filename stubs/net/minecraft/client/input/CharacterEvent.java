// Stand-in for net.minecraft.client.input.CharacterEvent (a typed character): only what the mod calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public CharacterEvent(int codepoint) {
        this(codepoint, 0);
    }
}
