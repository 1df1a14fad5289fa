// Stand-in for net.minecraft.client.multiplayer.ClientLevel (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
