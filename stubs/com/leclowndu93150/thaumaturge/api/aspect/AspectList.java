// Stand-in for com.leclowndu93150.thaumaturge.api.aspect.AspectList (an immutable list of aspect amounts): only what the mod calls.
package com.leclowndu93150.thaumaturge.api.aspect;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;

public final class AspectList {
    public static final AspectList EMPTY = new AspectList(List.of());

    private final List<AspectInstance> entries;

    private AspectList(List<AspectInstance> entries) {
        this.entries = entries;
    }

    /** A new list with the amount added (to the same aspect's entry when present). */
    public AspectList add(Holder<IAspect> aspect, int amount) {
        List<AspectInstance> out = new ArrayList<>(entries);
        for (int i = 0; i < out.size(); i++) {
            AspectInstance e = out.get(i);
            if (e.aspect().equals(aspect)) {
                out.set(i, new AspectInstance(aspect, e.amount() + amount));
                return new AspectList(List.copyOf(out));
            }
        }
        out.add(new AspectInstance(aspect, amount));
        return new AspectList(List.copyOf(out));
    }

    public List<AspectInstance> entries() {
        return entries;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int amount(Holder<IAspect> aspect) {
        for (AspectInstance e : entries) if (e.aspect().equals(aspect)) return e.amount();
        return 0;
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
