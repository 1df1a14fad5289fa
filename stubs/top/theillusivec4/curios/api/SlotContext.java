// Stand-in for top.theillusivec4.curios.api.SlotContext (which curio slot of which entity): only what the mod calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

public record SlotContext(String identifier, LivingEntity entity, int index) {
}
