// Stand-in for top.theillusivec4.curios.api.CuriosApi (Curios' entry point): only what the mod calls. Plain state: each
// player has a curios inventory (kept per UUID) whose slot kinds are those defined for players, read from
// data/*/curios/entities/*.json ("entities" naming player, "slots" listed) with sizes from data/*/curios/slots/<id>.json
// ("size", default 1).
package top.theillusivec4.curios.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosApi {
    private static Map<String, ISlotType> playerSlots;
    private static final Map<UUID, Inventory> INVENTORIES = new HashMap<>();

    private CuriosApi() {
    }

    /** The curios inventory of a player; empty for other entities. */
    public static synchronized Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (!(entity instanceof Player player)) return Optional.empty();
        // In this stub the inventory sits in a static map keyed by UUID and outlives the player
        // object, while Curios keeps it attached to the entity itself.
        return Optional.of(INVENTORIES.computeIfAbsent(player.getUUID(), id -> new Inventory(player)));
    }

    /** The slot kinds defined for players, by identifier. */
    public static synchronized Map<String, ISlotType> getPlayerSlots(Player player) {
        // The player argument is ignored in this stub, so every player gets the same slot kinds;
        // Curios uses it to pick the slot data of the player's side.
        return Collections.unmodifiableMap(slots());
    }

    private record SlotType(String getIdentifier, int getSize) implements ISlotType {}

    private static Map<String, ISlotType> slots() {
        // In this stub the definitions are read once from the classpath and cached for the rest of
        // the run, whereas Curios reloads them with data packs.
        if (playerSlots == null) {
            playerSlots = new LinkedHashMap<>();
            ResourceManager data = ResourceManager.classpath("data");
            for (Resource r : data.listResources("curios/entities", id -> id.getPath().endsWith(".json")).values()) {
                JsonObject o = read(r);
                boolean forPlayers = false;
                if (o.has("entities")) for (JsonElement e : o.getAsJsonArray("entities")) {
                    String s = e.getAsString();
                    forPlayers |= s.equals("player") || s.equals("minecraft:player");
                }
                if (!forPlayers || !o.has("slots")) continue;
                for (JsonElement e : o.getAsJsonArray("slots")) {
                    String slot = e.getAsString();
                    int size = 1;
                    for (Resource def : data.listResources("curios/slots",
                            id -> id.getPath().equals("curios/slots/" + slot + ".json")).values()) {
                        JsonObject d = read(def);
                        if (d.has("size")) size = d.get("size").getAsInt();
                    }
                    playerSlots.put(slot, new SlotType(slot, size));
                }
            }
        }
        return playerSlots;
    }

    private static JsonObject read(Resource r) {
        try (Reader in = r.openAsReader()) {
            JsonElement json = JsonParser.parseReader(in);
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static final class Stacks implements IDynamicStackHandler, ICurioStacksHandler {
        private final NonNullList<ItemStack> stacks;

        Stacks(int size) {
            stacks = NonNullList.withSize(size, ItemStack.EMPTY);
        }

        @Override public IDynamicStackHandler getStacks() { return this; }
        @Override public int getSlots() { return stacks.size(); }
        @Override public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }
        @Override public void setStackInSlot(int slot, ItemStack stack) { stacks.set(slot, stack); }
    }

    private static final class Inventory implements ICuriosItemHandler {
        private final Player player;
        private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

        Inventory(Player player) {
            this.player = player;
            reset();
        }

        @Override public Map<String, ICurioStacksHandler> getCurios() { return Collections.unmodifiableMap(curios); }

        @Override public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
            return Optional.ofNullable(curios.get(identifier));
        }

        @Override
        public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
            for (Map.Entry<String, ICurioStacksHandler> e : curios.entrySet()) {
                IDynamicStackHandler stacks = e.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack s = stacks.getStackInSlot(i);
                    if (!s.isEmpty() && filter.test(s)) return Optional.of(new SlotResult(new SlotContext(e.getKey(), player, i), s));
                }
            }
            return Optional.empty();
        }

        /** Rebuilds the slot kinds from the player definitions, empty. */
        @Override
        public void reset() {
            curios.clear();
            for (ISlotType t : getPlayerSlots(player).values()) curios.put(t.getIdentifier(), new Stacks(t.getSize()));
        }
    }
}
