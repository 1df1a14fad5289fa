// Stand-in for net.minecraft.world.item.SpawnEggItem (an item naming an entity type): only what the mod calls.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type, Properties properties) {
        super(properties);
        this.type = type;
        BY_ID.put(type, this);
    }

    /**
     * Ignores the stack's entity data, which the game also reads.
     */
    public static EntityType<?> getType(ItemStack stack) {
        return stack.getItem() instanceof SpawnEggItem egg ? egg.type : null;
    }

    public static Optional<Item> byId(EntityType<?> type) {
        return Optional.ofNullable(BY_ID.get(type));
    }
}
