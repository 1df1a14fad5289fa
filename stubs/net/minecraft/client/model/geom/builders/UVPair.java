// Stand-in for net.minecraft.client.model.geom.builders.UVPair (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.model.geom.builders;

public class UVPair {
}
