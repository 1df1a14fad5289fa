// Stand-in for net.minecraft.world.level.block.SoundType (a block's sound set; nothing is played here): only what the mod calls.
package net.minecraft.world.level.block;

/**
 * Holds only a name; the game's sound types carry volume, pitch and sound events.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType ANVIL = new SoundType("anvil");
    public static final SoundType COPPER = new SoundType("copper");
    public static final SoundType AMETHYST = new SoundType("amethyst");
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block");

    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "SoundType{" + name + "}";
    }
}
