// Stand-in for com.klikli_dev.occultism.api.common.blockentity.IStorageController (an Occultism storage controller block entity): only what the mod checks.
package com.klikli_dev.occultism.api.common.blockentity;

public interface IStorageController {
}
