/*
 * Holds a pattern: a crafting flag, ordered input and output stacks, and per-slot fuzzy match
 * specs, with codecs for saving and network sync. The compact constructor copies every stack and
 * normalizes the spec list so that it is either empty or exactly as long as the inputs. Totals,
 * matchers and needs read each input together with spec(i). needs folds slots into aggregated Need
 * entries and builds crafting substitutes at most once per call for "@" slots. equals and hashCode
 * include the specs, while sameRecipe compares only the flag and the stacks.
 */
package com.dradavio.data;

import com.dradavio.items.FluidGhostItem;
import com.dradavio.system.Fuzzy;
import com.dradavio.system.Ingredients;
import com.dradavio.system.ItemKey;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public record PatternData(boolean crafting, List<ItemStack> inputs, List<ItemStack> outputs,
                          List<String> fuzzy) {

    /**
     * Only input slots with an index below this can use "@" crafting-substitute matching.
     */
    public static final int GRID = 9;

    /**
     * The optional "fuzzy" field decodes to an empty list when absent, so data without it yields a
     * non-fuzzy pattern; OPTIONAL_CODEC keeps empty stacks in their slot positions.
     */
    public static final Codec<PatternData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("crafting").forGetter(PatternData::crafting),
            ItemStack.OPTIONAL_CODEC.listOf().fieldOf("inputs").forGetter(PatternData::inputs),
            ItemStack.OPTIONAL_CODEC.listOf().fieldOf("outputs").forGetter(PatternData::outputs),
            Codec.STRING.listOf().optionalFieldOf("fuzzy", java.util.List.of())
                    .forGetter(PatternData::fuzzy)
    ).apply(i, PatternData::new));

    /**
     * Decoding goes through the canonical constructor, so copying and spec normalization run again
     * on the receiving side.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PatternData> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, PatternData::crafting,
                    ItemStack.OPTIONAL_LIST_STREAM_CODEC, PatternData::inputs,
                    ItemStack.OPTIONAL_LIST_STREAM_CODEC, PatternData::outputs,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.<String>list()), PatternData::fuzzy,
                    PatternData::new);

    public PatternData {
        // Copying means later changes to the caller's stacks cannot alter this pattern; a null
        // list throws here because copyList reads its size.
        inputs = copyList(inputs);
        outputs = copyList(outputs);
        // Specs that are all empty strings collapse to List.of(), so isFuzzy() is true only when
        // at least one slot has a real spec.
        if (!hasAnyFuzzy(fuzzy)) {
            fuzzy = List.of();
        } else {
            // uzunluğu girdilerle eşitle: eksik slotlar boş (tam eşleşme) kalır
            java.util.List<String> f = new java.util.ArrayList<>(inputs.size());
            // Extra specs are dropped: 4 inputs with 6 specs keep the first 4, and 4 inputs with 2
            // specs get two "" appended below.
            int n = Math.min(fuzzy.size(), inputs.size());
            for (int k = 0; k < n; k++) f.add(fuzzy.get(k));
            while (f.size() < inputs.size()) f.add("");
            fuzzy = List.copyOf(f);
        }
    }

    /**
     * Pattern with no fuzzy specs, so every slot matches exactly.
     */
    public PatternData(boolean crafting, List<ItemStack> inputs, List<ItemStack> outputs) {
        this(crafting, inputs, outputs, List.of());
    }

    /**
     * An empty list also gives false.
     */
    private static boolean hasAnyFuzzy(List<String> fuzzy) {
        for (String s : fuzzy) if (!s.isEmpty()) return true;
        return false;
    }

    /**
     * Empty stacks are kept as entries so slot indices stay aligned with the specs; List.copyOf
     * makes the result unmodifiable.
     */
    private static List<ItemStack> copyList(List<ItemStack> in) {
        List<ItemStack> out = new ArrayList<>(in.size());
        for (ItemStack s : in) out.add(s.copy());
        return List.copyOf(out);
    }

    /**
     * Used by isValid to require at least one real stack.
     */
    private static boolean hasNonEmpty(List<ItemStack> l) {
        for (ItemStack s : l) if (!s.isEmpty()) return true;
        return false;
    }

    public Map<ItemKey, Integer> ingredientTotals() { return totals(inputs); }

    public Map<ItemKey, Integer> outputTotals() { return totals(outputs); }

    /**
     * Empty slots are skipped and equal keys are summed in first-seen order; two slots of one key
     * with amounts 2 and 3 give a single entry of 5. The amount comes from Ingredients.amount, not
     * straight from getCount.
     */
    private static Map<ItemKey, Integer> totals(List<ItemStack> stacks) {
        Map<ItemKey, Integer> map = new LinkedHashMap<>();
        for (ItemStack s : stacks) {
            if (s.isEmpty()) continue;
            map.merge(Ingredients.key(s), Ingredients.amount(s), Integer::sum);
        }
        return map;
    }

    /**
     * True as soon as any input is a fluid ghost stack according to FluidGhostItem.is.
     */
    public boolean hasFluidInputs() {
        for (ItemStack s : inputs) if (FluidGhostItem.is(s)) return true;
        return false;
    }

    /**
     * Sums the amounts of every non-empty output with this key; 0 when none match.
     */
    public int outputCount(ItemKey key) {
        int n = 0;
        for (ItemStack s : outputs)
            if (!s.isEmpty() && Ingredients.key(s).equals(key)) n += Ingredients.amount(s);
        return n;
    }

    /**
     * Needs at least one non-empty input and at least one non-empty output.
     */
    public boolean isValid() {
        return hasNonEmpty(inputs) && hasNonEmpty(outputs);
    }

    /**
     * First non-empty output in list order, returned as the stored stack itself.
     */
    public ItemStack primaryOutput() {
        for (ItemStack s : outputs) if (!s.isEmpty()) return s;
        return ItemStack.EMPTY;
    }

    public boolean isFuzzy() { return !fuzzy.isEmpty(); }

    /**
     * Any index past the spec list, including every index of a non-fuzzy pattern, gives "", which
     * means exact match.
     */
    public String spec(int i) { return i < fuzzy.size() ? fuzzy.get(i) : ""; }

    /** Slotun eşleşicisi; slot yoksa ya da bulanık değilse null. */
    public @Nullable Predicate<ItemStack> matcher(int i, @Nullable Level level) {
        // The bounds check runs before spec(i), so a negative index returns null instead of
        // throwing.
        if (i < 0 || i >= inputs.size()) return null;
        // No cached substitutes are passed, so each "@" lookup here recomputes them from the
        // level.
        return resolveMatcher(i, inputs.get(i), spec(i), level, null);
    }

    private @Nullable Predicate<ItemStack> resolveMatcher(int i, ItemStack encoded, String spec,
                                                          @Nullable Level level,
                                                          @Nullable List<Optional<Ingredient>> cachedSubstitutes) {
        // An empty spec means exact match, so there is no matcher.
        if (spec.isEmpty()) return null;
        @Nullable Ingredient crossed = null;
        if (spec.equals("@")) {
            // "@" needs a level, a crafting pattern and a grid slot; otherwise the slot gets no
            // matcher even though its spec is non-empty.
            if (level == null || !crafting || i >= GRID) return null;
            // needs passes its once-built list here so several "@" slots share one computation.
            List<Optional<Ingredient>> subs = cachedSubstitutes != null
                    ? cachedSubstitutes
                    : Fuzzy.craftingSubstitutes(level, inputs);
            // An empty Optional leaves crossed null, so Fuzzy.matcher works from the spec and the
            // encoded stack alone.
            crossed = subs.get(i).orElse(null);
        }
        return Fuzzy.matcher(spec, encoded, crossed);
    }

    /** Bir desen için normalleştirilmiş bir ihtiyaç: birim anahtarı, toplam miktar ve isteğe bağlı olarak yerine kabul edilen eşleşici. */
    public record Need(ItemKey key, int amount, @Nullable Predicate<ItemStack> alternatives) {
        public @Nullable Predicate<ItemStack> alternatives() { return alternatives; }
    }

    public List<Need> needs(@Nullable Level level) {
        // Slots are grouped by NeedKey; LinkedHashMap keeps the result in first-seen slot order.
        Map<NeedKey, Need> map = new LinkedHashMap<>();
        List<Optional<Ingredient>> substitutes = null;

        for (int i = 0; i < inputs.size(); i++) {
            ItemStack s = inputs.get(i);
            if (s.isEmpty()) continue;
            ItemKey key = Ingredients.key(s);
            int amount = Ingredients.amount(s);
            String spec = spec(i);
            boolean slotSensitive = spec.equals("@");
            // Substitutes are built lazily, only when the first qualifying "@" slot appears, and
            // never again in this call.
            if (slotSensitive && substitutes == null && level != null && crafting && i < GRID)
                substitutes = Fuzzy.craftingSubstitutes(level, inputs);
            Predicate<ItemStack> alt = resolveMatcher(i, s, spec, level, substitutes);

            // "@" slots keep their own index, so each stays a separate Need; other slots use -1
            // and merge by key and spec. For example, slots 0 and 4 holding one item with spec ""
            // become one Need with summed amounts, but with "@" they stay two.
            NeedKey id = new NeedKey(key, spec, slotSensitive ? i : -1);
            Need old = map.get(id);
            // On a merge the first slot's matcher is kept and the later one is discarded.
            map.put(id, old != null
                    ? new Need(key, old.amount() + amount, old.alternatives())
                    : new Need(key, amount, alt));
        }
        // Returns a new mutable list each call.
        return new ArrayList<>(map.values());
    }

    private record NeedKey(ItemKey key, String spec, int uniqueSlot) { }

    /**
     * Ignores the fuzzy specs, so two patterns that differ only in matching rules count as the
     * same recipe.
     */
    public boolean sameRecipe(PatternData p) {
        return crafting == p.crafting
                && ItemStack.listMatches(inputs, p.inputs)
                && ItemStack.listMatches(outputs, p.outputs);
    }

    @Override
    public boolean equals(Object o) {
        // Stack lists are compared position by position through ItemStack.listMatches rather than
        // by stack identity.
        return o instanceof PatternData p && (crafting == p.crafting && fuzzy.equals(p.fuzzy)
                && ItemStack.listMatches(inputs, p.inputs)
                && ItemStack.listMatches(outputs, p.outputs));
    }

    @Override
    public int hashCode() {
        // Mixes each stack's item-and-components hash and its count, using different multipliers
        // for inputs and outputs, then adds the specs, which are the same parts equals compares.
        int h = crafting ? 1 : 0;
        for (ItemStack s : inputs) h = h * 31 + ItemStack.hashItemAndComponents(s) + s.getCount();
        for (ItemStack s : outputs) h = h * 37 + ItemStack.hashItemAndComponents(s) + s.getCount();
        h = h * 41 + fuzzy.hashCode();
        return h;
    }
}
