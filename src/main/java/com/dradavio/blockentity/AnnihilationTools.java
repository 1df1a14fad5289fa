package com.dradavio.blockentity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Tool helpers for annihilation: a virtual iron kit used when nothing is held, harvest and
 * mining-speed checks, tempering, the fortune/looting blessing and durability restoration.
 */
final class AnnihilationTools {
  /** The virtual iron kit, one item per tool shape; the sword comes last. */
  private static final Item[] IRON_TOOLS = {
      Items.IRON_PICKAXE, Items.IRON_AXE, Items.IRON_SHOVEL, Items.IRON_HOE, Items.IRON_SWORD
  };

  private static final int SWORD_INDEX = IRON_TOOLS.length - 1;

  @Nullable
  private static ItemStack[] ironToolStacks;

  private AnnihilationTools() {
  }

  /** Stacks of the iron kit, built lazily on first use. */
  private static ItemStack[] ironToolStacks() {
    if (ironToolStacks == null) {
      ItemStack[] stacks = new ItemStack[IRON_TOOLS.length];
      for (int i = 0; i < IRON_TOOLS.length; i++) {
        stacks[i] = new ItemStack(IRON_TOOLS[i]);
      }
      ironToolStacks = stacks;
    }
    return ironToolStacks;
  }

  /** The shared iron sword stack of the kit. */
  static ItemStack ironSword() {
    return ironToolStacks()[SWORD_INDEX];
  }

  /**
   * Ticks between strikes, from the held weapon's attack speed, or the iron sword's when the
   * hand is empty.
   */
  static int attackInterval(ItemStack held) {
    ItemStack weapon = held.isEmpty() ? ironSword() : held;
    double speed = 4.0 + mainHandBonus(weapon, Attributes.ATTACK_SPEED);
    // Base attack speed is 4.0 plus the weapon's bonus; the result is floored at 0.25 so the
    // division stays finite, and the interval is at least one tick. An iron sword's -2.4 bonus
    // gives speed 1.6, and ceil(20 / 1.6) = 13 ticks.
    return Math.max(1, (int) Math.ceil(20.0 / Math.max(0.25, speed)));
  }

  /**
   * The sum of a stack's own main-hand {@code ADD_VALUE} modifiers for an attribute.
   */
  static double mainHandBonus(ItemStack stack, Holder<Attribute> attribute) {
    // A one-element array because the lambda cannot assign to a local variable.
    double[] sum = {0.0};
    stack.forEachModifier(EquipmentSlot.MAINHAND, (holder, modifier) -> {
      // Only ADD_VALUE modifiers are summed; multiplier operations on the same attribute are left
      // out.
      if (holder.equals(attribute)
          && modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
        sum[0] += modifier.amount();
      }
    });
    return sum[0];
  }

  /**
   * How fast {@code with} mines {@code state}: the tool's own speed for the block, plus its
   * mining efficiency bonus when it is faster than a bare hand.
   */
  static float mineSpeed(ItemStack with, BlockState state) {
    float speed = with.getDestroySpeed(state);
    // The efficiency bonus is only added when the tool beats a bare hand, so a wrong tool never
    // gains speed from it.
    if (speed > 1.0F) {
      speed += (float) mainHandBonus(with, Attributes.MINING_EFFICIENCY);
    }
    return speed;
  }

  /**
   * The stack that will do the mining: the held stack when there is one, otherwise the fastest
   * harvesting tool of the virtual kit for this block.
   */
  static ItemStack toolFor(ItemStack held, BlockState state, boolean tempered) {
    if (!held.isEmpty()) {
      return held;
    }
    ItemStack best = ItemStack.EMPTY;
    float bestSpeed = -1.0F;
    for (ItemStack candidate : ironToolStacks()) {
      boolean right = harvests(candidate, state, tempered);
      // A tool that cannot harvest the block scores 0, which still beats the starting -1, so some
      // kit stack is always returned even when none harvests the block.
      float speed = right ? candidate.getDestroySpeed(state) : 0.0F;
      // A strict greater-than keeps the earliest stack on ties, so the sword, placed last, is only
      // chosen when it is strictly fastest.
      if (speed > bestSpeed) {
        bestSpeed = speed;
        best = candidate;
      }
    }
    return best;
  }

  /** Whether {@code with} may mine {@code state} at {@code target}. */
  static boolean canMine(ServerLevel level, BlockPos target, BlockState state, ItemStack with,
      boolean tempered, boolean refilling) {
    // A negative destroy speed marks an unbreakable block; liquids are never mined.
    if (state.getDestroySpeed(level, target) < 0.0F || state.getBlock() instanceof LiquidBlock) {
      return false;
    }
    if (!harvests(with, state, tempered)) {
      return false;
    }
    // Unless tempered or refilling, stop before the tool's last point of durability.
    return tempered || refilling || !with.isDamageableItem()
        || with.getDamageValue() < with.getMaxDamage() - 1;
  }

  /**
   * Harvestable when the block drops without the right tool, the tool is correct, or tempering
   * lifts it.
   */
  static boolean harvests(ItemStack with, BlockState state, boolean tempered) {
    return !state.requiresCorrectToolForDrops()
        || with.isCorrectToolForDrops(state)
        || (tempered && temperLifts(with, state));
  }

  /**
   * Whether tempering lets {@code with} harvest {@code state}: the tool is faster than a bare
   * hand on it and the block is not out of reach of netherite tools.
   */
  static boolean temperLifts(ItemStack with, BlockState state) {
    // The cheap speed and tag checks come first, so the copy made by lifted is only built when
    // they pass.
    return with.getDestroySpeed(state) > 1.0F
        && !state.is(BlockTags.INCORRECT_FOR_NETHERITE_TOOL)
        && lifted(with, state).isCorrectToolForDrops(state);
  }

  /**
   * A copy of {@code with} whose tool component holds a single rule that mines and drops this
   * block at the tool's current speed.
   */
  private static ItemStack lifted(ItemStack with, BlockState state) {
    ItemStack hand = with.copy();
    Tool tool = new Tool(List.of(Tool.Rule.minesAndDrops(
        HolderSet.direct(state.getBlock().builtInRegistryHolder()), with.getDestroySpeed(state))),
        1.0F, 0, true);
    hand.set(DataComponents.TOOL, tool);
    return hand;
  }

  /**
   * A blessed copy of {@code with}, lifted first when only tempering lets it harvest the block.
   */
  static ItemStack temperedHand(ItemStack with, BlockState state,
      HolderLookup.Provider registries) {
    // Lifting is only done when the tool is not already correct, so a correct tool keeps its own
    // tool component.
    ItemStack hand = !with.isCorrectToolForDrops(state)
        && temperLifts(with, state) ? lifted(with, state) : with.copy();
    return blessed(hand, registries);
  }

  /** {@code hand} with one more level of looting, and of fortune unless it has silk touch. */
  static ItemStack blessed(ItemStack hand, HolderLookup.Provider registries) {
    HolderLookup.RegistryLookup<Enchantment> lookup =
        registries.lookupOrThrow(Registries.ENCHANTMENT);
    Holder.Reference<Enchantment> fortune = lookup.getOrThrow(Enchantments.FORTUNE);
    Holder.Reference<Enchantment> looting = lookup.getOrThrow(Enchantments.LOOTING);
    Holder.Reference<Enchantment> silkTouch = lookup.getOrThrow(Enchantments.SILK_TOUCH);
    // Silk touch is read before the enchantments are changed, and the result decides whether
    // fortune is raised.
    boolean keepsBlock =
        EnchantmentHelper.getItemEnchantmentLevel(silkTouch, hand) > 0;
    EnchantmentHelper.updateEnchantments(hand, mutable -> {
      // Silk touch drops the block itself, so fortune is not raised.
      if (!keepsBlock) {
        mutable.set(fortune, mutable.getLevel(fortune) + 1);
      }
      mutable.set(looting, mutable.getLevel(looting) + 1);
    });
    return hand;
  }

  /**
   * The stack left after a swing: when tempered, a damageable tool keeps the damage it had
   * before the swing and comes back if it broke; otherwise {@code after} as it is.
   */
  static ItemStack unworn(ItemStack before, ItemStack after, boolean tempered) {
    if (!tempered || before.isEmpty()
        || !(after.isEmpty() || after.is(before.getItem()))
        || !before.isDamageableItem()) {
      return after;
    }
    // A broken tool is brought back from a copy of the stack as it was before the swing.
    ItemStack kept = after.isEmpty() ? before.copy() : after;
    kept.setDamageValue(before.getDamageValue());
    return kept;
  }

  /**
   * Whether {@code state} is ripe: a crop at its max age, a block with an integer "age"
   * property at its highest value, anything else always.
   */
  static boolean grown(BlockState state) {
    if (state.getBlock() instanceof CropBlock crop) {
      return crop.isMaxAge(state);
    }
    for (Property<?> property : state.getProperties()) {
      if (property instanceof IntegerProperty age && property.getName().equals("age")) {
        // Starts at 0, so an age property whose values are all negative counts as ripe at any
        // value.
        int max = 0;
        for (int v : age.getPossibleValues()) {
          if (v > max) {
            max = v;
          }
        }
        return state.getValue(age) >= max;
      }
    }
    return true;
  }
}
