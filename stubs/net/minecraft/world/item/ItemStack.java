// Stand-in for net.minecraft.world.item.ItemStack (an item, a count and the item's components plus this stack's patch;
// equal-for-stacking when same item and same components): only what the mod calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.ItemCapability;

public final class ItemStack implements DataComponentGetter {
    public static final ItemStack EMPTY = new ItemStack();

    /** {"id": "ns:item", "count": n (absent = 1), "components": {patch} (absent = none)}; an empty stack is an error. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Item must not be minecraft:air");
            Map<String, T> map = new LinkedHashMap<>();
            map.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
            if (stack.count != 1) map.put("count", ops.createInt(stack.count));
            DataComponentPatch patch = stack.components.asPatch();
            if (!patch.isEmpty()) {
                DataResult<T> p = DataComponentPatch.CODEC.encodeStart(ops, patch);
                if (p.isError()) return p;
                map.put("components", p.getOrThrow());
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T idValue = map.get("id");
                if (idValue == null) return DataResult.error(() -> "No key id in " + map.keySet());
                DataResult<String> idString = ops.getStringValue(idValue);
                if (idString.isError()) return DataResult.error(() -> "id: not a string");
                Identifier id = Identifier.tryParse(idString.getOrThrow());
                Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
                if (item == null || item == Items.AIR) return DataResult.error(() -> "Unknown or empty item: " + idString.getOrThrow());
                int count = 1;
                if (map.containsKey("count")) {
                    DataResult<Number> n = ops.getNumberValue(map.get("count"));
                    if (n.isError()) return DataResult.error(() -> "count: not a number");
                    count = n.getOrThrow().intValue();
                    if (count < 1 || count > 99) {
                        int c = count;
                        return DataResult.error(() -> "Value " + c + " outside of range [1:99]");
                    }
                }
                DataComponentPatch patch = DataComponentPatch.EMPTY;
                if (map.containsKey("components")) {
                    DataResult<DataComponentPatch> p = DataComponentPatch.CODEC.parse(ops, map.get("components"));
                    if (p.isError()) return DataResult.error(() -> "components: " + p.error().get().message());
                    patch = p.getOrThrow();
                }
                return DataResult.success(new ItemStack(item, count, PatchedDataComponentMap.fromPatch(item.components(), patch)));
            });
        }
    };

    /** As CODEC, but an empty stack is written as (and read from) an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            return stack.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encodeStart(ops, stack);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> map = ops.getMap(input);
            if (map.isSuccess() && map.getOrThrow().isEmpty()) return DataResult.success(EMPTY);
            return CODEC.parse(ops, input);
        }
    };

    /** Count (0 = empty), then the item id and the component patch. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    ByteBufCodecs.VAR_INT.encode(buf, 0);
                    return;
                }
                ByteBufCodecs.VAR_INT.encode(buf, stack.count);
                // The item goes out as its id string; the game's codec writes the item's numeric
                // registry id, so the bytes from this stub do not match the game's network format.
                ByteBufCodecs.STRING_UTF8.encode(buf, BuiltInRegistries.ITEM.getKey(stack.item).toString());
                DataComponentPatch.STREAM_CODEC.encode(buf, stack.components.asPatch());
            },
            buf -> {
                int count = ByteBufCodecs.VAR_INT.decode(buf);
                if (count <= 0) return EMPTY;
                Identifier id = Identifier.parse(ByteBufCodecs.STRING_UTF8.decode(buf));
                Item item = BuiltInRegistries.ITEM.getOptional(id).orElseThrow(() -> new DecoderException("Unknown item " + id));
                DataComponentPatch patch = DataComponentPatch.STREAM_CODEC.decode(buf);
                return new ItemStack(item, count, PatchedDataComponentMap.fromPatch(item.components(), patch));
            });

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) throw new EncoderException("Empty ItemStack not allowed");
                OPTIONAL_STREAM_CODEC.encode(buf, stack);
            },
            buf -> {
                ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
                if (stack.isEmpty()) throw new DecoderException("Empty ItemStack not allowed");
                return stack;
            });

    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = StreamCodec.of(
            (buf, list) -> {
                ByteBufCodecs.VAR_INT.encode(buf, list.size());
                for (ItemStack s : list) OPTIONAL_STREAM_CODEC.encode(buf, s);
            },
            buf -> {
                int n = ByteBufCodecs.VAR_INT.decode(buf);
                if (n < 0 || n > buf.readableBytes()) throw new DecoderException("Bad list size " + n);
                List<ItemStack> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) out.add(OPTIONAL_STREAM_CODEC.decode(buf));
                return out;
            });

    private final Item item;
    private final PatchedDataComponentMap components;
    private int count;

    private ItemStack() {
        this.item = null;
        this.components = new PatchedDataComponentMap(DataComponentMap.EMPTY);
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, null);
    }

    private ItemStack(Item item, int count, PatchedDataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components != null ? components
                : new PatchedDataComponentMap(item == null ? DataComponentMap.EMPTY : item.components());
    }

    // ---- item and count

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItem().builtInRegistryHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return holder.value() == getItem();
    }

    public boolean isItemEnabled(FeatureFlagSet enabledFeatures) {
        return isEmpty() || getItem().isEnabled(enabledFeatures);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy());
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(n);
        return copy;
    }

    /** Takes up to n off this stack and returns them as a new stack. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    // ---- use

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public void mineBlock(Level level, BlockState state, BlockPos pos, Player player) {
        // The result of the item's mineBlock is dropped here; the game's ItemStack awards the
        // player the item-used statistic when it returns true.
        getItem().mineBlock(this, level, state, pos, player);
    }

    /** The stack's capability as registered for its item (RegisterCapabilitiesEvent.registerItem); null when none. */
    public <T, C> T getCapability(ItemCapability<T, C> capability, C context) {
        return capability.getCapability(this, context);
    }

    public <T> T getCapability(ItemCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    // ---- components

    @Override
    public <T> T get(DataComponentType<? extends T> type) {
        return components.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return components.has(type);
    }

    /** Sets a component; null removes it. Returns the previous value. */
    public <T> T set(DataComponentType<T> type, T value) {
        return components.set(type, value);
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        return components.remove(type);
    }

    public DataComponentMap getComponents() {
        return components;
    }

    public DataComponentPatch getComponentsPatch() {
        return components.asPatch();
    }

    public void applyComponents(DataComponentPatch patch) {
        components.applyPatch(patch);
    }

    public ItemStack getCraftingRemainder() {
        Item remainder = getItem().getCraftingRemainingItem();
        return remainder == null ? EMPTY : new ItemStack(remainder);
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    /** The picture part of an item's tooltip; none here. */
    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() {
        // Always empty in this stub; the game's ItemStack asks the item's own getTooltipImage for
        // it.
        return java.util.Optional.empty();
    }

    // ---- damage and enchantments

    public int getMaxDamage() {
        return getItem().getMaxDamage(this);
    }

    public boolean isDamageableItem() {
        // This stub ignores the UNBREAKABLE component; in the game a stack that has it is not
        // damageable.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE) && getMaxDamage() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    /** Wears the stack by amount; when it breaks, one is taken off and onBreak is told which item broke. */
    public void hurtAndBreak(int amount, ServerLevel level, LivingEntity entity, Consumer<Item> onBreak) {
        // Simpler than the game's hurtAndBreak: there Unbreaking can cut the amount, players with
        // infinite materials such as creative take no wear, a durability trigger fires for the
        // player, and a negative amount repairs, while this stub applies a positive amount as
        // given.
        if (!isDamageableItem() || amount <= 0) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }

    public boolean isEnchanted() {
        return !getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }

    /** The attribute modifiers this stack gives in that slot. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // Only the ATTRIBUTE_MODIFIERS component is read here; the game's ItemStack also passes
        // the modifiers that the stack's enchantments give for that slot.
        getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).forEach(slot, action);
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    // ---- comparisons

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || (a.getCount() == b.getCount() && isSameItemSameComponents(a, b));
    }

    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!matches(a.get(i), b.get(i))) return false;
        return true;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return (a.isEmpty() && b.isEmpty()) || a.components.equals(b.components);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        if (stack == null) return 0;
        return 31 * stack.getItem().hashCode() + (stack.isEmpty() ? 0 : stack.components.asPatch().hashCode());
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
