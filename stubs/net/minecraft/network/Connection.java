// Stand-in for net.minecraft.network.Connection (host API, not served by any registry): only what the mod calls.
package net.minecraft.network;

public class Connection {
}
