// Stand-in for net.minecraft.world.level.storage.LevelResource (a named folder of a world save): only what the mod calls.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource DATA = new LevelResource("data");
}
