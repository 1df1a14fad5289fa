// Stand-in for net.minecraft.client.KeyMapping (a key binding and its queued presses): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping {
    /** A group of bindings in the Controls screen. */
    public record Category(Identifier id) {
    }

    private final String name;
    private final IKeyConflictContext conflictContext;
    private final KeyModifier keyModifier;
    private final InputConstants.Key key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, Category category) {
        this(name, context, KeyModifier.NONE, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type, int keyCode,
                      Category category) {
        this.name = name;
        this.conflictContext = context;
        this.keyModifier = modifier;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public KeyModifier getKeyModifier() {
        return keyModifier;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return conflictContext;
    }

    /** Whether the event is this binding's key (the modifier is checked separately, through getKeyModifier). */
    public boolean matches(KeyEvent event) {
        // Only keysym bindings match; Minecraft also matches scancode bindings by scancode.
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key();
    }

    /** The held state is not kept here (nothing reads it). */
    public void setDown(boolean down) {
    }

    /** Takes one queued press; false once none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A press of the key arrived: one more queued press. */
    public void press() {
        clickCount++;
    }

    /** The key's name as shown, with its modifier. */
    public Component getTranslatedKeyMessage() {
        // Printable ASCII shows as its character, others as "key" and the code, untranslated.
        String k = key.getType() == InputConstants.Type.KEYSYM && key.getValue() >= 32 && key.getValue() < 127
                ? Character.toString((char) key.getValue()) : "key " + key.getValue();
        String mod = switch (keyModifier) {
            case CONTROL -> "Ctrl + ";
            case SHIFT -> "Shift + ";
            case ALT -> "Alt + ";
            case NONE -> "";
        };
        return Component.literal(mod + k);
    }
}
