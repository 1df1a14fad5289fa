// Stand-in for net.minecraft.world.level.storage.loot.LootTable (a data-driven drop table, read from
// data/<namespace>/loot_table/<path>.json): only what the shipped block tables use. Pools with rolls and conditions,
// minecraft:item entries with their functions; the minecraft:copy_components function (from the block entity); the
// minecraft:survives_explosion and minecraft:block_state_property conditions. Anything else is refused when rolled.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public final class LootTable {
    private final JsonObject json;

    public LootTable(JsonObject json) {
        this.json = json;
    }

    /** Each pool whose conditions all hold rolls its number of times; each roll gives one of its entries, at random. */
    public List<ItemStack> getRandomItems(LootParams.Builder params) {
        List<ItemStack> out = new ArrayList<>();
        if (!json.has("pools")) return out;
        for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            if (!conditionsHold(pool, params)) continue;
            List<JsonElement> entries = pool.getAsJsonArray("entries").asList();
            // Rolls must be a plain integer here. Minecraft also accepts number providers such as
            // a uniform range, and adds bonus rolls.
            for (int roll = pool.get("rolls").getAsInt(); roll > 0; roll--) {
                // Every entry is equally likely here, whatever its weight; Minecraft picks entries
                // by weight.
                out.add(item(entries.get(params.getLevel().getRandom().nextInt(entries.size())).getAsJsonObject(), params));
            }
        }
        return out;
    }

    private static boolean conditionsHold(JsonObject pool, LootParams.Builder params) {
        if (!pool.has("conditions")) return true;
        for (JsonElement c : pool.getAsJsonArray("conditions")) {
            JsonObject condition = c.getAsJsonObject();
            boolean holds = switch (condition.get("condition").getAsString()) {
                // nothing here breaks blocks by explosion, so every drop survives
                case "minecraft:survives_explosion" -> true;
                case "minecraft:block_state_property" ->
                        stateMatches(condition, params.getOptionalParameter(LootContextParams.BLOCK_STATE));
                default -> throw new IllegalArgumentException("Loot condition not stood in for: " + condition);
            };
            if (!holds) return false;
        }
        return true;
    }

    /** The broken state is of the named block and has each listed property at the listed value. */
    private static boolean stateMatches(JsonObject condition, @Nullable BlockState state) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(condition.get("block").getAsString()));
        if (state == null || state.getBlock() != block) return false;
        for (Map.Entry<String, JsonElement> e : condition.getAsJsonObject("properties").entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(e.getKey());
            if (property == null || !valueName(state, property).equals(e.getValue().getAsString())) return false;
        }
        return true;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static ItemStack item(JsonObject entry, LootParams.Builder params) {
        if (!entry.get("type").getAsString().equals("minecraft:item"))
            throw new IllegalArgumentException("Loot entry not stood in for: " + entry);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString())));
        if (!entry.has("functions")) return stack;
        for (JsonElement f : entry.getAsJsonArray("functions")) {
            JsonObject function = f.getAsJsonObject();
            if (!function.get("function").getAsString().equals("minecraft:copy_components")
                    || !function.get("source").getAsString().equals("block_entity"))
                throw new IllegalArgumentException("Loot function not stood in for: " + function);
            List<Identifier> include = function.getAsJsonArray("include").asList().stream()
                    .map(i -> Identifier.parse(i.getAsString())).toList();
            copyComponents(params.getOptionalParameter(LootContextParams.BLOCK_ENTITY),
                    type -> include.contains(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type)), stack);
        }
        return stack;
    }

    /** The components of the block entity's that {@code which} takes onto its item (a dropped or picked block). */
    public static void copyComponents(@Nullable BlockEntity be, Predicate<DataComponentType<?>> which, ItemStack stack) {
        if (be == null) return;
        DataComponentMap map = be.collectComponents();
        for (DataComponentType<?> type : map.keySet()) if (which.test(type)) copyComponent(map, type, stack);
    }

    private static <T> void copyComponent(DataComponentMap map, DataComponentType<T> type, ItemStack stack) {
        stack.set(type, map.get(type));
    }
}
