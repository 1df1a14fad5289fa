// Stand-in for net.minecraft.core.particles.ParticleTypes (vanilla particle kinds; nothing is drawn here): only what the mod calls.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType CLOUD = new SimpleParticleType("cloud", false);
    public static final SimpleParticleType CRIT = new SimpleParticleType("crit", false);
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark", false);
    public static final SimpleParticleType ENCHANT = new SimpleParticleType("enchant", false);
    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType("enchanted_hit", false);
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod", false);
    public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType("snowflake", false);
    public static final SimpleParticleType SOUL = new SimpleParticleType("soul", false);
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType("soul_fire_flame", false);
    public static final SimpleParticleType SPLASH = new SimpleParticleType("splash", false);
    public static final SimpleParticleType WHITE_SMOKE = new SimpleParticleType("white_smoke", false);
    public static final SimpleParticleType WITCH = new SimpleParticleType("witch", false);

    private ParticleTypes() {
    }
}
