// Stand-in for net.minecraft.core.particles.ParticleType (a kind of particle; nothing is drawn here): only what callers need.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    protected ParticleType() {
    }
}
