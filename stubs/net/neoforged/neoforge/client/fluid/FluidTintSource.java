// Stand-in for net.neoforged.neoforge.client.fluid.FluidTintSource (host API, not served by any registry): only what the mod calls.
package net.neoforged.neoforge.client.fluid;

public class FluidTintSource {
}
