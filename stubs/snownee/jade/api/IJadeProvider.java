// Stand-in for snownee.jade.api.IJadeProvider (a Jade provider with its id): only what the mod calls.
package snownee.jade.api;

import net.minecraft.resources.Identifier;

public interface IJadeProvider {
    Identifier getUid();
}
