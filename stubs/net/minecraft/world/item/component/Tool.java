// Stand-in for net.minecraft.world.item.component.Tool (the tool component: per-block mining speed and whether it drops): only what the mod calls.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock, boolean canDestroyBlocksInCreative) {
    /** The first rule naming the block that gives a speed. */
    public float getMiningSpeed(BlockState state) {
        for (Rule rule : rules) {
            if (rule.speed.isPresent() && rule.matches(state)) return rule.speed.get();
        }
        return defaultMiningSpeed;
    }

    /** The first rule naming the block that says whether it drops. */
    public boolean isCorrectForDrops(BlockState state) {
        for (Rule rule : rules) {
            if (rule.correctForDrops.isPresent() && rule.matches(state)) return rule.correctForDrops.get();
        }
        return false;
    }

    public record Rule(HolderSet<Block> blocks, Optional<Float> speed, Optional<Boolean> correctForDrops) {
        public static Rule minesAndDrops(HolderSet<Block> blocks, float speed) {
            return new Rule(blocks, Optional.of(speed), Optional.of(true));
        }

        boolean matches(BlockState state) {
            return blocks.contains(state.getBlock().builtInRegistryHolder());
        }
    }
}
