// Stand-in for com.klikli_dev.occultism.common.entity.spirit.SpiritEntity (an Occultism spirit: foliot, djinni, afrit, marid): only what the mod reaches.
package com.klikli_dev.occultism.common.entity.spirit;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class SpiritEntity extends LivingEntity {
    public SpiritEntity(EntityType<? extends SpiritEntity> type, Level level) {
        super(type, level);
    }
}
