// Stand-in for Occultism's stable wormhole block entity (a proxy linked to a storage controller, the link saved with it): only what the mod reaches.
package com.klikli_dev.occultism.common.blockentity;

import com.klikli_dev.occultism.api.common.blockentity.IStorageControllerProxy;
import com.klikli_dev.occultism.api.common.data.GlobalBlockPos;
import com.klikli_dev.occultism.registry.OccultismBlocks;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class StableWormholeBlockEntity extends BlockEntity implements IStorageControllerProxy {
    @Nullable
    private GlobalBlockPos linked;

    public StableWormholeBlockEntity(BlockPos pos, BlockState state) {
        super(OccultismBlocks.STABLE_WORMHOLE_TYPE.get(), pos, state);
    }

    @Override
    @Nullable
    public GlobalBlockPos getLinkedStorageControllerPosition() {
        return linked;
    }

    public void setLinkedStorageControllerPosition(@Nullable GlobalBlockPos link) {
        linked = link;
        setChanged();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        linked = input.read("linkedStorageController", GlobalPos.CODEC)
                .map(g -> new GlobalBlockPos(g.pos(), g.dimension())).orElse(null);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (linked != null) {
            output.store("linkedStorageController", GlobalPos.CODEC, GlobalPos.of(linked.getDimensionKey(), linked.getPos()));
        }
    }
}
