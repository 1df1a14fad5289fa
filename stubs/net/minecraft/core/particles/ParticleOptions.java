// Stand-in for net.minecraft.core.particles.ParticleOptions (what a particle call is given; nothing is drawn here): only what callers need.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
