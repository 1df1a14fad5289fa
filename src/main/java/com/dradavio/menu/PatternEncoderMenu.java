package com.dradavio.menu;

import com.dradavio.blockentity.ListeningContainer;
import com.dradavio.crafting.CraftingJob;
import com.dradavio.data.PatternData;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModDataComponents;
import com.dradavio.init.ModMenus;
import com.dradavio.items.CopperPunchCardItem;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.system.Fuzzy;
import com.dradavio.system.Ingredients;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Pattern encoder.
 *
 * Two modes, one recipe grid:
 *  - Crafting pattern: the 3×3 is a regular crafting grid holding a single item per slot, and the
 *    result appears automatically in the first output slot. It only encodes once that result exists.
 *  - Processing pattern: inputs (with amounts) and outputs are set freely.
 *
 * Container layout:
 *  - 9 recipe grid     [0‑8]   (ghost)
 *  - 3 output cells    [9‑11]  (ghost; only [9] is used in crafting mode)
 *  - 1 card IN         [12]    (blank copper punch card to encode)
 *  - 1 card OUT        [13]    (the written card)
 */
public class PatternEncoderMenu extends GolemMenu {

    public static final int IMAGE_HEIGHT = 214;
    public static final int GRID_START = 0;
    public static final int OUT_START = 9;
    public static final int CARD_IN = 12;
    public static final int CARD_OUT = 13;

    public static final int BUTTON_TOGGLE = 0;
    public static final int BUTTON_ENCODE = 1;
    public static final int BUTTON_CLEAR = 2;
    public static final int BUTTON_LOAD = 3;
    public static final int BUTTON_FUZZY = 4;

    public static final int SLOT_COUNT = 14;
    private static final int MAX_ITEM_GHOST = 99;

    private final Container container;
    private final ContainerData data;
    /**
     * Only checked before acting on player input; null in fromNetwork, so client menus skip the
     * listener-driven refresh work.
     */
    private final Level level;
    /** True while we update recipe slots programmatically, so we don't recursively react to the change. */
    private boolean updating = false;
    /**
     * Held in a field so removed() can unregister the same instance that the constructor
     * registered.
     */
    private final Consumer<Container> listener = this::slotsChanged;
    private final ContainerLevelAccess access;

    public static PatternEncoderMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client copy gets a blank 14-slot container and two data values; contents and modes
        // arrive by slot and data sync, so the buffer is not read.
        return new PatternEncoderMenu(id, inv, new ListeningContainer(SLOT_COUNT), new SimpleContainerData(2), ContainerLevelAccess.NULL);
    }

    public PatternEncoderMenu(int id, Inventory inv, Container container, ContainerData data, ContainerLevelAccess access) {
        super(ModMenus.PATTERN_ENCODER.get(), id);
        this.level = inv.player.level();
        this.access = access;
        this.container = container;
        this.data = data;

        // 3×3 recipe grid of ghost slots.
        for (int i = 0; i < 9; i++) {
            addSlot(new GhostSlot(container, i, 30 + (i % 3) * 18, 18 + (i / 3) * 18));
        }
        // Three result cells to the right: crafting mode auto-fills the first; processing mode is free-form.
        for (int i = 0; i < 3; i++) {
            addSlot(new GhostSlot(container, OUT_START + i, 118, 18 + i * 18));
        }
        // Input card — accepts any copper punch card.
        addSlot(new Slot(container, CARD_IN, 30, 84) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof CopperPunchCardItem;
            }
        });
        // Output card — the written card is placed here; the player pulls it out when done.
        addSlot(new Slot(container, CARD_OUT, 118, 84) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return CopperPunchCardItem.hasPattern(stack);
            }

            @Override
            public void setByPlayer(ItemStack stack, ItemStack previous) {
                super.setByPlayer(stack, previous);
                // Putting a card into the output slot loads its pattern, so the grid can be edited and
                // the card re-encoded in place.
                if (!level.isClientSide() && CopperPunchCardItem.hasPattern(stack) && !ItemStack.matches(stack, previous)) {
                    loadPattern(stack.get(ModDataComponents.PATTERN.get()));
                }
            }
        });
        // The container slot count is fixed before player slots are added, so player slot indices
        // start right after CARD_OUT.
        containerSlotCount = SLOT_COUNT;
        addPlayerSlots(inv, 8, 132);
        addDataSlots(data);
        // Only a ListeningContainer reports edits back here; with any other container the crafting
        // result is refreshed only by the menu's own actions.
        if (container instanceof ListeningContainer sc) sc.addListener(listener);
    }

    /**
     * Data index 0 is the mode (0 means crafting, any other value means processing); index 1 is
     * the fuzzy flag.
     */
    public boolean isCraftingMode() { return data.get(0) == 0; }
    public boolean isFuzzy() { return data.get(1) != 0; }

    @Override
    public boolean fuzzyActive(int slotId) {
        // Fuzzy applies to item ghosts in the recipe grid while fuzzy mode is on.
        return isFuzzy() && slotId >= 0 && slotId < 9 && itemGhost(slotId);
    }

    @Override
    public boolean canCycleFuzzy(int slotId) {
        // In crafting mode the fuzzy spec is always "@" per filled cell, so cycling is only
        // offered in processing mode.
        return fuzzyActive(slotId) && !isCraftingMode();
    }

    @Override
    public Component fuzzyLine(int slotId) {
        if (fuzzyActive(slotId) && isCraftingMode()) {
            return Component.translatable("tooltip.golem_logix.fuzzy",
                            Component.translatable("tooltip.golem_logix.fuzzy.recipe"))
                    .withStyle(ChatFormatting.AQUA);
        }
        return super.fuzzyLine(slotId);
    }

    /** Sets a ghost slot's declared amount — the "amount needed" used when encoding. Processing mode only. */
    public void setCount(int slot, int amount) {
        // Only the 12 recipe and output ghosts take an amount; card slots and crafting mode are
        // left alone because crafting cells must stay single.
        if (slot < 0 || slot >= CARD_IN || isCraftingMode()) return;
        ItemStack s = container.getItem(slot);
        if (s.isEmpty()) return;
        // Fluid amounts clamp to 1..1000000 and item counts to 1..99, so a request of 0 or a
        // negative number becomes 1, never an empty slot.
        container.setItem(slot, FluidGhostItem.is(s)
                ? FluidGhostItem.withAmount(s, Math.clamp(amount, 1, MAX_FLUID_GHOST))
                : s.copyWithCount(Math.clamp(amount, 1, MAX_ITEM_GHOST)));
        broadcastChanges();
    }

    @Override
    public void setGhost(Player player, int slotId, ItemStack stack) {
        // Crafting recipes are item-only, so never accept a fluid pick there. The result cells are
        // outputs of the live recipe; only the shaped grid takes a drop.
        if (isCraftingMode() && (FluidGhostItem.is(stack) || isOutputSlot(slotId))) return;
        super.setGhost(player, slotId, stack);
        refreshCraftingResult();
    }

    public Container getContainer() { return container; }

    private static boolean isOutputSlot(int slotId) {
        return slotId >= OUT_START && slotId < CARD_IN;
    }

    /** Runs an edit of the recipe slots without re-entering the slotsChanged listener. */
    private void withUpdating(Runnable action) {
        updating = true;
        try {
            action.run();
        } finally {
            updating = false;
        }
    }

    private void clearRecipeSlots() {
        for (int i = 0; i < CARD_IN; i++) container.setItem(i, ItemStack.EMPTY);
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        // In crafting mode a plain pickup/place of a carried fluid onto a ghost slot is ignored.
        // Everything else goes through handleGhostClick or the normal path.
        boolean fluid = FluidGhostItem.is(ghostFor(getCarried()));
        // Checked before handleGhostClick so a fluid never reaches the crafting grid by a plain
        // click either.
        if (fluid && clickType == ContainerInput.PICKUP && isGhost(slotId) && isCraftingMode()) return;
        if (handleGhostClick(slotId, button, clickType)) {
            // A click into a result cell in crafting mode restores the computed result.
            if (isCraftingMode() && isOutputSlot(slotId)) refreshCraftingResult();
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public void slotsChanged(Container changed) {
        super.slotsChanged(changed);
        // Skipped while updating, because refreshCraftingResult itself writes slots and would
        // otherwise call itself again.
        if (!updating) refreshCraftingResult();
    }

    /**
     * In crafting mode (server side): force the shaped grid to single items, drop any fluid placed in
     * it, write the crafting result to [9] and clear the other output cells.
     */
    private void refreshCraftingResult() {
        // The server alone computes the result; the client gets the slots by sync.
        if (!isCraftingMode() || level.isClientSide()) return;
        withUpdating(() -> {
            // Keep each item cell single and drop fluid entries from the shaped grid; only stacks that
            // need it are rewritten.
            for (int i = 0; i < 9; i++) {
                ItemStack s = container.getItem(i);
                // Counts and fluids are normalised before the grid is read, so the recipe lookup
                // sees the same single items that encoding will store.
                if (FluidGhostItem.is(s)) container.setItem(i, ItemStack.EMPTY);
                else if (!s.isEmpty() && s.getCount() != 1) container.setItem(i, s.copyWithCount(1));
            }
            List<ItemStack> grid = new ArrayList<>(9);
            for (int i = 0; i < 9; i++) grid.add(container.getItem(i));
            List<ItemStack> result = CraftingJob.craftResult(
                    level, new PatternData(true, grid, List.of()));
            ItemStack out = (result == null) ? ItemStack.EMPTY : result.get(0);
            // Writes only on change, so a refresh with an unchanged result does not send a slot
            // update.
            if (!ItemStack.matches(container.getItem(OUT_START), out)) container.setItem(OUT_START, out);
            for (int i = 1; i < 3; i++) {
                if (!container.getItem(OUT_START + i).isEmpty()) container.setItem(OUT_START + i, ItemStack.EMPTY);
            }
        });
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        switch (id) {
            case BUTTON_TOGGLE -> {
                // Flips between 0 and 1; any other stored value counts as processing and becomes
                // 0.
                data.set(0, isCraftingMode() ? 1 : 0);
                // Output cells hold values of one mode that mean nothing in the other, so they are
                // cleared on every switch.
                withUpdating(() -> { for (int i = 0; i < 3; i++) container.setItem(OUT_START + i, ItemStack.EMPTY); });
                refreshCraftingResult();
                return true;
            }
            case BUTTON_ENCODE -> { encode(player); return true; }
            // The clear runs guarded so the result is recomputed just once, after all 12 slots are
            // empty.
            case BUTTON_CLEAR -> { withUpdating(this::clearRecipeSlots); refreshCraftingResult(); return true; }
            case BUTTON_LOAD -> { loadFromCard(); return true; }
            case BUTTON_FUZZY -> {
                data.set(1, isFuzzy() ? 0 : 1);
                // Turning fuzzy off drops any per-slot item filter from the grid.
                if (!isFuzzy()) withUpdating(() -> {
                    for (int i = 0; i < 9; i++) {
                        ItemStack s = container.getItem(i);
                        if (Fuzzy.tag(s) != null) container.setItem(i, Fuzzy.plain(s));
                    }
                });
                return true;
            }
            default -> { return false; }
        }
    }

    /**
     * Materialize a recipe into the grid. A crafting recipe ghosts into the shaped 3×3; anything else
     * becomes a processing pattern with each input's first option and the first outputs.
     */
    public void fillFromRecipe(boolean craftingRecipe, List<List<ItemStack>> inputs, List<ItemStack> outputs) {
        withUpdating(() -> {
            clearRecipeSlots();
            // The mode is set inside the guarded block, so refreshCraftingResult afterwards runs
            // against the new mode.
            data.set(0, craftingRecipe ? 0 : 1);
            if (craftingRecipe) fillCraftingInputs(inputs);
            else fillProcessingRecipe(inputs, outputs);
        });
        refreshCraftingResult();
        broadcastChanges();
    }

    private void fillCraftingInputs(List<List<ItemStack>> inputs) {
        for (int i = 0; i < Math.min(9, inputs.size()); i++) {
            ItemStack s = firstOf(inputs.get(i));
            // Only the first nine inputs are used, and fluid or empty options leave their cell
            // empty.
            container.setItem(i, s.isEmpty() || FluidGhostItem.is(s) ? ItemStack.EMPTY : s.copyWithCount(1));
        }
    }

    /** Fills a processing pattern from first-option inputs/outputs; identical inputs collapse into one stack. */
    private void fillProcessingRecipe(List<List<ItemStack>> inputs, List<ItemStack> outputs) {
        int slot = 0;
        for (List<ItemStack> opts : inputs) {
            ItemStack s = sanitizeProcessingStack(firstOf(opts));
            // A merged input takes no new slot; inputs past the ninth distinct one are dropped.
            if (s.isEmpty() || mergeProcessingInput(slot, s)) continue;
            if (slot < 9) container.setItem(slot++, s);
        }
        for (int i = 0; i < Math.min(3, outputs.size()); i++) {
            ItemStack o = sanitizeProcessingStack(outputs.get(i));
            if (!o.isEmpty()) container.setItem(OUT_START + i, o);
        }
    }

    /**
     * filledSlots bounds the search to slots written in this fill, so stale contents past it are
     * never merged into.
     */
    private boolean mergeProcessingInput(int filledSlots, ItemStack stack) {
        boolean fluid = FluidGhostItem.is(stack);
        for (int k = 0; k < filledSlots; k++) {
            ItemStack existing = container.getItem(k);
            if (fluid && Ingredients.key(existing).equals(Ingredients.key(stack))) {
                // Summed as long so two large amounts cannot overflow int before the clamp to
                // 1..1000000, e.g. 900000 + 900000 gives 1000000.
                long sum = (long) FluidGhostItem.amount(existing) + FluidGhostItem.amount(stack);
                container.setItem(k, FluidGhostItem.withAmount(existing, (int) Math.clamp(sum, 1L, MAX_FLUID_GHOST)));
                return true;
            }
            if (!fluid && ItemStack.isSameItemSameComponents(existing, stack)) {
                // Item merges cap at 99, e.g. 60 + 60 stacks to 99.
                container.setItem(k, existing.copyWithCount(Math.min(MAX_ITEM_GHOST, existing.getCount() + stack.getCount())));
                return true;
            }
        }
        return false;
    }

    private static ItemStack sanitizeProcessingStack(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        if (FluidGhostItem.is(stack)) {
            // A fluid ghost with no fluid counts as no input.
            if (FluidGhostItem.fluid(stack).isEmpty()) return ItemStack.EMPTY;
            return FluidGhostItem.withAmount(stack,
                    Math.clamp(FluidGhostItem.amount(stack), 1, MAX_FLUID_GHOST));
        }
        return stack.copyWithCount(Math.clamp(stack.getCount(), 1, MAX_ITEM_GHOST));
    }

    private static ItemStack firstOf(List<ItemStack> options) {
        for (ItemStack s : options) if (!s.isEmpty()) return s;
        return ItemStack.EMPTY;
    }

    private void loadFromCard() {
        // Either card slot can supply the pattern to load; the input card wins.
        PatternData fromIn = container.getItem(CARD_IN).get(ModDataComponents.PATTERN.get());
        PatternData fromOut = container.getItem(CARD_OUT).get(ModDataComponents.PATTERN.get());
        // If neither card has a pattern, loadPattern gets null and leaves the grid as it is.
        loadPattern(fromIn != null ? fromIn : fromOut);
    }

    /** Loads a pattern back into the grid (editable). */
    void loadPattern(@Nullable PatternData pattern) {
        if (pattern == null) return;
        withUpdating(() -> {
            clearRecipeSlots();
            // The mode and fuzzy flag both come from the card, so loading can switch the menu's
            // mode.
            data.set(0, pattern.crafting() ? 0 : 1);
            data.set(1, pattern.isFuzzy() ? 1 : 0);
            for (int i = 0; i < Math.min(9, pattern.inputs().size()); i++) {
                ItemStack in = pattern.inputs().get(i).copy();
                // Crafting inputs reload as stored; processing inputs carry back their item spec.
                container.setItem(i, pattern.crafting() ? in
                        : Fuzzy.withTag(in, Fuzzy.tagOfSpec(pattern.spec(i))));
            }
            for (int i = 0; i < Math.min(3, pattern.outputs().size()); i++) container.setItem(OUT_START + i, pattern.outputs().get(i).copy());
        });
        // In crafting mode the recomputed result replaces the stored output in [9].
        refreshCraftingResult();
        broadcastChanges();
    }

    private void encode(Player player) {
        ItemStack card = container.getItem(CARD_IN);
        // Re-encoding an already-written card (sitting in the output slot) updates its pattern in place
        // and keeps it there; otherwise we take a card from the input slot.
        boolean rewrite = CopperPunchCardItem.hasPattern(container.getItem(CARD_OUT));
        if (!rewrite && (card.isEmpty() || !(card.getItem() instanceof CopperPunchCardItem))) {
            player.sendOverlayMessage(Component.translatable("message.golem_logix.encoder.no_card"));
            return;
        }
        // A new card is never written over whatever else occupies the output slot.
        if (!rewrite && !container.getItem(CARD_OUT).isEmpty()) {
            player.sendOverlayMessage(Component.translatable("message.golem_logix.encoder.output_full"));
            return;
        }

        PatternData pattern = buildPatternData(player);
        // buildPatternData has already told the player why; no card is used up.
        if (pattern == null) return;

        if (rewrite) {
            ItemStack out = container.getItem(CARD_OUT);
            container.setItem(CARD_OUT, CopperPunchCardItem.written(out.getItem(), pattern));
            player.sendOverlayMessage(Component.translatable("message.golem_logix.encoder.rewritten"));
            return;
        }
        ItemStack encoded = CopperPunchCardItem.written(card.getItem(), pattern);
        // Only one card of the input stack is used; the rest stays in the input slot.
        card.shrink(1);
        container.setItem(CARD_IN, card.isEmpty() ? ItemStack.EMPTY : card);
        container.setItem(CARD_OUT, encoded);
        player.sendOverlayMessage(Component.translatable("message.golem_logix.encoder.done"));
    }

    @Nullable
    private PatternData buildPatternData(Player player) {
        List<ItemStack> inputs = new ArrayList<>();
        List<ItemStack> outputs = new ArrayList<>();
        // Per-slot fuzzy spec, parallel to the inputs.
        List<String> fuzzy = new ArrayList<>();
        boolean crafting = isCraftingMode();
        if (crafting) {
            for (int i = 0; i < 9; i++) {
                // Crafting inputs keep all nine cells, empties included, so positions of the
                // shaped recipe are preserved.
                ItemStack s = Fuzzy.plain(container.getItem(i));
                inputs.add(s.isEmpty() ? ItemStack.EMPTY : s.copyWithCount(1));
                // Crafting-mode fuzzy is a per-cell "@" marker, not a per-item spec; empty cells
                // get "".
                fuzzy.add(isFuzzy() && !s.isEmpty() ? "@" : "");
            }
            // The result is recomputed from the stripped grid rather than read from [9], so the
            // stored output always matches the inputs.
            List<ItemStack> result = CraftingJob.craftResult(level, new PatternData(true, inputs, List.of()));
            if (result == null) {
                player.sendOverlayMessage(Component.translatable("message.golem_logix.encoder.no_recipe"));
                return null;
            }
            outputs.add(result.get(0));
        } else {
            for (int i = 0; i < 9; i++) {
                ItemStack s = container.getItem(i);
                if (s.isEmpty()) continue;
                // Processing inputs skip empty cells, so the fuzzy list stays index-aligned with
                // inputs, not grid cells.
                inputs.add(Fuzzy.plain(s).copy());
                fuzzy.add(isFuzzy() ? Fuzzy.specOf(s) : "");
            }
            for (int i = 0; i < 3; i++) {
                ItemStack s = container.getItem(OUT_START + i);
                if (!s.isEmpty()) outputs.add(s.copy());
            }
        }
        PatternData pattern = new PatternData(crafting, inputs, outputs, fuzzy);
        if (!pattern.isValid()) {
            player.sendOverlayMessage(Component.translatable("message.golem_logix.encoder.incomplete"));
            return null;
        }
        return pattern;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        // Ghost slots hold no real items, so shift-click never takes from them.
        if (slot == null || !slot.hasItem() || isGhost(index)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index == CARD_IN || index == CARD_OUT) {
            // A card pulled out of an encoder slot returns to the player.
            if (!moveItemStackTo(stack, playerStart, playerEnd, true)) return ItemStack.EMPTY;
        } else if (stack.getItem() instanceof CopperPunchCardItem) {
            // A card shift-clicked from the player goes to the empty output slot (one card) if it has a
            // pattern, otherwise to the input slot.
            if (CopperPunchCardItem.hasPattern(stack) && container.getItem(CARD_OUT).isEmpty()) {
                // Only one card is written, and setByPlayer is used so the slot loads the card's
                // pattern into the grid.
                ItemStack one = stack.split(1);
                slots.get(CARD_OUT).setByPlayer(one, ItemStack.EMPTY);
            } else if (CopperPunchCardItem.hasPattern(stack)
                    || !moveItemStackTo(stack, CARD_IN, CARD_OUT, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY; // other items are not shift-moved
        }
        return finishQuickMove(slot, stack, copy, player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (container instanceof ListeningContainer sc) sc.removeListener(listener);
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValidNetwork(access, player, ModBlocks.PATTERN_ENCODER.get());
    }
}
