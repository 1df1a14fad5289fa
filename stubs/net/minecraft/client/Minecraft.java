// Stand-in for net.minecraft.client.Minecraft (host API, not served by any registry): only what the mod calls.
package net.minecraft.client;

public class Minecraft {
}
