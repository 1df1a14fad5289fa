// Stand-in for net.minecraft.client.gui.screens.ConfirmLinkScreen (asks before opening a web link): nothing is opened here,
// the link is printed.
package net.minecraft.client.gui.screens;

public class ConfirmLinkScreen {
    private ConfirmLinkScreen() {
    }

    public static void confirmLinkNow(Screen lastScreen, String url) {
        System.out.println("[client] link: " + url);
    }
}
