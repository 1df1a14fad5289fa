// Stand-in for Occultism's storage controller block entity (a controller, which is also its own proxy): only what the mod reaches.
package com.klikli_dev.occultism.common.blockentity;

import com.klikli_dev.occultism.api.common.blockentity.IStorageController;
import com.klikli_dev.occultism.api.common.blockentity.IStorageControllerProxy;
import com.klikli_dev.occultism.api.common.data.GlobalBlockPos;
import com.klikli_dev.occultism.registry.OccultismBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StorageControllerBlockEntity extends BlockEntity implements IStorageController, IStorageControllerProxy {
    /** The items the controller stores (its item handler on every side; not saved by the stand-in). */
    public final SimpleContainer items = new SimpleContainer(27);

    public StorageControllerBlockEntity(BlockPos pos, BlockState state) {
        super(OccultismBlocks.STORAGE_CONTROLLER_TYPE.get(), pos, state);
    }

    @Override
    public GlobalBlockPos getLinkedStorageControllerPosition() {
        return getLevel() == null ? null : GlobalBlockPos.from(getLevel(), getBlockPos());
    }
}
