// Stand-in for net.neoforged.neoforge.common.util.FakePlayerFactory (one fake player per level and profile): only what the mod calls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private record Key(ServerLevel level, GameProfile profile) {}

    private static final Map<Key, FakePlayer> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {}

    /** The fake player for this level and profile, made once; it is not added to the level's entities. */
    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile), k -> new FakePlayer(level, profile));
    }

    public static void unloadLevel(ServerLevel level) {
        PLAYERS.keySet().removeIf(k -> k.level == level);
    }
}
