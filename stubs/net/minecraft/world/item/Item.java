// Stand-in for net.minecraft.world.item.Item (an item kind: default components from its Properties, and the hooks the
// mod's items override; NeoForge's item extension methods live here too): only what the mod calls.
package net.minecraft.world.item;

import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Item implements ItemLike {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");

    private final Holder.Reference<Item> builtInRegistryHolder = BuiltInRegistries.ITEM.createIntrusiveHolder(this);
    private final DataComponentMap components;
    private final String descriptionId;
    private final boolean canRepair;
    private final Item craftingRemainingItem;

    public Item(Properties properties) {
        this.components = properties.components.build();
        this.canRepair = properties.canRepair;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        Identifier id = properties.id == null ? null : properties.id.identifier();
        // With no id set, this stub falls back to a fixed key; the game's Item constructor instead
        // fails with "Item id not set".
        this.descriptionId = id == null ? "item.unregistered"
                : (properties.blockPrefix ? "block." : "item.") + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return builtInRegistryHolder;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public DataComponentMap components() {
        return components;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    /** What stays in the grid when this is used in crafting (a bucket for a water bucket); null for nothing. */
    public Item getCraftingRemainingItem() {
        return craftingRemainingItem;
    }

    public void onCraftedBy(ItemStack stack, Player player) {
    }

    public FeatureFlagSet requiredFeatures() {
        // Always the empty set in this stub, so isEnabled is true for every item; the game's Item
        // returns the feature flags given by its Properties.
        return FeatureFlagSet.of();
    }

    public boolean isEnabled(FeatureFlagSet enabledFeatures) {
        return requiredFeatures().isSubsetOf(enabledFeatures);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Always PASS in this stub; the game's Item.use starts consuming a stack that has a
        // consumable component and swaps in a stack whose equippable component is swappable.
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> lines, TooltipFlag flag) {
    }

    public boolean isFoil(ItemStack stack) {
        return stack.isEnchanted();
    }

    /** A tool wears by its damage per block when it mines something that is not instantly broken. */
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        Tool tool = stack.get(DataComponents.TOOL);
        if (tool == null) return false;
        if (level instanceof ServerLevel server && state.getDestroySpeed(level, pos) != 0.0F && tool.damagePerBlock() > 0) {
            stack.hurtAndBreak(tool.damagePerBlock(), server, miner, broken -> { });
        }
        return true;
    }

    /** What the player looks at within reach (block outlines; fluids per fluidMode). */
    protected static BlockHitResult getPlayerPOVHitResult(Level level, Player player, ClipContext.Fluid fluidMode) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluidMode, player));
    }

    public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity miner) {
        return true;
    }

    public float getDestroySpeed(ItemStack stack, BlockState state) {
        Tool tool = stack.get(DataComponents.TOOL);
        return tool != null ? tool.getMiningSpeed(state) : 1.0F;
    }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        Tool tool = stack.get(DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }

    public boolean isBarVisible(ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(ItemStack stack) {
        return Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage());
    }

    public int getBarColor(ItemStack stack) {
        float f = Math.max(0.0F, (stack.getMaxDamage() - (float) stack.getDamageValue()) / stack.getMaxDamage());
        return java.awt.Color.HSBtoRGB(f / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }

    // ---- NeoForge's item extension

    public int getMaxDamage(ItemStack stack) {
        return stack.getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public boolean isCombineRepairable(ItemStack stack) {
        return canRepair && stack.isDamageableItem();
    }

    public boolean canGrindstoneRepair(ItemStack stack) {
        return false;
    }

    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) {
        // Always false in this stub; NeoForge's default accepts an enchanted book or any stack the
        // enchantment lists as supported, so isPrimaryItemFor is false here too unless a subclass
        // overrides this.
        return false;
    }

    public boolean isPrimaryItemFor(ItemStack stack, Holder<Enchantment> enchantment) {
        return supportsEnchantment(stack, enchantment);
    }

    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return !oldStack.equals(newStack);
    }

    public boolean shouldCauseBlockBreakReset(ItemStack oldStack, ItemStack newStack) {
        return !(newStack.is(oldStack.getItem()) && ItemStack.isSameItemSameComponents(oldStack, newStack));
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ITEM.getResourceKey(this).map(ResourceKey::identifier).orElse(null);
        return id != null ? id.toString() : getClass().getSimpleName();
    }

    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        HolderLookup.Provider registries();
    }

    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, 64)
                .set(DataComponents.ENCHANTMENTS, net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY);
        private ResourceKey<Item> id;
        private boolean blockPrefix;
        private boolean canRepair = true;
        private Item craftingRemainingItem;
        private int enchantability;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int max) {
            return component(DataComponents.MAX_STACK_SIZE, max);
        }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties setNoCombineRepair() {
            this.canRepair = false;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        public Properties enchantable(int enchantability) {
            // Only stored, and nothing reads it; the game's Properties.enchantable sets the
            // ENCHANTABLE component on the item instead.
            this.enchantability = enchantability;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockPrefix = true;
            return this;
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }
    }
}
