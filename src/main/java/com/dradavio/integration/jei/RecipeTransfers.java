package com.dradavio.integration.jei;

import com.dradavio.init.ModMenus;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.menu.PatternEncoderMenu;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.network.PrecraftPayload;
import com.dradavio.network.RecipeFillPayload;
import com.dradavio.network.TerminalListPayload;
import com.dradavio.system.ItemKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The recipe transfer handlers behind the JEI "+" button.
 *
 * <p>Each handler reduces a JEI recipe to a {@link RecipeFillPayload}: the per-slot item
 * options (every variant a slot accepts) plus outputs to lock. The terminal handler
 * pre-checks stock so missing slots are highlighted; holding CTRL turns a fill with
 * craftable gaps into precrafting — the missing items are submitted as crafting jobs
 * without touching any slot.
 */
final class RecipeTransfers {

    /** Dev shortcut: force a fill with craftable gaps onto the precraft path, as CTRL does. */
    static boolean devCtrl;

    private RecipeTransfers() {}

    /**
     * An ingredient's item variants: the stack JEI is displaying first, followed by the rest
     * of its stacks, without duplicates and capped at 16. Empty when the slot shows only a fluid.
     */
    static List<ItemStack> options(IRecipeSlotView view) {
        List<ItemStack> out = new ArrayList<>();
        // The displayed stack goes first so that the simulated fill and the server both try JEI's
        // current choice before the other variants.
        view.getDisplayedItemStack().filter(s -> !s.isEmpty()).ifPresent(s -> out.add(s.copy()));
        view.getItemStacks().forEach(s -> {
            // The 16 cap limits only the added variants; the displayed stack is added before the
            // loop, so a list can reach 16 only through both.
            if (!s.isEmpty() && out.size() < 16 && !containsSameItem(out, s)) out.add(s.copy());
        });
        return out;
    }

    private static boolean containsSameItem(List<ItemStack> list, ItemStack target) {
        for (ItemStack existing : list) {
            if (ItemStack.isSameItemSameComponents(existing, target)) return true;
        }
        return false;
    }

    /**
     * Loads a crafting recipe into the terminal's grid. Fillability simulates a slot-by-slot fill against the
     * planning stock: each slot's options take one from the first variant that the network entries or the
     * carried inventory still stock. Anything short is precraftable when one of its options is marked craftable.
     * The payload carries the full options rather than resolved stacks.
     */
    static final class CraftingTerminal implements IRecipeTransferHandler<TerminalMenu, RecipeHolder<CraftingRecipe>> {
        private final IRecipeTransferHandlerHelper helper;

        CraftingTerminal(IRecipeTransferHandlerHelper helper) {
            this.helper = helper;
        }

        @Override
        public Class<? extends TerminalMenu> getContainerClass() {
            return TerminalMenu.class;
        }

        @Override
        public Optional<MenuType<TerminalMenu>> getMenuType() {
            return Optional.of(ModMenus.TERMINAL.get());
        }

        @Override
        public IRecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
            return RecipeTypes.CRAFTING;
        }

        @Override
        @Nullable
        public IRecipeTransferError transferRecipe(
                TerminalMenu menu,
                RecipeHolder<CraftingRecipe> recipe,
                IRecipeSlotsView slots,
                Player player,
                boolean maxTransfer,
                boolean doTransfer) {
            // Only a terminal in crafting mode has a grid, so other modes refuse the transfer.
            if (!menu.crafting) return helper.createInternalError();
            List<IRecipeSlotView> inputs = slots.getSlotViews(RecipeIngredientRole.INPUT);
            // Only nine input views fit the 3x3 grid slot for slot; any other count is refused.
            if (inputs.size() != 9) return helper.createInternalError();
            // Option lists and planning stock are gathered before any consumption is simulated.
            List<List<ItemStack>> options = new ArrayList<>(9);
            Map<ItemKey, Long> have = new HashMap<>();
            Set<ItemKey> craftable = new HashSet<>();
            for (IRecipeSlotView view : inputs) {
                List<ItemStack> opts = RecipeTransfers.options(view);
                options.add(opts);
                for (ItemStack o : opts) {
                    ItemKey k = ItemKey.of(o);
                    // Each distinct key is looked up once, so a variant shared by several slots
                    // keeps one stock count that all of those slots draw from.
                    if (!have.containsKey(k)) {
                        TerminalListPayload.Entry entry = menu.clientEntryOf(o);
                        // Non-positive amounts count as none.
                        have.put(k, entry != null && entry.count() > 0 ? entry.count() : 0L);
                        if (entry != null && entry.craftable()) craftable.add(k);
                    }
                }
            }
            // Local stock runs after the option scan because it only adds to keys already present;
            // items outside every option list are never tracked.
            addLocalStock(menu, player, have);
            List<IRecipeSlotView> missing = new ArrayList<>();
            // What a precraft fill would submit, keyed to preserve the order the gaps were found in.
            Map<ItemKey, Integer> toOrder = new LinkedHashMap<>();
            for (int i = 0; i < inputs.size(); i++) {
                List<ItemStack> opts = options.get(i);
                // Slots without item variants are skipped.
                if (opts.isEmpty()) continue;
                // Slots are simulated in grid order, so an earlier slot can use up the last unit
                // and leave a later slot short of the same item.
                if (consumeOne(opts, have)) continue;
                missing.add(inputs.get(i));
                // A gap with no craftable option is still highlighted, but it adds nothing to the
                // order, so canOrder stays false when no gap can be crafted.
                queuePrecraftOption(opts, craftable, maxTransfer, toOrder);
            }
            if (doTransfer) {
                // With CTRL and craftable gaps, the missing items are submitted as jobs and nothing is filled;
                // otherwise the fill is sent.
                if ((Minecraft.getInstance().hasControlDown() || devCtrl) && !toOrder.isEmpty()) {
                    sendPrecraft(menu, toOrder);
                } else {
                    // The full option lists are sent rather than the simulated choices, and the
                    // output list is empty because the crafting grid produces its own result.
                    ClientPacketDistributor.sendToServer(
                            new RecipeFillPayload(menu.containerId, true, maxTransfer, options, List.of()));
                }
            }
            // Returning null marks the transfer as complete; the returned error is cosmetic, so
            // slots are only highlighted and the button stays usable.
            return missing.isEmpty() ? null : new Missing(missing, !toOrder.isEmpty());
        }

        /** Adds everything the player could supply by hand: the carried inventory plus the crafting grid's items. */
        private static void addLocalStock(TerminalMenu menu, Player player, Map<ItemKey, Long> have) {
            // With an empty map every computeIfPresent would do nothing, so the scan is skipped.
            if (have.isEmpty()) return; // no options, so nothing is tracked
            NonNullList<ItemStack> invItems = player.getInventory().getNonEquipmentItems();
            for (int k = 0; k < invItems.size(); k++) {
                // The locked slot's items are left out of the stock count.
                if (k == menu.lockedSlot) continue;
                ItemStack s = invItems.get(k);
                // Counts add up across stacks, for example two stacks of 32 and 10 on top of a
                // network count of 5 give 47.
                if (!s.isEmpty()) have.computeIfPresent(ItemKey.of(s), (key, prev) -> prev + s.getCount());
            }
            // The bound also checks slots.size(), so a menu with fewer slots than the grid needs
            // cannot cause an out-of-range read.
            for (int k = menu.craftGridStart(); k < menu.craftGridStart() + 9 && k < menu.slots.size(); k++) {
                ItemStack s = menu.slots.get(k).getItem();
                if (!s.isEmpty()) have.computeIfPresent(ItemKey.of(s), (key, prev) -> prev + s.getCount());
            }
        }

        /** Consumes one unit from the first option the stock can still supply; false when none can. */
        private static boolean consumeOne(List<ItemStack> opts, Map<ItemKey, Long> have) {
            for (ItemStack o : opts) {
                ItemKey k = ItemKey.of(o);
                if (have.getOrDefault(k, 0L) > 0) {
                    // Each slot takes exactly one unit, so nine slots of the same item need a
                    // stock of at least nine to count as filled.
                    have.merge(k, -1L, Long::sum);
                    return true;
                }
            }
            return false;
        }

        /** Credits the missing item's quantity to the first craftable option, in JEI displayed order. */
        private static void queuePrecraftOption(
                List<ItemStack> opts, Set<ItemKey> craftable, boolean maxTransfer, Map<ItemKey, Integer> toOrder) {
            for (ItemStack o : opts) {
                ItemKey k = ItemKey.of(o);
                if (craftable.contains(k)) {
                    // With maxTransfer each gap orders a full stack, capped at 64, and otherwise
                    // one item; for example, three gaps of the same 16-stack item under
                    // maxTransfer add up to an order of 48.
                    toOrder.merge(k, maxTransfer ? Math.min(64, o.getMaxStackSize()) : 1, Integer::sum);
                    return;
                }
            }
        }

        /** Submits the CTRL gap-fill to the server. */
        private static void sendPrecraft(TerminalMenu menu, Map<ItemKey, Integer> toOrder) {
            List<ItemStack> items = new ArrayList<>(toOrder.size());
            List<Integer> counts = new ArrayList<>(toOrder.size());
            for (var e : toOrder.entrySet()) {
                items.add(e.getKey().stack());
                counts.add(e.getValue());
            }
            ClientPacketDistributor.sendToServer(new PrecraftPayload(menu.containerId, items, counts));
        }
    }

    /** Transfer error with slot highlighting: cyan when the gaps are autocraftable, orange when not. */
    private record Missing(List<IRecipeSlotView> slots, boolean canOrder) implements IRecipeTransferError {
        @Override
        public Type getType() {
            return IRecipeTransferError.Type.COSMETIC;
        }

        @Override
        public int getButtonHighlightColor() {
            // Both colours use alpha 0x80, so the button tint is half transparent.
            return canOrder ? 0x80_38d9d6 : 0x80_ffa040;
        }

        @Override
        public void getTooltip(ITooltipBuilder tooltip) {
            tooltip.add(Component.translatable("jei.golem_logix.transfer.missing").withStyle(ChatFormatting.GOLD));
            if (canOrder) {
                tooltip.add(Component.translatable("jei.golem_logix.transfer.precraft").withStyle(ChatFormatting.AQUA));
            }
        }

        @Override
        public void showError(
                GuiGraphicsExtractor g, int mouseX, int mouseY, IRecipeSlotsView recipeSlotsView, int recipeX, int recipeY) {
            g.pose().pushMatrix();
            g.pose().translate(recipeX, recipeY);
            // The highlight is drawn after translating by the recipe offset, so each slot's own
            // coordinates land on the recipe layout.
            for (IRecipeSlotView slot : slots) slot.drawHighlight(g, 0x66_ff3030);
            g.pose().popMatrix();
        }
    }

    /**
     * Loads a crafting recipe into the pattern encoder's 3x3 grid. No stock is checked; every slot's
     * options are sent as they are.
     */
    static final class EncoderCrafting implements IRecipeTransferHandler<PatternEncoderMenu, RecipeHolder<CraftingRecipe>> {
        private final IRecipeTransferHandlerHelper helper;

        EncoderCrafting(IRecipeTransferHandlerHelper helper) {
            this.helper = helper;
        }

        @Override
        public Class<? extends PatternEncoderMenu> getContainerClass() {
            return PatternEncoderMenu.class;
        }

        @Override
        public Optional<MenuType<PatternEncoderMenu>> getMenuType() {
            return Optional.of(ModMenus.PATTERN_ENCODER.get());
        }

        @Override
        public IRecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
            return RecipeTypes.CRAFTING;
        }

        @Override
        @Nullable
        public IRecipeTransferError transferRecipe(
                PatternEncoderMenu menu,
                RecipeHolder<CraftingRecipe> recipe,
                IRecipeSlotsView slots,
                Player player,
                boolean maxTransfer,
                boolean doTransfer) {
            List<IRecipeSlotView> inputs = slots.getSlotViews(RecipeIngredientRole.INPUT);
            // The 3x3 grid needs exactly nine input views, so the slot index can map straight to
            // the grid.
            if (inputs.size() != 9) return helper.createInternalError();
            // Every variant of each slot is sent so the server can choose among them.
            if (doTransfer) {
                List<List<ItemStack>> options = new ArrayList<>(9);
                // Empty option lists are kept so each grid position keeps its index.
                for (IRecipeSlotView view : inputs) options.add(RecipeTransfers.options(view));
                ClientPacketDistributor.sendToServer(
                        new RecipeFillPayload(menu.containerId, true, false, options, List.of()));
            }
            return null;
        }
    }

    /**
     * Fills the pattern encoder from any other recipe category as a processing recipe. Item inputs keep
     * their variants, fluid slots become fluid ghost items; a recipe without usable inputs or outputs
     * reports a user error.
     */
    static final class EncoderProcessing implements IUniversalRecipeTransferHandler<PatternEncoderMenu> {
        private final IRecipeTransferHandlerHelper helper;

        EncoderProcessing(IRecipeTransferHandlerHelper helper) {
            this.helper = helper;
        }

        @Override
        public Class<? extends PatternEncoderMenu> getContainerClass() {
            return PatternEncoderMenu.class;
        }

        @Override
        public Optional<MenuType<PatternEncoderMenu>> getMenuType() {
            return Optional.of(ModMenus.PATTERN_ENCODER.get());
        }

        @Override
        @Nullable
        public IRecipeTransferError transferRecipe(
                PatternEncoderMenu menu,
                Object recipe,
                IRecipeSlotsView slots,
                Player player,
                boolean maxTransfer,
                boolean doTransfer) {
            // Anvil crushing recipes are not transferred into the encoder.
            if (recipe instanceof AnvilCrushRecipe) return helper.createInternalError();
            List<List<ItemStack>> inputs = collectInputs(slots);
            List<ItemStack> outputs = collectOutputs(slots);
            // A pattern needs at least one input and one output; the check comes after fluids are
            // converted, so a recipe that uses only fluids still passes.
            if (inputs.isEmpty() || outputs.isEmpty()) {
                return helper.createUserErrorWithTooltip(Component.translatable("jei.golem_logix.transfer.no_items"));
            }
            // Inputs clamp to the 9-slot grid.
            if (inputs.size() > 9) inputs = inputs.subList(0, 9);
            if (doTransfer) {
                ClientPacketDistributor.sendToServer(new RecipeFillPayload(
                        menu.containerId, false, false, inputs, outputs));
            }
            return null;
        }

        /** Input options per slot; slots showing only a fluid become fluid ghost items. */
        private static List<List<ItemStack>> collectInputs(IRecipeSlotsView slots) {
            List<List<ItemStack>> inputs = new ArrayList<>();
            for (IRecipeSlotView view : slots.getSlotViews(RecipeIngredientRole.INPUT)) {
                List<ItemStack> opts = RecipeTransfers.options(view);
                // Slots with neither an item nor a fluid are dropped, so input positions need not
                // match the recipe's layout.
                if (!opts.isEmpty()) inputs.add(opts);
                else {
                    view.getDisplayedIngredient(NeoForgeTypes.FLUID_STACK).filter(f -> !f.isEmpty()).ifPresent(f ->
                            inputs.add(List.of(FluidGhostItem.of(f.copy()))));
                }
            }
            return inputs;
        }

        /** Up to three outputs: each slot's displayed item, or its displayed fluid as a fluid ghost item. */
        private static List<ItemStack> collectOutputs(IRecipeSlotsView slots) {
            List<ItemStack> outputs = new ArrayList<>();
            for (IRecipeSlotView view : slots.getSlotViews(RecipeIngredientRole.OUTPUT)) {
                // At most three outputs are collected; later output slots are ignored.
                if (outputs.size() >= 3) break;
                Optional<ItemStack> item = view.getDisplayedItemStack();
                // A displayed item takes precedence over a fluid in the same slot.
                if (item.isPresent()) {
                    outputs.add(item.get().copy());
                    continue;
                }
                view.getDisplayedIngredient(NeoForgeTypes.FLUID_STACK).filter(f -> !f.isEmpty()).ifPresent(f ->
                        outputs.add(FluidGhostItem.of(f.copy())));
            }
            return outputs;
        }
    }

}
