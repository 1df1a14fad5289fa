package com.dradavio.system;

import com.dradavio.blockentity.TelegraphBlockEntity;
import com.dradavio.config.GolemConfig;
import com.dradavio.items.PortableChronometerItem;
import com.dradavio.items.TelegraphLinkCardItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Server-side facade over telegraph links. A receiver's link lives on its link
 * card; a card carries the host's id when available, otherwise only the host's
 * stored position (legacy link).
 *
 * <p>The indices live in {@link TelegraphLinkIndex}. Every resolution re-checks
 * {@link #isLive}, and {@link LevelEvent.Unload} evicts every entry tracked on
 * the unloading level.
 */
@EventBusSubscriber(modid = "golem_logix")
public final class TelegraphLinks {

    /** Stable total order over endpoints by position (dimension id, then block position). */
    private static final Comparator<GlobalPos> ORDER = Comparator
            .comparing((GlobalPos g) -> g.dimension().identifier().toString())
            .thenComparing(GlobalPos::pos);

    /**
     * One shared index for the whole server; clear() and level unloads keep it from holding stale
     * block entities.
     */
    private static final TelegraphLinkIndex<TelegraphBlockEntity, GlobalPos, Level> INDEX =
            new TelegraphLinkIndex<>(ORDER, TelegraphLinks::isLive);

    /** Link resolution outcome. */
    public enum Status {
        /** No link card inserted. */
        NO_CARD,
        /** Card present but blank. */
        BLANK,
        /** Linked to a live host with matching seal and within range. */
        LINKED,
        /** The host could not be found at its target position, which is loaded. */
        HOST_MISSING,
        /** can't verify right now (position unloaded). */
        HOST_UNLOADED,
        /** host found, but its seal differs from the card's seal. */
        OUTDATED,
        /** the card links the tower to itself. */
        SELF,
        /** linked tower exists, but the receiver is beyond the shared endpoint range. */
        OUT_OF_RANGE,
    }

    /**
     * A live link partner node. {@code toHost} is set on the outbound link to the
     * host, and only on one side of a mutual pair.
     */
    public record Partner(GolemNetwork.Node node, boolean toHost) {}

    private TelegraphLinks() {}

    /** Clears all indices. */
    public static void clear() {
        INDEX.clear();
    }

    /** Evicts every tracked telegraph on an unloading server level. */
    @SubscribeEvent
    public static void onLevelUnload(final LevelEvent.Unload event) {
        // Only server levels are indexed, so client unloads are ignored.
        if (event.getLevel() instanceof Level unloaded && !unloaded.isClientSide()) {
            INDEX.evictLevel(unloaded);
        }
    }

    /** Server-side, not removed and in a loaded position. */
    private static boolean isLive(@Nullable final TelegraphBlockEntity be) {
        Level hl = be == null ? null : be.getLevel();
        // The loaded check keeps resolution from touching an endpoint whose chunk has gone away
        // while its entry is still indexed.
        return hl != null && !hl.isClientSide() && !be.isRemoved() && hl.isLoaded(be.getBlockPos());
    }

    // track / untrack

    /**
     * Registers a telegraph under its own id and its card's link: the host id,
     * or for an id-less link the stored target position. Idempotent on re-enrol.
     */
    public static void track(final TelegraphBlockEntity t) {
        Level level = t.getLevel();
        if (level == null || level.isClientSide()) {
            return;
        }
        GlobalPos self = GlobalPos.of(level.dimension(), t.getBlockPos());
        TelegraphLinkCardItem.Link link = TelegraphLinkCardItem.link(t.memoryCard());
        UUID targetHostId = link == null ? null : link.hostId().orElse(null);
        // The position is only passed for an id-less link, matching the index rule that a UUID
        // link wins.
        GlobalPos legacyTarget = link == null || targetHostId != null ? null : link.target();
        INDEX.track(t, level, t.id(), self, targetHostId, legacyTarget);
    }

    public static void untrack(final TelegraphBlockEntity t) {
        // A block entity with no level is still untracked, since it may have been indexed before
        // losing its level.
        if (t.getLevel() == null || !t.getLevel().isClientSide()) {
            INDEX.untrack(t);
        }
    }

    // live link queries

    /**
     * Live receivers linked to {@code host}: the union of the UUID link index and
     * the legacy receivers indexed at the host's own position, sorted by endpoint
     * order. Unloaded positions are skipped, never loaded.
     */
    public static List<TelegraphBlockEntity> receiversOf(final TelegraphBlockEntity host) {
        Level level = host.getLevel();
        if (level == null || level.isClientSide()) {
            return List.of();
        }
        Set<TelegraphBlockEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<TelegraphBlockEntity> out = new ArrayList<>();

        for (TelegraphBlockEntity rt : INDEX.uuidReceiversOf(host.id())) {
            // Entries are checked for liveness here because the index may still hold unloaded or
            // removed endpoints.
            if (isLive(rt) && seen.add(rt)) {
                out.add(rt);
            }
        }

        // legacy position-linked receivers pointing at the host's current position
        MinecraftServer legacyServer = level.getServer();
        if (legacyServer != null) {
            for (GlobalPos r : INDEX.legacyReceiversOf(GlobalPos.of(level.dimension(), host.getBlockPos()))) {
                ServerLevel rl = legacyServer.getLevel(r.dimension());
                // Checking isLoaded first means an unloaded receiver is skipped and getBlockEntity
                // never loads a chunk.
                if (rl != null && rl.isLoaded(r.pos())
                        && rl.getBlockEntity(r.pos()) instanceof TelegraphBlockEntity rt
                        && !rt.isRemoved() && seen.add(rt)) {
                    out.add(rt);
                }
            }
        }
        // deterministic order: the identity-based index order is not
        out.sort((a, b) -> TelegraphLinkIndex.compareEndpoints(ORDER,
                GlobalPos.of(a.getLevel().dimension(), a.getBlockPos()), a.id(),
                GlobalPos.of(b.getLevel().dimension(), b.getBlockPos()), b.id()));
        return out;
    }

    /**
     * The node a receiver's link points to, resolved by host id when the link
     * carries one, else by the stored position. {@code null} = unresolved /
     * unloaded. No mutation, no load.
     */
    @Nullable
    public static GolemNetwork.Node targetNode(final TelegraphBlockEntity t) {
        TelegraphLinkCardItem.Link link = TelegraphLinkCardItem.link(t.memoryCard());
        Level level = t.getLevel();
        if (link == null || level == null || level.isClientSide()) {
            return null;
        }
        if (link.hostId().isPresent()) {
            TelegraphBlockEntity host = INDEX.host(link.hostId().get());
            return isLive(host) ? new GolemNetwork.Node(host.getLevel(), host.getBlockPos()) : null;
        }
        MinecraftServer server = level.getServer();
        ServerLevel hostLevel = server == null ? null : server.getLevel(link.target().dimension());
        // A legacy target gives a node even when the block there is unloaded or is not a
        // telegraph; only a missing level gives null.
        return hostLevel == null ? null : new GolemNetwork.Node(hostLevel, link.target().pos());
    }

    // Lookups

    /** Resolution status for a receiver. */
    public static Status status(final TelegraphBlockEntity receiver) {
        return resolve(receiver).status;
    }

    /** The live linked host for a LINKED receiver, else {@code null}. */
    @Nullable
    public static TelegraphBlockEntity hostOf(final TelegraphBlockEntity receiver) {
        Resolved r = resolve(receiver);
        return r.status == Status.LINKED ? r.host : null;
    }

    private record Resolved(Status status, @Nullable TelegraphBlockEntity host) {}

    private static Resolved resolve(final TelegraphBlockEntity t) {
        if (t.memoryCard().isEmpty()) {
            return new Resolved(Status.NO_CARD, null);
        }
        TelegraphLinkCardItem.Link link = TelegraphLinkCardItem.link(t.memoryCard());
        if (link == null) {
            return new Resolved(Status.BLANK, null);
        }
        Level level = t.getLevel();
        if (level == null || level.isClientSide()) {
            return new Resolved(Status.HOST_UNLOADED, null);
        }
        MinecraftServer server = level.getServer();
        TelegraphBlockEntity host;
        Level hostLevel;
        BlockPos hostPos;
        if (link.hostId().isPresent()) {
            UUID hostId = link.hostId().get();
            // The self check by id comes before the lookup, so a card naming its own tower is SELF
            // even when no host is live.
            if (hostId.equals(t.id())) {
                return new Resolved(Status.SELF, null);
            }
            host = INDEX.host(hostId);
            if (!isLive(host)) {
                // no live host under this id: check the stored target position directly
                // to tell a missing host from an unloaded one.
                ServerLevel targetLevel = server == null ? null : server.getLevel(link.target().dimension());
                BlockPos targetPos = link.target().pos();
                boolean targetLoaded = targetLevel != null && targetLevel.isLoaded(targetPos);
                boolean liveHostAtTarget = targetLoaded
                        && targetLevel.getBlockEntity(targetPos) instanceof TelegraphBlockEntity h
                        && !h.isRemoved() && hostId.equals(h.id());
                return new Resolved(TelegraphLinkIndex.missingOrUnloaded(targetLevel != null, targetLoaded, liveHostAtTarget), null);
            }
            // A second self check for the case where the resolved host is this same instance.
            if (host == t) {
                return new Resolved(Status.SELF, null);
            }
            hostLevel = host.getLevel();
            hostPos = host.getBlockPos();
        } else {
            // id-less legacy link: resolve by the stored position.
            ServerLevel legacyLevel = server == null ? null : server.getLevel(link.target().dimension());
            hostPos = link.target().pos();
            if (legacyLevel == null) {
                // An id-less link to a level that no longer exists reports HOST_MISSING, unlike
                // the id path, which reports HOST_UNLOADED.
                return new Resolved(Status.HOST_MISSING, null);
            }
            if (legacyLevel == level && hostPos.equals(t.getBlockPos())) {
                return new Resolved(Status.SELF, null);
            }
            if (!legacyLevel.isLoaded(hostPos)) {
                return new Resolved(Status.HOST_UNLOADED, null);
            }
            if (!(legacyLevel.getBlockEntity(hostPos) instanceof TelegraphBlockEntity legacyHost) || legacyHost.isRemoved()) {
                return new Resolved(Status.HOST_MISSING, null);
            }
            host = legacyHost;
            hostLevel = legacyLevel;
        }

        // OUTDATED and OUT_OF_RANGE still carry the host, but hostOf() only returns it when the
        // link is LINKED.
        if (host.seal() != link.seal()) {
            return new Resolved(Status.OUTDATED, host);
        }
        // the higher range tier of the two endpoints applies
        int tier = Math.max(t.rangeTier(), host.rangeTier());
        BlockPos p = t.getBlockPos();
        if (!PortableChronometerItem.inRange(tier, level,
                new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5),
                hostLevel, hostPos, GolemConfig.LOCAL_TELEGRAPH_RANGE.get())) {
            return new Resolved(Status.OUT_OF_RANGE, host);
        }
        return new Resolved(Status.LINKED, host);
    }

    // Live partner feed
    /**
     * The live partners of a tower: its linked host (outbound) and every receiver
     * linked to it (inbound).
     */
    public static List<Partner> partners(final Level level, final BlockPos pos) {
        if (level.isClientSide() || !level.isLoaded(pos)
                || !(level.getBlockEntity(pos) instanceof TelegraphBlockEntity t) || t.isRemoved()) {
            return List.of();
        }
        List<Partner> out = new ArrayList<>(2);
        // Outbound: a mutual pair is flagged toward-host only on the endpoint that
        // sorts first, so the link counts once.
        TelegraphBlockEntity host = hostOf(t);
        if (host != null) {
            // Mutual means each tower's card resolves LINKED to the other.
            boolean mutual = hostOf(host) == t;
            // Only the endpoint that sorts first by position, then id, flags the link, so a mutual
            // pair counts as one link.
            boolean countLink = !mutual || TelegraphLinkIndex.compareEndpoints(ORDER,
                    GlobalPos.of(level.dimension(), pos), t.id(),
                    GlobalPos.of(host.getLevel().dimension(), host.getBlockPos()), host.id()) < 0;
            out.add(new Partner(new GolemNetwork.Node(host.getLevel(), host.getBlockPos()), countLink));
        }
        // Inbound: each receiver linked to this tower.
        for (TelegraphBlockEntity r : receiversOf(t)) {
            // In a mutual pair the host also shows up as a receiver; it is skipped so the partner
            // is not added twice.
            if (r == host) {
                continue; // reciprocal side, already added once above
            }
            // Being indexed as a receiver is not enough; the receiver's link must currently
            // resolve LINKED to this tower.
            if (hostOf(r) == t) {
                out.add(new Partner(new GolemNetwork.Node(r.getLevel(), r.getBlockPos()), false));
            }
        }
        return out;
    }

    /** Number of receivers whose link currently resolves LINKED to {@code host}. */
    public static int linkedReceivers(final TelegraphBlockEntity host) {
        int n = 0;
        for (TelegraphBlockEntity receiver : receiversOf(host)) {
            if (hostOf(receiver) == host) {
                n++;
            }
        }
        return n;
    }
}
