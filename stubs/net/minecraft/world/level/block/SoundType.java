// Stand-in for net.minecraft.world.level.block.SoundType (a block's sound set; nothing is played here): only what the mod calls.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType WOOD = new SoundType("wood", 1.0F, 1.0F);
    public static final SoundType GLASS = new SoundType("glass", 1.0F, 1.0F);
    public static final SoundType METAL = new SoundType("metal", 1.0F, 1.5F);
    public static final SoundType ANVIL = new SoundType("anvil", 0.3F, 1.0F);
    public static final SoundType COPPER = new SoundType("copper", 1.0F, 1.0F);
    public static final SoundType AMETHYST = new SoundType("amethyst", 1.0F, 1.0F);
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block", 1.0F, 1.0F);
    public static final SoundType EMPTY = new SoundType("empty", 1.0F, 1.0F);

    private final String name;
    private final float volume;
    private final float pitch;

    public SoundType(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    @Override
    public String toString() {
        return "SoundType{" + name + "}";
    }
}
