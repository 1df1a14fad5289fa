/*
 * Registers Thaumaturge essentia capabilities for the essentia cauldron block entity: a transport
 * view that answers per-face suction and adds essentia through the block entity's
 * addPrimary/addCoolant, and a storage view that writes tank amounts directly through
 * restoreTanksRaw. Both providers give no capability on faces other than the primary and coolant
 * sides, and both refuse every removal. Storage inserts record {auram, gelum} snapshots in a
 * journal kept per cauldron in the static JOURNALS map. An aborted transaction restores both tanks
 * from that journal, and a commit of the outermost transaction calls onStorageCommitted.
 */
package com.dradavio.integration.thaumaturge;

import com.dradavio.blockentity.EssentiaCauldronBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.leclowndu93150.thaumaturge.api.aspect.IAspect;
import com.leclowndu93150.thaumaturge.api.essentia.EssentiaCapabilities;
import com.leclowndu93150.thaumaturge.api.essentia.IEssentiaStorage;
import com.leclowndu93150.thaumaturge.api.essentia.IEssentiaTransport;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Exposes the essentia cauldron as an essentia sink (Transport) and as storage (Storage): auram enters
 * on the primary side, gelum on the coolant side. Storage insertions are journalled so they roll back
 * with the surrounding transaction.
 */
final class ThaumaturgeCapabilities {
    // One journal per cauldron, shared by every storage side; weak keys let unloaded cauldrons be collected.
    private static final java.util.WeakHashMap<EssentiaCauldronBlockEntity, net.neoforged.neoforge.transfer.transaction.SnapshotJournal<int[]>> JOURNALS = new java.util.WeakHashMap<>();

    private ThaumaturgeCapabilities() {
    }

    /**
     * WeakHashMap is not synchronized, so every access holds its monitor. computeIfAbsent returns
     * the same journal for repeated calls with one cauldron, so storage views for different sides
     * snapshot into a single journal.
     */
    private static net.neoforged.neoforge.transfer.transaction.SnapshotJournal<int[]> journalFor(EssentiaCauldronBlockEntity be) {
        synchronized (JOURNALS) {
            return JOURNALS.computeIfAbsent(be, target -> {
                // Weak so the journal can never keep its cauldron alive; a collected target reverts to a harmless no-op.
                java.lang.ref.WeakReference<EssentiaCauldronBlockEntity> ref = new java.lang.ref.WeakReference<>(target);
                return new net.neoforged.neoforge.transfer.transaction.SnapshotJournal<>() {
                    @Override
                    protected int[] createSnapshot() {
                        // Snapshots are two-element arrays in the fixed order auram then gelum,
                        // and revertToSnapshot reads them back by that order.
                        EssentiaCauldronBlockEntity b = ref.get();
                        return b == null ? new int[]{0, 0} : new int[]{b.auram(), b.gelum()};
                    }

                    @Override
                    protected void revertToSnapshot(int[] snapshot) {
                        EssentiaCauldronBlockEntity b = ref.get();
                        if (b != null) b.restoreTanksRaw(snapshot[0], snapshot[1]);
                    }

                    @Override
                    protected void onRootCommit(int[] originalState) {
                        // The journal calls this only when the outermost transaction commits, so
                        // the cauldron is notified once per committed outer transaction rather
                        // than once per insert.
                        EssentiaCauldronBlockEntity b = ref.get();
                        if (b != null) b.onStorageCommitted();
                    }
                };
            });
        }
    }

    /**
     * A null side passes the face check and yields a view spanning both tanks. Each query builds a
     * fresh wrapper; the only shared state is the journal.
     */
    static void register(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(EssentiaCapabilities.TRANSPORT, ModBlockEntities.ESSENTIA_CAULDRON.get(),
                (be, side) -> {
                    if (side != null && side != be.primarySide() && side != be.coolantSide()) return null;
                    return new CauldronTransport(be);
                });
        event.registerBlockEntity(EssentiaCapabilities.STORAGE, ModBlockEntities.ESSENTIA_CAULDRON.get(),
                (be, side) -> {
                    if (side != null && side != be.primarySide() && side != be.coolantSide()) return null;
                    return new CauldronStorage(be, side);
                });
    }

    /**
     * Holds no state of its own; every answer is read live from the block entity, so it reflects
     * the current tank levels.
     */
    private static final class CauldronTransport implements IEssentiaTransport {
        private final EssentiaCauldronBlockEntity be;

        private CauldronTransport(EssentiaCauldronBlockEntity be) {
            this.be = be;
        }

        public boolean isConnectable(Direction face) {
            return face == be.primarySide() || face == be.coolantSide();
        }

        /**
         * Input is accepted on exactly the connectable faces, while output is refused on all
         * faces.
         */
        public boolean canInputFrom(Direction face) {
            return isConnectable(face);
        }

        @Override
        public boolean canOutputTo(Direction face) {
            return false;
        }

        public void setSuction(@Nullable Holder<IAspect> aspect, int amount) {
            // Suction is derived from free tank space in getSuctionType/getSuctionAmount.
        }

        @Override
        @Nullable
        public Holder<IAspect> getSuctionType(Direction face) {
            Level level = be.getLevel();
            // With no level or while redstone-paused, no face pulls. Otherwise each face
            // advertises only its own aspect, and only while its tank has space, so a full tank
            // stops attracting essentia.
            if (level == null || be.isRedstonePaused()) return null;
            if (face == be.primarySide() && be.primarySpace() > 0) return ThaumaturgeBridge.primaryAspect(level);
            if (face == be.coolantSide() && be.coolantSpace() > 0) return ThaumaturgeBridge.coolantAspect(level);
            return null;
        }

        @Override
        public int getSuctionAmount(Direction face) {
            // Uses the same face and space conditions as getSuctionType, so a face advertising a
            // type reports CAULDRON_SUCTION and every other face reports 0.
            return be.getLevel() != null && !be.isRedstonePaused() && (face == be.primarySide() && be.primarySpace() > 0
                    || face == be.coolantSide() && be.coolantSpace() > 0) ? ThaumaturgeBridge.CAULDRON_SUCTION : 0;
        }

        @Override
        public int takeEssentia(Holder<IAspect> aspect, int amount, Direction face) {
            // The cauldron only accepts essentia; nothing can be taken out.
            return 0;
        }

        public int addEssentia(Holder<IAspect> aspect, int amount, Direction face) {
            return addEssentia(aspect, amount, face, false);
        }

        /**
         * The aspect must match the face it arrives on: the primary aspect only on the primary
         * side, the coolant aspect only on the coolant side. The result and the simulate flag pass
         * straight through to the block entity; the two-argument overload always commits.
         */
        public int addEssentia(Holder<IAspect> aspect, int amount, Direction face, boolean simulate) {
            Level level = be.getLevel();
            if (level == null || aspect == null || amount <= 0 || be.isRedstonePaused()) return 0;
            if (face == be.primarySide() && ThaumaturgeBridge.isPrimary(level, aspect))
                return be.addPrimary(amount, simulate);
            if (face == be.coolantSide() && ThaumaturgeBridge.isCoolant(level, aspect))
                return be.addCoolant(amount, simulate);
            return 0;
        }

        public int spaceFor(Holder<IAspect> aspect, Direction face) {
            // Simulates adding Integer.MAX_VALUE, so the answer is whatever the matching tank
            // would take. It is 0 when the aspect does not belong on that face or the cauldron is
            // paused.
            return addEssentia(aspect, Integer.MAX_VALUE, face, true);
        }

        @Override
        @Nullable
        public Holder<IAspect> getEssentiaType(Direction face) {
            // Unlike suction, this reports contents regardless of redstone pause; it checks only
            // the level and whether the face's tank is non-empty.
            Level level = be.getLevel();
            if (level == null) return null;
            if (face == be.primarySide() && be.auram() > 0) return ThaumaturgeBridge.primaryAspect(level);
            if (face == be.coolantSide() && be.gelum() > 0) return ThaumaturgeBridge.coolantAspect(level);
            return null;
        }

        @Override
        public int getEssentiaAmount(Direction face) {
            if (face == be.primarySide()) return be.auram();
            if (face == be.coolantSide()) return be.gelum();
            return 0;
        }

        @Override
        public int getMinimumSuction() {
            return 0;
        }
    }

    /**
     * A null side covers both tanks; a primary or coolant side restricts reads and inserts to that
     * side's tank.
     */
    private static final class CauldronStorage implements IEssentiaStorage {
        private final EssentiaCauldronBlockEntity be;
        @Nullable
        private final Direction side;
        private final net.neoforged.neoforge.transfer.transaction.SnapshotJournal<int[]> journal;

        private CauldronStorage(EssentiaCauldronBlockEntity be, @Nullable Direction side) {
            this.be = be;
            this.side = side;
            this.journal = journalFor(be);
        }

        /**
         * Builds the list by reassigning the result of add, and skips any tank that is empty or
         * whose aspect resolves to null. Example: side null, auram 10, gelum 0 gives a list
         * holding only the primary aspect at 10.
         */
        public com.leclowndu93150.thaumaturge.api.aspect.AspectList contents() {
            Level level = be.getLevel();
            if (level == null) return com.leclowndu93150.thaumaturge.api.aspect.AspectList.EMPTY;
            com.leclowndu93150.thaumaturge.api.aspect.AspectList list = com.leclowndu93150.thaumaturge.api.aspect.AspectList.EMPTY;
            if ((side == null || side == be.primarySide()) && be.auram() > 0) {
                Holder<com.leclowndu93150.thaumaturge.api.aspect.IAspect> p = ThaumaturgeBridge.primaryAspect(level);
                if (p != null) list = list.add(p, be.auram());
            }
            if ((side == null || side == be.coolantSide()) && be.gelum() > 0) {
                Holder<com.leclowndu93150.thaumaturge.api.aspect.IAspect> c = ThaumaturgeBridge.coolantAspect(level);
                if (c != null) list = list.add(c, be.gelum());
            }
            return list;
        }

        /**
         * A matching primary aspect is handled first and returns without trying the coolant
         * branch. The accepted amount is capped by free space; for example, primarySpace 30 with
         * maxAmount 50 accepts 30. When nothing fits, it returns 0 before touching the journal.
         */
        public int insert(Holder<com.leclowndu93150.thaumaturge.api.aspect.IAspect> aspect, int maxAmount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
            Level level = be.getLevel();
            if (level == null || aspect == null || maxAmount <= 0 || be.isRedstonePaused()) return 0;
            boolean allowPrimary = side == null || side == be.primarySide();
            boolean allowCoolant = side == null || side == be.coolantSide();
            if (allowPrimary && ThaumaturgeBridge.isPrimary(level, aspect)) {
                int accept = Math.min(maxAmount, be.primarySpace());
                if (accept <= 0) return 0;
                // Must run before the tanks change so the snapshot holds the pre-insert amounts;
                // otherwise a rollback would restore the already-increased values.
                journal.updateSnapshots(transaction);
                // Writes the new total raw instead of going through addPrimary; the block entity's
                // commit handling comes later, from onRootCommit.
                be.restoreTanksRaw(be.auram() + accept, be.gelum());
                return accept;
            }
            if (allowCoolant && ThaumaturgeBridge.isCoolant(level, aspect)) {
                int accept = Math.min(maxAmount, be.coolantSpace());
                if (accept <= 0) return 0;
                journal.updateSnapshots(transaction);
                be.restoreTanksRaw(be.auram(), be.gelum() + accept);
                return accept;
            }
            return 0;
        }

        public int extract(Holder<com.leclowndu93150.thaumaturge.api.aspect.IAspect> aspect, int maxAmount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
            // The cauldron only accepts essentia; nothing can be extracted.
            return 0;
        }

        public long contentRevision() {
            // Delegates to the block entity, so every storage view of one cauldron reports the
            // same revision.
            return be.contentRevision();
        }
    }
}
