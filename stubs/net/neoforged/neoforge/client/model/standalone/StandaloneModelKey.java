// Stand-in for net.neoforged.neoforge.client.model.standalone.StandaloneModelKey (host API, not served by any registry): only what the mod calls.
package net.neoforged.neoforge.client.model.standalone;

public class StandaloneModelKey {
}
