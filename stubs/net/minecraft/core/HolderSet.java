// Stand-in for net.minecraft.core.HolderSet (a list of holders, direct or a tag's contents): only what the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    boolean contains(Holder<T> holder);

    Holder<T> get(int index);

    Optional<TagKey<T>> unwrapKey();

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) {
        return new Direct<>(List.of(holders));
    }

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>(List.copyOf(holders));
    }

    abstract class ListBacked<T> implements HolderSet<T> {
        protected abstract List<Holder<T>> contents();

        @Override public int size() { return contents().size(); }
        @Override public Holder<T> get(int index) { return contents().get(index); }
        @Override public Stream<Holder<T>> stream() { return contents().stream(); }
        @Override public Iterator<Holder<T>> iterator() { return contents().iterator(); }

        @Override
        public boolean contains(Holder<T> holder) {
            for (Holder<T> h : contents()) {
                // Holders match by identity or by the same bound value, so a direct holder and a
                // registered reference to one object count as equal; the game's Direct set uses
                // equals and its Named set asks holder.is(tag).
                if (h == holder || (h.isBound() && holder.isBound() && h.value() == holder.value())) return true;
            }
            return false;
        }
    }

    final class Direct<T> extends ListBacked<T> {
        private final List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override protected List<Holder<T>> contents() { return contents; }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public String toString() { return "DirectSet" + contents; }
    }

    /** A tag's contents, resolved from the owning registry each time they are read. */
    class Named<T> extends ListBacked<T> {
        private final TagKey<T> key;
        private final Supplier<List<Holder<T>>> contents;

        Named(TagKey<T> key, Supplier<List<Holder<T>>> contents) {
            this.key = key;
            this.contents = contents;
        }

        public TagKey<T> key() { return key; }
        @Override protected List<Holder<T>> contents() { return contents.get(); }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public String toString() { return "NamedSet(" + key + ")" + contents(); }
    }
}
