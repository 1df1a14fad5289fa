// Stand-in for net.neoforged.neoforge.common.util.FakePlayer (a server player with no client, used by machines): only what the mod calls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile);
    }

    @Override
    public boolean isSpectator() { return false; }
}
