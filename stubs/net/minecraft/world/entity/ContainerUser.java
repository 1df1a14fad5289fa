// Stand-in for net.minecraft.world.entity.ContainerUser (whoever opens a container): only what the mod calls.
package net.minecraft.world.entity;

public interface ContainerUser {
    LivingEntity getLivingEntity();
}
