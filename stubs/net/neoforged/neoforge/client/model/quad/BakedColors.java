// Stand-in for net.neoforged.neoforge.client.model.quad.BakedColors (host API, not served by any registry): only what the mod calls.
package net.neoforged.neoforge.client.model.quad;

public class BakedColors {
}
