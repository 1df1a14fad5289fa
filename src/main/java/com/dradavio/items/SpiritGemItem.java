package com.dradavio.items;

import com.dradavio.config.GolemConfig;
import com.dradavio.system.OccultismMachineMath;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jetbrains.annotations.Nullable;

/**
 * Spirit gems — four tiers (Foliot/Djinni/Afrit/Marid), each with its own Source rate and
 * durability. Remaining Source = remaining durability × {@link #sourcePerDurability()}.
 *
 * <p>{@link #getMaxDamage} reads the tier's configurable cap. {@link #isCombineRepairable} and
 * {@link #canGrindstoneRepair} are false, and Mending is refused by both
 * {@link #supportsEnchantment} and {@link #isPrimaryItemFor}. {@link #isEnchantmentKeyAllowed} and
 * {@link #shouldCancelAnvilUpdate} expose the enchantment and anvil rules.
 */
public class SpiritGemItem extends Item {

    public enum SpiritTier {
        FOLIOT("foliot", 20, 150, GolemConfig.FOLIOT_SOURCE_PER_SEC, GolemConfig.FOLIOT_MAX_DURABILITY, ChatFormatting.GREEN),
        DJINNI("djinni", 50, 500, GolemConfig.DJINNI_SOURCE_PER_SEC, GolemConfig.DJINNI_MAX_DURABILITY, ChatFormatting.AQUA),
        AFRIT("afrit", 120, 1500, GolemConfig.AFRIT_SOURCE_PER_SEC, GolemConfig.AFRIT_MAX_DURABILITY, ChatFormatting.GOLD),
        /**
         * Each tier gives its default rate and durability, then its config values, then its
         * tooltip colour; the defaults are used until the config loads.
         */
        MARID("marid", 250, 5000, GolemConfig.MARID_SOURCE_PER_SEC, GolemConfig.MARID_MAX_DURABILITY, ChatFormatting.LIGHT_PURPLE);

        private final String id;
        private final int defaultRate;
        private final int defaultDurability;
        private final net.neoforged.neoforge.common.ModConfigSpec.IntValue rateConfig;
        private final net.neoforged.neoforge.common.ModConfigSpec.IntValue durabilityConfig;
        private final ChatFormatting color;

        SpiritTier(String id, int defaultRate, int defaultDurability,
                   net.neoforged.neoforge.common.ModConfigSpec.IntValue rateConfig,
                   net.neoforged.neoforge.common.ModConfigSpec.IntValue durabilityConfig,
                   ChatFormatting color) {
            this.id = id;
            this.defaultRate = defaultRate;
            this.defaultDurability = defaultDurability;
            this.rateConfig = rateConfig;
            this.durabilityConfig = durabilityConfig;
            this.color = color;
        }

        public String id() { return id; }
        /** 1-based id; {@link #byDataId} maps anything out of range, including 0, to {@code null}. */
        public int dataId() { return ordinal() + 1; }
        @Nullable
        public static SpiritTier byDataId(int dataId) {
            int idx = dataId - 1;
            SpiritTier[] values = values();
            return idx >= 0 && idx < values.length ? values[idx] : null;
        }
        public int defaultSourcePerSec() { return defaultRate; }
        public int defaultMaxDurability() { return defaultDurability; }
        public int sourcePerSec() { return GolemConfig.SPEC.isLoaded() ? rateConfig.get() : defaultRate; }
        /**
         * At least 1 even if the config gives 0, so remaining durability and other derived values
         * never see a zero cap.
         */
        public int maxDurability() { return Math.max(1, GolemConfig.SPEC.isLoaded() ? durabilityConfig.get() : defaultDurability); }
        public ChatFormatting color() { return color; }
    }

    private final SpiritTier tier;

    public SpiritGemItem(SpiritTier tier, Properties properties) {
        // The registered durability uses the default, while getMaxDamage returns the configured
        // cap at runtime. The two differ when the config changes the value.
        super(properties.durability(tier.defaultMaxDurability()).setNoCombineRepair()
                .enchantable(15));
        this.tier = tier;
    }

    public SpiritTier tier() { return tier; }
    public int sourcePerSec() { return tier.sourcePerSec(); }

    @Override
    public int getMaxDamage(ItemStack stack) { return tier.maxDurability(); }

    /** Block the anvil item+item repair. */
    @Override
    public boolean isCombineRepairable(ItemStack stack) { return false; }

    /** Block grindstone repair. */
    @Override
    public boolean canGrindstoneRepair(ItemStack stack) { return false; }

    /** Mending is never supported, Unbreaking always is; anything else defers to vanilla. */
    @Override
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) {
        // Mending is tested before Unbreaking and before the vanilla fallback, so nothing can
        // re-enable Mending on a gem.
        if (enchantment.is(Enchantments.MENDING)) return false;
        if (enchantment.is(Enchantments.UNBREAKING)) return true;
        return super.supportsEnchantment(stack, enchantment);
    }

    /** Same rule as {@link #supportsEnchantment} for primary items. */
    @Override
    public boolean isPrimaryItemFor(ItemStack stack, Holder<Enchantment> enchantment) {
        if (enchantment.is(Enchantments.MENDING)) return false;
        if (enchantment.is(Enchantments.UNBREAKING)) return true;
        return super.isPrimaryItemFor(stack, enchantment);
    }

    /** Whether the enchantment key is allowed on a spirit gem; {@code false} for {@code null}. */
    public static boolean isEnchantmentKeyAllowed(@Nullable net.minecraft.resources.ResourceKey<net.minecraft.world.item.enchantment.Enchantment> key) {
        return key != null && OccultismMachineMath.isSpiritGemEnchantmentAllowed(key.identifier().toString());
    }

    /** Whether an anvil combination is blocked, as decided by {@link OccultismMachineMath}. */
    public static boolean isAnvilCombineBlocked(boolean leftIsSpiritGem, boolean rightIsSpiritGem, boolean rightHasMending) {
        return OccultismMachineMath.isSpiritGemAnvilBlocked(leftIsSpiritGem, rightIsSpiritGem, rightHasMending);
    }

    /**
     * Whether an anvil update should be cancelled: {@code false} unless the left slot holds a spirit
     * gem; otherwise decided from whether the right stack is a gem and whether its stored or applied
     * enchantments include Mending.
     */
    public static boolean shouldCancelAnvilUpdate(ItemStack left, ItemStack right) {
        // An empty or non-gem left slot never cancels, so ordinary anvil use is left alone.
        if (left.isEmpty() || !(left.getItem() instanceof SpiritGemItem)) return false;
        boolean rightIsGem = right.getItem() instanceof SpiritGemItem;
        // Both components are checked, because Mending may arrive on an enchanted book (stored) or
        // on an enchanted item (applied).
        boolean rightHasMending = hasMending(right.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY))
                || hasMending(right.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        return OccultismMachineMath.isSpiritGemAnvilBlocked(true, rightIsGem, rightHasMending);
    }

    private static boolean hasMending(ItemEnchantments enchantments) {
        for (net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> holder : enchantments.keySet())
            if (holder.is(Enchantments.MENDING)) return true;
        return false;
    }

    /** Remaining durability. 0 for a non-gem. */
    public static int remainingDurability(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof SpiritGemItem gem)) return 0;
        int max = gem.getMaxDamage(stack);
        // Negative damage counts as 0, and the result is at least 0, so over-damaged stacks report
        // 0 and not a negative number.
        int damage = Math.max(0, stack.getDamageValue());
        return Math.max(0, max - damage);
    }

    /** Source granted per durability consumed — {@link GolemConfig#PROMETHEUS_SOURCE_PER_DURABILITY}, 100 before the config loads. */
    public static int sourcePerDurability() {
        // Never below 1, so a zero in the config can't make every gem hold no Source.
        return GolemConfig.SPEC.isLoaded() ? Math.max(1, GolemConfig.PROMETHEUS_SOURCE_PER_DURABILITY.get()) : 100;
    }

    /** Source the gem will give before exhausting. Rate × remaining durability. */
    public static long remainingSource(ItemStack stack) {
        // Widened to long before multiplying, so a large durability times a large rate does not
        // overflow int.
        return (long) remainingDurability(stack) * sourcePerDurability();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag tooltipFlag) {
        int max = getMaxDamage(stack);
        int rem = remainingDurability(stack);
        long remSource = remainingSource(stack);
        lines.accept(Component.translatable("tooltip.golem_logix.spirit_gem.rate", sourcePerSec()).withStyle(tier.color()));
        lines.accept(Component.translatable("tooltip.golem_logix.spirit_gem.charge", rem, max, remSource).withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable("tooltip.golem_logix.spirit_gem.enchant_hint").withStyle(ChatFormatting.DARK_AQUA));
        super.appendHoverText(stack, context, display, lines, tooltipFlag);
    }
}
