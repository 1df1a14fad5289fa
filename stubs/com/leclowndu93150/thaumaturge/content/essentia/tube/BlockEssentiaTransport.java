// Stand-in for com.leclowndu93150.thaumaturge.content.essentia.tube.BlockEssentiaTransport (an essentia tube block): only
// what the mod calls. refreshConnections records, per tube, the faces with a tube, or a connectable essentia transport, beside them.
package com.leclowndu93150.thaumaturge.content.essentia.tube;

import com.leclowndu93150.thaumaturge.api.essentia.EssentiaAccess;
import com.leclowndu93150.thaumaturge.api.essentia.IEssentiaTransport;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class BlockEssentiaTransport extends Block {
    private static final Map<Level, Map<BlockPos, Set<Direction>>> CONNECTIONS = new WeakHashMap<>();

    public BlockEssentiaTransport(Properties properties) {
        super(properties);
    }

    public static synchronized void refreshConnections(Level level, BlockPos pos) {
        Set<Direction> faces = EnumSet.noneOf(Direction.class);
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            if (level.getBlockState(n).getBlock() instanceof BlockEssentiaTransport) faces.add(d);
            else {
                IEssentiaTransport t = EssentiaAccess.transport(level, n, d.getOpposite());
                if (t != null && t.isConnectable(d.getOpposite())) faces.add(d);
            }
        }
        CONNECTIONS.computeIfAbsent(level, l -> new HashMap<>()).put(pos.immutable(), faces);
    }

    /** Host side: the faces found by the last refresh of this tube (empty if never refreshed). */
    public static synchronized Set<Direction> connections(Level level, BlockPos pos) {
        Map<BlockPos, Set<Direction>> m = CONNECTIONS.get(level);
        Set<Direction> s = m == null ? null : m.get(pos);
        return s == null ? Set.of() : Set.copyOf(s);
    }
}
