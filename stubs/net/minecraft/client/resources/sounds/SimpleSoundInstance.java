// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
