// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParam (a typed key of loot parameters): only what the mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParam<T>(String name) {
}
