// Stand-in for net.minecraft.network.chat.FormattedText (text that can be read out plain): only what the mod calls.
package net.minecraft.network.chat;

public interface FormattedText {
    /** The plain text, without styles. */
    String getString();
}
