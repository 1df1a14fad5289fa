// Stand-in for net.minecraft.client.multiplayer.ClientLevel (the client's copy of a level): filled each client tick from the
// server's level (block states, block entities through their update tag / data packet, game time); client tickers run on it.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    /** The last data-packet tag each block entity was given, to send only what changed. */
    private final Map<BlockPos, CompoundTag> sentTags = new HashMap<>();

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, RegistryAccess registries) {
        super(dimension, true, registries);
        this.connection = connection;
    }

    /**
     * Copies the server level's state: time, block states, and block entities (a new one is made by its block and loaded
     * from handleUpdateTag; after that, a block entity with an update packet gets onDataPacket whenever its packet's tag
     * changed, as the host sends it after a block update).
     */
    public void syncFrom(Level server) {
        gameTime = server.getGameTime();
        Map<BlockPos, BlockState> source = server.blockStatesView();
        for (BlockPos pos : List.copyOf(states.keySet())) {
            if (!source.containsKey(pos)) removeState(pos);
        }
        for (Map.Entry<BlockPos, BlockState> e : source.entrySet()) {
            BlockState old = states.get(e.getKey());
            if (old != e.getValue()) {
                if (old != null && old.getBlock() != e.getValue().getBlock()) removeState(e.getKey());
                states.put(e.getKey(), e.getValue());
                BlockEntity be = blockEntities.get(e.getKey());
                if (be != null) be.setBlockState(e.getValue());
            }
        }
        Map<BlockPos, BlockEntity> serverBes = server.blockEntitiesView();
        for (BlockPos pos : List.copyOf(blockEntities.keySet())) {
            if (!serverBes.containsKey(pos)) {
                removeBlockEntity(pos);
                sentTags.remove(pos);
            }
        }
        for (Map.Entry<BlockPos, BlockEntity> e : serverBes.entrySet()) syncBlockEntity(e.getKey(), e.getValue());
    }

    private void removeState(BlockPos pos) {
        states.remove(pos);
        if (blockEntities.containsKey(pos)) removeBlockEntity(pos);
        sentTags.remove(pos);
    }

    private void syncBlockEntity(BlockPos pos, BlockEntity serverBe) {
        if (serverBe.isRemoved()) return;
        BlockEntity mine = blockEntities.get(pos);
        if (mine != null && mine.getType() != serverBe.getType()) {
            removeBlockEntity(pos);
            mine = null;
        }
        if (mine == null) {
            BlockState state = getBlockState(pos);
            if (!(state.getBlock() instanceof EntityBlock eb)) return;
            mine = eb.newBlockEntity(pos, state);
            if (mine == null) return;
            setBlockEntity(mine);
            mine.handleUpdateTag(TagValueInput.create(registryAccess(), serverBe.getUpdateTag(registryAccess())));
            Packet<?> packet = serverBe.getUpdatePacket();
            if (packet instanceof ClientboundBlockEntityDataPacket p) sentTags.put(pos, p.getTag());
            return;
        }
        Packet<?> packet = serverBe.getUpdatePacket();
        if (packet instanceof ClientboundBlockEntityDataPacket p && !Objects.equals(sentTags.get(pos), p.getTag())) {
            sentTags.put(pos, p.getTag());
            mine.onDataPacket(connection.getConnection(), TagValueInput.create(registryAccess(), p.getTag()));
        }
    }

    /** Scheduled ticks run on the server only. */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    /** One client tick of the level: fresh block entities load, then every client ticker runs. */
    public void tick() {
        tickBlockEntities();
    }
}
