package com.dradavio.client.ghost;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;
import org.lwjgl.glfw.GLFW;

/**
 * All of the mod's keybindings, grouped under one Controls category.
 */
public final class GolemKeys {
    private GolemKeys() {}

    /** The category shown in Controls for every GOLEM.LOGIX binding. */
    public static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("golem_logix", "main"));

    /** Confirm: locks or unlocks the projection's anchor. Default Y. */
    public static final KeyMapping GHOST_CONFIRM = new KeyMapping(
            "key.golem_logix.ghost_confirm", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, CATEGORY);

    /** Cancel: clears the projection. Default N. */
    public static final KeyMapping GHOST_CANCEL = new KeyMapping(
            "key.golem_logix.ghost_cancel", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, CATEGORY);

    /** Opens the chronometer. Default Ctrl+E. */
    public static final KeyMapping OPEN_CHRONOMETER = new KeyMapping(
            "key.golem_logix.open_chronometer", KeyConflictContext.IN_GAME,
            KeyModifier.CONTROL,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E, CATEGORY);

}
