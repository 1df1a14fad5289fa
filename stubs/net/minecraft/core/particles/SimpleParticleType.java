// Stand-in for net.minecraft.core.particles.SimpleParticleType (a particle kind that is its own options): only what callers need.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private final String name;

    protected SimpleParticleType(String name) {
        this.name = name;
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
