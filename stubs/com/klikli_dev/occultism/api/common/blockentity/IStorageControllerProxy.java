// Stand-in for com.klikli_dev.occultism.api.common.blockentity.IStorageControllerProxy (a block entity linked to a storage controller): only what the mod calls.
package com.klikli_dev.occultism.api.common.blockentity;

import com.klikli_dev.occultism.api.common.data.GlobalBlockPos;
import javax.annotation.Nullable;

public interface IStorageControllerProxy {
    @Nullable
    GlobalBlockPos getLinkedStorageControllerPosition();
}
