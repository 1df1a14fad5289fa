// Stand-in for net.minecraft.client.player.LocalPlayer (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.player;

public class LocalPlayer {
}
