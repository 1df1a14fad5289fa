// Stand-in for net.neoforged.neoforge.client.event.InputEvent (game bus: raw keyboard/mouse input): only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.input.KeyEvent;
import net.neoforged.bus.api.Event;

public abstract class InputEvent extends Event {
    protected InputEvent() {
    }

    /** A key was pressed, repeated or released (action is GLFW_PRESS, GLFW_REPEAT or GLFW_RELEASE). */
    public static class Key extends InputEvent {
        private final KeyEvent keyEvent;
        private final int action;

        public Key(KeyEvent keyEvent, int action) {
            this.keyEvent = keyEvent;
            this.action = action;
        }

        public KeyEvent getKeyEvent() {
            return keyEvent;
        }

        public int getAction() {
            return action;
        }
    }
}
