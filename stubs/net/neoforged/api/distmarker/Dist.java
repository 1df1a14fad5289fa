// Stand-in for net.neoforged.api.distmarker.Dist (physical side): only what the mod uses.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
