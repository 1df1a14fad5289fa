package com.dradavio.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * The telegraph link indices as a level-independent core over generic endpoint,
 * position and level types. {@link TelegraphLinks} is the live facade over an
 * instance of this.
 *
 * <ul>
 *   <li><b>Host index</b> uuid to endpoint list: every tracked endpoint by its
 *       own id; resolution picks the first LIVE entry.</li>
 *   <li><b>Self-id index</b> endpoint to its own id, used to move it between
 *       host lists on re-track.</li>
 *   <li><b>Link index</b> receiver to host UUID, for receivers carrying a UUID
 *       link.</li>
 *   <li><b>Legacy link indices</b> receiver position to stored target position,
 *       for id-less links only.</li>
 * </ul>
 */
final class TelegraphLinkIndex<T, P, L> {

    private final Comparator<P> posOrder;
    private final Predicate<T> isLive;

    // resolution authority: host IDENTITY
    private final Map<UUID, List<T>> hosts = new HashMap<>();
    /**
     * Identity maps because endpoints are tracked per instance, not by equals.
     */
    private final IdentityHashMap<T, UUID> selfIdOf = new IdentityHashMap<>();
    private final IdentityHashMap<T, L> levelOf = new IdentityHashMap<>();
    // receiver link index by host UUID
    private final Map<UUID, Set<T>> receiversByHost = new HashMap<>();
    /**
     * Present only while the receiver's link carries a host id; it and legacySelfPosOf are never
     * both set for one endpoint.
     */
    private final IdentityHashMap<T, UUID> hostIdOf = new IdentityHashMap<>();
    // receiver link index by stored target POS: id-less links only
    private final Map<P, P> legacyHostOf = new HashMap<>();
    private final Map<P, Set<P>> legacyReceivers = new HashMap<>();
    private final IdentityHashMap<T, P> legacySelfPosOf = new IdentityHashMap<>();

    TelegraphLinkIndex(final Comparator<P> posOrder, final Predicate<T> isLive) {
        this.posOrder = posOrder;
        this.isLive = isLive;
    }

    /** Stable two-key endpoint order: position first, then id. */
    static <P> int compareEndpoints(final Comparator<P> posOrder,
                                    final P posA, final UUID idA, final P posB, final UUID idB) {
        int cmp = posOrder.compare(posA, posB);
        // Ties on position fall back to the id, so two distinct endpoints compare equal only when
        // both keys match.
        return cmp != 0 ? cmp : idA.compareTo(idB);
    }

    /**
     * The fallback status when the id-resolved host cannot be found: HOST_MISSING
     * only when the target level exists, the target position is loaded, AND that
     * position holds no live tower with the expected identity; otherwise
     * HOST_UNLOADED.
     */
    static TelegraphLinks.Status missingOrUnloaded(final boolean targetLevelExists, final boolean targetLoaded,
                                                   final boolean liveHostAtTarget) {
        // Any unknown, such as a missing level or an unloaded position, reports HOST_UNLOADED, so
        // HOST_MISSING is only given when the absence was actually observed.
        return (targetLevelExists && targetLoaded && !liveHostAtTarget)
                ? TelegraphLinks.Status.HOST_MISSING : TelegraphLinks.Status.HOST_UNLOADED;
    }

    void clear() {
        hosts.clear();
        selfIdOf.clear();
        levelOf.clear();
        receiversByHost.clear();
        hostIdOf.clear();
        legacyHostOf.clear();
        legacyReceivers.clear();
        legacySelfPosOf.clear();
    }

    /** Tracks an endpoint (idempotent on re-enrol); a receiver is indexed by EXACTLY ONE link address. */
    void track(final T endpoint, final L level, final UUID selfId, final P selfPos,
               @Nullable final UUID targetHostId, @Nullable final P legacyTargetPos) {
        levelOf.put(endpoint, level);
        // A changed self id must leave the old id's host list, or host() could still resolve the
        // old id to this endpoint.
        UUID prevSelf = selfIdOf.put(endpoint, selfId);
        if (prevSelf != null && !prevSelf.equals(selfId)) {
            removeHostEntry(prevSelf, endpoint);
        }
        addHostEntry(selfId, endpoint);

        // A UUID link wins: the legacy position is only indexed when no host id is present.
        UUID oldHostId = hostIdOf.get(endpoint);
        // The UUID index is rebuilt only when the host id changes, so re-tracking with the same id
        // leaves it untouched.
        if (!Objects.equals(oldHostId, targetHostId)) {
            untrackUuidReceiver(endpoint);
            if (targetHostId != null) {
                hostIdOf.put(endpoint, targetHostId);
                receiversByHost.computeIfAbsent(targetHostId, k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(endpoint);
            }
        }
        // A non-null host id forces the legacy target to null, which drops any earlier positional
        // entry.
        P desiredLegacyTarget = targetHostId == null ? legacyTargetPos : null;
        P prevPos = legacySelfPosOf.get(endpoint);
        P oldLegacyTarget = prevPos == null ? null : legacyHostOf.get(prevPos);
        if (desiredLegacyTarget == null) {
            untrackLegacyReceiver(endpoint);
        } else if (!Objects.equals(prevPos, selfPos) || !Objects.equals(oldLegacyTarget, desiredLegacyTarget)) {
            untrackLegacyReceiver(endpoint);
            legacySelfPosOf.put(endpoint, selfPos);
            legacyHostOf.put(selfPos, desiredLegacyTarget);
            // sorted by the shared comparator so receiver order does not depend on track() call order
            legacyReceivers.computeIfAbsent(desiredLegacyTarget, h -> new TreeSet<>(posOrder)).add(selfPos);
        }
    }

    /** Untracks an endpoint from every index. */
    void untrack(final T endpoint) {
        levelOf.remove(endpoint);
        UUID selfId = selfIdOf.remove(endpoint);
        if (selfId != null) {
            removeHostEntry(selfId, endpoint);
        }
        untrackUuidReceiver(endpoint);
        untrackLegacyReceiver(endpoint);
    }

    /** Level-unload prune: untrack every endpoint registered on the unloading level. Linear scan. */
    void evictLevel(@Nullable final L unloadedLevel) {
        // A null level means nothing to match, and an empty index has nothing to scan.
        if (unloadedLevel == null || levelOf.isEmpty()) {
            return;
        }
        // Matches are collected first because untrack() mutates levelOf, which cannot change while
        // it is being iterated.
        List<T> toRemove = null;
        for (Map.Entry<T, L> entry : levelOf.entrySet()) {
            if (entry.getValue() == unloadedLevel) {
                if (toRemove == null) {
                    toRemove = new ArrayList<>();
                }
                toRemove.add(entry.getKey());
            }
        }
        if (toRemove == null) {
            return;
        }
        for (T endpoint : toRemove) {
            untrack(endpoint);
        }
    }

    /**
     * Adds {@code endpoint} to {@code selfId}'s host list, fully untracking any
     * entries there that are no longer live.
     */
    private void addHostEntry(final UUID selfId, final T endpoint) {
        List<T> list = hosts.computeIfAbsent(selfId, k -> new ArrayList<>(1));
        boolean present = false;
        List<T> stale = null;
        for (T existing : list) {
            if (existing == endpoint) {
                present = true;
            } else if (!isLive.test(existing)) {
                if (stale == null) {
                    stale = new ArrayList<>(1);
                }
                stale.add(existing);
            }
        }
        if (stale != null) {
            for (T dead : stale) {
                // A full untrack also clears the dead endpoint's receiver and legacy entries, not
                // just its host slot.
                untrack(dead);
            }
            // untrack may have removed the emptied list, so rebind before the add
            list = hosts.computeIfAbsent(selfId, k -> new ArrayList<>(1));
        }
        if (!present) {
            list.add(endpoint);
        }
    }

    /** Removes {@code endpoint} from {@code selfId}'s host list by identity, dropping the list when it empties. */
    private void removeHostEntry(final UUID selfId, final T endpoint) {
        List<T> list = hosts.get(selfId);
        if (list == null) {
            return;
        }
        // Removal is by identity so an equal but distinct endpoint stays listed.
        list.removeIf(e -> e == endpoint);
        if (list.isEmpty()) {
            hosts.remove(selfId);
        }
    }

    /** Drops a receiver's index entry by id link, pruning an empty set. */
    private void untrackUuidReceiver(final T endpoint) {
        UUID oldHostId = hostIdOf.remove(endpoint);
        if (oldHostId != null) {
            Set<T> set = receiversByHost.get(oldHostId);
            if (set != null) {
                set.remove(endpoint);
                if (set.isEmpty()) {
                    receiversByHost.remove(oldHostId);
                }
            }
        }
    }

    /** Drops a receiver's legacy positional index entry, pruning an empty set. */
    private void untrackLegacyReceiver(final T endpoint) {
        P selfPos = legacySelfPosOf.remove(endpoint);
        if (selfPos == null) {
            return;
        }
        P old = legacyHostOf.remove(selfPos);
        if (old != null) {
            Set<P> set = legacyReceivers.get(old);
            if (set != null) {
                set.remove(selfPos);
                if (set.isEmpty()) {
                    legacyReceivers.remove(old);
                }
            }
        }
    }

    // reads

    /** The resolved host for an id, first LIVE entry in registration order, else {@code null}. */
    @Nullable
    T host(final UUID hostId) {
        // A non-live entry is skipped rather than removed; pruning happens only when an endpoint
        // is added under the same id.
        List<T> list = hosts.get(hostId);
        if (list == null) {
            return null;
        }
        for (T candidate : list) {
            if (isLive.test(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    List<T> uuidReceiversOf(final UUID hostId) {
        Set<T> set = receiversByHost.get(hostId);
        // Returns a copy, so callers may iterate while the index changes.
        return set == null || set.isEmpty() ? List.of() : new ArrayList<>(set);
    }

    List<P> legacyReceiversOf(final P hostPos) {
        Set<P> set = legacyReceivers.get(hostPos);
        return set == null || set.isEmpty() ? List.of() : new ArrayList<>(set);
    }
}
