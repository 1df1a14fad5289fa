// Stand-in for net.neoforged.neoforge.client.network.ClientPacketDistributor (host API, not served by any registry): only what the mod calls.
package net.neoforged.neoforge.client.network;

public class ClientPacketDistributor {
}
