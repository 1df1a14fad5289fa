// Stand-in for net.minecraft.sounds.SoundEvents (vanilla sound events; some are holders as in the game): only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Sound events built from vanilla ids, a few wrapped in holders. None is put into a registry,
 * unlike the game, which registers every sound event it declares.
 */
public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime");
    public static final SoundEvent AMETHYST_BLOCK_HIT = register("block.amethyst_block.hit");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("block.amethyst_block.resonate");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = register("block.amethyst_cluster.break");
    public static final SoundEvent ANVIL_LAND = register("block.anvil.land");
    public static final SoundEvent ANVIL_PLACE = register("block.anvil.place");
    public static final SoundEvent BEACON_ACTIVATE = register("block.beacon.activate");
    public static final SoundEvent BEACON_DEACTIVATE = register("block.beacon.deactivate");
    public static final SoundEvent BOOK_PAGE_TURN = register("item.book.page_turn");
    public static final SoundEvent BREWING_STAND_BREW = register("block.brewing_stand.brew");
    public static final SoundEvent BUBBLE_COLUMN_UPWARDS_AMBIENT = register("block.bubble_column.upwards_ambient");
    public static final SoundEvent CHISELED_BOOKSHELF_INSERT = register("block.chiseled_bookshelf.insert");
    public static final SoundEvent CHISELED_BOOKSHELF_PICKUP = register("block.chiseled_bookshelf.pickup");
    public static final SoundEvent COMPARATOR_CLICK = register("block.comparator.click");
    public static final SoundEvent COPPER_BREAK = register("block.copper.break");
    public static final SoundEvent COPPER_DOOR_CLOSE = register("block.copper_door.close");
    public static final SoundEvent COPPER_DOOR_OPEN = register("block.copper_door.open");
    public static final SoundEvent COPPER_PLACE = register("block.copper.place");
    public static final SoundEvent END_PORTAL_FRAME_FILL = register("block.end_portal_frame.fill");
    public static final SoundEvent FIRE_EXTINGUISH = register("block.fire.extinguish");
    public static final SoundEvent FLINTANDSTEEL_USE = register("item.flintandsteel.use");
    public static final SoundEvent GLASS_BREAK = register("block.glass.break");
    public static final SoundEvent GLASS_HIT = register("block.glass.hit");
    public static final SoundEvent GLASS_PLACE = register("block.glass.place");
    public static final SoundEvent ILLUSIONER_MIRROR_MOVE = register("entity.illusioner.mirror_move");
    public static final SoundEvent IRON_DOOR_CLOSE = register("block.iron_door.close");
    public static final SoundEvent IRON_DOOR_OPEN = register("block.iron_door.open");
    public static final SoundEvent IRON_GOLEM_ATTACK = register("entity.iron_golem.attack");
    public static final SoundEvent ITEM_FRAME_REMOVE_ITEM = register("entity.item_frame.remove_item");
    public static final SoundEvent LAVA_EXTINGUISH = register("block.lava.extinguish");
    public static final SoundEvent LEVER_CLICK = register("block.lever.click");
    public static final SoundEvent SNOW_PLACE = register("block.snow.place");
    public static final SoundEvent WITHER_SPAWN = register("entity.wither.spawn");
    /**
     * Holder.direct wraps an event that is in no registry, whereas the game's sound holders are
     * registry references.
     */
    public static final Holder<SoundEvent> ITEM_BREAK = Holder.direct(register("entity.item.break"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = Holder.direct(register("block.note_block.bell"));
    public static final Holder<SoundEvent> SOUL_ESCAPE = Holder.direct(register("particle.soul_escape"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(register("ui.button.click"));

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name));
    }
}
